package com.ixtefen.pay.android.ndk;

/**
 * One payment's outcome as the native game reads it: flag is 0 when paid, else the error code.
 */
public class PurchaseRet {
	public int transactionStatus;
	public int resultCode;
	public int errorCode;
	public int flag;
	public String exceptionMessage;
	public String transactionId;
	public int appPoints;
	public String buyerId;
	public String icon;
	public String name;
}
