/* Stand-in for the Facebook SDK's ShareDialog (not served by any registry): shows the stand-in
 * share screen for a link; when the user shares (RESULT_OK), the link, quote and hashtag are posted
 * to "me/feed" in the Graph stand-in and the callback gets the new post id. Keeps the last content
 * shown (getLastContent) so a test can read it. */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import org.json.JSONObject;

public final class ShareDialog extends StandInDialog<ShareLinkContent, Sharer.Result> {
    /**
     * Only WEB here, while the SDK's Mode also has AUTOMATIC, NATIVE and FEED.
     */
    public enum Mode {
        WEB
    }

    private static volatile ShareLinkContent lastContent;
    private static volatile Mode lastMode;

    public ShareDialog(Activity activity) {
        super(activity, FacebookActivity.REQUEST_SHARE, FacebookActivity.MODE_SHARE);
    }

    public void show(ShareLinkContent content, Mode mode) {
        lastContent = content;
        lastMode = mode;
        start(content, content + ", mode " + mode);
    }

    /** The content the last share dialog was asked to show, or null. */
    public static ShareLinkContent getLastContent() {
        return lastContent;
    }

    /** The mode the last share dialog was asked to show in, or null. */
    public static Mode getLastMode() {
        return lastMode;
    }

    @Override
    Sharer.Result resultOf(ShareLinkContent content, Intent data) {
        Bundle params = new Bundle();
        if (content != null) {
            if (content.getContentUrl() != null) {
                params.putString("link", content.getContentUrl().toString());
            }
            if (content.getQuote() != null) {
                params.putString("quote", content.getQuote());
            }
            if (content.getShareHashtag() != null) {
                params.putString("hashtag", content.getShareHashtag().getHashtag());
            }
        }
        // A blocking Graph POST to me/feed makes the post here, while in the SDK the dialog makes
        // it and its result only carries the post id.
        GraphResponse response = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/feed", params,
                HttpMethod.POST, null).executeAndWait();
        JSONObject answer = response.getJSONObject();
        return new Sharer.Result(answer != null ? answer.optString("id", null) : null);
    }
}
