/*
 * Robolectric tests that drive the game's Android UI through the static entry points the native
 * game calls on ApplicationActivity and its dialogs. Each test then checks the effects: dialogs
 * shown or closed, URLs loaded in WebViews, intents and services started, and lines written to the
 * game log. Each test first launches the activity through TestHost. Most calls only post their
 * work, so the tests pump the main looper with idle or idleFor, and assertions made before that
 * pump show the work really is deferred. Helpers show a dialog the way the game does and return
 * the view under test, while back() feeds a key pair to any receiver. Static state that the
 * activity reads, such as keepTime or the user level, is set by reflection or system properties
 * before the launch or call that reads it.
 */
package com.misarel.happyfish;

import static com.misarel.happyfish.TestHost.firstGameLogLine;
import static com.misarel.happyfish.TestHost.countGameLogLines;
import static com.misarel.happyfish.TestHost.gameLogged;
import static com.misarel.happyfish.TestHost.idle;
import static com.misarel.happyfish.TestHost.idleFor;
import static com.misarel.happyfish.TestHost.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.atlassian.jconnect.droid.Api;
import com.misarel.happyfish.apkUpdate.ApkDownloadService;
import com.misarel.happyfish.apkUpdate.ApkUpdateHelper;
import com.misarel.happyfish.views.ActivityViewManager;
import com.misarel.poseidon.DCProcessor;
import com.misarel.poseidon.FileUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UiJobsTest extends HostedTest {
	/**
	 * Base of every page the tests expect; loads and log lines are compared with it as plain
	 * strings, so scheme, host and port must match exactly.
	 */
	private static final String HOST = "http://127.0.0.1:18080";

	/** A back key press as the window hands it to the receiver: down, then up. */
	private static void back(KeyEvent.Callback receiver) {
		// Activity and Dialog act on back only on the up event of a press whose down they began
		// tracking, and that tracking lives in this shared DispatcherState; with a fresh state per
		// event the up would be ignored.
		KeyEvent.DispatcherState state = new KeyEvent.DispatcherState();
		new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(receiver, state, receiver);
		new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(receiver, state, receiver);
	}

	/** Shows the announcement as the game does and lets its delayed page load run. */
	private static WebView showAnnouncement(String url) {
		ApplicationActivity.showAnnouncementView(url);
		// idle() runs the posted show, then idleFor(100) moves the clock past the delay before the
		// page load, so the returned WebView already holds its URL.
		idle();
		idleFor(100);
		assertTrue(ApplicationActivity.isAnnouncementViewRunning());
		// Reads from the newest dialog, so a caller that needs the dialog itself takes
		// getLatestDialog right after this returns.
		return ShadowDialog.getLatestDialog().findViewById(R.id.webViewAD);
	}

	private static String loaded(WebView web) {
		// The URL of the last loadUrl the shadow recorded, or null when nothing was loaded.
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void announcementLoadsItsPageAndHandsPageCallsToTheGame() throws Exception {
		assertNotNull(TestHost.launch(null));
		// An empty URL shows the default announcement page of HOST.
		assertEquals(HOST + "/announce/main.html", loaded(showAnnouncement("")));
		assertTrue(ShadowDialog.getLatestDialog() instanceof AnnouncementDialog);
		// With the default qualifiers this gives 300; the same call after setQualifiers gives a
		// new value, so the width follows the current display size.
		assertEquals(300, ApplicationActivity.getWebViewWidth());
		RuntimeEnvironment.setQualifiers("w1280dp-h720dp");
		// 1260x700 inside the padding is wider than 450:275, so the height decides: 700 * 450 / 275.
		assertEquals(1145, ApplicationActivity.getWebViewWidth());

		// Each row is a page call, the method name followed by its string arguments; the matching
		// entry in logs is the line the game must write, where a JSON options string arrives as a
		// map ({"gift":3} becomes {gift=3}) and a missing one as null.
		String[][] calls = {{"openFriendsSelector", "7", "d", "i"}, {"openFriendsSelector", "7", "d", "i", "{\"gift\":3}"},
				{"share", "t", "d", HOST + "/s"}, {"openWeixin"}};
		String[] logs = {"openFriendsSelector(7, d, i, null)", "openFriendsSelector(7, d, i, {gift=3})",
				"share(t, d, " + HOST + "/s)", "openWeixin()"};
		for (int i = 0; i < calls.length; i++) {
			// A distinct query per round makes each URL unique, so the load check cannot pass on
			// the previous round's page.
			String url = HOST + "/announce/main.html?n=" + i;
			WebView web = showAnnouncement(url);
			assertEquals(url, loaded(web));
			// The object the dialog registered under gameInterface, which is what page scripts
			// call.
			Object js = shadowOf(web).getJavascriptInterface("gameInterface");
			Object[] args = java.util.Arrays.copyOfRange(calls[i], 1, calls[i].length);
			// Matching on argument count tells the rows apart: the first passes 3 strings to
			// openFriendsSelector, the second 4.
			for (Method m : js.getClass().getMethods()) {
				// A WebView on API 17+ lets the page call only annotated methods.
				if (m.getName().equals(calls[i][0]) && m.getParameterCount() == args.length
						&& m.isAnnotationPresent(JavascriptInterface.class)) {
					// The interface class itself may not be public, and invoke would then fail
					// without this.
					m.setAccessible(true);
					m.invoke(js, args);
				}
			}
			// Right after the call the work has only been posted, so the log line must still be
			// absent; it appears once idle runs the main looper.
			assertFalse(gameLogged(logs[i]));
			idle();
			assertTrue(logs[i], gameLogged(logs[i]));
			// Each handled page call also closes the announcement, so the next round opens a fresh
			// dialog.
			assertFalse(ApplicationActivity.isAnnouncementViewRunning());
		}
	}

	@Test
	public void announcementResultUrlsLoadErrorsBackAndClose() throws Exception {
		assertNotNull(TestHost.launch(null));
		WebView web = showAnnouncement("");
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A page reports a result by navigating to the happyfishurl scheme; its query is
		// URL-encoded, and the game must receive the parameters decoded (gold%20coins becomes gold
		// coins) plus the full URL rewritten to http.
		String result = "happyfishurl://127.0.0.1:18080/announce/main.html?isResult=1&reward=gold%20coins";
		// True means the WebView does not load the link itself.
		assertTrue(client.shouldOverrideUrlLoading(web, result));
		idle();
		String line = firstGameLogLine("willAnnouncementDialogLoadUrl(");
		assertNotNull(line);
		assertTrue(line, line.contains("reward=gold coins") && line.contains("isResult=1")
				&& line.contains("fullurl=" + HOST + "/announce/main.html?isResult=1&reward=gold%20coins"));
		// A result link leaves the dialog open.
		assertTrue(ApplicationActivity.isAnnouncementViewRunning());

		// A happyfishurl link without isResult loads the same path over http once the delay
		// passes.
		client.shouldOverrideUrlLoading(web, "happyfishurl://127.0.0.1:18080/announce/next.html");
		idleFor(100);
		assertEquals(HOST + "/announce/next.html", loaded(web));
		// Other servers' pages, or this one's under another scheme, do not load with the game's calls.
		client.shouldOverrideUrlLoading(web, "http://game.invalid/announce/main.html");
		client.shouldOverrideUrlLoading(web, "https://127.0.0.1:18080/announce/main.html");
		idleFor(100);
		assertEquals(HOST + "/announce/next.html", loaded(web));
		// Only the result link reached the game; next.html and the two rejected links added no log
		// line.
		assertEquals(1, countGameLogLines("willAnnouncementDialogLoadUrl("));

		// A load error for a page of this server closes the dialog at once, while the net-error
		// prompt reaches the game only after the posted work runs.
		client.onReceivedError(web, -2, "unreachable", HOST + "/announce/main.html");
		assertFalse(ApplicationActivity.isAnnouncementViewRunning());
		idle();
		assertTrue(gameLogged("showNetErrorDialog()"));

		showAnnouncement("");
		// Taken right after showing and before back dismisses it, so the same instance is checked
		// afterwards.
		Dialog dialog = ShadowDialog.getLatestDialog();
		back(dialog);
		assertFalse(dialog.isShowing() || ApplicationActivity.isAnnouncementViewRunning());
		showAnnouncement("");
		// Closing from game code hides the dialog itself, not just the running flag.
		ApplicationActivity.closeAnnouncementView();
		assertFalse(ApplicationActivity.isAnnouncementViewRunning());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private static com.misarel.happyfish.faq.FaqDialog showFaq(String url) {
		// No idleFor here: the FAQ page must already be loaded once the posted show has run.
		ApplicationActivity.showFaqView(url);
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof com.misarel.happyfish.faq.FaqDialog && d.isShowing());
		return (com.misarel.happyfish.faq.FaqDialog) d;
	}

	@Test
	public void faqViewLoadsItsPageClosesWalksBackAndOpensTheContactForm() throws Exception {
		assertNotNull(TestHost.launch(null));
		// The contact form picks this id up, as the Api.userId check below shows.
		System.setProperty("game.userId", "u42");
		String url = HOST + "/faq/faq_en.html";
		com.misarel.happyfish.faq.FaqDialog faq = showFaq(url);
		WebView web = faq.findViewById(R.id.webViewFaq);
		assertEquals(url, loaded(web));
		// 300x450 inside the padding is narrower than 450:275, so the width decides: 300 * 275 / 450.
		assertEquals(300, faq.getWindow().getAttributes().width);
		// 300 * 275 / 450 is 183.33, which integer arithmetic cuts to 183.
		assertEquals(183, faq.getWindow().getAttributes().height);
		// The close button dismisses the dialog and also clears the class-wide running flag.
		faq.findViewById(R.id.btnFaqClose).performClick();
		assertFalse(faq.isShowing());
		assertFalse(com.misarel.happyfish.faq.FaqDialog.isRunning());

		faq = showFaq(url);
		web = faq.findViewById(R.id.webViewFaq);
		// A page's alert closed with back answers the page's script as cancelled.
		JsResult alert = new JsResult(null);
		shadowOf(web).getWebChromeClient().onJsAlert(web, url, "Saved", alert);
		// The back pair goes to the alert the chrome client built, not to the FAQ dialog.
		back(ShadowAlertDialog.getLatestAlertDialog());
		idle();
		assertTrue(shadowOf(alert).wasCancelled());
		// With two entries the first back calls goBack and keeps the dialog; after that one step
		// there is no earlier page, so the second back closes it.
		shadowOf(web).pushEntryToHistory(url);
		shadowOf(web).pushEntryToHistory(HOST + "/faq/other.html");
		back(faq);
		assertTrue(faq.isShowing());
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		back(faq);
		assertFalse(faq.isShowing());

		faq = showFaq(url);
		// Contact us closes the FAQ and opens a form; the click logs its DC event at once, while
		// the send event shows only after idle.
		faq.findViewById(R.id.btnFaqContactUs).performClick();
		assertFalse(faq.isShowing());
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(form.isShowing());
		assertEquals("Contact us", shadowOf(form).getTitle().toString());
		assertEquals("u42", Api.userId);
		assertTrue(gameLogged("postMatrixInfoToDC(101, feedback, click, null, null)"));
		// The positive button sends the form, and its result is posted, hence the idle before the
		// send event is checked.
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(gameLogged("postMatrixInfoToDC(101, feedback, send, [send_test], [0])"));
	}

	@Test
	public void serverFaqForALanguageAndContactUsToTheGame() throws Exception {
		assertNotNull(TestHost.launch(null));
		// A different FaqDialog from the one in the faq package: it builds its page URL from a
		// language code on the server's faq.jsp.
		FaqDialog.showDialog("en");
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof FaqDialog && dialog.isShowing());
		assertEquals(HOST + "/faq/faq.jsp?language=en", loaded(dialog.findViewById(R.id.webViewFAQ)));
		dialog.findViewById(R.id.btnContactUs).performClick();
		assertFalse(dialog.isShowing());
		// The contact request reaches the game only after the looper runs.
		assertFalse(gameLogged("onContactUs()"));
		idle();
		assertTrue(gameLogged("onContactUs()"));
	}

	@Test
	public void startupAnnouncementShowsTitleAndDescriptionLines() throws Exception {
		assertNotNull(TestHost.launch(null));
		// A line added, then cleared after the title is set, shows that clearing drops earlier
		// lines but leaves the title alone.
		StartupAnnouncementDialog.addAnnoucementDescription("stale");
		StartupAnnouncementDialog.setAnnouncementTitle("News");
		StartupAnnouncementDialog.clearAnnoucementDescriptions();
		StartupAnnouncementDialog.addAnnoucementDescription("Bigger fish");
		StartupAnnouncementDialog.addAnnoucementDescription("New lake");
		StartupAnnouncementDialog.showStartupAnnouncementDialog();
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof StartupAnnouncementDialog && d.isShowing());
		assertEquals("News", ((TextView) d.findViewById(R.id.textViewTitle)).getText().toString());
		// Every description line, including the last, is followed by a newline.
		assertEquals("Bigger fish\nNew lake\n", ((TextView) d.findViewById(R.id.textViewDescription)).getText().toString());
	}

	private static AlertDialog updateDialog(String url) {
		// Clearing before adding keeps URLs from earlier calls out of the list, so the single URL
		// given is the one offered.
		ApkUpdateHelper.setVersionName("1.1");
		ApkUpdateHelper.clearUrlList();
		ApkUpdateHelper.addUrl(url);
		ApkUpdateHelper.startUpdate();
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The prompt is built from the version name.
		assertEquals("Version 1.1 is available. Download it now?", shadowOf(d).getMessage().toString());
		return d;
	}

	@Test
	public void apkUpdateDownloadsTheApkAndOpensTheInstaller() throws Exception {
		ApplicationActivity activity = TestHost.launch(null);
		// Drains the services the launch started so the next getNextStartedService returns the one
		// the update starts.
		while (shadowOf(app).getNextStartedService() != null) { }
		String apk = HOST + "/ci/projects/com.misarel.happyfish/1.1/com.misarel.happyfish.apk";
		// An APK URL goes to ApkDownloadService with the URL and the target file as extras; the
		// page URL further down opens in a viewer and starts no service.
		updateDialog(apk).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(ApkDownloadService.class.getName(), start.getComponent().getClassName());
		assertEquals(apk, start.getStringExtra("url"));
		// The target is the package-named apk file in the app's external files dir.
		File file = new File(app.getExternalFilesDir(null), "com.misarel.happyfish.apk");
		assertEquals(file.getAbsolutePath(), start.getStringExtra("file"));

		// Deleting first makes the byte comparison below prove that the service wrote the file.
		file.delete();
		// Drains earlier activity starts so the next one seen is the installer.
		while (shadowOf(app).getNextStartedActivity() != null) { }
		// Runs the service directly with the captured intent, flags 0 and startId 1.
		Robolectric.buildService(ApkDownloadService.class, start).create().startCommand(0, 1);
		Intent[] install = new Intent[1];
		// The download finishes off the test thread, so this polls for the installer intent; the
		// one-slot array lets the lambda hand back what it found.
		waitUntil(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals(Uri.fromFile(file), install[0].getData());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertArrayEquals(Files.readAllBytes(new File(System.getProperty("stubs.www", "stubs/www"),
				"ci/projects/com.misarel.happyfish/1.1/com.misarel.happyfish.apk").toPath()),
				Files.readAllBytes(file.toPath()));

		String page = HOST + "/ci/projects/com.misarel.happyfish/1.1/";
		updateDialog(page).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(page), view.getData());
		assertNull(shadowOf(app).getNextStartedService());
	}

	private static Intent chosen(ApplicationActivity activity) {
		// Share, SMS and rate calls wrap their intent in a chooser, and the real intent is its
		// EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void shareRateStoreToastAndGallery() throws Exception {
		ApplicationActivity activity = TestHost.launch(null);
		ApplicationActivity.shareByEmail("big catch");
		Intent mail = chosen(activity);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("big catch", mail.getStringExtra(Intent.EXTRA_TEXT));
		ApplicationActivity.shareBySMS("big catch");
		Intent sms = chosen(activity);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(Uri.parse("smsto:"), sms.getData());
		assertEquals("big catch", sms.getStringExtra("sms_body"));
		Uri market = Uri.parse("market://details?id=com.misarel.happyfish");
		ApplicationActivity.goToRate();
		assertEquals(market, chosen(activity).getData());
		// The store link is started directly, without a chooser.
		ApplicationActivity.showGoogleMarket();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(market, store.getData());
		// Without a store app nothing opens, and the game goes on.
		shadowOf(activity.getApplication()).checkActivities(true);
		ApplicationActivity.showGoogleMarket();
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(activity.getApplication()).checkActivities(false);

		// SMS counts as available only when some activity resolves ACTION_SENDTO for smsto:, so
		// registering one flips the result.
		assertFalse(ApplicationActivity.isSMSEnable());
		ResolveInfo sender = new ResolveInfo();
		sender.activityInfo = new ActivityInfo();
		sender.activityInfo.packageName = "com.example.sms";
		sender.activityInfo.name = "Compose";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), sender);
		assertTrue(ApplicationActivity.isSMSEnable());

		ApplicationActivity.showToast("Saved");
		idle();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());

		// An empty path and a missing file must start no media rescan; run(200) gives any
		// background save time to fail before the check.
		FileUtils.saveImageToGallary("");
		FileUtils.saveImageToGallary(new File(activity.getCacheDir(), "missing.png").getAbsolutePath());
		TestHost.run(200);
		// A rescan shows as an ACTION_MEDIA_MOUNTED broadcast from the app.
		BooleanSupplier rescanned = () -> shadowOf(activity.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> Intent.ACTION_MEDIA_MOUNTED.equals(i.getAction()));
		assertFalse(rescanned.getAsBoolean());
		File picture = new File(activity.getCacheDir(), "catch.png");
		Files.copy(new File("src/main/res/drawable/logo.png").toPath(), picture.toPath());
		FileUtils.saveImageToGallary(picture.getAbsolutePath());
		waitUntil(rescanned::getAsBoolean);
		Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// Exactly one image row means the two bad paths inserted nothing, and matching sizes show
		// that the picture was stored whole.
		try (Cursor rows = activity.getContentResolver().query(images, new String[] {MediaStore.Images.Media._ID}, null, null, null)) {
			assertEquals(1, rows.getCount());
			rows.moveToFirst();
			Bitmap saved = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(
					ContentUris.withAppendedId(images, rows.getLong(0))));
			Bitmap original = BitmapFactory.decodeFile(picture.getPath());
			assertEquals(original.getWidth(), saved.getWidth());
			assertEquals(original.getHeight(), saved.getHeight());
		}
	}

	/** Ends the screen countdown threads of earlier activities: each leaves its loop when interrupted. */
	private static void stopOldCountdowns() {
		// Any thread still inside run() of an ApplicationActivity inner class counts as a
		// countdown, so an earlier test's thread cannot change keepTime or the window flag during
		// this one.
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement f : e.getValue()) {
				if (f.getClassName().startsWith(ApplicationActivity.class.getName() + "$") && f.getMethodName().equals("run")) {
					e.getKey().interrupt();
				}
			}
		}
	}

	private static boolean keepsScreenOn(ApplicationActivity activity) {
		// True while FLAG_KEEP_SCREEN_ON is set on the activity window.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void keepScreenOnUntilTheCountdownEnds() throws Exception {
		stopOldCountdowns();
		// Even with keepTime 0 at launch, the flag is on right after the activity starts.
		ReflectionHelpers.setStaticField(ApplicationActivity.class, "keepTime", 0);
		ApplicationActivity activity = TestHost.launch(null);
		BooleanSupplier on = () -> keepsScreenOn(activity);
		assertTrue(on.getAsBoolean());
		// The countdown reads keepTime while it runs: this value is spent down to 0, and only then
		// does the flag clear.
		ReflectionHelpers.setStaticField(ApplicationActivity.class, "keepTime", 2395);
		waitUntil(() -> !on.getAsBoolean());
		assertEquals(0, (int) ReflectionHelpers.getStaticField(ApplicationActivity.class, "keepTime"));
		// keepScreenOn sets the flag again after the countdown has ended.
		ApplicationActivity.keepScreenOn();
		assertTrue(on.getAsBoolean());
	}

	@Test
	public void pauseClosesDialogsAndResumeShowsTheLogoUntilTheGameRuns() throws Exception {
		assertNotNull(TestHost.launch(null));
		// A second activity, built through the controller so that this test drives its pause and
		// resume by hand.
		ActivityController<ApplicationActivity> controller = Robolectric.buildActivity(ApplicationActivity.class).setup();
		ApplicationActivity activity = controller.get();
		View logo = ReflectionHelpers.getField(activity, "logoContainer");
		// However much time passes, the logo stays up and the accelerometer off until the game
		// reports that it runs.
		TestHost.run(300);
		assertEquals(View.VISIBLE, logo.getVisibility());
		assertFalse(Cocos2dxHelper.isAccelerometerEnabled());
		ApplicationActivity.setIsRunning(true);
		waitUntil(() -> logo.getVisibility() != View.VISIBLE);
		assertTrue(Cocos2dxHelper.isAccelerometerEnabled());

		showAnnouncement("");
		showFaq(HOST + "/faq/faq_en.html");
		// DCProcessor's thread is set while the activity is active: pause nulls it and resume
		// creates it again.
		assertNotNull(ReflectionHelpers.getStaticField(DCProcessor.class, "thread"));
		// Pausing closes both web dialogs.
		controller.pause();
		assertFalse(ApplicationActivity.isAnnouncementViewRunning());
		assertFalse(com.misarel.happyfish.faq.FaqDialog.isRunning());
		assertNull(ReflectionHelpers.getStaticField(DCProcessor.class, "thread"));

		// Resume shows the logo again and turns the accelerometer off until setIsRunning.
		controller.resume();
		assertNotNull(ReflectionHelpers.getStaticField(DCProcessor.class, "thread"));
		assertEquals(View.VISIBLE, logo.getVisibility());
		assertFalse(Cocos2dxHelper.isAccelerometerEnabled());
		ApplicationActivity.setIsRunning(true);
		waitUntil(() -> logo.getVisibility() != View.VISIBLE);
		assertTrue(Cocos2dxHelper.isAccelerometerEnabled());
		back(activity);
		// Back on the activity finishes it.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void viewReplaceModeShowsTheSplashViewUntilTheGameRuns() throws Exception {
		Bundle extras = new Bundle();
		// The string "true" in the launch extras switches the activity to view-replace mode.
		extras.putString("use_view_replace_activity", "true");
		ApplicationActivity activity = TestHost.launch(extras);
		View frames = ReflectionHelpers.getField(activity, "frameViews");
		ActivityViewManager views = ReflectionHelpers.getField(activity, "viewManager");
		assertEquals(View.VISIBLE, frames.getVisibility());
		assertEquals("Splash", views.getCurrentActivityViewName());
		// Back finishes the activity even while the splash view shows.
		back(activity);
		assertTrue(activity.isFinishing());
		ApplicationActivity.setIsRunning(true);
		waitUntil(() -> frames.getVisibility() != View.VISIBLE);
		assertTrue(Cocos2dxHelper.isAccelerometerEnabled());
		// Once the game runs, every child of the content root after the first must be hidden, so
		// nothing covers the game view.
		android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) activity.getWindow().getDecorView()).getChildAt(0);
		for (int i = 1; i < root.getChildCount(); i++) {
			assertNotEquals("a view covers the game", View.VISIBLE, root.getChildAt(i).getVisibility());
		}
	}

	@Test
	public void gameQueriesNetworkLevelQuitAndWaitingDialog() throws Exception {
		// With no activity the level query answers -100 and never asks the game, so nothing is
		// logged.
		ApplicationActivity.mActivity = null;
		System.setProperty("game.userLevel", "7");
		assertEquals(-100, ApplicationActivity.getUserLevel());
		assertFalse(gameLogged("getUserDataLevel"));
		ApplicationActivity activity = TestHost.launch(null);
		assertEquals(7, ApplicationActivity.getUserLevel());
		assertTrue(gameLogged("getUserDataLevel() -> 7"));

		assertTrue(ApplicationActivity.isNetworkConnected());
		// A disconnected Wi-Fi network as the active one makes isNetworkConnected false.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.DISCONNECTED));
		assertFalse(ApplicationActivity.isNetworkConnected());

		// Even after the posted work runs, willQuitGame(1) leaves the activity running.
		ApplicationActivity.willQuitGame(1);
		idle();
		assertFalse(activity.isFinishing());

		// showWaitingDlg is private and reached by reflection; calling it twice checks that the
		// second call adds no second ProgressDialog.
		Method show = ApplicationActivity.class.getDeclaredMethod("showWaitingDlg");
		show.setAccessible(true);
		show.invoke(null);
		show.invoke(null);
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting instanceof ProgressDialog && waiting.isShowing());
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());
		// The user cannot cancel the waiting dialog; dismissWaitingDlg closes it.
		assertFalse(shadowOf(waiting).isCancelable());
		ApplicationActivity.dismissWaitingDlg();
		assertFalse(waiting.isShowing());
	}
}
