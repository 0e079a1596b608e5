/*
 * Static helpers that send messages at several log levels, all under one tag taken from
 * VocabApplication's class name; the three enabled checks always return true.
 */
package org.belrenex.android.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.belrenex.android.VocabApplication;

public class Logger {

	private static final String logTag = VocabApplication.class.getName();

	private static final Map<String, Long> durations = new HashMap<String, Long>();

	public static final void warn(String message) {
		Log.w(logTag, message);
	}

	public static final void debug(String message) {
		Log.d(logTag, message);
	}

	public static final void info(String message) {
		Log.i(logTag, message);
	}

	/**
	 * Logs only the throwable's message at info level, with no stack trace. t may be null, and so
	 * may its message, which is then logged as "null".
	 */
	public static final void infoWithThrowable(String message, Throwable t) {
		Log.i(logTag, message);
		if (t != null) {
			Log.i(logTag, String.valueOf(t.getMessage()));
		}
	}

	public static final void error(String message) {
		Log.e(logTag, message);
	}

	/**
	 * Logs t with its stack trace and then prints the trace to standard error as well; t must not
	 * be null, since printStackTrace is called on it.
	 */
	public static final void errorWithThrowable(String message, Throwable t) {
		Log.e(logTag, message, t);
		t.printStackTrace();
	}

	/**
	 * Puts two separator lines above and below the message, all at debug level.
	 */
	public static final void logBanner(String message) {
		debug("===========================================");
		debug("===========================================");
		debug(message);
		debug("===========================================");
		debug("===========================================");

	}

	/**
	 * Logs t at error level with an empty message.
	 */
	public static final void logThrowable(Throwable t) {
		Log.e(logTag, "", t);
	}

	public static final boolean isLoggingEnabled() {
		return true;
	}

	public static final boolean isTraceEnabled() {
		return true;
	}

	public static final boolean isVerboseEnabled() {
		return true;
	}
}
