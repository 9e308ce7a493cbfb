/*
 * Kinds of storage an entry can be; the lists filter on TYPE_LOCAL, TYPE_CLOUD and the two LAN
 * kinds.
 */
package com.melrolia.filemanager.data;

public enum StorageType {
	TYPE_LOCAL,
	TYPE_CLOUD,
	TYPE_CLOUDAGENT_SUGARSYNC,
	TYPE_CLOUDAGENT_BAIDU,
	TYPE_CLOUDAGENT_MANGO,
	TYPE_CLOUDAGENT_LAN,
	TYPE_CLOUDAGENT_LAN_VIRTUAL,
    TYPE_CLOUDAGENT_VIRTUAL,
	TYPE_FAVORITE,
	TYPE_RECENT
}
