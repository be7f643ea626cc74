/*
 * Keeps a device in touch with a build server given by baseUrl. init creates a single shared
 * instance, and startService launches a daemon thread whose run method first uploads a login
 * record, recent logcat output and stored crash logs. After that, every ten seconds it refreshes
 * the proxy setting when enabled and asks for the newest version. A newer version is announced by
 * a dialog posted through the Handler to the thread that created the instance, and accepting it
 * starts DownloadApkTask, which downloads the APK, checks its signature and opens the installer.
 * The volatile isStop flag is how another thread stops the loop.
 */
package com.misarel.poseidon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;

import com.misarel.happyfish.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.UUID;

import org.acra.CrashReportData;
import org.acra.ReportField;
import org.apache.commons.io.FileUtils;

public class BundleHelper implements Runnable {

	static final String TAG = BundleHelper.class.getName();
	static final int SLEEP_INTERVAL = 10000;

	private static BundleHelper instance = null;
	private Context context;
	private Handler uiThreadHandler;
	private String baseUrl;
	/**
	 * Starts true and is cleared only by startService; the polling loop reads it from its own
	 * thread, hence volatile.
	 */
	private volatile boolean isStop;
	/**
	 * Last version already announced, so the ten-second poll pops one dialog per new version
	 * rather than one per poll.
	 */
	private String currentLatest;
	/**
	 * Milliseconds the loop has slept, sent to the server in seconds by getLatestVersion.
	 */
	private int runningTime;
	private String session;
	private boolean proxyEnabled;

	public static BundleHelper getInstance() {
		return instance;
	}

	private BundleHelper(Context app, String baseUrl, boolean enableProxy) {
		this.context = app;
		this.runningTime = 0;
		this.baseUrl = baseUrl;
		this.session = UUID.randomUUID().toString().toUpperCase();
		// A Handler built with no arguments binds to the calling thread's Looper, so the instance
		// must be created on a thread that has one, normally the UI thread, for the dialogs to
		// show there.
		uiThreadHandler = new Handler();
		isStop = true;
		this.proxyEnabled = enableProxy;
		HttpUtils.nativeSetProxy(HttpUtils.getProxyHost(), HttpUtils.getProxyPort());
	}

	/**
	 * Later calls return the first instance and ignore their arguments.
	 */
	public static BundleHelper init(Context app, String baseUrl, boolean enableProxy) throws Exception {
		if (instance != null) {
			return instance;
		}
		else {
			instance = new BundleHelper(app, baseUrl, enableProxy);
			return instance;
		}
	}

	public boolean isServiceStop() {
		return isStop;
	}

	public void startService() {
		if (baseUrl == null || baseUrl.length() <= 0) {
			Log.d(TAG, "Bundle Helper can't be started because no url setting in config");
			return;
		}
		Log.d(TAG, "Starting Bundle Helper, baseUrl=" + baseUrl);

		// Each call starts a new thread; stopService only sets the flag, so the loop ends after
		// its current request and sleep, up to ten seconds later.
		isStop = false;
		Thread thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}

	public void stopService() {
		isStop = true;
	}

	private void processApkVersionUpdate() {
		// Get latest version
		String latest = getLatestVersion();
		// The raw response is compared exactly, so it must match MetaInfo's version string
		// character for character to count as current.
		if (latest != null && !latest.equals(MetaInfo.getApkVersion()) && !latest.equals(currentLatest)) {
			currentLatest = latest;
			Log.d(TAG, "New version coming:" + latest);
			showDownloadDialogInBackground(latest);
			Log.d(TAG, "after pop new version dialog:" + latest);
		}
	}
	
