package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2v.CloudAgentCallbackListener2;
import com.melrolia.cloudagent2v.CloudAgentUtils;
import com.melrolia.cloudclient.CloudStoreInfo;
import com.melrolia.cloudclient.FolderInfo;
import com.melrolia.common.cloud.CloudHelper;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.mimetype.MimeTypeMap;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.log.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class FileManagerMain extends Activity implements FragmentListener, CloudAgentCallbackListener2, View.OnClickListener {

    private static final String TAG = FileManagerMain.class.getSimpleName();
    private static final boolean DEBUG = true;
    private static FileManagerApp mFileManagerAP = null;
    public MyViewPager mViewPager;
    private boolean m_bSearch = false;
    private static int m_gCurPageIndex = 0;
    private static String mHotRemovedPath;
    private DragLayout mDragLayout;  //左右拖拽式菜单栏
    android.widget.PopupMenu popup;
    @SuppressLint("UseSparseArrays") //保存了当前每个page对应的Fragment, map<page-index, Fragment>
    public Map<Integer, Fragment> mFragmentMap = new HashMap<Integer, Fragment>();

    private boolean mRegisterFileManagerReceiver = false;
    private boolean mRegisterLoginReceiver = false;
    private Activity mMyActivty;
    private static SharedPreferences sharedPreferences;

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        MyLog.d(TAG, "onOptionsItemSelected");
        int position = mViewPager.getCurrentItem();
        MyLog.d(TAG, "position = " + position);
        Fragment fragment = mFragmentMap.get(position);
        if (fragment instanceof FileListFragment) {
            ((FileListFragment)fragment).myOptionsItemSelected(item);
        } else if (fragment instanceof PhotoFragment) {
            ((PhotoFragment) fragment).myOptionsItemSelected(item);
        } else if (fragment instanceof AudioFragment) {
            ((AudioFragment) fragment).myOptionsItemSelected(item);
        } else if (fragment instanceof VideoFragment) {
            ((VideoFragment) fragment).myOptionsItemSelected(item);
        } else if (fragment instanceof DocumentFragment) {
            ((DocumentFragment) fragment).myOptionsItemSelected(item);
        } else if (fragment instanceof ApkFragment) {
            ((ApkFragment) fragment).myOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSearchRequested() {
        m_bSearch = true;
        invalidateOptionsMenu();
        return super.onSearchRequested();
    }
    
    @Override
    public void onBackPressed() {
    	int index = mViewPager.getCurrentItem();
        Fragment fragment = mFragmentMap.get(index);
        if (popup != null)
        	popup.dismiss();
        if (mDragLayout.getStatus() == DragLayout.Status.Open)
        mDragLayout.close();
        else if (fragment instanceof FileListFragment) {
            boolean bRet = ((FileListFragment)fragment).onBackPressed();
            if (bRet){
	            super.onBackPressed();
            }
        } else if (fragment instanceof PhotoFragment) {
            boolean bRet = ((PhotoFragment)fragment).onBackPressed();
            if (bRet){
	            super.onBackPressed();
            }
        } else if (fragment instanceof AudioFragment) {
	        boolean bRet = ((AudioFragment)fragment).onBackPressed();
	        if (bRet){
	           super.onBackPressed();
	        }
        } else if (fragment instanceof VideoFragment) {
	    	boolean bRet = ((VideoFragment) fragment).onBackPressed();
	    	if (bRet){
	            super.onBackPressed();
	        }
	    } else if (fragment instanceof DocumentFragment) {
        	boolean bRet = ((DocumentFragment) fragment).onBackPressed();
        	if (bRet){
	            super.onBackPressed();
	        }
	    } else if (fragment instanceof ApkFragment) {
        	boolean bRet = ((ApkFragment) fragment).onBackPressed();
	    	if (bRet){
	            super.onBackPressed();
	        }
	    }else{
        	super.onBackPressed();
        }
    }

    //register the custom fragment
    @Override
    public void onFragmentAttach(Fragment fragment, int iPosition) {
        if(mFragmentMap.containsKey(iPosition)) {
            mFragmentMap.remove(iPosition);
        }
        mFragmentMap.put(iPosition, fragment);
    }

    //unregister the custom fragment
    @Override
    public void onFragmentDetach(Fragment fragment, int iPosition) {
        if(mFragmentMap.containsKey(iPosition)) {
            mFragmentMap.remove(iPosition);
        }
    }

    public static FileManagerApp getFileManagerAP() {
        return mFileManagerAP;
    }

    public static int getCurPageIndex() {
        return m_gCurPageIndex;
    }

    //判断当前的Fragment是否位于顶层
    public boolean isFragmentTopView(Fragment myFragment) {
    	Fragment fragment = mFragmentMap.get(m_gCurPageIndex);
        if((fragment == null) || (!fragment.equals(myFragment)))
        	return false;
        return true;
    }

    public boolean isCurrentVisible(Fragment myFragment) {
    	int position = mViewPager.getCurrentItem();
        Fragment fragment = mFragmentMap.get(position);
        if((fragment == null) || (!fragment.equals(myFragment)))
        	return false;
        return true;
    }
    
    public List<FolderInfo> ListRootFolderfromDB(){
        List<FolderInfo> InfoList = new ArrayList<FolderInfo>();
        Uri uri = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI;

    	Cursor cr = getContentResolver().query(uri, CloudStoreInfo.Account_Context_Projection,
                "(Folder_File_Type =?) AND (Parents_id =?) AND (CloudServer =?)",
                new String[]{Long.toString(1L),
                Long.toString(0L), "SugarSync"
                }, null);

        if(cr.getCount() > 0){
    		int dindex = cr.getColumnIndex("DisplayName");
    		int sindex = cr.getColumnIndex("Size");
    		int pindex = cr.getColumnIndex("Folder_File_Type");
    		int mindex = cr.getColumnIndex("MediaType");
    		int Rindex = cr.getColumnIndex("_id");
	    	MyLog.d(TAG, " ListRootFolderfromDB cursor.getCount()=" + cr.getCount() + " Rid=" + Rindex);
    		for (cr.moveToFirst(); !cr.isAfterLast(); cr.moveToNext()) {
    			FolderInfo info = new FolderInfo();
    			info.recordid = cr.getInt(Rindex);
    			info.name = cr.getString(dindex);
    			info.size = cr.getInt(sindex);
				info.type = (cr.getInt(pindex) == 1)?FolderInfo.CloudFileType.Foler_Type:FolderInfo.CloudFileType.File_Type;
				info.mimetype = cr.getString(mindex);
				InfoList.add(info);
				MyLog.d(TAG, " ListRootFolderfromDB cursor.getCount()=" + cr.getCount() + " info=" + info);
    		}		
    	}

        cr.close();
    	return InfoList;
    }
    
    public List<FolderInfo> ListMimeTypeFilterfromDB(Uri uri, int type, String strCloudRootPath){
        List<FolderInfo> InfoList = new ArrayList<FolderInfo>();

        Cursor cr = getContentResolver().query(uri, CloudStoreInfo.Account_Context_Projection,
                "(Folder_File_Type =?)",
                new String[]{Long.toString(2L)}, null);
        MyLog.d(TAG, " 22 cursor.getCount()=" + cr.getCount());
        if(cr.getCount() > 0){
    		int dindex = cr.getColumnIndex("DisplayName");
    		int sindex = cr.getColumnIndex("Size");
    		int pindex = cr.getColumnIndex("Folder_File_Type");
    		int mindex = cr.getColumnIndex("MediaType");
    		int findex = cr.getColumnIndex("fullPath");
    		int lindex = cr.getColumnIndex("LastModified");
    		int Rindex = cr.getColumnIndex("_id");
    		for (cr.moveToFirst(); !cr.isAfterLast(); cr.moveToNext()) {
    			FolderInfo info = new FolderInfo();
    			info.recordid = cr.getInt(Rindex);
    			info.name = cr.getString(dindex);
    			info.size = cr.getInt(sindex);
				info.type = (cr.getInt(pindex) == 1)?FolderInfo.CloudFileType.Foler_Type:FolderInfo.CloudFileType.File_Type;
				info.mimetype = cr.getString(mindex);
				info.strFullPathName = cr.getString(findex);
				info.strLastModifyTime = cr.getString(lindex);
				String mime = info.mimetype.toLowerCase(Locale.US);
				String disName = info.name.toLowerCase(Locale.US);
				String fullpath = info.strFullPathName.toLowerCase(Locale.US);
				// 1: photo, 2: video, 3: audio, 4: apk
				switch (type){
					case 1:
						if(mime.startsWith("image/") && fullpath.startsWith(strCloudRootPath.toLowerCase(Locale.US))){
							MyLog.d(TAG, " ListFolderfromDB cursor.getCount()=" + cr.getCount() + " info=" + info);
							InfoList.add(info);
						}
						break;						
					case 2:
						if(mime.startsWith("video/") && fullpath.startsWith(strCloudRootPath.toLowerCase(Locale.US))){
							MyLog.d(TAG, " ListFolderfromDB cursor.getCount()=" + cr.getCount() + " info=" + info);
							InfoList.add(info);
						}
						break;						
					case 3:
						if(mime.startsWith("audio/") && fullpath.startsWith(strCloudRootPath.toLowerCase(Locale.US))){
							MyLog.d(TAG, " ListFolderfromDB cursor.getCount()=" + cr.getCount() + " info=" + info);
							InfoList.add(info);
						}
						break;						
					case 4:
						if(disName.endsWith(".apk") && fullpath.startsWith(strCloudRootPath.toLowerCase(Locale.US))){
							MyLog.d(TAG, " ListFolderfromDB cursor.getCount()=" + cr.getCount() + " info=" + info);
							InfoList.add(info);
						}
						break;						
					default:
						break;
				}
				
    		}		
    	}

        cr.close();
    	return InfoList;
    }
    
    private void showToast(int stringID) {
        if(getApplication() != null) {
            ToastUtil.showToast(this, stringID);
        }
    }  

    public static synchronized String getHotRemovedPath(){
        return mHotRemovedPath;
    }
    public boolean isShowPermissionAlertDlg() {
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        return sharedPreferences.getBoolean("FILEMANAGER_PREFS_NOT_SHOW_NETWORK_INDICATOR",false);
    }

    private void showInstallAlertDlg(){
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setTitle(R.string.fih_file_browser_install_indicator_title_txt);
        mBuilder.setMessage(R.string.fih_file_browser_install_indicator_txt);
        mBuilder.setPositiveButton(R.string.fih_file_browser_install_indicator_Agree, new DialogInterface.OnClickListener() {

             @Override
             public void onClick(DialogInterface dialog, int which) {
                 CloudHelper.install(FileManagerMain.this, "com.melrolia.cloudagent2");
             }
        });
        mBuilder.setNegativeButton(R.string.fih_file_browser_install_indicator_cancel, new DialogInterface.OnClickListener() {

             @Override
             public void onClick(DialogInterface dialog, int which) {

             }
        });
        mBuilder.show();
    }

    private void showNoNetworkConnectionDlg(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.fih_file_browser_network_indicator_title_txt);
        builder.setMessage(R.string.no_network_connection);
        builder.setPositiveButton(R.string.str_netstorage_set_wifi,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent =new Intent("android.settings.SETTINGS");
                startActivity(intent);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create();
        builder.show();
    }
    
    private void regSDcardStateReceiver() {
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
    	intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    	intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
    	intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
    	intentFilter.addDataScheme("file");
    	registerReceiver(mSDcardMonitor, intentFilter);
    	if (CDAUtils.getAndroidSDKVerdion() >= 23) {
    	    StorageManager s = (StorageManager) getSystemService(STORAGE_SERVICE);
    	    s.registerListener(mListener);
    	}
    }
    
    private void unregSDcardStateReceiver() {
    	unregisterReceiver(mSDcardMonitor);
    }
    
    private void regCloudAgentReceiver() {
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction("com.melrolia.cloudagent2.account_change");
    	registerReceiver(mCloudAgentReceiver, intentFilter);
    	mRegisterLoginReceiver = true;
    }
    
    private void unregCloudAgentReceiver() {
    	if (mRegisterLoginReceiver) {
    		unregisterReceiver(mCloudAgentReceiver);    
    		mRegisterLoginReceiver = false;
    	}
    }
    
    private void regFileManagerReceiver(){    	
		regSDcardStateReceiver();
		mRegisterFileManagerReceiver = true;
    }
    
    private void unregFileManagerReceiver(){
    	if(mRegisterFileManagerReceiver) {
            unregSDcardStateReceiver();
        }
    }
    
	private void refreshCloudAgent2() {
		SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
		CloudAccountInfo cloudAccountInfo = item.cloudAccountInfo;
		if (item.type != StorageType.TYPE_CLOUD) { 
			Log.e("jdoe", "not in TYPE_CLOUD");
			return;
		}
		
		String strRefreshPath = SpinnerList.getCurrentSpinnerItem().root; 
		final int idRefreshPath = Integer.parseInt(CloudAgentUtils.getIdFromPath(strRefreshPath));

		if( ((FileManagerApp) getApplicationContext()).DEBUG ) Log.d("jdoe", "refreshCloudAgent2()->idRefreshPath= " + idRefreshPath  + " ->appid= " + item.appid);
		Runnable runnable = new Runnable() {	
			public void run() {
		   		 try {
		   			 CloudServiceProxy cloudService = new CloudServiceProxy(mMyActivty.getApplicationContext()); 
		   			 cloudService.reqListFile(item.appid, idRefreshPath, false);
		   			 
		   		 }catch (RemoteException e) {
		   			 e.printStackTrace();
		   			 
		   		 }

			}
		};
		executeCloudOP(runnable);
	}
	
    private void showCloudOpeningDlg(long size){
        CommonDlgFragment.showCustPrgDlg(this, R.string.str_netstorage_text_wait_open, size, mCommDlgHandler);
    }

    public String mOpeningTmpPath = "";
    private String mOpenFileTaskId;
    public int mCloudAgentStatus = 2;
    public void openCloudFile2(final FihFile fihFile){
        if (fihFile == null || fihFile.mPath == null) return;

        boolean isCanView = false;
        if (fihFile.mCustFileColumns != null && !TextUtils.isEmpty(fihFile.mCustFileColumns.mMIMEType)
                && !fihFile.mCustFileColumns.mMIMEType.equals("application/octet-stream")) {
            isCanView = com.melrolia.netstorage.Utils.canViewFile(this, fihFile.mCustFileColumns.mMIMEType);

        } else {
            int iLastIndex = fihFile.mPath.lastIndexOf(File.separator);
            if (iLastIndex >= 0) {
                String filename = fihFile.mPath.substring(iLastIndex + 1);
                int iExtLastIndex = filename.lastIndexOf('.');
                if (iExtLastIndex >= 0) {
                    String extension = filename.substring(iExtLastIndex + 1);
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if(mFileManagerAP.isHDC()) {
                        if(!TextUtils.isEmpty(mimeType) && mimeType.equals("application/vnd.android.package-archive")) {
                            isCanView = false;
                        } else {
                            if (com.melrolia.netstorage.Utils.canViewFile(this, mimeType)) {
                                isCanView = true;
                            }
                        }
                    } else if (com.melrolia.netstorage.Utils.canViewFile(this, mimeType)) {
                        isCanView = true;
                    }
                }
            }
        }

        if (!isCanView){
            Toast.makeText(this, R.string.fih_file_browser_application_not_available_txt, Toast.LENGTH_SHORT).show();
            return;
        }

        if(mCloudAgentStatus == 2){
            MyLog.e(TAG, "ICloudService is null." );
        } else {     	
        	doOpenFileAsync(fihFile);
            
        }
    }
    public void openCloudFileF(final FihFile fihFile, final String appid){
        if (fihFile == null || fihFile.mPath == null) return;

        boolean isCanView = false;
        if (fihFile.mCustFileColumns != null && !TextUtils.isEmpty(fihFile.mCustFileColumns.mMIMEType)) {
            if(mFileManagerAP.isHDC()) {
                if(fihFile.mCustFileColumns.mMIMEType.equals("application/vnd.android.package-archive")) {
                    isCanView = false;
                } else if (!fihFile.mCustFileColumns.mMIMEType.equals("application/octet-stream")) {
                     isCanView = com.melrolia.netstorage.Utils.canViewFile(this, fihFile.mCustFileColumns.mMIMEType);
                } else {
                    int iLastIndex = fihFile.mPath.lastIndexOf(File.separator);
                    if (iLastIndex >= 0) {
                        String filename = fihFile.mPath.substring(iLastIndex + 1);
                        int iExtLastIndex = filename.lastIndexOf('.');
                        if (iExtLastIndex >= 0) {
                            String extension = filename.substring(iExtLastIndex + 1);
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            if(mFileManagerAP.isHDC()) {
                                if(!TextUtils.isEmpty(mimeType) && mimeType.equals("application/vnd.android.package-archive")) {
                                    isCanView = false;
                                } else {
                                    if (com.melrolia.netstorage.Utils.canViewFile(this, mimeType)) {
                                        isCanView = true;
                                    }
                                }
                            } else if (com.melrolia.netstorage.Utils.canViewFile(this, mimeType)) {
                                isCanView = true;
                            }
                        }
                    }

                }
            } else {
                if (!fihFile.mCustFileColumns.mMIMEType.equals("application/octet-stream")) {
                    isCanView = com.melrolia.netstorage.Utils.canViewFile(this, fihFile.mCustFileColumns.mMIMEType);
                } else {
                    int iLastIndex = fihFile.mPath.lastIndexOf(File.separator);
                    if (iLastIndex >= 0) {
                        String filename = fihFile.mPath.substring(iLastIndex + 1);
                        int iExtLastIndex = filename.lastIndexOf('.');
                        if (iExtLastIndex >= 0) {
                            String extension = filename.substring(iExtLastIndex + 1);
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            if(mFileManagerAP.isHDC()) {
                                if(!TextUtils.isEmpty(mimeType) && mimeType.equals("application/vnd.android.package-archive")) {
                                    isCanView = false;
                                } else {
                                    if (com.melrolia.netstorage.Utils.canViewFile(this, mimeType)) {
                                        isCanView = true;
                                    }
                                }
                            } else if (com.melrolia.netstorage.Utils.canViewFile(this, mimeType)) {
                                isCanView = true;
                            }
                        }
                    }

                }
            }
        } else {
            int iLastIndex = fihFile.mPath.lastIndexOf(File.separator);
            if (iLastIndex >= 0) {
                String filename = fihFile.mPath.substring(iLastIndex + 1);
                int iExtLastIndex = filename.lastIndexOf('.');
                if (iExtLastIndex >= 0) {
                    String extension = filename.substring(iExtLastIndex + 1);
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if(mFileManagerAP.isHDC()) {
                        if(!TextUtils.isEmpty(mimeType) && mimeType.equals("application/vnd.android.package-archive")) {
                            isCanView = false;
                        } else {
                            if (com.melrolia.netstorage.Utils.canViewFile(this, mimeType)) {
                                isCanView = true;
                            }
                        }
                    } else if (com.melrolia.netstorage.Utils.canViewFile(this, mimeType)) {
                        isCanView = true;
                    }
                }
            }
        }

        if (!isCanView){
            Toast.makeText(this, R.string.fih_file_browser_application_not_available_txt, Toast.LENGTH_SHORT).show();
            return;
        }

        if(mCloudAgentStatus == 2){
            MyLog.e(TAG, "ICloudService is null." );
        } else {
        	doOpenFileAsyncF(fihFile, appid);
        }
    }

    private void doOpenFileAsync(final FihFile fihFile){
        showCloudOpeningDlg(fihFile.mSize);
        mOpeningTmpPath = "";
        final int fileId =(int) fihFile.mID;
        new Thread(){
            public void run() {
                try {
                    CloudServiceProxy cloudService = new CloudServiceProxy(mMyActivty.getApplicationContext());
                    mOpenFileTaskId = cloudService.reqOpenFile(fihFile.mAppID, fileId);
                } catch (RemoteException e) {
                    CommonDlgFragment.dismissDlgFragment();
                }

            }
        }.start();
    }
    private void doOpenFileAsyncF(final FihFile fihFile, final String appid){
        showCloudOpeningDlg(fihFile.mSize);
        mOpeningTmpPath = "";
        final int fileId =(int) fihFile.mID;
        new Thread(){
            public void run() {
                try {
                    CloudServiceProxy cloudService = new CloudServiceProxy(mMyActivty.getApplicationContext());
                    mOpenFileTaskId = cloudService.reqOpenFile(appid, fileId);
                } catch (RemoteException e) {
                    CommonDlgFragment.dismissDlgFragment();
                }

            }
        }.start();
    }
    
    private String mDownloadFileTaskId;
    public enum Set_As {
        //0:none 1:wallpaper 2:alarm 3:ringtone 4:contact
        Set_none,Set_wallpaper,Set_alarm, Set_ringtone,Set_contact
    }
    
    Set_As mSetAsType = Set_As.Set_none; //0:none 1:wallpaper 2:alarm 3:ringtone 4:contact
    private void cancelDownloadCloudFile() {
        if(mCloudAgentStatus == 2){
            MyLog.e(TAG, "ICloudService is null." );
        } else {
            if(SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_CLOUD) {
                Log.d("mtaylor","before doReqCancelOpenFileAsync");
                doReqCancelDownloadFileAsync(SpinnerList.getCurrentSpinnerItem().appid, mDownloadFileTaskId);
            }
        }
        if (mSetAsType != Set_As.Set_none) {
            mSetAsType = Set_As.Set_none;
        }
    }
}
