/* Stand-in for the FairBid ad service (the FairBid SDK is not served by any registry; an ad service
 * is not rebuilt): keeps whether FairBid started and with which app id, the rewarded listener, the
 * placements filled and waiting, and every request and show. A request fills its placement and the
 * listener hears onAvailable after a load time (LOAD_MS, as a network fetch takes); a show plays the
 * waiting ad (onShow, onCompletion(true), onHide) and uses it up. Answers are posted on the main
 * looper, as the SDK would. A test's own call can make the next request unavailable, or the next
 * show fail or end not completed. Logs under "FairBid". */
package com.fyber;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fyber.fairbid.ads.rewarded.RewardedListener;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * All state for FairBid and Rewarded lives here in static fields behind the class lock, and no ad
 * network is contacted and no ad screen is shown. A request answers on the main looper after the
 * fixed LOAD_MS. A show fires onShow, onCompletion and onHide back to back in one posted task, and
 * onClick, onAudioStart and onAudioFinish are never called.
 */
public final class FairBidStandIn {
    private static final String TAG = "FairBid";
    /** How long a request takes to answer. */
    public static final long LOAD_MS = 500;

    private static boolean sStarted = false;
    private static String sAppId = null;
    private static RewardedListener sListener = null;
    private static final Set<String> sFilled = new LinkedHashSet<String>();
    private static final List<String> sRequests = new ArrayList<String>();
    private static final List<String> sShows = new ArrayList<String>();
    private static final List<String> sFailedShows = new ArrayList<String>();
    private static boolean sFailNextRequest = false;
    private static boolean sFailNextShow = false;
    private static boolean sInterruptNextShow = false;

    private FairBidStandIn() {
    }

    // ---- test controls and records ----

    /** Forgets the start, the listener, the waiting ads, the records and the outcomes set. */
    public static synchronized void reset() {
        sStarted = false;
        sAppId = null;
        sListener = null;
        sFilled.clear();
        sRequests.clear();
        sShows.clear();
        sFailedShows.clear();
        sFailNextRequest = false;
        sFailNextShow = false;
        sInterruptNextShow = false;
        Log.i(TAG, "stand-in reset");
    }

    /** The next request answers onUnavailable. */
    public static synchronized void failNextRequest() {
        sFailNextRequest = true;
        Log.i(TAG, "next request will be unavailable");
    }

    /** The next show of a waiting ad answers onShowFailure (the ad is used up). */
    public static synchronized void failNextShow() {
        sFailNextShow = true;
        Log.i(TAG, "next show will fail");
    }

    /** The next show plays but ends not completed: onShow, onCompletion(false), onHide. */
    public static synchronized void interruptNextShow() {
        sInterruptNextShow = true;
        Log.i(TAG, "next show will be interrupted");
    }

    public static synchronized boolean hasStarted() {
        return sStarted;
    }

    public static synchronized String appId() {
        return sAppId;
    }

    public static synchronized RewardedListener rewardedListener() {
        return sListener;
    }

    public static synchronized int requestCount() {
        return sRequests.size();
    }

    /** The placements requested, in order. */
    public static synchronized List<String> requests() {
        return new ArrayList<String>(sRequests);
    }

    /** The placements whose ad played (onShow heard), in order. */
    public static synchronized List<String> shows() {
        return new ArrayList<String>(sShows);
    }

    /** The placements whose show failed, in order. */
    public static synchronized List<String> failedShows() {
        return new ArrayList<String>(sFailedShows);
    }

    // ---- what FairBid and Rewarded do ----

    public static synchronized void start(String appId, Activity activity) {
        sStarted = true;
        sAppId = appId;
        Log.i(TAG, "started with app id " + appId + " from " + activity);
    }

    public static synchronized void setRewardedListener(RewardedListener listener) {
        sListener = listener;
        Log.i(TAG, "rewarded listener set: " + listener);
    }

    public static synchronized boolean isAvailable(String placement) {
        return sFilled.contains(placement);
    }

    /** Fills the placement when the answer comes (posted after LOAD_MS), unless FairBid has not started or a test failed it. */
    public static synchronized void request(final String placement) {
        sRequests.add(placement);
        final boolean fill = sStarted && !sFailNextRequest;
        sFailNextRequest = false;
        Log.i(TAG, "rewarded request for placement " + placement + (sStarted ? "" : " (FairBid not started)"));
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                RewardedListener listener;
                synchronized (FairBidStandIn.class) {
                    if (fill) {
                        sFilled.add(placement);
                    }
                    listener = sListener;
                }
                Log.i(TAG, "placement " + placement + (fill ? " available" : " unavailable"));
                if (listener != null) {
                    if (fill) {
                        listener.onAvailable(placement);
                    } else {
                        listener.onUnavailable(placement);
                    }
                }
            }
        }, LOAD_MS);
    }

    /** Plays the waiting ad of the placement and uses it up; without one, the show fails. */
    public static synchronized void show(final String placement, Activity activity) {
        // Any show uses up the waiting ad, so a second show of the same placement fails until
        // another request fills it. The fail and interrupt flags are cleared only when an ad was
        // waiting.
        final boolean waiting = sFilled.remove(placement);
        final boolean fail = !waiting || sFailNextShow;
        final boolean completed = !sInterruptNextShow;
        if (waiting) {
            sFailNextShow = false;
            sInterruptNextShow = false;
        }
        if (fail) {
            sFailedShows.add(placement);
        } else {
            sShows.add(placement);
        }
        Log.i(TAG, "show placement " + placement + " on " + activity + (waiting ? "" : " (no ad waiting)"));
        post(new Runnable() {
            @Override
            public void run() {
                RewardedListener listener;
                synchronized (FairBidStandIn.class) {
                    listener = sListener;
                }
                if (fail) {
                    Log.i(TAG, "placement " + placement + " show failed");
                    if (listener != null) {
                        listener.onShowFailure(placement);
                    }
                    return;
                }
                Log.i(TAG, "placement " + placement + " shown, " + (completed ? "completed" : "not completed"));
                if (listener != null) {
                    listener.onShow(placement);
                    listener.onCompletion(placement, completed);
                    listener.onHide(placement);
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
