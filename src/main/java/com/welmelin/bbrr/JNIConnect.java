/*
 * Declares native callbacks through which Java reports voice pause and resume, channel selection,
 * payment results and ad request completion.
 */
package com.welmelin.bbrr;

import com.welmelin.social.JNIConnectBase;

public class JNIConnect extends JNIConnectBase {

    public native static void onPauseAllVoice();

    public native static void onResumeAllVoice();

    public native static void onDirectSelectChannel(String zoneid, int state);

    public native static void onDirectPay(boolean state);

    public native static void onCompleteAdReq();

}
