/*
 * Static helpers for the file manager's UI and data layers. Bitmaps for list thumbnails are built
 * from MediaStore rows: the file path is looked up by row id, checked against the application's
 * bitmap cache by path, modification time and length, and otherwise created, rotated and cached.
 * The image path depends on state set by initThumnailSize, which stores the target pixel size and
 * finds ThumbnailUtils.createImageThumbnail by reflection; until it runs, image thumbnail creation
 * yields null. Other helpers build escaped SQL LIKE clauses over file paths, check and correct
 * file names by the rules of the current storage, format sizes and durations, fill playlists, read
 * preferences and system state, and map storage list items to the type and name keys used by
 * favorites and recents.
 */
package com.melrolia.filemanager.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.melrolia.filemanager.FileListFragment;
import com.melrolia.filemanager.FileManagerMain;
import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.data.LocalType;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.mimetype.MimeTypeMap;
import com.melrolia.filemanager.myfavorite.Favorite;
import com.melrolia.filemanager.myfavorite.FavoriteItem;
import com.melrolia.filemanager.recent.RecentItem;
import com.melrolia.log.MyLog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The constructor is private, so helpers are reached through the class name; the static fields
 * below are shared by every caller in the process.
 */
public class Utils {

    private final static String TAG = "Utils";

    /**
     * Binary units used by formatSize: 1024, 1024 squared and 1024 cubed bytes.
     */
    public static final int KB_SIZE = 1024;

    public static final int MB_SIZE = 1048576;

    public static final int GB_SIZE = 1073741824;

    /**
     * Found once by initReflectValues and invoked as a static method; while it is null,
     * myCreateImageThumbnal has no source bitmap and returns null.
     */
    private static Method createImageThumbMethod = null;

    /**
     * Target thumbnail height and width in pixels, overwritten by initThumnailSize; a zero in
     * either one makes both thumbnail creators skip their resize step and return the platform
     * bitmap as is.
     */
    public static int mNeedHeightPX = 120;
    public static int mNeedWidthPX = 100;

    // The hidden micro target size, read by initReflectValues where the platform has it. The
    // thumbnail calls take a MediaStore kind instead: from API 29 they refuse anything else.
    private static int mThumbnailSize = 0;

    public static final int IMAGE_W_DIP = 64;

    public static final int IMAGE_H_DIP = 70;

    /**
     * Wildcard MIME type that matches any type.
     */
    public static final String UNKNOWN_TYPE = "*/*";

    /**
     * Can be called again to change the target size; the reflective lookup inside runs its body
     * only while the method handle is still null.
     */
    public static void initThumnailSize(int heightPx, int widthPx) {
        mNeedHeightPX = heightPx;
        mNeedWidthPX = widthPx;
        initReflectValues();

    }

    /**
     * Returns false whatever path is passed.
     */
    public static boolean isLowstorage(String path) {
        return false;

    }

    /**
     * Filled from default preferences by getSdCardUriPreferences and null until then or when
     * nothing is stored; setSdCardUriPreferences writes the preference but does not update this
     * field.
     */
    public static String SDCARD_URI = null;

    public static String SDCARD_URI_KEY = "SDCARDURI";

    /**
     * Scale of the two layered images relative to the whole folder cover in makeFolderCover.
     */
    public static final float N = 0.896f;

    /**
     * With no large bitmap the result is null; with only the large one it is that bitmap
     * center-cropped to the full size. With both, each is cropped to N of the size and layered, so
     * a 100 x 120 cover gets 89 x 107 layers (100 * 0.896 = 89.6 and 120 * 0.896 = 107.52, both
     * truncated). centerCrop recycles its inputs, so callers must not use large or small
     * afterwards.
     */
    public static Bitmap makeFolderCover(int width, int height, Bitmap large, Bitmap small) {
        Bitmap bitmap = null;

        if (large == null) {
            return null;
        } else if (small == null) {
            return centerCrop(width, height, large);
        }

        int w = (int) (width * N);
        int h = (int) (height * N);

        Bitmap large2 = centerCrop(w, h, large);
        Bitmap small2 = centerCrop(w, h, small);

        // create the icon with the second bitmap drawn over the first one.
        bitmap = createFolderIcon(width, height, large2, small2);

        // The front layer's pixels are already copied onto the cover, so it is released here.
        small2.recycle();

        return bitmap;
    }

    /**
     * The result is a new ARGB_8888 bitmap of the given size; the back image is drawn tilted and
     * nudged right by a random amount, the front one straight at the origin, and anything past the
     * edges is clipped. back and front stay owned by the caller.
     */
    public static Bitmap createFolderIcon(int width, int height, Bitmap back, Bitmap front) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setAntiAlias(true);
        Canvas c = new Canvas(b);

        // draw back bitmap
        Random mRand = new Random();
        // nextInt(6) yields 0 to 5, so the back layer moves right by up to five pixels,
        // differently on each call.
        int dx = mRand.nextInt(6);

        Matrix mat = new Matrix();
        // The pivot is the bottom-left corner of the back image, so the 5 degree tilt keeps that
        // corner in place and swings the rest of the image around it.
        mat.setRotate(5, 0, back.getHeight());

        mat.postTranslate(dx, 0);

        c.drawBitmap(back, mat, p);

        // draw front bitmap
        c.drawBitmap(front, 0, 0, p);

