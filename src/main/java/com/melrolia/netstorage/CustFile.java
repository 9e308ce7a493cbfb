/*
 * Pairs a column record with a flag that tells whether the entry is a folder.
 */
package com.melrolia.netstorage;

import com.melrolia.filemanager.util.CustFileColumns;

class CustFile {
	CustFileColumns mCustFileColumns;
	boolean			mIsFolder;
}
