/* Stand-in for the Facebook SDK (not served by any registry): keeps the app-events settings (auto
 * logging, advertiser id collection) it is given, and logs each under "Facebook". The real SDK
 * initializes itself when the process starts (through a content provider of its own manifest),
 * before the application's code runs: this stand-in is initialized from the start. */
package com.facebook;

public final class FacebookSdk {
    /**
     * Both start true and stay in memory; the SDK reads defaults from manifest meta-data and keeps
     * set values on the device.
     */
    private static volatile boolean autoLogAppEventsEnabled = true;
    private static volatile boolean advertiserIDCollectionEnabled = true;

    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return true;
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEventsEnabled = enabled;
        android.util.Log.i("Facebook", "auto logging of app events " + (enabled ? "enabled" : "disabled"));
    }

    public static boolean getAutoLogAppEventsEnabled() {
        return autoLogAppEventsEnabled;
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIDCollectionEnabled = enabled;
        android.util.Log.i("Facebook", "advertiser id collection " + (enabled ? "enabled" : "disabled"));
    }

    public static boolean getAdvertiserIDCollectionEnabled() {
        return advertiserIDCollectionEnabled;
    }
}
