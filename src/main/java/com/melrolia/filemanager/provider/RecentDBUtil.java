/*
 * Keeps a "recent files" table behind a content provider, covering local files (enriched from the
 * MediaStore files table) and cloud files (read from a cloud account's file provider). Callers
 * build FihFile objects with getRefreshFileInfo, getCloudRecentList or getFihfileCus, then pass
 * them to addToRecent or addToRecentMenu, which insert rows. Before inserting, addToRecentMenu
 * calls isExitsInRecent, which rewrites a single matching row with a fresh open time instead of
 * adding a duplicate. addToRecentMenu also deletes one row when the table holds exactly MAX_ADDED
 * rows. Rows are found either by the recent type, recent name and data path triple, or by a row id
 * appended to CONTENT_URI; the remaining helpers rename, mark existence, delete and map ids to
 * paths.
 */
package com.melrolia.filemanager.provider;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2v.CloudStorageColumnInfo;
import com.melrolia.cloudclient.FolderInfo;
import com.melrolia.filemanager.CustomFragment;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.recent.RecentItem;
import com.melrolia.filemanager.recent.RecentService;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Outer holder for the provider authority, the column-name holders and the static helpers that
 * build FihFile objects for the Recent methods; it keeps no instance state.
 */
public class RecentDBUtil {

    /**
     * The content URIs below resolve to whichever provider is registered under this authority.
     */
    public static final String AUTHORITY = "com.melrolia.filemanager.recent";
    private static final String SCHEME = "content://";
    private static final String TAG = "recent";

    /**
     * Column names for the recent type and name. These fields are not final, and Recent copies
     * their values when Recent is initialized, so a later reassignment here does not reach
     * Recent.RECENT_NAME or RECENT_TYPE.
     */
    public static final class RecentInfo {
        public static String recentType = "recentType";
        public static String recentName = "recentName";

    }

    /**
     * Column names and URIs of the recent table, plus static helpers that read and write it
     * through the ContentResolver; _ID comes from BaseColumns and is the row id used in single-row
     * URIs.
     */
    public static final class Recent implements BaseColumns {

        // Table name
        public static final String TABLE_NAME = "recent";
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY
                + "/" + TABLE_NAME);
        /**
         * Trailing slash lets a row id be appended directly, e.g. .../recent/ followed by 7.
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME
                + AUTHORITY + "/" + TABLE_NAME + "/");
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME
                + AUTHORITY + "/" + TABLE_NAME + "//" + "#");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google."
                + TABLE_NAME;
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.recents";
        // Recent-specific column(name, type)
        public static final String RECENT_NAME = RecentInfo.recentName;
        public static final String RECENT_TYPE = RecentInfo.recentType;
        /**
         * Set to 1 on every insert and row rewrite; updateRecentInfo can set it to another value,
         * and getFilePathArrayByIDFromRecent returns only rows where it is 1.
         */
        public static final String ISEXISTS = "is_exists";
        /**
         * Milliseconds from Date.getTime; written by addToRecentMenu and isExitsInRecent, not by
         * addToRecent.
         */
        public static final String OPEN_TIME = "open_time";

        // File-specific column(name, type)
        public static final String FILE_ID = "file_id";

        /**
         * Index among a single-row URI's path segments where the id sits, e.g. for recent/7
         * segment 0 is "recent" and segment 1 is "7".
         */
        public static final int EVENTTYPE_ID_PATH_POSITION = 1;

        // File table column definitions
        public static final String RECENT_ID = _ID;
        /**
         * Holds the file's mPath; together with RECENT_TYPE and RECENT_NAME it identifies a row in
         * isExitsInRecent, RemoveFromRecent and remaneUpdateRecentInfo.
         */
        public static final String DATA = "_data";
        public static final String SIZE = "_size";
        public static final String FORMAT = "format";
        public static final String PARENT = "parent";
        public static final String MIME_TYPE = "mime_type";
        public static final String TITLE_TYPE = "title";
        public static final String DISPLAY_NAME = "_display_name";
        public static final String DATE_MODIFIED = "date_modified";
        public static final String MEDIA_TYPE = "media_type";

        private static final String PATH_RECENT = "/recent";
        private static final String PATH_RECENT_ID = "/recent/";

        private static final int RECENT_ADDED_NONE = 0;
        private static final int RECENT_ADDED_SOME = 1;
        private static final int RECENT_ADDED_ALL = 2;

