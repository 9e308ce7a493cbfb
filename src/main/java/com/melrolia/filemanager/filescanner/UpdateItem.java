/*
 * One queued change for the scanner: a path, its folder flag, and the database operation to apply.
 */
package com.melrolia.filemanager.filescanner;

public class UpdateItem {
	String path;
	DbOpType dbOpType;
	boolean isDirectory;

	public static enum DbOpType {
		DELETE, INSERT, UPDATE
	}

	public UpdateItem(String path, DbOpType dbOpType, boolean isDirectory) {
		this.path = path;
		this.dbOpType = dbOpType;
		this.isDirectory = isDirectory;
	}
}
