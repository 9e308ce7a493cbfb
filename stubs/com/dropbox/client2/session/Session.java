/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2.session), which no registry
 * reached here serves: what DropboxAPI needs of a session. Both access types reach the same
 * folder of the stand-in storage.
 */
package com.dropbox.client2.session;

public interface Session {

	enum AccessType {
		DROPBOX, APP_FOLDER
	}

	boolean isLinked();
}
