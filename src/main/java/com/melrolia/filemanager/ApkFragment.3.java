package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import com.melrolia.cloudclient.CloudStoreInfo;
import com.melrolia.filemanager.contentobserver.MediaContentObserver;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.myfavorite.FavoriteClient;
import com.melrolia.filemanager.provider.ApksProvider;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.provider.RecentDBUtil;
import com.melrolia.filemanager.recent.RecentClient;
import com.melrolia.log.MyLog;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class ApkFragment extends CustomFragment {

    private QueryHandler mQueryHandler;
    private CustomAdapter mAdapter;

    private String m_strQuery_PATH;

    private int m_iSortType = 2;// 0: order by name,1: order by size,2: order by last modify date,3: order by type
    private String m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";

    private String strOrder = "";

    private String mAppID = "";

    // ///////////////////////////////////////////////////////////////////////////////////////
    // ///// Lifecycle callback

    @Override
    public void onStart() {
        MyLog.d("ApkFragment", "onStart");
        super.onStart();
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
        String startdate   = extras.getString("startdate");
        String enddate     = extras.getString("enddate");
        long   startsize   = extras.getLong("startsize", -1);
        long   endsize     = extras.getLong("endsize",   -1);
        
        if(!TextUtils.isEmpty(strQuery)) {
            final String MODIFY_DATE = m_strQuery_MODIFY_DATE;
            final String SIZE  = m_strQuery_SIZE;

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
        resetLoader(true);

        mOptionMenuState = 2;
        this.getActivity().invalidateOptionsMenu();

        mAdapter.notifyDataSetChanged();
    }

    private void resetLoader() {
        startQuery();
    }

    private void resetLoader(boolean isSearch) {
        startQuery(isSearch);
    }

    private void initCustContentObserver() {
        if (mCustomContentObserver == null || mActivity == null) {
            return;
        }
        mActivity.getContentResolver().unregisterContentObserver(mCustomContentObserver);
        mActivity.getContentResolver().registerContentObserver(m_uriQuery_URI, true,
                mCustomContentObserver);
    }

    private void initCustValues(int iCurSpinnerPos) {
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

            QUERY_TOKEN = 37;
        } else if (spinnerItem.type == StorageType.TYPE_CLOUD) {
            m_strQuery_ID = "_id";
            m_strQuery_DATA = "_data";
            m_strQuery_DISPLAY_NAME = "_display_name";
            m_strQuery_MIME_TYPE = "mime_type";
            m_strQuery_SIZE = "_size";
            m_strQuery_MODIFY_DATE = "date_modified";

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
        m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey, 2);// defaults to
        // order by last
        // modified date
        mViewMode = mSharedPFS.getInt(m_strViewModeKey, 1);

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
    private void startQuery() {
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
            mQueryHandler.startQuery(QUERY_TOKEN, null, m_uriQuery_URI, new String[] {
                    m_strQuery_ID, m_strQuery_DISPLAY_NAME, m_strQuery_PATH
            }, strWhere + strStorageSrc, null,
                    strOrder);
        } else if (mDataSourceType == StorageType.TYPE_CLOUD) {
            new LoadCloudDataTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
            doFavoriteShowHideQuery(getActivity());
            mQueryHandler.cancelOperation(QUERY_TOKEN_FAVORITE);
            
            String strfavorite = FavoriteClient.favoriteWhere(4, strWhere);
            mQueryHandler.startQuery(QUERY_TOKEN_FAVORITE, null, m_uriQuery_URI, mQueryColumns,
                    strWhere + strfavorite + strShowHide, null,
                    strOrder);
        } else if (mDataSourceType == StorageType.TYPE_RECENT) {
            strOrder = "open_time DESC";
            doRecentShowHideQuery(getActivity());
            mQueryHandler.cancelOperation(QUERY_TOKEN_RECENT);
            String strrecent = RecentClient.RecentWhere(4, strWhere);
            mQueryHandler.startQuery(QUERY_TOKEN_RECENT, null, m_uriQuery_URI, mQueryColumns,
                    strWhere + strrecent + strShowHide, null,
                    strOrder);
        }
    }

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

    private void postHandlerCheckItemTask() {
        if (!isSelectedListEmpty()) {
            mUpdateContentHandler.postDelayed(checkItemRunnable, 200L);
        }

    }
}
