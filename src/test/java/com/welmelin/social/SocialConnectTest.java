/*
 * Checks that SocialActivity's static login, logout, share and query calls reach the game, using
 * the ShareSDK classes where putAccount decides who can sign in and chooseInShareSheet picks the
 * share target. In these tests id 7 goes with QQ and 8 with Wechat. GameNativeLog.newLines returns
 * only lines written after that log was made, so each test creates it once setup is done. Share
 * results are read from the ShareSdk log tag instead.
 */
package com.welmelin.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.welmelin.bbrr.GameNativeLog;
import com.welmelin.bbrr.LauncherTest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SocialConnectTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps the last word of each ShareSdk log message, so a message ending in Cancel gives
     * Cancel.
     */
    private static List<String> shareResults() {
        List<String> results = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ShareSdk")) {
            results.add(item.msg.substring(item.msg.lastIndexOf(' ') + 1));
        }
        return results;
    }

    @Test
    public void qqLoginProfileAndLogoutReachTheGame() {
        LauncherTest.launchAccepted();
        ShareSDK.putAccount("QQ", "qq-user", "qq-token", "QQ玩家");
        GameNativeLog log = new GameNativeLog();

        SocialActivity.login(7);
        idle();
        SocialActivity.logout(7);

        assertEquals(List.of("onLogin(7, 0, qq-user, qq-token)", "onGetProfile(7, {\"name\":\"QQ玩家\"})", "onLogout(7)"),
                log.newLines());
        // Logout must also remove the account, leaving the platform without a token and so no
        // longer valid.
        assertFalse(ShareSDK.getPlatform("QQ").isValid());
    }

    @Test
    public void wechatLoginProfileAndLogoutReachTheGame() {
        LauncherTest.launchAccepted();
        ShareSDK.putAccount("Wechat", "wx-user", "wx-token", "微信玩家");
        GameNativeLog log = new GameNativeLog();

        SocialActivity.login(8);
        idle();
        SocialActivity.logout(8);

        assertEquals(List.of("onLogin(8, 0, wx-user, wx-token)", "onGetProfile(8, {\"name\":\"微信玩家\"})", "onLogout(8)"),
                log.newLines());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void wechatLogoutWithoutTheWechatPlatformStillReachesTheGame() throws ReflectiveOperationException {
        LauncherTest.launchAccepted();
        Field field = ShareSDK.class.getDeclaredField("sPlatforms");
        field.setAccessible(true);
        // The private static map behind getPlatform is edited so that Wechat comes back null; the
        // finally puts it back because the map outlives this test.
        Map<String, Platform> platforms = (Map<String, Platform>) field.get(null);
        Platform wechat = platforms.remove("Wechat");
        GameNativeLog log = new GameNativeLog();
        try {
            SocialActivity.logout(8);
        } finally {
            platforms.put("Wechat", wechat);
        }
        // Logout reaches the game even without the platform.
        assertEquals(List.of("onLogout(8)"), log.newLines());
    }

    @Test
    public void qqLoginShortcutsAValidAuthorizationAndAFailedSignInLogsOut() {
        LauncherTest.launchAccepted();
        ShareSDK.putAccount("QQ", "qq-user", "qq-token", "QQ玩家");
        SocialActivity.login(7);
        idle();
        // Taking the account out makes any fresh sign-in fail, while the first login's token is
        // still stored, so the next login can only pass through the valid authorization.
        ShareSDK.putAccount("QQ", null, null, null);
        GameNativeLog log = new GameNativeLog();

        SocialActivity.login(7);
        idle();
        SocialActivity.logout(7);
        // The logout has cleared that token, so this login must sign in again and fail, which
        // reaches the game as a second onLogout.
        SocialActivity.login(7);
        idle();

        assertEquals(List.of("onLogin(7, 0, qq-user, qq-token)", "onGetProfile(7, {\"name\":\"QQ玩家\"})", "onLogout(7)",
                "onLogout(7)"), log.newLines());
    }

    @Test
    public void linkShareReportsDoneCancelAndError() {
        LauncherTest.launchAccepted();
        ShareSDK.putAccount("QQ", "qq-user", "qq-token", "QQ玩家");

        // The three shares end three ways: QQ has an account and succeeds, a null choice closes
        // the sheet and cancels, and WechatMoments has none and errors. The id passed does not
        // pick the platform.
        ShareSDK.chooseInShareSheet("QQ");
        SocialActivity.share(7, "/absent.png", "标题", "正文", "https://example.com/s");
        ShareSDK.chooseInShareSheet(null);
        SocialActivity.share(8, "/absent.png", "标题", "正文", "https://example.com/s");
        ShareSDK.chooseInShareSheet("WechatMoments");
        SocialActivity.share(8, "/absent.png", "标题", "正文", "https://example.com/s");
        idle();

        assertEquals(List.of("success", "Cancel", "Error"), shareResults());
        Platform.ShareParams qq = ShareSDK.getPlatform("QQ").getShared();
        assertEquals("标题", qq.getTitle());
        assertEquals("https://example.com/s", qq.getTitleUrl());
    }

    @Test
    public void sharesAreCustomizedPerPlatform() {
        LauncherTest.launchAccepted();
        ShareSDK.chooseInShareSheet("WechatMoments");
        SocialActivity.share(8, "/absent.png", "标题", "正文", "https://example.com/s");
        ShareSDK.chooseInShareSheet("QQ");
        SocialActivity.share(7, "/absent.png", "标题", "正文", "");
        idle();

        // WechatMoments has no account here, so its share fails, yet getShared still holds what
        // was sent, with the text moved into the title.
        assertEquals("正文", ShareSDK.getPlatform("WechatMoments").getShared().getTitle());
        Platform.ShareParams qq = ShareSDK.getPlatform("QQ").getShared();
        assertEquals(List.of("", "", ""), List.of(qq.getTitle(), qq.getText(), qq.getTitleUrl()));
        // The given /absent.png is expected to be replaced by an image ending in share.png.
        assertTrue(qq.getImagePath().endsWith("share.png"));
    }

    @Test
    public void staticCallsWithoutContainerOrConnectorDoNothing() {
        // With no connector, the calls must do nothing, and the queries give false or null.
        SocialActivity.s_connect = null;
        SocialActivity.login(7);
        assertFalse(SocialActivity.isLogined(7));
        assertNull(SocialActivity.getUserId(7));

        LauncherTest.launchAccepted();
        GameNativeLog log = new GameNativeLog();
        // After launch, ids 99 and 10 and the price lookup for 99 must produce nothing and send no
        // line to the game.
        SocialActivity.login(99);
        SocialActivity.requestFriends(7);
        assertNull(SocialActivity.resolveProductPrice(99, "6"));
        assertFalse(SocialActivity.isLogined(10));
        assertEquals(List.of(), log.newLines());
    }
}
