/*
 * Holds integer codes for recording, sharing, login and start-up failures and turns a code into a
 * user-facing message from the app's string resources. Each lookup builds a resource name from a
 * group prefix and the code's absolute value, then resolves it in the context's package. It falls
 * back to a fixed default text when the context is null or the name cannot be resolved. Values
 * repeat between groups, so a code names a specific failure only when read with the lookup that
 * matches its group.
 */
package com.ZaldaTo.core;

import android.content.Context;

import com.ZaldaTo.common.utils.LogUtils;

public class ErrorCode {
	public static final int RECORDING_STATE_ERROR = 0;
	public static final int RECORDING_FAILED = 1;

	/**
	 * 网络错误
	 */
	public static final int RECORDING_NETWORK_ERROR = -1;
	public static final int RECORDING_LIVE_PREPARE_FAILED = -2;
	public static final int RECORDING_TIME_LESS_MINTIME = 5;
	public static final int RECORDING_TIME_EQUALS_MAXTIME = 6;
	public static final int RECORDING_NOT_SUPPORTED = 7;

	public static final int VERSION_TOO_LOW = -3;

	public static final int AUTHORIZE_NO_LOGIN = 9;
	public static final int AUTHORIZE_FAILED = 100;
	public static final int UPDATE_USER_INFO_FAILED = 101;

	/**
	 * 当前手机平台不支持
	 */
	public static final int PLATFORM_NOT_SUPPORT = -2;
	public static final int NOT_MOUNTED_SDCARD = -4;

	public static final int VIDEO_PATH_INVALID = 100;
	public static final int SHARE_CANCEL = -3;

	public static final int AVAILABLE_MEMORY_TOO_LOW = 9;
	public static final int AVAILABLE_SDCARD_TOO_LOW = 10;

	/**
	 * 不支持的CPU类型
	 */
	public static final int CPU_NOT_SUPPORT_V7_OR_NEON = -5;

	public static final int SDK_LOAD_FAILED = -6;

	public static final int NOT_HAVE_WRITE_EXTERNAL_STORAGE_PERMISSION = -7;
	/**
	 * 分享中， 网络错误
	 */
	public static final int SHARE_NETWORK_ERROR = -1;
	/**
	 * 分享中， 手机网络状态不允许上传
	 */
	public static final int SHARE_NETWORK_NOT_ALLOW_UPLOAD = -4;
	/**
	 * 分享中， 手机文件不存在
	 */
	public static final int SHARE_FILE_NOT_EXISTS = -2;

	public static final int RECPLAY_NOT_INIT = -100;
	/**
	 * 未知原因分享失败
	 */
	public static final int SHARE_FAILED_UNKNOWN = -100;

	/**
	 * 获取分享过程中的错误信息
	 */
	public static String getShareErrorMsg(Context context, int errorCode) {
		// Default shown when the context is null or no error_share_ string exists for the code.
		String msgStr = "分享失败";
		try {
			if (context != null) {
				// Math.abs drops the sign from the name, so SHARE_NETWORK_ERROR (-1) looks up
				// error_share_1, the same resource a code of 1 would use.
				int res = context.getResources().getIdentifier("error_share_" + Math.abs(errorCode), "string",
						context.getPackageName());
				// getIdentifier returns 0 for an unknown name; the repeated lookup then also
				// returns 0, context.getString(0) throws, and the catch below keeps the default
				// text.
				if (res <= 0) {
					res = context.getResources().getIdentifier("error_share_" + Math.abs(errorCode), "string",
							context.getPackageName());
					msgStr = context.getString(res);
				} else {
					msgStr = context.getResources().getString(res);
				}
			}
		} catch (Exception e) {
			// The catch only logs; msgStr still holds the value it had before the failure,
			// normally the default.
			LogUtils.e("getShareErrorMsg e = " + e.getMessage() + ",packageName = " + context.getPackageName());
		}
		return msgStr;
	}

