/* Stand-in for FairBid's Rewarded (the FairBid SDK is not served by any registry; an ad service is
 * not rebuilt): requests, availability and shows of rewarded ads are answered by FairBidStandIn.
 * Logs under "FairBid". */
package com.fyber.fairbid.ads;

import android.app.Activity;

import com.fyber.FairBidStandIn;
import com.fyber.fairbid.ads.rewarded.RewardedListener;

/**
 * Every call goes to FairBidStandIn, and no ad network is reached.
 */
public final class Rewarded {
    private Rewarded() {
    }

    public static void setRewardedListener(RewardedListener listener) {
        FairBidStandIn.setRewardedListener(listener);
    }

    public static void request(String placement) {
        FairBidStandIn.request(placement);
    }

    public static boolean isAvailable(String placement) {
        return FairBidStandIn.isAvailable(placement);
    }

    public static void show(String placement, Activity activity) {
        FairBidStandIn.show(placement, activity);
    }
}
