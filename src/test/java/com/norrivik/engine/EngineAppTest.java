/*
 * Exercises EngineApp's static services: module start and main-activity tracking, config strings,
 * locale mapping and the persisted device id. It also covers paths and network state, network
 * callbacks posted to the GL thread, toasts, the clipboard and reminders. Tests needing a running
 * game call startGame, and tearDown destroys it so later tests begin without one.
 */
package com.norrivik.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.adjust.sdk.Adjust;
import com.norrivik.reminder.AlarmReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class EngineAppTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<EngineActivity> game;

	private void startGame()
	{
		game = Robolectric.buildActivity(EngineActivity.class).setup();
	}

	@After
	public void tearDown()
	{
		if (game != null)
			game.pause().stop().destroy();
	}

	@Test
	public void aGameRelaunchedFromHistoryStartsTheModulesAndIsDroppedWhenDestroyed()
	{
		Adjust.reset();
		// Even a launch from history must start the modules, and destroying the activity then
		// unregisters it as main activity.
		game = Robolectric.buildActivity(EngineActivity.class, new Intent(app, EngineActivity.class).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).setup();
		assertTrue(Adjust.isStarted());
		assertSame(game.get(), EngineGlobals.getMainActivity());
		game.pause().stop().destroy();
		game = null;
		assertNull(EngineGlobals.getMainActivity());
	}

	@Test
	public void configStrings()
	{
		assertEquals("Norrivik", EngineApp.getConfigString("app_name"));
		assertEquals("market://details?id=com.norrivik.engine", EngineApp.getConfigString("RateMeUrl"));
		// Unknown keys give an empty string, not null.
		assertEquals("", EngineApp.getConfigString("no_such_string"));
		EngineApp own = EngineGlobals.ApplicationInstance;
		// Swaps in an application with another package name, restored in finally; the rate-me link
		// then follows that package, and the key lookup ignores case.
		EngineGlobals.ApplicationInstance = new EngineApp()
		{
			@Override
			public String getPackageName()
			{
				return "com.norrivik.amazon";
			}
		};
		try
		{
			assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.norrivik.amazon", EngineApp.getConfigString("ratemeurl"));
		}
		finally
		{
			EngineGlobals.ApplicationInstance = own;
		}
	}

	@Test
	public void languageAndCountryFollowTheLocale()
	{
		// Chinese is told apart by script, "in" is reported as "id", a bare "ru" takes its own
		// country, and the numeric region in b+es+419 is reported as MX.
		String[][] cases = {{"b+zh+Hant+TW", "zh-hant", "TW"}, {"zh-rCN", "zh-hans", "CN"}, {"in-rID", "id", "ID"},
				{"ru", "ru", "RU"}, {"b+es+419", "es", "MX"}, {"en-rGB", "en", "GB"}};
		for (String[] c : cases)
		{
			// The leading + adds to the current qualifiers, and app.onCreate is run again so the
			// values are recomputed for the new locale.
			RuntimeEnvironment.setQualifiers("+" + c[0]);
			app.onCreate();
			assertEquals(c[0], c[1], EngineApp.getCurrentLanguage());
			assertEquals(c[0], c[2], EngineApp.getCurrentCountryCode());
		}
	}

	@Test
	public void deviceIdIsANameUuidOfAndroidIdAndKept() throws Exception
	{
		// mUuid is a static cache; clearing it by reflection forces the next call to consult
		// storage and ANDROID_ID again.
		Field cache = EngineApp.class.getDeclaredField("mUuid");
		cache.setAccessible(true);
		cache.set(null, null);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		String id = EngineApp.getDeviceId_2();
		// The id is the name-based (MD5, version 3) UUID of the ANDROID_ID's UTF-8 bytes.
		assertEquals(UUID.nameUUIDFromBytes("a1b2c3".getBytes(StandardCharsets.UTF_8)).toString(), id);
		assertEquals(id, EngineApp.getDeviceId_2());
		// It is also stored in the device_id.xml preferences, which win over a changed ANDROID_ID
		// once the cache is cleared.
		assertEquals(id, app.getSharedPreferences("device_id.xml", 0).getString("device_id", null));
		cache.set(null, null);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "d4e5f6");
		assertEquals(id, EngineApp.getDeviceId_2());

		// the known broken ANDROID_ID: the telephony device id instead
		cache.set(null, null);
		// Preferences are cleared too; otherwise the stored id would be returned and the telephony
		// fallback never reached.
		app.getSharedPreferences("device_id.xml", 0).edit().clear().commit();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		assertEquals(UUID.nameUUIDFromBytes("356938035643809".getBytes(StandardCharsets.UTF_8)).toString(), EngineApp.getDeviceId_2());
		cache.set(null, null);
	}

	@Test
	public void appIdDirAndNetwork()
	{
		assertEquals(app.getPackageName(), EngineApp.getAppId());
		assertEquals(app.getFilesDir().toString(), EngineApp.getAppDirPath());
		assertTrue(EngineApp.isNetworkAvailable());
		// A null active network info counts as no network.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(EngineApp.isNetworkAvailable());
	}

	@Test
	public void networkChangesReachTheEngineOnTheGlThread() throws Exception
	{
		startGame();
		EngineApp.registerNetworkCallback();
		// Running the looper makes sure anything registerNetworkCallback posted to the main thread
		// has happened before the callback is read.
		ShadowLooper.idleMainLooper();
		ConnectivityManager.NetworkCallback callback = shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().iterator().next();
		Network network = ShadowNetwork.newInstance(1);
		callback.onAvailable(network);
		// The engine calls arrive on the GL thread, so await polls instead of checking right away.
		assertTrue(EngineLog.await("EngineApp.networkConnected()"));
		callback.onLost(network);
		assertTrue(EngineLog.await("EngineApp.networkDisconnected()"));
	}

	@Test
	public void showToastOnTheTopActivity()
	{
		startGame();
		// The toast is posted to the UI thread and exists only after the looper runs.
		EngineApp.showToast("Saved");
		ShadowLooper.idleMainLooper();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void copyTextToClipboardOnlyWhileTheGameExists()
	{
		ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
		// Before any game exists the copy is dropped, so the clipboard stays empty.
		EngineApp.copyTextToClipboard("early");
		ShadowLooper.idleMainLooper();
		assertFalse(clipboard.hasPrimaryClip());
		startGame();
		EngineApp.copyTextToClipboard("code-42");
		ShadowLooper.idleMainLooper();
		assertEquals("code-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void reminderSetsAnAlarmThatShowsTheNotification() throws Exception
	{
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		long now = System.currentTimeMillis();
		// The argument is id;text;delay-in-seconds;, so 3600 gives a wake-up alarm one hour out,
		// bracketed by the times taken before and after the call.
		EngineApp.startReminder("7;Come back;3600;");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue(alarm.triggerAtTime >= now + 3600_000L && alarm.triggerAtTime <= System.currentTimeMillis() + 3600_000L);
		assertEquals("7", shadowOf(alarm.operation).getSavedIntent().getStringExtra(AlarmReceiver.ALARM_ID));

		// Firing the alarm's PendingIntent shows a notification on the td_notif channel whose tap
		// intent carries the same id. The test then expects no alarm left scheduled.
		alarm.operation.send();
		ShadowLooper.idleMainLooper();
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		Notification n = shadowOf(nm).getNotification(AlarmReceiver.NOTIFICATION_ID);
		assertEquals("Norrivik", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come back", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("td_notif", n.getChannelId());
		assertNotNull(nm.getNotificationChannel("td_notif"));
		assertEquals("7", shadowOf(n.contentIntent).getSavedIntent().getStringExtra(AlarmReceiver.ALARM_ID));
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// Input without semicolons throws while parsing and schedules nothing.
		assertThrows(StringIndexOutOfBoundsException.class, () -> EngineApp.startReminder("7 Come back 3600"));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
