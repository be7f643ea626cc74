/*
 * Robolectric tests of the resource download flows: the mandatory download at startup,
 * ResourceDownloadDialog retries and cancels, the config check against /resconfig, the level
 * limit, and module downloads started through native entry points. Files carry an MD5 in their
 * names. fetched() lists the /res/ paths the server saw, so each test can assert exactly what was
 * downloaded and in what order. User choices are made by clicking AlertDialog buttons found
 * through ShadowAlertDialog. Outcomes are read from game log lines, the scheduled alarm and
 * whether the host process (pid) ends.
 */
package com.misarel.poseidon;

import static com.misarel.happyfish.TestHost.countGameLogLines;
import static com.misarel.happyfish.TestHost.idle;
import static com.misarel.happyfish.TestHost.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.misarel.happyfish.HostedTest;
import com.misarel.happyfish.R;
import com.misarel.happyfish.SplashingActivity;
import com.misarel.happyfish.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class ResourceJobsTest extends HostedTest {
	private static final String V2 = "res_480_v2.e8b0083a215a7a6a42ad8a90565bdbd4.xml";
	private static final String HD = "hd/hd.6bd63bd5b23e24c40e2a2e10a0ec9bf3.txt";
	private static final String SHARK = "fishes/shark.aedc1466ba4fca5af469f9cbe7ea1423.txt";
	private static final String WHALE = "fishes/whale.16234d6450f20a1f85647c34b89e8f1b.txt";
	private static final String TUNA = "fishes/tuna.7a567cd7ba00acff6b91b729a3ba9e64.txt";
	/** Served as the whale file, while its name claims the shark's MD5. */
	private static final String BAD = WHALE + "?bad.aedc1466ba4fca5af469f9cbe7ea1423.txt";

	/** Launches, then waits for the config check thread that startup started. */
	private ResourceLocator startAndCheck(Bundle extras) throws Exception {
		assertNotNull(TestHost.launch(extras));
		ResourceLocator locator = ResourceLocator.getInstance();
		// The private checkThread field is read by reflection; joining it makes the config check's
		// results visible before the test asserts.
		Thread t = ReflectionHelpers.getField(locator, "checkThread");
		t.join(5000);
		assertFalse(t.isAlive());
		return locator;
	}

	/**
	 * Waits up to 5 s for the latest dialog to be showing with exactly this message, then returns
	 * it; an older dialog with another message does not count.
	 */
	private static AlertDialog awaitDialog(String message) throws Exception {
		waitUntil("dialog " + message, 5000, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog d, int which) {
		// performClick must report a handled click; idle() then runs the main looper so the
		// click's effects happen before the next assertion.
		assertTrue(d.getButton(which).performClick());
		idle();
	}

	private static void awaitLog(String msg) throws Exception {
		waitUntil(msg, 5000, () -> countGameLogLines(msg) > 0);
	}

	/**
	 * Paths under /res/ with that five-character prefix cut, e.g. /res/fishes/x.txt becomes
	 * fishes/x.txt, in the order the server recorded them.
	 */
	private List<String> fetched() {
		List<String> paths = new ArrayList<>();
		for (WebServer.Request r : server.requests()) {
			if (r.path.startsWith("/res/")) paths.add(r.path.substring(5));
		}
		return paths;
	}

	/**
	 * Module files land under the external files dir, at their relative path.
	 */
	private File asset(String rel) {
		return new File(app.getExternalFilesDir(null), rel);
	}

	/**
	 * A finished download leaves the final file, a name matching its content's MD5 and no leftover
	 * .tmp file.
	 */
	private static void assertMd5Named(File f) throws Exception {
		assertTrue(f + " missing", f.isFile());
		assertTrue(FileUtils.checkFileMd5(f));
		assertFalse(new File(f + ".tmp").exists());
	}

	/**
	 * resloc.config starts with the name of the config in use followed by a comma, as the config
	 * tests check.
	 */
	private String reslocConfig() throws Exception {
		return new String(Files.readAllBytes(new File(app.getFilesDir(), "resConfig/resloc.config").toPath()),
				StandardCharsets.UTF_8);
	}

	@Test
	@Config(qualifiers = "w1280dp-h720dp")
	public void mandatoryDownloadAtStartFetchesMissingBasicFileThenRestarts() throws Exception {
		// Launch yields no activity: startup stops at the download question, whose size argument
		// is 29 / 1024f.
		assertNull(TestHost.launch(null));
		AlertDialog ask = awaitDialog(app.getString(R.string.resloc_download_query, 29 / 1024f));
		// The negative button reads quit, not cancel, on this mandatory question.
		assertEquals(app.getString(R.string.button_quit), ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		// No native config reload happens while the download is pending.
		assertEquals(0, countGameLogLines("reloadNativeConfig("));
		click(ask, AlertDialog.BUTTON_POSITIVE);

		AlertDialog restart = awaitDialog(app.getString(R.string.restart_tips));
		// Only the missing HD file was fetched.
		assertEquals(List.of(HD), fetched());
		assertMd5Named(asset(HD));
		click(restart, AlertDialog.BUTTON_POSITIVE);

		// The restart is an RTC alarm holding SplashingActivity's restart intent, after which the
		// process must end.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		assertSame(SplashingActivity.getRestartIntent(), alarm.operation);
		assertTrue("process not killed", pid.waitFor(5, TimeUnit.SECONDS));
	}

	@Test
	@Config(qualifiers = "w1280dp-h720dp")
	public void quitOnMandatoryDownloadEndsTheProcess() throws Exception {
		assertNull(TestHost.launch(null));
		// Quitting ends the process without fetching anything.
		click(awaitDialog(app.getString(R.string.resloc_download_query, 29 / 1024f)), AlertDialog.BUTTON_NEGATIVE);
		assertTrue("process not killed", pid.waitFor(5, TimeUnit.SECONDS));
		assertTrue(fetched().isEmpty());
	}

	/** A download dialog for the given files (name, relative path, size), with its outcomes recorded. */
	private ResourceDownloadDialog downloadDialog(String baseUrl, List<String> results, Object... files) throws Exception {
		File dir = new File(app.getFilesDir(), "retry");
		File xml = new File(dir, "cfg.xml");
		dir.mkdirs();
		StringBuilder names = new StringBuilder(), entries = new StringBuilder();
		// Arguments come in triples; "a", SHARK, 23 becomes one file entry and adds a to module
		// m's file list.
		for (int i = 0; i < files.length; i += 3) {
			names.append(' ').append(files[i]);
			entries.append(String.format("<file name=\"%s\" path=\"%s\" size=\"%d\"/>", files[i], files[i + 1], files[i + 2]));
		}
		Files.write(xml.toPath(), ("<resourceLocationConfig baseUrl=\"" + baseUrl + "\" resolutions=\"\">"
				+ "<modules><module name=\"m\" files=\"" + names.toString().trim() + "\"/></modules><resources>"
				+ entries + "</resources></resourceLocationConfig>").getBytes(StandardCharsets.UTF_8));
		// Both folders point at dir, so every entry path resolves under dir whatever its prefix.
		ResourceLocationConfig.setAssetsFolder(dir.getPath());
		ResourceLocationConfig.setBaseFolder(dir.getPath());
		ResourceLocationConfig config = ResourceLocationConfig.parse(xml.getPath());

		// A fresh Robolectric activity hosts the dialogs without launching the app.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ResourceDownloadDialog dlg = new ResourceDownloadDialog(activity, config.getModuleFiles("m"),
				config.getBaseUrl(), false, false);
		// Each outcome is appended, so tests can assert that none arrived or exactly one.
		dlg.setCallback(new ResourceDownloadDialog.ResourceDownloadResultCallback() {
			public void onCancel() { results.add("cancel"); }
			public void onFail() { results.add("fail"); }
			public void onSuccess() { results.add("success"); }
		});
		return dlg;
	}

	@Test
	public void md5FailureOffersRetryFromTheFailedFile() throws Exception {
		File dir = new File(app.getFilesDir(), "retry");
		List<String> results = new ArrayList<>();
		ResourceDownloadDialog dlg = downloadDialog("http://127.0.0.1:18080/res", results,
				"a", SHARK, 23, "b", BAD, 23, "c", TUNA, 24);
		// 70 is the total of the three sizes, 23 + 23 + 24; the first dialog asks for
		// confirmation.
		dlg.show("get", 70);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

		String retryQuery = app.getString(R.string.retry_query);
		AlertDialog retry = awaitDialog(retryQuery);
		// SHARK downloads and checks out, while BAD is fetched as WHALE, fails its MD5 and is not
		// kept. TUNA is never requested because the run stops at the failure.
		assertEquals(List.of(SHARK, WHALE), fetched());
		assertMd5Named(new File(dir, SHARK));
		assertFalse(new File(dir, BAD).exists());

		server.clearRequests();
		// With SHARK deleted, the retry still fetches only WHALE, which shows it resumes at the
		// failed file rather than starting over.
		assertTrue(new File(dir, SHARK).delete());
		click(retry, AlertDialog.BUTTON_POSITIVE);
		retry = awaitDialog(retryQuery);
		assertEquals(List.of(WHALE), fetched());
		// No outcome is reported while a retry is on offer.
		assertTrue(results.isEmpty());

		click(retry, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(List.of("cancel"), results);
		// Cancel reports once and must not end the process within 200 ms.
		assertFalse(pid.waitFor(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void cancelDuringADownloadFetchesNoFurtherFile() throws Exception {
		// A server of the test's own holds the first file until the user has cancelled.
		CountDownLatch cancelled = new CountDownLatch(1);
		List<String> asked = Collections.synchronizedList(new ArrayList<>());
		HttpServer held = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Records each requested path, then holds the answer until the latch opens or 5 s pass.
		held.createContext("/", ex -> {
			asked.add(ex.getRequestURI().getPath().substring(1));
			try {
				cancelled.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// Serves from the stubs folder under res, the same layout the shared server uses for
			// /res.
			byte[] body = Files.readAllBytes(new File(System.getProperty("stubs.www", "stubs/www"), "res" + ex.getRequestURI().getPath()).toPath());
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		held.start();
		try {
			List<String> results = new ArrayList<>();
			ResourceDownloadDialog dlg = downloadDialog("http://127.0.0.1:" + held.getAddress().getPort(), results,
					"a", SHARK, 23, "c", TUNA, 24);
			// 47 is 23 + 24.
			dlg.show("get", 47);
			click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
			waitUntil(() -> asked.size() == 1);
			// The progress dialog is private, so reflection reaches procDialog; its positive
			// button brings up the cancel question.
			click(ReflectionHelpers.getField(dlg, "procDialog"), AlertDialog.BUTTON_POSITIVE);
			// The negative answer here ends in the cancel outcome, which arrives before the held
			// file is released.
			click(awaitDialog(app.getString(R.string.cancel_query)), AlertDialog.BUTTON_NEGATIVE);
			assertEquals(List.of("cancel"), results);
			// Releasing the held response lets the task finish; only SHARK may have been
			// requested, so TUNA was skipped after the cancel.
			cancelled.countDown();
			AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(dlg, "task");
			waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
			assertEquals(List.of(SHARK), asked);
		} finally {
			held.stop(0);
		}
	}

	@Test
	public void configCheckSwitchesToTheServersNewerConfig() throws Exception {
		startAndCheck(null);
		// A wait of 0 reads what is already recorded, since startAndCheck joined the check thread.
		WebServer.Request ask = server.awaitRequest("/resconfig", 0);
		assertEquals("470x320", ask.param("resolution"));
		assertEquals("googleplay", ask.param("channel"));
		assertEquals(app.getPackageName(), ask.param("package"));
		assertNotNull(server.awaitRequest("/configs/" + V2, 0));
		assertMd5Named(new File(app.getFilesDir(), "resConfig/" + V2));
		// The new V2 name now heads resloc.config.
		assertTrue(reslocConfig().startsWith(V2 + ","));
		// Two reloads in all, one of them for V2 with its file path and the /res base URL.
		assertEquals(2, countGameLogLines("reloadNativeConfig("));
		assertEquals(1, countGameLogLines("reloadNativeConfig(" + app.getFilesDir() + "/resConfig/" + V2 + ", http://127.0.0.1:18080/res)"));
	}

	@Test
	@Config(qualifiers = "w800dp-h400dp")
	public void configCheckAnsweredNoneKeepsTheConfig() throws Exception {
		startAndCheck(null);
		assertEquals("800x400", server.awaitRequest("/resconfig", 0).param("resolution"));
		// No /configs/ request means the server offered nothing newer, so res_480.xml stays in
		// use.
		assertNull(server.awaitRequest("/configs/", 0));
		assertTrue(reslocConfig().startsWith("res_480.xml,"));
		assertEquals(1, countGameLogLines("reloadNativeConfig("));
	}

	@Test
	public void downloadLevelLimitHoldsMissingFilesBelowLevel15() throws Exception {
		Bundle extras = new Bundle();
		extras.putString("download_lv_limit", "true");
		ResourceLocator locator = startAndCheck(extras);
		assertEquals(0, countGameLogLines("getUserDataLevel("));
		// Deleting the extracted libs leaves basic files missing, so a check has something to
		// offer for download.
		for (File lib : new File(app.getFilesDir(), "../lib").listFiles()) {
			assertTrue(lib.delete());
		}
		// Levels -1 and 14 are below 15: each run reads the level once from native code and shows
		// no dialog.
		for (String level : new String[] {"-1", "14"}) {
			System.setProperty("game.userLevel", level);
			// CheckThread.run is called directly on the test thread, so it finishes before the
			// asserts.
			locator.new CheckThread().run();
			idle();
			assertEquals(1, countGameLogLines("getUserDataLevel() -> " + level));
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
		System.setProperty("game.userLevel", "15");
		locator.new CheckThread().run();
		// At level 15 the download question appears with size 0 and a download button instead of
		// quit.
		AlertDialog ask = awaitDialog(app.getString(R.string.resloc_download_query, 0f));
		assertEquals(app.getString(R.string.button_download), ask.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertTrue(fetched().isEmpty());
		// Only the startup config fetch hit /configs/, and no resource has been downloaded yet.
		assertEquals(1, server.requests().stream().filter(r -> r.path.startsWith("/configs/")).count());
	}

	@Test
	public void silentModuleDownloadFetchesFilesAndCallsBackNative() throws Exception {
		ResourceLocator locator = startAndCheck(null);
		String[] fishes = {"fishes"};
		assertFalse(locator.isModulesExistNative(fishes));
		server.clearRequests();

		// The true flag makes the download silent; the callback echoes both ids with success.
		assertTrue(locator.downloadModuleNative("fishes", 11, 22, true));
		awaitLog("nativeDownloadCallback(11, 22, true)");
		assertEquals(List.of(SHARK, WHALE, TUNA), fetched());
		for (String f : new String[] {SHARK, WHALE, TUNA}) assertMd5Named(asset(f));
		assertTrue(locator.isModulesExistNative(fishes));

		// An unknown module still returns true but calls back with false, and asking about fishes
		// with nope reports not present.
		assertTrue(locator.downloadModuleNative("nope", 5, 6, true));
		assertEquals(1, countGameLogLines("nativeDownloadCallback(5, 6, false)"));
		assertFalse(locator.isModulesExistNative(new String[] {"fishes", "nope"}));
	}

	@Test
	public void moduleDownloadWithDialogAndUnzipOutcomes() throws Exception {
		ResourceLocator locator = startAndCheck(null);
		String[] fishes = {"fishes"};
		// Unzipping before the files exist fails through the callback.
		assertTrue(locator.unzipModulesNative(fishes, 1, 2));
		awaitLog("nativeDownloadCallback(1, 2, false)");

		server.clearRequests();
		// With false a dialog asks first, and no callback fires until it is answered; 70 / 1024f
		// covers the three files, 23 + 23 + 24.
		assertTrue(locator.downloadModulesNative(fishes, 33, 44, false));
		assertEquals(0, countGameLogLines("nativeDownloadCallback(33"));
		click(awaitDialog(app.getString(R.string.resloc_download_query2, 70 / 1024f)), AlertDialog.BUTTON_POSITIVE);
		awaitLog("nativeDownloadCallback(33, 44, true)");
		assertEquals(List.of(SHARK, WHALE, TUNA), fetched());
		assertTrue(locator.isModulesExistNative(fishes));

		assertTrue(locator.unzipModulesNative(fishes, 3, 4));
		// After the download, unzip reports success before it returns, as the log line is present
		// without waiting.
		assertEquals(1, countGameLogLines("nativeDownloadCallback(3, 4, true)"));
		// The process must stay alive.
		assertFalse(pid.waitFor(100, TimeUnit.MILLISECONDS));
	}
}
