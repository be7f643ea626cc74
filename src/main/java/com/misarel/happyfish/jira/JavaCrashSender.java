/*
 * Implements the crash reporter's sender hook. send builds a query URL naming the project, the APK
 * version, the device MAC and a timestamped file name, then posts the report's STACK_TRACE field
 * to it as UTF-8 bytes.
 */
package com.misarel.happyfish.jira;

import com.misarel.poseidon.HttpUtils;
import com.misarel.poseidon.MetaInfo;

import org.acra.CrashReportData;
import org.acra.ReportField;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

/**
 * Posts each Java crash report's stack trace to the error-track server, as native dumps are.
 */
public class JavaCrashSender implements ReportSender {
    private final String errorTrackHost;

    public JavaCrashSender(String errorTrackHost) {
        this.errorTrackHost = errorTrackHost;
    }

    @Override
    public void send(CrashReportData report) throws ReportSenderException {
        // The file name uses whole seconds since the epoch, so two crashes in the same second get
        // the same name.
        String url = "http://" + errorTrackHost + "/android_log.php?"
                + "project=AndroidFish&version=" + MetaInfo.getApkVersion()
                + "&android=" + MetaInfo.getMacAddress()
                + "&file=java.crash." + System.currentTimeMillis() / 1000 + ".log";
        try {
            HttpUtils.stringFromPost(url, report.getProperty(ReportField.STACK_TRACE).getBytes("utf-8"));
        } catch (Exception e) {
            // Wrapping the error in ReportSenderException tells the crash reporter that sending
            // failed; a report without a stack trace also lands here.
            throw new ReportSenderException("Unable to send the crash report to " + url, e);
        }
    }
}
