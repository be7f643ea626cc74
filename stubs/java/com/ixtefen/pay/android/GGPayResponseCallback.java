package com.ixtefen.pay.android;

import com.ixtefen.pay.android.data.TransactionInfo;
import com.ixtefen.pay.android.data.TransactionStatus;

/**
 * Stand-in for the Garena payment SDK's result callback.
 */
public interface GGPayResponseCallback {
	void onPaymentProcessed(TransactionStatus transactionStatus, Exception exception, TransactionInfo responseInfo);
}
