/*
 * Exercises AdManager's FairBid path through a running EngineActivity: load, show, show with a
 * preload dialog, cancellation, failure, interruption and destroy. FairBidStandIn records the app
 * id, listener, requests and shows. It answers a request only after LOAD_MS of main-looper time,
 * so answer() is what delivers a pending load. What reaches the engine is read back as
 * "AdManagerFairBid.<callback>" entries in EngineLog.calls(), and dialogs through ShadowDialog.
 * Each test resets the recorder and starts a fresh activity, which is destroyed afterwards.
 */
package com.norrivik.engine.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fyber.FairBidStandIn;
import com.norrivik.engine.EngineActivity;
import com.norrivik.engine.EngineGlobals;
import com.norrivik.engine.EngineLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdManagerFairBidTest
{
	/**
	 * This is the placement every request and every show is expected to use.
	 */
	private static final List<String> PLAYED = Collections.singletonList("200000");
	private ActivityController<EngineActivity> game;
	private AdManager ads;

	@Before
	public void setUp()
	{
		FairBidStandIn.reset();
		game = Robolectric.buildActivity(EngineActivity.class).setup();
		// The manager hangs off the application global, which exists once the activity has been
		// set up.
		ads = EngineGlobals.ApplicationInstance.mAdManager;
	}

	@After
	public void tearDown()
	{
		game.pause().stop().destroy();
	}

	private static void answer()
	{
		// Advances the main-looper clock by LOAD_MS so the delayed answer to an outstanding
		// request runs. Idling without moving time would leave the request pending.
		ShadowLooper.idleMainLooper(FairBidStandIn.LOAD_MS, TimeUnit.MILLISECONDS);
	}

	private static boolean heard(String call)
	{
		return EngineLog.calls().contains("AdManagerFairBid." + call);
	}

	private static String title()
	{
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
	}

	/**
	 * Counts FairBid-tagged log lines with the given prefix; a count of one proves a step ran
	 * once.
	 */
	private static long fairBidLogs(String start)
	{
		return ShadowLog.getLogsForTag("FairBid").stream().filter(l -> l.msg.startsWith(start)).count();
	}

	@Test
	public void startStartsFairBidOnceWithItsIdPlacementAndListener()
	{
		// A full stop, restart and resume cycle must not start the SDK again, as the counts of one
		// below show.
		game.pause().stop().restart().start().resume();
		assertEquals("100000", FairBidStandIn.appId());
		assertSame(ads, FairBidStandIn.rewardedListener());
		assertEquals(1, fairBidLogs("started with app id"));
		assertEquals(1, fairBidLogs("rewarded listener set"));
		ads.loadAd();
		assertEquals(PLAYED, FairBidStandIn.requests());
	}

	@Test
	public void loadAdRequestsOnlyWhenNoAdWaitsAndTellsTheEngine()
	{
		ads.loadAd();
		assertTrue(ads.isLoading());
		answer();
		assertFalse(ads.isLoading());
		assertTrue(heard("adLoaded()"));
		ads.loadAd();
		// This loadAd comes while an ad is already waiting, so no new request is made and the
		// count stays at one.
		assertEquals(1, FairBidStandIn.requestCount());
	}

	@Test
	public void showAdPlaysAWaitingAdOrShowsOops()
	{
		// With nothing loaded, showAd plays nothing and posts an "Oops!" alert; idling lets that
		// dialog appear.
		ads.showAd();
		ShadowLooper.idleMainLooper();
		assertEquals("Oops!", title());
		assertTrue(FairBidStandIn.shows().isEmpty() && FairBidStandIn.failedShows().isEmpty());
		ads.loadAd();
		answer();
		ads.showAd();
		ShadowLooper.idleMainLooper();
		assertEquals(PLAYED, FairBidStandIn.shows());
		assertTrue(heard("videoWatchComplete()"));
	}

	@Test
	public void showAdWithPreloadLoadsUnderADialogThenPlays()
	{
		// With nothing loaded, the preload path shows a progress dialog and sends one request.
		// When the answer arrives, the dialog closes and the ad plays immediately.
		ads.showAdWithPreload();
		ShadowLooper.idleMainLooper();
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Loading ...", shadowOf(loading).getMessage().toString());
		assertTrue(loading.isShowing());
		assertEquals(1, FairBidStandIn.requestCount());
		answer();
		assertFalse(loading.isShowing());
		assertEquals(PLAYED, FairBidStandIn.shows());
		assertTrue(heard("videoWatchComplete()"));
	}

	@Test
	public void showAdWithPreloadPlaysAtOnceOrSaysOffline()
	{
		ads.loadAd();
		answer();
		ads.showAdWithPreload();
		ShadowLooper.idleMainLooper();
		assertEquals(PLAYED, FairBidStandIn.shows());
		// A waiting ad plays at once, so no loading dialog is ever created.
		assertNull(ShadowDialog.getLatestDialog());

		ConnectivityManager cm = (ConnectivityManager) EngineGlobals.ApplicationInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a disconnected Wi-Fi network reported, the preload path refuses with an offline
		// alert before requesting anything. The count therefore stays at the one earlier request.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		ads.showAdWithPreload();
		ShadowLooper.idleMainLooper();
		assertEquals("No internet connection!", title());
		assertEquals(1, FairBidStandIn.requestCount());
	}

	@Test
	public void cancelledPreloadLoadsTheLateAdWithoutPlayingIt()
	{
		ads.showAdWithPreload();
		ShadowLooper.idleMainLooper();
		// Cancelling the loading dialog drops the wish to play. The request already sent still
		// completes and leaves an ad available.
		ShadowDialog.getLatestDialog().cancel();
		ShadowLooper.idleMainLooper();
		answer();
		assertTrue(heard("adLoaded()"));
		assertTrue(ads.isAvailable());
		assertTrue(FairBidStandIn.shows().isEmpty());
	}

	@Test
	public void unavailableAdsAndFailedShows()
	{
		FairBidStandIn.failNextRequest();
		ads.loadAd();
		answer();
		// A failed plain load reports adNotLoaded and clears the loading state. It shows no
		// dialog, because nobody asked to play.
		assertTrue(heard("adNotLoaded()"));
		assertFalse(ads.isLoading());
		assertNull(ShadowDialog.getLatestDialog());

		FairBidStandIn.failNextRequest();
		ads.showAdWithPreload();
		ShadowLooper.idleMainLooper();
		Dialog loading = ShadowDialog.getLatestDialog();
		// The same failure during a preload closes the loading dialog and shows "Oops!" instead.
		answer();
		assertFalse(loading.isShowing());
		assertEquals("Oops!", title());

		ads.loadAd();
		answer();
		FairBidStandIn.failNextShow();
		ads.showAd();
		ShadowLooper.idleMainLooper();
		// A failed show reaches the engine as onErrorOccurred carrying this error text.
		assertTrue(heard("onErrorOccurred(Some error during watch)"));
	}

	@Test
	public void interruptedWatchAndDestroyDuringLoading()
	{
		ads.loadAd();
		answer();
		FairBidStandIn.interruptNextShow();
		ads.showAd();
		ShadowLooper.idleMainLooper();
		// An interrupted watch reports videoWatchInterrupt and never videoWatchComplete.
		assertTrue(heard("videoWatchInterrupt()"));
		assertFalse(heard("videoWatchComplete()"));

		ads.showAdWithPreload();
		ShadowLooper.idleMainLooper();
		// Destroying the manager while the preload dialog is up must dismiss that dialog.
		ads.onDestroy(game.get());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
