/* Stand-in for the Parse Android SDK (a plain in-process stand-in): answered on the main thread. */
package com.parse;

public interface GetCallback<T extends ParseObject> {
    void done(T object, ParseException e);
}
