/*
 * Reads the cloud account-context tables through the ContentResolver and either copies rows into
 * FolderInfo lists or hands back a filtered Cursor. ListRootFolderfromDB lists the top-level
 * folders of one fixed server. ListFolderfromDB first resolves a path to its record id, then lists
 * the rows whose parent is that id. ListMimeTypeFilterfromDB fetches every file row and filters by
 * mime type or extension and by root path in Java. The two ListMimeTypeFilterfromDBCursor
 * overloads build the filter as a SQL selection instead, so the provider does the work and the
 * caller must close the returned Cursor.
 */
package com.melrolia.cloudclient;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.melrolia.cloudclient.CloudStoreInfo.AccountContextInfoColumns;
import com.melrolia.cloudclient.FolderInfo.CloudFileType;
import com.melrolia.log.MyLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.melrolia.cloudclient.CloudStoreInfo.Account_Context_Projection;

public class CloudClient {
	 private static final String TAG = "CloudClient";
	  /**
	   * Category codes for the filtering methods; FILTER_DOC is handled only by the overload that
	   * takes column names, and ListMimeTypeFilterfromDB returns an empty list for it.
	   */
	  public static final int FILTER_IMAGE = 1;
	  public static final int FILTER_VIDEO = 2;
	  public static final int FILTER_MUSIC = 3;
	  public static final int FILTER_APK = 4;
	  public static final int FILTER_DOC = 5;
	  
	/**
	 * Selects rows with folder type 1, parent id 0 and the fixed server name from the fixed
	 * content URI; the selection arguments are strings, so 1 and 0 are passed as "1" and "0". Full
	 * path and modify time are not filled in.
	 */
	public static List<FolderInfo> ListRootFolderfromDB(Context context) {

		List<FolderInfo> data = new ArrayList<FolderInfo>();
		Cursor c = null;
		Uri uri = AccountContextInfoColumns.SUGARSYNC_CONTENT_URI;

		c = context.getContentResolver().query(uri, Account_Context_Projection, "(" + AccountContextInfoColumns.FOLDER_FILE_TYPE + " =?) AND (" + AccountContextInfoColumns.PARENTS_ID + " =?) AND ("
						+ AccountContextInfoColumns.CLOUDSERVER + " =?)", new String[] { Long.toString(CloudAccountContextInfo.FOLDER_TYPE_FOLDER), Long.toString(0), "SugarSync" }, null);

		// Column indexes are resolved only when rows exist; with an empty cursor the returned list
		// stays empty.
		int idDisName = 0;
		int idSize = 0;
		int idFold_File_Type = 0;
		int idMimeType = 0;
		int id = 0;

		if (c.getCount() > 0) {
			idDisName = c.getColumnIndex(AccountContextInfoColumns.DISPLAYNAME);
			idSize = c.getColumnIndex(AccountContextInfoColumns.SIZE);
			idFold_File_Type = c.getColumnIndex(AccountContextInfoColumns.FOLDER_FILE_TYPE);
			idMimeType = c.getColumnIndex(AccountContextInfoColumns.MEDIATYPE);
			id = c.getColumnIndex(CloudStoreInfo.ID);

			MyLog.d(TAG, " ListRootFolderfromDB cursor.getCount()=" + c.getCount() + " Rid=" + id);
			c.moveToFirst();
			// Walks exactly getCount rows starting from the first, advancing once per pass.
			for (int j = 0; (j < c.getCount()); j++) {
				FolderInfo info = new FolderInfo();
				info.recordid = c.getInt(id);
				info.name = c.getString(idDisName);
				info.size = c.getLong(idSize);
				// Any type other than 1, including the user-info type 3, is reported as a file.
				info.type = (c.getInt(idFold_File_Type) == 1) ? CloudFileType.Foler_Type : CloudFileType.File_Type;
				info.mimetype = c.getString(idMimeType);
				data.add(info);
				MyLog.d(TAG, " ListRootFolderfromDB cursor.getCount()=" + c.getCount() + " info=" + info);
				c.moveToNext();
			}
		}
		c.close();

		return data;

	}

