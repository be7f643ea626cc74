package com.beetalk.sdk;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the Beetalk sign-in SDK (an outside sign-in service): it only keeps the state the
 * game's calls put it in.
 */
public class BeetalkSDK {
	public static String appId = null;
	public static boolean resumed = false;

	public static void init(Activity activity, String id) {
		appId = id;
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public static void onPause() {
		resumed = false;
	}

	public static void onResume() {
		resumed = true;
	}

	public static void onDestroy() {
		appId = null;
	}
}
