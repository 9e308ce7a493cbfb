/*
 * Shows APK files from the data source picked in the spinner as a grid or a list, with selection,
 * search, sort and file operations. The source can be local storage through ApksProvider, a cloud
 * account, favorites or recent files. initCustValues fixes the query URI, the column names and the
 * sort order. startQuery then runs an AsyncQueryHandler query or LoadCloudDataTask, and the
 * resulting cursor reaches CustomAdapter, which binds rows per source and has DecodeBitmapThread
 * fill in icons. Receivers, a content observer and several Handlers trigger requeries or finish
 * worker-thread operations on the UI thread, while mOptionMenuState marks normal (0), select (1)
 * and search (2) state.
 */
package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.melrolia.ScoringMech.ScoringMech;
import com.melrolia.cloudagent.CloudAgentResponseType;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2v.CloudAgentUtils;
import com.melrolia.cloudclient.CloudClient;
import com.melrolia.cloudclient.CloudStoreInfo;
import com.melrolia.cloudclient.FolderInfo;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.contentobserver.MediaContentObserver;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.myfavorite.FavoriteClient;
import com.melrolia.filemanager.myfavorite.FavoriteUtils;
import com.melrolia.filemanager.provider.ApksProvider;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.provider.RecentDBUtil;
import com.melrolia.filemanager.recent.RecentClient;
import com.melrolia.filemanager.recent.RecentUtils;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;
import com.melrolia.netstorage.CommonMsg;
import com.melrolia.netstorage.CreateFolderDialog;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lint is told to ignore the implicit fragment reference held by the anonymous Handler subclasses
 * below, and the calls to newer platform APIs.
 */
@SuppressLint({"HandlerLeak", "NewApi"})
public class ApkFragment extends CustomFragment {
	private static final String TAG = "ApkFragment";
	private static final boolean DEBUG = true;
	// Never assigned in this class, so it stays 0 wherever it is passed as the page id to
	// Statistics.eventStatistics.
	private short fihpageid;
	// Created in onCreate. It runs the local, favorite and recent queries in the background and
	// hands each cursor to CustomAdapter in onQueryComplete.
	private QueryHandler mQueryHandler;
	// Created in onCreate and attached to whichever of the grid or list view is active. It reads
	// the fragment's mCursor directly rather than a cursor of its own.
	private CustomAdapter mAdapter;
	// Starts as an empty path. myOptionsItemSelected points it at the single checked local file,
	// and the share, detail and shortcut actions use it.
	private File mContextFile = new File("");
	// Found in onCreateView. QueryHandler and LoadCloudDataTask hide it when results arrive, but
	// QueryHandler leaves it visible while the application still reports that an APK scan is
	// needed.
	private ProgressBar myPrgBar;
	private static final int REQUEST_CODE_RINGTONE_PICK_CONTACT = 0;
	// 2 = sort by modify date
    private int m_iSortType = 2;// 0: order by name,1: order by size,2: order by last modify date,3: order by type
	// initCustValues replaces this with FRAGMENT_APK_SORT_PREFS_KEY, the key setSortType then
	// reads and writes.
	private String m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";
	// ORDER BY clause used by every query. It is rebuilt from m_iSortType in initCustValues and
	// setSortType, and startQuery() replaces it with open_time DESC for recent files.
	private String strOrder = "";
    // the param of query.
	private String strQuery = null; // for store the search string.
    // Set for the local, favorite and recent sources only. matrixCursorFromCursor reads this
    // column to drop dot-files, and setLocalViewItem takes each row's path from it.
    private String m_strQuery_PATH; // column name of the file path.
	// /////////////////////////////////////////////////////////
	// / custom data for filemanager
	// /////////////////////////////////////////////////////////

