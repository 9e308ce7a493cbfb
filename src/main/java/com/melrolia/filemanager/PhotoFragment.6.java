/*
 * Shows a list of files from local, cloud, favorite or recent sources, and handles back
 * navigation, sorting, opening items, cloud thumbnails, cloud agent responses and pasting after a
 * folder is picked. mOptionMenuState drives the UI: 0 is the plain list, 1 is multi-select, and 2
 * is a list narrowed by strWhere. Changes to sorting or filtering go through resetLoader, and
 * adapter refreshes go through notifyDataSetChanged. Cloud work runs off the UI thread and reports
 * back by sending numeric message codes to mUpdateContentHandler or mSkyDriveCommonHandler.
 * doNewPaste reads a picker result and chooses copy, move, upload or download from mCopyState and
 * the storage types of the source and target items.
 */
package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Toast;
import com.melrolia.cloudagent.CloudAgentResponseType;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2v.CloudAgentUtils;
import com.melrolia.cloudclient.CloudStoreInfo;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.provider.RecentDBUtil;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class PhotoFragment extends CustomFragment {
	// The switches below index these arrays by an enum's ordinal, so their case labels are the
	// array entries, not the ordinals.
	private static int[] $SWITCH_TABLE$com$melrolia$cloudagent$CloudAgentResponseType;
	private static int[] $SWITCH_TABLE$com$melrolia$filemanager$data$CopyState;
	private static int[] $SWITCH_TABLE$com$melrolia$filemanager$data$StorageType;

	private CustomAdapter			mAdapter;

	// Starts at 2, which is also the stored default and the fallback order in setSortType (modify
	// date, descending).
	private int m_iSortType = 2;
	
	private String			m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";

	// ORDER BY text. It is rebuilt only when setSortType sees a change, so it stays empty until
	// the first change.
	private String strOrder = "";

	// Chooses the branch taken in doNewPaste. It starts as NORMAL.
	private CopyState mCopyState = CopyState.NORMAL;
	
	// Returns false when the back press is used to leave multi-select or filtered mode, and true
	// when the caller should handle it.
	public boolean onBackPressed() {
		if (getActivity() != null) {
			((FileManagerMain) getActivity()).getPopup().dismiss();
		}
		if (mOptionMenuState == 1) {
			// Leaving multi-select goes back to the filtered state 2 while a filter is active, and
			// to the plain state 0 otherwise.
			if (TextUtils.isEmpty(strWhere)) {
				mOptionMenuState = 0;
			} else {
				mOptionMenuState = 2;
				((FileManagerMain) getActivity()).mIsSelectAll = false;
			}
			
			doCancel();
			((CustomAdapter) mCustView.getAdapter())
					.setOptionMenuState(mOptionMenuState);
			
			// Ends statistics for the selection page and starts them for the list page again.
			Statistics.pageEnd(getActivity(), "file_select_view", 138);
			Statistics.pageStatistics(getActivity(), "file_list_photo_view", (short) 132);
			return false;
		} else if (mOptionMenuState == 2) {
			((FileManagerMain) getActivity()).mIsSelectAll = false;
			mOptionMenuState = 0;
			// The filter is cleared before resetLoader so the reload runs without it.
			strWhere = "";
			changeMenuState();
			resetLoader();
			getActivity().invalidateOptionsMenu();
			mAdapter.notifyDataSetChanged();
			// Restores the normal top bar: the select-text layout is hidden and the back button
			// and title are shown.
			getActivity().findViewById(R.id.select_text_layout).setVisibility(View.GONE);
			getActivity().findViewById(R.id.select_text).setVisibility(View.VISIBLE);
			getActivity().findViewById(R.id.topbar_back_button).setVisibility(View.VISIBLE);
			getActivity().findViewById(R.id.topbar_title_layout).setVisibility(View.VISIBLE);
			return false;
		}
		return true;
	}
	
	// Compares the request with the stored value, not the field. Nothing happens when they are
	// equal. Example: stored 2, request 0 saves 0, sets strOrder to the display-name column plus "
	// ASC" and reloads.
	private void setSortType(int iSortType)
	{
		m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey, 2);
		
		if( m_iSortType != iSortType )
		{
			m_iSortType  = iSortType;
			SharedPreferences.Editor editor = mSharedPFS.edit();
			editor.putInt(m_strSortPrefsKey, m_iSortType);
			// commit writes synchronously, so the new value is stored before the reload starts.
			editor.commit();
			
			switch(m_iSortType)
			{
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
			// Unknown sort types fall back to modify date, descending, the same as case 2.
			default:
				strOrder = m_strQuery_MODIFY_DATE + " DESC";
				break;
			}
			resetLoader();
		}
	}
	@Override
	protected void switchViewMode(MenuItem item) {
		// The superclass switches the view mode. Then the same adapter and listeners are set again
		// on mCustView and the list is redrawn.
		super.switchViewMode(item);
		mCustView.setAdapter(mAdapter);
		mCustView.setOnItemClickListener(mOnItemClickListener);
		mCustView.setOnItemLongClickListener(onItemLongClickListener);
		mCustView.setOnScrollListener(onScrollListener);
		mAdapter.notifyDataSetChanged();
	}

	// Passes the selected IDs, the operator, the update handler and this fragment's type to a new
	// DeleteDialog.
	private void doDelete(List<Long> IDs) {
		DeleteDialog deleteDialog = new DeleteDialog();
		deleteDialog.addCustomDeleteDialog(mActivity, this, IDs,
				mFileOperator, mUpdateContentHandler, m_iFragmentType);
	}

	@Override
	public void onCustomPageSelected() {
		super.onCustomPageSelected();
		// Every time this page is selected, the query runs again.
		startQuery();
	}

	// Only for local storage, builds a clause that limits _data to paths under the current spinner
	// item's root. Example: root "/storage/x" gives "_data LIKE '/storage/x/%'". When strWhere is
	// non-empty, the clause gets an " AND " prefix so it can be appended to it.
	private void setStorageSource() {
		mCurSpinnerListItem = SpinnerList.getCurrentSpinnerItem();
		if (mDataSourceType == StorageType.TYPE_LOCAL) {
			String strRootPath = null;
			if (mCurSpinnerListItem == null
					|| mCurSpinnerListItem.root == null) {
				strRootPath = ((SpinnerListItem) SpinnerList
						.getCurrentSpinnerItem()).root;
			} else {
				strRootPath = mCurSpinnerListItem.root;
			}

			if (strWhere != null && !strWhere.isEmpty()) {
				strStorageSrc = " AND "
						+ "_data"
						+ " LIKE '"
						+ strRootPath + File.separator + "%" + "'";
			} else {
				strStorageSrc = "_data"
						+ " LIKE '"
						+ strRootPath + File.separator + "%" + "'";
			}
		}
	}
	// The holder is wrapped in a one-element list because RecentDBUtil works on lists. Each branch
	// adds the file to the recent list before opening it.
	private void viewItem(final ViewHolder holder) {
        ArrayList<ViewHolder> mViewHolderList=new ArrayList<ViewHolder>();
        mViewHolderList.add(holder);
		if (mDataSourceType == StorageType.TYPE_LOCAL) {
			ArrayList<FihFile> fihfilelist = RecentDBUtil.getFihfileCus(getActivity(), SpinnerList.getCurrentSpinnerItem(),mViewHolderList);
			RecentDBUtil.Recent.addToRecentMenu(getActivity(), SpinnerList.getCurrentSpinnerItem(), fihfilelist);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Local items open through an ACTION_VIEW intent with the lower-cased MIME type.
			intent.setDataAndType(holder.uri, holder.mimeType.toLowerCase());
			startActivity(intent);
		} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
			ArrayList<FihFile> fihfilelist = RecentDBUtil.getFihfileCus(getActivity(), SpinnerList.getCurrentSpinnerItem(),mViewHolderList);
			RecentDBUtil.Recent.addToRecentMenu(getActivity(), SpinnerList.getCurrentSpinnerItem(), fihfilelist);
			FihFile fihFile = new FihFile();

			// Cloud items use holder.fileID, while the favorite and recent branches below use
			// holder.fID.
			fihFile.mID = holder.fileID;
			fihFile.mPath = holder.strPath;
			fihFile.mSize = holder.size;
			fihFile.mAppID = holder.mAppID;
			((FileManagerMain) getActivity()).openCloudFile2(fihFile);
		}
		else if ((mDataSourceType == StorageType.TYPE_FAVORITE)) {
			// When fIsExists is not 1, a favorite is offered for removal instead of being opened.
			// The owning storage item is found from fType and fName, and a null result throws.
			if (holder.fIsExists == 1) {
				SpinnerListItem getCurrentItem = Utils.getCurrentItem(holder.fType,	holder.fName);
				if (getCurrentItem != null) {
					ArrayList<FihFile> fihfilelist = RecentDBUtil.getFihfileCus(getActivity(), getCurrentItem,mViewHolderList);
					RecentDBUtil.Recent.addToRecentMenu(getActivity(), getCurrentItem, fihfilelist);
					if (getCurrentItem.type == StorageType.TYPE_LOCAL) {
						File file = new File(holder.strPath);
						// Only logs whether the file exists. It does not stop the open.
						android.util.Log.d("ming", "file:" + file.exists());
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(holder.uri,holder.mimeType.toLowerCase());
						startActivity(intent);
					} else if (getCurrentItem.type == StorageType.TYPE_CLOUD) {
						FihFile fihFile = new FihFile();

						fihFile.mID = holder.fID;
						fihFile.mPath = holder.strPath;
						fihFile.mSize = holder.size;
						fihFile.mAppID = holder.mAppID;
						((FileManagerMain) getActivity()).openCloudFile2(fihFile);
					}
				} else {
					throw new IllegalArgumentException("Favorite: get item is null!");
				}
			} else {
				showRemoveFavoriteDialog(mUpdateContentHandler, holder);
			}
		}
		else if(mDataSourceType == StorageType.TYPE_RECENT){
			// A missing recent item shows a "not exists" toast, and a storage item that cannot be
			// resolved throws.
			if (holder.fIsExists == 1) {
			SpinnerListItem getCurrentItem = Utils.getCurrentItem(holder.fType,	holder.fName);
			if (getCurrentItem != null) {
					ArrayList<FihFile> fihfilelist = RecentDBUtil.getFihfileCus(getActivity(), getCurrentItem,mViewHolderList);
					RecentDBUtil.Recent.addToRecentMenu(getActivity(), getCurrentItem, fihfilelist);
					if (getCurrentItem.type == StorageType.TYPE_LOCAL) { 
						// Recent local files open through mFileOperator.openFile, not a direct
						// intent.
						mFileOperator.openFile(new File(holder.strPath),0, holder.mimeType);
					} else if (getCurrentItem.type == StorageType.TYPE_CLOUD) {
						FihFile fihFile = new FihFile();
						fihFile.mID = holder.fID;
						fihFile.mPath = holder.strPath;
						fihFile.mSize = holder.size;
						fihFile.mAppID = holder.mAppID;
						((FileManagerMain) getActivity()).openCloudFile2(fihFile);
					}
				} else {
					throw new IllegalArgumentException("recent: get item is null!");
				}
			} else {
				Toast.makeText(getActivity(), R.string.fih_file_browser_error_file_not_exists_txt, Toast.LENGTH_SHORT).show();
			}
		}

	}

	// Leaves multi-select and clears the selection. A null strWhere fails the null check and goes
	// to state 2, and only an empty string returns to state 0.
	private void clearOptionStatus() {
		bMultiSelectMode = false;
		clearSelectedList();
		if ((strWhere != null && TextUtils.isEmpty(strWhere))) {
			mOptionMenuState = 0;
			Statistics.pageEnd(getActivity(), "file_select_view", 138);
			Statistics.pageStatistics(getActivity(), "file_list_photo_view", (short) 132);
		} else {
			mOptionMenuState = 2;
		}
	}

	private void showSignoutAlertDlg() {
		// The dialog is given mUpdateContentHandler and the code 8192.
		CommonAlertDlg.createMyAlertDlg(
				getActivity(),
				getString(R.string.sign_out),
				getString(R.string.cloudengine_confirm_sign_out_txt),
				mUpdateContentHandler, 8192);
	}

	// Puts bmp on the visible row whose holder path equals path. It does nothing when an argument
	// is null, when there is no view, when m_iMyViewState is not 0, or when the visible range
	// falls outside the item count.
	public void updateCloudThumbnail(String path, Bitmap bmp) {
		if (path == null || bmp == null) {
			return;
		}
		AbsListView absCustView = getMyView();
		if (absCustView == null) {
			return;
		}
		if (m_iMyViewState != 0) {
			return;
		}
		int iFirst = absCustView.getFirstVisiblePosition();
		int iLast = absCustView.getLastVisiblePosition();
		if (iFirst < 0 || iLast < 0 || iFirst >= absCustView.getCount()
				|| iLast >= absCustView.getCount()) {
			return;
		}

		int iMin = iFirst < iLast ? iFirst : iLast;
		int iMax = iFirst < iLast ? iLast : iFirst;
		
		View child = null;
		// i runs from iMax down to iMin, so child index iMax - i runs from 0 upward. Example:
		// first 10 and last 14 check children 0 to 4 in order. The loop stops at the first match.
		for (int i = iMax; i >= iMin; i--) {
			child = absCustView.getChildAt(iMax-i);
			ViewHolder holder = (ViewHolder) child.getTag();
			// Rows without a tag or path are skipped.
			if (holder == null || holder.strPath == null) {
				continue;
			}
			if (holder.strPath.equals(path)) {
				holder.image.setImageBitmap(bmp);
				break;
			}
		}
	}
	
	@Override
	public void doCancel() {
		super.doCancel();
		// Redraws so the rows drop their selection state after the superclass cancel.
		mAdapter.notifyDataSetChanged();
	}
	// Like doCancel, but also clears the filter and reloads before redrawing.
	public void doCancel2() {
		strWhere = "";
		super.doCancel();
		resetLoader();
		mAdapter.notifyDataSetChanged();
	}

	public void handleCloudAgentResponese(CloudAgentResponseType resType,
			int iStatus) {
		Log.d("florence", "CustomFragment handleCloudAgentResponese iStatus="
				+ iStatus);
		// Turns each response type into one or more handler message codes. Local sources skip the
		// list-refresh messages.
		switch ($SWITCH_TABLE$com$melrolia$cloudagent$CloudAgentResponseType()[resType.ordinal()]) {
		case 2:
			if (mDataSourceType != StorageType.TYPE_LOCAL) {
				mUpdateContentHandler
						.sendEmptyMessage(4102);
			}
			break;

		case 7: {
			mSkyDriveCommonHandler
					.sendEmptyMessage(261);
			mSkyDriveCommonHandler
					.sendEmptyMessage(8706);
			// Integer.parseInt throws NumberFormatException if the id found for "/0/" is not
			// numeric, and nothing here catches it.
			final int idRefreshPath = Integer.parseInt(CloudAgentUtils
					.getIdFromPath("/" + "0" + File.separator));
			// The activity is captured before the Runnable, so the background code does not call
			// getActivity later.
			final FileManagerMain fileManager = (FileManagerMain) getActivity();
			if (mDataSourceType == StorageType.TYPE_CLOUD) {
				// register the callback and refresh the cloud file list off the UI thread
				Runnable listFileRunnable = new Runnable() {
					@Override
					public void run() {
						try {
							// Registers the callback, then asks for a listing of idRefreshPath for
							// the current appid. Each call uses a new proxy, and a RemoteException
							// is only printed.
							new CloudServiceProxy(fileManager.getApplicationContext()).registerCallback(SpinnerList.getCurrentSpinnerItem().appid, ((FileManagerApp) fileManager.getApplication()).getCloudAgent2().mCloudCallback);
							new CloudServiceProxy(fileManager.getApplicationContext()).reqListFile(SpinnerList.getCurrentSpinnerItem().appid, idRefreshPath, false);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				};
				fileManager.executeCloudOP(listFileRunnable);
			}
			break;
		}

		case 8:
			mUpdateContentHandler.sendEmptyMessage(4097);
			break;

		case 17:
			((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
			// A status of 0 sends two messages, 8708 then 4102. Any other status sends only 8707.
			if (iStatus == 0) {
				mUpdateContentHandler
						.sendEmptyMessage(8708);
				mUpdateContentHandler
						.sendEmptyMessage(4102);
			} else {
				mUpdateContentHandler
						.sendEmptyMessage(8707);
			}
			break;

		case 18:
			if (((FileManagerApp) mActivity.getApplicationContext()).DEBUG) {
				Log.d("gengqiang", "handleCloudAgentResponese NEW_RES_TYPE_LISTFILES");
			}
			if (mDataSourceType != StorageType.TYPE_LOCAL) {
				mUpdateContentHandler
						.sendEmptyMessage(4102);
			}
			break;

		default:
			break;
		}
	}

	
	// On a new thread, turns the selected IDs into paths and asks for an upload into the numeric
	// folder toPath. 8709 is sent only after the request succeeds, while 7 is sent at the end
	// either way. A toPath that is not a number skips the upload but still sends 7.
	private void doCloudPaste(final String appid, final List<Long> selectedfilelist, final String toPath){
		new Thread() {
			@Override
			public void run() {
				try {
					ArrayList<String> fileListArray = DeleteDialog
							.getFilePathArrayFromID(getActivity(),
									selectedfilelist, m_iFragmentType);
					// Copies the list into the String[] that reqUploadMultiFiles needs.
					String[] fileLists = new String[fileListArray.size()];
					for (int i = 0; i < fileListArray.size(); i++) {
						fileLists[i] = fileListArray.get(i);
					}
					new CloudServiceProxy(getActivity().getApplicationContext()).reqUploadMultiFiles(appid, fileLists, Long.parseLong(toPath), true);
					mUpdateContentHandler.sendEmptyMessage(8709);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				mUpdateContentHandler.sendEmptyMessage(7);
			}
		}.start();
	}
	
	private void doNewPaste(Intent result, SpinnerListItem fromSpinnerItem, SpinnerListItem toSpinnerItem, List<Long> selectedFileList) {
		String toPath;
		// Case 2 copies, case 3 moves, case 4 uploads and case 5 downloads. Any other state shows
		// an illegal-operation toast.
		switch ($SWITCH_TABLE$com$melrolia$filemanager$data$CopyState()[mCopyState.ordinal()]) {
			case 2:
				// Other combinations of source and target types do nothing here.
				if (fromSpinnerItem.type == StorageType.TYPE_LOCAL && toSpinnerItem.type == StorageType.TYPE_LOCAL) {
					Uri uri = result.getParcelableExtra("DOWNLOAD_PATH");
					// With DOCUMENTFILE permission, the target is a DocumentFile tree built from
					// the URI. With FILE permission, it is the URI's plain path.
					if (Constants.mSdCardPermission == Constants.SdCardPermissionType.DOCUMENTFILE) {
						DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
						toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
						doLocalPaste(toPath, pickedDir, false, false, selectedFileList, mUpdateContentHandler);
					} else if (Constants.mSdCardPermission == Constants.SdCardPermissionType.FILE) {
						toPath = uri.getPath();
						doLocalPaste(toPath, false, selectedFileList, mUpdateContentHandler);
					}
				} else if (fromSpinnerItem.type == StorageType.TYPE_LOCAL && toSpinnerItem.type == StorageType.TYPE_CLOUD) {
					// The cloud target is a folder id read as a long. When the extra is missing,
					// it is 0.
					toPath = String.valueOf(result.getLongExtra("FETCH_FOLDER_FETCH_PATH_KEY2", 0L));
					doCloudPaste(toSpinnerItem.appid, selectedFileList, toPath);
				}
				break;
			case 3:
				// Every inner branch returns, so control never falls through into case 4, and the
				// final doCancel is skipped.
				switch ($SWITCH_TABLE$com$melrolia$filemanager$data$StorageType()[fromSpinnerItem.type.ordinal()]) {
					case 1: {
						Uri uri = result.getParcelableExtra("DOWNLOAD_PATH");
						if (uri != null) {
							if(Constants.mSdCardPermission == Constants.SdCardPermissionType.DOCUMENTFILE)
							{
								if(getActivity() != null)
								{
									toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
									DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(),uri);
									boolean isNeedDelSdCardFile = FileOperator.getIsNeedSdCardUri(fromSpinnerItem);
									// When moving, the flag from getIsNeedSdCardUri says whether
									// source files on the SD card also need deleting.
									doLocalPaste(toPath, pickedDir, isNeedDelSdCardFile, true, selectedFileList, mUpdateContentHandler);
								}
							}
							else if (Constants.mSdCardPermission == Constants.SdCardPermissionType.FILE) {
								toPath = uri.getPath();
								doLocalPaste(toPath, true, selectedFileList, mUpdateContentHandler);
							}
						} else {
							Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
						}
						clearOptionStatus();
						doCancel();
						return;
					}
					case 2:
						// String.valueOf of a long is never empty, so the move always runs, with
						// id 0 if the extra is missing.
						toPath = String.valueOf(result.getLongExtra("FETCH_FOLDER_FETCH_PATH_KEY2", 0L));
						Log.d("florence", "CustomFragment move toPath="+toPath);
						if(!TextUtils.isEmpty(toPath)){
							doMoveAsync2(toPath, fromSpinnerItem, selectedFileList);
							doCancel();
							return;
						}
						doCancel();
						doCancel();
						return;
					default:
						doCancel();
						doCancel();
						return;
				}
			case 4: {
				Uri uri = result.getParcelableExtra("DOWNLOAD_PATH");
				if(uri == null )
				{
					Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
					break;
				}
				// Removes a known content-URI prefix plus one separator character to get the
				// folder part. Example: "<prefix>/123" becomes "123". When no prefix matches, the
				// picked path extra is used, and an empty one cancels.
				String todir = uri.toString();
				String appid = result.getStringExtra("FETCH_FOLDER_APPID_KEY");
				if(!TextUtils.isEmpty(todir))
				{
					String tempUri = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI.toString();
					if (todir.startsWith(tempUri)) {
						todir = todir.substring(tempUri.length()+1);
					} else {
						tempUri = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI.toString();
						if (todir.startsWith(tempUri)) {
							todir = todir.substring(tempUri.length()+1);
						} else {
							tempUri = CloudStoreInfo.AccountContextInfoColumns.CLOUD_CONTENT_URI.toString();
							if(todir.startsWith(tempUri))
							{
								todir = todir.substring(tempUri.length()+1);
							}
							else
							{
								todir = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
								if(TextUtils.isEmpty(todir))
								{
									doCancel();						
									break;
								}
							}
						}
					}
					doUploadAsync(appid, todir, selectedFileList);
				}else
				{
					doCancel();				
				}
				break;
			}
			// Downloads to the picked URI's path. For favorite or recent sources, the matching
			// spinner item is then set again.
			case 5: {
				Uri uri = result.getParcelableExtra("DOWNLOAD_PATH");
				toPath = uri.getPath();
				doDownloadAsync(toPath, fromSpinnerItem, selectedFileList);
				
				if (mDataSourceType == StorageType.TYPE_FAVORITE) {
					Utils.setSpinnerFavoriteItem();
				} else if (mDataSourceType == StorageType.TYPE_RECENT) {
					Utils.setSpinnerRecentItem();
				}
				doCancel();
				break;
			}
			default:
				ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
				doCancel();
				break;
		}
		// Runs after every break, so most paths call doCancel more than once, each time also
		// redrawing the list.
		doCancel();
	}
}
