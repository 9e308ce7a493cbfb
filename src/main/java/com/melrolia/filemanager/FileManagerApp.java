package com.melrolia.filemanager;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;

import com.melrolia.cache.MyCache;
import com.melrolia.cloudagent2v.CloudAgentManager2;
import com.melrolia.common.cloud.CloudHelper;
import com.melrolia.filemanager.filescanner.FileScanThread;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.Utils;

/**
 * The application object: the shared thumbnail cache, the rescan flags raised by the content
 * observers and cleared by the scan services, the file scanner thread, and the product flags that
 * decide which menu entries are offered.
 */
public class FileManagerApp extends Application {
	public static boolean DEBUG = BuildConfig.DEBUG;

	private static FileManagerApp mApp = null;

	private MyCache mCache;

	private boolean mIsNeedScanApk = false;
	private boolean mIsNeedScanFavorite = false;
	private boolean mIsNeedScanRecent = false;

	private FileScanThread mFileScanThread = null;
	/**
	 * Runs on the scanner's own looper, so a start request waits until the thread has set up its
	 * handler instead of being dropped.
	 */
	private Handler mFileScanHandler = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mApp = this;
		mCache = new MyCache((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
		// image thumbnails are made only once their size for this screen is set
		Utils.initThumnailSize(Utils.dip2px(this, Utils.IMAGE_H_DIP), Utils.dip2px(this, Utils.IMAGE_W_DIP));
	}

	public static FileManagerApp getApp() {
		return mApp;
	}

	public CloudAgentManager2 getCloudAgent2() {
		return CloudAgentManager2.getCloudAgentManagerInstance(this);
	}

	public Bitmap getBitmapFromCache(String path, long lastModified, long size) {
		return mCache.getFromCache(path, lastModified, size);
	}

	public Bitmap getBitmapFromMemCache(String path, long lastModified, long size) {
		return mCache.getFromMemCache(path, lastModified, size);
	}

	public void AddBitmap2Cache(String path, Bitmap bitmap, long lastModified, long size) {
		mCache.setBitmap2Cache(path, bitmap, lastModified, size);
	}

	public void flushDiskCache() {
		mCache.flushBitmap2Disk();
	}

	public void clearDiskCache() {
		mCache.deleteMyCache();
	}

	public void setScanApkFlg(boolean isNeedScan) {
		mIsNeedScanApk = isNeedScan;
	}

	public boolean isNeedScanApk() {
		return mIsNeedScanApk;
	}

	public void setScanFavoriteFlg(boolean isNeedScan) {
		mIsNeedScanFavorite = isNeedScan;
	}

	public boolean isNeedScanFavorite() {
		return mIsNeedScanFavorite;
	}

	public void setScanRecentFlg(boolean isNeedScan) {
		mIsNeedScanRecent = isNeedScan;
	}

	public boolean IsNeedScanRecent() {
		return mIsNeedScanRecent;
	}

	/**
	 * Drains the FileDataBase queue into the media database on the scanner thread, which is
	 * started on first use and then kept for the process.
	 */
	public synchronized void doFileScan() {
		if (mFileScanThread == null) {
			mFileScanThread = new FileScanThread("FileScanThread", this);
			mFileScanThread.start();
			mFileScanHandler = new Handler(mFileScanThread.getLooper());
		}
		mFileScanHandler.post(new Runnable() {
			@Override
			public void run() {
				mFileScanThread.startFileScan();
			}
		});
	}

	/**
	 * HDC builds leave out wallpaper, "set as" and shortcut entries; this build is not one.
	 */
	public boolean isHDC() {
		return false;
	}

	/**
	 * The alarm entry is served by AlarmClockListActivity, which this app carries.
	 */
	public boolean IsUseSetAlarm() {
		return true;
	}

	public boolean isUseFIHRate() {
		return isActivityExist(new Intent(Constants.FIH_RATE_ACTION));
	}

	public boolean isUseFIHFeedback() {
		return isActivityExist(new Intent(Constants.FIH_FEEDBACK_ACTION));
	}

	/**
	 * True when a music player takes the play request the file list sends for audio files.
	 */
	public boolean isFIHMusicExist() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType("application/com.melrolia.filemanager");
		return isActivityExist(intent);
	}

	public boolean isCloudServerExist() {
		return CloudHelper.isCloudAgentOnline(this, CloudHelper.CLOUDAGENT_PACKAGE_NAME)
				== CloudHelper.STATUS_INSTALLED;
	}

	private boolean isActivityExist(Intent intent) {
		return !getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}
}
