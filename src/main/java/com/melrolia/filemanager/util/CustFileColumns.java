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
}
