/* Stand-in for OpenIAB's Logger (OpenIAB is not served by any registry): keeps whether the app
 * asked for the library's debug logging. The stand-in's own reports (tag "OpenIAB") are always
 * logged. */
package org.onepf.oms.util;

import android.util.Log;

public final class Logger {
    private static volatile boolean sLoggable = false;

    private Logger() {
    }

    public static void setLoggable(boolean loggable) {
        sLoggable = loggable;
        // The library's setLoggable only sets the flag, but this stub also logs the call.
        Log.i("OpenIAB", "Logger.setLoggable(" + loggable + ")");
    }

    public static boolean isLoggable() {
        return sLoggable;
    }
}
