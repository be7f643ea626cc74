/*
 * Robolectric tests that drive HttpUtils, DCProcessor and BundleHelper against the local
 * WebServer. They check what reaches the server, what it stores as uploads and which native calls
 * show up in the game log. Expected bodies are read from the stubs folder and uploads from the
 * server's upload directory, so assertions compare bytes exactly. Several tests launch the app
 * through TestHost first, and the game log lines counted by countGameLogLines stand for calls into
 * native code. tearDown stops the bundle service and clears the JVM proxy properties and the
 * server's proxy value. setProxy and the CI proxy flag set these for the whole process, so later
 * tests would otherwise route through the proxy.
 */
package com.misarel.poseidon;

import static com.misarel.happyfish.TestHost.countGameLogLines;
import static com.misarel.happyfish.TestHost.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.misarel.android.HttpCallback;
import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.HostedTest;
import com.misarel.happyfish.TestHost;
import com.misarel.happyfish.config.StartupConfig;

import org.acra.CrashReportData;
import org.acra.ReportField;
import org.apache.http.HttpHost;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class NetJobsTest extends HostedTest {
	private static final String BASE = "http://127.0.0.1:" + WebServer.PORT;
	private static final String PAGE = "announce/main.html";

	@After
	public void tearDown() {
		// getInstance can return null when nothing created the helper, so it is checked before
		// stopService is called.
		if (BundleHelper.getInstance() != null) BundleHelper.getInstance().stopService();
		// setProxy writes these JVM-wide properties, so they must be cleared or later tests in the
		// same process connect through the proxy.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.setProxy("");
	}

	/**
	 * Waits through TestHost.awaitRequest until a request to path carries key=value; the joined
	 * string labels the wait if it times out. For example await("/dc", "_ac_type", "12") matches
	 * only the ad post, not other posts to the same /dc path.
	 */
	private static WebServer.Request await(String path, String key, String value) throws Exception {
		return TestHost.awaitRequest(path + " " + key + "=" + value,
				r -> r.path.equals(path) && value.equals(r.param(key)));
	}

	/**
	 * Reads a file as served, from the folder named by the stubs.www system property or stubs/www
	 * by default.
	 */
	private static byte[] www(String rel) throws IOException {
		return Files.readAllBytes(new File(System.getProperty("stubs.www", "stubs/www"), rel).toPath());
	}

	/**
	 * Reads what the server stored for a /ci/log.php upload under the given file name.
	 */
	private byte[] upload(String name) throws IOException {
		return Files.readAllBytes(new File(server.uploadDir(), name).toPath());
	}

	/**
	 * Each named key maps to the string "true"; with no names the bundle is empty.
	 */
	private static Bundle flags(String... on) {
		Bundle b = new Bundle();
		for (String k : on) b.putString(k, "true");
		return b;
	}

	@Test
	public void getAndPostReachTheServerAndNon2xxFails() throws Exception {
		// A 200 GET gives the page as text and a resource file as identical bytes.
		assertEquals(new String(www(PAGE), "UTF-8"), HttpUtils.stringFromUrl(BASE + "/" + PAGE));
		String res = "res/fishes/tuna.7a567cd7ba00acff6b91b729a3ba9e64.txt";
		assertArrayEquals(www(res), HttpUtils.bytesFromUrl(BASE + "/" + res));
		try {
			HttpUtils.stringFromUrl(BASE + "/missing");
			fail("404 accepted");
		} catch (IOException e) {
			// A 404 must surface as an IOException whose message holds the status code.
			assertTrue(e.getMessage(), e.getMessage().contains("404"));
		}
		// LinkedHashMap keeps insertion order, so the encoded body is predictable: name before lv,
		// with the space in "a b" sent as +.
		Map<String, String> form = new LinkedHashMap<>();
		form.put("name", "a b");
		form.put("lv", "7");
		assertEquals("ok", HttpUtils.stringFromPost(BASE + "/ci/log.php?file=form.log", form));
		assertEquals("name=a+b&lv=7", new String(upload("form.log"), "UTF-8"));
		// Bytes that are not valid text (0, 0xff, a newline) prove the array is posted unchanged;
		// the server answers ok.
		byte[] raw = {0, (byte) 0xff, '\n', 'x'};
		assertArrayEquals("ok".getBytes(), HttpUtils.bytesFromPost(BASE + "/ci/log.php?project=p&file=raw.log", raw));
		assertArrayEquals(raw, upload("raw.log"));
		try {
			// A POST to a path the server does not serve must throw as well.
			HttpUtils.bytesFromPost(BASE + "/dc", raw);
			fail("404 accepted");
		} catch (IOException expected) {
		}

		// A server of the test's own answers 204: no body, an empty result.
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A length of -1 makes the 204 carry no body at all; port 0 lets the system pick a free
		// port.
		empty.createContext("/", ex -> { ex.sendResponseHeaders(204, -1); ex.close(); });
		empty.start();
		try {
			String url = "http://127.0.0.1:" + empty.getAddress().getPort() + "/";
			// An empty response turns into an empty string or empty array, both for a byte-array
			// body and for a form map.
			assertEquals("", HttpUtils.stringFromPost(url, raw));
			assertArrayEquals(new byte[0], HttpUtils.bytesFromPost(url, form));
			// The file starts with four bytes, so a length of 0 afterwards shows the download
			// replaced the old content rather than keeping it.
			File file = new File(app.getCacheDir(), "empty.txt");
			Files.write(file.toPath(), raw);
			assertEquals(0, HttpUtils.downloadFromUrl(url, file.getPath(), false, null));
			assertEquals(0, file.length());
		} finally {
			// stop(0) frees the port at once, even after a failed assertion.
			empty.stop(0);
		}
	}

	@Test
	public void downloadWritesTheBytesGzippedOrPlainWithProgress() throws Exception {
		File gz = new File(app.getCacheDir(), "gz.html"), plain = new File(app.getCacheDir(), "plain.html");
		// The short form must send Accept-Encoding: gzip, and the file it writes must still equal
		// the plain page bytes.
		HttpUtils.downloadFromUrl(BASE + "/" + PAGE, gz.getPath());
		// awaitRequest waits up to 1000 ms for the recorded request; only the first
		// Accept-Encoding value is checked.
		assertEquals("gzip", server.awaitRequest("/" + PAGE, 1000).headers.get("Accept-Encoding").get(0));
		assertArrayEquals(www(PAGE), Files.readAllBytes(gz.toPath()));

		List<long[]> updates = new ArrayList<>();
		// With false and a progress listener the call returns the byte count, and the last update
		// must report done equal to total, both the page length.
		long length = HttpUtils.downloadFromUrl(BASE + "/" + PAGE, plain.getPath(), false,
				(done, total) -> updates.add(new long[] {done, total}));
		int size = www(PAGE).length;
		assertEquals(size, length);
		assertArrayEquals(www(PAGE), Files.readAllBytes(plain.toPath()));
		assertArrayEquals(new long[] {size, size}, updates.get(updates.size() - 1));
	}

	/** A callback that adds each outcome to got, marked when it does not arrive on the GL thread. */
	private static HttpCallback recordTo(List<String> got) {
		return new HttpCallback() {
			String where() {
				// The main looper's thread counts as the GL thread here; a callback on any other
				// thread gets a prefix, so the exact string comparisons fail.
				return Thread.currentThread() == Looper.getMainLooper().getThread() ? "" : "off GL thread: ";
			}

			public void onSuccess(String body) { got.add(where() + "ok " + body); }

			// Only the status code is kept, so error checks compare strings such as "error 404".
			public void onError(int code, String message, String detail) { got.add(where() + "error " + code); }
		};
	}

	@Test
	public void asyncCallbacksArriveOnTheGlThread() throws Exception {
		// The app must launch to an activity before the async helpers are used.
		assertNotNull(TestHost.launch(null));
		// Callbacks may add from another thread while waitUntil reads, hence the synchronized
		// list.
		List<String> got = Collections.synchronizedList(new ArrayList<>());
		HttpCallback cb = recordTo(got);
		HttpUtils.asyncGet(cb, BASE + "/" + PAGE);
		waitUntil(() -> got.size() == 1);
		assertEquals("ok " + new String(www(PAGE), "UTF-8"), got.get(0));
		HttpUtils.asyncGet(cb, BASE + "/missing");
		waitUntil(() -> got.size() == 2);
		assertEquals("error 404", got.get(1));
		// The é is sent as UTF-8, so the server stores %C3%A9, and the space becomes +.
		HttpUtils.asyncPost(cb, BASE + "/ci/log.php?file=async.log", new BasicNameValuePair("msg", "h\u00e9 1"));
		waitUntil(() -> got.size() == 3);
		assertEquals("ok ok", got.get(2));
		assertEquals("msg=h%C3%A9+1", new String(upload("async.log"), "UTF-8"));
		// Each of the three async calls must pass once through onGLThreadSchedule, as the game log
		// shows.
		assertEquals(3, countGameLogLines("onGLThreadSchedule("));
	}

	@Test
	public void setProxyRoutesNewClientsAndTellsNative() throws Exception {
		assertNotNull(TestHost.launch(null));
		// No proxy is set before the call.
		assertNull(HttpUtils.getProxy());
		HttpUtils.setProxy("127.0.0.1", WebServer.PORT);
		assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
		assertEquals(String.valueOf(WebServer.PORT), System.getProperty("http.proxyPort"));
		HttpHost proxy = new HttpHost("127.0.0.1", WebServer.PORT);
		assertEquals(proxy, HttpUtils.getProxy());
		// The shared client must carry the proxy as its default route parameter, so its requests
		// go through the proxy.
		assertEquals(proxy, HttpUtils.getHttpClient().getParams().getParameter("http.route.default-proxy"));
		// This host exists only behind the proxy (the stand-in server answers the absolute URI).
		assertEquals(new String(www(PAGE), "UTF-8"), HttpUtils.stringFromUrl("http://game.invalid/" + PAGE));
		// Async posts must also travel through the proxy to the host that only exists behind it.
		List<String> got = Collections.synchronizedList(new ArrayList<>());
		HttpUtils.asyncPost(recordTo(got), "http://game.invalid/ci/log.php?file=proxied.log", new BasicNameValuePair("msg", "via proxy"));
		waitUntil(() -> got.size() == 1);
		assertEquals("ok ok", got.get(0));
		assertEquals("msg=via+proxy", new String(upload("proxied.log"), "UTF-8"));
		// setProxy must reach native code exactly once.
		assertEquals(1, countGameLogLines("nativeSetProxy(127.0.0.1, " + WebServer.PORT + ")"));
	}

	@Test
	public void installPostOnlyOnFirstOpenAndSuccessRecorded() throws Exception {
		// The app's own start already sent an install post; waiting until isNewInstalled turns
		// false keeps that post out of the checks below.
		waitUntil("the start's install post", 5000, () -> !MetaInfo.isNewInstalled());
		// Clearing MetaInfo's preferences makes the app look newly installed again, so the next
		// onCreate posts first_open.
		app.getSharedPreferences("com.misarel.poseidon.MetaInfo", 0).edit().clear().commit();
		server.clearRequests();
		app.onCreate();
		// Matching on the current install key ties the wait to this post.
		WebServer.Request r = await("/dc", "install_key", MetaInfo.getInstallKey());
		assertEquals("11", r.param("_ac_type"));
		assertEquals("first_open", r.param("category"));
		assertEquals("androidfish_tw_prod", r.param("_uniq_key"));
		assertEquals("1", r.param("gameversion"));
		// Once success is recorded the app is no longer new, so a second onCreate must send no
		// request within 500 ms.
		waitUntil(() -> !MetaInfo.isNewInstalled());
		server.clearRequests();
		app.onCreate();
		TestHost.run(500);
		assertEquals(0, server.requests().size());
	}

	@Test
	public void uniqKeyAndPlatformNameFollowFlagPrecedence() {
		// Each row holds the expected unique key, the expected platform name, then the flags
		// switched on. The rows fix the precedence: an earlier flag in a row beats the later ones,
		// and the last three rows show sdk_beetalk_sa changing the key only together with
		// sdk_beetalk.
		String[][] cases = {
				{"androidfish_tw_prod", ""},
				{"androidfish_twsa_prod", "", "standalone_tw", "multi_language", "kakao"},
				{"androidfish_ml_prod", "", "multi_language", "facebook", "kakao"},
				{"androidfish_tw_prod", "", "facebook", "kakao"},
				{"androidfish_kr_prod", "", "kakao", "qq_game"},
				{"androidfish_qqgame_prod", "cn360", "qq_game", "sdk_360"},
				{"androidfish_cn_prod", "cn360", "sdk_360", "sdk_91", "sdk_beetalk"},
				{"androidfish_cn_prod", "cnwo", "sdk_unipay", "sdk_oppo"},
				{"androidfish_cn_prod", "cnyy", "sdk_yy", "sdk_cmgame"},
				{"androidfish_tw_prod", "cncmgame", "sdk_cmgame"},
				{"androidfish_thsa_prod", "", "sdk_beetalk", "sdk_beetalk_sa"},
				{"androidfish_th_prod", "", "sdk_beetalk"},
				{"androidfish_tw_prod", "", "sdk_beetalk_sa"}};
		for (String[] c : cases) {
			// init resets StartupConfig for each row so flags from the previous row do not carry
			// over.
			StartupConfig.init(app);
			StartupConfig.update(flags(java.util.Arrays.copyOfRange(c, 2, c.length)));
			// The joined flag list labels the assertions, so a failure names its row.
			String on = String.join(",", java.util.Arrays.copyOfRange(c, 2, c.length));
			assertEquals(on, c[0], DCProcessor.getDCUniqKey());
			assertEquals(on, c[1], DCProcessor.getPlatformDCName());
		}
	}

	@Test
	public void adAndNotificationPostsReachDcEmptyKeySendsNothing() throws Exception {
		// Null and empty keys must send nothing; the final count of one _ac_type 101 post proves
		// it.
		DCProcessor.sendNotificationDC(null);
		DCProcessor.sendNotificationDC("");
		DCProcessor.postADToDC("12", "ch7");
		DCProcessor.sendNotificationDC("gift_ready");
		WebServer.Request ad = await("/dc", "_ac_type", "12");
		assertEquals("ch7", ad.param("channel_id"));
		assertEquals("googleplay", ad.param("platform"));
		assertEquals(MetaInfo.getInstallKey(), ad.param("install_key"));
		WebServer.Request note = await("/dc", "_ac_type", "101");
		assertEquals("notification", note.param("category"));
		assertEquals("gift_ready", note.param("text_key"));
		assertEquals("androidfish_tw_prod", note.param("_uniq_key"));
		// Gives any stray post 300 ms to arrive before counting.
		TestHost.run(300);
		assertEquals(1, server.requests().stream().filter(r -> "101".equals(r.param("_ac_type"))).count());
	}

	@Test
	public void dcThreadFeedbackAndDauReachNative() throws Exception {
		assertNotNull(TestHost.launch(null));
		// The process line carries the current network info, so its expected text is built from
		// MetaInfo.
		String process = "process(" + MetaInfo.getNetworkInfo() + ")";
		waitUntil(() -> countGameLogLines(process) == 1);
		// Only the start of the init line is checked: the local /dc URL and the two project keys.
		assertEquals(1, countGameLogLines("init(127.0.0.1:18080/dc, androidfish_tw, androidfish_tw_key, "));
		// Clearing the log leaves only what pause and the resumes add.
		ShadowLog.clear();
		DCProcessor.pause();
		// One pause followed by two resumes must start processing only once, as the single
		// process( line after 300 ms shows.
		DCProcessor.resume();
		DCProcessor.resume();
		waitUntil(() -> countGameLogLines(process) == 1);
		TestHost.run(300);
		assertEquals(1, countGameLogLines("process("));

		// A negative value logs a click with null lists; 2 logs a send with [send_test] and [2].
		DCProcessor.postJiraSendToDc(-1);
		DCProcessor.postJiraSendToDc(2);
		DCProcessor.postDAUToDC();
		assertEquals(1, countGameLogLines("postMatrixInfoToDC(101, feedback, click, null, null)"));
		assertEquals(1, countGameLogLines("postMatrixInfoToDC(101, feedback, send, [send_test], [2])"));
		assertEquals(1, countGameLogLines("tryToPostDAUInfoToDC()"));
	}

	@Test
	public void ciHelperSendsLoginCrashLogsProxyAndInstallsTheNewApk() throws Exception {
		// The report is stored as 1.stacktrace in the files dir; the expected upload name
		// java.crash.1577934245.log carries its crash time in epoch seconds.
		CrashReportData report = new CrashReportData();
		report.put(ReportField.USER_CRASH_DATE, "2020-01-02T03:04:05.000+00:00");
		report.put(ReportField.APP_VERSION_NAME, "1.0");
		report.put(ReportField.PACKAGE_NAME, "com.misarel.happyfish");
		report.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: ci trace");
		try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "1.stacktrace"))) {
			report.store(out, "");
		}
		File dump = new File(MetaInfo.getCrashLogDir(), "native.log");
		dump.getParentFile().mkdirs();
		Files.write(dump.toPath(), "native dump".getBytes());
		// A last-modified time of 1500000000000 ms shows up as 1500000000 seconds in the expected
		// native crash file name.
		dump.setLastModified(1500000000000L);
		// The proxy the server reports points at the server itself; the checks below expect it in
		// the JVM properties and in one nativeSetProxy line.
		server.setProxy("127.0.0.1:" + WebServer.PORT);
		Bundle extras = flags("ci_service", "proxy");

		// The ci_service and proxy flags start the CI work the checks below follow: login, crash
		// uploads, proxy, then the update prompt.
		ApplicationActivity activity = TestHost.launch(extras);
		WebServer.Request login = await("/ci/create_udid.php", "project", "com.misarel.happyfish");
		assertEquals("1.0", login.param("version"));
		assertEquals(MetaInfo.getMacAddress(), login.param("mac"));
		await("/ci/log.php", "file", "java.crash.1577934245.log");
		assertEquals("java.lang.IllegalStateException: ci trace", new String(upload("java.crash.1577934245.log"), "UTF-8"));
		await("/ci/log.php", "file", "android.crash.1500000000.log");
		assertEquals("native dump", new String(upload("android.crash.1500000000.log"), "UTF-8"));

		waitUntil(() -> "127.0.0.1".equals(System.getProperty("http.proxyHost")));
		assertEquals(String.valueOf(WebServer.PORT), System.getProperty("http.proxyPort"));
		assertEquals(1, countGameLogLines("nativeSetProxy(127.0.0.1, " + WebServer.PORT + ")"));

		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New version arrival", shadowOf(prompt).getTitle().toString());
		// The archive's certificate, as the package manager reads it from the APK.
		File apk = new File(app.getExternalFilesDir(null), "tmp/poseidon/com.misarel.happyfish.apk");
		// The shadow package manager reports this signature for the downloaded archive; with
		// TestHost.CERT_HEX the install goes ahead.
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), signedWith(TestHost.CERT_HEX));
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent[] started = {null};
		// The one-element array lets the lambda keep the started intent, since a lambda cannot
		// assign a local variable.
		waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, started[0].getAction());
		assertEquals("application/vnd.android.package-archive", started[0].getType());
		assertEquals(apk.getPath(), started[0].getData().getPath());
		// The saved APK must equal the served file byte for byte.
		assertArrayEquals(www("ci/projects/com.misarel.happyfish/1.1/com.misarel.happyfish.apk"), Files.readAllBytes(apk.toPath()));

		// An APK signed with another certificate does not go to the installer.
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), signedWith("3082"));
		// Runs the download task directly, with the mismatching signature in place.
		new BundleHelper.DownloadApkTask(activity, BASE + "/ci/projects/com.misarel.happyfish/1.1/com.misarel.happyfish.apk", apk.getPath()).execute();
		// The failure dialog's title signals the end; no install intent may follow.
		waitUntil(() -> "New version download failure".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * Builds the PackageInfo the shadow package manager returns, holding one signature from the
	 * given hex.
	 */
	private static PackageInfo signedWith(String certHex) {
		PackageInfo info = new PackageInfo();
		info.signatures = new Signature[] {new Signature(certHex)};
		return info;
	}
}
