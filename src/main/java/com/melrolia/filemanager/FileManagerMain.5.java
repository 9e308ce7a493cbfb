package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.melrolia.ScoringMech.ScoringMech;
import com.melrolia.cloudagent.CloudAgentResponseType;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2v.CloudAgentCallbackListener2;
import com.melrolia.cloudagent2v.CloudAgentManager2;
import com.melrolia.cloudagent2v.CloudStorageColumnInfo;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.log.MyLog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint({"HandlerLeak", "NewApi"})
public class FileManagerMain extends Activity
        implements FragmentListener, CloudAgentCallbackListener2, View.OnClickListener {
    private final static String TAG = FileManagerMain.class.getSimpleName();
    private static final boolean DEBUG = true;
    
    public MyViewPager mViewPager;

    @SuppressLint("UseSparseArrays")
    public Map<Integer, Fragment> mFragmentMap = new HashMap<Integer, Fragment>();
    
    public String mOpeningTmpPath = "";

    private Activity mMyActivty;

    private ListView mDragListView;
    private SelectDragListViewAdapter mDragListViewAdapter;

    private CloudAgentManager2 mCloudAgentManager2 = null;
    private long mLoginCloudAccountID = -1;
    // 2 means no cloud agent is available
    public int mCloudAgentStatus = 2;

    private ArrayList<String> mReqThumbList = new ArrayList<String>(); 

    static class TabInfo {
        final Class<?> clss;
        final Bundle args;

        TabInfo(Class<?> _class, Bundle _args) {
            clss = _class;
            args = _args;
        }
    }

    public static int getBaiduCloudIconID(){
    	return R.drawable.ic_baiducloud;
    }

    @SuppressLint("HandlerLeak")
    class CloudThumbObj {
    	@SuppressWarnings("unused")
    	String appid;
    	long fileid;
    	String filePath;
    	Bitmap bitmap;
    }
    
    private void updateFragmentThumbnail(Bitmap bmp, String filePath, long fileId) {
        if(bmp == null || TextUtils.isEmpty(filePath)){
            return;
        }
        
        int position = mViewPager.getCurrentItem();

        final Fragment frag = mFragmentMap.get(position);

        if(frag instanceof FileListFragment) {
            ((FileListFragment)frag).updateCloudThumbnail(String.valueOf(fileId), bmp);
        }else if(frag instanceof PhotoFragment){
            ((PhotoFragment)frag).updateCloudThumbnail(filePath,bmp);
        } else if(frag instanceof VideoFragment){
            ((VideoFragment)frag).updateCloudThumbnail(filePath,bmp);
        } else if(frag instanceof AudioFragment){
            // audio tab shows no thumbnails
        } else if(frag instanceof DocumentFragment){
            ((DocumentFragment)frag).updateCloudThumbnail(filePath,bmp);
        } else if(frag instanceof ApkFragment){
            ((ApkFragment)frag).updateCloudThumbnail(filePath,bmp);
        }
    }

    private CloudThumbObj saveCloudThumbnal2(StorageType cloudType, CloudThumbObj inObj, int iStatus){
        CloudThumbObj obj = new CloudThumbObj();
        String resThumbPath = inObj.filePath;
        String resAppid     = inObj.appid;
        long   resFileid    = inObj.fileid;
        
        if(resThumbPath == null)
            return obj;

        Uri uri = com.melrolia.filemanager.util.Utils.getCloudUriFromAppid(resAppid);
        if (uri != null) {
            Cursor cursor = mMyActivty.getContentResolver().query(uri, CloudStorageColumnInfo.CloudFile_Projection, "_id = ?", new String[]{Long.toString(resFileid)}, null);
            if(cursor != null && cursor.moveToFirst()){
                long fileSize = cursor.getLong(cursor.getColumnIndex("_size"));
                String fileModify_str = cursor.getString(cursor.getColumnIndex("date_modified"));
                if(fileModify_str == null) {
                    Log.e(TAG, "saveCloudThumbnal2->fileModify is null; no date_modified time");
                    cursor.close();
                    return obj;
                }
                long fileModify = Long.parseLong(fileModify_str);
                String filePath = cursor.getString(cursor.getColumnIndex("_data"));
                if(filePath == null) {
                    Log.e(TAG, "saveCloudThumbnal2->filePath is null");
                    cursor.close();
                    return obj;
                }
                Bitmap tmpBitmap = com.melrolia.filemanager.util.Utils.myCreateImageThumbnal(resThumbPath);
                if(tmpBitmap != null){
                    FileManagerApp app = (FileManagerApp)getApplication();
                    if(app != null){
                        app.AddBitmap2Cache(filePath, tmpBitmap, fileModify, fileSize);
                    
                        obj.filePath = filePath;
                        obj.fileid   = resFileid;
                        obj.bitmap   = tmpBitmap;
                    } else
                        tmpBitmap.recycle();
                } else
                    if (((FileManagerApp)getApplicationContext()).DEBUG)
                        Log.w("gengqiang", "!!!!!!!!!!!tmpBitmap is null!!!!!!!!!!!!!!!!!");
            }
            if(cursor != null)
                cursor.close();
        }

        return obj;
    }
    
    private synchronized void removeReqFileFromList(String path){
        mReqThumbList.remove(path);
    }

    public void reqThumbnailFromCloud(String appid, long fileid, String path) {
    	if(mCloudAgentStatus == 2)
    		return;
        if(com.melrolia.netstorage.Utils.isHaveNetworkConnected(this) == false){
            return;
        }
        if(TextUtils.isEmpty(appid) || TextUtils.isEmpty(path)) {
        	
            return;
        }

        doReqThumbnailAsync(appid, fileid, path, com.melrolia.filemanager.util.Utils.mNeedWidthPX, com.melrolia.filemanager.util.Utils.mNeedHeightPX);
    }
    
    private void doReqThumbnailAsync(final String appid, final long fileid, final String path, final int widthpx, final int heightpx){
        new Thread() {
            public void run() {
                if (((FileManagerApp)getApplicationContext()).DEBUG)
                    Log.d("florence", "doReqThumbnailAsync");
                try {
                    new CloudServiceProxy(mMyActivty.getApplicationContext()).reqThumbnail(appid, fileid, widthpx, heightpx);
                } catch (RemoteException e) {
                }
            }
        }.start();
     }
    
    private void initFragmentTabs(List<TabInfo> tabs) {
        if(tabs != null) {
            int tabIndex = 0;
            
            Bundle b = new Bundle();
            b.putInt("FRAGMENT_INDEX_KEY", tabIndex++);
            tabs.add( new TabInfo(FileListFragment.class, b) );
    
            b = new Bundle();
            b.putInt("FRAGMENT_INDEX_KEY", tabIndex++);
            b.putInt("FRAGMENT_TYPE_KEY", 1);
            tabs.add( new TabInfo(PhotoFragment.class, b) );
            
            b = new Bundle();
            b.putInt("FRAGMENT_INDEX_KEY", tabIndex++);
            b.putInt("FRAGMENT_TYPE_KEY", 2);
            tabs.add( new TabInfo(VideoFragment.class, b) );

            b = new Bundle();
            b.putInt("FRAGMENT_INDEX_KEY", tabIndex++);
            b.putInt("FRAGMENT_TYPE_KEY", 3);
            tabs.add( new TabInfo(AudioFragment.class, b) );

            b = new Bundle();
            b.putInt("FRAGMENT_INDEX_KEY", tabIndex++);
            b.putInt("FRAGMENT_TYPE_KEY", 4);
            tabs.add( new TabInfo(DocumentFragment.class, b) );

            b = new Bundle();
            b.putInt("FRAGMENT_INDEX_KEY", tabIndex++);
            b.putInt("FRAGMENT_TYPE_KEY", 5);
            tabs.add( new TabInfo(ApkFragment.class, b) );
        }
        
    }

    private void cloudLoginFailed(){
    	if(SpinnerList.getCount() == 3){
    		FileManagerMain.this.finish();
    	} else
    		sendStorageSwitchMsg(-1);
    }

    private void sendStorageChanged(){
        refreshActionBar();
        if(SpinnerList.getCount() > 2){
              SpinnerList.setCurrentSelection(2);
              if(mDragListViewAdapter != null){
                  mDragListViewAdapter.refresh(this,SpinnerList.getSpinnerListItems());
              }
              if(mDragListView != null){
                  getDragAdapter();
                  setDragListItemTo(SpinnerList.getCurrentSelection());
              }
        }
    }
    
    public void doCloudLogout(){
    	showLoaderWaitDlg();
    	executeCloudOP(LogoutRunnable);
    }

    private void isNeedRefreshVolumeList(){
        getDragAdapter();
        if(mDragListView != null && mDragListViewAdapter.getCurrentPosition() != SpinnerList.getCurrentSelection()){
            if(mDragListView.getCount() > SpinnerList.getCurrentSelection()){
                setDragListItemTo(SpinnerList.getCurrentSelection());
            }else{
                sendStorageChanged();
            }
        }
    }
    
    public Handler getCommonHandler () {
        return mCommonMsgHandler;
    }

    private void dispatchResponse2Fragment(CloudAgentResponseType type, int iStatus){
        if(mViewPager == null)
            return;
        if (mFragmentMap == null)
            return;

        int position = mViewPager.getCurrentItem();
        final Fragment frag = mFragmentMap.get(position);
        
        if(frag instanceof FileListFragment) {
            if (((FileManagerApp)getApplicationContext()).DEBUG)
                Log.d("gengqiang", "call FileListFragment");
            ((FileListFragment)frag).handleCloudAgentResponese(type, iStatus);
        }else if(frag instanceof PhotoFragment){
            if (((FileManagerApp)getApplicationContext()).DEBUG)
                Log.d("gengqiang", "call CustomFragment");
            ((PhotoFragment)frag).handleCloudAgentResponese(type, iStatus);
        } else if(frag instanceof AudioFragment){
            if (((FileManagerApp)getApplicationContext()).DEBUG)
                Log.d("gengqiang", "call CustomFragment");
            ((AudioFragment)frag).handleCloudAgentResponese(type, iStatus);
        } else if(frag instanceof VideoFragment){
            if (((FileManagerApp)getApplicationContext()).DEBUG)
                Log.d("gengqiang", "call CustomFragment");
            ((VideoFragment)frag).handleCloudAgentResponese(type, iStatus);
        } else if(frag instanceof DocumentFragment){
            if (((FileManagerApp)getApplicationContext()).DEBUG)
                Log.d("gengqiang", "call CustomFragment");
            ((DocumentFragment)frag).handleCloudAgentResponese(type, iStatus);
        } else if(frag instanceof ApkFragment){
            if (((FileManagerApp)getApplicationContext()).DEBUG)
                Log.d("gengqiang", "call CustomFragment");
            ((ApkFragment)frag).handleCloudAgentResponese(type, iStatus);
        }
    }

    private boolean isNeedHandlerResponese(String appid){
        boolean bNeedHandlerResponese = false;
        if(SpinnerList.getCurrentSpinnerItemType().equals(StorageType.TYPE_FAVORITE)
                ||SpinnerList.getCurrentSpinnerItemType().equals(StorageType.TYPE_RECENT)){
            bNeedHandlerResponese = true;
        } else{
            if(!TextUtils.isEmpty(appid)){
                SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
                String curAppID = item.appid;
                if (!TextUtils.isEmpty(appid) && appid.equals(curAppID)) {
                    bNeedHandlerResponese = true;
                }
            }
        }
        return bNeedHandlerResponese;
    }

    private void sendStorageChanged2Cloud(){
    	if(mLoginCloudAccountID == -1)
    		return;
        refreshActionBar();
        if(SpinnerList.getCount() == 0)
        	return;
        List<SpinnerListItem> spinneritems = SpinnerList.getSpinnerListItems();
        
        int loop = 0;
        int pos = 0;
        
        for(SpinnerListItem item : spinneritems){
            if (item.getCloudAccountInfo() != null) {
                if(item.getCloudAccountInfo().id == mLoginCloudAccountID){
                    pos = loop;
                    break;
                }
            }
            loop++;
        }
        if(SpinnerList.getCount() > pos){
        	SpinnerList.setCurrentSelection(pos);
        	Log.d("florence", "setCurrentSelection 5" +pos);
        	if(mDragListViewAdapter != null){
        		mDragListViewAdapter.refresh(this,SpinnerList.getSpinnerListItems());
        	}
        	getDragAdapter();
        	if(mDragListView != null){
        		setDragListItemTo(pos);
        	}
        	sendStorageChangedBroadCast(pos);
        }
        mLoginCloudAccountID = -1;
    }

    private int m_iOldPos = -1;
    private void sendStorageChangedBroadCast(int pos){
	
    	if(m_iOldPos != pos){
    		m_iOldPos = pos;
            Intent itemChanged = new Intent();
            itemChanged.setAction("SPINNER_ITEM_SELECTED_CHANGE");
            itemChanged.putExtra("SPINNERLIST_CUR_POSITION", pos);
            
            LocalBroadcastManager.getInstance(FileManagerMain.this).sendBroadcast(itemChanged );
    	}else{
    		dismissLoaderWaitDlg();
    	}

    }

    private boolean IsAlertNetworkUsage2(CloudAccountInfo accountInfo, int pos){
    	return true;
    }

    private void switch2Cloud2(CloudAccountInfo accountInfo, int pos){
        refreshCloudAgent2();
        sendStorageChangedBroadCast(pos);
    }



    private void regMediaContentChangedObserver(){
        getContentResolver().registerContentObserver(Uri.parse("content://media/"), true,
                mContentObserver);	


	}

	private  void unregMediaContentChangedObserver(){
        getContentResolver().unregisterContentObserver(mContentObserver);
	}

    private void regContentChangeObserver(){
    	getContentResolver().unregisterContentObserver(mContentObserver);
    	List<SpinnerListItem> spinneritems = SpinnerList.getSpinnerListItems();
    	for(SpinnerListItem item : spinneritems){
    		if( item.type == StorageType.TYPE_LOCAL){
    	        getContentResolver().registerContentObserver(Uri.parse("content://media/"), true,
    	        		mContentObserver);
    		}
    		if( item.type == StorageType.TYPE_CLOUD){
    			Uri clouduri = item.cloudAccountInfo.getFileUri();
    	        getContentResolver().registerContentObserver(clouduri, true,
    	        		mContentObserver);
    		}
    	}
    }

    private void unregContentChangeObserver(){
        getContentResolver().unregisterContentObserver(mContentObserver);
    }
    
    public boolean selectDataSourceUpload(Handler handler){
    	boolean bResult = false;
    	if(mCloudAgentManager2 != null){
            if (handler != null) {
                Message msg = new Message();
                msg.what = 8448;
                msg.arg1 = 5;
                handler.sendMessage(msg);
            }

    		bResult = true;
    	}
    	
    	return bResult;
    }

    private ComponentName  mChooserComponent;
    public void setChooserComponent(ComponentName component){
    	mChooserComponent = component;
    }
    
    Set_As mSetAsType = Set_As.Set_none;
    Set_Add_to_playlist mSet_Add_to_playlist = Set_Add_to_playlist.Set_none;

    public static enum Set_As{
        Set_none,
        Set_wallpaper,
        Set_alarm,
        Set_ringtone,
        Set_contact
    }
    
    public static enum Set_Add_to_playlist{
        Set_none,
        Set_Add_to_playlist
    }
    
    private String mDownloadFileTaskId;
    private String mOpenFileTaskId;

    private void doReqCancelDownloadFileAsync(final String appid, final String taskid){
        new Thread() {
            public void run() {
                if (((FileManagerApp)getApplicationContext()).DEBUG)
                    Log.d("florence", "doCancelDownloadFileAsync");
                try {
                    new CloudServiceProxy(mMyActivty.getApplicationContext()).reqCancelDownloadFile(appid, taskid);
                } catch (RemoteException e) {
                    Log.e("florence", "reqCancelDownloadFile RemoteException");
                }
            }
        }.start();
     }

    private void cancelOpenCloudFile(){
        if (mCloudAgentStatus == 2) {
            MyLog.e(TAG, "ICloudService is null.");
        } else {
            if(SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_CLOUD){
                Log.d("florence", "before doReqCancelOpenFileAsync");
                doReqCancelOpenFileAsync(SpinnerList.getCurrentSpinnerItem().appid, mOpenFileTaskId);
            }
        }
        if(mSetAsType != Set_As.Set_none)
            mSetAsType = Set_As.Set_none;
    }

    private void doReqCancelOpenFileAsync(final String appid, final String taskid){
        new Thread() {
            public void run() {
                if (((FileManagerApp)getApplicationContext()).DEBUG)
                    Log.d("florence", "doCancelOpenFileAsync");
                try {
                    new CloudServiceProxy(mMyActivty.getApplicationContext()).reqCancelOpenFile(appid, taskid);
                } catch (RemoteException e) {
                    Log.e("florence", "reqCancelOpenFile RemoteException");
                }
            }
        }.start();
     }

    public void downloadCloudFileForUse(final FihFile fihFile, final Set_As setType, final String appid){
        showCloudOpeningDlg(fihFile.mSize);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mOpeningTmpPath = "";
                    mDownloadFileTaskId = new CloudServiceProxy(mMyActivty.getApplicationContext()).reqDownloadFile(appid, fihFile.mID, trimTempOpenningPath(), false);
                    mSetAsType = setType;
                    ScoringMech.finishTask(0,1);
                } catch (RemoteException e) {
                    e.printStackTrace();
                	CommonDlgFragment.dismissDlgFragment();
                }
            }
        }).start();
    }

    public void downloadCloudFileForAddToPlaylist(final int size, final long[] list, final Set_Add_to_playlist setType, final String appid){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
					new CloudServiceProxy(mMyActivty.getApplicationContext()).
						reqDownloadMultiFiles(appid, list, trimTempOpenningPath(), true);
					mSet_Add_to_playlist = setType;
                    ScoringMech.finishTask(0,1);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    CommonDlgFragment.dismissDlgFragment();
                }
            }
        }).start();

    }

    private class FileEntry{
        FileEntry(String Path, Uri tUri){
            filePath = Path;
            uri = tUri;
        }
        String filePath;
        Uri uri;
    }

    private void scanCloudFile2DB(final String filePath){
        MediaScannerConnection.scanFile(this, new String[] { filePath },null,
        new MediaScannerConnection.OnScanCompletedListener() {
        public void onScanCompleted(String path, Uri uri) {
            Message msg = new Message();
            msg.what = 42;
            msg.obj = new FileEntry(path, uri);
            mCommonMsgHandler.sendMessage(msg);
            }
        });
    }
    
    private void scanCloudFile2DB(final String[] filePaths) {
      final ArrayList<String> lists = new ArrayList<String>();
      MediaScannerConnection.scanFile(this, filePaths, null,
          new MediaScannerConnection.OnScanCompletedListener() {
          
      public void onScanCompleted(String path, Uri uri) {
         Message msg = new Message();
         lists.add(path);
         msg.what = 71;
         if (lists.size() == filePaths.length) {
             msg.obj = lists;
             mCommonMsgHandler.sendMessage(msg);
         }
          }
        });
     }

}
