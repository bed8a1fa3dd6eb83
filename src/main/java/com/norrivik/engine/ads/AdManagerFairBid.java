/*
 * Connects FairBid rewarded ads to the engine's AdManager interface and passes ad events on to
 * native code. onStart starts the SDK once, reads the placement id and registers this object as
 * the rewarded listener, so it must run before any show or load call. showAdWithPreload requests
 * an ad when none is ready and shows a cancellable loading dialog. The SDK then calls onAvailable
 * or onUnavailable, which use mShowAfterRequest to decide whether to show the ad or an error.
 * Listener callbacks reach the native methods through runnables posted to the UI thread, and a
 * completion event maps to either watch complete or watch interrupt.
 */
package com.norrivik.engine.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.norrivik.engine.EngineApp;
import com.norrivik.engine.EngineGlobals;
import com.norrivik.engine.R;

public class AdManagerFairBid implements AdManager, RewardedListener {

    private final String CLASS_TAG = "[AdManagerFairBid]";
    private String mPlacement = "";
    /**
     * Set by loadAd when a request is sent and cleared by both availability callbacks; isLoading
     * returns it.
     */
    private boolean mIsLoading = false;
    /**
     * Loading dialog from showAdWithPreload; it is dismissed when the request resolves or in
     * onDestroy.
     */
    private ProgressDialog mLoadingDialog = null;
    /**
     * Set only when showAdWithPreload sends a request, so the next onAvailable shows the ad.
     * Cancelling the loading dialog clears it, and the ad then stays loaded without being shown.
     */
    private boolean mShowAfterRequest = false;

    public AdManagerFairBid() {
    }

    @Override
    public void onCreate(Context context) {

    }

    @Override
    public void onStart(Activity activity) {
        // The hasStarted guard makes repeated onStart calls skip the start and the listener
        // registration; the placement id is read only on the first start.
        if (!FairBid.hasStarted()) {
            String appId = activity.getResources().getString(R.string.FairBidAppId);
            mPlacement = activity.getResources().getString(R.string.placement_id);
            FairBid.start(appId, activity);
            Rewarded.setRewardedListener(this);
        }
    }

    @Override
    public void onResume(Context context) {

    }

    @Override
    public void onPause(Context context) {

    }

    @Override
    public void onDestroy(Context context) {
        // Dismissed only while it is showing, so no dialog outlives the destroyed context.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void showAd() {
        // A ready ad is shown on the current top activity. Otherwise only an error dialog appears,
        // and no request is made.
        if (isAvailable()) {
            Rewarded.show(mPlacement, EngineGlobals.getCurrentTopActivity());
        } else {
            // NOTE: Dialogs must be called from UI thread
            EngineGlobals.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(EngineGlobals.getCurrentTopActivity());
                    AlertDialog alertDialog = dlgBuilder.setTitle("Oops!")
                            .setMessage("Something went wrong. Try again later.").setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface di, int i) {
                                    di.dismiss();
                                }
                            }).create();
                    alertDialog.show();
                }
            });
        }
    }

    @Override
    public void showAdWithPreload() {
        if (isAvailable()) {
            Rewarded.show(mPlacement, EngineGlobals.getCurrentTopActivity());
        }
        else {
            // Offline means only a notice is shown and nothing is requested.
            if (EngineApp.isNetworkAvailable()) {
                // Set before the request so the availability callback knows the user is waiting to
                // see the ad.
                mShowAfterRequest = true;
                loadAd();

                // NOTE: Dialogs must be called from UI thread
                EngineGlobals.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is indeterminate and cancelable, so Back cancels it, and the
                        // listener then drops mShowAfterRequest.
                        mLoadingDialog = ProgressDialog.show(EngineGlobals.getCurrentTopActivity(), "", "Loading ...", true, true);
                        mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                 mShowAfterRequest = false;
                            }
                        });
                    }
                });
            } else {
                // NOTE: Dialogs must be called from UI thread
                EngineGlobals.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(EngineGlobals.getCurrentTopActivity());
                        AlertDialog alertDialog = dlgBuilder.setTitle("No internet connection!")
                                .setMessage("No internet connection. Please, check connection and try again.").setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface di, int i) {
                                        di.dismiss();
                                    }
                                }).create();
                        alertDialog.show();
                    }
                });
            }
        }
    }

    @Override
    public void loadAd() {
        // Sends a request only when no ad is ready, so calling this with an ad already loaded
        // leaves mIsLoading unchanged.
        if (!isAvailable()) {
            Rewarded.request(mPlacement);
            mIsLoading = true;
        }
    }

    @Override
    public void updateUserInformation(String userInformation) {

    }

    @Override
    public boolean isAvailable() {
        return Rewarded.isAvailable(mPlacement);
    }

    @Override
    public boolean isLoading() {
        return mIsLoading;
    }

    @Override
    public void onAvailable(String placement)
    {
        // NOTE: Never call native code from NON-UI thread.
        EngineGlobals.runInUIThread(new Runnable() {
            @Override
            public void run() {
                adLoaded();
            }
        });

        mIsLoading = false;

        // Only a request started by showAdWithPreload leads to showing here. showAd checks
        // availability again and falls back to its error dialog if no ad is available.
        if (mShowAfterRequest) {
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
            }

            showAd();
        }

        // Cleared in every case, so a later plain loadAd result does not trigger a show.
        mShowAfterRequest = false;
    }

    @Override
    public void onUnavailable(@NonNull String placement) {
        // NOTE: Never call native code from NON-UI thread.
        EngineGlobals.runInUIThread(new Runnable() {
            @Override
            public void run() {
                adNotLoaded();
            }
        });

        mIsLoading = false;

        // The error dialog appears only when the user was waiting on the loading dialog; otherwise
        // only native code is told.
        if (mShowAfterRequest) {
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
            }

            // NOTE: Dialogs must be called from UI thread
            EngineGlobals.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(EngineGlobals.getCurrentTopActivity());
                    AlertDialog alertDialog = dlgBuilder.setTitle("Oops!")
                            .setMessage("Something went wrong. Try again later.").setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface di, int i) {
                                    di.dismiss();
                                }
                            }).create();
                    alertDialog.show();
                }
            });

            mShowAfterRequest = false;
        }
    }

    @Override
    public void onShow(String placement) {

    }

    @Override
    public void onShowFailure(@NonNull String placement) {
        // NOTE: Never call native code from NON-UI thread.
        EngineGlobals.runInUIThread(new Runnable() {
            @Override
            public void run() {
                onErrorOccurred("Some error during watch");
            }
        });
    }

    @Override
    public void onClick(String placement) {

    }

    @Override
    public void onHide(String placement) {

    }

    @Override
    public void onAudioStart(@NonNull String placement) {

    }

    @Override
    public void onAudioFinish(@NonNull String placement) {

    }

    @Override
    public void onCompletion(@NonNull String placement, boolean completed) {
        // The completed flag selects the native callback: true gives videoWatchComplete, false
        // gives videoWatchInterrupt.
        if (completed) {
            // NOTE: Never call native code from NON-UI thread.
            EngineGlobals.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    videoWatchComplete();
                }
            });
        } else {
            // NOTE: Never call native code from NON-UI thread.
            EngineGlobals.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    videoWatchInterrupt();
                }
            });
        }
    }

    // Native callbacks
    private native void adLoaded();
    private native void adNotLoaded();
    private native void videoWatchComplete();
    private native void videoWatchInterrupt();
    private native void onErrorOccurred(String _msg);
}
