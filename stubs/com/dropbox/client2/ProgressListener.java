/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2), which no registry reached here
 * serves: the progress callback of DropboxAPI.getFile and putFileRequest.
 */
package com.dropbox.client2;

public abstract class ProgressListener {

	/** bytes copied so far, of total. */
	public abstract void onProgress(long bytes, long total);

	/** The least time in ms between two onProgress calls; the call for the last bytes always comes. */
	public long progressInterval() {
		return 500;
	}
}
