/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2.exception), which no registry
 * reached here serves: the base of every error DropboxAPI reports.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

	public DropboxException(String message) {
		super(message);
	}

	public DropboxException(Throwable cause) {
		super(cause);
	}
}
