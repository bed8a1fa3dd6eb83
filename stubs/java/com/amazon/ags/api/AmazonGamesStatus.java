/* Stand-in for Amazon GameCircle (not served by any registry): why the service is not ready. */
package com.amazon.ags.api;

public enum AmazonGamesStatus {
    CANNOT_INITIALIZE
}
