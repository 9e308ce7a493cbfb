/*
 * Handles the options-menu actions of a photo list screen built on CustomFragment.
 * myOptionsItemSelected first refreshes the single-selection state (mCurHolder and mContextFile)
 * when exactly one item is checked. It then dispatches on the menu item id to a statistics event
 * and an action: cancel, about, refresh, sort, search, copy, move, upload, download, delete,
 * share, favorites, wallpaper, shortcut, share link, compress, rename or details. Most actions
 * branch on mDataSourceType. Local items act on files directly, and cloud items go through
 * choosers or dialogs. Favorite and recent items are first resolved to their backing spinner item
 * with Utils.getCurrentItem and then take the local or cloud path. Transfer actions record their
 * kind in mCopyState before a destination is picked.
 */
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

/**
 * Suppresses lint warnings about handler leaks and newer API use for the whole class, so the
 * members below keep per-selection state between menu calls.
 */
@SuppressLint({"HandlerLeak", "NewApi"})
public class PhotoFragment extends CustomFragment {

	// Page id sent with some statistics events, while other events send
	// Statistics.fihPageType[m_iFragmentType] instead.
	private short fihpageid;

	// Only used to notify a data change after the search results are left.
	private CustomAdapter mAdapter;
	// File of the single checked item, rebuilt on each menu call when exactly one item is checked;
	// otherwise it keeps the value from the last single selection, or the empty path before any.
	private File mContextFile = new File("");
	// Index of the current sort entry, passed to SortDialog as the preselected choice; the start
	// value 2 selects the third entry, the last-modified label, in both item arrays.
	private int m_iSortType = 2;

	// Holder filled by getHolderFromUri for the single checked item; share, wallpaper, shortcut,
	// share link, rename and detail read their path, mime type, ids and favorite or recent keys
	// from it.
	private CustomFragment.ViewHolder mCurHolder = null;
	private String mAppID = "";

	// Which transfer the next destination pick serves (COPY, MOVE, UPLOAD or DOWNLOAD); it is set
	// before selectPath or the upload picker runs, so the result side can tell the operations
	// apart.
	private CopyState mCopyState = CopyState.NORMAL;

	// Created lazily on the first refused delete or rename and reused afterwards, so repeated
	// refusals show the same toast object.
	private Toast mNoPermissionToast  = null;

