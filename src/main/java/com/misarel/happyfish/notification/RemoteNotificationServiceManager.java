package com.misarel.happyfish.notification;

import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.config.StartupConfig;

import com.push.sdk.PushService;

/**
 * Registers the game with the remote push service.
 */
public class RemoteNotificationServiceManager {
	public static void startService() {
		PushService.register(ApplicationActivity.mActivity.getApplicationContext(), StartupConfig.getAppID());
	}
}
