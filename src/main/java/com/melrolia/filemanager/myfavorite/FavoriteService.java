/*
 * Background service that re-checks all stored favorites against the file system, MediaStore or
 * the matching cloud provider and writes the result back through MyFavorite. onCreate starts a
 * worker thread whose body is run, which calls checkFavorite; that walks each favorite row, hands
 * it to checkLocal or checkCloud, and records missing entries with a CheckItem of id -1 and exists
 * 0. During the same walk checkSdCardPath may rewrite old sdcard1 paths to the current removable
 * volume root, and updateSharedPreferenceValue collects whether the scan and each rewrite
 * succeeded. At the end that result is saved as a preference, observers of the favorites URI are
 * notified, and the service stops itself.
 */
package com.melrolia.filemanager.myfavorite;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.util.Log;

import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.data.LocalType;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.provider.FavoriteDBUtil.MyFavorite;
import com.melrolia.filemanager.util.PartialWakeLock;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;

import java.io.File;

public class FavoriteService extends Service implements Runnable {

    private static final String TAG = "FavoriteService";
    /**
     * Starts true and is cleared by a failed path rewrite or any scan exception; its final value
     * is saved as FAVORITE_UPDATE_SDCARD_PATH, so a false value makes the next run attempt the
     * sdcard1 rewrite again.
     */
    private boolean updateSharedPreferenceValue = true;

    @Override
    public void onCreate() {
        super.onCreate();
        // Service callbacks run on the main thread, so the provider queries and file checks run on
        // this separate thread instead.
        Thread thread = new Thread(null, this, FavoriteService.class
                .getSimpleName());
        thread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky: if the process is killed, the system does not recreate the service and the
        // scan is not resumed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Binding is not supported; the scan starts from onCreate alone.
        return null;
    }

    @Override
    public void run() {
        try {
            checkFavorite();

            // checkFavorite catches its own exceptions, so the wake lock is released once the scan
            // has finished.
            PartialWakeLock.newInstance(this).releaseWakeLock();
        } catch (Exception ex) {
            MyLog.custException(TAG, "", ex);
        } finally {
            // Stopping the service and clearing the app's scan flag happen even when the scan
            // throws.
            stopSelf();
            FileManagerApp.getApp().setScanFavoriteFlg(false);
        }
    }

    private void checkFavorite() {
        Cursor c = null;
        ContentResolver cr = getContentResolver();
        Uri favoriteUri = MyFavorite.CONTENT_URI;

        // The loop reads _id, type, name and _data by position 0 to 3, so this order must be kept;
        // is_exists is requested but not read here.
        String[] projection = new String[] { "_id",
                MyFavorite.FAVORITE_TYPE, MyFavorite.FAVORITE_NAME,
                "_data", "is_exists" };
        try {
            c = cr.query(favoriteUri, projection, null, null, null);

            if (c != null && c.moveToFirst()) {
                for (int i = 0; i < c.getCount(); i++) {
                    int FId = c.getInt(0);
                    String FType = c.getString(1);
                    String FName = c.getString(2);
                    String FPath = c.getString(3);
                    SpinnerListItem getCurrentItem = Utils.getCurrentItem(FType,
                            FName);
                    // A null item means no current storage matches this type and name; the else-if
                    // branches below then decide by the type string alone.
                    if (getCurrentItem != null) {
                        if (getCurrentItem.type == StorageType.TYPE_LOCAL) {
                            CheckItem item;
                            // A missing file is recorded with id -1 and exists 0 without querying
                            // MediaStore.
                            if (!new File(FPath).exists()) {
                                item = new CheckItem(-1, 0, 0, 0);
                                MyFavorite.updateFavoriteInfo(this, item, FId);
                            } else {
                                item = checkLocal(FType, FName, FPath);
                                // If the file exists but MediaStore has no row for it, the stored
                                // info is left as it was.
                                if (item.itemExist == 1) {
                                    MyFavorite.updateFavoriteInfo(this, item, FId);
                                }
                            }
                        } else if (getCurrentItem.type == StorageType.TYPE_CLOUD) {
                            CheckItem item = checkCloud(getCurrentItem, FPath);
                            // Null comes from a null path or a failed query and leaves the row
                            // unchanged.
                            if (item != null) {
                                MyFavorite.updateFavoriteInfo(this, item, FId);
                            }
                        }
                    } else if (FType.equals(LocalType.TYPE_LOCAL_SD_CARD
                            .toString())
                            || FType.equals(LocalType.TYPE_LOCAL_USB.toString())) {
                        // SD card or USB favorites whose storage is not currently found are marked
                        // missing but kept in the table.
                        CheckItem item = new CheckItem(-1, 0, 0, 0);
                        MyFavorite.updateFavoriteInfo(this, item, FId);
                    } else if (FType.startsWith("com.melrolia.cloudagent2")) {
                        CheckItem item = new CheckItem(-1, 0, 0, 0);
                        MyFavorite.updateFavoriteInfo(this, item, FId);

                        // Cloud favorites whose type no longer resolves to a current item are
                        // marked missing and then deleted by type and name.
                        MyFavorite.deleteFavoriteInfo(this, FType, FName);
                    }
                    // Runs for every row, whichever branch was taken above.
                    checkSdCardPath(FPath, FId);
                    c.moveToNext();
                }
            }
        } catch (Exception ex) {
            // A scan failure keeps the saved preference false, so the path rewrite is retried on
            // the next run.
            updateSharedPreferenceValue = false;
            MyLog.custException(TAG, "", ex);
        } finally {
            Utils.setSharedPreferenceValue(this,
                    "FAVORITE_UPDATE_SDCARD_PATH",
                    updateSharedPreferenceValue);
            // Observers of the favorites URI are told to reload even if the scan stopped partway.
            getContentResolver().notifyChange(MyFavorite.CONTENT_URI,
                    null);
            if (c != null)
                c.close();
        }

    }

