/*
 * Only writes one log line with the app id and domain, and leaves the activity and app key unused.
 */
package com.welmelin.utility;

import android.app.Activity;
import android.util.Log;

/**
 * Sets up the customer-support SDK. That SDK is not bundled in this channel, so init only records
 * where support would connect.
 */
public class aihelp_helper {

    public static void init(Activity activity, String appKey, String domain, String appId) {
        Log.i("aihelp", "init " + appId + "@" + domain);
    }
}
