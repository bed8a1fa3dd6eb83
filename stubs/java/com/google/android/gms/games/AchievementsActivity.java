/* Stand-in for the Play Games achievements screen (play-services-games, not served by any registry): lists
 * the achievements unlocked so far; Back closes it (RESULT_CANCELED); signOut() signs the player out from
 * inside the screen and finishes with RESULT_RECONNECT_REQUIRED. Logs under tag "GooglePlay". */
package com.google.android.gms.games;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.util.List;

/**
 * Shows unlocked achievement names as plain text, with no locked or incremental ones. Sign-out
 * goes through GoogleSignIn.reset, which clears only the in-memory account.
 */
public class AchievementsActivity extends Activity {
    /** Result code of the screen when the player signed out from inside it. */
    public static final int RESULT_RECONNECT_REQUIRED = 10001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> unlocked = AchievementsClient.getUnlockedAchievements();
        Log.i(Games.TAG, "achievements screen shown with " + unlocked);

        TextView list = new TextView(this);
        list.setText(unlocked.isEmpty() ? "No achievements unlocked" : "Unlocked: " + String.join(", ", unlocked));
        Button signOutButton = new Button(this);
        signOutButton.setText("Sign out");
        signOutButton.setOnClickListener(v -> signOut());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(list);
        layout.addView(signOutButton);
        setContentView(layout);
    }

    /** Signs the player out and finishes with RESULT_RECONNECT_REQUIRED. */
    public void signOut() {
        Log.i(Games.TAG, "signed out from the achievements screen");
        GoogleSignIn.reset();
        setResult(RESULT_RECONNECT_REQUIRED);
        finish();
    }
}
