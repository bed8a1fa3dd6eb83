/* Stand-in for Firebase Analytics (not served by any registry): keeps each event it gets (name and a copy
 * of its Bundle, so numbers stay numbers), the user id, user properties and the current screen, for a test
 * to read, and logs each under tag "Firebase". */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static final String TAG = "Firebase";

    private static FirebaseAnalytics instance;

    private static final List<Event> events = new ArrayList<>();
    private static final Map<String, String> userProperties = new LinkedHashMap<>();
    private static String userId;
    private static String currentScreen;
    private static String currentScreenClass;

    /** An event as it was received: its name and its parameters (an empty Bundle when none were given). */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + describe(params);
        }
    }

    private FirebaseAnalytics() {
    }

    /**
     * The context is ignored here; one instance serves the whole process.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        // Names and parameters are kept as given, with no checks; the real SDK checks event names
        // and parameters against its limits, drops events that break them, and sends events to the
        // server instead of keeping them.
        Event event = new Event(name, params == null ? new Bundle() : new Bundle(params));
        synchronized (FirebaseAnalytics.class) {
            events.add(event);
        }
        Log.i(TAG, "logEvent " + event);
    }

    public void setUserId(String id) {
        synchronized (FirebaseAnalytics.class) {
            userId = id;
        }
        Log.i(TAG, "setUserId " + id);
    }

    public void setUserProperty(String name, String value) {
        synchronized (FirebaseAnalytics.class) {
            if (value == null) {
                userProperties.remove(name);
            } else {
                userProperties.put(name, value);
            }
        }
        Log.i(TAG, "setUserProperty " + name + "=" + value);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        String screenClass = screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName();
        synchronized (FirebaseAnalytics.class) {
            currentScreen = screenName;
            currentScreenClass = screenClass;
        }
        Log.i(TAG, "setCurrentScreen " + screenName + " (" + screenClass + ")");
    }

    /** For tests: the events received so far, in order. */
    public static synchronized List<Event> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    public static synchronized String getUserId() {
        return userId;
    }

    public static synchronized Map<String, String> getUserProperties() {
        return new LinkedHashMap<>(userProperties);
    }

    public static synchronized String getCurrentScreen() {
        return currentScreen;
    }

    public static synchronized String getCurrentScreenClass() {
        return currentScreenClass;
    }

    /** For tests: forget everything received. */
    public static synchronized void reset() {
        events.clear();
        userProperties.clear();
        userId = null;
        currentScreen = null;
        currentScreenClass = null;
    }

    /** The parameters as {key=value, ...}, strings quoted so a reader of the log can tell them from numbers. */
    private static String describe(Bundle params) {
        StringBuilder text = new StringBuilder("{");
        for (String key : params.keySet()) {
            Object value = params.get(key);
            if (text.length() > 1) {
                text.append(", ");
            }
            text.append(key).append('=');
            text.append(value instanceof String ? "\"" + value + "\"" : String.valueOf(value));
        }
        return text.append('}').toString();
    }
}
