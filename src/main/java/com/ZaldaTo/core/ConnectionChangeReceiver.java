/*
 * Reacts to connectivity broadcasts by resuming or pausing unfinished video uploads through
 * RecPlay.Sharer. Wi-Fi always allows uploads, and mobile data allows them only when one of the
 * preference or ShareConfig flags is set. Every other state pauses them, including when there is
 * no mobile info at all.
 */
package com.ZaldaTo.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.share.ShareConfig;

public class ConnectionChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo gprs = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Wi-Fi is checked first, so when both networks are up the mobile flags are never
        // consulted.
        if (wifi != null && wifi.isConnected()) {
            resumeUpload();
        } else if (gprs != null) {
            if (gprs.isConnected()) {
                // The same three flags as ShareManager.checkNetwork allow mobile data.
                if (PreferencesUtils.getBoolean(context, "notwificanupload")
                        || PreferencesUtils.getBoolean(context, "nowificanupload")
                        || new ShareConfig(context).getNotWifiCanUpload()) {
                    resumeUpload();
                } else {
                    suspendedUpload();
                }
            } else {
                suspendedUpload();
            }
        } else {
            LogUtils.w("no mobile net info");
            suspendedUpload();
        }

        // This is only logged: a missing Wi-Fi info has already been handled by the branches
        // above.
        if (wifi == null)
            LogUtils.w("no wifi net info");
    }

    /**
     * 暂停未完成的上传任务
     * */
    public void suspendedUpload() {
        // The pause and resume calls run on a fresh thread so the work stays off the thread that
        // delivers onReceive.
        new Thread(new Runnable() {

            @Override
            public void run() {
                RecPlay.Sharer.pausePublishVideo(null);
            }
        }).start();
    }

    /**
     * 恢复上传任务
     * */
    public void resumeUpload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RecPlay.Sharer.resumePublishVideo(null);
            }
        }).start();
    }
}
