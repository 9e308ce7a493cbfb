/*
 * Builds and shows a dialog with the icon, name, total, used and available size of the storage
 * picked in the current spinner item. For local storage the sizes come from StatFs on the given
 * path, for cloud storage they are parsed from the path's segments, and for any other type no
 * dialog is shown. Sizes are formatted with formatSize before display.
 */
package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.netstorage.Utils;

import java.io.File;

public class MemoryStatusDialog {
    /**
     * The lint warning is suppressed because the Long getters are only called when SDK_INT is 18
     * or higher.
     */
    @SuppressLint("NewApi")
    public static void showMemoryStatus(Context context, String path) {
        View memory_status = View.inflate(context, R.layout.memory_status,
                null);
        long external_mem_total = 0l;
        long external_mem_used = 0l;
        long external_mem_available = 0l;
        ImageView icon = (ImageView) memory_status
                .findViewById(R.id.storage_icon);
        TextView tvStorageName = (TextView) memory_status
                .findViewById(R.id.storage_name);
        TextView tvCapcity = (TextView) memory_status
                .findViewById(R.id.capacity_result);
        TextView tvUsed = (TextView) memory_status
                .findViewById(R.id.used_mem_result);
        TextView tvAvailable = (TextView) memory_status
                .findViewById(R.id.available_mem_result);
        String name = "";
        SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
        if (item.type == StorageType.TYPE_LOCAL) {
            // A removable volume whose root contains "usb" (any case) gets the USB icon and other
            // removable volumes with a root get the SD icon; any other local volume gets the
            // internal icon.
            if (item.isRemovable) {
                if (item.root != null) {
                    if (item.root.toLowerCase().contains("usb")) {
                        icon.setImageResource(R.drawable.ic_volume_type_external_storage_usb);
                    } else {
                        icon.setImageResource(R.drawable.ic_volume_type_external_storage_sd);
                    }
                } else {
                    icon.setBackgroundResource(R.drawable.ic_volume_type_internal_storage);
                }
            } else {
                icon.setBackgroundResource(R.drawable.ic_volume_type_internal_storage);
            }

            StatFs sfs = new StatFs(path);
            long availableBlocks, blockCount, blockSize, freeBlocks;
            if (Build.VERSION.SDK_INT >= 18) {
                availableBlocks = sfs.getAvailableBlocksLong();
                blockCount = sfs.getBlockCountLong();
                blockSize = sfs.getBlockSizeLong();
                freeBlocks = sfs.getFreeBlocksLong();
            }else {
                availableBlocks = sfs.getAvailableBlocks();
                blockCount = sfs.getBlockCount();
                blockSize = sfs.getBlockSize();
                freeBlocks = sfs.getFreeBlocks();
            }
            // Available counts only blocks usable by apps, while used is total minus all free
            // blocks, so used plus available can be less than total: 1000 blocks of 4096 bytes,
            // 300 free and 250 available give total 4,096,000, used 2,867,200 and available
            // 1,024,000.
            external_mem_available = availableBlocks * blockSize;
            external_mem_total = blockCount * blockSize;
            external_mem_used = external_mem_total - freeBlocks * blockSize;
            name = StorageVolumeUtil.getDescriptionName(path);
        } else if (item.type == StorageType.TYPE_CLOUD) {
            Drawable drawable = item.getCloudAccountInfo().cloudNodeInfo
                    .getIcon(context);
            if (drawable != null) {
                icon.setImageDrawable(drawable);
            } else {
                icon.setBackgroundResource(R.drawable.ic_launcher);
            }
            // The segments are read by index: 0 is the name, 1 available, 2 used, 3 total, so
            // "Me/500/300/800" gives available 500, used 300 and total 800; a segment that is not
            // a number makes parseLong throw NumberFormatException.
            String[] temp = path.split(File.separator);
            /**
             * here our cloud file path is
             * /accountInfo.getUserDisplayName()
             * /getStorageLimitAvaliable()
             * /accountInfo.getStorageLimitUnavaliable
             * /getStorageLimitTotal()
             * */
            name = temp[0];
            external_mem_total = Long.parseLong(temp[3]);
            external_mem_used = Long.parseLong(temp[2]);
            external_mem_available = Long.parseLong(temp[1]);
        } else {
            return;
        }
        // An empty name falls back to showing the raw path.
        if (!TextUtils.isEmpty(name)) {
            tvStorageName.setText(name);
        } else {
            tvStorageName.setText(path);
        }

        tvCapcity.setText(Utils.formatSize(external_mem_total, context));
        tvUsed.setText(Utils.formatSize(external_mem_used, context));
        tvAvailable.setText(Utils.formatSize(
                external_mem_available, context));
        // The OK button has a null listener, so it only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(memory_status)
                .setTitle(R.string.fih_file_browser_menu_memory_status_txt)
                .setNegativeButton(context.getText(android.R.string.ok), null)
                .create().show();
    }
}
