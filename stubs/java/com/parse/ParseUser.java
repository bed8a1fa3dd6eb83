/*
 * Stand-in for the Parse Android SDK (a plain in-process stand-in): users of ParseBackend, the
 * in-memory server. Sign-up creates one (a taken or missing name is refused), log-in checks name
 * and password (error 101 otherwise); both keep the current user and answer on the main thread.
 */
package com.parse;

import android.util.Log;

import java.util.Map;

public class ParseUser extends ParseObject {

    static final String CLASS_NAME = "_User";

    private static volatile ParseUser currentUser;

    private String password;

    public ParseUser() {
        super(CLASS_NAME);
    }

    public void setUsername(String username) {
        put("username", username);
    }

    public String getUsername() {
        return getString("username");
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEmail(String email) {
        put("email", email);
    }

    public void signUpInBackground(final SignUpCallback callback) {
        final String passwordSnapshot = password;
        final Map<String, Object> snapshot = ParseBackend.copyFields(fields);
        ParseBackend.post(new Runnable() {
            @Override
            public void run() {
                ParseException error = ParseBackend.signUp(ParseUser.this, passwordSnapshot, snapshot);
                if (error == null) {
                    currentUser = ParseUser.this;
                    Log.i(ParseBackend.TAG, "signed up " + getUsername() + " (" + getObjectId() + ")");
                } else {
                    Log.i(ParseBackend.TAG, "sign-up refused: " + error.getMessage());
                }
                if (callback != null) {
                    callback.done(error);
                }
            }
        });
    }

    public static void logInInBackground(final String username, final String password, final LogInCallback callback) {
        ParseBackend.post(new Runnable() {
            @Override
            public void run() {
                // A missing username or password also gets 101 here, while a Parse server answers
                // 200 or 201 for those.
                ParseUser user = ParseBackend.logIn(username, password);
                ParseException error = null;
                if (user != null) {
                    currentUser = user;
                    Log.i(ParseBackend.TAG, "logged in " + username + " (" + user.getObjectId() + ")");
                } else {
                    error = new ParseException(ParseException.OBJECT_NOT_FOUND, "Invalid username/password.");
                    Log.i(ParseBackend.TAG, "log-in refused for " + username);
                }
                if (callback != null) {
                    callback.done(user, error);
                }
            }
        });
    }

    public static ParseUser getCurrentUser() {
        return currentUser;
    }

    public static void logOut() {
        if (currentUser != null) {
            Log.i(ParseBackend.TAG, "logged out " + currentUser.getUsername());
        }
        currentUser = null;
    }
}
