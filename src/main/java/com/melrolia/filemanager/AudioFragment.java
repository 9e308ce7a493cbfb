/*
 * Shows audio entries in a list and keeps that list in step with outside events through three
 * message handlers, two broadcast receivers, a click listener and a scroll listener. Change
 * notifications are merged into one delayed reload. Sort messages set the sort type and log a
 * statistics event. Update messages finish copy, move, delete and similar operations by leaving
 * multi-select mode, clearing the selection, redrawing the rows and, when no filter is active,
 * querying again. All of these read and write state inherited from CustomFragment, such as
 * bMultiSelectMode, the selection lists, mOptionMenuState, strWhere and mDataSourceType.
 */
/*
 * Shows the audio items of the current storage source in a list or a grid, and lets the user
 * select them for file operations. onAttach reads the fragment index and type and registers with
 * the host activity. onCreate restores the saved query, menu state and checked IDs, builds the
 * query handler and adapter, and registers a media broadcast receiver and a local spinner-change
 * receiver. onCreateView picks the list or grid from mViewMode and wires the listeners. A long
 * press toggles an item's ID and holder in the selection state shared with the superclass, and
 * select-all hands off from a Runnable to a handler by message. The receivers registered in
 * onCreate are removed in onDestroy, so those calls must stay paired.
 */
/*
 * Lists audio files from whichever storage the spinner currently selects: local media, a cloud
 * account, favorites, recent files, or the fallback cloud provider. initCustValues maps that
 * storage to its column names, content URI, query token and sort order, and must run before any
 * query. DoSearch then adds name, date and size filters to strWhere, and startQuery sends the
 * combined selection either to mQueryHandler or to a LoadCloudDataTask. Both query paths run only
 * while mDataSourceType still matches the spinner's current type.
 */
/*
 * Fills list rows for audio entries in the favorite view and handles the results of activities
 * this fragment starts. setFavoriteViewItem copies a cursor row, including the custom-storage
 * columns, into a ViewHolder. It then picks a storage icon and title colour and wires a checkbox
 * that changes the selection lists, mOptionMenuState and bMultiSelectMode shared with
 * CustomFragment. onActivityResult branches on the request code: contact ringtone, paste
 * destination, search, SD card tree URI, and cancel or scoring follow-ups. The paste branch stores
 * the intent, spinner items and IDs in inherited fields before doNewPaste or openPasteDirectory
 * runs.
 */
/*
 * Handles the menu and selection-bar commands of an audio file list. It first resolves the single
 * checked row into mCurHolder and mContextFile, then dispatches on the menu item ID. Most branches
 * record a statistics event, then split on mDataSourceType into local, cloud, favorite and recent
 * cases; favorite and recent rows are mapped back to their owning storage with
 * Utils.getCurrentItem(fType, fName) and then handled like local or cloud files. Transfer commands
 * set mCopyState before opening a destination picker, and many single-file commands end with
 * doCancel to leave selection mode. State shared with the base fragment includes mCheckedItems,
 * mCheckItemViewHolderList and mOptionMenuState.
 */
/*
 * Lists audio files from the current storage source (local, cloud, favorite or recent) and acts on
 * user choices made in that list. The chosen sort order is saved in shared preferences and turned
 * into an SQL order clause, and the local storage root becomes a LIKE filter on _data; resetLoader
 * reloads the list with both. Back presses move through option-menu states: state 1 goes to 2 when
 * a where clause is set and to 0 otherwise, and state 2 clears the search and goes to 0. Cloud
 * agent replies and the background paste thread report back by posting message codes to the
 * inherited handlers.
 */
/*
 * Handles file operations and the popup menu for the audio list. When a destination is picked, it
 * routes copy, move, upload and download by source and destination storage type, either to local
 * paste helpers or to a cloud service proxy on a worker thread. The pending operation lives in
 * mCopyState, which copyFile and downloadFile set before calling selectPath, so doNewPaste reads
 * the value chosen by the last such call. Cloud work first shows the activity's wait dialog and
 * then signals completion by sending a message code to mUpdateContentHandler. Menu items are
 * inflated from a resource and then adjusted by MenuHelper for the current mOptionMenuState and
 * mDataSourceType.
 */
/*
 * Lists audio files for the fragment and offers a compress dialog for the selected paths.
 * CustomAdapter reads rows from the inherited mCursor and picks a grid or list row layout by
 * mViewMode. It fills each row through setLocalViewItem, setCloudViewItem or setFavoriteViewItem
 * according to mDataSourceType, then sets the icon from the memory cache or queues a
 * DecodeBitmapThread. doZip builds a dialog whose checkbox reveals two password fields, and hands
 * the paths and the optional password to mFileOperator.zip along with mUpdateContentHandler.
 * doShowHide flips the stored show-hidden setting and reloads the cursor.
 */
/*
 * Lists audio files and fills the list rows from a cursor. The cursor comes from a
 * content-resolver query through AsyncQueryHandler for local storage, or from the cloud client's
 * database in a background task for other sources. Each row binder copies cursor columns into a
 * ViewHolder and attaches a checkbox listener. That listener toggles the item in both the id
 * selection list and the view-holder selection list, moves the fragment between multi-select and
 * normal menu states, and switches the statistics page. A separate background task looks up or
 * requests thumbnails for a batch of holders and pushes each bitmap onto the row that still shows
 * that holder, with mGlobalTaskID letting a newer task stop an older one.
 */
package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.support.v4.app.ActivityCompat;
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
import android.widget.PopupMenu;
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

// Fragment that lists audio files and reacts to sorting, selection, content and data source changes.
/**
 * Lint checks for handler leaks and for newer API use are silenced for the whole class.
 */
@SuppressLint({"HandlerLeak", "NewApi"})
public class AudioFragment extends CustomFragment {
    private final static String TAG = "AudioFragment";
    private final static boolean DEBUG = true;
    private static final int REQUEST_CODE_RINGTONE_PICK_CONTACT = 0;
    // File of the single checked row. It is replaced only when exactly one item is checked, so
    // with zero or several checked items it keeps the file from the last single-item call.
    private File mContextFile = new File("");
    // Starts at 2, the same value that mSortHandler pairs with the date sorting event.
	// Sort choice 0 to 3 (name, size, modified date, MIME type); initCustValues reloads it from
	// preferences, defaulting to 2.
    // Passed to SortDialog as the choice to show as selected; no code in this class changes it.
	// Starts at 2, the same value setSortType uses as its stored default and as its fallback
	// (modify date, descending).
    private int m_iSortType = 2;
	// Replaced in initCustValues by the audio-specific key before it is first read there.
	private String m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";

    // When the selection list is empty, this holder is the single item that message 4099 deletes.
    // Set only when a long press happens while no items are checked; the rename replies in
    // mSkyDriveCommonHandler read their IDs from this holder.
    // Holder of the single checked row, filled by getHolderFromUri. Like mContextFile, it is only
    // refreshed when exactly one item is checked, and the single-file branches read its path,
    // size, IDs and MIME type.
    private CustomFragment.ViewHolder mCurHolder = null;
    // Copied into every cloud row holder so thumbnail requests can name their source.
    private String mAppID = "";

    // mOldTime and mOldView hold the time and view of the last tap, which the click listener uses
    // to drop repeated taps.
    private long mOldTime = 0;
    private View mOldView = null;
	// Page ID passed to the event statistics of some branches (about, show/hide, share, shortcut,
	// compress, rename), while the other branches pass Statistics.fihPageType[m_iFragmentType]
	// instead.
	// Page id passed to the statistics call in cloudAccountMenuOnClick.
	private short fihpageid;

    // Refreshed after every checkbox toggle so that all rows redraw with their new check state and
    // image alpha.
    // Adapter that the search-back branch notifies after the search filter is cleared and the
    // loader is reset.
    private CustomAdapter mAdapter;
    private QueryHandler mQueryHandler;
    private String m_strQuery_ALBUM_ID;

    // Message 0 goes on to open the paste directory only when this is COPY or MOVE.
    // Starts as NORMAL; in the paste branch only COPY or MOVE switch the spinner or open the paste
    // directory, so NORMAL with an empty appid goes straight to doNewPaste.
    // Records which transfer the latest command started (COPY, MOVE, UPLOAD or DOWNLOAD). Each
    // transfer branch sets it before the picker or upload source selection is opened.
	// Starts as NORMAL, which doNewPaste treats as an illegal operation and cancels.
    private CopyState mCopyState = CopyState.NORMAL;

    // Created lazily on the first permission failure and then reused, so repeated delete or rename
    // attempts show the same Toast instance instead of building a new one each time.
	// Created on first need and then reused, so repeated delete attempts show the same toast
	// instance.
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
    // Any mount, unmount, eject, removal or scanner broadcast re-runs startQuery so the list
    // follows the storage state; it is registered in onCreate and unregistered in onDestroy.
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
                // back to 0, or 2 while a search is active.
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
    // Hidden whenever a local query or cloud load finishes.
    private ProgressBar myPrgBar;
    // Holds the keywords from the last successful search result, which are passed straight to
    // DoSearch.
    // Search text echoed into the activity's search title when a search result arrives.
    private String strQuery;
	// Stays empty until setSortType builds an order clause.
    // Sort order handed to the cloud listing; the empty default passes no explicit order.
	private String strOrder = "";


