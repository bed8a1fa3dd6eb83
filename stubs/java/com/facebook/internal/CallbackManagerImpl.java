/* Stand-in for the Facebook SDK (not served by any registry): the CallbackManager that
 * CallbackManager.Factory makes; it keeps one result handler per request code (login, share, game
 * request, app invite), the latest registration winning. */
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager {
    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    public synchronized void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback;
        synchronized (this) {
            callback = callbacks.get(requestCode);
        }
        // A request code with no registered callback gives false here, while the SDK first tries
        // its static callbacks for that request code before giving false.
        if (callback == null) {
            return false;
        }
        android.util.Log.i("Facebook", "activity result for request " + requestCode + ": result code " + resultCode);
        return callback.onActivityResult(resultCode, data);
    }
}
