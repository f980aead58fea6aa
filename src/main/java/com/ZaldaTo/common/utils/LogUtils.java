/*
 * Routes SDK logging through android.util.Log. Each one-argument form forwards to the tagged form,
 * so a change to a tagged method covers both forms.
 */
package com.ZaldaTo.common.utils;

import android.util.Log;

/**
 * Thin layer over android.util.Log. The one-argument forms log under the tag "RecPlay". A null
 * message is logged as "null" rather than making Log throw.
 */
public class LogUtils {

    private static final String TAG = "RecPlay";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        // String.valueOf is applied at this single point for d, and likewise in the other tagged
        // forms.
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    /**
     * Only warn has a Throwable form; it always uses the default tag and lets Log print the stack
     * trace.
     */
    public static void w(String msg, Throwable tr) {
        Log.w(TAG, String.valueOf(msg), tr);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * Turns an exception into text for log lines or messages without the caller importing Log.
     */
    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }
}
