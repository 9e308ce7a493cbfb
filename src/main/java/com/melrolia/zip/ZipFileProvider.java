package com.melrolia.zip;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

public class ZipFileProvider extends ContentProvider{

    public static final String AUTHORITY = "com.melrolia.zipfiles";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY + "/");

    public static final String ZIP_TABLE = "zipfiles";
    public static final String _ID = "_id";
    public static final String NAME = "name";
    public static final String PATH = "path";
    public static final String ISDIR = "isdir";
    public static final String CRC = "crc";
    public static final String LEVEL = "level";
    public static final String LASTMODIFYTIME = "modifytime";

    private static final int FILES = 1;
    private static final int FILE_ID = 2;
    /**
     * Built once at class load; URIs matching neither pattern give NO_MATCH and fall through every
     * switch below.
     */
    private static final UriMatcher sURIMatcher = buildUriMatcher();
    private ZipDatabaseHelper mZipDatabaseHelper;

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(AUTHORITY, "files", FILES);
        matcher.addURI(AUTHORITY, "file/#", FILE_ID);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        mZipDatabaseHelper = new ZipDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;

        // Only the files URI is queried; file/<id> and unknown URIs return a null cursor.
        int match = sURIMatcher.match(uri);

        switch (match) {
            case FILES:
                SQLiteDatabase db = mZipDatabaseHelper.getReadableDatabase();
                cursor = db.query("zipfiles", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
        }

        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = sURIMatcher.match(uri);
        int result = 0;

        // Opened before matching, so an unknown URI still opens the database but deletes nothing
        // and returns 0.
        SQLiteDatabase db = mZipDatabaseHelper.getWritableDatabase();

        switch (match) {
            case FILES:
                result = db.delete(ZIP_TABLE, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case FILE_ID:
                String strID = uri.getLastPathSegment();
                if (strID != null) {
                    // The path id replaces any caller selection; the # pattern only matches
                    // digits, so file/7 deletes with the clause _id=7.
                    selection = _ID + "=" + strID;
                }
                result = db.delete(ZIP_TABLE, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
        }

        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        Uri uri1 = null;
        int match = sURIMatcher.match(uri);

        switch (match) {
            case FILES:
                SQLiteDatabase db = mZipDatabaseHelper.getWritableDatabase();

                // SQLiteDatabase.insert returns -1 when the row cannot be inserted, and that value
                // goes into the returned URI as file/-1.
                long id = db.insert(ZIP_TABLE, null, values);

                uri1 = Uri.withAppendedPath(AUTHORITY_URI, "file/"+id);

                break;
        }

        return uri1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {

        int iResult = 0;
        int match = sURIMatcher.match(uri);
        SQLiteDatabase db = mZipDatabaseHelper.getWritableDatabase();
        switch (match) {
            case FILES:

                break;
            case FILE_ID:
                String strID = uri.getLastPathSegment();

                if (strID != null)
                {
                    // As in delete, the id from the path replaces the caller's selection.
                    selection = _ID + "=" + strID;
                }

                iResult = db.update(ZIP_TABLE, values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
        }

        return iResult;
    }

    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {

        ContentProviderResult[] result;
        SQLiteDatabase db = mZipDatabaseHelper.getWritableDatabase();
        // super.applyBatch dispatches each operation to this provider's insert, update and delete,
        // which get the same cached database from the helper and so join this transaction; an
        // exception skips setTransactionSuccessful and endTransaction rolls back the whole batch.
        db.beginTransaction();
        try {
            result = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return result;
    }

}