	/**
	 * Takes a folder path, finds its row by fullPath, then returns the rows whose Parents_id is
	 * that row's _id, sorted by strSort. When no row has the path, recordid stays 0 and the rows
	 * with parent 0, the top level, are returned instead.
	 */
	public List<FolderInfo> ListFolderfromDB(Context context, Uri uri, String strFolderName, String strSort) {

		Cursor c = null;
		int recordid = 0;
		int idReindex2 = 0;
		// strFolderName must be non-empty: for "" both sides of the test below are -1, and
		// substring(0, -1) throws.
		MyLog.d(TAG, " 00 String=" + strFolderName);

		// Drop a trailing '/' so the path matches the stored fullPath
		if ((strFolderName.length() - 1) == strFolderName.lastIndexOf('/')) {
			// Only one slash is removed: "/a/b/" becomes "/a/b", "/a//" becomes "/a/", and "/"
			// becomes "".
			strFolderName = strFolderName.substring(0, strFolderName.lastIndexOf('/'));

			MyLog.d(TAG, " 11 String=" + strFolderName);
		}

		List<FolderInfo> data = new ArrayList<FolderInfo>();
		c = context.getContentResolver().query(uri, Account_Context_Projection, "(" + AccountContextInfoColumns.FULLPATH + " =?)", new String[] { strFolderName }, null);
		idReindex2 = c.getColumnIndex(CloudStoreInfo.ID);
		MyLog.d(TAG, " 22 cursor.getCount()=" + c.getCount() + " Rid=" + idReindex2);
		if (c.getCount() > 0) {
			c.moveToFirst();
			recordid = c.getInt(idReindex2);
		}

		MyLog.d(TAG, " 22 cursor.getCount()=" + c.getCount() + " recordId=" + recordid);
		c.close();
		// strSort is passed to the provider as the sort order; the first cursor is already closed
		// before this second query runs.
		c = context.getContentResolver().query(uri, Account_Context_Projection, "(" + AccountContextInfoColumns.PARENTS_ID + " =?)", new String[] { Long.toString(recordid) }, strSort);

		int idDisName = 0;
		int idSize = 0;
		int idFold_File_Type = 0;
		int idMimeType = 0;
		int idFullPath = 0;
		int idLastModify = 0;
		int id = 0;

		if (c.getCount() > 0) {
			idDisName = c.getColumnIndex(AccountContextInfoColumns.DISPLAYNAME);
			idSize = c.getColumnIndex(AccountContextInfoColumns.SIZE);
			idFold_File_Type = c.getColumnIndex(AccountContextInfoColumns.FOLDER_FILE_TYPE);
			idMimeType = c.getColumnIndex(AccountContextInfoColumns.MEDIATYPE);
			idFullPath = c.getColumnIndex(AccountContextInfoColumns.FULLPATH);
			idLastModify = c.getColumnIndex(AccountContextInfoColumns.LASTMODIFIED);
			id = c.getColumnIndex(CloudStoreInfo.ID);
			c.moveToFirst();
			for (int j = 0; (j < c.getCount()); j++) {
				FolderInfo info = new FolderInfo();
				info.recordid = c.getInt(id);
				info.name = c.getString(idDisName);
				info.size = c.getLong(idSize);
				info.type = (c.getInt(idFold_File_Type) == 1) ? CloudFileType.Foler_Type : CloudFileType.File_Type;
				info.mimetype = c.getString(idMimeType);
				info.strFullPathName = c.getString(idFullPath);
				info.strLastModifyTime = c.getString(idLastModify);
				data.add(info);
				c.moveToNext();
			}
		}
		c.close();

		return data;

	}

