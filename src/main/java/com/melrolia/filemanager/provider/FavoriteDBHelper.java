/*
 * Opens the favorites SQLite database in a fixed folder under the app's hidden path, creating that
 * folder before each open. A new file gets the myfavorite table and its unique index from
 * onCreate. A file whose stored version is above 1000 goes to onDowngrade, which drops that table
 * and rebuilds the same schema, so its rows are lost. FavoriteProvider uses this helper for its
 * reads and writes.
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

public class FavoriteDBHelper extends SQLiteOpenHelper {
	private static final String TAG = "FavoriteDBHelper";
	private static final boolean DEBUG = false;
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file. A stored 0 (new file)
	 * leads to onCreate, a lower value to onUpgrade, and a higher one to onDowngrade.
	 */
	private static final int DB_VERSION = 1000;
    private static final String sql = "CREATE TABLE IF NOT EXISTS " + FavoriteProvider.MYFAVORITE_TABLE 
            + " (" + FavoriteProvider._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + FavoriteProvider.NAME + " TEXT COLLATE LOCALIZED,"
            + FavoriteProvider.ICON + " TEXT,"
            + FavoriteProvider.PATH + " TEXT,"
            + FavoriteProvider.SIZE + " INTEGER,"
            + FavoriteProvider.MODIFY_DATE + " INTEGER" + ");";
	private static final String MyFavorite_DbName = "favorite.db";
	private static final String FileManager_Cache_Dir = 
	        Constants.FILEMANAGER_HIDEN_PATH+ File.separator + "myfavorite" + File.separator;
	/**
	 * Passed to SQLiteOpenHelper as the database name: the hidden path followed by
	 * myfavorite/favorite.db.
	 */
	public static final String mDbName= FileManager_Cache_Dir + MyFavorite_DbName;

	public FavoriteDBHelper(Context context) {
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
		// The read-only open also creates the folder first, for the same reason as the writable
		// open.
		new File(FileManager_Cache_Dir).mkdirs();
		return super.getReadableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createMyFavoriteTable(db);
	}

	/**
	 * Runs only for a new file. _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so it aliases
	 * SQLite's rowid, and an id freed by deleting the highest row can be handed out again.
	 */
	private void createMyFavoriteTable(SQLiteDatabase db) {       
        db.execSQL("CREATE TABLE "
                + "myfavorite"
				+"(" +
				"_id" + " INTEGER PRIMARY KEY ," +
				FavoriteDBUtil.MyFavorite.FAVORITE_NAME + " TEXT NOT NULL,"+
				FavoriteDBUtil.MyFavorite.FAVORITE_TYPE + " TEXT NOT NULL,"+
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
				"is_exists" + " INTEGER)");
		
        // Rejects a second row with the same name, type and _data. SQLiteDatabase.insert then
        // returns -1, and the provider's insert returns a null Uri. Rows whose _data is null never
        // clash, since SQLite treats nulls as distinct in a unique index.
        db.execSQL(" CREATE UNIQUE INDEX " + "FAVORITE_INDEX" +" ON "+
                "myfavorite"+" ( " +
                FavoriteDBUtil.MyFavorite.FAVORITE_NAME+","+
                FavoriteDBUtil.MyFavorite.FAVORITE_TYPE+","+
                "_data"+" ) ");
		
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
			createFavoriteforV1000(db);
		}
    }
	
	public void dropAllTables(SQLiteDatabase db) {
		List<String> list = new ArrayList<String>();
		// Column 1 of sqlite_master is the table name. On an empty result, moveToFirst leaves the
		// cursor past the end and the loop body never runs.
		Cursor c = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table';",null);
		if (c != null) {
			c.moveToFirst();
			while (c != null && !c.isAfterLast()) {
				String tableName = c.getString(1);
				// SQLite's and Android's bookkeeping tables are left out of the list.
				if (!tableName.equals("android_metadata") && !tableName.equals("sqlite_sequence"))  
					list.add(tableName);
				c.moveToNext();
			}
			if (c != null)
				c.close();
		}

		for (String tableName : list) {
			Log.d(TAG, "tableName= "+ tableName);
			// Only the favorites table is dropped; the other listed tables are just logged and
			// stay in place.
			if ("myfavorite".equals(tableName)) {
				db.execSQL("DROP TABLE IF EXISTS " + tableName);
			}
		}
	}

	/**
	 * Same columns and index as createMyFavoriteTable, so a downgraded file ends up with the same
	 * schema as a new one.
	 */
	private void createFavoriteforV1000(SQLiteDatabase db){
		db.execSQL("CREATE TABLE "
				+ "myfavorite"
				+"(" +
				"_id" + " INTEGER PRIMARY KEY ," +
				FavoriteDBUtil.MyFavorite.FAVORITE_NAME + " TEXT NOT NULL,"+
				FavoriteDBUtil.MyFavorite.FAVORITE_TYPE + " TEXT NOT NULL,"+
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
				"is_exists" + " INTEGER)");

		db.execSQL(" CREATE UNIQUE INDEX " + "FAVORITE_INDEX" +" ON "+
				"myfavorite"+" ( " +
				FavoriteDBUtil.MyFavorite.FAVORITE_NAME+","+
				FavoriteDBUtil.MyFavorite.FAVORITE_TYPE+","+
				"_data"+" ) ");
	}
	
	private void createTableforV1001(SQLiteDatabase db){
	}
}
