/*
 * Caches byte arrays on disk, one file per id, named by a hash of the id, with new entries first
 * held in a pending map. get and isDataAvailable look in the pending map first and read the file
 * only when the id is not pending. put adds to the map and, once MAX_PENDING entries are waiting,
 * calls flush, which takes every pending entry under the lock and writes the files outside it.
 * deleteAll drops both the pending entries and the files in the folder.
 */
package com.melrolia.cache;

import com.melrolia.log.MyLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A folder of byte arrays keyed by id. Each entry remembers the modified date and size of the file
 * it was made from, and a lookup with another date or size misses, so a changed file never gets
 * its old data back. New entries are held in memory and written out by flush, or once
 * MAX_PENDING of them are waiting.
 */
public class DiskCache {
    private static final String TAG = "DiskCache";
    private static final int MAX_PENDING = 20;

    private final File mCacheDir;
    /**
     * Pending entries by id, in insertion order; a second put with the same id replaces the first.
     * Every access locks on this map.
     */
    private final Map<String, Entry> mPending = new LinkedHashMap<String, Entry>();

    private static class Entry {
        final String id;
        final long lastdate;
        final long size;
        final byte[] data;

        Entry(String id, long lastdate, long size, byte[] data) {
            this.id = id;
            this.lastdate = lastdate;
            this.size = size;
            this.data = data;
        }

        /**
         * All three must be equal, so an entry stored for a file whose size or date has since
         * changed makes the lookup miss.
         */
        boolean matches(String id, long lastdate, long size) {
            return this.id.equals(id) && this.lastdate == lastdate && this.size == size;
        }
    }

    public DiskCache(String cacheDir) {
        mCacheDir = new File(cacheDir);
    }

    public byte[] get(String id, long lastdate, long size) {
        if (id == null) {
            return null;
        }
        // The lock covers only the map; the file is read outside it.
        synchronized (mPending) {
            Entry pending = mPending.get(id);
            if (pending != null) {
                // A pending entry hides the file even when it does not match, so older data on
                // disk is not returned for that id.
                return pending.matches(id, lastdate, size) ? pending.data : null;
            }
        }
        // The id stored in the file is compared too, so another id whose hash names the same file
        // misses.
        Entry entry = read(getFile(id), true);
        return (entry != null && entry.matches(id, lastdate, size)) ? entry.data : null;
    }

    public boolean isDataAvailable(String id, long lastdate, long size) {
        if (id == null) {
            return false;
        }
        synchronized (mPending) {
            Entry pending = mPending.get(id);
            if (pending != null) {
                return pending.matches(id, lastdate, size);
            }
        }
        // With readData false only the header is read, so this check does not load the bytes.
        Entry entry = read(getFile(id), false);
        return entry != null && entry.matches(id, lastdate, size);
    }

    public void put(String id, byte[] data, long lastdate, long size) {
        if (id == null || data == null) {
            return;
        }
        boolean isFull;
        synchronized (mPending) {
            mPending.put(id, new Entry(id, lastdate, size, data));
            // With MAX_PENDING 20, the 20th distinct pending id sets isFull; flush is called after
            // leaving the lock, so writing files does not block other callers.
            isFull = mPending.size() >= MAX_PENDING;
        }
        if (isFull) {
            flush();
        }
    }

    public void flush() {
        List<Entry> entries;
        synchronized (mPending) {
            // The map is emptied under the lock, so puts made while the files are written wait for
            // the next flush.
            entries = new ArrayList<Entry>(mPending.values());
            mPending.clear();
        }
        if (entries.isEmpty()) {
            return;
        }
        // When the folder cannot be made, the entries taken above are not put back.
        if (!mCacheDir.isDirectory() && !mCacheDir.mkdirs()) {
            MyLog.e(TAG, "cannot create " + mCacheDir);
            return;
        }
        for (Entry entry : entries) {
            write(entry);
        }
    }

    public void deleteAll() {
        synchronized (mPending) {
            mPending.clear();
        }
        // listFiles returns null when the folder is missing or cannot be listed.
        File[] files = mCacheDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    f.delete();
                }
            }
        }
    }

    private File getFile(String id) {
        // Ids with the same hash share a file; the id in its header tells them apart on read.
        return new File(mCacheDir, hash(id));
    }

    /**
     * File layout: id, modified date, size, data length, data. With readData false only the
     * header is read.
     */
    private Entry read(File file, boolean readData) {
        // A missing file is a miss, not an error.
        if (!file.isFile()) {
            return null;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            String id = in.readUTF();
            long lastdate = in.readLong();
            long size = in.readLong();
            byte[] data = null;
            if (readData) {
                // The length is read from the file, where write stored it just before the data.
                data = new byte[in.readInt()];
                in.readFully(data);
            }
            return new Entry(id, lastdate, size, data);
        } catch (IOException e) {
            // A short or unreadable file counts as a miss.
            MyLog.custException(TAG, "read " + file, e);
            return null;
        } finally {
            close(in);
        }
    }

    private void write(Entry entry) {
        File file = getFile(entry.id);
        DataOutputStream out = null;
        boolean isWritten = false;
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            out.writeUTF(entry.id);
            out.writeLong(entry.lastdate);
            out.writeLong(entry.size);
            out.writeInt(entry.data.length);
            out.write(entry.data);
            // Closing flushes the buffered stream, and the file is kept only when this close
            // succeeds.
            out.close();
            isWritten = true;
        } catch (IOException e) {
            MyLog.custException(TAG, "write " + file, e);
            close(out);
        }
        // a half-written file would only fail later reads, so it is removed
        if (!isWritten) {
            file.delete();
        }
    }

    /**
     * Null-tolerant close; a failure to close is logged, not thrown.
     */
    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                MyLog.custException(TAG, "close", e);
            }
        }
    }

    /**
     * Ids are file paths, so they are turned into a flat file name.
     */
    private static String hash(String id) {
        try {
            // The 16-byte MD5 digest becomes 32 lowercase hex characters, two per byte; b & 0xff
            // turns negative bytes into 0 to 255 before formatting.
            byte[] digest = MessageDigest.getInstance("MD5").digest(id.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // The fallback name is the hex of String.hashCode, up to 8 characters; the stored id
            // check still tells colliding ids apart.
            return Integer.toHexString(id.hashCode());
        } catch (UnsupportedEncodingException e) {
            return Integer.toHexString(id.hashCode());
        }
    }
}
