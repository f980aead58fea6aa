// Stand-in for ShareSDK's one-key share customizing hook (see cn.sharesdk.framework.ShareSDK).
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
    void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
