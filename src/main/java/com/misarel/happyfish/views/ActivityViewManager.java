/*
 * Puts one named view into the frame at a time: switchView clears the frame, adds the chosen view
 * at full size and records its name for the two getters.
 */
package com.misarel.happyfish.views;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.misarel.happyfish.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity views shown in place of separate activities, one at a time, in the given frame.
 */
public class ActivityViewManager {
	private final FrameLayout frame;
	private final Map<String, View> views = new HashMap<String, View>();
	private String currentName = null;

	public ActivityViewManager(FrameLayout frame) {
		this.frame = frame;
		// Only the splash image is registered, so "Splash" is the only name switchView accepts;
		// any other name throws.
		ImageView splash = new ImageView(frame.getContext());
		splash.setImageResource(R.drawable.splash);
		splash.setScaleType(ImageView.ScaleType.FIT_XY);
		views.put("Splash", splash);
	}

	public void switchView(String name) {
		View view = views.get(name);
		if (view == null) {
			throw new IllegalArgumentException("No activity view named " + name);
		}
		frame.removeAllViews();
		frame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		currentName = name;
	}

	public View getCurrentActivityView() {
		// Null until the first successful switchView.
		return currentName == null ? null : views.get(currentName);
	}

	public String getCurrentActivityViewName() {
		return currentName;
	}
}
