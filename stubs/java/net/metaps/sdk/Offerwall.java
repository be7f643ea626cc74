package net.metaps.sdk;

import android.app.Activity;

/**
 * Stand-in for the offerwall SDK (an outside ad service): it keeps what it was given and which
 * offerwalls were asked for, and shows nothing.
 */
public class Offerwall {
	public static String appId = null;
	public static String userId = null;
	public static String lastShown = null;

	public static void initialize(Activity activity, String id) {
		appId = id;
	}

	public static void setUserId(String id) {
		userId = id;
	}

	public static void show(Activity activity, String scenario) {
		lastShown = scenario;
	}
}
