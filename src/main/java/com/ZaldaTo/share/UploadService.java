/*
 * Background service started by ShareManager's constructor. It listens for connectivity broadcasts
 * and, on creation and on each broadcast, checks for an active, connected network. Its binder
 * returns the service instance itself. On destroy it pauses all uploads, queued and running,
 * through RecPlay.Sharer.pausePublishVideo(null), then unregisters the receiver.
 */
package com.ZaldaTo.share;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;

import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.core.RecPlay;

public class UploadService extends Service {
	private UploadBinder myBinder = new UploadBinder();
	private ConnectivityManager mConnMgr;

	public class UploadBinder extends Binder {
		public UploadService getUploadService() {
			return UploadService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return myBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtils.d("onCreate service");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// The check also runs once here, before any broadcast arrives.
		registerReceiver(mUploadReceiver, intentFilter);
		checkAndUpload();
	}

	private BroadcastReceiver mUploadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtils.i("mUploadReceiver action = " + action);
			checkAndUpload();
		}
	};

	@Override
	public void onDestroy() {
		RecPlay.Sharer.pausePublishVideo(null);
		if (mUploadReceiver != null) {
			// The field is nulled after unregistering, so a repeated onDestroy skips this step.
			unregisterReceiver(mUploadReceiver);
			mUploadReceiver = null;
		}
		LogUtils.e("Service onDestroy!");
		
		super.onDestroy();
	}

	/**
	 * 检查网络状态
	 */
	private void checkAndUpload() {
		// The ConnectivityManager is fetched on the first check and reused for later broadcasts.
		if (mConnMgr == null) {
			mConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		NetworkInfo networkInfo = mConnMgr.getActiveNetworkInfo();
		if (networkInfo == null) {
			return;
		}
		if (!networkInfo.isConnected()) {
			return;
		}

		networkInfo.getType();
	}
}
