/*
 * Each hook asks AppActivityManager for the channel's ISDKMethod again and forwards the call only
 * when one is returned. In a build without AppActivity, every hook is therefore a no-op.
 */
package com.misarel.happyfish.sdk;

import android.app.Activity;
import android.content.Intent;

import com.misarel.happyfish.AppActivityManager;

/**
 * Forwards to the channel SDK controller that AppActivity names; does nothing without one.
 */
public class SDKController {
	private static SDKController instance = null;

	public static SDKController getIntance() {
		if (instance == null) {
			instance = new SDKController();
		}
		return instance;
	}

	/**
	 * Looked up on each call, not cached, so it reflects whatever AppActivityManager answers at
	 * that moment.
	 */
	private ISDKMethod sdk() {
		return AppActivityManager.getInstance().getSDKControllerInstance();
	}

	public void onCreate(Activity activity) {
		if (sdk() != null) sdk().onCreate(activity);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (sdk() != null) sdk().onActivityResult(requestCode, resultCode, data);
	}

	public void onDestroy(Activity activity) {
		if (sdk() != null) sdk().onDestroy(activity);
	}
}
