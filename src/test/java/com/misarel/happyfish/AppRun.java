/*
 * Runs the whole app once for manual inspection rather than assertions. It starts the web server
 * before Robolectric's first Application, installs the native library and signing certificate, and
 * gives the app a process id of its own. It then launches from the launcher and lets the looper
 * and background work run for app.seconds, 3 by default.
 */
package com.misarel.happyfish;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;

/**
 * Starts the app in its host: mvn -q test -Dtest=AppRun [-Dapp.extras=key=value,...] [-Dapp.seconds=N].
 * Prints the app's log and saves what the screen shows as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class AppRun {
	@BeforeClass
	public static void startServer() throws Exception {
		TestHost.server();
	}

	@Test
	public void run() throws Exception {
		// Lines logged before the stream is attached would otherwise go unseen, so they are
		// printed first.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			System.out.println(item.type + "/" + item.tag + ": " + item.msg);
		}
		ShadowLog.stream = System.out;
		TestHost.install(RuntimeEnvironment.getApplication());
		Process pid = TestHost.ownPid();
		Bundle extras = new Bundle();
		String given = System.getProperty("app.extras", "");
		// Pairs without '=' or starting with it are skipped; "a=1, b" yields only a=1, with keys
		// and values trimmed.
		for (String pair : given.split(",")) {
			int eq = pair.indexOf('=');
			if (eq > 0) extras.putString(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
		}
		ApplicationActivity activity = TestHost.launch(extras);
		System.out.println("AppRun: game activity " + (activity == null ? "not reached" : "running"));
		TestHost.run(1000L * Integer.parseInt(System.getProperty("app.seconds", "3")));
		if (activity != null) {
			View decor = activity.getWindow().getDecorView();
			// A width or height of 0 is raised to 1, since createBitmap rejects an empty size.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("AppRun: screen saved as target/screen.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
		}
		// Ends the sleeping child whose pid the app was given.
		pid.destroy();
	}
}
