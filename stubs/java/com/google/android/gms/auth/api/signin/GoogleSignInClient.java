/* Stand-in for the Google Sign-In client (play-services-auth, not served by any registry): the sign-in
 * Intent opens GoogleSignInActivity; silent sign-in succeeds only for the account already signed in with
 * the asked scopes; sign-out and revoke clear it. Logs under tag "GooglePlay". */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Silent sign-in looks only at the in-memory account and its scopes. revokeAccess only forgets
 * that account, as signOut does, with no server call. Every Task is already complete when it is
 * returned.
 */
public class GoogleSignInClient {
    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Intent getSignInIntent() {
        Scope[] scopes = options.getScopeArray();
        String[] scopeUris = new String[scopes.length];
        for (int i = 0; i < scopes.length; i++) {
            scopeUris[i] = scopes[i].getScopeUri();
        }
        Intent intent = new Intent(activity, GoogleSignInActivity.class);
        intent.putExtra(GoogleSignInActivity.EXTRA_REQUESTED_SCOPES, scopeUris);
        intent.putExtra(GoogleSignInActivity.EXTRA_ID_TOKEN_CLIENT_ID, options.getIdTokenClientId());
        intent.putExtra(GoogleSignInActivity.EXTRA_SERVER_CLIENT_ID, options.getServerClientId());
        return intent;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null && GoogleSignIn.hasPermissions(account, options.getScopeArray())) {
            Log.i(GoogleSignIn.TAG, "silent sign-in succeeded for " + account.getId());
            return Tasks.forResult(account);
        }
        Log.i(GoogleSignIn.TAG, "silent sign-in failed: sign-in required");
        return Tasks.forException(new ApiException(
                new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "No account signed in with the asked scopes")));
    }

    public Task<Void> signOut() {
        Log.i(GoogleSignIn.TAG, "signOut");
        GoogleSignIn.setLastSignedInAccount(null);
        return Tasks.forResult(null);
    }

    public Task<Void> revokeAccess() {
        Log.i(GoogleSignIn.TAG, "revokeAccess");
        GoogleSignIn.setLastSignedInAccount(null);
        return Tasks.forResult(null);
    }
}
