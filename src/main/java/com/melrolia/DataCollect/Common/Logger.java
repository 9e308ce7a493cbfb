/*
 * Static wrappers that pass the tag, message and, for errors, the throwable straight to
 * android.util.Log at debug, info and error level.
 */
package com.melrolia.DataCollect.Common;

import android.util.Log;

/**
 * Log output of the data collection library.
 */
public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