	/**
	 * Queries every file row (type 2) under uri, then keeps those whose fullPath starts with
	 * strCloudRootPath, ignoring case, and whose mime type or name fits filetype. Example: with
	 * FILTER_IMAGE and root "/Photos", a row with mime "IMAGE/JPEG" and path "/photos/a.jpg" is
	 * kept, since both sides are lowercased.
	 */
	public List<FolderInfo> ListMimeTypeFilterfromDB(Context context,
			Uri uri, int filetype, String strCloudRootPath, String strSort) {
		Cursor c = null;
		List<FolderInfo> data = new ArrayList<FolderInfo>();

		c = context
				.getContentResolver()
				.query(uri,
						Account_Context_Projection,
						"(" + AccountContextInfoColumns.FOLDER_FILE_TYPE
								+ " =?)",
						new String[] { Long
								.toString(CloudAccountContextInfo.FOLDER_TYPE_FILE), },
						strSort);

		int idDisName = 0;
		int idSize = 0;
		int idFold_File_Type = 0;
		int idMimeType = 0;
		int idFullPath = 0;
		int idLastModify = 0;
		int id = 0;
		MyLog.d(TAG, " 22 cursor.getCount()=" + c.getCount());
		if (c.getCount() > 0) {
			idDisName = c.getColumnIndex(AccountContextInfoColumns.DISPLAYNAME);
			idSize = c.getColumnIndex(AccountContextInfoColumns.SIZE);
			idFold_File_Type = c
					.getColumnIndex(AccountContextInfoColumns.FOLDER_FILE_TYPE);
			idMimeType = c.getColumnIndex(AccountContextInfoColumns.MEDIATYPE);
			idFullPath = c.getColumnIndex(AccountContextInfoColumns.FULLPATH);
			idLastModify = c
					.getColumnIndex(AccountContextInfoColumns.LASTMODIFIED);
			id = c.getColumnIndex(CloudStoreInfo.ID);

			c.moveToFirst();
			for (int j = 0; (j < c.getCount()); j++){
				FolderInfo info = new FolderInfo();
				info.recordid = c.getInt(id);
				info.name = c.getString(idDisName);
				info.size = c.getLong(idSize);
				info.type = (c.getInt(idFold_File_Type) == 1) ? CloudFileType.Foler_Type
						: CloudFileType.File_Type;
				info.mimetype = c.getString(idMimeType);
				info.strFullPathName = c.getString(idFullPath);
				info.strLastModifyTime = c.getString(idLastModify);
				// A null mime type is read as empty; toLowerCase throws on a null name or path,
				// so every file row must have both of those columns set.
				String strMimeTypeLower = (info.mimetype != null) ? info.mimetype.toLowerCase(Locale.US) : "";
				String strDisNameLower = info.name.toLowerCase(Locale.US);	
				String strFullPathNameLower = info.strFullPathName.toLowerCase(Locale.US);
				switch (filetype) {
					case FILTER_IMAGE:
						if (strMimeTypeLower.startsWith("image/") && strFullPathNameLower.startsWith(strCloudRootPath.toLowerCase(Locale.US))) {
							MyLog.d(TAG, " ListFolderfromDB cursor.getCount()=" + c.getCount() + " info=" + info);
							data.add(info);
						}
						break;
					case FILTER_VIDEO:
						if (strMimeTypeLower.startsWith("video/") && strFullPathNameLower.startsWith(strCloudRootPath.toLowerCase(Locale.US))) {
							MyLog.d(TAG, " ListFolderfromDB cursor.getCount()=" + c.getCount() + " info=" + info);
							data.add(info);
						}
						break;
					case FILTER_MUSIC:
						if (strMimeTypeLower.startsWith("audio/") && strFullPathNameLower.startsWith(strCloudRootPath.toLowerCase(Locale.US))) {
							MyLog.d(TAG, " ListFolderfromDB cursor.getCount()=" + c.getCount() + " info=" + info);
							data.add(info);
						}
						break;
					case FILTER_APK:
						// APK matching uses the display name's extension, not the mime type.
						if (strDisNameLower.endsWith(".apk") && strFullPathNameLower.startsWith(strCloudRootPath.toLowerCase(Locale.US))) { 
							MyLog.d(TAG, " ListFolderfromDB cursor.getCount()=" + c.getCount() + " info=" + info);
							data.add(info);
						}
						break;
					// FILTER_DOC and unknown codes add nothing.
					default:
						break;
				}

				
			
				c.moveToNext();
			}
		}
		c.close();
		return data;
	}

