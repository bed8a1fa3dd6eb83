/* Stand-in for the Facebook SDK's dialog base (not served by any registry): starts the stand-in
 * dialog screen (com.facebook.FacebookActivity) for a result from the given activity, and answers
 * the callback registered through CallbackManager: RESULT_OK -> onSuccess, an EXTRA_ERROR ->
 * onError, anything else -> onCancel. Logs under "Facebook". */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

abstract class StandInDialog<CONTENT, RESULT> {
    private final Activity activity;
    private final int requestCode;
    private final String mode;
    private CONTENT shownContent;

    StandInDialog(Activity activity, int requestCode, String mode) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.mode = mode;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<RESULT> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(requestCode, (resultCode, data) -> {
            String error = data != null ? data.getStringExtra(FacebookActivity.EXTRA_ERROR) : null;
            if (error != null) {
                android.util.Log.i("Facebook", mode + " dialog failed: " + error);
                callback.onError(new FacebookException(error));
            } else if (resultCode == Activity.RESULT_OK) {
                RESULT result = resultOf(shownContent, data != null ? data : new Intent());
                android.util.Log.i("Facebook", mode + " dialog succeeded");
                callback.onSuccess(result);
            } else {
                android.util.Log.i("Facebook", mode + " dialog cancelled");
                callback.onCancel();
            }
            return true;
        });
    }

    /** True when there is an activity to start the dialog screen from and content to show. */
    public boolean canShow(CONTENT content) {
        // Any non-null content counts as showable when there is an activity, while the SDK also
        // checks whether some dialog mode can show that content.
        return activity != null && content != null;
    }

    void start(CONTENT content, String summary) {
        if (activity == null) {
            throw new FacebookException("No activity to start the " + mode + " dialog from.");
        }
        shownContent = content;
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putExtra(FacebookActivity.EXTRA_MODE, mode);
        intent.putExtra(FacebookActivity.EXTRA_SUMMARY, summary);
        android.util.Log.i("Facebook", mode + " dialog started: " + summary);
        activity.startActivityForResult(intent, requestCode);
    }

    /** The callback's result for a RESULT_OK answer to the shown content. */
    abstract RESULT resultOf(CONTENT content, Intent data);
}
