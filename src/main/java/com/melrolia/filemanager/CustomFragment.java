package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;
import com.melrolia.statistics.Statistics;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({"HandlerLeak", "NewApi"})
public class CustomFragment extends Fragment {
	
	private static final String TAG = "CustomFragment";
	private static final boolean DEBUG = true;
	
	private Activity mActivity;
	private short fiheventid;
	private short fihpageid;

	//Fragment Index, default == 0
	private int mFragmentIndex = 0;
	private SpinnerListItem mCurSpinnerListItem = null;
	
	public static class ViewHolder {
		public TextView title;
		public LinearLayout linear;
		public ImageView menuKey;
		public CheckBox check;
		public ImageView image;
		public CheckBox checkBox;
		public StorageType type;

		public String strName;
		public String strPath;
		public String strDate;
		public String mimeType;
		public String mAppID;
		public int size;
		public int position;
		public long fileID;
		
		public Uri uri;
		public long songID;
	}

	private FragmentListener countListener;

	private int m_iFragmentType;

	private boolean bMultiSelectMode;

	private GridView mGridView;
	private ListView mListView;
	private AbsListView mCustView;
	private int mViewMode = 1;

	private QueryHandler mQueryHandler;
	public static int QUERY_TOKEN = 34;
	private File mContextFile = new File("");
	private MediaContentObserver mCustomContentObserver;
	private CheckItemTask mCheckItemTask;

	//imageView
	private int m_iSortType = 2;
	private String m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";
	private String m_strViewModeKey = "FRAGMENT_IMAGE_VIEWMODE_KEY";
	private String m_strQuery_ID;
	private String m_strQuery_DATA;
	private String m_strQuery_DISPLAY_NAME;
	private String m_strQuery_SIZE;
	private String m_strQuery_PATH;
	private String m_strQuery_MIME_TYPE;
	private String m_strQuery_MODIFY_DATE;
	private Uri m_uriQuery_URI;
	private String m_strQuery_ALBUM_ID;
	private static String strWhere = "";
	private String strOrder = "";
	private String strStorageSrc = "";
	private static int mOptionMenuState = 0;

	private CustomAdapter mAdapter;
	private ViewHolder mCurHolder = null;
	private static final int REQUEST_CODE_RINGTONE_PICK_CONTACT = 0;
	private static final int REQUEST_CODE_PICK_PATH = 1 ;

	private SharedPreferences mSharedPFS = null;

	private int m_iMyViewState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

	private ProgressDialog mFileLoaderPrgDialog;

	private FileManagerApp mAP = null;

	private long mGlobalTaskID = 0;
	
	private int m_iMyItemsCount = 0;
	
	private StorageType mDataSourceType = StorageType.TYPE_LOCAL;
	 
	private FileOperator mFileOperator;
	
	private Cursor mCursor;
	
	private ProgressBar myPrgBar;

	private String mAppID = "";
	private long mOldTime = 0;
	private View mOldView = null;
	private CopyState mCopyState = CopyState.NORMAL;

	private EasyTracker easyTracker = null;
	private String EventID = null;
	private String[] CustomType = {"file_list_all_view", "file_list_photo_view", "file_list_video_view",
			"file_list_audio_view", "file_list_apk_view"};
	private Toast mNoPermissionToast = null;
	
	CustomFragment sActivity ;
	private long startsize ;
	private long endsize ;
	private String startdate = "";
	private String enddate = "";
	private String strShowHide = "";
	private boolean mIsShowHide = false ;

