/*
 * Runs the whole launch chain with a deep-link Uri and checks three things: the game screen
 * becomes the registered instance, the engine was told to start and received the Uri, and the ad
 * and report modules started with their configured keys.
 */
package com.norrivik.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.flurry.android.FlurryAgent;
import com.fyber.FairBidStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	@Test
	public void launchChainReachesTheGameWithItsStartUrlAndStartsTheModules()
	{
		// Resets the module libraries' recorded state, so values left by earlier tests in the same
		// process cannot satisfy the asserts.
		FairBidStandIn.reset();
		Adjust.reset();
		FlurryAgent.reset();

		ActivityController<EngineActivity> game = Launch.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("td://open?x=1")));

		assertSame(game.get(), EngineActivity.getInstance());
		assertTrue(EngineLog.calls().toString(), EngineLog.calls().contains("NativeEngineCallbacks.onCreate(com.norrivik.engine)"));
		assertTrue(EngineLog.calls().toString(), EngineLog.calls().contains("NativeEngineCallbacks.onSetStartUrl(td://open?x=1)"));
		// the modules: the ad manager's onStart, the report delegates' onCreate
		assertTrue(FairBidStandIn.hasStarted());
		assertEquals("100000", FairBidStandIn.appId());
		assertTrue(Adjust.isStarted());
		assertEquals("FLURRY_KEY_PLACEHOLDER", FlurryAgent.getApiKey());
		game.pause().stop().destroy();
	}
}
