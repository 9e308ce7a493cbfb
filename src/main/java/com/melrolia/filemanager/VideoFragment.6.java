package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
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

@SuppressLint({"HandlerLeak", "NewApi"})
public class VideoFragment extends CustomFragment  {
	
	private static int[] $SWITCH_TABLE$com$melrolia$cloudagent$CloudAgentResponseType;
	private static int[] $SWITCH_TABLE$com$melrolia$filemanager$data$CopyState;
	private static int[] $SWITCH_TABLE$com$melrolia$filemanager$data$StorageType;
	private CustomAdapter mAdapter;
	private String strQuery;
	private int m_iSortType = 2;// default: modify date desc
	private String m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";
	private String strOrder ="";
	private CopyState mCopyState = CopyState.NORMAL;
	
	public boolean onBackPressed(){
		if(mOptionMenuState == 1){
			if(TextUtils.isEmpty(strWhere)){
				mOptionMenuState = 0;
			}else{
				mOptionMenuState = 2;
				((FileManagerMain) getActivity()).mIsSelectAll = false;
			}
			if(getActivity()!=null){
				if(mOptionMenuState==2){
					((FileManagerMain) mActivity).formatSearchTitle(mAdapter.getCount(),strQuery);
				}else{
					((FileManagerMain) mActivity).initSearchTitle();
				}
			}
			doCancel();
			
			((VideoFragment.CustomAdapter) mCustView.getAdapter()).setOptionMenuState(mOptionMenuState);

			Statistics.pageEnd(getActivity(), "file_select_view", 138);
			String curPageID = "file_list_video_view";
			short fihcurpageid = 135;
			if (curPageID != null) {
				Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
			}
			return false;
		}else if(mOptionMenuState ==2 ){
			((FileManagerMain) getActivity()).mIsSelectAll = false;
			mOptionMenuState = 0;
			strWhere="";
			changeMenuState();
			resetLoader();
			getActivity().invalidateOptionsMenu();
			mAdapter.notifyDataSetChanged();
			
			getActivity().findViewById(R.id.select_text_layout).setVisibility(View.GONE);
			
			View s=getActivity().findViewById(R.id.select_text);
			s.setVisibility(View.VISIBLE);
			
			View s2=getActivity().findViewById(R.id.topbar_back_button);
			s2.setVisibility(View.VISIBLE);
			
			View s3=getActivity().findViewById(R.id.topbar_title_layout);
			s3.setVisibility(View.VISIBLE);
			return false;
		}
		return true;
	}
	
