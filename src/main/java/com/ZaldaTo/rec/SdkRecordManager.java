/*
 * Records video to a file through a native recorder whose library is unpacked from a raw resource,
 * on top of the RecordManager state logic. initialize unpacks the archive when needed, starts a
 * "record" handler thread and asks a server in the background whether this device model is
 * supported, saving the answer in preferences. isSupported must run before recording: it loads the
 * native library only when the server answer was positive, and its result sets isSupportRecord,
 * which gates the state and time queries. Start, pause, resume and stop keep startTime and
 * durationTime to total the elapsed time, run a once-a-minute check on mHandler, and hold a wake
 * lock from start until stop or failure.
 */
package com.ZaldaTo.rec;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

import com.ZaldaTo.common.Constants;
import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.common.utils.ConfigUtils;
import com.ZaldaTo.common.utils.FileUtils;
import com.ZaldaTo.common.utils.HttpUtils;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.core.ErrorCode;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.core.RecordManager;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class SdkRecordManager extends RecordManager implements RecPlay.Recorder.RecorderListener {

	private static String TAG = "SdkRecordManager";

	private Context mContext;

	private Handler mHandler;

	private HandlerThread mHandlerThread;

	private Runnable mRunnable;

	/**
	 * Wall-clock ms when the current run began, set on start and on each resume.
	 */
	private long startTime;

	private long pauseTime;

	/**
	 * Milliseconds from runs already ended by a pause; reset to 0 on stop and on failure.
	 */
	private long durationTime;

	/**
	 * Last computed total; while paused it is returned unchanged, so the shown time freezes.
	 */
	private long time;

	private Recorder recordJNI;

	private PowerManager.WakeLock mWakeLock;

	/**
	 * Goes from FLAG_UNINIT to a server value in getWhiteList, then isSupported turns
	 * FLAG_SERVER_SUPPORT into FLAG_LIB_LOAD_OK or FLAG_LIB_LOAD_FAILED; any value but
	 * FLAG_LIB_LOAD_OK makes isSupported return -1.
	 */
	private int supportFromServerFlag = FLAG_UNINIT;

	private static final int FLAG_UNINIT = 0;

	private static final int FLAG_SERVER_NOT_SUPPORT = 1;

	private static final int FLAG_SERVER_SUPPORT = 2;

	private static final int FLAG_LIB_LOAD_FAILED = 3;

	private static final int FLAG_LIB_LOAD_OK = 4;
	
	private static final String SUPPORT_FROM_SERVER_FLAG = "supportFromServerFlag";
	
	/**
	 * True only after isSupported got 0 or 1 from the native recorder.
	 */
	private boolean isSupportRecord = false;

	protected SdkRecordManager(Context context) {
		super(context);
		this.mContext = context;
		recordJNI = Recorder.getInstance(mContext);
	}

	@Override
	protected void initialize() {
		// Returning here leaves mHandler null and the flag at FLAG_UNINIT, so isSupported answers
		// -1.
		if (!AndroidUtils.hasPermission(mContext, "android.permission.WRITE_EXTERNAL_STORAGE")) {
			LogUtils.e("The device does not have write sdcard permission.");
			return;
		}
		String fileDir = mContext.getFilesDir() + File.separator + "V1.0.21_1522_1119";
		File rootDir = new File(fileDir);
		// Extraction runs only when the folder is missing or empty; a folder with any entry is
		// reused as is.
		if (!rootDir.exists() || rootDir.list() == null || rootDir.list().length == 0) {
			try {
				int resID = mContext.getResources().getIdentifier("librecplay", "raw", mContext.getPackageName());
				// getIdentifier gives 0 when no such raw resource exists; nothing is extracted,
				// yet setup continues.
				if (resID > 0) {
					InputStream source = mContext.getResources().openRawResource(resID);
					FileUtils.unZipFile(source, fileDir);
				} else {
					LogUtils.e("[res/raw/LIBRECPLAY_V1.0.21_1522_1119] not exists.");
				}
			} catch (Resources.NotFoundException e) {
				LogUtils.e(LogUtils.getStackTraceString(e));
				// The partial folder is removed so the next initialize tries the extraction again;
				// no handler thread is started.
				deleteTree(rootDir);
				return;
			} catch (IOException e) {
				LogUtils.e(LogUtils.getStackTraceString(e));
				deleteTree(rootDir);
				return;
			}
		}
		mHandlerThread = new HandlerThread("record");
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());
		final String whiteListPath = mContext.getFilesDir() + File.separator + "V1.0.21_1522_1119" + File.separator + "white_list_download";
		// The last saved server answer is restored so isSupported can use it before the new
		// request ends.
		supportFromServerFlag = PreferencesUtils.getInt(mContext, SUPPORT_FROM_SERVER_FLAG);
		new Thread(new Runnable() {
			@Override
			public void run() {
				getWhiteList(whiteListPath);
			}
		}).start();
	}

	/** Deletes a file, or a folder with all it holds, so a partial extraction leaves nothing. */
	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	/**
	 * Posts the device model and a fixed minimum SDK version. hw_support 0 or 1 counts as
	 * supported and any other value as not, so 2 gives FLAG_SERVER_NOT_SUPPORT; a missing
	 * result_data counts as supported, and an unsuccessful result or any exception as not
	 * supported.
	 */
	private void getWhiteList(String path) {
		String requestURL = Constants.API_HOST + "/version/new_whitelist";
		RecordSupport.RecordSupportResult recordSupportResult = null;
		FileWriter writer = null;
		try {
			try {
				HttpPost httppost = new HttpPost(requestURL);
				HttpUtils.setHeaders(httppost, null);
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("minsdkversion", "20101"));
				params.add(new BasicNameValuePair("devicename", Build.MODEL));
				httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse httpResponse = HttpUtils.getHttpClient().execute(httppost);
				recordSupportResult = HttpUtils.fromResponse(httpResponse, RecordSupport.RecordSupportResult.class, false);
				if (recordSupportResult.isSuccess()) {
					RecordSupport recordSupport = recordSupportResult.getResult_data();
					if (recordSupport != null) {
						int support = recordSupport.getHw_support();
						supportFromServerFlag = (support == 0) || (support == 1) ? FLAG_SERVER_SUPPORT : FLAG_SERVER_NOT_SUPPORT;
					} else {
						supportFromServerFlag = FLAG_SERVER_SUPPORT;
					}
				} else {
					supportFromServerFlag = FLAG_SERVER_NOT_SUPPORT;
				}
			} catch (Exception e) {
				LogUtils.e(LogUtils.getStackTraceString(e));
				supportFromServerFlag = FLAG_SERVER_NOT_SUPPORT;
			}
			// Saved after every attempt, failures included; the value here is always
			// FLAG_SERVER_SUPPORT or FLAG_SERVER_NOT_SUPPORT.
			PreferencesUtils.putInt(mContext, SUPPORT_FROM_SERVER_FLAG, supportFromServerFlag);
			// The parsed response is written as JSON, replacing the old file content; a write
			// error is only logged.
			if (recordSupportResult != null) {
				try {
					File file = new File(path);
					if (!file.exists()) {
						file.createNewFile();
					}
					writer = new FileWriter(file);
					writer.write(new Gson().toJson(recordSupportResult));
					writer.flush();
				} catch (Exception e) {
					LogUtils.e("Write online white list failed. " + e.getMessage());
				}
			}
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 加载核心库
	 * 
	 */
	private static boolean loadCoreLibrary(Context context) {
		LogUtils.i("load librecplay.so");
		try {
			// Only the armeabi-v7a build inside the unpacked archive is tried; System.load needs
			// this absolute path.
			String so = context.getFilesDir() + File.separator + "V1.0.21_1522_1119/librecplay/libs/armeabi-v7a/librecplay.so";
			File soFile = new File(so);
			if (soFile.exists()) {
				System.load(so);
				// The static flag on Recorder keeps the load result, and it is returned to
				// isSupported.
				Recorder.isLoadSystemLib = true;
			} else {
				LogUtils.e("librecplay.so not exists. [path=" + so + "]");
				Recorder.isLoadSystemLib = false;
			}
		} catch (UnsatisfiedLinkError e) {
			LogUtils.e("load librecplay.so failed , " + e.getMessage());
			Recorder.isLoadSystemLib = false;
		}
		return Recorder.isLoadSystemLib;
	}

	/**
	 * 录制功能后收掉用，进行相应资源的释放
	 */
	@Override
	public void release() {
		// An active or paused recording is stopped, with its periodic check cancelled and the wake
		// lock released, before the thread quits.
		if (this.isRecording() || this.isPaused()) {
			stopRecordingByError();
		}

		if (mHandlerThread != null) {
			// Quitting the looper drops any pending status check.
			mHandlerThread.quit();
			mHandlerThread = null;
		}
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
			mHandler = null;
		}
		if (mRunnable != null) {
			mRunnable = null;
		}

	}

	/**
	 * 开始录制
	 * 
	 * @param file 需要保存的视频文件路径
	 */
	@Override
	public boolean startRecording(String file) {
		// The base class decides first; a false there ends the call with nothing started.
		boolean ret = super.startRecording(file);
		LogUtils.i(TAG, "Recording now !  ret == " + ret);
		if (ret == false) {
			return ret;
		}
		// An ongoing recording is left as is and reported as started.
		if (isRecording()) {
			LogUtils.i(TAG, "Recording now !");
			return true;
		}

		// Quality and audio options are read on each start and passed, with the output path,
		// before the native start.
		ConfigUtils configUtils = new ConfigUtils(mContext);
		String property = configUtils.getValueFromKeyWithRecord("videoQuality");
		recordJNI.set(KEY_VIDEO_QUALITY, property);
		LogUtils.d("property === " + property);
		String audioEnable = configUtils.getValueFromKeyWithRecord("audioEnable");
		recordJNI.set(KEY_AUDIO_ENABLE, audioEnable);
		recordJNI.set(KEY_VIDEO_PATH, file);

		// Needs at least 100 of free space as AndroidUtils measures it, the logs calling it 100M;
		// below that a warning is sent and false returned.
		if (isSdcardSizeAbove100M()) {
			boolean started = recordJNI.startRecording();
			LogUtils.i(TAG, "startRecording = " + started);
			if (started) {
				startTime = System.currentTimeMillis();
				if (mHandler != null) {
					// Old checks are removed before startTime() replaces mRunnable, or the old
					// instance would stay posted and two chains would run.
					mHandler.removeCallbacks(mRunnable);
				}
				startTime();
				// This callback takes the wake lock.
				onRecordingStarted();
				return true;
			} else {
				onRecordingFailed(ErrorCode.RECORDING_STATE_ERROR, "RECORD_STATE_ERROR [" + started + "]");
				durationTime = 0;
				return false;
			}
		} else {
			LogUtils.w("SDCARD_TOO_LOW [100M]");
			return false;
		}
	}

	/**
	 * The first check runs at once on the calling thread, then the runnable reposts itself on
	 * mHandler every 60 000 ms until removed or until the recording has stopped.
	 */
	private void startTime() {
		mRunnable = new Runnable() {
			@Override
			public void run() {
				checkStatus();
				if (recordJNI.isRecord()) {
					// Reposted only while the native recorder still reports recording, so the
					// chain ends by itself after a stop.
					mHandler.postDelayed(mRunnable, 60 * 1000);
				}
				LogUtils.d(TAG, "time == " + getRecordTime());
			}
		};
		mRunnable.run();
	}

	/**
	 * A recorder that stopped by itself is reported as a failure and the time reset; while it
	 * runs, free space under 100 sends a warning and stops the recording.
	 */
	private void checkStatus() {
		if (!recordJNI.isRecord()) {
			onRecordingFailed(ErrorCode.RECORDING_FAILED, "");
			durationTime = 0;
		} else {
			LogUtils.d(TAG, "AndroidUtils.getSDAvailableSize() == " + AndroidUtils.getSDAvailableSize());
			if (AndroidUtils.getSDAvailableSize() < 100.f) {
				onRecordingWarning(ErrorCode.AVAILABLE_SDCARD_TOO_LOW, "AVAILABLE_SDCARD_TOO_LOW [100M]");
				stopRecording();
			}
		}
	}

	private boolean isSdcardSizeAbove100M() {
		if (AndroidUtils.getSDAvailableSize() < 100.f) {
			onRecordingWarning(ErrorCode.AVAILABLE_SDCARD_TOO_LOW, "AVAILABLE_SDCARD_TOO_LOW [100M]");
			return false;
		}
		return true;
	}

	/**
	 * 暂停录制
	 * 
	 */
	@Override
	public boolean pauseRecording() {
		boolean ret = super.pauseRecording();
		LogUtils.d(TAG, "ret == " + ret);
		if (ret == false) {
			return ret;
		}
		// An already paused recorder returns true before the time is added, so a second pause does
		// not count the same run twice.
		if (recordJNI.isPause()) {
			return true;
		}
		this.recordJNI.pauseRecording();
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
		}
		pauseTime = System.currentTimeMillis();
		// Example: start at 0 and pause at 30 000 gives durationTime 30 000.
		durationTime = durationTime + (pauseTime - startTime);
		LogUtils.d(TAG, "durationTime == " + durationTime);
		return true;
	}

	/**
	 * 恢复录制
	 * 
	 */
	@Override
	public boolean resumeRecording() {
		boolean ret = super.resumeRecording();
		if (ret == false) {
			return ret;
		}
		this.recordJNI.resumeRecording();
		// A new run begins; durationTime keeps the earlier runs.
		startTime = System.currentTimeMillis();
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
		}
		startTime();
		return true;
	}

	/**
	 * 停止录制
	 * 
	 */
	@Override
	public boolean stopRecording() {
		LogUtils.i(TAG, "stopRecording");
		boolean ret = super.stopRecording();
		if (ret == true) {
			return ret;
		}
		// The native result picks the callback, onRecordingStopped on true and onRecordingFailed
		// on false, and each drops the wake lock; the method returns true either way.
		boolean stopped = this.recordJNI.stopRecording();
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
		}
		// Reset so the next recording's time starts from zero.
		durationTime = 0;
		if (stopped) {
			onRecordingStopped();
			return true;
		} else {
			onRecordingFailed(ErrorCode.RECORDING_FAILED, "CODE_STOP_FAIL [" + stopped + "]");
			return true;
		}
	}

	/**
	 * Used by release: stops without sending a stop or failure callback, so the wake lock is
	 * released here directly.
	 */
	private void stopRecordingByError() {
		LogUtils.i(TAG, "stopRecordingByError");
		this.recordJNI.stopRecording();
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
		}
		durationTime = 0;
		releaseWakeMode();
	}

	/**
	 * 是否正在录制
	 * 
	 * @return true录制; false未录制
	 */
	@Override
	public boolean isRecording() {
		if (isSupportRecord) {
			return recordJNI.isRecord();
		} else {
			LogUtils.i(TAG, "isRecording isSupportRecord not initialize");
			return false;
		}
	}

	/**
	 * 是否已暂停录制
	 * 
	 * @return true已暂停; false未暂停
	 */
	@Override
	public boolean isPaused() {
		if (isSupportRecord) {
			return recordJNI.isPause();
		} else {
			LogUtils.i(TAG, "isPaused isSupportRecord not initialize");
			return false;
		}
	}

	/**
	 * 录制功能是否被手机支持<br>
	 * 
	 * @return 0 支持录制功能，但是不支持高清录制； 1 录制功能支持高清录制 –1 录制功能不被支持
	 */
	@Override
	public int isSupported() {
		if (supportFromServerFlag == FLAG_SERVER_SUPPORT) {
			// 白名单支持本机,检测本地系统库能支持
			supportFromServerFlag = loadCoreLibrary(mContext) ? FLAG_LIB_LOAD_OK : FLAG_LIB_LOAD_FAILED;
		}
		if (supportFromServerFlag != FLAG_LIB_LOAD_OK) {
			LogUtils.e("supportFromServerFlag = " + supportFromServerFlag);
			return -1;
		}
		int supportRecord = recordJNI.supportRecord();
		// Native values above 1 become -1, so 2 returns -1; negative values pass through, and only
		// 0 or 1 set isSupportRecord.
		if (supportRecord > 1) {
			supportRecord = -1;
		}
		LogUtils.i("supportRecord = " + supportRecord);
		isSupportRecord = supportRecord == 0 || supportRecord == 1 ? true : false;
		return supportRecord;
	}

	/**
	 * 录制功能是否支持高清录制<br>
	 * 
	 * @return true支持; false不支持
	 */
	@Override
	public boolean isHDSupported() {
		if (isSupportRecord) {
			return recordJNI.supportHDRecord();
		} else {
			LogUtils.i(TAG, "isHDSupported isSupportRecord not initialize");
			return false;
		}
	}

	/**
	 * 录制时间
	 * 
	 * @return 录制时间（ms）
	 */
	@Override
	public long getRecordTime() {
		if (isSupportRecord) {
			boolean isRecording = isRecording();
			// While paused or stopped, the last computed time is returned.
			if (isRecording && !isPaused()) {

				// Example: pause at 30 000, resume at 50 000, ask at 60 000: 60 000 - 50 000 + 30
				// 000 = 40 000 ms.
				time = System.currentTimeMillis() - startTime + durationTime;
			}
			LogUtils.d(TAG, "time == " + (int) (time / 1000) + ", recording = " + isRecording + ", isPause = " + isPaused());
			LogUtils.d(TAG, "startTime == " + startTime + ", durationTime == " + durationTime);
			return time;
		} else {
			LogUtils.i(TAG, "isHDSupported isSupportRecord not initialize");
			return 0;
		}
	}

	private void startWakeLock(Context context) {
		// Any earlier lock is released and dropped so only one is held.
		if (mWakeLock != null) {
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
			}
			mWakeLock = null;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, RecPlay.class.getName());
		// Not reference counted, so one release frees it however often it was acquired.
		mWakeLock.setReferenceCounted(false);
		LogUtils.i("Start Recording startWakeLock");
		mWakeLock.acquire();
	}

	private void releaseWakeMode() {
		if (mWakeLock != null) {
			if (mWakeLock.isHeld()) {
				LogUtils.i("Stop Recording releaseWakeMode");
				mWakeLock.release();
			}
			mWakeLock = null;
		}
	}

	@Override
	public void onRecordingStarted() {
		super.onRecordingStarted();
		startWakeLock(mContext);
	}

	@Override
	public void onRecordingStopped() {
		super.onRecordingStopped();
		releaseWakeMode();
	}

	@Override
	public void onRecordingFailed(int errorCode, String message) {
		super.onRecordingFailed(errorCode, message);
		releaseWakeMode();
	}

}
