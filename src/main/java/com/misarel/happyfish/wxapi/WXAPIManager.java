package com.misarel.happyfish.wxapi;

import android.app.Activity;
import android.content.Intent;

import com.misarel.happyfish.WXAPI;
import com.misarel.happyfish.config.StartupConfig;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat's API for the QQ game build: registered with the game activity, handed each intent that
 * may carry a WeChat answer.
 */
public class WXAPIManager implements WXAPI.IWXAPIManager {
	private IWXAPI api = null;

	@Override
	public void onCreate(Activity activity) {
		api = WXAPIFactory.createWXAPI(activity, StartupConfig.getAppID());
		api.registerApp(StartupConfig.getAppID());
		api.handleIntent(activity.getIntent());
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (api != null) api.handleIntent(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (api != null && data != null) api.handleIntent(data);
	}
}
