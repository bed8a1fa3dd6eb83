/*
 * Reports engine analytics to Firebase Analytics, typing event parameters according to a JSON raw
 * resource. onCreate must run before any other call: it obtains the FirebaseAnalytics instance
 * every logging method uses and loads firebase_config into mConfig, a map from event name to
 * parameter-name-to-type. When an event is logged with parameters, convertParamMaptoBundle
 * consults that map to store each value as a string, int or double. Timed and end-timed calls are
 * logged as ordinary events, and setScreen reports the current top activity on the UI thread.
 */
package com.norrivik.engine.report;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.norrivik.engine.EngineGlobals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirebaseReportDelegate implements iReportDelegate{

	private Map<String, Map<String, String>> mConfig = new HashMap<>();

	/**
	 * Params of an event without a config entry, or keys without a listed type, go in as strings.
	 * With type int for score, score=42 is put as int 42; a value that does not parse throws out
	 * of the method and the event is not logged. A type other than string, int or double leaves
	 * that parameter out.
	 */
	private Bundle convertParamMaptoBundle(String eventName, Map<String, String> params){
		Bundle b = new Bundle();

		Map<String, String> paramTypesMap = mConfig.get(eventName);

		for(Map.Entry<String, String> entry : params.entrySet())
		{
			if (paramTypesMap == null) {
				b.putString(entry.getKey(), entry.getValue());
				continue;
			}

			String type = paramTypesMap.get(entry.getKey());

			if (type == null || type.equals("string")) {
				b.putString(entry.getKey(), entry.getValue());
			}
			else {
				if (type.equals("int")) {
					b.putInt(entry.getKey(), Integer.parseInt(entry.getValue()));
				}
				else {
					if (type.equals("double")) {
						b.putDouble(entry.getKey(), Double.parseDouble(entry.getValue()));
					}
				}
			}

		}
		return b;
	}

    @Override
    public void onCreate(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
		try {
			// The resource is found by name at runtime in the package given by
			// EngineGlobals.PackageName. Any failure, such as a missing resource, bad JSON or an
			// entry lacking eventName or paramTypes, ends the load in the empty catch, keeping
			// only events parsed before it.
			InputStream is = context.getResources().openRawResource(context.getResources().getIdentifier("raw/firebase_config", "raw", EngineGlobals.PackageName));
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			int b;
			byte[] block = new byte[1024];
			// Copies the stream in 1 KB blocks so the whole file can be decoded as one UTF-8
			// string.
			while ((b = is.read(block)) != -1) {
				byteArrayOutputStream.write(block, 0, b);
			}
			is.close();
			String jsonString = byteArrayOutputStream.toString("UTF-8");

			// Expected shape: an array of objects, each with eventName and a paramTypes object
			// mapping parameter names to type names; a later entry with the same eventName
			// replaces the earlier one.
			JSONArray rootArray = new JSONArray(jsonString);
			for (int i = 0; i < rootArray.length(); i++) {
				JSONObject eventObject = rootArray.getJSONObject(i);

				String eventName = eventObject.getString("eventName");
				JSONObject paramTypesObject = eventObject.getJSONObject("paramTypes");

				Map<String, String> paramTypes = new HashMap<String, String>();

				Iterator<String> keys = paramTypesObject.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					String paramType = paramTypesObject.getString(key);
					paramTypes.put(key, paramType);
				}

				mConfig.put(eventName, paramTypes);
			}
		}
		catch (Exception e) {

		}
    }

    @Override
    public void onResume(Context context) {
    }

    @Override
    public void onPause(Context context) {

    }

    @Override
    public void onStart(Context context) {

    }

    @Override
    public void onStop(Context context) {

    }

    @Override
    public void init() {

    }

    @Override
    public void applicationDidBecomeActive() {

    }

    @Override
    public void applicationDidEnterBackground() {

    }

    @Override
    public void deinit() {

    }

    @Override
    public void logEvent(String eventName, int eventType) {
        // Sent without parameters; eventType plays no part in Firebase logging.
        mFirebaseAnalytics.logEvent(eventName, null);
    }

    @Override
    public void logEventWithParameters(String eventName, int eventType, Map<String, String> params) {
		mFirebaseAnalytics.logEvent(eventName, convertParamMaptoBundle(eventName, params));
    }

    @Override
    public void logTimedEvent(String eventName, int eventType) {
		logEvent(eventName, eventType);
    }

    @Override
    public void logTimedEventWithParameters(String eventName, int eventType, Map<String, String> params) {
		logEventWithParameters(eventName, eventType, params);
    }

    @Override
    public void logEndTimedEvent(String eventName, int eventType) {
		logEvent(eventName, eventType);
    }

    @Override
    public void endTimedEventWithParameters(String eventName, int eventType, Map<String, String> params) {
		logEventWithParameters(eventName, eventType, params);
    }

    @Override
    public void setUserProperty(String propertyName, String value) {
    	// user_id becomes the Firebase user ID; any other name is set as a user property.
    	if (propertyName.equals("user_id")) mFirebaseAnalytics.setUserId(value);
    	else mFirebaseAnalytics.setUserProperty(propertyName, value);
    }

	@Override
	public void setScreen(final String screenName) {
		// Runs on the UI thread against the current top activity; if there is none, the screen
		// name is dropped.
		EngineGlobals.runInUIThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = EngineGlobals.getCurrentTopActivity();
				if(activity != null) {
					mFirebaseAnalytics.setCurrentScreen(activity, screenName, null);
				}
			}
		});
	}

	@Override
	public void setGDPRConsent(boolean consent) {

	}

    @Override
    public String delegateName() {
        return ms_delegate_name;
    }

    public static final String ms_delegate_name = "firebaserd";
    private FirebaseAnalytics mFirebaseAnalytics = null;
}
