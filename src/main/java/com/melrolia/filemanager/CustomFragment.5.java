package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.melrolia.cloudagent.CloudAgentManager;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.lanclient.LanDeviceUtil;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class CustomFragment extends Fragment {
	private AbsListView mCustView;

	private int mViewMode = 1;

	private int m_iFragmentType;

	private int m_iSortType = 2;

	private FileOperator mFileOperator;

	private String m_strQuery_DISPLAY_NAME;
	private String m_strQuery_MIME_TYPE;
	private String m_strQuery_MODIFY_DATE;
	private String m_strQuery_SIZE;

	private String m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";
	private String m_strViewModeKey = "FRAGMENT_IMAGE_VIEWMODE_KEY";
	// Static, so the search clause is shared by every CustomFragment instance and outlives any
	// single fragment. An empty string means no search is active.
	private static String strWhere = "";
	private String strOrder = "";
	private String strStorageSrc = "";

	private SharedPreferences mSharedPFS = null;

	// 0: normal, 1: multi-select, 2: search result
	private static int mOptionMenuState = 0;

	private ProgressDialog mFileLoaderPrgDialog;

	private int m_iMyViewState = 0;
	
	public static class ViewHolder {
		public String mAppID;
		public ImageView image;
		public TextView title;
		public ImageView menuKey;
		public LinearLayout linear;
		public long fileID;
		public String strPath;
		public int size;
		public String mimeType;
		public String strName;
		public long songID;
		public String strDate;
		public StorageType type;
		public int position;
		public CheckBox check;
		public CheckBox checkBox;
		public Uri uri;
	}

	private Activity mActivity;

	private SpinnerListItem mCurSpinnerListItem = null;

	private boolean bMultiSelectMode;
	private short fiheventid;
	private short fihpageid;
	private StorageType mDataSourceType = StorageType.TYPE_LOCAL;

	private CustomAdapter mAdapter;
	private ListView mListView;
	private GridView mGridView;

	// for statistics
	private String[] CustomType = {
	    "file_list_all_view",
	    "file_list_photo_view",
	    "file_list_video_view",
	    "file_list_audio_view",
	    "file_list_apk_view" };

	private CopyState mCopyState = CopyState.NORMAL;

	private Toast mNoPermissionToast = null;

	private String EventID = null;

	public boolean myOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
			case R.id.cancel:
				doCancel();
				Statistics.pageEnd(getActivity(), "file_select_view", (short) 138);
				Statistics.pageStatistics(getActivity(), CustomType[m_iFragmentType],
				        Statistics.fihPageType[m_iFragmentType]);
				break;
			case R.id.cloudbtn:
				EventID = "cloud_storage_account_button";
				fiheventid = 1011;
				Statistics.eventStatistics(getActivity(), EventID,
				        Statistics.fihPageType[m_iFragmentType], fiheventid);
				Intent intent = new Intent(
				        "com.melrolia.cloudagent2.ACCOUNT_LIST");
				startActivity(intent);
				break;
			case R.id.sign_out:
				// The sign-out confirmation is not shown during automated monkey runs, so those
				// runs cannot log the account out.
				if (!ActivityManager.isUserAMonkey()) {
					showSignoutAlertDlg();
				}
				break;
			case R.id.select_mode:
			case R.id.select_all:
				doSelectAll();
				break;
			case R.id.viewmode_switch:
				EventID = "view_switch_button";
				fiheventid = 103;
				Statistics.eventStatistics(getActivity(), EventID,
				        Statistics.fihPageType[m_iFragmentType], fiheventid);
				switchViewMode(item);
				break;
			case R.id.sort_img:
				EventID = "sorting_switch_button";
				fiheventid = 105;
				Statistics.eventStatistics(getActivity(), EventID,
				        Statistics.fihPageType[m_iFragmentType], fiheventid);

				mOptionMenuState = 0;

				String[] items = null;
				// Fragment type 4 offers only three sort choices, so index 3 (type) cannot be
				// picked there.
				if (m_iFragmentType == 4) {
					items = new String[] {
					        getString(R.string.fih_file_browser_sort_name_menu_txt),
					        getString(R.string.fih_file_browser_sort_size_menu_txt),
					        getString(R.string.sort_lastmodify) };

				} else {
					items = new String[] {
					        getString(R.string.fih_file_browser_sort_name_menu_txt),
					        getString(R.string.fih_file_browser_sort_size_menu_txt),
					        getString(R.string.sort_lastmodify),
					        getString(R.string.fih_file_browser_sort_type_menu_txt) };
				}

				SortDialog sortDialog = new SortDialog(mActivity);
				sortDialog.addSortDialog(getString(R.string.sort_label), items,
				        m_iSortType, mSortHandler);
				break;
			case R.id.search:
				EventID = "search_button";
				fiheventid = 107;
				Statistics.eventStatistics(getActivity(), EventID,
				        Statistics.fihPageType[m_iFragmentType], fiheventid);
				Intent searchIntent = new Intent(getActivity()
				        .getApplicationContext(), FileSearchFilter.class);
				searchIntent.putExtra("SPINNER_CURRENT_ITEM_ISCLOUD",
				        SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_CLOUD);
				searchIntent.putExtra("IS_FROM_CUSTOMFRAGMENT", true);
				// Request code 8711 identifies the search result when onActivityResult handles it.
				startActivityForResult(searchIntent, 8711);
				break;
			case R.id.btn_search_back:
				mOptionMenuState = 0;
				strWhere = "";
				resetLoader();
				getActivity().invalidateOptionsMenu();
				mAdapter.notifyDataSetChanged();
				break;
			case R.id.copy:

				if (mOptionMenuState == 1) {
					EventID = "multi_files_copy_button";
					fiheventid = 1035;
					Statistics.eventStatistics(getActivity(), EventID,
					        Statistics.fihPageType[m_iFragmentType], fiheventid);
				}
				mCopyState = CopyState.COPY;
				selectPath(1, 1);
				break;
			case R.id.move:

				if (mOptionMenuState == 1) {
					EventID = "multi_files_move_button";
					fiheventid = 1036;
					Statistics.eventStatistics(getActivity(), EventID,
					        Statistics.fihPageType[m_iFragmentType], fiheventid);
				}
				mCopyState = CopyState.MOVE;
				// Move is the only action whose target picker depends on the source: cloud uses
				// (32, 2) and local uses (1, 2). Any other source type does nothing. Each branch
				// returns directly, which skips the final return.
				switch (mDataSourceType) {
					case TYPE_CLOUD:
						selectPath(32, 2);
						return true;
					case TYPE_LOCAL:
						selectPath(1, 2);
						return true;
					default:
						return true;
				}
			case R.id.share:
				EventID = "multi_files_share_button";
				fiheventid = 1039;
				Statistics.eventStatistics(getActivity(), EventID, fihpageid,
				        fiheventid);
				ArrayList<String> fileListArray = DeleteDialog
				        .getFilePathArrayFromID(getActivity(), mCheckedItems,
				                m_iFragmentType);
				mFileOperator.sendFile(fileListArray, this);

				break;
			case R.id.upload:

				if (mOptionMenuState == 1) {
					EventID = "multi_files_upload_button";
					fiheventid = 1040;
					Statistics.eventStatistics(getActivity(), EventID,
					        Statistics.fihPageType[m_iFragmentType], fiheventid);
				}
				if (Utils.isNetworkConnected(getActivity())) {
					mCopyState = CopyState.UPLOAD;
					((FileManager) getActivity())
					        .selectDataSourceUpload(mUpdateContentHandler);
				} else {
					ToastUtil.showToast(getActivity(),R.string.no_network_connection);
				}
				break;
			case R.id.download:

				if (mOptionMenuState == 1) {
					EventID = "multi_files_download_button";
					fiheventid = 1041;
					Statistics.eventStatistics(getActivity(), EventID,
					        Statistics.fihPageType[m_iFragmentType], fiheventid);
				}
				mCopyState = CopyState.DOWNLOAD;
				selectPath(1, 4);
				break;
			case R.id.delete:
				// Copies the selection before the delete path starts, so later clearing of
				// mCheckedItems does not empty the list handed to the dialogs.
				ArrayList<Long> IDList = new ArrayList<Long>(getSelectedList());
				if (mOptionMenuState == 1) {
					EventID = "multi_files_delete_button";
					fiheventid = 1037;
					Statistics.eventStatistics(getActivity(), EventID,
					        Statistics.fihPageType[m_iFragmentType], fiheventid);
				}
				if (StorageType.TYPE_LOCAL == mDataSourceType) {
					// For local data there are three outcomes: on a removable volume of that phone
					// build a toast is shown and nothing is deleted; when the volume needs an SD
					// card Uri and none is stored, the Uri dialog runs (request 8713); otherwise
					// the delete dialog opens.
					if ((FileOperator.getIsFihPhoneAndCarryKitKat())
					        && (SpinnerList.getCurrentSpinnerItem().isRemovable)) {
						// The toast is built once and reused, so repeated taps show the same toast
						// instead of stacking new ones.
						if (mNoPermissionToast == null) {
							mNoPermissionToast = Toast
							        .makeText(
							                getActivity(),
							                R.string.fih_file_browser_error_operation_sdcard,
							                Toast.LENGTH_LONG);
						}
						mNoPermissionToast.show();
					} else if (FileOperator
					        .getIsNeedSdCardUri(SpinnerList
					                .getCurrentSpinnerItem())) {
						Utils.getSdCardUriPreferences(mActivity);
						if (TextUtils.isEmpty(Utils.SDCARD_URI)) {
							DeleteDialog deleteDialog = new DeleteDialog();
							deleteDialog.getSdCardUriDialog(mActivity, this, 8713);
						} else {
							doDelete(IDList);
						}
					} else {
						doDelete(IDList);
					}
				} else {
					showCloudDeleteDlg(IDList);
				}
				onItemSelectedChange();
				break;
			default:
				break;
		}
		return true;

	}

	private void doSignOut() {
		switch (SpinnerList.getCurrentSpinnerItemType()) {
			case TYPE_CLOUD:
				((FileManager) getActivity()).doCloudLogout();
				break;
			default:
				break;
		}
	}

	List<Long> mCheckedItems = new ArrayList<Long>();

	// Returns the live list, not a copy. The lock only covers the return, so callers that iterate
	// it later are not protected by it.
	private List<Long> getSelectedList() {
		synchronized (mCheckedItems) {
			return mCheckedItems;
		}
	}

	private void clearSelectedList() {
		synchronized (mCheckedItems) {
			mCheckedItems.clear();
		}
		onItemSelectedChange();
	}

	private void add2SelectedList(long id) {
		synchronized (mCheckedItems) {
			if (!mCheckedItems.contains(id)) {
				mCheckedItems.add(id);
			}
		}
	}

	private void removeSelectedItem(long id) {
		synchronized (mCheckedItems) {
			// The id is passed as a long, which picks remove(int index) instead of remove(Object).
			// A large id throws IndexOutOfBoundsException, and a small one removes the wrong
			// entry.
			mCheckedItems.remove(id);
		}

	}

	// Returns -1 when position is past the end of the selection.
	private long getSelectedItem(int position) {
		synchronized (mCheckedItems) {
			return mCheckedItems.size() > position ? mCheckedItems.get(position)
			        : -1;
		}
	}

	private int getSelectedSize() {
		synchronized (mCheckedItems) {
			return mCheckedItems.size();
		}
	}

	private void addList2SelectedList(ArrayList<Long> list) {
		synchronized (mCheckedItems) {
			mCheckedItems.clear();
			mCheckedItems.addAll(list);
		}
	}

	private boolean isSelectedListEmpty() {
		synchronized (mCheckedItems) {
			return mCheckedItems.isEmpty();
		}
	}

	private boolean isContainInSelectedList(long id) {
		synchronized (mCheckedItems) {
			return mCheckedItems.contains(id);
		}
	}

	private boolean isSelectedAll() {
		// An empty view never counts as all selected, even though 0 == 0.
		return (getCusCount() == 0) ? false : (getSelectedSize() == getCusCount());
	}
	
	
	// Returns false when the fragment handled back (leaving multi-select or search) and true when
	// the caller should handle it.
	public boolean onBackPressed() {
		// leave multi-select mode
		if (mOptionMenuState == 1) {
			doCancel();
			String curPageID = null;
			// 132 is the default page id; only fragment types 1 to 4 record page statistics, and
			// type 0 records none.
			short fihcurpageid = 132;
			Statistics.pageEnd(getActivity(), "file_select_view", (short) 138);
			switch (m_iFragmentType) {
				case 1:
					curPageID = "file_list_photo_view";
					fihcurpageid = 132;
					break;
				case 2:
					curPageID = "file_list_video_view";
					fihcurpageid = 135;
					break;
				case 3:
					curPageID = "file_list_audio_view";
					fihcurpageid = 136;
					break;
				case 4:
					curPageID = "file_list_apk_view";
					fihcurpageid = 137;
					break;
				default:
					break;
			}
			if (null != curPageID) {
				Statistics.pageStatistics(getActivity(), curPageID,
				        fihcurpageid);
			}
		} // handle search content
		else if (mOptionMenuState == 2) {
			mOptionMenuState = 0;
			strWhere = "";
			resetLoader();
			getActivity().invalidateOptionsMenu();
			mAdapter.notifyDataSetChanged();
		} else {
			return true;
		}

		return false;
	}

	private void setSortType(int iSortType) {
		// The stored value is reloaded first, so picking the sort type already saved does nothing
		// and no query restart happens.
		m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey, 2);

		if (m_iSortType != iSortType) {
			m_iSortType = iSortType;

			SharedPreferences.Editor editor = mSharedPFS.edit();
			editor.putInt(m_strSortPrefsKey, m_iSortType);
			editor.commit();

			// Order indexes follow the dialog item order: 0 name, 1 size, 2 modify date (newest
			// first), 3 type. The type item is left out of the dialog for fragment type 4, and any
			// unknown index falls back to date descending.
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
					break;
			}

			resetLoader();
		}
	}

	// Mode 0 is list and mode 1 is grid. The hidden view's adapter is set to null so only one view
	// is bound to mAdapter. The listeners and context menu are moved to the new view after the
	// swap.
	private void switchViewMode(MenuItem item) {
		if (mViewMode == 0) {
			EventID = "grid_view_button";
			fiheventid = 1012;
			Statistics.eventStatistics(getActivity(), EventID,
			        Statistics.fihPageType[m_iFragmentType], fiheventid);
			mViewMode = 1;

			mGridView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mListView.setAdapter(null);

			mCustView = mGridView;

			item.setIcon(R.drawable.ic_menu_mode_list);
		} else {
			EventID = "list_view_button";
			fiheventid = 1013;
			Statistics.eventStatistics(getActivity(), EventID,
			        Statistics.fihPageType[m_iFragmentType], fiheventid);
			mViewMode = 0;

			mGridView.setVisibility(View.GONE);
			mGridView.setAdapter(null);
			mListView.setVisibility(View.VISIBLE);

			mCustView = mListView;

			item.setIcon(R.drawable.ic_menu_mode_grid);
		}

		// save state
		if (mSharedPFS != null) {
			SharedPreferences.Editor editor = mSharedPFS.edit();
			editor.putInt(m_strViewModeKey, mViewMode);
			editor.commit();
		}

		mCustView.setAdapter(mAdapter);
		mCustView.setOnItemClickListener(mOnItemClickListener);
		mCustView.setOnScrollListener(onScrollListener);
		registerForContextMenu(mCustView);

		mAdapter.notifyDataSetChanged();
	}

	private void doDelete(List<Long> IDs) {
		DeleteDialog deleteDialog = new DeleteDialog();
		deleteDialog.addCustomDeleteDialog(mActivity, this, IDs, mFileOperator,
		        mUpdateContentHandler, m_iFragmentType);
	}

	private AbsListView getMyView() {
		return (mCustView);
	}

	public void onCustomPageSelected() {
		((FileManager) getActivity()).mIsSelectAll = false;
		clearSelectedList();
		mOptionMenuState = 0;
		clearSearchStatus();
		startQuery();
	}

	private void setStorageSource() {

		if (mDataSourceType == StorageType.TYPE_LOCAL) {

			// The fragment's own spinner item takes priority; the global current spinner item is
			// used only when that item or its root is null.
			String strRootPath = null;
			if ((mCurSpinnerListItem != null) && (mCurSpinnerListItem.root != null)) {
				strRootPath = mCurSpinnerListItem.root;
			} else {
				strRootPath = SpinnerList.getCurrentSpinnerItem().root;
			}

			// strStorageSrc must match the state of strWhere: with no search clause it is a
			// complete condition, otherwise it starts with " AND " so it can be appended. Type 4
			// filters on the path column, all other types on _data.
			if ((strWhere == null) || strWhere.isEmpty()) {

				if (m_iFragmentType == 4) {
					// The root path is concatenated into the SQL text, so a root containing a
					// quote changes the clause. With root "/storage/sdcard1" the result is "_data
					// LIKE '/storage/sdcard1/%'".
					strStorageSrc = "path LIKE '" + strRootPath
					        + File.separator + "%'";
				} else {
					strStorageSrc = "_data LIKE '" + strRootPath
					        + File.separator + "%'";
				}
			} else {

				// appended to an existing where clause
				if (m_iFragmentType == 4) {
					strStorageSrc = " AND path LIKE '" + strRootPath
					        + File.separator + "%'";
				} else {
					strStorageSrc = " AND _data LIKE '" + strRootPath
					        + File.separator + "%'";
				}
			}
		}
	}

	private void viewItem(ViewHolder holder) {

		if (mDataSourceType == StorageType.TYPE_LOCAL) {

			Intent it = new Intent(android.content.Intent.ACTION_VIEW);

			if (m_iFragmentType == 4) {

				// Only type 4 items are opened by file path, and a null path skips the open. A
				// null mimeType throws on toLowerCase in either branch.
				if (holder.strPath == null) {
					return;
				}

				it.setDataAndType(Uri.fromFile(new File(holder.strPath)),
				        holder.mimeType.toLowerCase());

			} else {
				it.setDataAndType(holder.uri, holder.mimeType.toLowerCase());

			}

		try
		{
			startActivity(it);
		} catch (ActivityNotFoundException e) {
        Log.e("CustomFragment", "ActivityNotFoundException:"+e.toString());
		}
		}

		else {
			FihFile item = new FihFile();
			item.mID = holder.fileID;
			item.mPath = holder.strPath;
			item.mSize = holder.size;
			item.mAppID = holder.mAppID;
			((FileManager) getActivity()).openCloudFile2(item);

		}

	}

	private void clearOptionStatus() {
		bMultiSelectMode = false;
		clearSelectedList();
		// Page-end statistics are recorded only when leaving to the normal state. When a search is
		// active the state becomes 2 and no statistics are recorded.
		if ((strWhere != null) && TextUtils.isEmpty(strWhere)) {
			mOptionMenuState = 0;

			String curPageID = null;
			short fihcurpageid = 132;
			Statistics.pageEnd(getActivity(), "file_select_view", (short) 138);
			switch (m_iFragmentType) {
				case 1:
					curPageID = "file_list_photo_view";
					fihcurpageid = 132;
					break;
				case 2:
					curPageID = "file_list_video_view";
					fihcurpageid = 135;
					break;
				case 3:
					curPageID = "file_list_audio_view";
					fihcurpageid = 136;
					break;
				case 4:
					curPageID = "file_list_apk_view";
					fihcurpageid = 137;
					break;
				default:
					break;
			}
			if (null != curPageID) {
				Statistics.pageStatistics(getActivity(), curPageID,
				        fihcurpageid);
			}

		} else {
			mOptionMenuState = 2;
		}
	}

	// Same state reset as clearOptionStatus, but without statistics, for use when the storage
	// source changes.
	private void clearOptionStatusStorageChanged() {
		bMultiSelectMode = false;
		clearSelectedList();
		if ((strWhere != null) && TextUtils.isEmpty(strWhere)) {
			mOptionMenuState = 0;

		} else {
			mOptionMenuState = 2;
		}
	}

	private void showSignoutAlertDlg() {
		// 8192 is the message sent to mUpdateContentHandler when sign-out is confirmed.
		CommonAlertDlg.createMyAlertDlg(
		        getActivity(), getString(R.string.sign_out),
		        getString(R.string.cloudengine_confirm_sign_out_txt),
		        mUpdateContentHandler, 8192);
	}

	public void updateCloudThumbnail(String path, Bitmap bmp) {

		// Returns early on null input, on cloud-rooted paths while this fragment shows local data,
		// and for any fragment type other than 1 or 2.
		if ((null == path)
		        || (null == bmp)
		        || (((path.startsWith(CloudAgentManager.gBaiduRootPath) || path
		                .startsWith("/SugarSync/magicBriefcase")
		                || path.startsWith(LanDeviceUtil.LAN_DISK_ROOT_PATH)) && (mDataSourceType != StorageType.TYPE_CLOUD)))
		        || ((m_iFragmentType != 1)
		        && (m_iFragmentType != 2))) {
			return;
		}

		AbsListView absCustView = getMyView();

		// only refresh while the view is idle
		if ((absCustView == null)
		        || (m_iMyViewState != 0)) {
			return;
		}

		final int incFirst = absCustView.getFirstVisiblePosition();
		final int incLast = absCustView.getLastVisiblePosition();

		// Positions are adapter indexes; a negative value or one at or past getCount() means the
		// list is empty or changed under the scroll, so no child lookup is attempted.
		if ((incFirst < 0) || (incLast < 0)
		        || (incFirst >= absCustView.getCount())
		        || (incLast >= absCustView.getCount())) {
			return;
		}

		final int incMin = (incFirst < incLast) ? incFirst : incLast;
		final int incMax = (incFirst < incLast) ? incLast : incFirst;

		// Walks visible children from the last position down; child index is incMax - i, so i ==
		// incMax maps to child 0. The loop stops at the first holder whose path matches, so only
		// one view gets the bitmap.
		for (int i = incMax; i >= incMin; i--) {
			View item = absCustView.getChildAt(incMax - i);
			ViewHolder holder = (ViewHolder) item.getTag();

			if ((holder != null) && (holder.strPath != null)
			        && holder.strPath.equals(path)) {
				holder.image.setImageBitmap(bmp);

				return;
			}
		}
	}

	private void initWaitDialog() {
		mFileLoaderPrgDialog = new ProgressDialog(getActivity());
		mFileLoaderPrgDialog.setMessage(getString(R.string.fih_file_browser_waiting_txt));
		// Back cancels the wait dialog, but a touch outside it does not.
		mFileLoaderPrgDialog.setCancelable(true);
		mFileLoaderPrgDialog.setCanceledOnTouchOutside(false);
	}

	private void showWaitDialog() {
		if (mFileLoaderPrgDialog != null) {
			mFileLoaderPrgDialog.show();
		}
	}

	private void dissmissWaitDialog() {
		Utils.DismissMyDialog(mFileLoaderPrgDialog);
	}

	public void doCancel() {
		// Cancelling multi-select returns to state 2 while a search clause is set, so the search
		// results and back button stay in place. A null strWhere also lands on 2.
		if ((strWhere != null) && TextUtils.isEmpty(strWhere)) {
			mOptionMenuState = 0;
		} else {
			mOptionMenuState = 2;
		}

		bMultiSelectMode = false;
		clearSelectedList();
		getActivity().invalidateOptionsMenu();
		mAdapter.notifyDataSetChanged();
	}

}
