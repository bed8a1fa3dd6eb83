/*
 * Wraps android.util.Log so that messages are written only in debuggable builds. Any call with a
 * null tag or message, or a null exception for the three-argument e, is silently dropped.
 */
package com.norrivik.engine;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class Log {
    /**
     * Computed once when the class loads. If EngineApp.getApp() is still null at that point, this
     * stays false and logging remains off unless the public field is set later.
     */
    public static boolean isDebug = (EngineApp.getApp() != null && (EngineApp.getApp().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

    public static void d(String tag, String msg){
        if(isDebug && tag != null && msg != null) {
            android.util.Log.d(tag,msg);
        }
    }

    public static void e(String tag, String msg){
        if(isDebug && tag != null && msg != null) {
            android.util.Log.e(tag,msg);
        }
    }

    public static void w(String tag, String msg){
        if(isDebug && tag != null && msg != null) {
            android.util.Log.w(tag,msg);
        }
    }

    public static void e(String tag, String msg, PackageManager.NameNotFoundException e){
        if(isDebug && tag != null && msg != null && e != null) {
            android.util.Log.e(tag,msg,e);
        }
    }

    public static void v(String tag, String msg){
        if(isDebug && tag != null && msg != null) {
            android.util.Log.v(tag,msg);
        }
    }
}
