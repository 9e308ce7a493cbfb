/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2.exception), which no registry
 * reached here serves: an upload too big for the service. The local stand-in storage has no such
 * limit; DropboxFragment catches it.
 */
package com.dropbox.client2.exception;

public class DropboxFileSizeException extends DropboxException {

	public DropboxFileSizeException(String message) {
		super(message);
	}
}
