/*
 * Lets the user pick one or more files from local storage or from other data sources chosen in a
 * shared spinner list, then returns them to the calling activity as an activity result. The host
 * activity supplies the fetch type, MIME type, extension, crop flag and multi-select flag as
 * fragment arguments in onAttach. Loading runs through a chain: onResume starts
 * RefreshFileListTask, which checks on a background thread whether the folder listing changed and,
 * if so, posts FILELIST_MSG_UPDATE. The handler then starts LocalRefreshTask, and endRefreshTask
 * fills, sorts and scrolls the adapter. The current folder, the stack of clicked positions and the
 * checked-path list are the state shared across these steps. A spinner change arrives as a local
 * broadcast that resets that state and reloads.
 */
package com.melrolia.filemanager.selectfile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.cloudagent.CloudAgentResponseType;
import com.melrolia.cloudclient.CloudStoreInfo;
import com.melrolia.cloudclient.FolderInfo;
import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.FileOperator;
import com.melrolia.filemanager.FragmentListener;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.cropimage.CropImageActivity;
import com.melrolia.filemanager.data.SelectFileSpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.FileSortHelper;
import com.melrolia.filemanager.util.FileUtils;
import com.melrolia.filemanager.util.MimeTypeResource;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.lanclient.LanDeviceUtil;
import com.melrolia.log.MyLog;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The host activity must implement FragmentListener, because onAttach and onDetach cast it without
 * a check and would throw otherwise.
 */
public class SelectFileFragment extends ListFragment {
	private static final String TAG = "FileSelectFragment";

	/**
	 * The values of msg.what handled by mUpdateFileListHandler. UPDATE reloads the list only while
	 * the fragment is visible, and SHOW_PROGRESS shows the loading dialog only if a load is still
	 * running.
	 */
	public static final int FILELIST_MSG_UPDATE = 1;
	public static final int FILELIST_MSG_SHOW_PROGRESS = 2;

	/**
	 * Keys for the saved-instance bundle. The option-menu state is stored under the inline key
	 * "SAVED_OPTION_STATE".
	 */
	private final String SAVED_INDEX_ARRAY_KEY = "SAVED_INDEX";
	private final String SAVED_CUR_PATH_KEY = "SAVED_CUR_PATH";
	private final String SAVED_CHECKID_KEY = "SAVED_CHECKID_LIST";

	/**
	 * Read from the arguments and passed to FragmentListener on attach and on detach, so the host
	 * can tell its fragments apart.
	 */
	private int mFragmentIndex = 0;

	private SelectFileActivity.FETCH_TYPE mFetchType = SelectFileActivity.FETCH_TYPE.FETCH_TYPE_ALL;
	private boolean mMultiSelect = false;
	private boolean mCropImage = false;
	private String mFetchMimeType = "";
	private String mFetchExtName = "";

	/**
	 * Static, so all instances share one current folder. onDestroy resets it to null through
	 * destroyParameters, and every path change goes through openDirectory, onActivityCreated or
	 * the data-source receiver.
	 */
	private static String mCurrentPath = null;
	/**
	 * The list position to scroll to after the next load. mIndexList is a stack with one entry per
	 * folder level entered below the root, holding the position that was clicked to enter it.
	 */
	private int m_iIndex = 0;
	private ArrayList<Integer> mIndexList = new ArrayList<Integer>();
	private FileOperator mFileOperator;

	private FileManagerApp mMyAP;

	// Multiple select
	private ArrayList<String> mCheckItemPathList = new ArrayList<String>();

	// Data Source
	private StorageType mDataSourceType = StorageType.TYPE_LOCAL;
	/**
	 * The root of the current spinner item. Pressing back while at this path lets the activity
	 * exit instead of moving to the parent folder.
	 */
	private static String mSdCardPath = null;

	private ProgressDialog mFileLoaderPrgDialog;
	/**
	 * True from beginRefreshTask until endRefreshTask. While it is set, back presses are swallowed
	 * and the delayed progress dialog may appear.
	 */
	private boolean m_bFilesLoading = false;

	private Activity mActivity;

	private Locale mLocale;
	private FileSortHelper mFileSortHelper;

	private final int REQ_CODE_CROP_IMG = 1;

	/**
	 * Set only by a single-select click, and read by selectFiles and cropImage when cropping is
	 * requested.
	 */
	private String mImagePath;

	private String mImgMIMEType;

	/**
	 * Runs on the thread that creates the fragment, so the background tasks post to it to get UI
	 * work back onto that thread.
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

			default:
				break;
			}
		}
	};

	/**
	 * Receives the local spinner-change broadcast. It adopts the chosen item's type and root,
	 * keeps the current folder only if it lies under the new root, drops any selection, and
	 * reloads.
	 */
	private BroadcastReceiver mDataSourceMonitor = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (getActivity() == null) {
				MyLog.e("FileSelectFragment", "FileSelectFragment has been destroyed when received DataSource Broadcast!!");
			} else {
				clearAdapter();
				// Obtain the current item.
				SpinnerListItem item = null;
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					int iCurPos = bundle.getInt("SPINNERLIST_CUR_POSITION");
					// An out-of-range or missing position falls back to the spinner's current
					// item, so item is always taken from the list.
					if (iCurPos >= 0 && iCurPos < SelectFileSpinnerList.getCount()) {
						item = SelectFileSpinnerList.getSpinnerListItem(iCurPos);
					} else {
						item = SelectFileSpinnerList.getCurrentSpinnerItem();
					}
				} else {
					item = SelectFileSpinnerList.getCurrentSpinnerItem();
				}
				mDataSourceType = item.type;

				mSdCardPath = item.root;
				// Appending the separator to both sides stops false prefix matches. With root
				// "/sd" and current "/sdcard2/x", "/sdcard2/x/" does not start with "/sd/", so the
				// path resets to "/sd".
				if (mCurrentPath == null || !(mCurrentPath + File.separator).startsWith(item.root + File.separator)) {
					mCurrentPath = item.root;
				}
				m_iIndex = 0;
				mIndexList.clear();

