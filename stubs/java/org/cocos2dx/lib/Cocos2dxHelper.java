package org.cocos2dx.lib;

/**
 * Stand-in for the game engine's helper: only the accelerometer switch that the app calls.
 */
public class Cocos2dxHelper {
	private static boolean accelerometerEnabled = false;

	public static void enableAccelerometer() {
		accelerometerEnabled = true;
	}

	public static void disableAccelerometer() {
		accelerometerEnabled = false;
	}

	public static boolean isAccelerometerEnabled() {
		return accelerometerEnabled;
	}
}
