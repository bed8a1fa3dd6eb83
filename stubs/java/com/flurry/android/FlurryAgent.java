/*
 * Stand-in for the Flurry Analytics SDK (not served by any registry): init keeps the API key,
 * sessions are counted, and each event (plain, with parameters, timed, and the end of a timed
 * one) is kept in a list tests read with getEvents() and logged under tag "Flurry". reset()
 * clears it for tests.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FlurryAgent {

    private static final String TAG = "Flurry";

    private static String apiKey;
    private static boolean sessionActive;
    private static int sessionCount;
    private static final List<Event> events = new ArrayList<Event>();
    private static final Set<String> timedEventsInProgress = new HashSet<String>();

    private FlurryAgent() {
    }

    public static synchronized void init(Context context, String key) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        if (key == null || key.trim().isEmpty()) {
            throw new IllegalArgumentException("API key not specified");
        }
        apiKey = key;
        Log.i(TAG, "init with API key " + key);
    }

    public static synchronized void onStartSession(Context context) {
        if (apiKey == null) {
            Log.i(TAG, "session not started: Flurry is not initialised");
            return;
        }
        if (sessionActive) {
            Log.i(TAG, "session already started");
            return;
        }
        sessionActive = true;
        sessionCount++;
        Log.i(TAG, "session started (" + sessionCount + ") with API key " + apiKey);
    }

    public static synchronized void onEndSession(Context context) {
        if (!sessionActive) {
            Log.i(TAG, "no session to end");
            return;
        }
        sessionActive = false;
        timedEventsInProgress.clear();
        Log.i(TAG, "session ended");
    }

    /**
     * Returns nothing and only records the event locally, while Flurry's logEvent returns a
     * FlurryEventRecordStatus and sends events to its servers.
     */
    public static void logEvent(String eventName) {
        record(eventName, null, false, false);
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        record(eventName, parameters, false, false);
    }

    public static void logEvent(String eventName, boolean timed) {
        record(eventName, null, timed, false);
    }

    public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
        record(eventName, parameters, timed, false);
    }

    public static void endTimedEvent(String eventName) {
        record(eventName, null, true, true);
    }

    public static void endTimedEvent(String eventName, Map<String, String> parameters) {
        record(eventName, parameters, true, true);
    }

    private static synchronized void record(String name, Map<String, String> parameters, boolean timed, boolean end) {
        if (apiKey == null) {
            Log.i(TAG, "event " + name + " dropped: Flurry is not initialised");
            return;
        }
        if (name == null || name.trim().isEmpty()) {
            Log.i(TAG, "event dropped: no name");
            return;
        }
        if (end && !timedEventsInProgress.remove(name)) {
            Log.i(TAG, "end of " + name + " dropped: no such timed event in progress");
            return;
        }
        if (timed && !end) {
            timedEventsInProgress.add(name);
        }
        Event event = new Event(name, parameters, timed, end);
        events.add(event);
        Log.i(TAG, "event " + event);
    }

    // Read by tests.

    public static synchronized String getApiKey() {
        return apiKey;
    }

    public static synchronized boolean isSessionActive() {
        return sessionActive;
    }

    public static synchronized int getSessionCount() {
        return sessionCount;
    }

    public static synchronized List<Event> getEvents() {
        return new ArrayList<Event>(events);
    }

    public static synchronized void reset() {
        apiKey = null;
        sessionActive = false;
        sessionCount = 0;
        events.clear();
        timedEventsInProgress.clear();
    }

    public static final class Event {

        private final String name;
        private final Map<String, String> parameters;
        private final boolean timed;
        private final boolean end;

        Event(String name, Map<String, String> parameters, boolean timed, boolean end) {
            this.name = name;
            Map<String, String> copy = new LinkedHashMap<String, String>();
            if (parameters != null) {
                copy.putAll(parameters);
            }
            this.parameters = Collections.unmodifiableMap(copy);
            this.timed = timed;
            this.end = end;
        }

        public String getName() {
            return name;
        }

        public Map<String, String> getParameters() {
            return parameters;
        }

        /** True for a timed event and for the end of one. */
        public boolean isTimed() {
            return timed;
        }

        /** True when this is the end of a timed event (endTimedEvent). */
        public boolean isEnd() {
            return end;
        }

        @Override
        public String toString() {
            return (end ? "end " : "") + (timed ? "timed " : "") + name + " " + parameters;
        }
    }
}
