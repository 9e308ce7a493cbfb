/*
 * Keeps one row of a cloud server's account-context table in memory, with public fields mirroring
 * its columns, and writes it through the ContentResolver. The constructors store the Context and
 * pick the content URI from the server name; the one-argument form also looks up the account id in
 * the account table. Callers fill fields through setValue and the setters, then dbinsert adds a
 * row or dbupdateData rewrites the row matching mRef and mFullPath, both building their values
 * through setData. writeUserinfo handles named user-info entries by updating the contents of a row
 * matched on name and type, or inserting one when none matches. Fields persist between writes, so
 * a value set for one row is written again with the next unless it is reset.
 */
package com.melrolia.cloudclient;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.melrolia.cloudclient.CloudStoreInfo.AccountContextInfoColumns;
import com.melrolia.cloudclient.CloudStoreInfo.AccountInfoColumns;

import java.util.HashSet;

import static com.melrolia.cloudclient.CloudStoreInfo.Account_Context_Projection;
import static com.melrolia.cloudclient.CloudStoreInfo.Account_Projection;

public class CloudAccountContextInfo {

	private static final String TAG = "Cloud_DB";
	private static final boolean DBG = false;

	/**
	 * Values stored in the Folder_File_Type column; CloudClient reads 1 as a folder and any other
	 * value as a file.
	 */
	public static final int FOLDER_TYPE_FOLDER = 1;
	public static final int FOLDER_TYPE_FILE = 2;
	public static final int FOLDER_TYPE_USERINFO = 3;

	public int mId = 0;
	public String mCloudServer = "";
	public int mAccountID = 0;
	public String mFullPath = "";
	/**
	 * Starts at 153, which is none of the three FOLDER_TYPE values, until setFolderType or
	 * writeUserinfo assigns one; setData writes whatever value is here.
	 */
	public int mFolderType = 153;
	public int mParentsId = 0;
	public String mDisplayName = "";
	public String mDsid = "";
	public String mTimeCreated = "";
	public String mCollections = "";
	public String mFiles = "";
	public String mContents = "";
	public int mShareEnable = 0;
	public String mRef = "";
	public long mSize = 0;
	public String mLastModified = "";
	public String mMimeType = "";
	public String mPresentOnServer = "";
	public String mFileData = "";
	public String mLocalFilePAth = "";
	public String mThumbnailFilePath = "";
	
	private Context mContext = null;
	/**
	 * Left null when the server name matches neither string compared in init; dbinsert then
	 * returns -1 without writing.
	 */
	private Uri mUri = null;
	/**
	 * Names writeUserinfo accepts: entries in UserInfoFolder are stored as FOLDER_TYPE_FOLDER,
	 * those in UserInfoinfo as FOLDER_TYPE_USERINFO.
	 */
	HashSet<String> UserInfoFolder = new HashSet<String>();
	HashSet<String> UserInfoinfo = new HashSet<String>();

	/**
	 * Looks up the account id by server name; mAccountID stays 0 if the account table has no
	 * matching row.
	 */
	public CloudAccountContextInfo(Context c, String CloudServer) {
		init(c, CloudServer);
		setAccountID();
	}
	
	public CloudAccountContextInfo(Context c, String CloudServer, int AccountID) {
		init(c, CloudServer);
		mAccountID = AccountID;
	}

	/**
	 * pid is assigned after init, because init resets mParentsId to 0.
	 */
	public CloudAccountContextInfo(Context c, String CloudServer, int AccountID, int pid) {
		init(c, CloudServer);
		mAccountID = AccountID;
		mParentsId = pid;
	}

	/**
	 * CloudServer must be non-null, since equals is called on it.
	 */
	private void init(Context c, String CloudServer) {
		mContext = c;
		mCloudServer = CloudServer;
		mParentsId = 0;
		if (mCloudServer.equals("SugarSync")) {
			mUri = AccountContextInfoColumns.SUGARSYNC_CONTENT_URI;
		} else if (mCloudServer.equals("Baidu")) {
			mUri = AccountContextInfoColumns.BAIDU_CONTENT_URI;
		}

		UserInfoFolder.add("magicBriefcase");
		UserInfoFolder.add("albums");
		UserInfoFolder.add("mobilePhotos");

		UserInfoinfo.add("username");
		UserInfoinfo.add("nickname");
		UserInfoinfo.add("limit");
		UserInfoinfo.add("usage");
	}

	/**
	 * Takes the _id of the first row whose fullPath equals the argument as the parent id; with no
	 * match mParentsId keeps its previous value.
	 */
	public void setmParentsId(String fullpath) {
		Cursor c = mContext.getContentResolver().query(mUri, Account_Context_Projection, AccountContextInfoColumns.FULLPATH + " =?", new String[] { fullpath }, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			int pid = c.getInt(c.getColumnIndex(CloudStoreInfo.ID));
			mParentsId = pid;
		}
		c.close();

	}
	
