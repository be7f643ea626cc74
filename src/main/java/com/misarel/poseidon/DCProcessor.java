/*
 * Reports analytics events to a data-collection server. A single background DCThread, started by
 * resume and stopped by pause, passes the current network state to native process once per
 * sendInterval seconds. startService runs native init first, then sets the interval, then starts
 * that thread. The install, ad and notification reports are built as query strings from the
 * configured host and MetaInfo device values, then sent from a daemon thread that makes up to ten
 * attempts, ten seconds apart. Matrix and DAU events go straight to native methods, and
 * getDCUniqKey and getPlatformDCName choose identifiers from the first enabled startup flag.
 */
package com.misarel.poseidon;

import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.utils.LogUtils;

public class DCProcessor {
	public static boolean stop = true;
	/**
	 * Holds the reporting thread started by resume, or null after pause or before the first start;
	 * resume starts a new thread only while this is null.
	 */
	private static DCThread thread = null;
	/**
	 * Seconds between process calls; DCThread reads it on every pass and multiplies it by 1000, so
	 * 30 gives a 30000 ms sleep.
	 */
	private static int sendInterval;

	/**
	 * Sets the thread's volatile stop flag and drops the reference. The loop checks the flag only
	 * after its sleep, so the thread ends once its current process call and sleep are done.
	 */
	public static void pause() {
		if (thread != null) {
			thread.stop = true;
			thread = null;
		}
	}

