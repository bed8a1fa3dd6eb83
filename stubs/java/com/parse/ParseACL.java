/* Stand-in for the Parse Android SDK (a plain in-process stand-in): access rules; keeps the default ACL it is given and logs it. */
package com.parse;

import android.util.Log;

public class ParseACL {

    private static ParseACL defaultACL;
    private static boolean defaultWithAccessForCurrentUser;

    private boolean publicReadAccess;

    public ParseACL() {
    }

    public void setPublicReadAccess(boolean allowed) {
        publicReadAccess = allowed;
    }

    public boolean getPublicReadAccess() {
        return publicReadAccess;
    }

    /**
     * Only a copy is stored and logged; no ParseObject here ever gets this default ACL, while the
     * Parse SDK applies it to every new object it creates.
     */
    public static synchronized void setDefaultACL(ParseACL acl, boolean withAccessForCurrentUser) {
        if (acl != null) {
            defaultACL = new ParseACL();
            defaultACL.publicReadAccess = acl.publicReadAccess;
        } else {
            defaultACL = null;
        }
        defaultWithAccessForCurrentUser = withAccessForCurrentUser;
        Log.i(ParseBackend.TAG, "default ACL: " + (acl != null ? "public read " + acl.publicReadAccess : "none")
                + ", access for current user " + withAccessForCurrentUser);
    }

    // Read by tests.

    public static synchronized ParseACL getDefaultACL() {
        return defaultACL;
    }

    public static synchronized boolean getDefaultAccessForCurrentUser() {
        return defaultWithAccessForCurrentUser;
    }

    static synchronized void clearDefault() {
        defaultACL = null;
        defaultWithAccessForCurrentUser = false;
    }
}
