/*
 * Lists document files from the storage source chosen in a shared spinner, either local
 * media-store files or a cloud or agent account, as a grid or a list with search, sort,
 * multi-select and per-file actions. initCustValues picks the URI and columns, startQuery builds
 * one combined query for QueryHandler or LoadCloudDataTask, and CustomAdapter.changeCursor shows
 * the result, filtered by keyword. The static strWhere, strKeyWhere and mOptionMenuState, together
 * with the mCheckedItems ids, decide which menus and checkboxes appear. File operations open a
 * folder picker whose answer reaches doNewPaste, and mUpdateContentHandler messages end selection
 * mode and reload the list.
 */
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
import android.graphics.Color;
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
import android.provider.MediaStore;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.melrolia.filemanager.mimetype.MimeTypeMap;
import com.melrolia.filemanager.util.AppInfo;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.lanclient.LanDeviceUtil;
import com.melrolia.log.MyLog;
import com.melrolia.nfc.SingleApkActivity;
import com.melrolia.statistics.Statistics;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lifecycle order matters here. onAttach stores mActivity, the preferences and the content
 * observer. onCreate then calls initCustValues, builds QueryHandler and CustomAdapter from
 * mActivity and registers receivers. onCreateView attaches mAdapter, so the adapter must already
 * exist when the view is built.
 */
@SuppressLint({"HandlerLeak", "NewApi"})
public class DocumentFragment extends Fragment {
    private static final String TAG = "DocumentFragment";
    private static final boolean DEBUG = true;
    private static final int REQUEST_CODE_RINGTONE_PICK_CONTACT = 10;
    private static final int REQUEST_CODE_PICK_PATH_DOC = 11;
    // Token handed to AsyncQueryHandler.startQuery; initCustValues sets it to 38 when the source
    // is local. It is static, so every instance of the class shares one value, and onQueryComplete
    // does not look at it.
    public static int QUERY_TOKEN = 34;
    private AbsListView mCustView;
    private GridView mGridView;
    private ListView mListView;
    private CustomAdapter mAdapter;
    private QueryHandler mQueryHandler;
    // Overwritten from the FRAGMENT_TYPE_KEY argument in onAttach. It indexes CustomType and
    // Statistics.fihPageType, and the switches that choose statistics page ids act only on 4.
    private int m_iFragmentType = 4;
    // 0 shows the list view and 1 the grid view; initCustValues reloads it from preferences and
    // switchViewMode flips and saves it.
    public int mViewMode = 1;

    // 0 means the normal list, 1 a multi-selection and 2 search results; myCreateOptionsMenu
    // inflates a different menu for each. Being static, it is shared by every instance.
    public static int mOptionMenuState = 0;
    // SQL condition built by DoSearch from the search keyword and the date and size bounds. An
    // empty value means no search is active, which also decides whether cancelling returns to
    // state 0 or 2.
    private static String strWhere = "";
    // Document-type condition set by doDocumentQuery for local queries and appended after the
    // storage-root clause.
    private static String strDocuWhere = "";
    // Raw search keyword; when it is non-empty, CustomAdapter.changeCursor keeps only rows whose
    // file name contains it.
    public static String strKeyWhere = "";
    private MediaContentObserver mCustomContentObserver;
    // File behind the row whose context menu was opened, resolved from the row URI in
    // onMyLocalContextItemSelected and used by the share, details, playlist and ringtone actions.
    private File mContextFile = new File("");

    // Sort choice: 0 title ascending, 1 size ascending, 2 modification date descending, 3 MIME
    // type ascending; any other value sorts like 2.
    private int m_iSortType = 2; // default value
    private String m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";
    private String m_strViewModeKey = "FRAGMENT_IMAGE_VIEWMODE_KEY";
    // ORDER BY text built from m_iSortType, passed to the local query and to LoadCloudDataTask.
    private String strOrder = "";
    // Storage-root condition from setStorageSource, used only in the local query.
    private String strStorageSrc = "";
    // Holder of the row whose context menu was last opened; the 4099 case of mUpdateContentHandler
    // deletes this row when nothing is selected.
    private ViewHolder mCurHolder = null;

    private SharedPreferences mSharedPFS = null;
    // Latest scroll state. getView starts per-row decoding, and DecodeBitmapThread keeps decoding,
    // only while it is SCROLL_STATE_IDLE.
    public int m_iMyViewState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    private FileManagerApp mAP = null;
    private Activity mActivity;
    // Generation counter for thumbnail tasks created with isNeedStop. Each such task takes the
    // next value and stops once the counter moves past it: after two scroll stops the tasks hold 1
    // and 2, and task 1 quits at its next row because the counter now reads 2. It is volatile so
    // the background loops see the main thread's updates.
    private volatile long mGlobalTaskID = 0;
    // Row count of the previous local query result; when a new result has a different count,
    // QueryHandler schedules CheckItemTask to recheck the selection.
    private int m_iMyItemsCount = 0;
    private ProgressBar myPrgBar;
    public boolean bMultiSelectMode;
    public StorageType mDataSourceType = StorageType.TYPE_LOCAL;
    private int mFragmentIndex = 0;
    private SpinnerListItem mCurSpinnerListItem = null;
    private String mAppID = "";

    private long mOldTime = 0;
    private View mOldView = null;
    // Operation that opened the folder picker. doNewPaste switches on it when the picked folder
    // comes back, and NORMAL there ends in an illegal-operation toast.
    private CopyState mCopyState = CopyState.NORMAL;
    private EasyTracker easyTracker = null;
    // EventID and fiheventid are overwritten before each Statistics.eventStatistics call and only
    // carry the values for that call.
    private String EventID = null;
    private short fiheventid;
    private short fihpageid;

    // Statistics page ids indexed by m_iFragmentType; type 4, the default here, maps to
    // "file_list_doc_view".
    private String[] CustomType = {
            "file_list_all_view", "file_list_photo_view",
            "file_list_video_view", "file_list_audio_view",
            "file_list_doc_view", "file_list_apk_view"};

    // Created on first use and reused, so repeated delete attempts on a restricted removable card
    // show the same toast instead of stacking new ones.
    private Toast mNoPermissionToast = null;
    DocumentFragment sActivity;
    // Search bounds from the bundle passed to DoSearch. The size bounds are -1 when absent and the
    // date strings empty, and such bounds are left out of the query.
    private String startdate = "";
    private String enddate = "";
    private long startsize;
    private long endsize;
    // Progress dialog shown while a share link is fetched or a cloud delete runs; built in
    // initWaitDialog.
    private ProgressDialog mFileLoaderPrgDialog;

    // Query URI and column names for the current source, all set by initCustValues. Local storage
    // uses media-store names, while the agent sources use names such as fullPath and DisplayName.
    private Uri m_uriQuery_URI;
    private String m_strQuery_ID;
    private String m_strQuery_DISPLAY_NAME;
    private String m_strQuery_MIME_TYPE;
    private String m_strQuery_DATA;
    private String m_strQuery_SIZE;
    private String m_strQuery_ALBUM_ID;
    private String m_strQuery_MODIFY_DATE;
    private String m_strQuery_TITLE;
    private String m_strQuery_FORMAT;

    private FileOperator mFileOperator;
    // for query cursor
    private Cursor mCursor = null;
    private Cursor mFilterCursor = null;

    private String m_strQuery_PATH;

    // Clause that hides names starting with a dot, rebuilt from the "pref_show_hide" preference
    // before each query.
    private String strShowHide = "";