    private CheckItem checkLocal(String ftype, String fname, String fpath) {
        int flag = 0;
        // Looks the path up in the external MediaStore files table; a query error is only logged
        // and yields exists 0, the same as finding no matching row.
        Uri fileUri = MediaStore.Files.getContentUri("external");
        ContentResolver cr = getContentResolver();
        String[] proj = new String[] { MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_MODIFIED };
        String SelectionClause = "_data = ? ";
        String selectionArgs[] = new String[1];
        selectionArgs[0] = fpath;
        long id = 0;
        long size = 0;
        long modifiedDate = 0;
        Cursor existCursor = null;

        try {
            existCursor = cr.query(fileUri, proj, SelectionClause,
                    selectionArgs, null);

            if (existCursor != null && existCursor.moveToFirst()) {
                while (!existCursor.isAfterLast()) {
                    id = existCursor.getInt(existCursor
                            .getColumnIndex(MediaStore.MediaColumns._ID));
                    String path = existCursor.getString(existCursor
                            .getColumnIndex(MediaStore.MediaColumns.DATA));
                    size = existCursor.getLong(existCursor
                            .getColumnIndex(MediaStore.MediaColumns.SIZE));
                    modifiedDate = existCursor
                            .getLong(existCursor
                                    .getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED));
                    // The selection already filters on _data, so this check confirms the row
                    // before the loop stops with its values.
                    if (path.equals(fpath)) {
                        flag = 1;
                        break;
                    }
                    if (existCursor.moveToNext()) {
                        continue;
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, String.valueOf(e.getMessage()));
        } finally {
            if (existCursor != null) {
                existCursor.close();
            }
        }
        // MediaStore DATE_MODIFIED is in seconds; for example 1500000000 becomes 1500000000000
        // milliseconds.
        modifiedDate = modifiedDate * 1000;
        CheckItem item = new CheckItem(id, flag, size, modifiedDate);
        return item;
    }

    private CheckItem checkCloud(SpinnerListItem item, String fpath) {
        // Same lookup as checkLocal but against the account's own file URI, with the date passed
        // on without scaling.
        if (fpath == null) {
            return null;
        }
        if (item == null) {
            return null;
        }

        int flag = 0;
        Uri fileUri = null;
        CloudAccountInfo accountInfo = item.cloudAccountInfo;
        // Each cloud account supplies its own content URI, which is queried with the same
        // MediaStore column names.
        fileUri = accountInfo.getFileUri();

        ContentResolver cr = getContentResolver();
        String[] proj = new String[] { MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_MODIFIED };
        String SelectionClause = "_data = ? ";
        String selectionArgs[] = new String[1];
        selectionArgs[0] = fpath;
        long id = 0;
        long size = 0;
        long modifiedDate = 0;
        Cursor existCursor = null;

        try {
            existCursor = cr.query(fileUri, proj, SelectionClause,
                    selectionArgs, null);

            if (existCursor != null && existCursor.moveToFirst()) {
                while (!existCursor.isAfterLast()) {
                    id = existCursor.getInt(existCursor
                            .getColumnIndex(MediaStore.MediaColumns._ID));
                    String path = existCursor.getString(existCursor
                            .getColumnIndex(MediaStore.MediaColumns.DATA));
                    size = existCursor.getLong(existCursor
                            .getColumnIndex(MediaStore.MediaColumns.SIZE));
                    modifiedDate = existCursor
                            .getLong(existCursor
                                    .getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED));
                    if (path.equals(fpath)) {
                        flag = 1;
                        break;
                    }
                    if (existCursor.moveToNext()) {
                        continue;
                    }
                }
            }
        } catch (Exception e) {
            // Query failures return no item so the stored info is kept
            MyLog.custException(TAG, "", e);
            return null;
        } finally {
            if (existCursor != null) {
                existCursor.close();
            }
        }

        CheckItem returnitem = new CheckItem(id, flag, size, modifiedDate);
        return returnitem;
    }

