package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2v.CloudAgentUtils;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class FileListFragment extends ListGridSwitchFragment {
	private static String mCurrentPath = null;
	private static String mCurrentPath_ID = null;
	private Activity mActivity;
	private FileOperator mFileOperator;
	
	private FihFile mFihFile;
	private ArrayList<String> mCheckItemPathList;
	private SharedPreferences mSharedPFS;
	private Toast mNoPermissionToast;
	private Handler mUpdateFileListHandler;
	private Handler mSortHandler;
	private OptionMenuState mOptionMenuState;
	private CopyState mCopyState;
	
	private String EventID;
	private short fihpageid;
	private short fiheventid;
	
	private enum OptionMenuState {
		NORMAL, SELECTION,
		PASTE_COPY, PASTE_CUT, PASTE_UPLOAD, PASTE_DOWNLOAD,
		DISK
	}	

	public boolean myOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
		case R.id.menu_cancel:
			doCancel();
			// Statistics switch from the select page (138) back to the list page (131) only when
			// cancel has left the fragment in NORMAL state.
			if(mOptionMenuState == OptionMenuState.NORMAL){
				Statistics.pageEnd(getActivity(), "file_select_view", (short) 138);
				Statistics.pageStatistics(getActivity(), "file_list_all_view", (short) 131);
			}
			break;
		case R.id.cloudbtn:
			EventID = "cloud_storage_account_button"; fiheventid=1011;
            Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			startActivity(new Intent("com.melrolia.cloudagent2.ACCOUNT_LIST"));
			break;
		case R.id.list_grid_switcher:
			EventID = "view_switch_button"; fiheventid=103;
            Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			ListGridEnum mode = getListGridMode();
			ListGridEnum lge = ListGridEnum.LIST;
			if(mode == ListGridEnum.LIST){
				EventID = "grid_view_button"; fiheventid=1012;
				Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
				lge = ListGridEnum.GRID;
				// The icon shows the mode the next tap switches to, not the current one.
				item.setIcon(R.drawable.ic_menu_mode_list);
			}else{
				EventID = "list_view_button"; fiheventid=1013;
				Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
				lge = ListGridEnum.LIST;
				item.setIcon(R.drawable.ic_menu_mode_grid);
			}
			setListGridMode(lge);
			notifyAdapterChange();
			// The mode is stored by enum ordinal, so reordering ListGridEnum would change what
			// saved preferences load as.
			if(mSharedPFS!=null){
				SharedPreferences.Editor editor = mSharedPFS.edit();
				editor.putInt("FRAGMENT_FILE_VIEWMODE_KEY", lge.ordinal());
				editor.commit();
			}
			
			break;
		case R.id.refresh:
			EventID = "refresh_button"; fiheventid=106;
			Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			forceShowLoaderProgressDialog();
			final SpinnerListItem currentItem = SpinnerList.getCurrentSpinnerItem();
			switch (SpinnerList.getCurrentSpinnerItemType())
			{
			case TYPE_LOCAL:
				// Local refresh lists the plain path; cloud refresh below uses the id path
				// instead.
				String param = mCurrentPath;
				// The serial executor keeps refreshes in order, so a later refresh cannot finish
				// before an earlier one and leave a stale listing.
				new LocalRefreshTask(currentItem, getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[] { param });
				break;
			case TYPE_CLOUD:
				param = CloudAgentUtils.getIdFromPath(mCurrentPath_ID);
				if (param == null) { // for root, id will be null
					param = "0";
				}
				// Cloud folder ids are numeric; the root has no id and is sent as 0, so a
				// non-numeric id here would throw NumberFormatException on the UI thread.
				final int idRefreshPath = Integer.parseInt(param);
				// The cloud service call is a remote binder request, so it runs off the UI thread;
				// results arrive through the service, not through this thread.
				Thread thread = new Thread() {
					@Override
					public void run() {
						try {
							new CloudServiceProxy(mActivity.getApplicationContext())
								.reqListFile(currentItem.appid, idRefreshPath, false);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				};
				thread.start();
				break;
			default:
				break;
			}
			break;
		case R.id.memory_status:
			EventID = "memory_status_button"; fiheventid=109;
            Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			final SpinnerListItem item2 = SpinnerList.getCurrentSpinnerItem();
			// Local storage shows usage directly; cloud storage needs a network and asks the
			// service for quota, showing a wait dialog until it answers.
			if (item2.type == StorageType.TYPE_LOCAL) {
				MemoryStatusDialog.showMemoryStatus(getActivity(), getCurrentPath());
			} else if (item2.type == StorageType.TYPE_CLOUD) {
				if (!Utils.isNetworkConnected(getActivity())) {
					ToastUtil.showToast(getActivity(), R.string.no_network_connection);
					break;
				}
				Thread thread2 = new Thread() {
					@Override
					public void run() {
						try {
							new CloudServiceProxy(getActivity().getApplicationContext())
								.reqQuota(item2.appid);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				};
				thread2.start();
				((FileManager)getActivity()).showLoaderWaitDlg();
			}
			break;
		case R.id.sign_out:
			// Sign-out confirmation is skipped during monkey testing so automated runs cannot log
			// the account out.
			if (!ActivityManager.isUserAMonkey()) 
			{
				showSignoutAlertDlg();
			}
			break;
		case R.id.search:
			EventID = "search_button"; fiheventid=107;
            Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			Intent searchFilter = new Intent(getActivity().getApplicationContext(), FileSearchFilter.class);
			searchFilter.putExtra("SPINNER_CURRENT_ITEM_ISCLOUD", (SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_CLOUD) ? true:false);
			startActivityForResult(searchFilter, 8711);
			break;
		case R.id.copy:
			if(mOptionMenuState == OptionMenuState.SELECTION){
				EventID = "multi_files_copy_button"; fiheventid=1035;
				Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			}
			mCopyState = CopyState.COPY;
			// selectPath takes a source-type flag and an action: 1 copy, 2 move, 4 download. Move
			// keeps the same storage type on both sides, so each cloud type passes its own flag.
			selectPath(1, 1);
			break;
		case R.id.move:
			if(mOptionMenuState == OptionMenuState.SELECTION){
				EventID = "multi_files_move_button"; fiheventid=1036;
				Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			}
			mCopyState = CopyState.MOVE;
			switch(SpinnerList.getCurrentSpinnerItemType()){
			case TYPE_LOCAL://local -- local
				selectPath(1, 2);
				break;
			case TYPE_CLOUDAGENT_BAIDU://Baidu -- Baidu
				selectPath(2, 2);
				break;
			case TYPE_CLOUDAGENT_SUGARSYNC://SugarSync - SugarSync
				selectPath(4, 2);
				break;
			case TYPE_CLOUDAGENT_LAN://LAN -- LAN
				selectPath(16, 2);
				break;
			case TYPE_CLOUD://cloud engine-cloud engine
				selectPath(32, 2);
				break;
			default:
				break;
			
			}
			break;
		case R.id.share:
			EventID = "multi_files_share_button"; fiheventid=1039;
			Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			mFileOperator.sendFile(mCheckItemPathList, this);
			
			break;
		case R.id.upload:
			if(mOptionMenuState == OptionMenuState.SELECTION){
				EventID = "multi_files_upload_button"; fiheventid=1040;
				Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			}
			if (!Utils.isNetworkConnected(getActivity())) {
				ToastUtil.showToast(getActivity(), R.string.no_network_connection);
				break;
			} else {
				// Upload state is set before picking a source so the handler knows which operation
				// the choice belongs to.
				mCopyState = CopyState.UPLOAD;
				((FileManager)getActivity()).selectDataSourceUpload(mUpdateFileListHandler);
			}
			break;
		case R.id.download:
			if(mOptionMenuState == OptionMenuState.SELECTION){
				EventID = "multi_files_download_button"; fiheventid=1041;
				Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			}
			if (!Utils.isNetworkConnected(getActivity())) {
				ToastUtil.showToast(getActivity(), R.string.no_network_connection);
				break;
			} else {
				mCopyState = CopyState.DOWNLOAD;
				selectPath(1, 4);
			}
			break;
		case R.id.delete:
			if(mOptionMenuState == OptionMenuState.SELECTION){
				EventID = "multi_files_delete_button"; fiheventid=1037;
				Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			}
			// The checked list is copied so later changes to the selection do not alter the list
			// passed to doDelete.
			ArrayList<String> checkedList = new ArrayList<String>(getCheckedList());
			// On these devices the removable card is not writable here, so deletion is refused
			// with a toast; the toast is created once and reused.
			if(FileOperator.getIsFihPhoneAndCarryKitKat()) {
				if(SpinnerList.getCurrentSpinnerItem().isRemovable) {
					if(mNoPermissionToast == null) {
						mNoPermissionToast = Toast.makeText(getActivity(), R.string.fih_file_browser_error_operation_sdcard, Toast.LENGTH_LONG);
					}
					mNoPermissionToast.show();
					break;
				}
			}
			
			// When the storage needs a granted card URI and none is stored yet, a dialog asks for
			// it first (request code 8713) instead of deleting.
			if(FileOperator.getIsNeedSdCardUri(SpinnerList.getCurrentSpinnerItem())) {
				Utils.getSdCardUriPreferences(mActivity);
				if (!TextUtils.isEmpty(Utils.SDCARD_URI)) {
					doDelete(checkedList);
				} else {
					DeleteDialog deleteDialog2 = new DeleteDialog();
					deleteDialog2.getSdCardUriDialog(mActivity, this, 8713);
				}
			} else {
				doDelete(checkedList);
			}
			break;
		case R.id.select_all:
			EventID = "select_button"; fiheventid=101;
            Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			doSelectAll();
			// The page switch is recorded only if select-all actually entered SELECTION state.
			if(mOptionMenuState == OptionMenuState.SELECTION){
				Statistics.pageEnd(getActivity(), "file_list_all_view", (short) 131);
				Statistics.pageStatistics(getActivity(), "file_select_view", (short) 138);
			}
			break;
		case R.id.new_folder:
			EventID = "new_folder_button"; fiheventid=102;
            Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
            if(FileOperator.getIsFihPhoneAndCarryKitKat()) {
            	if(SpinnerList.getCurrentSpinnerItem().isRemovable) {
            		if(mNoPermissionToast == null) {
        				mNoPermissionToast = Toast.makeText(getActivity(), R.string.fih_file_browser_error_operation_sdcard, Toast.LENGTH_LONG);
        			}
        			mNoPermissionToast.show();
        			break;
            	}
            }
            
            // Same card URI rule as delete, with request code 8720 so the result can resume a
            // new-folder action.
            if(FileOperator.getIsNeedSdCardUri(SpinnerList.getCurrentSpinnerItem())) {
				Utils.getSdCardUriPreferences(mActivity);
				if (TextUtils.isEmpty(Utils.SDCARD_URI)) {
					DeleteDialog deleteDialog2 = new DeleteDialog();
					deleteDialog2.getSdCardUriDialog(mActivity, this, 8720);
				} else {
					doNewFolder();
				}
			} else {
				doNewFolder();
			}
			break;
		case R.id.sort:
			EventID = "sorting_switch_button"; fiheventid=105;
            Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			String[] items = new String[] {
				getString(R.string.fih_file_browser_sort_name_menu_txt),
				getString(R.string.fih_file_browser_sort_size_menu_txt),
				getString(R.string.sort_lastmodify),
				getString(R.string.fih_file_browser_sort_type_menu_txt)
			};
			SortDialog sortDialog = new SortDialog(mActivity);
			// The sort index defaults to 0, the first entry (name), and must match the order of
			// the items array above.
			int iSort = mSharedPFS.getInt("FRAGMENT_FILES_SORT_PREFS_KEY", 0);
			sortDialog.addSortDialog(getString(R.string.sort_label), items, iSort, mSortHandler);
			break;
		case R.id.show_hide:
			EventID = "show_hidden_files_button"; fiheventid=108;
            Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			doShowHide();
			break;
		case R.id.about:
			EventID = "about_button";fiheventid=1010;
			Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			Intent about = new Intent();
			if(CDAUtils.isFihPhone()){
				about.setClass(getActivity(), About.class);
				startActivity(about);
			}else{
				about.setClass(getActivity(), AboutForNonFocusPhone.class);
				startActivity(about);
			}
			break;
		case R.id.compress:
			if(mOptionMenuState == OptionMenuState.SELECTION){
				EventID = "multi_files_compress_button"; fiheventid=1038;
				Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			}
			ArrayList<String> nowList = getSelectedFileList();
			doZip(nowList);
			break;
		case R.id.uncompress:
			// Only the first checked path is unpacked; an empty list throws here since get(0) is
			// not guarded.
			if (mCheckItemPathList.get(0) != null) {
				File file = new File(mCheckItemPathList.get(0));
				doUnzip(file);
			}
			break;
		default:
			break;
		}
		// Always returns false, so the host still gets each item after this method handles it.
		return false;
	}
	private void showSignoutAlertDlg() {
		// The confirm result goes to mUpdateFileListHandler with code 8192, which is expected to
		// lead to doSignOut.
		CommonAlertDlg.createMyAlertDlg(getActivity(),
				getString(R.string.sign_out),
				getString(R.string.cloudengine_confirm_sign_out_txt),
				mUpdateFileListHandler,
				8192);
	}
	
	/**
	 * Only cloud storage has a sign-out action; other storage types do nothing.
	 */
	private void doSignOut(){
		switch (SpinnerList.getCurrentSpinnerItemType()) {
		case TYPE_CLOUD:
			((FileManager)getActivity()).doCloudLogout();
			break;
		default:
			break;
		}
	}
	/**
	 * Same NORMAL-state rule as the local menu, but without the media store lookup or archive
	 * checks.
	 */
	private void setCloudContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (mOptionMenuState == OptionMenuState.NORMAL) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			int index = info.position;
			mFihFile = (FihFile) getAdapter().getItem(index);
			MenuHelper.setupCloudContextMenu(menu, mFihFile);
			if(!((FileManagerApp)mActivity.getApplication()).IsUseSetAlarm()){
				MenuItem item = menu.findItem(6);
				if(item!=null){
					item.getSubMenu().removeItem(101);
				}
			}
		}
	}
	/**
	 * Refreshes media type and MIME type of a local file from the media store before its context
	 * menu is built. Returns the same object it was given, updated in place.
	 */
	private FihFile getRefreshFileInfo( FihFile fihFile ) {
	    Cursor cursor = null;
	    String mOldMime=fihFile.mCustFileColumns.mMIMEType;
		try {
			// Only files without a media store id are looked up; folders and files that already
			// have an id keep their existing media type and MIME type.
			if (!fihFile.mIsFolder && (fihFile.mCustFileColumns.mFileID == 0) ) {
				ContentResolver resolver = getActivity().getContentResolver();
				StringBuilder where = new StringBuilder();
				where.append("_data = " + Utils.getDBString(fihFile.mPath));
		        Uri uri = MediaStore.Files.getContentUri("external");
				String[] selection = new String[] { MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MIME_TYPE};

				cursor = resolver.query(uri, selection, where.toString(), null, null);
				
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						int mediatype = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
						fihFile.mCustFileColumns.mMediaType = mediatype;
						String mime = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
						fihFile.mCustFileColumns.mMIMEType = mime;
					}
				}
			}
		} catch (Exception e) {
			MyLog.custException("FileListFragment", "", e);
		} finally {
			if ( cursor != null ) {
				cursor.close();
			}
		}
		if(fihFile.mCustFileColumns.mMIMEType == null){
			if(mOldMime != null){
				fihFile.mCustFileColumns.mMIMEType = mOldMime;
			}else{
			     fihFile.mCustFileColumns.mMIMEType ="*/*";
			}
		}	
		return fihFile;
	}
	/**
	 * Context menus are only built in NORMAL state; in selection or paste states nothing is added.
	 */
	private void setupLocalContextMenu(ContextMenu menu,
			View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (mOptionMenuState == OptionMenuState.NORMAL) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			int index = info.position;
			mFihFile = (FihFile) getAdapter().getItem(index);
			mFihFile = getRefreshFileInfo(mFihFile);
			if(isAudioItem(getActivity(), mFihFile.mPath)) {
				MenuHelper.setUpContextMenu(menu, mFihFile, true);
			}else{
				MenuHelper.setUpContextMenu(menu, mFihFile, false);
			}
			// Item 17 is kept only for regular files ending in .zip or .rar (case-insensitive);
			// those lose item 16 instead. Folders and files without a dot lose item 17.
			File f = new File(mFihFile.mPath);
			if(!f.isFile()){
				menu.removeItem(17);
			}else{
				String fname=f.getAbsolutePath();
				// The extension includes the dot, e.g. "/sdcard/a.ZIP" gives ".ZIP", which matches
				// ".zip".
				int point = fname.lastIndexOf('.');
				if(point>=0){
					String extensionname = fname.substring(point, fname.length());
					if(! ("".concat(".zip")).equalsIgnoreCase(extensionname) && ! ("".concat(".rar")).equalsIgnoreCase(extensionname)){
						menu.removeItem(17);
					}else{
						menu.removeItem(16);
					}
				}else{
					menu.removeItem(17);
				}
			}
			// When alarm setting is not in use, entry 101 is removed from the submenu of item 6;
			// the null check covers menus that do not contain item 6.
			if(!((FileManagerApp)mActivity.getApplication()).IsUseSetAlarm()){
				MenuItem item = menu.findItem(6);
				if(item!=null){
					item.getSubMenu().removeItem(101);
				}
			}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_LOCAL) {
			setupLocalContextMenu(menu, v, menuInfo);
		} else {
			setCloudContextMenu(menu, v, menuInfo);
		}
	}
	/**
	 * The fragment may be detached when this runs, so a missing activity silently skips the toast.
	 */
	private void showToast(int remindstring, int length)
	{
		Context context = this.getActivity();
		if (context != null) {
			Toast.makeText(context, remindstring, length).show();
		}
	}
}
