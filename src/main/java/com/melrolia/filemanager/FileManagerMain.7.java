package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.melrolia.cloudagent.CloudAgentResponseType;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2v.CloudAgentCallbackListener2;
import com.melrolia.common.cloud.CloudHelper;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.myfavorite.FavoriteItem;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.provider.RecentDBUtil;
import com.melrolia.filemanager.recent.RecentItem;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.StrFormatUtils;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.filemanager.widget.FloatingActionButton;
import com.nineoldandroids.view.ViewHelper;
import com.viewpagerindicator.TabPageIndicator;
import java.util.HashMap;
import java.util.Map;

@SuppressLint({ "UseSparseArrays", "HandlerLeak", "NewApi" })
public class FileManagerMain extends Activity implements FragmentListener, CloudAgentCallbackListener2, android.view.View.OnClickListener {
    private static final boolean DEBUG = true;
    
    public MyViewPager mViewPager;
    public Map<Integer, Fragment> mFragmentMap = new HashMap<Integer, Fragment>();
    
    private static String[] TAB;
    private TabPageIndicator mIndicator;
    private DragLayout mDragLayout;
    private MainContentLayout mMainContent;
    private ListView mDragListView;
    private SelectDragListViewAdapter mDragListViewAdapter;
    
    private LinearLayout topbar_title_layout;
    private ImageView mTopbarLeftImage;
    private View mFooterView;
    
    private TextView mTopbar_type_textview, mTopbar_name_textview;
    private LinearLayout left_linearlayout;
    private ImageView shadow;

    private ImageView mMenu_more_imageview, 
                      mMenu_copy_file,      
                      mMenu_delete_file, 
                      mMenu_viewmode_switch,
                      mMenu_cloud_account,
                      mMenu_back_for_search,
                      mMenu_download_file;
    
    private ImageView topbar_back_button;
    
    private LinearLayout select_text_layout;
    private TextView mSelectionText;
    
    android.widget.PopupMenu popup;
    private static int m_iPrePos; // for monitor the postion pre changed
  
    
	public int   mCloudAgentStatus = 2;
    private Activity mMyActivty = null;
    public boolean mIsSelectAll = false;

    class PageIndex {
        public PageIndex(String curpageID, short fihcurpageid) {
            this.curpageID = curpageID;
            this.fihcurpageid = fihcurpageid;
        }

        String curpageID;
        short fihcurpageid;
    };

	@Override
	public void resCreateFolder(String appid, int iStatus, long parentFolderId,
			String newFolderName, long newFolderId) {
	    Log.w("FmDebug","FileManager->resCreateFolder");
	    if (isNeedHandlerResponese(appid) == true) {
	        if (iStatus != 0){
            	if(iStatus == 504)
            	{
            		Log.d("FmTrace","--resCreateFolder()--if--504");
                	mCommonMsgHandler.sendEmptyMessage(48);
            	}else{
            		Log.d("FmTrace","--resCreateFolder()--else--");
            		mCommonMsgHandler.sendEmptyMessage(9);
            	}
            }
                
	        dispatchResponse2Fragment(CloudAgentResponseType.NEW_RES_TYPE_CREATEFOLDER, iStatus);            	        
        }
	}
	
	@Override
	public void resDeleteFile(String appid, int iStatus, long[] fileIdList) {
	    if (isNeedHandlerResponese(appid) == true) {
	        if ( iStatus == 0 ) {
	            mCommonMsgHandler.sendEmptyMessage(3);
	        }
	        else {
	            mCommonMsgHandler.sendEmptyMessage(4);
	        }
	        
	        //Send iStatus Response to SearchFile BroadCast
	        sendiStatusResToSearchBroadCast(iStatus);
	      
	        dispatchResponse2Fragment(CloudAgentResponseType.RES_TYPE_DELETE, iStatus);
        }
	}

	private void sendiStatusResToSearchBroadCast(int iStatus) {
		Intent searchIntent = new Intent();
        searchIntent.setAction("CloudAgent_Response_To_SearchActivity");
        searchIntent.putExtra("status", iStatus);
        sendBroadcast(searchIntent);
	}
	