        /**
         * Inserts one row per file with no duplicate check and no size limit, unlike
         * addToRecentMenu, and sets no OPEN_TIME. Local files are first enriched by
         * getRefreshFileInfo; cloud files are read again by path through getCloudRecentList, and
         * files it cannot find are skipped. Storage types other than local or cloud insert
         * nothing.
         */
        public static void addToRecent(Context context,
                SpinnerListItem spinnerlistitem, ArrayList<FihFile> fileList) {
            Uri uri = Recent.CONTENT_URI;
            // One ContentValues is reused for every file; each pass puts the same set of keys, so
            // no value from a previous file survives into the next insert.
            ContentValues values = new ContentValues();
            String recenttype = Utils.getRecentType(spinnerlistitem);
            String recentname = Utils.getRecentName(spinnerlistitem);

            if (spinnerlistitem.type == StorageType.TYPE_LOCAL) {
                for (FihFile fihfilelocal : fileList) {
                    FihFile fihfile = RecentDBUtil.getRefreshFileInfo(context,
                            fihfilelocal);
                    values.put(Recent.RECENT_NAME, recentname);
                    values.put(Recent.RECENT_TYPE, recenttype);
                    values.put(Recent.FILE_ID, fihfile.mCustFileColumns.mFileID);
                    values.put(Recent.DATA, fihfile.mPath);

                    // Local rows have no parent record, so PARENT is 0; cloud rows store the
                    // file's mPID instead.
                    values.put(Recent.PARENT, 0);
                    values.put(Recent.SIZE, fihfile.mSize);
                    values.put(Recent.FORMAT, fihfile.mCustFileColumns.mFormat);
                    values.put(Recent.MIME_TYPE,
                            fihfile.mCustFileColumns.mMIMEType);
                    values.put(Recent.DISPLAY_NAME, fihfile.mName);
                    values.put(Recent.DATE_MODIFIED, fihfile.mModified);
                    values.put(Recent.MEDIA_TYPE,
                            fihfile.mCustFileColumns.mMediaType);
                    values.put(Recent.TITLE_TYPE, fihfile.mCustFileColumns.mTitle);
                    values.put(Recent.ISEXISTS, 1);

                    // Each insert is followed by its own notifyChange, so observers hear once per
                    // inserted row.
                    context.getContentResolver().insert(uri, values);
                    context.getContentResolver().notifyChange(uri, null);

                }
            } else if (spinnerlistitem.type == StorageType.TYPE_CLOUD) {
                // The cast requires context to be an Activity for cloud storage, otherwise a
                // ClassCastException is thrown.
                WeakReference<Activity> mRefActivity = new WeakReference<Activity>(
                        (Activity) context);
                for (FihFile fihfilecloud : fileList) {
                    // The file's mPath is passed on: getCloudRecentList parses it as a number and
                    // also matches it against the cloud provider's _data column.
                    String filepath = fihfilecloud.mPath;
                    fihfilecloud = RecentDBUtil.getCloudRecentList(mRefActivity,
                            spinnerlistitem, filepath);
                    if (fihfilecloud == null) {
                        continue;
                    }
                    values.put(Recent.RECENT_NAME, recentname);
                    values.put(Recent.RECENT_TYPE, recenttype);
                    values.put(Recent.FILE_ID, fihfilecloud.mID);
                    values.put(Recent.DATA, fihfilecloud.mPath);

                    values.put(Recent.PARENT, fihfilecloud.mPID);
                    values.put(Recent.SIZE, fihfilecloud.mSize);
                    values.put(Recent.FORMAT,
                            fihfilecloud.mCustFileColumns.mFormat);
                    values.put(Recent.MIME_TYPE,
                            fihfilecloud.mCustFileColumns.mMIMEType);
                    values.put(Recent.DISPLAY_NAME, fihfilecloud.mName);
                    values.put(Recent.DATE_MODIFIED, fihfilecloud.mModified);
                    values.put(Recent.MEDIA_TYPE,
                            fihfilecloud.mCustFileColumns.mMediaType);
                    values.put(Recent.TITLE_TYPE,
                            fihfilecloud.mCustFileColumns.mTitle);
                    values.put(Recent.ISEXISTS, 1);

                    context.getContentResolver().insert(uri, values);
                    context.getContentResolver().notifyChange(uri, null);
                }
            }
        }

