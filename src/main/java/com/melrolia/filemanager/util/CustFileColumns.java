/*
 * Mutable record of a file's path, database id, media type and MIME type; FihFile fills it, with
 * defaults for non-folder entries.
 */
package com.melrolia.filemanager.util;

public class CustFileColumns {
    /**
     * full path for file
     */
    public String mPath;
    /**
     * id in local database
     */
    public long mFileID;
    /**
     * media type, such as video audio image
     */
    public int mMediaType;
    /**
     * mime type, such as
     * "audio/mpeg" or "video/mp4" or "image/gif" or "text/plain"
     */
    public String mMIMEType;
    /**
     * media store format, 12289 for a folder
     */
    public int mFormat;
    public String mTitle;
    /**
     * is_exists column of the favourite and recent tables, 0 when the file is gone
     */
    public int mIsExists;
    /**
     * row id, type and name of the favourite entry
     */
    public long mFavoriteID;
    public String mFavoriteType;
    public String mFavoriteName;
    /**
     * row id, type and name of the recent entry
     */
    public long mRecentID;
    public String mRecentType;
    public String mRecentName;
}
