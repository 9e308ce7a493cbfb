package com.melrolia.filemanager.contentobserver;

import android.database.ContentObserver;
import android.os.Handler;

import com.melrolia.filemanager.util.Constants;

/**
 * Tells its handler that the observed content changed, with MSG_MEDIA_CONTENT_CHANGED (8704); the
 * handler decides when to reload.
 */
public class MediaContentObserver extends ContentObserver {
	private final Handler mHandler;

	public MediaContentObserver(Handler handler) {
		super(handler);
		mHandler = handler;
	}

	@Override
	public void onChange(boolean selfChange) {
		mHandler.sendEmptyMessage(Constants.MSG_MEDIA_CONTENT_CHANGED);
	}
}