        return b;
    }

    /**
     * Crops the centre of input to the target aspect ratio, then scales to exactly width x height.
     * The ratio test uses integer math: a 400 x 300 input for a 100 x 120 target gives 400 * 120 /
     * 300 = 160 > 100, so toW = 300 * 100 / 120 = 250 and the crop is 250 x 300 starting at x =
     * 75. The input height must be positive, and because of truncation, nearly equal ratios are
     * scaled without a crop.
     */
    public static Bitmap centerCrop(int width, int height, Bitmap input) {
        if (input == null) {
            return null;
        }

        Bitmap bitmap = null;

        int w = input.getWidth();
        int h = input.getHeight();

        // Input is relatively wider than the target: keep full height and take a centred strip of
        // width toW.
        if (w * height / h > width) {
            int toW = (h * width) / height;
            input = Bitmap.createBitmap(input, (w - toW) / 2, 0, toW, h);
        } else if (w * height / h < width) {
            int toH = (w * height) / width;
            input = Bitmap.createBitmap(input, 0, (h - toH) / 2, w, toH);
        }

        // No filtering is applied while scaling; when the size already matches, the platform can
        // return the same object, which the identity check below handles.
        bitmap = Bitmap.createScaledBitmap(input, width, height, false);

        // The input is recycled unless it is returned as the result, including the caller's
        // bitmap when no crop was needed.
        // Callers must not use the bitmap they passed in after this call.
        if (bitmap != input) {
            input.recycle();
        }

        return bitmap;
    }

    /**
     * Null or zero degrees return origin itself, untouched and not recycled. Any other angle
     * returns a new filtered bitmap and recycles origin; 90 degrees turns a 100 x 120 bitmap into
     * 120 x 100.
     */
    public static Bitmap rotateBipmap(Bitmap origin, Integer degrees) {
        if (origin == null) {
            return null;
        }
        if (degrees == null) {
            return origin;
        }
        if (degrees.intValue() == 0) {
            return origin;
        }

        int w = origin.getWidth();
        int h = origin.getHeight();

        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        Bitmap bmp = Bitmap.createBitmap(origin, 0, 0, w, h, matrix, true);

        origin.recycle();

        return bmp;
    }

    /**
     * True only when the scanner URI yields exactly one row and its volume is "external"; a null
     * cursor or any other row count gives false.
     */
    public static boolean isMediaScannerScanning(ContentResolver cr) {
        boolean result = false;
        Cursor cursor = query(cr, MediaStore.getMediaScannerUri(), new String[] {
            MediaStore.MEDIA_SCANNER_VOLUME
        }, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                result = "external".equals(cursor.getString(0));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Returns null for a null resolver or when the provider throws UnsupportedOperationException,
     * so every caller must null-check the cursor.
     */
    private static Cursor query(ContentResolver resolver, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        try {
            if (resolver != null) {
                cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
            }
        } catch (UnsupportedOperationException ex) {
        }
        return cursor;
    }

    private Utils() {
    }

    /**
     * The URI must end in a numeric row id, for example a URI ending in /42 looks up row 42; any
     * other last segment makes Long.parseLong throw.
     */
    public static Bitmap getPhotoMiniThumbnailByUri(ContentResolver cr, Uri url) {
        Bitmap bitmap = null;

        long id = Long.parseLong(url.getLastPathSegment());

        bitmap = getMiniThumbnail(cr, id);

        return bitmap;
    }

    public static Bitmap getMiniThumbnail(ContentResolver cr, long id) {
        return getImageThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    public static Bitmap getMicroThumbnail(ContentResolver cr, long id) {
        return getImageThumbnail(cr, id, MediaStore.Images.Thumbnails.MICRO_KIND);
    }

    /**
     * Reads the path and orientation of the external files row with this id. A cache hit keyed by
     * path, modification time and length is returned at once, so an edited file misses the cache.
     * Otherwise the thumbnail is created, rotated by the stored orientation and cached. The result
     * is null when the row is missing, creation fails or an exception is logged; the cursor is
     * closed in finally even on the early returns.
     */
    public static Bitmap getImageThumbnail(ContentResolver cr, long id, int kind) {

        Bitmap bitmap = null;

        String[] IMAGE_THUMBNAIL_PROJECTION = {
                MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.ORIENTATION
        };

        Uri uri = MediaStore.Files.getContentUri("external");
        Cursor c = null;
        // The id is a long, so placing it in a quoted literal needs no escaping.
        String where = MediaStore.Files.FileColumns._ID + " = '" + id + "'";

        try {

            c = cr.query(uri, IMAGE_THUMBNAIL_PROJECTION, where, null, null);

            if (c != null && c.moveToFirst()) {
                String _path = c.getString(c.getColumnIndex(MediaStore.Files.FileColumns.DATA));

                // Without the application object, both the cache read and the cache write are
                // skipped and the thumbnail is rebuilt on each call.
                FileManagerApp mAP = FileManagerMain.getFileManagerAP();
                if (null != mAP) {
                    bitmap = mAP.getBitmapFromCache(_path, new File(_path).lastModified(),
                            new File(_path).length());
                    if (null != bitmap) {
                        return bitmap;
                    }
                }

                if (null != _path) {
                    Bitmap tmpBitmap = myCreateImageThumbnal(_path);
                    if (null == tmpBitmap) {
                        return bitmap;
                    }
                    if (null != tmpBitmap) {
                        // Orientation is stored in degrees; rotateBipmap returns the bitmap
                        // unchanged for 0.
                        Integer degrees = c.getInt(c
                                .getColumnIndex(MediaStore.Files.FileColumns.ORIENTATION));
                        bitmap = rotateBipmap(tmpBitmap, degrees);
                    }

                    if (bitmap == null) {
                        return bitmap;
                    }
                    // The rotated bitmap is cached, so later hits need no rotation.
                    if (null != bitmap && null != mAP) {
                        mAP.AddBitmap2Cache(_path, bitmap, new File(_path).lastModified(),
                                new File(_path).length());
                    }

                }
            }
        } catch (Exception e) {
            MyLog.custException(TAG, "", e);
        } finally {
            if (c != null)
                c.close();
        }

        return bitmap;
    }

    public static Bitmap getVideoMicroThumbnail(ContentResolver cr, long id) {
        return getVideoThumbnail(cr, id, MediaStore.Video.Thumbnails.MICRO_KIND);
    }

    public static Bitmap getVideoMiniThumbnail(ContentResolver cr, long id) {
        return getVideoThumbnail(cr, id, MediaStore.Video.Thumbnails.MINI_KIND);
    }

    /**
     * Same lookup and cache flow as getImageThumbnail without the orientation step: path by row
     * id, cache check by path, modification time and length, then creation through
     * myCreateVideoThumbnial and a cache write. Null when no row matches or creation fails; errors
     * are logged and give the value built so far.
     */
    public static Bitmap getVideoThumbnail(ContentResolver cr, long id, int kind) {

        Bitmap bitmap = null;

        FileManagerApp mAP = FileManagerMain.getFileManagerAP();

        String[] VIDEO_THUMBNAIL_PROJECTION = {
                MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA
        };

        Uri uri = MediaStore.Files.getContentUri("external");
        Cursor c = null;
        String where = MediaStore.Files.FileColumns._ID + " = '" + id + "'";

        try {

            c = cr.query(uri, VIDEO_THUMBNAIL_PROJECTION, where, null, null);

            if (c != null && c.moveToFirst()) {
                String _path = c.getString(c.getColumnIndex(MediaStore.Files.FileColumns.DATA));

                if (null != mAP) {
                    bitmap = mAP.getBitmapFromCache(_path, new File(_path).lastModified(),
                            new File(_path).length());
                    if (null != bitmap) {
                        return bitmap;
                    }
                }

                if (null != _path) {
                    bitmap = myCreateVideoThumbnial(_path);
                    if (null != bitmap && null != mAP) {
                        mAP.AddBitmap2Cache(_path, bitmap, new File(_path).lastModified(),
                                new File(_path).length());
                    }
                }
            }
        } catch (Exception e) {
            MyLog.custException(TAG, "", e);
        } finally {
            if (c != null)
                c.close();
        }

        return bitmap;
    }

    /**
     * The id packs two values: album = id / 100000 and song = id % 100000, so 1200034 gives album
     * 12 and song 34. The result is the artwork or null.
     */
    public static Bitmap getMusicMiniThumbnail(ContentResolver cr, long id) {
        Bitmap bitmap = null;
        long albumId = -1;
        long songid = -1;
        Bitmap artwork = null;
        albumId = id / 100000;
        songid = id % 100000;
        artwork = getArtwork(cr, songid, albumId, true);
        if (artwork != null) {
            bitmap = artwork;
        }
        return bitmap;
    }

    /**
     * Base URI for album art; an album id is appended to address one album's picture.
     */
    private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

    /**
     * A negative album id means only the song's own art is tried, and only for a song id of 0 or
     * more. Otherwise the album art stream is decoded directly; when the provider has no file it
     * falls back to getArtworkFromFile, and any other exception leaves the result null. The stream
     * is closed in finally whichever path is taken.
     */
    public static Bitmap getArtwork(ContentResolver cr, long audio_songid, long album_id,
            boolean allowdefault) {
        if (cr == null) {
            return null;
        }
        Bitmap bm = null;
        if (album_id < 0) {
            if (audio_songid >= 0) {
                bm = getArtworkFromFile(cr, audio_songid, -1);
                if (bm != null) {
                    return bm;
                }
            }
        } else {
            ContentResolver res = cr;
            Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
            if (uri != null) {
                InputStream in = null;
                try {
                    in = res.openInputStream(uri);
                    return BitmapFactory.decodeStream(in, null, sBitmapOptions);
                } catch (FileNotFoundException ex) {
                    bm = getArtworkFromFile(cr, audio_songid, album_id);
                    // getConfig is null for a pixel format outside Bitmap.Config; copying to
                    // RGB_565 gives a bitmap with a known format.
                    if (bm != null && bm.getConfig() == null) {
                        bm = bm.copy(Bitmap.Config.RGB_565, false);
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        if ((null != in)) {
                            in.close();
                        }
                    } catch (IOException ex) {
                    }
                }
            }
        }
        return bm;
    }

    /**
     * Default decode options shared by every album-art decode in getArtwork; nothing here changes
     * them.
     */
    private static final BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();

    /**
     * Both ids negative returns null. A negative album id reads the per-song art URI built from
     * the song id, otherwise the album art URI. The descriptor is closed in finally after
     * decoding, and missing files or a closed provider give null without logging.
     */
    private static Bitmap getArtworkFromFile(ContentResolver cr, long audio_songid, long albumid) {
        Bitmap bmap = null;

        if (albumid < 0 && audio_songid < 0) {
            return null;
        }
        try {
            if (albumid < 0) {
                Uri uri = Uri.parse("content://media/external/audio/media/" + audio_songid
                        + "/albumart");
                if (uri != null) {
                    ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "r");
                    if (pfd != null) {
                        FileDescriptor fd = pfd.getFileDescriptor();
                        try {
                            bmap = BitmapFactory.decodeFileDescriptor(fd);
                        } finally {
                            pfd.close();
                        }
                    }
                }
            } else {
                Uri uri = ContentUris.withAppendedId(sArtworkUri, albumid);
                if (uri != null) {
                    ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "r");
                    if (pfd != null) {
                        FileDescriptor fd = pfd.getFileDescriptor();
                        try {
                            bmap = BitmapFactory.decodeFileDescriptor(fd);
                        } finally {
                            pfd.close();
                        }
                    }
                }
            }

        } catch (IllegalStateException ex) {

        } catch (FileNotFoundException ex) {

        } catch (Exception e) {
            MyLog.custException(TAG, "", e);
        }
        return bmap;
    }

    /**
     * Decodes the bundled unknown-album drawable as ARGB_8888.
     */
    private static Bitmap getDefaultArtwork(Context context) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeStream(
                context.getResources().openRawResource(R.drawable.albumart_mp_unknown), null, opts);
    }

    /**
     * makeTimeString clears and refills this builder and the argument array on every call, so
     * calls must not overlap across threads; the formatter keeps the default locale read when the
     * class loads.
     */
    private static StringBuilder sFormatBuilder = new StringBuilder();

    private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());

    private static final Object[] sTimeArgs = new Object[5];

    /**
     * Picks the short format under one hour and the long one from 3600 seconds up. The arguments
     * are hours, total minutes, minutes within the hour, total seconds and seconds within the
     * minute, and each format string chooses by position. For 3725 seconds they are 1, 62, 2, 3725
     * and 5, and the long format is used.
     */
    public static String makeTimeString(Context context, long secs) {
        String durationformat = context.getString(secs < 3600 ? R.string.durationformatshort
                : R.string.durationformatlong);

        StringBuilder sFormatBuilder = Utils.sFormatBuilder;
        sFormatBuilder.setLength(0);

        final Object[] timeArgs = sTimeArgs;
        timeArgs[0] = secs / 3600;
        timeArgs[1] = secs / 60;
        timeArgs[2] = (secs / 60) % 60;
        timeArgs[3] = secs;
        timeArgs[4] = secs % 60;

        return sFormatter.format(durationformat, timeArgs).toString();
    }

    /**
     * startPath is joined to the name as is, so it must end with a separator. While the name is
     * taken, a counter goes before the extension: for a taken a.txt the tries are a(1).txt,
     * a(2).txt and so on; a name without a dot becomes notes(1), and .cfg becomes (1).cfg because
     * the base name is empty.
     */
    public static File getFileToSaveAs(String saveTo, String startPath) {
        File sFile = new File(startPath + saveTo);
        int count = 1;
        while (sFile.exists()) {
            int index = saveTo.lastIndexOf(".");
            String name = "";
            String type = "";
            if (index == -1) {
                name = saveTo;
            } else {
                name = saveTo.substring(0, index);
                type = saveTo.substring(index);
            }
            StringBuilder sb1 = new StringBuilder(startPath);
            sb1.append(name);
            sb1.append('(').append(count).append(')').append(type);
            sFile = new File(sb1.toString());
            count++;
        }
        return sFile;
    }

    /**
     * Adding 0.5 before truncating rounds positive values to the nearest integer: 100 px at
     * density 2.75 is 36.36 + 0.5, which gives 36 dp.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Same rounding the other way: 10 dp at density 2.75 is 27.5 + 0.5 = 28 px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Exact match on the stored path through a quoted literal; null for null arguments, no
     * matching row or a logged query error.
     */
    public static String getFileMimeTypeFromDB(Context context, String pathName) {
        String strMimeType = null;
        if (null == context || null == pathName) {
            return strMimeType;
        }
        ContentResolver cr = context.getContentResolver();
        String where = MediaStore.Files.FileColumns.DATA + " = " + getDBString(pathName);

        Cursor dbCursor = null;

        String[] FILE_PROJECTION = {
            MediaStore.Files.FileColumns.MIME_TYPE
        };

        Uri uri = MediaStore.Files.getContentUri("external");

        try {
            dbCursor = cr.query(uri, FILE_PROJECTION, where, null, null);
            if (dbCursor != null && dbCursor.moveToFirst()) {
                int column_type = dbCursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
                strMimeType = dbCursor.getString(column_type);
            }
        } catch (Exception e) {
            MyLog.custException(TAG, "", e);
        } finally {
            if (dbCursor != null) {
                dbCursor.close();
            }
        }

        return strMimeType;
    }

    /**
     * Builds " NOT LIKE 'input/%/%' ESCAPE '\'" for appending after a column name, which excludes
     * rows two or more levels below input. Quotes are doubled and backslash, % and _ are prefixed
     * with a backslash so they match literally; a_b becomes a\_b inside the pattern.
     */
    public static String getDBStringWithNotLike(String input) {
        StringBuilder escaper = new StringBuilder();
        escaper.append(" NOT LIKE ");
        escaper.append('\'');

        // Check if need to do special characters
        if (input.indexOf('\'') == -1 && input.indexOf('\\') == -1 && input.indexOf('%') == -1
                && input.indexOf('_') == -1) {
            // no need to do special charchaters.
            escaper.append(input);
        } else {
            int sl = input.length();
            for (int i = 0; i < sl; i++) {
                char c = input.charAt(i);
                if (c == '\'')
                    escaper.append('\'');
                else if (c == '\\' || c == '%' || c == '_')
                    escaper.append('\\');
                escaper.append(c);
            }
        }
        escaper.append(File.separator + "%" + File.separator + "%");
        escaper.append('\'');
        escaper.append(" ESCAPE ");
        escaper.append('\'');
        escaper.append('\\'); // add backslash
        escaper.append('\'');

        return escaper.toString();
    }

    /**
     * Builds " LIKE '%input' ESCAPE '\'", a suffix match on the escaped input: any value ending
     * with it matches.
     */
    public static String getDBStringWithLikeBefore(String input) {
        StringBuilder escaper = new StringBuilder();
        escaper.append(" LIKE ");
        escaper.append('\'');

        escaper.append("%");

        // Check if need to do special characters
        if (input.indexOf('\'') == -1 && input.indexOf('\\') == -1 && input.indexOf('%') == -1
                && input.indexOf('_') == -1) {
            // no need to do special charchaters.
            escaper.append(input);
        } else {
            int sl = input.length();
            for (int i = 0; i < sl; i++) {
                char c = input.charAt(i);
                if (c == '\'')
                    escaper.append('\'');
                else if (c == '\\' || c == '%' || c == '_')
                    escaper.append('\\');
                escaper.append(c);
            }
        }
        escaper.append('\'');
        escaper.append(" ESCAPE ");
        escaper.append('\'');
        escaper.append('\\'); // add backslash
        escaper.append('\'');

        return escaper.toString();
    }

    /**
     * Builds " LIKE 'input%' ESCAPE '\'", a prefix match without a separator, so it matches input
     * itself and also names such as input2 that merely begin with it.
     */
    public static String getDBStringWithLikeNoSeparator(String input) {
        StringBuilder escaper = new StringBuilder();
        escaper.append(" LIKE ");
        escaper.append('\'');

        // Check if need to do special characters
        if (input.indexOf('\'') == -1 && input.indexOf('\\') == -1 && input.indexOf('%') == -1
                && input.indexOf('_') == -1) {
            // no need to do special charchaters.
            escaper.append(input);
        } else {
            int sl = input.length();
            for (int i = 0; i < sl; i++) {
                char c = input.charAt(i);
                if (c == '\'')
                    escaper.append('\'');
                else if (c == '\\' || c == '%' || c == '_')
                    escaper.append('\\');
                escaper.append(c);
            }
        }
        escaper.append("%");
        escaper.append('\'');
        escaper.append(" ESCAPE ");
        escaper.append('\'');
        escaper.append('\\'); // add backslash
        escaper.append('\'');

        return escaper.toString();
    }

    /**
     * Builds " LIKE 'input/%' ESCAPE '\'", which matches everything below the folder input at any
     * depth but not the folder itself.
     */
    public static String getDBStringWithLike(String input) {
        StringBuilder escaper = new StringBuilder();
        escaper.append(" LIKE ");
        escaper.append('\'');

        // Check if need to do special characters
        if (input.indexOf('\'') == -1 && input.indexOf('\\') == -1 && input.indexOf('%') == -1
                && input.indexOf('_') == -1) {
            // no need to do special charchaters.
            escaper.append(input);
        } else {
            int sl = input.length();
            for (int i = 0; i < sl; i++) {
                char c = input.charAt(i);
                if (c == '\'')
                    escaper.append('\'');
                else if (c == '\\' || c == '%' || c == '_')
                    escaper.append('\\');
                escaper.append(c);
            }
        }
        escaper.append(File.separator + "%");
        escaper.append('\'');
        escaper.append(" ESCAPE ");
        escaper.append('\'');
        escaper.append('\\'); // add backslash
        escaper.append('\'');

        return escaper.toString();
    }

    /**
     * Selects the direct children of path: data LIKE 'path/%' AND data NOT LIKE 'path/%/%', both
     * with backslash escaping. For a folder /sdcard/Music this matches /sdcard/Music/a.mp3 but not
     * /sdcard/Music/x/b.mp3. data is a column name and is inserted unescaped.
     */
    public static String getSubItemsWithLikeBySQL(String data, String path) {
        StringBuilder escaper = new StringBuilder();
        escaper.append(data).append(" LIKE ");
        escaper.append('\'');

        // Check if need to do special characters
        if (path.indexOf('\'') == -1 && path.indexOf('\\') == -1 && path.indexOf('%') == -1
                && path.indexOf('_') == -1) {
            // no need to do special charchaters.
            escaper.append(path);
        } else {
            int sl = path.length();
            for (int i = 0; i < sl; i++) {
                char c = path.charAt(i);
                if (c == '\'')
                    escaper.append('\'');
                else if (c == '\\' || c == '%' || c == '_')
                    escaper.append('\\');
                escaper.append(c);
            }
        }
        // A path that already ends with the separator gets no second one, so /sdcard/ and /sdcard
        // both produce /sdcard/% rather than a double slash.
        if (path.endsWith(File.separator)) {
            escaper.append("%");
        } else {
            escaper.append(File.separator + "%");
        }
        escaper.append('\'');
        escaper.append(" ESCAPE ");
        escaper.append('\'');
        escaper.append('\\'); // add backslash
        escaper.append('\'');

        escaper.append(" AND ");

        escaper.append(data).append(" NOT LIKE ");
        escaper.append('\'');

        // Check if need to do special characters
        if (path.indexOf('\'') == -1 && path.indexOf('\\') == -1 && path.indexOf('%') == -1
                && path.indexOf('_') == -1) {
            // no need to do special charchaters.
            escaper.append(path);
        } else {
            int sl = path.length();
            for (int i = 0; i < sl; i++) {
                char c = path.charAt(i);
                if (c == '\'')
                    escaper.append('\'');
                else if (c == '\\' || c == '%' || c == '_')
                    escaper.append('\\');
                escaper.append(c);
            }
        }
        if (path.endsWith(File.separator)) {
            escaper.append("%" + File.separator + "%");
        } else {
            escaper.append(File.separator + "%" + File.separator + "%");
        }
        escaper.append('\'');
        escaper.append(" ESCAPE ");
        escaper.append('\'');
        escaper.append('\\'); // add backslash
        escaper.append('\'');

        return escaper.toString();
    }

    /**
     * Wraps input in single quotes as an SQL literal, doubling each quote: O'Brien becomes
     * 'O''Brien'. Backslash, % and _ are left alone because this literal is used with = rather
     * than LIKE.
     */
    public static String getDBString(String input) {
        StringBuilder escaper = new StringBuilder();
        escaper.append('\'');

        // Check if need to do special characters
        if (input.indexOf('\'') == -1) {
            // no need to do special charchaters.
            escaper.append(input);
        } else {
            int sl = input.length();
            for (int i = 0; i < sl; i++) {
                char c = input.charAt(i);
                if (c == '\'')
                    escaper.append('\'');
                escaper.append(c);
            }
        }
        escaper.append('\'');

        return escaper.toString();
    }

    /**
     * Dismisses only a dialog that is showing; any exception from dismiss is logged and swallowed.
     */
    public static void DismissMyDialog(ProgressDialog prgDialog) {
        if (prgDialog != null) {
            boolean bShowing = prgDialog.isShowing();
            if (bShowing) {
                try {
                    prgDialog.dismiss();
                } catch (Exception e) {
                    MyLog.custException(TAG, "", e);
                }
            }
        }
    }

    /**
     * For a folder, counts audio rows whose path starts with the folder plus a separator, at any
     * depth; for a file, counts its exact path. Binding the path as an argument means quotes need
     * no escaping. A null cursor gives 0.
     */
    public static int getPlaylistCount(Context context, File playlistFile) {
        int count = 0;
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final String[] projection = new String[] {
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA
        };

        String selection = null;
        String[] selectionArgs = null;

        // Modify the selection and selectionArgs for all the Media.
        if (playlistFile.isDirectory() == true) {
            // For single folder selection.
            selection = MediaStore.Audio.Media.DATA + " LIKE ?";
            selectionArgs = new String[] {
                playlistFile.getAbsolutePath() + File.separator + "%"
            };
        } else {
            selection = MediaStore.Audio.Media.DATA + " = ?";
            selectionArgs = new String[] {
                playlistFile.getAbsolutePath()
            };
        }

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;

        try {
            cursor = cr.query(uri, projection, selection, selectionArgs, null);
            if (cursor == null) {
                return count;
            }
            count = cursor.getCount();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Creates a playlist named after the file or folder, takes its id from the last segment of the
     * returned URI and adds every audio row under that path. True as soon as the playlist row
     * exists, even when no songs were found.
     */
    public static boolean saveToPlaylist(Context context, File playlistFile) {
        boolean bRet = false;
        if (null == context || null == playlistFile) {
            return bRet;
        }

        String PlaylistName = playlistFile.getName();
        ContentResolver cr = context.getContentResolver();

        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Audio.Playlists.NAME, PlaylistName);
        Uri newuri = cr.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        if (newuri != null) {
            // The new row id is parsed with Integer.valueOf, so a non-numeric segment throws
            // NumberFormatException.
            long PlayListID = Integer.valueOf(newuri.getLastPathSegment()).intValue();
            long[] listItem = getSongsId(context, playlistFile.getAbsolutePath());
            addToPlaylist(context, listItem, PlayListID);
            bRet = true;
        }
        return bRet;
    }

    /**
     * Ids of every audio row whose path begins with this text, in cursor order; null when none
     * match.
     */
    private static long[] getSongsId(Context context, String path) {
        long[] list = null;
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final String[] projection = new String[] {
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA
        };
        String selection = null;
        String[] selectionArgs = null;
        selection = MediaStore.Audio.Media.DATA + " like ?";
        selectionArgs = new String[] {
            path + "%"
        };

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;

        try {
            cursor = cr.query(uri, projection, selection, selectionArgs, null);
            if (null != cursor && cursor.getCount() > 0) {
                int len = cursor.getCount();
                list = new long[len];
                cursor.moveToFirst();
                int colidx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                // The loop reads exactly getCount rows, stepping with moveToNext after each read
                // from the first row.
                for (int i = 0; i < len; i++) {
                    long id = cursor.getLong(colidx);
                    list[i] = id;
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * A null array is logged and nothing is inserted. Otherwise every id becomes one member row
     * whose play order is its index from 0, and all rows go to the provider in a single
     * bulkInsert.
     */
    public static void addToPlaylist(Context context, long[] ids, long playlistid) {
        if (ids == null) {
            MyLog.e("MusicBase", "ListSelection null");
        } else {
            int size = ids.length;
            ContentResolver resolver = context.getContentResolver();
            String[] cols = new String[] {
                "count(*)"
            };
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistid);
            Cursor cur = resolver.query(uri, cols, null, null, null);
            cur.moveToFirst();
            cur.getInt(0);
            cur.close();
            int numinserted = 0;
            ContentValues[] cache = new ContentValues[size];
            for (int i = 0; i < size; i++) {
                cache[i] = new ContentValues(1);
                cache[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
                cache[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids[i]);
            }
            numinserted += resolver.bulkInsert(uri, cache);
        }
    }

    /**
     * Returns the byte length minus 255 in the platform default charset: positive means too long,
     * 0 or less fits, and null gives -1. A name of 100 three-byte characters is 300 bytes, which
     * gives 45.
     */
    public static int isMaxFileName(String strName) {
        if (strName == null) {
            return -1;
        }
        return strName.getBytes().length - 255;
    }

    /**
     * Decides by the path of the folder currently listed, not by any path passed in.
     */
    public static boolean isCurrentInteralSdCard() {
        boolean bInternalStorage = true;
        String strCurPath = FileListFragment.getCurrentPath();
        bInternalStorage = StorageVolumeUtil.isCurStorageEmulated(strCurPath);

        return bInternalStorage;
    }

    /**
     * Trims first; on emulated storage only a slash is refused, elsewhere the nine characters \ /
     * : * ? " < > | are refused. Null gives false, while an empty or all-space name passes.
     */
    public static boolean checkFilenameValid(String name) {
        if (name == null) {
            return false;
        }
        name = name.trim();
        boolean bInternalStorage = isCurrentInteralSdCard();
        boolean bRet = false;
        if (bInternalStorage) {
            if (!name.contains("/")) {
                bRet = true;
            }
        } else {
            if (!name.contains("\\") && !name.contains("/") && !name.contains(":")
                    && !name.contains("*") && !name.contains("?") && !name.contains("\"")
                    && !name.contains("<") && !name.contains(">") && !name.contains("|")) {
                bRet = true;
            }
        }
        return bRet;
    }

    // Checks whether the file name part of the path contains characters
    // that are illegal on the storage the path belongs to.
    public static boolean isPathIncludIllegalName(String path) {
        boolean bRet = false;
        if (TextUtils.isEmpty(path)) {
            return bRet;
        }
        File file = new File(path);
        String name = file.getName();
        if (TextUtils.isEmpty(name)) {
            return bRet;
        }
        // The rules follow the storage of this path itself, unlike checkFilenameValid, which uses
        // the folder currently listed.
        boolean bEmulatedPath = StorageVolumeUtil.isCurStorageEmulated(path);
        if (bEmulatedPath) {
            if (name.contains("/")) {
                bRet = true;
            }
        } else {

            if (name.contains("\\") || name.contains("/") || name.contains(":")
                    || name.contains("*") || name.contains("?") || name.contains("\"")
                    || name.contains("<") || name.contains(">") || name.contains("|")) {
                bRet = true;
            }
        }

        return bRet;

    }

    /**
     * to check if the cloud file name contains legal character
     */
    public static boolean checkCloudNameValid(String name) {

        // Uses the nine-character rule whatever storage is current; null or empty input gives
        // false.
        boolean bReturn = false;

        if (!TextUtils.isEmpty(name)) {
            name = name.trim();
            if (!(name.contains("\\") || name.contains("/") || name.contains(":")
                    || name.contains("*") || name.contains("?") || name.contains("\"")
                    || name.contains("<") || name.contains(">") || name.contains("|"))) {
                bReturn = true;
            }
        }

        return bReturn;

    }

    /**
     * get the characters that cloud file name can not contains
     */
    public static String getCloudIllegalString() {
        // Display form of the characters that checkCloudNameValid refuses, separated by spaces for
        // messages.
        String sReturn = "/ \\ : * ? \" < > |";

        return sReturn;
    }

    /**
     * Removes the characters that the current storage refuses, plus NUL, then trims and cuts the
     * name to fit 255 bytes. The scan runs from the end, so removing the character at i does not
     * move the positions below i that are still to be checked. For a file whose extension alone
     * fits, characters just before the dot are dropped one at a time so the extension survives;
     * otherwise characters are dropped from the end.
     */
    private static String getCorrectString(String src, boolean isFile) {
        if (null == src) {
            return null;
        }

        String newStrDest = src.trim();
        String strTemp = newStrDest;
        boolean bInternalStorage = isCurrentInteralSdCard();
        if (bInternalStorage) {
            for (int i = strTemp.length() - 1; i >= 0; i--) {
                switch (strTemp.charAt(i)) {
                    case '/':
                    case '\0':
                        // Both branches drop the character at i from the string built so far.
                        if (i > 0)
                            newStrDest = newStrDest.substring(0, i) + newStrDest.substring(i + 1, newStrDest.length());
                        else
                            newStrDest = newStrDest.substring(i + 1, newStrDest.length());
                        break;
                }
            }
        } else {

            for (int i = strTemp.length() - 1; i >= 0; i--) {
                switch (strTemp.charAt(i)) {
                    case '\\':
                    case '/':
                    case ':':
                    case '*':
                    case '?':
                    case '\"':
                    case '<':
                    case '>':
                    case '|':
                    case '\0':
                        if (i > 0)
                            newStrDest = newStrDest.substring(0, i) + newStrDest.substring(i + 1, newStrDest.length());
                        else
                            newStrDest = newStrDest.substring(i + 1, newStrDest.length());
                        break;
                }
            }
        }

        strTemp = newStrDest.trim();
        if (Utils.isMaxFileName(strTemp) > 0) {
            int iDot = strTemp.lastIndexOf('.');
            if (iDot >= 0 && isFile) {
                String strRight = strTemp.substring(iDot, strTemp.length());
                if (Utils.isMaxFileName(strRight) > 0) {
                    while (Utils.isMaxFileName(strTemp) > 0) {
                        strTemp = strTemp.substring(0, strTemp.length() - 1);
                    }
                } else {
                    while (Utils.isMaxFileName(strTemp) > 0) {
                        // Drops the character just before the dot and moves iDot left to follow
                        // the dot; once one character is left before it, the name shrinks to the
                        // extension alone.
                        if (iDot > 1) {
                            strTemp = strTemp.substring(0, iDot - 1) + strRight;
                            iDot--;
                        } else {
                            strTemp = strRight;
                            break;
                        }
                    }
                }

            } else {
                while (Utils.isMaxFileName(strTemp) > 0) {
                    strTemp = strTemp.substring(0, strTemp.length() - 1);
                }
            }
        }
        return strTemp;
    }

    /**
     * Edits the text in place only when the cleaned name differs from the trimmed input, so a
     * second pass over already corrected text changes nothing and spaces around an otherwise valid
     * name are left as typed.
     */
    public static void correctFileName(Editable s, boolean isFile) {
        if (s != null) {
            String newString = null;
            newString = getCorrectString(s.toString(), isFile);
            if (newString != null && !s.toString().trim().equals(newString)) {
                s.replace(0, s.toString().length(), newString, 0, newString.length());
            }
        }
    }

    /**
     * Sends a media-mounted broadcast for the primary external storage directory, with this
     * package's name as an extra.
     */
    public static void sendScanBroadCastMounted(Context context) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" +
                Environment.getExternalStorageDirectory()));
        scanIntent.putExtra("MOUNTED_FROM_WHERE", (context.getApplicationInfo().packageName));
        context.sendBroadcast(scanIntent);
    }

    /**
     * Row id of the external files row whose path equals pathName exactly; 0 for null arguments,
     * no row or a logged error.
     */
    public static long getFileIDFromPath(ContentResolver cr, String pathName) {
        long fidID = 0;

        if (null == cr || null == pathName) {
            return fidID;
        }
        String where = MediaStore.Files.FileColumns.DATA + " = " + getDBString(pathName);

        Cursor dbCursor = null;

        String[] FILE_PROJECTION = {
            MediaStore.Files.FileColumns._ID
        };

        Uri uri = MediaStore.Files.getContentUri("external");

        try {
            dbCursor = cr.query(uri, FILE_PROJECTION, where, null, null);
            if (dbCursor != null && dbCursor.moveToFirst()) {
                int column_type = dbCursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                fidID = dbCursor.getLong(column_type);
            }
        } catch (Exception e) {
            MyLog.custException(TAG, "", e);
        } finally {
            if (dbCursor != null) {
                dbCursor.close();
            }
        }

        return fidID;
    }

    /**
     * Reads the package inside an archive file. Both source directories are pointed at the file so
     * loadIcon can resolve the icon from the archive itself. The drawable is drawn onto a bitmap
     * of its intrinsic size, with alpha when it is not opaque; a drawable without an intrinsic
     * size, an unreadable archive or null arguments give null.
     */
    public static Bitmap getApkBitmap(Context context, String filepath) {
        Bitmap bmap = null;
        if (null == context || null == filepath) {
            return bmap;
        }
        PackageInfo apkInfo = context.getPackageManager().getPackageArchiveInfo(filepath,
                PackageManager.GET_ACTIVITIES);
        if (null != apkInfo) {
            ApplicationInfo appinfo = apkInfo.applicationInfo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                appinfo.sourceDir = filepath;
                appinfo.publicSourceDir = filepath;
            }
            Drawable drawable = appinfo.loadIcon(context.getPackageManager());
            if (null != drawable) {
                int w = drawable.getIntrinsicWidth();
                int h = drawable.getIntrinsicHeight();
                Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565;
                if (w > 0 && h > 0) {
                    bmap = Bitmap.createBitmap(w, h, config);
                    Canvas canvas = new Canvas(bmap);
                    drawable.setBounds(0, 0, w, h);
                    drawable.draw(canvas);
                }
            }
        }
        return bmap;
    }

    /**
     * Uses the largest unit whose quotient is at least 1, with two decimals that are cut rather
     * than rounded and the locale's decimal separator. 1572864 bytes gives iA = 1, iB = 524288 and
     * iC = 50, so 1.50 plus the MB suffix; 1000 bytes is shown whole with the byte suffix.
     */
    public static String formatSize(long size, Context context) {
        NumberFormat nf = NumberFormat.getInstance();
        char decSeparator = '.'; // Default separator is .
        if (nf instanceof DecimalFormat) {
            DecimalFormatSymbols sym = ((DecimalFormat) nf).getDecimalFormatSymbols();
            decSeparator = sym.getDecimalSeparator();
        }
        int iSize = GB_SIZE;
        String suffix = null;
        if ((size / GB_SIZE) > 0) {
            suffix = context.getResources().getString(R.string.fih_file_browser_size_gb_txt);
        } else if ((size / MB_SIZE) > 0) {
            iSize = MB_SIZE;
            suffix = context.getResources().getString(R.string.fih_file_browser_size_mb_txt);
        } else if ((size / KB_SIZE) > 0) {
            iSize = KB_SIZE;
            suffix = context.getResources().getString(R.string.fih_file_browser_size_kb_txt);
        } else {
            StringBuilder resultBuffer = new StringBuilder(Long.toString(size));
            suffix = context.getString(R.string.fih_file_browser_size_byte_txt);
            resultBuffer.append(suffix);
            return resultBuffer.toString();
        }

        int iA = (int) (size / iSize);
        int iB = (int) (size % iSize);
        // Truncation means 1.999 MB is shown as 1.99, not 2.00.
        int iC = (int) (((double) iB / iSize) * 100);
        StringBuilder sizeStr = new StringBuilder(String.format("%s%c",
                Integer.toString(iA), decSeparator) + String.format("%02d", iC));
        sizeStr.append(suffix);
        return sizeStr.toString();
    }

    /**
     * Gets a micro bitmap from the reflected platform method, passing ThumbnailUtils as the unused
     * receiver of a static call. It is then reduced to at most the target size without enlarging:
     * for an 80 x 60 source and a 100 x 120 target, the needed size becomes 80 x 60.
     * extractThumbnail crops to the centre. The result is null when the method is absent, the call
     * fails or extraction runs out of memory.
     */
    public static Bitmap myCreateImageThumbnal(String pValue) {
        Bitmap tmpBitmap = null;
        Bitmap destBitmap = null;
        if (null != createImageThumbMethod) {
            try {
                // The second argument is a thumbnail kind; from Android 10 anything but a
                // MediaStore kind throws, so the micro kind is passed rather than its size.
                tmpBitmap = (Bitmap) createImageThumbMethod.invoke(ThumbnailUtils.class,
                        new Object[] {
                                pValue, MediaStore.Images.Thumbnails.MICRO_KIND
                        });

            } catch (IllegalArgumentException e) {
                MyLog.custException(TAG, "", e);
            } catch (IllegalAccessException e) {
                MyLog.custException(TAG, "", e);
            } catch (InvocationTargetException e) {
                MyLog.custException(TAG, "", e);
            }
        }

        if (null != tmpBitmap && 0 != mNeedHeightPX && 0 != mNeedWidthPX) {

            int iBmpH = tmpBitmap.getHeight();
            int iBmpW = tmpBitmap.getWidth();

            // check if too big
            int iNeededHeight = mNeedHeightPX;
            if (mNeedHeightPX > iBmpH) {
                iNeededHeight = iBmpH;
            }

            int iNeededWidth = mNeedWidthPX;
            if (mNeedWidthPX > iBmpW) {
                iNeededWidth = iBmpW;
            }

            // A negative target size or an empty source bitmap leaves no size to extract; the
            // source is released and null returned.
            if (iNeededHeight < 1 || iNeededWidth < 1) {
                MyLog.w(TAG, "myCreateImageThumbnal NHPX:" + mNeedHeightPX + " NWPX:"
                        + mNeedWidthPX + " BMPH:" + iBmpH + " BMPW:" + iBmpW);
                tmpBitmap.recycle();
                return destBitmap;
            }
            try {
                destBitmap = ThumbnailUtils.extractThumbnail(tmpBitmap, iNeededWidth,
                        iNeededHeight);
            } catch (OutOfMemoryError e) {
                Log.e("wesley", "OutOfMemoryError when decode thumbnails");
            }
            if (null != destBitmap) {
                // extractThumbnail can hand back the same object, so the source is recycled only
                // when a new bitmap replaced it.
                if (destBitmap != tmpBitmap) {
                    tmpBitmap.recycle();
                    tmpBitmap = destBitmap;
                }
            } else {

                tmpBitmap.recycle();
                tmpBitmap = null;
            }
        }

        return tmpBitmap;
    }

    /**
     * Asks the platform for a micro video frame and crops it to the target size without the
     * clamping done for images; when extraction returns null, the unresized frame is kept.
     */
    public static Bitmap myCreateVideoThumbnial(String pValue) {
        Bitmap tmpBitmap = null;
        Bitmap destBitmap = null;

        tmpBitmap = ThumbnailUtils
                .createVideoThumbnail(pValue, MediaStore.Video.Thumbnails.MICRO_KIND);

        if (null != tmpBitmap && 0 != mNeedHeightPX && 0 != mNeedWidthPX) {
            destBitmap = ThumbnailUtils.extractThumbnail(tmpBitmap, mNeedWidthPX, mNeedHeightPX);
            if (null != destBitmap && destBitmap != tmpBitmap) {
                tmpBitmap.recycle();
                tmpBitmap = destBitmap;
            }
        }

        return tmpBitmap;
    }

    /**
     * Runs its body only while the method handle is null. If the method is found but the field is
     * not, the handle stays set, so later calls neither retry the field nor change mThumbnailSize;
     * if the method itself is missing, the next call tries again.
     */
    private static void initReflectValues() {
        if (null == createImageThumbMethod) {
            // initialize the value only once!
            try {
                createImageThumbMethod = ThumbnailUtils.class.getMethod("createImageThumbnail",
                        String.class, int.class);
                Field value = ThumbnailUtils.class
                        .getDeclaredField("TARGET_SIZE_MICRO_THUMBNAIL");
                mThumbnailSize = value.getInt(ThumbnailUtils.class);
            } catch (NoSuchMethodException e) {
                MyLog.custException(TAG, "", e);
            } catch (IllegalArgumentException e) {
                MyLog.custException(TAG, "", e);
            } catch (NoSuchFieldException e) {
                MyLog.custException(TAG, "", e);
            } catch (IllegalAccessException e) {
                MyLog.custException(TAG, "", e);
            }
        }

    }

    /**
     * Null arguments give null. Otherwise returns "W x H" from the media row when both values are
     * positive, for example "4000 x 3000"; failing that, the file's header is read with
     * bounds-only decoding, which reads the size without decoding pixels, and "0 x 0" is the
     * result when that fails too.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static String getFilesResolution(Context context, String pathName) {
        String strResult = null;

        if (null == context || null == pathName) {
            return strResult;
        }

        strResult = "";

        String where = MediaStore.Files.FileColumns.DATA + " = " + getDBString(pathName);
        Cursor dbCursor = null;

        String[] FILE_PROJECTION = {
                MediaStore.Files.FileColumns.WIDTH, MediaStore.Files.FileColumns.HEIGHT
        };

        Uri uri = MediaStore.Files.getContentUri("external");

        try {
            ContentResolver cr = context.getContentResolver();
            dbCursor = cr.query(uri, FILE_PROJECTION, where, null, null);
            if (dbCursor != null && dbCursor.moveToFirst()) {
                int nWidth = dbCursor.getInt(dbCursor
                        .getColumnIndex(MediaStore.Files.FileColumns.WIDTH));
                int nHeight = dbCursor.getInt(dbCursor
                        .getColumnIndex(MediaStore.Files.FileColumns.HEIGHT));
                if (nWidth > 0 && nHeight > 0) {
                    strResult = nWidth + " x " + nHeight;
                }
            }
        } catch (Exception e) {
            MyLog.custException(TAG, "", e);
        } finally {
            if (dbCursor != null) {
                dbCursor.close();
            }
        }

        if (strResult.isEmpty()) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            Bitmap bmp = BitmapFactory.decodeFile(pathName, opts);
            if (opts.outWidth > 0 && opts.outHeight > 0) {
                strResult = opts.outWidth + " x " + opts.outHeight;
            } else {
                strResult = "0 x 0";
            }
            if (null != bmp) {
                bmp.recycle();
            }
        }

        return strResult;
    }

    /**
     * Reads a system property through the hidden SystemProperties.get(String, String) by
     * reflection; any lookup or call failure is logged and defValue returned.
     */
    public static String getSystemPropertiesValueOfString(String key, String defValue) {
        String retValue = defValue;
        try {
            Class<?> MySystemProperty = Class.forName("android.os.SystemProperties");
            // create the exact class and check the exact classname
            Class<?>[] pramClass = new Class[] {
                    Class.forName("java.lang.String"), Class.forName("java.lang.String")
            };
            try {
                Method MyMethod = MySystemProperty.getDeclaredMethod("get", pramClass);
                try {
                    retValue = (String) MyMethod.invoke(MySystemProperty, key, defValue);
                } catch (IllegalArgumentException e) {
                    MyLog.custException(TAG, "", e);
                } catch (IllegalAccessException e) {
                    MyLog.custException(TAG, "", e);
                } catch (InvocationTargetException e) {
                    MyLog.custException(TAG, "", e);
                }
            } catch (NoSuchMethodException e) {
                MyLog.custException(TAG, "", e);
            }
        } catch (ClassNotFoundException e) {
            MyLog.custException(TAG, "", e);
        }

        return retValue;

    }

    /**
     * True when the package manager knows the name; NameNotFoundException gives false.
     */
    public static boolean isPackageExists(Context context, String pkgname) {
        boolean bRet = false;
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = packageManager.getPackageInfo(pkgname, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
        }
        if (packageInfo != null) {
            bRet = true;
        }

        return bRet;
    }

    /**
     * Cached name of the files table's FORMAT column, read by reflection; empty means not found
     * yet, so a failed read is retried on the next request.
     */
    private static String Files_FILE_FORMAT = "";

    private static void initFileFormatValue() {
        if (TextUtils.isEmpty(Files_FILE_FORMAT)) {
            Field filed;
            try {
                filed = MediaStore.Files.FileColumns.class.getDeclaredField("FORMAT");
                Files_FILE_FORMAT = (String) filed.get(MediaStore.Files.FileColumns.class);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the cached column name, reading it first if needed; the empty string when the field
     * could not be read.
     */
    public static String getFilesFileFormatColumn() {
        if (!TextUtils.isEmpty(Files_FILE_FORMAT)) {
            return Files_FILE_FORMAT;
        } else {
            initFileFormatValue();
            return Files_FILE_FORMAT;
        }
    }

    /**
     * First storage item that has cloud account info and this appid; null when none does.
     */
    public static Uri getCloudUriFromAppid(String appid) {
        Uri uri = null;
        for (SpinnerListItem item : SpinnerList.getSpinnerListItems()) {
            if (null != item.getCloudAccountInfo() && item.appid.equals(appid)) {
                uri = item.cloudAccountInfo.getFileUri();
                break;
            }
        }
        return uri;
    }

    /**
     * The result type of getNetworkType().
     */
    public static final int NETTYPE_WIFI = 0x01;

    public static final int NETTYPE_CMWAP = 0x02;

    public static final int NETTYPE_CMNET = 0x03;

    /**
     * Counts a network that is still connecting as connected; a null context gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnectedOrConnecting();
        }
        return false;
    }

    /**
     * Returns 0 with no active network, for a mobile network with empty extra info and for network
     * kinds other than mobile and Wi-Fi. A mobile network whose extra info equals cmnet, ignoring
     * case, gives NETTYPE_CMNET; any other non-empty extra info gives NETTYPE_CMWAP.
     */
    public int getNetworkType(Context context) {
        int netType = 0;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null) {
            return netType;
        }

        int nType = networkInfo.getType();

        if (nType == ConnectivityManager.TYPE_MOBILE) {
            String extraInfo = networkInfo.getExtraInfo();

            if (!TextUtils.isEmpty(extraInfo)) {
                if (extraInfo.toLowerCase().equals("cmnet")) {
                    netType = NETTYPE_CMNET;
                } else {
                    netType = NETTYPE_CMWAP;
                }
            }
        } else if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = NETTYPE_WIFI;
        }

        return netType;
    }

    /**
     * Reads the system font scale setting; when it is not set, the error is logged and 1.0 is
     * returned.
     */
    public static float getFontScale(Context context) {
        float fontscale = 1.0f;
        try {
            fontscale = Settings.System.getFloat(context.getContentResolver(), "font_scale");
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "SettingNotFoundException:" + e);
        }
        return fontscale;
    }

    public static void getSdCardUriPreferences(Context context) {
        SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (null != defPrefs) {
            SDCARD_URI = defPrefs.getString(SDCARD_URI_KEY, null);
        }
    }

    /**
     * commit writes synchronously; SDCARD_URI keeps its old value until getSdCardUriPreferences
     * runs.
     */
    public static void setSdCardUriPreferences(Context context, String path) {
        SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (null != defPrefs) {
            SharedPreferences.Editor editor = defPrefs.edit();
            editor.putString(SDCARD_URI_KEY, path);
            editor.commit();
        }
    }

    /**
     * Activities that accept a plain-text ACTION_SEND in the default category; the empty list made
     * first is replaced by the package manager's result.
     */
    public static List<ResolveInfo> getShareApps(Context context) {
        List<ResolveInfo> mApps = new ArrayList<ResolveInfo>();
        Intent intent = new Intent(Intent.ACTION_SEND, null);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/plain");
        PackageManager packageManager = context.getPackageManager();
        mApps = packageManager.queryIntentActivities(intent, 0);
        return mApps;
    }

    /**
     * The first entry is a copy-link action with only an icon and a name and no package, followed
     * by one entry per share activity in resolve order. A null resolve list returns null rather
     * than the copy-link entry alone.
     */
    public static List<AppInfo> getShareAppList(Context context) {
        List<AppInfo> shareAppInfos = new ArrayList<AppInfo>();
        AppInfo app = new AppInfo();
        app.setAppIcon(context.getResources().getDrawable(R.drawable.ic_link));
        app.setAppName(context.getResources().getString(R.string.copy_link));
        shareAppInfos.add(app);

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfos = Utils.getShareApps(context);

        if (resolveInfos == null)
            return null;

        for (ResolveInfo resolveInfo : resolveInfos) {
            AppInfo appInfo = new AppInfo();
            appInfo.setAppPkgName(resolveInfo.activityInfo.packageName);
            appInfo.setAppLauncherClassName(resolveInfo.activityInfo.name);
            appInfo.setAppName(resolveInfo.loadLabel(packageManager).toString());
            appInfo.setAppIcon(resolveInfo.loadIcon(packageManager));
            shareAppInfos.add(appInfo);
        }
        return shareAppInfos;
    }

    /**
     * Only the ordinal is passed on (list 0, grid 1, shortcut 2), so reordering the constants
     * changes the value MimeTypeResource receives.
     */
    private enum ImageType {
        TYPE_LIST,
        TYPE_GRID,
        TYPE_SHORTCUT
    }

    /**
     * Guesses the MIME type from the path when none is given, picks the list-size icon for it and
     * the extension, and draws that icon onto a bitmap of its intrinsic size; null arguments give
     * null.
     */
    public static Bitmap getDocsThumbnial(Context context, String pathName, String mimetype) {

        Bitmap bmap = null;
        if (null == context || null == pathName) {
            return bmap;
        }

        if (null == mimetype) {
            MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
            mimetype = mimeMap.getMimeTypeFromPath(pathName);
        }

        String extension = FileUtils.getExtFromFilename(pathName);

        int resource_id = MimeTypeResource.getResourceId(mimetype, extension,
                ImageType.TYPE_LIST.ordinal());
        Drawable drawable = context.getResources().getDrawable(resource_id);
        if (null != drawable) {
            int w = drawable.getIntrinsicWidth();
            int h = drawable.getIntrinsicHeight();
            Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                    : Bitmap.Config.RGB_565;
            if (w > 0 && h > 0) {
                bmap = Bitmap.createBitmap(w, h, config);
                Canvas canvas = new Canvas(bmap);
                drawable.setBounds(0, 0, w, h);
                drawable.draw(canvas);
            }
        }

        return bmap;
    }

    /**
     * Returns false, not defvalue, when no preferences object is available.
     */
    public static boolean getSharedPreferenceValue(Context mContext, String keyString,
            boolean defvalue) {
        boolean value = false;
        SharedPreferences warnings = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (null != warnings) {
            value = warnings.getBoolean(keyString, defvalue);
        }
        return value;
    }

    public static boolean getSharedPreferenceValueCustom(Context context, String keyString,
            boolean defvalue) {
        return getSharedPreferenceValue(context, keyString, defvalue);
    }

    /**
     * commit writes to disk before returning; the int overload below does the same.
     */
    public static void setSharedPreferenceValue(Context context, String keyString, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(keyString, value);
        editor.commit();
    }

    public static void setSharedPreferenceValue(Context context, String keyString, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(keyString, value);
        editor.commit();
    }

    public static boolean getIsSDKVersionAboveMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * This package's version code, or 0 when the package manager cannot find it.
     */
    public static int getAPVersionCode(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            MyLog.custException(TAG, "", e);
        }
        return versionCode;
    }

    /**
     * The introduction pages are shown until they have been closed once in this version, which
     * stores the version code under key_app_last_version.
     */
    public static boolean isInitialPageShow(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("key_app_last_version", 0) != getAPVersionCode(context);
    }

    /**
     * Width in pixels from the metrics of the default display as reported through this activity's
     * window manager.
     */
    public static int getScreenPxWidth(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Path of the mounted removable card, or null.
     */
    public static String getSdCardRootPath(Context context) {
        // The first removable volume that has a UUID wins; removable volumes without a UUID are
        // skipped.
        StorageManager storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        StorageVolume[] volumeList = storage.getVolumeList();
        if (volumeList != null) {
            for (StorageVolume volume : volumeList) {
                if (volume.isRemovable() && volume.getUuid() != null) {
                    return volume.getPath();
                }
            }
        }
        return null;
    }

    /**
     * Favorite and recent rows name their storage by a type and a name: for a local volume its
     * LocalType and its root, for a cloud account the cloud agent's type and the account's appid.
     * getCurrentItem finds the storage again from the pair.
     */
    public static String getFavoriteType(SpinnerListItem item) {
        // Every non-local item gets the cloud type, not only cloud accounts. Removable volumes
        // whose root contains usb, ignoring case, count as USB, for example a root ending in
        // usbotg; other removable volumes count as SD cards.
        if (item.type != StorageType.TYPE_LOCAL) {
            return Favorite.FAVORITE_TYPE_CLOUD;
        }
        if (!item.isRemovable) {
            return LocalType.TYPE_LOCAL_INTERNAL.toString();
        }
        if (item.root.toLowerCase().contains("usb")) {
            return LocalType.TYPE_LOCAL_USB.toString();
        }
        return LocalType.TYPE_LOCAL_SD_CARD.toString();
    }

    /**
     * A local volume is named by its root and any other item by its appid.
     */
    public static String getFavoriteName(SpinnerListItem item) {
        return (item.type == StorageType.TYPE_LOCAL) ? item.root : item.appid;
    }

    /**
     * Recents use the same keys as favorites, so one storage item resolves rows of both kinds.
     */
    public static String getRecentType(SpinnerListItem item) {
        return getFavoriteType(item);
    }

    public static String getRecentName(SpinnerListItem item) {
        return getFavoriteName(item);
    }

    /**
     * The local volume or cloud account a favorite or recent row belongs to, or null when it is
     * not mounted or signed in now.
     */
    public static SpinnerListItem getCurrentItem(String type, String name) {
        // Limited to local and cloud items because getFavoriteType gives every non-local item the
        // cloud type, so the favorites and recents entries themselves could otherwise match a
        // cloud key.
        for (SpinnerListItem item : SpinnerList.getSpinnerListItems()) {
            if ((item.type == StorageType.TYPE_LOCAL || item.type == StorageType.TYPE_CLOUD)
                    && TextUtils.equals(getFavoriteType(item), type)
                    && TextUtils.equals(getFavoriteName(item), name)) {
                return item;
            }
        }
        return null;
    }

    /**
     * First cloud item whose appid equals this one; TextUtils.equals also matches when both are
     * null.
     */
    public static SpinnerListItem getCloudItem(String appid) {
        for (SpinnerListItem item : SpinnerList.getSpinnerListItems()) {
            if (item.type == StorageType.TYPE_CLOUD && TextUtils.equals(item.appid, appid)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Favorite key of a cloud file: the account's favorite type and name, and the file's current
     * path.
     */
    public static FavoriteItem getCloudInfo(Context context, SpinnerListItem item, long fileId) {
        return new FavoriteItem(getFavoriteName(item), getFavoriteType(item),
                getCloudFilePath(context, item, fileId));
    }

    /**
     * Same key as getCloudInfo, built for a recent row.
     */
    public static RecentItem getRecentCloudInfo(Context context, SpinnerListItem item, long fileId) {
        return new RecentItem(getRecentName(item), getRecentType(item),
                getCloudFilePath(context, item, fileId));
    }

    /**
     * Reads the path column of the account's file row with this id; null when the row is missing
     * or the query fails and is logged.
     */
    private static String getCloudFilePath(Context context, SpinnerListItem item, long fileId) {
        String path = null;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(item.cloudAccountInfo.getFileUri(),
                    new String[] { "_data" }, "_id = ?", new String[] { String.valueOf(fileId) },
                    null);
            if (c != null && c.moveToFirst()) {
                path = c.getString(0);
            }
        } catch (Exception e) {
            MyLog.custException(TAG, "", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return path;
    }

    /**
     * Points the storage selection back at the favorites entry, after an operation on favorites
     * switched it to the storage of the files.
     */
    public static void setSpinnerFavoriteItem() {
        setSpinnerItemOfType(StorageType.TYPE_FAVORITE);
    }

    public static void setSpinnerRecentItem() {
        setSpinnerItemOfType(StorageType.TYPE_RECENT);
    }

    /**
     * Selects the first item of the given type; when there is none, the current selection is left
     * unchanged.
     */
    private static void setSpinnerItemOfType(StorageType type) {
        List<SpinnerListItem> items = SpinnerList.getSpinnerListItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == type) {
                SpinnerList.setCurrentSelection(i);
                return;
            }
        }
    }

}