	private void processProxyUpdate() {
		String query = baseUrl + "/get_proxy.php?mac=" + MetaInfo.getMacAddress();
		try {
			String proxy = HttpUtils.stringFromUrl(query);
			proxy = proxy.trim();
			String proxyHost = "";
			int proxyPort = 0;
			int first = proxy.indexOf(':');
			if (first > 0) {
				proxyHost = proxy.substring(0, first);
				proxyPort = Integer.parseInt(proxy.substring(first + 1));
			}
			String oldProxyHost = HttpUtils.getProxyHost();
			int oldProxyPort = HttpUtils.getProxyPort();
			if (!proxyHost.equals(oldProxyHost) || proxyPort != oldProxyPort) {
				HttpUtils.setProxy(proxyHost, proxyPort);
			}
		}
		catch (Exception e) {
			LogUtils.e("Unable to get proxy", e);
		}
	}

	@Override
	public void run() {
		// Send login info
		sendLoginInfo();
		submitLogcatInfo();
		submitCrashLog();

		// Reset on each start so a version announced in an earlier run can be announced again.
		this.currentLatest = null;
		while (!isStop) {
			if (proxyEnabled) {
				processProxyUpdate();
			}
			processApkVersionUpdate();
			try {
				Thread.sleep(SLEEP_INTERVAL);
			}
			catch (Exception e) {
				// No action needed
			}
			// After three loops this is 30000, reported as time=30. An interrupted sleep is
			// ignored and the loop goes on until isStop is set.
			runningTime += SLEEP_INTERVAL;
		}
	}

