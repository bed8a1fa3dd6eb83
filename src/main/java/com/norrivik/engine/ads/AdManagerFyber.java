/*
 * Bridges rewarded-video ads from the Fyber SDK to native engine code through the native callbacks
 * declared below. Requests go through RewardedVideoRequester on the UI thread, with this object as
 * the RequestCallback: onAdAvailable stores the returned intent, while onAdNotAvailable and
 * onRequestError end the loading state. showAd and showAdWithPreload either launch the stored
 * intent or request one first and set mShowAfterRequest so the callback launches it.
 * onActivityResult reports the watch outcome to native code and drops the intent, so each ad needs
 * a fresh request.
 */
package com.norrivik.engine.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.fyber.ads.AdFormat;
import com.fyber.cache.CacheManager;
import com.fyber.cache.OnVideoCachedListener;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.user.User;
import com.norrivik.engine.EngineGlobals;
import com.norrivik.engine.Log;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONObject;

public class AdManagerFyber extends OnVideoCachedListener implements AdManager, RequestCallback {
    private final String CLASS_TAG = "[AdManagerFyber]";
    /**
     * Intent from the last successful request; non-null means an ad is ready to launch, and it is
     * cleared after each handled watch result.
     */
    private Intent mRequestedIntent = null;
    /**
     * When true, the next request callback presents the outcome to the user, launching the ad or
     * showing an error alert; every request callback resets it to false.
     */
    private boolean mShowAfterRequest = false;
    private boolean mIsLoading = false;
    /**
     * Seconds since the epoch of the last ad arrival or cached video; stays 0 until either
     * happens.
     */
    private int mLastRequestDate = 0;
    /**
     * Non-cancelable "Loading ..." dialog, shown only by showAd while it waits for a request and
     * dismissed by whichever callback arrives.
     */
    private ProgressDialog mLoadingDialog = null;

    /**
     * Native hooks into engine code: onErrorOccurred receives a message, and the others signal
     * load and watch results.
     */
    private native void onErrorOccurred(java.lang.String str);

    private native void adLoaded();

    private native void adNotLoaded();

    private native void videoWatchComplete();

    private native void videoWatchInterrupt();

    public void onCreate(Context appContext) {
        // Registration makes CacheManager call onVideoCached; onDestroy unregisters with the same
        // kind of context.
        CacheManager.registerOnVideoCachedListener(this, appContext);
    }

    public void onResume(Context appContext) {
        CacheManager.resumeDownloads(appContext);
    }

    public void onPause(Context appContext) {
        CacheManager.pauseDownloads(appContext);
    }

    public void onDestroy(Context appContext) {
        // The loading dialog is closed here so it does not outlive the activity being destroyed.
        if (this.mLoadingDialog != null && this.mLoadingDialog.isShowing()) {
            this.mLoadingDialog.dismiss();
            this.mLoadingDialog = null;
        }
        CacheManager.unregisterOnVideoCachedListener(this, appContext);
    }

    /**
     * With a stored intent the ad is launched at once. Otherwise, if CacheManager reports cached
     * videos, a request is made with mShowAfterRequest set, so onAdAvailable calls back into this
     * method, which then finds the intent. With neither, nothing happens.
     */
    public void showAd() {
        final Intent requestedIntent = this.mRequestedIntent;
        if (requestedIntent != null) {
            Log.d(this.CLASS_TAG, "Show ad");
            // The intent is captured in a final local, so the launch uses the intent present at
            // call time even if the field changes before the runnable runs.
            EngineGlobals.runInUIThread(new Runnable() {
                public void run() {
                    EngineGlobals.getCurrentTopActivity().startActivityForResult(requestedIntent, AD_MANAGER_VIDEO_REQUEST_CODE);
                }
            });
        } else if (CacheManager.hasCachedVideos()) {
            this.mShowAfterRequest = true;
            EngineGlobals.runInUIThread(new Runnable() {
                public void run() {
                    // The dialog and the request both need the top activity on the UI thread, so
                    // they share one runnable.
                    AdManagerFyber.this.mLoadingDialog = ProgressDialog.show(EngineGlobals.getCurrentTopActivity(), "", "Loading ...", true, false);
                    RewardedVideoRequester.create(AdManagerFyber.this).request(EngineGlobals.getCurrentTopActivity());
                }
            });
        }
    }

