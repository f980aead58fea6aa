/*
 * Bridges Java to a native recording library, runs Java-side audio capture, and keeps a device
 * list fetched from a server. Every native-backed wrapper checks isLoadSystemLib and catches
 * UnsatisfiedLinkError, returning false, 0 or LOAD_LIB_FAILED instead of throwing; set is the
 * exception, calling setParam without the check. startAudioRecord wires an AudioRecoderThread
 * whose chunks go to the native writeAudioData. getNetConfig reads a cached file under the app's
 * files directory or, when it is absent, starts a background download that writes that file for a
 * later call.
 */
package com.ZaldaTo.rec;

import android.app.Application;
import android.content.Context;

import com.ZaldaTo.common.Constants;
import com.ZaldaTo.common.utils.LogUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class Recorder {
	// ==========================================================================
	// Member constants
	// ----------------
	private final static String WHITE_LIST_PATH = "V1.0.21_1522_1119";
	/**
	 * Returned by set and supportRecord when the native code cannot be reached.
	 */
	private final static int LOAD_LIB_FAILED = -6;

	private static BufferedWriter bw;

	/**
	 * Created once by getInstance and then reused for the process.
	 */
	private static Recorder mRecordJNI;

	/**
	 * Holds the context chosen in getInstance; getConfigPath, getNetConfig and downloadWhiteList
	 * build their file paths from it.
	 */
	private static Context sContext = null;

	protected static boolean isLoadSystemLib = false;

	// ==========================================================================
	// Member values
	// -------------
	private int mScreenWidth;
	private int mScreenHeight;
	private boolean mRecordInited;
	private int simpleRate = 8000;
	/**
	 * Set by set from the audioEnable value.
	 */
	private Boolean hasAudio = true;
	private AudioRecoderThread mAudioRecoderThread = null;

	/**
	 * An Application is stored as is; any other context is replaced by its application context, so
	 * the static field never holds an Activity. Once the instance exists, later arguments are
	 * ignored.
	 */
	public static Recorder getInstance(Context context) {
		if (mRecordJNI == null) {
			if (context instanceof Application) {
				mRecordJNI = new Recorder(context);
			} else {
				mRecordJNI = new Recorder(context.getApplicationContext());
			}
		}
		return mRecordJNI;
	}

	private Recorder(Context context) {
		sContext = context;
	}

	// ==========================================================================
	// JNI
	// -------------
	private native void setParam(String key, String value);

	private native int writeAudioData(byte[] audio_buff, int length);

	private native void pauseRecord();

	private native void resumeRecord();

	private native int getRecordTimeMS();

	private native int support();

	private native boolean supportUHD();

	private native boolean startRecord();

	private native boolean stopRecord();

	private native boolean isRecording();

	private native boolean isPaused();

	public boolean isRecord() {
		boolean ret = false;
		if (isLoadSystemLib) {
			try {
				ret = isRecording();
			} catch (UnsatisfiedLinkError e) {
				LogUtils.w("isRecord method UnsatisfiedLinkError. "
						+ e.getMessage());
			}
		} else {
			LogUtils.w("system load lib failed");
		}
		return ret;
	}

	public boolean isPause() {
		if (isLoadSystemLib) {
			boolean paused = false;
			try {
				paused = isPaused();
			} catch (UnsatisfiedLinkError e) {
				LogUtils.w("isPause method UnsatisfiedLinkError. "
						+ e.getMessage());
			}
			return paused;
		} else {
			LogUtils.w("system load lib failed");
		}
		return false;
	}

	/**
	 * Returns 0 both when the library is not loaded and when the native call fails, so 0 alone
	 * does not mean a recorded time of zero.
	 */
	public int getRecordTime() {
		if (isLoadSystemLib) {
			int ret = 0;
			try {
				ret = getRecordTimeMS();
				LogUtils.d("test", "getRecordTime : ret == " + ret);
			} catch (UnsatisfiedLinkError e) {
				LogUtils.w("getRecordTime method UnsatisfiedLinkError. "
						+ e.getMessage());
			}
			return ret;
		} else {
			LogUtils.w("system load lib failed");
		}
		return 0;
	}

	/**
	 * For audioEnable, "0" gives false, any other integer true, and a non-integer such as "yes"
	 * false. Every key, audioEnable included, is then forwarded to setParam; 1 means forwarded,
	 * LOAD_LIB_FAILED means the native method was not found.
	 */
	protected int set(String key, String value) {
		LogUtils.i("set key = " + key + ",value = " + value);
		if ("audioEnable".equals(key)) {
			try {
				hasAudio = Integer.parseInt(value) == 0 ? false : true;
			} catch (Exception e) {
				hasAudio = false;
			}
		}
		try {
			setParam(key, value);
			return 1;
		} catch (UnsatisfiedLinkError e) {
			LogUtils.e("setParam method UnsatisfiedLinkError. " + e.getMessage());
			return LOAD_LIB_FAILED;
		}
		
	}

	protected boolean startRecording() {
		boolean ret = false;
		if (isLoadSystemLib) {
			try {
				ret = startRecord();
			} catch (UnsatisfiedLinkError e) {
				LogUtils.w("start method UnsatisfiedLinkError. " + e.getMessage());
			}
		} else {
			LogUtils.w("system load lib failed");
		}
		LogUtils.i("startRecording " + ret);
		return ret;
	}

	/**
	 * Returns the native value, or LOAD_LIB_FAILED both when the library is not loaded and on a
	 * link error.
	 */
	protected int supportRecord() {
		if (isLoadSystemLib) {
			try {
				int ret = support();
				LogUtils.i("supportRecord = " + ret);
				return ret;
			} catch (UnsatisfiedLinkError e) {
				LogUtils.w("support method UnsatisfiedLinkError. " + e.getMessage());
				return LOAD_LIB_FAILED;
			}
			
		} else {
			LogUtils.w("system load lib failed");
			return LOAD_LIB_FAILED;
		}
		
	}

	protected boolean supportHDRecord() {
		boolean ret = false;
		if (isLoadSystemLib) {
			try {
				ret = supportUHD();
			} catch (UnsatisfiedLinkError e) {
				LogUtils.w("supportHD method UnsatisfiedLinkError. " + e.getMessage());
			}
		} else {
			LogUtils.w("system load lib failed");
		}
		
		LogUtils.i("supportHD " + ret);
		return ret;
	}

	protected void pauseRecording() {
		if (isLoadSystemLib) {
			try {
				pauseRecord();
			} catch (UnsatisfiedLinkError e) {
				LogUtils.w("pauseRecording method UnsatisfiedLinkError. " + e.getMessage());
			}
		} else {
			LogUtils.w("system load lib failed");
		}
		
	}

	protected void resumeRecording() {
		LogUtils.i("resumeRecording");
		if (isLoadSystemLib) {
			try {
				boolean isRecord = isRecording();
				boolean isPause = isPaused();
				// Resume is sent only when the native side reports recording and paused together;
				// otherwise the two states are logged and nothing changes.
				if (isRecord && isPause) {
					resumeRecord();
				} else {
					LogUtils.w("resumeRecording [isRecording() = " + isRecord + " , isPaused() = " + isPause + "]");
				}
			} catch (UnsatisfiedLinkError e) {
				LogUtils.w("resumeRecording method UnsatisfiedLinkError. " + e.getMessage());
			}
		} else {
			LogUtils.w("system load lib failed");
		}
		
	}

	protected boolean stopRecording() {
		boolean ret = false;
		if (isLoadSystemLib) {
			try {
				ret = stopRecord();
			} catch (UnsatisfiedLinkError e) {
				LogUtils.w("stopRecord method UnsatisfiedLinkError. " + e.getMessage());
			}
		} else {
			LogUtils.w("system load lib failed");
		}
		LogUtils.i("stopRecording " + ret);
		return ret;
	}
	
	protected void startAudioRecord() {
		LogUtils.i("startAudioRecord");
		if (!isLoadSystemLib) {
			LogUtils.e("system load lib failed");
			return;
		}
		// A fresh thread per call, because a finished thread cannot be restarted; an earlier one
		// still running is stopped first.
		if (mAudioRecoderThread != null)
			mAudioRecoderThread.stopRecording();
		mAudioRecoderThread = new AudioRecoderThread();
		mAudioRecoderThread
				.setCallback(new AudioRecoderThread.Callback() {

					// Runs on the recorder thread, so writeAudioData is called from there, not
					// from the thread that started recording.
					@Override
					public int onCallback(byte[] audioBatch, int size) {
						// ret 为0时，为写入数据worker正常，否则返回失败。
						return writeAudioData(audioBatch, size);
					}
				});
		mAudioRecoderThread.startRecording();

	}

	/**
	 * Only clears the thread's flag; the thread finishes its current read and releases the
	 * recorder itself, so this returns before capture has fully ended.
	 */
	protected void stopAudioRecord() {
		LogUtils.i("stopAudioRecord");
		if (!isLoadSystemLib) {
			LogUtils.e("system load lib failed");
			return;
		}
		if (mAudioRecoderThread != null)
			mAudioRecoderThread.stopRecording();
	}

	/**
	 * Returns null when the library is not loaded, an empty string when no context is stored, and
	 * otherwise white_list.cfg inside the WHITE_LIST_PATH folder of the app's files directory.
	 */
	protected static String getConfigPath() {
		if (!isLoadSystemLib) {
			LogUtils.e("system load lib failed");
			return null;
		}

		String configPath = "";
		if (null != sContext)
			configPath = sContext.getFilesDir() + File.separator
					+ WHITE_LIST_PATH + File.separator + "white_list.cfg";

		LogUtils.i("getConfigPath = " + configPath);
		return configPath;
	}

	/**
	 * sContext must already be set through getInstance, or building the path throws
	 * NullPointerException. When the file is absent, the download thread is started and "" is
	 * returned at once, so the first call yields an empty config and a later call reads what the
	 * download wrote. Read errors also give "".
	 */
	protected static String getNetConfig(final String sdkVersion,
			final String mobileModel) {
		if (!isLoadSystemLib) {
			LogUtils.e("system load lib failed");
			return null;
		}

		FileReader fr = null;
		File file = new File(sContext.getFilesDir() + File.separator
				+ WHITE_LIST_PATH + File.separator + "white_list_download");
		try {
			if (file.exists()) {
				fr = new FileReader(file);
				char[] ch = new char[1024];
				int c, i = 0;
				while ((c = fr.read()) != -1) {
					// The bound is tested after read, so at most 1024 characters are kept and the
					// 1025th is read then discarded.
					if (i >= 1024) {
						break;
					}
					ch[i] = (char) c;
					i++;
				}
				fr.close();

				return new String(ch, 0, i);
			} else {
				new Thread(new Runnable() {

					@Override
					public void run() {
						LogUtils.i("initialize from server download white list");
						downloadWhiteList(sdkVersion, mobileModel);
					}
				}).start();
			}
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {

				}
			}
		}

		return "";
	}

	/**
	 * Posts device details and writes the response body to the cache file. On any exception or
	 * non-200 status the body stays empty and no file is written, so the next getNetConfig
	 * downloads again.
	 */
	private static void downloadWhiteList(String sdkVersion, String mobileModel) {
		LogUtils.i("downloadWhiteList sdkVersion=" + sdkVersion
				+ "mobileModel=" + mobileModel);
		if (!isLoadSystemLib) {
			LogUtils.e("system load lib failed");
			return;
		}

		String result = "";
		HttpPost httpPost;
		try {
			String url = Constants.API_HOST + "/version/new_whitelist";
			LogUtils.d("downloadWhiteList url = " + url);
			httpPost = new HttpPost(url);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("minsdkversion", sdkVersion));
			params.add(new BasicNameValuePair("devicename", mobileModel));
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			DefaultHttpClient httpClient = new DefaultHttpClient();
			
			HttpParams httpParams = httpClient.getParams();
			// Both limits are 5000 ms: one for opening the connection, one for waiting on data
			// from the socket.
			httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
			httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
			
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity httpEntity = httpResponse.getEntity();
				if (httpEntity != null) {
					result = EntityUtils.toString(httpEntity);
				}
			} else {
				LogUtils.w("downloadWhiteList statusCode = " + statusCode);
			}
		} catch (Exception e) {
			LogUtils.w("downloadWhiteList getNetConfig(" + sdkVersion + ", "
					+ mobileModel + ")", e);
		}
		LogUtils.d("downloadWhiteList result = " + result);
		if (result.length() == 0) {
			return;
		}
		FileWriter bw = null;
		try {
			File file = new File(sContext.getFilesDir() + File.separator
					+ WHITE_LIST_PATH + File.separator + "white_list_download");
			// The WHITE_LIST_PATH folder must already exist; otherwise createNewFile throws
			// IOException, the catch logs it, and nothing is written.
			if (!file.exists()) {
				file.createNewFile();
			}
			// FileWriter without append replaces any earlier contents of the file.
			bw = new FileWriter(file);
			bw.write(result);
			bw.flush();
		} catch (IOException e) {
			LogUtils.e("downloadWhiteList write online white list fail "
							+ e.getMessage());
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
				}
			}
		}

	}

}
