/*
 * When it receives a broadcast, sets the application's apk-scan flag to true, provided the
 * FileManagerApp singleton is non-null.
 */
package com.melrolia.filemanager.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melrolia.filemanager.FileManagerApp;

public class ApksReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		FileManagerApp mApp = FileManagerApp.getApp();
		if (null != mApp) {
			Log.d("devtrace","setScanApkFlg(true)  2");
			mApp.setScanApkFlg(true);
		}
	}

}
