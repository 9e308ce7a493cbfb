/*
 * Stores each page start, page end and event as one row of a local SQLite table. Every public call
 * goes through record, which stamps the row with the current time, picks or makes the open helper
 * for the caller's application context, and queues the insert on one background thread, so rows
 * are written in call order. After each insert, rows more than MAX_RECORDS ids older than the new
 * one are deleted; a failed write is only logged.
 */
package com.melrolia.DataCollect;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrolia.DataCollect.Common.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records page visits and events in a table on the device, off the UI thread. Nothing is
 * uploaded. Only the newest MAX_RECORDS rows are kept.
 */
public class DataCollect {
    private static final String TAG = "DataCollect";
    private static final String DB_NAME = "datacollect.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "events";
    private static final int MAX_RECORDS = 10000;

    private static final String KIND_PAGE_START = "page_start";
    private static final String KIND_PAGE_END = "page_end";
    private static final String KIND_EVENT = "event";

    /**
     * One worker thread, so the queued writes run one at a time and in the order record submitted
     * them.
     */
    private static final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Guarded by record's lock; replaced by a new helper when a caller belongs to another
     * application context.
     */
    private static DBHelper mDBHelper = null;

    private static class DBHelper extends SQLiteOpenHelper {
        final Context mContext;

        DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT ids only grow and are never reused, which the id-based trimming in
            // record relies on.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " kind TEXT NOT NULL, page INTEGER, event INTEGER, data TEXT,"
                    + " time INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public static void onResume(Context context, short pageId) {
        // Page visits carry no event id and no data; 0 fills the event column.
        record(context, KIND_PAGE_START, pageId, (short) 0, null);
    }

    public static void onPause(Context context, short pageId) {
        record(context, KIND_PAGE_END, pageId, (short) 0, null);
    }

    public static void sendEvent(Context context, short pageId, short eventId, String label) {
        record(context, KIND_EVENT, pageId, eventId, label);
    }

    public static void sendEvent(Context context, short pageId, short eventId, Properties prop) {
        // The properties are stored as their text form, such as {key=value}; a null prop gives a
        // null data column.
        record(context, KIND_EVENT, pageId, eventId, prop == null ? null : prop.toString());
    }

    private static synchronized void record(Context context, String kind, short pageId,
            short eventId, String data) {
        // With no context nothing is recorded and nothing is queued.
        if (context == null) {
            return;
        }
        // the helper writes to the database of the application it was made for
        if (mDBHelper == null || mDBHelper.mContext != context.getApplicationContext()) {
            mDBHelper = new DBHelper(context.getApplicationContext());
        }
        // Copied to a local so the queued task keeps the helper chosen now, even if a later call
        // replaces mDBHelper.
        final DBHelper helper = mDBHelper;
        final ContentValues values = new ContentValues();
        values.put("kind", kind);
        values.put("page", pageId);
        values.put("event", eventId);
        values.put("data", data);
        // The time is taken at the call, not when the queued write runs.
        values.put("time", System.currentTimeMillis());
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SQLiteDatabase db = helper.getWritableDatabase();
                    // With id 10005 the delete below removes ids up to 5, leaving ids 6 to 10005,
                    // so at most 10000 rows remain; if insert returns -1 the bound is -10001 and
                    // nothing is deleted.
                    long id = db.insert(TABLE, null, values);
                    db.delete(TABLE, "_id <= ?", new String[] { String.valueOf(id - MAX_RECORDS) });
                } catch (SQLiteException e) {
                    // Errors that reach here are logged with the row values and that row is not
                    // tried again; the worker thread keeps serving later writes.
                    Logger.e(TAG, "record " + values, e);
                }
            }
        });
    }
}
