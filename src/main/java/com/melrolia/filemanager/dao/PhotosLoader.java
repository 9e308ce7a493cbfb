/*
 * Returns an image's mini thumbnail for a MediaStore id through Utils.getMiniThumbnail.
 */
package com.melrolia.filemanager.dao;

import android.content.ContentResolver;
import android.graphics.Bitmap;

import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;

public class PhotosLoader implements Loadable<Bitmap> {
    private static final boolean DEBUG = true;
    private static final String TAG = "PhotosLoader";
    @Override
    public Bitmap load(ContentResolver cr, long id) {
        // The id is logged on every call before loading.
        MyLog.d(TAG, "image loading id = " + id);
        Bitmap thumbnail = Utils.getMiniThumbnail(cr, id);
        return thumbnail;
    }
}
