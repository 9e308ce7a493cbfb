package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.Toast;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.provider.ApksProvider;
import com.melrolia.filemanager.provider.RecentDBUtil;
import com.melrolia.log.MyLog;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({"HandlerLeak", "NewApi"})
public class ApkFragment extends CustomFragment{
    private short fihpageid;
    private CustomAdapter mAdapter;
    private String m_strQuery_PATH;
    // for copy one file to other place menu
    private CopyState mCopyState = CopyState.NORMAL;
    private Toast mNoPermissionToast = null;

    private void doDownloadAsync(String toPath,
            SpinnerListItem fromSpinnerItem, final List<Long> selectedFileList) {
        ((FileManagerMain) getActivity()).showLoaderWaitDlg();
        new Thread() {
            public void run() {
                long[] transformedList = new long[selectedFileList.size()];
                for (int i = 0; i < selectedFileList.size(); i++) {
                    transformedList[i] = selectedFileList.get(i);
                }
                try {
                    Log.e("DebugTag", "doDownloadAsync appid=" + fromSpinnerItem.appid);
                    new CloudServiceProxy(getActivity().getApplicationContext())
                            .reqDownloadMultiFiles(fromSpinnerItem.appid,
                                    transformedList, toPath, true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                mUpdateContentHandler.sendEmptyMessage(4104);

            }
        }.start();

    }

    private void doUploadAsync(final String appid,
            final String toPath, final List<Long> selectedFileList) {
        ((FileManagerMain) getActivity()).showLoaderWaitDlg();
        new Thread() {
            public void run() {
                try {
                    ArrayList<String> fileListArray = DeleteDialog
                            .getFilePathArrayFromID(getActivity(),
                                    selectedFileList, m_iFragmentType);
                    String[] fileLists = new String[fileListArray.size()];
                    for (int i = 0; i < fileListArray.size(); i++)
                        fileLists[i] = fileListArray.get(i);
                    new CloudServiceProxy(getActivity()
                            .getApplicationContext()).reqUploadMultiFiles(
                            appid, fileLists, Long.parseLong(toPath), true);

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                mUpdateContentHandler
                        .sendEmptyMessage(4105);
            }
        }.start();
    }

    private void doMoveAsync2(String toPath, SpinnerListItem fromSpinnerItem,
            final List<Long> selectedFileList) {
        ((FileManagerMain) getActivity()).showLoaderWaitDlg();
        new Thread() {
            public void run() {
                boolean isNeedDismiss = false;
                long fileListsId[] = new long[selectedFileList.size()];
                for (int i = 0; i < selectedFileList.size(); i++)
                    fileListsId[i] = selectedFileList.get(i);

                try {
                    new CloudServiceProxy(getActivity()
                            .getApplicationContext()).reqMoveFile(
                            fromSpinnerItem.appid, fileListsId,
                            Long.parseLong(toPath));
                } catch (RemoteException e) {
                    isNeedDismiss = true;
                }
                mUpdateContentHandler
                        .sendEmptyMessage(8718);
                if (isNeedDismiss) {
                    ((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
                }
            }
        }.start();

    }

    private void selectAll() {
        showWaitDialog();
        if (QueryViewHolderListThread == null) {
            QueryViewHolderListThread = new Thread(QueryViewHolderListRunnable);
            QueryViewHolderListThread.start();
        }
    }

    protected void SelectAllViewHolderList(List<Long> mCheckedItems) {
        if (mCheckedItems != null && mCheckedItems.size() > 0) {
            mCheckItemViewHolderList.clear();
            for (int i = 0; i < mCheckedItems.size(); i++) {
                CustomFragment.ViewHolder holder = new CustomFragment.ViewHolder();
                holder.type = mDataSourceType;
                holder.mAppID = SpinnerList.getCurrentSpinnerItem().appid;
                holder.fileID = mCheckedItems.get(i);
                Uri currentUri = null;
                if (mDataSourceType == StorageType.TYPE_LOCAL) {
                    currentUri = Uri.withAppendedPath(
                            ApksProvider.CONTENT_AUTHORITY_SLASH, "apk" + "/"
                                    + Long.toString(mCheckedItems.get(i)));
                } else if (mDataSourceType == StorageType.TYPE_CLOUD) {
                    currentUri = Uri.withAppendedPath(m_uriQuery_URI,
                            Long.toString(mCheckedItems.get(i)));
                } else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                    currentUri = Uri.withAppendedPath(m_uriQuery_URI,
                            Long.toString(mCheckedItems.get(i)));
                } else if (mDataSourceType == StorageType.TYPE_RECENT) {
                    currentUri = Uri.withAppendedPath(m_uriQuery_URI,
                            Long.toString(mCheckedItems.get(i)));
                }
                holder = getAPKsHolderFromUri(currentUri, holder,
                        SpinnerList.getCurrentSpinnerItem());
                mCheckItemViewHolderList.add(holder);
            }
        }
    }

    @Override
    public void doSelectAll() {
        super.doSelectAll();
    }

    private String getPath2Name(String filePath) {
        return filePath.substring(filePath.lastIndexOf(File.separator) + 1);
    }

    public MatrixCursor matrixCursorFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        String[] columnNames = cursor.getColumnNames();
        if (null == columnNames) {
            columnNames = new String[] {};
        }
        MatrixCursor newCursor = new MatrixCursor(columnNames);
        int numColumn = cursor.getColumnCount();
        String data[] = new String[numColumn];
        try {
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String strPath = cursor.getString(cursor
                        .getColumnIndex(m_strQuery_PATH));
                // skip hidden files
                if (getPath2Name(strPath).startsWith(".")) {
                    continue;
                }
                for (int i = 0; i < numColumn; i++) {
                    data[i] = cursor.getString(i);
                }
                newCursor.addRow(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("ApkFragment", "APK cursor exception!");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return newCursor;
    }

    public void initPopupMenu(android.widget.PopupMenu popup) {
        popup.getMenu().clear();
        Menu menu = popup.getMenu();
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            if (mOptionMenuState == 0) {
                popup.getMenuInflater()
                        .inflate(R.menu.fragment_option_menu, menu);
            } else if (1 == mOptionMenuState) {
                if (mCheckedItems != null) {
                    if (mCheckedItems.size() == 0) {
                        popup.getMenuInflater().inflate(
                                R.menu.select_mode_nothing, menu);
                    } else if ((mCheckedItems.size() == 0) && mIsSelectAll) {
                        popup.getMenuInflater().inflate(
                                R.menu.select_mode_nothing, menu);
                    } else {
                        popup.getMenuInflater().inflate(
                                R.menu.selection_option_menu, menu);
                    }
                }
            } else if (2 == mOptionMenuState) {
                popup.getMenu().clear();
            }
    
        }
        MyLog.d("ApkFragment", "myPrepareOptionsMenu");
        if (mOptionMenuState == 0) {
            if (mDataSourceType == StorageType.TYPE_LOCAL) {
                MenuHelper.NoSelectMode_Local_Others(getActivity(), menu);
            } else if (mDataSourceType == StorageType.TYPE_CLOUD) {
                MenuHelper.NoSelectMode_Cloud_Others(getActivity(), menu);
            } else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                MenuHelper.NoSelectMode_MyFavorite_All(getActivity(), menu);
            } else if (mDataSourceType == StorageType.TYPE_RECENT) {
                MenuHelper.NoSelectMode_Recent(getActivity(), menu);
            }
        } else if (mOptionMenuState == 1) {
            if (mDataSourceType == StorageType.TYPE_LOCAL) {
                MenuHelper.SelectMode_Local_Apk(getActivity(), menu,
                        mIsSelectAll, mCheckedItems, mCheckItemViewHolderList);
            } else if (mDataSourceType == StorageType.TYPE_CLOUD) {
                MenuHelper.SelectMode_Cloud_Apk(getActivity(), menu,
                        mIsSelectAll, mCheckedItems, mCheckItemViewHolderList);
            } else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                MenuHelper.SelectMode_MyFavorite_Apk(getActivity(), menu,
                        mIsSelectAll, mCheckedItems, mCheckItemViewHolderList);
            } else if (mDataSourceType == StorageType.TYPE_RECENT) {
                MenuHelper.SelectMode_Recent_Apk(getActivity(), menu,
                        mIsSelectAll, mCheckedItems, mCheckItemViewHolderList);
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

    public void copyFile() {
        if (mOptionMenuState == 1) {
            EventID = "multi_files_copy_button";
            fiheventid = 1035;
            Statistics.eventStatistics(getActivity(), EventID,
                    Statistics.fihPageType[m_iFragmentType], fiheventid);
        }
        if (mDataSourceType == StorageType.TYPE_FAVORITE) {
            setCusSpinnerCurFileItem();
        } else if (mDataSourceType == StorageType.TYPE_RECENT) {
            setCusSpinnerCurRecentFileItem();
        }
        mCopyState = CopyState.COPY;
        selectPath(1, 1);
    }

    public void deleteFile() {
        ArrayList<Long> IDList = new ArrayList<Long>();
        if (mOptionMenuState == 1) {
            EventID = "multi_files_delete_button";
            fiheventid = 1037;
            Statistics.eventStatistics(getActivity(), EventID,
                    Statistics.fihPageType[m_iFragmentType], fiheventid);
        }
        if (mDataSourceType == StorageType.TYPE_RECENT) {
            setCusSpinnerCurRecentFileItem();
            ArrayList<String> pathList = RecentDBUtil.Recent
                    .getFilePathArrayByIDFromRecent(getActivity(),
                            getRecentIDList());
            List<Long> idList = RecentDBUtil.Recent
                    .getAPKIDListByIDFromPath(getActivity(), pathList);
            IDList.addAll(idList);
        } else {
            IDList.addAll(getSelectedList());
        }
        if (StorageType.TYPE_LOCAL == SpinnerList.getCurrentSpinnerItemType()) {
            if (getActivity() != null) {
                if (FileOperator.getSdCardPermission(getActivity(),
                        SpinnerList.getCurrentSpinnerItem().root)) {
                    doDelete(IDList);
                } else {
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
                    } else {
                        DeleteDialog deleteDialog = new DeleteDialog();
                        deleteDialog.getSdCardUriDialog(mActivity, this,
                                8713);
                    }
                }
            }
        } else {
            showCloudDeleteDlg(IDList);
        }
        onItemSelectedChange();
    }

    public void cloudAccountMenuOnClick() {
        EventID = "cloud_storage_account_button";
        fiheventid = 1011;
        Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
        startActivity(new Intent("com.melrolia.cloudagent2.ACCOUNT_LIST"));
    }

    public void searchBack() {
        mOptionMenuState = 0;
        strWhere = "";
        resetLoader();
        changeMenuState();
        getActivity().invalidateOptionsMenu();
        mAdapter.notifyDataSetChanged();
    }

    public void downloadFile() {
        if (mOptionMenuState == 1) {
            EventID = "multi_files_download_button";
            fiheventid = 1041;
            Statistics.eventStatistics(getActivity(), EventID,
                    Statistics.fihPageType[m_iFragmentType], fiheventid);
        }
        if (mDataSourceType == StorageType.TYPE_FAVORITE) {
            setCusSpinnerCurFileItem();
        } else if (mDataSourceType == StorageType.TYPE_RECENT) {
            setCusSpinnerCurRecentFileItem();
        }
        mCopyState = CopyState.DOWNLOAD;
        selectPath(1, 4);
    }

}
