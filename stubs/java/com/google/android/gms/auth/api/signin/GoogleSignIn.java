/* Stand-in for Google Sign-In (play-services-auth, not served by any registry): keeps the last signed-in
 * account in memory (set when the stand-in sign-in screen finishes with an account, cleared by sign-out),
 * answers permission checks from the account's granted scopes, and logs under tag "GooglePlay". */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * The signed-in account is kept only in a static field for this process. It does not outlive the
 * app the way the library's stored account does.
 */
public final class GoogleSignIn {
    static final String TAG = "GooglePlay";

    private static GoogleSignInAccount lastSignedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        if (account == null) {
            return false;
        }
        for (Scope scope : scopes) {
            if (!account.getGrantedScopes().contains(scope)) {
                return false;
            }
        }
        return true;
    }

    /** The account a sign-in screen result carries, or a failure with ApiException when it carries none. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = GoogleSignInAccount.readFrom(data);
        if (account == null) {
            // A cancelled screen also gives SIGN_IN_REQUIRED here, where the library reports its
            // cancel code.
            return Tasks.forException(new ApiException(
                    new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "The sign-in result holds no account")));
        }
        setLastSignedInAccount(account);
        return Tasks.forResult(account);
    }

    /** Signs out: forgets the signed-in account (also for tests). */
    public static void reset() {
        setLastSignedInAccount(null);
    }

    static synchronized void setLastSignedInAccount(GoogleSignInAccount account) {
        lastSignedInAccount = account;
        Log.i(TAG, account == null ? "signed-in account cleared" : "signed in " + account);
    }
}
