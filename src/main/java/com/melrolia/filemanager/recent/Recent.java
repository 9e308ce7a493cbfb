/*
 * Holds the type prefixes that RecentClient matches with startsWith to tell local rows from cloud
 * rows.
 */
package com.melrolia.filemanager.recent;

import com.melrolia.filemanager.data.StorageType;

public class Recent {
    // Recent type enumeration
    public static final String RECENT_TYPE_LOCAL = StorageType.TYPE_LOCAL.toString();

    public static final String RECENT_TYPE_CLOUD = "com.melrolia.cloudagent2";
}
