/*
 * Backs a list of storage choices with one row layout, whose look changes by item type: local
 * storage, cloud accounts, a cloud agent placeholder, favourites and recent files. The adapter
 * keeps its own copy of the items, rebuilt by refresh, which also finds the row before the first
 * non-local item so a divider can be drawn below the local entries. getView reuses rows through a
 * ViewHolder kept in the view tag and resets every visibility on each bind, so a recycled row
 * never keeps another type's layout. currentPosition is only stored and returned for callers.
 */
package com.melrolia.filemanager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;

import java.util.ArrayList;
import java.util.List;

public class SelectDragListViewAdapter extends BaseAdapter {
	private final Context mContext;
	private final LayoutInflater mInflater;
	private final List<SpinnerListItem> mItems = new ArrayList<SpinnerListItem>();
	/**
	 * Index of the last row before the first non-local item, where the divider is shown; -1 when
	 * the first item is already non-local.
	 */
	private int dividerPosition = -1;
	/**
	 * Not read by the adapter itself; callers use it to track the chosen row.
	 */
	private int currentPosition;

	public SelectDragListViewAdapter(List<SpinnerListItem> items, Context mContext) {
		super();
		this.mContext = mContext;
		this.mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		refresh(mContext, items);
	}
	public int getCurrentPosition() {
		return currentPosition;
	}
	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
	}
	/**
	 * Copies the items into the adapter's own list, so later changes to the caller's list show
	 * only after the next refresh. A null list throws at once, before the current contents are
	 * cleared.
	 */
	public void refresh(Context context, List<SpinnerListItem> items) {
		if (items == null) throw new NullPointerException();
		mItems.clear();
		for (SpinnerListItem item : items) {
			mItems.add(item);
		}
		// Example: types local, local, cloud give dividerPosition 1, so the divider appears under
		// the second row, the last local one.
		dividerPosition = -1;
		for(int i = 0; i < items.size();i++){
			SpinnerListItem item = items.get(i);
			if(item.type != StorageType.TYPE_LOCAL){
				dividerPosition = i -1;
				break;
			}
		}
		notifyDataSetChanged();
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		// Positions past the end give null instead of throwing.
		return position < mItems.size() ? mItems.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A new row is inflated only when there is none to recycle. Its child views are looked up
		// once and kept in the tag, so reused rows skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.select_drag_listview_item, null);
			holder.title = (TextView) convertView
					.findViewById(R.id.storge_title_textview);
			holder.subtitle = (TextView) convertView
					.findViewById(R.id.storge_subtitle_textview);
			holder.addCloud = (TextView) convertView
					.findViewById(R.id.add_cloud_textview);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.imageview);
			holder.add_cloud_linear = (LinearLayout)convertView.findViewById(R.id.add_cloud_linear);
			holder.divider_linear = (LinearLayout)convertView.findViewById(R.id.divider_linearlayout);
			holder.title_linearlayout = (LinearLayout)convertView.findViewById(R.id.title_linearlayout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SpinnerListItem item = (SpinnerListItem) getItem(position);
		holder.title.setText(item.description);
		// Recycled rows may come from another item type, so the shared views are set back to
		// visible, and the add-cloud area hidden, before the type-specific changes below.
		holder.icon.setVisibility(View.VISIBLE);
		holder.title.setVisibility(View.VISIBLE);
		holder.subtitle.setVisibility(View.VISIBLE);
		holder.add_cloud_linear.setVisibility(View.GONE);
		// The divider is shown only on dividerPosition and hidden on every other row.
		if(dividerPosition >= 0){
			if(position == dividerPosition){
				holder.divider_linear.setVisibility(View.VISIBLE);
			}else{
				holder.divider_linear.setVisibility(View.GONE);
			}
		}else{
			holder.divider_linear.setVisibility(View.GONE);
		}
		switch (item.type) {
		case TYPE_LOCAL:
			// Removable storage whose root path contains "usb", in any case, gets the USB icon.
			// Other removable storage, including one with no root, gets the SD card icon, and
			// fixed storage gets the internal icon.
			if (item.isRemovable) {
				if (item.root != null) {
					if (item.root.toLowerCase().contains("usb")) {
						holder.icon.setImageResource(R.drawable.from_usb);
					} else {
						holder.icon.setImageResource(R.drawable.from_sd_card);
					}
				} else {
					holder.icon.setImageResource(R.drawable.from_sd_card);
				}
			} else {
				holder.icon.setImageResource(R.drawable.from_internal_storage);
			}
			holder.subtitle.setVisibility(View.GONE);
			holder.title_linearlayout.setVisibility(View.VISIBLE);
			break;
		case TYPE_CLOUD:
			// The icon comes from the account's cloud node info, so each cloud service shows its
			// own image.
			Drawable drawable = item.getCloudAccountInfo().cloudNodeInfo.getIcon(mContext);
			holder.icon.setImageDrawable(drawable);
			holder.subtitle.setVisibility(View.GONE);
			holder.title_linearlayout.setVisibility(View.VISIBLE);
			break;
		// The placeholder row hides the icon, title, subtitle and title area, leaving only
		// whatever else the layout shows, such as the divider.
		case TYPE_CLOUDAGENT_VIRTUAL:
			holder.icon.setVisibility(View.GONE);
			holder.title.setVisibility(View.GONE);
			holder.subtitle.setVisibility(View.GONE);
			holder.title_linearlayout.setVisibility(View.GONE);
			break;
	     case TYPE_FAVORITE:
             // Favourite and recent rows replace the item's description with fixed strings and
             // icons.
             holder.title.setText(R.string.drag_type_my_favorite);
             holder.icon.setImageResource(R.drawable.ic_my_favorite);
             holder.subtitle.setVisibility(View.GONE);
             holder.title_linearlayout.setVisibility(View.VISIBLE);
             break;
         case TYPE_RECENT:
             holder.title.setText(R.string.drag_type_recent);
             holder.icon.setImageResource(R.drawable.ic_recently);
             holder.subtitle.setVisibility(View.GONE);
             holder.title_linearlayout.setVisibility(View.VISIBLE);
             break;
		}
		return convertView;
	}

	class ViewHolder {
		ImageView icon;
		TextView title;
		TextView subtitle;
		TextView addCloud;
		LinearLayout add_cloud_linear;
		LinearLayout divider_linear;
		LinearLayout title_linearlayout;
	}
}
