/* Stand-in for GoogleApiAvailability (play-services-base, not served by any registry): answers
 * ConnectionResult.SUCCESS unless a test set another code with setAvailability; the error dialog is a plain
 * dialog naming the code. Logs under tag "GooglePlay". */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;

/**
 * Never checks the device. The code returned comes from a static field that tests set, SUCCESS by
 * default. The error dialog offers no way to resolve the error.
 */
public class GoogleApiAvailability {
    private static final String TAG = "GooglePlay";
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    private static volatile int availability = ConnectionResult.SUCCESS;

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /** For tests: the code isGooglePlayServicesAvailable answers from now on. */
    public static void setAvailability(int connectionResultCode) {
        availability = connectionResultCode;
    }

    /** For tests: answer ConnectionResult.SUCCESS again. */
    public static void reset() {
        availability = ConnectionResult.SUCCESS;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        int code = availability;
        Log.i(TAG, "isGooglePlayServicesAvailable: " + errorString(code));
        return code;
    }

    public boolean isUserResolvableError(int errorCode) {
        return GoogleApiAvailabilityLight.getInstance().isUserResolvableError(errorCode);
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        Log.i(TAG, "getErrorDialog " + errorString(errorCode) + " (request " + requestCode + ")");
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services are not available: " + errorString(errorCode))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    private static String errorString(int code) {
        return GoogleApiAvailabilityLight.getInstance().getErrorString(code);
    }
}
