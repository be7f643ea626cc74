/*
 * Turns accelerometer readings into shake events for the native game. enable registers one shared
 * listener at game rate, but only if the device has an accelerometer, and disable removes it. A
 * reading counts as a shake when its acceleration is above the threshold and it comes more than
 * the gap after the previous shake. Each shake queues nativeOnShake through the activity held in
 * ApplicationActivity.mActivity, which must be set before enable or disable is called.
 */
package com.misarel.happyfish.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.misarel.happyfish.ApplicationActivity;

/**
 * Listens to the accelerometer while enabled and hands each shake to the game on the GL thread.
 */
public class ShakeAPI {
	/** A shake is an acceleration above this many g, at most one per SHAKE_GAP_MS. */
	private static final float SHAKE_THRESHOLD_G = 2.5f;
	private static final long SHAKE_GAP_MS = 500;

	/**
	 * Wall-clock time of the last accepted shake; zero lets the first strong reading through.
	 */
	private static long lastShake = 0;

	private static final SensorEventListener listener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0], y = event.values[1], z = event.values[2];
			// Magnitude in g: a reading of (30, 0, 0) gives 30 / 9.80665 ≈ 3.06, a shake, while a
			// device at rest gives about 1.
			double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
			long now = System.currentTimeMillis();
			if (g > SHAKE_THRESHOLD_G && now - lastShake > SHAKE_GAP_MS) {
				lastShake = now;
				((ApplicationActivity) ApplicationActivity.mActivity).queueEventOnGLThread(new Runnable() {
					@Override
					public void run() {
						nativeOnShake();
					}
				});
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private static SensorManager sensorManager() {
		return (SensorManager) ApplicationActivity.mActivity.getSystemService(Context.SENSOR_SERVICE);
	}

	public static void enable() {
		SensorManager sm = sensorManager();
		Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public static void disable() {
		sensorManager().unregisterListener(listener);
	}

	private static native void nativeOnShake();
}
