/*
 * Menu item ids numbered 0 through 7, each defined as the previous one plus one, so inserting or
 * reordering a line shifts every id after it and any code that matches on them.
 */
package com.melrolia.netstorage;

final class MenuID {

    static final int SKYDRVIE_MENU_ID_CREATE = 0;
    static final int SKYDRIVE_MENU_ID_RENAME = SKYDRVIE_MENU_ID_CREATE + 1;
    static final int SKYDRIVE_MENU_ID_DELETE = SKYDRIVE_MENU_ID_RENAME + 1;
    static final int SKYDRIVE_MENU_ID_UPLOAD = SKYDRIVE_MENU_ID_DELETE + 1;
    static final int SKYDRVIE_MENU_ID_DOWNLOAD = SKYDRIVE_MENU_ID_UPLOAD + 1;
    static final int SKYDRIVE_MENU_ID_DETAIL = SKYDRVIE_MENU_ID_DOWNLOAD + 1;
    static final int SKYDRIVE_MENU_ID_SENDLINK = SKYDRIVE_MENU_ID_DETAIL + 1;
    static final int SKYDRIVE_MENU_ID_LOGOUT = SKYDRIVE_MENU_ID_SENDLINK + 1;
}