	/**
	 * Copies the _id of the first account row whose CloudServerName equals mCloudServer; if none
	 * matches, mAccountID is left unchanged.
	 */
	private void setAccountID() {
		Uri uri = AccountInfoColumns.ACCOUNT_URI;
		Cursor c = mContext.getContentResolver().query(uri, Account_Projection, AccountInfoColumns.CLOUDSERVERNAME + " =?", new String[] { mCloudServer }, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			int aid = c.getInt(c.getColumnIndex(CloudStoreInfo.ID));
			mAccountID = aid;
		}
		c.close();
	}

	public void setAccountID(int ID) {
		mAccountID = ID;
	}

	public void setParentsId(int ID) {
		mParentsId = ID;
	}

	public void setFolderType(int type) {
		mFolderType = type;
	}

	public void setFullPath(String value) {
		mFullPath = value;
	}

	/**
	 * Returns 0 without touching any field for a name in neither set. Otherwise, for example,
	 * "usage" gets type 3 and "albums" gets type 1. The method then returns the id of the updated
	 * row, or the result of dbinsert when nothing matched, so a failed insert can return 0 or -1.
	 */
	public long writeUserinfo(String name, String contents) {
		if (UserInfoFolder.contains(name)) {
			setFolderType(FOLDER_TYPE_FOLDER);
		} else if (UserInfoinfo.contains(name)) {
			setFolderType(FOLDER_TYPE_USERINFO);
		} else {
			return 0;
		}
		
		mDisplayName = name;
		mContents = contents;
		// The update matches by display name and folder type, so a second account with the same name
		// overwrites the contents of the first row found.
		long id = dbupdateUserInfo(name, contents);
		// Insert a new record when no existing entry was updated
		if (id == 0) {
			// The account is looked up only when no positive id was given, so an id passed to a
			// constructor takes precedence.
			if (mAccountID <= 0) {
				setAccountID();
			}
			id = dbinsert();
		}

		return id;
	}

	/**
	 * Matches tagname against the column names ignoring case, so "size" and "Size" both set mSize;
	 * unknown tags are ignored. Example: ("Size", "2048") gives mSize 2048.
	 */
	public void setValue(String tagname, String Value) {
		if (AccountContextInfoColumns.DISPLAYNAME.equalsIgnoreCase(tagname)) {
			mDisplayName = Value;
		} else if (AccountContextInfoColumns.DSID.equalsIgnoreCase(tagname)) {
			mDsid = Value;
		} else if (AccountContextInfoColumns.TIMECREARTED.equalsIgnoreCase(tagname)) {
			mTimeCreated = Value;
		} else if (AccountContextInfoColumns.COLLECTIONS.equalsIgnoreCase(tagname)) {
			mCollections = Value;
		} else if (AccountContextInfoColumns.FILES.equalsIgnoreCase(tagname)) {
			mFiles = Value;
		} else if (AccountContextInfoColumns.CONTENTS.equalsIgnoreCase(tagname)) {
			mContents = Value;
		} else if (AccountContextInfoColumns.SHARING_ENABLE.equalsIgnoreCase(tagname)) {
			// Integer.parseInt and Long.parseLong throw NumberFormatException on empty or
			// non-numeric text.
			mShareEnable = Integer.parseInt(Value);
		} else if (AccountContextInfoColumns.REF.equalsIgnoreCase(tagname)) {
			mRef = Value;
		} else if (AccountContextInfoColumns.SIZE.equalsIgnoreCase(tagname)) {
			mSize = Long.parseLong(Value);
		} else if (AccountContextInfoColumns.LASTMODIFIED.equalsIgnoreCase(tagname)) {
			mLastModified = Value;
		} else if (AccountContextInfoColumns.MEDIATYPE.equalsIgnoreCase(tagname)) {
			mMimeType = Value;
		} else if (AccountContextInfoColumns.PRESENTONSERVER.equalsIgnoreCase(tagname)) {
			mPresentOnServer = Value;
		} else if (AccountContextInfoColumns.FILEDATA.equalsIgnoreCase(tagname)) {
			mFileData = Value;
		}
	}

