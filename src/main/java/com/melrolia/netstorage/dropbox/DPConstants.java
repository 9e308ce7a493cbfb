package com.melrolia.netstorage.dropbox;

import com.dropbox.client2.session.Session.AccessType;

/** Settings of the Dropbox sessions DropboxFragment builds. */
public class DPConstants {
	/** The whole Dropbox, as a file manager browses it, not only an app folder. */
	public static final AccessType ACCESS_TYPE = AccessType.DROPBOX;
}
