package com.melrolia.filemanager;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.List;

/**
 * Stand-in for the device's media provider (authority "media"), which Robolectric does not have:
 * files, images, audio and video rows in one table as the platform keeps them, and audio playlists.
 * The host registers it; tests insert the rows a scanner would have made.
 */
public class MediaStandIn extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
				+ " _size INTEGER, mime_type TEXT, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
				+ " title TEXT, title_key TEXT, media_type INTEGER DEFAULT 0, format INTEGER, parent INTEGER,"
				+ " album_id INTEGER, album TEXT, artist TEXT, duration INTEGER, width INTEGER, height INTEGER,"
				+ " orientation INTEGER, bucket_id TEXT, bucket_display_name TEXT, is_music INTEGER DEFAULT 1,"
				+ " is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
				+ " date_added INTEGER, date_modified INTEGER)");
		db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
				+ " audio_id INTEGER, play_order INTEGER)");
		return true;
	}

	/** Table, media type (or -1 for all) and row id (or -1) of a media URI. */
	private static Object[] target(Uri uri) {
		List<String> p = uri.getPathSegments();
		long id = -1;
		String table = "files";
		int type = -1;
		if (p.size() >= 3 && p.get(1).equals("audio") && p.get(2).equals("playlists")) {
			if (p.size() >= 5 && p.get(4).equals("members")) {
				return new Object[] { "members", Long.parseLong(p.get(3)), p.size() > 5 ? Long.parseLong(p.get(5)) : -1L };
			}
			return new Object[] { "playlists", -1L, p.size() > 3 ? Long.parseLong(p.get(3)) : -1L };
		}
		if (p.size() >= 2 && p.get(1).equals("images")) {
			type = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
		} else if (p.size() >= 2 && p.get(1).equals("audio")) {
			type = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
		} else if (p.size() >= 2 && p.get(1).equals("video")) {
			type = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		}
		String last = p.get(p.size() - 1);
		if (last.matches("\\d+")) {
			id = Long.parseLong(last);
		}
		return new Object[] { table, (long) type, id };
	}

	private static String where(Object[] t, String selection) {
		StringBuilder w = new StringBuilder();
		if (t[0].equals("members") && (long) t[1] >= 0) {
			w.append("playlist_id=").append(t[1]);
		} else if (t[0].equals("files") && (long) t[1] >= 0) {
			w.append("media_type=").append(t[1]);
		}
		if ((long) t[2] >= 0) {
			w.append(w.length() > 0 ? " AND " : "").append("_id=").append(t[2]);
		}
		if (selection != null && !selection.isEmpty()) {
			w.append(w.length() > 0 ? " AND " : "").append('(').append(selection).append(')');
		}
		return w.length() == 0 ? null : w.toString();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		Object[] t = target(uri);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables((String) t[0]);
		Cursor c = qb.query(db, projection, where(t, selection), args, null, null, sort);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Object[] t = target(uri);
		ContentValues v = new ContentValues(values);
		if (t[0].equals("files") && (long) t[1] >= 0) {
			v.put("media_type", (long) t[1]);
		} else if (t[0].equals("members")) {
			v.put("playlist_id", (long) t[1]);
		}
		long id = db.insert((String) t[0], null, v);
		getContext().getContentResolver().notifyChange(uri, null);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		int n = db.update((String) target(uri)[0], values, where(target(uri), selection), args);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int n = db.delete((String) target(uri)[0], where(target(uri), selection), args);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	/** The scanner's "scan_file": a files row for the path, its URI under EXTRA_STREAM. */
	@Override
	public Bundle call(String method, String path, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return null;
		}
		ContentValues v = new ContentValues();
		v.put("_data", path);
		v.put("_display_name", new java.io.File(path).getName());
		v.put("_size", new java.io.File(path).length());
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Files.getContentUri("external"), v));
		return out;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
