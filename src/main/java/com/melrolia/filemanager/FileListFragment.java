/*
 * Runs one file-browser tab. It lists the folder at the current path of the storage item selected
 * in the shared SpinnerList, either local files read from disk or cloud entries read from the
 * cloud account's content provider, and shows them in a list or grid adapter. Every reload goes
 * through beginRefreshTask, which runs LocalRefreshTask on the serial AsyncTask executor;
 * endRefreshTask then applies the result on the UI thread, prunes the selection, restores the
 * scroll position and updates the menu state. Option-menu, context-menu and checkbox actions move
 * the fragment between OptionMenuState values and set a CopyState; copy, move, upload and download
 * first open a folder picker and finish in onActivityResult through doNewPaste. Background work
 * reports back by posting numeric messages to mUpdateFileListHandler. The current path, its cloud
 * id path, the storage root and the show-hidden flag are static, so every instance of the class
 * shares them.
 */
package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.mtp.MtpConstants;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import com.google.analytics.tracking.android.EasyTracker;
import com.melrolia.ScoringMech.ScoringMech;
import com.melrolia.cloudagent.CloudAgentManager;
import com.melrolia.cloudagent.CloudAgentResponseType;
import com.melrolia.cloudagent.service.ICloudService;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2.shared.feature.ShareLinkInfo;
import com.melrolia.cloudagent2v.CloudAgentUtils;
import com.melrolia.cloudagent2v.CloudStorageColumnInfo;
import com.melrolia.cloudclient.CloudStoreInfo;
import com.melrolia.cloudclient.FolderInfo;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.contentobserver.MediaContentObserver;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SelectPathSpinnerList;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.filescanner.FileDataBase;
import com.melrolia.filemanager.util.AppInfo;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.FileSortHelper;
import com.melrolia.filemanager.util.FileUtils;
import com.melrolia.filemanager.util.MimeTypeResource;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.lanclient.LanDeviceUtil;
import com.melrolia.log.MyLog;
import com.melrolia.netstorage.Constants;
import com.melrolia.netstorage.CommonMsg;
import com.melrolia.netstorage.CreateFolderDialog;
import com.melrolia.statistics.Statistics;
import com.melrolia.zip.ZipHelper;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment for displaying the file list
 */
@SuppressLint("HandlerLeak")
public class FileListFragment extends ListGridSwitchFragment {

	private static final boolean DEBUG = true;
	private static final String TAG = "FileListFragment";

	/**
	 * Same value as the request code that selectPath passes to startActivityForResult and that
	 * onActivityResult handles in its case 2; those two places use the literal rather than this
	 * constant.
	 */
	private static final int REQUST_PICK_PATH = 2;

	/**
	 * Static, so each onActivityCreated replaces the helper for every instance; the sort dialog
	 * handler, sortCurrentList and the open-file calls all read the sort method from it.
	 */
	private static FileSortHelper mFileSortHelper;

	private static final int TYPE_LIST = 0;
	private static final int TYPE_GRID = 1;
	private static final int TYPE_SHORTCUT = 2;
	private static final int ICON_PICK_CONTACT = 0;
	/**
	 * Message codes for mUpdateFileListHandler. FileOperator gets that handler through
	 * setUpdateHandler, and zip, unzip and paste are passed it directly, so these codes can arrive
	 * from those operations as well as from this class.
	 */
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

    /**
     * Current folder path and its cloud id path, a chain of folder ids whose root form is "/0/".
     * Being static, both outlive re-creation of the fragment and are what the static
     * getCurrentPath returns; the saved state also carries them.
     */
    private static String mCurrentPath = null;
	private static String mCurrentPath_ID = null;
	/**
	 * Root of the storage item being browsed. onBackPressed compares against it to decide whether
	 * going up stays inside the tab.
	 */
	private static String mSdCardPath = null;
    /**
     * Static so that the static FileShowFilter can read it. It mirrors the "pref_show_hide"
     * preference, which is loaded in onActivityCreated and flipped by doShowHide.
     */
    private static boolean m_bShowHiden = false;

	/**
	 * The application object; the adapters use its bitmap memory cache for thumbnails.
	 */
	private FileManagerApp mMyAP;

	/**
	 * NORMAL, SELECTION and DISK each choose the menu that myCreateOptionsMenu inflates; for any
	 * other state it inflates nothing and logs. PASTE_COPY and PASTE_CUT also make the item
	 * checkboxes ignore clicks.
	 */
	private enum OptionMenuState{
		NORMAL,
		SELECTION,
		PASTE_COPY,
		PASTE_CUT,
		PASTE_UPLOAD,
		PASTE_DOWNLOAD,
		DISK
	}

	/**
	 * Same value as the request code the contact-ringtone action passes to startActivityForResult,
	 * handled in onActivityResult's case 1.
	 */
	private static final int RINGTONE_PICK_CONTACT = 1;
	private Activity mActivity;
	/**
	 * Rebuilt from mActivity on each getIDListPath call and passed to getParentID, which returns
	 * null once the activity is gone.
	 */
	private WeakReference<Activity> mRefActivity;
    /**
     * The host activity, cast in onAttach; onDetach clears it, and onItemSelectedChange skips the
     * report while it is null.
     */
    private FragmentListener countListener; //count listener
    private MediaContentObserver mFileContentObserver;// 媒体库数据观察者：监听本地数据变化
	private FileOperator mFileOperator;
	private Locale mLocale;

	/**
	 * Bundle keys. onSaveInstanceState and onActivityCreated write the same strings as literals,
	 * so a changed key must be changed in both places as well.
	 */
	private final String SAVED_INDEX_ARRAY_KEY          = "SAVED_INDEX";

	private final String SAVED_CUR_PATH_KEY             = "SAVED_CUR_PATH";
	private final String SAVED_CHECKID_KEY              = "SAVED_CHECKID_LIST";
	private final String SAVED_VIEW_MODE                = "SAVED_VIEW_MODE";

	private final String SAVED_CUR_FILE_KEY            = "SAVED_CUR_FILE";
	private final String SAVED_CUR_APPID_KEY            = "SAVED_CUR_APPID";
	private final String SAVED_CUR_PATH_ID_KEY          = "SAVED_CUR_PATH_ID";
	private final String SAVED_PRE_APPID_KEY            = "SAVED_PRE_APPID";
    /**record path index in history list*/
	private int m_iIndex                                = 0;
    /**history list index */
	private ArrayList<Integer> mIndexList               = new ArrayList<Integer>();
    /**checked list for multi-choice mode*/
	private ArrayList<String> mCheckItemPathList        = new ArrayList<String>();
	/**
	 * Target of the last context-menu action, rebuilt in myOnContextItemSelected from mCurrentPath
	 * and the item's name; rename, open, details, shortcut and share work on it.
	 */
	private File mContextFile                           = new File("");
    /**files loading flag*/
	private boolean m_bFilesLoading                     = false;
	/**
	 * Package-private filter text; no method in this class reads or writes it.
	 */
	String mCurFilter;
	private SharedPreferences mSharedPFS                = null;
	/**
	 * Absolute path of the context-menu target. It is saved with the instance state so that
	 * compress and unzip can continue once an SD-card permission result comes back, and
	 * FILELIST_MSG_UNCOMPRESS_AGAIN re-runs unzip on it.
	 */
	private String mCurFilePath                         = null;
	/**
	 * Set just before a cloud file open request; while it is true, cancelling the progress dialog
	 * dismisses it and clears the flag.
	 */
	private boolean isOpeningCloudFile                  = false;
	private StorageType mDataSourceType                 = StorageType.TYPE_LOCAL;
	/**
	 * Tab index taken from the fragment arguments; it is reported to the host on attach and
	 * detach.
	 */
	private int mFragmentIndex                          = 0;
	/**
	 * With mOldFile, it debounces item taps: a second tap on the same item within 500 ms only
	 * updates these two fields.
	 */
	private long mOldTime                               = 0;
	/**
	 * Adapter position of the item named by mNewFileName, found by endRefreshTask; -1 means no
	 * pending item. After the scroll, both are reset.
	 */
	private int mNewFilePosition                        = -1;
	/**
	 * Name of an item just created or produced (new folder, zip result, handler message); the next
	 * endRefreshTask scrolls to it. Static, so it survives re-creation.
	 */
	static String mNewFileName                         = null;
	private FihFile mOldFile                            = null;
	/**
	 * Whether the cloud rename in progress targets a folder. The rename message from
	 * CreateFolderDialog sets it, and message 8706 uses it to pick the toast text.
	 */
	private boolean isRenameFolder                      = true;
	private String IS_RENAME_FOLDER_KEY                 = "IS_RENAME_FOLDER_KEY";
	private String mFileName;
	/**
	 * Cloud id of the context-menu item, used by cloud rename, open and the share link request.
	 */
	private long mFileID;
	/**
	 * Statistics state: EventID and fiheventid are overwritten before each
	 * Statistics.eventStatistics call, and fihpageid is the page id sent with every event from
	 * this tab.
	 */
	private EasyTracker easyTracker                     = null;
	private String EventID                              = null;
	private short fihpageid                             = 131;
	private short fiheventid;
    private int mFileListCloudCount = 0; // file count of the current cloud folder
	/**
	 * File count of the last successful local listing; getFileListCount returns it for local
	 * items.
	 */
	private int mFileListLocalCount                     = 0;
	/**
	 * Created once and reused, so repeated blocked operations on a removable card re-show one
	 * toast rather than stacking new ones.
	 */
	private Toast mNoPermissionToast                    = null;
	private int shareLinkExpiredPosition                = 0;
	/**
	 * Created in initLoaderProgressDialog during onActivityCreated. It is shown directly for long
	 * operations, or after a delay for reloads through showLoaderProgressDialogThread.
	 */
	private ProgressDialog mFileLoaderPrgDialog;
	/**
	 * Item the context menu was opened on; setupLocalContextMenu and setCloudContextMenu set it,
	 * and myOnContextItemSelected and the cloud chooser read it.
	 */
	private FihFile mFihFile;
	/**
	 * Appid of the cloud account opened last. initAndOpenCurrentPath compares it with the newly
	 * chosen account and resets to that account's root when they differ; it is also saved with the
	 * instance state.
	 */
	private String mPreAppid                            = null;

	/**
	 * Central message sink, bound to the looper of the thread that constructs the fragment. Worker
	 * threads, FileOperator, dialogs and the observer post numeric codes here, and each case runs
	 * the matching UI step.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mUpdateFileListHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// List reload; FileListResetLoader does nothing while the fragment is not visible.
			case FILELIST_MSG_UPDATE:
				FileListResetLoader();
				break;
			case FIH_FILE_BROWER_LISTFILE_FAIL:
				showToast(R.string.fih_file_browser_listfile_fail, Toast.LENGTH_SHORT);
				break;
			// Records the new name only; the scroll to it happens on the next reload.
			case FILELIST_MSG_NEWFILENAME_UPDATE:
				ScoringMech.finishTask(0, 1);
				if (msg.obj != null) {
					mNewFileName = msg.obj.toString();
				}
				break;
			// Delayed message from showLoaderProgressDialogThread; the dialog appears only if
			// loading is still flagged.
			case FILELIST_MSG_SHOW_PROGRESS:
				showLoaderProgressDialog();
				break;
			// Zip done: remember the archive name, if one is given, then reload so endRefreshTask
			// scrolls to it.
			case FILELIST_MSG_ZIP_FINISH:
				ScoringMech.finishTask(0, 1);
				if (msg.obj != null) {
					mNewFileName = msg.obj.toString();
				}
				FileListResetLoader();
				break;
			// Unzip again on the remembered archive if it still exists; a missing file or path
			// falls back to a plain reload.
			case FILELIST_MSG_UNCOMPRESS_AGAIN:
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
			// Ends the current copy, move, upload or download flow by returning to NORMAL with an
			// empty selection.
			case FILELIST_MSG_CLEAR_OPTION:
			    ScoringMech.finishTask(0, 1);
                doCancel();
                break;
			case FILELIST_MSG_MOVE_TO_ORIGINAL_PATH:
				Toast.makeText(getActivity(), R.string.fih_file_browser_error_move_to_org,
						Toast.LENGTH_SHORT).show();
				break;
			// Leaves selection mode and refreshes the checkbox rows without reloading. Nothing
			// happens once the fragment is detached.
			case 4098:
			case 4100:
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
			// The delayed reload runs only in NORMAL state, so it is skipped while items are
			// checked or a disk list is shown.
			case 2201:
				if (mOptionMenuState == OptionMenuState.NORMAL) {
					FileListResetLoader();
				}
				break;
			case 8709:
				showToast(R.string.fih_file_browser_copy_upload, Toast.LENGTH_LONG);
				break;
			// After a delete: clear the selection, return to NORMAL, repaint, then reload the
			// folder.
			case 4097:
				ScoringMech.finishTask(0, 1);
				clearSelection();
				setOptionMenuState(OptionMenuState.NORMAL);
				notifyAdapterChange();
				FileListResetLoader();
				break;
			// With arg1 equal to 5, opens the folder picker with tag 32, the cloud tag used by the
			// move action, and operation id 3. Other arg1 values do nothing.
			case 8448:
				if (msg.arg1 == 5) {
					selectPath(32, 3);
				}
				return;
			// Code given to the sign-out confirmation dialog in showSignoutAlertDlg.
			case 8192:
				doSignOut();
				break;
			// Cloud delete. With nothing checked, it deletes the context-menu item by its id.
			// Otherwise it deletes a copy of the checked ids, so later changes to the selection
			// cannot alter the list being sent.
			case 4099:
				if (isSelectedFileListEmpty()) {
					if (mFihFile!=null) {
						ArrayList<String> delList = new ArrayList<String>();
						delList.add(String.valueOf(mFihFile.mID));
						doCloudDelete(delList);
					}
				} else {
					ArrayList<String> delList = new ArrayList<String>(getCheckedList());
					doCloudDelete(delList);
				}
				break;
			// Cloud folder creation finished: hide the forced progress dialog and reload.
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

	/**
	 * Receives the sort choice from SortDialog as msg.what (0 name, 1 size, 2 date, 3 type, the
	 * order of the dialog items). Choosing the current method does nothing.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mSortHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Only a real change is logged and saved. The adapter is then re-sorted in place
			// without reading the folder again.
			if (msg.what != mFileSortHelper.getSortMethodType()) {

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
					Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
					SharedPreferences.Editor editor = mSharedPFS.edit();
					// Persisted under the key that onActivityCreated and the sort menu item read
					// back, so the choice survives restarts.
					editor.putInt("FRAGMENT_FILES_SORT_PREFS_KEY", msg.what);
					editor.commit();
				}
				mFileSortHelper.setSortMethod(msg.what);
				sortCurrentList(mFileSortHelper);
			}

		}
	};

	/**
	 * Lets the host activity post to the same handler the worker threads use.
	 */
	public Handler getHandler() {
		return mUpdateFileListHandler;
	}

	/**
	 * Runs before onCreate. The host must implement FragmentListener, or the cast throws. The
	 * media observer is built here, before regContentObserver, because registering first
	 * unregisters any earlier observer.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		final Bundle args = getArguments();
		if (args != null) {
			mFragmentIndex = args.getInt("FRAGMENT_INDEX_KEY");
		}
		mActivity = activity;

		mMyAP = (FileManagerApp) activity.getApplication();
		FragmentListener tmpListen = (FragmentListener) activity;
		tmpListen.onFragmentAttach(this, mFragmentIndex);

		mLocale = getResources().getConfiguration().locale;

		// The observer is handed mUpdateFileListHandler, so its change notices take the same path
		// as other updates.
		mFileContentObserver = new MediaContentObserver(mUpdateFileListHandler);

		countListener = (FragmentListener) activity;

		regContentObserver(SpinnerList.getCurrentSpinnerItem());
	}

	/**
	 * Both receivers are registered once per fragment lifetime and unregistered in onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		regDataSourceChangedReceiver();

		regNetWorkChangeBroadcastReceiver();
	}

	/**
	 * Local broadcast sent when the storage spinner selection changes; mDataSourceMonitor reloads
	 * this tab for the new item.
	 */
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

	/**
	 * Registered on the application context, so unregNetWorkChangeBroadcastReceiver must use that
	 * same context.
	 */
	private void regNetWorkChangeBroadcastReceiver() {
	    IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	    getActivity().getApplicationContext().registerReceiver(NetWorkChangeBroadcastReceiver, intentFilter);
	}

	private void unregNetWorkChangeBroadcastReceiver() {
	    getActivity().getApplicationContext().unregisterReceiver(NetWorkChangeBroadcastReceiver);
	}

