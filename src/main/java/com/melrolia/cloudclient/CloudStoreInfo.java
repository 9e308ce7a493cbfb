/*
 * Contract constants for the cloud agent content provider: its authority, content URIs, table and
 * column names, and the projections that CloudAccountContextInfo and CloudClient pass to queries.
 * Rows live in an account table, in one context table per cloud server (all sharing one set of
 * column names), and in download and upload manager tables.
 */
package com.melrolia.cloudclient;

import android.net.Uri;

public class CloudStoreInfo {
	private static final String TAG = "CloudStoreInfo";

	/**
	 * Package-private and empty, because the class only holds static constants.
	 */
	CloudStoreInfo() {

	}

	public static final int DATABASE_VERSION = 1;
	/**
	 * Every URI below is built on this authority, so it must match the authority the provider
	 * declares for the ContentResolver to route requests to it.
	 */
	public static final String AUTHORITY = "com.melrolia.cloudagent.provider.cloudagent";

	/**
	 * Android's conventional row-id column; ids appended with ContentUris.withAppendedId and the
	 * rows CursorAdapter binds both rely on a column of this name.
	 */
	public static final String ID = "_id";
	public static final String DEFAULT_SORT_ORDER = "displayName";

	/**
	 * Columns read from the account table; setAccountID uses only ID from it.
	 */
	public static final String[] Account_Projection = new String[] {
			ID, AccountInfoColumns.DISPLAY_NAME,
			AccountInfoColumns.USERNAME, AccountInfoColumns.PASSWORD,
			AccountInfoColumns.CLOUDSERVERNAME,
			AccountInfoColumns.REFRESHTOKEN, AccountInfoColumns.ACCESSTOKEN, };
	/**
	 * Every context column, with ID first; the readers shown look columns up by name with
	 * getColumnIndex, so the order here does not affect them.
	 */
	public static final String[] Account_Context_Projection = new String[] {
			ID, AccountContextInfoColumns.CLOUDSERVER,
			AccountContextInfoColumns.ACCOUNT_ID,
			AccountContextInfoColumns.FULLPATH, 
			AccountContextInfoColumns.FOLDER_FILE_TYPE,
			AccountContextInfoColumns.PARENTS_ID, 
			AccountContextInfoColumns.DISPLAYNAME,
			AccountContextInfoColumns.DSID, 
			AccountContextInfoColumns.TIMECREARTED,
			AccountContextInfoColumns.COLLECTIONS, 
			AccountContextInfoColumns.FILES,
			AccountContextInfoColumns.CONTENTS, 
			AccountContextInfoColumns.SHARING_ENABLE,
			AccountContextInfoColumns.REF, 
			AccountContextInfoColumns.SIZE,
			AccountContextInfoColumns.LASTMODIFIED, 
			AccountContextInfoColumns.MEDIATYPE, 
			AccountContextInfoColumns.PRESENTONSERVER,
			AccountContextInfoColumns.FILEDATA, 
			AccountContextInfoColumns.LOCALFILEPATH, 
			AccountContextInfoColumns.THUMBNAILFILEPATH };

	/**
	 * CLOUDSERVERNAME is the column setAccountID matches against the server name.
	 */
	public static interface AccountInfoColumns {
		public static final String TABLE_NAME = "CloudStorageAccount";
		public static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/account");
		public static final String DISPLAY_NAME = "DisplayName";
		public static final String USERNAME = "UserName";
		public static final String PASSWORD = "Password";
		public static final String CLOUDSERVERNAME = "CloudServerName";
		public static final String REFRESHTOKEN = "Refreshtoken";
		public static final String ACCESSTOKEN = "Accesstoken";
	}

	/**
	 * Both per-server tables use these column names; the content URI, not a column, selects which
	 * table a query reaches.
	 */
	public static interface AccountContextInfoColumns {
		public static final String TABLE_NAME_BAIDU = "CloudStorageContext_Baidu";
		public static final String TABLE_NAME_SUGARSYNC = "CloudStorageContext_SugarSync";
		public static final String CLOUDSERVER = "CloudServer";
		public static final String ACCOUNT_ID = "Account_id";
		public static final String FULLPATH = "fullPath";
		public static final String FOLDER_FILE_TYPE = "Folder_File_Type";
		public static final String PARENTS_ID = "Parents_id";
		public static final String DISPLAYNAME = "DisplayName";
		public static final String DSID = "dsid";
		public static final String TIMECREARTED = "TimeCreated";
		public static final String COLLECTIONS = "Collections";
		public static final String FILES = "Files";
		public static final String CONTENTS = "Contents";
		public static final String SHARING_ENABLE = "Sharing_Enabled";
		public static final String REF = "Ref";
		public static final String SIZE = "Size";
		public static final String LASTMODIFIED = "LastModified";
		public static final String MEDIATYPE = "MediaType";
		public static final String PRESENTONSERVER = "PresentOnServer";
		public static final String FILEDATA = "FileData";
		public static final String LOCALFILEPATH = "localfilepath";
		public static final String THUMBNAILFILEPATH = "thumbnailfilepath";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/content");
		public static final String SUGARSYNC_CONTENT = "content://" + AUTHORITY + "/content/SugarSync";
		public static final String BAIDU_CONTENT = "content://" + AUTHORITY + "/content/Baidu";
		/**
		 * The path is content followed by the server name, so an id appended by the provider
		 * becomes the third segment, index 2, which is the one dbinsert parses.
		 */
		public static final Uri SUGARSYNC_CONTENT_URI = Uri.parse(SUGARSYNC_CONTENT);
		public static final Uri CLOUD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/content/cloud");
		public static final Uri BAIDU_CONTENT_URI = Uri.parse(BAIDU_CONTENT);
	}

	/**
	 * Column names for the download and upload queue tables, which share them and are reached
	 * through ManagerDL_URI and ManagerUL_URI.
	 */
	public static interface ManagerDLandULColumns {
		public static final String TABLE_NAME_DL = "ManagerCloudDownload";
		public static final String TABLE_NAME_UL = "ManagerCloudUpload";
		public static final Uri ManagerDL_URI = Uri.parse("content://" + AUTHORITY + "/managerdl");
		public static final Uri ManagerUL_URI = Uri.parse("content://" + AUTHORITY + "/managerul");
		public static final String SOURCEPATH = "Source_Path";
		public static final String LOCALFILEPATH = "localfilepath";
		public static final String TARGETPATH = "Target_Path";
		public static final String STATUS = "Status";
		public static final String MIMETYPE = "MimeType";
		public static final String CLOUDSERVERNAME = "CloudServerName";
		public static final String ERRORMSG = "errorMsg";
	}
}
