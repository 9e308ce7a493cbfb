package com.melrolia.filemanager;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;

/**
 * Stand-in for the system's media provider (authority "media") as an app targeting SDK 23 sees it:
 * rows carry their file path in _data, which the app writes itself (Robolectric's own fake refuses
 * that, as newer systems do). One files table: the images, video and audio views are its rows of
 * that media type, playlists are rows of type 4 with their members in a second table.
 */
public class LegacyMediaProvider extends ContentProvider {
	private static final String[] COLUMNS = { "_data", "_display_name", "title", "title_key", "mime_type",
			"media_type INTEGER", "_size INTEGER", "date_added INTEGER", "date_modified INTEGER",
			"datetaken INTEGER", "format INTEGER", "parent INTEGER", "bucket_id TEXT", "bucket_display_name",
			"duration INTEGER", "artist", "artist_id INTEGER", "album", "album_id INTEGER", "width INTEGER",
			"height INTEGER", "orientation INTEGER", "is_music INTEGER", "is_ringtone INTEGER",
			"is_alarm INTEGER", "is_notification INTEGER", "name" };
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		StringBuilder sql = new StringBuilder("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (String column : COLUMNS) {
			sql.append(", ").append(column);
		}
		db.execSQL(sql.append(')').toString());
		db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
				+ " audio_id INTEGER, play_order INTEGER)");
		return true;
	}

	/** The media type a path's rows have: 1 image, 2 audio, 3 video, 4 playlist; null for all files. */
	private static Integer mediaType(List<String> segments) {
		String kind = segments.size() > 1 ? segments.get(1) : "";
		if (segments.size() > 2 && segments.get(2).equals("playlists")) {
			return MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST;
		}
		switch (kind) {
		case "images": return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
		case "audio": return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
		case "video": return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		default: return null;
		}
	}

	/** Builds the where clause of a path: its media type, the row id it names, a playlist's members. */
	private static String where(Uri uri, String selection) {
		List<String> s = uri.getPathSegments();
		StringBuilder where = new StringBuilder("1");
		Integer type = mediaType(s);
		if (s.size() > 4 && s.get(4).equals("members")) {
			where.append(" AND playlist_id = ").append(Long.parseLong(s.get(3)));
		} else {
			if (type != null) {
				where.append(" AND media_type = ").append(type);
			}
			String last = s.isEmpty() ? "" : s.get(s.size() - 1);
			if (last.matches("\\d+")) {
				where.append(" AND _id = ").append(Long.parseLong(last));
			}
		}
		return selection == null || selection.isEmpty() ? where.toString() : where + " AND (" + selection + ")";
	}

	private static String table(Uri uri) {
		List<String> s = uri.getPathSegments();
		return s.size() > 4 && s.get(4).equals("members") ? "members" : "files";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri);
		String from = table.equals("members") ? "members JOIN files ON files._id = members.audio_id" : table;
		Cursor c = db.query(from, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues v = new ContentValues(values);
		if (table(uri).equals("members")) {
			v.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
		} else {
			Integer type = mediaType(uri.getPathSegments());
			if (!v.containsKey("media_type")) {
				v.put("media_type", type == null ? MediaStore.Files.FileColumns.MEDIA_TYPE_NONE : type);
			}
			String path = v.getAsString("_data");
			if (path != null && !v.containsKey("_display_name")) {
				v.put("_display_name", new File(path).getName());
			}
			if (!v.containsKey("format")) {
				v.put("format", MtpConstants.FORMAT_UNDEFINED);
			}
		}
		long id = db.insert(table(uri), null, v);
		notifyChange(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n = db.delete(table(uri), where(uri, selection), selectionArgs);
		notifyChange(uri);
		return n;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = db.update(table(uri), values, where(uri, selection), selectionArgs);
		notifyChange(uri);
		return n;
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** The scanner's "scan_file" (MediaScannerConnection.scanFile): a files row for the path, its URI back. */
	@Override
	public Bundle call(String method, String path, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return null;
		}
		ContentValues v = new ContentValues();
		v.put("_data", path);
		v.put("_size", new File(path).length());
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Files.getContentUri("external"), v));
		return out;
	}

	/**
	 * Does the media scanner's part for the files under a folder: one row each, with its parent
	 * folder's row, MIME and media type, as a device has them after a scan; names starting with a
	 * dot are skipped.
	 */
	public static void scan(Context context, File dir, long parent) {
		File[] children = dir.listFiles();
		for (File f : children == null ? new File[0] : children) {
			if (f.getName().startsWith(".")) {
				continue;
			}
			String mime = f.isDirectory() ? null
					: com.melrolia.filemanager.mimetype.MimeTypeMap.getSingleton().getMimeTypeFromPath(f.getPath());
			int type = mime == null ? 0 : mime.startsWith("image/") ? 1
					: mime.startsWith("audio/") ? 2 : mime.startsWith("video/") ? 3 : 0;
			ContentValues v = new ContentValues();
			v.put("_data", f.getAbsolutePath());
			v.put("title", f.getName().replaceFirst("\\.[^.]*$", ""));
			v.put("_size", f.length());
			v.put("date_modified", f.lastModified() / 1000);
			v.put("parent", parent);
			v.put("format", f.isDirectory() ? MtpConstants.FORMAT_ASSOCIATION : MtpConstants.FORMAT_UNDEFINED);
			v.put("mime_type", mime);
			v.put("media_type", type);
			v.put("is_music", type == 2 ? 1 : 0);
			Uri row = context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), v);
			if (f.isDirectory()) {
				scan(context, f, ContentUris.parseId(row));
			}
		}
	}
}