				if (mOptionMenuState == OptionMenuState.SELECTION) {
					setOptionMenuState(OptionMenuState.NORMAL);
					// if user change fragment, all selected files are cleared.
					clearCheckedList();
				}
				setPath(mCurrentPath);
				beginRefreshTask();
			}
		}
	};

	/**
	 * Folders are entered, and files are toggled in multi-select mode. In single-select mode a
	 * file is chosen at once and the result is returned through selectFiles.
	 */
	@Override
	public void onListItemClick(View v, int position, long id) {
		FihFile file = (FihFile) getAdapter().getItem(position);
		if (file.mIsFolder) {
			m_iIndex = 0;
			// Pushes the clicked position so that back or a breadcrumb jump can restore the scroll
			// position of this level later.
			mIndexList.add(position);
			openDirectory(file.mPath);
		} else {
			if (mMultiSelect) {
				if (containIDinCheckIDList(file.mPath)) {
					removeItemFromCheckList(file.mPath);
					// Unchecking the last file returns the menu to NORMAL, which invalidates the
					// options menu.
					if (isSelectedFileListEmpty())
						setOptionMenuState(OptionMenuState.NORMAL);
				} else {
					addItemToCheckItemIDList(file.mPath);
					setOptionMenuState(OptionMenuState.SELECTION);
				}
				updateSelectItemTitle();
				notifyAdapterChange();
			} else {
				clearCheckedList();
				addItemToCheckItemIDList(file.mPath);
				// Remembered for cropImage, which needs the path and the MIME type of the single
				// chosen image.
				mImagePath = file.mPath;
				mImgMIMEType = file.mCustFileColumns.mMIMEType;

				selectFiles();
			}
		}
	}

	/**
	 * Returns true to let the host handle back (exit), or false when the press was consumed. It is
	 * consumed while a load is running, or when moving to the parent folder with the position
	 * popped from mIndexList.
	 */
	public boolean onBackPressed() {
		boolean bRet = true;

		if (m_bFilesLoading) {
			// In Loading
			bRet = false;
		} else if (StorageVolumeUtil.isMountPoint(mCurrentPath) || mCurrentPath == null || mCurrentPath.equals(mSdCardPath)) {
			// Allow to exit directly
			bRet = true;
		} else {
			if (!mIndexList.isEmpty()) {
				m_iIndex = mIndexList.remove(mIndexList.size() - 1);
			}
			openDirectory(new File(mCurrentPath).getParent());
			bRet = false;
		}

		return bRet;
	}

	/**
	 * Jumps to a path at any depth and trims mIndexList to match. With the stack [5,3,7] and a
	 * target at level 1, entries above index 1 are removed, leaving [5,3]. Then m_iIndex becomes 3
	 * and the stack becomes [5], so the list scrolls back to the item that was clicked at level 1.
	 */
	@Override
	public void onPathChanged(String path) {
		MyLog.e(TAG, "path = " + path);
		// Drops a trailing separator so that getPathLevel counts levels correctly. A bare "/" is
		// kept because its length is 1.
		if (path.endsWith(File.separator) && path.length() > 1) {
			path = path.substring(0, path.length() - 1);
		}
		int iLevel = getPathLevel(path);
		if (iLevel >= 0) {
			if (mIndexList != null && mIndexList.size() > 0) {
				for (int i = mIndexList.size() - 1; i > iLevel; i--) {
					mIndexList.remove(i);
				}
				if (iLevel < mIndexList.size()) {
					m_iIndex = mIndexList.remove(iLevel);
				} else {
					mIndexList.clear();
					m_iIndex = 0;
				}
			}
		} else {
			mIndexList.clear();
			m_iIndex = 0;
		}
		openDirectory(path);
	}

	/**
	 * Reads the selection options from the arguments before initFragment builds the helpers and
	 * the progress dialog, which need the attached activity.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		Bundle bundle = getArguments();
		if (bundle != null) {
			mFragmentIndex = bundle.getInt("FRAGMENT_INDEX_KEY");
			int iTypeIndex = bundle.getInt("FETCH_FILE_TYPE");
			// An index outside the enum range leaves mFetchType at FETCH_TYPE_ALL.
			if (iTypeIndex >= 0 && iTypeIndex < SelectFileActivity.FETCH_TYPE.values().length) {
				mFetchType = SelectFileActivity.FETCH_TYPE.values()[iTypeIndex];
			}
			mFetchMimeType = bundle.getString("FETCH_FILE_SPECIAL_MIMETYPE");
			mFetchExtName = bundle.getString("FETCH_FILE_EXT_NAME");
			mCropImage = bundle.getBoolean("FETCH_FILE_EXTRAS_CROP");
			mMultiSelect = bundle.getBoolean("FETCH_FILE_MULTI_MODE");
		}

		FragmentListener f = (FragmentListener) activity;
		f.onFragmentAttach(this, mFragmentIndex);

		initFragment(activity);
	}

	private void initFragment(Activity activity) {
		mMyAP = (FileManagerApp) activity.getApplication();
		mActivity = activity;
		mFileOperator = new FileOperator(activity);
		mFileSortHelper = new FileSortHelper();
		initLoaderProgressDialog();
	}

	/**
	 * The receiver is registered here and unregistered in onDestroy. Registering uses getActivity,
	 * which is already attached at this point in the lifecycle.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLocale = getResources().getConfiguration().locale;
		regDataSourceChangedReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View ret = super.onCreateView(inflater, container, savedInstanceState);
		return ret;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Restores the folder, the position stack, the checked paths and the menu state. A
		// SELECTION state is downgraded to NORMAL when no paths were saved.
		if (savedInstanceState != null) {
			mIndexList = savedInstanceState.getIntegerArrayList(SAVED_INDEX_ARRAY_KEY);
			mCurrentPath = savedInstanceState.getString(SAVED_CUR_PATH_KEY);

			ArrayList<String> savedFilesList = savedInstanceState.getStringArrayList(SAVED_CHECKID_KEY);
			addList2CheckedList(savedFilesList);
			int optindex = savedInstanceState.getInt("SAVED_OPTION_STATE");
			if (optindex == OptionMenuState.NORMAL.ordinal()) {
				mOptionMenuState = OptionMenuState.NORMAL;
			} else {
				mOptionMenuState = OptionMenuState.SELECTION;
				if (isSelectedFileListEmpty())
					mOptionMenuState = OptionMenuState.NORMAL;
				else {
					try {
						String root = SelectFileSpinnerList.getCurrentSpinnerItem().root;
						String savedRoot = savedInstanceState.getString("SAVED_CUR_ROOT");

						// A saved root that differs from the current spinner root means the data
						// source changed, so the selection is dropped. An empty or missing saved
						// root keeps it.
						if (!TextUtils.isEmpty(savedRoot) && !root.equals(savedRoot)) {
							mOptionMenuState = OptionMenuState.NORMAL;
							// if user change fragment, all selected files are
							// cleared.
							clearCheckedList();
						}
					} catch (Exception e) {
						MyLog.custException(TAG, "", e);
					}
				}
			}
		}

		try {
			SpinnerListItem item = SelectFileSpinnerList.getCurrentSpinnerItem();
			mDataSourceType = item.type;
			mSdCardPath = item.root;

			if (mCurrentPath == null) {
				mCurrentPath = item.root;
			}
			// Forces the folder back to the root when it lies outside the current root. The
			// separator suffix applies the same prefix rule as the broadcast receiver.
			if (!(mCurrentPath + File.separator).startsWith(mSdCardPath + File.separator)) {
				mCurrentPath = mSdCardPath;
			}

			setPath(mCurrentPath);
		} catch (Exception e) {
			MyLog.custException(TAG, "", e);
		}

		// The adapter starts empty. The first fill comes from the refresh started in onResume,
		// which sees a count mismatch against the real folder.
		FilesAdapter adapter = new FilesAdapter(mActivity);
		setAdapter(adapter);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putIntegerArrayList(SAVED_INDEX_ARRAY_KEY, mIndexList);
		outState.putString(SAVED_CUR_PATH_KEY, mCurrentPath);
		outState.putStringArrayList(SAVED_CHECKID_KEY, mCheckItemPathList);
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
		startRefreshTask();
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

	/**
	 * Clears the static current path so the next instance starts at the spinner root.
	 */
	@Override
	public void onDestroy() {
		unregDataSourceChangedReceiver();
		destroyParameters();
		super.onDestroy();
	}

	/**
	 * Nulling mActivity makes a pending RefreshFileListTask skip its check and its reload.
	 */
	public void onDetach() {
		super.onDetach();
		FragmentListener f = (FragmentListener) getActivity();
		f.onFragmentDetach(this, mFragmentIndex);
		dismissLoaderProgressDialog();
		mActivity = null;
	}

	private MenuItem mSelectMenu = null;

	/**
	 * Shows the number of checked paths after the select label, for example the label followed by
	 * "(3)" for three files. It does nothing until the multi-select menu has been inflated.
	 */
	private void updateSelectItemTitle() {
		if (mSelectMenu != null) {
			int iCount = getCheckItemIDListSize();
			mSelectMenu.setTitle(getString(R.string.fih_file_browser_select_option_select) + "(" + iCount + ")");
		}
	}

	/**
	 * Multi-select mode gets a menu with a counted select action. Single-select mode gets the
	 * normal menu, because a click already returns the file.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if (mMultiSelect) {
			inflater.inflate(R.menu.select_mode_select_menu, menu);
			mSelectMenu = menu.findItem(R.id.select);
			updateSelectItemTitle();

		} else {
			inflater.inflate(R.menu.select_mode_normal_menu, menu);
		}
	}

	/**
	 * Every item is reported as handled, including ids other than cancel and select.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.cancel:
			cancelSelectFiles();
			break;

		case R.id.select:
			selectFiles();
			break;

		}

		return true;
	}

	/**
	 * Empties the list before a source switch and restores the empty view on both the list and the
	 * grid. It assumes the adapter set in onActivityCreated exists.
	 */
	private void clearAdapter() {
		View v = getView();
		if (v != null) {
			LinearLayout emptyFile = (LinearLayout) v.findViewById(R.id.empty_filelist_select);
			v.findViewById(R.id.selectfile_no_sdcard);
			View loadingView = v.findViewById(R.id.selectfile_progress);
			loadingView.setVisibility(View.GONE);
			ListView listView = (ListView) v.findViewById(R.id.selectfile_list_view);
			listView.setEmptyView(emptyFile);
			GridView gridView = (GridView) v.findViewById(R.id.selectfile_grid_view);
			gridView.setEmptyView(emptyFile);
		}

		FilesAdapter adapter = (FilesAdapter) this.getAdapter();
		adapter.setData(null);
		adapter.notifyDataSetChanged();
	}

	/**
	 * The checked-path helpers all lock the list itself, so reads and writes from the UI thread
	 * and from the background refresh check do not interleave.
	 */
	private boolean containIDinCheckIDList(String mPath) {
		synchronized (mCheckItemPathList) {
			return mCheckItemPathList.contains(mPath);
		}
	}

	private void addItemToCheckItemIDList(String path) {
		synchronized (mCheckItemPathList) {
			mCheckItemPathList.add(path);
		}
	}

	private void removeItemFromCheckList(String item) {
		synchronized (mCheckItemPathList) {
			mCheckItemPathList.remove(item);
		}
	}

	private void clearCheckedList() {
		synchronized (mCheckItemPathList) {
			mCheckItemPathList.clear();
		}
	}

	private int getCheckItemIDListSize() {
		synchronized (mCheckItemPathList) {
			return mCheckItemPathList.size();
		}
	}

	/**
	 * Returns the live list and not a copy. Callers that iterate while it may change should copy
	 * it first, as resetOptionState does.
	 */
	private ArrayList<String> getCheckedList() {
		synchronized (mCheckItemPathList) {
			return mCheckItemPathList;
		}
	}

	/**
	 * Replaces the whole contents. A null list leaves the selection empty.
	 */
	private void addList2CheckedList(ArrayList<String> newList) {
		synchronized (mCheckItemPathList) {
			mCheckItemPathList.clear();
			if (newList != null)
				mCheckItemPathList.addAll(newList);
		}
	}

	private boolean isSelectedFileListEmpty() {
		synchronized (mCheckItemPathList) {
			return mCheckItemPathList.isEmpty();
		}
	}

	public ArrayList<String> getSelectedFileList() {
		return getCheckedList();
	}

	public void clearSelection() {
		clearCheckedList();
	}

	/**
	 * Toggles the file's path and returns true only when it was added.
	 */
	public boolean onCheckItem(FihFile f, View v) {
		boolean bAdd = false;
		if (containIDinCheckIDList(f.mCustFileColumns.mPath)) {
			removeItemFromCheckList(f.mCustFileColumns.mPath);
		} else {
			addItemToCheckItemIDList(f.mCustFileColumns.mPath);
			bAdd = true;
		}
		return bAdd;
	}

	private enum OptionMenuState {
		NORMAL, SELECTION;
	};

	private OptionMenuState mOptionMenuState = OptionMenuState.NORMAL;

	/**
	 * Invalidates the options menu only on a real change, so repeated calls with the same state
	 * cost nothing.
	 */
	private void setOptionMenuState(OptionMenuState newOption) {
		if (mOptionMenuState != newOption) {
			mOptionMenuState = newOption;
			getActivity().invalidateOptionsMenu();
		}
	}

	/**
	 * Guards against overlapping checks. It is set in RefreshFileListTask's constructor and
	 * cleared in its onPostExecute or onCancelled.
	 */
	private boolean m_bDoRefreshTask = false;

	/**
	 * The adapter's paths, taken on the UI thread when RefreshFileListTask is created, so the
	 * background check does not read the adapter.
	 */
	private ArrayList<String> mAdapterPathSnapshot = null;

	private ArrayList<String> getAdapterPathList() {
		FilesAdapter adapter = (FilesAdapter) getAdapter();
		if (adapter == null)
			return null;
		ArrayList<String> paths = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			paths.add(adapter.getItem(i).mPath);
		}
		return paths;
	}

	/**
	 * Only local sources are rechecked on resume. Other sources are reloaded by the broadcast
	 * receiver or by handleCloudAgentResponese.
	 */
	private void startRefreshTask() {
		if (!m_bDoRefreshTask && mDataSourceType == StorageType.TYPE_LOCAL) {
			new RefreshFileListTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
		}
	}

	/**
	 * When the fragment is hidden the reload is skipped. The next onResume check sees the mismatch
	 * and reloads then.
	 */
	private void FileListResetLoader() {
		if (isVisible()) {
			beginRefreshTask();
		}
	}

	/**
	 * Starts the delayed dialog timer before the load. Both tasks post back to the UI thread, and
	 * the dialog appears only if the load outlasts the one-second delay.
	 */
	private void beginRefreshTask() {
		MyLog.e("1234", "-------------->beginRefreshTask");
		showLoaderProgressDialogThread();
		new LocalRefreshTask(SelectFileSpinnerList.getCurrentSpinnerItem(), this.getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, mCurrentPath);
	}

	/**
	 * Runs on the UI thread with the load result. It clears the loading flag, fills and sorts the
	 * adapter, then scrolls to m_iIndex, which was set by back or a path jump and reset to 0 on
	 * entering a folder.
	 */
	private void endRefreshTask(List<FihFile> data) {
		dismissLoaderProgressDialog();

		View v = getView();
		if (v != null) {
			LinearLayout emptyFile = (LinearLayout) v.findViewById(R.id.empty_filelist_select);
			v.findViewById(R.id.selectfile_no_sdcard);
			View loadingView = v.findViewById(R.id.selectfile_progress);
			loadingView.setVisibility(View.GONE);
			ListView listView = (ListView) v.findViewById(R.id.selectfile_list_view);
			listView.setEmptyView(emptyFile);
			GridView gridView = (GridView) v.findViewById(R.id.selectfile_grid_view);
			gridView.setEmptyView(emptyFile);
		}

		FilesAdapter adapter = (FilesAdapter) this.getAdapter();
		if (adapter != null) {
			adapter.setData(data);
			// Sort file list.
			sortCurrentList(mFileSortHelper);
			adapter.notifyDataSetChanged();
			setPosition(m_iIndex);
		}

		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
		
	}

	/**
	 * Sorts the adapter in place using the comparator of the given helper, with the locale
	 * captured in onCreate when it is available.
	 */
	public void sortCurrentList(FileSortHelper sort) {
		FilesAdapter adapter = (FilesAdapter) this.getAdapter();
		if (adapter != null) {
			if (mLocale != null)
				sort.setCurLocale(mLocale);
			adapter.sort(sort.getComparator());
		}
	}

	/**
	 * Builds the entry list for one folder, passed as params[0], on a background thread and hands
	 * it to endRefreshTask.
	 */
	class LocalRefreshTask extends AsyncTask<String, Void, List<FihFile>> {
		private static final String TAG = "LocalRefreshTask";

		private SpinnerListItem mItem = null;
		/**
		 * A weak reference, so a pending task does not keep a finished activity alive while the
		 * query runs.
		 */
		private WeakReference<Activity> mRefActivity = null;

		public LocalRefreshTask(SpinnerListItem item, Activity activity) {
			mItem = item;
			mRefActivity = new WeakReference<Activity>(activity);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			MyLog.d(TAG, "onPreExecute");
		}

		@Override
		protected List<FihFile> doInBackground(String... params) {
			List<FihFile> currentFileList = null;

			// Without a spinner item the task returns an empty list and the view shows its empty
			// state.
			if (mItem == null) {
				currentFileList = new ArrayList<FihFile>();
			} else {
				// Read from database directly.
				if (mFetchType == SelectFileActivity.FETCH_TYPE.FETCH_TYPE_EXTNAME
						|| mFetchType == SelectFileActivity.FETCH_TYPE.FETCH_TYPE_SUBTITLE) {
					// Extension and subtitle fetches query the media database, not the file
					// system, and collapse deeper matches into folders.
					currentFileList = getFilesFromDataBase(mRefActivity, mItem.type, mItem.appid, params[0]);
				} else {
					// Local file from file system
					currentFileList = new ArrayList<FihFile>();

					String currentPath = null;
					if (params == null) {
						MyLog.e(TAG, "params == null");
						return currentFileList;
					} else {
						currentPath = params[0];
						if (currentPath == null) {
							MyLog.e(TAG, "currentPath == null");
							return currentFileList;
						}
					}

					MyLog.d(TAG, "currentPath = " + currentPath);

					// listFiles returns null for a missing or unreadable folder, which is treated
					// as an empty listing.
					File[] files = new File(currentPath).listFiles(new FileShowFilter());
					if (files == null) {
						MyLog.e(TAG, "files == null");
						return currentFileList;
					}
					for (int i = 0; i < files.length; i++) {
						FihFile entry = new FihFile(files[i]);
						currentFileList.add(entry);
					}

					// Fills in the database columns of the entries, filtered by the media type
					// that matches the fetch type. The MIME type and media type that are stored
					// there drive the icons, the thumbnails and getItemDBId.
					switch (mFetchType) {
					case FETCH_TYPE_IMAGE:
						mFileOperator.setFileArrayFileColumnsWithType(currentPath, currentFileList, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, null);
						break;

					case FETCH_TYPE_VIDEO:
						mFileOperator.setFileArrayFileColumnsWithType(currentPath, currentFileList, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, null);
						break;

					case FETCH_TYPE_AUDIO:
						mFileOperator.setFileArrayFileColumnsWithType(currentPath, currentFileList, MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO, null);
						break;

					case FETCH_TYPE_SPECIAL:
						// No media type, match by MIME type
						mFileOperator.setFileArrayFileColumnsWithType(currentPath, currentFileList, -1, mFetchMimeType);
						break;

					case FETCH_TYPE_EXTNAME:
						break;

					case FETCH_TYPE_ALL:
					default:
						mFileOperator.setFileArrayFileColumns(currentPath, currentFileList);
						break;
					}
				}
			}

			return currentFileList;
		}

		/**
		 * Runs on the UI thread, so endRefreshTask can touch the views directly.
		 */
		@Override
		protected void onPostExecute(List<FihFile> result) {
			MyLog.d(TAG, "onPreExecute");
			endRefreshTask(result);
		}
	}

	/**
	 * Cancelling only closes the dialog, because the cancel listener does nothing. The load keeps
	 * running and still calls endRefreshTask.
	 */
	private void initLoaderProgressDialog() {
		if (mActivity != null) {
			mFileLoaderPrgDialog = new ProgressDialog(mActivity);
			mFileLoaderPrgDialog.setMessage(mActivity.getString(R.string.fih_file_browser_waiting_txt));
			mFileLoaderPrgDialog.setCanceledOnTouchOutside(false);
			mFileLoaderPrgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
		}
	}

	private void forceShowLoaderProgressDialog() {
		if (mFileLoaderPrgDialog != null) {
			mFileLoaderPrgDialog.show();
		}
	}

	/**
	 * Called one second after a load starts. A load that finished in the meantime has cleared
	 * m_bFilesLoading, so no dialog flashes up.
	 */
	private void showLoaderProgressDialog() {
		if (m_bFilesLoading && mFileLoaderPrgDialog != null) {
			mFileLoaderPrgDialog.show();
		}
	}

	/**
	 * Uses the thread pool and not the serial executor, so the timer is not queued behind
	 * LocalRefreshTask.
	 */
	private void showLoaderProgressDialogThread() {
		m_bFilesLoading = true;
		new showLoaderDialogTsk(mUpdateFileListHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	/**
	 * A plain timer: it sleeps on a pool thread and then posts FILELIST_MSG_SHOW_PROGRESS to the
	 * handler.
	 */
	private class showLoaderDialogTsk extends AsyncTask<Void, Void, Void> {
		private Handler mHandler;

		public showLoaderDialogTsk(Handler handler) {
			mHandler = handler;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				MyLog.custException(TAG, "", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);
			Message msg = mHandler.obtainMessage(FILELIST_MSG_SHOW_PROGRESS);
			msg.sendToTarget();
		}
	}

	/**
	 * Clearing the flag first stops a pending timer message from showing the dialog after it has
	 * been dismissed.
	 */
	private void dismissLoaderProgressDialog() {
		m_bFilesLoading = false;
		Utils.DismissMyDialog(mFileLoaderPrgDialog);
	}

	/**
	 * Removes checked paths whose files no longer exist. It returns true only when this emptied
	 * the selection while in SELECTION state. The state is not set here; RefreshFileListTask
	 * resets it and invalidates the menu on the UI thread after a true result.
	 */
	private boolean resetOptionState() {
		boolean ret = false;

		if (mDataSourceType == StorageType.TYPE_LOCAL && !isSelectedFileListEmpty()) {
			ArrayList<String> checkList = getCheckedList();
			// Iterates over a copy and removes only the missing entries from the shared list, so
			// changes made meanwhile are kept.
			ArrayList<String> tmpList = new ArrayList<String>(checkList);

			OptionMenuState orgState = mOptionMenuState;

			if (mDataSourceType == StorageType.TYPE_LOCAL) {
				Iterator<String> itor = tmpList.iterator();
				while (itor.hasNext()) {
					String str = itor.next();
					if (!new File(str).exists()) {
						removeItemFromCheckList(str);
					}
				}
				if (isSelectedFileListEmpty() && orgState != OptionMenuState.NORMAL) {
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Runs on a background thread. It returns true when the selection was pruned, the folder
	 * vanished, the entry count differs from the adapter, or an adapter entry no longer exists.
	 * For example, 4 files on disk against 3 rows returns true. It returns false when nothing
	 * differs.
	 */
	private boolean isFilesListChanged() {
		boolean bChanged = true;

		if (true == resetOptionState())
			return bChanged;

		if (mDataSourceType == StorageType.TYPE_LOCAL && mCurrentPath != null) {
			File curFile = new File(mCurrentPath);

			if (!curFile.exists()) {
				return bChanged;
			}
			File[] listFiles = curFile.listFiles(new FileShowFilter());
			ArrayList<String> adapterPaths = mAdapterPathSnapshot;
			if (listFiles != null && adapterPaths != null) {
				if (listFiles.length != adapterPaths.size()) {
					return bChanged;
				} else {
					int LoopCount = adapterPaths.size();
					for (int i = 0; i < LoopCount; i++) {
						if (!(new File(adapterPaths.get(i))).exists()) {
							return bChanged;
						}
					}
				}
			}
		}

		bChanged = false;
		return bChanged;
	}

	public void notifyAdapterChange() {
		FilesAdapter adapter = (FilesAdapter) this.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * A null path, such as the parent of a top-level folder, falls back to the spinner root, or to
	 * external storage if the spinner lookup throws.
	 */
	private void openDirectory(String path) {
		MyLog.d(TAG, "Open DIR: [" + path + "]");
		if (path == null) {
			try {
				mCurrentPath = SelectFileSpinnerList.getCurrentSpinnerItem().root;
			} catch (Exception e) {
				MyLog.custException(TAG, "", e);
				MyLog.e(TAG, "Get Spinner Root Failed!!");
				mCurrentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
		} else {
			mCurrentPath = path;
		}
		setPath(mCurrentPath);

		// Leaving a folder drops its selection.
		if (mOptionMenuState == OptionMenuState.SELECTION) {
			setOptionMenuState(OptionMenuState.NORMAL);
			clearSelection();
		}
		FileListResetLoader();
	}

	/**
	 * The resume-time check that decides whether a reload is needed. It captures the source type
	 * at construction and reports no change if the source switched before the background step ran.
	 */
	private class RefreshFileListTask extends AsyncTask<Void, Void, Boolean> {
		private StorageType mRefreshDataSourceType;

		public RefreshFileListTask() {
			m_bDoRefreshTask = true;
			mRefreshDataSourceType = mDataSourceType;
			mAdapterPathSnapshot = getAdapterPathList();
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			if (mDataSourceType != mRefreshDataSourceType) {
				return Boolean.valueOf(false);
			}

			boolean bRet = false;
			if (mDataSourceType == StorageType.TYPE_LOCAL) {
				if (mActivity != null) {
					bRet = isFilesListChanged();
				}
			}
			return Boolean.valueOf(bRet);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A detached fragment, with mActivity null, skips the reload.
			if (result.booleanValue()) {
				if (mActivity != null) {
					if (isSelectedFileListEmpty()) {
						mOptionMenuState = OptionMenuState.NORMAL;
					}
					mActivity.invalidateOptionsMenu();
					mUpdateFileListHandler.sendEmptyMessage(FILELIST_MSG_UPDATE);
				}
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
	 * Holds the entries of the current folder. Rows show a type icon or a cached thumbnail, and a
	 * highlight for checked paths in multi-select mode.
	 */
	private class FilesAdapter extends ArrayAdapter<FihFile> {
		private final LayoutInflater mInflater;

		public FilesAdapter(Context context) {
			super(context, R.layout.list_item_icon_text);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Replaces the contents. Null leaves the adapter empty.
		 */
		public void setData(List<FihFile> data) {
			clear();
			if (data != null) {
				addAll(data);
			}
		}

		/**
		 * Returns the database id stored for the entry at the given path, or 0 when no row
		 * matches. getUrisFromPath treats 0 as having no id.
		 */
		public long getItemDBId(String path) {
			long fileId = 0;
			final int count = getCount();
			for (int i = 0; i < count; i++) {
				FihFile fihFile = getItem(i);
				if (fihFile.mPath.equals(path)) {
					fileId = fihFile.mCustFileColumns.mFileID;
					break;
				}
			}
			return fileId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getListView(position, convertView, parent);
		}

		/**
		 * Reuses convertView when given. The row tag is set to the entry's path.
		 */
		private View getListView(int position, View convertView, ViewGroup parent) {
			View view;

			if (convertView == null) {
				view = mInflater.inflate(R.layout.selectfile_list_item, parent, false);
			} else {
				view = convertView;
			}

			Bitmap cacheBMP;

			FihFile item = getItem(position);
			if (item != null) {
				view.setTag(item.mCustFileColumns.mPath);
			}

			ImageView icon = (ImageView) view.findViewById(R.id.selectfile_icon);
			TextView name = (TextView) view.findViewById(R.id.selectfile_name);

			// The highlight is reset in both branches, so a recycled row never keeps the
			// background of the entry it showed before.
			if (mMultiSelect) {
				if (getCheckItemIDListSize() > 0) {
					if (containIDinCheckIDList(item.mCustFileColumns.mPath)) {
						view.setBackgroundResource(R.drawable.list_selected_holo_light);
					} else {
						view.setBackgroundColor(Color.TRANSPARENT);
					}
				} else {
					view.setBackgroundColor(Color.TRANSPARENT);
				}
			}

			if (item.mIsFolder) {
				icon.setImageResource(R.drawable.ic_type_folder_l);
			} else {
				String mime_type = item.mCustFileColumns.mMIMEType;
				String extension = FileUtils.getExtFromFilename(item.mPath);
				// The type icon is set first as a placeholder. A cached thumbnail replaces it, or
				// a loader task is started when getMyViewState() returns 0 and the cache misses.
				int resource_id = MimeTypeResource.getResourceId(mime_type, extension, 0);
				icon.setImageResource(resource_id);
				
				// Load thumbnails for images, videos and apks
				switch (item.mCustFileColumns.mMediaType) {
				case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
					cacheBMP = mMyAP.getBitmapFromMemCache(item.mCustFileColumns.mPath, item.mModified, item.mSize);
					if (cacheBMP != null) {
						icon.setImageBitmap(cacheBMP);
					} else if (getMyViewState() == 0) {
						ArrayList<FihFile> array = new ArrayList<FihFile>();
						array.add(item);
						new SetImageBitmapThread(getActivity(), array, false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
					}
					break;

				case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
					cacheBMP = mMyAP.getBitmapFromMemCache(item.mCustFileColumns.mPath, item.mModified, item.mSize);
					if (cacheBMP != null) {
						icon.setImageBitmap(cacheBMP);
					} else if (getMyViewState() == 0) {
						ArrayList<FihFile> array = new ArrayList<FihFile>();
						array.add(item);
						new SetImageBitmapThread(getActivity(), array, false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
					}
					
					break;
					
				default:
					// Entries whose media type is not image or video fall back to MIME prefixes.
					// Image MIME types always try to load a thumbnail, while video and
					// package-archive types load one only for local sources.
					if(item.mCustFileColumns.mMIMEType.toLowerCase(Locale.US).startsWith("image/")) {
						cacheBMP = mMyAP.getBitmapFromMemCache(item.mCustFileColumns.mPath, item.mModified, item.mSize);
						if (cacheBMP != null) {
							icon.setImageBitmap(cacheBMP);
						} else if (getMyViewState() == 0) {
							ArrayList<FihFile> array = new ArrayList<FihFile>();
							array.add(item);
							new SetImageBitmapThread(getActivity(), array, false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
						}
					}else if(item.mCustFileColumns.mMIMEType.toLowerCase(Locale.US).startsWith("video/")) {
						cacheBMP = mMyAP.getBitmapFromMemCache(item.mCustFileColumns.mPath, item.mModified, item.mSize);
						if (cacheBMP != null) {
							icon.setImageBitmap(cacheBMP);
						} else if (getMyViewState() == 0 && mDataSourceType == StorageType.TYPE_LOCAL) {
							ArrayList<FihFile> array = new ArrayList<FihFile>();
							array.add(item);
							new SetImageBitmapThread(getActivity(), array, false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
						}
					}else if(item.mCustFileColumns.mMIMEType.equalsIgnoreCase("application/vnd.android.package-archive")) {
                    	cacheBMP = mMyAP.getBitmapFromMemCache(item.mCustFileColumns.mPath, item.mModified, item.mSize);
                		if (cacheBMP != null) {
                			icon.setImageBitmap(cacheBMP);
                		}else if (getMyViewState() == 0 && mDataSourceType == StorageType.TYPE_LOCAL) {
                			ArrayList<FihFile> array = new ArrayList<FihFile>();
                			array.add(item);
                			new SetImageBitmapThread(getActivity(), array,false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                    	}
					}
					break;
				}
			}
			name.setText(item.mName);
			return view;
		}
	}

	/**
	 * Finishes with RESULT_CANCELED and no data.
	 */
	private void cancelSelectFiles() {
		getActivity().setResult(Activity.RESULT_CANCELED);
		getActivity().finish();
	}

	/**
	 * Builds the result from the checked paths. With nothing checked it does nothing. Cropping
	 * takes priority and hands off to CropImageActivity, multi-select returns every path as
	 * ClipData, and otherwise a single URI is returned.
	 */
	@SuppressLint("NewApi")
	private void selectFiles() {
		if (!isSelectedFileListEmpty()) {
			if (mCropImage) {
				cropImage(new File(mImagePath));
			} else if (mMultiSelect) {
				ArrayList<String> fileList = getSelectedFileList();

				Intent data = new Intent();

				ArrayList<Uri> uris = null;
				// Media and MIME fetches return content URIs from the adapter's database ids, and
				// any file without an id is dropped. All other fetch types return file URIs.
				switch (mFetchType) {
				case FETCH_TYPE_IMAGE:
				case FETCH_TYPE_VIDEO:
				case FETCH_TYPE_AUDIO:
				case FETCH_TYPE_SPECIAL:
					uris = getUrisFromPath(fileList);
					break;

				default:
					uris = new ArrayList<Uri>();
					for (String file : fileList) {
						uris.add(Uri.fromFile(new File(file)));
					}
					break;
				}

				ClipData clipData = null;
				// The first URI creates the ClipData with a "text/uri-list" description carrying
				// mFetchMimeType, and the rest are appended in order. An empty URI list leaves the
				// clip data null, and the result is still RESULT_OK.
				if (uris != null && !uris.isEmpty()) {
					ClipData.Item item = new ClipData.Item(uris.remove(0));
					clipData = new ClipData(new ClipDescription("text/uri-list",
							new String[] { mFetchMimeType }), item);
					while (!uris.isEmpty()) {
						item = new ClipData.Item(uris.remove(0));
						clipData.addItem(item);
					}
				}
				data.setClipData(clipData);

				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
			} else {
				ArrayList<String> fileList = getSelectedFileList();
				Intent data = new Intent();

				// Only the first checked path is used. In single-select mode the list holds
				// exactly one path, because the click clears it first.
				switch (mFetchType) {
				case FETCH_TYPE_IMAGE:
				case FETCH_TYPE_VIDEO:
				case FETCH_TYPE_AUDIO:
				case FETCH_TYPE_SPECIAL:
					ArrayList<Uri> uris = getUrisFromPath(fileList);
					if (!uris.isEmpty()) {
						data.setData(uris.get(0));
					}
					break;

				case FETCH_TYPE_EXTNAME:
				case FETCH_TYPE_SUBTITLE:
					SpinnerListItem item = SelectFileSpinnerList.getCurrentSpinnerItem();
					// Only a local source yields a file URI for extension and subtitle fetches.
					// Other sources return RESULT_OK without data.
					switch (item.type) {
					case TYPE_LOCAL:
						data.setData(Uri.fromFile(new File(fileList.get(0))));
						break;
					}
					break;

				case FETCH_TYPE_ALL:
				default:
					data.setData(Uri.fromFile(new File(fileList.get(0))));
					break;
				}

				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
			}
		}
	}

	/**
	 * Forwards all of the caller's extras, plus the image path and MIME type, to
	 * CropImageActivity. onActivityResult relays its OK result. A missing file only shows a toast.
	 */
	private void cropImage(File aFile) {
		if (!aFile.exists()) {
			Toast.makeText(getActivity().getApplicationContext(), R.string.fih_file_browser_error_file_not_exists_txt, Toast.LENGTH_SHORT).show();
		} else {
			try {
				Intent intent = new Intent();
				Bundle extras = getActivity().getIntent().getExtras();
				intent.setClass(getActivity().getApplicationContext(), CropImageActivity.class);
				intent.putExtras(extras);

				intent.putExtra("FETCH_FILE_EXTRAS_IMG_PATH", aFile.getAbsolutePath());
				intent.putExtra("FETCH_FILE_EXTRAS_IMG_TYPE", mImgMIMEType);
				try {
					startActivityForResult(intent, REQ_CODE_CROP_IMG);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				Toast.makeText(getActivity().getApplicationContext(), R.string.fih_file_browser_application_not_available_txt, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Hides hidden files. For extension fetches it keeps every folder but only files whose names
	 * end in "." plus the extension. With extension "txt", "a.txt" passes, while "a.TXT" and
	 * "a.txt.bak" do not, because the match is case-sensitive.
	 */
	private class FileShowFilter implements FilenameFilter {
		public boolean accept(File dir, String filename) {
			boolean ret = false;
			File f = new File(dir.getAbsolutePath() + File.separator + filename);
			if (mFetchType == SelectFileActivity.FETCH_TYPE.FETCH_TYPE_EXTNAME) {
				if (f == null || f.isHidden()) {
					ret = false;
				} else if (f.isFile() && !filename.endsWith("." + mFetchExtName)) {
					ret = false;
				} else {
					ret = true;
				}
			} else {
				if (f == null || f.isHidden()) {
					ret = false;
				} else {
					ret = true;
				}
			}

			return ret;
		}
	}

	/**
	 * Counts the folder levels of a path below the spinner root. With root "/sd", "/sd" gives 0,
	 * "/sd/a" splits "/a" into ["", "a"] and gives 1, and "/sd/a/b" gives 2. An empty path gives
	 * 0.
	 */
	private int getPathLevel(String aName) {
		int ret = 0;
		if (TextUtils.isEmpty(aName)) {
			ret = 0;
		} else {
			SpinnerListItem item = SelectFileSpinnerList.getCurrentSpinnerItem();
			if (item != null) {
				String root = item.root;
				if (root != null) {
					String ends = aName.substring(root.length());
					if (ends != null && !ends.isEmpty()) {
						String[] tmpStr = ends.split(File.separator);
						if (tmpStr != null) {
							ret = tmpStr.length - 1;
						}
					}
				}
			}
		}

		return ret;
	}

	/**
	 * The broadcast is local to the app, sent when the spinner item changes. It is registered in
	 * onCreate and paired with unregDataSourceChangedReceiver in onDestroy.
	 */
	private void regDataSourceChangedReceiver() {
		// Register Broadcast Receiver.
		IntentFilter intentFilter = new IntentFilter("FILE_SELECT_SPINNER_ITEM_SELECTED_CHANGE");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDataSourceMonitor, intentFilter);
	}

	private void unregDataSourceChangedReceiver() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDataSourceMonitor);
	}

	/**
	 * Passes the crop activity's OK result, with its data, straight back to the caller of this
	 * activity. A cancelled crop leaves the picker open.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_CODE_CROP_IMG && data != null) {
			if (resultCode == Activity.RESULT_OK) {
				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
			}
		}
	}

	/**
	 * Maps each path to the base content URI for the fetch type with its database id appended as
	 * the last segment. Paths whose id lookup returns 0 are skipped, so the result can be shorter
	 * than the input.
	 */
	private ArrayList<Uri> getUrisFromPath(ArrayList<String> fileList) {
		ArrayList<Uri> uris = new ArrayList<Uri>();

		Uri baseUri = null;
		switch (mFetchType) {
		case FETCH_TYPE_IMAGE:
			baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			break;

		case FETCH_TYPE_VIDEO:
			baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			break;

		case FETCH_TYPE_AUDIO:
			baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			break;

		default:
			baseUri = MediaStore.Files.getContentUri("external");
			break;
		}

		for (String file : fileList) {
			long id = ((FilesAdapter) getAdapter()).getItemDBId(file);
			if (id > 0) {
				uris.add(Uri.withAppendedPath(baseUri, Long.toString(id)));
			}
		}

		return uris;
	}

	/**
	 * Runs in onDestroy. It is the only place the static path is cleared.
	 */
	private void destroyParameters() {
		mCurrentPath = null;
	}

	/**
	 * A successful list-files response (status 0) triggers a reload through the handler, which
	 * reloads only while the fragment is visible.
	 */
	public void handleCloudAgentResponese(CloudAgentResponseType resType, int iStatus) {
		Activity activity = getActivity();
		if (activity != null) {
			switch (resType) {
			case RES_TYPE_LISTFILES:
				if (iStatus == 0) { // Success
					mUpdateFileListHandler.sendEmptyMessage(FILELIST_MSG_UPDATE);
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Queries the content provider of the given source for entries under path that match the
	 * extension, or the subtitle suffixes. It returns the direct children of path, and collapses
	 * every deeper match into its first-level folder. An empty path, an unknown type or a gone
	 * activity yields an empty list.
	 */
	private List<FihFile> getFilesFromDataBase(WeakReference<Activity> refActivity, StorageType type, String appid, String path) {
		List<FihFile> files = new ArrayList<FihFile>();
		if (!TextUtils.isEmpty(path)) {
			Uri uri = null;
			String pathColumn = "";
			String nameColumn = "";
			String formatColumn = "";
			String mimeTypeColumn = "";
			// Each source type names its path, name, MIME and format columns differently. The same
			// four columns are then projected from whichever URI is chosen.
			switch (type) {
			case TYPE_LOCAL:
				uri = MediaStore.Files.getContentUri("external");
				pathColumn = MediaStore.Files.FileColumns.DATA;
				nameColumn = MediaStore.Files.FileColumns.DISPLAY_NAME;
				mimeTypeColumn = MediaStore.Files.FileColumns.MIME_TYPE;
				formatColumn = Utils.getFilesFileFormatColumn();
				break;

			case TYPE_CLOUDAGENT_BAIDU:
				uri = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI;
				pathColumn = "fullPath";
				nameColumn = "DisplayName";
				mimeTypeColumn = "MediaType";
				formatColumn = "Folder_File_Type";
				break;

			case TYPE_CLOUDAGENT_SUGARSYNC:
				uri = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI;
				pathColumn = "fullPath";
				nameColumn = "DisplayName";
				mimeTypeColumn = "MediaType";
				formatColumn = "Folder_File_Type";
				break;

			case TYPE_CLOUDAGENT_LAN:
				uri = LanDeviceUtil.getFilesUriFromAppID(appid);
				pathColumn = MediaStore.Files.FileColumns.DATA;
				nameColumn = MediaStore.Files.FileColumns.DISPLAY_NAME;
				mimeTypeColumn = MediaStore.Files.FileColumns.MIME_TYPE;
				formatColumn = "format";
				break;

			default:
				break;
			}
			if (uri != null) {
				String[] projs = new String[] { pathColumn, nameColumn, mimeTypeColumn, formatColumn };
				String where = "";
				String[] selectionArgs = null;

				// Subtitle fetches match three suffixes in the where clause. Other fetches bind
				// "%." plus the extension as the LIKE argument. Both forms add a path condition
				// built by Utils.
				if (mFetchType == SelectFileActivity.FETCH_TYPE.FETCH_TYPE_SUBTITLE) {
					where = "(" + pathColumn + Utils.getDBStringWithLikeBefore(".smi") + " OR " + pathColumn + Utils.getDBStringWithLikeBefore(".sub")
							+ " OR " + pathColumn + Utils.getDBStringWithLikeBefore(".srt") + ") AND " + pathColumn
							+ Utils.getDBStringWithLikeNoSeparator(path);
				} else {
					where = pathColumn + " LIKE ? AND " + pathColumn + Utils.getDBStringWithLikeNoSeparator(path);
					selectionArgs = new String[] { "%." + mFetchExtName };
				}

				if (refActivity != null) {
					Activity activity = refActivity.get();
					if (activity != null) {
						// Rows are walked with moveToFirst and moveToNext. folderList and fileList
						// prevent the same path from being added twice across rows.
						Cursor cursor = activity.getContentResolver().query(uri, projs, where, selectionArgs, null);
						List<String> fileList = new ArrayList<String>();
						List<String> folderList = new ArrayList<String>();
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								while (true) {
									if (cursor.isAfterLast()) {
										break;
									}
									String filePath = cursor.getString(cursor.getColumnIndex(pathColumn));
									int fileType = cursor.getInt(cursor.getColumnIndex(formatColumn));
									if (!TextUtils.isEmpty(filePath)) {
										File file = new File(filePath);
										// A match below a subfolder becomes that subfolder. With
										// path "/sd" and row "/sd/a/b/c.srt", end is "a/b/c.srt",
										// so folderPath is "/sd/a", and it is added once however
										// many rows lie under it.
										if (!file.getParent().equals(path)) {
											// Should add folder first if not
											// in root.
											String end;
											if (path.endsWith(File.separator)) {
												end = filePath.substring(path.length());
											} else {
												end = filePath.substring(path.length() + 1);
											}
											String folderPath;
											if (path.endsWith(File.separator)) {
												folderPath = path + end.substring(0, end.indexOf(File.separator));
											} else {
												folderPath = path + File.separator + end.substring(0, end.indexOf(File.separator));
											}
											if (!folderList.contains(folderPath)) {
												folderList.add(folderPath);
												FolderInfo info = new FolderInfo();
												info.name = new File(folderPath).getName();
												info.strFullPathName = folderPath;
												info.type = FolderInfo.CloudFileType.Foler_Type;
												files.add(new FihFile(info));
											}
										} else {
											boolean isFolder = false;
											switch (type) {
											case TYPE_LOCAL:
											case TYPE_CLOUDAGENT_LAN:
												// 12289 is the MTP association (folder) format
												if (fileType == MtpConstants.FORMAT_ASSOCIATION) {
													isFolder = true;
												} else {
													isFolder = false;
												}
												break;

											case TYPE_CLOUDAGENT_BAIDU:
											case TYPE_CLOUDAGENT_SUGARSYNC:
												// For the two cloud-agent types, a format value of 1
												// marks a folder.
												if (fileType == 1) {
													isFolder = true;
												} else {
													isFolder = false;
												}
												break;
											}
											FolderInfo info = new FolderInfo();
											if (isFolder) {
												if (!folderList.contains(filePath)) {
													folderList.add(filePath);
													String name = cursor.getString(cursor.getColumnIndex(nameColumn));
													String mimeType = cursor.getString(cursor.getColumnIndex(mimeTypeColumn));
													info.strFullPathName = filePath;
													info.name = name;
													info.mimetype = mimeType;
													info.type = FolderInfo.CloudFileType.Foler_Type;
												} else {
													filePath = null;
												}
											} else {
												if (!fileList.contains(filePath)) {
													fileList.add(filePath);
													String name = cursor.getString(cursor.getColumnIndex(nameColumn));
													String mimeType = cursor.getString(cursor.getColumnIndex(mimeTypeColumn));
													info.strFullPathName = filePath;
													info.name = name;
													info.mimetype = mimeType;
													info.type = FolderInfo.CloudFileType.File_Type;
												} else {
													filePath = null;
												}
											}
											// A duplicate has its filePath nulled above and is
											// skipped here. Local entries take their display name
											// from the path instead of the name column.
											if (filePath != null) {
												if (type == StorageType.TYPE_LOCAL) {
													info.name = new File(info.strFullPathName).getName();
												}
												files.add(new FihFile(info));
											}
										}
									}
									if (!cursor.moveToNext()) {
										break;
									}
								}
							}
							cursor.close();
							cursor = null;
						}
					}
				}
			}
		}
		return files;
	}

	/**
	 * Returns the text before the last separator, so "/a/b/c" gives "/a/b". Empty input, or input
	 * with no separator, gives "".
	 */
	private String getParentStringWithFileSeperator(String in) {
		String result = "";
		if (!TextUtils.isEmpty(in)) {
			if (in.indexOf(File.separator) != -1) {
				int last = in.lastIndexOf(File.separator);
				if (last == in.length()) {
					String copyIn = in.substring(0, last - 1);
					if (copyIn.indexOf(File.separator) == -1) {
						result = copyIn;
					} else {
						result = copyIn.substring(0, copyIn.lastIndexOf(File.separator));
					}
				} else {
					result = in.substring(0, last);
				}
			}
		}
		return result;
	}
}
