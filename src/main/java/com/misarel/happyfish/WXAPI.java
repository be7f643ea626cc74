/*
 * Forwards activity lifecycle calls and a payment start to optional implementations that are
 * loaded by class name through reflection, but only when StartupConfig.isQQGameEnabled() returns
 * true. If that check is false or loading throws, the matching field stays null and each
 * forwarding method does nothing.
 */
package com.misarel.happyfish;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.misarel.happyfish.config.StartupConfig;

public class WXAPI {
	private static WXAPI instance = null;

	/**
	 * Creates the single shared instance on the first call, so the constructor's config check runs
	 * only then.
	 */
	public static WXAPI getInstance(){
		if(instance == null){
			instance = new WXAPI();
		}
		return instance;
	}

	public static interface IWXAPIManager {
		public void onCreate(Activity activity);
		public void onNewIntent(Intent intent);
		public void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	public static interface IWXPayManager {
		public void onStart(Context context);
	}

	private IWXAPIManager api;
	private IWXPayManager pay;

	public WXAPI(){
		if (StartupConfig.isQQGameEnabled()) {
			try{
				// If this load succeeds but the next one throws, api stays set and only pay calls
				// become no-ops.
				api = (IWXAPIManager) Class.forName("com.misarel.happyfish.wxapi.WXAPIManager").newInstance();
				pay = (IWXPayManager) Class.forName("com.misarel.happyfish.wxapi.WXPayManager").newInstance();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onCreate(Activity activity) {
		if(api != null){
			api.onCreate(activity);
		}
	}

	public void onNewIntent(Intent intent) {
		if(api != null){
			api.onNewIntent(intent);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(api != null){
			api.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void onPayStart(Context context){
		if(pay != null){
			pay.onStart(context);
		}
	}
}