        /**
         * Adds files the way the menu action does. For each file, isExitsInRecent either rewrites
         * the single matching row (and the file is not inserted again) or reports no single match,
         * in which case the table is trimmed when it holds exactly MAX_ADDED rows and a new row is
         * inserted. Every row written in one call gets the same OPEN_TIME, taken once from
         * todaydate before the loop. Example: with 50 rows and a new file, one row is deleted and
         * one inserted, leaving 50.
         */
        public static void addToRecentMenu(Context context,
                SpinnerListItem spinnerlistitem, ArrayList<FihFile> fileList) {
            Uri uri = Recent.CONTENT_URI;
            ContentValues values = new ContentValues();
            ContentResolver cr = context.getContentResolver();
            String recenttype = Utils.getRecentType(spinnerlistitem);
            String recentname = Utils.getRecentName(spinnerlistitem);
            Date todaydate = new Date();

            if (spinnerlistitem.type == StorageType.TYPE_LOCAL) {
                for (FihFile fihfilelocal : fileList) {
                    FihFile fihfile = RecentDBUtil.getRefreshFileInfo(context,
                            fihfilelocal);

                    // Besides the check, this call writes mRecentType and mRecentName into fihfile
                    // and refreshes an existing row's columns and open time.
                    if (!isExitsInRecent(context, spinnerlistitem, fihfile)) {
                        // A failed query is caught and logged, and the insert below still runs.
                        try {
                            Cursor c = context.getContentResolver().query(uri,
                                    null, null, null, null);
                            // When the list is full, drop the first entry before inserting
                            if (c.getCount() == MAX_ADDED) {
                                // The loop body ends with break, so only the first row the cursor
                                // returns is deleted; with no sort order given, that is the
                                // provider's default first row.
                                if (c != null && c.moveToFirst()) {
                                    while (!c.isAfterLast()) {
                                        long mID = c.getLong(c
                                                .getColumnIndex("_id"));
                                        Uri mRecentUri = Uri.withAppendedPath(
                                                uri, Long.toString(mID));
                                        int isSuccess = cr.delete(
                                                mRecentUri, null, null);
                                        Log.d("RecentTrace", "recent delete issuccess "  + isSuccess);
                                        break;
                                    }
                                }
                            }
                            if (c != null) {
                                c.close();
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "util: db is not exists...");
                        }

                        values.put(Recent.RECENT_NAME, recentname);
                        values.put(Recent.RECENT_TYPE, recenttype);
                        values.put(Recent.FILE_ID, fihfile.mCustFileColumns.mFileID);
                        values.put(Recent.DATA, fihfile.mPath);

                        values.put(Recent.PARENT, 0);
                        values.put(Recent.SIZE, fihfile.mSize);
                        values.put(Recent.FORMAT, fihfile.mCustFileColumns.mFormat);
                        values.put(Recent.MIME_TYPE,
                                fihfile.mCustFileColumns.mMIMEType);
                        values.put(Recent.DISPLAY_NAME, fihfile.mName);
                        values.put(Recent.DATE_MODIFIED, fihfile.mModified);
                        values.put(Recent.MEDIA_TYPE,
                                fihfile.mCustFileColumns.mMediaType);
                        values.put(Recent.TITLE_TYPE, fihfile.mCustFileColumns.mTitle);
                        values.put(Recent.ISEXISTS, 1);
                        // The open time is what distinguishes menu-added rows from rows inserted
                        // by addToRecent.
                        values.put(Recent.OPEN_TIME, todaydate.getTime());
                        context.getContentResolver().insert(uri, values);
                        context.getContentResolver().notifyChange(uri, null);
                    }
                }

            } else if (spinnerlistitem.type == StorageType.TYPE_CLOUD) {
                // As in addToRecent, the cloud branch needs context to be an Activity.
                WeakReference<Activity> mRefActivity = new WeakReference<Activity>(
                        (Activity) context);
                for (FihFile fihfilecloud : fileList) {
                    String filepath = fihfilecloud.mPath;
                    fihfilecloud = RecentDBUtil.getCloudRecentList(mRefActivity,
                            spinnerlistitem, filepath);
                    if (fihfilecloud == null) {
                        continue;
                    }

                    // The cloud check matches on the path returned by getCloudRecentList, not on
                    // the original path from fileList.
                    if (!isExitsInRecent(context, spinnerlistitem, fihfilecloud)) {
                        try {
                            Cursor c = context.getContentResolver().query(uri,
                                    null, null, null, null);
                            // Same trimming as the local branch: one row is deleted only at
                            // exactly MAX_ADDED rows.
                            if (c.getCount() == MAX_ADDED) {
                                if (c != null && c.moveToFirst()) {
                                    while (!c.isAfterLast()) {
                                        long mID = c.getLong(c
                                                .getColumnIndex("_id"));
                                        Uri mRecentUri = Uri.withAppendedPath(
                                                uri, Long.toString(mID));
                                        int isSuccess = cr.delete(
                                                mRecentUri, null, null);
                                        Log.d("RecentTrace", "recent delete issuccess "  + isSuccess);
                                        break;
                                    }
                                }
                            }
                            if (c != null) {
                                c.close();
                            }
                        } catch (Exception e) {
                            Log.d("Recent", "util: db is not exists...");
                        }

                        values.put(Recent.RECENT_NAME, recentname);
                        values.put(Recent.RECENT_TYPE, recenttype);
                        values.put(Recent.FILE_ID, fihfilecloud.mID);
                        values.put(Recent.DATA, fihfilecloud.mPath);
                        values.put(Recent.PARENT, fihfilecloud.mPID);
                        values.put(Recent.SIZE, fihfilecloud.mSize);
                        values.put(Recent.FORMAT,
                                fihfilecloud.mCustFileColumns.mFormat);
                        values.put(Recent.MIME_TYPE,
                                fihfilecloud.mCustFileColumns.mMIMEType);
                        values.put(Recent.DISPLAY_NAME, fihfilecloud.mName);
                        values.put(Recent.DATE_MODIFIED, fihfilecloud.mModified);
                        values.put(Recent.MEDIA_TYPE,
                                fihfilecloud.mCustFileColumns.mMediaType);
                        values.put(Recent.TITLE_TYPE,
                                fihfilecloud.mCustFileColumns.mTitle);
                        values.put(Recent.ISEXISTS, 1);
                        values.put(Recent.OPEN_TIME, todaydate.getTime());
                        context.getContentResolver().insert(uri, values);
                        context.getContentResolver().notifyChange(uri, null);
                    }
                }

            }
        }

        /**
         * Picks one of four toast messages from the list size and filecount. With one file,
         * filecount 1 gives the "exists" message and anything else gives "added"; with several
         * files, filecount 0 gives "added more" and anything else gives "exists more". Example: 3
         * files and filecount 0 show the added-more text with the first file's name and 3. The
         * list must not be empty, because an empty list reaches fileList.get(0) and throws
         * IndexOutOfBoundsException.
         */
        public static void showMenuRecentAddTip(Context context,
                ArrayList<FihFile> fileList, int recentadd_flag, int filecount) {
            if (fileList.size() == 1) {
                if (filecount == 1) {
                    String toastMsg = context
                            .getResources()
                            .getString(
                                    R.string.fih_favorite_select_add_tip_exists_one,
                                    fileList.get(0).mName);
                    com.melrolia.common.ui.ToastUtil.showToast(context,
                            toastMsg);
                } else {
                    String toastMsg = context
                            .getResources()
                            .getString(
                                    R.string.fih_favorite_menu_add_tip_added_one,
                                    fileList.get(0).mName);
                    com.melrolia.common.ui.ToastUtil.showToast(context,
                            toastMsg);
                }
            } else {
                if (filecount == 0) {

                    String toastMsg = context
                            .getResources()
                            .getString(
                                    R.string.fih_favorite_menu_add_tip_added_more,
                                    fileList.get(0).mName, fileList.size());
                    com.melrolia.common.ui.ToastUtil.showToast(context,
                            toastMsg);
                } else {
                    String toastMsg = context
                            .getResources()
                            .getString(
                                    R.string.fih_favorite_menu_add_tip_exists_more,
                                    fileList.get(0).mName, fileList.size());
                    com.melrolia.common.ui.ToastUtil.showToast(context,
                            toastMsg);
                }

            }
        }

