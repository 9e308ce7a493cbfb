package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.util.ArrayList;

@SuppressLint({"HandlerLeak", "NewApi"})
public class VideoFragment extends CustomFragment {

	private CustomAdapter mAdapter;

	private String mAppID = "";

	
	private class CustomAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ArrayList<Long> getAllItemId() {
			ArrayList<Long> ids = new ArrayList<Long>();
			if (mCursor !=null) {
				int iCurPostion = mCursor.getPosition();
				int iColumnIndex = mCursor.getColumnIndex(m_strQuery_ID);
			    if(mCursor.moveToFirst())
				{
					while(!mCursor.isAfterLast()) {
						try {
							ids.add(mCursor.getLong(iColumnIndex));	
						} catch (IllegalStateException e){
							Log.w("VideoFragment", "Custom Adapter IllegalStateException" + e);
						}
						mCursor.moveToNext();
					}
					mCursor.moveToPosition(iCurPostion);
				}
			}
			
			return ids;
		}

		public void changeCursor(Cursor cursor) {
			if (cursor != mCursor) {		
				if (mCursor != null)
					mCursor.close();
				mCursor = cursor;

				if (mCursor != null) {					
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		}
		
		private void setDefaultImage(ImageView v) {
			v.setImageResource(mViewMode == 1 ? 
					R.drawable.ic_type_video : R.drawable.ic_type_video_l);
		}
		
		@Override
		public View getView(int position, View convertView,ViewGroup parent) {
			// a pending database change cancels the current selection
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
			boolean selectFileIdChanged = sp.getBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false);
			if (selectFileIdChanged) {
				sp.edit().putBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false).commit();
				doCancel();
			}
			
			View view = null;
			if (mViewMode == 1) 
				view = getGridView(position, convertView, parent);
			else 
				view = getListView(position, convertView, parent);
			
			final ViewHolder holder = (ViewHolder)view.getTag();
			if (holder != null && !TextUtils.isEmpty(holder.strPath)) {
				Bitmap cacheBmp = null;
				if (holder.type == StorageType.TYPE_LOCAL) {
					final File curFile = new File(holder.strPath);
					cacheBmp = mAP.getBitmapFromMemCache(holder.strPath,
							curFile.lastModified(), curFile.length());
					
				} else if (holder.type == StorageType.TYPE_CLOUD) {
					
					if (m_iFragmentType == 2) {
						cacheBmp = mAP.getBitmapFromMemCache(holder.strPath,
								Long.parseLong(holder.strDate),
								holder.size);
					}
					
				} else if (holder.type == StorageType.TYPE_FAVORITE || holder.type == StorageType.TYPE_RECENT) {
					if (m_iFragmentType == 2) {
						cacheBmp = mAP.getBitmapFromMemCache(holder.strPath,
								Long.parseLong(holder.strDate),
								holder.size);
					}
				}
				
				final boolean favoriteGridMode = (holder.type == StorageType.TYPE_FAVORITE || holder.type == StorageType.TYPE_RECENT) 
						&& mViewMode == 1;
				
				final boolean favoriteListMode = (holder.type == StorageType.TYPE_FAVORITE || holder.type == StorageType.TYPE_RECENT) 
						&& mViewMode == 0;
				
			if (holder.type == StorageType.TYPE_LOCAL 
						|| holder.type == StorageType.TYPE_CLOUD 
						|| favoriteGridMode) {
					if (cacheBmp != null) {
						holder.image.setImageBitmap(cacheBmp);
						return view;
					} else {
						if (m_iMyViewState == 0) {
							setDefaultImage(holder.image);
							if (holder.type == StorageType.TYPE_LOCAL) {
								ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
								list.add(holder);

								new DecodeBitmapThread(getActivity(), list, false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);								
							} else if (holder.type == StorageType.TYPE_CLOUD) {
								ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
								list.add(holder);
								new DecodeBitmapThread(getActivity(), list, false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);								
							} else if (favoriteGridMode) {
								ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
								list.add(holder);
								new DecodeBitmapThread(getActivity(), list, false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);								
							} 
						} else {
							setDefaultImage(holder.image);
						}
						return view;
					}
				} else if (favoriteListMode) {
					if (holder.fIsExists == 1) {
						holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.filelist_item_text_color));
						// set source image
						SpinnerListItem getCurrentItem = Utils.getCurrentItem(holder.fType, holder.fName);
						if (getCurrentItem != null) {
							switch (getCurrentItem.type) {
								case TYPE_LOCAL:
									if (getCurrentItem.isRemovable)	{
										if (getCurrentItem.root != null) {
											if (getCurrentItem.root.toLowerCase().contains("usb"))
												holder.image.setImageResource(R.drawable.ic_volume_type_external_storage_usb);															
											else 
												holder.image.setImageResource(R.drawable.ic_volume_type_external_storage_sd);	
										} else {
											holder.image.setImageResource(R.drawable.ic_volume_type_internal_storage);	
										}
									} else {
										holder.image.setImageResource(R.drawable.ic_volume_type_internal_storage);	
									}
									break;
								case TYPE_CLOUD:
									Drawable drawable = getCurrentItem.getCloudAccountInfo().cloudNodeInfo.getIcon(getActivity());
									holder.image.setImageDrawable(drawable);
									break;
								default:
									holder.image.setImageResource(R.drawable.ic_type_no_exist);	
									break;
							}
						}
					} else {
						holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.filelist_item_text_color));
						holder.image.setImageResource(R.drawable.ic_type_no_exist);	
					}
				} 
			}
		
	        		
			return view;
		}
		
		private View getGridView(int position,View convertView,ViewGroup parent) {
			Cursor cursor = mCursor;	
			
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.grid_item_icon_text, null);	
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.icon);
				holder.check= (CheckBox) convertView.findViewById(R.id.check_icon);
				holder.title = (TextView) convertView.findViewById(R.id.name);

				holder.playIcon = (ImageView) convertView.findViewById(R.id.play_icon);
				holder.playIcon.setVisibility(View.VISIBLE);

				holder.iconVolumeG = (ImageView) convertView.findViewById(R.id.icon_volume_g);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Paint.FontMetrics fm = holder.title.getPaint().getFontMetrics();
			int h = (int) Math.ceil(fm.descent - fm.top) + 2;
			if (getActivity() != null) {
				if (Utils.getFontScale(getActivity()) > 1.0f) {
					holder.linear = (LinearLayout) convertView.findViewById(R.id.grid_linear);
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
								Utils.dip2px(getActivity(), 186.0f) + h * 2);
					holder.linear.setLayoutParams(layoutParams);
				}
			}
           
			if (cursor != null) {
				if (mDataSourceType == StorageType.TYPE_LOCAL) {
					setLocalViewItem(holder, position, mCursor);
				} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
					setCloudViewItem(holder, position, mCursor);
				} else if (mDataSourceType == StorageType.TYPE_FAVORITE || mDataSourceType == StorageType.TYPE_RECENT) {
					setFavoriteViewItem(holder, position, mCursor);
				} 
			}
            return convertView;
		}
		
		private View getListView(int position,View convertView,ViewGroup parent) {
			Cursor cursor = mCursor;	
			
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_icon_text, parent,false);
				holder = new ViewHolder();
				holder.check= (CheckBox) convertView.findViewById(R.id.check_icon);
				holder.image = (ImageView) convertView.findViewById(R.id.icon);
				holder.title = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
           
			if (cursor != null) {
				if (mDataSourceType == StorageType.TYPE_LOCAL) {
					setLocalViewItem(holder, position, mCursor);
				} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
					setCloudViewItem(holder, position, mCursor);
				} else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
					setFavoriteViewItem(holder, position, mCursor);
				} else if (mDataSourceType == StorageType.TYPE_RECENT) {
					setFavoriteViewItem(holder, position, mCursor);
				} 
			}
           
            return convertView;
		}
		
		private void setCloudViewItem(final ViewHolder holder,int position,Cursor cursor) {			
			if (!cursor.moveToPosition(position))
				return;
			
			int displaynameid = cursor.getColumnIndex(TextUtils
					.isEmpty(m_strQuery_DISPLAY_NAME) ? "DisplayName"
					: m_strQuery_DISPLAY_NAME);
			int sizeid = cursor.getColumnIndex(TextUtils
					.isEmpty(m_strQuery_SIZE) ? "Size" : m_strQuery_SIZE);
			int mimetypeid = cursor.getColumnIndex(TextUtils
					.isEmpty(m_strQuery_MIME_TYPE) ? "MediaType"
					: m_strQuery_MIME_TYPE);
			int pathid = cursor.getColumnIndex(TextUtils
					.isEmpty(m_strQuery_DATA) ? "fullPath"
					: m_strQuery_DATA);
			int dateId = cursor.getColumnIndex(TextUtils
					.isEmpty(m_strQuery_MODIFY_DATE) ? "LastModified"
					: m_strQuery_MODIFY_DATE);
			int Rid = cursor.getColumnIndex(TextUtils
					.isEmpty(m_strQuery_ID) ? "_id"
					: m_strQuery_ID);
			holder.type = mDataSourceType;
			holder.fileID = cursor.getLong(Rid);
			holder.title.setText(cursor.getString(displaynameid));
			// generate the uri for viewholder
			holder.uri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
			holder.position = position;
			holder.mimeType = cursor.getString(mimetypeid);	
			holder.strPath = cursor.getString(pathid);
			holder.size = cursor.getInt(sizeid);
			holder.strDate = cursor.getString(dateId);
			holder.strName = cursor.getString(displaynameid);
			holder.mAppID = mAppID;
			
			if (mOptionMenuState == 1)
				holder.check.setVisibility(View.VISIBLE);
			else
				holder.check.setVisibility(View.INVISIBLE);
			
			if (bMultiSelectMode) {
				if(isContainInSelectedList(holder.fileID))
				{
					holder.check.setChecked(true);
					holder.image.setAlpha(0.4f);
				}
				else
				{
					holder.check.setChecked(false);
					holder.image.setAlpha(1.0f);
				}
			} else {
				holder.check.setChecked(false);
				holder.image.setAlpha(1.0f);
			}
			
			holder.check.setTag(holder.fileID);
			holder.check.setOnClickListener(new View.OnClickListener() {
				

				@Override
				public void onClick(View arg0) {
					CheckBox check = (CheckBox) arg0;
					assert ((check != null) && (check.getTag() != null));
					long fileId = (Long)check.getTag();
					
					if(isContainInSelectedList(fileId)) {
						removeSelectedItem(fileId);
						if (isSelectedListEmpty()) {
							if (TextUtils.isEmpty(strWhere)) {
								mOptionMenuState = 0;
							} else {
								mOptionMenuState = 2;
							}
							bMultiSelectMode = false;
    						Statistics.pageEnd(getActivity(), "file_select_view", 138);
							String curPageID = "file_list_video_view";
    						short fihcurpageid = 135;
    						if(curPageID != null){
	    						Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
	    					}
						}
					} else {
						add2SelectedList(fileId);
						if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
							mIsSelectAll = true;
						}
						if (mOptionMenuState != 1) {
							String curPageID = "file_list_video_view";
    						short fihcurpageid = 135;
    						if(curPageID != null){
	    						Statistics.pageEnd(getActivity(), curPageID, fihcurpageid);
	    					}
    						Statistics.pageStatistics(getActivity(), "file_select_view", 138);
						}
						mOptionMenuState = 1;
						bMultiSelectMode = true;
					}

					ViewHolder currectHolder = new ViewHolder();
					currectHolder.type = mDataSourceType;
					Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
					currectHolder = getHolderFromUri(currectHolder, currentUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
					if (isContainInSelectedViewHolderList(currectHolder)) {
						removeSelectedViewHolderItem(currectHolder);
					} else {
						add2SelectedViewHolderList(currectHolder);
						if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
							mIsSelectAll = true;
						}
					}

					mActivity.invalidateOptionsMenu();
					mAdapter.notifyDataSetChanged();							
							
					onItemSelectedChange();
					changeMenuState();					
				}
			});
			
			
			if (holder.iconVolumeG != null) {
				holder.iconVolumeG.setVisibility(View.GONE);
			}		

			
			holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.filelist_item_text_color));
		}
	}
}
