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
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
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
import android.provider.MediaStore;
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
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

@SuppressLint({ "HandlerLeak", "NewApi" })
public class VideoFragment extends CustomFragment {
    private static final String TAG = "VideoFragment";
    // Logging switch kept as a compile-time constant; the code here logs through MyLog and Log
    // directly rather than testing it.
    private static final boolean DEBUG = true;
    private short fihpageid;
    // One adapter instance serves both the grid and the list; it is created in onCreate, so it
    // already exists when onCreateView attaches it and when view-mode switches re-attach it.
    private CustomAdapter mAdapter;
    // Runs the local, favorite and recent queries off the main thread; created in onCreate from
    // mActivity, which onAttach sets first.
    private QueryHandler mQueryHandler;
    // Progress spinner from the layout; both query completion paths hide it once a cursor arrives.
    private ProgressBar myPrgBar;
    // File for the single selected item; myOptionsItemSelected rebuilds it whenever exactly one
    // item is checked, and share, shortcut, rename and details read it.
    private File mContextFile = new File("");

	// Sort index: 0 name ascending, 1 size ascending, 2 modified date descending, 3 MIME type
	// ascending; initCustValues reloads it from preferences with 2 as default.
	private int m_iSortType = 2;// default: modify date desc
    // Replaced with the video-specific preference key in initCustValues before the first read.
    private String m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";

    // Search keywords from the search activity result; completion handlers pass it to
    // formatSearchTitle together with the row count.
    private String strQuery;

    private static final int REQUEST_CODE_RINGTONE_PICK_CONTACT = 0;

    // ORDER BY clause handed to every query; built from m_iSortType in initCustValues and
    // setSortType, and overwritten for the recent source in startQuery().
    private String strOrder = "";

    // Item that single-item actions (rename, share, details, shortcut, single cloud delete)
    // operate on; set on a long press when nothing is selected yet, or rebuilt from the content
    // URI when exactly one item is checked.
    private ViewHolder mCurHolder = null;
    // Account id of the current cloud, favorite or recent spinner item; setCloudViewItem copies it
    // into each row holder.
    private String mAppID = "";
    // Time and row of the last tap that reached the tap handler; together they drop repeat taps on
    // the same row within 500 ms.
    private long mOldTime = 0;
    private View mOldView = null;
    // Kind of transfer the destination picker was opened for; doNewPaste switches on it and
    // message 0 uses it to reopen the destination after a paste.
    private CopyState mCopyState = CopyState.NORMAL;

    // Created on first need and reused, so repeated denied actions re-show one toast instead of
    // stacking new ones.
    private Toast mNoPermissionToast = null;

    @SuppressLint("HandlerLeak")
    private Handler mCustomObserverHandler = new Handler() {
        public void handleMessage(Message msg) {
            FileManagerMain fileManager = (FileManagerMain) getActivity();
            // Messages arriving while another fragment is on top are dropped, not deferred; the
            // list is next reloaded by another path such as onCustomPageSelected, which calls
            // startQuery.
            if (fileManager == null || !fileManager.isFragmentTopView(VideoFragment.this)) {
                return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
            // Delayed reload scheduled by the 8704 branch; a burst of five changes within 300 ms
            // keeps rescheduling it, so one query runs about a second after the last change.
            case 2201:
                if (VideoFragment.this.getActivity() != null) {
                    resetLoader();
                }
                break;
            case 8704:
                // Coalesce bursts of changes into one reload a second later
                removeMessages(2201);
                sendEmptyMessageDelayed(2201, 1000);
                break;
            }
        }
    };

