/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2.android), which no registry
 * reached here serves. Sign-in is a plain stand-in: startAuthentication opens no Dropbox page, it
 * gives the session a token of its own at once, so the session counts as linked from then on
 * (the app keys are not checked). A session built with a stored token is linked too.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

public class AndroidAuthSession implements Session {
	private AccessTokenPair mAccessTokenPair;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
		this(appKeyPair, accessType, null);
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType,
			AccessTokenPair accessTokenPair) {
		mAccessTokenPair = accessTokenPair;
	}

	public void startAuthentication(Context context) {
		mAccessTokenPair = new AccessTokenPair(UUID.randomUUID().toString(),
				UUID.randomUUID().toString());
	}

	public boolean authenticationSuccessful() {
		return mAccessTokenPair != null;
	}

	public void finishAuthentication() throws IllegalStateException {
		if (mAccessTokenPair == null) {
			throw new IllegalStateException("authentication was not started");
		}
	}

	public AccessTokenPair getAccessTokenPair() {
		return mAccessTokenPair;
	}

	@Override
	public boolean isLinked() {
		return mAccessTokenPair != null;
	}

	public void unlink() {
		mAccessTokenPair = null;
	}
}
