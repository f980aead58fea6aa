/*
 * Routes static requests, keyed by a platform id, to connectors held in one shared container, and
 * forwards this activity's lifecycle events to that container. Each static method looks up the
 * connector for the id and calls the matching method on it. It does nothing, or returns null or
 * false, when the container is unset or has no connector for that id. The container is a static
 * field, so every instance and static caller shares it. Until it is assigned, every method here
 * except getConnect is a no-op.
 */
package com.welmelin.social;

import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxActivity;

// WelmeLin SDK需要继承SocialActivity开发。
public class SocialActivity extends Cocos2dxActivity {
	/**
	 * Protected so subclasses can install the container; while it is null, every router and
	 * lifecycle forward below returns early.
	 */
	protected static ConnectContainer s_connect = null;

    // 登录
	public static void login(final int platform) {
        // Every static router starts with this same guard, so calls made before the container is
        // set are dropped without error.
        if(s_connect == null) {
            return;
        }
		BaseConnect connect = s_connect.get(platform);
		if(connect != null) {
			connect.login();
		}
	}

    // 登出
	public static void logout(final int platform) {
        if(s_connect == null) {
            return;
        }
		BaseConnect connect = s_connect.get(platform);
		if(connect != null) {
			connect.logout();
		}
	}

	// 查询是否登录成功
	public static boolean isLogined(final int platform) {
        if(s_connect == null) {
            return false;
        }
		BaseConnect connect = s_connect.get(platform);
		// Returns false both when no connector exists for the id and when the connector reports it
		// is not logged in.
		if(connect != null && connect.isLogined()) {
			return true;
		}
		
		return false;
	}

	// 请求道具详细
	public static void requestProducts(int platform,  final String productReq) {
        if(s_connect == null) {
            return;
        }
		BaseConnect connect = s_connect.get(platform);
		if(connect != null) {
			connect.requestProducts(productReq);
		}
	}

	// 解析道具价格
	public static String resolveProductPrice(final int platform, final String price) {
        // A null result can mean no container, no connector for the id, or a connector that itself
        // returned null; callers cannot tell these apart.
        if(s_connect == null) {
            return null;
        }
		BaseConnect connect = s_connect.get(platform);
		if(connect != null) {
			return connect.resolveProductPrice(price);
		}
		
		return null;
	}
	
	// 更新交易
	public static void refreshTransaction(final int platform) {
        if(s_connect == null) {
            return;
        }
		BaseConnect connect = s_connect.get(platform);
		if(connect != null) {
			connect.refreshTransaction();
		}
	}

	// 完成交易
	public static void finishTransaction(final int platform, final String data) {
        if(s_connect == null) {
            return;
        }
		BaseConnect connect = s_connect.get(platform);
		if(connect != null) {
			connect.finishTransaction(data);
		}
	}

    // 获取用户ID
	public static String getUserId(final int platform) {
        if(s_connect == null) {
            return null;
        }
		BaseConnect connect = s_connect.get(platform);
		if(connect != null) {
			return connect.getUserId();
		}
		
		return null;
	}

	// 分享图片
	public static void sharePhoto(final int platform, final String photo) {
        if(s_connect == null) {
            return;
        }
		BaseConnect connect = s_connect.get(platform);
		if(connect != null) {
			connect.sharePhoto(photo);
		}
	}

	/**
	 * The six strings are passed through unchanged and in the same order.
	 */
	public static void shareStory(final int platform, final String category, final String action, final String actionobj, final String title, final String summary, final String photo) {
        if(s_connect == null) {
            return;
        }
		BaseConnect connect = s_connect.get(platform);
		if(connect != null) {
			connect.shareStory(category, action, actionobj, title, summary, photo);
		}
	}

    public static void shareText(final int platform, final String msg) {
        if(s_connect == null) {
            return;
        }
        BaseConnect connect = s_connect.get(platform);
        if(connect != null) {
            connect.shareText(msg);
        }
    }

    // 分享链接
    public static void share(final int platform, final String image, final String title, final String text, final String url) {
        if(s_connect == null) {
            return;
        }
        BaseConnect connect = s_connect.get(platform);
        if(connect != null) {
            connect.share(image, title, text, url);
        }
    }

	public static void requestAvatar(final int platform, final String id) {
        if(s_connect == null) {
            return;
        }
		BaseConnect connect = s_connect.get(platform);
		if(connect != null) {
			connect.requestAvatar(id);
		}
	}

	public static void requestProfile(final int platform, final String id) {
        if(s_connect == null) {
            return;
        }
		BaseConnect connect = s_connect.get(platform);
		if(connect != null) {
			connect.requestProfile(id);
		}
	}

	public static void requestFriends(final int platform) {
        if(s_connect == null) {
            return;
        }
		BaseConnect connect = s_connect.get(platform);
		if(connect != null) {
			// No id is taken from the caller; the connector always receives null here.
			connect.requestFriends(null);
		}
	}

	/**
	 * Unlike the static methods, this dereferences the container without a check, so the container
	 * must be set before this is called.
	 */
	public BaseConnect getConnect(final int platform) {
		return s_connect.get(platform);
	};

	/**
	 * Each lifecycle override calls super first and then forwards the event; only the forwarding
	 * is skipped when the container is unset.
	 */
	protected void onResume() {
		super.onResume();
        if(s_connect == null) {
            return;
        }
		s_connect.onResume();
	}

	protected void onPause() {
		super.onPause();
        if(s_connect == null) {
            return;
        }
		s_connect.onPause();
	}
	
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
        if(s_connect == null) {
            return;
        }
		s_connect.onNewIntent(intent);
	}

	protected void onStart() {
		super.onStart();
        if(s_connect == null) {
            return;
        }
		s_connect.onStart();
	}

	protected void onStop() {
		super.onStop();
        if(s_connect == null) {
            return;
        }
		s_connect.onStop();
	}

	protected void onDestroy() {
		super.onDestroy();
        if(s_connect == null) {
            return;
        }
		s_connect.onDestroy();
	}

	/**
	 * Passes each activity result to the container with the request code, result code and intent
	 * unchanged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
        if(s_connect == null) {
            return;
        }
		s_connect.onActivityResult(requestCode, resultCode, data);
	}
}
