/*
 * Empty class with no members or behavior.
 */
package com.melrolia.filemanager.myfavorite;

public class FavoriteReceiver {
}
