/*
 * Tests the delegates behind ReportSystem. Every report call fans out to a log delegate, Adjust,
 * Facebook app events, Firebase Analytics, Flurry and Parse analytics, and each test checks what
 * one of them recorded. start resets all recorders, fixes ANDROID_ID and launches EngineActivity,
 * which sets up the report system. It then clears logs so only the test's own calls are seen. The
 * number passed with each event is its type, and types 50 and 100 change how some delegates handle
 * an event.
 */
package com.norrivik.engine.report;

import static org.junit.Assert.*;

import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.adjust.sdk.Adjust;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.norrivik.engine.EngineActivity;
import com.norrivik.engine.EngineApp;
import com.norrivik.engine.EngineGlobals;
import com.norrivik.engine.EngineLog;
import com.parse.ParseAnalytics;
import com.parse.ParseBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReportDelegatesTest
{
	private ActivityController<EngineActivity> game;
	private ReportSystem rs;

	@Before
	public void start()
	{
		Adjust.reset();
		AppEventsLogger.clearLoggedEvents();
		FirebaseAnalytics.reset();
		FlurryAgent.reset();
		ParseBackend.reset();
		Settings.Secure.putString(EngineGlobals.ApplicationInstance.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		game = Robolectric.buildActivity(EngineActivity.class).setup();
		rs = EngineGlobals.ApplicationInstance.mReportSystem;
		ShadowLog.clear();
	}

	@After
	public void end()
	{
		if (game != null)
			game.pause().stop().destroy();
	}

	/**
	 * Pairs up alternating keys and values. An odd count throws, because kv[i + 1] is read past
	 * the end.
	 */
	private static Map<String, String> map(String... kv)
	{
		Map<String, String> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void logDelegateWritesEveryCall()
	{
		// Each of the four calls is written as one log line, in the order the calls are made.
		rs.logEvent("a", 50);
		rs.logTimedEventWithParameters("b", 0, map("x", "1"));
		rs.setUserProperty("user_id", "u");
		rs.setGDPRConsent(true);
		assertEquals(Arrays.asList("Event: a, type: 50", "Timed event: b, type: 0, params: {x=1}",
			"Set user property: user_id=u", "GDPR consent: true"), ReportSystemTest.logs("[Statistics]"));
	}

	@Test
	public void adjustTracksConfiguredEventsUnderTheirTokens()
	{
		assertEquals("apptoken0000", Adjust.getConfig().getAppToken());
		assertArrayEquals(new long[] {1, 11, 22, 33, 44}, Adjust.getConfig().getAppSecret());
		rs.logEvent("video_shown", 0);
		// Only events with a configured token are tracked, so the unmapped event adds nothing.
		rs.logEvent("unmapped", 0);
		assertEquals("[tokvideo]", Adjust.getTrackedEvents().toString());
	}

	@Test
	public void adjustRevenueLevelMissionsUserIdAndDeepLink() throws Exception
	{
		rs.logEventWithParameters("purchase_info", 100, map("price", "1.99", "currencyCode", "USD"));
		rs.logEventWithParameters("level", 0, map("level_number", "6"));
		rs.logEventWithParameters("level", 0, map("level_number", "5"));
		rs.logEventWithParameters("play_mission", 0, map("world_mission_id", "3_12"));
		rs.logEventWithParameters("play_mission", 0, map("world_mission_id", "3_12", "reason", "defeat"));
		rs.logEventWithParameters("play_mission", 0, map("world_mission_id", "3_12", "reason", "quit"));
		// purchase_info is tracked with its revenue 1.99 in USD. Level 6 adds toklevel6 and
		// toklevel, while level 5 adds only toklevel. A mission without a reason adds tokworld3
		// for world 3 and tokwin312 for mission 3_12. With defeat or quit as the reason, only
		// tokworld3 is added.
		assertEquals("[tokpurchase revenue 1.99 USD, toklevel6, toklevel, toklevel, tokworld3, tokwin312, tokworld3, tokworld3]",
			Adjust.getTrackedEvents().toString());
		rs.setUserProperty("user_id", "u7");
		rs.setUserProperty("age", "9");
		// Only user_id becomes a session callback parameter; age is dropped.
		assertEquals(map("user_id", "u7"), Adjust.getSessionCallbackParameters());
		Adjust.deliverDeeplink(Uri.parse("td://deep?m=1"));
		// A deep link delivered by Adjust reaches the engine as the start URL asynchronously, so
		// the test waits for it.
		assertTrue(EngineLog.await("NativeEngineCallbacks.onSetStartUrl(td://deep?m=1)"));
	}

	@Test
	public void facebookLogsBetweenResumeAndPause()
	{
		// Events logged while the activity is paused are dropped, so only x is recorded.
		rs.logEvent("x", 0);
		game.pause();
		rs.logEvent("y", 0);
		game.resume();
		assertEquals("[x {}]", AppEventsLogger.getLoggedEvents().toString());
	}

	@Test
	public void facebookPurchaseLevelCumulativeAndConsent()
	{
		rs.logEventWithParameters("purchase_info", 100, map("price", "1.99", "currencyCode", "USD", "sku", "gems"));
		rs.logEventWithParameters("level", 0, map("level_number", "6"));
		rs.logEventWithParameters("coins", 50, map("cummulitive", "5", "a", "b"));
		// purchase_info produces the standard purchase event, with value, currency and content id,
		// plus the raw event. level produces level-achieved plus the raw event. For the type 50
		// coins event, cummulitive becomes a value of 5.0 and is removed from the parameters.
		assertEquals("[fb_mobile_purchase value 1.99 {fb_content_id=gems, fb_currency=USD}, "
			+ "purchase_info {currencyCode=USD, price=1.99, sku=gems}, fb_mobile_level_achieved {fb_level=6}, "
			+ "level {level_number=6}, coins value 5.0 {a=b}]", AppEventsLogger.getLoggedEvents().toString());
		FacebookSdk.setAdvertiserIDCollectionEnabled(false);
		FacebookSdk.setAutoLogAppEventsEnabled(false);
		// Consent turns both advertiser-id collection and automatic event logging on, and
		// withdrawing it turns both off.
		rs.setGDPRConsent(true);
		assertTrue(FacebookSdk.getAdvertiserIDCollectionEnabled() && FacebookSdk.getAutoLogAppEventsEnabled());
		rs.setGDPRConsent(false);
		assertFalse(FacebookSdk.getAdvertiserIDCollectionEnabled() || FacebookSdk.getAutoLogAppEventsEnabled());
	}

	@Test
	public void firebaseSendsConfiguredTypesAsNumbers()
	{
		rs.logEventWithParameters("level", 0, map("level_number", "6", "time", "1.5", "result", "win"));
		Bundle p = FirebaseAnalytics.getLoggedEvents().get(0).params;
		// The level event is configured so level_number is sent as an int and time as a double.
		// result is not configured and stays a string.
		assertEquals(6, p.get("level_number"));
		assertEquals(1.5, p.get("time"));
		assertEquals("win", p.get("result"));
	}

	@Test
	public void firebaseUntypedEventsUserAndScreen()
	{
		rs.logEventWithParameters("shop", 0, map("level_number", "6"));
		// shop has no configured types, so level_number stays the string "6".
		assertEquals("6", FirebaseAnalytics.getLoggedEvents().get(0).params.get("level_number"));
		rs.setUserProperty("user_id", "u7");
		rs.setUserProperty("age", "9");
		// user_id becomes the Firebase user id, and other properties go to the user properties.
		assertEquals("u7", FirebaseAnalytics.getUserId());
		assertEquals(map("age", "9"), FirebaseAnalytics.getUserProperties());
		rs.setScreen("map");
		// setScreen posts its work to the main thread, so idling is needed. The screen class is
		// the activity's simple name.
		ShadowLooper.idleMainLooper();
		assertEquals("map", FirebaseAnalytics.getCurrentScreen());
		assertEquals("EngineActivity", FirebaseAnalytics.getCurrentScreenClass());
	}

	@Test
	public void flurrySessionAndEvents()
	{
		// The Flurry session is opened when the activity starts and closed when it is destroyed.
		// game is nulled afterwards so end() does not destroy it twice.
		assertTrue(FlurryAgent.isSessionActive());
		assertEquals("FLURRY_KEY_PLACEHOLDER", FlurryAgent.getApiKey());
		rs.logEvent("x", 0);
		assertEquals("x {}", FlurryAgent.getEvents().get(0).toString());
		game.pause().stop().destroy();
		game = null;
		assertFalse(FlurryAgent.isSessionActive());
	}

	@Test
	public void flurryParametersTypesAndTimedEvents()
	{
		rs.logEventWithParameters("a", 0, map("k", "v"));
		rs.logEventWithParameters("b", 50, map("cummulitive", "5", "k", "v"));
		rs.logEventWithParameters("c", 100, map("k", "v"));
		rs.logTimedEventWithParameters("t", 0, map("k", "v"));
		rs.logEndTimedEvent("t", 0);
		// The type 100 event c is not sent. cummulitive is removed from b, and timed events and
		// their ends are recorded separately.
		assertEquals("[a {k=v}, b {k=v}, timed t {k=v}, end timed t {}]", FlurryAgent.getEvents().toString());
	}

	@Test
	public void parseGetsEventsWithTheDeviceId()
	{
		String id = EngineApp.getDeviceId_2();
		rs.logEventWithParameters("a", 0, map("k", "v"));
		rs.logEventWithParameters("b", 50, map("cummulitive", "5", "k", "v"));
		rs.logEventWithParameters("c", 100, map("k", "v"));
		List<ParseAnalytics.Event> events = ParseAnalytics.getEvents();
		// Parse receives the type 0 and 50 events but not the type 100 one. Each event gets
		// deviceId added and cummulitive removed.
		assertEquals(2, events.size());
		assertEquals("a", events.get(0).getName());
		assertEquals(map("k", "v", "deviceId", id), events.get(0).getDimensions());
		assertEquals(map("k", "v", "deviceId", id), events.get(1).getDimensions());
	}
}
