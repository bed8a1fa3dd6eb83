/*
 * Connects the game's native code to Google Play Games sign-in, sign-out, player profile and
 * achievements, and reports each outcome through the native OnSuccess, OnFailed and OnCancel
 * callbacks keyed by an operation id. The public requests login, logout and getPlayerInformation
 * queue a (type, id) pair in operationList. The async completion or onActivityResult then takes
 * the first pair of that type to learn which id to report, and falls back to fixed ids when native
 * code made no request. The explicit sign-out flag and the interactive sign-in attempt count are
 * kept in SharedPreferences. Together with the session-only cancel flag, they decide whether
 * onResume starts an automatic sign-in. The host activity has to forward onStart, onResume and
 * onActivityResult for any of this to run.
 */
package com.norrivik.googleplay;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Pair;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.norrivik.engine.AwardsHelper;
import com.norrivik.engine.EngineGlobals;
import com.norrivik.engine.Log;
import com.norrivik.engine.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class GooglePlayServicesClient
{
    /**
     * Fixed operation ids reported when no queued request matches a result: the login id for
     * automatic or fallback sign-ins, and the logout id for a sign-out seen on the achievements
     * screen.
     */
    private final int LOGOUT_EXTERNAL_OP_ID     = 10000;
    private final int LOGIN_EXTERNAL_OP_ID      = 10001;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult, so they must stay
     * distinct. RC_MAKE_API_AVAILABLE_REQUEST has no case there and its result goes to the default
     * branch.
     */
    private final int RC_SIGN_IN                = 4599;
    private final int RC_SHOW_ACHIEVEMENT_AFTER_SIGN_IN = 4600;
    private final int RC_SHOW_ACHIEVEMENTS = 4601;
    private final int RC_MAKE_API_AVAILABLE_REQUEST = 4602;
    
    /**
     * Compared with signInAttempts in onResume; once two interactive results have been counted,
     * automatic sign-in stops.
     */
    private final int MAX_SIGNIN_ATTEMPTS       = 2;

    /**
     * One private preferences file holds both persisted values, and every write below goes through
     * an editor on this file.
     */
    private final String GPS_SHARED_PREFS       = "GPS_SHARED_PREFS";
    private final String KEY_EXPLICIT_SIGN_OUT  = "explicit_sign_out";
    private final String KEY_SIGNIN_ATTEMPTS    = "signin_attempts";

    /**
     * Starts false for each new instance and is only ever set to true, so a cancel suppresses
     * automatic sign-in for the lifetime of this object.
     */
    private boolean isSignInCanceled;           // Not persistent variable
    private boolean explicitSignOut;
    private int signInAttempts;
    private static final String CLASS_TAG = "GooglePlayServicesClient";

    private GoogleSignInOptions signInOptions;
    
    /**
     * Pending operation types with their external ids, kept in operationList.
     * The first entry of a type is taken (and removed) when its result arrives.
     */
    private enum OperationType {
        LOGIN,
        LOGOUT,
        USER_INFO
    };
    /**
     * Requests waiting for an async result. Entries of the same type are served first-in
     * first-out, duplicate ids are allowed, and an entry whose result never arrives stays in the
     * list.
     */
    private ArrayList <Pair<OperationType, Integer>> operationList = new ArrayList<Pair<OperationType, Integer>>();
    
    // Constructor
    public GooglePlayServicesClient()
    {
        // EngineGlobals.ApplicationInstance must be set before construction, because the persisted
        // flags are read here.
        Application context = EngineGlobals.ApplicationInstance;
        SharedPreferences sp = context.getSharedPreferences( GPS_SHARED_PREFS , Context.MODE_PRIVATE );
        explicitSignOut = sp.getBoolean( KEY_EXPLICIT_SIGN_OUT, false );              // Can be true between sessions

        signInAttempts = sp.getInt( KEY_SIGNIN_ATTEMPTS, 0 );

        // The same client id is used for the ID token and the server auth code, so each signed-in
        // account carries both values for the JSON sent to native code.
        String clientId = context.getResources().getString( R.string.gp_client_id );
        signInOptions = new GoogleSignInOptions.Builder( GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestProfile()
                .requestIdToken( clientId )
                .requestServerAuthCode( clientId )
                .build();
    }

    // Only sets up game popups when the player is already signed in
    public void onStart( Activity activity )
    {
        if ( isPlayerSigned(activity) )
        {
            setUpPoppupView( activity );
        }
    }

    public void onResume( Activity activity )
    {
        // Automatic sign-in stops once the player cancelled in this session, signed out on
        // purpose, or has used MAX_SIGNIN_ATTEMPTS (2) interactive results. With the count
        // persisted, two cancelled prompts keep the prompt away across restarts until the next
        // explicit sign-out or successful sign-in.
        if ( !isPlayerSigned( activity ) && !isSignInCanceled && !explicitSignOut && signInAttempts < MAX_SIGNIN_ATTEMPTS )
        {
            // silentSignIn falls back to the interactive sign-in screen when the silent attempt
            // fails, and that screen's result is counted as an attempt.
            silentSignIn( activity );
        }
    }

    /**
    Method for parsing request result for all activity were GP client has been init
    */
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Set to -1 when no LOGIN request is queued, for example when the screen was opened by the
        // silentSignIn fallback.
        int currentSignInCallbackId;
        switch ( requestCode )
        {
            case RC_SIGN_IN:
                // Every interactive sign-in result counts as an attempt, whether OK, cancelled or
                // failed; an OK result then resets the count.
                incrementSignInAttempts();
                currentSignInCallbackId = findNearestOpIdForType( OperationType.LOGIN );
                switch ( resultCode )
                {
                case Activity.RESULT_OK:
                    // Both reads of the main activity happen before the account lookup, because
                    // the popup view and the account both depend on it.
                    Activity activity = EngineGlobals.getMainActivity();
                    setUpPoppupView( EngineGlobals.getMainActivity() );
                    explicitSignOut = false;
                    SharedPreferences.Editor editor = EngineGlobals.ApplicationInstance.getSharedPreferences( GPS_SHARED_PREFS, Context.MODE_PRIVATE ).edit();
                    editor.putBoolean( KEY_EXPLICIT_SIGN_OUT, false );
                    signInAttempts = 0;
                    editor.putInt( KEY_SIGNIN_ATTEMPTS, signInAttempts );
                    editor.apply();
                    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
                    // An automatic sign-in has no queued id, so it reports under
                    // LOGIN_EXTERNAL_OP_ID (10001), the same as a successful silent sign-in.
                    int operationId = (currentSignInCallbackId != -1) ? currentSignInCallbackId : LOGIN_EXTERNAL_OP_ID;
                    // The token and auth code are inserted without escaping, giving for example
                    // {"token" : "abc", "auth_code" : "xyz"}.
                    OnSuccess( operationId, String.format("{\"token\" : \"%s\", \"auth_code\" : \"%s\"}", account.getIdToken(), account.getServerAuthCode()) );
                    break;

                case Activity.RESULT_CANCELED:
                    signInCanceled(); // just not login

                    // Cancel and failure reach native code only when it asked for the sign-in;
                    // automatic sign-ins just update the counters.
                    if (currentSignInCallbackId != -1 )
                    {
                        OnCancel(currentSignInCallbackId);
                    }
                    break;

                default:
                    // Dont crash need to call failed native
                    if (currentSignInCallbackId != -1 )
                    {
                        // Android's result code is passed through as the error code, with an empty
                        // message.
                        OnFailed(currentSignInCallbackId, resultCode, "");
                    }
                    break;
                }
                break;

            // This case follows the RESULT_OK path of RC_SIGN_IN, but it always reports the fixed
            // login id and then opens the achievements screen.
            case RC_SHOW_ACHIEVEMENT_AFTER_SIGN_IN:
                incrementSignInAttempts();
                if (resultCode == Activity.RESULT_OK)
                {
                    setUpPoppupView( EngineGlobals.getMainActivity() );
                    explicitSignOut = false;
                    SharedPreferences.Editor editor = EngineGlobals.ApplicationInstance.getSharedPreferences( GPS_SHARED_PREFS, Context.MODE_PRIVATE ).edit();
                    editor.putBoolean( KEY_EXPLICIT_SIGN_OUT, false );
                    signInAttempts = 0;
                    editor.putInt( KEY_SIGNIN_ATTEMPTS, signInAttempts );
                    editor.apply();
                    Activity topActivity = EngineGlobals.getCurrentTopActivity();
                    GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(topActivity);
                    if (signedInAccount != null)
                    {
                        OnSuccess( LOGIN_EXTERNAL_OP_ID, String.format("{\"token\" : \"%s\", \"auth_code\" : \"%s\"}", signedInAccount.getIdToken(), signedInAccount.getServerAuthCode()));
                        AchievementsClient achClient = Games.getAchievementsClient(topActivity, signedInAccount);
                        Task<Intent> localTask = achClient.getAchievementsIntent();
                        localTask.addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent achievementsIntent) {
                                Activity topActivity = EngineGlobals.getCurrentTopActivity();
                                // The top activity is read again when the intent arrives, since it
                                // may have changed while the task was running.
                                topActivity.startActivity(achievementsIntent);
                            }
                        });
                    }
                }
                else if (resultCode == Activity.RESULT_CANCELED)
                {
                    signInCanceled(); // just not login
                }
                // falls through to the sign-out check below
            case RC_SHOW_ACHIEVEMENTS:
                // This case is reached both from the achievements screen and, by fall-through,
                // after the sign-in result above. In both, the result code is matched against the
                // value 10001 held in LOGIN_EXTERNAL_OP_ID.
                if (resultCode == LOGIN_EXTERNAL_OP_ID)
                {
                    explicitSignOutDone(); // just not login
                    // No LOGOUT entry is queued for this path, so the fixed logout id is reported
                    // instead of one taken from operationList.
                    OnSuccess(LOGOUT_EXTERNAL_OP_ID, "{}"); // Signed out from the achievements UI, report it with the logout operation id
                }
                break;

            default:
                break;
        }
    }

    private void signInCanceled()
    {
        isSignInCanceled = true;    // not persistent, session variable
    }
    /**
     * apply writes in the background, so the in-memory field is what onResume reads during this
     * session.
     */
    private void incrementSignInAttempts()
    {
        signInAttempts++;
        SharedPreferences.Editor editor = EngineGlobals.ApplicationInstance.getSharedPreferences( GPS_SHARED_PREFS, Context.MODE_PRIVATE ).edit();
        editor.putInt( KEY_SIGNIN_ATTEMPTS, signInAttempts );
        editor.apply();
    }

    /**
     * @return {@code true} if Google Play Services is available; {@code false} otherwise.
     */
    private boolean checkAndResolveApiAvailability() {

        final Activity activity = EngineGlobals.getCurrentTopActivity();
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        // ConnectionResult.SUCCESS is the only code treated as available. Any other code makes the
        // caller fail its request at once.
        final int available = api.isGooglePlayServicesAvailable(activity);

        boolean availableFlag = available == ConnectionResult.SUCCESS;

        if (!availableFlag && api.isUserResolvableError(available)) {
            // The resolution dialog is posted to the UI thread and not waited for. Its result
            // comes back under RC_MAKE_API_AVAILABLE_REQUEST, and the pending request has already
            // failed with code 100.
            EngineGlobals.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    GoogleApiAvailability.getInstance()
                            .getErrorDialog(EngineGlobals.getCurrentTopActivity(), available, RC_MAKE_API_AVAILABLE_REQUEST ).show();
                }
            });
        }

        return availableFlag;
    }

    /**
     *
     * @param id external id
     */
    public void checkLogin( int id )
    {
        Activity activity = EngineGlobals.getCurrentTopActivity();
        // The check needs both an account and the requested scopes; otherwise the reply carries
        // false and empty strings, such as {"check_login" : false, "token" : "", "auth_code" :
        // ""}.
        boolean silentSigned = isPlayerSigned( activity );
        try {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);

            String tokenId = "";
            String authCode = "";
            if( silentSigned )
            {
                tokenId = account.getIdToken();
                authCode = account.getServerAuthCode();
            }

            OnSuccess(id, String.format("{\"check_login\" : %s, \"token\" : \"%s\", \"auth_code\" : \"%s\"}", String.valueOf(silentSigned), tokenId, authCode ));
        } catch (NullPointerException e) {
            // A NullPointerException while reading the account is reported as failure -1423 under
            // the caller's id.
            OnFailed(id, -1423, "Exception during account request");
        }
    }

    /**
     *
     * @param id external id
     */
    public void login( int id )
    {
        final Activity activity = EngineGlobals.getCurrentTopActivity();

        // Check for Google Play Services availability
        if (checkAndResolveApiAvailability()) {
            // The entry is queued before the screen is launched, so the RC_SIGN_IN result can find
            // this id.
            operationList.add(new Pair <OperationType, Integer> (OperationType.LOGIN, id));
            interactableSignIn(activity);
        } else {
            // Nothing is queued on this path, so the failure is the only callback for this id.
            OnFailed(id, 100, "Google play services unavailable");
        }
    }

    public void logout( int id )
    {
        final Activity activity = EngineGlobals.getCurrentTopActivity();

        // Check for Google Play Services availability
        if (checkAndResolveApiAvailability()) {
            // The queued id is taken by the signOut completion listener.
            operationList.add(new Pair <OperationType, Integer> (OperationType.LOGOUT, id));
            signOut( activity );
        } else {
            OnFailed(id, 100, "Google play services unavailable");
        }
    }

    /**
     * Play GP account private data
     * @param id
     */
    public void getPlayerInformation( int id )
    {
        final Activity activity = EngineGlobals.getCurrentTopActivity();

        // Unlike login and logout, availability is not checked here; the lookup below runs
        // synchronously and removes this entry straight away.
        operationList.add(new Pair <OperationType, Integer> (OperationType.USER_INFO, id));
        getPlayerInformation( activity );
    }

    // Private interactions
    // Silent always silent, non containing interactivity
    // Show UI - Activity UI must be active, not destroyed
    // Sign\sign||revoke - silent and UI both interactive
    private void silentSignIn( final Activity activity )
    {
        GoogleSignInClient signInClient = GoogleSignIn.getClient( activity, signInOptions );
        Task<GoogleSignInAccount> localTask = signInClient.silentSignIn();
        localTask.addOnCompleteListener( activity, new OnCompleteListener<GoogleSignInAccount>()
        {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task)
            {
                // On success, native code hears under the fixed login id, because no request is
                // queued for automatic sign-in.
                if ( task.isSuccessful() )
                {
                    setUpPoppupView(activity);
                    GoogleSignInAccount account = task.getResult();
                    String tokenId = account.getIdToken();
                    String serverAuthCode = account.getServerAuthCode();
                    OnSuccess( LOGIN_EXTERNAL_OP_ID, String.format("{\"token\" : \"%s\", \"auth_code\" : \"%s\"}", tokenId, serverAuthCode ) );
                }
                else
                {
                    // The interactive result then arrives at RC_SIGN_IN and increments
                    // signInAttempts.
                    interactableSignIn( activity );
                }
            }
        });
    }

    void interactableSignIn( Activity activity )
    {
        Intent intent = GoogleSignIn.getClient( activity, signInOptions ).getSignInIntent();
        // The result comes back through onActivityResult on this activity, so the host must
        // forward it.
        activity.startActivityForResult( intent, RC_SIGN_IN );
    }

    private void signOut( final Activity activity )
    {
        GoogleSignInClient signInClient = GoogleSignIn.getClient( activity, signInOptions );
        Task <Void> task = signInClient.signOut();
        task.addOnCompleteListener( new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete( Task<Void> task )
            {
                // Runs when sign-out finishes, whether or not it succeeded, so native code always
                // gets success. The id is -1 if nothing was queued.
                int id = findNearestOpIdForType(OperationType.LOGOUT);
                explicitSignOutDone();
                OnSuccess(id, "{}");
            }
        } );

        // Revocation is started without a listener, and its result is ignored.
        signInClient.revokeAccess();
    }

    private void explicitSignOutDone()
    {
        explicitSignOut = true;
        // An explicit sign-out resets the attempt count, as a successful sign-in does.
        signInAttempts = 0;
        // Both values go into one editor, so they are written together.
        SharedPreferences.Editor editor = EngineGlobals.ApplicationInstance.getSharedPreferences(GPS_SHARED_PREFS, Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_SIGNIN_ATTEMPTS, signInAttempts);
        editor.putBoolean(KEY_EXPLICIT_SIGN_OUT, true);
        editor.apply();
    }

    void getPlayerInformation(Activity activity)
    {
        // The queued id is removed before the account check. With no signed-in account, the caller
        // gets a failure.
        int id = findNearestOpIdForType( OperationType.USER_INFO );

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null)
        {
            // Only the display name is quoted with JSONObject.quote, while the id and photo URL
            // are inserted raw, e.g. {"id" : "42", "Name" : "Ann", "Picture" : {"url" : ""}} when
            // there is no photo.
            String id_str = account.getId();
            String player_name = account.getDisplayName();
            Uri photoUri = account.getPhotoUrl();

            String player_photo = "";

            if (photoUri != null) {
                player_photo = photoUri.toString();
            }

            OnSuccess(id, String.format("{\"id\" : \"%s\", \"Name\" : %s, \"Picture\" : {\"url\" : \"%s\"}}",
                    id_str, JSONObject.quote(player_name), player_photo ));
        }
        else
        {
            // Uses the Play Services SIGN_IN_REQUIRED status code, so native code can tell this
            // case apart from the code-100 unavailability failure.
            OnFailed(id, CommonStatusCodes.SIGN_IN_REQUIRED, "Player is not signed in");
        }
    }

    private boolean isPlayerSigned(Activity activity)
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount( activity );
        // An account that lacks any scope requested in signInOptions counts as not signed in, and
        // onResume then tries to sign in again.
        return account != null && GoogleSignIn.hasPermissions( account, signInOptions.getScopeArray() );
    }

    public void showAchievementsUI( final Activity activity )
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount( activity );
        if ( account != null )
        {
            AchievementsClient achClient = Games.getAchievementsClient( activity, account );

            Task<Intent> localTask = achClient.getAchievementsIntent();
            localTask.addOnCompleteListener( new OnCompleteListener<Intent>()
            {
                @Override
                public void onComplete(Task<Intent> task)
                {
                    // Any failure to get the achievements intent is treated as a need to sign in,
                    // and the sign-in screen is shown with the code that opens achievements after
                    // success.
                    if ( !task.isSuccessful() )
                    {
                        Intent signInIntent = GoogleSignIn.getClient( activity, signInOptions ).getSignInIntent();
                        activity.startActivityForResult( signInIntent, RC_SHOW_ACHIEVEMENT_AFTER_SIGN_IN );
                    }
                    else
                    {
                        // The result of this screen comes back under RC_SHOW_ACHIEVEMENTS,
                        // where only the sign-out code is acted on.
                        activity.startActivityForResult( task.getResult(), RC_SHOW_ACHIEVEMENTS );
                    }
                }
            });
        }
        else
        {
            // Not signed in: sign in first, achievements are shown afterwards
            Intent signInIntent = GoogleSignIn.getClient( activity, signInOptions ).getSignInIntent();
            // This result is handled in the RC_SHOW_ACHIEVEMENT_AFTER_SIGN_IN case, which shows
            // achievements once sign-in succeeds.
            activity.startActivityForResult(signInIntent, RC_SHOW_ACHIEVEMENT_AFTER_SIGN_IN);
        }
    }

    public void updateAchievementProgress( final Activity activity, String achievementName, float progress )
    {
        //if achievementId not in list do nothing

        if ( isPlayerSigned( activity ) )
        {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
            AchievementsClient achClient = Games.getAchievementsClient(activity, account);
            // AwardsHelper maps the game's achievement name to the Play Games id; a name without a
            // mapping is only logged.
            String achievementId = AwardsHelper.getHelper().getAchievementId( achievementName );

            if ( achievementId == null )
            {
                Log.d( CLASS_TAG, String.format("Can't find: %s", achievementName) );
                return;
            }

            // Only progress that rounds to 100 is sent, as a full unlock. For example, 99.5 rounds
            // to 100 and unlocks, while 99.4 rounds to 99 and sends nothing.
            if (Math.round( progress ) == 100 )
            {
                achClient.unlock(achievementId);
            }
        }
    }

    // This function automatically remove valid op code from array
    private int findNearestOpIdForType( OperationType opType )
    {
        // Returns right after removing the entry, so the index shift never affects the loop. For
        // example, with [LOGIN 5, LOGOUT 7, LOGIN 9], a LOGIN lookup returns 5 and leaves [LOGOUT
        // 7, LOGIN 9].
        int listSize = operationList.size();
        for (int i = 0; i < listSize; i++)
        {
            if (operationList.get(i).first == opType )
            {
                int id = operationList.get(i).second;
                operationList.remove( i );
                return id;
            }
        }
        // Something wrong required id not exist in list
        return -1;
    }

    private void setUpPoppupView( Activity activity )
    {
        try {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
            // Achievement popups are anchored to the game_root_layout view in this activity's
            // window, so this has to run again for each activity that should show them.
            GamesClient gamesClient = Games.getGamesClient(activity, account);
            gamesClient.setViewForPopups(activity.getWindow().getDecorView().findViewById(R.id.game_root_layout));
        } catch (NullPointerException e)
        {
            // A NullPointerException here, for example when there is no account, goes to the
            // engine's error handler instead of ending the sign-in flow.
            com.norrivik.engine.Error.processException( e );
        }
    }

    // native methods
    private native void OnSuccess( int nOperationId, String sJson );
    /**
     * These three are implemented in native code. Every result above reaches the game through one
     * of them, with JSON payloads built by String.format.
     */
    private native void OnFailed( int nOperationId, int nErrorCode, String sErrorMessage );
    private native void OnCancel( int nOperationId );
}