    /**
     * Result of one check, handed to updateFavoriteInfo; itemExist is 1 when a matching row was
     * found and 0 otherwise, and itemId -1 marks a file known to be missing.
     */
    public class CheckItem {
        public int itemExist = 0;
        public long itemId;
        public long itemSize;
        public long itemDateModified;

        public CheckItem(long itemId, int itemExist, long itemSize,
                long itemDateModified) {
            this.itemId = itemId;
            this.itemExist = itemExist;
            this.itemSize = itemSize;
            this.itemDateModified = itemDateModified;
        }
    }

    // Update the path of the mounted SD card

    private String getSdCardRootPath() {
        // Returns the path of the first volume that is removable and has a UUID, or null when
        // there is none; this becomes the new prefix for old sdcard1 paths.
        StorageManager storage = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        StorageVolume[] volumeList = storage.getVolumeList();
        if (volumeList != null) {
            int num = volumeList.length;
            for (int i = 0; i < num; i++) {
                if (volumeList[i].isRemovable() && volumeList[i].getUuid() != null) {
                    return volumeList[i].getPath();
                }
            }
        }
        return null;
    }

    private void checkSdCardPath(String FPath, int FId) {
        if (Utils.getIsSDKVersionAboveMarshmallow()) {
            // Once a run has saved true, the rewrite is skipped on all later runs.
            if (!Utils.getSharedPreferenceValue(this,
                    "FAVORITE_UPDATE_SDCARD_PATH", false)) {
                if (FPath.startsWith("/storage/sdcard1")) {
                    String sdCardRootPath = getSdCardRootPath();
                    // Skipped when no removable volume is found or its root still contains the old
                    // prefix.
                    if (sdCardRootPath != null
                            && !sdCardRootPath.contains("/storage/sdcard1")) {
                        // Only the first occurrence is replaced, e.g. /storage/sdcard1/DCIM/a.jpg
                        // with root /storage/XXXX-XXXX becomes /storage/XXXX-XXXX/DCIM/a.jpg.
                        String path = FPath.replaceFirst("/storage/sdcard1",
                                sdCardRootPath);
                        int success = MyFavorite.updateFavoritePath(this, path,
                                sdCardRootPath, FId);

                        // Any result other than 1 counts as failure and clears the flag for this
                        // run, so the saved preference stays false.
                        boolean issuccess = success == 1 ? true : false;
                        updateSharedPreferenceValue = updateSharedPreferenceValue
                                && issuccess ? true : false;
                    }
                }
            }
        }
    }
}
