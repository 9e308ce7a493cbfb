/*
 * Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), which no registry
 * reached here serves: builds the field map of one hit (type, category, action), which the
 * stand-in Tracker never sends.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> mFields = new HashMap<String, String>();

	public static MapBuilder createAppView() {
		MapBuilder builder = new MapBuilder();
		builder.mFields.put("type", "appview");
		return builder;
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder();
		builder.mFields.put("type", "event");
		builder.mFields.put("category", category);
		builder.mFields.put("action", action);
		return builder;
	}

	public Map<String, String> build() {
		return mFields;
	}
}
