/*
 * Turns rows of the favorites content provider into FihFile entries and builds SQL fragments for
 * filtering favorites. getFilesFromFavorite reads every row and builds either a local file entry
 * or a cloud entry backed by FolderInfo, depending on the favorite-type prefix. Unless the
 * pref_show_hide preference is on, it skips local paths inside hidden dot folders.
 * doFavoriteShowHideQuery expresses the same hidden-folder rule as a where-clause suffix in
 * strShowHide. favoriteWhere produces a condition for one file category that can be appended to an
 * existing where clause.
 */
package com.melrolia.filemanager.myfavorite;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.melrolia.cloudclient.FolderInfo;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.provider.FavoriteDBUtil.MyFavorite;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FavoriteClient {

    private static final String TAG = "FavoriteClient";

    // File filter type
    public static final int FILTER_IMAGE = 1;
    /**
     * Filter codes accepted by favoriteWhere.
     */
    public static final int FILTER_VIDEO = 2;
    public static final int FILTER_MUSIC = 3;
    public static final int FILTER_APK = 4;
    public static final int FILTER_DOC = 5;

    // Media type
    public static final int MEDIA_TYPE_IMAGE = 1;
    /**
     * These codes are compared against the media_type column in favoriteWhere, quoted as strings.
     */
    public static final int MEDIA_TYPE_AUDIO = 2;
    public static final int MEDIA_TYPE_VIDEO = 3;

    /**
     * Where-clause suffix, empty while hidden files are shown; only doFavoriteShowHideQuery sets
     * it.
     */
    protected String strShowHide = "";

    protected boolean mIsShowHide = false;

    protected void doFavoriteShowHideQuery(Context context) {
        if (context != null) {
            mIsShowHide = Utils.getSharedPreferenceValueCustom(context, "pref_show_hide", false);
            // The suffix drops local rows whose _data contains a separator followed by a dot. For
            // example, /sdcard/.hidden/a.jpg and /sdcard/.nomedia both match '%/.%' and are
            // excluded, while cloud rows never fail the type test and are kept.
            if (!mIsShowHide) {
                // exclude local favorites inside hidden folders
                strShowHide = " AND NOT (" + MyFavorite.FAVORITE_TYPE + " LIKE '"
                        + Favorite.FAVORITE_TYPE_LOCAL + "%' AND " + "_data" + " LIKE '%"
                        + File.separator + ".%')";
            } else {
                strShowHide = "";
            }
        } else {
            // With a null context, strShowHide and mIsShowHide keep their previous values.
            Log.e(TAG, this + ": Activity that fragment is currently associated with is null!");
        }
    }

    public static List<FihFile> getFilesFromFavorite(Context context,
            WeakReference<Activity> refActivity) {
        List<FihFile> fihFiles = new ArrayList<FihFile>();
        Uri queryUri = MyFavorite.CONTENT_URI;
        Cursor cursor = null;
        try {
            // A query failure is logged and handled like an absent cursor, so the method returns
            // an empty list.
            cursor = context.getContentResolver().query(queryUri, null, null,
                    null, null);
        } catch (Exception e){
            Log.d("favorite", "util: db is not exists...");
        }
        // The preference is read once per call; this local shadows the field, so the static method
        // does not depend on doFavoriteShowHideQuery having run.
        boolean mIsShowHide = Utils.getSharedPreferenceValueCustom(context,
                "pref_show_hide", false);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String favoriteType = cursor.getString(cursor.getColumnIndex(MyFavorite.FAVORITE_TYPE));    
                    // Types are matched by prefix, so a local type followed by more text still
                    // counts as local; rows that match neither prefix are skipped.
                    if (favoriteType.startsWith(Favorite.FAVORITE_TYPE_LOCAL)) { // from local
                        String path = cursor.getString(cursor.getColumnIndex("_data"));            	
                        FihFile entry;
                        if (!mIsShowHide){
                            // Same hidden rule as strShowHide: any path segment that starts with a
                            // dot, e.g. /sdcard/.thumbs/x.png, drops the row.
                            if (path.contains(File.separator + ".")) {
                                    // continue inside a do-while jumps to the moveToNext
                                    // condition, so the loop still advances past the skipped row.
                                    continue;
                            } else {
                                    File file = new File(path);
                                    entry = new FihFile(file);
                                    entry.mCustFileColumns.mFileID = cursor.getInt(cursor.getColumnIndex("file_id"));
                                    entry.mName = cursor.getString(cursor.getColumnIndex("_display_name"));
                                    entry.mCustFileColumns.mFavoriteID = cursor.getInt(cursor.getColumnIndex("_id"));
                                    entry.mCustFileColumns.mMediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
                                    entry.mCustFileColumns.mMIMEType = cursor.getString(cursor.getColumnIndex("mime_type"));
                                    entry.mCustFileColumns.mFavoriteType = favoriteType;
                                    entry.mCustFileColumns.mFavoriteName = cursor.getString(cursor.getColumnIndex(MyFavorite.FAVORITE_NAME));
                                    entry.mCustFileColumns.mIsExists = cursor.getInt(cursor.getColumnIndex("is_exists"));
                                    // Modification time and size are read from the row only when
                                    // is_exists is 0; otherwise whatever the FihFile constructor
                                    // set is kept.
                                    if (entry.mCustFileColumns.mIsExists == 0) {
                                        entry.mModified = cursor.getLong(cursor.getColumnIndex("date_modified"));
                                        entry.mSize = cursor.getLong(cursor.getColumnIndex("_size"));
                                    }
                                    fihFiles.add(entry);
                            }
                        } else {
                            // Same mapping as the filtered branch above, applied to every local
                            // row; both copies must change together.
                            File file = new File(path);
                            entry = new FihFile(file);
                            entry.mCustFileColumns.mFileID = cursor.getInt(cursor.getColumnIndex("file_id"));
                            entry.mName = cursor.getString(cursor.getColumnIndex("_display_name"));
                            entry.mCustFileColumns.mFavoriteID = cursor.getInt(cursor.getColumnIndex("_id"));
                            entry.mCustFileColumns.mMediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
                            entry.mCustFileColumns.mMIMEType = cursor.getString(cursor.getColumnIndex("mime_type"));
                            entry.mCustFileColumns.mFavoriteType = favoriteType;
                            entry.mCustFileColumns.mFavoriteName = cursor.getString(cursor.getColumnIndex(MyFavorite.FAVORITE_NAME));
                            entry.mCustFileColumns.mIsExists = cursor.getInt(cursor.getColumnIndex("is_exists"));
                            if (entry.mCustFileColumns.mIsExists == 0) {
                                entry.mModified = cursor.getLong(cursor.getColumnIndex("date_modified"));
                                entry.mSize = cursor.getLong(cursor.getColumnIndex("_size"));
                            }
                            fihFiles.add(entry);
                        }
                    } else if (favoriteType.startsWith(Favorite.FAVORITE_TYPE_CLOUD)){
                        String favoriteName = cursor.getString(cursor.getColumnIndex(MyFavorite.FAVORITE_NAME));
                        // Looks up the spinner item for this cloud type and name so its app id can
                        // be used; if none is found, the app id falls back to favorite/unknow.
                        SpinnerListItem getCurrentItem = Utils.getCurrentItem(favoriteType, favoriteName);
                        FolderInfo info = new FolderInfo();
                        info.recordid = cursor.getInt(cursor.getColumnIndex("file_id"));
                        info.strFullPathName = cursor.getString(cursor.getColumnIndex("_data")); 
                        // The parent id is narrowed from long to int, so values beyond int range
                        // wrap.
                        info.pid = (int)cursor.getLong(cursor.getColumnIndex("parent"));
                        info.size = cursor.getLong(cursor.getColumnIndex("_size"));
                        String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
                        if(mimeType == null){
                            mimeType = "*/*";
                        }
                        info.mimetype = mimeType;
                        int format = cursor.getInt(cursor.getColumnIndex("format"));
                        // format 12289 is a folder; with mime type folder/disk it is marked as a disk
                        if (format == MtpConstants.FORMAT_ASSOCIATION && "folder/disk".equals(mimeType)) {
                            info.type = FolderInfo.CloudFileType.Disk_Type;
                        } else if(format == MtpConstants.FORMAT_ASSOCIATION){
                            info.type = FolderInfo.CloudFileType.Foler_Type;
                        } else {
                            info.type = FolderInfo.CloudFileType.File_Type;
                        }
                        info.name = cursor.getString(cursor.getColumnIndex("_display_name"));
                        // Cloud rows keep date_modified as a raw string, while local rows read it
                        // as a long.
                        info.strLastModifyTime = cursor.getString(cursor.getColumnIndex("date_modified"));
                        if(getCurrentItem != null){
                            info.strAppID = getCurrentItem.appid;
                        } else {
                            info.strAppID = "favorite/unknow";
                        }
                        
                        new FihFile(info);
                        FihFile fihfilecloud = new FihFile(info);
                        fihfilecloud.mCustFileColumns.mMediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
                        fihfilecloud.mCustFileColumns.mMIMEType = info.mimetype;
                        fihfilecloud.mCustFileColumns.mFavoriteType = favoriteType;
                        fihfilecloud.mCustFileColumns.mFavoriteName = favoriteName;
                        fihfilecloud.mCustFileColumns.mFavoriteID = cursor.getInt(cursor.getColumnIndex("_id"));
                        fihfilecloud.mCustFileColumns.mIsExists = cursor.getInt(cursor.getColumnIndex("is_exists"));
                        fihFiles.add(fihfilecloud);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return fihFiles;
    }

    public static String favoriteWhere(int filter, String where) {

        String favoritewhere = "";
        // A non-empty where gets an AND joiner, so the result can be appended directly; with an
        // empty where the result stands alone. For example, favoriteWhere(FILTER_IMAGE, "a=1")
        // returns " AND (mime_type LIKE 'image/%' OR media_type = '1')".
        if (!TextUtils.isEmpty(where)) {
            favoritewhere = " AND ";
        }
        switch (filter) {
        // Media categories match either a MIME prefix or the media_type code, so a row that lacks
        // one of the two can still match.
        case FILTER_IMAGE:
            favoritewhere += "(" + "mime_type" + " LIKE " + "'" + "image/%" + "'"
                    + " OR " + "media_type" + " = " + "'"
                    + MEDIA_TYPE_IMAGE + "')";
            break;
        case FILTER_VIDEO:
            favoritewhere += "(" + "mime_type" + " LIKE " + "'" + "video/%" + "'"
                    + " OR " + "media_type" + " = " + "'"
                    + MEDIA_TYPE_VIDEO + "')";
            break;
        case FILTER_MUSIC:
            favoritewhere += "(" + "mime_type" + " LIKE " + "'" + "audio/%" + "'"
                    + " OR " + "media_type" + " = " + "'"
                    + MEDIA_TYPE_AUDIO + "')";
            break;
        case FILTER_APK:
            // APK matching looks only at the file extension in _data.
            favoritewhere += "(" + "_data" + " LIKE " + "'" + "%.apk"
                    + "')";
            break;
        case FILTER_DOC:
            // Documents cover plain text, PDF and legacy Word, PowerPoint and Excel types by exact
            // match, plus any OpenXML office type by prefix.
            favoritewhere += "(" + " ( " + "mime_type" + " = " + "'" + "text/plain"
                    + "'" + " OR " + "mime_type" + " = " + "'" + "application/pdf"
                    + "'" + " OR " + "mime_type" + " =  " + "'"
                    + "application/msword" + "'" + " OR " + "mime_type" + " =  "
                    + "'" + "application/vnd.ms-powerpoint" + "'" + " OR " + "mime_type"
                    + " =  " + "'" + "application/mspowerpoint" + "'" + " OR "
                    + "mime_type" + " =  " + "'" + "application/vnd.ms-excel" + "'" + " OR "
                    + "mime_type" + " LIKE " + "'"
                    + "application/vnd.openxmlformats-officedocument%" + "' )) ";
            break;
        // Unknown filter codes add no category condition.
        default:
            break;
        }
        return favoritewhere;
    }

}
