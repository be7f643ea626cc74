package com.ixtefen.pay.android.ndk;

public class GGPayPlatformSupport {
	/**
	 * Hands a payment's outcome to the native game.
	 */
	public static native void OnPurchaseNotify(PurchaseRet ret);
}