	/**
	 * Return images, videos, audios, apk depends on input type
	 **/
	public static Cursor ListMimeTypeFilterfromDBCursor(Context context,
			Uri uri, int filetype, String strSort, String[] reqCloumn) {

		// Returns null when context is null; otherwise the caller owns the Cursor and must close
		// it. Unlike ListMimeTypeFilterfromDB, no root path is applied, and the folder type is
		// checked only for APK.
		Cursor c = null;
		if (context != null) {
			String strWhere = "";

			switch (filetype) {
			case FILTER_IMAGE:
				strWhere = AccountContextInfoColumns.MEDIATYPE 
						+ " LIKE 'image/%'";
				break;
			case FILTER_VIDEO:
				strWhere = AccountContextInfoColumns.MEDIATYPE 
						+ " LIKE 'video/%'";
				break;
			case FILTER_MUSIC:
				strWhere = AccountContextInfoColumns.MEDIATYPE 
						+ " LIKE 'audio/%'";
				break;
			case FILTER_APK:
				strWhere = AccountContextInfoColumns.FOLDER_FILE_TYPE 
						+ " = " + CloudAccountContextInfo.FOLDER_TYPE_FILE 
						+ " AND " + AccountContextInfoColumns.DISPLAYNAME 
						+ " LIKE '%.apk'";
				break;
			default:
				break;
			}


			// Filter values are literals inside the selection, so no selection arguments are
			// passed; a null column list falls back to the full context projection.
			c = context.getContentResolver()
					.query(uri, reqCloumn != null ? reqCloumn : Account_Context_Projection, strWhere, null, strSort);

			MyLog.d(TAG, " 22 cursor.getCount()=" + c.getCount());
		}
		return c;

	}
	
	/**
	 * Return images, videos, audios, apk, documents depends on input type
	 **/
	public static Cursor ListMimeTypeFilterfromDBCursor(Context context,
			Uri uri, int filetype, String whereClause, String strSort, 
			String[] reqCloumn, String strMediaTypeColumn, String strDispNameColumn) {

		// Column names come from the caller, so this overload can filter any table with a
		// media-type column and a name column; whereClause is appended after the category filter,
		// joined by AND. Example: FILTER_VIDEO, column "MediaType" and whereClause "Size > 0" give
		// MediaType LIKE 'video/%' AND Size > 0.
		Cursor c = null;
		if (context != null) {
			String strWhere = "";
			if(!TextUtils.isEmpty(whereClause)){
				strWhere = " AND " + whereClause;
			}
			
			switch (filetype) {
			case FILTER_IMAGE:
				strWhere = strMediaTypeColumn 
						+ " LIKE 'image/%'" + strWhere;
				break;
			case FILTER_VIDEO:
				strWhere = strMediaTypeColumn 
						+ " LIKE 'video/%'" + strWhere;
				break;
			case FILTER_MUSIC:
				strWhere = strMediaTypeColumn 
						+ " LIKE 'audio/%'" + strWhere;
				break;
			case FILTER_APK:
				strWhere = strDispNameColumn
						+ " LIKE '%.apk'" + strWhere;
				break;
			case FILTER_DOC:
				// The OR list is wrapped in parentheses because SQL binds AND tighter than OR;
				// without them an appended clause would apply only to the last document type.
				strWhere = " ( " +  strMediaTypeColumn 
						+ " = 'text/plain'"
						+ " OR " + strMediaTypeColumn 
						+ " = 'application/pdf'"
						+ " OR " + strMediaTypeColumn 
						+ " =  'application/msword'"
						+ " OR " + strMediaTypeColumn 
						+ " =  'application/vnd.ms-powerpoint'"
						+ " OR " + strMediaTypeColumn 
						+ " =  'application/vnd.ms-excel'"
						+ " OR " + strMediaTypeColumn 
						+ " LIKE 'application/vnd.openxmlformats-officedocument%' ) " 
						+ strWhere ;
				
				break;
			default:
				break;
			}
			c = context.getContentResolver()
					.query(uri, reqCloumn != null ? reqCloumn : Account_Context_Projection, strWhere, null, strSort);
			// Logs only when the provider returned a cursor; a null result is passed back to the
			// caller unchanged.
			if(c != null){
				MyLog.d(TAG, "ListMimeTypeFilterfromDBCursor count=" + c.getCount());
			}
		}
		return c;

	}
	
}
