/*
 * Turns a ParseObject into an org.json JSONObject. It walks the object's keys and recursively maps
 * each value: lists become JSONArrays, maps with String keys become JSONObjects, and dates become
 * formatted strings. Every other value passes through unchanged. Failures are swallowed per
 * element, so the result holds whatever converted successfully.
 */
package com.norrivik.engine.parse;

import android.util.Log;

import com.parse.ParseObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Converter {

    private static final String CLASS_TAG = "[ParseConverter]";


    /**
     * A key whose put throws is silently skipped. Under Android's org.json, putting a null
     * converted value removes the key, so values that convert to null are absent rather than
     * present as null.
     */
    public static JSONObject convertPFObject(ParseObject object) {

        JSONObject result = new JSONObject();
        final Set<String> keys = object.keySet();
        for (String key : keys) {
            final Object valueObject = object.get(key);
            final Object targetObject = convertObject(valueObject);
            try {
                result.put(key, targetObject);
            }
            catch (Exception e) {}
        }
        return result;
    }


    /**
     * Recursive dispatch on the runtime type, with list order kept. If a conversion throws, the
     * error is logged and null is returned for that value, which the caller then drops.
     */
    private static Object convertObject(final Object object) {
        Object targetObject = null;
        if (object instanceof List) {
            try {
                final List<? extends Object> valueList = (List)object;
                final JSONArray convertedArray = new JSONArray();
                for (final Object listValue : valueList) {
                    final Object listObject = convertObject(listValue);
                    try {
                        convertedArray.put(listObject);
                    }
                    catch (Exception e) {}
                }
                targetObject = convertedArray;
            }
            catch (Exception e) {
                Log.e(CLASS_TAG, "Exception during list convertion");
            }
        }
        else if (object instanceof Map) {
            try {
                final JSONObject jsonObj = new JSONObject();
                final Map<?, ?> map = (Map) object;
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    final Object keyObject = entry.getKey();
                    final Object valueObject = entry.getValue();
                    // Entries with non-String keys are dropped entirely. A map {1:"a", "b":2}
                    // converts to {"b":2}.
                    if (keyObject instanceof String) {
                        final Object convertedObject = convertObject(valueObject);
                        try {
                            jsonObj.put((String) keyObject, convertedObject);
                        }
                        catch (Exception e) {}
                    }
                }
                targetObject = jsonObj;
            }
            catch (Exception e) {
                Log.e(CLASS_TAG, "Exception during map convertion");
            }
        }
        else if (object instanceof Date) {
            try {
                Date date = (Date)object;
                // The pattern gives day.month.year and 24-hour time in the device's default time
                // zone, with no zone marker and no milliseconds, so the resulting string is
                // ambiguous across time zones.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                targetObject = dateFormat.format(date);
            }
            catch (Exception e) {
                Log.e(CLASS_TAG, "Exception during date convertion");
            }
        }
        else {
            // Strings, numbers, booleans and any other type, including a nested ParseObject, are
            // returned as-is for JSONObject to handle.
            targetObject = object;
        }
        return targetObject;
    }
}