	private ViewHolder mCurHolder = null;
	// Account id of the current cloud, favorite or recent spinner item; setCloudViewItem copies it
	// into each cloud row's holder.
	private String mAppID = "";
	// Time and view of the last tap that was handled. onItemClick compares a new tap against them
	// to drop a repeat tap on the same row.
	private long mOldTime = 0;
	private View mOldView = null;
    // for copy one file to other place menu
    private CopyState mCopyState = CopyState.NORMAL;
	// Built on first need and reused afterwards, so repeated refused SD-card operations re-show
	// one toast instead of creating new ones.
	private Toast mNoPermissionToast = null;
	// Receives messages from the MediaContentObserver built in onAttach. Every message is ignored
	// unless FileManagerMain reports this fragment as the top view, so pages that are not showing
	// do not requery.
	@SuppressLint("HandlerLeak")
	private Handler mCustomObserverHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The activity is null once the fragment is detached, and the message is then skipped
			// as well.
			FileManagerMain fileManager = (FileManagerMain) ApkFragment.this.getActivity();
			if (fileManager != null) {
				if (fileManager.isFragmentTopView(ApkFragment.this)) {

					super.handleMessage(msg);
					switch (msg.what) {
					// Each 8704 cancels a pending 2201 and schedules a new one. For example,
					// notifications at 0, 300 and 800 ms lead to a single requery at about 1800
					// ms.
					case 8704:
						// coalesce change notifications into one delayed requery
						removeMessages(2201);
						sendEmptyMessageDelayed(2201, 1000);
						break;
					// The delayed requery checks for an activity again, because the fragment may
					// have been detached during the one-second wait.
					case 2201:
						if (ApkFragment.this.getActivity() != null) {
							resetLoader();
						}
						break;
					default:
						break;
					}
				}
			}
		}
	};
	// Receives the index chosen in SortDialog as msg.what. setSortType saves it and requeries, and
	// the choice is then logged. For an index outside 0 to 3, EventID and fiheventid keep whatever
	// values they last held.
	private Handler mSortHandler = new Handler() {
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
			}
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
		}
	};
	// Finishing point for dialogs and worker threads: they send a code here and the work runs on
	// the thread that created the fragment, because Handler() binds to the creating thread's
	// looper. The codes match those sent by doDownloadAsync, doUploadAsync, doMoveAsync2,
	// doCloudPaste and handleCloudAgentResponese. Most cases leave select mode, refresh the rows
	// or cancel.
	private Handler mUpdateContentHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// paste finished: open the target directory for copy or move
				ScoringMech.finishTask(0, 1);
				if (msg.obj != null) {
					// A name sent with the message is stored in the static
					// FileListFragment.mNewFileName, which that class shares.
					FileListFragment.mNewFileName = msg.obj.toString();
				}
				// Only copy and move go on to open the target folder. Other transfers stop after
				// recording the name.
				if (mCopyState != CopyState.COPY && mCopyState != CopyState.MOVE) {
					break;
				}
				// mPasteIntent is the picker result saved in onActivityResult. When it has no
				// FETCH_FOLDER_SPINNER_POSITION, the spinner goes to position 0.
				String appid = mPasteIntent.getStringExtra("FETCH_FOLDER_APPID_KEY");
				int pos = mPasteIntent.getIntExtra("FETCH_FOLDER_SPINNER_POSITION", 0);
				if (getActivity() != null) {
					((FileManagerMain) getActivity()).setCurrentSpinner(pos);
					((FileManagerMain) getActivity()).openPasteDirectory(mPasteFromSpinner,
							mPasteIntent, mCopyState, appid);
				}
				break;
			case 1:
				startQuery();
				break;
			case 7:
				doCancel();
				break;
			// Leaves select mode and clears the checked IDs. Only a non-null, empty strWhere
			// returns to normal state with a fresh query. Any other value, null included, keeps
			// search state 2 and the filtered list.
			case 16:
				bMultiSelectMode = false;
				clearSelectedList();
				mAdapter.notifyDataSetChanged();
				if (strWhere != null && TextUtils.isEmpty(strWhere)) {
					mOptionMenuState = 0;
					if (getActivity() != null) {
						((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
						startQuery();
					}
				} else {
					mOptionMenuState = 2;
				}
				break;
			// Same exit as case 16. doDownloadAsync sends it once its request returns or fails.
			case 4104:
				bMultiSelectMode = false;
				clearSelectedList();
				mAdapter.notifyDataSetChanged();
				if (strWhere != null && TextUtils.isEmpty(strWhere)) {
					mOptionMenuState = 0;
					if (getActivity() != null) {
						((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
						startQuery();
					}
				} else {
					mOptionMenuState = 2;
				}
				ScoringMech.finishTask(0, 1);

				break;
			// Unlike the cases above, TextUtils.isEmpty treats a null strWhere as no search, so
			// null also returns to state 0 and requeries here.
			case 4097:
				if (mDataSourceType == StorageType.TYPE_RECENT) {
					Utils.setSpinnerRecentItem();
				}
				bMultiSelectMode = false;
				clearSelectedList();
				mAdapter.notifyDataSetChanged();
				dissmissWaitDialog();
				if (TextUtils.isEmpty(strWhere)) {
					mOptionMenuState = 0;
					startQuery();
				} else {
					mOptionMenuState = 2;
				}
				onItemSelectedChange();
				doCancel();
				ScoringMech.finishTask(0, 1);

				break;
			// doMoveAsync2 sends this whether or not the move request raised, so the wait dialog
			// and the selection are always cleared.
			case 8718:
				bMultiSelectMode = false;
				clearSelectedList();
				mAdapter.notifyDataSetChanged();
				dissmissWaitDialog();

				if (TextUtils.isEmpty(strWhere)) {
					mOptionMenuState = 0;
					startQuery();
				} else {
					mOptionMenuState = 2;
				}
				onItemSelectedChange();
				doCancel();
				ScoringMech.finishTask(0, 1);

				break;
			case 4098:
				doCancel();
				break;
			// Clears the selection without requerying, so the current rows stay on screen.
			case 4100:
				doCancel();
				bMultiSelectMode = false;
				clearSelectedList();
				mAdapter.notifyDataSetChanged();
				if (strWhere != null && TextUtils.isEmpty(strWhere)) {
					mOptionMenuState = 0;
				} else {
					mOptionMenuState = 2;
				}
				break;
			// Sent from handleCloudAgentResponese, possibly while the fragment is detached, so the
			// requery only runs with an attached activity.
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
				break;
			// doUploadAsync sends this once its request returns or fails.
			case 4105:
				bMultiSelectMode = false;
				clearSelectedList();
				mAdapter.notifyDataSetChanged();
				if (strWhere != null && TextUtils.isEmpty(strWhere)) {
					mOptionMenuState = 0;
					if (getActivity() != null) {
						((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
						startQuery();
					}
				} else {
					mOptionMenuState = 2;
				}
				doCancel();
				ScoringMech.finishTask(0, 1);

				break;
			// Only storage id 5 is handled: it opens the picker through selectPath(32, 3). Any
			// other id does nothing.
			case 8448:
				// arg1 holds the storage id
				switch (msg.arg1) {
				case 5:
					selectPath(32, 3);
					break;
				default:
					break;
				}
				break;
			// Move-result toasts. handleCloudAgentResponese sends 8708 followed by 4102 on
			// success, and 8707 alone on failure.
			case 8708:
				Toast.makeText(mActivity, R.string.fih_file_browser_move_success, Toast.LENGTH_SHORT).show();
				break;
			case 8707:
				Toast.makeText(mActivity, R.string.fih_file_browser_move_fail, Toast.LENGTH_SHORT).show();
				break;
			// doCloudPaste sends this after queuing the upload. It cancels the selection, and
			// doCloudPaste then sends 7, which cancels again.
			case 8709:
				Toast.makeText(mActivity, R.string.fih_file_browser_copy_upload, Toast.LENGTH_LONG).show();
				doCancel();
				break;
			// showPasteModeDialog calls getString, which throws IllegalStateException when the
			// fragment is no longer attached. The catch logs that instead of crashing.
			case 8728:
				try {
					showPasteModeDialog();
				} catch (IllegalStateException er) {
					Log.e(TAG,"showPasteModeDialog ERRO="+er.toString());
				}
				break;
			case 8736:
				showToast(R.string.fih_file_compress_file_exsit_txt, Toast.LENGTH_SHORT);
				break;
			// 8192 is SHOW_SIGN_OUT_ALERT, the code showSignoutAlertDlg hands to CommonAlertDlg
			// together with this handler.
			case 8192:
				doSignOut();
				break;
			// Cloud delete. When nothing is checked but a current holder exists, only that one
			// file is deleted. Otherwise recent files use their recent IDs and other sources use
			// the checked IDs.
			case 4099:
				if (isSelectedListEmpty() && mCurHolder != null) {
					ArrayList<Long> IDs = new ArrayList<Long>();
					IDs.add(Long.valueOf(mCurHolder.fileID));
					doCloudDelete(IDs);
				} else {
					ArrayList<Long> IDList = new ArrayList<Long>();
					if (mDataSourceType == StorageType.TYPE_RECENT) {
						IDList.addAll(getRecentIDList());
					} else {
						IDList.addAll(getSelectedList());
					}
					doCloudDelete(IDList);
				}
				onItemSelectedChange();
				break;
			}
		}
	};
	// Registered in onCreate for the APK scanner action. Only the local source requeries, since
	// only its rows come from the scanned provider.
	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mDataSourceType == StorageType.TYPE_LOCAL) {
				startQuery();
			}
		}
	};
	// A request to start scanning restarts the local APK scan.
	private BroadcastReceiver myScanBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			startLocalApkScan();
		}
	};
	// Requeries on any media mount, removal, eject or scanner event. startQuery itself returns
	// early if the spinner now points at another source type.
	private BroadcastReceiver mSDcardMonitor = new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            startQuery(); 
        }  
    };
    // Local broadcast for a new spinner selection. The chosen position comes from
    // SPINNERLIST_CUR_POSITION; the spinner's current selection is used instead when there are no
    // extras or the value is outside 0 to count-1, so with 4 items, -1 or 4 falls back. When
    // extras exist but lack the key, getInt returns 0 and position 0 is used.
    private BroadcastReceiver mDataSourceMonitor = new BroadcastReceiver() {
		@Override  
		public void onReceive(final Context context,final Intent intent) {
			if (getActivity() == null) {
				MyLog.e(TAG, "CustFragment has been destroyed when received DataSource Broadcast!!");
				return;
			}
			Bundle extras = intent.getExtras();
			int spinnerPos;
			if (extras != null) {
				int curPos = extras.getInt("SPINNERLIST_CUR_POSITION");
				if (curPos < 0 || curPos >= SpinnerList.getCount()) {
					spinnerPos = SpinnerList.getCurrentSelection();
				} else {
					spinnerPos = curPos;
				}
			} else {
				spinnerPos = SpinnerList.getCurrentSelection();
			}
			// initCustValues runs first so that startQuery sees a matching URI, columns and source
			// type. The old selection and rows are cleared before the new query, so nothing from
			// the previous source is shown or acted on.
			getActivity().runOnUiThread(new Runnable() {
				public void run(){
						initCustValues(spinnerPos);
						clearOptionStatusStorageChanged();
						clearCursorAdapter();
						startQuery();
						if (getActivity() != null) {
							((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
							getActivity().invalidateOptionsMenu();
						}
				}
			});
		}
	};
	// In select mode a tap toggles the row in both selection lists; otherwise it opens the file.
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(final AdapterView<?> arg0, final View view,
				int position, long arg3) {
			final ViewHolder holder = (ViewHolder) view.getTag();
			if (bMultiSelectMode == true) {
				// When the last checked row is removed, select mode ends in normal state, or in
				// search state 2 if a search filter is active.
				if (isContainInSelectedList(holder.fileID)) {
					removeSelectedItem(holder.fileID);
					mIsSelectAll = false;
					if (isSelectedListEmpty() == true) {
						if (TextUtils.isEmpty(strWhere))
							mOptionMenuState = 0;
						else
							mOptionMenuState = 2;
						bMultiSelectMode = false;
					}
				} else {
					// Select-all is flagged once every row is checked, for example 12 rows and 12
					// IDs.
					add2SelectedList(holder.fileID);
					if (mCustView.getAdapter().getCount() == mCheckedItems
									.size()) {
						mIsSelectAll = true;
					}
					mOptionMenuState = 1;
					bMultiSelectMode = true;
				}
				ViewHolder currectHolder = new ViewHolder();
				currectHolder.type = mDataSourceType;
				// The APK provider URI is the default and stays in use for any source type not
				// listed below.
				Uri currentUri = Uri.withAppendedPath(ApksProvider.CONTENT_AUTHORITY_SLASH,
						"apk/" + Long.toString(holder.fileID));
				if (mDataSourceType == StorageType.TYPE_LOCAL) {
					currentUri = Uri.withAppendedPath(ApksProvider.CONTENT_AUTHORITY_SLASH,
							"apk/" + Long.toString(holder.fileID));
				} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
					currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long
							.toString(holder.fileID));
				} else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
					currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long
							.toString(holder.fileID));
				} else if (mDataSourceType == StorageType.TYPE_RECENT) {
					currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long
							.toString(holder.fileID));
				}
				// getAPKsHolderFromUri fills a fuller holder for the row, and that holder is what
				// the ViewHolder list keeps for menu actions. It is toggled separately from the ID
				// list.
				currectHolder = getAPKsHolderFromUri(currentUri, holder, SpinnerList.getCurrentSpinnerItem());
				if (isContainInSelectedViewHolderList(currectHolder)) {
					removeSelectedViewHolderItem(currectHolder);
				} else {
					add2SelectedViewHolderList(currectHolder);
							if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
								mIsSelectAll = true;
					}
				}
				// The menu, the row checkmarks and the selection count are refreshed only after
				// both lists are updated.
				mActivity.invalidateOptionsMenu();
				mAdapter.notifyDataSetChanged();
				onItemSelectedChange();
				changeMenuState();
			} else {
				// ignore a second tap on the same item within 500 ms
				long currenttime = System.currentTimeMillis();
				// The stored time moves on even for an ignored tap. Taps at 0, 400 and 800 ms
				// therefore open the file once, because each repeat falls within 500 ms of the tap
				// before it.
				if (mOldView != null && view.equals(mOldView) && (currenttime - mOldTime < 500)) {
					mOldView = view;
					mOldTime = currenttime;
				} else {
					mOldView = view;
					mOldTime = currenttime;
					// Any exception while opening shows a not-available toast instead. Examples
					// are ActivityNotFoundException when no app handles the type, or the
					// IllegalArgumentException viewItem throws for a favorite whose storage item
					// is gone.
					try {
						viewItem(holder);
					} catch (Exception e) {
						Toast.makeText(getActivity(), R.string.fih_file_browser_application_not_available_txt, Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		}
	};
	// Stores the scroll state in m_iMyViewState. getView and DecodeBitmapThread read it so that
	// icons are decoded only while the view is idle.
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			m_iMyViewState = scrollState;
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// On reaching idle, only the local source with fragment type 5 decodes the icons
				// of the rows now on screen.
				if (mDataSourceType == StorageType.TYPE_LOCAL
						&& m_iFragmentType == 5) {
					if (mDataSourceType == StorageType.TYPE_FAVORITE
							|| mDataSourceType == StorageType.TYPE_RECENT) {
						if (mViewMode == 0) {
							break;
						}
					}
					AbsListView absView = getMyView();
					// Both positions are checked against the view's count. iMin and iMax are
					// simply the smaller and the larger of the two.
					int iFirst = view.getFirstVisiblePosition();
					int iLast = view.getLastVisiblePosition();
					if (iFirst >= 0 && iLast >= 0 && iFirst < absView.getCount()
							&& iLast < absView.getCount()) {
						int iMin;
						int iMax;
						if (iFirst < iLast) {
							iMin = iFirst;
						} else {
							iMin = iLast;
						}
						if (iFirst < iLast) {
							iMax = iLast;
						} else {
							iMax = iFirst;
						}
						ArrayList<ViewHolder> holderList = new ArrayList<ViewHolder>();
						// getChildAt counts from the first visible row. With rows 10 to 14
						// visible, i from 14 down to 10 gives children 0 to 4, so holders are
						// collected top to bottom.
						for (int i = iMax; i >= iMin; i--) {
							View item = absView.getChildAt(iMax - i);
							ViewHolder holder = (ViewHolder) item.getTag();
							if (holder != null) {
								holderList.add(holder);
							}
						}
						if (holderList.size() > 0){
							// isNeedStop is true, so this task takes a new global task id and any
							// earlier stoppable task ends at its next check. The serial executor
							// runs decode tasks one at a time.
							new DecodeBitmapThread(getActivity(), holderList, true).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
						}
					}
				}
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				break;
			}
		}
	};

	// /////////////////////////////////////////////////////////
	// / end data for filemanager
	// /////////////////////////////////////////////////////////

	// /////////////////////////////////////////////////////////
	// / customize listener for filemanager
	// /////////////////////////////////////////////////////////

	private void showPasteModeDialog(){
		// Shown when a paste meets a name that already exists in the target. The title names the
		// file at Constants.PausePosition in the saved selection, and the four choices map to
		// PASTE_MODE 0 to 3 in list order.
		String title;
		String name;
		String[] items={getString(R.string.copy_this_item),getString(R.string.copy_all_items),
				getString(R.string.replace_this_item),getString(R.string.replace_all_items)};
		Dialog choiceDialog;
		// Paths are looked up from the saved mSelectedFileList IDs, not from the current
		// selection.
		ArrayList<String> list = DeleteDialog.getFilePathArrayFromID(getActivity(), mSelectedFileList,m_iFragmentType);
		File fromfile= new File(list.get(Constants.PausePosition));
		name = fromfile.getName();
		title = getString(R.string.have_same_items)+"\n"+name;
		choiceDialog = new AlertDialog.Builder(mActivity)
		.setTitle(title)
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	// Cancel resets the shared paste mode to -1 and the pause position to 0, and
		    	// empties the saved list, so the next paste starts fresh.
		    	Constants.PASTE_MODE=-1;
				Constants.PausePosition = 0;
				mSelectedFileList.clear();
		    }
		})
		.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Constants.PASTE_MODE = which;
				// The choice resumes the paste with the intent and spinner items that
				// onActivityResult saved.
				doNewPaste(mPasteIntent,mPasteFromSpinner,mPasteToSpinner,mSelectedFileList);
				dialog.dismiss();
			}
		}).create();
		choiceDialog.show();
	}

	// Each of the four register methods is called once from onCreate and paired with an unregister
	// in onDestroy. unregisterReceiver throws IllegalArgumentException for a receiver that is not
	// registered, so the pairs must stay balanced.
	private void regApkScanStateChangedReceiver(){
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("APK_SCANER_BROADCAST_INTENT_START_SCAN");
		mActivity.registerReceiver(myScanBroadcastReceiver, iFilter);

	}

	private void unregApkScanStateChangedReceiver(){
		mActivity.unregisterReceiver(myScanBroadcastReceiver);

	}


	private void registerApkScanerReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.melrolia.filemanager.apkscaner");
		mActivity.registerReceiver(myBroadcastReceiver, filter);

	}
	
	private void unregisterApkScannerReceiver(){

		mActivity.unregisterReceiver(myBroadcastReceiver);

	}
	
	// Media broadcasts carry a file data URI, and an IntentFilter with no data scheme does not
	// match intents that have data. Without addDataScheme for file, none of these actions would
	// arrive.
	private void registerSdcardReceiver() {
		IntentFilter sd_filter = new IntentFilter();
		sd_filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		sd_filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		sd_filter.addAction(Intent.ACTION_MEDIA_SHARED);
		sd_filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		sd_filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		sd_filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		sd_filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		sd_filter.addAction(Intent.ACTION_MEDIA_EJECT);
		sd_filter.addDataScheme("file");
		getActivity().registerReceiver(mSDcardMonitor, sd_filter);
	}

	private void unregisterSdcardReceiver() {
		getActivity().unregisterReceiver(mSDcardMonitor);
	}

	// After the base class clears its cursor state, this redraws the fragment's adapter as well.
	// mAdapter is still null before onCreate.
	protected void clearCursorAdapter() {
		super.clearCursorAdapter();

		if(mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}
	
	// A long press always enters select mode and toggles the row. Returning true keeps the same
	// press from also firing onItemClick.
	AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
				long id) {

			bMultiSelectMode = true;
			mOptionMenuState = 1;
			ViewHolder holder = (ViewHolder) view.getTag();
			
			// With nothing checked yet, the pressed row becomes mCurHolder, the holder used by
			// rename and other single-item actions.
			if(mCheckedItems != null && mCheckedItems.size() ==0)
			{
				mCurHolder = holder;//For rename.
			}
			
			// bMultiSelectMode was set just above, so this block runs on every long press.
			if (bMultiSelectMode) {
				
				if (isContainInSelectedList(holder.fileID)) {
					removeSelectedItem(holder.fileID);	
					
					if(isSelectedListEmpty()){
						if (TextUtils.isEmpty(strWhere))
							mOptionMenuState = 0;
						else
							mOptionMenuState = 2;
						bMultiSelectMode = false;
					}
				} else {
					add2SelectedList(holder.fileID);	
					
					// check if every item is now selected
					if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size())
					{
						mIsSelectAll = true;
					}
					mOptionMenuState = 1;
					bMultiSelectMode = true;
				}
				
				ViewHolder currectHolder;
				currectHolder = new ViewHolder();
				Uri currentUri = null;
				currectHolder.type = mDataSourceType;
				if (mDataSourceType == StorageType.TYPE_LOCAL) {
					currentUri = Uri.withAppendedPath(ApksProvider.CONTENT_AUTHORITY_SLASH,"apk/" + Long.toString(holder.fileID));
				} else if(mDataSourceType == StorageType.TYPE_CLOUD) {
					currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
				} else if(mDataSourceType == StorageType.TYPE_FAVORITE) {
					currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
				} else if(mDataSourceType == StorageType.TYPE_RECENT) {
					currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
				}
			
				currectHolder = getAPKsHolderFromUri(currentUri,holder,SpinnerList.getCurrentSpinnerItem());
					
				if(isContainInSelectedViewHolderList(currectHolder)){
					removeSelectedViewHolderItem(currectHolder);
				}else{
					add2SelectedViewHolderList(currectHolder);
					if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size())
					{
						mIsSelectAll = true;
					}
				}
				
				mActivity.invalidateOptionsMenu();
				// setOptionMenuState writes mOptionMenuState and redraws the rows, which shows the
				// check boxes.
				mAdapter.setOptionMenuState(mOptionMenuState);
				onItemSelectedChange();
				changeMenuState();
			}

			return true;
		}
		
	};
	
	// To handle file operations' UI update
	@SuppressLint("HandlerLeak")
	private Handler mSkyDriveCommonHandler = new Handler() {
		// Handles the rename flow. The rename dialog sends the new name here; afterwards
		// handleCloudAgentResponese sends 261 to requery and 8706 to show the completion toast.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			case 261: {
				startQuery();
				break;
			}
			// Cloud rows are renamed by the row's file id under the spinner's account. Favorite
			// and recent rows use the holder's own account id and the fID read from the file_id
			// column. mCurHolder must already be set.
			case CommonMsg.MSG_COMMON_RENAME_FOLDER: {
				if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_CLOUD) {
				    doRenameAsync(SpinnerList.getCurrentSpinnerItem().appid,mCurHolder.fileID,(String)msg.obj);
				}else if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_FAVORITE) {
				    doRenameAsync(mCurHolder.mAppID,mCurHolder.fID,(String)msg.obj);
				}else if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_RECENT) {
                    doRenameAsync(mCurHolder.mAppID,mCurHolder.fID,(String)msg.obj);
                }
			    
                // remember whether a folder is renamed, for the completion toast
			    isRenameFolder = msg.getData().getBoolean(IS_RENAME_FOLDER_KEY, true);
			    break;
			}
			// isRenameFolder defaults to true when the dialog sent no flag, so that case shows the
			// folder message.
			case 8706:{
			    if (isRenameFolder) {
			    	showToast(R.string.folder_renamed, Toast.LENGTH_SHORT);
			    }
			    else {
			    	showToast(R.string.file_renamed, Toast.LENGTH_SHORT);
			    }
			    doCancel();
			    break;
			}
			default:
				break;
			}

		};
	};  
    
    // Runs on the UI thread through QueryViewHolderListHandler.post. It adds every cursor row id
    // to the checked IDs, rebuilds the holder list from them, then sends 8738 to finish.
    Runnable QueryViewHolderListRunnable = new Runnable(){
    	public void run(){
    		
    			ArrayList<Long> tmpList = mAdapter.getAllItemId();
    			
    			addList2SelectedList(tmpList);
    			SelectAllViewHolderList(mCheckedItems);
	            
	            Message msg = new Message();  
	            msg.what = 8738;
	            QueryViewHolderListHandler.sendMessage(msg); 
    		}
    	};
    	
    protected Handler QueryViewHolderListHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				// Clears the in-progress marker. The refresh and doSelectAll run only when this
				// fragment is still the current page.
				case 8738: {
					QueryViewHolderListThread = null;
					Fragment current = (((FileManagerMain) getActivity()).getCurrentFragment());
        	    	if(current != null &&  (current instanceof ApkFragment)){// only while this fragment is still the current one
        	    		if(getSelectedSize()>0)
                			mAdapter.notifyDataSetChanged();
        	    		QueryViewHolderListThread = null;
        	    		doSelectAll();
        	    	}

					break;
				}

				default:
					break;
				}

			};
		};
    
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// initCustValues runs before the saved state is restored and the adapter is built, since
		// it sets the source, columns, sort order and view mode they depend on. It needs
		// mSharedPFS from onAttach. An IllegalStateException there is logged and creation
		// continues with the earlier values.
		try {
			int icurPos = SpinnerList.getCurrentSelection();
			initCustValues(icurPos);
		} catch (IllegalStateException e) {
			MyLog.custException("ApkFragment", "", e);
		}
		
		
		if (savedInstanceState != null) { // restoring saved state
			
			strWhere = savedInstanceState.getString("SAVED_QUERY");
			mOptionMenuState = savedInstanceState
					.getInt("SAVED_OPTION_STATE");
			m_iMyItemsCount = savedInstanceState.getInt("SAVED_ITEM_COUNT");
			
			// A saved selection is restored only if it was made on the same storage root. For a
			// different root the fragment falls back to normal state rather than check unrelated
			// IDs.
			if (mOptionMenuState == 1) {
				String savedRoot = savedInstanceState.getString("SAVED_CUR_ROOT");
				String root = SpinnerList.getCurrentSpinnerItem().root;
				if (!TextUtils.isEmpty(savedRoot) 
						&& savedRoot.equals(root)) {
					bMultiSelectMode = true;
					long[] tempArray = savedInstanceState
							.getLongArray("SAVED_CHECK_LIST");
					ArrayList<Long> tmpList = new ArrayList<Long>();
					for (int i = 0; i < tempArray.length; i++) {
						tmpList.add(tempArray[i]);
					}
					addList2SelectedList(tmpList);
				}else{
					mOptionMenuState= 0;
				}
			}
		}

		// create the adapter
		mQueryHandler = new QueryHandler(mActivity);
		mAdapter = new CustomAdapter(mActivity);
		
		// Receivers are registered here and released in onDestroy, so they stay active for as long
		// as the fragment exists, not only while it is visible.
		regApkScanStateChangedReceiver();
		
		registerApkScanerReceiver();
		
		registerSdcardReceiver();
        
		regDataSourceChangedReceiver();
		super.onCreate(savedInstanceState);
	}


	
	@Override
	public void onPause(){
		super.onPause();

       MyLog.d("ApkFragment","onPause");
	}

	// Spinner changes arrive through LocalBroadcastManager, so only broadcasts sent inside this
	// app reach mDataSourceMonitor.
	private void regDataSourceChangedReceiver(){
		
		IntentFilter filter = new IntentFilter();

		filter.addAction("SPINNER_ITEM_SELECTED_CHANGE");

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDataSourceMonitor,filter);


	}
	private void unregDataSourceChangedReceiver(){

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDataSourceMonitor);
	}

	// Inflates one layout holding both a grid and a list that share the same empty view. mViewMode
	// 0 shows the list and any other value shows the grid, and mCustView points at the visible
	// one. The same adapter and listeners are attached, and mFileOperator is created here, so file
	// actions need the view to exist.
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MyLog.d("ApkFragment","onCreateView");
		
		View v = inflater.inflate(R.layout.gridview_3x, null, false);

		View empty = v.findViewById(R.id.media_empty_content);
		mGridView = (GridView) v.findViewById(R.id.grid_view);
		mGridView.setEmptyView(empty);
		mListView = (ListView) v.findViewById(R.id.list_view);
		mListView.setEmptyView(empty);

		if (mViewMode == 0) {
			mGridView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mCustView = mListView;
		} else {
			mGridView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mCustView = mGridView;
		}

		myPrgBar = (ProgressBar) v.findViewById(R.id.prgbar);
		ImageView iv = (ImageView) v.findViewById(R.id.media_empty_image);
		TextView tv = (TextView) v.findViewById(R.id.media_empty_text);
		iv.setImageResource(R.drawable.no_apks);
		tv.setText(R.string.no_applications);
		mCustView.setAdapter(mAdapter);
		mCustView.setOnItemClickListener(mOnItemClickListener);
		mCustView.setOnItemLongClickListener(onItemLongClickListener);
		mCustView.setOnScrollListener(onScrollListener);
		
		registerForContextMenu(mCustView);
		mFileOperator = new FileOperator(getActivity());
		
		return v;
	}

    // ///////////////////////////////////////////////////////////////////////////////////////
    // ///// Lifecycle callback

    @Override
    public void onStart() {
        MyLog.d("ApkFragment", "onStart");
        super.onStart();
        // The local source starts an APK scan every time the fragment starts.
        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            startLocalApkScan();
        }
    }

    @Override
    public void onStop() {
        MyLog.d("ApkFragment", "onStop");
        super.onStop();
    }

    @Override
    public void onResume() {
    	super.onResume();
    	MyLog.d("ApkFragment", "onResume");
    }


    // Releases the four receivers registered in onCreate before the base class tears down.
    @Override
    public void onDestroy() {
        // {{ Receiver
        unregApkScanStateChangedReceiver();
        unregisterSdcardReceiver();
        unregDataSourceChangedReceiver();
        unregisterApkScannerReceiver();
        // }} Receiver

        super.onDestroy();
    }

    // Runs before onCreate. It stores the activity and application, reads the fragment index and
    // type from the arguments, builds the content observer that feeds mCustomObserverHandler, and
    // loads mSharedPFS, which initCustValues needs. The activity must implement FragmentListener,
    // or the cast throws ClassCastException.
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mAP = (FileManagerApp) activity.getApplication();

        Bundle args = getArguments();
        if (args != null) {
            mFragmentIndex = args.getInt("FRAGMENT_INDEX_KEY");
            m_iFragmentType = args.getInt("FRAGMENT_TYPE_KEY");
        }
        MyLog.d("ApkFragment", "FragmentType: [" + m_iFragmentType + "]");

        mCustomContentObserver = new MediaContentObserver(mCustomObserverHandler);
        mSharedPFS = PreferenceManager.getDefaultSharedPreferences(mActivity);

        ((FragmentListener) activity).onFragmentAttach(this, mFragmentIndex);
        countListener = (FragmentListener) activity;
        MyLog.d("ApkFragment", "onAttach");
    }

    @Override
    public void onDetach() {
        MyLog.d("ApkFragment", "onDetach");
        // remove any pending runnables still were posted
        mUpdateContentHandler.removeCallbacks(checkItemRunnable);
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MyLog.d("ApkFragment", "onDestroyView");
    }

    // ///////////////////////////////////////////////////////////////////////////////////////
    // ///// Query related functions & classes
    public void DoSearch(String strQuery, Bundle extras) {
        // Builds strWhere from the keywords and the optional filters, then reloads in search mode.
        // Dates arrive as strings and are skipped when they are not numeric; sizes use -1 for
        // absent. For a local source, keyword game with startsize 1024 gives name LIKE '%game%'
        // escape '\' and size >= 1024.
        String startdate   = extras.getString("startdate");
        String enddate     = extras.getString("enddate");
        long   startsize   = extras.getLong("startsize", -1);
        long   endsize     = extras.getLong("endsize",   -1);
        
        // With empty keywords strWhere stays as it was, but the list still reloads and the
        // fragment still enters search state.
        if(!TextUtils.isEmpty(strQuery)) {
            final String MODIFY_DATE = m_strQuery_MODIFY_DATE;
            final String SIZE  = m_strQuery_SIZE;

            // The keyword passes through strQueryFilter before it is embedded. The escape '\'
            // clause lets a backslash mark a literal % or _ in the pattern.
            strWhere = m_strQuery_DISPLAY_NAME + " LIKE " + "'" + "%" + strQueryFilter(strQuery) + "%" + "'"
                       + " escape '\\'";

            if(!TextUtils.isEmpty(startdate)){
                try {
                    long start = Long.parseLong(startdate.trim());
                    strWhere = strWhere + " and " + MODIFY_DATE + " >= " + start;
                } catch (NumberFormatException e) {
                    MyLog.d("ApkFragment", "invalid startdate: " + startdate);
                }
            }
            if(!TextUtils.isEmpty(enddate)) {
                try {
                    long end = Long.parseLong(enddate.trim());
                    strWhere = strWhere + " and " + MODIFY_DATE + " <= " + end;
                } catch (NumberFormatException e) {
                    MyLog.d("ApkFragment", "invalid enddate: " + enddate);
                }
            }
            if(startsize != -1) {
                strWhere = strWhere + " and " + SIZE + " >= " + startsize;
            }
            if(endsize != -1) {
                strWhere = strWhere + " and " + SIZE + " <= " + endsize;
            }
        }
        // The search flag makes QueryHandler or LoadCloudDataTask update the search title with the
        // result count.
        resetLoader(true);

        mOptionMenuState = 2;
        this.getActivity().invalidateOptionsMenu();

        mAdapter.notifyDataSetChanged();
    }

    // Both overloads only forward to startQuery; the boolean one marks the query as a search.
    private void resetLoader() {
        startQuery();
    }

    private void resetLoader(boolean isSearch) {
        startQuery(isSearch);
    }

    // Moves the observer to the current m_uriQuery_URI. It is unregistered first so it never keeps
    // watching the previous source. It is registered with notifyForDescendants true, so changes to
    // single rows also notify. Nothing happens before onAttach has built the observer.
    private void initCustContentObserver() {
        if (mCustomContentObserver == null || mActivity == null) {
            return;
        }
        mActivity.getContentResolver().unregisterContentObserver(mCustomContentObserver);
        mActivity.getContentResolver().registerContentObserver(m_uriQuery_URI, true,
                mCustomContentObserver);
    }

    // Points the fragment at the data source of the given spinner position. It sets the query URI
    // and the column names, and for favorite and recent also the extra columns and the full
    // projection. It then reloads the saved sort and view mode and rebinds the content observer.
    // Every later query and row binding uses these fields.
    protected void initCustValues(int iCurSpinnerPos) {
        SpinnerListItem spinnerItem = SpinnerList.getSpinnerListItem(iCurSpinnerPos);
        mDataSourceType = spinnerItem.type;
        mCurSpinnerListItem = spinnerItem;

        if (spinnerItem.type == StorageType.TYPE_LOCAL) {
            m_uriQuery_URI = com.melrolia.filemanager.provider.ApksProvider.getContentUri();
            m_strQuery_ID = "_id";
            m_strQuery_DISPLAY_NAME = "name";
            m_strQuery_PATH = "path";
            m_strQuery_SIZE = "size";
            m_strQuery_MODIFY_DATE = "modify";

            // Local queries use token 37, so cancelOperation can drop an earlier local query that
            // is still running.
            QUERY_TOKEN = 37;
        } else if (spinnerItem.type == StorageType.TYPE_CLOUD) {
            m_strQuery_ID = "_id";
            m_strQuery_DATA = "_data";
            m_strQuery_DISPLAY_NAME = "_display_name";
            m_strQuery_MIME_TYPE = "mime_type";
            m_strQuery_SIZE = "_size";
            m_strQuery_MODIFY_DATE = "date_modified";

            // Each cloud account supplies its own file URI.
            m_uriQuery_URI = spinnerItem.cloudAccountInfo.getFileUri();

            mAppID = spinnerItem.appid;
        } else if (spinnerItem.type == StorageType.TYPE_FAVORITE) {
            m_strQuery_ID = "_id";
            m_strQuery_DATA = "_data";
            m_strQuery_PATH = m_strQuery_DATA;
            m_strQuery_DISPLAY_NAME = "_display_name";
            m_strQuery_MIME_TYPE = "mime_type";
            m_strQuery_SIZE = "_size";
            m_strQuery_MODIFY_DATE = "date_modified";

            m_uriQuery_URI = FavoriteDBUtil.MyFavorite.CONTENT_URI;

            mAppID = spinnerItem.appid;
            QUERY_TOKEN_FAVORITE = 42;

            m_Custom_Storage_Name = FavoriteDBUtil.MyFavorite.FAVORITE_NAME;
            m_Custom_Storage_Type = FavoriteDBUtil.MyFavorite.FAVORITE_TYPE;
            m_Custom_Storage_ID = "file_id";
            m_Custom_Storage_Format = "format";
            m_Custom_Storage_Title = "title";
            m_Custom_Storage_IsExists = "is_exists";

            // Favorite and recent rows need these extra columns: the original storage type and
            // name, the file id, the format and the existence flag that setFavoriteViewItem reads.
            mQueryColumns = new String[] {
                    m_strQuery_ID, m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE, m_strQuery_DATA, m_strQuery_SIZE, m_strQuery_MODIFY_DATE,
                    m_Custom_Storage_Name, m_Custom_Storage_Type, m_Custom_Storage_ID, m_Custom_Storage_Format, m_Custom_Storage_IsExists
            };
        } else if (spinnerItem.type == StorageType.TYPE_RECENT) {
            m_strQuery_ID = "_id";
            m_strQuery_DATA = "_data";
            m_strQuery_PATH = m_strQuery_DATA;
            m_strQuery_DISPLAY_NAME = "_display_name";
            m_strQuery_MIME_TYPE = "mime_type";
            m_strQuery_SIZE = "_size";
            m_strQuery_MODIFY_DATE = "date_modified";

            m_uriQuery_URI = RecentDBUtil.Recent.CONTENT_URI;

            mAppID = spinnerItem.appid;
            QUERY_TOKEN_FAVORITE = 47;

            m_Custom_Storage_Name = RecentDBUtil.Recent.RECENT_NAME;
            m_Custom_Storage_Type = RecentDBUtil.Recent.RECENT_TYPE;
            m_Custom_Storage_ID = "file_id";
            m_Custom_Storage_Format = "format";
            m_Custom_Storage_Title = "title";
            m_Custom_Storage_IsExists = "is_exists";

            mQueryColumns = new String[] {
                    m_strQuery_ID, m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE, m_strQuery_DATA, m_strQuery_SIZE, m_strQuery_MODIFY_DATE,
                    m_Custom_Storage_Name, m_Custom_Storage_Type, m_Custom_Storage_ID, m_Custom_Storage_Format, m_Custom_Storage_IsExists
            };
        } else {
            // Any other source type uses a fixed cloud-store URI with its own column names.
            // setCloudViewItem also falls back to these names when a name field is empty.
            m_strQuery_ID = "_id";
            m_strQuery_DATA = "fullPath";
            m_strQuery_DISPLAY_NAME = "DisplayName";
            m_strQuery_MIME_TYPE = "MediaType";
            m_strQuery_SIZE = "Size";
            m_strQuery_MODIFY_DATE = "LastModified";

            m_uriQuery_URI = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI;

            mAppID = SpinnerList.getCurrentSpinnerItem().appid;
        }

        m_strSortPrefsKey = "FRAGMENT_APK_SORT_PREFS_KEY";
        m_strViewModeKey = "FRAGMENT_APK_VIEWMODE_KEY";
        // Without a saved value, the sort defaults to 2 (by modify date) and the view mode to 1
        // (grid).
        m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey, 2);// defaults to
        // order by last
        // modified date
        mViewMode = mSharedPFS.getInt(m_strViewModeKey, 1);

        // Maps the sort type to an ORDER BY clause in the current source's columns. For example,
        // type 1 gives size ASC for local and _size ASC for cloud or favorites.
        switch (m_iSortType) {
            case 0://sort by name
                strOrder = m_strQuery_DISPLAY_NAME + " ASC";
                break;
            case 1://sort by size
                strOrder = m_strQuery_SIZE + " ASC";
                break;
            case 2://sort by last modify
                strOrder = m_strQuery_MODIFY_DATE + " DESC";
                break;
            case 3://sort by type
                strOrder = m_strQuery_MIME_TYPE + " ASC";
                break;
            default://default sort by last modify
                strOrder = m_strQuery_MODIFY_DATE + " DESC";
                break;
        }
        initCustContentObserver();
    }

    // query files of the current data source
    protected void startQuery() {
        // Returns without querying when the spinner now shows a different source type than the one
        // initCustValues set up, so a query never mixes one source's columns with another's URI.
        // Any pending check-items task is cancelled first, then setStorageSource refreshes the
        // path filter.
        if (mDataSourceType != SpinnerList.getCurrentSpinnerItemType()) {
            return;
        }

        if (mCheckItemTask != null) {
            mCheckItemTask.cancel(true);
            mCheckItemTask = null;
        }

        setStorageSource();

        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            doCusShowHideQuery(getActivity());

            // Cancel possible previous same query
            mQueryHandler.cancelOperation(QUERY_TOKEN);
            // The selection is strWhere followed by the path filter. With no search and root
            // /storage/emulated/0 it is path LIKE '/storage/emulated/0/%'. With a search, the
            // filter begins with AND.
            mQueryHandler.startQuery(QUERY_TOKEN, null, m_uriQuery_URI, new String[] {
                    m_strQuery_ID, m_strQuery_DISPLAY_NAME, m_strQuery_PATH
            }, strWhere + strStorageSrc, null,
                    strOrder);
        } else if (mDataSourceType == StorageType.TYPE_CLOUD) {
            // Cloud rows come from LoadCloudDataTask on the serial executor instead of from
            // QueryHandler.
            new LoadCloudDataTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
            doFavoriteShowHideQuery(getActivity());
            mQueryHandler.cancelOperation(QUERY_TOKEN_FAVORITE);
            
            // The helper adds the favorite filter for filter type 4, the same type
            // LoadCloudDataTask passes for cloud listings, and strShowHide is appended after it.
            String strfavorite = FavoriteClient.favoriteWhere(4, strWhere);
            mQueryHandler.startQuery(QUERY_TOKEN_FAVORITE, null, m_uriQuery_URI, mQueryColumns,
                    strWhere + strfavorite + strShowHide, null,
                    strOrder);
        } else if (mDataSourceType == StorageType.TYPE_RECENT) {
            // Recent files are always ordered by open time. The field itself is overwritten, so
            // the user's sort is not used again until initCustValues or setSortType rebuilds
            // strOrder.
            strOrder = "open_time DESC";
            doRecentShowHideQuery(getActivity());
            mQueryHandler.cancelOperation(QUERY_TOKEN_RECENT);
            String strrecent = RecentClient.RecentWhere(4, strWhere);
            mQueryHandler.startQuery(QUERY_TOKEN_RECENT, null, m_uriQuery_URI, mQueryColumns,
                    strWhere + strrecent + strShowHide, null,
                    strOrder);
        }
    }

    // Runs the same queries as startQuery(), but sets the search flag on the handler or the cloud
    // task. For recent files it leaves strOrder as it is.
    private void startQuery(boolean isSearch) {
        if (mDataSourceType != SpinnerList.getCurrentSpinnerItemType()) {
            return;
        }

        if (mCheckItemTask != null) {
            mCheckItemTask.cancel(true);
            mCheckItemTask = null;
        }

        setStorageSource();

        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            doCusShowHideQuery(getActivity());

            mQueryHandler.cancelOperation(QUERY_TOKEN);
            mQueryHandler.setSearch(isSearch);
            mQueryHandler.startQuery(QUERY_TOKEN, null, m_uriQuery_URI, new String[] {
                    m_strQuery_ID, m_strQuery_DISPLAY_NAME, m_strQuery_PATH
            }, strWhere + strStorageSrc, null,
                    strOrder);
        } else if (mDataSourceType == StorageType.TYPE_CLOUD) {
            LoadCloudDataTask cloudDataTask = new LoadCloudDataTask();
            cloudDataTask.setSearch(isSearch);
            cloudDataTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
            doFavoriteShowHideQuery(getActivity());
            mQueryHandler.cancelOperation(QUERY_TOKEN_FAVORITE);
            mQueryHandler.setSearch(isSearch);

            String strfavorite = FavoriteClient.favoriteWhere(4, strWhere);
            mQueryHandler.startQuery(QUERY_TOKEN_FAVORITE, null, m_uriQuery_URI, mQueryColumns,
                    strWhere + strfavorite + strShowHide, null,
                    strOrder);
        } else if (mDataSourceType == StorageType.TYPE_RECENT) {
            doRecentShowHideQuery(getActivity());
            mQueryHandler.cancelOperation(QUERY_TOKEN_RECENT);
            mQueryHandler.setSearch(isSearch);
            String strrecent = RecentClient.RecentWhere(4, strWhere);
            mQueryHandler.startQuery(QUERY_TOKEN_RECENT, null, m_uriQuery_URI, mQueryColumns,
                    strWhere + strrecent + strShowHide, null,
                    strOrder);
        }
    }

    // Only when something is selected, it posts checkItemRunnable on mUpdateContentHandler after
    // 200 ms; onDetach removes it again.
    private void postHandlerCheckItemTask() {
        if (!isSelectedListEmpty()) {
            mUpdateContentHandler.postDelayed(checkItemRunnable, 200L);
        }

    }

	// Binds a favorite or recent row. The row's storage type and name find the original spinner
	// item, which supplies the row's URI, account id and storage badge. fIsExists 1 draws normal
	// text with that badge; anything else draws greyed text with a missing-file icon. The check
	// box follows the selection.
	private void setFavoriteViewItem(ViewHolder holder, int position, Cursor cursor)
	{
		if(cursor.moveToPosition(position))
		{
			int indexID = cursor.getColumnIndex(m_strQuery_ID);
			int indexTitle = cursor.getColumnIndex(m_strQuery_DISPLAY_NAME);
			
			holder.type = mDataSourceType;
			holder.title.setText(cursor.getString(indexTitle));
			holder.position = position;
			holder.fileID = cursor.getLong(cursor.getColumnIndex(m_strQuery_ID));
			holder.mimeType = cursor.getString(cursor.getColumnIndex(m_strQuery_MIME_TYPE));
			holder.strPath = cursor.getString(cursor.getColumnIndex(m_strQuery_DATA));
			holder.strName = cursor.getString(cursor.getColumnIndex(m_strQuery_DISPLAY_NAME));
			holder.size = cursor.getLong(cursor.getColumnIndex(m_strQuery_SIZE));
			holder.strDate =  cursor.getString(cursor.getColumnIndex(m_strQuery_MODIFY_DATE));
			holder.fID = cursor.getLong(cursor.getColumnIndex(m_Custom_Storage_ID));
			holder.fType = cursor.getString(cursor.getColumnIndex(m_Custom_Storage_Type));
			holder.fName = cursor.getString(cursor.getColumnIndex(m_Custom_Storage_Name));
			holder.fFormat = cursor.getInt(cursor.getColumnIndex(m_Custom_Storage_Format));
			holder.fIsExists = cursor.getInt(cursor.getColumnIndex(m_Custom_Storage_IsExists));
			
			// Without a matching spinner item, the holder keeps the uri and account id it already
			// had.
			SpinnerListItem mTitleItem = Utils.getCurrentItem(holder.fType, holder.fName);
			if (mTitleItem != null) {
				holder.mAppID = mTitleItem.appid;
				if (mTitleItem.type == StorageType.TYPE_LOCAL) {
					holder.uri = Uri.withAppendedPath( ApksProvider.CONTENT_AUTHORITY_SLASH, "apk"+"/"+Long.toString(cursor.getLong(indexID)) );
				} else if (mTitleItem.type == StorageType.TYPE_CLOUD) {
					holder.uri = Uri.withAppendedPath( mTitleItem.cloudAccountInfo.getFileUri(), Long.toString(cursor.getLong(indexID)) ); 
				}
			}	
			
			// iconVolumeG exists only in the grid layout, so list rows skip the badge.
			if(holder.iconVolumeG != null)
			{
				holder.iconVolumeG.setVisibility(View.VISIBLE);
			}
			if(holder.fIsExists == 1)
			{
				holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.filelist_item_text_color));
				Utils.getCurrentItem(holder.fType, holder.fName);
				if (mTitleItem != null && holder.iconVolumeG != null) {
					switch (mTitleItem.type) {
					case TYPE_LOCAL:
						if (mTitleItem.isRemovable == true) {
							if (mTitleItem.root != null) {
								// A removable root containing usb, in any letter case, gets the
								// USB icon and other removable roots get the SD icon. A null root
								// or fixed storage gets the internal icon.
								if (mTitleItem.root.toLowerCase().contains("usb")) {
									holder.iconVolumeG.setImageResource(R.drawable.ic_volume_type_external_storage_usb);
								} else {
									holder.iconVolumeG.setImageResource(R.drawable.ic_volume_type_external_storage_sd);
								}
							} else {
								holder.iconVolumeG.setImageResource(R.drawable.ic_volume_type_internal_storage);
							}
						} else {
							holder.iconVolumeG.setImageResource(R.drawable.ic_volume_type_internal_storage);
						}
						break;
					case TYPE_CLOUD:
						Drawable iconG =  mTitleItem.getCloudAccountInfo().cloudNodeInfo.getIcon(getActivity());
						holder.iconVolumeG.setImageDrawable(iconG);
						break;
					default:
						holder.iconVolumeG.setImageResource(R.drawable.ic_type_no_exist);
						break;
					}
				}
			}else
			{
				holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.fih_favorite_type_no_exist));
				if(holder.iconVolumeG != null)
				{
					holder.iconVolumeG.setImageResource(R.drawable.ic_type_no_exist);
				}
			}
			//based on the check sate to update.
			if( bMultiSelectMode == true) {
				if (isContainInSelectedList(holder.fileID)) {
					holder.check.setChecked(true);
					// Checked rows show their icon at 40 percent opacity.
					holder.image.setAlpha(0.4f);
				} else {
					holder.check.setChecked(false);
					holder.image.setAlpha(1f);
				}
			}
			else {
				holder.check.setChecked(false);
				holder.image.setAlpha(1f);
			}
			// the check box is only shown in multi-select state
			if(mOptionMenuState == 1)
			{
				holder.check.setVisibility(View.VISIBLE);
			}
			else
			{
				// INVISIBLE keeps the box's space, so rows do not shift when select mode changes.
				holder.check.setVisibility(View.INVISIBLE);
			}
			// The tag is reset on every bind, so on a recycled view the click reads the id of the
			// row now shown.
			holder.check.setTag(holder.fileID);
			holder.check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) { 				
					CheckBox check = (CheckBox)arg0;
					// Java assert statements are disabled unless the runtime enables them, so this
					// line does not check anything at run time.
					assert(check != null && check.getTag() != null);
					
					long fileId = (Long)check.getTag(); 
					if (isContainInSelectedList(fileId)) {
						removeSelectedItem(fileId);
						if (isSelectedListEmpty()) {
							if (TextUtils.isEmpty(strWhere)) {
								mOptionMenuState = 0;
							}
							else {
								mOptionMenuState = 2;
							}
							bMultiSelectMode = false;
							// Statistics switch from the selection page back to the APK list page
							// when the last check is removed, and the other way when the first one
							// is added.
							Statistics.pageEnd(getActivity(), "file_select_view", 138);
							String curPageID = "file_list_apk_view";
							short fihcurpageid = 137;
							if(curPageID!=null){
								Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
							}
						}
					}
					else
					{
						add2SelectedList(fileId); 
						
						if (mOptionMenuState != 1)
						{
							String curPageID = "file_list_apk_view";
							short fihcurpageid = 137;
							if(curPageID!=null){
								Statistics.pageEnd(getActivity(), curPageID, fihcurpageid);
							}
							Statistics.pageStatistics(getActivity(), "file_select_view", 138);
						}
						
						mOptionMenuState = 1;	       	   
						
						bMultiSelectMode = true;
					}
					ViewHolder currectHolder = new ViewHolder();
					currectHolder.type = mDataSourceType;
					// As in onItemClick, the provider URI is the default for any source type not
					// listed below.
					Uri currentUri = Uri.withAppendedPath(ApksProvider.CONTENT_AUTHORITY_SLASH, "apk".toString()+"/"+Long.toString(holder.fileID) );
					if (mDataSourceType== StorageType.TYPE_LOCAL) {
						currentUri = Uri.withAppendedPath(ApksProvider.CONTENT_AUTHORITY_SLASH, "apk".toString()+"/"+Long.toString(holder.fileID) );
					}else if (mDataSourceType== StorageType.TYPE_CLOUD) {
						currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
					}else if (mDataSourceType== StorageType.TYPE_FAVORITE) {
						currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
					}else if (mDataSourceType== StorageType.TYPE_RECENT) {
						currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
					}
					currectHolder = getAPKsHolderFromUri(currentUri, holder, SpinnerList.getCurrentSpinnerItem());
					 
					if (isContainInSelectedViewHolderList(currectHolder)) {
						removeSelectedViewHolderItem(currectHolder);  
					}else {
						add2SelectedViewHolderList(currectHolder); 
						if(mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
							mIsSelectAll = true;
						}
					}
					mActivity.invalidateOptionsMenu();
					mAdapter.notifyDataSetChanged();
					onItemSelectedChange();
					changeMenuState();
				}
			});
		}
	}
	// Handles the results of pickers and dialogs this fragment started. Request 1 returns a chosen
	// target and runs the pending copy, move, upload or download, and 8711 returns search filters.
	// 8712 and 8713 return an SD-card tree grant. 8724 and 8725 call ScoringMech.finishTask, and
	// 8724 also cancels the selection.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				String appid = data.getStringExtra("FETCH_FOLDER_APPID_KEY");
				SpinnerListItem fromSpinnerItem = SpinnerList.getCurrentSpinnerItem();
				SpinnerListItem toSpinnerItem = fromSpinnerItem;
				List<Long> selectedFileList = new ArrayList<Long>();
	
				//Local, Cloud FromSpinner items can get from getSelectedList()
				//Favorite, Recently FromSpinner Items can get from getFavoriteIDList() and getSelectedList()
				if (mDataSourceType == StorageType.TYPE_FAVORITE) {
					// For favorite and recent views, local files are mapped from their list IDs to
					// paths and then to APK provider IDs. Cloud files keep their list IDs as they
					// are.
					if (fromSpinnerItem.type == StorageType.TYPE_LOCAL) {
						//To get Local file ID from Database
						ArrayList<String> mStringList = FavoriteDBUtil.MyFavorite.getFilePathArrayByIDFromFavorite(getActivity(), getFavoriteIDList());
						List<Long> idFavoriteList = FavoriteDBUtil.MyFavorite.getAPKIDListByIDFromPath(getActivity(), mStringList);
						selectedFileList.addAll(idFavoriteList);
					}
					else if (fromSpinnerItem.type == StorageType.TYPE_CLOUD) {
						selectedFileList.addAll(getFavoriteIDList());
					}
				}
				else if (mDataSourceType == StorageType.TYPE_RECENT) {
					//Recent Local File
					if (fromSpinnerItem.type == StorageType.TYPE_LOCAL) {
						ArrayList<String> mStringList = RecentDBUtil.Recent.getFilePathArrayByIDFromRecent(getActivity(), getRecentIDList());
						List<Long> idFavoriteList = RecentDBUtil.Recent.getAPKIDListByIDFromPath(getActivity(), mStringList);
						selectedFileList.addAll(idFavoriteList);
					}
					else if (fromSpinnerItem.type == StorageType.TYPE_CLOUD) {
						selectedFileList.addAll(getRecentIDList());
					}
				}
				else {
					selectedFileList.addAll(getSelectedList());
				}
				// The intent, spinner items and IDs are saved so that showPasteModeDialog and the
				// paste-finished message can resume the same paste later.
				mPasteIntent = data;
				mPasteFromSpinner = fromSpinnerItem;
				mPasteToSpinner = toSpinnerItem;
				mSelectedFileList.clear();
				mSelectedFileList.addAll(selectedFileList);
				
				FileManagerMain filemanager = (FileManagerMain)getActivity();
				// An empty app id means a local target. For copy or move, the spinner first
				// switches to the chosen position (2 if missing), and the target item is read
				// again after the switch.
				if (TextUtils.isEmpty(appid)) {
					if (mCopyState == CopyState.COPY || mCopyState == CopyState.MOVE) {
						int pos = data.getIntExtra("FETCH_FOLDER_SPINNER_POSITION", 2);
						filemanager.setCurrentSpinner(pos);
					}
					toSpinnerItem = SpinnerList.getCurrentSpinnerItem();
					doNewPaste(data, fromSpinnerItem, toSpinnerItem, selectedFileList);
					break;
				}
				else {
					//Set toSpinnerItem action
					if (mCopyState == CopyState.COPY)
					{
						filemanager.openPasteDirectory(fromSpinnerItem, data, mCopyState, appid);
					}
					else if (mCopyState == CopyState.MOVE)
					{
						filemanager.openPasteDirectory(fromSpinnerItem, data, mCopyState, appid);
						showWaitDialog();
					}
					
					// Looks up the target account by app id. An item with a null app id before the
					// match aborts with an illegal-operation toast. If nothing matches, the target
					// stays the source item.
					List<SpinnerListItem> mTmpList = SpinnerList.getSpinnerListItems();
					for(int i = 0; i < mTmpList.size(); i++) {
						if(mTmpList.get(i).appid == null) {
							ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
							return;
						}
						else if (mTmpList.get(i).appid.equals(appid)) {
							toSpinnerItem = mTmpList.get(i);
							break;
						}
					}
					doNewPaste(data, fromSpinnerItem, toSpinnerItem, selectedFileList);
					break;
				}
	
			}
			else {
				//Clean ListView Items check Status
				doCancel();
				// After a cancelled pick, favorite and recent views also reset their spinner item.
				if (mDataSourceType == StorageType.TYPE_FAVORITE) {
					Utils.setSpinnerFavoriteItem();
				}
				else if (mDataSourceType == StorageType.TYPE_RECENT) {
					Utils.setSpinnerRecentItem();
				}
			}
			break;
		case 8711:
			//result search keywords
			if (resultCode == Activity.RESULT_OK && Intent.ACTION_SEARCH.equals(data.getAction())) {
				// The search filter returns its keywords and ranges in the extras. After DoSearch,
				// the top bar swaps its title for the selection text and the back button.
				strQuery = data.getStringExtra("keywords");
				DoSearch(strQuery, data.getExtras());
				View v =getActivity().findViewById(R.id.select_text_layout);
				v.setVisibility(View.VISIBLE);
				v = getActivity().findViewById(R.id.select_text);
				v.setVisibility(View.VISIBLE);
				v = getActivity().findViewById(R.id.topbar_back_button);
				v.setVisibility(View.VISIBLE);
				v = getActivity().findViewById(R.id.topbar_title_layout);   
				v.setVisibility(View.GONE);
				changeMenuState();
			}  
			break;
		case 8712:
			if (resultCode == Activity.RESULT_OK) {
				Uri treeUri = data.getData();
				// Accepts only a tree that is a whole non-primary volume: the path must end with a
				// colon and must not contain primary. For example, /tree/1A2B-3C4D: is saved,
				// while /tree/primary: or /tree/1A2B-3C4D:Download shows the grant dialog again.
				if((":".equals(treeUri.getPath().substring(treeUri.getPath().length()-1)))&&(!(treeUri.getPath().contains("primary")))){
					  Utils.setSdCardUriPreferences(mActivity, treeUri.toString());
				}else{
					DeleteDialog delete = new DeleteDialog();
					delete.getSdCardUriDialog(mActivity,this);
				}
			}
			break;
		case 8713:
			if (resultCode == Activity.RESULT_OK) {
				Uri treeUri = data.getData();
				// Same check as for 8712. Once access is granted, the pending delete of the
				// checked IDs goes ahead; otherwise the dialog asks again with the same request
				// code.
				if((":".equals(treeUri.getPath().substring(treeUri.getPath().length()-1)))&&(!(treeUri.getPath().contains("primary")))){
					  Utils.setSdCardUriPreferences(mActivity, treeUri.toString());
					  ArrayList<Long> IDList = new ArrayList<Long>();
					  IDList.addAll(getSelectedList());
					  doDelete(IDList);
				}else{
					DeleteDialog delete = new DeleteDialog();
					delete.getSdCardUriDialog(mActivity,this,8713);
				}
			}
			break;
		case 8724:
			// 8725 is the request code of the set-as-wallpaper chooser.
			ScoringMech.finishTask(0, 1);
			doCancel();
			break;
		case 8725:
			ScoringMech.finishTask(0, 1);
			break;
		};
	}
	// The delete dialog reports back through mUpdateContentHandler.
	private void showCloudDeleteDlg(ArrayList<Long> IDs) {
		DeleteDialog deleteDialog = new DeleteDialog();
		SpinnerListItem clickedSpinnerItem = SpinnerList.getCurrentSpinnerItem();

		deleteDialog.addCloudDeleteDialog(clickedSpinnerItem, mActivity, null, IDs, mUpdateContentHandler, clickedSpinnerItem.type);
	}

    
    // Handles menu actions. When exactly one item is checked, that row becomes mCurHolder first,
    // and for local files mContextFile too, so single-item actions act on it. Every path returns
    // false.
    public boolean myOptionsItemSelected(MenuItem item) {
        ViewHolder holder= new ViewHolder();
        holder.type=mDataSourceType;
        Uri currentUri = null;
        if(mCheckedItems!=null&&mCheckedItems.size() == 1 ){
            if(mDataSourceType == StorageType.TYPE_LOCAL){
                currentUri = Uri.withAppendedPath(
                        ApksProvider.CONTENT_AUTHORITY_SLASH, "apk/" + Long.toString(mCheckedItems.get(0)));
                mCurHolder = getAPKsHolderFromUri(currentUri,holder, SpinnerList.getCurrentSpinnerItem());
                mContextFile = new File(mCurHolder.strPath);
            }else if(mDataSourceType == StorageType.TYPE_CLOUD){
                currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(mCheckedItems.get(0)));
                mCurHolder = getAPKsHolderFromUri(currentUri,holder, SpinnerList.getCurrentSpinnerItem());
            }
        }
        
        switch (item.getItemId()) {
            // Home and cancel both leave select mode and switch the statistics page back to this
            // fragment's page.
            case android.R.id.home:
            case R.id.menu_cancel:
                doCancel();
                Statistics.pageEnd(getActivity(), "file_select_view", 0x8a);
                Statistics.pageStatistics(getActivity(),
                CustomType[m_iFragmentType],
                Statistics.fihPageType[m_iFragmentType]);
                break;
            case R.id.about:
                EventID="about_button";
                fiheventid = 1010; 
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                Intent about = new Intent();
                if(CDAUtils.isFihPhone()){
                about.setClass(getActivity(), About.class);
                startActivity(about);
                }
                else{
                    about.setClass(getActivity(), AboutForNonFocusPhone.class);
                    startActivity(about);
                }
                break;
            case R.id.refresh:
                EventID="refresh_button";
                fiheventid = 106; 
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                resetLoader();
                break;
            case R.id.sign_out:
                // ActivityManager.isUserAMonkey is true under the monkey UI tester, so no sign-out
                // dialog appears during such runs.
                if (!ActivityManager.isUserAMonkey()) {
                    showSignoutAlertDlg();
                }
                break;
            
            case R.id.cloudbtn:
                EventID="cloud_storage_account_button";
                fiheventid = 1011; 
                Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
                
                startActivity(new Intent("com.melrolia.cloudagent2.ACCOUNT_LIST"));
                break;

            case R.id.viewmode_switch:
                EventID="view_switch_button";
                fiheventid = 103; 
                Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
                switchViewMode(item);
                break;
            // Enters select state with nothing checked yet; the selection text shows the current
            // count.
            case R.id.select_item:
                bMultiSelectMode = true;
                mOptionMenuState = 1;
                ((CustomAdapter)mCustView.getAdapter())
                    .setOptionMenuState(mOptionMenuState);
                if (getActivity() != null) {
                    ((FileManagerMain) getActivity()).updateSelectionText(mCheckedItems
                            .size());
                }
               changeMenuState();
                break;
            case R.id.sort_img:
                EventID="sorting_switch_button";
                fiheventid = 105; 
                Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
                mOptionMenuState = 0;
                // Only three sort choices are offered, and their indices 0 to 2 match m_iSortType;
                // mSortHandler receives the chosen index.
                final String[] items = new String[3];
                items[0] = getString(R.string.fih_file_browser_sort_name_menu_txt);
                items[1] = getString(R.string.fih_file_browser_sort_size_menu_txt);
                items[2] = getString(R.string.sort_lastmodify);
                SortDialog sortDialog = new SortDialog(mActivity);
                sortDialog.addSortDialog(getString(R.string.sort_label), items, m_iSortType, mSortHandler);
                break;
            case R.id.search:
                EventID="search_button";
                fiheventid = 107; 
                Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
                Intent searchFilter = new Intent(
                        getActivity().getApplicationContext(),
                        FileSearchFilter.class);
                // Tells the filter screen whether the source is cloud. The result comes back as
                // request 8711.
                searchFilter.putExtra("SPINNER_CURRENT_ITEM_ISCLOUD",SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_CLOUD);
                searchFilter.putExtra("IS_FROM_CUSTOMFRAGMENT", true);
                startActivityForResult(searchFilter, 8711);
                break;
            case R.id.show_hide:
                EventID="show_hidden_files_button";
                fiheventid = 108; 
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                doShowHide();
                break;
            case R.id.btn_search_back:
                mOptionMenuState = 0;
                // Leaving search clears the filter and reloads the full list in normal state.
                strWhere="";
                resetLoader();
                getActivity().invalidateOptionsMenu();
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.copy:
                if(mOptionMenuState == 1){
                    EventID="multi_files_copy_button";
                    fiheventid = 1035; 
                    Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
                }
                mCopyState = CopyState.COPY;
                selectPath(1, 1);
                break;
            case R.id.move:
                if(mOptionMenuState == 1){
                    EventID="multi_files_move_button";
                    fiheventid = 1036; 
                    Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
                }
                // For favorite and recent, these helpers run before the switch, which then reads
                // the spinner type they leave. Local and cloud each open the picker with their own
                // first argument; any other type stops without picking.
                if(mDataSourceType == StorageType.TYPE_FAVORITE){
                    setCusSpinnerCurFileItem();
                }else if(mDataSourceType == StorageType.TYPE_RECENT){
                    setCusSpinnerCurRecentFileItem();
                }
                mCopyState = CopyState.MOVE;
                switch (SpinnerList.getCurrentSpinnerItemType()) {
                case TYPE_LOCAL:
                    selectPath(1, 2);
                    return false;
                case TYPE_CLOUD:
                    selectPath(32, 2);
                    return false;
                default:
                    break;
                }
                break;
            case R.id.share:
                EventID="multi_files_share_button";
                fiheventid = 1039; 
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                // Local, favorite and recent files are shared by path: several at once, or the
                // single mCurHolder file with its MIME type. Cloud rows are not shared here.
                if(mCheckedItems!=null){
                    if(mDataSourceType==StorageType.TYPE_LOCAL){
                        if(mCheckedItems.size() > 1){
                            ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(
                                    getActivity(), mCheckedItems, m_iFragmentType);
                            mFileOperator.sendFile(fileListArray, this);
                        }else{
                            mFileOperator.sendFile(mContextFile, mCurHolder.mimeType, this);
                        }
                    }else if(mDataSourceType==StorageType.TYPE_FAVORITE){
                        if(mCheckedItems.size() > 1){
                            ArrayList<String> fileListArray = FavoriteDBUtil.MyFavorite.getFilePathArrayByIDFromFavorite(
                                    getActivity(),getFavoriteIDList());
                            mFileOperator.sendFile(fileListArray, this);
                        }else{
                            File file = new File(mCurHolder.strPath);
                            mFileOperator.sendFile(file, mCurHolder.mimeType, this);
                        }
                    }else if(mDataSourceType==StorageType.TYPE_RECENT){
                        if(mCheckedItems.size() > 1){
                            ArrayList<String> fileListArray = RecentDBUtil.Recent.getFilePathArrayByIDFromRecent(
                                    getActivity(),getRecentIDList());
                            mFileOperator.sendFile(fileListArray, this);
                        }else{
                            File file = new File(mCurHolder.strPath);
                            mFileOperator.sendFile(file, mCurHolder.mimeType, this);
                        }
                    }
                }
                    
                break;
            case R.id.upload:
                if(mOptionMenuState == 1){
                    EventID="multi_files_upload_button";
                    fiheventid = 1040; 
                    Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
                }
                
                // Upload needs a connection. FileManagerMain chooses the target source and reports
                // through mUpdateContentHandler.
                if (!Utils.isNetworkConnected(getActivity())) {// check network
                    ToastUtil.showToast(getActivity(), R.string.no_network_connection);
                    break;
                }
                mCopyState = CopyState.UPLOAD;
                ((FileManagerMain) getActivity())
                        .selectDataSourceUpload(mUpdateContentHandler);
                break;
            case R.id.download:
                if(mOptionMenuState == 1){
                    EventID="multi_files_download_button";
                    fiheventid = 1041; 
                    Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
                }
                mCopyState = CopyState.DOWNLOAD;
                selectPath(1, 4);
                break;
            case R.id.delete:
                // The IDs are copied, so later changes to the selection do not alter the list
                // being deleted.
                ArrayList<Long> IDList = new ArrayList<Long>(getSelectedList());
                if(mOptionMenuState == 1){
                    EventID="multi_files_delete_button";
                    fiheventid = 1037; 
                    Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
                }
                if (StorageType.TYPE_LOCAL == mDataSourceType) {
                    if (getActivity() != null) {
                        // With write access to the root, the delete runs at once. Otherwise a
                        // removable root that passes the FileOperator device check only gets a
                        // toast. Elsewhere the user is asked to grant the SD-card tree with
                        // request 8713, whose result resumes the delete.
                        if (FileOperator.getSdCardPermission(getActivity(), SpinnerList.getCurrentSpinnerItem().root)){
                            doDelete(IDList);
                        } else {
                            if(FileOperator.getIsFihPhoneAndCarryKitKat() &&
                                    SpinnerList.getCurrentSpinnerItem().isRemovable){
                                if(mNoPermissionToast == null){
                                    mNoPermissionToast = Toast.makeText(getActivity(), R.string.fih_file_browser_error_operation_sdcard, Toast.LENGTH_LONG);
                                }
                                mNoPermissionToast.show();
                            }
                            else{
                                DeleteDialog deleteDialog = new DeleteDialog();
                                deleteDialog.getSdCardUriDialog(mActivity, this,
                                        8713);
                            }
                        }
                    }

                } else {
                    showCloudDeleteDlg(IDList);
                }
                onItemSelectedChange();
                break;
            case R.id.select_all:
                selectAll();
                break;
            // For recent files, the first checked holder finds its original spinner item. The
            // holder list is copied so that later changes to the selection cannot change the list
            // handed to the background add.
            case R.id.add_to_my_favorite: {
               SpinnerListItem getCurrentItem;
               if(mDataSourceType==StorageType.TYPE_RECENT){
                   ViewHolder viewHolder = mCheckItemViewHolderList.get(0);
                   getCurrentItem = Utils.getCurrentItem(viewHolder.fType, viewHolder.fName);
               }else{
                   getCurrentItem =  SpinnerList.getCurrentSpinnerItem();
               }
               if(getCurrentItem != null){
                   ArrayList<ViewHolder> holderlist = new ArrayList<ViewHolder>(mCheckItemViewHolderList);
                   if(mFileOperator!=null){
                       mFileOperator.FavoriteOpeCusAddThread(holderlist,getCurrentItem,getActivity(),
                               mUpdateContentHandler);
                   }
               }
               doCancel();
              break;  
            }
            case R.id.remove_from_my_favorite:
                SpinnerListItem curitem =  SpinnerList.getCurrentSpinnerItem();
                ArrayList<ViewHolder> holderlist = new ArrayList<ViewHolder>(mCheckItemViewHolderList);
                if(mFileOperator!=null){
                    mFileOperator.FavoriteOpeCusRemoveThread(holderlist,curitem,getActivity(),
                            mUpdateContentHandler);
                }
                doCancel();
                break;  
                
            case R.id.set_wallpaper:
                // Local images go to the system Set-as chooser with request 8725. Cloud files need
                // a network connection and use createMyChooser with the file's id, path, size and
                // account.
                if(mDataSourceType == StorageType.TYPE_LOCAL){
                    EventID="file_set_as_button";
                    fiheventid = 1046; 
                    Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
                    Intent i = new Intent(Intent.ACTION_ATTACH_DATA);
                    i.setDataAndType(mCurHolder.uri, "image/*");
                    i.putExtra("mimeType", "image/*");
                    startActivityForResult(Intent.createChooser(i,
                            getText(R.string.fih_file_browser_set_image_txt)),
                            8725);
                }else{// cloud wallpaper
                    EventID="file_set_as_button";
                    fiheventid = 1046; 
                    Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
                    if (!Utils.isNetworkConnected(getActivity())) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.no_network_connection,
                                Toast.LENGTH_SHORT).show();
                        break;
                    }
                    FihFile setwallpaperf = new FihFile();
                    setwallpaperf.mID = mCurHolder.fileID;
                    setwallpaperf.mPath = mCurHolder.strPath;
                    setwallpaperf.mSize = mCurHolder.size;
                    setwallpaperf.mAppID = mCurHolder.mAppID;
                    
                    Intent mainIntent = new Intent();
                    mainIntent.setType(mCurHolder.mimeType);
                    mainIntent.setAction(Intent.ACTION_ATTACH_DATA);
                    mainIntent.putExtra("mimeType", "image/*");
                    chooser_cloud = createMyChooser(
                            SpinnerList.getCurrentSpinnerItem(), mainIntent,
                            R.string.fih_file_browser_set_image_txt,setwallpaperf);
                    chooser_cloud.show();
                }
                break;
            case R.id.shortcut:
                EventID="file_shortcut_button";
                fiheventid = 1026; 
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                // The success toast is shown before the shortcut is added. Favorite and recent
                // rows find their original spinner item first, and mContextFile is pointed at the
                // file when it is local.
                ToastUtil.showToast(mActivity, R.string.fih_file_Add_shortcut_success);
                if(mDataSourceType == StorageType.TYPE_FAVORITE){
                   SpinnerListItem getCurrentItem = Utils.getCurrentItem(mCurHolder.fType, mCurHolder.fName);
                   if(getCurrentItem != null){
                       if(getCurrentItem.type==StorageType.TYPE_LOCAL){
                           mContextFile = new File(mCurHolder.strPath);
                       }
                       addShortcut(getCurrentItem,mContextFile,mCurHolder);
                   }else{
                       Log.d("myfavorite", "myfavorite state exception!");
                   }
                }
                else if(mDataSourceType == StorageType.TYPE_RECENT){
                    SpinnerListItem getCurrentItem = Utils.getCurrentItem(mCurHolder.fType, mCurHolder.fName);
                    if(getCurrentItem != null){
                        if(getCurrentItem.type==StorageType.TYPE_LOCAL){
                            mContextFile = new File(mCurHolder.strPath);
                        }
                        addShortcut(getCurrentItem,mContextFile,mCurHolder);
                    }else{
                        Log.d("recent", "recent state exception!");
                    }
                }
                else{
                    addShortcut(SpinnerList.getCurrentSpinnerItem(), mContextFile,mCurHolder);
                }
                ScoringMech.finishTask(0, 1);
                break;
                
            case R.id.sharelink:
                // The wait dialog is shown before the share-link request. For favorite and recent
                // rows, only files whose original storage is cloud get a link, with fID as the id.
                showWaitDialog();
                if(mDataSourceType == StorageType.TYPE_CLOUD){
                    doCusShareLink(SpinnerList.getCurrentSpinnerItem(),mCurHolder.fileID);
                }
                else if(mDataSourceType == StorageType.TYPE_FAVORITE || mDataSourceType == StorageType.TYPE_RECENT){
                    SpinnerListItem getCurrentItem = Utils.getCurrentItem(mCurHolder.fType, mCurHolder.fName);
                    if(getCurrentItem != null){
                        if(getCurrentItem.type==StorageType.TYPE_CLOUD){
                            doCusShareLink(getCurrentItem,mCurHolder.fID);
                        }
                    }
                }
                    
                doCancel();
                break;
            case R.id.compress:
                if(mOptionMenuState == 1){
                    EventID="multi_files_compress_button";
                    fiheventid = 1038; 
                    Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                }
                // Compress takes the paths of the checked holders; an empty selection passes an
                // empty list to doZip.
                ArrayList<String> selectedFileList = new ArrayList<String>();
                if(mCheckItemViewHolderList != null && mCheckItemViewHolderList.size() > 0){
                    for(int i=0; i < mCheckItemViewHolderList.size(); i++){
                        selectedFileList.add(mCheckItemViewHolderList.get(i).strPath);
                    }
                }
                
                doZip(selectedFileList);
                break;
            case R.id.rename:
                EventID="file_rename_button";
                fiheventid = 1030; 
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                SpinnerListItem spitem = SpinnerList.getCurrentSpinnerItem();
                // Local rename needs write access to the root; without it, the same toast-or-grant
                // choice as for delete is made, with request code 8715. Cloud rename opens
                // CreateFolderDialog in rename mode with the current name, and its result returns
                // to mSkyDriveCommonHandler.
                if (spitem.type == StorageType.TYPE_LOCAL) {
                    if (getActivity() != null) {
                        if (FileOperator.getSdCardPermission(getActivity(),
                                SpinnerList.getCurrentSpinnerItem().root)) {
                            doRename(getActivity(), mCurHolder,
                                    mSkyDriveCommonHandler,spitem);
                        } else {
                            if (FileOperator.getIsFihPhoneAndCarryKitKat()
                                    && SpinnerList.getCurrentSpinnerItem().isRemovable) {
                                if (mNoPermissionToast == null) {
                                    mNoPermissionToast = Toast.makeText(getActivity(),
                                            R.string.fih_file_browser_error_operation_sdcard,
                                            Toast.LENGTH_LONG);
                                }
                                mNoPermissionToast.show();
                            } else {
                                DeleteDialog deleteDialog = new DeleteDialog();
                                deleteDialog.getSdCardUriDialog(mActivity, this,
                                        8715);
                            }
                        }

                    }

                }else if(spitem.type == StorageType.TYPE_CLOUD){
                    new CreateFolderDialog(mActivity, this.mSkyDriveCommonHandler,
                            com.melrolia.netstorage.Constants.NEWFOLDER_RENAME,
                            mCurHolder.strName, false);
                }else if(spitem.type == StorageType.TYPE_FAVORITE || spitem.type == StorageType.TYPE_RECENT){
                    SpinnerListItem getCurrentItem = Utils.getCurrentItem(mCurHolder.fType, mCurHolder.fName);
                    if(getCurrentItem != null){
                        if(getCurrentItem.type==StorageType.TYPE_LOCAL){
                            if (getActivity() != null) {
                                if (FileOperator.getSdCardPermission(getActivity(),
                                        getCurrentItem.root)) {
                                    doRename(getActivity(), mCurHolder,
                                            mSkyDriveCommonHandler,getCurrentItem);
                                } else {
                                    if (FileOperator.getIsFihPhoneAndCarryKitKat()
                                            && getCurrentItem.isRemovable) {
                                        if (mNoPermissionToast == null) {
                                            mNoPermissionToast = Toast.makeText(getActivity(),
                                                    R.string.fih_file_browser_error_operation_sdcard,
                                                    Toast.LENGTH_LONG);
                                        }
                                        mNoPermissionToast.show();
                                    } else {
                                        DeleteDialog deleteDialog = new DeleteDialog();
                                        deleteDialog.getSdCardUriDialog(
                                                mActivity,
                                                this,
                                                8715);
                                    }
                                }

                            }
                        }else if(getCurrentItem.type == StorageType.TYPE_CLOUD){
                            new CreateFolderDialog(mActivity, this.mSkyDriveCommonHandler,
                                    com.melrolia.netstorage.Constants.NEWFOLDER_RENAME,
                                    mCurHolder.strName, false);
                        }
                    }
                    
                }
                break;
            case R.id.detail:
                EventID="file_details_button";
                fiheventid = 1034; 
                Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
                // Local details read the file itself, and cloud details wrap the holder's values
                // in FolderInfo. Favorite and recent rows go through their original storage when
                // the file still exists, and through a missing-file details view when it does not.
                if(mDataSourceType==StorageType.TYPE_LOCAL){
                    mFileOperator.getDetails(mContextFile, mCurHolder.mimeType);
                }else if(mDataSourceType==StorageType.TYPE_CLOUD){
                    FolderInfo itemInfo = new FolderInfo();
                    itemInfo.size = mCurHolder.size;
                    itemInfo.strLastModifyTime = mCurHolder.strDate;
                    itemInfo.strFullPathName = mCurHolder.strPath;
                    itemInfo.type = FolderInfo.CloudFileType.File_Type;
                    itemInfo.name = mCurHolder.strName;
                    itemInfo.mimetype = mCurHolder.mimeType;
                    FihFile fihFile = new FihFile(itemInfo);
                    mFileOperator.getCloudFileDetail(fihFile);
                }else if(mDataSourceType==StorageType.TYPE_FAVORITE){
                    if(mCurHolder.fIsExists==1){
                        SpinnerListItem getCurrentItem = Utils.getCurrentItem(mCurHolder.fType, mCurHolder.fName);
                        if(getCurrentItem != null){
                            if(getCurrentItem.type==StorageType.TYPE_LOCAL){
                                File file = new File(mCurHolder.strPath);
                                mFileOperator.getDetails(file, mCurHolder.mimeType);
                            }else if(getCurrentItem.type==StorageType.TYPE_CLOUD){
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
                        
                    }else{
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
                }else if(mDataSourceType==StorageType.TYPE_RECENT){
                    if(mCurHolder.fIsExists==1){
                        SpinnerListItem getCurrentItem = Utils.getCurrentItem(mCurHolder.fType, mCurHolder.fName);
                        if(getCurrentItem != null){
                            if(getCurrentItem.type==StorageType.TYPE_LOCAL){
                                File file = new File(mCurHolder.strPath);
                                mFileOperator.getDetails(file, mCurHolder.mimeType);
                            }else if(getCurrentItem.type==StorageType.TYPE_CLOUD){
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
                        
                    }else{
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
                ScoringMech.finishTask(0, 1);
                doCancel();
                break;
            default:
                break;
        }
        return false;
    }

    private static int[] $SWITCH_TABLE$com$melrolia$cloudagent$CloudAgentResponseType;
    private static int[] $SWITCH_TABLE$com$melrolia$filemanager$data$CopyState;
    private static int[] $SWITCH_TABLE$com$melrolia$filemanager$data$StorageType;
    // 8192 is also the mUpdateContentHandler case that calls doSignOut, and showSignoutAlertDlg
    // passes it to CommonAlertDlg together with that handler.
    private static final int SHOW_SIGN_OUT_ALERT = 8192;

    // Returns false when the back press was used here, and true when the caller should handle it.
    // Select state drops to normal or search state and restores the title. Search state clears the
    // filter, reloads and restores the top bar. Normal state is left to the caller.
    public boolean onBackPressed(){
    	View selectTextView;
    	boolean isefficient = true;
    	// 1 = select state, 2 = search state, 0 = normal state
    	if (mOptionMenuState == 1) {
    		if(TextUtils.isEmpty(strWhere)) {
    			mOptionMenuState = 0;
    		}else {
    			mOptionMenuState = 2;
    			((FileManagerMain)getActivity()).mIsSelectAll=false;
    		}
			if (null != getActivity()) {
				// Back in search state, the title shows the number of matching rows and the
				// keywords.
				if (mOptionMenuState == 2) {
					((FileManagerMain) mActivity).formatSearchTitle(mAdapter.getCount(), strQuery);
				} else {
					((FileManagerMain) mActivity).initSearchTitle();
				}
			}
            doCancel();
            ((CustomAdapter)mCustView.getAdapter()).setOptionMenuState(mOptionMenuState);
            Statistics.pageEnd(getActivity(),"file_select_view",138);
            String curPageID = "file_list_apk_view";
    		short fihcurpageid = 137;
        	if(curPageID != null){
        		Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
        	}
            isefficient = false;
        } else {
        	if (mOptionMenuState == 2) {
        		isefficient = false;
        		((FileManagerMain)getActivity()).mIsSelectAll=false;
        		mOptionMenuState = 0;
        		strWhere = "";
        		changeMenuState();
        		resetLoader();
        		getActivity().invalidateOptionsMenu();
        		mAdapter.notifyDataSetChanged();
        		getActivity().findViewById(R.id.select_text_layout).setVisibility(View.GONE);
        		selectTextView = getActivity().findViewById(R.id.select_text);
    			selectTextView.setVisibility(View.VISIBLE);
        		View backButton = getActivity().findViewById(R.id.topbar_back_button);
    			backButton.setVisibility(View.VISIBLE);
        		View titleLayout = getActivity().findViewById(R.id.topbar_title_layout);
    			titleLayout.setVisibility(View.VISIBLE);
        	}
        }
    	return isefficient;
    }

    // Re-reads the saved sort type first; when the choice equals it, nothing is saved or
    // requeried. Otherwise it saves the type with a synchronous commit, rebuilds strOrder and
    // requeries. For example, saved 2 and chosen 0 gives name ASC for the local source.
    private void setSortType(int iSortType)
    {

        m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey,
                2);
        if (m_iSortType == iSortType)
            return;
        m_iSortType = iSortType;
        SharedPreferences.Editor mEditor = mSharedPFS.edit();
        mEditor.putInt(m_strSortPrefsKey, m_iSortType);
        mEditor.commit();
        // 0 = name, 1 = size, 2 = date, 3 = type
        switch (m_iSortType)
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
        default:
            strOrder = m_strQuery_MODIFY_DATE + " DESC";
            break;
        }
        resetLoader();
    }

    @Override
    protected void switchViewMode( MenuItem item ){
        super.switchViewMode(item);
        // The base class may change mCustView between grid and list, so the adapter and listeners
        // are attached to the current view again.
        mCustView.setAdapter(mAdapter);
        mCustView.setOnItemClickListener(mOnItemClickListener);
        mCustView.setOnItemLongClickListener(onItemLongClickListener);
        mCustView.setOnScrollListener(onScrollListener);
        mAdapter.notifyDataSetChanged();
    }

    private void doDelete( List<Long> IDs )
    {
        // The delete dialog reports completion through mUpdateContentHandler.
        DeleteDialog deleteDialog = new DeleteDialog();
        deleteDialog.addCustomDeleteDialog(mActivity, this, IDs, mFileOperator, mUpdateContentHandler, m_iFragmentType);
    }

    @Override
    public void onCustomPageSelected() {
        super.onCustomPageSelected();
        // Switching to this page always reloads its rows.
        startQuery();
    }

    // Applies only to the local source, limiting rows to the current spinner root. With root
    // /sdcard and no search, strStorageSrc becomes path LIKE '/sdcard/%'. With a search it starts
    // with AND, so it can follow strWhere.
    private void setStorageSource(){
        mCurSpinnerListItem = SpinnerList.getCurrentSpinnerItem();
        if (mDataSourceType == StorageType.TYPE_LOCAL){
            String strRootPath;
            if (mCurSpinnerListItem == null || mCurSpinnerListItem.root == null) {
                strRootPath = SpinnerList.getCurrentSpinnerItem().root;
            } else {
                strRootPath = mCurSpinnerListItem.root;
            }
            if (strWhere!=null && !strWhere.isEmpty()){
                strStorageSrc = " AND path LIKE \'" + strRootPath + File.separator + "%\'";
            } else {
                strStorageSrc = "path LIKE \'" + strRootPath + File.separator + "%\'";
            }
        }
    }

    // Records the file as recently opened, then opens it according to its source: local files with
    // ACTION_VIEW on a file URI, cloud files through openCloudFile2. Favorite and recent rows go
    // through their original storage. The IllegalArgumentException thrown for a missing storage
    // item is caught in onItemClick.
    private void viewItem( CustomFragment.ViewHolder holder ) {
        ArrayList<ViewHolder> mViewHolderList = new ArrayList<ViewHolder>();
        mViewHolderList.add(holder);
        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            ArrayList<FihFile> fihfilelist = RecentDBUtil.getFihfileCus(getActivity(), SpinnerList
                    .getCurrentSpinnerItem(), mViewHolderList);
            RecentDBUtil.Recent.addToRecentMenu(getActivity(), SpinnerList
                    .getCurrentSpinnerItem(), fihfilelist);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (null != holder.strPath) {
                intent.setDataAndType(Uri.fromFile(new File(holder.strPath)),
                        holder.mimeType.toLowerCase());
                startActivity(intent);
            }
        } else if (mDataSourceType == StorageType.TYPE_CLOUD) {
            ArrayList<FihFile> fihfilelist = RecentDBUtil.getFihfileCus(getActivity(), SpinnerList.getCurrentSpinnerItem(), mViewHolderList);
    		RecentDBUtil.Recent.addToRecentMenu(getActivity(), SpinnerList.getCurrentSpinnerItem(), fihfilelist);
            FihFile fihFile = new FihFile();
    		fihFile.mID = holder.fileID;
    		fihFile.mPath = holder.strPath;
    		fihFile.mSize = holder.size;
    		fihFile.mAppID = holder.mAppID;
    		((FileManagerMain)getActivity()).openCloudFile2(fihFile);

        } else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
            if (holder.fIsExists == 1) {
                SpinnerListItem getCurrentItem = Utils.getCurrentItem(holder.fType, holder.fName);
                  if (null == getCurrentItem) {
                        throw new IllegalArgumentException(
                                "Favorite: get item is null!");
                  }
                  ArrayList<FihFile> fihfilelist = RecentDBUtil.getFihfileCus(
                          getActivity(), getCurrentItem, mViewHolderList);
                  RecentDBUtil.Recent.addToRecentMenu(getActivity(), getCurrentItem,
                          fihfilelist);
                  if ( getCurrentItem.type == StorageType.TYPE_LOCAL ) {
                	  Intent intent = new Intent(Intent.ACTION_VIEW);
                	  if (null != holder.strPath) {
                		  intent.setDataAndType(Uri.fromFile(new File(
                				  holder.strPath)), holder.mimeType.toLowerCase());
                		  startActivity(intent);
                	  }
                  } else if ( getCurrentItem.type == StorageType.TYPE_CLOUD ) {
                          FihFile fihFile = new FihFile();
                          fihFile.mID = holder.fID;
                          fihFile.mPath = holder.strPath;
                          fihFile.mSize = holder.size;
                          fihFile.mAppID = holder.mAppID;
                          ((FileManagerMain) getActivity()).openCloudFile2(fihFile);
                  }
            } else {
                // A favorite whose file is gone offers removal instead of opening.
                showRemoveFavoriteDialog(mUpdateContentHandler, holder);
            }
        } else if ( mDataSourceType == StorageType.TYPE_RECENT) {
            if (holder.fIsExists == 1) {
                SpinnerListItem getCurrentItem = Utils.getCurrentItem(
                        holder.fType, holder.fName);
                if (null == getCurrentItem) {
                    throw new IllegalArgumentException(
                            "recent: get item is null!");
                }
                ArrayList<FihFile> fihfilelist = RecentDBUtil.getFihfileCus(
                        getActivity(), getCurrentItem, mViewHolderList);
                RecentDBUtil.Recent.addToRecentMenu(getActivity(), getCurrentItem,
                        fihfilelist);
                if (getCurrentItem.type == StorageType.TYPE_LOCAL) {
                    mFileOperator.openFile(new File(holder.strPath), 0,
                            holder.mimeType);
                } else if (getCurrentItem.type == StorageType.TYPE_CLOUD) {
                    FihFile fihFile = new FihFile();
                    fihFile.mID = holder.fID;
                    fihFile.mPath = holder.strPath;
                    fihFile.mSize = holder.size;
                    fihFile.mAppID = holder.mAppID;
                    ((FileManagerMain) getActivity()).openCloudFile2(fihFile);
                }                  
            } else {
                // A recent entry whose file is gone only shows a toast.
                Toast.makeText(getActivity(), R.string.fih_file_browser_error_file_not_exists_txt, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Leaves select mode the same way as the handler cases: a non-null, empty strWhere returns to
    // normal state and logs the page switch, and anything else keeps search state.
    private void clearOptionStatus() {
    	bMultiSelectMode = false;
        clearSelectedList();
        if(null != strWhere && TextUtils.isEmpty(strWhere)) {
        	mOptionMenuState = 0;
        	Statistics.pageEnd(getActivity(),"file_select_view",138);
        	String curPageID = "file_list_apk_view";
    		short fihcurpageid = 137;
        	if(curPageID != null){
        		Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
        	}
        } else {
        	mOptionMenuState = 2;
        }
    }

    private void showSignoutAlertDlg() {
        // The confirmation arrives in mUpdateContentHandler as SHOW_SIGN_OUT_ALERT.
        CommonAlertDlg.createMyAlertDlg(getActivity(), getString(R.string.sign_out),
                getString(R.string.cloudengine_confirm_sign_out_txt), mUpdateContentHandler, SHOW_SIGN_OUT_ALERT);
    }

    // Does nothing; icons in this view come from DecodeBitmapThread and the bitmap cache.
    public void updateCloudThumbnail(String path, Bitmap bmp) {}

    @Override
    public void doCancel(){
    	// Adds a redraw after the base cancel, so check boxes and dimmed icons are refreshed.
    	super.doCancel();
        mAdapter.notifyDataSetChanged();
    }
    // Also drops the search filter and reloads, so the full list comes back.
    public void doCancel2(){
    	strWhere = "";
        super.doCancel();
		resetLoader();
        mAdapter.notifyDataSetChanged();
    }

    // Cloud service replies are mapped through the enum table to case numbers. Cases 2 and 18
    // requery non-local sources through 4102. Case 7 completes a rename and, for a cloud source,
    // lists the root folder again. Case 8 finishes through 4097, and case 17 reports a move
    // result, with iStatus 0 meaning success.
    public void handleCloudAgentResponese(CloudAgentResponseType resType, int iStatus) {
        Log.d("FileManagerDebug", "CustomFragment handleCloudAgentResponese iStatus=" + iStatus);
        switch ($SWITCH_TABLE$com$melrolia$cloudagent$CloudAgentResponseType()[resType.ordinal()]) {
            case 2:
                if (mDataSourceType != StorageType.TYPE_LOCAL) {
                    mUpdateContentHandler.sendEmptyMessage(4102);
                }
                break;
            case 7:
                {
                    mSkyDriveCommonHandler.sendEmptyMessage(261);
                    mSkyDriveCommonHandler.sendEmptyMessage(8706);
                    // The root folder id is parsed by CloudAgentUtils.getIdFromPath from a root
                    // path string. The callback is registered again before the listing request.
                    final int idRefreshPath = Integer.parseInt(CloudAgentUtils.getIdFromPath("/0".concat(File.separator)));
                    final FileManagerMain fileManager = (FileManagerMain) getActivity();
                    if (mDataSourceType == StorageType.TYPE_CLOUD) {
                        // re-register the callback and list the cloud root again
                        Runnable listFileRunnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    new CloudServiceProxy(fileManager.getApplicationContext())
                                            .registerCallback(SpinnerList.getCurrentSpinnerItem().appid,
                                            ((FileManagerApp) fileManager.getApplication()).getCloudAgent2().mCloudCallback);
                                    new CloudServiceProxy(fileManager.getApplicationContext())
                                            .reqListFile(SpinnerList.getCurrentSpinnerItem().appid, idRefreshPath,
                                            false);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        // The binder calls run through executeCloudOP rather than on the calling
                        // thread.
                        fileManager.executeCloudOP(listFileRunnable);
                    }
                    break;
                }
            case 8:
                {
                    mUpdateContentHandler.sendEmptyMessage(4097);
                    break;
                }
            case 17:
                {
                    ((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
                    // The wait dialog is dismissed first; then either a success toast with a
                    // refresh or a failure toast follows.
                    if (iStatus == 0) {
                        mUpdateContentHandler.sendEmptyMessage(8708);
                        mUpdateContentHandler.sendEmptyMessage(4102);
                        break;
                    }
                    mUpdateContentHandler.sendEmptyMessage(8707);
                    break;
                }
            case 18:
                if (((FileManagerApp) mActivity.getApplicationContext()).DEBUG) {
                    Log.d("FileManagerTrace", "handleCloudAgentResponese NEW_RES_TYPE_LISTFILES");
                }
                if (mDataSourceType != StorageType.TYPE_LOCAL) {
                    mUpdateContentHandler.sendEmptyMessage(4102);
                }
                break;
            default:
                break;
        }
    }

    // Uploads local files to a cloud folder on a worker thread. IDs become paths, toPath must
    // parse as a long folder id, and a successful request sends 8709. 7 is sent in every case
    // afterwards, so the selection is cancelled even when the request fails.
    private void doCloudPaste(final String appid, final List<Long> selectedfilelist, final String toPath) {
        new Thread() {
            @Override
            public void run() {
                try {
                    ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(ApkFragment.this.getActivity(),
                            selectedfilelist, ApkFragment.this.m_iFragmentType);
                    String[] fileLists = new String[fileListArray.size()];
                    for (int i = 0; i < fileListArray.size(); i++) {
                        fileLists[i] = fileListArray.get(i);
                    }
                    new CloudServiceProxy(ApkFragment.this.getActivity().getApplicationContext())
                            .reqUploadMultiFiles(appid, fileLists, Long.parseLong(toPath), true);
                    ApkFragment.this.mUpdateContentHandler.sendEmptyMessage(8709);
                } catch (NumberFormatException e1) {
                    e1.printStackTrace();
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
                ApkFragment.this.mUpdateContentHandler.sendEmptyMessage(7);
            }
        }.start();
    }

    // Carries out the transfer chosen by mCopyState for the picked target. One case copies local
    // to local, or uploads local to cloud. The next case moves from local or cloud. Then comes
    // upload to a cloud folder id, then download to a local path. Any other state shows an
    // illegal-operation toast.
    private void doNewPaste(Intent result, SpinnerListItem fromSpinnerItem, SpinnerListItem toSpinnerItem,
            List<Long> selectedFileList) {
        String toPath;
        switch ($SWITCH_TABLE$com$melrolia$filemanager$data$CopyState()[mCopyState.ordinal()]) {
            case 2:
                if (fromSpinnerItem.type == StorageType.TYPE_LOCAL && toSpinnerItem.type == StorageType.TYPE_LOCAL) {
                    Uri uri = (Uri) result.getParcelableExtra("DOWNLOAD_PATH");
                    // Writing through DocumentFile needs both the tree URI and the folder path;
                    // the plain File mode needs only the path.
                    if (Constants.mSdCardPermission == Constants.SdCardPermissionType.DOCUMENTFILE) {
                        DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
                        toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                        doLocalPaste(toPath, pickedDir, false, false, selectedFileList, mUpdateContentHandler);
                        break;
                    }
                    if (Constants.mSdCardPermission == Constants.SdCardPermissionType.FILE) {
                        toPath = uri.getPath();
                        doLocalPaste(toPath, false, selectedFileList, mUpdateContentHandler);
                    }
                    break;
                }
                if (fromSpinnerItem.type == StorageType.TYPE_LOCAL && toSpinnerItem.type == StorageType.TYPE_CLOUD) {
                    // The cloud folder id arrives as a long, 0 if absent, and is passed on as
                    // text.
                    toPath = String.valueOf(result.getLongExtra("FETCH_FOLDER_FETCH_PATH_KEY2", 0L));
                    doCloudPaste(toSpinnerItem.appid, selectedFileList, toPath);
                }
                break;
            case 3:
                switch ($SWITCH_TABLE$com$melrolia$filemanager$data$StorageType()[fromSpinnerItem.type.ordinal()]) {
                    case 1:
                        {
                            Uri uri = (Uri) result.getParcelableExtra("DOWNLOAD_PATH");
                            // Without a DOWNLOAD_PATH URI the move stops with a toast, and
                            // clearOptionStatus still runs.
                            if (uri != null) {
                                if (Constants.mSdCardPermission == Constants.SdCardPermissionType.DOCUMENTFILE) {
                                    if (getActivity() != null) {
                                        toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                                        DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
                                        boolean isNeedDelSdCardFile = FileOperator.getIsNeedSdCardUri(fromSpinnerItem);
                                        doLocalPaste(toPath, pickedDir, isNeedDelSdCardFile, true, selectedFileList,
                                                mUpdateContentHandler);
                                    }
                                } else if (Constants.mSdCardPermission == Constants.SdCardPermissionType.FILE) {
                                    toPath = uri.getPath();
                                    doLocalPaste(toPath, true, selectedFileList, mUpdateContentHandler);
                                }
                            } else {
                                Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
                            }
                            // After a local move, the selection is cleared and the method returns,
                            // so no later case runs.
                            clearOptionStatus();
                            return;
                        }
                    case 2:
                        {
                            // The move target is a cloud folder id, 0 when the extra is missing.
                            toPath = String.valueOf(result.getLongExtra("FETCH_FOLDER_FETCH_PATH_KEY2", 0L));
                            Log.d("FileManagerDebug", "CustomFragment move toPath=" + toPath);
                            if (!TextUtils.isEmpty(toPath)) {
                                doMoveAsync2(toPath, fromSpinnerItem, selectedFileList);
                                return;
                            }
                            doCancel();
                            return;
                        }
                    default:
                        doCancel();
                        return;
                }
            case 4:
                {
                    // The picked folder arrives as a content URI in DOWNLOAD_PATH; without it
                    // nothing is uploaded.
                    Uri uri = (Uri) result.getParcelableExtra("DOWNLOAD_PATH");
                    if (uri == null) {
                        Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    String inUriString = uri.toString();
                    String appid = result.getStringExtra("FETCH_FOLDER_APPID_KEY");
                    if (!TextUtils.isEmpty(inUriString)) {
                        // the target folder id follows the provider's content uri
                        String baiduUriString = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI.toString();
                        String sugarSyncUriString = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI.toString();
                        String cloudUriString = CloudStoreInfo.AccountContextInfoColumns.CLOUD_CONTENT_URI.toString();
                        if (inUriString.startsWith(baiduUriString)) {
                            toPath = inUriString.substring(baiduUriString.length() + 1);
                        } else if (inUriString.startsWith(sugarSyncUriString)) {
                            toPath = inUriString.substring(sugarSyncUriString.length() + 1);
                        } else if (inUriString.startsWith(cloudUriString)) {
                            toPath = inUriString.substring(cloudUriString.length() + 1);
                        } else {
                            toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                            if (TextUtils.isEmpty(toPath)) {
                                doCancel();
                                break;
                            }
                        }
                        doUploadAsync(appid, toPath, selectedFileList);
                        break;
                    }
                    doCancel();
                    break;
                }
            case 5:
                {
                    Uri uri = (Uri) result.getParcelableExtra("DOWNLOAD_PATH");
                    toPath = uri.getPath();
                    doDownloadAsync(toPath, fromSpinnerItem, selectedFileList);
                    // Favorite and recent views reset their spinner item once the download has
                    // started.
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
    }

    // Shows the wait dialog on the calling thread. A worker then converts the IDs to a long array
    // and asks the cloud service to download them to toPath. 4104 is sent whether or not the
    // request raised, and it clears the selection and the wait dialog on the UI thread.
    private void doDownloadAsync(String toPath,
            SpinnerListItem fromSpinnerItem, final List<Long> selectedFileList) {
        ((FileManagerMain) getActivity()).showLoaderWaitDlg();
        new Thread() {
            public void run() {
                long[] transformedList = new long[selectedFileList.size()];
                for (int i = 0; i < selectedFileList.size(); i++) {
                    transformedList[i] = selectedFileList.get(i);
                }
                try {
                    Log.e("DebugTag", "doDownloadAsync appid=" + fromSpinnerItem.appid);
                    new CloudServiceProxy(getActivity().getApplicationContext())
                            .reqDownloadMultiFiles(fromSpinnerItem.appid,
                                    transformedList, toPath, true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                mUpdateContentHandler.sendEmptyMessage(4104);

            }
        }.start();

    }

    // Same pattern for upload: paths are looked up from the IDs on the worker, toPath must parse
    // as a long, and 4105 always follows.
    private void doUploadAsync(final String appid,
            final String toPath, final List<Long> selectedFileList) {
        ((FileManagerMain) getActivity()).showLoaderWaitDlg();
        new Thread() {
            public void run() {
                try {
                    ArrayList<String> fileListArray = DeleteDialog
                            .getFilePathArrayFromID(getActivity(),
                                    selectedFileList, m_iFragmentType);
                    String[] fileLists = new String[fileListArray.size()];
                    for (int i = 0; i < fileListArray.size(); i++)
                        fileLists[i] = fileListArray.get(i);
                    new CloudServiceProxy(getActivity()
                            .getApplicationContext()).reqUploadMultiFiles(
                            appid, fileLists, Long.parseLong(toPath), true);

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                mUpdateContentHandler
                        .sendEmptyMessage(4105);
            }
        }.start();
    }

    // Requests a cloud-side move of the given IDs into folder toPath. 8718 always follows, and a
    // RemoteException also dismisses the wait dialog directly.
    private void doMoveAsync2(String toPath, SpinnerListItem fromSpinnerItem,
            final List<Long> selectedFileList) {
        ((FileManagerMain) getActivity()).showLoaderWaitDlg();
        new Thread() {
            public void run() {
                boolean isNeedDismiss = false;
                long fileListsId[] = new long[selectedFileList.size()];
                for (int i = 0; i < selectedFileList.size(); i++)
                    fileListsId[i] = selectedFileList.get(i);

                try {
                    new CloudServiceProxy(getActivity()
                            .getApplicationContext()).reqMoveFile(
                            fromSpinnerItem.appid, fileListsId,
                            Long.parseLong(toPath));
                } catch (RemoteException e) {
                    isNeedDismiss = true;
                }
                mUpdateContentHandler
                        .sendEmptyMessage(8718);
                if (isNeedDismiss) {
                    ((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
                }
            }
        }.start();

    }

    // Shows the wait dialog and queues the select-all runnable unless one is already pending. The
    // Thread object is only stored as that pending marker, and the 8738 message clears it.
    private void selectAll() {
        showWaitDialog();
        if (QueryViewHolderListThread == null) {
            QueryViewHolderListThread = new Thread(QueryViewHolderListRunnable);
            QueryViewHolderListHandler.post(QueryViewHolderListRunnable);
        }
    }

    // Rebuilds the holder list from the given IDs, one holder per ID through getAPKsHolderFromUri.
    // A null or empty list leaves the holder list unchanged.
    protected void SelectAllViewHolderList(List<Long> mCheckedItems) {
        if (mCheckedItems != null && mCheckedItems.size() > 0) {
            mCheckItemViewHolderList.clear();
            for (int i = 0; i < mCheckedItems.size(); i++) {
                CustomFragment.ViewHolder holder = new CustomFragment.ViewHolder();
                holder.type = mDataSourceType;
                holder.mAppID = SpinnerList.getCurrentSpinnerItem().appid;
                holder.fileID = mCheckedItems.get(i);
                Uri currentUri = null;
                if (mDataSourceType == StorageType.TYPE_LOCAL) {
                    currentUri = Uri.withAppendedPath(
                            ApksProvider.CONTENT_AUTHORITY_SLASH, "apk" + "/"
                                    + Long.toString(mCheckedItems.get(i)));
                } else if (mDataSourceType == StorageType.TYPE_CLOUD) {
                    currentUri = Uri.withAppendedPath(m_uriQuery_URI,
                            Long.toString(mCheckedItems.get(i)));
                } else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                    currentUri = Uri.withAppendedPath(m_uriQuery_URI,
                            Long.toString(mCheckedItems.get(i)));
                } else if (mDataSourceType == StorageType.TYPE_RECENT) {
                    currentUri = Uri.withAppendedPath(m_uriQuery_URI,
                            Long.toString(mCheckedItems.get(i)));
                }
                holder = getAPKsHolderFromUri(currentUri, holder,
                        SpinnerList.getCurrentSpinnerItem());
                mCheckItemViewHolderList.add(holder);
            }
        }
    }

    @Override
    public void doSelectAll() {
        super.doSelectAll();
    }

    // Returns the text after the last separator: /sdcard/.x/app.apk gives app.apk, and a string
    // with no separator is returned whole.
    private String getPath2Name(String filePath) {
        return filePath.substring(filePath.lastIndexOf(File.separator) + 1);
    }

    // Copies the rows into a MatrixCursor, skipping any whose file name starts with a dot, and
    // closes the source cursor in every case. Values are copied as strings. Only the last path
    // segment is tested, so /sdcard/.cache/a.apk is kept.
    public MatrixCursor matrixCursorFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        String[] columnNames = cursor.getColumnNames();
        if (null == columnNames) {
            columnNames = new String[] {};
        }
        MatrixCursor newCursor = new MatrixCursor(columnNames);
        int numColumn = cursor.getColumnCount();
        String data[] = new String[numColumn];
        try {
            // Rewinds so that the copy starts at the first row, whatever position the cursor was
            // left at.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String strPath = cursor.getString(cursor
                        .getColumnIndex(m_strQuery_PATH));
                // skip hidden files
                if (getPath2Name(strPath).startsWith(".")) {
                    continue;
                }
                for (int i = 0; i < numColumn; i++) {
                    data[i] = cursor.getString(i);
                }
                newCursor.addRow(data);
            }
        } catch (Exception e) {
            // A failure keeps the rows copied so far, and the finally block still closes the
            // source.
            e.printStackTrace();
            Log.d("ApkFragment", "APK cursor exception!");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return newCursor;
    }

    // Fills the popup menu. When external storage is mounted, a base menu is inflated for normal
    // or select state, and search state gets none. MenuHelper then adjusts the items for the
    // source and state. With nothing checked in select state, the nothing-selected menu is used.
    public void initPopupMenu(android.widget.PopupMenu popup) {
        popup.getMenu().clear();
        Menu menu = popup.getMenu();
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            if (mOptionMenuState == 0) {
                popup.getMenuInflater()
                        .inflate(R.menu.fragment_option_menu, menu);
            } else if (1 == mOptionMenuState) {
                if (mCheckedItems != null) {
                    if (mCheckedItems.size() == 0) {
                        popup.getMenuInflater().inflate(
                                R.menu.select_mode_nothing, menu);
                    } else if ((mCheckedItems.size() == 0) && mIsSelectAll) {
                        popup.getMenuInflater().inflate(
                                R.menu.select_mode_nothing, menu);
                    } else {
                        popup.getMenuInflater().inflate(
                                R.menu.selection_option_menu, menu);
                    }
                }
            } else if (2 == mOptionMenuState) {
                popup.getMenu().clear();
            }
    
        }
        MyLog.d("ApkFragment", "myPrepareOptionsMenu");
        if (mOptionMenuState == 0) {
            if (mDataSourceType == StorageType.TYPE_LOCAL) {
                MenuHelper.NoSelectMode_Local_Others(getActivity(), menu);
            } else if (mDataSourceType == StorageType.TYPE_CLOUD) {
                MenuHelper.NoSelectMode_Cloud_Others(getActivity(), menu);
            } else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                MenuHelper.NoSelectMode_MyFavorite_All(getActivity(), menu);
            } else if (mDataSourceType == StorageType.TYPE_RECENT) {
                MenuHelper.NoSelectMode_Recent(getActivity(), menu);
            }
        } else if (mOptionMenuState == 1) {
            if (mDataSourceType == StorageType.TYPE_LOCAL) {
                MenuHelper.SelectMode_Local_Apk(getActivity(), menu,
                        mIsSelectAll, mCheckedItems, mCheckItemViewHolderList);
            } else if (mDataSourceType == StorageType.TYPE_CLOUD) {
                MenuHelper.SelectMode_Cloud_Apk(getActivity(), menu,
                        mIsSelectAll, mCheckedItems, mCheckItemViewHolderList);
            } else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                MenuHelper.SelectMode_MyFavorite_Apk(getActivity(), menu,
                        mIsSelectAll, mCheckedItems, mCheckItemViewHolderList);
            } else if (mDataSourceType == StorageType.TYPE_RECENT) {
                MenuHelper.SelectMode_Recent_Apk(getActivity(), menu,
                        mIsSelectAll, mCheckedItems, mCheckItemViewHolderList);
            }
        }            
    }

    // Same reattachment as switchViewMode, for the view-mode toggle in the menu.
    @Override
    public void switchViewModeForMenu(ImageView imageView) {
        super.switchViewModeForMenu(imageView);
        mCustView.setAdapter(mAdapter);
        mCustView.setOnItemClickListener(mOnItemClickListener);
        mCustView.setOnItemLongClickListener(onItemLongClickListener);
        mCustView.setOnScrollListener(onScrollListener);
        mAdapter.notifyDataSetChanged();
    }

    // Copy entry used outside the options menu. Unlike the menu's copy, it first moves favorite
    // and recent views to the file's spinner item, then opens the picker.
    public void copyFile() {
        if (mOptionMenuState == 1) {
            EventID = "multi_files_copy_button";
            fiheventid = 1035;
            Statistics.eventStatistics(getActivity(), EventID,
                    Statistics.fihPageType[m_iFragmentType], fiheventid);
        }
        if (mDataSourceType == StorageType.TYPE_FAVORITE) {
            setCusSpinnerCurFileItem();
        } else if (mDataSourceType == StorageType.TYPE_RECENT) {
            setCusSpinnerCurRecentFileItem();
        }
        mCopyState = CopyState.COPY;
        selectPath(1, 1);
    }

    // Delete entry used outside the options menu. For recent files, the recent IDs are mapped to
    // paths and then to APK provider IDs. The local check reads the spinner type after
    // setCusSpinnerCurRecentFileItem has run.
    public void deleteFile() {
        ArrayList<Long> IDList = new ArrayList<Long>();
        if (mOptionMenuState == 1) {
            EventID = "multi_files_delete_button";
            fiheventid = 1037;
            Statistics.eventStatistics(getActivity(), EventID,
                    Statistics.fihPageType[m_iFragmentType], fiheventid);
        }
        if (mDataSourceType == StorageType.TYPE_RECENT) {
            setCusSpinnerCurRecentFileItem();
            ArrayList<String> pathList = RecentDBUtil.Recent
                    .getFilePathArrayByIDFromRecent(getActivity(),
                            getRecentIDList());
            List<Long> idList = RecentDBUtil.Recent
                    .getAPKIDListByIDFromPath(getActivity(), pathList);
            IDList.addAll(idList);
        } else {
            IDList.addAll(getSelectedList());
        }
        if (StorageType.TYPE_LOCAL == SpinnerList.getCurrentSpinnerItemType()) {
            if (getActivity() != null) {
                if (FileOperator.getSdCardPermission(getActivity(),
                        SpinnerList.getCurrentSpinnerItem().root)) {
                    doDelete(IDList);
                } else {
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
                    } else {
                        DeleteDialog deleteDialog = new DeleteDialog();
                        deleteDialog.getSdCardUriDialog(mActivity, this,
                                8713);
                    }
                }
            }
        } else {
            showCloudDeleteDlg(IDList);
        }
        onItemSelectedChange();
    }

    public void cloudAccountMenuOnClick() {
        EventID = "cloud_storage_account_button";
        fiheventid = 1011;
        Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
        startActivity(new Intent("com.melrolia.cloudagent2.ACCOUNT_LIST"));
    }

    // Same as the btn_search_back menu action, plus changeMenuState.
    public void searchBack() {
        mOptionMenuState = 0;
        strWhere = "";
        resetLoader();
        changeMenuState();
        getActivity().invalidateOptionsMenu();
        mAdapter.notifyDataSetChanged();
    }

    // Download entry used outside the options menu. Favorite and recent views first set the
    // spinner item, then the picker opens for a download target.
    public void downloadFile() {
        if (mOptionMenuState == 1) {
            EventID = "multi_files_download_button";
            fiheventid = 1041;
            Statistics.eventStatistics(getActivity(), EventID,
                    Statistics.fihPageType[m_iFragmentType], fiheventid);
        }
        if (mDataSourceType == StorageType.TYPE_FAVORITE) {
            setCusSpinnerCurFileItem();
        } else if (mDataSourceType == StorageType.TYPE_RECENT) {
            setCusSpinnerCurRecentFileItem();
        }
        mCopyState = CopyState.DOWNLOAD;
        selectPath(1, 4);
    }

	// Shows the compress dialog. The password box starts unchecked with hidden fields, so
	// compressing without a password passes null. Checking it hides the box, shows both fields and
	// the show-password toggle, and the compress button stays disabled until both fields hold
	// non-blank text.
	public void doZip(ArrayList<String> files){
		Context ctx;
		// From API 21 a themed wrapper is used; older versions take the action bar's themed
		// context and set a light theme on it.
		if (CDAUtils.getAndroidSDKVerdion() >= 21) {
			ctx = new ContextThemeWrapper(getActivity(), R.style.InLifeTheme);
		} else {
			ctx = getActivity().getActionBar().getThemedContext();
			ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
		}
		View view = View.inflate(ctx, R.layout.zip_dialog, null);
		final CheckBox check_btn = (CheckBox)view.findViewById(R.id.compass_btn);
		final EditText pw = (EditText)view.findViewById(R.id.compass_pw);
		final EditText pw_again = (EditText)view.findViewById(R.id.compass_pw_again);
		final CheckBox show_pw = (CheckBox)view.findViewById(R.id.compass_show_pw);
		final ArrayList<String> zipfiles = files;
		pw.setVisibility(View.GONE);
		pw_again.setVisibility(View.GONE);

		pw.setTypeface(Typeface.DEFAULT);
		pw.setTransformationMethod(new PasswordTransformationMethod());
		pw_again.setTypeface(Typeface.DEFAULT);
		pw_again.setTransformationMethod(new PasswordTransformationMethod());
        	Dialog zip_pw = new AlertDialog.Builder(ctx)
                .setTitle(R.string.fih_file_browser_compress_title)
                .setView(view)
                .setPositiveButton(R.string.fih_file_browser_compressbtn_txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                    	InputMethodManager inputMethodManager =(InputMethodManager) mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);    
       	             	inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(),0); 
       	             	String password = null;
       	             	String passwordagain = null;
       	             	if(check_btn.isChecked()){
       	             		password = pw.getText().toString();
       	             		passwordagain = pw_again.getText().toString();
       	             	}
       	             	// A password that differs from the repeat shows an error and keeps the
       	             	// dialog open. abc and abd fail, while abc entered twice zips with abc.
       	             	if(password != null && !(password != null && password.equals(passwordagain))){
       	             		ToastUtil.showToast(mActivity, R.string.compress_pw_errorlog);
       	             		show(dialog);
       	             	}else{
       	             		mFileOperator.zip(zipfiles, password, mUpdateContentHandler);
       	             		dismiss(dialog);
       	             	}
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	dismiss(dialog);
                    }
                })
                .create();

        	zip_pw.setOnKeyListener(new DialogInterface.OnKeyListener() {
        		@Override
	            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	            	boolean res = false;
	                if (keyCode == KeyEvent.KEYCODE_BACK) {
	                	dismiss(dialog);
	                	res = true;
	                } 
	                return res;
	            }
	        });
	// Taps outside do not close the dialog; the back key closes it through the key listener.
	zip_pw.setCanceledOnTouchOutside(false);
	zip_pw.show();

	check_btn.setOnCheckedChangeListener((new CompoundButton.OnCheckedChangeListener(){
        @Override  
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				InputMethodManager inputMethodManager =(InputMethodManager) mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);    
       	        if(check_btn.isChecked()){
       	        	MyLog.d("ApkFragment","Password dialog is visible." );
       	        	check_btn.setVisibility(View.GONE);
       	        	pw.setVisibility(View.VISIBLE);
       	            pw.requestFocus();
       	            show_pw.setVisibility(View.VISIBLE);
       	            inputMethodManager.showSoftInput(pw, 0);  
       	            if(pw.getText().length() == 0){
       	            	 ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
       	            }else{
       	            	 ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
       	            }
       	            pw_again.setVisibility(View.VISIBLE);	    
       	        }else{
					pw.setVisibility(View.GONE);
					pw_again.setVisibility(View.GONE);
					MyLog.d("ApkFragment","Password dialog is gone." );
					inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(),0);    
					((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
       	        }   
    	}
	  }
	));  

	pw.addTextChangedListener(new TextWatcher() {  
        @Override  
        public void onTextChanged(CharSequence s, int start, int before, int count) { 

        } 

        @Override  
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {   
        }  

        @Override  
        public void afterTextChanged(Editable s) {
         // Blank input disables compress, and a field of only spaces loses its first character.
         // Otherwise compress is enabled only if the other field also has non-blank text. If
         // trimming changes the length, the last character is removed, so typing ab followed by a
         // space leaves ab.
         if(s.length() == 0){
        	((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
         }else if(s.toString().trim().length() == 0){
         	s.delete(0,1);
        	((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
         }else{
			if(pw_again.getText().toString().trim().length() >0){
        			((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        		}else{
        			((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        		}
        		if(s.toString().trim().length() !=s.length()){
        			int position = s.length();
        			s.delete(position-1, position);
        		}
         }
        }  
    }); 

	pw_again.addTextChangedListener(new TextWatcher() {  
        @Override  
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {   
        } 

        @Override  
        public void onTextChanged(CharSequence s, int start, int before, int count) { 
        }  

        @Override  
        public void afterTextChanged(Editable s) {
         // Mirror of the first field's watcher, checking against the first field instead.
         if(s.length() == 0){
        	((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
         }else if(s.toString().trim().length() == 0){
         	s.delete(0,1);
        	((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
         }else{
			if(pw.getText().toString().trim().length() >0){
        			((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        		}else{
        			((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        		}
			if(s.toString().trim().length() !=s.length()){
        			int position = s.length();
        			s.delete(position-1, position);
        		}
         }
        }  
    }); 

	// A null transformation shows the typed text; a new PasswordTransformationMethod masks it
	// again.
	show_pw.setOnCheckedChangeListener((new CompoundButton.OnCheckedChangeListener(){
        @Override  
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(show_pw.isChecked()){
	       				pw.setTransformationMethod(null);
	       				pw_again.setTransformationMethod(null);
       	        }else{
       				pw.setTransformationMethod(new PasswordTransformationMethod());
       				pw_again.setTransformationMethod(new PasswordTransformationMethod());
       	        }   
	    	}
    }));  
	}

	// Requeries in search mode so the title shows the new count.
	public void updateSearchTitle() {
		startQuery(true);
	}

	// Flips the saved show-hidden preference and mIsShowHide. QueryHandler then passes the raw
	// cursor when hidden files are shown, and a copy without dot-files otherwise.
	private void doShowHide() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		boolean showHide = sp.getBoolean("pref_show_hide", false);
		sp.edit().putBoolean("pref_show_hide", !showHide).commit();
		mIsShowHide = !showHide;
		resetLoader();
	}

	// Adapter over the fragment's mCursor. Item and id are just the position; rows are identified
	// by the fileID stored in each ViewHolder.
	private class CustomAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private int mCount;

		public CustomAdapter(Context cxt) {
			mInflater = LayoutInflater.from(cxt);
		}
		/**
		 * Writes the fragment's mOptionMenuState and redraws, so the check boxes show or hide.
		 */
		public void setOptionMenuState(int OptionMenuState){
			mOptionMenuState = OptionMenuState;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null cursor, before the first query or after a null result, gives zero rows.
			if (mCursor == null)
			{
				mCount = 0;
				return mCount;
			}
			mCount = mCursor.getCount();
			MyLog.d("ApkFragment", "ImageAdapter cursor count = " + mCount);
			return mCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Collects the id column of every row, then moves the cursor back to where it was so that
		 * binding is not disturbed. A row whose id cannot be read is logged and skipped. A null or
		 * empty cursor gives an empty list.
		 */
		public ArrayList<Long> getAllItemId(){
			
			ArrayList<Long> ids = new ArrayList<Long>();
	        if (mCursor == null) {
	            return ids;
	        }
	        int iCurPostion =  mCursor.getPosition();
	        int iColumnIndex = mCursor.getColumnIndex(m_strQuery_ID);

	        if (mCursor.moveToFirst()) {
	            while (!mCursor.isAfterLast()) {
	            	try{
	            		ids.add(mCursor.getLong(iColumnIndex));
	    			}catch (IllegalStateException e) {
	    				Log.w("ApkFragment","Custom Adapter IllegalStateException"+e);
	    			} 
	            	mCursor.moveToNext();
	            }

	            mCursor.moveToPosition(iCurPostion);
	            return ids;
	        } else {
	        	return ids;
	        }
		}

		/**
		 * Swapping in the same cursor does nothing. Otherwise the previous cursor is closed and
		 * the view is told to redraw, or to invalidate when the new cursor is null. The adapter
		 * owns the cursor it holds.
		 */
		public void changeCursor(Cursor cursor) {
	        if (cursor == mCursor) {
	            return;
	        }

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
        		

		/**
		 * Grid mode (1) uses the grid APK icon; list mode uses the list icon.
		 */
		private void setDefaultImage(ImageView v) {
			v.setImageResource(mViewMode == 1?R.drawable.ic_type_apk:R.drawable.ic_type_apk_l);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// When the shared preference flag says the database changed, the flag is cleared and
			// the selection is cancelled before rows are bound.
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
			boolean selectFileIdChanged = sp.getBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false);
			if(selectFileIdChanged){
				sp.edit().putBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false).commit();
				doCancel();
			}
			View view;
			if(mViewMode == 1){
				view = getGridView(position,convertView,parent);
			}
			else{
				view = getListView(position, convertView, parent);
			}
			// Rows without a holder or a path keep their binding as it is and get no icon lookup.
			ViewHolder holder = (ViewHolder)view.getTag();
			if (holder == null || TextUtils.isEmpty(holder.strPath)){
				return view;
				}
			
			 // Cached icons are keyed by path, modify time and size, so a changed file misses the
			 // cache. Local files read time and size from disk; favorite and recent rows read them
			 // from their columns.
			 Bitmap cacheBmp = null;
			if(holder.type == StorageType.TYPE_LOCAL){
				File curFile = new File(holder.strPath);
				cacheBmp = mAP.getBitmapFromMemCache(holder.strPath, curFile.lastModified(), curFile.length());
			}else if(holder.type == StorageType.TYPE_FAVORITE
					||holder.type == StorageType.TYPE_RECENT){
				cacheBmp = mAP.getBitmapFromMemCache(holder.strPath, Long.parseLong(holder.strDate), holder.size);
			}
			
			boolean favoriteGridMode = ( (holder.type == StorageType.TYPE_FAVORITE ||holder.type == StorageType.TYPE_RECENT) && mViewMode == 1  );
			boolean favoriteListMode = ( (holder.type == StorageType.TYPE_FAVORITE ||holder.type == StorageType.TYPE_RECENT) && mViewMode == 0 );
			
			if( holder.type == StorageType.TYPE_LOCAL
			   || holder.type == StorageType.TYPE_CLOUD
			   || favoriteGridMode
			    ){
				// While idle, a cache miss shows the default icon and starts a single-row decode
				// for local rows and favorite or recent grid rows. While scrolling only the
				// default icon is set, and the scroll listener decodes the visible rows once
				// scrolling stops.
				if(cacheBmp !=null ){
					holder.image.setImageBitmap(cacheBmp);
				}else if(m_iMyViewState == 0){
					setDefaultImage(holder.image);
		    		if(holder.type == StorageType.TYPE_LOCAL){
		    			 ArrayList<ViewHolder> mList = new ArrayList<ViewHolder>();
		    			 mList.add(0,holder);
						  DecodeBitmapThread task = new DecodeBitmapThread(getActivity(),mList,false);	
					  task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);
		    		}else if(favoriteGridMode){
		    			 ArrayList<ViewHolder> mList = new ArrayList<ViewHolder>();
		    			 mList.add(0,holder);
						 DecodeBitmapThread task = new DecodeBitmapThread(getActivity(),mList,false);	
					  task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);
		    		}
				}else{
					setDefaultImage(holder.image);
				}
			}else if(favoriteListMode){
				// Favorite and recent list rows show their storage icon instead of a thumbnail, or
				// a missing-file icon with a greyed title when the file is gone.
				if(holder.fIsExists ==1) {
					holder.title.setTextColor(ContextCompat.getColor(getActivity(),R.color.filelist_item_text_color));					
					SpinnerListItem getCurrentItem = Utils.getCurrentItem(holder.fType, holder.fName);
					if(getCurrentItem!=null){
						switch(getCurrentItem.type){
							case TYPE_LOCAL:
								if(getCurrentItem.isRemovable){
									if(getCurrentItem.root !=null){
										if(getCurrentItem.root.toLowerCase().contains("usb")){
											holder.image.setImageResource(R.drawable.ic_volume_type_external_storage_usb);
										}else{
											holder.image.setImageResource(R.drawable.ic_volume_type_external_storage_sd);
										}
									}else{
										holder.image.setImageResource(R.drawable.ic_volume_type_internal_storage);
									}
								}else{
									holder.image.setImageResource(R.drawable.ic_volume_type_internal_storage);
								}
								break;
								
							case TYPE_CLOUD:
								Drawable drawable =  getCurrentItem.getCloudAccountInfo().cloudNodeInfo.getIcon(getActivity()); 
								holder.image.setImageDrawable(drawable);

								break;
							default:
								holder.image.setImageResource(R.drawable.ic_type_no_exist);
								break;
						}
					}
				}else{
					holder.title.setTextColor(ContextCompat.getColor(getActivity(),R.color.fih_favorite_type_no_exist));
					holder.image.setImageResource( R.drawable.ic_type_no_exist);
				}
			}
			
			return view;
		}
		
		
		/**
		 * Grid rows reuse convertView and its tagged holder, and only the grid layout has the
		 * volume badge. Binding is chosen by mDataSourceType.
		 */
		private View getGridView(int position, View convertView, ViewGroup parent) {
			final Cursor cursor = mCursor;				
			ViewHolder holder = null;
			if (convertView == null) {
			    convertView = mInflater.inflate(R.layout.grid_item_icon_text_3x, null);
				holder = new ViewHolder();
					
					holder.image =(ImageView)convertView.findViewById(R.id.icon);
					holder.check =(CheckBox)convertView.findViewById(R.id.check_icon);
					holder.title =(TextView)convertView.findViewById(R.id.name);
					holder.iconVolumeG = (ImageView)convertView.findViewById(R.id.icon_volume_g);
					convertView.setTag(holder);
			}
			else{
				holder = (ViewHolder)convertView.getTag();
			}
				
			if (cursor != null) {		
				if(mDataSourceType == StorageType.TYPE_LOCAL){
					setLocalViewItem(holder,position,mCursor); 
				}else if(mDataSourceType == StorageType.TYPE_CLOUD){
					setCloudViewItem(holder,position,mCursor); 
				}else if(mDataSourceType == StorageType.TYPE_FAVORITE
				|| mDataSourceType == StorageType.TYPE_RECENT)
				{
					setFavoriteViewItem(holder, position, mCursor);
				}
			}
			return convertView;
		}
		/**
		 * List rows have no volume badge, so iconVolumeG stays null there. The parent is passed to
		 * inflate with attach false so that its layout params apply.
		 */
		private View getListView(int position, View convertView, ViewGroup parent) {
			final Cursor cursor = mCursor;				
			ViewHolder holder = null;
			if (convertView == null) {
			     convertView = mInflater.inflate(R.layout.list_item_icon_text, parent, false);
			
				holder = new ViewHolder();
				holder.check =(CheckBox)convertView.findViewById(R.id.check_icon);
				holder.image =(ImageView)convertView.findViewById(R.id.icon);
				holder.title =(TextView)convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			}
			else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			
			if (cursor != null) {		
				if(mDataSourceType == StorageType.TYPE_LOCAL){
					setLocalViewItem(holder,position,mCursor); 
				}else if(mDataSourceType == StorageType.TYPE_CLOUD){
					setCloudViewItem(holder,position,mCursor);
				}else if(mDataSourceType == StorageType.TYPE_FAVORITE){
					setFavoriteViewItem(holder, position, mCursor);    
				}else if(mDataSourceType == StorageType.TYPE_RECENT){
					setFavoriteViewItem(holder, position, mCursor);
				}
		    }
			return convertView;
		}  

        /**
         * Binds a local row. The MIME type is always the APK package type, and the URI is built
         * from the provider id. Check box state and the click listener work as in
         * setFavoriteViewItem, but the selection URI is always the provider URI.
         */
        private void setLocalViewItem(ViewHolder holder, int position, Cursor cursor) {
            if (cursor.moveToPosition(position)) {
                int idIdx = cursor.getColumnIndex(m_strQuery_ID);
                int displayIdx = cursor.getColumnIndex(m_strQuery_DISPLAY_NAME);

                holder.type = StorageType.TYPE_LOCAL;
                holder.title.setText(cursor.getString(displayIdx));
                holder.uri = Uri.withAppendedPath(ApksProvider.CONTENT_AUTHORITY_SLASH, "apk/"
                        + Long.toString(cursor.getLong(idIdx)));
                holder.position = position;
                holder.fileID = cursor.getLong(cursor.getColumnIndex(m_strQuery_ID));
                holder.mimeType = "application/vnd.android.package-archive";
                holder.strPath = cursor.getString(cursor.getColumnIndex(m_strQuery_PATH));

                if (bMultiSelectMode) {
                    if (isContainInSelectedList(holder.fileID)) {
                        holder.check.setChecked(true);
                        holder.image.setAlpha(0.4f);
                    } else {
                        holder.check.setChecked(false);
                        holder.image.setAlpha(1.0f);
                    }
                } else {
                    holder.check.setChecked(false);
                    holder.image.setAlpha(1.0f);
                }

                if (mOptionMenuState == 1) {
                    holder.check.setVisibility(View.VISIBLE);
                } else {
                    holder.check.setVisibility(View.INVISIBLE);
                }
                holder.check.setTag(holder.fileID);
                holder.check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox check = (CheckBox) v;
                        assert (check != null && check.getTag() != null);

                        long fileId = (Long) check.getTag();
                        if (isContainInSelectedList(fileId)) {
                            removeSelectedItem(fileId);
                            if (isSelectedListEmpty()) {
                                if (TextUtils.isEmpty(strWhere)) {
                                    mOptionMenuState = 0;
                                } else {
                                    mOptionMenuState = 2;
                                }

                                bMultiSelectMode = false;
                                Statistics.pageEnd(getActivity(), "file_select_view", 138);
                                String curPageID = "file_list_apk_view";
                                short fihcurpageid = 137;
                                if (curPageID != null) {
                                    Statistics.pageStatistics(getActivity(), curPageID,
                                            fihcurpageid);
                                }
                            }
                        } else {
                            add2SelectedList(fileId);
                            if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size())
                                mIsSelectAll = true;
                            if (mOptionMenuState != 1) {
                                String curPageID = "file_list_apk_view";
                                short fihcurpageid = 137;
                                if (curPageID != null) {
                                    Statistics.pageEnd(getActivity(), curPageID, fihcurpageid);
                                }
                                Statistics.pageStatistics(getActivity(), "file_select_view", 138);
                            }
                            mOptionMenuState = 1;
                            bMultiSelectMode = true;
                        }

                        ViewHolder currectHolder = new ViewHolder();
                        currectHolder.type = mDataSourceType;
                        Uri currentUri = Uri.withAppendedPath(
                                ApksProvider.CONTENT_AUTHORITY_SLASH, "apk/"
                                        + Long.toString(holder.fileID));
                        currectHolder = getAPKsHolderFromUri(currentUri, holder,
                                SpinnerList.getCurrentSpinnerItem());

                        if (isContainInSelectedViewHolderList(currectHolder)) {
                            removeSelectedViewHolderItem(currectHolder);
                        } else {
                            add2SelectedViewHolderList(currectHolder);
                            if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList
                                    .size())
                                mIsSelectAll = true;
                        }

                        mActivity.invalidateOptionsMenu();
                        mAdapter.notifyDataSetChanged();
                        onItemSelectedChange();
                        changeMenuState();
                    }
                });

                if (holder.iconVolumeG != null) {
                    holder.iconVolumeG.setVisibility(View.GONE);
                }
                holder.title.setTextColor(ContextCompat.getColor(getActivity(),
                        R.color.filelist_item_text_color));
            }
        }

        /**
         * Binds a cloud row, using the fixed column names whenever the configured name field is
         * empty. The row takes the current account id from mAppID.
         */
        private void setCloudViewItem(ViewHolder holder, int position, Cursor cursor) {
            if (cursor.moveToPosition(position)) {
                int mDisplayName = cursor
                        .getColumnIndex(TextUtils.isEmpty(m_strQuery_DISPLAY_NAME) ? "DisplayName"
                                : m_strQuery_DISPLAY_NAME);
                int mSize = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_SIZE) ? "Size"
                        : m_strQuery_SIZE);
                int mimeType = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_MIME_TYPE) ? "MediaType"
                        : m_strQuery_MIME_TYPE);
                int mPath = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_DATA) ? "fullPath"
                        : m_strQuery_DATA);
                int mDate = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_MODIFY_DATE) ? "LastModified"
                        : m_strQuery_MODIFY_DATE);
                int Id = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_ID) ? "_id"
                        : m_strQuery_ID);
                holder.type = mDataSourceType;
                holder.fileID = cursor.getLong(Id);
                holder.title.setText(cursor.getString(mDisplayName));
                holder.uri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
                holder.position = position;
                holder.mimeType = cursor.getString(mimeType);
                holder.strPath = cursor.getString(mPath);

                holder.size = cursor.getLong(mSize);
                holder.strDate = cursor.getString(mDate);
                holder.strName = cursor.getString(mDisplayName);
                holder.mAppID = mAppID;

                if (mOptionMenuState == 1) {
                    holder.check.setVisibility(View.VISIBLE);
                } else {
                    holder.check.setVisibility(View.INVISIBLE);
                }

                if (bMultiSelectMode) {
                    if (isContainInSelectedList(holder.fileID)) {
                        holder.check.setChecked(true);
                        holder.image.setAlpha(0.4f);
                    } else {
                        holder.check.setChecked(false);
                        holder.image.setAlpha(1.0f);
                    }
                } else {
                    holder.check.setChecked(false);
                    holder.image.setAlpha(1.0f);
                }

                holder.check.setTag(holder.fileID);
                holder.check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox check = (CheckBox) v;
                        assert (check != null && check.getTag() != null);

                        long fileId = (Long) check.getTag();
                        if (isContainInSelectedList(fileId)) {
                            removeSelectedItem(fileId);
                            if (isSelectedListEmpty()) {
                                if (TextUtils.isEmpty(strWhere)) {
                                    mOptionMenuState = 0;
                                } else {
                                    mOptionMenuState = 2;
                                }

                                bMultiSelectMode = false;
                                Statistics.pageEnd(getActivity(), "file_select_view", 138);
                                String curPageID = "file_list_apk_view";
                                short fihcurpageid = 137;
                                if (curPageID != null) {
                                    Statistics.pageStatistics(getActivity(), curPageID,
                                            fihcurpageid);
                                }
                            }
                        } else {
                            add2SelectedList(fileId);
                            if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size())
                                mIsSelectAll = true;
                            if (mOptionMenuState != 1) {
                                String curPageID = "file_list_apk_view";
                                short fihcurpageid = 137;
                                if (curPageID != null) {
                                    Statistics.pageEnd(getActivity(), curPageID, fihcurpageid);
                                }
                                Statistics.pageStatistics(getActivity(), "file_select_view", 138);
                            }
                            mOptionMenuState = 1;
                            bMultiSelectMode = true;
                        }

                        ViewHolder currectHolder = new ViewHolder();
                        currectHolder.type = mDataSourceType;
                        Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI,
                                Long.toString(holder.fileID));
                        currectHolder = getAPKsHolderFromUri(currentUri, holder,
                                SpinnerList.getCurrentSpinnerItem());

                        if (isContainInSelectedViewHolderList(currectHolder)) {
                            removeSelectedViewHolderItem(currectHolder);
                        } else {
                            add2SelectedViewHolderList(currectHolder);
                            if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList
                                    .size())
                                mIsSelectAll = true;
                        }

                        mActivity.invalidateOptionsMenu();
                        mAdapter.notifyDataSetChanged();
                        onItemSelectedChange();
                        changeMenuState();
                    }
                });

                if (holder.iconVolumeG != null) {
                    holder.iconVolumeG.setVisibility(View.GONE);
                }
                holder.title.setTextColor(ContextCompat.getColor(getActivity(),
                        R.color.filelist_item_text_color));

            }
        }
	}

    // Decodes APK icons in the background and sets each one on its row as soon as it is ready.
    // Tasks from the scroll listener are stoppable: each takes the next global task id. A running
    // stoppable task quits when a newer one starts, when the page changes or when scrolling
    // resumes.
    private class DecodeBitmapThread extends AsyncTask<Void, Integer, Void> {
        private int mCurFragmentIndex;
        private FileManagerApp mAP;
        private ArrayList<ViewHolder> mHolderList;
        private Bitmap[] mBitmap;
        private Context mContext;
        private boolean mIsNeedStop;
        private long myTaskID;

        public DecodeBitmapThread(Activity activity, ArrayList<ViewHolder> holders,
                boolean isNeedStop) {
            mContext = activity.getApplicationContext();
            this.mHolderList = holders;
            this.mAP = (FileManagerApp) activity.getApplication();
            this.mBitmap = new Bitmap[this.mHolderList.size()];
            mCurFragmentIndex = FileManagerMain.getCurPageIndex();
            this.mIsNeedStop = isNeedStop;
            // Only stoppable tasks advance mGlobalTaskID. Single-row tasks from getView take no id
            // and are never stopped by newer tasks.
            if (this.mIsNeedStop == true) {
                myTaskID = mGlobalTaskID + 1;
                mGlobalTaskID = myTaskID;
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            for (int i = 0; i < mHolderList.size(); i++) {
                String currentpath = mHolderList.get(i).strPath;
                if (FileManagerMain.getCurPageIndex() != mCurFragmentIndex
                        || m_iMyViewState != 0) {
                    break;
                }

                if (mIsNeedStop && (mGlobalTaskID != myTaskID)) {
                    break;
                }
                ViewHolder holder = mHolderList.get(i);
                Bitmap bitmap = null;
                long fileDate;
                long fileSize;
                if (holder.strPath != null) {

                    // Local files, including favorite or recent entries stored locally, are
                    // decoded from the APK on disk and cached under path, time and size. A file
                    // that no longer exists is skipped.
                    if ((holder.type == StorageType.TYPE_LOCAL)
                            || (FavoriteUtils.isLocalInFavorite(holder))
                            || (RecentUtils.isLocalInRecent(holder))) {
                        File tmpFile = new File(holder.strPath);
                        if (!tmpFile.exists())
                            continue;

                        fileDate = tmpFile.lastModified();
                        fileSize = tmpFile.length();

                        bitmap = mAP.getBitmapFromCache(holder.strPath, fileDate, fileSize);

                        if (bitmap == null) {
                            bitmap = Utils.getApkBitmap(mContext, holder.strPath);

                            if (bitmap != null) {
                                mAP.AddBitmap2Cache(holder.strPath, bitmap, fileDate, fileSize);
                            }
                        }
                    } else {
                        if ((holder.type == StorageType.TYPE_CLOUD)
                                || (FavoriteUtils.isCloudInFavorite(holder))
                                || (RecentUtils.isCloudInRecent(holder))) {
                            // Cloud icons come only from the cache. On a miss a thumbnail is
                            // requested from the cloud, and this row gets no icon in this pass.
                            // Favorite and recent rows request by fID, plain cloud rows by fileID.
                            bitmap = mAP.getBitmapFromCache(holder.strPath,
                                    Long.parseLong(holder.strDate), holder.size);

                            if (bitmap == null) {
                                FileManagerMain activity = (FileManagerMain) getActivity();
                                if (activity != null) {
                                    if (holder.type == StorageType.TYPE_FAVORITE) {
                                        activity.reqThumbnailFromCloud(holder.mAppID, holder.fID,
                                                holder.strPath);
                                    } else if (holder.type == StorageType.TYPE_RECENT) {
                                        activity.reqThumbnailFromCloud(holder.mAppID, holder.fID,
                                                holder.strPath);
                                    } else {
                                        activity.reqThumbnailFromCloud(holder.mAppID,
                                                holder.fileID, holder.strPath);
                                    }
                                }
                            }
                        }
                    }

                    if (bitmap != null) {
                        // currentpath was read at the start of this pass. If the holder was
                        // rebound to another row in the meantime, the bitmap is dropped instead of
                        // being shown on the wrong row.
                        if (currentpath.equals(holder.strPath))
                            mBitmap[i] = bitmap;
                        else
                            continue;
                    } else {
                        continue;
                    }
                    publishProgress(i);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The holder is its row view's tag, so findViewWithTag finds it only while that view
            // is still attached to the list.
            if (mBitmap[values[0]] != null) {
                View view = getMyView().findViewWithTag(mHolderList.get(values[0]));
                if (view != null) {
                    mHolderList.get(values[0]).image.setImageBitmap(mBitmap[values[0]]);
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // References are dropped so the finished task does not keep bitmaps or views.
            mBitmap = null;
            mHolderList = null;
        }

    }

    // AsyncQueryHandler delivers onQueryComplete on the thread that created it, here the UI thread
    // in onCreate, so the adapter can be changed directly.
    private final class QueryHandler extends AsyncQueryHandler {

        private boolean isSearch = false;

        public void setSearch(boolean search) {
            isSearch = search;
        }

        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        /**
         * Each cursor is either handed to the adapter, which then owns and closes it, or closed
         * here when the fragment is detached or no longer added.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (ApkFragment.this.getActivity() != null) {
                int iCurCount = 0;

                if (mAP != null) {
                    if ((!mAP.isNeedScanApk()) && (myPrgBar != null)) {
                        myPrgBar.setVisibility(View.INVISIBLE);
                    }
                }
                if (cursor != null) {
                    iCurCount = cursor.getCount();
                    MyLog.d("ApkFragment", "onQueryComplete count = " + iCurCount);
                }

                if (isAdded()) {
                    // With hidden files off, matrixCursorFromCursor copies and closes the
                    // original, so the adapter never holds it.
                    mAdapter.changeCursor(!mIsShowHide ? matrixCursorFromCursor(cursor) : cursor);
                    // A search completion formats the title once with the new count and clears the
                    // flag. Other completions apply an active select-all again to the new rows.
                    if (isSearch) {
                        ((FileManagerMain) mActivity).formatSearchTitle(mAdapter.getCount(),
                                strQuery);
                        isSearch = false;
                    } else {
                        if (((FileManagerMain) getActivity()).mIsSelectAll) {
                            selectAll();
                        }
                    }
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // When the row count changes, the checked items are checked again after 200 ms
                // through postHandlerCheckItemTask.
                if (m_iMyItemsCount != iCurCount) {
                    m_iMyItemsCount = iCurCount;
                    postHandlerCheckItemTask();
                }
            } else if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Loads cloud rows off the UI thread, filtered by filter type 4 with the current search and
    // order, and hands the cursor to the adapter.
    class LoadCloudDataTask extends AsyncTask<String, Void, Cursor> {
        private static final String TAG = "LoadCloudDataTask";
        private boolean isSearch = false;

        public LoadCloudDataTask() {
        }

        public void setSearch(boolean search) {
            this.isSearch = search;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Cursor doInBackground(String... params) {
            Cursor cursor = null;
            Log.w("gengqiang", "LoadCloudDataTask->doInBackground");
            // If the source is already local or the fragment is detached, no cursor is loaded.
            if ((mDataSourceType == StorageType.TYPE_LOCAL) || getActivity() == null)
                return cursor;
            int filter_type = 4;
            String projection[] = {
                    m_strQuery_ID,
                    m_strQuery_DATA,
                    m_strQuery_DISPLAY_NAME,
                    m_strQuery_MIME_TYPE,
                    m_strQuery_SIZE,
                    m_strQuery_MODIFY_DATE
            };

            if (m_uriQuery_URI != null) {
                cursor = CloudClient.ListMimeTypeFilterfromDBCursor(getActivity(), m_uriQuery_URI,
                        filter_type, strWhere, strOrder, projection, m_strQuery_MIME_TYPE,
                        m_strQuery_DISPLAY_NAME);
            } else {
                Log.e(TAG, "m_uriQuery_URI is null");
            }

            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {

            Log.w("gengqiang", "LoadCloudDataTask->onPostExecute");

            // The source may have changed to local while loading; the cursor is then closed rather
            // than shown.
            if (mDataSourceType == StorageType.TYPE_LOCAL || getActivity() == null) {
                if (cursor != null)
                    cursor.close();
                return;
            }

            mAdapter.changeCursor(cursor);
            if (isSearch) {
                ((FileManagerMain) mActivity).formatSearchTitle(mAdapter.getCount(), strQuery);
                isSearch = false;
            }

            if (null != myPrgBar) {
                myPrgBar.setVisibility(View.INVISIBLE);
            }
        }
    }
}
