/*
 * Logs caught exceptions at error level under one tag, using the exception's own string when no
 * message is given.
 */
package com.norrivik.engine;

/**
 * Reports exceptions caught by the modules: each one is written to the log with its stack trace.
 */
public class Error
{
	private static final String CLASS_TAG = "Error";

	public static void processException(Exception ex)
	{
		processException(null, ex);
	}

	public static void processException(String message, Exception ex)
	{
		android.util.Log.e(CLASS_TAG, message != null ? message : String.valueOf(ex), ex);
	}
}
