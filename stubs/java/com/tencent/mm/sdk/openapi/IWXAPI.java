package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WeChat SDK's API object: keeps the registered app id and the intents handed to
 * it; no WeChat app answers here.
 */
public class IWXAPI {
	public final String appId;
	public String registeredAppId = null;
	public final List<Intent> handledIntents = new ArrayList<Intent>();

	IWXAPI(String appId) {
		this.appId = appId;
	}

	public boolean registerApp(String id) {
		registeredAppId = id;
		return true;
	}

	public boolean handleIntent(Intent intent) {
		handledIntents.add(intent);
		return false;
	}
}
