package com.atlassian.jconnect.droid;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.Time;
import android.util.Log;
import android.widget.EditText;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.annotation.ReportsCrashes;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the JIRA Mobile Connect client (its server is not here). init turns ACRA's crash
 * handling on for the application, with the configuration given or its class's annotation; the
 * feedback form is a plain dialog whose sent texts are kept in sentFeedback, with the user id and
 * custom fields they went with.
 */
public class Api {
	public interface FeedbackListener {
		/** state 0: the feedback was sent. */
		void onFeedbackSent(int state);
	}

	private static final Map<String, String> customFields = new LinkedHashMap<String, String>();
	public static final List<String> sentFeedback = new ArrayList<String>();
	public static String userId = null;

	public static void init(Application app) {
		init(app, app.getClass().getAnnotation(ReportsCrashes.class));
	}

	public static void init(Application app, ReportsCrashes config) {
		// ACRA passes each crash on to the handler it found; an Android runtime always has one,
		// a plain JVM host has none.
		if (Thread.getDefaultUncaughtExceptionHandler() == null) {
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread t, Throwable e) {
					e.printStackTrace();
				}
			});
		}
		// ACRA 4.2.3 reads its configuration only from the application class's annotation: set
		// what ACRA.init sets, with the given configuration, and start ACRA.
		try {
			Time start = new Time();
			start.setToNow();
			setAcraField("mAppStartDate", start);
			setAcraField("mApplication", app);
			setAcraField("mReportsCrashes", config);
			Method initAcra = ACRA.class.getDeclaredMethod("initAcra");
			initAcra.setAccessible(true);
			initAcra.invoke(null);
		} catch (Exception e) {
			Log.w(ACRA.LOG_TAG, "Error :", e);
		}
	}

	private static void setAcraField(String name, Object value) throws Exception {
		Field f = ACRA.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	public static void uninit() {
		ErrorReporter.getInstance().disable();
	}

	public static void setCustomField(String key, String value) {
		customFields.put(key, value);
	}

	public static void setUserId(String id) {
		userId = id;
	}

	public static void showFeedback(Context context, final FeedbackListener listener) {
		final EditText text = new EditText(context);
		new AlertDialog.Builder(context)
				.setTitle("Contact us")
				.setView(text)
				.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sentFeedback.add(userId + " " + customFields + ": " + text.getText());
						listener.onFeedbackSent(0);
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}
}
