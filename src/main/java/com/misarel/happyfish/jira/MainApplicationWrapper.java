/*
 * Repeats the MainApplication startup sequence for an Application it does not extend, so a host
 * Application can forward attachBaseContext and onCreate to it. The constructor publishes the host
 * as MainApplication.appn. onCreate stores the host's context in this class's own static context
 * field, which is what the referrer helpers here read instead of MainApplication.context. Config
 * and metadata are initialised before any flag is checked. Crash reporting, the optional SDK
 * hooks, the native library and the pay proxy are then set up only when their StartupConfig flags
 * are on.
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
import com.misarel.happyfish.utils.LogUtils;
import com.misarel.poseidon.DCProcessor;
import com.misarel.poseidon.MetaInfo;

import org.acra.ErrorReporter;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import java.lang.reflect.Method;

/**
 * This annotation is read back at runtime in onCreate and handed to Api.init together with the
 * host Application.
 */
@ReportsCrashes(formKey = "", mode= ReportingInteractionMode.SILENT)
public class MainApplicationWrapper {

    private static final String TAG = MainApplicationWrapper.class.getSimpleName();
    public static Context context = null;
    private IAppActivityManager inner = null;
    private Application application;

    public MainApplicationWrapper(Application application){
        this.application = application;
        // Other code reaches the running Application through MainApplication.appn, so it is set
        // here, before onCreate runs.
        MainApplication.appn = application;
    }

    /**
     * Only logs; the base context is neither stored nor used.
     */
    public void attachBaseContext(Context base) {
        Log.d("MainApplicationWrapper", ">>>>>MainApplicationWrapper attachBaseContext() ");
    }


    public void onCreate() {
        Log.d("MainApplicationWrapper", ">>>>>MainApplicationWrapper onCreate() ");
        // This must come first, because StartupConfig, MetaInfo and the referrer helpers all
        // depend on this context.
        context = application.getApplicationContext();

        //localize these global stuff
        StartupConfig.init(context);
        Log.d(TAG, TAG + " StartupConfig init...");
        MetaInfo.init(context);
        Log.d(TAG, TAG + " MetaInfo init...");

        // init dc
        if (MetaInfo.isNewInstalled()) {
            DCProcessor.postInstallToDC("first_open", "");
        }

        if (StartupConfig.isJiraEnabled()) {
            // The annotation is taken from this class's runtime type and passed to Api.init
            // alongside the host Application.
            ReportsCrashes c = this.getClass().getAnnotation(ReportsCrashes.class);
            LogUtils.log(">>>>>ReportsCrashes  "+c.toString());
            Api.init(application,c);
            ErrorReporter.getInstance().setReportSender(
                    new JavaCrashSender(StartupConfig.getErrorTrackUrl())
            );

        }

        if (StartupConfig.isSDKBaiDuEnabled()) {
            forBaiduCreate();
        }

        if (StartupConfig.isSDKWanDouJiaEnabled()) {
            try {
                Class sdkClazz = Class.forName("com.misarel.happyfish.sdkwdj.SDKWDJController");
                Method create = sdkClazz.getMethod("onCreateWhenApp", Application.class);
                // Invoked as a static method (null receiver) and given the host Application, not
                // this wrapper.
                create.invoke(null, application);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }

        if (StartupConfig.isSDKCMGAMEPayEnabled()) {
            try {
                // UnsatisfiedLinkError is caught explicitly so a missing native library does not
                // stop startup.
                System.loadLibrary("megjb");
            } catch (Exception | UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
        if (StartupConfig.isSDKUnipayPayEnabled()) {
            // Unlike MainApplication, the pay proxy here is initialised only when
            // isSDKUnipayPayEnabled is true. It receives the host that was passed to the
            // constructor.
            IPayManagerProxy.getInstance().initWhenApp(MainApplication.appn);
        }
    }


    public void forBaiduCreate() {
        try {
            // Any reflection failure leaves inner null and the splash hook is skipped. When it
            // does run, onCreateWhenSplashing gets a null argument.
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
        // Uses this class's own context, which stays null until onCreate runs; before that, the
        // value is silently not saved.
        if (context != null){
            SharedPreferences preferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
            preferences.edit().putString(REFERRER_KEY,referrer).commit();
        }
    }

    public static String getReferrerValue() {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
            // This default applies when nothing was saved. An empty string is returned instead if
            // onCreate has not run yet.
            return preferences.getString(REFERRER_KEY, "googleplay");
        }
        return "";
    }
}
