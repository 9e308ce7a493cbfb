/*
 * Shows audio entries in a list and keeps that list in step with outside events through three
 * message handlers, two broadcast receivers, a click listener and a scroll listener. Change
 * notifications are merged into one delayed reload. Sort messages set the sort type and log a
 * statistics event. Update messages finish copy, move, delete and similar operations by leaving
 * multi-select mode, clearing the selection, redrawing the rows and, when no filter is active,
 * querying again. All of these read and write state inherited from CustomFragment, such as
 * bMultiSelectMode, the selection lists, mOptionMenuState, strWhere and mDataSourceType.
 */
package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.melrolia.ScoringMech.ScoringMech;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.util.ArrayList;

// Fragment that lists audio files and reacts to sorting, selection, content and data source changes.
@SuppressLint({"HandlerLeak", "NewApi"})
public class AudioFragment extends CustomFragment {
    private final static String TAG = "AudioFragment";
    private final static boolean DEBUG = true;
    private static final int REQUEST_CODE_RINGTONE_PICK_CONTACT = 0;
    private File mContextFile = new File("");
    // Starts at 2, the same value that mSortHandler pairs with the date sorting event.
    private int m_iSortType = 2;
    private String m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";

    // When the selection list is empty, this holder is the single item that message 4099 deletes.
    private CustomFragment.ViewHolder mCurHolder = null;
    private String mAppID = "";

    // mOldTime and mOldView hold the time and view of the last tap, which the click listener uses
    // to drop repeated taps.
    private long mOldTime = 0;
    private View mOldView = null;
    private short fihpageid;

    private CustomAdapter mAdapter;
    private QueryHandler mQueryHandler;
    private String m_strQuery_ALBUM_ID;

    // Message 0 goes on to open the paste directory only when this is COPY or MOVE.
    private CopyState mCopyState = CopyState.NORMAL;

