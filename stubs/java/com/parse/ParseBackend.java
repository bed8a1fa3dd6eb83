/*
 * Stand-in for the Parse server (a plain in-process stand-in, no network): users and objects per
 * class with generated object ids, kept in memory. Every call the SDK classes make "in background"
 * runs, with its callback, on the main looper, as the SDK answers. Tests clear it with reset() and
 * read it with getObjects(className) and hasUser(name).
 */
package com.parse;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class ParseBackend {

    static final String TAG = "Parse";

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final Map<String, Map<String, ParseObject>> classes = new HashMap<String, Map<String, ParseObject>>();
    private static final Map<String, ParseUser> users = new LinkedHashMap<String, ParseUser>();
    private static final Map<String, String> passwords = new HashMap<String, String>();
    private static final Set<String> usedIds = new HashSet<String>();
    private static final Random random = new Random();

    private ParseBackend() {
    }

    static void post(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }

    static synchronized ParseException save(ParseObject object, Map<String, Object> fields) {
        Map<String, ParseObject> stored = classes.get(object.className);
        if (stored == null) {
            stored = new LinkedHashMap<String, ParseObject>();
            classes.put(object.className, stored);
        }
        Date now = new Date();
        if (object.objectId == null) {
            ParseObject record = new ParseObject(object.className);
            record.fields.putAll(copyFields(fields));
            record.objectId = newObjectId();
            record.createdAt = now;
            record.updatedAt = now;
            stored.put(record.objectId, record);
            object.objectId = record.objectId;
            object.createdAt = now;
            object.updatedAt = now;
            Log.i(TAG, "created " + record);
            return null;
        }
        ParseObject record = stored.get(object.objectId);
        if (record == null) {
            return new ParseException(ParseException.OBJECT_NOT_FOUND, "Object not found for update: " + object.objectId);
        }
        record.fields.putAll(copyFields(fields));
        record.updatedAt = now;
        object.createdAt = record.createdAt;
        object.updatedAt = now;
        Log.i(TAG, "updated " + record);
        return null;
    }

    static synchronized List<ParseObject> find(String className, Map<String, Object> equalTo) {
        List<ParseObject> found = new ArrayList<ParseObject>();
        Map<String, ParseObject> stored = classes.get(className);
        if (stored == null) {
            return found;
        }
        // Every match is returned, while a Parse server caps a find at 100 results unless the
        // query sets a limit.
        for (ParseObject record : stored.values()) {
            if (matches(record, equalTo)) {
                found.add(copyOf(record, new ParseObject(record.className)));
            }
        }
        return found;
    }

    /**
     * Only the username is checked for uniqueness; a Parse server also refuses a sign-up whose
     * email is already taken (code 203).
     */
    static synchronized ParseException signUp(ParseUser user, String password, Map<String, Object> fields) {
        Object username = fields.get("username");
        if (!(username instanceof String) || ((String) username).isEmpty()) {
            return new ParseException(ParseException.USERNAME_MISSING, "Username cannot be missing or blank");
        }
        if (password == null || password.isEmpty()) {
            return new ParseException(ParseException.PASSWORD_MISSING, "Password cannot be missing or blank");
        }
        if (users.containsKey(username)) {
            return new ParseException(ParseException.USERNAME_TAKEN, "Account already exists for this username.");
        }
        Date now = new Date();
        ParseUser record = new ParseUser();
        record.fields.putAll(copyFields(fields));
        record.objectId = newObjectId();
        record.createdAt = now;
        record.updatedAt = now;
        // Users are kept apart from classes, so a find or getObjects on "_User" returns none of
        // them, unlike a Parse server, where users are queryable objects of that class.
        users.put((String) username, record);
        passwords.put((String) username, password);
        user.objectId = record.objectId;
        user.createdAt = now;
        user.updatedAt = now;
        return null;
    }

    /** The user with this name and password, or null when there is none. */
    static synchronized ParseUser logIn(String username, String password) {
        ParseUser record = users.get(username);
        if (record == null || password == null || !password.equals(passwords.get(username))) {
            return null;
        }
        return (ParseUser) copyOf(record, new ParseUser());
    }

    private static boolean matches(ParseObject record, Map<String, Object> equalTo) {
        for (Map.Entry<String, Object> constraint : equalTo.entrySet()) {
            // A null constraint here needs the field to be present, while an equal-to-null query
            // on a Parse server also matches objects that lack the field.
            if (!record.fields.containsKey(constraint.getKey())) {
                return false;
            }
            Object value = record.fields.get(constraint.getKey());
            if (constraint.getValue() == null ? value != null : !constraint.getValue().equals(value)) {
                return false;
            }
        }
        return true;
    }

    private static ParseObject copyOf(ParseObject record, ParseObject target) {
        target.fields.putAll(copyFields(record.fields));
        target.objectId = record.objectId;
        target.createdAt = record.createdAt;
        target.updatedAt = record.updatedAt;
        return target;
    }

    private static String newObjectId() {
        String id;
        do {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 10; i++) {
                builder.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
            }
            id = builder.toString();
        } while (!usedIds.add(id));
        return id;
    }

    static Map<String, Object> copyFields(Map<String, Object> fields) {
        Map<String, Object> copy = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            copy.put(entry.getKey(), copyValue(entry.getValue()));
        }
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof List) {
            List<Object> copy = new ArrayList<Object>();
            for (Object item : (List<?>) value) {
                copy.add(copyValue(item));
            }
            return copy;
        }
        if (value instanceof Map) {
            Map<Object, Object> copy = new LinkedHashMap<Object, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                copy.put(entry.getKey(), copyValue(entry.getValue()));
            }
            return copy;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    // Used by tests.

    /** Copies of the stored objects of a class, in creation order. */
    public static synchronized List<ParseObject> getObjects(String className) {
        return find(className, new HashMap<String, Object>());
    }

    public static synchronized boolean hasUser(String username) {
        return users.containsKey(username);
    }

    /** Forgets every user, object, the current user, the default ACL and the tracked events. */
    public static synchronized void reset() {
        classes.clear();
        users.clear();
        passwords.clear();
        usedIds.clear();
        ParseUser.logOut();
        ParseACL.clearDefault();
        ParseAnalytics.clear();
        Log.i(TAG, "reset");
    }
}
