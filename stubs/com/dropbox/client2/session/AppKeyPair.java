/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2.session), which no registry
 * reached here serves: the app's key and secret. The stand-in sign-in does not check them.
 */
package com.dropbox.client2.session;

public class AppKeyPair extends TokenPair {

	public AppKeyPair(String key, String secret) {
		super(key, secret);
	}
}
