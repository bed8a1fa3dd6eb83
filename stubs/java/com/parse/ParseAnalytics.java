/*
 * Stand-in for the Parse Android SDK (a plain in-process stand-in): keeps each tracked event
 * (the app opens as "AppOpened") in a list tests read with getEvents(), and logs it under tag "Parse".
 */
package com.parse;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ParseAnalytics {

    public static final String APP_OPENED = "AppOpened";

    private static final List<Event> events = new ArrayList<Event>();

    private ParseAnalytics() {
    }

    /**
     * The intent is ignored, while the Parse SDK reads it to tell whether the app was opened from
     * a push notification.
     */
    public static void trackAppOpened(Intent intent) {
        record(APP_OPENED, null);
    }

    public static void trackEventInBackground(String name, Map<String, String> dimensions) {
        if (name == null || name.trim().isEmpty()) {
            Log.i(ParseBackend.TAG, "event dropped: no name");
            return;
        }
        record(name, dimensions);
    }

    private static void record(String name, Map<String, String> dimensions) {
        Event event = new Event(name, dimensions);
        synchronized (ParseAnalytics.class) {
            events.add(event);
        }
        Log.i(ParseBackend.TAG, "event " + event);
    }

    // Read by tests.

    public static synchronized List<Event> getEvents() {
        return new ArrayList<Event>(events);
    }

    static synchronized void clear() {
        events.clear();
    }

    public static final class Event {

        private final String name;
        private final Map<String, String> dimensions;

        Event(String name, Map<String, String> dimensions) {
            this.name = name;
            Map<String, String> copy = new LinkedHashMap<String, String>();
            if (dimensions != null) {
                copy.putAll(dimensions);
            }
            this.dimensions = Collections.unmodifiableMap(copy);
        }

        public String getName() {
            return name;
        }

        public Map<String, String> getDimensions() {
            return dimensions;
        }

        @Override
        public String toString() {
            return name + " " + dimensions;
        }
    }
}
