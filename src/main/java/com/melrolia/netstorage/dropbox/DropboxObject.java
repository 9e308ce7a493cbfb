package com.melrolia.netstorage.dropbox;

import org.json.JSONObject;

/**
 * A Dropbox file or folder as DropboxFragment lists it, read from the JSON its loader makes of a
 * metadata entry (keys "path", "filename", "is_dir", "mime_type", "bytes", "size", "modified",
 * "thumb_exists").
 */
public class DropboxObject {
	private final JSONObject mJson;

	private DropboxObject(JSONObject json) {
		mJson = json;
	}

	public static DropboxObject create(JSONObject json) {
		return new DropboxObject(json);
	}

	public boolean isDir() {
		return mJson.optBoolean("is_dir");
	}

	public String getPath() {
		return mJson.optString("path");
	}

	public String getFileName() {
		return mJson.optString("filename");
	}

	/** "" for a folder, which has no MIME type. */
	public String getMimeTypeFromJson() {
		return mJson.optString("mime_type");
	}

	public boolean isThumbExist() {
		return mJson.optBoolean("thumb_exists");
	}

	/** RFC 822, e.g. "Tue, 04 Mar 2014 10:15:00 +0000". */
	public String getModifyTime() {
		return mJson.optString("modified");
	}

	public long getBytes() {
		return mJson.optLong("bytes");
	}

	/** The size for people, e.g. "2.5 MB". */
	public String getSize() {
		return mJson.optString("size");
	}
}
