/* Stand-in for the Parse Android SDK (a plain in-process stand-in): answered on the main thread. */
package com.parse;

public interface SaveCallback {
    void done(ParseException e);
}
