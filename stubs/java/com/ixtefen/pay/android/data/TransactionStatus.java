package com.ixtefen.pay.android.data;

/**
 * Stand-in for the Garena payment SDK's transaction states; from CLOSED_WITH_ERROR on, it failed.
 */
public enum TransactionStatus {
	CLOSED_WITH_RESULT(2), CLOSED_WITH_ERROR(3);

	private final int value;

	TransactionStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
