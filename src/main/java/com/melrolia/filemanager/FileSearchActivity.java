/*
 * Searches either a local folder tree or a cloud account's file table for names that contain a
 * keyword, optionally limited to a modified-date range and a size range, and lists the hits with
 * the keyword highlighted. onCreate reads the search settings from the launching Intent, shows a
 * progress dialog and starts SearchThread, which fills the shared strList off the main thread.
 * When the search ends, SearchThread posts STOP_SEARCH and then ADDRESULT to sendResultHandler,
 * which builds the adapter on the UI thread. Tapping a row opens a file with ACTION_VIEW, hands a
 * folder back to FileManagerMain, or asks the cloud service to open a file. Context-menu deletes
 * queue row positions in mDelList, and resetAdapterAfterDelete applies them when
 * mUpdateFileListHandler receives message 4097.
 */
package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2v.CloudStorageColumnInfo;
import com.melrolia.cloudclient.FolderInfo;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.mimetype.MimeTypeMap;
import com.melrolia.filemanager.search.SearchResultsFormat;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.FileUtils;
import com.melrolia.filemanager.util.MimeTypeResource;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class FileSearchActivity extends ListActivity {

    private static final String TAG = "FileSearchActivity";

    /**
     * Holds the matches from the latest non-empty prefix filter run by BrowserFilter. Each filter
     * pass replaces it with a new list, and onDestroy clears it.
     */
    private ArrayList<FihFile> newValues;
    private String keyword;
    private String mSearchPath;
    /**
     * Shared result list. SearchThread appends to it on its own thread, and sendResultHandler
     * reads it on the UI thread only after ADDRESULT. The adapter wraps this same list instance,
     * so row removals made through the adapter also change strList until a filter publishes a
     * different list.
     */
    List<FihFile> strList;

    /**
     * Top pixel offset of the last tapped local row. It is written on each local item click and is
     * static, so the value is shared by every instance of this activity.
     */
    static int from_top;

    private SearchResultAdapter adapter;

    private String mOpenFileTaskId;
    private FileOperator mFileOperator;
    FihFile mContextFile;
    /**
     * Copied from the current spinner item at the start of SearchThread.run. Results are posted
     * only after this assignment, so every row the user can tap already has a source type.
     */
    StorageType mDataSourceType;
    ListActivity mListActivity;
    private WeakReference<ListActivity> mRefActivity;
    /**
     * Both date bounds hold epoch milliseconds as text, because dateCompare passes them to
     * Long.parseLong. An empty or null value means that side has no bound.
     */
    private String enddate = "";
    private String startdate = "";
    /**
     * A value of -1 means no bound on that side. This is the default onCreate uses when the extra
     * is missing, and both sizeCompare and the cloud query test for it.
     */
    private long startsize;
    private long endsize;

    /**
     * When true, FileShowFilter keeps hidden entries and drops only ".nomedia". When false, it
     * drops every entry that File.isHidden reports.
     */
    private Boolean isShowHiden = false;

    private boolean hasFilter;
    SearchThread t;
    int file_type = 0;

    /**
     * What codes sendResultHandler handles. ADDRESULT shows the list, STOP_SEARCH marks the search
     * as ended, and REMIND_SEARCH_AGAIN closes the screen.
     */
    private final int ADDRESULT = 0;
    private final int SEARCHING = 1;
    private final int STOP_SEARCH = 2;
    private final int REMIND_SEARCH_AGAIN = 3;
    private final String SEARCH_VIEW_ACTION = "com.melrolia.action.SEARCH_RESULT_VIEW";

    /**
     * Volatile because it is set on the UI thread (dialog cancel, STOP_SEARCH, onDestroy) and
     * polled by SearchThread. It starts true and becomes false only when SearchThread.run begins
     * searching.
     */
    private volatile boolean isStop = true;
    private ProgressDialog mSearchDialog;

    // file type ids
    private static final int UNKNOWN = 13;

    private static final int FOLDER = 0;
    private static final int AUDIO = 1;
    private static final int VIDEO = 2;
    private static final int IMAGE = 3;
    private static final int APK = 4;
    private static final int TEXT = 5;
    private static final int WORD = 6;
    private static final int PDF = 7;
    private static final int PPT = 8;
    private static final int EXCEL = 9;
    private static final int ZIP = 10;
    private static final int VCS = 11;
    private static final int VCF = 12;

    // sorts positions in descending order
    private static final Comparator<Integer> comparator = new Comparator<Integer>() {
        @Override
        public int compare(Integer arg1, Integer arg2) {
            // Sorts in descending order, for example [2, 7, 4] becomes [7, 4, 2]. The values are
            // list indexes, so the subtraction stays within int range.
            return arg2.intValue() - arg1.intValue();
        }
    };
    /**
     * Adapter positions chosen for deletion, local or cloud. resetAdapterAfterDelete sorts them,
     * removes the rows whose files are gone, and then empties the list.
     */
    private List<Integer> mDelList = new ArrayList<>();

    /**
     * Uses the singular template only when count is exactly 1, so a count of 0 uses the plural
     * template. Both templates are formatted with an integer count followed by the keyword string.
     */
    private void formatActionbarTitle(int count, String keyword) {
        String template;
        if (count == 1) {
            template = getString(R.string.search_result_text_format);
        } else {
            template = getString(R.string.search_results_text_format);
        }
        String title = String.format(template, count, keyword);
        getActionBar().setTitle(title);
    }

    /**
     * Converts each id string with Long.parseLong, so every entry must be numeric. The remote
     * request runs on a new thread so the binder call does not block the UI. A null or empty list
     * sends nothing. The outcome arrives later as the broadcast that mDeleteCloudFileReceiver
     * handles.
     */
    private void doCloudDelete(ArrayList<String> delList) {
        if (delList != null && !delList.isEmpty()) {
            final long[] transformedList = new long[delList.size()];
            for (int i = 0; i < delList.size(); ++i) {
                transformedList[i] = Long.parseLong(delList.get(i));
            }
            new Thread() {

                @Override
                public void run() {
                    try {
                        // The app id is read from the current spinner item when the thread runs,
                        // not when the delete was chosen. A RemoteException is only printed, and
                        // no failure reaches the user from here.
                        new CloudServiceProxy(getApplicationContext()).reqDeleteFile(SpinnerList
                                .getCurrentSpinnerItem().appid, transformedList);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

            }.start();
        }
    }

    @SuppressLint("HandlerLeak")
    Handler sendResultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ADDRESULT:
                    // A new adapter wraps strList on each ADDRESULT. With no hits, the empty view
                    // is shown instead. The title is updated in both cases, using the plural
                    // template for zero.
                    if (strList.size() != 0) {
                        adapter = new SearchResultAdapter(FileSearchActivity.this,
                                R.layout.search_list_item, android.R.id.text1, strList);
                        setListAdapter(adapter);
                    } else {
                        getListView().setEmptyView(emptyView);
                    }
                    formatActionbarTitle(strList.size(), keyword);
                    try {
                        // Any exception thrown by dismiss is logged and swallowed, so the results
                        // and title are still shown.
                        mSearchDialog.dismiss();
                    } catch (Exception e) {
                        MyLog.custException(TAG, "", e);
                    }

                    break;

                case STOP_SEARCH:

                    // Setting isStop here lets any later check in the search loops end early. It
                    // also hides the indeterminate title-bar progress.
                    isStop = true;

                    setProgressBarIndeterminateVisibility(false);

                    break;

                case REMIND_SEARCH_AGAIN:

                    // Posted only when SearchThread cannot read the current spinner item. The user
                    // is told to search again and the screen closes.
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.fih_file_browser_search_again), Toast.LENGTH_LONG)
                            .show();

                    finish();

                    break;

                default:

                    break;
            }
        }

    };

    /**
     * Reacts to storage events. An unmount dismisses the progress dialog, and a removal closes the
     * screen. The other registered actions (mounted, shared) reach this receiver but match neither
     * branch.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {

                try {
                    if (mSearchDialog != null)
                        mSearchDialog.dismiss();
                } catch (Exception e) {
                    MyLog.custException(TAG, "", e);
                }

            } else if (action.equals(Intent.ACTION_MEDIA_REMOVED)) {
                finish();
            }

        }

    };

    /**
     * Receives the cloud agent's reply after a delete request. The dialog is dismissed in every
     * case. Only status 0 posts 4097, which removes the deleted rows. A missing status reads as -1
     * and is treated like a failure.
     */
    BroadcastReceiver mDeleteCloudFileReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("CloudAgent_Response_To_SearchActivity")) {

                mSearchDialog.dismiss();

                int status = intent.getIntExtra("status", -1);

                if (status == 0) {
                    mUpdateFileListHandler.sendEmptyMessage(4097);
                }

            }

        }

    };

    private View emptyView = null;

    /**
     * Counts rows in the account's file table whose _id equals fileid, and reports true only when
     * exactly one row matches. A negative id, a null reference or a collected activity gives false
     * without a query. resetAdapterAfterDelete uses this to decide whether a cloud row is really
     * gone.
     */
    private boolean isFileExists(WeakReference<ListActivity> refActivity, SpinnerListItem item,
                                 long fileid) {
        boolean exists = false;
        int count = 0;
        Cursor cursor = null;

        CloudAccountInfo accountInfo = item.cloudAccountInfo;
        Uri uri = accountInfo.getFileUri();

        if (refActivity == null)
            return exists;
        Activity activity = refActivity.get();
        if (activity == null)
            return exists;

        if (fileid >= 0) {
            cursor = activity.getContentResolver().query(uri,
                    CloudStorageColumnInfo.CloudFile_Projection, "_id = ?",
                    new String[]{Long.toString(fileid)}, null);

            if (cursor != null) {
                count = cursor.getCount();
                android.util.Log.d("memory", "count=" + count);
                cursor.close();
            }

        }

        if (count == 1) {
            exists = true;
        }

        return exists;
    }

    /**
     * Media broadcasts carry a file: URI as their data. An IntentFilter with no data scheme
     * matches only intents without data, so addDataScheme("file") is needed for mReceiver to see
     * them. The cloud reply filter has no scheme because that broadcast carries no data. Both
     * receivers are unregistered in onDestroy.
     */
    private void initIntentFilter() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addDataScheme("file");

        registerReceiver(mReceiver, intentFilter);

        IntentFilter intentFilter2 = new IntentFilter(
                "CloudAgent_Response_To_SearchActivity");
        registerReceiver(mDeleteCloudFileReceiver, intentFilter2);

    }

    @SuppressLint("HandlerLeak")
    private Handler mUpdateFileListHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 4097:
                    resetAdapterAfterDelete();
                    break;
                case 4099:
                    mSearchDialog.show();
                    if (mContextFile != null) {
                        ArrayList<String> delList = new ArrayList<String>();
                        delList.add(String.valueOf(mContextFile.mID));
                        doCloudDelete(delList);
                    }
                    break;

            }
        }

    };

    /**
     * Passed to the progress dialog shown for a cloud open. Message 4352 cancels that open using
     * the task id stored by openSearchCloudFile.
     */
    private Handler cancelHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 4352:
                    doReqCancelOpenFileAsync(SpinnerList.getCurrentSpinnerItem().appid,
                            mOpenFileTaskId);
                    break;
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        mFileOperator = new FileOperator(this);
        mFileOperator.setUpdateHandler(mUpdateFileListHandler);

        if (savedInstanceState != null) {
            // Restores the paths of a local delete that was waiting for SD card access, so
            // onActivityResult can finish it after the activity is recreated.
            ArrayList<String> savedFilesList = savedInstanceState
                    .getStringArrayList(SAVED_CHECKID_KEY);
            addList2CheckedList(savedFilesList);
        }

        setContentView(R.layout.search);
        mListActivity = this;
        registerForContextMenu(getListView());
        emptyView = findViewById(R.id.empty);

        Intent searchIntent = getIntent();

        // The launching Intent must carry a keyword extra. The keyword is lowercased and trimmed
        // once so both search paths compare against lowercased names, for example " Photo "
        // becomes "photo".
        keyword = searchIntent.getStringExtra("keyword").toLowerCase(Locale.US).trim();
        mSearchPath = searchIntent.getStringExtra("searchPath");

        isShowHiden = searchIntent.getBooleanExtra("isshowhiden", false);
        Bundle bundle = searchIntent.getExtras();

        startdate = bundle.getString("startdate");
        enddate = bundle.getString("enddate");
        startsize = bundle.getLong("startsize", -1L);
        endsize = bundle.getLong("endsize", -1L);

        // Receivers are registered before the search starts, so a media removal during the search
        // still closes the screen.
        initIntentFilter();

        strList = new ArrayList<FihFile>();

        mSearchDialog = new ProgressDialog(this);
        mSearchDialog.setMessage(getResources().getString(R.string.fih_file_browser_waiting_txt));
        mSearchDialog.setIndeterminate(true);
        mSearchDialog.setCancelable(true);
        mSearchDialog.show();

        // Cancel only raises isStop. The search loop sees it at its next check and returns, and
        // run() still posts STOP_SEARCH and ADDRESULT, so the partial results found so far are
        // shown.
        mSearchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                isStop = true;

                showToast(R.string.fih_file_browser_operation_aborted);

            }

        });

        getListView().setTextFilterEnabled(false);

        // Started last, because the thread clears and fills strList and its ADDRESULT message
        // dismisses mSearchDialog, both created above.
        t = new SearchThread();
        t.start();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Re-attaches the empty view and clears any text filter whenever the screen comes back
        // from being stopped.
        getListView().setEmptyView(emptyView);
        getListView().clearTextFilter();

    }

    private void showToast(int stringID) {
        Toast.makeText(this, stringID, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {

        // Raising isStop ends a running SearchThread at its next check before the lists are
        // cleared. The receivers must be unregistered here to match the registration in onCreate.
        isStop = true;

        if (strList != null) {
            strList.clear();
        }

        if (newValues != null) {
            newValues.clear();
        }

        unregisterReceiver(mReceiver);
        unregisterReceiver(mDeleteCloudFileReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed;
        final int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // CLEAR_TOP brings an existing FileManagerMain to the front and removes the
                // activities above it, including this one, instead of stacking a new copy.
                Intent intent = new Intent(this, FileManagerMain.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                isConsumed = true;
                break;
            default:
                isConsumed = super.onOptionsItemSelected(item);
                break;
        }
        return isConsumed;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        final FihFile file = adapter.getItemInPosition(position);

        if (mDataSourceType.equals(StorageType.TYPE_LOCAL)) {

            File searchFile = new File(file.mPath);

            from_top = v.getTop();

            if (searchFile.exists()) {
                if (!searchFile.isDirectory()) {
                    Intent intent;
                    String type;
                    try {
                        intent = new Intent(Intent.ACTION_VIEW);
                        // The MIME type is resolved in this order: the media database first, then
                        // the file extension. A video/3gpp result is replaced by the type read
                        // from the file's own metadata when one is found. The fallback is
                        // "unknown". A database answer of "bad mime type" stops here with an
                        // invalid-file toast.
                        type = Utils.getFileMimeTypeFromDB(FileSearchActivity.this,
                                searchFile.getAbsolutePath());
                        if (TextUtils.isEmpty(type)) {
                            type = MimeTypeMap.getSingleton().getMimeTypeFromPath(
                                    searchFile.getAbsolutePath());
                            if (type != null && type.equals("video/3gpp")) {
                                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                                try {
                                    metaRetriever.setDataSource(searchFile.getAbsolutePath());
                                    String actualMimeType = metaRetriever
                                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                                    if (actualMimeType != null)
                                        type = actualMimeType;
                                } catch (Exception e) {
                                    MyLog.custException(TAG, "", e);
                                } finally {
                                    try {
                                        metaRetriever.release();
                                    } catch (Exception e) {
                                        MyLog.custException(TAG, "", e);
                                    }
                                }
                            }
                            if (type == null) {
                                type = "unknown";
                            }
                        } else if (type.equals("bad mime type")) {
                            Toast.makeText(FileSearchActivity.this,
                                    R.string.fih_file_browser_invalid_file, Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }
                        // When isHDC is true, APK files are not opened. The user sees a
                        // not-available toast instead.
                        if (FileManagerApp.getApp().isHDC() && !TextUtils.isEmpty(type)
                                && type.equals("application/vnd.android.package-archive")) {
                            Toast.makeText(this,
                                    R.string.fih_file_browser_application_not_available_txt,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            intent.setDataAndType(Uri.fromFile(searchFile), type);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        Toast.makeText(FileSearchActivity.this,
                                R.string.fih_file_browser_application_not_available_txt,
                                Toast.LENGTH_SHORT).show();

                    }
                } else {
                    Intent intent = new Intent();
                    // The folder is handed to FileManagerMain as SEARCH_VIEW_ACTION, with its file
                    // URI as the intent data.
                    intent.setAction(SEARCH_VIEW_ACTION);
                    intent.setClass(this, FileManagerMain.class);
                    Log.d("search", "SearchActivity--Uri.fromFile(searchFile)--"
                            + Uri.fromFile(searchFile));
                    intent.setData(Uri.fromFile(searchFile));

                    // A folder is opened in FileManagerMain as a fresh task, clearing the old one, and
                    // this screen then finishes.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            } else {
                Toast.makeText(this, R.string.fih_file_browser_error_file_not_exists_txt,
                        Toast.LENGTH_SHORT).show();
            }
        } else if ((mDataSourceType.equals(StorageType.TYPE_CLOUD))) {

            // A cloud folder is returned to the caller as a result, with two parts. The first is
            // the id chain built by getIDListPath, for example "/0/17/42". The second is the
            // folder's display path.
            if (file.mIsFolder) {
                final String convertpath = getIDListPath(String.valueOf(file.mID));
                Intent intent = new Intent();
                intent.putExtra("CloudDirId", convertpath);
                intent.putExtra("CloudDir", file.mPath);
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                openSearchCloudFile(file);
            }
        }
    }

    /**
     * Shows a progress dialog sized by the file length, wired to cancelHandler. The open request
     * then runs on a new thread. The returned task id is stored in mOpenFileTaskId, where a later
     * cancel through message 4352 reads it.
     */
    private void openSearchCloudFile(FihFile file) {

        final FihFile finalFile = file;

        final SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();

        if (mDataSourceType == StorageType.TYPE_CLOUD) {

            CommonDlgFragment.showCustPrgDlg(this, R.string.str_netstorage_text_wait_open,
                    finalFile.mSize, cancelHandler);

            Thread listFileRunnable = new Thread() {

                @Override
                public void run() {

                    try {
                        mOpenFileTaskId = new CloudServiceProxy(getApplicationContext())
                                .reqOpenFile(item.appid, finalFile.mID);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

            };

            listFileRunnable.start();
        }
    }

    /**
     * Builds a slash-separated chain of ids from the root down to fileid by repeatedly looking up
     * each parent. For example, if 42 has parent 17 and 17 has parent 0, the builder grows "42" →
     * "17/42" → "0/17/42", the loop stops at 0, and the result is "/0/17/42". The loop also stops
     * when a lookup returns null or an empty string.
     */
    private String getIDListPath(String fileid) {
        String parentid = fileid;

        String fullpathid;
        StringBuilder sb = new StringBuilder(parentid);

        mRefActivity = new WeakReference<ListActivity>(mListActivity);
        SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();

        // walk up the parent chain until the root id is reached
        while (!TextUtils.isEmpty(parentid) && (Long.parseLong(parentid) > 0)) {

            StringBuilder temp = new StringBuilder();

            parentid = getParentID(mRefActivity, item, parentid);

            temp.append(parentid);
            temp.append(File.separator);
            temp.append(sb);
            sb = temp;

        }

        fullpathid = File.separator + sb.toString();
        Log.d("delete", "fullpathid--" + fullpathid);

        return fullpathid;
    }

    /**
     * Reads the "parent" column of the single row whose _id equals fileid. If the query returns no
     * row or more than one, the result is null. A null fileid is looked up as "0", and a collected
     * activity also gives null.
     */
    private String getParentID(WeakReference<ListActivity> refActivity, SpinnerListItem item,
                               String fileid) {
        String value = null;
        Cursor cursor = null;

        if (fileid == null) {
            Log.w("cloud_tag", "getFileListFromCloudDB2() path is null, reset to 0");
            fileid = "0";
        }

        CloudAccountInfo accountInfo = item.cloudAccountInfo;
        Uri uri = accountInfo.getFileUri();

        ArrayList<FolderInfo> fileList = new ArrayList<FolderInfo>();

        if (refActivity == null)
            return value;
        Activity activity = refActivity.get();
        if (activity == null)
            return value;

        long longfileid = Long.parseLong(fileid);
        if (longfileid >= 0) {
            cursor = activity.getContentResolver().query(uri,
                    CloudStorageColumnInfo.CloudFile_Projection, "_id = ?",
                    new String[]{Long.toString(longfileid)}, null);

            if (cursor != null) {
                Log.w("cloud_tag", "count= " + cursor.getCount());
                Log.w("null", "count= " + cursor.getCount());
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        if (cursor.getCount() == 1) {
                            value = cursor.getString(cursor
                                    .getColumnIndex("parent"));
                        }

                        if (!cursor.moveToNext())
                            break;
                    }
                }
                cursor.close();
            }
        }

        return value;
    }

    /**
     * Sends the cancel from a new thread so the binder call stays off the UI thread. A
     * RemoteException is only logged.
     */
    private void doReqCancelOpenFileAsync(final String appid, final String taskid) {

        new Thread() {

            public void run() {

                if (((FileManagerApp) getApplicationContext()).DEBUG) {
                    Log.d("open_tag", "doCancelOpenFileAsync");
                }
                try {
                    new CloudServiceProxy(getApplicationContext()).reqCancelOpenFile(appid, taskid);
                } catch (RemoteException e) {
                    Log.e("open_tag", "reqCancelOpenFile RemoteException");
                }
            }

        }.start();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getMenuInflater().inflate(R.menu.file_searching_menu, menu);
    }

    /**
     * Paths of the local file waiting to be deleted. It is cleared and refilled for each delete
     * choice. It is saved in onSaveInstanceState so the delete can resume in onActivityResult
     * after the SD card picker returns, even if the activity was recreated.
     */
    private ArrayList<String> mCheckItemPathList = new ArrayList<String>();
    private final String SAVED_CHECKID_KEY = "SAVED_CHECKID_LIST";

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isConsumed;
        final android.widget.AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item
                        .getMenuInfo();
        int position;
        position = info.position;
        // Kept in a field because later steps read it after this method returns, namely the 4099
        // message handler and doDeleteCloud.
        mContextFile = adapter.getItemInPosition(position);
        SpinnerListItem contextitem = SpinnerList.getCurrentSpinnerItem();
        if (contextitem.type == StorageType.TYPE_LOCAL) {
            File searchFile = new File(mContextFile.mPath);
            if (searchFile.exists()) {
                isConsumed = true;

                String mimetype;
                final int id = item.getItemId();
                switch (id) {
                    case R.id.delete_in_searching:

                        final FihFile fihFile = adapter.getItemInPosition(position);

                        final File selFile = new File(fihFile.mPath);

                        if (!selFile.exists()) {
                            Toast.makeText(this, R.string.fih_file_browser_error_file_not_exists_txt,
                                    Toast.LENGTH_SHORT).show();
                        }
                        // The position and path are queued before the permission checks. They are
                        // used again after SD card access is granted in onActivityResult. Paths of
                        // an earlier or cancelled delete are dropped first.
                        mDelList.add(position);
                        mCheckItemPathList.clear();
                        mCheckItemPathList.add(selFile.getAbsolutePath());
                        // On these devices, files on removable storage cannot be written from
                        // here. The toast is created once and reused, so repeated attempts show
                        // one toast rather than a stack of them.
                        if (FileOperator.getIsFihPhoneAndCarryKitKat()
                                && SpinnerList.getCurrentSpinnerItem().isRemovable) {
                            if (mNoPermissionToast == null) {
                                mNoPermissionToast = Toast.makeText(FileSearchActivity.this,
                                        R.string.fih_file_browser_error_operation_sdcard, Toast.LENGTH_LONG);
                            }
                            mNoPermissionToast.show();
                            break;
                        }
                        // When SD card access needs a tree URI and none is stored, the picker
                        // dialog is opened with request code 8713. The queued path is then deleted
                        // in onActivityResult once a valid URI comes back.
                        if (FileOperator.getIsNeedSdCardUri(SpinnerList
                                .getCurrentSpinnerItem())) {
                            Utils.getSdCardUriPreferences(FileSearchActivity.this);
                            if (TextUtils.isEmpty(Utils.SDCARD_URI)) {
                                DeleteDialog temp = new DeleteDialog();
                                temp.getSdCardUriDialog(FileSearchActivity.this, 8713);
                                break;
                            }
                        }
                        doDelete(mCheckItemPathList);
                        break;
                    case R.id.details_in_searching:
                        mimetype = MimeTypeMap.getSingleton().getMimeTypeFromPath(
                                searchFile.getAbsolutePath());
                        mFileOperator.getDetails(searchFile, mimetype);
                        break;

                    default:
                        isConsumed = super.onContextItemSelected(item);
                        break;
                }
            } else {
                Toast.makeText(this, R.string.fih_file_browser_error_file_not_exists_txt,
                        Toast.LENGTH_SHORT).show();
                isConsumed = true;
            }

        } else if (contextitem.type == StorageType.TYPE_CLOUD) {
            // Cloud items do not check that a local file exists. Deletion goes through
            // doDeleteCloud, and details come from the cloud record itself.
            isConsumed = true;
            final int id = item.getItemId();
            switch (id) {
                case R.id.delete_in_searching:
                    doDeleteCloud(position);
                    break;

                case R.id.details_in_searching:
                    mFileOperator.getCloudFileDetail(mContextFile);
                    break;
                default:
                    isConsumed = false;
                    break;
            }
        } else {
            isConsumed = false;
        }
        return isConsumed;
    }

    private Toast mNoPermissionToast;

    /**
     * Hands the paths to a DeleteDialog together with mFileOperator and mUpdateFileListHandler.
     * This is the same handler whose 4097 message runs resetAdapterAfterDelete.
     */
    private void doDelete(ArrayList<String> mCheckItemPathList) {
        DeleteDialog delete = new DeleteDialog();
        delete.addFileListDeleteDialog(FileSearchActivity.this, mCheckItemPathList, mFileOperator, mUpdateFileListHandler);
    }

    /**
     * Queues the row position and passes the file's numeric id, as text, to the cloud delete
     * dialog. The dialog receives mUpdateFileListHandler, whose 4099 message performs the actual
     * request through doCloudDelete.
     */
    private void doDeleteCloud(int position) {

        String path = String.valueOf(mContextFile.mID);
        ArrayList<String> selectedFiles = new ArrayList<String>();
        selectedFiles.add(path);
        mDelList.add(position);
        SpinnerListItem delitem = SpinnerList.getCurrentSpinnerItem();
        StorageType type = delitem.type;
        DeleteDialog delete = new DeleteDialog();
        delete.addCloudDeleteDialog(delitem, FileSearchActivity.this, selectedFiles, null, mUpdateFileListHandler, type);

    }

    /**
     * Removes the queued rows highest position first, so removing one row does not shift the
     * positions still waiting. For example, with [2, 5] the order is 5 then 2. Ascending order
     * would remove 2 first and move the old row 5 to index 4. A row is dropped only if its file is
     * really gone, and positions beyond the current count are skipped.
     */
    private void resetAdapterAfterDelete() {
        SpinnerListItem curitem = SpinnerList.getCurrentSpinnerItem();
        if (mDelList != null && !mDelList.isEmpty()) {
            Collections.sort(mDelList, comparator);
            if (adapter != null) {
                for (int pos : mDelList) {
                    if (adapter.getCount() > pos) {
                        FihFile item = adapter.getItem(pos);
                        if (curitem.type == StorageType.TYPE_LOCAL) {
                            {
                                File searchFile = new File(item.mPath);
                                if (!searchFile.exists()) {
                                    adapter.removeItemInPosition(pos);
                                }
                            }
                        } else if (curitem.type == StorageType.TYPE_CLOUD) {
                            // Cloud rows are checked against the account's file table.
                            // mRefActivity has already been set by SearchThread or getIDListPath
                            // for this screen.
                            if (!isFileExists(mRefActivity, curitem, item.mID)) {
                                adapter.removeItemInPosition(pos);
                            }
                        }

                    }
                }
            }

            mDelList.clear();
        }
        adapter.notifyDataSetChanged();
        formatActionbarTitle(adapter.getCount(), keyword);
    }

    /**
     * Keeps its own reference to the list it was given, and getCount, getItemInPosition and
     * removeItemInPosition all use that reference. This is what makes removals show on screen.
     * After a filter runs, the reference points to the filter's new list instead of strList.
     */
    class SearchResultAdapter extends ArrayAdapter<FihFile> implements Filterable {

        Context context;
        private final Object mLock = new Object();
        private List<FihFile> objects;

        public SearchResultAdapter(Context context, int layout, int id, List<FihFile> screen_list) {
            super(context, layout, id, screen_list);
            this.context = context;
            objects = screen_list;

        }

        BrowserFilter filter;

        @Override
        public Filter getFilter() {
            // Only the BrowserFilter is handed out. It is created on first use and then reused.
            super.getFilter();

            if (filter == null)
                filter = new BrowserFilter();
            return filter;
        }

        @Override
        public int getCount() {

            return objects.size();
        }

        public FihFile getItemInPosition(int iPosition) {
            return objects.get(iPosition);
        }

        /**
         * A position at or past the end is ignored, so a stale index from mDelList cannot throw
         * here.
         */
        public void removeItemInPosition(int iPositon) {
            if ((objects == null) || (objects.size() <= iPositon)) {
                return;
            }

            objects.remove(iPositon);
        }

        /**
         * Reuses recycled rows through a ViewHolder, so the three child views are looked up only
         * when a row is inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();

                Activity activity = (Activity) context;
                LayoutInflater inflater = activity.getLayoutInflater();
                convertView = inflater.inflate(R.layout.search_list_item, null);

                holder.text = (TextView) convertView.findViewById(android.R.id.text1);
                holder.path = (TextView) convertView.findViewById(android.R.id.text2);
                holder.icon = (ImageView) convertView.findViewById(R.id.search_list_icon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {

                if (objects.size() != 0) {

                    String keyname = objects.get(position).mName;

                    // search result in list with keyword highlight
                    int start = keyname.toUpperCase().indexOf(keyword.toUpperCase());
                    // The match is found case-insensitively, and end marks the first character
                    // after it. For example, with keyword "pho" and name "MyPhoto.jpg", start is 2
                    // and end is 5. When there is no match, start is -1 and end is the keyword
                    // length minus one, and both are passed on unchanged.
                    int end = start + keyword.length();
                    SearchResultsFormat resultFormat = new SearchResultsFormat(keyname, start, end)
                            .fillColor();
                    holder.text.setText(resultFormat.getResult());

                    FihFile fihfile;

                    SpinnerListItem spinnerItem = SpinnerList.getCurrentSpinnerItem();
                    // A cloud path is shown after the account description, and the stored item
                    // supplies the folder flag. A local row builds a fresh FihFile from disk to
                    // learn whether the entry is a folder.
                    if (spinnerItem.type == StorageType.TYPE_CLOUD) {
                        holder.path.setText(spinnerItem.description
                                + StorageVolumeUtil.getDescriptionPath(objects.get(position).mPath));
                        fihfile = getItem(position);
                    } else {
                        holder.path.setText(StorageVolumeUtil.getDescriptionPath(objects
                                .get(position).mPath));
                        File file = new File(objects.get(position).mPath);
                        fihfile = new FihFile(file);
                    }

                    if (fihfile.mIsFolder) {
                        holder.icon.setImageResource(R.drawable.ic_type_folder_l);
                    } else {

                        String extension = FileUtils.getExtFromFilename(objects.get(position).mPath);
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                extension);
                        // fix for some 3gp file
                        if(!TextUtils.isEmpty(mimeType) && mimeType.equals("video/3gpp")){
                            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                            try{
                                metaRetriever.setDataSource(objects.get(position).mPath);
                                String actualMimeType = metaRetriever
                                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                                if(actualMimeType != null)
                                    mimeType = actualMimeType;
                            } catch (Exception e) {
                                MyLog.custException(TAG, "",e);
                            } finally {
                                try {
                                    metaRetriever.release();
                                } catch (Exception e) {
                                    MyLog.custException(TAG, "",e);
                                }
                            }
                        }
                        // The icon resource is chosen from the resolved MIME type and the
                        // extension.
                        int resource_id = MimeTypeResource.getResourceId(mimeType, extension, 0);
                        holder.icon.setImageResource(resource_id);

                    }
                }

            } catch (NullPointerException ex) {
                // Any NullPointerException while filling the row leaves the generic icon, and the
                // row is still returned.
                holder.icon.setImageResource(R.drawable.ic_type_others_l);
            }
            return convertView;
        }

        /**
         * performFiltering runs on the filter's worker thread and publishResults runs on the UI
         * thread. Under mLock, the current strList is copied and then cleared. Names are matched
         * by case-insensitive prefix, so the filter "Ph" keeps "photo.jpg" but not "myphoto.jpg".
         * An empty or null prefix returns the whole copy.
         */
        private class BrowserFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence prefix) {

                FilterResults results = new FilterResults();

                ArrayList<FihFile> mOriginalValues = null;

                hasFilter = false;

                if (mOriginalValues == null) {
                    synchronized (mLock) {
                        mOriginalValues = new ArrayList<FihFile>(strList);
                        strList.clear();
                    }
                }

                if ((prefix == null) || (prefix.length() == 0)) {
                    synchronized (mLock) {
                        ArrayList<FihFile> list = new ArrayList<FihFile>(mOriginalValues);
                        mOriginalValues.clear();
                        results.values = list;
                        results.count = list.size();
                    }
                } else {
                    String prefixString = prefix.toString().toLowerCase(Locale.US);

                    ArrayList<FihFile> values = mOriginalValues;

                    final int count = values.size();

                    newValues = new ArrayList<FihFile>();

                    for (int i = 0; i < count; i++) {

                        FihFile value = values.get(i);

                        String value_name = value.mName;

                        String valueText = value_name.toString().toLowerCase(Locale.US);

                        if (valueText.startsWith(prefixString)) {
                            newValues.add(values.get(i));

                        }
                    }
                    values.clear();

                    results.values = newValues;
                    results.count = newValues.size();
                    if (prefix != null)
                        hasFilter = true;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // From here on the adapter shows the filter's list rather than strList. A
                // non-empty result redraws the rows, and an empty one invalidates the list.
                objects = (List<FihFile>) results.values;

                getCount();

                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

        }

        class ViewHolder {

            TextView text;
            TextView path;
            ImageView icon;
        }

    }

    class SearchThread extends Thread {

        int count = 0;
        String mimeType;

        SearchThread() {
            // Runs on the thread that creates the SearchThread, so strList starts empty before
            // run() begins appending.
            strList.clear();
        }

        public void run() {
            SpinnerListItem item;
            try {
                // If the current spinner item cannot be read, the screen is asked to close and
                // nothing is searched.
                item = SpinnerList.getCurrentSpinnerItem();
            } catch (IllegalStateException e) {
                Log.e(TAG, e.toString());
                sendResultHandler.sendMessage(sendResultHandler.obtainMessage(REMIND_SEARCH_AGAIN));
                return;
            }
            mDataSourceType = item.type;
            File sdcard = new File(mSearchPath);

            isStop = false;

            long t1 = System.currentTimeMillis();
            // Storage types other than local and cloud return here without posting STOP_SEARCH or
            // ADDRESULT.
            if ((mDataSourceType.equals(StorageType.TYPE_LOCAL))) {
                search_Nonrecursive(sdcard);
            } else if (mDataSourceType.equals(StorageType.TYPE_CLOUD)) {
                mRefActivity = new WeakReference<ListActivity>(mListActivity);
                getFileListFromCloudDB2(mRefActivity, item, mSearchPath);
            } else {
                return;
            }
            long t2 = System.currentTimeMillis();
            MyLog.w("file search cost time:", ""+(t2-t1));

            // Drops any ADDRESULT still queued, so only one reaches the handler. STOP_SEARCH is
            // sent first, so isStop is already true when the list is built, because one handler
            // processes its messages in order.
            sendResultHandler.removeMessages(ADDRESULT);

            sendResultHandler.sendMessage(sendResultHandler.obtainMessage(STOP_SEARCH));
            sendResultHandler.sendMessage(sendResultHandler.obtainMessage(ADDRESULT));

        }

        /**
         * Depth-first walk that uses an explicit stack instead of recursion, so deep folder trees
         * do not add call depth. Only descendants are matched, never the root itself. Because the
         * stack is LIFO, the last subfolder listed is explored first. A folder whose listing is
         * null, such as an unreadable one, is skipped. Every directory is pushed, whether or not
         * its own name matched.
         */
        private void search_Nonrecursive(File file) {

            Log.d("search", "FileSearchActivity--search_Nonrecursive()--" + file);

            if (file == null || (!file.exists())) {
                return;
            }

            Stack<File> searchingStack = new Stack<File>();

            searchingStack.push(file);

            while (!searchingStack.isEmpty() && !isStop) {

                File file2 = searchingStack.pop();

                File[] fileList = file2.listFiles(new FileShowFilter());

                if (fileList == null) {
                    continue;
                }

                for (int i = 0; i < fileList.length; i++) {

                    if (isStop) {
                        break;
                    }

                    File item = fileList[i];
                    String name = item.getName();
                    // A name matches when it contains the lowercased keyword anywhere. The hit
                    // must also pass the date filter and the size filter before it is added.
                    if (name.toLowerCase(Locale.US).indexOf(keyword) > -1) {

                        if (dateCompare(new FihFile(item), startdate, enddate)
                                && sizeCompare(new FihFile(item), startsize, endsize)) {
                            FihFile entry = new FihFile(item);
                            strList.add(entry);
                        }
                    }

                    if (item.isDirectory()) {
                        searchingStack.push(item);
                    }

                }
            }

        }

        /**
         * On Unix-like file systems File.isHidden reports names starting with a dot, so those
         * entries are dropped unless isShowHiden is set.
         */
        private class FileShowFilter implements FilenameFilter {

            public boolean accept(File dir, String filename) {

                File file = new File(dir.getAbsolutePath() + File.separator + filename);
                return isShowHiden ? file != null && !filename.equals(".nomedia")
                        : file != null && !file.isHidden();

            }

        }

        // escapes the LIKE wildcards so the keyword matches literally
        public String strQueryFilter(String strQuery) {
            // For example "50%_off" becomes "50\%\_off". Without the escapes, '%' and '_' would
            // act as LIKE wildcards, and the query's escape '\' clause is what makes them literal.
            StringBuilder convertQuery = new StringBuilder();
            char filter;
            for (int i = 0; i < strQuery.length(); i++) {
                filter = strQuery.charAt(i);
                if (filter == '%' || filter == '_' || filter == '!' || filter == '\\')
                    convertQuery = convertQuery.append("\\" + filter);
                else
                    convertQuery = convertQuery.append(filter);
            }
            return convertQuery.toString();
        }

        /**
         * Matches rows in the account's file table, with the SQL filters built up step by step and
         * every value bound as an argument. A trailing separator makes the path a true folder
         * prefix: "/Photos" becomes "/Photos/%", which excludes "/PhotosOld", while "/" becomes
         * "/%". The display name must contain the escaped keyword anywhere. Date bounds are
         * compared with date_modified as text, and size bounds are added only when they are not
         * -1. A null path or cursor adds nothing.
         */
        private void getFileListFromCloudDB2(WeakReference<ListActivity> refActivity,
                                             SpinnerListItem item, String path) {
            Log.d("cloud_search_tag", "searchActivity--getFileListFromCloudDB2--path =" + path);
            Cursor cursor = null;
            String convertkeyword = strQueryFilter(keyword);
            FolderInfo fileInfo;

            CloudAccountInfo accountInfo = item.cloudAccountInfo;
            Uri uri = accountInfo.getFileUri();

            if (refActivity == null)
                return;
            Activity activity = refActivity.get();
            if (activity == null)
                return;

            if (path != null) {

                if (!path.equals(File.separator)) {
                    path = path + File.separator;
                }

                List<String> list = new ArrayList<String>();
                list.add(path + "%");
                list.add("%" + convertkeyword + "%");
                String where = "_data like ? and _display_name like ? escape '\\'";

                if (!TextUtils.isEmpty(startdate)) {
                    where = where + " and date_modified >= ?";
                    list.add(startdate);
                }

                if (!TextUtils.isEmpty(enddate)) {
                    where = where + " and date_modified <= ?";
                    list.add(enddate);
                }

                if (startsize != -1) {
                    where = where + " and _size >= ?";
                    list.add(Long.toString(startsize));
                }

                if (endsize != -1) {
                    where = where + " and _size <= ?";
                    list.add(Long.toString(endsize));
                }

                cursor = activity.getContentResolver().query(uri,
                        CloudStorageColumnInfo.CloudFile_Projection, where,
                        list.toArray(new String[list.size()]), null);

            } else {
                return;
            }

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {

                        fileInfo = new FolderInfo();

                        fileInfo.strFullPathName = cursor.getString(cursor
                                .getColumnIndex("_data"));

                        fileInfo.name = cursor.getString(cursor
                                .getColumnIndex("_display_name"));

                        // Rows without a display name are skipped entirely.
                        if (fileInfo.name != null) {
                            fileInfo.strAppID = item.appid;

                            // Ids are cut to int. Values above 2147483647 wrap around.
                            fileInfo.size = cursor.getLong(cursor
                                    .getColumnIndex("_size"));
                            String mimeType = cursor.getString(cursor
                                    .getColumnIndex("mime_type"));
                            if (mimeType == null) {
                                fileInfo.mimetype = "*/*";
                            } else {
                                fileInfo.mimetype = mimeType;
                            }

                            fileInfo.recordid = (int) cursor.getLong(cursor
                                    .getColumnIndex("_id"));

                            fileInfo.pid = (int) cursor.getLong(cursor
                                    .getColumnIndex("parent"));

                            fileInfo.strLastModifyTime = cursor.getString(cursor
                                    .getColumnIndex("date_modified"));

                            // format 12289 marks a folder entry
                            fileInfo.type = cursor
                                    .getLong(cursor.getColumnIndex("format")) == MtpConstants.FORMAT_ASSOCIATION ? FolderInfo.CloudFileType.Foler_Type
                                    : FolderInfo.CloudFileType.File_Type;

                            // The row's media type and MIME type are copied onto the FihFile's
                            // extra columns for later use by details and open.
                            FihFile fihFile = new FihFile(fileInfo);
                            fihFile.mCustFileColumns.mMediaType = cursor
                                    .getInt(cursor
                                            .getColumnIndex("media_type"));

                            fihFile.mCustFileColumns.mMIMEType = fileInfo.mimetype;

                            strList.add(fihFile);
                        }

                        if (!cursor.moveToNext())
                            break;
                    }
                }
                cursor.close();
            } else {
                return;
            }

        }

        /**
         * Recursive walk that skips names starting with a dot and matches names by lowercase
         * substring. It returns from the current level once a directory's absolute path is longer
         * than 1000 bytes in the platform's default encoding.
         */
        private void recurSearch(File file) {

            File[] fileList = null;

            try {
                fileList = file.listFiles();
            } catch (Exception e) {
                MyLog.custException(TAG, "", e);
            }
            if (fileList != null) {
                for (int i = 0; i < fileList.length; i++) {
                    FihFile entry = new FihFile(fileList[i]);
                    strList.add(entry);
                }
                for (int i = 0; i < fileList.length; i++) {
                    if (isStop) {
                        break;
                    }
                    String name = fileList[i].getName();

                    if (!name.startsWith(".")) {
                        if (name.toLowerCase(Locale.US).indexOf(keyword) > -1) {

                            FihFile entry = new FihFile(fileList[i]);
                            strList.add(entry);

                        }

                        if (fileList[i].isDirectory()) {

                            if (fileList[i].getAbsolutePath().getBytes().length > 1000) {

                                MyLog.e("error", "there is a folder's name out of bound");
                                return;
                            }

                            recurSearch(fileList[i]);
                        }
                    }

                }
            }

        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending delete paths under SAVED_CHECKID_KEY, which is the key onCreate reads
        // back.
        outState.putStringArrayList(SAVED_CHECKID_KEY, this.mCheckItemPathList);
    }

    /**
     * Replaces the contents while holding the list's lock. A null list leaves it empty.
     */
    private void addList2CheckedList(ArrayList<String> list) {
        synchronized (mCheckItemPathList) {
            mCheckItemPathList.clear();
            if (list != null)
                mCheckItemPathList.addAll(list);
        }
    }

    public ArrayList<String> getSelectedFileList() {
        return getCheckedList();
    }

    /**
     * Returns the live list, not a copy. This is why onActivityResult clones it before starting
     * the delete.
     */
    private ArrayList<String> getCheckedList() {
        synchronized (mCheckItemPathList) {
            return mCheckItemPathList;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 8713:
                if (resultCode == RESULT_OK) {
                    android.net.Uri treeUri = data.getData();
                    if (":".equals(treeUri.getPath()
                            .substring(treeUri.getPath().length() - 1))
                            && (!treeUri.getPath().contains("primary"))
                            ) {
                        Utils.setSdCardUriPreferences(FileSearchActivity.this,
                                treeUri.toString());
                        ArrayList<String> selectedFileList = (ArrayList<String>) getSelectedFileList()
                                .clone();
                        doDelete(selectedFileList);
                    } else {
                        DeleteDialog temp = new DeleteDialog();
                        temp.getSdCardUriDialog(FileSearchActivity.this,
                                8713);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Compares calendar days rather than instants. The file time and each bound, given as epoch
     * milliseconds, are cut to midnight in the default time zone by formatting and re-parsing as
     * yyyyMMdd. Both bounds are inclusive, so a file modified at 15:30 passes an end bound of
     * 09:00 on the same day. When both bounds are empty, every file passes.
     */
    private boolean dateCompare(FihFile curFile, String start, String end) {

        boolean result = false;

        if (TextUtils.isEmpty(start) && TextUtils.isEmpty(end)) {
            return true;
        } else {
            Date date = new Date(curFile.mModified);
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

            try {
                date = dateFormat.parse(dateFormat.format(date));
            } catch (ParseException e) {

                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(start) && !TextUtils.isEmpty(end)) {
                Date startdate = new Date(Long.parseLong(start));
                Date enddate = new Date(Long.parseLong(end));
                try {
                    startdate = dateFormat.parse(dateFormat.format(startdate));
                    enddate = dateFormat.parse(dateFormat.format(enddate));
                } catch (ParseException e) {

                    e.printStackTrace();
                }

                int i = date.compareTo(startdate);
                int j = date.compareTo(enddate);

                if (i >= 0 && j <= 0) {
                    result = true;
                } else
                    result = false;

            } else if (TextUtils.isEmpty(start)) {

                Date enddate = new Date(Long.parseLong(end));
                try {
                    enddate = dateFormat.parse(dateFormat.format(enddate));
                } catch (ParseException e) {

                    e.printStackTrace();
                }

                if (date.compareTo(enddate) <= 0) {
                    result = true;
                } else
                    result = false;

            } else if (TextUtils.isEmpty(end)) {

                Date startdate = new Date(Long.parseLong(start));
                try {
                    startdate = dateFormat.parse(dateFormat.format(startdate));
                } catch (ParseException e) {

                    e.printStackTrace();
                }

                if (date.compareTo(startdate) >= 0) {
                    result = true;
                } else
                    result = false;

            }

        }
        return result;
    }

    /**
     * A value of -1 leaves that side open, and both bounds are inclusive. For example, with start
     * 100 and end -1, a 100-byte file passes and a 99-byte file does not.
     */
    private boolean sizeCompare(FihFile curFile, long start, long end) {

        boolean result = false;

        if (start == -1) {
            if (end == -1)
                result = true;
            else
                result = curFile.mSize <= end ? true : false;
        } else {
            if (end != -1) {
                result = curFile.mSize >= start && curFile.mSize <= end ? true : false;
            } else
                result = curFile.mSize >= start ? true : false;
        }

        return result;
    }
}
