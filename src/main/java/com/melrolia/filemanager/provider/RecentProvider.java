/*
 * Exposes the recent table through a content provider: a UriMatcher sorts each URI into the whole
 * table or one row by numeric id, and every operation takes its database from the helper made in
 * onCreate. Query and delete accept both forms, insert only the table form and update only the
 * single-row form; unmatched URIs yield null or 0. Insert, delete and update notify observers of
 * the given URI after writing, so cursors registered on it can reload.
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

public class RecentProvider extends ContentProvider {

    /**
     * The matcher is built with this authority, so URIs under any other authority fall to
     * NO_MATCH.
     */
    public static final String AUTHORITY = "com.melrolia.filemanager.recent";

    /**
     * Base ".../recent/" that insert appends the new row id to when building the returned row URI.
     */
    public static final Uri CONTENT_AUTHORITY_SLASH =
            RecentDBUtil.Recent.CONTENT_ID_URI_BASE;

    /** The URI matcher. */
    private static final UriMatcher sURIMatcher = buildUriMatcher();
    
    /** The match for the entire recent table. */
    private static final int RECENTS = 1;
    
    /** The match for a single row in the recent table. */
    private static final int RECENT = 2;
    
    /**
     * Assigned once in onCreate; every operation reads it, so none can run before onCreate has set
     * it.
     */
    private RecentDBHelper mDatabaseHelper;
      
    /** {@inheritDoc} */
    @Override
    public boolean onCreate() {
        mDatabaseHelper = new RecentDBHelper(getContext());
        return true;
    }

   
    /** {@inheritDoc} */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {     
        final SQLiteDatabase doc = mDatabaseHelper.getReadableDatabase();         
        final int match = sURIMatcher.match(uri);
        Cursor retCursor;
        switch (match) {
            case RECENTS:
                // The whole-table form passes the caller's selection and arguments straight
                // through.
                retCursor = doc.query(RECENT_TABLE, projection, selection, selectionArgs, null,
                        null, sortOrder);
                break;
            case RECENT:
            {
                final long id = ContentUris.parseId(uri);
                // parseId reads the trailing number; for .../recent/7 with selection "name = ?"
                // the filter becomes "_id = 7 AND (name = ?)", so the caller's arguments still bind
                // to their own placeholders.
                String filter = _ID + " = " + id;
                if (!TextUtils.isEmpty(selection)) {
                    filter += " AND (" + selection + ")";
                }
                retCursor = doc.query(RECENT_TABLE, projection, filter, selectionArgs, null,
                        null, sortOrder);
                break;
            }
            default:
                // Unmatched URIs return null rather than throwing.
                retCursor = null;
                break;
        }
        return retCursor;
    }

    /** {@inheritDoc} */
    @Override
    public String getType(Uri uri) {
        throw new RuntimeException("Not implement");
    }

    /** {@inheritDoc} */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final int match = sURIMatcher.match(uri);
        Uri retUri = null;
        switch (match) {
            case RECENTS:
            {
                final SQLiteDatabase recent = mDatabaseHelper.getWritableDatabase();
                // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, in
                // which case no URI is returned.
                final long id = recent.insert(RECENT_TABLE, null, values);
                // For id 12 the result is the base URI with "12" appended: .../recent/12.
                if (id != -1) {
                    retUri = Uri.withAppendedPath(CONTENT_AUTHORITY_SLASH, String.valueOf(id));
                }
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            }
        }       
        // Stays null for any URI that is not the whole-table form.
        return retUri;
    }

    /** {@inheritDoc} */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int match = sURIMatcher.match(uri);
        final SQLiteDatabase recent = mDatabaseHelper.getWritableDatabase();
        int iResult = 0;
		
        switch (match) {
            case RECENTS:
                // A null selection removes every row, as SQLiteDatabase.delete does.
                iResult = recent.delete(RECENT_TABLE, selection, selectionArgs);
                // Observers are notified on the given URI whether or not any row was removed.
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case RECENT:
            	String strID = uri.getLastPathSegment();
            	String strSelection = selection;
            	
            	// The id from the path replaces the caller's selection entirely instead of
            	// combining with it as query does; for .../recent/5 only row 5 is targeted.
            	if(strID != null) {
            		strSelection = _ID + "=" + strID;
            		selectionArgs = null;
            	}
            	iResult = recent.delete(RECENT_TABLE, strSelection, selectionArgs);
            	getContext().getContentResolver().notifyChange(uri, null);
            	break;
            default:
            	break;
        }
        
        // Number of rows removed, or 0 for an unmatched URI.
        return iResult;
    }

    /** {@inheritDoc} */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        final int match = sURIMatcher.match(uri);
        final SQLiteDatabase recent = mDatabaseHelper.getWritableDatabase();
        String strID;
        String strSelection;
        int iResult = 0;

        // Only single-row URIs are written; the whole-table form falls to default and returns 0
        // without touching the table.
        switch (match) {
            case RECENT:
                strID = uri.getLastPathSegment();
                strSelection = selection;
                // Same rule as delete: the path id replaces any caller selection.
                if (strID != null) {
                    strSelection = _ID + "=" + strID;
                    selectionArgs = null;
                }
                iResult = recent.update(RECENT_TABLE, values, strSelection,
                        selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                break;
        }
        return iResult;
    }  
    
    /**
     * Table name, also used as the path segment in the matcher patterns and in the URI insert
     * returns.
     */
    public static final String RECENT_TABLE = "recent";
    
    /**
     * Key column the single-row branches filter on.
     */
    public static final String _ID = "_id";
    
    public static final String PATH = "path";
    public static final String NAME = "name";
    public static final String ICON = "icon";    
    public static final String SIZE = "size";
    public static final String MODIFY_DATE = "modify";
    public static final String OPEN_TIME = "open_time";
    
    public RecentProvider() {
        super();        
    }
    
    /**
     * Both patterns share one authority; "#" matches only a numeric segment, so .../recent/abc
     * matches nothing.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = AUTHORITY;       
        matcher.addURI(authority, RECENT_TABLE, RECENTS);
        matcher.addURI(authority, RECENT_TABLE + "/#", RECENT);
        return matcher;
    }
    /**
     * Appends "recent" directly to the string form of the base URI, adding no separator of its
     * own.
     */
    public static Uri getContentUri(){
    	return Uri.parse(CONTENT_AUTHORITY_SLASH + RECENT_TABLE);    	
    }

}
