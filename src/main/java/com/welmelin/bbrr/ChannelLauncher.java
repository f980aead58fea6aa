/*
 * Adds screen recording, replay sharing, aihelp_helper set-up and direct-pay entry points on top
 * of CNACTLauncher, mostly as static methods. Recording calls go straight to RecPlay.Recorder, and
 * RCStopRecord can chain into RCPreviewRecord through a one-shot listener. initRecPlay runs from
 * onLateInit after the superclass has built the connectors, so recording is only configured once
 * late init is reached. The analytics, notification and ad hooks have empty bodies, and the
 * channel ID and extra permission list are fixed.
 */
package com.welmelin.bbrr;

import android.app.Activity;
import android.os.Bundle;

import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.share.ShareConfig;
import com.welmelin.social.direct.DirectConnect;
import com.welmelin.utility.aihelp_helper;

import java.util.Collections;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;

public class ChannelLauncher extends CNACTLauncher {

    public static boolean RCIsRecordEnabled() {
        // Any non-negative isSupported() value counts as enabled; only a negative value turns
        // recording off here.
        return RecPlay.Recorder.isSupported() >= 0;
    }
    
    public static boolean RCStartRecord() {
        return RecPlay.Recorder.startRecording();
    }

    public static void RCStopRecord(boolean pop) {
        // When nothing is recording, the whole stop is skipped, so no listener is left registered.
        if (RecPlay.Recorder.isRecording()) {
            if (pop) {
                // The listener is registered before stopRecording so the stop event reaches it. It
                // opens the preview once, then removes itself; a failed stop removes it too.
                RecPlay.Recorder.registerListener(new RecPlay.Recorder.RecorderListener() {
                    @Override
                    public void onRecordingStopped() {
                        RCPreviewRecord();
                        RecPlay.Recorder.unRegisterListener(this);
                    }
                    
                    @Override
                    public void onRecordingStarted() {
                    }

                    @Override
                    public void onRecordingFailed(int errorCode, String message) {
                        RecPlay.Recorder.unRegisterListener(this);
                    }

                    @Override
                    public void onRecordingWarning(int warningCode, String message) {
                    }

                });
            }
            RecPlay.Recorder.stopRecording();
        }
    }

    public static boolean RCIsRecording() {
        return RecPlay.Recorder.isRecording();
    }

    public static void RCPreviewRecord() {
        // Does nothing while a recording is still running; RCStopRecord calls it only from the
        // stop event, when recording has ended.
        if (RecPlay.Recorder.isRecording()) return;
        // Title, description and share text are fetched from native code by key before the replay
        // UI opens.
        ShareConfig config = new ShareConfig(getContext());
        config.setDefaultTitle(Cocos2dxHelper.nativeGetString("REPLAY_TITLE"));
        config.setDefaultDesc(Cocos2dxHelper.nativeGetString("REPLAY_DESC"));
        config.setShareContent(Cocos2dxHelper.nativeGetString("REPLAY_CONTENT"));
        RecPlay.showUI((Activity) getContext(), 1);
    }

    public static int getChannelID() {
        // Fixed channel 0; Launcher.getChannelID returns this same value.
        return 0;
    }

    public static List<String> getExtraRequiredPermissions() {
        // Empty, so Launcher.checkPermissions asks only for its own required list.
        return Collections.emptyList();
    }

    private void initRecPlay() {
        RecPlay.initialize(getApplication());
        RecPlay.USE_BAIDU_STAT = false;
        // Ultra-high quality is requested only when recording is supported at all and the device
        // also reports HD support; otherwise the default quality stays.
        if (RCIsRecordEnabled()) {
            if (RecPlay.Recorder.isHDSupported()) {
                RecPlay.Recorder.setVideoQuality("uhd");
            }
        }
    }
    @Override
    protected void onCreateOnce(final Bundle savedInstanceState) {
        super.onCreateOnce(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public static void DirectSelectChannel(String zoneid) {
        ((DirectConnect) s_connect.get(10)).selectChannel(zoneid);
    }
    
    public static void DirectPay(String productid, int channel, boolean isYueka) {
        ((DirectConnect) s_connect.get(10)).pay(productid, channel, isYueka);
    }

    public static void appsFlyerPurchaseTrack(float revenue, final String serialno) {
    }

    public static void appsFlyerEventTrack(final String eventName) {
    }

    @Override
    protected void onLateInit() {
        super.onLateInit();
        // Runs after CNACTLauncher's late init, so the connectors already exist when recording and
        // aihelp_helper are set up; the three aihelp_helper keys come from string resources.
        initRecPlay();
        
        aihelp_helper.init(this,
                getString(R.string.elva_app_key),
                getString(R.string.elva_domain),
                getString(R.string.elva_app_id));
    }

    public static void talkingdataOnLogin(final String accountId) {
    }
    
    public static void talkingdataOnCreateRole(final String roleName) {
    }

    public static void talkingdataOnCustEvent(final int event_id) {
    }

    public static void talkingdataOnPay(final String transaction_id, final String product_id, 
        final int cash, final String currency_type, final String product_type) {
    }

    public static void initNotification(final String publisher, final String build) {
    }

    public static void pushNotification(final String ActInstId, final String message, final float delaySecond) {
    }

    public static void cancelNotification(final String ActInstId) {
    }

    public static void cleanNotification() {
    }

    public static void uninitNotification() {}

    public static void playVungleAd() {
    }

    public static void setAudioEngine(final boolean isCocos2dSound){
        // Passes the flag straight to Cocos2dxHelper to choose whether Cocos2d sound is used.
        Cocos2dxHelper.enableUseCocos2dSound(isCocos2dSound);
    }
}
