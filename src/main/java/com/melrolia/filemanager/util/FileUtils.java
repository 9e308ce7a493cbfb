package com.melrolia.filemanager.util;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import com.melrolia.filemanager.CommonDlgFragment;
import com.melrolia.filemanager.FileOperator;
import com.melrolia.log.MyLog;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Path helpers and the byte copy behind paste. A copy reports each written block to
 * CommonDlgFragment.updateProgress, stops when FileOperator's cancel flag is set, and never
 * overwrites: a taken name becomes "name 1.ext", "name 2.ext" and so on, the rule MoveFile uses.
 */
public class FileUtils {
	private static final String TAG = "FileUtils";
	private static final int BUFFER_SIZE = 64 * 1024;

	// FileOperator tells a full disk and a bad name apart by these phrases, found after the
	// start of the message as in Android's own "<path>: write failed: ENOSPC (...)".
	private static final String NO_SPACE_LEFT_MESSAGE = "No space left on device";
	private static final String INVALID_ARGUMENT_MESSAGE = "Invalid argument";

	/**
	 * The extension of the last path segment without the dot, or "" when there is none.
	 */
	public static String getExtFromFilename(String filename) {
		if (filename == null) {
			return "";
		}
		String name = getNameFromFilepath(filename);
		int dot = name.lastIndexOf('.');
		return dot >= 0 ? name.substring(dot + 1) : "";
	}

	public static String getNameFromFilepath(String filepath) {
		int pos = filepath.lastIndexOf(File.separatorChar);
		return pos >= 0 ? filepath.substring(pos + 1) : filepath;
	}

	/**
	 * The parent folder of the path: "/" for a file in the root, "" when the path has no folder.
	 */
	public static String getPathFromFilepath(String filepath) {
		int pos = filepath.lastIndexOf(File.separatorChar);
		if (pos > 0) {
			return filepath.substring(0, pos);
		}
		return pos == 0 ? File.separator : "";
	}

	public static String makePath(String path1, String path2) {
		if (path1.endsWith(File.separator)) {
			return path1 + path2;
		}
		return path1 + File.separator + path2;
	}

	public static File getFile(String curDir, String fileName) {
		return new File(makePath(curDir, fileName));
	}

	/**
	 * The size in bytes; a folder counts its own length and that of everything under it, the same
	 * steps a folder copy reports as progress.
	 */
	public static long getFileLength(String path) {
		return getFileLength(new File(path));
	}

	private static long getFileLength(File file) {
		long length = file.length();
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					length += getFileLength(f);
				}
			}
		}
		return length;
	}

	/**
	 * Copies the file srcFile into the folder destDir under a free name.
	 *
	 * @return the path of the copy, or null when srcFile is not a file or the copy was cancelled
	 * @throws IOException when reading or writing fails; a full disk or a name the storage
	 *             refuses carries "No space left on device" or "Invalid argument"
	 */
	public static String copyFile(String srcFile, String destDir) throws IOException {
		File src = new File(srcFile);
		if (!src.isFile()) {
			MyLog.e(TAG, "copyFile: not a file " + srcFile);
			return null;
		}
		File dest = getFreeFile(destDir, src.getName());
		boolean done = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);
			done = copyStream(in, out);
			out.close();
			out = null;
		} catch (IOException e) {
			throw describeException(e, dest.getPath());
		} finally {
			closeQuietly(in);
			closeQuietly(out);
			if (!done) {
				dest.delete();
			}
		}
		return done ? dest.getPath() : null;
	}

	/**
	 * The same copy written through SAF: the copy is created in destDirDoc, the document of the
	 * folder destDir, with the given MIME type.
	 */
	public static String copyFile(Context context, String srcFile, String destDir,
			DocumentFile destDirDoc, String mimeType) throws IOException {
		File src = new File(srcFile);
		if (!src.isFile()) {
			MyLog.e(TAG, "copyFile: not a file " + srcFile);
			return null;
		}
		String name = getFreeFile(destDir, src.getName()).getName();
		DocumentFile target = destDirDoc.createFile(mimeType, name);
		if (target == null) {
			MyLog.e(TAG, "copyFile: cannot create " + name + " in " + destDir);
			return null;
		}
		boolean done = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = context.getContentResolver().openOutputStream(target.getUri());
			done = copyStream(in, out);
			out.close();
			out = null;
		} catch (IOException e) {
			throw describeException(e, makePath(destDir, name));
		} finally {
			closeQuietly(in);
			closeQuietly(out);
			if (!done) {
				target.delete();
			}
		}
		if (!done) {
			return null;
		}
		// The provider may adjust the name it was given, so the created document's name is used.
		String createdName = target.getName();
		return makePath(destDir, createdName != null ? createdName : name);
	}

	/**
	 * Empties the folder and keeps it.
	 */
	public static void ClearDirs_Recursive(String dir) {
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				deleteRecursive(f);
			}
		}
	}

	/**
	 * Removes the folder with everything under it.
	 */
	public static void DeleteDirs_Recursive(String dir) {
		deleteRecursive(new File(dir));
	}

	private static void deleteRecursive(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					deleteRecursive(f);
				}
			}
		}
		if (file.exists() && !file.delete()) {
			MyLog.e(TAG, "Failed to delete " + file.getPath());
		}
	}

	/**
	 * fileName in destDir, or, when that is taken, "name 1.ext", "name 2.ext" and so on, the
	 * number going before the last dot as in FileOperator.MoveFile.
	 */
	private static File getFreeFile(String destDir, String fileName) {
		File dest = new File(makePath(destDir, fileName));
		String baseName = fileName;
		String extFileName = "";
		int idx = fileName.lastIndexOf('.');
		if (idx != -1) {
			extFileName = fileName.substring(idx);
			baseName = fileName.substring(0, idx);
		}
		int x = 1;
		while (dest.exists()) {
			dest = new File(makePath(destDir, baseName + " " + x + extFileName));
			++x;
		}
		return dest;
	}

	/**
	 * @return false when the copy stopped because the operation was cancelled
	 */
	private static boolean copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int len;
		while ((len = in.read(buffer)) != -1) {
			if (FileOperator.getOperationCancelStatus()) {
				MyLog.d(TAG, "copy cancelled");
				return false;
			}
			out.write(buffer, 0, len);
			CommonDlgFragment.updateProgress(len);
		}
		return true;
	}

	/**
	 * Gives a full disk and a refused name the message form FileOperator parses, with the phrase
	 * after the path; other failures pass unchanged.
	 */
	private static IOException describeException(IOException e, String path) {
		String msg = e.getMessage();
		if (msg != null && (msg.contains(NO_SPACE_LEFT_MESSAGE) || msg.contains("ENOSPC"))) {
			return new IOException(path + ": write failed: ENOSPC (" + NO_SPACE_LEFT_MESSAGE + ")", e);
		}
		if (msg != null && (msg.contains(INVALID_ARGUMENT_MESSAGE) || msg.contains("EINVAL"))) {
			return new IOException(path + ": open failed: EINVAL (" + INVALID_ARGUMENT_MESSAGE + ")", e);
		}
		return e;
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				MyLog.custException(TAG, "", e);
			}
		}
	}
}
