/*
 * Handles file operations and the popup menu for the audio list. When a destination is picked, it
 * routes copy, move, upload and download by source and destination storage type, either to local
 * paste helpers or to a cloud service proxy on a worker thread. The pending operation lives in
 * mCopyState, which copyFile and downloadFile set before calling selectPath, so doNewPaste reads
 * the value chosen by the last such call. Cloud work first shows the activity's wait dialog and
 * then signals completion by sending a message code to mUpdateContentHandler. Menu items are
 * inflated from a resource and then adjusted by MenuHelper for the current mOptionMenuState and
 * mDataSourceType.
 */
package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudclient.CloudStoreInfo;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;
import com.melrolia.statistics.Statistics;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class AudioFragment extends CustomFragment {

	// Page id passed to the statistics call in cloudAccountMenuOnClick.
	private short fihpageid;
	private CustomAdapter mAdapter;
	// Created on first need and then reused, so repeated delete attempts show the same toast
	// instance.
	private Toast mNoPermissionToast = null;
	// Starts as NORMAL, which doNewPaste treats as an illegal operation and cancels.
	private CopyState mCopyState = CopyState.NORMAL;

// Takes the result intent from the destination picker and acts on the operation recorded in
// mCopyState, reading the destination from the intent extras in a different way for each case.
private void doNewPaste(Intent result, SpinnerListItem fromSpinnerItem,
	SpinnerListItem toSpinnerItem, List<Long> selectedFileList) {
	String toPath;
	switch (mCopyState) {
	case COPY:
		// Copy runs only from local storage; with a cloud source this case does nothing.
		if (fromSpinnerItem.type == StorageType.TYPE_LOCAL) {
			if (toSpinnerItem.type == StorageType.TYPE_LOCAL) {
				Uri uri = result.getParcelableExtra("DOWNLOAD_PATH");
				// In DOCUMENTFILE mode the paste goes through a DocumentFile tree built from the
				// granted URI, with the path taken from a separate extra; in FILE mode the URI's
				// own path is used; in any other mode nothing is pasted.
				if (Constants.mSdCardPermission == Constants.SdCardPermissionType.DOCUMENTFILE) {

					DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
					toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
					doLocalPaste(toPath, pickedDir, false, false, selectedFileList, mUpdateContentHandler);

				} else if (Constants.mSdCardPermission == Constants.SdCardPermissionType.FILE) {
					toPath = uri.getPath();
					doLocalPaste(toPath, false, selectedFileList, mUpdateContentHandler);
				}
			} else if (toSpinnerItem.type == StorageType.TYPE_CLOUD) {
				// Cloud folders are addressed by a numeric id; if the extra is absent the default
				// 0 becomes the string "0".
				toPath = String.valueOf(result.getLongExtra("FETCH_FOLDER_FETCH_PATH_KEY2", 0));
				doCloudPaste(toSpinnerItem.appid, selectedFileList, toPath);
			}
		}
		break;
		case MOVE:			
					switch (fromSpinnerItem.type) {
						case TYPE_LOCAL:
						{
							Uri uri = result.getParcelableExtra("DOWNLOAD_PATH");
							// A null URI only shows a toast; clearOptionStatus below runs in both
							// cases.
							if(uri!=null){
								if( Constants.mSdCardPermission == Constants.SdCardPermissionType.DOCUMENTFILE){
									
									if (getActivity()!=null) {
										toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
										DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
										boolean isNeedDelSdCardFile =  FileOperator.getIsNeedSdCardUri(fromSpinnerItem);							
										// Same call as in the copy branch, except that the fourth
										// argument, false there, is true here, and the third comes
										// from the source spinner item.
										doLocalPaste(toPath, pickedDir, isNeedDelSdCardFile, true, selectedFileList, mUpdateContentHandler);
										}
									}else if (Constants.mSdCardPermission == Constants.SdCardPermissionType.FILE) {
										toPath = uri.getPath();
										// As with the DocumentFile call, the flag that the copy
										// branch passes as false is true here.
										doLocalPaste(toPath, true, selectedFileList, mUpdateContentHandler);									
									}							
								}else{
									Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
								}
							clearOptionStatus();
                            break;
						}
					case TYPE_CLOUD:
						toPath = String.valueOf( result.getLongExtra("FETCH_FOLDER_FETCH_PATH_KEY2", 0));
						Log.d("devlog_a", "CustomFragment move toPath="+toPath);
						if (TextUtils.isEmpty(toPath) == false) {

							// toPath comes from String.valueOf of a long, so Long.parseLong in
							// doMoveAsync2 always gets a number it can parse back.
							doMoveAsync2( toPath, fromSpinnerItem, selectedFileList);
						} else {
							doCancel();
						}
						
						break;
					default:
						doCancel();
						break;
						}
					break;
		case DOWNLOAD:
			// This case hands the selected files to doUploadAsync, using a folder id taken from
			// the picked URI.
			Uri uri = result.getParcelableExtra("DOWNLOAD_PATH");
                      if (uri == null ) {
				      Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
			       } else{
				     String inUriString = uri.toString();
				     String appid = result.getStringExtra("FETCH_FOLDER_APPID_KEY");
				     if (TextUtils.isEmpty(inUriString) == false) {
					 String baiduUriString = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI.toString();
					 String sugarSyncUriString = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI.toString();
					 String cloudUriString = CloudStoreInfo.AccountContextInfoColumns.CLOUD_CONTENT_URI.toString();
					 // Each account content URI is stripped with one extra character for the
					 // separator: a URI made of the prefix, "/" and "42" gives toPath "42".
					 if (inUriString.startsWith(baiduUriString)) {
						toPath = inUriString.substring(baiduUriString.length() + 1 );
					 } else if(inUriString.startsWith(sugarSyncUriString)) {
						toPath = inUriString.substring(sugarSyncUriString.length() + 1);
					 } else if(inUriString.startsWith(cloudUriString)) {
						toPath = inUriString.substring(cloudUriString.length() + 1);
					 } else {
						// If no known prefix matches, the path extra is used; when it is empty the
						// operation is cancelled and the method returns before any upload starts.
						toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
						if (TextUtils.isEmpty(toPath)) {
							doCancel();
							return;
						}
					  }
				   	doUploadAsync(appid, toPath, selectedFileList);
				} else {
					doCancel();
				}
			}
			break;
		case DOWNLOAD_TO:
			// Downloads from the source storage into the local folder named by the picked URI.
			Uri uri2 = result.getParcelableExtra("DOWNLOAD_PATH");

			toPath = uri2.getPath();
				doDownloadAsync(toPath, fromSpinnerItem,selectedFileList);

				// Favorite and recent lists reset their spinner item once the download thread has
				// started.
				if(mDataSourceType == StorageType.TYPE_FAVORITE){
					Utils.setSpinnerFavoriteItem();					
				}
				else if(mDataSourceType == StorageType.TYPE_RECENT){
					Utils.setSpinnerRecentItem();
				}
													

			// Runs as soon as the thread is started, without waiting for the download to finish.
			doCancel();
			break;
		default:
			// Reached for NORMAL and for any other state not handled above.
			ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
			doCancel();
			break;

		}
		
	}
	// Shows the wait dialog, then on a new thread asks the cloud proxy to download the chosen ids
	// into toPath. Message 4104 is sent whether or not the remote call threw.
	private void doDownloadAsync (final String toPath,final SpinnerListItem fromSpinnerItem, final List<Long> selectedFileList){
		FileManagerMain lMain = (FileManagerMain) getActivity();
		lMain.showLoaderWaitDlg();
		new Thread() {
			@Override
			public void run() {
				// The proxy takes a primitive array, so the boxed ids are unboxed one by one.
				long[] transformedList = new long[selectedFileList.size()];
				for (int i = 0; i < selectedFileList.size(); i++)
					transformedList[i] = selectedFileList.get(i);		
				try {
					Log.e("devlog_b", "doDownloadAsync appid="+fromSpinnerItem.appid);
					CloudServiceProxy cloudProxy = new CloudServiceProxy(getActivity().getApplicationContext());
					cloudProxy.reqDownloadMultiFiles(fromSpinnerItem.appid, transformedList, toPath, true);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				mUpdateContentHandler.sendEmptyMessage(4104);				
			}
		}.start();

	}

	// On a worker thread, turns the selected ids into file paths through
	// DeleteDialog.getFilePathArrayFromID for this fragment type, then asks the proxy to upload
	// them into the folder whose id is toPath. Message 4105 is sent in every case, including when
	// toPath does not parse as a long.
	private void doUploadAsync(final String appid,
			final String toPath, final List<Long> selectedFileList) {
		FileManagerMain lMain = (FileManagerMain) getActivity();
		lMain.showLoaderWaitDlg();
		new Thread() {
			@Override
			public void run() {

				
				try {
					ArrayList<String> fileListArray = DeleteDialog
							.getFilePathArrayFromID(getActivity(),
									selectedFileList, m_iFragmentType);
					// The proxy expects a String array, so the list is copied into one of the same
					// size.
					String[] fileLists = new String[fileListArray.size()];
					for(int i=0; i< fileListArray.size(); i ++){
						fileLists[i] = fileListArray.get(i);
					}
					CloudServiceProxy cloudProxy = new CloudServiceProxy(
							getActivity().getApplicationContext());
					cloudProxy.reqUploadMultiFiles(appid, fileLists, Long.parseLong(toPath), true);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				mUpdateContentHandler.sendEmptyMessage(4105);
			
			}
		}.start();

	}

	// Asks the proxy on a worker thread to move the ids to the cloud folder toPath, then sends
	// message 8718. Only when the remote call throws does this method dismiss the wait dialog
	// itself; on success it leaves the dialog showing.
	private void doMoveAsync2 (final String toPath, final SpinnerListItem fromSpinnerItem, final List<Long> selectedFileList){
		FileManagerMain lMain = (FileManagerMain) getActivity();
		lMain.showLoaderWaitDlg();
		new Thread() {
			@Override
			public void run() {
				boolean isNeedDismiss = false;
				long[] fileListsId = new long[selectedFileList.size()];
				for(int i=0; i< selectedFileList.size(); i ++){
					fileListsId[i] = selectedFileList.get(i);
				}				
				try {
					CloudServiceProxy cloudProxy = new CloudServiceProxy(getActivity().getApplicationContext());					
					cloudProxy.reqMoveFile(fromSpinnerItem.appid, fileListsId, Long.parseLong(toPath));
				} catch (RemoteException e) {				
					isNeedDismiss = true;
				} 
				mUpdateContentHandler.sendEmptyMessage(8718);
				if(isNeedDismiss){
					FileManagerMain lMain = (FileManagerMain) getActivity();
					lMain.dismissLoaderWaitDlg();
				}
				
			}
		}.start();

	}

	// The wait dialog is shown on every call, even when the collecting thread already exists and
	// no new thread starts.
	private void selectAll() {
		showWaitDialog();
		// Holders for all items are collected on a background thread, started once
		if (QueryViewHolderListThread == null) {
			QueryViewHolderListThread = new Thread(QueryViewHolderListRunnable);
			QueryViewHolderListThread.start();
		}
	}

	// Rebuilds mCheckItemViewHolderList with one holder per checked id. A null or empty list
	// returns early and leaves the previous holders in place. Each id is appended to
	// m_uriQuery_URI: id 17 gives the base URI plus "/17", and the holder that getHolderFromUri
	// returns for that URI is the one stored.
	protected void SelectAllViewHolderList(List<Long> mCheckedItems) {
		if (mCheckedItems != null && mCheckedItems.size() > 0) {
			mCheckItemViewHolderList.clear();
			for (int i = 0; i < mCheckedItems.size(); i++) {
				ViewHolder holder = new ViewHolder();
				holder.type = mDataSourceType;
				holder.mAppID = SpinnerList.getCurrentSpinnerItem().appid;
				holder.fileID = mCheckedItems.get(i).longValue();
				Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI,
						Long.toString(mCheckedItems.get(i).longValue()));
				holder = getHolderFromUri(holder, currentUri, m_iFragmentType,
						SpinnerList.getCurrentSpinnerItem());
				mCheckItemViewHolderList.add(holder);
			}
		}
	}

	@Override
	public void doSelectAll() {
		super.doSelectAll();

	}

	// Fills the popup in two stages: a menu resource is inflated only while external storage is
	// mounted, then MenuHelper adjusts the items for the current mode and data source whether or
	// not anything was inflated.
	public void initPopupMenu(PopupMenu popup) {
		// Clearing first keeps repeated calls from piling up duplicate items.
		popup.getMenu().clear();
		Menu menu = popup.getMenu();
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
		   if (mOptionMenuState == 0) {
				popup.getMenuInflater().inflate(R.menu.fragment_option_menu,
						menu);
			} else if (1 == mOptionMenuState) {
				
				// In selection mode with a null checked list nothing is inflated at this stage.
				if (mCheckedItems != null) {
					if (mCheckedItems.size() == 0) {
						popup.getMenuInflater().inflate(
								R.menu.select_mode_nothing, menu);
					} else {
						if (mCheckedItems.size() == 0 && mIsSelectAll == true) {
							popup.getMenuInflater().inflate(
									R.menu.select_mode_nothing, menu);
						} else {
							popup.getMenuInflater().inflate(
									R.menu.selection_option_menu, menu);
						}

					}
				}

			} else if (2 == mOptionMenuState) {
				popup.getMenu().clear();
			}
		}
		
	    MyLog.d("AudioFragment", "myPrepareOptionsMenu");
		// State 0 selects the no-selection helper for the data source; state 1 passes the
		// selection state and holders so the helper can decide which items apply.
		if (mOptionMenuState == 0) {
			if(mDataSourceType == StorageType.TYPE_LOCAL){
			    MenuHelper.NoSelectMode_Local_Others(getActivity(),menu);
			}else if(mDataSourceType == StorageType.TYPE_CLOUD){			
			    MenuHelper.NoSelectMode_Cloud_Others(getActivity(),menu);
			}else if(mDataSourceType == StorageType.TYPE_FAVORITE){				
                MenuHelper.NoSelectMode_MyFavorite_All(getActivity(),menu);                                 	
			}else if(mDataSourceType == StorageType.TYPE_RECENT){				
				MenuHelper.NoSelectMode_Recent(getActivity(),menu);	
			}
		} else if (mOptionMenuState == 1) {			
			if(mDataSourceType == StorageType.TYPE_LOCAL){
			    MenuHelper.SelectMode_Local_Audio(getActivity(),menu,mIsSelectAll,mCheckedItems,mCheckItemViewHolderList);
			}else if(mDataSourceType == StorageType.TYPE_CLOUD){
			    MenuHelper.SelectMode_Cloud_Audio(getActivity(),menu,mIsSelectAll,mCheckedItems,mCheckItemViewHolderList);
			}else if(mDataSourceType == StorageType.TYPE_FAVORITE){				
			    MenuHelper.SelectMode_MyFavorite_Audio(getActivity(),menu,mIsSelectAll,mCheckedItems,mCheckItemViewHolderList);
			}else if(mDataSourceType == StorageType.TYPE_RECENT){       
			    MenuHelper.SelectMode_Recent_Audio(getActivity(),menu,mIsSelectAll,mCheckedItems,mCheckItemViewHolderList);
			}
		}

	}

	@Override
	public void switchViewModeForMenu(ImageView imageView) {
		super.switchViewModeForMenu(imageView);
		mCustView.setAdapter(mAdapter);
		mCustView.setOnItemClickListener(mOnItemClickListener);
		mCustView.setOnItemLongClickListener(onItemLongClickListener);
		mCustView.setOnScrollListener(onScrollListener);
		mAdapter.notifyDataSetChanged();

	}


	// Statistics are logged only in selection mode. mCopyState must be set before selectPath so
	// that doNewPaste, which reads it later, performs a copy.
	public void copyFile() {
		if (mOptionMenuState == 1) {
			EventID = "multi_files_copy_button";
			fiheventid = 1035;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType],
					fiheventid);
		}

		// Favorite and recent lists first call their spinner helper before the destination is
		// picked.
		if(mDataSourceType == StorageType.TYPE_FAVORITE){
			setCusSpinnerCurFileItem();
		}
		else if(mDataSourceType == StorageType.TYPE_RECENT){
			setCusSpinnerCurRecentFileItem();
		}
		
		mCopyState = CopyState.COPY;
		selectPath(1, 1);

	}

	// Recent lists take ids from getRecentIDList after setting the spinner item; other lists use
	// the current selection.
	public void deleteFile() {
		if (mOptionMenuState == 1) {
			EventID = "multi_files_delete_button";
			fiheventid = 1037;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType],
					fiheventid);
		}
		ArrayList<Long> IDList = new ArrayList<Long>();
		if(mDataSourceType == StorageType.TYPE_RECENT){
			setCusSpinnerCurRecentFileItem();
			IDList.addAll(getRecentIDList());
		}
		else{
			IDList.addAll(getSelectedList());
		}
		if (StorageType.TYPE_LOCAL == SpinnerList.getCurrentSpinnerItemType()) {
			if (getActivity() != null) {
				// Local storage: with SD card permission the files are deleted directly; on
				// removable storage where getIsFihPhoneAndCarryKitKat is true an error toast is
				// shown; otherwise a dialog asks for an SD card URI with request code 8713. Cloud
				// storage gets its own delete dialog.
				if(FileOperator.getSdCardPermission(getActivity(), SpinnerList.getCurrentSpinnerItem().root)){
					doDelete(IDList);
				}else if(FileOperator.getIsFihPhoneAndCarryKitKat() && SpinnerList.getCurrentSpinnerItem().isRemovable){
                    if( mNoPermissionToast == null ){
                       	mNoPermissionToast = Toast.makeText(getActivity(), R.string.fih_file_browser_error_operation_sdcard, Toast.LENGTH_LONG);
                    }
                    mNoPermissionToast.show();
				}else {
					DeleteDialog deleteDialog = new DeleteDialog();
					deleteDialog.getSdCardUriDialog(mActivity, this, 8713);
				}
			}
		} else {
			showCloudDeleteDlg(IDList);
		}
		// Runs on every path, including when only the toast was shown.
		onItemSelectedChange();
	}
	// Records the account button event with fihpageid, then opens the account list through an
	// implicit intent action.
	public void cloudAccountMenuOnClick() {
		EventID = "cloud_storage_account_button";
		fiheventid = 1011;
		Statistics.eventStatistics(getActivity(), EventID, fihpageid,
				fiheventid);
		startActivity(new Intent("com.melrolia.cloudagent2.ACCOUNT_LIST"));
	}
	
	// Leaves search by returning to menu state 0. strWhere is cleared before resetLoader so the
	// reload runs without the search filter, and then the menu and the list are refreshed.
	public void searchBack( ) {		
		mOptionMenuState = 0;		
		strWhere= "";		
		resetLoader();			
		changeMenuState() ;					
		getActivity().invalidateOptionsMenu(); 	
		mAdapter.notifyDataSetChanged();
    }
	
	// Same flow as copyFile, but it records DOWNLOAD and passes 4 instead of 1 as the second
	// argument of selectPath.
	public void downloadFile() {
		if (mOptionMenuState == 1) {
			EventID = "multi_files_download_button";
			fiheventid = 1041;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType],
					fiheventid);
		}

		if(mDataSourceType == StorageType.TYPE_FAVORITE){
			setCusSpinnerCurFileItem();
		}
		else if(mDataSourceType == StorageType.TYPE_RECENT){
			setCusSpinnerCurRecentFileItem();
		}
		
		mCopyState = CopyState.DOWNLOAD;
		selectPath(1, 4);

	}
	// Opens the playlist chooser with the given paths under request code 8729, so the chosen
	// result comes back through onActivityResult.
	public void addToPlayList(ArrayList<String> listPath){

		Intent playlistChooser = new Intent();
		playlistChooser.setClass(getActivity(),PlayListChooserActivity.class);
		playlistChooser.putStringArrayListExtra("PLAYLISTS_SOURCE_PATH",listPath);
		startActivityForResult(playlistChooser,8729);		
	}

}
