/*
 * Checks that payment, billing, SDK, notification and sensor hooks reach the SDK classes and the
 * native game at the right points in the game activity's lifecycle. Each test starts from the host
 * that HostedTest prepares and drives the launcher to ApplicationActivity with extras that switch
 * channels on or off. It then reads back either static fields the SDK classes record or the lines
 * the native library logs. Tests clear SDK statics and singletons before use, and try/finally
 * blocks restore flags, because statics carry over between tests in one sandbox.
 */
package com.misarel.happyfish;

import static com.misarel.happyfish.TestHost.countGameLogLines;
import static com.misarel.happyfish.TestHost.gameLogLines;
import static com.misarel.happyfish.TestHost.idleFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Base64;

import com.appsflyer.AppsFlyerLib;
import com.beetalk.sdk.BeetalkSDK;
import com.beetalk.sdk.SDKConstants;
import com.ixtefen.pay.android.GGAndroidPaymentPlatform;
import com.ixtefen.pay.android.ndk.GGMobilePaymentPlatform;
import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.iabutils.IabHelper;
import com.misarel.happyfish.iabutils.IabJNIHelper;
import com.misarel.happyfish.notification.LocalNotificationManager;
import com.push.sdk.PushService;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import mm.purchasesdk.Purchase;
import net.metaps.sdk.Offerwall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class PayAndSdkJobsTest extends HostedTest {
	/**
	 * App id each SDK is expected to receive when the game starts.
	 */
	private static final String APP_ID = "androidfish_tw";

	private static Bundle extras(String... kv) {
		Bundle b = new Bundle();
		// Keys and values alternate, so extras("qq_game", "true") yields one string extra.
		for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
		return b;
	}

	/** Starts the launcher, follows it to the game and runs the start's posts (MM billing's 1 s later). */
	private static ActivityController<ApplicationActivity> start(String... kv) {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtras(extras(kv));
		// Only the launcher is set up; its started intent must name the game activity, which is
		// then built from that intent so the extras carry over.
		Intent next = shadowOf(Robolectric.buildActivity(SplashingActivity.class, launch).setup().get()).getNextStartedActivity();
		assertEquals(ApplicationActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<ApplicationActivity> c = Robolectric.buildActivity(ApplicationActivity.class, next).setup();
		idleFor(1100);
		return c;
	}

	/** The line was logged by native code run from onGLThreadSchedule. */
	private static void assertOnGL(String line) {
		List<String> l = gameLogLines();
		int i = l.indexOf(line);
		// Passes only when the line directly before is an onGLThreadSchedule( entry; an absent
		// line or one at index 0 fails.
		assertTrue(line + " in " + l, i > 0 && l.get(i - 1).startsWith("onGLThreadSchedule("));
	}

	@Test
	public void shopPurchasePaysThroughChannelsNamedInTheIdAndReportsToGameOnGLThread() {
		start();
		// Only the first two ids are expected to report to the game; gold_100 and upper-case
		// GASH_1 produce no nativityOnPay line.
		ApplicationActivity.buyItemFormShop("gash_gold_100");
		ApplicationActivity.buyItemFormShop("pack_gash");
		ApplicationActivity.buyItemFormShop("gold_100");
		ApplicationActivity.buyItemFormShop("GASH_1");
		// Nothing is reported at 100 ms but both results are by 300 ms, so delivery comes after a
		// delay between the two.
		idleFor(100);
		assertEquals(0, countGameLogLines("nativityOnPay("));
		idleFor(200);
		// Each reports code 1 with the not-paid message.
		assertOnGL("nativityOnPay(gash_gold_100, 1, The payment was not made)");
		assertOnGL("nativityOnPay(pack_gash, 1, The payment was not made)");
		assertEquals(2, countGameLogLines("nativityOnPay("));
	}

	@Test
	public void mobilePaymentPlatformNotifiesGameOfUnpaidAndPaidPayments() {
		ApplicationActivity a = start().get();
		GGMobilePaymentPlatform.initialize(a, "app");
		// Environment 0 maps to TEST and 1 to PRODUCTION on the Android platform class.
		GGMobilePaymentPlatform.setEnvironment(0);
		assertEquals(SDKConstants.GGEnvironment.TEST, GGAndroidPaymentPlatform.environment);
		GGMobilePaymentPlatform.setEnvironment(1);
		assertEquals(SDKConstants.GGEnvironment.PRODUCTION, GGAndroidPaymentPlatform.environment);
		// Args are reset and filled before processing; with no points paid, the game gets one
		// failure notice with status 3 and a null transaction id.
		GGMobilePaymentPlatform.initArgs();
		GGMobilePaymentPlatform.addToMap("platform", "3");
		GGMobilePaymentPlatform.processPayment("open", "token", "zh_TW", "gold", 1);
		assertEquals(1, countGameLogLines("OnPurchaseNotify(flag=1, errorCode=1, transactionStatus=3, resultCode=1, "
				+ "transactionId=null, exceptionMessage=The payment was not made)"));
		try {
			// A nonzero paidPointsForTest makes the next payment succeed; finally resets it so
			// later payments are unpaid again.
			GGAndroidPaymentPlatform.paidPointsForTest = 100;
			GGMobilePaymentPlatform.processPayment("open", "token", "zh_TW", "gold", 1);
		} finally {
			GGAndroidPaymentPlatform.paidPointsForTest = 0;
		}
		// The transaction id varies, so only the fixed prefix of the success line is matched and
		// the id is then checked to be non-null.
		List<String> paid = gameLogLines().stream().filter(m -> m.startsWith("OnPurchaseNotify(flag=0, errorCode=0, "
				+ "transactionStatus=2, resultCode=0, transactionId=")).collect(Collectors.toList());
		assertEquals(1, paid.size());
		assertFalse(paid.get(0), paid.get(0).contains("transactionId=null"));
	}

	@Test
	public void startTellsGameNoIabV3AndSetsUpMmBillingOnlyWhenItsChannelIsOn() throws Exception {
		// The MM billing singleton is reset first, so its fields show only what this start does.
		Purchase mm = Purchase.getInstance();
		mm.appId = null;
		mm.initialized = false;
		ApplicationActivity a = start("sdk_cmmm_pay", "true").get();
		assertTrue(mm.initialized);
		assertEquals(APP_ID, mm.appId);

		// Start tells the game in-app billing v3 is unsupported, once per game activity.
		assertEquals(1, countGameLogLines("nativeOnIABv3Supported(false)"));
		// A new game activity in the same process sets up its own helper.
		Robolectric.buildActivity(ApplicationActivity.class).setup();
		assertEquals(2, countGameLogLines("nativeOnIABv3Supported(false)"));
		// A fresh RSA key signs the purchase, so the app's own key cannot verify it but a helper
		// built from this key's public half can.
		KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
		keys.initialize(1024);
		KeyPair own = keys.generateKeyPair();
		String purchase = "{\"productId\":\"gold\"}";
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(own.getPrivate());
		signer.update(purchase.getBytes());
		Intent unsigned = new Intent().putExtra("INAPP_PURCHASE_DATA", purchase);
		Intent signed = new Intent(unsigned).putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signer.sign(), Base64.DEFAULT));
		// With v3 unsupported, even a signed result reaches the game not at all.
		a.onActivityResult(IabHelper.RC_REQUEST, Activity.RESULT_OK, signed);
		assertEquals(0, countGameLogLines("nativeOnPurchaseFinished("));
		try {
			IabJNIHelper.googlePlayIABv3Supported = true;
			// The app's own key is not the test's: neither result counts.
			a.onActivityResult(IabHelper.RC_REQUEST, Activity.RESULT_OK, unsigned);
			a.onActivityResult(IabHelper.RC_REQUEST, Activity.RESULT_OK, signed);
			// Both results end as -1003 with no product.
			assertEquals(2, countGameLogLines("nativeOnPurchaseFinished(-1003, null)"));
			// A helper with the test's public key, encoded without line breaks, and a new listener
			// let the test's signatures verify.
			ApplicationActivity.mHelper = new IabHelper(a, Base64.encodeToString(own.getPublic().getEncoded(), Base64.NO_WRAP));
			IabJNIHelper.createNewPurchaseListener();
			// Across these four results the asserts below expect one more -1003, one success for
			// gold, one code 1 and one -1006.
			a.onActivityResult(IabHelper.RC_REQUEST, Activity.RESULT_OK, unsigned);
			a.onActivityResult(IabHelper.RC_REQUEST, Activity.RESULT_OK, signed);
			a.onActivityResult(IabHelper.RC_REQUEST, Activity.RESULT_CANCELED, signed);
			a.onActivityResult(IabHelper.RC_REQUEST, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{gold"));
		} finally {
			// Reset in finally so a failed assertion cannot leave v3 marked supported for later
			// tests.
			IabJNIHelper.googlePlayIABv3Supported = false;
		}
		assertEquals(3, countGameLogLines("nativeOnPurchaseFinished(-1003, null)"));
		assertEquals(1, countGameLogLines("nativeOnPurchaseFinished(0, gold)"));
		assertEquals(1, countGameLogLines("nativeOnPurchaseFinished(1, null)"));
		assertEquals(1, countGameLogLines("nativeOnPurchaseFinished(-1006, null)"));

		// With the channel switched off in the config and the proxy singleton cleared, a fresh
		// init must leave MM billing uninitialized.
		mm.appId = null;
		mm.initialized = false;
		CNMMManagerProxy.instance = null;
		StartupConfig.update(extras("sdk_cmmm_pay", "false"));
		CNMMManagerProxy.getInstance().init(a);
		assertFalse(mm.initialized);
	}

	@Test
	public void weChatGetsCreateIntentsAndPayStartOnlyForQqGame() throws Exception {
		// Clears the factory's record of created APIs so only this start's are counted.
		WXAPIFactory.created.clear();
		ActivityController<ApplicationActivity> c = start("qq_game", "true");
		ApplicationActivity a = c.get();
		Intent launch = a.getIntent();
		List<IWXAPI> apis = WXAPIFactory.created;
		// With qq_game on, start creates two APIs with the app id: the first also handles intents,
		// the second is only registered.
		assertEquals(2, apis.size());
		IWXAPI api = apis.get(0);
		assertEquals(APP_ID, api.appId);
		assertEquals(APP_ID, api.registeredAppId);
		assertEquals(APP_ID, apis.get(1).registeredAppId);
		Intent next = new Intent("wx.next");
		Intent result = new Intent("wx.result");
		// The launch intent, a new intent and a non-null activity result are handed on in that
		// order; the null result is dropped.
		c.newIntent(next);
		a.onActivityResult(7, Activity.RESULT_OK, result);
		a.onActivityResult(7, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList(launch, next, result), api.handledIntents);

		// Rebuilt from a config with qq_game off, the WXAPI singleton must create no API on either
		// hook.
		ReflectionHelpers.setStaticField(WXAPI.class, "instance", null);
		WXAPIFactory.created.clear();
		StartupConfig.update(extras("qq_game", "false"));
		WXAPI.getInstance().onCreate(a);
		WXAPI.getInstance().onPayStart(a);
		assertTrue(WXAPIFactory.created.isEmpty());
	}

	@Test
	public void channelSdkHooksFollowTheGameActivityLifecycle() {
		// The SDK statics are reset and the launch count captured, since both carry over between
		// tests.
		BeetalkSDK.appId = null;
		BeetalkSDK.resumed = false;
		int launches = AppsFlyerLib.getInstance().launches;
		ActivityController<ApplicationActivity> c = start();
		// Start adds exactly one launch and registers the app id.
		assertEquals(launches + 1, AppsFlyerLib.getInstance().launches);
		assertEquals(APP_ID, BeetalkSDK.appId);
		assertTrue(BeetalkSDK.resumed);
		// resumed follows pause and resume, and destroy clears the app id.
		c.pause();
		assertFalse(BeetalkSDK.resumed);
		c.resume();
		assertTrue(BeetalkSDK.resumed);
		c.pause().stop().destroy();
		assertNull(BeetalkSDK.appId);
	}

	@Test
	public void offerwallIsSetUpByTheStartThenGetsUserIdAndShowsWall() throws Exception {
		// With the offerwall statics and the manager singleton cleared, a call before start must
		// show nothing.
		Offerwall.appId = Offerwall.userId = Offerwall.lastShown = null;
		ReflectionHelpers.setStaticField(OfferwallManager.class, "instance", null);
		ApplicationActivity.CallOfferWall("early");
		assertNull(Offerwall.lastShown);
		start();
		assertEquals(APP_ID, Offerwall.appId);
		// The user id must reach the SDK before the wall named in the next call is shown.
		ApplicationActivity.initOfferWallWithUserId("ad", "u1");
		ApplicationActivity.CallOfferWall("wall1");
		assertEquals("u1", Offerwall.userId);
		assertEquals("wall1", Offerwall.lastShown);
	}

	@Test
	public void backgroundSchedulesComebackNotificationAndFiringItShowsAndReportsIt() throws Exception {
		PushService.registeredAppId = null;
		ActivityController<ApplicationActivity> c = start();
		assertEquals(APP_ID, PushService.registeredAppId);
		// No alarm is pending while the game is in front.
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		assertNull(alarms.peekNextScheduledAlarm());
		c.pause().stop();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertNotNull(alarm);
		// 8 * 3600_000 ms is 8 hours ahead of now, with 600 000 ms (10 minutes) of slack.
		assertEquals(8 * 3600_000L, alarm.getTriggerAtMs() - System.currentTimeMillis(), 600_000);
		c.restart().resume();
		assertNull(alarms.peekNextScheduledAlarm());

		// Cleared so that only the report sent by the receiver is found.
		server.clearRequests();
		// Firing the receiver directly must show one comeback notification and send a /dc report
		// with _ac_type 101 naming its text key.
		new LocalNotificationManager.AlarmReceiver().onReceive(app, new Intent());
		List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals(app.getString(R.string.notification_comeback), shadowOf(shown.get(0)).getContentText());
		WebServer.Request dc = TestHost.awaitRequest("/dc _ac_type=101",
				r -> r.path.startsWith("/dc") && "101".equals(r.param("_ac_type")));
		assertNotNull(dc);
		assertEquals("notification_comeback", dc.param("text_key"));
	}

	@Test
	public void strongShakeWhileRunningReachesGameOnGLThread() throws Exception {
		// The accelerometer is added before start so that the default-sensor lookup finds one.
		SensorManager sm = app.getSystemService(SensorManager.class);
		ShadowSensorManager shadow = shadowOf(sm);
		shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Sensor accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		ActivityController<ApplicationActivity> c = start();
		// The game is marked running and given 500 ms before any reading is sent.
		ApplicationActivity.setIsRunning(true);
		TestHost.run(500);
		// 9.8 on one axis is about 1 g, below 2.5 g, so no shake.
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {0, 0, 9.8f}).build());
		idleFor(0);
		assertEquals(0, countGameLogLines("nativeOnShake("));
		// 30 on one axis is about 3.06 g, above the threshold, so one shake is queued for the GL
		// thread.
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {30, 0, 0}).build());
		idleFor(0);
		assertOnGL("nativeOnShake()");
		// Pausing must unregister every listener.
		c.pause();
		assertTrue(shadow.getListeners().isEmpty());
	}
}
