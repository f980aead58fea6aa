// Stand-in for the Cocos2d-x engine's Java helper: the key/value store in SharedPreferences and
// the small file and package work the game shell calls.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Cocos2dxHelper {

    private static final String PREFS_NAME = "Cocos2dxPrefsFile";

    private static Activity sActivity = null;

    public static void init(Activity activity, Cocos2dxActivity listener) {
        sActivity = activity;
    }

    private static SharedPreferences prefs() {
        return sActivity.getSharedPreferences(PREFS_NAME, 0);
    }

    public static boolean getBoolForKey(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static void setBoolForKey(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static String getStringForKey(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    /**
     * Where the game keeps files it hands to other apps; ends with a separator.
     */
    public static String getCocos2dxExternalPath() {
        return sActivity.getExternalFilesDir(null).getAbsolutePath() + "/";
    }

    public static void copyFile(String from, String to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            sActivity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static PackageInfo packageInfo() {
        try {
            return sActivity.getPackageManager().getPackageInfo(sActivity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getCocos2dxVersionName() {
        PackageInfo info = packageInfo();
        return info == null ? "" : info.versionName;
    }

    public static int getCocos2dxVersionCode() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.versionCode;
    }

    /**
     * Chooses the engine's own sound player over the platform's; the stand-in plays no sound and
     * only records the choice.
     */
    public static void enableUseCocos2dSound(boolean enable) {
        Log.i("Cocos2dxHelper", "enableUseCocos2dSound " + enable);
    }

    /**
     * Looks a key up in the game's string table, which lives in the native game and is not here:
     * the key itself comes back.
     */
    public static String nativeGetString(String key) {
        return key;
    }
}
