/*
 * Returns a music track's mini thumbnail for a MediaStore id through Utils.getMusicMiniThumbnail.
 */
package com.melrolia.filemanager.dao;

import android.content.ContentResolver;
import android.graphics.Bitmap;

import com.melrolia.filemanager.util.Utils;

public class MusicLoader implements Loadable<Bitmap> {

    @Override
    public Bitmap load(ContentResolver cr, long id) {
        return Utils.getMusicMiniThumbnail(cr, id);
    }

}
