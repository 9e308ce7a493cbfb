/*
 * Shared Handler message codes with values 256 to 260; the name dialog sends the create and rename
 * codes with the new name in Message.obj.
 */
package com.melrolia.netstorage;

public class CommonMsg {
	public static final int MSG_COMMON_CREATE_FOLDER = 256;
	public static final int MSG_COMMON_RENAME_FOLDER = 257;
	public static final int MSG_COMMON_DELETE_CONFIRM = 258;
	public static final int MSG_COMMON_DELETE_CANCEL = 259;
	public static final int MSG_COMMON_OPENNING_CANCEL = 260;
}
