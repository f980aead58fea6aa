/*
 * Worker thread that takes videos from a shared blocking queue one at a time and prepares their
 * uploads. For each video, startTask checks the network and that no upload for the video is
 * running, then waits for an authorized user. It then posts the file's details to the get_chunk
 * endpoint. Result code 1061 is reported as already uploaded, code 1 creates, registers and starts
 * a YoushixiuTask or QiNiuTask, and any other code is reported as a failure. quitTask stops the
 * loop by setting a flag and interrupting the thread.
 */
package com.ZaldaTo.share.task;

import android.content.Context;

import com.ZaldaTo.common.Constants;
import com.ZaldaTo.common.Metadata;
import com.ZaldaTo.common.MetadataMap;
import com.ZaldaTo.common.RecException;
import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.HttpUtils;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.core.Authorizer;
import com.ZaldaTo.core.ErrorCode;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.share.ShareManager;
import com.ZaldaTo.share.UploadInfoResult;
import com.google.gson.Gson;
import com.qiniu.conf.Conf;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;

public class UploadTaskThread extends Thread {

	private LinkedBlockingQueue<Video> taskQueue = null;
	private ShareManager mShareManager = null;
	private Context mContext = null;
	/**
	 * Set by quitTask before the interrupt; run exits only when an interrupt arrives with this
	 * set.
	 */
	private boolean mIsQuit = false;
	private Authorizer mAuthorizer;

	/**
	 * 
	 * @param shareManager
	 * @param taskQueue
	 * @param authorizer
	 */
	public UploadTaskThread(ShareManager shareManager, LinkedBlockingQueue<Video> taskQueue, Authorizer authorizer) {
		this.taskQueue = taskQueue;
		mShareManager = shareManager;
		mContext = mShareManager.getContext();
		mAuthorizer = authorizer;
		mIsQuit = false;
	}

	@Override
	public synchronized void run() {
		while (true) {
			try {
				Video video = taskQueue.take();
				startTask(video);
			} catch (InterruptedException e) {
				e.printStackTrace();
				if(mIsQuit){
					return;
				}
			}

		}
	}

	/**
	 * 
	 * @param video
	 */
	public void startTask(Video video) {
		final String videoId = video.getVideoId();
		if (!mShareManager.checkNetwork(videoId)) {
			mShareManager.onUploadFailed(videoId, ErrorCode.SHARE_NETWORK_NOT_ALLOW_UPLOAD, "SHARE_NETWORK_NOT_ALLOW_UPLOAD");
			return;
		}

		// Returns silently if this video is already uploading.
		if (mShareManager.isUploading(videoId)) { // 取消之前的我的进度
			return;
		}

		// Calls initAuthorizer repeatedly with no delay until a user exists; errors are printed
		// and retried, so the thread waits here for as long as authorization fails.
		while (mAuthorizer.getUser() == null) {
			try {
				mAuthorizer.initAuthorizer();
			} catch (RecException e) {
				e.printStackTrace();
			}
		}
		// The owner id must be set before getFileUploadInfo, which sends it as the uid parameter.
		video.setOwnerId(mAuthorizer.getUser().getUid());

		mShareManager.onUploadPreparing(videoId);

		UploadInfoResult result = getFileUploadInfo(video);
		int resultCode = result.getResult_code();
		final String shareUrl = getShareUrl(video);

		// 1061 means the server already has the video: prepared and completed are reported with no
		// transfer.
		if (resultCode == 1061) { // 视频已经上传， 这里回调三个时间，大家记得注意一下。
			mShareManager.onUploadPrepared(videoId, shareUrl);
			mShareManager.onUploadCompleted(videoId);
		} else if (resultCode == 1) {// 可以开始上传
			mShareManager.onUploadPrepared(videoId, shareUrl);
			UploadConfig config = new UploadConfig();
			config.uploadSwitch = result.useQiniu();
			config.token = result.getQiniuToken();

			// Checked again because time has passed during the network request.
			if (mShareManager.isUploading(videoId)) { // 取消之前的我的进度
				return;
			}
			List<String> chunks = result.getChunks();

			mShareManager.onUploadStarted(video.getVideoId());

			BaseUploadTask uploadTask = createUploadTask(video, chunks, config);
			// The task is put in the map before startUpload runs.
			mShareManager.getUploadTaskMaps().put(videoId, uploadTask);
			uploadTask.startUpload();
		} else {
			mShareManager.onUploadFailed(videoId, resultCode, "SHARE_FAILED_UNKNOWN[result_code = " + resultCode + "]");
		}
	}

