/*
 * Writes debug lines and errors with their throwables to the Android log under the app's tag.
 */
package com.misarel.happyfish.utils;

import android.util.Log;

import com.misarel.happyfish.ApplicationActivity;

public class LogUtils {
	public static void log(String msg) {
		Log.d(ApplicationActivity.LOG_TAG, msg);
	}

	public static void e(String msg, Throwable t) {
		Log.e(ApplicationActivity.LOG_TAG, msg, t);
	}
}
