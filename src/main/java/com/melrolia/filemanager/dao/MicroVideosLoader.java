/*
 * Returns a video's micro thumbnail for a MediaStore id by delegating to
 * Utils.getVideoMicroThumbnail.
 */
package com.melrolia.filemanager.dao;

import android.content.ContentResolver;
import android.graphics.Bitmap;

import com.melrolia.filemanager.util.Utils;

public class MicroVideosLoader implements Loadable<Bitmap> {
    @Override
    public Bitmap load(ContentResolver cr, long id) {
        return Utils.getVideoMicroThumbnail(cr, id);
    }

}
