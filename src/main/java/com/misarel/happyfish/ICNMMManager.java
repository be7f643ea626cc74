/*
 * Contract for a component that is set up once with the hosting activity through init.
 */
package com.misarel.happyfish;

import android.app.Activity;

public interface ICNMMManager {
	void init(Activity contextObject);
}
