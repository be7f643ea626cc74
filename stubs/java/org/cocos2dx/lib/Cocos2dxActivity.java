package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Stand-in for the game engine's activity (Java part of the engine). init() builds the content
 * around the view from onCreateView(); the engine's GL thread is the main looper here.
 */
public class Cocos2dxActivity extends Activity {
	private Handler glHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		glHandler = new Handler(Looper.getMainLooper());
	}

	public void init() {
		FrameLayout frame = new FrameLayout(this);
		frame.addView(onCreateView());
		setContentView(frame);
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}

	public void runOnGLThread(Runnable event) {
		glHandler.post(event);
	}

	public void runOnGLThread(final Runnable event, int delayMillis) {
		glHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				runOnGLThread(event);
			}
		}, delayMillis);
	}
}