	/**
	 * 获取分享视频的地址
	 * 
	 * @param video
	 * @return
	 */
	private String getShareUrl(Video video) {
		return Constants.SHARE_HOST + "/video/play/" + video.getVideoId();
	}

	private BaseUploadTask createUploadTask(Video video, List<String> chunksStr, UploadConfig uploadConfig) {
		BaseUploadTask baseTask = null;
		// Switch 0 parses the server's chunk strings into integers for YoushixiuTask
		// (Integer.parseInt throws on non-numeric text); any other value makes a QiNiuTask with
		// the token.
		if (uploadConfig.uploadSwitch == 0) {
			List<Integer> chunks = new ArrayList<Integer>();
			if (chunksStr != null) {
				for (String s : chunksStr) {
					chunks.add(Integer.parseInt(s));
				}
			}
			baseTask = new YoushixiuTask(mShareManager, video, chunks);
		} else { // 七牛
			baseTask = new QiNiuTask(mShareManager, video, uploadConfig.token);
		}

		return baseTask;
	}

	public void pausePublishVideo() {

	}

	/**
	 * 
	 * @return
	 */
	public boolean isUploading() {

		return false;
	}

	/**
	 * The flag is set before the interrupt so that run sees it when take is interrupted.
	 */
	public void quitTask() {
		mIsQuit = true;
		this.interrupt();
	}

	private int getTotalPartsCount(long fileSize) {
		// Ceiling division by Conf.CHUNK_SIZE, sent as the chunks parameter.
		return (int) ((fileSize + Conf.CHUNK_SIZE - 1) / Conf.CHUNK_SIZE);
	}

	/**
	 * 准备视频上传
	 * 
	 * @param video
	 * @return
	 */
	private UploadInfoResult getFileUploadInfo(Video video) {
		final String url = Constants.API_HOST + "/v2_video/get_chunk" + "?ysx_api_version=2.0";

		File file = new File(video.getVideoUrl());
		long fileSize = file.length();
		// The video id is sent as md5key and used as the metadata lookup key.
		String md5 = video.getVideoId();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("name", file.getName());
		params.put("size", String.valueOf(fileSize));
		params.put("chunks", String.valueOf(getTotalPartsCount(fileSize)));
		PreferencesUtils.getString(mContext, "platform", "");
		params.put("uid", String.valueOf(video.getOwnerId()));
		params.put("title", String.valueOf(video.getVideoTitle()));
		params.put("content", String.valueOf(video.getVideoDesc()));
		params.put("md5key", md5);
		// cid is left out when it is "0".
		if (!"0".equals(video.getCid())) {
			params.put("cid", video.getCid());
		}
		params.put("app_id", PreferencesUtils.getString(mContext, "appId"));
		// This video's metadata list is sent as JSON, or as an empty string when there is none.
		List<Metadata> metadatas = MetadataMap.getMap(RecPlay.context.getPackageName()).get(md5);
		String metaDataStr = null;
		if (metadatas != null && metadatas.size() > 0) {
			Gson gson = new Gson();
			metaDataStr = gson.toJson(metadatas);
		} else {
			metaDataStr = "";
		}

		params.put("metadata", metaDataStr);

		HttpPost post = new HttpPost(url);
		try {
			HttpUtils.setHeaders(post, null);
			HttpUtils.addParams(mContext, post, params);
			HttpResponse response = HttpUtils.getHttpClient().execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				return HttpUtils.fromResponse(response, UploadInfoResult.class, true);
			}
		} catch (Exception e) {
			UploadInfoResult info = new UploadInfoResult();
			info.setResult_code(-1);
			return info;
		}
		return new UploadInfoResult();

	}

	/**
	 * Upload settings from get_chunk: uploadSwitch comes from useQiniu, token from getQiniuToken.
	 */
	protected class UploadConfig {
		public int uploadSwitch = 0;
		public String token;
	}

}
