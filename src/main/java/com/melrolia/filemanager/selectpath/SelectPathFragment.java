/*
 * Lets the user browse the folders of one storage item (local, cloud or LAN) chosen from
 * SelectPathSpinnerList, and returns the folder being shown to the hosting SelectPathActivity as
 * the activity result. Navigation goes through openDirectory, which updates the static
 * mCurrentPath and calls FileListResetLoader. beginRefreshTask then runs LocalRefreshTask on the
 * serial executor, and endRefreshTask fills FilesAdapter, sorts it and scrolls. mIndexList is a
 * stack of clicked list positions, one per folder level, so going back or jumping up restores the
 * parent's scroll position. Content changes and cloud responses arrive as messages on
 * mUpdateFileListHandler, a local broadcast switches the storage item, and new folders are created
 * on disk, through a stored document tree URI, or through the cloud service.
 */
package com.melrolia.filemanager.selectpath;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.cloudagent.CloudAgentManager;
import com.melrolia.cloudagent.CloudAgentResponseType;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudclient.CloudStoreInfo;
import com.melrolia.cloudclient.FolderInfo;
import com.melrolia.filemanager.DeleteDialog;
import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.FileOperator;
import com.melrolia.filemanager.FragmentListener;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.contentobserver.MediaContentObserver;
import com.melrolia.filemanager.data.SelectPathSpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.filescanner.FileDataBase;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.FileSortHelper;
import com.melrolia.filemanager.util.FileUtils;
import com.melrolia.filemanager.util.MimeTypeResource;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.lanclient.LanDeviceUtil;
import com.melrolia.lanclient.LanStorageInfo;
import com.melrolia.log.MyLog;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Only folder and disk rows react to clicks. The picked value is the folder currently shown, not a
 * clicked row.
 */
public class SelectPathFragment extends ListFragment {
	private static final String TAG = "SelectPathFragment";

	/**
	 * Entering a folder pushes the clicked position onto mIndexList and resets m_iIndex to 0. The
	 * child then opens at the top, while the parent's position can later be restored by
	 * onBackPressed or onPathChanged. Clicks on plain files do nothing.
	 */
	@Override
	public void onListItemClick(View v, int position, long id) {
		FihFile file = (FihFile) getAdapter().getItem(position);
		if (file.mIsFolder || file.mIsDisk) {
			m_iIndex = 0;
			mIndexList.add(Integer.valueOf(position));
			openDirectory(file.mPath);
		}
	}

	/**
	 * Returns false when the press was consumed here and true to let the caller handle it. While a
	 * load is running, the press is swallowed and nothing else happens.
	 */
	@Override
	public boolean onBackPressed() {
		boolean bResult = true;
		if (m_bFilesLoading) {
			bResult = false;
		} else {
			// Moves up only while the current folder is neither a mount point nor the storage root
			// mSdCardPath. At either of these, true is returned and the press goes to the caller.
			if (!StorageVolumeUtil.isMountPoint(mCurrentPath) &&
					null != mCurrentPath && !mCurrentPath.equals(mSdCardPath)) {
				if (!mIndexList.isEmpty()) {
					// Pops the position the parent folder was left at. With an empty stack,
					// m_iIndex keeps its current value.
					m_iIndex = mIndexList.remove(mIndexList.size() - 1);
				}
				openDirectory(new File(mCurrentPath).getParent());
				bResult = false;
			}
		}
		return bResult;
	}

	/**
	 * Opens an arbitrary path and restores the stack to match it. A trailing separator is
	 * stripped, except for "/" itself, so getPathLevel counts segments the same way as for paths
	 * built by File.
	 */
	@Override
	public void onPathChanged(String path) {
		MyLog.e(TAG, "path = " + path);
		if (path.endsWith(File.separator) && path.length() > 1) {
			path = path.substring(0, path.length() - 1);
		}
		// Worked: root "/storage/x", stack [3,5,7,1] (positions clicked at root, a, b and c), jump
		// to "/storage/x/a/b" gives level 2. Entries above index 2 are dropped, leaving [3,5,7].
		// Then index 2 is removed, so m_iIndex becomes 7, the row of c inside b, and the stack is
		// [3,5].
		int iLevel = getPathLevel(path);
		if (iLevel >= 0) {
			// With an empty stack the block is skipped and m_iIndex keeps its value.
			if (null != mIndexList && mIndexList.size() > 0) {
				for (int i = mIndexList.size() - 1; i > iLevel; i--) {
					mIndexList.remove(i);
				}
				// If the stack is shorter than the level, the positions are unknown, so the stack
				// is cleared and the folder opens at the top.
				if (iLevel < mIndexList.size()) {
					m_iIndex = mIndexList.remove(iLevel);
				} else {
					mIndexList.clear();
					m_iIndex = 0;
				}
			}
		} else {
			// A negative level cannot be matched to the stack, so navigation state is reset.
			mIndexList.clear();
			m_iIndex = 0;
		}
		openDirectory(path);
	}

	/**
	 * Message codes for mUpdateFileListHandler: reload the list, or show the progress dialog if
	 * the load is still running.
	 */
	public static final int FILELIST_MSG_UPDATE = 0x0001;
	public static final int FILELIST_MSG_SHOW_PROGRESS = 0x0002;

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onActivityCreated. The option
	 * state and root use plain literal keys instead.
	 */
	private final String SAVED_INDEX_ARRAY_KEY = "SAVED_INDEX";
	private final String SAVED_CUR_PATH_KEY = "SAVED_CUR_PATH";
	private final String SAVED_CHECKID_KEY = "SAVED_CHECKID_LIST";

	/**
	 * Static, so the path is shared by every instance of the class. onCreate resets it to "", and
	 * onActivityCreated puts it back under the current item's root.
	 */
	private static String mCurrentPath = null;
	/**
	 * Provider row id of mCurrentPath for TYPE_CLOUD items, set by refreshCurrentPathID. It is
	 * sent in the result, appended to the cloud content URI, and used as the parent when a cloud
	 * folder is created.
	 */
	private static long mCurrentPath_ID = 0;
	/**
	 * Index read from the arguments and reported to the FragmentListener on attach and detach.
	 */
	private int mFragmentIndex = 0;
	private FileSortHelper mFileSortHelper;
	/**
	 * List position to scroll to after the next load completes; 0 means the top.
	 */
	private int m_iIndex = 0;
	/**
	 * Stack of clicked positions, one per level below the root. It is saved and restored with the
	 * instance state.
	 */
	private ArrayList<Integer> mIndexList = new ArrayList<Integer>();
	/**
	 * Paths of checked items. The helper methods below guard it by synchronizing on the list
	 * itself.
	 */
	private ArrayList<String> mCheckItemPathList = new ArrayList<String>();
	private StorageType mDataSourceType = StorageType.TYPE_LOCAL;
	/**
	 * Root of the current storage item. Back navigation stops here, and it is saved so a restored
	 * selection can be dropped when the root has changed.
	 */
	private static String mSdCardPath = null;
	private ProgressDialog mFileLoaderPrgDialog;
	/**
	 * True from showLoaderProgressDialogThread until dismissLoaderProgressDialog. It decides
	 * whether the delayed progress dialog appears and whether back presses are swallowed.
	 */
	private boolean m_bFilesLoading = false;
	private FileManagerApp mMyAP;
	private FileOperator mFileOperator;
	private MediaContentObserver mFileContentObserver;
	private Locale mLocale;
	/**
	 * Name of a folder just created; the next load that contains it scrolls to its row.
	 * newFilePosition holds that row, and is -1 when there is none.
	 */
	private String mNewFileName = null;
	private int newFilePosition = -1;
	/**
	 * Operation type from the arguments. It is passed to setPath and, when it is 1 or more, makes
	 * the new-folder menu item visible.
	 */
	private int mFileOptionType = 0;

	private Activity mActivity;

	/**
	 * Request code matched in onActivityResult. A result carrying data with code -1 is forwarded
	 * as this activity's result.
	 */
	private final int REQ_CODE_CROP_IMG = 1;

	/**
	 * Created lazily and reused for every denied operation.
	 */
	private Toast mNoPermissionToast = null;

	/**
	 * Accepts every entry that File.isHidden reports as not hidden. The loader and
	 * isFilesListChanged use this same filter, so their entry counts can be compared.
	 */
	private static class FileShowFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {

