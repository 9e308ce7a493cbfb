/*
 * Creates and opens apks.db, which holds the single apks table whose column names match
 * ApksProvider's constants. The table is created only when the database file is first created, and
 * the name column uses LOCALIZED collation so that ordering by name follows the device locale.
 */
package com.melrolia.filemanager.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final boolean DEBUG = false;
    private static final String TAG = "DatabaseHelper";
    
	private static final String DB_NAME = "apks.db";
	/**
	 * A higher version on an existing database makes SQLiteOpenHelper call onUpgrade, which here
	 * throws.
	 */
	private static final int DB_VERSION = 1000;
	
	/**
	 * AUTOINCREMENT keeps _id values from being reused after rows are deleted.
	 */
	private static final String sql = "CREATE TABLE IF NOT EXISTS apks (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ "name TEXT COLLATE LOCALIZED,"
		+ "icon TEXT,"
		+ "path TEXT,"
		+ "size INTEGER,"
		+ "modify INTEGER"
		+ ");";
	
	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(sql);		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		throw new RuntimeException("Not implement");
	}
}
