/*
 * Shows a web page in a centered dialog sized to a fixed aspect ratio and exposes a
 * "gameInterface" object to the page's JavaScript. Navigation is routed by
 * shouldOverrideUrlLoading. Plain links load only when they point at the current page's scheme and
 * authority. Links with an isResult query parameter are parsed into a map and handed to native
 * code. Page loads are posted through a Handler with a short delay. Calls from JavaScript, and
 * network errors, queue native methods on the game's GL thread and close the view through
 * ApplicationActivity. A static flag tracks whether a dialog is open between onCreate and dismiss.
 */
package com.misarel.happyfish;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.utils.LogUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class AnnouncementDialog extends Dialog {
    private Context mContext;

    /**
     * Static, so it reflects the last dialog created or dismissed rather than each instance.
     */
    private static boolean isRunning = false;
    public static boolean isRunning()
    {
        return isRunning;
    }
    
    
    private WebView webView;
    public String m_StartURL;

    /**
     * An empty strURL makes show() fall back to the URL from StartupConfig.
     */
    public AnnouncementDialog(Context context ,String strURL) {
        super(context, R.style.dialogWindowAnim);

        mContext = context;
        m_StartURL = strURL;
        this.setCanceledOnTouchOutside(false);

        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setWindowAnimations(R.style.dialogWindowAnim);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        wl.y = 0;
        wl.alpha = 1.0f;
        wl.gravity = Gravity.TOP;
        window.setAttributes(wl);
    }
    
    /**
     * The float constructor rounds to the nearest pixel by adding 0.5 before truncating, so
     * 1145.45 becomes 1145 and 12.5 becomes 13.
     */
    static class WebViewSize {
        public int mWidth = 0;
        public int mHeight = 0;

        public WebViewSize(float width, float height)
        {
            mWidth = (int)(width + 0.5f);
            mHeight = (int)(height + 0.5f);
        }
        
        public WebViewSize(int width, int height)
        {
            mWidth = width;
            mHeight = height;
        }
    }

    /**
     * Worked example on a 1280x720 display: padding 10 gives 1260x700. Since 1260/700 = 1.8
     * exceeds the ratio, width becomes 700 * 1.6363636 = 1145.45, which rounds to 1145x700.
     */
    private static WebViewSize getWebViewSize() {
        int padding = getPadding();
        WindowManager window = (WindowManager) ApplicationActivity.mActivity
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        float width = display.getWidth() - padding * 2;
        float height = display.getHeight() - padding * 2;

        // fit the largest area with a fixed aspect ratio into the screen
        float webratio = 1.6363636f;
        if (width / height > webratio) {
            width = height * webratio;
        } else {
            height = width / webratio;
        }

        return new WebViewSize(width, height);
    }

    /**
     * The layout is applied after super.show(), when the window exists. The URL load runs after
     * the dialog is shown, so onCreate has already set up webView.
     */
    @Override
    public void show() {
        super.show();
        WebViewSize size = getWebViewSize();

        this.getWindow().setLayout(size.mWidth, size.mHeight);
        final WindowManager.LayoutParams wl = this.getWindow().getAttributes();
        wl.alpha = 1.0f;
        wl.gravity = Gravity.CENTER;
        this.getWindow().setAttributes(wl);

        String context_url = StartupConfig.getAnnounceUrl();
        // Only an empty string selects the configured URL; any other value replaces it.
        if(!"".equals(m_StartURL))
            context_url = m_StartURL;

        this.loadurl(this.webView, context_url);
    }

    public static int getPadding()
    {
        return 10;
    }

    /**
     * Recomputes the size from the current display on each call instead of caching it.
     */
    static int getWidth() {
        return getWebViewSize().mWidth;
    }

    private FrameLayout rootLayout;
    
    
    /**
     * init must follow setContentView, because it looks up webViewAD in the inflated layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        rootLayout = (FrameLayout) LayoutInflater.from(mContext).inflate(
                R.layout.announcement, null);
        setContentView(rootLayout);

        init();
        
        WebView webv = (WebView) findViewById(R.id.webViewAD);
        final ProgressBar pgb = (ProgressBar) findViewById(R.id.pgb_weblaoding);
        webv.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                pgb.setProgress(progress);
                // Hides the bar once loading reaches 100 and shows it again for any lower
                // progress.
                if (progress == 100)
                    pgb.setVisibility(WebView.INVISIBLE);
                else
                    pgb.setVisibility(WebView.VISIBLE);
            }
        });

        
        isRunning = true;
    }

    @Override
    public void dismiss()
    {
    	// Clears the flag before the window is torn down, so isRunning() reads false from this
    	// point on.
    	isRunning = false;
    	super.dismiss();
    }
    

    private ProgressDialog progressDialog;
    /**
     * Configures JavaScript, the navigation and chrome clients and the JavaScript bridge on
     * webViewAD. It also prepares a spinner dialog that the handler can show or hide.
     */
    public void init() {

        webView = (WebView) findViewById(R.id.webViewAD);
        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        setting.setUseWideViewPort(false);
        setting.setLoadWithOverviewMode(true);
        setting.setBuiltInZoomControls(false);
        setting.setSupportZoom(true);
        setting.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        webView.setBackgroundColor(0xA0000000);
        webView.setWebViewClient(new WebViewClient() {
            // Remembers the last result URL so that a repeated identical result link is not sent
            // to native code twice.
            public String lastResultUrl = "";
            // The most recent page whose URL contains "/activity/main.jsp", which is reloaded
            // after a result link is handled.
            private String lastMainJspUrl = "";
            
            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl)
            {
                // Closes the view on the UI thread and separately queues the native error dialog
                // on the GL thread.
                super.onReceivedError(view, errorCode, description,
                        failingUrl);

                ApplicationActivity.mActivity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        ApplicationActivity.closeAnnouncementView();
                    }
                });
                ((ApplicationActivity)(ApplicationActivity.mActivity)).queueEventOnGLThread(new Runnable() {
                    @Override public void run() {
                        showNetErrorDialog();
                    }
                });
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Game links take the scheme of the page that holds them, and only pages of that
                // page's server are loaded here, where JavaScript and the game's calls are on.
                Uri page = Uri.parse(view.getUrl());
                String urlNew = url.replaceAll("happyfishurl://", page.getScheme() + "://");

                final HashMap<String, String> params = parseUrl(urlNew);

                // Without isResult, a link to a different scheme or host is silently dropped,
                // because true is still returned.
                if(params.get("isResult") == null) {
                    Uri next = Uri.parse(urlNew);
                    if (page.getScheme().equals(next.getScheme()) && page.getEncodedAuthority().equals(next.getEncodedAuthority())) {
                        loadurl(view, urlNew);
                    }
                } else {
                    if(!url.equals(lastResultUrl)) {
                        lastResultUrl = url;
                        LogUtils.log("activityModel shouldOverrideUrlLoading:" + lastResultUrl);
                        
                        ((ApplicationActivity)(ApplicationActivity.mActivity)).queueEventOnGLThread(new Runnable() {
                            public void run() {
                                willAnnouncementDialogLoadUrl(params);
                            }
                        });
                    }

                    // Navigates back to the recorded main page, or stays put if no main.jsp page
                    // has started yet.
                    if(lastMainJspUrl.length() > 0) {
                        loadurl(view, lastMainJspUrl);
                    }
                }

                // Returning true in every case keeps the WebView from navigating by itself; loads
                // happen only through loadurl.
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view,
                    SslErrorHandler handler, SslError error) {
                // Cancelling makes the WebView abandon any page whose certificate check fails.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                // Recorded on page start, so a result link clicked before the page finishes still
                // returns to this URL.
                if(url.contains("/activity/main.jsp"))
                {
                    lastMainJspUrl = url;
                }
            }
            
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                    final JsResult result) {
                // Replaces the browser alert with a native dialog whose single button confirms the
                // JavaScript result. Returning true tells the WebView that the alert is handled.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(message).setPositiveButton(
                        "确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                result.confirm();
                            }
                        });
                builder.show();

                return true;
            }

            @Override
            public void onConsoleMessage(String message, int lineNumber,
                    String sourceID)
            {
                super.onConsoleMessage(message, lineNumber, sourceID);
            }
        });


        // Each exposed method runs on a WebView binder thread. It therefore queues its native call
        // and the close onto the GL thread instead of acting directly.
        webView.addJavascriptInterface(new Object() {
            
            @JavascriptInterface
            public void openFriendsSelector(String configId, String desc, String inviteDesc) {
                Log.d("TAG", "addJavascriptInterface:" + configId + " desc:" + desc);
                ((ApplicationActivity)(ApplicationActivity.mActivity)).queueEventOnGLThread(new Runnable() {
                    @Override public void run() {
                        AnnouncementDialog.openFriendsSelector(configId, desc, inviteDesc, null);
                        ApplicationActivity.closeAnnouncementView();
                    }
                });
            }

            @JavascriptInterface
            public void openFriendsSelector(String configId, String desc, String inviteDesc, String json) {
                Log.d("TAG", "addJavascriptInterface:" + configId + " desc:" + desc);
                ((ApplicationActivity)(ApplicationActivity.mActivity)).queueEventOnGLThread(new Runnable() {
                    @Override public void run() {
                        // changeToMap returns null for text that is not a JSON object, so native
                        // code receives null data in that case.
                        AnnouncementDialog.openFriendsSelector(configId, desc, inviteDesc, AnnouncementDialog.this.changeToMap(json));
                        ApplicationActivity.closeAnnouncementView();
                    }
                });
            }
            @JavascriptInterface
            public void share(String title, String desc, String url) {
                Log.d("TAG", "TAG share title:" + title);
                Log.d("TAG", "TAG share desc:" + desc);
                Log.d("TAG", "TAG share url:" + url);
                ((ApplicationActivity)(ApplicationActivity.mActivity)).queueEventOnGLThread(new Runnable() {
                    @Override public void run() {
                        AnnouncementDialog.share(title, desc, url);
                        ApplicationActivity.closeAnnouncementView();
                    }
                });
            }
            @JavascriptInterface
            public void openWeixin() {
            	Log.d("TAG", "TAG open weixin");
            	((ApplicationActivity)(ApplicationActivity.mActivity)).queueEventOnGLThread(new Runnable() {
                    @Override public void run() {
                        AnnouncementDialog.openWeixin();
                        ApplicationActivity.closeAnnouncementView();
                    }
                });
            }
        }, "gameInterface");

        // init dialog
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("loading...");
        progressDialog.setCanceledOnTouchOutside(false);

    }
    
    private static native void showNetErrorDialog();
    private static native void openFriendsSelector(String configId, String desc, String inviteDesc, Object data);
    private static native void share(String title, String desc, String url);
    private static native void openWeixin();
    private static native void willAnnouncementDialogLoadUrl(HashMap<String,String> data);
    /**
     * Returns null instead of throwing when the text is not valid JSON.
     */
    private Map<String, String> changeToMap(String data) {

        try {
            JSONObject json = new JSONObject(data);
            return jsonObjectToMap(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    private Map<String, String> jsonObjectToMap(JSONObject jsonObject) {
        Map<String, String> result = new HashMap<String, String>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Values are stored as their string form, so {"a":1,"b":{"c":2}} gives a="1" and
            // b="{\"c\":2}".
            result.put(key, jsonObject.opt(key).toString());

        }

        return result;
    }
    
    /**
     * The back key always closes the view through the activity and consumes the event; other keys
     * use the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ret = true;
            ApplicationActivity.closeAnnouncementView();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Loads are posted with a 100 ms delay on the handler, which runs on the looper of the thread
     * that created the dialog.
     */
    public void loadurl(final WebView view, final String url)
    {   
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.loadUrl(url);  
            }
        }, 100);
    }
    
    /**
     * The map always holds "fullurl". Query pairs must split into exactly two parts on "=", so
     * "flag" and "a=b=c" are skipped. Values are URL-decoded, and a URL that java.net.URL rejects
     * yields only "fullurl".
     */
    private HashMap<String, String> parseUrl(String url) {
        HashMap<String, String> ret = new HashMap<String, String>();
        ret.put("fullurl", url);
        try {
            URL u = new URL(url);
            String query = u.getQuery();
            if (query == null) {
                return ret;
            }
            String[] params = query.split("&");
            for (String i : params) {
                String[] keyvalue = i.split("=");
                if(keyvalue.length == 2) {
                    ret.put(keyvalue[0], URLDecoder.decode(keyvalue[1]));
                }
            }
        } catch (MalformedURLException e) {
            LogUtils.e(url, e);
        }
        return ret;
    }
    
    /**
     * Message 0 shows the spinner and message 1 hides it. Exceptions are logged, so a failed show
     * or hide does not propagate.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                if (!Thread.currentThread().isInterrupted())
                {
                    switch (msg.what)
                    {
                    case 0:
                        progressDialog.show();
                        break;
                    case 1:
                        progressDialog.hide();
                        break;
                    default:
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                Log.e("payment view", e.getMessage());
            }
            super.handleMessage(msg);
        }
    };
}
