package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import com.melrolia.ScoringMech.ScoringMech;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.provider.ApksProvider;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.provider.RecentDBUtil;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.statistics.Statistics;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class ApkFragment extends CustomFragment {
	private String strQuery;
	private String mAppID = "";
	private CustomAdapter mAdapter;
	private CopyState mCopyState = CopyState.NORMAL;
	private void setFavoriteViewItem(ViewHolder holder, int position, Cursor cursor)
	{
		if(cursor.moveToPosition(position))
		{
			int indexID = cursor.getColumnIndex(m_strQuery_ID);
			int indexTitle = cursor.getColumnIndex(m_strQuery_DISPLAY_NAME);
			
			holder.type = mDataSourceType;
			holder.title.setText(cursor.getString(indexTitle));
			holder.position = position;
			holder.fileID = cursor.getLong(cursor.getColumnIndex(m_strQuery_ID));
			holder.mimeType = cursor.getString(cursor.getColumnIndex(m_strQuery_MIME_TYPE));
			holder.strPath = cursor.getString(cursor.getColumnIndex(m_strQuery_DATA));
			holder.strName = cursor.getString(cursor.getColumnIndex(m_strQuery_DISPLAY_NAME));
			holder.size = cursor.getInt(cursor.getColumnIndex(m_strQuery_SIZE));
			holder.strDate =  cursor.getString(cursor.getColumnIndex(m_strQuery_MODIFY_DATE));
			holder.fID = cursor.getLong(cursor.getColumnIndex(m_Custom_Storage_ID));
			holder.fType = cursor.getString(cursor.getColumnIndex(m_Custom_Storage_Type));
			holder.fName = cursor.getString(cursor.getColumnIndex(m_Custom_Storage_Name));
			holder.fFormat = cursor.getInt(cursor.getColumnIndex(m_Custom_Storage_Format));
			holder.fIsExists = cursor.getInt(cursor.getColumnIndex(m_Custom_Storage_IsExists));
			
			SpinnerListItem mTitleItem = Utils.getCurrentItem(holder.fType, holder.fName);
			if (mTitleItem != null) {
				holder.mAppID = mTitleItem.appid;
				if (mTitleItem.type == StorageType.TYPE_LOCAL) {
					holder.uri = Uri.withAppendedPath( ApksProvider.CONTENT_AUTHORITY_SLASH, "apk"+"/"+Long.toString(cursor.getLong(indexID)) );
				} else if (mTitleItem.type == StorageType.TYPE_CLOUD) {
					holder.uri = Uri.withAppendedPath( mTitleItem.cloudAccountInfo.getFileUri(), Long.toString(cursor.getLong(indexID)) ); 
				}
			}	
			
			if(holder.iconVolumeG != null)
			{
				holder.iconVolumeG.setVisibility(View.VISIBLE);
			}
			if(holder.fIsExists == 1)
			{
				holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.filelist_item_text_color));
				Utils.getCurrentItem(holder.fType, holder.fName);
				if (mTitleItem != null && holder.iconVolumeG != null) {
					switch (mTitleItem.type) {
					case TYPE_LOCAL:
						if (mTitleItem.isRemovable == true) {
							if (mTitleItem.root != null) {
								if (mTitleItem.root.toLowerCase().contains("usb")) {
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
					case TYPE_CLOUD:
						Drawable iconG =  mTitleItem.getCloudAccountInfo().cloudNodeInfo.getIcon(getActivity());
						holder.iconVolumeG.setImageDrawable(iconG);
						break;
					default:
						holder.iconVolumeG.setImageResource(R.drawable.ic_type_no_exist);
						break;
					}
				}
			}else
			{
				holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.fih_favorite_type_no_exist));
				if(holder.iconVolumeG != null)
				{
					holder.iconVolumeG.setImageResource(R.drawable.ic_type_no_exist);
				}
			}
			//based on the check sate to update.
			if( bMultiSelectMode == true) {
				if (isContainInSelectedList(holder.fileID)) {
					holder.check.setChecked(true);
					holder.image.setAlpha(0.4f);
				} else {
					holder.check.setChecked(false);
					holder.image.setAlpha(1f);
				}
			}
			else {
				holder.check.setChecked(false);
				holder.image.setAlpha(1f);
			}
			// the check box is only shown in multi-select state
			if(mOptionMenuState == 1)
			{
				holder.check.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.check.setVisibility(View.INVISIBLE);
			}
			holder.check.setTag(holder.fileID);
			holder.check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) { 				
					CheckBox check = (CheckBox)arg0;
					assert(check != null && check.getTag() != null);
					
					long fileId = (Long)check.getTag(); 
					if (isContainInSelectedList(fileId)) {
						removeSelectedItem(fileId);
						if (isSelectedListEmpty()) {
							if (TextUtils.isEmpty(strWhere)) {
								mOptionMenuState = 0;
							}
							else {
								mOptionMenuState = 2;
							}
							bMultiSelectMode = false;
							Statistics.pageEnd(getActivity(), "file_select_view", 138);
							String curPageID = "file_list_apk_view";
							short fihcurpageid = 137;
							if(curPageID!=null){
								Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
							}
						}
					}
					else
					{
						add2SelectedList(fileId); 
						
						if (mOptionMenuState != 1)
						{
							String curPageID = "file_list_apk_view";
							short fihcurpageid = 137;
							if(curPageID!=null){
								Statistics.pageEnd(getActivity(), curPageID, fihcurpageid);
							}
							Statistics.pageStatistics(getActivity(), "file_select_view", 138);
						}
						
						mOptionMenuState = 1;	       	   
						
						bMultiSelectMode = true;
					}
					ViewHolder currectHolder = new ViewHolder();
					currectHolder.type = mDataSourceType;
					Uri currentUri = Uri.withAppendedPath(ApksProvider.CONTENT_AUTHORITY_SLASH, "apk".toString()+"/"+Long.toString(holder.fileID) );
					if (mDataSourceType== StorageType.TYPE_LOCAL) {
						currentUri = Uri.withAppendedPath(ApksProvider.CONTENT_AUTHORITY_SLASH, "apk".toString()+"/"+Long.toString(holder.fileID) );
					}else if (mDataSourceType== StorageType.TYPE_CLOUD) {
						currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
					}else if (mDataSourceType== StorageType.TYPE_FAVORITE) {
						currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
					}else if (mDataSourceType== StorageType.TYPE_RECENT) {
						currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
					}
					currectHolder = getAPKsHolderFromUri(currentUri, holder, SpinnerList.getCurrentSpinnerItem());
					 
					if (isContainInSelectedViewHolderList(currectHolder)) {
						removeSelectedViewHolderItem(currectHolder);  
					}else {
						add2SelectedViewHolderList(currectHolder); 
						if(mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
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
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				String appid = data.getStringExtra("FETCH_FOLDER_APPID_KEY");
				SpinnerListItem fromSpinnerItem = SpinnerList.getCurrentSpinnerItem();
				SpinnerListItem toSpinnerItem = fromSpinnerItem;
				List<Long> selectedFileList = new ArrayList<Long>();
	
				//Local, Cloud FromSpinner items can get from getSelectedList()
				//Favorite, Recently FromSpinner Items can get from getFavoriteIDList() and getSelectedList()
				if (mDataSourceType == StorageType.TYPE_FAVORITE) {
					if (fromSpinnerItem.type == StorageType.TYPE_LOCAL) {
						//To get Local file ID from Database
						ArrayList<String> mStringList = FavoriteDBUtil.MyFavorite.getFilePathArrayByIDFromFavorite(getActivity(), getFavoriteIDList());
						List<Long> idFavoriteList = FavoriteDBUtil.MyFavorite.getAPKIDListByIDFromPath(getActivity(), mStringList);
						selectedFileList.addAll(idFavoriteList);
					}
					else if (fromSpinnerItem.type == StorageType.TYPE_CLOUD) {
						selectedFileList.addAll(getFavoriteIDList());
					}
				}
				else if (mDataSourceType == StorageType.TYPE_RECENT) {
					//Recent Local File
					if (fromSpinnerItem.type == StorageType.TYPE_LOCAL) {
						ArrayList<String> mStringList = RecentDBUtil.Recent.getFilePathArrayByIDFromRecent(getActivity(), getRecentIDList());
						List<Long> idFavoriteList = RecentDBUtil.Recent.getAPKIDListByIDFromPath(getActivity(), mStringList);
						selectedFileList.addAll(idFavoriteList);
					}
					else if (fromSpinnerItem.type == StorageType.TYPE_CLOUD) {
						selectedFileList.addAll(getRecentIDList());
					}
				}
				else {
					selectedFileList.addAll(getSelectedList());
				}
				mPasteIntent = data;
				mPasteFromSpinner = fromSpinnerItem;
				mPasteToSpinner = toSpinnerItem;
				mSelectedFileList.clear();
				mSelectedFileList.addAll(selectedFileList);
				
				FileManagerMain filemanager = (FileManagerMain)getActivity();
				if (TextUtils.isEmpty(appid)) {
					if (mCopyState == CopyState.COPY || mCopyState == CopyState.MOVE) {
						int pos = data.getIntExtra("FETCH_FOLDER_SPINNER_POSITION", 2);
						filemanager.setCurrentSpinner(pos);
					}
					toSpinnerItem = SpinnerList.getCurrentSpinnerItem();
					doNewPaste(data, fromSpinnerItem, toSpinnerItem, selectedFileList);
					break;
				}
				else {
					//Set toSpinnerItem action
					if (mCopyState == CopyState.COPY)
					{
						filemanager.openPasteDirectory(fromSpinnerItem, data, mCopyState, appid);
					}
					else if (mCopyState == CopyState.MOVE)
					{
						filemanager.openPasteDirectory(fromSpinnerItem, data, mCopyState, appid);
						showWaitDialog();
					}
					
					List<SpinnerListItem> mTmpList = SpinnerList.getSpinnerListItems();
					for(int i = 0; i < mTmpList.size(); i++) {
						if(mTmpList.get(i).appid == null) {
							ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
							return;
						}
						else if (mTmpList.get(i).appid.equals(appid)) {
							toSpinnerItem = mTmpList.get(i);
							break;
						}
					}
					doNewPaste(data, fromSpinnerItem, toSpinnerItem, selectedFileList);
					break;
				}
	
			}
			else {
				//Clean ListView Items check Status
				doCancel();
				if (mDataSourceType == StorageType.TYPE_FAVORITE) {
					Utils.setSpinnerFavoriteItem();
				}
				else if (mDataSourceType == StorageType.TYPE_RECENT) {
					Utils.setSpinnerRecentItem();
				}
			}
			break;
		case 8711:
			//result search keywords
			if (resultCode == Activity.RESULT_OK && Intent.ACTION_SEARCH.equals(data.getAction())) {
				strQuery = data.getStringExtra("keywords");
				DoSearch(strQuery, data.getExtras());
				View v =(View)getActivity().findViewById(R.id.select_text_layout);
				v.setVisibility(View.VISIBLE);
				v = getActivity().findViewById(R.id.select_text);
				v.setVisibility(View.VISIBLE);
				v = (View)getActivity().findViewById(R.id.topbar_back_button);
				v.setVisibility(View.VISIBLE);
				v = (View)getActivity().findViewById(R.id.topbar_title_layout);   
				v.setVisibility(View.GONE);
				changeMenuState();
			}  
			break;
		case 8712:
			if (resultCode == Activity.RESULT_OK) {
				Uri treeUri = data.getData();
				if((":".equals(treeUri.getPath().substring(treeUri.getPath().length()-1)))&&(!(treeUri.getPath().contains("primary")))){
					  Utils.setSdCardUriPreferences(mActivity, treeUri.toString());
				}else{
					DeleteDialog delete = new DeleteDialog();
					delete.getSdCardUriDialog(mActivity,this);
				}
			}
			break;
		case 8713:
			if (resultCode == Activity.RESULT_OK) {
				Uri treeUri = data.getData();
				if((":".equals(treeUri.getPath().substring(treeUri.getPath().length()-1)))&&(!(treeUri.getPath().contains("primary")))){
					  Utils.setSdCardUriPreferences(mActivity, treeUri.toString());
					  ArrayList<Long> IDList = new ArrayList<Long>();
					  IDList.addAll(getSelectedList());
					  doDelete(IDList);
				}else{
					DeleteDialog delete = new DeleteDialog();
					delete.getSdCardUriDialog(mActivity,this,8713);
				}
			}
			break;
		case 8724:
			ScoringMech.finishTask(0, 1);
			doCancel();
			break;
		case 8725:
			ScoringMech.finishTask(0, 1);
			break;
		};
	}
	private void showCloudDeleteDlg(ArrayList<Long> IDs) {
		DeleteDialog deleteDialog = new DeleteDialog();
		SpinnerListItem clickedSpinnerItem = SpinnerList.getCurrentSpinnerItem();

		deleteDialog.addCloudDeleteDialog(clickedSpinnerItem, mActivity, null, IDs, mUpdateContentHandler, clickedSpinnerItem.type);
	}
}
