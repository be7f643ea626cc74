/*
 * One static Properties table holds every setting for the whole process. init loads the asset file
 * into it, and update then overwrites entries with launch extras. For the extras to win, init must
 * run before update, because Properties.load replaces keys that are already set. Each getter reads
 * one key through get, so a missing key reads as an empty string, and each boolean getter reads it
 * as false.
 */
package com.misarel.happyfish.config;

import android.content.Context;
import android.os.Bundle;

import com.misarel.happyfish.utils.LogUtils;

import java.io.InputStream;
import java.util.Properties;

/**
 * Start-up settings: read from the shipped assets/startup.properties (one key=value per
 * setting), and overridden by launch extras of the same key.
 */
public class StartupConfig {
	private static final String SETTINGS_FILE = "startup.properties";
	/**
	 * Shared by all callers and never cleared; both load and update only add or replace keys.
	 */
	private static final Properties settings = new Properties();

	public static void init(Context context) {
		try {
			// Read from the APK's assets through the AssetManager.
			InputStream in = context.getAssets().open(SETTINGS_FILE);
			try {
				settings.load(in);
			} finally {
				// The finally closes the stream even when load throws partway through.
				in.close();
			}
		} catch (Exception ex) {
			// A missing or unreadable file is only logged; keys it would have set then read as
			// empty strings or false.
			LogUtils.e("Unable to read " + SETTINGS_FILE, ex);
		}
	}

	/**
	 * extras must not be null, because keySet would throw; SplashingActivity checks for this
	 * before calling.
	 */
	public static void update(Bundle extras) {
		for (String key : extras.keySet()) {
			Object value = extras.get(key);
			// A null extra is skipped so it cannot erase the file's value. Other types are stored
			// through String.valueOf: a boolean true becomes "true" and an int 30 becomes "30",
			// which the on and parseInt readers then accept.
			if (value != null) {
				settings.setProperty(key, String.valueOf(value));
			}
		}
	}

	private static String get(String key) {
		return settings.getProperty(key, "");
	}

	private static boolean on(String key) {
		// parseBoolean is true only for "true" in any letter case, after trimming. So " TRUE "
		// gives true, while "yes", "1" and a missing key ("") all give false.
		return Boolean.parseBoolean(get(key).trim());
	}

	public static String getServerHost() { return get("server_host"); }
	public static String getDCServerHost() { return get("dc_server_host"); }
	public static String getAppID() { return get("app_id"); }
	public static String getAppKey() { return get("app_key"); }
	/**
	 * Trimmed, so " 60 " gives 60. Unlike the other getters, a missing or non-numeric value throws
	 * NumberFormatException to the caller.
	 */
	public static int getDCSendInterval() { return Integer.parseInt(get("dc_send_interval").trim()); }
	public static String getCIServiceUrl() { return get("ci_service_url"); }
	public static String getAnnounceUrl() { return get("announce_url"); }
	public static String getErrorTrackUrl() { return get("error_track_url"); }
	public static String getPlatformChannel() { return get("platform_channel"); }
	public static String getResourceLocationConfigUpdateUrlFormat() { return get("resource_location_config_update_url_format"); }

	/**
	 * Each flag reads one key through on, so a flag that is absent from both the file and the
	 * extras is off.
	 */
	public static boolean isJiraEnabled() { return on("jira"); }
	public static boolean isBreakpadEnabled() { return on("breakpad"); }
	public static boolean isCIServiceEnabled() { return on("ci_service"); }
	public static boolean isProxyEnabled() { return on("proxy"); }
	public static boolean isDCEnabled() { return on("dc"); }
	public static boolean isRemoteNotificationEnabled() { return on("remote_notification"); }
	public static boolean isUseViewReplaceActivity() { return on("use_view_replace_activity"); }
	public static boolean isResourceLocationConfigCheckEnabled() { return on("resource_location_config_check"); }
	public static boolean isDownloadLVLimit() { return on("download_lv_limit"); }
	public static boolean isQQGameEnabled() { return on("qq_game"); }
	public static boolean isGashEnabled() { return on("gash"); }
	public static boolean isMycardEnabled() { return on("mycard"); }
	public static boolean isStandaloneTWEnabled() { return on("standalone_tw"); }
	public static boolean isMultiLanguageEnabled() { return on("multi_language"); }
	public static boolean isFacebookEnabled() { return on("facebook"); }
	public static boolean isKakaoEnabled() { return on("kakao"); }
	public static boolean isSDKBeetalkEnabled() { return on("sdk_beetalk"); }
	public static boolean isSDKBeetalkSAEnabled() { return on("sdk_beetalk_sa"); }
	public static boolean isSDKCNEnabled() { return on("sdk_cn"); }
	public static boolean isSDK360Enabled() { return on("sdk_360"); }
	public static boolean isSDK91Enabled() { return on("sdk_91"); }
	public static boolean isSDKxiaomiEnabled() { return on("sdk_xiaomi"); }
	public static boolean isSDKBaiDuEnabled() { return on("sdk_baidu"); }
	public static boolean isSDKUCEnabled() { return on("sdk_uc"); }
	public static boolean isSDKWanDouJiaEnabled() { return on("sdk_wandoujia"); }
	public static boolean isSDKCMMMEnabled() { return on("sdk_cmmm"); }
	public static boolean isSDKCMMMPayEnabled() { return on("sdk_cmmm_pay"); }
	public static boolean isSDKCMGAMEEnabled() { return on("sdk_cmgame"); }
	public static boolean isSDKCMGAMEPayEnabled() { return on("sdk_cmgame_pay"); }
	public static boolean isSDKUnipayEnabled() { return on("sdk_unipay"); }
	public static boolean isSDKUnipayPayEnabled() { return on("sdk_unipay_pay"); }
	public static boolean isSDKOppoEnabled() { return on("sdk_oppo"); }
	public static boolean isSDKGioneeEnabled() { return on("sdk_gionee"); }
	public static boolean isSDKLenovoEnabled() { return on("sdk_lenovo"); }
	public static boolean isSDKEOEEnabled() { return on("sdk_eoe"); }
	public static boolean isSDKAppChinaEnabled() { return on("sdk_appchina"); }
	public static boolean isSDKBBKEnabled() { return on("sdk_bbk"); }
	public static boolean isSDKGFanEnabled() { return on("sdk_gfan"); }
	public static boolean isSDKHLGEnabled() { return on("sdk_hlg"); }
	public static boolean isSDKNDuoAEnabled() { return on("sdk_nduoa"); }
	public static boolean isSDKJinShanEnabled() { return on("sdk_jinshan"); }
	public static boolean isSDKEGameEnabled() { return on("sdk_egame"); }
	public static boolean isSDKEGamePayEnabled() { return on("sdk_egame_pay"); }
	public static boolean isSDKGooglePlayCNEnabled() { return on("sdk_googleplay_cn"); }
	public static boolean isSDKHuaweiEnabled() { return on("sdk_huawei"); }
	public static boolean isSDKAZEnabled() { return on("sdk_az"); }
	public static boolean isSDKCoolpadEnabled() { return on("sdk_coolpad"); }
	public static boolean isSDKYYEnabled() { return on("sdk_yy"); }
}
