/*
 * Shows a web page in a centered dialog whose size fits a fixed 450:275 aspect ratio within the
 * screen. The dialog has a close button and a contact button, and shows page alerts as native
 * dialogs. The constructor only stores the URL and styles the window. show() calls the base show,
 * which runs onCreate once to inflate the layout and set up the WebView through init, then sizes
 * the window and loads m_StartURL. The static isRunning flag is set at the end of onCreate and
 * cleared in dismiss.
 */
package com.misarel.happyfish.faq;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.R;
import com.misarel.happyfish.jira.JiraManager;
import com.misarel.happyfish.sdk.SDKJniController;

@SuppressLint("SetJavaScriptEnabled")
public class FaqDialog extends Dialog {
    private final static String TAG = FaqDialog.class.getSimpleName();
    /**
     * Shared by all instances. It is set when onCreate finishes and cleared in dismiss.
     */
    private static boolean isRunning = false;
    private Context mContext;
    private WebView mWebView;
    public String m_StartURL;

    public static boolean isRunning()
    {
        return isRunning;
    }

    static class WebViewSize
    {
        public WebViewSize(float width, float height) {
            // Adding 0.5 before the cast rounds positive sizes to the nearest pixel instead of
            // truncating them, so 647.78 becomes 648.
            mWidth = (int)(width+0.5f);
            mHeight = (int)(height+0.5f);
        }

        public WebViewSize(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public int mWidth=0;
        public int mHeight=0;
    };

    /**
     * Takes the screen minus getPadding() pixels on every side, then shrinks whichever side is too
     * long to keep width/height at 450/275. For example, a 1920x1080 screen leaves 1900x1060.
     * Since 1900/1060 ≈ 1.79 is wider than 450/275 ≈ 1.64, the width becomes 1060*450/275 ≈
     * 1734.5, rounded to 1735, and the height stays 1060. On a 1080x1920 screen, 1060x1900 is
     * narrower, so the height becomes 1060*275/450 ≈ 647.8, rounded to 648.
     */
    private static WebViewSize getWebViewSize()
    {

        int nScreenPadding = getPadding();

        Display display = ((WindowManager) ApplicationActivity.mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        float faqWidth = display.getWidth() - nScreenPadding * 2;
        float faqHeight = display.getHeight() - nScreenPadding * 2;

        float webratio = 450.0f / 275.0f;

        if(faqWidth/faqHeight>webratio)
        {
            faqWidth= faqHeight*webratio;
        }
        else
        {
            faqHeight= faqWidth/webratio;
        }

        return new WebViewSize(faqWidth,faqHeight);
    }


    public void show()
    {
        // The base show must come first. On the first call it runs onCreate, which assigns
        // mWebView, and loadUrl below needs that view. The attributes below also replace the top
        // gravity set in the constructor with center.
        super.show();
        WebViewSize size = getWebViewSize();
        getWindow().setLayout(size.mWidth, size.mHeight);
        WindowManager.LayoutParams wl = this.getWindow().getAttributes();
        wl.alpha = 1.0f;
        wl.gravity = Gravity.CENTER;
        getWindow().setAttributes(wl);
        // Every call reloads the start URL, so changing m_StartURL before show() changes the page
        // shown.
        mWebView.loadUrl(m_StartURL);
        Log.d(TAG,TAG + " " + m_StartURL);
    }

    public static int getPadding(){
        return 10;
    }

    static int getWidth(){
        return getWebViewSize().mWidth;
    }

    public FaqDialog(Context context,String strURL) {
        super(context,R.style.dialogWindowAnim);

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

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout rootLayout = (FrameLayout)LayoutInflater.from(mContext).inflate(R.layout.faq_dialog, null);
        setContentView(rootLayout);
        // init needs the layout set just above, because it looks up the WebView and the progress
        // bar by id.
        init();
        ImageButton button = (ImageButton)findViewById(R.id.btnFaqClose);
        button.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                ApplicationActivity.closeFaqView();
            }
        });
        Button btnContact = (Button)findViewById(R.id.btnFaqContactUs);
        btnContact.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Closes the FAQ first, then hands the user id from SDKJniController to
                // JiraManager before its contact screen opens.
                ApplicationActivity.closeFaqView();
                JiraManager.setUserID(SDKJniController.getUserId());
                JiraManager.showContactUs();
            }
        });
        isRunning = true;
    }

    /**
     * Clears the shared flag before the base dismiss, so isRunning() reads false from here on.
     */
    public void dismiss() {
        isRunning = false;
        super.dismiss();
    }

    public void init() {
        mWebView = (WebView) findViewById(R.id.webViewFaq);

        //设置水平滚动条不可见
        mWebView.setHorizontalScrollBarEnabled(false);
        //设置垂直滚动条不可见
        mWebView.setVerticalScrollBarEnabled(false);


        // This ARGB value is black at alpha 0xa0 (160 of 255), which gives a translucent dark
        // backdrop behind the page.
        mWebView.setBackgroundColor(0xa0000000);


        WebSettings setting = mWebView.getSettings();
        // JavaScript and DOM storage are enabled for the page's scripts. The wide viewport with
        // overview mode scales the page to the view width, and zoom is disabled.
        setting.setJavaScriptEnabled(true);
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(true);
        setting.setBuiltInZoomControls(false);
        setting.setSupportZoom(false);
        setting.setDomStorageEnabled(true);


        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view,errorCode,description,failingUrl);
                Log.e(TAG,TAG + " errorCode:"+errorCode + " desc:"+ description +" failingUrl:" + failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel(); // 证书无效时不加载页面
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });

        ProgressBar loading = (ProgressBar)findViewById(R.id.faq_weblaoding);
        loading.setVisibility(View.INVISIBLE);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged
                    (WebView view, int newProgress)
            {
                super.onProgressChanged(view, newProgress);
            }

            // 用原生对话框显示网页的alert
            @Override
            public  boolean onJsAlert(WebView view, String url, String message, final JsResult result){
                // Returning true means the WebView shows no dialog of its own. The page waits
                // until the button confirms the result, or back or a touch outside cancels it.
                new AlertDialog.Builder(FaqDialog.this.mContext)
                        .setTitle(message)
                        .setPositiveButton("确定",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        }).show();
                return true;
            };

            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                super.onConsoleMessage(message,lineNumber,sourceID);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back steps through the page history first. Only when there is no earlier page does the
        // key go to the base dialog's normal back handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()){
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
