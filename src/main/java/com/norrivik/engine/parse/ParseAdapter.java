/*
 * Connects the engine to a Parse backend for one account per device. The username comes from
 * EngineApp.getDeviceId_2 and the password is a random value kept in private preferences; login or
 * resume signs up automatically when no matching user exists. The id of the device's "Profile" row
 * is cached in profileObjectId, either from login's argument or from a query on deviceId.
 * saveProfile reuses that id to update the row, or creates a row when none is found. The
 * savingProfile flag allows only one save at a time and is cleared when the save callback or the
 * lookup fails. getObjects queries a class, converts the rows through Converter, and returns JSON
 * to native code through requestCallback.
 */
package com.norrivik.engine.parse;

import android.content.Context;
import android.content.SharedPreferences;

import com.norrivik.engine.EngineApp;
import com.norrivik.engine.Log;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseACL;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParseAdapter {

    /**
     * Request-type tag passed to the native callback so it can tell fetch results apart from other
     * request kinds.
     */
    private static final int GET_OBJECT_REQUEST = 0;

    protected static final String TAG = "ParseAdapter";


    /**
     * Unconditionally reports readiness; no connection or login state is checked.
     */
    public static boolean isInitialized(){
        return true;
    }


    /**
     * Null or empty means the Profile row is unknown, which makes login and saveProfile look it up
     * by deviceId.
     */
    private static String profileObjectId = null;


    /**
     * Stays true from the start of saveProfile until the save callback runs or the lookup fails
     * with a code other than OBJECT_NOT_FOUND. Calls made in between return immediately, so their
     * fields are dropped, not queued.
     */
    private static boolean savingProfile = false;

    private static final String PREFS_FILE = "parse_user";
    private static final String PREFS_PASSWORD = "password";

    /** The user's password: random, made on first use and kept in this app's private preferences. */
    private static String getPassword() {
        SharedPreferences prefs = EngineApp.getApp().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String password = prefs.getString(PREFS_PASSWORD, null);
        if (password == null) {
            password = UUID.randomUUID().toString();
            // commit writes synchronously, so every later getPassword call, including the one
            // behind sign-up, reads this same value.
            prefs.edit().putString(PREFS_PASSWORD, password).commit();
        }
        return password;
    }


    public static void login(String objectId) {
        // The caller's id is stored first, even when null or empty. Login and the profile query
        // below run concurrently with no ordering between their callbacks.
        profileObjectId = objectId;

        final String deviceId = EngineApp.getDeviceId_2();
        final String password = getPassword();
        ParseUser.logInInBackground(deviceId, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException error) {
                if (error != null) {
                    Log.e(TAG, error.getMessage());
                    // Only OBJECT_NOT_FOUND, returned when no user matches the name and password,
                    // triggers a sign-up with the same credentials. Other login errors are only
                    // logged.
                    if (error.getCode() == ParseException.OBJECT_NOT_FOUND) {
                        final ParseUser newUser = new ParseUser();
                        newUser.setUsername(deviceId);
                        newUser.setPassword(password);
                        newUser.setEmail(deviceId + "@games.example");

                        //sign up in background
                        newUser.signUpInBackground(new SignUpCallback() {
                            public void done(ParseException e) {
                                if (e != null) {
                                    Log.e(TAG, e.getMessage());
                                }
                            }
                        });
                    }
                }
            }
        });
        // A non-empty id from the caller is used as-is, with no query to confirm it.
        if (profileObjectId == null || profileObjectId.isEmpty()) {
            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Profile");
            query.whereEqualTo("deviceId", deviceId);
            query.getFirstInBackground(new GetCallback<ParseObject>() {
                public void done(ParseObject profile, ParseException e) {
                    // If no row matches, e carries the error and the id stays unset, so the next
                    // saveProfile repeats the lookup.
                    if (profile != null) {
                        profileObjectId = profile.getObjectId();
                    }
                    else {
                        //probably such object was not created or there was some error while request
                        if (e != null) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                }
            });
        }

        // Objects created after this point default to no public read. The true argument also
        // grants the current user access to each new object.
        ParseACL defaultACL = new ParseACL();
        defaultACL.setPublicReadAccess(false);
        ParseACL.setDefaultACL(defaultACL, true);

        //report about opening app
        ParseAnalytics.trackAppOpened(null);
    }



    /**
     * Logs in again only when there is no cached user or the cached user's name differs from the
     * device id. It never touches profileObjectId.
     */
    public static void resume() {
        //make sure that there is a login session
        final String deviceId = EngineApp.getDeviceId_2();
        if (ParseUser.getCurrentUser() == null || !ParseUser.getCurrentUser().getUsername().equals(deviceId)) {
            final String password = getPassword();
            ParseUser.logInInBackground(deviceId, password, new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException error) {
                    // Unlike login, a failed login is not logged here; only sign-up failures are.
                    if (user == null && error != null) {
                        if (error.getCode() == ParseException.OBJECT_NOT_FOUND) {
                            final ParseUser newUser = new ParseUser();
                            newUser.setUsername(deviceId);
                            newUser.setPassword(password);
                            newUser.setEmail(deviceId + "@games.example");

                            //sign up in background
                            newUser.signUpInBackground(new SignUpCallback() {
                                public void done(ParseException e) {
                                    if (e != null) {
                                        Log.e(TAG, e.getMessage());
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }


    /**
     * params is used only when it is a HashMap, and any other value yields a map with only
     * deviceId. The caller's map is modified in place, so {"name":"A"} becomes
     * {"name":"A","deviceId":<device id>}.
     */
    public static void saveProfile(Object params) {
        if (savingProfile) {
            return;
        }
        savingProfile = true;
        Map<String,String> profileFields;
        if (params != null && params instanceof HashMap) {
            profileFields = (HashMap<String,String>)params;
        }
        else {
            profileFields = new HashMap<String, String>();
        }
        profileFields.put("deviceId", EngineApp.getDeviceId_2());
        // When the row id is unknown, it is looked up first, and a new row is created only if the
        // lookup reports OBJECT_NOT_FOUND.
        if (profileObjectId == null || profileObjectId.isEmpty()) {
            //try to fetch object from db
            final String deviceId = EngineApp.getDeviceId_2();
            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Profile");
            query.whereEqualTo("deviceId", deviceId);
            query.getFirstInBackground(new GetCallback<ParseObject>() {
                public void done(ParseObject profile, ParseException e) {
                    if (profile != null) {
                        profileObjectId = profile.getObjectId();
                        sendProfile(profileFields, profileObjectId);
                    }
                    else {
                        if (e != null) {
                            int code = e.getCode();
                            if (code == ParseException.OBJECT_NOT_FOUND) {
                                // A null objectId makes sendProfile create a new row. The new id
                                // is not cached, so the next saveProfile finds it again through
                                // the deviceId query.
                                sendProfile(profileFields, null);
                            }
                            else {
                                // no save will run, so allow the next attempt
                                savingProfile = false;
                            }
                            //probably such object was not created or there was some error while request
                            Log.e(TAG, e.getMessage());

                        }
                    }
                }
            });
        }
        else {
            sendProfile(profileFields, profileObjectId);
        }
    }


    /**
     * Builds a Profile with the given id, where null means a new row, copies every field as a
     * string value, and saves asynchronously. savingProfile is cleared in the callback whether or
     * not the save succeeded, so a failed save allows the next attempt.
     */
    private static void sendProfile(final Map<String,String> fields, String objectId) {
        ParseObject profile = new ParseObject("Profile");
        profile.setObjectId(objectId);
        for (Map.Entry<String, String> pair : fields.entrySet()) {
            profile.put(pair.getKey(), pair.getValue());
        }
        profile.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException ex) {
                if (ex != null) {
                    Log.e(TAG, ex.getMessage());
                }
                savingProfile = false;
            }
        });
    }


    /**
     * Fetches every object of objectClass and reports back through requestCallback under the
     * caller's opId, so native code can match the reply. On success the result is
     * {"results":[{...fields,"objectId":id}, ...]}; for two rows the array has two entries. On
     * failure the result is null and the error is the localized message.
     */
    private static void getObjects(final int opId,
                                   String objectClass,
                                   String condition) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(objectClass);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objectsList, ParseException exc) {
                if (exc == null) {
                    JSONObject resultObject = new JSONObject();
                    JSONArray resultObjectList = new JSONArray();
                    for (ParseObject pObj : objectsList) {
                        try {
                            JSONObject convertedObject = Converter.convertPFObject(pObj);
                            // The row id is added under its own key so native code can address
                            // each row.
                            convertedObject.put("objectId", pObj.getObjectId());
                            resultObjectList.put(convertedObject);
                        }
                        catch (Exception e) {}
                    }
                    try {
                        resultObject.put("results", resultObjectList);
                    }
                    catch (Exception e) {}

                    String result = resultObject.toString();
                    Log.v("[ParseDelegate]", result);
                    requestCallback(GET_OBJECT_REQUEST, opId, result, null);
                }
                else {
                    String error = exc.getLocalizedMessage();
                    requestCallback(GET_OBJECT_REQUEST, opId, null, error);
                }
            }
        });
    }



    /**
     * Implemented in the engine's native library. In every call here exactly one of result and
     * error is non-null.
     */
    private static native void requestCallback(int type, int id, String result, String error);
}
