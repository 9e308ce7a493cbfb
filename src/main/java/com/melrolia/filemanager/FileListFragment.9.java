package com.melrolia.filemanager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2v.CloudStorageColumnInfo;
import com.melrolia.cloudclient.CloudStoreInfo;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.contentobserver.MediaContentObserver;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SelectPathSpinnerList;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.AppInfo;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.lanclient.LanDeviceUtil;
import com.melrolia.log.MyLog;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Fragment for displaying the file list
 */
public class FileListFragment extends ListGridSwitchFragment {

    private int m_iIndex;

    private ArrayList<Integer> mIndexList;

    private OptionMenuState mOptionMenuState;
    private CopyState mCopyState;
    private StorageType mDataSourceType;
    private ArrayList<String> mCheckItemPathList;
    /**
     * Static, so the current path, SD root, id path and hidden flag are shared by all instances
     * and outlive a single fragment.
     */
    private static String mCurrentPath = null;

    private Activity mActivity;
    private WeakReference<Activity> mRefActivity;

    private FragmentListener countListener; //count listener

    private static String mSdCardPath = null;
    private String mPreAppid;

    private static String mCurrentPath_ID = null;
    /**
     * Read by FileShowFilter, which is static and has no access to instance state.
     */
    private static boolean m_bShowHiden = false;

    private MediaContentObserver mFileContentObserver;// 媒体库数据观察者：监听本地数据变化

    private enum OptionMenuState {
        NORMAL,
        SELECTION,
        PASTE_COPY,
        PASTE_CUT,
        PASTE_UPLOAD,
        PASTE_DOWNLOAD,
        DISK,
    }

