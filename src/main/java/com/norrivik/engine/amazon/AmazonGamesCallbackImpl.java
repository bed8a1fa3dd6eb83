/*
 * Receives Amazon Games service status callbacks: the ready signal is ignored, and a not-ready
 * reason is only logged under the "amazonGC" tag, with no other effect.
 */
package com.norrivik.engine.amazon;

import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesStatus;
import com.norrivik.engine.Log;

public class AmazonGamesCallbackImpl implements AmazonGamesCallback {
    @Override
    public void onServiceReady(AmazonGamesClient client) {}

    @Override
    public void onServiceNotReady(final AmazonGamesStatus reason) {
        Log.d("amazonGC", reason.toString());
        switch (reason) {
            default:
                break;
        }
    }
}
