/*
 * Writes each analytics call to the Android info log under the [Statistics] tag instead of sending
 * it to any service, so what the engine reports can be followed in logcat. Every logging, user
 * property, screen and consent call writes one line with its arguments, while the lifecycle
 * callbacks do nothing, so no setup is needed before use.
 */
package com.norrivik.engine.report;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class LogReportDelegate implements iReportDelegate {

	@Override
	public void onCreate(Context context) {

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
		// eventType is printed with %d, so its raw numeric value appears.
		Log.i(CLASS_TAG, String.format("Event: %s, type: %d", eventName, eventType));
	}

	@Override
	public void logEventWithParameters(String eventName, int eventType, Map<String, String> params) {
		// params is printed through Map.toString, for example {level_number=6}; a null map throws
		// NullPointerException here.
		Log.i(CLASS_TAG, String.format("Event: %s, type: %d, params: %s", eventName, eventType, params.toString()));
	}

	@Override
	public void logTimedEvent(String eventName, int eventType) {
		Log.i(CLASS_TAG, String.format("Timed event: %s, type: %d", eventName, eventType));
	}

	@Override
	public void logTimedEventWithParameters(String eventName, int eventType, Map<String, String> params) {
		Log.i(CLASS_TAG, String.format("Timed event: %s, type: %d, params: %s", eventName, eventType, params.toString()));
	}

	@Override
	public void logEndTimedEvent(String eventName, int eventType) {
		Log.i(CLASS_TAG, String.format("End timed event: %s, type: %d", eventName, eventType));
	}

	@Override
	public void endTimedEventWithParameters(String eventName, int eventType, Map<String, String> params) {
		Log.i(CLASS_TAG, String.format("End timed event: %s, type: %d, params: %s", eventName, eventType, params.toString()));
	}

	@Override
	public void setUserProperty(String propertyName, String value) {
		Log.i(CLASS_TAG, String.format("Set user property: %s=%s", propertyName, value));
	}

	@Override
	public void setScreen(String screenName) {
		Log.i(CLASS_TAG, String.format("Set screen name: %s", screenName));
	}

	@Override
	public void setGDPRConsent(boolean consent) {
		Log.i(CLASS_TAG, String.format("GDPR consent: %b", consent));
	}

	@Override
	public String delegateName() {
		return ms_report_delegate_name;
	}

	/**
	 * An instance field, but the same text for every instance; all messages from this class share
	 * this tag.
	 */
	private final String CLASS_TAG = "[Statistics]";

	private static final String ms_report_delegate_name = "logrd";
}
