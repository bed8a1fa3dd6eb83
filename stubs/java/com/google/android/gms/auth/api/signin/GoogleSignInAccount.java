/* Stand-in for a Google Sign-In account (play-services-auth, not served by any registry): the id, display
 * name, photo url, ID token, server auth code and granted scopes the stand-in sign-in screen was finished
 * with; it travels in the screen's result Intent as the extras named in GoogleSignInActivity. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Built only from the sign-in form or from Intent extras, with no email or Account.
 * getGrantedScopes is package-private here, while the library's is public.
 */
public class GoogleSignInAccount {
    private final String id;
    private final String displayName;
    private final Uri photoUrl;
    private final String idToken;
    private final String serverAuthCode;
    private final Set<Scope> grantedScopes;

    GoogleSignInAccount(String id, String displayName, Uri photoUrl, String idToken, String serverAuthCode,
                        Set<Scope> grantedScopes) {
        this.id = id;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.idToken = idToken;
        this.serverAuthCode = serverAuthCode;
        this.grantedScopes = Collections.unmodifiableSet(new LinkedHashSet<>(grantedScopes));
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }

    Set<Scope> getGrantedScopes() {
        return grantedScopes;
    }

    void writeTo(Intent data) {
        String[] scopeUris = new String[grantedScopes.size()];
        int i = 0;
        for (Scope scope : grantedScopes) {
            scopeUris[i++] = scope.getScopeUri();
        }
        data.putExtra(GoogleSignInActivity.EXTRA_ACCOUNT_ID, id);
        data.putExtra(GoogleSignInActivity.EXTRA_DISPLAY_NAME, displayName);
        data.putExtra(GoogleSignInActivity.EXTRA_PHOTO_URL, photoUrl == null ? null : photoUrl.toString());
        data.putExtra(GoogleSignInActivity.EXTRA_ID_TOKEN, idToken);
        data.putExtra(GoogleSignInActivity.EXTRA_SERVER_AUTH_CODE, serverAuthCode);
        data.putExtra(GoogleSignInActivity.EXTRA_GRANTED_SCOPES, scopeUris);
    }

    /** The account an Intent carries, or null when it carries none (no account id). */
    static GoogleSignInAccount readFrom(Intent data) {
        if (data == null || data.getStringExtra(GoogleSignInActivity.EXTRA_ACCOUNT_ID) == null) {
            return null;
        }
        String photo = data.getStringExtra(GoogleSignInActivity.EXTRA_PHOTO_URL);
        return new GoogleSignInAccount(
                data.getStringExtra(GoogleSignInActivity.EXTRA_ACCOUNT_ID),
                data.getStringExtra(GoogleSignInActivity.EXTRA_DISPLAY_NAME),
                photo == null ? null : Uri.parse(photo),
                data.getStringExtra(GoogleSignInActivity.EXTRA_ID_TOKEN),
                data.getStringExtra(GoogleSignInActivity.EXTRA_SERVER_AUTH_CODE),
                scopesOf(data.getStringArrayExtra(GoogleSignInActivity.EXTRA_GRANTED_SCOPES)));
    }

    static Set<Scope> scopesOf(String[] scopeUris) {
        Set<Scope> scopes = new LinkedHashSet<>();
        if (scopeUris != null) {
            for (String uri : scopeUris) {
                scopes.add(new Scope(uri));
            }
        }
        return scopes;
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount{id=" + id + ", displayName=" + displayName + ", scopes=" + grantedScopes + "}";
    }
}
