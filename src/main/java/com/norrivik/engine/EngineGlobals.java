/*
 * Holds static state and thread helpers: runInUIThread posts to the main looper, and runInGLThread
 * queues work on the running EngineActivity's GL view. The activity lookups delegate to the
 * application object and return null until it is set.
 */
package com.norrivik.engine;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Process-wide state shared by the modules and the engine: the application object, the package
 * name, and the UI and GL threads that callbacks are posted to.
 */
public class EngineGlobals
{
	public static EngineApp ApplicationInstance = null;
	public static String PackageName = null;

	public static void runInUIThread(Runnable runnable)
	{
		// A new Handler is made on each call, and post always queues, even on the main thread, so
		// the runnable runs later.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * Queued on the GL thread of the running EngineActivity. Before that activity has its surface
	 * view the runnable is dropped, since the engine has no thread to receive it yet.
	 */
	public static void runInGLThread(Runnable runnable)
	{
		EngineActivity activity = EngineActivity.getInstance();
		if (activity != null && activity.getGLSurfaceView() != null)
			activity.getGLSurfaceView().queueEvent(runnable);
		else
			Log.d("EngineGlobals", "runInGLThread: no GL thread yet, call dropped");
	}

	public static Activity getCurrentTopActivity()
	{
		return ApplicationInstance != null ? ApplicationInstance.getCurrentTopActivity() : null;
	}

	public static EngineActivity getMainActivity()
	{
		return ApplicationInstance != null ? ApplicationInstance.getMainActivity() : null;
	}
}
