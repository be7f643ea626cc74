package com.appsflyer;

import android.content.Context;

/**
 * Stand-in for the AppsFlyer attribution SDK (an outside ad service): it counts the launches it is
 * told of and sends nothing.
 */
public class AppsFlyerLib {
	private static final AppsFlyerLib instance = new AppsFlyerLib();
	public int launches = 0;

	public static AppsFlyerLib getInstance() {
		return instance;
	}

	public synchronized void trackAppLaunch(Context context, String devKey) {
		launches++;
	}
}