	/**
	 * The stop flag must be cleared before start, or run sees true and returns at once. Daemon
	 * status keeps the thread from holding the JVM open.
	 */
	public static void resume() {
		if (thread == null) {
			thread = new DCThread();
			thread.stop = false;
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * Native init runs before the interval is set and the thread starts, so the first process call
	 * comes after init. A second call while running re-inits and changes the interval, but resume
	 * starts no new thread because one is held.
	 */
	public static void startService(String host, String uniqueKey,
									String userId, String platformName, int interval) {
		init(host, uniqueKey, userId, platformName);
		sendInterval = interval;
		resume();
	}

	/**
	 * Checks flags in a fixed order and returns the key of the first one enabled; when none
	 * matches, the value set just below is returned.
	 */
	public static String getDCUniqKey() {
		String pkg = MetaInfo.getPackageName();
		String uniq_key = "androidfish_tw_prod";

		if (StartupConfig.isStandaloneTWEnabled()) {
			uniq_key = "androidfish_twsa_prod";
		} else if (StartupConfig.isMultiLanguageEnabled()) {
			uniq_key = "androidfish_ml_prod";
		} else if (StartupConfig.isFacebookEnabled()
				&& pkg.equals("com.misarel.happyfish")) {// 拷贝TW
			// Setting the default again still matters, because taking this branch skips every
			// later check, even when a later flag is also on.
			uniq_key = "androidfish_tw_prod";
		}else if(StartupConfig.isKakaoEnabled()){
			uniq_key = "androidfish_kr_prod";
		}
		else if (StartupConfig.isQQGameEnabled()) {
			uniq_key = "androidfish_qqgame_prod";
		} else if (StartupConfig.isSDK360Enabled()
				|| StartupConfig.isSDK91Enabled()
				|| StartupConfig.isSDKxiaomiEnabled()
				|| StartupConfig.isSDKBaiDuEnabled()
				|| StartupConfig.isSDKUCEnabled()
				|| StartupConfig.isSDKWanDouJiaEnabled()
				|| StartupConfig.isSDKCNEnabled()
				|| StartupConfig.isSDKCMMMEnabled()
				|| StartupConfig.isSDKUnipayEnabled()
				|| StartupConfig.isSDKOppoEnabled()
				|| StartupConfig.isSDKGioneeEnabled()
				|| StartupConfig.isSDKLenovoEnabled()
				|| StartupConfig.isSDKEOEEnabled()
				|| StartupConfig.isSDKAppChinaEnabled()
				|| StartupConfig.isSDKBBKEnabled()
				|| StartupConfig.isSDKGFanEnabled()
				|| StartupConfig.isSDKHLGEnabled()
				|| StartupConfig.isSDKNDuoAEnabled()
				|| StartupConfig.isSDKAZEnabled()
				|| StartupConfig.isSDKJinShanEnabled()
				|| StartupConfig.isSDKEGameEnabled()
				|| StartupConfig.isSDKGooglePlayCNEnabled()
				|| StartupConfig.isSDKHuaweiEnabled()
				|| StartupConfig.isSDKCoolpadEnabled() 
				|| StartupConfig.isSDKYYEnabled()) {
			// All of these flags share one key, and getPlatformDCName is what tells them apart.
			uniq_key = "androidfish_cn_prod";
		} else if (StartupConfig.isSDKBeetalkEnabled()) {
			// The inner flag changes the key only while the outer flag is on.
			if (StartupConfig.isSDKBeetalkSAEnabled()) {
				uniq_key = "androidfish_thsa_prod";
			} else {
				uniq_key = "androidfish_th_prod";
			}
		}
		return uniq_key;
	}

	/**
	 * Returns the tag of the first enabled flag in chain order, or an empty string when none is
	 * on. If two flags are on, the earlier one in the chain wins.
	 */
	public static String getPlatformDCName() {
		return StartupConfig.isSDK360Enabled() ? "cn360"
				: StartupConfig.isSDK91Enabled() ? "cn91"
						: StartupConfig.isSDKxiaomiEnabled() ? "cnmi"
								: StartupConfig.isSDKBaiDuEnabled() ? "cnbaidu"
										: StartupConfig.isSDKUCEnabled() ? "cnuc"
												: StartupConfig
														.isSDKWanDouJiaEnabled() ? "cnwdj"
														: StartupConfig
																.isSDKCNEnabled() ? "cnsa"
																: StartupConfig
																		.isSDKCMMMEnabled() ? "cnmm"
																		: StartupConfig
																				.isSDKUnipayEnabled() ? "cnwo"
																				: StartupConfig
																						.isSDKOppoEnabled() ? "cnoppo"
																						: StartupConfig
																								.isSDKGioneeEnabled() ? "cngionee"
																								: StartupConfig
																										.isSDKLenovoEnabled() ? "cnlenovo"
																										: StartupConfig
																												.isSDKEOEEnabled() ? "cneoe"
																												: StartupConfig
																														.isSDKAppChinaEnabled() ? "cnappchina"
																														: StartupConfig
																																.isSDKBBKEnabled() ? "cnbbk"
																																: StartupConfig
																																		.isSDKGFanEnabled() ? "cngfan"
																																		: StartupConfig
																																				.isSDKHLGEnabled() ? "cnhlg"
																																				: StartupConfig
																																						.isSDKNDuoAEnabled() ? "cnnduoa"
																																						: StartupConfig
																																								.isSDKAZEnabled() ? "cnanzhi"
																																								: StartupConfig
																																										.isSDKJinShanEnabled() ? "cnijinshan"
																																										: StartupConfig
																																												.isSDKEGameEnabled() ? "cnegame"
																																												: StartupConfig
																																														.isSDKGooglePlayCNEnabled() ? "cngoogle"
																																														: StartupConfig
																																																.isSDKHuaweiEnabled() ? "cnhuawei"
																																																: StartupConfig
																																																		.isSDKCoolpadEnabled() ? "cncoolpad"
																																																		: StartupConfig.isSDKYYEnabled() ? "cnyy": StartupConfig.isSDKCMGAMEEnabled() ? "cncmgame" : "";
	}

	/**
	 * Every MetaInfo value is read on the caller's thread while the URL is built. Only the request
	 * itself runs in the background.
	 */
	public static void postInstallToDC(String category, String referer) {
		String installKey = MetaInfo.getInstallKey();
		String serverUrl = StartupConfig.getDCServerHost();
		final URLBuilder builder;
		if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) {
			builder = new URLBuilder("http://" + serverUrl);
		} else {
			builder = new URLBuilder(serverUrl);
		}

		builder.put("_ac_type", "11");
		builder.put("category", category);
		builder.put("_uniq_key", getDCUniqKey());
		builder.put("_user_id", "0");
		builder.put("platform", getPlatformDCName());
		builder.put("install_key", installKey);
		builder.put("src", referer);
		builder.put("lang", MetaInfo.getLanguage());
		builder.put("mac", MetaInfo.getMacAddress());
		builder.put("equipment", MetaInfo.isJailbreak() ? "1" : "0");
		builder.put("location", MetaInfo.getCountry());
		builder.put("clienttype", MetaInfo.getDeviceModel());
		builder.put("clientversion", MetaInfo.getOsVersion());
		builder.put("gameversion", String.valueOf(MetaInfo.getApkVersionCode()));
		builder.put("resolution", MetaInfo.getResolution());
		builder.put("google_aid", MetaInfo.getGoogleId());

		final String url = builder.toString();

		// Each failed attempt is logged and then followed by a 10 s sleep, so ten failures take
		// about 100 s before the thread gives up without further notice. An interrupted sleep is
		// ignored and the next attempt starts at once. Only a successful request calls
		// installDCSuccess.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < 10; i++) {
					try {
						HttpUtils.bytesFromUrl(url);
						MetaInfo.installDCSuccess();
						LogUtils.log("Success to post new install to " + url);
						break;
					} catch (Exception ex) {
						LogUtils.e("Unable to post to dc:" + url, ex);
						try {
							Thread.sleep(10000);
						} catch (InterruptedException ex2) {
						}
					}
				}
			}
		});
		// As a daemon, this thread does not keep the JVM alive, and any retries still pending are
		// dropped when it exits.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * The ac_type and channel come from the caller, and the platform comes from getPlatformChannel
	 * instead of getPlatformDCName. Retries follow the same ten-attempt scheme as the install
	 * report, but a success does not call installDCSuccess.
	 */
	public static void postADToDC(String ac_type, String channel_id) {
		String installKey = MetaInfo.getInstallKey();
		String serverUrl = StartupConfig.getDCServerHost();
		final URLBuilder builder;
		if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) {
			builder = new URLBuilder("http://" + serverUrl);
		} else {
			builder = new URLBuilder(serverUrl);
		}

		builder.put("_ac_type", ac_type);
		builder.put("_uniq_key", getDCUniqKey());
		builder.put("_user_id", "0");
		builder.put("platform", StartupConfig.getPlatformChannel());
		builder.put("udid", MetaInfo.getAndroidId());
		builder.put("gameversion", String.valueOf(MetaInfo.getApkVersionCode()));
		builder.put("channel_id", channel_id);
		builder.put("install_key", installKey);
		builder.put("mac", MetaInfo.getMacAddress());
		builder.put("serial_number", MetaInfo.getDeviceSerialNumber());
		builder.put("android_id", MetaInfo.getAndroidId());
		builder.put("imei", MetaInfo.getImei());
		builder.put("google_aid", MetaInfo.getGoogleId());
		

		final String url = builder.toString();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < 10; i++) {
					try {
						HttpUtils.bytesFromUrl(url);
						LogUtils.log("Success to post new install to " + url);
						break;
					} catch (Exception ex) {
						LogUtils.e("Unable to post to dc:" + url, ex);
						try {
							Thread.sleep(10000);
						} catch (InterruptedException ex2) {
						}
					}
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * A null or empty key sends nothing. Otherwise one event is sent with ac_type 101 and category
	 * notification, using the same retry loop.
	 */
	public static void sendNotificationDC(String keyText) {
		if (keyText == null || keyText.isEmpty()) {
			return;
		}

		String serverUrl = StartupConfig.getDCServerHost();

		final URLBuilder builder;
		if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) {
			builder = new URLBuilder("http://" + serverUrl);
		} else {
			builder = new URLBuilder(serverUrl);
		}

		builder.put("_ac_type", "101");
		builder.put("category", "notification");
		builder.put("_uniq_key", getDCUniqKey());
		builder.put("_user_id", "0");
		builder.put("platform", getPlatformDCName());
		builder.put("sub_category", "client_send ");
		builder.put("text_key", keyText);
		builder.put("resolution", MetaInfo.getResolution());
		
		final String url = builder.toString();

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < 10; i++) {
					try {
						HttpUtils.bytesFromUrl(url);
						LogUtils.log("Success to post client notification to "
								+ url);
						break;
					} catch (Exception ex) {
						LogUtils.e("Unable to post to dc:" + url, ex);
						try {
							Thread.sleep(10000);
						} catch (InterruptedException ex2) {
						}
					}
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * A value of -1 sends a click event with no arguments. Any other value sends a send event with
	 * one argument, send_test, set to the value as text, so 3 becomes "3". A null state throws
	 * NullPointerException when it is unboxed for the comparison.
	 */
	public static void postJiraSendToDc(Integer state) {
		if (state == -1)
			postMatrixInfoToDC101("feedback", "click", null, null);
		else
			postMatrixInfoToDC101("feedback", "send", new String[] { "send_test" }, new String[] { "" + state });
	}
	
	public static void postDAUToDC() {
		tryToPostDAUInfoToDC();
	}

	/**
	 * Only category and sub_category reach the native call, with ac_type 1000 and no argument
	 * arrays.
	 */
	public static void postMatrixInfoToDC1000(String eventId,String category,String sub_category)
	{
		postMatrixInfoToDC(1000, category, sub_category,null,null);
	}

	/**
	 * The caller's arrays are passed to the native side unchanged, with ac_type 101.
	 */
	public static void postMatrixInfoToDC101(String category,String sub_category,String [] args,String [] values)
	{
		postMatrixInfoToDC(101, category, sub_category,args,values);
	}

	/**
	 * Called once per DCThread pass with the value from MetaInfo.getNetworkInfo.
	 */
	private native static void process(int state);

	private native static void init(String host, String uniqueKey,
			String userId, String platformName);

	private native static void postMatrixInfoToDC(int ac_type,String category,String sub_category,String [] args,String [] values);

	private native static void tryToPostDAUInfoToDC();

	/**
	 * Each pass reads the network state, calls process, then sleeps. stop is volatile so that a
	 * pause from another thread is seen at the next check.
	 */
	static class DCThread extends Thread {
		public volatile boolean stop = true;

		@Override
		public void run() {
			while (!stop) {
				int netState = MetaInfo.getNetworkInfo();
				process(netState);
				try {
					// The product is int arithmetic, so 60 becomes 60000 ms. A negative product
					// makes sleep throw, and that exception is logged like an interrupt before the
					// loop goes on without waiting.
					Thread.sleep(sendInterval * 1000);
				} catch (Exception ex) {
					LogUtils.e("", ex);
				}
			}
			// Thread.run does nothing here because this thread was created without a Runnable.
			super.run();
		}
	}
}
