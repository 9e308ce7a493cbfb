package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import com.melrolia.cloudagent.CloudAgentResponseType;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2v.CloudAgentUtils;
import com.melrolia.cloudclient.CloudStoreInfo;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.provider.RecentDBUtil;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class ApkFragment extends CustomFragment {

    private static int[] $SWITCH_TABLE$com$melrolia$cloudagent$CloudAgentResponseType;
    private static int[] $SWITCH_TABLE$com$melrolia$filemanager$data$CopyState;
    private static int[] $SWITCH_TABLE$com$melrolia$filemanager$data$StorageType;
	// 2 = sort by modify date
	private int m_iSortType = 2;
	private String m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";
	private String strQuery = null;
	private String strOrder = "";
	private CustomAdapter mAdapter;
    private CopyState mCopyState = CopyState.NORMAL;
    private static final int SHOW_SIGN_OUT_ALERT = 8192;

    public boolean onBackPressed(){
    	View selectTextView;
    	boolean isefficient = true;
    	// 1 = select state, 2 = search state, 0 = normal state
    	if (mOptionMenuState == 1) {
    		if(TextUtils.isEmpty(strWhere)) {
    			mOptionMenuState = 0;
    		}else {
    			mOptionMenuState = 2;
    			((FileManagerMain)getActivity()).mIsSelectAll=false;
    		}
			if (null != getActivity()) {
				if (mOptionMenuState == 2) {
					((FileManagerMain) mActivity).formatSearchTitle(mAdapter.getCount(), strQuery);
				} else {
					((FileManagerMain) mActivity).initSearchTitle();
				}
			}
            doCancel();
            ((CustomAdapter)mCustView.getAdapter()).setOptionMenuState(mOptionMenuState);
            Statistics.pageEnd(getActivity(),"file_select_view",138);
            String curPageID = "file_list_apk_view";
    		short fihcurpageid = 137;
        	if(curPageID != null){
        		Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
        	}
            isefficient = false;
        } else {
        	if (mOptionMenuState == 2) {
        		isefficient = false;
        		((FileManagerMain)getActivity()).mIsSelectAll=false;
        		mOptionMenuState = 0;
        		strWhere = "";
        		changeMenuState();
        		resetLoader();
        		getActivity().invalidateOptionsMenu();
        		mAdapter.notifyDataSetChanged();
        		getActivity().findViewById(R.id.select_text_layout).setVisibility(View.GONE);
        		selectTextView = getActivity().findViewById(R.id.select_text);
    			selectTextView.setVisibility(View.VISIBLE);
        		View backButton = getActivity().findViewById(R.id.topbar_back_button);
    			backButton.setVisibility(View.VISIBLE);
        		View titleLayout = getActivity().findViewById(R.id.topbar_title_layout);
    			titleLayout.setVisibility(View.VISIBLE);
        	}
        }
    	return isefficient;
    }

    private void setSortType(int iSortType)
    {

        m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey,
                2);
        if (m_iSortType == iSortType)
            return;
        m_iSortType = iSortType;
        SharedPreferences.Editor mEditor = mSharedPFS.edit();
        mEditor.putInt(m_strSortPrefsKey, m_iSortType);
        mEditor.commit();
        // 0 = name, 1 = size, 2 = date, 3 = type
        switch (m_iSortType)
        {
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
        resetLoader();
    }

    @Override
    protected void switchViewMode( MenuItem item ){
        super.switchViewMode(item);
        mCustView.setAdapter(mAdapter);
        mCustView.setOnItemClickListener(mOnItemClickListener);
        mCustView.setOnItemLongClickListener(onItemLongClickListener);
        mCustView.setOnScrollListener(onScrollListener);
        mAdapter.notifyDataSetChanged();
    }

    private void doDelete( List<Long> IDs )
    {
        DeleteDialog deleteDialog = new DeleteDialog();
        deleteDialog.addCustomDeleteDialog(mActivity, this, IDs, mFileOperator, mUpdateContentHandler, m_iFragmentType);
    }

    @Override
    public void onCustomPageSelected() {
        super.onCustomPageSelected();
        startQuery();
    }

    private void setStorageSource(){
        mCurSpinnerListItem = SpinnerList.getCurrentSpinnerItem();
        if (mDataSourceType == StorageType.TYPE_LOCAL){
            String strRootPath;
            if (mCurSpinnerListItem == null || mCurSpinnerListItem.root == null) {
                strRootPath = SpinnerList.getCurrentSpinnerItem().root;
            } else {
                strRootPath = mCurSpinnerListItem.root;
            }
            if (strWhere!=null && !strWhere.isEmpty()){
                strStorageSrc = " AND path LIKE \'" + strRootPath + File.separator + "%\'";
            } else {
                strStorageSrc = "path LIKE \'" + strRootPath + File.separator + "%\'";
            }
        }
    }

    private void viewItem( CustomFragment.ViewHolder holder ) {
        ArrayList<ViewHolder> mViewHolderList = new ArrayList<ViewHolder>();
        mViewHolderList.add(holder);
        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            ArrayList<FihFile> fihfilelist = RecentDBUtil.getFihfileCus(getActivity(), SpinnerList
                    .getCurrentSpinnerItem(), mViewHolderList);
            RecentDBUtil.Recent.addToRecentMenu(getActivity(), SpinnerList
                    .getCurrentSpinnerItem(), fihfilelist);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (null != holder.strPath) {
                intent.setDataAndType(Uri.fromFile(new File(holder.strPath)),
                        holder.mimeType.toLowerCase());
                startActivity(intent);
            }
        } else if (mDataSourceType == StorageType.TYPE_CLOUD) {
            ArrayList<FihFile> fihfilelist = RecentDBUtil.getFihfileCus(getActivity(), SpinnerList.getCurrentSpinnerItem(), mViewHolderList);
    		RecentDBUtil.Recent.addToRecentMenu(getActivity(), SpinnerList.getCurrentSpinnerItem(), fihfilelist);
            FihFile fihFile = new FihFile();
    		fihFile.mID = holder.fileID;
    		fihFile.mPath = holder.strPath;
    		fihFile.mSize = holder.size;
    		fihFile.mAppID = holder.mAppID;
    		((FileManagerMain)getActivity()).openCloudFile2(fihFile);

        } else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
            if (holder.fIsExists == 1) {
                SpinnerListItem getCurrentItem = Utils.getCurrentItem(holder.fType, holder.fName);
                  if (null == getCurrentItem) {
                        throw new IllegalArgumentException(
                                "Favorite: get item is null!");
                  }
                  ArrayList<FihFile> fihfilelist = RecentDBUtil.getFihfileCus(
                          getActivity(), getCurrentItem, mViewHolderList);
                  RecentDBUtil.Recent.addToRecentMenu(getActivity(), getCurrentItem,
                          fihfilelist);
                  if ( getCurrentItem.type == StorageType.TYPE_LOCAL ) {
                	  Intent intent = new Intent(Intent.ACTION_VIEW);
                	  if (null != holder.strPath) {
                		  intent.setDataAndType(Uri.fromFile(new File(
                				  holder.strPath)), holder.mimeType.toLowerCase());
                		  startActivity(intent);
                	  }
                  } else if ( getCurrentItem.type == StorageType.TYPE_CLOUD ) {
                          FihFile fihFile = new FihFile();
                          fihFile.mID = holder.fID;
                          fihFile.mPath = holder.strPath;
                          fihFile.mSize = holder.size;
                          fihFile.mAppID = holder.mAppID;
                          ((FileManagerMain) getActivity()).openCloudFile2(fihFile);
                  }
            } else {
                showRemoveFavoriteDialog(mUpdateContentHandler, holder);
            }
        } else if ( mDataSourceType == StorageType.TYPE_RECENT) {
            if (holder.fIsExists == 1) {
                SpinnerListItem getCurrentItem = Utils.getCurrentItem(
                        holder.fType, holder.fName);
                if (null == getCurrentItem) {
                    throw new IllegalArgumentException(
                            "recent: get item is null!");
                }
                ArrayList<FihFile> fihfilelist = RecentDBUtil.getFihfileCus(
                        getActivity(), getCurrentItem, mViewHolderList);
                RecentDBUtil.Recent.addToRecentMenu(getActivity(), getCurrentItem,
                        fihfilelist);
                if (getCurrentItem.type == StorageType.TYPE_LOCAL) {
                    mFileOperator.openFile(new File(holder.strPath), 0,
                            holder.mimeType);
                } else if (getCurrentItem.type == StorageType.TYPE_CLOUD) {
                    FihFile fihFile = new FihFile();
                    fihFile.mID = holder.fID;
                    fihFile.mPath = holder.strPath;
                    fihFile.mSize = holder.size;
                    fihFile.mAppID = holder.mAppID;
                    ((FileManagerMain) getActivity()).openCloudFile2(fihFile);
                }                  
            } else {
                Toast.makeText(getActivity(), R.string.fih_file_browser_error_file_not_exists_txt, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void clearOptionStatus() {
    	bMultiSelectMode = false;
        clearSelectedList();
        if(null != strWhere && TextUtils.isEmpty(strWhere)) {
        	mOptionMenuState = 0;
        	Statistics.pageEnd(getActivity(),"file_select_view",138);
        	String curPageID = "file_list_apk_view";
    		short fihcurpageid = 137;
        	if(curPageID != null){
        		Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
        	}
        } else {
        	mOptionMenuState = 2;
        }
    }

    private void showSignoutAlertDlg() {
        CommonAlertDlg.createMyAlertDlg(getActivity(), getString(R.string.sign_out),
                getString(R.string.cloudengine_confirm_sign_out_txt), mUpdateContentHandler, SHOW_SIGN_OUT_ALERT);
    }

    public void updateCloudThumbnail(String path, Bitmap bmp) {}

    @Override
    public void doCancel(){
    	super.doCancel();
        mAdapter.notifyDataSetChanged();
    }
    public void doCancel2(){
    	strWhere = "";
        super.doCancel();
		resetLoader();
        mAdapter.notifyDataSetChanged();
    }

    public void handleCloudAgentResponese(CloudAgentResponseType resType, int iStatus) {
        Log.d("FileManagerDebug", "CustomFragment handleCloudAgentResponese iStatus=" + iStatus);
        switch ($SWITCH_TABLE$com$melrolia$cloudagent$CloudAgentResponseType()[resType.ordinal()]) {
            case 2:
                if (mDataSourceType != StorageType.TYPE_LOCAL) {
                    mUpdateContentHandler.sendEmptyMessage(4102);
                }
                break;
            case 7:
                {
                    mSkyDriveCommonHandler.sendEmptyMessage(261);
                    mSkyDriveCommonHandler.sendEmptyMessage(8706);
                    final int idRefreshPath = Integer.parseInt(CloudAgentUtils.getIdFromPath("/0".concat(File.separator)));
                    final FileManagerMain fileManager = (FileManagerMain) getActivity();
                    if (mDataSourceType == StorageType.TYPE_CLOUD) {
                        // re-register the callback and list the cloud root again
                        Runnable listFileRunnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    new CloudServiceProxy(fileManager.getApplicationContext())
                                            .registerCallback(SpinnerList.getCurrentSpinnerItem().appid,
                                            ((FileManagerApp) fileManager.getApplication()).getCloudAgent2().mCloudCallback);
                                    new CloudServiceProxy(fileManager.getApplicationContext())
                                            .reqListFile(SpinnerList.getCurrentSpinnerItem().appid, idRefreshPath,
                                            false);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        fileManager.executeCloudOP(listFileRunnable);
                    }
                    break;
                }
            case 8:
                {
                    mUpdateContentHandler.sendEmptyMessage(4097);
                    break;
                }
            case 17:
                {
                    ((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
                    if (iStatus == 0) {
                        mUpdateContentHandler.sendEmptyMessage(8708);
                        mUpdateContentHandler.sendEmptyMessage(4102);
                        break;
                    }
                    mUpdateContentHandler.sendEmptyMessage(8707);
                    break;
                }
            case 18:
                if (((FileManagerApp) mActivity.getApplicationContext()).DEBUG) {
                    Log.d("FileManagerTrace", "handleCloudAgentResponese NEW_RES_TYPE_LISTFILES");
                }
                if (mDataSourceType != StorageType.TYPE_LOCAL) {
                    mUpdateContentHandler.sendEmptyMessage(4102);
                }
                break;
            default:
                break;
        }
    }

    private void doCloudPaste(final String appid, final List<Long> selectedfilelist, final String toPath) {
        new Thread() {
            @Override
            public void run() {
                try {
                    ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(ApkFragment.this.getActivity(),
                            selectedfilelist, ApkFragment.this.m_iFragmentType);
                    String[] fileLists = new String[fileListArray.size()];
                    for (int i = 0; i < fileListArray.size(); i++) {
                        fileLists[i] = fileListArray.get(i);
                    }
                    new CloudServiceProxy(ApkFragment.this.getActivity().getApplicationContext())
                            .reqUploadMultiFiles(appid, fileLists, Long.parseLong(toPath), true);
                    ApkFragment.this.mUpdateContentHandler.sendEmptyMessage(8709);
                } catch (NumberFormatException e1) {
                    e1.printStackTrace();
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
                ApkFragment.this.mUpdateContentHandler.sendEmptyMessage(7);
            }
        }.start();
    }

    private void doNewPaste(Intent result, SpinnerListItem fromSpinnerItem, SpinnerListItem toSpinnerItem,
            List<Long> selectedFileList) {
        String toPath;
        switch ($SWITCH_TABLE$com$melrolia$filemanager$data$CopyState()[mCopyState.ordinal()]) {
            case 2:
                if (fromSpinnerItem.type == StorageType.TYPE_LOCAL && toSpinnerItem.type == StorageType.TYPE_LOCAL) {
                    Uri uri = (Uri) result.getParcelableExtra("DOWNLOAD_PATH");
                    if (Constants.mSdCardPermission == Constants.SdCardPermissionType.DOCUMENTFILE) {
                        DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
                        toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                        doLocalPaste(toPath, pickedDir, false, false, selectedFileList, mUpdateContentHandler);
                        break;
                    }
                    if (Constants.mSdCardPermission == Constants.SdCardPermissionType.FILE) {
                        toPath = uri.getPath();
                        doLocalPaste(toPath, false, selectedFileList, mUpdateContentHandler);
                    }
                    break;
                }
                if (fromSpinnerItem.type == StorageType.TYPE_LOCAL && toSpinnerItem.type == StorageType.TYPE_CLOUD) {
                    toPath = String.valueOf(result.getLongExtra("FETCH_FOLDER_FETCH_PATH_KEY2", 0L));
                    doCloudPaste(toSpinnerItem.appid, selectedFileList, toPath);
                }
                break;
            case 3:
                switch ($SWITCH_TABLE$com$melrolia$filemanager$data$StorageType()[fromSpinnerItem.type.ordinal()]) {
                    case 1:
                        {
                            Uri uri = (Uri) result.getParcelableExtra("DOWNLOAD_PATH");
                            if (uri != null) {
                                if (Constants.mSdCardPermission == Constants.SdCardPermissionType.DOCUMENTFILE) {
                                    if (getActivity() != null) {
                                        toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                                        DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
                                        boolean isNeedDelSdCardFile = FileOperator.getIsNeedSdCardUri(fromSpinnerItem);
                                        doLocalPaste(toPath, pickedDir, isNeedDelSdCardFile, true, selectedFileList,
                                                mUpdateContentHandler);
                                    }
                                } else if (Constants.mSdCardPermission == Constants.SdCardPermissionType.FILE) {
                                    toPath = uri.getPath();
                                    doLocalPaste(toPath, true, selectedFileList, mUpdateContentHandler);
                                }
                            } else {
                                Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
                            }
                            clearOptionStatus();
                            return;
                        }
                    case 2:
                        {
                            toPath = String.valueOf(result.getLongExtra("FETCH_FOLDER_FETCH_PATH_KEY2", 0L));
                            Log.d("FileManagerDebug", "CustomFragment move toPath=" + toPath);
                            if (!TextUtils.isEmpty(toPath)) {
                                doMoveAsync2(toPath, fromSpinnerItem, selectedFileList);
                                return;
                            }
                            doCancel();
                            return;
                        }
                    default:
                        doCancel();
                        return;
                }
            case 4:
                {
                    Uri uri = (Uri) result.getParcelableExtra("DOWNLOAD_PATH");
                    if (uri == null) {
                        Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    String inUriString = uri.toString();
                    String appid = result.getStringExtra("FETCH_FOLDER_APPID_KEY");
                    if (!TextUtils.isEmpty(inUriString)) {
                        // the target folder id follows the provider's content uri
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
                            if (TextUtils.isEmpty(toPath)) {
                                doCancel();
                                break;
                            }
                        }
                        doUploadAsync(appid, toPath, selectedFileList);
                        break;
                    }
                    doCancel();
                    break;
                }
            case 5:
                {
                    Uri uri = (Uri) result.getParcelableExtra("DOWNLOAD_PATH");
                    toPath = uri.getPath();
                    doDownloadAsync(toPath, fromSpinnerItem, selectedFileList);
                    if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                        Utils.setSpinnerFavoriteItem();
                    } else if (mDataSourceType == StorageType.TYPE_RECENT) {
                        Utils.setSpinnerRecentItem();
                    }
                    doCancel();
                    break;
                }
            default:
                ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
                doCancel();
                break;
        }
    }
}
