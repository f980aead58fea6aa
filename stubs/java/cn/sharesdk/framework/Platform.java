// Stand-in for a ShareSDK platform (see ShareSDK): its stored account, sign-in and share.
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {

    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private final String mName;
    private final PlatformDb mDb = new PlatformDb();
    private String[] mAccount = null;
    private PlatformActionListener mListener = null;
    private ShareParams mShared = null;

    Platform(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public PlatformDb getDb() {
        return mDb;
    }

    public boolean isValid() {
        return mDb.getToken() != null;
    }

    public boolean isAuthValid() {
        return isValid();
    }

    /**
     * Ignores its flag in this stub; in ShareSDK it decides whether authorization may go through
     * the installed client app (false) or only a web page (true).
     */
    public void SSOSetting(boolean disable) {
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    void putAccount(String userId, String token, String userName) {
        mAccount = userId == null ? null : new String[] { userId, token, userName };
    }

    /**
     * Signs in with the account put in the stand-in and reports the user info; without one the
     * sign-in fails.
     */
    public void showUser(String account) {
        if (mAccount == null) {
            mListener.onError(this, ACTION_USER_INFOR, new IllegalStateException("no " + mName + " account"));
            return;
        }
        mDb.set(mAccount[0], mAccount[1], mAccount[2]);
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("nickname", mAccount[2]);
        mListener.onComplete(this, ACTION_USER_INFOR, res);
    }

    public void removeAccount() {
        mDb.set(null, null, null);
    }

    /**
     * Shares as the account put in the stand-in; without one the share fails.
     */
    public void share(ShareParams params) {
        mShared = params;
        if (mAccount == null) {
            mListener.onError(this, ACTION_SHARE, new IllegalStateException("no " + mName + " account"));
        } else {
            mListener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
        }
    }

    /**
     * What the last share on this platform sent, after any customizing.
     */
    public ShareParams getShared() {
        return mShared;
    }

    public static class ShareParams {
        private String title;
        private String text;
        private String url;
        private String titleUrl;
        private String imagePath;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getTitleUrl() {
            return titleUrl;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public String getImagePath() {
            return imagePath;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }
    }
}
