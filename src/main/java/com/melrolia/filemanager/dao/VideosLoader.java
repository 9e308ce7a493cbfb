/*
 * Returns a video's mini thumbnail for a MediaStore id through Utils.getVideoMiniThumbnail.
 */
package com.melrolia.filemanager.dao;

import android.content.ContentResolver;
import android.graphics.Bitmap;

import com.melrolia.filemanager.util.Utils;

public class VideosLoader implements Loadable<Bitmap> {

    @Override
    public Bitmap load(ContentResolver cr, long id) {
        return Utils.getVideoMiniThumbnail(cr, id);
    }

}
