/* Stand-in for Amazon GameCircle (not served by any registry): the handle of a request whose response is
 * already made; each callback set on it gets the response posted to the main looper. */
package com.amazon.ags.api;

import android.os.Handler;
import android.os.Looper;

public final class AGResponseHandle<T extends RequestResponse> {
    private final T response;

    public AGResponseHandle(T response) {
        this.response = response;
    }

    public T getResponse() {
        return response;
    }

    public void setCallback(final AGResponseCallback<T> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(response));
    }
}
