/*
 * Serves the apks table of DatabaseHelper's database under one authority. Each call resolves its
 * URI through the shared static UriMatcher, then runs the matching SQLiteDatabase call. The
 * collection URI supports query, insert and delete by selection, and the single-row form apk/<id>
 * supports delete and update by _id. Any URI a method does not handle gives null from query and
 * insert and 0 from delete and update. Delete and update notify observers of the URI that was
 * passed in.
 */
package com.melrolia.filemanager.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ApksProvider extends ContentProvider {
	public static final String AUTHORITY = "com.melrolia.filemanager";
	/**
	 * Base URI with a trailing slash; both getContentUri and insert append a path to it.
	 */
	public static final Uri CONTENT_AUTHORITY_SLASH = Uri.parse("content://" + AUTHORITY + "/");	
	
	public static final String APKS_TABLE = "apks";
	private static final int APKS = 1;
	private static final int APK_ID = 2;
	
	private DatabaseHelper mDatabaseHelper;
	private static final UriMatcher sURIMatcher = buildUriMatcher();
	
	public static final String _ID = "_id";	
	public static final String NAME = "name";
	public static final String ICON = "icon";
	public static final String PATH = "path";
	public static final String SIZE = "size";
	public static final String MODIFY_DATE = "modify";
	
	private static UriMatcher buildUriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

		matcher.addURI(AUTHORITY, APKS_TABLE, APKS);
		// The '#' wildcard matches only a numeric segment, so apk/abc matches nothing.
		matcher.addURI(AUTHORITY, "apk/#", APK_ID);

		return matcher;
	}
	
	@Override
	public boolean onCreate() {
		// SQLiteOpenHelper does not open or create the database file until the first
		// getReadableDatabase or getWritableDatabase call.
		mDatabaseHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;

		int match = sURIMatcher.match(uri);
		switch (match) {
		case APKS: {

			final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			// Grouping and having are passed as null, so rows come back ungrouped and in the
			// caller's sortOrder.
			cursor = db.query(APKS_TABLE, projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		}
		default:
			break;
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		throw new RuntimeException("Not implement");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri nUri = null;

		int match = sURIMatcher.match(uri);
		switch (match) {
		case APKS: {
			final long id = mDatabaseHelper.getWritableDatabase()
					.insert(APKS_TABLE, null, values);
			nUri = Uri.withAppendedPath(CONTENT_AUTHORITY_SLASH, "apk/" + id);
			break;
		}
		default:
			break;
		}
		return nUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int iResult = 0;

		int match = sURIMatcher.match(uri);
		final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		switch (match) {
		case APKS: {
			iResult = db.delete(APKS_TABLE, selection,
					selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		}
		case APK_ID: {
			String strID = uri.getLastPathSegment();
			// The caller's selection is replaced by the id, so apk/5 deletes with "_id=5" whatever
			// selection was passed.
			if (strID != null)
				selection = _ID + "=" + strID;

			iResult = db.delete(APKS_TABLE, selection,
					selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		}
		default:
			break;
		}
		return iResult;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int iResult = 0;

		int match = sURIMatcher.match(uri);
		final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		switch (match) {
		case APK_ID: {
			String strID = uri.getLastPathSegment();
			if (strID != null)
				selection = _ID + "=" + strID;

			iResult = db.update(APKS_TABLE, values, selection,
					selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		}
		default:
			break;
		}
		return iResult;
	}

	public static Uri getContentUri() {
		return Uri.parse(CONTENT_AUTHORITY_SLASH + APKS_TABLE);
	}
}
