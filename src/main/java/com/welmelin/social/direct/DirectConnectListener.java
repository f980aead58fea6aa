/*
 * Receives the chosen channel id with its trade order, then the payment's success or failure.
 */
package com.welmelin.social.direct;

import com.welmelin.social.BaseConnectListener;

public interface DirectConnectListener extends BaseConnectListener {
    void onDirectSelectChannel(String tradeOrder,int channelId);
    void onDirectPay(boolean result);
}
