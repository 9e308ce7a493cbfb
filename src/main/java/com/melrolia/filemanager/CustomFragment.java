package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.analytics.tracking.android.EasyTracker;
import com.melrolia.ScoringMech.ScoringMech;
import com.melrolia.cloudagent.CloudAgentManager;
import com.melrolia.cloudagent.CloudAgentResponseType;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2.shared.feature.ShareLinkInfo;
import com.melrolia.cloudclient.CloudClient;
import com.melrolia.cloudclient.CloudStoreInfo;
import com.melrolia.cloudclient.FolderInfo;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.contentobserver.MediaContentObserver;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SelectPathSpinnerList;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.myfavorite.Favorite;
import com.melrolia.filemanager.myfavorite.ShowRemoveFavoriteDialog;
import com.melrolia.filemanager.provider.ApksProvider;
import com.melrolia.filemanager.provider.ApksScaner;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.provider.RecentDBUtil;
import com.melrolia.filemanager.recent.Recent;
import com.melrolia.filemanager.util.AppInfo;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.CustFileColumns;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.FileUtils;
import com.melrolia.filemanager.util.MimeTypeResource;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.lanclient.LanDeviceUtil;
import com.melrolia.log.MyLog;
import com.melrolia.nfc.SingleApkActivity;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.lang.reflect.Field;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lifecycle order matters here. onAttach stores the activity, the application object and the
 * preferences, and reads the index and type arguments. onCreate then runs initCustValues and
 * creates the query handler and the adapter. onCreateView binds that adapter to the visible grid
 * or list. The host is cast to FileManagerMain and to FragmentListener without any check, so it
 * must be both.
 */
@SuppressLint({"HandlerLeak", "NewApi"})
public class CustomFragment extends Fragment {
	
	private static final String TAG = "CustomFragment";
	private static final boolean DEBUG = true;
	
	// Set in onAttach and not reset anywhere in this class, so handlers, dialogs and worker
	// threads that use it still reach the activity after getActivity() has started returning null.
	protected Activity mActivity;
	// These are scratch values for the last statistics event. Each action sets EventID and
	// fiheventid just before passing them to Statistics.eventStatistics, so their values between
	// calls mean nothing.
	protected short fiheventid;
	private short fihpageid;

	//Fragment Index, default == 0
	protected int mFragmentIndex = 0;
	// The storage item last applied by initCustValues. setStorageSource prefers its root over the
	// current spinner selection, so the root filter matches the storage this tab was set up for.
	protected SpinnerListItem mCurSpinnerListItem = null;
	
	/**
	 * The ViewHolder for ListItem
	 */
	public static class ViewHolder {
		public TextView title;
		public LinearLayout linear;
		public ImageView menuKey;
		public CheckBox check;
		public ImageView image;
		public CheckBox checkBox;
		/**
		 * Storage of the row, set when the row is bound. getView and DecodeBitmapThread use it to
		 * choose between a local file thumbnail and a cloud cache lookup.
		 */
		public StorageType type;

		public String strName;
		public String strPath;
    	 /**
    	  * For cloud rows the bitmap cache lookups parse this text with Long.parseLong, so it must
    	  * hold a plain number there.
    	  */
    	 public String strDate;//add refresh date info.
		public String mimeType;
		/**
		 * The app id of the row's storage. Cloud requests, downloads and thumbnail fetches pass it
		 * to name the account that holds the file.
		 */
		public String mAppID;
		public long size;
    	 // position in the list or grid view
    	 public int position;
		/**
		 * Row id in the source table. It is the key of mCheckedItems and of every selection
		 * lookup, and the file id sent with cloud requests.
		 */
		public long fileID;
		
		/**
		 * Content URI of the row. Local media rows use the media URI plus the id, APK rows use
		 * "apk/<id>" under the APK provider, and cloud rows use the source file URI plus the id.
		 */
		public Uri uri;
		/**
		 * For music rows this holds 100000 times the album id plus the song id, as
		 * setLocalViewItem builds it, and DecodeBitmapThread passes it to
		 * Utils.getMusicMiniThumbnail.
		 */
		public long songID;

		public ImageView iconVolumeG;
		public ImageView playIcon;
		/**
		 * For favourite and recent rows, changeMenuState treats only the value 1 as a file that
		 * still exists.
		 */
		public int fIsExists;
		/**
		 * fType and fName name the storage of a favourite or recent file. Utils.getCurrentItem
		 * maps them back to a SpinnerListItem.
		 */
		public String fType;
		public String fName;
		/**
		 * The file id inside that storage, which differs from fileID, the id of the favourite or
		 * recent row.
		 */
		public long fID;
		public int fFormat;
	}

	// The attached activity, seen as a FragmentListener. onItemSelectedChange reports selected and
	// total counts to it, and onDetach sets it back to null.
	protected FragmentListener countListener;

	/**
	 * 1 - Image, 2 - Video, 3 - Audio, 5 - APK (4 is the document tab, which is not a
	 * CustomFragment); anything else is treated as Image
	 */
	protected int m_iFragmentType=0;

	// True while the user is picking items. It makes a tap toggle the item instead of opening it,
	// and it lets bound rows show their check state. It is set together with menu state 1 and
	// cleared when the selection ends.
	protected boolean bMultiSelectMode;

	// Both views are inflated once. Only the one in mCustView is visible and has the adapter.
	protected GridView mGridView;
	protected ListView mListView;
	// The visible one of the two views. switchViewMode swaps it, then binds the adapter, the
	// listeners and the context menu to the new one.
	protected AbsListView mCustView;
	// 1 means grid and 0 means list. initCustValues loads it from the preferences under
	// m_strViewModeKey, and switchViewMode saves it back.
	protected int mViewMode = 1;

	// Created in onCreate, after mActivity is known, and used only for local queries.
	private QueryHandler mQueryHandler;
	// Static, so every instance shares it. initCustValues sets it by type (34 image, 36 video, 35
	// audio, 37 APK), and startQuery cancels and starts local queries under its current value.
	public static int QUERY_TOKEN = 34;
	// The file behind the row whose context menu is open. onMyLocalContextItemSelected sets it
	// before running the action, using the path for APK rows and a provider lookup for other rows.
	private File mContextFile = new File("");
	// Created in onAttach with mCustomObserverHandler. initCustValues moves its registration, and
	// onDestroy removes it.
	protected MediaContentObserver mCustomContentObserver;
	// The running selection check, if any. startQuery and onDetach cancel it.
	protected CheckItemTask mCheckItemTask;

	//imageView
	private int m_iSortType = 2;
	// Preference keys for the sort type and the view mode of this tab. initCustValues picks the
	// pair by fragment type, so each media tab keeps its own settings.
	private String m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";
	protected String m_strViewModeKey = "FRAGMENT_IMAGE_VIEWMODE_KEY";
	// Column names for the current source, all set by initCustValues: media store names for local
	// tabs, and fixed names for TYPE_CLOUD and for the other sources. Every projection, selection,
	// sort and cursor read in this class goes through these fields.
	protected String m_strQuery_ID;
	protected String m_strQuery_DATA;
	protected String m_strQuery_DISPLAY_NAME;
	protected String m_strQuery_SIZE;
	// Only the APK branch of initCustValues sets this. startQuery projects it for type 5, and
	// matrixCursorFromCursor reads it.
	private String m_strQuery_PATH;
	protected String m_strQuery_MIME_TYPE;
	protected String m_strQuery_MODIFY_DATE;
	// The table queried for this tab and source. CheckItemTask, the content observer and the row
	// URIs all build on it.
	protected Uri m_uriQuery_URI;
	private String m_strQuery_ALBUM_ID;
	// The search clause, empty when no search is active. It is static, so every CustomFragment
	// shares it, and it is saved and restored with the instance state. Menu state 2,
	// setStorageSource and doCancel all test whether it is empty.
	protected static String strWhere = "";
	// ORDER BY text built from the sort type. For example, sort type 2 on the photo tab gives
	// "date_modified DESC".
	private String strOrder = "";
	// Root filter rebuilt by setStorageSource before each local query. It is empty or unchanged
	// for non-local sources, which do not use it.
	protected String strStorageSrc = "";
	// 0: normal, 1: multi-select, 2: search result
    // 0: normal, 1: all items selected, 2: searching
	protected static int mOptionMenuState = 0;	// 0: normal menu, 1: selection menu, 2: search menu

	// CustomAdapter
	private CustomAdapter mAdapter;
	// Holder of the row whose context menu was used last. Message 4099 deletes this row on the
	// cloud when nothing is selected.
	private ViewHolder mCurHolder = null;//longclick select
	private static final int REQUEST_CODE_RINGTONE_PICK_CONTACT = 0;
	private static final int REQUEST_CODE_PICK_PATH = 1 ;

	// Set in onAttach. initCustValues reads it without a null check, so it must already be set
	// when initCustValues runs.
	protected SharedPreferences mSharedPFS = null;

	// Last scroll state reported by the view. Thumbnail decoding, getView's decode start and
	// updateCloudThumbnail act only while it is 0 (idle).
	protected int m_iMyViewState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

	// Built once in onCreate by initWaitDialog. Cloud delete and share link requests show it, and
	// their replies close it.
	private ProgressDialog mFileLoaderPrgDialog;

	// The application object, set in onAttach and cleared in onDetach. startLocalApkScan and the
	// APK progress bar check test it for null.
	protected FileManagerApp mAP = null;

	// Id of the newest stoppable decode task. For example, a scroll task takes id 5 and a later
	// scroll task takes id 6. The first task then sees 6, which differs from its own 5, and stops
	// at its next item. It is volatile so the worker threads see the change at once.
	protected volatile long mGlobalTaskID = 0;
	
	// Row count of the last local query. When the count changes, onQueryComplete starts the
	// selection check. The count is saved and restored with the instance state.
	protected int m_iMyItemsCount = 0;
	
	// Source kind of this tab, set from the spinner item by initCustValues or setDataSourceType.
	// startQuery runs only when it equals the current spinner item type.
	protected StorageType mDataSourceType = StorageType.TYPE_LOCAL;
	 
	// Created in onCreateView, so context and paste actions that use it need the view to exist.
	protected FileOperator mFileOperator;
	
	// Cursor behind the adapter. It is replaced through changeCursor, closed by clearCursorAdapter
	// and onDetach, and read by position when rows are bound.
	protected Cursor mCursor;
	
	// Shown while loading. Completed local and cloud loads hide it, except that an APK load keeps
	// it while a scan is still needed.
	private ProgressBar myPrgBar;

	// App id of the current cloud storage. setCloudViewItem copies it into each row.
	private String mAppID = "";
	// mOldTime and mOldView hold the last tap, so that a quick second tap on the same row is
	// ignored.
	private long mOldTime = 0;
	private View mOldView = null;
	// Default copy state
	private CopyState mCopyState = CopyState.NORMAL;

	// Fetched in onCreate for the attached activity.
	private EasyTracker easyTracker = null;
	// Name of the last statistics event. It is paired with fiheventid.
	protected String EventID = null;
	// for statistics
    // Page names indexed by m_iFragmentType, so the type must stay in the range 0 to 5.
	protected String[] CustomType = {
	    "file_list_all_view",
	    "file_list_photo_view",
	    "file_list_video_view",
	    "file_list_audio_view",
	    "file_list_doc_view",
	    "file_list_apk_view" };
	// Created on the first refused delete on removable storage and shown again on later refusals.
	private Toast mNoPermissionToast = null;
	
	// Self reference, set in onCreate and cleared in onDestroy.
	CustomFragment sActivity ;
	// Size and date bounds of the last search. A size of -1 means there is no bound, and an empty
	// date means there is no bound.
	private long startsize ;
	private long endsize ;
	private String startdate = "";
	private String enddate = "";
	// Hidden-file clause appended to local non-APK queries. It is empty when hidden files are
	// shown.
	protected String strShowHide = "";
	// The show-hidden preference read with strShowHide. onQueryComplete also uses it to decide
	// whether APK rows are filtered in memory.
	protected boolean mIsShowHide = false ;