	// Messages act only while this fragment is the top view of the FileManager activity. A message
	// that arrives otherwise is dropped and never retried.
	private Handler mCustomObserverHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			FileManager fileManager = (FileManager) getActivity();
			if (fileManager != null && fileManager.isFragmentTopView(CustomFragment.this)) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 2201:
					if (getActivity() != null) {
						resetLoader();
					}
					break;
				case 8704:
					// Coalesce bursts of content changes into one reload
					removeMessages(2201);
					// Each 8704 removes any pending 2201 and reschedules it, so the loader resets
					// once, 1000 ms after the last change in a burst.
					sendEmptyMessageDelayed(2201, 1000);
					break;
				default:
					break;
				}
			}
		}
	};

	private Handler mSortHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.what is both the sort type and the statistics key. Cases 0 to 3 map to title,
			// size, date and type sorting.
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
			// For any other what value, EventID and fiheventid keep whatever the previous sort
			// message set.
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
		}
	};

	private Handler mUpdateContentHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 7:
				ScoringMech.finishTask(0, 1);
				doCancel();
				break;
			case 4097:
				bMultiSelectMode = false;
				clearSelectedList();
				mAdapter.notifyDataSetChanged();
				// After an operation ends, the menu returns to state 0 when no filter is active
				// and to state 2 when one is.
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
			case 4099:
				// With nothing selected, the delete falls back to the single item last acted on
				// through mCurHolder.
				if (isSelectedListEmpty() && mCurHolder != null) {
					ArrayList<Long> IDs = new ArrayList<Long>();
					IDs.add(Long.valueOf(mCurHolder.fileID));
					doCloudDelete(IDs);
				} else {
					// The selection is copied first, so the delete works on a snapshot even if the
					// selected list changes afterwards.
					ArrayList<Long> IDs = new ArrayList<Long>(getSelectedList());
					doCloudDelete(IDs);
				}
				onItemSelectedChange();
				break;
			case 4102:
				if (getActivity() != null) {
					startQuery();
				}
				break;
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
					((FileManager) getActivity()).dismissLoaderWaitDlg();
					getActivity().invalidateOptionsMenu();
					startQuery();
				}
				ScoringMech.finishTask(0, 1);
				break;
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
					((FileManager) getActivity()).dismissLoaderWaitDlg();
					getActivity().invalidateOptionsMenu();
					startQuery();
				}
				ScoringMech.finishTask(0, 1);
				break;
			case 8192:
				doSignOut();
				break;
			case 8448:
				int storageId = msg.arg1;
				// Only storage id 5 opens the path picker. The case returns instead of breaking,
				// so the switch is left right after.
				switch (storageId) {
				case 5:
					selectPath(32, 3);
					return;
				default:
					return;
				}
			case 8707:
				Toast.makeText(mActivity, R.string.fih_file_browser_move_fail, Toast.LENGTH_SHORT).show();
				break;
			case 8708:
				Toast.makeText(mActivity, R.string.fih_file_browser_move_success, Toast.LENGTH_SHORT).show();
				break;
			case 8709:
				Toast.makeText(mActivity, R.string.fih_file_browser_copy_upload, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};
	
	Dialog chooser_cloud = null;
	
	private BroadcastReceiver NetWorkChangeBroadcastReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Any single connected network is enough to keep the cloud chooser dialog open. It is
            // dismissed with a toast only when none is connected.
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
	
	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			// The APK list reloads on this broadcast only for fragment type 4 showing local
			// storage.
			if (m_iFragmentType == 4 && mDataSourceType == StorageType.TYPE_LOCAL){
				startQuery();
			}
		}
		
	};
	
	private BroadcastReceiver myScanBroadcastReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
		    startLocalApkScan();
		}
	};
	
	private BroadcastReceiver mSDcardMonitor = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		    startQuery();
		}
	};
	
	private BroadcastReceiver mDataSourceMonitor = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast can arrive after the fragment is detached, so it is logged and ignored
			// when there is no activity.
			if (getActivity() == null){
				if (DEBUG) MyLog.e(TAG, "CustFragment has been destroyed when received DataSource Broadcast!!");
			} else {
				Bundle bundle = intent.getExtras();
				int curPos;
				if (bundle != null){
					curPos = bundle.getInt("SPINNERLIST_CUR_POSITION");
					// A position outside the spinner list, or a missing extras bundle, falls back
					// to the current spinner selection.
					if ((curPos < 0) || (curPos >= SpinnerList.getCount())) curPos = SpinnerList.getCurrentSelection();
				}
				else curPos = SpinnerList.getCurrentSelection();
				
				final int spinnerPos = curPos;
				// The reload runs on the UI thread because it resets the adapter and the options
				// menu.
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Values are set from the new spinner position before the cursor is
						// cleared and the query restarts, so the new query uses the new source.
						initCustValues(spinnerPos);
						clearOptionStatusStorageChanged();
						clearCursorAdapter();
						startQuery();
						
    					if (getActivity() != null){
                            ((FileManager) getActivity()).dismissLoaderWaitDlg();
    				        getActivity().invalidateOptionsMenu();
    					}
					}
				});
			}
		}
	};

	private Runnable checkItemRunnable = new Runnable() {

		@Override
		public void run() {
			doCheckItemTask();
		}
	};

	List<Long> mCheckedItems = new ArrayList<Long>();

	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mSelectedPosition = position;
			ViewHolder holder = (ViewHolder) view.getTag();
			// In multi-select mode a tap toggles the item. Removing the last selected item leaves
			// multi-select mode and resets the menu to state 0.
			if (bMultiSelectMode) {
				if (isContainInSelectedList(holder.fileID)) {
					removeSelectedItem(holder.fileID);
					if (isSelectedListEmpty()) {
						mOptionMenuState = 0;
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
				long currenttime = System.currentTimeMillis();
				// Ignore a second tap on the same item within 500 ms
				if (mOldView != null && view.equals(mOldView) && currenttime - mOldTime < 500) {
					mOldView = view;
					mOldTime = currenttime;
				} else {
					mOldView = view;
					mOldTime = currenttime;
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

	AdapterView.OnItemLongClickListener mOnItemlLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if (DEBUG) MyLog.d(TAG, "onItemLongClick position = " + position);
			// Returning true consumes the long press outside multi-select mode. Inside it, the
			// press goes on to normal handling.
			return !bMultiSelectMode;
		}
	};

	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			m_iMyViewState = scrollState;
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// Both arms of the conditional test the same thing, so any non-local source other
				// than type 1 or 2 skips decoding. Local storage always decodes.
				if (mDataSourceType != StorageType.TYPE_LOCAL
						&& (mDataSourceType == StorageType.TYPE_CLOUDAGENT_LAN
						? m_iFragmentType != 1 && m_iFragmentType != 2
						: m_iFragmentType != 1 && m_iFragmentType != 2)) {
					break;
				}
				AbsListView myView = getMyView();
				int iFirst = view.getFirstVisiblePosition();
				int iLast = view.getLastVisiblePosition();
				// Positions are checked against the adapter count first, because a list that
				// changed since the scroll began can report positions past its end.
				if (iFirst >= 0 && iLast >= 0 && iFirst < myView.getCount() && iLast < myView.getCount()) {
					int iMin = iFirst < iLast ? iFirst : iLast;
					int iMax = iFirst < iLast ? iLast : iFirst;
					// Decode thumbnails of the visible items
					ArrayList<ViewHolder> holderList = new ArrayList<ViewHolder>();
					// The child index is iMax - i, so the loop runs from 0 up to iMax - iMin. For
					// iFirst = 10 and iLast = 14 that reads children 0 to 4, as getChildAt counts
					// from the first visible row and not from the adapter position.
					for (int i = iMax; i >= iMin; i--) {
						View item = myView.getChildAt(iMax - i);
						ViewHolder holder = (ViewHolder) item.getTag();
						if (holder != null) {
							// On this source only items whose MIME type is exactly "image/jpeg"
							// are queued for decoding.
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
						// A serial executor runs the decode batches one after another, so a new
						// scroll batch never competes in parallel with the one before it.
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
		
	private void regNetWorkChangeBroadcastReceiver() {
		final String strNetWorkChange = ConnectivityManager.CONNECTIVITY_ACTION;
		IntentFilter filter = new IntentFilter(strNetWorkChange);
		// Registered on the application context, so unregistering must also go through the
		// application context, as unregNetWorkChangeBroadcastReceiver does.
		getActivity().getApplicationContext().registerReceiver(NetWorkChangeBroadcastReceiver, filter);
	}
	
	private void unregNetWorkChangeBroadcastReceiver(){
		getActivity().getApplicationContext().unregisterReceiver(NetWorkChangeBroadcastReceiver);
	}
	
	private void regApkScanStateChangedReceiver(){
		// The register and unregister pairs below act only for fragment type 4, so both calls of a
		// pair must see the same m_iFragmentType. Otherwise unregisterReceiver throws for a
		// receiver that was never registered.
		if (this.m_iFragmentType == 4){
			String strMyScanBrocastAction = "APK_SCANER_BROADCAST_INTENT_START_SCAN";
			IntentFilter filter = new IntentFilter(strMyScanBrocastAction);
			
			mActivity.registerReceiver(myScanBroadcastReceiver, filter);
		}
	}
	
	private void unregApkScanStateChangedReceiver(){
		if (this.m_iFragmentType == 4){
			mActivity.unregisterReceiver(myScanBroadcastReceiver);
		}
	}
	
	private void registerApkScanerReceiver() {
		if (this.m_iFragmentType == 4) {
			String strBroadcastAction = "com.melrolia.filemanager.apkscaner";
			IntentFilter filter = new IntentFilter(strBroadcastAction);
			
			mActivity.registerReceiver(myBroadcastReceiver, filter);
		}
	}
	
	private void unregisterApkScannerReceiver() {
		if (this.m_iFragmentType == 4){
			mActivity.unregisterReceiver(myBroadcastReceiver);
		}
	}
}
