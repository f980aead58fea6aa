// Stand-in for ShareSDK, the sign-in and share service (not rebuilt here). Platforms are "QQ",
// "Wechat" and "WechatMoments". Sign-in and sharing complete only for an account that a test or
// run has put in with putAccount; the share sheet picks the platform set with chooseInShareSheet.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {

    private static final Map<String, Platform> sPlatforms = new HashMap<String, Platform>();
    private static String sShareSheetChoice = null;

    static {
        for (String name : new String[] { "QQ", "Wechat", "WechatMoments" }) {
            sPlatforms.put(name, new Platform(name));
        }
    }

    /**
     * Does nothing in this stub, while ShareSDK's own initSDK sets the SDK up for the app before
     * platforms are used.
     */
    public static void initSDK(Context context) {
    }

    /**
     * Null for a platform the service does not offer.
     */
    public static Platform getPlatform(String name) {
        return sPlatforms.get(name);
    }

    public static Platform getPlatform(Context context, String name) {
        return getPlatform(name);
    }

    /**
     * Puts an account into the stand-in (a null userId takes it out); the next sign-in on that
     * platform signs it in.
     */
    public static void putAccount(String platform, String userId, String token, String userName) {
        sPlatforms.get(platform).putAccount(userId, token, userName);
    }

    /**
     * The platform the user taps in the next share sheet; null closes the sheet.
     */
    public static void chooseInShareSheet(String platform) {
        sShareSheetChoice = platform;
    }

    public static String shareSheetChoice() {
        return sShareSheetChoice;
    }
}
