/*
 * Opens the recent-files SQLite database in its own folder under the app's hidden path, creating
 * that folder before each open. A new file gets the recent table, which has the favorites columns
 * plus open_time, and a unique index on name, type and _data. A file whose stored version is above
 * 1000 goes to onDowngrade, which drops the recent table and rebuilds the same schema, so its rows
 * are lost.
 */
package com.melrolia.filemanager.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.melrolia.filemanager.util.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecentDBHelper extends SQLiteOpenHelper {
	private static final String TAG = "RecentDBHelper";
	private static final boolean DEBUG = false;
	private static final int DB_VERSION = 1000;
    private static final String sql = "CREATE TABLE IF NOT EXISTS " + "recent" 
            + " (" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "name" + " TEXT COLLATE LOCALIZED,"
            + "icon" + " TEXT,"
            + "path" + " TEXT,"
            + "size" + " INTEGER,"
    	+ "modify" + " INTEGER"
	+ "open_time" + " INTEGER" + ");";
	private static final String Recent_DbName = "recent.db";
	private static final String FileManager_Cache_Dir = 
	        Constants.FILEMANAGER_HIDEN_PATH+ File.separator + "recent" + File.separator;
	/**
	 * Passed to SQLiteOpenHelper as the database name: the hidden path followed by
	 * recent/recent.db.
	 */
	public static final String mDbName= FileManager_Cache_Dir + Recent_DbName;

	/**
	 * Runs only for a new file, from onCreate. _id aliases the rowid as in the favorites table,
	 * and open_time is the one extra column.
	 */
	private void createRecentTable(SQLiteDatabase db) {       
        db.execSQL("CREATE TABLE "
				+ "recent"
				+"(" +
				"_id" + " INTEGER PRIMARY KEY ," +
				RecentDBUtil.Recent.RECENT_NAME + " TEXT NOT NULL,"+
				RecentDBUtil.Recent.RECENT_TYPE + " TEXT NOT NULL,"+
                "file_id" + " INTEGER,"+
				"_data" + " TEXT,"+
                "parent" + " INTEGER,"+
				"_size" + " INTEGER,"+
				"format" + " INTEGER,"+
                "mime_type" + " TEXT,"+
				"_display_name" + " TEXT,"+
                "date_modified" + " INTEGER,"+
				"media_type" + " INTEGER,"+
                "title" + " TEXT,"+
				"is_exists" + " INTEGER,"+
				"open_time" + " INTEGER)");
		
        // Rejects a second row with the same name, type and _data, so SQLiteDatabase.insert
        // returns -1 for it. Rows with a null _data never clash.
        db.execSQL(" CREATE UNIQUE INDEX " + "RECENT_INDEX" +" ON "+
                "recent"+" ( " +
                RecentDBUtil.Recent.RECENT_NAME+","+
                RecentDBUtil.Recent.RECENT_TYPE+","+
                "_data"+" ) ");
		
	}

	public RecentDBHelper(Context context) {
		super(context, mDbName, null, DB_VERSION);
	}

	/** Opening creates only the database's own folder; the hidden folder above it may be missing too. */
	@Override
	public SQLiteDatabase getWritableDatabase() {
		new File(FileManager_Cache_Dir).mkdirs();
		return super.getWritableDatabase();
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		new File(FileManager_Cache_Dir).mkdirs();
		// The read-only open also creates the folder first.
		return super.getReadableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createRecentTable(db);
	}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Reached when the stored version is between 1 and 999; the open then fails with this
        // exception.
        throw new RuntimeException("Not implement");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "onDowngrade..... oldVersion= "+oldVersion+ " newVersion"+newVersion);
    	// newVersion is always DB_VERSION, so with 1000 this branch runs on every downgrade.
    	if (newVersion == 1000){
			dropAllTables(db);
			createRecentforV1000(db);
		}
    }
	
	public void dropAllTables(SQLiteDatabase db) {
		List<String> list = new ArrayList<String>();
		Cursor c = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table';",null);
		if (c != null) {
			c.moveToFirst();
			while (c != null && !c.isAfterLast()) {
				// Column 1 of sqlite_master is the table name. An empty result skips the loop,
				// since moveToFirst leaves the cursor past the end.
				String tableName = c.getString(1);
				if (!tableName.equals("android_metadata") && !tableName.equals("sqlite_sequence"))  
					list.add(tableName);
				c.moveToNext();
			}
			if (c != null)
				c.close();
		}

		for (String tableName : list) {
			Log.d(TAG, "tableName= "+ tableName);
			// Only the recent table is dropped; any other listed table is logged and kept.
			if ("recent".equals(tableName)) {
				db.execSQL("DROP TABLE IF EXISTS " + tableName);
			}
		}
	}
	
	/**
	 * Same columns and index as createRecentTable, so a downgraded file matches a new one.
	 */
	private void createRecentforV1000(SQLiteDatabase db){
		db.execSQL("CREATE TABLE "
				+ "recent"
				+"(" +
				"_id" + " INTEGER PRIMARY KEY ," +
				RecentDBUtil.Recent.RECENT_NAME + " TEXT NOT NULL,"+
				RecentDBUtil.Recent.RECENT_TYPE + " TEXT NOT NULL,"+
				"file_id" + " INTEGER,"+
				"_data" + " TEXT,"+
				"parent" + " INTEGER,"+
				"_size" + " INTEGER,"+
				"format" + " INTEGER,"+
				"mime_type" + " TEXT,"+
				"_display_name" + " TEXT,"+
				"date_modified" + " INTEGER,"+
				"media_type" + " INTEGER,"+
				"title" + " TEXT,"+
				"is_exists" + " INTEGER,"+
				"open_time" + " INTEGER)");

		db.execSQL(" CREATE UNIQUE INDEX " + "RECENT_INDEX" +" ON "+
				"recent"+" ( " +
				RecentDBUtil.Recent.RECENT_NAME+","+
				RecentDBUtil.Recent.RECENT_TYPE+","+
				"_data"+" ) ");
	}
}
