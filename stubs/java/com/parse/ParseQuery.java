/*
 * Stand-in for the Parse Android SDK (a plain in-process stand-in): a query of one class of
 * ParseBackend, the in-memory server, by equal fields; answers on the main thread. A find in a class
 * whose name is not a letter or underscore followed by letters, digits or underscores answers
 * INVALID_CLASS_NAME, as the server does.
 */
package com.parse;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParseQuery<T extends ParseObject> {

    private final String className;
    private final Map<String, Object> equalTo = new LinkedHashMap<String, Object>();

    public ParseQuery(String className) {
        this.className = className;
    }

    public static <T extends ParseObject> ParseQuery<T> getQuery(String className) {
        return new ParseQuery<T>(className);
    }

    public ParseQuery<T> whereEqualTo(String key, Object value) {
        equalTo.put(key, value);
        return this;
    }

    /**
     * Unlike findInBackground, this makes no class-name check, so an invalid name answers
     * OBJECT_NOT_FOUND here where a Parse server answers INVALID_CLASS_NAME.
     */
    public void getFirstInBackground(final GetCallback<T> callback) {
        final Map<String, Object> constraints = new LinkedHashMap<String, Object>(equalTo);
        ParseBackend.post(new Runnable() {
            @Override
            public void run() {
                List<T> found = find(constraints);
                T first = found.isEmpty() ? null : found.get(0);
                ParseException error = first == null
                        ? new ParseException(ParseException.OBJECT_NOT_FOUND, "no results found for query") : null;
                Log.i(ParseBackend.TAG, "getFirst " + className + " where " + constraints + ": "
                        + (first != null ? first.getObjectId() : "none"));
                if (callback != null) {
                    callback.done(first, error);
                }
            }
        });
    }

    public void findInBackground(final FindCallback<T> callback) {
        final Map<String, Object> constraints = new LinkedHashMap<String, Object>(equalTo);
        ParseBackend.post(new Runnable() {
            @Override
            public void run() {
                ParseException error = classNameError();
                List<T> found = error == null ? find(constraints) : null;
                Log.i(ParseBackend.TAG, "find " + className + " where " + constraints + ": "
                        + (error == null ? found.size() + " found" : error.getMessage()));
                if (callback != null) {
                    callback.done(found, error);
                }
            }
        });
    }

    private ParseException classNameError() {
        if (className != null && className.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            return null;
        }
        return new ParseException(ParseException.INVALID_CLASS_NAME, "Invalid class name: " + className);
    }

    @SuppressWarnings("unchecked")
    private List<T> find(Map<String, Object> constraints) {
        return (List<T>) (List<?>) ParseBackend.find(className, constraints);
    }
}
