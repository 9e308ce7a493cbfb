package com.melrolia.filemanager;

/**
 * A received file: its path and MIME type, handed from the Bluetooth receive services to the
 * receiver screens as Message.obj.
 */
public class FileInfo {
	private final String mPath;
	private final String mType;

	public FileInfo(String path, String mimeType) {
		mPath = path;
		mType = mimeType;
	}

	public String getPath() {
		return mPath;
	}

	public String getType() {
		return mType;
	}
}
