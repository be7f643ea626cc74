/*
 * Robolectric tests for crash reporting and application start: crash dumps left in the crash log
 * folder, uncaught Java exceptions, the referrer value, and the wrapper that starts the app inside
 * a host Application. Dumps are written before TestHost.launch so the start finds them and asks
 * about sending them. The tests then read the requests and uploaded files recorded by the local
 * web server through await and upload. The wrapper test first resets the default crash handler,
 * the ErrorReporter singleton and the startup config, so the wrapper starts as in a new process.
 */
package com.misarel.happyfish.jira;

import static com.misarel.happyfish.TestHost.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;

import com.misarel.happyfish.HostedTest;
import com.misarel.happyfish.R;
import com.misarel.happyfish.TestHost;
import com.misarel.happyfish.config.StartupConfig;
import com.misarel.poseidon.MetaInfo;

import org.acra.ErrorReporter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class CrashJobsTest extends HostedTest {
	/**
	 * The path on the local server that error-track uploads are posted to.
	 */
	private static final String ERRORTRACK = "/errortrack/android_log.php";

	private static WebServer.Request await(String path, String key, String value) throws Exception {
		// The first argument only names the awaited request in a failure message; matching uses
		// the path and a prefix of one parameter, since upload names carry more after the prefix.
		return TestHost.awaitRequest(path + " " + key + "=" + value + "...",
				r -> r.path.equals(path) && r.param(key).startsWith(value));
	}

	private String upload(String name) throws Exception {
		// The server stores each received file under its upload name in uploadDir, and it is read
		// back as UTF-8 text.
		return new String(Files.readAllBytes(new File(server.uploadDir(), name).toPath()), "UTF-8");
	}

	/** Leaves the named dumps in the crash log folder and starts the game: its dialog asks. */
	private File[] dumpsAtStart(String... names) throws Exception {
		File[] dumps = new File[names.length];
		for (int i = 0; i < names.length; i++) {
			dumps[i] = new File(MetaInfo.getCrashLogDir(), names[i]);
			// mkdirs, since the crash log folder may not exist yet in a fresh test app.
			dumps[i].getParentFile().mkdirs();
			Files.write(dumps[i].toPath(), ("dump " + names[i]).getBytes());
		}
		assertNotNull(TestHost.launch(null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.str_query_send_crashlog), shadowOf(dialog).getMessage().toString());
		return dumps;
	}

	@Test
	public void dumpsAtStartYesUploadsThemToErrorTrack() throws Exception {
		File[] dumps = dumpsAtStart("1.dmp", "2.dmp");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		for (File dump : dumps) {
			// Each dump arrives as its own request whose file is crash. plus the dump name, with
			// its content unchanged.
			WebServer.Request r = await(ERRORTRACK, "file", "crash." + dump.getName());
			assertEquals("AndroidFish", r.param("project"));
			assertEquals("1.0", r.param("version"));
			assertEquals("dump " + dump.getName(), upload("crash." + dump.getName()));
		}
		// Deletion follows the uploads off the test thread, so it is polled with a 2000 ms limit.
		waitUntil("dumps deleted", 2000, () -> !dumps[0].exists() && !dumps[1].exists());
	}

	@Test
	public void dumpsAtStartNoDeletesThem() throws Exception {
		File[] dumps = dumpsAtStart("3.dmp");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestHost.run(300);
		// Answering no deletes the dump without sending anything to error track.
		assertFalse(dumps[0].exists());
		assertTrue(server.requests().stream().noneMatch(r -> r.path.startsWith("/errortrack")));
	}

	/** An uncaught exception in a thread of the app reaches the error-track server with its trace. */
	private void assertCrashReported() throws Exception {
		// Checked first, so a failure points at the missing handler rather than at a request that
		// never came.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
		Thread t = new Thread(() -> {
			throw new IllegalStateException("crash in a game thread");
		});
		t.start();
		// The join waits at most 5000 ms, and the thread must have ended by then, stopped by its
		// exception once the handler ran.
		t.join(5000);
		assertFalse(t.isAlive());
		WebServer.Request r = await(ERRORTRACK, "file", "java.crash.");
		assertEquals("AndroidFish", r.param("project"));
		// The file named in the request holds the trace, starting with the exception line and
		// naming this class's lambda as the throw site.
		String trace = upload(r.param("file"));
		assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: crash in a game thread"));
		assertTrue(trace, trace.contains(getClass().getName() + ".lambda$"));
	}

	@Test
	public void uncaughtJavaCrashEndsOnTheErrorTrackServer() throws Exception {
		assertCrashReported();
	}

	@Test
	public void referrerIsKeptPerApplicationAndEmptyBeforeTheWrapperStarts() {
		assertEquals("googleplay", MainApplication.getReferrerValue());
		MainApplication.saveReferrerValue("utm_source=ads");
		assertEquals("utm_source=ads", MainApplication.getReferrerValue());
		// Without a context the wrapper drops saves and reads back an empty string, and the
		// application's own value is left untouched.
		MainApplicationWrapper.context = null;
		MainApplicationWrapper.saveReferrerValue("lost");
		assertEquals("", MainApplicationWrapper.getReferrerValue());
		assertEquals("utm_source=ads", MainApplication.getReferrerValue());
	}

	/** A host's Application that hands its start to the wrapper: no @ReportsCrashes of its own. */
	public static class WrapperHost extends Application {
	}

	@Test
	@Config(application = WrapperHost.class)
	public void wrapperStartsLikeTheApplication() throws Exception {
		// A new process: no crash handler yet.
		Thread.setDefaultUncaughtExceptionHandler(null);
		// Clears the singleton and its senders so onCreate must register them again, and the
		// single-sender count checked below is not inflated by earlier tests.
		ReflectionHelpers.setStaticField(ErrorReporter.class, "mInstanceSingleton", null);
		ErrorReporter.getInstance().removeAllReportSenders();
		Bundle changed = new Bundle();
		changed.putString("error_track_url", "elsewhere");
		// A different error_track_url is set before the start, so onCreate must replace it with
		// the server's own value.
		StartupConfig.update(changed);
		MainApplicationWrapper.context = null;
		server.clearRequests();

		// The wrapper makes app the application instance and sends a first_open DC event keyed by
		// the install key.
		new MainApplicationWrapper(app).onCreate();
		assertSame(app, MainApplication.appn);
		assertEquals("127.0.0.1:18080/errortrack", StartupConfig.getErrorTrackUrl());
		WebServer.Request r = await("/dc", "install_key", MetaInfo.getInstallKey());
		assertEquals("first_open", r.param("category"));
		List<?> senders = ReflectionHelpers.getStaticField(ErrorReporter.class, "mReportSenders");
		assertEquals(1, senders.size());
		assertTrue(senders.get(0) instanceof JavaCrashSender);
		// The wrapper's start creates no pay manager instance.
		assertNull(ReflectionHelpers.getStaticField(com.misarel.happyfish.IPayManagerProxy.class, "mInstance"));
		assertEquals("googleplay", MainApplicationWrapper.getReferrerValue());
		MainApplicationWrapper.saveReferrerValue("wrapped");
		assertEquals("wrapped", MainApplicationWrapper.getReferrerValue());
		assertCrashReported();
	}
}
