/*
 * Creates and upgrades the SQLite database behind ZipFileProvider, which holds a single zipfiles
 * table with one row per archive entry.
 */
package com.melrolia.zip;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrolia.log.MyLog;

public class ZipDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "zipfile.db";
    private static final int DB_VERSION = 1001;
    private static final String TAG = "ZipDatabaseHelper";
    private static final boolean DEBUG = true;

    private static final String sql = "CREATE TABLE IF NOT EXISTS zipfiles ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "name TEXT COLLATE LOCALIZED,level INTEGER,"
            + "path TEXT,isdir TEXT," + "crc TEXT,modifytime TEXT" + ");";

    public ZipDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (DEBUG) {
            MyLog.d(TAG, "sql = " + sql);
        }
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (DEBUG) {
            MyLog.d(TAG, "onUpgrade: oldVersion: " + oldVersion + "newVersion: "
                    + newVersion);
        }
        // Any version change drops the table and recreates it empty, so all stored rows are lost
        // rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS zipfiles");
        onCreate(db);
    }

}
