/*
 * Shows toasts from any thread by posting the work to the main looper and reusing one shared
 * static Toast, so a new message replaces the text of the visible one instead of queueing another.
 */
package com.ZaldaTo.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ZaldaTo.common.LYContext;

public class ToastUtils {
	/**
	 * Created on the first call only; later calls just call setText, so their duration and context
	 * are ignored.
	 */
	private static Toast toast;
	public static void showToast(final Context context, final String text, final int duration){

		if(context==null){
			// 上下文环境空的情况
			return;
		}
		// Toasts must be created and shown on a looper thread, and posting here also keeps every
		// access to the shared toast on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (toast == null) {
					// An LYContext is swapped for its container context before the toast is built.
					Context toastContext = context instanceof LYContext ? ((LYContext) context).getContainerContext() : context;
					toast = Toast.makeText(toastContext, text, duration);
				}else {
					toast.setText(text);
				}

				toast.show();
			}
		});
	}
	public static void showToast(final Context context, final int strId, final int duration){
		if(context==null){
			// 上下文环境空的情况
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				LogUtils.e("showToast 1");
				String str = null;
				try{
					str = context.getResources().getString(strId);

					LogUtils.e("showToast 2 msg = " + str);
				}catch (Resources.NotFoundException e){
					LogUtils.e(e.getMessage());
					str = "未知错误";
					try{
						LogUtils.e("showToast 3 msg = " + str);
					}catch (Resources.NotFoundException e2){
						LogUtils.e(e2.getMessage());
						str = "未知错误";
						LogUtils.e("showToast 4 msg = " + str);
					}
				}

				if (toast == null) {
					Context toastContext = context instanceof LYContext ? ((LYContext) context).getContainerContext() : context;
					toast = Toast.makeText(toastContext, str, duration);
				}else {
					toast.setText(str);
				}

				toast.show();

				LogUtils.e("showToast 5 msg = " + str);
			}
		});
	}
}
