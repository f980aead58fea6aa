/*
 * Runs a two-step direct payment through WeChat or Alipay and reports each step to a
 * DirectConnectListener. selectChannel keeps the trade order and shows the channel dialog. The
 * dialog's answer comes back through onSelectChannel, which maps the name to a channel id and
 * hands it to the listener with the order, or reports failure. The caller then invokes pay with
 * the trade data and that id. Each channel runs on its own background thread and ends in onPay, so
 * onDirectPay can arrive off the main thread.
 */
package com.welmelin.social.direct;

import android.app.Activity;
import android.util.Log;

import com.welmelin.social.BaseConnect;
import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Direct Pay Plugin
 */
public class DirectConnect extends BaseConnect {

    private final static int s_wechatChannelId = 13;
    private final static int s_alipayChannelId = 14;

    /**
     * Maps the names the dialog sends to the ids that pay switches on; any other name, including
     * null, leads to a failed payment.
     */
    private final static HashMap<String, Integer> s_channelIdMap = new HashMap<String, Integer>() {{
        put("wechat", s_wechatChannelId);
        put("alipay", s_alipayChannelId);
    }};

    private Activity m_activity;
    private DirectConnectListener listener;
    public static DirectConnect s_instance;

    private IWXAPI m_wxapi;
    /**
     * Static and overwritten by each constructor call, so every WeChat request uses the most
     * recently given id.
     */
    public static String WX_APP_ID;

    /**
     * Held from selectChannel until the dialog answers, then handed back unchanged with the
     * channel id.
     */
    private String m_tradeOrder;

    /**
     * The activity is reused later for the dialog's fragment manager and for Alipay's PayTask.
     */
    public DirectConnect(Activity activity, DirectConnectListener listener, String wxAppId)
    {
        this.m_activity = activity;
        this.listener = listener;
        WX_APP_ID = wxAppId;

        m_wxapi = WXAPIFactory.createWXAPI(activity, wxAppId);
    }

    public void selectChannel(String tradeOrder) {
        m_tradeOrder = tradeOrder;
        DirectChannelSelectFragment fragment = new DirectChannelSelectFragment();
        fragment.SetConnect(this);
        fragment.show(m_activity.getFragmentManager(), "DirectSelectChannel");
    }

    public void pay(final String tradeData, int channelId, boolean sandbox) {
        Log.d("DirectPay", "pay is invoked");
        // Any id other than the two channel constants reports failure at once, on the caller's
        // thread.
        switch (channelId)
        {
            case s_wechatChannelId:
                doWechat(tradeData, sandbox);
                break;
            case s_alipayChannelId:
                doAlipay(tradeData, sandbox);
                break;
            default:
                onPay(false);
                break;
        }
    }

    private void doWechat(final String tradeData, boolean sandbox) {
        new Thread(new Runnable() {
            public void run() {
                Log.d("DirectPay", "doWechat is invoked");
                if(m_wxapi.isWXAppInstalled())
                {
                    Gson gson = new Gson();
                    Log.d("DirectPay", "WXApp is Installed");
                    // Gson fills a PayReq from the JSON trade data; appId and packageValue are
                    // then set here, replacing whatever the JSON held.
                    PayReq req = gson.fromJson(tradeData, PayReq.class);
                    req.appId = WX_APP_ID;
                    req.packageValue = "Sign=WXPay";
                    boolean result = m_wxapi.sendReq(req);
                    Log.d("DirectPay", "m_wxapi.sendReq result: " + String.valueOf(result));
                    // On a successful send this thread reports nothing; only a failed send calls
                    // onPay.
                    if(!result) DirectConnect.this.onPay(false);
                }
                else
                {
                    Log.d("DirectPay", "WXApp is not Installed");
                    DirectConnect.this.onPay(false);
                }
            }
        }).start();
    }


    private void doAlipay(final String tradeData, final boolean sandbox) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The environment is set globally before every Alipay payment, so the sandbox
                    // flag applies to this call.
                    if (sandbox)
                        EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
                    else
                        EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);

                    PayTask alipay = new PayTask(m_activity);
                    // payV2 is called on this background thread, not the main thread.
                    Map<String, String> result = alipay.payV2(tradeData, true);
                    String status = result.get("resultStatus");
                    // Only resultStatus 9000 counts as success; any other status reports failure.
                    if(Integer.parseInt(status) == 9000)
                        DirectConnect.this.onPay(true);
                    else
                        DirectConnect.this.onPay(false);
                } catch(Exception e) {
                    // An exception, such as a status that is not numeric, is printed and ends the
                    // thread without calling onPay.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Channel Select
     */
    public void onSelectChannel(String channel) {
        // A null channel from Cancel fails containsKey and takes the else branch, which reports
        // onDirectPay(false). A chosen channel is only reported; pay() reports the payment.
        if (DirectConnect.s_channelIdMap.containsKey(channel))
        {
            int channelId = DirectConnect.s_channelIdMap.get(channel);
            listener.onDirectSelectChannel(m_tradeOrder, channelId);
        } else
            onPay(false);
    }

    /**
     * Pay Callback
     */
    public void onPay(boolean result) {
        // Every failure path and the Alipay success reach the listener through this method.
        this.listener.onDirectPay(result);
    }

    @Override
    public int platform() {
        return 10;
    }
}
