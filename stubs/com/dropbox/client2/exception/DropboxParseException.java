/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2.exception), which no registry
 * reached here serves: an answer that could not be read. The local stand-in storage never gives
 * one; DropboxFragment catches it.
 */
package com.dropbox.client2.exception;

public class DropboxParseException extends DropboxException {

	public DropboxParseException(String message) {
		super(message);
	}
}