	// Always returns false, even for handled items; every handled branch ends in break rather than
	// returning early.
	public boolean myOptionsItemSelected(MenuItem item) {
		Log.d("florence", "myOptionsItemSelected item.getItemId()=" + item.getItemId());

		// Seeds the holder with storage type, app id and file id, so getHolderFromUri can fill in
		// the rest from the item's content Uri.
		CustomFragment.ViewHolder holder = new CustomFragment.ViewHolder();
		holder.type = mDataSourceType;
		holder.mAppID = SpinnerList.getCurrentSpinnerItem().appid;
		// Only a selection of exactly one item refreshes mCurHolder and mContextFile; with zero or
		// several items checked, the later branches see the values from an earlier call.
		if (mCheckedItems != null && mCheckedItems.size() == 1) {
			holder.fileID = mCheckedItems.get(0);
			// Appends the id as a path segment to the query Uri, e.g. id 42 gives the base Uri
			// followed by "/42", which addresses that single row.
			Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI,
					Long.toString(mCheckedItems.get(0)));
			mCurHolder = getHolderFromUri(holder, currentUri,
					m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
			mContextFile = new File(getAbsolutePathFromUri(currentUri));
		}
		switch (item.getItemId()) {
		// Home and cancel share one branch: the selection is left, the end of the selection page
		// is recorded, and the page for the current fragment type is recorded again.
		case android.R.id.home:
		case R.id.menu_cancel:
			doCancel();
			Statistics.pageEnd(getActivity(),
					"file_select_view", 138);
			Statistics.pageStatistics(getActivity(),
					CustomType[m_iFragmentType],
					Statistics.fihPageType[m_iFragmentType]);
			break;

		case R.id.about:
			EventID = "about_button";
			fiheventid = 1010;
			Statistics.eventStatistics(getActivity(),
					EventID, fihpageid, fiheventid);

			Intent about = new Intent();
			if (CDAUtils.isFihPhone()) {
				about.setClass(getActivity(), About.class);
				startActivity(about);
			} else {
				about.setClass(getActivity(),
						AboutForNonFocusPhone.class);
				startActivity(about);
			}
			break;
		case R.id.refresh:
			EventID = "refresh_button";
			fiheventid = 106;
			Statistics.eventStatistics(getActivity(),
					EventID, fihpageid, fiheventid);
			resetLoader();
			break;
		case R.id.sign_out:
			// Skips the sign-out dialog when the platform reports that the UI is being driven by
			// the monkey test tool.
			if (!ActivityManager.isUserAMonkey()) {
				showSignoutAlertDlg();
			}
			break;
		case R.id.cloudbtn:
			EventID = "cloud_storage_account_button";
			fiheventid = 1011;
			Statistics.eventStatistics(getActivity(),
					EventID, Statistics.fihPageType[m_iFragmentType],
					fiheventid);
			// Opens the account list through an implicit intent action rather than a class
			// reference.
			startActivity(new Intent("com.melrolia.cloudagent2.ACCOUNT_LIST"));

			break;
			
		case R.id.viewmode_switch:
			EventID = "view_switch_button";
			fiheventid = 103;
			Statistics.eventStatistics(getActivity(),
					EventID, Statistics.fihPageType[m_iFragmentType],
					fiheventid);
			switchViewMode(item);
			break;
			
		case R.id.select_item:
			// Enters multi-select mode; state 1 is pushed to the adapter so item views change, and
			// the menu is rebuilt afterwards by changeMenuState.
			bMultiSelectMode = true;
			// 1: multi-select menu state
			mOptionMenuState = 1;
			((CustomAdapter) mCustView.getAdapter())
					.setOptionMenuState(mOptionMenuState);

			// The activity can be null when the fragment is detached, so the selection count text
			// is only updated when it is present.
			if (getActivity() != null) {
				((FileManagerMain) getActivity())
						.updateSelectionText(mCheckedItems.size());
			}
			
			changeMenuState();
			

			break;

		case R.id.sort_img:
			EventID = "sorting_switch_button";
			fiheventid = 105;
			Statistics.eventStatistics(getActivity(),
					EventID, Statistics.fihPageType[m_iFragmentType],
					fiheventid);
			// Returns the menu to the normal state 0 before the sort dialog opens.
			mOptionMenuState = 0;

			String items[];
			// Fragment type 5 offers only name, size and last-modified sorting, so the valid
			// indexes are 0 to 2; other types add type sorting at index 3. mSortHandler receives
			// the user's choice.
			if (m_iFragmentType == 5) {
				items = new String[3];
				items[0] = getString(R.string.fih_file_browser_sort_name_menu_txt);
				items[1] = getString(R.string.fih_file_browser_sort_size_menu_txt);
				items[2] = getString(R.string.sort_lastmodify);
			} else {
				items = new String[4];
				items[0] = getString(R.string.fih_file_browser_sort_name_menu_txt);
				items[1] = getString(R.string.fih_file_browser_sort_size_menu_txt);
				items[2] = getString(R.string.sort_lastmodify);
				items[3] = getString(R.string.fih_file_browser_sort_type_menu_txt);
			}
			SortDialog sortDialog = new SortDialog(mActivity);
			sortDialog.addSortDialog(getString(R.string.sort_label),
					items, m_iSortType, mSortHandler);
			break;

		case R.id.search:
			EventID = "search_button";
			fiheventid = 107;
			Statistics.eventStatistics(getActivity(),
					EventID, Statistics.fihPageType[m_iFragmentType],
					fiheventid);
			Intent searchFilter = new Intent(
					getActivity().getApplicationContext(),
					FileSearchFilter.class);
			// Tells the search filter whether the current storage is cloud, so it can adapt its
			// options.
			searchFilter.putExtra("SPINNER_CURRENT_ITEM_ISCLOUD", 
					SpinnerList.getCurrentSpinnerItemType() 
					== StorageType.TYPE_CLOUD);
			searchFilter.putExtra("IS_FROM_CUSTOMFRAGMENT", true);			
			// The result comes back to onActivityResult under request code 8711.
			startActivityForResult(searchFilter, 8711);
			Log.d("florence", "myOptionsItemSelected search");
			break;
		case R.id.show_hide:
			EventID = "show_hidden_files_button";
			fiheventid = 108;
			Statistics.eventStatistics(getActivity(),
					EventID, fihpageid, fiheventid);
			doShowHide();

			break;
		case R.id.btn_search_back:
			// Leaving search mode clears the strWhere filter and reloads, then drops the
			// selection, rebuilds the options menu and refreshes the adapter.
			mOptionMenuState = 0;
			strWhere = "";
			resetLoader();
			doCancel();
			getActivity().invalidateOptionsMenu();
			mAdapter.notifyDataSetChanged();
			break;
		case R.id.copy:
			// Statistics are logged only in multi-select state 1; a single-item copy is not
			// counted.
			if (mOptionMenuState == 1) {
				EventID = "multi_files_copy_button";
				fiheventid = 1035;
				Statistics.eventStatistics(getActivity(),
						EventID, Statistics.fihPageType[m_iFragmentType],
						fiheventid);
			}
			mCopyState = CopyState.COPY;
			selectPath(1, 1);	
			break;
		case R.id.move:
			if (mOptionMenuState == 1) {
				EventID = "multi_files_move_button";
				fiheventid = 1036;
				Statistics.eventStatistics(getActivity(),
						EventID, Statistics.fihPageType[m_iFragmentType],
						fiheventid);
			}
			// Favorite and recent items first call their own setCusSpinner variant before the
			// destination is chosen.
			if (mDataSourceType == StorageType.TYPE_FAVORITE) {
				setCusSpinnerCurFileItem();
			} else if (mDataSourceType == StorageType.TYPE_RECENT) {
				setCusSpinnerCurRecentFileItem();
			}
			mCopyState = CopyState.MOVE;
			// The first selectPath argument is 1 for local storage and 32 for cloud; for other
			// spinner types no picker opens, although mCopyState is already MOVE.
			switch(SpinnerList.getCurrentSpinnerItemType()){
			case TYPE_LOCAL:{
				selectPath(1, 2);
				break;
				}
			case TYPE_CLOUD:{
				selectPath(32, 2);
				break;
				}
			}
					
			break;

		case R.id.share:
			EventID = "multi_files_share_button";
			fiheventid = 1039;
			Statistics.eventStatistics(getActivity(),
					EventID, fihpageid, fiheventid);
			// Sharing several items resolves their ids to paths through
			// DeleteDialog.getFilePathArrayFromID; a single item is sent as one file. Favorite and
			// recent lists use getFavoriteIDList or getRecentIDList instead of mCheckedItems, and
			// cloud items send nothing here.
			if (mCheckedItems != null) {
				if(mDataSourceType == StorageType.TYPE_LOCAL){
					if (mCheckedItems.size() > 1) {
					ArrayList<String> fileListArray = 
							DeleteDialog.getFilePathArrayFromID(getActivity(),
							mCheckedItems, m_iFragmentType);
					mFileOperator.sendFile(fileListArray, this);
					} else {
						mFileOperator.sendFile(mContextFile,
								mCurHolder.mimeType, this);
					}
				}else if(mDataSourceType == StorageType.TYPE_FAVORITE){
					if (mCheckedItems.size() > 1) {
						ArrayList<String> fileListArray = DeleteDialog
								.getFilePathArrayFromID(getActivity(),
										getFavoriteIDList(),
										m_iFragmentType);
						mFileOperator.sendFile(fileListArray, this);
					}else {
						File file = new File(mCurHolder.strPath);
						mFileOperator
								.sendFile(file, mCurHolder.mimeType,
										this);
					}
				}else if(mDataSourceType == StorageType.TYPE_RECENT){
					if (mCheckedItems.size() > 1) {
						ArrayList<String> fileListArray = DeleteDialog
								.getFilePathArrayFromID(getActivity(),
										getRecentIDList(),
										m_iFragmentType);
						mFileOperator.sendFile(fileListArray, this);
					}else {
						File file = new File(mCurHolder.strPath);
						mFileOperator
								.sendFile(file, mCurHolder.mimeType,
										this);
					}
				}				
			}
			break;

		case R.id.upload:
			if (mOptionMenuState == 1) {
				EventID = "multi_files_upload_button";
				fiheventid = 1040;
				Statistics.eventStatistics(getActivity(),
						EventID, Statistics.fihPageType[m_iFragmentType],
						fiheventid);
			}
			// Upload needs a network connection; without one only a toast appears, and mCopyState
			// keeps its earlier value.
			if (!Utils.isNetworkConnected(getActivity())) {
				ToastUtil.showToast(getActivity(), R.string.no_network_connection);
			}else{
				// FileManagerMain picks the upload target and reports back through
				// mUpdateContentHandler.
				mCopyState = CopyState.UPLOAD;
				((FileManagerMain) getActivity())
					.selectDataSourceUpload(mUpdateContentHandler);
			}
			break;

		case R.id.download:
			if (mOptionMenuState == 1) {
				EventID = "multi_files_download_button";
				fiheventid = 1041;
				Statistics.eventStatistics(getActivity(),
						EventID, Statistics.fihPageType[m_iFragmentType],
						fiheventid);
			}
			mCopyState = CopyState.DOWNLOAD;
			selectPath(1, 4);
			break;

		case R.id.delete:
			// Copies the selected ids, so the list handed to the delete path is not affected by
			// the selection update made afterwards in onItemSelectedChange.
			final ArrayList<Long> IDList = new ArrayList<Long>(getSelectedList());
			if (mOptionMenuState == 1) {
				EventID = "multi_files_delete_button";
				fiheventid = 1037;
				Statistics.eventStatistics(getActivity(),
						EventID, Statistics.fihPageType[m_iFragmentType],
						fiheventid);
			}

			// Local deletes check SD card access. With permission, the items are deleted. On the
			// removable-card case from getIsFihPhoneAndCarryKitKat, the user only sees a toast.
			// Otherwise the user is asked to grant card access, with request code 8713. Every
			// non-local type goes to the cloud delete dialog.
			if (StorageType.TYPE_LOCAL == mDataSourceType) {

				if (getActivity() != null) {
					if (FileOperator.getSdCardPermission(getActivity(), SpinnerList.getCurrentSpinnerItem().root)) {
						doDelete(IDList);
					}
					else if (FileOperator.getIsFihPhoneAndCarryKitKat() && SpinnerList.getCurrentSpinnerItem().isRemovable) {
						if (mNoPermissionToast == null) {
							mNoPermissionToast  = Toast.makeText(getActivity(), R.string.fih_file_browser_error_operation_sdcard,
									Toast.LENGTH_LONG);
						}
						
						mNoPermissionToast.show();
					}
					else {
						final DeleteDialog deleteDialog = new DeleteDialog();
						deleteDialog.getSdCardUriDialog(mActivity, this,
								8713);
					}
				}

			} else
				showCloudDeleteDlg(IDList);

			// Refreshes the selection-dependent UI after the delete has started or been refused.
			onItemSelectedChange();				
			
			break;

		case R.id.select_all:
			selectAll();
			break;

		case R.id.add_to_my_favorite:
			SpinnerListItem getCurrentItem;
			// For recent lists the storage is resolved from the first checked holder only, so
			// every checked item is added under that one storage item.
			if (mDataSourceType == StorageType.TYPE_RECENT) {
				CustomFragment.ViewHolder viewHolder = mCheckItemViewHolderList.get(0);
				getCurrentItem = Utils.getCurrentItem(viewHolder.fType,
						viewHolder.fName);
			} else {
				getCurrentItem = SpinnerList.getCurrentSpinnerItem();
			}

			if (getCurrentItem != null) {
				// The checked holders are snapshotted for the background thread, so later changes
				// to mCheckItemViewHolderList do not reach it.
				final ArrayList<CustomFragment.ViewHolder> holderlist = new ArrayList<CustomFragment.ViewHolder>(mCheckItemViewHolderList);
				if (mFileOperator != null) {
					mFileOperator.FavoriteOpeCusAddThread(holderlist,
							getCurrentItem, getActivity(),
							mUpdateContentHandler);
				}
			}
			doCancel();
			break;

		case R.id.remove_from_my_favorite:
			SpinnerListItem curitem = SpinnerList.getCurrentSpinnerItem();
			final ArrayList<CustomFragment.ViewHolder> holderlist = new ArrayList<CustomFragment.ViewHolder>(mCheckItemViewHolderList);
			if (mFileOperator != null) {
				mFileOperator.FavoriteOpeCusRemoveThread(holderlist,
						curitem, getActivity(),
						mUpdateContentHandler);
			}
			doCancel();
			break;
		case R.id.set_wallpaper:

			// Cancels the selection first; the branches below rely on mCurHolder, which was
			// already captured at the top of the method.
			doCancel();
			if (mDataSourceType == StorageType.TYPE_LOCAL) {
				EventID = "file_set_as_button";
				fiheventid = 1046;
				Statistics.eventStatistics(getActivity(),
						EventID, Statistics.fihPageType[m_iFragmentType],
						fiheventid);
				Intent i = new Intent(Intent.ACTION_ATTACH_DATA);

				i.setDataAndType(mCurHolder.uri, "image/*");
				i.putExtra("mimeType", "image/*");
				startActivityForResult(
						Intent.createChooser(i,
								getText(R.string.fih_file_browser_set_image_txt)),
						8725);
			} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
				EventID = "file_set_as_button";
				fiheventid = 1046;
				Statistics.eventStatistics(getActivity(),
						EventID, Statistics.fihPageType[m_iFragmentType],
						fiheventid);
				if (Utils.isNetworkConnected(getActivity())) {
					// Cloud images are described by a FihFile with id, path, size and app id, and
					// createMyChooser builds a dialog around it; this needs a network connection,
					// otherwise a short toast is shown.
					FihFile setwallpaperf = new FihFile();
					setwallpaperf.mID = mCurHolder.fileID;
					setwallpaperf.mPath = mCurHolder.strPath;
					setwallpaperf.mSize = mCurHolder.size;
					setwallpaperf.mAppID = mCurHolder.mAppID;

					Intent mainIntent = new Intent();
					mainIntent.setType(mCurHolder.mimeType);
					mainIntent.setAction(Intent.ACTION_ATTACH_DATA);
					mainIntent.putExtra("mimeType", "image/*");
					chooser_cloud = createMyChooser(SpinnerList.getCurrentSpinnerItem(),
							mainIntent, R.string.fih_file_browser_set_image_txt,
							setwallpaperf);
					chooser_cloud.show();

				} else {
					Toast.makeText(
							getActivity().getApplicationContext(),
							R.string.no_network_connection,
							Toast.LENGTH_SHORT).show();
				}
			} else if (mDataSourceType == StorageType.TYPE_FAVORITE || mDataSourceType == StorageType.TYPE_RECENT) {
				SpinnerListItem spitem;
				// Favorite and recent entries are resolved to their backing storage; the cloud
				// path then uses fID rather than fileID as the file id.
				spitem = Utils.getCurrentItem(mCurHolder.fType,
						mCurHolder.fName);
				if (spitem.type == StorageType.TYPE_LOCAL) {
					Intent i = new Intent(Intent.ACTION_ATTACH_DATA);

					i.setDataAndType(mCurHolder.uri, "image/*");
					i.putExtra("mimeType", "image/*");
					startActivityForResult(
							Intent.createChooser(i,
									getText(R.string.fih_file_browser_set_image_txt)),
							8725);
				} else if (spitem.type == StorageType.TYPE_CLOUD) {
					if (Utils.isNetworkConnected(getActivity())) {
						FihFile setwallpaperf = new FihFile();
						setwallpaperf.mID = mCurHolder.fID;
						setwallpaperf.mPath = mCurHolder.strPath;
						setwallpaperf.mSize = mCurHolder.size;
						setwallpaperf.mAppID = mCurHolder.mAppID;
						Intent mainIntent = new Intent();
						mainIntent.setType(mCurHolder.mimeType);
						mainIntent.setAction(Intent.ACTION_ATTACH_DATA);
						mainIntent.putExtra("mimeType", "image/*");
						chooser_cloud = createMyChooser(spitem, mainIntent,
								R.string.fih_file_browser_set_image_txt,
								setwallpaperf);
						chooser_cloud.show();

					} else {
						Toast.makeText(
								getActivity().getApplicationContext(),
								R.string.no_network_connection,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
		case R.id.shortcut:
			EventID = "file_shortcut_button";
			fiheventid = 1026;
			Statistics.eventStatistics(getActivity(), EventID,
					fihpageid, fiheventid);
			SpinnerListItem getItem;
			// The success toast is shown before the lookups, so it also appears when the backing
			// item cannot be resolved and no shortcut is added.
			ToastUtil.showToast(mActivity, R.string.fih_file_Add_shortcut_success);
			if (mDataSourceType == StorageType.TYPE_FAVORITE) {
				getItem = Utils.getCurrentItem(mCurHolder.fType,
						mCurHolder.fName);
				if (getItem != null) {
					addShortcut(getItem, mContextFile, mCurHolder);
				} else
					Log.d("myfavorite", "myfavorite state exception!");
			} else if (mDataSourceType == StorageType.TYPE_RECENT) {
				getItem = Utils.getCurrentItem(mCurHolder.fType,
						mCurHolder.fName);
				if (getItem != null) {
					addShortcut(getItem, mContextFile, mCurHolder);
				} else
					Log.d("recent", "recent state exception!");
			} else
				addShortcut(SpinnerList.getCurrentSpinnerItem(), mContextFile,
						mCurHolder);
			ScoringMech.finishTask(0, 0x01);
			break;

		case R.id.sharelink:
			// The wait dialog opens for every case, but a link is only requested for cloud items
			// or for favorite and recent entries backed by cloud storage.
			showWaitDialog();
			if (mDataSourceType == StorageType.TYPE_CLOUD)
				doCusShareLink(SpinnerList.getCurrentSpinnerItem(),
						mCurHolder.fileID);
			else if (mDataSourceType == StorageType.TYPE_FAVORITE || mDataSourceType == StorageType.TYPE_RECENT) {
				SpinnerListItem getitem;
				getitem = Utils.getCurrentItem(mCurHolder.fType,
						mCurHolder.fName);
				if (getitem != null && getitem.type == StorageType.TYPE_CLOUD) {
					doCusShareLink(getitem, mCurHolder.fID);
				}
			}
			doCancel();
			break;
		case R.id.compress:
			if (mOptionMenuState == 1) {
				EventID = "multi_files_compress_button";
				fiheventid = 1038;
				Statistics.eventStatistics(getActivity(),
						EventID, fihpageid, fiheventid);
			}
			{
				// Gathers the path of every checked holder; with nothing checked, doZip receives
				// an empty list.
				ArrayList<String> selectedFileList = new ArrayList<String>();
				if (mCheckItemViewHolderList != null
						&& mCheckItemViewHolderList.size() > 0) {
					for (int i = 0; i < mCheckItemViewHolderList.size(); i++) {
						selectedFileList
								.add(mCheckItemViewHolderList.get(i).strPath);
					}
				}
				doZip(selectedFileList);
			}
			break;
		case R.id.rename:
			EventID = "file_rename_button";
			fiheventid = 1030;
			Statistics.eventStatistics(getActivity(), EventID,
					fihpageid, fiheventid);

			// Local renames use the same three-way card-permission rule as delete, with request
			// code 8715. Cloud renames open CreateFolderDialog in rename mode, with the current
			// name and a directory flag.
			SpinnerListItem spitem = SpinnerList.getCurrentSpinnerItem();
			if (spitem.type == StorageType.TYPE_LOCAL) {
				if (getActivity() != null) {
					if (FileOperator.getSdCardPermission(getActivity(), SpinnerList.getCurrentSpinnerItem().root)) {
						doRename(getActivity(), mCurHolder,
								mSkyDriveCommonHandler, spitem);
					}
					else if (FileOperator.getIsFihPhoneAndCarryKitKat() && SpinnerList.getCurrentSpinnerItem().isRemovable) {
						if (mNoPermissionToast == null) {
							mNoPermissionToast  = Toast.makeText(getActivity(), R.string.fih_file_browser_error_operation_sdcard,
									Toast.LENGTH_LONG);
						}
						
						mNoPermissionToast.show();
					}
					else {
						final DeleteDialog deleteDialog = new DeleteDialog();
						deleteDialog.getSdCardUriDialog(mActivity, this,
								8715);
					}
				}
			} else if (spitem.type == StorageType.TYPE_CLOUD) {
				new CreateFolderDialog(
						mActivity, mSkyDriveCommonHandler,
						com.melrolia.netstorage.Constants.NEWFOLDER_RENAME,
						mContextFile.getName(), mContextFile.isDirectory());
			} else if (spitem.type == StorageType.TYPE_FAVORITE || spitem.type == StorageType.TYPE_RECENT) {
				// For favorite and recent lists spitem is replaced by the backing storage item,
				// and the same local or cloud rules then apply to it; a null lookup does nothing.
				spitem = Utils.getCurrentItem(mCurHolder.fType,
						mCurHolder.fName);
				if (spitem != null) {
					if (spitem.type == StorageType.TYPE_LOCAL) {
						if (getActivity() != null) {
							if (FileOperator.getSdCardPermission(getActivity(), spitem.root)) {
								doRename(getActivity(), mCurHolder,
										mSkyDriveCommonHandler, spitem);
							}
							else if (FileOperator.getIsFihPhoneAndCarryKitKat() && spitem.isRemovable) {
								if (mNoPermissionToast == null) {
									mNoPermissionToast  = Toast.makeText(getActivity(), R.string.fih_file_browser_error_operation_sdcard,
											Toast.LENGTH_LONG);
								}
								
								mNoPermissionToast.show();
							}
							else {
								final DeleteDialog deleteDialog = new DeleteDialog();
								deleteDialog.getSdCardUriDialog(mActivity,
										this, 8715);
							}
						}
					} else if (spitem.type == StorageType.TYPE_CLOUD) {
						new CreateFolderDialog(
								mActivity, mSkyDriveCommonHandler,
								com.melrolia.netstorage.Constants.NEWFOLDER_RENAME,
								mContextFile.getName(),
								mContextFile.isDirectory());
					}
				}
			}

			break;
		case R.id.detail:
			EventID = "file_details_button";
			fiheventid = 1034;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			ScoringMech.finishTask(0, 0x01);

			// Local details read the file directly. Cloud details are built from the holder's
			// stored fields as a FolderInfo of File_Type, then wrapped in a FihFile.
			if (mDataSourceType == StorageType.TYPE_LOCAL) {

				mFileOperator.getDetails(mContextFile, mCurHolder.mimeType);

			} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
				FolderInfo itemInfo = new FolderInfo();

				itemInfo.size = mCurHolder.size;
				itemInfo.strLastModifyTime = mCurHolder.strDate;
				itemInfo.strFullPathName = mCurHolder.strPath;
				itemInfo.type = FolderInfo.CloudFileType.File_Type;
				itemInfo.name = mCurHolder.strName;
				itemInfo.mimetype = mCurHolder.mimeType;
				FihFile fihFile = new FihFile(itemInfo);

				mFileOperator.getCloudFileDetail(fihFile);

			} else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
				// When fIsExists is 1 the backing storage decides between the local and cloud
				// detail paths. Otherwise the details come only from the stored holder fields
				// through getFavoriteNoExistsDetail. The favorite keys go into mFavoriteType and
				// mFavoriteName.
				if (mCurHolder.fIsExists == 1) {
					SpinnerListItem favoriteItem = Utils
							.getCurrentItem(mCurHolder.fType,
									mCurHolder.fName);
					if (favoriteItem != null) {
						if (favoriteItem.type == StorageType.TYPE_LOCAL) {
							File file = new File(mCurHolder.strPath);
							mFileOperator.getDetails(file,
									mCurHolder.mimeType);
						} else if (favoriteItem.type == StorageType.TYPE_CLOUD) {
							FolderInfo itemInfo = new FolderInfo();

							itemInfo.size = mCurHolder.size;
							itemInfo.strLastModifyTime = mCurHolder.strDate;
							itemInfo.strFullPathName = mCurHolder.strPath;
							itemInfo.type = FolderInfo.CloudFileType.File_Type;
							itemInfo.name = mCurHolder.strName;
							itemInfo.mimetype = mCurHolder.mimeType;
							FihFile fihFile = new FihFile(itemInfo);
							fihFile.mCustFileColumns.mFavoriteType = mCurHolder.fType;
							fihFile.mCustFileColumns.mFavoriteName = mCurHolder.fName;

							mFileOperator.getCloudFileDetail(fihFile);
						}
					}
				} else {
					FolderInfo itemInfo = new FolderInfo();

					itemInfo.size = mCurHolder.size;
					itemInfo.strLastModifyTime = mCurHolder.strDate;
					itemInfo.strFullPathName = mCurHolder.strPath;
					itemInfo.type = FolderInfo.CloudFileType.File_Type;
					itemInfo.name = mCurHolder.strName;
					itemInfo.mimetype = mCurHolder.mimeType;
					FihFile fihFile = new FihFile(itemInfo);
					fihFile.mCustFileColumns.mFavoriteType = mCurHolder.fType;
					fihFile.mCustFileColumns.mFavoriteName = mCurHolder.fName;

					mFileOperator.getFavoriteNoExistsDetail(fihFile);
				}
			} else if (mDataSourceType == StorageType.TYPE_RECENT) {
				// Mirrors the favorite branch, but stores the keys in mRecentType and mRecentName
				// and uses getRecentNoExistsDetail for entries whose file no longer exists.
				if (mCurHolder.fIsExists == 1) {
					SpinnerListItem favoriteItem = Utils
							.getCurrentItem(mCurHolder.fType,
									mCurHolder.fName);
					if (favoriteItem != null) {
						if (favoriteItem.type == StorageType.TYPE_LOCAL) {
							File file = new File(mCurHolder.strPath);
							mFileOperator.getDetails(file,
									mCurHolder.mimeType);
						} else if (favoriteItem.type == StorageType.TYPE_CLOUD) {
							FolderInfo itemInfo = new FolderInfo();

							itemInfo.size = mCurHolder.size;
							itemInfo.strLastModifyTime = mCurHolder.strDate;
							itemInfo.strFullPathName = mCurHolder.strPath;
							itemInfo.type = FolderInfo.CloudFileType.File_Type;
							itemInfo.name = mCurHolder.strName;
							itemInfo.mimetype = mCurHolder.mimeType;
							FihFile fihFile = new FihFile(itemInfo);
							fihFile.mCustFileColumns.mRecentType = mCurHolder.fType;
							fihFile.mCustFileColumns.mRecentName = mCurHolder.fName;

							mFileOperator.getCloudFileDetail(fihFile);
						}
					}
				} else {
					FolderInfo itemInfo = new FolderInfo();

					itemInfo.size = mCurHolder.size;
					itemInfo.strLastModifyTime = mCurHolder.strDate;
					itemInfo.strFullPathName = mCurHolder.strPath;
					itemInfo.type = FolderInfo.CloudFileType.File_Type;
					itemInfo.name = mCurHolder.strName;
					itemInfo.mimetype = mCurHolder.mimeType;
					FihFile fihFile = new FihFile(itemInfo);
					fihFile.mCustFileColumns.mRecentType = mCurHolder.fType;
					fihFile.mCustFileColumns.mRecentName = mCurHolder.fName;

					mFileOperator.getRecentNoExistsDetail(fihFile);
				}
			}
			// The selection is cleared only after the detail request, because that request reads
			// mCurHolder and mContextFile.
			doCancel();
			break;
		default:
			
			break;
		}	
		return false;
	}
}
