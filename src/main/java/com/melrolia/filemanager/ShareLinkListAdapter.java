/*
 * Adapts a list of AppInfo to rows of the platform's icon-and-text list item layout.
 */
package com.melrolia.filemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.filemanager.util.AppInfo;

import java.util.List;

/**
 * Rows of the share-link dialog: icon and name of each app from Utils.getShareAppList, the
 * copy-link entry first.
 */
public class ShareLinkListAdapter extends BaseAdapter {
    private List<AppInfo> mAppInfos;
    private LayoutInflater mInflater;

    public ShareLinkListAdapter(List<AppInfo> appInfos, Context context) {
        mAppInfos = appInfos;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list instead of failing.
        return mAppInfos == null ? 0 : mAppInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return mAppInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no id of their own, so the position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as is; only its icon and text are set again below.
            convertView = mInflater.inflate(android.R.layout.activity_list_item, parent, false);
        }
        // The position comes from the list view and stays below getCount, so it indexes the list
        // directly.
        AppInfo appInfo = mAppInfos.get(position);
        ((ImageView) convertView.findViewById(android.R.id.icon)).setImageDrawable(appInfo.getAppIcon());
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(appInfo.getAppName());
        return convertView;
    }
}
