package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;
import com.melrolia.cloudagent.CloudAgentResponseType;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudclient.CloudStoreInfo;
import com.melrolia.common.ui.ToastUtil;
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
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({"HandlerLeak", "NewApi"})
public class CustomFragment extends Fragment {
    // 0: normal, 1: all items selected, 2: searching
    private static int mOptionMenuState = 0;
    private static String strWhere = "";
    private String m_strQuery_DISPLAY_NAME;
    private FragmentListener countListener;
    private Activity mActivity;
    private CustomAdapter mAdapter;
    private boolean bMultiSelectMode;
    private StorageType mDataSourceType = StorageType.TYPE_LOCAL;
    private short fiheventid;
    private ListView mListView;

    public void handleCloudAgentResponese(CloudAgentResponseType resType, int iStatus) {
        Log.d("florence", "CustomFragment handleCloudAgentResponese iStatus=" + iStatus);
        switch (resType) {
            case NEW_RES_TYPE_LISTFILES:
                if (((FileManagerApp)mActivity.getApplicationContext()).DEBUG) {
                    Log.d("gengqiang", "handleCloudAgentResponese NEW_RES_TYPE_LISTFILES");
                }
                // A listing result only causes a refresh when this fragment is showing a non-local
                // source.
                if (mDataSourceType != StorageType.TYPE_LOCAL) {
                    mUpdateContentHandler.sendEmptyMessage(4102);
                }
                break;
            case RES_TYPE_LISTFILES:
                if (mDataSourceType != StorageType.TYPE_LOCAL) {
                    mUpdateContentHandler.sendEmptyMessage(4102);
                }
                break;
            case RES_TYPE_DELETE:
                mUpdateContentHandler.sendEmptyMessage(4097);
                break;
            case RES_TYPE_MOVEFILE:
                ((FileManager) getActivity()).dismissLoaderWaitDlg();
                // Status 0 counts as success: report success and then refresh the listing; any
                // other status sends only the failure message.
                if (iStatus == 0) {
                    mUpdateContentHandler.sendEmptyMessage(8708);
                    mUpdateContentHandler.sendEmptyMessage(4102);
                } else {
                    mUpdateContentHandler.sendEmptyMessage(8707);
                }
                break;
            default:
                break;
        }
    }

    // Opens the folder picker for a copy or move target; the result comes back to onActivityResult
    // with request code 1. The current spinner item's root and removable flag let the picker
    // relate the target to the source volume.
    private void selectPath(int fetchType, int optionID) {
        Intent copyIntent = new Intent("com.melrolia.filemanager.DOWNLOAD_LOCATION");
        copyIntent.putExtra("FETCH_FOLDER_FROM", getActivity().getPackageName());
        copyIntent.putExtra("FETCH_FOLDER_TYPE", fetchType);
        copyIntent.putExtra("FRAGMENT_FILE_OPERATION_TYPE_KEY", optionID);
        copyIntent.putExtra("MSG_CLOUD_DISK_COPY", ((FileManager) getActivity()).getCloudReadOnly());
        copyIntent.putExtra("SPINNER_CURRENT_ITEM_ISREMOVABLE", SpinnerList.getCurrentSpinnerItem().isRemovable);
        copyIntent.putExtra("IS_FROM_FILEMANAGER", true);
        copyIntent.putExtra("SPINNERITEM_ROOT", SpinnerList.getCurrentSpinnerItem().root);
        startActivityForResult(copyIntent, 1);
    }
    // Local to local paste through the plain file path; progress goes to the handler of the list
    // fragment at key 0 of mFragmentMap, not to this fragment.
    private void doLocalPaste(String path, boolean isMove, List<Long> selectedFileList) {
        Fragment fragment = ((FileManager) getActivity()).mFragmentMap.get(0);
        mFileOperator.SetMove(isMove);
        mFileOperator.copyFileList(DeleteDialog.getFilePathArrayFromID(getActivity(), selectedFileList, m_iFragmentType));
        mFileOperator.PasteThread(path, mFileOperator.isMoveState(), ((FileListFragment) fragment).getHandler());
    }

