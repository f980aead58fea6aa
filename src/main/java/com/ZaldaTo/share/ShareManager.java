/*
 * Base upload manager: the shared instance returned by getShareManager, a SdkShareV2Manager, owns
 * a blocking queue of pending videos drained by three UploadTaskThread workers, a map of active
 * tasks keyed by video id, and a listener list. publishVideo and resumePublishVideo feed
 * startShare, which checks the file and database status before offering the video to the queue.
 * pausePublishVideo stops running tasks or removes queued entries. Upload callbacks drop failed or
 * paused tasks from the map and fan out to every listener. initialize must run before any publish,
 * since it creates the queue and threads; release asks the workers to quit and drops the wake
 * lock.
 */
package com.ZaldaTo.share;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;

import com.ZaldaTo.common.Constants;
import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.common.utils.MD5Utils;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.common.utils.StatUtils;
import com.ZaldaTo.core.Authorizer;
import com.ZaldaTo.core.ErrorCode;
import com.ZaldaTo.core.IShare;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.core.SdkDbManager;
import com.ZaldaTo.share.task.BaseUploadTask;
import com.ZaldaTo.share.task.UploadTaskThread;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class ShareManager extends IShare implements RecPlay.Sharer.SharerListener {	
	/**
	 * Created once; the first caller's context, authorizer and database manager are kept, and
	 * arguments from later calls are ignored.
	 */
	private static ShareManager manager = null;
	/**
	 * Copy-on-write so callbacks from upload threads can iterate while listeners are added or
	 * removed.
	 */
	private List<RecPlay.Sharer.SharerListener> shareListeners = new CopyOnWriteArrayList<RecPlay.Sharer.SharerListener>();
	/**
	 * This class never adds entries; it only reads, stops and removes them. Other code reaches the
	 * map through getUploadTaskMaps.
	 */
	private Map<String, BaseUploadTask> mUploadTaskMaps = new ConcurrentHashMap<String, BaseUploadTask>();
	/**
	 * Null until initialize, so startShare, removeVideo and clearLinkedBlockingQueue depend on
	 * initialize having run.
	 */
	private LinkedBlockingQueue<Video> mQueue = null;
	private final int THREAD_NUM = 3; // 上传线程数
	private UploadTaskThread threads[] = new UploadTaskThread[THREAD_NUM];
	protected Context mContext;
	protected SdkDbManager mSdkDbManager;
	private Authorizer mAuthorizer;
	
	private PowerManager.WakeLock mShareWakeLock;

	protected static IShare getInstance(Context context, Authorizer authorizer, SdkDbManager sSdkDbManager) {
		return getShareManager(context, authorizer, sSdkDbManager);
	}

	protected static ShareManager getShareManager(Context context, Authorizer authorizer, SdkDbManager sSdkDbManager) {
		if (manager == null) {
			manager = new SdkShareV2Manager(context, authorizer, sSdkDbManager);
		}
		return manager;
	}

	protected ShareManager(Context context, Authorizer authorizer, SdkDbManager sSdkDbManager) {
		mContext = context;
		mAuthorizer = authorizer;
		mSdkDbManager = sSdkDbManager;

		try {
			// Starting UploadService registers its connectivity receiver; a failure to start it is
			// logged and construction continues.
			context.startService(new Intent(context, UploadService.class));
		} catch (Exception e) {
			LogUtils.w(LogUtils.getStackTraceString(e));
		}
		LogUtils.i("create or updata video db!");
	}

	@Override
	protected void initialize() {
		LogUtils.d("Manager initialize");
		// Must precede any publish or resume, because startShare offers videos to the queue
		// created here.
		initTask(mAuthorizer);
		// On the first call no lock is held yet, so this creates the lock without acquiring it.
		startWakeLock(mContext);
	}

	@Override
	protected void addShareListener(RecPlay.Sharer.SharerListener listener) {
		// Duplicates are ignored, so each listener is called once per event.
		if (!shareListeners.contains(listener)) {
			shareListeners.add(listener);
		}
	}

	@Override
	protected void removeShareListener(RecPlay.Sharer.SharerListener listener) {
		if (shareListeners.isEmpty()) {
			return;
		}
		if (shareListeners.contains(listener)) {
			shareListeners.remove(listener);
		}
	}

	@Override
	protected String publishVideo(String videoPath, String title, String description, String cid) {
		// An existing record is reused by path; only an unknown file gets a new id from
		// MD5Utils.getFileMd5, so publishing the same path again keeps one id.
		Video video = RecPlay.getSdkDbManager().getVideoInfoWithPath(videoPath);
		if (video == null) {
			video = new Video();
			String videoId = MD5Utils.getFileMd5(videoPath);
			video.setVideoId(videoId);
			File file = new File(videoPath);
			String videoName = "";
			// A missing file leaves the name empty; startShare then reports SHARE_FILE_NOT_EXISTS
			// for it.
			if (file.exists()) {
				videoName = file.getName();
			}
			video.setVideoName(videoName);
			video.setVideoUrl(videoPath);
		}
		video.setVideoTitle(title);
		video.setVideoDesc(description);
		video.setCid(cid);
		// The database is updated before startShare, which reads the record back through
		// getVideoInfo.
		mSdkDbManager.updateDbBeforeUpload(title, description, video.getVideoId(), cid);
		startShare(video);
		// The id is returned even when startShare reported a failure.
		return video.getVideoId();
	}

	@Override
	protected void pausePublishVideo(String videoId) {
		// 传入的videoId为空时，表示全部停止，包括正在上传中的和等待上传中的。
		if (TextUtils.isEmpty(videoId)) {
			clearLinkedBlockingQueue();
			// Tasks are only stopped here; unlike the single-id branch, their map entries are not
			// removed.
			for (BaseUploadTask task : mUploadTaskMaps.values()) {
				task.stopUpload();
			}
		} else {
			Video video = RecPlay.Sharer.getVideoInfo(videoId);
			// A running task is stopped and dropped; otherwise only a video still marked PREING,
			// meaning queued but not yet picked up, is taken out of the queue and reset.
			if (mUploadTaskMaps.containsKey(videoId)) {
				mUploadTaskMaps.get(videoId).stopUpload();
				mUploadTaskMaps.remove(videoId);
			} else if (video != null && video.getShareType() == ShareType.PREING.value()) {
				if (removeVideo(videoId)) { // removeVideo用于移除等待上传的视频
					mSdkDbManager.updataVideoStatus(video.getVideoId(), ShareType.UNKNOW.value());
					// Dispatches to the subclass override, which writes PAUSE over the UNKNOW just
					// stored when the record exists.
					onUploadPaused(videoId);
				}
			}
		}
	}

	@Override
	protected void resumePublishVideo(String videoId) {
		// 传入的videoId为空时，表示全部重新开始，包括正在上传中的和等待上传中的。
		if (TextUtils.isEmpty(videoId)) {
			List<Video> videList = getUnFinishedFileList();
			if (videList == null) {
				return;
			}

			for (Video video : videList) {
				String vid = video.getVideoId();
				// Videos with a task or already waiting in the queue are skipped, so resuming
				// everything twice queues nothing twice.
				if (!mUploadTaskMaps.containsKey(vid)) {
					if (!isUploading(vid)) {
						startShare(video);
					}
				}
			}
		} else {
			// A video with an active task is already uploading, so nothing is done.
			if (mUploadTaskMaps.containsKey(videoId)) {
				return;
			} else {
				// An id without a record (never published, or already finished) has nothing to resume.
				Video video = mSdkDbManager.getVideoInfo(videoId);
				if (!isUploading(videoId) && video != null) {
					startShare(video);
				}
			}
		}
	}

	@Override
	protected List<Video> getUnFinishedFileList() {
		// Null when there is no database manager; resumePublishVideo then returns without doing
		// anything.
		return mSdkDbManager != null ? mSdkDbManager.getUnFinishVideoList() : null;
	}

	@Override
	public boolean isUploading(String videoId) {
		int videoStatus = getVideoStatus(videoId);
		LogUtils.d("test", "videoId == " + videoId + ", status == " + videoStatus);
		// Check出错、上传完成和未知的状态下，isUploadfalse，表示未在上传任何中
		boolean uploading = false;
		// Only a status other than ERROR, FINISH and UNKNOW counts, and then only with the video
		// waiting in the queue or a task in the map.
		if (videoStatus != ShareType.ERROR.value()
				&& videoStatus != ShareType.FINISH.value()
				&& videoStatus != ShareType.UNKNOW.value()) { // 未知状态以及错误也认为是未上传
			if (mQueue != null) {
				// The whole queue is scanned; LinkedBlockingQueue iteration is weakly consistent,
				// so workers taking items at the same time do not cause an exception.
				for (Video queued : mQueue) {
					if (videoId.equals(queued.getVideoId())) {
						uploading = true; // 在等待队列中也认为是上传中
					}
				}
			}
			
			if (mUploadTaskMaps != null && mUploadTaskMaps.containsKey(videoId)) {
				uploading = true; // 在上传map中也认为是上传中
			}
		}
		LogUtils.d("test", "uploading == " + uploading);
		return uploading;
	}

	@Override
	protected void release() {
		clearTasks();
		releaseWakeMode();
	}

	/**
	 * Returns false only for an empty path or a missing file, both reported as
	 * SHARE_FILE_NOT_EXISTS. A record already marked FINISH replays the prepared and completed
	 * callbacks instead of uploading again. A video already queued or running is left alone.
	 */
	protected boolean startShare(Video video) {
		String videoId = video.getVideoId();
		String videoPath = video.getVideoUrl();

		if (TextUtils.isEmpty(videoPath)) {
			onUploadFailed(videoId, ErrorCode.SHARE_FILE_NOT_EXISTS, "SHARE_FILE_NOT_EXISTS");
			return false;
		}

		File file = new File(videoPath);
		if (!file.exists()) {
			onUploadFailed(videoId, ErrorCode.SHARE_FILE_NOT_EXISTS, "SHARE_FILE_NOT_EXISTS");
			return false;
		}

		Video dbVideo = mSdkDbManager.getVideoInfo(video.getVideoId());
		if (dbVideo != null && dbVideo.getShareType() == ShareType.FINISH.value()) {
			onUploadPrepared(videoId, dbVideo.getVideoShareUrl());
			// In the subclass, replaying completion deletes the local file and icon, which the
			// exists check above has just confirmed are present.
			onUploadCompleted(videoId);
			return true;
		}

		if (isUploading(videoId)) { 
			return true;
		}
		//videoId不存在，起始上传
		if (mQueue.offer(video)) {
			mSdkDbManager.updataVideoStatus(video.getVideoId(), ShareType.PREING.value());
			onUploadPreparing(video.getVideoId());
		}
		
		return true;
	}

	/***** 上传回调 ****/
	@Override
	public void onUploadFailed(String videoId, int errorNo, String errorString) {
		LogUtils.e("onUploadFailed videoId = " + videoId + ", errorCode = " + errorNo + ", errorMsg = " + errorString);
		// Dropping the task lets isUploading and resumePublishVideo treat the video as idle again.
		if (mUploadTaskMaps.containsKey(videoId)) {
			mUploadTaskMaps.remove(videoId);
		}
		if (shareListeners != null) {
			for (RecPlay.Sharer.SharerListener listener : shareListeners) {
				if (listener != null) {
					listener.onUploadFailed(videoId, errorNo, errorString);
				}
			}
		}
		StatUtils.onEvent(mContext, "RecPlay_Num_of_Upload_Failed", "Num_of_Upload_Failed");
	}

	@Override
	public void onUploadPreparing(String videoId) {
		LogUtils.d("onUploadPreparing videoId = " + videoId);
		if (shareListeners != null) {
			for (RecPlay.Sharer.SharerListener listener : shareListeners) {
				if (listener != null) {
					listener.onUploadPreparing(videoId);
				}
			}
		}
	}

	@Override
	public void onUploadPrepared(String videoId, String videoSrc) {
		LogUtils.d("onUploadPrepared videoId = " + videoId + " , url = " + videoSrc);
		if (shareListeners != null) {
			for (RecPlay.Sharer.SharerListener listener : shareListeners) {
				if (listener != null) {
					listener.onUploadPrepared(videoId, videoSrc);
				}
			}
		}
	}

	@Override
	public void onUploadProgress(String videoId, float present) {
		LogUtils.d("onUploadProgress videoId = " + videoId + " , progress = " + present);
		// The database stores the progress truncated to an int, so 42.9 becomes 42, while
		// listeners get the float unchanged.
		mSdkDbManager.updateDbWithUpload(videoId, (int) present);
		if (shareListeners != null) {
			for (RecPlay.Sharer.SharerListener listener : shareListeners) {
				if (listener != null) {
					listener.onUploadProgress(videoId, present);
				}
			}
		}
	}

	@Override
	public void onUploadStarted(String videoId) {
		LogUtils.d("onUploadStarted videoId = " + videoId);
		if (shareListeners != null) {
			for (RecPlay.Sharer.SharerListener listener : shareListeners) {
				if (listener != null) {
					listener.onUploadStarted(videoId);
				}
			}
		}
	}

	@Override
	public void onUploadCompleted(String videoId) {
		LogUtils.d("test", "SM : onUploadCompleted");
		LogUtils.i("onUploadCompleted videoId = " + videoId);
		mSdkDbManager.deleteAndUpdateDb(videoId);

		if (shareListeners != null) {
			for (RecPlay.Sharer.SharerListener listener : shareListeners) {
				if (listener != null) {
					listener.onUploadCompleted(videoId);
				}
			}
		}
	}

	@Override
	public void onUploadPaused(String videoId) {
		LogUtils.i("onUploadPaused videoId = " + videoId);
		// As on failure, removing the entry allows a later resume to queue the video again.
		if (mUploadTaskMaps.containsKey(videoId)) {
			mUploadTaskMaps.remove(videoId);
		}
		if (shareListeners != null) {
			for (RecPlay.Sharer.SharerListener listener : shareListeners) {
				if (listener != null) {
					listener.onUploadPaused(videoId);
				}
			}
		}
	}

	@Override
	protected abstract int getVideoStatus(String videoId);

	@Override
	public String getShareUrl(String videoId) {
		// Empty or null ids give null. Any other id gives a URL without checking that the video
		// exists or has finished; for example, id abc gives SHARE_HOST + "/video/play/abc".
		if (TextUtils.isEmpty(videoId)) {
			return null;
		}
		return Constants.SHARE_HOST + "/video/play/" + videoId;
	}

	private void initTask(Authorizer authorizer) {
		mQueue = new LinkedBlockingQueue<Video>();
		for (int i = 0; i < THREAD_NUM; i++) {
			// All three workers take from the same queue, so whichever thread is free gets the
			// next video; each holds this manager for callbacks.
			threads[i] = new UploadTaskThread(this, mQueue, authorizer);
			threads[i].setName("UploadTaskThread" + i);
			threads[i].start();
		}
	}

	private void clearTasks() {
		for (int i = 0; i < THREAD_NUM; i++) {
			if (threads[i] != null) {
				// Only the threads are told to quit; the queue contents and task map are left as
				// they are.
				threads[i].quitTask();
			}
		}
	}

	private boolean removeVideo(String videoId) {
		boolean isSuccess = false;
		// Removes the first match only; a video a worker has already taken is not found, and the
		// method returns false.
		Iterator<Video> iterator = mQueue.iterator();
		while (iterator.hasNext()) {
			Video video = iterator.next();
			if (video.getVideoId().equals(videoId)) {
				iterator.remove();
				isSuccess = true;
				break;
			}
		}
		return isSuccess;
	}

	protected void clearLinkedBlockingQueue() {
		mQueue.clear();
	}

	// 检查用户配置究竟选择哪个：WIFI，2\3\4G
	public boolean checkNetwork(String videoId) {
		// Wi-Fi always allows upload. On mobile data, any one of the ShareConfig flag or the two
		// stored preferences is enough. A null context, or any other network state, gives false.
		if (mContext != null) {
			if (AndroidUtils.isWifiConnected(mContext)) {
				return true;
			} else if (AndroidUtils.isMobileNetwork(mContext)) {
				boolean configAllows = new ShareConfig(mContext).getNotWifiCanUpload();
				boolean setPrefernce = PreferencesUtils.getBoolean(mContext, "nowificanupload");
				boolean confPrefernce = PreferencesUtils.getBoolean(mContext, "notwificanupload");
				return (configAllows || setPrefernce || confPrefernce);
			}
		}
		return false;
	}

	public Map<String, BaseUploadTask> getUploadTaskMaps() {
		return mUploadTaskMaps;
	}

	private void removeVideoIcon(String videoIconUrl) {
		if (!TextUtils.isEmpty(videoIconUrl)) {
			File file = new File(videoIconUrl);
			if (file.exists()) {
				file.delete();
			} else {
				LogUtils.e("the iconPath of file is not existed!");
			}
		} else {
			LogUtils.e("the iconPath is null!");
		}
	}

	public Context getContext() {
		return mContext;
	}
	
	private void startWakeLock(Context context) {
		// The old lock's held state carries over: the new SCREEN_DIM lock is acquired only if the
		// old one was held. It is not reference-counted, so one release undoes any number of
		// acquires.
		boolean wasHeld = false;
        if (mShareWakeLock != null)
        {
            if (mShareWakeLock.isHeld())
            {
                wasHeld = true;
                mShareWakeLock.release();
            }
            mShareWakeLock = null;
        }

        PowerManager powermanager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        mShareWakeLock = powermanager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, RecPlay.class.getName());
        mShareWakeLock.setReferenceCounted(false);
        if (wasHeld) {
        	LogUtils.i("Start Recording startWakeLock");
            mShareWakeLock.acquire();
        }
	}

    private void releaseWakeMode(){
        if (mShareWakeLock != null){
            // Released only if held; the field is cleared either way, so a later startWakeLock
            // builds a fresh lock.
            if (mShareWakeLock.isHeld()){
            	LogUtils.i("Stop Recording releaseWakeMode");
                mShareWakeLock.release();
            }
            mShareWakeLock = null;
        }
    }
}
