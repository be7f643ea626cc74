package com.misarel.happyfish;

import android.app.Activity;

import com.misarel.happyfish.config.StartupConfig;

import net.metaps.sdk.Offerwall;

/**
 * The offerwall SDK, set up with the game activity and the player's id, opened by the game.
 */
public class OfferwallManager {
	private static OfferwallManager instance = null;
	private Activity activity = null;

	public static OfferwallManager getInstance() {
		if (instance == null) {
			instance = new OfferwallManager();
		}
		return instance;
	}

	public void initWhenApplicationActivity(Activity activity) {
		this.activity = activity;
		Offerwall.initialize(activity, StartupConfig.getAppID());
	}

	public void initWithUserId(String userId) {
		Offerwall.setUserId(userId);
	}

	public void callOfferwall(String productId) {
		if (activity != null) {
			Offerwall.show(activity, productId);
		}
	}
}