	// Messages act only while this fragment is the top view of the FileManagerMain activity. A message
	// that arrives otherwise is dropped and never retried.
	private Handler mCustomObserverHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			FileManagerMain fileManager = (FileManagerMain) getActivity();
			if (fileManager != null && fileManager.isFragmentTopView(CustomFragment.this)) {
				super.handleMessage(msg);
				// Only two messages do anything here. 8704 schedules a reload, and 2201 is that
				// reload.
				switch (msg.what) {
				case 2201:
					if (getActivity() != null) {
						resetLoader();
					}
					break;
				case 8704:
					// Coalesce bursts of content changes into one reload
					removeMessages(2201);
					// Any pending reload is removed and a new one is scheduled 1000 ms later.
					// Messages at 0, 300 and 700 ms therefore give a single reload at 1700 ms.
					sendEmptyMessageDelayed(2201, 1000);
					break;
				default:
					break;
				}
			}
		}
	};

	// msg.what is the index picked in SortDialog: 0 name, 1 size, 2 date, 3 type. setSortType
	// stores it and reloads, and then the choice is reported to statistics.
	private Handler mSortHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			setSortType(msg.what);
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
			default:
				break;
			}
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
		}
	};

	// Runs on the UI thread the results of cloud, delete, download, upload and paste work started
	// by this class and by the dialogs it hands the handler to. Most cases leave multi-select
	// mode, clear the selection and set the menu back to 0, or to 2 while a search clause is set.
	// Some cases also close dialogs and reload.
	private Handler mUpdateContentHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 7 ends a cloud paste, and doCloudPaste sends it whether the request worked or not.
			case 7:
				ScoringMech.finishTask(0, 1);
				doCancel();
				break;
			// 4097 follows a cloud delete or move. handleCloudAgentResponese, doCloudDelete on a
			// failed call and doMoveAsync2 send it. Besides resetting the selection, it closes the
			// wait dialog and reloads.
			case 4097:
				bMultiSelectMode = false;
				clearSelectedList();
				mAdapter.notifyDataSetChanged();
				if (TextUtils.isEmpty(strWhere)) {
					mOptionMenuState = 0;
				} else {
					mOptionMenuState = 2;
				}
				dissmissWaitDialog();
				if (getActivity() != null) {
					getActivity().invalidateOptionsMenu();
					startQuery();
				}
				onItemSelectedChange();
				ScoringMech.finishTask(0, 1);
				break;
			// 4098 and 4100 only reset the selection and the menu, without any reload.
			case 4098:
			case 4100:
				bMultiSelectMode = false;
				clearSelectedList();
				mAdapter.notifyDataSetChanged();
				if (strWhere != null && TextUtils.isEmpty(strWhere)) {
					mOptionMenuState = 0;
				} else {
					mOptionMenuState = 2;
				}
				if (getActivity() != null) {
					getActivity().invalidateOptionsMenu();
				}
				break;
			// 4099 deletes on the cloud either the selected ids or, when nothing is selected, the
			// long-pressed row. The selection is copied first because doCloudDelete reads the ids
			// while the live list may change.
			case 4099:
				if (isSelectedListEmpty() && mCurHolder != null) {
					ArrayList<Long> IDs = new ArrayList<Long>();
					IDs.add(Long.valueOf(mCurHolder.fileID));
					doCloudDelete(IDs);
				} else {
					ArrayList<Long> IDs = new ArrayList<Long>(getSelectedList());
					doCloudDelete(IDs);
				}
				onItemSelectedChange();
				break;
			// 4102 reloads after a cloud listing reply or a successful cloud move.
			case 4102:
				if (getActivity() != null) {
					startQuery();
				}
				break;
			// 4103 resets the selection and the menu like 4098.
			case 4103:
				bMultiSelectMode = false;
				clearSelectedList();
				mAdapter.notifyDataSetChanged();
				if (strWhere != null && TextUtils.isEmpty(strWhere)) {
					mOptionMenuState = 0;
				} else {
					mOptionMenuState = 2;
				}
				if (getActivity() != null) {
					getActivity().invalidateOptionsMenu();
				}
				break;
			// 4104 follows doDownloadAsync, whatever its result. It closes the activity's loader
			// dialog, reloads and finishes the scoring task.
			case 4104:
				bMultiSelectMode = false;
				clearSelectedList();
				mAdapter.notifyDataSetChanged();
				if (strWhere != null && TextUtils.isEmpty(strWhere)) {
					mOptionMenuState = 0;
				} else {
					mOptionMenuState = 2;
				}
				if (getActivity() != null) {
					((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
					getActivity().invalidateOptionsMenu();
					startQuery();
				}
				ScoringMech.finishTask(0, 1);
				break;
			// 4105 follows doUploadAsync in the same way as 4104.
			case 4105:
				bMultiSelectMode = false;
				clearSelectedList();
				mAdapter.notifyDataSetChanged();
				if (strWhere != null && TextUtils.isEmpty(strWhere)) {
					mOptionMenuState = 0;
				} else {
					mOptionMenuState = 2;
				}
				if (getActivity() != null) {
					((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
					getActivity().invalidateOptionsMenu();
					startQuery();
				}
				ScoringMech.finishTask(0, 1);
				break;
			// 8192 comes from the sign-out confirmation dialog built in showSignoutAlertDlg.
			case 8192:
				doSignOut();
				break;
			// arg1 carries a storage id. Only the value 5 opens the path picker, with fetch type
			// 32 and option 3, and any other value does nothing.
			case 8448:
				int storageId = msg.arg1;
				switch (storageId) {
				case 5:
					selectPath(32, 3);
					return;
				default:
					return;
				}
			// 8707 and 8708 come from handleCloudAgentResponese when a cloud move fails or
			// succeeds.
			case 8707:
				Toast.makeText(mActivity, R.string.fih_file_browser_move_fail, Toast.LENGTH_SHORT).show();
				break;
			case 8708:
				Toast.makeText(mActivity, R.string.fih_file_browser_move_success, Toast.LENGTH_SHORT).show();
				break;
			// 8709 follows a successful upload request in doCloudPaste.
			case 8709:
				Toast.makeText(mActivity, R.string.fih_file_browser_copy_upload, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};
	
	// The cloud set-as chooser while it is open, kept so that losing every network can close it.
	Dialog chooser_cloud = null;
	
	// Returns as soon as any network reports CONNECTED. Only when none does is an open chooser
	// closed, with a no-network toast. A null ConnectivityManager counts as no network.
	private BroadcastReceiver NetWorkChangeBroadcastReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(null != cm){
                NetworkInfo[] infos = cm.getAllNetworkInfo();
                for (int i = 0; i < infos.length; i++) {
                    NetworkInfo.State state = infos[i].getState();
                    if(NetworkInfo.State.CONNECTED == state){
                        return;
                    }
                }
            }
            
            if(chooser_cloud != null && chooser_cloud.isShowing()){
                chooser_cloud.dismiss();
                ToastUtil.showToast(getActivity(), R.string.no_network_connection);
            }
        }
    };
	
	// Registered only in registerApkScanerReceiver, and only for type 5.
	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			// The APK list reloads on this broadcast only for fragment type 5 showing local
			// storage.
			if (m_iFragmentType == 5 && mDataSourceType == StorageType.TYPE_LOCAL){
				startQuery();
			}
		}
		
	};
	
	// A scan request broadcast. startLocalApkScan starts the scanner service only when the
	// application reports that a scan is needed.
	private BroadcastReceiver myScanBroadcastReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
		    startLocalApkScan();
		}
	};
	
	// Any mount, unmount, removal, eject or media scanner change reloads the list, because files
	// under the storage root may have appeared or gone.
	private BroadcastReceiver mSDcardMonitor = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			startQuery();
		}
		
	};
	
	// Reacts when the storage selection changes. A position from the extras is used only when it
	// lies between 0 and SpinnerList.getCount() - 1. Otherwise, or without extras, the current
	// selection is taken. For example, position 7 with 5 items falls back to the current
	// selection.
	private BroadcastReceiver mDataSourceMonitor = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (getActivity() == null){
				if (DEBUG) MyLog.e(TAG, "CustFragment has been destroyed when received DataSource Broadcast!!");
			} else {
				Bundle bundle = intent.getExtras();
				int curPos;
				if (bundle != null){
					curPos = bundle.getInt("SPINNERLIST_CUR_POSITION");
					if ((curPos < 0) || (curPos >= SpinnerList.getCount())) curPos = SpinnerList.getCurrentSelection();
				}
				else curPos = SpinnerList.getCurrentSelection();
				
				final int spinnerPos = curPos;
				// initCustValues runs first because it sets mDataSourceType and the columns, and
				// startQuery compares that type with the spinner's before it queries. The
				// selection and the old cursor are cleared in between, so ids and rows of the
				// previous storage do not show.
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						initCustValues(spinnerPos);
						clearOptionStatusStorageChanged();
						clearCursorAdapter();
						startQuery();
						
    					if (getActivity() != null){
                            ((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
    				        getActivity().invalidateOptionsMenu();
    					}
					}
				});
			}
		}
	};

	// Posted on mUpdateContentHandler by postHandlerCheckItemTask. onDetach removes it from that
	// same handler.
	protected Runnable checkItemRunnable = new Runnable() {

		@Override
		public void run() {
			doCheckItemTask();
		}
	};

	// Selected file ids, unique and in the order they were picked. Every access locks the list
	// itself, because CheckItemTask reads and clears it off the UI thread.
	List<Long> mCheckedItems = new ArrayList<Long>();

	// The checked rows as holders, kept beside mCheckedItems by the subclasses; for favourite and
	// recent rows they carry the storage (fType, fName) and the file id there (fID).
	protected List<ViewHolder> mCheckItemViewHolderList = new ArrayList<ViewHolder>();
	// Reset to false whenever the selection is cleared.
	protected boolean mIsSelectAll = false;
	// Set while a select-all builds mCheckItemViewHolderList off the UI thread.
	protected Thread QueryViewHolderListThread = null;

	// A paste waiting for the answer of the paste mode dialog.
	protected Intent mPasteIntent;
	protected SpinnerListItem mPasteFromSpinner;
	protected SpinnerListItem mPasteToSpinner;
	protected List<Long> mSelectedFileList = new ArrayList<Long>();

	// Favourite and recent lists: query tokens, projection and the columns of their tables.
	protected int QUERY_TOKEN_FAVORITE = 39;
	protected int QUERY_TOKEN_RECENT = 44;
	// Projection of the favourite and recent lists. getHolderFromUri reads the m_strQuery_*
	// columns and the m_Custom_Storage_* columns from it, so it must contain all of them.
	// Otherwise getColumnIndex returns -1 for the missing one.
	protected String[] mQueryColumns;
	protected String m_Custom_Storage_ID;
	protected String m_Custom_Storage_Type;
	protected String m_Custom_Storage_Name;
	protected String m_Custom_Storage_Format;
	protected String m_Custom_Storage_IsExists;
	protected String m_Custom_Storage_Title;

	// doRename sets it to false after a successful rename.
	protected boolean isRenameFolder = true;
	protected String IS_RENAME_FOLDER_KEY = "IS_RENAME_FOLDER_KEY";

	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The tapped position is kept for later actions. The holder is read from the row
			// view's tag, which getGridView and getListView set.
			mSelectedPosition = position;
			ViewHolder holder = (ViewHolder) view.getTag();
			// In multi-select mode a tap toggles the item. Removing the last selected item leaves
			// multi-select mode and resets the menu to state 0, or 2 while a search is active.
			if (bMultiSelectMode) {
				if (isContainInSelectedList(holder.fileID)) {
					removeSelectedItem(holder.fileID);
					if (isSelectedListEmpty()) {
						if (TextUtils.isEmpty(strWhere))
							mOptionMenuState = 0;
						else
							mOptionMenuState = 2;
						bMultiSelectMode = false;
					}
				} else {
					add2SelectedList(holder.fileID);
					mOptionMenuState = 1;
					bMultiSelectMode = true;
				}
				mActivity.invalidateOptionsMenu();
				mAdapter.notifyDataSetChanged();
				onItemSelectedChange();
			} else {
				// The times are refreshed even when a tap is ignored. Taps on one row at 0, 400
				// and 800 ms therefore open it once: the tap at 400 comes 400 ms after the one at
				// 0, and the tap at 800 comes 400 ms after the one at 400.
				long currenttime = System.currentTimeMillis();
				// Ignore a second tap on the same item within 500 ms
				if (mOldView != null && view.equals(mOldView) && currenttime - mOldTime < 500) {
					mOldView = view;
					mOldTime = currenttime;
				} else {
					mOldView = view;
					mOldTime = currenttime;
					// viewItem can throw, for example when the row has no MIME type. Any exception
					// shows the not-available toast instead.
					try {
						viewItem(holder);
					} catch (Exception e) {
						Toast.makeText(getActivity(),
								R.string.fih_file_browser_application_not_available_txt, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};

	private int mSelectedPosition = 0;

	// Outside multi-select mode it returns true, which marks the long press as handled. In
	// multi-select mode it returns false.
	AdapterView.OnItemLongClickListener mOnItemlLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if (DEBUG) MyLog.d(TAG, "onItemLongClick position = " + position);
			return !bMultiSelectMode;
		}
	};

	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The state is stored for the decode tasks and for getView, which check it before they
			// start or continue decoding.
			m_iMyViewState = scrollState;
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// Decoding on idle runs for local sources. For every other source it runs only on
				// the photo and video tabs (types 1 and 2).
				if (mDataSourceType != StorageType.TYPE_LOCAL
						&& (mDataSourceType == StorageType.TYPE_CLOUDAGENT_LAN
						? m_iFragmentType != 1 && m_iFragmentType != 2
						: m_iFragmentType != 1 && m_iFragmentType != 2)) {
					break;
				}
				AbsListView myView = getMyView();
				int iFirst = view.getFirstVisiblePosition();
				int iLast = view.getLastVisiblePosition();
				// Both ends must lie inside the view's count before any children are read.
				if (iFirst >= 0 && iLast >= 0 && iFirst < myView.getCount() && iLast < myView.getCount()) {
					int iMin = iFirst < iLast ? iFirst : iLast;
					int iMax = iFirst < iLast ? iLast : iFirst;
					// Decode thumbnails of the visible items
					ArrayList<ViewHolder> holderList = new ArrayList<ViewHolder>();
					// Child 0 is the first visible row, so i from iMax down to iMin reads children
					// 0 to iMax - iMin in order. With rows 10 to 13 visible, children 0, 1, 2 and
					// 3 are read.
					for (int i = iMax; i >= iMin; i--) {
						View item = myView.getChildAt(iMax - i);
						ViewHolder holder = (ViewHolder) item.getTag();
						if (holder != null) {
							// For TYPE_CLOUDAGENT_SUGARSYNC only rows typed image/jpeg are queued.
							if (mDataSourceType == StorageType.TYPE_CLOUDAGENT_SUGARSYNC) {
								if (!TextUtils.isEmpty(holder.mimeType) && holder.mimeType.equals("image/jpeg")) {
									holderList.add(holder);
								}
							} else {
								holderList.add(holder);
							}
						}
					}
					if (holderList.size() > 0) {
						// true makes this a stoppable task. The next scroll task takes a newer id,
						// and this one then ends at its next item.
						new DecodeBitmapThread(getActivity(), holderList, true)
								.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	// 8726 closes the wait dialog and shows the share dialog with the share text followed by the
	// link. 8727 closes the wait dialog and shows a failure toast.
	private Handler shareLinkHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 8726:
				dissmissWaitDialog();
				String string = getResources().getString(R.string.share_link_toast);
				showShareDialog(string + ((ShareLinkInfo) msg.obj).getShareLink());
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
		
	// Registered on the application context, so the matching unregister must use that same
	// context, as unregNetWorkChangeBroadcastReceiver does.
	private void regNetWorkChangeBroadcastReceiver() {
		final String strNetWorkChange = ConnectivityManager.CONNECTIVITY_ACTION;
		IntentFilter filter = new IntentFilter(strNetWorkChange);
		getActivity().getApplicationContext().registerReceiver(NetWorkChangeBroadcastReceiver, filter);
	}
	
	private void unregNetWorkChangeBroadcastReceiver(){
		getActivity().getApplicationContext().unregisterReceiver(NetWorkChangeBroadcastReceiver);
	}
	
	private void regApkScanStateChangedReceiver(){
		// The register and unregister pairs below act only for fragment type 5, so both calls of a
		// pair must see the same m_iFragmentType. Otherwise unregisterReceiver throws for a
		// receiver that was never registered.
		if (this.m_iFragmentType == 5){
			String strMyScanBrocastAction = "APK_SCANER_BROADCAST_INTENT_START_SCAN";
			IntentFilter filter = new IntentFilter(strMyScanBrocastAction);
			
			mActivity.registerReceiver(myScanBroadcastReceiver, filter);
		}
	}
	
	private void unregApkScanStateChangedReceiver(){
		if (this.m_iFragmentType == 5){
			mActivity.unregisterReceiver(myScanBroadcastReceiver);
		}
	}
	
	// Follows the same type 5 rule as the scan-state pair above, and the unregister in
	// unregisterApkScannerReceiver depends on it.
	private void registerApkScanerReceiver() {
		if (this.m_iFragmentType == 5) {
			String strBroadcastAction = "com.melrolia.filemanager.apkscaner";
			IntentFilter filter = new IntentFilter(strBroadcastAction);
			
			mActivity.registerReceiver(myBroadcastReceiver, filter);
		}
	}
	
	private void unregisterApkScannerReceiver() {
		if (this.m_iFragmentType == 5){
			mActivity.unregisterReceiver(myBroadcastReceiver);
		}
	}

	// The media broadcasts carry a file URI as their data, so the filter needs the "file" scheme
	// for them to match.
	private void registerSdcardReceiver(){
		IntentFilter updateFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		updateFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		updateFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		updateFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		updateFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		updateFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		updateFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		updateFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		updateFilter.addDataScheme("file");
		getActivity().registerReceiver(mSDcardMonitor, updateFilter);
	}
	
	private void unregisterSdcardReceiver(){
		getActivity().unregisterReceiver(mSDcardMonitor);
	}
	
	// Closes and drops the cursor, so the adapter counts 0 rows and draws an empty list until the
	// next query returns.
	protected void clearCursorAdapter(){
		if(mCursor != null){
			mCursor.close();
			mCursor = null;
		}
		if(mAdapter != null) 
			mAdapter.notifyDataSetChanged();
	}
	
	// A local broadcast, so only a SPINNER_ITEM_SELECTED_CHANGE sent inside this app reaches
	// mDataSourceMonitor.
	private void regDataSourceChangedReceiver() {
		IntentFilter filter = new IntentFilter("SPINNER_ITEM_SELECTED_CHANGE");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDataSourceMonitor,filter);
	}

	private void unregDataSourceChangedReceiver() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDataSourceMonitor);
	}
    // initCustValues has already loaded mViewMode in onCreate, so the view shown first matches the
    // saved mode. Both views share one empty view, and only the visible one gets the adapter.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	MyLog.d("CustomFragment", "onCreateView");
    	View view = inflater.inflate(R.layout.gridview, null, false);
    	View empty = view.findViewById(R.id.media_empty_content);

		mGridView = (GridView) view.findViewById(R.id.grid_view);
		mGridView.setEmptyView(empty);
		
		mListView = (ListView)view.findViewById(R.id.list_view);
		mListView.setEmptyView(empty);
		if( mViewMode == 0){
			mGridView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mCustView = mListView;
		}else{
			mGridView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mCustView = mGridView;
		}
		
		myPrgBar = (ProgressBar) view.findViewById(R.id.prgbar);
		ImageView emptyImage = (ImageView) view.findViewById(R.id.media_empty_image);
		TextView emptyText = (TextView) view.findViewById(R.id.media_empty_text);
		// The empty text and image follow the tab type, and unknown types show the photo versions.
		switch(m_iFragmentType){
		case 1:
			emptyImage.setImageResource(R.drawable.no_photos);
			emptyText.setText(R.string.no_photos);
			break;
		case 2:
			emptyImage.setImageResource(R.drawable.no_videos);
			emptyText.setText(R.string.no_videos);
			break;
		case 3:
			emptyImage.setImageResource(R.drawable.no_songs);
			emptyText.setText(R.string.no_audios);
			break;
		case 5:
			emptyImage.setImageResource(R.drawable.no_apks);
            emptyText.setText(R.string.no_applications);
			break;
		default:
			emptyImage.setImageResource(R.drawable.no_photos);
			emptyText.setText(R.string.no_photos);
		}
			
	    mCustView.setAdapter(mAdapter);
	    mCustView.setOnItemClickListener(mOnItemClickListener);
	    mCustView.setOnScrollListener(onScrollListener);
		// The context menu is registered on the visible view only. switchViewMode registers the
		// other view when it is swapped in.
		registerForContextMenu(mCustView);
		// mFileOperator exists only from here on. Paste, share, detail and rename actions use it.
		mFileOperator = new FileOperator(getActivity());
    	
	
		return view;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLog.d("CustomFragment", "onCreate");
		try {
			// initCustValues reads mSharedPFS, which onAttach has already set. An
			// IllegalStateException from the spinner lookup is logged, and the field defaults
			// stay.
			int icurPos = SpinnerList.getCurrentSelection();
	      	initCustValues(icurPos);
		}
		catch (IllegalStateException e) {
      		MyLog.custException("CustomFragment", "", e);
		}
		
		// Restores what onSaveInstanceState wrote, under the same keys.
		if(savedInstanceState != null){
			strWhere = savedInstanceState.getString("SAVED_QUERY");
    		mOptionMenuState = savedInstanceState.getInt("SAVED_OPTION_STATE");
    		m_iMyItemsCount = savedInstanceState.getInt("SAVED_ITEM_COUNT");

    		// The selection comes back only when the saved storage root equals the current one,
    		// because the ids belong to that storage. Otherwise the menu falls back to state 0.
    		if(mOptionMenuState == 1){
    			String savedRoot = savedInstanceState.getString("SAVED_CUR_ROOT");
    			String root = SpinnerList.getCurrentSpinnerItem().root;
				if (!TextUtils.isEmpty(savedRoot)
						&& savedRoot.equals(root)) {
    				bMultiSelectMode = true;
    				long[] tempArray = savedInstanceState.getLongArray("SAVED_CHECK_LIST");
    				ArrayList<Long> tmpList = new ArrayList<Long>();
    			    // The saved primitive array is turned back into a list that replaces the
    			    // selection.
    			    for(int i=0;i<tempArray.length;i++){
    			    	tmpList.add(tempArray[i]);
    			    	}
    			    addList2SelectedList(tmpList);
    			} else {
    				mOptionMenuState = 0;
    			}
    		}
		}
		
		sActivity = this;
		
		// The query handler and the adapter are created before onCreateView binds the adapter to a
		// view.
		mQueryHandler = new QueryHandler(mActivity);
		mAdapter = new CustomAdapter(mActivity);
		// Each registration here is undone in onDestroy. The type 5 pairs rely on m_iFragmentType,
		// which onAttach has already set.
		regApkScanStateChangedReceiver();
		registerApkScanerReceiver();
		registerSdcardReceiver();
		regDataSourceChangedReceiver();
		initWaitDialog();
		regNetWorkChangeBroadcastReceiver();
		easyTracker = EasyTracker.getInstance(mActivity);
		// When the activity was opened as a search result view, the scoring task is finished at
		// once.
		String strAction = getActivity().getIntent().getAction();
		if ("com.melrolia.action.SEARCH_RESULT_VIEW".equals(strAction)) {
			ScoringMech.finishTask(0, 1);
		}
	}
	
	// Saves the search clause, the current storage root, the menu state, the row count and the
	// selected ids. onCreate restores them under the same keys.
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("SAVED_QUERY", strWhere);
		outState.putString("SAVED_CUR_ROOT", SpinnerList.getCurrentSpinnerItem().root);
		outState.putInt("SAVED_OPTION_STATE", mOptionMenuState);
		outState.putInt("SAVED_ITEM_COUNT", m_iMyItemsCount);
		// The selection is copied into a primitive array. For example, ids [12, 40] become {12,
		// 40}.
		long[] tempArray = new long[getSelectedSize()];
		for(int i=0;i<getSelectedSize();i++){
			tempArray[i] = getSelectedItem(i);
		}
		outState.putLongArray("SAVED_CHECK_LIST", tempArray);
	}

    @Override
	public void onPause() {
    	super.onPause();
    	MyLog.d("CustomFragment", "onPause");
	}

    // The local APK tab asks for a scan each time it starts. startLocalApkScan skips it unless the
    // application reports that one is needed.
    @Override
	public void onStart() {
		MyLog.d("CustomFragment", "onStart");
        super.onStart();
		if (mDataSourceType == StorageType.TYPE_LOCAL && m_iFragmentType == 5) {
			startLocalApkScan();
		}
	}

	// mAP is null after onDetach, and then nothing starts.
	protected void startLocalApkScan() {
		if (mAP != null && mAP.isNeedScanApk()) {
			getActivity().startService(new Intent(getActivity(), ApksScaner.class));
		}
	}

	@Override
	public void onStop() {
		MyLog.d("CustomFragment", "onStop");
        super.onStop();
	}

	@Override
	public void onResume() {
        super.onResume();
		MyLog.d("CustomFragment", "onResume");
	}

	// Undoes every registration made in onCreate and removes the content observer. Unregistering a
	// receiver that was never registered throws, so the type 5 tests must match the ones made at
	// registration.
	@Override
	public void onDestroy() {
		unregNetWorkChangeBroadcastReceiver();
		unregApkScanStateChangedReceiver();
		unregisterSdcardReceiver();
		unregDataSourceChangedReceiver();
    	sActivity = null;
    	unregisterApkScannerReceiver();
    	mActivity.getContentResolver().unregisterContentObserver(mCustomContentObserver);
		super.onDestroy();
	}

	// Runs before onCreate. It fixes the type and the index from the arguments, which stay 0
	// without arguments, and the preferences that initCustValues needs.
	@Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
		mAP = (FileManagerApp) activity.getApplication();
        Bundle bundle = this.getArguments();
        if(bundle != null){
        	mFragmentIndex = bundle.getInt("FRAGMENT_INDEX_KEY");
        	m_iFragmentType = bundle.getInt("FRAGMENT_TYPE_KEY");
        }
        MyLog.d("CustomFragment", "FragmentType: [" + m_iFragmentType + "]");
        // The observer posts to mCustomObserverHandler, which reloads only while this fragment is
        // the top view.
        mCustomContentObserver = new MediaContentObserver(mCustomObserverHandler);
		mSharedPFS = PreferenceManager.getDefaultSharedPreferences(mActivity);
		
		// Every type reports the attach in the same way.
		switch(m_iFragmentType){
		case 1:
			 ((FragmentListener) activity).onFragmentAttach(this, mFragmentIndex);
			 break;		 
		case 2:
			 ((FragmentListener) activity).onFragmentAttach(this, mFragmentIndex);
			 break;
		case 3:
			((FragmentListener) activity).onFragmentAttach(this, mFragmentIndex);
			break;
		case 5:
			((FragmentListener) activity).onFragmentAttach(this, mFragmentIndex);
			break;
		default:
			 ((FragmentListener) activity).onFragmentAttach(this, mFragmentIndex);
			 break;
		}
		countListener = (FragmentListener)activity;
		MyLog.d("CustomFragment", "onAttach");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		MyLog.d("CustomFragment", "onDetach");
		// The pending check is removed from the handler it was posted on, and a running check task
		// is cancelled, so neither acts after the detach.
		mUpdateContentHandler.removeCallbacks(checkItemRunnable);
		if(mCheckItemTask != null){
			mCheckItemTask.cancel(true);
			mCheckItemTask = null; 
		}
		// With mAP null, startLocalApkScan and the APK progress bar test do nothing from here on.
		mAP = null;
		// The cursor is closed here because the adapter will not replace it again.
		if(mCursor != null){
			mCursor.close();
			mCursor = null;
		}
		switch(m_iFragmentType){
		case 1:
			((FragmentListener) getActivity()).onFragmentDetach(this, mFragmentIndex);
			break;		
		case 2:
			((FragmentListener) getActivity()).onFragmentDetach(this, mFragmentIndex);
			break;
		case 3:
			((FragmentListener) getActivity()).onFragmentDetach(this, mFragmentIndex);
			break;
		case 5:
			((FragmentListener) getActivity()).onFragmentDetach(this, mFragmentIndex);
			break;
		default:
			((FragmentListener) getActivity()).onFragmentDetach(this, mFragmentIndex);
			break;
		}
		countListener = null;
	}
	
	@Override 
	public void onDestroyView(){
		super.onDestroyView();
		MyLog.d("CustomFragment", "onDestroyView");
	}

	// Escapes text for a LIKE clause that uses backslash as the escape character. The characters
	// %, _, ! and backslash get a backslash in front, and a single quote is doubled. For example,
	// 50%_o'k becomes 50\%\_o''k.
	public String strQueryFilter(String strQuery){
		StringBuilder convertQuery = new StringBuilder();
		char filter;
		
		for (int i = 0; i < strQuery.length(); i++){
			filter = strQuery.charAt(i);
			if(filter == '%' || filter == '_' || filter == '!' || filter == '\\'){
				convertQuery = convertQuery.append("\\" + filter);
			}
			else if(filter == '\''){
				convertQuery = convertQuery.append("'" + filter);
			}
			else{
				convertQuery = convertQuery.append(filter);
			}
		}
		
		return convertQuery.toString();
	}
	// Reads the search bounds from the bundle and, when strQuery is not empty, builds the shared
	// search clause from the name pattern and the bounds.
	public void DoSearch(String strQuery, Bundle bundle) {
		startdate = bundle.getString("startdate");
		enddate = bundle.getString("enddate");
		// -1 marks a missing size bound.
		startsize = bundle.getLong("startsize", -1);
		endsize = bundle.getLong("endsize", -1);
		if (!TextUtils.isEmpty(strQuery)) {
			String MODIFY_DATE = m_strQuery_MODIFY_DATE;
			String SIZE = m_strQuery_SIZE;
			// For local photo, video and music searches, each date bound loses its last three
			// characters. For example, 1400000000123 becomes 1400000000. The media store date
			// columns count seconds.
			if ((m_iFragmentType == 1
					|| m_iFragmentType == 3
					|| m_iFragmentType == 2)
					&& SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_LOCAL) {
				if (!TextUtils.isEmpty(startdate)) {
					startdate = startdate.substring(0, startdate.length() - 3);
				}
				if (!TextUtils.isEmpty(enddate)) {
					enddate = enddate.substring(0, enddate.length() - 3);
				}
			}
			// For example, a search for "cat" with an end date of 1400000000 on the photo tab
			// gives: _display_name LIKE '%cat%' escape '\' and date_modified <= 1400000000.
			StringBuilder countQuery = new StringBuilder();
			countQuery.append(m_strQuery_DISPLAY_NAME).append(" LIKE '%")
					.append(strQueryFilter(strQuery)).append("%' escape '\\'");
			if (!TextUtils.isEmpty(startdate)) {
				appendDateBound(countQuery, MODIFY_DATE, " >= ", startdate);
			}
			if (!TextUtils.isEmpty(enddate)) {
				appendDateBound(countQuery, MODIFY_DATE, " <= ", enddate);
			}
			// Size bounds are appended as plain numbers, and each one is skipped when it is -1.
			if (startsize != -1) {
				countQuery.append(" and ").append(SIZE).append(" >= ")
						.append(startsize);
			}
			if (endsize != -1) {
				countQuery.append(" and ").append(SIZE).append(" <= ")
						.append(endsize);
			}
			strWhere = countQuery.toString();
		}
		// The reload and the switch to menu state 2 happen even when strQuery is empty, and in
		// that case the previous clause stays.
		resetLoader();
		mOptionMenuState = 2;
		getActivity().invalidateOptionsMenu();
		mAdapter.notifyDataSetChanged();
	}

	// Surrounding spaces are trimmed first. A value that does not parse as a whole number, such as
	// 2014-01-01, leaves the bound out and is logged.
	private static void appendDateBound(StringBuilder query, String column, String op, String value) {
		try {
			long date = Long.parseLong(value.trim());
			query.append(" and ").append(column).append(op).append(date);
		} catch (NumberFormatException e) {
			MyLog.d("CustomFragment", "Invalid date bound: " + value);
		}
	}

	private void resetLoader(){
		startQuery();
	}

	// Unregisters before registering, so changing the storage never leaves two registrations of
	// the observer. Local tabs watch the media URI, or the APK provider on the APK tab.
	// TYPE_CLOUDAGENT_BAIDU and TYPE_CLOUDAGENT_SUGARSYNC watch their content URI, and other
	// sources are not watched.
	private void initCustContentObserver() {
		if (mCustomContentObserver != null && mActivity != null) {

			mActivity.getContentResolver().unregisterContentObserver(
					mCustomContentObserver);
			if (mDataSourceType == StorageType.TYPE_LOCAL) {
				if (m_iFragmentType == 5) {
					Uri monitorUri = ApksProvider.getContentUri();
					mActivity.getContentResolver().registerContentObserver(monitorUri, true, mCustomContentObserver);
				} else {
					mActivity.getContentResolver().registerContentObserver(
							m_uriQuery_URI, true, mCustomContentObserver);
				}
			} else {
				if (mDataSourceType == StorageType.TYPE_CLOUDAGENT_BAIDU) {
					mActivity.getContentResolver().registerContentObserver(
							m_uriQuery_URI, true, mCustomContentObserver);
				} else if (mDataSourceType == StorageType.TYPE_CLOUDAGENT_SUGARSYNC) {
					mActivity.getContentResolver().registerContentObserver(
							m_uriQuery_URI, true, mCustomContentObserver);
				}
			}
		}
	}

	// Maps the storage at iCurSpinnerPos to this tab's URI, columns and query token. It then reads
	// this tab's sort type and view mode, builds strOrder, and finally moves the content observer
	// to the new URI. mSharedPFS must be set, so it can only run after onAttach.
	protected void initCustValues(int iCurSpinnerPos) {
		final SpinnerListItem item = SpinnerList.getSpinnerListItem(iCurSpinnerPos);
		mDataSourceType = item.type;
		mCurSpinnerListItem = item;
		if (item.type == StorageType.TYPE_LOCAL) {
			switch (m_iFragmentType) {
			case 1:
				m_uriQuery_URI = Images.Media.EXTERNAL_CONTENT_URI;
				m_strQuery_ID = BaseColumns._ID;
				m_strQuery_DISPLAY_NAME = Images.Media.DISPLAY_NAME;
				m_strQuery_MIME_TYPE = FileColumns.MIME_TYPE;
				m_strQuery_DATA = Images.Media.DATA;
				m_strQuery_SIZE = Images.Media.SIZE;
				m_strQuery_MODIFY_DATE = Images.Media.DATE_MODIFIED;
				QUERY_TOKEN = 34;
				break;
			case 2:
				m_uriQuery_URI = Video.Media.EXTERNAL_CONTENT_URI;
				m_strQuery_ID = BaseColumns._ID;
				m_strQuery_DISPLAY_NAME = Video.Media.DISPLAY_NAME;
				m_strQuery_MIME_TYPE = FileColumns.MIME_TYPE;
				m_strQuery_DATA = Video.Media.DATA;
				m_strQuery_SIZE = Video.Media.SIZE;
				m_strQuery_MODIFY_DATE = Video.Media.DATE_MODIFIED;
				QUERY_TOKEN = 36;
				break;
			case 3:
				m_uriQuery_URI = Audio.Media.EXTERNAL_CONTENT_URI;
				m_strQuery_ID = BaseColumns._ID;
				m_strQuery_DISPLAY_NAME = Audio.Media.DISPLAY_NAME;
				m_strQuery_MIME_TYPE = FileColumns.MIME_TYPE;
				m_strQuery_ALBUM_ID = Audio.Media.ALBUM_ID;
				m_strQuery_DATA = Audio.Media.DATA;
				m_strQuery_SIZE = Audio.Media.SIZE;
				m_strQuery_MODIFY_DATE = Audio.Media.DATE_MODIFIED;
				QUERY_TOKEN = 35;
				break;
			// The APK table has no MIME type or data column. Its rows carry a path, which
			// startQuery projects and matrixCursorFromCursor reads.
			case 5:
				m_uriQuery_URI = ApksProvider.getContentUri();
				m_strQuery_ID = "_id";
				m_strQuery_DISPLAY_NAME = "name";
				m_strQuery_PATH = "path";
				m_strQuery_SIZE = "size";
				m_strQuery_MODIFY_DATE = "modify";
				QUERY_TOKEN = 37;
				break;
			default:
				m_uriQuery_URI = Images.Media.EXTERNAL_CONTENT_URI;
				m_strQuery_ID = BaseColumns._ID;
				m_strQuery_DISPLAY_NAME = Images.Media.DISPLAY_NAME;
				m_strQuery_MIME_TYPE = FileColumns.MIME_TYPE;
				m_strQuery_DATA = Images.Media.DATA;
				m_strQuery_SIZE = Images.Media.SIZE;
				m_strQuery_MODIFY_DATE = Images.Media.DATE_MODIFIED;
				QUERY_TOKEN = 34;
				break;
			}
		} else if (item.type == StorageType.TYPE_CLOUD) {
			m_strQuery_ID = BaseColumns._ID;
			
			m_strQuery_DATA = "_data";
			
			m_strQuery_DISPLAY_NAME = "_display_name";
			
			m_strQuery_MIME_TYPE = "mime_type";
			
			m_strQuery_SIZE = "_size";
			
			m_strQuery_MODIFY_DATE = "date_modified";
			
			m_uriQuery_URI = item.cloudAccountInfo.getFileUri();
			
			mAppID = item.appid;
		} else {
			m_strQuery_ID = BaseColumns._ID;

			m_strQuery_DATA = "fullPath";

			m_strQuery_DISPLAY_NAME = "DisplayName";

			m_strQuery_MIME_TYPE = "MediaType";
			
			m_strQuery_SIZE = "Size";
			
			m_strQuery_MODIFY_DATE = "LastModified";
			
			if (item.type == StorageType.TYPE_CLOUDAGENT_BAIDU) {
				m_uriQuery_URI = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI;
			} else {
				m_uriQuery_URI = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI;
			}
			mAppID = SpinnerList.getCurrentSpinnerItem().appid;
		}

		switch (m_iFragmentType) {
		case 1:
			m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";
			m_strViewModeKey = "FRAGMENT_IMAGE_VIEWMODE_KEY";
			break;
		case 2:
			m_strSortPrefsKey = "FRAGMENT_VIDEO_SORT_PREFS_KEY";
			m_strViewModeKey = "FRAGMENT_VIDEO_VIEWMODE_KEY";
			break;
		case 3:
			m_strSortPrefsKey = "FRAGMENT_AUDIO_SORT_PREFS_KEY";
			m_strViewModeKey = "FRAGMENT_AUDIO_VIEWMODE_KEY";
			break;
		case 5:
			m_strSortPrefsKey = "FRAGMENT_APK_SORT_PREFS_KEY";
			m_strViewModeKey = "FRAGMENT_APK_VIEWMODE_KEY";
			break;
		default:
			m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";
			m_strViewModeKey = "FRAGMENT_IMAGE_VIEWMODE_KEY";
			break;
		}

		// Get Sort Type
		m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey,
				2);
		// Missing preferences give sort type 2 (date, newest first) and view mode 1 (grid).
		mViewMode = mSharedPFS.getInt(m_strViewModeKey,
				1);

		// 0 - name, 1 - size, 2 - date, 3 - type
		switch (m_iSortType) {
		case 0:
			strOrder = m_strQuery_DISPLAY_NAME + " ASC";
			break;
		case 1:
			strOrder = m_strQuery_SIZE + " ASC";
			break;
		// For example, a stored 2 on the music tab gives "date_modified DESC".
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
		// The observer follows the URI chosen above.
		initCustContentObserver();
	}

	
	/**
     * Lists the cloud items of this fragment's file type from the database
     * and hands them to the adapter on the UI thread.
     */
    private void listCloudDataFromDB() {
        // Runs the cloud query on the calling thread and hands the cursor to the adapter on the UI
        // thread. LoadCloudDataTask performs the same query, but it returns null for unmapped
        // types instead of throwing.
        if (mDataSourceType != StorageType.TYPE_LOCAL && getActivity() != null) {
        	final int filter_type;
            switch (m_iFragmentType) {
            case 1:
                filter_type = 1;
                break;
            case 2:
                filter_type = 2;
                break;
            case 3:
                filter_type = 3;
                break;
            // The APK tab maps to cloud filter 4, the same mapping that LoadCloudDataTask and
            // onCreateContextMenu use.
            case 5:
                filter_type = 4;
                break;
            default:
                // Only fragment types 1, 2, 3 and 5 map to a cloud filter; any other type throws.
                throw new InvalidParameterException();
            }
            final String[] projection = new String[] {
                    m_strQuery_ID,
                    m_strQuery_DATA,
                    m_strQuery_DISPLAY_NAME,
                    m_strQuery_MIME_TYPE, 
                    m_strQuery_SIZE, 
                    m_strQuery_MODIFY_DATE
            };
            final Cursor cursor = CloudClient.ListMimeTypeFilterfromDBCursor(getActivity(), m_uriQuery_URI, filter_type, strWhere, strOrder
                    , projection, m_strQuery_MIME_TYPE, m_strQuery_DISPLAY_NAME);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // the state may have changed before this runs, so check again
                    if (mDataSourceType != StorageType.TYPE_LOCAL && getActivity() != null) {
                        // changeCursor closes the previous cursor, and the adapter takes ownership
                        // of this one.
                        mAdapter.changeCursor(cursor);
                        
                        if (myPrgBar != null) {
                        	myPrgBar.setVisibility(View.INVISIBLE);
                        }
                       
                    }
                }
            });
        }
    }

    /**
     * doStartQuery
     */
    protected void startQuery() {
        // Only query when the current spinner item matches this data source.
        if (mDataSourceType != SpinnerList.getCurrentSpinnerItemType()) return ;

        // A running selection check would judge the old rows, so it is cancelled. onQueryComplete
        // starts a new check if the row count changes.
        if (mCheckItemTask != null) {
            mCheckItemTask.cancel(true);
            mCheckItemTask = null;
        }
        
        // Both clauses are rebuilt on every query, because the root, strWhere and the show-hidden
        // preference may have changed since the last one.
        setStorageSource();//update strStorageSrc
        doCusShowHideQuery(getActivity());//Show and Hide Function

        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            // Cancelling the token first keeps an older query from completing after this one and
            // replacing its rows.
            mQueryHandler.cancelOperation(QUERY_TOKEN);
			// Type 5 selects a path column and not MIME type or data, and its selection leaves out
			// the show/hide clause.
			if (m_iFragmentType == 5) {
				// For example, with no search and the root /storage/x, the selection is path LIKE
				// '/storage/x/%'. Hidden APKs are removed later in onQueryComplete.
				mQueryHandler
						.startQuery(
								QUERY_TOKEN,
								null,
								m_uriQuery_URI,
								new String[] { m_strQuery_ID,
										m_strQuery_DISPLAY_NAME,
										m_strQuery_PATH }, strWhere
										+ strStorageSrc, null, strOrder);
			} else if (m_iFragmentType == 3) {
				// Music also projects the album id, from which setLocalViewItem builds the
				// thumbnail key.
				mQueryHandler.startQuery(QUERY_TOKEN, null, 
					m_uriQuery_URI,
					new String[] {
							m_strQuery_ID, m_strQuery_ALBUM_ID,
							m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE, m_strQuery_DATA}, 
					strWhere + strStorageSrc + strShowHide, null, strOrder);
			} else {
				// For example, with no search and hidden files off, the selection reads _data LIKE
				// '/storage/x/%'AND _display_name NOT LIKE '.%'.
				mQueryHandler.startQuery(
						QUERY_TOKEN, null, m_uriQuery_URI,
						new String[] {
								m_strQuery_ID,
								m_strQuery_DISPLAY_NAME,
								m_strQuery_MIME_TYPE, m_strQuery_DATA }, 
						strWhere + strStorageSrc + strShowHide,
						null, strOrder);
			}
        } else {
        	// Cloud loads run one at a time on the serial executor.
        	new LoadCloudDataTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * To get count of the file list item
     * @return the number of rows in the cursor, 0 if none.
     */
    public int getCusCount() {
        // A closed or missing cursor counts as 0 rows.
        return mCursor != null && !mCursor.isClosed() ? mCursor.getCount() : 0;
    }

	// With nothing selected there is nothing to check. Otherwise the check runs 200 ms later
	// through checkItemRunnable, which onDetach can still remove.
	private void postHandlerCheckItemTask() {
		if (isSelectedListEmpty())
			return;
		mUpdateContentHandler.postDelayed(checkItemRunnable, 200);
	}

	private void doCheckItemTask() {
		mCheckItemTask = new CheckItemTask();
		mCheckItemTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
	}

    // Request codes used here: 0 contact ringtone, 1 path picker opened by selectPath, 8711 search
    // filter, 8712 and 8713 SD card tree for copy and for delete, 8724 and 8725 the ends of other
    // actions.
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		SpinnerListItem fromSpinnerItem = null;
		SpinnerListItem toSpinnerItem = null;
		List<Long> selectedFileList;
		String appid = null;
		switch (requestCode) {
		case 0: // contact ringtone chosen
				// A NullPointerException while setting the ringtone is ignored, and the scoring
				// task is then left unfinished.
				if (data != null) {
					try {
						FileOperator.setContactRingtone(getActivity(), data,
							true);
						ScoringMech.finishTask(0, 1);	
					} catch (NullPointerException npe) {

					}

				}
				break;
		case 1: // paste folder chosen
			// Any result other than OK cancels the selection that the action had added.
			if (resultCode == Activity.RESULT_OK) {
				appid = data.getStringExtra("FETCH_FOLDER_APPID_KEY");
				fromSpinnerItem = SpinnerList.getCurrentSpinnerItem();
				toSpinnerItem = fromSpinnerItem;
				selectedFileList = getSelectedList();
				
				// openPasteDirectory runs for copy and move before the paste itself is started
				// below.
				if (mCopyState == CopyState.COPY || mCopyState == CopyState.MOVE)
					((FileManagerMain) getActivity()).openPasteDirectory(
							fromSpinnerItem, data, mCopyState, appid);

				// With an app id, the target storage is the spinner item with that id. Items are
				// checked in order, and reaching an item with a null app id before a match ends
				// the paste with a toast. Without a match the target stays the current storage.
				if (!TextUtils.isEmpty(appid)) {
					List<SpinnerListItem> spinnerListItems = SpinnerList
							.getSpinnerListItems();
					for (int i = 0; i < spinnerListItems.size(); i++) {
						if (spinnerListItems.get(i).appid == null) {
							ToastUtil.showToast(getActivity(),
									R.string.fih_file_browser_error_illegal_operation);
							return;
						} else if (spinnerListItems.get(i).appid.equals(appid)) {
							toSpinnerItem = spinnerListItems.get(i);
							break;
						}
					}

				} else {
					// With no app id, the paste stays within the current storage.
					toSpinnerItem = SpinnerList.getCurrentSpinnerItem();
					doNewPaste(data, fromSpinnerItem, toSpinnerItem,
							selectedFileList);
					break;
				}
				
				doNewPaste(data, fromSpinnerItem, toSpinnerItem,
						selectedFileList);

			} else {
				// The picker was cancelled, so the selection added for the action is dropped.
				doCancel();
			}
			break;
		// Only an OK result carrying the search action runs the search, with the keywords and
		// bounds from the extras.
		case 8711: // search
			if (resultCode == Activity.RESULT_OK
					&& Intent.ACTION_SEARCH.equals(data.getAction())) {

				String key = data.getStringExtra("keywords");
				DoSearch(key, data.getExtras());
			}
			break;

            // Accepts only the root of a removable volume. The tree path must end in ':' and must
            // not contain "primary". For example, /tree/1234-ABCD: is stored, while /tree/primary:
            // or /tree/1234-ABCD:DCIM show the request dialog again.
            case 8712: {
                if (resultCode == Activity.RESULT_OK) {
                Uri sdUri_copy = data.getData();
                if (!":".equals(sdUri_copy.getPath().
                            substring(sdUri_copy.getPath().length() - 1)) || sdUri_copy.getPath().contains("primary")) {
                    DeleteDialog dialog = new DeleteDialog();
                    dialog.getSdCardUriDialog(mActivity, this);
                } else {
                    Utils.setSdCardUriPreferences(mActivity, sdUri_copy.toString());
                }
                }
            } break;
            // Uses the same check as 8712. A valid root is stored, and the selected ids are then
            // deleted.
            case 8713: {
                if (resultCode == Activity.RESULT_OK) {
                    Uri sdUri_delete = data.getData();
                    if (!":".equals(sdUri_delete.getPath().
                            substring(sdUri_delete.getPath().length() - 1)) || sdUri_delete.getPath().contains("primary")) {
                        DeleteDialog dialog = new DeleteDialog();
                        dialog.getSdCardUriDialog(mActivity, this, 8713);
                    } else {
                        Utils.setSdCardUriPreferences(mActivity, sdUri_delete.toString());
                        ArrayList<Long> iDsInArrayList = new ArrayList<Long>(getSelectedList());
                        doDelete(iDsInArrayList);
                    }
                }
            } break;
            // 8724 finishes the scoring task and cancels the selection, while 8725 only finishes
            // the scoring task.
            case 8724: {
                ScoringMech.finishTask(0, 1);
                doCancel();
            } break;

            case 8725: {
                ScoringMech.finishTask(0, 1);
            } break;

            default:
            break;
		}
	}

	// Returns "" when the query gives no cursor or no row. A cursor without the data column throws
	// from getColumnIndexOrThrow.
	protected String getAbsolutePathFromUri(Uri uri) {

		String result = "";
		String[] proj = { m_strQuery_DATA };

		ContentResolver cr = getActivity().getContentResolver();
		Cursor cursor = cr.query(uri, proj, null, null, null);

		if (cursor != null) {

			int icolumn_index = cursor.getColumnIndexOrThrow(m_strQuery_DATA);

			if (cursor.moveToFirst()) {

				result = cursor.getString(icolumn_index);
			}
			cursor.close();
		}

		return result;

	}

	// Fills holder from the row at uri, one row of this tab's list for the data source of item. A
	// favourite or recent row also gives the storage of the file (fType, fName), its id there
	// (fID), its format and whether it still exists; uri and mAppID then name the file in that
	// storage, in the media table of fragmentType for a local one. When the row is gone the holder
	// comes back unchanged.
	protected ViewHolder getHolderFromUri(ViewHolder holder, Uri uri, int fragmentType, SpinnerListItem item) {
		// Favourite and recent rows use mQueryColumns. Other sources use the current columns, with
		// the data column as the path.
		boolean isStored = (item.type == StorageType.TYPE_FAVORITE) || (item.type == StorageType.TYPE_RECENT);
		String[] proj = isStored ? mQueryColumns : new String[] { m_strQuery_ID, m_strQuery_DISPLAY_NAME,
				m_strQuery_MIME_TYPE, m_strQuery_DATA, m_strQuery_SIZE, m_strQuery_MODIFY_DATE };
		Cursor cursor = getActivity().getContentResolver().query(uri, proj, null, null, null);
		if (cursor == null) {
			return holder;
		}
		if (cursor.moveToFirst()) {
			holder.fileID = cursor.getLong(cursor.getColumnIndex(m_strQuery_ID));
			holder.strName = cursor.getString(cursor.getColumnIndex(m_strQuery_DISPLAY_NAME));
			holder.mimeType = cursor.getString(cursor.getColumnIndex(m_strQuery_MIME_TYPE));
			holder.strPath = cursor.getString(cursor.getColumnIndex(m_strQuery_DATA));
			holder.size = cursor.getLong(cursor.getColumnIndex(m_strQuery_SIZE));
			holder.strDate = cursor.getString(cursor.getColumnIndex(m_strQuery_MODIFY_DATE));
			holder.uri = uri;
			holder.mAppID = item.appid;
			if (isStored) {
				holder.fID = cursor.getLong(cursor.getColumnIndex(m_Custom_Storage_ID));
				holder.fType = cursor.getString(cursor.getColumnIndex(m_Custom_Storage_Type));
				holder.fName = cursor.getString(cursor.getColumnIndex(m_Custom_Storage_Name));
				holder.fFormat = cursor.getInt(cursor.getColumnIndex(m_Custom_Storage_Format));
				holder.fIsExists = cursor.getInt(cursor.getColumnIndex(m_Custom_Storage_IsExists));
				// Maps the storage named in the row back to a spinner item. If none matches, the
				// holder keeps the favourite or recent row's URI and app id.
				SpinnerListItem storage = Utils.getCurrentItem(holder.fType, holder.fName);
				if (storage != null) {
					holder.mAppID = storage.appid;
					if (storage.type == StorageType.TYPE_LOCAL) {
						Uri mediaUri;
						switch (fragmentType) {
						case 2:
							mediaUri = Video.Media.EXTERNAL_CONTENT_URI;
							break;
						case 3:
							mediaUri = Audio.Media.EXTERNAL_CONTENT_URI;
							break;
						case 5:
							mediaUri = Uri.withAppendedPath(ApksProvider.CONTENT_AUTHORITY_SLASH, "apk");
							break;
						default:
							mediaUri = Images.Media.EXTERNAL_CONTENT_URI;
							break;
						}
						holder.uri = Uri.withAppendedPath(mediaUri, Long.toString(holder.fID));
					} else if (storage.type == StorageType.TYPE_CLOUD) {
						// Cloud files are named by their id under that account's file URI.
						holder.uri = Uri.withAppendedPath(storage.cloudAccountInfo.getFileUri(),
								Long.toString(holder.fID));
					}
				}
			}
		}
		cursor.close();
		return holder;
	}

	// The APK tab's form of getHolderFromUri, which returns a new holder: the APK tab passes the
	// holder of a list row, so only its type, fileID and mAppID are taken and the row's holder is
	// left as it is. A local APK row is read from the APK table by the id at the end of its
	// "apk/<id>" uri, as the provider answers queries on the table only.
	protected ViewHolder getAPKsHolderFromUri(Uri uri, ViewHolder holder, SpinnerListItem item) {
		ViewHolder apkHolder = new ViewHolder();
		apkHolder.type = holder.type;
		apkHolder.fileID = holder.fileID;
		apkHolder.mAppID = holder.mAppID;
		// Cloud APK rows use the shared column layout through getHolderFromUri.
		if (item.type != StorageType.TYPE_LOCAL) {
			return getHolderFromUri(apkHolder, uri, m_iFragmentType, item);
		}
		// For example, apk/17 gives the selection _id = ? with the argument 17.
		Cursor cursor = getActivity().getContentResolver().query(ApksProvider.getContentUri(),
				new String[] { ApksProvider._ID, ApksProvider.NAME, ApksProvider.PATH, ApksProvider.SIZE,
						ApksProvider.MODIFY_DATE },
				ApksProvider._ID + " = ?", new String[] { uri.getLastPathSegment() }, null);
		if (cursor == null) {
			return apkHolder;
		}
		if (cursor.moveToFirst()) {
			// Columns are read by position, in the order of the projection above.
			apkHolder.fileID = cursor.getLong(0);
			apkHolder.strName = cursor.getString(1);
			apkHolder.strPath = cursor.getString(2);
			apkHolder.size = cursor.getLong(3);
			apkHolder.strDate = cursor.getString(4);
			// The APK table has no MIME type column, so the package type is set here.
			apkHolder.mimeType = "application/vnd.android.package-archive";
			apkHolder.uri = uri;
			apkHolder.mAppID = item.appid;
		}
		cursor.close();
		return apkHolder;
	}

	// Offers to remove a favourite whose file no longer exists.
	protected void showRemoveFavoriteDialog(Handler handler, ViewHolder holder) {
		FihFile fihfile = new FihFile();
		fihfile.mName = holder.strName;
		fihfile.mPath = holder.strPath;
		fihfile.mCustFileColumns = new CustFileColumns();
		fihfile.mCustFileColumns.mFavoriteType = holder.fType;
		fihfile.mCustFileColumns.mFavoriteName = holder.fName;
		// The dialog gets the name, the path and the storage of the favourite, and the handler
		// receives its outcome.
		new ShowRemoveFavoriteDialog(getActivity()).showRemoveDialog(handler, fihfile);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// In selection state 1 no items are added, so the menu stays empty.
		if (1 != mOptionMenuState) {
			// MenuHelper numbers the media types as the cloud filter does, with APK as 4.
			MenuHelper.setupContextMenuForFragment(menu, mDataSourceType,
					(m_iFragmentType == 5) ? 4 : m_iFragmentType);

			// Remove the alarm sound entry when setting alarms isn't supported
			if (!((FileManagerApp) mActivity.getApplication()).IsUseSetAlarm()) {
				// Item 6's submenu loses entry 101, the alarm sound action handled in
				// onMyLocalContextItemSelected.
				MenuItem menuItem = menu.findItem(6);
				if (menuItem != null) {
					menuItem.getSubMenu().removeItem(101);
				}
			}
		}
	}

    // True when the package manager knows strPkgName, and false when it throws
    // NameNotFoundException.
    public boolean isPackageExists(String strPkgName) {
        final PackageManager pm = getActivity().getPackageManager();
        boolean bExistPackage = false;

        try {
            pm.getPackageInfo(strPkgName, PackageManager.GET_META_DATA);
            bExistPackage = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return bExistPackage;
    }

	// Parses the package info from an APK file on disk. Returns null when the file cannot be
	// parsed.
	private ApplicationInfo getApplicationInfo(Context context, String apkPath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath,
				PackageManager.GET_ACTIVITIES);

		return (packageInfo != null) ? packageInfo.applicationInfo : null;
	}

	private boolean onMyLocalContextItemSelected(MenuItem item) {
		// Returns false for items of another tab's group, so a menu event that reaches several
		// tabs is handled only by the tab that built it. The groups are 1, 2 and 3, and 4 for the
		// APK tab, matching the number passed to MenuHelper.
		switch (m_iFragmentType) {
        case 1:
            if (item.getGroupId() != 1) {
                return false;
            }
            break;
        case 2:
            if (item.getGroupId() != 2) {
                return false;
            }
            break;
        case 3:
            if (item.getGroupId() != 3) {
                return false;
            }
            break;
        case 5:
            if (item.getGroupId() != 4) {
                return false;
            }
            break;
        default:
            if (item.getGroupId() != 1) {
                return false;
            }
        }

		ViewHolder holder = null;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// holder and mContextFile are set only when the event carries adapter menu info.
		if (info != null) {
			holder = (ViewHolder) info.targetView.getTag();
			mCurHolder = holder;

            // Type 5 rows carry a file path; other rows carry a content URI, so the path is looked
            // up through the provider.
            if (m_iFragmentType == 5) {
                mContextFile = new File(holder.strPath);
            } else {
                mContextFile = new File(getAbsolutePathFromUri(holder.uri));
            }
		}
		switch (item.getItemId()) {
		// Copy adds the row to the selection, so the paste that follows request 1 works on it, and
		// mCopyState tells doNewPaste which operation to run.
		case 0: // copy
			//Statistics 1027
			EventID = "file_copy_button";
			fiheventid = 1027;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			add2SelectedList(mCurHolder.fileID);
			mCopyState = CopyState.COPY;
			selectPath(1, 1); 
			break;
		case 1: // move
			//Statistics 1028
			EventID = "file_move_button";
			fiheventid = 1028;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			add2SelectedList(mCurHolder.fileID);
			mCopyState = CopyState.MOVE;
			selectPath(1, 2); 
			break;
		// Upload needs a network. Without one it returns after a toast and nothing is selected.
		case 9: // upload
			//Statistics 1032
			EventID = "file_upload_button";
			fiheventid = 1032;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			if ( !Utils.isNetworkConnected(getActivity())){
				ToastUtil.showToast(getActivity(), R.string.no_network_connection);
				return true;
			}
			add2SelectedList(mCurHolder.fileID);
			mCopyState = CopyState.UPLOAD;
			((FileManagerMain) getActivity()).selectDataSourceUpload(mUpdateContentHandler);
			break;
		// Removable storage on such a phone is refused with the shared toast. Storage that needs
		// an SD tree URI and has none stored asks for it with request 8713, which deletes the
		// selection on return, so the row is added to the selection first. Otherwise the row is
		// deleted directly.
		case 3: // delete
			//Statistics 1029
			EventID = "file_delete_button";
			fiheventid = 1029;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			List<Long> IDsInSource = new ArrayList<Long>();
			IDsInSource.add(mCurHolder.fileID);

			if (StorageType.TYPE_LOCAL == mDataSourceType) {
                if (FileOperator.getIsFihPhoneAndCarryKitKat() && SpinnerList.getCurrentSpinnerItem().isRemovable) {
                    if (mNoPermissionToast == null) {
                        mNoPermissionToast = Toast.makeText(getActivity(),
                                R.string.fih_file_browser_error_operation_sdcard,
                                Toast.LENGTH_LONG);
                    }
                    mNoPermissionToast.show();
                } else if (FileOperator
                        .getIsNeedSdCardUri(SpinnerList.getCurrentSpinnerItem())) {
                    Utils.getSdCardUriPreferences(mActivity);
                    if (TextUtils.isEmpty(Utils.SDCARD_URI)) {
                        add2SelectedList(mCurHolder.fileID);
                        DeleteDialog dialog = new DeleteDialog();
                        dialog.getSdCardUriDialog(mActivity, this,
                                8713);
                    } else {
                        doDelete(IDsInSource);
                    }
                } else {
                    doDelete(IDsInSource);
                }

            }
			
			break;
		case 8: // share
			//Statistics 1031
			EventID = "file_share_button";
			fiheventid = 1031;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			
			// Shares the file found from the row with the row's MIME type.
			mFileOperator.sendFile(mContextFile, holder.mimeType, this);
			break;
		case 4: // details
			//Statistics 1034
			EventID = "file_details_button";
			fiheventid = 1034;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);

			// Shows details of the file and finishes the scoring task.
			mFileOperator.getDetails(mContextFile, holder.mimeType);
			ScoringMech.finishTask(0, 1);
			break;
		// The playlist chooser gets the file's absolute path.
		case 18: // add to playlist
			//Statistics 1042
			EventID = "file_playlist_button";
			fiheventid = 1042;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			Intent playlist = new Intent();
			playlist.setClass(getActivity(), PlayListChooserActivity.class);
			playlist.putExtra("PLAYLIST_SOURCE_PATH",
					mContextFile.getAbsolutePath());
			startActivity(playlist);
			break;

		// Result 8725 only finishes the scoring task.
		case 7: // set as image
			//Statistics 1046
			EventID = "file_set_as_button";
			fiheventid = 1046;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);

             final Intent setImageIntent = new Intent(
                            Intent.ACTION_ATTACH_DATA);
             setImageIntent.setDataAndType(holder.uri, "image/*");
             setImageIntent.putExtra("mimeType", "image/*");
             startActivityForResult(
                        Intent.createChooser(
                        setImageIntent,
                        getText(R.string.fih_file_browser_set_image_txt)),
                        8725);

			break;

		// Reports both the general set-as event and the ringtone event before setting the
		// ringtone.
		case 100: // set as phone ringtone
			//Statistics 1046
			EventID = "file_set_as_button";
			fiheventid = 1046;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			//Statistics 1043
			EventID = "file_phone_ringtone_button";
			fiheventid = 1043;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);

			// A NullPointerException while setting the ringtone shows the cannot-be-used toast.
			try {
				FileOperator.setRingtone(mActivity,
						mContextFile.getAbsolutePath(),
						100);
			} catch (NullPointerException npe) {

				Toast.makeText(
						getActivity().getApplicationContext(),
						R.string.fih_file_browser_file_cannot_be_used_txt,
						Toast.LENGTH_SHORT).show();
			}

			break;

		case 101: // set as alarm sound
			//Statistics 1046
			EventID = "file_set_as_button";
			fiheventid = 1046;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			//Statistics 1044
			EventID = "file_alarm_ringtone_button";
			fiheventid = 1044;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			// The alarm list gets the file path as a parsed URI, and its result 8725 finishes the
			// scoring task.
			try {
				Intent alarm_intent = new Intent();
				alarm_intent.setClass(
						getActivity().getApplicationContext(),
						AlarmClockListActivity.class);
				alarm_intent.setData(Uri.parse(mContextFile.getAbsolutePath()));
				startActivityForResult(
						alarm_intent,
						8725);
			} catch (NullPointerException npe) {

				Toast.makeText(
						getActivity().getApplicationContext(),
						R.string.fih_file_browser_file_cannot_be_used_txt,
						Toast.LENGTH_SHORT).show();
			}
			break;

		// The picker's result comes back as request 0, and onActivityResult then sets the contact
		// ringtone.
		case 102: // set as contact ringtone
			//Statistics 1046
			EventID = "file_set_as_button";
			fiheventid = 1046;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			//Statistics 1045
			EventID = "file_contacts_ringtone_button";
			fiheventid = 1045;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			final Intent ringIntent = new Intent(Intent.ACTION_ATTACH_DATA);
			ringIntent.putExtra("item", mContextFile.getAbsolutePath());
			ringIntent.setType("audio/*");
			// Without an app that takes the intent, a share-not-available toast shows.
			try {
				startActivityForResult(ringIntent,
						0);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(
						getActivity().getApplicationContext(),
						R.string.share_not_available_txt,
						Toast.LENGTH_SHORT).show();
			}

			break;
			
			// Installs through SingleApkActivity. The ApplicationInfo parsed from the APK path may
			// be null when the file cannot be parsed.
			case 103:
							
						//	install package
						Bundle bundle = new Bundle();
	
						bundle.putParcelable("ApplicationInfo",
							getApplicationInfo(getActivity(), holder.strPath));
	
						Intent intent = new Intent();
						intent.setClass(getActivity(), SingleApkActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);					
	
				break;	
			default:
				break;
		}
		// Every item of this tab's group returns true, whether a case handled it or not.
		return true;
	}

    private boolean onMyCloudContextItemSelected(android.view.MenuItem item) {
        // Only group 5 items are handled here.
        if (item.getGroupId() != 5) {

            return false;
        }
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ViewHolder holder = null;

        if (info != null) {
            holder = (ViewHolder) info.targetView.getTag();
            mCurHolder = holder;
        }
        switch (item.getItemId()) {
        
        // Move uses fetch type 32 for TYPE_CLOUD, 2 for TYPE_CLOUDAGENT_BAIDU and 4 for
        // TYPE_CLOUDAGENT_SUGARSYNC, each with option 2. Other sources open no picker, but the row
        // stays selected.
        case 1:

        	EventID="file_move_button";
        	fiheventid = 1028;
        	Statistics.eventStatistics(getActivity(), EventID,Statistics.fihPageType[m_iFragmentType],fiheventid);
      		add2SelectedList(mCurHolder.fileID);
            mCopyState = CopyState.MOVE;
            
            switch(mDataSourceType)
            {   
	            case TYPE_CLOUD:
	            	selectPath(32, 2);
	            	break;
	            	
	            case TYPE_CLOUDAGENT_BAIDU:
	            	selectPath(2, 2);
	            	break;
	            	
	            case TYPE_CLOUDAGENT_SUGARSYNC:
	            	selectPath(4, 2);
	            	break;
				default:
					break;
            }
            
            break;
        // Deletes a single row. The dialog reports back through mUpdateContentHandler.
        case 3:
   		
   		
        EventID="file_delete_button";
        fiheventid = 1029;
        Statistics.eventStatistics(getActivity(), EventID,Statistics.fihPageType[m_iFragmentType],fiheventid);
   		ArrayList<Long> IDs=new ArrayList<>();
		IDs.add(holder.fileID);
        showCloudDeleteDlg(IDs);

			break;
		// Details are built from the holder's cloud fields and not by a new query.
		case 4:
		
		EventID="file_details_button";
		fiheventid = 1034;
		Statistics.eventStatistics(getActivity(), EventID,Statistics.fihPageType[m_iFragmentType],fiheventid);
		
		FolderInfo itemInfo=new FolderInfo();

		itemInfo.size=mCurHolder.size;
		itemInfo.strLastModifyTime=mCurHolder.strDate;
		itemInfo.strFullPathName=mCurHolder.strPath;
		itemInfo.type=FolderInfo.CloudFileType.File_Type;
		itemInfo.name=mCurHolder.strName;
		itemInfo.mimetype=mCurHolder.mimeType;
	
		FihFile fihFile=new FihFile(itemInfo);
		
	 	mFileOperator.getCloudFileDetail(fihFile);
         ScoringMech.finishTask(0, 1);//Scoring done

         break;
		// Needs a network. The chooser is kept in chooser_cloud so that losing every network
		// closes it.
		case 7:
		
		EventID="file_set_as_button";
		fiheventid = 1046;
		Statistics.eventStatistics(getActivity(), EventID,Statistics.fihPageType[m_iFragmentType],fiheventid);
		             if (!Utils.isNetworkConnected(getActivity())) {
		             	Toast.makeText(getActivity().getApplicationContext(), R.string.no_network_connection, Toast.LENGTH_SHORT).show();
		    		    break;
		                   }
		    FihFile setwallpaperf =new FihFile();

		    setwallpaperf.mID=mCurHolder.fileID;
    		setwallpaperf.mPath=mCurHolder.strPath;
    		setwallpaperf.mSize=mCurHolder.size;
    		setwallpaperf.mAppID=mCurHolder.mAppID;
    		Intent mainIntent = new Intent();
            mainIntent.setType(mCurHolder.mimeType);
            mainIntent.setAction(Intent.ACTION_ATTACH_DATA);
            mainIntent.putExtra("mimeType", "image/*");
            chooser_cloud = createMyChooser(mainIntent, R.string.fih_file_browser_set_image_txt,setwallpaperf);                         
            chooser_cloud.show();

            		
    		break;
    		
    		// Download adds the row to the selection. The picker result then reaches doNewPaste in
    		// DOWNLOAD state.
    		case 10:
    			
    		EventID="file_download_button";
      		fiheventid = 1033;
      		Statistics.eventStatistics(getActivity(), EventID,Statistics.fihPageType[m_iFragmentType],fiheventid);
      		
    		add2SelectedList(mCurHolder.fileID);
    		mCopyState = CopyState.DOWNLOAD;
        	selectPath(1, 4);

    	    break;
    	    
    	    case 21:
    	    	  showWaitDialog();
                  // The holder is read from info rather than from mCurHolder, because mCurHolder
                  // may be replaced by another long-press before the link comes back.
                  doCusShareLink(SpinnerList.getCurrentSpinnerItem(), ((ViewHolder) info.targetView.getTag()).fileID);
                  break;
    	    
    	    // Cases 100 to 102 each report two events and then hand the file and the matching
    	    // Set_As action to downloadCloudFileForUse.
    	    case 100:
    	    	EventID = "file_set_as_button";
    	    	fiheventid = 1046;
    	    	Statistics.eventStatistics(getActivity(), EventID,Statistics.fihPageType[m_iFragmentType],fiheventid);

    	    	EventID = "file_phone_ringtone_button";
    	    	fiheventid = 1043;
    	    	Statistics.eventStatistics(getActivity(), EventID,Statistics.fihPageType[m_iFragmentType],fiheventid);
    	    	FihFile ringtonef =new FihFile();
    	    	ringtonef.mPath=mCurHolder.strPath;
    	    	ringtonef.mSize=mCurHolder.size;
    	    	ringtonef.mAppID=mCurHolder.mAppID;
    	    	ringtonef.mID=mCurHolder.fileID;
    	    	((FileManagerMain)getActivity()).downloadCloudFileForUse(ringtonef,FileManagerMain.Set_As.Set_ringtone,mCurHolder.mAppID);
    	    	break;
    	    	
    	    case 101:
    	    	EventID = "file_set_as_button";
    	    	fiheventid = 1046;
    	    	Statistics.eventStatistics(getActivity(), EventID,Statistics.fihPageType[m_iFragmentType],fiheventid);
    	    	EventID = "file_alarm_ringtone_button";
    	    	fiheventid = 1044;
    	    	Statistics.eventStatistics(getActivity(), EventID,Statistics.fihPageType[m_iFragmentType],fiheventid);
    	    	FihFile setalarmf =new FihFile();
    	    	setalarmf.mPath=mCurHolder.strPath;
    	    	setalarmf.mSize=mCurHolder.size;
    	    	setalarmf.mAppID=mCurHolder.mAppID;
    	    	setalarmf.mID=mCurHolder.fileID;
    	    	((FileManagerMain)getActivity()).downloadCloudFileForUse(setalarmf,FileManagerMain.Set_As.Set_alarm,mCurHolder.mAppID);
    	    	break;
    	    	
    	    case 102:
    	    	EventID = "file_set_as_button";
    	    	fiheventid = 1046;
    	    	Statistics.eventStatistics(getActivity(), EventID,Statistics.fihPageType[m_iFragmentType],fiheventid);

    	    	EventID = "file_contacts_ringtone_button";
    	    	fiheventid = 1045;
    	    	Statistics.eventStatistics(getActivity(), EventID,Statistics.fihPageType[m_iFragmentType],fiheventid);
    	    	FihFile setcontactf =new FihFile();
    	    	setcontactf.mPath=mCurHolder.strPath;
    	    	setcontactf.mSize=mCurHolder.size;
    	    	setcontactf.mAppID=mCurHolder.mAppID;
    	    	setcontactf.mID=mCurHolder.fileID;
    	    	((FileManagerMain)getActivity()).downloadCloudFileForUse(setcontactf,FileManagerMain.Set_As.Set_contact,mCurHolder.mAppID);
    	    	break;
    	

        default:
        	break;
        }
        return true;
    }
    
    // Asks the cloud account of item for the share link of file fileID.
    protected void doCusShareLink(final SpinnerListItem item, final long fileID) {
        new Thread() {
            public void run() {
            try {
                // This runs off the UI thread, so results go back through
                // shareLinkHandler; what 8726 carries a non-null ShareLinkInfo and what
                // 8727 carries null, and both pass the support flag in arg1 once it is read.
                int supportFlag = new CloudServiceProxy(getActivity()).getShareLinkSupportFlag(item.cloudAccountInfo.id);
                ShareLinkInfo shareLinkInfo=new CloudServiceProxy(getActivity()).getShareLinkInfo(item.cloudAccountInfo.id, fileID);
                if(shareLinkInfo!=null){
                    Message msg = new Message();
                    msg.what = 8726;
                    msg.arg1=supportFlag;
                    msg.obj=shareLinkInfo;
                    shareLinkHandler.sendMessage(msg);
                }else{
                    Message msg = new Message();
                    msg.what = 8727;
                    msg.arg1=supportFlag;
                    msg.obj=shareLinkInfo;
                    shareLinkHandler.sendMessage(msg);
                }
            } catch (RemoteException e) {
                // A failed call sends a bare 8727, without arg1 or obj.
                e.printStackTrace();
                shareLinkHandler.sendEmptyMessage(8727);
            }
            }
        }.start();
    }

    // Puts a launcher shortcut to the local file contextFile, which opens it with the viewer for
    // its type. Cloud files are left out: a shortcut cannot open them.
    protected void addShortcut(SpinnerListItem item, File contextFile, ViewHolder holder) {
        // Only local files get a shortcut, so other storages return here.
        if (item.type != StorageType.TYPE_LOCAL) {
            return;
        }
        String extension = FileUtils.getExtFromFilename(contextFile.getAbsolutePath());
        // The shortcut icon comes from the MIME type and the file extension.
        int resource_id = MimeTypeResource.getResourceId(holder.mimeType, extension, 2);
        Intent shortcut_content = new Intent();
        shortcut_content.setAction(Intent.ACTION_VIEW);
        shortcut_content.setDataAndType(Uri.fromFile(contextFile), holder.mimeType);
        shortcut_content.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Sent as a launcher broadcast. The view intent carries NEW_TASK because the launcher
        // starts it outside this app's task.
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut_content);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, contextFile.getName());
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(getActivity(), resource_id));
        getActivity().sendBroadcast(shortcut);
    }

    /**
     * Asks for a new name of the local file of holder; item is its storage, to which the caller
     * has checked write access. A renamed favourite or recent row takes the new name too; then
     * handler gets 8706, the end of a rename.
     */
    protected void doRename(final Activity activity, final ViewHolder holder, final Handler handler,
            final SpinnerListItem item) {
        // A busy file system refuses the rename before any dialog opens.
        if (FileOperator.getFileSystemBusyFlg()) {
            Toast.makeText(activity, R.string.fih_file_browser_error_filesystem_busy, Toast.LENGTH_SHORT).show();
            return;
        }
        Context ctx;
        // API 21 and newer use the app theme, and older versions use the action bar's themed
        // context with a light theme.
        if (CDAUtils.getAndroidSDKVerdion() >= 21) {
            ctx = new ContextThemeWrapper(activity, R.style.InLifeTheme);
        } else {
            ctx = activity.getActionBar().getThemedContext();
            ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
        }
        final File file = new File(holder.strPath);
        final String oldFileName = file.getName();
        View renameView = View.inflate(ctx, R.layout.newfolderview, null);
        final EditText editName = (EditText) renameView.findViewById(R.id.folder_name);
        TextView tvPath = (TextView) renameView.findViewById(R.id.path);
        editName.setText(oldFileName);
        tvPath.setText("(" + StorageVolumeUtil.getDescriptionPath(file.getParent()) + ")");
        // Only the base name is preselected, so typing keeps the extension.
        int stop = oldFileName.lastIndexOf(".");
        // For example, photo.jpg selects photo (0 to 5), and README selects the whole name.
        editName.setSelection(0, (stop < 0) ? oldFileName.length() : stop);

        Dialog renameDialog = new AlertDialog.Builder(ctx)
                .setTitle(R.string.fih_file_browser_rename_menu_txt)
                .setView(renameView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is trimmed and line breaks become spaces. A missing file or an
                        // invalid name shows a toast, and an unchanged name does nothing.
                        String newName = editName.getText().toString().trim().replaceAll("\n", " ");
                        if (!file.exists()) {
                            Toast.makeText(activity, R.string.fih_file_browser_error_file_not_exists_txt,
                                    Toast.LENGTH_SHORT).show();
                        } else if (!Utils.checkFilenameValid(newName)) {
                            Toast.makeText(activity, R.string.fih_file_browser_error_rename_txt,
                                    Toast.LENGTH_SHORT).show();
                        } else if (!oldFileName.equals(newName)
                                && mFileOperator.doRename(activity, file.getAbsolutePath(), newName)) {
                            // Only a successful rename updates the favourite or recent table, by
                            // the row id, and then notifies the handler.
                            ScoringMech.finishTask(0, 1);
                            FihFile fihfile = new FihFile(new File(file.getParent(), newName));
                            if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                                fihfile.mCustFileColumns.mFavoriteID = holder.fileID;
                                FavoriteDBUtil.MyFavorite.doFavoriteRename(activity, fihfile, newName);
                            } else if (mDataSourceType == StorageType.TYPE_RECENT) {
                                fihfile.mCustFileColumns.mRecentID = holder.fileID;
                                RecentDBUtil.Recent.doRecentRename(activity, fihfile, newName);
                            }
                            isRenameFolder = false;
                            handler.sendEmptyMessage(8706);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The dialog closes only through its buttons.
        renameDialog.setCanceledOnTouchOutside(false);
        renameDialog.show();
    }

    // Renames a cloud file off the main thread, as the service call is a remote call; the answer
    // comes back through handleCloudAgentResponese.
    protected void doRenameAsync(final String appid, final long fileID, final String newName) {
        new Thread() {
            public void run() {
                try {
                    // A RemoteException is only printed, so no answer arrives for that request.
                    new CloudServiceProxy(mActivity.getApplicationContext()).reqRenameFile(appid, fileID, newName);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            };
        }.start();
    }

    // The fragment may be detached when this runs; then no toast shows.
    protected void showToast(int remindstring, int length) {
        Context context = getActivity();
        if (context != null) {
            Toast.makeText(context, remindstring, length).show();
        }
    }

    // Uses the current spinner item as the storage of the file.
    private Dialog createMyChooser(Intent intent, int title, final FihFile fihfile) {
        return createMyChooser(SpinnerList.getCurrentSpinnerItem(), intent, title, fihfile);
    }

    // The chooser for a file of the storage item, which need not be the selected one when the file
    // is listed under the favourites or recent files.
    protected Dialog createMyChooser(final SpinnerListItem item, Intent intent, int title, final FihFile fihfile) {
    	final	PackageManager packageManager = mActivity.getPackageManager();
		// One row for each activity that can take the intent. An empty list gives a dialog with
		// only the title.
		final	List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
    	                              

    	 final LinearLayout menulinearlayout = new LinearLayout(mActivity);
    	 menulinearlayout.setOrientation(LinearLayout.VERTICAL);
	     menulinearlayout.setPadding(0, Utils.dip2px(mActivity, 24.0F),
	     0, Utils.dip2px(mActivity, 8.0F));
         final Dialog chooser =  new AlertDialog.Builder(getActivity())  
                                       .setView(menulinearlayout)
                                       .setTitle(title)
                                       .create();
	    for(int i=0;i<apps.size();i++)
    	{
    	View view = View.inflate(getActivity(),  
    	R.layout.set_as_dialog, null);
    	view.setBackgroundResource(R.drawable.list_grid_item_selector);
    	ImageView choosericon = (ImageView) view
    	.findViewById(R.id.set_as_icon);        	
    	choosericon.setImageDrawable(apps.get(i).loadIcon(packageManager));
    	CharSequence appname = apps.get(i).loadLabel(packageManager);
    	TextView choosertitle = (TextView) view
    	.findViewById(R.id.set_as_title);
    	choosertitle.setText(appname);
    	menulinearlayout.addView(view);

		// separator line between entries
		if(i!= apps.size()-1)
		{
		// A one-pixel line follows every row except the last.
		final TextView line = new TextView(mActivity);
		line.setHeight(1);
		line.setBackgroundColor(0xFFCCCCCC);
		menulinearlayout.addView(line);
		}

 	     // k fixes the row index for its click listener.
 	     final  int k=i;
    	 view.setOnClickListener(new View.OnClickListener() {

	    	@Override
	        public void onClick(View v) {
	        // A click stores the chosen component in the activity, starts the download for
	        // wallpaper use with item's app id, and closes the chooser.
	        ComponentName componentName = new ComponentName(apps.get(k).activityInfo.packageName, apps.get(k).activityInfo.name);
	        ((FileManagerMain) getActivity()).setChooserComponent(componentName);
	        ((FileManagerMain)getActivity()).downloadCloudFileForUse(fihfile,FileManagerMain.Set_As.Set_wallpaper, item.appid);
	        chooser.dismiss();
        }
    });

    }
                                              
 return chooser;
}
    public boolean myOnContextItemSelected(android.view.MenuItem item) {
    	super.onContextItemSelected(item);
    	// Local sources go to the local handler and all others to the cloud handler. Each one
    	// ignores items of other groups.
    	return (mDataSourceType == StorageType.TYPE_LOCAL)? onMyLocalContextItemSelected(item) : onMyCloudContextItemSelected(item);
    }
    		
    		
    
    public void myCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Without mounted external storage no menu is inflated.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            if(mOptionMenuState == 0) {
                inflater.inflate(R.menu.fragment_option_menu, menu);
            }else if(1 == mOptionMenuState) {
                inflater.inflate(R.menu.fragment_select_option_menu, menu);
            }else if(2 == mOptionMenuState){
                inflater.inflate(R.menu.fragment_search_option_menu, menu);
             }
         }
        
    }
    		
    public boolean myPrepareOptionsMenu(Menu menu) {
        MyLog.d("CustomFragment", "myPrepareOptionsMenu");
      
        // Without the cloud account button, as when nothing was inflated, no item is changed.
        MenuItem cloudaccount_menu = menu.findItem(R.id.cloudbtn);

        if (cloudaccount_menu == null) {
        	Log.d("test","menu is null");
            return true;
        } else {
            // On API 21 and newer the button shows for TYPE_CLOUD. Older versions also require
            // landscape.
            if(CDAUtils.getAndroidSDKVerdion() >= 21){
            	if(SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_CLOUD)
                    cloudaccount_menu.setVisible(true);
                else
                	cloudaccount_menu.setVisible(false);
            }else{
            	if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                        && (SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_CLOUD)) {
                    cloudaccount_menu.setVisible(true);
                }
                else {
                    cloudaccount_menu.setVisible(false);
                }
            }
            
            if(mOptionMenuState == 0){
                // The view mode icon shows the mode that a tap switches to, so the list shows the
                // grid icon.
                if(mViewMode == 0){
                    MenuItem item = menu.findItem(R.id.viewmode_switch);
                    if(item != null)
                        item.setIcon(R.drawable.ic_menu_mode_grid);
                }else{
                    MenuItem item = menu.findItem(R.id.viewmode_switch);
                    if(item != null)
                        item.setIcon(R.drawable.ic_menu_mode_list);
                }
                // Sign-out shows for every non-local source.
                MenuItem menu_signout = menu.findItem(R.id.sign_out);
                if (menu_signout != null) {
                	menu_signout.setVisible(mDataSourceType != StorageType.TYPE_LOCAL);
                }
            }else if(mOptionMenuState == 1){
            	// On API 21 and newer, select all hides once every row is selected, and cancel
            	// shows instead.
            	if(CDAUtils.getAndroidSDKVerdion() >= 21){
            		if(isSelectedAll()) {
                        MenuItem menu_selectall = menu.findItem(R.id.select_all);
                        if (menu_selectall != null) {
                            menu_selectall.setVisible(false);
                        }
                        MenuItem menu_cancel = menu.findItem(R.id.cancel);
                        if (menu_cancel != null) {
                            menu_cancel.setVisible(true);
                        }
                    } else {
                        MenuItem menu_selectall = menu.findItem(R.id.select_all);
                        if (menu_selectall != null) {
                            menu_selectall.setVisible(true);
                        }
                        MenuItem menu_cancel = menu.findItem(R.id.cancel);
                        if (menu_cancel != null) {
                            menu_cancel.setVisible(false);
                        }
                    }
            	}
                if(mDataSourceType == StorageType.TYPE_LOCAL){
                    // Upload shows only when the application reports a cloud server.
                    if(((FileManagerApp)getActivity().getApplication()).isCloudServerExist()){
                        MenuItem menu_upload = menu.findItem(R.id.upload);
                        if (menu_upload != null) {
                            menu_upload.setVisible(true);
                        }
                    }
                    // Share shows only when at least one item is selected and none of their paths
                    // is a directory.
                    if(mCheckedItems != null && mCheckedItems.size() > 0){
                        ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(
                                getActivity(), mCheckedItems, m_iFragmentType);
                        MenuItem menu_share = menu.findItem(R.id.share);
                        // directories cannot be shared
                        boolean isNeedShowShareMenu = true;
                        for(int i=0; i<fileListArray.size(); i++){
                            File f = new File(fileListArray.get(i));
                            if(f.isDirectory()) {
                                isNeedShowShareMenu = false;
                            }
                        }
                        if(!isNeedShowShareMenu){
                            if (menu_share != null) {
                                menu_share.setVisible(false);
                            }
                        }else{
                            if (menu_share != null) {
                                menu_share.setVisible(true);
                            }
                        }
                    }else{
                        MenuItem menu_share = menu.findItem(R.id.share);
                        if (menu_share != null) {
                            menu_share.setVisible(false);
                        }
                    }
                }else{
                	// Non-local sources cannot copy, LAN cannot move either, and download is
                	// offered.
                	MenuItem menu_copy = menu.findItem(R.id.copy);
                	if(menu_copy != null){
                		menu_copy.setVisible(false);
                	}
                    if(mDataSourceType == StorageType.TYPE_CLOUDAGENT_LAN) {
                    	MenuItem menu_cut = menu.findItem(R.id.move);
                    	if(menu_cut != null) {
                    		menu_cut.setVisible(false);
                    	}
                    }
                    MenuItem menu_download = menu.findItem(R.id.download);
                    if (menu_download != null) {
                        menu_download.setVisible(true);
                    }
                }
            }
        }
        return true;
    }
    
    private void showCloudDeleteDlg(ArrayList<Long> IDs) {
    	 DeleteDialog deleteDialog = new DeleteDialog();
         // The TYPE_CLOUDAGENT_BAIDU test and the other branch make the same call, with the
         // current storage, the ids and mUpdateContentHandler.
         if (this.mDataSourceType == StorageType.TYPE_CLOUDAGENT_BAIDU) {
        	deleteDialog.addCloudDeleteDialog(SpinnerList.getCurrentSpinnerItem(), mActivity, null, IDs,
                  mUpdateContentHandler, mDataSourceType);
		 }else {
			deleteDialog.addCloudDeleteDialog(SpinnerList.getCurrentSpinnerItem(), mActivity, null, IDs,
                    mUpdateContentHandler, mDataSourceType);
		 }
	}
    
    /**
     * For delete cloud file(s). Call CloudServiceProxy to execute web-api.
     */
    protected void doCloudDelete(ArrayList<Long> IDs) {
    	 // Nothing happens for null or empty ids. A failed remote call sends 4097 to reset the
    	 // view. A completed delete comes back through handleCloudAgentResponese as
    	 // RES_TYPE_DELETE, which also sends 4097.
    	 if( IDs!=null && !IDs.isEmpty()){
    		 showWaitDialog();
    		 // The ids are copied into a long array before the thread starts.
    		 long[] transformedList = new long[IDs.size()];
    		 for (int i = 0; i < IDs.size(); i++) {
    		     transformedList[i] = IDs.get(i);
    		 }
    		 new Thread(){
    			 public void run(){
    				 try{
    					new CloudServiceProxy(getActivity().getApplicationContext()).reqDeleteFile(SpinnerList.getCurrentSpinnerItem().appid, transformedList);
    				 }catch (RemoteException e) {
    					e.printStackTrace();
    					mUpdateContentHandler.sendEmptyMessage(4097);
    				}
    			 }
    		 }.start();
            
         }

    } 

	// Every handled item, and any unknown item, returns true.
	public boolean myOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Home and cancel leave selection mode and move the page statistics back to this tab's
			// list page.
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
				// Sign-out asks for confirmation, except during an automated monkey test run.
				if (!ActivityManager.isUserAMonkey()) {
					showSignoutAlertDlg();
				}
				break;
			// Select mode and select all both select every row.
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

				// Opening the sort dialog puts the menu back in state 0.
				mOptionMenuState = 0;

				// SortDialog sends the picked index to mSortHandler, marking m_iSortType as the
				// current choice.
				String[] items = null;
				// Fragment type 5 offers only three sort choices, so index 3 (type) cannot be
				// picked there.
				if (m_iFragmentType == 5) {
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
				// The filter is told whether the source is TYPE_CLOUD and that this fragment
				// opened it. The result returns as request 8711.
				Intent searchIntent = new Intent(getActivity()
				        .getApplicationContext(), FileSearchFilter.class);
				searchIntent.putExtra("SPINNER_CURRENT_ITEM_ISCLOUD",
				        SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_CLOUD);
				searchIntent.putExtra("IS_FROM_CUSTOMFRAGMENT", true);
				startActivityForResult(searchIntent, 8711);
				break;
			// Leaves the search, empties the shared clause and reloads.
			case R.id.btn_search_back:
				mOptionMenuState = 0;
				strWhere = "";
				resetLoader();
				getActivity().invalidateOptionsMenu();
				mAdapter.notifyDataSetChanged();
				break;
			case R.id.copy:

				// Only in selection state 1 is the multi-file event reported.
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
				// TYPE_CLOUD picks with fetch type 32, local with 1. Other sources set the move
				// state but open no picker.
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
				// The paths come from the selected ids in this tab's table.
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
				// Upload needs a network, and the activity then asks for a target storage.
				if (Utils.isNetworkConnected(getActivity())) {
					mCopyState = CopyState.UPLOAD;
					((FileManagerMain) getActivity())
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
				// The download target is picked with fetch type 1 and option 4.
				mCopyState = CopyState.DOWNLOAD;
				selectPath(1, 4);
				break;
			case R.id.delete:
				// Copied because dialogs and threads receive the list while the selection may
				// still change.
				ArrayList<Long> IDList = new ArrayList<Long>(getSelectedList());
				if (mOptionMenuState == 1) {
					EventID = "multi_files_delete_button";
					fiheventid = 1037;
					Statistics.eventStatistics(getActivity(), EventID,
					        Statistics.fihPageType[m_iFragmentType], fiheventid);
				}
				// Follows the same rules as the context menu delete, applied to the whole
				// selection. Request 8713 deletes the selection when a valid tree returns.
				if (StorageType.TYPE_LOCAL == mDataSourceType) {
					if ((FileOperator.getIsFihPhoneAndCarryKitKat())
					        && (SpinnerList.getCurrentSpinnerItem().isRemovable)) {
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
				// The counts are reported at once, before any dialog finishes.
				onItemSelectedChange();
				break;
			default:
				break;
		}
		return true;

	}

	protected void doSignOut() {
		// Only TYPE_CLOUD signs out, through the activity. Other sources do nothing.
		switch (SpinnerList.getCurrentSpinnerItemType()) {
			case TYPE_CLOUD:
				((FileManagerMain) getActivity()).doCloudLogout();
				break;
			default:
				break;
		}
	}

	// Returns the list itself, not a copy, and the lock covers only the return. Callers that pass
	// it to other work copy it into a new ArrayList first.
	protected List<Long> getSelectedList() {
		synchronized (mCheckedItems) {
			return mCheckedItems;
		}
	}

	// Clears both selections and the select-all flag, then reports the new counts.
	protected void clearSelectedList() {
		synchronized (mCheckedItems) {
			mCheckedItems.clear();
		}
		synchronized (mCheckItemViewHolderList) {
			mCheckItemViewHolderList.clear();
		}
		mIsSelectAll = false;
		onItemSelectedChange();
	}

	protected void add2SelectedList(long id) {
		synchronized (mCheckedItems) {
			// The contains test keeps each id in the list once.
			if (!mCheckedItems.contains(id)) {
				mCheckedItems.add(id);
			}
		}
	}

	protected void removeSelectedItem(long id) {
		synchronized (mCheckedItems) {
			// The id is boxed, so List.remove(Object) removes the element equal to it rather than
			// treating it as an index.
			mCheckedItems.remove(id);
		}

	}

	private long getSelectedItem(int position) {
		synchronized (mCheckedItems) {
			// Returns -1 for a position past the end.
			return mCheckedItems.size() > position ? mCheckedItems.get(position)
			        : -1;
		}
	}

	protected int getSelectedSize() {
		synchronized (mCheckedItems) {
			return mCheckedItems.size();
		}
	}

	// Replaces the whole selection with list. Duplicates inside list are kept.
	protected void addList2SelectedList(ArrayList<Long> list) {
		synchronized (mCheckedItems) {
			mCheckedItems.clear();
			mCheckedItems.addAll(list);
		}
	}

	protected boolean isSelectedListEmpty() {
		synchronized (mCheckedItems) {
			return mCheckedItems.isEmpty();
		}
	}

	protected boolean isContainInSelectedList(long id) {
		synchronized (mCheckedItems) {
			return mCheckedItems.contains(id);
		}
	}

	private boolean isSelectedAll() {
		// With no rows the answer is false. For example, 5 selected out of 5 rows gives true.
		return (getCusCount() == 0) ? false : (getSelectedSize() == getCusCount());
	}

	// The holder list matches rows by fileID, since every lookup builds a new holder.
	protected void add2SelectedViewHolderList(ViewHolder holder) {
		synchronized (mCheckItemViewHolderList) {
			if (!isContainInSelectedViewHolderList(holder)) {
				mCheckItemViewHolderList.add(holder);
			}
		}
	}

	protected void removeSelectedViewHolderItem(ViewHolder holder) {
		synchronized (mCheckItemViewHolderList) {
			// Walks backwards, so removing an entry does not skip the one after it, and every
			// holder with that fileID goes.
			for (int i = mCheckItemViewHolderList.size() - 1; i >= 0; i--) {
				if (mCheckItemViewHolderList.get(i).fileID == holder.fileID) {
					mCheckItemViewHolderList.remove(i);
				}
			}
		}
	}

	protected boolean isContainInSelectedViewHolderList(ViewHolder holder) {
		synchronized (mCheckItemViewHolderList) {
			for (ViewHolder checked : mCheckItemViewHolderList) {
				if (checked.fileID == holder.fileID) {
					return true;
				}
			}
			return false;
		}
	}

	// Ids of the checked favourite rows in the storage that holds each file (the file_id column),
	// as paste, delete and share of the files need them.
	protected List<Long> getFavoriteIDList() {
		List<Long> list = new ArrayList<Long>();
		synchronized (mCheckItemViewHolderList) {
			for (ViewHolder holder : mCheckItemViewHolderList) {
				list.add(holder.fID);
			}
		}
		return list;
	}

	// Recent rows keep the file id in the same way.
	protected List<Long> getRecentIDList() {
		return getFavoriteIDList();
	}

	// Points the storage selection at the storage of the first checked favourite, so a copy, move
	// or download works from there; Utils.setSpinnerFavoriteItem points it back.
	protected void setCusSpinnerCurFileItem() {
		synchronized (mCheckItemViewHolderList) {
			if (!mCheckItemViewHolderList.isEmpty()) {
				ViewHolder holder = mCheckItemViewHolderList.get(0);
				SpinnerListItem item = Utils.getCurrentItem(holder.fType, holder.fName);
				if (item != null) {
					// Selects the spinner position of that same item object.
					SpinnerList.setCurrentSelection(SpinnerList.getSpinnerListItems().indexOf(item));
				}
			}
		}
	}

	// Recent rows name their storage as favourite rows do; Utils.setSpinnerRecentItem points back.
	protected void setCusSpinnerCurRecentFileItem() {
		setCusSpinnerCurFileItem();
	}
	
	
	// Returns false when back was used here, to leave selection or search. Returns true when the
	// caller should handle back itself.
	public boolean onBackPressed() {
		// leave multi-select mode
		if (mOptionMenuState == 1) {
			doCancel();
			String curPageID = null;
			// 132 is the default page id; only fragment types 1, 2, 3 and 5 record page
			// statistics, and type 0 records none.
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
				case 5:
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
			// Leaving the search empties the shared clause and reloads the full list.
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
		// Re-reads the stored type, so an unchanged pick does nothing. For example, with 2 stored,
		// picking 0 saves 0, sets name ASC and reloads, while picking 2 changes nothing.
		m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey, 2);

		if (m_iSortType != iSortType) {
			m_iSortType = iSortType;

			SharedPreferences.Editor editor = mSharedPFS.edit();
			editor.putInt(m_strSortPrefsKey, m_iSortType);
			editor.commit();

			// Order indexes follow the dialog item order: 0 name, 1 size, 2 modify date (newest
			// first), 3 type. The type item is left out of the dialog for fragment type 5, and any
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

	protected void switchViewMode(MenuItem item) {
		switchViewMode(item, null);
	}

	// The same switch for the view mode button of the top bar, which shows the mode the next tap
	// switches to.
	public void switchViewModeForMenu(ImageView imageView) {
		// Used by the top bar button, whose icon this call updates.
		switchViewMode(null, imageView);
	}

	// item is set when called from the options menu, and imageView when called from the top bar.
	// One of the two must be non-null.
	private void switchViewMode(MenuItem item, ImageView imageView) {
		if (mViewMode == 0) {
			EventID = "grid_view_button";
			fiheventid = 1012;
			Statistics.eventStatistics(getActivity(), EventID,
			        Statistics.fihPageType[m_iFragmentType], fiheventid);
			mViewMode = 1;

			mGridView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			// The hidden view loses the adapter, so only the visible view builds rows.
			mListView.setAdapter(null);

			mCustView = mGridView;

			if (item != null) {
				item.setIcon(R.drawable.ic_menu_mode_list);
			} else {
				imageView.setImageResource(R.drawable.ic_menu_mode_list);
			}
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

			if (item != null) {
				item.setIcon(R.drawable.ic_menu_mode_grid);
			} else {
				imageView.setImageResource(R.drawable.ic_menu_mode_grid);
			}
		}

		// save state
		if (mSharedPFS != null) {
			// Saved under this tab's key, so each media tab keeps its own mode.
			SharedPreferences.Editor editor = mSharedPFS.edit();
			editor.putInt(m_strViewModeKey, mViewMode);
			editor.commit();
		}

		// The adapter, the listeners and the context menu are bound to the view that is now
		// visible.
		mCustView.setAdapter(mAdapter);
		mCustView.setOnItemClickListener(mOnItemClickListener);
		mCustView.setOnScrollListener(onScrollListener);
		registerForContextMenu(mCustView);

		mAdapter.notifyDataSetChanged();
	}

	private void doDelete(List<Long> IDs) {
		// DeleteDialog reports back through mUpdateContentHandler.
		DeleteDialog deleteDialog = new DeleteDialog();
		deleteDialog.addCustomDeleteDialog(mActivity, this, IDs, mFileOperator,
		        mUpdateContentHandler, m_iFragmentType);
	}

	protected AbsListView getMyView() {
		return (mCustView);
	}

	public void onCustomPageSelected() {
		((FileManagerMain) getActivity()).mIsSelectAll = false;
		// Entering the tab resets the activity's select-all flag, the selection and any search,
		// including the shared clause, and then reloads.
		clearSelectedList();
		mOptionMenuState = 0;
		clearSearchStatus();
		startQuery();
	}

	public void setDataSourceType(SpinnerListItem item) {
		mDataSourceType = item.type;
	}

	// Back to the normal menu after the storage source changed.
	public void initOptionMenuState() {
		// Leaves selection and sets the menu to 0, or to 2 while a search clause is set.
		clearOptionStatusStorageChanged();
	}

	/**
	 * Shows the top bar buttons of FileManagerMain that fit this tab, only while it is the page
	 * shown. Searching shows none. Selecting shows what copyFile, deleteFile and downloadFile do
	 * for the data source: local copy and delete, cloud delete and download. Favourite and recent
	 * files must all exist on one storage, which decides local or cloud; favourites have no
	 * delete, and mixed or missing files get only the popup. Otherwise the view mode switch shows.
	 */
	public void changeMenuState() {
		FileManagerMain main = (FileManagerMain) getActivity();
		if (main == null || !main.isCurrentVisible(this)) {
			return;
		}
		if (mOptionMenuState == 2) {
			main.setMenuForOtherTabSearch();
		} else if (mOptionMenuState == 1) {
			if (mDataSourceType == StorageType.TYPE_LOCAL) {
				main.setMenuForLocalSelection();
			} else if ((mDataSourceType == StorageType.TYPE_FAVORITE)
					|| (mDataSourceType == StorageType.TYPE_RECENT)) {
				SpinnerListItem storage = null;
				synchronized (mCheckItemViewHolderList) {
					// For example, two existing rows on one storage give that storage, while a
					// missing file (fIsExists other than 1) or rows on two storages give null.
					// Storages are compared by identity, so rows on one storage must map to the
					// same SpinnerListItem object.
					for (ViewHolder holder : mCheckItemViewHolderList) {
						SpinnerListItem item = (holder.fIsExists == 1)
								? Utils.getCurrentItem(holder.fType, holder.fName) : null;
						if ((item == null) || ((storage != null) && (storage != item))) {
							storage = null;
							break;
						}
						storage = item;
					}
				}
				boolean isFavorite = (mDataSourceType == StorageType.TYPE_FAVORITE);
				if (storage == null) {
					main.setMenuForFavoriteMultipleIncludeLocalAndCloud();
				} else if (storage.type == StorageType.TYPE_LOCAL) {
					if (isFavorite) {
						main.setMenuForFavoriteLocalSelection();
					} else {
						main.setMenuForLocalSelection();
					}
				} else if (isFavorite) {
					main.setMenuForFavoriteCloudSelection();
				} else {
					main.setMenuForCloudSelection();
				}
			} else {
				main.setMenuForCloudSelection();
			}
		} else if (mDataSourceType == StorageType.TYPE_LOCAL) {
			main.setMenuForLocalNormal();
		} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
			main.setMenuForCloudNormal();
		} else {
			main.setMenuForOtherTabNormal();
		}
	}

	// Only local sources get a root filter. For other sources strStorageSrc keeps its last value,
	// which their queries do not use.
	private void setStorageSource() {

		if (mDataSourceType == StorageType.TYPE_LOCAL) {

			String strRootPath = null;
			if ((mCurSpinnerListItem != null) && (mCurSpinnerListItem.root != null)) {
				strRootPath = mCurSpinnerListItem.root;
			} else {
				strRootPath = SpinnerList.getCurrentSpinnerItem().root;
			}

			// strStorageSrc must match the state of strWhere: with no search clause it is a
			// complete condition, otherwise it starts with " AND " so it can be appended. Type 5
			// filters on the path column, all other types on _data.
			if ((strWhere == null) || strWhere.isEmpty()) {

				if (m_iFragmentType == 5) {
					// For example, with root /storage/x and no search this gives path LIKE
					// '/storage/x/%'. With a search it is the same text prefixed by " AND ".
					strStorageSrc = "path LIKE '" + strRootPath
					        + File.separator + "%'";
				} else {
					strStorageSrc = "_data LIKE '" + strRootPath
					        + File.separator + "%'";
				}
			} else {

				// appended to an existing where clause
				if (m_iFragmentType == 5) {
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

			if (m_iFragmentType == 5) {

				// Only type 5 items are opened by file path, and a null path skips the open. A
				// null mimeType throws on toLowerCase in either branch.
				if (holder.strPath == null) {
					return;
				}

				it.setDataAndType(Uri.fromFile(new File(holder.strPath)),
				        holder.mimeType.toLowerCase());

			} else {
				it.setDataAndType(holder.uri, holder.mimeType.toLowerCase());

			}

		// Without an app for the type, the exception is logged and nothing opens.
		try
		{
			startActivity(it);
		} catch (ActivityNotFoundException e) {
        Log.e("CustomFragment", "ActivityNotFoundException:"+e.toString());
		}
		}

		else {
			// Cloud rows open through the activity with their id, path, size and app id.
			FihFile item = new FihFile();
			item.mID = holder.fileID;
			item.mPath = holder.strPath;
			item.mSize = holder.size;
			item.mAppID = holder.mAppID;
			((FileManagerMain) getActivity()).openCloudFile2(item);

		}

	}

	// Besides leaving selection, it moves the page statistics back to this tab's list page when no
	// search is active.
	private void clearOptionStatus() {
		bMultiSelectMode = false;
		clearSelectedList();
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
				case 5:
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

	// Clears the selection without recording page statistics. It is used when the storage changes.
	protected void clearOptionStatusStorageChanged() {
		bMultiSelectMode = false;
		clearSelectedList();
		if ((strWhere != null) && TextUtils.isEmpty(strWhere)) {
			mOptionMenuState = 0;

		} else {
			mOptionMenuState = 2;
		}
	}

	private void showSignoutAlertDlg() {
		// The dialog sends 8192 to mUpdateContentHandler, which calls doSignOut.
		CommonAlertDlg.createMyAlertDlg(
		        getActivity(), getString(R.string.sign_out),
		        getString(R.string.cloudengine_confirm_sign_out_txt),
		        mUpdateContentHandler, 8192);
	}

	public void updateCloudThumbnail(String path, Bitmap bmp) {

		// Drops the bitmap when the path or the bitmap is null, when a local tab gets a path under
		// one of the cloud agent or LAN roots tested here, and on any tab other than photo or
		// video.
		if ((null == path)
		        || (null == bmp)
		        || (((path.startsWith(CloudAgentManager.gBaiduRootPath) || path
		                .startsWith("/SugarSync/magicBriefcase")
		                || path.startsWith(LanDeviceUtil.LAN_DISK_ROOT_PATH)) && (mDataSourceType == StorageType.TYPE_LOCAL)))
		        || ((m_iFragmentType != 1)
		        && (m_iFragmentType != 2))) {
			return;
		}

		AbsListView absCustView = getMyView();

		// only refresh while the view is idle
		if ((absCustView == null)
		        || (m_iMyViewState != 0)) {
			// Does nothing unless the view exists and scrolling has stopped.
			return;
		}

		final int incFirst = absCustView.getFirstVisiblePosition();
		final int incLast = absCustView.getLastVisiblePosition();

		// Both ends must lie inside the view's count before children are read.
		if ((incFirst < 0) || (incLast < 0)
		        || (incFirst >= absCustView.getCount())
		        || (incLast >= absCustView.getCount())) {
			return;
		}

		final int incMin = (incFirst < incLast) ? incFirst : incLast;
		final int incMax = (incFirst < incLast) ? incLast : incFirst;

		// Updates only the first visible row whose holder has this path.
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
		// Back can cancel it, but a touch outside cannot.
		mFileLoaderPrgDialog.setCancelable(true);
		mFileLoaderPrgDialog.setCanceledOnTouchOutside(false);
	}

	protected void showWaitDialog() {
		if (mFileLoaderPrgDialog != null) {
			mFileLoaderPrgDialog.show();
		}
	}

	public void dissmissWaitDialog() {
		Utils.DismissMyDialog(mFileLoaderPrgDialog);
	}

	// Leaves selection by setting state 0, or 2 while searching, clearing the selection and
	// redrawing the rows and the menu.
	public void doCancel() {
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

    public void handleCloudAgentResponese(CloudAgentResponseType resType, int iStatus) {
        Log.d("florence", "CustomFragment handleCloudAgentResponese iStatus=" + iStatus);
        // UI changes mostly go through mUpdateContentHandler. Listing replies reload only when
        // this tab shows a non-local source.
        switch (resType) {
            case NEW_RES_TYPE_LISTFILES:
                if (((FileManagerApp)mActivity.getApplicationContext()).DEBUG) {
                    Log.d("gengqiang", "handleCloudAgentResponese NEW_RES_TYPE_LISTFILES");
                }
                if (mDataSourceType != StorageType.TYPE_LOCAL) {
                    mUpdateContentHandler.sendEmptyMessage(4102);
                }
                break;
            case RES_TYPE_LISTFILES:
                if (mDataSourceType != StorageType.TYPE_LOCAL) {
                    mUpdateContentHandler.sendEmptyMessage(4102);
                }
                break;
            case RES_TYPE_DELETE:
                mUpdateContentHandler.sendEmptyMessage(4097);
                break;
            case RES_TYPE_MOVEFILE:
                ((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
                // For a move, iStatus 0 means success, which shows a toast and reloads. Any other
                // value shows the failure toast.
                if (iStatus == 0) {
                    mUpdateContentHandler.sendEmptyMessage(8708);
                    mUpdateContentHandler.sendEmptyMessage(4102);
                } else {
                    mUpdateContentHandler.sendEmptyMessage(8707);
                }
                break;
            default:
                break;
        }
    }

    // Opens the folder picker with request code 1, so the result arrives in onActivityResult case
    // 1. The extras tell it the caller, the fetch type, the operation, the cloud read-only state
    // and the current storage root.
    protected void selectPath(int fetchType, int optionID) {
        Intent copyIntent = new Intent("com.melrolia.filemanager.DOWNLOAD_LOCATION");
        copyIntent.putExtra("FETCH_FOLDER_FROM", getActivity().getPackageName());
        copyIntent.putExtra("FETCH_FOLDER_TYPE", fetchType);
        copyIntent.putExtra("FRAGMENT_FILE_OPERATION_TYPE_KEY", optionID);
        copyIntent.putExtra("MSG_CLOUD_DISK_COPY", ((FileManagerMain) getActivity()).getCloudReadOnly());
        copyIntent.putExtra("SPINNER_CURRENT_ITEM_ISREMOVABLE", SpinnerList.getCurrentSpinnerItem().isRemovable);
        copyIntent.putExtra("IS_FROM_FILEMANAGER", true);
        copyIntent.putExtra("SPINNERITEM_ROOT", SpinnerList.getCurrentSpinnerItem().root);
        startActivityForResult(copyIntent, 1);
    }
    private void doLocalPaste(String path, boolean isMove, List<Long> selectedFileList) {
        // Progress goes to the handler of the fragment at key 0 of the activity's map, which must
        // be a FileListFragment.
        Fragment fragment = ((FileManagerMain) getActivity()).mFragmentMap.get(0);
        doLocalPaste(path, isMove, selectedFileList, ((FileListFragment) fragment).getHandler());
    }

    // The same paste reporting progress to handler.
    protected void doLocalPaste(String path, boolean isMove, List<Long> selectedFileList, Handler handler) {
        // The move flag and the file list are set on mFileOperator before PasteThread reads them.
        mFileOperator.SetMove(isMove);
        mFileOperator.copyFileList(DeleteDialog.getFilePathArrayFromID(getActivity(), selectedFileList, m_iFragmentType));
        mFileOperator.PasteThread(path, mFileOperator.isMoveState(), handler);
    }

    private void doLocalPaste(String path, DocumentFile pickedDir, boolean isNeedDelSdCardFile, boolean isMove, List<Long> selectedfilelist) {
        Fragment fragment = ((FileManagerMain) getActivity()).mFragmentMap.get(0);
        doLocalPaste(path, pickedDir, isNeedDelSdCardFile, isMove, selectedfilelist, ((FileListFragment) fragment).getHandler());
    }

    // The tree variant also passes the picked directory and whether SD card files are deleted.
    protected void doLocalPaste(String path, DocumentFile pickedDir, boolean isNeedDelSdCardFile, boolean isMove, List<Long> selectedfilelist, Handler handler) {
        mFileOperator.SetMove(isMove);
        mFileOperator.copyFileList(DeleteDialog.getFilePathArrayFromID(getActivity(), selectedfilelist, m_iFragmentType));
        mFileOperator.PasteThread(path, pickedDir, isNeedDelSdCardFile, mFileOperator.isMoveState(), handler);
    }

    // toPath is the cloud folder id as text. A non-numeric value only prints a stack trace. 8709
    // is sent only after a successful request, and 7 is sent in every case, which cancels the
    // selection.
    private void doCloudPaste(String appid, List<Long> selectedfilelist, String toPath){
        new Thread(){
            public void run() {
                try {
                    ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(getActivity(), selectedfilelist, m_iFragmentType);
                    String[] fileLists = new String[fileListArray.size()];
                    for( int i= 0; i < fileListArray.size(); i++ ) {
                        fileLists[i] = fileListArray.get(i);
                    }
                    CloudServiceProxy cloudProxy = new CloudServiceProxy(getActivity().getApplicationContext());
                    cloudProxy.reqUploadMultiFiles(appid, fileLists, Long.parseLong(toPath), true);
                    mUpdateContentHandler.sendEmptyMessage(8709);
                } catch (NumberFormatException e1) {
                    e1.printStackTrace();
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
                mUpdateContentHandler.sendEmptyMessage(7);
            }
        }.start();
    }


    // mCopyState, set when the action began, picks the operation. The picker result carries the
    // target in DOWNLOAD_PATH and in the folder path extras.
    private void doNewPaste(Intent result, SpinnerListItem fromSpinnerItem, SpinnerListItem toSpinnerItem, List<Long> selectedFileList) {
        String toPath = "";
        Uri uri = null;
        switch (mCopyState) {
            case COPY:
                // Local to local copy: storage that needs an SD tree URI pastes through a
                // DocumentFile built from the returned tree, and other storage uses the URI's
                // plain path. Local to cloud uploads to the folder id. Other pairs do nothing.
                if ((fromSpinnerItem.type == StorageType.TYPE_LOCAL)
                        && (toSpinnerItem.type == StorageType.TYPE_LOCAL)) {
                    uri = result.getParcelableExtra("DOWNLOAD_PATH");
                    if (FileOperator.getIsNeedSdCardUri(SelectPathSpinnerList.getCurrentSpinnerItem())) {
                        DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
                        toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                        doLocalPaste(toPath, pickedDir, false, false, selectedFileList);
                    } else {
                        toPath = uri.getPath();
                        doLocalPaste(toPath, false, selectedFileList);
                    }
                } else if ((fromSpinnerItem.type == StorageType.TYPE_LOCAL)
                        && (toSpinnerItem.type == StorageType.TYPE_CLOUD)) {
                    // A missing folder id gives "0".
                    toPath = String.valueOf(result.getLongExtra("FETCH_FOLDER_FETCH_PATH_KEY2", 0));
                    doCloudPaste(toSpinnerItem.appid, selectedFileList, toPath);
                }
                break;
            case MOVE:
                switch (fromSpinnerItem.type) {
                    case TYPE_LOCAL:
                        uri = result.getParcelableExtra("DOWNLOAD_PATH");
                        // A null DOWNLOAD_PATH only shows a toast, and in both cases the selection
                        // is cleared afterwards.
                        if (uri != null) {
                            // the SD card tree uri is needed when the target or the source requires it
                            if (FileOperator.getIsNeedSdCardUri(toSpinnerItem)
                                    || FileOperator.getIsNeedSdCardUri(
                                    (fromSpinnerItem.isRemovable
                                            && !fromSpinnerItem.root.toLowerCase().contains("usb")),
                                    (!toSpinnerItem.isRemovable
                                            || toSpinnerItem.root.toLowerCase().contains("usb")))) {
                                toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                                // The tree from the picker becomes the target directory for the
                                // copy.
                                DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
                                // the third argument tells whether the source is deleted after copying
                                doLocalPaste(toPath, pickedDir, FileOperator.getIsNeedSdCardUri(
                                        !fromSpinnerItem.isRemovable, toSpinnerItem.isRemovable)
                                        ||
                                        FileOperator.getIsNeedSdCardUri(
                                                !fromSpinnerItem.isRemovable, !toSpinnerItem.isRemovable), true, selectedFileList);
                            } else {
                                toPath = uri.getPath();
                                doLocalPaste(toPath, true, selectedFileList);
                            }
                        } else {
                            Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
                        }
                        clearOptionStatus();
                        break;
                    case TYPE_CLOUD:
                        // A cloud move takes the folder id from the long extra, which is 0 when
                        // the extra is absent.
                        toPath = String.valueOf(result.getLongExtra("FETCH_FOLDER_FETCH_PATH_KEY2", 0));
                        Log.d("florence", "CustomFragment move toPath=" + toPath);
                        if (!TextUtils.isEmpty(toPath)) {
                            doMoveAsync2(toPath, fromSpinnerItem, selectedFileList);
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
                uri = result.getParcelableExtra("DOWNLOAD_PATH");
                // The download target is the path of the returned URI.
                toPath = uri.getPath();
                doDownloadAsync(toPath, fromSpinnerItem, selectedFileList);
                break;
            case UPLOAD:
                uri = result.getParcelableExtra("DOWNLOAD_PATH");
                if (uri == null) {
                    Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
                    break;
                }
                String inUriString = uri.toString();

                String appid = result.getStringExtra("FETCH_FOLDER_APPID_KEY");
                // The folder id follows a known list URI and a slash. With base B and result
                // B/385, toPath is 385. Other URIs use the folder path extra, and an empty one
                // cancels.
                if (!TextUtils.isEmpty(inUriString)) {
                    String baiduUriString = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI.toString();
                    String sugarSyncUriString = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI.toString();
                    String cloudUriString = CloudStoreInfo.AccountContextInfoColumns.CLOUD_CONTENT_URI.toString();
                    if (inUriString.startsWith(baiduUriString)) {
                        toPath = inUriString.substring(baiduUriString.length() + 1);
                    } else if (inUriString.startsWith(sugarSyncUriString)) {
                        toPath = inUriString.substring(sugarSyncUriString.length() + 1);
                    } else if (inUriString.startsWith(cloudUriString)) {
                        toPath = inUriString.substring(cloudUriString.length() + 1);
                    } else { //non-list file path
                        toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                        if (TextUtils.isEmpty(toPath)) {
                            doCancel();
                            break;
                        }
                    }
                    doUploadAsync(appid, toPath, selectedFileList);
                } else {
                    doCancel();
                }
                break;
            // An unknown copy state shows an illegal-operation toast and cancels.
            default:
                ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
                doCancel();
                break;
        }
    }

    private void doDownloadAsync( String toPath, SpinnerListItem fromSpinnerItem, List<Long> selectedFileList) {
        ((FileManagerMain) getActivity()).showLoaderWaitDlg();
        // The loader dialog stays open until 4104, which is sent after the request whether it
        // failed or not.
        new Thread() {
            public void run() {
                // The ids are copied into a long array on the worker thread.
                long[] transformedList = new long[selectedFileList.size()];
                for (int i = 0; i < selectedFileList.size(); i++) {
                    transformedList[i] = selectedFileList.get(i);
                }
                try {
                    Log.e("gengqiang", "doDownloadAsync appid=" + fromSpinnerItem.appid);
                    CloudServiceProxy cloudProxy = new CloudServiceProxy(getActivity().getApplicationContext());
                    cloudProxy.reqDownloadMultiFiles(fromSpinnerItem.appid, transformedList, toPath, true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                mUpdateContentHandler.sendEmptyMessage(4104);
            }
        }.start();
    }

    private void doUploadAsync( String appid, String toPath, List<Long> selectedFileList) {
        ((FileManagerMain) getActivity()).showLoaderWaitDlg();
        // Paths are looked up from the ids, and 4105 follows whatever the result.
        new Thread() {
            public void run() {
                try {
                    ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(getActivity(), selectedFileList, m_iFragmentType);
                    String[] fileLists = new String[fileListArray.size()];
                    for( int i= 0; i < fileListArray.size(); i++ ) {
                        fileLists[i] = fileListArray.get(i);
                    }
                    CloudServiceProxy cloudProxy = new CloudServiceProxy(getActivity().getApplicationContext());
                    cloudProxy.reqUploadMultiFiles(appid, fileLists, Long.parseLong(toPath), true);
                } catch (NumberFormatException e1) {
                    e1.printStackTrace();
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
                mUpdateContentHandler.sendEmptyMessage(4105);
            }
        }.start();
    }

    private void doMoveAsync2( String toPath, SpinnerListItem fromSpinnerItem, List<Long> selectedFileList) {
        ((FileManagerMain) getActivity()).showLoaderWaitDlg();
        // 4097 follows the request in every case. On a failed remote call the loader dialog is
        // closed here, while a completed move closes it in handleCloudAgentResponese.
        new Thread() {
            public void run() {
                boolean isNeedDismiss = false;
                long[] fileListsId = new long[selectedFileList.size()];
                for (int i = 0; i < selectedFileList.size(); i++) {
                    fileListsId[i] = selectedFileList.get(i);
                }
                try {
                    CloudServiceProxy cloudProxy = new CloudServiceProxy(getActivity().getApplicationContext());
                    cloudProxy.reqMoveFile(fromSpinnerItem.appid, fileListsId, Long.parseLong(toPath));
                } catch (RemoteException e) {
                    isNeedDismiss = true;
                }
                mUpdateContentHandler.sendEmptyMessage(4097);
                if(isNeedDismiss)
                    ((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
            }
        }.start();
    }

    // Looks up paths by id in the source's table. The path column is fullPath, or _data for LAN.
    private List<String> getCloudPathsFromIDs(StorageType type, List<Long> ids, String appid) {
        List<String> paths = new ArrayList<>();
        Cursor cursor = null;
        String idColumn = "_id";
        String pathColumn = "fullPath";
        if (type == StorageType.TYPE_CLOUDAGENT_LAN) {
            idColumn = "_id";
            pathColumn = "_data";
        }
        if ((getActivity() != null) && (ids != null) && (ids.size() > 0)) {
            String strArrayList = ids.toString();
            // For example, ids [3, 7, 9] print as "[3, 7, 9]", and stripping the brackets gives
            // _id In (3, 7, 9).
            String query = strArrayList.substring(1, strArrayList.length() - 1);
            String where = idColumn + " In (" + query + ")";
            String[] selection = new String[]{pathColumn};
            Uri queryUri = null;
            switch (type) {
                case TYPE_CLOUDAGENT_BAIDU:
                    queryUri = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI;
                    break;
                case TYPE_CLOUDAGENT_SUGARSYNC:
                    queryUri = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI;
                    break;
                case TYPE_CLOUDAGENT_LAN:
                    queryUri = LanDeviceUtil.getFilesUriFromAppID(appid);
                    break;
                default:
                    break;
            }
            // Sources other than the two agents and LAN have no URI here and give an empty list.
            if (queryUri != null) {
                try {
                    cursor = getActivity().getContentResolver().query(queryUri, selection, where, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            String path = cursor.getString(cursor.getColumnIndex(pathColumn));
                            paths.add(path);
                            cursor.moveToNext();
                        }
                    }
                } catch (Exception e) {
                    // Any query error is logged, and the paths read before it are returned.
                    MyLog.custException("CustomFragment", "", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return paths;
    }

    // Static, so it clears the clause shared by all tabs. Only search state 2 goes back to 0.
    public static void clearSearchStatus() {
        strWhere = "";
        Log.d("florence", "mOptionMenuState=" + mOptionMenuState);
        // leave the search state
        if (2 == mOptionMenuState) {
            mOptionMenuState = 0;
        }
    }

    public void doSelectAll() {
        EventID = "select_button";
        fiheventid = 101;
        Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
        // Takes every id in the current cursor, replacing any earlier selection.
        ArrayList<Long> tmpList = mAdapter.getAllItemId();

        addList2SelectedList(tmpList);
        // the tabs show the wait dialog while they gather the rows to select, and end here
        dissmissWaitDialog();
        // When the cursor is empty, the mode and the menu stay as they were.
        if (getSelectedSize() > 0) {
            bMultiSelectMode = true;
            mOptionMenuState = 1;
            getActivity().invalidateOptionsMenu();
            mAdapter.notifyDataSetChanged();
            Statistics.pageEnd(getActivity(), CustomType[m_iFragmentType], Statistics.fihPageType[m_iFragmentType]);
            Statistics.pageStatistics(getActivity(), "file_select_view", (short) 138);
        }
        onItemSelectedChange();
    }

    protected void onItemSelectedChange() {
        FileManagerMain fileManager = (FileManagerMain) getActivity();
        // Reports the selected and total counts only on API 21 and newer, and only when this
        // fragment is the top view.
        if (CDAUtils.getAndroidSDKVerdion() >= 21 && fileManager != null && fileManager.isFragmentTopView(this)) {
            int argcheckCount = mCheckedItems.size();
            int argfileCount = getCusCount();
            if (countListener != null) {
                countListener.onItemSelectedChange(argcheckCount, argfileCount);
            }
        }
    }

    private void showShareDialog(String shareLink) {
        Context ctx = null;
        if(getActivity() != null) {
            // The theme follows the same API split as in doRename. Without an activity no dialog
            // opens.
            if (CDAUtils.getAndroidSDKVerdion() >= 21) {
                ctx = new ContextThemeWrapper(getActivity(), R.style.InLifeTheme);
            } else {
                ctx = getActivity().getActionBar().getThemedContext();
                ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
            }
        }
        if (ctx != null) {
            View view = View.inflate(ctx, R.layout.share_link_dialog, null);
            ListView mListView = (ListView) view.findViewById(R.id.list_view);
            // The first list entry copies the link, and each later entry is an app that can
            // receive shared text.
            final ShareLinkListAdapter linkListAdapter = new ShareLinkListAdapter(Utils.getShareAppList(getActivity()), getActivity());
            mListView.setAdapter(linkListAdapter);
            final Dialog dialog = new AlertDialog.Builder(ctx)
                    .setTitle(R.string.share_link_title)
                    .setView(view)
                    .create();
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);


            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Entries after the first send the share text and the link to that app's
                    // launcher class.
                    if (position != 0) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        AppInfo appInfo = (AppInfo) linkListAdapter.getItem(position);
                        shareIntent.setComponent(new ComponentName(appInfo.getAppPkgName(), appInfo.getAppLauncherClassName()));
                        shareIntent.setType("text/plain");
                        String share_link_toast = getResources().getString(R.string.share_link_toast);
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, share_link_toast + shareLink);
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(shareIntent);
                        dialog.dismiss();
                    } else {
                        // the first entry copies the link to the clipboard
                        ClipboardManager clip = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        clip.setText(shareLink);
                        dialog.dismiss();
                    }
                }

            });
        }
    }

    protected void doCusShowHideQuery(Context context) {
        // Hidden means the name starts with a dot. The clause begins with "AND " and follows
        // strStorageSrc in startQuery, so a hidden row such as .nomedia is left out.
        mIsShowHide = Utils.getSharedPreferenceValue(context, "pref_show_hide", false);
        if (!mIsShowHide) {
            strShowHide = "AND " + m_strQuery_DISPLAY_NAME + " NOT LIKE '.%'";
        } else {
            strShowHide = "";
        }
    }

    // The favourite and recent lists hide local rows under a hidden folder unless hidden files are
    // shown; cloud rows are never hidden. The clause begins with " AND ".
    protected void doFavoriteShowHideQuery(Context context) {
        if (context != null) {
            mIsShowHide = Utils.getSharedPreferenceValueCustom(context, "pref_show_hide", false);
            // For example, with hidden files off, a local row with data /sdcard/.cache/a.jpg
            // matches %/.% and is left out.
            if (!mIsShowHide) {
                strShowHide = " AND NOT (" + FavoriteDBUtil.MyFavorite.FAVORITE_TYPE + " LIKE '"
                        + Favorite.FAVORITE_TYPE_LOCAL + "%' AND " + "_data" + " LIKE '%"
                        + File.separator + ".%')";
            } else {
                strShowHide = "";
            }
        } else {
            Log.e(TAG, this + ": Activity that fragment is currently associated with is null!");
        }
    }

    // Applies the same rule to the recent table's type column.
    protected void doRecentShowHideQuery(Context context) {
        if (context != null) {
            mIsShowHide = Utils.getSharedPreferenceValueCustom(context, "pref_show_hide", false);
            if (!mIsShowHide) {
                strShowHide = " AND " + "NOT (" + RecentDBUtil.Recent.RECENT_TYPE + " LIKE " + "'"
                        + Recent.RECENT_TYPE_LOCAL + "%'" + " AND " + "_data" + " LIKE '%"
                        + File.separator + ".%')";
            } else {
                strShowHide = "";
            }
        } else {
            Log.e(TAG, this + ": Activity that fragment is currently associated with is null!");
        }
    }

    // The zip password dialog stays open on a wrong password: show(dialog) makes the dialog look
    // closed to the button handling, so the click does not dismiss it; dismiss(dialog) undoes
    // that and closes it.
    protected void show(DialogInterface dialog) {
        setDialogShowing(dialog, false);
    }

    protected void dismiss(DialogInterface dialog) {
        setDialogShowing(dialog, true);
        dialog.dismiss();
    }

    // Writes Dialog's private mShowing field by reflection. If the field is missing or access
    // fails, the error is logged and the dialog state is unchanged.
    private void setDialogShowing(DialogInterface dialog, boolean isShowing) {
        try {
            Field field = Dialog.class.getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, isShowing);
        } catch (Exception e) {
            MyLog.custException(TAG, "", e);
        }
    }

    private String getPath2Name(String filePath)
    {
        // For example, /sdcard/app/.x.apk gives .x.apk. A path without a separator is returned
        // whole.
        return filePath.substring(filePath.lastIndexOf(File.separator)+1);
    }

    // Copies the rows whose file name is not hidden, then closes the source cursor.
    public MatrixCursor matrixCursorFromCursor(Cursor cursor) {
        if (cursor == null)
            return null;

        String[] columnNames = cursor.getColumnNames();
        if (columnNames == null) {
            columnNames = new String[0];
        }
        MatrixCursor newCursor = new MatrixCursor(columnNames);
        int numColumn = cursor.getColumnCount();
        String[] rowdata = new String[numColumn];
        try {
            // Starts before the first row, so the loop sees every row whatever the cursor's
            // position.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String strPath = cursor.getString(cursor
                        .getColumnIndex(m_strQuery_PATH));
                // Rows are skipped by the file name in the path column, so a name starting with a
                // dot drops the whole row.
                String name = getPath2Name(strPath);
                if (name.startsWith(".")) {
                    continue;
                } else {
                    for (int i = 0; i < numColumn; i++) {
                        rowdata[i] = cursor.getString(i);
                    }
                    newCursor.addRow(rowdata);
                }
            }
        } catch (Exception e) {
            // On an error the rows copied so far are kept. The source cursor is always closed, so
            // callers must not use it afterwards.
            e.printStackTrace();
            Log.d("CustomFragment", "APK cursor exception!");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return newCursor;
    }

    // Gets thumbnails for a list of holders in the background: from the cache, by decoding local
    // files, or by asking the activity for cloud ones. It then sets each thumbnail on the row that
    // still shows that holder.
    private class DecodeBitmapThread extends AsyncTask<Void, Integer, Void> {

        private ArrayList<ViewHolder> mHolderList;
        private Context mContext;
        private Bitmap mBitmap[];
        private FileManagerApp mAP;
        private int mCurFragmentIndex;
        private boolean mIsNeedStop;
        private long myTaskID;

        public DecodeBitmapThread(Activity act,
                ArrayList<ViewHolder> holderList, boolean blNeedStop) {
            mContext = act.getApplicationContext();
            mHolderList = holderList;
            mAP = (FileManagerApp) act.getApplication();
            mBitmap = new Bitmap[mHolderList.size()];
            // The page index when the task was built. A page switch stops the loop.
            mCurFragmentIndex = FileManagerMain.getCurPageIndex();
            mIsNeedStop = blNeedStop;
            // Only stoppable tasks take a new id, so a newer scroll task stops older scroll tasks
            // but not the single-row tasks started by getView.
            if (mIsNeedStop) {
                myTaskID = mGlobalTaskID + 1;
                mGlobalTaskID = myTaskID;
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            for (int i = 0; i < mHolderList.size(); i++) {
                // The path is taken before decoding and compared afterwards, because the adapter
                // may rebind the holder to another row in the meantime.
                String currentpath = mHolderList.get(i).strPath;
                // The loop also stops when scrolling starts again.
                if (FileManagerMain.getCurPageIndex() != mCurFragmentIndex
                        || m_iMyViewState != 0
                        || (mIsNeedStop && mGlobalTaskID != myTaskID))
                    break;

                ViewHolder holder = mHolderList.get(i);

                if (holder.strPath != null) {
                    Bitmap bitmap = null;

                    if (holder.type == StorageType.TYPE_LOCAL) {
                        File tmpFile = new File(holder.strPath);
                        // A missing local file is skipped.
                        if (!tmpFile.exists()) {
                            continue;
                        }
                        // The cache key is the path, the modified time and the length, so a
                        // changed file misses the cache and is decoded again.
                        bitmap = mAP.getBitmapFromCache(holder.strPath,
                                tmpFile.lastModified(), tmpFile.length());
                        if (bitmap == null) {
                            if (m_iFragmentType == 1) {
                                bitmap = Utils.myCreateImageThumbnal(holder.strPath);
                                if (bitmap != null) {
                                    mAP.AddBitmap2Cache(holder.strPath, bitmap,
                                            tmpFile.lastModified(), tmpFile.length());
                                }
                            } else if (m_iFragmentType == 2) {
                                bitmap = Utils.myCreateVideoThumbnial(holder.strPath);
                                if (bitmap != null) {
                                    mAP.AddBitmap2Cache(holder.strPath, bitmap,
                                            tmpFile.lastModified(), tmpFile.length());
                                }
                            } else if (m_iFragmentType == 5) {
                                bitmap = Utils.getApkBitmap(mContext, holder.strPath);
                                if (bitmap != null) {
                                    mAP.AddBitmap2Cache(holder.strPath, bitmap,
                                            tmpFile.lastModified(), tmpFile.length());
                                }
                            } else if (m_iFragmentType == 3) {
                                // Music uses the composite id from setLocalViewItem and not the
                                // file.
                                bitmap = Utils.getMusicMiniThumbnail(
                                        mContext.getContentResolver(), holder.songID);
                                if (bitmap != null) {
                                    mAP.AddBitmap2Cache(holder.strPath, bitmap,
                                            tmpFile.lastModified(), tmpFile.length());
                                }
                            }
                        }
                    } else {
                        // Cloud rows key on the numeric date and the size. On a miss the activity
                        // is asked to fetch the thumbnail, and nothing is set here for that row.
                        bitmap = mAP.getBitmapFromCache(holder.strPath,
                                Long.parseLong(holder.strDate), holder.size);
                        if (bitmap == null) {
                            FileManagerMain activity = (FileManagerMain) getActivity();
                            if (activity != null) {
                                activity.reqThumbnailFromCloud(holder.mAppID, holder.fileID,
                                        holder.strPath);
                            }
                        }
                    }

                    if (bitmap != null && currentpath.equals(holder.strPath)) {
                        mBitmap[i] = bitmap;
                        this.publishProgress(i);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The image is set only when some row view still carries this holder as its tag.
            if (mBitmap[values[0]] != null) {
                View view = getMyView().findViewWithTag(mHolderList.get(values[0]));
                if (view != null) {
                    mHolderList.get(values[0]).image
                            .setImageBitmap(mBitmap[values[0]]);
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Drops the references, so the finished task keeps no bitmaps.
            mBitmap = null;
            mHolderList = null;
        }

    }

    // Adapter over mCursor, the fragment's cursor and not a copy of it. Positions are row indexes
    // in that cursor.
    private class CustomAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;
        private int mCount;

        public CustomAdapter(Context cxt) {
            mContext = cxt;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            if (mCursor == null) {
                mCount = 0;
            } else {
                mCount = mCursor.getCount();
                MyLog.d("CustomFragment", "ImageAdapter cursor count = " + mCount);
            }

            return mCount;
        }

        /**
         * Returns the position itself. Rows are read from mCursor by position when they are bound.
         */
        @Override
        public Object getItem(int index) {
            return index;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        /**
         * Walks all rows for the id column and puts the cursor back where it was. A failed read is
         * logged and skipped.
         */
        public ArrayList<Long> getAllItemId() {
            Cursor adapterCursor = mCursor;
            ArrayList<Long> allItemId = new ArrayList<Long>();

            if (adapterCursor != null) {
                int origPosition = adapterCursor.getPosition();
                int index = adapterCursor.getColumnIndex(m_strQuery_ID);
                if (adapterCursor.moveToFirst()) {
                    while (!adapterCursor.isAfterLast()) {
                        try {
                            allItemId.add(adapterCursor.getLong(index));
                        } catch (IllegalStateException e) {
                            Log.w("CustomFragment", "Custom Adapter IllegalStateException"
                                    + e);
                        }
                        adapterCursor.moveToNext();
                    }
                    adapterCursor.moveToPosition(origPosition);
                }
            }

            return allItemId;
        }

        /**
         * Passing the same cursor does nothing. A new cursor closes the old one, and null
         * invalidates the views.
         */
        public void changeCursor(Cursor cursor) {
            if (cursor != mCursor) {
                if (mCursor != null) {
                    mCursor.close();
                }
                mCursor = cursor;
                if (mCursor != null) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }

        /**
         * Shows the grid variant of the type icon in mode 1 and the list variant otherwise. Other
         * types show the grid background.
         */
        private void setDefaultImage(ImageView v) {
            int resId = R.drawable.grid_background;
            switch (m_iFragmentType) {
                case 1:
                    resId = mViewMode == 1 ? R.drawable.ic_type_image
                            : R.drawable.ic_type_image_l;
                    break;
                case 5:
                    resId = mViewMode == 1 ? R.drawable.ic_type_apk
                            : R.drawable.ic_type_apk_l;
                    break;
                case 2:
                    resId = mViewMode == 1 ? R.drawable.ic_type_video
                            : R.drawable.ic_type_video_l;
                    break;
                case 3:
                    resId = mViewMode == 1 ? R.drawable.ic_type_music
                            : R.drawable.ic_type_music_l;
                    break;
                default:
                    break;
            }
            v.setImageResource(resId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;

            SharedPreferences sprefs = PreferenceManager
                    .getDefaultSharedPreferences(mActivity);
            boolean db_change = sprefs.getBoolean(
                    "FILEMANAGER_PREFS_DB_CHANGE_KEY", false);

            // A stored database-change flag is cleared, and the selection cancelled, before the
            // row is drawn.
            if (db_change) {
                sprefs.edit().putBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false).commit();
                doCancel();
            }

            if (mViewMode == 1) {
                view = getGridView(position, convertView, parent);
            } else {
                view = getListView(position, convertView, parent);
            }

            holder = (ViewHolder) view.getTag();
            if (holder != null) {
                // A row without a path keeps whatever image it had.
                if (TextUtils.isEmpty(holder.strPath)) {
                    return view;
                }

                Bitmap bitmap = null;
                // Only the memory cache is checked here. Decoding happens in DecodeBitmapThread.
                if (holder.type == StorageType.TYPE_LOCAL) {
                    File curFile = new File(holder.strPath);
                    bitmap = mAP.getBitmapFromMemCache(holder.strPath,
                            curFile.lastModified(), curFile.length());
                } else {
                    if (m_iFragmentType == 1
                            || m_iFragmentType == 2) {
                        bitmap = mAP.getBitmapFromMemCache(
                                holder.strPath, Long.parseLong(holder.strDate),
                                holder.size);
                    }
                }
                if (bitmap != null) {
                    holder.image.setImageBitmap(bitmap);
                } else if (m_iMyViewState == 0) {
                    // While idle, the type icon shows and a non-stoppable task starts for this one
                    // row, for local rows and for the cloud sources and tabs listed below. While
                    // scrolling only the icon shows, and the scroll listener decodes once
                    // scrolling stops.
                    setDefaultImage(holder.image);
                    if (holder.type == StorageType.TYPE_LOCAL) {
                        ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
                        list.add(holder);
                        new DecodeBitmapThread(getActivity(), list, false)
                                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                    } else if (holder.type == StorageType.TYPE_CLOUD
                            && (m_iFragmentType == 1 || m_iFragmentType == 2)) {

                        ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
                        list.add(holder);
                        new DecodeBitmapThread(getActivity(), list, false)
                                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                    }
                    else if (holder.type == StorageType.TYPE_CLOUDAGENT_BAIDU && (m_iFragmentType == 1)) {
                        ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
                        list.add(holder);
                        new DecodeBitmapThread(getActivity(), list, false)
                                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                    }
                    else if (holder.type == StorageType.TYPE_CLOUDAGENT_SUGARSYNC && 
                             (m_iFragmentType == 1) && !TextUtils.isEmpty(holder.mimeType)
                             && (holder.mimeType.equals("image/jpeg"))) {
                        ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
                        list.add(holder);
                        new DecodeBitmapThread(getActivity(), list, false)
                                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                    }
                    else if (holder.type == StorageType.TYPE_CLOUDAGENT_LAN &&
                            (m_iFragmentType == 1 || m_iFragmentType == 2)) {

                        ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
                        list.add(holder);
                        new DecodeBitmapThread(getActivity(), list, false)
                                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                    }
                } else {
                    setDefaultImage(holder.image);
                }
            }
            return view;
        }

        /**
         * Reuses convertView and its holder, then fills the row from mCursor at position.
         */
        private View getGridView(int position, View convertView, ViewGroup parent){
            View view;
            ViewHolder holder;
            view = convertView;
            Cursor cursor = mCursor;

            if (view == null) {
                view = mInflater.inflate(R.layout.grid_item_icon_text, null);

                holder = new ViewHolder();
                holder.image = (ImageView) view.findViewById(R.id.icon);
                holder.check = (CheckBox) view.findViewById(R.id.check_icon);
                holder.menuKey = (ImageView) view.findViewById(R.id.menu_key);
                holder.title = (TextView) view.findViewById(R.id.name);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            if (cursor != null) {
                if (mDataSourceType == StorageType.TYPE_LOCAL)
                    setLocalViewItem(holder, position, mCursor);
                else
                    setCloudViewItem(holder, position, mCursor);
            }
            return view;
        }

        private View getListView(int position, View convertView, ViewGroup parent){
            View view;
            ViewHolder holder;
            view = convertView;
            Cursor cursor = mCursor;

            if (view == null) {
                view = mInflater.inflate(R.layout.list_item_icon_text, parent, false);
                holder = new ViewHolder();
                // Photo and video list icons are fixed at 48 dp, and music rows start with the
                // disc overlay.
                switch (m_iFragmentType) {
                    case 1:
                        ImageView photoicon = (ImageView) view.findViewById(R.id.icon);
                        ViewGroup.LayoutParams photoiconlp = photoicon.getLayoutParams();
                        photoiconlp.width = Utils.dip2px(getActivity(), 48.0f);
                        photoiconlp.height = Utils.dip2px(getActivity(), 48.0f);
                        photoicon.setLayoutParams(photoiconlp);
                        holder.check = (CheckBox) view.findViewById(R.id.check_icon);
                        holder.image = (ImageView) view.findViewById(R.id.icon);
                        holder.title = (TextView) view.findViewById(R.id.name);
                        holder.menuKey = (ImageView) view.findViewById(R.id.menu_key);
                        break;
                    case 2:
                        ImageView videoicon = (ImageView) view.findViewById(R.id.icon);
                        ViewGroup.LayoutParams videoiconlp = videoicon.getLayoutParams();
                        videoiconlp.width = Utils.dip2px(getActivity(), 48.0f);
                        videoiconlp.height = Utils.dip2px(getActivity(), 48.0f);
                        videoicon.setLayoutParams(videoiconlp);
                        holder.check = (CheckBox) view.findViewById(R.id.check_icon);
                        holder.image = (ImageView) view.findViewById(R.id.icon);
                        holder.title = (TextView) view.findViewById(R.id.name);
                        holder.menuKey = (ImageView) view.findViewById(R.id.menu_key);
                        break;
                    case 3:
                        holder.check = (CheckBox) view.findViewById(R.id.check_icon);
                        holder.image = (ImageView) view.findViewById(R.id.icon);
                        ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.overlay_cd);
                        holder.title = (TextView) view.findViewById(R.id.name);
                        holder.menuKey = (ImageView) view.findViewById(R.id.menu_key);
                        break;
                    case 5:
                        holder.check = (CheckBox) view.findViewById(R.id.check_icon);
                        holder.image = (ImageView) view.findViewById(R.id.icon);
                        holder.title = (TextView) view.findViewById(R.id.name);
                        holder.menuKey = (ImageView) view.findViewById(R.id.menu_key);
                        break;
                    default:
                        holder.check = (CheckBox) view.findViewById(R.id.check_icon);
                        holder.image = (ImageView) view.findViewById(R.id.icon);
                        holder.title = (TextView) view.findViewById(R.id.name);
                        holder.menuKey = (ImageView) view.findViewById(R.id.menu_key);
                        break;
                }
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            //获取指定显示字体的尺寸，均为float值，单位pixel
            Paint.FontMetrics fm = holder.title.getPaint().getFontMetrics();
            //计算指定显示字体的整数行高
            int h = ((int) Math.ceil(fm.descent-fm.top))+ 2;
            // For example, with a descent of 5.3 and a top of -20.1, h is ceil(25.4) + 2 = 28, so
            // the row becomes 56 pixels high.
            if (getActivity() != null && Utils.getFontScale(getActivity()) > 1.0f && CDAUtils.getAndroidSDKVerdion() < 21) {//5.0以下系统放大字体时特殊处理
                holder.linear = (LinearLayout) view.findViewById(R.id.linear);
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h * 2);
                holder.linear.setLayoutParams(layoutParams);
            }

            if (cursor != null) {
                if (mDataSourceType == StorageType.TYPE_LOCAL)
                    setLocalViewItem(holder, position, mCursor);
                else
                    setCloudViewItem(holder, position, mCursor);
            }
            return view;
        }

        private void setCloudViewItem(ViewHolder holder, int position, Cursor cursor) {
            // An empty column name falls back to the shared cloud name. For example, an empty
            // m_strQuery_SIZE reads Size.
            if (cursor.moveToPosition(position)) {
                // Resolve column indexes, falling back to the cloud column names.
                int displaynameid = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_DISPLAY_NAME) ? "DisplayName"
                        : m_strQuery_DISPLAY_NAME);
                int sizeid = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_SIZE) ? "Size" : m_strQuery_SIZE);
                int mimetypeid = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_MIME_TYPE) ? "MediaType"
                        : m_strQuery_MIME_TYPE);

                int pathid = cursor
                        .getColumnIndex(TextUtils.isEmpty(m_strQuery_DATA) ? "fullPath" : m_strQuery_DATA);

                int dateId = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_MODIFY_DATE) ? "LastModified"
                        : m_strQuery_MODIFY_DATE);

                int Rid = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_ID) ? "_id" : m_strQuery_ID);

                holder.type = mDataSourceType;
                holder.fileID = cursor.getLong(Rid);
                holder.title.setText(cursor.getString(displaynameid));
                String id = Long.toString(holder.fileID);
                // The row URI is the id under the source's file URI.
                holder.uri = Uri.withAppendedPath(m_uriQuery_URI, id);
                holder.position = position;
                holder.mimeType = cursor.getString(mimetypeid);
                holder.strPath = cursor.getString(pathid);
                holder.size = cursor.getLong(sizeid);
                holder.strDate = cursor.getString(dateId);
                holder.strName = cursor.getString(displaynameid);
                holder.mAppID = mAppID;

                // A row is checked only in multi-select mode and only when its id is selected.
                if (bMultiSelectMode) {
                    if (isContainInSelectedList(holder.fileID)) {
                        holder.check.setChecked(true);
                    } else {
                        holder.check.setChecked(false);
                    }
                } else {
                    holder.check.setChecked(false);
                }

                // The check box carries the row id as its tag, because the holder is reused for
                // other rows.
                holder.check.setTag(Long.valueOf(holder.fileID));
                holder.check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        CheckBox check = (CheckBox) arg0;
                        assert (check != null && check.getTag() != null);
                        long fileId = (Long) check.getTag();

                        String curPageID = null;
                        short fihcurpageid = 132;
                        // Unchecking the last item leaves selection and moves the statistics back
                        // to the list page. Checking the first item moves them to the selection
                        // page.
                        if (isContainInSelectedList(fileId)) {
                            removeSelectedItem(fileId);
                            if (isSelectedListEmpty()) {
                                if (TextUtils.isEmpty(strWhere)) {
                                    mOptionMenuState = 0;
                                } else {
                                    mOptionMenuState = 2;
                                }

                                bMultiSelectMode = false;
                                Statistics.pageEnd(getActivity(), "file_select_view", (short) 138);
                                switch (m_iFragmentType) {
                                case 1: {
                                    curPageID = "file_list_photo_view";
                                    fihcurpageid = 132;
                                    break;
                                }
                                case 2:
                                    curPageID = "file_list_video_view";
                                    fihcurpageid = 135;
                                    break;
                                case 3:
                                    curPageID = "file_list_audio_view";
                                    fihcurpageid = 136;
                                    break;
                                case 5:
                                    curPageID = "file_list_apk_view";
                                    fihcurpageid = 137;
                                    break;
                                default:
                                    break;
                                }
                                if (curPageID != null)
                                    Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
                            }
                        } else {
                            add2SelectedList(fileId);
                            if (mOptionMenuState != 1) {

                                switch (m_iFragmentType) {
                                case 1: {
                                    curPageID = "file_list_photo_view";
                                    fihcurpageid = 132;
                                    break;
                                }
                                case 2:
                                    curPageID = "file_list_video_view";
                                    fihcurpageid = 135;
                                    break;
                                case 3:
                                    curPageID = "file_list_audio_view";
                                    fihcurpageid = 136;
                                    break;
                                case 5:
                                    curPageID = "file_list_apk_view";
                                    fihcurpageid = 137;
                                    break;
                                default:
                                    break;
                                }
                                if (curPageID != null)
                                    Statistics.pageEnd(getActivity(), curPageID, fihcurpageid);
                                Statistics.pageStatistics(getActivity(), "file_select_view", (short) 138);
                            }
                            mOptionMenuState = 1;
                            bMultiSelectMode = true;
                        }
                        mActivity.invalidateOptionsMenu();
                        mAdapter.notifyDataSetChanged();
                        onItemSelectedChange();
                    }
                });

                // The menu key opens this row's context menu through its parent.
                holder.menuKey.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewParent parent = v.getParent();
                        parent.showContextMenuForChild(v);
                    }
                });
                // Hidden while any item is selected.
                if (!(isSelectedListEmpty())) {
                    holder.menuKey.setVisibility(View.GONE);
                } else {
                    holder.menuKey.setVisibility(View.VISIBLE);
                }
            }
        }

        private void setLocalViewItem(ViewHolder holder, int position, Cursor cursor) {
            if (cursor.moveToPosition(position)) {
                int idIdx = cursor.getColumnIndex(m_strQuery_ID);
                int displayIdx = cursor.getColumnIndex(m_strQuery_DISPLAY_NAME);
                holder.type = StorageType.TYPE_LOCAL;
                holder.title.setText(cursor.getString(displayIdx));
                
                // APK rows use apk/<id> under the APK provider, which getAPKsHolderFromUri reads
                // back by the last segment.
                if (m_iFragmentType == 5) {
                    String id = "apk/" + Long.toString(cursor.getLong(idIdx));
                    holder.uri = Uri.withAppendedPath(ApksProvider.CONTENT_AUTHORITY_SLASH, id);
                } else {
                    String id = Long.toString(cursor.getLong(idIdx));
                    holder.uri = Uri.withAppendedPath(m_uriQuery_URI, id);
                }
                
                holder.position = position;
                holder.fileID = cursor.getLong(cursor.getColumnIndex(m_strQuery_ID));

                switch (m_iFragmentType) {
                case 1:
                case 2:
                    holder.mimeType = cursor.getString(cursor.getColumnIndex(m_strQuery_MIME_TYPE));
                    holder.strPath = cursor.getString(cursor.getColumnIndex(m_strQuery_DATA));
                    break;

                case 3:

                    holder.mimeType = cursor.getString(cursor.getColumnIndex(m_strQuery_MIME_TYPE));
                    Long albumId = cursor.getLong(cursor.getColumnIndex(m_strQuery_ALBUM_ID));
                    Long songId = cursor.getLong(idIdx);
                    // For example, album 3 and song 42 give 300042.
                    long imageId = 100000 * albumId + songId;
                    holder.strPath = cursor.getString(cursor.getColumnIndex(m_strQuery_DATA));
                    holder.songID = imageId;
                    // Map non-standard audio types to proper MIME types.
                    if (!TextUtils.isEmpty(holder.mimeType)) {
                        if (holder.mimeType.equals("mp3"))
                            holder.mimeType = "audio/mpeg";
                        else if (holder.mimeType.equalsIgnoreCase("text/x-imelody"))
                            holder.mimeType = "audio/imelody";
                        else if (holder.mimeType.equals("aac"))
                            holder.mimeType = "audio/aac";
                    }
                    break;

                case 5:

                    // APK rows have no MIME type column, so the package type is set here.
                    holder.mimeType = "application/vnd.android.package-archive";
                    holder.strPath = cursor.getString(cursor.getColumnIndex(m_strQuery_PATH));
                    break;

                default:

                    holder.mimeType = cursor.getString(cursor.getColumnIndex(m_strQuery_MIME_TYPE));
                    holder.strPath = cursor.getString(cursor.getColumnIndex(m_strQuery_DATA));
                    break;
                }

                if (bMultiSelectMode) {
                    if (isContainInSelectedList(holder.fileID)) {
                        holder.check.setChecked(true);
                    } else {
                        holder.check.setChecked(false);
                    }
                } else {
                    holder.check.setChecked(false);
                }

                holder.check.setTag(Long.valueOf(holder.fileID));
                holder.check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        CheckBox check = (CheckBox) arg0;
                        assert (check != null && check.getTag() != null);
                        long fileId = (Long) check.getTag();

                        String curPageID = null;
                        short fihcurpageid = 132;
                        if (isContainInSelectedList(fileId)) {
                            removeSelectedItem(fileId);
                            if (isSelectedListEmpty()) {
                                if (TextUtils.isEmpty(strWhere)) {
                                    mOptionMenuState = 0;
                                } else {
                                    mOptionMenuState = 2;
                                }

                                bMultiSelectMode = false;
                                Statistics.pageEnd(getActivity(), "file_select_view", (short) 138);
                                switch (m_iFragmentType) {
                                case 1: {
                                    curPageID = "file_list_photo_view";
                                    fihcurpageid = 132;
                                    break;
                                }
                                case 2:
                                    curPageID = "file_list_video_view";
                                    fihcurpageid = 135;
                                    break;
                                case 3:
                                    curPageID = "file_list_audio_view";
                                    fihcurpageid = 136;
                                    break;
                                case 5:
                                    curPageID = "file_list_apk_view";
                                    fihcurpageid = 137;
                                    break;
                                default:
                                    break;
                                }
                                if (curPageID != null)
                                    Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
                            }
                        } else {
                            add2SelectedList(fileId);
                            if (mOptionMenuState != 1) {

                                switch (m_iFragmentType) {
                                case 1: {
                                    curPageID = "file_list_photo_view";
                                    fihcurpageid = 132;
                                    break;
                                }
                                case 2:
                                    curPageID = "file_list_video_view";
                                    fihcurpageid = 135;
                                    break;
                                case 3:
                                    curPageID = "file_list_audio_view";
                                    fihcurpageid = 136;
                                    break;
                                case 5:
                                    curPageID = "file_list_apk_view";
                                    fihcurpageid = 137;
                                    break;
                                default:
                                    break;
                                }
                                if (curPageID != null)
                                    Statistics.pageEnd(getActivity(), curPageID, fihcurpageid);
                                Statistics.pageStatistics(getActivity(), "file_select_view", (short) 138);
                            }
                            mOptionMenuState = 1;
                            bMultiSelectMode = true;
                        }
                        mActivity.invalidateOptionsMenu();
                        mAdapter.notifyDataSetChanged();
                        onItemSelectedChange();
                    }
                });

                holder.menuKey.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewParent parent = v.getParent();
                        parent.showContextMenuForChild(v);
                    }
                });
                // Follows the same rule as for cloud rows: the menu key is hidden while anything
                // is selected.
                if (!(isSelectedListEmpty())) {
                    holder.menuKey.setVisibility(View.GONE);
                } else {
                    holder.menuKey.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Query handler for async query service to avoid blocking the UI.
     */
    private final class QueryHandler extends AsyncQueryHandler {
        /**
         * Basic constructor.
         *
         * @param context The context used to get the ContentResolver.
         */
        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        /**
         * Hands the finished local query to the adapter and refreshes the selection if the item count changed.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            int iCurCount;
            // A local result that arrives after switching to another source is closed and dropped.
            if (mDataSourceType != StorageType.TYPE_LOCAL) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }

            // A result that arrives after the detach is closed.
            if (getActivity() == null) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            boolean isApkQuery = false;
            if (m_iFragmentType == 5) {
                isApkQuery = true;
            }
            // The APK tab keeps the progress bar while the application still needs a scan.
            if (isApkQuery) {
                // Keep the progress bar while APKs are still being scanned.
                if (mAP != null && !mAP.isNeedScanApk()) {
                    if (myPrgBar != null)
                        myPrgBar.setVisibility(View.INVISIBLE);
                }
            } else {
                if (myPrgBar != null)
                    myPrgBar.setVisibility(View.INVISIBLE);
            }
            iCurCount = 0;
            if (cursor != null) {
                iCurCount = cursor.getCount();
                MyLog.d("CustomFragment", "onQueryComplete count = " + iCurCount);
            }

            if (isAdded()) {
                // changeCursor takes the cursor over. When hidden files are not shown, APK results
                // are copied without the hidden rows and the original is closed.
                mAdapter.changeCursor((isApkQuery && !mIsShowHide) ? matrixCursorFromCursor(cursor) : cursor);
                // If the activity is in select-all, the new rows are all selected.
                if (((FileManagerMain) getActivity()).mIsSelectAll) {
                    doSelectAll();
                }
            } else {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // A new count means rows came or went, so the selection is checked.
            if (m_iMyItemsCount != iCurCount) {
                m_iMyItemsCount = iCurCount;
                postHandlerCheckItemTask();
            }
        }
    }

    protected class CheckItemTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {

            if (isCancelled()) {
                return false;
            }

            Cursor cursor = null;
            Boolean bResultInvalidate = false;
            List<Long> mSelectedListSnapshot = null;

            // The search state skips the check.
            int orgState = mOptionMenuState;
            if (orgState == 2) {
                return false;
            }

            if (isSelectedListEmpty()) {
                return false;
            }

            String[] sel = new String[] { m_strQuery_ID };
            mSelectedListSnapshot = new ArrayList<Long>(getSelectedList());
            if (mSelectedListSnapshot.isEmpty()) {
                return false;
            }
            String strArrayList = mSelectedListSnapshot.toString();
            final String query = strArrayList.substring(1, strArrayList.length() - 1);

            // For example, ids [5, 8] give _id In (5, 8).
            String where = m_strQuery_ID + " In (" + query + ")";

            try {
                cursor = mActivity.getContentResolver().query(m_uriQuery_URI, sel, where, null, null);
                // Only when none of the selected ids exist any more is the selection cleared. If
                // some remain, all the ids stay.
                if (cursor != null && cursor.getCount() == 0)
                    clearSelectedList();
            } catch (Exception e) {
                MyLog.custException("CustomFragment", "", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            if (isSelectedListEmpty()) {
                bMultiSelectMode = false;
                if (strWhere != null && TextUtils.isEmpty(strWhere)) {
                    mOptionMenuState = 0;
                } else {
                    mOptionMenuState = 2;
                }
                // The menu is redrawn only when the state actually changed.
                if (orgState != mOptionMenuState) {
                    bResultInvalidate = true;
                }
            }

            return bResultInvalidate;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                if (mActivity != null) {

                    mActivity.invalidateOptionsMenu();

                }
            }
        }
    }

    // Loads the cloud rows of this tab's file type in the background and hands the cursor to the
    // adapter.
    class LoadCloudDataTask extends AsyncTask<String, Void, Cursor> {

        private static final String TAG = "LoadCloudDataTask";

        public LoadCloudDataTask() {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Cursor doInBackground(String... arg0) {
            Cursor cursor = null;
            Log.w("DebugTrace", "LoadCloudDataTask->doInBackground");
            if (mDataSourceType == StorageType.TYPE_LOCAL) {
                return cursor;
            }

            // A detached fragment loads nothing.
            if (getActivity() == null) {
                return cursor;
            }

            int filter_type;
            switch (m_iFragmentType) {
            case 1:
                filter_type = 1;
                break;
            case 2:
                filter_type = 2;
                break;
            case 3:
                filter_type = 3;
                break;
            case 5:
                filter_type = 4;
                break;
            // Types without a cloud filter give a null cursor, which empties the list.
            default:
                return cursor;
            }

            String[] projection;
            projection = new String[] { m_strQuery_ID, m_strQuery_DATA, m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE,
                    m_strQuery_SIZE, m_strQuery_MODIFY_DATE };
            cursor = CloudClient.ListMimeTypeFilterfromDBCursor(getActivity(), m_uriQuery_URI, filter_type, strWhere,
                    strOrder, projection, m_strQuery_MIME_TYPE, m_strQuery_DISPLAY_NAME);
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            Log.w("DebugTrace", "LoadCloudDataTask->onPostExecute");
            // A result that arrives after switching to a local source, or after the detach, is
            // closed.
            if (mDataSourceType == StorageType.TYPE_LOCAL) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            if (getActivity() == null) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }

            mAdapter.changeCursor(cursor);
            if (myPrgBar != null)
                myPrgBar.setVisibility(View.INVISIBLE);

        }

    }

	// Lookup tables for the switches of the photo, video, music and APK tabs, made once.
	private static int[] $SWITCH_TABLE$com$melrolia$cloudagent$CloudAgentResponseType;
	private static int[] $SWITCH_TABLE$com$melrolia$filemanager$data$CopyState;
	private static int[] $SWITCH_TABLE$com$melrolia$filemanager$data$StorageType;

	// Built on the first call and kept in the static field. Each listed constant's ordinal gets a
	// fixed value, and all other entries stay 0. A constant missing from the enum throws
	// NoSuchFieldError, which is caught so the rest are still filled.
	static int[] $SWITCH_TABLE$com$melrolia$cloudagent$CloudAgentResponseType() {
		if ($SWITCH_TABLE$com$melrolia$cloudagent$CloudAgentResponseType != null) {
			return $SWITCH_TABLE$com$melrolia$cloudagent$CloudAgentResponseType;
		}
		int[] table = new int[CloudAgentResponseType.values().length];
		try {
			table[CloudAgentResponseType.RES_TYPE_LISTFILES.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			table[CloudAgentResponseType.RES_TYPE_RENAME.ordinal()] = 7;
		} catch (NoSuchFieldError e) {
		}
		try {
			table[CloudAgentResponseType.RES_TYPE_DELETE.ordinal()] = 8;
		} catch (NoSuchFieldError e) {
		}
		try {
			table[CloudAgentResponseType.RES_TYPE_MOVEFILE.ordinal()] = 17;
		} catch (NoSuchFieldError e) {
		}
		try {
			table[CloudAgentResponseType.NEW_RES_TYPE_LISTFILES.ordinal()] = 18;
		} catch (NoSuchFieldError e) {
		}
		$SWITCH_TABLE$com$melrolia$cloudagent$CloudAgentResponseType = table;
		return table;
	}

	// Uses the same scheme for CopyState: COPY 2, MOVE 3, UPLOAD 4, DOWNLOAD 5.
	static int[] $SWITCH_TABLE$com$melrolia$filemanager$data$CopyState() {
		if ($SWITCH_TABLE$com$melrolia$filemanager$data$CopyState != null) {
			return $SWITCH_TABLE$com$melrolia$filemanager$data$CopyState;
		}
		int[] table = new int[CopyState.values().length];
		try {
			table[CopyState.COPY.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			table[CopyState.MOVE.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			table[CopyState.UPLOAD.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}
		try {
			table[CopyState.DOWNLOAD.ordinal()] = 5;
		} catch (NoSuchFieldError e) {
		}
		$SWITCH_TABLE$com$melrolia$filemanager$data$CopyState = table;
		return table;
	}

	// Uses the same scheme for StorageType, with only TYPE_LOCAL 1 and TYPE_CLOUD 2 filled in.
	static int[] $SWITCH_TABLE$com$melrolia$filemanager$data$StorageType() {
		if ($SWITCH_TABLE$com$melrolia$filemanager$data$StorageType != null) {
			return $SWITCH_TABLE$com$melrolia$filemanager$data$StorageType;
		}
		int[] table = new int[StorageType.values().length];
		try {
			table[StorageType.TYPE_LOCAL.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			table[StorageType.TYPE_CLOUD.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		$SWITCH_TABLE$com$melrolia$filemanager$data$StorageType = table;
		return table;
	}
}
