/*
 * Stand-in for the Parse Android SDK (a plain in-process stand-in): an object of a class with its
 * fields; saveInBackground creates it (a new object id) or updates it in ParseBackend, the
 * in-memory server, and answers on the main thread.
 */
package com.parse;

import android.util.Log;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ParseObject {

    final String className;
    final Map<String, Object> fields = new LinkedHashMap<String, Object>();
    String objectId;
    Date createdAt;
    Date updatedAt;

    public ParseObject(String className) {
        if (className == null || className.isEmpty()) {
            throw new IllegalArgumentException("You must specify a Parse class name when creating a new ParseObject.");
        }
        this.className = className;
    }

    public void put(String key, Object value) {
        if (key == null) {
            throw new IllegalArgumentException("key may not be null.");
        }
        if (value == null) {
            throw new IllegalArgumentException("value may not be null.");
        }
        // Any value type is stored here, whereas the Parse SDK throws IllegalArgumentException for
        // a type it cannot encode, such as an arbitrary object, so a value this stub accepts can
        // fail there.
        fields.put(key, value);
    }

    public Object get(String key) {
        return fields.get(key);
    }

    public String getString(String key) {
        Object value = fields.get(key);
        return value instanceof String ? (String) value : null;
    }

    public Set<String> keySet() {
        return Collections.unmodifiableSet(new LinkedHashSet<String>(fields.keySet()));
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void saveInBackground(final SaveCallback callback) {
        final Map<String, Object> snapshot = ParseBackend.copyFields(fields);
        ParseBackend.post(new Runnable() {
            @Override
            public void run() {
                ParseException error = ParseBackend.save(ParseObject.this, snapshot);
                if (error != null) {
                    Log.i(ParseBackend.TAG, "save of " + className + " failed: " + error.getMessage());
                }
                if (callback != null) {
                    callback.done(error);
                }
            }
        });
    }

    @Override
    public String toString() {
        return className + "(" + objectId + ") " + fields;
    }
}
