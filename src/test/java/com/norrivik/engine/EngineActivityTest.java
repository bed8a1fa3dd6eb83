/*
 * Builds one game screen per test and checks three paths. A reminder tap while the game runs
 * brings it back and informs the engine; Back in the text field moves focus to the GL view; and
 * cancelled activity results reach the Facebook, Google and payment modules.
 */
package com.norrivik.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.norrivik.reminder.AlarmReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class EngineActivityTest
{
	private ActivityController<EngineActivity> game;

	@Before
	public void setUp()
	{
		game = Robolectric.buildActivity(EngineActivity.class).setup();
	}

	@After
	public void tearDown()
	{
		game.pause().stop().destroy();
	}

	@Test
	public void notificationTapWhileRunningBringsTheGameBack()
	{
		// getInstance is non-null here because setUp built the game, so RootActivity takes its
		// reorder branch.
		Intent tap = new Intent(RuntimeEnvironment.getApplication(), RootActivity.class).putExtra(AlarmReceiver.ALARM_ID, "7");
		ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class, tap).setup();
		Intent back = shadowOf(root.get()).getNextStartedActivity();
		assertEquals(EngineActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertTrue(EngineLog.calls().contains("NativeEngineCallbacks.onReturnInGameFromComplexNotification(7)"));
		assertTrue(root.get().isFinishing());
	}

	@Test
	public void backInTheTextFieldGivesFocusToTheGlView()
	{
		EngineEditText text = game.get().findViewById(R.id.engine_edit_text);
		assertTrue(text.requestFocus());
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(game.get().getGLSurfaceView().isFocused());
	}

	@Test
	public void activityResultsReachTheModules() throws Exception
	{
		EngineApp app = EngineGlobals.ApplicationInstance;
		// login is not public, so reflection calls it; the asserts expect 5 and 6 back in each
		// module's OnCancel.
		Method login = app.mFacebookBridge.getClass().getDeclaredMethod("login", int.class);
		login.setAccessible(true);
		login.invoke(app.mFacebookBridge, 5);
		app.mGoogleClient.login(6);
		ShadowActivity sa = shadowOf(game.get());
		// Answers every activity the logins started with RESULT_CANCELED, which routes through
		// EngineActivity.onActivityResult to all modules.
		for (Intent i; (i = sa.getNextStartedActivity()) != null; )
			sa.receiveResult(i, Activity.RESULT_CANCELED, null);
		assertTrue(EngineLog.calls().contains("FacebookBridge.OnCancel(5)"));
		assertTrue(EngineLog.calls().contains("GooglePlayServicesClient.OnCancel(6)"));
		boolean iab = false;
		// The payment module only logs, so its receipt is found under the OpenIAB tag as a message
		// carrying the request code and result 0.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OpenIAB"))
			iab |= item.msg.startsWith("activity result 64206/0");
		assertTrue(iab);
	}
}
