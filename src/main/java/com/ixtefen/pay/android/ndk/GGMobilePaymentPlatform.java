/*
 * Bridges native game code to the payment SDK and sends each purchase result back through
 * GGPayPlatformSupport.OnPurchaseNotify. Callers run initialize first, since processPayment reads
 * the stored activity and app id. They may then call initArgs and addToMap to stage optional
 * numeric fields. processPayment copies those fields into the builder, parses the locale and
 * starts the payment with the shared callback, which flattens the outcome into a PurchaseRet. The
 * staged map is static and is emptied once a payment uses it, so staged values apply to one
 * payment only.
 */
package com.ixtefen.pay.android.ndk;

import android.app.Activity;

import com.beetalk.sdk.SDKConstants;
import com.ixtefen.pay.android.GGAndroidPaymentPlatform;
import com.ixtefen.pay.android.GGPayResponseCallback;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.data.TransactionInfo;
import com.ixtefen.pay.android.data.TransactionStatus;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GGMobilePaymentPlatform
{
	/**
	 * Set by initialize and read by each processPayment call; both stay null until initialize
	 * runs.
	 */
	private static Activity mContext;
	private static String mAppId;
	/**
	 * One callback is shared by every payment, so each result goes to the same native notify entry
	 * point.
	 */
	private static GGPayResponseCallback _ndkCallback = new GGPayResponseCallback()
		{
			@Override
			public void onPaymentProcessed(TransactionStatus transactionStatus, Exception exception, TransactionInfo responseInfo)
			{
				PurchaseRet returnVal = new PurchaseRet();
				returnVal.transactionStatus = transactionStatus.getValue();
				returnVal.resultCode = responseInfo.getResultCode().getValue();
				// Statuses at or above CLOSED_WITH_ERROR fill only the error fields and copy the
				// error code into flag. Lower statuses fill the purchase fields and set flag to 0.
				if (transactionStatus.getValue() >= TransactionStatus.CLOSED_WITH_ERROR.getValue())
				{
					returnVal.errorCode = responseInfo.getErrorCode();
					returnVal.flag = returnVal.errorCode;
					returnVal.exceptionMessage = exception.getMessage();
				}
				else
				{
					returnVal.transactionId = responseInfo.getTransactionId();
					returnVal.appPoints = responseInfo.getAppPoints();
					returnVal.buyerId = responseInfo.getPaymentRequest().getBuyerId();
					returnVal.icon = responseInfo.getIcon();
					returnVal.name = responseInfo.getName();
					returnVal.flag = 0;
				}
				GGPayPlatformSupport.OnPurchaseNotify(returnVal);
			}
		};
	
	/**
	 * Staged arguments for the next payment. Keys read are "platform", "roleId" and "serverId",
	 * and other keys are ignored.
	 */
	private static Map<String, String> argsMap = new HashMap<String, String>();
	public static void initialize(Activity entryActivity, String appId)
	{
		mContext = entryActivity;
		mAppId = appId;
	}
	 
	/**
	 * The locale is used only when it has exactly one underscore. "en_US" becomes Locale("en",
	 * "US"), while "en" or "zh_Hans_CN" leaves the builder's locale unset.
	 */
	public static void processPayment(String openId, String appToken, String locale, String virtualCurrencyName, int requestCode)
	{
		GGPayment.GGPaymentBuilder builder = new GGPayment.GGPaymentBuilder()
			.setAppId(mAppId)
			.setBuyerId(openId)
			.setToken(appToken)
			.setVirtualCurrencyName(virtualCurrencyName);
		
		populatePaymentArgs(builder); //adds all the pre processPayment() args from the map
		
		//setLocale
		if (locale != null && locale.length() > 0 && locale.contains("_"))
		{
			String[] tokens = locale.split("_");
			if (tokens.length == 2)
			{
				builder.setLocale(new Locale(tokens[0], tokens[1]));
			}
		}
		
		GGAndroidPaymentPlatform.processPayment(mContext, builder.build(), _ndkCallback, requestCode);
	}
	
	/**
	 * Each known key's value is parsed with Integer.valueOf, so a value such as "abc" throws
	 * NumberFormatException out of processPayment.
	 */
	private static void populatePaymentArgs(GGPayment.GGPaymentBuilder builder)
	{
		if (argsMap.size() > 0)
		{
			if (argsMap.containsKey("platform"))
			{
				builder.setPlatform(Integer.valueOf(argsMap.get("platform")));
			}
			
			if (argsMap.containsKey("roleId"))
			{
				builder.setRoleId(Integer.valueOf(argsMap.get("roleId")));
			}
			
			if (argsMap.containsKey("serverId"))
			{
				builder.setServerId(Integer.valueOf(argsMap.get("serverId")));
			}
			// Clearing here keeps staged values from carrying over to the next payment.
			argsMap.clear();
		}
	}
	
	/**
	 * Sets the environment for payment platform
	 * @param env 0 - test, otherwise production
	 */
	public static void setEnvironment(int env)
	{
		// 0 selects TEST, and any other value, such as 1 or -1, selects PRODUCTION.
		if (env == 0)
			GGAndroidPaymentPlatform.GGSetEnvironment(SDKConstants.GGEnvironment.TEST);
		else
			GGAndroidPaymentPlatform.GGSetEnvironment(SDKConstants.GGEnvironment.PRODUCTION);
	}
	
	/**
	 * init for arguments during runtime
	 */
	public static void initArgs()
	{
		argsMap.clear();
	}
	
	/**
	 * Add key-values pairs to current argument map
	 */
	public static void addToMap(String key, String value)
	{
		argsMap.put(key, value);
	}

}
