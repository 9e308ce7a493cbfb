/*
 * Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), which no registry
 * reached here serves. Analytics is not rebuilt: this tracker sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

import java.util.Map;

public class Tracker {

	public void set(String key, String value) {
	}

	public void send(Map<String, String> hit) {
	}
}
