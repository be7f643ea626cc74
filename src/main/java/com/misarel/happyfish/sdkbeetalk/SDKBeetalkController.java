/*
 * Lazily created singleton that relays hooks to BeetalkSDK's static methods, with init taking the
 * app id from StartupConfig. It covers the three ISDKMethod hooks plus pause and resume.
 */
package com.misarel.happyfish.sdkbeetalk;

import android.app.Activity;
import android.content.Intent;

import com.beetalk.sdk.BeetalkSDK;
import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.sdk.ISDKMethod;

/**
 * The Beetalk sign-in SDK at the game activity's life-cycle points.
 */
public class SDKBeetalkController implements ISDKMethod {
	private static SDKBeetalkController instance = null;

	public static SDKBeetalkController getInstance() {
		if (instance == null) {
			instance = new SDKBeetalkController();
		}
		return instance;
	}

	public void onCreate(Activity activity) {
		BeetalkSDK.init(activity, StartupConfig.getAppID());
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		BeetalkSDK.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * BeetalkSDK.onDestroy takes no argument, so the activity passed in is not used.
	 */
	public void onDestroy(Activity activity) {
		BeetalkSDK.onDestroy();
	}

	/**
	 * onPause and onResume are not part of ISDKMethod, so SDKController never forwards them;
	 * callers must reach this class directly.
	 */
	public void onPause() {
		BeetalkSDK.onPause();
	}

	public void onResume() {
		BeetalkSDK.onResume();
	}
}
