/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2.exception), which no registry
 * reached here serves: a transfer that stopped part way, because it was aborted or its target
 * stream could no longer be written.
 */
package com.dropbox.client2.exception;

public class DropboxPartialFileException extends DropboxException {

	public DropboxPartialFileException(long bytes) {
		super("transfer stopped after " + bytes + " bytes");
	}
}
