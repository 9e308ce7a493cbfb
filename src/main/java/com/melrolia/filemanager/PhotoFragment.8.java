/*
 * Shows a cursor of photo items as a grid (view mode 1) or a list (other modes), with rows from
 * local, cloud, favorite or recent sources. The inner adapter fills a ViewHolder from each cursor
 * row through a per-source setter. getView then looks up a cached bitmap for the holder's path. If
 * none is cached and the view state is 0, it shows a default icon and queues a one-row decode task
 * on the serial executor. Favorite and recent rows in list mode get a volume, cloud or
 * missing-file icon instead. Checkbox taps on cloud rows update two selection lists, the option
 * menu state and the page statistics.
 */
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

@SuppressLint({ "HandlerLeak", "NewApi" })
@SuppressWarnings("deprecation")
public class PhotoFragment extends CustomFragment{
	
	// Indexed by a StorageType ordinal through the accessor of the same name in getView, giving
	// the case number that the icon switch tests.
	private static int[] $SWITCH_TABLE$com$melrolia$filemanager$data$StorageType;
	// Redrawn by the checkbox listener after every selection change.
	private CustomAdapter mAdapter;
	
	// Copied into each cloud row's holder as it is bound.
	private String mAppID = "";
	
	private class CustomAdapter extends BaseAdapter {
		/**
		 * Used by getGridView and getListView to inflate new rows when no recycled view is given.
		 */
		private LayoutInflater mInflater;