			File file = new File(dir.getAbsolutePath() + File.separator + filename);
			if (file != null) {
				if (!file.isHidden()) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment, so each case may touch views
	 * and the adapter. Besides the two public codes, it handles a content-change code, a debounced
	 * reload, and a folder-creation completion sent by handleCloudAgentResponese.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mUpdateFileListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FILELIST_MSG_UPDATE:
				FileListResetLoader();
				break;
			case FILELIST_MSG_SHOW_PROGRESS:
				showLoaderProgressDialog();
				break;
			case 8704:
				// media content changed: refresh once after changes settle
				removeMessages(2201);
				sendEmptyMessageDelayed(2201, 1000);
				break;
			// The debounced reload is skipped in SELECTION or DISK_COPY state, so a burst of
			// changes does not rebuild the list under those menus.
			case 2201:
				if(mOptionMenuState == OptionMenuState.NORMAL){
	                FileListResetLoader();
				}
                break;
			// Sent when a cloud folder was created: closes the progress dialog that doNewFolder
			// forced open, then reloads.
			case 4101:
				dismissLoaderProgressDialog();
				FileListResetLoader();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Checks off the main thread whether the listing on disk differs from the adapter. The source
	 * type is captured in the constructor, on the caller's thread, so a check begun before the
	 * source switched reports no change. m_bDoRefreshTask is also set there, before execution, so
	 * startRefreshTask cannot queue a second check.
	 */
	private class RefreshFileListTask extends
			AsyncTask<Void, Void, Boolean> {
		private StorageType mRefreshDataSourceType;

		public RefreshFileListTask() {
			m_bDoRefreshTask = true;
			mRefreshDataSourceType = mDataSourceType;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean bResult = false;
			if (mDataSourceType != mRefreshDataSourceType) {
				bResult = false;
			} else {
				if (null == mActivity) {
					bResult = false;
				} else {
					bResult = isFilesListChanged();
				}
			}
			return bResult;
		}

		/**
		 * On a change, the menu is rebuilt and a reload is posted. The flag is cleared in both
		 * completion paths so later checks can run.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result && null != mActivity) {
				mActivity.invalidateOptionsMenu();
				mUpdateFileListHandler
						.sendEmptyMessage(FILELIST_MSG_UPDATE);
			}
			m_bDoRefreshTask = false;
		}

		@Override
		protected void onCancelled(Boolean result) {
			super.onCancelled(result);
			m_bDoRefreshTask = false;
		}
	}

	/**
	 * NORMAL is the default. DISK_COPY is chosen by endRefreshTask at the cloud root of a
	 * read-only cloud. SELECTION is only set when restoring saved state, and is left whenever a
	 * folder is opened.
	 */
	private static enum OptionMenuState {
		NORMAL, SELECTION, DISK_COPY
	};

	private OptionMenuState mOptionMenuState = OptionMenuState.NORMAL;
	private boolean m_bDoRefreshTask = false;

	/**
	 * Returns the live checked list, not a copy, so later changes show through to the caller.
	 */
	public ArrayList<String> getSelectedFileList() {
		ArrayList<String> mSelFileNamesList = getCheckedList();
		return mSelFileNamesList;
	}

	public void clearSelection() {
		clearCheckedList();
	}

	/**
	 * Toggles the item's path in the checked list and returns the new state: true when the path
	 * was just added.
	 */
	public boolean onCheckItem(FihFile f, View v) {
		boolean isChecked = false;
		if (containIDinCheckIDList(f.mCustFileColumns.mPath)) {
			removeItemFromCheckList(f.mCustFileColumns.mPath);
			isChecked = false;
		} else {
			addItemToCheckItemIDList(f.mCustFileColumns.mPath);
			isChecked = true;
		}
		return isChecked;
	}

	/**
	 * Rebuilds the options menu only when the state actually changes. Needs an attached activity.
	 */
	private void setOptionMenuState(OptionMenuState state) {
		if (mOptionMenuState != state) {
			mOptionMenuState = state;
			getActivity().invalidateOptionsMenu();
		}
	}

	/**
	 * Starts a change check unless one is pending. The serial executor runs checks one at a time,
	 * in the same queue as the list loads.
	 */
	private void startRefreshTask() {
		if (!m_bDoRefreshTask) {
			new RefreshFileListTask().executeOnExecutor(
					AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
		}
	}

	/**
	 * Loads are skipped while the fragment is not visible. initAndOpenCurrentPath calls
	 * beginRefreshTask directly so it loads regardless.
	 */
	private void FileListResetLoader() {
		if (isVisible()) {
			beginRefreshTask();
		}
	}

	/*
	 * For the FileListLoader
	 */
	private void beginRefreshTask() {
		MyLog.e("1234", "-------------->beginRefreshTask");
		// Raises the loading flag and arms the delayed progress dialog before the load is queued.
		showLoaderProgressDialogThread();
		// The spinner item is read now and the path is passed as a parameter, so the task lists
		// the folder that was current when it was queued. The serial executor applies results in
		// request order.
		new LocalRefreshTask(
				SelectPathSpinnerList.getCurrentSpinnerItem(), getActivity()
		).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
				new String[] { mCurrentPath });
	}

	/*
	 * @param data the entries loaded for the current path
	 */
	private void endRefreshTask(List<FihFile> data) {
	    dismissLoaderProgressDialog();
	    // The view is missing when the task finishes after the view was destroyed. Otherwise both
	    // the list and the grid get the empty layout to show when no entries loaded.
	    View rootView = getView();
	    if(rootView != null) {
	    LinearLayout emptyFile = (LinearLayout) rootView.findViewById(R.id.empty_filelist_select);
	    
	    rootView.findViewById(R.id.selectfile_no_sdcard);
	    rootView.findViewById(R.id.selectfile_progress).setVisibility(View.GONE);

	    ListView listView = (ListView) rootView.findViewById(R.id.selectfile_list_view);
	    listView.setEmptyView(emptyFile);
		GridView grid = (GridView) rootView.findViewById(R.id.selectfile_grid_view);
		grid.setEmptyView(emptyFile);
	    }
	    // DISK_COPY applies only at the cloud root while the hosting activity reports a read-only
	    // cloud; everywhere else the state goes to NORMAL, which also ends SELECTION. The field is
	    // assigned before setOptionMenuState, so that call sees no change and the menu is rebuilt
	    // by the call at the end of this method instead.
	    if(getActivity() != null){
		    if( ((SelectPathActivity)getActivity()).getCloudReadOnly() 
		    		&& mCurrentPath.equals(SpinnerListItem.DEFAULT_CLOUD_ROOT)){
		        mOptionMenuState = OptionMenuState.DISK_COPY;
		        setOptionMenuState(mOptionMenuState);
		      }else{
		        mOptionMenuState = OptionMenuState.NORMAL;
		        setOptionMenuState(mOptionMenuState);
		      }
	    }
		// The adapter is refilled, sorted with the current helper, then scrolled to the saved
		// position.
		FilesAdapter adapter = (FilesAdapter) getAdapter();
		if (adapter != null) {
			adapter.setData(data);
			sortCurrentList(mFileSortHelper);
			adapter.notifyDataSetChanged();
			setPosition( m_iIndex );
		}
		// Looks for the row of a just-created folder; with duplicates, the last match wins. If the
		// name is not found, mNewFileName stays set and a later load can still find it.
		if (null != mNewFileName) {
			for (int i = 0; i < adapter.getCount(); i++) {
				if (mNewFileName.equals(adapter.getItem(i).mName)) {
					newFilePosition = i;
				}
			}
		}
		// A found folder takes priority over the saved position and becomes the new m_iIndex.
		// Otherwise the saved position is applied again.
		if(-1 != newFilePosition){
			setPosition(newFilePosition);
			m_iIndex = newFilePosition;
			mNewFileName = null;
			newFilePosition = -1;
		} else {
			setPosition( m_iIndex );
		}
		
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
	}

	/**
	 * Sorts the adapter in place with the helper's comparator, after giving it the locale captured
	 * in onCreate. Does nothing before the adapter is set.
	 */
	public void sortCurrentList(FileSortHelper sort) {
		FilesAdapter adapter = (FilesAdapter) getAdapter();
		if (adapter != null) {
			if (null != mLocale) {
				sort.setCurLocale(mLocale);
			}
			adapter.sort(sort.getComparator());
		}
	}

	/**
	 * Creates the loading progress dialog, which is not canceled by touching outside.
	 */
	private void initLoaderProgressDialog() {
		if (null != mActivity) {
			mFileLoaderPrgDialog = new ProgressDialog(mActivity);
			mFileLoaderPrgDialog.setMessage(mActivity
					.getString(R.string.fih_file_browser_waiting_txt));
			mFileLoaderPrgDialog.setCanceledOnTouchOutside(false);
			mFileLoaderPrgDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					});
		}
	}

	/**
	 * Shows the dialog even when no load is running. doNewFolder uses it while a cloud folder is
	 * being created, and message 4101 closes it.
	 */
	private void forceShowLoaderProgressDialog() {
		if (null != mFileLoaderPrgDialog) {
			mFileLoaderPrgDialog.show();
		}
	}

	/**
	 * Reached from the delayed message. Does nothing if the load finished first and cleared the
	 * flag.
	 */
	private void showLoaderProgressDialog() {
		if (m_bFilesLoading && null != mFileLoaderPrgDialog) {
			mFileLoaderPrgDialog.show();
		}
	}

	/**
	 * Worked: a load ending after 300 ms calls dismissLoaderProgressDialog and clears the flag, so
	 * when the 1 s delay runs out, showLoaderProgressDialog sees false and the dialog never
	 * appears. A load taking 3 s shows the dialog for about 2 s. The delay runs on the thread
	 * pool, so it does not wait behind the load on the serial executor.
	 */
	private void showLoaderProgressDialogThread() {
		m_bFilesLoading = true;
		new showLoaderDialogTsk(mUpdateFileListHandler)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						(Void[]) null);
	}

	/**
	 * Clears the flag before dismissing, so a delayed show that is still pending is suppressed.
	 */
	private void dismissLoaderProgressDialog() {
		m_bFilesLoading = false;
		Utils.DismissMyDialog(mFileLoaderPrgDialog);
	}


