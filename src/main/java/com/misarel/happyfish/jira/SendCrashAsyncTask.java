/*
 * Uploads crash dump files in the background. Each name passed to execute is resolved against
 * path, posted as the raw request body to the error-tracking host, and deleted once a response
 * arrives. The public fields must be set before execute, because doInBackground reads them to
 * build the query string. A single HttpClient serves every file and is shut down after the loop. A
 * file whose upload throws stays on disk, so a later scan can find it again.
 */
package com.misarel.happyfish.jira;

import android.os.AsyncTask;

import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.utils.LogUtils;
import com.misarel.poseidon.HttpUtils;

import java.io.File;
import java.io.FileInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;

public class SendCrashAsyncTask extends AsyncTask<String, Void, String> {

    /**
     * Directory holding the dumps; it is joined to each file name with "/".
     */
    public String path = "";
    public String projname = "untitled";
    public String version = "0.0.0";
    public String macaddr = "FFFFFFFFFFFFFF";
    public String osversion = "0.0.0";

    @Override
    protected String doInBackground(String... files) {
        // This prefix is shared by all uploads; only the file parameter changes per file. For
        // "a.dmp", the request ends in "&file=crash.a.dmp".
        String url = "http://" + StartupConfig.getErrorTrackUrl() + "/android_log.php?"
                + "project=" + projname + "&version=" + version + "&android=" + macaddr + "&file=";
        LogUtils.log(url);

        HttpClient httpClient = HttpUtils.getHttpClient();
        for (String curf : files) {
            HttpResponse response = null;
            String fullfn = path + "/" + curf;
            String fullurl = url + "crash." + curf;
            LogUtils.log("Sending file " + fullfn);
            FileInputStream logFileInputStream = null;
            try {
                HttpPost postReq = new HttpPost(fullurl);
                File logFile = new File(fullfn);
                logFileInputStream = new FileInputStream(logFile);
                // The file's length is given as the content length, and the body is streamed from
                // the open file.
                InputStreamEntity reqEntity = new InputStreamEntity(logFileInputStream, logFile.length());
                postReq.setEntity(reqEntity);

                //===Perform POST Request===
                response = httpClient.execute(postReq);
                // The shared client's one connection is freed for the next file.
                EntityUtils.consumeQuietly(response.getEntity());
                StatusLine statusLine = response.getStatusLine();
                // The stream is closed before the delete and set to null so the finally block does
                // not close it a second time.
                logFileInputStream.close();
                logFileInputStream = null;
                // The file is deleted for any response received, whatever its status; a 200 only
                // adds the log line below.
                logFile.delete();
                if (statusLine != null && statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    LogUtils.log("file '" + curf + "' has been sent.");
                }

            } catch (Exception e) {
                // The failure is logged and the loop moves on to the next file; this file stays on
                // disk.
                LogUtils.e("sending file failed:", e);
            } finally {
                if (null != logFileInputStream) {
                    try {
                        logFileInputStream.close();
                    } catch (Exception e) {
                        LogUtils.e("closing file failed:", e);
                    }
                }
            }
        }
        // Releases the client's connections once every file has been tried; the client is not used
        // after this.
        httpClient.getConnectionManager().shutdown();
        // No result is produced; onPostExecute only defers to the base class.
        return null;
    }


    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }
}
