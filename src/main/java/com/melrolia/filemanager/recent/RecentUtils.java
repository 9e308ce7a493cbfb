/*
 * Helpers for view holders in the recent list: they sort a recent entry into local or cloud by
 * resolving its type and name to the current storage item, and swap a holder's two id fields.
 */
package com.melrolia.filemanager.recent;

import com.melrolia.filemanager.CustomFragment;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.Utils;

public  class RecentUtils {

    public static boolean isLocalInRecent(CustomFragment.ViewHolder holder){
	if(holder.type == StorageType.TYPE_RECENT){
            SpinnerListItem getCurrentItem = Utils.getCurrentItem(holder.fType, holder.fName);
            if (getCurrentItem != null && getCurrentItem.type == StorageType.TYPE_LOCAL) {
		return true;
            }
        }
	return false;
    }

    public static boolean isCloudInRecent(CustomFragment.ViewHolder holder){
	if(holder.type == StorageType.TYPE_RECENT){
            SpinnerListItem getCurrentItem = Utils.getCurrentItem(holder.fType, holder.fName);
            if (getCurrentItem != null && getCurrentItem.type == StorageType.TYPE_CLOUD) {		
		return true;
            }
        }
	return false;
    }

    /**
     * Swaps fileID and fID in place, so calling it twice restores the original values.
     */
    public static void getDBOpeID(CustomFragment.ViewHolder holder){
	long temp = holder.fileID;
	holder.fileID = holder.fID;
	holder.fID = temp;
    }

}
