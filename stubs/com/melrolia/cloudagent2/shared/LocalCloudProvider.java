/*
 * Stand-in for the content providers of the cloud agent apps, which no registry serves. It serves
 * the index of the "local cloud" folder of LocalCloudStore (system property "localcloud.dir") in
 * three shapes, one per authority it is registered under. It is not declared in the app's
 * manifest: the start harness and the tests register it, once per authority, e.g.
 * Robolectric.setupContentProvider(LocalCloudProvider.class, LocalCloudProvider.AUTHORITY).
 * - AUTHORITY (Cloud Agent 2): content://AUTHORITY/file, the columns of
 *   CloudStorageColumnInfo.CloudFile_Projection, any selection and sort order; .../file/<id> is
 *   one file, which can also be opened for reading.
 * - CLOUDAGENT_AUTHORITY (the old Cloud Agent, cloudclient.CloudStoreInfo): content/<server>,
 *   the same rows under the column names of CloudStoreInfo.Account_Context_Projection.
 * - LAN_AUTHORITY (the LAN disk app, lanclient.LanDeviceUtil): 0/userinfo lists this machine as
 *   the one LAN user (id 1), sharing the folder; 1/file has the same rows as the cloud table.
 */
package com.melrolia.cloudagent2.shared;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

public class LocalCloudProvider extends ContentProvider {
	public static final String AUTHORITY = "com.melrolia.cloudagent2.localcloud";
	public static final String CLOUDAGENT_AUTHORITY = "com.melrolia.cloudagent.provider.cloudagent";
	public static final String LAN_AUTHORITY = "wirelesshd";
	static final Uri FILE_URI = Uri.parse("content://" + AUTHORITY + "/file");

	private static final int FILES = 1;
	private static final int FILE = 2;
	private static final int CLOUDAGENT_CONTENT = 3;
	private static final int LAN_USERS = 4;
	private static final int LAN_FILES = 5;
	private static final long LAN_USER_ID = 1;
	private static final List<String> LAN_USER_COLUMNS = Arrays.asList("_id", "accountname",
			"ipAddress", "macAddress", "deviceName", "protocol", "deviceId", "current", "domain_name",
			"available");
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(AUTHORITY, "file", FILES);
		MATCHER.addURI(AUTHORITY, "file/#", FILE);
		MATCHER.addURI(CLOUDAGENT_AUTHORITY, "content/*", CLOUDAGENT_CONTENT);
		MATCHER.addURI(LAN_AUTHORITY, "0/userinfo", LAN_USERS);
		MATCHER.addURI(LAN_AUTHORITY, LAN_USER_ID + "/file", LAN_FILES);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		LocalCloudStore store = LocalCloudStore.get(getContext());
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		switch (MATCHER.match(uri)) {
		case FILE:
			builder.appendWhere("_id = " + ContentUris.parseId(uri));
			builder.setTables(LocalCloudStore.TABLE);
			break;
		case FILES:
		case LAN_FILES:
			builder.setTables(LocalCloudStore.TABLE);
			break;
		case CLOUDAGENT_CONTENT:
			// The CASTs give the made-up columns INTEGER affinity, so "Folder_File_Type = ?" with
			// the argument "1" matches as it does on a real INTEGER column.
			builder.setTables("(SELECT _id, " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment())
					+ " AS CloudServer, CAST(" + LocalCloudStore.ACCOUNT_ID + " AS INTEGER) AS Account_id,"
					+ " _data AS fullPath, CAST(CASE format WHEN " + LocalCloudStore.FORMAT_FOLDER
					+ " THEN 1 ELSE 2 END AS INTEGER) AS Folder_File_Type, parent AS Parents_id,"
					+ " _display_name AS DisplayName, _id AS dsid, date_modified AS TimeCreated,"
					+ " NULL AS Collections, NULL AS Files, NULL AS Contents,"
					+ " CAST(0 AS INTEGER) AS Sharing_Enabled, NULL AS Ref, _size AS Size,"
					+ " date_modified AS LastModified, mime_type AS MediaType,"
					+ " CAST(1 AS INTEGER) AS PresentOnServer, NULL AS FileData, "
					+ DatabaseUtils.sqlEscapeString(store.mRoot.getPath()) + " || _data AS localfilepath,"
					+ " NULL AS thumbnailfilepath FROM " + LocalCloudStore.TABLE + ")");
			break;
		case LAN_USERS:
			return lanUsers(store, projection);
		default:
			return null;
		}
		Cursor cursor = builder.query(store.mDb, projection, selection, selectionArgs, null, null,
				sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		if (MATCHER.match(uri) != FILE) {
			return null;
		}
		return LocalCloudStore.get(getContext()).mimeTypeOf(ContentUris.parseId(uri));
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		LocalCloudStore store = LocalCloudStore.get(getContext());
		String path = MATCHER.match(uri) == FILE ? store.pathOf(ContentUris.parseId(uri)) : null;
		if (path == null || "/".equals(path)) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(store.fileOf(path), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/** The folder is changed through CloudServiceProxy only. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	private static Cursor lanUsers(LocalCloudStore store, String[] projection) {
		Object[] user = {LAN_USER_ID, store.mRoot.getName(), "127.0.0.1", "00:00:00:00:00:00",
				Build.MODEL, 0, LAN_USER_ID, 1, "localhost", 1};
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection
				: LAN_USER_COLUMNS.toArray(new String[0]));
		MatrixCursor.RowBuilder row = cursor.newRow();
		for (String column : cursor.getColumnNames()) {
			int index = LAN_USER_COLUMNS.indexOf(column);
			row.add(index >= 0 ? user[index] : null);
		}
		return cursor;
	}
}
