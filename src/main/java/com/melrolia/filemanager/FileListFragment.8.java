package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.melrolia.cloudagent.CloudAgentManager;
import com.melrolia.cloudagent.CloudAgentResponseType;
import com.melrolia.cloudagent.service.ICloudService;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2v.CloudAgentUtils;
import com.melrolia.cloudagent2v.CloudStorageColumnInfo;
import com.melrolia.cloudclient.FolderInfo;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.FileSortHelper;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.lanclient.LanDeviceUtil;
import com.melrolia.log.MyLog;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FileListFragment extends ListGridSwitchFragment {
    private static String            mCurrentPath             = null;
    private static String            mCurrentPath_ID          = null;

    private StorageType              mDataSourceType;

    private OptionMenuState          mOptionMenuState;

    private int                      mNewFilePosition;
    private String                   mNewFileName;

    private ProgressDialog           mFileLoaderPrgDialog;

    private boolean                  m_bFilesLoading          = false;

    private CopyState                mCopyState;

    private static boolean           m_bShowHiden             = false;

    private Activity                 mActivity;

    static private FileSortHelper    mFileSortHelper;

    private ArrayList<String>        mCheckItemPathList;

    private int m_iIndex = 0;
    private int mFileListCloudCount = 0; // file count of the current cloud folder

    private boolean                  isOpeningCloudFile       = false;

    @SuppressLint("HandlerLeak")
    private Handler mUpdateFileListHandler;

    @SuppressLint("HandlerLeak")
    private Handler mSkyDriveCommonHandler;
    
    public void updateCloudThumbnail(String path, Bitmap bmp) {
        if (path != null) {
            // Thumbnails for Baidu, SugarSync briefcase and LAN disk paths are applied only while
            // a cloud source is shown. For local sources they are dropped.
            if (!path.startsWith(CloudAgentManager.gBaiduRootPath)
                    || mDataSourceType == StorageType.TYPE_CLOUD) {
                if (!path.startsWith("/SugarSync/magicBriefcase")
                        || mDataSourceType == StorageType.TYPE_CLOUD) {
                    if (!path.startsWith(LanDeviceUtil.LAN_DISK_ROOT_PATH)
                            || mDataSourceType == StorageType.TYPE_CLOUD) {
                        updateThumbnail(path, bmp);
                    }
                }
            }
        }
    }

    private enum OptionMenuState {
        NORMAL, SELECTION, PASTE_COPY, PASTE_CUT, PASTE_UPLOAD, PASTE_DOWNLOAD, DISK
    }

    public void onFilesPageSelected() {
        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            // Local storage has no cloud ids, so the id path is always reset to the root form
            // "/0/".
            mCurrentPath_ID = "/0" + File.separator;
        }
        beginRefreshTask(); // Trigger files adapter refresh
    }

    private void openDirectory(String path, String path_id) {
        MyLog.d("FileListFragment", "Open DIR: [" + path + "]");
        
        SpinnerListItem item = SpinnerList.getCurrentSpinnerItem(); // spinner root
                                                                    // item
                                                                    // now

        if (path_id == null) {
            mCurrentPath_ID = "/0" + File.separator;
        } else {
            if (mDataSourceType == StorageType.TYPE_LOCAL) {
                mCurrentPath_ID = "/0" + File.separator;
            }
            else if (mDataSourceType == StorageType.TYPE_CLOUD) {
                mCurrentPath_ID = path_id;
            }
        }

        // A null path opens the root of the current spinner item. If that lookup throws, the
        // external storage directory is used instead.
        if (path == null) {
            try {
                mCurrentPath = item.root;
            } catch (Exception e) {
                MyLog.custException("FileListFragment","",e);
                MyLog.e("FileListFragment", "Get Spinner Root Failed!!");
                mCurrentPath = Environment.getExternalStorageDirectory()
                        .getAbsolutePath();
            }
        } else {
            mCurrentPath = path;
        }
        setPath(mCurrentPath);

        // Selections do not carry over into another directory.
        if (mOptionMenuState == OptionMenuState.SELECTION) {
            setOptionMenuState(OptionMenuState.NORMAL);
            clearSelection();
        }

        if (mDataSourceType == StorageType.TYPE_CLOUD) {
            if (((FileManagerApp) mActivity.getApplicationContext()).DEBUG) {
                Log.d("CloudListDebug", "openDirectory()->mCurrentPath_ID= " + mCurrentPath_ID);
            }
            
            // Cloud paths carry a numeric folder id; the id of the folder just opened is parsed
            // here so that the service can be asked to refresh that folder's listing. Parsing
            // fails with an exception if the id part is not numeric.
            final int idRefreshPath = Integer.parseInt(CloudAgentUtils.getIdFromPath(mCurrentPath_ID));
            
            if (((FileManagerApp) mActivity.getApplicationContext()).DEBUG) {
                Log.d("CloudListDebug", "openDirectory()->listfile id= " + idRefreshPath);
            }
            
            final FileManager activity = (FileManager) getActivity();
            // The list request runs through the activity's cloud executor, so the network call
            // stays off the UI thread. The local listing below still loads at once from the
            // provider cache.
            Runnable listFileRunnable = new Runnable() {
                public void run() {
                    try {
                        new CloudServiceProxy(activity.getApplicationContext()).reqListFile(item.appid, idRefreshPath, false);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            };
            activity.executeCloudOP(listFileRunnable);
        }

        // The reload only happens while the fragment is visible.
        FileListResetLoader();
    }

    /**
     * The separator is added to both sides so that a root of "/storage/sd" does not match
     * "/storage/sdcard". The path equal to the root itself still matches.
     */
    private boolean isPathInStorage(String path, StorageType st, String root) {
        if (TextUtils.isEmpty(path))
            return false;

        String base = path + File.separator;
        String dest = root + File.separator;

        return base.startsWith(dest) ;
    }

    private void selectPath(int tag, int opid) {
        Intent intent = new Intent("com.melrolia.filemanager.DOWNLOAD_LOCATION");
        intent.putExtra("FETCH_FOLDER_FROM", getActivity().getPackageName());
        intent.putExtra("FETCH_FOLDER_TYPE", tag);
        intent.putExtra("FRAGMENT_FILE_OPERATION_TYPE_KEY", opid);
        intent.putExtra("MSG_CLOUD_DISK_COPY", ((FileManager) getActivity()).getCloudReadOnly());

        intent.putExtra("SPINNER_CURRENT_ITEM_ISREMOVABLE", SpinnerList.getCurrentSpinnerItem().isRemovable);
        intent.putExtra("IS_FROM_FILEMANAGER", true);

        intent.putExtra("SPINNERITEM_ROOT", SpinnerList.getCurrentSpinnerItem().root);
        // The result comes back with request code 2. The extras tell the picker which operation
        // and storage root the choice is for.
        startActivityForResult(intent, 2);
    }

    private void beginRefreshTask() {
        MyLog.e("FileListFragment", "-------------->beginRefreshTask");
        // While a file operation holds the file system, no delayed loading dialog is scheduled.
        // The operation shows its own progress.
        if (!FileOperator.getFileSystemBusyFlg()) {
            showLoaderProgressDialogThread();
        }
        String param;

        if (mDataSourceType == StorageType.TYPE_CLOUD) {
            param = CloudAgentUtils.getIdFromPath(mCurrentPath_ID);
            // A missing id falls back to "0", the cloud root, so the task always gets a parent id
            // to query.
            if(param==null)  param = "0";
        } else {
            param = mCurrentPath;
        }
        // The serial executor runs one refresh after another in order. A slow listing cannot
        // finish after a newer one and overwrite it with stale data.
        new LocalRefreshTask(SpinnerList.getCurrentSpinnerItem(), getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, param);
    }
    
    private void endRefreshTask(List<FihFile> data, SpinnerListItem item) {
        dismissLoaderProgressDialog();

        // set emptyview to listview
        View localView = getView();

        if (localView != null) {
            LinearLayout emptyFile = (LinearLayout) localView.findViewById(R.id.empty_filelist);
            TextView empty = (TextView) localView.findViewById(R.id.no_sdcard);
            if (null != getActivity()) {
                // When the cloud is read-only and the view is at the cloud root, the rows are
                // disks, not files. The empty text and the menu state both switch to a "no disk"
                // mode.
                if (((FileManager) getActivity()).getCloudReadOnly() && mCurrentPath.equals(SpinnerListItem.DEFAULT_CLOUD_ROOT)) {
                    empty.setText(R.string.fih_cloudagent_elastos_no_disk);
                } else if (((FileManager) getActivity()).getCloudReadOnly()
                        && !mCurrentPath.equals(SpinnerListItem.DEFAULT_CLOUD_ROOT)) {// elastos
                                                                                      // empty
                                                                                      // folder
                    empty.setText(R.string.no_sdcard);
                }
            }
            localView.findViewById(R.id.progress).setVisibility(View.GONE);

            ListView list = (ListView) localView.findViewById(R.id.list_view);
            list.setEmptyView(emptyFile);

            GridView grid = (GridView) localView.findViewById(R.id.grid_view);
            grid.setEmptyView(emptyFile);
        }

        if (getActivity() != null) {
            if (((FileManager) getActivity()).getCloudReadOnly()
                    && mCurrentPath.equals(SpinnerListItem.DEFAULT_CLOUD_ROOT)) {
                // Disk rows offer no file actions, so the context menus are removed here and
                // registered again once the view leaves the root.
                setOptionMenuState(OptionMenuState.DISK);
                unregisterForContextMenu(mListView);
                unregisterForContextMenu(mGridView);
            } else {
                if (mOptionMenuState == OptionMenuState.DISK) {
                    setOptionMenuState(OptionMenuState.NORMAL);
                }
                registerForContextMenu(mListView);
                registerForContextMenu(mGridView);
            }
        }

        FilesAdapter adapter = (FilesAdapter) getAdapter();
        if (adapter != null) {
            adapter.setData(data);
            sortCurrentList(mFileSortHelper);
            adapter.notifyDataSetChanged();

            // Checked items are keyed by full path for local storage and by record id for cloud
            // storage. retainAll drops checks for entries that no longer exist, and it keeps the
            // two key kinds from mixing.
            ArrayList<String> mCheckItemPath = new ArrayList<String>();
            // update mCheckItemPathList to remove the path which has been delete when list changed(path list has been updated)
            if (item.type == StorageType.TYPE_LOCAL) {
                for (FihFile file : data) {
                    mCheckItemPath.add(file.mPath);
                }
            }
            else {
                for (FihFile file : data) {
                    mCheckItemPath.add(Long.toString(file.mID));
                }
            }
                mCheckItemPathList.retainAll(mCheckItemPath); // update
                                                          // mCheckItemPathList
                                                          // according
                                                          // to mCheckItemPath
            
            if (mNewFileName != null) {
                // If several entries have the same name, the last match wins. mNewFilePosition
                // stays -1 when nothing matches, and the list then keeps the previous index.
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (mNewFileName.equals(adapter.getItem(i).mName))
                        mNewFilePosition = i;
                }
            }
            // A newly created entry is scrolled to once. The name and position are reset
            // afterwards, so later refreshes go back to the position the user last scrolled to.
            if (mNewFilePosition != -1) {
                setPosition(mNewFilePosition);
                m_iIndex = mNewFilePosition;
                mNewFileName = null;
                mNewFilePosition = -1;
            } else {
                setPosition(m_iIndex);
            }
        }

        if (getActivity() != null) {
            ((FileManager) getActivity()).dismissLoaderWaitDlg();
            getActivity().invalidateOptionsMenu();
        }

        onItemSelectedChange();
    }
    
    /**
     * Loads the children of the given cloud folder id from the cloud content provider.
     */
    private List<FihFile> getFileListFromCloudDB2(WeakReference<Activity> refActivity, SpinnerListItem selectItem, String path) {
        Log.d("CloudListDebug", "call getFileListFromCloudDB2() to load data!");
        
        if (path == null) {
            Log.w("CloudListDebug", "getFileListFromCloudDB2() path is null, reset to 0");
            path = "0";
        }

        long pathId = 0;
        try {
            // The folder id is parsed as an int, so ids above Integer.MAX_VALUE fall back to the
            // root id 0.
            pathId = Integer.parseInt(path);
        } catch (NumberFormatException e) {
            Log.e("CloudListDebug", "AndroidRuntime Exception: NumberFormatException!!!!!!!");
            Log.e("CloudListDebug", "getFileListFromCloudDB2 " + e.getStackTrace().toString());
            pathId = 0;
        }
        
        CloudAccountInfo cloudAccountInfo = selectItem.cloudAccountInfo;
        Uri fileUri = cloudAccountInfo.getFileUri();
        List<FihFile> infoList = new ArrayList<FihFile>();
        long parentid = pathId;// parent folder id

        if (((FileManagerApp) mActivity.getApplicationContext()).DEBUG) {
            Log.d("CloudListDebug", "getFileListFromCloudDB2()->" + "parentId= " + parentid);
        }
        
        if (refActivity!=null) {
            Activity activity = refActivity.get();
            if (activity!=null) {
                // A negative parent id runs no query, and the result is an empty list.
                if (parentid >= 0) {
                    Cursor cursor = activity.getContentResolver().query(
                            fileUri,
                            CloudStorageColumnInfo.CloudFile_Projection,
                            "parent = ?",
                            new String[] {
                                    Long.toString(parentid)
                            }, null);
                    if (cursor != null) {
                        Log.w("CloudListDebug", "count= " + cursor.getCount());
                        // Rows with a null display name are skipped, but the cursor still advances
                        // past them so the loop ends.
                        if (cursor.moveToFirst()) {
                            while (!cursor.isAfterLast()) {
                                FolderInfo folderinfo = new FolderInfo();
                                folderinfo.strFullPathName = cursor.getString(cursor.getColumnIndex("_data"));
                                folderinfo.name = cursor.getString(cursor.getColumnIndex("_display_name"));
                                int format = cursor.getInt(cursor.getColumnIndex("format"));
                                if (folderinfo.name != null) {
                                    folderinfo.strAppID = selectItem.appid;
                                    // Size, record id and parent id are cut down to int. Files of
                                    // 2 GiB or more come out with a wrong size.
                                    folderinfo.size = (int) cursor.getLong(cursor.getColumnIndex("_size"));
                                    String mimetype = cursor.getString(cursor.getColumnIndex("mime_type"));
                                    if (mimetype == null) {
                                        folderinfo.mimetype = "*/*";
                                    } else {
                                        folderinfo.mimetype = mimetype;
                                    }
                                    folderinfo.recordid = (int) cursor.getLong(cursor.getColumnIndex("_id"));
                                    folderinfo.pid = (int) cursor.getLong(cursor.getColumnIndex("parent"));
                                    folderinfo.strLastModifyTime = cursor.getString(cursor.getColumnIndex("date_modified"));

                                    // 12289 is the folder format code
                                    if (format == 12289 && "folder/disk".equals(mimetype)) {
                                        folderinfo.type = FolderInfo.CloudFileType.Disk_Type;
                                    }
                                    else if (format == 12289) {
                                        folderinfo.type = FolderInfo.CloudFileType.Foler_Type;
                                    }
                                    else {
                                        folderinfo.type = FolderInfo.CloudFileType.File_Type;
                                    }
                                    
                                    FihFile fihFile = new FihFile(folderinfo);
                                    fihFile.mCustFileColumns.mMediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
                                    fihFile.mCustFileColumns.mMIMEType = folderinfo.mimetype;
                                    
                                    infoList.add(fihFile);
                                }
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }
                }
                // The count covers only the rows that were kept. It is reset only when the
                // activity is still alive.
                mFileListCloudCount = infoList.size();
            }
        }
        return infoList;
    }

    /**
     * This looks up the on-disk spelling of a path whose letter case may differ, for example
     * "/sdcard/dcim" becomes "/sdcard/DCIM". It returns null when the path is null or when no
     * entry matches.
     */
    private String getActualPathFromPath(String path) {
        String out = null;

        if (path == null)
            return out;

        File file = new File(path);
        final String fName = file.getName();
        FilenameFilter filter = new FilenameFilter() {

            public boolean accept(File dir, String filename) {
                return filename != null
                        && filename.equalsIgnoreCase(fName);
            }
        };

        // getParentFile returns null for a path with no parent, such as a bare file name.
        File[] files = file.getParentFile().listFiles(filter);
        if (files != null) {
            for (File f : files) {
                if (f.getAbsolutePath().equalsIgnoreCase(path)) {
                    out = f.getAbsolutePath();
                    break;
                }
            }
        }

        return out;
    }

    private void FileListResetLoader() {
        if (isVisible()) {
            beginRefreshTask();
        }
    }

    private void initLoaderProgressDialog() {
        mFileLoaderPrgDialog = new ProgressDialog(mActivity);
        mFileLoaderPrgDialog.setMessage(mActivity.getString(R.string.fih_file_browser_waiting_txt));
        mFileLoaderPrgDialog.setCanceledOnTouchOutside(false);

        mFileLoaderPrgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Cancel only dismisses the dialog while a cloud file is being opened. In every other
            // case, cancelling leaves the dialog state as it is.
            public void onCancel(DialogInterface dialog) {
                if (isOpeningCloudFile) {
                    isOpeningCloudFile = false;
                    mFileLoaderPrgDialog.dismiss();
                }
            }
        });
    }

    private void showLoaderProgressDialog() {
        // Both checks are needed: the delayed message can arrive after loading has ended, and the
        // dialog may not have been created yet.
        if (m_bFilesLoading && mFileLoaderPrgDialog != null) {
            mFileLoaderPrgDialog.show();
        }
    }

    /**
     * This shows the dialog without checking m_bFilesLoading, for operations such as cloud delete
     * that do not set that flag.
     */
    private void forceShowLoaderProgressDialog() {
        if (mFileLoaderPrgDialog != null) {
            mFileLoaderPrgDialog.show();
        }
    }

    /**
     * The dialog only appears if loading still runs one second later, which avoids a flash on fast
     * listings. showLoaderProgressDialog checks m_bFilesLoading, and dismissLoaderProgressDialog
     * clears it first.
     */
    private void showLoaderProgressDialogThread() {
        m_bFilesLoading = true;
        mUpdateFileListHandler.sendEmptyMessageDelayed(2, 1000L);
    }

    private void dismissLoaderProgressDialog() {
        m_bFilesLoading = false;
        Utils.DismissMyDialog(mFileLoaderPrgDialog);
    }

    private String getIllegalString() {
        // The internal card forbids only "/" in names. Other storage also forbids the FAT reserved
        // characters.
        return Utils.isCurrentInteralSdCard() ? "/" : "/ \\ : * ? \" < > |";
    }

    @Override
    public void indexChanged(int pos) {
        m_iIndex = (int) pos;
    }

    private void doCloudDelete(ArrayList<String> delList) {
        if (delList == null || delList.isEmpty()) {
            return;
        }
        forceShowLoaderProgressDialog();

        // Every entry must be a numeric cloud record id, or Long.parseLong throws before anything
        // is sent.
        final long[] ids = new long[delList.size()];
        for (int i = 0; i < delList.size(); i++) {
            ids[i] = Long.parseLong(delList.get(i));
        }

        // The delete request runs on its own thread because the service call may block.
        // getActivity is read on that thread and may be null if the fragment has been detached.
        new Thread() {
            public void run() {
                try {
                    new CloudServiceProxy(FileListFragment.this.getActivity().getApplicationContext())
                            .reqDeleteFile(SpinnerList.getCurrentSpinnerItem().appid, ids);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void doShowHide() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean hiden = prefs.getBoolean("pref_show_hide", false);

        // The hidden-file preference is flipped in storage and in the static field together, and
        // the list is then reloaded to apply it.
        prefs.edit().putBoolean("pref_show_hide", !hiden).commit();
        m_bShowHiden = !hiden;
        FileListResetLoader();
    }
    
    public void doCancel() {
        clearSelection();
        setOptionMenuState(OptionMenuState.NORMAL);
        mCopyState = CopyState.NORMAL;
        notifyAdapterChange();
        onItemSelectedChange();
    }
    
    private void switchFileManagerDebugStatus(String searchText) {
        Activity activity = getActivity();
        if (activity == null)
            return;

        // Only this exact text toggles the debug log flag. The new value is stored, so it lasts
        // across restarts.
        if (!TextUtils.isEmpty(searchText) && searchText.equals("*#*#FiLeMaNaGeR_DeBuG_SwItCh#*#*")) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            if (sharedPrefs != null) {
                boolean debugStatus =  sharedPrefs.getBoolean("FILEMANAGER_DEBUG_STAUTS", false);
                debugStatus = !debugStatus;

                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("FILEMANAGER_DEBUG_STAUTS", debugStatus);
                editor.commit();

                MyLog.setDebugLogStatus(debugStatus);
            }
        }
    }

    public void handleCloudAgentResponese(CloudAgentResponseType type, int result) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        boolean refreshFileList = false;
        switch (type) {
            case RES_TYPE_CREATEFOLDER: {
                mUpdateFileListHandler.sendEmptyMessage(4101);
                if (result == 0 && refreshFileList) {
                    try {
                        ICloudService service = null;
                        service.reqFileList(SpinnerList.getCurrentSpinnerItem().appid, mCurrentPath);
                    } catch (RemoteException e) {
                        MyLog.custException("FileListFragment","",e);
                    }
                }
                break;
            }
            
            case RES_TYPE_LISTFILES: {
                // listFiles callback, need to refresh the UI
                mUpdateFileListHandler.sendEmptyMessage(1);
                break;
            }
            case RES_TYPE_UPLOADED: {
                if (refreshFileList) {
                    try {
                        ICloudService service = null;
                        service.reqFileList(SpinnerList.getCurrentSpinnerItem().appid, mCurrentPath);
                    } catch (RemoteException e) {
                        MyLog.custException("FileListFragment","",e);
                    }
                }
                break;
            }
            
            case RES_TYPE_DOWNLOADED: {
                mUpdateFileListHandler.sendEmptyMessage(1);
                break;
            }
            
            case RES_TYPE_DELETE: {
                mUpdateFileListHandler.sendEmptyMessage(4097);
                break;
            }
            
            case RES_TYPE_RENAME: {
                // After a rename the callback is registered again before the folder is listed, so
                // the listing result reaches this fragment.
                mUpdateFileListHandler.sendEmptyMessage(1);
                mSkyDriveCommonHandler.sendEmptyMessage(8706);
                final int idRefreshPath = Integer.parseInt(CloudAgentUtils.getIdFromPath(mCurrentPath_ID));
                final FileManager fileManager = (FileManager) getActivity();
                Runnable listFileRunnable = new Runnable() {
                    public void run() {
                        try {
                            new CloudServiceProxy(fileManager.getApplicationContext())
                                    .registerCallback(SpinnerList.getCurrentSpinnerItem().appid, 
                                                      ((FileManagerApp) fileManager.getApplication()).getCloudAgent2().mCloudCallback);
                            new CloudServiceProxy(fileManager.getApplicationContext()).reqListFile(SpinnerList.getCurrentSpinnerItem().appid, idRefreshPath, false);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                };
                fileManager.executeCloudOP(listFileRunnable);
                break;
            }
            
            case RES_TYPE_MOVEFILE: {
                // A move replies with a status message that depends on the result and reloads the
                // local view whether it succeeded or failed.
                dismissLoaderProgressDialog();
                if (result == 0) {
                    mUpdateFileListHandler.sendEmptyMessage(8708);
                } else {
                    mUpdateFileListHandler.sendEmptyMessage(8707);
                }
                FileListResetLoader();
                break;
            }
                
            case NEW_RES_TYPE_CREATEFOLDER: {
                mUpdateFileListHandler.sendEmptyMessage(4101);
                break;
            }
                
            case NEW_RES_TYPE_LISTFILES: {
                if (((FileManagerApp) mActivity.getApplicationContext()).DEBUG) {
                    Log.d("CloudListDebug", "handleCloudAgentResponese NEW_RES_TYPE_LISTFILES");
                }
                // A failed listing sends an extra message, but the refresh message is still sent
                // so the view shows the cached rows.
                if (result != 0) {
                    mUpdateFileListHandler.sendEmptyMessage(9);
                }
                mUpdateFileListHandler.sendEmptyMessage(1);
                break;
            }
            default: {
                break;
            }
        } // end switch
    }

}
