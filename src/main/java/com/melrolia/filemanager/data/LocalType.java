/*
 * Enumerates the kinds of local storage: internal, SD card and USB.
 */
package com.melrolia.filemanager.data;

public enum LocalType {
	
	TYPE_LOCAL_INTERNAL,
	TYPE_LOCAL_SD_CARD,
	TYPE_LOCAL_USB
	;
}
