package com.misarel.android;

import com.misarel.happyfish.ApplicationActivity;

/**
 * The running game activity, for code that has no context of its own.
 */
public class MainActivityHolder {
	public static ApplicationActivity ACTIVITY = null;

	public static void setActivity(ApplicationActivity activity) {
		ACTIVITY = activity;
	}
}
