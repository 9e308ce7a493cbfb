/*
 * Stand-in for the Cloud Agent 2 app (com.melrolia.cloudagent2), which no registry serves: the
 * storage of its one "local cloud" account. The account's files live in a folder on this machine,
 * named by the Java system property "localcloud.dir"; without it the folder is "localcloud" in
 * the app's files dir. An index of the tree (ids, parents, sizes, MIME types) is kept in the
 * SQLite file .localcloud.db inside that folder, so an id stays the same across runs, renames and
 * moves; the folder itself is the root, id 0, and has no row. CloudServiceProxy changes the folder
 * through this class and LocalCloudProvider serves the index. Failures carry the agent's status
 * codes: 500 failed, 502 cancelled, 504 name already exists.
 */
package com.melrolia.cloudagent2.shared;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class LocalCloudStore {
	static final int STATUS_OK = 0;
	static final int STATUS_FAILED = 500;
	static final int STATUS_CANCELLED = 502;
	static final int STATUS_EXISTS = 504;

	static final long ACCOUNT_ID = 1;
	static final String CLOUD_NAME = "LocalCloud";
	static final long ROOT_ID = 0;
	/** MTP format codes, as in MediaStore: association (folder) and undefined (file). */
	static final int FORMAT_FOLDER = 12289;
	static final int FORMAT_FILE = 12288;
	static final String TABLE = "files";
	private static final String INDEX_NAME = ".localcloud.db";

	private static LocalCloudStore sStore;

	final Context mContext;
	final File mRoot;
	final SQLiteDatabase mDb;
	/** Set by CloudServiceProxy.reqLogoutCloud; the account is listed again when the app starts anew. */
	volatile boolean signedOut;

	static class Failure extends Exception {
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** Progress and cancelling of one copy; onProgress gets each new whole percent. */
	abstract static class Transfer {
		volatile boolean cancelled;
		/** The file or folder being written, once the copy has started. */
		volatile File target;
		private long mTotal;
		private long mDone;
		private int mPercent = -1;

		abstract void onProgress(int percent);

		private void add(long bytes) {
			mDone += bytes;
			int percent = mTotal == 0 ? 100 : (int) (mDone * 100 / mTotal);
			if (percent != mPercent) {
				mPercent = percent;
				onProgress(percent);
			}
		}
	}

	static synchronized LocalCloudStore get(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		String dir = System.getProperty("localcloud.dir");
		File root = dir != null ? new File(dir) : new File(app.getFilesDir(), "localcloud");
		if (sStore == null || sStore.mContext != app || !sStore.mRoot.equals(root)) {
			sStore = new LocalCloudStore(app, root);
		}
		return sStore;
	}

	private LocalCloudStore(Context context, File root) {
		mContext = context;
		mRoot = root;
		mRoot.mkdirs();
		mDb = SQLiteDatabase.openOrCreateDatabase(new File(root, INDEX_NAME), null);
		mDb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " _data TEXT NOT NULL UNIQUE, parent INTEGER NOT NULL, _size INTEGER, format INTEGER,"
				+ " mime_type TEXT, _display_name TEXT, date_modified INTEGER, media_type INTEGER,"
				+ " title TEXT)");
		refreshFolderInTransaction(ROOT_ID, "/");
	}

	/** "/" for the root, "/a/b" below it; null for an unknown id. */
	synchronized String pathOf(long id) {
		if (id == ROOT_ID) {
			return "/";
		}
		Cursor c = mDb.query(TABLE, new String[] {"_data"}, "_id = ?", args(id), null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	File fileOf(String path) {
		return "/".equals(path) ? mRoot : new File(mRoot, path.substring(1));
	}

	synchronized String mimeTypeOf(long id) {
		Cursor c = mDb.query(TABLE, new String[] {"mime_type"}, "_id = ?", args(id), null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** Reads the folder with this id, and everything below it, from the disk into the index. */
	synchronized void refresh(long folderId) throws Failure {
		refreshFolderInTransaction(folderId, existingFolderPath(folderId));
		notifyChange();
	}

	synchronized long createFolder(long parentId, String name) throws Failure {
		String parentPath = existingFolderPath(parentId);
		File folder = newChild(fileOf(parentPath), name);
		if (!folder.mkdir()) {
			throw new Failure(STATUS_FAILED, "cannot create " + folder);
		}
		refreshFolderInTransaction(parentId, parentPath);
		notifyChange();
		return idOf(childPath(parentPath, name));
	}

	synchronized void rename(long id, String newName) throws Failure {
		String path = existingPath(id);
		long parentId = parentOf(id);
		File target = newChild(fileOf(path).getParentFile(), newName);
		if (!fileOf(path).renameTo(target)) {
			throw new Failure(STATUS_FAILED, "cannot rename " + path);
		}
		moveRows(id, path, childPath(pathOf(parentId), newName), parentId, target);
	}

	synchronized void move(long id, long targetFolderId) throws Failure {
		String path = existingPath(id);
		String folderPath = existingFolderPath(targetFolderId);
		if (parentOf(id) == targetFolderId) {
			return;
		}
		if (folderPath.equals(path) || folderPath.startsWith(path + "/")) {
			throw new Failure(STATUS_FAILED, "cannot move " + path + " into itself");
		}
		File source = fileOf(path);
		File target = newChild(fileOf(folderPath), source.getName());
		if (!source.renameTo(target)) {
			throw new Failure(STATUS_FAILED, "cannot move " + path);
		}
		moveRows(id, path, childPath(folderPath, source.getName()), targetFolderId, target);
	}

	synchronized void delete(long id) throws Failure {
		String path = existingPath(id);
		long parentId = parentOf(id);
		File file = fileOf(path);
		deleteTree(file);
		refreshFolderInTransaction(parentId, pathOf(parentId));
		notifyChange();
		if (file.exists()) {
			throw new Failure(STATUS_FAILED, "cannot delete all of " + path);
		}
	}

	/** Copies a local file or folder into the folder with this id; returns the new entry's id. */
	synchronized long copyIn(File source, long folderId, Transfer transfer) throws Failure {
		String folderPath = existingFolderPath(folderId);
		File folder = fileOf(folderPath);
		if (!source.exists()) {
			throw new Failure(STATUS_FAILED, "no file " + source);
		}
		try {
			if ((folder.getCanonicalPath() + "/").startsWith(source.getCanonicalPath() + "/")) {
				throw new Failure(STATUS_FAILED, "cannot copy " + source + " into itself");
			}
		} catch (IOException e) {
			throw new Failure(STATUS_FAILED, e.toString());
		}
		File target = freeName(folder, source.getName());
		try {
			copyTree(source, target, transfer);
		} finally {
			refreshFolderInTransaction(folderId, folderPath);
			notifyChange();
		}
		return idOf(childPath(folderPath, target.getName()));
	}

	/**
	 * Copies the entry with this id into a local folder, under a free name or, with replace, over
	 * an entry of the same name; returns the copy.
	 */
	synchronized File copyOut(long id, File targetFolder, boolean replace, Transfer transfer)
			throws Failure {
		File source = fileOf(existingPath(id));
		targetFolder.mkdirs();
		File target = new File(targetFolder, source.getName());
		if (replace) {
			deleteTree(target);
		} else {
			target = freeName(targetFolder, source.getName());
		}
		copyTree(source, target, transfer);
		return target;
	}

	/** Writes a PNG of the image with this id, scaled to fit width x height, to the cache dir. */
	synchronized File thumbnail(long id, int width, int height) throws Failure {
		String path = fileOf(existingPath(id)).getPath();
		String mimeType = mimeTypeOf(id);
		if (mimeType == null || !mimeType.startsWith("image/")) {
			throw new Failure(STATUS_FAILED, path + " is no image");
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new Failure(STATUS_FAILED, path + " is no image");
		}
		float scale = 1f;
		if (width > 0) {
			scale = Math.min(scale, (float) width / options.outWidth);
		}
		if (height > 0) {
			scale = Math.min(scale, (float) height / options.outHeight);
		}
		int outWidth = Math.max(1, Math.round(options.outWidth * scale));
		int outHeight = Math.max(1, Math.round(options.outHeight * scale));
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= outWidth
				&& options.outHeight / (options.inSampleSize * 2) >= outHeight) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			throw new Failure(STATUS_FAILED, "cannot decode " + path);
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, true);
		File folder = new File(mContext.getCacheDir(), "localcloud_thumbnails");
		folder.mkdirs();
		File target = new File(folder, id + "_" + width + "x" + height + ".png");
		OutputStream out = null;
		try {
			out = new FileOutputStream(target);
			if (!scaled.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				throw new Failure(STATUS_FAILED, "cannot write " + target);
			}
		} catch (IOException e) {
			throw new Failure(STATUS_FAILED, e.toString());
		} finally {
			close(out);
		}
		return target;
	}

	/** used (the bytes of all files), available (free on the folder's disk) and total. */
	synchronized long[] quota() {
		Cursor c = mDb.rawQuery("SELECT SUM(_size) FROM " + TABLE, null);
		long used;
		try {
			used = c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
		long available = mRoot.getUsableSpace();
		return new long[] {used, available, used + available};
	}

	private void notifyChange() {
		mContext.getContentResolver().notifyChange(LocalCloudProvider.FILE_URI, null);
	}

	private String existingPath(long id) throws Failure {
		String path = id == ROOT_ID ? null : pathOf(id);
		if (path == null || !fileOf(path).exists()) {
			throw new Failure(STATUS_FAILED, "no file with id " + id);
		}
		return path;
	}

	private String existingFolderPath(long id) throws Failure {
		String path = pathOf(id);
		if (path == null || !fileOf(path).isDirectory()) {
			throw new Failure(STATUS_FAILED, "no folder with id " + id);
		}
		return path;
	}

	private long parentOf(long id) {
		Cursor c = mDb.query(TABLE, new String[] {"parent"}, "_id = ?", args(id), null, null, null);
		try {
			return c.moveToFirst() ? c.getLong(0) : ROOT_ID;
		} finally {
			c.close();
		}
	}

	private long idOf(String path) {
		Cursor c = mDb.query(TABLE, new String[] {"_id"}, "_data = ?", new String[] {path}, null, null, null);
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	private File newChild(File folder, String name) throws Failure {
		if (TextUtils.isEmpty(name) || name.contains("/") || name.equals(".") || name.equals("..")
				|| name.startsWith(INDEX_NAME)) {
			throw new Failure(STATUS_FAILED, "bad name " + name);
		}
		File child = new File(folder, name);
		if (child.exists()) {
			throw new Failure(STATUS_EXISTS, child + " exists");
		}
		return child;
	}

	/** Gives the row of path a new path, parent and name and moves the rows below it along. */
	private void moveRows(long id, String path, String newPath, long newParentId, File file) {
		mDb.beginTransaction();
		try {
			mDb.execSQL("UPDATE " + TABLE + " SET _data = ?1 || substr(_data, length(?2) + 1)"
					+ " WHERE substr(_data, 1, length(?2)) = ?2", new Object[] {newPath + "/", path + "/"});
			mDb.update(TABLE, rowValues(file, newPath, newParentId), "_id = ?", args(id));
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
		notifyChange();
	}

	private void refreshFolderInTransaction(long folderId, String path) {
		mDb.beginTransaction();
		try {
			refreshFolder(folderId, path);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	private void refreshFolder(long folderId, String path) {
		Map<String, Long> rows = new HashMap<String, Long>();
		Cursor c = mDb.query(TABLE, new String[] {"_id", "_display_name"}, "parent = ?", args(folderId),
				null, null, null);
		try {
			while (c.moveToNext()) {
				rows.put(c.getString(1), c.getLong(0));
			}
		} finally {
			c.close();
		}
		File[] children = fileOf(path).listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.getName().startsWith(INDEX_NAME)) {
					continue;
				}
				String childPath = childPath(path, child.getName());
				Long id = rows.remove(child.getName());
				ContentValues values = rowValues(child, childPath, folderId);
				if (id == null) {
					id = mDb.insert(TABLE, null, values);
				} else {
					mDb.update(TABLE, values, "_id = ?", args(id));
				}
				if (child.isDirectory()) {
					refreshFolder(id, childPath);
				}
			}
		}
		for (String gone : rows.keySet()) {
			String gonePath = childPath(path, gone);
			mDb.delete(TABLE, "_data = ?1 OR substr(_data, 1, length(?2)) = ?2",
					new String[] {gonePath, gonePath + "/"});
		}
	}

	private static ContentValues rowValues(File file, String path, long parentId) {
		String name = file.getName();
		boolean folder = file.isDirectory();
		String mimeType = folder ? null : mimeTypeOfName(name);
		int dot = name.lastIndexOf('.');
		ContentValues values = new ContentValues();
		values.put("_data", path);
		values.put("parent", parentId);
		values.put("_size", folder ? 0 : file.length());
		values.put("format", folder ? FORMAT_FOLDER : FORMAT_FILE);
		values.put("mime_type", mimeType);
		values.put("_display_name", name);
		values.put("date_modified", file.lastModified());
		values.put("media_type", mediaTypeOf(mimeType));
		values.put("title", folder || dot <= 0 ? name : name.substring(0, dot));
		return values;
	}

	static String mimeTypeOfName(String name) {
		String mimeType = null;
		int dot = name.lastIndexOf('.');
		if (dot >= 0) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					name.substring(dot + 1).toLowerCase(Locale.US));
		}
		if (mimeType == null) {
			mimeType = URLConnection.guessContentTypeFromName(name);
		}
		return mimeType != null ? mimeType : "application/octet-stream";
	}

	private static int mediaTypeOf(String mimeType) {
		if (mimeType == null) {
			return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
		} else if (mimeType.startsWith("image/")) {
			return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
		} else if (mimeType.startsWith("audio/")) {
			return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
		} else if (mimeType.startsWith("video/")) {
			return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		}
		return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
	}

	private static String childPath(String folderPath, String name) {
		return "/".equals(folderPath) ? "/" + name : folderPath + "/" + name;
	}

	private static String[] args(long id) {
		return new String[] {Long.toString(id)};
	}

	/** name, or "name (n).ext" with the first n that is free in folder. */
	private static File freeName(File folder, String name) {
		File file = new File(folder, name);
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		for (int i = 1; file.exists(); i++) {
			file = new File(folder, base + " (" + i + ")" + extension);
		}
		return file;
	}

	private static long sizeOf(File file) {
		long size = file.isDirectory() ? 0 : file.length();
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += sizeOf(child);
			}
		}
		return size;
	}

	/** Copies a file or folder tree; a failed or cancelled copy leaves no part of it behind. */
	private static void copyTree(File source, File target, Transfer transfer) throws Failure {
		transfer.target = target;
		transfer.mTotal = sizeOf(source);
		try {
			copy(source, target, transfer);
			transfer.add(0);
		} catch (Failure e) {
			deleteTree(target);
			throw e;
		}
	}

	private static void copy(File source, File target, Transfer transfer) throws Failure {
		if (source.isDirectory()) {
			if (!target.mkdir()) {
				throw new Failure(STATUS_FAILED, "cannot create " + target);
			}
			File[] children = source.listFiles();
			if (children != null) {
				for (File child : children) {
					copy(child, new File(target, child.getName()), transfer);
				}
			}
			return;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(source);
			out = new FileOutputStream(target);
			byte[] buffer = new byte[64 * 1024];
			int count;
			while ((count = in.read(buffer)) > 0) {
				if (transfer.cancelled) {
					throw new Failure(STATUS_CANCELLED, "cancelled");
				}
				out.write(buffer, 0, count);
				transfer.add(count);
			}
		} catch (IOException e) {
			throw new Failure(STATUS_FAILED, e.toString());
		} finally {
			close(in);
			close(out);
		}
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing left to do with it
			}
		}
	}
}