		/**
		 * Walks the whole cursor and collects the id column, then returns the cursor to its
		 * earlier position so later row binding is not disturbed. A row whose read throws
		 * IllegalStateException is logged and skipped, so the rest are still collected. A null or
		 * empty cursor yields an empty list.
		 */
		public ArrayList<Long> getAllItemId() {
			ArrayList<Long> Ids = new ArrayList<Long>();
			long iId;
			int iColumnIndex;
			if (mCursor != null) {

				int iCurPostion = mCursor.getPosition();

				iColumnIndex = mCursor.getColumnIndex(m_strQuery_ID);
				if (mCursor.moveToFirst()) {
					while (!mCursor.isAfterLast()) {
						try {
							iId = mCursor.getLong(iColumnIndex);
							Ids.add(iId);
						} catch (IllegalStateException e) {
							Log.w("PhotoFragment", "Custom Adapter IllegalStateException" + e);
						}
						mCursor.moveToNext();
					}
					mCursor.moveToPosition(iCurPostion);
				}
			}
			return Ids;
		}
		/**
		 * Passing the current cursor again does nothing, so a cursor in use is never closed. A
		 * replaced cursor is closed here because the adapter holds the only reference. Null
		 * invalidates the data set instead of reporting a change.
		 */
		public void changeCursor(Cursor cursor) {
			if (cursor != mCursor) {
				if (mCursor != null) {
					mCursor.close();
				}
				mCursor = cursor;
				if (cursor != null) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		}
		private void setDefaultImage(ImageView v) {
			// Grid mode uses the small image icon and every other mode uses the _l variant.
			v.setImageResource(mViewMode == 1 ? R.drawable.ic_type_image : R.drawable.ic_type_image_l);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
    		// This preference flag is checked on every row bind. It is cleared with commit before
    		// doCancel runs, so one raise of the flag cancels once.
    		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
    		boolean selectFileIdChanged = sp.getBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false);
    		if(selectFileIdChanged){
    			sp.edit().putBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false).commit();
    			doCancel();
    		}
			View v = null;
			if (mViewMode == 1) {
				v = getGridView(position, convertView, parent);
			} else {
				v = getListView(position, convertView, parent);
			}
			// The tag is set by the row builders and holds the data bound for this position.
			ViewHolder vh = (ViewHolder) v.getTag();
			if (vh != null && !TextUtils.isEmpty(vh.strPath)) {
				Bitmap bm = null;
				if (vh.type == StorageType.TYPE_LOCAL) {
					File curFile = new File(vh.strPath);
					// Local cache keys add the file's modification time and length, so an edited
					// file misses the cache and is decoded again.
					bm = mAP.getBitmapFromMemCache(vh.strPath,
							curFile.lastModified(), curFile.length());
				} else if (vh.type == StorageType.TYPE_CLOUD) {
					// Cloud, favorite and recent rows are looked up only when m_iFragmentType is
					// 1. strDate must hold a decimal number, or Long.parseLong throws
					// NumberFormatException.
					if (m_iFragmentType == 1) {
						bm = mAP.getBitmapFromMemCache(vh.strPath,
								Long.parseLong(vh.strDate), vh.size);
					}
				} else if ((vh.type == StorageType.TYPE_FAVORITE)
						|| (vh.type == StorageType.TYPE_RECENT)) {
					if (m_iFragmentType == 1) {
						bm = mAP.getBitmapFromMemCache(vh.strPath,
								Long.parseLong(vh.strDate), vh.size);
					}
				}
        		// Favorite and recent rows take the thumbnail path in grid mode and the icon path
        		// in mode 0, and neither path in any other mode.
        		boolean thumNailFavorite = (vh.type == StorageType.TYPE_FAVORITE || vh.type == StorageType.TYPE_RECENT ) && mViewMode == 1;        		
        		boolean fileListFavorite = (vh.type == StorageType.TYPE_FAVORITE || vh.type == StorageType.TYPE_RECENT ) && mViewMode == 0;
				if ((vh.type == StorageType.TYPE_LOCAL ||  vh.type == StorageType.TYPE_CLOUD) || thumNailFavorite) {	
					if (bm != null) {
						vh.image.setImageBitmap(bm);
					} else {
						// A decode is queued only when m_iMyViewState is 0. Any other state leaves
						// the default icon in place.
						if (0 == m_iMyViewState) {
							setDefaultImage(vh.image);
							if(vh.type == StorageType.TYPE_LOCAL){
								ArrayList<ViewHolder> arrayList = new ArrayList<CustomFragment.ViewHolder>();
								arrayList.add(vh);
								// Each one-holder task runs on the serial executor, so decodes run
								// one at a time in the order rows were bound.
								DecodeBitmapThread bmThread = new DecodeBitmapThread(
										getActivity(), arrayList, false);
								bmThread.executeOnExecutor(
										AsyncTask.SERIAL_EXECUTOR, (Void) null);
							} else if (vh.type == StorageType.TYPE_CLOUD) {
								ArrayList<ViewHolder> arrayList = new ArrayList<CustomFragment.ViewHolder>();
								arrayList.add(vh);
								DecodeBitmapThread bmThread = new DecodeBitmapThread(
										getActivity(), arrayList, false);
								bmThread.executeOnExecutor(
										AsyncTask.SERIAL_EXECUTOR, (Void) null);
							} else if (thumNailFavorite) {
								ArrayList<ViewHolder> arrayList = new ArrayList<CustomFragment.ViewHolder>();
								arrayList.add(vh);
								DecodeBitmapThread bmThread = new DecodeBitmapThread(
										getActivity(), arrayList, false);
								bmThread.executeOnExecutor(
										AsyncTask.SERIAL_EXECUTOR, (Void) null);
							}
						} else {
							setDefaultImage(vh.image);
						}
					}
					vh.title
							.setTextColor(ContextCompat.getColor(
									getActivity(), R.color.filelist_item_text_color));
				} else if (fileListFavorite) {
					//check whether the file is exist
					if (vh.fIsExists == 1) {
						vh.title.setTextColor(ContextCompat.getColor(
								getActivity(), R.color.filelist_item_text_color));
						// The item is looked up by the row's type and name. A null result leaves
						// whatever image the row already has.
						SpinnerListItem currentItems = Utils
								.getCurrentItem(vh.fType, vh.fName);
						if (currentItems != null) {
							// In case 1, a removable item whose root contains "usb" in any letter
							// case, such as "/mnt/USB1", gets the USB icon. Any other removable
							// root gets the SD icon. A null root or a non-removable item gets the
							// internal storage icon.
							switch ($SWITCH_TABLE$com$melrolia$filemanager$data$StorageType()[currentItems.type.ordinal()]) {
							case 1:
								if (currentItems.isRemovable) {
									if (currentItems.root != null) {
										if (currentItems.root.toLowerCase()
												.contains("usb")) {
											vh.image
													.setImageResource(R.drawable.ic_volume_type_external_storage_usb);
										} else {
											vh.image
													.setImageResource(R.drawable.ic_volume_type_external_storage_sd);
										}
									} else {
										vh.image
												.setImageResource(R.drawable.ic_volume_type_internal_storage);
									}
								} else {
									vh.image
											.setImageResource(R.drawable.ic_volume_type_internal_storage);
								}
								break;
							case 2: {
								// Case 2 shows the icon supplied by the item's cloud account node.
								Drawable drawable = currentItems.getCloudAccountInfo().cloudNodeInfo.getIcon(getActivity());
								vh.image.setImageDrawable(drawable);
							}
								break;
							default:
								vh.image
										.setImageResource(R.drawable.ic_type_no_exist);
								break;
							}
						}
					} else {
						vh.title.setTextColor(ContextCompat.getColor(
								getActivity(), R.color.filelist_item_text_color));
						// Rows whose fIsExists is not 1 always get the missing-file icon.
						vh.image.setImageResource(R.drawable.ic_type_no_exist);
					}
				}
			}
			return v;
		}
		
