/* Stand-in for the Facebook SDK's own screen (not served by any registry): the login screen and
 * the share, game request and app invite dialogs that LoginManager and the dialogs start for a
 * result. The user's part (in a run or a test) is to finish it: RESULT_OK with the account it
 * signs in (EXTRA_USER_ID, EXTRA_USER_NAME, EXTRA_USER_FIELDS, EXTRA_GRANTED_PERMISSIONS,
 * EXTRA_DECLINED_PERMISSIONS) or the dialog's answer (EXTRA_RECIPIENTS), RESULT_CANCELED, or an
 * error (EXTRA_ERROR). The result reaches the app's onActivityResult and then CallbackManager. */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

public class FacebookActivity extends Activity {
    /** Request codes the screen is started with, one per kind. */
    public static final int REQUEST_LOGIN = 64206;
    public static final int REQUEST_SHARE = 64207;
    public static final int REQUEST_GAME_REQUEST = 64208;
    public static final int REQUEST_APP_INVITE = 64209;

    /** What the screen shows: one of the MODE_ values. */
    public static final String EXTRA_MODE = "com.facebook.FacebookActivity.mode";
    public static final String MODE_LOGIN = "login";
    public static final String MODE_SHARE = "share";
    public static final String MODE_GAME_REQUEST = "game_request";
    public static final String MODE_APP_INVITE = "app_invite";

    /** Set by the starter: the permissions login asks for (ArrayList of String), whether they are publish ones. */
    public static final String EXTRA_PERMISSIONS = "com.facebook.FacebookActivity.permissions";
    public static final String EXTRA_PUBLISH = "com.facebook.FacebookActivity.publish";
    /** Set by the starter: a one-line description of what the screen asks (login behaviour, dialog content). */
    public static final String EXTRA_SUMMARY = "com.facebook.FacebookActivity.summary";

    /** Result of a login: the account's user id and name (String). */
    public static final String EXTRA_USER_ID = "com.facebook.FacebookActivity.user_id";
    public static final String EXTRA_USER_NAME = "com.facebook.FacebookActivity.user_name";
    /** Result of a login: more fields of the account as a JSON object text (locale, email, picture, ...). */
    public static final String EXTRA_USER_FIELDS = "com.facebook.FacebookActivity.user_fields";
    /** Result of a login (ArrayList of String); without it, every asked permission is granted. */
    public static final String EXTRA_GRANTED_PERMISSIONS = "com.facebook.FacebookActivity.granted_permissions";
    /** Result of a login (ArrayList of String); without it, the asked permissions not granted. */
    public static final String EXTRA_DECLINED_PERMISSIONS = "com.facebook.FacebookActivity.declined_permissions";
    /** Result of a game request: the chosen recipients (ArrayList of String). */
    public static final String EXTRA_RECIPIENTS = "com.facebook.FacebookActivity.recipients";
    /** Result of any kind: an error message; the callback's onError gets it. */
    public static final String EXTRA_ERROR = "com.facebook.FacebookActivity.error";

    /**
     * The SDK's screen has no such static handle; here it lets a run or test reach the shown
     * screen and call finishWith on it.
     */
    private static volatile FacebookActivity current;

    /** The result intent of a login that signs in the given account. */
    public static Intent loginResult(String userId, String name, Collection<String> grantedPermissions) {
        Intent data = new Intent();
        data.putExtra(EXTRA_USER_ID, userId);
        data.putExtra(EXTRA_USER_NAME, name);
        if (grantedPermissions != null) {
            data.putStringArrayListExtra(EXTRA_GRANTED_PERMISSIONS, new ArrayList<>(grantedPermissions));
        }
        return data;
    }

    /** The result intent of a screen that failed with the given message. */
    public static Intent errorResult(String message) {
        Intent data = new Intent();
        data.putExtra(EXTRA_ERROR, message);
        return data;
    }

    /** The stand-in screen on show now, or null. */
    public static FacebookActivity getCurrent() {
        return current;
    }

    /** Finishes this screen with the given result, as the user's answer. */
    public void finishWith(int resultCode, Intent data) {
        android.util.Log.i("Facebook", "screen " + getIntent().getStringExtra(EXTRA_MODE) + " finished with result code " + resultCode);
        setResult(resultCode, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        String mode = getIntent().getStringExtra(EXTRA_MODE);
        String summary = getIntent().getStringExtra(EXTRA_SUMMARY);
        // Only shows the mode and summary as text and then waits for finishWith; the SDK's screen
        // runs the login or dialog itself and finishes on its own.
        TextView text = new TextView(this);
        text.setText("Facebook " + mode + "\n" + (summary != null ? summary : ""));
        setContentView(text);
        android.util.Log.i("Facebook", "screen " + mode + " shown: " + summary);
    }

    @Override
    protected void onDestroy() {
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }
}
