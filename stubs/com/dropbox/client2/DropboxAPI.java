/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2), which no registry reached here
 * serves. The storage is a folder on this machine, named by the Java system property
 * "dropbox.dir" (default: "dropbox" in java.io.tmpdir); the Dropbox path "/a/b" is the file a/b
 * in it. Every call needs a linked session (see AndroidAuthSession) and fails the way the service
 * answers: 404 for a missing path, 403 for a target that exists, 406 for a folder with more than
 * fileLimit entries, 415 for a thumbnail of a non-image. Links are file URIs.
 */
package com.dropbox.client2;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public class DropboxAPI<SESS extends Session> {
	private final SESS mSession;

	/** A file or folder; contents is filled only by a listing metadata call on a folder. */
	public static class Entry {
		public long bytes;
		/** bytes for people, e.g. "2.5 MB". */
		public String size;
		public String rev;
		/** RFC 822, e.g. "Tue, 04 Mar 2014 10:15:00 +0000". */
		public String modified;
		public String clientMtime;
		public String path;
		public String icon;
		public String root;
		/** null for a folder. */
		public String mimeType;
		public boolean thumbExists;
		public boolean isDir;
		public List<Entry> contents;

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}

		/** The folder path with its trailing "/", e.g. "/a/" for "/a/b"; "" for the root. */
		public String parentPath() {
			return "/".equals(path) ? "" : path.substring(0, path.lastIndexOf('/') + 1);
		}
	}

	public static class DropboxLink {
		public final String url;

		DropboxLink(String url) {
			this.url = url;
		}
	}

	public interface UploadRequest {
		/** Stops the upload; upload() then throws DropboxPartialFileException. */
		void abort();

		Entry upload() throws DropboxException;
	}

	public static class DropboxInputStream extends FilterInputStream {
		DropboxInputStream(InputStream in) {
			super(in);
		}
	}

	public enum ThumbSize {
		ICON_64x64
	}

	public enum ThumbFormat {
		PNG
	}

	public DropboxAPI(SESS session) {
		mSession = session;
	}

	public SESS getSession() {
		return mSession;
	}

	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
			throws DropboxException {
		File file = existing(path);
		Entry entry = entry(file, normalize(path));
		if (list && file.isDirectory()) {
			File[] children = file.listFiles();
			if (children == null) {
				throw new DropboxIOException(new IOException("cannot list " + file));
			}
			if (children.length > fileLimit) {
				throw new DropboxServerException(DropboxServerException._406_NOT_ACCEPTABLE,
						"more than " + fileLimit + " entries");
			}
			entry.contents = new ArrayList<Entry>();
			for (File child : children) {
				entry.contents.add(entry(child, childPath(entry.path, child.getName())));
			}
		}
		return entry;
	}

	public void getFile(String path, String rev, OutputStream os, ProgressListener listener)
			throws DropboxException {
		File file = existing(path);
		if (file.isDirectory()) {
			throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, path + " is a folder");
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			copy(in, os, file.length(), listener, null);
		} catch (IOException e) {
			throw new DropboxIOException(e);
		} finally {
			close(in);
		}
	}

	/** Writes the stream to path, replacing a file of that name, when upload() is called. */
	public UploadRequest putFileRequest(final String path, final InputStream is, final long length,
			String parentRev, final ProgressListener listener) throws DropboxException {
		checkLinked();
		final File file = fileOf(path);
		return new UploadRequest() {
			private final AtomicBoolean mAborted = new AtomicBoolean();

			@Override
			public void abort() {
				mAborted.set(true);
			}

			@Override
			public Entry upload() throws DropboxException {
				checkLinked();
				if (!file.getParentFile().isDirectory()) {
					throw new DropboxServerException(DropboxServerException._404_NOT_FOUND,
							"no folder for " + path);
				}
				OutputStream out = null;
				boolean done = false;
				try {
					out = new FileOutputStream(file);
					copy(is, out, length, listener, mAborted);
					done = true;
				} catch (IOException e) {
					throw new DropboxIOException(e);
				} finally {
					close(out);
					if (!done) {
						file.delete();
					}
				}
				return entry(file, normalize(path));
			}
		};
	}

	public Entry createFolder(String path) throws DropboxException {
		checkLinked();
		File folder = fileOf(path);
		if (folder.exists()) {
			throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, path + " exists");
		}
		if (!folder.mkdirs()) {
			throw new DropboxIOException(new IOException("cannot create " + folder));
		}
		return entry(folder, normalize(path));
	}

	public void delete(String path) throws DropboxException {
		File file = existing(path);
		deleteTree(file);
		if (file.exists()) {
			throw new DropboxIOException(new IOException("cannot delete all of " + file));
		}
	}

	public Entry move(String fromPath, String toPath) throws DropboxException {
		File from = existing(fromPath);
		File to = fileOf(toPath);
		if (to.exists()) {
			throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, toPath + " exists");
		}
		if (!to.getParentFile().isDirectory()) {
			throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "no folder for " + toPath);
		}
		if (!from.renameTo(to)) {
			throw new DropboxIOException(new IOException("cannot move " + fromPath + " to " + toPath));
		}
		return entry(to, normalize(toPath));
	}

	public DropboxLink share(String path) throws DropboxException {
		return new DropboxLink(Uri.fromFile(existing(path)).toString());
	}

	public DropboxLink media(String path, boolean ssl) throws DropboxException {
		return share(path);
	}

	/** The image's own bytes, whatever size and format are asked for. */
	public DropboxInputStream getThumbnailStream(String path, ThumbSize size, ThumbFormat format)
			throws DropboxException {
		File file = existing(path);
		if (file.isDirectory() || !mimeTypeOf(file.getName()).startsWith("image/")) {
			throw new DropboxServerException(DropboxServerException._415_UNSUPPORTED_MEDIA,
					path + " is no image");
		}
		try {
			return new DropboxInputStream(new FileInputStream(file));
		} catch (IOException e) {
			throw new DropboxIOException(e);
		}
	}

	private void checkLinked() throws DropboxUnlinkedException {
		if (!mSession.isLinked()) {
			throw new DropboxUnlinkedException();
		}
	}

	private File existing(String path) throws DropboxException {
		checkLinked();
		File file = fileOf(path);
		if (!file.exists()) {
			throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, path + " not found");
		}
		return file;
	}

	private static File root() {
		File root = new File(System.getProperty("dropbox.dir",
				new File(System.getProperty("java.io.tmpdir"), "dropbox").getPath()));
		root.mkdirs();
		return root;
	}

	private static File fileOf(String path) {
		String normalized = normalize(path);
		return "/".equals(normalized) ? root() : new File(root(), normalized.substring(1));
	}

	/** "/a/b" for "a/b", "/a/b/" and "/a/b"; "/" for "" and "/". */
	private static String normalize(String path) {
		String normalized = path == null ? "" : path;
		while (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized.startsWith("/") ? normalized : "/" + normalized;
	}

	private static String childPath(String folderPath, String name) {
		return "/".equals(folderPath) ? "/" + name : folderPath + "/" + name;
	}

	private static Entry entry(File file, String path) {
		Entry entry = new Entry();
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
		entry.path = path;
		entry.isDir = file.isDirectory();
		entry.bytes = entry.isDir ? 0 : file.length();
		entry.size = sizeText(entry.bytes);
		entry.modified = rfc822.format(new Date(file.lastModified()));
		entry.clientMtime = entry.modified;
		entry.rev = Long.toHexString(file.lastModified());
		entry.icon = entry.isDir ? "folder" : "page_white";
		entry.root = "dropbox";
		entry.mimeType = entry.isDir ? null : mimeTypeOf(file.getName());
		entry.thumbExists = entry.mimeType != null && entry.mimeType.startsWith("image/");
		return entry;
	}

	private static String sizeText(long bytes) {
		if (bytes < 1024) {
			return bytes + " bytes";
		}
		String[] units = {"KB", "MB", "GB", "TB"};
		double value = bytes / 1024.0;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", value, units[unit]);
	}

	private static String mimeTypeOf(String name) {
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

	/**
	 * Copies in to out, calling the listener at most once per its interval and always for the last
	 * bytes. A write that fails, or aborted turning true, stops it with
	 * DropboxPartialFileException; a failing read throws IOException.
	 */
	private static void copy(InputStream in, OutputStream out, long total, ProgressListener listener,
			AtomicBoolean aborted) throws IOException, DropboxPartialFileException {
		byte[] buffer = new byte[64 * 1024];
		long bytes = 0;
		long reported = 0;
		long lastReport = 0;
		int count;
		while ((count = in.read(buffer)) > 0) {
			if (aborted != null && aborted.get()) {
				throw new DropboxPartialFileException(bytes);
			}
			try {
				out.write(buffer, 0, count);
			} catch (IOException e) {
				throw new DropboxPartialFileException(bytes);
			}
			bytes += count;
			long now = System.currentTimeMillis();
			if (listener != null && now - lastReport >= listener.progressInterval()) {
				lastReport = now;
				reported = bytes;
				listener.onProgress(bytes, total);
			}
		}
		if (listener != null && reported != bytes) {
			listener.onProgress(bytes, total);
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
