/*
 * Looks up a string resource through the given context.
 */
package com.misarel.happyfish.utils;

import android.content.Context;

public class StringUtils {
	public static String getString(Context context, int resId) {
		return context.getString(resId);
	}
}
