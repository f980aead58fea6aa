/*
 * Concrete share manager that writes each upload callback into the video database before handing
 * it to the base class, which notifies the registered listeners. Most status writes first check
 * that a record exists; onUploadPreparing writes without that check. On completion it marks the
 * record FINISH, removes the local video from the media store and from disk, and deletes its icon
 * file. Default title, description and share content go to a new ShareConfig built from the base
 * class's context.
 */
package com.ZaldaTo.share;

import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.core.Authorizer;
import com.ZaldaTo.core.SdkDbManager;

import java.io.File;
import java.util.List;

public class SdkShareV2Manager extends ShareManager {
	public SdkShareV2Manager(Context context, Authorizer authorizer, SdkDbManager sSdkDbManager) {
		super(context, authorizer, sSdkDbManager);
	}

	@Override
	public void initialize() {
		super.initialize();
		LogUtils.d("SdkShareV2Manager initialize");
	}

	@Override
	public int getVideoStatus(String videoId) {
		Video video = mSdkDbManager.getVideoInfo(videoId);
		// A video with no database record reports UNKNOW, which isUploading treats as not
		// uploading.
		return video != null ? video.getShareType() : ShareType.UNKNOW.value();
	}

	@Override
	public void release() {
		super.release();
	}

	@Override
	public void onUploadFailed(String videoId, int errorNo, String errorString) {
		if (mSdkDbManager.getVideoInfo(videoId) != null) {
			mSdkDbManager.updataVideoStatus(videoId, ShareType.ERROR.value());
		}
		// The super call runs even without a record, so listeners still hear of failures for
		// unknown ids, such as the missing-file report from startShare.
		super.onUploadFailed(videoId, errorNo, errorString);
	}

	@Override
	public void onUploadPreparing(String videoId) {
		// When reached from startShare, the same PREING value was written just before this call.
		mSdkDbManager.updataVideoStatus(videoId, ShareType.PREING.value());
		super.onUploadPreparing(videoId);
	}

	@Override
	public void onUploadPrepared(String videoId, String shareUrl) {
		if (mSdkDbManager.getVideoInfo(videoId) != null) {
			mSdkDbManager.updataVideoStatus(videoId, ShareType.PREPARED.value());
			// The share URL is saved with the PREPARED status only when the record exists, but
			// listeners get it either way.
			mSdkDbManager.updateDbForShareUrl(shareUrl, videoId);
		}
		super.onUploadPrepared(videoId, shareUrl);
	}

	@Override
	public void onUploadStarted(String videoId) {
		if (mSdkDbManager.getVideoInfo(videoId) != null) {
			mSdkDbManager.updataVideoStatus(videoId, ShareType.STARTUPLOAD.value());
		}
		super.onUploadStarted(videoId);
	}

	@Override
	public void onUploadCompleted(String videoId) {
		LogUtils.d("test", "SM : onUploadCompleted");
		Video video = mSdkDbManager.getVideoInfo(videoId);
		if (video != null) {
			mSdkDbManager.updataVideoStatus(videoId, ShareType.FINISH.value());
			File file = new File(video.getVideoUrl());
			if (file.exists()) {
				String path = file.getAbsolutePath();
				// The /sdcard alias is rewritten to the real external storage root so the DATA
				// match below finds the media row; for example /sdcard/a.mp4 becomes <root>/a.mp4.
				if (path.startsWith("/sdcard/")) {
					path = path.replaceFirst("/sdcard", Environment.getExternalStorageDirectory().getAbsolutePath());
				}
				// The media store row is removed before the file, so the entry goes away even if
				// the file delete fails.
				mContext.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "= ?",
						new String[] { path });
				if (file.delete()) {
					LogUtils.d("delete file success [url = " + path + "]");
				} else {
					LogUtils.w("delete file failed [url,videoPath = " + path + "," + video.getVideoUrl() + "]");
				}
			}

			String iconUrl = video.getVideoIconUrl();
			if (!TextUtils.isEmpty(iconUrl)) {
				File iconFile = new File(iconUrl);
				if (iconFile.exists()) {
					if (iconFile.delete()) {
						LogUtils.d("delete icon success [url = " + iconUrl + "]");
					} else {
						LogUtils.d("delete icon failed [url = " + iconUrl + "]");
					}
				} else {
					LogUtils.w("icon donot exist : url = " + iconUrl);
				}
			} else {
				LogUtils.w("url of icon is null");
			}
		}
		// The base class then runs deleteAndUpdateDb and notifies listeners, after the files are
		// gone.
		super.onUploadCompleted(videoId);
	}

	@Override
	public void onUploadPaused(String videoId) {
		if (mSdkDbManager.getVideoInfo(videoId) != null) {
			mSdkDbManager.updataVideoStatus(videoId, ShareType.PAUSE.value());
		}
		super.onUploadPaused(videoId);
	}

	@Override
	public List<Video> getUnFinishedFileList() {
		return super.getUnFinishedFileList();
	}

	@Override
	protected void setDefaultTitle(String title) {
		new ShareConfig(getContext()).setDefaultTitle(title);
	}

	@Override
	protected void setDefaultDesc(String desc) {
		new ShareConfig(getContext()).setDefaultDesc(desc);
	}

	@Override
	protected void setShareContent(String content) {
		new ShareConfig(getContext()).setShareContent(content);
	}
}
