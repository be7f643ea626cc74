package com.misarel.happyfish;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.utils.LogUtils;
import com.misarel.poseidon.ResourceLocator;

/**
 * The launcher: prepares the resources through ResourceLocator, then hands over to
 * ApplicationActivity with the same extras. When basic files are missing, the download dialog
 * stays up here and the game restarts through getRestartIntent() once they are in.
 */
public class SplashingActivity extends Activity {
	private static PendingIntent restartIntent = null;

	public static PendingIntent getRestartIntent() {
		return restartIntent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView splash = new ImageView(this);
		splash.setImageResource(R.drawable.splash);
		splash.setScaleType(ImageView.ScaleType.FIT_XY);
		setContentView(splash);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			StartupConfig.update(extras);
		}
		restartIntent = PendingIntent.getActivity(this, 0, new Intent(getIntent()),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		ResourceLocator locator = ResourceLocator.init(this, null);
		try {
			if (locator != null && locator.startup()) {
				Intent intent = new Intent(this, ApplicationActivity.class);
				if (extras != null) {
					intent.putExtras(extras);
				}
				startActivity(intent);
				finish();
			}
		} catch (Exception ex) {
			LogUtils.e("Unable to start up the resources", ex);
		}
	}
}
