/*
 * Shows an indeterminate progress dialog and returns it so the caller can dismiss it later.
 */
package com.misarel.happyfish.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressUtil {
	public static ProgressDialog show(Context context, String title, String message) {
		return ProgressDialog.show(context, title, message, true);
	}
}
