/*
 * Passes Java lifecycle, notification and start-URL events to native code through static native
 * methods. The static mThis acts only as a "created" flag, so onCreate and onDestroy fire once per
 * create/destroy pair, and repeated calls just log. The notification bridges catch any Throwable,
 * so a missing native binding is logged instead of crashing. setStartUrl has no such guard.
 */
package com.norrivik.engine;

public class NativeEngineCallbacks {
    private static final String TAG = "NativeEngineCallbacks";

    static void create() {
        if (mThis != null) {
            android.util.Log.d(TAG, "allready created");
        } else {
            // mThis is set before onCreate runs, so another create call made during or after the
            // native onCreate is ignored. The native side receives the package name as appName.
            mThis = new  NativeEngineCallbacks();
            String packageName = EngineApp.getApp().getPackageName();
            onCreate(packageName);
        }
    }

    static void destroy() {
        if (mThis == null) {
            android.util.Log.d(TAG, "allready destroyed");
        } else {
            // Cleared before onDestroy, so a later create call runs the full native setup again.
            mThis = null;
            onDestroy();

        }
    }

    static void returnInGameFromNotification() {
        try {
            onReturnInGameFromNotification();
        } catch (Throwable e) {
            android.util.Log.d(TAG, "onReturnInGameFromNotification() not call!");
        }
    }

    /**
     * This overload takes a notification id and routes it to the complex-notification native
     * callback instead.
     */
    static void returnInGameFromNotification(String id) {
        try {
            onReturnInGameFromComplexNotification(id);
        } catch (Throwable e) {
            android.util.Log.d(TAG, "onReturnInGameFromComplexNotification(id) not call!");
        }
    }

    /**
     * The URL the game was started with (a link or a deep link), for the engine to open.
     */
    public static void setStartUrl(String url) {
        onSetStartUrl(url);
    }

    private static NativeEngineCallbacks mThis;
    private static native void onCreate(String appName);
    private static native void onDestroy();
    private static native void onReturnInGameFromNotification();
    private static native void onReturnInGameFromComplexNotification(String id);
    private static native void onSetStartUrl(String url);

}
