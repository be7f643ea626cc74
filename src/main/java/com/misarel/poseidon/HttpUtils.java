/*
 * Wraps Apache HttpClient for blocking GET and POST calls that return the body as text or bytes,
 * for streaming a GET response into a file, and for background requests whose results are
 * delivered on the GL thread. Each request builds a new client through getHttpClient, which reads
 * the proxy from the http.proxyHost and http.proxyPort system properties. setProxy writes those
 * properties and passes the same values to native code, so clients built after it use the new
 * proxy. The blocking calls turn any status outside 200–299 into an IOException, while the async
 * calls pass the code to the callback. The async calls share one cached thread pool.
 */
package com.misarel.poseidon;

import com.misarel.android.HttpCallback;
import com.misarel.android.MainActivityHolder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpUtils {

    /**
     * Called only from the plain copy loop in downloadFromUrl, after each chunk, with the bytes
     * written so far and the entity's Content-Length, which is negative when the length is
     * unknown.
     */
    public interface ProgressListener {
        public void update(long totalBytes,long totalSize);
    }

    /**
     * Needs both a non-empty host and a nonzero port. For example, a host that is set with no port
     * property gives port 0, so this returns null and the client connects directly.
     */
    public static HttpHost getProxy() {
        String proxyHost = getProxyHost();
        int proxyPort = getProxyPort();
        if (proxyHost.length() > 0 && proxyPort != 0) {
            return new HttpHost(proxyHost, proxyPort);
        }
        return null;
    }

    public static DefaultHttpClient getHttpClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpHost proxyHost = getProxy();
        if (proxyHost != null) {
            // This is HttpClient's parameter key for the default proxy route, so every request
            // made by this client goes through that host.
            client.getParams().setParameter("http.route.default-proxy", proxyHost);
        }
        return client;
    }

    /**
     * Shared by stringFromUrl and bytesFromUrl, and returns the response with its entity still
     * unread. A 204 passes the check, while a 304 or 404 throws.
     */
    private static HttpResponse respFromUrl(String url) throws IOException {
        DefaultHttpClient client = getHttpClient();
        HttpGet getMethod = new HttpGet(url);
        HttpResponse resp = client.execute(getMethod);
        StatusLine status = resp.getStatusLine();
        int code = status.getStatusCode();
        if (code < 200 || code >= 300) {
            throw new IOException("Response status is " + code + ", not correct");
        }
        return resp;
    }

    public static String stringFromUrl(String url) throws IOException {
        HttpResponse resp = respFromUrl(url);
        HttpEntity entity = resp.getEntity();
        // Unlike the async calls, this gives no explicit charset, so decoding follows the entity's
        // Content-Type.
        return entity == null ? "" : EntityUtils.toString(entity);
    }

    public static byte[] bytesFromUrl(String url) throws IOException {
        HttpResponse resp = respFromUrl(url);
        HttpEntity entity = resp.getEntity();
        return entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
    }

    /**
     * Each map entry becomes one form field, and an empty map sends an empty form. postParams must
     * not be null because size() is called on it. The form entity gets no charset argument here,
     * whereas asyncPost passes UTF-8.
     */
    private static HttpResponse respFromPost(String url, Map<String, String> postParams) throws IOException {
        DefaultHttpClient client = getHttpClient();
        HttpPost postMethod = new HttpPost(url);
        ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>(postParams.size());
        for (Map.Entry<String, String> entry : postParams.entrySet()) {
            list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        postMethod.setEntity(new UrlEncodedFormEntity(list));
        HttpResponse resp = client.execute(postMethod);
        StatusLine status = resp.getStatusLine();
        int code = status.getStatusCode();
        if (code < 200 || code >= 300) {
            throw new IOException("Response status is " + code + ", not correct");
        }
        return resp;
    }

    public static byte[] bytesFromPost(String url, Map<String, String> postParams) throws IOException {
        HttpResponse resp = respFromPost(url, postParams);
        HttpEntity entity = resp.getEntity();
        return entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
    }

    public static String stringFromPost(String url, Map<String, String> postParams) throws IOException {
        HttpResponse resp = respFromPost(url, postParams);
        HttpEntity entity = resp.getEntity();
        return entity == null ? "" : EntityUtils.toString(entity);

    }

    /**
     * Sends the array as the raw request body, and sets no Content-Type header here.
     */
    private static HttpResponse respFromPost(String url, byte[] content) throws IOException {
        DefaultHttpClient client = getHttpClient();
        HttpPost postMethod = new HttpPost(url);
        ByteArrayEntity entity = new ByteArrayEntity(content);
        postMethod.setEntity(entity);
        HttpResponse resp = client.execute(postMethod);
        StatusLine status = resp.getStatusLine();
        int code = status.getStatusCode();
        if (code < 200 || code >= 300) {
            throw new IOException("Response status is " + code + ", not correct");
        }
        return resp;
    }

    public static String stringFromPost(String url, byte[] content) throws IOException {
        HttpResponse resp = respFromPost(url, content);
        HttpEntity entity = resp.getEntity();
        return entity == null ? "" : EntityUtils.toString(entity);
    }

    public static byte[] bytesFromPost(String url, byte[] content) throws IOException {
        HttpResponse resp = respFromPost(url, content);
        HttpEntity entity = resp.getEntity();
        return entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
    }

    /**
     * This overload and the next two fill in the defaults of the full version: gzip is requested
     * and there is no progress listener.
     */
    public static long downloadFromUrl(String url, String filePath) throws IOException {
        return downloadFromUrl(url, filePath, true, null);
    }

    public static long downloadFromUrl(String url, String filePath, ProgressListener progressListener) throws IOException {
        return downloadFromUrl(url, filePath, true, progressListener);
    }

    public static long downloadFromUrl(String url, String filePath, boolean useZip) throws IOException {
        return downloadFromUrl(url, filePath, useZip, null);
    }

    /**
     * Returns the response entity's Content-Length, not the bytes written. For a gzip response
     * that is the compressed size, it is negative when the length is unknown, and 0 when the
     * response has no entity.
     */
    public static long downloadFromUrl(String url, String filePath, boolean useZip, ProgressListener progressListener) throws IOException {
        DefaultHttpClient client = getHttpClient();
        HttpGet getMethod = new HttpGet(url);
        // The header is only a request that the server may ignore, so the code below checks
        // Content-Encoding before it decompresses anything.
        if (useZip) {
            getMethod.addHeader("Accept-Encoding", "gzip");
        }
        HttpResponse resp = client.execute(getMethod);
        StatusLine status = resp.getStatusLine();
        int code = status.getStatusCode();
        if (code < 200 || code >= 300) {
            throw new IOException("Response status is " + code + ", not correct");
        }

        // The file is opened only after the status check passes, so an error status leaves any
        // existing file as it was. Once opened, an existing file is truncated.
        FileOutputStream fout = new FileOutputStream(filePath);

        HttpEntity entity = resp.getEntity();
        // Set when the gzip branch has already written the body, so the plain copy below is
        // skipped. If Content-Encoding is missing or is not gzip, the body is copied as it
        // arrived.
        boolean writeOut = false;
        try {
            if (useZip) {
                Header contentEncoding = resp.getFirstHeader("Content-Encoding");

                if (contentEncoding != null) {
                    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                        writeOut = true;

                        InputStream instream = resp.getEntity().getContent();
                        GZIPInputStream gzstream = new GZIPInputStream(instream);
                        byte[] buf = new byte[4096];
                        // The loop stops when read returns -1 at end of stream. This branch
                        // reports no progress to the listener.
                        for (; ; ) {
                            int length = gzstream.read(buf);

                            if (length <= 0) break;
                            fout.write(buf, 0, length);
                        }
                        gzstream.close();
                        instream.close();
                    }
                }
            }

            // use normal way; a response without an entity, such as 204, leaves the file empty
            if (!writeOut && entity != null) {
                InputStream is = entity.getContent();
                byte[] buf = new byte[4096];
                long progress = 0;
                while (true) {
                    // With a 4096-byte buffer and a 10000-byte body, reads can return 4096, 4096
                    // and 1808, and the listener then sees 4096, 8192 and 10000. Fewer bytes per
                    // read give more updates.
                    int bufsize = is.read(buf);
                    if (bufsize == -1) {
                        break;
                    }
                    fout.write(buf,0,bufsize);
                    progress += bufsize;
                    if (progressListener != null) {
                        progressListener.update(progress,entity.getContentLength());
                    }
                }
            }
            // Flushing and then syncing forces the bytes to storage before close, so the whole
            // file is on disk when the method returns.
            fout.flush();
            fout.getFD().sync();
        } finally {
            // Runs in finally so the descriptor is released even when a read or write throws. A
            // partly written file stays in place.
            fout.close();
        }
        return entity == null ? 0 : entity.getContentLength();
    }

    /**
     * Never returns null; an unset property becomes "", which getProxy treats as having no proxy.
     */
    public static String getProxyHost() {
        String host = System.getProperty("http.proxyHost");
        if (host == null) {
            host = "";
        }
        return host;
    }

    public static int getProxyPort() {
        String portStr = System.getProperty("http.proxyPort");
        // A missing or empty property gives 0. A non-numeric value such as "abc" makes
        // Integer.parseInt throw NumberFormatException.
        return portStr != null && portStr.length() > 0 ? Integer.parseInt(portStr) : 0;
    }

    /**
     * The port is stored as its decimal string, for example 8080 as "8080", so getProxyPort reads
     * back the same number.
     */
    public static void setProxy(String host, int port) {
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", String.valueOf(port));
        nativeSetProxy(host,port);
    }

    /**
     * Creates threads as needed and reuses idle ones, and both async methods submit to it.
     */
    private static final ExecutorService tpool = Executors.newCachedThreadPool();

    /**
     * Returns at once. The request runs on the pool, and the callback is invoked on the GL thread
     * through MainActivityHolder.ACTIVITY.runOnGLThread.
     */
    public static void asyncGet(final HttpCallback callback,  final String url) {
        tpool.execute(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = HttpUtils.getHttpClient();
                HttpGet getMethod = new HttpGet(url);
                String s;
                // Starts at 0, so a failure before any status arrives, such as a connection error,
                // reports code 0 to onError.
                int code = 0;
                try {
                    HttpResponse response = httpclient.execute(getMethod);
                    code = response.getStatusLine().getStatusCode();
                    // A 204 response has no entity, so reading the body is skipped and an empty
                    // string is delivered.
                    if (code == HttpStatus.SC_NO_CONTENT) {
                        s = "";
                    } else {
                        s = EntityUtils.toString(response.getEntity(), "UTF-8");
                    }
                    // Copied into final locals because the inner Runnable can capture only final
                    // variables.
                    final int _code = code;
                    final String finalS = s;
                    MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            // A non-2xx response still has its body read, and that body becomes
                            // the third argument of onError.
                            if (_code >= 200 && _code < 300) {
                                callback.onSuccess(finalS);
                            } else {
                                callback.onError(_code, "status code is " + _code , finalS);
                            }
                        }
                    });
                } catch(final Exception e) {
                    final int _code = code;
                    MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null exception message is replaced, so the callback always gets a
                            // non-null text here.
                            String msg = e.getMessage();
                            if (msg == null) {
                                msg = "no msg";
                            }
                            callback.onError(_code, msg, exceptionDetail(e));
                        }
                    });
                }
            }
        });
    }

    public static void asyncPost(final HttpCallback callback, final String url, final List<NameValuePair> postParamList) {
        tpool.execute(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = HttpUtils.getHttpClient();
                httpclient.getParams().setParameter("http.protocol.content-charset", "UTF-8");
                HttpPost postMethod = new HttpPost(url);
                String s;
                int code = 0;
                try {
                    // Form fields are encoded as UTF-8. Building the entity inside the try means
                    // an encoding failure reaches onError with code 0.
                    postMethod.setEntity(new UrlEncodedFormEntity(postParamList, "UTF-8"));
                    HttpResponse response = httpclient.execute(postMethod);
                    code = response.getStatusLine().getStatusCode();
                    if (code == HttpStatus.SC_NO_CONTENT) {
                        s = "";
                    } else {
                        s = EntityUtils.toString(response.getEntity(), "UTF-8");
                    }
                    final int _code = code;
                    final String finalS = s;
                    MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            if (_code >= 200 && _code < 300) {
                                callback.onSuccess(finalS);
                            } else {
                                callback.onError(_code, "status code is " + _code , finalS);
                            }
                        }
                    });
                } catch(final Exception e) {
                    final int _code = code;
                    MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            // The exception message is passed as it is here, with no replacement
                            // when it is null.
                            callback.onError(_code, e.getMessage(), exceptionDetail(e));
                        }
                    });
                }
            }
        });
    }

    /**
     * Arrays.asList wraps the varargs array in a fixed-size list backed by it. Calling this with
     * no pairs sends an empty form.
     */
    public static void asyncPost(final HttpCallback callback, final String url, final NameValuePair ...postParams) {
        asyncPost(callback, url, Arrays.asList(postParams));
    }

    /**
     * Renders the full stack trace into a string, which is passed as the detail argument of
     * onError.
     */
    static String exceptionDetail(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Implemented in native code. setProxy calls it after updating the system properties.
     */
    public static native void nativeSetProxy(String host,int port);
}
