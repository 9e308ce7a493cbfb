/*
 * Exposes the myfavorite table through a content provider that accepts two URI forms: the table
 * path for all rows, and the table path plus a numeric id for one row. Each call matches the URI,
 * opens the database through FavoriteDBHelper and runs the SQL. The row form puts an _id test in
 * front of the caller's selection. insert accepts only the table form and update only the row
 * form; writes notify observers of the URI they were given.
 */
package com.melrolia.filemanager.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class FavoriteProvider extends ContentProvider {
    public static final String _ID = "_id";
    /**
     * Base URI from FavoriteDBUtil. insert appends new ids to it and getContentUri appends the
     * table name.
     */
    public static final Uri CONTENT_AUTHORITY_SLASH = FavoriteDBUtil.MyFavorite.CONTENT_ID_URI_BASE;
    public static final String AUTHORITY = "com.melrolia.filemanager.myfavorite";
    public static final String MYFAVORITE_TABLE = "myfavorite";
    public static final String NAME = "name";
    public static final String ICON = "icon";
    public static final String PATH = "path";
    public static final String SIZE = "size";
    public static final String MODIFY_DATE = "modify";
    /**
     * Codes returned by the matcher: 1 for the whole table, 2 for a single row.
     */
    private static final int FAVOROTES = 1;
    private static final int FAVOROTE = 2;
    private static final UriMatcher sURIMatcher = buildUriMatcher();
    private FavoriteDBHelper mDatabaseHelper;

    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY, MYFAVORITE_TABLE, FAVOROTES);
        // # matches only a numeric segment, so myfavorite/abc matches neither pattern.
        matcher.addURI(AUTHORITY, MYFAVORITE_TABLE+"/#", FAVOROTE);
        return matcher;
    }
   
    @Override
    public boolean onCreate() {
        // Constructing the helper does not open the file; the first query, insert, delete or
        // update does.
        mDatabaseHelper = new FavoriteDBHelper(getContext());
        return true;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        int match = sURIMatcher.match(uri);
        switch (match) {
        case FAVOROTES:
            c = db.query(MYFAVORITE_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case FAVOROTE:
            long id = ContentUris.parseId(uri);
            // For example, .../myfavorite/42 with selection name=? becomes _id = 42 AND (name=?).
            // The parentheses keep an OR in the caller's selection from bypassing the id test, and
            // selectionArgs fill only the caller's placeholders.
            String mSelection = _ID + " = " + id;
            if (!TextUtils.isEmpty(selection)) {
                mSelection += " AND (" + selection + ")";
            }
            c = db.query(MYFAVORITE_TABLE, projection, mSelection, selectionArgs, null, null, sortOrder);
            break;
        }
        // Null when the URI matched neither form.
        return c;
    }

    @Override
    public String getType(Uri uri) {
        throw new RuntimeException("Not implement");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = -1;
        Uri insertedUri = null;
        int match = sURIMatcher.match(uri);
        switch (match) {
        case FAVOROTES:
            SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
            // Returns -1 on failure, including a clash with the unique name, type and _data index;
            // insertedUri then stays null.
            id = db.insert(MYFAVORITE_TABLE, null, values);
            if (id != -1) {
                insertedUri = Uri.withAppendedPath(CONTENT_AUTHORITY_SLASH, String.valueOf(id));
            }
            // Observers of the table URI are notified even when the insert returned -1.
            getContext().getContentResolver().notifyChange(uri, null);
            break;
        default:
            break;
        }
        return insertedUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = sURIMatcher.match(uri);
        int iResult = 0;
        String strID = null;
        String strSelection = null;
        // Opened before the match, so an unmatched URI still opens the database and the method
        // returns 0.
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        switch (match) {
        case FAVOROTES:
            // A null selection deletes every row.
            iResult= db.delete(MYFAVORITE_TABLE, selection, selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            break;
        case FAVOROTE:
            strID = uri.getLastPathSegment();
            strSelection = selection;
            if(null != strID){
                // Same combining as in query: .../myfavorite/7 with no selection gives _id=7.
                strSelection = "_id=" + strID + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
            }
            iResult = db.delete(MYFAVORITE_TABLE, strSelection, selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            break;
        }
        return iResult;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int iResult = 0;
        String strID = null;
        int match = sURIMatcher.match(uri);
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        switch (match) {
        // Only single rows can be updated. The table form falls through and returns 0 without
        // writing.
        case FAVOROTE:
            strID = uri.getLastPathSegment();
            String strSelection = selection;
            if(null != strID){
                strSelection = "_id=" + strID + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
            }
            iResult = db.update(MYFAVORITE_TABLE, values, strSelection,selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            break;
        }
        return iResult;
    }

    public static Uri getContentUri() {
        // Joins the base URI's text and the table name with no separator added here.
        return Uri.parse(CONTENT_AUTHORITY_SLASH + MYFAVORITE_TABLE);
    }
    
}
