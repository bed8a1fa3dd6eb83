/*
 * Defines the contract each report backend implements. ReportSystem identifies every backend by
 * delegateName and forwards the lifecycle, event, user-info and consent calls to it. ReportSystem
 * never calls init or deinit.
 */
package com.norrivik.engine.report;

import android.content.Context;

import java.util.Map;

public interface iReportDelegate
{
    /**
     * ReportSystem passes event_type through unchanged, so these values are read only by the
     * delegates.
     */
    public final static int EVENT_TYPE_COMMON = 0;
    public final static int EVENT_TYPE_CUMMULITIVE = 50;
    public final static int EVENT_TYPE_PURCHASE = 100;

    /**
     * ReportSystem compares this with equals for duplicate checks and lookup, so it must be
     * non-null and unique among registered delegates.
     */
    public String delegateName();
    public void init();
    public void deinit();

    public void onCreate(Context context);
    public void onStart(Context context);
    public void onResume(Context context);
    public void onPause(Context context);
    public void onStop(Context context);

    public void applicationDidBecomeActive();
    public void applicationDidEnterBackground();

    // Event reporting
    public void logEvent(String name, int event_type);
    /**
     * The params map arrives already merged with ReportSystem's predefined parameters, and all
     * delegates share the same instance.
     */
    public void logEventWithParameters(String name,
        int event_type, Map<String, String> params);
    public void logTimedEvent(String name, int event_type);
    public void logTimedEventWithParameters(String name,
        int event_type, Map<String, String> params);
    public void logEndTimedEvent(String name, int event_type);
    public void endTimedEventWithParameters(String name,
        int event_type, Map<String, String> params);

    // user info
    public void setUserProperty(String key, String value);
    public void setScreen(String screen);

    // gdpr
    public void setGDPRConsent(boolean consent);
}
