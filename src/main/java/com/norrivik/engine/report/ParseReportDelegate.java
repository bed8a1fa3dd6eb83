/*
 * Reports engine analytics events to ParseAnalytics, tagging each one with the device id from
 * EngineApp.getDeviceId_2. Timed-event calls have no timing here: each start or end becomes a
 * plain event by delegating to logEvent or logEventWithParameters. Lifecycle, user-property,
 * screen and consent hooks do nothing, so no setup order is required.
 */
package com.norrivik.engine.report;

import android.content.Context;

import com.norrivik.engine.EngineApp;
import com.parse.ParseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class ParseReportDelegate implements iReportDelegate {

    public static final String ms_delegate_name = "parserd";


    @Override
    public String delegateName() {
        return ms_delegate_name;
    }


    @Override
    public void init() {}


    @Override
    public void deinit() {}


    @Override
    public void onCreate(Context context) {}


    @Override
    public void onStart(Context context) {}


    @Override
    public void onResume(Context context) {}


    @Override
    public void onPause(Context context) {}


    @Override
    public void onStop(Context context) {}


    @Override
    public void applicationDidBecomeActive() {}


    @Override
    public void applicationDidEnterBackground() {}


    @Override
    public void logEvent(String eventName, int eventType) {
        Map<String,String> eventParams = new HashMap<String, String>();
        // Even parameterless events carry deviceId, so every record can be attributed to a device.
        eventParams.put("deviceId", EngineApp.getDeviceId_2());
        ParseAnalytics.trackEventInBackground(eventName, eventParams);
    }


    @Override
    public void logEventWithParameters(String eventName, int eventType, Map<String, String> args) {
        // args is copied before deviceId is put, so a caller-supplied "deviceId" is overwritten
        // and the caller's map stays unchanged. A null args throws here.
        Map<String,String> eventParams = new HashMap<String, String>(args);
        eventParams.put("deviceId", EngineApp.getDeviceId_2());

        // all event types except for cummulative (50) and purchase (100) are equal from parse report point of view

        if (eventType == EVENT_TYPE_CUMMULITIVE) {
            // A cumulative event with {"cummulitive":"3","level":"2"} is tracked with
            // {"level":"2","deviceId":<device id>}.
            eventParams.remove("cummulitive");
        }
        else if (eventType == EVENT_TYPE_PURCHASE) {
            // Purchase events are dropped entirely, after the copy was already made.
            return;
        }

        ParseAnalytics.trackEventInBackground(eventName, eventParams);
    }


    @Override
    public void logTimedEvent(String eventName, int eventType) {
        // Recorded at once as a plain event with no duration.
        logEvent(eventName, eventType);
    }


    @Override
    public void logTimedEventWithParameters(String eventName, int eventType, Map<String, String> args) {
        logEventWithParameters(eventName, eventType, args);
    }


    @Override
    public void logEndTimedEvent(String eventName, int eventType) {
        // The end is tracked under the same name, so one timed event produces two identical
        // records.
        logEvent(eventName, eventType);
    }


    @Override
    public void endTimedEventWithParameters(String eventName, int eventType, Map<String, String> args) {
        logEventWithParameters(eventName, eventType, args);
    }

    @Override
    public void setUserProperty(String propertyName, String value) {}

    @Override
    public void setScreen(String screenName) {}

    @Override
    public void setGDPRConsent(boolean consent) {}
}
