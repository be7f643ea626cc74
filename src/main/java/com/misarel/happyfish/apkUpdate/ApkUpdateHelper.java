/*
 * Offers a new app version to the user. Callers fill the static URL list and version name, then
 * startUpdate asks the instance made by init to post a confirmation dialog. On confirm, the
 * candidate URLs are tried in order: a direct .apk link goes to ApkDownloadService, and any other
 * link is opened with another app. init must run before startUpdate, since getInstance returns the
 * stored instance as is.
 */
package com.misarel.happyfish.apkUpdate;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.R;
import com.misarel.poseidon.MetaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * apkupdate 下载新版本的辅助工具类
 */
public class ApkUpdateHelper {
    final static String TAG = ApkUpdateHelper.class.getName();

    static ApkUpdateHelper instance = null;

    // -- Singleton ------------------------------------------------------------------------------------------------------------

    private ApkUpdateHelper(Context context) {
        this.context = context;
        // The Handler binds to the Looper of the thread that calls init, and every dialog posted
        // below runs on that thread.
        uiThreadHandler = new Handler();
    }

    static ApkUpdateHelper getInstance() {
        return instance;
    }

    public static ApkUpdateHelper init(Context context) {
        // Only the first call stores its context. Later calls return the existing instance and
        // ignore their argument.
        if (instance == null) {
            instance = new ApkUpdateHelper(context);
        }

        return instance;
    }

    // -- Members ------------------------------------------------------------------------------------------------------------

    private Context context = null;
    private Handler uiThreadHandler = null;

    // -- Download  ---------------------------------------------------------------------------------------------------------
    public void showDownloadDialogInBackground(final String version, final List<String> urlList) {
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.android_updates_title1)
                        .setMessage(context.getString(R.string.android_updates_des1, version))
                        .setPositiveButton(R.string.button_download, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                for (int i =0; i < urlList.size(); i++) {
                                    String url = urlList.get(i);
                                    if ((url.startsWith("http://") || url.startsWith("https://")) && url.endsWith(".apk")) {
                                        startDownloadService(url);
                                        Toast.makeText(context, R.string.android_updates_download,
                                                Toast.LENGTH_LONG).show();
                                        break;
                                    } else {
                                        Uri uri = Uri.parse(url);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        try {
                                            ApplicationActivity.mActivity.startActivity(intent);
                                            break;
                                        } catch (ActivityNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, null)
                        .show();

            }
        });
    }

    private void startDownloadService(String url) {
        Intent intent = new Intent(context, ApkDownloadService.class);
        intent.putExtra("url", url);
        // The service receives the source URL and a target path made of the download directory, a
        // slash, the package name and ".apk".
        intent.putExtra(
                "file",
                getDownloadPath() + "/" + MetaInfo.getPackageName() + ".apk");
        context.startService(intent);
    }

    public String getDownloadPath() {
        File file = context.getExternalFilesDir(null);
        // Uses the app-specific external files directory, and falls back to MetaInfo.getFilesDir()
        // when getExternalFilesDir returns null, for example when shared storage is not mounted.
        return file != null ? file.getAbsolutePath() : MetaInfo.getFilesDir();
    }

    private static List<String> urlsList = new ArrayList<String>();
    private static String versionName = "";

    public static void clearUrlList() {
        urlsList.clear();
    }

    public static void addUrl(String url) {
        urlsList.add(url);
    }

    public static void setVersionName(String verName) {
        versionName = verName;
    }

    public static void startUpdate() {
        // Passes the shared urlsList itself, so the download button reads whatever the list holds
        // at the moment it is pressed.
        ApkUpdateHelper.getInstance().showDownloadDialogInBackground(versionName, urlsList);
    }
}
