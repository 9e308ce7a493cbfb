/*
 * Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), which no registry
 * reached here serves. Analytics is not rebuilt: the one tracker sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker extends Tracker {
	private static final EasyTracker sInstance = new EasyTracker();

	public static EasyTracker getInstance(Context context) {
		return sInstance;
	}
}
