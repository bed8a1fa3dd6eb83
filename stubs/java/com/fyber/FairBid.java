/* Stand-in for the FairBid SDK (not served by any registry; an ad service is not rebuilt): starting
 * it is recorded, with the app id, by FairBidStandIn. Logs under "FairBid". */
package com.fyber;

import android.app.Activity;

/**
 * Starting here only records the app id and the started flag.
 */
public final class FairBid {
    private FairBid() {
    }

    public static void start(String appId, Activity activity) {
        FairBidStandIn.start(appId, activity);
    }

    public static boolean hasStarted() {
        return FairBidStandIn.hasStarted();
    }
}
