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

@SuppressLint({ "HandlerLeak", "NewApi" })
public class VideoFragment extends CustomFragment {
    private static final String TAG = "VideoFragment";
    private static final boolean DEBUG = true;
    private short fihpageid;
    private CustomAdapter mAdapter;
    private QueryHandler mQueryHandler;
    private ProgressBar myPrgBar;
    private File mContextFile = new File("");

    private int m_iSortType = 2;
    private String m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";

    private String strQuery;

    private static final int REQUEST_CODE_RINGTONE_PICK_CONTACT = 0;

    private String strOrder = "";

    private ViewHolder mCurHolder = null;
    private String mAppID = "";
    private long mOldTime = 0;
    private View mOldView = null;
    private CopyState mCopyState = CopyState.NORMAL;

    private Toast mNoPermissionToast = null;

    @SuppressLint("HandlerLeak")
    private Handler mCustomObserverHandler = new Handler() {
        public void handleMessage(Message msg) {
            FileManagerMain fileManager = (FileManagerMain) getActivity();
            if (fileManager == null || !fileManager.isFragmentTopView(VideoFragment.this)) {
                return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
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
            Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType],
                    fiheventid);
        }
    };

    private Handler mUpdateContentHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 0:
                ScoringMech.finishTask(0, 1);
                if (msg.obj != null) {
                    FileListFragment.mNewFileName = msg.obj.toString();
                }
                if (mCopyState == CopyState.COPY || mCopyState == CopyState.MOVE) {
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

            case 16:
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
                break;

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

            case 4098:
                if (mDataSourceType == StorageType.TYPE_RECENT) {
                    Utils.setSpinnerRecentItem();
                }
                doCancel();
                break;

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

            case 4102:
                if (getActivity() != null) {
                    startQuery();
                }
                break;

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

            case 8728:
                try {
                    showPasteModeDialog();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "showPasteModeDialog ERRO=" + e.toString());
                }
                break;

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
            case 8708:
                Toast.makeText(mActivity, R.string.fih_file_browser_move_success, Toast.LENGTH_SHORT).show();
                break;

            case 8707:
                Toast.makeText(mActivity, R.string.fih_file_browser_move_fail, Toast.LENGTH_SHORT).show();
                break;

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

            case 8709:
                Toast.makeText(mActivity, R.string.fih_file_browser_copy_upload, Toast.LENGTH_LONG).show();
                doCancel();
                break;

            case 8192:
                doSignOut();
                break;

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

    private BroadcastReceiver mSDcardMonitor = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            startQuery();
        }
    };

    private BroadcastReceiver mDataSourceMonitor = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (null == getActivity()) {
                MyLog.e(TAG, "CustFragment has been destroyed when received DataSource Broadcast!!");
                return;
            }

            Bundle extras = intent.getExtras();
            int spinnerPos;
            if (extras != null) {
                spinnerPos = extras.getInt("SPINNERLIST_CUR_POSITION");
                if (spinnerPos < 0 || spinnerPos >= SpinnerList.getCount()) {
                    spinnerPos = SpinnerList.getCurrentSelection();
                }
            } else {
                spinnerPos = SpinnerList.getCurrentSelection();
            }

            final int iCurSpinnerPos = spinnerPos;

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

    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
            ViewHolder holder = (ViewHolder) view.getTag();

            if (bMultiSelectMode) {
                if (isContainInSelectedList(holder.fileID)) {
                    removeSelectedItem(holder.fileID);
                    mIsSelectAll = false;
                    if (isSelectedListEmpty()) {
                        mOptionMenuState = 0;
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

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            m_iMyViewState = scrollState;

            switch (scrollState) {
            case 0: {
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

                for (int i = iMax; i >= iMin; i--) {
                    View item = myView.getChildAt(iMax - i);
                    ViewHolder holder = (ViewHolder) item.getTag();
                    if (holder != null) {
                        holderList.add(holder);
                    }
                }

                if (holderList.size() > 0) {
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

    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long arg3) {
            bMultiSelectMode = true;
            mOptionMenuState = 1;
            ViewHolder holder = (ViewHolder) view.getTag();
            if (mCheckedItems != null && mCheckedItems.size() == 0) {
                mCurHolder = holder; // save current viewholder
            }

            if (bMultiSelectMode) {
                if (isContainInSelectedList(holder.fileID)) {
                    removeSelectedItem(holder.fileID);
                    if (isSelectedListEmpty()) {
                        mOptionMenuState = 0;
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
                mAdapter.setOptionMenuState(mOptionMenuState);
                onItemSelectedChange();
                changeMenuState();
            }
            return true;
        }
    };

}
