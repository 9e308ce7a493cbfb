/*
 * Package-visible menu ids 0 through 7, chained in the same order as MenuID, from create at 0 to
 * logout at 7.
 */
package com.melrolia.netstorage;

public class MyMenuID {
	 static final int MENU_ID_CREATE = 0;
	 static final int MENU_ID_RENAME = MENU_ID_CREATE + 1;
	 static final int MENU_ID_DELETE = MENU_ID_RENAME + 1;
	 static final int MENU_ID_UPLOAD = MENU_ID_DELETE + 1;
	 static final int MENU_ID_DOWNLOAD = MENU_ID_UPLOAD + 1;
	 static final int MENU_ID_DETAIL = MENU_ID_DOWNLOAD + 1;
	 static final int MENU_ID_SENDLINK = MENU_ID_DETAIL + 1;
	 static final int MENU_ID_LOGOUT = MENU_ID_SENDLINK + 1;
}
