/* Stand-in for the Play Games client (play-services-games, not served by any registry): keeps the view
 * given for game popups (a test reads it with getViewForPopups) and logs it under tag "GooglePlay". */
package com.google.android.gms.games;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.Objects;

public class GamesClient {
    private static View viewForPopups;

    private final Activity activity;
    private final GoogleSignInAccount account;

    GamesClient(Activity activity, GoogleSignInAccount account) {
        this.activity = activity;
        this.account = account;
    }

    /**
     * In this stub the view is only stored for tests and no popup is ever shown on it, whereas the
     * Play Games client shows its own popups there.
     */
    public void setViewForPopups(View view) {
        Objects.requireNonNull(view, "view");
        synchronized (GamesClient.class) {
            viewForPopups = view;
        }
        Log.i(Games.TAG, "setViewForPopups " + view.getClass().getSimpleName() + " in "
                + activity.getClass().getSimpleName() + " for " + account.getId());
    }

    /** For tests: the view last given for popups, or null. */
    public static synchronized View getViewForPopups() {
        return viewForPopups;
    }

    /** For tests: forget the popup view. */
    public static synchronized void reset() {
        viewForPopups = null;
    }
}
