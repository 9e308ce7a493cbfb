/*
 * Two-level bitmap cache: a byte-bounded in-memory LruCache sits in front of a DiskCache that
 * stores PNG bytes. Every entry is keyed by fileID, lastdate and size together, so a file whose
 * timestamp or length changes misses both levels. Reads go through getFromCache, which tries
 * memory first, then disk, and copies a disk hit into memory. setBitmap2Cache writes to both
 * levels and skips a level that already holds the key. flushBitmap2Disk and deleteMyCache only
 * forward to the disk layer.
 */
package com.melrolia.cache;

import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.melrolia.filemanager.util.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class MyCache {
    private LruCache<String, Bitmap> mMemoryCache;
    private DiskCache mDiskCache;
    private ActivityManager mActivityManager;
    /**
     * Cache folder "cache" under the hidden file-manager path; it ends in a separator so file
     * names can be appended directly.
     */
    private final String FileManager_Cache_Dir = Constants.FILEMANAGER_HIDEN_PATH
            + File.separator + "cache" + File.separator;

    public MyCache(ActivityManager am) {
        mDiskCache = new DiskCache(FileManager_Cache_Dir);
        mActivityManager = am;
        initMyCache();
    }

    private void initMyCache() {
        // Get memory class of this device, exceeding this amount will throw an
        // OutOfMemory exception.
        final int memClass = mActivityManager.getMemoryClass();
        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = 1024 * 1024 * memClass / 8;

        // Budget is in bytes: with a memory class of 64 MB, 1024*1024*64/8 = 8,388,608 bytes.
        // Entries are evicted least-recently-used once their summed byte counts exceed this.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in bytes rather than number
                // of items.
                return bitmap.getByteCount();
            }
        };
    }

    public void deleteMyCache() {
        mDiskCache.deleteAll();
    }

    // convert from bitmap to byte array
    private byte[] Bitmap2b(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect and decoded pixels match the
        // original.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    // convert from byte array to bitmap
    private Bitmap b2Bitmap(byte[] b) {
        Bitmap bitmap = null;
        // An empty array is never decoded and yields null.
        if (b.length != 0) {
            try {
                bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
            } catch (OutOfMemoryError error) {
                // Retry after running out of memory: a bounds-only pass reads the dimensions
                // without allocating pixels, and a second pass decodes a subsampled image aimed at
                // about 72x72.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(b, 0, b.length, options);

                options.inSampleSize = calculateInSampleSize(options, 72, 72);

                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeByteArray(b, 0, b.length, options);
            }
        }

        return bitmap;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options,
            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // The factor is taken from the smaller side, so both sides stay near or above the request.
        // For example, 300x200 gives round(200/72) = round(2.78) = 3. If neither side exceeds the
        // request, the factor stays 1.
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    public Bitmap getFromMemCache(String fileID, long lastdate, long size) {
        if (fileID == null) {
            return null;
        }

        // Locking the cache object lets Add2MemCache run its check and put as one step. Java locks
        // are reentrant, so its nested call into this method does not block.
        synchronized (mMemoryCache) {
            // Key example: fileID "abc", lastdate 5 and size 10 give "abc/5/10" on Android.
            Bitmap bitmap = mMemoryCache.get(fileID + File.separator
                    + lastdate + File.separator + size);

            if (bitmap != null) {
                return bitmap;

            } else {
                return null;
            }
        }
    }

    private void Add2MemCache(String fileID, Bitmap bmp, long lastdate,
            long size) {
        if (fileID == null) {
            return;
        }

        synchronized (mMemoryCache) {
            // An existing entry is kept rather than replaced; the lookup also marks it as recently
            // used.
            if (getFromMemCache(fileID, lastdate, size) == null) {
                mMemoryCache.put(fileID + File.separator + lastdate
                        + File.separator + size, bmp);
            }
        }
    }

    public Bitmap getFromDiskCache(String fileID, long lastdate, long size) {
        Bitmap bitmap = null;
        byte[] bitmapbyte;

        bitmapbyte = mDiskCache.get(fileID, lastdate, size);
        // A null or empty result from disk counts as a miss and returns null.
        if (bitmapbyte != null && bitmapbyte.length > 0) {
            bitmap = b2Bitmap(bitmapbyte);
        }

        return bitmap;
    }

    private void Add2DiskCache(String fileID, Bitmap bmp, long lastdate,
            long size) {
        // Checks the disk first so the costly PNG compression runs only for entries that are not
        // stored yet.
        if (!mDiskCache.isDataAvailable(fileID, lastdate, size)) {
            byte[] bitmapByte = Bitmap2b(bmp);
            mDiskCache.put(fileID, bitmapByte, lastdate, size);
        }
    }

    public Bitmap getFromCache(String fileID, long lastdate, long size) {
        if (fileID == null) {
            return null;
        }

        Bitmap bitmap = getFromMemCache(fileID, lastdate, size);
        if (bitmap == null) {
            bitmap = getFromDiskCache(fileID, lastdate, size);
            if (bitmap != null) {
                // Promotes a disk hit so the next lookup for the same key is served from memory.
                Add2MemCache(fileID, bitmap, lastdate, size);
            }
        }

        return bitmap;
    }

    public void setBitmap2Cache(String fileID, Bitmap bmp, long lastdate,
            long size) {
        if (fileID != null) {
            // Memory is filled before disk. Each level skips the write independently if it already
            // has the key.
            Add2MemCache(fileID, bmp, lastdate, size);
            Add2DiskCache(fileID, bmp, lastdate, size);
        }
    }

    public void flushBitmap2Disk() {
        mDiskCache.flush();
    }
}
