package com.misarel.happyfish.payment;

import android.app.Activity;

import com.misarel.happyfish.ICNMMManager;
import com.misarel.happyfish.config.StartupConfig;

import mm.purchasesdk.Purchase;

/**
 * China Mobile MM billing: set up with the game activity when the CMMM pay channel is on.
 */
public class MobileBillingController implements ICNMMManager {
	private static MobileBillingController instance = null;

	public static MobileBillingController getInstance() {
		if (instance == null) {
			instance = new MobileBillingController();
		}
		return instance;
	}

	@Override
	public void init(Activity contextObject) {
		Purchase purchase = Purchase.getInstance();
		purchase.setAppInfo(StartupConfig.getAppID(), StartupConfig.getAppKey());
		purchase.init(contextObject);
	}
}
