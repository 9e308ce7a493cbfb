package com.melrolia.log;

import android.util.Log;

/**
 * The app's logging front over android.util.Log. Debug and verbose output is written only while
 * the debug switch is on (setDebugLogStatus, kept in the pref "FILEMANAGER_DEBUG_STAUTS"); info,
 * warnings, errors and exceptions are always written.
 */
public final class MyLog {
	private static boolean sDebugLogStatus = false;

	private MyLog() {
	}

	public static void setDebugLogStatus(boolean status) {
		sDebugLogStatus = status;
	}

	public static void d(String tag, String msg) {
		if (sDebugLogStatus) {
			Log.d(tag, msg);
		}
	}

	public static void v(String tag, String msg) {
		if (sDebugLogStatus) {
			Log.v(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void i(String tag, String msg, Throwable tr) {
		Log.i(tag, msg, tr);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	/**
	 * Logs the message with the exception's stack trace at error level.
	 */
	public static void custException(String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
	}
}
