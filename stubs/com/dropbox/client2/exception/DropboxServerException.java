/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2.exception), which no registry
 * reached here serves: an error answer with its HTTP status and message.
 */
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {
	public static final int _304_NOT_MODIFIED = 304;
	public static final int _401_UNAUTHORIZED = 401;
	public static final int _403_FORBIDDEN = 403;
	public static final int _404_NOT_FOUND = 404;
	public static final int _406_NOT_ACCEPTABLE = 406;
	public static final int _415_UNSUPPORTED_MEDIA = 415;
	public static final int _507_INSUFFICIENT_STORAGE = 507;

	public static class Body {
		/** The message for the developer. */
		public final String error;
		/** The message for the user; null when there is none. */
		public final String userError;

		Body(String error, String userError) {
			this.error = error;
			this.userError = userError;
		}
	}

	public final int error;
	public final Body body;

	public DropboxServerException(int error, String message) {
		super(error + " " + message);
		this.error = error;
		this.body = new Body(message, null);
	}
}
