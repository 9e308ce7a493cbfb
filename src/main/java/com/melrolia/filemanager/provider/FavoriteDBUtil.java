/*
 * Wraps a content-provider table of favorite files. It holds the table's URIs, MIME types and
 * column names, plus static helpers that insert, query, update and delete rows through the
 * ContentResolver. Adding favorites first fills in file metadata: local files through
 * getRefreshFileInfo, which reads MediaStore's external files table, and cloud files through
 * getCloudFavoriteList, which reads the account's file URI. Each row is then keyed by favorite
 * type, favorite name and path, where type and name come from Utils for the selected storage item.
 * Deletes, existence checks and selection-based updates match on those three columns, while rename
 * and refresh helpers address one row by appending its _id to CONTENT_URI.
 */
package com.melrolia.filemanager.provider;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2v.CloudStorageColumnInfo;
import com.melrolia.cloudclient.FolderInfo;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.CustomFragment;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.mimetype.MimeTypeMap;
import com.melrolia.filemanager.myfavorite.Favorite;
import com.melrolia.filemanager.myfavorite.FavoriteItem;
import com.melrolia.filemanager.myfavorite.FavoriteService;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static members. The nested MyFavorite class carries the table contract and the row
 * helpers, and the outer methods supply the metadata lookups those helpers call before inserting.
 */
public class FavoriteDBUtil {
    /**
     * Log tag shared by most Log calls in this class; a few calls use their own literal tags
     * instead.
     */
    private static final String TAG = "favorite";
    /**
     * Every URI in this class is built from this authority. A resolver call reaches the favorites
     * provider only if the provider registers this same authority.
     */
    public static final String AUTHORITY = "com.melrolia.filemanager.myfavorite";
    //The URL scheme part for content URI
    private static final String SCHEME = "content://";
    
    /**
     * Table contract for the favorites table. It inherits _ID and _COUNT from BaseColumns and adds
     * the remaining column names and the static helpers that read and write rows.
     */
    public static final class MyFavorite implements android.provider.BaseColumns {

        public static final String TABLE_NAME = "myfavorite";

