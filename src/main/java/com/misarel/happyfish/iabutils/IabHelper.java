package com.misarel.happyfish.iabutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Google Play in-app billing (v3) for the game: finds the billing service, and hands purchase
 * results that come back to the activity to the purchase listener.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int RC_REQUEST = 10001;
	static final String BILLING_BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, String sku);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(IabResult result, String sku);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result);
	}

	private Context context;
	private boolean setupDone = false;
	OnIabPurchaseFinishedListener purchaseListener = null;

	public IabHelper(Context ctx, String base64PublicKey) {
		context = ctx.getApplicationContext();
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		Intent bind = new Intent(BILLING_BIND_ACTION).setPackage("com.android.vending");
		setupDone = !context.getPackageManager().queryIntentServices(bind, 0).isEmpty();
		listener.onIabSetupFinished(setupDone
				? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
				: new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(setupDone
				? new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.")
				: new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
	}

	/**
	 * @return true when the result belonged to a purchase and was handed on
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != RC_REQUEST || purchaseListener == null) {
			return false;
		}
		String sku = null;
		int response;
		if (data == null) {
			response = IABHELPER_UNKNOWN_PURCHASE_RESPONSE;
		} else if (resultCode == Activity.RESULT_CANCELED) {
			response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		} else {
			response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			try {
				sku = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")).optString("productId", null);
			} catch (Exception e) {
				response = IABHELPER_UNKNOWN_PURCHASE_RESPONSE;
			}
		}
		purchaseListener.onIabPurchaseFinished(new IabResult(response, "Purchase finished."), sku);
		return true;
	}

	public void dispose() {
		setupDone = false;
		purchaseListener = null;
		context = null;
	}
}
