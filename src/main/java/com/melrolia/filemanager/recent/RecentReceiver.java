/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.melrolia.filemanager.recent;

public class RecentReceiver {
}
