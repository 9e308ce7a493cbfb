package com.melrolia.filemanager.util;

import android.content.Context;

import java.util.Locale;

public class MusicUtils {

	/**
	 * A duration in seconds as "m:ss", or "h:mm:ss" from one hour on, e.g. 185 gives "3:05" and
	 * 3723 gives "1:02:03".
	 */
	public static String makeTimeString(Context context, long secs) {
		long hours = secs / 3600;
		long minutes = (secs % 3600) / 60;
		long seconds = secs % 60;
		if (hours > 0) {
			return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.getDefault(), "%d:%02d", minutes, seconds);
	}
}
