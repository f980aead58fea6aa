// Stand-in for ShareSDK's one-key share sheet (see cn.sharesdk.framework.ShareSDK): the platform
// picked in the sheet gets the fields, customized per platform, and the result goes to the callback.
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

public class OnekeyShare {

    private final Platform.ShareParams mParams = new Platform.ShareParams();
    private PlatformActionListener mCallback;
    private ShareContentCustomizeCallback mCustomizeCallback;

    public void setTitle(String title) {
        mParams.setTitle(title);
    }

    public void setText(String text) {
        mParams.setText(text);
    }

    public void setImagePath(String imagePath) {
        mParams.setImagePath(imagePath);
    }

    public void setUrl(String url) {
        mParams.setUrl(url);
    }

    public void setTitleUrl(String titleUrl) {
        mParams.setTitleUrl(titleUrl);
    }

    public void setCallback(PlatformActionListener callback) {
        mCallback = callback;
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        mCustomizeCallback = callback;
    }

    /**
     * Closing the sheet without a platform cancels the share.
     */
    public void show(Context context) {
        // No sheet is shown in this stub: the platform comes from chooseInShareSheet, whereas
        // ShareSDK's OnekeyShare shows a grid of platforms for the user to pick from.
        Platform platform = ShareSDK.getPlatform(context, ShareSDK.shareSheetChoice());
        if (platform == null) {
            mCallback.onCancel(null, Platform.ACTION_SHARE);
            return;
        }
        if (mCustomizeCallback != null) {
            mCustomizeCallback.onShare(platform, mParams);
        }
        platform.setPlatformActionListener(mCallback);
        platform.share(mParams);
    }
}
