/*
 * Connects the game to QQ through ShareSDK for login, logout and link sharing, and reports each
 * outcome to the listener given at construction. login and share post their work to the activity's
 * UI thread. logout runs on whatever thread calls it, and the login error and cancel callbacks
 * also call it. Every listener call carries the id from platform(). A login reports onLogin and
 * then onGetProfile, whose JSON holds only the user's name. A share reports onShareResult with a
 * numeric code.
 */
package com.welmelin.social;

import android.app.Activity;
import android.util.Log;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class QQConnect extends BaseConnect {

	/**
	 * Host activity, used to reach the UI thread and to show the share menu; login and share
	 * dereference it without a check.
	 */
	private Activity m_activity = null;
	/**
	 * Receives all login, profile, logout and share results, and is called without a null check.
	 */
	private QQConnectListener m_listener = null;

	public QQConnect(Activity activity, QQConnectListener listener, String gamekey) {
		m_activity = activity;
		m_listener = listener;
		
	} 

	// 登录
    public void login() {
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                Platform plat = ShareSDK.getPlatform("QQ");
                // When the SDK has no QQ platform, the request ends silently and the listener
                // hears nothing.
                if(plat == null){
                    return ;
                }
                // If the stored authorization is still valid, the result is reported at once from
                // the SDK's stored data, with no authorization UI and no callback below.
                if(plat.isAuthValid()){
                    m_listener.onLogin(platform(), 0, plat.getDb().getUserId(), plat.getDb().getToken());
                    // If building the JSON throws, onLogin has already fired but onGetProfile is
                    // skipped.
                    try {
                        JSONObject info = new JSONObject();
                        info.put("name", plat.getDb().getUserName());
                        m_listener.onGetProfile(platform(), info.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                /** true表示使用SSO方式登录，false表示不使用SSO方式登录 */
                plat.SSOSetting(false);
                // Registered before showUser, so that request's outcome reaches these callbacks.
                plat.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onError(Platform plat, int action, Throwable t) {
                        System.out.println("setPlatformActionListener onError");
                        t.printStackTrace();
                        // A failed login clears any stored account, so the listener gets onLogout
                        // instead of a login result.
                        logout();
                    }

                    @Override
                    public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
                        // Only the user-info action is reported; completions of other actions
                        // produce no listener call.
                        if (action == Platform.ACTION_USER_INFOR) {
                            Log.d("SDK", String.format("%d %s", action, "QQLogin"));
                            m_listener.onLogin(platform(), 0, plat.getDb().getUserId(), plat.getDb().getToken());
                            try {
                                JSONObject info = new JSONObject();
                                info.put("name", plat.getDb().getUserName());
                                m_listener.onGetProfile(platform(), info.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onCancel(Platform plat, int action) {
                        System.out.println("setPlatformActionListener onCancel");
                        logout();
                    }
                });
                plat.showUser(null); // 授权的时候，若要得到用户信息，后台SDK自动会拉去用户信息
            }
        });

	}

	// 登出
    public void logout() {
        // Runs on the caller's thread. onLogout fires even when no account was stored or the
        // SDK offers no such platform.
        Platform plat = ShareSDK.getPlatform("QQ");
        if(plat != null && plat.isValid()) {
            // The account is removed only when isValid is true.
            plat.removeAccount();
        }

        m_listener.onLogout(platform());
	}

	// 分享链接
    public void share(final String image, final String title, final String text, final String url) {
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                ShareSDK.initSDK(m_activity);
                OnekeyShare oks = new OnekeyShare();
                oks.setTitle(title);
                oks.setText(text);

                // 保存分享图片
                String path = Cocos2dxHelper.getCocos2dxExternalPath()+"share.png";
                // The image is copied to "share.png", appended directly to the external path with
                // no separator added, so every share overwrites the same file. If the copy throws,
                // the exception is swallowed and the share still uses this path.
                try {
                    Cocos2dxHelper.copyFile(image, path);
                } catch (Exception e) {
                }

                oks.setImagePath( path);
                oks.setUrl(url);
                oks.setTitleUrl(url);
                // Codes sent to the listener are 0 on success, 1 on cancel and 2 on error. The
                // SDK's own platform and action arguments are ignored and platform() is reported
                // instead.
                oks.setCallback(new PlatformActionListener() {
                    @Override
                    public void onCancel(Platform platform, int i) {
                        Log.d("ShareSdk",String.format("ShareSdk share callback: Cancel"));
                        m_listener.onShareResult(platform(), 1);
                    }
                    @Override
                    public void onComplete(Platform platform, int i,
                                           HashMap<String, Object> hashMap) {
                        Log.d("ShareSdk",String.format("ShareSdk share callback: success"));
                        m_listener.onShareResult(platform(), 0);
                    }
                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {
                        Log.d("ShareSdk",String.format("ShareSdk share callback: Error"));
                        m_listener.onShareResult(platform(), 2);
                    }
                });
                // 按平台调整分享内容
                oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
                    // Runs for the target picked in the menu. Names are compared exactly, so other
                    // targets keep the title, text and URLs set above.
                    public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                        if (platform.getName().equals("WechatMoments")) {
                            // For WechatMoments the text replaces the title: a share with title
                            // "A" and text "B" goes out titled "B".
                            paramsToShare.setTitle(paramsToShare.getText());
                        }

                        if(platform.getName().equals("QQ")){
                            // For a QQ share with a null or empty URL, the title, text and title
                            // URL are cleared, leaving the image as the content.
                            if(paramsToShare.getUrl() == null || paramsToShare.getUrl().equals("")){
                                paramsToShare.setTitle("");
                                paramsToShare.setText("");
                                paramsToShare.setTitleUrl("");
                            }
                        }
                    }
                });

                oks.show(m_activity);
            }
        });
	}

	@Override
	public int platform() {
		// Fixed id attached to every listener call from this class; WXConnect reports 8.
		return 7;
	}
}
