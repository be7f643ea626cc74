/*
 * Lazily created singleton. onCreate reports a launch to AppsFlyer using the application context
 * and the app key from StartupConfig.
 */
package com.misarel.happyfish.sdkbeetalk;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;
import com.misarel.happyfish.config.StartupConfig;

/**
 * Reports the game's launch to AppsFlyer's attribution SDK.
 */
public class SDKAppFlyerLibController {
	private static SDKAppFlyerLibController instance = null;

	public static SDKAppFlyerLibController getInstance() {
		if (instance == null) {
			instance = new SDKAppFlyerLibController();
		}
		return instance;
	}

	public void onCreate(Activity activity) {
		// Passes the application context rather than the activity itself.
		AppsFlyerLib.getInstance().trackAppLaunch(activity.getApplicationContext(), StartupConfig.getAppKey());
	}
}
