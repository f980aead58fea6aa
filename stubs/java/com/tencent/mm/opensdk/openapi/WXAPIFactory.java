// Stand-in for the WeChat OpenSDK factory (billing, not rebuilt here). WeChat counts as not
// installed unless a test's own call to setWXAppInstalled says otherwise; a request is then handed
// over (and kept in lastRequest) when it names an app and a prepay order.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelpay.PayReq;

public class WXAPIFactory {

    private static boolean sInstalled = false;

    public static PayReq lastRequest = null;

    public static void setWXAppInstalled(boolean installed) {
        sInstalled = installed;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean isWXAppInstalled() {
                return sInstalled;
            }

            @Override
            public boolean sendReq(PayReq req) {
                if (!sInstalled || req.appId == null || req.prepayId == null) {
                    return false;
                }
                lastRequest = req;
                return true;
            }
        };
    }
}
