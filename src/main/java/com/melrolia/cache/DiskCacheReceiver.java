/*
 * Reacts to storage broadcasts. Unmount and low storage clear the application's disk cache, and
 * low storage also empties the zip temp directory. Media mount turns file scanning off until the
 * media scanner reports it has finished.
 */
package com.melrolia.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.filescanner.FileScanThread;
import com.melrolia.filemanager.util.FileUtils;
import com.melrolia.log.MyLog;
import com.melrolia.zip.ZipHelper;

public class DiskCacheReceiver extends BroadcastReceiver {
	private final String TAG = "DiskCacheReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		// Broadcasts with no action are ignored.
		if (intent == null || intent.getAction() == null)
			return;

		String action = intent.getAction();

		MyLog.d(TAG, "Received:" + action);

		if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
			// The application object must be a FileManagerApp, or this cast fails.
			FileManagerApp app = (FileManagerApp) context
					.getApplicationContext();
			app.clearDiskCache();

		} else if (action.equals(Intent.ACTION_DEVICE_STORAGE_LOW)) {
			FileManagerApp app = (FileManagerApp) context
					.getApplicationContext();
			app.clearDiskCache();
			FileUtils.ClearDirs_Recursive(ZipHelper.FileManager_Temp_Dir);
		} else if(action.equals("android.intent.action.MEDIA_MOUNTED")) {
			FileScanThread.setScanEnbale(false);
		} else if(action.equals("android.intent.action.MEDIA_SCANNER_FINISHED")) {
			FileScanThread.setScanEnbale(true);
		}

	}

}
