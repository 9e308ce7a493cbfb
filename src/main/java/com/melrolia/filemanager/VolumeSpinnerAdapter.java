/*
 * Adapter for the storage-volume spinner: it keeps its own copy of the SpinnerListItem list and
 * draws each entry with an icon chosen from the item's StorageType. getView draws the closed
 * spinner with an icon and description; getDropDownView draws list rows that hold two alternative
 * layouts, a normal volume row and an "add new cloud" row. For each item it shows one layout and
 * hides the other. refresh replaces the whole list and notifies observers, and the constructor
 * calls it for the first list.
 */
package com.melrolia.filemanager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;

import java.util.ArrayList;
import java.util.List;

public class VolumeSpinnerAdapter extends BaseAdapter{
    /**
     * Items are copied in rather than kept by reference, so changes to the caller's list reach the
     * spinner only through refresh.
     */
    private final List<SpinnerListItem> mItems = 
            new ArrayList<SpinnerListItem>();
    
    private final LayoutInflater mInflater;
    private final Context mContext;
    
    public VolumeSpinnerAdapter(Context context, List<SpinnerListItem> items) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        refresh(context, items);
    }
    
    public void refresh(Context context, List<SpinnerListItem> items) {
        if (items == null) {
            // A null list is rejected before the current items are cleared, so the previous
            // contents survive the exception.
            throw new NullPointerException();
        }
        
        mItems.clear();
        for (SpinnerListItem item : items) {
            mItems.add(item);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the end yields null rather than throwing.
        return position < mItems.size() ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        if (convertView == null) {
            v = mInflater.inflate(R.layout.actionbar_spinner_top_button, parent, false);
        } else {
            v = convertView;
        }
        
        ImageView icon = (ImageView) v.findViewById(R.id.storage_ic_type);
        TextView name = (TextView) v.findViewById(R.id.storage_name);
        
        SpinnerListItem item = (SpinnerListItem) getItem(position);
        
        switch (item.type) {
            case TYPE_LOCAL:
                // A removable local volume whose root contains "usb" in any case, such as
                // "/storage/USBdisk", gets the USB icon, and any other removable root gets the SD
                // icon. A null root or a non-removable volume gets the internal-storage icon.
                if(item.isRemovable)
                  {
                    if (item.root != null) {
                        if (item.root.toLowerCase().contains("usb")) {
                            icon.setImageResource(R.drawable.ic_volume_type_external_storage_usb);
                        } else {
                            icon.setImageResource(R.drawable.ic_volume_type_external_storage_sd);
                        }
                    } else {
                        icon.setImageResource(R.drawable.ic_volume_type_internal_storage);
                    }
                  }
                else
                    icon.setImageResource(R.drawable.ic_volume_type_internal_storage);
                break;
            case TYPE_CLOUDAGENT_SUGARSYNC:
                icon.setImageResource(R.drawable.ic_sugarsync);
                break;
            // Baidu and Mango entries share the icon id returned by
            // FileManagerMain.getBaiduCloudIconID().
            case TYPE_CLOUDAGENT_BAIDU:
            case TYPE_CLOUDAGENT_MANGO:
                icon.setImageResource(FileManagerMain.getBaiduCloudIconID());
                break;
            case TYPE_CLOUDAGENT_LAN:
                icon.setImageResource(R.drawable.ic_lan);
                break;
            case TYPE_CLOUDAGENT_LAN_VIRTUAL:
                icon.setImageResource(R.drawable.ic_add);
                break;
            case TYPE_CLOUD:
                // The icon for a cloud account comes from that account's node info rather than
                // from a fixed drawable.
                Drawable drawable = item.
                    getCloudAccountInfo().cloudNodeInfo.getIcon(mContext);
                icon.setImageDrawable(drawable);
                break;
            case TYPE_CLOUDAGENT_VIRTUAL:
                icon.setImageResource(R.drawable.ic_add);
                break;
            default:
                // for unkown storage type
                icon.setImageResource(R.drawable.ic_launcher);
                break;
        }
        
        name.setText(item.description);
        return v;
    }
    
    @Override  
    public View getDropDownView(int position, View convertView, ViewGroup parent) {  
        View v;  
        if (convertView == null) {  
            v = mInflater.inflate(R.layout.actionbar_spinner_list_menu, parent, false);  
        } else {  
            v = convertView;  
        }

        LinearLayout normalLL = (LinearLayout) v.findViewById(R.id.normal_volume_item);
        LinearLayout newLanLL = (LinearLayout) v.findViewById(R.id.new_cloud_volume_item);
        ImageView icon = (ImageView) v.findViewById(R.id.storage_ic_type);  
        TextView name = (TextView) v.findViewById(R.id.storage_name);
        TextView type = (TextView) v.findViewById(R.id.storage_type);
        TextView newLan = (TextView) v.findViewById(R.id.new_cloud);
        
        SpinnerListItem item = (SpinnerListItem) getItem(position);  
        
        // The two virtual types are the "add" entries, so they show only the new-cloud layout;
        // every other type shows the normal volume layout.
        if (item.type == StorageType.TYPE_CLOUDAGENT_LAN_VIRTUAL 
                || item.type == StorageType.TYPE_CLOUDAGENT_VIRTUAL) {

            newLanLL.setVisibility(View.VISIBLE);
            normalLL.setVisibility(View.GONE);
        }else {
            newLanLL.setVisibility(View.GONE);
            normalLL.setVisibility(View.VISIBLE);
        }
        
        // Types without a case of their own here, including SugarSync, Baidu and Mango, fall to
        // the default branch, which shows the launcher icon and the local type label.
        switch (item.type) {
            case TYPE_LOCAL:
                if(item.isRemovable)
                  {
                    if (item.root != null) {
                        if (item.root.toLowerCase().contains("usb")) {
                            icon.setImageResource(R.drawable.ic_volume_type_external_storage_usb);
                        } else {
                            icon.setImageResource(R.drawable.ic_volume_type_external_storage_sd);
                        }
                    } else {
                        icon.setImageResource(R.drawable.ic_volume_type_internal_storage);
                    }
                  }
                else
                    icon.setImageResource(R.drawable.ic_volume_type_internal_storage);

                type.setText(R.string.volume_type_local);
                break;
            case TYPE_CLOUDAGENT_LAN_VIRTUAL:
                icon.setImageResource(R.drawable.ic_add);
                newLan.setText(R.string.spinner_cloud);
                break;
            case TYPE_CLOUD: 
                Drawable drawable = item.
                getCloudAccountInfo().cloudNodeInfo.getIcon(mContext);
                icon.setImageDrawable(drawable);
                type.setText(R.string.volume_type_cloud);
                break;
            case TYPE_CLOUDAGENT_VIRTUAL:
                icon.setImageResource(R.drawable.ic_add);
                newLan.setText(R.string.spinner_cloud);
                break;
            default:
                // for unkown storage type
                icon.setImageResource(R.drawable.ic_launcher);
                type.setText(R.string.volume_type_local);
                break;
        }
        
        // For the LAN "add" entry the name view is not set, because that row shows only newLan
        // text.
        if (item.type != StorageType.TYPE_CLOUDAGENT_LAN_VIRTUAL) {
            name.setText(item.description);
        }

        // Both layouts are measured with no size limit so that their natural heights can be
        // compared.
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        normalLL.measure(w, h);
        newLanLL.measure(w, h);
        
        // The cast requires the new-cloud layout's parent in actionbar_spinner_list_menu to be a
        // FrameLayout.
        FrameLayout.LayoutParams params = 
            (android.widget.FrameLayout.LayoutParams) newLanLL.getLayoutParams();
        
        // When the normal row is taller, for example 72 px against 48 px, the new-cloud row is set
        // to 72 px, so both kinds of row share one height; when it is not taller, the params are
        // left as they are.
        if (normalLL.getMeasuredHeight() > newLanLL.getMeasuredHeight()) {
            params.height = normalLL.getMeasuredHeight();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            newLanLL.setLayoutParams(params);
        }
        return v;  
    }
}