	/**
	 * Drops selected local paths that no longer exist and resets the option
	 * menu state when the selection became empty.
	 * 
	 * @return true if the option menu state was reset
	 */
	private boolean resetOptionState() {
		boolean bNeedUpdate = false;
		if (StorageType.TYPE_LOCAL == mDataSourceType) {
			if (!isSelectedFileListEmpty()) {
				ArrayList<String> checkList = getCheckedList();
				// Iterates over a copy because entries are removed from the live list inside the
				// loop.
				ArrayList<String> temp = new ArrayList<String>(checkList);
				int i = 0, count = temp.size();
				OptionMenuState orgState = mOptionMenuState;
				if (StorageType.TYPE_LOCAL == mDataSourceType) {
					for (i = 0; i < count; i++) {
						File f = new File(temp.get(i));
						if (!f.exists()) {
							removeItemFromCheckList(temp.get(i));
						}
					}
					if (isSelectedFileListEmpty()) {
						// The state is reset only if it was not already NORMAL, so true is
						// returned only when the menu must change.
						if (orgState != OptionMenuState.NORMAL) {
							mOptionMenuState = OptionMenuState.NORMAL;
							bNeedUpdate = true;
						}
					}
				}
			}
		}
		return bNeedUpdate;
	}


	/**
	 * Returns true when the option state was reset, the folder no longer exists, the count of
	 * visible entries differs from the adapter, or a listed entry is gone from disk. Worked:
	 * renaming a.txt to b.txt keeps the count at 5, but a.txt no longer exists, so the result is
	 * true. A file replaced by another of the same name is not detected. Sources other than
	 * TYPE_LOCAL report no change.
	 */
	private boolean isFilesListChanged() {
		boolean bChanged = true;
		if (true == resetOptionState()) {
			return bChanged;
		}

		if (mDataSourceType == StorageType.TYPE_LOCAL) {
			if (null != mCurrentPath) {
				File curFile = new File(mCurrentPath);
				if (null != curFile) {
					if (!curFile.exists()) {
						return bChanged;
					}
					File[] files = curFile.listFiles(new FileShowFilter());
					if (null != files && null != getAdapter()) {
						if (files.length != getAdapter().getCount()) {
							return bChanged;
						} else {
							int i = 0;
							int LoopCount = getAdapter().getCount();
							FihFile fihFile = null;
							for (i = 0; i < LoopCount; i++) {
								// The adapter is refilled on the main thread while this runs in
								// the background. If its size moves mid-loop, the comparison is
								// abandoned and no change is reported.
								if( LoopCount != getAdapter().getCount() ) {								
									return false;
								}								
								fihFile = (FihFile) getAdapter().getItem(i);
								File file = new File(fihFile.mPath);
								if (!file.exists()) {
									return bChanged;
								}
							}
						}
					}
				}
			}
		}
		else if (mDataSourceType == StorageType.TYPE_CLOUDAGENT_BAIDU) {

		} else if (mDataSourceType == StorageType.TYPE_CLOUDAGENT_SUGARSYNC) {

		}
		bChanged = false;
		return bChanged;
	}

