/*
 * Activity that creates the QQConnect, WXConnect and DirectConnect connectors in the shared
 * container and forwards their login, logout, profile and payment callbacks to native code through
 * JNIConnect; the friends, share, products and avatar callbacks are ignored.
 */
package com.welmelin.bbrr;

import android.os.Bundle;

import cn.sharesdk.framework.ShareSDK;

import com.welmelin.social.ConnectContainer;
import com.welmelin.social.QQConnect;
import com.welmelin.social.QQConnectListener;
import com.welmelin.social.SocialActivity;
import com.welmelin.social.WXConnect;
import com.welmelin.social.WXConnectListener;
import com.welmelin.social.direct.DirectConnect;
import com.welmelin.social.direct.DirectConnectListener;

public class CNACTLauncher extends SocialActivity implements QQConnectListener, WXConnectListener, DirectConnectListener {

    @Override
    public void onLogin(int type, int state, String description, String zoneid) {
        JNIConnect.onLogin(type, state, description, zoneid);
    }

    @Override
    public void onLogout(int type) {
        JNIConnect.onLogout(type);
    }

    @Override
    public void onGetProfile(int type, String json) {
        JNIConnect.onGetProfile(type, json);
    }

    @Override
    public void onGetFriends(int type, String json) {
    }

    @Override
    public void onShareResult(int type, int state) {
    }

    @Override
    public void onProductsReady(int type, boolean state) {
    }

    @Override
    public void onGetAvatar(int type, String json, String zoneid) {
    }

    @Override
	protected void onCreateOnce(Bundle savedInstanceState) {
		super.onCreateOnce(savedInstanceState);
	}

    @Override
    public void onDirectPay(boolean state) {
        JNIConnect.onDirectPay(state);
    }

    @Override
    public void onDirectSelectChannel(String tradeOrder, int channelId) {
        JNIConnect.onDirectSelectChannel(tradeOrder, channelId);
    }

    @Override
    protected void onLateInit() {
        super.onLateInit();
        ShareSDK.initSDK(this);
        // Connectors are created only here, after the base late init; ChannelLauncher later
        // fetches the DirectConnect from s_connect at index 10.
        s_connect = new ConnectContainer();
        // The QQ and WX connectors get an empty third argument, while the direct connector gets
        // the wx_app_id string resource.
        s_connect.add(new QQConnect(this, this, ""));
        s_connect.add(new WXConnect(this, this, ""));
        // 10
        s_connect.add(new DirectConnect(this, this, getString(R.string.wx_app_id)));
    }
}
