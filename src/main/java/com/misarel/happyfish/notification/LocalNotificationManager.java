/*
 * onStop sets one wake-up alarm eight hours ahead; onResume cancels that alarm and removes any
 * reminder already shown. Both do nothing while ApplicationActivity.mActivity is null. The cancel
 * matches the alarm because alarmIntent builds the same broadcast PendingIntent each time (request
 * code 0, AlarmReceiver). AlarmManager replaces an alarm for an equal PendingIntent, so repeated
 * onStop calls leave one pending alarm. When the alarm fires, AlarmReceiver posts the reminder
 * under NOTIFICATION_ID and reports it to DC.
 */
package com.misarel.happyfish.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.R;
import com.misarel.happyfish.SplashingActivity;
import com.misarel.poseidon.DCProcessor;

/**
 * While the game is in the background, a reminder is scheduled for the player; coming back cancels
 * it. A reminder that fires is shown and reported to DC under its text key.
 */
public class LocalNotificationManager {
	/**
	 * 8 × 60 × 60 × 1000 = 28,800,000 ms; the L suffix makes the product a long.
	 */
	static final long DELAY_MILLIS = 8 * 60 * 60 * 1000L;
	static final String TEXT_KEY = "notification_comeback";
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "reminders";
	private static LocalNotificationManager instance = null;

	public static LocalNotificationManager getInstance() {
		if (instance == null) {
			instance = new LocalNotificationManager();
		}
		return instance;
	}

	private static PendingIntent alarmIntent(Context context) {
		return PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private static AlarmManager alarms(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	public void onStop() {
		Context context = ApplicationActivity.mActivity;
		if (context != null) {
			// RTC_WAKEUP can wake the device. Since API 19, set may deliver the alarm somewhat
			// late.
			alarms(context).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DELAY_MILLIS, alarmIntent(context));
		}
	}

	public void onResume() {
		Context context = ApplicationActivity.mActivity;
		if (context != null) {
			alarms(context).cancel(alarmIntent(context));
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		}
	}

	/**
	 * Static, so the system can create the receiver without an outer instance.
	 */
	public static class AlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder builder;
			// From Android O, a notification needs a channel. Creating a channel with an existing
			// id again just updates that channel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						context.getString(R.string.notification_title), NotificationManager.IMPORTANCE_DEFAULT));
				builder = new Notification.Builder(context, CHANNEL_ID);
			} else {
				builder = new Notification.Builder(context);
			}
			// Tapping opens the launcher activity, so start-up runs its resource checks again.
			PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, SplashingActivity.class),
					PendingIntent.FLAG_IMMUTABLE);
			builder.setSmallIcon(R.drawable.logo)
					.setContentTitle(context.getString(R.string.notification_title))
					.setContentText(context.getString(R.string.notification_comeback))
					.setContentIntent(open)
					.setAutoCancel(true);
			// The same id that onResume cancels, so one reminder at most is shown at a time.
			nm.notify(NOTIFICATION_ID, builder.build());
			DCProcessor.sendNotificationDC(TEXT_KEY);
		}
	}
}
