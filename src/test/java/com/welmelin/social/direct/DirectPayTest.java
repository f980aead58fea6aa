/*
 * Tests direct payment. ChannelLauncher.DirectSelectChannel shows a channel dialog, and DirectPay
 * pays through channel 14 with Alipay's PayTask or channel 13 with WeChat's API. Every outcome
 * reaches the game as an onDirectSelectChannel or onDirectPay line in GameNativeLog. PayTask and
 * WXAPIFactory keep their settings in static fields, so the @After method sets them back to status
 * 6001 with WeChat not installed, and each later test starts unpaid.
 */
package com.welmelin.social.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.welmelin.bbrr.ChannelLauncher;
import com.welmelin.bbrr.GameNativeLog;
import com.welmelin.bbrr.Launcher;
import com.welmelin.bbrr.LauncherTest;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DirectPayTest {

    @After
    public void unpaidAgain() {
        PayTask.setResultStatus("6001");
        WXAPIFactory.setWXAppInstalled(false);
    }

    /**
     * Runs the main looper so the posted dialog is shown, and checks it is open before returning
     * it.
     */
    private static AlertDialog selectChannel(String zoneid) {
        ChannelLauncher.DirectSelectChannel(zoneid);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void channelDialogReportsTheChosenChannelAndEveryClose() {
        Launcher launcher = LauncherTest.launchAccepted();
        GameNativeLog log = new GameNativeLog();

        AlertDialog dialog = selectChannel("zone-1");
        assertEquals(launcher.getString(R.string.select_channel), shadowOf(dialog).getTitle().toString());
        // Wechat reports channel 13 and Alipay 14; the negative button and a cancel both report a
        // failed payment, so every way of closing tells the game.
        dialog.findViewById(R.id.buttonWechat).performClick();
        idle();
        selectChannel("zone-2").findViewById(R.id.buttonAlipay).performClick();
        idle();
        selectChannel("zone-3").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        selectChannel("zone-4").cancel();
        idle();

        assertEquals(List.of("onDirectSelectChannel(zone-1, 13)", "onDirectSelectChannel(zone-2, 14)",
                "onDirectPay(false)", "onDirectPay(false)"), log.newLines());
    }

    @Test
    public void channelDialogShownAgainAfterRotationClosesWithoutCrashing() {
        // Sets the policyCheck preference by hand because this test builds the activity itself,
        // needing the ActivityController for recreate, instead of using launchAccepted.
        RuntimeEnvironment.getApplication().getSharedPreferences("Cocos2dxPrefsFile", 0).edit().putBoolean("policyCheck", true).commit();
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
        idle();
        GameNativeLog log = new GameNativeLog();
        selectChannel("zone-5");
        controller.recreate();
        idle();

        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());
        again.findViewById(R.id.buttonAlipay).performClick();
        idle();
        assertFalse(again.isShowing());
        // Only the failed payment is expected from the re-shown dialog, with no channel line.
        assertEquals(List.of("onDirectPay(false)"), log.newLines());
    }

    @Test
    public void directPayThroughAlipayWechatAndAnotherChannel() throws InterruptedException {
        Launcher launcher = LauncherTest.launchAccepted();

        GameNativeLog log = new GameNativeLog();
        PayTask.setResultStatus("9000");
        // Status 9000 reports success, and a true third argument is expected to switch Alipay to
        // its sandbox; the next call with false goes back to online.
        ChannelLauncher.DirectPay("alipay-order", 14, true);
        assertEquals(List.of("onDirectPay(true)"), log.await(1));
        assertEquals(EnvUtils.EnvEnum.SANDBOX, EnvUtils.getEnv());

        log = new GameNativeLog();
        PayTask.setResultStatus("4000");
        ChannelLauncher.DirectPay("alipay-order", 14, false);
        assertEquals(List.of("onDirectPay(false)"), log.await(1));
        assertEquals(EnvUtils.EnvEnum.ONLINE, EnvUtils.getEnv());

        log = new GameNativeLog();
        // WeChat is not installed at this point, so a WeChat order fails at once.
        ChannelLauncher.DirectPay("{\"prepayId\":\"wx-prepay\"}", 13, false);
        assertEquals(List.of("onDirectPay(false)"), log.await(1));

        WXAPIFactory.setWXAppInstalled(true);
        WXAPIFactory.lastRequest = null;
        log = new GameNativeLog();
        // With WeChat installed, a prepayId order sends a request and adds no line; the empty
        // order and the unknown channel 99 each report a failure.
        ChannelLauncher.DirectPay("{\"prepayId\":\"wx-prepay-2\",\"appId\":\"ignored\",\"packageValue\":\"x\"}", 13, false);
        ChannelLauncher.DirectPay("{}", 13, false);
        ChannelLauncher.DirectPay("order", 99, false);
        assertEquals(List.of("onDirectPay(false)", "onDirectPay(false)"), log.await(2));
        // The request arrives later, so this waits up to 100 rounds of 50 ms, five seconds in all.
        for (int i = 0; i < 100 && WXAPIFactory.lastRequest == null; i++) {
            Thread.sleep(50);
        }
        assertEquals("wx-prepay-2", WXAPIFactory.lastRequest.prepayId);
        // appId comes from the wx_app_id resource, not from the order's field, and packageValue is
        // Sign=WXPay whatever the order says.
        assertEquals(launcher.getString(com.welmelin.bbrr.R.string.wx_app_id), WXAPIFactory.lastRequest.appId);
        assertEquals("Sign=WXPay", WXAPIFactory.lastRequest.packageValue);
    }

    @Test
    public void alipayStatusMissingOrNotANumberReportsNothing() throws InterruptedException {
        LauncherTest.launchAccepted();
        GameNativeLog log = new GameNativeLog();
        // A missing status and one that is not a number must send nothing; each pause gives the
        // payment thread time to report anything.
        PayTask.setResultStatus(null);
        ChannelLauncher.DirectPay("order", 14, false);
        Thread.sleep(300);
        PayTask.setResultStatus("cancelled");
        ChannelLauncher.DirectPay("order", 14, false);
        Thread.sleep(300);
        assertEquals(List.of(), log.newLines());
    }
}
