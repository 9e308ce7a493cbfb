package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import com.melrolia.cloudclient.CloudStoreInfo;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.myfavorite.FavoriteClient;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.provider.RecentDBUtil;
import com.melrolia.filemanager.recent.RecentClient;

/**
 * Lists image files from the storage source picked in the spinner: local media store, a cloud
 * account, favorites or recent files. initCustValues maps that source to a URI, column names,
 * query tokens and a sort order. startQuery and DoSearch then build a selection from those fields
 * and run it, either through mQueryHandler or through a background cloud task.
 */
@SuppressLint({ "HandlerLeak", "NewApi" })
public class PhotoFragment extends CustomFragment {

    private CustomAdapter mAdapter;
    // Runs the provider queries. Every start is preceded by cancelOperation on the same token, so
    // a newer query replaces a pending one instead of racing it.
    private QueryHandler mQueryHandler;

    // Sort codes: 0 name ascending, 1 size ascending, 2 modified date descending, 3 MIME type
    // ascending. The default of 2 matches the fallback used when reading preferences.
    private int m_iSortType = 2;
    private String m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";

    // ORDER BY clause for the queries. It is rebuilt from m_iSortType in initCustValues.
    private String strOrder = "";
    private String mAppID = "";

    private void resetLoader() {
        startQuery();
    }

    private void resetLoader(boolean isSearch) {
        startQuery(isSearch);
    }

    // Unregisters and then re-registers the observer so it watches only the current m_uriQuery_URI
    // and is never registered twice. The true flag also reports changes under descendant URIs.
    // Nothing happens if the observer or the activity is null.
    private void initCustContentObserver() {
        if (mCustomContentObserver != null && mActivity != null) {
            mActivity.getContentResolver().unregisterContentObserver(mCustomContentObserver);
            mActivity.getContentResolver().registerContentObserver(m_uriQuery_URI, true,
                    mCustomContentObserver);
        }
    }

    // Builds strWhere from the keyword and the optional date and size bounds, then runs a search
    // query and switches the menu to state 2. With an empty keyword strWhere is left untouched, so
    // the query re-runs with whatever filter it already held. extras must not be null.
    public void DoSearch(String keyword, Bundle extras) {
        String MODIFY_DATE = m_strQuery_MODIFY_DATE;
        String SIZE = m_strQuery_SIZE;

        String startdate = extras.getString("startdate");
        String enddate = extras.getString("enddate");
        // -1 marks an absent bound, so a size limit of -1 itself cannot be requested.
        long startsize = extras.getLong("startsize", -1);
        long endsize = extras.getLong("endsize", -1);

        if (!TextUtils.isEmpty(keyword)) {
            String dateS = startdate;
            String dateE = enddate;
            // the local media store keeps dates without the last three digits
            if(SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_LOCAL){
                if(!TextUtils.isEmpty(dateS)){
                    // For example, "12345678" becomes "12345".
                    dateS = dateS.substring(0,dateS.length()-3);
                }
                
                if(!TextUtils.isEmpty(dateE)){
                    dateE = dateE.substring(0,dateE.length()-3);
                }
            }
            // Only values that parse as a long reach the SQL text; anything else becomes null, and
            // that bound is dropped.
            dateS = toNumericLiteral(dateS);
            dateE = toNumericLiteral(dateE);
            // The % on both sides matches the keyword anywhere in the name. Backslash is declared
            // as the LIKE escape character, so a backslash-prefixed % or _ in the filtered keyword
            // matches literally.
            strWhere = m_strQuery_DISPLAY_NAME + " LIKE " + "'" +  "%"+ strQueryFilter(keyword) + "%" + "'" +" escape '\\'";
            if (!TextUtils.isEmpty(dateS)) {
                // Both date bounds are inclusive, and each appended condition brings its own " and
                // " connector.
                strWhere = strWhere + " and " + MODIFY_DATE + " >= " + dateS;
            }

            if (!TextUtils.isEmpty(dateE)) {
                strWhere = strWhere + " and " + MODIFY_DATE + " <= " + dateE;
            }

            if (startsize != -1) {
                strWhere = strWhere + " and " + SIZE + " >= " + startsize;
            }
            

            if (endsize != -1) {
                strWhere = strWhere + " and " + SIZE + " <= " + endsize;
            }
            
        }
        // The search query is started before the menu state changes and the menu is redrawn.
        resetLoader(true);
        mOptionMenuState = 2;
        getActivity().invalidateOptionsMenu();

        mAdapter.notifyDataSetChanged();
    }

