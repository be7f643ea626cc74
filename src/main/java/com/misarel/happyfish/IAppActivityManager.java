/*
 * Lists the hooks the game activity raises at its life-cycle points, key and back presses,
 * activity results, new intents and frame updates. AppActivityManager implements this interface
 * and forwards each hook to a channel's implementation loaded by name.
 */
package com.misarel.happyfish;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.misarel.happyfish.sdk.ISDKMethod;

/**
 * The game activity's life-cycle hooks for a channel's own code.
 */
public interface IAppActivityManager {
	void onStart(Activity act);

	void onCreate(Activity act);

	void onStop(Activity act);

	void onPause(Activity act);

	void onResume(Activity act);

	void onDestroy(Activity act);

	boolean onKeyDown(int keyCode, KeyEvent event);

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void onCreateWhenSplashing(Activity act);

	void onNewIntent(Intent intent);

	void onUpdate();

	void willQuitGame(int flags);

	boolean onBackPressed();

	/**
	 * SDKController forwards its own hooks to the ISDKMethod returned here; null means there is
	 * none.
	 */
	ISDKMethod getSDKControllerInstance();
}
