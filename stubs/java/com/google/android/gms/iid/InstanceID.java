/* Stand-in for GCM InstanceID (play-services-iid, not served by any registry): a token per authorized
 * entity and scope, made once (a random UUID) and kept in the app's SharedPreferences; like the service it
 * refuses calls on the main thread, and throws IOException while a test has made the service unavailable.
 * Logs under tag "InstanceID". */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final String TAG = "InstanceID";
    private static final String PREFS = "com.google.android.gms.iid.InstanceID";

    private static InstanceID instance;
    private static volatile boolean serviceAvailable = true;

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new InstanceID(context.getApplicationContext());
        }
        return instance;
    }

    /** For tests: while false, getToken throws IOException("SERVICE_NOT_AVAILABLE"). */
    public static void setServiceAvailable(boolean available) {
        serviceAvailable = available;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        return getToken(authorizedEntity, scope, null);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException("MAIN_THREAD");
        }
        if (!serviceAvailable) {
            Log.i(TAG, "getToken " + authorizedEntity + " " + scope + " failed: SERVICE_NOT_AVAILABLE");
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        String key = authorizedEntity + "|" + scope;
        String token;
        synchronized (InstanceID.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            token = prefs.getString(key, null);
            if (token == null) {
                // In this stub the token is a random UUID made on the device, and the extras are
                // only logged; the real InstanceID gets its token from the GCM servers.
                token = UUID.randomUUID().toString();
                prefs.edit().putString(key, token).commit();
                Log.i(TAG, "new token for " + authorizedEntity + " " + scope);
            }
        }
        Log.i(TAG, "getToken " + authorizedEntity + " " + scope + " extras=" + extras + ": " + token);
        return token;
    }
}
