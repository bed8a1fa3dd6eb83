/* Stand-in for the Facebook SDK (not served by any registry): the access token that the stand-in
 * login (LoginManager) makes current for the account the login screen signs in, with the granted
 * and declined permissions; logOut clears it. */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static volatile AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final Set<String> declinedPermissions;
    private final Date expires;

    public AccessToken(String token, String userId, Collection<String> permissions,
                       Collection<String> declinedPermissions, Date expires) {
        this.token = token;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(
                permissions != null ? new HashSet<>(permissions) : new HashSet<String>());
        this.declinedPermissions = Collections.unmodifiableSet(
                declinedPermissions != null ? new HashSet<>(declinedPermissions) : new HashSet<String>());
        this.expires = new Date(expires.getTime());
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Only keeps the token in a static field and logs it; the SDK also caches the current token on
     * the device and tells its trackers of the change, which this stub does not.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
        android.util.Log.i("Facebook", accessToken != null
                ? "current access token set: " + accessToken
                : "current access token cleared");
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }

    public Date getExpires() {
        return new Date(expires.getTime());
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    @Override
    public String toString() {
        return "{AccessToken user " + userId + ", permissions " + permissions
                + ", declined " + declinedPermissions + ", expires " + expires + "}";
    }
}
