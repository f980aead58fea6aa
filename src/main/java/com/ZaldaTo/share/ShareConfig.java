/*
 * Stores the share title, description and content that showUI reads. Each getter returns null
 * until its setter has run, and a setter given null clears the value.
 */
package com.ZaldaTo.share;

import android.content.Context;

import com.ZaldaTo.common.utils.PreferencesUtils;

/**
 * Share defaults kept in the SDK preferences, so a fresh instance on the same app reads back
 * what another one set.
 */
public class ShareConfig {
	private static final String DEFAULT_TITLE = "share_default_title";
	private static final String DEFAULT_DESC = "share_default_desc";
	private static final String SHARE_CONTENT = "share_content";
	private static final String NOT_WIFI_CAN_UPLOAD = "share_not_wifi_can_upload";

	/**
	 * Any context of the app works, since PreferencesUtils opens the same file through whichever
	 * one it is given.
	 */
	private final Context mContext;

	public ShareConfig(Context context) {
		mContext = context;
	}

	public void setDefaultTitle(String title) {
		PreferencesUtils.putString(mContext, DEFAULT_TITLE, title);
	}

	public String getDefaultTitle() {
		return PreferencesUtils.getString(mContext, DEFAULT_TITLE);
	}

	public void setDefaultDesc(String desc) {
		PreferencesUtils.putString(mContext, DEFAULT_DESC, desc);
	}

	public String getDefaultDesc() {
		return PreferencesUtils.getString(mContext, DEFAULT_DESC);
	}

	public void setShareContent(String content) {
		PreferencesUtils.putString(mContext, SHARE_CONTENT, content);
	}

	public String getShareContent() {
		return PreferencesUtils.getString(mContext, SHARE_CONTENT);
	}

	/** Whether uploads may use mobile data; false unless the preference has been set. */
	public boolean getNotWifiCanUpload() {
		return PreferencesUtils.getBoolean(mContext, NOT_WIFI_CAN_UPLOAD);
	}
}
