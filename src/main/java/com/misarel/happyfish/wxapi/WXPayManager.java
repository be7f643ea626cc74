package com.misarel.happyfish.wxapi;

import android.content.Context;

import com.misarel.happyfish.WXAPI;
import com.misarel.happyfish.config.StartupConfig;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat pay for the QQ game build: registers the app with WeChat when the activity starts.
 */
public class WXPayManager implements WXAPI.IWXPayManager {
	@Override
	public void onStart(Context context) {
		WXAPIFactory.createWXAPI(context, StartupConfig.getAppID()).registerApp(StartupConfig.getAppID());
	}
}