        /**
         * Shared by the directory URI and the id base URI, so both address the same table name.
         */
        private static final String PATH_MYFAVORITE = "/" + TABLE_NAME;
        // content://<authority>/myfavorite
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_MYFAVORITE);
        // "content://<authority>/myfavorite/"
        private static final String PATH_MYFAVORITE_ID = PATH_MYFAVORITE  +"/";
        //content://<authority>/myfavorite/
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY +  PATH_MYFAVORITE_ID);
        //content://<authority>/myfavorite//#
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY +  PATH_MYFAVORITE_ID + "/" + "#");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * myfavorite.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.google.myfavorite";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
         * myfavorite.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.google.myfavorites";

        /**
         * FAVORITE_NAME and FAVORITE_TYPE copy FavoriteInfo's non-final static strings when this
         * class initializes. If those strings were changed later, these constants would keep the
         * values they copied.
         */
        public static final String FAVORITE_ID = BaseColumns._ID;
        public static final String FAVORITE_NAME = FavoriteInfo.favoriteName;
        public static final String FAVORITE_TYPE = FavoriteInfo.favoriteType;

        /**
         * The data stream for this file
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String DATA = "_data";

        /**
         * The size of the file in bytes
         * <P>
         * Type: INTEGER (long)
         * </P>
         */
        public static final String SIZE = "_size";

        /**
         * The display name of the file
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String DISPLAY_NAME = "_display_name";

        /**
         * The parent folder id
         * <P>
         * Type: INTEGER (long)
         * </P>
         */
        public static final String PARENT = "parent";

        /**
         * The format of the object.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String FORMAT = "format";

        /**
         * The MIME type of the file
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String MIME_TYPE = "mime_type";

        /**
         * The id of the file
         */
        public static final String FILE_ID = "file_id";

        /**
         * The media type of the file
         */
        public static final String MEDIA_TYPE = "media_type";

        /**
         * The date the file was last modified.
         * <P>
         * Type: INTEGER (long)
         * </P>
         */
        public static final String DATE_MODIFIED = "date_modified";

        /**
         * Codes for how much of a selection an add operation stored: none, some or all of the
         * selected files.
         */
        public static final int FAVORITE_ADDED_NONE = 0;
        public static final int FAVORITE_ADDED_SOME = 1;
        public static final int FAVORITE_ADDED_ALL = 2;
        public static final int EVENTTYPE_ID_PATH_POSITION = 1;
        
        /**
         * Every insert in this class writes TITLE_TYPE from mTitle and ISEXISTS as 1.
         * updateFavoriteInfo later rewrites ISEXISTS, and getFilePathArrayByIDFromFavorite returns
         * only rows where it is 1.
         */
        public static final String TITLE_TYPE = "title";
        public static final String ISEXISTS = "is_exists";

        /**
         * Inserts one row per file for the storage item. An empty list shows a generic error toast
         * and inserts nothing. Local files are refreshed from MediaStore before insert, and cloud
         * files are re-read from the cloud provider by path and skipped when that lookup finds
         * nothing. A storage type that is neither local nor cloud falls through both branches and
         * inserts nothing.
         */
        public static void addToFavorite(Context context, SpinnerListItem item, ArrayList<FihFile> fileList) {
            if (fileList.size() == 0) {
                Toast.makeText(context, R.string.fih_file_browser_error_gen_operation, Toast.LENGTH_SHORT).show();
                return;
            }
            Uri insertUri = CONTENT_URI;
            // One ContentValues object is reused for every file. Each pass puts the same thirteen
            // keys again, so no value from the previous file survives into the next insert.
            ContentValues values = new ContentValues();
            // Type and name depend only on item, so every row inserted by one call shares them.
            String favoriteType = Utils.getFavoriteType(item);
            String favoriteName = Utils.getFavoriteName(item);
            if (item.type == StorageType.TYPE_LOCAL) {
                for (FihFile fihfilelocal : fileList) {
                    // getRefreshFileInfo changes and returns the same object. It fills id, format,
                    // title, media type and MIME type when the file is not a folder and its id is
                    // still 0.
                    FihFile refreshfihfile = getRefreshFileInfo(context, fihfilelocal);
                    values.put(FAVORITE_NAME, favoriteName);
                    values.put(FAVORITE_TYPE, favoriteType);
                    values.put(FILE_ID, Long.valueOf(refreshfihfile.mCustFileColumns.mFileID));
                    values.put(DATA, refreshfihfile.mPath);
                    // Local rows always store parent 0. Cloud rows below store the record's real
                    // parent id.
                    values.put(PARENT, Integer.valueOf(0));
                    values.put(SIZE, Long.valueOf(refreshfihfile.mSize));
                    values.put(FORMAT, Integer.valueOf(refreshfihfile.mCustFileColumns.mFormat));
                    values.put(MIME_TYPE, refreshfihfile.mCustFileColumns.mMIMEType);
                    values.put(DISPLAY_NAME, refreshfihfile.mName);
                    values.put(DATE_MODIFIED, Long.valueOf(refreshfihfile.mModified));
                    values.put(MEDIA_TYPE, Integer.valueOf(refreshfihfile.mCustFileColumns.mMediaType));
                    values.put(TITLE_TYPE, refreshfihfile.mCustFileColumns.mTitle);
                    values.put(ISEXISTS, Integer.valueOf(1));
                    // Only SQLiteConstraintException is caught here. It is logged and the loop
                    // goes on with the next file, while any other exception from insert leaves the
                    // method and skips the remaining files.
                    try {
                        context.getContentResolver().insert(insertUri, values);
                    } catch (SQLiteConstraintException e) {
                        Log.d(TAG, "e: " + e.getMessage().toString());
                    }
                    // Notifies once per file, so a list of three files sends three change
                    // notifications on CONTENT_URI.
                    context.getContentResolver().notifyChange(insertUri, null);
                }
            } else if (item.type == StorageType.TYPE_CLOUD) {
                // The cloud branch requires an Activity; any other Context makes this cast throw
                // ClassCastException.
                WeakReference<Activity> mRefActivity = new WeakReference<Activity>((Activity) context);
                for (FihFile fihfilecloud : fileList) {
                    // Only the path of the incoming object is used. getCloudFavoriteList matches
                    // it against the provider's _data column, and the loop variable is then
                    // replaced by the freshly built record.
                    String path = fihfilecloud.mPath;
                    fihfilecloud = getCloudFavoriteList(mRefActivity, item, path);
                    if (fihfilecloud == null) {
                        continue;
                    }
                    values.put(FAVORITE_NAME, favoriteName);
                    values.put(FAVORITE_TYPE, favoriteType);
                    // Cloud rows store the cloud record id and parent id, where local rows store
                    // the MediaStore id and 0.
                    values.put(FILE_ID, Long.valueOf(fihfilecloud.mID));
                    values.put(DATA, fihfilecloud.mPath);
                    values.put(PARENT, Long.valueOf(fihfilecloud.mPID));
                    values.put(SIZE, Long.valueOf(fihfilecloud.mSize));
                    values.put(FORMAT, Integer.valueOf(fihfilecloud.mCustFileColumns.mFormat));
                    values.put(MIME_TYPE, fihfilecloud.mCustFileColumns.mMIMEType);
                    values.put(DISPLAY_NAME, fihfilecloud.mName);
                    values.put(DATE_MODIFIED, Long.valueOf(fihfilecloud.mModified));
                    values.put(MEDIA_TYPE, Integer.valueOf(fihfilecloud.mCustFileColumns.mMediaType));
                    values.put(TITLE_TYPE, fihfilecloud.mCustFileColumns.mTitle);
                    values.put(ISEXISTS, Integer.valueOf(1));
                    try {
                        context.getContentResolver().insert(insertUri, values);
                    } catch (SQLiteConstraintException e) {
                        Log.d(TAG, "e: " + e.getMessage().toString());
                    }
                    context.getContentResolver().notifyChange(insertUri, null);
                }
            }
        }

        /**
         * Performs the same inserts as addToFavorite. It also counts in existsNum how many files
         * already had a matching favorite row before their own insert, using isExitsInFavorite.
         */
        public static void addToFavoriteMenu(Context context, SpinnerListItem item, ArrayList<FihFile> fileList) {
            if (fileList.size() == 0) {
                Toast.makeText(context, R.string.fih_file_browser_error_gen_operation, Toast.LENGTH_SHORT).show();
                return;
            }
            Uri insertUri = CONTENT_URI;
            ContentValues values = new ContentValues();
            String favoriteType = Utils.getFavoriteType(item);
            String favoriteName = Utils.getFavoriteName(item);
            int existsNum = 0;
            if (item.type == StorageType.TYPE_LOCAL) {
                for (FihFile fihfilelocal : fileList) {
                    FihFile refreshfihfile = getRefreshFileInfo(context, fihfilelocal);
                    // The check runs before the insert, so the row about to be written is not
                    // counted. The call also writes the item's favorite type and name into
                    // refreshfihfile's columns.
                    if (isExitsInFavorite(context, item, refreshfihfile)) {
                        existsNum++;
                    }
                    values.put(FAVORITE_NAME, favoriteName);
                    values.put(FAVORITE_TYPE, favoriteType);
                    values.put(FILE_ID, Long.valueOf(refreshfihfile.mCustFileColumns.mFileID));
                    values.put(DATA, refreshfihfile.mPath);
                    values.put(PARENT, Integer.valueOf(0));
                    values.put(SIZE, Long.valueOf(refreshfihfile.mSize));
                    values.put(FORMAT, Integer.valueOf(refreshfihfile.mCustFileColumns.mFormat));
                    values.put(MIME_TYPE, refreshfihfile.mCustFileColumns.mMIMEType);
                    values.put(DISPLAY_NAME, refreshfihfile.mName);
                    values.put(DATE_MODIFIED, Long.valueOf(refreshfihfile.mModified));
                    values.put(MEDIA_TYPE, Integer.valueOf(refreshfihfile.mCustFileColumns.mMediaType));
                    values.put(TITLE_TYPE, refreshfihfile.mCustFileColumns.mTitle);
                    values.put(ISEXISTS, Integer.valueOf(1));
                    try {
                        context.getContentResolver().insert(insertUri, values);
                    } catch (SQLiteConstraintException e) {
                        Log.d(TAG, "e: " + e.getMessage().toString());
                    }
                    context.getContentResolver().notifyChange(insertUri, null);
                }
            } else if (item.type == StorageType.TYPE_CLOUD) {
                WeakReference<Activity> mRefActivity = new WeakReference<Activity>((Activity) context);
                for (FihFile fihfilecloud : fileList) {
                    String path = fihfilecloud.mPath;
                    fihfilecloud = getCloudFavoriteList(mRefActivity, item, path);
                    // A cloud path with no provider record is skipped before the existence check,
                    // so it is neither counted nor inserted.
                    if (fihfilecloud == null) {
                        continue;
                    }
                    if (isExitsInFavorite(context, item, fihfilecloud)) {
                        existsNum++;
                    }
                    values.put(FAVORITE_NAME, favoriteName);
                    values.put(FAVORITE_TYPE, favoriteType);
                    values.put(FILE_ID, Long.valueOf(fihfilecloud.mID));
                    values.put(DATA, fihfilecloud.mPath);
                    values.put(PARENT, Long.valueOf(fihfilecloud.mPID));
                    values.put(SIZE, Long.valueOf(fihfilecloud.mSize));
                    values.put(FORMAT, Integer.valueOf(fihfilecloud.mCustFileColumns.mFormat));
                    values.put(MIME_TYPE, fihfilecloud.mCustFileColumns.mMIMEType);
                    values.put(DISPLAY_NAME, fihfilecloud.mName);
                    values.put(DATE_MODIFIED, Long.valueOf(fihfilecloud.mModified));
                    values.put(MEDIA_TYPE, Integer.valueOf(fihfilecloud.mCustFileColumns.mMediaType));
                    values.put(TITLE_TYPE, fihfilecloud.mCustFileColumns.mTitle);
                    values.put(ISEXISTS, Integer.valueOf(1));
                    try {
                        context.getContentResolver().insert(insertUri, values);
                    } catch (SQLiteConstraintException e) {
                        Log.d(TAG, "e: " + e.getMessage().toString());
                    }
                    context.getContentResolver().notifyChange(insertUri, null);
                }
            }
        }

        /**
         * Picks a toast text from the list size and the two counts, always naming the first file,
         * so fileList must hold at least one entry. For a single file, existsNumber 1 picks the
         * exists text and any other value picks the added text. For several files, existsNumber 0
         * picks the added-more text. Otherwise addnumber 0 or 1 picks the one-added text and 2 or
         * more the many-added text. Example: three files with existsNumber 1 and addnumber 2 reach
         * the last branch.
         */
        public static void showMenuFavoriteAddTip(Context context, ArrayList<FihFile> fileList, int addnumber,
                int existsNumber) {
            String toastMessage;
            if (fileList.size() == 1) {
                if (existsNumber == 1) {
                    toastMessage = context.getResources().getString(
                            R.string.fih_favorite_select_add_tip_exists_one, fileList.get(0).mName);
                } else {
                    toastMessage = context.getResources().getString(
                            R.string.fih_favorite_menu_add_tip_added_one, fileList.get(0).mName);
                }
            } else if (existsNumber == 0) {
                toastMessage = context.getResources().getString(
                        R.string.fih_favorite_menu_add_tip_added_more, fileList.get(0).mName,
                        Integer.valueOf(addnumber));
            } else if (addnumber <= 1) {
                toastMessage = context.getResources().getString(
                        R.string.fih_favorite_menu_add_one_tip_exists_more, fileList.get(0).mName,
                        Integer.valueOf(addnumber));
            } else {
                toastMessage = context.getResources().getString(
                        R.string.fih_favorite_menu_add_tip_exists_more, fileList.get(0).mName,
                        Integer.valueOf(addnumber));
            }
            ToastUtil.showToast(context, toastMessage);
        }

        /**
         * Deletes one row per file, matching favorite name, favorite type and path. Name and type
         * are read from each file's mCustFileColumns, so they must already be set, as
         * isExitsInFavorite does, or no row will match.
         */
        public static void RemoveFromFavorite(Context context, Handler handler, SpinnerListItem item,
                ArrayList<FihFile> fileList) {
            Uri delUri = CONTENT_URI;
            String where = FAVORITE_NAME + " = ? and " + FAVORITE_TYPE + " = ? and " + DATA + " = ? ";
            for (FihFile fihfile : fileList) {
                String[] selectionArgs = new String[] { fihfile.mCustFileColumns.mFavoriteName,
                        fihfile.mCustFileColumns.mFavoriteType, fihfile.mPath };
                if (delUri != null) {
                    int isSuccess = context.getContentResolver().delete(delUri, where, selectionArgs);
                    Log.d(TAG, "delete: isSuccess" + isSuccess);
                }
            }
            // A single notification follows all the deletes, unlike the add methods, which notify
            // after each file.
            context.getContentResolver().notifyChange(delUri, null);
        }

        /**
         * Same delete as RemoveFromFavorite, but the name, type and path come from the view
         * holders, so no FihFile needs to be built first.
         */
        public static void RemoveFromFavoriteCus(Activity activity, SpinnerListItem item,
                ArrayList<CustomFragment.ViewHolder> holders) {
            Uri delUri = CONTENT_URI;
            String where = FAVORITE_NAME + " = ? and " + FAVORITE_TYPE + " = ? and " + DATA + " = ? ";
            for (CustomFragment.ViewHolder holder : holders) {
                String[] selectionArgs = new String[] { holder.fName, holder.fType, holder.strPath };
                if (delUri != null) {
                    int isSuccess = activity.getContentResolver().delete(delUri, where, selectionArgs);
                    Log.d(TAG, "delete: isSuccess" + isSuccess);
                }
            }
            activity.getContentResolver().notifyChange(delUri, null);
        }

        /**
         * Returns true only when exactly one row matches type, name and path. Zero rows, two or
         * more rows, or a failed query all return false. As a side effect, it stores the item's
         * favorite type and name into fihfile.mCustFileColumns, which RemoveFromFavorite reads
         * later.
         */
        public static boolean isExitsInFavorite(Context context, SpinnerListItem item, FihFile fihfile) {
            Uri queryUri = CONTENT_URI;
            String selection = FAVORITE_TYPE + " = ? and " + FAVORITE_NAME + " = ? and " + DATA + " = ? ";
            fihfile.mCustFileColumns.mFavoriteType = Utils.getFavoriteType(item);
            fihfile.mCustFileColumns.mFavoriteName = Utils.getFavoriteName(item);
            String[] selectionArgs = new String[] { fihfile.mCustFileColumns.mFavoriteType,
                    fihfile.mCustFileColumns.mFavoriteName, fihfile.mPath };
            Cursor cursor = null;
            int count = 0;
            if (queryUri != null) {
                try {
                    cursor = context.getContentResolver().query(queryUri, null, selection, selectionArgs, null);
                } catch (Exception e) {
                    Log.d(TAG, "util: db is not exists...");
                }
            }
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
            return count == 1;
        }

        public static boolean doFavoriteRename(Context context, FihFile fihfile, String newdisplayname) {
            Uri favoritesUri = CONTENT_URI;
            long id = fihfile.mCustFileColumns.mFavoriteID;
            Uri favoriteuri = ContentUris.withAppendedId(favoritesUri, id);
            ContentValues values = new ContentValues();
            values.put(DISPLAY_NAME, newdisplayname);
            int issuccess = context.getContentResolver().update(favoriteuri, values, null, null);
            return issuccess == 1;
        }

        /**
         * Writes the existence flag for row id. When itemExist is 1, it also refreshes file id,
         * size and modification date. Any other value leaves those three columns as they were
         * stored. Returns the provider's updated-row count.
         */
        public static int updateFavoriteInfo(Context context, FavoriteService.CheckItem item, int id) {
            Uri favoritesUri = CONTENT_URI;
            Uri favoriteuri = ContentUris.withAppendedId(favoritesUri, id);
            ContentValues values = new ContentValues();
            values.put(ISEXISTS, Integer.valueOf(item.itemExist));
            if (item.itemExist == 1) {
                values.put(FILE_ID, Long.valueOf(item.itemId));
                values.put(SIZE, Long.valueOf(item.itemSize));
                values.put(DATE_MODIFIED, Long.valueOf(item.itemDateModified));
            }
            return context.getContentResolver().update(favoriteuri, values, null, null);
        }

        /**
         * Rewrites both the path and the favorite name of row id, with sdCardRootPath as the new
         * name. Name and path are two of the three columns the lookups above match on, so both
         * change together.
         */
        public static int updateFavoritePath(Context context, String path, String sdCardRootPath, int id) {
            Uri favoritesUri = CONTENT_URI;
            Uri favoriteuri = ContentUris.withAppendedId(favoritesUri, id);
            ContentValues values = new ContentValues();
            values.put(DATA, path);
            values.put(FAVORITE_NAME, sdCardRootPath);
            return context.getContentResolver().update(favoriteuri, values, null, null);
        }

        /**
         * Selects rows by type, by name and by DATA equal to mFID, then writes mFID into DATA and
         * DISPLAY_NAME. Returns the number of rows the provider reports updated.
         */
        public static int remaneUpdateFavoriteInfo(Context context, FavoriteItem fitem) {
            Uri favoritesUri = CONTENT_URI;
            String selection = FAVORITE_TYPE + " = ? and " + FAVORITE_NAME + " = ? and " + DATA + " = ? ";
            String[] selectionArgs = new String[] { fitem.mFType, fitem.mFName, fitem.mFID };
            ContentValues values = new ContentValues();
            values.put(DATA, fitem.mFID);
            values.put(DISPLAY_NAME, fitem.mFID);
            return context.getContentResolver().update(favoritesUri, values, selection, selectionArgs);
        }

        /**
         * Sets a new path and display name on row id and returns the provider's update count,
         * which is also logged.
         */
        public static int renameFavoriteInfo(Context context, long id, String newPath, String newName) {
            Uri favoritesUri = CONTENT_URI;
            Uri favoriteuri = ContentUris.withAppendedId(favoritesUri, id);
            ContentValues values = new ContentValues();
            values.put(DATA, newPath);
            values.put(DISPLAY_NAME, newName);
            int issuccess = context.getContentResolver().update(favoriteuri, values, null, null);
            Log.d("Cloudename", "issuccess: " + issuccess);
            return issuccess;
        }

        /**
         * fID must be decimal text: Long.valueOf runs before the try, so bad text throws
         * NumberFormatException out of this method. The third FavoriteItem value is the stored
         * path for local types and the stored file id as text for types starting with
         * com.melrolia.cloudagent2. Returns null when no row comes back or the type fits neither
         * prefix.
         */
        public static FavoriteItem getFileListCheckID(Context context, String fID) {
            Uri favoritesUri = CONTENT_URI;
            // Favorite DB in the system
            Uri favoriteuri = ContentUris.withAppendedId(favoritesUri, Long.valueOf(fID));
            FavoriteItem favoriteItem = null;
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = null;
            try {
                cursor = cr.query(favoriteuri, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // Walks every returned row and overwrites favoriteItem each time, so with
                        // several rows the last one wins.
                        while (!cursor.isAfterLast()) {
                            // Cursor returns valid values.
                            long id = cursor.getLong(cursor
                                .getColumnIndex(FILE_ID));
                            String path = cursor.getString(cursor
                                .getColumnIndex(DATA));
                            String type = cursor.getString(cursor
                                .getColumnIndex(FAVORITE_TYPE));
                            String name = cursor.getString(cursor
                                .getColumnIndex(FAVORITE_NAME));
                            // A null type throws here inside the try. The catch then logs it and
                            // whatever item was built so far, possibly null, is returned.
                            if(type.startsWith(Favorite.FAVORITE_TYPE_LOCAL)){
                                favoriteItem = new FavoriteItem(name, type, String.valueOf(path));
                            } else if(type.startsWith("com.melrolia.cloudagent2")) {
                                favoriteItem = new FavoriteItem(name, type, String.valueOf(id));
                            }
                            if (cursor.moveToNext()) {
                                continue;
                            } else {
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "cursor: " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return favoriteItem;
        }
        
        /**
         * Like getFileListCheckID but takes a numeric id and always uses the stored file id as the
         * third value, whatever the favorite type. Errors are swallowed without logging, and null
         * comes back when no row was read.
         */
        public static FavoriteItem getCustomCheckID(Context context, long fID) {
            Uri favoritesUri = CONTENT_URI;
            //Favorite DB in the system
            Uri favoriteuri = ContentUris.withAppendedId(favoritesUri, fID);
            FavoriteItem favoriteItem = null;
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = null;
            try {
                cursor = cr.query(favoriteuri, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            // Cursor returns valid values.
                            long id = cursor.getLong(cursor
                                .getColumnIndex(FILE_ID));
                            String type = cursor.getString(cursor
                                .getColumnIndex(FAVORITE_TYPE));
                            String name = cursor.getString(cursor
                                .getColumnIndex(FAVORITE_NAME));
                            favoriteItem = new FavoriteItem(name, type, String.valueOf(id));
                            if (cursor.moveToNext()) {
                                continue;
                            } else {
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // the item found so far is returned
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return favoriteItem;
        }

        /**
         * Delete entry for myfavorites
         */
        public static int deleteFavoriteInfo(Context context, String ftype, String fName) {
            // Removes every row of one type and name pair, whatever its path, and returns the
            // deleted count. The -1 is only a starting value; the delete result always replaces it
            // when delete returns. No change notification is sent here.
            int deleteFlag = -1;
            Uri deleteUri = CONTENT_URI;
            ContentResolver cr = context.getContentResolver();
            String where = FAVORITE_TYPE + " = ? and " + FAVORITE_NAME
                    + " = ? ";
            String[] selectionArgs = new String[] { ftype, fName };
            deleteFlag = cr.delete(deleteUri, where, selectionArgs);
            // Delete here
            Log.d("ming", "Favorite delete count is:" + deleteFlag);
            return deleteFlag;
        }

        /**
         * Query entry for myfavorites,if favorite is exist,return id. if null
         * or not exist, return 0
         */
        public static long getFavoriteColumnID(Context context, long id_path) {
            // Finds the _id of the row whose FILE_ID equals id_path. With several matches the last
            // row read wins, and no match or an error returns 0.
            Uri favoritesUri = CONTENT_URI;
            Cursor cursor = null;
            long ID = 0;
            String where = FILE_ID + " = ? ";
            String[] args = { String.valueOf(id_path) };
            try { 
                ContentResolver cr = context.getContentResolver();
                cursor = cr.query(favoritesUri, null, where, args, null);
                if (cursor != null) { 
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            ID = cursor.getLong(cursor.getColumnIndex(FAVORITE_ID));  
                            if (cursor.moveToNext()) {
                                continue;
                            } else {
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("favorite", "e:" + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return ID;

        }
        
        /**
         * Get the file paths of existing favorites with the given file ids
         */
        public static ArrayList<String> getFilePathArrayByIDFromFavorite(Context context, List<Long> root) {
            // Returns DATA for rows whose FILE_ID is in root and whose is_exists is 1, in the
            // order the provider returns them.
            ArrayList<String> pList = new ArrayList<String>();
            Uri FavoritesUri  = FavoriteDBUtil.MyFavorite.CONTENT_URI;
            // Builds a quoted, comma-separated list, so ids 4 and 9 give '4', '9'. The values are
            // Long, so each quoted part holds only digits and an optional minus sign.
            String valuelist = "";
            for (Long id : root) {
                if (valuelist == "") {
                    valuelist += "'" + id + "'";
                } else {
                    valuelist += ", " + "'" + id + "'";
                }
            }
            // The ids are written into the where clause itself, which is why the query passes null
            // selection arguments.
            String where = MyFavorite.FILE_ID + " In (" + valuelist + ") AND is_exists = 1 ";
            // Only DATA is requested, as it is the only column read back.
            String[] selection = { MyFavorite.DATA };
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(FavoritesUri, selection, where, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            String path = cursor.getString(cursor
                                .getColumnIndex(MyFavorite.DATA));
                            pList.add(path);
                            if (cursor.moveToNext()) {
                                continue;
                            } else {
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("favorite", "e:" + e);
            }  finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return pList;
        }
        
        /**
         * Maps file paths to _id values in the table behind ApksProvider.getContentUri(). A null
         * context, a null list or an empty list returns an empty result without querying. Result
         * order follows the provider, not the input, and paths with no row are simply absent.
         */
        public static ArrayList<Long> getAPKIDListByIDFromPath(Context context, ArrayList<String> id) {

            ArrayList<Long> result = new ArrayList<Long>();
            if (context == null || id == null || id.size() == 0) {
                return result;
            }
            String valuelist = "";
            for (String my : id) {
                if (valuelist == "") {
                    // sqlEscapeString wraps each path in single quotes and doubles any embedded
                    // quote, so /a/it's.apk becomes '/a/it''s.apk' and stays one literal inside
                    // the IN list.
                    valuelist += DatabaseUtils.sqlEscapeString(String.valueOf(my));
                } else {
                    valuelist += ", " + DatabaseUtils.sqlEscapeString(String.valueOf(my));
                }
            }
            String where = "path" + " In " + "(" + valuelist + ")";
            String projection[] = { "_id" };
            Cursor cursor = null;
            try {
                Uri uri = ApksProvider.getContentUri();
                cursor = context.getContentResolver().query(uri, projection, where, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            long aid = cursor.getLong(cursor.getColumnIndex("_id"));
                            result.add(aid);
                            if (cursor.moveToNext()) {
                                continue;
                            } else {
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure is logged through MyLog, and the ids collected before it are still
                // returned.
                MyLog.custException(TAG,"",e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        }
        
    }
    
    //get global values
    public static final class FavoriteInfo {
        /**
         * These strings are the column names for favorite type and name, and MyFavorite's
         * constants copy them at initialization.
         */
        public static String favoriteType = "favoriteType";
        
        public static String favoriteName = "favoriteName";
    }
    
    /**
     * Fills MediaStore metadata into a local file that is not a folder and still has id 0, looking
     * it up in the external files table by exact path. A folder or a file with a known id skips
     * the lookup. Afterwards a MIME type is guaranteed, and the same object is returned.
     */
    public static FihFile getRefreshFileInfo(Context context,FihFile file){
        String mime_type = file.mCustFileColumns.mMIMEType;
        // get file info from the MediaStore files table
        if (!file.mIsFolder && file.mCustFileColumns.mFileID == 0 ) {
            Cursor accessmediadb = null;
            ContentResolver resolver = context.getContentResolver();
            // The path is placed in the where clause through Utils.getDBString rather than passed
            // as a selection argument.
            String where = MediaStore.MediaColumns.DATA + " = "
                    + Utils.getDBString(file.mPath);
            String[] selection = new String[] {
                    MediaStore.MediaColumns._ID,
                    MediaStore.Files.FileColumns.FORMAT,
                    MediaStore.MediaColumns.TITLE,
                    MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.MediaColumns.MIME_TYPE };

            // Query errors are swallowed, and the file keeps whatever values it had before the
            // call.
            try {

                Uri tempUri = MediaStore.Files.getContentUri("external");
                accessmediadb = resolver.query(tempUri, selection, where,
                        null, null);
                // Only the first matching row is read. With no match, the file's fields stay
                // unchanged and its id stays 0.
                if ((accessmediadb != null) && (accessmediadb.moveToFirst())) {

                    file.mCustFileColumns.mFileID = accessmediadb
                            .getInt(accessmediadb
                                    .getColumnIndex(MediaStore.MediaColumns._ID));
                    file.mCustFileColumns.mFormat = accessmediadb
                            .getInt(accessmediadb
                                    .getColumnIndex(MediaStore.Files.FileColumns.FORMAT));
                    file.mCustFileColumns.mTitle = accessmediadb
                            .getString(accessmediadb
                                    .getColumnIndex(MediaStore.MediaColumns.TITLE));
                    file.mCustFileColumns.mMediaType = accessmediadb
                            .getInt(accessmediadb
                                    .getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
                    file.mCustFileColumns.mMIMEType = accessmediadb
                            .getString(accessmediadb
                                    .getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
                }
            } catch (Exception e) {
            } finally {
                if (accessmediadb != null) {
                    accessmediadb.close();
                }
            }

            
        }
        // set MIME type
        if (file.mCustFileColumns.mMIMEType == null) {
            String mimetype = MimeTypeMap.getSingleton()
                    .getMimeTypeFromPath(file.mPath);
            if (mimetype != null) {
                file.mCustFileColumns.mMIMEType = mimetype;
            } else {
                file.mCustFileColumns.mMIMEType = "*/*";
            }
        }
        return file;
    }
    /**
     * Looks up cloud records whose _data equals id in the account's file URI and builds a FihFile
     * from the last one read. A null id becomes "0". Text that does not parse as an int leaves
     * longid 0, so the query still runs, as with "/docs/a.pdf". Only a parsable negative number
     * such as "-1" skips the query. Null is returned when the activity reference is null or
     * cleared, or when no row matches.
     */
    public static FihFile getCloudFavoriteList(WeakReference<Activity> mRefActivity,SpinnerListItem item ,String id) {
        FihFile file = null;

        if (null == id) {
            id = "0";
        }

        long longid = 0;
        try {
            longid = Integer.parseInt(id);
        } catch (NumberFormatException e) {
        }

        CloudAccountInfo cloudAccountInfo = item.cloudAccountInfo;
        // The URI is read before the activity check, so item.cloudAccountInfo must be non-null
        // even on calls that end up returning null.
        Uri uri = cloudAccountInfo.getFileUri();

        Activity ac =null;
        if(mRefActivity == null){
            return file;
        }else{
            ac = mRefActivity.get();
            if(ac == null){
                return file;
            }
        }
        
        if (longid >= 0) {
            // id goes in as a selection argument, so the provider's _data column is compared with
            // the caller's text exactly.
            Cursor cursor = ac.getContentResolver().query(uri,
                    CloudStorageColumnInfo.CloudFile_Projection,
                    "_data = ?", new String[] {
                        id
                    }, null);

            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    // Each row builds a fresh FolderInfo and FihFile, so with several rows only
                    // the last is returned.
                    while (!cursor.isAfterLast()) {
                        // set file info
                        FolderInfo info = new FolderInfo();

                        info.recordid = cursor.getInt(cursor
                                .getColumnIndex("_id"));
                        info.strFullPathName = cursor.getString(cursor
                                .getColumnIndex("_data"));
                        long pid = cursor.getLong(cursor
                                .getColumnIndex("parent"));
                        // The parent id is read as long but narrowed to int for FolderInfo, while
                        // addToFavorite later stores it back as a long.
                        info.pid = (int) pid;
                        info.size = cursor.getLong(cursor
                                .getColumnIndex("_size"));
                        int format = cursor.getInt(cursor
                                .getColumnIndex("format"));
                        String mime_type = cursor
                                .getString(cursor
                                        .getColumnIndex("mime_type"));
                        if (mime_type == null) {
                            info.mimetype = "*/*";
                        } else {
                            info.mimetype = mime_type;
                        }
                        info.name = cursor
                                .getString(cursor
                                        .getColumnIndex("_display_name"));
                        info.strLastModifyTime = cursor
                                .getString(cursor
                                        .getColumnIndex("date_modified"));
                        // MTP association format with MIME folder/disk marks a disk, association
                        // alone a folder, and any other format a file.
                        if ((format == MtpConstants.FORMAT_ASSOCIATION) && "folder/disk".equals(mime_type)) {
                            info.type = FolderInfo.CloudFileType.Disk_Type;
                        } else if (format == MtpConstants.FORMAT_ASSOCIATION) {
                            info.type = FolderInfo.CloudFileType.Foler_Type;
                        } else {
                            info.type = FolderInfo.CloudFileType.File_Type;
                        }
                        // The FihFile is built from the FolderInfo, and media type, MIME type and
                        // format are then set on its columns directly.
                        file = new FihFile(info);
                        file.mCustFileColumns.mMediaType = cursor
                                .getInt(cursor
                                        .getColumnIndex("media_type"));
                        file.mCustFileColumns.mMIMEType = info.mimetype;
                        file.mCustFileColumns.mFormat = format;
                        if (cursor.moveToNext()) {
                            continue;
                        } else {
                            break;
                        }
                    }
                }
                // Reached only when the query returned a cursor; a null cursor leaves file null.
                cursor.close();
            }
        }
        return file;
    }

    /**
     * Turns selected view holders into FihFile objects for the item's storage type. Local holders
     * become java.io.File wrappers refreshed from MediaStore. Cloud holders are looked up by path
     * and dropped when not found. A null item or any other storage type gives an empty list.
     */
    public static ArrayList<FihFile> getFihfileCus(Activity activity,
            SpinnerListItem item, ArrayList<CustomFragment.ViewHolder> mSelectedElements){
        ArrayList<FihFile> fihfilelist = new ArrayList<FihFile>();
        if(item != null){
            FihFile fihfile;
            if (item.type == StorageType.TYPE_LOCAL) {
                for (CustomFragment.ViewHolder holder : mSelectedElements) {
                    File file = new File(holder.strPath);
                    fihfile = new FihFile(file);
                    fihfile = getRefreshFileInfo(activity, fihfile);
                    fihfilelist.add(fihfile);
                }
            } else if (item.type == StorageType.TYPE_CLOUD) {
                for (CustomFragment.ViewHolder holder : mSelectedElements) {
                    // Each pass wraps the same activity in a new WeakReference, because
                    // getCloudFavoriteList takes its activity that way.
                    WeakReference<Activity> mRefActivity = new WeakReference<Activity>(
                            activity);
                    fihfile = getCloudFavoriteList(mRefActivity, item, holder.strPath);
                    if (fihfile != null) {
                        fihfilelist.add(fihfile);
                    }
                }
            }
        }
        return fihfilelist;
    }
}
