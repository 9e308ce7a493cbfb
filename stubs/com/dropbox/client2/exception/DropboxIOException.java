/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2.exception), which no registry
 * reached here serves: an I/O failure on the storage side.
 */
package com.dropbox.client2.exception;

import java.io.IOException;

public class DropboxIOException extends DropboxException {

	public DropboxIOException(IOException cause) {
		super(cause);
	}
}
