package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.melrolia.ScoringMech.ScoringMech;
import com.melrolia.cloudclient.FolderInfo;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.netstorage.CreateFolderDialog;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.util.ArrayList;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class VideoFragment extends CustomFragment {

	private static int[] $SWITCH_TABLE$com$melrolia$filemanager$data$StorageType;
	private short fihpageid;
	private CustomAdapter mAdapter;
	private File mContextFile = new File("");
	private int m_iSortType = 2;
	private  ViewHolder mCurHolder = null;
	private String mAppID = "";
	private CopyState mCopyState = CopyState.NORMAL;
	private Toast mNoPermissionToast = null;

	@SuppressWarnings("static-access")
	@Override
	public boolean myOptionsItemSelected(MenuItem item) {
		ViewHolder v = new ViewHolder();
		v.type = this.mDataSourceType;

		if(mCheckedItems != null && mCheckedItems.size() == 1){
			Uri curFileUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(mCheckedItems.get(0)));
			mCurHolder = getHolderFromUri(v, curFileUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
			mContextFile = new File(getAbsolutePathFromUri(curFileUri));
		}

		switch (item.getItemId()) {
		case android.R.id.home:
		case R.id.menu_cancel:
			doCancel();
			Statistics.pageEnd(getActivity(), "file_select_view", 138);
			Statistics.pageStatistics(this.getActivity(),CustomType[m_iFragmentType],Statistics.fihPageType[m_iFragmentType]);
			break;
		case R.id.about:
			EventID="about_button";
			fiheventid=1010;
			Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			Intent about = new Intent();
			if(CDAUtils.isFihPhone())
			{
				about.setClass(getActivity(), About.class);
				startActivity(about);
			}
			else{
			   about.setClass(getActivity(), AboutForNonFocusPhone.class);
			   startActivity(about);
			}
			break;
		case R.id.refresh:
			EventID = "refresh_button";
			fiheventid=106;
			Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			this.resetLoader();
			break;
		case R.id.sign_out:
			if(!ActivityManager.isUserAMonkey() )
			     showSignoutAlertDlg();
			break;
		case R.id.cloudbtn:
			EventID = "cloud_storage_account_button";
			fiheventid=1011;
			Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
			startActivity(new Intent("com.melrolia.cloudagent2.ACCOUNT_LIST"));
			break;
		case R.id.viewmode_switch:
			EventID="view_switch_button";
			fiheventid=103;
			Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
			this.switchViewMode(item);
			break;
		case R.id.select_item:
			bMultiSelectMode = true;
			mOptionMenuState = 1;
			((CustomAdapter) mCustView.getAdapter()).setOptionMenuState(mOptionMenuState);
			if (getActivity() != null)
				((FileManagerMain) getActivity()).updateSelectionText(mCheckedItems
						.size());
			changeMenuState();
			break;
		case R.id.sort_img:
			EventID="sorting_switch_button";
			fiheventid=105;
			Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
			mOptionMenuState = 0;
			String[] items = new String[4];
			items[0] = this.getString(R.string.fih_file_browser_sort_name_menu_txt);
			items[1] = this.getString(R.string.fih_file_browser_sort_size_menu_txt);
			items[2] = this.getString(R.string.sort_lastmodify);
			items[3] = this.getString(R.string.fih_file_browser_sort_type_menu_txt);

			SortDialog sd = new SortDialog(mActivity);
			sd.addSortDialog(this.getString(R.string.sort_label), items, m_iSortType,
					mSortHandler);
			break;
		case R.id.search:
			EventID="search_button";
			fiheventid=107;
			Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
			Intent searchFilter = new Intent(getActivity()
					.getApplicationContext(), FileSearchFilter.class);
			searchFilter.putExtra("SPINNER_CURRENT_ITEM_ISCLOUD",SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_CLOUD);
			searchFilter.putExtra("IS_FROM_CUSTOMFRAGMENT", true);
			startActivityForResult(searchFilter, 8711);
			break;
		case R.id.show_hide:
			EventID="show_hidden_files_button";
			fiheventid=108;
			Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			doShowHide();
			break;
		case R.id.btn_search_back:
			mOptionMenuState = 0;
			strWhere = "";
			resetLoader();
			getActivity().invalidateOptionsMenu();
			mAdapter.notifyDataSetChanged();
			break;
		case R.id.copy:
			if(mOptionMenuState == 1){
				EventID="multi_files_copy_button";
				fiheventid=1035;
				Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
			}
			mCopyState = CopyState.COPY;
			selectPath(1, 1);
			return false;
		case R.id.move:
			if(mOptionMenuState == 1){
				EventID="multi_files_move_button";
				fiheventid=1036;
				Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
			}
			if(mDataSourceType == StorageType.TYPE_FAVORITE){
				setCusSpinnerCurFileItem();
			}
			else if(mDataSourceType == StorageType.TYPE_RECENT){
				setCusSpinnerCurRecentFileItem();
			}
			mCopyState = CopyState.MOVE;
			// the move target path depends on the storage type of the current spinner item
			switch($SWITCH_TABLE$com$melrolia$filemanager$data$StorageType()[SpinnerList.getCurrentSpinnerItemType().ordinal()]){
			case 1:
				selectPath(1, 2);
				break;
			case 2:
				selectPath(32, 2);
				break;
			default:
				break;
			}
			break;
		case R.id.share:
			EventID="multi_files_share_button";
			fiheventid=1039;
			Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			if(mCheckedItems != null){
				if(mDataSourceType == StorageType.TYPE_LOCAL){
					if(mCheckedItems.size() > 1){
					    ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(getActivity(),mCheckedItems,this.m_iFragmentType);
					    mFileOperator.sendFile(fileListArray, this);
					}else{
						mFileOperator.sendFile(mContextFile, mCurHolder.mimeType, this);
					}
				}
				else if(mDataSourceType == StorageType.TYPE_FAVORITE){	
					if(mCheckedItems.size() > 1){
					    ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(getActivity(),getFavoriteIDList(),this.m_iFragmentType);
					    mFileOperator.sendFile(fileListArray, this);
					}else{
						File file = new File(mCurHolder.strPath);
						mFileOperator.sendFile(file, mCurHolder.mimeType, this);
					}
				}
				else if(mDataSourceType == StorageType.TYPE_RECENT){
					if(mCheckedItems.size() > 1){
					    ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(getActivity(),getRecentIDList(),this.m_iFragmentType);
					    mFileOperator.sendFile(fileListArray, this);
					}else{
						File file = new File(mCurHolder.strPath);
						mFileOperator.sendFile(file, mCurHolder.mimeType, this);
					}
				}
			}
			break;
		case R.id.upload:
			if(mOptionMenuState == 1){
			   EventID="multi_files_upload_button";
			   fiheventid=1040;
			   Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
			}
			if(!Utils.isNetworkConnected(getActivity())){
				ToastUtil.showToast(getActivity(),R.string.no_network_connection);
				break;
			}
			mCopyState = CopyState.UPLOAD;
			((FileManagerMain) getActivity()).selectDataSourceUpload(mUpdateContentHandler);
			break;
		case R.id.download:
			if(mOptionMenuState == 1){
				EventID="multi_files_download_button";
				fiheventid=1041;
				Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
			}
			mCopyState = CopyState.DOWNLOAD;
			selectPath(1, 4);
			break;
		case R.id.delete:
			ArrayList<Long> IDList = new ArrayList<Long>(getSelectedList());
			if(this.mOptionMenuState == 1){
				EventID="multi_files_delete_button";
				fiheventid=1037;
				Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
			}
			if (StorageType.TYPE_LOCAL==this.mDataSourceType) {
				if (null != getActivity()) {
					if (FileOperator.getSdCardPermission(getActivity(),SpinnerList.getCurrentSpinnerItem().root)) {
						doDelete(IDList);
					}else if (FileOperator.getIsFihPhoneAndCarryKitKat() && SpinnerList.getCurrentSpinnerItem().isRemovable) {
						if(mNoPermissionToast == null){
						    mNoPermissionToast = Toast.makeText(getActivity(), R.string.fih_file_browser_error_operation_sdcard, Toast.LENGTH_LONG);
						}
					    mNoPermissionToast.show();
					}else{
					    DeleteDialog deleteDialog = new DeleteDialog();
					    deleteDialog.getSdCardUriDialog(mActivity,this,8713);
					}
				} 
			} else{
				showCloudDeleteDlg(IDList);
			}
			onItemSelectedChange();
			break;
		case R.id.select_all:
			selectAll();
			break;
		case R.id.add_to_my_favorite:
			SpinnerListItem favoriteItem;
			if(mDataSourceType == StorageType.TYPE_RECENT){
				ViewHolder recentItemVh = mCheckItemViewHolderList.get(0);
				favoriteItem = Utils.getCurrentItem(recentItemVh.fType, recentItemVh.fName);
			}
			else{
				favoriteItem = SpinnerList.getCurrentSpinnerItem();
			}
			if(favoriteItem != null){
				ArrayList<ViewHolder> holderlist = new ArrayList<ViewHolder>(mCheckItemViewHolderList);
				if(mFileOperator != null){
					mFileOperator.FavoriteOpeCusAddThread(holderlist, favoriteItem, getActivity(), mUpdateContentHandler);
				}
			}
			doCancel();
			break;
		case R.id.remove_from_my_favorite:
			SpinnerListItem curitem = SpinnerList.getCurrentSpinnerItem();
			ArrayList<ViewHolder> holderlist = new ArrayList<ViewHolder>(mCheckItemViewHolderList);
			if(mFileOperator != null){
				mFileOperator.FavoriteOpeCusRemoveThread(holderlist, curitem, getActivity(), mUpdateContentHandler);
			}
			doCancel();
			break;
		case R.id.set_wallpaper:
			if (mDataSourceType == StorageType.TYPE_LOCAL) {
				EventID="file_set_as_button";
				fiheventid=1046;
				Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
			    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
			    intent.setDataAndType(mCurHolder.uri, "image/*");
			    intent.putExtra("mimeType", "image/*");
			    startActivityForResult(Intent.createChooser(intent, getText(R.string.fih_file_browser_set_image_txt)), 8725);  
			} else{
				EventID="file_set_as_button";
				fiheventid=1046;
				Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
				if (!Utils.isNetworkConnected(getActivity())) {
				    Toast.makeText(getActivity().getApplicationContext(), R.string.no_network_connection, Toast.LENGTH_SHORT).show();
				    break;
			    }
			    FihFile setwallpaperf = new FihFile();
			    setwallpaperf.mID = mCurHolder.fileID;
			    setwallpaperf.mPath = mCurHolder.strPath;
			    setwallpaperf.mSize = mCurHolder.size;
			    setwallpaperf.mAppID = mCurHolder.mAppID;  
			
			    Intent mainIntent = new Intent();
			    mainIntent.setType(mCurHolder.mimeType);
			    mainIntent.setAction(android.content.Intent.ACTION_ATTACH_DATA);
			    mainIntent.putExtra("mimeType", "image/*");
			    chooser_cloud = createMyChooser(SpinnerList.getCurrentSpinnerItem(), mainIntent,R.string.fih_file_browser_set_image_txt, setwallpaperf);
			    chooser_cloud.show();
			}
			break;
		case R.id.shortcut:
			EventID="file_shortcut_button";
			fiheventid=1026;
			Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			ToastUtil.showToast(this.mActivity,R.string.fih_file_Add_shortcut_success);
			if(mDataSourceType == StorageType.TYPE_FAVORITE){
				SpinnerListItem itemTemp=Utils.getCurrentItem(this.mCurHolder.fType,this.mCurHolder.fName);
				if(itemTemp!=null){
				     addShortcut(itemTemp,mContextFile,mCurHolder);
				}
				else{
					 Log.d("myfavorite", "myfavorite state exception!");
				}
			}
			else if(mDataSourceType == StorageType.TYPE_RECENT){
				SpinnerListItem itemTemp=Utils.getCurrentItem(this.mCurHolder.fType,this.mCurHolder.fName);
				if(itemTemp!=null){
				     addShortcut(itemTemp,mContextFile,mCurHolder);
				}
				else{
					 Log.d("recent", "recent state exception!");
				}
			}
			else{
				addShortcut(SpinnerList.getCurrentSpinnerItem(),mContextFile,mCurHolder);
			}
			ScoringMech.finishTask(0,1);
			break;
		case R.id.sharelink:
			showWaitDialog();
			if(mDataSourceType == StorageType.TYPE_CLOUD){
			    doCusShareLink(SpinnerList.getCurrentSpinnerItem(),mCurHolder.fileID);
			}
			else if(mDataSourceType == StorageType.TYPE_FAVORITE || mDataSourceType == StorageType.TYPE_RECENT){
				SpinnerListItem itemTemp=Utils.getCurrentItem(this.mCurHolder.fType,this.mCurHolder.fName);
				if(itemTemp!=null&& itemTemp.type==StorageType.TYPE_CLOUD){
					doCusShareLink(itemTemp,this.mCurHolder.fID);
				}
			}
			doCancel();
			break;
		case R.id.compress:
			if(mOptionMenuState == 1){
			   EventID="multi_files_compress_button";
			   fiheventid=1038;
			   Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			}
			ArrayList<String> selectedFileList = new ArrayList<String>();
			if(mCheckItemViewHolderList !=null && mCheckItemViewHolderList.size()>0){
              for(int i =0; i < mCheckItemViewHolderList.size(); i++){
           	   selectedFileList.add(mCheckItemViewHolderList.get(i).strPath);
              }
			}
			doZip(selectedFileList);
			break;
		case R.id.rename:
			EventID="file_rename_button";
			fiheventid=1030;
			Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			SpinnerListItem spitem = SpinnerList.getCurrentSpinnerItem(); 
			if(spitem.type==StorageType.TYPE_LOCAL)
			{
				if(null != getActivity()){
					if (FileOperator.getSdCardPermission(getActivity(),SpinnerList.getCurrentSpinnerItem().root)) {
				        doRename(getActivity(),mCurHolder,mSkyDriveCommonHandler,spitem);
				    }else if (FileOperator.getIsFihPhoneAndCarryKitKat() && SpinnerList.getCurrentSpinnerItem().isRemovable) {
				    	if(mNoPermissionToast == null){
						    mNoPermissionToast = Toast.makeText(getActivity(), R.string.fih_file_browser_error_operation_sdcard, Toast.LENGTH_LONG);
				    	}
					    mNoPermissionToast.show();
				    }else{
					    DeleteDialog deleteDialog = new DeleteDialog();
					    deleteDialog.getSdCardUriDialog(mActivity,this,8715);
					}
				   
				}
			}
			else if(spitem.type==StorageType.TYPE_CLOUD)
			{
		        new CreateFolderDialog(mActivity, mSkyDriveCommonHandler, com.melrolia.netstorage.Constants.NEWFOLDER_RENAME, mContextFile.getName(), mContextFile.isDirectory());
			}
			else if(spitem.type==StorageType.TYPE_FAVORITE || spitem.type==StorageType.TYPE_RECENT)
			{
				SpinnerListItem itemTemp=Utils.getCurrentItem(this.mCurHolder.fType,this.mCurHolder.fName);
				if(itemTemp!=null){
					if(itemTemp.type==StorageType.TYPE_LOCAL){
						if(null != getActivity()){
						   if (FileOperator.getSdCardPermission(getActivity(),itemTemp.root)) {
					           doRename(getActivity(),mCurHolder,mSkyDriveCommonHandler,itemTemp);
					       }else if (FileOperator.getIsFihPhoneAndCarryKitKat() && itemTemp.isRemovable) {
						      if(mNoPermissionToast == null){
							      mNoPermissionToast = Toast.makeText(getActivity(), R.string.fih_file_browser_error_operation_sdcard, Toast.LENGTH_LONG);
						      }
							  mNoPermissionToast.show();
					       }else{
							  DeleteDialog deleteDialog = new DeleteDialog();
							  deleteDialog.getSdCardUriDialog(mActivity,this,8715);
							}
					
						}
					}
					else if(itemTemp.type==StorageType.TYPE_CLOUD){
						new CreateFolderDialog(mActivity, mSkyDriveCommonHandler, com.melrolia.netstorage.Constants.NEWFOLDER_RENAME, mContextFile.getName(), mContextFile.isDirectory());
					}
				}
			}
			break;
		case R.id.detail:
			EventID="file_details_button";
			fiheventid=1034;
			Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
			if(mDataSourceType == StorageType.TYPE_LOCAL){
				mFileOperator.getDetails(mContextFile,mCurHolder.mimeType);
			}
			else if(mDataSourceType == StorageType.TYPE_CLOUD){
				FolderInfo cloudfile = new FolderInfo();
				cloudfile.size=mCurHolder.size;
				cloudfile.strLastModifyTime=mCurHolder.strDate;
				cloudfile.strFullPathName=mCurHolder.strPath;
				cloudfile.type=FolderInfo.CloudFileType.File_Type;
				cloudfile.name=mCurHolder.strName;
				cloudfile.mimetype=mCurHolder.mimeType;
				FihFile ff = new FihFile(cloudfile);
				mFileOperator.getCloudFileDetail(ff);
			}
			else if(mDataSourceType == StorageType.TYPE_FAVORITE){
				if(mCurHolder.fIsExists==1){
					SpinnerListItem itemTemp=Utils.getCurrentItem(this.mCurHolder.fType,this.mCurHolder.fName);
					if(itemTemp!=null){
					    if(itemTemp.type == StorageType.TYPE_LOCAL){
					    	File file = new File(mCurHolder.strPath);
					    	mFileOperator.getDetails(file,mCurHolder.mimeType);
					    }
					    else if(itemTemp.type == StorageType.TYPE_CLOUD){
					    	FolderInfo cloudfile = new FolderInfo();
							cloudfile.size=mCurHolder.size;
							cloudfile.strLastModifyTime=mCurHolder.strDate;
							cloudfile.strFullPathName=mCurHolder.strPath;
							cloudfile.type=FolderInfo.CloudFileType.File_Type;
							cloudfile.name=mCurHolder.strName;
							cloudfile.mimetype=mCurHolder.mimeType;
							FihFile ff = new FihFile(cloudfile);
							ff.mCustFileColumns.mFavoriteType=mCurHolder.fType;
							ff.mCustFileColumns.mFavoriteName=mCurHolder.fName;
							mFileOperator.getCloudFileDetail(ff);
					    }
					}
				}
				else{
					FolderInfo cloudfile = new FolderInfo();
					cloudfile.size=mCurHolder.size;
					cloudfile.strLastModifyTime=mCurHolder.strDate;
					cloudfile.strFullPathName=mCurHolder.strPath;
					cloudfile.type=FolderInfo.CloudFileType.File_Type;
					cloudfile.name=mCurHolder.strName;
					cloudfile.mimetype=mCurHolder.mimeType;
					FihFile ff = new FihFile(cloudfile);
					ff.mCustFileColumns.mFavoriteType=mCurHolder.fType;
					ff.mCustFileColumns.mFavoriteName=mCurHolder.fName;
					mFileOperator.getFavoriteNoExistsDetail(ff);
				}
			}
			else if(mDataSourceType == StorageType.TYPE_RECENT){
				if(mCurHolder.fIsExists==1){
					SpinnerListItem itemTemp=Utils.getCurrentItem(this.mCurHolder.fType,this.mCurHolder.fName);
					if(itemTemp!=null){
					    if(itemTemp.type == StorageType.TYPE_LOCAL){
					    	File file = new File(mCurHolder.strPath);
					    	mFileOperator.getDetails(file,mCurHolder.mimeType);
					    }
					    else if(itemTemp.type == StorageType.TYPE_CLOUD){
					    	FolderInfo cloudfile = new FolderInfo();
							cloudfile.size=mCurHolder.size;
							cloudfile.strLastModifyTime=mCurHolder.strDate;
							cloudfile.strFullPathName=mCurHolder.strPath;
							cloudfile.type=FolderInfo.CloudFileType.File_Type;
							cloudfile.name=mCurHolder.strName;
							cloudfile.mimetype=mCurHolder.mimeType;
							FihFile ff = new FihFile(cloudfile);
							ff.mCustFileColumns.mRecentType=mCurHolder.fType;
							ff.mCustFileColumns.mRecentName=mCurHolder.fName;
							mFileOperator.getCloudFileDetail(ff);
					    }
					}
				}
				else{
					FolderInfo cloudfile = new FolderInfo();
					cloudfile.size=mCurHolder.size;
					cloudfile.strLastModifyTime=mCurHolder.strDate;
					cloudfile.strFullPathName=mCurHolder.strPath;
					cloudfile.type=FolderInfo.CloudFileType.File_Type;
					cloudfile.name=mCurHolder.strName;
					cloudfile.mimetype=mCurHolder.mimeType;
					FihFile ff = new FihFile(cloudfile);
					ff.mCustFileColumns.mRecentType=mCurHolder.fType;
					ff.mCustFileColumns.mRecentName=mCurHolder.fName;
					mFileOperator.getRecentNoExistsDetail(ff);
				}
			}
			ScoringMech.finishTask(0,1);
			doCancel();
			break;
		default:
			break;
		}
		return false;
	}
}
