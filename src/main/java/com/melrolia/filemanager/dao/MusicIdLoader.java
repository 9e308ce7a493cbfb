/*
 * Reads a track's album id from the external audio table by track id, then loads artwork for it
 * through Utils.getArtwork.
 */
package com.melrolia.filemanager.dao;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Media;

import com.melrolia.filemanager.util.Utils;

/**
 * Loads the album artwork of a music track by its id.
 */
public class MusicIdLoader implements Loadable<Bitmap> {

    @Override
    public Bitmap load(ContentResolver cr, long id) {
        Bitmap bitmap = null;
        // The projection holds the id and album id, and the id is bound as a selection argument so
        // only that track's row can match.
        Cursor cur = cr.query(Media.EXTERNAL_CONTENT_URI,
                new String[] {
                        Media._ID, AudioColumns.ALBUM_ID
                },
                Media._ID + "=?", new String[] {
                        Long.toString(id)
                },
                null);
        try {
            int albumIdIdx = cur.getColumnIndex(AudioColumns.ALBUM_ID);
            // When no row matches, nothing is loaded and null is returned.
            if (cur.moveToFirst()) {
                long albumId = cur.getLong(albumIdIdx);
                // Both the track id and the album id are passed, with the flag set to true.
                bitmap = Utils.getArtwork(cr, id, albumId, true);
            }
        } finally {
            if (cur != null) {
                // The cursor is closed in finally even if getArtwork throws.
                cur.close();
            }
        }
        return bitmap;
    }
}