	/**
	 * Redraws the rows from the current data without reloading.
	 */
	public void notifyAdapterChange() {
		FilesAdapter adapter = (FilesAdapter) getAdapter();
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * A null path opens the current item's root, falling back to the external storage directory if
	 * that lookup throws. The cloud row id is refreshed before setPath so both follow the new
	 * path. SELECTION mode and its checks end on every navigation, then the list reloads if the
	 * fragment is visible.
	 */
	private void openDirectory(String path) {
		MyLog.d(TAG, "Open DIR: [" + path + "]");
		if (null == path) {
			try {
				SpinnerListItem item = SelectPathSpinnerList
						.getCurrentSpinnerItem();
				mCurrentPath = item.root;
			} catch (Exception e) {
				MyLog.custException(TAG, "", e);
				MyLog.e(TAG, "Get Spinner Root Failed!!");
				mCurrentPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
			}
		} else {
			mCurrentPath = path;
		}
		refreshCurrentPathID();
        setPath(mCurrentPath,mFileOptionType);
		if (mOptionMenuState == OptionMenuState.SELECTION) {
			setOptionMenuState(OptionMenuState.NORMAL);
			clearSelection();
		}
		FileListResetLoader();
	}

	/**
	 * The hosting activity must implement FragmentListener, or the cast throws. The content
	 * observer is created here with the handler, but is only registered later by
	 * regContentObserver, once a storage item is known.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Bundle args = getArguments();
		mMyAP = (FileManagerApp) activity.getApplication();
		if (args != null) {
			mFragmentIndex = args
					.getInt("FRAGMENT_INDEX_KEY");
			mFileOptionType = args.getInt("FRAGMENT_FILE_OPERATION_TYPE_KEY");
		}
		FragmentListener listener = (FragmentListener) activity;
		listener.onFragmentAttach(this, mFragmentIndex);

		initFragment(activity);
		mFileContentObserver = new MediaContentObserver(mUpdateFileListHandler);

	}

	private void initFragment(Activity activity) {
		mActivity = activity;
		mFileOperator = new FileOperator(activity);
		mFileSortHelper = new FileSortHelper();
		initLoaderProgressDialog();
	}

	/**
	 * Resets the shared static path; onActivityCreated then restores it from saved state or places
	 * it at the item root. The data-source receiver is registered here and removed in onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLocale = getResources().getConfiguration().locale;
		mCurrentPath = "";
		
		regDataSourceChangedReceiver();
	}

	/**
	 * Lets this fragment contribute the menu built in onCreateOptionsMenu.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		return super.onCreateView(inflater, container,
				savedInstanceState);
	}

	/**
	 * Restores the index stack, path and checked paths. Any saved state other than NORMAL comes
	 * back as SELECTION, and only if checked paths remain and the saved storage root matches the
	 * current one.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		if (null != savedInstanceState) {
			mIndexList = savedInstanceState
					.getIntegerArrayList(SAVED_INDEX_ARRAY_KEY);
			mCurrentPath = savedInstanceState.getString(SAVED_CUR_PATH_KEY);
			ArrayList<String> savedFilesList = savedInstanceState
					.getStringArrayList(SAVED_CHECKID_KEY);
			addList2CheckedList(savedFilesList);
			int optindex = savedInstanceState
					.getInt("SAVED_OPTION_STATE");
			if (optindex == OptionMenuState.NORMAL.ordinal()) {
				mOptionMenuState = OptionMenuState.NORMAL;
			} else {
				mOptionMenuState = OptionMenuState.SELECTION;
				if (isSelectedFileListEmpty()) {
					mOptionMenuState = OptionMenuState.NORMAL;
				} else {
					try {
						String root = SelectPathSpinnerList
								.getCurrentSpinnerItem().root;
						String savedRoot = savedInstanceState
								.getString("SAVED_CUR_ROOT");
						if (!TextUtils.isEmpty(savedRoot)
								&& !root.equals(savedRoot)) {
							mOptionMenuState = OptionMenuState.NORMAL;
							clearCheckedList();
						}
					} catch (Exception e) {
						MyLog.custException(TAG, "", e);
					}
				}
			}
		}

		try {
			SpinnerListItem item = SelectPathSpinnerList
					.getCurrentSpinnerItem();
			mDataSourceType = item.type;
			mSdCardPath = item.root;
			if (mCurrentPath == null) {
				mCurrentPath = item.root;
			}
			// The separator is appended to both sides so a sibling whose name starts the same is
			// not treated as inside the root: "/storage/sd10" is outside root "/storage/sd1". An
			// empty path, as left by onCreate, becomes "/" here, fails the test and is replaced by
			// the root.
			if (!(mCurrentPath + File.separator).startsWith(mSdCardPath
					+ File.separator)) {
				mCurrentPath = mSdCardPath;
			}
			refreshCurrentPathID();
			 setPath(mCurrentPath,mFileOptionType);
		} catch (Exception e) {
			MyLog.custException(TAG, "", e);
		}

		FilesAdapter adapter = new FilesAdapter(mActivity);
		setAdapter(adapter);

		// With a single storage item, it is opened here. Otherwise opening waits for the selection
		// broadcast handled by mDataSourceMonitor.
		if (SelectPathSpinnerList.getCount() == 1) {
			initAndOpenCurrentPath(SelectPathSpinnerList
					.getCurrentSpinnerItem());
		}
	}

	/**
	 * Called to ask the fragment to save its current dynamic state, so it can
	 * later be reconstructed in a new instance of its process is restarted. If
	 * a new instance of the fragment later needs to be created, the data you
	 * place in the Bundle here will be available in the Bundle given to
	 * {@link Fragment#onCreate(Bundle)},
	 * {@link Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)}, and
	 * {@link Fragment#onActivityCreated(Bundle)}.
	 * <p>
	 * This corresponds to {@link Activity#onSaveInstanceState(Bundle)
	 * Activity.onSaveInstanceState(Bundle)} and most of the discussion there
	 * applies here as well. Note however: <em>this method may be called
	 * at any time before {@link #onDestroy()}</em>. There are many situations
	 * where a fragment may be mostly torn down (such as when placed on the back
	 * stack with no UI showing), but its state will not be saved until its
	 * owning activity actually needs to save its state.
	 * </p>
	 * 
	 * @param outState
	 *            Bundle in which to place your saved state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putIntegerArrayList(SAVED_INDEX_ARRAY_KEY, mIndexList);
		outState.putString(SAVED_CUR_PATH_KEY, mCurrentPath);
		outState.putStringArrayList(SAVED_CHECKID_KEY, mCheckItemPathList);
		// The state is stored as an enum ordinal, so reordering OptionMenuState changes what a
		// restored bundle means.
		outState.putInt("SAVED_OPTION_STATE", mOptionMenuState.ordinal());
		outState.putString("SAVED_CUR_ROOT", mSdCardPath);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		unregDataSourceChangedReceiver();
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Stops content notifications, reports the detach, closes the dialog and clears mActivity.
		// Tasks and callbacks that test mActivity for null then skip their work.
		unregContentObserver();
		FragmentListener listener = (FragmentListener) getActivity();
		listener.onFragmentDetach(this, mFragmentIndex);
		dismissLoaderProgressDialog();
		mActivity = null;
	}

	/**
	 * DISK_COPY has its own menu; NORMAL and SELECTION share the select-path menu.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		switch (mOptionMenuState) {
		case DISK_COPY:
			inflater.inflate(R.menu.filelist_disk_copy_meun, menu);
			break;
		default:
			inflater.inflate(R.menu.select_path_normal_menu, menu);
			break;
		}

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

        // The new-folder item is only made visible here, when the state is not DISK_COPY and the
        // operation type is at least 1. Its default visibility comes from the menu resource.
        if(OptionMenuState.DISK_COPY != mOptionMenuState && mFileOptionType >= 1){
		MenuItem mi = menu.findItem(R.id.newFolder);
		if (mi != null) {
			mi.setVisible(true);
			}
		}
	}


	/**
	 * Every item, including unknown ones, is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.ok:
			// Loads the stored tree URI into Utils.SDCARD_URI before deciding. When the current
			// item needs a tree URI, or the two-flag check built from the activity's removable
			// non-usb source, the item's state and operation type 2 asks for one, selection goes
			// ahead only if a URI is stored. Otherwise DeleteDialog asks the user to grant one.
			Utils.getSdCardUriPreferences(mActivity);
			if (FileOperator
					.getIsNeedSdCardUri(SelectPathSpinnerList
							.getCurrentSpinnerItem())
					|| FileOperator.getIsNeedSdCardUri(
							((SelectPathActivity) mActivity).isRemovable
									&& !((SelectPathActivity) mActivity).root.contains("usb"),
							(!SelectPathSpinnerList.getCurrentSpinnerItem().isRemovable
									|| SelectPathSpinnerList.getCurrentSpinnerItem().root.toLowerCase().contains("usb"))
									&& getActivity().getIntent().getIntExtra("FRAGMENT_FILE_OPERATION_TYPE_KEY", 0) == 2)) {
				if (!TextUtils.isEmpty(Utils.SDCARD_URI)) {
					selectFiles();
				}else {
					DeleteDialog delete = new DeleteDialog();
		        delete.getSdCardUriDialog(mActivity, this);
				}
			}else {
				selectFiles();
			}
			break;
		case R.id.cancel:
			cancelSelectFiles();
			break;
		case R.id.newFolder:
			// disable create folder on a removable sdcard for Android 4.4 on non-FIH phones
			if (CDAUtils.getAndroidSDKVerdion() == 19 && !CDAUtils.isFihPhone()
				&& SelectPathSpinnerList.getCurrentSpinnerItem().isRemovable) {
				if(mNoPermissionToast == null){
					 mNoPermissionToast = Toast.makeText(getActivity(), R.string.fih_file_browser_error_operation_sdcard, Toast.LENGTH_LONG);
				}
				mNoPermissionToast.show();
			} else {
				// For items that need a tree URI, a missing stored URI opens the grant dialog with
				// request code 8720. onActivityResult answers that code by creating the folder
				// once a URI is granted.
				if (FileOperator
						.getIsNeedSdCardUri(SelectPathSpinnerList
								.getCurrentSpinnerItem())) {
					Utils.getSdCardUriPreferences(mActivity);
					if (TextUtils.isEmpty(Utils.SDCARD_URI)) {
						DeleteDialog delete = new DeleteDialog();
						delete.getSdCardUriDialog(mActivity, this,
								8720);
					} else {
						doNewFolder();
					}
				}else {
					doNewFolder();
				}
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Empties the list as soon as the storage item changes, so entries of the old item are not
	 * shown while the new one loads. Requires the adapter set in onActivityCreated.
	 */
	private void clearAdapter() {
		View rootView = getView();
		if (rootView != null) {
			LinearLayout emptyFile = (LinearLayout) rootView
					.findViewById(R.id.empty_filelist_select);

			rootView.findViewById(R.id.selectfile_no_sdcard);
			rootView.findViewById(R.id.selectfile_progress)
					.setVisibility(View.GONE);

				ListView listView = (ListView) rootView
						.findViewById(R.id.selectfile_list_view);
				listView.setEmptyView(emptyFile);
				GridView gridView = (GridView) rootView
						.findViewById(R.id.selectfile_grid_view);
				gridView.setEmptyView(emptyFile);
			
		}

		FilesAdapter adapter = (FilesAdapter) getAdapter();
		adapter.setData(null);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Each helper below holds the list's own lock for its single operation.
	 */
	private boolean containIDinCheckIDList(String path) {
		synchronized (mCheckItemPathList) {
			return mCheckItemPathList.contains(path);
		}
	}

	private void addItemToCheckItemIDList(String path) {
		synchronized (mCheckItemPathList) {
			mCheckItemPathList.add(path);
		}
	}

	private void removeItemFromCheckList(String path) {
		synchronized (mCheckItemPathList) {
			mCheckItemPathList.remove(path);
		}
	}

	private void clearCheckedList() {
		synchronized (mCheckItemPathList) {
			mCheckItemPathList.clear();
		}
	}

	@SuppressWarnings("unused")
	private int getCheckItemIDListSize() {
		synchronized (mCheckItemPathList) {
			return mCheckItemPathList.size();
		}
	}

	/**
	 * Returns the list itself; the lock covers only the return, not the caller's later use.
	 */
	private ArrayList<String> getCheckedList() {
		synchronized (mCheckItemPathList) {
			return mCheckItemPathList;
		}
	}

	/**
	 * Replaces the whole selection; a null list leaves it empty.
	 */
	private void addList2CheckedList(ArrayList<String> list) {
		synchronized (mCheckItemPathList) {
			mCheckItemPathList.clear();
			if (null != list) {
				mCheckItemPathList.addAll(list);
			}
		}
	}

	private boolean isSelectedFileListEmpty() {
		synchronized (mCheckItemPathList) {
			return mCheckItemPathList.isEmpty();
		}
	}

	/**
	 * Ends the picker with RESULT_CANCELED and no path.
	 */
	private void cancelSelectFiles() {
	       getActivity().setResult(Activity.RESULT_CANCELED);
	       getActivity().finish();
	}

	/**
	 * Only TYPE_CLOUD items have a row id. The item's file URI is queried for the row whose _data
	 * equals mCurrentPath. If no row matches, the previous id is kept, and other types leave the
	 * id untouched.
	 */
	private void refreshCurrentPathID(){
		  if(SelectPathSpinnerList
					.getCurrentSpinnerItem().type == StorageType.TYPE_CLOUD){
		      Uri currentUri = SelectPathSpinnerList
		       .getCurrentSpinnerItem().cloudAccountInfo.getFileUri();
		      Cursor cursor = getActivity().getContentResolver()
					  .query(currentUri,
							  new String[]{"_id"},
							  "_data = ?", new String[]{mCurrentPath}, null);
		    if(cursor != null) {
		       if ( cursor.moveToFirst() ){
		         mCurrentPath_ID = cursor.getLong(0);
		         Log.d("CloudPathId","????mCurrentPath="+mCurrentPath+" mCurrentPath_ID="+mCurrentPath_ID);
		       }
				cursor.close();
			}
	  }
	}

	/**
	 * Builds the result URI from the current folder and finishes the activity with RESULT_OK. The
	 * cloud-agent types leave the URI null. The path, its cloud row id and the item's app id are
	 * sent as extras alongside it.
	 */
	@SuppressLint("NewApi")
	private void selectFiles() {
		Uri uri = null;
		SpinnerListItem item = SelectPathSpinnerList
				.getCurrentSpinnerItem();
		switch (item.type) {
		case TYPE_LOCAL:
			// When FileOperator's platform check holds and the target is removable, a toast is
			// shown and the activity stays open without a result.
			if (FileOperator.getIsFihPhoneAndCarryKitKat() && (item.isRemovable
					|| (((SelectPathActivity)mActivity).isRemovable && !SelectPathSpinnerList
							.getCurrentSpinnerItem().isRemovable
							&& getActivity().getIntent()
							.getIntExtra("FRAGMENT_FILE_OPERATION_TYPE_KEY", 0) == 2))) {
				if(mNoPermissionToast == null){
					 mNoPermissionToast = Toast.makeText(getActivity(), R.string.fih_file_browser_error_operation_sdcard, Toast.LENGTH_LONG);
				}
				mNoPermissionToast.show();
				return;
			}
			if (FileOperator.getIsNeedSdCardUri(item)
					|| (FileOperator.getIsNeedSdCardUri(
							((SelectPathActivity) mActivity).isRemovable
									&& !((SelectPathActivity) mActivity).root.contains("usb"),
							!SelectPathSpinnerList.getCurrentSpinnerItem().isRemovable
									|| SelectPathSpinnerList.getCurrentSpinnerItem().root.toLowerCase().contains("usb"))
							&& getActivity()
							.getIntent()
							.getIntExtra(
									"FRAGMENT_FILE_OPERATION_TYPE_KEY",
									0) == 2)) {
				// When started from the file manager, the granted tree URI is returned; otherwise
				// the folder's file URI is returned.
				if (((SelectPathActivity) mActivity).isFromFileManager) {
					uri = Uri.parse(Utils.SDCARD_URI);
				} else {
					uri = Uri.fromFile(new File(mCurrentPath));
				}
			} else {
				if (!TextUtils.isEmpty(mCurrentPath)) {
					uri = Uri.fromFile(new File(mCurrentPath));
				}
			}
			break;
		case TYPE_CLOUD:
			// Worked: a cloud folder with row id 42 yields CLOUD_CONTENT_URI with "/42" appended.
			// An id never found by refreshCurrentPathID stays at its last value, initially 0.
			uri = Uri.withAppendedPath(
					CloudStoreInfo.AccountContextInfoColumns.CLOUD_CONTENT_URI,
					String.valueOf(mCurrentPath_ID));
			break;
		case TYPE_CLOUDAGENT_BAIDU:
			break;
		case TYPE_CLOUDAGENT_SUGARSYNC:
			break;
		default:
			break;
		}
		Intent intent = new Intent();
		intent.putExtra("DOWNLOAD_PATH", uri);
		intent.putExtra("FETCH_FOLDER_APPID_KEY", item.appid);
		intent.putExtra("FETCH_FOLDER_FETCH_PATH_KEY", mCurrentPath);
		intent.putExtra("FETCH_FOLDER_FETCH_PATH_KEY2",mCurrentPath_ID);

		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}

	/**
	 * Returns how many folders path lies below the current item's root, and expects path to begin
	 * with that root. Worked: root "/storage/x" and path "/storage/x/a/b" leave "/a/b", which
	 * splits into "", "a", "b", so the level is 2. The root itself leaves an empty remainder and
	 * gives 0, as does a missing item or root.
	 */
	private int getPathLevel(String path) {
		int iLevel = 0;
		SpinnerListItem item = SelectPathSpinnerList
				.getCurrentSpinnerItem();
		if (null != item) {
			String root = item.root;
			if (null != root) {
				String ends = path.substring(root.length());
				if (null != ends && !ends.isEmpty()) {
					String[] tmpStr = ends.split(File.separator);
					if (null != tmpStr) {
						iLevel = tmpStr.length - 1;
					}
				}
			}
		}
		return iLevel;
	}

	/**
	 * Local broadcast action whose extras carry the selected position under
	 * SPINNERLIST_CUR_POSITION.
	 */
	private static final String DATA_SOURCE_CHANGE_BROADCAST_ACTION = "PATH_SELECT_SPINNER_ITEM_SELECTED_CHANGE";
	/**
	 * Ignores broadcasts once the fragment has lost its activity. Otherwise it clears the list and
	 * opens the item at the broadcast position. A missing bundle, or a position outside 0 to
	 * count-1, falls back to the current spinner item.
	 */
	private BroadcastReceiver mDataSourceMonitor = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (getActivity() == null) {
				MyLog.e(TAG,
						"FileSelectFragment has been destroyed when received DataSource Broadcast!!");
				return;
			}
			clearAdapter();
			SpinnerListItem item = null;
			Bundle bundle = intent.getExtras();
			if (null != bundle) {
				int pos = bundle
						.getInt("SPINNERLIST_CUR_POSITION");
				if (pos >= 0 && pos < SelectPathSpinnerList.getCount()) {
					item = SelectPathSpinnerList.getSpinnerListItem(pos);
				} else {
					item = SelectPathSpinnerList.getCurrentSpinnerItem();
				}
			} else {
				item = SelectPathSpinnerList.getCurrentSpinnerItem();
			}
			initAndOpenCurrentPath(item);
		}
	};