        /**
         * Deletes the rows matching each file's recent name, recent type and path. These values
         * come from mCustFileColumns, so they must already be filled, for example by
         * isExitsInRecent or from rows read out of this table. Observers are notified once, after
         * all deletes.
         */
        public static void RemoveFromRecent(Context context, Handler handler,
                SpinnerListItem mType, ArrayList<FihFile> selectedList) {
            Uri uri = Recent.CONTENT_URI;

            String strwhere = RECENT_NAME + " = ? and " + RECENT_TYPE
                    + " = ? and " + DATA + " = ? ";

            for (FihFile fihfile2 : selectedList) {
                // Argument order follows the WHERE clause: name, then type, then path.
                String selectionArgs[] = new String[] {
                        fihfile2.mCustFileColumns.mRecentName,
                        fihfile2.mCustFileColumns.mRecentType, fihfile2.mPath };
                if (uri != null) {
                    int isSuccess = context.getContentResolver().delete(uri,
                            strwhere, selectionArgs);
                    Log.d(TAG, "delete: isSuccess" + isSuccess);
                }
            }
            context.getContentResolver().notifyChange(uri, null);

        }

        /**
         * Same deletion as RemoveFromRecent, but the name, type and path come from the view
         * holders' fName, fType and strPath.
         */
        public static void RemoveFromRecentCus(Activity context,
                SpinnerListItem mType, ArrayList<CustomFragment.ViewHolder> selectedList) {
            Uri uri = Recent.CONTENT_URI;

            String strwhere = RECENT_NAME + " = ? and " + RECENT_TYPE
                    + " = ? and " + DATA + " = ? ";

            for (CustomFragment.ViewHolder fihfile2 : selectedList) {
                String selectionArgs[] = new String[] { fihfile2.fName,
                        fihfile2.fType, fihfile2.strPath };

                if (uri != null) {
                    int isSuccess = context.getContentResolver().delete(uri,
                            strwhere, selectionArgs);
                    Log.d(TAG, "delete: isSuccess" + isSuccess);
                }
            }
            context.getContentResolver().notifyChange(uri, null);

        }

        /**
         * Returns true only when exactly one row matches the file's recent type, recent name and
         * path. In that case it also rewrites the row with the file's current values and a new
         * OPEN_TIME, then notifies observers of that row. Zero matches, two or more matches, or a
         * failed query return false, and callers such as addToRecentMenu then insert a new row. As
         * a side effect, the file's mRecentType and mRecentName are always overwritten from
         * spinnerlistitem.
         */
        public static boolean isExitsInRecent(Context context,
                SpinnerListItem spinnerlistitem, FihFile fihfile) {
            boolean isreturn = false;
            int querycount = 0;
            Date todaydate = new Date();

            Uri uri = Recent.CONTENT_URI;
            String strWhere = RECENT_TYPE + " = ? and " + RECENT_NAME
                    + " = ? and " + DATA + " = ? ";

            // These fields are set before the query so the selection arguments below, and later
            // RemoveFromRecent, use the same values.
            fihfile.mCustFileColumns.mRecentType = Utils
                    .getRecentType(spinnerlistitem);
            fihfile.mCustFileColumns.mRecentName = Utils
                    .getRecentName(spinnerlistitem);

            String[] selectionArgs = new String[] {
                    fihfile.mCustFileColumns.mRecentType,
                    fihfile.mCustFileColumns.mRecentName, fihfile.mPath };

            Cursor c = null;

            if (uri == null) {
                return isreturn;
            }

            try {
                c = context.getContentResolver().query(uri, null, strWhere,
                        selectionArgs, null);

                // The row is rewritten only when there is exactly one match; with several matches
                // nothing is updated.
                if (c.getCount() == 1 && c != null && c.moveToFirst()) {
                    long mID = c.getLong(c.getColumnIndex(Recent.RECENT_ID));

                    ContentValues values = new ContentValues();

                    // A storage type that is neither local nor cloud leaves values empty for the
                    // update.
                    if (spinnerlistitem.type == StorageType.TYPE_LOCAL) {
                        values.put(Recent.RECENT_NAME,
                                fihfile.mCustFileColumns.mRecentName);
                        values.put(Recent.RECENT_TYPE,
                                fihfile.mCustFileColumns.mRecentType);
                        values.put(Recent.FILE_ID, fihfile.mCustFileColumns.mFileID);
                        values.put(Recent.DATA, fihfile.mPath);

                        values.put(Recent.PARENT, 0);
                        values.put(Recent.SIZE, fihfile.mSize);

                        values.put(Recent.FORMAT, fihfile.mCustFileColumns.mFormat);
                        values.put(Recent.MIME_TYPE,
                                fihfile.mCustFileColumns.mMIMEType);
                        values.put(Recent.DISPLAY_NAME, fihfile.mName);
                        values.put(Recent.DATE_MODIFIED, fihfile.mModified);
                        values.put(Recent.MEDIA_TYPE,
                                fihfile.mCustFileColumns.mMediaType);
                        values.put(Recent.TITLE_TYPE, fihfile.mCustFileColumns.mTitle);
                        values.put(Recent.ISEXISTS, 1);
                        values.put(Recent.OPEN_TIME, todaydate.getTime());
                    } else if (spinnerlistitem.type == StorageType.TYPE_CLOUD) {
                        values.put(Recent.RECENT_NAME,
                                fihfile.mCustFileColumns.mRecentName);
                        values.put(Recent.RECENT_TYPE,
                                fihfile.mCustFileColumns.mRecentType);
                        values.put(Recent.FILE_ID, fihfile.mID);
                        values.put(Recent.DATA, fihfile.mPath);
                        values.put(Recent.PARENT, fihfile.mPID);
                        values.put(Recent.SIZE, fihfile.mSize);
                        values.put(Recent.FORMAT, fihfile.mCustFileColumns.mFormat);
                        values.put(Recent.MIME_TYPE,
                                fihfile.mCustFileColumns.mMIMEType);
                        values.put(Recent.DISPLAY_NAME, fihfile.mName);
                        values.put(Recent.DATE_MODIFIED, fihfile.mModified);
                        values.put(Recent.MEDIA_TYPE,
                                fihfile.mCustFileColumns.mMediaType);
                        values.put(Recent.TITLE_TYPE, fihfile.mCustFileColumns.mTitle);
                        values.put(Recent.ISEXISTS, 1);
                        values.put(Recent.OPEN_TIME, todaydate.getTime());
                    }

                    // The row is addressed by id, so the update cannot touch other rows that share
                    // the same path.
                    Uri mRecentUri = Uri.withAppendedPath(uri,
                            Long.toString(mID));

                    int issuccess = context.getContentResolver().update(
                            mRecentUri, values, null, null);
                    context.getContentResolver().notifyChange(mRecentUri, null);

                    Log.d("RecentTrace", "recent update issuccess " + issuccess);
                }
            } catch (Exception e) {
                Log.d("Recent", "util: db is not exists...");
            }

            // querycount is the cursor's count from the original query; if the query threw, c is
            // null and the result is false.
            if (c != null) {
                querycount = c.getCount();
                c.close();
            }

            isreturn = querycount == 1;

            return isreturn;
        }