	/**
	 * Empty string fields are left out, so an update through dbupdateData keeps the stored value
	 * of those columns. Account id, folder type, parent id, sharing flag and size are always
	 * written, even when 0.
	 */
	private void setData(ContentValues v) {

		if (!mCloudServer.isEmpty()) {
			v.put(AccountContextInfoColumns.CLOUDSERVER, mCloudServer);
		}
		v.put(AccountContextInfoColumns.ACCOUNT_ID, mAccountID);
		v.put(AccountContextInfoColumns.FOLDER_FILE_TYPE, mFolderType);
		if (!mFullPath.isEmpty()) {
			v.put(AccountContextInfoColumns.FULLPATH, mFullPath);
		}
		v.put(AccountContextInfoColumns.PARENTS_ID, mParentsId);
		if (!mDisplayName.isEmpty()) {
			v.put(AccountContextInfoColumns.DISPLAYNAME, mDisplayName);
		}
		if (!mDsid.isEmpty()) {
			v.put(AccountContextInfoColumns.DSID, mDsid);
		}
		if (!mTimeCreated.isEmpty()) {
			v.put(AccountContextInfoColumns.TIMECREARTED, mTimeCreated);
		}
		if (!mCollections.isEmpty()) {
			v.put(AccountContextInfoColumns.COLLECTIONS, mCollections);
		}
		if (!mFiles.isEmpty()) {
			v.put(AccountContextInfoColumns.FILES, mFiles);
		}
		if (!mContents.isEmpty()) {
			v.put(AccountContextInfoColumns.CONTENTS, mContents);
		}
		v.put(AccountContextInfoColumns.SHARING_ENABLE, mShareEnable);
		if (!mRef.isEmpty()) {
			v.put(AccountContextInfoColumns.REF, mRef);
		}
		v.put(AccountContextInfoColumns.SIZE, mSize);
		if (!mLastModified.isEmpty()) {
			v.put(AccountContextInfoColumns.LASTMODIFIED, mLastModified);
		}
		if (!mMimeType.isEmpty()) {
			v.put(AccountContextInfoColumns.MEDIATYPE, mMimeType);
		}
		if (!mPresentOnServer.isEmpty()) {
			v.put(AccountContextInfoColumns.PRESENTONSERVER, mPresentOnServer);
		}

		if (!mFileData.isEmpty()) {
			v.put(AccountContextInfoColumns.FILEDATA, mFileData);
		}
		if (!mLocalFilePAth.isEmpty()) {
			v.put(AccountContextInfoColumns.LOCALFILEPATH, mLocalFilePAth);
		}
		if (!mThumbnailFilePath.isEmpty()) {
			v.put(AccountContextInfoColumns.THUMBNAILFILEPATH, mThumbnailFilePath);
		}
	}

	public long dbinsert() {
		long rid = -1;
		if (mContext != null && mUri != null) {
			ContentValues v = new ContentValues();
			setData(v);

			Uri result = mContext.getContentResolver().insert(mUri, v);
			if (result == null) {
				rid = 0;
			} else {
				// The new row id is the third path segment of the returned uri
				String idStr = result.getPathSegments().get(2);
				rid = Long.parseLong(idStr);
			}
		}

		return rid;
	}

	/**
	 * Needs mFolderType set first, since it is joined into the selection text. Only the Contents
	 * column is written, on the first matching row, and the return value is that row's _id, or 0
	 * when no row matched.
	 */
	private long dbupdateUserInfo(String name, String content) {
		ContentValues v = new ContentValues();
		int count = 0;
		int id = 0;

		Cursor c = mContext.getContentResolver().query(mUri, Account_Context_Projection, "(" + AccountContextInfoColumns.DISPLAYNAME + " =?) AND (" + AccountContextInfoColumns.FOLDER_FILE_TYPE + " = " + mFolderType + ")", new String[] { name }, null);

		if (c.getCount() > 0) {
			c.moveToFirst();
			v.put(AccountContextInfoColumns.CONTENTS, content);
			id = c.getInt(c.getColumnIndex(CloudStoreInfo.ID));
			Uri uri = ContentUris.withAppendedId(mUri, id);
			count = mContext.getContentResolver().update(uri, v, null, null);
		}
		c.close();

		return id;
	}

	/**
	 * Finds the first row with the same Ref and fullPath and rewrites it with every column setData
	 * supplies; returns its _id, or 0 when no row matches.
	 */
	public long dbupdateData() {
		ContentValues v = new ContentValues();
		int count = 0;
		int id = 0;
		Cursor c = mContext.getContentResolver().query(mUri, Account_Context_Projection, "(" + AccountContextInfoColumns.REF + " =?) AND (" + AccountContextInfoColumns.FULLPATH + "=?)", new String[] { mRef, mFullPath }, null);

		if (c.getCount() > 0) {
			c.moveToFirst();
			setData(v);
			id = c.getInt(c.getColumnIndex(CloudStoreInfo.ID));
			Uri uri = ContentUris.withAppendedId(mUri, id);
			count = mContext.getContentResolver().update(uri, v, null, null);
		}
		c.close();

		return id;
	}
}
