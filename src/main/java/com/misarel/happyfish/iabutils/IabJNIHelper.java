/*
 * Each helper wraps a native callback in an IabHelper listener, so billing results reach the
 * native game as a bare response code and product id. ApplicationActivity.mHelper must exist
 * before createNewPurchaseListener or staticQueryInventoryAsync is called.
 */
package com.misarel.happyfish.iabutils;

import com.misarel.happyfish.ApplicationActivity;

/**
 * Hands in-app billing results to the native game.
 */
public class IabJNIHelper {
	/**
	 * Holds the last support answer for Java-side readers.
	 */
	public static boolean googlePlayIABv3Supported = false;
	static IabHelper.OnConsumeFinishedListener consumeListener = null;

	public static void createNewPurchaseListener() {
		// Replaces any earlier purchase listener on the helper.
		ApplicationActivity.mHelper.purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, String sku) {
				nativeOnPurchaseFinished(result.getResponse(), sku);
			}
		};
	}

	public static void createNewConsumeFinishedListener() {
		consumeListener = new IabHelper.OnConsumeFinishedListener() {
			@Override
			public void onConsumeFinished(IabResult result, String sku) {
				nativeOnConsumeFinished(result.getResponse(), sku);
			}
		};
	}

	public static void onIABv3Supported(boolean supported) {
		// Stored before the native side is told, so Java readers agree with what native code has
		// been sent.
		googlePlayIABv3Supported = supported;
		nativeOnIABv3Supported(supported);
	}

	public static void staticQueryInventoryAsync() {
		ApplicationActivity.mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result) {
				nativeOnQueryInventoryFinished(result.getResponse());
			}
		});
	}

	private static native void nativeOnIABv3Supported(boolean supported);

	private static native void nativeOnPurchaseFinished(int response, String sku);

	private static native void nativeOnConsumeFinished(int response, String sku);

	private static native void nativeOnQueryInventoryFinished(int response);
}
