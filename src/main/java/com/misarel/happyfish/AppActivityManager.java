/*
 * Builds one lazily created singleton that wraps at most one IAppActivityManager implementation.
 * Each hook checks for that implementation and passes its arguments through unchanged, so the
 * channel's code sees the same calls in the same order as the activity makes them.
 */
package com.misarel.happyfish;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.misarel.happyfish.sdk.ISDKMethod;

/**
 * Forwards the game activity's hooks to com.misarel.happyfish.AppActivity, loaded by name so that
 * a build without it still runs; with none, every hook does nothing and answers false or null.
 */
public class AppActivityManager implements IAppActivityManager {
	private static AppActivityManager instance = null;
	private IAppActivityManager inner = null;

	private AppActivityManager() {
		try {
			// Uses the class's public no-argument constructor. A missing class, an unusable
			// constructor, or a class that does not implement the interface (a ClassCastException)
			// all land in the catch and leave inner null.
			inner = (IAppActivityManager) Class.forName("com.misarel.happyfish.AppActivity").newInstance();
		} catch (Exception e) {
			Log.d("AppActivityManager", "no have AppActivity");
		}
	}

	public static AppActivityManager getInstance() {
		if (instance == null) {
			instance = new AppActivityManager();
		}
		return instance;
	}

	public void onStart(Activity act) { if (inner != null) inner.onStart(act); }
	public void onCreate(Activity act) { if (inner != null) inner.onCreate(act); }
	public void onStop(Activity act) { if (inner != null) inner.onStop(act); }
	public void onPause(Activity act) { if (inner != null) inner.onPause(act); }
	public void onResume(Activity act) { if (inner != null) inner.onResume(act); }
	public void onDestroy(Activity act) { if (inner != null) inner.onDestroy(act); }
	/**
	 * The && short-circuits, so with no implementation the key is reported as not handled and
	 * nothing else is called.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) { return inner != null && inner.onKeyDown(keyCode, event); }
	public void onActivityResult(int requestCode, int resultCode, Intent data) { if (inner != null) inner.onActivityResult(requestCode, resultCode, data); }
	public void onCreateWhenSplashing(Activity act) { if (inner != null) inner.onCreateWhenSplashing(act); }
	public void onNewIntent(Intent intent) { if (inner != null) inner.onNewIntent(intent); }
	public void onUpdate() { if (inner != null) inner.onUpdate(); }
	public void willQuitGame(int flags) { if (inner != null) inner.willQuitGame(flags); }
	public boolean onBackPressed() { return inner != null && inner.onBackPressed(); }
	/**
	 * A null return means no channel SDK controller; SDKController checks for null before each
	 * forward.
	 */
	public ISDKMethod getSDKControllerInstance() { return inner == null ? null : inner.getSDKControllerInstance(); }
}
