/*
 * Runs the cocos2d-x game as its main Android activity and links native game code with Android
 * services. If ResourceLocator has no instance, onCreate hands off to SplashingActivity. Otherwise
 * it lays overlay layers (activity views or a logo) over the game's view, starts the optional
 * services that StartupConfig enables, passes a hash of the signing certificate to native code,
 * and may create a billing helper. Lifecycle callbacks forward to AppActivityManager,
 * SDKController and other managers. resumeGame keeps the overlay up until setIsRunning(true) is
 * called. Static methods reach the live activity through mActivity, so they need onCreate to have
 * set it, and most hop to the UI thread before touching views.
 */
package com.misarel.happyfish;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.atlassian.jconnect.droid.Api;
import com.misarel.android.MainActivityHolder;
import com.misarel.happyfish.apkUpdate.ApkUpdateHelper;
import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.iabutils.IabHelper;
import com.misarel.happyfish.iabutils.IabJNIHelper;
import com.misarel.happyfish.iabutils.IabResult;
import com.misarel.happyfish.jira.CrashManager;
import com.misarel.happyfish.jira.JiraManager;
import com.misarel.happyfish.notification.LocalNotificationManager;
import com.misarel.happyfish.notification.RemoteNotificationServiceManager;
import com.misarel.happyfish.pay.BillingService;
import com.misarel.happyfish.pay.ResponseHandler;
import com.misarel.happyfish.pay.UIPurchaseObserver;
import com.misarel.happyfish.sdk.SDKController;
import com.misarel.happyfish.shake.ShakeAPI;
import com.misarel.happyfish.utils.LogUtils;
import com.misarel.happyfish.utils.ProgressUtil;
import com.misarel.happyfish.views.ActivityViewManager;
import com.misarel.poseidon.BundleHelper;
import com.misarel.poseidon.DCProcessor;
import com.misarel.poseidon.MetaInfo;
import com.misarel.poseidon.ResourceLocator;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

public class ApplicationActivity extends Cocos2dxActivity{
	
	public static native void quitGame();
	
	/**
	 * Implemented natively; runOnGLThread passes each queued Runnable through this on the GL
	 * thread instead of running it directly.
	 */
	private native static void onGLThreadSchedule(Runnable event);
	
	public static final String LOG_TAG = "Happy_Fish_Project";
    public static final int SHOW_AD_VIEW = 1234;
    public static final int SHOW_FAQ_VIEW = 1235;
    /**
     * Counted in 100 ms ticks by keepScreenRun, so 20 * 120 = 2400 ticks is about 240 seconds
     * after the last keepScreenOn call before the keep-awake flag is cleared.
     */
    private static final int maxKeepTime = 20 * 120; //最大屏幕常亮时间
    /**
     * Set only in onCreate's non-splash branch; several static methods below dereference it
     * without a null check.
     */
    public static Activity mActivity = null;
    public static IabHelper mHelper = null;
    /**
     * Becomes true when onResume starts helper setup, not when setup completes; onCreate resets it
     * to false for each new helper so the new helper gets set up.
     */
    public static boolean IabHelperSetupFinished = false;
    public static Timer m_MemTimer = new Timer();
    public static Boolean ishomeKeyDown = false;
    /**
     * Cleared in onPause; the resume poller started by resumeGame waits for setIsRunning(true)
     * before hiding the overlay.
     */
    private static boolean isRunning = false;
    /**
     * 0 means the keep-screen-on flag is not being held; 1 to maxKeepTime counts ticks since the
     * last keepScreenOn.
     */
    private static int keepTime = 0;
    /**
     * Holds the one waiting dialog; null means none is shown or one is about to be.
     */
    private static ProgressDialog mProgressDialog = null;

    /**
     * Overlay layer for activity views, added above the existing content and kept invisible until
     * a view is switched in.
     */
    private FrameLayout frameViews;
    private ActivityViewManager viewManager;
    
    private Bundle savedInstanceState;
    /**
     * Created only when activity views are not used, so it stays null otherwise and each use
     * checks for that.
     */
    private FrameLayout logoContainer = null;
    
    private UIPurchaseObserver mPurchaseObserver;
	private BillingService mMarketService;
	
