/*
 * Shows a full-screen FAQ web page in a dialog and lets the user hand off to a native contact-us
 * handler. Native code calls showDialog, which builds the dialog on the UI thread. show then sizes
 * the window to the display and loads the server's faq.jsp with a language query parameter. The
 * WebView is only created in onCreate, which the first show triggers, so loadurl must not run
 * before that. The contact button closes the dialog and hands control back to native code on the
 * GL thread.
 */
package com.misarel.happyfish;

import android.app.Dialog;
import android.content.Context;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.misarel.happyfish.config.StartupConfig;
import com.misarel.poseidon.URLBuilder;

import java.util.ArrayList;
import java.util.List;

public class FaqDialog extends Dialog{

	private WebView mWebView;

	private String mLanguage;
	Context mContext;
	
	static String sTitle;
	static List<String> sDescriptionList = new ArrayList<String>();
	private String mBaseUrl;

	public FaqDialog(Context context, String language) {
		super(context, R.style.dialogWindowAnim);
		mContext = context;
		mLanguage = language;
		// The host is read from startup config once, at construction, so a later change to it does
		// not affect an existing dialog.
		mBaseUrl = "http://" + StartupConfig.getServerHost() + "/faq/faq.jsp";
        
		Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
		window.setWindowAnimations(R.style.dialogWindowAnim);

		setCanceledOnTouchOutside(true);
	}

	/**
	 * Fraction of the display left empty on each side, which show subtracts twice. 0 gives a
	 * window exactly the display size, while 0.05 would give 1080 * 0.9 = 972 pixels wide on a
	 * 1080-pixel display.
	 */
	public float getPadding() {
		return 0.00f;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        FrameLayout rootLayout = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.faq, null);

        setContentView(rootLayout);

        ImageButton buttonClose = (ImageButton) findViewById(R.id.btnClose);
        buttonClose.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismiss();
			}
        });

        Button buttonContactUs = (Button) findViewById(R.id.btnContactUs);
        buttonContactUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing first closes the FAQ before the native handler reacts, since that
				// handler runs later on the GL thread.
				dismiss();
				nativeOnContactUs();
			}
		});

        mWebView = (WebView) findViewById(R.id.webViewFAQ);
		WebSettings setting = mWebView.getSettings();

        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        
		// Wide viewport plus overview mode fit the page's width to the WebView instead of laying
		// it out at device width.
		setting.setUseWideViewPort(true);
		setting.setLoadWithOverviewMode(true);
        setting.setSupportZoom(true);
        setting.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);

		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is loaded back into this WebView and true is returned, so navigation
				// stays inside the dialog instead of opening another app.
				loadurl(url);
				return true;
			}
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// The default handling cancels the load when an SSL error occurs.
				super.onReceivedSslError(view, handler, error);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});
	}

	@Override
	public void show() {
		// super.show must come first. On the first show it runs onCreate, which creates the
		// mWebView used below, and the window must exist before setLayout.
		super.show();
		float padding = getPadding();
		
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int widthVal = (int) (display.getWidth() * (1.0f - padding * 2));
		int h = (int) (display.getHeight() * (1.0f - padding * 2));
		getWindow().setLayout(widthVal, h);

		URLBuilder builder = new URLBuilder(mBaseUrl);
		// The language passed by the caller becomes the language query parameter of the FAQ URL.
		builder.put("language", mLanguage);
		String faqUrl = builder.toString();
		loadurl(faqUrl);
	}

	public void loadurl(String url) {
		mWebView.loadUrl(url);
	}

	/**
	 * Casts the shared activity to ApplicationActivity and runs the native onContactUs on the GL
	 * thread rather than on the UI thread that delivered the click.
	 */
	public static void nativeOnContactUs() {
		ApplicationActivity mainActivity = ((ApplicationActivity) ApplicationActivity.mActivity);
		mainActivity.queueEventOnGLThread(new Runnable() {
			@Override
			public void run() {
				onContactUs();
			}
		});
	}

	public static void showDialog(String language) {
		// Callers may be off the UI thread, so the dialog is created and shown inside
		// runOnUiThread, where dialogs and WebViews must be built.
		ApplicationActivity.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FaqDialog dialog = new FaqDialog(ApplicationActivity.mActivity, language);
				dialog.show();
			}
		});
	}

	/**
	 * Implemented in native code and reached here only through nativeOnContactUs, on the GL
	 * thread.
	 */
	private native static void onContactUs();
}
