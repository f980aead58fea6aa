// Stand-in for the WeChat OpenSDK API handle (billing, not rebuilt here).
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelpay.PayReq;

public interface IWXAPI {
    boolean isWXAppInstalled();

    boolean sendReq(PayReq req);
}