	private void setSortType(int iSortType){
		m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey, 2);//modify_date,desc		
		if(m_iSortType != iSortType){
			m_iSortType = iSortType;
			SharedPreferences.Editor editor = mSharedPFS.edit();
			editor.putInt(m_strSortPrefsKey, m_iSortType);
			editor.commit();
			switch(m_iSortType){	
				case 0:	
					strOrder =  (m_strQuery_DISPLAY_NAME +" ASC");
					break;
				case 1:	
					strOrder =  (m_strQuery_SIZE +" ASC");
					break;
				case 2:	
					strOrder =  (m_strQuery_MODIFY_DATE +" DESC");
					break;
				case 3:	
					strOrder =  (m_strQuery_MIME_TYPE +" ASC");
					break;		
				default:
					strOrder =  (m_strQuery_MODIFY_DATE +" DESC");
			}
			resetLoader();
		}
	}

	
	@Override
	protected void switchViewMode(MenuItem item) {
		super.switchViewMode(item);
		mCustView.setAdapter(mAdapter);
		mCustView.setOnItemClickListener(mOnItemClickListener);
		mCustView.setOnItemLongClickListener(onItemLongClickListener);
		mCustView.setOnScrollListener(onScrollListener);
		mAdapter.notifyDataSetChanged();
	}

	private void doDelete(List<Long> IDs)
	{
		DeleteDialog deleteDialog = new DeleteDialog();
		deleteDialog.addCustomDeleteDialog(mActivity,this,IDs,
				mFileOperator,mUpdateContentHandler,m_iFragmentType);
	}
	
	@Override
	public void onCustomPageSelected(){
		super.onCustomPageSelected();
		startQuery();
	}

	private void setStorageSource(){
		mCurSpinnerListItem = SpinnerList.getCurrentSpinnerItem();
		if(mDataSourceType == StorageType.TYPE_LOCAL){
			String strRootPath;
			if(mCurSpinnerListItem!=null && (mCurSpinnerListItem.root!=null)){
				strRootPath = mCurSpinnerListItem.root;
			}else{
				strRootPath = SpinnerList.getCurrentSpinnerItem().root;
			}
			if(strWhere!=null && !strWhere.isEmpty()){
				strStorageSrc = " AND "+ MediaStore.Files.FileColumns.DATA	+ " LIKE '"	+
						strRootPath + File.separator + "%'";
			}else{
				strStorageSrc = MediaStore.Files.FileColumns.DATA	+ " LIKE '"	+
						strRootPath + File.separator + "%'";
			}
		}
	}
	
	/**
	 * open the file to browser.
	 * @param viewHolder
	 */
	private void viewItem(CustomFragment.ViewHolder viewHolder){
		ArrayList<CustomFragment.ViewHolder> mViewHolderList=new ArrayList<CustomFragment.ViewHolder>();
		mViewHolderList.add(viewHolder);
		if(mDataSourceType == StorageType.TYPE_LOCAL)
		{
			ArrayList<FihFile> fihfilelist = RecentDBUtil.getFihfileCus(getActivity(), SpinnerList.getCurrentSpinnerItem(), mViewHolderList);
			RecentDBUtil.Recent.addToRecentMenu(getActivity(), SpinnerList.getCurrentSpinnerItem(), fihfilelist) ;
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setDataAndType(viewHolder.uri,viewHolder.mimeType.toLowerCase());
			startActivity(intent);
		}else if(mDataSourceType == StorageType.TYPE_CLOUD)
		{
			ArrayList<FihFile> fihfilelist = RecentDBUtil.getFihfileCus(getActivity(), SpinnerList.getCurrentSpinnerItem(), mViewHolderList);
			RecentDBUtil.Recent.addToRecentMenu(getActivity(), SpinnerList.getCurrentSpinnerItem(), fihfilelist) ;
			FihFile fihFile=new FihFile();
			fihFile.mID=viewHolder.fileID;
			fihFile.mPath=viewHolder.strPath;
			fihFile.mSize=viewHolder.size;
			fihFile.mAppID=viewHolder.mAppID;
			((FileManagerMain)getActivity()).openCloudFile2(fihFile);
		}else if(mDataSourceType == StorageType.TYPE_FAVORITE)
		{
			if(viewHolder.fIsExists == 1)
			{
				SpinnerListItem getCurrentItem=null;
				getCurrentItem = Utils.getCurrentItem(viewHolder.fType,viewHolder.fName);
				if(getCurrentItem==null)
				{
					throw new IllegalArgumentException("Favorite: get item is null!");
				}

				ArrayList<FihFile> fihfilelist = RecentDBUtil.getFihfileCus(getActivity(), getCurrentItem, mViewHolderList);
				RecentDBUtil.Recent.addToRecentMenu(getActivity(), getCurrentItem, fihfilelist) ;
				if(getCurrentItem.type == StorageType.TYPE_LOCAL)
				{
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.setDataAndType(viewHolder.uri,viewHolder.mimeType.toLowerCase());
					startActivity(intent);
				}else if(getCurrentItem.type == StorageType.TYPE_CLOUD)
				{
					FihFile fihFile=new FihFile();
					fihFile.mID=viewHolder.fID;
					fihFile.mPath=viewHolder.strPath;
					fihFile.mSize=viewHolder.size;
					fihFile.mAppID=viewHolder.mAppID;
					((FileManagerMain)getActivity()).openCloudFile2(fihFile);
				}
			}else{
				showRemoveFavoriteDialog(mUpdateContentHandler,viewHolder);
			}
		}else if(mDataSourceType == StorageType.TYPE_RECENT){
			if(viewHolder.fIsExists==1){
				SpinnerListItem getCurrentItem=null;
				getCurrentItem = Utils.getCurrentItem(viewHolder.fType,viewHolder.fName);
				if(getCurrentItem==null)
				{
					throw new IllegalArgumentException("recent: get item is null!");
				}
				ArrayList<FihFile> fihfilelist = RecentDBUtil.getFihfileCus(getActivity(), getCurrentItem, mViewHolderList);
				RecentDBUtil.Recent.addToRecentMenu(getActivity(), getCurrentItem, fihfilelist);
				if(getCurrentItem.type == StorageType.TYPE_LOCAL)
				{
					mFileOperator.openFile(new File(viewHolder.strPath), 0, viewHolder.mimeType);
				}else if(getCurrentItem.type == StorageType.TYPE_CLOUD)
				{
					FihFile fihFile=new FihFile();
					fihFile.mID=viewHolder.fID;
					fihFile.mPath=viewHolder.strPath;
					fihFile.mSize=viewHolder.size;
					fihFile.mAppID=viewHolder.mAppID;
					((FileManagerMain)getActivity()).openCloudFile2(fihFile);
				}
			}else{
				
				Toast.makeText(getActivity(),
						R.string.fih_file_browser_error_file_not_exists_txt,Toast.LENGTH_SHORT).show();
				
			}
		}
	}
	
	/**
	 * operation is cancel
	 */
	private void clearOptionStatus(){
		bMultiSelectMode = false;
		clearSelectedList();
		if(strWhere != null && TextUtils.isEmpty(strWhere)){
			mOptionMenuState = 0;
			Statistics.pageEnd(getActivity(), "file_select_view", 138);
			String curPageID = "file_list_video_view";
			short fihcurpageid = 135;
			if (curPageID != null) {
				Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
			}
		}else{
			mOptionMenuState = 2;
		}
	}
	
	private void showSignoutAlertDlg()
	{
		CommonAlertDlg.createMyAlertDlg(getActivity(), getString(R.string.sign_out),getString(R.string.cloudengine_confirm_sign_out_txt), mUpdateContentHandler, 8192);	
	}
	
	
	public void updateCloudThumbnail(String path,Bitmap bmp){
		if(path != null && bmp != null){
			AbsListView absCustView = getMyView();
			if(absCustView != null
			    && m_iMyViewState == 0){
				int iFirst = absCustView.getFirstVisiblePosition();
				int iLast = absCustView.getLastVisiblePosition();
				
				if(iFirst>=0 && iLast>=0
				   && iFirst<absCustView.getCount()
				   && iLast<absCustView.getCount()){	
					int iMin = iFirst<iLast?iFirst:iLast;
					int iMax = iFirst<iLast?iLast:iFirst;
					
					View item;
					ViewHolder holder;	
					
					for(int i=iMax; i>=iMin; i--)
					{
						item = absCustView.getChildAt(iMax-i);
						holder = (ViewHolder)item.getTag();
						if(holder==null){
							continue;
						}
						if(holder.strPath!=null && holder.strPath.equals(path))
						{
							holder.image.setImageBitmap(bmp);
							break;
						}
					}							
				}						
			}
		}
	}
	
	@Override
	public void doCancel(){
	
		super.doCancel();
		mAdapter.notifyDataSetChanged();
		
	}
	
	public void doCancel2(){// reset the strWhere 
		strWhere="";
		super.doCancel();
		resetLoader();
		mAdapter.notifyDataSetChanged();
		
	}
	
	
	public void handleCloudAgentResponese(CloudAgentResponseType resType,  int iStatus)
    {
		Log.d("VideoFlow", "CustomFragment handleCloudAgentResponese iStatus="+iStatus);
		switch($SWITCH_TABLE$com$melrolia$cloudagent$CloudAgentResponseType()[resType.ordinal()]){
		case 2:
			if(mDataSourceType != StorageType.TYPE_LOCAL){
				mUpdateContentHandler.sendEmptyMessage(4102);
			}
			break;
		case 7:
			mSkyDriveCommonHandler.sendEmptyMessage(261);
			mSkyDriveCommonHandler.sendEmptyMessage(8706);
			int idRefreshPath = Integer.parseInt(CloudAgentUtils.getIdFromPath("/" + "0" + File.separator));   //to do update the current path
			final FileManagerMain fileManager = ((FileManagerMain)getActivity());
			if(mDataSourceType == StorageType.TYPE_CLOUD)
			{
				Runnable listFileRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						try {
							new CloudServiceProxy(fileManager.getApplicationContext()).registerCallback(SpinnerList.getCurrentSpinnerItem().appid, 
									((FileManagerApp)fileManager.getApplication()).getCloudAgent2().mCloudCallback);
							new CloudServiceProxy(fileManager.getApplicationContext()).reqListFile(SpinnerList.getCurrentSpinnerItem().appid, idRefreshPath, false);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				};
				fileManager.executeCloudOP(listFileRunnable);
			}		
			break;
		case 8:
			mUpdateContentHandler.sendEmptyMessage(4097);
			break;
		case 17:
			((FileManagerMain)getActivity()).dismissLoaderWaitDlg();
			if(iStatus == 0){
               mUpdateContentHandler.sendEmptyMessage(8708);
			   mUpdateContentHandler.sendEmptyMessage(4102);			  
			}
			else{
				mUpdateContentHandler.sendEmptyMessage(8707);		
			}
			break;	
		case 18:
			if(((FileManagerApp)mActivity.getApplicationContext()).DEBUG)
				Log.d("VideoDebug", "handleCloudAgentResponese NEW_RES_TYPE_LISTFILES");
			if(mDataSourceType != StorageType.TYPE_LOCAL){
			mUpdateContentHandler.sendEmptyMessage(4102);}
			break;	
		default:
			break;
		}
    }

	private void doCloudPaste(final String appid,final List<Long> selectedfilelist,final String toPath) {
		new Thread() {
			@Override
			public void run() {
				 try{
					ArrayList<String> fileListArray =  DeleteDialog.getFilePathArrayFromID(getActivity(), selectedfilelist, m_iFragmentType);
					String fileLists[] = new String[fileListArray.size()];
				    for(int i=0; i < fileListArray.size(); i++ ) {
			       	   fileLists[i] = fileListArray.get(i);
			        }
			    	new CloudServiceProxy(getActivity().getApplicationContext()).reqUploadMultiFiles(appid, fileLists, Long.parseLong(toPath), true);
			    	mUpdateContentHandler.sendEmptyMessage(8709);
				}catch(NumberFormatException e){
					e.printStackTrace();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				mUpdateContentHandler.sendEmptyMessage(7);
			}
		}.start();
	}
	
	private void doNewPaste(Intent result,SpinnerListItem fromSpinnerItem,SpinnerListItem toSpinnerItem,List<Long> selectedFileList){
		Uri uri = null;
		String toPath = null;
		
		switch($SWITCH_TABLE$com$melrolia$filemanager$data$CopyState()[mCopyState.ordinal()]){
		case 2:
			if(fromSpinnerItem.type == StorageType.TYPE_LOCAL
		    && toSpinnerItem.type == StorageType.TYPE_LOCAL){
			uri = result.getParcelableExtra("DOWNLOAD_PATH");
			if(Constants.mSdCardPermission == Constants.SdCardPermissionType.DOCUMENTFILE){
				DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
				toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
				doLocalPaste(toPath,pickedDir,false,false,selectedFileList,mUpdateContentHandler);
			}else if(Constants.mSdCardPermission == Constants.SdCardPermissionType.FILE){
				toPath = uri.getPath();
				doLocalPaste(toPath,false,selectedFileList,mUpdateContentHandler);
			}
			}else if(fromSpinnerItem.type == StorageType.TYPE_LOCAL
		         &&	toSpinnerItem.type == StorageType.TYPE_CLOUD){
			long toId = result.getLongExtra("FETCH_FOLDER_FETCH_PATH_KEY2", 0);
			toPath = String.valueOf(toId);
			doCloudPaste(toSpinnerItem.appid, selectedFileList,toPath);
			}
			break;
		case 3:
			switch($SWITCH_TABLE$com$melrolia$filemanager$data$StorageType()[fromSpinnerItem.type.ordinal()]){
			case 1:
				uri = result.getParcelableExtra("DOWNLOAD_PATH");				
				if(uri != null){
				if(Constants.mSdCardPermission == Constants.SdCardPermissionType.DOCUMENTFILE){
						if (getActivity() != null) {
						toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
						DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
						boolean isNeedDelSdCardFile = FileOperator.getIsNeedSdCardUri(fromSpinnerItem);
						doLocalPaste(toPath,pickedDir,isNeedDelSdCardFile,true,selectedFileList,mUpdateContentHandler);
					}
				}else if(Constants.mSdCardPermission == Constants.SdCardPermissionType.FILE){
						toPath = uri.getPath();
						doLocalPaste(toPath,true,selectedFileList,mUpdateContentHandler);
					}
				}else{
					Toast.makeText(mActivity, R.string.fih_file_browser_uri_null,
							Toast.LENGTH_SHORT).show();
				}
				clearOptionStatus();
				break;
			case 2:
				long toId = result.getLongExtra("FETCH_FOLDER_FETCH_PATH_KEY2", 0);
				toPath = String.valueOf(toId);
				Log.d("VideoFlow", "CustomFragment move toPath="+toPath);
				if(!TextUtils.isEmpty(toPath)){
					doMoveAsync2(toPath,fromSpinnerItem,selectedFileList);
				}else{
					doCancel();
				}
				break;
			default:
				doCancel();
				break;
			}
			break;
		case 4:
			uri = result.getParcelableExtra("DOWNLOAD_PATH");
			if(uri != null){
				String path = uri.toString();
				String appid = result.getStringExtra("FETCH_FOLDER_APPID_KEY");
				if(!TextUtils.isEmpty(path)){
					if (path.startsWith(CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI.toString())) {
						toPath = path.substring(CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI
								.toString().length() + 1);
					} else if(path.startsWith(CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI.toString())) {
						toPath = path.substring(CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI
								.toString().length() + 1);
					} else if(path.startsWith(CloudStoreInfo.AccountContextInfoColumns.CLOUD_CONTENT_URI.toString())) {
						toPath = path.substring(CloudStoreInfo.AccountContextInfoColumns.CLOUD_CONTENT_URI
							.toString().length() + 1);
					} else{
					  toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
					  if(TextUtils.isEmpty(toPath)){
						  doCancel();
						  break;
					  }
				}
					doUploadAsync(appid, toPath, selectedFileList);
				}else{
					doCancel();
				}
			}else{
				Toast.makeText(mActivity, R.string.fih_file_browser_uri_null,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case 5:
			uri = result.getParcelableExtra("DOWNLOAD_PATH");
			toPath = uri.getPath();
			
			doDownloadAsync(toPath, fromSpinnerItem, selectedFileList);
			if(mDataSourceType == StorageType.TYPE_FAVORITE){
				Utils.setSpinnerFavoriteItem();
			}else if(mDataSourceType == StorageType.TYPE_RECENT){
				Utils.setSpinnerRecentItem();
			}
			doCancel();
			break;
		default:
			ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
			doCancel();
			break;
		}
	}
}
