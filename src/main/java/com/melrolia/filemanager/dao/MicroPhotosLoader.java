/*
 * Loads an image's micro thumbnail by MediaStore id, then looks up the ORIENTATION stored for that
 * image and passes both to Utils.rotateBipmap.
 */
package com.melrolia.filemanager.dao;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;

public class MicroPhotosLoader implements Loadable<Bitmap> {

    @Override
    public Bitmap load(ContentResolver cr, long id) {
        MyLog.d("MicroPhotosLoader", "image loading id = " + id);
        Bitmap thumbnail = null;
        // The thumbnail is fetched before the query, and it is what gets passed on together with
        // the orientation.
        Bitmap picTemp = Utils.getMicroThumbnail(cr, id);

        String[] projection = new String[] {
                MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.ORIENTATION
        };
        String selection = BaseColumns._ID + "=?";
        String[] selectionArgs = {
                Long.toString(id)
        };

        Cursor cur = null;
        try {
            // Queries the external images table for the one row with this id, which is bound as a
            // selection argument.
            cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection,
                selectionArgs, null);
            if (cur != null && cur.moveToFirst()) {
                int orientationIdx = cur.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                // The orientation is read from the first row, and the result of Utils.rotateBipmap
                // becomes the return value.
                Integer orientation = cur.getInt(orientationIdx);
                thumbnail = Utils.rotateBipmap(picTemp, orientation);
            }

        } catch (UnsupportedOperationException e) {
            // If the query throws UnsupportedOperationException, thumbnail is still null, so null
            // is returned; the finally block still closes the cursor.
            return thumbnail;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return thumbnail;
    }
}
