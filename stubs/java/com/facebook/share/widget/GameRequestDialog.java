/* Stand-in for the Facebook SDK's GameRequestDialog (not served by any registry): shows the
 * stand-in game request screen; when the user sends (RESULT_OK, recipients in
 * FacebookActivity.EXTRA_RECIPIENTS, else the suggestions), the request is posted to
 * "me/apprequests" in the Graph stand-in and the callback gets its id and recipients. Keeps the
 * last content shown (getLastContent) so a test can read it. */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.share.model.GameRequestContent;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GameRequestDialog extends StandInDialog<GameRequestContent, GameRequestDialog.Result> {
    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        public Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = Collections.unmodifiableList(new ArrayList<>(requestRecipients));
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }

    private static volatile GameRequestContent lastContent;

    public GameRequestDialog(Activity activity) {
        super(activity, FacebookActivity.REQUEST_GAME_REQUEST, FacebookActivity.MODE_GAME_REQUEST);
    }

    public void show(GameRequestContent content) {
        lastContent = content;
        start(content, String.valueOf(content));
    }

    /** The content the last game request dialog was asked to show, or null. */
    public static GameRequestContent getLastContent() {
        return lastContent;
    }

    @Override
    Result resultOf(GameRequestContent content, Intent data) {
        List<String> recipients = data.getStringArrayListExtra(FacebookActivity.EXTRA_RECIPIENTS);
        if (recipients == null) {
            recipients = content != null && content.getSuggestions() != null
                    ? content.getSuggestions() : new ArrayList<String>();
        }
        Bundle params = new Bundle();
        if (content != null) {
            if (content.getTitle() != null) {
                params.putString("title", content.getTitle());
            }
            if (content.getMessage() != null) {
                params.putString("message", content.getMessage());
            }
            if (content.getActionType() != null) {
                params.putString("action_type", content.getActionType().name().toLowerCase());
            }
        }
        params.putString("to", TextUtils.join(",", recipients));
        // A blocking Graph POST to me/apprequests sends the request while the callback is
        // answered, and the suggestions stand in when the screen names no recipients; in the SDK
        // the dialog sends the request itself, and the result only carries its id and recipients.
        GraphResponse response = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/apprequests", params,
                HttpMethod.POST, null).executeAndWait();
        JSONObject answer = response.getJSONObject();
        return new Result(answer != null ? answer.optString("id", null) : null, recipients);
    }
}