    // Toggles the pressed item in multi-select mode and returns true, which consumes the long
    // press so no normal item click follows.
    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {
            bMultiSelectMode = true;
            mOptionMenuState = 1;
            ViewHolder holder = (ViewHolder) view.getTag();
            // Only the first selection is remembered, so later long presses leave mCurHolder
            // pointing at the item that started the selection.
            if (mCheckedItems != null && mCheckedItems.size() == 0) {
                mCurHolder = holder;
            }

            if (bMultiSelectMode) {
                // Pressing an already-checked item unchecks it; if that empties the selection,
                // menu state returns to 0 (2 while a search is active) and multi-select mode ends.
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

                // The stored holder is rebuilt from the content URI made by appending the file ID
                // to m_uriQuery_URI, so for ID 42 the URI ends in /42, and getHolderFromUri fills
                // it for the current fragment type and spinner item.
                ViewHolder currectHolder = new ViewHolder();
                currectHolder.type = mDataSourceType;
                Uri currentUri = Uri
                        .withAppendedPath(m_uriQuery_URI,
                                Long.toString(holder.fileID));
                currectHolder = getHolderFromUri(currectHolder, currentUri,
                        m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
                if (isContainInSelectedViewHolderList(holder)) {
                    removeSelectedViewHolderItem(currectHolder);
                } else {
                    add2SelectedViewHolderList(currectHolder);
                    // When the number of selected holders equals the adapter's item count, every
                    // row is checked and the select-all flag is raised; this branch never clears
                    // it.
                    if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList
                            .size()) {
                        mIsSelectAll = true;
                    }
                }
                // The options menu, adapter state and selection callbacks are all refreshed after
                // each toggle so the action bar matches the new selection.
                mActivity.invalidateOptionsMenu();
                mAdapter.setOptionMenuState(mOptionMenuState);
                onItemSelectedChange();
                changeMenuState();
            }

            return true;
        }
    };

    /** 接收云服务相应消息的Handler */
    @SuppressLint("HandlerLeak")
    private Handler mSkyDriveCommonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Branches on the message's what code and only acts when the current spinner source is
            // cloud, favourite or recent.
            switch (msg.what) {

            case CommonMsg.MSG_COMMON_RENAME_FOLDER:
                // Cloud renames take the app ID from the spinner item and the holder's fileID;
                // favourite and recent renames take both the app ID and fID from the holder
                // itself.
                if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_CLOUD) {
                    doRenameAsync(SpinnerList.getCurrentSpinnerItem().appid, mCurHolder.fileID,
                            (String) msg.obj);
                } else if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_FAVORITE) {
                    doRenameAsync(mCurHolder.mAppID, mCurHolder.fID,
                            (String) msg.obj);
                } else if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_RECENT) {
                    doRenameAsync(mCurHolder.mAppID, mCurHolder.fID,
                            (String) msg.obj);
                }
                // Defaults to true when the message has no such key; the flag later chooses
                // between the folder and file toast for code 8706.
                isRenameFolder = msg.getData().getBoolean(IS_RENAME_FOLDER_KEY,
                        true);
                break;

            case 261: {
                startQuery();
                break;
            }
            case 8706: {
                if (isRenameFolder) {
                    showToast(R.string.folder_renamed,
                            Toast.LENGTH_SHORT);
                } else {
                    showToast(R.string.file_renamed,
                            Toast.LENGTH_SHORT);
                }
                doCancel();
                break;
            }

            default:
                break;
            }
        }
    };

    // Marks every adapter ID as checked, builds the matching holder list from mCheckedItems, then
    // posts code 8738 so the view work runs on QueryViewHolderListHandler.
    Runnable QueryViewHolderListRunnable = new Runnable() {
        @Override
        public void run() {
            QueryViewHolderListHandler.post(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Long> tmpList = mAdapter.getAllItemId();
                    addList2SelectedList(tmpList);
                    SelectAllViewHolderList(mCheckedItems);
                }
            });
            Message msg = new Message();
            msg.what = 8738;
            QueryViewHolderListHandler.sendMessage(msg);
        }
    };
    protected Handler QueryViewHolderListHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case 8738: {
                QueryViewHolderListThread = null;
                Fragment fragment = ((FileManagerMain) getActivity())
                        .getCurrentFragment();
                // If another fragment is current when the message arrives, nothing is refreshed.
                if ((fragment == null) || !(fragment instanceof AudioFragment)) {
                    break;
                }
                if (getSelectedSize() > 0) {
                    mAdapter.notifyDataSetChanged();
                }
                // The thread reference is cleared before doSelectAll, marking the select-all work
                // as finished.
                QueryViewHolderListThread = null;
                doSelectAll();
                break;
            }
            default:
                break;
            }
        }
    };

    // Asks how to resolve a name clash during paste; the title names the file at
    // Constants.PausePosition among the selected paths.
    private void showPasteModeDialog() {
        String selectItems[] = { getString(R.string.copy_this_item),
                getString(R.string.copy_all_items),
                getString(R.string.replace_this_item),
                getString(R.string.replace_all_items) };
        // Selected IDs are mapped to paths; Constants.PausePosition must be a valid index into
        // this list, or get throws.
        ArrayList<String> list = DeleteDialog.getFilePathArrayFromID(
                getActivity(), mSelectedFileList, m_iFragmentType);

        File fromfile = new File(list.get(Constants.PausePosition));
        String name = fromfile.getName();

        Dialog choiceDialog = new AlertDialog.Builder(mActivity)
                .setTitle(getString(R.string.have_same_items) + "\n" + name)
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // 取消
                                Constants.PASTE_MODE = -1;
                                Constants.PausePosition = 0;
                                mSelectedFileList.clear();
                            }
                        })
                .setSingleChoiceItems(selectItems, 0,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The chosen index, 0 to 3 in the order of selectItems (copy this,
                                // copy all, replace this, replace all), becomes the paste mode
                                // before the paste is restarted.
                                Constants.PASTE_MODE = which;
                                // paste
                                doNewPaste(mPasteIntent, mPasteFromSpinner,
                                        mPasteToSpinner, mSelectedFileList);
                                dialog.dismiss();
                            }
                        }).create();
        choiceDialog.show();
    }

    private void registerSdcardReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: data URI, so without this scheme the filter would match
        // none of these actions.
        filter.addDataScheme("file");
        getActivity().registerReceiver(mSDcardMonitor, filter);
    }

    private void unregisterSdcardReceiver() {
        getActivity().unregisterReceiver(mSDcardMonitor);
    }

    protected void clearCursorAdapter() {
        super.clearCursorAdapter();
        // mAdapter is null until onCreate creates it, so this may run before there is anything to
        // notify.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void regDataSourceChangedReceiver() {
        IntentFilter filter = new IntentFilter(
                "SPINNER_ITEM_SELECTED_CHANGE");
        // Registered through LocalBroadcastManager, so only in-process broadcasts of the spinner
        // change action reach mDataSourceMonitor.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mDataSourceMonitor, filter);
    }

    private void unregDataSourceChangedReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                mDataSourceMonitor);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        MyLog.d("AudioFragment", "onCreateView");
        View view = inflater.inflate(R.layout.gridview, null, false);
        View emptyView = view.findViewById(R.id.media_empty_content);

        mGridView = (GridView) view.findViewById(R.id.grid_view);
        mGridView.setEmptyView(emptyView);

        mListView = (ListView) view.findViewById(R.id.list_view);
        mListView.setEmptyView(emptyView);

        // mViewMode 0 means list and any other value grid; mCustView then points at the visible
        // one, and only that view gets the adapter and listeners below.
        if (mViewMode == 0) {
            mGridView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mCustView = mListView;
        } else {

            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                // In portrait each grid column is half the screen width plus 2 px, so a 1080 px
                // screen gives 542 px columns.
                mGridView
                        .setColumnWidth(Utils.getScreenPxWidth(getActivity()) / 2 + 2);
            }

            mGridView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mCustView = mGridView;
        }

        myPrgBar = (ProgressBar) view.findViewById(R.id.prgbar);

        ImageView emptyImage = (ImageView) view
                .findViewById(R.id.media_empty_image);
        TextView emptyText = (TextView) view.findViewById(R.id.media_empty_text);
        emptyImage.setImageResource(R.drawable.no_songs);
        emptyText.setText(R.string.no_audios);

        mCustView.setAdapter(mAdapter);
        mCustView.setOnItemClickListener(mOnItemClickListener);
        mCustView.setOnItemLongClickListener(onItemLongClickListener);
        mCustView.setOnScrollListener(onScrollListener);

        registerForContextMenu(mCustView);

        mFileOperator = new FileOperator(getActivity());
        return view;
    }

    public void onCreate(Bundle savedInstanceState) {
        MyLog.d("AudioFragment", "onCreate");
        // An IllegalStateException from reading the spinner selection is only logged, and creation
        // continues with the fields as they are.
        try {
            int icurPos = SpinnerList
                    .getCurrentSelection();
            initCustValues(icurPos);
        } catch (IllegalStateException e) {
            MyLog.custException("AudioFragment", "", e);
        }

        if (savedInstanceState != null) {
            strWhere = savedInstanceState.getString("SAVED_QUERY");
            mOptionMenuState = savedInstanceState
                    .getInt("SAVED_OPTION_STATE");
            m_iMyItemsCount = savedInstanceState
                    .getInt("SAVED_ITEM_COUNT");
            // Checked IDs are restored only when the saved storage root equals the current spinner
            // root; otherwise the menu state is reset to 0 and no IDs are restored.
            if (mOptionMenuState == 1) {
                String savedRoot = savedInstanceState
                        .getString("SAVED_CUR_ROOT");
                String root = SpinnerList.getCurrentSpinnerItem().root;
                if (!TextUtils.isEmpty(savedRoot) && savedRoot.equals(root)) {
                    bMultiSelectMode = true;
                    long tempArray[] = savedInstanceState
                            .getLongArray("SAVED_CHECK_LIST");
                    ArrayList<Long> tmpList = new ArrayList<Long>();
                    for (int i = 0; i < tempArray.length; i++) {
                        tmpList.add(tempArray[i]);
                    }
                    addList2SelectedList(tmpList);
                } else {
                    mOptionMenuState = 0;
                }
            }
        }

        // The adapter must exist before onCreateView, which sets it on the list or grid.
        mQueryHandler = new QueryHandler(mActivity);
        mAdapter = new CustomAdapter(mActivity);

        registerSdcardReceiver();
        regDataSourceChangedReceiver();
        super.onCreate(savedInstanceState);

    }

    public void onPause() {
        super.onPause();
        MyLog.d("AudioFragment", "onPause");
    }

    public void onStart() {
        MyLog.d("AudioFragment", "onStart");
        super.onStart();
    }

    public void onStop() {
        MyLog.d("AudioFragment", "onStop");
        super.onStop();
    }

    public void onResume() {
        super.onResume();
        MyLog.d("AudioFragment", "onResume");
    }

    public void onDestroy() {
        // Unregistering here matches the registration in onCreate; getActivity must still return
        // the activity at this point.
        unregisterSdcardReceiver();
        unregDataSourceChangedReceiver();
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;

        // The host activity must implement FragmentListener, or the cast below throws
        // ClassCastException.
        mAP = (FileManagerApp) activity.getApplication();
        Bundle bundle = getArguments();// 从activity传过来的Bundle
        // Without arguments, mFragmentIndex and m_iFragmentType keep their current values.
        if (bundle != null) {
            mFragmentIndex = bundle.getInt("FRAGMENT_INDEX_KEY");
            m_iFragmentType = bundle.getInt("FRAGMENT_TYPE_KEY");
        }
        MyLog.d("AudioFragment", "FragmentType: [" + m_iFragmentType + "]");
        mCustomContentObserver = new MediaContentObserver(mCustomObserverHandler);
        mSharedPFS = PreferenceManager
                .getDefaultSharedPreferences(mActivity);
        ((FragmentListener) activity).onFragmentAttach(this,
                mFragmentIndex);
        countListener = (FragmentListener) activity;

        MyLog.d("AudioFragment", "onAttach");

    }

    @Override
    public void onDetach() {
        MyLog.d("AudioFragment", "onDetach");
        // Pending checkItemRunnable callbacks are dropped so they don't run after the fragment
        // leaves its activity.
        mUpdateContentHandler
                .removeCallbacks(checkItemRunnable);
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MyLog.d("AudioFragment", "onDestroyView");
    }

	// Filters are added only for a non-empty query; with an empty one, strWhere keeps whatever it
	// held before and the loader is simply rerun.
	public void DoSearch(String strQuery, Bundle filterBundle) {
		String STARTDATE = filterBundle
				.getString("startdate");
		String ENDDATE = filterBundle
				.getString("enddate");
		// A missing size bound reads as -1, which the checks below treat as "no limit", so a real
		// bound of -1 cannot be expressed.
		long SIZESTART = filterBundle.getLong("startsize",
				-1);
		long SIZEEND = filterBundle.getLong("endsize",
				-1);

		if (!TextUtils.isEmpty(strQuery)) {
			String MODIFY_DATE = m_strQuery_MODIFY_DATE;
			String SIZE = m_strQuery_SIZE;

			// Ignore last 3 digits for local storage.
			if (SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_LOCAL) {
				if (!TextUtils.isEmpty(STARTDATE)) {
					STARTDATE = STARTDATE
							.substring(0, STARTDATE.length() - 3);
				}

				if (!TextUtils.isEmpty(ENDDATE)) {
					ENDDATE = ENDDATE.substring(0, ENDDATE.length() - 3);
				}
			}

			// The backslash is declared as the LIKE escape character, so a backslash in the
			// filtered text makes a following % or _ match literally. Example: query "abc" with
			// startsize 1000 on local storage gives "_display_name LIKE '%abc%' escape '\' and
			// _size >= 1000".
			strWhere = m_strQuery_DISPLAY_NAME + " LIKE " + "'" + "%"
					+ strQueryFilter(strQuery) + "%" + "'" + " escape '\\'";

			// Dates and sizes are appended as bare numbers, not quoted, so they are compared
			// numerically against the columns chosen in initCustValues.
			if (!TextUtils.isEmpty(STARTDATE)) {
				strWhere += " and " + MODIFY_DATE + " >= " + STARTDATE;
			}

			if (!TextUtils.isEmpty(ENDDATE)) {
				strWhere += " and " + MODIFY_DATE + " <= " + ENDDATE;
			}

			if (SIZESTART != -1) {
				strWhere += " and " + SIZE + " >= " + SIZESTART;
			}

			if (SIZEEND != -1) {
				strWhere += " and " + SIZE + " <= " + SIZEEND;
			}

		}
		resetLoader(true);

		// Switching to menu state 2 and invalidating the options menu makes the activity rebuild
		// its menu for search results.
		mOptionMenuState = 2;
		getActivity().invalidateOptionsMenu();
		mAdapter.notifyDataSetChanged();
	}

	private void resetLoader() {
		startQuery();
	}

	private void resetLoader(boolean isSearch) {
		startQuery(isSearch);
	}

	// Unregistering first keeps the observer from being registered twice and moves it onto the
	// current m_uriQuery_URI. The true flag also reports changes under descendant URIs.
	private void initCustContentObserver() {
		if (mCustomContentObserver != null && mActivity != null) {
			mActivity.getContentResolver().unregisterContentObserver(
					mCustomContentObserver);
			mActivity.getContentResolver().registerContentObserver(
					m_uriQuery_URI, true, mCustomContentObserver);
		}
	}

	// Must run whenever the spinner selection changes: every later query reads the column names,
	// URI, tokens and strOrder set here. The cloud branch sets no QUERY_TOKEN, and the final
	// branch takes appid from the current spinner item rather than the item at iCurSpinnerPos.
	protected void initCustValues(int iCurSpinnerPos) {
		SpinnerListItem mSpinnerList = SpinnerList
				.getSpinnerListItem(iCurSpinnerPos);
		mDataSourceType = mSpinnerList.type;
		mCurSpinnerListItem = mSpinnerList;
		if (mSpinnerList.type == StorageType.TYPE_LOCAL) {
			m_uriQuery_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

			m_strQuery_ID = MediaStore.Audio.Media._ID;
			m_strQuery_DISPLAY_NAME = MediaStore.Audio.Media.DISPLAY_NAME;
			m_strQuery_MIME_TYPE = MediaStore.Audio.Media.MIME_TYPE;
			m_strQuery_ALBUM_ID = MediaStore.Audio.Media.ALBUM_ID;
			m_strQuery_DATA = MediaStore.Audio.Media.DATA;
			m_strQuery_SIZE = MediaStore.Audio.Media.SIZE;
			m_strQuery_MODIFY_DATE = MediaStore.Audio.Media.DATE_MODIFIED;
			QUERY_TOKEN = 35;
		} else if (mSpinnerList.type == StorageType.TYPE_CLOUD) {
			m_strQuery_ID = "_id";
			m_strQuery_DATA = "_data";
			m_strQuery_DISPLAY_NAME = "_display_name";
			m_strQuery_MIME_TYPE = MediaStore.Audio.Media.MIME_TYPE;
			m_strQuery_SIZE = "_size";
			m_strQuery_MODIFY_DATE = "date_modified";
			m_uriQuery_URI = mSpinnerList.cloudAccountInfo.getFileUri();
			mAppID = mSpinnerList.appid;
		} else if (mSpinnerList.type == StorageType.TYPE_FAVORITE) {
			m_strQuery_ID = "_id";
			m_strQuery_DATA = "_data";
			m_strQuery_DISPLAY_NAME = "_display_name";
			m_strQuery_MIME_TYPE = "mime_type";
			m_strQuery_SIZE = "_size";
			m_strQuery_MODIFY_DATE = "date_modified";
			m_uriQuery_URI = FavoriteDBUtil.MyFavorite.CONTENT_URI;
			mAppID = mSpinnerList.appid;
			QUERY_TOKEN_FAVORITE = 40;
			m_Custom_Storage_Name = FavoriteDBUtil.MyFavorite.FAVORITE_NAME;
			m_Custom_Storage_Type = FavoriteDBUtil.MyFavorite.FAVORITE_TYPE;
			m_Custom_Storage_ID = "file_id";
			m_Custom_Storage_Format = "format";
			m_Custom_Storage_Title = "title";
			m_Custom_Storage_IsExists = "is_exists";

			// Favorite and recent queries use this wider projection. Local queries instead build a
			// four-column projection in startQuery.
			mQueryColumns = new String[] { m_strQuery_ID, m_strQuery_DISPLAY_NAME,
					m_strQuery_MIME_TYPE,m_strQuery_DATA,m_strQuery_SIZE,m_strQuery_MODIFY_DATE,
					m_Custom_Storage_Name, m_Custom_Storage_Type,
					m_Custom_Storage_ID, m_Custom_Storage_Format,
					m_Custom_Storage_IsExists };
		} else if (mSpinnerList.type == StorageType.TYPE_RECENT) {
			m_strQuery_ID = "_id";
			m_strQuery_DATA = "_data";
			m_strQuery_DISPLAY_NAME = "_display_name";
			m_strQuery_MIME_TYPE = "mime_type";
			m_strQuery_SIZE = "_size";
			m_strQuery_MODIFY_DATE = "date_modified";
			m_uriQuery_URI = RecentDBUtil.Recent.CONTENT_URI;
			mAppID = mSpinnerList.appid;
			QUERY_TOKEN_RECENT = 45;
			m_Custom_Storage_Name = RecentDBUtil.Recent.RECENT_NAME;
			m_Custom_Storage_Type = RecentDBUtil.Recent.RECENT_TYPE;
			m_Custom_Storage_ID = "file_id";
			m_Custom_Storage_Format = "format";
			m_Custom_Storage_Title = "title";
			m_Custom_Storage_IsExists = "is_exists";
			mQueryColumns = new String[] { m_strQuery_ID, m_strQuery_DISPLAY_NAME,
					m_strQuery_MIME_TYPE,m_strQuery_DATA,m_strQuery_SIZE,m_strQuery_MODIFY_DATE,
					m_Custom_Storage_Name, m_Custom_Storage_Type,
					m_Custom_Storage_ID, m_Custom_Storage_Format,
					m_Custom_Storage_IsExists };
		} else {
			m_strQuery_ID = "_id";
			m_strQuery_DATA = "fullPath";
			m_strQuery_DISPLAY_NAME = "DisplayName";
			m_strQuery_MIME_TYPE = "MediaType";
			m_strQuery_SIZE = "Size";
			m_strQuery_MODIFY_DATE = "LastModified";
			m_uriQuery_URI = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI;
			SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
			mAppID = item.appid;
		}
		m_strSortPrefsKey = "FRAGMENT_AUDIO_SORT_PREFS_KEY";
		m_strViewModeKey = "FRAGMENT_AUDIO_VIEWMODE_KEY";
		m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey, 2);
		mViewMode = mSharedPFS.getInt(m_strViewModeKey,
				1);
		// Example: with no saved preference, m_iSortType is 2, so a favorites list sorts by
		// "date_modified DESC". Any unknown value falls back to the same order.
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
		initCustContentObserver();
	}

	protected void startQuery() {
		// Skips the query when the fields were set up for a different storage type than the
		// spinner now shows, so stale column names are never sent to the wrong URI.
		if (mDataSourceType == SpinnerList.getCurrentSpinnerItemType()) {
			// Any pending item-check task is cancelled before results are replaced.
			if (mCheckItemTask != null) {
				mCheckItemTask.cancel(true);
				mCheckItemTask = null;
			}
			setStorageSource();
			if (mDataSourceType == StorageType.TYPE_LOCAL) {
				doCusShowHideQuery(getActivity());
				// Cancelling under the same token before starting keeps a slower, earlier query
				// from being handled after this one.
				mQueryHandler.cancelOperation(QUERY_TOKEN);
				mQueryHandler.startQuery(QUERY_TOKEN, null, m_uriQuery_URI,
						new String[] { m_strQuery_ID, m_strQuery_DISPLAY_NAME,
								m_strQuery_MIME_TYPE, m_strQuery_DATA },
						strWhere + strStorageSrc + strShowHide, null, strOrder);

			} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
				new LoadCloudDataTask().executeOnExecutor(
						AsyncTask.SERIAL_EXECUTOR, new String[] {});
			} else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
				doFavoriteShowHideQuery(getActivity());
				mQueryHandler.cancelOperation(QUERY_TOKEN_FAVORITE);
				// The selection is strWhere followed by the favorites clause built for type 3,
				// then the show/hide clause.
				String strfavorite = FavoriteClient.favoriteWhere(
						3, strWhere);
				mQueryHandler.startQuery(QUERY_TOKEN_FAVORITE, null,
						m_uriQuery_URI, mQueryColumns, strWhere + strfavorite
								+ strShowHide, null, strOrder);
			} else if (mDataSourceType == StorageType.TYPE_RECENT) {
				// The recent view always orders by open time. This assignment stays in strOrder
				// for later queries, including search queries, until initCustValues runs again.
				strOrder = "open_time DESC";
				doRecentShowHideQuery(getActivity());
				mQueryHandler.cancelOperation(QUERY_TOKEN_RECENT);
				String strRecent = RecentClient.RecentWhere(
						3, strWhere);
				mQueryHandler.startQuery(QUERY_TOKEN_RECENT, null,
						m_uriQuery_URI, mQueryColumns, strWhere + strRecent
								+ strShowHide, null, strOrder);
			}
		}
	}

	// Same dispatch as startQuery(), except that isSearch is passed to the query handler or cloud
	// task, and the recent branch keeps the current strOrder.
	private void startQuery(boolean isSearch) {
		if (mDataSourceType == SpinnerList.getCurrentSpinnerItemType()) {
			if (mCheckItemTask != null) {
				mCheckItemTask.cancel(true);
				mCheckItemTask = null;
			}
			setStorageSource();
			if (mDataSourceType == StorageType.TYPE_LOCAL) {
				doCusShowHideQuery(getActivity());
				mQueryHandler.cancelOperation(QUERY_TOKEN);
				mQueryHandler.setSearch(isSearch);
				mQueryHandler.startQuery(QUERY_TOKEN, null, m_uriQuery_URI,
						new String[] { m_strQuery_ID, m_strQuery_DISPLAY_NAME,
								m_strQuery_MIME_TYPE, m_strQuery_DATA },
						strWhere + strStorageSrc + strShowHide, null, strOrder);
			} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
				LoadCloudDataTask loadCloudDataTask = new LoadCloudDataTask();
				loadCloudDataTask.setSearch(isSearch);
				loadCloudDataTask.executeOnExecutor(
						AsyncTask.SERIAL_EXECUTOR, new String[] {});
			} else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
				doFavoriteShowHideQuery(getActivity());
				mQueryHandler.cancelOperation(QUERY_TOKEN_FAVORITE);
				mQueryHandler.setSearch(isSearch);
				String strfavorite = FavoriteClient.favoriteWhere(
						3, strWhere);
				mQueryHandler.startQuery(QUERY_TOKEN_FAVORITE, null,
						m_uriQuery_URI, mQueryColumns, strWhere + strfavorite
								+ strShowHide, null, strOrder);
			} else if (mDataSourceType == StorageType.TYPE_RECENT) {
				doRecentShowHideQuery(getActivity());
				mQueryHandler.cancelOperation(QUERY_TOKEN_RECENT);
				mQueryHandler.setSearch(isSearch);
				String strRecent = RecentClient.RecentWhere(
						3, strWhere);
				mQueryHandler.startQuery(QUERY_TOKEN_RECENT, null,
						m_uriQuery_URI, mQueryColumns, strWhere + strRecent
								+ strShowHide, null, strOrder);
			}
		}
	}

	// Posts checkItemRunnable after 200 ms, but only while some items are selected. With an empty
	// selection nothing is scheduled.
	private void postHandlerCheckItemTask() {
		if (!isSelectedListEmpty()) {
			mUpdateContentHandler.postDelayed(checkItemRunnable, 200);
		}
	}

    /****************************************************
     * 1. setFavoriteViewItem Functionality: Set the viewItem for favorite page.
     * Parameter: 1. holder - ViewHolder to set viewItem; 2. position - file
     * position in the cursor; 3. c - Cursor for favorite.
     ***************************************************/
    private void setFavoriteViewItem(ViewHolder holder, int position, Cursor c) {
        // If the position is outside the cursor, moveToPosition returns false and the holder keeps
        // its old values and listener.
        if (c.moveToPosition(position)) {
            // get file ID
            int file_id_idx = c.getColumnIndex(m_strQuery_ID);
            // get file name
            int ColName_Display_Name = c.getColumnIndex(m_strQuery_DISPLAY_NAME);
            // The holder records the fragment's current data source, and the listener below copies
            // it into the holder it builds.
            holder.type = mDataSourceType;
            // set the holder title with the file's name
            holder.title.setText(c.getString(ColName_Display_Name));
            // set the file's position in the cursor
            holder.position = position;
            // set the file id
            holder.fileID = c.getLong(file_id_idx);
            // set the file type
            holder.mimeType = c.getString(c.getColumnIndex(m_strQuery_MIME_TYPE));
            // set the file complete path
            holder.strPath = c.getString(c.getColumnIndex(m_strQuery_DATA));
            // set the file name
            holder.strName = c.getString(c.getColumnIndex(m_strQuery_DISPLAY_NAME));
            // set the file size
            holder.size = c.getLong(c.getColumnIndex(m_strQuery_SIZE));
            // set the file last modify date
            holder.strDate = c.getString(c.getColumnIndex(m_strQuery_MODIFY_DATE));
            // save orignal file ID from storage database
            holder.fID = c.getLong(c.getColumnIndex(m_Custom_Storage_ID));
            // save file type from custom storage table
            holder.fType = c.getString(c.getColumnIndex(m_Custom_Storage_Type));
            // save file name from custom storage table
            holder.fName = c.getString(c.getColumnIndex(m_Custom_Storage_Name));
            // save format from custom storage table
            holder.fFormat = c.getInt(c.getColumnIndex(m_Custom_Storage_Format));
            // save isExists flag from custom storage table
            holder.fIsExists = c.getInt(c.getColumnIndex(m_Custom_Storage_IsExists));
            // songID takes fID, the row's ID in its original storage, not fileID, which is the ID
            // in the queried table.
            holder.songID = holder.fID;
            // find representation view of file's original storage
            SpinnerListItem tmpItem = Utils.getCurrentItem(holder.fType, holder.fName);
            // When no spinner item matches fType and fName, holder.mAppID and holder.uri keep
            // their previous values.
            if (tmpItem != null) {
                holder.mAppID = tmpItem.appid;
                if (tmpItem.type == StorageType.TYPE_LOCAL) {
                    // A local file gets a MediaStore external-audio URI and a cloud file a URI
                    // under the account's file URI, both built from the original ID; any other
                    // storage type leaves uri unchanged.
                    holder.uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.toString(holder.fID));
                } else if (tmpItem.type == StorageType.TYPE_CLOUD) {
                    holder.uri = Uri.withAppendedPath(tmpItem.cloudAccountInfo.getFileUri(), Long.toString(holder.fID));
                }
            }

            if (holder.iconVolumeG != null) {
                holder.iconVolumeG.setVisibility(View.VISIBLE);
            }
            // Only an fIsExists value of 1 gets the normal text colour and the storage icon; every
            // other value gets the no-exist colour and icon.
            if (holder.fIsExists == 1) {
                holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.filelist_item_text_color));
                SpinnerListItem tSpinner = Utils.getCurrentItem(holder.fType, holder.fName);
                if (tSpinner != null) {
                    if (holder.iconVolumeG != null) {
                        switch (tSpinner.type) {
                            case TYPE_LOCAL:
                                if (tSpinner.isRemovable) {
                                    if (tSpinner.root != null) {
                                        // The match ignores case, so a removable root such as
                                        // /storage/USBdisk gets the USB icon; other removable
                                        // roots get the SD icon, and a null root or a
                                        // non-removable volume gets the internal icon.
                                        if (tSpinner.root.toLowerCase().contains("usb")) {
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
                                // A cloud row shows the icon that its account's node info supplies
                                // for this activity.
                                Drawable iconDrawable = tSpinner.getCloudAccountInfo().cloudNodeInfo.getIcon(getActivity());
                                holder.iconVolumeG.setImageDrawable(iconDrawable);
                                break;
                            // A row whose original storage resolves to the favorite or recent
                            // spinner type has no real volume, so it shows the no-exist icon.
                            case TYPE_FAVORITE:
                            case TYPE_RECENT:
                            default:
                                holder.iconVolumeG.setImageResource(R.drawable.ic_type_no_exist);
                                break;
                        }
                    }
                }
            } else {
                holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.fih_favorite_type_no_exist));
                if (holder.iconVolumeG != null) {
                    holder.iconVolumeG.setImageResource(R.drawable.ic_type_no_exist);
                }
            }
            // Holders are recycled, so every branch resets both check state and alpha: selected
            // rows are checked and dimmed to 0.4, and all others, including every row outside
            // multi-select mode, are unchecked at full alpha.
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

            // The checkbox shows only in menu state 1; INVISIBLE keeps its layout space so row
            // widths do not shift.
            if (mOptionMenuState == 1) {
                holder.check.setVisibility(View.VISIBLE);
            } else {
                holder.check.setVisibility(View.INVISIBLE);
            }

            // The tag carries the row's fileID, so the listener reads the ID from the clicked view
            // and not from a holder that may have been reused.
            holder.check.setTag(holder.fileID);

            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    CheckBox check = (CheckBox) arg0;
                    assert check != null && check.getTag() != null;
                    long fileId = (Long) check.getTag();
                    // Unchecking the last selected ID leaves multi-select mode: menu state becomes
                    // 0 with no strWhere filter or 2 with one, and statistics move from the select
                    // page back to the audio list page.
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
                            String curPageID = "file_list_audio_view";
                            short fihcurpageid = 136;
                            if (curPageID != null) {
                                Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
                            }
                        }
                    } else {
                        // Statistics switch pages only when selection starts from a state other
                        // than 1; after that the state is forced to 1 and multi-select mode is
                        // turned on.
                        add2SelectedList(fileId);
                        if (mOptionMenuState != 1) {
                            String curPageID = "file_list_audio_view";
                            short fihcurpageid = 136;
                            if (curPageID != null) {
                                Statistics.pageEnd(getActivity(), curPageID, fihcurpageid);
                            }
                            Statistics.pageStatistics(getActivity(), "file_select_view", 138);
                        }
                        mOptionMenuState = 1;
                        bMultiSelectMode = true;
                    }
                    // A separate holder is built from this row's content URI via getHolderFromUri,
                    // so the view-holder selection list gets its own holder instead of the row's
                    // recycled one.
                    ViewHolder currectHolder = new ViewHolder();
                    currectHolder.type = mDataSourceType;
                    Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
                    currectHolder = getHolderFromUri(currectHolder, currentUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
                    if (isContainInSelectedViewHolderList(holder)) {
                        removeSelectedViewHolderItem(currectHolder);
                    } else {
                        add2SelectedViewHolderList(currectHolder);
                        // Select-all is set when the selected-holder count reaches the adapter
                        // count; with 5 rows, checking the fifth sets it. This method never clears
                        // it.
                        if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
                            mIsSelectAll = true;
                        }
                    }
                    // The menu, adapter, selection callback and menu state are refreshed only
                    // after both selection lists are updated, so each sees the final selection.
                    mActivity.invalidateOptionsMenu();
                    mAdapter.notifyDataSetChanged();
                    onItemSelectedChange();
                    changeMenuState();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                // For request 0, a NullPointerException from setContactRingtone is swallowed,
                // which also skips the scoring report.
                if (data != null) {
                    try {
                        FileOperator.setContactRingtone(getActivity(), data, true);
                        // Used for the Smart Scoring System to report play
                        ScoringMech.finishTask(0, 1);
                    } catch (NullPointerException ex) {
                        // ignored
                    }
                }
                break;
            case 1:
                // Request 1 returns the chosen paste destination; any result other than RESULT_OK
                // cancels instead.
                if (resultCode == Activity.RESULT_OK) {
                    String appid = data.getStringExtra("FETCH_FOLDER_APPID_KEY");

                    SpinnerListItem fromSpinnerItem = SpinnerList.getCurrentSpinnerItem();
                    SpinnerListItem toSpinnerItem = fromSpinnerItem;

                    List<Long> selectedFileList = new ArrayList<Long>();
                    // The IDs to paste come from the favorite list, the recent list or the current
                    // selection, depending on the data source.
                    if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                        selectedFileList.addAll(getFavoriteIDList());
                    } else if (mDataSourceType == StorageType.TYPE_RECENT) {
                        selectedFileList.addAll(getRecentIDList());
                    } else {
                        selectedFileList.addAll(getSelectedList());
                    }
                    // The paste inputs are stored in inherited fields before either branch runs,
                    // so later steps such as the opened paste directory can use them.
                    mPasteIntent = data;
                    mPasteFromSpinner = fromSpinnerItem;
                    mPasteToSpinner = toSpinnerItem;
                    mSelectedFileList.clear();
                    mSelectedFileList.addAll(selectedFileList);
                    FileManagerMain filemanager = (FileManagerMain) getActivity();
                    // With no appid, COPY or MOVE first switch the spinner to the returned
                    // position (default 2), and the current spinner is read again so the
                    // destination reflects that switch.
                    if (TextUtils.isEmpty(appid)) {
                        if (mCopyState == CopyState.COPY || mCopyState == CopyState.MOVE) {
                            int pos = data.getIntExtra("FETCH_FOLDER_SPINNER_POSITION", 2);
                            filemanager.setCurrentSpinner(pos);
                        }
                        toSpinnerItem = SpinnerList.getCurrentSpinnerItem();
                        doNewPaste(data, fromSpinnerItem, toSpinnerItem, selectedFileList);
                    } else {
                        // With an appid, the paste directory is opened for COPY and MOVE, and MOVE
                        // also shows a wait dialog. The spinner list is then searched for the
                        // matching appid; if none matches, the destination stays the source item.
                        if (mCopyState == CopyState.COPY) {
                            filemanager.openPasteDirectory(fromSpinnerItem, data, mCopyState, appid);
                        } else if (mCopyState == CopyState.MOVE) {
                            filemanager.openPasteDirectory(fromSpinnerItem, data, mCopyState, appid);
                            showWaitDialog();
                        }
                        List<SpinnerListItem> spinnerListItems = SpinnerList.getSpinnerListItems();
                        for (int i = 0; i < spinnerListItems.size(); i++) {
                            // If an entry before the match has a null appid, an illegal-operation
                            // toast is shown and the method returns without pasting.
                            if (spinnerListItems.get(i).appid == null) {
                                ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
                                return;
                            } else if (spinnerListItems.get(i).appid.equals(appid)) {
                                toSpinnerItem = spinnerListItems.get(i);
                                break;
                            }
                        }
                        doNewPaste(data, fromSpinnerItem, toSpinnerItem, selectedFileList);
                    }
                } else {
                    // After cancelling, the favorite or recent spinner item is restored so the
                    // view returns to the list it started from.
                    doCancel();
                    if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                        Utils.setSpinnerFavoriteItem();
                    } else if (mDataSourceType == StorageType.TYPE_RECENT) {
                        Utils.setSpinnerRecentItem();
                    }
                }
                break;
            case 8711:
                // The search result needs both RESULT_OK and ACTION_SEARCH; the search top bar and
                // back button are then shown and the normal title layout is hidden.
                if (resultCode == Activity.RESULT_OK && Intent.ACTION_SEARCH.equals(data.getAction())) {
                    strQuery = data.getStringExtra("keywords");
                    DoSearch(strQuery, data.getExtras());
                    View mTopBarLayout = getActivity().findViewById(R.id.select_text_layout);
                    mTopBarLayout.setVisibility(View.VISIBLE);
                    View textTitle = getActivity().findViewById(R.id.select_text);
                    textTitle.setVisibility(View.VISIBLE);
                    View topbar_back_button = getActivity().findViewById(R.id.topbar_back_button);
                    topbar_back_button.setVisibility(View.VISIBLE);
                    getActivity().findViewById(R.id.topbar_title_layout).setVisibility(View.GONE);
                    // changeMenuState() refreshes the menu after the top bar changes
                    changeMenuState();
                }
                break;
            case 8712:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                // A tree URI is stored only if its path ends with ':' and lacks "primary", so
                // "/tree/1A2B-3C4D:" is kept while "/tree/primary:" or a subfolder path reopens
                // the SD card URI dialog.
                Uri treeUri = data.getData();
                // Persist access permissions.
                if (":".equals(treeUri.getPath().substring(treeUri.getPath().length() - 1))
                        && !treeUri.getPath().contains("primary")) {
                    Utils.setSdCardUriPreferences(mActivity, treeUri.toString());
                } else {
                    DeleteDialog delete = new DeleteDialog();
                    delete.getSdCardUriDialog(mActivity, this);
                }
                break;
            case 8713:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                // The same path check applies here; on success the pending delete runs on a copy
                // of the current selection, and otherwise the dialog is reopened with request code
                // 8713 so its result returns to this branch.
                Uri Uri = data.getData();
                // Persist access permissions.
                if (":".equals(Uri.getPath().substring(Uri.getPath().length() - 1))
                        && !Uri.getPath().contains("primary")) {
                    Utils.setSdCardUriPreferences(mActivity, Uri.toString());
                    ArrayList<Long> IDList = new ArrayList<Long>(getSelectedList());
                    doDelete(IDList);
                } else {
                    DeleteDialog delete = new DeleteDialog();
                    delete.getSdCardUriDialog(mActivity, this, 8713);
                }
                break;
            case 8724:
                // Request 8724 reports the scoring task and then cancels; 8725 only reports.
                ScoringMech.finishTask(0, 1);
                doCancel();
                break;
            case 8725:
                ScoringMech.finishTask(0, 1);
                break;
            case 8729:
                // Request 8729 cancels, then refreshes the menu to match the cleared state.
                doCancel();
                changeMenuState();
                break;
            default:
                break;
        }
    }

    // The current spinner item and its type go to the cloud delete dialog together with
    // mUpdateContentHandler, the handler through which the dialog reports content updates back to
    // this fragment.
    private void showCloudDeleteDlg(ArrayList<Long> IDs) {
        DeleteDialog deleteDialog = new DeleteDialog();
        SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
        deleteDialog.addCloudDeleteDialog(item, mActivity, null, IDs, mUpdateContentHandler, item.type);
    }

    
    // Resolves the current selection, then runs the command for the chosen menu item. It always
    // returns false, whichever branch ran, including the default branch for unknown IDs.
    public boolean myOptionsItemSelected(MenuItem item) {
    	// Template holder carrying the current data source type. getHolderFromUri uses it together
    	// with the fragment type and the current spinner item.
    	ViewHolder holder = new ViewHolder();
    	holder.type = mDataSourceType;
    	// Only an exact single selection refreshes mCurHolder and mContextFile. A null list, an
    	// empty selection or a multi-selection leaves both fields as they were, and the multi-file
    	// branches below then work from the ID or holder lists instead.
    	if(mCheckedItems!= null && mCheckedItems.size() == 1){
    		// The row URI is the query URI with the checked row's numeric ID appended as a path
    		// segment; for example, ID 42 gives the query URI followed by "/42".
    		Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI,
                    Long.toString(mCheckedItems.get(0)));
    		mCurHolder = getHolderFromUri(holder, currentUri, m_iFragmentType,SpinnerList.getCurrentSpinnerItem());
    		// Converts the row URI back to a file-system path, so single-file commands such as
    		// ringtone, alarm, details and rename can work on a File.
    		mContextFile = new File(getAbsolutePathFromUri(currentUri));

    	}
    	
        switch (item.getItemId()) {
    	// The home button falls through to the cancel branch, so both leave selection mode the
    	// same way.
    	case (android.R.id.home):
    		// fall through
        case (R.id.menu_cancel): 
        	doCancel();
        	// Closes the selection-view page statistics and restarts page statistics for this
        	// fragment type. It uses CustomType and Statistics.fihPageType, both indexed by
        	// m_iFragmentType.
        	Statistics.pageEnd(getActivity(), "file_select_view", 138);
        	Statistics.pageStatistics(getActivity(), CustomType[m_iFragmentType], Statistics.fihPageType[m_iFragmentType]);	 
            break;
    	
        case R.id.about:
        	EventID="about_button";
        	fiheventid=1010;
        	Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
        	Intent about = new Intent();
        	// CDAUtils.isFihPhone() chooses which About activity is launched; both branches start
        	// it with an explicit class.
        	if (CDAUtils.isFihPhone()) {
        		about.setClass(getActivity(), About.class);
        		startActivity(about);
        	} else {
        		about.setClass(getActivity(), AboutForNonFocusPhone.class);
        		startActivity(about);
        	}
        	break;
        case R.id.refresh:
        	EventID="refresh_button";
        	fiheventid=106;
        	Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
        	// Refresh re-runs the data loader with the current query state, after the refresh
        	// event is logged.
        	resetLoader();
        	break;
        case (R.id.sign_out):
        	// ActivityManager.isUserAMonkey() is true under the platform's UI stress-test tool.
        	// The sign-out dialog is skipped in that case, so random input cannot sign the account
        	// out.
        	if (!ActivityManager.isUserAMonkey() ){
        		showSignoutAlertDlg();
        		
        	}
            break;
        case (R.id.cloudbtn):
        	EventID="cloud_storage_account_button";
        	fiheventid=1011;
        	Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
        	// Opens the cloud account list through an implicit action string, so whichever
        	// activity declares that action handles it.
        	Intent intent_cloud = new Intent(
			"com.melrolia.cloudagent2.ACCOUNT_LIST");
			startActivity(intent_cloud);
			break;
        case (R.id.viewmode_switch):
        	EventID="view_switch_button";
        	fiheventid=103;
        	Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
        	// switchViewMode gets the menu item itself, so it can update that item along with the
        	// view mode.
        	switchViewMode(item);
            break;
        case (R.id.select_item):
        	// Entering multi-select mode sets mOptionMenuState to 1. The copy, move, upload,
        	// download, delete and compress branches check this value to decide whether to log
        	// their multi-file statistics events.
        	bMultiSelectMode = true;
            mOptionMenuState = 1;
            ((CustomAdapter) mCustView.getAdapter())
                    .setOptionMenuState(mOptionMenuState);
        	
            // The activity can be null while the fragment is detached; the cast to FileManagerMain
            // also assumes this fragment is hosted by that activity.
            if (getActivity() != null) {
                ((FileManagerMain) getActivity())
                        .updateSelectionText(mCheckedItems
                                .size());
            }
            // Rebuilds the menu so the selection-mode actions replace the browse actions.
            changeMenuState();
            break;
        case (R.id.sort_img):
        	EventID="sorting_switch_button";
        	fiheventid=105;
        	Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
        	// Sorting resets mOptionMenuState to 0, which leaves selection mode as far as this
        	// state is concerned.
        	mOptionMenuState = 0;
            String[] items ;
            // Fragment type 5 offers three sort keys (name, size, last modified). Every other type
            // also offers a fourth key, file type, so the index passed as m_iSortType must stay
            // within the length of the array built here.
            if (m_iFragmentType == 5){
				items = new String[3];
				items[0] = getString(R.string.fih_file_browser_sort_name_menu_txt);
				items[1] = getString(R.string.fih_file_browser_sort_size_menu_txt);
				items[2] = getString(R.string.sort_lastmodify);
			}else{
				items = new String[4];
				items[0] = getString(R.string.fih_file_browser_sort_name_menu_txt);
				items[1] = getString(R.string.fih_file_browser_sort_size_menu_txt);
				items[2] = getString(R.string.sort_lastmodify);
				items[3] = getString(R.string.fih_file_browser_sort_type_menu_txt);
				
			} 
            // The dialog reports the chosen index to mSortHandler, which applies the new sort
            // outside this method.
            SortDialog sortDialog = new SortDialog(mActivity);
            sortDialog.addSortDialog(getString(R.string.sort_label), items,
                    m_iSortType, mSortHandler);
		
            break;
        case (R.id.search):
        	EventID="search_button";
        	fiheventid=107;
        	Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
        	// Opens the search filter with two flags: whether the current spinner item is cloud
        	// storage, and that the request comes from this fragment. Request code 8711 lets the
        	// result callback recognize the search result.
        	Intent searchFilter = new Intent(getActivity().getApplicationContext(), FileSearchFilter.class);
        	searchFilter.putExtra("SPINNER_CURRENT_ITEM_ISCLOUD", 
        			(SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_CLOUD));
        	searchFilter.putExtra("IS_FROM_CUSTOMFRAGMENT", true);
        	startActivityForResult(searchFilter, 8711);
            break;
        case (R.id.show_hide):
        	EventID="show_hidden_files_button";
        	fiheventid=108;
        	Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
        	doShowHide();
        	break;

        case (R.id.btn_search_back):
            mOptionMenuState = 0;
            // Clearing strWhere removes the search condition from the query before the loader is
            // reset. invalidateOptionsMenu then redraws the menu for the normal state.
            this.strWhere = "";
            this.resetLoader();
            getActivity().invalidateOptionsMenu();
            mAdapter.notifyDataSetChanged();
            break;
        case (R.id.copy):
        	
        	// The multi-file copy event is logged only in selection mode; copying from a
        	// single-item context menu logs nothing here.
        	if (mOptionMenuState == 1) {
                EventID = "multi_files_copy_button";
                fiheventid = 1035;
                Statistics.eventStatistics(
                        getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
            }

            // mCopyState must be set before selectPath, because the picker result is matched
            // against the operation that started it.
            mCopyState = CopyState.COPY;
            selectPath(1, 1);
            
            break;
        case (R.id.move):
        	
        	if (mOptionMenuState == 1) {
                EventID = "multi_files_move_button";
                fiheventid = 1036;
                Statistics.eventStatistics(
                        getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
            }
        	
        	// For favorite and recent lists a spinner helper runs first, because the switch below
        	// decides the picker mode from SpinnerList.getCurrentSpinnerItemType().
        	if (mDataSourceType == StorageType.TYPE_FAVORITE) {
        		setCusSpinnerCurFileItem();
        	}else if(mDataSourceType == StorageType.TYPE_RECENT){
        		setCusSpinnerCurRecentFileItem();
        	}
			mCopyState = CopyState.MOVE;
			// Local storage opens the picker with first argument 1 and cloud storage with 32. Any
			// other spinner type opens no picker, but mCopyState stays MOVE.
			switch(SpinnerList.getCurrentSpinnerItemType()) {
				case TYPE_LOCAL:
					selectPath(1, 2);
					break;
				case TYPE_CLOUD:
					selectPath(32, 2);
					break;
				default:
					break;
			}
            
            break;
        case (R.id.share):
        	EventID="multi_files_share_button";
        	fiheventid=1039;
        	Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                    
        	// Sharing differs by source. Several local items are shared as the path list looked up
        	// from mCheckedItems. Favorite and recent items use getFavoriteIDList or
        	// getRecentIDList instead. A single item is sent as one File with the holder's MIME
        	// type. Cloud sources send nothing in this branch.
        	if (mCheckedItems != null) {
        		if (mDataSourceType == StorageType.TYPE_LOCAL) {
        			if(mCheckedItems.size() > 1){
        				 ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(getActivity(), mCheckedItems, m_iFragmentType);
        				 mFileOperator.sendFile(fileListArray,this);
        			}else{
        				
        				// A single local item uses mContextFile, which was resolved from the row
        				// URI at the start of the method.
        				mFileOperator.sendFile(mContextFile, mCurHolder.mimeType, this);
        			}
        		}else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
        			if(mCheckedItems.size() > 1){
       				 	ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(getActivity(), getFavoriteIDList(),m_iFragmentType);
       				 	mFileOperator.sendFile(fileListArray,this);
       				 
        			}else{
        				// Favorite rows take the path stored in the holder's strPath rather than
        				// mContextFile, because their path comes from the favorites record.
        				File file = new File (mCurHolder.strPath);
        				mFileOperator.sendFile(file, mCurHolder.mimeType, this);
        			}
        		}else if (mDataSourceType == StorageType.TYPE_RECENT) {
        			if(mCheckedItems.size() > 1){
       				 	ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(getActivity(), getRecentIDList(),m_iFragmentType);
       				 	mFileOperator.sendFile(fileListArray,this);
       				 
        			}else{
        				File file = new File (mCurHolder.strPath);
        				mFileOperator.sendFile(file, mCurHolder.mimeType, this);
        			}
        		}
   	
        	}

            break;
        case (R.id.upload):
        	

        	if (mOptionMenuState == 1) {
                EventID = "multi_files_upload_button";
                fiheventid = 1040;
                Statistics.eventStatistics(
                        getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
            }
        	
        	// Without a network connection only a toast is shown, and mCopyState keeps its
        	// previous value.
        	if(!Utils.isNetworkConnected(getActivity())){
        		 ToastUtil.showToast(getActivity(), R.string.no_network_connection);
        	}
        	else{
        	// The activity asks the user for the upload source and reports back through
        	// mUpdateContentHandler, so the list can be refreshed when the upload finishes.
        	mCopyState = CopyState.UPLOAD;
            ((FileManagerMain) getActivity()).selectDataSourceUpload(mUpdateContentHandler);   	
        	}
            break;
        case (R.id.download):
        	
        	if (mOptionMenuState == 1) {
                EventID = "multi_files_download_button";
                fiheventid = 1041;
                Statistics.eventStatistics(
                        getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
            }
        	mCopyState = CopyState.DOWNLOAD;
            // Download opens the picker with the same first argument as a local copy or move; only
            // mCopyState and the second argument show that this is a download.
            selectPath(1, 4);
            break;
        case (R.id.delete):
        	
        	// The selection is copied into a new list, so the delete and the cloud delete dialog
        	// each receive their own list rather than the one getSelectedList returned.
        	ArrayList<Long> IDList= new ArrayList<Long>(getSelectedList());
        	
        	if (mOptionMenuState == 1) {
                EventID = "multi_files_delete_button";
                fiheventid = 1037;
                Statistics.eventStatistics(
                        getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
            }
            //if local files, delete them or ask for SD card access
        	if(StorageType.TYPE_LOCAL == mDataSourceType){

                if(getActivity()!=null)
                {
                    // Local deletes run at once only when FileOperator grants access to the
                    // current storage root. Otherwise, on a device where
                    // getIsFihPhoneAndCarryKitKat() is true and the root is removable, an error
                    // toast is shown. In all other cases a dialog asks for storage access with
                    // request code 8713, and the delete is handled in the result callback.
                    if(FileOperator.getSdCardPermission(getActivity(),SpinnerList.getCurrentSpinnerItem().root))
                    {
                        doDelete(IDList);
                    }
                    else 
                    {
                        if(FileOperator.getIsFihPhoneAndCarryKitKat() && SpinnerList.getCurrentSpinnerItem().isRemovable)
                        {
                        	if(mNoPermissionToast == null){
                        		mNoPermissionToast = Toast.makeText(getActivity(), 
                            			R.string.fih_file_browser_error_operation_sdcard,
                            			Toast.LENGTH_LONG);
                        	}
                        	
                        	mNoPermissionToast.show();
                        }
                        else
                        {
                            DeleteDialog deleteDialog = new DeleteDialog();
                            deleteDialog.getSdCardUriDialog(mActivity, this, 8713);
						}                                        
                    }
                }
            } else {
                //else is cloud case, call the cloud delete dialog
            	
            	showCloudDeleteDlg(IDList);
            }
        	// Runs after every delete path, including when the delete was only deferred to a
        	// permission dialog, so the selection state is refreshed in all cases.
        	onItemSelectedChange();
            break;
        case (R.id.select_all):
        	selectAll();
            break;
        case (R.id.add_to_my_favorite):
           	SpinnerListItem getCurrentItem;
        	// For recent items the target favorites list is found from the first checked holder's
        	// own storage type and name, because the recent list mixes several storages. In every
        	// other case the current spinner item is used.
        	if(mDataSourceType == StorageType.TYPE_RECENT) {
        		ViewHolder viewHolder = mCheckItemViewHolderList.get(0);
        		getCurrentItem = Utils.getCurrentItem(
        				viewHolder.fType, viewHolder.fName);
        	}else{
        		getCurrentItem = SpinnerList.getCurrentSpinnerItem();
        	}
				
            // If no storage item is found, nothing is added, but doCancel below still ends the
            // selection.
            if(getCurrentItem != null){              
            	// The worker receives its own copy of the checked holders, taken before doCancel
            	// ends the selection.
            	ArrayList<ViewHolder> holderlist = new ArrayList<ViewHolder>(mCheckItemViewHolderList);
            
            	if(mFileOperator != null){
            		mFileOperator.FavoriteOpeCusAddThread(holderlist, getCurrentItem, getActivity(),mUpdateContentHandler);
            	}            	
            }
            doCancel();
            break;           
        case (R.id.remove_from_my_favorite):
        	SpinnerListItem curitem = SpinnerList.getCurrentSpinnerItem();         
        	ArrayList<ViewHolder> holderlist = new ArrayList<ViewHolder>(mCheckItemViewHolderList);
        
        	if(mFileOperator != null){
        		// Removal always uses the current spinner item. It does not resolve each holder's
        		// own storage, unlike the add branch does for recent items.
        		mFileOperator.FavoriteOpeCusRemoveThread(holderlist, curitem, getActivity(),mUpdateContentHandler);
        	}
            doCancel();
            break;
        case (R.id.add_playlist):
        	EventID="file_playlist_button";
        	fiheventid = 1042;
            Statistics.eventStatistics(
                    getActivity(), EventID,
                    Statistics.fihPageType[m_iFragmentType], fiheventid);
        	// Local files are added to the playlist by absolute path, one path for each checked
        	// holder.
        	if (mDataSourceType == StorageType.TYPE_LOCAL) {
        		ArrayList<String> listPath = new ArrayList<String>(); 
	        	for(int i=0 ;i< mCheckItemViewHolderList.size();i++){
	        		ViewHolder v = mCheckItemViewHolderList.get(i);
	        		String path = getAbsolutePathFromUri(v.uri);
	   			 	listPath.add(new File(path).getAbsolutePath());
	        	}
	        	addToPlayList(listPath);
        	}else if(mDataSourceType == StorageType.TYPE_CLOUD){
                // A break inside this if leaves the whole menu switch, so an offline cloud request
                // stops after the toast.
                if(!Utils.isNetworkConnected(getActivity())) {
                    Toast.makeText(getActivity().getApplicationContext(),
                            R.string.no_network_connection, Toast.LENGTH_SHORT).show();
                    break;
                }
        		
        		// Cloud files must be downloaded before they can be added. The IDs go into an
        		// array and the holder sizes are summed into an int; for example, two files of
        		// 1000 and 2500 bytes give size 3500 and an array of two IDs. A wait dialog covers
        		// the download that the activity then starts.
        		long[] transformedList = new long[mCheckItemViewHolderList.size()];
        		long size = 0;
        		for(int i=0 ;i< mCheckItemViewHolderList.size();i++){
                         
	   			 transformedList[i] = mCheckItemViewHolderList.get(i).fileID;
	   			 size = size + mCheckItemViewHolderList.get(i).size;
	   				
	   		    }
        		showWaitDialog();
        		((FileManagerMain)getActivity()).downloadCloudFileForAddToPlaylist(size, transformedList,
                		FileManagerMain.Set_Add_to_playlist.Set_Add_to_playlist, SpinnerList.getCurrentSpinnerItem().appid);
        	}else if(mDataSourceType == StorageType.TYPE_FAVORITE||mDataSourceType == StorageType.TYPE_RECENT) {
        		// The storage is resolved from mCurHolder, the single checked row, and that one
        		// storage type then decides how all checked holders are processed.
        		SpinnerListItem getCurrentItem1 = Utils.getCurrentItem(
        				mCurHolder.fType, mCurHolder.fName);
        			if(getCurrentItem1.type == StorageType.TYPE_LOCAL){
			        		ArrayList<String> listPath = new ArrayList<String>(); 
				        	for(int i=0 ;i< mCheckItemViewHolderList.size();i++){
				        		ViewHolder v = mCheckItemViewHolderList.get(i);
				        		String path = getAbsolutePathFromUri(v.uri);
				   			 	listPath.add(new File(path).getAbsolutePath());
				        	}
				        	addToPlayList(listPath);
        			}else if (getCurrentItem1.type == StorageType.TYPE_CLOUD) {

                        if(!Utils.isNetworkConnected(getActivity())) {
                            Toast.makeText(getActivity().getApplicationContext(),
                                    R.string.no_network_connection, Toast.LENGTH_SHORT).show();
                            break;
                        }
                    	
					
						long[] transformedList = new long[mCheckItemViewHolderList.size()];
						long size = 0;
						for (int i = 0; i < mCheckItemViewHolderList.size(); i++) {
							transformedList[i] = mCheckItemViewHolderList
									.get(i).fileID;
							size = size
									+ mCheckItemViewHolderList.get(i).size;

						}
					
						showWaitDialog();
						((FileManagerMain) getActivity())
								.downloadCloudFileForAddToPlaylist(size,
										transformedList,
										FileManagerMain.Set_Add_to_playlist.Set_Add_to_playlist,
										getCurrentItem1.appid);
					}
        	}
        	
            break;
        case (R.id.set_ringtone):
        	EventID="file_set_as_button";
			fiheventid = 1046;
			// Two events are logged for each "set as" command: a generic set-as event and one for
			// the specific target.
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			
        	EventID="file_phone_ringtone_button";
        	fiheventid=1043;
        	Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
			// Local ringtones are set directly from mContextFile's absolute path.
			if(mDataSourceType == StorageType.TYPE_LOCAL){
                   try {
                    FileOperator.setRingtone(mActivity
                                ,mContextFile.getAbsolutePath(),
                                100);
            } catch (NullPointerException e) { 
            	Toast.makeText(
           	   			getActivity().getApplicationContext(),
                		R.string.fih_file_browser_file_cannot_be_used_txt,
                			Toast.LENGTH_SHORT).show();		 
            }
			}else if(mDataSourceType == StorageType.TYPE_CLOUD){
				// Cloud files are described by a FihFile holding path, size, app ID and fileID.
				// The activity downloads the file and then applies it as a ringtone.
				FihFile ringtonef = new FihFile();
		   		ringtonef.mPath = mCurHolder.strPath;
		   		ringtonef.mSize = mCurHolder.size;
		   		ringtonef.mAppID =  mCurHolder.mAppID;
		   		ringtonef.mID = mCurHolder.fileID;
	           if(!Utils.isNetworkConnected(getActivity())) {
	               Toast.makeText(getActivity().getApplicationContext(),
	                       R.string.no_network_connection, Toast.LENGTH_SHORT).show();
	           }
	           else {
		   		((FileManagerMain)getActivity()).downloadCloudFileForUse(ringtonef, 
		                FileManagerMain.Set_As.Set_ringtone,mCurHolder.mAppID);
	           			}
			}else if(mDataSourceType == StorageType.TYPE_FAVORITE||mDataSourceType == StorageType.TYPE_RECENT) {
				SpinnerListItem getCurrentItem1 = Utils.getCurrentItem(
        				mCurHolder.fType, mCurHolder.fName);
				if(getCurrentItem1.type == StorageType.TYPE_LOCAL){
                   try {
                    FileOperator.setRingtone(mActivity
                                ,mContextFile.getAbsolutePath(),
                                100);
            } catch ( NullPointerException e ) { 
                    		Toast.makeText(
                   	    			getActivity().getApplicationContext(),
                        			R.string.fih_file_browser_file_cannot_be_used_txt,
                        			Toast.LENGTH_SHORT).show();
            	    		 }
				}else if (getCurrentItem1.type == StorageType.TYPE_CLOUD) {
					FihFile ringtonef = new FihFile();
					ringtonef.mPath = mCurHolder.strPath;
			   		ringtonef.mSize = mCurHolder.size;
			   		ringtonef.mAppID =  mCurHolder.mAppID;
			   		// Favorite and recent rows on cloud storage take the file ID from fID, not
			   		// from fileID as in the plain cloud branch.
			   		ringtonef.mID = mCurHolder.fID;
			        if(!Utils.isNetworkConnected(getActivity())) {
			            Toast.makeText(getActivity().getApplicationContext(),
			                    R.string.no_network_connection, Toast.LENGTH_SHORT).show();
			        }
			        else {
				   		((FileManagerMain)getActivity()).downloadCloudFileForUse(ringtonef, 
				                FileManagerMain.Set_As.Set_ringtone,mCurHolder.mAppID);
			        		 }
				  }
        		 }
			// Selection mode ends after every ringtone path, including the offline toast and the
			// exception toast.
			doCancel();
        	break;
        case (R.id.set_alarm):
        	EventID="file_set_as_button";
			fiheventid = 1046;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			
        	EventID="file_alarm_ringtone_button";
        	fiheventid=1044;
        	Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
        	
        	// For local alarms the alarm list activity receives the file path as Intent data,
        	// parsed with Uri.parse, and request code 8725 marks the result.
        	if(mDataSourceType == StorageType.TYPE_LOCAL){
        		 try {
	        		 Intent alarm_intent = new Intent();
	     			 alarm_intent.setClass(getActivity().getApplicationContext(),AlarmClockListActivity.class);
	     		     alarm_intent.setData(Uri.parse(mContextFile.getAbsolutePath()));
	     		     startActivityForResult(alarm_intent, 8725);
            } catch (NullPointerException e) { 
            	Toast.makeText(
           	   			getActivity().getApplicationContext(),
                		R.string.fih_file_browser_file_cannot_be_used_txt,
                			Toast.LENGTH_SHORT).show();		 
            }
        	}else if(mDataSourceType == StorageType.TYPE_CLOUD){
        		// Same cloud flow as the ringtone branch, but with Set_alarm as the purpose passed
        		// to the activity.
        		FihFile setalarmf = new FihFile();
        		setalarmf.mPath = mCurHolder.strPath;
        		setalarmf.mSize = mCurHolder.size;
        		setalarmf.mAppID = mCurHolder.mAppID;
        		setalarmf.mID = mCurHolder.fileID;
       if(!Utils.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.no_network_connection, Toast.LENGTH_SHORT).show();
       }
       else {
        		((FileManagerMain)getActivity()).downloadCloudFileForUse(setalarmf, 
        				FileManagerMain.Set_As.Set_alarm,mCurHolder.mAppID);
       		  }
        	}else if(mDataSourceType == StorageType.TYPE_FAVORITE||mDataSourceType == StorageType.TYPE_RECENT) {
        		 SpinnerListItem getCurrentItem1 = Utils.getCurrentItem(
         				mCurHolder.fType, mCurHolder.fName);
        		 // Favorite or recent files on local storage use the same alarm intent as plain
        		 // local files.
        		 if(getCurrentItem1.type == StorageType.TYPE_LOCAL){
            		try {
            			Intent alarm_intent = new Intent();
            			alarm_intent.setClass(getActivity().getApplicationContext(),AlarmClockListActivity.class);
            			alarm_intent.setData(Uri.parse(mContextFile.getAbsolutePath()));
            			startActivityForResult(alarm_intent, 8725);
                } catch (NullPointerException e) { 
                		Toast.makeText(
               	    			getActivity().getApplicationContext(),
                    			R.string.fih_file_browser_file_cannot_be_used_txt,
                    			Toast.LENGTH_SHORT).show();
        	    		 }
        		 }else if(getCurrentItem1.type == StorageType.TYPE_CLOUD){
        			 // Cloud favorites and recent items again use fID as the file ID.
        			 FihFile setalarmf = new FihFile();
             		 setalarmf.mPath = mCurHolder.strPath;
            		 setalarmf.mSize = mCurHolder.size;
            		 setalarmf.mAppID = mCurHolder.mAppID;
            		 setalarmf.mID = mCurHolder.fID;
               		 if(!Utils.isNetworkConnected(getActivity())) {
                  Toast.makeText(getActivity().getApplicationContext(),
                          R.string.no_network_connection, Toast.LENGTH_SHORT).show();
               		 }
               			else {
               				((FileManagerMain)getActivity()).downloadCloudFileForUse(setalarmf, 
                    				FileManagerMain.Set_As.Set_alarm,mCurHolder.mAppID);
        	            		  }
        		 }
        	}
			
			// Selection mode ends after every alarm path.
			doCancel();
        	break;
        case (R.id.set_contact):
        	// ask for the accounts permission first on Android M and later
        	if(CDAUtils.getAndroidSDKVerdion() >= 23
        			&& ContextCompat.checkSelfPermission(getActivity(), "android.permission.GET_ACCOUNTS") != 0){
        		// From API level 23 the accounts permission must be granted at runtime, and
        		// checkSelfPermission returns 0 when it is granted. Without it the permission is
        		// requested and the branch stops, so no statistics are logged and the user must
        		// pick the command again after granting.
        		RequestSinglePermission(getActivity(), "android.permission.GET_ACCOUNTS", 25345, 25346);
        		break;
        	}

			EventID="file_set_as_button";
			fiheventid = 1046;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			
			EventID="file_contacts_ringtone_button";
			fiheventid = 1045;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);				
        	if(mDataSourceType == StorageType.TYPE_LOCAL){
            	// The contact ringtone is handed to any app that accepts ATTACH_DATA for audio.
            	// The path travels in the "item" extra, and a missing handler only shows a toast.
            	Intent ringIntent = new Intent("android.intent.action.ATTACH_DATA");
            	ringIntent.putExtra("item", mContextFile
						.getAbsolutePath());
            	ringIntent.setType("audio/*");
            	try {
            		startActivityForResult(ringIntent, 0);
            	} catch (ActivityNotFoundException e) {
            		Toast.makeText(
            		getActivity().getApplicationContext(),
            		R.string.share_not_available_txt,
            		Toast.LENGTH_SHORT).show();
            	}
			}else if(mDataSourceType == StorageType.TYPE_CLOUD){
				// Cloud contact ringtones follow the download-then-apply flow, with Set_contact as
				// the purpose.
				FihFile setcontactf = new FihFile();
        		setcontactf.mPath = mCurHolder.strPath;
        		setcontactf.mSize = mCurHolder.size;
        		setcontactf.mAppID = mCurHolder.mAppID;
        		setcontactf.mID = mCurHolder.fileID;
       if(!Utils.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.no_network_connection, Toast.LENGTH_SHORT).show();
       }
       else {
        		((FileManagerMain)getActivity()).downloadCloudFileForUse(setcontactf, 
        				FileManagerMain.Set_As.Set_contact,mCurHolder.mAppID);
       			}
			}else if(mDataSourceType == StorageType.TYPE_FAVORITE||mDataSourceType == StorageType.TYPE_RECENT) {
				SpinnerListItem getCurrentItem1 = Utils.getCurrentItem(
        				mCurHolder.fType, mCurHolder.fName);
				// Local favorite or recent files use the same ATTACH_DATA intent as plain local
				// files.
				if(getCurrentItem1.type == StorageType.TYPE_LOCAL){
					Intent ringIntent = new Intent("android.intent.action.ATTACH_DATA");
					ringIntent.putExtra("item", mContextFile
							.getAbsolutePath());
					ringIntent.setType("audio/*");
					try {
					   startActivityForResult(ringIntent, 0);
					} catch (ActivityNotFoundException e) {
					  Toast.makeText(
					  getActivity().getApplicationContext(),
					  R.string.share_not_available_txt,
					  Toast.LENGTH_SHORT).show();
					 }
				}else if (getCurrentItem1.type == StorageType.TYPE_CLOUD) {
					// Cloud favorite and recent items again use fID as the file ID.
					FihFile setcontactf = new FihFile();
	        		setcontactf.mPath = mCurHolder.strPath;
	        		setcontactf.mSize = mCurHolder.size;
	        		setcontactf.mAppID = mCurHolder.mAppID;
	        		setcontactf.mID = mCurHolder.fID;
	       if(!Utils.isNetworkConnected(getActivity())) {
	            Toast.makeText(getActivity().getApplicationContext(),
	                    R.string.no_network_connection, Toast.LENGTH_SHORT).show();
	       }
	       else {
        		((FileManagerMain)getActivity()).downloadCloudFileForUse(setcontactf, 
        				FileManagerMain.Set_As.Set_contact,mCurHolder.mAppID);
	       			}
				}
        	}
			// Selection mode ends after every contact path, including when the permission request
			// stopped the branch earlier.
			doCancel();
        	break;
        case (R.id.set_wallpaper): {
        
        	//Images/Wallpaper
        	if(mDataSourceType == StorageType.TYPE_LOCAL){
				EventID="file_set_as_button";
				fiheventid = 1046;
				Statistics.eventStatistics(getActivity(), EventID,
						Statistics.fihPageType[m_iFragmentType], fiheventid);
				
        		// The row URI is sent as image data inside a system chooser, so the user picks
        		// which app sets the image; 8725 is the request code.
        		Intent i=new Intent("android.intent.action.ATTACH_DATA");
        		i.setDataAndType(mCurHolder.uri,"image/*");
        		i.putExtra("mimeType","image/*");
                startActivityForResult(Intent
                		.createChooser(i, getText(R.string.fih_file_browser_set_image_txt)), 8725);
        	}
        	else {
        		EventID="file_set_as_button";
        		fiheventid = 1046;
          Statistics.eventStatistics(getActivity(), EventID,
	  Statistics.fihPageType[m_iFragmentType], fiheventid);
        		// Offline, only a toast is shown and no chooser opens.
        		if(!Utils.isNetworkConnected(getActivity())) {
        		    Toast.makeText(getActivity().getApplicationContext(),
             R.string.no_network_connection, Toast.LENGTH_SHORT).show();
        		     }
        		else {
        			FihFile setwallpaperf = new FihFile();
            		setwallpaperf.mID = mCurHolder.fileID;
            		setwallpaperf.mPath = mCurHolder.strPath;
            		setwallpaperf.mSize = mCurHolder.size;
            		setwallpaperf.mAppID = mCurHolder.mAppID;

                	Intent mainIntent = new Intent();
                	mainIntent.setType(mCurHolder.mimeType);
                	mainIntent.setAction("android.intent.action.ATTACH_DATA");
                	mainIntent.putExtra("mimeType", "image/*");

            		// createMyChooser gets the current spinner item, the base intent and the
            		// FihFile built from the holder (with fileID), and the returned dialog is kept
            		// in chooser_cloud before it is shown.
            		chooser_cloud = createMyChooser(
            				SpinnerList.getCurrentSpinnerItem(), mainIntent,
            				R.string.fih_file_browser_set_image_txt, setwallpaperf);
            		chooser_cloud.show();
        	         }
        	}
           
            break;
        }
        case (R.id.shortcut):
        	EventID="file_shortcut_button";
        	fiheventid = 1026;
            Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
        	// The success toast is shown before the shortcut is added, so it appears even when the
        	// storage lookup below fails.
        	ToastUtil.showToast(mActivity, R.string.fih_file_Add_shortcut_success);
        	// Favorite and recent rows add the shortcut with their own resolved storage item; a
        	// failed lookup is only logged. Other sources use the current spinner item.
        	if(mDataSourceType == StorageType.TYPE_FAVORITE) {
        		SpinnerListItem getCurrentItem1 = Utils.getCurrentItem(
        				mCurHolder.fType, mCurHolder.fName);
        		if(getCurrentItem1!=null){  		
        			addShortcut(getCurrentItem1,mContextFile,mCurHolder );
            	}else {
            		Log.d("myfavorite", "myfavorite state exception!");
            	}
        	}else if(mDataSourceType == StorageType.TYPE_RECENT){
        		SpinnerListItem getCurrentItem1 = Utils.getCurrentItem(
        				mCurHolder.fType, mCurHolder.fName);
        		if(getCurrentItem1!=null){  		
        			addShortcut(getCurrentItem1,mContextFile,mCurHolder );
            	}else {
            		Log.d("recent", "recent state exception!");
            	}
        	}else {
        		addShortcut(SpinnerList.getCurrentSpinnerItem(),mContextFile,mCurHolder );
        	}
        	
            // The scoring task is reported for every shortcut attempt, whichever path ran.
            ScoringMech.finishTask(0, 1);
        	break;
        case (R.id.sharelink):
        	// The wait dialog is shown before the source is checked. Only cloud items reach
        	// doCusShareLink, with fileID for plain cloud rows and fID for cloud favorite or
        	// recent rows.
        	showWaitDialog();
        	if(mDataSourceType == StorageType.TYPE_CLOUD) {
        		doCusShareLink(SpinnerList.getCurrentSpinnerItem(), mCurHolder.fileID);  
        	}else if(mDataSourceType == StorageType.TYPE_FAVORITE||mDataSourceType == StorageType.TYPE_RECENT) {
        		SpinnerListItem getCurrentItem1 = Utils.getCurrentItem(
        				mCurHolder.fType, mCurHolder.fName);
        	if(getCurrentItem1 != null ){
        		if(getCurrentItem1.type == StorageType.TYPE_CLOUD) {
            		doCusShareLink(getCurrentItem1, mCurHolder.fID);  
                 }
           }
        	}
            // Selection mode ends whether or not a link was requested.
            doCancel();
            break;
            
        case (R.id.compress):
        	
        	if (mOptionMenuState == 1) {
                EventID = "multi_files_compress_button";
                fiheventid = 1038;
                Statistics.eventStatistics(getActivity(), EventID,
                        fihpageid, fiheventid);
            }
        	ArrayList<String> selectedFileList = new ArrayList<String>();
        	// The zip list holds the strPath of each checked holder; when nothing is checked,
        	// doZip receives an empty list.
        	if(mCheckItemViewHolderList != null && mCheckItemViewHolderList.size() > 0) {
        		for(int i =0;i<mCheckItemViewHolderList.size();i++) {
        			selectedFileList.add(mCheckItemViewHolderList.get(i).strPath);
        		}
        	}
            doZip(selectedFileList);
            break;
        case (R.id.rename):
        	EventID="file_rename_button";
        	fiheventid = 1030;
        	Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
        	SpinnerListItem spitem=SpinnerList.getCurrentSpinnerItem();
            // Rename branches on the current spinner item's type, not on mDataSourceType. Local
            // storage uses the same permission steps as delete, but with request code 8715.
            if(spitem.type==StorageType.TYPE_LOCAL){
                if(getActivity()!=null)
                {
                    if(FileOperator.getSdCardPermission(getActivity(),SpinnerList.getCurrentSpinnerItem().root))
                    {
                        doRename(getActivity(),this.mCurHolder,this.mSkyDriveCommonHandler, spitem);
                    }
                    else 
                    {                        
                        if(FileOperator.getIsFihPhoneAndCarryKitKat() && SpinnerList.getCurrentSpinnerItem().isRemovable)
                        {                        	
                        	if(mNoPermissionToast == null){
                        		mNoPermissionToast = Toast.makeText(getActivity(), 
                            			R.string.fih_file_browser_error_operation_sdcard,
                            			Toast.LENGTH_LONG);
                        	}
                        	mNoPermissionToast.show();
                            
                        }
                        else
                        {
                            DeleteDialog deleteDialog = new DeleteDialog();
                            deleteDialog.getSdCardUriDialog(mActivity, this, 8715);
						}                    
                    }
                    
                }
            }else if( spitem.type==StorageType.TYPE_CLOUD){
            	// Cloud rename opens the folder dialog in rename mode, passing the current name
            	// and whether the item is a directory; the result arrives on
            	// mSkyDriveCommonHandler.
            	new CreateFolderDialog(mActivity, mSkyDriveCommonHandler, 
            			com.melrolia.netstorage.Constants.NEWFOLDER_RENAME , mContextFile.getName(), mContextFile.isDirectory());
    		}else if(spitem.type == StorageType.TYPE_FAVORITE||spitem.type == StorageType.TYPE_RECENT) {
        		// For favorite or recent lists the row's own storage decides: local rows get the
        		// permission steps checked against that storage's root, and cloud rows get the
        		// rename dialog.
        		SpinnerListItem getCurrentItem1 = Utils.getCurrentItem(
        				mCurHolder.fType, mCurHolder.fName);
        		if(getCurrentItem1!=null){
        			if(getCurrentItem1.type==StorageType.TYPE_LOCAL){
                        if(getActivity()!=null)
                        {
                            if(FileOperator.getSdCardPermission(getActivity(),getCurrentItem1.root))
                            {
                                doRename(getActivity(),this.mCurHolder,this.mSkyDriveCommonHandler,getCurrentItem1);
                            }
                            else 
                            {
                                if(FileOperator.getIsFihPhoneAndCarryKitKat() && getCurrentItem1.isRemovable)
                                {
                                	if(mNoPermissionToast == null){
                                		mNoPermissionToast = Toast.makeText(getActivity(), 
                                    			R.string.fih_file_browser_error_operation_sdcard,
                                    			Toast.LENGTH_LONG);
                                	}
                                	mNoPermissionToast.show();
                                }
                                else
                                {
                                    DeleteDialog deleteDialog = new DeleteDialog();
                                    deleteDialog.getSdCardUriDialog(mActivity, this, 8715);
								}                    
                            }
                            
                        }
                     }else if(getCurrentItem1.type==StorageType.TYPE_CLOUD){
                    	new CreateFolderDialog(mActivity, mSkyDriveCommonHandler, 
                      			com.melrolia.netstorage.Constants.NEWFOLDER_RENAME , mContextFile.getName(), mContextFile.isDirectory());
                     }}
            }


            break;
        case (R.id.detail):
        	EventID="file_details_button";
        	fiheventid = 1034;
        	Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
        	// Local details come from the file and its MIME type. Cloud details come from a
        	// FolderInfo built from the holder's size, date, path, name and MIME type, always
        	// typed as a file.
        	if (mDataSourceType == StorageType.TYPE_LOCAL) {
        		mFileOperator.getDetails(mContextFile, mCurHolder.mimeType);
        	} else if(mDataSourceType == StorageType.TYPE_CLOUD) {
        		FolderInfo itemInfo = new FolderInfo();
        		itemInfo.size = mCurHolder.size;
        		itemInfo.strLastModifyTime = mCurHolder.strDate;
        		itemInfo.strFullPathName = mCurHolder.strPath;
        		itemInfo.type = FolderInfo.CloudFileType.File_Type;
        		itemInfo.name = mCurHolder.strName;
        		itemInfo.mimetype = mCurHolder.mimeType; 
        		FihFile fihFile = new FihFile(itemInfo);
        		mFileOperator.getCloudFileDetail(fihFile); 
        	}else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
        	
        		// A favorite whose fIsExists is 1 gets details from its resolved storage. Any
        		// other value shows the details kept in the favorite record through
        		// getFavoriteNoExistsDetail.
        		if(mCurHolder.fIsExists == 1 ){
        			SpinnerListItem getCurrentItem1 = Utils.getCurrentItem(
            				mCurHolder.fType, mCurHolder.fName);
        			if(getCurrentItem1!=null) {
        				if(getCurrentItem1.type == StorageType.TYPE_LOCAL) {
        					File file = new File (mCurHolder.strPath);
        					mFileOperator.getDetails(file, mCurHolder.mimeType);
        				}else  if(getCurrentItem1.type == StorageType.TYPE_CLOUD) {
        					FolderInfo itemInfo = new FolderInfo();
            				itemInfo.size = mCurHolder.size;
            				itemInfo.strLastModifyTime = mCurHolder.strDate;
            				itemInfo.strFullPathName = mCurHolder.strPath;
            				itemInfo.type = FolderInfo.CloudFileType.File_Type;
            				itemInfo.name = mCurHolder.strName;
            				itemInfo.mimetype = mCurHolder.mimeType;
            				FihFile fihFile = new FihFile(itemInfo);
            				// The favorite type and name travel with the FihFile, so the detail
            				// view can link the entry back to its favorites record.
            				fihFile.mCustFileColumns.mFavoriteType = mCurHolder.fType;
            				fihFile.mCustFileColumns.mFavoriteName = mCurHolder.fName;
            				mFileOperator.getCloudFileDetail(fihFile); 
        				}
        		  }
        		}else {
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
        	}else if (mDataSourceType == StorageType.TYPE_RECENT) {
        		// Recent rows follow the same pattern as favorites, but fill the recent type and
        		// name columns and call getRecentNoExistsDetail when fIsExists is not 1.
        		if(mCurHolder.fIsExists == 1 ){
        			SpinnerListItem getCurrentItem1 = Utils.getCurrentItem(
            				mCurHolder.fType, mCurHolder.fName);
        			if(getCurrentItem1!=null) {
        				if(getCurrentItem1.type == StorageType.TYPE_LOCAL) {
        					File file = new File (mCurHolder.strPath);
        					mFileOperator.getDetails(file, mCurHolder.mimeType);
        				}else  if(getCurrentItem1.type == StorageType.TYPE_CLOUD) {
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
        		}else {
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
        	// The scoring task is reported and selection mode ends after every details request.
        	ScoringMech.finishTask(0, 1);
        	doCancel();
            break;
            
        default:
            break;
    	}
        // Returns false whichever command ran.
        return false;

    }

	
	// handleCloudAgentResponese switches on the entry this table gives for the response's ordinal,
	// so its case numbers are table values and not raw enum ordinals.
	private static int[] $SWITCH_TABLE$com$melrolia$cloudagent$CloudAgentResponseType;

	@SuppressWarnings("rawtypes")
	private void setSortType(int iSortType) {

		// The stored value is read again before comparing, so the check uses the saved choice
		// rather than whatever the field holds; 2 is used when nothing is stored yet.
		m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey, 2);
		
		// If the stored value is 2 and 2 is asked for, the method returns here without a commit,
		// without rebuilding strOrder and without a reload.
		if (m_iSortType == iSortType) {
			// nothing changed, no need to sort again
			return;
		}
	    
        m_iSortType = iSortType;
        
        // commit writes at once, so the next read at the top of this method sees the new value.
        SharedPreferences.Editor editor = mSharedPFS.edit();
        editor.putInt(m_strSortPrefsKey, m_iSortType);
        editor.commit();
        
        // 0 sorts by name ascending, 1 by size ascending, 2 by modify date descending and 3 by
        // MIME type ascending; any other value sorts by date descending, although that raw value
        // has already been saved.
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
        // Restarting the loader is what makes the new order reach the list.
        resetLoader();
	}

	@Override
	protected void switchViewMode(MenuItem item) {
		super.switchViewMode(item);
		// After the base class changes the view mode, the adapter and the listeners are attached
		// to mCustView again, so the list shows the same data and still reacts to taps, long
		// presses and scrolls.
		mCustView.setAdapter(mAdapter);
		mCustView.setOnItemClickListener(mOnItemClickListener);
		mCustView.setOnItemLongClickListener(onItemLongClickListener);
		mCustView.setOnScrollListener(onScrollListener);
		mAdapter.notifyDataSetChanged();
	}

	public boolean onBackPressed() {
		// Returns false when it handled the press by leaving state 1 or 2, and true for any other
		// state.
		if (mOptionMenuState == 1) {				
	         // An empty where clause means no search results are showing, so the list goes back to
	         // state 0; otherwise it goes back to the search state 2 and select-all is cleared.
	         if(TextUtils.isEmpty(strWhere)){
	        	 mOptionMenuState = 0;
	         }else{
	        	 mOptionMenuState = 2;
	        	 ((FileManagerMain)getActivity()).mIsSelectAll = false;
	         }
	         if(getActivity()!= null){
					// In state 2 the title shows the result count for strQuery; in state 0 the
					// normal title comes back.
					if(mOptionMenuState == 2){
						((FileManagerMain) mActivity).formatSearchTitle(mAdapter.getCount(),strQuery);
					}else{
						((FileManagerMain) mActivity).initSearchTitle();
					}
				}
	       
	         // The selection is cancelled before the adapter gets the new state, so the list
	         // redraws without check marks.
	         doCancel();	
	         ((CustomAdapter)mCustView.getAdapter()).setOptionMenuState(mOptionMenuState);
	         // Ends the statistics for the selection page (id 138) and starts them for the audio
	         // list page (id 136).
	         Statistics.pageEnd(getActivity(), "file_select_view", 138);
	         String curPageID = "file_list_audio_view";
	         short fihcurpageid = 136;
	         if (curPageID != null) {
	        	 Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
	         }
	         return false;
	      } else if(mOptionMenuState == 2){
			((FileManagerMain)getActivity()).mIsSelectAll = false;	    	
	    	// Leaving the search state drops the where clause and reloads the whole list before
	    	// the top bar views are shown again.
	    	mOptionMenuState = 0;
	    	strWhere = "";
			changeMenuState();			
			resetLoader();
			getActivity().invalidateOptionsMenu();
			mAdapter.notifyDataSetChanged();		
			// Hides the selection text bar and shows the normal title, back button and title
			// layout again.
			getActivity().findViewById(R.id.select_text_layout).setVisibility(View.GONE);
			View s = getActivity().findViewById(R.id.select_text);
			s.setVisibility(View.VISIBLE);
			View ss = getActivity().findViewById(R.id.topbar_back_button);
			ss.setVisibility(View.VISIBLE);
			View w = getActivity().findViewById(R.id.topbar_title_layout);
			w.setVisibility(View.VISIBLE);
			return false;
		}else{
			return true;
		}
	}
	
	private void doDelete(List<Long> IDs){		
		// Confirmation and deletion are left to DeleteDialog, which reports back through
		// mUpdateContentHandler.
		DeleteDialog deleteDialog = new DeleteDialog();
		deleteDialog.addCustomDeleteDialog(mActivity, this, IDs, mFileOperator,mUpdateContentHandler , m_iFragmentType);
	}
	
	// Does nothing once the permission is granted. When a rationale should be shown, a dialog that
	// cannot be cancelled asks with reqcode2 on OK; otherwise the request is made at once with
	// reqcode1.
	private static void RequestSinglePermission(final Activity context, final String permission, int reqcode1, final int reqcode2) {
		boolean shouldShowRequest = false;
		
		if (ContextCompat.checkSelfPermission(context, permission)
				!= PackageManager.PERMISSION_GRANTED) {
			shouldShowRequest = ActivityCompat.
						shouldShowRequestPermissionRationale(context, permission);
			if (shouldShowRequest) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.app_name);
				builder.setMessage(context.getString(R.string.m_permission_additional_tip1))
				       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(context,
										new String[]{permission}, reqcode2);
							}
				       		
				       });
				builder.setCancelable(false);
				builder.show();				
			} else {
				ActivityCompat.requestPermissions(context,
						new String[]{permission}, reqcode1);
			}
		}
	}
	
	@Override
	public void onCustomPageSelected() {
		super.onCustomPageSelected();
		// Selecting this page always starts a new query.
		startQuery();
	}
	
	// Sets strStorageSrc only for local storage; other source types keep whatever value it already
	// has.
	private void setStorageSource() {
		
		mCurSpinnerListItem = SpinnerList.getCurrentSpinnerItem();
		if (mDataSourceType == StorageType.TYPE_LOCAL) {
			String strRootPath;
			if (mCurSpinnerListItem != null && mCurSpinnerListItem.root != null) {
				strRootPath = mCurSpinnerListItem.root;
			}else{
				strRootPath = SpinnerList.getCurrentSpinnerItem().root;
			}
			// When a where clause exists the filter starts with " AND " so it can be appended. For
			// example, root /storage/emulated/0 gives "_data LIKE '/storage/emulated/0/%'".
			if (strWhere != null && !strWhere.isEmpty()) {
				strStorageSrc = " AND _data LIKE " + "'"
						+ strRootPath + File.separator + "%'";
			} else {
				strStorageSrc = "_data LIKE " + "'" + strRootPath + File.separator
						+ "%'";
			}
		}
	}
	
	@SuppressWarnings("rawtypes")
	private void viewItem(CustomFragment.ViewHolder holder) {		
		
		// A list with one element is built because the recent-file helpers take a list of holders.
		ArrayList<CustomFragment.ViewHolder> mViewHolderList = new  ArrayList<CustomFragment.ViewHolder>();
		mViewHolderList.add(holder);
		if(mDataSourceType == StorageType.TYPE_LOCAL){
			ArrayList<FihFile> fihfilelist= RecentDBUtil.getFihfileCus(getActivity(), SpinnerList.getCurrentSpinnerItem(), mViewHolderList);
			RecentDBUtil.Recent.addToRecentMenu(getActivity(), SpinnerList.getCurrentSpinnerItem(), fihfilelist);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The MIME type is lowercased because intent filters match MIME types
			// case-sensitively.
			intent.setDataAndType(holder.uri, holder.mimeType.toLowerCase());
			startActivity(intent);
		
		}
		else if(mDataSourceType == StorageType.TYPE_CLOUD){
			ArrayList<FihFile> fihfilelist= RecentDBUtil.getFihfileCus(getActivity(), SpinnerList.getCurrentSpinnerItem(), mViewHolderList);
			RecentDBUtil.Recent.addToRecentMenu(getActivity(), SpinnerList.getCurrentSpinnerItem(), fihfilelist);			
			FihFile fihFile = new FihFile();
			// Cloud items are opened by fileID, while the favorite and recent branches use fID.
			fihFile.mID = holder.fileID;
			fihFile.mPath = holder.strPath;
			fihFile.mSize = holder.size;
			fihFile.mAppID = holder.mAppID;
			((FileManagerMain)getActivity()).openCloudFile2(fihFile);

		}
		else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
            // fIsExists of 1 means the entry can still be opened. Otherwise favorites offer a
            // removal dialog and recent entries only show a toast.
            if (holder.fIsExists == 1) {
                SpinnerListItem getCurrentItem = Utils.getCurrentItem(holder.fType, holder.fName);
                if (getCurrentItem == null) {
                	// Throws instead of opening an entry whose storage item cannot be resolved.
                	throw new IllegalArgumentException("Favorite: get item is null!");
                }
                ArrayList<FihFile> fihfilelist = RecentDBUtil.getFihfileCus(getActivity(),	getCurrentItem, mViewHolderList);
                RecentDBUtil.Recent.addToRecentMenu(getActivity(), getCurrentItem, fihfilelist);
                if (getCurrentItem.type == StorageType.TYPE_LOCAL){
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(holder.uri, holder.mimeType.toLowerCase());
                    startActivity(intent);
                }
                else if(getCurrentItem.type == StorageType.TYPE_CLOUD){
        			FihFile fihFile = new FihFile();
        			fihFile.mID = holder.fID;
        			fihFile.mPath = holder.strPath;
        			fihFile.mSize = holder.size;
        			fihFile.mAppID = holder.mAppID;
        			((FileManagerMain)getActivity()).openCloudFile2(fihFile);
                }
            } else {
            	showRemoveFavoriteDialog(mUpdateContentHandler, holder);
            }  
        }
		else if (mDataSourceType == StorageType.TYPE_RECENT) {
            if (holder.fIsExists == 1) {
                SpinnerListItem getCurrentItem = Utils.getCurrentItem(holder.fType, holder.fName);
                if (getCurrentItem == null) {
                	throw new IllegalArgumentException("recent: get item is null!");
                }
                ArrayList<FihFile> fihfilelist = RecentDBUtil.getFihfileCus(getActivity(),	getCurrentItem, mViewHolderList);
                RecentDBUtil.Recent.addToRecentMenu(getActivity(), getCurrentItem, fihfilelist);
                if (getCurrentItem.type == StorageType.TYPE_LOCAL){
                	// Recent local files are opened through mFileOperator, not through a VIEW
                	// intent as in the other branches.
                	mFileOperator.openFile(new File(holder.strPath),0,holder.mimeType);
                }
                else if(getCurrentItem.type == StorageType.TYPE_CLOUD){
        			FihFile fihFile = new FihFile();
        			fihFile.mID = holder.fID;
        			fihFile.mPath = holder.strPath;
        			fihFile.mSize = holder.size;
        			fihFile.mAppID = holder.mAppID;
        			((FileManagerMain)getActivity()).openCloudFile2(fihFile);
                }
            } else {
            	Toast.makeText(getActivity(), R.string.fih_file_browser_error_file_not_exists_txt, Toast.LENGTH_SHORT).show();
            }       
        }
	}
	
	@SuppressWarnings("rawtypes")
	private void clearOptionStatus() {
		// Leaves multi-select and empties the selection. The state becomes 0 only when strWhere is
		// non-null and empty; a null strWhere leads to state 2.
		bMultiSelectMode = false;  
		clearSelectedList();

		if (null != strWhere && TextUtils.isEmpty(strWhere)) {
			mOptionMenuState = 0;   
			Statistics.pageEnd(getActivity(), "file_select_view", 138);
			String curPageID = "file_list_audio_view";
			short fihcurpageid = 136;
			if (curPageID != null) {
				Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
			}
		} else {
			mOptionMenuState = 2;	
		}
	}
	
    private void showSignoutAlertDlg(){
        // The result of the sign-out confirmation is reported to mUpdateContentHandler with code
        // 8192.
        CommonAlertDlg.createMyAlertDlg(getActivity(),
        		getString(R.string.sign_out),
        		getString(R.string.cloudengine_confirm_sign_out_txt),
        		mUpdateContentHandler, 8192);
    }	
	
	public void updateCloudThumbnail( String fPath, Bitmap bmp){		
	}
	
	@Override
	public void doCancel(){		
		super.doCancel();
		// Only refreshes the adapter; the query and any search filter stay as they are.
		mAdapter.notifyDataSetChanged();	    
	}
	
	public void doCancel2(){
		// Unlike doCancel, this also drops the search filter and reloads the unfiltered list.
		strWhere = "";
		super.doCancel();
		resetLoader();
		mAdapter.notifyDataSetChanged();	    
	}
	
	public void handleCloudAgentResponese(CloudAgentResponseType resType, int iStatus){
		Log.d("florence", "CustomFragment handleCloudAgentResponese iStatus=" + iStatus);
		switch ($SWITCH_TABLE$com$melrolia$cloudagent$CloudAgentResponseType()[resType.ordinal()]) {
		case 2:
			// Cases 2 and 18 ask for a refresh only when the source is not local storage.
			if(mDataSourceType != StorageType.TYPE_LOCAL){
				mUpdateContentHandler.sendEmptyMessage(4102);
			}
			break;
		case 7:{
			// Case 7 posts two messages to the cloud handler. For a cloud source it then registers
			// the callback and asks for the listing of the root path again on executeCloudOP.
			mSkyDriveCommonHandler.sendEmptyMessage(261);		
			mSkyDriveCommonHandler.sendEmptyMessage(8706);	
			// The folder id is taken from the path "/0/"; parseInt throws if that id is not
			// numeric.
			final int idRefreshPath = Integer.parseInt(CloudAgentUtils.getIdFromPath("/0".concat(File.separator)));
	    	final FileManagerMain fileManager = (FileManagerMain)getActivity();
	    	if (mDataSourceType == StorageType.TYPE_CLOUD) {
	    		Runnable listFileRunnable = new Runnable(){
					@Override
					public void run() {
						try {
							new CloudServiceProxy(fileManager
									.getApplicationContext())
									.registerCallback(SpinnerList
											.getCurrentSpinnerItem().appid,
											((FileManagerApp) fileManager
													.getApplication())
													.getCloudAgent2().mCloudCallback);
							// A new proxy is made for each call; both calls run inside the same
							// runnable, so the callback is registered before the listing request.
							new CloudServiceProxy(fileManager.getApplicationContext())
								.reqListFile(SpinnerList.getCurrentSpinnerItem().appid, idRefreshPath, false);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}	    			
	    		};
		    	fileManager.executeCloudOP(listFileRunnable);
	    	}
			break;
		}
		case 8:{
			mUpdateContentHandler.sendEmptyMessage(4097);
			break;
		}
		case 17:{
			((FileManagerMain)getActivity()).dismissLoaderWaitDlg();
			// Case 17 always closes the wait dialog; status 0 posts two success messages, and any
			// other status posts 8707.
			if(iStatus == 0){
				mUpdateContentHandler.sendEmptyMessage(8708);
				mUpdateContentHandler.sendEmptyMessage(4102);
			}else{
				mUpdateContentHandler.sendEmptyMessage(8707);
			}
			break;
		}
		case 18:
			if(((FileManagerApp) mActivity.getApplicationContext()).DEBUG) {
				 Log.d("gengqiang", "handleCloudAgentResponese NEW_RES_TYPE_LISTFILES");
			}		
			if (mDataSourceType != StorageType.TYPE_LOCAL) {
				mUpdateContentHandler.sendEmptyMessage(4102);
			}	
			break;
		default:
			break;
		}

		
	}
	
	@SuppressWarnings("rawtypes")
	private void doCloudPaste(final String appid, final List<Long> selectedfilelist, final String toPath) {
		new Thread() {
			@Override
			public void run() {
				try {
					ArrayList<String> fileListArray =
							DeleteDialog.getFilePathArrayFromID(getActivity(),
							selectedfilelist,
							m_iFragmentType);
					// The list is copied into an array because the upload request takes a String
					// array.
					String []fileLists = new String [fileListArray.size()];
					for (int i = 0; i<fileListArray.size(); i++) {
						fileLists[i] = fileListArray.get(i);
					}
					new CloudServiceProxy(getActivity().getApplicationContext())
							.reqUploadMultiFiles(appid, fileLists, Long.parseLong(toPath), true);
					mUpdateContentHandler.sendEmptyMessage(8709);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// 7 is posted after every attempt that ends normally or through one of the two
				// caught exceptions.
				mUpdateContentHandler.sendEmptyMessage(7);
			}
		}.start();
	}	

// Takes the result intent from the destination picker and acts on the operation recorded in
// mCopyState, reading the destination from the intent extras in a different way for each case.
private void doNewPaste(Intent result, SpinnerListItem fromSpinnerItem,
	SpinnerListItem toSpinnerItem, List<Long> selectedFileList) {
	String toPath;
	switch (mCopyState) {
	case COPY:
		// Copy runs only from local storage; with a cloud source this case does nothing.
		if (fromSpinnerItem.type == StorageType.TYPE_LOCAL) {
			if (toSpinnerItem.type == StorageType.TYPE_LOCAL) {
				Uri uri = result.getParcelableExtra("DOWNLOAD_PATH");
				// In DOCUMENTFILE mode the paste goes through a DocumentFile tree built from the
				// granted URI, with the path taken from a separate extra; in FILE mode the URI's
				// own path is used; in any other mode nothing is pasted.
				if (Constants.mSdCardPermission == Constants.SdCardPermissionType.DOCUMENTFILE) {

					DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
					toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
					doLocalPaste(toPath, pickedDir, false, false, selectedFileList, mUpdateContentHandler);

				} else if (Constants.mSdCardPermission == Constants.SdCardPermissionType.FILE) {
					toPath = uri.getPath();
					doLocalPaste(toPath, false, selectedFileList, mUpdateContentHandler);
				}
			} else if (toSpinnerItem.type == StorageType.TYPE_CLOUD) {
				// Cloud folders are addressed by a numeric id; if the extra is absent the default
				// 0 becomes the string "0".
				toPath = String.valueOf(result.getLongExtra("FETCH_FOLDER_FETCH_PATH_KEY2", 0));
				doCloudPaste(toSpinnerItem.appid, selectedFileList, toPath);
			}
		}
		break;
		case MOVE:			
					switch (fromSpinnerItem.type) {
						case TYPE_LOCAL:
						{
							Uri uri = result.getParcelableExtra("DOWNLOAD_PATH");
							// A null URI only shows a toast; clearOptionStatus below runs in both
							// cases.
							if(uri!=null){
								if( Constants.mSdCardPermission == Constants.SdCardPermissionType.DOCUMENTFILE){
									
									if (getActivity()!=null) {
										toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
										DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
										boolean isNeedDelSdCardFile =  FileOperator.getIsNeedSdCardUri(fromSpinnerItem);							
										// Same call as in the copy branch, except that the fourth
										// argument, false there, is true here, and the third comes
										// from the source spinner item.
										doLocalPaste(toPath, pickedDir, isNeedDelSdCardFile, true, selectedFileList, mUpdateContentHandler);
										}
									}else if (Constants.mSdCardPermission == Constants.SdCardPermissionType.FILE) {
										toPath = uri.getPath();
										// As with the DocumentFile call, the flag that the copy
										// branch passes as false is true here.
										doLocalPaste(toPath, true, selectedFileList, mUpdateContentHandler);									
									}							
								}else{
									Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
								}
							clearOptionStatus();
                            break;
						}
					case TYPE_CLOUD:
						toPath = String.valueOf( result.getLongExtra("FETCH_FOLDER_FETCH_PATH_KEY2", 0));
						Log.d("devlog_a", "CustomFragment move toPath="+toPath);
						if (TextUtils.isEmpty(toPath) == false) {

							// toPath comes from String.valueOf of a long, so Long.parseLong in
							// doMoveAsync2 always gets a number it can parse back.
							doMoveAsync2( toPath, fromSpinnerItem, selectedFileList);
						} else {
							doCancel();
						}
						
						break;
					default:
						doCancel();
						break;
						}
					break;
		case UPLOAD:
			// This case hands the selected files to doUploadAsync, using a folder id taken from
			// the picked URI.
			Uri uri = result.getParcelableExtra("DOWNLOAD_PATH");
                      if (uri == null ) {
				      Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
			       } else{
				     String inUriString = uri.toString();
				     String appid = result.getStringExtra("FETCH_FOLDER_APPID_KEY");
				     if (TextUtils.isEmpty(inUriString) == false) {
					 String baiduUriString = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI.toString();
					 String sugarSyncUriString = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI.toString();
					 String cloudUriString = CloudStoreInfo.AccountContextInfoColumns.CLOUD_CONTENT_URI.toString();
					 // Each account content URI is stripped with one extra character for the
					 // separator: a URI made of the prefix, "/" and "42" gives toPath "42".
					 if (inUriString.startsWith(baiduUriString)) {
						toPath = inUriString.substring(baiduUriString.length() + 1 );
					 } else if(inUriString.startsWith(sugarSyncUriString)) {
						toPath = inUriString.substring(sugarSyncUriString.length() + 1);
					 } else if(inUriString.startsWith(cloudUriString)) {
						toPath = inUriString.substring(cloudUriString.length() + 1);
					 } else {
						// If no known prefix matches, the path extra is used; when it is empty the
						// operation is cancelled and the method returns before any upload starts.
						toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
						if (TextUtils.isEmpty(toPath)) {
							doCancel();
							return;
						}
					  }
				   	doUploadAsync(appid, toPath, selectedFileList);
				} else {
					doCancel();
				}
			}
			break;
		case DOWNLOAD:
			// Downloads from the source storage into the local folder named by the picked URI.
			Uri uri2 = result.getParcelableExtra("DOWNLOAD_PATH");

			toPath = uri2.getPath();
				doDownloadAsync(toPath, fromSpinnerItem,selectedFileList);

				// Favorite and recent lists reset their spinner item once the download thread has
				// started.
				if(mDataSourceType == StorageType.TYPE_FAVORITE){
					Utils.setSpinnerFavoriteItem();					
				}
				else if(mDataSourceType == StorageType.TYPE_RECENT){
					Utils.setSpinnerRecentItem();
				}
													

			// Runs as soon as the thread is started, without waiting for the download to finish.
			doCancel();
			break;
		default:
			// Reached for NORMAL and for any other state not handled above.
			ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
			doCancel();
			break;

		}
		
	}
	// Shows the wait dialog, then on a new thread asks the cloud proxy to download the chosen ids
	// into toPath. Message 4104 is sent whether or not the remote call threw.
	private void doDownloadAsync (final String toPath,final SpinnerListItem fromSpinnerItem, final List<Long> selectedFileList){
		FileManagerMain lMain = (FileManagerMain) getActivity();
		lMain.showLoaderWaitDlg();
		new Thread() {
			@Override
			public void run() {
				// The proxy takes a primitive array, so the boxed ids are unboxed one by one.
				long[] transformedList = new long[selectedFileList.size()];
				for (int i = 0; i < selectedFileList.size(); i++)
					transformedList[i] = selectedFileList.get(i);		
				try {
					Log.e("devlog_b", "doDownloadAsync appid="+fromSpinnerItem.appid);
					CloudServiceProxy cloudProxy = new CloudServiceProxy(getActivity().getApplicationContext());
					cloudProxy.reqDownloadMultiFiles(fromSpinnerItem.appid, transformedList, toPath, true);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				mUpdateContentHandler.sendEmptyMessage(4104);				
			}
		}.start();

	}

	// On a worker thread, turns the selected ids into file paths through
	// DeleteDialog.getFilePathArrayFromID for this fragment type, then asks the proxy to upload
	// them into the folder whose id is toPath. Message 4105 is sent in every case, including when
	// toPath does not parse as a long.
	private void doUploadAsync(final String appid,
			final String toPath, final List<Long> selectedFileList) {
		FileManagerMain lMain = (FileManagerMain) getActivity();
		lMain.showLoaderWaitDlg();
		new Thread() {
			@Override
			public void run() {

				
				try {
					ArrayList<String> fileListArray = DeleteDialog
							.getFilePathArrayFromID(getActivity(),
									selectedFileList, m_iFragmentType);
					// The proxy expects a String array, so the list is copied into one of the same
					// size.
					String[] fileLists = new String[fileListArray.size()];
					for(int i=0; i< fileListArray.size(); i ++){
						fileLists[i] = fileListArray.get(i);
					}
					CloudServiceProxy cloudProxy = new CloudServiceProxy(
							getActivity().getApplicationContext());
					cloudProxy.reqUploadMultiFiles(appid, fileLists, Long.parseLong(toPath), true);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				mUpdateContentHandler.sendEmptyMessage(4105);
			
			}
		}.start();

	}

	// Asks the proxy on a worker thread to move the ids to the cloud folder toPath, then sends
	// message 8718. Only when the remote call throws does this method dismiss the wait dialog
	// itself; on success it leaves the dialog showing.
	private void doMoveAsync2 (final String toPath, final SpinnerListItem fromSpinnerItem, final List<Long> selectedFileList){
		FileManagerMain lMain = (FileManagerMain) getActivity();
		lMain.showLoaderWaitDlg();
		new Thread() {
			@Override
			public void run() {
				boolean isNeedDismiss = false;
				long[] fileListsId = new long[selectedFileList.size()];
				for(int i=0; i< selectedFileList.size(); i ++){
					fileListsId[i] = selectedFileList.get(i);
				}				
				try {
					CloudServiceProxy cloudProxy = new CloudServiceProxy(getActivity().getApplicationContext());					
					cloudProxy.reqMoveFile(fromSpinnerItem.appid, fileListsId, Long.parseLong(toPath));
				} catch (RemoteException e) {				
					isNeedDismiss = true;
				} 
				mUpdateContentHandler.sendEmptyMessage(8718);
				if(isNeedDismiss){
					FileManagerMain lMain = (FileManagerMain) getActivity();
					lMain.dismissLoaderWaitDlg();
				}
				
			}
		}.start();

	}

	// The wait dialog is shown on every call, even when the collecting thread already exists and
	// no new thread starts.
	private void selectAll() {
		showWaitDialog();
		// Holders for all items are collected on a background thread, started once
		if (QueryViewHolderListThread == null) {
			QueryViewHolderListThread = new Thread(QueryViewHolderListRunnable);
			QueryViewHolderListThread.start();
		}
	}

	// Rebuilds mCheckItemViewHolderList with one holder per checked id. A null or empty list
	// returns early and leaves the previous holders in place. Each id is appended to
	// m_uriQuery_URI: id 17 gives the base URI plus "/17", and the holder that getHolderFromUri
	// returns for that URI is the one stored.
	protected void SelectAllViewHolderList(List<Long> mCheckedItems) {
		if (mCheckedItems != null && mCheckedItems.size() > 0) {
			mCheckItemViewHolderList.clear();
			for (int i = 0; i < mCheckedItems.size(); i++) {
				ViewHolder holder = new ViewHolder();
				holder.type = mDataSourceType;
				holder.mAppID = SpinnerList.getCurrentSpinnerItem().appid;
				holder.fileID = mCheckedItems.get(i).longValue();
				Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI,
						Long.toString(mCheckedItems.get(i).longValue()));
				holder = getHolderFromUri(holder, currentUri, m_iFragmentType,
						SpinnerList.getCurrentSpinnerItem());
				mCheckItemViewHolderList.add(holder);
			}
		}
	}

	@Override
	public void doSelectAll() {
		super.doSelectAll();

	}

	// Fills the popup in two stages: a menu resource is inflated only while external storage is
	// mounted, then MenuHelper adjusts the items for the current mode and data source whether or
	// not anything was inflated.
	public void initPopupMenu(PopupMenu popup) {
		// Clearing first keeps repeated calls from piling up duplicate items.
		popup.getMenu().clear();
		Menu menu = popup.getMenu();
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
		   if (mOptionMenuState == 0) {
				popup.getMenuInflater().inflate(R.menu.fragment_option_menu,
						menu);
			} else if (1 == mOptionMenuState) {
				
				// In selection mode with a null checked list nothing is inflated at this stage.
				if (mCheckedItems != null) {
					if (mCheckedItems.size() == 0) {
						popup.getMenuInflater().inflate(
								R.menu.select_mode_nothing, menu);
					} else {
						if (mCheckedItems.size() == 0 && mIsSelectAll == true) {
							popup.getMenuInflater().inflate(
									R.menu.select_mode_nothing, menu);
						} else {
							popup.getMenuInflater().inflate(
									R.menu.selection_option_menu, menu);
						}

					}
				}

			} else if (2 == mOptionMenuState) {
				popup.getMenu().clear();
			}
		}
		
	    MyLog.d("AudioFragment", "myPrepareOptionsMenu");
		// State 0 selects the no-selection helper for the data source; state 1 passes the
		// selection state and holders so the helper can decide which items apply.
		if (mOptionMenuState == 0) {
			if(mDataSourceType == StorageType.TYPE_LOCAL){
			    MenuHelper.NoSelectMode_Local_Others(getActivity(),menu);
			}else if(mDataSourceType == StorageType.TYPE_CLOUD){			
			    MenuHelper.NoSelectMode_Cloud_Others(getActivity(),menu);
			}else if(mDataSourceType == StorageType.TYPE_FAVORITE){				
                MenuHelper.NoSelectMode_MyFavorite_All(getActivity(),menu);                                 	
			}else if(mDataSourceType == StorageType.TYPE_RECENT){				
				MenuHelper.NoSelectMode_Recent(getActivity(),menu);	
			}
		} else if (mOptionMenuState == 1) {			
			if(mDataSourceType == StorageType.TYPE_LOCAL){
			    MenuHelper.SelectMode_Local_Audio(getActivity(),menu,mIsSelectAll,mCheckedItems,mCheckItemViewHolderList);
			}else if(mDataSourceType == StorageType.TYPE_CLOUD){
			    MenuHelper.SelectMode_Cloud_Audio(getActivity(),menu,mIsSelectAll,mCheckedItems,mCheckItemViewHolderList);
			}else if(mDataSourceType == StorageType.TYPE_FAVORITE){				
			    MenuHelper.SelectMode_MyFavorite_Audio(getActivity(),menu,mIsSelectAll,mCheckedItems,mCheckItemViewHolderList);
			}else if(mDataSourceType == StorageType.TYPE_RECENT){       
			    MenuHelper.SelectMode_Recent_Audio(getActivity(),menu,mIsSelectAll,mCheckedItems,mCheckItemViewHolderList);
			}
		}

	}

	@Override
	public void switchViewModeForMenu(ImageView imageView) {
		super.switchViewModeForMenu(imageView);
		mCustView.setAdapter(mAdapter);
		mCustView.setOnItemClickListener(mOnItemClickListener);
		mCustView.setOnItemLongClickListener(onItemLongClickListener);
		mCustView.setOnScrollListener(onScrollListener);
		mAdapter.notifyDataSetChanged();

	}


	// Statistics are logged only in selection mode. mCopyState must be set before selectPath so
	// that doNewPaste, which reads it later, performs a copy.
	public void copyFile() {
		if (mOptionMenuState == 1) {
			EventID = "multi_files_copy_button";
			fiheventid = 1035;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType],
					fiheventid);
		}

		// Favorite and recent lists first call their spinner helper before the destination is
		// picked.
		if(mDataSourceType == StorageType.TYPE_FAVORITE){
			setCusSpinnerCurFileItem();
		}
		else if(mDataSourceType == StorageType.TYPE_RECENT){
			setCusSpinnerCurRecentFileItem();
		}
		
		mCopyState = CopyState.COPY;
		selectPath(1, 1);

	}

	// Recent lists take ids from getRecentIDList after setting the spinner item; other lists use
	// the current selection.
	public void deleteFile() {
		if (mOptionMenuState == 1) {
			EventID = "multi_files_delete_button";
			fiheventid = 1037;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType],
					fiheventid);
		}
		ArrayList<Long> IDList = new ArrayList<Long>();
		if(mDataSourceType == StorageType.TYPE_RECENT){
			setCusSpinnerCurRecentFileItem();
			IDList.addAll(getRecentIDList());
		}
		else{
			IDList.addAll(getSelectedList());
		}
		if (StorageType.TYPE_LOCAL == SpinnerList.getCurrentSpinnerItemType()) {
			if (getActivity() != null) {
				// Local storage: with SD card permission the files are deleted directly; on
				// removable storage where getIsFihPhoneAndCarryKitKat is true an error toast is
				// shown; otherwise a dialog asks for an SD card URI with request code 8713. Cloud
				// storage gets its own delete dialog.
				if(FileOperator.getSdCardPermission(getActivity(), SpinnerList.getCurrentSpinnerItem().root)){
					doDelete(IDList);
				}else if(FileOperator.getIsFihPhoneAndCarryKitKat() && SpinnerList.getCurrentSpinnerItem().isRemovable){
                    if( mNoPermissionToast == null ){
                       	mNoPermissionToast = Toast.makeText(getActivity(), R.string.fih_file_browser_error_operation_sdcard, Toast.LENGTH_LONG);
                    }
                    mNoPermissionToast.show();
				}else {
					DeleteDialog deleteDialog = new DeleteDialog();
					deleteDialog.getSdCardUriDialog(mActivity, this, 8713);
				}
			}
		} else {
			showCloudDeleteDlg(IDList);
		}
		// Runs on every path, including when only the toast was shown.
		onItemSelectedChange();
	}
	// Records the account button event with fihpageid, then opens the account list through an
	// implicit intent action.
	public void cloudAccountMenuOnClick() {
		EventID = "cloud_storage_account_button";
		fiheventid = 1011;
		Statistics.eventStatistics(getActivity(), EventID, fihpageid,
				fiheventid);
		startActivity(new Intent("com.melrolia.cloudagent2.ACCOUNT_LIST"));
	}
	
	// Leaves search by returning to menu state 0. strWhere is cleared before resetLoader so the
	// reload runs without the search filter, and then the menu and the list are refreshed.
	public void searchBack( ) {		
		mOptionMenuState = 0;		
		strWhere= "";		
		resetLoader();			
		changeMenuState() ;					
		getActivity().invalidateOptionsMenu(); 	
		mAdapter.notifyDataSetChanged();
    }
	
	// Same flow as copyFile, but it records DOWNLOAD and passes 4 instead of 1 as the second
	// argument of selectPath.
	public void downloadFile() {
		if (mOptionMenuState == 1) {
			EventID = "multi_files_download_button";
			fiheventid = 1041;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType],
					fiheventid);
		}

		if(mDataSourceType == StorageType.TYPE_FAVORITE){
			setCusSpinnerCurFileItem();
		}
		else if(mDataSourceType == StorageType.TYPE_RECENT){
			setCusSpinnerCurRecentFileItem();
		}
		
		mCopyState = CopyState.DOWNLOAD;
		selectPath(1, 4);

	}
	// Opens the playlist chooser with the given paths under request code 8729, so the chosen
	// result comes back through onActivityResult.
	public void addToPlayList(ArrayList<String> listPath){

		Intent playlistChooser = new Intent();
		playlistChooser.setClass(getActivity(),PlayListChooserActivity.class);
		playlistChooser.putStringArrayListExtra("PLAYLISTS_SOURCE_PATH",listPath);
		startActivityForResult(playlistChooser,8729);		
	}

    // Nothing is compressed here; zip only starts from the positive button, after any password
    // rules pass. The view and every listener share the final locals captured below, so each
    // listener sees the same fields and the same dialog.
    public void doZip(final ArrayList<String> files) {
        Context mContext;
        // On API 21 and above the view is inflated in a ContextThemeWrapper using
        // R.style.InLifeTheme. Below that it uses the action bar's themed context with the device
        // default light theme, so the dialog's widgets are styled either way.
        if(CDAUtils.getAndroidSDKVerdion() >= 21) {
            mContext = new ContextThemeWrapper(getActivity(), R.style.InLifeTheme);
        }else {
            mContext = getActivity().getActionBar().getThemedContext();
            mContext.setTheme(android.R.style.Theme_DeviceDefault_Light);
        }
        final View view = View.inflate(mContext, R.layout.zip_dialog, null);
        final CheckBox check_btn = (CheckBox) view.findViewById(R.id.compass_btn);
        final EditText pw = (EditText) view.findViewById(R.id.compass_pw);
        final EditText pw_again = (EditText) view.findViewById(R.id.compass_pw_again);
        final CheckBox show_pw = (CheckBox) view.findViewById(R.id.compass_show_pw);
        // Both password fields start hidden and masked. Each gets the default typeface and a
        // PasswordTransformationMethod, so typed text stays hidden until show_pw is checked.
        pw.setVisibility(View.GONE);
        pw_again.setVisibility(View.GONE);
        pw.setTypeface(Typeface.DEFAULT); 
        pw.setTransformationMethod(new PasswordTransformationMethod());
        pw_again.setTypeface(Typeface.DEFAULT); 
        pw_again.setTransformationMethod(new PasswordTransformationMethod());
        final Dialog zip_pw;
        zip_pw = new AlertDialog.Builder(mContext)
        .setTitle(R.string.fih_file_browser_compress_title)
        .setView(view)
        .setPositiveButton(R.string.fih_file_browser_compressbtn_txt,
        new DialogInterface.OnClickListener() {
            // When check_btn is unchecked, password stays null and the zip runs with no password.
            // When it is checked, both fields must hold the same text. For example "abc" against
            // "abd" shows the error toast instead of zipping.
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager inputMethodManager = (InputMethodManager)mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The soft keyboard is hidden first, using pw's window token, so it does not stay
                // open after the dialog goes away.
                inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(), 0);
                String password = null;
                String passwordagain = null;
                if (check_btn.isChecked()) {
                    password = pw.getText().toString();
                    passwordagain = pw_again.getText().toString();  
                } 

                // A null password means no password was asked for, so it always proceeds.
                // Otherwise the two entries must be equal; equals also fails if passwordagain were
                // null.
                if (password == null || (password != null && password.equals(passwordagain))) {
                    mFileOperator.zip(files, password, mUpdateContentHandler);
                    dismiss(dialog);
                } else {
                    // On a mismatch, show(dialog) is called so the dialog stays up and the user
                    // can correct the entries.
                    ToastUtil.showToast(mActivity, R.string.compress_pw_errorlog);
                    show(dialog);
                }
            }
        })
        .setNegativeButton(android.R.string.cancel, 
        new DialogInterface.OnClickListener() {
            public void onClick(
            DialogInterface dialog,int whichButton) {   
                dismiss(dialog);
        } })
        .create();
        
        // Back is consumed (true) and closes the dialog through the same dismiss helper as Cancel.
        // Any other key returns false, so normal key handling goes on.
        zip_pw.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                    boolean return_val = false;
    
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return_val = true;
                        dismiss(dialog);
                    }
    
                    return return_val;
            }
        });
        
        // Touching outside the dialog does not close it, so it ends only through its buttons or
        // the back key.
        zip_pw.setCanceledOnTouchOutside(false);
        zip_pw.show();

        // Checking the box hides the checkbox itself and shows pw, show_pw and pw_again. Once a
        // password is asked for, the fields stay for the rest of this dialog. The unchecked branch
        // hides them again and re-enables the positive button.
        check_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    InputMethodManager inputMethodManager = (InputMethodManager)mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (check_btn.isChecked()) {
                        MyLog.d("AudioFragment", "Password dialog is visible.");
                        check_btn.setVisibility(View.GONE);
                        pw.setVisibility(View.VISIBLE);
                    	pw.requestFocus();
                        show_pw.setVisibility(View.VISIBLE);
                        inputMethodManager.showSoftInput(pw, 0);
                        
                        // The positive button starts disabled when pw is empty, because the
                        // watchers below only enable it once both fields hold non-blank text.
                        if(pw.getText().length() == 0){  
                                ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        }else{  
                                ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }  
                        
                        pw_again.setVisibility(View.VISIBLE);
                    }else {
                        pw.setVisibility(View.GONE);
                        pw_again.setVisibility(View.GONE);
                        MyLog.d("AudioFragment", "Password dialog is gone.");
                        inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(), 0);
                        ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
            } });

        // Keeps the positive button in step with pw and strips whitespace that the user types.
        // Editing s inside afterTextChanged runs this watcher again on the shortened text.
        pw.addTextChangedListener(new TextWatcher(){ 

            @Override 
            public void beforeTextChanged(CharSequence s, int start, 
            					int count, int after) {
            } 

            @Override 
            public void onTextChanged(CharSequence s, int start, 
            					int before, int count) {
            } 

            
            @Override 
            public void afterTextChanged(Editable s) {  
                // There are three cases. Empty text disables the button. Text made only of spaces
                // has its first character removed and disables the button. Any other text enables
                // the button only if pw_again also holds non-blank text.
                if (s.length()==0) {  
                    ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);  
                } else if (s.toString().trim().length() == 0) {// prohibit space input
                    // A lone space typed into an empty field is deleted here, and the repeated
                    // call then sees length 0.
                    s.delete(0, 1);
                    ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);  
                } else {
                    if (pw_again.getText().toString().trim().length() > 0 ){
                        ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); 
                    } else {
                        ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);  
                    }
		            // prohibit space input
                    if(s.toString().trim().length() != s.length()){
                        // If trimming changes the length, the last character is dropped. For
                        // example "ab " has a trimmed length of 2 against 3, so index 2 goes and
                        // "ab" remains.
                        int editStart = s.length()-1;
                        int  editEnd= editStart +1;
                        s.delete(editStart,  editEnd);
                    }
                }  
            } 
        }); 
        
        // Mirrors pw's watcher for the confirmation field. It checks pw's text instead, so the
        // button is enabled only when both fields hold non-blank text.
        pw_again.addTextChangedListener(new TextWatcher(){

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
            					int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
            					int count, int after) {
            }

            
			@Override
            public void afterTextChanged(Editable s) {  
                if (s.length()==0) {  
                    ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);  
                } else if (s.toString().trim().length() == 0) {// prohibit space input
                    s.delete(0, 1); 
                    ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);  
		        } else {
                    if (pw.getText().toString().trim().length() > 0 ) {
                        ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    } else {
                        ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
		            // prohibit space input
                    if(s.toString().trim().length() != s.length()){
                        int editStart = s.length()-1;
                        int editEnd = editStart+1;
                        s.delete(editStart, editEnd);
                    }
                }  
            }});

        // Checking show_pw removes the mask from both fields, showing plain text. Unchecking sets
        // a new PasswordTransformationMethod on each to mask them again.
        show_pw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (show_pw.isChecked()) {
                        pw.setTransformationMethod(null);
                        pw_again.setTransformationMethod(null);
                    }else {
                        pw.setTransformationMethod(new PasswordTransformationMethod());
                        pw_again.setTransformationMethod(new PasswordTransformationMethod());
                    }
            } });
    }
    
    // Re-runs the fragment's query through startQuery(true).
    public void updateSearchTitle(){
        startQuery(true);
    }
    
    // Reads "pref_show_hide" (false when absent), writes its inverse and mirrors it in
    // mIsShowHide. resetLoader then reloads the cursor with the new setting.
    private void doShowHide() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean showHide = sp.getBoolean("pref_show_hide", false);
        
        // commit() writes synchronously, so the new value is stored before the loader is reset.
        sp.edit().putBoolean("pref_show_hide", !showHide).commit();
        mIsShowHide = !showHide;
        //update cursor
        resetLoader();
    }

    // Adapter over the fragment's shared mCursor. It closes any cursor it replaces, and it reads
    // mViewMode and mDataSourceType on every getView, so those fields choose the layout and the
    // data binding.
    private class CustomAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        /**
         * Holds the last value returned by getCount; it is recomputed on each call and never read
         * elsewhere.
         */
        private int mCount;

        public CustomAdapter(Context cxt) {
            mContext = cxt;
            mInflater = LayoutInflater.from(mContext);
        }

        /**
         * Stores the state in the fragment's mOptionMenuState and redraws all rows so they reflect
         * it.
         */
        public void setOptionMenuState(int optionMenuState) {
            mOptionMenuState = optionMenuState;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null cursor yields zero rows, so the list shows empty instead of failing.
            if (mCursor == null) {
                mCount = 0;
            } else {
                mCount = mCursor.getCount();
                MyLog.d("AudioFragment", "ImageAdapter cursor count = " + mCount);
            }
            return mCount;
        }

        /**
         * getItem and getItemId both return the position itself; callers map positions to rows
         * through the cursor.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Collects the m_strQuery_ID value of every row as a long, in cursor order. For example,
         * rows with ids 5, 9 and 12 give [5, 9, 12]. A row that throws IllegalStateException is
         * logged and skipped. An empty or null cursor gives an empty list.
         */
        public ArrayList<Long> getAllItemId(){
            int iColumnIndex;
            int iCurPostion ;
            ArrayList<Long> Items = new ArrayList<Long>();
            Items.clear();
            if(mCursor != null){
                iCurPostion = mCursor.getPosition();
                iColumnIndex = mCursor.getColumnIndex(m_strQuery_ID);
                // The cursor's row is saved and restored afterward, so code that reads the current
                // row is not moved by this walk.
                if(mCursor.moveToFirst()){
                    while(!mCursor.isAfterLast()){
                        try {
                            Items.add(mCursor.getLong(iColumnIndex));
                        } catch (IllegalStateException e) {
                            Log.w("AudioFragment", "Custom Adapter IllegalStateException"+e);
                        }
                        mCursor.moveToNext();
                    }
                    mCursor.moveToPosition(iCurPostion);}
            }
            return Items;
        }

        /**
         * Passing the current cursor does nothing. Otherwise the old cursor is closed before the
         * swap, so no one may use it afterward. A null cursor invalidates the data set, and
         * getCount then returns 0.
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
         * Placeholder music icon, shown while a thumbnail is not cached or is still decoding.
         */
        private void setDefaultImage(ImageView v) {
            // view mode 1 is the grid mode
            v.setImageResource(mViewMode == 1 ? R.drawable.ic_type_music
                    : R.drawable.ic_type_music_l);
        }

        
        /**
         * Builds the row in grid or list form, then chooses its icon. Rows with an empty path keep
         * whatever the set*ViewItem helpers gave them.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            // cancel the current selection once the file database has changed
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
            // The stored change flag is cleared before doCancel runs, so the current selection is
            // cancelled once per change and not on every row.
            boolean selectFileIdChanged = sp.getBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false);
            if (selectFileIdChanged) {
                sp.edit().putBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false).commit();
                doCancel();
            }

            if (mViewMode == 1) {
                view = getGridView(position, convertView, parent);
            } else {
                view = getListView(position, convertView, parent);
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder != null && !TextUtils.isEmpty(holder.strPath)) {
                Bitmap cacheBmp = null;
                // The cache lookup passes the path with a modification time and a size. For local
                // files these are read from disk now. For favorite and recent rows they come from
                // the holder, and strDate is parsed with Long.parseLong, so it must hold a numeric
                // string. Other types leave cacheBmp null.
                if (holder.type == StorageType.TYPE_LOCAL) {
                    File curFile = new File(holder.strPath);
                    cacheBmp = mAP.getBitmapFromMemCache(holder.strPath, curFile.lastModified(), curFile.length());
                }else if(holder.type == StorageType.TYPE_FAVORITE || holder.type == StorageType.TYPE_RECENT){
                    cacheBmp = mAP.getBitmapFromMemCache(holder.strPath, Long.parseLong(holder.strDate), holder.size);
                }
                
                // Favorite and recent rows show a thumbnail in grid mode (1) but a volume icon in
                // list mode (0).
                final boolean favoriteGridMode = (holder.type==StorageType.TYPE_FAVORITE || holder.type==StorageType.TYPE_RECENT) && mViewMode == 1;
                final boolean favoriteListMode = (holder.type==StorageType.TYPE_FAVORITE || holder.type==StorageType.TYPE_RECENT) && mViewMode == 0;
                if (holder.type == StorageType.TYPE_LOCAL
                        || holder.type == StorageType.TYPE_CLOUD || favoriteGridMode) {
                    if (cacheBmp != null) {
                        holder.image.setImageBitmap(cacheBmp);
                    } else {
                        // With no cached bitmap, a decode is queued only when m_iMyViewState is 0
                        // and the row is local or a favorite in grid mode. Cloud rows and other
                        // view states keep the placeholder.
                        if (m_iMyViewState == 0) {
                            setDefaultImage(holder.image);
                            if (holder.type == StorageType.TYPE_LOCAL) {
                                ArrayList<ViewHolder> viewList = new ArrayList<ViewHolder>();
                                viewList.add(holder);
                                // Each task gets a one-item holder list and runs on
                                // SERIAL_EXECUTOR, so decodes run one at a time in the order the
                                // rows are drawn.
                                new DecodeBitmapThread(getActivity(), viewList, false)
                                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                            }else if(favoriteGridMode){
                                ArrayList<ViewHolder> viewList = new ArrayList<ViewHolder>();
                                viewList.add(holder);
                                new DecodeBitmapThread(getActivity(), viewList, false)
                                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                            }
                        }else {
                            setDefaultImage(holder.image);
                        }
                    }
                } else if(favoriteListMode) {
                    // fIsExists equal to 1 marks an entry whose target exists. It gets the normal
                    // text colour and an icon for its volume. Any other value gets the no-exist
                    // colour and icon.
                    if(holder.fIsExists == 1){
                        holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.filelist_item_text_color));
                        SpinnerListItem getCurrentItem = Utils.getCurrentItem(holder.fType, holder.fName);
                        if(getCurrentItem != null) {
                            switch (getCurrentItem.type) {
                            case TYPE_LOCAL:
                                // A removable local volume whose root contains "usb" in any case
                                // gets the USB icon; other removable roots get the SD icon. A null
                                // root or a non-removable volume gets the internal storage icon.
                                // If getCurrentItem returns null, the icon is left unchanged.
                                if(getCurrentItem.isRemovable){
                                    if(getCurrentItem.root != null) {
                                        if(getCurrentItem.root.toLowerCase().contains("usb")){  //query usb/sdcard icon
                                            holder.image.setImageResource(R.drawable.ic_volume_type_external_storage_usb);
                                        }else{
                                            holder.image.setImageResource(R.drawable.ic_volume_type_external_storage_sd);
                                        }
                                    }else {
                                        holder.image.setImageResource(R.drawable.ic_volume_type_internal_storage);
                                    }
                                }else {
                                    holder.image.setImageResource(R.drawable.ic_volume_type_internal_storage);
                                }
                                break;
                            case TYPE_CLOUD:
                                // Cloud entries show the icon supplied by their account's
                                // cloudNodeInfo.
                                Drawable drawable = getCurrentItem.getCloudAccountInfo().cloudNodeInfo.getIcon(getActivity());
                                holder.image.setImageDrawable(drawable);
                                break;
                            default:
                                holder.image.setImageResource(R.drawable.ic_type_no_exist);
                                break;
                            }
                        }
                    }else{
                        holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.fih_favorite_type_no_exist));
                        holder.image.setImageResource(R.drawable.ic_type_no_exist);
                    }
                }
            }
            return view;
        }

        /**
         * Reuses convertView's holder when it is given; only new views are inflated and tagged.
         * Favorite and recent sources both bind through setFavoriteViewItem.
         */
        private View getGridView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            final Cursor cursor = mCursor;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.grid_item_icon_text, null);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.icon);
                holder.check = (CheckBox) convertView.findViewById(R.id.check_icon);
                holder.title = (TextView) convertView.findViewById(R.id.name);
                holder.iconVolumeG = (ImageView)convertView.findViewById(R.id.icon_volume_g);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            // h is one text line's height plus 2px. For example, top -20.5 and descent 5.2 give
            // ceil(25.7) + 2 = 28. When the font scale is above 1.0 the cell becomes 186dp plus
            // two such lines, so two lines of a larger name still fit.
            Paint.FontMetrics fm = holder.title.getPaint().getFontMetrics();                  
            int h = (int)Math.ceil(fm.descent - fm.top) + 2;
            if (getActivity() != null) {
                if(Utils.getFontScale(getActivity()) > 1.0f) {
                    // holder.linear is looked up only in this branch, so it stays unset when the
                    // font scale is 1.0 or less.
                    holder.linear = (LinearLayout) convertView.findViewById(R.id.grid_linear);
                    
                    FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            Utils.dip2px(getActivity(), 186.0f) + h * 2);
                    holder.linear.setLayoutParams(layoutParams);
                }
                
            }

            if(cursor != null) {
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

        /**
         * The list form of the row, without the grid's volume icon or its font-scale resizing.
         */
        private View getListView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final Cursor cursor = mCursor;
            if (convertView == null) {
                // The layout is inflated with parent but not attached, so the parent's layout
                // params apply while the ListView still adds the row itself.
                convertView = mInflater.inflate(R.layout.list_item_icon_text, parent, false);
                holder = new ViewHolder();
                holder.check = (CheckBox) convertView.findViewById(R.id.check_icon);
                // New rows start with the overlay_cd image until getView sets the real icon.
                holder.image = (ImageView) convertView.findViewById(R.id.icon);
                ((ImageView)convertView.findViewById(R.id.icon)).setImageResource(R.drawable.overlay_cd);
                holder.title = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if(cursor != null) {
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
		 * Binds one cloud row. Each column name falls back to a fixed cloud name (DisplayName,
		 * Size, MediaType, fullPath, LastModified, _id) when the matching query field is empty, so
		 * one binder reads either naming scheme. If the position is past the cursor end, the
		 * holder is left untouched.
		 */
		private void setCloudViewItem(final ViewHolder holder, final int position, final Cursor cursor){
			if(cursor.moveToPosition(position)==false)
			{
				return;
			}
			else
			{
		        int displaynameid= cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_DISPLAY_NAME)?"DisplayName":m_strQuery_DISPLAY_NAME);
		        int sizeid = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_SIZE)?"Size":m_strQuery_SIZE);
		        int mimetypeid = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_MIME_TYPE)?"MediaType":m_strQuery_MIME_TYPE);
		        int pathid = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_DATA)?"fullPath":m_strQuery_DATA);
                int dateId = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_MODIFY_DATE)?"LastModified":m_strQuery_MODIFY_DATE);
                int Rid = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_ID)?"_id":m_strQuery_ID);
				// Unlike the local binder, the type follows the fragment's current data source
				// instead of being fixed to local.
				holder.type = mDataSourceType;
				holder.fileID = cursor.getLong(Rid);
                holder.title.setText(cursor.getString(displaynameid));
                holder.uri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
                holder.position = position;
                holder.mimeType = cursor.getString(mimetypeid);
                holder.strPath = cursor.getString(pathid);
                holder.size = cursor.getLong(sizeid);
                // Kept as text; the thumbnail task later parses it as a long to form part of the
                // cache key.
                holder.strDate = cursor.getString(dateId);
                holder.strName = cursor.getString(displaynameid);
                holder.mAppID = mAppID;
                
                
                // Checkboxes show only in menu state 1 (multi-select); INVISIBLE rather than GONE
                // keeps their space, so rows don't shift when selection starts.
                if (mOptionMenuState == 1)
                {
                	holder.check.setVisibility(View.VISIBLE);
                }
                else
                {
                	holder.check.setVisibility(View.INVISIBLE);
                }

                // Rows are recycled, so the check mark and alpha are set on every bind; otherwise
                // a reused view would keep the previous item's state. Selected rows are dimmed to
                // 0.4 alpha.
                if(bMultiSelectMode){                	
                	if(isContainInSelectedList(holder.fileID)){
                        holder.check.setChecked(true);
                		holder.image.setAlpha(0.4f);
                	}else{
                        holder.check.setChecked(false);
                		holder.image.setAlpha(1.0f);
                	}
                }else{
                    holder.check.setChecked(false);
            		holder.image.setAlpha(1.0f);
                }                
                

                // The tag carries this row's file id, so the listener reads the id of whatever
                // item the checkbox is bound to when clicked.
                holder.check.setTag(Long.valueOf(holder.fileID));
                holder.check.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View arg0) {
						String curPageID;
						CheckBox check = (CheckBox) arg0;
						assert(check!=null && check.getTag()!=null);
						long fileId = ((Long)check.getTag()).longValue();
						short fihcurpageid = 0;
						// A click on a selected item removes it. If the list becomes empty,
						// multi-select ends: state 0 with no where clause, or state 2 while a
						// filter is active, and statistics switch from the select page back to the
						// audio list page.
						if (isContainInSelectedList(fileId)) {
	                		removeSelectedItem(fileId);
	                		if(isSelectedListEmpty())
	                		{
								if(TextUtils.isEmpty(strWhere))
								{
									mOptionMenuState = 0;
								}
								else
								{
									mOptionMenuState = 2;
								}
								bMultiSelectMode = false;
								Statistics.pageEnd(getActivity(), "file_select_view", 138);
		                        curPageID = "file_list_audio_view";
		                		fihcurpageid= 136;
								if (curPageID != null) {
									Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
								}
	                		}
	                	}else{
	                		// Otherwise the item is added, and select-all is set once the count
	                		// matches the adapter's. The page switch to the select view is logged
	                		// only when coming from a state other than 1, so later additions don't
	                		// log it again.
	                		add2SelectedList(fileId);
	                		if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size())
	                		{
	                			mIsSelectAll = true;
	                		}
	                		if(mOptionMenuState!=1)
							{
	                            curPageID = "file_list_audio_view";
	                    		fihcurpageid= 136;
								if (curPageID != null) {
									Statistics.pageEnd(getActivity(), curPageID, fihcurpageid);
								}
								Statistics.pageStatistics(getActivity(), "file_select_view", 138);
							}
	                		mOptionMenuState = 1;
	                		bMultiSelectMode = true;
	                	}

                        // A separate holder is built from the item URI instead of reusing the row
                        // holder. It is toggled in the view-holder list independently of the id
                        // list: removed if present, otherwise added.
                        ViewHolder currectHolder = new ViewHolder();
                        currectHolder.type = mDataSourceType;
						Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
						currectHolder = getHolderFromUri(currectHolder,currentUri,m_iFragmentType,SpinnerList.getCurrentSpinnerItem());
                        if (isContainInSelectedViewHolderList(currectHolder))
                        {
                        	removeSelectedViewHolderItem(currectHolder);
                        }else
                        {
                            add2SelectedViewHolderList(currectHolder);
                    		if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size())
                    		{
                    			mIsSelectAll = true;
                    		}
                        }
	                	//Check action bar
	                	mActivity.invalidateOptionsMenu();

	                	// Redraws every row so check marks and alpha reflect the new selection,
	                	// then notifies listeners and updates the menu state.
	                	mAdapter.notifyDataSetChanged();
	                	onItemSelectedChange();
	                	changeMenuState();
					} 
                });

                // Not every row layout has this icon, hence the null check.
                if (holder.iconVolumeG != null) {
                	holder.iconVolumeG.setVisibility(View.GONE);                	
                }
                
				holder.title.setTextColor(
						ContextCompat.getColor(getActivity(),R.color.filelist_item_text_color
								));
			}
		}
		
		/**
		 * Binds one local row. Columns are read by the query field names with no fallback, and the
		 * type is always local. The song id is kept so the thumbnail task can look up album art.
		 */
		private void setLocalViewItem(final ViewHolder holder, final int position, final Cursor cursor){
			if(cursor.moveToPosition(position)==false)
			{
				return;
			}
			else
			{
				int idIdx = cursor.getColumnIndex(m_strQuery_ID);
                int displayIdx = cursor.getColumnIndex(m_strQuery_DISPLAY_NAME);
				holder.type = StorageType.TYPE_LOCAL;
                holder.title.setText(cursor.getString(displayIdx));
                holder.uri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(cursor.getLong(idIdx)));
                holder.position = position;
                holder.fileID = cursor.getLong(cursor.getColumnIndex(m_strQuery_ID));
                holder.mimeType = cursor.getString(cursor.getColumnIndex(m_strQuery_MIME_TYPE));
                Long songId = cursor.getLong(idIdx);
                holder.strPath = cursor.getString(cursor.getColumnIndex(m_strQuery_DATA));
                holder.songID = songId;
                // Maps short or nonstandard values to standard audio types: "mp3" becomes
                // "audio/mpeg", "aac" becomes "audio/aac", and "text/x-imelody" in any case
                // becomes "audio/imelody". Other values are kept, so "MP3" stays as is because
                // equals is case-sensitive.
                if(TextUtils.isEmpty(holder.mimeType)==false)
                {
                    if (holder.mimeType.equals("mp3"))
                    	holder.mimeType = "audio/mpeg";
                    else if (holder.mimeType.equalsIgnoreCase("text/x-imelody"))
                    	holder.mimeType = "audio/imelody";
                    else if (holder.mimeType.equals("aac"))
                    	holder.mimeType = "audio/aac";
                }

                if (bMultiSelectMode){
                	if(isContainInSelectedList(holder.fileID)){
                        holder.check.setChecked(true);
                		holder.image.setAlpha(0.4f);
                	}else{
                        holder.check.setChecked(false);
                		holder.image.setAlpha(1.0f);
                	}                	
                }else{
					holder.check.setChecked(false);
					holder.image.setAlpha(1.0f);
				}
               
                if (mOptionMenuState == 1)
                {
                	holder.check.setVisibility(View.VISIBLE);
                }
                else
                {
                	holder.check.setVisibility(View.INVISIBLE);
                }

                holder.check.setTag(Long.valueOf(holder.fileID));
                // Same selection toggle as the cloud binder, including menu-state and statistics
                // changes.
                holder.check.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View arg0) {
						String curPageID;
						CheckBox check = (CheckBox) arg0;
						assert(check!=null && check.getTag()!=null);
						long fileId = ((Long)check.getTag()).longValue();
						short fihcurpageid = 0;
						if (isContainInSelectedList(fileId)) {
	                		removeSelectedItem(fileId);
	                		if(isSelectedListEmpty())
	                		{
								if(TextUtils.isEmpty(strWhere))
								{
									mOptionMenuState = 0;
								}
								else
								{
									mOptionMenuState = 2;
								}                						
								bMultiSelectMode = false;
								Statistics.pageEnd(getActivity(), "file_select_view", 138);
		                        curPageID = "file_list_audio_view";
		                		fihcurpageid= 136;
								if (curPageID != null) {
									Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
								}
	                		}
	                	}else{
	                		add2SelectedList(fileId);
	                		if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size())
	                		{
	                			mIsSelectAll = true;
	                		}
	                		if(mOptionMenuState!=1)
							{
	                            curPageID = "file_list_audio_view";
	                    		fihcurpageid= 136;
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
						Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
						currectHolder = getHolderFromUri(currectHolder,currentUri,m_iFragmentType,SpinnerList.getCurrentSpinnerItem());
                        if (isContainInSelectedViewHolderList(currectHolder))
                        {
                        	removeSelectedViewHolderItem(currectHolder);
                        }else
                        {
                            add2SelectedViewHolderList(currectHolder);
                    		if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size())
                    		{
                    			mIsSelectAll = true;
                    		}
                        }
	                	//Check action bar
	                	mActivity.invalidateOptionsMenu();
	                	mAdapter.notifyDataSetChanged();
	                	onItemSelectedChange();
	                	changeMenuState();
											
					}  
               });

                if (holder.iconVolumeG != null) {
                	holder.iconVolumeG.setVisibility(View.GONE);                	
                }
                

				holder.title.setTextColor(
						ContextCompat.getColor(getActivity(),R.color.filelist_item_text_color
								));
			}
		}
    }

    
	// Runs content-resolver queries off the UI thread and receives the finished cursor in
	// onQueryComplete.
	private final class QueryHandler extends AsyncQueryHandler {
		/**
		 * Set before a search query starts, so its result updates the search title once; cleared
		 * after use.
		 */
		private boolean isSearch = false;
		public QueryHandler(Context context) {
			super(context.getContentResolver());
		}
		public void setSearch(boolean value){
			isSearch = value;
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// Results arriving after the fragment has left its activity are ignored.
			if(getActivity()!=null){
				int iCurCount = 0;
				if (myPrgBar != null){
					myPrgBar.setVisibility(View.INVISIBLE);
				}			 
				if (cursor != null) {
					 iCurCount = cursor.getCount();
					 MyLog.d("AudioFragment", "onQueryComplete count = "+iCurCount);  
				 }

				// When the fragment is attached, changeCursor takes over the cursor. When it is
				// not, the cursor is closed here, since nothing else holds it.
				if(AudioFragment.this.isAdded() ){

					mAdapter.changeCursor(cursor);

					// A search result updates the title with the row count. Otherwise, if the
					// activity's select-all flag is set, the new rows are selected again.
					if(isSearch){
						((FileManagerMain)mActivity).formatSearchTitle(mAdapter.getCount(),strQuery);
						isSearch = false;
					}else if(((FileManagerMain)getActivity()).mIsSelectAll){
						selectAll();
					}
				}else if (cursor!=null) {
					cursor.close();
				}
				// A null cursor counts as 0 items. Any change in the count reschedules the
				// check-item task.
				if (m_iMyItemsCount!=iCurCount)
				{
				   m_iMyItemsCount = iCurCount;
					postHandlerCheckItemTask();
				}
			} else if (cursor != null) {
				cursor.close();
			}
		}
	}

	// Builds the cursor for non-local sources on a background thread and installs it on the UI
	// thread.
	class LoadCloudDataTask extends AsyncTask<String, Void, Cursor> {
		private static final String TAG = "LoadCloudDataTask";
		private boolean isSearch = false;
		public void setSearch(boolean value){
			isSearch = value;
		}

		public LoadCloudDataTask() { }
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Cursor doInBackground(String ... params2) {
			Log.w("gengqiang", "LoadCloudDataTask->doInBackground");
			Cursor c = null;
			// The source is checked here and again in onPostExecute; if it is local, null is
			// returned.
			if((mDataSourceType != StorageType.TYPE_LOCAL) && (getActivity()!=null))
			{
				final int filter_type = 3;
				// The binder finds columns with getColumnIndex, so the order of this projection
				// doesn't matter.
				String project[] = new String[]{m_strQuery_ID, m_strQuery_DATA, m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE, m_strQuery_SIZE, m_strQuery_MODIFY_DATE};
				c = CloudClient.ListMimeTypeFilterfromDBCursor(getActivity(),m_uriQuery_URI,filter_type, strWhere, strOrder, project,m_strQuery_MIME_TYPE,m_strQuery_DISPLAY_NAME);
	         }
		return c;
		}

	   @Override
	   protected void onPostExecute(Cursor result) {
			Log.w("gengqiang", "LoadCloudDataTask->onPostExecute");
		   // The source may have switched to local while the task ran, so the result is only
		   // installed if it is still non-local.
		   if((mDataSourceType != StorageType.TYPE_LOCAL)  && (getActivity()!=null))
		   {
		     mAdapter.changeCursor(result);
				if(isSearch){
					((FileManagerMain)mActivity).formatSearchTitle(mAdapter.getCount(),strQuery);
					isSearch = false;
				}
		   	 
		     if (myPrgBar != null)
		     {
		    	    myPrgBar.setVisibility(View.INVISIBLE);
		     }
		   } else if (result != null) {
		     result.close();
		   }
	   }
	   
	}

	// Gets a thumbnail for each holder in the list, in order, on a background thread, and
	// publishes each one by index to the UI thread.
	private class DecodeBitmapThread extends
			AsyncTask<Void, Integer, Void> {
		private ArrayList<ViewHolder> mHolderList;
		private Bitmap[] mBitmap;
		private Context mContext;
		private FileManagerApp mAP;
		private int mCurFragmentIndex;
		private boolean mIsNeedStop = false;
		/**
		 * When isNeedStop is set, the constructor stamps the next counter value into both myTaskID
		 * and the shared mGlobalTaskID. Any older stoppable task then sees a mismatch and stops. Tasks
		 * built without isNeedStop keep id 0 and ignore this check.
		 */
		private long myTaskID = 0;
	
		public DecodeBitmapThread(Activity activity, ArrayList<ViewHolder> holders,boolean isNeedStop) {
			mContext = activity.getApplicationContext();
			mHolderList = holders;
			mAP = (FileManagerApp) activity.getApplication();
			// One slot per holder. It is filled in the background and read by index in
			// onProgressUpdate.
			mBitmap = new Bitmap[mHolderList.size()];
			// The page index is recorded at construction, so the loop can stop once the user moves
			// to another page.
			mCurFragmentIndex = FileManagerMain.getCurPageIndex();
			mIsNeedStop = isNeedStop;
			if (mIsNeedStop)
			{
				myTaskID = mGlobalTaskID + 1;
				mGlobalTaskID = myTaskID;
			}

		}
	
		@Override
		protected Void doInBackground(Void... arg0) {
		
			for (int i = 0; i < mHolderList.size(); i ++) {
				// The path is captured before the lookup. A bitmap is published only if the holder
				// still has this path afterward, because the holder may be rebound to another item
				// meanwhile.
				String currentpath = mHolderList.get(i).strPath;
				// The task stops when the page changes, the view state is no longer 0, or a newer
				// stoppable task has started.
				if((FileManagerMain.getCurPageIndex() != mCurFragmentIndex) || (m_iMyViewState != 0) || (mIsNeedStop && mGlobalTaskID!=myTaskID))
				{
					break;
				}
				ViewHolder holder = mHolderList.get(i);
				Bitmap bitmap = null;
				if (holder.strPath!=null)
				{
					// Local items, and local entries in favorites or recent, must still exist on
					// disk. The cache is keyed by path, modified time and length, so an edited
					// file misses the cache. On a miss, the mini thumbnail is fetched by songID
					// and cached.
					if (holder.type == StorageType.TYPE_LOCAL||FavoriteUtils.isLocalInFavorite(holder)||RecentUtils.isLocalInRecent(holder)) {

							File tmpFile = new File(holder.strPath);
							if(tmpFile.exists() == false)
							{
								continue;
							}
							bitmap = mAP.getBitmapFromCache(holder.strPath,tmpFile.lastModified(),tmpFile.length());
							if (bitmap == null) {
								bitmap = Utils.getMusicMiniThumbnail(
										mContext.getContentResolver(),
										holder.songID);
								if (bitmap != null) {
									mAP.AddBitmap2Cache(
											holder.strPath, bitmap,tmpFile.lastModified(),tmpFile.length());
								}
							}
						
						
					}
					// Get bitmap from cloud client, also for cloud items listed in
					// favorite and recent
					else if(holder.type == StorageType.TYPE_LOCAL||FavoriteUtils.isCloudInFavorite(holder)||RecentUtils.isCloudInRecent(holder))
					{
						// Cloud items use path, parsed strDate and size as the cache key. On a
						// miss, the activity is asked for a cloud thumbnail, using fID for
						// favorite and recent entries and fileID otherwise. This task publishes
						// nothing for that row.
						bitmap = mAP.getBitmapFromCache(holder.strPath,Long.parseLong(holder.strDate),holder.size);
						if (bitmap == null) {
							FileManagerMain activity = (FileManagerMain)getActivity();
							if(activity!=null)
							{
								if (holder.type == StorageType.TYPE_FAVORITE)
									activity.reqThumbnailFromCloud(holder.mAppID, holder.fID,
											holder.strPath);
								else if (holder.type == StorageType.TYPE_RECENT)
									activity.reqThumbnailFromCloud(holder.mAppID, holder.fID,
											holder.strPath);
								else
									activity.reqThumbnailFromCloud(
											holder.mAppID, holder.fileID, holder.strPath);
							}
						} 
					}	
				}							
				if (bitmap != null && currentpath.equals(holder.strPath)) {
					mBitmap[i] = bitmap; 
					publishProgress(new Integer[]{i});
				}
			}
			return null;
		}
	
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// The row is found by its holder tag. If it no longer shows that holder, for example
			// after scrolling, the bitmap isn't applied.
			if (mBitmap[values[0]] != null) {

				View view = getMyView().findViewWithTag(mHolderList.get(values[0]));
				if (view != null) {
					mHolderList.get(values[0]).image.setImageBitmap(mBitmap[values[0]]);
				}
			}
		}
	
		@Override
	    protected void onPostExecute(Void result) {
	            // The holder list and bitmap array are released once the run ends.
	            super.onPostExecute(result);
	            
	            //recycle
	    		mBitmap = null;
	    		mHolderList = null;
	    }
	}
}
