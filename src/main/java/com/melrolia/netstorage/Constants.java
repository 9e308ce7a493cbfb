/*
 * Selects whether the name dialog creates a new item or renames an existing one.
 */
package com.melrolia.netstorage;

public enum Constants {
	NEWFOLDER_CREATE,
	NEWFOLDER_RENAME
}
