package com.push.sdk;

import android.content.Context;

/**
 * Stand-in for the remote push service's client SDK (an outside service): registering only
 * records the app id; no message ever arrives.
 */
public class PushService {
	public static String registeredAppId = null;

	public static void register(Context context, String appId) {
		registeredAppId = appId;
	}
}