    /**
     * Finishes a paste after the folder picker returns. The branch depends on mCopyState and on
     * the source and target storage types. Illegal states show a toast and cancel.
     */
    private void doNewPaste(Intent result, SpinnerListItem fromSpinnerItem, SpinnerListItem toSpinnerItem, ArrayList<String> selectedFileList) {
        String toPath;
        switch (mCopyState) {
            case COPY:
                if (fromSpinnerItem.type == StorageType.TYPE_LOCAL && toSpinnerItem.type == StorageType.TYPE_LOCAL) {
                    Uri treeUri = result.getParcelableExtra("DOWNLOAD_PATH");
                    // When the target storage needs SD card URI access, writes go through a
                    // DocumentFile from the tree URI instead of a plain path.
                    if (FileOperator.getIsNeedSdCardUri(SelectPathSpinnerList.getCurrentSpinnerItem())) {
                        toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                        DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), treeUri);
                        doLocalPaste(toPath, pickedDir, false, false, selectedFileList);
                    } else {
                        toPath = treeUri.getPath();
                        doLocalPaste(toPath, false, selectedFileList);
                    }

                } else if (fromSpinnerItem.type == StorageType.TYPE_LOCAL && toSpinnerItem.type == StorageType.TYPE_CLOUD) {
                    // Cloud targets are addressed by numeric folder id, carried as a long extra
                    // whose default is 0.
                    toPath = String.valueOf(result.getLongExtra("FETCH_FOLDER_FETCH_PATH_KEY2", 0));
                    doCloudPaste(toSpinnerItem.appid, selectedFileList, toPath);
                }
                break;
            case MOVE:
                switch (fromSpinnerItem.type) {
                    case TYPE_LOCAL:
                        Uri treeUri = result.getParcelableExtra("DOWNLOAD_PATH");
                        //if the fromPath is not needUri,only toPath is needUri,cancel isNeedSdCardUri and add SDCARD_LABEL for general move
                        if (!FileOperator.getIsNeedSdCardUri(toSpinnerItem)
                                && !FileOperator.getIsNeedSdCardUri(fromSpinnerItem.isRemovable && !fromSpinnerItem.root.toLowerCase().contains("usb")
                                , !toSpinnerItem.isRemovable || toSpinnerItem.root.toLowerCase().contains("usb"))) {
                            toPath = treeUri.getPath();
                            doLocalPaste(toPath, true, selectedFileList);

                        } else {
                            DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), treeUri);
                            toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                            boolean isNeedDelSdCardFile = FileOperator.getIsNeedSdCardUri(fromSpinnerItem);
                            doLocalPaste(toPath, pickedDir, isNeedDelSdCardFile, true, selectedFileList);
                        }
                        break;
                    case TYPE_CLOUD:
                        toPath = String.valueOf(result.getLongExtra("FETCH_FOLDER_FETCH_PATH_KEY2", 0));
                        Log.d("florence", "doNewPaste move toPath=" + toPath);
                        if (!TextUtils.isEmpty(toPath)) {
                            doMoveAsync2(toPath, fromSpinnerItem, selectedFileList);
                        } else {
                            doCancel();
                        }
                        break;
                }
                break;
            case DOWNLOAD:
                // Downloads always go to a local tree URI path.
                Uri treeUri = result.getParcelableExtra("DOWNLOAD_PATH");
                toPath = treeUri.getPath();
                doDownloadAsync(toPath, fromSpinnerItem, selectedFileList);
                break;
            case UPLOAD:
                treeUri = result.getParcelableExtra("DOWNLOAD_PATH");
                // A null result URI means the picker gave no target, so the upload is cancelled.
                if (treeUri == null) {
                    doCancel();
                } else {
                    String inUriString = treeUri.toString();
                    if (!TextUtils.isEmpty(inUriString)) {
                        String baiduUri = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI.toString();
                        String sugarsyncUri = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI.toString();
                        String cloudUri = CloudStoreInfo.AccountContextInfoColumns.CLOUD_CONTENT_URI.toString();
                        if (inUriString.startsWith(baiduUri)) {
                            // The extra 1 skips the separator after the provider base URI. For
                            // example, "<base>/123" gives "123".
                            toPath = inUriString.substring(baiduUri.length() + 1);
                        } else if (inUriString.startsWith(sugarsyncUri)) {
                            toPath = inUriString.substring(sugarsyncUri.length() + 1);
                        } else if (inUriString.startsWith(cloudUri)) {
                            toPath = inUriString.substring(cloudUri.length() + 1);
                        } else {
                            // A URI from none of the known cloud providers falls back to the
                            // folder path extra; without one, the upload is cancelled.
                            toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                            if (TextUtils.isEmpty(toPath)) {
                                doCancel();
                                break;
                            }
                        }
                        doUploadAsync(toSpinnerItem.appid, toPath, selectedFileList);
                    } else {
                        doCancel();
                    }
                }
                break;
            default:
                ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
                doCancel();
                break;
        }
    }

    /**
     * Unregisters first so the single observer is never registered twice when switching storage.
     * Storage types not listed here end up with no observer.
     */
    private void regContentObserver(SpinnerListItem currentSpinnerItem) {
        unregContentObserver();
        switch (currentSpinnerItem.type) {
            case TYPE_LOCAL:
                getActivity().getContentResolver().registerContentObserver(
                        Uri.parse("content://media/"), true, mFileContentObserver);
                break;
            case TYPE_CLOUDAGENT_BAIDU:
                getActivity().getContentResolver().registerContentObserver(
                        CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI, true, mFileContentObserver);
                break;
            case TYPE_CLOUDAGENT_SUGARSYNC:
                getActivity().getContentResolver().registerContentObserver(
                        CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI, true, mFileContentObserver);
                break;
            case TYPE_CLOUDAGENT_LAN:
                getActivity().getContentResolver().registerContentObserver(
                        LanDeviceUtil.getFilesUriFromAppID(currentSpinnerItem.appid), true, mFileContentObserver);
                break;
        }
    }

    /**
     * Safe to call even when nothing is registered; only a null observer is skipped.
     */
    private void unregContentObserver() {
        if (mFileContentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mFileContentObserver);
        }
    }

    /**
     * Entry point when a storage item is opened: resolves the starting path, leaves selection
     * mode, then refreshes and watches for changes only if this fragment is visible.
     */
    private void initAndOpenCurrentPath(SpinnerListItem currentSpinnerItem) {
        mDataSourceType = currentSpinnerItem.type;
        mSdCardPath = currentSpinnerItem.root;
        if (((FileManagerApp) mActivity.getApplicationContext()).DEBUG) {
            Log.d("florence", "initAndOpenCurrentPath()->current type= "
                    + currentSpinnerItem.type);
        }
        
        Intent mIntent = null;
        String action = null;
        try {
            mIntent = getActivity().getIntent();
            action = mIntent.getAction();
        } catch (NullPointerException e) {
            Log.e("FileListFragment", e.toString());
            return;
        }
        
        if (!TextUtils.isEmpty(action)) {
            if (action.equals("com.melrolia.action.SHORTCUT_VIEW") || 
                action.equals("com.melrolia.action.SEARCH_RESULT_VIEW")) {
                String fromwhere = mIntent.getStringExtra("FETCH_FOLDER_FROM");
                if (!TextUtils.isEmpty(fromwhere) && fromwhere.equals("com.fih.downloader.client")) {
                    String mPath = mIntent.getStringExtra("PATH");
                    if (!TextUtils.isEmpty(mPath)) {
                        mCurrentPath = mPath;
                    }
                    setPath(mCurrentPath);
                } else {
                    Uri uri = mIntent.getData();
                    if (uri != null) {
                        String mPath = uri.getPath();
                        if (new File(mPath).exists()) {
                            mCurrentPath = this.getActualPathFromPath(mPath);
                        } else {
                            Toast.makeText(mActivity, R.string.invalid_shortcut_path, Toast.LENGTH_SHORT).show();
                        }
                    }
                    setPath(mCurrentPath);
                }
                // Clears the action so the shortcut or search path is applied once and not again
                // on later calls with the same intent.
                mIntent.setAction("");
            }
        }
        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            if (!this.isPathInStorage(mCurrentPath, mDataSourceType, mSdCardPath)) {
                mCurrentPath = currentSpinnerItem.root;
            }
            // Local storage has no id path, so the id path is reset to the root id form "/0/".
            mCurrentPath_ID = "/0".concat(File.separator);
        } else if (mDataSourceType == StorageType.TYPE_CLOUD) {
            // A cloud id path that is empty or only the root id means nothing deeper was opened,
            // so browsing starts at the account root.
            if (mCurrentPath_ID == null || mCurrentPath_ID.isEmpty()
                    || mCurrentPath_ID.equals("/0".concat(File.separator))
                    || mCurrentPath_ID.equals("/0")) {
                mCurrentPath = currentSpinnerItem.root;
            }
            // another account was chosen: start again from its root
            if (mPreAppid != null && (!mPreAppid.equals(currentSpinnerItem.appid))) {
                mCurrentPath = currentSpinnerItem.root;
                mCurrentPath_ID = "/0".concat(File.separator);
            }
            mPreAppid = currentSpinnerItem.appid;
        }

        Log.d("ming", "mPreAppid= " + mPreAppid);

        m_iIndex = 0;
        mIndexList.clear();


        if (mOptionMenuState == OptionMenuState.SELECTION) {
            setOptionMenuState(OptionMenuState.NORMAL);
            clearCheckedList();
        }

        setPath(mCurrentPath);
        MyLog.e("FileListFragment", "isCurrentVisible >>>");
        // When not visible, the method returns before the refresh and before the observer is
        // registered, so neither happens until a later call.
        if (!(((FileManager) getActivity()).isCurrentVisible(this))) {
            MyLog.e("FileListFragment", "isCurrentVisible 0 <<<");
            return;
        }
        MyLog.e("FileListFragment", "isCurrentVisible 1 <<<");
        beginRefreshTask();
        regContentObserver(currentSpinnerItem);
    }
    
    /**
     * Walks up the parent ids from fileid and prefixes each one, giving a separator-joined id path
     * from the root. For example, if 42 has parent 7 and 7 has parent 0, the result is "/0/7/42".
     * The loop ends once a parent id is empty or not above zero.
     */
    private String getIDListPath(String fileid){
        String parentid = fileid;
        StringBuilder sb= new StringBuilder(parentid);
        mRefActivity = new WeakReference<Activity>(mActivity);
        SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
        while(!TextUtils.isEmpty(parentid) && Long.parseLong(parentid)>0){
            StringBuilder temp = new StringBuilder();
            parentid = getParentID(mRefActivity,item,parentid);
            temp.append(parentid);
            temp.append(File.separator);
            temp.append(sb);
            sb=temp;
        }
        String fullpathid = File.separator+sb.toString();
        Log.d("delete","fullpathid--"+fullpathid);
        return fullpathid;
    }
    
    /**
     * Looks up a single cloud file row by _id and returns its "parent" column. Returns null when
     * the activity is gone, the id is negative, the cursor is null, or no row matches; a row is
     * used only when the query yields exactly one.
     */
    private String getParentID(WeakReference<Activity> refActivity,SpinnerListItem item,String fileid){
        String retult = null; 
        if (fileid == null) {
            Log.w("gengqiang","getFileListFromCloudDB2() path is null, reset to 0");
            fileid = "0";
        }
        CloudAccountInfo accountInfo = item.cloudAccountInfo;
        Uri uri = accountInfo.getFileUri();
        ArrayList<File> arrayList = new ArrayList<File>();
        if(refActivity == null) {
            return null;
        }
        Activity activity = refActivity.get();
        if(activity == null) {
            return null;
        }
        // Long.parseLong throws NumberFormatException on a non-numeric id; the null case was
        // already mapped to "0" above.
        long longfileid = Long.parseLong(fileid);
        if(longfileid<0){
            return null;
        }
        Cursor cursor = activity.getContentResolver().query(uri, CloudStorageColumnInfo.CloudFile_Projection, "_id = ?", new String[]{Long.toString(longfileid)}, null);
        if (cursor != null) {
            Log.w("gengqiang","count= "+cursor.getCount());
            Log.w("null","count= "+cursor.getCount());
            if(cursor.moveToFirst()){
                do{
                    if(cursor.isAfterLast() || cursor.getCount() != 1){
                        break;
                    }
                    String fileParentID = cursor.getString(cursor.getColumnIndex("parent"));
                    retult = fileParentID;
                }while(cursor.moveToNext());
            }else{
                retult = null;
            }
            cursor.close();
        }else{
            retult = null;
        }
        
          return retult;
    }
    
    /** 
     * Reports the count of checked items and the count of all files to the
     * listener when this fragment is the top view (API 21 and above).
     */
    private void onItemSelectedChange() {

        FileManager fileManager = (FileManager) getActivity();

        if (CDAUtils.getAndroidSDKVerdion() < 21)
            return;
        
        if (fileManager == null || !fileManager.isFragmentTopView(this))
            return;

        int argcheckCount = mCheckItemPathList.size();
        int argfileCount = getFileListCount(SpinnerList
                .getCurrentSpinnerItem());
        if (countListener != null)
            countListener.onItemSelectedChange(argcheckCount, argfileCount);
    }

    /**
     * Hides hidden files by default. When hidden files are shown, only ".nomedia" is still
     * excluded.
     */
    public static class FileShowFilter implements FilenameFilter {
        public boolean accept(File dir, String filename) {
            File file = new File(dir.getAbsolutePath() + File.separator
                    + filename);

            if (m_bShowHiden) {
                return (file != null && !filename.equals(".nomedia"));
                }
            return (file != null && !file.isHidden());
        }
    }

    /**
     * Builds a themed context for the dialog: a theme wrapper on API 21 and above, otherwise the
     * action bar's themed context. Returns without showing anything when there is no activity.
     */
    private void showShareDialog(final String shareLink) {
        Context ctx = null;
        if (getActivity() != null) {
            if (CDAUtils.getAndroidSDKVerdion() >= 21) {
                ctx = new ContextThemeWrapper(getActivity(), R.style.InLifeTheme);
            } else {
                ctx = getActivity().getActionBar().getThemedContext();
                ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
            }
        }

        if (ctx == null) {
            return;
        }

        View view = View.inflate(ctx, R.layout.share_link_dialog, null);
        ListView mListView = (ListView) view.findViewById(R.id.list_view);
        final ShareLinkListAdapter linkListAdapter = new ShareLinkListAdapter(Utils.getShareAppList(getActivity()), getActivity());
        mListView.setAdapter(linkListAdapter);
        final Dialog dialog = new AlertDialog.Builder(ctx)
                .setTitle(R.string.share_link_title).setView(view).create();
        dialog.show();
        // Outside touches do not close the dialog; it closes only after an item is chosen.
        dialog.setCanceledOnTouchOutside(false);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                // Row 0 copies the link to the clipboard. Every other row sends it as plain text
                // to that row's app.
                if (position != 0) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    AppInfo appInfo = (AppInfo) linkListAdapter.getItem(position);
                    intent.setComponent(new ComponentName(appInfo.getAppPkgName(), appInfo.getAppLauncherClassName()));
                    intent.setType("text/plain");
                    String share_link_toast = getResources().getString(R.string.share_link_toast);
                    intent.putExtra(Intent.EXTRA_TEXT, share_link_toast + shareLink);
                    // NEW_TASK lets the target app start in its own task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(intent);
                    dialog.dismiss();
                } else {
                    ClipboardManager clip = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clip.setText(shareLink); // 复制
                    dialog.dismiss();
                }
            }
        });
    }
}
