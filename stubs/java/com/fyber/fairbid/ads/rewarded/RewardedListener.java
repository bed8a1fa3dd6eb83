/* Stand-in for FairBid's RewardedListener (the FairBid SDK is not served by any registry): what a
 * rewarded placement reports to the app; FairBidStandIn calls it on the main looper. */
package com.fyber.fairbid.ads.rewarded;

/**
 * Here onClick, onAudioStart and onAudioFinish are never called.
 */
public interface RewardedListener {
    void onAvailable(String placement);

    void onUnavailable(String placement);

    void onShow(String placement);

    void onShowFailure(String placement);

    void onClick(String placement);

    void onHide(String placement);

    void onAudioStart(String placement);

    void onAudioFinish(String placement);

    void onCompletion(String placement, boolean completed);
}