        /**
         * Changes only DISPLAY_NAME of the row whose id is the file's mRecentID. Returns true only
         * when the provider reports exactly one updated row.
         */
        public static boolean doRecentRename(Context context,
                FihFile selectedFile, String newName) {
            boolean flag = false;

            Uri uri = Recent.CONTENT_URI;
            long id = selectedFile.mCustFileColumns.mRecentID;
            Uri mRecentUri = ContentUris.withAppendedId(uri, id);

            ContentValues values = new ContentValues();
            values.put(DISPLAY_NAME, newName);

            int issuccess = context.getContentResolver().update(mRecentUri,
                    values, null, null);

            if (issuccess == 1) {
                flag = true;
            }

            return flag;
        }

        /**
         * Writes the existence flag for one row by id. Only when itemExist is 1 are the file id,
         * size and modification date refreshed; any other value keeps the old ones. Returns the
         * provider's update count.
         */
        public static int updateRecentInfo(Context context, RecentService.CheckItem mItem,
                int recordid) {
            Uri RecentsUri = Recent.CONTENT_URI;
            Uri RecentUri = ContentUris.withAppendedId(RecentsUri, recordid);

            ContentValues values = new ContentValues();
            values.put(ISEXISTS, mItem.itemExist);
            if (mItem.itemExist == 1) {
                values.put(Recent.FILE_ID, mItem.itemId);
                values.put(Recent.SIZE, mItem.itemSize);
                values.put(Recent.DATE_MODIFIED, mItem.itemDateModified);
            }
            int issuccess = context.getContentResolver().update(RecentUri,
                    values, null, null);

            return issuccess;
        }

        /**
         * Rewrites one row's DATA with the new path and stores sdCardRootPath as its recent name;
         * returns the provider's update count.
         */
        public static int updateRecentPath(Context context, String newPath,
                String sdCardRootPath, int recordid) {
            Uri RecentsUri = Recent.CONTENT_URI;
            Uri RecentUri = ContentUris.withAppendedId(RecentsUri, recordid);

            ContentValues values = new ContentValues();
            values.put(DATA, newPath);
            values.put(RECENT_NAME, sdCardRootPath);
            int issuccess = context.getContentResolver().update(RecentUri,
                    values, null, null);

            return issuccess;
        }

        /**
         * Finds rows by type, name and a path taken from item.mID, then writes that same item.mID
         * into both DATA and DISPLAY_NAME; returns the number of rows updated.
         */
        public static int remaneUpdateRecentInfo(Context context, RecentItem item) {
            Uri RecentsUri = Recent.CONTENT_URI;
            String strWhere = RECENT_TYPE + " = ? and " + RECENT_NAME
                    + " = ? and " + DATA + " = ? ";

            String[] selectionArgs = new String[] { item.mType,
                    item.mName, item.mID };
            ContentValues values = new ContentValues();
            values.put(DATA, item.mID);
            values.put(DISPLAY_NAME, item.mID);
            int issuccess = context.getContentResolver().update(RecentsUri,
                    values, strWhere, selectionArgs);

            return issuccess;
        }