	public Handler getHandler() {
		return m_handler;
	}
	/**
	 * Created by initWebViewDialog on the main thread, so its messages run on the UI thread; it
	 * stays null in the splash branch, which the callers check.
	 */
	private Handler m_handler = null;
    
    //background
    private boolean isBackground = false;
    /**
     * Together with isBackground, this decides which callback calls resumeGame: if the window has
     * no focus when onResume runs, the call waits until focus returns.
     */
    private boolean loseFocus = false;
    
    /**
     * At most one announcement dialog exists; the handler closes the old one before it creates a
     * new one.
     */
    private AnnouncementDialog announcementDialog;
    private com.misarel.happyfish.faq.FaqDialog faqDialog;
    
    /**
     * Goes through the overridden runOnGLThread, so the event is still routed through native
     * scheduling.
     */
    public void queueEventOnGLThread(final Runnable event) {
    	this.runOnGLThread(event);    	
    }
    
    public void queueEventOnGLThread(final Runnable event, int delayTime) {
    	this.runOnGLThread(event, delayTime);
    }

    @Override
    public void runOnGLThread(final Runnable event) {
    	// The wrapper runs on the GL thread and hands the caller's Runnable to native code instead
    	// of running it here.
    	super.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				ApplicationActivity.onGLThreadSchedule(event);				
			}
		});    	
    }

    /**
     * The first child of the decor view holds the content; a child added later draws over earlier
     * ones, so the overlays cover what is already there.
     */
    private ViewGroup getContentView() {
        return (ViewGroup)((ViewGroup)this.getWindow().getDecorView()).getChildAt(0);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
    	Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
    	// ApplicationActivity should create a gl context which have a depth buffer.
    	glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);    	
    	return glSurfaceView;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Each "Start N cost" log below is cumulative from this point, not the time of one step.
    	long timeStart = System.currentTimeMillis();
    	super.onCreate(savedInstanceState);
    	
    	MainActivityHolder.setActivity(this);
    	Intent appIntent = this.getIntent();
    	if (appIntent != null) {
    		Bundle extraBundle = appIntent.getExtras();
    		if (extraBundle != null) {
    			// Launch extras must reach StartupConfig before any of its flags are read below.
    			StartupConfig.update(extraBundle);
    		}
    	}
    	
		// Without a ResourceLocator the activity relaunches through SplashingActivity with the
		// same extras and finishes itself, so none of the setup below runs and mActivity is not
		// set.
		if (null == ResourceLocator.getInstance()) {
			Intent intent = new Intent(this, SplashingActivity.class);
			if (appIntent != null) {
	    		Bundle extraBundle = appIntent.getExtras();
	    		if (extraBundle != null) {
	    			intent.putExtras(extraBundle);	    			
	    		}
	    	}
			startActivity(intent);
			finish();
		}
		else {
			init();
			// The activity views, or the logo, lie over the game's view until the game runs.
			frameViews = new FrameLayout(this);
			frameViews.setVisibility(View.INVISIBLE);
			viewManager = new ActivityViewManager(frameViews);
			getContentView().addView(frameViews);
			if (!StartupConfig.isUseViewReplaceActivity()) {
				logoContainer = new FrameLayout(this);
				ImageView logo = new ImageView(this);
				logo.setImageResource(R.drawable.logo);
				logo.setScaleType(ImageView.ScaleType.FIT_XY);
				logoContainer.addView(logo);
				getContentView().addView(logoContainer);
			}
			long cost = System.currentTimeMillis() - timeStart;
			LogUtils.log("Start 1 cost:" + cost + "ms");
			
			// Must run before getHandler is used for the offerwall posts below; otherwise the
			// handler is still null and those posts are skipped.
			initWebViewDialog();
			cost = System.currentTimeMillis() - timeStart;
			LogUtils.log("Start 2 cost:" + cost + "ms");

			ResourceLocator.getInstance().setContext(this);
			cost = System.currentTimeMillis() - timeStart;
			LogUtils.log("Start 3 cost:" + cost + "ms");
	        this.savedInstanceState = savedInstanceState;
	        cost = System.currentTimeMillis() - timeStart;
			LogUtils.log("Start 4 cost:" + cost + "ms");

	        LogUtils.log("game start!!");
	        mActivity = this;
	        MetaInfo.initLanguageFirst();
	        LogUtils.log("MetaInfo init language ...");        
	        
	        System.out.println("StartupConfig.isJiraEnabled()="+StartupConfig.isJiraEnabled());
			if (StartupConfig.isJiraEnabled()) {
				System.out.println("isJiraTrue");
				JiraManager.initJiraParams();
			}
	        if (StartupConfig.isBreakpadEnabled()) {
	        	CrashManager.feedbackCrashes();
	        }
	        
	        cost = System.currentTimeMillis() - timeStart;
			LogUtils.log("Start 5 cost:" + cost + "ms");
	        if (StartupConfig.isCIServiceEnabled()) {
				try {
					// A failure here is only logged, and startup continues without this service.
					BundleHelper helper = BundleHelper.init(this, StartupConfig.getCIServiceUrl(), StartupConfig.isProxyEnabled());
					helper.startService();
				} catch (Exception ex) {
					LogUtils.e("Unable to initialize bundle helper", ex);
				}
			}
			
			cost = System.currentTimeMillis() - timeStart;
			LogUtils.log("Start 6 cost:" + cost + "ms");
	        if (StartupConfig.isDCEnabled()) {
	        	LogUtils.log("start DC!!");
	        	DCProcessor.startService(StartupConfig.getDCServerHost(), StartupConfig.getAppID(),StartupConfig.getAppKey() , MetaInfo.getMacAddress(), StartupConfig.getDCSendInterval());
	        }
			cost = System.currentTimeMillis() - timeStart;
			LogUtils.log("Start 7 cost:" + cost + "ms");
			
	        cost = System.currentTimeMillis() - timeStart;
			LogUtils.log("Start 8 cost:" + cost + "ms");
	        
	        
			cost = System.currentTimeMillis() - timeStart;
			LogUtils.log("Start 9 cost:" + cost + "ms");	     
			
	        //启动push远程推送通知
	        if(StartupConfig.isRemoteNotificationEnabled()){
	        	RemoteNotificationServiceManager.startService();
	        }
	        cost = System.currentTimeMillis() - timeStart;
			LogUtils.log("Start 10 cost:" + cost + "ms");

			cost = System.currentTimeMillis() - timeStart;
			LogUtils.log("Start 11 cost:" + cost + "ms");
			
			/**
			 * 保持屏幕亮屏
			 */
			keepScreenRun();
			ApkUpdateHelper.init(ApplicationActivity.this);

			WXAPI.getInstance().onCreate(this);
			SDKController.getIntance().onCreate(this);
			
			AppActivityManager.getInstance().onCreate(this);
		 
			cost = System.currentTimeMillis() - timeStart;
			LogUtils.log("Start 12 cost:" + cost + "ms");
			
			//-----------------------offerwall---------------------------------//
			final Handler handler = getHandler();
			if (handler != null) {
				 handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						OfferwallManager.getInstance().initWhenApplicationActivity(mActivity);
						IPayManagerProxy.getInstance().init(mActivity);
					}
				}, 0);
				
				 handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						CNMMManagerProxy.getInstance().init(mActivity);
					}
				}, 1000);
			}
			cost = System.currentTimeMillis() - timeStart;
			LogUtils.log("Start 13 cost:" + cost + "ms");
			//-------------------check certificate-----------------------------//
			PackageManager pm = this.getPackageManager();
			try {

				// SHA-1 of the first signing certificate, hex-encoded and passed to native code;
				// if the package lookup or the digest fails, the error is only printed and
				// nativeCheckCert is not called.
				PackageInfo pi = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
				Signature sig = pi.signatures[0];

				MessageDigest md = MessageDigest.getInstance("SHA-1");

				md.update(sig.toByteArray(), 0, sig.toByteArray().length);

				byte[] sha1hash = md.digest();

				String result = ApplicationActivity.convertToHex(sha1hash);
				
				ApplicationActivity.nativeCheckCert(result);
			
			}
			catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} 
			catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			//------------------------iabv3--------------------------------/
			cost = System.currentTimeMillis() - timeStart;
			LogUtils.log("Start 14 cost:" + cost + "ms");
			if (!isUseCnLanguange()) {//google iabv3
				LogUtils.log("iabv3 init start");
				// base64-encoded Google Play public key
				mHelper = new IabHelper(this, "*******************************************************************************************");
				// A new helper is not set up yet, even when an earlier activity's helper was.
				IabHelperSetupFinished = false;
				LogUtils.log("iabv3 init finish");
				// The JNI purchase and consume listeners are created only when the Beetalk SDK
				// flag is off.
				if (!StartupConfig.isSDKBeetalkEnabled()) {
					IabJNIHelper.createNewPurchaseListener();
					IabJNIHelper.createNewConsumeFinishedListener();
				}
			}
			cost = System.currentTimeMillis() - timeStart;
			LogUtils.log("Start 15 cost:" + cost + "ms");
		}
    }
    
    @Override
    protected void onNewIntent(Intent intent){
    	super.onNewIntent(intent);
    	// Replaces the stored intent so that later getIntent calls see the newest launch data.
    	setIntent(intent);
    	WXAPI.getInstance().onNewIntent(intent);
    	
    	AppActivityManager.getInstance().onNewIntent(intent);
    }
    
    private static native void nativeCheckCert(String hash);
    
    /**
     * Writes each byte as two lowercase hex digits, high nibble first; the do-while runs twice per
     * byte. For example, 0x0A gives "0a", -1 (0xFF) gives "ff", and a 20-byte SHA-1 gives 40
     * characters.
     */
    private static String convertToHex (byte[] data) {  
    	  
        StringBuilder buf = new StringBuilder();  
        for (byte b : data) {  
            int halfbyte = (b >>> 4) & 0x0F;  
            int two_halfs = 0;  
            do {  
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ?  
                    (char) ('0' + halfbyte) :  
                    (char) ('a' + (halfbyte - 10)));  
                halfbyte = b & 0x0F;  
            } while (two_halfs++ < 1);  
        }  
        return buf.toString();  
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	LogUtils.log("onActivityResult(" + requestCode + "," + resultCode + "," + data);
    	// The billing helper sees the result only after setup has started and native code has been
    	// told billing is supported; the other handlers always receive it.
    	if (mHelper != null && IabHelperSetupFinished && IabJNIHelper.googlePlayIABv3Supported) {
    		LogUtils.log("try iabv3 onActivityResult(" + requestCode + "," + resultCode + "," + data);
    		mHelper.handleActivityResult(requestCode, resultCode, data);  
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    	WXAPI.getInstance().onActivityResult(requestCode, resultCode, data);
    	
    	AppActivityManager.getInstance().onActivityResult(requestCode, resultCode, data);
    	SDKController.getIntance().onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        ResponseHandler.register(mPurchaseObserver);
        WXAPI.getInstance().onPayStart(this);
        AppActivityManager.getInstance().onStart(this);
    }
    
    @Override
    protected void onPause() {
    	LogUtils.log("ApplicationActivity.onPause begin");
    	super.onPause();
    	// Passing true dismisses the dialogs only if they are showing.
    	this.onAnnouncementClose(true);
    	this.onFaqClose(true);
    	
    	if (StartupConfig.isDCEnabled()) {
        	LogUtils.log("pause DC!!");
        	DCProcessor.pause();
        }
    	
    	// Clears the running mark so that the next resumeGame waits for native code to set it
    	// again.
    	setIsRunning(false);
		isBackground = true;	
		ShakeAPI.disable();
		AppActivityManager.getInstance().onPause(this);
		LogUtils.log("ApplicationActivity.onPause end");
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
		// Focus regained after a pause resumes the game here, for the case where onResume skipped
		// it because focus was still lost.
		if (hasFocus) {
			if (isBackground)
				resumeGame();
			loseFocus = false;
		} else {
			loseFocus = true;
		}
        
        super.onWindowFocusChanged(hasFocus);
    }
    
    @Override
    protected void onResume() {
    	LogUtils.log("ApplicationActivity.onResume begin");
    	LocalNotificationManager.getInstance().onResume();
    	super.onResume();
    	// Stays off until onResumeGameFinish turns it back on once the game is running.
    	Cocos2dxHelper.disableAccelerometer();
    	if (!loseFocus) {
    		resumeGame();
    	}
    	
    	ResourceLocator rl = ResourceLocator.getInstance();
    	if(rl != null) rl.checkDialog();
		//check google IabHelper
    	if (!IabHelperSetupFinished && mHelper != null) {
    		IabHelperSetupFinished = true;
			LogUtils.log("iabv3 mhelper start setup");
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) 
				{
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						LogUtils.log("iabv3 Problem setting up In-app Billing: " + result);
						IabJNIHelper.onIABv3Supported(false);
					} else {
						LogUtils.log("iabv3 Setup successful. Querying inventory.");
						IabJNIHelper.onIABv3Supported(true);
						IabJNIHelper.staticQueryInventoryAsync();
					}
				}
			});
    	}
    	LogUtils.log("iabv3 mhelper finish setup");
    	
    	DCProcessor.postDAUToDC();
    	AppActivityManager.getInstance().onResume(this);
    	LogUtils.log("ApplicationActivity.onResume end");
    }
    

    public static void setIsRunning(boolean b) {
    	isRunning = b;
    }
    
    /**
     * 是否显示了公告
     * 
     * @return
     */
    public static boolean isAnnouncementViewRunning() {
    	return AnnouncementDialog.isRunning();
    }
    
    /**
     * 显示公告
     * 
     * @param string
     */
    public static void showAnnouncementView(final String string) {
    	// Hops to the UI thread and then messages the handler, which replaces any open
    	// announcement; this needs mActivity to be this class with its handler created.
    	mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Message m = new Message();
		    	m.what = SHOW_AD_VIEW;
		    	m.obj = string;
				((ApplicationActivity)mActivity).getHandler().sendMessage(m);
			}
		});
    }
    
    public static void showFaqView(final String string) {
    	mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Message m = new Message();
		    	m.what = SHOW_FAQ_VIEW;
		    	m.obj = string;
				((ApplicationActivity)mActivity).getHandler().sendMessage(m);
			}
		});
    }
    
    public static void closeAnnouncementView() {
    	mActivity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				((ApplicationActivity)mActivity).onAnnouncementClose(false);
			}
		});
    }
    
    /**
     * isShow false dismisses unconditionally (explicit close or replacement); true, used by
     * onPause, dismisses only a dialog that is showing.
     */
    private void onAnnouncementClose(boolean isShow) {
    	if (announcementDialog != null && (!isShow || announcementDialog.isShowing())) {
			announcementDialog.dismiss();
			announcementDialog = null;
		}
    }
    
    public static void closeFaqView() {
    	mActivity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				((ApplicationActivity)mActivity).onFaqClose(false);
			}
		});
    }
    
    private void onFaqClose(boolean isShow) {
    	if (faqDialog != null && (!isShow || faqDialog.isShowing())) {
    		faqDialog.dismiss();
    		faqDialog = null;
		}
    }
    
    public static void onGLUpdate() {
    	AppActivityManager.getInstance().onUpdate();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	ResponseHandler.unregister(mPurchaseObserver);
    	 
    	//in background, show local notification for user
    	LocalNotificationManager.getInstance().onStop();
    	
    	AppActivityManager.getInstance().onStop(this);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Errors from dispose are printed, and the static helper is cleared anyway so the next
    	// onCreate builds a new one.
    	if (mHelper != null) {
    		try {
				mHelper.dispose();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
    	}
        mHelper = null;
    	
    	Api.uninit();
    	
    	SDKController.getIntance().onDestroy(this);
    	AppActivityManager.getInstance().onDestroy(this);
    }
    
    public static boolean onKeyDownStatic(int keyCode, KeyEvent event) {
    	LogUtils.log("ApplicationActivity.onKeyDownStatic");
    	return AppActivityManager.getInstance().onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// While activity views are visible, the current view handles Back first; unhandled keys go
    	// to AppActivityManager and then to the superclass.
    	if (StartupConfig.isUseViewReplaceActivity()
    			&& keyCode == KeyEvent.KEYCODE_BACK
    			&& frameViews.getVisibility() == View.VISIBLE) {
    		boolean ret = viewManager.getCurrentActivityView().onKeyDown(keyCode, event);
    		if (ret) {
    			return true;
    		}
    	}
    	if (onKeyDownStatic(keyCode, event)) {
    		return true;
    	} else {
    		return super.onKeyDown(keyCode, event);    	
    	}
    }
    
    
    @Override
    public void onBackPressed() {
    	if (!AppActivityManager.getInstance().onBackPressed()) {
    		super.onBackPressed();
    	}
    }
    
    @Override
    public void onConfigurationChanged(Configuration conf) {
    	super.onConfigurationChanged(conf);
    }

    public static int getUserLevel() {
        // -100 is returned when no activity is live, without calling native code.
        if (mActivity == null) return -100;
        return getUserDataLevel();
    }

    private static native int getUserDataLevel();
    
	/**
	 * Shows the splash view or logo, then starts a thread that posts a check to the handler every
	 * 100 ms until native code sets isRunning; the first check that sees it stops the loop and
	 * hides the overlay. With no handler the thread exits at once and the overlay stays up.
	 */
	private void resumeGame() {
		// 根据游戏的启动状态，如果是第一次启动，这个logo页面会占满整个屏幕，直到游戏的第一个场景显示出来

		if (StartupConfig.isUseViewReplaceActivity()) {
			if (this.frameViews.getVisibility() != View.VISIBLE) {
				
				this.switchToActivityView("Splash");
			}
		} else {
			if (this.logoContainer != null) {
				this.logoContainer.setVisibility(View.VISIBLE);
			}
		}

		if(StartupConfig.isDCEnabled()){
        	LogUtils.log("resume DC!!");
        	DCProcessor.resume();
        }
		
		// Reset before the thread starts; otherwise a flag left true by an earlier resume would
		// end the loop before any check is posted.
		resumeThreadStop = false;
		new Thread(new Runnable(){
			@Override
			public void run() {
				Handler handler = getHandler();
				if (handler == null) return;
				while (!resumeThreadStop) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (isRunning) {
								// Several checks can already be queued when isRunning turns true;
								// this test lets only the first one call onResumeGameFinish.
								if (!resumeThreadStop) {
									resumeThreadStop = true;
									ApplicationActivity.this.onResumeGameFinish();
									
								}								
							}
						}
					});
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						LogUtils.e("sleep failed !", e);
					}
				}
			}			
		}).start();

		isBackground = false;
	}
	
	boolean resumeThreadStop = false;
	
	/**
	 * The view layer is hidden only if "Splash" is still current, so a view that was switched in
	 * meanwhile stays visible.
	 */
	private void onResumeGameFinish() {
		if (StartupConfig.isUseViewReplaceActivity()) {
			if ("Splash".equals(this.viewManager.getCurrentActivityViewName()))
				hideActivityViews();
		} else {
			if (this.logoContainer != null) {
				this.logoContainer.setVisibility(View.INVISIBLE);
			}
		}
		
		Cocos2dxHelper.enableAccelerometer();
		ShakeAPI.enable();
	}
	
	/**
	 * Callable from any thread; the layer becomes visible only after the switch, on the UI thread.
	 */
	public void switchToActivityView(final String name) {
		this.runOnUiThread(new Runnable() { 
			public void run() {
				LogUtils.log("switchToActivityView "+name);
				ApplicationActivity.this.viewManager.switchView(name);
				ApplicationActivity.this.frameViews.setVisibility(View.VISIBLE);				
			}
		});
	}
	/**
	 * Unlike switchToActivityView, this does not hop threads, so callers must already be on the UI
	 * thread.
	 */
	public void hideActivityViews() {
		this.frameViews.setVisibility(View.INVISIBLE);
	}
	
    @SuppressLint("HandlerLeak")
    private void initWebViewDialog(){
        // Each show message closes the dialog of its kind and opens a new one with msg.obj's text;
        // other message codes are ignored.
        m_handler = new Handler(){
        	public void handleMessage(Message msg) {  
        	     super.handleMessage(msg);  
        	     switch(msg.what){
        	     	case SHOW_AD_VIEW:
        	     		onAnnouncementClose(false);
        	     		announcementDialog = new AnnouncementDialog(ApplicationActivity.this, msg.obj.toString());
        	     		announcementDialog.show();
    	        	    break;
        	     	case SHOW_FAQ_VIEW:
        	     		onFaqClose(false);
        	     		faqDialog = new com.misarel.happyfish.faq.FaqDialog(ApplicationActivity.this, msg.obj.toString());
        	     		faqDialog.show();
        	     		
        	     		break;
        	       	default:
    	                break;   
        	     }
        	}  
        };
    }

    /**
     * True only when the active network's type is Wi-Fi; false if there is no activity, no
     * connectivity service or no active network. This tests the type, not whether it is connected.
     */
    private static boolean isWifi(){
    	if (mActivity != null) {
    		ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
    		if (connectivityManager != null){
    		    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
    		    if (activeNetInfo != null
    		            && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI){
    		        return true;
    		    }
    		}
    	}
    	return false;
    }
    
    /**
     * True only when an active network exists and reports itself connected.
     */
    public static boolean isNetworkConnected() {
    	if (mActivity != null) {
    		ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null){
            	NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            	if (activeNetInfo != null && activeNetInfo.isConnected()){
                	return true;
            	}
            }
    	}
    	return false;
    }
    
    public static int getWebViewWidth() {
    	return AnnouncementDialog.getWidth();
    }
    
    /**
     * The purchase starts on the UI thread; the call returns before it begins.
     */
    public static void buyItemFormShop(final String productId) {
        LogUtils.log("buyItemFormShop productId:" + productId);
        mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IPayManagerProxy.getInstance().pay(productId);
			}
		});
    }

    public static void CallOfferWall(String productId) {
        LogUtils.log("metaps CallOfferWall productId:" + productId);
        OfferwallManager.getInstance().callOfferwall(productId);
    }
    
    public static void initOfferWallWithUserId(String ad, String userId) {
    	OfferwallManager.getInstance().initWithUserId(userId);
    }

    /**
     * Opens a chooser for apps that accept message/rfc822, with an empty subject and msg as the
     * body; any failure is only printed.
     */
    public static void shareByEmail(String msg){
        try{
            Intent email = new Intent(Intent.ACTION_SEND);  
            String emailSubject = "";
            String emailBody = msg;
            email.setType("message/rfc822");
            email.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);  
            email.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);  
             mActivity.startActivity(Intent.createChooser(email, "Send Mail")); 
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isSMSEnable() {
        LogUtils.log("isSMSEnable");
        Uri smsToUri = Uri.parse("smsto:");
        Intent  intent = new Intent(Intent.ACTION_SENDTO, smsToUri);  
        // True when at least one activity can handle an empty "smsto:" URI with
        // MATCH_DEFAULT_ONLY; an empty result gives false.
        List<ResolveInfo> resInfo = mActivity.getPackageManager().queryIntentActivities(intent,   PackageManager.MATCH_DEFAULT_ONLY);  
        boolean enabled;
        if(resInfo.size()<=0){
            enabled = false;
            LogUtils.log("isSMSEnable false");
        }else{
            enabled=true;
            LogUtils.log("isSMSEnable true");
        }
        return enabled;
    }

    public static void shareBySMS(String msg){
        try{
             
            Uri smsToUri = Uri.parse("smsto:");
            Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
            // "sms_body" is the extra that SMS apps read for prefilled text.
            mIntent.putExtra("sms_body",msg);
            mActivity.startActivity(Intent.createChooser(mIntent, "Send"));

        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void goToRate(){
    	if(mActivity != null){
    		try {
    			 // Builds a market URI from this package name and opens it through a chooser;
    			 // failures are only printed.
    			 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivity.getPackageName()));
    			 mActivity.startActivity(Intent.createChooser(intent, "Open"));
    			} catch (Exception e) {
    			 e.printStackTrace();
    		}
    	} 	
    }

    public static void willQuitGame(final int flag) {
    	mActivity.runOnUiThread(new Runnable() { 
			@Override
			public void run() {
				AppActivityManager.getInstance().willQuitGame(flag);
			}
		});    	
    }
    
    public static void showToast(final String str) {
    	mActivity.runOnUiThread(new Runnable() { 
			@Override
			public void run() {
				Toast.makeText(ApplicationActivity.mActivity, str, Toast.LENGTH_SHORT).show();
			}
		});
    	
    }
    
    public static void showGoogleMarket() {
    	if (mActivity != null){
    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivity.getPackageName()));
            // Unlike goToRate, there is no chooser; without a store app nothing opens.
            try {
                mActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                LogUtils.e("No store app for " + intent.getData(), e);
            }
    	}
    }
    
    /**
     * The flag is set only when it is not held (count 0); each call resets the count to 1. For
     * example, a call at tick 1500 holds the screen on for another 2399 ticks.
     */
    public static void keepScreenOn() {
    	if (mActivity != null){
    		if (keepTime == 0) {
    			mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    		}
    		keepTime = 1;
    	}
    }
    
    /**
     * Each 100 ms tick raises a nonzero keepTime; on reaching maxKeepTime it clears the flag on
     * the UI thread and sets the count to 0, so the next keepScreenOn sets the flag again.
     */
    private void keepScreenRun() {
		//设置为长亮？
    	keepScreenOn();
    	// This thread loops until the activity finishes, or until sleep throws.
    	new Thread(new Runnable(){
			@Override
			public void run() {
				try{
			    	while (!isFinishing()) {
			    		if (keepTime > 0) {
			    			if (keepTime >= ApplicationActivity.maxKeepTime) {
			    				runOnUiThread(new Runnable() { 
    								@Override
    								public void run() {
    									getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    								}
			    				});
			    				keepTime = 0;
			    			} else {
			    				++keepTime;
			    			}
			    		}
						Thread.sleep(100);
					}
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		}).start();
    }
    
    /**
	 * @return true if we need cnlanguage
	 */
	public static boolean isUseCnLanguange() {
		// True if any of the listed SDK flags is on; onCreate then skips creating the Google Play
		// billing helper, so mHelper stays null.
		return (StartupConfig.isSDKCNEnabled()
	    		|| StartupConfig.isSDK360Enabled()
	    		|| StartupConfig.isSDK91Enabled()
				|| StartupConfig.isSDKxiaomiEnabled()
				|| StartupConfig.isSDKBaiDuEnabled()
				|| StartupConfig.isSDKUCEnabled()
				|| StartupConfig.isSDKWanDouJiaEnabled()
				|| StartupConfig.isSDKCMMMEnabled()
				|| StartupConfig.isSDKCMGAMEEnabled()
				|| StartupConfig.isSDKUnipayEnabled()
				|| StartupConfig.isSDKOppoEnabled()
				|| StartupConfig.isSDKGioneeEnabled()
				|| StartupConfig.isSDKLenovoEnabled()
				|| StartupConfig.isSDKEOEEnabled()
				|| StartupConfig.isSDKAppChinaEnabled()
				|| StartupConfig.isSDKBBKEnabled()
				|| StartupConfig.isSDKGFanEnabled()
				|| StartupConfig.isSDKHLGEnabled()
				|| StartupConfig.isSDKNDuoAEnabled()
				|| StartupConfig.isSDKJinShanEnabled()
				|| StartupConfig.isSDKEGameEnabled()
				|| StartupConfig.isSDKGooglePlayCNEnabled()
				|| StartupConfig.isSDKHuaweiEnabled()
				|| StartupConfig.isSDKAZEnabled()
				|| StartupConfig.isSDKCoolpadEnabled()
				|| StartupConfig.isSDKYYEnabled());
	}
	
	/**
	 * Does nothing if a dialog exists or there is no activity; otherwise it creates a
	 * non-cancelable progress dialog with empty title and message on the UI thread.
	 */
	private static void showWaitingDlg() {
		if (mProgressDialog == null && mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {			
				@Override
				public void run() {
					mProgressDialog = ProgressUtil.show(mActivity, "", "");
	                if (mProgressDialog != null) {
	                	mProgressDialog.setCancelable(false);
	                }
				}
			});
		}
	}
	
	public static void dismissWaitingDlg() {
		// The dialog is dismissed and cleared on the UI thread, so the static field is null only
		// after that runnable has run.
		if (mProgressDialog != null && mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mProgressDialog.dismiss();
					mProgressDialog = null;					
				}
			});
		}
	}
	
	//java timer test
	class TimerTestTask extends TimerTask {
		   public void run() {
		    	ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);  
		    	ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();  
		    	activityManager.getMemoryInfo(mi);  
		    	// Shifting by 10 turns bytes into KiB: for example, 2,097,152 bytes logs as 2048k.
		    	LogUtils.log("系统剩余内存:"+(mi.availMem >>10)+"k");
		    	LogUtils.log("系统是否处于低内存运行："+mi.lowMemory);
		    	
		    	LogUtils.log("当系统剩余内存低于"+mi.threshold+"时就看成低内存运行");
		     }	
	}
	
	
	

    
}
