/*
 * Writes the library's messages to logcat: log at debug level, and logException at error level
 * with the stack trace and the caller's tag after "Exception in".
 */
package com.taltavik.riextensions.utilities;

import android.util.Log;

/**
 * The library's own log, written to logcat under one tag. It is kept apart from the game's
 * com.taltavik.cache.Logger so the library does not depend on the game it is used by.
 */
public final class Logger {
	public static final String TAG = "RIExtensions";

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	public static void logException(String tag, Throwable e) {
		Log.e(TAG, "Exception in " + tag, e);
	}
}