	@Override
	public void resRenameFile(String appid, int iStatus, long fileId, String newFileName) {
	    if (isNeedHandlerResponese(appid) == true) {
	        if (iStatus == 0) {
		    	dispatchResponse2Fragment(CloudAgentResponseType.RES_TYPE_RENAME, iStatus);
		         	
		        if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_FAVORITE) {		 
		        	SpinnerListItem item = Utils.getCloudItem(appid);
		        	
		        	FavoriteItem favoriteItem = Utils.getCloudInfo(mMyActivty, item, fileId);
		        	
		     		long FavoriteID = FavoriteDBUtil.MyFavorite.getFavoriteColumnID(mMyActivty, fileId);
		     		
		     		String cloudPath = favoriteItem.mFID;
		     		
		     		FavoriteDBUtil.MyFavorite.renameFavoriteInfo(mMyActivty, FavoriteID, cloudPath, Utils.getNameFromPath(cloudPath));	
		      	}
		        else if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_RECENT) {			        	
		        	SpinnerListItem item = Utils.getCloudItem(appid);
		    	    
		        	RecentItem recentItem = Utils.getRecentCloudInfo(mMyActivty, item, fileId);
		        	
		     		long recentID = RecentDBUtil.Recent.getRecentColumnID(mMyActivty, fileId);
		     		
		     		String cloudPath = recentItem.mID;
		     		
		     		RecentDBUtil.Recent.renameRecentInfo(mMyActivty, recentID, cloudPath, Utils.getNameFromPath(cloudPath));	
		        }	                  
	        } else if(iStatus == 504){
	        	mCommonMsgHandler.sendEmptyMessage(48);
	        }else{
	        	mCommonMsgHandler.sendEmptyMessage(4);
	        }
        }
	}

	@Override
	public void resCopyFile(String appid, int iStatus, long[] fileIdList,
			long targetFolderId) {
	}

	@Override
	public void resMoveFile(String appid, int iStatus, long[] fileIdList,
			long targetFolderId) {
		dispatchResponse2Fragment(CloudAgentResponseType.RES_TYPE_MOVEFILE, iStatus);	
	}

	private void getCloudReadOnlyThread(final SpinnerListItem item){
		new Thread(){
			public void run(){
				try{
					Bundle bundle = new Bundle();
					Message m = new Message();
					m.what = 65;
					m.obj = false;
					if(item.getCloudAccountInfo() != null){
						bundle.putString("cloudType", item.getCloudAccountInfo().cloudType);
					    bundle.putInt("supportFlag", 1);
					    
				  	    Bundle ret = new CloudServiceProxy(mMyActivty.getApplicationContext()).doCommand(-1, 101, bundle); 	
				  	    if(ret != null)
				  	    	m.obj = ret.getBoolean("isSupport");			  	    				  	    				
					}
					mCommonMsgHandler.sendMessage(m);
				}catch(RemoteException e){
					e.printStackTrace();
				}
			}
		}.start();
	}
   
    private void refreshDataAndSendBroadCast(SpinnerListItem item){
    	switch(item.type){
    	case TYPE_CLOUD:
    	{      
    		if (((FileManagerApp)getApplicationContext()).DEBUG) Log.i("FmDebug","onItemSelected-> case: TYPE_CLOUD");
            
    		final boolean isAlertCloudItem = IsAlertNetworkUsage2(item.cloudAccountInfo, SpinnerList.getCurrentSelection());
            if(isAlertCloudItem)
            {
	            switch2Cloud2(item.cloudAccountInfo, SpinnerList.getCurrentSelection());
            }
    	}
    		break;
    	default:
    		sendStorageChangedBroadCast(SpinnerList.getCurrentSelection());
    		break;	    		
    	}	
    }

	@Override
	public void onItemSelectedChange(int checkCount, int fileCount, boolean isSelectAll) {
		
		if (mIsSelectAll != isSelectAll)
		    mIsSelectAll = isSelectAll;
		Message msg = new Message();
		msg.arg1 = checkCount;
		msg.arg2 = fileCount;
		if (checkCount == 0 && !mIsSelectAll) {
			
			msg.what = 68;
		} else {
			
			msg.what = 67;
		}
		mCommonMsgHandler.sendMessage(msg);
        invalidateOptionsMenu();
	}

	private PageIndex pageStatistics(int pageIndex) {
		String curpageID = "file_list_all_view";
		short fihcurpageid = 131;
		switch (pageIndex) {
		case 0:
			curpageID = "file_list_all_view";
			fihcurpageid = 131;
			break;
		case 1:
			curpageID = "file_list_photo_view";
			fihcurpageid = 132;
			break;
		case 2:
			curpageID = "file_list_video_view";
			fihcurpageid = 135;
			break;
		case 3:
			curpageID = "file_list_audio_view";
			fihcurpageid = 136;
			break;
		case 4:
			curpageID = "file_list_doc_view";
			fihcurpageid = 1312;
			break;
		case 5:
			curpageID = "file_list_apk_view";
			fihcurpageid = 137;
			break;
		}
		PageIndex index = new PageIndex(curpageID, fihcurpageid);
		return index;
	}
	
	private void onTabSelectChange(ActionBar actionbar, int position) {
		boolean isNewAPI = CDAUtils.getAndroidSDKVerdion() >= 21 ? true : false;
		
        if (isNewAPI){
	    	int tabColorHighLight = getResources().getColor(R.color.ab_tab_text_color);
	    	int tabColorNormal = getResources().getColor(R.color.actionbar_tab_title_normal);
	    	for (int i = 0 ; i < actionbar.getTabCount(); i++) 
	    	{
	    		ActionBar.Tab tab = actionbar.getTabAt(i);
	    		SpannableStringBuilder result;
	    		String title = tab.getText().toString();
	    		if (i == position) {
	    			result = new StrFormatUtils(title, 0, title.length(), tabColorHighLight).strFormatStyle().getResult();
	    		} else {
	    			result = new StrFormatUtils(title, 0, title.length(), tabColorNormal).strFormatStyle().getResult();
	    		}
	    		tab.setText(result);
	        }         
        }	
		
	}

    
	private void initDragLayout() {
	   
		//head textview
		topbar_title_layout = (LinearLayout) findViewById(R.id.topbar_title_layout);
		
        //DragListView
		mDragListView = (ListView) findViewById(R.id.lv);
		mFooterView=View.inflate(this, R.layout.listview_footer, null);
		mDragListView.addFooterView(mFooterView, null, false);
		mTopbarLeftImage = (ImageView) findViewById(R.id.topbar_left_button);
		mTopbarLeftImage.setOnClickListener(this);
		mDragLayout = (DragLayout) findViewById(R.id.dl);
		mMainContent = (MainContentLayout) findViewById(R.id.mainContent);
		mMainContent.setDragLayout(mDragLayout);
		mDragListViewAdapter = new SelectDragListViewAdapter((SpinnerList.getSpinnerListItems()),
		                    this);
		mDragListView.setAdapter(mDragListViewAdapter);
		mTopbar_type_textview = (TextView) findViewById(R.id.topbar_type_textview);
		mTopbar_name_textview = (TextView) findViewById(R.id.topbar_name_textview);
		//init the topbar,dragging position
		getDragAdapter();
		mTopbar_type_textview.setVisibility(View.VISIBLE);
		mTopbar_name_textview.setVisibility(View.GONE);
		mTopbar_type_textview.setText(getResources().getString(R.string.drag_type_my_phone));
		left_linearlayout = (LinearLayout) findViewById(R.id.left_linearlayout);
		shadow = (ImageView) findViewById(R.id.shadow);
		mDragListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {		
				if ((((FileManagerApp) getApplicationContext()).DEBUG))
					Log.d("FmDebug","mVolumeListener: onItemSelected "
						+ position);
				mDragListViewAdapter.setCurrentPosition(position);
				// selected data changed, then make sure the drop down always show the correct view
				
			    m_iPrePos = SpinnerList.getCurrentSelection();
		        SpinnerList.setCurrentSelection(position);
                
			    refreshCurrentTabMenu();

                SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
             
	            //update the  spinner title and status
	            initTopbarTitle(item);
	        
	            // query whether the selected cloud is read-only
	            getCloudReadOnlyThread(item);  
			}
			
		});
		mDragLayout.setDragListener(new DragLayout.DragListener() {
			@Override
			public void onOpen() {
				shadow.setVisibility(View.VISIBLE);
				ViewHelper.setAlpha(shadow, 1f);
				ViewHelper.setAlpha(mDragListView, 1f);
			}

			@Override
			public void onClose() {
				shadow.setVisibility(View.GONE);
				ViewHelper.setAlpha(shadow, 0f);
				mDragListView.setVisibility(View.GONE);
				ViewHelper.setAlpha(mDragListView, 0f);
			}

			@Override
			public void onDrag(float percent) {
				shadow.setVisibility(View.VISIBLE);
				ViewHelper.setAlpha(shadow, percent);
				mDragListView.setVisibility(View.VISIBLE);
				ViewHelper.setAlpha(mDragListView, percent);
				ViewHelper.setAlpha(mTopbarLeftImage, 1-(percent/2));
			}
		});		
		
		TAB = getResources().getStringArray(R.array.filemanager_action_bar_title);
		
		
		mIndicator = (TabPageIndicator) findViewById(R.id.tab_indicator);  
        mIndicator.setViewPager(mViewPager);
        mIndicator.setOnPageChangeListener(mPageChangeListener);
        
        mMenu_more_imageview = (ImageView) findViewById(R.id.menu_more_imageview);
        mMenu_copy_file = (ImageView) findViewById(R.id.menu_copy_file);
        mMenu_delete_file = (ImageView) findViewById(R.id.menu_delete_file);
        mMenu_cloud_account = (ImageView) findViewById(R.id.menu_cloud_account);
        mMenu_viewmode_switch = (ImageView) findViewById(R.id.menu_viewmode_switch);
        mMenu_back_for_search = (ImageView) findViewById(R.id.menu_back_for_search);
        mMenu_download_file = (ImageView) findViewById(R.id.menu_download_file);
        
        topbar_back_button = (ImageView) findViewById(R.id.topbar_back_button);
        
        select_text_layout = (LinearLayout) findViewById(R.id.select_text_layout);
        mSelectionText = (TextView) findViewById(R.id.select_text);
        
        topbar_back_button.setOnClickListener(this);
        mMenu_more_imageview.setOnClickListener(this);
        mMenu_copy_file.setOnClickListener(this);
        mMenu_delete_file.setOnClickListener(this);
        mMenu_cloud_account.setOnClickListener(this);
        mMenu_viewmode_switch.setOnClickListener(this);
        mMenu_back_for_search.setOnClickListener(this);
        mMenu_download_file.setOnClickListener(this);
        
        //popup to create options menu
        popup = new android.widget.PopupMenu(this, mMenu_more_imageview);
        popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Fragment fragment = mFragmentMap.get(mViewPager.getCurrentItem());
				popup.dismiss();
    			if (fragment instanceof FileListFragment) { //Local tab
    				((FileListFragment)fragment).myOptionsItemSelected(item);
				} else if (fragment instanceof PhotoFragment) { 
					((PhotoFragment)fragment).myOptionsItemSelected(item);
				} else if (fragment instanceof VideoFragment) { 
					((VideoFragment)fragment).myOptionsItemSelected(item);
				} else if (fragment instanceof AudioFragment) { 
					((AudioFragment)fragment).myOptionsItemSelected(item);
				} else if (fragment instanceof ApkFragment) { 
					((ApkFragment)fragment).myOptionsItemSelected(item);
				} else if (fragment instanceof DocumentFragment) { 
					((DocumentFragment)fragment).myOptionsItemSelected(item);
				}					
				return true;
			}
		});
        
        addToastTipforMenu();
        
        FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!com.melrolia.netstorage.Utils.isHaveNetworkConnected(mMyActivty)) {
            		showNoNetworkConnectionDlg();
            	} else {
            		dismissLoaderWaitDlg();
            		
            		mCloudAgentStatus = CloudHelper.isCloudAgentOnline(FileManagerMain.this, "com.melrolia.cloudagent2");
            		switch (mCloudAgentStatus)
            		{
            		    case 1:
            		        startActivity(new Intent("com.melrolia.cloudagent2.CLOUD_LIST"));
            		        break;
            		    case 2:
            		        showInstallAlertDlg();
            		        break;
            		    case 3:
            		        CloudHelper.detail(FileManagerMain.this, "com.melrolia.cloudagent2");
            		        break;
            		    default:
            		        break;
            		}
            	}
            }
        });
	}
}
