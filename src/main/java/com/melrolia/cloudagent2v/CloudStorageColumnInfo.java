/*
 * Names the MediaStore Files columns read for cloud file rows and fixes their order in a single
 * projection array.
 */
package com.melrolia.cloudagent2v;

import android.provider.MediaStore.Files;

public class CloudStorageColumnInfo {


    /**
     * Aliases of MediaStore.Files column names; TITLE_TYPE is the TITLE column despite its name.
     */
    public static interface CloudFileColumns {

        String ID = Files.FileColumns._ID;
        String DATA = Files.FileColumns.DATA;
        String PARENT = Files.FileColumns.PARENT;
        String SIZE = Files.FileColumns.SIZE;
        String FORMAT = Files.FileColumns.FORMAT;
        String MIME_TYPE = Files.FileColumns.MIME_TYPE;
        String DISPLAY_NAME = Files.FileColumns.DISPLAY_NAME;
        String DATE_MODIFIED = Files.FileColumns.DATE_MODIFIED;
        String MEDIA_TYPE = Files.FileColumns.MEDIA_TYPE;
        String TITLE_TYPE = Files.FileColumns.TITLE;

    }

    /**
     * Order matters: for a cursor queried with this projection, column indices follow the numbered
     * comments, so index 1 is DATA and index 6 is DISPLAY_NAME.
     */
    public final static String[] CloudFile_Projection = new String[]{
            /* 0 */CloudFileColumns.ID,
            /* 1 */CloudFileColumns.DATA,
            /* 2 */CloudFileColumns.PARENT,
            /* 3 */CloudFileColumns.SIZE,
            /* 4 */CloudFileColumns.FORMAT,
            /* 5 */CloudFileColumns.MIME_TYPE,
            /* 6 */CloudFileColumns.DISPLAY_NAME,
            /* 7 */CloudFileColumns.DATE_MODIFIED,
            /* 8 */CloudFileColumns.MEDIA_TYPE,
            /* 9 */CloudFileColumns.TITLE_TYPE};
}
