package com.misarel.happyfish.sdk;

public class SDKJniController {
	/**
	 * The id of the player signed in to the game, as the native side knows it.
	 */
	public static native String getUserId();
}
