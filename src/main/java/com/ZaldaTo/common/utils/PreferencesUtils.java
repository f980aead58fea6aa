/*
 * Stores SDK settings such as app credentials and share defaults. Every read and write goes
 * through prefs, so callers never name the file themselves; RecPlay.initialize writes the
 * credentials and ShareConfig keeps its defaults here.
 */
package com.ZaldaTo.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All SDK preferences live in one SharedPreferences file, whichever context wraps the app.
 */
public class PreferencesUtils {

    private static final String NAME = "recplay_sdk";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** A null value removes the key. */
    public static void putString(Context context, String key, String value) {
        // apply writes to disk in the background, but the new value is visible to the next get
        // straight away.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /** Null when the key is absent. */
    public static String getString(Context context, String key) {
        return getString(context, key, null);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    /** -1 when the key is absent. */
    public static int getInt(Context context, String key) {
        // A stored -1 reads the same as a missing key.
        return prefs(context).getInt(key, -1);
    }

    /** False when the key is absent. */
    public static boolean getBoolean(Context context, String key) {
        // No method in this class writes booleans, so this reads values written elsewhere through
        // the same file name.
        return prefs(context).getBoolean(key, false);
    }
}
