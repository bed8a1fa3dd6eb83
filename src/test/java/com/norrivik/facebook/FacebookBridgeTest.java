/*
 * Drives the Facebook bridge the way the engine does. Private methods are invoked by name with a
 * request id, and the Facebook screens the bridge opens are answered through Robolectric. The
 * bridge's answer is read back from EngineLog as OnSuccess, OnCancel or OnFailed with that id.
 * Graph is reset before each test and holds the nodes, friends and posts that requests read and
 * write. Answers arrive only after looper work and Graph requests finish, so each check goes
 * through settle first.
 */
package com.norrivik.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.Graph;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.norrivik.engine.EngineActivity;
import com.norrivik.engine.EngineGlobals;
import com.norrivik.engine.EngineLog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FacebookBridgeTest
{
	/**
	 * The activity is set up after Graph.reset, so the bridge starts against empty Graph data.
	 */
	private ActivityController<EngineActivity> game;

	@Before
	public void setUp()
	{
		Graph.reset();
		game = Robolectric.buildActivity(EngineActivity.class).setup();
	}

	@After
	public void tearDown()
	{
		game.pause().stop().destroy();
	}

	/** The engine's JNI call of a bridge method. */
	private void call(String name, Object... args) throws Exception
	{
		// Picks the first declared method with this name and argument count, without comparing
		// argument types.
		for (Method m : FacebookBridge.class.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length)
			{
				// Needed because bridge methods are called from native code and need not be
				// public.
				m.setAccessible(true);
				m.invoke(EngineGlobals.ApplicationInstance.mFacebookBridge, args);
				return;
			}
		throw new NoSuchMethodException(name);
	}

	/** The user's answer to the Facebook screen the game opened; returns that screen's intent. */
	private Intent answer(int code, Intent data)
	{
		// Takes the next started activity, so each answer must follow the call that opened that
		// screen. If nothing was started, shown is null and the next line throws.
		Intent shown = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(FacebookActivity.class.getName(), shown.getComponent().getClassName());
		shadowOf(game.get()).receiveResult(shown, code, data);
		return shown;
	}

	/**
	 * Logs in as user 10, Ann, with the given permissions. fields is the user JSON that later
	 * getUserInfo and custom GET requests read back. Request id 99 is never checked.
	 */
	private void login(String fields, String... granted) throws Exception
	{
		call("login", 99);
		answer(Activity.RESULT_OK, FacebookActivity.loginResult("10", "Ann", Arrays.asList(granted))
				.putExtra(FacebookActivity.EXTRA_USER_FIELDS, fields));
	}

	/** Runs the posted work and the Graph requests to their answers. */
	private static void settle() throws InterruptedException
	{
		// The first idle runs posted work that starts Graph requests, and the second delivers the
		// answers they post back. The test fails if Graph isn't idle within the 5000 timeout.
		shadowMainLooper().idle();
		assertTrue(Graph.awaitIdle(5000));
		shadowMainLooper().idle();
	}

	private static void expect(String call) throws InterruptedException
	{
		settle();
		// The failure message lists every recorded call, so a mismatch shows what the bridge
		// actually sent.
		assertTrue(EngineLog.calls().toString(), EngineLog.calls().contains(call));
	}

	private static String lastPost(String path)
	{
		// Only the newest post is checked, so call this right after the request that made it.
		List<Graph.Post> posts = Graph.getPosts();
		Graph.Post post = posts.get(posts.size() - 1);
		assertEquals(path, post.getPath());
		return post.getId();
	}

	@Test
	public void checkTokenIsValidOnlyAfterLogin() throws Exception
	{
		call("checkToken", 1);
		// Before login there is no token, so the check answers false instead of failing.
		expect("FacebookBridge.OnSuccess(1, {\"is_token_valid\":false})");
		login("{}", "public_profile");
		call("checkToken", 2);
		expect("FacebookBridge.OnSuccess(2, {\"is_token_valid\":true})");
	}

	@Test
	public void loginSignsInWithPublicProfileAndLogoutSignsOut() throws Exception
	{
		call("login", 7);
		Intent screen = answer(Activity.RESULT_OK, FacebookActivity.loginResult("10", "Ann", null));
		// When no permissions are asked for, the login screen requests only public_profile.
		assertEquals(Arrays.asList("public_profile"), screen.getStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS));
		expect("FacebookBridge.OnSuccess(7, {})");
		assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("public_profile"));
		call("logout", 8);
		expect("FacebookBridge.OnSuccess(8, {})");
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void loginCancelAndErrorReachTheEngine() throws Exception
	{
		call("login", 3);
		answer(Activity.RESULT_CANCELED, null);
		expect("FacebookBridge.OnCancel(3)");
		call("login", 4);
		answer(Activity.RESULT_OK, FacebookActivity.errorResult("net down"));
		// An error result becomes OnFailed with code 0 and the error text, and no token is left
		// behind.
		expect("FacebookBridge.OnFailed(4, 0, net down)");
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void getUserInfoRemapsMe() throws Exception
	{
		login("{\"locale\":\"en_GB\",\"picture\":{\"data\":{\"url\":\"p1\"}},\"token_for_business\":\"B1\",\"email\":\"a@b.c\"}",
				"public_profile", "email");
		call("getUserInfo", 5, "me");
		// The me node is remapped. name, locale and picture get capitals, picture.data is
		// flattened to Picture, token_for_business becomes BusinessId, and the current token is
		// appended.
		expect("FacebookBridge.OnSuccess(5, {\"id\":\"10\",\"Name\":\"Ann\",\"Locale\":\"en_GB\",\"Picture\":{\"url\":\"p1\"},"
				+ "\"BusinessId\":\"B1\",\"Email\":\"a@b.c\",\"token\":\"" + AccessToken.getCurrentAccessToken().getToken() + "\"})");
	}

	@Test
	public void getUserInfoErrors() throws Exception
	{
		call("getUserInfo", 1, "me");
		// The expected code is 1000 without a token. It is 1101 when the token lacks
		// public_profile, and 803, with the Graph's own message, for an alias that doesn't exist.
		expect("FacebookBridge.OnFailed(1, 1000, No active access token found.)");
		login("{}", "email");
		call("getUserInfo", 2, "me");
		expect("FacebookBridge.OnFailed(2, 1101, No required permissions granted.)");
		call("getUserInfo", 3, "nobody");
		expect("FacebookBridge.OnFailed(3, 803, (#803) Some of the aliases you requested do not exist: nobody)");
	}

	@Test
	public void getGroupInfoPassesTheAnswerThrough() throws Exception
	{
		Graph.putNode("555", new JSONObject("{\"id\":\"555\",\"name\":\"Guild\",\"privacy\":\"OPEN\"}"));
		login("{}", "public_profile");
		call("getGroupInfo", 6, "555");
		// Group nodes come back as the Graph holds them, lower-case keys included.
		expect("FacebookBridge.OnSuccess(6, {\"id\":\"555\",\"name\":\"Guild\",\"privacy\":\"OPEN\"})");
	}

	@Test
	public void getUserFriendsRemapsEachAndSkipsNameless() throws Exception
	{
		Graph.addFriend(new JSONObject("{\"id\":\"20\",\"name\":\"Bo\",\"locale\":\"de_DE\",\"picture\":{\"data\":{\"url\":\"p2\"}}}"));
		// This friend has no name, so it is dropped and only Bo appears in the answer.
		Graph.addFriend(new JSONObject("{\"id\":\"21\"}"));
		login("{}", "public_profile", "user_friends");
		call("getUserFriends", 9);
		expect("FacebookBridge.OnSuccess(9, {\"data\":[{\"id\":\"20\",\"Name\":\"Bo\",\"Locale\":\"de_DE\",\"Picture\":{\"url\":\"p2\"}}]})");
	}

	@Test
	public void sendGameRequestSendsAsksOrLeavesTheActionOpen() throws Exception
	{
		// Before login the request fails with 1000.
		call("sendGameRequest", 1, "send", "T", "M", null);
		expect("FacebookBridge.OnFailed(1, 1000, No active access token found.)");
		login("{}", "public_profile");
		// send maps to SEND, ask to ASKFOR, and invite to no action type. A sent request posts to
		// me/apprequests with the recipients in to, and its id is answered inside a data list.
		call("sendGameRequest", 2, "send", "Lives", "Have one", new ArrayList<>(Arrays.asList("20")));
		answer(Activity.RESULT_OK, null);
		assertEquals(GameRequestContent.ActionType.SEND, GameRequestDialog.getLastContent().getActionType());
		assertEquals("20", Graph.getPosts().get(0).getParams().getString("to"));
		expect("FacebookBridge.OnSuccess(2, {\"data\":[{\"id\":\"" + lastPost("me/apprequests") + "\"}]})");
		call("sendGameRequest", 3, "ask", "Lives", "Send one", null);
		assertEquals(GameRequestContent.ActionType.ASKFOR, GameRequestDialog.getLastContent().getActionType());
		answer(Activity.RESULT_CANCELED, null);
		expect("FacebookBridge.OnCancel(3)");
		call("sendGameRequest", 4, "invite", "Play", "Join", null);
		// No answer is given here; only the dialog content is checked.
		assertNull(GameRequestDialog.getLastContent().getActionType());
	}

	@Test
	public void sendInviteRequestAnswersEmptyOnSend() throws Exception
	{
		login("{}", "public_profile");
		call("sendInviteRequest", 4, "app.link", "img.png");
		answer(Activity.RESULT_OK, null);
		// Only the app link is asserted; the image argument isn't checked.
		assertEquals("app.link", AppInviteDialog.getLastContent().getApplinkUrl());
		expect("FacebookBridge.OnSuccess(4, {})");
	}

	@Test
	public void postFeedSharesLinkQuoteAndHashtag() throws Exception
	{
		login("{}", "public_profile");
		// The link becomes the content URL, and the quote and hashtag become parameters of the
		// me/feed post.
		call("postFeed", 5, "https://x.io", "Q", "#tag");
		ShareLinkContent shown = ShareDialog.getLastContent();
		assertEquals("https://x.io", shown.getContentUrl().toString());
		answer(Activity.RESULT_OK, null);
		String id = lastPost("me/feed");
		assertEquals("#tag", Graph.getPosts().get(0).getParams().getString("hashtag"));
		assertEquals("Q", Graph.getPosts().get(0).getParams().getString("quote"));
		expect("FacebookBridge.OnSuccess(5, {\"data\":[{\"id\":\"" + id + "\"}]})");
	}

	@Test
	public void sendCustomRequestGetPostDeleteAndBadMethod() throws Exception
	{
		login("{\"about\":\"hi\",\"gender\":\"f\"}", "public_profile");
		Map<String, String> fields = new HashMap<>();
		fields.put("fields", "about");
		// GET passes fields through, so only id and about come back, without gender.
		call("sendCustomRequest", 1, "me", fields, "GET", null, false);
		expect("FacebookBridge.OnSuccess(1, {\"id\":\"10\",\"about\":\"hi\"})");
		fields.put("score", "42");
		call("sendCustomRequest", 2, "me/scores", fields, "POST", null, false);
		// The expected string below calls lastPost before expect gets to settle, so this settle
		// lets the POST finish first.
		settle();
		expect("FacebookBridge.OnSuccess(2, {\"id\":\"" + lastPost("me/scores") + "\"})");
		// The POST's parameters are stored on the new node.
		assertEquals("42", Graph.getNode(lastPost("me/scores")).getString("score"));
		// Deleting the node just created answers success true.
		call("sendCustomRequest", 3, lastPost("me/scores"), null, "DELETE", null, false);
		expect("FacebookBridge.OnSuccess(3, {\"success\":true})");
		call("sendCustomRequest", 4, "me", null, "PUT", null, false);
		// A PUT fails with code 0 and this message.
		expect("FacebookBridge.OnFailed(4, 0, Invalid http method.)");
	}

	@Test
	public void sendCustomRequestAsksOnceForMissingPermissions() throws Exception
	{
		login("{}", "public_profile");
		ArrayList<String> perms = new ArrayList<>(Arrays.asList("user_friends"));
		// public_profile lacks user_friends, so one login screen asks for exactly the missing list
		// before the request runs.
		call("sendCustomRequest", 5, "me", null, "GET", perms, false);
		Intent screen = answer(Activity.RESULT_OK, FacebookActivity.loginResult("10", "Ann", perms));
		assertEquals(perms, screen.getStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS));
		expect("FacebookBridge.OnSuccess(5, {\"id\":\"10\",\"name\":\"Ann\"})");
		// The login answer grants nothing, so the request fails with 1101 and no post is made.
		perms.set(0, "publish_actions");
		call("sendCustomRequest", 6, "me/feed", null, "POST", perms, false);
		answer(Activity.RESULT_OK, FacebookActivity.loginResult("10", "Ann", new ArrayList<String>()));
		expect("FacebookBridge.OnFailed(6, 1101, No required permissions granted.)");
		assertTrue(Graph.getPosts().isEmpty());
	}

	@Test
	public void postAchievementAndStoryNeedPublishActions() throws Exception
	{
		login("{}", "public_profile");
		// With only public_profile granted, both calls fail with 1101 without posting.
		call("postAchievement", 1, "https://x.io/a1");
		expect("FacebookBridge.OnFailed(1, 1101, No required permissions granted.)");
		call("postStory", 2, "game:", "win", null);
		expect("FacebookBridge.OnFailed(2, 1101, No required permissions granted.)");
		login("{}", "publish_actions");
		call("postAchievement", 3, "a1");
		// Same reason as in the custom-request test: lastPost runs before expect settles, so the
		// post must finish here.
		settle();
		expect("FacebookBridge.OnSuccess(3, {\"id\":\"" + lastPost("me/achievements") + "\"})");
		// The argument is sent as the achievement parameter; it is the first post because the
		// failed calls made none.
		assertEquals("a1", Graph.getPosts().get(0).getParams().getString("achievement"));
		Map<String, String> params = new HashMap<>();
		params.put("level", "3");
		call("postStory", 4, "game:", "win", params);
		settle();
		// The story path is me/ followed by the namespace and the action, here me/game:win. Its
		// params ride on the second post.
		expect("FacebookBridge.OnSuccess(4, {\"id\":\"" + lastPost("me/game:win") + "\"})");
		assertEquals("3", Graph.getPosts().get(1).getParams().getString("level"));
	}
}
