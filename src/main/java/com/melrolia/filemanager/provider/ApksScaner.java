/*
 * Keeps the provider's apks table in step with the apk files on external storage, working on a
 * background thread started when the service is created. The thread first deletes rows whose file
 * no longer exists. It then asks MediaStore for .apk paths that are not yet recorded, parses each
 * one with PackageManager, and inserts a row for each apk that parses. Once the inserts are done,
 * it clears the scan flag on FileManagerApp and sends the com.melrolia.filemanager.apkscaner
 * broadcast. In every case it finally releases the partial wake lock and stops itself.
 */
package com.melrolia.filemanager.provider;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.melrolia.filemanager.FileManagerMain;
import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.util.PartialWakeLock;
import com.melrolia.log.MyLog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ApksScaner extends Service implements Runnable{
	private static final String TAG = "ApksScaner";
	
	private PackageManager mPm;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// mPm must be set before the worker thread starts, because getAppInfo uses it from that
		// thread.
		mPm = getPackageManager();
		(new Thread(null, this, TAG)).start();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The scan is started from onCreate, not here, so a start request to a service that is
		// already running does not launch a second scan, and the system does not recreate the
		// service after killing it.
		return START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void run() {
		try {
			// Pruning runs first so that getExternalApks reads the recorded paths after missing
			// files have been dropped.
			checkApks();
			scanApks();
		} catch(Exception e) {
			// Logged only; the finally block below still runs.
			MyLog.custException(TAG, "", e);
		} finally {
			// Always releases the wake lock and stops the service, even after a failure.
			PartialWakeLock.newInstance(this).releaseWakeLock();
			stopSelf();
		}
	}
	
	/**
	 * Walks every recorded row and deletes the rows whose file is gone. Each deletion goes through
	 * the provider, which notifies observers.
	 */
	private void checkApks() {
		ContentResolver cr = getContentResolver();
		Uri uri = ApksProvider.getContentUri();
		String[] projection = new String[] {
				ApksProvider._ID, 
				ApksProvider.PATH};
		String selection = null;
		String[] selectionArgs = null;
		
		Cursor c = null;
		try {
			c = cr.query(uri, projection, selection, selectionArgs, null);
			// A null cursor or an empty table leaves nothing to check.
			if (c == null || !c.moveToFirst()) 
				return;			
			int count = c.getCount();
			for (int i = 0; i < count; i++) {
				// check whether apk really exist
				String path = c.getString(1);
				// path came from column 1, which is PATH given the projection order _ID, PATH.
				File f = new File(path);
				if (!f.exists()) {
					selection = ApksProvider.PATH + " = ?";
					selectionArgs = new String[] { path };
					// The delete uses the collection URI with a PATH selection, so every row
					// sharing that path is removed in one call.
					cr.delete(uri, selection, selectionArgs);
				}
				
				c.moveToNext();
			}
		} catch (Exception e) {
			MyLog.custException(TAG, "", e);
		} finally {
			if (c != null)
				c.close();
		}		
	}
	
	private void scanApks() {
		// Collect apks on external storage that are not yet recorded
		List<File> apks = getExternalApks();

		// Parse apks by PackageManager
		List<CustAppInfo> apk_info = parseApks(apks);
		
		// Each apk is looked up by sourceDir, which getAppInfo sets to the file's path, and is
		// inserted only when no row has that path. This stops a path from being stored twice even
		// if the recorded list was not read.
		ContentResolver cr = getContentResolver();
		Uri uri = ApksProvider.getContentUri();
		String[] projection = new String[] {ApksProvider._ID, ApksProvider.PATH};
		String selection = null;
		String[] selectionArgs = null;
		
		for (CustAppInfo ai : apk_info) {
			Cursor c = null;
			try {
				selection = ApksProvider.PATH + " = ?";
				selectionArgs = new String[] {ai.mAppInfo.sourceDir};
				c = cr.query(uri, projection, selection, selectionArgs, null);
				// A null cursor skips the insert, because the file cannot be shown to be new.
				if (c != null && c.getCount() == 0) {
					ContentValues cv = new ContentValues();
					cv.put(ApksProvider.PATH, ai.mAppInfo.sourceDir);
					cv.put(ApksProvider.NAME, ai.mAppLabel);
					File f = new File(ai.mAppInfo.sourceDir);
					// File.length and lastModified return 0 when the file cannot be read.
					// MODIFY_DATE holds milliseconds since the epoch, and ICON is not set, so it
					// stays null.
					cv.put(ApksProvider.SIZE, f.length());
					cv.put(ApksProvider.MODIFY_DATE, f.lastModified());
					cr.insert(uri, cv);
				}
			} catch (Exception e) {
				MyLog.custException(TAG, "", e);
			} finally {
				if (c != null)
					c.close();
			}
		}
		// The flag is cleared only after every insert has been tried, and then listeners for that
		// action are told the scan is done.
		Log.d("devtrace","setScanApkFlg(false)  3");
		((FileManagerApp)this.getApplication()).setScanApkFlg(false);
		Intent intent = new Intent("com.melrolia.filemanager.apkscaner");
		sendBroadcast(intent);
	}
	
	/**
	 * Throws NullPointerException for a null list and returns an empty list for an empty one.
	 * Otherwise it returns the parsed entries, dropping each file that getAppInfo rejects, so the
	 * result is never null.
	 */
	private List<CustAppInfo> parseApks(List<File> list) {
		List<CustAppInfo> appinfo;
		
		if (list == null) {
			throw new NullPointerException();
		}

		appinfo = new ArrayList<CustAppInfo>();
			
		if (list.isEmpty()) {
			MyLog.e(TAG, "List empty.");
		}else{
			CustAppInfo aitem;
			for (File element : list) {
				aitem = getAppInfo(element);
				if (null != aitem) {
					appinfo.add(aitem);
				}
			}
		}
		
		return appinfo;
	}
	
	/**
	 * <p>Get apk's info</p>
	 * <p>This method can't ensure the precision of the data, 
	 * and can't guarantee no NULL value.</p>
	 * @param file		path of apk file
	 * @return			custom application information. Refer to 
	 * 					class CustAppInfo for more details
	 */
	private CustAppInfo getAppInfo(File file) {
		CustAppInfo appinfo = null;
		
		// Rejects null. isFile is false both for directories and for paths that do not exist.
		if (file == null) {
			return null;
		}
		
		if (!file.isFile()) {
			return null;
		}

		if (!file.exists()) {
			MyLog.e(TAG, "File is not exist!");
			return null;
		}
		String filePath = file.getPath();
		// Skips files under storage reported as removed. The separator check means "/mnt/ext"
		// rejects "/mnt/ext/a.apk" but not "/mnt/extra/a.apk".
		String removedPath = FileManagerMain.getHotRemovedPath();
		if (!TextUtils.isEmpty(removedPath)) {
			if (filePath.startsWith(removedPath + File.separator)) {
				MyLog.e(TAG, "storage was removed!");
				return null;
			}
		}
		
		/*
		 * check whether this is an apk
		 * actually, this has be verified in getExternalApks() 
		 */
		assert filePath.toLowerCase(Locale.US).endsWith(".apk");
		
		PackageInfo packageInfo = null;

		try {
			// getPackageArchiveInfo returns null for an archive it cannot parse, and a thrown
			// exception is logged and also leaves packageInfo null.
			packageInfo = mPm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			MyLog.custException(TAG, "", e);
		}

		if (null != packageInfo) {
			appinfo = new CustAppInfo();

			ApplicationInfo appInfo = packageInfo.applicationInfo;
			// From SDK 8 both source paths are pointed at the archive file. scanApks then stores
			// sourceDir as the row's PATH and queries by it.
			if (Build.VERSION.SDK_INT >= 8) {
				appInfo.sourceDir = filePath;
				appInfo.publicSourceDir = filePath;
			}

			appinfo.mAppInfo = appInfo;
			appinfo.mAppLabel = appInfo.loadLabel(mPm).toString();
        } else {
			MyLog.e(TAG, "fail parse apk: " + filePath);
		}
		
		return appinfo;
	}
	
	/**
	 * Returns the existing files whose MediaStore path ends in .apk and whose path is not already
	 * in the apks table. The recorded paths are read first into existList, and each MediaStore
	 * path is then checked against that list with a linear search.
	 */
	private List<File> getExternalApks() {
		List<File> apks = new ArrayList<File>();
		
		Uri uri = MediaStore.Files.getContentUri("external");
		ContentResolver cr = getContentResolver();
		String order = "_data ASC";	
		String[] proj = new String[] { "_data" };
		Uri apkUri = ApksProvider.getContentUri();
		String[] apkProj = new String[] { ApksProvider._ID, ApksProvider.PATH };
		String selection = null;
		
		List<String> existList = new ArrayList<String>();
		
		Cursor existCursor = null;
		try {
			existCursor = cr.query(apkUri, apkProj, null, null, ApksProvider.PATH + " ASC");
			if (existCursor != null && existCursor.moveToFirst()) {
				String item;
				while(!existCursor.isAfterLast()){
					item=existCursor.getString(1);
					existList.add(item);
					existCursor.moveToNext();
				}
			}
		} catch (Exception e) {
		} finally {
			if (existCursor != null)
				existCursor.close();
		}
		
		// SQLite's LIKE ignores case for ASCII letters, so "Game.APK" also matches.
		selection = "_data LIKE '%.apk'";
		Cursor c=null;
		try {
			c = cr.query(uri, proj, selection, null, order);
			// A null cursor or no matches returns the empty list.
			if (c == null || !c.moveToFirst()) 
				return apks;		
			
			while (!c.isAfterLast()) {
				String filePath = c.getString(c.getColumnIndex("_data"));
				if (existList.contains(filePath)) {//skip it if it exist already
					c.moveToNext();
					continue;
				}
				File file = new File(filePath);
				if (file.exists()) {
					//Only for existing file
					apks.add(file);
				}
				c.moveToNext();
			}			

		} catch (Exception e) {
			MyLog.custException(TAG, "", e);
		} finally {
			if (c != null)
				c.close();
		}
		
		return apks;
	}
	
	/**
	 * Pairs the parsed ApplicationInfo with its label text for one apk.
	 */
	private class CustAppInfo {
		ApplicationInfo mAppInfo;	// base application information
		String mAppLabel;	// application label
	}
	
	/**
	 * Accepts names whose text from the last dot onward equals ".apk", ignoring case. "Game.APK"
	 * has its dot at index 4 and is accepted, while ".apk" has its dot at index 0 and is rejected
	 * by the iDot > 0 test.
	 */
	class FileTypeFilter implements FilenameFilter {
		
		@Override
		public boolean accept(File dir, String filename) {
			boolean result = false;
			
			if (filename != null) {
				int iDot = filename.lastIndexOf('.');
				if (iDot > 0) {
					String extName = filename.substring(iDot);
					if(extName != null && extName.toLowerCase(Locale.US).equals(".apk")){
						result = true;
					}					
				}
			}
			
			return result;
		}		
	}
}
