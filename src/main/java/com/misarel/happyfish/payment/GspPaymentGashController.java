/*
 * init must store the activity before pay, since pay hands it to the SDK; initWhenApp does
 * nothing. pay builds a payment from the app id, the native user id as buyer and the product id as
 * the virtual currency name. The SDK's callback then maps its status to an error code for onPay,
 * which passes the outcome to IPayManagerProxy.
 */
package com.misarel.happyfish.payment;

import android.app.Activity;
import android.content.Context;

import com.ixtefen.pay.android.GGAndroidPaymentPlatform;
import com.ixtefen.pay.android.GGPayResponseCallback;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.data.TransactionInfo;
import com.ixtefen.pay.android.data.TransactionStatus;
import com.misarel.happyfish.IPayManager;
import com.misarel.happyfish.IPayManagerProxy;
import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.sdk.SDKJniController;

/**
 * The Gash pay channel: pays for a product through the Garena payment SDK and reports the outcome
 * to IPayManagerProxy.
 */
public class GspPaymentGashController implements IPayManager {
	/**
	 * The SDK is given this request code for the activity result it starts.
	 */
	private static final int REQUEST_CODE = 0x6a5;
	private Activity activity = null;

	@Override
	public void init(Activity contextObject) {
		activity = contextObject;
	}

	@Override
	public void initWhenApp(Context appObject) {
	}

	@Override
	public void pay(final String productId) {
		GGPayment payment = new GGPayment.GGPaymentBuilder()
				.setAppId(StartupConfig.getAppID())
				.setBuyerId(SDKJniController.getUserId())
				.setVirtualCurrencyName(productId)
				.build();
		GGAndroidPaymentPlatform.processPayment(activity, payment, new GGPayResponseCallback() {
			@Override
			public void onPaymentProcessed(TransactionStatus status, Exception exception, TransactionInfo info) {
				// Depends on status value order: CLOSED_WITH_ERROR and every status above it count
				// as failure, and every status below it as success with code 0.
				if (status.getValue() >= TransactionStatus.CLOSED_WITH_ERROR.getValue()) {
					// Assumes info is non-null on failure; a null exception becomes an empty
					// message.
					onPay(productId, info.getErrorCode(), exception == null ? "" : exception.getMessage());
				} else {
					onPay(productId, 0, "");
				}
			}
		}, REQUEST_CODE);
	}

	@Override
	public void onPay(String productId, int errorCode, String errorMessage) {
		IPayManagerProxy.getInstance().onPay(productId, errorCode, errorMessage);
	}

	@Override
	public String getName() {
		return "gash";
	}
}
