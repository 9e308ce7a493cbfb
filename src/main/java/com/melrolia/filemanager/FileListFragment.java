package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.ScoringMech.ScoringMech;
import com.melrolia.cloudagent2.shared.feature.ShareLinkInfo;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.contentobserver.MediaContentObserver;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.FileSortHelper;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;
import com.melrolia.statistics.Statistics;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class FileListFragment extends ListGridSwitchFragment {

	private static final boolean DEBUG = true;
	private static final String TAG = "FileListFragment";

	private static final int REQUST_PICK_PATH = 2;

	private static FileSortHelper mFileSortHelper;

	private static final int TYPE_LIST = 0;
	private static final int TYPE_GRID = 1;
	private static final int TYPE_SHORTCUT = 2;
	private static final int ICON_PICK_CONTACT = 0;
	public static final int FILELIST_MSG_NEWFILENAME_UPDATE = 0;
	public static final int FILELIST_MSG_UPDATE = 1;
	public static final int FILELIST_MSG_SHOW_PROGRESS = 2;
	public static final int FILELIST_MSG_ZIP_FINISH = 3;

	public static final int FILELIST_OPERATOR_COMPRESS = 4;
	public static final int FILELIST_OPERATOR_UNCOMPRESS = 5;

	public static final int FILELIST_MSG_UNCOMPRESS_AGAIN = 6;
	public static final int FILELIST_MSG_CLEAR_OPTION = 7;
	public static final int FILELIST_MSG_MOVE_TO_ORIGINAL_PATH = 8;
	public static final int FIH_FILE_BROWER_LISTFILE_FAIL = 9;

	private static String mCurrentPath = null;
	private static String mCurrentPath_ID = null;
	private static String mSdCardPath = null;
	private static boolean m_bShowHiden = false;

	private FileManagerApp mMyAP;

	private enum OptionMenuState{
		NORMAL,
		SELECTION,
		PASTE_COPY,
		PASTE_CUT,
		PASTE_UPLOAD,
		PASTE_DOWNLOAD,
		DISK
	}

	private static final int RINGTONE_PICK_CONTACT = 1;
	private Activity mActivity;
	private WeakReference<Activity> mRefActivity;
	private FragmentListener countListener;
	private MediaContentObserver mFileContentObserver;
	private FileOperator mFileOperator;
	private Locale mLocale;

	private final String SAVED_INDEX_ARRAY_KEY          = "SAVED_INDEX";

	private final String SAVED_CUR_PATH_KEY             = "SAVED_CUR_PATH";
	private final String SAVED_CHECKID_KEY              = "SAVED_CHECKID_LIST";
	private final String SAVED_VIEW_MODE                = "SAVED_VIEW_MODE";

	private final String SAVED_CUR_FILE_KEY            = "SAVED_CUR_FILE";
	private final String SAVED_CUR_APPID_KEY            = "SAVED_CUR_APPID";
	private final String SAVED_CUR_PATH_ID_KEY          = "SAVED_CUR_PATH_ID";
	private final String SAVED_PRE_APPID_KEY            = "SAVED_PRE_APPID";
	private int m_iIndex                                = 0;
	private ArrayList<Integer> mIndexList               = new ArrayList<Integer>();
	private ArrayList<String> mCheckItemPathList        = new ArrayList<String>();
	private File mContextFile                           = new File("");
	private boolean m_bFilesLoading                     = false;
	String mCurFilter;
	private SharedPreferences mSharedPFS                = null;
	private String mCurFilePath                         = null;
	private boolean isOpeningCloudFile                  = false;
	private StorageType mDataSourceType                 = StorageType.TYPE_LOCAL;
	private int mFragmentIndex                          = 0;
	private long mOldTime                               = 0;
	private int mNewFilePosition                        = -1;
	private String mNewFileName                         = null;
	private FihFile mOldFile                            = null;
	private boolean isRenameFolder                      = true;
	private String IS_RENAME_FOLDER_KEY                 = "IS_RENAME_FOLDER_KEY";
	private String mFileName;
	private long mFileID;
	private EasyTracker easyTracker                     = null;
	private String EventID                              = null;
	private short fihpageid                             = 131;
	private short fiheventid;
	private int mFileListCloudCount                     = 0;
	private int mFileListLocalCount                     = 0;
	private Toast mNoPermissionToast                    = null;
	private int shareLinkExpiredPosition                = 0;
	private ProgressDialog mFileLoaderPrgDialog;
	private FihFile mFihFile;
	private String mPreAppid                            = null;

	@SuppressLint("HandlerLeak")
	private Handler mUpdateFileListHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FILELIST_MSG_UPDATE:
				FileListResetLoader();
				break;
			case FIH_FILE_BROWER_LISTFILE_FAIL:
				showToast(R.string.fih_file_browser_listfile_fail, Toast.LENGTH_SHORT);
				break;
			case FILELIST_MSG_NEWFILENAME_UPDATE:
				// Each case that reports a finished operation closes the scoring task before
				// refreshing the list.
				ScoringMech.finishTask(0, 1);
				if (msg.obj != null) {
					mNewFileName = msg.obj.toString();
				}
				break;
			case FILELIST_MSG_SHOW_PROGRESS:
				showLoaderProgressDialog();
				break;
			case FILELIST_MSG_ZIP_FINISH:
				ScoringMech.finishTask(0, 1);
				if (msg.obj != null) {
					mNewFileName = msg.obj.toString();
				}
				FileListResetLoader();
				break;
			case FILELIST_MSG_UNCOMPRESS_AGAIN:
				// Unzips again only while the archive at mCurFilePath still exists; otherwise the
				// list is simply reloaded.
				ScoringMech.finishTask(0, 1);
				if (mCurFilePath != null){
					File file = new File(mCurFilePath);
					if(file.exists()){
						doUnzip(file);
					}else{
						FileListResetLoader();
					}
				}else{
					FileListResetLoader();
				}
				break;
			case FILELIST_MSG_CLEAR_OPTION:
			    ScoringMech.finishTask(0, 1);
                doCancel();
                break;
			case FILELIST_MSG_MOVE_TO_ORIGINAL_PATH:
				Toast.makeText(getActivity(), R.string.fih_file_browser_error_move_to_org,
						Toast.LENGTH_SHORT).show();
				break;
			case 4098:
			case 4100:
				// The fragment may already be detached when this arrives; touching the adapter or
				// menu then would fail.
				if (getActivity() == null) {
					return;
				}
				clearSelection();
				setOptionMenuState(OptionMenuState.NORMAL);
				notifyAdapterChange();
				onItemSelectedChange();
				break;
			case 8704:
				// Coalesce repeated change notifications into one delayed reload
				removeMessages(2201);
				sendEmptyMessageDelayed(2201, 1000);
				break;
			// Reloads only while the menu is in NORMAL state, so a debounced refresh never wipes a
			// selection or paste in progress.
			case 2201:
				if (mOptionMenuState == OptionMenuState.NORMAL) {
					FileListResetLoader();
				}
				break;
			case 8709:
				showToast(R.string.fih_file_browser_copy_upload, Toast.LENGTH_LONG);
				break;
			case 4097:
				ScoringMech.finishTask(0, 1);
				clearSelection();
				setOptionMenuState(OptionMenuState.NORMAL);
				notifyAdapterChange();
				FileListResetLoader();
				break;
			case 8448:
				// Only arg1 == 5 opens the path picker; the method returns at once either way.
				if (msg.arg1 == 5) {
					selectPath(32, 3);
				}
				return;
			case 8192:
				doSignOut();
				break;
			case 4099:
				// With nothing checked, deletes the single item held in mFihFile, if any;
				// otherwise deletes every checked entry.
				if (isSelectedFileListEmpty()) {
					if (mFihFile!=null) {
						ArrayList<String> delList = new ArrayList<String>();
						delList.add(String.valueOf(mFihFile.mID));
						doCloudDelete(delList);
					}
				} else {
					// Copies the checked list so doCloudDelete works on a snapshot that later
					// selection changes cannot alter.
					ArrayList<String> delList = new ArrayList<String>(getCheckedList());
					doCloudDelete(delList);
				}
				break;
			case 4101:
			dismissLoaderProgressDialog();
			FileListResetLoader();
			break;
			case 4103:
			    ScoringMech.finishTask(0, 1);
			    FileListResetLoader();
			    break;
			case 8707:
				showToast(R.string.fih_file_browser_move_fail, Toast.LENGTH_SHORT);
				break;
			case 8708:
				showToast(R.string.fih_file_browser_move_success, Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler mSortHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Repeating the current sort method does nothing: no statistics event, no preference
			// write and no re-sort.
			if (msg.what != mFileSortHelper.getSortMethodType()) {

				// Without preferences the new method still applies to this list, but it is neither
				// persisted nor counted.
				if (mSharedPFS != null) {
					switch (msg.what) {
					case 0:
						EventID = "sorting_title_button";
						fiheventid = 1014;
						break;
					case 1:
						EventID = "sorting_size_button";
						fiheventid = 1015;
						break;
					case 2:
						EventID = "sorting_date_button";
						fiheventid = 1016;
						break;
					case 3:
						EventID = "sorting_type_button";
						fiheventid = 1017;
						break;
					}
					// For a msg.what outside 0 to 3, EventID and fiheventid keep the values from
					// the previous sort choice.
					Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
					SharedPreferences.Editor editor = mSharedPFS.edit();
					// Stores the chosen method so a later session can restore it; commit() writes
					// synchronously on the UI thread.
					editor.putInt("FRAGMENT_FILES_SORT_PREFS_KEY", msg.what);
					editor.commit();
				}
				mFileSortHelper.setSortMethod(msg.what);
				sortCurrentList(mFileSortHelper);
			}

		}
	};

	public Handler getHandler() {
		return mUpdateFileListHandler;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		final Bundle args = getArguments();
		if (args != null) {
			mFragmentIndex = args.getInt("FRAGMENT_INDEX_KEY");
		}
		mActivity = activity;

		mMyAP = (FileManagerApp) activity.getApplication();
		// The host activity must implement FragmentListener; otherwise this cast throws
		// ClassCastException.
		FragmentListener tmpListen = (FragmentListener) activity;
		tmpListen.onFragmentAttach(this, mFragmentIndex);

		mLocale = getResources().getConfiguration().locale;

		mFileContentObserver = new MediaContentObserver(mUpdateFileListHandler);

		countListener = (FragmentListener) activity;

		regContentObserver(SpinnerList.getCurrentSpinnerItem());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		regDataSourceChangedReceiver();

		regNetWorkChangeBroadcastReceiver();
	}

	private void regDataSourceChangedReceiver() {
		IntentFilter filter = new IntentFilter(
				"SPINNER_ITEM_SELECTED_CHANGE");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mDataSourceMonitor, filter);
	}

	private void unregDataSourceChangedReceiver() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mDataSourceMonitor);
	}

	private void regNetWorkChangeBroadcastReceiver() {
	    IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	    // Registered on the application context, so it keeps receiving until unregistered, not
	    // just while this activity lives.
	    getActivity().getApplicationContext().registerReceiver(NetWorkChangeBroadcastReceiver, intentFilter);
	}

	private void unregNetWorkChangeBroadcastReceiver() {
	    getActivity().getApplicationContext().unregisterReceiver(NetWorkChangeBroadcastReceiver);
	}

	private BroadcastReceiver mDataSourceMonitor = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast can arrive after the fragment is detached; it is logged and ignored
			// then.
			if (getActivity() == null) {
				MyLog.e(TAG,
						"FileListFragment has been destroyed when received DataSource Broadcast!!");
				return;
			}
			clearAdapter();
			SpinnerListItem spinnerlistitem = null;
			final Bundle extras = intent.getExtras();
			if (extras != null) {
				final int index = extras.getInt("SPINNERLIST_CUR_POSITION");
				// An index outside 0 to getCount()-1 falls back to the current spinner item
				// instead of failing.
				if (index >= 0 && index < SpinnerList.getCount()) {
					spinnerlistitem = SpinnerList.getSpinnerListItem(index);
				} else {
					spinnerlistitem = SpinnerList.getCurrentSpinnerItem();
				}
			} else {
				spinnerlistitem = SpinnerList.getCurrentSpinnerItem();
			}
			// Virtual cloud items only clear the list; no path is opened for them.
			if(!spinnerlistitem.type.equals(StorageType.TYPE_CLOUDAGENT_VIRTUAL)) {
				initAndOpenCurrentPath(spinnerlistitem);
			}
		}
	};

	/**
	 * Points both list and grid at the same empty view, then empties the adapter so the empty view
	 * shows.
	 */
	private void clearAdapter() {
		View view = getView();
		if(view != null) {
			LinearLayout emptyList = (LinearLayout) view.findViewById(R.id.empty_filelist);
			((TextView)view.findViewById(R.id.no_sdcard)).setText(R.string.no_sdcard);
			view.findViewById(R.id.progress).setVisibility(View.GONE);
			ListView mListView = (ListView)view.findViewById(R.id.list_view);
			mListView.setEmptyView(emptyList);

			GridView mGridView = (GridView) view.findViewById(R.id.grid_view);
			mGridView.setEmptyView(emptyList);
		}
		// Runs even when the view is gone, so the adapter is assumed to exist from fragment
		// creation on.
		FilesAdapter mFilesAdapter = (FilesAdapter)getAdapter();
		mFilesAdapter.setData(null);
		mFilesAdapter.notifyDataSetChanged();
	}

	Dialog chooser_cloud=null;
	private BroadcastReceiver NetWorkChangeBroadcastReceiver = new BroadcastReceiver() {
        // Dismisses the cloud chooser and tells the user there is no network only when no
        // interface reports CONNECTED.
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager!=null) {
                NetworkInfo[] info = manager.getAllNetworkInfo();
                // Any single CONNECTED network ends the check, leaving the dialog open.
                for(int i =0; i < info.length; i++){
                    NetworkInfo.State stateCell = info[i].getState();
                    if(NetworkInfo.State.CONNECTED == stateCell){
                        return ;
                    }
                }
            }
            if (chooser_cloud != null && chooser_cloud.isShowing()) {
                chooser_cloud.dismiss();
                ToastUtil.showToast(getActivity(), R.string.no_network_connection);
            }
        }
    };

	private OptionMenuState mOptionMenuState = OptionMenuState.NORMAL;
	private CopyState mCopyState = CopyState.NORMAL;

	@SuppressLint("HandlerLeak")
	private Handler mSkyDriveCommonHandler = new Handler() {
		// Rename requests run only for TYPE_CLOUD storage, and the result toast picks folder or
		// file wording from isRenameFolder.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 257:
				if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_CLOUD) {
					doRenameAsync(SpinnerList.getCurrentSpinnerItem().appid, mFileID, (String) msg.obj);
				}
				// Updated after the rename is started, so the later 8706 toast reads the flag sent
				// with this request; it defaults to true.
				isRenameFolder = msg.getData().getBoolean(IS_RENAME_FOLDER_KEY, true);
				break;
			case 8706:
				if (isRenameFolder) {
					showToast(R.string.folder_renamed, Toast.LENGTH_SHORT);
				} else {
					showToast(R.string.file_renamed, Toast.LENGTH_SHORT);
				}
				break;
			default:
				break;
			}
		}
	};

	private Handler shareLinkHandler = new Handler() {
		// Both outcomes first dismiss the loader dialog, then show the link or a failure toast.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 8726:
				Utils.DismissMyDialog(mFileLoaderPrgDialog);
				// msg.obj must be a ShareLinkInfo here; any other type throws ClassCastException.
				showShareDialog(((ShareLinkInfo) msg.obj).getShareLink());
				break;
			case 8727:
				Utils.DismissMyDialog(mFileLoaderPrgDialog);
				ToastUtil.showToast(mActivity, R.string.share_link_fail);
				break;
			default:
				break;
			}
		}
	};
}
