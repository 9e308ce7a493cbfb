package com.melrolia.netstorage.dropbox;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

/** Keeps the Dropbox API session DropboxFragment works with, one for the whole app. */
public class DropboxAPISession {
	private static final DropboxAPISession sInstance = new DropboxAPISession();
	private DropboxAPI<AndroidAuthSession> mApi;

	public static DropboxAPISession getInstance() {
		return sInstance;
	}

	public void setAPISession(DropboxAPI<AndroidAuthSession> api) {
		mApi = api;
	}
}
