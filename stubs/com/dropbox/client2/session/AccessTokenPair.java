/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2.session), which no registry
 * reached here serves: the token a linked session holds.
 */
package com.dropbox.client2.session;

public class AccessTokenPair extends TokenPair {

	public AccessTokenPair(String key, String secret) {
		super(key, secret);
	}
}