    /**
     * Like showAd, but it requests without checking the cache and without a loading dialog; the
     * callback then launches the ad or shows an error alert.
     */
    public void showAdWithPreload() {
        final Intent requestedIntent = this.mRequestedIntent;
        if (requestedIntent != null) {
            // Clearing the flag keeps the callback of a pending request from launching the ad a
            // second time.
            this.mShowAfterRequest = false;
            EngineGlobals.runInUIThread(new Runnable() {
                public void run() {
                    EngineGlobals.getCurrentTopActivity().startActivityForResult(requestedIntent, AD_MANAGER_VIDEO_REQUEST_CODE);
                }
            });
            return;
        }
        Log.d(this.CLASS_TAG, "Load ad");
        this.mIsLoading = true;
        this.mShowAfterRequest = true;
        EngineGlobals.runInUIThread(new Runnable() {
            public void run() {
                RewardedVideoRequester.create(AdManagerFyber.this).request(EngineGlobals.getCurrentTopActivity());
            }
        });
    }

    /**
     * Preloads silently: mShowAfterRequest is not set here, so on arrival the intent is only
     * stored for a later showAd.
     */
    public void loadAd() {
        Log.d(this.CLASS_TAG, "Load ad");
        this.mIsLoading = true;
        EngineGlobals.runInUIThread(new Runnable() {
            public void run() {
                RewardedVideoRequester.create(AdManagerFyber.this).request(EngineGlobals.getCurrentTopActivity());
            }
        });
    }

    /**
     * An ad counts only if a source exists, either a cached video or a stored intent, and the
     * stamp is fresh. Example: with a stamp of 1000, a time of 1250 gives 250 ≤ 300, so the ad is
     * available; at 1301 the difference is 301, so it is not.
     */
    public boolean isAvailable() {
        boolean available = false;
        if (CacheManager.hasCachedVideos() || this.mRequestedIntent != null) {
            // Stamps are seconds since the epoch, so an ad is available for 300 seconds after its
            // request; a stamp of 0 is treated as "never requested".
            if (this.mLastRequestDate == 0 || (int) (Calendar.getInstance().getTimeInMillis() / 1000) - this.mLastRequestDate <= 300) {
                available = true;
            }
            return available;
        }
        return false;
    }

    public boolean isLoading() {
        return this.mIsLoading;
    }

