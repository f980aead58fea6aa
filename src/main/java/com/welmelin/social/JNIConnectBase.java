/*
 * Declares static native entry points with the same signatures as the matching BaseConnectListener
 * calls, so a connector can pass its results on to native code.
 */
package com.welmelin.social;

/**
 * Carries login, logout and profile results to the native game. These need the "game" library,
 * which Launcher.onCreateOnce loads first.
 */
public class JNIConnectBase {

    public native static void onLogin(int type, int state, String description, String zoneid);

    public native static void onLogout(int type);

    public native static void onGetProfile(int type, String json);
}
