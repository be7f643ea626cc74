package com.misarel.happyfish.sdk;

import android.app.Activity;
import android.content.Intent;

/**
 * What a channel SDK controller does at the game activity's life-cycle points.
 */
public interface ISDKMethod {
	void onCreate(Activity activity);

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void onDestroy(Activity activity);
}
