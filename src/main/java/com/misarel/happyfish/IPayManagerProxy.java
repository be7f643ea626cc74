/*
 * Collects whichever payment channels are enabled and present at runtime into one list, and fans
 * calls out to them behind the IPayManager interface. getInstance builds the single shared
 * instance lazily. initWhenApp and init forward setup to every channel, and init also stores the
 * activity that onPay later needs. pay routes a purchase to each channel whose name occurs in the
 * product id, and onPay forwards results to native code on the GL thread.
 */
package com.misarel.happyfish;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.misarel.happyfish.config.StartupConfig;

import java.util.ArrayList;
import java.util.Iterator;

public class IPayManagerProxy implements IPayManager {
	private static final String TAG = IPayManagerProxy.class.getName();

	private ArrayList<IPayManager> lists = new ArrayList<IPayManager>();

	private static IPayManagerProxy mInstance = null;

	private Activity mActivity = null;

	// Payment channels are optional modules, so they are loaded by class name
	private IPayManagerProxy() {
		Log.d(TAG, TAG + " ");
        // Each channel has its own try, so a missing class or a failed construction only skips
        // that channel. List order follows this sequence and sets the order in which pay tries
        // channels.
        try {
        	if (StartupConfig.isGashEnabled()) {
        		lists.add((IPayManager) Class.forName("com.misarel.happyfish.payment.GspPaymentGashController").newInstance());
        	}
        } catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, TAG + " don't have gash!");
		}

		try {
			if (StartupConfig.isMycardEnabled()) {
				lists.add((IPayManager) Class.forName("com.misarel.happyfish.payment.GspPaymentMycardController").newInstance());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, TAG + " don't have mycard!");
		}

		try {
			if (StartupConfig.isSDKEGamePayEnabled()) {
				lists.add((IPayManager) Class.forName("com.misarel.happyfish.payment.EGameController").newInstance());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, TAG + " don't have egame!");
		}

		// The appDriver and weixin channels have no config switch and are added whenever their
		// classes load.
		try {
			lists.add((IPayManager) Class.forName("com.misarel.happyfish.offerwall.ADAppDriverController").newInstance());
		} catch (Exception e) {
    		e.printStackTrace();
    		Log.e(TAG, TAG + " don't have appDriver!");
    	}

		try {
			lists.add((IPayManager) Class.forName("com.misarel.happyfish.sdkweixin.SDKWXPayController").newInstance());
		} catch (Exception e) {
    		e.printStackTrace();
    		Log.e(TAG, TAG + " don't have weixin!");
    	}

    	try {
			if (StartupConfig.isSDKUnipayPayEnabled()) {
				lists.add((IPayManager) Class.forName("com.misarel.happyfish.payment.UniPayAPIManager").newInstance());
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    		Log.e(TAG, TAG + " don't have unipay!");
    	}
	}

	public static IPayManagerProxy getInstance() {
		// Created on first call and reused afterwards. Construction runs every channel lookup, so
		// the first call bears that cost.
		if (mInstance == null) {
			mInstance = new IPayManagerProxy();
		}
		return mInstance;
	}

	@Override
	public void initWhenApp(Context appObject) {
		for (int i = 0; i < lists.size(); i++) {
			IPayManager tmp = lists.get(i);
			if (tmp != null)
				tmp.initWhenApp(appObject);
		}
	}

	@Override
	public void init(Activity contextObject) {
		// Stored for onPay; until init runs, results passed to onPay are dropped.
		mActivity = contextObject;
		
		if (lists != null) {
			Iterator<IPayManager> itera = lists.iterator();
			
			while (itera.hasNext()) {
				IPayManager item = itera.next();
				
				if (item != null)
					item.init(contextObject);
			}
		}
	}

	@Override
	public void pay(String productId) {
		for (int i = 0; i < lists.size(); i++) {
			IPayManager tmp = lists.get(i);
			if (tmp != null && tmp.getName() != null && productId != null) {
				// Substring match, not equality. If a channel's name were "gash", a product id
				// such as "gash_100" would go to it, and an id containing two channel names would
				// start a purchase on both.
				if (productId.contains(tmp.getName()))
					tmp.pay(productId);
			}
		}
	}

	@Override
	public void onPay(final String productId, final int errorCode, final String errorMessage) {
		Log.d(TAG, TAG + " onPay productId:" + productId + " errorCode:" + errorCode + "errorMessage" + errorMessage);
		if(mActivity != null) {
			((ApplicationActivity) mActivity).queueEventOnGLThread(new Runnable() {
				@Override
				public void run() {
					nativityOnPay(productId, errorCode, errorMessage);
				}
			}, 200);
		}
	}

	@Override
	public String getName() {
		// Empty because the proxy is not itself a channel; pay only matches against the names of
		// listed channels.
		return "";
	}

	/**
	 * Exact-match lookup, unlike the substring routing in pay; returns null when no channel has
	 * that name.
	 */
	public IPayManager getInstanceByName(String name) {
		Iterator<IPayManager> itera = lists.iterator();

		while (itera.hasNext()) {
			IPayManager item = itera.next();

			if (item.getName().equals(name)) {
				return item;
			}
		}

		return null;
	}

	/**
	 * Implemented in native code and reached only through the task that onPay queues.
	 */
	private native void nativityOnPay(String productId, int errorCode, String errorMessage);
}
