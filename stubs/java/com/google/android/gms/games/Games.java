/* Stand-in for Google Play Games (play-services-games, not served by any registry): hands out the
 * achievements and games clients bound to a signed-in account. */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.Objects;

public final class Games {
    static final String TAG = "GooglePlay";

    private Games() {
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(activity, Objects.requireNonNull(account, "account"));
    }

    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) {
        return new GamesClient(activity, Objects.requireNonNull(account, "account"));
    }
}
