/*
 * startSetup only checks whether Google Play's billing service resolves on the device and records
 * the answer in setupDone. queryInventoryAsync reports from that flag alone and calls its listener
 * synchronously. IabJNIHelper fills the package-visible purchaseListener, and handleActivityResult
 * passes results to it. After dispose clears the context, startSetup would throw on the null
 * context, so nothing may call it after dispose.
 */
package com.misarel.happyfish.iabutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Google Play in-app billing (v3) for the game: finds the billing service, and hands purchase
 * results that come back to the activity, checked against the app's public key, to the purchase
 * listener.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The helper's own negative codes, which cannot collide with the service's non-negative
	 * response codes.
	 */
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	/**
	 * The request code a purchase flow's activity result must carry for handleActivityResult to
	 * take it.
	 */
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
	private final String publicKeyBase64;
	/**
	 * Package-private so that IabJNIHelper, in the same package, can install the native-bound
	 * listener.
	 */
	OnIabPurchaseFinishedListener purchaseListener = null;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeps the application context, so the helper does not hold on to an activity.
		context = ctx.getApplicationContext();
		publicKeyBase64 = base64PublicKey;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		Intent bind = new Intent(BILLING_BIND_ACTION).setPackage("com.android.vending");
		// The lookup is restricted to the Play Store package; setup succeeds when at least one
		// matching service is found.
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
		// Returning false lets the activity route other request codes, or results that arrive
		// before a listener exists, elsewhere.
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
			// A missing RESPONSE_CODE defaults to OK, which leaves the signature check to decide.
			response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			try {
				// optString falls back to null when productId is absent. Missing or malformed
				// purchase data leaves the response non-OK, either here or in the signature check.
				sku = new JSONObject(purchaseData).optString("productId", null);
			} catch (Exception e) {
				response = IABHELPER_UNKNOWN_PURCHASE_RESPONSE;
			}
			// A purchase counts only when Google Play signed its data with the app's key.
			if (response == BILLING_RESPONSE_RESULT_OK
					&& !verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
				response = IABHELPER_VERIFICATION_FAILED;
				// Cleared so that a result failing verification never names a product.
				sku = null;
			}
		}
		// Every handled result reaches the listener, including cancels and failures; the response
		// code is what tells them apart.
		purchaseListener.onIabPurchaseFinished(new IabResult(response, "Purchase finished."), sku);
		return true;
	}

	/**
	 * @return true when the signature verifies over the purchase data with the app's public key
	 */
	private boolean verifyPurchase(String purchaseData, String signature) {
		try {
			// The key is decoded from Base64 X.509 form on each call.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKeyBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// Signs over the raw bytes of the JSON text in the platform's default charset.
			sig.update(purchaseData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// Any exception, such as a null or malformed signature, data or key, counts as not
			// verified.
			return false;
		}
	}

	public void dispose() {
		setupDone = false;
		purchaseListener = null;
		context = null;
	}
}
