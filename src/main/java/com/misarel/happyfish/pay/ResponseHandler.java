package com.misarel.happyfish.pay;

/**
 * Holds the one observer that purchase responses go to.
 */
public class ResponseHandler {
	private static UIPurchaseObserver sPurchaseObserver = null;

	public static synchronized void register(UIPurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(UIPurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}
}
