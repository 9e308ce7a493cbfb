/*
 * Adapter for a spinner whose entries are string resource ids. The closed spinner inflates
 * tab_spinner_title and the drop-down inflates tab_spinner_items, and both set the label from the
 * id at that position. Views passed back in as convertView are reused.
 */
package com.melrolia.filemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class TabSpinnerAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private int[] mResourceId;
	
	/**
	 * Each vararg becomes one entry, so passing two string ids gives a two-item spinner in that
	 * order.
	 */
	public TabSpinnerAdapter (Context context, int... resId) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mResourceId = resId;
	}
	
	@Override
	public int getCount() {
		return mResourceId.length;
	}

	@Override
	public Object getItem(int position) {
		return mResourceId[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		if (convertView == null) {
			v = mInflater.inflate(R.layout.tab_spinner_title, parent, false);
		} else {
			v = convertView;
		}
		
		TextView lable = (TextView) v.findViewById(R.id.tab_title_lable);
		// getItem boxes the int, so it is unboxed here to call the setText overload that takes a
		// resource id.
		int id = (Integer) getItem(position);
		lable.setText(id);
		
		return v;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View v;
		if (convertView == null) {
			v = mInflater.inflate(R.layout.tab_spinner_items, parent, false);
		} else {
			v = convertView;
		}
		
		TextView lable = (TextView) v.findViewById(R.id.tab_item_lable);
		int id = (Integer) getItem(position);
		lable.setText(id);
		
		return v;
	}
}
