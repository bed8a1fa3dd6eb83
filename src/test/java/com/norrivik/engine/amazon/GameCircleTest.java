/*
 * Tests the static GameCircle bridge between the engine and the Amazon GameCircle client: init
 * with leaderboards on or off, login, user info, overlays, and score and progress submission.
 * GameCircleState holds the client's local player and next sign-in answer, and records shown
 * overlays, scores and achievement progress. It is reset before each test. Answers to the engine
 * arrive asynchronously, so assertAnswered waits for an exact EngineLog call string whose first
 * argument is the request id.
 */
package com.norrivik.engine.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.os.Bundle;

import com.amazon.ags.api.GameCircleState;
import com.amazon.ags.api.player.Player;
import com.norrivik.engine.EngineActivity;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GameCircleTest
{
	/**
	 * This player serves as the signed-in or signing-in player. Its id, name and picture url make
	 * up the user-info JSON checked below.
	 */
	private static final Player ANN = new Player("p1", "Ann", "https://avatars.example/p1.png");

	private ActivityController<EngineActivity> game;

	@Before
	public void setUp()
	{
		GameCircleState.reset();
	}

	@After
	public void tearDown()
	{
		// Guards against a test that fails before start() has assigned the controller.
		if (game != null)
			game.pause().stop().destroy();
	}

	private void start()
	{
		game = Robolectric.buildActivity(EngineActivity.class).setup();
	}

	private static void assertAnswered(String call) throws InterruptedException
	{
		// On failure, the message lists every call that did arrive.
		assertTrue(EngineLog.calls().toString(), EngineLog.await(call));
	}

	@Test
	public void engineActivityInitsItWithLeaderboardsWhenEnabled()
	{
		start();
		// This call goes to the instance EngineActivity set up with leaderboards enabled, so lb1
		// is shown.
		GameCircle.showAmazonGameCircleLeaderboard("lb1");
		Resources res = game.get().getResources();
		// The Resources override answers "0" only for the leaderboards-enabled string, so this
		// init turns leaderboards off. Achievements still open afterwards, but lb2 is never shown.
		new GameCircle().init(game.get(), new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration())
		{
			@Override
			public String getString(int id)
			{
				return id == R.string.amazon_game_circle_leaderbords_enabled ? "0" : super.getString(id);
			}
		});
		ShadowLooper.idleMainLooper();
		GameCircle.showAmazonGameCircleAchievements();
		GameCircle.showAmazonGameCircleLeaderboard("lb2");
		assertEquals(Arrays.asList("leaderboard:lb1", "achievements"), GameCircleState.getShownOverlays());
	}

	@Test
	public void loginWaitsForTheClient() throws InterruptedException
	{
		GameCircleState.setNextSignInPlayer(ANN);
		// Calling login right after onCreate proves that a request made before the client is ready
		// is kept and answered once the client connects.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
		{
			// the engine, created in onCreate, asks at once, before the service is ready
			@Override public void onActivityPostCreated(Activity a, Bundle b) { GameCircle.loginAmazonGameCircle(1); }
			@Override public void onActivityCreated(Activity a, Bundle b) {}
			@Override public void onActivityStarted(Activity a) {}
			@Override public void onActivityResumed(Activity a) {}
			@Override public void onActivityPaused(Activity a) {}
			@Override public void onActivityStopped(Activity a) {}
			@Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			@Override public void onActivityDestroyed(Activity a) {}
		});
		start();
		assertAnswered("GameCircle.OnSuccess(1, {})");
	}

	@Test
	public void login() throws InterruptedException
	{
		start();
		GameCircleState.setLocalPlayer(ANN);
		// A player who is already signed in gets success without any overlay. That is why only two
		// sign-in overlays are recorded at the end.
		GameCircle.loginAmazonGameCircle(1);
		assertAnswered("GameCircle.OnSuccess(1, {})");
		GameCircleState.setLocalPlayer(null);
		GameCircleState.setNextSignInPlayer(ANN);
		GameCircle.loginAmazonGameCircle(2);
		assertAnswered("GameCircle.OnSuccess(2, {})");
		GameCircleState.setLocalPlayer(null);
		// With no local player and no next sign-in player, the sign-in overlay is shown. Login
		// then fails with code 0 and an empty message.
		GameCircle.loginAmazonGameCircle(3);
		assertAnswered("GameCircle.OnFailed(3, 0, )");
		assertEquals(Arrays.asList("signin", "signin"), GameCircleState.getShownOverlays());
	}

	@Test
	public void userInfo() throws InterruptedException
	{
		start();
		GameCircle.getUserInfo(4);
		// With no local player, user info fails the same way as a failed login.
		assertAnswered("GameCircle.OnFailed(4, 0, )");
		GameCircleState.setLocalPlayer(ANN);
		GameCircle.getUserInfo(5);
		// The answer is a JSON object built from the player's id, name and picture url.
		assertAnswered("GameCircle.OnSuccess(5, {\"id\" : \"p1\", \"Name\" : \"Ann\", \"Picture\" : {\"url\" : \"https://avatars.example/p1.png\"}})");
	}

	@Test
	public void overlays()
	{
		start();
		GameCircle.showAmazonGameCircleAchievements();
		GameCircle.showAmazonGameCircleLeaderboard("lb1");
		// An empty id is handled like no id, so the full leaderboards list opens.
		GameCircle.showAmazonGameCircleLeaderboard("");
		GameCircle.showAmazonGameCircleLeaderboard();
		assertEquals(Arrays.asList("achievements", "leaderboard:lb1", "leaderboards", "leaderboards"), GameCircleState.getShownOverlays());
	}

	@Test
	public void scoresAndProgressGoToMappedIds()
	{
		start();
		GameCircleState.setLocalPlayer(ANN);
		GameCircle.updateAmazonGameCircleLeaderboard("total_score", 42);
		// Names without a mapped id are dropped, so only total_score and world_3 are recorded. The
		// score is stored as a long.
		GameCircle.updateAmazonGameCircleLeaderboard("unknown", 7);
		GameCircle.updateAmazonGameCircleProgress("world_3", 50f);
		GameCircle.updateAmazonGameCircleProgress("unknown", 60f);
		assertEquals(Collections.singletonMap("lb_total_score_id", 42L), GameCircleState.getSubmittedScores());
		assertEquals(Collections.singletonMap("ach_world_3_id", 50f), GameCircleState.getAchievementProgress());
	}
}
