/* Stand-in for the Adjust SDK (plain in-process stand-in): one event to track, its token and revenue. */
package com.adjust.sdk;

import android.util.Log;

public class AdjustEvent {

    private final String eventToken;
    private Double revenue;
    private String currency;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        if (revenue < 0) {
            Log.i(Adjust.TAG, "revenue ignored: negative " + revenue);
            return;
        }
        if (currency == null || currency.trim().isEmpty()) {
            Log.i(Adjust.TAG, "revenue ignored: no currency");
            return;
        }
        this.revenue = revenue;
        this.currency = currency;
    }

    // Read by tests.

    public String getEventToken() {
        return eventToken;
    }

    /** null when no revenue was set. */
    public Double getRevenue() {
        return revenue;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public String toString() {
        return eventToken + (revenue != null ? " revenue " + revenue + " " + currency : "");
    }
}
