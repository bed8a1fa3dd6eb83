/*
 * Forwards engine analytics events to the Flurry SDK. onCreate reads the API key from resources
 * and initializes the agent. onStart and onStop open and close a Flurry session only when a
 * non-empty key was read, so the call order is onCreate, then onStart and onStop. Event methods
 * map one-to-one onto FlurryAgent calls, except that parameterized events filter cumulative and
 * purchase types. The activation, user-property, screen and consent hooks do nothing.
 */
package com.norrivik.engine.report;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.norrivik.engine.R;

import java.util.HashMap;
import java.util.Map;

public class FlurryReportDelegate implements iReportDelegate {

    /**
     * Identifier returned by delegateName, under which this delegate is distinguished from the
     * other report delegates.
     */
    public static final String ms_delegate_name = "flurryrd";

    /**
     * Remains null if reading the key fails, and a null or empty value disables session start and
     * end.
     */
    private String mFlurryApiKey = null;


    @Override
    public String delegateName() {
        return ms_delegate_name;
    }

    @Override
    public void init() {}

    @Override
    public void deinit() {}

    @Override
    public void applicationDidBecomeActive() {}

    @Override
    public void applicationDidEnterBackground() {}


    @Override
    public void onCreate(Context context) {
    	try {
    		mFlurryApiKey = context.getString(R.string.flurry_api_key);
    		FlurryAgent.init(context, mFlurryApiKey);
    	}
    	catch(Exception e) {
    		Log.e("FlurryReportDelegate", "OnCreate: Exception occured");
    	}
    }

    @Override
    public void onStart(Context context) {
        if(mFlurryApiKey != null && mFlurryApiKey.length() > 0) {
            FlurryAgent.onStartSession(context);
        }
    }

    @Override
    public void onResume(Context context) {
    }

    @Override
    public void onPause(Context context) {
    }

    @Override
    public void onStop(Context context) {
        if(mFlurryApiKey != null && mFlurryApiKey.length() > 0) {
            FlurryAgent.onEndSession(context);
        }
    }

    @Override
    public void logEvent(String eventName, int eventType) {
        // eventType is ignored, so every plain event is logged the same way.
        FlurryAgent.logEvent(eventName);
    }

    @Override
    public void logEventWithParameters(String eventName, int eventType, Map<String, String> args) {
        // The copy keeps the removal from changing the caller's map, and a null args throws here.
        // A cumulative event with {"cummulitive":"3","level":"2"} is sent with {"level":"2"},
        // while purchase events are never sent.
        Map<String, String> tempArgs = new HashMap(args);

        // all event types except for cummulative (50) and purchase (100) are equal from flurry report point of view

        if (eventType == EVENT_TYPE_CUMMULITIVE) {
            tempArgs.remove("cummulitive");
        }
        else if (eventType == EVENT_TYPE_PURCHASE) {
            return;
        }

        FlurryAgent.logEvent(eventName, tempArgs);
    }

    @Override
    public void logTimedEvent(String eventName, int eventType) {
        // true marks the event as timed; it is closed by logEndTimedEvent or
        // endTimedEventWithParameters with the same name.
        FlurryAgent.logEvent(eventName, true);
    }

    @Override
    public void logTimedEventWithParameters(String eventName, int eventType, Map<String, String> args) {
        // args go to Flurry unfiltered: the cumulative and purchase handling applies only to
        // logEventWithParameters.
        FlurryAgent.logEvent(eventName, args, true);
    }

    @Override
    public void logEndTimedEvent(String eventName, int eventType) {
        FlurryAgent.endTimedEvent(eventName);
    }

    @Override
    public void endTimedEventWithParameters(String eventName, int eventType, Map<String, String> args) {
        FlurryAgent.endTimedEvent(eventName, args);
    }

    @Override
    public void setUserProperty(String propertyName, String value) {}

    @Override
    public void setScreen(String screenName) {}

    @Override
    public void setGDPRConsent(boolean consent) {}
}
