package com.tencent.mm.sdk.openapi;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WeChat SDK's factory (an outside sign-in and pay service): every API it makes
 * is kept in created, so what the game registered and handed over can be seen.
 */
public class WXAPIFactory {
	public static final List<IWXAPI> created = new ArrayList<IWXAPI>();

	public static synchronized IWXAPI createWXAPI(Context context, String appId) {
		IWXAPI api = new IWXAPI(appId);
		created.add(api);
		return api;
	}
}