    private Toast mNoPermissionToast = null;
    // Acts on a message only while the fragment is attached and is the activity's top view, so a
    // fragment in the background never reloads.
    @SuppressLint("HandlerLeak")
    private Handler mCustomObserverHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The cast assumes the host activity is always a FileManagerMain.
            FileManagerMain fileManager = (FileManagerMain) getActivity();
            if (fileManager == null || !fileManager.isFragmentTopView(AudioFragment.this)) {
                return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
                case 8704:
                    // Coalesce bursts of change notifications into one reload
                    removeMessages(2201);
                    // Each 8704 cancels the pending 2201 and starts a new one-second wait, so
                    // notifications at 0, 300 and 800 ms lead to a single reload at about 1800 ms.
                    sendEmptyMessageDelayed(2201, 1000L);
                    break;

                // The top-view check runs again when 2201 arrives, so the reload is dropped if the
                // fragment stopped being the top view during the wait.
                case 2201:
                    if (getActivity() != null) {
                        resetLoader();
                    }
                    break;

                default:
                    break;
            }
        }
    };
    // msg.what is the sort type. It is applied before the statistics event is built, and type 0 to
    // 3 each choose their own event name and id.
    private Handler mSortHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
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
                // For any other value, EventID and fiheventid keep what they last held, and the
                // call below reports those.
                default:
                    break;
            }
            // The page type sent with the event is looked up by m_iFragmentType in
            // Statistics.fihPageType.
            Statistics.eventStatistics(getActivity(), EventID,
                    Statistics.fihPageType[m_iFragmentType], fiheventid);
        }
    };
    // Runs the UI follow-up once a file operation or query step finishes. Most cases reset the
    // selection and then either query again or set the menu state to 2 when strWhere holds a
    // filter.
    private Handler mUpdateContentHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: {
                    // The paste task is marked finished before the copy-state check, so it is
                    // recorded even when no directory is opened.
                    ScoringMech.finishTask(0, 1);
                    if (msg.obj != null) {
                        FileListFragment.mNewFileName = msg.obj.toString();
                    }
                    if (mCopyState != CopyState.COPY && mCopyState != CopyState.MOVE) {
                        break;
                    }
                    String appid = mPasteIntent.getStringExtra("FETCH_FOLDER_APPID_KEY");
                    // When the intent has no spinner position, position 0 is used.
                    int pos = mPasteIntent.getIntExtra("FETCH_FOLDER_SPINNER_POSITION", 0);
                    if (getActivity() != null) {
                        ((FileManagerMain) getActivity()).setCurrentSpinner(pos);
                        ((FileManagerMain) getActivity()).openPasteDirectory(mPasteFromSpinner,
                                mPasteIntent, mCopyState, appid);
                    }
                    break;
                }
                case 1:
                    startQuery();
                    break;
                case 7:
                    doCancel();
                    break;
                case 16:
                    bMultiSelectMode = false;
                    clearSelectedList();
                    mAdapter.notifyDataSetChanged();
                    // Only a non-null, empty filter counts as the full list and triggers a fresh
                    // query. A null strWhere goes to menu state 2 here, but cases 4097 and 8718
                    // use TextUtils.isEmpty alone, so there a null filter also queries again.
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
                // Ends an operation fully: it refreshes the recent-items spinner for the recent
                // source, leaves multi-select mode, closes the wait dialog, queries again or keeps
                // the filter state, then cancels and marks the task finished.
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
                // Only refreshes the recent spinner item and cancels. The selection and the list
                // are left as they are.
                case 4098:
                    if (mDataSourceType == StorageType.TYPE_RECENT) {
                        Utils.setSpinnerRecentItem();
                    }
                    if (mDataSourceType == StorageType.TYPE_RECENT) {
                        Utils.setSpinnerRecentItem();
                    }
                    doCancel();
                    break;
                // Deletes from the cloud either the single item in mCurHolder, when nothing is
                // selected, or the whole selection. For the recent source, the recent ID list is
                // used instead of the selected list.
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
                // Clears the selection and redraws the rows without a new query, so the rows show
                // the data already loaded.
                case 4100:
                    if (mDataSourceType == StorageType.TYPE_RECENT) {
                        Utils.setSpinnerRecentItem();
                    }
                    if (mDataSourceType == StorageType.TYPE_RECENT) {
                        Utils.setSpinnerRecentItem();
                    }
                    bMultiSelectMode = false;
                    clearSelectedList();
                    doCancel();
                    mAdapter.notifyDataSetChanged();
                    if (strWhere != null && TextUtils.isEmpty(strWhere)) {
                        mOptionMenuState = 0;
                    } else {
                        mOptionMenuState = 2;
                    }
                    break;
                // Queries again only while attached, because startQuery may need the activity.
                case 4102:
                    if (getActivity() != null) {
                        startQuery();
                    }
                    break;
                // Resets the selection and menu state only. No query, dialog dismissal or task
                // completion happens here.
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
                // Same as case 16, but also marks the paste task finished after the reset.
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
                // Same as case 4104, with doCancel run before the task is marked finished.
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
                case 8192:
                    doSignOut();
                    break;
                // arg1 carries a storage id. Only id 5 acts, by calling selectPath(32, 3), and
                // every other id is ignored.
                case 8448: {
                    int storageId = msg.arg1;
                    switch (storageId) {
                        case 5:
                            selectPath(32, 3);
                            break;
                    }
                }
                break;
                case 8707:
                    // A duration of 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(mActivity, R.string.fih_file_browser_move_fail, 0).show();
                    break;
                case 8708:
                    Toast.makeText(mActivity, R.string.fih_file_browser_move_success, 0).show();
                    break;
                case 8709:
                    // A duration of 1 is Toast.LENGTH_LONG, so this message stays on screen longer
                    // than the move results.
                    Toast.makeText(mActivity, R.string.fih_file_browser_copy_upload, 1).show();
                    doCancel();
                    break;
                // Like 4097 but without the recent-spinner refresh, and the new query also
                // requires the fragment to be attached.
                case 8718:
                    bMultiSelectMode = false;
                    clearSelectedList();
                    mAdapter.notifyDataSetChanged();
                    dissmissWaitDialog();
                    if (TextUtils.isEmpty(strWhere)) {
                        mOptionMenuState = 0;
                        if (getActivity() != null) {
                            startQuery();
                        }
                    } else {
                        mOptionMenuState = 2;
                    }
                    onItemSelectedChange();
                    doCancel();
                    ScoringMech.finishTask(0, 1);
                    break;
                // If showing the dialog throws IllegalStateException, the error is logged and not
                // rethrown, so the handler keeps running.
                case 8728:
                    try {
                        showPasteModeDialog();
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "showPasteModeDialog ERRO=" + e.toString());
                    }
                    break;
                case 8736:
                    showToast(R.string.fih_file_compress_file_exsit_txt, Toast.LENGTH_SHORT);
                    break;
                default:
                    break;
            }
        }

    };

    // Queries again on every broadcast it receives, without checking the intent's contents or
    // whether the fragment is attached.
    private BroadcastReceiver mSDcardMonitor = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            startQuery();
        }
    };
    // Moves the fragment to a new data source, chosen by the spinner position carried in the
    // broadcast.
    private BroadcastReceiver mDataSourceMonitor = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null) {
                MyLog.e(TAG, "CustFragment has been destroyed when received DataSource Broadcast!!");
                return;
            }

            int spinnerPos;
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                // Bundle.getInt returns 0 when the key is missing, so a broadcast without a
                // position selects the first spinner entry.
                spinnerPos = bundle.getInt("SPINNERLIST_CUR_POSITION");
                // An out-of-range position falls back to the current selection. For example, with
                // 4 entries, position 7 or -1 uses SpinnerList.getCurrentSelection().
                if (spinnerPos < 0 || spinnerPos >= SpinnerList.getCount()) {
                    spinnerPos = SpinnerList.getCurrentSelection();
                }
            } else {
                spinnerPos = SpinnerList.getCurrentSelection();
            }
            final int nSpinnerPos = spinnerPos;

            // The reset runs on the UI thread in this order: load values for the new source, clear
            // option status, drop the old cursor, query, then close the wait dialog and rebuild
            // the menu.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    initCustValues(nSpinnerPos);
                    clearOptionStatusStorageChanged();
                    clearCursorAdapter();
                    startQuery();
                    // The activity is checked again because it can detach between the broadcast
                    // and the moment this runnable runs.
                    if (getActivity() != null) {
                        ((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
                        getActivity().invalidateOptionsMenu();
                    }
                }
            });
        }
    };

    // In multi-select mode a tap toggles the item in both selection lists. Otherwise the tap opens
    // the item.
    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
            CustomFragment.ViewHolder holder = (CustomFragment.ViewHolder) view.getTag();
            if (bMultiSelectMode) {
                // Removing the last selected item leaves multi-select mode and sets the menu state
                // back to 0.
                if (isContainInSelectedList(holder.fileID)) {
                    removeSelectedItem(holder.fileID);
                    mIsSelectAll = false;
                    if (isSelectedListEmpty()) {
                        mOptionMenuState = 0;
                        bMultiSelectMode = false;
                    }
                } else {
                    add2SelectedList(holder.fileID);
                    // Select-all turns on when the checked count reaches the adapter count, for
                    // example when the tenth of 10 items is checked.
                    if (mCustView.getAdapter().getCount() == mCheckedItems.size()) {
                        mIsSelectAll = true;
                    }
                    mOptionMenuState = 1;
                    bMultiSelectMode = true;
                }
                CustomFragment.ViewHolder currectHolder = new CustomFragment.ViewHolder();
                currectHolder.type = mDataSourceType;
                // The second list stores a holder rebuilt from the query URI plus the file id, for
                // example id 42 becomes m_uriQuery_URI/42. Its entries therefore don't share the
                // row's tag object.
                Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI,
                        Long.toString(holder.fileID));
                currectHolder = getHolderFromUri(currectHolder, currentUri, m_iFragmentType,
                        SpinnerList.getCurrentSpinnerItem());
                if (isContainInSelectedViewHolderList(holder)) {
                    removeSelectedViewHolderItem(currectHolder);
                } else {
                    add2SelectedViewHolderList(currectHolder);
                    if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
                        mIsSelectAll = true;
                    }
                }
                // Both lists have changed by this point, so the menu, the rows and the
                // selection-dependent state are refreshed together.
                mActivity.invalidateOptionsMenu();
                mAdapter.notifyDataSetChanged();
                onItemSelectedChange();
                changeMenuState();
            } else {
                long currenttime = System.currentTimeMillis();
                // Ignore a repeated tap on the same item within 500 ms
                if (mOldView != null && view.equals(mOldView)) {
                    // The timestamp is updated even for a dropped tap. So taps at 1000, 1300 and
                    // 1700 ms on the same row open the item once, because each gap is under 500
                    // ms.
                    if (currenttime - mOldTime < 500) {
                        mOldView = view;
                        mOldTime = currenttime;
                        return;
                    } else {
                        mOldView = view;
                        mOldTime = currenttime;
                    }
                } else {
                    mOldView = view;
                    mOldTime = currenttime;
                }
                // Any failure while opening the item shows a toast saying no application is
                // available, rather than letting the exception reach the list.
                try {
                    viewItem(holder);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.fih_file_browser_application_not_available_txt, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }
    };

    // When scrolling stops, thumbnail decoding starts for the rows that are visible.
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The scroll state is kept for code elsewhere that reads m_iMyViewState.
            m_iMyViewState = scrollState;
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
                    // Decoding happens only for the local source in fragment type 3.
                    if (mDataSourceType == StorageType.TYPE_LOCAL
                            && m_iFragmentType == 3
                            && ((mDataSourceType != StorageType.TYPE_FAVORITE && mDataSourceType != StorageType.TYPE_RECENT) || mViewMode != 0)) {
                        AbsListView myView = getMyView();
                        int iFirst = view.getFirstVisiblePosition();
                        int iLast = view.getLastVisiblePosition();
                        // Stops if either visible position is negative or falls outside the view's
                        // item count.
                        if (iFirst < 0 || iLast < 0 || iFirst >= myView.getCount()
                                || iLast >= myView.getCount()) {
                            return;
                        }
                        int iMin = 0;
                        if (iFirst < iLast) {
                            iMin = iFirst;
                        } else {
                            iMin = iLast;
                        }

                        int iMax = 0;
                        if (iFirst < iLast) {
                            iMax = iLast;
                        } else {
                            iMax = iFirst;
                        }

                        // Decode thumbnails only for the rows now on screen
                        ArrayList<CustomFragment.ViewHolder> holderList = new ArrayList<CustomFragment.ViewHolder>();
                        // Child indices count from the first visible row. With rows 5 to 9
                        // visible, i runs from 9 down to 5 and reads children 0 to 4 in order.
                        for (int i = iMax; i >= iMin; i--) {
                            View item = myView.getChildAt(iMax - i);
                            CustomFragment.ViewHolder holder = (CustomFragment.ViewHolder) item
                                    .getTag();
                            if (holder != null) {
                                holderList.add(holder);
                            }
                        }

                        // The task runs only when at least one row had a holder. The serial
                        // executor makes decode tasks from successive scrolls run one after
                        // another.
                        if (holderList.size() > 0) {
                            new DecodeBitmapThread(
                                    getActivity(), holderList,
                                    true).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                                    (Void[]) null);
                        }

                    }
                }
                break;
                default:
                    break;
            }
        }
    };
    private ProgressBar myPrgBar;
    private String strQuery;
    private String strOrder = "";

}