    // Returns the trimmed value re-rendered as a long, or null when it is empty or not numeric.
    // For example, " 42 " gives "42" and "4x" gives null.
    private static String toNumericLiteral(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return String.valueOf(Long.parseLong(value.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // Must run before startQuery, which reads every field set here. It picks the column names and
    // URI for the item's storage type, loads the image sort and view-mode preferences, derives
    // strOrder and re-points the content observer.
    private void initCustValues(int iCurSpinnerPos) {
        SpinnerListItem tItem = SpinnerList.getSpinnerListItem(iCurSpinnerPos);
        mDataSourceType = tItem.type;
        mCurSpinnerListItem = tItem;
        if (tItem.type == StorageType.TYPE_LOCAL) {
            m_uriQuery_URI = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            m_strQuery_ID = android.provider.MediaStore.Images.Media._ID;
            m_strQuery_DISPLAY_NAME = android.provider.MediaStore.Images.Media.DISPLAY_NAME;
            m_strQuery_MIME_TYPE = android.provider.MediaStore.Images.Media.MIME_TYPE;
            m_strQuery_DATA = android.provider.MediaStore.Images.Media.DATA;
            m_strQuery_SIZE = android.provider.MediaStore.Images.Media.SIZE;
            m_strQuery_MODIFY_DATE = android.provider.MediaStore.Images.Media.DATE_MODIFIED;
            QUERY_TOKEN = 34;
        } else if (tItem.type == StorageType.TYPE_CLOUD) {
            m_strQuery_ID = "_id";
            m_strQuery_DATA = "_data";
            m_strQuery_DISPLAY_NAME = "_display_name";
            m_strQuery_MIME_TYPE = "mime_type";
            m_strQuery_SIZE = "_size";
            m_strQuery_MODIFY_DATE = "date_modified";
            // The cloud branch takes its URI from the account info of the selected item.
            m_uriQuery_URI = tItem.cloudAccountInfo.getFileUri();
            mAppID = tItem.appid;
        } else if (tItem.type == StorageType.TYPE_FAVORITE) {// myfavorite
            m_strQuery_ID = "_id";
            m_strQuery_DATA = "_data";
            m_strQuery_DISPLAY_NAME = "_display_name";
            m_strQuery_MIME_TYPE = "mime_type";
            m_strQuery_SIZE = "_size";
            m_strQuery_MODIFY_DATE = "date_modified";
            m_uriQuery_URI = FavoriteDBUtil.MyFavorite.CONTENT_URI;
            mAppID = tItem.appid;
            QUERY_TOKEN_FAVORITE = 39;
            m_Custom_Storage_Name = FavoriteDBUtil.MyFavorite.FAVORITE_NAME;
            m_Custom_Storage_Type = FavoriteDBUtil.MyFavorite.FAVORITE_TYPE;
            m_Custom_Storage_ID = "file_id";
            m_Custom_Storage_Format = "format";
            m_Custom_Storage_Title = "title";
            m_Custom_Storage_IsExists = "is_exists";
            // The projection for favorites adds the custom storage columns to the six standard
            // ones.
            mQueryColumns = new String[] { m_strQuery_ID, m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE,
                    m_strQuery_DATA, m_strQuery_SIZE, m_strQuery_MODIFY_DATE, m_Custom_Storage_Name,
                    m_Custom_Storage_Type, m_Custom_Storage_ID, m_Custom_Storage_Format, m_Custom_Storage_IsExists };
        } else if (tItem.type == StorageType.TYPE_RECENT) {// recent
            m_strQuery_ID = "_id";
            m_strQuery_DATA = "_data";
            m_strQuery_DISPLAY_NAME = "_display_name";
            m_strQuery_MIME_TYPE = "mime_type";
            m_strQuery_SIZE = "_size";
            m_strQuery_MODIFY_DATE = "date_modified";
            m_uriQuery_URI = RecentDBUtil.Recent.CONTENT_URI;
            mAppID = tItem.appid;
            QUERY_TOKEN_FAVORITE = 44;
            m_Custom_Storage_Name = RecentDBUtil.Recent.RECENT_NAME;
            m_Custom_Storage_Type = RecentDBUtil.Recent.RECENT_TYPE;
            m_Custom_Storage_ID = "file_id";
            m_Custom_Storage_Format = "format";
            m_Custom_Storage_Title = "title";
            m_Custom_Storage_IsExists = "is_exists";
            mQueryColumns = new String[] { m_strQuery_ID, m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE,
                    m_strQuery_DATA, m_strQuery_SIZE, m_strQuery_MODIFY_DATE, m_Custom_Storage_Name,
                    m_Custom_Storage_Type, m_Custom_Storage_ID, m_Custom_Storage_Format, m_Custom_Storage_IsExists };
        } else {// cloud
            m_strQuery_ID = "_id";
            m_strQuery_DATA = "fullPath";
            m_strQuery_DISPLAY_NAME = "DisplayName";
            m_strQuery_MIME_TYPE = "MediaType";
            m_strQuery_SIZE = "Size";
            m_strQuery_MODIFY_DATE = "LastModified";
            m_uriQuery_URI = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI;
            mAppID = SpinnerList.getCurrentSpinnerItem().appid;
        }
        // Both keys are fixed, so the image sort and view mode are shared across all storage
        // types.
        m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";
        m_strViewModeKey = "FRAGMENT_IMAGE_VIEWMODE_KEY";
        // Missing preferences fall back to sort 2 (modified date descending) and view mode 1.
        m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey, 2);
        mViewMode = mSharedPFS.getInt(m_strViewModeKey, 1);

        // The clause uses the column names just assigned. For example, sort 1 in the final else
        // branch yields "Size ASC".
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
        // Re-registers the observer on the URI chosen above.
        initCustContentObserver();
    }

    // Returns without querying when the spinner has since moved to a different storage type, so a
    // fragment set up for an old source does not query it. A running check-item task is cancelled
    // first, so it does not work against results about to be replaced.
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
            mQueryHandler.cancelOperation(QUERY_TOKEN);
            // Local results project only id, name, MIME type and data. The three selection parts
            // are joined by plain concatenation, so any separator between them must come from the
            // clause strings themselves.
            mQueryHandler.startQuery(QUERY_TOKEN, null,
                    m_uriQuery_URI,
                    new String[] { m_strQuery_ID, m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE, m_strQuery_DATA },
                    strWhere + strStorageSrc + strShowHide, null, strOrder);
        } else if (mDataSourceType == StorageType.TYPE_CLOUD) {
            // Cloud data loads on the serial executor, so overlapping requests run one after
            // another.
            new LoadCloudDataTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else if (mDataSourceType == StorageType.TYPE_FAVORITE) {// favorite
            doFavoriteShowHideQuery(getActivity());
            mQueryHandler.cancelOperation(QUERY_TOKEN_FAVORITE);
            // The favorites clause is built from strWhere and appended after it.
            String strfavorite = FavoriteClient.favoriteWhere(1, strWhere);
            mQueryHandler
                    .startQuery(QUERY_TOKEN_FAVORITE, null, m_uriQuery_URI, mQueryColumns, strWhere + strfavorite
                            + strShowHide, null, strOrder);
        } else if (mDataSourceType == StorageType.TYPE_RECENT) {// recent
            // Recent files always sort by open time. This also leaves strOrder at this value until
            // initCustValues rebuilds it.
            strOrder = "open_time DESC";
            doRecentShowHideQuery(getActivity());
            mQueryHandler.cancelOperation(QUERY_TOKEN_RECENT);
            String strRecent = RecentClient.RecentWhere(1, strWhere);
            mQueryHandler
                    .startQuery(QUERY_TOKEN_RECENT, null, m_uriQuery_URI, mQueryColumns, strWhere + strRecent
                            + strShowHide, null, strOrder);
        }
    }

    // Same flow as startQuery(), but it passes isSearch to the handler or the cloud task before
    // starting. The recent branch keeps the current strOrder.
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
            mQueryHandler.startQuery(QUERY_TOKEN, null,
                    m_uriQuery_URI,
                    new String[] { m_strQuery_ID, m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE, m_strQuery_DATA },
                    strWhere + strStorageSrc + strShowHide, null, strOrder);
        } else if (mDataSourceType == StorageType.TYPE_CLOUD) {
            LoadCloudDataTask loadCloudDataTask = new LoadCloudDataTask();
            loadCloudDataTask.setSearch(isSearch);
            loadCloudDataTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else if (mDataSourceType == StorageType.TYPE_FAVORITE) {// favorite
            doFavoriteShowHideQuery(getActivity());
            mQueryHandler.cancelOperation(QUERY_TOKEN_FAVORITE);
            mQueryHandler.setSearch(isSearch);
            String strfavorite = FavoriteClient.favoriteWhere(1, strWhere);
            mQueryHandler
                    .startQuery(QUERY_TOKEN, null, m_uriQuery_URI, mQueryColumns, strWhere + strfavorite + strShowHide,
                            null, strOrder);
        } else if (mDataSourceType == StorageType.TYPE_RECENT) {// recent
            doRecentShowHideQuery(getActivity());
            mQueryHandler.cancelOperation(QUERY_TOKEN_RECENT);
            mQueryHandler.setSearch(isSearch);
            String strRecent = RecentClient.RecentWhere(1, strWhere);
            mQueryHandler.startQuery(QUERY_TOKEN_RECENT, null, m_uriQuery_URI, mQueryColumns, strWhere + strRecent
                    + strShowHide, null, strOrder);
        }
    }

    // Only when something is selected, posts checkItemRunnable to run after 200 ms on the update
    // handler.
    private void postHandlerCheckItemTask() {
        if (!isSelectedListEmpty()) {
            mUpdateContentHandler.postDelayed(checkItemRunnable, 200);
        }
    }
}
