package com.ixtefen.pay.android.data;

/**
 * Stand-in for the Garena payment SDK's transaction details.
 */
public class TransactionInfo {
	public static final int ERROR_NOT_PAID = 1;

	public enum ResultCode {
		SUCCESS(0), FAILED(1);

		private final int value;

		ResultCode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	private final ResultCode resultCode;
	private final int errorCode;
	private final String transactionId;
	private final int appPoints;
	private final GGPayment paymentRequest;

	public TransactionInfo(ResultCode resultCode, int errorCode, String transactionId, int appPoints, GGPayment paymentRequest) {
		this.resultCode = resultCode;
		this.errorCode = errorCode;
		this.transactionId = transactionId;
		this.appPoints = appPoints;
		this.paymentRequest = paymentRequest;
	}

	public ResultCode getResultCode() { return resultCode; }
	public int getErrorCode() { return errorCode; }
	public String getTransactionId() { return transactionId; }
	public int getAppPoints() { return appPoints; }
	public GGPayment getPaymentRequest() { return paymentRequest; }
	public String getIcon() { return ""; }
	public String getName() { return paymentRequest.getVirtualCurrencyName(); }
}
