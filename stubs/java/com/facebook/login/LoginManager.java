/* Stand-in for the Facebook SDK's LoginManager (not served by any registry; a sign-in service is
 * not rebuilt): starts the stand-in login screen (com.facebook.FacebookActivity) for a result,
 * and on the answer that reaches CallbackManager makes the signed-in account's token and profile
 * current and its node the Graph stand-in's "me", then calls the registered callback; logOut
 * clears token and profile. Logs under "Facebook". */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Graph;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class LoginManager {
    private static final long TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;
    private static LoginManager instance;

    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
    private List<String> requestedPermissions = new ArrayList<>();

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
        return this;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(FacebookActivity.REQUEST_LOGIN,
                (resultCode, data) -> onLoginResult(resultCode, data, callback));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        for (String permission : orEmpty(permissions)) {
            if (isPublishPermission(permission)) {
                throw new FacebookException("Cannot pass a publish or manage permission (" + permission
                        + ") to a request for read authorization");
            }
        }
        startLogin(activity, permissions, false);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        for (String permission : orEmpty(permissions)) {
            if (!isPublishPermission(permission)) {
                throw new FacebookException("Cannot pass a read permission (" + permission
                        + ") to a request for publish authorization");
            }
        }
        startLogin(activity, permissions, true);
    }

    public void logOut() {
        android.util.Log.i("Facebook", "log out");
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private void startLogin(Activity activity, Collection<String> permissions, boolean publish) {
        if (activity == null) {
            throw new FacebookException("No activity to start the login screen from.");
        }
        requestedPermissions = new ArrayList<>(orEmpty(permissions));
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putExtra(FacebookActivity.EXTRA_MODE, FacebookActivity.MODE_LOGIN);
        intent.putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, new ArrayList<>(requestedPermissions));
        intent.putExtra(FacebookActivity.EXTRA_PUBLISH, publish);
        // The behaviour only goes into the summary text and never changes how sign-in runs here,
        // while the SDK uses it to choose between the app, a browser or a web view.
        intent.putExtra(FacebookActivity.EXTRA_SUMMARY, (publish ? "publish" : "read") + " permissions "
                + requestedPermissions + ", behaviour " + loginBehavior);
        android.util.Log.i("Facebook", "login screen started for " + (publish ? "publish" : "read")
                + " permissions " + requestedPermissions);
        activity.startActivityForResult(intent, FacebookActivity.REQUEST_LOGIN);
    }

    private boolean onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String error = data != null ? data.getStringExtra(FacebookActivity.EXTRA_ERROR) : null;
        if (error != null) {
            android.util.Log.i("Facebook", "login failed: " + error);
            callback.onError(new FacebookException(error));
            return true;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            android.util.Log.i("Facebook", "login cancelled");
            callback.onCancel();
            return true;
        }
        String userId = data != null ? data.getStringExtra(FacebookActivity.EXTRA_USER_ID) : null;
        if (resultCode != Activity.RESULT_OK || userId == null) {
            String message = resultCode != Activity.RESULT_OK
                    ? "Unexpected login result code " + resultCode
                    : "The login screen returned no account.";
            android.util.Log.i("Facebook", "login failed: " + message);
            callback.onError(new FacebookException(message));
            return true;
        }

        List<String> grantedNow = data.getStringArrayListExtra(FacebookActivity.EXTRA_GRANTED_PERMISSIONS);
        if (grantedNow == null) {
            grantedNow = requestedPermissions;
        }
        List<String> deniedNow = data.getStringArrayListExtra(FacebookActivity.EXTRA_DECLINED_PERMISSIONS);
        if (deniedNow == null) {
            deniedNow = new ArrayList<>(requestedPermissions);
            deniedNow.removeAll(grantedNow);
        }

        // The account keeps what it granted before: a new login of the same user adds to it.
        Set<String> granted = new HashSet<>(grantedNow);
        Set<String> declined = new HashSet<>(deniedNow);
        AccessToken previous = AccessToken.getCurrentAccessToken();
        if (previous != null && userId.equals(previous.getUserId())) {
            granted.addAll(previous.getPermissions());
            declined.addAll(previous.getDeclinedPermissions());
        }
        declined.removeAll(granted);

        String name = data.getStringExtra(FacebookActivity.EXTRA_USER_NAME);
        JSONObject account = Graph.getNode(userId);
        try {
            if (account == null) {
                account = new JSONObject();
            }
            String fields = data.getStringExtra(FacebookActivity.EXTRA_USER_FIELDS);
            if (fields != null) {
                JSONObject more = new JSONObject(fields);
                for (java.util.Iterator<String> keys = more.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    account.put(key, more.get(key));
                }
            }
            account.put("id", userId);
            if (name != null) {
                account.put("name", name);
            }
        } catch (JSONException e) {
            android.util.Log.i("Facebook", "login failed: bad account fields " + e.getMessage());
            callback.onError(new FacebookException("Bad account fields: " + e.getMessage()));
            return true;
        }
        Graph.putNode(userId, account);

        // The token string is a random UUID with its dashes removed, and it expires 60 days on (60
        // * 24 * 60 * 60 * 1000 ms); the SDK takes both from the server's answer.
        AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""), userId,
                granted, declined, new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS));
        AccessToken.setCurrentAccessToken(token);
        // The profile is set at once from the account node, while the SDK fetches it with a Graph
        // request once the token changes.
        Profile.setCurrentProfile(new Profile(userId, account.optString("name", null)));
        android.util.Log.i("Facebook", "login succeeded for " + userId);

        Set<String> recentlyDenied = new HashSet<>(deniedNow);
        recentlyDenied.removeAll(grantedNow);
        callback.onSuccess(new LoginResult(token, new HashSet<>(grantedNow), recentlyDenied));
        return true;
    }

    private static boolean isPublishPermission(String permission) {
        return permission != null && (permission.startsWith("publish") || permission.startsWith("manage")
                || permission.equals("ads_management") || permission.equals("create_event")
                || permission.equals("rsvp_event"));
    }

    private static Collection<String> orEmpty(Collection<String> permissions) {
        return permissions != null ? permissions : new ArrayList<String>();
    }
}
