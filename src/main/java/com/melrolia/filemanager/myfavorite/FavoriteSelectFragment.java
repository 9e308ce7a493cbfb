/*
 * Lets the user browse either a local folder tree or a cloud account's folder tree, pick one or
 * more files, and then either hand them back to the calling activity or add them to favorites.
 * Navigation state lives in the static mCurrentPath, in mCurrentPath_ID (cloud folder ids joined
 * like a path, with "/0/" as the root) and in mIndexList, a stack of list positions. Loading
 * always goes through LocalRefreshTask on the serial executor, and its result lands in
 * endRefreshTask. The progress dialog appears only if loading is still running about a second
 * later. The checked-path list, guarded by its own lock, drives mOptionMenuState, which in turn
 * shows or hides the add-to-favorite menu item.
 */
package com.melrolia.filemanager.myfavorite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.cloudagent.CloudAgentResponseType;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2v.CloudAgentUtils;
import com.melrolia.cloudagent2v.CloudStorageColumnInfo;
import com.melrolia.cloudclient.FolderInfo;
import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.FileOperator;
import com.melrolia.filemanager.FragmentListener;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.cropimage.CropImageActivity;
import com.melrolia.filemanager.data.FavoriteSelectList;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.myfavorite.FavoriteSelectActivity.FETCH_TYPE;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.FileSortHelper;
import com.melrolia.filemanager.util.FileUtils;
import com.melrolia.filemanager.util.MimeTypeResource;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class FavoriteSelectFragment extends ListFragment {
    
    /**
     * Log tag for every MyLog call in the outer class. LocalRefreshTask declares its own TAG,
     * which shadows this one inside that task.
     */
    private    static final String TAG = "FileSelectFragment";  


    
    /**
     * Bundle keys shared by onSaveInstanceState and onActivityCreated. Both sides must use the
     * same strings, or the restored path, position stack or selection is silently lost.
     */
    private final String SAVED_INDEX_ARRAY_KEY = "SAVED_INDEX";
    private final String SAVED_CUR_PATH_KEY = "SAVED_CUR_PATH";
    private final String SAVED_CHECKID_KEY = "SAVED_CHECKID_LIST";

    /**
     * Index reported to FragmentListener on attach and detach. It comes from the
     * "FRAGMENT_INDEX_KEY" argument and stays 0 when the fragment has no arguments.
     */
    private int mFragmentIndex = 0;

    /**
     * Extension without its leading dot. FileShowFilter matches it as "." + mFetchExtName, so a
     * value of "srt" accepts "movie.srt".
     */
    private String mFetchExtName = "";

    /**
     * Path and MIME type of the last file picked in single-select mode. cropImage reads them when
     * mCropImage is set, so they must be assigned before selectFiles runs.
     */
    private String mImagePath;
    private String mImgMIMEType;

    /** The current directory displayed to the user. */
    private static String mCurrentPath = null;
    /**
     * Static, so every instance shares it and it outlives a recreated fragment until
     * destroyParameters nulls it in onDestroy. For cloud sources it holds folder ids such as
     * "/0/12/34". For local sources openDirectory keeps it at "/0/".
     */
    private static String mCurrentPath_ID = null;
    private static String mSdCardPath = null;
    /**
     * Position that endRefreshTask passes to setPosition after the next load. It is 0 when
     * entering a new folder and holds a popped stack entry when going back.
     */
    private int m_iIndex = 0;
    /**
     * One entry per folder level entered: the row position that was clicked to open the next
     * level. Folder clicks push onto it, and back or a jump to a path pops from it.
     */
    private ArrayList<Integer> mIndexList = new ArrayList<Integer>();

    /**
     * Comparator source applied by sortCurrentList after every load, so the rows never appear in
     * raw listing order.
     */
    private FileSortHelper mFileSortHelper;

    /**
     * Created once in initFragment and reused for every load. It is only shown through the delayed
     * SHOW_PROGRESS message.
     */
    private ProgressDialog mFileLoaderPrgDialog;
    private FileOperator mFileOperator;
    private FileManagerApp mMyAP;

    private Locale mLocale;

    /**
     * Message codes for mUpdateFileListHandler. UPDATE reloads the list, but only while the
     * fragment is visible. SHOW_PROGRESS shows the dialog, but only if a load is still marked as
     * running.
     */
    public final static int FILELIST_MSG_UPDATE = 1;
    public final static int FILELIST_MSG_SHOW_PROGRESS = 2;
    
    /**
     * Thresholds compared with the count of selected items already in favorites. A count of
     * exactly 1 chooses the singular message in showAddFavoriteTip, and any larger count chooses
     * the plural one.
     */
    public static final int FAVORITE_SELECT_ADD_EXISTS_ONE = 1;
    public static final int FAVORITE_SELECT_ADD_EXISTS_MORE = 2;

    /**
     * Called from onAttach. mActivity must be assigned before initLoaderProgressDialog runs,
     * because that method creates no dialog while mActivity is null.
     */
    private void initFragment(Activity activity) {

        mMyAP = (FileManagerApp) activity.getApplication();

        mActivity = activity;
        mFileOperator = new FileOperator(activity);
        mFileSortHelper = new FileSortHelper();
        initLoaderProgressDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init the language locale
        mLocale = getResources().getConfiguration().locale;
        // Registered here and unregistered in onDestroy, so the receiver keeps listening while the
        // fragment is stopped. onReceive therefore checks getActivity() before doing any work.
        regDataSourceChangedReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu get called for this
        // fragment.
        setHasOptionsMenu(true);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores navigation and selection saved by onSaveInstanceState. The checked paths go
        // back through addList2CheckedList so the list lock is honoured.
        if (savedInstanceState != null) {
            mIndexList = savedInstanceState
                    .getIntegerArrayList(SAVED_INDEX_ARRAY_KEY);
            mCurrentPath = savedInstanceState.getString(SAVED_CUR_PATH_KEY);
            mCurrentPath_ID = savedInstanceState.getString("SAVED_CUR_PATH_ID");

            ArrayList<String> savedFilesList = savedInstanceState
                    .getStringArrayList(SAVED_CHECKID_KEY);

            addList2CheckedList(savedFilesList);

            // The option state is saved as an ordinal. Any value other than NORMAL's ordinal is
            // read as SELECTION, and it falls back to NORMAL when no checked paths were restored.
            int optindex = savedInstanceState
                    .getInt("SAVED_OPTION_STATE");
            if (optindex == OptionMenuState.NORMAL.ordinal()) {
                mOptionMenuState = OptionMenuState.NORMAL;
            } else {
                mOptionMenuState = OptionMenuState.SELECTION;
                if (isSelectedFileListEmpty()) {
                    mOptionMenuState = OptionMenuState.NORMAL;
                } else {
                    // A saved root that differs from the current spinner item's root means the
                    // restored selection belongs to another source, so both the selection and the
                    // SELECTION state are dropped. Any exception here, such as a missing current
                    // item, is only logged and the restored state is kept.
                    try {
                        String root = FavoriteSelectList.getCurrentSpinnerItem().root;
                        String savedRoot = savedInstanceState
                                .getString("SAVED_CUR_ROOT");
                        if ((!TextUtils.isEmpty(savedRoot))
                                && (!root.equals(savedRoot))) {
                            mOptionMenuState = OptionMenuState.NORMAL;
                            clearCheckedList();
                        }
                    } catch (Exception e) {
                        MyLog.custException(TAG, "", e);
                    }
                }
            }
        }

        // Aligns the data source and root with the current spinner item. A null path starts at the
        // root.
        try {
            SpinnerListItem item = FavoriteSelectList.getCurrentSpinnerItem();
            mDataSourceType = item.type;
            mSdCardPath = item.root;
            if (mCurrentPath == null){
                mCurrentPath = item.root;
            }
            // Appending a separator to both sides keeps sibling roots apart. For example,
            // "/storage/sdcard10/x/" does not start with "/storage/sdcard1/", so that path is
            // reset to the root rather than counted as inside it.
            if (!(mCurrentPath + File.separator)
                    .startsWith(mSdCardPath + File.separator)) {
                mCurrentPath = mSdCardPath;
            }
            setPath(mCurrentPath);
            // "/0" plus the separator gives "/0/", the id path of the cloud root. openDirectory
            // and onBackPressed use the same default.
            if (mCurrentPath_ID == null) {
                mCurrentPath_ID = "/0" + File.separator;
            }

        } catch (Exception e) {
            MyLog.custException(TAG, "", e);
        }

        // The adapter starts empty. Rows arrive later through endRefreshTask, once a load has been
        // started from onResume or the broadcast receiver.
        FilesAdapter adapter = new FilesAdapter(mActivity);
        setAdapter(adapter);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the position stack, the path, the checked paths, the menu state and the root.
        // onActivityCreated reads all of these back.
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList(SAVED_INDEX_ARRAY_KEY, mIndexList);
        outState.putString(SAVED_CUR_PATH_KEY, mCurrentPath);
        outState.putString("SAVED_CUR_PATH_ID", mCurrentPath_ID);
        outState.putStringArrayList(SAVED_CHECKID_KEY, mCheckItemPathList);
        outState.putInt("SAVED_OPTION_STATE",
                mOptionMenuState.ordinal());
        outState.putString("SAVED_CUR_ROOT", mSdCardPath);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume. RefreshFileListTask only triggers a reload when it finds the shown
        // list out of date, for example after files were deleted while the app was away.
        startRefreshTask();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before super.onDestroy, while getActivity() is still usable
        // for the LocalBroadcastManager lookup. Clearing the static paths makes the next instance
        // start at its root.
        unregDataSourceChangedReceiver();
        destroyParameters();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // The activity must implement FragmentListener; the cast throws ClassCastException
        // otherwise. The dialog is dismissed before mActivity is cleared, and a
        // RefreshFileListTask that finishes after this point sees mActivity as null and does
        // nothing.
        super.onDetach();
        FragmentListener listener = (FragmentListener) getActivity();
        listener.onFragmentDetach(this, mFragmentIndex);

        dismissLoaderProgressDialog();
        mActivity = null;

        countListener = null;

    }

    /**
     * Back is swallowed while loading. In selection mode the first back only drops the selection.
     * Otherwise back climbs one folder until the current path is a mount point or the root, and
     * only then returns true.
     */
    @Override
    public boolean onBackPressed() {
        // Return true to propagate a key event, otherwise return false

        if (m_bFilesLoading) {
            return false;
        }

        if (mOptionMenuState == OptionMenuState.SELECTION) {
            setOptionMenuState(OptionMenuState.NORMAL);
            clearSelection();
            notifyAdapterChange();

            mListener.notifyCancelAction();

            return false;
        } else {
            if (!StorageVolumeUtil.isMountPoint(mCurrentPath)) {
                if (mCurrentPath != null && !mCurrentPath.equals(mSdCardPath)) {
                    // Pops the position that was pushed when this folder was entered, so the
                    // parent list scrolls back to the row that was clicked.
                    if (!mIndexList.isEmpty()) {
                        m_iIndex = mIndexList
                                .remove(mIndexList.size() - 1).intValue();
                    }

                    // The cloud id path loses its last segment in step with the folder path; for
                    // example, "/0/12/34" becomes "/0/12". With no id path, null is passed on, and
                    // openDirectory treats null as the root "/0/".
                    String path_id;
                    if (mCurrentPath_ID == null) {
                        path_id = null;
                        mCurrentPath_ID = "/0" + File.separator;
                    } else {
                        File path_id_file = new File(mCurrentPath_ID);
                        path_id = path_id_file.getParent();
                    }

                    String path = new File(mCurrentPath).getParent();

                    openDirectory(path, path_id);
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Jumping to an arbitrary path always ends selection mode and tells the listener the selection
     * was cancelled. Then the position stack is trimmed to the target's depth.
     */
    @Override
    public void onPathChanged(String path) {
        MyLog.e(TAG, "path = " + path);
        setOptionMenuState(OptionMenuState.NORMAL);
        clearSelection();
        notifyAdapterChange();
        mListener.notifyCancelAction();

        // Strips one trailing separator so that getPathLevel counts levels correctly. The length
        // check keeps "/" intact.
        if (path.endsWith(File.separator) && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }

        // Example: root "/storage/sdcard0", path "/storage/sdcard0/a/b" gives level 2. A stack
        // [5,7,9] has nothing above index 2 to drop, so m_iIndex becomes 9 and the stack becomes
        // [5,7]. A target deeper than the stack clears it, and a negative level resets everything.
        int iLevel = getPathLevel(path);
        if (iLevel >= 0) {
            if (mIndexList != null && mIndexList.size() > 0) {
                for (int i = mIndexList.size() - 1; i > iLevel; i--) {
                    mIndexList.remove(i);
                }
                if (iLevel < mIndexList.size()) {
                    m_iIndex = mIndexList.remove(iLevel).intValue();
                } else {
                    mIndexList.clear();
                    m_iIndex = 0;
                }
            }
        } else {
            mIndexList.clear();
            m_iIndex = 0;
        }

        String path_id = null;
        // Only cloud sources need an id path, derived from the path and the current id path. Local
        // sources pass null, which openDirectory turns into "/0/".
        if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_CLOUD) {
            path_id = CloudAgentUtils.mappingIdPath(path, mCurrentPath_ID);
        }
        openDirectory(path, path_id);
        

    }

    /**
     * The same activity as the FragmentListener, kept for selection-count updates. It is nulled in
     * onDetach, which makes updateSelectItemTitle a no-op from then on.
     */
    private FragmentListener countListener;

    /**
     * Handle attaching this fragment to an activity
     * 
     * @param activity
     *            The activity we're attaching to
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Reads the fetch configuration from the arguments. An out-of-range FETCH_FILE_TYPE
        // ordinal leaves mFetchType at FETCH_TYPE_ALL, and the booleans default to false when
        // absent.
        Bundle args = getArguments();
        if (args != null) {
            mFragmentIndex = args.getInt("FRAGMENT_INDEX_KEY");
            int iTypeIndex = args.getInt("FETCH_FILE_TYPE");
            if (iTypeIndex >= 0 && iTypeIndex < FETCH_TYPE.values().length)
                mFetchType = FETCH_TYPE.values()[iTypeIndex];
            mFetchMimeType = args.getString("FETCH_FILE_SPECIAL_MIMETYPE");
            mFetchExtName = args
                    .getString("FETCH_FILE_EXT_NAME");
            mCropImage = args
                    .getBoolean("FETCH_FILE_EXTRAS_CROP");
            mMultiSelect = args
                    .getBoolean("FETCH_FILE_MULTI_MODE");
        }

        FragmentListener listener = (FragmentListener) activity;
        listener.onFragmentAttach(this, mFragmentIndex);

        countListener = (FragmentListener) activity;

        // initFragment needs the activity and builds the file operator, sorter and dialog. The
        // activity must also implement OnSelectListener, because mListener is called without a
        // null check on the back and cancel paths.
        initFragment(activity);

        setOnSelectListener((OnSelectListener) activity);
    }

    /**
     * Paths of the checked items. Every helper below synchronizes on this list, because the
     * background check in resetOptionState removes entries from it off the UI thread.
     */
    private ArrayList<String> mCheckItemPathList = new ArrayList<String>();
    private FETCH_TYPE mFetchType = FETCH_TYPE.FETCH_TYPE_ALL;
    private boolean mMultiSelect = false;
    private boolean mCropImage = false;
    private String mFetchMimeType = "";
    private StorageType mDataSourceType = StorageType.TYPE_LOCAL;
    // progress dialog flag, protect the dialog doesn't show again and again.
    private boolean m_bFilesLoading = false;

    private boolean containIDinCheckIDList(String path) {
        synchronized (mCheckItemPathList) {
            return mCheckItemPathList.contains(path);
        }
    }

    private void addItemToCheckItemIDList(String path) {
        synchronized (mCheckItemPathList) {
            mCheckItemPathList.add(path);
        }
    }

    private void removeItemFromCheckList(String path) {
        synchronized (mCheckItemPathList) {
            mCheckItemPathList.remove(path);
        }
    }

    private void clearCheckedList() {
        synchronized (mCheckItemPathList) {
            mCheckItemPathList.clear();
        }
    }

    private int getCheckItemIDListSize() {
        synchronized (mCheckItemPathList) {
            return mCheckItemPathList.size();
        }
    }

    /**
     * Returns the live list, not a copy, so a caller keeps seeing later changes after the lock is
     * released. resetOptionState copies it before iterating.
     */
    private ArrayList<String> getCheckedList() {
        synchronized (mCheckItemPathList) {
            return mCheckItemPathList;
        }
    }

    /**
     * Replaces the whole selection. A null list leaves it empty.
     */
    private void addList2CheckedList(ArrayList<String> list) {
        synchronized (mCheckItemPathList) {
            mCheckItemPathList.clear();
            if (list != null) {
                mCheckItemPathList.addAll(list);
            }
        }
    }

    private boolean isSelectedFileListEmpty() {
        synchronized (mCheckItemPathList) {
            return mCheckItemPathList.isEmpty();
        }
    }

    public ArrayList<String> getSelectedFileList() {
        return getCheckedList();
    }

    public void clearSelection() {
        clearCheckedList();
    }


    /**
     * Toggles one file by its mCustFileColumns.mPath and returns true when the file is now
     * checked. The row checkbox listener uses the return value to set its state.
     */
    public boolean onCheckItem(FihFile f, View v) {
        boolean added;
        if (containIDinCheckIDList(f.mCustFileColumns.mPath)) {
            removeItemFromCheckList(f.mCustFileColumns.mPath);
            added = false;
        } else {
            addItemToCheckItemIDList(f.mCustFileColumns.mPath);
            added = true;
        }

        return added;
    }

    /**
     * NORMAL hides the favorite_add menu item and SELECTION shows it; see onPrepareOptionsMenu.
     */
    private enum OptionMenuState {
        NORMAL, SELECTION
    }

    private OptionMenuState mOptionMenuState = OptionMenuState.NORMAL;

    /**
     * Invalidates the menu only on a real change, to avoid redundant redraws. It requires an
     * attached activity.
     */
    private void setOptionMenuState(OptionMenuState state) {
        if (mOptionMenuState != state) {
            mOptionMenuState = state;
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * The flag is set in the task's constructor, so resuming again before the previous check
     * finishes does not queue a second check.
     */
    private void startRefreshTask() {
        if (!m_bDoRefreshTask) {
            new RefreshFileListTask().executeOnExecutor(
                    AsyncTask.SERIAL_EXECUTOR, null);
        }
    }

    /**
     * Built with the no-argument constructor, so it runs messages on the looper of the thread that
     * constructed the fragment. That is also where both the delayed dialog task and
     * RefreshFileListTask post their results.
     */
    @SuppressLint("HandlerLeak")
    private Handler mUpdateFileListHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case FILELIST_MSG_UPDATE:
                FileListResetLoader();
                break;
            case FILELIST_MSG_SHOW_PROGRESS:
                showLoaderProgressDialog();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Reloads only while visible. A change that arrives while hidden is picked up by the
     * RefreshFileListTask started in the next onResume.
     */
    private void FileListResetLoader() {
        if (isVisible()) {
            beginRefreshTask();
        }
    }

    /**
     * Implemented by the host activity, which is told whenever the selection is dropped by back,
     * cancel or a path jump.
     */
    public interface OnSelectListener {
        public void notifyCancelAction();
    }

    private OnSelectListener mListener = null;

    public void setOnSelectListener(OnSelectListener l) {
        mListener = l;
    }


    /**
     * Starts the delayed dialog, then picks the load parameter. For cloud sources it is the folder
     * id that CloudAgentUtils extracts from mCurrentPath_ID, defaulting to "0". For local sources
     * it is the current path. Any other type passes null, which LocalRefreshTask answers with an
     * empty list.
     */
    private void beginRefreshTask() {
        MyLog.e("1234", "-------------->beginRefreshTask");

        showLoaderProgressDialogThread();

        String param = null;

        if (mDataSourceType == StorageType.TYPE_CLOUD) {
            param = CloudAgentUtils.getIdFromPath(mCurrentPath_ID);
            if (param == null)
                param = "0";
        } else if (mDataSourceType == StorageType.TYPE_LOCAL) {
            param = mCurrentPath;
        }

        new LocalRefreshTask(FavoriteSelectList.getCurrentSpinnerItem(),getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                new String[] { param });
    }

    private void beginRefreshTask2() {
        MyLog.e(TAG, "-------------->beginRefreshTask");

        if (!FileOperator.getFileSystemBusyFlg())
            showLoaderProgressDialogThread();

        String param;

        if (mDataSourceType == StorageType.TYPE_CLOUD) {
            param = CloudAgentUtils.getIdFromPath(mCurrentPath_ID);
            if (param == null)
                param = "0";
        } else {
            param = mCurrentPath;
        }

        new LocalRefreshTask(SpinnerList.getCurrentSpinnerItem(),getActivity()).executeOnExecutor(
                AsyncTask.SERIAL_EXECUTOR, new String[] {param});
    }

    /**
     * Runs on the UI thread from LocalRefreshTask.onPostExecute. It always dismisses the dialog
     * first, so m_bFilesLoading drops even when the view is already gone.
     */
    private void endRefreshTask(List<FihFile> data) {
        dismissLoaderProgressDialog();
        View rootView = getView();
        if (rootView != null) {
            // Hides the spinner and points both the list and the grid at the shared empty-folder
            // view, so an empty result shows the empty layout instead of a blank screen.
            LinearLayout empty_filelist = (LinearLayout) rootView
                    .findViewById(R.id.empty_filelist_select);
            rootView.findViewById(R.id.selectfile_no_sdcard);
            rootView.findViewById(R.id.selectfile_progress)
                    .setVisibility(View.GONE);
            ListView lstview = (ListView) rootView
                    .findViewById(R.id.selectfile_list_view);
            lstview.setEmptyView(empty_filelist);
            GridView gridView = (GridView) rootView
                    .findViewById(R.id.selectfile_grid_view);
            gridView.setEmptyView(empty_filelist);
        }
        
        FilesAdapter adapter = (FilesAdapter) getAdapter();
        if (adapter != null) {
            // The order matters: set the data, sort it, notify the view, and only then restore the
            // saved position, so that m_iIndex refers to the sorted rows.
            adapter.setData(data);
            sortCurrentList(mFileSortHelper);
            adapter.notifyDataSetChanged();
            setPosition(m_iIndex);
        }
        
        // Refreshes the menu, since the loaded folder may have changed which items apply.
        if(getActivity() != null){
            getActivity().invalidateOptionsMenu();
        }
    }
    
    /**
     * Sorts the adapter in place with the comparator from the given helper, using the locale
     * captured in onCreate when one is available.
     */
    public void sortCurrentList(FileSortHelper sort) {
        FilesAdapter adapter = (FilesAdapter) getAdapter();
        if (adapter != null) {
            if (mLocale != null) {
                sort.setCurLocale(mLocale);
            }
            adapter.sort(sort.getComparator());
        }
    }

    /**
     * The dialog cannot be dismissed by touching outside it. Back still cancels it, but the cancel
     * listener does nothing, so loading goes on and endRefreshTask later clears the flag.
     */
    private void initLoaderProgressDialog() {
        if(mActivity != null){
            mFileLoaderPrgDialog = new ProgressDialog(mActivity);
            mFileLoaderPrgDialog.setMessage(mActivity
                    .getString(R.string.fih_file_browser_waiting_txt));
            mFileLoaderPrgDialog.setCanceledOnTouchOutside(false);
            mFileLoaderPrgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
        }
    }

    private void forceShowLoaderProgressDialog() {
        if (mFileLoaderPrgDialog != null) {
            mFileLoaderPrgDialog.show();
        }
    }

    /**
     * The flag check means a load that finishes within the one-second delay never shows the
     * dialog.
     */
    private void showLoaderProgressDialog() {

        if (m_bFilesLoading && mFileLoaderPrgDialog != null) {
            mFileLoaderPrgDialog.show();
        }
    }

    /**
     * The flag is raised before the delay starts. The sleep runs on THREAD_POOL_EXECUTOR because
     * the serial executor runs one task at a time, and a sleep there would hold back the
     * LocalRefreshTask queued right after it.
     */
    private void showLoaderProgressDialogThread() {
        m_bFilesLoading = true;
        new showLoaderDialogTsk(mUpdateFileListHandler)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    /**
     * Clearing the flag before dismissing makes a SHOW_PROGRESS message that arrives later do
     * nothing.
     */
    private void dismissLoaderProgressDialog() {
        m_bFilesLoading = false;
        Utils.DismissMyDialog(mFileLoaderPrgDialog);
    }

    /**
     * In selection mode a tap toggles the row, by mPath. Otherwise a folder is opened, a file in
     * multi-select mode is toggled and switches the menu state, and a file in single-select mode
     * is returned at once through selectFiles.
     */
    @Override
    public void onListItemClick(View v, int position, long id) {
        FihFile file = (FihFile) getAdapter().getItem(position);
        if (mOptionMenuState == OptionMenuState.SELECTION) {
            if (containIDinCheckIDList(file.mPath)) {
                removeItemFromCheckList(file.mPath);
            } else {
                addItemToCheckItemIDList(file.mPath);
            }

            if (isSelectedFileListEmpty()) {
                setOptionMenuState(OptionMenuState.NORMAL);
            }

            updateSelectItemTitle();
            notifyAdapterChange();
        } else {
            if (file.mIsFolder) {
                // open another dir
                m_iIndex = 0;
                mIndexList.add(Integer.valueOf(position));
                String id_dir;
                // Extends the cloud id path with the folder's id. For local sources openDirectory
                // ignores it and keeps "/0/".
                id_dir = CloudAgentUtils.appendPathId(mCurrentPath_ID,
                        String.valueOf(file.mID));
                openDirectory(file.mPath, id_dir);
            } else {
                if (mMultiSelect) {
                    if (containIDinCheckIDList(file.mPath)) {
                        removeItemFromCheckList(file.mPath);
                        if (isSelectedFileListEmpty()) {
                            setOptionMenuState(OptionMenuState.NORMAL);
                        }
                    } else {
                        addItemToCheckItemIDList(file.mPath);
                        setOptionMenuState(OptionMenuState.SELECTION);
                    }
                    updateSelectItemTitle();
                    notifyAdapterChange();
                } else {
                    // Single-select mode replaces the selection with this one file and records its
                    // path and MIME type for a possible crop before finishing.
                    clearCheckedList();
                    addItemToCheckItemIDList(file.mPath);
                    mImagePath = file.mPath;
                    mImgMIMEType = file.mCustFileColumns.mMIMEType;
                    selectFiles();
                }
            }
        }
    }
    
    public void notifyAdapterChange() {
        
       FilesAdapter adapter = (FilesAdapter) getAdapter();
       if(adapter != null){
          adapter.notifyDataSetChanged();
       }
    }

    /**
     * Reports the number of checked items to the activity. The remaining arguments are fixed at 0
     * and false.
     */
    private void updateSelectItemTitle() {
        if (countListener != null)
            countListener.onItemSelectedChange(getCheckItemIDListSize(),
                    0, false);
    }

    /**
     * Local sources only. Drops checked paths whose files no longer exist and returns true only
     * when that empties a selection that was in SELECTION mode. Example: ["/a/x.jpg", "/a/y.jpg"]
     * with y deleted leaves ["/a/x.jpg"] and returns false.
     */
    private boolean resetOptionState() {
        boolean change = false;

        if (mDataSourceType != StorageType.TYPE_LOCAL) {
            return change;
        }

        if (isSelectedFileListEmpty()) {
            return change;
        }

        // Iterates over a copy and removes only the missing entries from the shared list, so
        // changes made meanwhile are kept.
        ArrayList<String> checkList = getCheckedList();
        ArrayList<String> tmpList = new ArrayList<String>(checkList);

        OptionMenuState orgState = mOptionMenuState;

        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            Iterator<String> it = tmpList.iterator();
            while (it.hasNext()) {
                String str = it.next();
                File file = new File(str);
                if (!file.exists()) {
                    removeItemFromCheckList(str);
                }
            }

            if (isSelectedFileListEmpty()) {
                if (orgState != OptionMenuState.NORMAL) {
                    // Set directly rather than through setOptionMenuState because this runs on a
                    // background thread. RefreshFileListTask.onPostExecute invalidates the menu on
                    // the UI thread afterwards.
                    mOptionMenuState = OptionMenuState.NORMAL;
                    change = true;
                }
            }
        }

        return change;
    }

    /**
     * Decides whether the shown list is out of date. For local sources that means a pruned
     * selection, a vanished folder, a different entry count or any shown row whose file is gone.
     * Cloud sources always count as changed. Example: 10 shown rows, 10 entries on disk, but one
     * shown file renamed gives true.
     */
    private boolean isFilesListChanged() {

        boolean bChanged = true;

        if (resetOptionState()) {
            return bChanged;
        }
        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            if (mCurrentPath != null) {
                File curFile = new File(mCurrentPath);
                if (curFile != null) {
                    if (!curFile.exists())
                        return bChanged;
                    FilenameFilter filter;
                    filter = new FileShowFilter();
                    File[] list = curFile.listFiles(filter);
                    if (list != null && getAdapter() != null) {
                        if (list.length != getAdapter().getCount()) {
                            return bChanged;
                        } else {

                            int LoopCount = getAdapter().getCount();
                            for (int i = 0; i < LoopCount; i++) {
                                // If the adapter's size changes during the scan, the check gives
                                // up and reports no change.
                                if (LoopCount != getAdapter().getCount()) {
                                    return false;
                                }
                                FihFile fihFile = (FihFile) getAdapter().getItem(i);
                                if (!new File(fihFile.mPath).exists()) {
                                    return bChanged;
                                }
                            }
                        }

                    }
                }
            }
        } else if (mDataSourceType == StorageType.TYPE_CLOUD) {
            return bChanged;
        }

        bChanged = false;
        return bChanged;
    }

    /**
     * Checks for changes off the UI thread and posts a reload only when the check says so. The
     * constructor runs on the calling thread, so the busy flag and the captured source type are
     * set before the task is queued.
     */
    private class RefreshFileListTask extends AsyncTask<Void, Void, Boolean> {
        private StorageType mRefreshDataSourceType;

        public RefreshFileListTask() {
            m_bDoRefreshTask = true;
            mRefreshDataSourceType = mDataSourceType;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // A source switch between construction and execution makes this check meaningless. The
            // broadcast receiver has already reloaded the new source in that case.
            if (mDataSourceType != mRefreshDataSourceType) {
                return false;
            }

            if (mActivity != null) {
                return isFilesListChanged();
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The menu is invalidated first so that a state change from resetOptionState appears.
            // The reload then goes through the handler, which requires the fragment to be visible.
            if (aBoolean && mActivity != null) {
                mActivity.invalidateOptionsMenu();
                mUpdateFileListHandler
                        .sendEmptyMessage(FavoriteSelectFragment.FILELIST_MSG_UPDATE);
            }
            // The busy flag is cleared both on completion and on cancel, so startRefreshTask is
            // never locked out for good.
            m_bDoRefreshTask = false;
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            super.onCancelled(aBoolean);
            m_bDoRefreshTask = false;
        }
    }

    private boolean m_bDoRefreshTask = false;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.myfavorite_add_option_menu, menu);
    }

    private MenuItem mSelectMenu = null;
    private Activity mActivity;

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Only favorite_add depends on the state. All other inflated items keep their XML
        // visibility.
        MenuItem mState = menu.findItem(R.id.favorite_add);
        if (mOptionMenuState == OptionMenuState.SELECTION) {
            if (mState != null) {
                mState.setVisible(true);
            }
        } else {
            if (mState != null) {
                mState.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, including ids not matched here.
        switch (item.getItemId()) {
        case R.id.cancel:
            cancelSelectFiles();
            break;
        case R.id.favorite_add:
            selectFiles();
            break;

        default:
            break;
        }
        return true;
    }

    /**
     * The first cancel in selection mode only clears the selection. Otherwise the activity
     * finishes with RESULT_CANCELED.
     */
    private void cancelSelectFiles() {
        if (mOptionMenuState == OptionMenuState.SELECTION) {
            setOptionMenuState(OptionMenuState.NORMAL);
            clearSelection();
            notifyAdapterChange();
            mListener.notifyCancelAction();
        } else {
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        }
    }

    /**
     * Does nothing with an empty selection. Crop mode uses the single file recorded in mImagePath.
     * Multi-select adds to favorites, asking first when some items are already there.
     * Single-select returns one URI to the caller and finishes.
     */
    @SuppressLint("NewApi")
    public void selectFiles() {
        if (isSelectedFileListEmpty()) {
            return;
        }

        if (mCropImage) {
            File selectFile = new File(mImagePath);
            cropImage(selectFile);
        } else {

            if (mMultiSelect) {
                ArrayList<String> fileList = getSelectedFileList();
                Intent data = new Intent();
                switch (mFetchType) {
                case FETCH_TYPE_IMAGE:
                case FETCH_TYPE_VIDEO:
                case FETCH_TYPE_AUDIO:
                case FETCH_TYPE_SPECIAL:
                    getUrisFromPath(fileList);
                    break;
                default:
                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    for (String file : fileList)
                        uris.add(Uri.fromFile(new File(file)));
                    break;
                }
                
                
                // Each local path becomes a FihFile refreshed through FavoriteDBUtil. Cloud paths
                // are looked up through FavoriteDBUtil with the weak activity reference. Items
                // already in favorites are counted but still kept in the list.
                SpinnerListItem item = FavoriteSelectList.getCurrentSpinnerItem();
                ArrayList<FihFile> favoriteList = new ArrayList<FihFile>();
                int hasExitsNum = 0;
                
                if(item.type == StorageType.TYPE_LOCAL){
                    for (String path : fileList) {
                        File file = new File(path);
                        FihFile fihfile = new FihFile(file);
                        FihFile refreshfihfile = FavoriteDBUtil.getRefreshFileInfo(mActivity,
                                fihfile);                             
                        if (FavoriteDBUtil.MyFavorite.isExitsInFavorite(getActivity(), item, refreshfihfile)) {
                            hasExitsNum++;
                        } 
                        favoriteList.add(refreshfihfile);
                    }
                }else if(item.type == StorageType.TYPE_CLOUD){
                    mRefActivity = new WeakReference<Activity>(getActivity());
                    for (String path : fileList) {
                        FihFile fihfilecloud = FavoriteDBUtil.getCloudFavoriteList(mRefActivity, item, path);
                        if (fihfilecloud == null) {
                            continue;
                        }
                        if (FavoriteDBUtil.MyFavorite.isExitsInFavorite(getActivity(), item, fihfilecloud)) {
                            hasExitsNum++;
                        }
                        favoriteList.add(fihfilecloud);
                    }
                }
                
                // With no duplicates the items are added and the activity finishes with RESULT_OK.
                // With duplicates the dialog decides, and finishing happens only if the user
                // confirms.
                if(hasExitsNum == 0){
                    FavoriteDBUtil.MyFavorite.addToFavorite(getActivity(), item, favoriteList);
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                }else if(hasExitsNum > 0){
                    showAddFavoriteTip(data, item, favoriteList, hasExitsNum);
                }
                
            } else {

                ArrayList<String> fileList = getSelectedFileList();
                Intent data = new Intent();
                // Media types return a content URI built from the row's database id, and no data
                // at all when that id is unknown. Extension and subtitle fetches return a file URI
                // only for local sources. Every other type returns a file URI for the first path.
                switch (mFetchType) {
                case FETCH_TYPE_IMAGE:
                case FETCH_TYPE_VIDEO:
                case FETCH_TYPE_AUDIO:
                case FETCH_TYPE_SPECIAL:
                    ArrayList<Uri> uris = getUrisFromPath(fileList);
                    if (!uris.isEmpty()) {
                        data.setData(uris.get(0));
                    }
                    break;
                case FETCH_TYPE_EXTNAME:
                case FETCH_TYPE_SUBTITLE:
                    SpinnerListItem item = FavoriteSelectList
                            .getCurrentSpinnerItem();
                    switch (item.type) {
                    case TYPE_LOCAL:
                        data.setData(Uri.fromFile(new File(fileList.get(0))));
                        break;

                    default:
                        break;
                    }
                    break;

                default:
                    data.setData(Uri.fromFile(new File(fileList.get(0))));
                    break;
                }
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        }
    }

    /**
     * Waits about one second on the thread pool, then asks the handler to show the progress
     * dialog. An interrupted sleep is logged and the message is still sent.
     */
    private class showLoaderDialogTsk extends AsyncTask<Void, Void, Void> {

        private Handler mHandler;

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                MyLog.custException(TAG, "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            Message msg = mHandler
                    .obtainMessage(FavoriteSelectFragment.FILELIST_MSG_SHOW_PROGRESS);
            msg.sendToTarget();
        }

        public showLoaderDialogTsk(Handler handler) {
            mHandler = handler;
        }
    }

    /**
     * Request code that onActivityResult matches to recognise the crop result.
     */
    private final int REQ_CODE_CROP_IMG = 1;

    /**
     * A missing file gets a toast and nothing is launched. Otherwise the crop screen receives
     * every extra from this activity's launch intent plus the image path and MIME type.
     */
    private void cropImage(File aFile) {

        if (aFile.exists() == false) {
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.fih_file_browser_error_file_not_exists_txt,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            Intent intent = new Intent();
            Bundle bundle = getActivity().getIntent().getExtras();

            intent.setClass(getActivity().getApplicationContext(),
                    CropImageActivity.class);
            intent.putExtras(bundle);
            intent.putExtra(
                    "FETCH_FILE_EXTRAS_IMG_PATH",
                    aFile.getAbsolutePath());
            intent.putExtra(
                    "FETCH_FILE_EXTRAS_IMG_TYPE",
                    mImgMIMEType);
            // A missing crop activity is only printed. Any other failure while building or
            // launching the intent shows the not-available toast.
            try {
                startActivityForResult(intent, REQ_CODE_CROP_IMG);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            Toast.makeText(
                    getActivity().getApplicationContext(),
                    R.string.fih_file_browser_application_not_available_txt,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A successful crop result is forwarded to the caller unchanged and the activity finishes. A
     * cancelled crop or one without data leaves the list open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Pass the cropped image result back to the caller
        if (requestCode == REQ_CODE_CROP_IMG && result != null
                && resultCode == Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
        }
    }

    /**
     * The base URI follows the fetch type, with MediaStore's external files table as the default.
     * For example, an image row with id 42 becomes the images content URI with "/42" appended.
     * Paths not in the current list return id 0 and are skipped.
     */
    private ArrayList<Uri> getUrisFromPath(ArrayList<String> paths) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        Uri baseUri;
        switch (mFetchType) {
        case FETCH_TYPE_IMAGE:
            baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            break;
        case FETCH_TYPE_VIDEO:
            baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            break;
        case FETCH_TYPE_AUDIO:
            baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            break;
        default:
            baseUri = MediaStore.Files.getContentUri("external");
            break;
        }

        for (String path : paths) {
            long id = ((FilesAdapter) getAdapter()).getItemDBId(path);
            if (id > 0) {
                uris.add(Uri.withAppendedPath(baseUri, Long.toString(id)));
            }
        }
        return uris;
    }

    /**
     * Counts levels below the current spinner root, assuming the path starts with that root.
     * Example: root "/storage/sdcard0" and path "/storage/sdcard0/a/b" leave "/a/b", which splits
     * into ["", "a", "b"] and gives 2. The root itself or an empty path gives 0.
     */
    private int getPathLevel(String path) {
        int level = 0;
        if (TextUtils.isEmpty(path)) {
            return level;
        }
        SpinnerListItem item = FavoriteSelectList.getCurrentSpinnerItem();
        if (item != null) {
            String root = item.root;
            if (root != null) {
                String ends = path.substring(root.length());
                if (ends != null && !ends.isEmpty()) {
                    String[] tmpStr = ends.split(File.separator);
                    if (tmpStr != null) {
                        level = tmpStr.length - 1;
                    }
                }
            }

        }

        return level;
    }

    /**
     * Array-backed adapter over FihFile rows. It draws each row with a name, a type or thumbnail
     * icon and a checkbox wired into the fragment's selection.
     */
    private class FilesAdapter extends ArrayAdapter<FihFile> {

        private final LayoutInflater mInflater;

        public FilesAdapter(Context context) {
            super(context, R.layout.list_item_icon_text);
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Replace the data behind this adapter.
         * 
         * @param data
         *            List of {@link FihFile}s to display.
         */
        public void setData(List<FihFile> data) {
            // A null list just leaves the adapter empty, which clearAdapter uses to blank the
            // view.
            clear();
            if (data != null) {
                addAll(data);
            }
        }

        /**
         * Populate new items in the list.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getListView(position, convertView, parent);
        }

        /**
         * Reuses the recycled row when one is offered. The row is tagged with the item's path.
         */
        private View getListView(int position, View convertView, ViewGroup parent) {
            View view;

            if (convertView == null) {
                view = mInflater.inflate(R.layout.favorite_select_list_item,
                        parent, false);
            } else {
                view = convertView;
            }

            FihFile item = getItem(position);
            if (item != null) {
                view.setTag(item.mCustFileColumns.mPath);
            }
            
            ImageView icon = (ImageView) view.findViewById(R.id.selectfile_icon);
            TextView name = (TextView) view.findViewById(R.id.selectfile_name);
            
            CheckBox check = (CheckBox) view.findViewById(R.id.check_icon);
            
            // The checked state and the dimming are refreshed only in multi-select mode. A checked
            // row's icon is drawn at 0.4 alpha.
            if (mMultiSelect) {
                if (getCheckItemIDListSize() > 0
                        && containIDinCheckIDList(item.mCustFileColumns.mPath)) {
                    check.setChecked(true);
                    icon.setAlpha((float) 0.4);
                } else {
                    check.setChecked(false);
                    icon.setAlpha((float) 1);
                }
            }

            // A new listener is attached on every bind, holding this row's item, so a recycled row
            // never acts on the file it showed before.
            check.setTag(item);
            check.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CheckBox check = (CheckBox) v;
                    assert (check != null && check.getTag() != null);
                    FihFile tag = (FihFile) check.getTag();
                    // onCheckItem toggles the item. Adding switches to SELECTION, and removing the
                    // last item returns to NORMAL.
                    if (onCheckItem(tag, v)) {
                        check.setChecked(true);
                        setOptionMenuState(OptionMenuState.SELECTION);
                    } else {
                        check.setChecked(false);

                        if (isSelectedFileListEmpty()) {
                            setOptionMenuState(OptionMenuState.NORMAL);
                        }
                    }
                    // In single-select mode the box acts like a pick: the selection is replaced by
                    // this item and selectFiles returns it at once.
                    if (!mMultiSelect) {
                        clearCheckedList();
                        addItemToCheckItemIDList(item.mPath);
                        mImagePath = item.mPath;
                        mImgMIMEType = item.mCustFileColumns.mMIMEType;
                        selectFiles();
                    }

                    notifyDataSetChanged();
                    updateSelectItemTitle();
                }
            });
            check.setVisibility(View.VISIBLE);


            // Folders get a fixed icon. Files first get an icon resource chosen from MIME type and
            // extension, which a cached thumbnail replaces when one exists for the same path,
            // modification time and size.
            if (item.mIsFolder) {
                // Check to see if it is a folder.
                icon.setImageResource(R.drawable.ic_type_folder_l);
            } else {
                String mime_type = item.mCustFileColumns.mMIMEType;
                String extension = FileUtils.getExtFromFilename(item.mPath);
                
                int resource_id = MimeTypeResource.getResourceId(mime_type, extension, 0);
                icon.setImageResource(resource_id);

                Bitmap cacheBMP;
                switch (item.mCustFileColumns.mMediaType) {
                case FileColumns.MEDIA_TYPE_IMAGE:
                    cacheBMP = mMyAP.getBitmapFromMemCache(item.mCustFileColumns.mPath,item.mModified,item.mSize);
                    // On a cache miss, a thumbnail is built through SetImageBitmapThread, but only
                    // while getMyViewState() returns 0.
                    if (cacheBMP != null)
                        icon.setImageBitmap(cacheBMP);
                    else if (getMyViewState() == 0) {
                        ArrayList<FihFile> array = new ArrayList<FihFile>();
                        array.add(item);
                        new SetImageBitmapThread(getActivity(),array,false)
                                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                                        null);
                    }
                    break;
                case FileColumns.MEDIA_TYPE_VIDEO:
                    cacheBMP = mMyAP.getBitmapFromMemCache(item.mCustFileColumns.mPath,item.mModified,item.mSize);
                    if (cacheBMP != null)
                        icon.setImageBitmap(cacheBMP);
                    else if (getMyViewState() == 0) {
                        ArrayList<FihFile> array = new ArrayList<FihFile>();
                        array.add(item);
                        new SetImageBitmapThread(getActivity(),array,false)
                                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                                        null);
                    }
                    break;
                default:
                    // MIME type is the fallback when the media type is neither image nor video.
                    // Video and package thumbnails found this way are only built for local
                    // sources, while images are built for any source.
                    if (item.mCustFileColumns.mMIMEType.toLowerCase(Locale.US)
                            .startsWith("image/")) {
                        cacheBMP = mMyAP.getBitmapFromMemCache(item.mCustFileColumns.mPath,item.mModified,item.mSize);
                        if (cacheBMP != null)
                            icon.setImageBitmap(cacheBMP);
                        else if (getMyViewState() == 0) {
                            ArrayList<FihFile> array = new ArrayList<FihFile>();
                            array.add(item);
                            new SetImageBitmapThread(getActivity(),array,false)
                                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                                            null);
                        }
                    } else if (item.mCustFileColumns.mMIMEType.toLowerCase(
                            Locale.US).startsWith("video/")) {
                        cacheBMP = mMyAP.getBitmapFromMemCache(item.mCustFileColumns.mPath,item.mModified,item.mSize);
                        if (cacheBMP != null)
                            icon.setImageBitmap(cacheBMP);
                        else if (getMyViewState() == 0
                                && mDataSourceType == StorageType.TYPE_LOCAL) {
                            ArrayList<FihFile> array = new ArrayList<FihFile>();
                            array.add(item);
                            new SetImageBitmapThread(getActivity(),array,false)
                                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                                                    null);
                            }
                    } else if (item.mCustFileColumns.mMIMEType
                            .equalsIgnoreCase("application/vnd.android.package-archive")) {
                        cacheBMP = mMyAP.getBitmapFromMemCache(item.mCustFileColumns.mPath,item.mModified,item.mSize);
                        if (cacheBMP != null)
                            icon.setImageBitmap(cacheBMP);
                        else if (getMyViewState() == 0
                                && mDataSourceType == StorageType.TYPE_LOCAL) {
                            ArrayList<FihFile> array = new ArrayList<FihFile>();
                            array.add(item);
                            new SetImageBitmapThread(getActivity(),array,false)
                                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                                            null);
                        }
                    }
                    break;
                }
            }
            name.setText(item.mName);

            return view;
        }

        /**
         * Linear search by path that returns the row's database file id, or 0 when the path is not
         * in the list. getUrisFromPath skips any id of 0 or less.
         */
        public long getItemDBId(String path) {
            int count = getCount();
            for (int i = 0; i < count; i++) {
                FihFile fihFile = getItem(i);
                if(fihFile.mPath.equals(path)){
                    return fihFile.mCustFileColumns.mFileID;
                }
                
            }
            return 0;
        }

    }

    private String getParentStringWithFileSeperator(String in) {
        String result = "";
        if (TextUtils.isEmpty(in)) {
            return result;
        }

        if (in.indexOf(File.separator) != -1) {
            int last = in.lastIndexOf(File.separator);
            if (last == in.length()) {
                String copyIn = in.substring(0, last - 1);
                if (copyIn.indexOf(File.separator) == -1) {
                    result = copyIn;
                } else {
                    result = copyIn.substring(0, copyIn.lastIndexOf(File.separator));
                }
            } else {
                result = in.substring(0, last);
            }
        }

        return result;
    }

    /**
     * The receiver is in-process only, through LocalBroadcastManager. The action string must match
     * the one the spinner sender uses.
     */
    private void regDataSourceChangedReceiver() {
        IntentFilter intentfilter = new IntentFilter(
                "FILE_SELECT_SPINNER_ITEM_SELECTED_CHANGE");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mDataSourceMonitor, intentfilter);
    }

    private void unregDataSourceChangedReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                mDataSourceMonitor);
    }

    /**
     * Handles a data-source switch: blanks the list, picks the spinner item from the position
     * extra, adopts its type and root, and reloads. An out-of-range position or missing extras
     * fall back to the current spinner item.
     */
    private BroadcastReceiver mDataSourceMonitor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null) {
                MyLog.e(TAG, "FileSelectFragment has been destroyed when received DataSource Broadcast!!");
                return;
            }

            clearAdapter();

            Bundle bundle = intent.getExtras();
            SpinnerListItem item;
            if (bundle != null) {
                int curPos = bundle
                        .getInt("SPINNERLIST_CUR_POSITION");
                if (curPos >= 0 && curPos < FavoriteSelectList.getCount()) {
                    item = FavoriteSelectList.getSpinnerListItem(curPos);
                } else {
                    item = FavoriteSelectList.getCurrentSpinnerItem();
                }
            } else {
                item = FavoriteSelectList.getCurrentSpinnerItem();
            }

            mDataSourceType = item.type;
            mSdCardPath = item.root;
            // The path survives the switch only if it lies inside the new root, using the same
            // trailing-separator comparison as onActivityCreated.
            if (mCurrentPath == null || !(mCurrentPath + File.separator)
                    .startsWith(item.root + File.separator)) {
                mCurrentPath = item.root;
            }
            // Positions and selection belong to the old source, so they are reset. The reload
            // calls beginRefreshTask directly, without the visibility check that
            // FileListResetLoader applies.
            m_iIndex = 0;
            mIndexList.clear();
            if (mOptionMenuState == OptionMenuState.SELECTION) {
                setOptionMenuState(OptionMenuState.NORMAL);
                clearCheckedList();
            }
            setPath(mCurrentPath);
            beginRefreshTask();

        }
    };

    /**
     * Hides the spinner, wires the empty views and empties the adapter immediately, so the old
     * source's rows are not shown while the new one loads.
     */
    private void clearAdapter() {
        View rootView = getView();
        if (rootView != null) {
            LinearLayout empty_filelist = (LinearLayout) rootView
                    .findViewById(R.id.empty_filelist_select);
            rootView.findViewById(R.id.selectfile_no_sdcard);
            rootView.findViewById(R.id.selectfile_progress)
                    .setVisibility(View.GONE);
            ListView lstview = (ListView) rootView
                    .findViewById(R.id.selectfile_list_view);
            lstview.setEmptyView(empty_filelist);
            GridView gridView = (GridView) rootView
                    .findViewById(R.id.selectfile_grid_view);
            gridView.setEmptyView(empty_filelist);
        }

        FilesAdapter adapter = (FilesAdapter) getAdapter();
        adapter.setData(null);
        adapter.notifyDataSetChanged();
    }

    /**
     * Central navigation step. It sets the id path, sets the folder path (falling back to the
     * spinner root, or to external storage if that lookup throws), leaves selection mode and then
     * reloads if visible.
     */
    private void openDirectory(String path, String path_id) {
        MyLog.d(TAG, "Open DIR: [" + path + "]");
        SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();

        // Id rules: a null id means the cloud root "/0/", local sources always keep "/0/", and
        // cloud sources take the given id path.
        if (path_id == null) {
            mCurrentPath_ID = "/0" + File.separator;
        } else {
            if (mDataSourceType == StorageType.TYPE_LOCAL) {
                mCurrentPath_ID = "/0" + File.separator;
            } else if (mDataSourceType == StorageType.TYPE_CLOUD) {
                mCurrentPath_ID = path_id;
            }
        }

        if (path == null) {
            try {
                mCurrentPath = item.root;
            } catch (Exception e) {
                MyLog.custException(TAG, "",e);
                MyLog.e(TAG, "Get Spinner Root Failed!!");
                mCurrentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        } else {
            mCurrentPath = path;
        }

        setPath(mCurrentPath);

        if (mOptionMenuState == OptionMenuState.SELECTION) {
            setOptionMenuState(OptionMenuState.NORMAL);
            clearSelection();
        }
        FileListResetLoader();
    }

    
    /**
     * Lists one folder in the background and hands the result to endRefreshTask on the UI thread.
     * It reads mDataSourceType when it runs, not the item's type. The activity is held weakly so a
     * pending load does not keep it alive.
     */
    class LocalRefreshTask extends AsyncTask<String, Void, List<FihFile>> {

        private static final String TAG = "LocalRefreshTask";
        private SpinnerListItem mItem = null;
        private WeakReference<Activity> mRefActivity = null;

        public LocalRefreshTask(SpinnerListItem item,Activity activity) {
            mItem = item;
            mRefActivity = new WeakReference<Activity>(activity);
        }

        @Override
        protected void onPreExecute() {
            MyLog.d(TAG, "onPreExecute");
        }

        @Override
        protected List<FihFile> doInBackground(String... params) {
            // A missing spinner item, a null parameter or a folder that cannot be listed each
            // produce an empty list, which endRefreshTask shows as the empty view.
            if (mItem == null) {
                return new ArrayList<FihFile>();
            }

            List<FihFile> fihFiles = new ArrayList<FihFile>();

            if (params == null) {
                MyLog.e(TAG, "params == null");
                return fihFiles;
            }
            String currentPath = params[0];

            if (currentPath == null) {
                MyLog.e(TAG, "currentPath == null");
                return fihFiles;
            }
            MyLog.d(TAG, "currentPath = " + currentPath);

            fihFiles.clear();

            if (mDataSourceType == StorageType.TYPE_LOCAL) {

                FilenameFilter filter;
                filter = new FileShowFilter();
                File[] files = new File(currentPath).listFiles(filter);

                if (files == null) {
                    MyLog.e(TAG, "files == null");
                    return fihFiles;
                }

                // Convert to ArrayList of FihFile
                for (int i = 0; i < files.length; ++i) {
                    FihFile entry = new FihFile(files[i]);
                    fihFiles.add(entry);
                }

            } else if (mDataSourceType == StorageType.TYPE_CLOUD) {
                // params[0] is the folder id chosen by beginRefreshTask.
                List<FihFile> cloudFileList = getFileListFromCloudDB2(mRefActivity,mItem, params[0]);
                fihFiles.addAll(cloudFileList);
            } else {
                return fihFiles;
            }
            
            // Adds file-column data according to the fetch type. Media fetches pass a media-type
            // constant, and special fetches pass -1 with the requested MIME type. Extension
            // fetches skip this step.
            switch (mFetchType) {
            case FETCH_TYPE_IMAGE:
                mFileOperator.setFileArrayFileColumnsWithType(currentPath, fihFiles, FileColumns.MEDIA_TYPE_IMAGE,null);
                break;
            case FETCH_TYPE_VIDEO:
                mFileOperator.setFileArrayFileColumnsWithType(currentPath, fihFiles, FileColumns.MEDIA_TYPE_VIDEO,null);
                break;
            case FETCH_TYPE_AUDIO:
                mFileOperator.setFileArrayFileColumnsWithType(currentPath, fihFiles, FileColumns.MEDIA_TYPE_AUDIO,null);
                break;
            case FETCH_TYPE_SPECIAL:
                mFileOperator.setFileArrayFileColumnsWithType(currentPath, fihFiles, -1 ,mFetchMimeType);
                break;
            case FETCH_TYPE_EXTNAME:
                break;
            default:
                mFileOperator.setFileArrayFileColumns(currentPath, fihFiles);
                break;
            }
            
            return fihFiles;
        }


        @Override
        protected void onPostExecute(List<FihFile> result) {
            MyLog.d(TAG, "onPreExecute");
            FavoriteSelectFragment.this.endRefreshTask(result);
        }

    }

    /**
     * Hides hidden entries. In extension mode, folders always pass so the user can still navigate,
     * while files must end in "." + mFetchExtName. The match is case-sensitive, so "a.SRT" fails
     * when the extension is "srt".
     */
    private class FileShowFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String filename) {
            boolean accepted = false;
            File file = new File(dir.getAbsolutePath() + File.separator
                    + filename);
            if (mFetchType == FETCH_TYPE.FETCH_TYPE_EXTNAME) {
                if (file != null
                        && !file.isHidden()
                        && (!file.isFile() || filename.endsWith("."
                                + mFetchExtName))) {
                    accepted = true;
                }
            } else {
                if (file != null && !file.isHidden()) {
                    accepted = true;
                }
            }

            return accepted;
        }

    }

    /**
     * Resets the static navigation state so the next fragment instance starts from its source's
     * root.
     */
    private void destroyParameters() {
        mCurrentPath = null;
        mCurrentPath_ID = null;
    }

    /**
     * Only a successful listing response, status 0, triggers a reload, and only while visible
     * through the handler. Other responses, and a detached fragment, are ignored.
     */
    public void handleCloudAgentResponese(CloudAgentResponseType resType,
            int iStatus) {
        Activity activity = getActivity();
        if (activity == null)
            return;

        switch (resType) {
        case RES_TYPE_LISTFILES:
            if ( iStatus == 0 ) {
                mUpdateFileListHandler
                        .sendEmptyMessage(FavoriteSelectFragment.FILELIST_MSG_UPDATE);
            }
            break;

        default:
            break;

        }

    }

    /**
     * Set in selectFiles for cloud favorite lookups. LocalRefreshTask has its own field with the
     * same name that hides this one inside the task.
     */
    private WeakReference<Activity> mRefActivity = null;
    
    private List<FihFile> getFilesFromDataBase(
            WeakReference<Activity> refActivity, StorageType type, String appid,
            String path) {
        List<FihFile> files = new ArrayList<FihFile>();
        if (TextUtils.isEmpty(path)) {
            return files;
        }

        Uri uri = null;
        String pathColumn = "";
        String nameColumn = "";
        String formatColumn = "";
        String mimeTypeColumn = "";

        switch (type) {
        case TYPE_LOCAL:
            uri = MediaStore.Files.getContentUri("external");
            pathColumn = MediaStore.Files.FileColumns.DATA;
            nameColumn = MediaStore.Files.FileColumns.DISPLAY_NAME;
            mimeTypeColumn = MediaStore.Files.FileColumns.MIME_TYPE;
            formatColumn = Utils.getFilesFileFormatColumn();
            break;
        case TYPE_CLOUD:
            break;

        default:
            break;
        }

        if (uri == null)
            return files;

        String[] projs = { pathColumn, nameColumn, mimeTypeColumn, formatColumn };
        String where = "";
        if (mFetchType == FETCH_TYPE.FETCH_TYPE_SUBTITLE ) {
            where = "(" + pathColumn + Utils.getDBStringWithLikeBefore(".smi")
                    + " OR " + pathColumn + Utils.getDBStringWithLikeBefore(".sub")
                    + " OR " + pathColumn + Utils.getDBStringWithLikeBefore(".srt")
                    + ") AND " + pathColumn + Utils.getDBStringWithLikeNoSeparator(path);
        } else {
            where = pathColumn + Utils.getDBStringWithLikeBefore("." + mFetchExtName) + " AND "
                    + pathColumn + Utils.getDBStringWithLikeNoSeparator(path);
        }

        if (refActivity == null)
            return files;

        Activity activity = refActivity.get();
        if (activity == null)
            return files;

        Cursor cursor = activity.getContentResolver().query(uri, projs, where,
                null, null);
        List<String> fileList = new ArrayList<String>();
        List<String> folderList = new ArrayList<String>();

        if (cursor == null)
            return files;

        if (!cursor.moveToFirst()) {
            cursor.close();
            return files;
        }

        while (!cursor.isAfterLast()) {
            String filePath = cursor.getString(cursor.getColumnIndex(pathColumn));
            int fileType = cursor.getInt(cursor.getColumnIndex(formatColumn));
            if (TextUtils.isEmpty(filePath)) {
                cursor.moveToNext();
                continue;
            }

            File file = new File(filePath);
            if (!file.getParent().equals(path)) {
                // 不在同一个目录
                String end;
                if (path.endsWith(File.separator)) {
                    end = filePath.substring(path.length());
                } else {
                    end = filePath.substring(path.length() + 1);
                }

                String folderPath;
                if (path.endsWith(File.separator)) {
                    folderPath = path
                            + end.substring(0,
                                    end.indexOf(File.separator));
                } else {
                    folderPath = path + File.separator
                            + end.substring(0, end.indexOf(File.separator));
                }

                if (!folderList.contains(folderPath)) {
                    folderList.add(folderPath);

                    FolderInfo info = new FolderInfo();
                    File temp = new File(folderPath);
                    info.name = temp.getName();
                    info.strFullPathName = folderPath;
                    info.type = FolderInfo.CloudFileType.Foler_Type;
                    files.add(new FihFile(info));
                }

            } else {
                // 在同一个目录
                boolean isFolder = false;
                switch (type) {
                case TYPE_LOCAL:
                    if (fileType == MtpConstants.FORMAT_ASSOCIATION) {
                        isFolder = true;
                    }
                    break;
                case TYPE_CLOUD:
                    break;

                default:
                    break;
                }

                FolderInfo info = new FolderInfo();
                if (isFolder) {
                    if (folderList.contains(filePath)) {
                        cursor.moveToNext();
                        continue;
                    }
                    folderList.add(filePath);

                    String name = cursor.getString(cursor
                            .getColumnIndex(nameColumn));
                    String mimeType = cursor.getString(cursor
                            .getColumnIndex(mimeTypeColumn));
                    info.strFullPathName = filePath;
                    info.name = name;
                    info.mimetype = mimeType;
                    info.type = FolderInfo.CloudFileType.Foler_Type;
                } else {
                    if (fileList.contains(filePath)) {
                        cursor.moveToNext();
                        continue;
                    }
                    fileList.add(filePath);

                    String name = cursor.getString(cursor
                            .getColumnIndex(nameColumn));
                    String mimeType = cursor.getString(cursor
                            .getColumnIndex(mimeTypeColumn));
                    info.strFullPathName = filePath;
                    info.name = name;
                    info.mimetype = mimeType;
                    info.type = FolderInfo.CloudFileType.File_Type;
                }
                if (type == StorageType.TYPE_LOCAL) {
                    File temp = new File(info.strFullPathName);
                    info.name = temp.getName();
                }
                files.add(new FihFile(info));
            }
            cursor.moveToNext();
        }

        cursor.close();

        return files;
    }

    /**
     * Lists the children of one cloud folder from the account's file table. A null or non-numeric
     * id falls back to 0, the root, and a negative id returns an empty list. Example: "12" queries
     * rows whose parent column equals "12".
     */
    private List<FihFile> getFileListFromCloudDB2(
            WeakReference<Activity> refActivity, SpinnerListItem item,
            String path) {
        Log.d("CloudFileLoader" ,"call getFileListFromCloudDB2() to load data!");
        if (path == null) {
            Log.w("CloudFileLoader","getFileListFromCloudDB2() path is null, reset to 0");
            path = "0";
        }

        long pathId;
        try { 
            pathId = Integer.parseInt(path); 
        } catch(NumberFormatException e) { 
            Log.e("CloudFileLoader","AndroidRuntime Exception: NumberFormatException!!!!!!!");
            Log.e("CloudFileLoader","getFileListFromCloudDB2 " + e.getStackTrace().toString());
            pathId = 0;
        }
    
        CloudAccountInfo accountInfo = item.cloudAccountInfo;
        Uri uri = accountInfo.getFileUri();
        List<FihFile> files = new ArrayList<FihFile>();
        long parentId = pathId;
        
        Activity debugActivity = refActivity == null ? null : refActivity.get();
        if(debugActivity != null && ((FileManagerApp) debugActivity.getApplicationContext()).DEBUG)
            Log.d("CloudFileLoader","getFileListFromCloudDB2()->parentId= " + parentId);
    
        if (refActivity == null)
            return files;
    
        Activity activity = refActivity.get();
        if (activity == null)
            return files;
    
        if (parentId < 0)
            return files;
    
        Cursor cursor = activity.getContentResolver().query(
                uri,
                CloudStorageColumnInfo.CloudFile_Projection,
                MediaStore.Files.FileColumns.PARENT + " = ?",
                new String[] { Long.toString(parentId) }, null);
    
        if (cursor == null)
            return files;
  
        Log.w("CloudFileLoader","count= " + cursor.getCount());
        if (!cursor.moveToFirst()) {
            cursor.close();
            return files;
        }
    
        while (!cursor.isAfterLast()) {
            FolderInfo info = new FolderInfo();
            info.strFullPathName = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
            info.name = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
            int format = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.FORMAT));
    
            // Rows without a display name are skipped entirely.
            if (info.name == null)  {
                cursor.moveToNext();
                continue;
            }
            
            info.strAppID = item.appid;
            info.size = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE));
            String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
    
            if (mimeType == null) {
                info.mimetype = "*/*";
            } else {
                info.mimetype = mimeType;
            }
    
            info.recordid = (int) cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
            info.pid = (int) cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.PARENT));
            info.strLastModifyTime = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED));
    
            // An association-format row whose MIME type is "folder/disk" counts as a disk, any
            // other association row as a folder, and everything else as a file.
            if (format == MtpConstants.FORMAT_ASSOCIATION && "folder/disk".equals(mimeType))
                info.type = FolderInfo.CloudFileType.Disk_Type;
            else if (format == MtpConstants.FORMAT_ASSOCIATION)
                info.type = FolderInfo.CloudFileType.Foler_Type;
            else
                info.type = FolderInfo.CloudFileType.File_Type;
            
            FihFile fihFile =  new FihFile(info);
            // Media type and MIME type are copied onto the FihFile because getListView chooses
            // thumbnails from these fields.
            fihFile.mCustFileColumns.mMediaType = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
            fihFile.mCustFileColumns.mMIMEType = info.mimetype;
            
            files.add(fihFile);
            cursor.moveToNext();
        }
        
        cursor.close();
    
        return files;
    }
    
    /**
     * Confirms adding when some selected items are already favorites. The message always names the
     * first item in favoriteList and, for more than one, also gives the count. OK adds the whole
     * list and finishes with RESULT_OK, while cancel leaves the activity open.
     */
    private void showAddFavoriteTip(final Intent data, final SpinnerListItem item, final ArrayList<FihFile> favoriteList, int number) {
        Context ctx;

        // API level 21 and above uses the app's own theme, and older devices use the platform's
        // light default theme.
        if(CDAUtils.getAndroidSDKVerdion()>=21){
            ctx = new ContextThemeWrapper(getActivity(),
                    R.style.InLifeTheme);
        }else{
            ctx = new ContextThemeWrapper(getActivity(),
                    android.R.style.Theme_DeviceDefault_Light);
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setTitle(R.string.fih_file_browser_popmenu_add_to_myfavorite);
        String message = "";
        if (FavoriteSelectFragment.FAVORITE_SELECT_ADD_EXISTS_ONE == number) {
            message = getResources()
                    .getString(
                            R.string.fih_favorite_select_add_tip_exists_one,
                            favoriteList.get(0).mName);
        } else if (FavoriteSelectFragment.FAVORITE_SELECT_ADD_EXISTS_ONE < number) {
            message = getResources()
                    .getString(
                            R.string.fih_favorite_select_add_tip_exists_more,
                            favoriteList.get(0).mName, number);
        }
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FavoriteDBUtil.MyFavorite.addToFavorite(getActivity(), item, favoriteList);
                        getActivity().setResult(Activity.RESULT_OK, data);
                        getActivity().finish();
                    }
                });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        builder.show();
    }
    
}
