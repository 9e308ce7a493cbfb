package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import com.melrolia.cloudclient.CloudStoreInfo;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.myfavorite.FavoriteClient;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.provider.RecentDBUtil;
import com.melrolia.filemanager.recent.RecentClient;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.statistics.Statistics;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class VideoFragment extends CustomFragment {

	private CustomAdapter mAdapter;
	private QueryHandler mQueryHandler;
	private int m_iSortType = 2;

	private String m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";
	private String strOrder = "";

	private String mAppID = "";

	private void initCustValues(int iCurSpinnerPos) {
		SpinnerListItem curSpinnerItem = SpinnerList.getSpinnerListItem(iCurSpinnerPos);

		mDataSourceType = curSpinnerItem.type;
		mCurSpinnerListItem = curSpinnerItem;
		if (curSpinnerItem.type == StorageType.TYPE_LOCAL) {
			m_uriQuery_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

			m_strQuery_ID = MediaStore.Video.Media._ID;
			m_strQuery_DISPLAY_NAME = MediaStore.Video.Media.DISPLAY_NAME;
			m_strQuery_MIME_TYPE = MediaStore.Video.Media.MIME_TYPE;
			m_strQuery_DATA = MediaStore.Video.Media.DATA;
			m_strQuery_SIZE = MediaStore.Video.Media.SIZE;
			m_strQuery_MODIFY_DATE = MediaStore.Video.Media.DATE_MODIFIED;
			QUERY_TOKEN = 36;
		} else if (curSpinnerItem.type == StorageType.TYPE_CLOUD) {
			m_strQuery_ID = "_id";
			m_strQuery_DATA = "_data";
			m_strQuery_DISPLAY_NAME = "_display_name";
			m_strQuery_MIME_TYPE = "mime_type";
			m_strQuery_SIZE = "_size";
			m_strQuery_MODIFY_DATE = "date_modified";

			m_uriQuery_URI = curSpinnerItem.cloudAccountInfo.getFileUri();

			mAppID = curSpinnerItem.appid;
		}else if (curSpinnerItem.type == StorageType.TYPE_FAVORITE) {
			m_strQuery_ID = "_id";
			m_strQuery_DATA = "_data";
			m_strQuery_DISPLAY_NAME = "_display_name";
			m_strQuery_MIME_TYPE = "mime_type";
			m_strQuery_SIZE = "_size";
			m_strQuery_MODIFY_DATE = "date_modified";
			m_uriQuery_URI = FavoriteDBUtil.MyFavorite.CONTENT_URI;

			mAppID = curSpinnerItem.appid;

			QUERY_TOKEN_FAVORITE = 41;

			m_Custom_Storage_Name = FavoriteDBUtil.MyFavorite.FAVORITE_NAME;
			m_Custom_Storage_Type = FavoriteDBUtil.MyFavorite.FAVORITE_TYPE;
			m_Custom_Storage_ID = "file_id";
			m_Custom_Storage_Format = "format";
			m_Custom_Storage_Title = "title";
			m_Custom_Storage_IsExists = "is_exists";
			mQueryColumns = new String[] { m_strQuery_ID,
					m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE,
					m_strQuery_DATA, m_strQuery_SIZE, m_strQuery_MODIFY_DATE,
					m_Custom_Storage_Name, m_Custom_Storage_Type,
					m_Custom_Storage_ID, m_Custom_Storage_Format,
					m_Custom_Storage_IsExists };
		}else if (curSpinnerItem.type == StorageType.TYPE_RECENT) {
			m_strQuery_ID = "_id";
			m_strQuery_DATA = "_data";
			m_strQuery_DISPLAY_NAME = "_display_name";
			m_strQuery_MIME_TYPE = "mime_type";
			m_strQuery_SIZE = "_size";
			m_strQuery_MODIFY_DATE = "date_modified";
			m_uriQuery_URI = RecentDBUtil.Recent.CONTENT_URI;

			mAppID = curSpinnerItem.appid;

			QUERY_TOKEN_FAVORITE = 46;

			m_Custom_Storage_Name = RecentDBUtil.Recent.RECENT_NAME;
			m_Custom_Storage_Type = RecentDBUtil.Recent.RECENT_TYPE;
			m_Custom_Storage_ID = "file_id";
			m_Custom_Storage_Format = "format";
			m_Custom_Storage_Title = "title";
			m_Custom_Storage_IsExists = "is_exists";
			mQueryColumns = new String[] { m_strQuery_ID,
					m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE,
					m_strQuery_DATA, m_strQuery_SIZE, m_strQuery_MODIFY_DATE,
					m_Custom_Storage_Name, m_Custom_Storage_Type,
					m_Custom_Storage_ID, m_Custom_Storage_Format,
					m_Custom_Storage_IsExists };
		} else {
			m_strQuery_ID = "_id";
			m_strQuery_DATA = "fullPath";
			m_strQuery_DISPLAY_NAME = "DisplayName";
			m_strQuery_MIME_TYPE = "MediaType";
			m_strQuery_SIZE = "Size";
			m_strQuery_MODIFY_DATE = "LastModified";
			m_uriQuery_URI = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI;

			mAppID = SpinnerList.getCurrentSpinnerItem().appid;
		}

		m_strSortPrefsKey = "FRAGMENT_VIDEO_SORT_PREFS_KEY";
		m_strViewModeKey = "FRAGMENT_VIDEO_VIEWMODE_KEY";
		m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey, 2);
		mViewMode = mSharedPFS.getInt(m_strViewModeKey,
				1);
		switch (m_iSortType) {
		case 0:
			strOrder = m_strQuery_DISPLAY_NAME + " ASC";
			break;
		case 1:
			strOrder = m_strQuery_SIZE + " ASC";
			break;
		case 2:
			strOrder = m_strQuery_MODIFY_DATE + " DESC";
			break;
		case 3:
			strOrder = m_strQuery_MIME_TYPE + " ASC";
			break;
		default:
			strOrder = m_strQuery_MODIFY_DATE + " DESC";
		}

		initCustContentObserver();
	}
	
	private void startQuery() {
		if (mDataSourceType != SpinnerList.getCurrentSpinnerItemType()) {
			return;
		}
		if (mCheckItemTask != null) {
			mCheckItemTask.cancel(true);
			mCheckItemTask = null;
		}

		setStorageSource();

		if (mDataSourceType == StorageType.TYPE_LOCAL) {
			doCusShowHideQuery(getActivity());

			// cancel query
			mQueryHandler.cancelOperation(QUERY_TOKEN);

			mQueryHandler.startQuery(QUERY_TOKEN, null, m_uriQuery_URI,
					new String[] { m_strQuery_ID, m_strQuery_DISPLAY_NAME,
							m_strQuery_MIME_TYPE, m_strQuery_DATA },
					strWhere + strStorageSrc + strShowHide, null,
					strOrder);
		} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
			// cloud query
			new LoadCloudDataTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
			doFavoriteShowHideQuery(getActivity());

			// cancel query
			mQueryHandler.cancelOperation(QUERY_TOKEN_FAVORITE);
			String strfavorite = FavoriteClient.favoriteWhere(
					2, strWhere);
			mQueryHandler.startQuery(QUERY_TOKEN_FAVORITE, null,
					m_uriQuery_URI, mQueryColumns,
					strWhere + strfavorite + strShowHide, null,
					strOrder);
		} else if (mDataSourceType == StorageType.TYPE_RECENT) {
			strOrder = "open_time DESC";
			doRecentShowHideQuery(getActivity());

			// cancel query
			mQueryHandler.cancelOperation(QUERY_TOKEN_RECENT);
			String strRecent = RecentClient.RecentWhere(
					2, strWhere);
			mQueryHandler.startQuery(QUERY_TOKEN_RECENT, null,
					m_uriQuery_URI, mQueryColumns,
					strWhere + strRecent + strShowHide, null, strOrder);
		}
	}
	
	private void startQuery(boolean isSearch) {
		if (mDataSourceType != SpinnerList.getCurrentSpinnerItemType()) {
			return;
		}
		if (mCheckItemTask != null) {
			mCheckItemTask.cancel(true);
			mCheckItemTask = null;
		}

		setStorageSource();

		if (mDataSourceType == StorageType.TYPE_LOCAL) {
			doCusShowHideQuery(getActivity());

			// cancel query
			mQueryHandler.cancelOperation(QUERY_TOKEN);

			mQueryHandler.setSearch(isSearch);
			mQueryHandler.startQuery(QUERY_TOKEN, null, m_uriQuery_URI,
					new String[] { m_strQuery_ID, m_strQuery_DISPLAY_NAME,
							m_strQuery_MIME_TYPE, m_strQuery_DATA },
					strWhere + strStorageSrc + strShowHide, null,
					strOrder);
		} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
			// cloud query
			LoadCloudDataTask task = new LoadCloudDataTask();
			task.setSearch(isSearch);
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
			doFavoriteShowHideQuery(getActivity());

			// cancel query
			mQueryHandler.cancelOperation(QUERY_TOKEN_FAVORITE);
			
			mQueryHandler.setSearch(isSearch);
			String strfavorite = FavoriteClient.favoriteWhere(
					2, strWhere);
			mQueryHandler.startQuery(QUERY_TOKEN_FAVORITE, null,
					m_uriQuery_URI, mQueryColumns,
					strWhere + strfavorite + strShowHide, null,
					strOrder);
		}else if (mDataSourceType == StorageType.TYPE_RECENT) {
			doRecentShowHideQuery(getActivity());

			// cancel query
			mQueryHandler.cancelOperation(QUERY_TOKEN_RECENT);
			
			mQueryHandler.setSearch(isSearch);
			String strRecent = RecentClient.RecentWhere(
					2, strWhere);
			mQueryHandler.startQuery(QUERY_TOKEN_RECENT, null,
					m_uriQuery_URI, mQueryColumns,
					strWhere + strRecent + strShowHide, null,
					strOrder);
		}
	}

	private void postHandlerCheckItemTask() {
		if (!isSelectedListEmpty()) {
			mUpdateContentHandler.postDelayed(checkItemRunnable, 200);
		}
	}
	
    private void setFavoriteViewItem(final ViewHolder holder, int position, Cursor cursor) {
    	if (cursor.moveToPosition(position)) {
			int idIdx = cursor.getColumnIndex(m_strQuery_ID);
			int displayIdx = cursor.getColumnIndex(m_strQuery_DISPLAY_NAME);
			int mimeTypeIdx = cursor.getColumnIndex(m_strQuery_MIME_TYPE);
			int dataIdx = cursor.getColumnIndex(m_strQuery_DATA);
			int sizeIdx = cursor.getColumnIndex(m_strQuery_SIZE);
			int datemodifyIdx = cursor.getColumnIndex(m_strQuery_MODIFY_DATE);

			holder.type = mDataSourceType;
			String title = cursor.getString(displayIdx);
			holder.title.setText(title);
			holder.position = position;
			holder.fileID = cursor.getLong(idIdx);
			holder.mimeType = cursor.getString(mimeTypeIdx);
			holder.strPath = cursor.getString(dataIdx);
			holder.strName = cursor.getString(displayIdx);
			holder.size = cursor.getInt(sizeIdx);
			holder.strDate = cursor.getString(datemodifyIdx);
			
			int phyFileID = cursor.getColumnIndex(m_Custom_Storage_ID);
			int filetypeIdx = cursor.getColumnIndex(m_Custom_Storage_Type);
			int accountNameIdx = cursor.getColumnIndex(m_Custom_Storage_Name);
			int fileFormatIdx = cursor.getColumnIndex(m_Custom_Storage_Format);
			int fileExistsIdx = cursor.getColumnIndex(m_Custom_Storage_IsExists);
			holder.fID = cursor.getLong(phyFileID);
			holder.fType = cursor.getString(filetypeIdx);
			holder.fName = cursor.getString(accountNameIdx);
			holder.fFormat = cursor.getInt(fileFormatIdx);
			holder.fIsExists = cursor.getInt(fileExistsIdx);
			SpinnerListItem item = Utils.getCurrentItem(holder.fType, holder.fName);
			if(item != null){
				holder.mAppID = item.appid;
				if(item.type == StorageType.TYPE_LOCAL){
            		holder.uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.toString(holder.fID));
            	}else if(item.type == StorageType.TYPE_CLOUD){
            		holder.uri = Uri.withAppendedPath(item.cloudAccountInfo.getFileUri(), Long.toString(holder.fID));
            	}
			}
			
			if (holder.iconVolumeG != null) {
                holder.iconVolumeG.setVisibility(View.VISIBLE);
            }
			
			if (holder.fIsExists == 1) {
				holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.filelist_item_text_color));
				SpinnerListItem currentItem = Utils.getCurrentItem(holder.fType, holder.fName);
                if (currentItem != null && holder.iconVolumeG != null) {
                	switch (currentItem.type) {
                	case TYPE_LOCAL: {
                		if (currentItem.isRemovable) {
                            if (null != currentItem.root) {
                                if (currentItem.root.toLowerCase().contains("usb")) {
                                    holder.iconVolumeG.setImageResource(R.drawable.ic_volume_type_external_storage_usb);
                                } else {
                                    holder.iconVolumeG.setImageResource(R.drawable.ic_volume_type_external_storage_sd);
                                }
                            } else {
                                holder.iconVolumeG.setImageResource(R.drawable.ic_volume_type_internal_storage);
                            }
                        } else {
                            holder.iconVolumeG.setImageResource(R.drawable.ic_volume_type_internal_storage);
                        }
                		break;
					}
                	case TYPE_CLOUD: {
                		Drawable icon = currentItem.getCloudAccountInfo().cloudNodeInfo.getIcon(getActivity());
                		holder.iconVolumeG.setImageDrawable(icon);
                		break;
					}
                	default:
                		holder.iconVolumeG.setImageResource(R.drawable.ic_type_no_exist);
                			break;
                	}
                }
			} else {
				holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.filelist_item_text_color));
                if (holder.iconVolumeG != null) {
                    holder.iconVolumeG.setImageResource(R.drawable.ic_type_no_exist);
                }
			}

			if(bMultiSelectMode){
				if (isContainInSelectedList(holder.fileID)) {
					holder.check.setChecked(true);
					holder.image.setAlpha(0.4f);
				} else {
					holder.check.setChecked(false);
					holder.image.setAlpha(1.0f);
				}
			}else{
				holder.check.setChecked(false);
				holder.image.setAlpha(1.0f);
			}

			if(mOptionMenuState == 1){
				holder.check.setVisibility(View.VISIBLE);
			}else{
				holder.check.setVisibility(View.INVISIBLE);
			}
			holder.check.setTag(holder.fileID);
			holder.check.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					CheckBox temp = (CheckBox) view;
					assert (temp != null && temp.getTag() != null);

					long fileid = (Long) temp.getTag();
					String curPageID;
		            short fihcurpageid;
					if (isContainInSelectedList(fileid)) {
						removeSelectedItem(fileid);
						if (isSelectedListEmpty()) {
						    if(TextUtils.isEmpty(strWhere)){
						        mOptionMenuState = 0;
						    }else{
						        mOptionMenuState = 2;
						    }
                            bMultiSelectMode = false;
                            Statistics.pageEnd(getActivity(), "file_select_view", (short) 138);
                            curPageID = "file_list_video_view";
                            fihcurpageid = 135;
                            if (curPageID != null){
                                Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
                            }
						}
						
					} else {
						add2SelectedList(fileid);
						if (mOptionMenuState != 1) {
                            curPageID = "file_list_video_view";
                            fihcurpageid = 135;
                            if (curPageID != null){
                                Statistics.pageEnd(getActivity(), curPageID, fihcurpageid);
                            }
                            Statistics.pageStatistics(getActivity(), "file_select_view", (short) 138);
                        }
						mOptionMenuState = 1;
						bMultiSelectMode = true;
					}
					
					ViewHolder currectHolder = new ViewHolder();
					currectHolder.type = mDataSourceType;
					Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
					
					currectHolder = getHolderFromUri(currectHolder, currentUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
					
					if(isContainInSelectedViewHolderList(currectHolder))
						removeSelectedViewHolderItem(currectHolder);
					else{
						add2SelectedViewHolderList(currectHolder);
						if(mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()){
							mIsSelectAll = true;
						}
					}

					mActivity.invalidateOptionsMenu();
					mAdapter.notifyDataSetChanged();
					onItemSelectedChange();
					changeMenuState();
				}
			});
		}
    }
}
