/*
 * Stand-in for the Fabric SDK (not served by any registry): Fabric.with starts the given kits
 * once per process (a second call keeps the first start) and logs it under tag "Fabric"; kits are
 * found with getKit. reset() forgets it for tests.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Fabric {

    private static final String TAG = "Fabric";

    private static Fabric singleton;

    private final Map<Class<? extends Kit>, Kit> kits = new LinkedHashMap<Class<? extends Kit>, Kit>();

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        if (kits == null || kits.length == 0) {
            throw new IllegalArgumentException("Kits must not be null.");
        }
        Fabric fabric;
        synchronized (Fabric.class) {
            if (singleton != null) {
                Log.i(TAG, "already started; kits kept: " + singleton.kitNames());
                return singleton;
            }
            fabric = new Fabric();
            for (Kit kit : kits) {
                if (kit != null) {
                    fabric.kits.put(kit.getClass(), kit);
                }
            }
            singleton = fabric;
        }
        Log.i(TAG, "started with kits " + fabric.kitNames());
        for (Kit kit : fabric.kits.values()) {
            kit.onStart(context);
        }
        return fabric;
    }

    private List<String> kitNames() {
        List<String> names = new ArrayList<String>();
        for (Class<? extends Kit> type : kits.keySet()) {
            names.add(type.getSimpleName());
        }
        return names;
    }

    public static synchronized boolean isInitialized() {
        return singleton != null;
    }

    /** The started kit of this class, or null when Fabric or that kit is not started. */
    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        // This returns null when Fabric is not started, while the Fabric SDK throws
        // IllegalStateException.
        if (singleton == null) {
            return null;
        }
        return type.cast(singleton.kits.get(type));
    }

    public static synchronized void reset() {
        singleton = null;
    }
}
