/*
 * Stand-in for Baidu mobstat (com.baidu.mobstat), which no registry reached here serves.
 * Analytics is not rebuilt: these calls record and send nothing.
 */
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

	public static void onPageStart(Context context, String pageName) {
	}

	public static void onPageEnd(Context context, String pageName) {
	}

	public static void onEvent(Context context, String eventId, String label, int count) {
	}

	public static void setAppChannel(Context context, String channel, boolean saveChannel) {
	}

	public static void setOn(Context context, int exceptionAnalysisFlag) {
	}

	public static void setLogSenderDelayed(int seconds) {
	}

	public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int interval,
			boolean onlyWifi) {
	}

	public static void setSessionTimeOut(int seconds) {
	}
}
