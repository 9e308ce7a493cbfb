package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.melrolia.ScoringMech.ScoringMech;
import com.melrolia.cloudclient.FolderInfo;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.provider.ApksProvider;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.provider.RecentDBUtil;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.netstorage.CreateFolderDialog;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.util.ArrayList;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class ApkFragment extends CustomFragment {
    
    private CustomAdapter mAdapter;
    private File mContextFile = new File("");

    private int m_iSortType = 2;

    private ViewHolder mCurHolder = null;
    private String mAppID = "";
    
    private CopyState mCopyState = CopyState.NORMAL;
    
    private Toast mNoPermissionToast = null;

    private short fihpageid;
    
    public boolean myOptionsItemSelected(MenuItem item) {
        ViewHolder holder= new ViewHolder();
        holder.type=mDataSourceType;
        Uri currentUri = null;
        if(mCheckedItems!=null&&mCheckedItems.size() == 1 ){
            if(mDataSourceType == StorageType.TYPE_LOCAL){
                currentUri = Uri.withAppendedPath(
                        ApksProvider.CONTENT_AUTHORITY_SLASH, "apk/" + Long.toString(mCheckedItems.get(0)));
                mCurHolder = getAPKsHolderFromUri(currentUri,holder, SpinnerList.getCurrentSpinnerItem());
                mContextFile = new File(mCurHolder.strPath);
            }else if(mDataSourceType == StorageType.TYPE_CLOUD){
                currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(mCheckedItems.get(0)));
                mCurHolder = getAPKsHolderFromUri(currentUri,holder, SpinnerList.getCurrentSpinnerItem());
            }
        }
        
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.menu_cancel:
                doCancel();
                Statistics.pageEnd(getActivity(), "file_select_view", 0x8a);
                Statistics.pageStatistics(getActivity(),
                CustomType[m_iFragmentType],
                Statistics.fihPageType[m_iFragmentType]);
                break;
            case R.id.about:
                EventID="about_button";
                fiheventid = 1010; 
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                Intent about = new Intent();
                if(CDAUtils.isFihPhone()){
                about.setClass(getActivity(), About.class);
                startActivity(about);
                }
                else{
                    about.setClass(getActivity(), AboutForNonFocusPhone.class);
                    startActivity(about);
                }
                break;
            case R.id.refresh:
                EventID="refresh_button";
                fiheventid = 106; 
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                resetLoader();
                break;
            case R.id.sign_out:
                if (!ActivityManager.isUserAMonkey()) {
                    showSignoutAlertDlg();
                }
                break;
            
            case R.id.cloudbtn:
                EventID="cloud_storage_account_button";
                fiheventid = 1011; 
                Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
                
                startActivity(new Intent("com.melrolia.cloudagent2.ACCOUNT_LIST"));
                break;

            case R.id.viewmode_switch:
                EventID="view_switch_button";
                fiheventid = 103; 
                Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
                switchViewMode(item);
                break;
            case R.id.select_item:
                bMultiSelectMode = true;
                mOptionMenuState = 1;
                ((CustomAdapter)mCustView.getAdapter())
                    .setOptionMenuState(mOptionMenuState);
                if (getActivity() != null) {
                    ((FileManagerMain) getActivity()).updateSelectionText(mCheckedItems
                            .size());
                }
               changeMenuState();
                break;
            case R.id.sort_img:
                EventID="sorting_switch_button";
                fiheventid = 105; 
                Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
                mOptionMenuState = 0;
                final String[] items = new String[3];
                items[0] = getString(R.string.fih_file_browser_sort_name_menu_txt);
                items[1] = getString(R.string.fih_file_browser_sort_size_menu_txt);
                items[2] = getString(R.string.sort_lastmodify);
                SortDialog sortDialog = new SortDialog(mActivity);
                sortDialog.addSortDialog(getString(R.string.sort_label), items, m_iSortType, mSortHandler);
                break;
            case R.id.search:
                EventID="search_button";
                fiheventid = 107; 
                Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
                Intent searchFilter = new Intent(
                        getActivity().getApplicationContext(),
                        FileSearchFilter.class);
                searchFilter.putExtra("SPINNER_CURRENT_ITEM_ISCLOUD",SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_CLOUD);
                searchFilter.putExtra("IS_FROM_CUSTOMFRAGMENT", true);
                startActivityForResult(searchFilter, 8711);
                break;
            case R.id.show_hide:
                EventID="show_hidden_files_button";
                fiheventid = 108; 
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                doShowHide();
                break;
            case R.id.btn_search_back:
                mOptionMenuState = 0;
                strWhere="";
                resetLoader();
                getActivity().invalidateOptionsMenu();
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.copy:
                if(mOptionMenuState == 1){
                    EventID="multi_files_copy_button";
                    fiheventid = 1035; 
                    Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
                }
                mCopyState = CopyState.COPY;
                selectPath(1, 1);
                break;
            case R.id.move:
                if(mOptionMenuState == 1){
                    EventID="multi_files_move_button";
                    fiheventid = 1036; 
                    Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
                }
                if(mDataSourceType == StorageType.TYPE_FAVORITE){
                    setCusSpinnerCurFileItem();
                }else if(mDataSourceType == StorageType.TYPE_RECENT){
                    setCusSpinnerCurRecentFileItem();
                }
                mCopyState = CopyState.MOVE;
                switch (SpinnerList.getCurrentSpinnerItemType()) {
                case TYPE_LOCAL:
                    selectPath(1, 2);
                    return false;
                case TYPE_CLOUD:
                    selectPath(32, 2);
                    return false;
                default:
                    break;
                }
                break;
            case R.id.share:
                EventID="multi_files_share_button";
                fiheventid = 1039; 
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                if(mCheckedItems!=null){
                    if(mDataSourceType==StorageType.TYPE_LOCAL){
                        if(mCheckedItems.size() > 1){
                            ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(
                                    getActivity(), mCheckedItems, m_iFragmentType);
                            mFileOperator.sendFile(fileListArray, this);
                        }else{
                            mFileOperator.sendFile(mContextFile, mCurHolder.mimeType, this);
                        }
                    }else if(mDataSourceType==StorageType.TYPE_FAVORITE){
                        if(mCheckedItems.size() > 1){
                            ArrayList<String> fileListArray = FavoriteDBUtil.MyFavorite.getFilePathArrayByIDFromFavorite(
                                    getActivity(),getFavoriteIDList());
                            mFileOperator.sendFile(fileListArray, this);
                        }else{
                            File file = new File(mCurHolder.strPath);
                            mFileOperator.sendFile(file, mCurHolder.mimeType, this);
                        }
                    }else if(mDataSourceType==StorageType.TYPE_RECENT){
                        if(mCheckedItems.size() > 1){
                            ArrayList<String> fileListArray = RecentDBUtil.Recent.getFilePathArrayByIDFromRecent(
                                    getActivity(),getRecentIDList());
                            mFileOperator.sendFile(fileListArray, this);
                        }else{
                            File file = new File(mCurHolder.strPath);
                            mFileOperator.sendFile(file, mCurHolder.mimeType, this);
                        }
                    }
                }
                    
                break;
            case R.id.upload:
                if(mOptionMenuState == 1){
                    EventID="multi_files_upload_button";
                    fiheventid = 1040; 
                    Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
                }
                
                if (!Utils.isNetworkConnected(getActivity())) {// check network
                    ToastUtil.showToast(getActivity(), R.string.no_network_connection);
                    break;
                }
                mCopyState = CopyState.UPLOAD;
                ((FileManagerMain) getActivity())
                        .selectDataSourceUpload(mUpdateContentHandler);
                break;
            case R.id.download:
                if(mOptionMenuState == 1){
                    EventID="multi_files_download_button";
                    fiheventid = 1041; 
                    Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
                }
                mCopyState = CopyState.DOWNLOAD;
                selectPath(1, 4);
                break;
            case R.id.delete:
                ArrayList<Long> IDList = new ArrayList<Long>(getSelectedList());
                if(mOptionMenuState == 1){
                    EventID="multi_files_delete_button";
                    fiheventid = 1037; 
                    Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
                }
                if (StorageType.TYPE_LOCAL == mDataSourceType) {
                    if (getActivity() != null) {
                        if (FileOperator.getSdCardPermission(getActivity(), SpinnerList.getCurrentSpinnerItem().root)){
                            doDelete(IDList);
                        } else {
                            if(FileOperator.getIsFihPhoneAndCarryKitKat() &&
                                    SpinnerList.getCurrentSpinnerItem().isRemovable){
                                if(mNoPermissionToast == null){
                                    mNoPermissionToast = Toast.makeText(getActivity(), R.string.fih_file_browser_error_operation_sdcard, Toast.LENGTH_LONG);
                                }
                                mNoPermissionToast.show();
                            }
                            else{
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
                break;
            case R.id.select_all:
                selectAll();
                break;
            case R.id.add_to_my_favorite: {
               SpinnerListItem getCurrentItem;
               if(mDataSourceType==StorageType.TYPE_RECENT){
                   ViewHolder viewHolder = mCheckItemViewHolderList.get(0);
                   getCurrentItem = Utils.getCurrentItem(viewHolder.fType, viewHolder.fName);
               }else{
                   getCurrentItem =  SpinnerList.getCurrentSpinnerItem();
               }
               if(getCurrentItem != null){
                   ArrayList<ViewHolder> holderlist = new ArrayList<ViewHolder>(mCheckItemViewHolderList);
                   if(mFileOperator!=null){
                       mFileOperator.FavoriteOpeCusAddThread(holderlist,getCurrentItem,getActivity(),
                               mUpdateContentHandler);
                   }
               }
               doCancel();
              break;  
            }
            case R.id.remove_from_my_favorite:
                SpinnerListItem curitem =  SpinnerList.getCurrentSpinnerItem();
                ArrayList<ViewHolder> holderlist = new ArrayList<ViewHolder>(mCheckItemViewHolderList);
                if(mFileOperator!=null){
                    mFileOperator.FavoriteOpeCusRemoveThread(holderlist,curitem,getActivity(),
                            mUpdateContentHandler);
                }
                doCancel();
                break;  
                
            case R.id.set_wallpaper:
                if(mDataSourceType == StorageType.TYPE_LOCAL){
                    EventID="file_set_as_button";
                    fiheventid = 1046; 
                    Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
                    Intent i = new Intent(Intent.ACTION_ATTACH_DATA);
                    i.setDataAndType(mCurHolder.uri, "image/*");
                    i.putExtra("mimeType", "image/*");
                    startActivityForResult(Intent.createChooser(i,
                            getText(R.string.fih_file_browser_set_image_txt)),
                            8725);
                }else{// cloud wallpaper
                    EventID="file_set_as_button";
                    fiheventid = 1046; 
                    Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
                    if (!Utils.isNetworkConnected(getActivity())) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.no_network_connection,
                                Toast.LENGTH_SHORT).show();
                        break;
                    }
                    FihFile setwallpaperf = new FihFile();
                    setwallpaperf.mID = mCurHolder.fileID;
                    setwallpaperf.mPath = mCurHolder.strPath;
                    setwallpaperf.mSize = mCurHolder.size;
                    setwallpaperf.mAppID = mCurHolder.mAppID;
                    
                    Intent mainIntent = new Intent();
                    mainIntent.setType(mCurHolder.mimeType);
                    mainIntent.setAction(Intent.ACTION_ATTACH_DATA);
                    mainIntent.putExtra("mimeType", "image/*");
                    chooser_cloud = createMyChooser(
                            SpinnerList.getCurrentSpinnerItem(), mainIntent,
                            R.string.fih_file_browser_set_image_txt,setwallpaperf);
                    chooser_cloud.show();
                }
                break;
            case R.id.shortcut:
                EventID="file_shortcut_button";
                fiheventid = 1026; 
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                ToastUtil.showToast(mActivity, R.string.fih_file_Add_shortcut_success);
                if(mDataSourceType == StorageType.TYPE_FAVORITE){
                   SpinnerListItem getCurrentItem = Utils.getCurrentItem(mCurHolder.fType, mCurHolder.fName);
                   if(getCurrentItem != null){
                       if(getCurrentItem.type==StorageType.TYPE_LOCAL){
                           mContextFile = new File(mCurHolder.strPath);
                       }
                       addShortcut(getCurrentItem,mContextFile,mCurHolder);
                   }else{
                       Log.d("myfavorite", "myfavorite state exception!");
                   }
                }
                else if(mDataSourceType == StorageType.TYPE_RECENT){
                    SpinnerListItem getCurrentItem = Utils.getCurrentItem(mCurHolder.fType, mCurHolder.fName);
                    if(getCurrentItem != null){
                        if(getCurrentItem.type==StorageType.TYPE_LOCAL){
                            mContextFile = new File(mCurHolder.strPath);
                        }
                        addShortcut(getCurrentItem,mContextFile,mCurHolder);
                    }else{
                        Log.d("recent", "recent state exception!");
                    }
                }
                else{
                    addShortcut(SpinnerList.getCurrentSpinnerItem(), mContextFile,mCurHolder);
                }
                ScoringMech.finishTask(0, 1);
                break;
                
            case R.id.sharelink:
                showWaitDialog();
                if(mDataSourceType == StorageType.TYPE_CLOUD){
                    doCusShareLink(SpinnerList.getCurrentSpinnerItem(),mCurHolder.fileID);
                }
                else if(mDataSourceType == StorageType.TYPE_FAVORITE || mDataSourceType == StorageType.TYPE_RECENT){
                    SpinnerListItem getCurrentItem = Utils.getCurrentItem(mCurHolder.fType, mCurHolder.fName);
                    if(getCurrentItem != null){
                        if(getCurrentItem.type==StorageType.TYPE_CLOUD){
                            doCusShareLink(getCurrentItem,mCurHolder.fID);
                        }
                    }
                }
                    
                doCancel();
                break;
            case R.id.compress:
                if(mOptionMenuState == 1){
                    EventID="multi_files_compress_button";
                    fiheventid = 1038; 
                    Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                }
                ArrayList<String> selectedFileList = new ArrayList<String>();
                if(mCheckItemViewHolderList != null && mCheckItemViewHolderList.size() > 0){
                    for(int i=0; i < mCheckItemViewHolderList.size(); i++){
                        selectedFileList.add(mCheckItemViewHolderList.get(i).strPath);
                    }
                }
                
                doZip(selectedFileList);
                break;
            case R.id.rename:
                EventID="file_rename_button";
                fiheventid = 1030; 
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                SpinnerListItem spitem = SpinnerList.getCurrentSpinnerItem();
                if (spitem.type == StorageType.TYPE_LOCAL) {
                    if (getActivity() != null) {
                        if (FileOperator.getSdCardPermission(getActivity(),
                                SpinnerList.getCurrentSpinnerItem().root)) {
                            doRename(getActivity(), mCurHolder,
                                    mSkyDriveCommonHandler,spitem);
                        } else {
                            if (FileOperator.getIsFihPhoneAndCarryKitKat()
                                    && SpinnerList.getCurrentSpinnerItem().isRemovable) {
                                if (mNoPermissionToast == null) {
                                    mNoPermissionToast = Toast.makeText(getActivity(),
                                            R.string.fih_file_browser_error_operation_sdcard,
                                            Toast.LENGTH_LONG);
                                }
                                mNoPermissionToast.show();
                            } else {
                                DeleteDialog deleteDialog = new DeleteDialog();
                                deleteDialog.getSdCardUriDialog(mActivity, this,
                                        8715);
                            }
                        }

                    }

                }else if(spitem.type == StorageType.TYPE_CLOUD){
                    new CreateFolderDialog(mActivity, this.mSkyDriveCommonHandler,
                            com.melrolia.netstorage.Constants.NEWFOLDER_RENAME,
                            mCurHolder.strName, false);
                }else if(spitem.type == StorageType.TYPE_FAVORITE || spitem.type == StorageType.TYPE_RECENT){
                    SpinnerListItem getCurrentItem = Utils.getCurrentItem(mCurHolder.fType, mCurHolder.fName);
                    if(getCurrentItem != null){
                        if(getCurrentItem.type==StorageType.TYPE_LOCAL){
                            if (getActivity() != null) {
                                if (FileOperator.getSdCardPermission(getActivity(),
                                        getCurrentItem.root)) {
                                    doRename(getActivity(), mCurHolder,
                                            mSkyDriveCommonHandler,getCurrentItem);
                                } else {
                                    if (FileOperator.getIsFihPhoneAndCarryKitKat()
                                            && getCurrentItem.isRemovable) {
                                        if (mNoPermissionToast == null) {
                                            mNoPermissionToast = Toast.makeText(getActivity(),
                                                    R.string.fih_file_browser_error_operation_sdcard,
                                                    Toast.LENGTH_LONG);
                                        }
                                        mNoPermissionToast.show();
                                    } else {
                                        DeleteDialog deleteDialog = new DeleteDialog();
                                        deleteDialog.getSdCardUriDialog(
                                                mActivity,
                                                this,
                                                8715);
                                    }
                                }

                            }
                        }else if(getCurrentItem.type == StorageType.TYPE_CLOUD){
                            new CreateFolderDialog(mActivity, this.mSkyDriveCommonHandler,
                                    com.melrolia.netstorage.Constants.NEWFOLDER_RENAME,
                                    mCurHolder.strName, false);
                        }
                    }
                    
                }
                break;
            case R.id.detail:
                EventID="file_details_button";
                fiheventid = 1034; 
                Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
                if(mDataSourceType==StorageType.TYPE_LOCAL){
                    mFileOperator.getDetails(mContextFile, mCurHolder.mimeType);
                }else if(mDataSourceType==StorageType.TYPE_CLOUD){
                    FolderInfo itemInfo = new FolderInfo();
                    itemInfo.size = mCurHolder.size;
                    itemInfo.strLastModifyTime = mCurHolder.strDate;
                    itemInfo.strFullPathName = mCurHolder.strPath;
                    itemInfo.type = FolderInfo.CloudFileType.File_Type;
                    itemInfo.name = mCurHolder.strName;
                    itemInfo.mimetype = mCurHolder.mimeType;
                    FihFile fihFile = new FihFile(itemInfo);
                    mFileOperator.getCloudFileDetail(fihFile);
                }else if(mDataSourceType==StorageType.TYPE_FAVORITE){
                    if(mCurHolder.fIsExists==1){
                        SpinnerListItem getCurrentItem = Utils.getCurrentItem(mCurHolder.fType, mCurHolder.fName);
                        if(getCurrentItem != null){
                            if(getCurrentItem.type==StorageType.TYPE_LOCAL){
                                File file = new File(mCurHolder.strPath);
                                mFileOperator.getDetails(file, mCurHolder.mimeType);
                            }else if(getCurrentItem.type==StorageType.TYPE_CLOUD){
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
                                mFileOperator.getCloudFileDetail(fihFile);
                            }
                        }
                        
                    }else{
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
                }else if(mDataSourceType==StorageType.TYPE_RECENT){
                    if(mCurHolder.fIsExists==1){
                        SpinnerListItem getCurrentItem = Utils.getCurrentItem(mCurHolder.fType, mCurHolder.fName);
                        if(getCurrentItem != null){
                            if(getCurrentItem.type==StorageType.TYPE_LOCAL){
                                File file = new File(mCurHolder.strPath);
                                mFileOperator.getDetails(file, mCurHolder.mimeType);
                            }else if(getCurrentItem.type==StorageType.TYPE_CLOUD){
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
                        
                    }else{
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
                ScoringMech.finishTask(0, 1);
                doCancel();
                break;
            default:
                break;
        }
        return false;
    }

}
