/* Stand-in for Amazon GameCircle (not served by any registry): told, on the main looper, whether the
 * service is ready after AmazonGamesClient.initialize. */
package com.amazon.ags.api;

public interface AmazonGamesCallback {
    void onServiceReady(AmazonGamesClient client);

    void onServiceNotReady(AmazonGamesStatus status);
}
