package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import com.melrolia.cloudagent.CloudAgentResponseType;
import com.melrolia.cloudagent.OAUTH_STATE;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2.shared.StorageQuota;
import com.melrolia.cloudagent2v.CloudAgentCallbackListener2;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.contentobserver.MediaContentObserver;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.mimetype.MimeTypeMap;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.lanclient.LanDeviceUtil;
import com.melrolia.log.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class FileManagerMain extends Activity implements
        FragmentListener, CloudAgentCallbackListener2, View.OnClickListener {

    @SuppressLint("HandlerLeak")
    class CloudThumbObj {
        String appid;
        long   fileid;
        String filePath;
        Bitmap bitmap;    
    }

    public enum Set_As {
        Set_none,
        Set_wallpaper,
        Set_alarm,
        Set_ringtone,
        Set_contact, 
    };

    public enum Set_Add_to_playlist {
        Set_none,
        Set_Add_to_playlist
    };

    private class FileEntry {
        String filePath;
        Uri uri;
        
        FileEntry(String Path, Uri tUri){
            filePath = Path;
            uri = tUri;
        }
    }
    
    private static final boolean DEBUG = true;
    private static final String TAG = FileManagerMain.class.getSimpleName();

    public static boolean isCloudShortCutDone = false;
    
    public static boolean isCloudShortCutSecondIn = false;/*Mark to record the second time opening.*/
	
    public MyViewPager mViewPager;
    
    @SuppressLint("UseSparseArrays")
    public Map<Integer, Fragment> mFragmentMap = new HashMap<Integer, Fragment>();
    
    private ProgressDialog mFileLoaderPrgDialog = null;

    private ComponentName mChooserComponent;
    
    public String mOpeningTmpPath = "";
    
    /*
     *  record if cur cloud fragment is already hold some oauth state or not, 
     */
    private OAUTH_STATE mOauthState = OAUTH_STATE.NONE;  
    private String mStrReceivedAppID = "";
    
    private long mLoginCloudAccountID = -1;
    
    Set_As mSetAsType = Set_As.Set_none;
    
    Set_Add_to_playlist mSet_Add_to_playlist = Set_Add_to_playlist.Set_none;

	private MediaContentObserver mLanUserObserver = new MediaContentObserver(mCommonMsgHandler);	

	private Activity mMyActivty;    
    
    private void useCloudFile(FileEntry file) {
         String filePath = file.filePath;
         switch (mSetAsType) {
         case Set_wallpaper: {
             Intent intent = new Intent("android.intent.action.ATTACH_DATA");
             if(file.uri != null)
                 intent.setData(file.uri);
             else
                 intent.setData(Uri.fromFile(new File(filePath)));
             intent.setComponent(mChooserComponent);
             intent.putExtra("mimeType", MimeTypeMap.getSingleton().getMimeTypeFromPath(filePath));
             startActivity(intent);
             break;
         }
      
         case Set_alarm: {
             try{
                 Intent alarm_intent = new Intent();
                 alarm_intent.setClass(getApplicationContext(), AlarmClockListActivity.class);
                 alarm_intent.setData(Uri.parse(filePath));
                 startActivity(alarm_intent);
             } catch (NullPointerException e){
                 Toast.makeText(getApplicationContext(), R.string.fih_file_browser_file_cannot_be_used_txt, Toast.LENGTH_SHORT).show();
             }
             break;
         }
         
         case Set_ringtone: {
             try{
                 FileOperator.setRingtone(this, filePath, 100);
             } catch (NullPointerException e){
                 Toast.makeText(this, R.string.fih_file_browser_file_cannot_be_used_txt, Toast.LENGTH_SHORT).show();
             }
             break;
         }
         
         case Set_contact: {
             Intent intent = new Intent("android.intent.action.ATTACH_DATA");
             intent.putExtra("item", filePath);
             intent.setType("audio/*");
             try {
                 startActivityForResult(intent, 0);
             } catch (ActivityNotFoundException ex) {
                 Toast.makeText(this, R.string.share_not_available_txt, Toast.LENGTH_SHORT).show();
             }
         }
             break;
 
         case Set_none:
         default:
             break;
         }
 
         // Reset this.
         mSetAsType = Set_As.Set_none;
     }
 
     private void cloudAudioAddToPlaylist(ArrayList<String> list) {
         switch (mSet_Add_to_playlist) {
         case Set_Add_to_playlist: {
             Fragment fragment = mFragmentMap.get(mViewPager.getCurrentItem());
             if (fragment instanceof FileListFragment)
                 ((FileListFragment) fragment).addToPlayList(list);
             else if (fragment instanceof AudioFragment)
                 ((AudioFragment) fragment).addToPlayList(list);
             break;
         }
 
         case Set_none:
         default:
             break;
         }
 
         // Reset this.
         mSet_Add_to_playlist = Set_Add_to_playlist.Set_none;
     }
   
     /*
     * When open file manager via shortcuts,we need set the option to selected
     * part.
     */
    private void setCurSpinnerSelection() {
        List<SpinnerListItem> info = SpinnerList.getSpinnerListItems();
        int selection = -1;
        Intent shortcut_intent = getIntent();
        if (shortcut_intent != null) {
            String action = shortcut_intent.getAction();
            if (!TextUtils.isEmpty(action)
                    && (action
                            .equals("com.melrolia.action.SHORTCUT_VIEW") || action
                            .equals("com.melrolia.action.SHORTCUT_CLOUD_VIEW") || action
                            .equals("com.melrolia.action.SEARCH_RESULT_VIEW"))) {
                if (shortcut_intent.getData() == null || shortcut_intent.getData().getPath() == null)
                    return;
                String fromwhere = shortcut_intent.getStringExtra("FETCH_FOLDER_FROM");
                if (!TextUtils.isEmpty(fromwhere) && fromwhere.equals("com.fih.downloader.client")) {
                    /*From downloader,do nothing*/
                    return;
                } 
                
                if (action.equals("com.melrolia.action.SHORTCUT_VIEW")) {
                    String shortcut_url = shortcut_intent.getData().getPath();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    		shortcut_url.startsWith("/storage/sdcard1")) {
						String rootPath = Utils.getSdCardRootPath(mMyActivty);
						if (rootPath != null && !rootPath.contains("/storage/sdcard1")) {
							shortcut_url = shortcut_url.replaceFirst(
									"/storage/sdcard1", rootPath);
							if (mMyActivty != null) {
								mMyActivty.getIntent().setData(
										Uri.fromFile(new File(shortcut_url)));
							}
                    	}
                    }
                    for (SpinnerListItem item : info) {
                        if (item.type == StorageType.TYPE_LOCAL) {
                            if (shortcut_url.startsWith(item.root)) {
                                selection = info.indexOf(item);
                            }
                        }
                    }
                    isCloudShortCutDone = true;
                } else if (action.equals("com.melrolia.action.SHORTCUT_CLOUD_VIEW")) {
                    String shortcut_url = shortcut_intent.getData().getPath();
                    for (SpinnerListItem item : info) {
                        if (item.type == StorageType.TYPE_CLOUD) {
                            if (shortcut_url.equals(item.appid)) {
                                selection = info.indexOf(item);
                            }
                        }
                    }
                    
                    if(isCloudShortCutSecondIn && selection < 0){
						ToastUtil.showToast(
								this,
								getResources()
										.getString(
												R.string.fih_file_browser_addshortcut_cloud_invalid));
                    }
                }          
            } else if (mLoginCloudAccountID != -1) {
                for (SpinnerListItem item : info) {
                    if (item.type == StorageType.TYPE_CLOUD) {
                        if (mLoginCloudAccountID == item.getCloudAccountInfo().id) {
                            selection = info.indexOf(item);
                            break;
                        }
                    }
                }
            }
            if (selection >= 0) {
                SpinnerList.setCurrentSelection(selection);
                MyLog.e(TAG, "Set Cur selection:" + selection);
                if (!TextUtils.isEmpty(action) && action.equals("com.melrolia.action.SHORTCUT_CLOUD_VIEW")) {
                    Fragment fragment = mFragmentMap.get(mViewPager.getCurrentItem());
                    isCloudShortCutDone = true;
                    ((FileListFragment) fragment).initAndOpenCurrentPath(SpinnerList.getCurrentSpinnerItem());
                }
            }
        }
    }
    
	private void regLanAccountObserver(){
		getContentResolver().registerContentObserver(LanDeviceUtil.User_URI, true, mLanUserObserver);
	}

	private void unregLanAccountObserver(){
		getContentResolver().unregisterContentObserver(mLanUserObserver);
	}

	private void setOAuthState(OAUTH_STATE state) {
		mOauthState = state;
		if (state == OAUTH_STATE.LAN) {
			mStrReceivedAppID = "";
		}
	}	

    public void openPasteDirectory(SpinnerListItem fromspinneritem, Intent data, CopyState state,String appid) {
        if (mViewPager.getCurrentItem() != 0){
            mViewPager.setCurrentItem(0);
        }
        
        Fragment fragment = mFragmentMap.get(0);
        ((FileListFragment) fragment).openPasteDirectory(fromspinneritem, data, state,appid);
    }

    @Override
    public void resLogoutCloud(String appid) {

    }

    @Override
    public void resQuota(String appid, int iStatus, long usage, long available,
            long limit) {
        if(mFileLoaderPrgDialog == null || mFileLoaderPrgDialog.isShowing()) {
            SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
            Message message = new Message();
            
            if (iStatus == 0) {
                String data = "";
                
                /* Elastos: only report the quota while the current path is the storage root */
                if(appid.startsWith("com.melrolia.filemanager/Elastos"))
                {
                    String strCurPath = FileListFragment.getCurrentPath();
                    if(strCurPath.equals(item.root))
                    {
                        data = item.description + File.separator
                                + available + File.separator + usage
                                + File.separator + limit;                        
                    }
                    else
                    {
                        return;
                    }
                    
                }
                else
                {
                    data = item.description + File.separator
                            + available + File.separator + usage
                            + File.separator + limit;
                }

                message.what = 49;
                message.obj = data;
                mCommonMsgHandler.sendMessage(message);
            } else {
                message.what = 50;
                mCommonMsgHandler.sendMessage(message);
            }
        }
        
    }

    @Override
    public void resQuotaMulti(String appid, int status, StorageQuota[] storages) {
        if(mFileLoaderPrgDialog == null || mFileLoaderPrgDialog.isShowing())
        {
            SpinnerList.getCurrentSpinnerItem();
            Message message = new Message();
            if(status == 0)
            {
                if(appid.startsWith("com.melrolia.filemanager/Elastos"))
                {
                    String strCurPath = FileListFragment.getCurrentPath();
                    for (StorageQuota itemmulti : storages){
                        String diskname = itemmulti.storageName;
                        if(strCurPath != null && strCurPath.contains(diskname))
                        {
                            String data = itemmulti.storageName + File.separator
                                    + itemmulti.freeSize + File.separator +  itemmulti.usedSize 
                                    + File.separator + itemmulti.totalSize;
                            message.what = 49;
                            message.obj = data;
                            mCommonMsgHandler.sendMessage(message);
                            break;
                        }
                    }
                }
            }
            else
            {
                message.what = 50;
                mCommonMsgHandler.sendMessage(message);
            }
        }
    }

    @Override
    public void resListFile(String appid, int iStatus, long fileId) {
        Log.d("gengqiang", "callback->resListFile in FileManager.java iStatus= "+iStatus+" fileId= "+fileId);
        if(isNeedHandlerResponese(appid)) {
            dismissLoaderWaitDlg();
            dispatchResponse2Fragment(CloudAgentResponseType.NEW_RES_TYPE_LISTFILES, iStatus);
        }
    }

    @Override
    public void resThumbnail(String appid, int iStatus, long fileId,
            String thumbnailPath) {
        
        if(((FileManagerApp) getApplicationContext()).DEBUG)
            Log.d("florence","resThumbnail appid="+appid+" iStatus="+iStatus+" fileId="+fileId+" thumbnailPath="+thumbnailPath);
        if(iStatus == 0){
            Message msg = new Message();
            CloudThumbObj obj = new CloudThumbObj();            
            obj.filePath = thumbnailPath;
            obj.appid = appid;
            obj.fileid = fileId;
            msg.obj = obj;
            msg.what = 15;
            mCloudDecodeHandler.sendMessage(msg);
        }
    }

    @Override
    public void resOpenFile(String appid, int iStatus, String strFileName,long fileId,String mimeType,boolean isHttpUrl,String taskId) {
    	if(DEBUG)
    	    Log.d("florence","resOpenFile iStatus ="+iStatus+" strFileName="+strFileName+" isHttpUrl="+isHttpUrl+" mimeType="+mimeType);
        if(isNeedHandlerResponese(appid)) {
            CommonDlgFragment.dismissDlgFragment();
            if(iStatus == 0) {
                mCommonMsgHandler.sendEmptyMessage(6);
             
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                String fileName = strFileName;
                Uri uri;
                if(isHttpUrl)
                {                   
                    uri = Uri.parse(strFileName);
                    intent.putExtra("LANDEVICE", true);                    
                }
                else
                {
                    File f = new File(strFileName);
                    uri = Uri.fromFile(f);
                }
                if(TextUtils.isEmpty(mimeType) || mimeType.equals("application/octet-stream"))
                    mimeType = MimeTypeMap.getSingleton()
                            .getMimeTypeFromPath(fileName);

				if (FileManagerApp.getApp().isHDC() && !TextUtils.isEmpty(mimeType)
						&& mimeType.equals("application/vnd.android.package-archive")) {
					mCommonMsgHandler.sendEmptyMessage(14);
				}else{
					intent.putExtra("FILEMANAGER_TO_ZIP_FLAG", SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_CLOUD);
	                intent.setDataAndType(uri, mimeType);
	                try{
	                    startActivity(intent);
	                }catch(Exception e){
	                    MyLog.custException(TAG, "", e);
	                    mCommonMsgHandler.sendEmptyMessage(14);
	                }
				}                
            } else {
				if (iStatus != 502) {
					mCommonMsgHandler.sendEmptyMessage(7);
				}
            }
        }
    }

    @Override
    public void resOpenFileProgress(final String appid, int iStatus, int progress,
            long fileId,final String taskId) {
    	if(((FileManagerApp) getApplicationContext()).DEBUG)
    	    Log.d("florence","resOpenFileProgress "+progress);
        long newprg = 0;
        try{
            long max = CommonDlgFragment.getMaxValue();
            newprg =(progress * max)/100;
            CommonDlgFragment.setProgress(newprg);
        }catch(ExceptionInInitializerError e){
            new Thread(){
                @Override
                public void run(){
                    try {
                        new CloudServiceProxy(mMyActivty.getApplicationContext())
                                .reqCancelOpenFile(appid, taskId);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }.start(); 
        }catch(NoClassDefFoundError e){
            new Thread(){
                @Override
                public void run(){
                    try {
                        new CloudServiceProxy(mMyActivty.getApplicationContext())
                                .reqCancelOpenFile(appid, taskId);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }.start(); 
        }
        
    }    

    @Override
    public void resCancelOpenFile(String appid, int iStatus,String taskId) {
    
    }
    
    @Override
    public void resDownloadMultiFiles(String appid, int[] iStatus,long[] sourceFileIdList, 
            String[] targetFolderPath,String taskId) {
        if(isNeedHandlerResponese(appid)){
            Fragment fragment = mFragmentMap.get(mViewPager.getCurrentItem());
            if(fragment != null) {
                if(fragment instanceof FileListFragment) {
                    ((FileListFragment)fragment).dismissLoaderProgressDialog();
                }else if(fragment instanceof AudioFragment) {
                    ((AudioFragment)fragment).dissmissWaitDialog();
                }
            }
            for(int i = 0;i < iStatus.length;i++) {
                if(iStatus[i] != 0) {
                    mCommonMsgHandler.sendEmptyMessage(46);
                    return;
                }
            }
            
            if(mSet_Add_to_playlist != Set_Add_to_playlist.Set_Add_to_playlist) {
                mCommonMsgHandler.sendEmptyMessage(2);
            } else {
                Message m = new Message();
                m.what = 70;
                m.obj = targetFolderPath;
                mCommonMsgHandler.sendMessage(m);
            }
        }
    }


    @Override
    public void resUploadMultiFiles(String appid, int[] iStatus,String[] sourcePathList,long[] targetFolderId, String taskId) {
        boolean bResult = true;
        for(int i = 0;i < iStatus.length;i++) {        
            if(iStatus[i] != 0) {
            Log.d("florence","multi upload fail"+sourcePathList[i]+" satus="+iStatus[i]);
                bResult = false;
                break;
            }
        }
        
        if(bResult){
            mCommonMsgHandler.sendEmptyMessage(1);
        }else{
            mCommonMsgHandler.sendEmptyMessage(47);
        }
    }


    @Override
    public void resDownloadFileComplete(String appid, int iStatus, long fileId, 
            String fullfilepath,String taskId) {
        if(isNeedHandlerResponese(appid)) {
            if(!TextUtils.isEmpty(fullfilepath)) {
                Fragment fragment = mFragmentMap.get(mViewPager.getCurrentItem());
                if(fragment != null) {
                    if(fragment instanceof FileListFragment) {
                        ((FileListFragment)fragment).dismissLoaderProgressDialog();
                    } else if(fragment instanceof AudioFragment) {
                        ((AudioFragment)fragment).dissmissWaitDialog();
                    }
                }
                if (mSetAsType != Set_As.Set_none) {
                    if (iStatus == 0) {
                        Message msg = new Message();
                        msg.obj = fullfilepath;
                        msg.what = 40;
                        mCommonMsgHandler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 41;
                        mCommonMsgHandler.sendMessage(msg);
                    }
                } else if (mSet_Add_to_playlist != Set_Add_to_playlist.Set_none) {
                    if (iStatus == 0) {
                        Message msg = new Message();
                        msg.what = 70;
                        String[] array = new String[1];
                        array[0] = fullfilepath;
                        msg.obj = array;
                        mCommonMsgHandler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 41;
                        mCommonMsgHandler.sendMessage(msg);
                    }
                } else {
                    if(iStatus == 0) {
                        Message msg = new Message();
                        msg.obj = fullfilepath;
                        msg.what = 2;
                        mCommonMsgHandler.sendMessage(msg);
                    }
                    dispatchResponse2Fragment(CloudAgentResponseType.RES_TYPE_DOWNLOADED, iStatus);
                }
            }
        }

    }

    @Override
    public void resDownloadFileProgress(String appid, int progress,long sourceFileIdList, 
            String targetFolderPath,String taskId) {
        if(isNeedHandlerResponese(appid)) {
            if(null != targetFolderPath && targetFolderPath.startsWith(trimTempOpenningPath())) {
                if(mOpeningTmpPath.isEmpty()) {
                    mOpeningTmpPath = targetFolderPath;
                }
                Message msg = new Message();
               msg.what = 5;
               msg.arg1 = progress;
               mCommonMsgHandler.sendMessage(msg);
           }
        }
    }

    @Override
    public void resUploadFileComplete(String appid, int iStatus,String sourceFilePath, long targetFolderId, String taskId,long newId) {
    	Log.d("florence", "resUploadFileComplete iStatus="+iStatus);
        if(iStatus == 0) {
            mCommonMsgHandler.sendEmptyMessage(1);
        } else {
            mCommonMsgHandler.sendEmptyMessage(47);
        }
    }


    @Override
    public void resUploadFileProgress(String appid, int progress,String sourceFileIdList, long targetFolderId,String taskId) {
    }
}
