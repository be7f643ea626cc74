package com.ixtefen.pay.android;

import android.app.Activity;

import com.beetalk.sdk.SDKConstants;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.data.TransactionInfo;
import com.ixtefen.pay.android.data.TransactionStatus;

import java.util.UUID;

/**
 * Stand-in for the Garena payment SDK (a billing service that is not on this machine). Every
 * payment ends unpaid, unless a test's own call sets paidPointsForTest above 0: then it ends paid
 * with that many points.
 */
public class GGAndroidPaymentPlatform {
	public static SDKConstants.GGEnvironment environment = SDKConstants.GGEnvironment.PRODUCTION;
	public static int paidPointsForTest = 0;

	public static void GGSetEnvironment(SDKConstants.GGEnvironment env) {
		environment = env;
	}

	public static void processPayment(Activity activity, GGPayment payment, GGPayResponseCallback callback, int requestCode) {
		if (paidPointsForTest > 0) {
			callback.onPaymentProcessed(TransactionStatus.CLOSED_WITH_RESULT, null,
					new TransactionInfo(TransactionInfo.ResultCode.SUCCESS, 0, UUID.randomUUID().toString(), paidPointsForTest, payment));
		} else {
			callback.onPaymentProcessed(TransactionStatus.CLOSED_WITH_ERROR, new Exception("The payment was not made"),
					new TransactionInfo(TransactionInfo.ResultCode.FAILED, TransactionInfo.ERROR_NOT_PAID, null, 0, payment));
		}
	}
}
