/*
 * Describes one entry in a file list: either a local file built from a java.io.File, or a cloud
 * entry, disk or folder built from a FolderInfo record. Each entry carries a CustFileColumns with
 * its path and, for non-folders, a zero id, a zero media type and a MIME type. The two
 * constructors fill the same fields from different sources. The no-argument constructor leaves
 * every field at its declared default.
 */
package com.melrolia.filemanager.util;

import com.melrolia.cloudclient.FolderInfo;

import java.io.File;

public class FihFile {

    /**
     * name of the file
     */
    public String mName;
    /**
     * the special info about the file, ex: id and mimetype
     */
    public CustFileColumns mCustFileColumns;
    /**
     * the file size of the file
     */
    public long mSize = 0;
    /**
     * last modified date of this file
     */
    public long mModified = 0;
    /**
     * judge whether it's a folder
     */
    public boolean mIsFolder = false;
    /**
     * judge whether it's a cloud file
     */
    public boolean mIsCloudFile = false;
    /**
     * judge whether it's a disk
     */
    public boolean mIsDisk = false;

    public String mAppID = "";
    
    public long mID = 0;
    
    public long mPID = -1;
    /**
     * full path
     */
    public String mPath;

    public FihFile() {
    }

    public FihFile(File f) {
        mIsCloudFile = false;
        mPath = f.getAbsolutePath();
        mName = f.getName();
        mModified = f.lastModified();
        mIsFolder = f.isDirectory();
        mCustFileColumns = new CustFileColumns();
        mCustFileColumns.mPath = mPath;
        // Folders keep mSize at 0, and their CustFileColumns holds only the path. Files get their
        // length and the wildcard MIME type.
        if (!mIsFolder) {
            mSize = f.length();
            mCustFileColumns.mFileID = 0;
            mCustFileColumns.mMediaType = 0;
            mCustFileColumns.mMIMEType = Constants.FILE_MIMETYPE_UNKNOWN;
        }
    }
    
    public FihFile(FolderInfo folerInfo) {
    	mIsCloudFile = true;
    	mSize = folerInfo.size;
    	
    	// A missing modify time is replaced by the current time. Otherwise the text must be a
    	// decimal long, and Long.parseLong throws NumberFormatException on anything else.
    	if (folerInfo.strLastModifyTime == null)
    	{
    		mModified = System.currentTimeMillis();
    	}
    	else
    	{
    		mModified = Long.parseLong(folerInfo.strLastModifyTime);
    	}
    	// A disk sets mIsDisk and leaves mIsFolder false, so disks also take the non-folder branch
    	// below and receive a MIME type.
    	if (folerInfo.type == FolderInfo.CloudFileType.Disk_Type) {
    	    mIsDisk = true;
    	} else {
    	    mIsFolder = (folerInfo.type == FolderInfo.CloudFileType.Foler_Type);
    	}
    	// A null cloud path becomes an empty string, so mPath and mCustFileColumns.mPath are never
    	// null for cloud entries.
    	mPath = folerInfo.strFullPathName == null ? "" : folerInfo.strFullPathName;
    	mName = folerInfo.name;
    	mAppID = folerInfo.strAppID;
    	mID = folerInfo.recordid;
    	mPID = folerInfo.pid;
    	mCustFileColumns = new CustFileColumns();
    	mCustFileColumns.mPath = mPath;
    	if (!mIsFolder) {
    	    mSize = folerInfo.size;
    	    mCustFileColumns.mFileID = 0;
    	    mCustFileColumns.mMediaType = 0;
    	    mCustFileColumns.mMIMEType = folerInfo.mimetype == null ? Constants.FILE_MIMETYPE_UNKNOWN: folerInfo.mimetype;
    	}
    }

}