    // Variant that writes through a DocumentFile tree, for targets that need the SD card tree URI.
    // isNeedDelSdCardFile tells whether the source is deleted after copying.
    private void doLocalPaste(String path, DocumentFile pickedDir, boolean isNeedDelSdCardFile, boolean isMove, List<Long> selectedfilelist) {
        Fragment fragment = ((FileManager) getActivity()).mFragmentMap.get(0);
        mFileOperator.SetMove(isMove);
        mFileOperator.copyFileList(DeleteDialog.getFilePathArrayFromID(getActivity(), selectedfilelist, m_iFragmentType));
        mFileOperator.PasteThread(path, pickedDir, isNeedDelSdCardFile, mFileOperator.isMoveState(), ((FileListFragment) fragment).getHandler());
    }

    // Uploads on a worker thread because the proxy call is a remote call. toPath must be a numeric
    // folder id; a non-numeric one is logged and skipped.
    private void doCloudPaste(String appid, List<Long> selectedfilelist, String toPath){
        new Thread(){
            public void run() {
                try {
                    ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(getActivity(), selectedfilelist, m_iFragmentType);
                    String[] fileLists = new String[fileListArray.size()];
                    for( int i= 0; i < fileListArray.size(); i++ ) {
                        fileLists[i] = fileListArray.get(i);
                    }
                    CloudServiceProxy cloudProxy = new CloudServiceProxy(getActivity().getApplicationContext());
                    cloudProxy.reqUploadMultiFiles(appid, fileLists, Long.parseLong(toPath), true);
                    mUpdateContentHandler.sendEmptyMessage(8709);
                } catch (NumberFormatException e1) {
                    e1.printStackTrace();
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
                // Message 7 is sent whether or not the upload request succeeded, so it always
                // closes the operation.
                mUpdateContentHandler.sendEmptyMessage(7);
            }
        }.start();
    }


    // Sends the folder picker result to the copy, move, download or upload path chosen by
    // mCopyState and the source and target storage types.
    private void doNewPaste(Intent result, SpinnerListItem fromSpinnerItem, SpinnerListItem toSpinnerItem, List<Long> selectedFileList) {
        String toPath = "";
        Uri uri = null;
        switch (mCopyState) {
            case COPY:
                // Only local to local and local to cloud copies are handled; other pairs fall
                // through without any action.
                if ((fromSpinnerItem.type == StorageType.TYPE_LOCAL)
                        && (toSpinnerItem.type == StorageType.TYPE_LOCAL)) {
                    uri = result.getParcelableExtra("DOWNLOAD_PATH");
                    // This check uses the picker's current spinner item, not toSpinnerItem as the
                    // move branch does.
                    if (FileOperator.getIsNeedSdCardUri(SelectPathSpinnerList.getCurrentSpinnerItem())) {
                        DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
                        toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                        doLocalPaste(toPath, pickedDir, false, false, selectedFileList);
                    } else {
                        toPath = uri.getPath();
                        doLocalPaste(toPath, false, selectedFileList);
                    }
                } else if ((fromSpinnerItem.type == StorageType.TYPE_LOCAL)
                        && (toSpinnerItem.type == StorageType.TYPE_CLOUD)) {
                    // Cloud targets are identified by a long folder id; a missing extra becomes
                    // "0".
                    toPath = String.valueOf(result.getLongExtra("FETCH_FOLDER_FETCH_PATH_KEY2", 0));
                    doCloudPaste(toSpinnerItem.appid, selectedFileList, toPath);
                }
                break;
            case MOVE:
                switch (fromSpinnerItem.type) {
                    case TYPE_LOCAL:
                        uri = result.getParcelableExtra("DOWNLOAD_PATH");
                        if (uri != null) {
                            // the SD card tree uri is needed when the target or the source requires it
                            if (FileOperator.getIsNeedSdCardUri(toSpinnerItem)
                                    || FileOperator.getIsNeedSdCardUri(
                                    (fromSpinnerItem.isRemovable
                                            && !fromSpinnerItem.root.toLowerCase().contains("usb")),
                                    (!toSpinnerItem.isRemovable
                                            || toSpinnerItem.root.toLowerCase().contains("usb")))) {
                                toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                                DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
                                // the third argument tells whether the source is deleted after copying
                                doLocalPaste(toPath, pickedDir, FileOperator.getIsNeedSdCardUri(
                                        !fromSpinnerItem.isRemovable, toSpinnerItem.isRemovable)
                                        ||
                                        FileOperator.getIsNeedSdCardUri(
                                                !fromSpinnerItem.isRemovable, !toSpinnerItem.isRemovable), true, selectedFileList);
                            } else {
                                toPath = uri.getPath();
                                doLocalPaste(toPath, true, selectedFileList);
                            }
                        } else {
                            Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
                        }
                        // The option state is cleared after any local move attempt, including when
                        // the URI was null.
                        clearOptionStatus();
                        break;
                    case TYPE_CLOUD:
                        toPath = String.valueOf(result.getLongExtra("FETCH_FOLDER_FETCH_PATH_KEY2", 0));
                        Log.d("florence", "CustomFragment move toPath=" + toPath);
                        // String.valueOf of a long is never empty, so this check always passes and
                        // the cancel branch is never taken.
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
            case DOWNLOAD:
                uri = result.getParcelableExtra("DOWNLOAD_PATH");
                // A null DOWNLOAD_PATH here throws, unlike the MOVE and UPLOAD branches, which
                // check for it.
                toPath = uri.getPath();
                doDownloadAsync(toPath, fromSpinnerItem, selectedFileList);
                break;
            case UPLOAD:
                uri = result.getParcelableExtra("DOWNLOAD_PATH");
                if (uri == null) {
                    Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
                    break;
                }
                String inUriString = uri.toString();

                String appid = result.getStringExtra("FETCH_FOLDER_APPID_KEY");
                if (!TextUtils.isEmpty(inUriString)) {
                    String baiduUriString = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI.toString();
                    String sugarSyncUriString = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI.toString();
                    String cloudUriString = CloudStoreInfo.AccountContextInfoColumns.CLOUD_CONTENT_URI.toString();
                    // A picked URI under a known cloud content URI carries the folder id after the
                    // base URI and its "/" separator, hence the extra 1 in the offset.
                    if (inUriString.startsWith(baiduUriString)) {
                        toPath = inUriString.substring(baiduUriString.length() + 1);
                    } else if (inUriString.startsWith(sugarSyncUriString)) {
                        toPath = inUriString.substring(sugarSyncUriString.length() + 1);
                    } else if (inUriString.startsWith(cloudUriString)) {
                        toPath = inUriString.substring(cloudUriString.length() + 1);
                    } else { //non-list file path
                        toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                        if (TextUtils.isEmpty(toPath)) {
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
                ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
                doCancel();
                break;
        }
    }

    private void doDownloadAsync( String toPath, SpinnerListItem fromSpinnerItem, List<Long> selectedFileList) {
        ((FileManager) getActivity()).showLoaderWaitDlg();
        new Thread() {
            public void run() {
                // The proxy takes a primitive long array, so the boxed ids are copied; a null
                // element would throw on unboxing.
                long[] transformedList = new long[selectedFileList.size()];
                for (int i = 0; i < selectedFileList.size(); i++) {
                    transformedList[i] = selectedFileList.get(i);
                }
                try {
                    Log.e("gengqiang", "doDownloadAsync appid=" + fromSpinnerItem.appid);
                    CloudServiceProxy cloudProxy = new CloudServiceProxy(getActivity().getApplicationContext());
                    cloudProxy.reqDownloadMultiFiles(fromSpinnerItem.appid, transformedList, toPath, true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Sent even when the remote call fails, so the wait dialog shown above is still
                // released through the handler.
                mUpdateContentHandler.sendEmptyMessage(4104);
            }
        }.start();
    }

    private void doUploadAsync( String appid, String toPath, List<Long> selectedFileList) {
        ((FileManager) getActivity()).showLoaderWaitDlg();
        new Thread() {
            public void run() {
                try {
                    ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(getActivity(), selectedFileList, m_iFragmentType);
                    String[] fileLists = new String[fileListArray.size()];
                    for( int i= 0; i < fileListArray.size(); i++ ) {
                        fileLists[i] = fileListArray.get(i);
                    }
                    CloudServiceProxy cloudProxy = new CloudServiceProxy(getActivity().getApplicationContext());
                    cloudProxy.reqUploadMultiFiles(appid, fileLists, Long.parseLong(toPath), true);
                } catch (NumberFormatException e1) {
                    e1.printStackTrace();
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
                mUpdateContentHandler.sendEmptyMessage(4105);
            }
        }.start();
    }

    private void doMoveAsync2( String toPath, SpinnerListItem fromSpinnerItem, List<Long> selectedFileList) {
        ((FileManager) getActivity()).showLoaderWaitDlg();
        new Thread() {
            public void run() {
                boolean isNeedDismiss = false;
                long[] fileListsId = new long[selectedFileList.size()];
                for (int i = 0; i < selectedFileList.size(); i++) {
                    fileListsId[i] = selectedFileList.get(i);
                }
                try {
                    CloudServiceProxy cloudProxy = new CloudServiceProxy(getActivity().getApplicationContext());
                    // A non-numeric toPath throws NumberFormatException, which is not caught here
                    // and ends the thread.
                    cloudProxy.reqMoveFile(fromSpinnerItem.appid, fileListsId, Long.parseLong(toPath));
                } catch (RemoteException e) {
                    // Only a failed remote call closes the wait dialog here; on success it stays
                    // up until the RES_TYPE_MOVEFILE response closes it.
                    isNeedDismiss = true;
                }
                mUpdateContentHandler.sendEmptyMessage(4097);
                if(isNeedDismiss)
                    ((FileManager) getActivity()).dismissLoaderWaitDlg();
            }
        }.start();
    }

    private List<String> getCloudPathsFromIDs(StorageType type, List<Long> ids, String appid) {
        List<String> paths = new ArrayList<>();
        Cursor cursor = null;
        String idColumn = "_id";
        String pathColumn = "fullPath";
        // LAN sources keep the path in "_data", while Baidu and SugarSync keep it in "fullPath";
        // the id column is "_id" in both cases.
        if (type == StorageType.TYPE_CLOUDAGENT_LAN) {
            idColumn = "_id";
            pathColumn = "_data";
        }
        // The query runs only when the fragment is attached and at least one id is given, so an
        // empty or null list returns an empty list without touching the resolver.
        if ((getActivity() != null) && (ids != null) && (ids.size() > 0)) {
            String strArrayList = ids.toString();
            // List.toString gives "[1, 2, 3]", and dropping the first and last character leaves
            // "1, 2, 3" for the IN clause; for example ids 5 and 9 give "_id In (5, 9)".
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
                // Any other storage type leaves queryUri null, so no query is made and the result
                // is empty.
                default:
                    break;
            }
            if (queryUri != null) {
                try {
                    cursor = getActivity().getContentResolver().query(queryUri, selection, where, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            String path = cursor.getString(cursor.getColumnIndex(pathColumn));
                            paths.add(path);
                            cursor.moveToNext();
                        }
                    }
                } catch (Exception e) {
                    MyLog.custException("CustomFragment", "", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return paths;
    }

    // Clears the search filter, and leaves state 2 (searching) for 0; the select-all state 1 stays
    // as it is.
    public static void clearSearchStatus() {
        strWhere = "";
        Log.d("florence", "mOptionMenuState=" + mOptionMenuState);
        // leave the search state
        if (2 == mOptionMenuState) {
            mOptionMenuState = 0;
        }
    }

    // Selects every item in the adapter. Multi-select mode and the page statistics change only
    // when something ended up selected; listeners are always notified.
    public void doSelectAll() {
        EventID = "select_button";
        fiheventid = 101;
        Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
        ArrayList<Long> tmpList = mAdapter.getAllItemId();

        addList2SelectedList(tmpList);
        if (getSelectedSize() > 0) {
            bMultiSelectMode = true;
            mOptionMenuState = 1;
            getActivity().invalidateOptionsMenu();
            mAdapter.notifyDataSetChanged();
            Statistics.pageEnd(getActivity(), CustomType[m_iFragmentType], Statistics.fihPageType[m_iFragmentType]);
            Statistics.pageStatistics(getActivity(), "file_select_view", (short) 138);
        }
        onItemSelectedChange();
    }

    private void onItemSelectedChange() {
        FileManager fileManager = (FileManager) getActivity();
        // The count callback is sent only from API 21 on, and only while this fragment is the top
        // view.
        if (CDAUtils.getAndroidSDKVerdion() >= 21 && fileManager != null && fileManager.isFragmentTopView(this)) {
            int argcheckCount = mCheckedItems.size();
            int argfileCount = getCusCount();
            if (countListener != null) {
                countListener.onItemSelectedChange(argcheckCount, argfileCount);
            }
        }
    }

    private void showShareDialog(String shareLink) {
        Context ctx = null;
        if(getActivity() != null) {
            // From API 21 on the dialog uses the app theme; below that it uses the action bar's
            // themed context with the light device theme.
            if (CDAUtils.getAndroidSDKVerdion() >= 21) {
                ctx = new ContextThemeWrapper(getActivity(), R.style.InLifeTheme);
            } else {
                ctx = getActivity().getActionBar().getThemedContext();
                ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
            }
        }
        if (ctx != null) {
            View view = View.inflate(ctx, R.layout.share_link_dialog, null);
            ListView mListView = (ListView) view.findViewById(R.id.list_view);
            final ShareLinkListAdapter linkListAdapter = new ShareLinkListAdapter(Utils.getShareAppList(getActivity()), getActivity());
            mListView.setAdapter(linkListAdapter);
            final Dialog dialog = new AlertDialog.Builder(ctx)
                    .setTitle(R.string.share_link_title)
                    .setView(view)
                    .create();
            dialog.show();
            // Set after show; the dialog is closed by picking an entry or by the back key.
            dialog.setCanceledOnTouchOutside(false);


            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Every other entry is an app: the link is sent to it as text, after the share
                    // message prefix.
                    if (position != 0) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        AppInfo appInfo = (AppInfo) linkListAdapter.getItem(position);
                        shareIntent.setComponent(new ComponentName(appInfo.getAppPkgName(), appInfo.getAppLauncherClassName()));
                        shareIntent.setType("text/plain");
                        String share_link_toast = getResources().getString(R.string.share_link_toast);
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, share_link_toast + shareLink);
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(shareIntent);
                        dialog.dismiss();
                    } else {
                        // the first entry copies the link to the clipboard
                        ClipboardManager clip = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        clip.setText(shareLink);
                        dialog.dismiss();
                    }
                }

            });
        }
    }

    private String strShowHide = "";
    private boolean mIsShowHide = false;

    // With hidden files off, names starting with "." are filtered out. The clause begins with
    // "AND" so it can be added to an existing where clause.
    private void doCusShowHideQuery(Context context) {
        mIsShowHide = Utils.getSharedPreferenceValue(context, "pref_show_hide", false);
        if (!mIsShowHide) {
            strShowHide = "AND " + m_strQuery_DISPLAY_NAME + " NOT LIKE '.%'";
        } else {
            strShowHide = "";
        }
    }

    // Returns the text after the last separator; a path with no separator comes back whole.
    private String getPath2Name(String filePath)
    {
        return filePath.substring(filePath.lastIndexOf(File.separator)+1);
    }

    List<Long> mCheckedItems = new ArrayList<>();
    private String EventID = null;
    // Page names indexed by m_iFragmentType, so the type must stay in the range 0 to 4.
    private String[] CustomType = {"file_list_all_view",
                                   "file_list_photo_view",
                                   "file_list_video_view",
                                   "file_list_audio_view",
                                   "file_list_apk_view"};
    private CopyState mCopyState = CopyState.NORMAL;
    private int m_iFragmentType;
    private FileOperator mFileOperator;
}