		/**
		 * Reuses the recycled view's holder or inflates the grid layout. Only grid rows look up
		 * iconVolumeG.
		 */
		private View getGridView(int position, View convertView, ViewGroup parent) {
			Cursor cursor = mCursor;
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.grid_item_icon_text, null);
				holder.image = (ImageView) convertView.findViewById(R.id.icon);
				holder.check = (CheckBox) convertView.findViewById(R.id.check_icon);
				holder.title = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
				holder.iconVolumeG = (ImageView) convertView.findViewById(R.id.icon_volume_g);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Paint.FontMetrics fm = holder.title.getPaint().getFontMetrics();
			// Height of one text line plus 2 px; top is negative, so top -20 and descent 5 give
			// ceil(25)+2 = 27.
			int h = (int)Math.ceil(fm.descent - fm.top) + 2;
			// Above the default font scale, the cell is resized to the Utils.dip2px value for 186
			// plus two text lines (2*h), so enlarged names are not clipped.
			if (getActivity()!= null && Utils.getFontScale(getActivity()) > 1.0f) {
				holder.linear = (LinearLayout) convertView.findViewById(R.id.grid_linear);
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, (int)(Utils.dip2px(getActivity(), 186)) + h*2);
				holder.linear.setLayoutParams(layoutParams);
			}
			// With a null cursor, a recycled view keeps the content of its previous row.
			if (cursor != null) {
				if (mDataSourceType == StorageType.TYPE_LOCAL) {
					setLocalViewItem(holder, position, mCursor);
				} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
					setCloudViewItem(holder, position, mCursor);
				} else if (mDataSourceType == StorageType.TYPE_FAVORITE
						|| mDataSourceType == StorageType.TYPE_RECENT) {
					setFavoriteViewItem(holder, position, mCursor);
				}
			}
			
			return convertView;
		}

		private View getListView(int position, View convertView, ViewGroup parent) {
			Cursor cursor = mCursor;
			ViewHolder holder = null;
			if (convertView == null) {
				// Inflating against the parent without attaching gives the row layout parameters
				// that match the list.
				convertView = mInflater.inflate(R.layout.list_item_icon_text, parent, false);
				holder = new ViewHolder();
				holder.check = (CheckBox) convertView.findViewById(R.id.check_icon);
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
		/**
		 * Binds the cloud row at position into holder. If moveToPosition fails, the holder is left
		 * unchanged. Empty query column names fall back to fixed defaults such as "DisplayName"
		 * and "_id".
		 */
		private void setCloudViewItem(ViewHolder holder, int position,
				Cursor cursor) {
			if (cursor.moveToPosition(position)) {
				final int displaynameid = cursor.getColumnIndex(TextUtils
						.isEmpty(m_strQuery_DISPLAY_NAME) ? "DisplayName"
						: m_strQuery_DISPLAY_NAME);
				final int sizeid = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_SIZE) ? "Size"
						: m_strQuery_SIZE);
				final int mimetypeid = cursor.getColumnIndex(TextUtils
						.isEmpty(m_strQuery_MIME_TYPE) ? "MediaType"
						: m_strQuery_MIME_TYPE);
				final int pathid = cursor.getColumnIndex(TextUtils
						.isEmpty(m_strQuery_DATA) ? "fullPath"
						: m_strQuery_DATA);
				final int dateId = cursor.getColumnIndex(TextUtils
						.isEmpty(m_strQuery_MODIFY_DATE) ? "LastModified"
						: m_strQuery_MODIFY_DATE);
				int Rid = cursor.getColumnIndex(TextUtils
						.isEmpty(m_strQuery_ID) ? "_id" : m_strQuery_ID);
				holder.type = mDataSourceType;
				holder.fileID = cursor.getLong(Rid);
				holder.title.setText(cursor.getString(displaynameid));
				holder.title
						.setTextColor(ContextCompat.getColor(
								getActivity(), R.color.filelist_item_text_color));
				// The row's uri is the query uri with the row id appended, e.g. id 42 adds "/42".
				holder.uri = Uri.withAppendedPath(m_uriQuery_URI,
						Long.toString(holder.fileID));
				holder.position = position;
				holder.mimeType = cursor.getString(mimetypeid);
				holder.strPath = cursor.getString(pathid);
				// Size is read as an int.
				holder.size = cursor.getInt(sizeid);
				holder.strDate = cursor.getString(dateId);
				holder.strName = cursor.getString(displaynameid);
				holder.mAppID = mAppID;
				// The checkbox is shown only in option menu state 1. INVISIBLE keeps its layout
				// space so rows do not shift.
				if (mOptionMenuState == 1)
					holder.check.setVisibility(View.VISIBLE);
				else
					holder.check.setVisibility(View.INVISIBLE);
				// Selected rows are checked and their image is dimmed to 40% opacity. Rows outside
				// multi-select mode are always unchecked at full opacity.
				if (bMultiSelectMode) {
					if (isContainInSelectedList(holder.fileID)) {
						holder.check.setChecked(true);
						holder.image.setAlpha(0.4f);
					} else {
						holder.check.setChecked(false);
						holder.image.setAlpha(1f);
					}
				} else{
					holder.check.setChecked(false);
					holder.image.setAlpha(1f);
				}
				// The tag carries the row id, so the listener reads the id from the tapped
				// checkbox and not from a holder that may have been reused.
				holder.check.setTag(holder.fileID);
				holder.check.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
							CheckBox check = (CheckBox) arg0;
							assert check != null && check.getTag() != null;
							long fileId = ((Long)check.getTag()).longValue();
							// Unselecting the last item leaves multi-select mode. The menu state
							// becomes 0 without a where filter or 2 with one, and the page
							// statistics switch back to the photo view.
							if (isContainInSelectedList(fileId)) {
								removeSelectedItem(fileId);
								if (isSelectedListEmpty()) {
									if (TextUtils.isEmpty(strWhere))
										mOptionMenuState = 0;
									else
										mOptionMenuState = 2;
									bMultiSelectMode = false;
									Statistics.pageEnd(getActivity(), "file_select_view", (short) 138);
									String curPageID = "file_list_photo_view";
									short fihcurpageid = 132;
									if (curPageID != null)
									Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
								} 
							} else {
								// Select-all is set once every adapter row is in the id list.
								add2SelectedList(fileId);
								if (mCustView.getAdapter().getCount() == mCheckedItems.size())
									mIsSelectAll = true;
								// The page statistics switch to the select view only on entering
								// selection, not on each further tap.
								if (mOptionMenuState != 1){
									String curPageID = "file_list_photo_view";
									short fihcurpageid = 132;
									if(curPageID != null)
										Statistics.pageEnd(getActivity(), curPageID, fihcurpageid);
									Statistics.pageStatistics(getActivity(), "file_select_view", (short) 138);								
								}
								mOptionMenuState = 1;
								bMultiSelectMode = true;
							}
							
							// The holder-based list is kept in step with the id list. It uses a
							// holder rebuilt from the row uri by getHolderFromUri for the current
							// spinner item.
							ViewHolder currectHolder = new ViewHolder();
							currectHolder.type = mDataSourceType;
							Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI,
									Long.toString(holder.fileID));
							currectHolder =  getHolderFromUri(currectHolder, currentUri,
									m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
							if (isContainInSelectedViewHolderList(currectHolder)) {
								// for multi select
								removeSelectedViewHolderItem(currectHolder);
							} else {
								// for multi select
								add2SelectedViewHolderList(currectHolder);
								if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size())
									mIsSelectAll = true;
							}
							// The menu, the row check states and any listeners are refreshed only
							// after both lists are updated.
							mActivity.invalidateOptionsMenu();
							mAdapter.notifyDataSetChanged();
							onItemSelectedChange();
							changeMenuState();
					}
				});
				// List rows never look up iconVolumeG, so it is null for them and the null check
				// skips them.
				if (holder.iconVolumeG != null) {
					holder.iconVolumeG.setVisibility(View.GONE); // cloud items do not need icon_volume_g
				}
				holder.title
						.setTextColor(ContextCompat.getColor(
								getActivity(), R.color.filelist_item_text_color));
			}
		}

	}
	
}
