/*
 * Finds crash dump files in the crash log directory and, if there are any, asks the user on the
 * current activity whether to send them. findCrashData returns bare file names. feedbackCrashes
 * either hands them to a SendCrashAsyncTask, which uploads them in the background, or deletes
 * them. Both listeners capture the same directory string and name list, so the two paths act on
 * exactly the files that were found.
 */
package com.misarel.happyfish.jira;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.R;
import com.misarel.happyfish.utils.StringUtils;
import com.misarel.poseidon.MetaInfo;

import java.io.File;
import java.io.FilenameFilter;

public class CrashManager {

    public static void feedbackCrashes() {
        final Activity activity = ApplicationActivity.mActivity;
        final String crashDir = MetaInfo.getCrashLogDir();
        final String[] list = findCrashData(crashDir);
        // File.list returns null when the directory is missing or is not a directory. Both null
        // and an empty array mean there is nothing to report, so no dialog is shown.
        if (list == null || list.length == 0) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The dialog is not cancelable, so back presses and outside taps can't dismiss it; one of
        // the two buttons must decide what happens to the dumps.
        builder.setMessage(R.string.str_query_send_crashlog)
                .setCancelable(false)
                .setPositiveButton(StringUtils.getString(activity, R.string.button_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SendCrashAsyncTask task = new SendCrashAsyncTask();
                                task.projname = "AndroidFish";
                                task.version = MetaInfo.getApkVersion();
                                task.macaddr = MetaInfo.getMacAddress();
                                task.osversion = MetaInfo.getOsVersion();
                                // The task joins path and each name with "/", so it needs the
                                // directory rather than full paths. For example, "/logs" and
                                // "a.dmp" give "/logs/a.dmp".
                                task.path = crashDir;
                                task.execute(list);
                                dialog.cancel();
                            }
                        })
                .setNegativeButton(StringUtils.getString(activity, R.string.button_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Declining removes every listed dump so the same files are not
                                // offered again on the next call. The result of each delete is
                                // ignored.
                                for (String filename : list) {
                                    File f = new File(crashDir + "/" + filename);
                                    f.delete();
                                }
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static String[] findCrashData(String crashlog_dir) {
        File f = new File(crashlog_dir);
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // The match is on the name's suffix only, e.g. "1234.dmp". The returned names
                // carry no directory part.
                return name.endsWith("dmp");
            }
        };
        String[] list = f.list(filter);
        return list;
    }
}