    /**
     * Only results for AD_MANAGER_VIDEO_REQUEST_CODE are handled; any other request code leaves
     * the stored intent in place.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AD_MANAGER_VIDEO_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                String status = data.getStringExtra("ENGAGEMENT_STATUS");
                // 0 = finished, 1 = aborted, 2 = error
                int outcome = -1;
                // The switch narrows the status by hash code and each case confirms it with
                // equals. An unrecognized status leaves outcome at -1, so no native callback
                // fires.
                switch (status.hashCode()) {
                    case 66247144:
                        if (status.equals("ERROR")) {
                            outcome = 2;
                        }
                        break;
                    case 1107354696:
                        if (status.equals("CLOSE_ABORTED")) {
                            outcome = 1;
                        }
                        break;
                    case 1972965113:
                        if (status.equals("CLOSE_FINISHED")) {
                            outcome = 0;
                        }
                        break;
                }
                switch (outcome) {
                    case 0:
                        videoWatchComplete();
                        break;
                    case 1:
                        videoWatchInterrupt();
                        break;
                    case 2:
                        onErrorOccurred("Some error during watch");
                        break;
                }
            } else {
                // Any result code other than RESULT_OK is reported as an interrupted watch.
                videoWatchInterrupt();
            }
            // Cleared after every result so a used intent is not launched twice; the next show has
            // to request again.
            this.mRequestedIntent = null;
        }
    }

    /**
     * Parses a JSON object of user attributes and passes each one to the SDK's User class.
     * purchase_count becomes a flag, total_money_purch becomes a float amount, and any other key
     * becomes a custom value. A bad value skips only its own key through the inner catch;
     * unparseable JSON is dropped by the outer catch with no effect.
     */
    public void updateUserInformation(String userInformation) {
        try {
            JSONObject userInfo = new JSONObject(userInformation);
            Iterator<String> it = userInfo.keys();
            while (it.hasNext()) {
                String key = it.next();
                try {
                    int keyIndex;
                    // When a case's equals check fails, control falls through to the next case and
                    // then to default, so an unmatched key ends at -1.
                    switch (key.hashCode()) {
                        case -844720264:
                            if (key.equals("total_money_purch")) {
                                keyIndex = 1;
                                break;
                            }
                        case 1895511121:
                            if (key.equals("purchase_count")) {
                                keyIndex = 0;
                                break;
                            }
                        default:
                            keyIndex = -1;
                            break;
                    }
                    switch (keyIndex) {
                        case 0:
                            // Example: {"purchase_count": 3} calls setIap(true), while a count of
                            // 0 or less calls setIap(false).
                            User.setIap(userInfo.getInt(key) > 0);
                            break;
                        case 1:
                            User.setIapAmount((float) userInfo.getDouble(key));
                            break;
                        default:
                            User.addCustomValue(key, userInfo.get(key));
                            break;
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Native code is told first; then the intent is stored and loading ends. If a show was
     * pending, the dialog is closed and showAd launches the intent just stored.
     */
    public void onAdAvailable(Intent intent) {
        adLoaded();
        this.mRequestedIntent = intent;
        this.mIsLoading = false;
        if (this.mShowAfterRequest) {
            if (this.mLoadingDialog != null) {
                this.mLoadingDialog.dismiss();
                this.mLoadingDialog = null;
            }
            showAd();
        }
        // Reset on both paths so a later silent loadAd result is only stored, not shown.
        this.mShowAfterRequest = false;
        // The stamp, in seconds since the epoch, is what isAvailable compares against.
        this.mLastRequestDate = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
    }

    /**
     * A pending show has its dialog closed and gets an error alert; in every case native code is
     * told through adNotLoaded.
     */
    public void onAdNotAvailable(AdFormat adFormat) {
        this.mIsLoading = false;
        if (this.mShowAfterRequest) {
            if (this.mLoadingDialog != null) {
                this.mLoadingDialog.dismiss();
                this.mLoadingDialog = null;
            }
            EngineGlobals.runInUIThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(EngineGlobals.getCurrentTopActivity()).setTitle("Oops!").setMessage("Something went wrong. Try again later.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                }
            });
        }
        this.mShowAfterRequest = false;
        adNotLoaded();
    }

    /**
     * The user sees the same handling as in onAdNotAvailable, but native code gets no callback;
     * only the error description is logged.
     */
    public void onRequestError(RequestError e) {
        if (this.mShowAfterRequest) {
            if (this.mLoadingDialog != null) {
                this.mLoadingDialog.dismiss();
                this.mLoadingDialog = null;
            }
            EngineGlobals.runInUIThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(EngineGlobals.getCurrentTopActivity()).setTitle("Oops!").setMessage("Something went wrong. Try again later.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                }
            });
        }
        this.mIsLoading = false;
        this.mShowAfterRequest = false;
        Log.e(this.CLASS_TAG, e.getDescription());
    }

    /**
     * A newly cached video restarts the 300-second window used by isAvailable; a false argument
     * leaves the stamp unchanged.
     */
    public void onVideoCached(boolean videoCached) {
        if (videoCached) {
            this.mLastRequestDate = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
        }
    }
}
