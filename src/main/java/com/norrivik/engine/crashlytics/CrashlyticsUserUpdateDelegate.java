/*
 * Copies the fields of a JSON object string into Crashlytics user data: the "mgn_id" key becomes
 * the user identifier and every other key becomes a custom key whose setter is picked by the
 * runtime type of its value. Nothing runs unless Fabric is initialized and a Crashlytics instance
 * exists.
 */
package com.norrivik.engine.crashlytics;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.Iterator;

import org.json.JSONObject;

public class CrashlyticsUserUpdateDelegate {

    public static void updateUserInformation(String jsonString) {
        if (!Fabric.isInitialized() || Crashlytics.getInstance() == null) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            Iterator<String> keys = jsonObject.keys();
            while(keys.hasNext() ){
                String key = keys.next();
                // Each key has its own try, so a key whose value cannot be read or set is skipped
                // and the loop goes on to the next key.
                try {
                    if (key.equals("mgn_id")) {
                        Crashlytics.setUserIdentifier(jsonObject.getString(key));
                    } else {
                        Object value = jsonObject.get(key);
                        // JSONObject parses whole numbers as Integer or Long, so {"level":5} goes
                        // to setInt. Values that match no branch, such as nested objects, arrays
                        // or JSON null, are dropped.
                        if (value instanceof Integer) {
                            Crashlytics.setInt(key, (Integer) value);
                        } else if (value instanceof Long) {
                            Crashlytics.setLong(key, (Long) value);
                        } else if (value instanceof Double) {
                            Crashlytics.setDouble(key, (Double) value);
                        } else if (value instanceof Float) {
                            Crashlytics.setFloat(key, (Float) value);
                        } else if (value instanceof String) {
                            Crashlytics.setString(key, (String) value);
                        } else if (value instanceof Boolean) {
                            Crashlytics.setBool(key, (Boolean) value);
                        }
                    }
                } catch (Exception valueEx) {}
            }
        } catch (Exception ex) {}
    }
}
