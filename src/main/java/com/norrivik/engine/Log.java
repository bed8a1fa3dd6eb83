package com.norrivik.engine;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Debug-only logging. Every call is dropped when isDebug is false or the tag or message is null.
 */
public class Log {
    /**
     * Set when the class loads, so it is false if the app is not created yet. EngineApp.onCreate
     * overwrites it.
     */
    public static boolean isDebug = (EngineApp.getApp() != null && (EngineApp.getApp().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

    public static void d(String c, String m){
        if(isDebug && c != null && m != null) {
            android.util.Log.d(c,m);
        }
    }

    public static void e(String c, String m){
        if(isDebug && c != null && m != null) {
            android.util.Log.e(c,m);
        }
    }

    public static void w(String c, String m){
        if(isDebug && c != null && m != null) {
            android.util.Log.w(c,m);
        }
    }

    public static void e(String c, String m, PackageManager.NameNotFoundException e){
        if(isDebug && c != null && m != null && e != null) {
            android.util.Log.e(c,m,e);
        }
    }

    public static void v(String c, String m){
        if(isDebug && c != null && m != null) {
            android.util.Log.v(c,m);
        }
    }
}
