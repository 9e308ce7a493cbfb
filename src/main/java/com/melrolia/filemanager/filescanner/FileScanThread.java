/*
 * Runs on its own looper thread and mirrors file-system changes into the external MediaStore files
 * table. A MSG_START_SCANFILES message makes runScan drain queued UpdateItem objects from
 * FileDataBase, sending folders through scanFolder and files into pending delete, insert or rename
 * work, then flushing those batches with provider deletes, bulk inserts and MediaScannerConnection
 * scans. The static flags gIsScanEnable, isNeedStopScan and isScanRunning are shared with callers,
 * so setScanEnbale can cancel a running pass, and most provider writes re-check isNeedStopScan
 * first. The handler is created in onLooperPrepared, so startFileScan reaches this thread only
 * after start() has got that far.
 */
package com.melrolia.filemanager.filescanner;

import android.annotation.SuppressLint;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore.Files;
import android.text.TextUtils;
import android.util.Log;

import com.melrolia.filemanager.FileOperator;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FileScanThread extends HandlerThread {
	private final static String TAG = "FileScanThread";
	public static final int MSG_START_SCANFILES = 1;
	
	/**
	 * Read by runScan on exit: isNeedStopScan is reset only while this is still true, so a
	 * disabled scanner leaves the stop flag set and later runs exit at once.
	 */
	public static boolean gIsScanEnable = true;
	/**
	 * Set by setScanEnbale while a pass runs; runScan's loops and the provider write helpers test
	 * it, so a running pass stops at its next check and skips its remaining writes.
	 */
	private static boolean isNeedStopScan = false;
	private static boolean isScanRunning = false;
	private static Handler mHandler = null;
	private static String FILE_FORMAT = "";
	/**
	 * Pending delete and scan batches are flushed once they grow past these sizes, that is, when
	 * the 101st path is added.
	 */
	private final int FILES_DELETE_COUNT = 100;
	private final int FILES_SCAN_COUNT = 100;
	private final Uri FILES_URI = Files.getContentUri("external");

	/**
	 * Work lists used only on the looper thread: paths awaiting a media scan, paths awaiting
	 * deletion, and empty folders awaiting a row.
	 */
	private List<String> mNeedScanFileList = new ArrayList<String>();
	private List<String> mDelList = new ArrayList<String>();
	private List<String> mNeedScanEmptyFolderList = new ArrayList<String>();
	/**
	 * Paths already handed to MediaScannerConnection and not yet reported back. Completion
	 * callbacks remove entries, so these two lists are only changed while holding the list's own
	 * lock.
	 */
	private List<String> mScanningFileList = new ArrayList<String>();
	private List<String> mScanningFolderList = new ArrayList<String>();
	
	private Context mContext;
	
	/**
	 * Disabling drops any queued start message and, if a pass is running, asks it to stop.
	 * Enabling clears the stop flag only when no pass is running, and a running pass clears it
	 * itself on exit.
	 */
	public static void setScanEnbale(boolean isEnable) {
		gIsScanEnable = isEnable;
		if (!gIsScanEnable) {
			if (mHandler != null) {
				mHandler.removeMessages(MSG_START_SCANFILES);
			}
			if (isScanRunning) {
				isNeedStopScan = true;
			}
		} else if (!isScanRunning) {
			isNeedStopScan = false;
		}
	}
	
	@SuppressLint("HandlerLeak")
	private void initHandler() {
		// Bound to this thread's looper, so runScan always executes on the scan thread. The field
		// is static, so startFileScan on any instance posts to the handler most recently created.
		mHandler = new Handler(getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_START_SCANFILES:
					runScan();
					break;
				default:
					break;
				}
			}
		};
	}
	
	private void initThreadValues() {
		initFileFormatValue();
		initHandler();
	}
	
	@Override
	protected void onLooperPrepared() {
		super.onLooperPrepared();
		MyLog.d(TAG, "onLooperPrepared");
		initThreadValues();
	}
	
	public FileScanThread(String name, Context context) {
		super(name);
		MyLog.d(TAG, "create FileScanThread");
		mContext = context;
	}
	
	/**
	 * The request is silently dropped when no handler has been created yet.
	 */
	public void startFileScan() {
		MyLog.d(TAG, "startFileScan");
		if (mHandler != null) {
			mHandler.sendEmptyMessage(MSG_START_SCANFILES);
		}
	}
	
	private void runScan() {
		// Below API 19 the queue is not processed here; Utils.sendScanBroadCastMounted is called
		// instead.
		if (Build.VERSION.SDK_INT >= 19) {
			isScanRunning = true;
			MyLog.d(TAG, "runScan");
			// Each pass drains everything queued so far, applies it and flushes the batches, then
			// loops to pick up items queued in the meantime. A drain that finds nothing ends the
			// run.
			while (!isNeedStopScan) {
				List<UpdateItem> items = new ArrayList<UpdateItem>();
				while (true) {
					// A null result marks the queue as empty for now.
					UpdateItem item = FileDataBase.pollItem();
					if (item == null) {
						break;
					} else {
						items.add(item);
					}
				}
				UpdateItem item = null;
				if (!items.isEmpty()) {
					Iterator<UpdateItem> it = items.iterator();
					while (it.hasNext()) {
						item = it.next();
						// Folder events of every type go to scanFolder, which acts only on DELETE
						// and INSERT, so a folder UPDATE does nothing.
						if (item.isDirectory) {
							scanFolder(item.path, item.dbOpType, item.isDirectory);
						} else {
							switch (item.dbOpType) {
							case DELETE:
								addItemToRemoveFileList(item.path);
								break;
							case INSERT:
								addItem2InsertFileList(item.path);
								break;
							case UPDATE:
								// an update is queued as the old item followed by the new one
								UpdateItem newItem = it.next();
								// Consuming the following item here keeps the loop from treating
								// the new path as a separate event.
								updateFileInDB(item.path, newItem.path);
								break;
							default:
								break;
							}
						}
					}
					// Checked before flushing, so a stop requested while items were processed
					// skips this pass's deletes, folder inserts and scans. The lists are then
					// cleared below.
					if (isNeedStopScan)
						break;
					// Flushes whatever the batches still hold after processing, since the add
					// helpers flush only when a size limit is passed.
					removeFileListInDB();
					insertEmptyFolders2DB();
					scanFiles2DB();
				} else {
					break;
				}
			}
			// A cancelled run discards the pending lists and the in-flight tracking lists, so the
			// next run starts empty.
			if (isNeedStopScan) {
				clearScanDataList();
			}
			// While scanning is still enabled, the stop request is consumed here; otherwise it
			// stays set.
			if (gIsScanEnable)
				isNeedStopScan = false;
			isScanRunning = false;
		} else {
			Utils.sendScanBroadCastMounted(mContext);
		}
	}

	/**
	 * FORMAT is read by reflection from MediaStore.Files.FileColumns and cached in the static
	 * FILE_FORMAT. If the lookup fails, the field stays empty and the next looper start tries
	 * again.
	 */
	private void initFileFormatValue() {
		if (TextUtils.isEmpty(FILE_FORMAT)) {
			try {
				Class<Files.FileColumns> classobj = Files.FileColumns.class;
				Field field = classobj.getDeclaredField("FORMAT");
				FILE_FORMAT = (String) field.get(Files.FileColumns.class);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the _ID of the row whose DATA equals path, or -1 when no row matches or the query
	 * throws.
	 */
	private long getIdFromPath(String path) {
		long id = -1;

		String[] projection = new String[] { Files.FileColumns._ID };
		final Uri getFromPathUri = FILES_URI;
		Cursor cursor = null;
		String selection = Files.FileColumns.DATA + " = ?";
		String[] selectionArgs = new String[] { path };
		try {
			cursor = mContext.getContentResolver().query(getFromPathUri, projection, selection, selectionArgs, null);
			// If several rows share the path, only the first one returned is used.
			if (cursor != null && cursor.moveToFirst()) {
				id = cursor.getLong(cursor.getColumnIndex(Files.FileColumns._ID));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return id;
	}

	/**
	 * Deletes every row whose PARENT is id and then, unless a stop was requested, the row for id
	 * itself; negative ids are ignored. Only direct children match, which is why
	 * removeItemInDB_Recursive visits deeper levels before calling this.
	 */
	private void removeSubItemsInDB(long id) {
		if (id < 0) {
			return;
		}

		String where = Files.FileColumns.PARENT + " = ?";
		String[] selectionArgs = new String[] { Long.toString(id) };

		ContentProviderClient cpClient = mContext.getContentResolver().acquireContentProviderClient(FILES_URI);
		if (cpClient != null) {
			try {
				Log.d(TAG, "removeSubItemsInDB-->FILES_URI=" + FILES_URI + " where=" + where + " selection=" + selectionArgs);
				int count = cpClient.delete(FILES_URI, where, selectionArgs);

				if (!isNeedStopScan) {
					cpClient.delete(FILES_URI, Files.FileColumns._ID + " = ?", new String[] { Long.toString(id) });
				}
				MyLog.d(TAG, "delete:" + "[" + count + "]" + " in DB");
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			cpClient.release();
		} else {
			MyLog.e(TAG, "Not exist this uri");
		}
	}

	/**
	 * Depth-first: child rows are visited before the item, so nested folders are handled
	 * bottom-up. A folder missing on disk has its child rows and its own row deleted at once. A
	 * missing file is batched into mDelList. For a folder that still exists, only its vanished
	 * direct files are batched.
	 */
	private void removeItemInDB_Recursive(DB_Item item) {
		if (item.id < 0)
			return;
		boolean isExist = false;
		File f = new File(item.path);
		if (f.exists()) {
			isExist = true;
		}
		if (item.isDir) {
			List<DB_Item> subItems = getSubItems(item.id);
			if (subItems != null && !subItems.isEmpty()) {
				for (DB_Item loopitem : subItems) {
					removeItemInDB_Recursive(loopitem);
				}
			}
		}
		if (!isExist) {
			if (item.isDir) {
				removeSubItemsInDB(item.id);
			} else {
				addItemToRemoveFileList(item.path);
			}
		} else {
			if (item.isDir) {
				List<DB_Item> subItems = getSubFilesInDB(item.id);
				for (DB_Item fileItem : subItems) {
					File file = new File(fileItem.path);
					if (!file.exists()) {
						addItemToRemoveFileList(fileItem.path);
					}
				}
			}
		}
	}

	/**
	 * Returns the children of parent whose format is not the folder (MTP association) format, so
	 * isDir is false for every result. Gives an empty list when there are no rows or the query
	 * throws.
	 */
	private List<DB_Item> getSubFilesInDB(long parent) {
		List<DB_Item> itemList = new ArrayList<DB_Item>();

		String[] projection = new String[] { Files.FileColumns._ID, Files.FileColumns.DATA, FILE_FORMAT };
		final Uri getFilesUri = FILES_URI;
		Cursor cursor = null;
		String selection = Files.FileColumns.PARENT + " = ?" + " AND " + FILE_FORMAT + " != ?";
		String[] selectionArgs = new String[] { Long.toString(parent), Long.toString(MtpConstants.FORMAT_ASSOCIATION) };
		try {
			cursor = mContext.getContentResolver().query(getFilesUri, projection, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				while (true) {
					if (cursor.isAfterLast()) {
						break;
					}
					long id = cursor.getLong(cursor.getColumnIndex(Files.FileColumns._ID));
					String path = cursor.getString(cursor.getColumnIndex(Files.FileColumns.DATA));
					int format = cursor.getInt(cursor.getColumnIndex(FILE_FORMAT));
					itemList.add(new DB_Item((format == MtpConstants.FORMAT_ASSOCIATION), id, path));

					if (!cursor.moveToNext()) {
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return itemList;
	}

	/**
	 * Same query as getSubFilesInDB without the format filter. Folders are included and flagged as
	 * directories.
	 */
	private List<DB_Item> getSubItems(long parent) {
		List<DB_Item> itemList = new ArrayList<DB_Item>();

		String[] projection = new String[] { Files.FileColumns._ID, Files.FileColumns.DATA, FILE_FORMAT };
		final Uri getFilesUri = FILES_URI;
		Cursor cursor = null;
		String selection = Files.FileColumns.PARENT + " = ?";
		String[] selectionArgs = new String[] { Long.toString(parent) };
		try {
			cursor = mContext.getContentResolver().query(getFilesUri, projection, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				while (true) {
					if (cursor.isAfterLast()) {
						break;
					}
					long id = cursor.getLong(cursor.getColumnIndex(Files.FileColumns._ID));
					String path = cursor.getString(cursor.getColumnIndex(Files.FileColumns.DATA));
					int format = cursor.getInt(cursor.getColumnIndex(FILE_FORMAT));
					itemList.add(new DB_Item((format == MtpConstants.FORMAT_ASSOCIATION), id, path));

					if (!cursor.moveToNext()) {
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return itemList;
	}

	/**
	 * Recursively queues every file under a folder for scanning. A folder whose listFiles is empty
	 * or null is queued for a folder-row insert instead.
	 */
	private void insertItems2DB(String path, boolean isDir) {
		if (!isDir) {
			addItem2InsertFileList(path);
		} else {
			File file = new File(path);
			File[] children = file.listFiles();
			if (children != null && children.length != 0) {
				for (File f : children) {
					if (f.isDirectory()) {
						insertItems2DB(f.getAbsolutePath(), true);
					} else {
						addItem2InsertFileList(f.getAbsolutePath());
					}
				}
			} else {
				addItem2InsertFolderList(path);
			}
		}
	}

	/**
	 * Snapshot of one MediaStore row: its _ID, its DATA path, and whether its format marks a
	 * folder.
	 */
	class DB_Item {
		boolean isDir;
		long id;
		String path;

		public DB_Item(boolean isDir, long id, String path) {
			this.isDir = isDir;
			this.id = id;
			this.path = path;
		}
	}

	/**
	 * DELETE removes the folder's rows only when a row was found. INSERT reconciles an existing
	 * row's children through checkFolder, or queues the whole tree when the lookup returned -1.
	 */
	private void scanFolder(String path, UpdateItem.DbOpType dbOpType, boolean isDirectory) {
		MyLog.d(TAG, "scanFolder-path:" + "[" + path + "]" + " removed:[" + dbOpType + "]");
		long id = -1;

		id = getIdFromPath(path);

		switch (dbOpType) {
		case DELETE:
			if (id != -1) {
				removeItemInDB_Recursive(new DB_Item(isDirectory, id, path));
			}
			break;
		case INSERT:
			if (id > 0) {
				checkFolder(path, id);
			} else {
				insertItems2DB(path, isDirectory);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Flushing when the 101st path arrives keeps each DATA IN (...) delete to at most 101 paths.
	 */
	private void addItemToRemoveFileList(final String path) {
		mDelList.add(path);
		if (mDelList.size() > FILES_DELETE_COUNT) {
			removeFileListInDB();
		}
	}

	/**
	 * Rewrites the row matching oldpath with newpath, and the new file name as title and display
	 * name, so the row keeps its _ID. Nothing is written once a stop is requested.
	 */
	private void updateFileInDB(final String oldpath, final String newpath) {
		ContentValues values = new ContentValues();
		File file = new File(newpath);
		values.put(Files.FileColumns.DATA, newpath);
		values.put(Files.FileColumns.TITLE, file.getName());
		values.put(Files.FileColumns.DISPLAY_NAME, file.getName());
		
		ContentProviderClient cpClient = mContext.getContentResolver().acquireContentProviderClient(FILES_URI);
		if (cpClient != null) {
			try {
				if (!isNeedStopScan) {
					String valueArray = Utils.getDBString(oldpath);
					String where = "_data" + " = " + valueArray;
					int count = cpClient.update(FILES_URI, values, where, null);
					Log.d(TAG, "update database " + count);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			MyLog.d(TAG, "removed [" + mDelList.size() + "]");
			cpClient.release();
		}
	}

	/**
	 * Deletes all batched paths in one DATA IN (...) statement. mDelList is emptied even when the
	 * delete was skipped for a stop or no provider client was available.
	 */
	private void removeFileListInDB() {
		if (!mDelList.isEmpty()) {
			MyLog.d(TAG, "removeFileListInDB:" + "[" + mDelList.size() + "]");
			String valueArray = "";
			for (String pathInDB : mDelList) {
				if (valueArray == "") {
					valueArray += Utils.getDBString(pathInDB);
				} else {
					valueArray += ", " + Utils.getDBString(pathInDB);
				}
			}
			String where = Files.FileColumns.DATA + " In (" + valueArray + ")";

			ContentProviderClient cpClient = mContext.getContentResolver().acquireContentProviderClient(FILES_URI);
			if (cpClient != null) {
				try {
					if (!isNeedStopScan) {
						cpClient.delete(FILES_URI, where, null);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				MyLog.d(TAG, "removed [" + mDelList.size() + "]");
				cpClient.release();
			}
			mDelList.clear();
		}
	}

    private void addItem2InsertFileList(final String path) {
        if (!mNeedScanFileList.contains(path)) {
			mNeedScanFileList.add(path);
			if (mNeedScanFileList.size() > FILES_SCAN_COUNT) {
				scanFiles2DB();
			}
        }
    }
    
	private void addItem2InsertFolderList(final String path) {
		if (!mNeedScanEmptyFolderList.contains(path)) {
			mNeedScanEmptyFolderList.add(path);
		}
	}
	
	/**
	 * Bulk inserts one folder row per path with the association format, media type 0, size 0, and
	 * modification time converted from milliseconds to seconds (12345678 ms becomes 12345). Unless
	 * a stop was requested, the paths are then released from mScanningFolderList.
	 */
	private void insertFolders2DB(List<String> folderList) {
		if (!folderList.isEmpty()) {
			MyLog.d(TAG, "insertFolders2DB:" + "[" + folderList.size() + "]");
		
			ContentValues[] cvs = new ContentValues[folderList.size()];
			int i = 0;
			for (String path : folderList) {
				ContentValues values = new ContentValues();
				File file = new File(path);
				values.put(FILE_FORMAT, MtpConstants.FORMAT_ASSOCIATION);
				values.put(Files.FileColumns.MEDIA_TYPE, 0);
				values.put(Files.FileColumns.DATA, path);
				values.put(Files.FileColumns.TITLE, file.getName());
				values.put(Files.FileColumns.DATE_MODIFIED, file.lastModified() / 1000);
				values.put(Files.FileColumns.SIZE, 0);
				
				cvs[i++] = values;
			}
			ContentProviderClient cpClient = mContext.getContentResolver().acquireContentProviderClient(FILES_URI);
			if (cpClient != null) {
				try {
					if (!isNeedStopScan) {
						cpClient.bulkInsert(FILES_URI, cvs);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				MyLog.d(TAG, "insert" + " [" + i + "]" + " folders!");
				cpClient.release();
			}
			if (!isNeedStopScan) {
				removeItemsSynchronized(mScanningFolderList, folderList);
			}
		}
	}
	
	/**
	 * Folders are handed to the media scanner asynchronously. Each completion releases the path
	 * from mScanningFolderList and, when a row was created, sets its format and media type so it
	 * is stored as a folder.
	 */
	private void scanFolders2DB(List<String> folderList) {
		if (!folderList.isEmpty()) {
			MyLog.d(TAG, "scanFolders2DB--->" + "[" + folderList.size() + "]");
			String[] scanList = new String[folderList.size()];
			folderList.toArray(scanList);
			if (!isNeedStopScan) {
				MediaScannerConnection.scanFile(mContext, scanList, null,
						new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path, Uri uri) {
								removeItemSynchronized(mScanningFolderList, path);
								if (uri != null && mContext != null) {
									ContentValues values = new ContentValues();
									values.put(FILE_FORMAT, MtpConstants.FORMAT_ASSOCIATION);
									values.put(Files.FileColumns.MEDIA_TYPE, 0);
									mContext.getContentResolver().update(uri, values, null, null);
								}
							}
						});
			}
		}
	}
	
	/**
	 * Pending empty folders whose name contains a dot (for example my.album) go to the media
	 * scanner, and the rest (for example Music) are bulk inserted. Folders already in flight or
	 * gone from disk are skipped, and each chosen folder is marked in mScanningFolderList before
	 * its write starts.
	 */
	private void insertEmptyFolders2DB() {
		List<String> insertFolderList = new ArrayList<String>();
		List<String> scanFolderList = new ArrayList<String>();
		if (!mNeedScanEmptyFolderList.isEmpty()) {
			while (!mNeedScanEmptyFolderList.isEmpty() && !isNeedStopScan) {
				String folder = mNeedScanEmptyFolderList.remove(0);
				boolean isScanning;
				synchronized (mScanningFolderList) {
					isScanning = mScanningFolderList.contains(folder);
				}
				if (isScanning)
					continue;
				File file = new File(folder);
				if (!file.exists())
					continue;
				addItemSynchronized(mScanningFolderList, folder);
				String suffix = file.getName();
				if (suffix.contains(".")) {
					scanFolderList.add(folder);
				} else {
					insertFolderList.add(folder);
				}
			}
		}
		insertFolders2DB(insertFolderList);
		scanFolders2DB(scanFolderList);
	}
	
	/**
	 * Drains mNeedScanFileList into one MediaScannerConnection request. Paths are marked in
	 * mScanningFileList before the request and unmarked in its callback, so the plain branch skips
	 * files the scanner has not finished.
	 */
	private void scanFiles2DB() {
		if (!mNeedScanFileList.isEmpty()) {
			List<String> tmpList = new ArrayList<String>();
			while (!mNeedScanFileList.isEmpty()) {
				String fullPath = mNeedScanFileList.remove(0);
				try {
					// Taken when the current spinner item needs an SD card URI. This branch skips
					// the in-flight and existence checks of the other branch.
					if (FileOperator.getIsNeedSdCardUri(SpinnerList.getCurrentSpinnerItem())) {
						// scan every file in the parent folder that shares this file's base name
						int p = fullPath.lastIndexOf("/");
						int dot = fullPath.lastIndexOf(".");
						boolean hasExt = dot > p + 1;
						// For /sdcard/a/photo.jpg, s is /sdcard/a/photo. and matches both
						// photo.jpg and photo.png. For /sdcard/a/.nomedia the dot directly follows
						// the slash, so hasExt is false and only the exact path matches.
						String s = hasExt ? fullPath.substring(0, dot + 1) : fullPath;
						String parentFile = fullPath.substring(0, p);
						File file = new File(parentFile);
						File[] files = file.listFiles();
						// A parent that cannot be listed yields no paths for this entry.
						if (files == null)
							files = new File[0];
						for (File f : files) {
							if (hasExt ? f.getAbsolutePath().startsWith(s) : f.getAbsolutePath().equals(s)) {
								tmpList.add(f.getAbsolutePath());
							}
						}
					} else {
						boolean isScanning;
						synchronized (mScanningFileList) {
							isScanning = mScanningFileList.contains(fullPath);
						}
						if (!isScanning) {
							File file = new File(fullPath);
							if (!file.exists())
								continue;
							tmpList.add(fullPath);
						}
					}
				} catch (IllegalStateException e) {
					// Only this path is dropped; the loop goes on with the remaining queued paths.
					Log.e(TAG, "IllegalStateException scanFiles2DB " + "getCurrentSpinnerItem is -1");
				}
			}
			if (!tmpList.isEmpty()) {
				String[] scanList = new String[tmpList.size()];
				tmpList.toArray(scanList);
				addItemsSynchronized(mScanningFileList, tmpList);
				MyLog.d(TAG, "scanFiles2DB--->" + "[" + scanList.length + "]");
				if (!isNeedStopScan) {
					MediaScannerConnection.scanFile(mContext, scanList, null,
							new MediaScannerConnection.OnScanCompletedListener() {
								public void onScanCompleted(String path, Uri uri) {
									removeItemSynchronized(mScanningFileList, path);
								}
							});
				}
			}
		}
	}
	
	/**
	 * Brings a folder's rows in line with the disk. A folder missing on disk is removed
	 * recursively, and a folder without a row is queued whole. For an existing row, child rows
	 * with no file are deleted, and on-disk children with no row are queued or, for subfolders,
	 * reconciled.
	 */
	private void checkFolder(String path, long folderID) {
		// param check
		if (TextUtils.isEmpty(path))
			return;

		File folder = new File(path);
		// not a folder
		if (folder.exists() && !folder.isDirectory())
			return;

		// folder does not exist, try to remove it in DB
		if (!folder.exists()) {
			if (folderID > 0) {
				removeItemInDB_Recursive(new DB_Item(true, folderID, path));
			}
			return;
		}

		// folder exists
		// folder does not in DB, insert item
		if (folderID <= 0) {
			insertItems2DB(path, folder.isDirectory());
			return;
		}

		// folder exists and in DB, check sub items.
		File[] children = folder.listFiles();
		// folder is empty now, remove sub items in DB
		if (children == null || children.length == 0) {
			// An empty or unlistable folder goes through the recursive removal, which deletes the
			// child rows whose paths no longer exist.
			removeItemInDB_Recursive(new DB_Item(true, folderID, path));
			return;
		}
		// folder is not empty now, select sub items from DB
		// order by string. sub items in DB and array contents should in the
		// same order
		List<String> pathList = new ArrayList<String>();
		for (File subF : children) {
			pathList.add(subF.getAbsolutePath());
		}
		String[] projection = new String[] { Files.FileColumns._ID, Files.FileColumns.DATA, FILE_FORMAT };
		final Uri getFilesUri = FILES_URI;
		Cursor cursor = null;
		String selection = Files.FileColumns.PARENT + " = ?";
		String[] selectionArgs = new String[] { Long.toString(folderID) };
		String sortOrder = Files.FileColumns.DATA + " ASC";
		List<DB_Item> deleteList = new ArrayList<DB_Item>();
		try {
			// Each DB child found in pathList is struck from it, so afterwards pathList holds only
			// on-disk paths without rows, and deleteList holds only rows without files. With disk
			// {a, b} and DB {b, c}, c is deleted and a is queued for insertion.
			Collections.sort(pathList, null);
			cursor = mContext.getContentResolver().query(getFilesUri, projection, selection, selectionArgs, sortOrder);
			if (cursor != null && cursor.moveToFirst()) {
				// sub items in DB are in the same order with array contents
				boolean isFound = false;
				while (true) {
					if (cursor.isAfterLast()) {
						break;
					}
					isFound = false;
					long id = cursor.getLong(0);
					String path_DB = cursor.getString(1);
					int format = cursor.getInt(2);

					if (pathList.isEmpty()) {
						deleteList.add(new DB_Item((format == MtpConstants.FORMAT_ASSOCIATION), id, path_DB));
					} else {
						for (String pathArray : pathList) {
							if (path_DB.equals(pathArray)) {// found in folder item array, operate next item in array
								isFound = true;
								break;
							}
						}
						if (isFound) {// found. remove
							pathList.remove(path_DB);
						}else{// not found. add to delete list
							deleteList.add(new DB_Item((format == MtpConstants.FORMAT_ASSOCIATION), id, path_DB));
						}
					}
					if (!cursor.moveToNext()) {
						break;
					}
				}
			}
		} catch (Exception e) {
			// query failed, go on with the items collected so far
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// Folder rows are removed recursively, and file rows join the batched delete.
		if (!deleteList.isEmpty()) {
			while (!deleteList.isEmpty()) {
				DB_Item dbItem = deleteList.remove(0);
				if (dbItem.isDir) {
					removeItemInDB_Recursive(dbItem);
				} else {
					addItemToRemoveFileList(dbItem.path);
				}
			}
		}

		// Remaining paths have no row under this folder. Subfolders go back through scanFolder as
		// INSERT events, and files are queued for scanning.
		if (!pathList.isEmpty()) {
			while (!pathList.isEmpty()) {
				String path_Array = pathList.remove(0);
				File file = new File(path_Array);
				if (file.isDirectory()) {
					scanFolder(path_Array, UpdateItem.DbOpType.INSERT, true);
				} else {
					addItem2InsertFileList(path_Array);
				}
			}
		}
	}

	/**
	 * Called only after a cancelled run. The in-flight lists are cleared under their locks because
	 * scanner callbacks may still remove from them.
	 */
	private void clearScanDataList() {
		mNeedScanFileList.clear();
		mNeedScanEmptyFolderList.clear();
		clearListSynchronized(mScanningFileList);
		clearListSynchronized(mScanningFolderList);
	}
	
	/**
	 * These helpers lock on the list itself, the same monitor insertEmptyFolders2DB and
	 * scanFiles2DB hold for their contains checks.
	 */
	private <T> boolean addItemSynchronized(List<T> list, T item) {
		boolean ret = false;
		synchronized (list) {
			ret = list.add(item);
		}
		return ret;
	}
	
	private <T> boolean addItemsSynchronized(List<T> list, List<T> items) {
		boolean ret = false;
		synchronized (list) {
			ret = list.addAll(items);
		}
		return ret;
	}
	
	/**
	 * Removes one occurrence and returns false when the item is absent.
	 */
	private <T> boolean removeItemSynchronized(List<T> list, Object item) {
		boolean ret = false;
		synchronized (list) {
			if (list.contains(item)) {
				ret = list.remove(item);
			}
		}
		return ret;
	}
	
	private <T> void clearListSynchronized(List<T> list) {
		synchronized (list) {
			list.clear();
		}
	}
	
	private <T> boolean removeItemsSynchronized(List<T> list, List<T> items) {
		boolean ret = false;
		synchronized (list) {
			ret = list.removeAll(items);
		}
		return ret;
	}
}
