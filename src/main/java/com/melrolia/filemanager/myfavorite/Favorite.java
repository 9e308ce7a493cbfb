/*
 * Type-string prefixes that mark a favorite record as local or cloud.
 */
package com.melrolia.filemanager.myfavorite;

import com.melrolia.filemanager.data.StorageType;

public class Favorite {

    public static final String FAVORITE_TYPE_LOCAL = StorageType.TYPE_LOCAL.toString();

    public static final String FAVORITE_TYPE_CLOUD = "com.melrolia.cloudagent2";
}