        /**
         * Rewrites DATA and DISPLAY_NAME of one row by id; returns the provider's update count.
         */
        public static int renameRecentInfo(Context context, long recordid,
                String newPath, String filename) {
            Uri RecentsUri = Recent.CONTENT_URI;
            Uri RecentUri = ContentUris.withAppendedId(RecentsUri, recordid);

            ContentValues values = new ContentValues();
            values.put(DATA, newPath);
            values.put(DISPLAY_NAME, filename);
            int issuccess = context.getContentResolver().update(RecentUri,
                    values, null, null);

            Log.d("Cloudename", "issuccess: " + issuccess);
            return issuccess;
        }

        /**
         * Builds a RecentItem from the row whose id is reflectID. Local-type rows carry their path
         * as the third value, and rows whose type starts with the cloud agent prefix carry their
         * FILE_ID as text. Any other type, no row or an error gives null. A non-numeric reflectID
         * throws NumberFormatException from Long.valueOf before the try block, so the caller
         * receives it.
         */
        public static RecentItem getFileListCheckID(Context context,
                String reflectID) {
            Uri RecentsUri = Recent.CONTENT_URI;
            Uri RecentUri = ContentUris.withAppendedId(RecentsUri,
                    Long.valueOf(reflectID));
            ContentResolver cr = context.getContentResolver();
            RecentItem mItem = null;
            String type = null;
            String name = null;
            String path = null;
            Cursor c = null;
            try {
                c = cr.query(RecentUri, null, null, null, null);
                if (c != null && c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        long cloudindex = c.getLong(c
                                .getColumnIndex(Recent.FILE_ID));
                        path = c.getString(c.getColumnIndex(Recent.DATA));
                        type = c.getString(c
                                .getColumnIndex(Recent.RECENT_TYPE));
                        name = c.getString(c
                                .getColumnIndex(Recent.RECENT_NAME));

                        // Type strings are matched by prefix, so a type carrying a suffix after
                        // the local or cloud prefix still matches. A null type throws here, which
                        // is caught below, and the method then returns null.
                        if (type
                                .startsWith(com.melrolia.filemanager.recent.Recent.RECENT_TYPE_LOCAL)) {
                            // String.valueOf turns a null path into the text "null" rather than a
                            // null value.
                            mItem = new RecentItem(name, type, String.valueOf(path));
                        } else if (type
                                .startsWith("com.melrolia.cloudagent2")) {
                            mItem = new RecentItem(name, type,
                                    String.valueOf(cloudindex));
                        }

                        if (!c.moveToNext()) {
                            break;
                        }

                    }

                }
            } catch (Exception e) {
                Log.d(TAG, "cursor: " + e);
            } finally {
                if (c != null) {
                    c.close();
                    c = null;
                }
            }
            return mItem;
        }

        /**
         * Like getFileListCheckID, but the third value is always FILE_ID as text, whatever the
         * row's type. Returns null when there is no row or on error.
         */
        public static RecentItem getCustomCheckID(Context context, long mID) {
            Uri RecentsUri = Recent.CONTENT_URI;
            Uri RecentUri = ContentUris.withAppendedId(RecentsUri, mID);
            ContentResolver cr = context.getContentResolver();
            RecentItem mItem = null;
            String type = null;
            String name = null;
            long id = 0;

            Cursor c = null;
            try {
                c = cr.query(RecentUri, null, null, null, null);
                if (c != null && c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        id = c.getLong(c.getColumnIndex(Recent.FILE_ID));
                        type = c.getString(c
                                .getColumnIndex(Recent.RECENT_TYPE));
                        name = c.getString(c
                                .getColumnIndex(Recent.RECENT_NAME));

                        mItem = new RecentItem(name, type, String.valueOf(id));

                        if (!c.moveToNext()) {
                            break;
                        }
                    }

                }
            } catch (Exception e) {
                if (c != null) {
                    c.close();
                    c = null;
                }
            } finally {
                if (c != null) {
                    c.close();
                    c = null;
                }
            }
            return mItem;
        }

        /**
         * Deletes every row of one storage or account, identified by type and name, and returns
         * the count. Unlike the Remove methods, it sends no change notification itself.
         */
        public static int deleteRecentInfo(Context context,
                String recenttype, String recentname) {
            Uri deleteuri = Recent.CONTENT_URI;
            ContentResolver cr = context.getContentResolver();

            int deletecount = 0;

            String strWhere = RECENT_TYPE + " = ? and " + RECENT_NAME
                    + " = ? ";

            String[] selectionArgs = new String[] { recenttype, recentname };

            deletecount = cr.delete(deleteuri, strWhere, selectionArgs);
            Log.d(TAG, "Recent delete count is:" + deletecount);

            return deletecount;
        }

        /**
         * Returns the _id of a row whose file_id equals fileid. If several rows match, the last
         * one in provider order wins; no match or an error returns 0.
         */
        public static long getRecentColumnID(Context context, long fileid) {
            Uri RecentsUri = Recent.CONTENT_URI;

            String strWhere = "file_id = ? ";
            long ID = 0;
            String[] selectionArgs = new String[] { String.valueOf(fileid) };
            Cursor cusor = null;
            try {
                cusor = context.getContentResolver().query(RecentsUri,
                        null, strWhere, selectionArgs, null);
                if (cusor != null && cusor.moveToFirst()) {
                    while (!cusor.isAfterLast()) {
                         ID = cusor.getLong(cusor.getColumnIndex("_id"));

                         if(!cusor.moveToNext()){
                             break;
                         }
                    }
                }

            } catch (Exception e) {
                Log.d(TAG, "e:" + e);
            }

            finally {
                if (cusor != null) {
                    cusor.close();
                    cusor = null;
                }
            }
            return ID;
        }

        /**
         * Returns the DATA paths of rows whose FILE_ID is in fileIDlist and whose ISEXISTS is 1.
         * fileIDlist must not be null, because the loop below dereferences it.
         */
        public static ArrayList<String> getFilePathArrayByIDFromRecent(
                Context context, List<Long> fileIDlist) {
            ArrayList<String> pathlist = new ArrayList<String>();
            Uri recenturi = Recent.CONTENT_URI;
            String valueArray = "", strWhere = null;
            int fileIDlistsize = 0;

            if (null != context && null != fileIDlist) {

                    fileIDlistsize = fileIDlist.size();
            }

            for (long fileid : fileIDlist) {
                // Reference comparison works here because valueArray is still the interned literal
                // "" until the first append creates a new string.
                if (valueArray == "") {
                    valueArray += "'" + fileid + "'";
                } else {
                    valueArray += ", " + "'" + fileid + "'";
                }
            }

            // Example: ids 5 and 9 give "file_id In ('5', '9') AND is_exists = 1".
            strWhere = Recent.FILE_ID + " In (" + valueArray + ")"
                    + " AND " + Recent.ISEXISTS + " = 1" + " ";

            // Passed as the projection, so each cursor row carries only the DATA column.
            String[] selectionArgs = new String[] { Recent.DATA };

            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(recenturi,
                        selectionArgs, strWhere, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        String path = cursor.getString(cursor
                                .getColumnIndex(Recent.DATA));
                        pathlist.add(path);

                        if(!cursor.moveToNext()){
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "e:" + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
            return pathlist;
        }

        /**
         * Returns the _id values of rows in the APK provider whose "path" column equals one of the
         * given paths. Null or empty input returns an empty list without a query; failures are
         * logged and return the ids collected so far.
         */
        public static ArrayList<Long> getAPKIDListByIDFromPath(
                Context context, ArrayList<String> pathList) {
            ArrayList<Long> idList = new ArrayList<Long>();
            if (null == context || null == pathList || pathList.size() == 0) {
                return idList;
            }
            String valueArray = "", strWhere = null;

            // Quote each path as an SQL literal, doubling embedded quotes
            for (String path : pathList) {
                // String.valueOf turns a null path into the text "null".
                String quoted = String.valueOf(path).replace("'", "''");
                if (valueArray == "") {
                    valueArray += "'" + quoted + "'";
                } else {
                    valueArray += ", " + "'" + quoted + "'";
                }
            }

            // Example: paths a.apk and b'c.apk give "path In ('a.apk', 'b''c.apk')".
            strWhere = "path" + " In (" + valueArray + ")";

            String[] selectionArgs = new String[] { "_id" };

            Uri uri = ApksProvider.getContentUri();
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, selectionArgs,
                        strWhere, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        long id = cursor.getLong(cursor
                                .getColumnIndex("_id"));
                        idList.add(id);

                        // The loop ends once isAfterLast becomes true after moving past the last
                        // row.
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                MyLog.custException(TAG, "", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            return idList;
        }

    }

    /**
     * Row count at which addToRecentMenu deletes one row before inserting. Recent can read it
     * because a nested class may access the outer class's private members.
     */
    private static final int MAX_ADDED = 50;

    /**
     * Fills in MediaStore details for a non-folder file whose mFileID is still 0. It looks up the
     * external files table by exact _data path and copies the id, format, title and media type
     * into the same object, which is also returned. Folders and files that already have an id are
     * returned untouched. No match leaves the fields as they were. On an exception the same object
     * is returned, possibly with only some of these fields filled.
     */
    public static FihFile getRefreshFileInfo(Context context, FihFile fihfile) {
        String f_mime_type = fihfile.mCustFileColumns.mMIMEType;
        if (!fihfile.mIsFolder && fihfile.mCustFileColumns.mFileID == 0) {
            ContentResolver cr = context.getContentResolver();
            String srcfilepath = fihfile.mPath;
            String[] selects = new String[] { "_id", "format", "title",
                    "media_type", "mime_type" };

            // The path is embedded in the WHERE text through Utils.getDBString rather than passed
            // as a selection argument.
            String strWhere = MediaStore.Files.FileColumns.DATA + " = "
                    + Utils.getDBString(srcfilepath);

            Cursor c = null;
            try {
                c = cr.query(
                        MediaStore.Files.getContentUri("external"),
                        selects, strWhere, null,
                        null);
                if (c != null && c.moveToFirst()) {
                    fihfile.mCustFileColumns.mFileID = c.getInt(c
                            .getColumnIndex("_id"));
                    fihfile.mCustFileColumns.mFormat = c.getInt(c
                            .getColumnIndex("format"));
                    fihfile.mCustFileColumns.mTitle = c.getString(c
                            .getColumnIndex("title"));
                    fihfile.mCustFileColumns.mMediaType = c.getInt(c
                            .getColumnIndex("media_type"));
                }

            } catch (Exception e) {
                return fihfile;
            } finally {
                if (c != null) {
                    c.close();
                    c = null;
                }
            }
        }

        return fihfile;
    }

    /**
     * Reads one cloud file by its path from the account's file URI and wraps it in a FihFile. A
     * null path becomes "0". The path is also parsed as an int: non-numeric or out-of-range text
     * leaves pathid at 0 and the query still runs, while a negative number skips the query and
     * returns null. It also returns null when the activity reference is null or cleared, or when
     * no row matches.
     */
    public static FihFile getCloudRecentList(
            WeakReference<Activity> mRefActivity,
            SpinnerListItem spinnerlistitem, String parentpath) {
        long pathid = 0;
        FihFile f = null;
        if (parentpath == null) {
            parentpath = "0";
        }
        try {
            // Example: "123" gives 123, and "abc" throws, leaving pathid at 0.
            pathid = Integer.parseInt(parentpath);
        } catch (NumberFormatException e) {
        }

        CloudAccountInfo info = spinnerlistitem.cloudAccountInfo;
        // The account's URI is read before the activity checks, so spinnerlistitem must carry a
        // non-null cloudAccountInfo even when the method then returns null.
        Uri listuri = info.getFileUri();
        // A cleared reference means the activity is gone, so there is no resolver to query.
        if (null == mRefActivity) {
            return null;
        }
        Activity mContext = mRefActivity.get();

        if (null == mContext) {
            return null;
        }

        if (pathid >= 0) {
            String strWhere = MediaStore.Files.FileColumns.DATA + " = ?";
            Cursor cursor = mContext.getContentResolver().query(listuri,
                    CloudStorageColumnInfo.CloudFile_Projection, strWhere,
                    new String[] { parentpath }, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        FolderInfo ffi = new FolderInfo();
                        ffi.recordid = cursor
                                .getInt(cursor
                                        .getColumnIndex(MediaStore.Files.FileColumns._ID));
                        ffi.strFullPathName = cursor.getString(cursor
                                .getColumnIndex(MediaStore.Files.FileColumns.DATA));
                        // The parent id is read as a long and narrowed to int for FolderInfo.
                        ffi.pid = (int) cursor.getLong(cursor
                                .getColumnIndex("parent"));
                        ffi.size = cursor.getLong(cursor
                                .getColumnIndex("_size"));
                        int format = cursor.getInt(cursor
                                .getColumnIndex("format"));
                        String mimetype = cursor
                                .getString(cursor
                                        .getColumnIndex("mime_type"));
                        if (mimetype == null) {
                            ffi.mimetype = "*/*";
                        } else {
                            ffi.mimetype = mimetype;
                        }

                        ffi.name = cursor.getString(cursor
                                .getColumnIndex("_display_name"));
                        ffi.strLastModifyTime = cursor
                                .getString(cursor
                                        .getColumnIndex("date_modified"));

                        // 12289 (0x3001) is the MTP association (folder) format
                        if (format == MtpConstants.FORMAT_ASSOCIATION
                                && "folder/disk".equals(mimetype)) {
                            ffi.type = FolderInfo.CloudFileType.Disk_Type;
                        } else if (format == MtpConstants.FORMAT_ASSOCIATION) {
                            ffi.type = FolderInfo.CloudFileType.Foler_Type;
                        } else {
                            ffi.type = FolderInfo.CloudFileType.File_Type;
                        }

                        // Media type, MIME type and format are set after construction because
                        // FolderInfo does not carry the media type or format.
                        f = new FihFile(ffi);

                        f.mCustFileColumns.mMediaType = cursor
                                .getInt(cursor
                                        .getColumnIndex("media_type"));
                        f.mCustFileColumns.mMIMEType = ffi.mimetype;
                        f.mCustFileColumns.mFormat = format;

                        // f is overwritten for each row, so with several matching rows the last
                        // one is returned.
                        if (!cursor.moveToNext()) {
                            break;
                        }

                    }
                }
                cursor.close();
            }
        }

        return f;
    }

    /**
     * Turns selected view holders into FihFile objects. Local holders become Files from strPath,
     * take the holder's MIME type and are enriched by getRefreshFileInfo. Cloud holders are looked
     * up by path through getCloudRecentList, and any not found are dropped, so the result can be
     * shorter than vhlist. A null mtype or any other storage type returns an empty list.
     */
    public static ArrayList<FihFile> getFihfileCus(Activity context,
            SpinnerListItem mtype, ArrayList<CustomFragment.ViewHolder> vhlist) {
        ArrayList<FihFile> mrecentlist = new ArrayList<FihFile>();
        FihFile fihfile = null;

        if (mtype != null) {
            if (mtype.type == StorageType.TYPE_LOCAL) {
                for (CustomFragment.ViewHolder vh : vhlist) {
                    File file = new File(vh.strPath);
                    fihfile = new FihFile(file);
                    fihfile.mCustFileColumns.mMIMEType = vh.mimeType;
                    fihfile = getRefreshFileInfo(context, fihfile);
                    mrecentlist.add(fihfile);
                }

            } else if (mtype.type == StorageType.TYPE_CLOUD) {
                for (CustomFragment.ViewHolder vh : vhlist) {
                    // A new weak reference is made for each holder, but all of them wrap the same
                    // activity.
                    WeakReference<Activity> mRefActivity = new WeakReference<Activity>(
                            context);
                    fihfile = getCloudRecentList(mRefActivity, mtype, vh.strPath);
                    if (fihfile != null) {
                        mrecentlist.add(fihfile);
                    }
                }
            }

        }
        return mrecentlist;
    }

}
