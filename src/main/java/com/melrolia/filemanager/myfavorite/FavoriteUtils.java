package com.melrolia.filemanager.myfavorite;

import com.melrolia.filemanager.CustomFragment;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.Utils;

public class FavoriteUtils {

    /**
     * Check whether the favorite item is a local one
     *
     * @param holder the view holder of the item
     * @return true if the item is a favorite on local storage
     */
    public static boolean isLocalInFavorite(final CustomFragment.ViewHolder holder) {
        boolean result = false;
        if (holder.type == StorageType.TYPE_FAVORITE) {
            SpinnerListItem getCurrentItem = Utils.getCurrentItem(holder.fType,
                    holder.fName);
            if (getCurrentItem != null
                    && getCurrentItem.type == StorageType.TYPE_LOCAL) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Check whether the favorite item is a cloud one
     *
     * @param holder the view holder of the item
     * @return true if the item is a favorite on cloud storage
     */
    public static boolean isCloudInFavorite(final CustomFragment.ViewHolder holder) {
        boolean result = false;
        if (holder.type == StorageType.TYPE_FAVORITE) {
            SpinnerListItem getCurrentItem = Utils.getCurrentItem(holder.fType,
                    holder.fName);
            if (getCurrentItem != null
                    && getCurrentItem.type == StorageType.TYPE_CLOUD) {
                result = true;
            }
        }
        return result;
    }

    public static void getDBOpeID(final CustomFragment.ViewHolder holder) {
        long temp = holder.fileID;
        holder.fileID = holder.fID;
        holder.fID = temp;
    }

}
