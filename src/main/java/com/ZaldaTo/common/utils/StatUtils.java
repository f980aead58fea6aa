/*
 * Provides statistics hooks in which the private app-key and channel setters write a debug log
 * only while the static isStatLoad flag is set, and a static initializer logs that flag once when
 * the class loads.
 */
package com.ZaldaTo.common.utils;

import android.content.Context;

public class StatUtils {
    private static final String TAG = "StatUtils";

    /**
     * A static boolean that starts as false; no code in this class assigns it, so the guarded logs
     * in the two setters stay silent.
     */
    private static boolean isStatLoad;

    static {
        // Runs once when the class is first loaded.
        LogUtils.d(StatUtils.class.getSimpleName(), "isStatLoad = " + isStatLoad);
    }
    private static void setAppKey(String appKey) {
        if (isStatLoad) {
            // The key is masked in the log output rather than printed.
            LogUtils.d(TAG, "setAppKey : key = ******");
        }
    }

    private static void setAppChannel(Context context, String channel, boolean isSave) {
        if (isStatLoad) {
            LogUtils.d(TAG, "setAppChannel : Channel = " + channel + ", isSave == " + isSave);
        }
    }

    private static void setLog(Context context) {
    }

    private static void setSendLogStrategy(Context context) {
    }

    public static void setException(Context context) {
    }

    public static void initialize(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String event, String lable) {
    }
}
