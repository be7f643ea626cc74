package com.misarel.happyfish;

import static org.junit.Assert.assertTrue;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import standin.WebServer;

/**
 * The host's part of a run, as Android and its installer would do it: the stand-in web server,
 * the APK's native library where the installer puts it, a signing certificate, a process id of
 * its own, and the launch of the launcher activity, followed until the game activity runs.
 */
public final class TestHost {
	public static final String CERT_HEX = "308201a53082010ea003020102020101300d06092a864886f70d010105050030";

	/**
	 * Each test class starts it in @BeforeClass, before Robolectric creates the first Application:
	 * an Application that finds no server retries its install post 10 s later, in whichever test
	 * then runs, and marks that test's install as reported.
	 */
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
		for (String[] s : statics) ReflectionHelpers.setStaticField(Class.forName(s[0]), s[1], null);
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
			idleFor(50);
			Thread.sleep(50);
		}
	}

	/** Runs what the main looper (the UI and the game's GL thread) has due now. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Advances the main looper's clock, running what falls due. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper and background work until done holds; fails after millis. */
	public static void waitUntil(String what, long millis, Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + millis; !done.call(); run(50)) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
		}
	}

	public static void waitUntil(Callable<Boolean> done) throws Exception {
		waitUntil("condition", 5000, done);
	}

	/** The last request to the stand-in server that matches, waited for up to 5 s. */
	public static WebServer.Request awaitRequest(String what, Predicate<WebServer.Request> match) throws Exception {
		WebServer.Request[] found = {null};
		waitUntil(what, 5000, () -> {
			for (WebServer.Request r : WebServer.get().requests()) {
				if (match.test(r)) found[0] = r;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The native game library's calls so far, as its stand-in logs them (tag libgame). */
	public static List<String> gameLogLines() {
		return ShadowLog.getLogsForTag("libgame").stream().map(item -> item.msg).collect(Collectors.toList());
	}

	public static int countGameLogLines(String start) {
		return (int) gameLogLines().stream().filter(line -> line.startsWith(start)).count();
	}

	public static String firstGameLogLine(String start) {
		return gameLogLines().stream().filter(line -> line.startsWith(start)).findFirst().orElse(null);
	}

	public static boolean gameLogged(String start) {
		return firstGameLogLine(start) != null;
	}
}
