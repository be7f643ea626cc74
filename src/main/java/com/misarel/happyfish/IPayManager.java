/*
 * Common contract for payment channels: setup, starting a purchase, reporting its result and a
 * routing name.
 */
package com.misarel.happyfish;

import android.app.Activity;
import android.content.Context;

public interface IPayManager {
	void init(Activity contextObject);

	void initWhenApp(Context appObject);

	void pay(String productId);

	void onPay(String productId, int errorCode, String errorMessage);

	String getName();
}
