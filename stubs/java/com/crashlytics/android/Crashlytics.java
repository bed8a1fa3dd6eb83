/*
 * Stand-in for the Crashlytics SDK (not served by any registry): a Fabric kit that, once started
 * with Fabric.with, keeps the user identifier and the custom keys it is given (read by tests with
 * getUserIdentifier() and getKeys()) and logs each under tag "Crashlytics". Before that it logs
 * that Crashlytics is not started and keeps nothing.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.LinkedHashMap;
import java.util.Map;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private String userIdentifier;
    private final Map<String, Object> keys = new LinkedHashMap<String, Object>();

    public Crashlytics() {
    }

    @Override
    protected void onStart(Context context) {
        Log.i(TAG, "started");
    }

    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    public static void setUserIdentifier(String identifier) {
        Crashlytics instance = started("setUserIdentifier");
        if (instance == null) {
            return;
        }
        synchronized (instance) {
            instance.userIdentifier = identifier;
        }
        Log.i(TAG, "user identifier " + identifier);
    }

    public static void setInt(String key, int value) {
        setKey(key, value);
    }

    public static void setLong(String key, long value) {
        setKey(key, value);
    }

    public static void setDouble(String key, double value) {
        setKey(key, value);
    }

    public static void setFloat(String key, float value) {
        setKey(key, value);
    }

    public static void setString(String key, String value) {
        setKey(key, value);
    }

    public static void setBool(String key, boolean value) {
        setKey(key, value);
    }

    private static void setKey(String key, Object value) {
        Crashlytics instance = started("custom key " + key);
        if (instance == null) {
            return;
        }
        if (key == null) {
            Log.i(TAG, "custom key dropped: no key");
            return;
        }
        synchronized (instance) {
            instance.keys.put(key, value);
        }
        Log.i(TAG, "custom key " + key + "=" + value
                + " (" + (value != null ? value.getClass().getSimpleName() : "null") + ")");
    }

    private static Crashlytics started(String call) {
        Crashlytics instance = getInstance();
        if (instance == null) {
            Log.i(TAG, call + " ignored: Crashlytics is not started (call Fabric.with first)");
        }
        return instance;
    }

    // Read by tests.

    /** The user identifier kept since the start, or null. */
    public static String getUserIdentifier() {
        Crashlytics instance = getInstance();
        if (instance == null) {
            return null;
        }
        synchronized (instance) {
            return instance.userIdentifier;
        }
    }

    /** The custom keys kept since the start, by name (Integer, Long, Double, Float, String, Boolean). */
    public static Map<String, Object> getKeys() {
        Crashlytics instance = getInstance();
        if (instance == null) {
            return new LinkedHashMap<String, Object>();
        }
        synchronized (instance) {
            return new LinkedHashMap<String, Object>(instance.keys);
        }
    }
}
