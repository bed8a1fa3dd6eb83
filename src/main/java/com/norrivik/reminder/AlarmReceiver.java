/*
 * Posts a local reminder notification some seconds after a request. setAlarm schedules a wake-up
 * broadcast to this receiver, with the message and id as extras. When it fires, onReceive shows
 * the message as a notification that opens RootActivity. It then cancels the alarm registered
 * under the same id.
 */
package com.norrivik.reminder;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.norrivik.engine.EngineApp;
import com.norrivik.engine.EngineGlobals;
import com.norrivik.engine.Log;
import com.norrivik.engine.R;
import com.norrivik.engine.RootActivity;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver
{
	private static final String CLASS_TAG = "AlarmReceiver";

	public static final String ALARM_MSG = "AlarmMessageExt";
	public static final String ALARM_ID  = "AlarmMessageId";

	/**
	 * All reminders share this id, so a new notification replaces the one still shown.
	 */
	public static final int NOTIFICATION_ID = 5678646;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle extras = intent.getExtras();

		String msg = extras.getString(ALARM_MSG);
		String id  = extras.getString(ALARM_ID);

		Log.d(CLASS_TAG, String.format("sendNotification(%s)", msg));
		sendNotification(context, msg, id);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent myIntent = new Intent(context, AlarmReceiver.class);
		// The request code and target class match setAlarm's, and PendingIntent matching ignores
		// extras, so this finds and cancels that id's alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id.hashCode(), myIntent, 0);
		alarmManager.cancel(pendingIntent);
	}

	private void sendNotification(Context context, String msg, String pushId)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(context, RootActivity.class);
		notificationIntent.putExtra(ALARM_ID, pushId);

		// Request code 0 is used for every notification, and FLAG_UPDATE_CURRENT replaces the
		// extras, so the pending intent carries the latest id.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		String appName = context.getResources().getString(R.string.notification_title);

		// An empty notification_title resource falls back to the app name.
		if (appName.isEmpty())
		{
			appName = context.getResources().getString(R.string.app_name);
		}

		try
		{
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, EngineApp.NOTIFICATION_CHANNEL_ID)
					.setSmallIcon(R.drawable.ic_stat_onesignal_default)
					.setContentTitle(appName)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
					.setContentText(msg);

			builder.setContentIntent(contentIntent);

			notificationManager.notify(NOTIFICATION_ID, builder.build());
			Log.d(CLASS_TAG, "Notification sent");
		}
		catch (Exception ex)
		{
			com.norrivik.engine.Error.processException(ex);
		}
	}

	public static void setAlarm(String id, String message, int delaySeconds)
	{
		Context context = EngineGlobals.ApplicationInstance;
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// A negative delay puts the trigger time in the past; it is only logged and the alarm is
		// still set.
		calendar.add(Calendar.SECOND, delaySeconds);
		long triggerAtMillis = calendar.getTimeInMillis();
		if (delaySeconds < 0)
			Log.d(CLASS_TAG, String.format("setAlarm - cant set2: %d", delaySeconds));

		Intent myIntent = new Intent(context, AlarmReceiver.class);
		myIntent.putExtra(ALARM_MSG, message);
		myIntent.putExtra(ALARM_ID, id);
		// The id's hashCode is the request code, so calling again with the same id replaces the
		// earlier alarm's message instead of adding a second alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id.hashCode(), myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
		Log.d(CLASS_TAG, String.format("setAlarm - delay: %d", delaySeconds));
	}
}
