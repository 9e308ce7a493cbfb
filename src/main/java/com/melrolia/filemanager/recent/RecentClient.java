/*
 * Reads recently opened entries back from the recent provider and builds SQL selection fragments
 * for filtering them. getFilesFromRecent walks the rows newest first and turns each into a
 * FihFile, picking the local or cloud form by a prefix of the row's recent type and honouring the
 * show-hidden preference. RecentWhere and doRecentShowHideQuery only produce text: each fragment
 * starts with " AND " when it must follow an existing clause, so callers append it to their own
 * where string. The instance fields keep the last show-hidden result and are set only by
 * doRecentShowHideQuery.
 */
package com.melrolia.filemanager.recent;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.melrolia.cloudclient.FolderInfo;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.provider.RecentDBUtil;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RecentClient {
	private static final String TAG = "RecentClient";
	
    /**
     * Values compared with the media_type column by RecentWhere; audio is 2 and video 3, the
     * reverse of the FILTER_ order.
     */
    public static final int MEDIA_TYPE_IMAGE =1;
    public static final int MEDIA_TYPE_AUDIO = 2;
    public static final int MEDIA_TYPE_VIDEO = 3;
    
    /**
     * Selectors accepted by RecentWhere; any other value leaves only the optional " AND " prefix.
     */
    public static final int FILTER_IMAGE = 1;
    public static final int FILTER_VIDEO = 2;
    public static final int FILTER_MUSIC = 3;
    public static final int FILTER_APK = 4;
    public static final int FILTER_DOC = 5;
    
    /**
     * Fragment built by doRecentShowHideQuery, empty when hidden files are shown; it begins with "
     * AND " so it can only follow an existing condition.
     */
    protected String strShowHide = "";
    /**
     * Last preference value read by doRecentShowHideQuery; getFilesFromRecent reads the preference
     * itself and does not use this field.
     */
    protected boolean mIsShowHide = false;

    /**
     * When pref_show_hide is false, builds a clause excluding local-type rows whose _data contains
     * a segment starting with a dot, so /sdcard/.thumbs/a.jpg is excluded while /sdcard/a.jpg is
     * kept. Cloud rows are never excluded, because the type LIKE condition matches only the local
     * prefix.
     */
    protected void doRecentShowHideQuery(Context context) {
        if (context != null) {
            mIsShowHide = Utils.getSharedPreferenceValueCustom(context, "pref_show_hide", false);
            if (!mIsShowHide) {
                strShowHide = " AND " + "NOT (" + RecentDBUtil.Recent.RECENT_TYPE + " LIKE " + "'"
                        + Recent.RECENT_TYPE_LOCAL + "%'" + " AND " + "_data" + " LIKE '%"
                        + File.separator + ".%')";
            } else {
                strShowHide = "";
            }
        } else {
            // With a null context both fields keep their previous values.
            Log.e(TAG, this + ": Activity that fragment is currently associated with is null!");
        }
    }
    
    /**
     * Get files information for cloud disk and local memory
     * @param context
     * @return The type of FihFile list
     */
    public static List<FihFile> getFilesFromRecent(Context context, WeakReference<Activity> refActivity) {
        // The list is never null: it comes back empty when the query throws, yields no cursor or
        // has no rows.
        List<FihFile> localfiles = new ArrayList<FihFile>();
        Cursor cursor = null;
        final Uri queryUri = RecentDBUtil.Recent.CONTENT_URI;
        final String sortOrder = "open_time" + " DESC ";
        String localpath;
        String wherestr = null;
        String[] selectionArgs = null;
        try {            
        	// No selection is passed, so every row is read and filtering happens in the loop;
        	// open_time DESC puts the most recently opened entry first.
        	cursor = context.getContentResolver().query(queryUri, null, wherestr, selectionArgs,
                    sortOrder);
        } catch (Exception e) {
            // The exception is only logged; cursor stays null and an empty list is returned.
            Log.d(TAG, "util: db is not exists...");
        }

        // Read once before the loop and applied only to local rows.
        boolean mIsShowHide = Utils.getSharedPreferenceValueCustom(context, "pref_show_hide",
                false);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // A branch that skips a row must advance the cursor itself before continue,
                // because the shared moveToNext at the loop end is bypassed; a row whose type
                // matches neither prefix is simply passed over.
                while (!cursor.isAfterLast()) {
                    String strRecentType = cursor.getString(cursor
                            .getColumnIndex(RecentDBUtil.Recent.RECENT_TYPE));

                    // The local prefix is tested first, so a type starting with both prefixes is
                    // treated as local.
                    if (strRecentType.startsWith(Recent.RECENT_TYPE_LOCAL)) {
                        localpath = cursor.getString(cursor.getColumnIndex("_data"));
                        if (!mIsShowHide) {
                            // Skip hidden files
                            if (localpath.contains(File.separator + ".")) {
                                // Moves past the hidden row and ends the walk if it was the last
                                // one.
                                if (!cursor.moveToNext()) {
                                    break;
                                }
                                continue;
                            } else {
                                File fileAdd = new File(localpath);
                                FihFile localfile = new FihFile(fileAdd);
                                localfile.mCustFileColumns.mFileID = cursor.getInt(cursor
                                		.getColumnIndex("file_id"));
                                localfile.mName = cursor.getString(cursor
                                        .getColumnIndex("_display_name"));
                                localfile.mCustFileColumns.mRecentID = cursor.getInt(cursor
                                        .getColumnIndex("_id"));
                                localfile.mCustFileColumns.mMediaType = 
                                		cursor.getInt(cursor.getColumnIndex("media_type"));
                                localfile.mCustFileColumns.mMIMEType = 
                                		cursor.getString(cursor.getColumnIndex("mime_type"));
                                localfile.mCustFileColumns.mRecentType = strRecentType;
                                localfile.mCustFileColumns.mRecentName =
                                		cursor.getString(cursor.getColumnIndex(RecentDBUtil.Recent.RECENT_NAME));
                                localfile.mCustFileColumns.mIsExists =
                                		cursor.getInt(cursor.getColumnIndex("is_exists"));
                                // date_modified and _size are copied only when is_exists is 0; for
                                // any other value the FihFile keeps the values it was constructed
                                // with.
                                if(localfile.mCustFileColumns.mIsExists == 0) {
                                    localfile.mModified = cursor.getLong(cursor.getColumnIndex("date_modified"));
                                    localfile.mSize = cursor.getLong(cursor.getColumnIndex("_size"));                                	
                                }
                                localfiles.add(localfile);
                            }
                        
                        } else {
                            // Same row mapping as the non-hidden branch above, used when hidden
                            // files are shown; a change to one must be mirrored in the other.
                            File fileAdd = new File(localpath);
                            FihFile localfile = new FihFile(fileAdd);
                            localfile.mCustFileColumns.mFileID = cursor.getInt(cursor
                            		.getColumnIndex("file_id"));
                            localfile.mName = cursor.getString(cursor
                                    .getColumnIndex("_display_name"));
                            localfile.mCustFileColumns.mRecentID = cursor.getInt(cursor
                                    .getColumnIndex("_id"));
                            localfile.mCustFileColumns.mMediaType = 
                            		cursor.getInt(cursor.getColumnIndex("media_type"));
                            localfile.mCustFileColumns.mMIMEType = 
                            		cursor.getString(cursor.getColumnIndex("mime_type"));
                            localfile.mCustFileColumns.mRecentType = strRecentType;
                            localfile.mCustFileColumns.mRecentName = 
                            		cursor.getString(cursor.getColumnIndex(RecentDBUtil.Recent.RECENT_NAME));
                            localfile.mCustFileColumns.mIsExists =
                            		cursor.getInt(cursor.getColumnIndex("is_exists"));
                            if(localfile.mCustFileColumns.mIsExists == 0) {
                                localfile.mModified = cursor.getLong(cursor.getColumnIndex("date_modified"));
                                localfile.mSize = cursor.getLong(cursor.getColumnIndex("_size"));                            	
                            }
                            localfiles.add(localfile);
                        }
                    } else if (strRecentType.startsWith(Recent.RECENT_TYPE_CLOUD)) {
                        // The recent name, together with the type, selects the spinner item whose
                        // appid becomes strAppID.
                        String strRecentName = 
                        	cursor.getString(cursor.getColumnIndex(RecentDBUtil.Recent.RECENT_NAME));
                        SpinnerListItem spinnerCurrnetItem = Utils.getCurrentItem(strRecentType,
                                strRecentName);
                        FolderInfo fileinfo = new FolderInfo();

                        fileinfo.recordid = cursor.getInt(cursor.getColumnIndex("file_id"));
                        fileinfo.strFullPathName = cursor.getString(cursor.getColumnIndex("_data"));
                        fileinfo.pid = (int) cursor.getLong(cursor.getColumnIndex("parent"));

                        fileinfo.size = cursor.getLong(cursor.getColumnIndex("_size"));
                        String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
                        if (mimeType == null) {
                            fileinfo.mimetype = "*/*";
                        } else {
                            fileinfo.mimetype = mimeType;
                        }
                        // The type uses format and the raw mime_type: the folder format with
                        // "folder/disk" gives Disk_Type, the folder format with any other mime
                        // type, null included, gives Foler_Type, and everything else is File_Type.
                        int format = cursor.getInt(cursor.getColumnIndex("format"));
                        // 12289 is the folder format
                        if (format == MtpConstants.FORMAT_ASSOCIATION
                                && "folder/disk".equals(mimeType)) {
                            fileinfo.type = FolderInfo.CloudFileType.Disk_Type;
                        } else if (format == MtpConstants.FORMAT_ASSOCIATION) {
                            fileinfo.type = FolderInfo.CloudFileType.Foler_Type;
                        } else {
                            fileinfo.type = FolderInfo.CloudFileType.File_Type;
                        }

                        fileinfo.name = cursor.getString(cursor.getColumnIndex("_display_name"));
                        fileinfo.strLastModifyTime = cursor.getString(cursor
                                .getColumnIndex("date_modified"));
                        // Without a matching spinner item the app id falls back to
                        // "recent/unknow".
                        if (spinnerCurrnetItem != null) {
                            fileinfo.strAppID = spinnerCurrnetItem.appid;
                        } else {
                            fileinfo.strAppID = "recent/" + "unknow";
                        }
                        new FihFile(fileinfo);
                        // Only this instance is filled in and added; for cloud rows is_exists
                        // gates no fields, and date_modified is kept as text in strLastModifyTime.
                        FihFile cloudfile = new FihFile(fileinfo);
                        
                        cloudfile.mCustFileColumns.mMediaType = 
                        		cursor.getInt(cursor.getColumnIndex("media_type"));
                        cloudfile.mCustFileColumns.mMIMEType = fileinfo.mimetype;
                        cloudfile.mCustFileColumns.mRecentType = strRecentType;
                        cloudfile.mCustFileColumns.mRecentName = strRecentName;
                        cloudfile.mCustFileColumns.mRecentID = cursor.getInt(cursor
                                .getColumnIndex("_id"));
                        cloudfile.mCustFileColumns.mIsExists =
                        		cursor.getInt(cursor.getColumnIndex("is_exists"));
                        localfiles.add(cloudfile);
                    }

                    // Ends the walk after the last row; otherwise the loop repeats with the next
                    // row.
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
            // Closed whenever a cursor was returned, even one with no rows.
            cursor.close();
        }       
        
        return localfiles;
    }  
    
    /**
     * strwhere only decides the prefix; the caller joins the result to its own clause. For example
     * RecentWhere(FILTER_IMAGE, "name LIKE 'a%'") returns " AND (mime_type LIKE 'image/%' OR
     * media_type = '1')", and an empty strwhere gives the same clause without " AND ".
     */
    public static String RecentWhere(int currentfilter, String strwhere) {
        String result = "";
        String mimetype;
        int mediatype;        
        if(!TextUtils.isEmpty(strwhere)) {
        	result = " AND ";
        }
        
        switch (currentfilter) {
            case FILTER_IMAGE:
                mimetype = "image/%";
                mediatype = MEDIA_TYPE_IMAGE;
                result += "(" + "mime_type" + " LIKE " +
                		"'" + mimetype + "'" + " OR " + "media_type" + " = " + "'" +
                		mediatype + "'" + ")";
                break;
            case FILTER_VIDEO:
                mimetype = "video/%";
                mediatype = MEDIA_TYPE_VIDEO;
                result += "(" + "mime_type" + " LIKE " +
                		"'" + mimetype + "'" + " OR " + "media_type" + " = " + "'" +
                		mediatype + "'" + ")";
                break;
            case FILTER_MUSIC:
                mimetype = "audio/%";
                mediatype = MEDIA_TYPE_AUDIO;
                result += "(" + "mime_type" + " LIKE " +
                		"'" + mimetype + "'" + " OR " + "media_type" + " = " + "'" +
                		mediatype + "'" + ")";
                break;
            case FILTER_APK:
                // Matches by the _data suffix regardless of MIME type; SQLite's LIKE ignores ASCII
                // case, so .APK also matches.
                result += "(" + "_data" + " LIKE " + "'" +
                		"%" + ".apk" + "'" + ")";
                break;
            case FILTER_DOC:
                // Lists the plain-text, PDF and older document MIME types exactly and matches
                // every application/vnd.openxmlformats-officedocument subtype by its shared
                // prefix.
                result += "(" + " ( " + "mime_type" + " = " + "'" +
                		"text/plain" + "'" + " OR " + "mime_type" + " = "
                        + "'" + "application/pdf" + "'" + " OR " + "mime_type" + " =  "
                        + "'" + "application/msword" + "'" + " OR " + "mime_type" + " =  "
                        + "'" + "application/vnd.ms-powerpoint" + "'"
                        + " OR " + "mime_type" + " =  "
                        + "'" + "application/vnd.ms-excel" + "'"
                        + " OR "
                        + "mime_type" + " LIKE "
                        + "'" + "application/vnd.openxmlformats-officedocument" + "%'"
                        + " )) ";
                break;
        }
        
        // Holds only the prefix, or is empty, when currentfilter is none of the FILTER_ values.
        return result;
    }        
}