	/**
	 * Same lookup as getShareErrorMsg with the error_record_ prefix, so RECORDING_NOT_SUPPORTED
	 * (7) resolves error_record_7.
	 */
	public static String getRecordErrorMsg(Context context, int errorCode) {
		String msgStr = "录制失败";
		try {
			if (context != null) {
				int res = context.getResources().getIdentifier("error_record_" + Math.abs(errorCode), "string",
						context.getPackageName());
				if (res <= 0) {
					res = context.getResources().getIdentifier("error_record_" + Math.abs(errorCode), "string",
							context.getPackageName());
					msgStr = context.getString(res);
				} else {
					msgStr = context.getResources().getString(res);
				}
			}
		} catch (Exception e) {
			LogUtils.e("getRecordErrorMsg e = " + e.getMessage() + ",packageName = " + context.getPackageName());
		}
		return msgStr;
	}

	/**
	 * Same lookup with the error_core_ prefix, so SDK_LOAD_FAILED (-6) resolves error_core_6.
	 */
	public static String getCoreErrorMsg(Context context, int errorCode) {
		String msgStr = "初始化失败";
		try {
			if (context != null) {
				int res = context.getResources().getIdentifier("error_core_" + Math.abs(errorCode), "string",
						context.getPackageName());
				if (res <= 0) {
					res = context.getResources().getIdentifier("error_core_" + Math.abs(errorCode), "string",
							context.getPackageName());
					msgStr = context.getString(res);
				} else {
					msgStr = context.getResources().getString(res);
				}
			}
		} catch (Exception e) {
			LogUtils.e("getCoreErrorMsg e = " + e.getMessage() + ",packageName = " + context.getPackageName());
		}
		return msgStr;
	}

	/**
	 * Same lookup with the error_auth_ prefix, so AUTHORIZE_FAILED (100) resolves error_auth_100.
	 */
	public static String getAuthErrorMsg(Context context, int errorCode) {
		String msgStr = "鉴权失败";
		try {
			if (context != null) {
				int res = context.getResources().getIdentifier("error_auth_" + Math.abs(errorCode), "string",
						context.getPackageName());
				if (res <= 0) {
					res = context.getResources().getIdentifier("error_auth_" + Math.abs(errorCode), "string",
							context.getPackageName());
					msgStr = context.getString(res);
				} else {
					msgStr = context.getResources().getString(res);
				}
			}
		} catch (Exception e) {
			LogUtils.e("getAuthErrorMsg e = " + e.getMessage() + ",packageName = " + context.getPackageName());
		}
		return msgStr;
	}

	/**
	 * Same lookup with the code_ prefix and a generic default text.
	 */
	public static String getCodeMsg(Context context, int errorCode) {
		String msgStr = "未知错误";
		try {
			if (context != null) {
				int res = context.getResources().getIdentifier("code_" + Math.abs(errorCode), "string",
						context.getPackageName());
				if (res <= 0) {
					res = context.getResources().getIdentifier("code_" + Math.abs(errorCode), "string",
							context.getPackageName());
					msgStr = context.getString(res);
				} else {
					msgStr = context.getResources().getString(res);
				}
			}
		} catch (Exception e) {
			LogUtils.e("getCodeMsg e = " + e.getMessage() + ",packageName = " + context.getPackageName());
		}
		return msgStr;
	}

	public static String getRecorderCodeMsg(Context context, int errorCode) {
		String msgStr = "未知错误";
		try {
			if (context != null) {
				int res = context.getResources().getIdentifier("recorder_code_" + Math.abs(errorCode), "string",
						context.getPackageName());
				if (res <= 0) {
					// Unlike the other lookups, a missing recorder_code_ name falls back to the
					// code_ name: for -7 it tries recorder_code_7 and then code_7, and the default
					// stays only if neither exists.
					res = context.getResources().getIdentifier("code_" + Math.abs(errorCode), "string",
							context.getPackageName());
					msgStr = context.getString(res);
				} else {
					msgStr = context.getResources().getString(res);
				}
			}
		} catch (Exception e) {
			LogUtils.e("getCodeMsg e = " + e.getMessage() + ",packageName = " + context.getPackageName());
		}
		return msgStr;
	}
}