	private void showDownloadDialogInBackground(final String version) {
		uiThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("New version arrival")
					.setMessage("New version '" + version + "' has been built, do you want to download it?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							openIntentToDownload(version);
						}
					})
					.setNegativeButton("No", null)
					.show();
			}
		});
	}

	/**
	 * Returns "" if encoding fails, so the parameter is sent empty rather than the call failing.
	 */
	static String urlEncode(String str) {
		String result = "";
		try {
			result = URLEncoder.encode(str, "utf-8");
		}
		catch (Exception e) {
			// No need to handle
		}
		return result;
	}

	public void sendLoginInfo() {
		// Only machine type, device name and model are URL-encoded; the MAC address is sent both
		// as mac and as hw.udid. The server's answer is ignored.
		String query = baseUrl + "/create_udid.php" 
			+ "?project=" + MetaInfo.getPackageName()
			+ "&mac=" + MetaInfo.getMacAddress() 
			+ "&version="+MetaInfo.getApkVersion()
			+ "&hw.udid=" + MetaInfo.getMacAddress()
			+ "&os.language=" + MetaInfo.getLanguage()
			+ "&hw.machine=" + urlEncode(MetaInfo.getMachineType())
			+ "&user.deviceName=" + urlEncode(MetaInfo.getDeviceName())
			+ "&os.version=" + MetaInfo.getOsVersion()
			+ "&os.isJailbreak=" + (MetaInfo.isJailbreak() ? 1 : 0)
			+ "&hw.model=" + urlEncode(MetaInfo.getDeviceModel())
			+ "&os.countrycode=" + MetaInfo.getCountry();
			
		try {
			HttpUtils.stringFromUrl(query);
		}
		catch (IOException e) {
			LogUtils.e("Unable to sendLoginInfo to " + query, e);
		}
	}

	public String getLatestVersion() {
		String query = baseUrl + "/latestversion_session.php" 
			+ "?project=" + MetaInfo.getPackageName()
			+ "&session=" + session
			+ "&mac=" + MetaInfo.getMacAddress()
			+ "&version=" + MetaInfo.getApkVersion()
			+ "&time=" + runningTime/1000;

		// Returns the raw response body, or null on any failure, which makes
		// processApkVersionUpdate skip this poll.
		try {
			return HttpUtils.stringFromUrl(query);
		}
		catch (Exception e) {
			LogUtils.e("Unable to download latest version from " + query, e);
		}
		return null;
	}

	public static String getSDCardRoot() {
		// Null unless external storage is mounted read-write.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		else {
			return null;
		}
	}

	private String getSDCardPath() {
		// The app's own folder on the SD card, not the shared root, where any app may write.
		File appDir = context.getExternalFilesDir(null);
		String sdRoot = appDir == null ? null : appDir.getAbsolutePath();
		// Falls back to MetaInfo's files directory when getExternalFilesDir returns null or an
		// empty path.
		if (sdRoot == null || sdRoot.length() == 0) {
			sdRoot = MetaInfo.getFilesDir(); 
		}
		return sdRoot + "/tmp/poseidon";
	}

	private static void showDialog(Context context, String title, String msg) {
		new AlertDialog.Builder(context)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(title)
			.setMessage(msg)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
	}

	private void openIntentToDownload(String version) {
		File extDir = new File(getSDCardPath());
		// mkdirs creates the whole ".../tmp/poseidon" chain; if that fails, nothing is downloaded.
		if (!extDir.exists() && !extDir.mkdirs()) {
			showDialog(context, "New version download failure", "Unable to mkdir temp folders for downloading");
		}
		else {
			String apkPath = getSDCardPath() + "/" + MetaInfo.getPackageName() + ".apk";
			// For package com.x and version 1.2 this is baseUrl + "/projects/com.x/1.2/com.x.apk",
			// saved as com.x.apk in the temp folder.
			String latestApkUrl = baseUrl + "/projects/" + MetaInfo.getPackageName() + "/" + version + "/" + MetaInfo.getPackageName() + ".apk"; 
			try {
				// Runs from the dialog's click handler on the UI thread, where AsyncTask.execute
				// must be called; the download itself happens in doInBackground.
				new DownloadApkTask(context, latestApkUrl, apkPath).execute();
			}
			catch (Exception e) {
				LogUtils.e("Unable to download version apk file from " + latestApkUrl, e);
			}
		}
	}

	static class DownloadApkTask extends AsyncTask<String, Integer, Boolean> {
		private Context context;
		private String url;
		private String file;

		public DownloadApkTask(Context c, String url, String file) {
			this.context = c;
			this.url = url;
			this.file = file;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				HttpUtils.downloadFromUrl(url, file);
				// Only an APK signed with this app's own certificate goes to the installer.
				PackageManager pm = context.getPackageManager();
				PackageInfo apk = pm.getPackageArchiveInfo(file, PackageManager.GET_SIGNATURES);
				PackageInfo self = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
				// Arrays.equals needs the same certificates in the same order; a file that is not
				// a valid APK gives a null PackageInfo and is rejected.
				if (apk == null || apk.signatures == null || !Arrays.equals(apk.signatures, self.signatures)) {
					throw new IOException(file + " is not signed with this app's certificate");
				}
				return true;
			}
			catch (Exception e) {
				LogUtils.e("Unable to download latest version apk", e);
				return false;
			}
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		/**
		 * Runs on the UI thread; the ACTION_VIEW intent with the package-archive MIME type hands
		 * the file to the system installer, and a false result shows the failure dialog instead.
		 */
		protected void onPostExecute(Boolean result) {
			if (result) {
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(file)), "application/vnd.android.package-archive");
				context.startActivity(intent);
			}
			else {
				showDialog(context, "New version download failure", "Unable to download apk from " + url);
			}
		}
	}

	private void submitLogcatInfo() {
		// Get logcat info
		byte[] contents = null;
		// Without READ_LOGS granted, nothing is collected or sent.
		if (context.getPackageManager().checkPermission(android.Manifest.permission.READ_LOGS, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		Process process = null;
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// -t 400 dumps the last 400 lines with timestamps and exits, so the read loop ends at
			// end of stream.
			process = Runtime.getRuntime().exec(new String[] {"logcat", "-t", "400", "-v", "time"});
			InputStream instream = process.getInputStream();
			int len = 0;
			byte[] buf = new byte[4096];
			while ((len = instream.read(buf)) > 0) {
				bout.write(buf, 0, len);
			}
			contents = bout.toByteArray();
			bout.close();
		}
		catch (IOException e) {
			LogUtils.e("Unable to get logcat info", e);
			return;
		}
		finally {
			// Also closes the process's streams.
			if (process != null) {
				process.destroy();
			}
		}

		// Post data
		long time = System.currentTimeMillis() / 1000;
		// The upload is named helog.<seconds since epoch>.log after the current time.
		String query = baseUrl + "/log.php" 
			+ "?project=" + MetaInfo.getPackageName()
			+ "&mac=" + MetaInfo.getMacAddress()
			+ "&version=" + MetaInfo.getApkVersion()
			+ "&file=helog." + time + ".log";
		try {
			HttpUtils.stringFromPost(query, contents);
		}
		catch (Exception e) {
			LogUtils.e("Unable to post logcat info to " + query, e);
		}
	}

	private void submitCrashLog() {
		submitJavaCrashLog();
		submitNativeCrashLog();
	}


	/**
	 * Names the upload java.crash.<seconds> after the report's RFC 3339 crash date, and takes
	 * package and version from the report rather than from MetaInfo. Failures propagate to the
	 * caller.
	 */
	public void sendJavaCrashLog(CrashReportData report) throws Exception {
		String crashDate = report.getProperty(ReportField.USER_CRASH_DATE);
		Time t = new Time();
		t.parse3339(crashDate);
		long time = t.toMillis(true) / 1000;
		String version = report.getProperty(ReportField.APP_VERSION_NAME);
		String packageName = report.getProperty(ReportField.PACKAGE_NAME);
		String fileName = "java.crash." + time + ".log";
		String mac = MetaInfo.getMacAddress();
		String stackTrace = report.getProperty(ReportField.STACK_TRACE);
		String query = baseUrl + "/log.php" 
			+ "?project=" + packageName
			+ "&mac=" + mac
			+ "&version=" + version
			+ "&file=" + fileName;
		HttpUtils.stringFromPost(query, stackTrace.getBytes("utf-8"));
		Log.d(TAG, "Success to send trace log to url [BUNDLE HELPER]");
	}
	
	/**
	 * Each ".stacktrace" file in the files directory is loaded as a crash report and sent; a
	 * failure on one file is logged and the rest still go.
	 */
	private void submitJavaCrashLog() {
		File file = new File(MetaInfo.getFilesDir());
		File[] listOfFiles = file.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".stacktrace");
			}
		});
		if (listOfFiles == null) {
			return;
		}

		for (File f : listOfFiles) {
			FileInputStream fin = null;
			try {
				CrashReportData report = new CrashReportData();
				fin = new FileInputStream(f);
				report.load(fin);
				fin.close();
				// Cleared after closing so the finally block closes only a stream left open by an
				// exception.
				fin = null;

				sendJavaCrashLog(report);
			}
			catch (Exception e) {
				LogUtils.e("Unable to handle stacktrace file:" + f.getName(), e);
			}
			finally {
				if (fin != null) {
					try {
						fin.close();
					}
					catch (Exception e) {}
				}
			}
		}
	}

	private void submitNativeCrashLog() {
		// Every entry in the crash log directory is posted as raw bytes, named after its
		// last-modified time in seconds; listFiles gives null when the directory is missing.
		File file = new File(MetaInfo.getCrashLogDir());
		File[] listOfFiles = file.listFiles();
		if (listOfFiles == null) {
			return;
		}
		for (File f : listOfFiles) {
			long time = f.lastModified() / 1000;
			String query = baseUrl + "/log.php" 
				+ "?project=" + MetaInfo.getPackageName()
				+ "&mac=" + MetaInfo.getMacAddress()
				+ "&version=" + MetaInfo.getApkVersion()
				+ "&file=android.crash." + time + ".log";
			try {
				byte[] content = FileUtils.readFileToByteArray(f);
				HttpUtils.stringFromPost(query, content);
			}
			catch(Exception e) {
				LogUtils.e("Unable to upload crash dump to " + query, e);
			}
		}
	}

}
