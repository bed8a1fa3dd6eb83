/* Stand-in for the Google sign-in screen (play-services-auth, not served by any registry): started for a
 * result by GoogleSignInClient.getSignInIntent(); the user (a run, through its form, or a test, through
 * signIn/cancel) finishes it with RESULT_OK and the account as the EXTRA_* extras, or cancels it. An account
 * signed in here gets the scopes the Intent asked for and becomes the last signed-in account.
 * Logs under tag "GooglePlay". */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.UUID;

/**
 * Shows a plain form with account id and display name fields instead of a Google account chooser.
 * No credentials are checked. The ID token and server auth code are random UUIDs, not tokens
 * issued by Google.
 */
public class GoogleSignInActivity extends Activity {
    /** In the sign-in Intent: the scope URIs asked for, and the client ids given for the token and the code. */
    public static final String EXTRA_REQUESTED_SCOPES = "com.google.android.gms.auth.api.signin.REQUESTED_SCOPES";
    public static final String EXTRA_ID_TOKEN_CLIENT_ID = "com.google.android.gms.auth.api.signin.ID_TOKEN_CLIENT_ID";
    public static final String EXTRA_SERVER_CLIENT_ID = "com.google.android.gms.auth.api.signin.SERVER_CLIENT_ID";

    /** In the result Intent: the signed-in account. */
    public static final String EXTRA_ACCOUNT_ID = "com.google.android.gms.auth.api.signin.ACCOUNT_ID";
    public static final String EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.api.signin.DISPLAY_NAME";
    public static final String EXTRA_PHOTO_URL = "com.google.android.gms.auth.api.signin.PHOTO_URL";
    public static final String EXTRA_ID_TOKEN = "com.google.android.gms.auth.api.signin.ID_TOKEN";
    public static final String EXTRA_SERVER_AUTH_CODE = "com.google.android.gms.auth.api.signin.SERVER_AUTH_CODE";
    public static final String EXTRA_GRANTED_SCOPES = "com.google.android.gms.auth.api.signin.GRANTED_SCOPES";

    private EditText idField;
    private EditText nameField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(GoogleSignIn.TAG, "sign-in screen shown");

        idField = new EditText(this);
        idField.setHint("Account id");
        nameField = new EditText(this);
        nameField.setHint("Display name");
        Button signInButton = new Button(this);
        signInButton.setText("Sign in");
        signInButton.setOnClickListener(v -> signInFromForm());
        Button cancelButton = new Button(this);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(v -> cancel());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(idField);
        layout.addView(nameField);
        layout.addView(signInButton);
        layout.addView(cancelButton);
        setContentView(layout);
    }

    private void signInFromForm() {
        String id = idField.getText().toString().trim();
        if (id.isEmpty()) {
            idField.setError("An account id is needed");
            return;
        }
        Intent request = getIntent();
        // A token or code is made only when its client id was requested, matching the library,
        // which gives null otherwise.
        String idToken = request.getStringExtra(EXTRA_ID_TOKEN_CLIENT_ID) == null ? null : UUID.randomUUID().toString();
        String authCode = request.getStringExtra(EXTRA_SERVER_CLIENT_ID) == null ? null : UUID.randomUUID().toString();
        signIn(id, nameField.getText().toString().trim(), null, idToken, authCode);
    }

    /** Finishes the screen with RESULT_OK and this account, which gets the scopes the sign-in Intent asked for. */
    public void signIn(String id, String displayName, String photoUrl, String idToken, String serverAuthCode) {
        GoogleSignInAccount account = new GoogleSignInAccount(id, displayName,
                photoUrl == null ? null : Uri.parse(photoUrl), idToken, serverAuthCode,
                GoogleSignInAccount.scopesOf(getIntent().getStringArrayExtra(EXTRA_REQUESTED_SCOPES)));
        GoogleSignIn.setLastSignedInAccount(account);
        Intent data = new Intent();
        account.writeTo(data);
        Log.i(GoogleSignIn.TAG, "sign-in screen finished with RESULT_OK for " + id);
        setResult(RESULT_OK, data);
        finish();
    }

    /** Finishes the screen with RESULT_CANCELED and no account. */
    public void cancel() {
        Log.i(GoogleSignIn.TAG, "sign-in screen cancelled");
        setResult(RESULT_CANCELED);
        finish();
    }
}
