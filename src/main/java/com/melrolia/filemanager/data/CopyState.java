/*
 * Five states for a file operation: NORMAL, or copy, move, upload or download.
 */
package com.melrolia.filemanager.data;

public enum CopyState {
	NORMAL,COPY,MOVE,UPLOAD,DOWNLOAD
}
