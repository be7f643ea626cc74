/*
 * IntentService runs onHandleIntent on its worker thread, one intent at a time, so the blocking
 * download stays off the main thread. The installer opens only after the download call returns
 * without throwing.
 */
package com.misarel.happyfish.apkUpdate;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import com.misarel.happyfish.utils.LogUtils;
import com.misarel.poseidon.HttpUtils;

import java.io.File;

/**
 * Downloads the new APK from the extra "url" to the extra "file", then opens the installer on it.
 */
public class ApkDownloadService extends IntentService {
    public ApkDownloadService() {
        super("ApkDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("url");
        String file = intent.getStringExtra("file");
        try {
            HttpUtils.downloadFromUrl(url, file, false);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(Uri.fromFile(new File(file)), "application/vnd.android.package-archive");
            // The service is not an activity, so the installer must start in a new task.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(install);
        } catch (Exception e) {
            LogUtils.e("Unable to download the new version from " + url, e);
        }
    }
}
