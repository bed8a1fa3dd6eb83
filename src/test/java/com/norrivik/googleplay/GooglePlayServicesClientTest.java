/*
 * Tests the Google Play services client through a running engine activity. Before each test the
 * sign-in, availability, achievements and games classes are reset, the activity starts, and the
 * sign-in screen opened by its first resume is kept. open finds and sets up the screens the game
 * started, and answer feeds a screen's result back to the game. The client's replies are read from
 * EngineLog as OnSuccess, OnCancel or OnFailed with the request id.
 */
package com.norrivik.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.AchievementsActivity;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.GamesClient;
import com.norrivik.engine.EngineActivity;
import com.norrivik.engine.EngineApp;
import com.norrivik.engine.EngineLog;
import com.norrivik.engine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayServicesClientTest
{
	/**
	 * The token part of a successful answer, matching the values that signIn supplies.
	 */
	private static final String TOKEN = "{\"token\" : \"tok\", \"auth_code\" : \"code\"}";

	private ActivityController<EngineActivity> game;
	private GooglePlayServicesClient client;
	/** The sign-in screen the game's first resume opened. */
	private GoogleSignInActivity resumeScreen;

	@Before
	public void setUp()
	{
		GoogleSignIn.reset();
		GoogleApiAvailability.reset();
		AchievementsClient.reset();
		GamesClient.reset();
		game = Robolectric.buildActivity(EngineActivity.class).setup();
		client = ((EngineApp) RuntimeEnvironment.getApplication()).mGoogleClient;
		// Taken here so that later open calls don't return this screen by mistake.
		resumeScreen = open(GoogleSignInActivity.class);
	}

	@After
	public void tearDown()
	{
		game.pause().stop().destroy();
	}

	/** The next screen of that class the game started, set up; null if none. */
	private static <T extends Activity> T open(Class<T> screen)
	{
		// Idles first so that screens started by posted work are recorded.
		ShadowLooper.idleMainLooper();
		Intent intent;
		// Consumes and skips started activities of other classes; returns null when no activity of
		// this class remains.
		do
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (intent != null && !intent.getComponent().getClassName().equals(screen.getName()));
		return intent == null ? null : Robolectric.buildActivity(screen, intent).setup().get();
	}

	private void answer(Activity screen)
	{
		// Passes the screen's own intent as the request, so the game can match the result to what
		// it started.
		shadowOf(game.get()).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	private void answer(Activity screen, int resultCode)
	{
		// Sets only a result code, so the game receives no data intent.
		screen.setResult(resultCode);
		screen.finish();
		answer(screen);
	}

	private static void signIn(GoogleSignInActivity screen)
	{
		screen.signIn("g1", "Ann", "https://photos.example/p/a.png", "tok", "code");
	}

	private void login(int id)
	{
		client.login(id);
		GoogleSignInActivity screen = open(GoogleSignInActivity.class);
		signIn(screen);
		answer(screen);
	}

	private static void assertCalled(String call)
	{
		assertTrue(EngineLog.calls().toString(), EngineLog.calls().contains(call));
	}

	@Test
	public void checkLoginAndLogin()
	{
		client.checkLogin(1);
		// Before sign-in the check succeeds, reporting false and empty strings.
		assertCalled("GooglePlayServicesClient.OnSuccess(1, {\"check_login\" : false, \"token\" : \"\", \"auth_code\" : \"\"})");
		login(2);
		assertCalled("GooglePlayServicesClient.OnSuccess(2, " + TOKEN + ")");
		// After login, the games client shows popups over the game's root layout.
		assertEquals(R.id.game_root_layout, GamesClient.getViewForPopups().getId());
		client.checkLogin(3);
		assertCalled("GooglePlayServicesClient.OnSuccess(3, {\"check_login\" : true, \"token\" : \"tok\", \"auth_code\" : \"code\"})");
	}

	@Test
	public void loginCancelledFailedOrUnavailable()
	{
		client.login(4);
		GoogleSignInActivity screen = open(GoogleSignInActivity.class);
		screen.cancel();
		answer(screen);
		assertCalled("GooglePlayServicesClient.OnCancel(4)");
		client.login(5);
		// RESULT_FIRST_USER becomes OnFailed with code 1 and an empty message.
		answer(open(GoogleSignInActivity.class), Activity.RESULT_FIRST_USER);
		assertCalled("GooglePlayServicesClient.OnFailed(5, 1, )");
		// With services missing, login fails at once with 100, opens no sign-in screen and shows a
		// dialog.
		GoogleApiAvailability.setAvailability(ConnectionResult.SERVICE_MISSING);
		client.login(6);
		assertCalled("GooglePlayServicesClient.OnFailed(6, 100, Google play services unavailable)");
		assertNull(open(GoogleSignInActivity.class));
		assertNotNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void logoutStopsSilentSignInOnResume()
	{
		login(1);
		client.logout(7);
		// The logout answer comes through the looper, so idle before checking.
		ShadowLooper.idleMainLooper();
		assertCalled("GooglePlayServicesClient.OnSuccess(7, {})");
		assertNull(GoogleSignIn.getLastSignedInAccount(game.get()));
		// After logout, resuming no longer starts a sign-in screen.
		game.pause().resume();
		assertNull(open(GoogleSignInActivity.class));
	}

	@Test
	public void playerInformation()
	{
		client.getPlayerInformation(9);
		// Before login the expected code is 4.
		assertCalled("GooglePlayServicesClient.OnFailed(9, 4, Player is not signed in)");
		login(1);
		client.getPlayerInformation(8);
		assertCalled("GooglePlayServicesClient.OnSuccess(8, {\"id\" : \"g1\", \"Name\" : \"Ann\", \"Picture\" : {\"url\" : \"https://photos.example/p/a.png\"}})");
	}

	@Test
	public void resumeOpensSignInAnsweredWithLoginId()
	{
		assertNotNull(resumeScreen);
		signIn(resumeScreen);
		answer(resumeScreen);
		// Sign-ins started on resume answer under id 10001.
		assertCalled("GooglePlayServicesClient.OnSuccess(10001, " + TOKEN + ")");
	}

	@Test
	public void resumeStopsAfterCancel()
	{
		// A cancel on the resume screen ends resume sign-in. The next resume opens nothing, and
		// nothing reaches the engine.
		answer(resumeScreen, Activity.RESULT_CANCELED);
		game.pause().resume();
		assertNull(open(GoogleSignInActivity.class));
		assertFalse(EngineLog.calls().toString(), EngineLog.calls().toString().contains("GooglePlayServicesClient"));
	}

	@Test
	public void resumeStopsAfterTwoAttempts()
	{
		// After two failures in a row, resume sign-in stops; neither failure is reported to the
		// engine.
		answer(resumeScreen, Activity.RESULT_FIRST_USER);
		game.pause().resume();
		answer(open(GoogleSignInActivity.class), Activity.RESULT_FIRST_USER);
		game.pause().resume();
		assertNull(open(GoogleSignInActivity.class));
		assertFalse(EngineLog.calls().toString(), EngineLog.calls().toString().contains("GooglePlayServicesClient"));
	}

	@Test
	public void showAchievementsSignsInFirst()
	{
		// When signed out, showing achievements signs in first and opens the achievements screen
		// after success. A sign-out from that screen is answered under id 10000.
		EngineApp.showGoogleAchievements();
		GoogleSignInActivity screen = open(GoogleSignInActivity.class);
		signIn(screen);
		answer(screen);
		assertCalled("GooglePlayServicesClient.OnSuccess(10001, " + TOKEN + ")");
		assertNotNull(open(AchievementsActivity.class));
		EngineApp.showGoogleAchievements();
		AchievementsActivity achievements = open(AchievementsActivity.class);
		achievements.signOut();
		answer(achievements);
		assertCalled("GooglePlayServicesClient.OnSuccess(10000, {})");
	}

	@Test
	public void achievementUnlockedAtFullProgressOnly()
	{
		login(1);
		// Only progress of 100 unlocks: 99.4 doesn't, and unknown unlocks nothing, leaving just
		// ach_first_win_id.
		EngineApp.updateGooglePlayAchievement("first_win", 100);
		EngineApp.updateGooglePlayAchievement("world_3", 99.4f);
		EngineApp.updateGooglePlayAchievement("unknown", 100);
		assertEquals(Collections.singletonList("ach_first_win_id"), AchievementsClient.getUnlockedAchievements());
	}
}
