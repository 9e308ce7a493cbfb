/*
 * Shows storage sources in a modal list and reports which one the user taps. The constructor only
 * picks a themed context. addSourceDialog copies the given items, binds them through
 * VolumeListAdapter, then builds and shows a separate AlertDialog from that context. When a row is
 * tapped, it sends the row position as an empty message to the caller's Handler and dismisses that
 * dialog. The adapter picks each row's icon and text alignment from the item's type, whether it is
 * removable, and its root path.
 */
package com.melrolia.filemanager.myfavorite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.filemanager.R;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.util.CDAUtils;

import java.util.ArrayList;
import java.util.List;

public class StorageSourceDialog extends AlertDialog {
	private String TAG = "StorageSourceDialog";
	private Context ctx = null;
	private Handler mHandler;
	private Dialog mSourceDialog = null;
	/**
	 * Owned copy of the items. addSourceDialog clears and refills it, so later changes to the list
	 * the caller passed do not reach the adapter.
	 */
	private List<SpinnerListItem> mVolumeList = new ArrayList<SpinnerListItem>();

	private class VolumeListAdapter extends BaseAdapter {
		/**
		 * Holds the row being bound. Each getView call reassigns it, so it refers only to the
		 * current row.
		 */
		private ViewHolder mViewHolder;
		private final Context mContext;
		private final LayoutInflater mInflater;
		private List<SpinnerListItem> mVolumeList;
		private Handler mHandler;
		public VolumeListAdapter(List<SpinnerListItem> volumelist, Context context, Handler handler) {
			mContext = context;
			mVolumeList = volumelist;
			mHandler = handler;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mVolumeList.size();
		}

		@Override
		public Object getItem(int position) {
			return mVolumeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids equal positions, and the click listener sends that id to the handler.
			return position;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			View view;
			// Only new rows are inflated and have their two child views looked up. Recycled rows
			// carry their holder as the view tag.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.volume_item, parent, false);
				mViewHolder = new ViewHolder();
				mViewHolder.icon = (ImageView) view.findViewById(R.id.volume_icon);
				mViewHolder.volume = (TextView) view.findViewById(R.id.volume_description);
				view.setTag(mViewHolder);
			} else {
				view = convertView;
				mViewHolder = (ViewHolder) view.getTag();
			}
			SpinnerListItem item = (SpinnerListItem) getItem(position);
			// Visibility is reset on every bind because a recycled row may come from an item of
			// another type whose icon was hidden.
			mViewHolder.icon.setVisibility(View.VISIBLE);
			switch (item.type) {
			case TYPE_LOCAL:
				if (item.isRemovable) {
				    //sd or usb
				    if(item.root != null){
				        // Matches on the root path ignoring case. For example, a root of
				        // /storage/USBdisk1 gets the USB icon, while /storage/sdcard1 or a null
				        // root gets the SD card icon.
				        if(item.root.toLowerCase().contains("usb")){
	                        mViewHolder.icon.setImageResource(R.drawable.from_usb);
				        }else{
	                        mViewHolder.icon.setImageResource(R.drawable.from_sd_card);
				        }
			        }else{
                        mViewHolder.icon.setImageResource(R.drawable.from_sd_card);
			        }
				} else {
					mViewHolder.icon.setImageResource(R.drawable.from_internal_storage);
				}
				mViewHolder.volume.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
				break;
			case TYPE_CLOUD:{
			        // The cloud icon comes from the account's node info and is resolved with the
			        // adapter's context.
			        Drawable drawable = item.getCloudAccountInfo().cloudNodeInfo.getIcon(mContext);
			        mViewHolder.icon.setImageDrawable(drawable);
			        mViewHolder.volume.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			    }
				break;
			// Items of any other type get no icon and centered text.
			default:
			    mViewHolder.icon.setVisibility(View.GONE);
			    mViewHolder.volume.setGravity(Gravity.CENTER);
				break;
			}
			mViewHolder.volume.setText(item.description);
			return view;
		}
		
		class ViewHolder {
			ImageView icon;
			TextView volume;
		}
	}

	public StorageSourceDialog(Activity activity) {
		super(activity);
		// API 21 and later wrap the activity in the app's theme. Earlier versions take the action
		// bar's themed context and set the light device-default theme on it, so the activity must
		// have an action bar there.
		if (CDAUtils.getAndroidSDKVerdion() >= VERSION_CODES.LOLLIPOP) {
			ctx = new ContextThemeWrapper(activity, R.style.SortInlifeTheme);
		} else {
			ctx = activity.getActionBar().getThemedContext();
			ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
		}
	}

	/**
	 * Each call replaces the items, the handler and mSourceDialog, then builds and shows a fresh
	 * dialog.
	 */
	public void addSourceDialog(Handler handler, List<SpinnerListItem> volumes) {
		mHandler = handler;
		mVolumeList.clear();
		mVolumeList.addAll(volumes);
		View view = View.inflate(ctx, R.layout.dialog_favorite_choose_source, null);
		ListView mListView = (ListView)view.findViewById(R.id.favorite_source_list);
		
		VolumeListAdapter volumeListAdapter = new VolumeListAdapter(mVolumeList, ctx, mHandler);
		mListView.setAdapter(volumeListAdapter);
		
	    // Built from ctx so it uses the theme chosen in the constructor. The cancel listener can
	    // be empty because AlertDialog buttons dismiss the dialog on their own.
	    mSourceDialog = new AlertDialog.Builder(ctx).setTitle(R.string.fih_favorite_choose_storage_source)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .create();
	    
	    mSourceDialog.show();  
        
	    // Set after show. Tapping outside no longer closes the dialog; the cancel button, the back
	    // key or choosing a row still do.
	    mSourceDialog.setCanceledOnTouchOutside(false);
	    
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The message's what is the tapped position; tapping the third row sends 2. The
                // caller maps it back to the list it passed in, which was copied in the same
                // order.
                mHandler.sendEmptyMessage((int)id);
                mSourceDialog.dismiss();
            }      
        });
	}
}
