/*
 * Stand-in for the Adjust SDK (plain in-process stand-in, no network): onCreate starts it with a
 * checked config and gives it an adid; it keeps the tracked events, the session callback
 * parameters and the resume/pause counts, and logs each under tag "Adjust". Tests and runs deliver
 * a deep link with deliverDeeplink(Uri), as Adjust does on attribution, read the state through the
 * getters, and clear it with reset().
 */
package com.adjust.sdk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Adjust {

    static final String TAG = "Adjust";

    private static AdjustConfig config;
    private static String adid;
    private static final List<AdjustEvent> trackedEvents = new ArrayList<AdjustEvent>();
    private static final Map<String, String> sessionCallbackParameters = new LinkedHashMap<String, String>();
    private static int resumeCount;
    private static int pauseCount;

    private Adjust() {
    }

    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        if (config != null) {
            Log.i(TAG, "already started");
            return;
        }
        String problem = adjustConfig != null ? adjustConfig.problem() : "no config";
        if (problem != null) {
            Log.i(TAG, "not started: " + problem);
            return;
        }
        config = adjustConfig;
        // The stub makes the adid here, at start, as a random 32-character hex string. In the
        // Adjust SDK, getAdid stays null until the Adjust backend has tracked the install and sent
        // an adid back.
        adid = UUID.randomUUID().toString().replace("-", "");
        long[] secret = adjustConfig.getAppSecret();
        Log.i(TAG, "started: app token " + adjustConfig.getAppToken() + ", environment " + adjustConfig.getEnvironment()
                + ", secret id " + (secret != null ? String.valueOf(secret[0]) : "none") + ", adid " + adid);
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        if (config == null) {
            Log.i(TAG, "event dropped: Adjust is not started");
            return;
        }
        if (event == null || event.getEventToken() == null || event.getEventToken().trim().isEmpty()) {
            Log.i(TAG, "event dropped: no event token");
            return;
        }
        trackedEvents.add(event);
        Log.i(TAG, "event " + event);
    }

    public static synchronized void onResume() {
        if (config == null) {
            Log.i(TAG, "onResume ignored: Adjust is not started");
            return;
        }
        resumeCount++;
        Log.i(TAG, "onResume");
    }

    public static synchronized void onPause() {
        if (config == null) {
            Log.i(TAG, "onPause ignored: Adjust is not started");
            return;
        }
        pauseCount++;
        Log.i(TAG, "onPause");
    }

    public static synchronized String getAdid() {
        return adid;
    }

    public static synchronized void addSessionCallbackParameter(String key, String value) {
        if (key == null || key.isEmpty() || value == null || value.isEmpty()) {
            Log.i(TAG, "session callback parameter dropped: empty key or value");
            return;
        }
        sessionCallbackParameters.put(key, value);
        Log.i(TAG, "session callback parameter " + key + "=" + value);
    }

    // Driven and read by tests and runs.

    /**
     * Hands a deep link to the listener, as Adjust does when attribution brings one. When there is
     * no listener or it returns true, the link is opened in this app. Returns whether it was
     * delivered (Adjust started).
     */
    public static boolean deliverDeeplink(Uri deeplink) {
        AdjustConfig started;
        synchronized (Adjust.class) {
            started = config;
        }
        if (started == null) {
            Log.i(TAG, "deep link not delivered: Adjust is not started");
            return false;
        }
        Log.i(TAG, "deep link " + deeplink);
        OnDeeplinkResponseListener listener = started.getDeeplinkListener();
        if (listener == null || listener.launchReceivedDeeplink(deeplink)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, deeplink);
            intent.setPackage(started.context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                started.context.startActivity(intent);
                Log.i(TAG, "deep link opened");
            } catch (ActivityNotFoundException e) {
                Log.i(TAG, "deep link not opened: no activity handles it");
            }
        }
        return true;
    }

    public static synchronized boolean isStarted() {
        return config != null;
    }

    public static synchronized AdjustConfig getConfig() {
        return config;
    }

    public static synchronized List<AdjustEvent> getTrackedEvents() {
        return new ArrayList<AdjustEvent>(trackedEvents);
    }

    public static synchronized Map<String, String> getSessionCallbackParameters() {
        return new LinkedHashMap<String, String>(sessionCallbackParameters);
    }

    public static synchronized int getResumeCount() {
        return resumeCount;
    }

    public static synchronized int getPauseCount() {
        return pauseCount;
    }

    public static synchronized void reset() {
        config = null;
        adid = null;
        trackedEvents.clear();
        sessionCallbackParameters.clear();
        resumeCount = 0;
        pauseCount = 0;
    }
}
