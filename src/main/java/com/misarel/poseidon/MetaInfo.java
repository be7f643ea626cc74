/*
 * Gathers facts about the device, the APK and the install for the rest of the game. init must run
 * first: it keeps the context that the getters using system services, the files dir or preferences
 * all need, and it caches package name, version, landscape resolution and locale in statics.
 * Install state lives in private shared preferences: a flag set once the install is reported, and
 * a random install key created on first request and then kept. The other getters read Build fields
 * or the file system on each call, and the system-service getters fall back to an empty string or
 * NETWORK_NONE.
 */
package com.misarel.poseidon;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.misarel.happyfish.utils.LogUtils;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

/**
 * Device, APK and install facts, read once in init and kept for the whole process.
 */
public class MetaInfo {
	/**
	 * Codes returned by getNetworkInfo; any connected network that is not Wi-Fi counts as mobile.
	 */
	public static final int NETWORK_NONE = 0;
	public static final int NETWORK_WIFI = 1;
	public static final int NETWORK_MOBILE = 2;

	/**
	 * Private preferences file holding the install flag and the install key.
	 */
	private static final String PREFS = "com.misarel.poseidon.MetaInfo";
	private static final String KEY_INSTALL_DC = "install_dc_success";
	private static final String KEY_INSTALL_KEY = "install_key";

	/**
	 * Null before init, so any getter that uses it must wait for init.
	 */
	private static Context context;
	/**
	 * Defaults until init fills them; after that they stay cached for the process.
	 */
	private static String packageName = "";
	private static String apkVersion = "";
	private static int apkVersionCode = 0;
	private static String language = "";
	private static String country = "";
	private static int width = 0;
	private static int height = 0;

	public static void init(Context ctx) {
		// The application context outlives any activity, so the static does not pin one; the given
		// context is used when there is none.
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		packageName = context.getPackageName();
		try {
			// On failure the version stays empty and the code zero, and the error is only logged.
			PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
			apkVersion = pi.versionName;
			apkVersionCode = pi.versionCode;
		} catch (Exception ex) {
			LogUtils.e("Unable to read package info", ex);
		}
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The game runs in landscape: the long side is the width whatever the current rotation.
		width = Math.max(dm.widthPixels, dm.heightPixels);
		// For a 1080x1920 portrait reading this gives width 1920 and height 1080, so getResolution
		// returns "1920x1080".
		height = Math.min(dm.widthPixels, dm.heightPixels);
		// Public as well, so language and country can be refreshed without redoing the rest of
		// init.
		initLanguageFirst();
	}

	public static void initLanguageFirst() {
		Locale locale = Locale.getDefault();
		language = locale.getLanguage();
		country = locale.getCountry();
	}

	private static SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * True on every run until installDCSuccess has stored the flag.
	 */
	public static boolean isNewInstalled() {
		return !prefs().getBoolean(KEY_INSTALL_DC, false);
	}

	public static void installDCSuccess() {
		// commit writes synchronously, so the flag is on disk when the method returns.
		prefs().edit().putBoolean(KEY_INSTALL_DC, true).commit();
	}

	/**
	 * Synchronized so that two first calls cannot each create and store a different key; once
	 * stored, every call returns the same UUID string.
	 */
	public static synchronized String getInstallKey() {
		String key = prefs().getString(KEY_INSTALL_KEY, null);
		if (key == null) {
			key = UUID.randomUUID().toString();
			prefs().edit().putString(KEY_INSTALL_KEY, key).commit();
		}
		return key;
	}

	public static String getPackageName() { return packageName; }
	public static String getApkVersion() { return apkVersion; }
	public static int getApkVersionCode() { return apkVersionCode; }
	/**
	 * Absolute path of the app's private files directory; needs init.
	 */
	public static String getFilesDir() { return context.getFilesDir().getAbsolutePath(); }

	/**
	 * Where the native crash handler writes its *.dmp files.
	 */
	public static String getCrashLogDir() { return getFilesDir() + "/crashlogs"; }

	public static String getLanguage() { return language; }
	public static String getCountry() { return country; }
	public static String getResolution() { return width + "x" + height; }
	public static int getResolutionHeight() { return height; }
	public static String getDeviceModel() { return Build.MODEL; }
	public static String getDeviceName() { return Build.DEVICE; }
	public static String getMachineType() { return Build.PRODUCT; }
	public static String getOsVersion() { return Build.VERSION.RELEASE; }
	public static String getDeviceSerialNumber() { return Build.SERIAL; }
	public static String getCpuAbi() { return Build.CPU_ABI; }
	/**
	 * Only the primary ABI is checked: "armeabi" and "armeabi-v7a" both count as ARM, only the
	 * latter as ARMv7a.
	 */
	public static boolean isCpuArm() { return getCpuAbi().startsWith("armeabi"); }
	public static boolean isCpuArmv7a() { return getCpuAbi().equals("armeabi-v7a"); }
	public static boolean isCpuX86() { return getCpuAbi().startsWith("x86"); }

	public static String getAndroidId() {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null from settings becomes an empty string.
		return id == null ? "" : id;
	}

	public static String getMacAddress() {
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
			// No Wi-Fi service, no connection info, no address or any exception all give an empty
			// string.
			if (info != null && info.getMacAddress() != null) {
				return info.getMacAddress();
			}
		} catch (Exception ex) {
			LogUtils.e("Unable to read the MAC address", ex);
		}
		return "";
	}

	public static String getImei() {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm == null ? null : tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception ex) {
			// Newer systems refuse the device id to ordinary apps.
			return "";
		}
	}

	/**
	 * Without Google Play services there is no advertising id to read, so this is empty.
	 */
	public static String getGoogleId() {
		return "";
	}

	public static boolean isJailbreak() {
		// True as soon as any one of these paths exists.
		String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};
		for (String p : paths) {
			if (new File(p).exists()) {
				return true;
			}
		}
		return false;
	}

	public static int getNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// No active network and a network that is still connecting both count as none.
		if (info == null || !info.isConnected()) {
			return NETWORK_NONE;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
	}
}