	/**
	 * Reacts to a storage spinner change. The list is emptied at once so old entries do not show
	 * under the new source. A missing or out-of-range index falls back to the current item, and
	 * virtual cloud-agent items are not opened here.
	 */
	private BroadcastReceiver mDataSourceMonitor = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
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
				if (index >= 0 && index < SpinnerList.getCount()) {
					spinnerlistitem = SpinnerList.getSpinnerListItem(index);
				} else {
					spinnerlistitem = SpinnerList.getCurrentSpinnerItem();
				}
			} else {
				spinnerlistitem = SpinnerList.getCurrentSpinnerItem();
			}
			if(!spinnerlistitem.type.equals(StorageType.TYPE_CLOUDAGENT_VIRTUAL)) {
				initAndOpenCurrentPath(spinnerlistitem);
			}
		}
	};

	/**
	 * Puts the list and grid back into the "no files" look: default empty text, progress hidden,
	 * empty view attached. It then empties the adapter.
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
		FilesAdapter mFilesAdapter = (FilesAdapter)getAdapter();
		mFilesAdapter.setData(null);
		mFilesAdapter.notifyDataSetChanged();
	}

	/**
	 * Wallpaper chooser for cloud files, kept so the network receiver can close it when
	 * connectivity drops.
	 */
	Dialog chooser_cloud=null;
	/**
	 * Returns at the first network reported CONNECTED. The chooser is dismissed, with a no-network
	 * toast, only when no network is connected.
	 */
	private BroadcastReceiver NetWorkChangeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager!=null) {
                NetworkInfo[] info = manager.getAllNetworkInfo();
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

	/**
	 * The selection and menu mode of the tab; change it only through setOptionMenuState so the
	 * menu and top bar stay in sync.
	 */
	private OptionMenuState mOptionMenuState = OptionMenuState.NORMAL;
	/**
	 * The operation a folder-picker result completes; doNewPaste and openPasteDirectory branch on
	 * it, and doCancel resets it.
	 */
	private CopyState mCopyState = CopyState.NORMAL;

	/**
	 * Handles cloud rename: CreateFolderDialog sends the new name in obj and a folder flag in the
	 * data bundle, and 8706 arrives later from handleCloudAgentResponese for the toast.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mSkyDriveCommonHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CommonMsg.MSG_COMMON_RENAME_FOLDER:
				if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_CLOUD) {
					doRenameAsync(SpinnerList.getCurrentSpinnerItem().appid, mFileID, (String) msg.obj);
				}
				// Set in the same message that starts the request. Any 8706 on this handler is
				// handled only after this message finishes, so the flag is already set.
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

	/**
	 * Result of the share-link worker in myOnContextItemSelected: 8726 carries a ShareLinkInfo for
	 * showShareDialog, and 8727 means no link. Both close the progress dialog first.
	 */
	private Handler shareLinkHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 8726:
				Utils.DismissMyDialog(mFileLoaderPrgDialog);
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

    /**
     * Restores saved state first, then builds the FileOperator, sort helper and adapter, fixes the
     * start path against the current storage item, and opens it when no spinner choice is pending.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            mIndexList = savedInstanceState.getIntegerArrayList("SAVED_INDEX");
            mCurrentPath = savedInstanceState.getString("SAVED_CUR_PATH");
            mCurrentPath_ID = savedInstanceState.getString("SAVED_CUR_PATH_ID");
            ArrayList<String> savedFilesList = savedInstanceState.getStringArrayList("SAVED_CHECKID_LIST");
            // Replaces the checked list; a missing saved list leaves it empty.
            addList2CheckedList(savedFilesList);
            // Maps the saved ordinal back to a state. Any value past PASTE_COPY, such as
            // PASTE_UPLOAD or DISK, comes back as PASTE_CUT.
            int optindex = savedInstanceState.getInt("SAVED_OPTION_STATE");
            if (optindex == OptionMenuState.NORMAL.ordinal()) {
                mOptionMenuState = OptionMenuState.NORMAL;
            } else if (optindex == OptionMenuState.SELECTION.ordinal()) {
                mOptionMenuState = OptionMenuState.SELECTION;
                // A selection state with nothing checked is meaningless, so it returns to NORMAL.
                if (isSelectedFileListEmpty()) {
                    mOptionMenuState = OptionMenuState.NORMAL;
                } else {
                    // drop the restored selection if the storage root has changed meanwhile
                    try {
                        String root = SpinnerList.getCurrentSpinnerItem().root;
                        String savedRoot = savedInstanceState.getString("SAVED_CUR_ROOT");
                        if (!TextUtils.isEmpty(savedRoot) && !root.equals(savedRoot)) {
                            mOptionMenuState = OptionMenuState.NORMAL;
                            clearCheckedList();
                        }
                    } catch (java.lang.Exception e) {
                        MyLog.custException("FileListFragment", "", e);
                    }
                }

            } else if (optindex == OptionMenuState.PASTE_COPY.ordinal()) {
                mOptionMenuState = OptionMenuState.PASTE_COPY;
            } else {
                mOptionMenuState = OptionMenuState.PASTE_CUT;
            }
            // The saved view mode ordinal: GRID restores grid, anything else restores list.
            int viewMode = savedInstanceState.getInt("SAVED_VIEW_MODE");
            if (viewMode == ListGridSwitchFragment.ListGridEnum.GRID.ordinal()) {
                setViewMode(ListGridSwitchFragment.ListGridEnum.GRID);
            } else {
                setViewMode(ListGridSwitchFragment.ListGridEnum.LIST);
            }
            mCurFilePath = savedInstanceState.getString("SAVED_CUR_FILE");
            mPreAppid = savedInstanceState.getString("SAVED_PRE_APPID");
        }
        // The operator gets this fragment's handler, so its finish and error messages reach
        // mUpdateFileListHandler.
        mFileOperator = new FileOperator(getActivity());
        mFileOperator.setUpdateHandler(mUpdateFileListHandler);
        //init file sort helper
        mFileSortHelper = new FileSortHelper();
        // The saved sort method, default 0 (name), is applied before any list is loaded.
        mSharedPFS = PreferenceManager.getDefaultSharedPreferences(mActivity);
        int iSort = (mSharedPFS.getInt("FRAGMENT_FILES_SORT_PREFS_KEY", 0));
        mFileSortHelper.setSortMethod(iSort);
        
        try {
            SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
            mDataSourceType = item.type;
            mSdCardPath = item.root;
            // A null path starts at the item's root. For non-cloud items a path outside the root
            // is also reset. The separator is appended to both sides: with root
            // "/storage/sdcard1", the path "/storage/sdcard10/x" becomes ".../sdcard10/x/", which
            // does not start with "/storage/sdcard1/", so it is reset to the root.
            if (mCurrentPath == null) {
                mCurrentPath = item.root;
            }
            if (!(mCurrentPath + File.separator).startsWith(mSdCardPath + File.separator)
                    && item.type != StorageType.TYPE_CLOUD) {
                mCurrentPath = mSdCardPath;
            }
            // For a cloud item, a missing saved appid or a different one means another account, so
            // browsing restarts at the cloud root with id path "/0/".
            String lastAppid = savedInstanceState != null ? savedInstanceState.getString("SAVED_CUR_APPID") : null;
            if (item.type == StorageType.TYPE_CLOUD && (lastAppid == null || !lastAppid.equals(item.appid))) {
                mCurrentPath = SpinnerListItem.DEFAULT_CLOUD_ROOT;
                mCurrentPath_ID = "/0".concat(File.separator);
            }
            setPath(mCurrentPath);
            if (mCurrentPath_ID == null) {
                mCurrentPath_ID = "/0".concat(File.separator);
            }
        } catch (java.lang.Exception e) {
            MyLog.custException("FileListFragment", "", e);
        }

        // Read before the adapter exists so that the first listing already honours the
        // hidden-files setting.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        m_bShowHiden = sp.getBoolean("pref_show_hide", false);
        ListAdapter adapter = new FilesAdapter(getActivity());
        setAdapter(adapter);
        // The progress dialog must exist before initAndOpenCurrentPath, because beginRefreshTask
        // may show it.
        initLoaderProgressDialog();

        // With only one storage item no choice is needed, so it is opened at once; so is a storage
        // chosen before this tab was created, whose change broadcast came before its receiver.
        if (SpinnerList.getCount() == 1 || (SpinnerList.getCurrentSpinnerItem() != null
                && !SpinnerList.getCurrentSpinnerItem().type.equals(StorageType.TYPE_CLOUDAGENT_VIRTUAL))) {
            initAndOpenCurrentPath(SpinnerList.getCurrentSpinnerItem());
        }
        ScoringMech.setConfig(getActivity(), R.id.main_prompt_linearlayout, "FileManager", "sinaweibo://userinfo?uid=0000000000",
                "http://weibo.com/examplecompany", "fb://page/000000000000000", "https://www.facebook.com/examplecompany");
        // Opening from a search result counts as a finished task for ScoringMech, as the other
        // finishTask(0, 1) calls after successful actions do.
        if ("com.melrolia.action.SEARCH_RESULT_VIEW".equals(getActivity().getIntent().getAction())) {
            ScoringMech.finishTask(0, 1);
        }
    }

    @Override
    public void onResume() {
        MyLog.e("1234", "-------> onResume");
        super.onResume();
        ScoringMech.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Undoes onCreate's receiver registrations while the activity is still reachable, then drops
     * the adapter.
     */
    @Override
    public void onDestroy() {
        unregDataSourceChangedReceiver();
        unregNetWorkChangeBroadcastReceiver();
        setAdapter(null);
        super.onDestroy();
    }

    /**
     * Unregisters the media observer, tells the host this tab index is gone, closes any progress
     * dialog, and stops item-count reports.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        unregContentObserver();
        FragmentListener listener = (FragmentListener) getActivity();
        listener.onFragmentDetach(this, mFragmentIndex);
        dismissLoaderProgressDialog();
        countListener = null;
    }

    /**
     * Writes everything onActivityCreated reads. The root and appid of the current spinner item
     * let a restore detect a storage or account change and drop stale state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList("SAVED_INDEX", mIndexList);
        outState.putString("SAVED_CUR_PATH", mCurrentPath);
        outState.putStringArrayList("SAVED_CHECKID_LIST", mCheckItemPathList);
        outState.putInt("SAVED_OPTION_STATE", mOptionMenuState.ordinal());
        outState.putInt("SAVED_VIEW_MODE", getListGridMode().ordinal());
        outState.putString("SAVED_CUR_FILE", mCurFilePath);
        outState.putString("SAVED_CUR_ROOT", SpinnerList.getCurrentSpinnerItem().root);
        outState.putString("SAVED_CUR_APPID", SpinnerList.getCurrentSpinnerItem().appid);
        outState.putString("SAVED_CUR_PATH_ID", mCurrentPath_ID);
        outState.putString("SAVED_PRE_APPID", mPreAppid);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ScoringMech.onConfigurationChanged();
    }

    /**
     * Shared with dialogs and helpers that run file operations for this tab.
     */
    public FileOperator getMyFileOperator() {
        return mFileOperator;
    }

    private void setOptionMenuState(OptionMenuState state) {
        // The menu and the top bar are rebuilt only on a real state change, and only while attached
        // to an activity.
        if (mOptionMenuState != state) {
            mOptionMenuState = state;
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
                changeMenuState();
            }
        }
    }

    /**
     * Inflates the menu for the current state only; paste states have no menu of their own.
     */
    public void myCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        switch (mOptionMenuState) {
        case NORMAL:
            inflater.inflate(R.menu.normal_option_menu, menu);
            break;
        case SELECTION:
            inflater.inflate(R.menu.selection_option_menu, menu);
            break;
        case DISK:
            inflater.inflate(R.menu.filelist_disk_meun, menu);
            break;
        default:
            MyLog.e("FileListFragment", "invalid option menu state");
        }
    }

    /**
     * Adjusts visibility for the current state and source each time the menu or the top-bar popup
     * is built. It always returns true.
     */
    public boolean myPrepareOptionsMenu(Menu menu) {

        final MenuItem cloudaccount_menu = menu.findItem(R.id.cloudbtn);
        if (cloudaccount_menu == null) {
            Log.d("test", "menu is null");
        } else {
            // On API 21 and above, the cloud account button shows for any cloud source; below
            // that, only in landscape as well.
            if (CDAUtils.getAndroidSDKVerdion() >= 21) {
                cloudaccount_menu.setVisible(SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_CLOUD);
            } else {
                cloudaccount_menu.setVisible(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        && SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_CLOUD);
            }

            if (OptionMenuState.NORMAL == mOptionMenuState) {
                MenuItem item = menu.findItem(R.id.list_grid_switcher);
                if (item != null) {
                    final ListGridEnum mode = getListGridMode();
                    if (mode == ListGridEnum.LIST) {
                        item.setIcon(R.drawable.ic_menu_mode_grid);
                    } else {
                        item.setIcon(R.drawable.ic_menu_mode_list);
                    }
                }

                // The menu title offers the opposite of the current hidden-files setting.
                boolean showHide = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_show_hide", false);
                final MenuItem show_hide = menu.findItem(R.id.show_hide);
                if (show_hide != null) {
                    if (showHide) {
                        show_hide.setTitle(R.string.hide_hidden_files);
                    } else {
                        show_hide.setTitle(R.string.show_hidden_files);
                    }
                }
            }
            // Hidden files apply only to local storage, and sign-out only to non-local sources.
            if (OptionMenuState.NORMAL == mOptionMenuState) {
                final MenuItem menu_hide = menu.findItem(R.id.show_hide);
                if (menu_hide != null) {
                    menu_hide.setVisible(SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_LOCAL);
                }
                final MenuItem menu_signout = menu.findItem(R.id.sign_out);
                if (menu_signout != null) {
                    menu_signout.setVisible(SpinnerList.getCurrentSpinnerItemType() != StorageType.TYPE_LOCAL);
                }
            }
            if (OptionMenuState.SELECTION == mOptionMenuState) {

                // On API 21 and above, "select all" and "cancel" swap: once every item is checked,
                // only cancel is offered.
                if (CDAUtils.getAndroidSDKVerdion() >= 21) {
                    if (isSelectedAll()) {
                        final MenuItem menu_selectall = menu.findItem(R.id.select_all);
                        if (menu_selectall != null) {
                            menu_selectall.setVisible(false);
                        }
                        final MenuItem menu_cancel = menu.findItem(R.id.menu_cancel);
                        if (menu_cancel != null) {
                            menu_cancel.setVisible(true);
                        }
                    } else {
                        final MenuItem menu_selectall = menu.findItem(R.id.select_all);
                        if (menu_selectall != null) {
                            menu_selectall.setVisible(true);
                        }
                        final MenuItem menu_cancel = menu.findItem(R.id.menu_cancel);
                        if (menu_cancel != null) {
                            menu_cancel.setVisible(false);
                        }
                    }
                }

                // Local selection: upload appears only when a cloud server exists; compress is
                // shown by default and uncompress hidden.
                if (mDataSourceType == StorageType.TYPE_LOCAL) {
                    FileManagerApp fm = (FileManagerApp) getActivity().getApplication();
                    if (fm.isCloudServerExist()) {
                        final MenuItem menu_upload = menu.findItem(R.id.upload);
                        if (menu_upload != null) {
                            menu_upload.setVisible(true);
                        }
                    }
                    final MenuItem menu_compress = menu.findItem(R.id.compress);
                    if (menu_compress != null) {
                        menu_compress.setVisible(true);
                    }
                    final MenuItem menu_uncompress = menu.findItem(R.id.uncompress);
                    if (menu_uncompress != null) {
                        menu_uncompress.setVisible(false);
                    }
                    // a single selected archive offers uncompress instead of compress
                    if (mCheckItemPathList != null && mCheckItemPathList.size() == 1) {
                        // Uses the text after the last dot. "/sdcard/a/Song.ZIP" gives ".ZIP",
                        // matched case-insensitively, so uncompress replaces compress.
                        // "/sdcard/my.dir/file" gives ".dir/file", so it is not an archive.
                        int dotIndex = mCheckItemPathList.get(0).lastIndexOf('.');
                        if (dotIndex != -1) {
                            String extension = mCheckItemPathList.get(0).substring(dotIndex, (mCheckItemPathList.get(0)).length());

                            if (".zip".equalsIgnoreCase(extension) || ".rar".equalsIgnoreCase(extension)) {
                                if (menu_compress != null && menu_uncompress != null) {
                                    menu_compress.setVisible(false);
                                    menu_uncompress.setVisible(true);
                                }
                            }
                        }
                    }
                    // sharing is offered only when no directory is selected
                    if (mCheckItemPathList != null && mCheckItemPathList.size() > 0) {
                        // The share item is hidden as soon as any checked path is a directory.
                        final MenuItem menu_share = menu.findItem(R.id.share);
                        boolean isNeedShowShareMenu = true;
                        for (int i = 0; i < mCheckItemPathList.size(); i++) {
                            File f = new File(mCheckItemPathList.get(i));
                            if (f.isDirectory()) {
                                isNeedShowShareMenu = false;
                            }
                        }

                        if (!isNeedShowShareMenu) {
                            if (menu_share != null) {
                                menu_share.setVisible(false);
                            }
                        } else {
                            if (menu_share != null) {
                                menu_share.setVisible(true);
                            }
                        }
                    } else {
                        final MenuItem menu_share = menu.findItem(R.id.share);
                        if (menu_share != null) {
                            menu_share.setVisible(false);
                        }
                    }

                } else {

                    // Non-local selection: compress, uncompress and copy are hidden, move is also
                    // hidden for LAN, and download is offered.
                    final MenuItem menu_compress = menu.findItem(R.id.compress);
                    if (menu_compress != null) {
                        menu_compress.setVisible(false);
                    }

                    final MenuItem menu_uncompress = menu.findItem(R.id.uncompress);
                    if (menu_uncompress != null) {
                        menu_uncompress.setVisible(false);
                    }

                    final MenuItem menu_copy = menu.findItem(R.id.copy);
                    if (menu_copy != null) {
                        menu_copy.setVisible(false);
                    }
                    if (mDataSourceType == StorageType.TYPE_CLOUDAGENT_LAN) {
                        final MenuItem menu_cut = menu.findItem(R.id.move);
                        if (menu_cut != null) {
                            menu_cut.setVisible(false);
                        }
                    }
                    final MenuItem menu_download = menu.findItem(R.id.download);
                    if (menu_download != null) {
                        menu_download.setVisible(true);
                    }
                }

            }

        }

        return true;
    }

	/**
	 * Dispatches option and top-bar actions. Every branch falls through to return false, so the
	 * host continues its own handling.
	 */
	public boolean myOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home and cancel both leave selection mode; the page statistics switch back only if that
		// worked.
		case android.R.id.home:
		case R.id.menu_cancel:
			doCancel();
			if(mOptionMenuState == OptionMenuState.NORMAL){
				Statistics.pageEnd(getActivity(), "file_select_view", (short) 138);
				Statistics.pageStatistics(getActivity(), "file_list_all_view", (short) 131);
			}
			break;
		case R.id.cloudbtn:
			cloudAccountMenuOnClick();
			break;
		// Flips list and grid, repaints with the new row layout, and stores the mode under its own
		// preference key.
		case R.id.list_grid_switcher:
			EventID = "view_switch_button"; fiheventid=103;
            Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			ListGridEnum mode = getListGridMode();
			ListGridEnum lge = ListGridEnum.LIST;
			if(mode == ListGridEnum.LIST){
				EventID = "grid_view_button"; fiheventid=1012;
				Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
				lge = ListGridEnum.GRID;
				item.setIcon(R.drawable.ic_menu_mode_list);
			}else{
				EventID = "list_view_button"; fiheventid=1013;
				Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
				lge = ListGridEnum.LIST;
				item.setIcon(R.drawable.ic_menu_mode_grid);
			}
			setListGridMode(lge);
			notifyAdapterChange();
			if(mSharedPFS!=null){
				SharedPreferences.Editor editor = mSharedPFS.edit();
				editor.putInt("FRAGMENT_FILE_VIEWMODE_KEY", lge.ordinal());
				editor.commit();
			}
			
			break;
		// The progress dialog is forced up. Local refresh runs LocalRefreshTask on mCurrentPath
		// directly. Cloud refresh asks the cloud service to list the folder id on a worker thread;
		// the fresh rows arrive later through handleCloudAgentResponese, which posts
		// FILELIST_MSG_UPDATE.
		case R.id.refresh:
			EventID = "refresh_button"; fiheventid=106;
			Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			forceShowLoaderProgressDialog();
			final SpinnerListItem currentItem = SpinnerList.getCurrentSpinnerItem();
			switch (SpinnerList.getCurrentSpinnerItemType())
			{
			case TYPE_LOCAL:
				String param = mCurrentPath;
				new LocalRefreshTask(currentItem, getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[] { param });
				break;
			case TYPE_CLOUD:
				param = CloudAgentUtils.getIdFromPath(mCurrentPath_ID);
				if (param == null) { // for root, id will be null
					param = "0";
				}
				// The id is parsed as an int, so the folder id must fit in int range.
				final int idRefreshPath = Integer.parseInt(param);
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
		// Local storage shows the status of the volume holding the current path. Cloud storage
		// requests the quota on a worker thread once a network check passes.
		case R.id.memory_status:
			EventID = "memory_status_button"; fiheventid=109;
            Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			final SpinnerListItem item2 = SpinnerList.getCurrentSpinnerItem();
			if (item2.type == StorageType.TYPE_LOCAL) {
				MemoryStatusDialog.showMemoryStatus(getActivity(), getCurrentPath());
			} else if (item2.type == StorageType.TYPE_CLOUD) {
				if (!Utils.isNetworkConnected(getActivity())) {
					ToastUtil.showToast(getActivity(), R.string.no_network_connection);
					break;
				}
				// The wait dialog shows before the request: resQuota drops an answer that comes
				// while no dialog is showing.
				((FileManagerMain)getActivity()).showLoaderWaitDlg();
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
			}
			break;
		// Skipped under automated monkey testing, so a random tap cannot sign the account out.
		case R.id.sign_out:
			if (!ActivityManager.isUserAMonkey()) 
			{
				showSignoutAlertDlg();
			}
			break;
		// Opens the search filter; its result returns with request code 8711, which runs DoSearch.
		case R.id.search:
			EventID = "search_button"; fiheventid=107;
            Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			Intent searchFilter = new Intent(getActivity().getApplicationContext(), FileSearchFilter.class);
			searchFilter.putExtra("SPINNER_CURRENT_ITEM_ISCLOUD", (SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_CLOUD) ? true:false);
			startActivityForResult(searchFilter, 8711);
			break;
		case R.id.copy:
			copyFile();
			break;
		// FETCH_FOLDER_TYPE is one bit per storage type, as the case comments name them (1 local,
		// 2 Baidu, 4 SugarSync, 16 LAN, 32 cloud engine), and operation id 2 marks a move.
		// mCopyState is set before the picker starts because onActivityResult reads it.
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
		// Shares the live checked list; the menu hides this item when the selection holds a
		// directory.
		case R.id.share:
			EventID = "multi_files_share_button"; fiheventid=1039;
			Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			mFileOperator.sendFile(mCheckItemPathList, this);
			
			break;
		// Upload needs a network. The destination is chosen through the main activity, which
		// receives this tab's handler.
		case R.id.upload:
			if(mOptionMenuState == OptionMenuState.SELECTION){
				EventID = "multi_files_upload_button"; fiheventid=1040;
				Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			}
			if (!Utils.isNetworkConnected(getActivity())) {
				ToastUtil.showToast(getActivity(), R.string.no_network_connection);
				break;
			} else {
				mCopyState = CopyState.UPLOAD;
				((FileManagerMain)getActivity()).selectDataSourceUpload(mUpdateFileListHandler);
			}
			break;
		case R.id.download:
			downloadFile();
			break;
		case R.id.delete:
			deleteFile();
			break;
		case R.id.select_all:
			EventID = "select_button"; fiheventid=101;
            Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			doSelectAll();
			if(mOptionMenuState == OptionMenuState.SELECTION){
				Statistics.pageEnd(getActivity(), "file_list_all_view", (short) 131);
				Statistics.pageStatistics(getActivity(), "file_select_view", (short) 138);
			}
			break;
		// On devices where FileOperator reports the restricted card case, creating on a removable
		// card is refused with a toast. Where an SD-card tree permission is needed and none is
		// stored, the permission dialog is opened with request 8720, and onActivityResult
		// continues with doNewFolder.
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
		// The dialog preselects the stored method; a choice is posted to mSortHandler with the
		// index as msg.what.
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
		// doZip gets the live checked list, not a copy.
		case R.id.compress:
			if(mOptionMenuState == OptionMenuState.SELECTION){
				EventID = "multi_files_compress_button"; fiheventid=1038;
				Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			}
			ArrayList<String> nowList = getSelectedFileList();
			doZip(nowList);
			break;
		// Unzips the first checked path; this item is shown only when exactly one archive is
		// checked.
		case R.id.uncompress:
			if (mCheckItemPathList.get(0) != null) {
				File file = new File(mCheckItemPathList.get(0));
				doUnzip(file);
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Opens the account list screen through an implicit action intent.
	 */
	public void cloudAccountMenuOnClick() {
		EventID = "cloud_storage_account_button"; fiheventid=1011;
		Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
		startActivity(new Intent("com.melrolia.cloudagent2.ACCOUNT_LIST"));
	}

	/**
	 * Operation id 1 with the local tag; the paste runs when the picker returns.
	 */
	public void copyFile() {
		if(mOptionMenuState == OptionMenuState.SELECTION){
			EventID = "multi_files_copy_button"; fiheventid=1035;
			Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
		}
		mCopyState = CopyState.COPY;
		selectPath(1, 1);
	}

	/**
	 * Download needs a network. It marks DOWNLOAD and opens the local picker with operation id 4.
	 */
	public void downloadFile() {
		if(mOptionMenuState == OptionMenuState.SELECTION){
			EventID = "multi_files_download_button"; fiheventid=1041;
			Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
		}
		if (!Utils.isNetworkConnected(getActivity())) {
			ToastUtil.showToast(getActivity(), R.string.no_network_connection);
			return;
		} else {
			mCopyState = CopyState.DOWNLOAD;
			selectPath(1, 4);
		}
	}

	/**
	 * Takes a copy of the checked items before the permission checks. Without a stored SD-card
	 * tree permission, it requests one with 8713 instead, and that result path deletes the
	 * then-current selection.
	 */
	public void deleteFile() {
		if(mOptionMenuState == OptionMenuState.SELECTION){
			EventID = "multi_files_delete_button"; fiheventid=1037;
			Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
		}
		ArrayList<String> checkedList = new ArrayList<String>(getCheckedList());
		if(FileOperator.getIsFihPhoneAndCarryKitKat()) {
			if(SpinnerList.getCurrentSpinnerItem().isRemovable) {
				if(mNoPermissionToast == null) {
					mNoPermissionToast = Toast.makeText(getActivity(), R.string.fih_file_browser_error_operation_sdcard, Toast.LENGTH_LONG);
				}
				mNoPermissionToast.show();
				return;
			}
		}
		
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
	}

	/**
	 * Fills the top bar's "more" popup with this tab's option menu. A null inflater means the
	 * popup's own.
	 */
	public void initPopupMenu(PopupMenu popup, MenuInflater inflater) {
		// The popup's menu is cleared first, so repeated openings never append duplicate items.
		Menu menu = popup.getMenu();
		menu.clear();
		myCreateOptionsMenu(menu, inflater != null ? inflater : popup.getMenuInflater());
		myPrepareOptionsMenu(menu);
	}

	/**
	 * Same switch as the list_grid_switcher menu item; the top bar icon shows the mode the next
	 * tap switches to.
	 */
	public void switchViewModeForMenu(ImageView viewmodeimage) {
		// Two events are logged: the generic switch here and the chosen mode at the end.
		EventID = "view_switch_button"; fiheventid=103;
		Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
		ListGridEnum lge = ListGridEnum.LIST;
		if(getListGridMode() == ListGridEnum.LIST){
			EventID = "grid_view_button"; fiheventid=1012;
			lge = ListGridEnum.GRID;
			viewmodeimage.setImageResource(R.drawable.ic_menu_mode_list);
		}else{
			EventID = "list_view_button"; fiheventid=1013;
			viewmodeimage.setImageResource(R.drawable.ic_menu_mode_grid);
		}
		Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
		setListGridMode(lge);
		notifyAdapterChange();
		if(mSharedPFS!=null){
			mSharedPFS.edit().putInt("FRAGMENT_FILE_VIEWMODE_KEY", lge.ordinal()).commit();
		}
	}

	/**
	 * Only updates the source type; the path is not touched.
	 */
	public void setDataSourceType(SpinnerListItem item) {
		mDataSourceType = item.type;
	}

	/**
	 * Shows the top bar buttons for this tab: local or cloud (any non-local source), selection
	 * or normal (every other state). Only while this tab is the current page.
	 */
	public void changeMenuState() {
		// Nothing happens when detached or when another tab is showing.
		FileManagerMain main = (FileManagerMain) getActivity();
		if (main == null || !main.isCurrentVisible(this)) {
			return;
		}
		if (mDataSourceType == StorageType.TYPE_LOCAL) {
			if (mOptionMenuState == OptionMenuState.SELECTION) {
				main.setMenuForLocalSelection();
			} else {
				main.setMenuForLocalNormal();
			}
		} else if (mOptionMenuState == OptionMenuState.SELECTION) {
			main.setMenuForCloudSelection();
		} else {
			main.setMenuForCloudNormal();
		}
	}

	/**
	 * The playlist chooser takes one path, as the context menu's playlist item passes it.
	 */
	public void addToPlayList(ArrayList<String> listPath) {
		// Only the first path is used, so the list needs at least one entry.
		Intent itemintent = new Intent();
		itemintent.setClass(getActivity(), PlayListChooserActivity.class);
		itemintent.putExtra("PLAYLIST_SOURCE_PATH", listPath.get(0));
		startActivity(itemintent);
	}

	/**
	 * The dialog gets this handler and code 8192, which the handler maps to doSignOut.
	 */
	private void showSignoutAlertDlg() {
		CommonAlertDlg.createMyAlertDlg(getActivity(),
				getString(R.string.sign_out),
				getString(R.string.cloudengine_confirm_sign_out_txt),
				mUpdateFileListHandler,
				8192);
	}
	
	/**
	 * Only cloud-engine sources sign out here; other types do nothing.
	 */
	private void doSignOut(){
		switch (SpinnerList.getCurrentSpinnerItemType()) {
		case TYPE_CLOUD:
			((FileManagerMain)getActivity()).doCloudLogout();
			break;
		default:
			break;
		}
	}
	/**
	 * Only in NORMAL state: records the pressed item in mFihFile and builds the cloud menu for it.
	 * When the app does not use the alarm feature, item 101 (alarm ringtone) is removed from
	 * submenu 6.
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
	private FihFile getRefreshFileInfo( FihFile fihFile ) {
	    Cursor cursor = null;
	    String mOldMime=fihFile.mCustFileColumns.mMIMEType;
		try {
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
		// Gives the context menu and open actions a non-null MIME type even when the query failed
		// or found no row.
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
	 * Only in NORMAL state: records the pressed item, refreshes its MIME, and builds the local
	 * menu with audio entries when the item or any audio below it is in MediaStore. Item 17
	 * (unzip) stays only for .zip or .rar files, where item 16 (compress) is removed instead.
	 * "a.rar" keeps 17, while "notes.txt", "README" and folders drop 17.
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
			File f = new File(mFihFile.mPath);
			if(!f.isFile()){
				menu.removeItem(17);
			}else{
				String fname=f.getAbsolutePath();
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
			if(!((FileManagerApp)mActivity.getApplication()).IsUseSetAlarm()){
				MenuItem item = menu.findItem(6);
				if(item!=null){
					item.getSubMenu().removeItem(101);
				}
			}
		}
	}
	
	/**
	 * The current storage type picks local or cloud menu setup; both do nothing outside NORMAL
	 * state.
	 */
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
	 * A no-op once detached, so callbacks that arrive late cannot crash on a null context.
	 */
	private void showToast(int remindstring, int length)
	{
		Context context = this.getActivity();
		if (context != null) {
			Toast.makeText(context, remindstring, length).show();
		}
	}

    /*****************************Item Long-Pressed Display Menu*******************************/
    // This is the context menu operation for the file items.
    public boolean myOnContextItemSelected(MenuItem item) {

        // Only group 0 items belong to this tab's file menu; other groups are left to other
        // handlers.
        if (item.getGroupId() != 0) {
            return false;
        }
        // All cases act on mFihFile, set when the menu was built. mContextFile and mCurFilePath
        // come from mCurrentPath plus the item name, so they are local-style paths even for cloud
        // items.
        String path = null;

        mFileName = mFihFile.mName;
        mFileID = mFihFile.mID;
        mContextFile = FileUtils.getFile(mCurrentPath, mFileName);
        mCurFilePath = mContextFile.getAbsolutePath();

        switch (item.getItemId()) {

            // copy menu
            case 0: {
                // Single-item copy adds the item's path to the checked list; the picker result
                // pastes whatever that list holds.
                EventID = "file_copy_button";
                fiheventid = 1027;
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                addItemToCheckItemIDList(mFihFile.mCustFileColumns.mPath);
                mCopyState = CopyState.COPY;
                selectPath(1, 1);
                return true;
            }

            // move menu
            case 1: {
                // Cloud move first adds the path, then addList2CheckedList replaces the whole list
                // with just the item's id, which is what doMoveAsync2 parses. Local move keeps the
                // path.
                EventID = "file_move_button";
                fiheventid = 1028;
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                addItemToCheckItemIDList(mFihFile.mCustFileColumns.mPath);
                mCopyState = CopyState.MOVE;

                switch (SpinnerList.getCurrentSpinnerItemType()) {
                    case TYPE_LOCAL: {
                        selectPath(1, 2);
                        break;
                    }
                    case TYPE_CLOUD: {
                        ArrayList<String> idlist = new ArrayList<String>();
                        idlist.add(String.valueOf(mFihFile.mID));

                        addList2CheckedList(idlist);

                        selectPath(32, 2);

                        break;
                    }
                    default:
                        break;
                }
                return true;
            }

            // rename menu
            case 2: {
                // Local rename follows the same card and permission checks as delete, with request
                // 8721. Cloud rename opens CreateFolderDialog in rename mode, which answers on
                // mSkyDriveCommonHandler.
                EventID = "file_rename_button";
                fiheventid = 1030;
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);

                SpinnerListItem spitem = SpinnerList.getCurrentSpinnerItem();
                if (spitem.type == StorageType.TYPE_LOCAL) {
                    if (FileOperator.getIsFihPhoneAndCarryKitKat()
                            && SpinnerList.getCurrentSpinnerItem().isRemovable) {
                        if (mNoPermissionToast == null) {
                            mNoPermissionToast = Toast
                                    .makeText(
                                            getActivity(),
                                            R.string.fih_file_browser_error_operation_sdcard,
                                            Toast.LENGTH_LONG);

                        }
                        mNoPermissionToast.show();
                    } else if (FileOperator
                            .getIsNeedSdCardUri(SpinnerList.getCurrentSpinnerItem())) {
                        Utils.getSdCardUriPreferences(mActivity);
                        if (TextUtils.isEmpty(Utils.SDCARD_URI)) {
                            DeleteDialog deleteDialog = new DeleteDialog();
                            deleteDialog
                                    .getSdCardUriDialog(mActivity, this, 8721);
                        } else {
                            doRename(mFileName);
                        }
                    } else {
                        doRename(mFileName);
                    }

                } else {
                    new CreateFolderDialog(mActivity, mSkyDriveCommonHandler,
                            Constants.NEWFOLDER_RENAME, mFileName, mFihFile.mIsFolder);
                }
                return true;
            }

            // delete menu
            case 3: {
                // The key is the id for cloud-engine items and the path otherwise. It is also
                // added to the checked list because the permission result for 8713 deletes that
                // list.
                EventID = "file_delete_button";
                fiheventid = 1029;
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_CLOUD) {
                    path = String.valueOf(mFihFile.mID);
                } else {
                    path = mFihFile.mPath;
                }

                ArrayList<String> selectedFiles = new ArrayList<String>();
                selectedFiles.add(path);
                addItemToCheckItemIDList(path);
                if (FileOperator.getIsFihPhoneAndCarryKitKat()
                        && SpinnerList.getCurrentSpinnerItem().isRemovable) {
                    if (mNoPermissionToast == null) {
                        mNoPermissionToast = Toast
                                .makeText(
                                        getActivity(),
                                        R.string.fih_file_browser_error_operation_sdcard,
                                        Toast.LENGTH_LONG);

                    }
                    mNoPermissionToast.show();
                } else if (FileOperator.getIsNeedSdCardUri(SpinnerList
                        .getCurrentSpinnerItem())) {
                    Utils.getSdCardUriPreferences(mActivity);
                    if (!TextUtils.isEmpty(Utils.SDCARD_URI)) {
                        doDelete(selectedFiles);
                    } else {
                        DeleteDialog deleteDialog = new DeleteDialog();
                        deleteDialog
                                .getSdCardUriDialog(mActivity, this, 8713);
                    }
                } else {
                    doDelete(selectedFiles);
                }
                return true;
            }

            // upload menu
            case 9: {
                // Upload needs a network; the picked destination returns through the main
                // activity's data-source selection.
                EventID = "file_upload_button";
                fiheventid = 1032;
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                if (!Utils.isNetworkConnected(getActivity())) {
                    ToastUtil.showToast(getActivity(), R.string.no_network_connection);
                } else {
                    addItemToCheckItemIDList(mFihFile.mCustFileColumns.mPath);
                    mCopyState = CopyState.UPLOAD;
                    ((FileManagerMain) getActivity())
                            .selectDataSourceUpload(mUpdateFileListHandler);
                }
                return true;
            }

            // download menu
            case 10: {
                // The key is the id for cloud-engine items and the path otherwise; then the local
                // picker opens with operation id 4, as the menu download does.
                EventID = "file_download_button";
                fiheventid = 1033;
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_CLOUD) {
                    path = String.valueOf(mFihFile.mID);
                    addItemToCheckItemIDList(path);
                } else {
                    path = mFihFile.mCustFileColumns.mPath;
                    addItemToCheckItemIDList(path);
                }

                mCopyState = CopyState.DOWNLOAD;

                selectPath(1, 4);

                return true;
            }

            // Intent MENU
            case 15: {
                // A generic view intent with this app's own type; folder flag, path and sort order
                // are passed as extras. A missing handler is only logged.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setType("application/com.melrolia.filemanager");
                intent.putExtra("filemanager", true);
                if (mContextFile.isDirectory()) {
                    intent.putExtra("folder", true);
                } else {
                    intent.putExtra("folder", false);
                }
                intent.putExtra("filepath", mContextFile.getAbsolutePath());
                intent.putExtra("filesort", mFileSortHelper.getSortMethodType());
                intent.putExtra("fileorder", " ASC");

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

                return true;
            }
            // details menu
            case 4: {
                // Local files show details from the file and its MIME; other sources use the cloud
                // detail view.
                EventID = "file_details_button";
                fiheventid = 1034;
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                if (SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_LOCAL) {
                    mFileOperator.getDetails(mContextFile,
                            mFihFile.mCustFileColumns.mMIMEType);
                } else {
                    mFileOperator.getCloudFileDetail(mFihFile);
                }
                ScoringMech.finishTask(0, 1);
                return true;
            }

            // compress menu
            case 16: {
                // Compresses only this item, by its absolute path.
                EventID = "file_compress_button";
                fiheventid = 1025;
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                ArrayList<String> selectedfile = new ArrayList<String>();
                selectedfile.add(mCurFilePath);
                doZip(selectedfile);
                return true;
            }

            // unzip menu
            case 17: {
                File file = new File(mCurFilePath);
                doUnzip(file);
                return true;
            }

            // open menu
            case 5: {
                // Local files open with the current sort method passed along. Cloud files open
                // only when the main activity's mCloudAgentStatus equals 1, and only for the
                // cloud-engine type, through the service by id.
                SpinnerListItem spinnerItem = SpinnerList.getCurrentSpinnerItem();
                if (spinnerItem.type == StorageType.TYPE_LOCAL) {
                    mFileOperator.openFile(mContextFile,
                            mFileSortHelper.getSortMethodType(),
                            mFihFile.mCustFileColumns.mMIMEType);
                } else {//cloud files
                    if (((FileManagerMain) getActivity()).mCloudAgentStatus == 1) {
                        try {
                            // cloudagent
                            if (spinnerItem.type == StorageType.TYPE_CLOUD) {
                                isOpeningCloudFile = true;
                                new CloudServiceProxy(getActivity()
                                        .getApplicationContext()).reqOpenFile(
                                        spinnerItem.appid, mFileID);
                            }
                        } catch (RemoteException e) {
                            MyLog.custException("FileListFragment", "", e);
                        }
                    }
                }

                return true;
            }

            // playlist menu
            case 18: {
                // Sends the file's absolute path to the playlist chooser.
                EventID = "file_playlist_button";
                fiheventid = 1042;
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                Intent itemintent = new Intent();
                itemintent.setClass(getActivity(), PlayListChooserActivity.class);
                itemintent.putExtra("PLAYLIST_SOURCE_PATH", mCurFilePath);
                startActivity(itemintent);
                return true;
            }

            // add shortcut menu
            case 19: {
                // The success toast is shown before the shortcut broadcast is sent.
                EventID = "file_shortcut_button";
                fiheventid = 1026;
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                ToastUtil.showToast(mActivity, R.string.fih_file_Add_shortcut_success);
                addShortcut(mContextFile, mFihFile.mCustFileColumns.mMIMEType);
                ScoringMech.finishTask(0, 1);
                return true;

            }

            // share link menu: the link is fetched off the UI thread and handed to shareLinkHandler
            case 21: {
                // The progress dialog is shown on the UI thread before the worker starts;
                // shareLinkHandler gets 8726 when a link comes back and 8727 when it is null
                // or the call fails.
                mFileLoaderPrgDialog.show();
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            int flag = new CloudServiceProxy(getActivity())
                                    .getShareLinkSupportFlag(SpinnerList.getCurrentSpinnerItem().cloudAccountInfo.id);
                            ShareLinkInfo shareLink = new CloudServiceProxy(getActivity())
                                    .getShareLinkInfo(SpinnerList.getCurrentSpinnerItem().cloudAccountInfo.id,
                                            mFileID);
                            if (shareLink != null) {
                                Message msg = new Message();
                                msg.what = 8726;
                                msg.arg1 = flag;
                                msg.obj = shareLink;
                                shareLinkHandler.sendMessage(msg);
                            } else {
                                Message msg = new Message();
                                msg.what = 8727;
                                msg.arg1 = flag;
                                msg.obj = shareLink;
                                shareLinkHandler.sendMessage(msg);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            shareLinkHandler.sendEmptyMessage(8727);
                        }
                    }
                }.start();
                return true;
            }

            // set as wallpaper menu
            case 7: {
                // Shared "set as" event first, then the type-specific handling.
                EventID = "file_set_as_button";
                fiheventid = 1046;
                Statistics.eventStatistics(getActivity(), EventID,
                        fihpageid, fiheventid);
                switch (SpinnerList.getCurrentSpinnerItemType()) {
                    case TYPE_LOCAL: {
                        // Looks up the image in MediaStore so the attach intent carries a content
                        // URI. When no row matches, it uses a file URI instead. The result,
                        // request 8725, counts a finished task.
                        ContentResolver cr = getActivity().getContentResolver();
                        String where = (MediaStore.Images.Media.DATA + " = " + Utils
                                .getDBString(mContextFile.getAbsolutePath()));
                        String[] projection = new String[]{MediaStore.Images.Media.
                                _ID, MediaStore.Images.Media.DATA, MediaStore
                                .Images.Media.BUCKET_ID};
                        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                projection, where, null, null);
                        Uri dataUri = null;
                        cursor.moveToFirst();
                        if (cursor.getCount() != 0) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore
                                    .Images.Media._ID));
                            dataUri = ContentUris.withAppendedId(MediaStore.Images
                                    .Media.EXTERNAL_CONTENT_URI, id);
                        } else {
                            dataUri = Uri.parse("file://" + mContextFile.getAbsolutePath());
                        }
                        cursor.close();
                        Intent wallpaperintent = new Intent(Intent.ACTION_ATTACH_DATA);
                        wallpaperintent.setDataAndType(dataUri, "image/*");
                        wallpaperintent.putExtra("mimeType", "image/*");
                        startActivityForResult(Intent.createChooser(wallpaperintent, getText(
                                R.string.fih_file_browser_set_image_txt)), 8725);
                        return true;
                    }
                    case TYPE_CLOUDAGENT_BAIDU:
                    case TYPE_CLOUDAGENT_SUGARSYNC:
                    case TYPE_CLOUDAGENT_LAN:
                    case TYPE_CLOUD:
                    {
                        // Cloud images need a network. The chooser lists apps for the file's MIME,
                        // and each choice downloads the file for wallpaper use.
                        if (!Utils.isNetworkConnected(getActivity())) {
                            Toast.makeText(getActivity().getApplicationContext(),
                                    R.string.no_network_connection,
                                    Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        FihFile wallpaperf = mFihFile;
                        final Intent mainIntent = new Intent();
                        mainIntent.setType(wallpaperf.mCustFileColumns.mMIMEType);
                        mainIntent.setAction(Intent.ACTION_ATTACH_DATA);
                        mainIntent.putExtra("mimeType", "image/*");
                        chooser_cloud = createMyChooser(
                                mainIntent,
                                R.string.fih_file_browser_set_image_txt);
                        chooser_cloud.show();
                        return true;
                    }
                    default:
                        break;
                }
                return false;
            }

            // set as phone ringtone menu
            case 100: {
                // Two events, "set as" then phone ringtone. Cloud items are downloaded first by
                // the main activity; local files are set directly, and a NullPointerException from
                // that call shows a "cannot be used" toast.
                EventID = "file_set_as_button";
                fiheventid = 1046;
                Statistics.eventStatistics(getActivity(), EventID,
                        fihpageid, fiheventid);
                EventID = "file_phone_ringtone_button";
                fiheventid = 1043;
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                switch (SpinnerList.getCurrentSpinnerItemType()) {
                    case TYPE_CLOUDAGENT_BAIDU:
                    case TYPE_CLOUDAGENT_SUGARSYNC:
                    case TYPE_CLOUDAGENT_LAN:
                    case TYPE_CLOUD: {
                        ((FileManagerMain) getActivity()).downloadCloudFileForUse(
                                mFihFile,
                                com.melrolia.filemanager.FileManagerMain.Set_As.Set_ringtone,
                                SpinnerList.getCurrentSpinnerItem().appid);
                        return true;
                    }
                    case TYPE_LOCAL: {
                        try {
                            FileOperator.setRingtone(mActivity, mContextFile.getAbsolutePath(),
                                    100);
                        } catch (NullPointerException e) {
                            Toast.makeText(
                                    getActivity().getApplicationContext(),
                                    R.string.fih_file_browser_file_cannot_be_used_txt,
                                    Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                    default:
                        break;
                }
                return false;
            }
            // set as alarm ringtone menu
            case 101: {
                // Local files go to the alarm list screen with the path as data, expecting request
                // 8725 back. Cloud items are downloaded for alarm use.
                EventID = "file_set_as_button";
                fiheventid = 1046;
                Statistics.eventStatistics(getActivity(), EventID,
                        fihpageid, fiheventid);
                EventID = "file_alarm_ringtone_button";
                fiheventid = 1044;
                Statistics.eventStatistics(getActivity(), EventID,
                        fihpageid, fiheventid);
                switch (SpinnerList.getCurrentSpinnerItemType()) {
                    case TYPE_CLOUDAGENT_BAIDU:
                    case TYPE_CLOUDAGENT_SUGARSYNC:
                    case TYPE_CLOUDAGENT_LAN:
                    case TYPE_CLOUD: {
                        ((FileManagerMain) getActivity()).downloadCloudFileForUse(
                                mFihFile,
                                com.melrolia.filemanager.FileManagerMain.Set_As.Set_alarm,
                                SpinnerList.getCurrentSpinnerItem().appid);
                        return true;
                    }
                    case TYPE_LOCAL: {
                        try {
                            Intent alarm_intent = new Intent();
                            alarm_intent.setClass(getActivity().getApplicationContext(),
                                    AlarmClockListActivity.class);
                            alarm_intent.setData(Uri.parse(mContextFile.getAbsolutePath()));
                            startActivityForResult(alarm_intent, 8725);
                        } catch (NullPointerException e) {
                            Toast.makeText(
                                    getActivity().getApplicationContext(),
                                    R.string.fih_file_browser_file_cannot_be_used_txt,
                                    Toast.LENGTH_SHORT).show();
                        }

                        return true;
                    }
                    default:
                        break;
                }
                return false;
            }
            // set as contact ringtone menu
            case 102: {
                // Two events, "set as" then contact ringtone.
                EventID = "file_set_as_button";
                fiheventid = 1046;
                Statistics.eventStatistics(getActivity(), EventID,
                        fihpageid, fiheventid);
                EventID = "file_contacts_ringtone_button";
                fiheventid = 1045;
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                switch (SpinnerList.getCurrentSpinnerItemType()) {
                    case TYPE_CLOUDAGENT_BAIDU:
                    case TYPE_CLOUDAGENT_SUGARSYNC:
                    case TYPE_CLOUDAGENT_LAN:
                    case TYPE_CLOUD: {
                        ((FileManagerMain) getActivity()).downloadCloudFileForUse(
                                mFihFile, FileManagerMain.Set_As.Set_contact,
                                SpinnerList.getCurrentSpinnerItem().appid);
                        return true;
                    }
                    case TYPE_LOCAL: {
                        // The contact picker returns on request 1, where onActivityResult applies
                        // the ringtone; no picker available gives a toast.
                        Intent ringIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                        ringIntent.putExtra("item", mContextFile.getAbsolutePath());
                        ringIntent.setType("audio/*");
                        try {
                            startActivityForResult(
                                    ringIntent,
                                    1);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(
                                    getActivity().getApplicationContext(),
                                    R.string.share_not_available_txt,
                                    Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                    default:
                        break;
                }
                // any other storage type goes on to share the file
            }

            // share menu
            case 8: {
                // Sends the single context file with its MIME type.
                EventID = "file_share_button";
                fiheventid = 1031;
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                mFileOperator.sendFile(mContextFile, mFihFile.mCustFileColumns.mMIMEType, this);
                return true;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Builds a dialog listing every activity that handles the intent, with icon, label and a
     * divider between rows. Tapping a row re-checks the network, records that component in the
     * main activity, and starts the cloud download for wallpaper use; the dialog closes either
     * way.
     */
    private Dialog createMyChooser(Intent intent, int title) {
        final PackageManager manager = mActivity.getPackageManager();
        final List<ResolveInfo> apps = manager.queryIntentActivities(intent, 0);

        LinearLayout menulinearlayout = new LinearLayout(mActivity);
        menulinearlayout.setOrientation(LinearLayout.VERTICAL);
        menulinearlayout.setPadding(0, Utils.dip2px(mActivity, 24.0F), 0,
                Utils.dip2px(mActivity, 8.0F));

        final Dialog chooser = new AlertDialog.Builder(getActivity())
                .setView(menulinearlayout).setTitle(title).create();

        for (int i = 0; i < apps.size(); i++) {
            // A copy of i for the click listener, so each row opens the app at its own index.
            final int k = i;
            View view = View.inflate(getActivity(), R.layout.set_as_dialog,
                    null);
            view.setBackgroundResource(R.drawable.list_grid_item_selector);

            ImageView choosericon = (ImageView) view
                    .findViewById(R.id.set_as_icon);

            choosericon.setImageDrawable(apps.get(i).loadIcon(manager));

            final CharSequence appname = apps.get(i).loadLabel(manager);

            TextView choosertitle = (TextView) view
                    .findViewById(R.id.set_as_title);
            choosertitle.setText(appname);

            menulinearlayout.addView(view);

            // divider between entries
            if (i != (apps.size() - 1)) {
                TextView line = new TextView(mActivity);
                line.setHeight(1);
                line.setBackgroundColor(Color.LTGRAY);
                menulinearlayout.addView(line);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (!Utils.isNetworkConnected(getActivity())) {
                        ToastUtil.showToast(getActivity(),
                                R.string.no_network_connection);
                    } else {
                        final ComponentName component = new ComponentName(
                                apps.get(k).activityInfo.packageName, apps
                                .get(k).activityInfo.name);
                        ((FileManagerMain) getActivity())
                                .setChooserComponent(component);
                        ((FileManagerMain) getActivity()).downloadCloudFileForUse(
                                mFihFile,
                                com.melrolia.filemanager.FileManagerMain.Set_As.Set_wallpaper,
                                SpinnerList.getCurrentSpinnerItem().appid);

                        ScoringMech.finishTask(0, 1);
                    }

                    chooser.dismiss();
                }
            });
        }

        return chooser;
    }

    /**
     * Folders get a launcher shortcut that reopens FileManagerMain through the SHORTCUT_VIEW
     * action with the folder's file URI, which initAndOpenCurrentPath reads. Files get a VIEW
     * shortcut for their MIME type, with an icon chosen from MIME and extension.
     */
    private void addShortcut(File contextFile,String mimetype){
    	if(contextFile.isDirectory()){
    		Intent shortcut_content = new Intent();
    		shortcut_content.setAction("com.melrolia.action.SHORTCUT_VIEW");
    		shortcut_content.setClass(mActivity, FileManagerMain.class);
    		shortcut_content.setData(Uri.fromFile(contextFile));
    		shortcut_content.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		// Opening the shortcut always starts a fresh FileManagerMain task at that folder rather
    		// than stacking onto an existing one.
    		shortcut_content.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);        
     		shortcut_content.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
    		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut_content);
    		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,contextFile.getName());
    		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
    				Intent.ShortcutIconResource.fromContext(getActivity(),R.drawable.ic_type_folder_shortcut));
    		getActivity().sendBroadcast(shortcut);
    	}
    	else{
			String extension = FileUtils.getExtFromFilename(contextFile.getAbsolutePath());
			int resource_id ;
			// For "video/3gpp", the MIME type stored in the file's metadata replaces it when one
			// is found; the retriever is released in all cases.
			if(mimetype!=null&&mimetype.equals("video/3gpp")){
			MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
			try{
				metaRetriever.setDataSource(contextFile.getAbsolutePath());  
				String actualMimeType = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);  
				 if(actualMimeType!=null){
					mimetype =  actualMimeType;
				 }
			}
			catch (Exception e) {
				MyLog.custException("FileListFragment", "", e);
			}
			finally {
				try {
					metaRetriever.release();
				} catch (Exception e) {
					MyLog.custException("FileListFragment", "", e);
				}
			}
			}
			resource_id = MimeTypeResource.getResourceId(mimetype,extension, 2);
			Intent shortcut_content = new Intent();
			shortcut_content.setAction(Intent.ACTION_VIEW);
			shortcut_content.setDataAndType(Uri.fromFile(contextFile), mimetype);
			shortcut_content.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut_content);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,contextFile.getName());
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(getActivity(),resource_id));
			getActivity().sendBroadcast(shortcut);
    	}
    }
    
    /**
     * True when MediaStore's audio table has a matching row: an exact path for a file, or a LIKE
     * pattern for a directory, so a folder counts when it holds audio. A failed query gives false.
     */
    private static boolean isAudioItem(Context context, String path ){

	String selection = "";
	if(new File(path).isDirectory()){
		selection = MediaStore.Audio.Media.DATA + Utils.getDBStringWithLike(path);
	} else {
		selection = MediaStore.Audio.Media.DATA + " = " + Utils.getDBString(path);
	}

	Cursor c = null;
	boolean isAudioItem = false;
	try {
		c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				new String[] {MediaStore.Audio.Media.DATA}, selection, null, null);  
		if (c == null) {
			return false;

		} else {
			if(c.getCount() > 0){
				isAudioItem = true;        		
			}
		}
	} catch (Exception e) {
		MyLog.custException("FileListFragment", "", e);
	} finally {
		if(c != null){
			if(c.getCount() > 0){
				isAudioItem = true;        		
			}
			c.close();
		}
	}
	return isAudioItem;
    }
    /**
     * Public entry used by the search-filter result.
     */
    public void DoSearch(String strQuery,Bundle bundle)
    {
    	searchFiles(strQuery, bundle);
    }
    /**
     * Searches from the current path with the hidden-files flag. Cloud searches wait for a result
     * on request 8710, which holds the folder to open; local searches start without a result.
     */
    protected void searchFiles(String query,Bundle bundle) {
        MyLog.d("FileListFragment", "searchFiles: mEntryPath = " + mSdCardPath);
        MyLog.d("FileListFragment", "searchFiles: query = " + query);
        Intent intent;
        intent = new Intent(getActivity().getApplicationContext(), FileSearchActivity.class);
        intent.putExtra("keyword", query);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("searchPath", mCurrentPath);
        intent.putExtra("isshowhiden",m_bShowHiden);
        if(mDataSourceType.equals(StorageType.TYPE_CLOUD)){
        	startActivityForResult(intent, 8710);
        }else{
			startActivity(intent);
        }
    }
    /**
     * Repaints rows only; no data is reloaded.
     */
    public void notifyAdapterChange() {
		FilesAdapter adapter = (FilesAdapter) getAdapter();
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}
	/**
	 * The comparator is built after the locale captured on attach is set, so name order follows
	 * that locale. Nothing happens without an adapter.
	 */
	public void sortCurrentList(FileSortHelper fileSortHelper) {
		FilesAdapter adapter = (FilesAdapter) getAdapter();
		if(adapter != null){
			if(mLocale != null){
				fileSortHelper.setCurLocale(mLocale);
			}
			adapter.sort(fileSortHelper.getComparator());		
		}
	}

	/**
	 * Returns files count of current directory
	 */
	public int getItemCount() {
		// Counts rows in the adapter, which endRefreshTask fills.
		FilesAdapter adapter = (FilesAdapter) getAdapter();
		return adapter.getCount();
	}
	
	/**
	 * Produces the same keys the checked list uses: ids for cloud-engine items, paths otherwise.
	 */
	public ArrayList<String> getAllFiles(){
		FilesAdapter adapter = (FilesAdapter) getAdapter();
		ArrayList<String> files = new ArrayList<String>();
		SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
		if(item.type == StorageType.TYPE_CLOUD){
			for(int i = 0; i < adapter.getCount(); i++) {
				files.add(String.valueOf(adapter.getItem(i).mID));			
			}
		}else{
			for(int i = 0; i < adapter.getCount(); i++) {
				files.add(adapter.getItem(i).mPath);			
			}
		}
		return files;
	}
	
	/**
	 * The helpers below lock the checked list for each single call. getCheckedList returns the
	 * list itself, so a caller that keeps or iterates it outside a lock sees later changes.
	 */
	private boolean containIDinCheckIDList(String path){
		synchronized (mCheckItemPathList) {
			return mCheckItemPathList.contains(path);
		}	
	}
	
	private void addItemToCheckItemIDList(String path){
		synchronized (mCheckItemPathList) {
			mCheckItemPathList.add(path);
		}	
	}
	
	private void removeItemFromCheckList(String path){
		synchronized (mCheckItemPathList) {
			mCheckItemPathList.remove(path);
		}	
	}
	
	private void clearCheckedList(){
		synchronized (mCheckItemPathList) {
			mCheckItemPathList.clear();
		}	
	}
	
	private int getCheckItemIDListSize(){
		synchronized (mCheckItemPathList) {
			return mCheckItemPathList.size();	
		}
	}
	
	private ArrayList<String> getCheckedList(){
		synchronized (mCheckItemPathList) {
			return mCheckItemPathList;
		}
	}
	
	/**
	 * Replaces the contents; a null list leaves the selection empty.
	 */
	private void addList2CheckedList(ArrayList<String> list){
		synchronized(mCheckItemPathList){
			mCheckItemPathList.clear();
			if(list == null)
				return;
			mCheckItemPathList.addAll(list);
		}
	}
	
	private boolean isSelectedFileListEmpty(){
		synchronized (mCheckItemPathList) {
			return mCheckItemPathList.isEmpty();
		}
	}
	public ArrayList<String> getSelectedFileList(){
		return getCheckedList();
	}
	
	/**
	 * False for an empty folder. With 5 items and 5 checked it is true; with 4 checked it is
	 * false.
	 */
	public boolean isSelectedAll(){
		return (getItemCount() != 0 && getCheckItemIDListSize() == getItemCount());
	}

	/**
	 * Selection becomes every key in the adapter, in adapter order.
	 */
	public void selectAll(){
		if(((FileManagerApp)mActivity.getApplicationContext()).DEBUG){
			Log.d("fmdebug", "selectAll()");
		}
		ArrayList<String> strFiles=getAllFiles();
		addList2CheckedList(strFiles);
	}
	public void clearSelection(){
		clearCheckedList();
	}
	/**
	 * Toggles the item's key and returns the new state: true when it was added, false when it was
	 * removed.
	 */
	public boolean onCheckItem(FihFile item, View v) {
		boolean checked = false;		
		String path = SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_CLOUD?String.valueOf(item.mID):item.mCustFileColumns.mPath;
		if(containIDinCheckIDList(path)){
			removeItemFromCheckList(path);
			checked = false;
		}else{
			addItemToCheckItemIDList(path);
			checked = true;
		}	
		return checked;
	}
	
	/**
	 * Counts the separators below the storage root. With root "/storage/emulated/0" and path
	 * "/storage/emulated/0/DCIM/Camera", the rest is "/DCIM/Camera", which splits into three
	 * parts, so the level is 2; the root itself gives 0. The path must be at least as long as the
	 * root.
	 */
	private int getPathLevel(String path) {
		int iLevel = 0;
		if (!TextUtils.isEmpty(path)) {
			SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
			if (item != null) {
				String root = item.root;//get root path
				if (root != null) {
					String ends = path.substring(root.length());
					if (ends != null && !ends.isEmpty()) {
						String tmpStr[] = ends.split(File.separator);
						if (tmpStr != null)
							iLevel = tmpStr.length - 1;
					}
				}
			}
		}
		return iLevel;
	}

	/**
	 * Called when the user jumps to a path, from the path bar for example. A trailing separator is
	 * dropped unless the path is just "/". The history is cut to the new level, and that level's
	 * saved position becomes the scroll target: history [3,7,2] at level 1 removes 2, then takes 7
	 * as m_iIndex, leaving [3].
	 */
	@Override
	public void onPathChanged(String path) {
		MyLog.e("FileListFragment", "path = " + path);
		if(path.endsWith(File.separator) && path.length()>1){
			path = path.substring(0,path.length()-1);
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
		String mapIdPath = null;
		// Cloud ids are remapped to match the shortened path; local paths pass no id path.
		if(SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_CLOUD) {
			mapIdPath = CloudAgentUtils.mappingIdPath(path,mCurrentPath_ID);
		}
		openDirectory(path,mapIdPath);
	}

	/**
	 * Returns false when the back press is handled here. A load in progress blocks back, selection
	 * mode is cancelled, and a folder below the root opens its parent. It returns true at a mount
	 * point or the storage root, so the host can go back.
	 */
	@Override
	public boolean onBackPressed() {
		if(((FileManagerApp)mActivity.getApplicationContext()).DEBUG){
			Log.d("fmdebug", "onBackPressed()");
		}
		boolean back2Parent=true;
		if(m_bFilesLoading){
			back2Parent=false;
		}else if(mOptionMenuState==OptionMenuState.SELECTION){
			doCancel();
			Statistics.pageEnd(getActivity(), "file_select_view", (short) 138);
			Statistics.pageStatistics(getActivity(), "file_list_all_view", (short) 131);
			back2Parent=false;
		} else if (isRoot(mCurrentPath)) {
			back2Parent=true;
		} else {
			if (mCurrentPath != null && !mCurrentPath.equals(mSdCardPath)) {
				if(!mIndexList.isEmpty()){
					// The position stored when this folder was entered becomes the parent's scroll
					// target.
					m_iIndex = mIndexList.remove(mIndexList.size()-1);
				} else {
					m_iIndex = 0;
				}
				String parentPath=null;
				if(mCurrentPath_ID==null){
					mCurrentPath_ID = "/0"+File.separator;
				}
				else{
					// File.getParent drops the last id: "/0/12/45/" gives "/0/12". A null id path
					// resets to "/0/" and passes null, which openDirectory also turns into the
					// root id.
					parentPath = new File(mCurrentPath_ID).getParent();
				}
				openDirectory(new File(mCurrentPath).getParent(),parentPath);
				back2Parent=false;
			} else {
				back2Parent=true;
			}
		}
		return back2Parent;
	}
	
	/**
	 * Taps on the same item within 500 ms are ignored. In selection mode a tap toggles the item
	 * and leaves the mode once nothing stays checked. Otherwise files open and folders or disks
	 * are entered.
	 */
	@Override
	public void onListItemClick(View view, int position, long id) {
		FihFile file = (FihFile) getAdapter().getItem(position);
		long currenttime = System.currentTimeMillis();
		if(mOldFile!=null&&file.toString().equals(mOldFile.toString())&&(currenttime - mOldTime)<500){
			mOldFile = file;
			mOldTime = currenttime;
		}
		else{
			mOldFile = file;
			mOldTime = currenttime;
			if(mOptionMenuState == OptionMenuState.SELECTION ){
				String path =  SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_CLOUD?String.valueOf(file.mID):file.mPath;
				if(containIDinCheckIDList(path)){
					removeItemFromCheckList(path);
				}else{
					addItemToCheckItemIDList(path);
				}				
				if(isSelectedFileListEmpty()){
					setOptionMenuState(OptionMenuState.NORMAL);
				}
				notifyAdapterChange();
				onItemSelectedChange();
			}
			else if(!file.mIsFolder && !file.mIsDisk){// it is a file
				if(((FileManagerApp)mActivity.getApplicationContext()).DEBUG){
					Log.d("fmdebug", "onListItemClick->open file");
				}
				SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
				if (item.type == StorageType.TYPE_LOCAL) {
					// Local files open with their MIME and the current sort method; any other
					// source goes to the main activity's cloud opener.
					mFileOperator.openFile(new File(file.mPath), mFileSortHelper.getSortMethodType(), file.mCustFileColumns.mMIMEType);
				}
				else{
					((FileManagerMain)getActivity()).openCloudFile2(file);
				}
				
			}
			else{
				if(((FileManagerApp)mActivity.getApplicationContext()).DEBUG){
					Log.d("fmdebug", "onListItemClick->open folder");
				}
				// Entering a folder pushes the clicked row so back can restore it, starts the new
				// folder at the top, and appends the item id to the id path.
				m_iIndex = 0;
				mIndexList.add(Integer.valueOf(position));
				
				if(mCurrentPath_ID==null){
					mCurrentPath_ID = "/0"+File.separator;
				}
				
				openDirectory(file.mPath,CloudAgentUtils.appendPathId(mCurrentPath_ID,String.valueOf(file.mID)));
			}
		}

	}
	/**
	 * Loader arguments with "path" only when one is given.
	 */
	static Bundle buildLoaderArgsBundle(String path){
	            final Bundle args = new Bundle();
	            if(path != null){
	           	 args.putString("path", path);
	            }
	            return args;
	        }
	
    /**
     * Reads the whole image named in the "item" extra into a buffer sized to the file length and
     * stores it as the contact photo for the result's data URI. A read failure is logged and
     * leaves the buffer null.
     */
    private void pickContanct(int resultCode,Intent result){
		
		if(result != null){
			byte[] bis = null;
			InputStream inputStream;
			try {
				inputStream = new FileInputStream(result.getStringExtra("item"));
				File file = new File(result.getStringExtra("item"));
				bis = new byte[Integer.parseInt(String.valueOf(file.length()))];
				while(inputStream.read(bis)>0);
				inputStream.close();
			} catch (FileNotFoundException e) {
				MyLog.custException("FileListFragment", "", e);
			} catch (IOException e) {
				MyLog.custException("FileListFragment", "", e);
			}
			ContentResolver resolver= getActivity().getApplicationContext().getContentResolver() ;	
			Contacts.People.setPhotoData(resolver, result.getData(), bis);
			Toast.makeText(getActivity().getApplicationContext(),
					R.string.fih_file_browser_icon_changed_txt, Toast.LENGTH_SHORT).show();
		}
    }
	
	/**
	 * Continues flows started with startActivityForResult; each request code resumes the action
	 * that launched the picker or permission screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		switch(requestCode){
			case 0:
				pickContanct(resultCode,result);
				break;
		// Contact ringtone picked; a NullPointerException from applying it is ignored.
		case 1:
				if (result != null) {
					try {
						FileOperator.setContactRingtone(getActivity(), result, true);
						ScoringMech.finishTask(0, 1);
					} catch (NullPointerException e) {
						//do nothing
					}
				}
				break;
			// Folder picker result. The selection is cloned and cleared before any paste, so later
			// selection changes cannot affect the running operation. Copy and move first navigate
			// to the destination. An empty appid pastes within the current storage; otherwise the
			// spinner item with that appid is the target, and an item without an appid met before
			// the match aborts with a toast.
			case 2:
				if(Activity.RESULT_OK == resultCode) {
					String appid = result.getStringExtra("FETCH_FOLDER_APPID_KEY");
					SpinnerListItem fromSpinnerItem = SpinnerList.getCurrentSpinnerItem();
					SpinnerListItem toSpinnerItem = fromSpinnerItem;
					ArrayList<String> selectedFileList = (ArrayList<String>)getSelectedFileList().clone();
					clearSelection();
					if(mCopyState == CopyState.COPY || mCopyState == CopyState.MOVE){
						openPasteDirectory(fromSpinnerItem, result, mCopyState, appid);
					}
					if(TextUtils.isEmpty(appid)){
						toSpinnerItem = SpinnerList.getCurrentSpinnerItem();
                    	doNewPaste(result,fromSpinnerItem,toSpinnerItem,selectedFileList);
					}else{
						List<SpinnerListItem> spinnerListItems = SpinnerList.getSpinnerListItems();
						for(int i = 0;i < spinnerListItems.size();i++){
							if(spinnerListItems.get(i).appid == null) {
							    ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
							    return;
							} else if(spinnerListItems.get(i).appid.equals(appid)) {
							    toSpinnerItem = spinnerListItems.get(i);
								break;
				            }
						}
						doNewPaste(result,fromSpinnerItem,toSpinnerItem,selectedFileList);
					}
				} else {
					doCancel();
				}
				break;
			// A cloud search result: open the returned folder and id path, then reload.
			case 8710:
				if(Activity.RESULT_OK == resultCode) {
					String pathid = result.getStringExtra("CloudDirId");
					String path = result.getStringExtra("CloudDir");
					setPath(path);
					mCurrentPath_ID = pathid;
					mCurrentPath = path;
					beginRefreshTask();
				}
				break;
			case 8711:
				if(Activity.RESULT_OK == resultCode) {
					String action = result.getAction();
					if(Intent.ACTION_SEARCH.equals(action)) {
						String strQuery = result.getStringExtra("keywords");
						DoSearch(strQuery,result.getExtras());
					}
				}
				break;
			// SD-card tree permission results. A grant is accepted only when its path ends with
			// ":" and does not contain "primary", the form of a whole non-primary volume:
			// "/tree/1234-ABCD:" passes, while "/tree/primary:" and "/tree/1234-ABCD:Music" are
			// rejected and the request opens again. This case stores the grant and posts 4096.
			case 8712:
				if (Activity.RESULT_OK == resultCode) {
				    Uri uri = result.getData();
				    String path=uri.getPath();
                    if(!(":".equals((path.substring(path.length()-1)))) || (path.contains("primary"))){
				        DeleteDialog mDeleteFolderDialog = new DeleteDialog();
						mDeleteFolderDialog.getSdCardUriDialog(mActivity, this);
                        break;
				    }
				    Utils.setSdCardUriPreferences(mActivity, uri.toString());
		            mUpdateFileListHandler.sendEmptyMessage(4096);
				}
                break;
            // After the grant, the current selection is deleted and the checked list cleared.
            case 8713:
                if (Activity.RESULT_OK == resultCode) {
                    Uri uri = result.getData();
                    String path=uri.getPath();
                    if(!(":".equals((path.substring(path.length()-1)))) || (path.contains("primary"))){
                        DeleteDialog mDeleteFolderDialog = new DeleteDialog();
                        mDeleteFolderDialog.getSdCardUriDialog(mActivity, this,8713);
                        break;
                    }
                    Utils.setSdCardUriPreferences(mActivity, uri.toString());
                    ArrayList<String> selectedFileList = (ArrayList<String>)getSelectedFileList().clone();
                    doDelete(selectedFileList);
                    clearCheckedList();
                    
                }
                break;
            // After the grant, the new-folder dialog opens again.
            case 8720:
                if (Activity.RESULT_OK == resultCode) {
                    Uri uri = result.getData();
                    String path=uri.getPath();
                    if(!(":".equals((path.substring(path.length()-1)))) || (path.contains("primary"))){
                        DeleteDialog mDeleteFolderDialog = new DeleteDialog();
                        mDeleteFolderDialog.getSdCardUriDialog(mActivity, this,8720);
                        break;
                    }
                    Utils.setSdCardUriPreferences(mActivity, uri.toString());
                    doNewFolder();
                }
                break;
            // After the grant, rename resumes with the stored name.
            case 8721:
                if(Activity.RESULT_OK == resultCode) {
                    Uri uri = result.getData();
                    String path=uri.getPath();
                    if(!(":".equals((path.substring(path.length()-1)))) || (path.contains("primary"))){
                        DeleteDialog mDeleteFolderDialog = new DeleteDialog();
                        mDeleteFolderDialog.getSdCardUriDialog(mActivity, this,8721);
                        break;
                    }
                    Utils.setSdCardUriPreferences(mActivity, uri.toString());
                    doRename(mFileName);
                }
                break;
            // After the grant, only the context file at mCurFilePath is compressed.
            case 8722:
                if(Activity.RESULT_OK == resultCode) {
		            Uri uri = result.getData();
                    String path=uri.getPath();
                    if(!(":".equals((path.substring(path.length()-1)))) || (path.contains("primary"))){
		                DeleteDialog mDeleteFolderDialog = new DeleteDialog();
		                mDeleteFolderDialog.getSdCardUriDialog(mActivity, this);
                        break;
                    }
                    Utils.setSdCardUriPreferences(mActivity, uri.toString());
                    ArrayList<String> selectedfile = new ArrayList<String>();
                    selectedfile.add(mCurFilePath);
                    doZip(selectedfile);
		        }
		        break;
            // After the grant, unzip resumes on mCurFilePath.
            case 8723:
                if (Activity.RESULT_OK == resultCode) {
                    Uri uri = result.getData();
                    String path=uri.getPath();
                    if(!(":".equals((path.substring(path.length()-1)))) || (path.contains("primary"))){
                        DeleteDialog mDeleteFolderDialog = new DeleteDialog();
                        mDeleteFolderDialog.getSdCardUriDialog(mActivity, this);
                        break;
                    }
                    Utils.setSdCardUriPreferences(mActivity, uri.toString());  
                    File file=new File(mCurFilePath);
                    doUnzip(file);
                }
			    break;
			// Posts the clear-option message, which ends the pending operation state.
			case 8724: {
				mUpdateFileListHandler.sendEmptyMessage(FILELIST_MSG_CLEAR_OPTION);
				break;
            }
            // Counts a finished task, then falls through to default, which does nothing more.
            case 8725: {
                ScoringMech.finishTask(0, 1);
            }
			default:
				break;
		}
		
		
	}

    /**
     * With hidden files shown, only ".nomedia" is filtered out; otherwise every hidden entry is.
     * The File built here is never null, so the null checks always pass.
     */
    public static class FileShowFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {
            File tmp = new File(dir.getAbsolutePath() + File.separator + filename);
            if (m_bShowHiden) {
                return tmp != null && !filename.equals(".nomedia");
            }else {
                return tmp != null && !tmp.isHidden();
            }
        }
    }

    /**
     * After a copy or move picker result, the tab navigates to the destination folder. Download
     * and upload return without navigating.
     */
    public void openPasteDirectory(SpinnerListItem fromspinneritem, Intent data, CopyState mCurCopyState, String appid) {
        String path = null;
        String pathID = null;
        switch (mCurCopyState) {
        case COPY:
            Uri selectUrt = data.getParcelableExtra("DOWNLOAD_PATH");
	        // When the destination needs a tree permission, the plain path extra is used, because
	        // DOWNLOAD_PATH then holds a tree URI.
	        if (FileOperator.getIsNeedSdCardUri(SelectPathSpinnerList.getCurrentSpinnerItem())) {
                path = data.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
            } else if (!TextUtils.isEmpty(appid)) {
                SpinnerListItem item = null;
                List<SpinnerListItem> items = SpinnerList.getSpinnerListItems();
                int pos = 0;
                for (pos = 0; pos < items.size(); pos++) {
                    if (items.get(pos).appid == null) {
                        ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
                        return;
                    }
                    if (items.get(pos).appid.equals(appid)) {
                        item = items.get(pos);
                        SpinnerList.setCurrentSelection(pos);
                        break;
                    }
                }
                if (item != null) {
                    initAndOpenCurrentPath(item);
                }
                path = data.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                String key = Long.toString(data.getLongExtra("FETCH_FOLDER_FETCH_PATH_KEY2", 0));
                pathID = getIDListPath(key);
            } else {
                path = selectUrt.getPath();
            }
            break;
        case MOVE:
            switch (fromspinneritem.type) {
            case TYPE_CLOUD:
                path = data.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                String pathKey = Long.toString(data.getLongExtra("FETCH_FOLDER_FETCH_PATH_KEY2", 0));
                pathID = getIDListPath(pathKey);
                break;
            case TYPE_LOCAL:
                Uri selectUri = data.getParcelableExtra("DOWNLOAD_PATH");
    			// If either side needs the card tree permission, the path extra is used, matching
    			// the DocumentFile paste branch of doNewPaste; otherwise the path of
    			// DOWNLOAD_PATH.
    			if ((FileOperator.getIsNeedSdCardUri(SelectPathSpinnerList.getCurrentSpinnerItem()) || FileOperator.getIsNeedSdCardUri(
    					(SpinnerList.getCurrentSpinnerItem().isRemovable && !SpinnerList.getCurrentSpinnerItem().root.toLowerCase().contains("usb")),
    					(!SelectPathSpinnerList.getCurrentSpinnerItem().isRemovable || SelectPathSpinnerList.getCurrentSpinnerItem().root.toLowerCase().contains("usb"))))) {
                    path = data.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                } else {
                    path = selectUri.getPath();
                }
                break;
            default:
                break;
            }
            break;
        case DOWNLOAD:
            return;
        case UPLOAD:
            return;
        default:
            break;
        }

        if (!TextUtils.isEmpty(path)) {
            SpinnerListItem item = null;
            // Only a path outside the source spinner item's root, and only when no cloud app id
            // was given, moves the spinner selection; the separator is appended to both sides so a
            // path equal to the root still counts as inside it and a sibling volume does not.
            if (TextUtils.isEmpty(appid) && !(path + File.separator).startsWith(fromspinneritem.root + File.separator)) {
                // The spinner moves to the first item whose root holds the path, and that item
                // opens before the destination folder.
                item = setSpinnerItem(path);
                if (item != null) {
                    initAndOpenCurrentPath(item);
                }
            }
            openDirectory(path, pathID);
        }
    }

    /**
     * Same navigation for a destination storage item; COPY takes the path of DOWNLOAD_PATH, and
     * MOVE picks the path source by the item type. Unlike openPasteDirectory, the root test here
     * adds the separator only to the path.
     */
    public void openCloudDirectory(SpinnerListItem tospinneritem, Intent data, CopyState mCurCopyState) {
        String path = null;
        switch (mCurCopyState) {
        case COPY:
            Uri selectUrt = data.getParcelableExtra("DOWNLOAD_PATH");
            path = selectUrt.getPath();
            break;
        case MOVE:
            switch (tospinneritem.type) {
            case TYPE_CLOUDAGENT_BAIDU:
            case TYPE_CLOUDAGENT_SUGARSYNC:
                path = data.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                break;
            case TYPE_LOCAL:
                Uri selectUri = data.getParcelableExtra("DOWNLOAD_PATH");
                path = selectUri.getPath();
                break;
            default:
                break;
            }
            break;
        case DOWNLOAD:
            return;
        case UPLOAD:
            return;
        default:
            break;
        }
        if (!TextUtils.isEmpty(path)) {
            SpinnerListItem item = null;
            if (!(path + File.separator).startsWith(tospinneritem.root)) {
                item = setSpinnerItem(path);
                if (item != null) {
                    initAndOpenCurrentPath(item);
                }
            }
            openDirectory(path, null);
        }
    }

    /**
     * Selects and returns the first spinner item whose root holds the path, comparing with a
     * trailing separator on both sides; null if none does. Selecting is a side effect.
     */
    private SpinnerListItem setSpinnerItem(String path) {
        SpinnerListItem item = null;
        List<SpinnerListItem> items = SpinnerList.getSpinnerListItems();
        for (int i = 0; i < items.size(); i++) {
            item = items.get(i);
            if ((path + File.separator).startsWith(item.root + File.separator)) {
                SpinnerList.setCurrentSelection(i);
                Log.d("florence", "setCurrentSelection 8" + i);
                return item;
            }
        }
        return null;
    }

    /**
     * Runs on the LocalRefreshTask worker. An empty path or an unreadable directory, where
     * listFiles is null, gives an empty list and leaves the count as it was; otherwise
     * FileOperator fills the file columns and the count is updated.
     */
    private List<FihFile> getFilesFromLocal(String path) {

        List<FihFile> files = new ArrayList<FihFile>();
        if (TextUtils.isEmpty(path)) {
            MyLog.e("FileListFragment", "path == null");
        } else {
            MyLog.d("FileListFragment", "open path = " + path);
            File[] tmpFiles = new File(path).listFiles(new FileShowFilter());
            if (tmpFiles == null) {
                MyLog.e("FileListFragment", "files == null");
            } else {
                for (int i = 0; i < tmpFiles.length; i++) {
                    FihFile tmp = new FihFile(tmpFiles[i]);
                    files.add(tmp);
                }
                getMyFileOperator().setFileArrayFileColumns(path, files);
                mFileListLocalCount = files.size();
            }
        }
        return files;
    }

    /**
     * Counts from the last load of each kind; other storage types report 0.
     */
    public int getFileListCount(SpinnerListItem item) {
        if (item.type == StorageType.TYPE_LOCAL) {
            return mFileListLocalCount;
        } else if (item.type == StorageType.TYPE_CLOUD) {
            return mFileListCloudCount;
        } else {
            return 0;
        }
    }

    /**
     * Static, so helpers without an instance, such as the memory status dialog call, can read the
     * tab's path.
     */
    public static String getCurrentPath() {
        return mCurrentPath;
    }

    /**
     * A path counts as a root only if it is a mount point; subfolders of a volume never do.
     */
    private static boolean isRoot(String path) {
        return StorageVolumeUtil.isMountPoint(path);
    }

    /**
     * Case-insensitive, so "Photos" counts as taken when "photos" exists. An unreadable directory
     * reports no match.
     */
    private static boolean checkFilenameExist(String path, String name) {
        File dir = new File(path);
        String[] files = dir.list();
        if (files != null) {
            for (String file : files) {
                if (file.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return false;
    }

	/**
	 * Local folders get a space and a counter: with "New folder" and "New folder 1" present, the
	 * result is "New folder 2". The cloud-agent types query their provider instead. TYPE_CLOUD and
	 * other types keep the default name.
	 */
	private String getNewFolderName(String path, String defaultName, StorageType type, String appid) {
	    String newName = defaultName;
	    int i = 1;
	    String folderPath = path;
	    if (!path.endsWith(File.separator)) {
	        folderPath = path + File.separator;
	    }
	    switch (type) {
	    case TYPE_CLOUDAGENT_BAIDU:
	        newName = getUniqueNameOnCloudStorage(getActivity()
	                .getContentResolver(), path, defaultName,
	                CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI, "Parents_id", "_id",
	                "fullPath",
	                "DisplayName");
	        break;
	    case TYPE_CLOUDAGENT_SUGARSYNC:
	        newName = getUniqueNameOnCloudStorage(getActivity()
	                .getContentResolver(), path, defaultName,
	                CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI, "Parents_id", "_id",
	                "fullPath",
	                "DisplayName");
	        break;
	    case TYPE_CLOUDAGENT_LAN:
	        newName = getUniqueNameOnCloudStorage(getActivity()
	                .getContentResolver(), path, defaultName,
	                LanDeviceUtil.getFilesUriFromAppID(appid), "parent", "_id",
	                "_data",
	                "_display_name");
	        break;
	    case TYPE_LOCAL:
	        while (new File(folderPath + newName).exists()) {
	            newName = defaultName + " " + i++;
	        }
	        break;
	    default:
	        break;
	    }
	    return newName;
	}

	/**
	 * Returns a name that no entry under the given parent path uses yet.
	 */
	private String getUniqueNameOnCloudStorage(final ContentResolver resolver,
	        String parentPath, String defaultName, final Uri uri,
	        final String parentColumn, final String idColumn,
	        final String pathColumn, final String nameColumn) {
	    // The parent id stays 0 when the path has no row, so names are then checked under id 0.
	    Cursor c = null;
	    int parent_id = 0;
	    String newName = defaultName;
	    try {
	        // (1). find the given path id;
	        c = resolver.query(uri, new String[] { idColumn }, "(" + pathColumn + " =?)",
	                new String[] { parentPath }, null);
	        if (c != null) {
	            if (c.moveToFirst()) {
	                parent_id = c.getInt(c.getColumnIndex(idColumn));
	            }
	            c.close();
	            c = null;
	        }
	        // (2). search the given path and try to find out the same file name;
	        c = resolver.query(uri, new String[] { nameColumn }, "(" + parentColumn
	                + " =?) AND " + nameColumn + " LIKE ?", new String[] {
	                Long.toString(parent_id), defaultName + "%" }, null);
	        ArrayList<String> nameStrs = new ArrayList<String>();
	        if (c != null && c.moveToFirst()) {
	            do {
	                if (c.isAfterLast()) {
	                    break;
	                } else {
	                    nameStrs.add(c.getString(c.getColumnIndex(nameColumn)));
	                }
	            } while (c.moveToNext());
	        }
	        // (3). find a unique name;
	        if (nameStrs.isEmpty()) {
	            return newName;
	        }
	        // Appends a counter with no space: with "Folder" and "Folder1" taken, it tries
	        // "Folder1", then "Folder2", which is free. On an exception, the name reached so far
	        // is returned.
	        for (int i = 1; nameStrs.contains(newName); newName = defaultName + i++)
	            ;
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        if (c != null) {
	            c.close();
	        }
	    }
	    return newName;
	}

	/**
	 * Shows the new-folder dialog with a unique name preselected. OK validates, then creates the
	 * folder on disk, through the SD-card tree, or on the cloud service, and the next reload
	 * scrolls to the new name.
	 */
	private void doNewFolder() {
        Context ctx = null;
        // API 21 and above use the app theme; older releases use the action bar's themed context
        // with the light device theme.
        if (CDAUtils.getAndroidSDKVerdion() >= 21) {
            ctx = new ContextThemeWrapper(getActivity(), R.style.InLifeTheme);
        } else {
            ctx = getActivity().getActionBar().getThemedContext();
            ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
        }

        View view = View.inflate(ctx, R.layout.newfolderview, null);
        final EditText name = (EditText) view.findViewById(R.id.folder_name);
        TextView path = (TextView) view.findViewById(R.id.path);
        final TextView error = (TextView) view.findViewById(R.id.error_log);
        SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();


        // Local paths show their volume description. LAN items prefix their description to the
        // path, and other sources show the path with the root replaced by the description.
        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            path.setText("(" + StorageVolumeUtil.getDescriptionPath(getCurrentPath()) + ")");
        } else {
            if (item.root.equals(LanDeviceUtil.LAN_DISK_ROOT_PATH)) {
                path.setText("(" + item.description + getCurrentPath() + ")");
            } else {
                path.setText("(" + getCurrentPath().replaceFirst(item.root, item.description) + ")");
            }
        }

        name.setText(getNewFolderName(getCurrentPath(), getString(R.string.fih_filebrowser_new_folder_name), item.type, item.appid));
		name.setSelection(0, name.getText().length());

        android.content.DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	MyLog.d("FileListFragment", "which = " + which);
                // The negative button also reaches this listener, so only the positive button
                // acts. Validation order: empty, then invalid characters, then a case-insensitive
                // name clash.
                if(which == DialogInterface.BUTTON_POSITIVE){
                	final String folder_name = name.getText().toString().trim();

                    if(folder_name.equals("")) {
                        Toast.makeText(getActivity(), R.string.fih_file_browser_error_empty_folder_txt, Toast.LENGTH_SHORT).show();
                    } else if (!Utils.checkFilenameValid(folder_name)) {
                        Toast.makeText(getActivity(), R.string.fih_file_browser_error_invalid_folder_txt, Toast.LENGTH_SHORT)
                                .show();
                    } else if (checkFilenameExist(getCurrentPath(), folder_name)) {
                        Toast.makeText(getActivity(), R.string.fih_file_browser_file_folder_exsit, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                    	if (mActivity != null) {
                            InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                			imm.hideSoftInputFromWindow(name.getWindowToken(), 0);

    					}
                        final StorageType type = SpinnerList.getCurrentSpinnerItemType();
                        if (type == StorageType.TYPE_LOCAL) {
                        	// A folder name equal to a fixed toggle text flips the persisted
                        	// debug-log flag; the folder is still created.
                        	switchFileManagerDebugStatus(folder_name);
                            final File folder = new File(getCurrentPath(), folder_name);
                            boolean success = true;
                            boolean isNotFindFile = false;
                            // Where the card needs a tree permission, the folder is made through
                            // the DocumentFile for the current path. If that file cannot be found,
                            // a "not found" toast is shown instead of the generic failure.
                            if (FileOperator.getIsNeedSdCardUri(SpinnerList.getCurrentSpinnerItem())) {
                                Utils.getSdCardUriPreferences(getActivity());
                                Uri treeUri = Uri.parse(Utils.SDCARD_URI);
                                DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), treeUri);
                                if (FileOperator.getDocumentFilePath(getActivity(), getCurrentPath(), pickedDir) == null) {
                                    success = false;
                                    isNotFindFile = true;
                                } else {
                                    DocumentFile documentFile = FileOperator.getDocumentFilePath( getActivity(), getCurrentPath(), pickedDir).createDirectory(folder_name);
                                    success = documentFile != null && documentFile.exists();
                                }
                            } else {
                                success = folder.mkdir();
                            }
                            // Set before the result is known, so a later reload scrolls to the
                            // name once it exists.
                            mNewFileName = folder_name;
                            if (success) {
                                // The new folder is scanned into the file database before the
                                // reload.
                                FileDataBase.ScanFolder(folder.getAbsolutePath());
                                FileListResetLoader();
                                ScoringMech.finishTask(0, 1);
                            } else if (isNotFindFile){
                                Toast.makeText(
                                        getActivity(),
                                        R.string.fih_file_browser_error_not_find_file,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(
                                        getActivity(),
                                        R.string.fih_file_browser_error_create_folder_txt,
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else if (type == StorageType.TYPE_CLOUD) {
                        	// The forced dialog stays up until the create response posts 4101.
                        	forceShowLoaderProgressDialog();
                        	final SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
                            final String folderName = folder_name;
                            mNewFileName = folder_name;
                            // The parent ID is parsed as an int and widened, so IDs beyond int
                            // range throw here. The create request runs on a worker thread, and a
                            // RemoteException dismisses the dialog and shows the failure toast.
                            final long parentFolderId = Integer.parseInt(CloudAgentUtils.getIdFromPath(mCurrentPath_ID));
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        new CloudServiceProxy(getActivity().getApplicationContext())
                                        .reqCreateFolder(item.appid, parentFolderId, folderName);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                        mUpdateFileListHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissLoaderProgressDialog();
                                                showToast(R.string.fih_file_browser_error_create_folder_txt,
                                                        Toast.LENGTH_SHORT);
                                            }
                                        });
                                    }
                                }
                            }.start();
                        }
                    }
                }
            }
        };

        final Dialog new_folder = new AlertDialog.Builder(ctx).setTitle(R.string.add_new_folder_menu)
                .setView(view)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create();

        new_folder.getWindow().setSoftInputMode(52);
	    // The keyboard request is posted 300 ms ahead on a new Handler of the calling thread, and
	    // show() runs right after posting, so the request comes after the dialog is up.
	    Handler h = new Handler();
	    Runnable mRunnable= new Runnable() {
            public void run(){
            	InputMethodManager imm = (InputMethodManager)mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            	imm.showSoftInput(name, 0);
            }
        };
        h.postDelayed(mRunnable, 300);
        new_folder.show();

        // Empty text disables OK and shows an error. Invalid characters are corrected in place
        // with a toast and a short vibration. Names over the length limit are trimmed.
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                //Enable/disable "create" button
            	if (name.getText().toString().trim().length() == 0) {
                    ((AlertDialog)new_folder).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    error.setText(R.string.fih_file_browser_error_empty_folder_txt);
                } else {
                    if (!Utils.checkFilenameValid(name.getText().toString().trim())) {
                	    Utils.correctFileName(s, false);
                	    Toast.makeText(getActivity(), getString(R.string.fih_file_browser_cannot_contain_characters, getIllegalString()),
                                 Toast.LENGTH_LONG).show();
                	    Vibrator mVibrator = (Vibrator)mActivity.getSystemService(Context.VIBRATOR_SERVICE);
     		            mVibrator.vibrate(50L);
                    } else {
                        error.setText(null);
                        ((AlertDialog)new_folder).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    }
                    // Utils.isMaxFileName gives positive when over the limit and 0 at it. The
                    // limit message shows when the name sits at the limit without trimming, or
                    // fell below it after a trim.
                    int state = Utils.isMaxFileName(name.getText().toString().trim());
                    boolean isOver = false;
                    if (state > 0) {
                	    Utils.correctFileName(s, true);
        			    isOver = true;
                    }
                    state = Utils.isMaxFileName(name.getText().toString().trim());
                    if (state == 0 && !isOver || state < 0 && isOver) {
                        error.setText(R.string.fih_file_browser_reach_max_characters);
                    }
                }
            }
        });
    }

    
    private void doRename(final String oldFileName) {
        // Refused while FileOperator reports the file system busy.
        if (FileOperator.getFileSystemBusyFlg()) {
            Toast.makeText(getActivity(), R.string.fih_file_browser_error_filesystem_busy, Toast.LENGTH_SHORT).show();
        } else {
            Context ctx;
            if(CDAUtils.getAndroidSDKVerdion()>=21){
                ctx = new ContextThemeWrapper(getActivity(), R.style.InLifeTheme);
            }else{
                ctx = getActivity().getActionBar().getThemedContext();
                ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
            }
            final View renameView = View.inflate(ctx, R.layout.newfolderview, null);
            final EditText editName = (EditText) renameView.findViewById(R.id.folder_name);
            TextView tvPath = (TextView)renameView.findViewById(R.id.path);
            final TextView tvError = (TextView)renameView.findViewById(R.id.error_log);
           
            editName.setText(oldFileName);
            tvPath.setText("(" + StorageVolumeUtil.getDescriptionPath(getCurrentPath())+")");
            // For files only the part before the last dot is preselected: "photo.jpg" selects
            // "photo", and a name without a dot is fully selected.
            final boolean isFile = new File(getCurrentPath(), oldFileName).isFile();
            if (isFile) {
                int stop = oldFileName.lastIndexOf(".");
                if (stop < 0)  {
                    stop = oldFileName.length();
                }
                editName.setSelection(0, stop);
            } else {
               editName.setSelection(0, oldFileName.length());
            }
            
           final android.app.AlertDialog alertDialog = new AlertDialog.Builder(ctx)
            .setTitle(R.string.fih_file_browser_rename_menu_txt)
            .setView(renameView)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        // Line breaks become spaces and the ends are trimmed before validation.
                        String newName = editName.getText().toString().trim().replaceAll("\n", " ");
                        // The file may have vanished while the dialog was open.
                        if(!mContextFile.exists()) {
                        	Toast.makeText(FileListFragment.this.getActivity(), R.string.fih_file_browser_error_file_not_exists_txt, Toast.LENGTH_SHORT).show();
                        } else {
                            if(!Utils.checkFilenameValid(newName)) {
                                Toast.makeText(FileListFragment.this.getActivity(), R.string.fih_file_browser_error_rename_txt,
                                               Toast.LENGTH_SHORT).show();
                            } else if(!oldFileName.equals(editName.getText().toString())) {
                                // FileOperator renames; only on success does a toast show and the
                                // folder reload.
                                boolean result = mFileOperator.doRename(FileListFragment.this.getActivity(),mContextFile.getAbsolutePath(),newName);
                                if(result) {
                                    ScoringMech.finishTask(0, 1);
                                    MyLog.e("FileListFragment","rename success");
                                    if (isFile) {
                                        Toast.makeText(
                                                FileListFragment.this.getActivity(),
                                                R.string.file_renamed,Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(
                                                FileListFragment.this.getActivity(),
                                                R.string.folder_renamed,Toast.LENGTH_SHORT).show();
                                    }
                                    FileListResetLoader();
                                }
                            }
                        }
                    }             
                }
                )
            .setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                }
                )
            .create();
            
            // Touching outside cannot dismiss the dialog, and the keyboard is requested both by
            // soft-input mode and after 300 ms.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING|WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            new Handler().postDelayed(new Runnable() {
            	public void run() {
            		InputMethodManager inputmanager = (InputMethodManager)mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            		inputmanager.showSoftInput(editName, 0);
            	}
            }, 300);
            
            alertDialog.show();
            
            editName.addTextChangedListener(new TextWatcher() {
                

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                        int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Same rules as the new-folder dialog, except that corrections respect the
                    // extension for files.
                    if(editName.getText().toString().trim().length() == 0){
                        alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);;
                        editName.setHint(null);
                        tvError.setText(R.string.fih_file_browser_error_empty_name_txt);
                    }else{
                        boolean bValidName = Utils.checkFilenameValid(editName.getText().toString().trim());
                        if(!bValidName){
                            Utils.correctFileName(s, isFile);
                            Toast.makeText(FileListFragment.this.getActivity(), FileListFragment.this.getString(R.string.fih_file_browser_cannot_contain_characters,getIllegalString()), Toast.LENGTH_LONG).show();                           
                            Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(50);
                        }else{
                            tvError.setText(null);
                            alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);;
                        }
                        int iMax = Utils.isMaxFileName(editName.getText().toString().trim());
                        boolean bCorrect = false;
                        if(iMax > 0){
                        	Utils.correctFileName(s,isFile);
                        	bCorrect = true;
                        }
                        iMax = Utils.isMaxFileName(editName.getText().toString().trim());
                        if(iMax == 0 && !bCorrect || iMax < 0 && bCorrect){
                        	tvError.setText(R.string.fih_file_browser_reach_max_characters);
                        }
                        
                    }
                }
            });
        }
    }

    /**
     * Asks for an optional password, then zips the given paths through FileOperator, which reports
     * to mUpdateFileListHandler. The list is kept by reference, not copied.
     */
    private void doZip(final ArrayList<String> files){
    	Context ctx;
    	if(CDAUtils.getAndroidSDKVerdion()>=21){
            ctx = new ContextThemeWrapper(getActivity(), R.style.ZipTheme);
        }else{
            ctx = getActivity().getActionBar().getThemedContext();
            ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
        }
    	final View view = View.inflate(ctx, R.layout.zip_dialog, null);
        final EditText pw = (EditText)view.findViewById(R.id.compass_pw);
        final CheckBox check_btn = (CheckBox)view.findViewById(R.id.compass_btn);
        final ArrayList<String> zipfiles = files;
        // The password field is hidden until the checkbox is ticked.
        pw.setVisibility(View.GONE);
    	
		final android.app.AlertDialog zip_pw = new AlertDialog.Builder(ctx)
				.setTitle(R.string.fih_file_browser_compress_title)
				.setView(view)
				.setPositiveButton(R.string.fih_file_browser_compressbtn_txt,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								InputMethodManager inputMethodManager =(InputMethodManager) mActivity.getApplicationContext()
										.getSystemService(Context.INPUT_METHOD_SERVICE);
								inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(), 0);

								// No password unless the box is checked, so an unchecked box
								// always zips without encryption even if text was typed.
								String password = null;
								if (check_btn.isChecked()) {
									password = pw.getText().toString();
								}
								mFileOperator.zip(zipfiles,password, mUpdateFileListHandler);
							}
						})

				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create();
		
		zip_pw.setCanceledOnTouchOutside(false);
		zip_pw.show();
		// Ticking shows the field, requests the keyboard, and enables OK only when the field has
		// text; unticking hides it and re-enables OK.
		check_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getApplicationContext()
	                   .getSystemService(Context.INPUT_METHOD_SERVICE);

				if (check_btn.isChecked()) {
					MyLog.d("FileListFragment", "Password dialog is visible.");
					pw.setVisibility(View.VISIBLE);
					pw.requestFocus();
					inputMethodManager.showSoftInput(pw,0);
					if (pw.getText().length() == 0) {
						zip_pw.getButton(
								android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					} 
					else {
						zip_pw.getButton(
								android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					}
				} 
				else {
					pw.setVisibility(View.GONE);
					MyLog.d("FileListFragment", "Password dialog is gone.");
					inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(), 0);
					zip_pw.getButton(
							android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				}
			}
		});
		
		pw.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// An empty field disables OK. A field of only whitespace has its first character
				// removed, which fires this watcher again.
				if (s.length() == 0) {
					zip_pw.getButton(
							android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					pw.setHint(null);
				} else if (s.toString().trim().length() == 0) {
					s.delete(0, 1);
					zip_pw.getButton(
							android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					pw.setHint(null);
				} else {
					zip_pw.getButton(
							android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					// A trailing space is removed one character per change: "abc " becomes "abc".
					if (s.toString().trim().length() != s.length()) {
						int pos = s.length() - 1;
						s.delete(pos, pos + 1);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
		});    	
    }
    
    /**
     * Only existing files with a .rar or .zip extension are handled; folders and files without a
     * dot are ignored.
     */
    private void doUnzip(final File file){
    	if (file.isFile()) {
			String path = file.getAbsolutePath();
			int dotIndex = path.lastIndexOf('.');
			if (dotIndex >= 0) {
				String extension = path.substring(dotIndex,path.length());
				// RAR archives are extracted without a password prompt.
				if (".rar".equalsIgnoreCase(extension)) {
					mFileOperator.unzip(file, null, mUpdateFileListHandler,null,ZipHelper.UnCompressType.NORMAL);
				} else if (".zip".equalsIgnoreCase(extension)) {
					try {
						ZipFile zipFile = new ZipFile(path);
						// Encrypted ZIPs ask for a password first; plain ones are extracted at
						// once.
						if (zipFile.isEncrypted()) {
							Context ctx;
							if (CDAUtils.getAndroidSDKVerdion()>=21) {
								ctx = new ContextThemeWrapper(getActivity(),R.style.InLifeTheme);
							}else {
								ctx = getActivity().getActionBar().getThemedContext();
								ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
							}
							final View view = View.inflate(ctx,com.melrolia.filemanager.R.layout.unzip_dialog,null);
							final EditText pw = (EditText) view.findViewById(R.id.uncompass_pw);
							final File Unzipfile = file;
							final android.app.AlertDialog unzip_pw = new AlertDialog.Builder(ctx)
													.setTitle(R.string.fih_file_browser_uncompress_title).setView(view)
													.setPositiveButton(R.string.fih_file_browser_uncompressbtn_txt,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog,int which) {
															InputMethodManager inputMethodManager =(InputMethodManager) mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
															inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(), 0);
															String password = pw.getText().toString();
															mFileOperator.unzip(Unzipfile,password,mUpdateFileListHandler,null,ZipHelper.UnCompressType.NORMAL);
														}
													}).setNegativeButton(android.R.string.cancel,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog,int which) {}
													}).create();
							
							unzip_pw.setCanceledOnTouchOutside(false);
							unzip_pw.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING|WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
							unzip_pw.show();
							// OK starts disabled and is enabled by the watcher once a non-blank
							// password is typed.
							unzip_pw.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
							pw.addTextChangedListener(new TextWatcher() {
								@Override
								public void afterTextChanged(Editable s) {
									if (s.length() == 0) {
										unzip_pw.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
										pw.setHint(null);
									} else if (s.toString().trim().length() == 0) {
										s.delete(0, 1);
										unzip_pw.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
										pw.setHint(null);
									} else {
										unzip_pw.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);
									}
								}

								@Override
								public void beforeTextChanged(CharSequence s,int start, int count, int after) {}

								@Override
								public void onTextChanged(CharSequence s,int start, int before, int count) {}
							});
						} else {
							mFileOperator.unzip(file, null, mUpdateFileListHandler,null,ZipHelper.UnCompressType.NORMAL);
						}
					} catch (ZipException eZipException) {
						// A "zip headers not found" message means the file is not a valid ZIP and
						// shows a specific toast; other ZIP errors are only logged.
						MyLog.custException("FileListFragment", "", eZipException);
						MyLog.e("FileListFragment", "ZipException-unzip_error: "+ eZipException.getMessage());
						if (eZipException.getMessage().indexOf("zip headers not found") != -1) {
							MyLog.e("FileListFragment","invalid compressed file");
							Toast.makeText(getActivity(),R.string.fih_file_browser_error_invalid_compress_file,Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						MyLog.custException("FileListFragment", "", e);
						MyLog.e("FileListFragment", "Exception-unzip_error: "+ e.getMessage());
						Toast.makeText(getActivity(),R.string.fih_file_browser_error_gen_operation,Toast.LENGTH_SHORT).show();
					}
				} else {
					MyLog.e("FileListFragment", "Unsupport file format");
				}
			}
    	}
    }
         
    /**
     * Checks every visible item; SELECTION is entered only when there was at least one item. The
     * count report goes out either way.
     */
    public void doSelectAll() {	    	
		selectAll();
		
		if(((FileManagerApp)mActivity.getApplicationContext()).DEBUG)
			Log.d("gengqiang", "doSelectAll()->checked_item_size= " + getCheckItemIDListSize());
		
		if(getCheckItemIDListSize() > 0){
			setOptionMenuState(OptionMenuState.SELECTION);
			notifyAdapterChange();
		}

        onItemSelectedChange();
	}
    
    /**
     * Moving into one of the selected folders is refused with a message. Otherwise the ids and
     * destination are parsed as longs and sent to the service. Clear-option is always posted; the
     * dialog closes here only on failure, while success waits for the move response.
     */
    private void doMoveAsync2(final String toPath,final SpinnerListItem fromSpinnerItem,final ArrayList<String> selectedFileList) {
        forceShowLoaderProgressDialog();
        new Thread() {
            public void run() {
                 boolean isNeedDismiss = false;
                if(FileOperator.isPathsInSelf(selectedFileList,toPath)){
                    mUpdateFileListHandler.sendEmptyMessage(FILELIST_MSG_MOVE_TO_ORIGINAL_PATH);
                    isNeedDismiss = true;
                }else{
                    long[] fileListsId = new long[selectedFileList.size()];
                    for (int i = 0; i < selectedFileList.size(); i++) {
                        String file = selectedFileList.get(i);
                        Log.d("florence","doMoveAsync2 file="+file);
                        fileListsId[i] = Long.parseLong(file);
                    }
                    try {
                        new CloudServiceProxy(FileListFragment.this.getActivity().getApplicationContext()).reqMoveFile(
                                fromSpinnerItem.appid, fileListsId, Long.parseLong(toPath));
                    } catch (RemoteException e) {
                        isNeedDismiss = true;
                    }
                }
                mUpdateFileListHandler.sendEmptyMessage(FILELIST_MSG_CLEAR_OPTION);
                if(isNeedDismiss){
                    dismissLoaderProgressDialog();
                }
            }
        }.start();

	}
    
    /**
     * Fire-and-forget request; the result arrives through handleCloudAgentResponese as
     * RES_TYPE_RENAME.
     */
    private void doRenameAsync(final String appid,final long fileID,final String newName) {
        final String fAppid = appid;
	        final long fFileID = fileID;
	        final String fNewName = newName;
	        new Thread(){
	            public void run() {  
	                try {
	                    new CloudServiceProxy(FileListFragment.this.getActivity().getApplicationContext()).reqRenameFile(
	                            fAppid, fFileID, fNewName);
	                } catch (RemoteException e) {
	                    e.printStackTrace();
	                }
	            };
	        }.start();
	}

    /**
     * Each selected id is parsed as a long. After the request, clear-option is posted and the
     * dialog dismissed, whatever the outcome.
     */
    private void doDownloadAsync(final String toPath,final SpinnerListItem fromSpinnerItem,final ArrayList<String> selectedFileList) {
        forceShowLoaderProgressDialog();
        new Thread(){
            public void run() {
                long[] transformedList = new long[selectedFileList.size()];
                for (int i = 0; i < selectedFileList.size(); i++) {
                    transformedList[i] = Long.parseLong(selectedFileList.get(i));
                }
                try {
                    new CloudServiceProxy(FileListFragment.this.getActivity().getApplicationContext()).reqDownloadMultiFiles(
                            fromSpinnerItem.appid, transformedList, toPath,true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                mUpdateFileListHandler.sendEmptyMessage(FILELIST_MSG_CLEAR_OPTION);
                dismissLoaderProgressDialog();
            };
        }.start();
	}

    /**
     * The destination folder id must be numeric; a bad id skips the request. Clear-option and
     * dismiss still follow.
     */
    private void doUploadAsync(final String appid,final String toPath,final ArrayList<String> selectedFileList) {
        forceShowLoaderProgressDialog();
        new Thread() {
            public void run() {
                try {
                    String[] fileLists = new String[selectedFileList.size()];
                    for (int i = 0; i < selectedFileList.size(); i++) {
                        fileLists[i] = selectedFileList.get(i);
                    }
                    new CloudServiceProxy(FileListFragment.this.getActivity().getApplicationContext()).reqUploadMultiFiles(appid,
                            fileLists, Long.parseLong(toPath),true);
                } catch (NumberFormatException e1) {
                    e1.printStackTrace();
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
                mUpdateFileListHandler.sendEmptyMessage(FILELIST_MSG_CLEAR_OPTION);
                dismissLoaderProgressDialog();
            };
    	}.start();
	}
    
    /**
     * FileOperator stores the move flag and list, then PasteThread runs the copy or move and
     * reports to the handler. The tab returns to NORMAL at once.
     */
    private void doLocalPaste(String path, boolean isMove, ArrayList<String> selectedfilelist) {
        mFileOperator.SetMove(isMove);
        mFileOperator.copyFileList(selectedfilelist);
        mFileOperator.PasteThread(path, mFileOperator.isMoveState(), mUpdateFileListHandler);
        notifyAdapterChange();
        setOptionMenuState(OptionMenuState.NORMAL);
   	}
	
    /**
     * SD-card variant: the picked tree is the destination, and isNeedDelSdCardFile tells the paste
     * whether source files on the card are also removed through it.
     */
    private void doLocalPaste(String path, DocumentFile pickedDir,boolean isNeedDelSdCardFile, boolean isMove, ArrayList<String> selectedfilelist) {
        mFileOperator.SetMove(isMove);
        mFileOperator.copyFileList(selectedfilelist);
        mFileOperator.PasteThread(path, pickedDir,isNeedDelSdCardFile, mFileOperator.isMoveState(),mUpdateFileListHandler);
        notifyAdapterChange();
        setOptionMenuState(OptionMenuState.NORMAL);
	}
 
    /**
     * Local files go up to a cloud folder id; 8709 is posted only when the request is accepted.
     * Clear-option and dismiss follow in all cases.
     */
    private void doCloudPaste(final String appid, final ArrayList<String> selectedfilelist, final String toPath){
        new Thread() {
        	public void run() {
            	try {
            		String[] fileLists = new String[selectedfilelist.size()];
            		for (int i = 0; i < selectedfilelist.size(); i++) {
            			fileLists[i] = selectedfilelist.get(i);
            		}
            		new CloudServiceProxy(FileListFragment.this.getActivity().getApplicationContext()).reqUploadMultiFiles(appid,
            			fileLists, Long.parseLong(toPath),true);
            		mUpdateFileListHandler.sendEmptyMessage(8709);
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
            	mUpdateFileListHandler.sendEmptyMessage(FILELIST_MSG_CLEAR_OPTION);
            	dismissLoaderProgressDialog();
            };
    	}.start();
    }
    
    /**
     * Local deletes show the file-list delete dialog. Every other type gets the cloud delete
     * dialog with the current item and type, and both branches of the inner test make the same
     * call.
     */
    private void doDelete(ArrayList<String> filesList){
    	StorageType type = SpinnerList.getCurrentSpinnerItemType();
    	if (type == StorageType.TYPE_LOCAL){
    		DeleteDialog delete = new DeleteDialog();
    		delete.addFileListDeleteDialog(mActivity, FileListFragment.this, filesList, getMyFileOperator(),mUpdateFileListHandler);
    	}else{
    		DeleteDialog delete = new DeleteDialog();
    		if (type == StorageType.TYPE_CLOUDAGENT_BAIDU){
    			delete.addCloudDeleteDialog(SpinnerList.getCurrentSpinnerItem(), mActivity, filesList, null,mUpdateFileListHandler, type);
    		}else{
    			delete.addCloudDeleteDialog(SpinnerList.getCurrentSpinnerItem(), mActivity, filesList, null,mUpdateFileListHandler, type);
    		}
    	}
    }

    
    /**
     * A thumbnail is applied unless its path lies under the Baidu, SugarSync or LAN root while the
     * source is not TYPE_CLOUD. With a local source, a path under the Baidu root is skipped; with
     * a TYPE_CLOUD source, every path passes.
     */
    public void updateCloudThumbnail(String path, Bitmap bmp) {
        if (path != null) {
            if (!path.startsWith(CloudAgentManager.gBaiduRootPath)
                    || mDataSourceType == StorageType.TYPE_CLOUD) {
                if (!path.startsWith("/SugarSync/magicBriefcase")
                        || mDataSourceType == StorageType.TYPE_CLOUD) {
                    if (!path.startsWith(LanDeviceUtil.LAN_DISK_ROOT_PATH)
                            || mDataSourceType == StorageType.TYPE_CLOUD) {
                        updateThumbnail(path, bmp);
                    }
                }
            }
        }
    }

    /**
     * Local tabs reset the id path to "/0/". Every page switch reloads and updates the top bar.
     */
    public void onFilesPageSelected() {
        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            mCurrentPath_ID = "/0" + File.separator;
        }
        beginRefreshTask(); // Trigger files adapter refresh
        changeMenuState();
    }

    /**
     * Sets path and id path, leaves selection mode, and reloads. The id path becomes "/0/" when
     * none is given and for local sources, and the given one for cloud; other types keep the old
     * one. A null path means the item's root, or external storage if that fails.
     */
    private void openDirectory(String path, String path_id) {
        MyLog.d("FileListFragment", "Open DIR: [" + path + "]");
        
        SpinnerListItem item = SpinnerList.getCurrentSpinnerItem(); // spinner root
                                                                    // item
                                                                    // now

        if (path_id == null) {
            mCurrentPath_ID = "/0" + File.separator;
        } else {
            if (mDataSourceType == StorageType.TYPE_LOCAL) {
                mCurrentPath_ID = "/0" + File.separator;
            }
            else if (mDataSourceType == StorageType.TYPE_CLOUD) {
                mCurrentPath_ID = path_id;
            }
        }

        if (path == null) {
            try {
                mCurrentPath = item.root;
            } catch (Exception e) {
                MyLog.custException("FileListFragment","",e);
                MyLog.e("FileListFragment", "Get Spinner Root Failed!!");
                mCurrentPath = Environment.getExternalStorageDirectory()
                        .getAbsolutePath();
            }
        } else {
            mCurrentPath = path;
        }
        setPath(mCurrentPath);

        if (mOptionMenuState == OptionMenuState.SELECTION) {
            setOptionMenuState(OptionMenuState.NORMAL);
            clearSelection();
        }

        if (mDataSourceType == StorageType.TYPE_CLOUD) {
            if (((FileManagerApp) mActivity.getApplicationContext()).DEBUG) {
                Log.d("CloudListDebug", "openDirectory()->mCurrentPath_ID= " + mCurrentPath_ID);
            }
            
            // Cloud folders are re-listed by the service through the main activity's executor,
            // while FileListResetLoader below shows what the provider holds now.
            final int idRefreshPath = Integer.parseInt(CloudAgentUtils.getIdFromPath(mCurrentPath_ID));
            
            if (((FileManagerApp) mActivity.getApplicationContext()).DEBUG) {
                Log.d("CloudListDebug", "openDirectory()->listfile id= " + idRefreshPath);
            }
            
            final FileManagerMain activity = (FileManagerMain) getActivity();
            Runnable listFileRunnable = new Runnable() {
                public void run() {
                    try {
                        new CloudServiceProxy(activity.getApplicationContext()).reqListFile(item.appid, idRefreshPath, false);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            };
            activity.executeCloudOP(listFileRunnable);
        }

        FileListResetLoader();
    }

    /**
     * True when the path equals the root or lies below it: root "/sdcard" holds "/sdcard/Music"
     * but not "/sdcard2/x". The type is not consulted.
     */
    private boolean isPathInStorage(String path, StorageType st, String root) {
        if (TextUtils.isEmpty(path))
            return false;

        String base = path + File.separator;
        String dest = root + File.separator;

        return base.startsWith(dest) ;
    }

    /**
     * Opens the folder picker with request code 2. The tag selects which storages it offers, opid
     * tells it the operation, and the read-only flag and root of the current item go along.
     */
    private void selectPath(int tag, int opid) {
        Intent intent = new Intent("com.melrolia.filemanager.DOWNLOAD_LOCATION");
        intent.putExtra("FETCH_FOLDER_FROM", getActivity().getPackageName());
        intent.putExtra("FETCH_FOLDER_TYPE", tag);
        intent.putExtra("FRAGMENT_FILE_OPERATION_TYPE_KEY", opid);
        intent.putExtra("MSG_CLOUD_DISK_COPY", ((FileManagerMain) getActivity()).getCloudReadOnly());

        intent.putExtra("SPINNER_CURRENT_ITEM_ISREMOVABLE", SpinnerList.getCurrentSpinnerItem().isRemovable);
        intent.putExtra("IS_FROM_FILEMANAGER", true);

        intent.putExtra("SPINNERITEM_ROOT", SpinnerList.getCurrentSpinnerItem().root);
        startActivityForResult(intent, 2);
    }

    /**
     * The progress dialog is queued only when the file system is idle. The task gets the cloud
     * folder id, "0" when the id path yields none, or the local path, and runs on the serial
     * executor so reloads finish in order.
     */
    private void beginRefreshTask() {
        MyLog.e("FileListFragment", "-------------->beginRefreshTask");
        if (!FileOperator.getFileSystemBusyFlg()) {
            showLoaderProgressDialogThread();
        }
        String param;

        if (mDataSourceType == StorageType.TYPE_CLOUD) {
            param = CloudAgentUtils.getIdFromPath(mCurrentPath_ID);
            if(param==null)  param = "0";
        } else {
            param = mCurrentPath;
        }
        new LocalRefreshTask(SpinnerList.getCurrentSpinnerItem(), getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, param);
    }
    
    /**
     * UI-thread end of every reload: closes dialogs, fixes the empty views, picks DISK or NORMAL
     * state, then fills and sorts the adapter, prunes the selection, restores scrolling and
     * refreshes the menu and counts.
     */
    private void endRefreshTask(List<FihFile> data, SpinnerListItem item) {
        dismissLoaderProgressDialog();

        // set emptyview to listview
        View localView = getView();

        if (localView != null) {
            LinearLayout emptyFile = (LinearLayout) localView.findViewById(R.id.empty_filelist);
            TextView empty = (TextView) localView.findViewById(R.id.no_sdcard);
            if (null != getActivity()) {
                // A read-only cloud tab shows "no disk" at the cloud root and the normal empty
                // text inside folders.
                if (((FileManagerMain) getActivity()).getCloudReadOnly() && mCurrentPath.equals(SpinnerListItem.DEFAULT_CLOUD_ROOT)) {
                    empty.setText(R.string.fih_cloudagent_elastos_no_disk);
                } else if (((FileManagerMain) getActivity()).getCloudReadOnly()
                        && !mCurrentPath.equals(SpinnerListItem.DEFAULT_CLOUD_ROOT)) {// elastos
                                                                                      // empty
                                                                                      // folder
                    empty.setText(R.string.no_sdcard);
                }
            }
            localView.findViewById(R.id.progress).setVisibility(View.GONE);

            ListView list = (ListView) localView.findViewById(R.id.list_view);
            list.setEmptyView(emptyFile);

            GridView grid = (GridView) localView.findViewById(R.id.grid_view);
            grid.setEmptyView(emptyFile);
        }

        if (getActivity() != null) {
            // At the root of a read-only cloud, the rows are disks: DISK state, no context menus.
            // Elsewhere DISK reverts to NORMAL and context menus come back.
            if (((FileManagerMain) getActivity()).getCloudReadOnly()
                    && mCurrentPath.equals(SpinnerListItem.DEFAULT_CLOUD_ROOT)) {
                setOptionMenuState(OptionMenuState.DISK);
                unregisterForContextMenu(mListView);
                unregisterForContextMenu(mGridView);
            } else {
                if (mOptionMenuState == OptionMenuState.DISK) {
                    setOptionMenuState(OptionMenuState.NORMAL);
                }
                registerForContextMenu(mListView);
                registerForContextMenu(mGridView);
            }
        }

        FilesAdapter adapter = (FilesAdapter) getAdapter();
        if (adapter != null) {
            adapter.setData(data);
            sortCurrentList(mFileSortHelper);
            adapter.notifyDataSetChanged();

            ArrayList<String> mCheckItemPath = new ArrayList<String>();
            // update mCheckItemPathList to remove the path which has been delete when list changed(path list has been updated)
            if (item.type == StorageType.TYPE_LOCAL) {
                for (FihFile file : data) {
                    mCheckItemPath.add(file.mPath);
                }
            }
            else {
                for (FihFile file : data) {
                    mCheckItemPath.add(Long.toString(file.mID));
                }
            }
                // Drops checked keys no longer present: checked ["/a/x","/a/y"] with only "/a/x"
                // loaded keeps ["/a/x"].
                mCheckItemPathList.retainAll(mCheckItemPath); // update
                                                          // mCheckItemPathList
                                                          // according
                                                          // to mCheckItemPath
            
            if (mNewFileName != null) {
                // The last row with that name wins; the pending name and position are cleared
                // after the scroll so later reloads return to m_iIndex.
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (mNewFileName.equals(adapter.getItem(i).mName))
                        mNewFilePosition = i;
                }
            }
            if (mNewFilePosition != -1) {
                setPosition(mNewFilePosition);
                m_iIndex = mNewFilePosition;
                mNewFileName = null;
                mNewFilePosition = -1;
            } else {
                setPosition(m_iIndex);
            }
        }

        if (getActivity() != null) {
            ((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
            getActivity().invalidateOptionsMenu();
        }

        onItemSelectedChange();
    }
    
    /**
     * Loads the children of the given cloud folder id from the cloud content provider.
     */
    private List<FihFile> getFileListFromCloudDB2(WeakReference<Activity> refActivity, SpinnerListItem selectItem, String path) {
        Log.d("CloudListDebug", "call getFileListFromCloudDB2() to load data!");
        
        if (path == null) {
            Log.w("CloudListDebug", "getFileListFromCloudDB2() path is null, reset to 0");
            path = "0";
        }

        long pathId = 0;
        try {
            pathId = Integer.parseInt(path);
        } catch (NumberFormatException e) {
            Log.e("CloudListDebug", "AndroidRuntime Exception: NumberFormatException!!!!!!!");
            Log.e("CloudListDebug", "getFileListFromCloudDB2 " + e.getStackTrace().toString());
            pathId = 0;
        }
        
        CloudAccountInfo cloudAccountInfo = selectItem.cloudAccountInfo;
        Uri fileUri = cloudAccountInfo.getFileUri();
        List<FihFile> infoList = new ArrayList<FihFile>();
        long parentid = pathId;// parent folder id

        if (((FileManagerApp) mActivity.getApplicationContext()).DEBUG) {
            Log.d("CloudListDebug", "getFileListFromCloudDB2()->" + "parentId= " + parentid);
        }
        
        if (refActivity!=null) {
            Activity activity = refActivity.get();
            if (activity!=null) {
                if (parentid >= 0) {
                    Cursor cursor = activity.getContentResolver().query(
                            fileUri,
                            CloudStorageColumnInfo.CloudFile_Projection,
                            "parent = ?",
                            new String[] {
                                    Long.toString(parentid)
                            }, null);
                    if (cursor != null) {
                        Log.w("CloudListDebug", "count= " + cursor.getCount());
                        if (cursor.moveToFirst()) {
                            while (!cursor.isAfterLast()) {
                                FolderInfo folderinfo = new FolderInfo();
                                folderinfo.strFullPathName = cursor.getString(cursor.getColumnIndex("_data"));
                                folderinfo.name = cursor.getString(cursor.getColumnIndex("_display_name"));
                                int format = cursor.getInt(cursor.getColumnIndex("format"));
                                if (folderinfo.name != null) {
                                    folderinfo.strAppID = selectItem.appid;
                                    // Record id and parent id are cut down to int.
                                    folderinfo.size = cursor.getLong(cursor.getColumnIndex("_size"));
                                    String mimetype = cursor.getString(cursor.getColumnIndex("mime_type"));
                                    if (mimetype == null) {
                                        folderinfo.mimetype = "*/*";
                                    } else {
                                        folderinfo.mimetype = mimetype;
                                    }
                                    folderinfo.recordid = (int) cursor.getLong(cursor.getColumnIndex("_id"));
                                    folderinfo.pid = (int) cursor.getLong(cursor.getColumnIndex("parent"));
                                    folderinfo.strLastModifyTime = cursor.getString(cursor.getColumnIndex("date_modified"));

                                    // 12289 is the folder format code
                                    if (format == MtpConstants.FORMAT_ASSOCIATION && "folder/disk".equals(mimetype)) {
                                        folderinfo.type = FolderInfo.CloudFileType.Disk_Type;
                                    }
                                    else if (format == MtpConstants.FORMAT_ASSOCIATION) {
                                        folderinfo.type = FolderInfo.CloudFileType.Foler_Type;
                                    }
                                    else {
                                        folderinfo.type = FolderInfo.CloudFileType.File_Type;
                                    }
                                    
                                    FihFile fihFile = new FihFile(folderinfo);
                                    fihFile.mCustFileColumns.mMediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
                                    fihFile.mCustFileColumns.mMIMEType = folderinfo.mimetype;
                                    
                                    infoList.add(fihFile);
                                }
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }
                }
                // Updated only while the activity is alive; a dead reference returns an empty list
                // and leaves the count unchanged.
                mFileListCloudCount = infoList.size();
            }
        }
        return infoList;
    }

    /**
     * Returns the path with its on-disk capitalisation by listing the parent case-insensitively:
     * "/sdcard/dcim" gives "/sdcard/DCIM". Null when nothing matches, and the parent must exist.
     */
    private String getActualPathFromPath(String path) {
        String out = null;

        if (path == null)
            return out;

        File file = new File(path);
        final String fName = file.getName();
        FilenameFilter filter = new FilenameFilter() {

            public boolean accept(File dir, String filename) {
                return filename != null
                        && filename.equalsIgnoreCase(fName);
            }
        };

        File[] files = file.getParentFile().listFiles(filter);
        if (files != null) {
            for (File f : files) {
                if (f.getAbsolutePath().equalsIgnoreCase(path)) {
                    out = f.getAbsolutePath();
                    break;
                }
            }
        }

        return out;
    }

    /**
     * Reloads only while the fragment is visible; a hidden tab reloads when its page is selected.
     */
    private void FileListResetLoader() {
        if (isVisible()) {
            beginRefreshTask();
        }
    }

    /**
     * Touching outside does not close the dialog. The back key dismisses it only while a cloud
     * file is opening.
     */
    private void initLoaderProgressDialog() {
        mFileLoaderPrgDialog = new ProgressDialog(mActivity);
        mFileLoaderPrgDialog.setMessage(mActivity.getString(R.string.fih_file_browser_waiting_txt));
        mFileLoaderPrgDialog.setCanceledOnTouchOutside(false);

        mFileLoaderPrgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (isOpeningCloudFile) {
                    isOpeningCloudFile = false;
                    mFileLoaderPrgDialog.dismiss();
                }
            }
        });
    }

    /**
     * Target of the delayed FILELIST_MSG_SHOW_PROGRESS; a load that already finished leaves it
     * hidden.
     */
    private void showLoaderProgressDialog() {
        if (m_bFilesLoading && mFileLoaderPrgDialog != null) {
            mFileLoaderPrgDialog.show();
        }
    }

    /**
     * Shows the dialog at once, for operations that must block input.
     */
    private void forceShowLoaderProgressDialog() {
        if (mFileLoaderPrgDialog != null) {
            mFileLoaderPrgDialog.show();
        }
    }

    /**
     * Marks loading and queues the show one second later; dismissLoaderProgressDialog clears the
     * flag, so a load finishing sooner never shows the dialog.
     */
    private void showLoaderProgressDialogThread() {
        m_bFilesLoading = true;
        mUpdateFileListHandler.sendEmptyMessageDelayed(FILELIST_MSG_SHOW_PROGRESS, 1000L);
    }

    /**
     * Clears the loading flag before dismissing, so a queued delayed show finds nothing to do.
     */
    public void dismissLoaderProgressDialog() {
        m_bFilesLoading = false;
        Utils.DismissMyDialog(mFileLoaderPrgDialog);
    }

    /**
     * The characters named in the invalid-name toast; internal storage only forbids "/".
     */
    private String getIllegalString() {
        return Utils.isCurrentInteralSdCard() ? "/" : "/ \\ : * ? \" < > |";
    }

    /**
     * Scroll position reported by the list or grid; endRefreshTask restores it.
     */
    @Override
    public void indexChanged(int pos) {
        m_iIndex = pos;
    }

    /**
     * An empty or null list does nothing. Ids are parsed as longs before the worker starts.
     * Success is reported later as RES_TYPE_DELETE; a RemoteException posts 4097 directly.
     */
    private void doCloudDelete(ArrayList<String> delList) {
        if (delList == null || delList.isEmpty()) {
            return;
        }
        forceShowLoaderProgressDialog();

        final long[] ids = new long[delList.size()];
        for (int i = 0; i < delList.size(); i++) {
            ids[i] = Long.parseLong(delList.get(i));
        }

        new Thread() {
            public void run() {
                try {
                    new CloudServiceProxy(FileListFragment.this.getActivity().getApplicationContext())
                            .reqDeleteFile(SpinnerList.getCurrentSpinnerItem().appid, ids);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    mUpdateFileListHandler.sendEmptyMessage(4097);
                }
            }
        }.start();
    }

    /**
     * Flips and persists the preference, updates the static flag the filter reads, then reloads.
     */
    private void doShowHide() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean hiden = prefs.getBoolean("pref_show_hide", false);

        prefs.edit().putBoolean("pref_show_hide", !hiden).commit();
        m_bShowHiden = !hiden;
        FileListResetLoader();
    }
    
    /**
     * Full reset of selection and pending operation, then repaint and count update.
     */
    public void doCancel() {
        clearSelection();
        setOptionMenuState(OptionMenuState.NORMAL);
        mCopyState = CopyState.NORMAL;
        notifyAdapterChange();
        onItemSelectedChange();
    }
    
    /**
     * Flips and persists the debug-log flag only when the text equals a fixed toggle string.
     */
    private void switchFileManagerDebugStatus(String searchText) {
        Activity activity = getActivity();
        if (activity == null)
            return;

        if (!TextUtils.isEmpty(searchText) && searchText.equals("*#*#FiLeMaNaGeR_DeBuG_SwItCh#*#*")) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            if (sharedPrefs != null) {
                boolean debugStatus =  sharedPrefs.getBoolean("FILEMANAGER_DEBUG_STAUTS", false);
                debugStatus = !debugStatus;

                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("FILEMANAGER_DEBUG_STAUTS", debugStatus);
                editor.commit();

                MyLog.setDebugLogStatus(debugStatus);
            }
        }
    }

    /**
     * Called with cloud service responses; ignored once detached. Each type becomes handler
     * messages so the UI work runs on the handler thread. refreshFileList stays false here, so
     * only the posted messages take effect.
     */
    public void handleCloudAgentResponese(CloudAgentResponseType type, int result) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        boolean refreshFileList = false;
        switch (type) {
            case RES_TYPE_CREATEFOLDER: {
                mUpdateFileListHandler.sendEmptyMessage(4101);
                if (result == 0 && refreshFileList) {
                    try {
                        ICloudService service = null;
                        service.reqFileList(SpinnerList.getCurrentSpinnerItem().appid, mCurrentPath);
                    } catch (RemoteException e) {
                        MyLog.custException("FileListFragment","",e);
                    }
                }
                break;
            }
            
            case RES_TYPE_LISTFILES: {
                // listFiles callback, need to refresh the UI
                mUpdateFileListHandler.sendEmptyMessage(FILELIST_MSG_UPDATE);
                break;
            }
            case RES_TYPE_UPLOADED: {
                if (refreshFileList) {
                    try {
                        ICloudService service = null;
                        service.reqFileList(SpinnerList.getCurrentSpinnerItem().appid, mCurrentPath);
                    } catch (RemoteException e) {
                        MyLog.custException("FileListFragment","",e);
                    }
                }
                break;
            }
            
            case RES_TYPE_DOWNLOADED: {
                mUpdateFileListHandler.sendEmptyMessage(FILELIST_MSG_UPDATE);
                break;
            }
            
            case RES_TYPE_DELETE: {
                mUpdateFileListHandler.sendEmptyMessage(4097);
                break;
            }
            
            // Reloads, queues the rename toast, then re-registers the app callback and re-lists
            // the current folder through the main activity's executor.
            case RES_TYPE_RENAME: {
                mUpdateFileListHandler.sendEmptyMessage(FILELIST_MSG_UPDATE);
                mSkyDriveCommonHandler.sendEmptyMessage(8706);
                final int idRefreshPath = Integer.parseInt(CloudAgentUtils.getIdFromPath(mCurrentPath_ID));
                final FileManagerMain fileManager = (FileManagerMain) getActivity();
                Runnable listFileRunnable = new Runnable() {
                    public void run() {
                        try {
                            new CloudServiceProxy(fileManager.getApplicationContext())
                                    .registerCallback(SpinnerList.getCurrentSpinnerItem().appid, 
                                                      ((FileManagerApp) fileManager.getApplication()).getCloudAgent2().mCloudCallback);
                            new CloudServiceProxy(fileManager.getApplicationContext()).reqListFile(SpinnerList.getCurrentSpinnerItem().appid, idRefreshPath, false);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                };
                fileManager.executeCloudOP(listFileRunnable);
                break;
            }
            
            // Closes the dialog left open by doMoveAsync2, toasts success (result 0) or failure,
            // and reloads.
            case RES_TYPE_MOVEFILE: {
                dismissLoaderProgressDialog();
                if (result == 0) {
                    mUpdateFileListHandler.sendEmptyMessage(8708);
                } else {
                    mUpdateFileListHandler.sendEmptyMessage(8707);
                }
                FileListResetLoader();
                break;
            }
                
            case NEW_RES_TYPE_CREATEFOLDER: {
                mUpdateFileListHandler.sendEmptyMessage(4101);
                break;
            }
                
            // A non-zero result first posts message 9, the list-failure toast, and a reload
            // follows either way.
            case NEW_RES_TYPE_LISTFILES: {
                if (((FileManagerApp) mActivity.getApplicationContext()).DEBUG) {
                    Log.d("CloudListDebug", "handleCloudAgentResponese NEW_RES_TYPE_LISTFILES");
                }
                if (result != 0) {
                    mUpdateFileListHandler.sendEmptyMessage(9);
                }
                mUpdateFileListHandler.sendEmptyMessage(FILELIST_MSG_UPDATE);
                break;
            }
            default: {
                break;
            }
        } // end switch
    }

    /**
     * Finishes a picker flow from mCopyState with the cloned selection. Copy goes local to local
     * or local to cloud, move stays within one storage type, download lands on a local path, and
     * upload targets a cloud folder.
     */
    private void doNewPaste(Intent result, SpinnerListItem fromSpinnerItem, SpinnerListItem toSpinnerItem, ArrayList<String> selectedFileList) {
        String toPath;
        switch (mCopyState) {
            case COPY:
                if (fromSpinnerItem.type == StorageType.TYPE_LOCAL && toSpinnerItem.type == StorageType.TYPE_LOCAL) {
                    Uri treeUri = result.getParcelableExtra("DOWNLOAD_PATH");
                    // Under a card tree permission, the DocumentFile paste is used with the path
                    // extra; otherwise the plain path of DOWNLOAD_PATH.
                    if (FileOperator.getIsNeedSdCardUri(SelectPathSpinnerList.getCurrentSpinnerItem())) {
                        toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                        DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), treeUri);
                        doLocalPaste(toPath, pickedDir, false, false, selectedFileList);
                    } else {
                        toPath = treeUri.getPath();
                        doLocalPaste(toPath, false, selectedFileList);
                    }

                } else if (fromSpinnerItem.type == StorageType.TYPE_LOCAL && toSpinnerItem.type == StorageType.TYPE_CLOUD) {
                    // The destination folder id comes as a long extra, default 0.
                    toPath = String.valueOf(result.getLongExtra("FETCH_FOLDER_FETCH_PATH_KEY2", 0));
                    doCloudPaste(toSpinnerItem.appid, selectedFileList, toPath);
                }
                break;
            case MOVE:
                switch (fromSpinnerItem.type) {
                    case TYPE_LOCAL:
                        Uri treeUri = result.getParcelableExtra("DOWNLOAD_PATH");
                        //if the fromPath is not needUri,only toPath is needUri,cancel isNeedSdCardUri and add SDCARD_LABEL for general move
                        if (!FileOperator.getIsNeedSdCardUri(toSpinnerItem)
                                && !FileOperator.getIsNeedSdCardUri(fromSpinnerItem.isRemovable && !fromSpinnerItem.root.toLowerCase().contains("usb")
                                , !toSpinnerItem.isRemovable || toSpinnerItem.root.toLowerCase().contains("usb"))) {
                            toPath = treeUri.getPath();
                            doLocalPaste(toPath, true, selectedFileList);

                        } else {
                            DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), treeUri);
                            toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                            boolean isNeedDelSdCardFile = FileOperator.getIsNeedSdCardUri(fromSpinnerItem);
                            doLocalPaste(toPath, pickedDir, isNeedDelSdCardFile, true, selectedFileList);
                        }
                        break;
                    case TYPE_CLOUD:
                        // The long extra is never empty as a string, so a cloud move always goes
                        // on to doMoveAsync2.
                        toPath = String.valueOf(result.getLongExtra("FETCH_FOLDER_FETCH_PATH_KEY2", 0));
                        Log.d("florence", "doNewPaste move toPath=" + toPath);
                        if (!TextUtils.isEmpty(toPath)) {
                            doMoveAsync2(toPath, fromSpinnerItem, selectedFileList);
                        } else {
                            doCancel();
                        }
                        break;
                }
                break;
            case DOWNLOAD:
                Uri treeUri = result.getParcelableExtra("DOWNLOAD_PATH");
                toPath = treeUri.getPath();
                doDownloadAsync(toPath, fromSpinnerItem, selectedFileList);
                break;
            // A destination URI that starts with a known provider URI carries the folder id after
            // its "/": cloudUri + "/57" gives "57". Other URIs use the path extra, and an empty
            // one cancels.
            case UPLOAD:
                treeUri = result.getParcelableExtra("DOWNLOAD_PATH");
                if (treeUri == null) {
                    doCancel();
                } else {
                    String inUriString = treeUri.toString();
                    if (!TextUtils.isEmpty(inUriString)) {
                        String baiduUri = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI.toString();
                        String sugarsyncUri = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI.toString();
                        String cloudUri = CloudStoreInfo.AccountContextInfoColumns.CLOUD_CONTENT_URI.toString();
                        if (inUriString.startsWith(baiduUri)) {
                            toPath = inUriString.substring(baiduUri.length() + 1);
                        } else if (inUriString.startsWith(sugarsyncUri)) {
                            toPath = inUriString.substring(sugarsyncUri.length() + 1);
                        } else if (inUriString.startsWith(cloudUri)) {
                            toPath = inUriString.substring(cloudUri.length() + 1);
                        } else {
                            toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                            if (TextUtils.isEmpty(toPath)) {
                                doCancel();
                                break;
                            }
                        }
                        doUploadAsync(toSpinnerItem.appid, toPath, selectedFileList);
                    } else {
                        doCancel();
                    }
                }
                break;
            default:
                ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
                doCancel();
                break;
        }
    }

    /**
     * Unregisters first, so at most one registration is active. Local sources watch the whole
     * media provider with descendants, and cloud-agent types watch their own provider; TYPE_CLOUD
     * registers nothing and relies on service responses.
     */
    private void regContentObserver(SpinnerListItem currentSpinnerItem) {
        unregContentObserver();
        switch (currentSpinnerItem.type) {
            case TYPE_LOCAL:
                getActivity().getContentResolver().registerContentObserver(
                        Uri.parse("content://media/"), true, mFileContentObserver);
                break;
            case TYPE_CLOUDAGENT_BAIDU:
                getActivity().getContentResolver().registerContentObserver(
                        CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI, true, mFileContentObserver);
                break;
            case TYPE_CLOUDAGENT_SUGARSYNC:
                getActivity().getContentResolver().registerContentObserver(
                        CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI, true, mFileContentObserver);
                break;
            case TYPE_CLOUDAGENT_LAN:
                getActivity().getContentResolver().registerContentObserver(
                        LanDeviceUtil.getFilesUriFromAppID(currentSpinnerItem.appid), true, mFileContentObserver);
                break;
        }
    }

    /**
     * Safe to call when nothing is registered, since unregistering an absent observer has no
     * effect.
     */
    private void unregContentObserver() {
        if (mFileContentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mFileContentObserver);
        }
    }

    /**
     * Binds the tab to a storage item. A shortcut or search-result launch intent is applied once,
     * then its action is cleared. The path is clamped to the item, history and selection are
     * reset, and the tab reloads and re-registers its observer only when it is the visible one.
     */
    public void initAndOpenCurrentPath(SpinnerListItem currentSpinnerItem) {
        mDataSourceType = currentSpinnerItem.type;
        mSdCardPath = currentSpinnerItem.root;
        if (((FileManagerApp) mActivity.getApplicationContext()).DEBUG) {
            Log.d("florence", "initAndOpenCurrentPath()->current type= "
                    + currentSpinnerItem.type);
        }
        
        Intent mIntent = null;
        String action = null;
        try {
            mIntent = getActivity().getIntent();
            action = mIntent.getAction();
        } catch (NullPointerException e) {
            Log.e("FileListFragment", e.toString());
            return;
        }
        
        if (!TextUtils.isEmpty(action)) {
            if (action.equals("com.melrolia.action.SHORTCUT_VIEW") || 
                action.equals("com.melrolia.action.SEARCH_RESULT_VIEW")) {
                String fromwhere = mIntent.getStringExtra("FETCH_FOLDER_FROM");
                // When the launch names that downloader package, its PATH extra is opened
                // directly; other launches use the intent's data URI, corrected to the on-disk
                // capitalisation.
                if (!TextUtils.isEmpty(fromwhere) && fromwhere.equals("com.fih.downloader.client")) {
                    String mPath = mIntent.getStringExtra("PATH");
                    if (!TextUtils.isEmpty(mPath)) {
                        mCurrentPath = mPath;
                    }
                    setPath(mCurrentPath);
                } else {
                    Uri uri = mIntent.getData();
                    if (uri != null) {
                        String mPath = uri.getPath();
                        if (new File(mPath).exists()) {
                            mCurrentPath = this.getActualPathFromPath(mPath);
                        } else {
                            Toast.makeText(mActivity, R.string.invalid_shortcut_path, Toast.LENGTH_SHORT).show();
                        }
                    }
                    setPath(mCurrentPath);
                }
                mIntent.setAction("");
            }
        }
        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            if (!this.isPathInStorage(mCurrentPath, mDataSourceType, mSdCardPath)) {
                mCurrentPath = currentSpinnerItem.root;
            }
            mCurrentPath_ID = "/0".concat(File.separator);
        } else if (mDataSourceType == StorageType.TYPE_CLOUD) {
            // A cloud id path at the root, in any of its forms, puts the display path back at the
            // account root.
            if (mCurrentPath_ID == null || mCurrentPath_ID.isEmpty()
                    || mCurrentPath_ID.equals("/0".concat(File.separator))
                    || mCurrentPath_ID.equals("/0")) {
                mCurrentPath = currentSpinnerItem.root;
            }
            // another account was chosen: start again from its root
            if (mPreAppid != null && (!mPreAppid.equals(currentSpinnerItem.appid))) {
                mCurrentPath = currentSpinnerItem.root;
                mCurrentPath_ID = "/0".concat(File.separator);
            }
            mPreAppid = currentSpinnerItem.appid;
        }

        Log.d("ming", "mPreAppid= " + mPreAppid);

        m_iIndex = 0;
        mIndexList.clear();


        if (mOptionMenuState == OptionMenuState.SELECTION) {
            setOptionMenuState(OptionMenuState.NORMAL);
            clearCheckedList();
        }

        setPath(mCurrentPath);
        MyLog.e("FileListFragment", "isCurrentVisible >>>");
        if (!(((FileManagerMain) getActivity()).isCurrentVisible(this))) {
            MyLog.e("FileListFragment", "isCurrentVisible 0 <<<");
            return;
        }
        MyLog.e("FileListFragment", "isCurrentVisible 1 <<<");
        beginRefreshTask();
        regContentObserver(currentSpinnerItem);
    }
    
    /**
     * Builds an id path by following parent ids up to the root. For id 45 with parent 12 and
     * grandparent 0: "45", then "12/45", then "0/12/45", which stops because 0 is not above 0,
     * giving "/0/12/45" with no trailing separator.
     */
    private String getIDListPath(String fileid){
        String parentid = fileid;
        StringBuilder sb= new StringBuilder(parentid);
        mRefActivity = new WeakReference<Activity>(mActivity);
        SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
        while(!TextUtils.isEmpty(parentid) && Long.parseLong(parentid)>0){
            StringBuilder temp = new StringBuilder();
            parentid = getParentID(mRefActivity,item,parentid);
            temp.append(parentid);
            temp.append(File.separator);
            temp.append(sb);
            sb=temp;
        }
        String fullpathid = File.separator+sb.toString();
        Log.d("delete","fullpathid--"+fullpathid);
        return fullpathid;
    }
    
    /**
     * Returns the parent column of the row with this id, and only when exactly one row matches; a
     * negative id, a dead activity or no row gives null.
     */
    private String getParentID(WeakReference<Activity> refActivity,SpinnerListItem item,String fileid){
        String retult = null; 
        if (fileid == null) {
            Log.w("gengqiang","getFileListFromCloudDB2() path is null, reset to 0");
            fileid = "0";
        }
        CloudAccountInfo accountInfo = item.cloudAccountInfo;
        Uri uri = accountInfo.getFileUri();
        ArrayList<File> arrayList = new ArrayList<File>();
        if(refActivity == null) {
            return null;
        }
        Activity activity = refActivity.get();
        if(activity == null) {
            return null;
        }
        long longfileid = Long.parseLong(fileid);
        if(longfileid<0){
            return null;
        }
        Cursor cursor = activity.getContentResolver().query(uri, CloudStorageColumnInfo.CloudFile_Projection, "_id = ?", new String[]{Long.toString(longfileid)}, null);
        if (cursor != null) {
            Log.w("gengqiang","count= "+cursor.getCount());
            Log.w("null","count= "+cursor.getCount());
            if(cursor.moveToFirst()){
                do{
                    if(cursor.isAfterLast() || cursor.getCount() != 1){
                        break;
                    }
                    String fileParentID = cursor.getString(cursor.getColumnIndex("parent"));
                    retult = fileParentID;
                }while(cursor.moveToNext());
            }else{
                retult = null;
            }
            cursor.close();
        }else{
            retult = null;
        }
        
          return retult;
    }
    
    /** 
     * Reports the count of checked items and the count of all files to the
     * listener when this fragment is the top view (API 21 and above).
     */
    private void onItemSelectedChange() {

        // Nothing is reported below API 21, or when this fragment is not the top view.
        FileManagerMain fileManager = (FileManagerMain) getActivity();

        if (CDAUtils.getAndroidSDKVerdion() < 21)
            return;
        
        if (fileManager == null || !fileManager.isFragmentTopView(this))
            return;

        int argcheckCount = mCheckItemPathList.size();
        int argfileCount = getFileListCount(SpinnerList
                .getCurrentSpinnerItem());
        if (countListener != null)
            countListener.onItemSelectedChange(argcheckCount, argfileCount);
    }

    /**
     * Shows the apps that can share text. Row 0 copies the link to the clipboard; any other row
     * sends the link with a prefix text to that app in a new task.
     */
    private void showShareDialog(final String shareLink) {
        Context ctx = null;
        if (getActivity() != null) {
            if (CDAUtils.getAndroidSDKVerdion() >= 21) {
                ctx = new ContextThemeWrapper(getActivity(), R.style.InLifeTheme);
            } else {
                ctx = getActivity().getActionBar().getThemedContext();
                ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
            }
        }

        if (ctx == null) {
            return;
        }

        View view = View.inflate(ctx, R.layout.share_link_dialog, null);
        ListView mListView = (ListView) view.findViewById(R.id.list_view);
        final ShareLinkListAdapter linkListAdapter = new ShareLinkListAdapter(Utils.getShareAppList(getActivity()), getActivity());
        mListView.setAdapter(linkListAdapter);
        final Dialog dialog = new AlertDialog.Builder(ctx)
                .setTitle(R.string.share_link_title).setView(view).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                if (position != 0) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    AppInfo appInfo = (AppInfo) linkListAdapter.getItem(position);
                    intent.setComponent(new ComponentName(appInfo.getAppPkgName(), appInfo.getAppLauncherClassName()));
                    intent.setType("text/plain");
                    String share_link_toast = getResources().getString(R.string.share_link_toast);
                    intent.putExtra(Intent.EXTRA_TEXT, share_link_toast + shareLink);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(intent);
                    dialog.dismiss();
                } else {
                    ClipboardManager clip = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clip.setText(shareLink); // 复制
                    dialog.dismiss();
                }
            }
        });
    }

	/**
	 * Holds the rows of the current folder and draws them as list or grid rows from the same data.
	 * The checkbox state comes from the fragment's checked keys.
	 */
	private class FilesAdapter extends ArrayAdapter<FihFile> {
		/**
		 * Timestamp of the last setData.
		 */
		private long mAdapterDataId = 0L;
		private final LayoutInflater mInflater;

		public FilesAdapter(Context context) {
			super(context, R.layout.list_item_icon_text);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Replaces the rows; null just empties the adapter.
		 */
		public void setData(List<FihFile> data) {
			mAdapterDataId = System.currentTimeMillis();
			clear();
			if (data != null) {
				addAll(data);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The row type follows the current view mode at draw time, so notifyDataSetChanged
			// after a mode switch redraws every row.
			return getListGridMode() == ListGridEnum.LIST ? getListView(position, convertView, parent)
					: getGridView(position, convertView, parent);
		}

		/**
		 * Recycles the row view. The row and its checkbox are keyed like the selection (id or
		 * path), then the icon, thumbnail, name, menu key and root labels are set.
		 */
		private View getListView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = mInflater.inflate(R.layout.list_item_icon_text, parent, false);
			}

			final FihFile f = getItem(position);

			String file_path = "";
			if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_CLOUD) {
				file_path = String.valueOf(f.mID);
			} else {
				file_path = f.mCustFileColumns.mPath;
			}

			if (f != null) {
				v.setTag(file_path);
			}
			final CheckBox cb = (CheckBox) v.findViewById(R.id.check_icon);
			final ImageView image = (ImageView) v.findViewById(R.id.icon);
			final TextView text = (TextView) v.findViewById(R.id.name);
			final ImageView menu_key = (ImageView) v.findViewById(R.id.menu_key);

			Paint.FontMetrics fm = text.getPaint().getFontMetrics();
			// Height of one text line plus 2 px; with a font scale above 1 on releases below API
			// 21, the row gets twice that.
			int h = (int) Math.ceil(fm.descent - fm.top) + 2;
			// With an enlarged font on older releases the row gets room for two lines
			if (getActivity() != null && Utils.getFontScale(getActivity()) > 1.0f && CDAUtils.getAndroidSDKVerdion() < 21) {
				LinearLayout linear_item = (LinearLayout) v.findViewById(R.id.linear);
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, h * 2);

				linear_item.setLayoutParams(layoutParams);
			}
			// The cheap size check skips the list lookup when nothing is checked.
			if (getCheckItemIDListSize() > 0 && containIDinCheckIDList(file_path)) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
			cb.setTag(f);
			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Checkbox taps are ignored in the paste states. A check enters SELECTION and
					// repaints all rows, so menu keys hide; unchecking the last item returns to
					// NORMAL.
					if (mOptionMenuState == OptionMenuState.PASTE_COPY || mOptionMenuState == OptionMenuState.PASTE_CUT) {
						return;
					}
					CheckBox cb_ = (CheckBox) view;
					assert null != cb_ && null != cb_.getTag();
					FihFile file = (FihFile) cb_.getTag();
					if (onCheckItem(file, view)) {
						cb_.setChecked(true);
						if (mOptionMenuState != OptionMenuState.SELECTION) {
							Statistics.pageEnd(getActivity(), "file_list_all_view", (short) 131);
							Statistics.pageStatistics(getActivity(), "file_select_view", (short) 138);
						}

						setOptionMenuState(OptionMenuState.SELECTION);
						notifyDataSetChanged();
					} else {
						cb_.setChecked(false);
						if (getCheckItemIDListSize() == 0) {
							Statistics.pageEnd(getActivity(), "file_select_view", (short) 138);
							Statistics.pageStatistics(getActivity(), "file_list_all_view", (short) 131);
							setOptionMenuState(OptionMenuState.NORMAL);
							notifyDataSetChanged();
						}
					}
					onItemSelectedChange();
				}
			});
			// Disks and folders use fixed icons. Files get a MIME and extension icon first, which
			// a cached or loaded thumbnail may replace.
			if (f.mIsDisk) {
				image.setImageResource(R.drawable.ic_type_disc);
			} else if (f.mIsFolder) {
				image.setImageResource(R.drawable.ic_type_folder_l);
			} else {
				String mime = f.mCustFileColumns.mMIMEType;
				String extension = FileUtils.getExtFromFilename(f.mPath);
				int resource_id = MimeTypeResource.getResourceId(mime, extension, 0);
				image.setImageResource(resource_id);
                   
				Bitmap cacheBMP = null;
                if (((FileManagerApp) mActivity.getApplicationContext()).DEBUG)
				Log.d("jdoe", "!!!!!!!!!SetImageBitmapThread->type= " + f.mCustFileColumns.mMediaType);
				if (((FileManagerApp) mActivity.getApplicationContext()).DEBUG)
				Log.d("jdoe", "#########SetImageBitmapThread->path= " + f.mCustFileColumns.mPath);
				// mMediaType holds MediaStore media types, where 1 is image and 3 is video. A
				// missing cached bitmap starts a background load only when getMyViewState returns
				// 0.
				switch (f.mCustFileColumns.mMediaType) {
                      case 1:
                    	  cacheBMP = mMyAP.getBitmapFromMemCache(f.mCustFileColumns.mPath,f.mModified,f.mSize);
                          if(cacheBMP != null){
                        	  Log.d("jdoe","cacheBMP != null");
                              image.setImageBitmap(cacheBMP);
                          }else{
                        	  Log.d("jdoe","cacheBMP == null");
                        	  if (getMyViewState() == 0) {
   								ArrayList<FihFile> fileArray = new ArrayList<FihFile>();
   								fileArray.add(f);
   								new SetImageBitmapThread(getActivity(), fileArray,false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
   							}
                          }
                          break;
                      case 3:
                    	  cacheBMP = mMyAP.getBitmapFromMemCache(f.mCustFileColumns.mPath,f.mModified,f.mSize);
                          if(cacheBMP != null){
                        	  image.setImageBitmap(cacheBMP);
                          }else{   
                        	  if (getMyViewState() == 0) {
  								ArrayList<FihFile> fileArray = new ArrayList<FihFile>();
  								fileArray.add(f);
  								new SetImageBitmapThread(getActivity(), fileArray,false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);} 
                          }
                          break;
                      // Other types are matched by MIME. Video thumbnails load only for local and
                      // LAN sources, and APK icons only for local ones.
                      default:                    	  
                    	  if (mime != null){
                        	  if(mime.toLowerCase(Locale.US).startsWith("image/")){
                        		  cacheBMP = mMyAP.getBitmapFromMemCache(f.mCustFileColumns.mPath,f.mModified,f.mSize);
                                  if(cacheBMP != null){
                                	  image.setImageBitmap(cacheBMP);
                                  }else{
                                 	  if (getMyViewState() == 0) {
              								ArrayList<FihFile> fileArray = new ArrayList<FihFile>();
              								fileArray.add(f);
              								new SetImageBitmapThread(getActivity(), fileArray,false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
              							}
                                  }                            
                        	  }
                        	  else if (mime.toLowerCase(Locale.US).startsWith("video/")){                        		  
                                  cacheBMP = mMyAP.getBitmapFromMemCache(f.mCustFileColumns.mPath,f.mModified,f.mSize);
                                  if(cacheBMP != null){
                                	  image.setImageBitmap(cacheBMP);
                                  }else{
                                	  if (getMyViewState() == 0 && (mDataSourceType == StorageType.TYPE_LOCAL || mDataSourceType == StorageType.TYPE_CLOUDAGENT_LAN)) {
                  						ArrayList<FihFile> fileArray = new ArrayList<FihFile>();
                  						fileArray.add(f);
                  						new SetImageBitmapThread(getActivity(), fileArray,false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                  					}
                                  }
 
                        	  } 
                        	  else if (mime.equalsIgnoreCase("application/vnd.android.package-archive") 	
                        			  ||extension.equalsIgnoreCase("apk")){                        		  
                        		  // A file matched by the "apk" extension gets the package MIME
                        		  // written back, so later opens treat it as a package.
                        		  f.mCustFileColumns.mMIMEType = "application/vnd.android.package-archive";

                                  cacheBMP = mMyAP.getBitmapFromMemCache(f.mCustFileColumns.mPath,f.mModified,f.mSize);
                                  if(cacheBMP != null){
                                	  image.setImageBitmap(cacheBMP);
                                  }else{
                                	  if (getMyViewState() == 0 && mDataSourceType == StorageType.TYPE_LOCAL) {
                  						ArrayList<FihFile> fileArray = new ArrayList<FihFile>();
                  						fileArray.add(f);
                  						new SetImageBitmapThread(getActivity(), fileArray,false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                  					}
                                  }   
                        	  }
                    	  }
                    	  break;
				}
			}
			text.setText(f.mName);
			// The menu key opens the same context menu as a long press.
			menu_key.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ViewParent menu_kay_parent = view.getParent();
					menu_kay_parent.showContextMenuForChild(view);
				}
			});
			// Roots hide checkbox and menu key, so volumes cannot be selected or acted on.
			if (isRoot(f.mPath)) {
				cb.setVisibility(View.GONE);
				menu_key.setVisibility(View.GONE);

				// Storage roots show the volume name instead of the folder name
				String folder_name = text.getText().toString();
				if (StorageVolumeUtil.isMountPoint(f.mPath)) {
					text.setText(StorageVolumeUtil.getVolumeDescription(f.mPath));
				} else if (folder_name.equals("sdcard")) {
					text.setText(R.string.phone_memory);
				} else if (folder_name.equals("sdcard2")) {
					text.setText(R.string.internal_memory);
				} else {
					MyLog.e("FileListFragment", "...");
				}
			} else {
				cb.setVisibility(View.VISIBLE);
				// Menu keys hide while anything is checked.
				if (getCheckItemIDListSize() > 0) {
					menu_key.setVisibility(View.GONE);
				} else {
					menu_key.setVisibility(View.VISIBLE);
				}
			}
			// Disk rows keep layout space but cannot be checked or opened from the menu key.
			if (f.mIsDisk) {
				cb.setVisibility(View.INVISIBLE);
				cb.setEnabled(false);
				menu_key.setVisibility(View.GONE);
			}
			return v;
		}

		/**
		 * Same as the list row, but with grid layout and icons. There is no root or font-scale
		 * handling, video thumbnails load only for local sources, and APKs match by MIME alone.
		 */
		private View getGridView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = mInflater.inflate(R.layout.grid_item_icon_text, parent, false);
			}

			final FihFile f = getItem(position);

			String file_path = "";
			if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_CLOUD) {
				file_path = String.valueOf(f.mID);
			} else {
				file_path = f.mCustFileColumns.mPath;
			}

			if (f != null) {
				v.setTag(file_path);
			}

			final CheckBox cb = (CheckBox) v.findViewById(R.id.check_icon);
			final ImageView image = (ImageView) v.findViewById(R.id.icon);
			final TextView text = (TextView) v.findViewById(R.id.name);
			final ImageView menu_key = (ImageView) v.findViewById(R.id.menu_key);
			
			if (getCheckItemIDListSize() > 0 && containIDinCheckIDList(file_path)) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
			cb.setTag(f);
			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mOptionMenuState == OptionMenuState.PASTE_COPY || mOptionMenuState == OptionMenuState.PASTE_CUT) {
						return;
					}
					CheckBox cb_ = (CheckBox) view;
					assert null != cb_ && null != cb_.getTag();
					FihFile file = (FihFile) cb_.getTag();
					if (onCheckItem(file, view)) {
						cb_.setChecked(true);
						if (mOptionMenuState != OptionMenuState.SELECTION) {
							Statistics.pageEnd(getActivity(), "file_list_all_view", (short) 131);
							Statistics.pageStatistics(getActivity(), "file_select_view", (short) 138);
						}

						setOptionMenuState(OptionMenuState.SELECTION);
						notifyDataSetChanged();
					} else {
						cb_.setChecked(false);
						if (getCheckItemIDListSize() == 0) {
							Statistics.pageEnd(getActivity(), "file_select_view", (short) 138);
							Statistics.pageStatistics(getActivity(), "file_list_all_view", (short) 131);
							setOptionMenuState(OptionMenuState.NORMAL);
							notifyDataSetChanged();
						}
					}
					onItemSelectedChange();
				}
			});
			if (f.mIsDisk) {
				image.setImageResource(R.drawable.ic_type_disc);
			} else if (f.mIsFolder) {
				image.setImageResource(R.drawable.ic_type_folder);
			} else {
				String mime = f.mCustFileColumns.mMIMEType;
				String extension = FileUtils.getExtFromFilename(f.mPath);
				int resource_id = MimeTypeResource.getResourceId(mime, extension, 1);
				image.setImageResource(resource_id);
				Bitmap cacheBMP = null;
				switch (f.mCustFileColumns.mMediaType) {
                      case 1:
                    	  cacheBMP = mMyAP.getBitmapFromMemCache(f.mCustFileColumns.mPath,f.mModified,f.mSize);
                          if(cacheBMP != null){
                        	  image.setImageBitmap(cacheBMP);
                          }else{
                        	  if (getMyViewState() == 0) {
  								ArrayList<FihFile> fileArray = new ArrayList<FihFile>();
  								fileArray.add(f);
  								new SetImageBitmapThread(getActivity(), fileArray,false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
  							}
                          }
                          break;
                      case 3:
                    	  cacheBMP = mMyAP.getBitmapFromMemCache(f.mCustFileColumns.mPath,f.mModified,f.mSize);
                          if(cacheBMP != null){
                        	  image.setImageBitmap(cacheBMP);
                          }else{   
                        	  if (getMyViewState() == 0) {
  								ArrayList<FihFile> fileArray = new ArrayList<FihFile>();
  								fileArray.add(f);
  								new SetImageBitmapThread(getActivity(), fileArray,false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);} 
                          }
                          break;
                      default:                    	  
                    	  if (f.mCustFileColumns.mMIMEType != null){
                        	  if(f.mCustFileColumns.mMIMEType.toLowerCase(Locale.US).startsWith("image/")){
                        		  cacheBMP = mMyAP.getBitmapFromMemCache(f.mCustFileColumns.mPath,f.mModified,f.mSize);
                                  if(cacheBMP != null){
                                	  image.setImageBitmap(cacheBMP);
                                  }else{
                                 	  if (getMyViewState() == 0) {
              								ArrayList<FihFile> fileArray = new ArrayList<FihFile>();
              								fileArray.add(f);
              								new SetImageBitmapThread(getActivity(), fileArray,false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
              							}
                                  }                             
                        	  }
                        	  else if (f.mCustFileColumns.mMIMEType.toLowerCase(Locale.US).startsWith("video/")){                        		  
                                  cacheBMP = mMyAP.getBitmapFromMemCache(f.mCustFileColumns.mPath,f.mModified,f.mSize);
                                  if(cacheBMP != null){
                                	  image.setImageBitmap(cacheBMP);
                                  }else{
                                	  if (getMyViewState() == 0 && mDataSourceType == StorageType.TYPE_LOCAL) {
                  						ArrayList<FihFile> fileArray = new ArrayList<FihFile>();
                  						fileArray.add(f);
                  						new SetImageBitmapThread(getActivity(), fileArray,false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                  					}
                                  }
 
                        	  } 
                        	  else if (f.mCustFileColumns.mMIMEType.equalsIgnoreCase("application/vnd.android.package-archive")){                        		  
                        		  cacheBMP = mMyAP.getBitmapFromMemCache(f.mCustFileColumns.mPath,f.mModified,f.mSize);
                                  if(cacheBMP != null){
                                	  image.setImageBitmap(cacheBMP);
                                  }else{
                                	  if (getMyViewState() == 0 && mDataSourceType == StorageType.TYPE_LOCAL) {
                  						ArrayList<FihFile> fileArray = new ArrayList<FihFile>();
                  						fileArray.add(f);
                  						new SetImageBitmapThread(getActivity(), fileArray,false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                  					}
                                  }   
                        	  }
                    	  }                    	                   	
                    	   break;
				}
			}
			text.setText(f.mName);
			menu_key.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ViewParent menu_kay_parent = view.getParent();
					menu_kay_parent.showContextMenuForChild(view);
				}
			});
			if (getCheckItemIDListSize() > 0) {
				menu_key.setVisibility(View.GONE);
			} else {
				menu_key.setVisibility(View.VISIBLE);
			}
			if (f.mIsDisk) {
				cb.setVisibility(View.INVISIBLE);
				cb.setEnabled(false);
				menu_key.setVisibility(View.GONE);
			}
			return v;
		}
	}

	/**
	 * Despite the name, it loads both local and cloud folders: the parameter is a path for local
	 * items and a folder id for cloud ones. It keeps the activity weakly so a pending load does
	 * not hold it.
	 */
	class LocalRefreshTask extends AsyncTask<String, Void, List<FihFile>> {
		private static final String TAG = "LocalRefreshTask";
		private SpinnerListItem mItem = null;
		private WeakReference<Activity> mRefActivity = null;

		public LocalRefreshTask(SpinnerListItem item, Activity activity) {
			mItem = item;
			mRefActivity = new WeakReference<Activity>(activity);
		}

		@Override
		protected void onPreExecute() {
			MyLog.d(TAG, "onPreExecute");
		}

		@Override
		protected List<FihFile> doInBackground(String... params) {
            if (((FileManagerApp) mActivity.getApplicationContext()).DEBUG)
			Log.i("jdoe", "LocalRefreshTask->doInBackground");
			List<FihFile> fileList;
			MyLog.d(TAG, "Open:" + params[0]);
			// No storage item means an empty result rather than a failure.
			if (null == mItem) {
				MyLog.e(TAG, "SpinnerListItem is NULL!");
				fileList = new ArrayList<FihFile>();
			} else {
				switch (mItem.type) {
					case TYPE_LOCAL:
						fileList = (null == params) ? new ArrayList<FihFile>() : getFilesFromLocal(params[0]);
						break;
					case TYPE_CLOUD:
						// The cloud id string is parsed in getFileListFromCloudDB2, and a
						// non-numeric one becomes the root.
						fileList = getFileListFromCloudDB2(mRefActivity, mItem, params[0]);
						break;
					default:
						fileList = new ArrayList<FihFile>();
						break;
				}
			}
			return fileList;
		}

		/**
		 * Runs on the UI thread and always ends in endRefreshTask, even with an empty list.
		 */
		@Override
		protected void onPostExecute(List<FihFile> result) {
            if (((FileManagerApp) mActivity.getApplicationContext()).DEBUG)
			Log.i("asmith", "LocalRefreshTask->onPostExecute");
			MyLog.d(TAG, "onPostExecute");
			endRefreshTask(result, mItem);
		}

	}
}
