/*
 * Lazily creates one shared instance that holds no state; getInstance is synchronized, so
 * concurrent first calls still create only one.
 */
package com.melrolia.filemanager.data;

public class DataSource {
	private static DataSource sDataSource = null;

	private DataSource() {
	}

	public static synchronized DataSource getInstance() {
		if (sDataSource==null) {
			sDataSource = new DataSource();
		}
		return sDataSource;
	}
}