	/**
	 * Uses the local broadcast manager, so only senders inside this app reach the receiver.
	 */
	private void regDataSourceChangedReceiver() {
		IntentFilter filter = new IntentFilter(DATA_SOURCE_CHANGE_BROADCAST_ACTION);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDataSourceMonitor, filter);
	}

	private void unregDataSourceChangedReceiver() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDataSourceMonitor);
	}

	/**
	 * Only results with code -1 are acted on. For the two tree-grant codes, the returned tree URI
	 * is accepted only when its path ends with ":" and does not contain "primary". For example,
	 * "/tree/1A2B-3C4D:" is accepted, while "/tree/primary:" reopens the grant dialog.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		// A crop result carrying data is forwarded unchanged as this activity's result, and the
		// picker closes.
		if (requestCode == REQ_CODE_CROP_IMG) {
			if (result != null) {
				if (resultCode == -1) {
					getActivity().setResult(Activity.RESULT_OK, result);
					getActivity().finish();
				}
			}
		}else if (requestCode == 8712) {
			if (resultCode == -1) {
				Uri treeUri = result.getData();
				DocumentFile pickedDir = DocumentFile.fromTreeUri(mActivity,
						treeUri);
				 pickedDir.isDirectory();
				 // Takes just the last character of the URI path.
				 String treeUriString = treeUri.getPath().substring(
						 treeUri.getPath().length() - 1);
				 if (":".equals(treeUriString) && !treeUri.getPath().contains("primary")) {
					 // Remember the granted sdcard tree uri
					 Utils.setSdCardUriPreferences(mActivity, treeUri.toString());
					 mUpdateFileListHandler.sendEmptyMessage(4096);
					 // Reloads the stored preference into Utils.SDCARD_URI so selectFiles returns
					 // the URI just granted.
					 Utils.getSdCardUriPreferences(mActivity);
					 selectFiles();
				 } else {
					 DeleteDialog delete = new DeleteDialog();
					 delete.getSdCardUriDialog(mActivity, this);
				 }
			}
		} else if(requestCode == 8720) {
			if (resultCode == -1) {
				Uri treeUri = result.getData();
				 String treeUriString = treeUri.getPath().substring(
						 treeUri.getPath().length() - 1);
				 if (":".equals(treeUriString) && !treeUri.getPath().contains("primary")) {
					 // Remember the granted sdcard tree uri
					 Utils.setSdCardUriPreferences(mActivity, treeUri.toString());
					 // Same acceptance rule as above; an accepted URI is stored, then the
					 // new-folder dialog opens again.
					 doNewFolder();
				 } else {
					 DeleteDialog delete = new DeleteDialog();
					 delete.getSdCardUriDialog(mActivity, this);
				 }
			}
		}
	}

	/**
	 * Builds a "parent = <id>" filter. The root or an empty path uses parent 0; otherwise the row
	 * whose _data equals path supplies the id, so a row with _id 57 gives "parent = 57". An empty
	 * string comes back when the activity is gone or no row matched, and callers then fall back to
	 * a LIKE query.
	 */
	private String getQueryStringForLan(WeakReference<Activity> refActivity, SpinnerListItem item, String path, Uri uri) {
		long parentId = -1;
		String where = "";
		if (TextUtils.isEmpty(path) || path.equals(item.root)) {
			parentId = 0;
		} else if (refActivity == null) {
			return where;
		} else {
			Activity act = refActivity.get();
			if (act == null) {
				return where;
			}
			Cursor cursor = act.getContentResolver()
					.query(uri,
							LanStorageInfo.Lan_Context_Projection,
							"_data = ?", new String[]{path},
							null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					parentId = cursor.getLong(cursor
							.getColumnIndex("_id"));
				}
				cursor.close();
			}
		}
		if (parentId != -1) {
			where = "parent = " + parentId;
		}
		return where;
	}

	/**
	 * Queries the sub folders of the given path from the provider of the storage item.
	 * @return the folder entries
	 */
	private List<FihFile> getFoldersFromDataBase(WeakReference<Activity> refActivity,
                                                          SpinnerListItem item, String path) {
		List<FihFile> fileList = new ArrayList<FihFile>();
		// An empty path yields an empty list without querying.
		if (TextUtils.isEmpty(path)) {
			return fileList;
		}
		Uri uri = null;
		String dataColName = "", nameColName = "", mimeTypeColName = "", fileTypeColName = "", idColName = "_id";
		String where = "";
		switch (item.type) {
		// Local folders come from the media store's files table: rows whose format column holds a
		// fixed value and whose _data passes Utils' LIKE and NOT LIKE helpers for the path.
		case TYPE_LOCAL:
			uri = MediaStore.Files.getContentUri("external");
			dataColName = "_data";
			nameColName = "_display_name";
			mimeTypeColName = "mime_type";
			fileTypeColName = Utils.getFilesFileFormatColumn();
			where = fileTypeColName + " = 12289"
					+ " AND " + dataColName + Utils.getDBStringWithLike(path)
					+ " AND " + Utils.getDBStringWithNotLike(path);
			break;
		case TYPE_CLOUD:
			uri = SelectPathSpinnerList.getCurrentSpinnerItem().cloudAccountInfo.getFileUri();
			dataColName = "_data";
			nameColName = "_display_name";
			mimeTypeColName = "mime_type";
			fileTypeColName = "format";
			where = getQueryStringForLan(refActivity, item, path, uri);
			if (TextUtils.isEmpty(where)) {
				if (path.endsWith(File.separator) && path.length() > 1) {
					where = fileTypeColName + " = 12289"
							+ " AND " + Utils.getSubItemsWithLikeBySQL(dataColName, path);
				} else {
					where = fileTypeColName + " = 12289"
							+ " AND " + Utils.getSubItemsWithLikeBySQL(dataColName, path);
				}
			}
			MyLog.e(TAG, "where:" + where);
			break;
		// The two cloud-agent types share one schema and differ only in their content URI.
		case TYPE_CLOUDAGENT_BAIDU:
			uri = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI;
			dataColName = "fullPath";
			nameColName = "DisplayName";
			mimeTypeColName = "MediaType";
			fileTypeColName = "Folder_File_Type";
			where = fileTypeColName + " = 1"
					+ " AND " + dataColName + Utils.getDBStringWithLike(path)
					+ " AND " + dataColName + Utils.getDBStringWithNotLike(path);
			break;
		case TYPE_CLOUDAGENT_SUGARSYNC:
			uri = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI;
			dataColName = "fullPath";
			nameColName = "DisplayName";
			mimeTypeColName = "MediaType";
			fileTypeColName = "Folder_File_Type";
			where = fileTypeColName + " = 1"
					+ " AND " + dataColName + Utils.getDBStringWithLike(path)
					+ " AND " + dataColName + Utils.getDBStringWithNotLike(path);
			break;
		case TYPE_CLOUDAGENT_LAN:
			uri = LanDeviceUtil.getFilesUriFromAppID(item.appid);
			dataColName = "_data";
			nameColName = "_display_name";
			mimeTypeColName = "mime_type";
			fileTypeColName = "format";
			where = getQueryStringForLan(refActivity, item, path, uri);
			if (TextUtils.isEmpty(where)) {
				if (path.endsWith(File.separator) && path.length() > 1) {
					where = fileTypeColName + " = 12289"
							+ " AND " + Utils.getSubItemsWithLikeBySQL(dataColName, path);
				} else {
					where = fileTypeColName + " = 12289"
							+ " AND " + Utils.getSubItemsWithLikeBySQL(dataColName, path);
				}
			}
			MyLog.e(TAG, "where:" + where);
			break;
		default:
			break;
		}
		// Nothing is queried for an unknown type or when the activity has been collected, which
		// gives an empty list.
		if (null != uri) {
			String[] projs = { dataColName, nameColName, mimeTypeColName, fileTypeColName, idColName };
			if (null != refActivity) {
				Activity act = refActivity.get();
				if (null != act) {
					Cursor cursor = act.getContentResolver().query(uri, projs, where, null, null);
					if (null != cursor) {
						if (cursor.moveToFirst()) {
							while (!cursor.isAfterLast()) {
								String itemPath = cursor.getString(cursor
										.getColumnIndex(dataColName));
								String itemName = cursor.getString(cursor
										.getColumnIndex(nameColName));
								String mime_type = cursor.getString(cursor
										.getColumnIndex(mimeTypeColName));
								int file_type = cursor.getInt(cursor.getColumnIndex("format"));
								FolderInfo folderInfo = new FolderInfo();
								folderInfo.recordid = (int) cursor.getLong(cursor.getColumnIndex("_id"));
								folderInfo.strAppID = item.appid;
								folderInfo.strFullPathName = itemPath;
								folderInfo.name = itemName;
								folderInfo.mimetype = mime_type;
								// A row counts as a disk when its format is
								// MtpConstants.FORMAT_ASSOCIATION and its MIME type is
								// "folder/disk". It counts as a folder on that format alone. Other
								// rows keep FolderInfo's default type.
								if(file_type == MtpConstants.FORMAT_ASSOCIATION
										&& "folder/disk".equals(mime_type)){
									folderInfo.type = FolderInfo.CloudFileType.Disk_Type;
								}else if(file_type == MtpConstants.FORMAT_ASSOCIATION){
									folderInfo.type = FolderInfo.CloudFileType.Foler_Type;
								}
								fileList.add(new FihFile(folderInfo));
								cursor.moveToNext();
							}
						}
						cursor.close();
					}
				}
			}
		}
		return fileList;
	}

	/**
	 * Shows a dialog proposing a unique folder name under mCurrentPath and creates the folder in
	 * the current source. API 21 and later use a themed wrapper; earlier versions take the action
	 * bar's themed context and set a light theme on it.
	 */
	private void doNewFolder() {
		Context ctx = null;
		if(CDAUtils.getAndroidSDKVerdion() >= 21){
			ctx = new ContextThemeWrapper(getActivity(), R.style.InLifeTheme);
		}else{
			ctx = getActivity().getActionBar().getThemedContext();
			ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
		}
		LayoutInflater factory = LayoutInflater.from(ctx);
		final View view = factory.inflate(R.layout.newfolderview, null);
		final EditText name = (EditText) view.findViewById(R.id.folder_name);
		final TextView path = (TextView) view.findViewById(R.id.path);
		final TextView error = (TextView) view.findViewById(R.id.error_log);
		// The label shows a readable location: local paths through StorageVolumeUtil, LAN paths
		// prefixed by the item description, and other paths with the root replaced by the
		// description. replaceFirst reads item.root as a regular expression.
		if (mDataSourceType == StorageType.TYPE_LOCAL) {
			path.setText("(" + StorageVolumeUtil.getDescriptionPath(mCurrentPath) + ")");
		} else {
			SpinnerListItem item = SelectPathSpinnerList.getCurrentSpinnerItem();
			if (item.root.equals(LanDeviceUtil.LAN_DISK_ROOT_PATH)) {
				path.setText("(" + item.description + mCurrentPath + ")");
			} else {
				path.setText("(" + mCurrentPath.replaceFirst(item.root, item.description) + ")");
			}
		}
		name.setText(getNewFolderName(mCurrentPath,
				getString(R.string.fih_filebrowser_new_folder_name)));
		// Selects the whole proposed name so typing replaces it.
		name.setSelection(0, name.getText().length());
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int button) {
				// AlertDialog buttons close the dialog on any press, so a rejected name only
				// produces a toast, and the user has to open the dialog again.
				if (button == DialogInterface.BUTTON_POSITIVE) {
					String folder_name = name.getText().toString().trim();
					if (folder_name.equals("")) {
						Toast.makeText(
								SelectPathFragment.this.getActivity(),
								R.string.fih_file_browser_error_empty_folder_txt,
								Toast.LENGTH_SHORT).show();
					} else {
						// Names are checked in order: invalid characters, then an existing entry
						// of any letter case in the folder.
						if (!Utils.checkFilenameValid(folder_name))
							Toast.makeText(
									SelectPathFragment.this.getActivity(),
									R.string.fih_file_browser_error_invalid_folder_txt,
									Toast.LENGTH_SHORT).show();
						else if (checkFilenameExist(mCurrentPath, folder_name)) {
							Toast.makeText(getActivity(),
									R.string.fih_file_browser_file_folder_exsit, Toast.LENGTH_SHORT)
									.show();
						} else {
							if (null != mActivity) {
								InputMethodManager imm = (InputMethodManager) mActivity
										.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(
										name.getWindowToken(), 0);
							}
							StorageType type = SelectPathSpinnerList.getCurrentSpinnerItemType();
							if (StorageType.TYPE_LOCAL == type) {
								// With a tree URI, the folder is created through DocumentFile
								// under the document matching mCurrentPath. isNotFindFile marks
								// that no such document was found, which selects a different error
								// toast.
								boolean isNotFindFile = false;
								File folder = new File(mCurrentPath, folder_name);
								boolean result = false;
								if (FileOperator.getIsNeedSdCardUri(SelectPathSpinnerList.getCurrentSpinnerItem())) {
		    						 Utils.getSdCardUriPreferences(SelectPathFragment.this.getActivity());
		    						 Uri uri = Uri.parse(Utils.SDCARD_URI);
		    						 DocumentFile pickedDir = DocumentFile.fromTreeUri(SelectPathFragment.this.getActivity(), uri);
		    						 if (FileOperator.getDocumentFilePath(SelectPathFragment.this.getActivity(),mCurrentPath, pickedDir) == null){
		    							 isNotFindFile = true;
		    						 } else {
		    							 DocumentFile documentFile = FileOperator.getDocumentFilePath(SelectPathFragment.this.getActivity(),mCurrentPath, pickedDir).createDirectory(folder_name);
		    							 result = documentFile != null && documentFile.exists();
		    						 }
								}else {
									result = folder.mkdir();
								}
								// Set before the result is known, so even a failed attempt leaves
								// the name for endRefreshTask to look for.
								mNewFileName = folder_name;
								if (result) {
							            // On success the new folder is scanned into FileDataBase
							            // and the list reloads; that reload scrolls to the folder
							            // through mNewFileName.
							            FileDataBase.ScanFolder(folder.getAbsolutePath());
										FileListResetLoader();
								} else {
									if (isNotFindFile) {
										Toast.makeText(SelectPathFragment.this.getActivity(),
												R.string.fih_file_browser_error_not_find_file,
												Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(
												SelectPathFragment.this.getActivity(),
												R.string.fih_file_browser_error_create_folder_txt,
												Toast.LENGTH_SHORT).show();
									}
								}

							}
							else if (StorageType.TYPE_CLOUD == type) {
								// The cloud request runs on a plain thread, using values copied
								// into finals. Success is not handled here: the progress dialog is
								// closed when handleCloudAgentResponese reports the creation
								// through message 4101.
								forceShowLoaderProgressDialog();
					            final SpinnerListItem item = SelectPathSpinnerList.getCurrentSpinnerItem();
					            final String folderName = folder_name;
					            final long parentFolderId = mCurrentPath_ID;
					            
					            new Thread() {
					            	@Override
									public void run() {
										try {
											CloudServiceProxy serviceProxy = 
													new CloudServiceProxy(SelectPathFragment.this.getActivity().getApplicationContext());
											serviceProxy.reqCreateFolder(item.appid, parentFolderId, folderName);
										} catch (RemoteException e) {
											e.printStackTrace();
											// The failure path is posted to the handler, so the
											// dialog and toast are touched on its looper thread.
											mUpdateFileListHandler.post(new Runnable() {
												@Override
												public void run() {
													dismissLoaderProgressDialog();
													if (null != mActivity) {
														Toast.makeText(mActivity,
																R.string.fih_file_browser_error_create_folder_txt,
																Toast.LENGTH_SHORT).show();
													}
												}
											});
										}
									}
								}.start();
							}
						}
					}
				}
			}
		};
		final Dialog new_folder = new AlertDialog.Builder(ctx)
				.setTitle(R.string.add_new_folder_menu).setView(view)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.create();
		// Keeps the soft keyboard visible without resizing the layout. The keyboard is requested
		// 300 ms later, after show() has run.
		new_folder.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		new Handler().postDelayed(new  Runnable(){
			public void run(){
				if (null != mActivity) {
					InputMethodManager iManager = (InputMethodManager) mActivity.getApplicationContext()
							.getSystemService(
									Context.INPUT_METHOD_SERVICE);
					iManager.showSoftInput(name, 0);
				}
			}
		}, 300);
		new_folder.show();
		// Validates the name as it is typed. Inside this watcher, changing the editable triggers
		// the watcher again with the corrected text.
		name.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty or blank text disables OK and shows the empty-name message.
				if (name.getText().toString().trim().length() == 0) {
					((AlertDialog) new_folder).getButton(-1).setEnabled(false);
					error.setText(R.string.fih_file_browser_error_empty_folder_txt);
				} else {
					boolean bCorrect = false;
					// Invalid characters are removed from the editable in place by
					// Utils.correctFileName, together with a toast listing the forbidden
					// characters and a 50 ms vibration.
					if (Utils.checkFilenameValid(name.getText().toString().trim()) == false) {
						Utils.correctFileName(s, false);
						Toast.makeText(getActivity(), getString(R.string.fih_file_browser_cannot_contain_characters, getIllegalString()), Toast.LENGTH_LONG).show();
						Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
						vibrator.vibrate(50);
					} else {

						error.setText(null);
						((AlertDialog) new_folder).getButton(-1).setEnabled(true);
					}
					// When isMaxFileName reports a positive value, the text is cut by
					// correctFileName. The limit message appears when the second check returns 0
					// without a cut, or a negative value after one.
					int iMax = Utils.isMaxFileName(name.getText().toString().trim());
					if (iMax > 0) {
						Utils.correctFileName(s, true);
						bCorrect = true;
					}
					iMax = Utils.isMaxFileName(name.getText().toString().trim());
					if ((iMax == 0 && bCorrect == false) || (iMax < 0 && bCorrect==true)) {
				 		error.setText(R.string.fih_file_browser_reach_max_characters);
					}
				}
			}
		});
	}

	/**
	 * Worked: if "New folder" and "New folder1" exist, the result is "New folder2". Existence is
	 * checked on the local file system, even for non-local sources. An empty path gives "".
	 */
	private String getNewFolderName(String path, String name) {
		if (TextUtils.isEmpty(path)) {
			return "";
		}
		String sep = path.endsWith(File.separator) ? path : path + File.separator;
		String newFileName = name;
		int i = 1;
		while (new File(sep + newFileName).exists()) {
			newFileName = name + i;
			i++;
		}
		return newFileName;
	}
	
	/**
	 * Compares names ignoring case, so "Docs" clashes with "docs". If the folder cannot be listed,
	 * the name counts as free.
	 */
	private static boolean checkFilenameExist(String path, String filename) {
		boolean isSame = false;	 
		File curFile = new File(path); 
		String [] files = curFile.list(); 
		if(null != files) { 
			for(String f : files) { 
				if(f.equalsIgnoreCase(filename)) { 
					isSame = true;
		 			break; 
				}
			}
		}	 
		return isSame; 
	}

	/**
	 * Character list for the error toast: only "/" on emulated storage, and the wider set
	 * elsewhere.
	 */
	private String getIllegalString() {
		if (StorageVolumeUtil.isCurStorageEmulated(mCurrentPath)) {
			return "/";
		} else {
			return "/ \\ : * ? \" < > |";
		}
	}

	/**
	 * Switches to a storage item. The current path is kept if it lies inside the new item;
	 * otherwise it becomes the item root and its cloud id is refreshed. The index stack is reset,
	 * SELECTION ends, and the load starts through beginRefreshTask directly, so it runs even while
	 * the fragment is not visible. The content observer is moved to the new source.
	 */
	private void initAndOpenCurrentPath(SpinnerListItem item) {
		mDataSourceType = item.type;
		mSdCardPath = item.root;
		if (!isPathInStorage(mCurrentPath, mDataSourceType, mSdCardPath)) {
			mCurrentPath = item.root;
			refreshCurrentPathID();
		}
		m_iIndex = 0;
		mIndexList.clear();
		if (mOptionMenuState == OptionMenuState.SELECTION) {
			setOptionMenuState(OptionMenuState.NORMAL);
			clearCheckedList();
		}
		setPath(mCurrentPath,mFileOptionType);
		beginRefreshTask();
		regContentObserver(item);
	}

	/**
	 * The appended separator keeps "/storage/sd10" from counting as inside "/storage/sd1". For LAN
	 * items, a path under any non-LAN item's root is rejected first, then paths starting with the
	 * LAN disk root are accepted. An empty path never counts as inside.
	 */
	private boolean isPathInStorage(String path, StorageType type, String root) {
		boolean bInRoot = false;
		if (!TextUtils.isEmpty(path)) {
			if (type == StorageType.TYPE_CLOUDAGENT_LAN) {
				for (SpinnerListItem item : SelectPathSpinnerList.getSpinnerListItems()) {
					if (item.type != StorageType.TYPE_CLOUDAGENT_LAN
							&& (path + File.separator).startsWith(item.root + File.separator)) {
						return bInRoot;
					}
				}
				if (path.startsWith(LanDeviceUtil.LAN_DISK_ROOT_PATH)) {
					bInRoot = true;
				}
			} else {
				if ((path + File.separator).startsWith(root
						+ File.separator)) {
					bInRoot = true;
				}
			}
		}
		return bInRoot;
	}

	/**
	 * Unregisters first, so the single observer watches only the new source. Local items watch the
	 * whole media provider including descendants; TYPE_CLOUD and other unlisted types register
	 * nothing.
	 */
	private void regContentObserver(SpinnerListItem item) {
		unregContentObserver();
		switch (item.type) {
		case TYPE_LOCAL:
			getActivity().getContentResolver().registerContentObserver(
					Uri.parse("content://media/"), true,
					mFileContentObserver);
			break;
		case TYPE_CLOUDAGENT_BAIDU:
			getActivity().getContentResolver().registerContentObserver(
					CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI,
					true, mFileContentObserver);
			break;
		case TYPE_CLOUDAGENT_SUGARSYNC:
			getActivity().getContentResolver().registerContentObserver(
					CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI,
					true, mFileContentObserver);
			break;
		case TYPE_CLOUDAGENT_LAN:
			getActivity().getContentResolver().registerContentObserver(
					LanDeviceUtil.getFilesUriFromAppID(item.appid),
					true, mFileContentObserver);
			break;
		default:
			break;
		}
	}

	/**
	 * Requires an attached activity for its content resolver.
	 */
	private void unregContentObserver() {
		if (null != mFileContentObserver) {
			getActivity().getContentResolver().unregisterContentObserver(
					mFileContentObserver);
		}
	}

	/**
	 * Paths under the two cloud-agent roots and the LAN root are dropped unless the current source
	 * is TYPE_CLOUD. Any other non-null path goes to updateThumbnail.
	 */
	public void updateCloudThumbnail(String path, Bitmap bmp) {
		if (null != path) {
			boolean bResult = true;
			if (path.startsWith(CloudAgentManager.gBaiduRootPath)
					&& mDataSourceType != StorageType.TYPE_CLOUD) {
				bResult = false;
			}
			if (path.startsWith("/SugarSync/magicBriefcase")
					&& mDataSourceType != StorageType.TYPE_CLOUD) {
				bResult = false;
			}
			if (path.startsWith(LanDeviceUtil.LAN_DISK_ROOT_PATH)
					&& mDataSourceType != StorageType.TYPE_CLOUD) {
				bResult = false;
			}
			if (bResult) {
				updateThumbnail(path, bmp);
			}
		}
	}

	/**
	 * Finds the row by its tag, which getListView sets to the path, or to the item id for
	 * TYPE_CLOUD; a cloud caller must therefore pass the id as text. The update is skipped unless
	 * getMyViewState returns 0.
	 */
	public void updateThumbnail(String path, Bitmap bmp) {
		if (null != path && null != bmp) {
			AbsListView av = this.getMyView();
			if (null != av) {
				if (this.getMyViewState() == 0) {
					View view = av.findViewWithTag(path);
					if (view != null) {
						ImageView icon = (ImageView) view
								.findViewById(R.id.selectfile_icon);
						icon.setImageDrawable(new BitmapDrawable(bmp));
					}
				}
			}
		}
	}

	/**
	 * Adapter over FihFile rows. getView inflates selectfile_list_item rather than the layout
	 * passed to the constructor.
	 */
	private class FilesAdapter extends ArrayAdapter<FihFile> {
		private final LayoutInflater mInflater;

		public FilesAdapter(Context context) {
			super(context, R.layout.list_item_icon_text);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Replaces all rows; null leaves the adapter empty.
		 */
		public void setData(List<FihFile> data) {
			clear();
			if (data != null) {
				addAll(data);
			}
		}

		/**
		 * Returns the file id of the first row with this path, or 0 when none matches.
		 */
		public long getItemDBId(String path) {
			int count = this.getCount();
			long mFileID = 0;
			for (int i = 0; i < count; i++) {
				FihFile file = getItem(i);
				if (file.mPath.equals(path)) {
					mFileID = file.mCustFileColumns.mFileID;
					break;
				}
			}
			return mFileID;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getListView(position, convertView, parent);
		}

		private View getListView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.selectfile_list_item,
						parent, false);
			} else {
				view = convertView;
			}
			FihFile item = getItem(position);
			// The tag links a row to updateThumbnail: the item id for TYPE_CLOUD, the path
			// otherwise.
			String tag = "";
			if (SelectPathSpinnerList
					.getCurrentSpinnerItem().type == StorageType.TYPE_CLOUD) {
				tag = String.valueOf(item.mID);
			} else {
				tag = item.mCustFileColumns.mPath;
			}
			if (null != item) {
				view.setTag(tag);
			}
			ImageView fileImage = (ImageView) view
					.findViewById(R.id.selectfile_icon);
			TextView fileName = (TextView) view
					.findViewById(R.id.selectfile_name);

			Bitmap cacheBMP = null;
			// A recycled view gets a transparent background and a fresh icon before the thumbnail
			// logic runs, so nothing from its previous row remains.
			view.setBackgroundColor(Color.TRANSPARENT);
			if (item.mIsDisk) {
				fileImage.setImageResource(R.drawable.ic_type_disc);
			} else if (item.mIsFolder) {
				fileImage.setImageResource(R.drawable.ic_type_folder_l);
			} else {
				String mime_type = item.mCustFileColumns.mMIMEType;
				String extension = FileUtils.getExtFromFilename(item.mPath);
				int resource_id = MimeTypeResource.getResourceId(mime_type, extension, 0);
				fileImage.setImageResource(resource_id);
				if (((FileManagerApp) mActivity
						.getApplicationContext()).DEBUG) {
				}
				// Thumbnails come from the application's memory cache, keyed by path, modification
				// time and size. On a miss, and only when getMyViewState returns 0, a
				// SetImageBitmapThread for this one item is queued on the serial executor, which
				// is the same queue the list loads use.
				switch (item.mCustFileColumns.mMediaType) {
				case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
					cacheBMP = mMyAP.getBitmapFromMemCache(
							item.mCustFileColumns.mPath,
							item.mModified, item.mSize);
					if (cacheBMP != null) {
						Log.d("ThumbCache", "cacheBMP != null");
						fileImage.setImageBitmap(cacheBMP);
					} else {
						Log.d("ThumbCache", "cacheBMP == null");
						if (getMyViewState() == 0) {
							ArrayList<FihFile> array = new ArrayList<FihFile>();
							array.add(item);
							new SetImageBitmapThread(getActivity(), array,
									false)
									.executeOnExecutor(
											AsyncTask.SERIAL_EXECUTOR,
											(Void[]) null);
						}
					}
					break;
				case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
					cacheBMP = mMyAP.getBitmapFromMemCache(
							item.mCustFileColumns.mPath,
							item.mModified, item.mSize);
					if (null != cacheBMP) {
						fileImage.setImageBitmap(cacheBMP);
					} else {
						if(getMyViewState()==0){
							ArrayList<FihFile> array = new ArrayList<FihFile>();
							array.add(item);
							new SetImageBitmapThread(getActivity(), array,false)
							.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,(Void[]) null);
						}
					}
					break;
				default:
					// Rows without a media type fall back to the MIME type: images from any
					// source, videos only from local or LAN sources, and packages only from local
					// storage.
					if (null != mime_type) {
						if (mime_type.toLowerCase(Locale.US).startsWith(
								"image/")) {
							cacheBMP = mMyAP.getBitmapFromMemCache(
									item.mCustFileColumns.mPath,
									item.mModified, item.mSize);
							if (null != cacheBMP) {
								fileImage.setImageBitmap(cacheBMP);
							} else {
								if (getMyViewState() == 0) {
									ArrayList<FihFile> array = new ArrayList<FihFile>();
									array.add(item);
									new SetImageBitmapThread(getActivity(),
											array, false)
											.executeOnExecutor(
													AsyncTask.SERIAL_EXECUTOR,
													(Void[]) null);
								}
							}
						} else if (mime_type.toLowerCase(Locale.US).startsWith(
								"video/")) {
							cacheBMP = mMyAP.getBitmapFromMemCache(
									item.mCustFileColumns.mPath,
									item.mModified, item.mSize);
							if (null != cacheBMP) {
								fileImage.setImageBitmap(cacheBMP);
							} else if (getMyViewState() == 0 && (mDataSourceType == StorageType.TYPE_LOCAL || mDataSourceType == StorageType.TYPE_CLOUDAGENT_LAN)) {
								ArrayList<FihFile> array = new ArrayList<FihFile>();
								array.add(item);
								new SetImageBitmapThread(getActivity(), array,
										false).executeOnExecutor(
										AsyncTask.SERIAL_EXECUTOR,
										(Void[]) null);
							}
						} else if ((mime_type.equalsIgnoreCase("application/vnd.android.package-archive") 
								|| extension.equalsIgnoreCase("apk"))) {
							// use the standard apk mime type for the thumbnail lookup
							item.mCustFileColumns.mMIMEType = "application/vnd.android.package-archive";
							cacheBMP = mMyAP.getBitmapFromMemCache(
									item.mCustFileColumns.mPath,
									item.mModified, item.mSize);
							if (null != cacheBMP) {
								fileImage.setImageBitmap(cacheBMP);
							} else {
								if (getMyViewState() == 0 && mDataSourceType == StorageType.TYPE_LOCAL) {
									ArrayList<FihFile> array = new ArrayList<FihFile>();
									array.add(item);
									new SetImageBitmapThread(getActivity(),
											array, false)
											.executeOnExecutor(
													AsyncTask.SERIAL_EXECUTOR,
													(Void[]) null);
								}
							}
						}
					}
					break;
				}
			}
			fileName.setText(item.mName);
			return view;
		}
	}

	/**
	 * Only posts messages to the handler. Both create-folder responses close the progress dialog
	 * and reload; a file-list response reloads. Nothing happens once the fragment is detached.
	 */
	public void handleCloudAgentResponese(CloudAgentResponseType resType, int iStatus) {
		Activity act = this.getActivity();
		if (null != act ) {	
			switch(resType){
				case NEW_RES_TYPE_CREATEFOLDER:
					mUpdateFileListHandler.sendEmptyMessage(4101);
					break;
				case RES_TYPE_LISTFILES:
					mUpdateFileListHandler.sendEmptyMessage(FILELIST_MSG_UPDATE);
					break;
				case RES_TYPE_CREATEFOLDER:
					mUpdateFileListHandler.sendEmptyMessage(4101);
					break;
				default:
				    break;
			}
		}
	}

	/**
	 * Loads the entries of one folder in the background. Non-local items go through
	 * getFoldersFromDataBase; local ones are listed with FileShowFilter, and FileOperator fills in
	 * their columns. The activity is held through a WeakReference, and if it has been collected
	 * the database path returns nothing. A missing item, a null path or an unreadable folder
	 * yields an empty list.
	 */
	class LocalRefreshTask extends AsyncTask<String, Void, List<FihFile>> {
		private static final String TAG = "LocalRefreshTask-SelectPath";
		private SpinnerListItem mItem = null;
		private WeakReference<Activity> mWeakRefActivity = null;

		public LocalRefreshTask(SpinnerListItem item, Activity act) {
			mItem = item;
			mWeakRefActivity = new WeakReference<Activity>(act);
		}

		protected void onPreExecute() {
			MyLog.d(TAG, "onPreExecute");
		}

		@Override
		protected List<FihFile> doInBackground(String... params) {
			List<FihFile> data = new ArrayList<FihFile>();
			if (null == mItem) {
				return data;
			} else if (mItem.type != StorageType.TYPE_LOCAL) {
				MyLog.d(TAG, "open:" + params[0] );
				data = getFoldersFromDataBase(mWeakRefActivity, mItem, params[0]);
			} else {
				if (params == null) {
					MyLog.e(TAG, "params == null");
					return data;
				}
				String currentPath = params[0];
				if (currentPath == null) {
					MyLog.e(TAG, "currentPath == null");
					return data;
				}
				MyLog.d(TAG, "currentPath = " + currentPath);
				File f = new File(currentPath);
				File[] files = f
						.listFiles(new FileShowFilter());

				if (files == null) {
					MyLog.e(TAG, "files == null");
					return data;
				}
				for (int i = 0; i < files.length; i++) {
					FihFile entry = new FihFile(files[i]);
					data.add(entry);
				}
				mFileOperator.setFileArrayFileColumns(currentPath, data);
			}
			return data;
		}

		@Override
		protected void onPostExecute(List<FihFile> result) {
			MyLog.d(TAG, "onPostExecute");
			// Hands the result to endRefreshTask on the main thread, even if the fragment has been
			// detached in the meantime.
			endRefreshTask(result);
		}
	}

	/**
	 * Delay half of the progress-dialog logic: sleeps one second off the main thread, then sends
	 * FILELIST_MSG_SHOW_PROGRESS, which shows the dialog only if m_bFilesLoading is still set. An
	 * interrupted sleep sends the message early.
	 */
	private class showLoaderDialogTsk extends AsyncTask<Void, Void, Void> {
		private Handler mHandler;

		public showLoaderDialogTsk(Handler handler) {
			mHandler = handler;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				MyLog.custException(TAG, "", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Message msg = mHandler.obtainMessage(FILELIST_MSG_SHOW_PROGRESS);
			msg.sendToTarget();
		}
	}
}
