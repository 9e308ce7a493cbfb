/*
 * Started service that checks every row of the recent-items table on a worker thread and refreshes
 * or invalidates its stored id, size and modified date. Local rows are checked against the file
 * system and the MediaStore files table, and cloud rows against the account's file URI. Unresolved
 * SD card, USB or cloud-agent rows get id -1, and the cloud-agent ones are also deleted. On newer
 * releases, paths under /storage/sdcard1 are rewritten to the removable volume's root, guarded by
 * a shared preference. When the worker ends, the service stops and the app's scan flag is cleared.
 */
package com.melrolia.filemanager.recent;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore.Files;
import android.util.Log;

import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.data.LocalType;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.provider.RecentDBUtil;
import com.melrolia.filemanager.util.PartialWakeLock;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;

import java.io.File;

public class RecentService extends Service implements Runnable {
	private static final String TAG = "RecentService";
	/**
	 * Starts true; a failed scan or any failed path rewrite clears it. It is stored as
	 * RECENT_UPDATE_SDCARD_PATH at scan end, so the path migration is retried until one whole run
	 * succeeds.
	 */
	private boolean updateSharedPreferenceValue = true;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The scan starts once per service instance, so repeated start requests while it runs do
		// not start a second scan.
		new Thread(null, this, RecentService.class.getSimpleName()).start();
	}
	
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
	@Override
	public void run() {
		try {
			Log.d(TAG, "RecentService start");
			checkRecent();
			PartialWakeLock.newInstance(this).releaseWakeLock();
		} catch (Exception e) {
			MyLog.custException(TAG, "", e);
		} finally {
			// Runs whether or not the scan threw, so the service never lingers and the app's scan
			// flag is reset.
			this.stopSelf();
			FileManagerApp.getApp().setScanRecentFlg(false);
			Log.d(TAG, "RecentService end");
		}
	}
	
	/**
	 * Walks the cursor by count, advancing at the end of each pass, and picks a branch by whether
	 * the row's type and name resolve to a current storage item.
	 */
	private void checkRecent() {
		ContentResolver cr = getContentResolver();
		Uri srcUri = RecentDBUtil.Recent.CONTENT_URI;
		String[] projection = {
				"_id",
				RecentDBUtil.Recent.RECENT_TYPE,
				RecentDBUtil.Recent.RECENT_NAME,
				"_data",
				"is_exists"
		};

		Cursor c = null;
		try {
			c = cr.query(srcUri, projection, null, null, null);
			if (c != null && c.moveToFirst()) {                 
		
				for (int i = 0; i < c.getCount(); i++) {
					int FId = c.getInt(0);
					String FType = c.getString(1);
					String FName = c.getString(2);
					String FPath = c.getString(3);
					c.getInt(4);
					
					SpinnerListItem getCurrentItem = Utils.getCurrentItem(FType, FName);
					if (getCurrentItem != null) {
						CheckItem item = null;
						if (getCurrentItem.type == StorageType.TYPE_LOCAL) {
							// A missing local file is marked with id -1. An existing file is
							// updated only if MediaStore has a matching row; otherwise the stored
							// info is kept.
							if (!new File(FPath).exists()) {
								item = new CheckItem(-1, 0, 0, 0);
								RecentDBUtil.Recent.updateRecentInfo(this, item, FId);
							} else {
								item = checkLocal(FType, FName, FPath);
								if (item.itemExist == 1) {
									RecentDBUtil.Recent.updateRecentInfo(this, item, FId);
								}
							}
						} else if (getCurrentItem.type == StorageType.TYPE_CLOUD) {
							// A null result (null path or failed query) leaves the stored row
							// untouched.
							item = checkCloud(getCurrentItem, FPath);
							if (item != null) {
								RecentDBUtil.Recent.updateRecentInfo(this, item, FId);
							}
						}                       
						
					} else if (FType.equals(LocalType.TYPE_LOCAL_SD_CARD.toString()) 
							|| FType.equals(LocalType.TYPE_LOCAL_USB.toString()) ) {
						// An unresolved SD card or USB entry is kept but marked with id -1.
						CheckItem item = new CheckItem(-1, 0, 0, 0);
						RecentDBUtil.Recent.updateRecentInfo(this, item, FId);  
						
					} else if (FType.startsWith("com.melrolia.cloudagent2")) { //cloud item without a current item, delete it from database
						CheckItem item = new CheckItem(-1, 0, 0, 0);
						RecentDBUtil.Recent.updateRecentInfo(this, item, FId);  
						RecentDBUtil.Recent.deleteRecentInfo(this, FType, FName);
					}
					
					// Runs for every row, whichever branch was taken above.
					checkSdCardPath(FPath, FId);
					
					c.moveToNext();
				}
			}			
		} catch (Exception e) {
			// A failure mid-scan keeps the migration flag false so the next run retries it.
			updateSharedPreferenceValue = false;
			MyLog.custException(TAG, "", e);
		} finally {
			Utils.setSharedPreferenceValue(this, "RECENT_UPDATE_SDCARD_PATH", updateSharedPreferenceValue);
			// Observers are told to reload even when the scan failed part way.
			getContentResolver().notifyChange(RecentDBUtil.Recent.CONTENT_URI, null);
			if (c != null)
				c.close();
		}
	}
	
	/**
	 * Looks up the exact path in MediaStore external files and returns flag 1 with the first row
	 * whose _data equals fpath. With no match the flag stays 0, and the fields hold the last row
	 * read, or zero. Query errors are only logged.
	 */
	private CheckItem checkLocal(String ftype, String fname, String fpath) {
		long id = 0;
		long size = 0;
		long modifiedDate = 0;		
		int flag = 0; //the item is not in database

		Uri fileUri = Files.getContentUri("external");
		ContentResolver cr = getContentResolver();
		String[] proj = {Files.FileColumns._ID, Files.FileColumns.DATA, Files.FileColumns.SIZE, Files.FileColumns.DATE_MODIFIED};
		String[] selectionArgs = {fpath};
		
		Cursor existCursor = null;
		try {
			existCursor = cr.query(fileUri,
					proj, 
					Files.FileColumns.DATA + " = ? ",
					selectionArgs, 
					null);
			if (existCursor != null && existCursor.moveToFirst()) {
				while (! existCursor.isAfterLast()) {
					id = existCursor.getInt(existCursor.getColumnIndex(Files.FileColumns._ID));
					String path = existCursor.getString(existCursor.getColumnIndex(Files.FileColumns.DATA));
					size = existCursor.getLong(existCursor.getColumnIndex(Files.FileColumns.SIZE));
					modifiedDate = existCursor.getLong(existCursor.getColumnIndex(Files.FileColumns.DATE_MODIFIED));

					if (path.equals(fpath)) {
						flag = 1;
						break;
					}

					if (!existCursor.moveToNext())
						break;
				}
			}
		} catch (Exception e) {
		     Log.d(TAG, String.valueOf(e.getMessage()));
		} finally {
			if (existCursor != null) {
				existCursor.close();
			}
		}

		//Scale the local modified date up to 13 digits (milliseconds).
		int num = 13 - String.valueOf(modifiedDate).length();
		// For example 1500000000 has 10 digits, so num is 3 and the value becomes 1500000000000. A
		// stored 0 stays 0.
		if (num > 0) {
			modifiedDate = new Double(modifiedDate * (Math.pow(10, num))).longValue();
		}

		CheckItem item = new CheckItem(id, flag, size, modifiedDate);
		return item;
	}
	
	/**
	 * Same lookup as the local check, but against the cloud account's file URI. The date is
	 * returned without the 13-digit scaling.
	 */
	private CheckItem checkCloud(SpinnerListItem item, String fpath) {
		if (fpath == null) {
			return null;
		}

		if (item == null) {
			return null;
		}
		
		CloudAccountInfo accountInfo = item.cloudAccountInfo;
		Uri uri = accountInfo.getFileUri();
		ContentResolver cr = getContentResolver();
		String[] proj = {"_id", "_data", "_size", "date_modified"};
		String[] selectionArgs = {fpath};
		
		long id = 0;
		long size = 0;
		long modifiedDate = 0;		
		int flag = 0; //the item is not in database

		Cursor existCursor = null;
		try {  
			existCursor = cr.query(uri,
					proj, 
					"_data = ? ",   
					selectionArgs, 
					null);
			if (existCursor != null && existCursor.moveToFirst()) {
				while (! existCursor.isAfterLast()) {  
					id = existCursor.getInt(existCursor.getColumnIndex("_id"));
					String path = existCursor.getString(existCursor.getColumnIndex("_data"));
					size = existCursor.getLong(existCursor.getColumnIndex("_size"));
					modifiedDate = existCursor.getLong(existCursor.getColumnIndex("date_modified"));
					
					if (path.equals(fpath)) {
						flag = 1;
						break;
					}

					if (!existCursor.moveToNext())
						break;
				}
			}
		} catch (Exception e) {
			// query failures return no item so the stored info is kept
			MyLog.custException(TAG, "", e);
			return null;
		} finally {
			if (existCursor != null) {
				existCursor.close();
			}
		}
		
		CheckItem checkItem = new CheckItem(id, flag, size, modifiedDate);
		return checkItem;
	}
	
	/**
	 * Returns the path of the first removable volume that has a non-null UUID, or null if none
	 * does.
	 */
	private String getSdCardRootPath() {
        StorageManager storage = (StorageManager) getSystemService(STORAGE_SERVICE);
        StorageVolume[] volumeList = storage.getVolumeList();
        if (volumeList != null) {
            int num = volumeList.length;
            for (int i = 0; i < num; i++) {
                if (volumeList[i].isRemovable()) {  
                    if (volumeList[i].getUuid() != null) {
                	return volumeList[i].getPath();
            	    }
                }
            }
        }
		return null;
	}
	
	private void checkSdCardPath(String FPath, int FId) {
		// Skipped entirely once a previous run has stored the flag as true.
		if (Utils.getIsSDKVersionAboveMarshmallow()) {
			if (Utils.getSharedPreferenceValue(this, "RECENT_UPDATE_SDCARD_PATH", false)) {
				return;
			}
			
			if (FPath.startsWith("/storage/sdcard1")) {
				String sdCardRootPath = getSdCardRootPath();
				if (sdCardRootPath != null && ! sdCardRootPath.contains("/storage/sdcard1")) {
					// Only the leading prefix is replaced: /storage/sdcard1/DCIM/a.jpg with root
					// /storage/ABCD-1234 becomes /storage/ABCD-1234/DCIM/a.jpg.
					String path = FPath.replaceFirst("/storage/sdcard1", sdCardRootPath);
	                int success = RecentDBUtil.Recent.updateRecentPath(this, path, sdCardRootPath,  FId);
	                boolean issuccess = false;
	                if (success == 1) {
	                	issuccess = true;
	                } 
					// The AND makes any update that does not report exactly one row keep the flag
					// false for the rest of the run.
					updateSharedPreferenceValue = updateSharedPreferenceValue & issuccess;
				}
			}
		}
	}
	
	/**
	 * Result of a check. itemExist is 1 when a matching row was found, and an itemId of -1 marks
	 * an entry whose file is gone or whose source cannot be resolved.
	 */
	public class CheckItem {
		public long itemId;
		public long itemSize;
		public long itemDateModified;
		public int itemExist = 0; //represents the file does not exist in database 

		public CheckItem(long id, int exist, long modifedSize, long modifedDate) {
			itemId = id;
			itemExist = exist;
			itemSize = modifedSize;
			itemDateModified = modifedDate;
		}
	}
}
