/* Stand-in for the Facebook SDK's AppInviteDialog (not served by any registry): shows the stand-in
 * app invite screen; when the user sends (RESULT_OK) the callback gets the extras of the screen's
 * result as its data. Keeps the last content shown (getLastContent) so a test can read it. */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookActivity;
import com.facebook.share.model.AppInviteContent;

public final class AppInviteDialog extends StandInDialog<AppInviteContent, AppInviteDialog.Result> {
    public static final class Result {
        private final Bundle data;

        public Result(Bundle data) {
            this.data = data;
        }

        public Bundle getData() {
            return data;
        }
    }

    private static volatile AppInviteContent lastContent;

    public AppInviteDialog(Activity activity) {
        super(activity, FacebookActivity.REQUEST_APP_INVITE, FacebookActivity.MODE_APP_INVITE);
    }

    public void show(AppInviteContent content) {
        lastContent = content;
        start(content, String.valueOf(content));
    }

    /** The content the last app invite dialog was asked to show, or null. */
    public static AppInviteContent getLastContent() {
        return lastContent;
    }

    @Override
    Result resultOf(AppInviteContent content, Intent data) {
        Bundle extras = data.getExtras();
        return new Result(extras != null ? extras : new Bundle());
    }
}
