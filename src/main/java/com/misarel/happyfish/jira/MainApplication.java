/*
 * Application subclass that sets up shared configuration and device metadata when the process
 * starts, then enables optional crash reporting and SDK hooks according to StartupConfig flags.
 * onCreate fills the static context and appn fields that other code reads. StartupConfig.init must
 * run before any isXxxEnabled check, and MetaInfo.init before isNewInstalled. The referrer helpers
 * keep a single string in private SharedPreferences and depend on onCreate having set context. SDK
 * classes are reached by reflection, so startup continues when they are not packaged.
 */
package com.misarel.happyfish.jira;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.atlassian.jconnect.droid.Api;
import com.misarel.happyfish.IAppActivityManager;
import com.misarel.happyfish.IPayManagerProxy;
import com.misarel.happyfish.config.StartupConfig;
import com.misarel.poseidon.DCProcessor;
import com.misarel.poseidon.MetaInfo;

import org.acra.ErrorReporter;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import java.lang.reflect.Method;

/**
 * ACRA annotation: reports are gathered silently, without prompting the user. onCreate replaces
 * the destination with a JavaCrashSender.
 */
@ReportsCrashes(formKey = "", mode= ReportingInteractionMode.SILENT)
public class MainApplication extends Application {

    private static final String TAG = MainApplication.class.getSimpleName();
    /**
     * Set at the start of onCreate and null until then, which is the condition the referrer
     * helpers check.
     */
    public static Context context = null;
    public static Application appn = null;
    private IAppActivityManager inner = null;
    
    @Override
    public void onCreate() {

        context = this.getApplicationContext();

        //localize these global stuff
        StartupConfig.init(context);
        Log.d(TAG, TAG + " StartupConfig init...");
        MetaInfo.init(context);
        Log.d(TAG, TAG + " MetaInfo init...");

        // init dc
        if (MetaInfo.isNewInstalled()) {
            // Sent only when MetaInfo reports this launch as the first one after install.
            DCProcessor.postInstallToDC("first_open", "");
        }

        if (StartupConfig.isJiraEnabled()) {
            Api.init(this);
            // Reports go to a JavaCrashSender built with the error-tracking host from
            // StartupConfig, replacing the default sender.
            ErrorReporter.getInstance().setReportSender(
                    new JavaCrashSender(StartupConfig.getErrorTrackUrl())
            );
        }
        super.onCreate();
        appn = this;

        if (StartupConfig.isSDKBaiDuEnabled()) {
            forBaiduCreate();
        }

        if (StartupConfig.isSDKWanDouJiaEnabled()) {
            try {
                // The class is looked up by name at runtime. If it or its static
                // onCreateWhenApp(Application) is absent, the exception is printed and startup
                // continues.
                Class sdkClazz = Class.forName("com.misarel.happyfish.sdkwdj.SDKWDJController");
                Method create = sdkClazz.getMethod("onCreateWhenApp", Application.class);
                create.invoke(null, this);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }

        if (StartupConfig.isSDKCMGAMEPayEnabled()) {
            try {
                // UnsatisfiedLinkError is an Error, not an Exception, so it is caught explicitly
                // to keep a missing native library from crashing startup.
                System.loadLibrary("megjb");
            } catch (Exception | UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
        // Runs whatever the flags say, and receives appn, which is set a few lines above.
        IPayManagerProxy.getInstance().initWhenApp(appn);
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public void forBaiduCreate() {
        try {
            // Needs a public no-arg constructor. Any failure leaves inner null, so the splash hook
            // below is skipped.
            inner = (IAppActivityManager) Class.forName("com.misarel.happyfish.AppActivity").newInstance();
        } catch (Exception e) {
            Log.d("MainApplication", "no have AppActivity");
        }
        if (inner != null) {
            inner.onCreateWhenSplashing(null);
        }
    }


    private static final String PREF_KEY = "com.misarel.happyfish.ReferrerReciever";
    private static final String REFERRER_KEY = "refferrer";

    public static void saveReferrerValue(String referrer) {
        if (MainApplication.context != null){
            SharedPreferences preferences = MainApplication.context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
            preferences.edit().putString(REFERRER_KEY,referrer).commit();
        }
    }

    public static  String getReferrerValue() {
        if (MainApplication.context != null) {
            SharedPreferences preferences = MainApplication.context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
            // Falls back to "googleplay" when no referrer was saved. The empty string returned
            // below means context has not been set yet.
            return preferences.getString(REFERRER_KEY, "googleplay");
        }
        return "";
    }
}