    private boolean mIsShowHide = false;
    // Any mount, unmount, eject or media-scan broadcast re-runs the query so the list follows card
    // changes.
    private BroadcastReceiver mSDcardMonitor = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            startQuery();
        }
    };
    
    // Handles the local broadcast sent when another spinner item is chosen. The
    // SPINNERLIST_CUR_POSITION extra is used when it lies inside the spinner list. With 3 items, a
    // value of 7 or -1 falls back to the current selection, as does a missing extras bundle.
    private BroadcastReceiver mDataSourceMonitor = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if ( DocumentFragment.this.getActivity() == null ) {
                MyLog.e(TAG, "DocumentFragment has been destroyed when received DataSource Broadcast!!");
                return;
            }
            
            int curPos;
            Bundle extras = intent.getExtras();

            if (extras != null) {
                curPos = extras.getInt("SPINNERLIST_CUR_POSITION");
                if (curPos < 0 || curPos >= SpinnerList.getCount()) {
                    curPos = SpinnerList.getCurrentSelection();
                }
            } else {
                curPos = SpinnerList.getCurrentSelection();
            }

            // query depended on the current data source
            final int spinnerPos = curPos;

            // Runs on the UI thread because it touches the adapter and menus. initCustValues must
            // come first so the URI and columns match the new source; startQuery returns early
            // while mDataSourceType differs from the spinner's current type.
            DocumentFragment.this.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    initCustValues(spinnerPos);

                    clearOptionStatus();
                    clearCursorAdapter();
                    startQuery();

                    if (DocumentFragment.this.getActivity() != null) {
                        ((FileManagerMain) DocumentFragment.this.getActivity())
                                .dismissLoaderWaitDlg();
                        DocumentFragment.this.getActivity()
                                .invalidateOptionsMenu();
                    }
                }
            });

        }
        
    };

    // Builds one layout that holds both a grid and a list sharing one empty view. Only the view
    // matching mViewMode is shown and given mAdapter, the click and scroll listeners and
    // context-menu registration. mAdapter comes from onCreate, which runs first.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (DEBUG)
            MyLog.d(TAG, "onCreateView");

        // Inflated without a parent; the fragment framework places the returned view into its
        // container.
        View view = inflater.inflate(R.layout.gridview, null, false);

        View emptyView = view.findViewById(R.id.media_empty_content);
        mGridView = (GridView) view.findViewById(R.id.grid_view);
        mGridView.setEmptyView(emptyView);
        mListView = (ListView) view.findViewById(R.id.list_view);
        mListView.setEmptyView(emptyView);

        if (mViewMode == 0) {
            mGridView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mCustView = mListView;
        } else {
            mGridView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mCustView = mGridView;
        }

        myPrgBar = (ProgressBar) view.findViewById(R.id.prgbar);
        ImageView emptyImage = (ImageView) view
                .findViewById(R.id.media_empty_image);
        TextView emptyText = (TextView) view.findViewById(R.id.media_empty_text);
       
        emptyImage.setImageResource(R.drawable.no_files);
        emptyText.setText(R.string.no_docs);

        mCustView.setAdapter(mAdapter);
        mCustView.setOnItemClickListener(mOnItemClickListener);
        mCustView.setOnScrollListener(onScrollListener);
        // Lets long presses and the row's menu key open a context menu, built in
        // onCreateContextMenu.
        registerForContextMenu(mCustView);

        // The file operator is created together with the view, so the copy, share and details
        // actions rely on onCreateView having run.
        mFileOperator = new FileOperator(getActivity());
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG)
            MyLog.d(TAG, "onCreate");

        // Reads the current spinner item to set the URI, columns, sort and view mode. If that
        // throws IllegalStateException, the exception is logged and the fragment keeps its field
        // defaults.
        try {
            int icurPos = SpinnerList.getCurrentSelection();
            initCustValues(icurPos);
        } catch (IllegalStateException e_) {
            MyLog.custException(TAG, "", e_);
        }

        // Restores the search clause, menu state and item count. The saved selection is restored
        // only for state 1 and only when it was saved under the same storage root: saved under
        // "/a" but now on "/b" resets the state to 0 and drops the ids.
        if (savedInstanceState != null) {
            strWhere = savedInstanceState.getString("SAVED_QUERY");
            mOptionMenuState = savedInstanceState
                    .getInt("SAVED_OPTION_STATE");
            m_iMyItemsCount = savedInstanceState
                    .getInt("SAVED_ITEM_COUNT");
            if (mOptionMenuState == 1) {
                String savedRoot = savedInstanceState.getString("SAVED_CUR_ROOT");
                String root = SpinnerList.getCurrentSpinnerItem().root;

                if (!TextUtils.isEmpty(savedRoot) && savedRoot.equals(root)) {
                    bMultiSelectMode = true;

                    long[] tempArray = savedInstanceState
                            .getLongArray("SAVED_CHECK_LIST");
                    ArrayList<Long> tmpList = new ArrayList<Long>();
                    for (int i = 0; i < tempArray.length; i++)
                        tmpList.add(tempArray[i]);
                    addList2SelectedList(tmpList);
                } else {
                    mOptionMenuState = 0;
                }
            }
        }
        
        sActivity = this;
        // Both depend on mActivity from onAttach; the query handler delivers its results to
        // onQueryComplete.
        mQueryHandler = new QueryHandler(mActivity);
        mAdapter = new CustomAdapter(mActivity);

        // Registers the card, spinner-change and connectivity receivers; onDestroy unregisters all
        // three.
        registerSdcardReceiver();
        regDataSourceChangedReceiver();

        initWaitDialog();
        regNetWorkChangeBroadcastReceiver();

        // Opening from a search result reports a finished task to ScoringMech.
        if("com.melrolia.action.SEARCH_RESULT_VIEW".equals(
                getActivity().getIntent().getAction())){
            ScoringMech.finishTask(0, 1);
        }

    }

    // Saves the keys that onCreate reads back: the search clause, current root, menu state, item
    // count and the selected ids as a long array.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("SAVED_QUERY", strWhere);
        outState.putString("SAVED_CUR_ROOT", SpinnerList
                .getCurrentSpinnerItem().root);
        outState.putInt("SAVED_OPTION_STATE", mOptionMenuState);
        outState.putInt("SAVED_ITEM_COUNT", m_iMyItemsCount);

        // The size is read again on each iteration, and each call takes the selection lock on its
        // own.
        long[] tempArray = new long[getSelectedSize()];
        for (int i = 0; i < getSelectedSize(); i++) {
            tempArray[i] = getSelectedItem(i);
        }

        outState.putLongArray("SAVED_CHECK_LIST", tempArray);

    }

    @Override
    public void onPause() {
        super.onPause();
        if (DEBUG)
            MyLog.d(TAG, "onPause");
    }

    @Override
    public void onStart() {
        if (DEBUG)
            MyLog.d(TAG, "onStart");

        super.onStart();
    }

    @Override
    public void onStop() {
        if (DEBUG)
            MyLog.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (DEBUG)
            MyLog.d(TAG, "onResume");
    }

    // Undoes what onCreate registered, plus the content observer registered by
    // initCustContentObserver. sActivity is cleared so it no longer points at this fragment.
    @Override
    public void onDestroy() {
        unregNetWorkChangeBroadcastReceiver();
        unregisterSdcardReceiver();
        unregDataSourceChangedReceiver();

        sActivity = null;
        mActivity.getContentResolver().unregisterContentObserver(
                mCustomContentObserver);
        super.onDestroy();
    }

    // Reads FRAGMENT_INDEX_KEY and FRAGMENT_TYPE_KEY from the arguments, creates the content
    // observer and preferences, and tells the activity about the attach. The activity must
    // implement FragmentListener, or the cast throws ClassCastException. Both switch branches make
    // the same call.
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mAP = (FileManagerApp) activity.getApplication();

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            mFragmentIndex = bundle.getInt("FRAGMENT_INDEX_KEY");
            m_iFragmentType = bundle.getInt("FRAGMENT_TYPE_KEY");
        }

        // The observer reports content changes to mCustomObserverHandler; initCustValues registers
        // it later, once the URI is known.
        mCustomContentObserver = new MediaContentObserver(mCustomObserverHandler);

        mSharedPFS = PreferenceManager.getDefaultSharedPreferences(mActivity);

        switch (m_iFragmentType) {
        case 4:
            ((FragmentListener) activity).onFragmentAttach(this, mFragmentIndex);
            break;
        default:
            ((FragmentListener) activity).onFragmentAttach(this, mFragmentIndex);
            break;
        }
        
        countListener = (FragmentListener) activity;

        if (DEBUG)
            MyLog.d(TAG, "onAttach");
    }

    // Stops any selection check that is still scheduled or running, releases the filtered cursor
    // and tells the activity about the detach before dropping the listener.
    @Override
    public void onDetach() {
        super.onDetach();
        if (DEBUG)
            MyLog.d(TAG, "onDetach");

        mUpdateContentHandler.removeCallbacks(checkItemRunnable);
        if (mCheckItemTask != null) {
            mCheckItemTask.cancel(true);
            mCheckItemTask = null;
        }

        mAP = null;

        // With no search keyword, this is the same cursor as mCursor.
        if (mFilterCursor != null) {
            mFilterCursor.close();
            mFilterCursor = null;
        }
        
        ((FragmentListener) getActivity()).onFragmentDetach(this, mFragmentIndex);

        countListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (DEBUG)
            MyLog.d(TAG, "onDestroyView");
    }

    // Per-row data kept as the row view's tag. setLocalViewItem or setCloudViewItem refills it
    // whenever the view is reused, and click handling, context menus and thumbnail decoding read
    // the row from it. fileID is the row's _id, and strDate is the raw modification value, which
    // cloud thumbnails parse as a long for their cache key.
    public static class ViewHolder {
        public ImageView image;
        public CheckBox check;
        public TextView title;
        public Uri uri;
        public int position;
        public String strPath;
        public String strName;
        public long size;
        public StorageType type;
        public String mimeType;
        public String mAppID;
        public long fileID;
        public long songID;
        public ImageView menuKey;
        public String strDate;
        public CheckBox checkBox;
        public LinearLayout linear;
    }

    // Drops the filtered cursor so getCount returns 0 and the list empties until the next query;
    // mCursor stays referenced until changeCursor replaces it.
    protected void clearCursorAdapter() {
        if (mFilterCursor != null) {
            mFilterCursor.close();
            mFilterCursor = null;
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    // Media broadcasts carry file: URIs, so the filter needs the "file" data scheme to match them.
    private void registerSdcardReceiver() {
        IntentFilter sdFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        sdFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        sdFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        sdFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        sdFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        sdFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        sdFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        sdFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        sdFilter.addDataScheme("file");
        getActivity().registerReceiver(mSDcardMonitor, sdFilter);
    }
    
    private void unregisterSdcardReceiver() {
        getActivity().unregisterReceiver(mSDcardMonitor);
    }
    
    // Uses LocalBroadcastManager, so only broadcasts sent inside this app's process arrive.
    private void regDataSourceChangedReceiver() {
        IntentFilter dataSourceFilter = new IntentFilter("SPINNER_ITEM_SELECTED_CHANGE");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDataSourceMonitor, dataSourceFilter);
    }
    
    private void unregDataSourceChangedReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDataSourceMonitor);
    }
    
    // Prepares user text for a single-quoted SQL LIKE pattern. It puts a backslash before %, _, !
    // and \ and doubles single quotes. Example: "50%_o'k" becomes "50\%\_o''k".
    public String strQueryFilter(String strQuery) {
        StringBuilder convertQuery = new StringBuilder();

        for (int i = 0; i < strQuery.length(); i++) {
            char filter = strQuery.charAt(i);
            if (filter == '%' || filter == '_' || filter == '!' || filter == '\\') { // escape LIKE wildcards
                convertQuery = convertQuery.append("\\" + filter);
            } else if (filter == '\'') {
                convertQuery = convertQuery.append("'" + filter);
            } else {
                convertQuery = convertQuery.append(filter);
            }
        }

        return convertQuery.toString();
    }

    // Stores the keyword and bounds, builds strWhere, reloads and switches to search state 2. For
    // local storage, keyword "a" with startsize 100 and no other bounds gives "_data LIKE '%a%'
    // escape '\' and _size >= 100". An empty keyword leaves strWhere as it was but still reloads
    // and enters state 2.
    public void DoSearch(String strQuery, Bundle bundle) {
        // Kick off the query based on the search keywords
        strKeyWhere = strQuery;
        startdate = bundle.getString("startdate");
        enddate = bundle.getString("enddate");
        startsize = bundle.getLong("startsize", -1);
        endsize = bundle.getLong("endsize", -1);

        if (TextUtils.isEmpty(strQuery) == false) {
            String MODIFY_DATE = m_strQuery_MODIFY_DATE;
            String SIZE = m_strQuery_SIZE ;

            if (m_iFragmentType == 1
                    || m_iFragmentType == 3
                    || m_iFragmentType == 2
                    || m_iFragmentType == 4) {

                // For local storage the date strings lose their last three characters before being
                // compared with the modification column, so "1234567890123" becomes "1234567890".
                if (SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_LOCAL) {
                    if (!TextUtils.isEmpty(startdate))
                        startdate = startdate.substring(0,
                                startdate.length() - 3);
                    if (!TextUtils.isEmpty(enddate))
                        enddate = enddate.substring(0, enddate.length() - 3);
                }
            }

            // strQueryFilter escapes wildcards with a backslash, so "escape '\'" is needed for a %
            // or _ in the keyword to match literally.
            strWhere = m_strQuery_DATA + " LIKE '%" + strQueryFilter(strQuery)
                    + "%' escape '\\'";

            if (!TextUtils.isEmpty(startdate))
                strWhere = strWhere + " and " + MODIFY_DATE
                        + " >= " + startdate;
            if (!TextUtils.isEmpty(enddate))
                strWhere = strWhere + " and " + MODIFY_DATE
                        + " <= " + enddate;
            // -1, the getLong default, marks a bound that the search bundle did not provide.
            if (startsize != -1)
                strWhere = strWhere + " and " + SIZE + " >= "
                        + startsize;
            if (endsize != -1)
                strWhere = strWhere + " and " + SIZE + " <= "
                        + endsize;
        }

        resetLoader();
        mOptionMenuState = 2;
        getActivity().invalidateOptionsMenu();
        mAdapter.notifyDataSetChanged();
    }

    // Acts only while this fragment is the top view. A burst of content changes is collapsed: each
    // 8704 removes the pending 2201 and posts a new one a second later, so ten changes within one
    // second lead to a single reload.
    @SuppressLint("HandlerLeak")
    private Handler mCustomObserverHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            FileManagerMain fileManager = (FileManagerMain) getActivity();
            if (fileManager != null && fileManager.isFragmentTopView(DocumentFragment.this)){
            super.handleMessage(msg);
            switch (msg.what) {
            case 8704:
                // content changed: reload once the changes settle down
                removeMessages(2201);
                sendEmptyMessageDelayed(2201, 1000);
                break;
            case 2201:
                if (getActivity() != null) {
                    resetLoader();
                }
                break;
            }
        }
        }
    };

    // Configures the fragment for the spinner item at the given position. Local storage queries
    // the external media-store files URI. The cloud type uses the account's file URI plus title
    // and format columns. The other agent types use their own column names and one of two provider
    // URIs. The method then loads the document sort and view-mode preferences, builds strOrder and
    // re-registers the observer. mSharedPFS must already be set by onAttach.
    private void initCustValues(int iCurSpinnerPos) {
        // judge current the storage state
        SpinnerListItem item = SpinnerList.getSpinnerListItem(iCurSpinnerPos);
        mDataSourceType = item.type;
        mCurSpinnerListItem = item;

        if (item.type == StorageType.TYPE_LOCAL) {
            m_uriQuery_URI = MediaStore.Files.getContentUri("external");
            m_strQuery_ID = "_id";
            m_strQuery_DISPLAY_NAME = "_display_name";
            m_strQuery_MIME_TYPE = "mime_type";
            m_strQuery_DATA = MediaStore.Files.FileColumns.DATA;
            m_strQuery_SIZE = "_size";
            m_strQuery_MODIFY_DATE = "date_modified";
            m_strQuery_TITLE = "title";
            // FORMAT is read by reflection; if that fails, the previous value is kept.
            m_strQuery_FORMAT = initFileFormatValue(m_strQuery_FORMAT);
            QUERY_TOKEN = 38;
        } else if (item.type == StorageType.TYPE_CLOUD) {
            m_strQuery_ID = "_id";
            m_strQuery_DATA = MediaStore.Files.FileColumns.DATA;
            m_strQuery_DISPLAY_NAME = "_display_name";
            m_strQuery_MIME_TYPE = "mime_type";
            m_strQuery_SIZE = "_size";
            m_strQuery_MODIFY_DATE = "date_modified";
            m_uriQuery_URI = item.cloudAccountInfo.getFileUri();
            mAppID = item.appid;
            m_strQuery_TITLE = "title";
            m_strQuery_FORMAT = "format";
        } else {
            m_strQuery_ID = "_id";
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
        m_strSortPrefsKey = "FRAGMENT_DOC_SORT_PREFS_KEY";
        m_strViewModeKey = "FRAGMENT_DOC_VIEWMODE_KEY";
        // The default of 2 sorts newest first. A stored 1 gives "_size ASC" for local storage and
        // "Size ASC" for agent sources.
        m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey, 2); // default
        mViewMode = mSharedPFS
                .getInt(m_strViewModeKey, 1); // default
                                                                  // value
        switch (m_iSortType) {
        case 0:
            strOrder = m_strQuery_TITLE + " ASC";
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

        // The URI may have changed with the source, so the observer is moved to it.
        initCustContentObserver();
    }

    // Unregisters first so that switching sources never leaves the old URI observed. Only the
    // local source and two agent types get an observer, which watches the URI and its descendants.
    // For TYPE_CLOUD and any other type nothing is registered, and reloads come from messages
    // instead. Nothing happens until onAttach has created the observer and stored the activity.
    private void initCustContentObserver() {
        if (mCustomContentObserver != null && mActivity != null) {
            mActivity.getContentResolver().unregisterContentObserver(mCustomContentObserver);

            if (mDataSourceType == StorageType.TYPE_LOCAL) {
                   mActivity.getContentResolver().registerContentObserver(
                        m_uriQuery_URI, true, mCustomContentObserver);

            } else if (mDataSourceType == StorageType.TYPE_CLOUDAGENT_BAIDU) {
                    mActivity.getContentResolver().registerContentObserver(
                    m_uriQuery_URI, true, mCustomContentObserver);

            } else if (mDataSourceType == StorageType.TYPE_CLOUDAGENT_SUGARSYNC) {
                   mActivity.getContentResolver().registerContentObserver(
                    m_uriQuery_URI, true, mCustomContentObserver);
            }
        }
    }

    private void resetLoader() {
        startQuery();
    }

    private void startQuery() {
        if (mDataSourceType != SpinnerList.getCurrentSpinnerItemType())
            return;

        if(mCheckItemTask != null){
            mCheckItemTask.cancel(true);
            mCheckItemTask = null;
        }
        
        setStorageSource();
        doDocumentQuery();
        doCusShowHideQuery(getActivity());

        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            // Only four columns are requested; setLocalViewItem and the keyword filters read these
            // by name.
            mQueryHandler.startQuery(QUERY_TOKEN, null, m_uriQuery_URI,
                    new String[] { m_strQuery_ID,
                            m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE,
                            m_strQuery_DATA },
                    strWhere + strStorageSrc + strDocuWhere + strShowHide, null, strOrder);
        } else {
            new LoadCloudDataTask().executeOnExecutor(
                AsyncTask.SERIAL_EXECUTOR);
        }
    }

    // Row count of the cursor the adapter shows, or 0 when no cursor is set or it is closed.
    public int getCusCount() {
        if (mFilterCursor != null && mFilterCursor.isClosed() == false)
            return mFilterCursor.getCount();
        else
            return 0;
    }

    private CheckItemTask mCheckItemTask;

    private Runnable checkItemRunnable = new Runnable() {
        @Override
        public void run() {
            doCheckItemTask();
        }
    };

    // Nothing is checked while the selection is empty. Otherwise the check starts 200 ms later on
    // mUpdateContentHandler, and onDetach can still remove it before then.
    private void postHandlerCheckItemTask() {
        if(isSelectedListEmpty())
            return;
        
        mUpdateContentHandler.postDelayed(checkItemRunnable, 200);
    }

    private void doCheckItemTask() {
        mCheckItemTask = new CheckItemTask();
        mCheckItemTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
    }

    // Rechecks the selection after the item count changes. Off the main thread, it asks the
    // provider which selected ids still exist; when none match, it clears the selection and leaves
    // selection mode. It returns true only when that changes mOptionMenuState, so the menu is
    // rebuilt once. Search state 2 is skipped, and when only some ids are gone the selection is
    // kept whole.
    private class CheckItemTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... paramas) {
            if (isCancelled())
                return false;

            int orgState = mOptionMenuState;
            if (orgState == 2)
                return false;

            if (isSelectedListEmpty())
                return false;

            String[] sel = new String[] { m_strQuery_ID };
            // Copies the selection so the id text is built from a stable list.
            ArrayList<Long> IDList = new ArrayList<Long>(getSelectedList());
            if (IDList.isEmpty())
                return false;

            // List.toString gives "[3, 7, 9]"; dropping the brackets yields "_id In (3, 7, 9)".
            String strArrayList = IDList.toString();

            String query = strArrayList.substring(1, strArrayList.length()
                    - 1);

            String where = m_strQuery_ID + " In (" + query + ")";

            Cursor cursor = null;
            try {
                cursor = mActivity.getContentResolver().query(
                        m_uriQuery_URI, sel, where, null, null);
                if (cursor != null && cursor.getCount() == 0) {
                    clearSelectedList();
                }

            } catch (Exception e_) {
                MyLog.custException(TAG, "", e_);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Falls back to state 0 without a search and to state 2 with one.
            if (isSelectedListEmpty()) {
                bMultiSelectMode = false;
                if (strWhere != null && TextUtils.isEmpty(strWhere))
                    mOptionMenuState = 0;
                else
                    mOptionMenuState = 2;

                if (orgState != mOptionMenuState)
                    return true;
            }

            return false;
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

    // Routes results from the activities this fragment started, by request code.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // The data intent carries the chosen contact; a NullPointerException while setting the
        // ringtone is ignored.
        case REQUEST_CODE_RINGTONE_PICK_CONTACT:
            if (data != null) {
                try {
                    FileOperator.setContactRingtone(getActivity(), data, true);
                    ScoringMech.finishTask(0, 1);
                } catch (NullPointerException e) {
                }
            }
            break;

        // Answer from the folder picker opened by selectPath. For copy and move, the activity
        // first opens the target directory. FETCH_FOLDER_APPID_KEY names the destination source:
        // the first spinner item with that appid becomes the target, and an item with a null appid
        // met before a match aborts with a toast. With no match, the source item stays the target.
        // A cancelled picker exits selection.
        case REQUEST_CODE_PICK_PATH_DOC:
            if (resultCode == Activity.RESULT_OK) {
                String appid = data.getStringExtra("FETCH_FOLDER_APPID_KEY");
                SpinnerListItem fromSpinnerItem = SpinnerList.getCurrentSpinnerItem();
                SpinnerListItem toSpinnerItem = fromSpinnerItem;
                // This is the live selection list, not a copy; the paste helpers read it later.
                List<Long> selectedFileList = getSelectedList(); // the current select file

                if (mCopyState == CopyState.COPY || mCopyState == CopyState.MOVE) {
                    ((FileManagerMain) getActivity()).openPasteDirectory(
                            fromSpinnerItem, data, mCopyState, appid);
                }

                if (!TextUtils.isEmpty(appid)) {
                    List<SpinnerListItem> spinnerListItems = SpinnerList.getSpinnerListItems();
                    // find out the toSpinnerItem
                    for (int i = 0; i < spinnerListItems.size(); i++) {
                        if (spinnerListItems.get(i).appid == null) {
                            ToastUtil.showToast(getActivity(),
                                    R.string.fih_file_browser_error_illegal_operation);
                            return;
                        }
                        if (spinnerListItems.get(i).appid.equals(appid)) {
                            toSpinnerItem = spinnerListItems.get(i);
                            break;
                        }
                    }

                    doNewPaste(data, fromSpinnerItem, toSpinnerItem, selectedFileList);

                } else {
                    toSpinnerItem = SpinnerList.getCurrentSpinnerItem();
                    doNewPaste(data, fromSpinnerItem, toSpinnerItem, selectedFileList);
                }

            } else {
                doCancel();
            }
            break;

        case 8711: // search filter result
            if (resultCode == Activity.RESULT_OK) {
                String action = data.getAction();
                if ("android.intent.action.SEARCH".equals(action)) {
                    String query = data
                            .getStringExtra("keywords");
                    DoSearch(query, data.getExtras());
                }
            }
            break;
        // Accepts only a tree URI for the root of a non-primary volume. "/tree/ABCD-1234:" is
        // saved, while "/tree/primary:" or "/tree/ABCD-1234:Docs" reopens the picker dialog.
        case 8712: // sdcard tree uri picked
            if (resultCode == Activity.RESULT_OK) {
                Uri treeUri = data.getData();
                if (":".equals(treeUri.getPath().substring(
                                treeUri.getPath().length() - 1))
                    && treeUri.getPath().contains("primary") == false) {
                    // the root of the removable sdcard: save the uriString
                    Utils.setSdCardUriPreferences(mActivity, treeUri.toString());
                } else {
                    // not the sdcard root: ask the user to select the sdcard again
                    DeleteDialog delete = new DeleteDialog();
                    delete.getSdCardUriDialog(mActivity, this);
                }
            }
            break;
        // Same check as 8712. On success the selected ids are deleted, including a row added by
        // the context-menu delete.
        case 8713: // sdcard tree uri picked for delete
            if (resultCode == Activity.RESULT_OK) {
                Uri treeUri = data.getData();
                if (":".equals(treeUri.getPath().substring(
                                  treeUri.getPath().length() - 1))
                        && treeUri.getPath().contains("primary") == false) {
                    // the root of the removable sdcard: save the uriString and delete
                    Utils.setSdCardUriPreferences(mActivity, treeUri.toString());
                    ArrayList<Long> IDList = new ArrayList<Long>(
                        getSelectedList());
                    doDelete(IDList);
                } else {
                    // not the sdcard root: ask the user to select the sdcard again
                    DeleteDialog delete = new DeleteDialog();
                    delete.getSdCardUriDialog(mActivity, this,
                            8713);
                }
            }
            break;

        // 8724 finishes a scored task and leaves selection mode; 8725 only reports the task.
        case 8724:
            ScoringMech.finishTask(0, 1);
            doCancel();
            break;
        case 8725:
            ScoringMech.finishTask(0, 1);
            break;
        default:
            break;
        }
    }

    // Looks up the path column for a single row URI and returns its first value. It returns ""
    // when the query gives no cursor or no row, and getColumnIndexOrThrow throws if the column is
    // missing.
    protected String getAbsolutePathFromUri(Uri uri) {
        String path = "";
        String[] proj = { m_strQuery_DATA };
        ContentResolver resolver = getActivity().getContentResolver();
        Cursor cursor = resolver.query(uri, proj, null, null, null);

        if (cursor != null) {
            int icolumnIndex = cursor.getColumnIndexOrThrow(m_strQuery_DATA);
            if (cursor.moveToFirst()) {
                path = cursor.getString(icolumnIndex);
            }
            cursor.close();
        }

        return path;
    }
    
    
    // The activity adds its items first. The fragment's own items, built from mDataSourceType and
    // 5, are added only outside selection state 1.
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().onCreateContextMenu(menu, v, menuInfo);
        if(1 != mOptionMenuState){
            Log.d("ming","onCreateContextMenu--document" );
            MenuHelper.setupContextMenuForFragment(menu, mDataSourceType, 5);
            if (!((FileManagerApp) mActivity.getApplication()).IsUseSetAlarm()) {
                // drop the "set as alarm" entry from the "set as" submenu
                MenuItem item = menu
                        .findItem(6);
                if (item != null) {
                    item.getSubMenu().removeItem(101);
                }
            }
        }

    }

    // Reports whether a package with this name is installed, by catching NameNotFoundException
    // from getPackageInfo.
    public boolean isPackageExists(String targetPackage) {
        PackageManager packageManager = getActivity().getPackageManager();
        boolean flag = false;

        try {
            packageManager.getPackageInfo(targetPackage,
                    PackageManager.GET_META_DATA);
            flag = true;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return flag;
    }

    // Parses a package archive file and returns its ApplicationInfo, or null when the file cannot
    // be parsed.
    private ApplicationInfo getApplicationInfo(Context context, String file) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(file,
                PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
            return packageInfo.applicationInfo;
        }
        return null;
    }

    // Handles group 6 context items for local rows and returns false for any other group so other
    // handlers can run. The row comes from the menu info's target view tag, and mCurHolder and
    // mContextFile are set from it before the switch.
    private boolean onMyLocalContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6) {
            ViewHolder holder = null;
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            if (info != null) {
                holder = (ViewHolder) info.targetView.getTag();
                mCurHolder = holder;
                mContextFile = new File(getAbsolutePathFromUri(holder.uri));
            }
            switch (item.getItemId()) {
            case 0: // copy
                EventID = "file_copy_button";
                fiheventid = 1027;
                Statistics.eventStatistics(getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
                // The row is added to the selection because the paste code reads ids from the
                // selection once the picker returns.
                add2SelectedList(mCurHolder.fileID);
                mCopyState = CopyState.COPY;

                selectPath(1, 1);

                break;
            case 1: // move
                EventID = "file_move_button";
                fiheventid = 1028;
                Statistics.eventStatistics(getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
                add2SelectedList(mCurHolder.fileID);
                // Move uses operation 2; the picker result goes through the MOVE branch of
                // doNewPaste.
                mCopyState = CopyState.MOVE;

                selectPath(1, 2);
                break;
            case 3: // delete
                EventID = "file_delete_button";
                fiheventid = 1029;
                Statistics.eventStatistics(getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
                List<Long> IDs = new ArrayList<Long>();
                IDs.add(Long.valueOf(mCurHolder.fileID));
                // Deletion runs only for local storage and takes one of three routes. A restricted
                // removable card gets a toast. A card that needs a tree URI either deletes at once
                // when one is stored or asks for one first. Any other location deletes directly.
                if (StorageType.TYPE_LOCAL == mDataSourceType) {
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
                            .getIsNeedSdCardUri(SpinnerList
                                    .getCurrentSpinnerItem())) {
                        // Loads the stored tree URI preference before Utils.SDCARD_URI is checked;
                        // an empty value means none has been granted yet.
                        Utils.getSdCardUriPreferences(mActivity);
                        if (TextUtils.isEmpty(Utils.SDCARD_URI)) {
                            // Kept in the selection so the 8713 result can delete this row after
                            // the user grants access.
                            add2SelectedList(mCurHolder.fileID);
                            DeleteDialog deleteDialog = new DeleteDialog();
                            deleteDialog.getSdCardUriDialog(mActivity, this,
                                    8713);
                        } else {
                            doDelete(IDs);
                        }
                    } else {
                        doDelete(IDs);
                    }
                }
                break;
            case 8: // share
                EventID = "file_share_button";
                fiheventid = 1031;
                Statistics.eventStatistics(getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
                // Sends mContextFile with the row's MIME type through the file operator, which
                // needs this fragment for its chooser.
                mFileOperator.sendFile(mContextFile, holder.mimeType,
                        this);

                break;
            case 9: // upload
                EventID = "file_upload_button";
                fiheventid = 1032;
                Statistics.eventStatistics(getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
                // Upload needs a network; without one it shows a toast and still reports the item
                // as handled.
                if (!Utils.isNetworkConnected(getActivity())) {
                    ToastUtil.showToast(getActivity(),
                            R.string.no_network_connection);
                    return true;
                }
                add2SelectedList(mCurHolder.fileID);
                // The activity lets the user choose a destination source and reports through
                // mUpdateContentHandler.
                mCopyState = CopyState.UPLOAD;
                ((FileManagerMain) getActivity())
                        .selectDataSourceUpload(mUpdateContentHandler);// select a datasource
                break;
            case 4: // details
                EventID = "file_details_button";
                fiheventid = 1034;
                Statistics.eventStatistics(getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
                mFileOperator.getDetails(mContextFile,
                        holder.mimeType);
                ScoringMech.finishTask(0, 1);
                break;
            case 18: // add to playlist
                EventID = "file_playlist_button";
                fiheventid = 1042;
                Statistics.eventStatistics(getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
                Intent playlistChooser = new Intent();
                playlistChooser.setClass(getActivity(),
                        PlayListChooserActivity.class);
                playlistChooser.putExtra("PLAYLIST_SOURCE_PATH",
                        mContextFile.getAbsolutePath());
                startActivity(playlistChooser);
                break;
            case 100: // phone ringtone
                EventID = "file_set_as_button";
                fiheventid = 1046;
                Statistics.eventStatistics(getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
                EventID = "file_phone_ringtone_button";
                fiheventid = 1043;
                Statistics.eventStatistics(getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
                // A NullPointerException while setting the ringtone becomes a cannot-be-used
                // toast.
                try {
                    FileOperator.setRingtone(mActivity, mContextFile.getAbsolutePath(),
                            100);
                } catch (NullPointerException e) {
                    Toast.makeText(
                                    getActivity()
                                            .getApplicationContext(),
                                    R.string.fih_file_browser_file_cannot_be_used_txt,
                                    Toast.LENGTH_SHORT).show();
                }

                break;
            case 101: // alarm
                EventID = "file_set_as_button";
                fiheventid = 1046;
                Statistics.eventStatistics(getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
                EventID = "file_alarm_ringtone_button";
                fiheventid = 1044;
                Statistics.eventStatistics(getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
                try {
                    // Opens the alarm list with the file path as data; its result comes back as
                    // 8725.
                    Intent alarm_intent = new Intent();
                    alarm_intent.setClass(getActivity().getApplicationContext(),
                            AlarmClockListActivity.class);
                    alarm_intent
                            .setData(Uri.parse(mContextFile.getAbsolutePath()));
                    startActivityForResult(alarm_intent,
                            8725);
                } catch (NullPointerException e) {
                    Toast.makeText(
                                    getActivity()
                                            .getApplicationContext(),
                                    R.string.fih_file_browser_file_cannot_be_used_txt,
                                    Toast.LENGTH_SHORT).show();
                }
                break;
            case 102: // contact ringtone
                EventID = "file_set_as_button";
                fiheventid = 1046;
                Statistics.eventStatistics(getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
                EventID = "file_contacts_ringtone_button";
                fiheventid = 1045;
                Statistics.eventStatistics(getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
                // launch system ringtone activity
                Intent ringIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                ringIntent.putExtra("item", mContextFile.getAbsolutePath());
                ringIntent.setType("audio/*");
                try {
                    startActivityForResult(ringIntent,
                            REQUEST_CODE_RINGTONE_PICK_CONTACT);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity().getApplicationContext(),
                            R.string.share_not_available_txt,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case 7: // set as image
                EventID = "file_set_as_button";
                fiheventid = 1046;
                Statistics.eventStatistics(getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
                Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                // Uses the system chooser; the result comes back as 8725.
                intent.setDataAndType(holder.uri, "image/*");
                intent.putExtra("mimeType", "image/*");
                startActivityForResult(Intent.createChooser(intent, getText(R.string.fih_file_browser_set_image_txt)), 8725);
                break;
            case 103:// Installation packages
                Bundle bundle = new Bundle();
                // The parsed ApplicationInfo may be null if the archive is unreadable; it is
                // passed on as is.
                bundle.putParcelable("ApplicationInfo", getApplicationInfo(getActivity(), holder.strPath));
                Intent intent_package = new Intent();
                intent_package.setClass(getActivity(),SingleApkActivity.class);
                intent_package.putExtras(bundle);
                startActivity(intent_package);
                break;
            }
        } else {
            return false;
        }
        return true;
    }

    // The activity as listener, set in onAttach and cleared in onDetach; onItemSelectedChange
    // sends it the selected and total counts.
    private FragmentListener countListener ;

    // Dialog from createMyChooser; the connectivity receiver dismisses it when no network remains.
    Dialog chooser_cloud = null;

    // Registered on the application context, so onDestroy unregisters it through the same context.
    private void regNetWorkChangeBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().getApplicationContext().registerReceiver(NetWorkChangeBroadcastReceiver, intentFilter);
    }

    private void unregNetWorkChangeBroadcastReceiver() {
        getActivity().getApplicationContext().unregisterReceiver(NetWorkChangeBroadcastReceiver);
    }

    // Returns as soon as any network reports CONNECTED. Only when none does is an open cloud
    // chooser closed, with a toast.
    private BroadcastReceiver NetWorkChangeBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfos[] = connectivityManager
                        .getAllNetworkInfo();
                for (int i = 0; i < networkInfos.length; i++) {
                    NetworkInfo.State state = networkInfos[i].getState();
                    if (NetworkInfo.State.CONNECTED == state) {
                        return;
                    }
                }

            }

            // no network is connected: close the cloud chooser
            if (chooser_cloud != null && chooser_cloud.isShowing()) {
                chooser_cloud.dismiss();
                ToastUtil.showToast(getActivity(),
                        R.string.no_network_connection);
            }
        }
    };

    // Handles group 5 context items for cloud and agent rows; other groups return false. Most
    // actions open the folder picker, open a dialog, or ask the activity to download the file for
    // a later use.
    private boolean onMyCloudContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 5) {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            ViewHolder holder = null;
            if (info != null) { 
                holder = (ViewHolder) info.targetView.getTag();
                mCurHolder = holder;
            }
            switch (item.getItemId()) {
            case 1: // move
                EventID = "file_move_button";
                fiheventid = 1028;
                Statistics.eventStatistics(getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
                add2SelectedList(mCurHolder.fileID);
                mCopyState = CopyState.MOVE;
                // Each agent type and the cloud type open the picker with their own fetch type: 2,
                // 4 or 32. Any other source, such as the LAN agent, opens nothing.
                switch (mDataSourceType) {
                case TYPE_CLOUDAGENT_BAIDU:// baidu
                    selectPath(2,
                            2);
                    break;
                case TYPE_CLOUDAGENT_SUGARSYNC:
                    selectPath(
                            4,
                            2);
                    break;
                case TYPE_CLOUD:
                    selectPath(32, 2);
                    break;
                default:
                    break;
                }

                break;
            case 3: // delete
                EventID = "file_delete_button";
                fiheventid = 1029;
                Statistics.eventStatistics(getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);

                ArrayList<Long> IDs = new ArrayList<Long>();
                IDs.add(Long.valueOf(holder.fileID));

                // The confirmation dialog gets mUpdateContentHandler, whose 4099 case deletes
                // either the selection or mCurHolder's row.
                showCloudDeleteDlg(IDs);
                break;
            case 7: // set as wallpaper
                EventID = "file_set_as_button";
                fiheventid = 1046;
                Statistics.eventStatistics(getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
                // The file has to be downloaded first, so a network is required; without one it
                // shows a toast and reports the item as handled.
                if (!Utils.isNetworkConnected(getActivity())) {
                    Toast.makeText(getActivity().getApplicationContext(),
                            R.string.no_network_connection, Toast.LENGTH_SHORT)
                            .show();
                    return true;
                }
                FihFile setwallpaperf = new FihFile();
                setwallpaperf.mID = mCurHolder.fileID;
                setwallpaperf.mPath = mCurHolder.strPath;
                setwallpaperf.mSize = mCurHolder.size;
                setwallpaperf.mAppID = mCurHolder.mAppID;
                Intent mainIntent = new Intent() ;
                mainIntent.setType(mCurHolder.mimeType);
                mainIntent.setAction(Intent.ACTION_ATTACH_DATA);
                mainIntent.putExtra("mimeType", "image/*");  
                // A custom chooser lists the apps that accept ATTACH_DATA for this MIME type;
                // tapping one downloads the file for wallpaper use with that app.
                chooser_cloud = createMyChooser(mainIntent,R.string.fih_file_browser_set_image_txt,setwallpaperf);
                chooser_cloud.show();
                break;
            case 4: // details
                EventID = "file_details_button";
                fiheventid = 1034;
                Statistics.eventStatistics(getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);

                // Details are built from the holder's cached row values, so no provider query is
                // needed.
                FolderInfo itemInfo = new FolderInfo();
                itemInfo.size = mCurHolder.size;
                itemInfo.strLastModifyTime = mCurHolder.strDate;
                itemInfo.strFullPathName = mCurHolder.strPath;
                itemInfo.type = FolderInfo.CloudFileType.File_Type;
                itemInfo.name = mCurHolder.strName;
                itemInfo.mimetype = mCurHolder.mimeType;
                FihFile fihFile = new FihFile(itemInfo);
                
                mFileOperator.getCloudFileDetail(fihFile);
                ScoringMech.finishTask(0, 1);
                break;
            case 10: // download
                EventID = "file_download_button";
                fiheventid = 1033;
                Statistics.eventStatistics(getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
                add2SelectedList(mCurHolder.fileID);
                mCopyState = CopyState.DOWNLOAD;
                // Download picks a local folder using fetch type 1 and operation 4, the same call
                // downloadFile makes.
                selectPath(1, 4);
                break;
            case 101: // alarm
                EventID = "file_set_as_button";
                fiheventid = 1046;
                Statistics.eventStatistics(getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
                EventID = "file_alarm_ringtone_button";
                fiheventid = 1044;
                Statistics.eventStatistics(getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
                FihFile setalarmf = new FihFile();
                setalarmf.mPath = mCurHolder.strPath;
                setalarmf.mSize = mCurHolder.size;
                setalarmf.mAppID = mCurHolder.mAppID;
                // The activity downloads the cloud file first and then applies it as an alarm. The
                // ringtone and contact entries below do the same with another Set_As value.
                setalarmf.mID = mCurHolder.fileID;
                ((FileManagerMain) getActivity()).downloadCloudFileForUse(
                        setalarmf, FileManagerMain.Set_As.Set_alarm,
                        mCurHolder.mAppID);
                break;
            case 100: // phone ringtone
                EventID = "file_set_as_button";
                fiheventid = 1046;
                Statistics.eventStatistics(getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
                EventID = "file_phone_ringtone_button";
                fiheventid = 1043;
                Statistics.eventStatistics(getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
                FihFile ringtonef = new FihFile();
                ringtonef.mPath = mCurHolder.strPath;
                ringtonef.mSize = mCurHolder.size;
                ringtonef.mAppID = mCurHolder.mAppID;
                ringtonef.mID = mCurHolder.fileID;

                ((FileManagerMain) getActivity()).downloadCloudFileForUse(
                        ringtonef, FileManagerMain.Set_As.Set_ringtone,
                        mCurHolder.mAppID);
                break;
            case 102: // contact ringtone
                EventID = "file_set_as_button";
                fiheventid = 1046;
                Statistics.eventStatistics(getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
                EventID = "file_contacts_ringtone_button";
                fiheventid = 1045;
                Statistics.eventStatistics(getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);

                FihFile setcontactf = new FihFile();
                setcontactf.mPath = mCurHolder.strPath;
                setcontactf.mSize = mCurHolder.size;
                setcontactf.mAppID = mCurHolder.mAppID;
                setcontactf.mID = mCurHolder.fileID;

                ((FileManagerMain) getActivity()).downloadCloudFileForUse(
                        setcontactf, FileManagerMain.Set_As.Set_contact,
                        mCurHolder.mAppID);
                break;
                
            case 21: // share link
                showWaitDialog();
                // Share-link lookups make remote calls, so they run on a worker thread and report
                // back to shareLinkHandler. 8726 carries the link and 8727 means it was not
                // available or the remote call failed.
                new Thread() {

                    @Override
                    public void run() {
                        try {
                            // The row id is read from the target view's tag inside the thread, and
                            // the support flag travels in arg1 of either message.
                            int flag = new CloudServiceProxy(getActivity())
                                    .getShareLinkSupportFlag(SpinnerList
                                            .getCurrentSpinnerItem().cloudAccountInfo.id);

                            ShareLinkInfo shareLinkInfo = new CloudServiceProxy(
                                    getActivity()).getShareLinkInfo(
                                    SpinnerList.getCurrentSpinnerItem().cloudAccountInfo.id,
                                    ((ViewHolder) info.targetView.getTag()).fileID);
                            if (shareLinkInfo != null) {
                                Message msg = new Message();
                                msg.what = 8726;
                                msg.arg1 = flag;
                                msg.obj = shareLinkInfo;
                                shareLinkHandler.sendMessage(msg);
                            } else {
                                Message msg = new Message();
                                msg.what = 8727;
                                msg.arg1 = flag;
                                msg.obj = shareLinkInfo;
                                shareLinkHandler.sendMessage(msg);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            shareLinkHandler.sendEmptyMessage(8727);
                        }
                    }
                }.start();
                break;

            }
        } else {
            return false;
        }
        return true;
    }
    // Builds an AlertDialog listing every activity that resolves the intent, each with its icon
    // and label. A one-pixel gray line separates the rows but does not follow the last one.
    // Tapping a row stores that component in the activity, starts the download for wallpaper use
    // under the current item's appid and closes the dialog. With no matching apps, only the title
    // shows.
    private Dialog createMyChooser(Intent intent,int title,final FihFile fihfile){
        PackageManager packageManager = mActivity.getPackageManager();
        final List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
        LinearLayout menulinearlayout = new LinearLayout(mActivity);
        menulinearlayout.setOrientation(LinearLayout.VERTICAL);
        menulinearlayout.setPadding(0, Utils.dip2px(mActivity, 24), 0, Utils.dip2px(mActivity, 8));
        final Dialog chooser = new AlertDialog.Builder(getActivity()).setView(menulinearlayout).setTitle(title).create();
        for (int i = 0; i < apps.size(); i++) {
            View view = View.inflate(getActivity(), R.layout.set_as_dialog, null);
            view.setBackgroundResource(R.drawable.list_grid_item_selector);
            //get icon and set up a icon in dialog
            ImageView choosericon = (ImageView) view.findViewById(R.id.set_as_icon);
            choosericon.setImageDrawable(apps.get(i).loadIcon(packageManager));
            // get title and show the title of dialog
            CharSequence appname = apps.get(i).loadLabel(packageManager);
            TextView choosertitle = (TextView) view.findViewById(R.id.set_as_title);
            choosertitle.setText(appname);
            // add a separator line between the entries
            menulinearlayout.addView(view);
            if(i != apps.size() - 1){
                TextView line = new TextView(mActivity);
                line.setHeight(1);
                line.setBackgroundColor(Color.LTGRAY);
                menulinearlayout.addView(line);
            }

            // The listener needs a final copy of the loop index to reach its app.
            final int k = i;
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ComponentName component = new ComponentName(
                            apps.get(k).activityInfo.packageName, apps.get(k).activityInfo.name);
                    ((FileManagerMain) getActivity()).setChooserComponent(component);
                    ((FileManagerMain) getActivity())
                    .downloadCloudFileForUse(fihfile, FileManagerMain.Set_As.Set_wallpaper,
                            SpinnerList.getCurrentSpinnerItem().appid);
                    chooser.dismiss();
                }
            });
        }
        return chooser;
    }
    // Receives share-link results from the worker thread started in the context menu. 8726 closes
    // the wait dialog and shows the share dialog with the prefixed link; 8727 closes it and shows
    // a failure toast.
    private Handler shareLinkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case 8726: // share link succeeded
                dissmissWaitDialog();
                
                String share_link_toast = getResources().getString(R.string.share_link_toast);
                showShareDialog(share_link_toast  + ((ShareLinkInfo) msg.obj).getShareLink());
                break;

            case 8727: // share link failed
                Utils.DismissMyDialog(mFileLoaderPrgDialog);
                ToastUtil.showToast(mActivity, R.string.share_link_fail);
                break;

            default:
                break;
            }

        }
    };



    // Local rows and all other sources use separate item handlers because their menus and file
    // access differ.
    public boolean myOnContextItemSelected(MenuItem item) {

        if (mDataSourceType == StorageType.TYPE_LOCAL)
            return onMyLocalContextItemSelected(item);
        else
            return onMyCloudContextItemSelected(item);
    }

    // Inflates nothing unless external storage is mounted. Otherwise the menu resource follows
    // mOptionMenuState, and myPrepareOptionsMenu then adjusts item visibility.
    public void myCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            if (mOptionMenuState == 0)
                inflater.inflate(R.menu.fragment_option_menu, menu);
            else if (1 == mOptionMenuState)
                inflater.inflate(R.menu.fragment_select_option_menu, menu);
            else if (2 == mOptionMenuState)
                inflater.inflate(R.menu.fragment_search_option_menu, menu);
        }
    }

    // Adjusts item visibility for the current state; nothing changes when the menu lacks the cloud
    // account item. From Lollipop on, the account item shows for the cloud source; earlier, it
    // also requires landscape. Always returns true.
    public boolean myPrepareOptionsMenu(Menu menu) {
        MyLog.d(TAG, "myPrepareOptionsMenu");

        MenuItem cloudaccount_menu = menu.findItem(R.id.cloudbtn);
        if (cloudaccount_menu == null) {
            Log.d("test", "menu is null");
        } else {
            if (CDAUtils.getAndroidSDKVerdion() >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                cloudaccount_menu
                        .setVisible((SpinnerList.getCurrentSpinnerItemType()) == StorageType.TYPE_CLOUD);
            } else {
                cloudaccount_menu
                        .setVisible((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                                && (SpinnerList.getCurrentSpinnerItemType()) == StorageType.TYPE_CLOUD);
            }

            if (mOptionMenuState == 0) {
                // The icon shows the mode a tap switches to, so list mode shows the grid icon.
                if (mViewMode == 0) {
                    MenuItem item = menu
                            .findItem(R.id.viewmode_switch);
                    if(item != null) item.setIcon(R.drawable.ic_menu_mode_grid);
                } else {
                    MenuItem item = menu
                            .findItem(R.id.viewmode_switch);
                    if(item != null) item.setIcon(R.drawable.ic_menu_mode_list);
                }

                MenuItem menu_signout = menu
                        .findItem(R.id.sign_out);
                // Sign-out appears only for non-local sources.
                if(menu_signout != null) menu_signout
                        .setVisible(mDataSourceType != StorageType.TYPE_LOCAL);
                // the shared menu's items that only the media tabs handle
                for (int other : new int[] { R.id.select_item, R.id.show_hide, R.id.refresh, R.id.about }) {
                    MenuItem item = menu.findItem(other);
                    if (item != null) item.setVisible(false);
                }

            } else if (1 == mOptionMenuState) {
                // From Lollipop on, select-all and cancel swap: with every row selected only
                // cancel shows, otherwise only select-all does.
                if(CDAUtils.getAndroidSDKVerdion() >= android.os.Build.VERSION_CODES.LOLLIPOP){
                    if(isSelectedAll()){
                        MenuItem menu_selectall = menu.findItem(R.id.select_all);
                        if(menu_selectall != null) menu_selectall.setVisible(false);
                        MenuItem menu_cancel = menu.findItem(R.id.cancel);
                        if(menu_cancel != null) menu_cancel.setVisible(true);
                    }else{
                        MenuItem menu_selectall = menu.findItem(R.id.select_all);
                        if(menu_selectall != null) menu_selectall.setVisible(true);
                        MenuItem menu_cancel = menu.findItem(R.id.cancel);
                        if(menu_cancel != null) menu_cancel.setVisible(false);
                    }
                }

                if (mDataSourceType == StorageType.TYPE_LOCAL) {
                    if (((FileManagerApp) getActivity().getApplication()).isCloudServerExist()) {
                        MenuItem menu_upload = menu
                                .findItem(R.id.upload);
                        if(menu_upload != null) menu_upload.setVisible(true);
                    }
                    
                    // Share stays visible only when every selected path is a plain file. Selecting
                    // "a.txt" and a folder "docs" hides it, and with nothing selected it is hidden
                    // too.
                    if (mCheckedItems != null && mCheckedItems.size() > 0){
                        ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(
                                getActivity(), mCheckedItems, m_iFragmentType);

                        MenuItem menu_share = menu.findItem(R.id.share);
                        boolean isNeedShowShareMenu = true;
                        for (int i = 0; i < fileListArray.size(); i++) {
                            File f = new File( fileListArray.get(i) );
                            if (f.isDirectory()) {
                                isNeedShowShareMenu = false;
                            }
                        }
                        
                        if (!isNeedShowShareMenu) {
                            if(menu_share != null) menu_share.setVisible(false);
                        } else {
                            if(menu_share != null) menu_share.setVisible(true);
                        }
                    }
                    else{
                        MenuItem menu_share = menu.findItem(R.id.share);
                        if(menu_share != null) menu_share.setVisible(false);
                    }
                } else {
                    // Non-local selections cannot be copied, LAN agent selections cannot be moved
                    // either, and download is offered instead.
                    MenuItem menu_copy = menu
                            .findItem(R.id.copy);
                    if(menu_copy != null) menu_copy.setVisible(false);

                    if (mDataSourceType == StorageType.TYPE_CLOUDAGENT_LAN) {
                            MenuItem menu_cut = menu
                                    .findItem(R.id.move);
                            if(menu_cut != null) menu_cut.setVisible(false);
                    }
                    MenuItem menu_download = menu
                            .findItem(R.id.download);
                    if(menu_download != null) menu_download.setVisible(true);
                }
            }
        }

        return true;
    }

    // Opens the cloud delete confirmation with mUpdateContentHandler; both branches make the same
    // call.
    private void showCloudDeleteDlg(ArrayList<Long> IDs) {
        DeleteDialog deleteDialog = new DeleteDialog();
        if (mDataSourceType == StorageType.TYPE_CLOUDAGENT_BAIDU) {
            deleteDialog.addCloudDeleteDialog(SpinnerList.getCurrentSpinnerItem(), 
                    mActivity, null, IDs, mUpdateContentHandler, mDataSourceType);
        } else {
            deleteDialog.addCloudDeleteDialog(SpinnerList.getCurrentSpinnerItem(), 
                    mActivity, null, IDs, mUpdateContentHandler, mDataSourceType);
        }
    }
    
    // True only with at least one row and as many selected ids as rows: 5 of 5 gives true, and 0
    // of 0 gives false.
    public boolean isSelectedAll() {
        if (getCusCount() != 0 && getSelectedSize() == getCusCount()) {
            return true;
        }

        return false;
    }
    // Confirming sends 8192 to mUpdateContentHandler, which calls doSignOut.
    private void showSignoutAlertDlg() {
        CommonAlertDlg.createMyAlertDlg(getActivity(), 
                getString(R.string.sign_out), 
                getString(R.string.cloudengine_confirm_sign_out_txt), 
                mUpdateContentHandler, 8192);
    }

    // Copies the ids into a long array and sends the delete request on a worker thread. Success is
    // not reported here; a RES_TYPE_DELETE response passed to handleCloudAgentResponese posts
    // 4097. On RemoteException, the wait dialog is closed on the handler's thread and 4098 resets
    // the selection.
    private void doCloudDelete(ArrayList<Long> IDs) {
        if (IDs == null || IDs.isEmpty())
            return;

        showWaitDialog();

        final long[] transformedList = new long[IDs.size()];
        for (int i = 0; i < IDs.size(); i++) {
            transformedList[i] = IDs.get(i);
        }

        new Thread(){
            @Override
            public void run() {
                try {
                    new CloudServiceProxy(
                            getActivity().getApplicationContext())
                            .reqDeleteFile(SpinnerList.getCurrentSpinnerItem().appid,
                                    transformedList);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    mUpdateContentHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dissmissWaitDialog();
                        }
                    });
                    mUpdateContentHandler.sendEmptyMessage(4098);
                }
            }
        }.start();        
    }

    // Handles option items and their top-bar equivalents, and returns true for every item.
    public boolean myOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Home leaves selection mode and moves page statistics from the select view back to this
        // page.
        case android.R.id.home:
            doCancel();
            Statistics.pageEnd(getActivity(),
                  "file_select_view",
                  (short) 138);
          Statistics.pageStatistics(getActivity(),
                    CustomType[m_iFragmentType], Statistics.fihPageType[m_iFragmentType]);
            break;
        case R.id.upload:
            if(1 == this.mOptionMenuState){
                EventID = "multi_files_upload_button";
                fiheventid = 1040;
                Statistics.eventStatistics(getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
            }
            // Upload needs a network; without one it shows a toast and returns early.
            if (!Utils.isNetworkConnected(getActivity())) {
                ToastUtil.showToast(getActivity(), R.string.no_network_connection);
                return true;
            }
            mCopyState = CopyState.UPLOAD;
            ((FileManagerMain) getActivity())
                    .selectDataSourceUpload(mUpdateContentHandler);// select a
                                                                   // datasource
            break;
        case R.id.download:
            downloadFile();
            break;
        case R.id.share:
            EventID = "multi_files_share_button";
            fiheventid = 1039;
            Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
            ArrayList<String> fileListArray = 
                DeleteDialog.getFilePathArrayFromID(getActivity(), mCheckedItems, m_iFragmentType);
            mFileOperator.sendFile(fileListArray, this);
            break;
        case R.id.copy:
            copyFile();
            break;
        case R.id.move:
            if(1 == this.mOptionMenuState){
                EventID = "multi_files_move_button";
                fiheventid = 1036;
                Statistics.eventStatistics(getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
            }
            mCopyState = CopyState.MOVE;
            // Only local and cloud sources open a picker for move; other sources do nothing here.
            switch (mDataSourceType) {
            case TYPE_LOCAL:
                selectPath(1,2);
                break;
            case TYPE_CLOUD:
                selectPath(32,2);
                break;
            default:
                break;
            }
            break;
        case R.id.delete:
            deleteFile();
            break;
        case R.id.sort_img:
            EventID = "sorting_switch_button";
            fiheventid = 105;
            Statistics.eventStatistics(getActivity(), EventID,
                    Statistics.fihPageType[m_iFragmentType], fiheventid);
            mOptionMenuState = 0;
            // Labels are listed in m_iSortType order, since mSortHandler takes msg.what as the
            // chosen sort type.
            String items[] = { getString(R.string.fih_file_browser_sort_name_menu_txt),
                               getString(R.string.fih_file_browser_sort_size_menu_txt),
                               getString(R.string.sort_lastmodify),
                               getString(R.string.fih_file_browser_sort_type_menu_txt) };

            SortDialog sortDialog = new SortDialog(mActivity);
            sortDialog.addSortDialog(
                    getString(R.string.sort_label), items, m_iSortType,
                    mSortHandler);
            break;
        case R.id.viewmode_switch:
            EventID = "view_switch_button";
            fiheventid = 103;
            Statistics.eventStatistics(getActivity(), EventID,
                    Statistics.fihPageType[m_iFragmentType], fiheventid);
            switchViewMode(item);
            break;
        case R.id.sign_out:
            // Skipped under automated monkey testing, so a test run cannot sign the account out.
            if (!ActivityManager.isUserAMonkey()) {
                showSignoutAlertDlg();
            }
            break;
        case R.id.cloudbtn:
            cloudAccountMenuOnClick();
            break;

        // Both items select every row.
        case R.id.select_all:
             doSelectAll();
             break;
         case R.id.select_mode:
             doSelectAll();
             break;

        case R.id.cancel:
            doCancel();
            Statistics.pageEnd(getActivity(),
                    "file_select_view",
                    (short) 138);
            Statistics.pageStatistics(getActivity(),
                  CustomType[m_iFragmentType], Statistics.fihPageType[m_iFragmentType]);
            break;

        case R.id.search:
            EventID = "search_button";
            fiheventid = 107;
            Statistics.eventStatistics(getActivity(), EventID,
                    Statistics.fihPageType[m_iFragmentType], fiheventid);
            // The filter activity learns whether the source is the cloud, and returns its keywords
            // under request code 8711.
            Intent searchFilter = new Intent(getActivity()
                    .getApplicationContext(), FileSearchFilter.class);
            searchFilter
                    .putExtra(
                            "SPINNER_CURRENT_ITEM_ISCLOUD",
                            (SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_CLOUD) ? true
                                    : false);
            searchFilter.putExtra("IS_FROM_CUSTOMFRAGMENT", true);
            startActivityForResult(searchFilter,
                    8711);
            break;
        case R.id.btn_search_back:
            searchBack();
            break;

        default:
            break;
        }
        return true;
    }

    // Only the cloud source signs out; other types ignore the request.
    public void doSignOut() {
        switch (SpinnerList.getCurrentSpinnerItemType()) {        
        case TYPE_CLOUD:
            ((FileManagerMain) getActivity()).doCloudLogout();
            break;
        default:
            break;
        }
    }

    // The top bar buttons of FileManagerMain, as the menu items copy, download, delete, cloudbtn
    // and btn_search_back.
    public void copyFile() {
        // Statistics are recorded only for a multi-selection; the copy itself runs in any state.
        if(1 == this.mOptionMenuState){
            EventID = "multi_files_copy_button";
            fiheventid = 1035;
            Statistics.eventStatistics(getActivity(), EventID,
                    Statistics.fihPageType[m_iFragmentType], fiheventid);
        }
        mCopyState = CopyState.COPY;
        selectPath(1,1);
    }

    public void downloadFile() {
        if(1 == this.mOptionMenuState){
            EventID = "multi_files_download_button";
            fiheventid = 1041;
            Statistics.eventStatistics(getActivity(), EventID,
                    Statistics.fihPageType[m_iFragmentType], fiheventid);
        }
        mCopyState = CopyState.DOWNLOAD;
        selectPath(1,4);
    }

    // The selection is copied before deleting. Local storage follows the same three routes as the
    // context-menu delete, while other sources open the cloud confirmation. The counts are
    // reported afterwards.
    public void deleteFile() {
        ArrayList<Long> IDList = new ArrayList<Long>(getSelectedList());
        if(1 == this.mOptionMenuState){
            EventID = "multi_files_delete_button";
            fiheventid = 1037;
            Statistics.eventStatistics(getActivity(), EventID,
                    Statistics.fihPageType[m_iFragmentType], fiheventid);
        }
        if (StorageType.TYPE_LOCAL == mDataSourceType) {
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
                    .getIsNeedSdCardUri(SpinnerList
                            .getCurrentSpinnerItem())) {
                Utils.getSdCardUriPreferences(mActivity);
                if (TextUtils.isEmpty(Utils.SDCARD_URI)) {
                    DeleteDialog deleteDialog = new DeleteDialog();
                    deleteDialog.getSdCardUriDialog(mActivity, this,
                            8713);
                } else {
                    doDelete(IDList);
                }
            } else {
                doDelete(IDList);
            }
        } else {
            showCloudDeleteDlg(IDList);
        }
        onItemSelectedChange();
    }

    // Opens the cloud account list by its action string.
    public void cloudAccountMenuOnClick() {
        EventID = "cloud_storage_account_button";
        fiheventid = 1011;
        Statistics.eventStatistics(getActivity(), EventID,
                Statistics.fihPageType[m_iFragmentType], fiheventid);
        Intent intent = new Intent("com.melrolia.cloudagent2.ACCOUNT_LIST");
        startActivity(intent);
    }

    // Ends a search: it clears both search fields, returns to state 0, reloads, and refreshes both
    // the top-bar buttons and the menu.
    public void searchBack() {
        mOptionMenuState = 0;
        strWhere = "";
        strKeyWhere = "";
        resetLoader();
        changeMenuState();
        getActivity().invalidateOptionsMenu();
        mAdapter.notifyDataSetChanged();
    }

    // The top bar's back button leaves the search results as well as the selection.
    public void doCancel2() {
        // Clearing first matters, because doCancel then sees an empty strWhere and picks state 0
        // instead of 2.
        strWhere = "";
        strKeyWhere = "";
        doCancel();
        resetLoader();
    }

    // Fills the top bar's "more" popup with this tab's option menu.
    public void initPopupMenu(PopupMenu popup) {
        Menu menu = popup.getMenu();
        menu.clear();
        // Prepare runs after create so the same visibility rules apply to the popup.
        myCreateOptionsMenu(menu, popup.getMenuInflater());
        myPrepareOptionsMenu(menu);
    }

    // Changes only the type; the URI and columns stay until initCustValues runs, and startQuery
    // compares this type with the spinner's.
    public void setDataSourceType(SpinnerListItem item) {
        mDataSourceType = item.type;
    }

    // Shows the top bar buttons of FileManagerMain for this tab while it is the page shown: none
    // while searching; copy and delete (local) or delete and download (cloud) while selecting;
    // otherwise the view mode switch.
    public void changeMenuState() {
        FileManagerMain main = (FileManagerMain) getActivity();
        // The top bar belongs to whichever tab is visible, so other tabs leave it alone.
        if (main == null || !main.isCurrentVisible(this)) {
            return;
        }
        if (mOptionMenuState == 2) {
            main.setMenuForOtherTabSearch();
        } else if (mOptionMenuState == 1) {
            if (mDataSourceType == StorageType.TYPE_LOCAL) {
                main.setMenuForLocalSelection();
            } else {
                main.setMenuForCloudSelection();
            }
        } else if (mDataSourceType == StorageType.TYPE_LOCAL) {
            main.setMenuForLocalNormal();
        } else {
            main.setMenuForCloudNormal();
        }
    }

    // Returns the shared list itself. The lock covers only the return, so callers that need a
    // stable snapshot copy the list, as deleteFile and CheckItemTask do.
    public List<Long> getSelectedList() {
        synchronized (mCheckedItems) {
            return mCheckedItems;
        }
    }

    // Clearing also reports the new counts through onItemSelectedChange.
    public void clearSelectedList() {
        synchronized (mCheckedItems) {
            mCheckedItems.clear();
        }
        
        onItemSelectedChange();
    }

    // Ignores duplicates, so adding id 5 twice leaves one entry.
    public void add2SelectedList(long id) {
        synchronized (mCheckedItems) {
            if (!mCheckedItems.contains(id)) {
                mCheckedItems.add(id);
            }
        }
    }

    // Removes by value, not by index.
    public void removeSelectedItem(long id) {
        synchronized (mCheckedItems) {
            mCheckedItems.remove(Long.valueOf(id));
        }
    }

    // Returns -1 for a position past the end: with 2 ids, position 2 gives -1.
    public long getSelectedItem(int position) {
        synchronized (mCheckedItems) {
            return (mCheckedItems.size() > position) ? (mCheckedItems
                    .get(position)) : -1;
        }
    }

    public int getSelectedSize() {
        synchronized (mCheckedItems) {
            return mCheckedItems.size();
        }
    }

    // Replaces the whole selection; used when restoring state and when selecting all.
    public void addList2SelectedList(ArrayList<Long> list) {
        synchronized (mCheckedItems) {
            mCheckedItems.clear();
            mCheckedItems.addAll(list);
        }
    }

    public boolean isSelectedListEmpty() {
        synchronized (mCheckedItems) {
            return mCheckedItems.isEmpty();
        }
    }

    public boolean isContainInSelectedList(long id) {
        synchronized (mCheckedItems) {
            return mCheckedItems.contains(id);
        }
    }

    // checked item list
    List<Long> mCheckedItems = new ArrayList<Long>();
    // In selection mode a tap toggles the row: adding enters state 1, and removing the last id
    // returns to state 0 or 2. Outside selection mode the row opens, and any exception while
    // opening becomes a not-available toast.
    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                long id) {
            mSelectedPosition = position;

            ViewHolder holder = (ViewHolder) arg1.getTag();
            if (bMultiSelectMode) {
                if (isContainInSelectedList(holder.fileID)) {
                    removeSelectedItem(holder.fileID);
                    // Deselecting the last item returns to the search menu when a search is
                    // active, as the checkbox listeners do.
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
                // ignore a repeated tap on the same item within 500 ms
                long currenttime = System.currentTimeMillis();
                if (mOldView != null && arg1.equals(mOldView)
                        && (currenttime - mOldTime) < 500) {
                    mOldView = arg1;
                    mOldTime = currenttime;
                } else {
                    mOldView = arg1;
                    mOldTime = currenttime;
                    try {
                        viewItem(holder);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(),
                                R.string.fih_file_browser_application_not_available_txt,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    // Local files open with ACTION_VIEW on the row URI and the lowercased MIME type, and a missing
    // viewer is only logged. Cloud files go to the activity, which opens them by id, path, size
    // and app id.
    private void viewItem(ViewHolder holder) {
        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(holder.uri, holder.mimeType.toLowerCase());
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "ActivityNotFoundException:" + e.toString());
            }
        } else {
            FihFile fihFile = new FihFile();
            fihFile.mID = holder.fileID;
            fihFile.mPath = holder.strPath;
            fihFile.mSize = holder.size;
            fihFile.mAppID = holder.mAppID;

            ((FileManagerMain) getActivity()).openCloudFile2(fihFile);
        }
    }

    private int mSelectedPosition = 0;
    // Returning true consumes the long press, so no context menu follows; in selection mode it
    // returns false.
    AdapterView.OnItemLongClickListener mOnItemlLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> arg0,
                View arg1, int position, long id) {
            if (DEBUG) {
                MyLog.d(TAG, "onItemLongClick position = " + position);
            }
            return !bMultiSelectMode;
        }
    };

    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Stored so getView and running decode tasks know whether scrolling has stopped.
            m_iMyViewState = scrollState;
            switch (scrollState) {
            // Thumbnails are decoded only when scrolling stops, and only for the visible rows. For
            // local storage every fragment type qualifies. For the LAN agent only types 1 and 2
            // qualify, and for other sources only type 4.
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

            	// only decode thumbnails where they are needed, to keep the number of tasks low
            	   if (mDataSourceType == StorageType.TYPE_LOCAL || 
            			   (mDataSourceType == StorageType.TYPE_CLOUDAGENT_LAN
            			   ? (m_iFragmentType == 1 || m_iFragmentType == 2)
            			   : m_iFragmentType == 4)) {
                    
                    int iFirst;
                    int iLast;
                    final AbsListView myView = getMyView();

                    iFirst = view.getFirstVisiblePosition();
                    iLast = view.getLastVisiblePosition();
                    // Positions that are negative or beyond the item count mean the view is not
                    // laid out for the current data, so nothing is decoded.
                    if (iFirst < 0 || iLast < 0 || iFirst >= myView.getCount()
                            || iLast >= myView.getCount()) {
                        return;
                    }

                    final int iMin = (iFirst < iLast) ? iFirst : iLast;
                    final int iMax = (iFirst < iLast) ? iLast : iFirst;

                    ArrayList<ViewHolder> holderList = new ArrayList<ViewHolder>();
                    // getChildAt counts from the first visible row, so child iMax - i runs from 0
                    // to iMax - iMin; with rows 10 to 14 visible, these map to children 0 to 4.
                    for (int i = iMax; i >= iMin; i--) {
                        final View item = myView.getChildAt(iMax - i);
                        ViewHolder holder = (ViewHolder) item.getTag();
                        if (holder != null) {
                            // For one agent type, only rows whose MIME type is image/jpeg are
                            // queued.
                            if (mDataSourceType == StorageType.TYPE_CLOUDAGENT_SUGARSYNC) {
                                if (!TextUtils.isEmpty(holder.mimeType)
                                        && holder.mimeType
                                        .equals("image/jpeg"))
                                    holderList.add(holder);
                            } else
                                holderList.add(holder);
                        }
                    }

                    if (holderList.size() > 0) {
                        // isNeedStop is true, so this task takes a new generation and earlier
                        // scroll tasks stop.
                        new DecodeBitmapThread(getActivity(), holderList, true)
                                .executeOnExecutor(
                                    AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                    }
                }
                break;
            }
        }
    };

    // Re-reads the stored sort type and does nothing when the choice is unchanged. Otherwise it
    // saves the choice, rebuilds strOrder and reloads: with 2 stored and 0 chosen, local storage
    // gets "title ASC".
    private void setSortType(int iSortType) {
        m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey,
                2); // default value
        if (m_iSortType == iSortType) {
            return;
        }

        m_iSortType = iSortType;
        SharedPreferences.Editor editor = mSharedPFS.edit();
        editor.putInt(m_strSortPrefsKey, m_iSortType);
        editor.commit();
        switch (m_iSortType) {
        case 0:
            strOrder = m_strQuery_TITLE + " ASC";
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

    // Applies the chosen sort type, then records a statistics event for it. For a value outside 0
    // to 3, the previous EventID and fiheventid are sent again.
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
            }
            Statistics.eventStatistics(getActivity(), EventID,
                    Statistics.fihPageType[m_iFragmentType], fiheventid);

        }
    };

    
    private void switchViewMode(MenuItem item) {
        switchViewMode(item, null);
    }

    // The same switch for the view mode button of the top bar, which shows the mode the next tap
    // switches to.
    public void switchViewModeForMenu(ImageView imageView) {
        switchViewMode(null, imageView);
    }

    // Flips between list and grid. The hidden view loses its adapter, the visible one gets the
    // adapter, listeners and context-menu registration, and the new mode is saved. Callers pass
    // the menu item or, when it is null, the image view, and the icon shows the mode the next tap
    // switches to.
    private void switchViewMode(MenuItem item, ImageView imageView) {
        if (mViewMode == 0) {
            EventID = "grid_view_button";
            fiheventid = 1012;
            Statistics.eventStatistics(getActivity(), EventID,
                    Statistics.fihPageType[m_iFragmentType], fiheventid);
            mViewMode = 1;
            mGridView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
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
        if (mSharedPFS != null) {
            SharedPreferences.Editor editor = mSharedPFS.edit();
            editor.putInt(m_strViewModeKey, mViewMode);
            editor.commit();
        }

        mCustView.setAdapter(mAdapter);
        mCustView.setOnItemClickListener(mOnItemClickListener);
        mCustView.setOnScrollListener(onScrollListener);
        registerForContextMenu(mCustView);
        mAdapter.notifyDataSetChanged();
    }

    // Opens the local delete confirmation, giving the dialog the fragment, the file operator and
    // mUpdateContentHandler.
    private void doDelete(List<Long> IDs) {
        DeleteDialog deleteDialog = new DeleteDialog();
        deleteDialog.addCustomDeleteDialog(
                mActivity,
                this, IDs, mFileOperator,
                mUpdateContentHandler, m_iFragmentType);
    }

    
    public AbsListView getMyView() {
        return mCustView;
    }

    // Called when this page is selected: it clears the activity's select-all flag, the selection
    // and the search, then reloads.
    public void onCustomPageSelected() {
        ((FileManagerMain) getActivity()).mIsSelectAll = false;
        clearSelectedList();
        mOptionMenuState = 0;
        clearSearchStatus();
        startQuery();
    }

    // Restricts local queries to the current storage root, preferring the item this fragment was
    // set up with. The clause starts with " AND " only when strWhere has text, since it follows
    // that clause: root "/r" gives "_data LIKE '/r/%'" on its own, or " AND _data LIKE '/r/%'"
    // after a search.
    private void setStorageSource() {
        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            String strRootPath;
            if (mCurSpinnerListItem != null && mCurSpinnerListItem.root != null)
                strRootPath = mCurSpinnerListItem.root;
            else
                strRootPath = SpinnerList.getCurrentSpinnerItem().root;

            if (strWhere != null && strWhere.isEmpty() == false)
                strStorageSrc = " AND _data LIKE '"
                        + strRootPath + File.separator
                        + "%'";
            else
                strStorageSrc = "_data LIKE '"
                        + strRootPath + File.separator
                        + "%'";
        }
    }

    // Opens a parenthesis that the last ")" of documentQueryWhere closes, so the two clauses must
    // stay paired.
    private void doDocumentQuery() {
        if (mDataSourceType == StorageType.TYPE_LOCAL)
            strDocuWhere = " AND " + m_strQuery_FORMAT
                    + " != 12289 AND ( " + documentQueryWhere();
    }

    // Keeps plain text, PDF and the listed word-processor, presentation and spreadsheet MIME
    // types. Rows without a MIME type are matched by file extension, so "/x/report.docx" with a
    // null MIME type passes through '%.docx'.
    private String documentQueryWhere() {
        return "mime_type = 'text/plain' OR mime_type = 'application/pdf' OR mime_type = 'application/msword' OR mime_type = 'application/mspowerpoint' OR mime_type = 'application/vnd.ms-excel' OR mime_type LIKE 'application/vnd.openxmlformats-officedocument%' OR ( mime_type IS NULL AND ( _data LIKE '%.doc' OR _data LIKE '%.docx' OR _data LIKE '%.ppt' OR _data LIKE '%.pptx' OR _data LIKE '%.xls' OR _data LIKE '%.xlsx' OR _data LIKE '%.txt' OR _data LIKE '%.pdf'))) ";
    }

    // With the preference off, names starting with a dot are excluded; with no context, the
    // previous clause is kept.
    private void doCusShowHideQuery(Context context) {
        if (context != null) {
            mIsShowHide = Utils.getSharedPreferenceValue(context, "pref_show_hide", false);
            if (!mIsShowHide) {
                // Starts with "AND " and no leading space, relying on the clause before it ending
                // in a space.
                strShowHide = "AND " 
                        + m_strQuery_TITLE + " NOT LIKE '.%'";
            } else {// show hide file
                strShowHide = "";
            }
        } else {
            Log.e(TAG, this + ": Activity that fragment is currently associated with is null!");
        }
    }
    
    // Turns cloud agent responses into handler messages. Listing responses reload non-local lists,
    // and delete sends 4097. A move closes the loader dialog, then on status 0 shows a success
    // toast and reloads; any other status shows a failure toast.
    public void handleCloudAgentResponese(CloudAgentResponseType resType,int iStatus){
        Log.d("florence", "DocumentFragment handleCloudAgentResponese iStatus=" + iStatus);
        switch (resType) {
        case RES_TYPE_LISTFILES:
            if(mDataSourceType != StorageType.TYPE_LOCAL){
                mUpdateContentHandler.sendEmptyMessage(4102);
            }
            break;
        case RES_TYPE_DELETE:
            mUpdateContentHandler.sendEmptyMessage(4097);
            break;
        case RES_TYPE_MOVEFILE:
            ((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
            if (iStatus == 0) {
                mUpdateContentHandler.sendEmptyMessage(8708);
                mUpdateContentHandler.sendEmptyMessage(4102);
            } else {
                mUpdateContentHandler.sendEmptyMessage(8707);
            }
            break;
        case NEW_RES_TYPE_LISTFILES:
            if(((FileManagerApp) mActivity.getApplicationContext()).DEBUG)
                Log.d("gengqiang", "handleCloudAgentResponese NEW_RES_TYPE_LISTFILES");
            if(mDataSourceType != StorageType.TYPE_LOCAL){
                mUpdateContentHandler.sendEmptyMessage(4102);
            }
            break;
        default:
            break;
        }
    }

    // Decodes document thumbnails off the main thread for a list of holders and sets each one as
    // it finishes. Local files use a cache keyed by path, modification time and length; cloud
    // files use app id, file id and path with the date and size values. A cache miss is rendered
    // with Utils.getDocsThumbnial and stored. The loop stops when the page changes, scrolling
    // starts or, for tasks created with isNeedStop, a newer task exists.
    private class DecodeBitmapThread extends
            AsyncTask<Void, Integer, Void> {
        private Context mContext;
        private ArrayList<ViewHolder> mHolderList;
        private FileManagerApp mAP;
        private Bitmap[] mBitmap;
        private int mCurFragmentIndex;
        private boolean mIsNeedStop;
        private long myTaskID;


        public DecodeBitmapThread(Activity activity,
                ArrayList<ViewHolder> holders, boolean isNeedStop) {
            // Holds the application context and the page index current at creation; a later page
            // change stops the loop.
            this.mContext = activity.getApplicationContext();
            this.mHolderList = holders;
            this.mAP = (FileManagerApp) activity.getApplication();
            this.mBitmap = new Bitmap[this.mHolderList.size()];
            mCurFragmentIndex = FileManagerMain.getCurPageIndex();
            mIsNeedStop = isNeedStop;
            // Only scroll-triggered tasks join the generation scheme; single-row tasks from
            // getView never stop because of it.
            if (mIsNeedStop) {
                myTaskID = mGlobalTaskID + 1;
                mGlobalTaskID = myTaskID;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            Bitmap bitmap = null;

            for (int i = 0; i < mHolderList.size(); i++) {
                final String currentpath = mHolderList.get(i).strPath;

                // stop when the page changed, the list scrolls or a newer task started
                if ((FileManagerMain.getCurPageIndex() != mCurFragmentIndex)
                        || (m_iMyViewState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                        || (mIsNeedStop && mGlobalTaskID != myTaskID)) {
                    break;
                }
                ViewHolder holder = mHolderList.get(i);
                bitmap = null;
                if (holder.strPath != null) {
                    if (holder.type == StorageType.TYPE_LOCAL) {
                        File tmpFile = new File(holder.strPath);
                        // Files that no longer exist are skipped.
                        if (tmpFile.exists() == false)
                            continue;

                        bitmap = mAP.getBitmapFromCache(holder.strPath,
                                tmpFile.lastModified(), tmpFile.length());
                        if (bitmap == null) {
                            bitmap = Utils.getDocsThumbnial(getActivity(),
                                    holder.strPath, holder.mimeType);
                            if (bitmap != null) {
                                mAP.AddBitmap2Cache(holder.strPath, bitmap,
                                        tmpFile.lastModified(), tmpFile.length());
                            }
                        }
                    } else if (holder.type == StorageType.TYPE_CLOUD) {
                        bitmap = mAP.getBitmapFromCache(holder.mAppID
                                + holder.fileID + holder.strPath,
                                Long.valueOf(holder.strDate),
                                Long.valueOf(holder.size));
                        if (bitmap == null) {
                            bitmap = Utils.getDocsThumbnial(getActivity(),
                                    holder.strPath, holder.mimeType);
                            if (bitmap != null) {
                                mAP.AddBitmap2Cache(holder.mAppID
                                        + holder.fileID + holder.strPath,
                                        bitmap,
                                        Long.valueOf(holder.strDate),
                                        Long.valueOf(holder.size));
                            }
                        }
                    }

                    // currentpath was read before decoding. If the view was recycled to another
                    // row in the meantime, the paths differ and the bitmap is dropped instead of
                    // landing on the wrong row.
                    if ((bitmap != null) && (currentpath.equals(holder.strPath))) {
                        mBitmap[i] = bitmap;
                        publishProgress(i);
                    }

                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The image is set only while a view in the list still carries this holder as its tag.
            if (mBitmap[values[0]] != null) {
                View view = getMyView().findViewWithTag(mHolderList.get((int) values[0]));
                if (view != null) {
                    mHolderList.get(values[0]).image.setImageBitmap(mBitmap[values[0]]);
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Drops the references so the holders and bitmaps can be collected.
            mBitmap = null;
            mHolderList = null;
        }
    }

    // Adapter over mFilterCursor, which it reads directly from the fragment; both the item and the
    // item id are the position.
    private class CustomAdapter extends BaseAdapter {
        /**
         * The LayoutInflater to use to inflate the new File item.
         */
        private LayoutInflater mInflater;
        private int mCount;
        private Context mContext;

        public CustomAdapter(Context cxt) {
            mContext = cxt;
            mInflater = LayoutInflater.from(cxt);
        }

        /**
         * Reads the count each time, so clearing mFilterCursor empties the list at the next
         * refresh.
         */
        @Override
        public int getCount() {
            if (mFilterCursor == null) {
                mCount = 0;
            } else {
                mCount = mFilterCursor.getCount();
                if (DEBUG) {
                    MyLog.d(TAG, "Doc Adapter cursor count = "
                            + String.valueOf(mFilterCursor));
                }
            }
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
         * Collects the _id of every row for select all, and puts the cursor back where it was.
         * Without a cursor or rows, the list is empty.
         */
        public ArrayList<Long> getAllItemId() {
            ArrayList<Long> ids = new ArrayList<Long>();
            if (mFilterCursor != null) {
                int iCurPostion = mFilterCursor.getPosition();
                int iColumnIndex = mFilterCursor.getColumnIndex(m_strQuery_ID);
                if (mFilterCursor.moveToFirst()) {
                    while (!mFilterCursor.isAfterLast()) {
                        try {
                            ids.add(mFilterCursor.getLong(iColumnIndex));
                        } catch (IllegalStateException ex) {
                            Log.w(TAG, "Custom Adapter IllegalStateException" + ex);
                        }
                        mFilterCursor.moveToNext();
                    }
                    mFilterCursor.moveToPosition(iCurPostion);
                }
            }

            return ids;
        }

        /**
         * <p>
         * Change the underlying cursor to a new cursor. If there is an existing
         * cursor it will be closed.
         * </p>
         * 
         * @param cursor
         *            The new cursor to be used
         */
        public void changeCursor(Cursor cursor) {
            if (cursor == mCursor) {
                return;
            }
            if (mCursor != null) {
                mCursor.close();
            }
            mCursor = cursor;
            // With a keyword, the rows are copied into a MatrixCursor. matrixCursorFromCursor
            // closes mCursor, so only mFilterCursor carries data.
            if (TextUtils.isEmpty(strKeyWhere)) {
                mFilterCursor = mCursor;
            } else {
                mFilterCursor = matrixCursorFromCursor(mCursor, strKeyWhere);
            }
            // A null result invalidates the list instead of only refreshing it.
            if (mFilterCursor != null) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        /**
         * Grid mode (1) and list mode use different text icons.
         */
        private void setDefaultImage(ImageView v) {
            int iconId;
            if (mViewMode == 1) {
                iconId = R.drawable.ic_type_text;
            } else {
                iconId = R.drawable.ic_type_text_l;

            }
            v.setImageResource(iconId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // When FILEMANAGER_PREFS_DB_CHANGE_KEY is set, the first row drawn clears the flag and
            // leaves selection mode.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);  
            boolean selectFileIdChanged = sp.getBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false);  
            if (selectFileIdChanged) {
                sp.edit().putBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false)
                         .commit();  
                doCancel();
            }
            View view;

            if (mViewMode == 1) {
                view = getGridView(position, convertView, parent);
            } else {
                view = getListView(position, convertView, parent);
            }

            ViewHolder holder = (ViewHolder) view.getTag();

            if (holder == null || TextUtils.isEmpty(holder.strPath)) {
                return view;
            }
            Bitmap cacheBmp = null;
            // Local rows check only getBitmapFromMemCache here, while the decode task calls
            // getBitmapFromCache.
            if (holder.type == StorageType.TYPE_LOCAL) {
                File curFile = new File(holder.strPath);
                cacheBmp = mAP.getBitmapFromMemCache(holder.strPath,
                        curFile.lastModified(), curFile.length());
            } else if (holder.type == StorageType.TYPE_CLOUD) {
                cacheBmp = mAP.getBitmapFromCache(holder.mAppID + holder.fileID
                        + holder.strPath, Long.valueOf(holder.strDate),
                        Long.valueOf(holder.size));
            }

            // A cached bitmap is shown at once. While idle, a one-row decode task without
            // generation checks starts; while scrolling, the default icon stays until the scroll
            // listener decodes the visible rows.
            if (cacheBmp != null) {
                holder.image.setImageBitmap(cacheBmp);
            } else if (m_iMyViewState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                Log.d("document", "SCROLL_STATE_IDLE");
                setDefaultImage(holder.image);
                ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
                list.add(holder);
                new DecodeBitmapThread(getActivity(), list, false)
                        .executeOnExecutor(
                            AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
            } else {
                setDefaultImage(holder.image);
            }

            return view;
        }

        /**
         * Inflates a grid cell only when there is no view to reuse, and keeps its views in a
         * ViewHolder tag. A reused cell keeps its holder, which is refilled from the cursor.
         */
        private View getGridView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.grid_item_icon_text,
                        null);

                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.icon);
                holder.check = (CheckBox) convertView
                        .findViewById(R.id.check_icon);
                holder.menuKey = (ImageView) convertView
                        .findViewById(R.id.menu_key);
                holder.title = (TextView) convertView.findViewById(R.id.name);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (mFilterCursor != null) {
                if (mDataSourceType == StorageType.TYPE_LOCAL)
                    setLocalViewItem(holder, position, mFilterCursor);
                else
                    setCloudViewItem(holder, position, mFilterCursor);
            }
            return convertView;
        }

        /**
         * Same reuse scheme for list rows, inflated against the parent so the layout parameters
         * fit the list.
         */
        private View getListView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (null == convertView) {
                // Inflate a view template
                convertView = mInflater.inflate(R.layout.list_item_icon_text,
                        parent, false);

                holder = new ViewHolder();
                holder.check = (CheckBox) convertView
                        .findViewById(R.id.check_icon);
                holder.image = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.name);
                holder.menuKey = (ImageView) convertView.findViewById(R.id.menu_key);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Paint.FontMetrics fm = holder.title.getPaint().getFontMetrics();
            // One text line's height plus 2 pixels: descent 5 and top -20 give 27, so a row of 54
            // pixels fits two lines.
            int h = (int) Math.ceil(fm.descent - fm.top)+2;


            // with a large font scale, give the row room for two text lines
            if (getActivity() != null
                    && Utils.getFontScale(getActivity()) > 1.0f
                    && CDAUtils.getAndroidSDKVerdion() < android.os.Build.VERSION_CODES.LOLLIPOP
                    ) {
                holder.linear = (LinearLayout) convertView.findViewById(R.id.linear);
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        h * 2 );
                holder.linear.setLayoutParams(layoutParams);

            }
            if (mFilterCursor != null) {

                if (mDataSourceType == StorageType.TYPE_LOCAL) {
                    setLocalViewItem(holder, position, mFilterCursor);
                } else {
                    setCloudViewItem(holder, position, mFilterCursor);
                }
            }
            return convertView;
        }

        /**
         * Fills a holder from the cloud or agent cursor row at the position, with empty column
         * names falling back to agent defaults such as DisplayName and fullPath. The row URI is
         * the query URI plus the id, so id 42 gives ".../42". Checkbox state follows the
         * selection. The menu key opens the context menu but is hidden while anything is selected.
         */
        private void setCloudViewItem(ViewHolder holder, int position,
                Cursor cursor) {

            if (cursor.moveToPosition(position) == false)
                return;
            int displaynameid = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_DISPLAY_NAME) ?
                    "DisplayName" : m_strQuery_DISPLAY_NAME);
            int sizeid = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_SIZE) ?
                    "Size" : m_strQuery_SIZE);
            int mimetypeid = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_MIME_TYPE) ?
                    "MediaType" : m_strQuery_MIME_TYPE);
            int pathid = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_DATA) ?
                    "fullPath" : m_strQuery_DATA);
            int dateId = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_MODIFY_DATE) ?
                    "LastModified" : m_strQuery_MODIFY_DATE);
            int Rid = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_ID) ?
                    "_id" : m_strQuery_ID);

            holder.type = mDataSourceType;
            holder.fileID = cursor.getLong(Rid);
            holder.title.setText(cursor.getString(displaynameid));
            holder.uri = Uri.withAppendedPath(m_uriQuery_URI,
                    Long.toString(holder.fileID));
            holder.position = position;
            holder.mimeType = cursor.getString(mimetypeid);
            holder.strPath = cursor.getString(pathid);
            holder.size = cursor.getLong(sizeid);
            holder.strDate = cursor.getString(dateId);
            holder.strName = cursor.getString(displaynameid);
            holder.mAppID = mAppID;

            // whether to multichoice mode
            if (bMultiSelectMode == true) {
                if (isContainInSelectedList(holder.fileID)) {
                    holder.check.setChecked(true);
                } else {
                    holder.check.setChecked(false);
                }
            } else {
                holder.check.setChecked(false);
            }

            // The id rides on the checkbox tag because other rows reuse the holder; the listener
            // reads the id when tapped.
            holder.check.setTag(holder.fileID);
            holder.check.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CheckBox check = (CheckBox) v;
                    assert (check != null && check.getTag() != null);
                    long fileId = (Long) check.getTag();
                    String curPageID = null;
                    short fihcurpageid = 132;

                    // Removing the last id ends selection mode and moves page statistics from the
                    // select view back to the document page; the first added id does the reverse
                    // and enters state 1.
                    if (isContainInSelectedList(fileId)) {
                        removeSelectedItem(fileId);
                        if (isSelectedListEmpty()) {
                            if (TextUtils.isEmpty(strWhere))
                                mOptionMenuState = 0;
                            else
                                mOptionMenuState = 2;
                            bMultiSelectMode = false;
                            Statistics.pageEnd(getActivity(),
                                    "file_select_view",
                                    (short) 138);
                            switch (m_iFragmentType) {
                                case 4:
                                    curPageID = "file_list_doc_view";
                                    fihcurpageid = 1312;
                                    break;
                                default:
                                    break;
                            }
                            if (curPageID != null) {
                                Statistics.pageStatistics(getActivity(), curPageID,
                                        fihcurpageid);
                            }
                        }

                    } else {
                        add2SelectedList(fileId);
                        if (mOptionMenuState != 1) {
                            switch (m_iFragmentType) {
                                case 4:
                                    curPageID = "file_list_doc_view";
                                    fihcurpageid = 1312;
                                    break;
                                default:
                                    break;
                            }
                            if (curPageID != null) {
                                Statistics.pageEnd(getActivity(), curPageID,
                                        fihcurpageid);
                            }
                            Statistics.pageStatistics(getActivity(),
                                    "file_select_view",
                                    (short) 138);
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
                    // Opens the row's context menu through the list view, as a long press would.
                    parent.showContextMenuForChild(v);
                }
            });
            
            if (!isSelectedListEmpty()) {
                holder.menuKey.setVisibility(View.GONE);
            } else {
                holder.menuKey.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Same as setCloudViewItem for media-store rows: the title is the file name from the path
         * column, and a missing MIME type is looked up from the file extension.
         */
        private void setLocalViewItem(ViewHolder holder, int position,
                Cursor cursor) {

            if (cursor.moveToPosition(position) == false) {
                return;
            }


            int dataIdx = cursor.getColumnIndex(m_strQuery_DATA);
            File curFile = new File(cursor.getString(dataIdx));

            curFile.getName();

            int idIdx = cursor.getColumnIndex(m_strQuery_ID);
            holder.type = StorageType.TYPE_LOCAL;
            holder.title.setText(curFile.getName());
            holder.uri = Uri.withAppendedPath(m_uriQuery_URI,
                    Long.toString(cursor.getLong(idIdx)));
            holder.position = position;

            holder.fileID = cursor.getLong(cursor
                    .getColumnIndex(m_strQuery_ID));
            holder.mimeType = cursor.getString(cursor
                    .getColumnIndex(m_strQuery_MIME_TYPE));
            // Rows without a MIME type, which documentQueryWhere admits by extension, get one from
            // MimeTypeMap so they can still be opened.
            if (holder.mimeType == null) {
                holder.mimeType = MimeTypeMap.getSingleton()
                        .getMimeTypeFromPath(curFile.getAbsolutePath());
            }
            holder.strPath = cursor.getString(cursor
                    .getColumnIndex(m_strQuery_DATA));

            // whether to multichoice mode
            if (bMultiSelectMode == true) {
                if (isContainInSelectedList(holder.fileID)) {
                    holder.check.setChecked(true);
                } else {
                    holder.check.setChecked(false);
                }
            } else {
                holder.check.setChecked(false);
            }

            holder.check.setTag(holder.fileID);
            holder.check.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CheckBox check = (CheckBox) v;
                    assert (check != null && check.getTag() != null);
                    long fileId = (Long) check.getTag();
                    String curPageID = null;
                    short fihcurpageid = 132;

                    if (isContainInSelectedList(fileId)) {
                        removeSelectedItem(fileId);
                        if (isSelectedListEmpty()) {
                            if (TextUtils.isEmpty(strWhere))
                                mOptionMenuState = 0;
                            else
                                mOptionMenuState = 2;
                            bMultiSelectMode = false;
                            Statistics.pageEnd(getActivity(),
                                    "file_select_view",
                                    (short) 138);
                            switch (m_iFragmentType) {
                            case 4:
                                curPageID = "file_list_doc_view";
                                fihcurpageid = 1312;
                                break;
                            default:
                                break;
                            }
                            if (curPageID != null)
                                Statistics.pageStatistics(getActivity(),
                                        curPageID, fihcurpageid);
                        }

                    } else {
                        add2SelectedList(fileId);
                        if (mOptionMenuState != 1) {
                            switch (m_iFragmentType) {
                            case 4:
                                curPageID = "file_list_doc_view";
                                fihcurpageid = 1312;
                                break;
                            default:
                                break;
                            }
                            if (curPageID != null) {
                                Statistics.pageEnd(getActivity(), curPageID,
                                        fihcurpageid);
                            }
                            Statistics.pageStatistics(getActivity(),
                                    "file_select_view",
                                    (short) 138);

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

            if (!isSelectedListEmpty()) {
                holder.menuKey.setVisibility(View.GONE);
            } else {
                holder.menuKey.setVisibility(View.VISIBLE);
            }
        }
    }

    // Main-thread completion handler shared with dialogs, the activity and worker threads. Most
    // cases leave selection mode, choose state 0 or 2 depending on whether a search is active,
    // refresh the menu and often reload.
    private Handler mUpdateContentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
            case 4102: // query data
                if (getActivity() != null) {
                    startQuery();
                }
                break;
            // Leaves selection mode, closes the wait dialog, reloads and reports counts; sent
            // after a move request and on a delete response.
            case 4097:
                bMultiSelectMode = false;
                clearSelectedList();
                mAdapter.notifyDataSetChanged();
                if (TextUtils.isEmpty(strWhere))
                    mOptionMenuState = 0;
                else
                    mOptionMenuState = 2;

                dissmissWaitDialog();
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                    startQuery();
                }
                onItemSelectedChange();
                ScoringMech.finishTask(0, 1);
                break;

            // Leaves selection mode without reloading; doCloudDelete sends 4098 when its request
            // fails.
            case 4098:
            case 4100:
            case 4103:
                bMultiSelectMode = false;
                clearSelectedList();
                mAdapter.notifyDataSetChanged();
                if (strWhere != null && TextUtils.isEmpty(strWhere))
                    mOptionMenuState = 0;
                else
                    mOptionMenuState = 2;
                
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
                break;

            case 4099: // cloud delete
                // With nothing selected, the context-menu row is deleted; otherwise the whole
                // selection is.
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

            case 4104: // download finished
            case 4105: // upload finished
                // Sent by doDownloadAsync and doUploadAsync whether or not the request succeeded,
                // so the loader dialog always closes.
                bMultiSelectMode = false;
                clearSelectedList();
                mAdapter.notifyDataSetChanged();
                if (strWhere != null && TextUtils.isEmpty(strWhere))
                    mOptionMenuState = 0;
                else
                    mOptionMenuState = 2;

                if (getActivity() != null) {
                    ((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
                    getActivity().invalidateOptionsMenu();
                    startQuery();
                }
                ScoringMech.finishTask(0, 1);
                break;

            case 8707: // move failed
                Toast.makeText(mActivity,
                        R.string.fih_file_browser_move_fail,
                        Toast.LENGTH_SHORT).show();
                break;
            case 8708: // move succeeded
                Toast.makeText(mActivity,
                        R.string.fih_file_browser_move_success,
                        Toast.LENGTH_SHORT).show();
                break;
            case 8709: // upload started
                Toast.makeText(mActivity,
                        R.string.fih_file_browser_copy_upload,
                        Toast.LENGTH_LONG).show();
                break;
            case 8192: // sign out
                doSignOut();
                break;
            case 8448: // select path
                int storageId = msg.arg1;
                // Only storage id 5 opens the picker, with fetch type 32 and operation 3; other
                // ids do nothing.
                switch(storageId){
                case 5:
                       selectPath(32, 3);
                    break; 
                default:
                    break;
                }
                
                break;
            default:
                break;
            }
        }
    };

    // Loads cloud and agent listings off the main thread and hands them to the adapter; startQuery
    // queues it on the serial executor.
    class LoadCloudDataTask extends AsyncTask<String, Void, Cursor>{
        private static final String TAG = "LoadCloudDataTask";

        public LoadCloudDataTask() {
        }
        
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Cursor doInBackground(String... params) {
            Log.w("gengqiang", "LoadCloudDataTask->doInBackground");
            if(mDataSourceType != StorageType.TYPE_LOCAL && getActivity() != null)
            {
                int CLOUD_TYPE = 5;           
                String[] PROJECTIONS_CLOUD = null;
                PROJECTIONS_CLOUD = new String[] { m_strQuery_ID, 
                          m_strQuery_DATA, 
                          m_strQuery_DISPLAY_NAME,
                          m_strQuery_MIME_TYPE, 
                          m_strQuery_SIZE, 
                          m_strQuery_MODIFY_DATE
                          };
                // Passes the search clause, order, projection, and the MIME and name columns to
                // CloudClient together with the constant type 5.
                return CloudClient.ListMimeTypeFilterfromDBCursor(getActivity(),
                        m_uriQuery_URI, CLOUD_TYPE, strWhere,
                        strOrder, PROJECTIONS_CLOUD, m_strQuery_MIME_TYPE, m_strQuery_DISPLAY_NAME);
            }
                return null;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            Log.w("gengqiang", "LoadCloudDataTask->onPostExecute");
            // The source may have changed or the fragment may have detached during loading; in
            // that case the cursor is closed instead of shown.
            if(mDataSourceType != StorageType.TYPE_LOCAL && getActivity() != null)
            {
                mAdapter.changeCursor(cursor);
                if (myPrgBar != null) {
                    myPrgBar.setVisibility(View.INVISIBLE);
                }
            } else if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Runs local media-store queries. AsyncQueryHandler delivers onQueryComplete on the thread
    // that created it, here the main thread in onCreate.
    private final class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // A result for a source that is no longer local, or for a detached fragment, is closed
            // and ignored.
            if (mDataSourceType != StorageType.TYPE_LOCAL
                    || getActivity() == null) {
                if (cursor != null)
                    cursor.close();
                return;
            }

            int iCurCount = 0;

            // When m_iFragmentType is 4, the progress bar hides only once mAP.isNeedScanApk()
            // returns false.
            if (m_iFragmentType == 4) {
                if (mAP != null && mAP.isNeedScanApk() == false
                        && myPrgBar != null)
                    myPrgBar.setVisibility(View.INVISIBLE);
            } else {
                if (myPrgBar != null)
                    myPrgBar.setVisibility(View.INVISIBLE);
            }

            if (cursor != null) {
                iCurCount = cursor.getCount();
                if (DEBUG) {
                    MyLog.d(TAG, "onQueryComplete count = " + iCurCount);
                }               	
            }
            
            if(isAdded()){
                mAdapter.changeCursor(cursor);
                // If the activity is in select-all mode, the new rows are selected too.
                if (((FileManagerMain) getActivity()).mIsSelectAll == true)
                    doSelectAll();
        	}else{
            	if (cursor != null) 
                    cursor.close();
            }
        
        	// A changed row count, for example 12 before a delete and 11 after, triggers a check
        	// that the selected ids still exist.
        	if (m_iMyItemsCount != iCurCount) {
                m_iMyItemsCount = iCurCount;
                postHandlerCheckItemTask();
            }
        }
    }
    
    // Carries out the operation recorded in mCopyState with the folder the picker returned. Copy
    // works local to local, through a DocumentFile tree when the destination needs one, or local
    // to cloud by folder id; other pairs do nothing. Move runs locally or asks the cloud service,
    // and download and upload use cloud requests. Any other state shows an illegal-operation toast
    // and leaves selection mode.
    private void doNewPaste(Intent result,
            SpinnerListItem fromSpinnerItem, SpinnerListItem toSpinnerItem,
            List<Long> selectedFileList) {
        String toPath;
        switch (mCopyState) {
        case COPY:
            if (fromSpinnerItem.type == StorageType.TYPE_LOCAL
                      && toSpinnerItem.type == StorageType.TYPE_LOCAL) {
                Uri uri = (Uri) result.getParcelableExtra("DOWNLOAD_PATH");
                
                // A destination that needs a tree URI gets a DocumentFile for the picked tree and
                // the path from FETCH_FOLDER_FETCH_PATH_KEY; otherwise the path of DOWNLOAD_PATH
                // is used.
                if (FileOperator.getIsNeedSdCardUri(SelectPathSpinnerList.getCurrentSpinnerItem())) {
                    DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
                    toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                    doLocalPaste(toPath, pickedDir, false, false, selectedFileList);
                } else {
                    toPath = uri.getPath();
                    doLocalPaste(toPath, false, selectedFileList);
                }
            } else if (fromSpinnerItem.type == StorageType.TYPE_LOCAL
                    && toSpinnerItem.type == StorageType.TYPE_CLOUD) {
                // local up to the cloud
                toPath = String.valueOf(result.getLongExtra(
                                "FETCH_FOLDER_FETCH_PATH_KEY2", 0));
                
                // The cloud folder id, 0 when absent, is passed as text and parsed back inside
                // doCloudPaste.
                doCloudPaste(toSpinnerItem.appid, selectedFileList, toPath);
            }
            break;

        case MOVE:
            switch (fromSpinnerItem.type) {
            case TYPE_LOCAL: { // from local
                Uri uri = (Uri) result.getParcelableExtra("DOWNLOAD_PATH");
                if (uri != null) {
                    // A plain file move is used only when neither the destination nor the source
                    // and destination pair needs tree access. Otherwise the DocumentFile route
                    // runs, with the isNeedDelSdCardFile flag computed from the removable states
                    // of both items.
                    if(!FileOperator.getIsNeedSdCardUri(toSpinnerItem)
                            && !(FileOperator.getIsNeedSdCardUri
                                    (Boolean.valueOf(fromSpinnerItem.isRemovable && !fromSpinnerItem.root.toLowerCase()
                                            .contains("usb")),
                                            Boolean.valueOf(!toSpinnerItem.isRemovable || toSpinnerItem.root.toLowerCase()
                                            .contains("usb"))))){
                        toPath = uri.getPath();
                        doLocalPaste(toPath, true, selectedFileList);
                    } else {
                        toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                        DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
                        doLocalPaste(toPath, pickedDir, (FileOperator.getIsNeedSdCardUri
                                (Boolean.valueOf(!fromSpinnerItem.isRemovable), Boolean.valueOf(toSpinnerItem.isRemovable))
                               || FileOperator.getIsNeedSdCardUri(
                                    Boolean.valueOf(!fromSpinnerItem.isRemovable), Boolean.valueOf(!toSpinnerItem.isRemovable))),
                                    true, selectedFileList);
                    }
                   
                } else {
                    Toast.makeText(mActivity,
                            R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT)
                            .show();
                }

                // The local move clears the selection once the paste has been started.
                clearOptionStatus();
                break;
            }

            // The cloud move sends the folder id to the cloud service, and doMoveAsync2 then posts
            // 4097.
            case TYPE_CLOUD: // pasted from the cloud
                 toPath = String.valueOf(result.getLongExtra(
                                "FETCH_FOLDER_FETCH_PATH_KEY2", 0));
                
                 Log.d("florence", "DocumentFragment move toPath=" + toPath);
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
        case DOWNLOAD: {
            Uri uri = (Uri) result
                            .getParcelableExtra("DOWNLOAD_PATH");
            // Download targets the local folder path from DOWNLOAD_PATH.
            toPath = uri.getPath();

            doDownloadAsync(toPath, fromSpinnerItem, selectedFileList);
            break;
        }
        case UPLOAD:
            Uri inUri = (Uri) result.getParcelableExtra("DOWNLOAD_PATH");
            if (inUri == null) {
                Toast.makeText(mActivity,
                        R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
                break;
            }

            // The folder id is whatever follows the provider URI and a slash, so "<base>/123"
            // gives "123". URIs of other providers fall back to FETCH_FOLDER_FETCH_PATH_KEY, and
            // an empty value cancels.
            String inUriString = inUri.toString();
            String appid = result.getStringExtra("FETCH_FOLDER_APPID_KEY");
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
                } else {
                    toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                    if(TextUtils.isEmpty(toPath)) {
                        doCancel();
                        break;
                    }
                }
                
                doUploadAsync(appid, toPath, selectedFileList);
            } else {
                doCancel();
            }
            break;
        default:
            ToastUtil.showToast(getActivity(),
                    R.string.fih_file_browser_error_illegal_operation);
            doCancel();
            break;
        }
    }

    // Shows the loader, then requests the download of all selected ids on a worker thread; 4104
    // follows whether or not the request throws.
    private void doDownloadAsync(final String toPath, 
            final SpinnerListItem fromSpinnerItem, final List<Long> selectedFileList) {
        ((FileManagerMain) getActivity()).showLoaderWaitDlg();
        new Thread() {
            @Override
            public void run() {
                long[] transformedList = new long[selectedFileList.size()];
                for (int i = 0; i < selectedFileList.size(); i++)
                    transformedList[i] = selectedFileList.get(i);
                
                try {
                    Log.e("gengqiang", "doDownloadAsync appid=" + fromSpinnerItem.appid);
                    new CloudServiceProxy(getActivity()
                            .getApplicationContext()).reqDownloadMultiFiles(
                            fromSpinnerItem.appid, transformedList, toPath, true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                mUpdateContentHandler.sendEmptyMessage(4104);
            }
        }.start();                
    }
    
    // Resolves file paths from the ids and requests their upload on a worker thread; toPath must
    // parse as a long folder id. Parse and remote errors are logged, and 4105 follows in every
    // case.
    private void doUploadAsync(final String appid, final String toPath, final List<Long> selectedFileList) {
        ((FileManagerMain) getActivity()).showLoaderWaitDlg();
        new Thread() {
            @Override
            public void run() {
                try {
                    ArrayList<String> fileListArray = 
                            DeleteDialog.getFilePathArrayFromID(getActivity(), selectedFileList, m_iFragmentType);
                    String[] fileLists = new String[fileListArray.size()];

                    for (int i = 0; i < fileListArray.size(); i++)
                        fileLists[i] = fileListArray.get(i);
                    new CloudServiceProxy(getActivity()
                            .getApplicationContext()).reqUploadMultiFiles(appid,
                                    fileLists, Long.parseLong(toPath), true);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                mUpdateContentHandler.sendEmptyMessage(4105);
            }
        }.start();        
    } 
    
    // Requests a cloud move of the selected ids to the folder id on a worker thread, and posts
    // 4097 afterwards in every case. On RemoteException it also asks the activity to close the
    // loader dialog.
    private void doMoveAsync2(final String toPath, 
    		             final SpinnerListItem fromSpinnerItem, 
    		             final List<Long> selectedFileList) {
    	((FileManagerMain) getActivity()).showLoaderWaitDlg();
    	new Thread() {
    		@Override
    		public void run() {
    			boolean isNeedDismiss = false;
    			long[] fileListsId = new long[selectedFileList.size()];
    			
    			for (int i = 0; i < selectedFileList.size(); i++)
    				fileListsId[i] = selectedFileList.get(i);
    			
    			try {
    				new CloudServiceProxy(getActivity()
    						             .getApplicationContext())
    						             .reqMoveFile(fromSpinnerItem.appid, 
    						        		          fileListsId, 
    						        		          Long.parseLong(toPath));
    			} catch (RemoteException e) {
                    isNeedDismiss = true;
    			}
    			
    			mUpdateContentHandler.sendEmptyMessage(4097);
    			
    			if (isNeedDismiss) {
    			    ((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
    			}

    		}
    	}.start();    	
    }
    
    // Maps ids to paths for an agent type. The LAN type reads _data and the others read fullPath,
    // each from its own provider URI, and ids [4, 9] query "_id In (4, 9)". No activity, no ids or
    // another type give an empty list; a failing query is logged and returns what was read so far.
    private List<String> getCloudPathsFromIDs(StorageType type, List<Long> ids, String appid) {
        List<String> paths = new ArrayList<String>();

        String idColumn = "_id";
        String pathColumn = "fullPath";
        if (type == StorageType.TYPE_CLOUDAGENT_LAN) {
            idColumn = "_id";
            pathColumn = "_data";
        }

        if (getActivity() == null || ids == null || ids.size() <= 0)
            return paths;

        String strArrayList = ids.toString();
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

        if (queryUri != null) {
            Cursor cursor = null;
            try {
                cursor = getActivity().getContentResolver().query(
                        queryUri, selection, where, null, null);

                if (null != cursor && cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        String path = cursor.getString(cursor.
                                getColumnIndex(pathColumn));
                        paths.add(path);
                        cursor.moveToNext();
                    }
                }

            } catch (Exception e_) {
                MyLog.custException(TAG, "", e_);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return paths;
    }

    // Clears the shared search fields. Only search state 2 drops to 0; selection state 1 is kept.
    public static void clearSearchStatus() {
        strWhere= "";
        strKeyWhere = "";
        Log.d("florence", "mOptionMenuState=" + mOptionMenuState);
        if (mOptionMenuState == 2)
            mOptionMenuState = 0;
    }

    // The dialog can be cancelled with back but not by touching outside it.
    private void initWaitDialog() {
        mFileLoaderPrgDialog = new ProgressDialog(getActivity());
        mFileLoaderPrgDialog.setMessage(getString(R.string.fih_file_browser_waiting_txt));
        mFileLoaderPrgDialog.setCancelable(true);
        mFileLoaderPrgDialog.setCanceledOnTouchOutside(false);
    }

    private void showWaitDialog() {
        if (mFileLoaderPrgDialog != null)
            mFileLoaderPrgDialog.show();
    }

    private void dissmissWaitDialog() {
        Utils.DismissMyDialog(mFileLoaderPrgDialog);
    }

    // Replaces the selection with every row id. Only a non-empty result enters state 1 and moves
    // page statistics to the select view; with no rows, the selection ends empty and the mode
    // flags stay as they were. Counts are reported in both cases.
    public void doSelectAll() {
        EventID = "select_button";
        fiheventid = 101;
        Statistics.eventStatistics(getActivity(), EventID,
                Statistics.fihPageType[m_iFragmentType], fiheventid);

        ArrayList<Long> tmpList = mAdapter.getAllItemId();
        addList2SelectedList(tmpList);
        if (getSelectedSize() >0) {
            bMultiSelectMode = true;
            mOptionMenuState = 1;
            getActivity().invalidateOptionsMenu(); // call onPrepareOptionsMenu
            mAdapter.notifyDataSetChanged();
            Statistics.pageEnd(getActivity(),
                    CustomType[m_iFragmentType],
                    Statistics.fihPageType[m_iFragmentType]);
            Statistics.pageStatistics(getActivity(),
                    "file_select_view",
                    (short) 138);
        }
        onItemSelectedChange();
    }
    
    // Lets the user send a share link. Row 0 copies it to the clipboard, and any other row sends
    // it as text, with the prefix, to that app's activity. From Lollipop on the dialog uses the
    // app theme, and earlier the action bar's themed context; without an activity nothing shows.
    private void showShareDialog(final String shareLink) {
        Context ctx = null;
        if (getActivity() != null) {
            if (CDAUtils.getAndroidSDKVerdion() >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                ctx = new ContextThemeWrapper(getActivity(),R.style.InLifeTheme);
            } else {
                ctx = getActivity().getActionBar().getThemedContext();
                ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
            }
        }
        
        if (ctx != null) {
            View view = View.inflate(ctx, R.layout.share_link_dialog, null);
            ListView mListView = (ListView)view.findViewById(R.id.list_view);
            final ShareLinkListAdapter linkListAdapter = new ShareLinkListAdapter(Utils.getShareAppList(getActivity()),getActivity());
            mListView.setAdapter(linkListAdapter);
    
            final Dialog dialog = new AlertDialog.Builder(ctx).setTitle(R.string.share_link_title).setView(view).create();
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    // the first entry copies the link to the clipboard
                    if (position != 0) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        AppInfo appInfo = (AppInfo) linkListAdapter.getItem(position);
                        shareIntent.setComponent(new ComponentName(appInfo.getAppPkgName(), appInfo.getAppLauncherClassName()));
                        shareIntent.setType("text/plain");
                        String share_link_toast = getResources().getString(R.string.share_link_toast);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, share_link_toast + shareLink);
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(shareIntent);
                        dialog.dismiss();
                    } else {
                        ClipboardManager clip = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        clip.setText(shareLink);
                        dialog.dismiss();
                    }
                }
            });
        }
    }
    
    // Reports the selected and total row counts, such as 3 of 20, to the activity, only from
    // Lollipop on and only while this fragment is the top view.
    public void onItemSelectedChange() {
        FileManagerMain fileManager = (FileManagerMain) getActivity();
        if (fileManager != null && (CDAUtils.getAndroidSDKVerdion() >= android.os.Build.VERSION_CODES.LOLLIPOP) && fileManager.isFragmentTopView(this)) {
            int argcheckCount = mCheckedItems.size();
            int argfileCount = getCusCount();

            if (countListener != null)
                countListener.onItemSelectedChange(argcheckCount, argfileCount);
        }
    }
	
    // Places a thumbnail that arrived for a cloud file on its visible row. Null input is ignored,
    // agent and LAN paths are ignored unless the source is TYPE_CLOUD, and only fragment types 1
    // and 2 proceed. While idle, it scans the visible rows and stops at the first whose path
    // matches.
    public void updateCloudThumbnail(String filePath, Bitmap bitmap) {
        if (filePath == null || bitmap == null) {
            return;
        }

        if (filePath.startsWith(CloudAgentManager.gBaiduRootPath)
                && mDataSourceType != StorageType.TYPE_CLOUD) {
            return;
        }

        if (filePath.startsWith("/SugarSync/magicBriefcase")
                && mDataSourceType != StorageType.TYPE_CLOUD) {
            return;
        }

        if (filePath.startsWith(LanDeviceUtil.LAN_DISK_ROOT_PATH)
                && mDataSourceType != StorageType.TYPE_CLOUD) {
            return;
        }

        if (m_iFragmentType != 1
                && m_iFragmentType != 2) {
            return;
        }

        final AbsListView absCustView = getMyView();
        if (absCustView != null
                && m_iMyViewState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

            int iFirst, iLast;

            iFirst = absCustView.getFirstVisiblePosition();
            iLast = absCustView.getLastVisiblePosition();
            if (iFirst < 0 || iLast < 0 || iFirst >= absCustView.getCount()
                    || iLast >= absCustView.getCount()) {
                return;
            }

            final int iMin = (iFirst < iLast) ? iFirst : iLast;
            final int iMax = (iFirst < iLast) ? iLast : iFirst;
            for (int i = iMax; i >= iMin; i--) {
                final View item = absCustView.getChildAt(iMax - i);
                ViewHolder holder = (ViewHolder) item.getTag();
                if (holder != null && holder.strPath != null
                        && holder.strPath.equals(filePath)) {
                    holder.image.setImageBitmap(bitmap);
                    break;
                }
            }
        }
    }

    // Leaves selection mode, keeping the search results when a search is active, and refreshes the
    // menu and rows.
    public void doCancel() {
        if ( strWhere != null && TextUtils.isEmpty(strWhere)) {
            mOptionMenuState = 0;
        } else {
            mOptionMenuState = 2;
        }
        bMultiSelectMode = false;
        clearSelectedList();
        getActivity().invalidateOptionsMenu();
        mAdapter.notifyDataSetChanged();
    }
    
    // Like doCancel but without refreshing the menu; page statistics return to the document page
    // only when no search is active.
    private void clearOptionStatus() {
        bMultiSelectMode = false;
        clearSelectedList();

        if (strWhere != null && TextUtils.isEmpty(strWhere)) {
            mOptionMenuState = 0;

            String curPageID = null;
            short fihcurpageid = 132;

            Statistics.pageEnd(getActivity(), "file_select_view",
                    (short) 138);
            switch (m_iFragmentType) {
            case 4:
                curPageID = "file_list_doc_view";
                fihcurpageid = 1312;
                break;
            default:
                break;
            }
            if (curPageID != null)
                Statistics.pageStatistics(getActivity(), curPageID,
                        fihcurpageid);

        } else
            mOptionMenuState = 2;
    }

    // Returns false when it handled back: a selection is cancelled with statistics, or a search is
    // cleared and the list reloaded. In state 0 it returns true so the caller handles back.
    public boolean onBackPressed() {
        String curPageID;
        short fihcurpageid;

        if (mOptionMenuState == 1) {
            doCancel();
            curPageID = null;
            fihcurpageid = 132;
            Statistics.pageEnd(getActivity(), "file_select_view",
                    (short) 138);
            switch (m_iFragmentType) {
          case 4:
              curPageID = "file_list_doc_view";
              fihcurpageid = 1312;
              break;
          default:
              break;
            }
            if (curPageID != null)
                Statistics.pageStatistics(getActivity(), curPageID,
                        fihcurpageid);
            return false;
        } else if (mOptionMenuState == 2) {
            mOptionMenuState = 0;
            strWhere = "";
            strKeyWhere = "";
            resetLoader();
            getActivity().invalidateOptionsMenu();
            mAdapter.notifyDataSetChanged();
            return false;
        } else
            return true;
    }

    // Opens the folder picker, whose answer comes back under REQUEST_CODE_PICK_PATH_DOC. Callers
    // pass operation 1 for copy, 2 for move, 4 for download and 3 from message 8448, with fetch
    // type 1, 2, 4 or 32 depending on the source. The extras also carry the read-only flag,
    // removable state and root of the current item.
    private void selectPath(int fetchType,int optionID){
        Intent copyIntent = new Intent("com.melrolia.filemanager.DOWNLOAD_LOCATION");
        copyIntent.putExtra("FETCH_FOLDER_FROM", getActivity().getPackageName());
        copyIntent.putExtra("FETCH_FOLDER_TYPE", fetchType);
        copyIntent.putExtra("FRAGMENT_FILE_OPERATION_TYPE_KEY", optionID);
        copyIntent.putExtra("MSG_CLOUD_DISK_COPY", ((FileManagerMain) getActivity()).getCloudReadOnly());
        copyIntent.putExtra("SPINNER_CURRENT_ITEM_ISREMOVABLE", SpinnerList.getCurrentSpinnerItem().isRemovable);
        copyIntent.putExtra("IS_FROM_FILEMANAGER", true);
        copyIntent.putExtra("SPINNERITEM_ROOT", SpinnerList.getCurrentSpinnerItem().root);
        startActivityForResult(copyIntent, REQUEST_CODE_PICK_PATH_DOC);
    }

    // Copies or moves the selected local files to a plain path. The activity's fragment under key
    // 0 must be a FileListFragment, and its handler receives the paste messages.
    private void doLocalPaste(String path, boolean isMove, List<Long> selectedFileList) {
        Log.d("mingtest", "selectedFileList =" + selectedFileList);
        Fragment fragment = ((FileManagerMain) getActivity()).mFragmentMap.get(
                0);
        
        mFileOperator.SetMove(isMove);
        mFileOperator.copyFileList(DeleteDialog
                .getFilePathArrayFromID(getActivity(), selectedFileList, m_iFragmentType));
            mFileOperator.PasteThread(path,mFileOperator.isMoveState(),
                    ((FileListFragment) fragment).getHandler());
        
    }
    
  // Same as the plain-path version, but with a DocumentFile tree for destinations that need tree
  // access.
  private void doLocalPaste(String path, DocumentFile pickedDir, boolean isNeedDelSdCardFile, 
          boolean isMove, List<Long> selectedfilelist){
      Fragment fragment = ((FileManagerMain) getActivity()).mFragmentMap.get(
              0);
      mFileOperator.SetMove(isMove);
      mFileOperator.copyFileList(DeleteDialog.getFilePathArrayFromID(
            getActivity(), selectedfilelist, m_iFragmentType));
      mFileOperator.PasteThread(path, pickedDir, isNeedDelSdCardFile, mFileOperator.isMoveState(), 
              ((FileListFragment) fragment).getHandler());
  }
  
    // Uploads the selected local files to the cloud folder id on a worker thread; 8709 shows a
    // toast once the request is sent. Errors are logged, and message 7 goes to the
    // FileListFragment's handler in every case.
    private void doCloudPaste(final String appid, final List<Long> selectedfilelist, final String toPath){
        new Thread() {
            @Override
            public void run() {
                try {
                ArrayList<String> fileListArray = 
                DeleteDialog.getFilePathArrayFromID(getActivity(), selectedfilelist, m_iFragmentType);
                       String[] fileLists = new String[fileListArray.size()];

                    for (int i = 0; i < fileListArray.size(); i++)
                        fileLists[i] = fileListArray.get(i);
                    new CloudServiceProxy(getActivity()
                            .getApplicationContext()).reqUploadMultiFiles(appid,
                                    fileLists, Long.parseLong(toPath), true);
                    mUpdateContentHandler.sendEmptyMessage(8709);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                Fragment fragment = ((FileManagerMain) getActivity()).mFragmentMap.get(
                        0); 
                ((FileListFragment) fragment).getHandler().sendEmptyMessage(7);
            }
        }.start();                
    }

    // Returns the text after the last separator: "/x/a.txt" gives "a.txt", and a path without a
    // separator is returned whole.
    private String getNameFromPath(String filePath) {
        return filePath.substring(filePath.lastIndexOf(File.separator) + 1);
    }

    // Builds holders for rows whose file name contains the keyword, ignoring case in the US
    // locale; an empty keyword keeps every row. Positions count only the kept rows, and the cursor
    // is closed. Keyword "rep" keeps "/d/report.pdf".
    private ArrayList<ViewHolder> doDocFilterWithKey(Cursor cursor, String keyword) {
        ArrayList<ViewHolder> holderList = new ArrayList<ViewHolder>();
        holderList.clear();
        String KEY_WORD = keyword.toUpperCase(Locale.US);
        
        if (cursor != null && cursor.moveToFirst()) {
            int position = 0;

            while (!cursor.isAfterLast()) {
                ViewHolder holder = new ViewHolder();

                long fileid = cursor.getLong(cursor
                        .getColumnIndex(m_strQuery_ID));
                Uri fileUri = Uri.withAppendedPath(
                        m_uriQuery_URI, Long.toString(fileid));
                String data = cursor
                        .getString(cursor.getColumnIndex(m_strQuery_DATA));
                String mimetype = cursor.getString(cursor
                        .getColumnIndex(m_strQuery_MIME_TYPE));

                if(TextUtils.isEmpty(KEY_WORD) || getNameFromPath(data).toUpperCase(Locale.US).contains(KEY_WORD)){
                    holder.fileID = fileid;
                    holder.uri = fileUri;
                    holder.strPath = data;
                    holder.mimeType = mimetype;
                    holder.position = position++;
                    holderList.add(holder);
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        Log.d("document", "list.size()=" + holderList.size());
        return holderList;
    }
    
    // Same filter applied to the display name of cloud rows. Positions stay those of the original
    // cursor, and the cursor is closed.
    private ArrayList<ViewHolder>  doDocFilterWithKeyCloud(Cursor cursor, String keyword) {
           ArrayList<ViewHolder> holderList = new ArrayList<ViewHolder>();
           holderList.clear();
           String KEY_WORD = keyword.toUpperCase(Locale.US);
           
           if(cursor != null && cursor.moveToFirst()){
                  while(!cursor.isAfterLast()){
                      ViewHolder holder = new ViewHolder();

                     int displaynameid = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_DISPLAY_NAME) ?
                             "DisplayName" : m_strQuery_DISPLAY_NAME);
                     int sizeid = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_SIZE) ?
                             "Size" : m_strQuery_SIZE);
                     int mimetypeid = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_MIME_TYPE) ?
                             "MediaType" : m_strQuery_MIME_TYPE);
                     int pathid = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_DATA) ?
                             "fullPath" : m_strQuery_DATA);
                     int dateId = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_MODIFY_DATE) ?
                             "LastModified" : m_strQuery_MODIFY_DATE);
                     int Rid = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_ID) ?
                             "_id" : m_strQuery_ID);
                      
                      holder.strName = cursor.getString(displaynameid);         


                      if(TextUtils.isEmpty(KEY_WORD)  ||
                              getNameFromPath(holder.strName).toUpperCase(Locale.US).contains(KEY_WORD)){
                             holder.type = mDataSourceType;
                              holder.fileID = cursor.getLong(Rid);
                             holder.uri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
                             holder.position = cursor.getPosition();
                             holder.mimeType = cursor.getString(mimetypeid);
                             holder.strPath = cursor.getString(pathid);
                             holder.size = cursor.getLong(sizeid);
                             holder.strDate = cursor.getString(dateId);
                             holder.mAppID = mAppID;
                             holderList.add(holder); 
                      }
                      cursor.moveToNext();
                  }
              }
              if(cursor != null) cursor.close();


             return holderList;
          }

    
    // Copies rows whose file name contains the keyword, ignoring case, into a MatrixCursor with
    // the same columns, reading each value with getString. The input cursor is always closed. An
    // exception stops the copy, and the rows copied so far are returned; null input gives null.
    public MatrixCursor matrixCursorFromCursor(Cursor cursor, String keyword) {
        if (cursor == null)
            return null;

        String KEY_WORD = keyword.toUpperCase(Locale.US);
        String[] columnNames = cursor.getColumnNames();
        if (columnNames == null)
            columnNames = new String[] {};
        MatrixCursor newCursor = new MatrixCursor(columnNames);
        int numColumns = cursor.getColumnCount();
        String[] rowdata = new String[numColumns];

        try {
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String data = cursor.getString(cursor
                        .getColumnIndex(m_strQuery_DATA));

                if (getNameFromPath(data).toUpperCase(Locale.US).contains(KEY_WORD)) {
                    for (int i = 0; i < numColumns; i++) {
                        rowdata[i] = cursor.getString(i);
                    }
                    newCursor.addRow(rowdata);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "document cursor exception!");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return newCursor;
    }
    
    // Reads the static FORMAT field by reflection, so the object argument to get is ignored. If
    // the field is missing or inaccessible, the passed-in value is returned unchanged.
    private String initFileFormatValue(String format){
        
        // the FORMAT column is hidden in the SDK, read it by reflection
        try {            
         Field filed = MediaStore.Files.FileColumns.class.getDeclaredField("FORMAT");
         format = (String) filed.get(MediaStore.Files.FileColumns.class);
      } catch (NoSuchFieldException e) {
          Log.d(TAG, "FORMAT Columns Exception: " + e);
      } catch (IllegalArgumentException e) {
          Log.d(TAG, "FORMAT Columns Exception: " + e);
      } catch (IllegalAccessException e) {
          Log.d(TAG, "FORMAT Columns Exception: " + e);
      }
        return format;
      }
}
