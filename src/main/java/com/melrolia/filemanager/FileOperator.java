/*
 * Carries out the file actions of a file browser. It fills MediaStore ids, media types and MIME
 * types into listed FihFile items, opens and shares files through intents, sets ringtones,
 * renames, creates folders, zips and unzips, and copies, moves and deletes trees. Writes go
 * through java.io.File, or through a DocumentFile tree the user granted when getIsNeedSdCardUri
 * says the volume needs one. Copy, move and delete run in AsyncTasks that read the shared
 * mCurFileNameList, so copyFileList must fill it before PasteThread, and each task clears it when
 * done. Task constructors set a static busy flag and onPostExecute clears it; the public entry
 * points refuse to start while it is set, and per-item steps poll a static cancel flag that
 * ProcessCancelHander sets on message 4352.
 */
package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaMetadataRetriever;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.melrolia.ScoringMech.ScoringMech;
import com.melrolia.filemanager.data.SelectPathSpinnerList;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.filescanner.FileDataBase;
import com.melrolia.filemanager.filescanner.UpdateItem;
import com.melrolia.filemanager.mimetype.MimeTypeMap;
import com.melrolia.filemanager.provider.ApksProvider;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.CustFileColumns;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.FileUtils;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;
import com.melrolia.zip.ZipHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class FileOperator {
	/**
	 * Result codes of makeDir, CopyFile_Nonrecursive, CopyFile and MoveFile; PasteAsyncTask keeps
	 * the last one in m_iResult and onPostExecute turns it into a toast. Code 3 is used both for a
	 * destination inside the selection and, in makeDir, for a name that is too long.
	 */
	private final int FILE_OPERATION_SUCCESS = 0;
	private final int FILE_OPERATION_FAILED = 1;
	private final int FILE_OPERATION_WRONG_PARAMETER = 2;
	private final int FILE_OPERATION_FAILED_ORG_PATH = 3;
	private final int FILE_OPERATION_FAILED_CANCEL = 4;
	private final int FILE_OPERATION_FAILED_NO_SPACE = 5;
	private final int FILE_OPERATION_FAILED_ILLEGAL_CHARACTER = 6;
	private final int FILE_OPERATION_FAILED_DOCUMENTFILE_NOT_FIND = 7;
	private final static String TAG = "FileOperator";
	private static final boolean DEBUG = true;
	/**
	 * Read by worker threads and written from the UI thread by ProcessCancelHander, hence
	 * volatile. Each task constructor resets it to false, and each onPostExecute resets it again
	 * after choosing its toast.
	 */
	private static volatile boolean isOperationCanceled;
	/**
	 * Searched for in copy exception messages to pick codes 5 and 6. The test is indexOf > 0, so
	 * the text only counts when something precedes it: "write failed: No space left on device"
	 * finds it at index 14 and gives code 5.
	 */
	private static final String NO_SPACE_LEFT_MESSAGE = "No space left on device";
	private static final String INVALID_ARGUMENT_MESSAGE = "Invalid argument";
	/**
	 * Byte-length limit for the parent path in createFolder; the folder name itself is limited to
	 * 255 bytes there.
	 */
	public static final int MAX_DIR_LENGTH = 1000;
	public static final int MENU_SETALARM = 10;
	public static final int MENU_SETCONTRACT = 11;
	public static final int MENU_SETRINGTONE = 9;
	/**
	 * Paths the running paste or delete task works on. copyFileList and clear change it under its
	 * own lock and the DeleteAsyncTask constructor refills it, while the tasks read it from their
	 * worker thread without locking, so it must stay unchanged while a task runs.
	 */
	private ArrayList<String> mCurFileNameList = new ArrayList<String>();
	private Context mContext;
	/**
	 * Set through SetMove and reset to false when a paste task finishes.
	 */
	private boolean mMoving;
	/**
	 * File name of the first item a paste produced, sent as the object of message 0 on success.
	 */
	private String mNewFileName;
	/**
	 * Passed to every progress dialog so its cancel action reaches the worker; a message with what
	 * 4352 sets the static cancel flag. Created in a static initializer with the no-argument
	 * Handler constructor, it binds to the Looper of the thread that first loads FileOperator,
	 * which therefore must have a Looper.
	 */
	@SuppressLint("HandlerLeak") 
	public static Handler mProcessCancelHandler = new ProcessCancelHander();
	/**
	 * Past this depth CopyFile, DeleteFile and DeleteDocumentFile hand the rest of the subtree to
	 * the stack-based versions, which add no further call frames however deep the tree goes.
	 */
	private static final int MAX_RECURSIVE_DEPTH = 20; 
	private volatile boolean stop;
	/**
	 * Applied by the recursive CopyFile overloads when listing folders; with null every entry is
	 * listed. CopyFile_Nonrecursive lists without it.
	 */
	private FilenameFilter mFilter;
	/**
	 * Projection of setContactRingtone, which reads column 0, the audio _ID, as a string.
	 */
	public static final String[] mColumns = { MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, };
	private Handler mUpdateHandler = null;
	/**
	 * Set in the task constructors and cleared in their onPostExecute; PasteThread,
	 * DeleteAsyncThread, zip and unzip check it and show a toast instead of starting while it is
	 * set.
	 */
	private static boolean gIsFileSystemBusy = false;
	/**
	 * Percent-encoded form of "/" as it appears inside document tree URIs.
	 */
	public static String SdCardUriSplit = "%2F";

	public FileOperator(Context context) {
		mContext = context;		
	}

	public void setUpdateHandler(Handler handler) {
		mUpdateHandler = handler;		
	}
	
	public void setFilenameFilter(FilenameFilter f) {
		mFilter = f;
	}
		
	/**
	 * Builds the selection for MediaStore Files rows that are direct children of path. A volume
	 * mount point is matched as rows with PARENT 0 whose DATA fits the pattern
	 * Utils.getDBStringWithLike builds from the path; any other folder is first looked up by exact
	 * DATA to get its _id, and its children are the rows with that PARENT. Where a format column
	 * exists, rows of the MTP association format, the format used for folders, are left out.
	 * Returns "" for a null path or context, a folder without a row, or a failed query.
	 */
	private String getQueryWhereStr(String path) {
		String strWhere = "";
		if (null == path) return strWhere;		
		if (null == mContext ) return strWhere;	
		if (StorageVolumeUtil.isMountPoint(path)) { 
			strWhere = MediaStore.Files.FileColumns.PARENT + " == " + 0;
			String formatColumn = Utils.getFilesFileFormatColumn();
			if (!TextUtils.isEmpty(formatColumn)) {
				strWhere += " AND "+formatColumn + " != " + MtpConstants.FORMAT_ASSOCIATION;
			}
			strWhere += " AND "+ MediaStore.Files.FileColumns.DATA
					+ Utils.getDBStringWithLike(path);
		} else {
			ContentResolver cr = mContext.getContentResolver();
			String selection = MediaStore.Files.FileColumns.DATA + " == "
					+ Utils.getDBString(path);		
			String[] projection = {
					MediaStore.Files.FileColumns._ID,
				        };
			Uri uri = MediaStore.Files.getContentUri("external");
			Cursor c = null;
			// A failed query is only logged, leaving the empty selection that callers read as
			// nothing to match.
			try {
				c = cr.query(uri, projection, selection, null, null);
				if (null != c) {
					if (c.moveToFirst()) {
						long id = c.getLong(c
								.getColumnIndex(MediaStore.Files.FileColumns._ID));
						strWhere = MediaStore.Files.FileColumns.PARENT + " == " + id;
						String formatColumn = Utils.getFilesFileFormatColumn();
						if (!TextUtils.isEmpty(formatColumn)) {
							strWhere += " AND "+formatColumn + " != " + MtpConstants.FORMAT_ASSOCIATION;
						}
					}
				}
			} catch (Exception e) {
				MyLog.custException(TAG, "", e);
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return strWhere;
	}

	/**
	 * Like setFileArrayFileColumns, but only files that pass a filter survive. Afterwards the list
	 * holds the folders, then each file whose MediaStore row has MIME type strNeedMimeType or,
	 * when that is empty, media type iNeedMediaType. Files without a row or failing the filter are
	 * dropped, since unmatched items are never put back. Example with an empty MIME filter and
	 * iNeedMediaType 2: a.mp3 whose row has media type 2 stays, b.txt whose row has media type 0
	 * is removed.
	 */
	public void setFileArrayFileColumnsWithType(String strParentFilePath,
			List<FihFile> lsCurFileArray, int iNeedMediaType,
			String strNeedMimeType) {
		ArrayList<FihFile> tmpFihFileList = null;
		CustFileColumns tmpCfc = new CustFileColumns();
		Cursor cursor = null;
		int i = 0, j = 0;
		String strMIMEType = "";
		int iMediaType = 0;
		String strPath = "";

		if (null == strParentFilePath) {
			return;
		}
		if (lsCurFileArray.isEmpty()) {
			return;
		}
		MyLog.d("FILE_MIMETYPE", "setFileArrayFileColumns:[" + strParentFilePath+ "]");
		ContentResolver cr = mContext.getContentResolver();
		String strWhere = getQueryWhereStr(strParentFilePath);
		tmpFihFileList = new ArrayList<FihFile>(lsCurFileArray);
		// The list is rebuilt from scratch: folders first, then matches in the cursor's DATA
		// order.
		lsCurFileArray.clear();
		// Walking backwards lets remove(j) take an item without shifting indices still to be
		// visited; the folders end up in reverse of their original order.
		for (j = tmpFihFileList.size() - 1; j >= 0; j--) {
			if (tmpFihFileList.get(j).mIsFolder) {
				lsCurFileArray.add(tmpFihFileList.remove(j));
			}
		}
		if (!tmpFihFileList.isEmpty()) {
			Collections.sort(tmpFihFileList, sortFihFileByName);
			// Without a selection, as for a folder MediaStore has no row for, only the folders
			// remain in the list.
			if ((null == strWhere) || (TextUtils.isEmpty(strWhere)))
				return;
			String[] projection = {

					MediaStore.Files.FileColumns._ID,
					MediaStore.Files.FileColumns.DATA,
					MediaStore.Files.FileColumns.MEDIA_TYPE,
					MediaStore.Files.FileColumns.MIME_TYPE, };
			Uri uri = MediaStore.Files.getContentUri("external");
			try {
				cursor = cr.query(uri, projection, strWhere, null,
						MediaStore.Files.FileColumns.DATA + " ASC");
				tmpCfc.mFileID = 0;
				if (cursor != null && cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						tmpCfc.mFileID = cursor
						.getLong(cursor
								.getColumnIndex(MediaStore.Files.FileColumns._ID));
						iMediaType = cursor
								.getInt(cursor
										.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
						strMIMEType = cursor
								.getString(cursor
										.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
						strPath = cursor
								.getString(cursor
										.getColumnIndex(MediaStore.Files.FileColumns.DATA));
						// Linear search by full path. A matched file leaves the pending list and
						// the search stops, so each file is matched once and the list shrinks as
						// rows are read.
						for (i = 0; i < tmpFihFileList.size(); i++) {
							if (strPath.equals(tmpFihFileList.get(i).mPath)) {
								if (tmpFihFileList.get(i).mIsFolder) {
									tmpFihFileList.get(i).mCustFileColumns.mFileID = tmpCfc.mFileID;
									tmpFihFileList
											.get(i).mCustFileColumns.mMediaType = iMediaType;
									tmpFihFileList
											.get(i).mCustFileColumns.mMIMEType = strMIMEType;
									lsCurFileArray.add(tmpFihFileList.remove(i));
								} else {
									// A non-empty MIME filter takes precedence; the media type is
									// then not compared at all.
									if (!TextUtils.isEmpty(strNeedMimeType)) {
										if (!TextUtils.isEmpty(strMIMEType)
												&& (strNeedMimeType
														.equals(strMIMEType))) {
											tmpFihFileList.get(i).mCustFileColumns.mFileID = tmpCfc.mFileID;
											tmpFihFileList
													.get(i).mCustFileColumns.mMediaType = iMediaType;
											tmpFihFileList
													.get(i).mCustFileColumns.mMIMEType = strMIMEType;
											lsCurFileArray.add(tmpFihFileList.remove(i));	
										}
									} else if (iNeedMediaType == iMediaType) {
										tmpFihFileList.get(i).mCustFileColumns.mFileID = tmpCfc.mFileID;
										tmpFihFileList
												.get(i).mCustFileColumns.mMediaType = iMediaType;
										tmpFihFileList
												.get(i).mCustFileColumns.mMIMEType = strMIMEType;
										lsCurFileArray.add(tmpFihFileList.remove(i));										
									}
								}
								break;
							}
						}
						// Stops reading rows once every file has been matched.
						if (tmpFihFileList.isEmpty())
							break;
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
				// Any failure, including a row whose DATA is null, ends the scan with the matches
				// made so far; files still pending are dropped.
				MyLog.custException(TAG, "", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	public void setFileArrayFileColumns(String strParentFilePath, List<FihFile> lsCurFileArray) {

		CustFileColumns tmpCfc = new CustFileColumns();
		Cursor cursor = null;
		int i = 0, j = 0;
		String strMIMEType = "";
		int iMediaType = 0;
		String strPath = "";
		MimeTypeMap mtpMimeTypeMap = MimeTypeMap.getSingleton();

		if (null == strParentFilePath) {
			return;
		}
		if (lsCurFileArray.isEmpty()) {
			return;
		}
		MyLog.d("FILE_MIMETYPE", "setFileArrayFileColumns:[" + strParentFilePath+ "]");
		ContentResolver cr = mContext.getContentResolver();
		String strWhere = getQueryWhereStr(strParentFilePath);
		List<FihFile> tmpFihFileList = new ArrayList<FihFile>(lsCurFileArray);
		lsCurFileArray.clear();
		for (j = tmpFihFileList.size() - 1; j >= 0; j--) {
			if (tmpFihFileList.get(j).mIsFolder) {
				lsCurFileArray.add(tmpFihFileList.remove(j));
			}
		}
		if (!tmpFihFileList.isEmpty()) {
			// Sorting decides the order in which unmatched files are appended at the end.
			Collections.sort(tmpFihFileList, sortFihFileByName);
			// An empty selection skips the lookup; all files then go through the extension guess
			// below.
			if ((null != strWhere) && (!TextUtils.isEmpty(strWhere))) {
				String[] projection = {

						MediaStore.Files.FileColumns._ID,
						MediaStore.Files.FileColumns.DATA,
						MediaStore.Files.FileColumns.MEDIA_TYPE,
						MediaStore.Files.FileColumns.MIME_TYPE, };
				Uri uri = MediaStore.Files.getContentUri("external");
				try {
					cursor = cr.query(uri, projection, strWhere, null,
							MediaStore.Files.FileColumns.DATA + " ASC");
					tmpCfc.mFileID = 0;
					if (cursor != null && cursor.moveToFirst()) {
						while (!cursor.isAfterLast()) {
							tmpCfc.mFileID = cursor
							.getLong(cursor
									.getColumnIndex(MediaStore.Files.FileColumns._ID));
							iMediaType = cursor
									.getInt(cursor
											.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
							strMIMEType = cursor
									.getString(cursor
											.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
							strPath = cursor
									.getString(cursor
											.getColumnIndex(MediaStore.Files.FileColumns.DATA));
							for (i = 0; i < tmpFihFileList.size(); i++) {
								if (strPath.equals(tmpFihFileList.get(i).mPath)) {
									{
										tmpFihFileList.get(i).mCustFileColumns.mFileID = tmpCfc.mFileID;
										tmpFihFileList
												.get(i).mCustFileColumns.mMediaType = iMediaType;
										tmpFihFileList
												.get(i).mCustFileColumns.mMIMEType = strMIMEType;
										// Moving the match out of the pending list keeps later
										// searches shorter and leaves only unmatched files for the
										// addAll below.
										lsCurFileArray.add(tmpFihFileList.remove(i));
									}
									break;
								}
							}
							if (tmpFihFileList.isEmpty())
								break;
							cursor.moveToNext();
						}
					}
				} catch (Exception e) {
					MyLog.custException(TAG, "", e);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			// Files that got no row are appended still carrying their earlier column values.
			lsCurFileArray.addAll(tmpFihFileList);
			for (i = 0; i < lsCurFileArray.size(); i++) {
				FihFile fileItem = lsCurFileArray.get(i);
				if (fileItem.mIsFolder) {
					// directory
					continue;
				} else {
					// A file counts as unknown when it has id 0, no type, or the wildcard type;
					// its media type is reset to 0 before the guess.
					if ((0 == fileItem.mCustFileColumns.mFileID)
							|| ((fileItem.mCustFileColumns.mMIMEType)==null)
							|| fileItem.mCustFileColumns.mMIMEType
									.equals("*/*")) {
						fileItem.mCustFileColumns.mMediaType = 0;
						fileItem.mCustFileColumns.mMIMEType = mtpMimeTypeMap
								.getMimeTypeFromPath(lsCurFileArray.get(i).mPath);
						if ((fileItem.mCustFileColumns.mMIMEType!= null)&&(fileItem.mCustFileColumns.mMIMEType
								.equals("video/3gpp"))) {
							// A video/3gpp type guessed from the extension is checked against the
							// file content: the value the retriever extracts replaces it when not
							// null. The retriever is released in finally even when setDataSource
							// throws.
							MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
							try {
								metaRetriever
										.setDataSource((lsCurFileArray.get(i).mPath));
								String mimetype = metaRetriever
										.extractMetadata(12);
								if (null != mimetype) {
									fileItem.mCustFileColumns.mMIMEType = mimetype;
								}
							} catch (Exception e) {
								MyLog.custException(TAG, "", e);
							} finally {
								try {
									metaRetriever.release();
								} catch (Exception e) {
									MyLog.custException(TAG, "", e);
								}
							}
						}
						if (null == fileItem.mCustFileColumns.mMIMEType) {
							fileItem.mCustFileColumns.mMIMEType = "*/*";
						}
					} else {
						// Rewrites short or non-standard values found in the store: "mp3" to
						// audio/mpeg and "aac" to audio/aac by exact match, and text/x-imelody in
						// any case to audio/imelody.
						if (fileItem.mCustFileColumns.mMIMEType
								.equals("mp3")) {
							fileItem.mCustFileColumns.mMIMEType = "audio/mpeg";
						} else if (fileItem.mCustFileColumns.mMIMEType
								.equalsIgnoreCase("text/x-imelody")) {
							fileItem.mCustFileColumns.mMIMEType = "audio/imelody";
						} else if (fileItem.mCustFileColumns.mMIMEType
								.equals("aac")) {
							fileItem.mCustFileColumns.mMIMEType = "audio/aac";
						}
					}
				}
			}
		}
	}

	/**
	 * Open the specified file
	 * 
	 * @param f The file path
	 * @param mimetype The file type
	 */
	public void openFile(File f, int _sortType, String mimetype) {
		String mimetypelowercase = null;

		// mimetype must not be null; it is lowercased once and that copy is used for every test
		// and for the intent.
		mimetypelowercase = mimetype.toLowerCase();
		// When isHDC holds, package archives are refused with a toast before the file is even
		// checked for existence.
		if (FileManagerApp.getApp().isHDC()
				&& !TextUtils.isEmpty(mimetypelowercase)
				&& mimetypelowercase
						.equals("application/vnd.android.package-archive")) {
			Toast.makeText(mContext,
					R.string.fih_file_browser_application_not_available_txt,
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (!f.exists()) {
			Toast.makeText(mContext,
					R.string.fih_file_browser_error_file_not_exists_txt,
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The marker string "bad mime type" marks a file that cannot be opened, and only a toast
		// is shown.
		if (mimetypelowercase.equals("bad mime type")) {
			Toast.makeText(mContext,
					R.string.fih_file_browser_invalid_file,
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The wildcard type is replaced by "unknown" for the intent.
			if (mimetypelowercase.equals("*/*")) {
				intent.setDataAndType(Uri.fromFile(f), "unknown");
			} else if (mimetypelowercase.startsWith("image")) {
				ContentResolver cr = mContext.getContentResolver();
				String selection = MediaStore.MediaColumns.DATA + " = "
						+ Utils.getDBString(f.getAbsolutePath());
				String[] projection = {
						MediaStore.Images.ImageColumns._ID,
						MediaStore.Images.ImageColumns.DATA,
						MediaStore.Images.ImageColumns.BUCKET_ID, };
				Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						projection, selection, null, null);
				Uri uri = null;
				if (c != null && c.moveToFirst()) {
					int id = c
							.getInt(c
									.getColumnIndex(MediaStore.Images.ImageColumns._ID));
					uri = ContentUris.withAppendedId(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
				} else {
					uri = Uri.fromFile(f);
				}
				if (c != null) {
					c.close();
				}
				intent.setDataAndType(uri, mimetypelowercase);
			} else if (mimetypelowercase.startsWith("audio")) {
				ContentResolver cr = mContext.getContentResolver();
				String selection = "";
				// For a folder the selection is the pattern from Utils.getDBStringWithLike, and
				// the first audio row it returns is the one opened.
				if (f.isDirectory()) {
					selection = MediaStore.MediaColumns.DATA
							+ Utils.getDBStringWithLike(f.getAbsolutePath());
				} else {
					selection = MediaStore.MediaColumns.DATA + " = "
							+ Utils.getDBString(f.getAbsolutePath());
				}
				String[] projection = { MediaStore.Audio.Media._ID,
						MediaStore.Audio.Media.DATA, };
				Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						projection, selection, null, null);
				Uri uri = null;
				if (c != null && c.moveToFirst()) {
					int id = c.getInt(c
							.getColumnIndex(MediaStore.Audio.Media._ID));
					uri = ContentUris.withAppendedId(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
				} else {
					uri = Uri.fromFile(f);
				}
				if (c != null) {
					c.close();
				}
				intent.setDataAndType(uri, mimetypelowercase);
			} else {
				intent.setDataAndType(Uri.fromFile(f), mimetypelowercase);
			}
			mContext.startActivity(intent);
		} catch (Exception e) {
			// Any exception, including no activity to handle the intent, and an
			// UnsatisfiedLinkError end in the same not-available toast.
			Toast.makeText(mContext,
					R.string.fih_file_browser_application_not_available_txt,
					Toast.LENGTH_SHORT).show();
		} catch (java.lang.UnsatisfiedLinkError e) {
			Toast.makeText(mContext,
					R.string.fih_file_browser_application_not_available_txt,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Deletes one entry and advances the progress dialog by one unit. Returns false without
	 * touching the file once the user cancelled. A failed delete still counts as success when the
	 * file no longer exists, e.g. when it vanished after it was listed.
	 */
	private boolean deleteSingleFile(File f) {
		if (FileOperator.getOperationCancelStatus()) {
			return false;
		}
		boolean b = f.delete();
		if (!b) {
			if (!f.exists()) {
				CommonDlgFragment.updateProgress(1);
				return true;
			}
			return false;
		}

		CommonDlgFragment.updateProgress(1);
		return true;
	}

	/**
	 * Same rules as the File overload, for an entry reached through a document tree.
	 */
	private boolean deleteSingleFile(DocumentFile f) {
		if (FileOperator.getOperationCancelStatus()) {
			return false;
		}
		boolean b = f.delete();
		if (!b) {
			if (!f.exists()) {
				CommonDlgFragment.updateProgress(1);
				return true;
			}
			return false;
		}
		CommonDlgFragment.updateProgress(1);
		return true;
	}
	
	/**
	 * Share the specified file through a chooser
	 * 
	 * @param f The file to send
	 * @param strMimeType The file type
	 * @param _fragment The fragment that starts the chooser
	 */
	public void sendFile(File f, String strMimeType, Fragment _fragment) {
		// The file name goes in as the subject; content2Send is only logged.
		String title2Send = f.getName();
		String content2Send = "hh";
		if (DEBUG) {
			MyLog.i(TAG, "Title to send: " + title2Send);
			MyLog.i(TAG, "Content to send: " + content2Send);
		}
		Intent i;
		i = new Intent();
		i.setAction(Intent.ACTION_SEND);
		if (strMimeType.equals("*/*")) {
			i.setType("application/*");
		} else {
			if (strMimeType.equals("application/octet-stream")) {
				MimeTypeMap mtpMimeTypeMap = MimeTypeMap.getSingleton();
				String newmimetype = mtpMimeTypeMap.getMimeTypeFromPath(f
						.getAbsolutePath());
				if (!TextUtils.isEmpty(newmimetype)) {
					i.setType(newmimetype);
				} else {
					i.setType(strMimeType);
				}
			} else {
				i.setType(strMimeType);
			}
		}

		// In SKT mode a file with extension txt gets an "ignorePackages" string list naming
		// com.android.mms.
		if (CDAUtils.isSKTMode()
				&& "txt".equals(FileUtils.getExtFromFilename(f.getAbsolutePath()))) {
			ArrayList<String> ignoredPackages = new ArrayList<String>();
			ignoredPackages.add("com.android.mms");
			i.putStringArrayListExtra("ignorePackages", ignoredPackages);
		}

		i.putExtra(Intent.EXTRA_SUBJECT, title2Send);
		i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
		i = Intent.createChooser(i, mContext.getResources().getString(
				R.string.share_file_menu));
		try {
			// Request code 8724 comes back to the fragment's onActivityResult; when no activity
			// can take the chooser, the not-available toast is shown.
			_fragment.startActivityForResult(i, 8724);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(mContext, R.string.send_not_available_txt,
					Toast.LENGTH_SHORT).show();
			if (DEBUG)
				MyLog.e(TAG, "Email client not installed");
		}
	}

	public void sendFile(List<String> filelist, Fragment fragment) {
		Intent i = null;
		File f = null;		
		ArrayList<Uri> profiles = new ArrayList<Uri>();
		ArrayList<String> ignoredPackages = new ArrayList<String>();
		String strMimeType = null;
		String newmimetype = null;
		String shareToMms = null;
		String mimetype = null;

		for (int j = 0; j < filelist.size(); j++) {
			f = new File(filelist.get(j));
			Uri uri = Uri.fromFile(f);
			profiles.add(uri);

			MimeTypeMap mtpMimeTypeMap = MimeTypeMap.getSingleton();
			mimetype = mtpMimeTypeMap.getMimeTypeFromPath((new File(filelist
					.get(0)).getAbsolutePath()));
			newmimetype = mtpMimeTypeMap.getMimeTypeFromPath(f
					.getAbsolutePath());

			// shareToMms is set when any txt file is shared in SKT mode, and stays set for the
			// rest of the loop.
			if (CDAUtils.isSKTMode()) {
				if ("txt".equals(FileUtils.getExtFromFilename(f.getAbsolutePath()))) {
					shareToMms = "com.android.mms";
				}
			}

			if ((mimetype != null) && (newmimetype != null)) {
				String[] str = mimetype.split("/");
				mimetype = str[0] + "/*";
				String[] newstr = newmimetype.split("/");
				newmimetype = newstr[0] + "/*";
				if (mimetype.equals(newmimetype) && !"application/*".equals(strMimeType)) {
					strMimeType = mimetype;
				} else {
					strMimeType = "application/*";
				}
			} else {
				strMimeType = "application/*";
			}
		}
		Log.d("FileOperator", "share multi files mimetype=" + strMimeType);
		i = new Intent();
		i.setAction(Intent.ACTION_SEND_MULTIPLE);
		i.setType(strMimeType);
		if (!TextUtils.isEmpty(shareToMms)) {
			ignoredPackages.add("com.android.mms");
			i.putStringArrayListExtra("ignorePackages", ignoredPackages);
		}
		i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, profiles);
		i = Intent.createChooser(i, mContext.getResources().getString(
				R.string.share_file_menu));
		try {
			fragment.startActivityForResult(i, 8724);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(mContext, R.string.send_not_available_txt,
					Toast.LENGTH_SHORT).show();
			if (DEBUG)
				MyLog.e(TAG, "Email client not installed");
		}
	}

	/**
	 * Set the audio file as ring tone
	 * 
	 * @param context The context to be used
	 * @param filePath The ring tone file path
	 * @param ringtoneId The menu id of the request
	 */
	public static void setRingtone(Context context, String filePath, int ringtoneId) {
		// A null context does nothing. The path is escaped with DatabaseUtils.sqlEscapeString and
		// must match an audio row exactly; only then is the row's content URI passed to
		// PhoneRingtone.setupFihMultiRingtone and ScoringMech.finishTask(0, 1) called. A file
		// without a row, or any failure, gives the cannot-be-used toast.
		if (context != null) {
			ContentResolver cr = context.getContentResolver();
			Cursor c = null;
			Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			String[] columns = new String[]{MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.DATA};
			String selection = MediaStore.Audio.AudioColumns.DATA + "=" + DatabaseUtils.sqlEscapeString(filePath);
			try{
				c = cr.query(base, columns, selection, null, null);
				if ((null != c) && (c.getCount() > 0)) {
					c.moveToFirst();
					int audioId = c.getInt(0);
					Uri audioUri = ContentUris.withAppendedId(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId);
					PhoneRingtone.setupFihMultiRingtone(context, audioUri);
					ScoringMech.finishTask(0, 1);
				} else {
					Toast.makeText(context,
							R.string.fih_file_browser_file_cannot_be_used_txt,
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(context,
						R.string.fih_file_browser_file_cannot_be_used_txt,
						Toast.LENGTH_SHORT).show();
				MyLog.custException(TAG, "", e);
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}

	/**
	 * Sets an audio file as a contact's ringtone: the "item" extra of data holds the file path and
	 * data.getData() is the contact row to update. On a hit the contact's CUSTOM_RINGTONE gets the
	 * audio content URI and the audio row is marked IS_RINGTONE. If the file has no audio row and
	 * isFirst is true, the calling thread sleeps one second and the lookup runs once more with
	 * isFirst false; a second miss gives the cannot-be-used toast.
	 */
	public static void setContactRingtone(Context context, Intent data,
			boolean isFirst){
		if (context != null) {
			data.getStringExtra("item");
			ContentResolver cr = context.getContentResolver();
			String selection = MediaStore.Audio.Media.DATA + " = "
			+ Utils.getDBString(data.getStringExtra("item"));
			Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mColumns,
					selection, null, null);
			// With no rows moveToFirst just returns false; the count decides the branch.
			c.moveToFirst();
			if (c.getCount() != 0) {
				// Column 0 of mColumns is the audio _ID, appended to the audio content URI.
				Uri newuri = Uri.withAppendedPath(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getString(0));
				ContentValues Values = new ContentValues(1);
				Values.put(ContactsContract.RawContacts.CUSTOM_RINGTONE, newuri.toString());
				cr.update(data.getData(), Values, null, null);

				ContentValues values = new ContentValues(1);
				values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, Integer.valueOf(1));
				cr.update(newuri, values, null, null);
				Toast.makeText(context,
						R.string.fih_file_browser_ringtone_changed_txt,
						Toast.LENGTH_SHORT).show();
			} else if (isFirst) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					MyLog.custException(TAG, "", e);
				}
				setContactRingtone(context, data, false);
			} else {
				Toast.makeText(context,
						R.string.fih_file_browser_file_cannot_be_used_txt,
						Toast.LENGTH_SHORT).show();
			}
			c.close();
		}
	}

	/**
	 * Show details of the specified file
	 * 
	 * @param f The file path
	 * @param fileType The file type
	 */
	public void getDetails(File f, String fileType) {
		// A folder is labelled with the folder type whatever fileType was passed; a null type on a
		// file becomes the unknown type.
		if (f.isDirectory()) {
			fileType = mContext.getResources().getString(
					R.string.fih_file_browser_folder_type_txt);
		}
		if (null == fileType) {
			fileType = mContext.getResources().getString(
					R.string.fih_file_browser_unknown_type_txt);
		}
		DetailsDialog Helper = new DetailsDialog();
		Helper.addDetailsDialog(mContext, fileType, f);
	}

	public void getCloudFileDetail(FihFile file) {
		DetailsDialog helper = new DetailsDialog();
		helper.addCloudDetailDialg(mContext, file);
	}

	/**
	 * Details of a favorite whose file is gone: only what the favorite row kept about it.
	 */
	public void getFavoriteNoExistsDetail(FihFile file) {
		getCloudFileDetail(file);
	}

	/**
	 * Details of a recent entry whose file is gone: only what the recent row kept about it.
	 */
	public void getRecentNoExistsDetail(FihFile file) {
		getCloudFileDetail(file);
	}

	/**
	 * Adds the checked files of one storage to the favorites on a worker thread, tells the user
	 * how many were added or already there, then sends 4102 so the list is queried again.
	 */
	public void FavoriteOpeCusAddThread(final ArrayList<CustomFragment.ViewHolder> holders,
			final SpinnerListItem item, final Activity activity, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				// Runs on the worker thread, so nothing here may touch views until runOnUiThread
				// below.
				final ArrayList<FihFile> fileList = FavoriteDBUtil.getFihfileCus(activity, item, holders);
				// With nothing to add, no tip is shown and 4102 is not sent.
				if (fileList.isEmpty()) {
					return;
				}
				// Counted before the insert so the tip can tell new from already present items: 5
				// checked files of which 2 were favorites show 3 added and 2 existing.
				int existsNumber = 0;
				for (FihFile fihfile : fileList) {
					if (FavoriteDBUtil.MyFavorite.isExitsInFavorite(activity, item, fihfile)) {
						existsNumber++;
					}
				}
				FavoriteDBUtil.MyFavorite.addToFavoriteMenu(activity, item, fileList);
				final int finalExistsNumber = existsNumber;
				// The tip is posted to the UI thread; 4102 is sent from the worker right after
				// posting.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						FavoriteDBUtil.MyFavorite.showMenuFavoriteAddTip(activity, fileList,
								fileList.size() - finalExistsNumber, finalExistsNumber);
					}
				});
				handler.sendEmptyMessage(4102);
			}
		}.start();
	}

	/**
	 * Removes the checked rows from the favorites on a worker thread, then sends 4102 so the list
	 * is queried again.
	 */
	public void FavoriteOpeCusRemoveThread(final ArrayList<CustomFragment.ViewHolder> holders,
			final SpinnerListItem item, final Activity activity, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				// The removal runs on the worker thread; 4102 is sent once it returns.
				FavoriteDBUtil.MyFavorite.RemoveFromFavoriteCus(activity, item, holders);
				handler.sendEmptyMessage(4102);
			}
		}.start();
	}

	/**
	 * Unzip the specified file
	 * 
	 * @param file The file path
	 * @param password For encrypted files
	 */
	public void unzip(File file, String password, Handler m_Handler,
			ArrayList<String> fileList, ZipHelper.UnCompressType compType) {
		// The static busy flag set by paste and delete tasks also blocks extraction.
		if (getFileSystemBusyFlg()) {
			Toast.makeText(mContext, 
					R.string.fih_file_browser_error_filesystem_busy,
					Toast.LENGTH_SHORT).show();
		} else {
			// Only regular files go on; for a folder nothing happens.
			if (file.isFile()) {
				String filePath = file.getAbsolutePath();
				int dotpos = filePath.lastIndexOf('.');
				if (dotpos >= 0) {
					// The dot is searched in the whole path and ext keeps it, so the test is
					// against ".zip" and ".rar" in any case. A name with another extension, such
					// as "a.7z", is ignored without a toast; only a path with no dot at all gets
					// the invalid-archive toast.
					String ext = filePath.substring(dotpos, filePath.length());
					if (".zip".equalsIgnoreCase(ext)
							|| ".rar".equalsIgnoreCase(ext)) {
						MyLog.d(TAG, "zip/rar file");
						ZipHelper.UnzipTask ut = new ZipHelper.UnzipTask(mContext, m_Handler,
								fileList, compType);
						// The task receives the archive path and the password, passed through as
						// given, as its two parameters.
						ut.execute(new String[] { file.getAbsolutePath(),
								password });
					}
				} else {
					MyLog.d(TAG, "not zip/rar file");
					Toast.makeText(mContext,
							R.string.fih_file_browser_error_invalid_compress_file,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Compress the specified files
	 * 
	 * @param fileList The files to compress
	 * @param newName Passed to the task ahead of the files
	 */
	public void zip(ArrayList<String>fileList, String newName, Handler m_Handler) {
		if (getFileSystemBusyFlg()) {
			Toast.makeText(mContext, 
					R.string.fih_file_browser_error_filesystem_busy,
					Toast.LENGTH_SHORT).show();
		} else {
			// ZipTask receives one list whose first element is newName and whose remaining
			// elements are the paths to compress.
			ArrayList<String> stringList = new ArrayList<String>();
			stringList.add(newName);			
			stringList.addAll(fileList);
			ZipHelper.ZipTask zt = new ZipHelper.ZipTask(mContext, m_Handler);
			zt.execute(stringList);
		}
	}
	
	/**
	 * Same list layout as the other overload; uri is handed to the task constructor as well.
	 */
	public void zip(ArrayList<String>fileList, String newName, Handler m_Handler,Uri uri) {
		if (getFileSystemBusyFlg()) {
			Toast.makeText(mContext,
					R.string.fih_file_browser_error_filesystem_busy,
					Toast.LENGTH_SHORT).show();
		} else {
			ArrayList<String> stringList = new ArrayList<String>();
			stringList.add(newName);
			stringList.addAll(fileList);
			ZipHelper.ZipTask zt = new ZipHelper.ZipTask(mContext, m_Handler,uri);
			zt.execute(stringList);
		}
	}

	/**
	 * Rename the specified file
	 * 
	 * @param oldPath The file path
	 * @param rPath New file name
	 */
	public boolean Rename(String oldPath, String rPath) {
		boolean ret = false;
		if (oldPath != null && rPath != null) {
			File tmpFile = new File(oldPath);
			MyLog.d(TAG, "oldPath="+oldPath);
			// The new name is placed in the old item's parent folder, so rPath is a name, not a
			// path: "/sd/a.txt" with "b.txt" becomes "/sd/b.txt".
			String newPath = FileUtils.makePath(FileUtils.getPathFromFilepath(oldPath), rPath);
			try {
				File newfile = new File(newPath);
				// File.renameTo reports most failures by returning false; only a SecurityException
				// is caught.
				ret = tmpFile.renameTo(newfile);
				MyLog.d(TAG, "file="+tmpFile);
				MyLog.d(TAG, "newPath="+newPath);
				if (ret) {
					// The preference flag is written synchronously with commit before the file
					// database hears of the change.
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(mContext);
					sp.edit()
							.putBoolean(
									"FILEMANAGER_PREFS_DB_CHANGE_KEY",
									true).commit();
					// Checked on the new path after the rename, since the old path no longer
					// exists; folders use the three-argument renameItem.
					if (newfile.isDirectory()) {
						FileDataBase.renameItem(oldPath, newPath, true);
					} else {
						FileDataBase.renameItem(oldPath, newPath);
					}
				}
				MyLog.d(TAG, "ret="+ret);
			} catch (SecurityException ex) {
				ret = false;
				if (DEBUG)
					MyLog.e(TAG, "Fail to rename file," + ex.toString());
			}
		} else {
			ret = false;
			if (DEBUG)
				MyLog.e(TAG, "Rename: null parameter");
		}
		return ret;
	}

	/**
	 * Rename on storage reached through a SAF tree URI. Success needs renameTo to succeed and the
	 * DocumentFile to still exist afterwards. If the path cannot be
	 * resolved under the tree, the method returns false and logs nothing.
	 */
	public boolean Rename(Context context, String oldPath, String rPath, Uri uri) {
		boolean ret = false;
		if (oldPath != null && rPath != null) {
			File tmpFile = new File(oldPath);
			MyLog.d(TAG, "oldPath=" + oldPath);
			// uri must be a tree URI the user granted; the item is looked up in it by path
			// segments.
			DocumentFile pickedDir = DocumentFile.fromTreeUri(context, uri);
			String newPath = FileUtils.makePath(FileUtils.getPathFromFilepath(oldPath), rPath);
			try {
				File newfile = new File(newPath);
				// getDocumentFilePath walks the tree one segment at a time and is called twice,
				// once as the null test and once for the result.
				if (getDocumentFilePath(mContext, oldPath, pickedDir) != null) {
					DocumentFile f = getDocumentFilePath(mContext, oldPath, pickedDir);
					// DocumentFile.renameTo takes the display name only.
					boolean renamed = f.renameTo(rPath);
					ret = renamed && f.exists();
					MyLog.d(TAG, "file=" + tmpFile);
					MyLog.d(TAG, "newPath=" + newPath);
					if (ret) {
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(mContext);
						sp.edit()
								.putBoolean(
										"FILEMANAGER_PREFS_DB_CHANGE_KEY",
										true).commit();
						if (newfile.isDirectory()) {
							FileDataBase.renameItem(oldPath, newPath, true);
						} else {
							FileDataBase.renameItem(oldPath, newPath);
						}
					}
					MyLog.d(TAG, "ret=" + ret);
				}
			} catch (SecurityException ex) {
				ret = false;
				if (DEBUG)
					MyLog.e(TAG, "Fail to rename file," + ex.toString());
			}
		} else {
			ret = false;
			if (DEBUG)
				MyLog.e(TAG, "Rename: null parameter");
		}
		return ret;
	}

	/**
	 * Create the specified folder
	 * 
	 * @param newPath The path where the folder is to be created
	 * @param strText The folder name
	 */
	public void createFolder(String newPath, String strText) {
		// mkdirs runs only after the length check, so an over-long name is not created on disk
		// when the user sees the too-long toast.
		MyLog.w("create folder length", ""+strText.getBytes().length);
		File fnew = FileUtils.getFile(newPath, strText);
		
		// getBytes uses the platform charset, UTF-8 on Android, so a name of 100 characters that
		// take three bytes each is 300 bytes and is rejected.
		if ((strText.getBytes().length > 255)
				|| (newPath.getBytes().length > MAX_DIR_LENGTH)) {
			Toast.makeText(mContext,
					R.string.fih_file_browser_filename_too_long_txt,
					Toast.LENGTH_SHORT).show();
			return;
		}
		// mkdirs also creates missing parents and returns false when the folder already exists,
		// which is the case the already-exists toast reports.
		boolean result = fnew.mkdirs();
		// The empty-name test runs after mkdirs; an empty name that passed the length test gets
		// the create-folder error toast whatever mkdirs returned.
		if (!TextUtils.isEmpty(strText)) {
			if (result) {
				// Only folders this call actually created are passed to InsertFileInDB.
				InsertFileInDB(fnew.getAbsolutePath());
			} else {
				Toast.makeText(mContext,
						R.string.fih_file_browser_folder_already_exist_txt,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(mContext,
					R.string.fih_file_browser_error_create_folder_txt,
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Outcome of copying or moving one item: the destination path, null on most failures and for
	 * subtrees copied by CopyFile_Nonrecursive, and one of the FILE_OPERATION_ codes.
	 */
	public class TargetFile {
		public String mPath;
		public int mResult;

		public TargetFile() {
		}

		public TargetFile(String path, int result) {
			mPath = path;
			mResult = result;
		}

		public String getPath() {
			return mPath;
		}

		public int getResult() {
			return mResult;
		}
	}

	/**
	 * Replaces the pending list under its lock; null leaves it empty. A paste task takes its item
	 * count from this list in its constructor, so this call has to come first.
	 */
	public void copyFileList(ArrayList<String> fileList) {
		synchronized (mCurFileNameList) {
			mCurFileNameList.clear();
			if (fileList != null) {
				mCurFileNameList.addAll(fileList);
			}

		}
	}

	/**
	 * Returns true when a paste task was started and false, after a toast, while another operation
	 * holds the busy flag. The task constructor sets that flag on the calling thread, so a second
	 * call made right after this one is refused.
	 */
	public boolean PasteThread(String path, boolean bMove, Handler handler) {
		boolean bRet = false;
		
		if(getFileSystemBusyFlg()){
			Toast.makeText(mContext,
					R.string.fih_file_browser_error_filesystem_busy,
					Toast.LENGTH_SHORT).show();
		}else{
			PasteAsyncTask cpyThread = new PasteAsyncTask(path, bMove, handler);
			cpyThread.execute();
			bRet = true;
		}
		
		return bRet;
	}

	/**
	 * Same as the other overload, for a paste whose destination, and with isNeedDelSdCardFile also
	 * the sources, are reached through pickedDir.
	 */
	public boolean PasteThread(String path,DocumentFile pickedDir,boolean isNeedDelSdCardFile,boolean bMove, Handler handler) {
		boolean bRet = false;
		if (getFileSystemBusyFlg()) {
			Toast.makeText(mContext,
					R.string.fih_file_browser_error_filesystem_busy,
					Toast.LENGTH_SHORT).show();
		} else {
			PasteAsyncTask cpyThread = new PasteAsyncTask(path,pickedDir,isNeedDelSdCardFile, bMove, handler);
			cpyThread.execute();
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Maps a path under srcRoot to the same relative place under dest; path must start with
	 * srcRoot. Example: srcRoot "/a/b", path "/a/b/c/d", dest "/x/b 1" give "/x/b 1/c/d".
	 */
	private String getDestPath(String srcRoot, String path, String dest) {
		String relativePath = path.substring(srcRoot.length());
		String destPath = dest + relativePath; 
		return destPath;
	}
	
	/**
	 * Creates only the last folder of dir, so its parent must already exist; mkdir also fails when
	 * dir exists. Results: 2 for an empty path, 3 for a name Utils.isMaxFileName flags, 6 for an
	 * illegal name, 4 after a cancel, 1 when mkdir fails.
	 */
	private int makeDir(String dir) {
		
		if (TextUtils.isEmpty(dir)) { 
			return FILE_OPERATION_WRONG_PARAMETER;
		}
		int iRet = FILE_OPERATION_SUCCESS;
		File tmpf = new File(dir);
		if (Utils.isMaxFileName(tmpf.getName()) > 0) {
			MyLog.e(TAG, "Create dir : [" + dir + "] Failed! - Long name");
			return FILE_OPERATION_FAILED_ORG_PATH;
		} else if (Utils.isPathIncludIllegalName(dir)) {
			MyLog.e(TAG, "Create dir: [" + dir + "] Failed! - invalid name");
			iRet = FILE_OPERATION_FAILED_ILLEGAL_CHARACTER;
		} else {

			if (FileOperator.getOperationCancelStatus()) {
				return FILE_OPERATION_FAILED_CANCEL;
			}
			if (!tmpf.mkdir()) {
				iRet = FILE_OPERATION_FAILED;
			}		
		}
		return iRet;
	}
	
	/**
	 * Stack-based copy of a whole tree, used once recursion passes MAX_RECURSIVE_DEPTH. Each
	 * destination folder is made when its source folder is popped, and its children are pushed
	 * only after that, so parents exist before their contents. The first error returns at once,
	 * leaving what was already copied in place.
	 */
	private int CopyFile_Nonrecursive(String src, String dest) {
		if (TextUtils.isEmpty(src) || TextUtils.isEmpty(dest)) {
			MyLog.e(TAG, "CopyFile: null parameter");
			return FILE_OPERATION_WRONG_PARAMETER;
		}

		File srcFile = new File(src);
		String srcRootDir;
		String dstRootDir;
		// A folder source is copied into dest under its own name, numbered when taken: with "/x/b"
		// and "/x/b 1" present, "/x/b 2" is used. A file source keeps its parent as root, so it
		// lands directly in dest.
		if (srcFile.isDirectory()) {
			srcRootDir = src;
			int n = 1;
			String destPath = dest + File.separator + srcFile.getName();
			File destFile = new File(destPath);
			while (destFile.exists()) {
				destPath = dest + File.separator + srcFile.getName() + " " + n;
				destFile = new File(destPath);
				++n;
			}
			
			dstRootDir = destPath;
		} else {
			srcRootDir = srcFile.getParent();
			dstRootDir = dest;
		}
		
		Stack<File> myStack = new Stack<File>(); 
		myStack.push(srcFile);
 
		while (!myStack.isEmpty()) {
			File myFile = myStack.pop();
			if (myFile.isDirectory()) {
				//deal folder
				int iRet = FILE_OPERATION_SUCCESS;
				
				// make dest folder				
				String path = myFile.getAbsolutePath();
				String destDirPath = getDestPath(srcRootDir, path, dstRootDir);
				iRet = makeDir(destDirPath);
				if (iRet == FILE_OPERATION_SUCCESS) {
					CommonDlgFragment.updateProgress(myFile.length());
				} else {
					return iRet;
				}
					
				File[] files = myFile.listFiles();
				// An unreadable folder, with a null listing, is copied empty without an error.
				// Files are pushed before subfolders, so subfolders come off the stack first and
				// are copied depth-first before the files of the folder that listed them.
				if(files != null) {
					// 1) folder after file
					for (File file : files) {
						if (!file.isDirectory()) { /*add only file */
							myStack.push(file);
						}						
					}
					
					// 2)  folder order is opposite
					for (File file : files) {
						if (file.isDirectory()) { /*add only directory */
							myStack.push(file);
						}					
					}
				}
			} else {
				try {
					// copy file
					String destDir = getDestPath(srcRootDir, myFile.getParent(), dstRootDir);
					String path = myFile.getAbsolutePath();
					// FileUtils.copyFile returns the new file's path, or null, which stops the
					// copy with code 1. A copied file is passed to InsertFileInDB, where the
					// recursive CopyFile queues it for the file database instead.
					path = FileUtils.copyFile(path, destDir);
					if (path != null) {
						InsertFileInDB(path);
					} else {
						return FILE_OPERATION_FAILED;
					}
				} catch (Exception e) {
					// The exception text decides the code: the no-space text after the first
					// character gives 5, the invalid-argument text gives 6, anything else,
					// including an empty message, gives 1.
					String msg;
					int iRet = FILE_OPERATION_FAILED;
					e.printStackTrace();
					msg = e.getMessage();
					if (!TextUtils.isEmpty(msg)) {
						if (msg.indexOf(NO_SPACE_LEFT_MESSAGE) > 0) {
							iRet = FILE_OPERATION_FAILED_NO_SPACE;
						} else if(msg.indexOf(INVALID_ARGUMENT_MESSAGE) > 0) {
							iRet = FILE_OPERATION_FAILED_ILLEGAL_CHARACTER;
						}
					}
					return iRet;
				}
			}
		}
		return FILE_OPERATION_SUCCESS;
	}
	
	/**
	 * Recursive copy of src into the folder dest, returning the created path and a result code. A
	 * folder gets its name, numbered when taken, is created and queued for the file database, and
	 * each entry accepted by mFilter is copied into it; the first failing entry stops the rest and
	 * its code is returned with the folder path. A file is copied by FileUtils.copyFile and queued
	 * likewise.
	 */
	private TargetFile CopyFile(String src, String dest, int deep) {
		int iRet = FILE_OPERATION_SUCCESS;
		String path = null;
		// only set when the target name is taken and a numbered name is used
		String firstFilePath = null;
		int n = 1;
		// The top call passes 0 and each level passes one more, so entries 21 levels below the top
		// item are handed with their subtrees to CopyFile_Nonrecursive and come back with a null
		// path.
		if (deep > MAX_RECURSIVE_DEPTH) {
			iRet = CopyFile_Nonrecursive(src, dest);
			return new TargetFile(null, iRet);
		}
		++deep;
		
		if (TextUtils.isEmpty(src) || TextUtils.isEmpty(dest)) {
			MyLog.e(TAG, "CopyFile: null parameter");
            iRet = FILE_OPERATION_WRONG_PARAMETER;
			return new TargetFile(null, iRet);
		}

		File file = new File(src);
		String filename = file.getName();

		if (file.isDirectory()) {//deal folder
			path = FileUtils.makePath(dest, filename);
			File destFile = new File(path);
			MyLog.d(TAG, "destFile="+destFile);
			
			while (destFile.exists()) {
				path = FileUtils.makePath(dest, filename + " " + n);
				destFile = new File(path);
				firstFilePath = path;
				++n;
			}
			// Checked after numbering, because the " n" suffix lengthens the name.
			if (Utils.isMaxFileName(destFile.getName()) > 0) {
					MyLog.e(TAG, "Create dir : [" + path + "] Failed! - Long name");
					return new TargetFile(null, FILE_OPERATION_FAILED);
			} else if (Utils.isPathIncludIllegalName(path)) {
				MyLog.e(TAG, "Create dir: [" + path + "] Failed! - invalid name");
				return new TargetFile(null, FILE_OPERATION_FAILED_ILLEGAL_CHARACTER);
			} else {
				// Cancel is polled before each folder is created; the code then travels up through
				// every level, because each loop stops on a non-success result.
				if (FileOperator.getOperationCancelStatus()) {
					return new TargetFile(null,FILE_OPERATION_FAILED_CANCEL);
				}
				if (!destFile.mkdir()) {
					MyLog.e(TAG, "Create dir : [" + path + "] Failed!");
					return new TargetFile(null, FILE_OPERATION_FAILED);
				} else {
					// Progress advances by the folder's File.length().
					CommonDlgFragment.updateProgress(file.length());
					// Queued as an insert for the file database; CopyFile_Nonrecursive queues
					// nothing.
					FileDataBase.addItem2Queue(destFile.getAbsolutePath(),
							UpdateItem.DbOpType.INSERT, destFile.isDirectory());
					// A null listing returns code 1 and leaves the newly made folder in place.
					File[] files = file.listFiles(mFilter);
					if (files != null) {
						for (File f : files) {
							if (f != null && f.exists()) {
								TargetFile target = CopyFile(
										f.getAbsolutePath(), path, deep);
								// The loop keeps the last child result, so an empty folder returns
								// success.
								iRet = target.getResult();
								if (iRet != FILE_OPERATION_SUCCESS) {
									break;
								}
							}
						}
						MyLog.v(TAG, "CopyFile >>> " + file.getAbsolutePath() + "," + dest);
						// Returns the destination folder path, numbered when the name was taken.
						return new TargetFile(path, iRet);
					}else {
						return new TargetFile(null, FILE_OPERATION_FAILED);
					}
				}
			}
		} else {
			try {
				// The exception mapping below matches CopyFile_Nonrecursive.
				path = FileUtils.copyFile(file.getAbsolutePath(), dest);
				if (path != null) {
					FileDataBase.addItem2Queue(path, UpdateItem.DbOpType.INSERT, false);
					return new TargetFile(path, FILE_OPERATION_SUCCESS);
				} else {
					iRet = FILE_OPERATION_FAILED;
				}
				
			} catch (Exception e) {
				String msg;
				e.printStackTrace();
				msg = e.getMessage();
				if (!TextUtils.isEmpty(msg)) {
					if (msg.indexOf(NO_SPACE_LEFT_MESSAGE) > 0) {
						iRet = FILE_OPERATION_FAILED_NO_SPACE;
					} else if(msg.indexOf(INVALID_ARGUMENT_MESSAGE) > 0) {
						iRet = FILE_OPERATION_FAILED_ILLEGAL_CHARACTER;
					} else {
						iRet = FILE_OPERATION_FAILED;
					}
				} else {
					iRet = FILE_OPERATION_FAILED;				
				}
			}
		}
		// Reached only after a failed file copy; path is null here.
		return new TargetFile(path, iRet);
	}

	/**
	 * Copy whose writes go through the document tree pickedDir. Sources are read as java.io.File,
	 * and dest is resolved to a DocumentFile under the tree before anything is made, giving code 7
	 * when it cannot be found. Folders and files follow the same steps and codes as the other
	 * CopyFile.
	 */
	private TargetFile CopyFile(String src,DocumentFile pickedDir, String dest, int deep) {
		// Past the depth limit the subtree goes to CopyFile_Nonrecursive, which writes with
		// java.io.File, not through pickedDir.
		if (deep > MAX_RECURSIVE_DEPTH) {
			int iRet = CopyFile_Nonrecursive(src, dest);
			return new TargetFile(null, iRet);
		}
		++deep;

		if (TextUtils.isEmpty(src) || TextUtils.isEmpty(dest)) {
			MyLog.e(TAG, "CopyFile: null parameter");
			return new TargetFile(null, FILE_OPERATION_WRONG_PARAMETER);
		}

		File file = new File(src);
		String filename = file.getName();

		if (getDocumentFilePath(mContext, dest, pickedDir) == null) {
			return new TargetFile(null, FILE_OPERATION_FAILED_DOCUMENTFILE_NOT_FIND);
		}

		DocumentFile df = getDocumentFilePath(mContext, dest,pickedDir);
		if (file.isDirectory()) {// deal folder

			String path = FileUtils.makePath(dest, filename);
			File destFile = new File(path);
			MyLog.d(TAG, "destFile=" + destFile);
			int n = 1;

			// Taken names are tested with java.io.File on the destination path; the tree is only
			// used for creating.
			while (destFile.exists()) {
				path = FileUtils.makePath(dest, filename + " " + n);
				destFile = new File(path);
				++n;
			}

			if (Utils.isMaxFileName(destFile.getName()) > 0) {
				MyLog.e(TAG, "Create dir : [" + path + "] Failed! - Long name");
				return new TargetFile(null, FILE_OPERATION_FAILED);
			} else if (Utils.isPathIncludIllegalName(path)) {
				MyLog.e(TAG, "Create dir: [" + path + "] Failed! - invalid name");
				return new TargetFile(null, FILE_OPERATION_FAILED_ILLEGAL_CHARACTER);
			} else {

				if (FileOperator.getOperationCancelStatus()) {
					return new TargetFile(null, FILE_OPERATION_FAILED_CANCEL);
				}
				// Only the last segment is created; df is the DocumentFile for dest. A null return
				// from createDirectory counts as a failure.
				DocumentFile newDir = df.createDirectory(destFile.getName());
				if (newDir == null || !newDir.exists()) {
					MyLog.e(TAG, "Create dir : [" + path + "] Failed!");
					return new TargetFile(null, FILE_OPERATION_FAILED);
				} else {

					CommonDlgFragment.updateProgress(file.length());
					FileDataBase.addItem2Queue(path, UpdateItem.DbOpType.INSERT,
							destFile.isDirectory());
					File[] files = file.listFiles(mFilter);
					if (files != null) {
						FihFile fihFile = null;
						int iRet = FILE_OPERATION_SUCCESS;
						for (File f : files) {
							if (f != null && f.exists()) {
								fihFile = new FihFile(f);
								fihFile = getRefreshFileInfo(mContext,fihFile);
								// Each child is copied into the path of the folder just created,
								// which the next level resolves through the tree again.
								iRet = CopyFile(f.getAbsolutePath(),pickedDir, path, deep).getResult();
								if (iRet != FILE_OPERATION_SUCCESS) {
									break;
								}
							}
						}
						MyLog.v(TAG, "CopyFile >>> " + file.getAbsolutePath()
								+ "," + dest);
						return new TargetFile(path, iRet);
					} else {
						return new TargetFile(null, FILE_OPERATION_FAILED);
					}
				}
			}
		} else {
			try {
				FihFile fihFile = null;
				fihFile = new FihFile(file);
				// The source's MIME type is looked up because the tree copy takes one. APKs, by
				// type or extension, are declared as package archives and audio/mp4 as audio/mpeg.
				// getRefreshFileInfo never leaves the type null, so the equals calls see a value.
				fihFile = getRefreshFileInfo(mContext,fihFile);
				String extension = FileUtils.getExtFromFilename(file.getAbsolutePath());
				if (fihFile.mCustFileColumns.mMIMEType.equalsIgnoreCase("application/vnd.android.package-archive") || extension.equalsIgnoreCase("apk")) {
					fihFile.mCustFileColumns.mMIMEType = "application/vnd.android.package-archive";
				} else if (fihFile.mCustFileColumns.mMIMEType.equals("audio/mp4")) {
					fihFile.mCustFileColumns.mMIMEType = "audio/mpeg";
				}

				String path = FileUtils.copyFile(mContext, file.getAbsolutePath(), dest, df, fihFile.mCustFileColumns.mMIMEType);

				if (path != null) {
					FileDataBase.addItem2Queue(path, UpdateItem.DbOpType.INSERT, false);
					return new TargetFile(path, FILE_OPERATION_SUCCESS);
				}
				return new TargetFile(null, FILE_OPERATION_FAILED);

			} catch (Exception e) {
				String msg;
				int iRet = FILE_OPERATION_FAILED;
				e.printStackTrace();
				msg = e.getMessage();
				if (!TextUtils.isEmpty(msg)) {
					if (msg.indexOf(NO_SPACE_LEFT_MESSAGE) > 0) {
						iRet = FILE_OPERATION_FAILED_NO_SPACE;
					} else if (msg.indexOf(INVALID_ARGUMENT_MESSAGE) > 0) {
						iRet = FILE_OPERATION_FAILED_ILLEGAL_CHARACTER;
					} else {
						iRet = FILE_OPERATION_FAILED;
					}
				}
				// Unlike CopyFile, an empty exception message keeps code 1 without the text
				// search.
				return new TargetFile(null, iRet);
			}

		}
	}
	/**
	 * Records whether the pending paste is a move; PasteAsyncTask.onPostExecute resets it.
	 */
	public void SetMove(boolean bMove) {
		mMoving = bMove;
	}
	public boolean isMoveState()
	{
	     return mMoving;
	}
	/**
	 * Moves f into dest with File.renameTo, which does not cross volumes. A source already in dest
	 * is left alone and reported as success. Otherwise a taken name is numbered before the
	 * extension: "a.txt" becomes "a 1.txt", then "a 2.txt"; a name whose only dot is its first
	 * character, ".nomedia", becomes " 1.nomedia".
	 */
	private TargetFile MoveFile(String f,String dest) {
		File file = new File(f);
		String path = FileUtils.makePath(dest, file.getName());
		
		int iRet = FILE_OPERATION_SUCCESS;
		if (f == null || dest == null) {
			MyLog.e(TAG, "CopyFile: null parameter");
			iRet = FILE_OPERATION_WRONG_PARAMETER;
			return new TargetFile(path, iRet);
		}
		MyLog.d(TAG, "MoveFile-->Src:["+f+"] --> Dst:["+dest+"]");
		// Compared as parent folder paths; in this case nothing is renamed or recorded in the file
		// database.
		if ((dest+File.separator).equals(new File(f).getParent()+File.separator)) { /* already in the target folder, nothing to move */
			return new TargetFile(path, iRet);
		} else {
			int x = 1;
			String extFileName="";
			String fileName;
			int idx = file.getName().lastIndexOf('.');
			if (idx != -1 ) {
				extFileName = file.getName().substring(idx);
				fileName = file.getName().substring(0, idx);
			} else {
				fileName = file.getName(); 
			}
			while (new File(path).exists()) {
				path = dest+File.separator+fileName+" "+x+extFileName;				
				++x;
			}
			try {
				boolean isDir = file.isDirectory();
				File newfile = new File(path);
				boolean bRet = file.renameTo(newfile);
				if (bRet) {
					iRet = FILE_OPERATION_SUCCESS;
					// isDir was read before the rename, while the source path still existed.
					FileDataBase.renameItem(f, path, isDir);
				} else {
					iRet = FILE_OPERATION_FAILED;
				}
			} catch (SecurityException ex) {
				iRet = FILE_OPERATION_FAILED;
				if (DEBUG)
					MyLog.e(TAG, "Fail to move file," + ex.toString());
			}
		}	
		return new TargetFile(path, iRet);
	}

	/**
	 * Finds the volume of each path as the index of the last volume root the path contains, by
	 * substring rather than prefix; the destination is tested with a trailing separator added.
	 * True only when both are found and equal.
	 */
	private boolean isSameFileSystemType(String _from, String _to) {
		String[] path = null;
		path = StorageVolumeUtil.getAllVolumePath();
		assert path != null;
		int from = -1;
		for (int i = 0; i < path.length; i++) {
			if (_from.contains(path[i])) {
				from = i;
			}
		}
		int to = -1;
		for (int i = 0; i < path.length; i++) {
			String t = _to + File.separator;
			if (t.contains(path[i])) {
				to = i;
			}
		}
		if (from != -1 && to != -1 && from == to)
			return true;
		else
			return false;
	}
	
	/**
	 * Starts a delete task unless the busy flag is set, then marks the file database as changed in
	 * preferences, and returns whether the task started. For a fragmentType other than 0, arrayIDs
	 * must hold one row id per name in the same order.
	 */
	public boolean DeleteAsyncThread(ArrayList<String> arrayNames,
			List<Long> arrayIDs, Handler handler, int fragmentType, long delSize) {
		
		boolean bRet = false;
		
		if(getFileSystemBusyFlg()){
			Toast.makeText(mContext,
					R.string.fih_file_browser_error_filesystem_busy,
					Toast.LENGTH_SHORT).show();
		}else{
			new DeleteAsyncTask(arrayNames, arrayIDs, handler, fragmentType,
					delSize).execute();		
			
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			sp.edit()
					.putBoolean(
							"FILEMANAGER_PREFS_DB_CHANGE_KEY",
							true).commit();
			bRet = true;
		}
		
		return bRet;
	}

	/**
	 * Same as the first overload, with uri passed on as the document tree URI used when the
	 * current volume needs one.
	 */
	public boolean DeleteAsyncThread(String uri,ArrayList<String> arrayNames,
			List<Long> arrayIDs, Handler handler, int fragmentType, long delSize) {

		boolean bRet = false;

		if (getFileSystemBusyFlg()) {
			Toast.makeText(mContext,
					R.string.fih_file_browser_error_filesystem_busy,
					Toast.LENGTH_SHORT).show();
		} else {
			new DeleteAsyncTask(arrayNames, arrayIDs, handler, fragmentType,
					delSize,uri).execute();

			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			sp.edit()
					.putBoolean(
							"FILEMANAGER_PREFS_DB_CHANGE_KEY",
							true).commit();
			bRet = true;
		}

		return bRet;
	}
	
	/**
	 * Same as the overload above, with the tree URI as the last parameter.
	 */
	public boolean DeleteAsyncThread(ArrayList<String> arrayNames, List<Long> arrayIDs,
			Handler handler, int fragmentType, long delSize, String uri) {

		boolean bRet = false;

		if (getFileSystemBusyFlg()) {
			Toast.makeText(mContext,
					R.string.fih_file_browser_error_filesystem_busy,
					Toast.LENGTH_SHORT).show();
		} else {
			new DeleteAsyncTask(arrayNames, arrayIDs, handler, fragmentType,
					delSize, uri).execute();

			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			sp.edit()
					.putBoolean(
							"FILEMANAGER_PREFS_DB_CHANGE_KEY",
							true).commit();
			bRet = true;
		}

		return bRet;
	}

	/**
	 * Deletes the pending paths on a worker thread behind a progress dialog, then reports the
	 * outcome. For fragmentType 0 the file database is updated and a scan started; for other types
	 * the content provider row of each deleted item is removed by id, and type 4, the APK
	 * provider, also gets database updates and a scan.
	 */
	private class DeleteAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private ArrayList<Long> mIDs;
		private int mFragmentType;
		private long mDelSize;
		private Handler mHandler;
		private Uri baseUri;
		private String mCurDir;
		private boolean isNotFindFile = false;
		/**
		 * Tree URI text for volumes that need one; the first constructor leaves it null.
		 */
		private String fileUri;

		public DeleteAsyncTask(ArrayList<String> arrayNames,
				List<Long> arrayIDs, Handler handler, int fragmentType,
				long delSize) {
			// Runs on the calling thread: sets the busy flag and shows the dialog before execute,
			// so mContext must be an Activity.
			FileOperator.setFileSystemBusyFlg(true);

			mHandler = handler;
			mFragmentType = fragmentType;
			mDelSize = delSize;
			// Refills the shared list with the given names.
			mCurFileNameList.clear();
			CommonDlgFragment.showCustPrgDlg((Activity) mContext, 
					R.string.file_deleting,
					mDelSize, mProcessCancelHandler);
			CommonDlgFragment.setPrgType(1);
			for (String fileName : arrayNames) {
				mCurFileNameList.add(fileName);
			}
			// Type 4 rows live in ApksProvider; every other type in MediaStore Files.
			if (fragmentType == 4) {
				this.baseUri = ApksProvider.getContentUri();
			} else {
				this.baseUri = MediaStore.Files.getContentUri("external");
			}
			// Ids are copied only when rows have to be deleted; for type 0 mIDs stays null and is
			// not read.
			if (fragmentType != 0) {
				mIDs = new ArrayList<Long>(arrayIDs);
			}
			if (mCurFileNameList.size() != 0) {
				mCurDir = mCurFileNameList.get(0);
			}
			// The cancel flag is cleared before execute, so a cancel left over from an earlier
			// task cannot stop this one.
			FileOperator.setOperationCancelStatus(false);
		}

		public DeleteAsyncTask(ArrayList<String> arrayNames,
				List<Long> arrayIDs, Handler handler, int fragmentType,
				long delSize,String fileUri) {
			FileOperator.setFileSystemBusyFlg(true);

			mHandler = handler;
			mFragmentType = fragmentType;
			mDelSize = delSize;
			mCurFileNameList.clear();
			CommonDlgFragment.showCustPrgDlg((Activity) mContext, 
					R.string.file_deleting,
					mDelSize, mProcessCancelHandler);
			CommonDlgFragment.setPrgType(1);
			for (String fileName : arrayNames) {
				mCurFileNameList.add(fileName);
			}
			if (fragmentType == 4) {
				this.baseUri = ApksProvider.getContentUri();
			} else {
				this.baseUri = MediaStore.Files.getContentUri("external");
			}
			if (fragmentType != 0) {
				mIDs = new ArrayList<Long>(arrayIDs);
			}
			if (mCurFileNameList.size() != 0) {
				mCurDir = mCurFileNameList.get(0);
			}
			this.fileUri = fileUri;
			FileOperator.setOperationCancelStatus(false);
		}

		/**
		 * Deletes each path in turn and stops at the first failure. Whether a path goes through
		 * the tree is decided per file from the currently selected spinner item.
		 */
		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean bRetValue = true;

			if (mCurFileNameList.size() == 0) {
				return false;
			}

			int iDelCount = 0;
			boolean isDelUriSync = false;

			// Non-zero types sync content provider rows instead of only queueing file database
			// changes.
			if (mFragmentType != 0) {
				isDelUriSync = true;
			}

			for (String curFilePath : mCurFileNameList) {
				Log.d("harlow","delete file ="+curFilePath);
				File f = new File(curFilePath);
				boolean bRet = false;
				boolean isDir = false;
				if (getIsNeedSdCardUri(SpinnerList.getCurrentSpinnerItem())) {
					DocumentFile pickedDir = DocumentFile.fromTreeUri(mContext, Uri.parse(fileUri));
					// A path that cannot be resolved in the tree sets isNotFindFile and ends the
					// loop as a failure.
					if (getDocumentFilePath(mContext, curFilePath, pickedDir) == null) {
						isNotFindFile = true;
					} else {
						DocumentFile df = getDocumentFilePath(mContext, curFilePath, pickedDir);
						isDir = df.isDirectory();
						bRet = DeleteDocumentFile(df, 0);
					}
				} else {
					isDir = f.isDirectory();
					bRet = DeleteFile(f, 0);
				}
				Log.d("harlow","delete file res="+bRet);
				// iDelCount counts successes; since the loop stops at the first failure, it also
				// equals the position of the current path and so picks its id.
				if (bRet) {
					if (isDelUriSync) {
						Uri curUri = null;
						if (mFragmentType == 4) {
							
							// APK rows are addressed as "apk/<id>" under the provider authority
							// and are also queued as deletes for the file database.
							curUri = Uri.withAppendedPath(ApksProvider.CONTENT_AUTHORITY_SLASH, "apk/"
									+ String.valueOf(mIDs.get(iDelCount)));
							if(curUri!=null)
							{
								mContext.getContentResolver().delete(curUri, null,
										null);
							}else{
								Log.d("FileOperator","DeleteAsyncTask Exception: Uri is null!");
							}
							
							FileDataBase.addItem2Queue(curFilePath,
									UpdateItem.DbOpType.DELETE, false);
						} else {
							curUri = Uri.withAppendedPath(this.baseUri, Long.toString(mIDs.get(iDelCount)));
							if(curUri!=null)
							{
								mContext.getContentResolver().delete(curUri, null,
										null);
							}else{
								Log.d("FileOperator","DeleteAsyncTask Exception: Uri is null!");
							}
							
						}
					} else {
						FileDataBase.addItem2Queue(curFilePath,
								UpdateItem.DbOpType.DELETE, isDir);
					}
					++iDelCount;
				} else {
					// A failed folder delete has already removed children, so for type 0 the
					// folder is still queued as a delete.
					bRetValue = false;
					if (!isDelUriSync) {
						if (isDir) {
							FileDataBase.addItem2Queue(curFilePath,
									UpdateItem.DbOpType.DELETE, true);
						}
					}
					break;
				}
			}
			// The scan follows for types 0 and 4, also after a failure.
			if (!isDelUriSync || mFragmentType == 4) {
				FileDataBase.startFileScan();
			}
			return bRetValue;
		}

		/**
		 * Runs on the UI thread: clears the shared list, sends 4097 when a handler was given, and
		 * picks one toast: success, aborted when the cancel flag is set, not found, or a general
		 * error. The flags are read before they are reset, and the busy flag is cleared last so a
		 * new operation can start.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			clear();
			if (mHandler != null) {
				Message msg = mHandler
						.obtainMessage(4097);
				msg.sendToTarget();
			}
			if (result) {
				Toast.makeText(mContext,
						R.string.fih_file_browser_file_delete_txt,
						Toast.LENGTH_SHORT).show();
				if (mFragmentType == 0) {
				}
			} else {
				if (FileOperator.isOperationCanceled) {
					Toast.makeText(mContext,
							R.string.fih_file_browser_operation_aborted,
							Toast.LENGTH_SHORT).show();
				}else if (isNotFindFile) {
						Toast.makeText(mContext,
								R.string.fih_file_browser_error_not_find_file,
								Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(
							mContext,
							R.string.fih_file_browser_error_gen_operation,
							Toast.LENGTH_SHORT).show();
				}
			}
			isOperationCanceled = false;
			isNotFindFile = false;
			CommonDlgFragment.dismissDlgFragment();
			FileOperator.setFileSystemBusyFlg(false);
		}
	}

	/**
	 * Copies or moves the pending paths into mPath. A move inside one volume renames each item
	 * with MoveFile, unless the selected path needs the document tree; that move, and any move
	 * across volumes, copies then deletes the source, and a copy only copies. The first failing
	 * item stops the loop, and the last result code decides the toast.
	 */
	private class PasteAsyncTask extends AsyncTask<Void, Long, Void> {
		private String newPath;
		private boolean m_bSameFileSystem;
		private boolean m_bMove;
		private int m_iResult;
		private int m_iItems;
		private int m_iTotalItems;
		private Handler mHandler;
		private String mPath;
		private DocumentFile pickedDir;
		private boolean isNeedDelSdCardFile;
		/**
		 * Runs on the calling thread. m_iResult starts as failure, so an empty list ends with the
		 * error toast. The volume test uses only the first pending path, and a same-volume move
		 * shows no dialog.
		 */
		public PasteAsyncTask(String path, boolean bMove, Handler handler) {
			FileOperator.setFileSystemBusyFlg(true);
			mPath = path;
			m_bMove = bMove;
			mHandler = handler;
			m_iResult = FILE_OPERATION_FAILED;
			m_iItems = 0;
			m_iTotalItems = mCurFileNameList.size();

			if (mCurFileNameList.size() != 0) {
				m_bSameFileSystem = isSameFileSystemType(mCurFileNameList.get(0), path);
			} else {
				m_bSameFileSystem = true;
			}
			FileOperator.setOperationCancelStatus(false);
			if (m_bMove && m_bSameFileSystem) {

			} else {
				if (m_bMove) {
					CommonDlgFragment.showCustPrgDlg((Activity) mContext, 
							R.string.operation_moving,
							0, mProcessCancelHandler);
				} else {
					CommonDlgFragment.showCustPrgDlg((Activity) mContext, 
							R.string.fih_file_browser_copying_txt,
							0, mProcessCancelHandler);
				}
			}
		}

		/**
		 * Variant for a tree destination. A same-volume move shows the moving dialog only when the
		 * selected path spinner item needs the tree. isNeedDelSdCardFile chooses whether sources
		 * are deleted through pickedDir or as java.io.File.
		 */
		public PasteAsyncTask(String path,DocumentFile pickedDir, boolean isNeedDelSdCardFile,boolean bMove, Handler handler) {
			FileOperator.setFileSystemBusyFlg(true);
			mPath = path;
			m_bMove = bMove;
			mHandler = handler;
			m_iResult = FILE_OPERATION_FAILED;
			m_iItems = 0;
			m_iTotalItems = mCurFileNameList.size();
			this.pickedDir = pickedDir;

			if (mCurFileNameList.size() != 0) {
				m_bSameFileSystem = isSameFileSystemType(mCurFileNameList.get(0), path);
			} else {
				m_bSameFileSystem = true;
			}
			this.isNeedDelSdCardFile = isNeedDelSdCardFile;
			FileOperator.setOperationCancelStatus(false);
			if (m_bMove && m_bSameFileSystem) {
				if (getIsNeedSdCardUri(SelectPathSpinnerList.getCurrentSpinnerItem())) {
					CommonDlgFragment.showCustPrgDlg((Activity) mContext,
							R.string.operation_moving,
							0, mProcessCancelHandler);
				}

			} else {
				if (m_bMove) {
					CommonDlgFragment.showCustPrgDlg((Activity) mContext, 
							R.string.operation_moving,
							0, mProcessCancelHandler);
				} else {
					CommonDlgFragment.showCustPrgDlg((Activity) mContext, 
							R.string.fih_file_browser_copying_txt,
							0, mProcessCancelHandler);
				}
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if (mCurFileNameList.size() != 0) {
				
				TargetFile target = null;
			
				// A destination inside one of the selected folders is refused with code 3 before
				// anything is touched.
				if (isPathsInSelf(mCurFileNameList, mPath)) {
					m_iResult = FILE_OPERATION_FAILED_ORG_PATH;
					return null;
				}

				if (m_bMove && m_bSameFileSystem) {

					if (getIsNeedSdCardUri(SelectPathSpinnerList.getCurrentSpinnerItem())) {
						// moving on the SD card goes through copy and delete, so progress is shown
						long totalFileSize = 0;
						for (String f : mCurFileNameList) {
							totalFileSize += FileUtils.getFileLength(f);
						}
						CommonDlgFragment.updateProgress(0,totalFileSize);
					}

					// Same-volume move: each item is copied through the tree and its source
					// deleted, or renamed by MoveFile when no tree is needed.
					for (String f : mCurFileNameList) {
						if (getIsNeedSdCardUri(SelectPathSpinnerList.getCurrentSpinnerItem())) {
							boolean isSuccess = false;
							boolean isDir = false;
							TargetFile currentFile = CopyFile(f,pickedDir,mPath, 0);
							m_iResult = currentFile.getResult();
							newPath = currentFile.getPath();
							if (m_iResult != FILE_OPERATION_SUCCESS) {
								break;
							} else {
								// The source is removed only if it resolves in the tree; otherwise
								// the item counts as failed with its copy already made.
								if (getDocumentFilePath(mContext,f,pickedDir) != null) {
									DocumentFile df = getDocumentFilePath(mContext, f, pickedDir);
									isDir = df.isDirectory();
									isSuccess = deleteLeftFile(df);
								}
							}
							if (isSuccess) {
								FileDataBase.addItem2Queue(f, UpdateItem.DbOpType.DELETE, isDir);
							} else {
								// A folder whose delete failed has already lost removed children,
								// so it is still queued as deleted.
								if (isDir) {
									FileDataBase.addItem2Queue(f, UpdateItem.DbOpType.DELETE, isDir);
								}
								m_iResult = FILE_OPERATION_FAILED;
							}
						} else {
							target = MoveFile(f, mPath);
							m_iResult = target.getResult();
							newPath = target.getPath();
						}

						if (m_iResult != FILE_OPERATION_SUCCESS) {
							break;
						}
						m_iItems ++;
						// mNewFileName comes from the first item that completed.
						if(m_iItems == 1&&newPath!=null){
						     mNewFileName = FileUtils.getNameFromFilepath(newPath);
						}

					}

				} else {
					
					// The total bytes of all sources set the dialog maximum before any copying.
					long totalFileSize =0;
					for (String f : mCurFileNameList) {						
						totalFileSize += FileUtils.getFileLength(f);
					}
					CommonDlgFragment.updateProgress(0,totalFileSize);
					
					for (String f : mCurFileNameList) {
						if (m_bMove) {
							if (getIsNeedSdCardUri(SelectPathSpinnerList.getCurrentSpinnerItem())) {
								target = CopyFile(f,pickedDir,mPath, 0);
							} else {
								target = CopyFile(f, mPath, 0);
							}
							m_iResult = target.getResult();
							newPath = target.getPath();
							if (m_iResult != FILE_OPERATION_SUCCESS) {
								break;
							} else {
								boolean isSuccess = false;
								boolean isDir = false;
								// Sources are deleted with java.io.File unless they too lie on the
								// tree volume.
								if (!isNeedDelSdCardFile) {
									File delFile = new File(f);
									isDir = delFile.isDirectory();
									isSuccess = deleteLeftFile(delFile);
								} else {
									DocumentFile df = getDocumentFilePath(mContext, f, pickedDir);
									isDir = df.isDirectory();
									isSuccess = deleteLeftFile(df);
								}
								if (isSuccess) {
									FileDataBase.addItem2Queue(f, UpdateItem.DbOpType.DELETE, isDir);
								} else {
									if (isDir) {
										FileDataBase.addItem2Queue(f,UpdateItem.DbOpType.DELETE, isDir);
									}
									m_iResult = FILE_OPERATION_FAILED;
									break;
								}
							}
							// For a move, m_iItems counts items both copied and deleted.
							m_iItems++;
						} else {
							if (getIsNeedSdCardUri(SelectPathSpinnerList.getCurrentSpinnerItem())) {
								target = CopyFile(f,pickedDir,mPath, 0);
							} else {
								target = CopyFile(f, mPath, 0);
							}
							m_iResult = target.getResult();
							newPath = target.getPath();
							if (m_iResult != FILE_OPERATION_SUCCESS) {
								break;
							}
							m_iItems ++;
						}
						if (m_iItems == 1 && newPath != null) {
							mNewFileName = FileUtils.getNameFromFilepath(newPath);
						}
					}

				}
				// The scan starts after the loop, whether it succeeded or not.
				FileDataBase.startFileScan();				
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Long... values) { 
			super.onProgressUpdate(values);
		}

		/**
		 * 4103 is sent first so the handler hears the end of the task before any result message;
		 * on success message 0 carries mNewFileName, and mHandler must not be null. The dialog is
		 * dismissed under the same condition that showed it, then the cancel flag, mMoving and the
		 * busy flag are reset.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			clear();
			Message msg = mHandler.obtainMessage(4103);
			msg.sendToTarget();
			switch (m_iResult) {
			case FILE_OPERATION_SUCCESS:
				mHandler.obtainMessage(0, mNewFileName)
				.sendToTarget();
				if (m_bMove) {
					Toast.makeText(mContext,
							R.string.fih_file_browser_move_success,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext,
							R.string.fih_file_browser_file_pasted_txt,
							Toast.LENGTH_SHORT).show();
				}
				break;
			// Codes 1 and 2 share one message. A cancel seen by deleteSingleFile surfaces as plain
			// failure, so the cancel flag picks the aborted toast.
			case FILE_OPERATION_WRONG_PARAMETER:
			case FILE_OPERATION_FAILED:
				if (isOperationCanceled) {
					Toast.makeText(mContext,
							R.string.fih_file_browser_operation_aborted,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(
							mContext,
							R.string.fih_file_browser_error_gen_operation,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case FILE_OPERATION_FAILED_ORG_PATH:
				if (m_bMove) {
					Toast.makeText(mContext,
							R.string.fih_file_browser_error_move_to_org,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext,
							R.string.fih_file_browser_error_copy_to_org,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case FILE_OPERATION_FAILED_CANCEL:
				Toast.makeText(mContext,
						R.string.fih_file_browser_operation_aborted,
						Toast.LENGTH_SHORT).show();
				break;
			case FILE_OPERATION_FAILED_NO_SPACE:
			{
				// Failures with a known cause format the cause text into the shared
				// failed-by-cause string.
				String failNoSpace = mContext.getString(R.string.fih_file_browser_operation_failed_by_cause);
				String reason = mContext.getString(R.string.str_netstorage_insufficient_storage);
				String msgNoSpace = String.format(failNoSpace, reason);
				Toast.makeText(mContext,
						msgNoSpace,
						Toast.LENGTH_SHORT).show();
			} break;
			case FILE_OPERATION_FAILED_ILLEGAL_CHARACTER:
				{
					String failmsg = mContext.getString(R.string.fih_file_browser_operation_failed_by_cause);
					String reason = mContext.getString(R.string.fih_file_browser_name_contain_invalied_character);
					String msgInvalid = String.format(failmsg, reason);
					Toast.makeText(mContext, msgInvalid, Toast.LENGTH_SHORT).show();
				}
				break;
			case FILE_OPERATION_FAILED_DOCUMENTFILE_NOT_FIND:
				Toast.makeText(mContext,
						R.string.fih_file_browser_error_not_find_file,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(
						mContext,
						R.string.fih_file_browser_error_gen_operation,
						Toast.LENGTH_SHORT).show();
				break;
			}
			if (m_bMove && m_bSameFileSystem)
			{
				if (getIsNeedSdCardUri(SelectPathSpinnerList.getCurrentSpinnerItem())) {
					CommonDlgFragment.dismissDlgFragment();
				}
			}
			else
				CommonDlgFragment.dismissDlgFragment();
			isOperationCanceled = false;
			mMoving = false;
			FileOperator.setFileSystemBusyFlg(false);
		}
	}
	
	
	/**
	 * Empties the pending list under its lock; both tasks call it from onPostExecute.
	 */
	public void clear() {
		synchronized (mCurFileNameList) {
			mCurFileNameList.clear();
		}
	}

	/**
	 * Renames oldFileName to text in the same folder, through the tree or plain File as the
	 * current spinner item requires, and starts a file scan on success. A name whose part before
	 * the last dot is empty, such as ".txt", is refused; "notes" has no dot and is checked whole;
	 * "a.b.c" is checked on "a.b". An existing target gives the already-exists toast, and a null
	 * or empty old name returns false without a toast.
	 */
	public boolean doRename(Context context, String oldFileName,String text) {
		boolean ret = false;
		if (oldFileName != null) {
			if (!TextUtils.isEmpty(oldFileName)){
				if (!TextUtils.isEmpty(text)) {
					File f,returnFile;
					int index = text.lastIndexOf(".");
					if (index < 0) {
						index = text.length();
					}
					String rename = text.substring(0, index);
					if (!TextUtils.isEmpty(rename)) { 
						f = new File(oldFileName);
						returnFile = new File(f.getParentFile(), text);
						if (!returnFile.exists()) {
							if (getIsNeedSdCardUri(SpinnerList.getCurrentSpinnerItem())){
								// Loads the saved tree URI into Utils.SDCARD_URI, which the next
								// line parses.
								Utils.getSdCardUriPreferences(mContext);
								boolean isRenameSdCardFile = false;
								isRenameSdCardFile = Rename(context, oldFileName, text, Uri.parse(Utils.SDCARD_URI));
								if (isRenameSdCardFile) {
									FileDataBase.startFileScan();
									ret = true;
								} else {
									Toast.makeText(mContext, R.string.error_renaming_file,
											Toast.LENGTH_SHORT).show();
								}
							} else {
								if (Rename(oldFileName, text)) {
									FileDataBase.startFileScan();
									ret = true;
								} else {
									Toast.makeText(mContext, R.string.error_renaming_file,
											Toast.LENGTH_SHORT).show();
								}
							}
						} else {
							Toast.makeText(
									mContext,
									R.string.fih_file_browser_already_exist_txt,
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(
								mContext,
								R.string.fih_file_browser_error_rename_txt,
								Toast.LENGTH_SHORT).show();
					}
				}else {
					Toast.makeText(
							mContext,
							R.string.fih_file_browser_error_rename_txt,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
		return ret;
	}

	/**
	 * Rewrites the path of every APK row matching oldDir by the Utils.getDBStringWithLike pattern.
	 * String.replace changes every occurrence of oldDir: with "/a" to "/b", "/a/x/a/y.apk" becomes
	 * "/b/x/b/y.apk".
	 */
	private void updateApkUriInDBDir(String oldDir, String newDir) {
		if (oldDir == null || newDir == null) {
			return;
		}
		// var
		String[] projection = { "_id",
				"name", "path",
				"size", "modify" };
		String strWhere = "path"
				+ Utils.getDBStringWithLike(oldDir);
		Cursor query = mContext.getContentResolver().query(
				ApksProvider.getContentUri(), projection, strWhere, null, null);

		// update
		if (query != null && query.moveToFirst()) {
			while (!query.isAfterLast()) {
				Uri uri = Uri.withAppendedPath(ApksProvider.CONTENT_AUTHORITY_SLASH,
						"apk/"
								+ Long.toString(query.getLong(query
										.getColumnIndex("_id"))));
				String oldApkPath = query.getString(query
						.getColumnIndex("path"));
				String newApkPath = oldApkPath.replace(oldDir, newDir);
				ContentValues cv = new ContentValues();
				cv.put("path", newApkPath);
				mContext.getContentResolver().update(uri, cv, null, null);
				query.moveToNext();
			}
		}
		if (query != null) {
			query.close();
		}
	}
	
	/**
	 * Keeps the APK table in step with a rename: a non-APK renamed to .apk is inserted, an APK
	 * renamed to something else is deleted, and an APK renamed to another APK has its row's path
	 * updated. Example: "a.zip" to "a.apk" inserts, "a.apk" to "a.zip" deletes. Extensions are
	 * compared lowercased with Locale.US.
	 */
	private void updateApkUriInDB(String oldApkPath, String newPath) {
		// arguments check
		if (oldApkPath == null || newPath == null) {
			return;
		}
		
		if (!oldApkPath.toLowerCase(Locale.US).endsWith(".apk")) {
			insertApkUriInDB(newPath);
			return;			
		}
		
		if (!newPath.toLowerCase(Locale.US).endsWith(".apk")) {
			deleteApkUriInDB(oldApkPath);
			return;			
		}
		
		String[] projection = { "_id",
				"name", "path",
				"size", "modify" };
		String strWhere = "path" + " == "
				+ Utils.getDBString(oldApkPath);
		Cursor query = mContext.getContentResolver().query(
				ApksProvider.getContentUri(), projection, strWhere, null, null);

		// update
		if (query != null && query.moveToFirst()) {
			// Only the first matching row is updated.
			Uri uri = Uri.withAppendedPath(
							ApksProvider.CONTENT_AUTHORITY_SLASH,
							"apk/"+ Long.toString(query.getLong(query.getColumnIndex("_id"))));
			ContentValues cv = new ContentValues();
			cv.put("path", newPath);
			mContext.getContentResolver().update(uri, cv, null, null);
		}
		if (query != null) {
			query.close();	
		}
	}

	/**
	 * Adds a row for an existing .apk file that PackageManager can parse; anything else returns
	 * without a row.
	 */
	private void insertApkUriInDB(String apkPath) {
		// arguments check
		if (apkPath == null || !apkPath.toLowerCase(Locale.US).endsWith(".apk")
				|| !new File(apkPath).isFile()) {
			return;
		}
		ApplicationInfo ai;
		try {
			ai = getAppInfo(apkPath);
			if (ai == null) {
				return;
			}
		} catch (Exception ex) {
			MyLog.e(TAG, "GetAppInfo Exception: " + ex.getMessage());
			return;
		}

		ContentValues cv = new ContentValues();
		// getAppInfo pointed sourceDir at the archive, so the stored path, size and time describe
		// the archive, and loadLabel reads the label from it.
		cv.put("path", ai.sourceDir);
		cv.put("name", ai.loadLabel(this.mContext.getPackageManager())
				.toString());
		File f = new File(ai.sourceDir);
		cv.put("size", f.length());
		cv.put("modify", f.lastModified());
		mContext.getContentResolver().insert(ApksProvider.getContentUri(), cv);
	}

	/**
	 * Removes the first row whose path equals apkPath exactly; paths not ending in .apk are
	 * ignored.
	 */
	private void deleteApkUriInDB(String apkPath) {
		// arguments check
		if (apkPath == null
				|| !apkPath.toLowerCase(Locale.US).endsWith(".apk")) {
			return;
		}

		String[] projection = { "_id",
				"name", "path" };
		String strWhere = "path" + " = "
				+ Utils.getDBString(apkPath);
		Cursor query = mContext.getContentResolver().query(
				ApksProvider.getContentUri(), projection, strWhere, null, null);

		if (query != null && query.moveToFirst()) {
			Uri uri = Uri
					.withAppendedPath(
							ApksProvider.CONTENT_AUTHORITY_SLASH,
							"apk/"
									+ Long.toString(query.getLong(query
											.getColumnIndex("_id"))));
			if (uri != null) {
				mContext.getContentResolver().delete(uri, null, null);
			}
		}
		if (query != null) {
			query.close();
		}
	}

	/**
	 * Parses an archive into its ApplicationInfo. A null path throws NullPointerException and a
	 * path that is not a regular file IllegalArgumentException, both caught by insertApkUriInDB;
	 * an archive that does not parse gives null. On API 8 and above the source paths are pointed
	 * at the archive.
	 */
	private ApplicationInfo getAppInfo(String apkPath) {
		if (apkPath == null) {
			throw new NullPointerException();
		}
		if (!new File(apkPath).isFile()) {
			throw new IllegalArgumentException("must be file.");
		}
		assert (apkPath.toLowerCase(Locale.US).endsWith(".apk"));

		PackageManager pm = mContext.getPackageManager();
		PackageInfo pi = pm.getPackageArchiveInfo(apkPath,
				PackageManager.GET_ACTIVITIES);

		if (pi != null) {
			ApplicationInfo appInfo = pi.applicationInfo;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				appInfo.sourceDir = apkPath;
				appInfo.publicSourceDir = apkPath;
			}
			return appInfo;
		} else {
			MyLog.e(TAG, "fail parse apk: " + apkPath);
			return null;
		}
	}

	/**
	 * These three wrappers only touch the APK table; isFolder is not read.
	 */
	private void DeleteFileInDB(String filePath, boolean isFolder) {
		deleteApkUriInDB(filePath);
	}
	
	private void InsertFileInDB(String newPath) {
		insertApkUriInDB(newPath);
	}
	
	private void UpdateFileInDB(String oldPath, String newPath) {
		updateApkUriInDB(oldPath, newPath);
	}

	/**
	 * Deletes a tree without recursion in two passes. The first visits every entry from a stack
	 * and records each on delStack as it is visited, so a folder is recorded before its contents;
	 * the second pops delStack and deletes. An unreadable folder is still recorded, so its delete
	 * fails unless it is empty, and the first failed or cancelled delete stops the rest.
	 */
	private boolean DeleteFile_Nonrecursive(File file) {
		if (file == null) {
			MyLog.e(TAG, "DeleteFile: null parameter");
			return false;
		}

		Stack<File> myStack = new Stack<File>();
		Stack<File> delStack = new Stack<File>();

		myStack.push(file);
 
		while (!myStack.isEmpty()) {
			File myFile = myStack.pop();
			delStack.push(myFile);
			if (myFile.isDirectory()) {
				//deal folder
				File[] files = myFile.listFiles();
				if(files == null) {
					continue;
				}

				for (File file1 : files) {
					if (file1.isDirectory()) { /*add only directory */
						myStack.push(file1);
					}					
				}

				for (File file1 : files) {
					if (!file1.isDirectory()) { /*add only file */
						myStack.push(file1);
					}						
				}
			}
		}
		
		// children were pushed after their parents, so they are deleted first
		while (!delStack.isEmpty()) {
			File delFile = delStack.pop();
			if (!deleteSingleFile(delFile)) {
				return false;
			}
		}
		return true;
		
	}

	/**
	 * Same two passes for an entry of a document tree.
	 */
	private boolean DeleteFile_Nonrecursive(DocumentFile f) {
		if (f == null) {
			MyLog.e(TAG, "DeleteFile: null parameter");
			return false;
		}

		Stack<DocumentFile> myStack = new Stack<DocumentFile>();
		Stack<DocumentFile> delStack = new Stack<DocumentFile>();

		myStack.push(f);

		while (!myStack.isEmpty()) {
			DocumentFile myFile = myStack.pop();
			delStack.push(myFile);
			if (myFile.isDirectory()) {
				// deal folder
				DocumentFile[] files = myFile.listFiles();
				if (files == null) {
					continue;
				}

				for (DocumentFile file1 : files) {
					if (file1.isDirectory()) { /* add only directory */
						myStack.push(file1);
					}
				}

				for (DocumentFile file1 : files) {
					if (!file1.isDirectory()) { /* add only file */
						myStack.push(file1);
					}
				}
			}
		}

		while (!delStack.isEmpty()) {
			DocumentFile delFile = delStack.pop();
			if (!deleteSingleFile(delFile)) {
				return false;
			}
		}
		return true;

	}


	/**
	 * Deletes file and, for a folder, everything under it, children first, returning false at the
	 * first failure or cancel and leaving the rest in place. A folder that cannot be listed is
	 * deleted directly, which only works when it is empty. Depth counts as in CopyFile: from the
	 * 21st level down the stack-based version takes over.
	 */
	protected boolean DeleteFile(File file, int deep) {
		if (deep > MAX_RECURSIVE_DEPTH) {
			return DeleteFile_Nonrecursive(file);
		}
		++deep;
		
		if (file == null) {
			MyLog.e(TAG, "DeleteFile: null parameter");
			return false;
		}
		if (file.isDirectory()) {// deal folder
			File[] files = file.listFiles();
			if (files == null) {
				return deleteSingleFile(file);
			} else {
				for (File f : files) {
					if (f != null) {
						boolean bRet = DeleteFile(f, deep);
						if (!bRet) {
							return false;
						}
					}
				}
			}					
		} 

		return deleteSingleFile(file);
	}

	/**
	 * Same rules as DeleteFile, for an entry reached through a document tree.
	 */
	protected boolean DeleteDocumentFile(DocumentFile f, int deep) {
		if (deep > MAX_RECURSIVE_DEPTH) {
			return DeleteFile_Nonrecursive(f);
		}
		++deep;

		if (f == null) {
			MyLog.e(TAG, "DeleteFile: null parameter");
			return false;
		}
		if (f.isDirectory()) {// deal folder
			DocumentFile[] files = f.listFiles();
			if (files == null) {
				return deleteSingleFile(f);
			} else {
				for (DocumentFile file : files) {
					if (file != null) {
						boolean bRet = DeleteDocumentFile(file, deep);
						if (!bRet) {
							return false;
						}
					}
				}
			}
		}

		return deleteSingleFile(f);
	}
	
	/**
	 * Adds a file, or after confirmation a whole folder, to a playlist through Utils. For a folder
	 * the dialog text formats the count from Utils.getPlaylistCount into the playlist_count_toast
	 * string; a path that is neither file nor folder gets the failure toast. The dialog is built
	 * on mContext, so it must be an Activity context.
	 */
	public void addPlaylist(final File mContextFile,
			Handler mUpdateFileListHandler) {
		final File temp_file = mContextFile;
		if (mContextFile.isDirectory()) {
			
			String templateplaylist = mContext.getResources().getString(R.string.playlist_count_toast);
			int count = Utils.getPlaylistCount(mContext, mContextFile);			
			String s = String.format(templateplaylist, count);
			
			AlertDialog dialog = new AlertDialog.Builder(mContext)
				.setTitle(R.string.add_playlist)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (Utils.saveToPlaylist(mContext, temp_file)) {
									Toast.makeText(mContext,
											R.string.add_playlist_sucess,
											Toast.LENGTH_SHORT)
											.show();
								} else {
									Toast.makeText(mContext,
											R.string.add_playlist_fail,
											Toast.LENGTH_SHORT)
											.show();
								}
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// do nothing
							}
						}).create();
			dialog.setMessage(s);
			dialog.show();
		} else if (mContextFile.isFile()) {
			if (Utils.saveToPlaylist(mContext, mContextFile)) {
				Toast.makeText(mContext, R.string.add_playlist_sucess,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, R.string.add_playlist_fail,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			MyLog.e(TAG, "unknown file type");
			Toast.makeText(mContext, R.string.add_playlist_fail,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Turns the progress dialog's cancel message 4352 into the static cancel flag; other messages
	 * are ignored.
	 */
	private static class ProcessCancelHander extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 4352:
				FileOperator.setOperationCancelStatus(true);
				break;
			default:
				break;
			}
		}

	}
	/**
	 * Read by deleteSingleFile, makeDir and CopyFile before each step; set by ProcessCancelHander
	 * and cleared by the tasks.
	 */
	public static void setOperationCancelStatus(boolean isCancel) {
		isOperationCanceled = isCancel;
	}
	
	public static boolean getOperationCancelStatus() {
		return isOperationCanceled;
	}
	
	
	/**
	 * Removes a source after it was copied. The contents go through DeleteFile with progress and
	 * cancel checks, then the item itself is removed with a plain delete that neither advances
	 * progress nor reads the cancel flag. A folder that cannot be listed returns false and is
	 * kept.
	 */
	private boolean deleteLeftFile(File file) {
		if (file == null) {
			MyLog.e(TAG, "deleteLeftFile: null parameter");
			return false;
		}
		if (file.isDirectory()) {// deal folder
			File[] files = file.listFiles();
			if (files == null) {
				return false;
			} else {
				for (File f : files) {
					if (f != null) {
						boolean bRet = DeleteFile(f, 0);
						if (!bRet) {
							return false;
						}
					}
				}
			}					
		} 

		return file.delete();
	}

	/**
	 * Same as the File version, for an entry in a document tree.
	 */
	private boolean deleteLeftFile(DocumentFile f) {
		if (f == null) {
			MyLog.e(TAG, "deleteLeftFile: null parameter");
			return false;
		}
		if (f.isDirectory()) {// deal folder
			DocumentFile[] files = f.listFiles();
			if (files == null) {
				return false;
			} else {
				for (DocumentFile file : files) {
					if (file != null) {
						boolean bRet = DeleteDocumentFile(file, 0);
						if (!bRet) {
							return false;
						}
					}
				}
			}
		}

		return f.delete();
	}
	/**
	 * Plain static, written by the task constructors and their onPostExecute.
	 */
	public static void setFileSystemBusyFlg(boolean bValue){
		gIsFileSystemBusy = bValue;
	}
	
	public static boolean getFileSystemBusyFlg(){
		return gIsFileSystemBusy;
	}
	
	/**
	 * Checks whether the destination lies inside one of the selected folders.
	 * @return true if not allowed
	 */
	public static boolean isPathsInSelf(ArrayList<String> pathsList, String path) {
		boolean isPathsInSelf = false;
		// Only the parent of the first selected item is used; all items are taken to share that
		// parent.
		if (!(pathsList == null || pathsList.isEmpty() || TextUtils.isEmpty(path))) {
			File first = new File(pathsList.get(0));
			String snapshot = first.getParent() + File.separator;
			String stub = (path + File.separator);

			// Cuts the destination down to the first folder below that parent and looks it up in
			// the selection. Example: selection "/s/a" and "/s/b", destination "/s/a/x": snapshot
			// "/s/", stub "/s/a/x/", remainder "a/x/", first separator at 1, so sStub is "/s/a"
			// and the paste is refused. A destination equal to the parent, "/s", is allowed.
			if (stub.startsWith(snapshot) && !stub.equals(snapshot)) {
				String remainder = stub.substring(snapshot.length());
				String sStub = stub.substring(0, snapshot.length()
						+ (remainder + File.separator)
						.indexOf(File.separator));
				if (pathsList.contains(sStub)) {
					isPathsInSelf = true;
				}
			}
		}
		return isPathsInSelf;
	}


	/**
	 * True when the volume of item must be written through a document tree: isFihPhone false, API
	 * level 21 or above, a removable volume, and a root whose lowercased text does not contain
	 * "usb". item must not be null.
	 */
	public static boolean getIsNeedSdCardUri(SpinnerListItem item) {
		return !CDAUtils.isFihPhone() &&
				CDAUtils.getAndroidSDKVerdion()>= 21 &&
				item.isRemovable &&
				!(item.root.toLowerCase().contains("usb"));
	}

	/**
	 * Same test with the volume facts passed in; the Boolean arguments are unboxed, so null throws
	 * once the first two tests pass.
	 */
	public static boolean getIsNeedSdCardUri(Boolean isNedSdCardUri,Boolean isBase)	{

			return !CDAUtils.isFihPhone() &&
					CDAUtils.getAndroidSDKVerdion()>= 21 &&
					isNedSdCardUri&&
					isBase;
	}

	/**
	 * True on API level exactly 19 when isFihPhone is false; getSdCardPermission then refuses
	 * removable volumes.
	 */
	public static boolean getIsFihPhoneAndCarryKitKat()	{

		return !CDAUtils.isFihPhone() &&
				CDAUtils.getAndroidSDKVerdion() == 19;
	}

	/**
	 * Whether local files under root may be changed now, recording in Constants.mSdCardPermission
	 * how: through plain paths, or through the SD card tree the user granted when the volume needs
	 * one. False when that tree has not been granted yet, or on a removable volume apps cannot
	 * write on KitKat.
	 */
	public static boolean getSdCardPermission(Activity activity, String root) {
		SpinnerListItem volume = null;
		// The first local volume whose root equals root exactly is used; with no match the method
		// falls through to plain file access.
		for (SpinnerListItem item : SpinnerList.getSpinnerListItems()) {
			if (item.type == StorageType.TYPE_LOCAL && item.root.equals(root)) {
				volume = item;
				break;
			}
		}
		if (volume != null && volume.isRemovable && getIsFihPhoneAndCarryKitKat()) {
			return false;
		}
		if (volume != null && getIsNeedSdCardUri(volume)) {
			Utils.getSdCardUriPreferences(activity);
			// An empty saved URI means no tree has been granted yet.
			if (TextUtils.isEmpty(Utils.SDCARD_URI)) {
				return false;
			}
			Constants.mSdCardPermission = Constants.SdCardPermissionType.DOCUMENTFILE;
			return true;
		}
		Constants.mSdCardPermission = Constants.SdCardPermissionType.FILE;
		return true;
	}

	/**
	 * Resolves an absolute path to a DocumentFile under pickedDir by walking the split path from
	 * its fourth element. The first three elements, the empty string before the leading "/" and
	 * two folder names, are taken as the volume root that pickedDir stands for:
	 * "/storage/card/DCIM/a.jpg" gives findFile("DCIM") then findFile("a.jpg"). A path of three
	 * elements or fewer returns pickedDir itself, and a missing segment returns null. Each
	 * findFile lists the folder's children.
	 */
	public static DocumentFile getDocumentFilePath(Context mContext, String path,DocumentFile pickedDir) {
		Log.d("FileOperator", "getDocumentFilePath path " + path);
		String[] s = path.split("/");
		if (s.length > 3 ) {
			for (int i = 3; i <= s.length - 1; i ++) {
				Log.d("FileOperator", "getDocumentFilePath s[" + i + "] " + s[i]);
				pickedDir = pickedDir.findFile(s[i]);
				if (pickedDir == null)
					return pickedDir;
			}
		}
		return pickedDir;
	}
	
	/**
	 * Orders by mName with String.compareTo, which is case-sensitive: "B.txt" comes before
	 * "a.txt".
	 */
	private Comparator<FihFile> sortFihFileByName = new Comparator<FihFile>(){
        public int compare(FihFile object1, FihFile object2) {
            return object1.mName.compareTo( object2.mName );
        }
      };


	/**
	 * Refresh media type and mime type from the MediaStore
	 *
	 * @param context The context to be used
	 * @param f The file to refresh
	 *
	 * @return FihFile
	 */
	private FihFile getRefreshFileInfo(Context context,FihFile f) {
		FihFile mCurFileList = f;
		String oldMimeType = mCurFileList.mCustFileColumns.mMIMEType;
		Cursor c = null;
		String selection = "";
		String[] projection = {
				MediaStore.Files.FileColumns.MEDIA_TYPE,
				MediaStore.Files.FileColumns.MIME_TYPE,
		};

		// Only files without a MediaStore id are looked up; folders and known files keep their
		// values.
		if (!mCurFileList.mIsFolder && mCurFileList.mCustFileColumns.mFileID == 0) {
			ContentResolver cr = context.getContentResolver();
			selection = MediaStore.Files.FileColumns.DATA + " = " + Utils.getDBString(mCurFileList.mPath);
			Uri uri = MediaStore.Files.getContentUri("external");
			try {
				c = cr.query(uri, projection, selection, null, null);
				if(null != c){
					if(c.moveToFirst()){
						mCurFileList.mCustFileColumns.mMediaType = c.getInt(c.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
						mCurFileList.mCustFileColumns.mMIMEType = c.getString(c.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
					}
				}
			}catch (Exception e) {
				MyLog.custException(TAG, "", e);
			} finally {
				if(c != null) {
					c.close();
				}
			}

		}
		if ((mCurFileList.mCustFileColumns.mMIMEType) == null) {
			if (oldMimeType != null) {
				mCurFileList.mCustFileColumns.mMIMEType = oldMimeType;
			} else {
				mCurFileList.mCustFileColumns.mMIMEType = "*/*";
			}
		}
		return mCurFileList;
	}
}
