/* Stand-in for the Facebook SDK's AppEventsLogger (not served by any registry; an analytics service
 * is not rebuilt): keeps every event it is given (name, value, parameters; a purchase as the
 * standard purchase event with its amount and currency) and the push registration id, in memory
 * for a test to read, and logs each under "Facebook". */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    /** One logged event: its name, its value (null when none) and its parameters. */
    public static final class Event {
        private final String name;
        private final Double valueToSum;
        private final Bundle parameters;

        Event(String name, Double valueToSum, Bundle parameters) {
            this.name = name;
            this.valueToSum = valueToSum;
            this.parameters = parameters;
        }

        public String getName() {
            return name;
        }

        public Double getValueToSum() {
            return valueToSum;
        }

        public Bundle getParameters() {
            return new Bundle(parameters);
        }

        @Override
        public String toString() {
            List<String> keys = new ArrayList<>(parameters.keySet());
            Collections.sort(keys);
            StringBuilder sb = new StringBuilder(name);
            if (valueToSum != null) {
                sb.append(" value ").append(valueToSum);
            }
            sb.append(" {");
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(keys.get(i)).append('=').append(parameters.get(keys.get(i)));
            }
            return sb.append('}').toString();
        }
    }

    private static final List<Event> events = new ArrayList<>();
    private static volatile String pushNotificationsRegistrationId;

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        record(eventName, null, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        record(eventName, null, parameters);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        record(eventName, valueToSum, parameters);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Bundle params = parameters != null ? new Bundle(parameters) : new Bundle();
        // A null amount or currency throws here; the SDK logs a developer error and drops the
        // purchase instead.
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency.getCurrencyCode());
        record(AppEventsConstants.EVENT_NAME_PURCHASED, purchaseAmount.doubleValue(), params);
    }

    public static void setPushNotificationsRegistrationId(String registrationId) {
        pushNotificationsRegistrationId = registrationId;
        android.util.Log.i("Facebook", "push notifications registration id: " + registrationId);
    }

    /** The last push registration id given, or null. */
    public static String getPushNotificationsRegistrationId() {
        return pushNotificationsRegistrationId;
    }

    /** Every event logged so far, in order. */
    public static List<Event> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public static void clearLoggedEvents() {
        synchronized (events) {
            events.clear();
        }
        pushNotificationsRegistrationId = null;
    }

    private static void record(String eventName, Double valueToSum, Bundle parameters) {
        // Any name, null included, is kept as given; the SDK checks event and parameter names
        // (letters, digits, underscores, hyphens, spaces, at most 40 characters) and drops an
        // event that fails.
        Event event = new Event(eventName, valueToSum, parameters != null ? new Bundle(parameters) : new Bundle());
        synchronized (events) {
            events.add(event);
        }
        android.util.Log.i("Facebook", "event " + event);
    }
}