    // Receives the index chosen in the sort dialog as msg.what; setSortType persists it and
    // reloads, then the matching statistics event is recorded.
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
            // An index outside 0 to 3 records whatever EventID and fiheventid were last set,
            // because the switch has no default.
            Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType],
                    fiheventid);
        }
    };

    // Completion channel for dialogs and background threads: each code says which operation
    // finished, and most cases leave multi-select, clear the selection and reload the list.
    private Handler mUpdateContentHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // Paste finished: the new file name is stored for FileListFragment, and after a copy
            // or move the activity is switched to the destination spinner and opens the paste
            // directory.
            case 0:
                ScoringMech.finishTask(0, 1);
                if (msg.obj != null) {
                    FileListFragment.mNewFileName = msg.obj.toString();
                }
                if (mCopyState == CopyState.COPY || mCopyState == CopyState.MOVE) {
                    // Relies on mPasteIntent and mPasteFromSpinner having been stored by
                    // onActivityResult when the paste began.
                    String appid = mPasteIntent.getStringExtra("FETCH_FOLDER_APPID_KEY");
                    int pos = mPasteIntent.getIntExtra("FETCH_FOLDER_SPINNER_POSITION", 0);
                    if (getActivity() != null) {
                        ((FileManagerMain) getActivity()).setCurrentSpinner(pos);
                        ((FileManagerMain) getActivity()).openPasteDirectory(mPasteFromSpinner, mPasteIntent, mCopyState,
                                appid);
                    }
                }
                break;
            case 1:
                startQuery();
                break;
            case 7:
                doCancel();
                break;

            // Leaves selection mode; with no search filter the menu returns to state 0 and the
            // list reloads, otherwise state 2 is kept and the search results stay as they are.
            case 16:
                bMultiSelectMode = false;
                clearSelectedList();
                mAdapter.notifyDataSetChanged();
                // A null strWhere fails the first test and takes the search-state branch.
                if (null != strWhere && TextUtils.isEmpty(strWhere)) {
                    mOptionMenuState = 0;
                    if (getActivity() != null) {
                        ((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
                        startQuery();
                    }
                } else {
                    mOptionMenuState = 2;
                }
                break;

            // Sent by doDownloadAsync once its request returns or fails; same reset as above plus
            // finishing the scoring task.
            case 4104:
                bMultiSelectMode = false;
                clearSelectedList();
                mAdapter.notifyDataSetChanged();
                if (null != strWhere && TextUtils.isEmpty(strWhere)) {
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

            // Sent by doUploadAsync; same reset, followed by doCancel and finishing the scoring
            // task.
            case 4105:
                bMultiSelectMode = false;
                clearSelectedList();
                mAdapter.notifyDataSetChanged();
                if (null != strWhere && TextUtils.isEmpty(strWhere)) {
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

            // Cloud delete confirmed: with no selection but a long-pressed item, only that item's
            // id is deleted; otherwise the recent source uses getRecentIDList and other sources
            // the checked ids.
            case 4099:
                if (isSelectedListEmpty() && mCurHolder != null) {
                    ArrayList<Long> IDs = new ArrayList<Long>();
                    IDs.add(mCurHolder.fileID);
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

            // For the recent source the spinner is put back on the recent entry before the cancel.
            case 4098:
                if (mDataSourceType == StorageType.TYPE_RECENT) {
                    Utils.setSpinnerRecentItem();
                }
                doCancel();
                break;

            // Like 4098, then also leaves selection mode and restores menu state 0 or 2 without
            // reloading.
            case 4100:
                if (mDataSourceType == StorageType.TYPE_RECENT) {
                    Utils.setSpinnerRecentItem();
                }
                doCancel();
                bMultiSelectMode = false;
                clearSelectedList();
                mAdapter.notifyDataSetChanged();
                if (null != strWhere && TextUtils.isEmpty(strWhere)) {
                    mOptionMenuState = 0;
                } else {
                    mOptionMenuState = 2;
                }
                break;

            // Reload request from handleCloudAgentResponese; skipped once the fragment has no
            // activity.
            case 4102:
                if (getActivity() != null) {
                    startQuery();
                }
                break;

            // Leaves selection mode without reloading the list.
            case 4103:
                bMultiSelectMode = false;
                clearSelectedList();
                mAdapter.notifyDataSetChanged();
                if (null != strWhere && TextUtils.isEmpty(strWhere)) {
                    mOptionMenuState = 0;
                } else {
                    mOptionMenuState = 2;
                }
                break;

            // Opens the same-name conflict dialog; an IllegalStateException, which getString
            // throws when the fragment is no longer attached, is logged instead of crashing the
            // handler.
            case 8728:
                try {
                    showPasteModeDialog();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "showPasteModeDialog ERRO=" + e.toString());
                }
                break;

            // Sent by doMoveAsync2 whether or not the move request succeeded; here
            // TextUtils.isEmpty treats a null strWhere as no search, so the list reloads.
            case 8718:
                bMultiSelectMode = false;
                clearSelectedList();
                mAdapter.notifyDataSetChanged();
                if(TextUtils.isEmpty(strWhere)) {
                    mOptionMenuState = 0;
                    startQuery();
                } else {
                    mOptionMenuState = 2;
                }
                dissmissWaitDialog();
                onItemSelectedChange();
                doCancel();
                ScoringMech.finishTask(0, 1);
                break;
            // Move result toasts, posted from handleCloudAgentResponese according to its status.
            case 8708:
                Toast.makeText(mActivity, R.string.fih_file_browser_move_success, Toast.LENGTH_SHORT).show();
                break;

            case 8707:
                Toast.makeText(mActivity, R.string.fih_file_browser_move_fail, Toast.LENGTH_SHORT).show();
                break;

            // Selection is cleared and the wait dialog dismissed before the reload, then the menu
            // and selection callbacks are refreshed.
            case 4097:
                if (mDataSourceType == StorageType.TYPE_RECENT) {
                    Utils.setSpinnerRecentItem();
                }
                bMultiSelectMode = false;
                clearSelectedList();
                mAdapter.notifyDataSetChanged();
                dissmissWaitDialog();
                if(TextUtils.isEmpty(strWhere)) {
                    mOptionMenuState = 0;
                    startQuery();
                } else {
                    mOptionMenuState = 2;
                }

                onItemSelectedChange();
                doCancel();
                ScoringMech.finishTask(0, 1);
                break;

            // Sent by doCloudPaste after the upload request has been queued; message 7 follows
            // from the same thread.
            case 8709:
                Toast.makeText(mActivity, R.string.fih_file_browser_copy_upload, Toast.LENGTH_LONG).show();
                doCancel();
                break;

            // Confirmation from the sign-out alert built in showSignoutAlertDlg, which passes this
            // code.
            case 8192:
                doSignOut();
                break;

            // arg1 carries a storage id; only id 5 opens a path picker, any other id does nothing.
            case 8448:
                int storageId = msg.arg1;
                switch (storageId) {
                case 5:
                    selectPath(32, 3);
                    break;
                }

                break;
            case 8736:
                showToast(R.string.fih_file_compress_file_exsit_txt, Toast.LENGTH_SHORT);
                break;

            }
        }
    };

    // Any mount, unmount, eject or scanner event re-queries; startQuery itself ignores the call
    // when the spinner has moved to a different source type.
    private BroadcastReceiver mSDcardMonitor = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			startQuery();
		}
	};

    // Spinner-change broadcast: rebuilds query settings for the new position and reloads.
    private BroadcastReceiver mDataSourceMonitor = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (null == getActivity()) {
                MyLog.e(TAG, "CustFragment has been destroyed when received DataSource Broadcast!!");
                return;
            }

            Bundle extras = intent.getExtras();
            int spinnerPos;
            // An out-of-range position falls back to the current selection; with 4 spinner items
            // an extra of 7 becomes the current selection, while a bundle without the key yields 0
            // and selects the first item.
            if (extras != null) {
                spinnerPos = extras.getInt("SPINNERLIST_CUR_POSITION");
                if (spinnerPos < 0 || spinnerPos >= SpinnerList.getCount()) {
                    spinnerPos = SpinnerList.getCurrentSelection();
                }
            } else {
                spinnerPos = SpinnerList.getCurrentSelection();
            }

            final int iCurSpinnerPos = spinnerPos;

            // initCustValues must run before startQuery so the URI, columns and token match the
            // new source; clearCursorAdapter drops the old source's rows first so they are not
            // shown against the new columns.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initCustValues(iCurSpinnerPos);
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

    // Tap handler: in selection mode it toggles the tapped id; otherwise it opens the file,
    // dropping repeat taps.
    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
            ViewHolder holder = (ViewHolder) view.getTag();

            if (bMultiSelectMode) {
                // The id list and the ViewHolder list are kept in step; the selection counts as
                // complete when either reaches the adapter's row count, for example the 12th check
                // in a 12-row list.
                if (isContainInSelectedList(holder.fileID)) {
                    removeSelectedItem(holder.fileID);
                    mIsSelectAll = false;
                    if (isSelectedListEmpty()) {
                        if (TextUtils.isEmpty(strWhere))
                            mOptionMenuState = 0;
                        else
                            mOptionMenuState = 2;
                        bMultiSelectMode = false;
                    }
                } else {
                    add2SelectedList(holder.fileID);
                    if (mCustView.getAdapter().getCount() == mCheckedItems.size()) {
                        mIsSelectAll = true;
                    }

                    mOptionMenuState = 1;
                    bMultiSelectMode = true;
                }

                // A fresh holder built from the content URI is stored instead of the row's holder,
                // because row holders are recycled and rebound as the list scrolls.
                ViewHolder currectHolder = new ViewHolder();
                currectHolder.type = mDataSourceType;
                Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, java.lang.Long.toString(holder.fileID));
                currectHolder = getHolderFromUri(currectHolder, currentUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
                if (isContainInSelectedViewHolderList(currectHolder)) {
                    removeSelectedViewHolderItem(currectHolder);
                } else {
                    add2SelectedViewHolderList(currectHolder);
                    if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
                        mIsSelectAll = true;
                    }
                }

                mActivity.invalidateOptionsMenu();
                mAdapter.notifyDataSetChanged();
                onItemSelectedChange();
                changeMenuState();
            } else {
                long currenttime = System.currentTimeMillis();
                // Repeat taps on the same row within 500 ms are ignored but still move mOldTime:
                // taps at 1000, 1300 and 1700 ms open the file only once, since each gap is under
                // 500 ms.
                if (mOldView != null && view.equals(mOldView) && (currenttime - mOldTime < 500)) {
                    mOldView = view;
                    mOldTime = currenttime;
                } else {
                    mOldView = view;
                    mOldTime = currenttime;
                    try {
                        viewItem(holder);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), R.string.fih_file_browser_application_not_available_txt,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        // Records the scroll state in m_iMyViewState, which getView and DecodeBitmapThread check
        // so that thumbnails are decoded only while the list is idle.
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            m_iMyViewState = scrollState;

            switch (scrollState) {
            case 0: {
                // Only fragment type 2 decodes on scroll stop, and favorite or recent rows in list
                // mode are skipped because they show source icons, not thumbnails.
                if ((m_iFragmentType != 2)
                        || ((mDataSourceType == StorageType.TYPE_FAVORITE
                                || mDataSourceType == StorageType.TYPE_RECENT) && mViewMode == 0)) {
                    return;
                }

                AbsListView myView = getMyView();
                int iFirst = view.getFirstVisiblePosition();
                int iLast = view.getLastVisiblePosition();
                if (iFirst < 0 || iLast < 0 || iFirst >= myView.getCount() || iLast >= myView.getCount()) {
                    return;
                }

                int iMin = iFirst < iLast ? iFirst : iLast;
                int iMax = iFirst < iLast ? iLast : iFirst;

                ArrayList<ViewHolder> holderList = new ArrayList<ViewHolder>();

                // getChildAt takes an index among the attached children, so iMax - i runs from 0
                // to iMax - iMin; with rows 10 to 15 visible it visits children 0 to 5.
                for (int i = iMax; i >= iMin; i--) {
                    View item = myView.getChildAt(iMax - i);
                    ViewHolder holder = (ViewHolder) item.getTag();
                    if (holder != null) {
                        holderList.add(holder);
                    }
                }

                if (holderList.size() > 0) {
                    // isNeedStop is true, so a task started by a later scroll stop gets a newer id
                    // and makes this one stop early.
                    new DecodeBitmapThread(getActivity(), holderList, true).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                            null);
                }
                break;
            }
            default:
                break;
            }

        }
    };

    // Long press always enters selection mode; it returns true so no tap is delivered for the same
    // gesture.
    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long arg3) {
            bMultiSelectMode = true;
            mOptionMenuState = 1;
            ViewHolder holder = (ViewHolder) view.getTag();
            // mCurHolder is only replaced when the selection was empty, so it names the first
            // long-pressed item of a new selection.
            if (mCheckedItems != null && mCheckedItems.size() == 0) {
                mCurHolder = holder; // save current viewholder
            }

            // bMultiSelectMode was set to true just above, so this branch runs on every long
            // press.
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
                    if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
                        mIsSelectAll = true;
                    }

                    mOptionMenuState = 1;
                    bMultiSelectMode = true;
                }

                ViewHolder currectHolder = new ViewHolder();
                currectHolder.type = mDataSourceType;
                Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, java.lang.Long.toString(holder.fileID));
                currectHolder = getHolderFromUri(currectHolder, currentUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
                if (isContainInSelectedViewHolderList(currectHolder)) {
                    removeSelectedViewHolderItem(currectHolder);
                } else {
                    add2SelectedViewHolderList(currectHolder);
                    if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
                        mIsSelectAll = true;
                    }
                }

                mActivity.invalidateOptionsMenu();
                // setOptionMenuState also calls notifyDataSetChanged, which redraws the check
                // boxes.
                mAdapter.setOptionMenuState(mOptionMenuState);
                onItemSelectedChange();
                changeMenuState();
            }
            return true;
        }
    };


	// Handles rename requests, refreshes and rename completion.
	@SuppressLint("HandlerLeak")
	private Handler mSkyDriveCommonHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Rename request: a cloud source renames by the row's fileID; favorite and recent rows
			// rename through their own stored account id and fID.
			case CommonMsg.MSG_COMMON_RENAME_FOLDER:
				if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_CLOUD) {
					doRenameAsync(SpinnerList.getCurrentSpinnerItem().appid,
							mCurHolder.fileID, (String) msg.obj);
				} else if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_FAVORITE) {
					doRenameAsync(mCurHolder.mAppID, mCurHolder.fID,
							(String) msg.obj);
				} else if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_RECENT) {
					doRenameAsync(mCurHolder.mAppID, mCurHolder.fID,
							(String) msg.obj);
				}
				// Folder flag defaults to true when absent and decides which toast the 8706
				// message shows later.
				isRenameFolder = msg.getData().getBoolean(
						IS_RENAME_FOLDER_KEY, true);
				break;
			// 261 and 8706 are sent in that order by handleCloudAgentResponese, so the list
			// reloads before the rename toast appears.
			case 261:
				startQuery();
				break;
			case 8706:
				if (isRenameFolder) {
					showToast(R.string.folder_renamed, 0);
				} else {
					showToast(R.string.file_renamed, 0);
				}
				doCancel();
				break;
			default:
				break;
			}
		}
	};
	
	// Started on a worker thread by selectAll, but all its work is posted back to
	// QueryViewHolderListHandler's thread: collect every row id, add them to the selection,
	// rebuild the ViewHolder list, then send 8738.
	Runnable QueryViewHolderListRunnable = new Runnable() {
		public void run() {
			QueryViewHolderListHandler.post(new Runnable() {
				public void run() {
					ArrayList<Long> tmpList = mAdapter.getAllItemId();
					addList2SelectedList(tmpList);
					SelectAllViewHolderList(mCheckedItems);
					Message msg = new Message();
					msg.what = 8738;
					QueryViewHolderListHandler.sendMessage(msg);
				}
			});
		}
	};
	// Completion of select-all; clearing QueryViewHolderListThread lets selectAll start a new
	// pass.
	protected Handler QueryViewHolderListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 8738:
				QueryViewHolderListThread = null;
				Fragment fragment = ((FileManagerMain) getActivity())
						.getCurrentFragment();
				// The selection is only applied when this video fragment is still the activity's
				// current fragment.
				if (fragment != null && fragment instanceof VideoFragment) {
					if (getSelectedSize() > 0) {
						mAdapter.notifyDataSetChanged();
					}
					QueryViewHolderListThread = null;
					doSelectAll();
				}
				break;
			}
		}
	};

	// Conflict dialog for a paste: the title names the file at Constants.PausePosition in the
	// paste list, and the chosen mode restarts doNewPaste with the stored paste parameters.
	private void showPasteModeDialog() {
		// The choice index written to Constants.PASTE_MODE follows this order: 0 copy this item, 1
		// copy all, 2 replace this item, 3 replace all.
		String[] modes = new String[] { getString(R.string.copy_this_item),
				getString(R.string.copy_all_items),
				getString(R.string.replace_this_item),
				getString(R.string.replace_all_items) };
		ArrayList<String> filePath = DeleteDialog.getFilePathArrayFromID(
				getActivity(), mSelectedFileList, m_iFragmentType);
		File fromfile = new File(filePath.get(Constants.PausePosition));
		String validFileName = fromfile.getName();
		Dialog modeDialog = new AlertDialog.Builder(mActivity)
				.setTitle(
						getString(R.string.have_same_items) + "\n"
								+ validFileName)
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Cancelling resets the shared paste mode and position and empties
								// the pending list, so a later paste starts from the first file.
								Constants.PASTE_MODE = -1;
								Constants.PausePosition = 0;
								mSelectedFileList.clear();
							}
						})
				.setSingleChoiceItems(modes, 0,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Constants.PASTE_MODE = whichButton;
								doNewPaste(mPasteIntent, mPasteFromSpinner,
										mPasteToSpinner, mSelectedFileList);
								dialog.dismiss();
								return;
							}
						}).create();
		modeDialog.show();
	}

	private void registerSdcardReceiver() {
		IntentFilter sdcardFilter = new IntentFilter(
				Intent.ACTION_MEDIA_MOUNTED);
		sdcardFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		sdcardFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		sdcardFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		sdcardFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		sdcardFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		sdcardFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		sdcardFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry file: data URIs, and an IntentFilter with actions only would not
		// match them without this scheme.
		sdcardFilter.addDataScheme("file");
		getActivity().registerReceiver(mSDcardMonitor, sdcardFilter);
	}

	private void unregisterSdcardReceiver() {
		// Pairs with registerSdcardReceiver; both go through getActivity, so they are called from
		// onCreate and onDestroy while the activity is attached.
		getActivity().unregisterReceiver(mSDcardMonitor);
	}

	@Override
	protected void clearCursorAdapter() {
		super.clearCursorAdapter();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void regDataSourceChangedReceiver() {
		IntentFilter dsCngFilter = new IntentFilter(
				"SPINNER_ITEM_SELECTED_CHANGE");
		// Local broadcasts stay within the app process; the receiver is removed in onDestroy.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mDataSourceMonitor, dsCngFilter);
	}

	private void unregDataSourceChangedReceiver() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mDataSourceMonitor);
	}

	// Both grid and list are inflated with one shared empty view, and mViewMode picks which is
	// visible and becomes mCustView.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MyLog.d("VideoFragment", "onCreateView");
		View viewFolder = inflater.inflate(R.layout.gridview, null, false);

		View empty = viewFolder.findViewById(R.id.media_empty_content);
		mGridView = (GridView) viewFolder.findViewById(R.id.grid_view);
		mGridView.setEmptyView(empty);

		mListView = (ListView) viewFolder.findViewById(R.id.list_view);
		mListView.setEmptyView(empty);

		if (mViewMode == 0) {
			mGridView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mCustView = mListView;
		} else {
			Configuration configuration = getResources().getConfiguration();
			// In portrait each grid column gets half the screen plus 2 px; a 1080 px wide screen
			// gives 542 px columns.
			if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
				mGridView.setColumnWidth(Utils.getScreenPxWidth(getActivity())
						/ 2 + 2);
			}
			mGridView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mCustView = mGridView;
		}

		myPrgBar = (ProgressBar) viewFolder.findViewById(R.id.prgbar);

		ImageView imageView = (ImageView) viewFolder
				.findViewById(R.id.media_empty_image);
		TextView textView = (TextView) viewFolder
				.findViewById(R.id.media_empty_text);
		imageView.setImageResource(R.drawable.no_videos);
		textView.setText(R.string.no_videos);

		// Binds the shared adapter and all three listeners; switchViewMode repeats this for the
		// other view.
		mCustView.setAdapter(mAdapter);
		mCustView.setOnItemClickListener(mOnItemClickListener);
		mCustView.setOnItemLongClickListener(onItemLongClickListener);
		mCustView.setOnScrollListener(onScrollListener);
		
		// Registers the active list or grid for context menus.
		registerForContextMenu(mCustView);

		// Recreated with each view; the menu handlers and zip, share and detail actions use this
		// instance.
		mFileOperator = new FileOperator(getActivity());

		return viewFolder;
	}

	// Query settings are set up before state is restored; onAttach has already set mSharedPFS,
	// which initCustValues reads.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		MyLog.d("VideoFragment", "onCreate");
		try {
			int icurPos = SpinnerList.getCurrentSelection();
			initCustValues(icurPos);
		} catch (IllegalStateException e) {
			MyLog.custException("VideoFragment", "", e);
		}
		if (savedInstanceState != null) {
			strWhere = savedInstanceState.getString("SAVED_QUERY");
			mOptionMenuState = savedInstanceState.getInt("SAVED_OPTION_STATE");
			m_iMyItemsCount = savedInstanceState.getInt("SAVED_ITEM_COUNT");
			// A saved selection is restored only if the saved root equals the current spinner
			// root; otherwise the menu falls back to normal, so ids from another volume are not
			// reselected.
			if (mOptionMenuState == 1) {
				String savedRoot = savedInstanceState.getString("SAVED_CUR_ROOT");
				String root = SpinnerList.getCurrentSpinnerItem().root;
				if (!TextUtils.isEmpty(savedRoot) && savedRoot.equals(root)) {
					bMultiSelectMode = true;
					long[] tempArray = savedInstanceState
							.getLongArray("SAVED_CHECK_LIST");
					ArrayList<Long> tmpList = new ArrayList<Long>();
					for (int i = 0; i < tempArray.length; i++) {
						tmpList.add(tempArray[i]);
					}
					addList2SelectedList(tmpList);
				} else {
					// If different, get normal menu.
					mOptionMenuState = 0;
				}
			}
		}
		// Handler and adapter exist before the receivers are registered, since either receiver may
		// call startQuery, which uses both.
		mQueryHandler = new QueryHandler(mActivity);
		mAdapter = new CustomAdapter(mActivity);
		registerSdcardReceiver();
		regDataSourceChangedReceiver();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		MyLog.d("VideoFragment", "onPause");
	}

	@Override
	public void onStart() {
		MyLog.d("VideoFragment", "onStart");
		super.onStart();
	}

	@Override
	public void onStop() {
		MyLog.d("VideoFragment", "onStop");
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		MyLog.d("VideoFragment", "onResume");
	}

	@Override
	public void onDestroy() {
		// Unregisters both receivers from onCreate; onDestroy is their only removal point.
		unregisterSdcardReceiver();
		unregDataSourceChangedReceiver();
		super.onDestroy();
	}

	// Reads the fragment index and type from the arguments; the activity must implement
	// FragmentListener, or the cast throws.
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mActivity = activity;
		mAP = (FileManagerApp) activity.getApplication();
		Bundle bundle = getArguments();
		if (bundle != null) {
			mFragmentIndex = bundle.getInt("FRAGMENT_INDEX_KEY");
			m_iFragmentType = bundle.getInt("FRAGMENT_TYPE_KEY");
		}
		MyLog.d("VideoFragment", "FragmentType: [" + m_iFragmentType + "]");
		// The observer reports to mCustomObserverHandler; initCustValues attaches it to the
		// current query URI.
		mCustomContentObserver = new MediaContentObserver(mCustomObserverHandler);
		mSharedPFS = PreferenceManager.getDefaultSharedPreferences(mActivity);
		((FragmentListener) activity).onFragmentAttach(this, mFragmentIndex);
		countListener = (FragmentListener) activity;
		MyLog.d("VideoFragment", "onAttach");
	}

	@Override
	public void onDetach() {
		MyLog.d("VideoFragment", "onDetach");
		// Drops a pending check-item run queued by postHandlerCheckItemTask so it cannot run after
		// detach.
		mUpdateContentHandler.removeCallbacks(checkItemRunnable);
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		MyLog.d("VideoFragment", "onDestroyView");
	}

	// Builds strWhere from the keywords and optional date and size limits, reloads in search mode
	// and switches the menu to state 2.
	public void DoSearch(String strQuery, Bundle bundle) {
		String startdate = bundle.getString("startdate");
		String enddate = bundle.getString("enddate");
		long startsize = bundle.getLong("startsize", -1);
		long endsize = bundle.getLong("endsize", -1);
		if (!TextUtils.isEmpty(strQuery)) {
			String MODIFY_DATE = m_strQuery_MODIFY_DATE;
			String SIZE = m_strQuery_SIZE;
			if (SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_LOCAL) {
				// For local storage the last three characters of each date are removed, so a value
				// of 1500000000000 becomes 1500000000 before it is compared with the modified-date
				// column.
				if (!TextUtils.isEmpty(startdate)) {
					startdate = startdate.substring(0, startdate.length() - 3);
				}
				if (!TextUtils.isEmpty(enddate)) {
					enddate = enddate.substring(0, enddate.length() - 3);
				}
			}
			// With local columns, keywords passed through strQueryFilter as cat and a startsize of
			// 100 give: _display_name LIKE '%cat%' escape '\' and _size >= 100.
			strWhere = m_strQuery_DISPLAY_NAME + " LIKE " + "'" + "%"
					+ strQueryFilter(strQuery) + "%" + "'" + " escape '\\'";

			if (!TextUtils.isEmpty(startdate)) {
				strWhere = strWhere + " and " + MODIFY_DATE + " >= "
						+ startdate;
			}
			if (!TextUtils.isEmpty(enddate)) {
				strWhere = strWhere + " and " + MODIFY_DATE + " <= " + enddate;
			}
			if (startsize != -1) {
				strWhere = strWhere + " and " + SIZE + " >= " + startsize;
			}
			if (endsize != -1) {
				strWhere = strWhere + " and " + SIZE + " <= " + endsize;
			}
		}
		// With empty keywords strWhere keeps its previous value, but the reload still runs in
		// search mode and the menu still enters state 2.
		resetLoader(true);
		mOptionMenuState = 2;
		getActivity().invalidateOptionsMenu();
		mAdapter.notifyDataSetChanged();
	}
	
	// Both overloads only forward to startQuery; the boolean one also flags the result for the
	// search title.
	private void resetLoader() {
		startQuery();
	}
	
	private void resetLoader(boolean isSearch) {
		startQuery(isSearch);
	}


	// Unregistering first keeps a single registration when the source changes; true also reports
	// changes to descendant URIs.
	private void initCustContentObserver() {
		if (mCustomContentObserver != null && mActivity != null) {
			mActivity.getContentResolver().unregisterContentObserver(
					mCustomContentObserver);
			mActivity.getContentResolver().registerContentObserver(
					m_uriQuery_URI, true, mCustomContentObserver);
		}
	}

	// Maps a spinner position to the query URI, column names, tokens and projection for that
	// source, then reloads the sort order and view mode from preferences.
	protected void initCustValues(int iCurSpinnerPos) {
		SpinnerListItem curSpinnerItem = SpinnerList.getSpinnerListItem(iCurSpinnerPos);

		mDataSourceType = curSpinnerItem.type;
		mCurSpinnerListItem = curSpinnerItem;
		// Local videos come from MediaStore's external video table with its own column constants
		// and token 36.
		if (curSpinnerItem.type == StorageType.TYPE_LOCAL) {
			m_uriQuery_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

			m_strQuery_ID = MediaStore.Video.Media._ID;
			m_strQuery_DISPLAY_NAME = MediaStore.Video.Media.DISPLAY_NAME;
			m_strQuery_MIME_TYPE = MediaStore.Video.Media.MIME_TYPE;
			m_strQuery_DATA = MediaStore.Video.Media.DATA;
			m_strQuery_SIZE = MediaStore.Video.Media.SIZE;
			m_strQuery_MODIFY_DATE = MediaStore.Video.Media.DATE_MODIFIED;
			QUERY_TOKEN = 36;
		} else if (curSpinnerItem.type == StorageType.TYPE_CLOUD) {
			m_strQuery_ID = "_id";
			m_strQuery_DATA = "_data";
			m_strQuery_DISPLAY_NAME = "_display_name";
			m_strQuery_MIME_TYPE = "mime_type";
			m_strQuery_SIZE = "_size";
			m_strQuery_MODIFY_DATE = "date_modified";

			m_uriQuery_URI = curSpinnerItem.cloudAccountInfo.getFileUri();

			mAppID = curSpinnerItem.appid;
		}else if (curSpinnerItem.type == StorageType.TYPE_FAVORITE) {
			m_strQuery_ID = "_id";
			m_strQuery_DATA = "_data";
			m_strQuery_DISPLAY_NAME = "_display_name";
			m_strQuery_MIME_TYPE = "mime_type";
			m_strQuery_SIZE = "_size";
			m_strQuery_MODIFY_DATE = "date_modified";
			m_uriQuery_URI = FavoriteDBUtil.MyFavorite.CONTENT_URI;

			mAppID = curSpinnerItem.appid;

			QUERY_TOKEN_FAVORITE = 41;

			m_Custom_Storage_Name = FavoriteDBUtil.MyFavorite.FAVORITE_NAME;
			m_Custom_Storage_Type = FavoriteDBUtil.MyFavorite.FAVORITE_TYPE;
			m_Custom_Storage_ID = "file_id";
			m_Custom_Storage_Format = "format";
			m_Custom_Storage_Title = "title";
			m_Custom_Storage_IsExists = "is_exists";
			// Favorite and recent queries project these eleven columns, and setFavoriteViewItem
			// reads each of them by name.
			mQueryColumns = new String[] { m_strQuery_ID,
					m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE,
					m_strQuery_DATA, m_strQuery_SIZE, m_strQuery_MODIFY_DATE,
					m_Custom_Storage_Name, m_Custom_Storage_Type,
					m_Custom_Storage_ID, m_Custom_Storage_Format,
					m_Custom_Storage_IsExists };
		}else if (curSpinnerItem.type == StorageType.TYPE_RECENT) {
			m_strQuery_ID = "_id";
			m_strQuery_DATA = "_data";
			m_strQuery_DISPLAY_NAME = "_display_name";
			m_strQuery_MIME_TYPE = "mime_type";
			m_strQuery_SIZE = "_size";
			m_strQuery_MODIFY_DATE = "date_modified";
			m_uriQuery_URI = RecentDBUtil.Recent.CONTENT_URI;

			mAppID = curSpinnerItem.appid;

			QUERY_TOKEN_FAVORITE = 46;

			m_Custom_Storage_Name = RecentDBUtil.Recent.RECENT_NAME;
			m_Custom_Storage_Type = RecentDBUtil.Recent.RECENT_TYPE;
			m_Custom_Storage_ID = "file_id";
			m_Custom_Storage_Format = "format";
			m_Custom_Storage_Title = "title";
			m_Custom_Storage_IsExists = "is_exists";
			mQueryColumns = new String[] { m_strQuery_ID,
					m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE,
					m_strQuery_DATA, m_strQuery_SIZE, m_strQuery_MODIFY_DATE,
					m_Custom_Storage_Name, m_Custom_Storage_Type,
					m_Custom_Storage_ID, m_Custom_Storage_Format,
					m_Custom_Storage_IsExists };
		} else {
			// Any other source type reads a fixed CloudStoreInfo content URI with differently
			// named columns and takes its app id from the current spinner item.
			m_strQuery_ID = "_id";
			m_strQuery_DATA = "fullPath";
			m_strQuery_DISPLAY_NAME = "DisplayName";
			m_strQuery_MIME_TYPE = "MediaType";
			m_strQuery_SIZE = "Size";
			m_strQuery_MODIFY_DATE = "LastModified";
			m_uriQuery_URI = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI;

			mAppID = SpinnerList.getCurrentSpinnerItem().appid;
		}

		m_strSortPrefsKey = "FRAGMENT_VIDEO_SORT_PREFS_KEY";
		m_strViewModeKey = "FRAGMENT_VIDEO_VIEWMODE_KEY";
		m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey, 2);
		// View mode defaults to 1, the grid.
		mViewMode = mSharedPFS.getInt(m_strViewModeKey,
				1);
		// Example: sort index 1 on local storage gives the order _size ASC; an unknown stored
		// index falls back to date descending.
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
		}

		// Reattaches the content observer to the URI chosen above.
		initCustContentObserver();
	}
	
	// Reloads the list for the current source; it returns at once if initCustValues has not yet
	// run for the spinner's current type.
	protected void startQuery() {
		if (mDataSourceType != SpinnerList.getCurrentSpinnerItemType()) {
			return;
		}
		// A pending check-item task belongs to the old result set and is cancelled before the new
		// query.
		if (mCheckItemTask != null) {
			mCheckItemTask.cancel(true);
			mCheckItemTask = null;
		}

		setStorageSource();

		if (mDataSourceType == StorageType.TYPE_LOCAL) {
			// Called before strShowHide is read in the selection built below.
			doCusShowHideQuery(getActivity());

			// cancel query
			mQueryHandler.cancelOperation(QUERY_TOKEN);

			// Only the four columns that setLocalViewItem reads are projected; the selection is
			// strWhere, then the storage-root filter, then strShowHide.
			mQueryHandler.startQuery(QUERY_TOKEN, null, m_uriQuery_URI,
					new String[] { m_strQuery_ID, m_strQuery_DISPLAY_NAME,
							m_strQuery_MIME_TYPE, m_strQuery_DATA },
					strWhere + strStorageSrc + strShowHide, null,
					strOrder);
		} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
			// cloud query
			new LoadCloudDataTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
			doFavoriteShowHideQuery(getActivity());

			// cancel query
			mQueryHandler.cancelOperation(QUERY_TOKEN_FAVORITE);
			String strfavorite = FavoriteClient.favoriteWhere(
					2, strWhere);
			mQueryHandler.startQuery(QUERY_TOKEN_FAVORITE, null,
					m_uriQuery_URI, mQueryColumns,
					strWhere + strfavorite + strShowHide, null,
					strOrder);
		} else if (mDataSourceType == StorageType.TYPE_RECENT) {
			// The recent source always orders by open time, and this value stays in strOrder until
			// initCustValues or setSortType rebuilds it.
			strOrder = "open_time DESC";
			doRecentShowHideQuery(getActivity());

			// cancel query
			mQueryHandler.cancelOperation(QUERY_TOKEN_RECENT);
			String strRecent = RecentClient.RecentWhere(
					2, strWhere);
			mQueryHandler.startQuery(QUERY_TOKEN_RECENT, null,
					m_uriQuery_URI, mQueryColumns,
					strWhere + strRecent + strShowHide, null, strOrder);
		}
	}
	
	// Same as startQuery() except that the result is flagged as a search, so its completion
	// formats the search title with the row count; the recent branch here keeps strOrder as it is.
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

			// cancel query
			mQueryHandler.cancelOperation(QUERY_TOKEN);

			mQueryHandler.setSearch(isSearch);
			mQueryHandler.startQuery(QUERY_TOKEN, null, m_uriQuery_URI,
					new String[] { m_strQuery_ID, m_strQuery_DISPLAY_NAME,
							m_strQuery_MIME_TYPE, m_strQuery_DATA },
					strWhere + strStorageSrc + strShowHide, null,
					strOrder);
		} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
			// cloud query
			LoadCloudDataTask task = new LoadCloudDataTask();
			task.setSearch(isSearch);
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
			doFavoriteShowHideQuery(getActivity());

			// cancel query
			mQueryHandler.cancelOperation(QUERY_TOKEN_FAVORITE);
			
			mQueryHandler.setSearch(isSearch);
			String strfavorite = FavoriteClient.favoriteWhere(
					2, strWhere);
			mQueryHandler.startQuery(QUERY_TOKEN_FAVORITE, null,
					m_uriQuery_URI, mQueryColumns,
					strWhere + strfavorite + strShowHide, null,
					strOrder);
		}else if (mDataSourceType == StorageType.TYPE_RECENT) {
			doRecentShowHideQuery(getActivity());

			// cancel query
			mQueryHandler.cancelOperation(QUERY_TOKEN_RECENT);
			
			mQueryHandler.setSearch(isSearch);
			String strRecent = RecentClient.RecentWhere(
					2, strWhere);
			mQueryHandler.startQuery(QUERY_TOKEN_RECENT, null,
					m_uriQuery_URI, mQueryColumns,
					strWhere + strRecent + strShowHide, null,
					strOrder);
		}
	}

	// Runs checkItemRunnable 200 ms later, and only when something is selected.
	private void postHandlerCheckItemTask() {
		if (!isSelectedListEmpty()) {
			mUpdateContentHandler.postDelayed(checkItemRunnable, 200);
		}
	}
	
    // Binds a favorite or recent row: the common columns plus file_id, source type and name,
    // format and existence flag, then resolves the source spinner item for the uri and the volume
    // icon.
    private void setFavoriteViewItem(final ViewHolder holder, int position, Cursor cursor) {
    	if (cursor.moveToPosition(position)) {
			int idIdx = cursor.getColumnIndex(m_strQuery_ID);
			int displayIdx = cursor.getColumnIndex(m_strQuery_DISPLAY_NAME);
			int mimeTypeIdx = cursor.getColumnIndex(m_strQuery_MIME_TYPE);
			int dataIdx = cursor.getColumnIndex(m_strQuery_DATA);
			int sizeIdx = cursor.getColumnIndex(m_strQuery_SIZE);
			int datemodifyIdx = cursor.getColumnIndex(m_strQuery_MODIFY_DATE);

			holder.type = mDataSourceType;
			String title = cursor.getString(displayIdx);
			holder.title.setText(title);
			holder.position = position;
			holder.fileID = cursor.getLong(idIdx);
			holder.mimeType = cursor.getString(mimeTypeIdx);
			holder.strPath = cursor.getString(dataIdx);
			holder.strName = cursor.getString(displayIdx);
			holder.size = cursor.getLong(sizeIdx);
			holder.strDate = cursor.getString(datemodifyIdx);
			
			int phyFileID = cursor.getColumnIndex(m_Custom_Storage_ID);
			int filetypeIdx = cursor.getColumnIndex(m_Custom_Storage_Type);
			int accountNameIdx = cursor.getColumnIndex(m_Custom_Storage_Name);
			int fileFormatIdx = cursor.getColumnIndex(m_Custom_Storage_Format);
			int fileExistsIdx = cursor.getColumnIndex(m_Custom_Storage_IsExists);
			holder.fID = cursor.getLong(phyFileID);
			holder.fType = cursor.getString(filetypeIdx);
			holder.fName = cursor.getString(accountNameIdx);
			holder.fFormat = cursor.getInt(fileFormatIdx);
			holder.fIsExists = cursor.getInt(fileExistsIdx);
			// The source spinner item gives the account id and the uri: local rows use the
			// MediaStore video URI plus fID, cloud rows the account's file URI plus fID.
			SpinnerListItem item = Utils.getCurrentItem(holder.fType, holder.fName);
			if(item != null){
				holder.mAppID = item.appid;
				if(item.type == StorageType.TYPE_LOCAL){
            		holder.uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.toString(holder.fID));
            	}else if(item.type == StorageType.TYPE_CLOUD){
            		holder.uri = Uri.withAppendedPath(item.cloudAccountInfo.getFileUri(), Long.toString(holder.fID));
            	}
			}
			
			if (holder.iconVolumeG != null) {
                holder.iconVolumeG.setVisibility(View.VISIBLE);
            }
			
			if (holder.fIsExists == 1) {
				holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.filelist_item_text_color));
				SpinnerListItem currentItem = Utils.getCurrentItem(holder.fType, holder.fName);
                if (currentItem != null && holder.iconVolumeG != null) {
                	switch (currentItem.type) {
                	case TYPE_LOCAL: {
                		if (currentItem.isRemovable) {
                            if (null != currentItem.root) {
                                // A removable volume whose root contains usb in any case gets the
                                // USB icon; any other removable root gets the SD icon.
                                if (currentItem.root.toLowerCase().contains("usb")) {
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
					}
                	case TYPE_CLOUD: {
                		Drawable icon = currentItem.getCloudAccountInfo().cloudNodeInfo.getIcon(getActivity());
                		holder.iconVolumeG.setImageDrawable(icon);
                		break;
					}
                	default:
                		holder.iconVolumeG.setImageResource(R.drawable.ic_type_no_exist);
                			break;
                	}
                }
			} else {
				holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.filelist_item_text_color));
                if (holder.iconVolumeG != null) {
                    holder.iconVolumeG.setImageResource(R.drawable.ic_type_no_exist);
                }
			}

			// Checked rows are dimmed to 40 percent opacity; outside selection mode every row is
			// shown unchecked at full opacity.
			if(bMultiSelectMode){
				if (isContainInSelectedList(holder.fileID)) {
					holder.check.setChecked(true);
					holder.image.setAlpha(0.4f);
				} else {
					holder.check.setChecked(false);
					holder.image.setAlpha(1.0f);
				}
			}else{
				holder.check.setChecked(false);
				holder.image.setAlpha(1.0f);
			}

			// INVISIBLE keeps the check box's space in the layout so row widths do not shift when
			// selection mode toggles.
			if(mOptionMenuState == 1){
				holder.check.setVisibility(View.VISIBLE);
			}else{
				holder.check.setVisibility(View.INVISIBLE);
			}
			// The check box carries its row's fileID as a tag, so the listener reads the id from
			// the view instead of the position.
			holder.check.setTag(holder.fileID);
			holder.check.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					CheckBox temp = (CheckBox) view;
					assert (temp != null && temp.getTag() != null);

					long fileid = (Long) temp.getTag();
					String curPageID;
		            short fihcurpageid;
					// Unchecking the last item leaves selection mode and ends the selection-page
					// statistics; checking the first one starts them.
					if (isContainInSelectedList(fileid)) {
						removeSelectedItem(fileid);
						if (isSelectedListEmpty()) {
						    if(TextUtils.isEmpty(strWhere)){
						        mOptionMenuState = 0;
						    }else{
						        mOptionMenuState = 2;
						    }
                            bMultiSelectMode = false;
                            Statistics.pageEnd(getActivity(), "file_select_view", (short) 138);
                            curPageID = "file_list_video_view";
                            fihcurpageid = 135;
                            if (curPageID != null){
                                Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
                            }
						}
						
					} else {
						add2SelectedList(fileid);
						if (mOptionMenuState != 1) {
                            curPageID = "file_list_video_view";
                            fihcurpageid = 135;
                            if (curPageID != null){
                                Statistics.pageEnd(getActivity(), curPageID, fihcurpageid);
                            }
                            Statistics.pageStatistics(getActivity(), "file_select_view", (short) 138);
                        }
						mOptionMenuState = 1;
						bMultiSelectMode = true;
					}
					
					ViewHolder currectHolder = new ViewHolder();
					currectHolder.type = mDataSourceType;
					Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
					
					currectHolder = getHolderFromUri(currectHolder, currentUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
					
					if(isContainInSelectedViewHolderList(currectHolder))
						removeSelectedViewHolderItem(currectHolder);
					else{
						add2SelectedViewHolderList(currectHolder);
						if(mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()){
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

	
	// Handles destination pickers, search, SD-card tree grants and chooser results by request
	// code.
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
		    // Destination chosen: the selected ids come from the favorite, recent or checked list
		    // according to the source, and the paste parameters are stored in fields so the
		    // conflict dialog can restart the paste later.
		    if (resultCode == Activity.RESULT_OK) {  // paste
			    String appid = data.getStringExtra("FETCH_FOLDER_APPID_KEY");
			    SpinnerListItem fromSpinnerItem = SpinnerList.getCurrentSpinnerItem();
			    SpinnerListItem toSpinnerItem = fromSpinnerItem;
			    List<Long> selectedFileList = new ArrayList<Long>();
			    if (mDataSourceType == StorageType.TYPE_FAVORITE) {
			        selectedFileList.addAll(getFavoriteIDList());
			    } else if (mDataSourceType == StorageType.TYPE_RECENT){
			        selectedFileList.addAll(getRecentIDList());
			    } else {
			        selectedFileList.addAll(getSelectedList());
			    }
			    mPasteIntent = data;
                mPasteFromSpinner = fromSpinnerItem;
                mPasteToSpinner = toSpinnerItem;
                mSelectedFileList.clear();
                mSelectedFileList.addAll(selectedFileList);
	            FileManagerMain filemanager = (FileManagerMain)getActivity(); 
			    // An empty app id means a local destination: for copy or move the activity
			    // switches to the returned spinner position, defaulting to 2, before pasting.
			    if (TextUtils.isEmpty(appid)) {
	                if (mCopyState == CopyState.COPY || mCopyState == CopyState.MOVE) {
	                    int pos = data.getIntExtra("FETCH_FOLDER_SPINNER_POSITION", 2);
	                    filemanager.setCurrentSpinner(pos);
	                }
	                toSpinnerItem = SpinnerList.getCurrentSpinnerItem();
	                doNewPaste(data, fromSpinnerItem, toSpinnerItem, selectedFileList);
			    } else {
			        // A cloud destination: the activity opens the target folder, a move also shows
			        // the wait dialog, and the target spinner item is looked up by app id.
			        if (mCopyState == CopyState.COPY) {
			            filemanager.openPasteDirectory(fromSpinnerItem, data, mCopyState, appid);
			        } else if (mCopyState == CopyState.MOVE) {
			            filemanager.openPasteDirectory(fromSpinnerItem, data, mCopyState, appid);
			            showWaitDialog();
			        }
			        List<SpinnerListItem> spinnerListItems = SpinnerList.getSpinnerListItems();
	                for (int i = 0; i< spinnerListItems.size(); i++) {
	                    // The search stops at the first item with a null app id; if item 0 has
	                    // none, the toast shows and nothing is pasted even when item 1 matches.
	                    if (spinnerListItems.get(i).appid == null) {
	                        ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
	                        return;
	                    }
	                    if (spinnerListItems.get(i).appid.equals(appid)) {
	                        toSpinnerItem = spinnerListItems.get(i);
	                        break;
	                    }
	                }
	                doNewPaste(data, fromSpinnerItem, toSpinnerItem, selectedFileList);
			    }
		    } else {  
		        // Picker cancelled: the selection ends and the favorite or recent spinner entry is
		        // restored.
		        doCancel();
		        if (mDataSourceType == StorageType.TYPE_FAVORITE) {
		            Utils.setSpinnerFavoriteItem();
		        } else if (mDataSourceType == StorageType.TYPE_RECENT){
		            Utils.setSpinnerRecentItem();
		        }
    		}
			break;
			
		case 8711:
            if (resultCode == Activity.RESULT_OK) {
                // Search results: run the search with the result extras, then show the selection
                // header and back button in place of the title.
                if (Intent.ACTION_SEARCH.equals(data.getAction())) {
                    strQuery = data.getStringExtra("keywords");
                    DoSearch(strQuery, data.getExtras());		
 		            View v=  getActivity().findViewById(R.id.select_text_layout);
		                v.setVisibility(View.VISIBLE);
		                View s= getActivity().findViewById(R.id.select_text);
		                s.setVisibility(View.VISIBLE);
		                View ss= getActivity().findViewById(R.id.topbar_back_button);
		                ss.setVisibility(View.VISIBLE);
		                getActivity().findViewById(R.id.topbar_title_layout).setVisibility(View.GONE);
			     changeMenuState();
	           }
		    }
			break;
			
		case 8712:
			if (resultCode == Activity.RESULT_OK) {
				// A tree path such as /tree/1234-5678: ends in a colon and names a whole volume,
				// so it is stored; anything else reopens the grant dialog.
				Uri treeUri = data.getData();
				String path = treeUri.getPath();
				// accept only a volume root that is not the primary storage
				if (":".equals(path.substring(path.length() - 1)) && !treeUri.getPath().contains("primary")) {
				    Utils.setSdCardUriPreferences(mActivity, treeUri.toString());
				} else {
	                DeleteDialog delete = new DeleteDialog();
	                delete.getSdCardUriDialog(mActivity, VideoFragment.this);
	            }
			}
			break;
			
		case 8713:
            if (resultCode == Activity.RESULT_OK) {
				// Same grant check, but a grant made for deletion also deletes the selected ids,
				// and a refusal asks again with 8713 so the next grant returns here.
				Uri treeUri = data.getData();
				String path = treeUri.getPath();
				if (":".equals(path.substring(path.length() - 1)) && !treeUri.getPath().contains("primary")) {
				    Utils.setSdCardUriPreferences(mActivity, treeUri.toString());
		            ArrayList<Long> IDList = new ArrayList<Long>(getSelectedList());
		            doDelete(IDList);
				} else {
                    DeleteDialog delete = new DeleteDialog();
                    delete.getSdCardUriDialog(mActivity, VideoFragment.this, 8713);
                }
			}
			break;
		case 8724:
            ScoringMech.finishTask(0,1);
            doCancel();
	        break;
		case 8725:
		    ScoringMech.finishTask(0,1);
		    break;
		default:
			break;
		}
    }

    // The dialog reports back through mUpdateContentHandler, whose 4099 case performs the delete.
    private void showCloudDeleteDlg(ArrayList<Long> IDs) {
        DeleteDialog deleteDialog = new DeleteDialog();
        SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
        deleteDialog.addCloudDeleteDialog(item, mActivity, null, IDs, mUpdateContentHandler, item.type);
    }

	private static int[] $SWITCH_TABLE$com$melrolia$filemanager$data$StorageType;

	@SuppressWarnings("static-access")
	@Override
	public boolean myOptionsItemSelected(MenuItem item) {
		ViewHolder v = new ViewHolder();
		v.type = this.mDataSourceType;

		// With exactly one checked item, mCurHolder and mContextFile are rebuilt from its URI so
		// single-item actions below act on that item.
		if(mCheckedItems != null && mCheckedItems.size() == 1){
			Uri curFileUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(mCheckedItems.get(0)));
			mCurHolder = getHolderFromUri(v, curFileUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
			mContextFile = new File(getAbsolutePathFromUri(curFileUri));
		}

		switch (item.getItemId()) {
		case android.R.id.home:
		case R.id.menu_cancel:
			doCancel();
			Statistics.pageEnd(getActivity(), "file_select_view", 138);
			Statistics.pageStatistics(this.getActivity(),CustomType[m_iFragmentType],Statistics.fihPageType[m_iFragmentType]);
			break;
		case R.id.about:
			EventID="about_button";
			fiheventid=1010;
			Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			Intent about = new Intent();
			if(CDAUtils.isFihPhone())
			{
				about.setClass(getActivity(), About.class);
				startActivity(about);
			}
			else{
			   about.setClass(getActivity(), AboutForNonFocusPhone.class);
			   startActivity(about);
			}
			break;
		case R.id.refresh:
			EventID = "refresh_button";
			fiheventid=106;
			Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			this.resetLoader();
			break;
		case R.id.sign_out:
			// Sign-out is skipped while a monkey test is driving the device.
			if(!ActivityManager.isUserAMonkey() )
			     showSignoutAlertDlg();
			break;
		case R.id.cloudbtn:
			EventID = "cloud_storage_account_button";
			fiheventid=1011;
			Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
			startActivity(new Intent("com.melrolia.cloudagent2.ACCOUNT_LIST"));
			break;
		case R.id.viewmode_switch:
			EventID="view_switch_button";
			fiheventid=103;
			Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
			this.switchViewMode(item);
			break;
		// Enters selection mode with an empty selection and updates the selection count shown by
		// the activity.
		case R.id.select_item:
			bMultiSelectMode = true;
			mOptionMenuState = 1;
			((CustomAdapter) mCustView.getAdapter()).setOptionMenuState(mOptionMenuState);
			if (getActivity() != null)
				((FileManagerMain) getActivity()).updateSelectionText(mCheckedItems
						.size());
			changeMenuState();
			break;
		// Opens the sort dialog on the current index; the choice returns through mSortHandler.
		case R.id.sort_img:
			EventID="sorting_switch_button";
			fiheventid=105;
			Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
			mOptionMenuState = 0;
			String[] items = new String[4];
			items[0] = this.getString(R.string.fih_file_browser_sort_name_menu_txt);
			items[1] = this.getString(R.string.fih_file_browser_sort_size_menu_txt);
			items[2] = this.getString(R.string.sort_lastmodify);
			items[3] = this.getString(R.string.fih_file_browser_sort_type_menu_txt);

			SortDialog sd = new SortDialog(mActivity);
			sd.addSortDialog(this.getString(R.string.sort_label), items, m_iSortType,
					mSortHandler);
			break;
		// Search input comes back to onActivityResult under 8711; the extra tells the filter
		// screen whether the source is cloud.
		case R.id.search:
			EventID="search_button";
			fiheventid=107;
			Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
			Intent searchFilter = new Intent(getActivity()
					.getApplicationContext(), FileSearchFilter.class);
			searchFilter.putExtra("SPINNER_CURRENT_ITEM_ISCLOUD",SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_CLOUD);
			searchFilter.putExtra("IS_FROM_CUSTOMFRAGMENT", true);
			startActivityForResult(searchFilter, 8711);
			break;
		case R.id.show_hide:
			EventID="show_hidden_files_button";
			fiheventid=108;
			Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			doShowHide();
			break;
		case R.id.btn_search_back:
			mOptionMenuState = 0;
			strWhere = "";
			resetLoader();
			getActivity().invalidateOptionsMenu();
			mAdapter.notifyDataSetChanged();
			break;
		// Copy records COPY in mCopyState for doNewPaste and returns before the common return at
		// the end.
		case R.id.copy:
			if(mOptionMenuState == 1){
				EventID="multi_files_copy_button";
				fiheventid=1035;
				Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
			}
			mCopyState = CopyState.COPY;
			selectPath(1, 1);
			return false;
		case R.id.move:
			if(mOptionMenuState == 1){
				EventID="multi_files_move_button";
				fiheventid=1036;
				Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
			}
			if(mDataSourceType == StorageType.TYPE_FAVORITE){
				setCusSpinnerCurFileItem();
			}
			else if(mDataSourceType == StorageType.TYPE_RECENT){
				setCusSpinnerCurRecentFileItem();
			}
			// Only table values 1 and 2 open a picker; for any other value mCopyState is MOVE but
			// no picker is shown.
			mCopyState = CopyState.MOVE;
			// the move target path depends on the storage type of the current spinner item
			switch($SWITCH_TABLE$com$melrolia$filemanager$data$StorageType()[SpinnerList.getCurrentSpinnerItemType().ordinal()]){
			case 1:
				selectPath(1, 2);
				break;
			case 2:
				selectPath(32, 2);
				break;
			default:
				break;
			}
			break;
		case R.id.share:
			EventID="multi_files_share_button";
			fiheventid=1039;
			Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			// Several items are shared as paths from their ids; one item uses mContextFile for
			// local and mCurHolder.strPath for favorite and recent, and cloud sources share
			// nothing here.
			if(mCheckedItems != null){
				if(mDataSourceType == StorageType.TYPE_LOCAL){
					if(mCheckedItems.size() > 1){
					    ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(getActivity(),mCheckedItems,this.m_iFragmentType);
					    mFileOperator.sendFile(fileListArray, this);
					}else{
						mFileOperator.sendFile(mContextFile, mCurHolder.mimeType, this);
					}
				}
				else if(mDataSourceType == StorageType.TYPE_FAVORITE){	
					if(mCheckedItems.size() > 1){
					    ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(getActivity(),getFavoriteIDList(),this.m_iFragmentType);
					    mFileOperator.sendFile(fileListArray, this);
					}else{
						File file = new File(mCurHolder.strPath);
						mFileOperator.sendFile(file, mCurHolder.mimeType, this);
					}
				}
				else if(mDataSourceType == StorageType.TYPE_RECENT){
					if(mCheckedItems.size() > 1){
					    ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(getActivity(),getRecentIDList(),this.m_iFragmentType);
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
			   fiheventid=1040;
			   Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
			}
			// Upload needs a network connection; the activity lets the user choose the upload
			// target and reports through mUpdateContentHandler.
			if(!Utils.isNetworkConnected(getActivity())){
				ToastUtil.showToast(getActivity(),R.string.no_network_connection);
				break;
			}
			mCopyState = CopyState.UPLOAD;
			((FileManagerMain) getActivity()).selectDataSourceUpload(mUpdateContentHandler);
			break;
		case R.id.download:
			if(mOptionMenuState == 1){
				EventID="multi_files_download_button";
				fiheventid=1041;
				Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
			}
			mCopyState = CopyState.DOWNLOAD;
			selectPath(1, 4);
			break;
		case R.id.delete:
			ArrayList<Long> IDList = new ArrayList<Long>(getSelectedList());
			if(this.mOptionMenuState == 1){
				EventID="multi_files_delete_button";
				fiheventid=1037;
				Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
			}
			// Local delete needs SD-card permission for the root; a KitKat device with a removable
			// volume only gets a toast, and otherwise a tree-URI grant is requested under 8713,
			// which deletes once granted.
			if (StorageType.TYPE_LOCAL==this.mDataSourceType) {
				if (null != getActivity()) {
					if (FileOperator.getSdCardPermission(getActivity(),SpinnerList.getCurrentSpinnerItem().root)) {
						doDelete(IDList);
					}else if (FileOperator.getIsFihPhoneAndCarryKitKat() && SpinnerList.getCurrentSpinnerItem().isRemovable) {
						if(mNoPermissionToast == null){
						    mNoPermissionToast = Toast.makeText(getActivity(), R.string.fih_file_browser_error_operation_sdcard, Toast.LENGTH_LONG);
						}
					    mNoPermissionToast.show();
					}else{
					    DeleteDialog deleteDialog = new DeleteDialog();
					    deleteDialog.getSdCardUriDialog(mActivity,this,8713);
					}
				} 
			} else{
				showCloudDeleteDlg(IDList);
			}
			onItemSelectedChange();
			break;
		case R.id.select_all:
			selectAll();
			break;
		case R.id.add_to_my_favorite:
			SpinnerListItem favoriteItem;
			// For recent items the destination favorite source is taken from the first checked
			// holder.
			if(mDataSourceType == StorageType.TYPE_RECENT){
				ViewHolder recentItemVh = mCheckItemViewHolderList.get(0);
				favoriteItem = Utils.getCurrentItem(recentItemVh.fType, recentItemVh.fName);
			}
			else{
				favoriteItem = SpinnerList.getCurrentSpinnerItem();
			}
			if(favoriteItem != null){
				// The holder list is copied before doCancel runs, so the worker keeps its own
				// list.
				ArrayList<ViewHolder> holderlist = new ArrayList<ViewHolder>(mCheckItemViewHolderList);
				if(mFileOperator != null){
					mFileOperator.FavoriteOpeCusAddThread(holderlist, favoriteItem, getActivity(), mUpdateContentHandler);
				}
			}
			doCancel();
			break;
		case R.id.remove_from_my_favorite:
			SpinnerListItem curitem = SpinnerList.getCurrentSpinnerItem();
			ArrayList<ViewHolder> holderlist = new ArrayList<ViewHolder>(mCheckItemViewHolderList);
			if(mFileOperator != null){
				mFileOperator.FavoriteOpeCusRemoveThread(holderlist, curitem, getActivity(), mUpdateContentHandler);
			}
			doCancel();
			break;
		case R.id.set_wallpaper:
			// Local files go to an attach-data chooser; its result code 8725 only finishes the
			// scoring task in onActivityResult.
			if (mDataSourceType == StorageType.TYPE_LOCAL) {
				EventID="file_set_as_button";
				fiheventid=1046;
				Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
			    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
			    intent.setDataAndType(mCurHolder.uri, "image/*");
			    intent.putExtra("mimeType", "image/*");
			    startActivityForResult(Intent.createChooser(intent, getText(R.string.fih_file_browser_set_image_txt)), 8725);  
			} else{
				EventID="file_set_as_button";
				fiheventid=1046;
				Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
				if (!Utils.isNetworkConnected(getActivity())) {
				    Toast.makeText(getActivity().getApplicationContext(), R.string.no_network_connection, Toast.LENGTH_SHORT).show();
				    break;
			    }
			    // Cloud files need a network connection and are described by a FihFile built from
			    // mCurHolder.
			    FihFile setwallpaperf = new FihFile();
			    setwallpaperf.mID = mCurHolder.fileID;
			    setwallpaperf.mPath = mCurHolder.strPath;
			    setwallpaperf.mSize = mCurHolder.size;
			    setwallpaperf.mAppID = mCurHolder.mAppID;  
			
			    Intent mainIntent = new Intent();
			    mainIntent.setType(mCurHolder.mimeType);
			    mainIntent.setAction(android.content.Intent.ACTION_ATTACH_DATA);
			    mainIntent.putExtra("mimeType", "image/*");
			    chooser_cloud = createMyChooser(SpinnerList.getCurrentSpinnerItem(), mainIntent,R.string.fih_file_browser_set_image_txt, setwallpaperf);
			    chooser_cloud.show();
			}
			break;
		case R.id.shortcut:
			EventID="file_shortcut_button";
			fiheventid=1026;
			Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			// The success toast is shown before the shortcut is added; for favorite and recent the
			// source item is looked up first and a missing one is only logged.
			ToastUtil.showToast(this.mActivity,R.string.fih_file_Add_shortcut_success);
			if(mDataSourceType == StorageType.TYPE_FAVORITE){
				SpinnerListItem itemTemp=Utils.getCurrentItem(this.mCurHolder.fType,this.mCurHolder.fName);
				if(itemTemp!=null){
				     addShortcut(itemTemp,mContextFile,mCurHolder);
				}
				else{
					 Log.d("myfavorite", "myfavorite state exception!");
				}
			}
			else if(mDataSourceType == StorageType.TYPE_RECENT){
				SpinnerListItem itemTemp=Utils.getCurrentItem(this.mCurHolder.fType,this.mCurHolder.fName);
				if(itemTemp!=null){
				     addShortcut(itemTemp,mContextFile,mCurHolder);
				}
				else{
					 Log.d("recent", "recent state exception!");
				}
			}
			else{
				addShortcut(SpinnerList.getCurrentSpinnerItem(),mContextFile,mCurHolder);
			}
			ScoringMech.finishTask(0,1);
			break;
		case R.id.sharelink:
			showWaitDialog();
			// Share links exist only for cloud files, including favorite or recent entries whose
			// source is cloud, which use their stored fID.
			if(mDataSourceType == StorageType.TYPE_CLOUD){
			    doCusShareLink(SpinnerList.getCurrentSpinnerItem(),mCurHolder.fileID);
			}
			else if(mDataSourceType == StorageType.TYPE_FAVORITE || mDataSourceType == StorageType.TYPE_RECENT){
				SpinnerListItem itemTemp=Utils.getCurrentItem(this.mCurHolder.fType,this.mCurHolder.fName);
				if(itemTemp!=null&& itemTemp.type==StorageType.TYPE_CLOUD){
					doCusShareLink(itemTemp,this.mCurHolder.fID);
				}
			}
			doCancel();
			break;
		case R.id.compress:
			if(mOptionMenuState == 1){
			   EventID="multi_files_compress_button";
			   fiheventid=1038;
			   Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			}
			ArrayList<String> selectedFileList = new ArrayList<String>();
			// Paths come from the ViewHolder list, so only items whose holders were rebuilt at
			// selection time are compressed.
			if(mCheckItemViewHolderList !=null && mCheckItemViewHolderList.size()>0){
              for(int i =0; i < mCheckItemViewHolderList.size(); i++){
           	   selectedFileList.add(mCheckItemViewHolderList.get(i).strPath);
              }
			}
			doZip(selectedFileList);
			break;
		case R.id.rename:
			EventID="file_rename_button";
			fiheventid=1030;
			Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
			SpinnerListItem spitem = SpinnerList.getCurrentSpinnerItem(); 
			// Rename on local storage follows the same permission check as delete but asks for a
			// grant with 8715; cloud sources open a rename dialog that reports through
			// mSkyDriveCommonHandler.
			if(spitem.type==StorageType.TYPE_LOCAL)
			{
				if(null != getActivity()){
					if (FileOperator.getSdCardPermission(getActivity(),SpinnerList.getCurrentSpinnerItem().root)) {
				        doRename(getActivity(),mCurHolder,mSkyDriveCommonHandler,spitem);
				    }else if (FileOperator.getIsFihPhoneAndCarryKitKat() && SpinnerList.getCurrentSpinnerItem().isRemovable) {
				    	if(mNoPermissionToast == null){
						    mNoPermissionToast = Toast.makeText(getActivity(), R.string.fih_file_browser_error_operation_sdcard, Toast.LENGTH_LONG);
				    	}
					    mNoPermissionToast.show();
				    }else{
					    DeleteDialog deleteDialog = new DeleteDialog();
					    deleteDialog.getSdCardUriDialog(mActivity,this,8715);
					}
				   
				}
			}
			else if(spitem.type==StorageType.TYPE_CLOUD)
			{
		        new CreateFolderDialog(mActivity, mSkyDriveCommonHandler, com.melrolia.netstorage.Constants.NEWFOLDER_RENAME, mContextFile.getName(), mContextFile.isDirectory());
			}
			else if(spitem.type==StorageType.TYPE_FAVORITE || spitem.type==StorageType.TYPE_RECENT)
			{
				SpinnerListItem itemTemp=Utils.getCurrentItem(this.mCurHolder.fType,this.mCurHolder.fName);
				if(itemTemp!=null){
					if(itemTemp.type==StorageType.TYPE_LOCAL){
						if(null != getActivity()){
						   if (FileOperator.getSdCardPermission(getActivity(),itemTemp.root)) {
					           doRename(getActivity(),mCurHolder,mSkyDriveCommonHandler,itemTemp);
					       }else if (FileOperator.getIsFihPhoneAndCarryKitKat() && itemTemp.isRemovable) {
						      if(mNoPermissionToast == null){
							      mNoPermissionToast = Toast.makeText(getActivity(), R.string.fih_file_browser_error_operation_sdcard, Toast.LENGTH_LONG);
						      }
							  mNoPermissionToast.show();
					       }else{
							  DeleteDialog deleteDialog = new DeleteDialog();
							  deleteDialog.getSdCardUriDialog(mActivity,this,8715);
							}
					
						}
					}
					else if(itemTemp.type==StorageType.TYPE_CLOUD){
						new CreateFolderDialog(mActivity, mSkyDriveCommonHandler, com.melrolia.netstorage.Constants.NEWFOLDER_RENAME, mContextFile.getName(), mContextFile.isDirectory());
					}
				}
			}
			break;
		case R.id.detail:
			EventID="file_details_button";
			fiheventid=1034;
			Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
			// Details: local files read mContextFile; cloud files get a FolderInfo built from
			// mCurHolder; favorite and recent entries branch on their existence flag and tag the
			// FihFile with their type and name.
			if(mDataSourceType == StorageType.TYPE_LOCAL){
				mFileOperator.getDetails(mContextFile,mCurHolder.mimeType);
			}
			else if(mDataSourceType == StorageType.TYPE_CLOUD){
				FolderInfo cloudfile = new FolderInfo();
				cloudfile.size=mCurHolder.size;
				cloudfile.strLastModifyTime=mCurHolder.strDate;
				cloudfile.strFullPathName=mCurHolder.strPath;
				cloudfile.type=FolderInfo.CloudFileType.File_Type;
				cloudfile.name=mCurHolder.strName;
				cloudfile.mimetype=mCurHolder.mimeType;
				FihFile ff = new FihFile(cloudfile);
				mFileOperator.getCloudFileDetail(ff);
			}
			else if(mDataSourceType == StorageType.TYPE_FAVORITE){
				if(mCurHolder.fIsExists==1){
					SpinnerListItem itemTemp=Utils.getCurrentItem(this.mCurHolder.fType,this.mCurHolder.fName);
					if(itemTemp!=null){
					    if(itemTemp.type == StorageType.TYPE_LOCAL){
					    	File file = new File(mCurHolder.strPath);
					    	mFileOperator.getDetails(file,mCurHolder.mimeType);
					    }
					    else if(itemTemp.type == StorageType.TYPE_CLOUD){
					    	FolderInfo cloudfile = new FolderInfo();
							cloudfile.size=mCurHolder.size;
							cloudfile.strLastModifyTime=mCurHolder.strDate;
							cloudfile.strFullPathName=mCurHolder.strPath;
							cloudfile.type=FolderInfo.CloudFileType.File_Type;
							cloudfile.name=mCurHolder.strName;
							cloudfile.mimetype=mCurHolder.mimeType;
							FihFile ff = new FihFile(cloudfile);
							ff.mCustFileColumns.mFavoriteType=mCurHolder.fType;
							ff.mCustFileColumns.mFavoriteName=mCurHolder.fName;
							mFileOperator.getCloudFileDetail(ff);
					    }
					}
				}
				else{
					FolderInfo cloudfile = new FolderInfo();
					cloudfile.size=mCurHolder.size;
					cloudfile.strLastModifyTime=mCurHolder.strDate;
					cloudfile.strFullPathName=mCurHolder.strPath;
					cloudfile.type=FolderInfo.CloudFileType.File_Type;
					cloudfile.name=mCurHolder.strName;
					cloudfile.mimetype=mCurHolder.mimeType;
					FihFile ff = new FihFile(cloudfile);
					ff.mCustFileColumns.mFavoriteType=mCurHolder.fType;
					ff.mCustFileColumns.mFavoriteName=mCurHolder.fName;
					mFileOperator.getFavoriteNoExistsDetail(ff);
				}
			}
			else if(mDataSourceType == StorageType.TYPE_RECENT){
				if(mCurHolder.fIsExists==1){
					SpinnerListItem itemTemp=Utils.getCurrentItem(this.mCurHolder.fType,this.mCurHolder.fName);
					if(itemTemp!=null){
					    if(itemTemp.type == StorageType.TYPE_LOCAL){
					    	File file = new File(mCurHolder.strPath);
					    	mFileOperator.getDetails(file,mCurHolder.mimeType);
					    }
					    else if(itemTemp.type == StorageType.TYPE_CLOUD){
					    	FolderInfo cloudfile = new FolderInfo();
							cloudfile.size=mCurHolder.size;
							cloudfile.strLastModifyTime=mCurHolder.strDate;
							cloudfile.strFullPathName=mCurHolder.strPath;
							cloudfile.type=FolderInfo.CloudFileType.File_Type;
							cloudfile.name=mCurHolder.strName;
							cloudfile.mimetype=mCurHolder.mimeType;
							FihFile ff = new FihFile(cloudfile);
							ff.mCustFileColumns.mRecentType=mCurHolder.fType;
							ff.mCustFileColumns.mRecentName=mCurHolder.fName;
							mFileOperator.getCloudFileDetail(ff);
					    }
					}
				}
				else{
					FolderInfo cloudfile = new FolderInfo();
					cloudfile.size=mCurHolder.size;
					cloudfile.strLastModifyTime=mCurHolder.strDate;
					cloudfile.strFullPathName=mCurHolder.strPath;
					cloudfile.type=FolderInfo.CloudFileType.File_Type;
					cloudfile.name=mCurHolder.strName;
					cloudfile.mimetype=mCurHolder.mimeType;
					FihFile ff = new FihFile(cloudfile);
					ff.mCustFileColumns.mRecentType=mCurHolder.fType;
					ff.mCustFileColumns.mRecentName=mCurHolder.fName;
					mFileOperator.getRecentNoExistsDetail(ff);
				}
			}
			ScoringMech.finishTask(0,1);
			doCancel();
			break;
		default:
			break;
		}
		// Every handled item, including copy's early return, gives false.
		return false;
	}

	
	private static int[] $SWITCH_TABLE$com$melrolia$cloudagent$CloudAgentResponseType;
	private static int[] $SWITCH_TABLE$com$melrolia$filemanager$data$CopyState;
	
	// Back press: leaves selection mode (state 1) or the search (state 2) and returns false; in
	// any other state it returns true.
	public boolean onBackPressed(){
		if(mOptionMenuState == 1){
			if(TextUtils.isEmpty(strWhere)){
				mOptionMenuState = 0;
			}else{
				// Leaving selection inside a search keeps the search results and clears the
				// activity's select-all flag.
				mOptionMenuState = 2;
				((FileManagerMain) getActivity()).mIsSelectAll = false;
			}
			if(getActivity()!=null){
				if(mOptionMenuState==2){
					((FileManagerMain) mActivity).formatSearchTitle(mAdapter.getCount(),strQuery);
				}else{
					((FileManagerMain) mActivity).initSearchTitle();
				}
			}
			doCancel();
			
			((VideoFragment.CustomAdapter) mCustView.getAdapter()).setOptionMenuState(mOptionMenuState);

			Statistics.pageEnd(getActivity(), "file_select_view", 138);
			String curPageID = "file_list_video_view";
			short fihcurpageid = 135;
			if (curPageID != null) {
				Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
			}
			return false;
		}else if(mOptionMenuState ==2 ){
			((FileManagerMain) getActivity()).mIsSelectAll = false;
			mOptionMenuState = 0;
			strWhere="";
			changeMenuState();
			resetLoader();
			getActivity().invalidateOptionsMenu();
			mAdapter.notifyDataSetChanged();
			
			getActivity().findViewById(R.id.select_text_layout).setVisibility(View.GONE);
			
			View s=getActivity().findViewById(R.id.select_text);
			s.setVisibility(View.VISIBLE);
			
			View s2=getActivity().findViewById(R.id.topbar_back_button);
			s2.setVisibility(View.VISIBLE);
			
			View s3=getActivity().findViewById(R.id.topbar_title_layout);
			s3.setVisibility(View.VISIBLE);
			return false;
		}
		return true;
	}
	
	// Re-reads the stored index and changes nothing when it matches: stored 2 and chosen 2 does
	// nothing, chosen 0 saves 0, sets the order to name ascending and reloads.
	private void setSortType(int iSortType){
		m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey, 2);//modify_date,desc		
		if(m_iSortType != iSortType){
			m_iSortType = iSortType;
			SharedPreferences.Editor editor = mSharedPFS.edit();
			editor.putInt(m_strSortPrefsKey, m_iSortType);
			// commit writes synchronously, so the new index is stored before the reload starts.
			editor.commit();
			switch(m_iSortType){	
				case 0:	
					strOrder =  (m_strQuery_DISPLAY_NAME +" ASC");
					break;
				case 1:	
					strOrder =  (m_strQuery_SIZE +" ASC");
					break;
				case 2:	
					strOrder =  (m_strQuery_MODIFY_DATE +" DESC");
					break;
				case 3:	
					strOrder =  (m_strQuery_MIME_TYPE +" ASC");
					break;		
				default:
					strOrder =  (m_strQuery_MODIFY_DATE +" DESC");
			}
			resetLoader();
		}
	}

	
	@Override
	protected void switchViewMode(MenuItem item) {
		// After the super call the shared adapter and all three listeners are attached again to
		// whatever view mCustView now refers to.
		super.switchViewMode(item);
		mCustView.setAdapter(mAdapter);
		mCustView.setOnItemClickListener(mOnItemClickListener);
		mCustView.setOnItemLongClickListener(onItemLongClickListener);
		mCustView.setOnScrollListener(onScrollListener);
		mAdapter.notifyDataSetChanged();
	}

	// The delete dialog reports through mUpdateContentHandler and uses the fragment type to
	// resolve ids to files.
	private void doDelete(List<Long> IDs)
	{
		DeleteDialog deleteDialog = new DeleteDialog();
		deleteDialog.addCustomDeleteDialog(mActivity,this,IDs,
				mFileOperator,mUpdateContentHandler,m_iFragmentType);
	}
	
	@Override
	public void onCustomPageSelected(){
		super.onCustomPageSelected();
		startQuery();
	}

	// Builds strStorageSrc, which limits local results to the current volume's root.
	private void setStorageSource(){
		mCurSpinnerListItem = SpinnerList.getCurrentSpinnerItem();
		if(mDataSourceType == StorageType.TYPE_LOCAL){
			String strRootPath;
			if(mCurSpinnerListItem!=null && (mCurSpinnerListItem.root!=null)){
				strRootPath = mCurSpinnerListItem.root;
			}else{
				strRootPath = SpinnerList.getCurrentSpinnerItem().root;
			}
			// The leading AND is only added when strWhere is not empty, because startQuery
			// concatenates the two; with no filter and root /storage/emulated/0 it is _data LIKE
			// '/storage/emulated/0/%'.
			if(strWhere!=null && !strWhere.isEmpty()){
				strStorageSrc = " AND "+ MediaStore.Files.FileColumns.DATA	+ " LIKE '"	+
						strRootPath + File.separator + "%'";
			}else{
				strStorageSrc = MediaStore.Files.FileColumns.DATA	+ " LIKE '"	+
						strRootPath + File.separator + "%'";
			}
		}
	}
	
	/**
	 * open the file to browser.
	 * @param viewHolder
	 */
	private void viewItem(CustomFragment.ViewHolder viewHolder){
		// Each branch first records the file in the recent list, then opens it locally with a VIEW
		// intent or through the activity's cloud opener.
		ArrayList<CustomFragment.ViewHolder> mViewHolderList=new ArrayList<CustomFragment.ViewHolder>();
		mViewHolderList.add(viewHolder);
		if(mDataSourceType == StorageType.TYPE_LOCAL)
		{
			ArrayList<FihFile> fihfilelist = RecentDBUtil.getFihfileCus(getActivity(), SpinnerList.getCurrentSpinnerItem(), mViewHolderList);
			RecentDBUtil.Recent.addToRecentMenu(getActivity(), SpinnerList.getCurrentSpinnerItem(), fihfilelist) ;
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setDataAndType(viewHolder.uri,viewHolder.mimeType.toLowerCase());
			startActivity(intent);
		}else if(mDataSourceType == StorageType.TYPE_CLOUD)
		{
			ArrayList<FihFile> fihfilelist = RecentDBUtil.getFihfileCus(getActivity(), SpinnerList.getCurrentSpinnerItem(), mViewHolderList);
			RecentDBUtil.Recent.addToRecentMenu(getActivity(), SpinnerList.getCurrentSpinnerItem(), fihfilelist) ;
			FihFile fihFile=new FihFile();
			fihFile.mID=viewHolder.fileID;
			fihFile.mPath=viewHolder.strPath;
			fihFile.mSize=viewHolder.size;
			fihFile.mAppID=viewHolder.mAppID;
			((FileManagerMain)getActivity()).openCloudFile2(fihFile);
		}else if(mDataSourceType == StorageType.TYPE_FAVORITE)
		{
			if(viewHolder.fIsExists == 1)
			{
				SpinnerListItem getCurrentItem=null;
				getCurrentItem = Utils.getCurrentItem(viewHolder.fType,viewHolder.fName);
				// A favorite whose source account is gone throws; the tap listener catches it and
				// shows the not-available toast.
				if(getCurrentItem==null)
				{
					throw new IllegalArgumentException("Favorite: get item is null!");
				}

				ArrayList<FihFile> fihfilelist = RecentDBUtil.getFihfileCus(getActivity(), getCurrentItem, mViewHolderList);
				RecentDBUtil.Recent.addToRecentMenu(getActivity(), getCurrentItem, fihfilelist) ;
				if(getCurrentItem.type == StorageType.TYPE_LOCAL)
				{
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.setDataAndType(viewHolder.uri,viewHolder.mimeType.toLowerCase());
					startActivity(intent);
				}else if(getCurrentItem.type == StorageType.TYPE_CLOUD)
				{
					FihFile fihFile=new FihFile();
					fihFile.mID=viewHolder.fID;
					fihFile.mPath=viewHolder.strPath;
					fihFile.mSize=viewHolder.size;
					fihFile.mAppID=viewHolder.mAppID;
					((FileManagerMain)getActivity()).openCloudFile2(fihFile);
				}
			}else{
				// A favorite whose file no longer exists offers removal instead of opening.
				showRemoveFavoriteDialog(mUpdateContentHandler,viewHolder);
			}
		}else if(mDataSourceType == StorageType.TYPE_RECENT){
			if(viewHolder.fIsExists==1){
				SpinnerListItem getCurrentItem=null;
				getCurrentItem = Utils.getCurrentItem(viewHolder.fType,viewHolder.fName);
				if(getCurrentItem==null)
				{
					throw new IllegalArgumentException("recent: get item is null!");
				}
				ArrayList<FihFile> fihfilelist = RecentDBUtil.getFihfileCus(getActivity(), getCurrentItem, mViewHolderList);
				RecentDBUtil.Recent.addToRecentMenu(getActivity(), getCurrentItem, fihfilelist);
				if(getCurrentItem.type == StorageType.TYPE_LOCAL)
				{
					// Recent local files open through FileOperator rather than a VIEW intent.
					mFileOperator.openFile(new File(viewHolder.strPath), 0, viewHolder.mimeType);
				}else if(getCurrentItem.type == StorageType.TYPE_CLOUD)
				{
					FihFile fihFile=new FihFile();
					fihFile.mID=viewHolder.fID;
					fihFile.mPath=viewHolder.strPath;
					fihFile.mSize=viewHolder.size;
					fihFile.mAppID=viewHolder.mAppID;
					((FileManagerMain)getActivity()).openCloudFile2(fihFile);
				}
			}else{
				
				Toast.makeText(getActivity(),
						R.string.fih_file_browser_error_file_not_exists_txt,Toast.LENGTH_SHORT).show();
				
			}
		}
	}
	
	/**
	 * operation is cancel
	 */
	private void clearOptionStatus(){
		// Ends selection; with no search it returns to state 0 and switches the page statistics
		// back to the video list.
		bMultiSelectMode = false;
		clearSelectedList();
		if(strWhere != null && TextUtils.isEmpty(strWhere)){
			mOptionMenuState = 0;
			Statistics.pageEnd(getActivity(), "file_select_view", 138);
			String curPageID = "file_list_video_view";
			short fihcurpageid = 135;
			if (curPageID != null) {
				Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
			}
		}else{
			mOptionMenuState = 2;
		}
	}
	
	private void showSignoutAlertDlg()
	{
		// The dialog sends 8192 to mUpdateContentHandler on confirmation, which signs out.
		CommonAlertDlg.createMyAlertDlg(getActivity(), getString(R.string.sign_out),getString(R.string.cloudengine_confirm_sign_out_txt), mUpdateContentHandler, 8192);	
	}
	
	
	// Places a downloaded cloud thumbnail on the visible row whose path matches, only while the
	// list is idle; off-screen rows get it from the cache when bound.
	public void updateCloudThumbnail(String path,Bitmap bmp){
		if(path != null && bmp != null){
			AbsListView absCustView = getMyView();
			if(absCustView != null
			    && m_iMyViewState == 0){
				int iFirst = absCustView.getFirstVisiblePosition();
				int iLast = absCustView.getLastVisiblePosition();
				
				if(iFirst>=0 && iLast>=0
				   && iFirst<absCustView.getCount()
				   && iLast<absCustView.getCount()){	
					int iMin = iFirst<iLast?iFirst:iLast;
					int iMax = iFirst<iLast?iLast:iFirst;
					
					View item;
					ViewHolder holder;	
					
					// Scans visible children as in the scroll listener and stops at the first
					// match, since each path appears on at most one visible row at a time.
					for(int i=iMax; i>=iMin; i--)
					{
						item = absCustView.getChildAt(iMax-i);
						holder = (ViewHolder)item.getTag();
						if(holder==null){
							continue;
						}
						if(holder.strPath!=null && holder.strPath.equals(path))
						{
							holder.image.setImageBitmap(bmp);
							break;
						}
					}							
				}						
			}
		}
	}
	
	@Override
	public void doCancel(){
	
		super.doCancel();
		// Redraws rows after the base cancel so check boxes and dimming clear.
		mAdapter.notifyDataSetChanged();
		
	}
	
	// Unlike doCancel, this also clears the search filter and reloads the full list.
	public void doCancel2(){// reset the strWhere 
		strWhere="";
		super.doCancel();
		resetLoader();
		mAdapter.notifyDataSetChanged();
		
	}
	
	
	// Turns cloud-agent responses into messages on the fragment's handlers, so list and dialog
	// work runs on the handlers' thread.
	public void handleCloudAgentResponese(CloudAgentResponseType resType,  int iStatus)
    {
		Log.d("VideoFlow", "CustomFragment handleCloudAgentResponese iStatus="+iStatus);
		switch($SWITCH_TABLE$com$melrolia$cloudagent$CloudAgentResponseType()[resType.ordinal()]){
		// Values 2 and 18 reload the list through 4102, only for non-local sources.
		case 2:
			if(mDataSourceType != StorageType.TYPE_LOCAL){
				mUpdateContentHandler.sendEmptyMessage(4102);
			}
			break;
		case 7:
			// Value 7 reloads and shows the rename toast; for a cloud source it also re-registers
			// the callback and requests a listing for the id parsed from the path /0/.
			mSkyDriveCommonHandler.sendEmptyMessage(261);
			mSkyDriveCommonHandler.sendEmptyMessage(8706);
			int idRefreshPath = Integer.parseInt(CloudAgentUtils.getIdFromPath("/" + "0" + File.separator));   //to do update the current path
			final FileManagerMain fileManager = ((FileManagerMain)getActivity());
			if(mDataSourceType == StorageType.TYPE_CLOUD)
			{
				Runnable listFileRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						try {
							new CloudServiceProxy(fileManager.getApplicationContext()).registerCallback(SpinnerList.getCurrentSpinnerItem().appid, 
									((FileManagerApp)fileManager.getApplication()).getCloudAgent2().mCloudCallback);
							new CloudServiceProxy(fileManager.getApplicationContext()).reqListFile(SpinnerList.getCurrentSpinnerItem().appid, idRefreshPath, false);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				};
				fileManager.executeCloudOP(listFileRunnable);
			}		
			break;
		case 8:
			mUpdateContentHandler.sendEmptyMessage(4097);
			break;
		// Value 17 dismisses the wait dialog, then status 0 shows the success toast and reloads,
		// any other status shows the failure toast.
		case 17:
			((FileManagerMain)getActivity()).dismissLoaderWaitDlg();
			if(iStatus == 0){
               mUpdateContentHandler.sendEmptyMessage(8708);
			   mUpdateContentHandler.sendEmptyMessage(4102);			  
			}
			else{
				mUpdateContentHandler.sendEmptyMessage(8707);		
			}
			break;	
		case 18:
			if(((FileManagerApp)mActivity.getApplicationContext()).DEBUG)
				Log.d("VideoDebug", "handleCloudAgentResponese NEW_RES_TYPE_LISTFILES");
			if(mDataSourceType != StorageType.TYPE_LOCAL){
			mUpdateContentHandler.sendEmptyMessage(4102);}
			break;	
		default:
			break;
		}
    }

	private void doCloudPaste(final String appid,final List<Long> selectedfilelist,final String toPath) {
		// Upload for a local-to-cloud copy on a worker thread: toPath must parse as a long folder
		// id.
		new Thread() {
			@Override
			public void run() {
				 try{
					ArrayList<String> fileListArray =  DeleteDialog.getFilePathArrayFromID(getActivity(), selectedfilelist, m_iFragmentType);
					String fileLists[] = new String[fileListArray.size()];
				    for(int i=0; i < fileListArray.size(); i++ ) {
			       	   fileLists[i] = fileListArray.get(i);
			        }
			    	// On success 8709 shows the upload toast; message 7 is sent afterwards in
			    	// every case, so the selection is cancelled even when parsing or the remote
			    	// call fails.
			    	new CloudServiceProxy(getActivity().getApplicationContext()).reqUploadMultiFiles(appid, fileLists, Long.parseLong(toPath), true);
			    	mUpdateContentHandler.sendEmptyMessage(8709);
				}catch(NumberFormatException e){
					e.printStackTrace();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				mUpdateContentHandler.sendEmptyMessage(7);
			}
		}.start();
	}
	
	// Carries out a transfer from a picker result according to mCopyState: local copy or cloud
	// upload, local or cloud move, upload, or download.
	private void doNewPaste(Intent result,SpinnerListItem fromSpinnerItem,SpinnerListItem toSpinnerItem,List<Long> selectedFileList){
		Uri uri = null;
		String toPath = null;
		
		switch($SWITCH_TABLE$com$melrolia$filemanager$data$CopyState()[mCopyState.ordinal()]){
		case 2:
			if(fromSpinnerItem.type == StorageType.TYPE_LOCAL
		    && toSpinnerItem.type == StorageType.TYPE_LOCAL){
			uri = result.getParcelableExtra("DOWNLOAD_PATH");
			// DOCUMENTFILE permission writes through the tree URI plus the folder path extra; FILE
			// permission writes to the URI's path.
			if(Constants.mSdCardPermission == Constants.SdCardPermissionType.DOCUMENTFILE){
				DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
				toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
				doLocalPaste(toPath,pickedDir,false,false,selectedFileList,mUpdateContentHandler);
			}else if(Constants.mSdCardPermission == Constants.SdCardPermissionType.FILE){
				toPath = uri.getPath();
				doLocalPaste(toPath,false,selectedFileList,mUpdateContentHandler);
			}
			}else if(fromSpinnerItem.type == StorageType.TYPE_LOCAL
		         &&	toSpinnerItem.type == StorageType.TYPE_CLOUD){
			// A local-to-cloud copy targets the folder id extra, 0 when absent.
			long toId = result.getLongExtra("FETCH_FOLDER_FETCH_PATH_KEY2", 0);
			toPath = String.valueOf(toId);
			doCloudPaste(toSpinnerItem.appid, selectedFileList,toPath);
			}
			break;
		case 3:
			switch($SWITCH_TABLE$com$melrolia$filemanager$data$StorageType()[fromSpinnerItem.type.ordinal()]){
			case 1:
				// A local move passes true where the copy passed false, and with DOCUMENTFILE
				// permission also says whether source files need the SD-card URI to be deleted.
				uri = result.getParcelableExtra("DOWNLOAD_PATH");				
				if(uri != null){
				if(Constants.mSdCardPermission == Constants.SdCardPermissionType.DOCUMENTFILE){
						if (getActivity() != null) {
						toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
						DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
						boolean isNeedDelSdCardFile = FileOperator.getIsNeedSdCardUri(fromSpinnerItem);
						doLocalPaste(toPath,pickedDir,isNeedDelSdCardFile,true,selectedFileList,mUpdateContentHandler);
					}
				}else if(Constants.mSdCardPermission == Constants.SdCardPermissionType.FILE){
						toPath = uri.getPath();
						doLocalPaste(toPath,true,selectedFileList,mUpdateContentHandler);
					}
				}else{
					Toast.makeText(mActivity, R.string.fih_file_browser_uri_null,
							Toast.LENGTH_SHORT).show();
				}
				// The selection is cleared right after the local move starts, without waiting for
				// it to finish.
				clearOptionStatus();
				break;
			case 2:
				// A cloud move targets the folder id extra; String.valueOf never yields an empty
				// string, so the move starts whenever this branch runs.
				long toId = result.getLongExtra("FETCH_FOLDER_FETCH_PATH_KEY2", 0);
				toPath = String.valueOf(toId);
				Log.d("VideoFlow", "CustomFragment move toPath="+toPath);
				if(!TextUtils.isEmpty(toPath)){
					doMoveAsync2(toPath,fromSpinnerItem,selectedFileList);
				}else{
					doCancel();
				}
				break;
			default:
				doCancel();
				break;
			}
			break;
		case 4:
			uri = result.getParcelableExtra("DOWNLOAD_PATH");
			if(uri != null){
				String path = uri.toString();
				String appid = result.getStringExtra("FETCH_FOLDER_APPID_KEY");
				if(!TextUtils.isEmpty(path)){
					if (path.startsWith(CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI.toString())) {
						toPath = path.substring(CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI
								.toString().length() + 1);
					} else if(path.startsWith(CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI.toString())) {
						toPath = path.substring(CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI
								.toString().length() + 1);
					} else if(path.startsWith(CloudStoreInfo.AccountContextInfoColumns.CLOUD_CONTENT_URI.toString())) {
						toPath = path.substring(CloudStoreInfo.AccountContextInfoColumns.CLOUD_CONTENT_URI
							.toString().length() + 1);
					} else{
					  toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
					  if(TextUtils.isEmpty(toPath)){
						  doCancel();
						  // This break leaves the whole switch, so no upload starts without a
						  // folder path.
						  break;
					  }
				}
					doUploadAsync(appid, toPath, selectedFileList);
				}else{
					doCancel();
				}
			}else{
				Toast.makeText(mActivity, R.string.fih_file_browser_uri_null,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case 5:
			// Download writes to the returned URI's path, and the favorite or recent spinner entry
			// is restored before cancelling.
			uri = result.getParcelableExtra("DOWNLOAD_PATH");
			toPath = uri.getPath();
			
			doDownloadAsync(toPath, fromSpinnerItem, selectedFileList);
			if(mDataSourceType == StorageType.TYPE_FAVORITE){
				Utils.setSpinnerFavoriteItem();
			}else if(mDataSourceType == StorageType.TYPE_RECENT){
				Utils.setSpinnerRecentItem();
			}
			doCancel();
			break;
		default:
			ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
			doCancel();
			break;
		}
	}

	
	// Shows the wait dialog on the calling thread, then sends the download request from a worker
	// thread.
	private void doDownloadAsync(final String toPath,final SpinnerListItem fromSpinnerItem,final List<Long> selectedFileList) {
		((FileManagerMain)getActivity()).showLoaderWaitDlg();
		
		new Thread(){
			public void run()
			{
				// The ids are unboxed into a long array for the remote call; [5, 9] becomes {5,
				// 9}.
				long[] transformedList=new long[selectedFileList.size()];
				for(int index=0;index<selectedFileList.size();index++){
					transformedList[index]=selectedFileList.get(index);
				}
				try {
					Log.e("devuser", "doDownloadAsync appid="+fromSpinnerItem.appid );
					new CloudServiceProxy(getActivity().getApplicationContext()).reqDownloadMultiFiles(
							fromSpinnerItem.appid,
							transformedList,
							toPath, true);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// download request finished
				mUpdateContentHandler.sendEmptyMessage(4104);
			}
		}.start();
	}

	private void doUploadAsync(final String appid, final String toPath, final List<Long> selectedFileList) {
		((FileManagerMain)getActivity()).showLoaderWaitDlg();
		
		// Resolves ids to local paths, then requests an upload to the folder id parsed from
		// toPath; 4105 is sent whether or not the request succeeded.
		new Thread(){
			public void run()
			{
				try {
					ArrayList<String> fileListArray=DeleteDialog.getFilePathArrayFromID(getActivity(), selectedFileList, m_iFragmentType);
					String[] fileLists = new String[fileListArray.size()];
					for(int i=0; i < fileListArray.size(); i++){
						fileLists[i] = fileListArray.get(i);
					}					
					new CloudServiceProxy(getActivity().getApplicationContext()).reqUploadMultiFiles(
							appid,
							fileLists, Long.parseLong(toPath), true);
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				// upload request finished
				mUpdateContentHandler.sendEmptyMessage(4105);
			}
		}.start();
	}

	private void doMoveAsync2(final String toPath,final SpinnerListItem fromSpinnerItem,final List<Long> selectedFileList) {
		((FileManagerMain)getActivity()).showLoaderWaitDlg();
		// Requests a cloud move and sends 8718 in all cases; when the remote call fails the wait
		// dialog is also dismissed here.
		new Thread(){
			public void run()
			{
				boolean isNeedDismiss=false;
				long[] fileListsId = new long[selectedFileList.size()];
				for(int i=0; i < selectedFileList.size(); i++){
					fileListsId[i] = selectedFileList.get(i);
				}					
				try {
					new CloudServiceProxy(getActivity().getApplicationContext()).reqMoveFile(
							fromSpinnerItem.appid,
							fileListsId,
							Long.parseLong(toPath));
				} catch (RemoteException e) {
					isNeedDismiss=true;
				}
				// cloud move finished
				mUpdateContentHandler.sendEmptyMessage(8718);
				if(isNeedDismiss)((FileManagerMain)getActivity()).dismissLoaderWaitDlg();
			}
		}.start();
	}

	// The wait dialog shows on every call, but a new worker starts only when none is pending; the
	// 8738 handler clears the reference.
	private void selectAll(){	
		showWaitDialog();
		if (QueryViewHolderListThread == null) {
			QueryViewHolderListThread = new Thread(QueryViewHolderListRunnable);
			QueryViewHolderListThread.start();				
        }
	}
	
	// Rebuilds the ViewHolder selection from the given ids through their content URIs; a null or
	// empty list leaves the existing holders untouched.
	protected void SelectAllViewHolderList(List<Long> mCheckedItems){	
    	if (null != mCheckedItems && mCheckedItems.size() > 0) {
    		mCheckItemViewHolderList.clear();
    		
    		for(int i = 0; i < mCheckedItems.size(); i++){
    			ViewHolder holder = new ViewHolder();
        		holder.type = mDataSourceType;
        		holder.mAppID = SpinnerList.getCurrentSpinnerItem().appid;
        		holder.fileID = mCheckedItems.get(i);  		
        		Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(mCheckedItems.get(i)));  		        		
        		holder = getHolderFromUri(holder, currentUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
    			mCheckItemViewHolderList.add(holder);
    		}    	
		}
	}
   
	@Override
	public void doSelectAll()
	{	
		super.doSelectAll();
		
	}

	// Fills the popup menu by state, only while external storage is mounted, then lets MenuHelper
	// adjust the items for the source type.
	public void initPopupMenu(android.widget.PopupMenu popup){
		popup.getMenu().clear();
		Menu menu = popup.getMenu();
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			
			if (mOptionMenuState == 0){				
				popup.getMenuInflater().inflate(R.menu.fragment_option_menu, menu);
			} else if (1 == mOptionMenuState){		
				if (null != mCheckedItems) {
					// In selection mode an empty selection gets the nothing-selected menu, and any
					// selection gets the full selection menu.
					if (mCheckedItems.size() == 0) {						
						popup.getMenuInflater().inflate(R.menu.select_mode_nothing, menu);
					}else if(mCheckedItems.size()==0&&mIsSelectAll){						
						popup.getMenuInflater().inflate(R.menu.select_mode_nothing, menu);
					}else{						
						popup.getMenuInflater().inflate(R.menu.selection_option_menu, menu);					
					}
				}
			} else if (2 == mOptionMenuState){		
				// During a search the popup has no items.
				popup.getMenu().clear();
			}
		}
   	    MyLog.d("VideoFragment", "myPrepareOptionsMenu");
		if (mOptionMenuState == 0) {
			if (mDataSourceType == StorageType.TYPE_LOCAL) {
				MenuHelper.NoSelectMode_Local_Others(getActivity(), menu);
			} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
				MenuHelper.NoSelectMode_Cloud_Others(getActivity(), menu);
			} else if (mDataSourceType == StorageType.TYPE_FAVORITE){
				MenuHelper.NoSelectMode_MyFavorite_All(getActivity(), menu);
			} else if (mDataSourceType == StorageType.TYPE_RECENT){
				MenuHelper.NoSelectMode_Recent(getActivity(), menu);
			}
		} else if (mOptionMenuState == 1) {
			if (mDataSourceType == StorageType.TYPE_LOCAL) {
				MenuHelper.SelectMode_Local_Video(getActivity(), menu, mIsSelectAll, mCheckedItems, mCheckItemViewHolderList);
			} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
				MenuHelper.SelectMode_Cloud_Video(getActivity(), menu, mIsSelectAll, mCheckedItems, mCheckItemViewHolderList);
			} else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
				MenuHelper.SelectMode_MyFavorite_Video(getActivity(), menu, mIsSelectAll, mCheckedItems, mCheckItemViewHolderList);
			} else if (mDataSourceType == StorageType.TYPE_RECENT) {
				MenuHelper.SelectMode_Recent_Video(getActivity(), menu, mIsSelectAll, mCheckedItems, mCheckItemViewHolderList);
			}
		}
	}
	
	@Override
	public void switchViewModeForMenu(ImageView v) {
		super.switchViewModeForMenu(v);
		// Same re-wiring as switchViewMode, for the switch triggered from the menu icon.
		mCustView.setAdapter(mAdapter);
		mCustView.setOnItemClickListener(mOnItemClickListener);
		mCustView.setOnItemLongClickListener(onItemLongClickListener);
		mCustView.setOnScrollListener(onScrollListener);
		mAdapter.notifyDataSetChanged();
	}
	
	public void copyFile() {
		if (mOptionMenuState == 1) {
			EventID = "multi_files_copy_button";
			fiheventid = 1035;
			Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
		}
		// Favorite and recent sources first point the spinner at the selected file's entry, then
		// the copy picker opens.
		if (mDataSourceType == StorageType.TYPE_FAVORITE) {
			setCusSpinnerCurFileItem();
		}else if(mDataSourceType == StorageType.TYPE_RECENT){
			setCusSpinnerCurRecentFileItem();
		}
		mCopyState = CopyState.COPY;

		selectPath(1, 1);
	}	

	public void deleteFile() {
		if (mOptionMenuState == 1) {
			EventID = "multi_files_delete_button";
			fiheventid = 1037;
			Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
		}
		
		ArrayList<Long> IDList=new ArrayList<Long>();
		// For recent items the spinner is repointed before the ids are taken, and the
		// local-or-cloud decision below reads the spinner type after that call.
		if(mDataSourceType == StorageType.TYPE_RECENT){
			setCusSpinnerCurRecentFileItem();
			IDList.addAll(getRecentIDList());
		} else {
			IDList.addAll(getSelectedList());
		}
		
		if(StorageType.TYPE_LOCAL == SpinnerList
				.getCurrentSpinnerItemType()){
			if(null!=getActivity()){
				if(FileOperator.getSdCardPermission(
						getActivity(),SpinnerList.getCurrentSpinnerItem().root)){
					doDelete(IDList);
				}else{
                    if(FileOperator.getIsFihPhoneAndCarryKitKat() 
                            && SpinnerList.getCurrentSpinnerItem().isRemovable){
                        if (mNoPermissionToast == null) {
                            mNoPermissionToast = Toast.makeText(getActivity(), R.string.fih_file_browser_error_operation_sdcard, Toast.LENGTH_LONG);
                        }
                        mNoPermissionToast.show();
                    
                    }else{
    					DeleteDialog deleteDialog = new DeleteDialog();    			
    					deleteDialog.getSdCardUriDialog(mActivity, this, 8713);
                    }
				}
			}
		}else{
			showCloudDeleteDlg(IDList);
		}
		onItemSelectedChange();
	}
 
	public void cloudAccountMenuOnClick() {
		// Records the event, then opens the cloud account list screen.
		EventID = "cloud_storage_account_button";
		fiheventid = 1011;
		Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
		Intent intent = new Intent("com.melrolia.cloudagent2.ACCOUNT_LIST");
		startActivity(intent);
	}
	
	public void searchBack(){		
		// Clears the search filter, reloads and restores the normal menu.
		mOptionMenuState = 0;
		strWhere="";
		resetLoader();
		changeMenuState();		
		getActivity().invalidateOptionsMenu();
		mAdapter.notifyDataSetChanged();
	}
	
	public void downloadFile() {
		if (mOptionMenuState == 1) {
			EventID = "multi_files_download_button";
			fiheventid = 1041;
			Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
		}
		// Like copyFile, favorite and recent sources repoint the spinner before the download
		// picker opens.
		if (mDataSourceType == StorageType.TYPE_FAVORITE) {
			setCusSpinnerCurFileItem();
		}else if(mDataSourceType == StorageType.TYPE_RECENT){
			setCusSpinnerCurRecentFileItem();
		}
		mCopyState = CopyState.DOWNLOAD;		
		selectPath(1, 4);
	}
	
	// Asks for an optional password and zips the given paths through FileOperator, which reports
	// through mUpdateContentHandler.
	public void doZip(final ArrayList<String> files) {
		Context mContextS=null;
		// From API 21 the dialog uses a ContextThemeWrapper; older versions reuse the action bar's
		// themed context with a light device theme.
		if(CDAUtils.getAndroidSDKVerdion() >= 21){
			mContextS=new ContextThemeWrapper(getActivity(),R.style.InLifeTheme);			
		}else{
			mContextS=getActivity().getActionBar().getThemedContext();
			mContextS.setTheme(android.R.style.Theme_DeviceDefault_Light);
		}
		View view = View.inflate(mContextS, R.layout.zip_dialog, null);
		final CheckBox check_btn = (CheckBox)view.findViewById(R.id.compass_btn);
		final EditText pw = (EditText)view.findViewById(R.id.compass_pw);
		final EditText pw_again = (EditText)view.findViewById(R.id.compass_pw_again);
		final CheckBox show_pw = (CheckBox)view.findViewById(R.id.compass_show_pw);
        final ArrayList<String> zipfiles = files;
        // The password fields start hidden and masked; ticking the check box reveals them.
        pw.setVisibility(View.GONE);
        pw_again.setVisibility(View.GONE);
        
        pw.setTypeface(Typeface.DEFAULT);
		pw.setTransformationMethod(new PasswordTransformationMethod());
        
        pw_again.setTypeface(Typeface.DEFAULT);
        pw_again.setTransformationMethod(new PasswordTransformationMethod());
        
        final Dialog zip_pw = new AlertDialog.Builder(mContextS)
        .setTitle(R.string.fih_file_browser_compress_title)
        .setView(view).setPositiveButton(R.string.fih_file_browser_compressbtn_txt, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager)
                        mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(pw.getWindowToken(),0);
        		// The password stays null unless the check box is ticked, so an unticked dialog
        		// zips without a password.
        		String password = null;
				String passwordagain = null;
                
                if (check_btn.isChecked()) {
                   password = pw.getText().toString();
                   passwordagain = pw_again.getText().toString();
                }
                
                // Both entries must match: abc and abd show the mismatch toast and keep the
                // dialog.
                if ((password == null) || ((password != null) && (password.equals(passwordagain)))) {
                	mFileOperator.zip(zipfiles, password, mUpdateContentHandler);
                    dismiss(dialog);
                } else {
                    ToastUtil.showToast(mActivity,R.string.compress_pw_errorlog);
                    show(dialog);
                }
		}}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {        	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss(dialog);
			}
		}).create();
        
		zip_pw.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back dismisses through the same helper as Cancel.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismiss(dialog);
					return true;
				}
				return false;
			}
			
		});
		
		// Touching outside does not close the dialog, so the typed password is not lost by
		// accident.
		zip_pw.setCanceledOnTouchOutside(false);
		zip_pw.show();		
		
		check_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				InputMethodManager imm = (InputMethodManager)
                        mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Ticking hides the check box and shows both fields; Compress stays disabled until
				// the first field has text.
				if (check_btn.isChecked()) {
					MyLog.d("VideoFragment", "Password dialog is visible.");
					check_btn.setVisibility(View.GONE);
                    pw.setVisibility(View.VISIBLE);
                    pw.requestFocus();
                    show_pw.setVisibility(View.VISIBLE);
                    imm.showSoftInput(pw, 0);
                    if (pw.getText().length() == 0) {
                        ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                    pw_again.setVisibility(View.VISIBLE);
				}else{
					pw.setVisibility(View.GONE);
                    pw_again.setVisibility(View.GONE);
                    MyLog.d("VideoFragment", "Password dialog is gone.");
                    imm.hideSoftInputFromWindow(pw.getWindowToken(),0);
                    ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				}
			}
		});
		
		// Enables Compress only when both fields hold non-blank text, and trims spaces by deleting
		// characters; each delete re-runs this watcher.
		pw.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
	                ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	            } else if (s.toString().trim().length() == 0) {
	            	s.delete(0, 1);
	            	((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	            } else {
	            	if (pw_again.getText().toString().trim().length() > 0) {
	            		((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
	            	} else {
	            		((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	            	}
	            	// When trimming changes the length, the last character is removed: ab followed
	            	// by a space becomes ab. A leading space keeps the lengths apart, so repeated
	            	// passes shorten the text until it is empty.
	            	if (s.toString().trim().length() != s.length()) {
	            		int pos = s.length() - 1;
	            		s.delete(pos, pos + 1);
	            	}
	            }
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
        });
		
		// Mirror of the first field's watcher, enabling Compress only when the first field is also
		// non-blank.
		pw_again.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
	                ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	            } else if (s.toString().trim().length() == 0) {
	            	s.delete(0, 1);
	            	((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	            } else {
	            	if (pw.getText().toString().trim().length() > 0) {
	            		((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
	            	} else {
	            		((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	            	}
	            	if (s.toString().trim().length() != s.length()) {
	            		int pos = s.length() - 1;
	            		s.delete(pos, pos + 1);
	            	}
	            }
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {		
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {			
			}
			
		});
		
		
		show_pw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A null transformation shows both passwords in clear text; unticking masks them
				// again.
				if (show_pw.isChecked()){
					pw.setTransformationMethod(null);
					pw_again.setTransformationMethod(null);
				}else{
					pw.setTransformationMethod(new PasswordTransformationMethod());
		    	    pw_again.setTransformationMethod(new PasswordTransformationMethod());
				}
			}
		});
	}	
	public void updateSearchTitle(){		
			// Reloads in search mode so the title shows the new result count.
			startQuery(true);
	}
	private void doShowHide(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Flips the stored show-hidden preference and mirrors it in mIsShowHide before reloading.
		boolean showHide = sp.getBoolean("pref_show_hide", false);
		sp.edit().putBoolean("pref_show_hide", !showHide).commit();
		mIsShowHide = !showHide;
		resetLoader();
	}
	
	// Adapter over the fragment's current cursor; getItem and getItemId return the position, so
	// file ids always come from the row ViewHolder.
	private class CustomAdapter extends BaseAdapter {
        private Context mContext;
  	    private LayoutInflater mInflater;
  	    private int mCount;

        public CustomAdapter(Context cxt) {
            mContext = cxt;
            mInflater = LayoutInflater.from(cxt);
        }
        
        public void setOptionMenuState(int OptionMenuState){
        	// Writes the fragment's menu state, not an adapter field, then redraws so check boxes
        	// appear or hide.
        	mOptionMenuState = OptionMenuState;
        	notifyDataSetChanged();
        }

        @Override
  	    public int getCount() {
  	    	// A missing cursor counts as an empty list.
  	    	if (null == mCursor) {
  	    		mCount = 0;
  	    	} else {
				mCount = mCursor.getCount();
				MyLog.d("VideoFragment","ImageAdapter cursor count = "+mCount);
  	    	}
  	    	return mCount; 	        
  	    }

        @Override
  	    public Object getItem(int pos) { return pos; }

        @Override
  	    public long getItemId(int pos) { return pos; }
       	  

		/**
		 * Collects every row id, then moves the cursor back to where it was, so a cursor left on
		 * row 3 returns to row 3; rows whose id read fails are logged and skipped.
		 */
		public ArrayList<Long> getAllItemId() {
			ArrayList<Long> ids = new ArrayList<Long>();
			if (mCursor !=null) {
				int iCurPostion = mCursor.getPosition();
				int iColumnIndex = mCursor.getColumnIndex(m_strQuery_ID);
			    if(mCursor.moveToFirst())
				{
					while(!mCursor.isAfterLast()) {
						try {
							ids.add(mCursor.getLong(iColumnIndex));	
						} catch (IllegalStateException e){
							Log.w("VideoFragment", "Custom Adapter IllegalStateException" + e);
						}
						mCursor.moveToNext();
					}
					mCursor.moveToPosition(iCurPostion);
				}
			}
			
			return ids;
		}

		/**
		 * The previous cursor is closed when a different one arrives; passing the same cursor does
		 * nothing, and null invalidates the views.
		 */
		public void changeCursor(Cursor cursor) {
			if (cursor != mCursor) {		
				if (mCursor != null)
					mCursor.close();
				mCursor = cursor;

				if (mCursor != null) {					
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		}
		
		private void setDefaultImage(ImageView v) {
			// Placeholder icon for grid mode 1, a different one for list mode.
			v.setImageResource(mViewMode == 1 ? 
					R.drawable.ic_type_video : R.drawable.ic_type_video_l);
		}
		
		@Override
		public View getView(int position, View convertView,ViewGroup parent) {
			// a pending database change cancels the current selection
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
			// Reading the flag also clears it, so one database change cancels the selection once.
			boolean selectFileIdChanged = sp.getBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false);
			if (selectFileIdChanged) {
				sp.edit().putBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false).commit();
				doCancel();
			}
			
			View view = null;
			if (mViewMode == 1) 
				view = getGridView(position, convertView, parent);
			else 
				view = getListView(position, convertView, parent);
			
			final ViewHolder holder = (ViewHolder)view.getTag();
			if (holder != null && !TextUtils.isEmpty(holder.strPath)) {
				Bitmap cacheBmp = null;
				// Cache keys include the file's modified time and length, so a changed local file
				// misses the cache.
				if (holder.type == StorageType.TYPE_LOCAL) {
					final File curFile = new File(holder.strPath);
					cacheBmp = mAP.getBitmapFromMemCache(holder.strPath,
							curFile.lastModified(), curFile.length());
					
				} else if (holder.type == StorageType.TYPE_CLOUD) {
					
					// Cloud, favorite and recent thumbnails are only looked up for fragment type
					// 2, keyed by the stored date and size.
					if (m_iFragmentType == 2) {
						cacheBmp = mAP.getBitmapFromMemCache(holder.strPath,
								Long.parseLong(holder.strDate),
								holder.size);
					}
					
				} else if (holder.type == StorageType.TYPE_FAVORITE || holder.type == StorageType.TYPE_RECENT) {
					if (m_iFragmentType == 2) {
						cacheBmp = mAP.getBitmapFromMemCache(holder.strPath,
								Long.parseLong(holder.strDate),
								holder.size);
					}
				}
				
				final boolean favoriteGridMode = (holder.type == StorageType.TYPE_FAVORITE || holder.type == StorageType.TYPE_RECENT) 
						&& mViewMode == 1;
				
				final boolean favoriteListMode = (holder.type == StorageType.TYPE_FAVORITE || holder.type == StorageType.TYPE_RECENT) 
						&& mViewMode == 0;
				
			// Local, cloud and favorite or recent grid rows show thumbnails; favorite or recent
			// list rows show the source icon instead.
			if (holder.type == StorageType.TYPE_LOCAL 
						|| holder.type == StorageType.TYPE_CLOUD 
						|| favoriteGridMode) {
					if (cacheBmp != null) {
						holder.image.setImageBitmap(cacheBmp);
						return view;
					} else {
						// A decode starts only while the list is idle; during a fling rows keep
						// the placeholder until the scroll listener decodes the visible rows.
						if (m_iMyViewState == 0) {
							setDefaultImage(holder.image);
							if (holder.type == StorageType.TYPE_LOCAL) {
								ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
								list.add(holder);

								// isNeedStop is false, so this one-row task is not cancelled by
								// newer scroll tasks, only by a page or scroll-state change.
								new DecodeBitmapThread(getActivity(), list, false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);								
							} else if (holder.type == StorageType.TYPE_CLOUD) {
								ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
								list.add(holder);
								new DecodeBitmapThread(getActivity(), list, false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);								
							} else if (favoriteGridMode) {
								ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
								list.add(holder);
								new DecodeBitmapThread(getActivity(), list, false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);								
							} 
						} else {
							setDefaultImage(holder.image);
						}
						return view;
					}
				} else if (favoriteListMode) {
					// Existing entries show their source volume or cloud account icon; missing
					// entries show the missing-file icon.
					if (holder.fIsExists == 1) {
						holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.filelist_item_text_color));
						// set source image
						SpinnerListItem getCurrentItem = Utils.getCurrentItem(holder.fType, holder.fName);
						if (getCurrentItem != null) {
							switch (getCurrentItem.type) {
								case TYPE_LOCAL:
									if (getCurrentItem.isRemovable)	{
										if (getCurrentItem.root != null) {
											if (getCurrentItem.root.toLowerCase().contains("usb"))
												holder.image.setImageResource(R.drawable.ic_volume_type_external_storage_usb);															
											else 
												holder.image.setImageResource(R.drawable.ic_volume_type_external_storage_sd);	
										} else {
											holder.image.setImageResource(R.drawable.ic_volume_type_internal_storage);	
										}
									} else {
										holder.image.setImageResource(R.drawable.ic_volume_type_internal_storage);	
									}
									break;
								case TYPE_CLOUD:
									Drawable drawable = getCurrentItem.getCloudAccountInfo().cloudNodeInfo.getIcon(getActivity());
									holder.image.setImageDrawable(drawable);
									break;
								default:
									holder.image.setImageResource(R.drawable.ic_type_no_exist);	
									break;
							}
						}
					} else {
						holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.filelist_item_text_color));
						holder.image.setImageResource(R.drawable.ic_type_no_exist);	
					}
				} 
			}
		
	        		
			return view;
		}
		
		private View getGridView(int position,View convertView,ViewGroup parent) {
			Cursor cursor = mCursor;	
			
			ViewHolder holder = null;
			if (convertView == null) {
				// Grid rows inflate once and keep their holder in the view tag for reuse; the play
				// icon is always visible on grid rows.
				convertView = mInflater.inflate(R.layout.grid_item_icon_text, null);	
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.icon);
				holder.check= (CheckBox) convertView.findViewById(R.id.check_icon);
				holder.title = (TextView) convertView.findViewById(R.id.name);

				holder.playIcon = (ImageView) convertView.findViewById(R.id.play_icon);
				holder.playIcon.setVisibility(View.VISIBLE);

				holder.iconVolumeG = (ImageView) convertView.findViewById(R.id.icon_volume_g);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Paint.FontMetrics fm = holder.title.getPaint().getFontMetrics();
			// With enlarged fonts the cell grows to 186 dp plus room for two text lines: a line
			// spanning 19.4 px rounds up to 20, plus 2, adds 44 px.
			int h = (int) Math.ceil(fm.descent - fm.top) + 2;
			if (getActivity() != null) {
				if (Utils.getFontScale(getActivity()) > 1.0f) {
					holder.linear = (LinearLayout) convertView.findViewById(R.id.grid_linear);
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
								Utils.dip2px(getActivity(), 186.0f) + h * 2);
					holder.linear.setLayoutParams(layoutParams);
				}
			}
           
			// Rows are bound only when a cursor exists; otherwise recycled views keep their
			// previous content.
			if (cursor != null) {
				if (mDataSourceType == StorageType.TYPE_LOCAL) {
					setLocalViewItem(holder, position, mCursor);
				} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
					setCloudViewItem(holder, position, mCursor);
				} else if (mDataSourceType == StorageType.TYPE_FAVORITE || mDataSourceType == StorageType.TYPE_RECENT) {
					setFavoriteViewItem(holder, position, mCursor);
				} 
			}
            return convertView;
		}
		
		private View getListView(int position,View convertView,ViewGroup parent) {
			Cursor cursor = mCursor;	
			
			ViewHolder holder = null;
			// List holders never assign iconVolumeG, so the binders skip the volume icon for list
			// rows.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_icon_text, parent,false);
				holder = new ViewHolder();
				holder.check= (CheckBox) convertView.findViewById(R.id.check_icon);
				holder.image = (ImageView) convertView.findViewById(R.id.icon);
				holder.title = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
           
			if (cursor != null) {
				if (mDataSourceType == StorageType.TYPE_LOCAL) {
					setLocalViewItem(holder, position, mCursor);
				} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
					setCloudViewItem(holder, position, mCursor);
				} else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
					setFavoriteViewItem(holder, position, mCursor);
				} else if (mDataSourceType == StorageType.TYPE_RECENT) {
					setFavoriteViewItem(holder, position, mCursor);
				} 
			}
           
            return convertView;
		}
		
		/**
		 * Binds a cloud row; a column name left empty falls back to the cloud table's default
		 * name.
		 */
		private void setCloudViewItem(final ViewHolder holder,int position,Cursor cursor) {			
			if (!cursor.moveToPosition(position))
				return;
			
			int displaynameid = cursor.getColumnIndex(TextUtils
					.isEmpty(m_strQuery_DISPLAY_NAME) ? "DisplayName"
					: m_strQuery_DISPLAY_NAME);
			int sizeid = cursor.getColumnIndex(TextUtils
					.isEmpty(m_strQuery_SIZE) ? "Size" : m_strQuery_SIZE);
			int mimetypeid = cursor.getColumnIndex(TextUtils
					.isEmpty(m_strQuery_MIME_TYPE) ? "MediaType"
					: m_strQuery_MIME_TYPE);
			int pathid = cursor.getColumnIndex(TextUtils
					.isEmpty(m_strQuery_DATA) ? "fullPath"
					: m_strQuery_DATA);
			int dateId = cursor.getColumnIndex(TextUtils
					.isEmpty(m_strQuery_MODIFY_DATE) ? "LastModified"
					: m_strQuery_MODIFY_DATE);
			int Rid = cursor.getColumnIndex(TextUtils
					.isEmpty(m_strQuery_ID) ? "_id"
					: m_strQuery_ID);
			holder.type = mDataSourceType;
			holder.fileID = cursor.getLong(Rid);
			holder.title.setText(cursor.getString(displaynameid));
			// generate the uri for viewholder
			holder.uri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
			holder.position = position;
			holder.mimeType = cursor.getString(mimetypeid);	
			holder.strPath = cursor.getString(pathid);
			holder.size = cursor.getLong(sizeid);
			holder.strDate = cursor.getString(dateId);
			holder.strName = cursor.getString(displaynameid);
			holder.mAppID = mAppID;
			
			// Check box visibility follows the menu state, and its checked state follows the
			// selection as in the other binders.
			if (mOptionMenuState == 1)
				holder.check.setVisibility(View.VISIBLE);
			else
				holder.check.setVisibility(View.INVISIBLE);
			
			if (bMultiSelectMode) {
				if(isContainInSelectedList(holder.fileID))
				{
					holder.check.setChecked(true);
					holder.image.setAlpha(0.4f);
				}
				else
				{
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
				public void onClick(View arg0) {
					CheckBox check = (CheckBox) arg0;
					assert ((check != null) && (check.getTag() != null));
					long fileId = (Long)check.getTag();
					
					if(isContainInSelectedList(fileId)) {
						removeSelectedItem(fileId);
						if (isSelectedListEmpty()) {
							if (TextUtils.isEmpty(strWhere)) {
								mOptionMenuState = 0;
							} else {
								mOptionMenuState = 2;
							}
							bMultiSelectMode = false;
    						Statistics.pageEnd(getActivity(), "file_select_view", 138);
							String curPageID = "file_list_video_view";
    						short fihcurpageid = 135;
    						if(curPageID != null){
	    						Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
	    					}
						}
					} else {
						// Checking the first item starts the selection-page statistics and
						// switches the menu to selection mode.
						add2SelectedList(fileId);
						if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
							mIsSelectAll = true;
						}
						if (mOptionMenuState != 1) {
							String curPageID = "file_list_video_view";
    						short fihcurpageid = 135;
    						if(curPageID != null){
	    						Statistics.pageEnd(getActivity(), curPageID, fihcurpageid);
	    					}
    						Statistics.pageStatistics(getActivity(), "file_select_view", 138);
						}
						mOptionMenuState = 1;
						bMultiSelectMode = true;
					}

					ViewHolder currectHolder = new ViewHolder();
					currectHolder.type = mDataSourceType;
					Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
					currectHolder = getHolderFromUri(currectHolder, currentUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
					if (isContainInSelectedViewHolderList(currectHolder)) {
						removeSelectedViewHolderItem(currectHolder);
					} else {
						add2SelectedViewHolderList(currectHolder);
						if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
							mIsSelectAll = true;
						}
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

			
			holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.filelist_item_text_color));
		}

		/**
		 * Reads only the four columns the local query projects: id, display name, MIME type and
		 * data path.
		 */
		private void setLocalViewItem(final ViewHolder holder, int position,
				Cursor cursor) {
			if (cursor.moveToPosition(position)) {
				int idIdx = cursor.getColumnIndex(m_strQuery_ID);
				int displayIdx = cursor.getColumnIndex(m_strQuery_DISPLAY_NAME);
				final String displayname = cursor.getString(displayIdx);
				holder.type = StorageType.TYPE_LOCAL;
				holder.title.setText(displayname);
				// The local uri is the MediaStore video URI plus the row id, which the VIEW intent
				// in viewItem opens.
				holder.uri = Uri.withAppendedPath(m_uriQuery_URI,
						Long.toString(cursor.getLong(idIdx)));

				holder.position = position;
				holder.fileID = cursor.getLong(cursor
						.getColumnIndex(m_strQuery_ID));
				holder.mimeType = cursor.getString(cursor
						.getColumnIndex(m_strQuery_MIME_TYPE));
				holder.strPath = cursor.getString(cursor
						.getColumnIndex(m_strQuery_DATA));

				if (bMultiSelectMode) {
					if (isContainInSelectedList(holder.fileID)) {
						holder.check.setChecked(true);
						holder.image.setAlpha(0.4f);
					} else {
						holder.check.setChecked(false);
						holder.image.setAlpha(1f);
					}
				} else {
					holder.check.setChecked(false);
					holder.image.setAlpha(1f);
				}
				// 1 = multi-select option menu state
				if (mOptionMenuState == 1) {
					holder.check.setVisibility(View.VISIBLE);
				} else {
					holder.check.setVisibility(View.INVISIBLE);
				}

				holder.check.setTag(holder.fileID);
				holder.check.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						CheckBox check = (CheckBox) v;
						assert (null != check && null != check.getTag());
						long fileId = ((Long) check.getTag()).longValue();
						String curPageID;
						short fihcurpageid;

						if (isContainInSelectedList(fileId)) {
							removeSelectedItem(fileId);
							if (isSelectedListEmpty()) {
								if (TextUtils.isEmpty(strWhere)) {
									mOptionMenuState = 0;
								} else {
									mOptionMenuState = 2;
								}
								bMultiSelectMode = false;

								Statistics.pageEnd(getActivity(),
										"file_select_view",
										(short) 138);
								curPageID = "file_list_video_view";
								fihcurpageid = 135;
								if (curPageID != null) {
									Statistics.pageStatistics(getActivity(),
											curPageID, fihcurpageid);
								}
							}
						} else {
							add2SelectedList(fileId);
							if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
								mIsSelectAll = true;
							}
							if(mOptionMenuState != 1) {
								curPageID = "file_list_video_view";
								fihcurpageid = 135;
								if (curPageID != null) {
									Statistics.pageEnd(getActivity(),
											curPageID,
											fihcurpageid);
								}
								Statistics.pageStatistics(getActivity(),
										"file_select_view",
										(short) 138);
							}
							mOptionMenuState = 1;
							bMultiSelectMode = true;
						}
						ViewHolder currectHolder = new ViewHolder();
						currectHolder.type = mDataSourceType;
						Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI,
								Long.toString(holder.fileID));

						currectHolder = getHolderFromUri(currectHolder,
								currentUri, m_iFragmentType, SpinnerList
										.getCurrentSpinnerItem());

						if (isContainInSelectedViewHolderList(currectHolder)) {
							removeSelectedViewHolderItem(currectHolder);
						} else {
							add2SelectedViewHolderList(currectHolder);
							if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
								mIsSelectAll = true;
							}
						}
						
						mActivity.invalidateOptionsMenu();
						mAdapter.notifyDataSetChanged();
						onItemSelectedChange();
						changeMenuState();
					}
				});
				if (holder.iconVolumeG != null){
					holder.iconVolumeG.setVisibility(View.GONE);
				}
				holder.title.setTextColor(ContextCompat.getColor(getActivity(),
						R.color.filelist_item_text_color));

			}

		}
    }

	// Background decoder for the given holders: each bitmap found is stored by index and published
	// so the matching row updates on the UI thread.
	private class DecodeBitmapThread extends AsyncTask<Void, Integer, Void> {
		private Context mContext;
		private ArrayList<ViewHolder> mHolderList;
		private Bitmap[] mBitmap;
		private FileManagerApp mAP;
		private int mCurFragmentIndex;
		private boolean mIsNeedStop;
		private long myTaskID;

		/**
		 * Stoppable tasks take the next global id: if task A gets 4 and a later scroll task gets
		 * 5, A sees 5 and stops at its next item.
		 */
		public DecodeBitmapThread(Activity activity,
				ArrayList<ViewHolder> holders, boolean isNeedStop) {
			// Keeps the application context and application object, not the activity, for the
			// task's lifetime.
			mContext = activity.getApplicationContext();
			mHolderList = holders;
			mAP = (FileManagerApp) activity.getApplication();
			mBitmap = new Bitmap[mHolderList.size()];
			// Remembers the page the task started on so it can stop when the user switches pages.
			mCurFragmentIndex = FileManagerMain.getCurPageIndex();
			mIsNeedStop = isNeedStop;
			if (mIsNeedStop) {
				myTaskID = mGlobalTaskID + 1;
				mGlobalTaskID = myTaskID;
			}
		}

		@Override
		protected Void doInBackground(Void... src) {
			for (int i = 0; i < mHolderList.size(); i++) {

				String currentpath = (mHolderList.get(i)).strPath;

				// Stop when the page changed, the view state changed or a newer task took over
				if (FileManagerMain.getCurPageIndex() != mCurFragmentIndex
						|| m_iMyViewState != 0 || (mIsNeedStop && mGlobalTaskID != myTaskID))
					break;

				ViewHolder holder = mHolderList.get(i);
				Bitmap bitmap = null;
				File tmpFile = null;
				if (holder.strPath != null) {
					// Local rows and favorite or recent rows that point at local files are decoded
					// from the file, skipping files that no longer exist, and new thumbnails are
					// added to the cache.
					if (holder.type == StorageType.TYPE_LOCAL
							|| FavoriteUtils.isLocalInFavorite(holder)
							|| RecentUtils.isLocalInRecent(holder)) {
						tmpFile = new File(holder.strPath);
						if (tmpFile.exists() == false)
							continue;
						bitmap = mAP.getBitmapFromCache(holder.strPath,
								tmpFile.lastModified(), tmpFile.length());
						if (bitmap == null) {
							bitmap = Utils.myCreateVideoThumbnial(holder.strPath);
							if (bitmap != null) {
								mAP.AddBitmap2Cache(holder.strPath, bitmap,
										tmpFile.lastModified(),
										tmpFile.length());
							}
						}
					} else if ((holder.type == StorageType.TYPE_CLOUD)
							|| FavoriteUtils.isCloudInFavorite(holder)
							|| RecentUtils.isCloudInRecent(holder)) {
						// Cloud thumbnails are never decoded here: a cache miss asks the activity
						// to fetch one, using fID for favorite and recent rows and fileID
						// otherwise, and nothing is published for that row.
						bitmap = mAP.getBitmapFromCache(holder.strPath,
								Long.parseLong(holder.strDate), holder.size);
						if (bitmap == null) {
							FileManagerMain activity = ((FileManagerMain) getActivity());
							if (activity != null) {
								if (holder.type == StorageType.TYPE_FAVORITE) {
									activity.reqThumbnailFromCloud(
											holder.mAppID,
											holder.fID,
											holder.strPath);
								} else if (holder.type == StorageType.TYPE_RECENT) {
									activity.reqThumbnailFromCloud(
											holder.mAppID,
											holder.fID,
											holder.strPath);
								} else {
									activity.reqThumbnailFromCloud(
											holder.mAppID,
											holder.fileID,
											holder.strPath);
								}
							}
						}
					}

					if (null != bitmap) {
						// rebind view
						if (currentpath.equals(holder.strPath)) {
							mBitmap[i] = bitmap;
							publishProgress(i);

						}
					}
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			// rebind view
			if (mBitmap[values[0]] != null) {
				View view = getMyView().findViewWithTag(mHolderList.get(values[0]));
				if(view != null)mHolderList.get(values[0]).image.setImageBitmap(mBitmap[values[0]]);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Drops the bitmap and holder references once the task ends.
			mBitmap = null;
			mHolderList = null;
		}
	}

	// Loads cloud rows on a background thread and hands the cursor to the adapter on the main
	// thread.
	class LoadCloudDataTask extends AsyncTask<String, Void, Cursor> {
		private final static String TAG = "LoadCloudDataTask";
		private boolean isSearch = false;

		public LoadCloudDataTask() {
		}

		public void setSearch(boolean isSearch) {
			this.isSearch = isSearch;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Cursor doInBackground(String... params) {
			Log.w("filetrace", "LoadCloudDataTask->doInBackground");

			Cursor cursor = null;

			// The source may have changed to local before the task ran, in which case no query is
			// made.
			if (mDataSourceType != StorageType.TYPE_LOCAL && getActivity() != null) {

				String[] projection = new String[] { m_strQuery_ID, m_strQuery_DATA,
						m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE, m_strQuery_SIZE,
						m_strQuery_MODIFY_DATE };

				// video filter
				int filter_type = 2;

				// The query is filtered by strWhere and ordered by strOrder using the current
				// column names.
				cursor = CloudClient.ListMimeTypeFilterfromDBCursor(getActivity(),
						m_uriQuery_URI, filter_type, strWhere, strOrder,
						projection, m_strQuery_MIME_TYPE, m_strQuery_DISPLAY_NAME);
			}

			return cursor;
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			Log.w("filetrace", "LoadCloudDataTask->onPostExecute");
			// If the source became local or the fragment detached meanwhile, the cursor is closed
			// instead of shown.
			if (mDataSourceType != StorageType.TYPE_LOCAL && getActivity() != null) {
				CustomAdapter adapter = mAdapter;
				adapter.changeCursor(cursor);
				// The search flag is cleared after one use, so later loads by this task do not
				// reformat the title.
				if (isSearch) {
					((FileManagerMain)mActivity).formatSearchTitle(mAdapter.getCount(),strQuery);
					isSearch = false;
				}
				if (myPrgBar != null) {
					myPrgBar.setVisibility(View.INVISIBLE);
				}
			} else if (cursor != null) {
				cursor.close();
			}
		}
	}

	// Delivers local, favorite and recent query results to the adapter; completion runs on the
	// thread that created the handler, the main thread here.
	private final class QueryHandler extends AsyncQueryHandler {
		private boolean isSearch = false;

		public QueryHandler(Context context) {
			super(context.getContentResolver());
		}

		public void setSearch(boolean isSearch) {
			this.isSearch = isSearch;
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// A result arriving after detach is closed and ignored.
			if (getActivity() == null) {
				if (cursor != null)
					cursor.close();
				return;
			}
			int iCurCount = 0;
			if (myPrgBar != null) {
				myPrgBar.setVisibility(View.INVISIBLE);
			}

			if (null != cursor) {
				iCurCount = cursor.getCount();
				MyLog.d("VideoFragment", "onQueryComplete count = " + iCurCount);
			}
			if (isAdded()) {
				CustomAdapter adapter = mAdapter;
				adapter.changeCursor(cursor);

				// A search result updates the title with the count; otherwise, if the activity is
				// in select-all, every row of the new result is selected again.
				if (isSearch) {
					((FileManagerMain)mActivity).formatSearchTitle(mAdapter.getCount(),strQuery);
					isSearch = false;
				}else if  (((FileManagerMain) getActivity()).mIsSelectAll) {

					selectAll();
				}

			} else if (cursor != null) {
				cursor.close();
			}
			// When the row count changes, for example from 10 to 8, the new count is stored and
			// the check-item task is queued if anything is selected.
			if (m_iMyItemsCount != iCurCount) {
				m_iMyItemsCount = iCurCount;
				postHandlerCheckItemTask();
			}
		}
	}
}
