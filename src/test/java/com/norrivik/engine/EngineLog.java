/*
 * Reads the engine's calls back from Robolectric's captured log under the "engine" tag; await
 * polls them while draining the main looper.
 */
package com.norrivik.engine;


import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** What the native engine stand-in (stubs/native/engine.c) was told in this test, in order. */
public class EngineLog
{
	public static List<String> calls()
	{
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine"))
			calls.add(item.msg);
		return calls;
	}

	/**
	 * Waits (running the main looper meanwhile) until the engine was told the call, e.g. one made
	 * on the GL thread; false after five seconds.
	 */
	public static boolean await(String call) throws InterruptedException
	{
		for (int i = 0; i < 500; i++)
		{
			// Idling lets posted main-thread work run, which would otherwise stay queued; 500
			// rounds of 10 ms make up the five seconds.
			ShadowLooper.shadowMainLooper().idle();
			if (calls().contains(call))
				return true;
			Thread.sleep(10);
		}
		return false;
	}
}
