/* Stand-in for Firebase Remote Config (not served by any registry): the values the "server" holds are set
 * by a test through setServerValues; fetchAndActivate copies them to the active values and answers whether
 * the active values changed. Logs "fetched"/"activated" under tag "FirebaseRemoteConfig". */
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";

    private static FirebaseRemoteConfig instance;

    private static final Map<String, String> serverValues = new HashMap<>();
    private static final Map<String, String> activeValues = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Boolean> fetchAndActivate() {
        boolean changed;
        synchronized (FirebaseRemoteConfig.class) {
            Map<String, String> fetched = new HashMap<>(serverValues);
            Log.i(TAG, "fetched " + fetched.size() + " values");
            changed = !fetched.equals(activeValues);
            activeValues.clear();
            activeValues.putAll(fetched);
        }
        Log.i(TAG, "activated " + (changed ? "new values" : "no change"));
        // The task is already complete when it is returned, with no network call and no fetch
        // throttling, unlike the real client, whose fetch runs in the background.
        return Tasks.forResult(changed);
    }

    /** For tests: the values the next fetch gets. */
    public static synchronized void setServerValues(Map<String, String> values) {
        serverValues.clear();
        serverValues.putAll(values);
    }

    /** For tests: the values activated by the last fetchAndActivate. */
    public static synchronized Map<String, String> getActiveValues() {
        return new HashMap<>(activeValues);
    }

    /** For tests: no server values, nothing active. */
    public static synchronized void reset() {
        serverValues.clear();
        activeValues.clear();
    }
}
