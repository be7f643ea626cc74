package com.misarel.happyfish;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import standin.WebServer;

/**
 * The host's part of a run, as Android and its installer would do it: the stand-in web server,
 * the APK's native library where the installer puts it, a signing certificate, a process id of
 * its own, and the launch of the launcher activity, followed until the game activity runs.
 */
public final class TestHost {
	public static final String CERT_HEX = "308201a53082010ea003020102020101300d06092a864886f70d010105050030";

	public static WebServer server() throws Exception {
		return WebServer.start(new File(System.getProperty("stubs.www", "stubs/www")),
				new File("target/standin-uploads"));
	}

	/** The library's file name for this CPU in the shipped resource location config. */
	static String nativeLibraryName() {
		if (Build.CPU_ABI.startsWith("x86")) return "libgame-x86.so";
		return Build.CPU_ABI.equals("armeabi-v7a") ? "libgame-v7a.so" : "libgame.so";
	}

	public static void install(Context context) throws Exception {
		File libFolder = new File(context.getFilesDir(), "../lib");
		libFolder.mkdirs();
		Files.copy(new File(System.getProperty("game.library", "target/libgame.so")).toPath(),
				new File(libFolder, nativeLibraryName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		PackageInfo pi = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
		pi.signatures = new Signature[] {new Signature(CERT_HEX)};
	}

	/** A child process whose id stands for the app's own, so that a process exit kills only it. */
	public static Process ownPid() throws Exception {
		Process child = new ProcessBuilder("sleep", "600").start();
		ShadowProcess.setPid((int) child.pid());
		return child;
	}

	/**
	 * Statics live on between the tests of one sandbox; these are cleared so that each start
	 * begins as a new process would.
	 */
	public static void reset() throws Exception {
		String[][] statics = {
				{"com.misarel.poseidon.ResourceLocator", "instance"},
				{"com.misarel.happyfish.ApplicationActivity", "mActivity"},
				{"com.misarel.happyfish.ApplicationActivity", "mHelper"},
				{"com.misarel.happyfish.ApplicationActivity", "mProgressDialog"},
				{"com.misarel.happyfish.IPayManagerProxy", "mInstance"},
				{"com.misarel.happyfish.CNMMManagerProxy", "instance"},
				{"com.misarel.happyfish.WXAPI", "instance"},
				{"com.misarel.happyfish.apkUpdate.ApkUpdateHelper", "instance"},
				{"com.misarel.poseidon.BundleHelper", "instance"}};
		for (String[] s : statics) {
			java.lang.reflect.Field f = Class.forName(s[0]).getDeclaredField(s[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		ApplicationActivity.IabHelperSetupFinished = false;
		ApplicationActivity.setIsRunning(false);
		com.misarel.poseidon.DCProcessor.pause();
	}

	/** Starts the launcher with the extras and follows each started activity to the game's. */
	public static ApplicationActivity launch(Bundle extras) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		if (extras != null) intent.putExtras(extras);
		ActivityController<?> controller = Robolectric.buildActivity(SplashingActivity.class, intent).setup();
		for (int i = 0; i < 5; i++) {
			Intent next = shadowOf(controller.get()).getNextStartedActivity();
			if (next == null) return null;
			Class<? extends android.app.Activity> cls = next.getComponent().getClassName().endsWith(".ApplicationActivity")
					? ApplicationActivity.class : SplashingActivity.class;
			controller = Robolectric.buildActivity(cls, next).setup();
			if (controller.get() instanceof ApplicationActivity) return (ApplicationActivity) controller.get();
		}
		return null;
	}

	/** Lets the main looper (the UI and the game's GL thread) and background work run. */
	public static void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
	}
}
