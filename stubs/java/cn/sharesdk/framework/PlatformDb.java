// Stand-in for ShareSDK's per-platform account store (see ShareSDK).
package cn.sharesdk.framework;

public class PlatformDb {

    private String mUserId;
    private String mToken;
    private String mUserName;

    void set(String userId, String token, String userName) {
        mUserId = userId;
        mToken = token;
        mUserName = userName;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserName() {
        return mUserName;
    }
}
