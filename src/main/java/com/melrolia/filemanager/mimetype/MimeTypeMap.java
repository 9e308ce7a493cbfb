package com.melrolia.filemanager.mimetype;

/**
 * Looks MIME types up by extension or by file path, over the table in MimeUtils. Unknown types
 * give null.
 */
public final class MimeTypeMap {
	private static final MimeTypeMap sMimeTypeMap = new MimeTypeMap();

	private MimeTypeMap() {
	}

	public static MimeTypeMap getSingleton() {
		return sMimeTypeMap;
	}

	/**
	 * @param extension the extension without the dot, in any case
	 */
	public String getMimeTypeFromExtension(String extension) {
		return MimeUtils.guessMimeTypeFromExtension(extension);
	}

	/**
	 * Uses the extension of the path's last segment; a path without one gives null.
	 */
	public String getMimeTypeFromPath(String path) {
		if (path == null) {
			return null;
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return null;
		}
		return getMimeTypeFromExtension(name.substring(dot + 1));
	}
}
