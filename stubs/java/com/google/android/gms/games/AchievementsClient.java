/* Stand-in for the Play Games achievements client (play-services-games, not served by any registry):
 * unlock records the achievement id while the client's account is still signed in (a test reads them with
 * getUnlockedAchievements); the achievements Intent opens AchievementsActivity, or fails with ApiException
 * SIGN_IN_REQUIRED once the account is signed out. Logs under tag "GooglePlay". */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AchievementsClient {
    /**
     * Static, so unlocks from every client and account go into one set that lasts until reset; the
     * real client sends unlocks to the Play Games service instead.
     */
    private static final Set<String> unlocked = new LinkedHashSet<>();

    private final Activity activity;
    private final GoogleSignInAccount account;

    AchievementsClient(Activity activity, GoogleSignInAccount account) {
        this.activity = activity;
        this.account = account;
    }

    public Task<Intent> getAchievementsIntent() {
        if (!isAccountSignedIn()) {
            Log.i(Games.TAG, "getAchievementsIntent failed: sign-in required");
            return Tasks.forException(new ApiException(
                    new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "The account is no longer signed in")));
        }
        return Tasks.forResult(new Intent(activity, AchievementsActivity.class));
    }

    public void unlock(String id) {
        if (!isAccountSignedIn()) {
            Log.i(Games.TAG, "unlock " + id + " ignored: not signed in");
            return;
        }
        synchronized (unlocked) {
            unlocked.add(id);
        }
        Log.i(Games.TAG, "unlock " + id + " for " + account.getId());
    }

    /** For tests and AchievementsActivity: the achievement ids unlocked so far, in order. */
    public static List<String> getUnlockedAchievements() {
        synchronized (unlocked) {
            return new ArrayList<>(unlocked);
        }
    }

    /** For tests: forget the unlocked achievements. */
    public static void reset() {
        synchronized (unlocked) {
            unlocked.clear();
        }
    }

    private boolean isAccountSignedIn() {
        GoogleSignInAccount current = GoogleSignIn.getLastSignedInAccount(activity);
        return current != null && current.getId() != null && current.getId().equals(account.getId());
    }
}
