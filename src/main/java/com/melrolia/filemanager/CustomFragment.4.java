package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.ScoringMech.ScoringMech;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2.shared.feature.ShareLinkInfo;
import com.melrolia.cloudclient.FolderInfo;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class CustomFragment extends Fragment{
	private Activity mActivity;
	private FileOperator mFileOperator;
	
	private static int mOptionMenuState = 0;	// 0: normal menu, 1: selection menu, 2: search menu
	
	private int mViewMode = 1;

	private ViewHolder mCurHolder = null;//longclick select

    private StorageType mDataSourceType = StorageType.TYPE_LOCAL;
    private String mAppID = "";	
    private CopyState mCopyState=CopyState.NORMAL; 

    private int m_iFragmentType=0;
    private String EventID = null;
    private short fiheventid;
    List<Long> mCheckedItems = new ArrayList<>();

    public static class ViewHolder{  
    	 public TextView title;
    	 public String strDate;//add refresh date info.
    	 public long songID;
    	 public long fileID;
    	 public CheckBox checkBox;
    	 public ImageView image;
    	 public Uri uri;
    	 public String strPath;   
    	 public String strName;   
    	 public StorageType type;
    	 public int size;
    	 public ImageView menuKey;
    	 public CheckBox check;
    	 public LinearLayout linear;
    	 public String mimeType;
    	 public String mAppID;
    	 // position in the list or grid view
    	 public int position;
    }

    private boolean onMyCloudContextItemSelected(android.view.MenuItem item) {
        // Only context-menu items in group 5 are cloud actions; returning false lets other
        // handlers process items from other groups.
        if (item.getGroupId() != 5) {

            return false;
        }
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ViewHolder holder = null;

        if (info != null) {
            holder = (ViewHolder) info.targetView.getTag();
            // The long-pressed row is kept in mCurHolder so later steps and async callbacks act on
            // the same row; when info is null the previous holder stays in place.
            mCurHolder = holder;
        }
        switch (item.getItemId()) {
        
        case 1:

        	EventID="file_move_button";
        	fiheventid = 1028;
        	Statistics.eventStatistics(getActivity(), EventID,Statistics.fihPageType[m_iFragmentType],fiheventid);
      		// The single long-pressed file goes into the selection list so the path picker handles
      		// it the same way as a multi-select move.
      		add2SelectedList(mCurHolder.fileID);
            mCopyState = CopyState.MOVE;
            
            // Only the plain cloud, Baidu and SugarSync sources open a move target picker; any
            // other source leaves mCopyState at MOVE with no picker shown.
            switch(mDataSourceType)
            {   
	            case TYPE_CLOUD:
	            	selectPath(32, 2);
	            	break;
	            	
	            case TYPE_CLOUDAGENT_BAIDU:
	            	selectPath(2, 2);
	            	break;
	            	
	            case TYPE_CLOUDAGENT_SUGARSYNC:
	            	selectPath(4, 2);
	            	break;
				default:
					break;
            }
            
            break;
        case 3:
   		
   		
        EventID="file_delete_button";
        fiheventid = 1029;
        Statistics.eventStatistics(getActivity(), EventID,Statistics.fihPageType[m_iFragmentType],fiheventid);
   		ArrayList<Long> IDs=new ArrayList<>();
		// This uses holder rather than mCurHolder, so it relies on info being non-null for this
		// item.
		IDs.add(holder.fileID);
        showCloudDeleteDlg(IDs);

			break;
		case 4:
		
		EventID="file_details_button";
		fiheventid = 1034;
		Statistics.eventStatistics(getActivity(), EventID,Statistics.fihPageType[m_iFragmentType],fiheventid);
		
		FolderInfo itemInfo=new FolderInfo();

		itemInfo.size=mCurHolder.size;
		itemInfo.strLastModifyTime=mCurHolder.strDate;
		itemInfo.strFullPathName=mCurHolder.strPath;
		itemInfo.type=FolderInfo.CloudFileType.File_Type;
		itemInfo.name=mCurHolder.strName;
		itemInfo.mimetype=mCurHolder.mimeType;
	
		FihFile fihFile=new FihFile(itemInfo);
		
	 	mFileOperator.getCloudFileDetail(fihFile);
         ScoringMech.finishTask(0, 1);//Scoring done

         break;
		case 7:
		
		EventID="file_set_as_button";
		fiheventid = 1046;
		Statistics.eventStatistics(getActivity(), EventID,Statistics.fihPageType[m_iFragmentType],fiheventid);
		             // Setting an image from the cloud needs the file downloaded first, so without
		             // a network the chooser is never built.
		             if (!Utils.isNetworkConnected(getActivity())) {
		             	Toast.makeText(getActivity().getApplicationContext(), R.string.no_network_connection, Toast.LENGTH_SHORT).show();
		    		    break;
		                   }
		    FihFile setwallpaperf =new FihFile();

		    setwallpaperf.mID=mCurHolder.fileID;
    		setwallpaperf.mPath=mCurHolder.strPath;
    		setwallpaperf.mSize=mCurHolder.size;
    		setwallpaperf.mAppID=mCurHolder.mAppID;
    		Intent mainIntent = new Intent();
            mainIntent.setType(mCurHolder.mimeType);
            mainIntent.setAction(Intent.ACTION_ATTACH_DATA);
            mainIntent.putExtra("mimeType", "image/*");
            // The chooser is kept in a field so it can be dismissed from outside this method.
            chooser_cloud = createMyChooser(mainIntent, R.string.fih_file_browser_set_image_txt,setwallpaperf);                         
            chooser_cloud.show();

            		
    		break;
    		
    		case 10:
    			
    		EventID="file_download_button";
      		fiheventid = 1033;
      		Statistics.eventStatistics(getActivity(), EventID,Statistics.fihPageType[m_iFragmentType],fiheventid);
      		
    		add2SelectedList(mCurHolder.fileID);
    		// DOWNLOAD must be set before selectPath so the chosen target path is read as a
    		// download destination.
    		mCopyState = CopyState.DOWNLOAD;
        	selectPath(1, 4);

    	    break;
    	    
    	    case 21:
    	    	  showWaitDialog();
                  new Thread() {
                      public void run() {
                      try {
                          // This runs off the UI thread, so results go back through
                          // shareLinkHandler; what 8726 carries a non-null ShareLinkInfo and what
                          // 8727 carries null, and both pass the support flag in arg1.
                          int supportFlag = new CloudServiceProxy(getActivity()).getShareLinkSupportFlag(SpinnerList.getCurrentSpinnerItem().cloudAccountInfo.id);
                          // The holder is read again from info here rather than from mCurHolder,
                          // because mCurHolder may be replaced by another long-press before this
                          // thread runs.
                          ShareLinkInfo shareLinkInfo=new CloudServiceProxy(getActivity()).getShareLinkInfo(SpinnerList.getCurrentSpinnerItem().cloudAccountInfo.id, ((ViewHolder) info.targetView.getTag()).fileID);
                          if(shareLinkInfo!=null){
                              Message msg = new Message();
                              msg.what = 8726;
                              msg.arg1=supportFlag;
                              msg.obj=shareLinkInfo;
                              shareLinkHandler.sendMessage(msg);
                          }else{
                              Message msg = new Message();
                              msg.what = 8727;
                              msg.arg1=supportFlag;
                              msg.obj=shareLinkInfo;
                              shareLinkHandler.sendMessage(msg);
                          }
                      } catch (RemoteException e) {
                          e.printStackTrace();
                      }
                      }
                  }.start();
                  break;
    	    
    	    // Items 100 to 102 each log two events, the generic set-as event and then the specific
    	    // one, so that totals for the generic event include every target.
    	    case 100:
    	    	EventID = "file_set_as_button";
    	    	fiheventid = 1046;
    	    	Statistics.eventStatistics(getActivity(), EventID,Statistics.fihPageType[m_iFragmentType],fiheventid);

    	    	EventID = "file_phone_ringtone_button";
    	    	fiheventid = 1043;
    	    	Statistics.eventStatistics(getActivity(), EventID,Statistics.fihPageType[m_iFragmentType],fiheventid);
    	    	FihFile ringtonef =new FihFile();
    	    	ringtonef.mPath=mCurHolder.strPath;
    	    	ringtonef.mSize=mCurHolder.size;
    	    	ringtonef.mAppID=mCurHolder.mAppID;
    	    	ringtonef.mID=mCurHolder.fileID;
    	    	((FileManager)getActivity()).downloadCloudFileForUse(ringtonef,FileManager.Set_As.Set_ringtone,mCurHolder.mAppID);
    	    	break;
    	    	
    	    case 101:
    	    	EventID = "file_set_as_button";
    	    	fiheventid = 1046;
    	    	Statistics.eventStatistics(getActivity(), EventID,Statistics.fihPageType[m_iFragmentType],fiheventid);
    	    	EventID = "file_alarm_ringtone_button";
    	    	fiheventid = 1044;
    	    	Statistics.eventStatistics(getActivity(), EventID,Statistics.fihPageType[m_iFragmentType],fiheventid);
    	    	FihFile setalarmf =new FihFile();
    	    	setalarmf.mPath=mCurHolder.strPath;
    	    	setalarmf.mSize=mCurHolder.size;
    	    	setalarmf.mAppID=mCurHolder.mAppID;
    	    	setalarmf.mID=mCurHolder.fileID;
    	    	((FileManager)getActivity()).downloadCloudFileForUse(setalarmf,FileManager.Set_As.Set_alarm,mCurHolder.mAppID);
    	    	break;
    	    	
    	    case 102:
    	    	EventID = "file_set_as_button";
    	    	fiheventid = 1046;
    	    	Statistics.eventStatistics(getActivity(), EventID,Statistics.fihPageType[m_iFragmentType],fiheventid);

    	    	EventID = "file_contacts_ringtone_button";
    	    	fiheventid = 1045;
    	    	Statistics.eventStatistics(getActivity(), EventID,Statistics.fihPageType[m_iFragmentType],fiheventid);
    	    	FihFile setcontactf =new FihFile();
    	    	setcontactf.mPath=mCurHolder.strPath;
    	    	setcontactf.mSize=mCurHolder.size;
    	    	setcontactf.mAppID=mCurHolder.mAppID;
    	    	setcontactf.mID=mCurHolder.fileID;
    	    	((FileManager)getActivity()).downloadCloudFileForUse(setcontactf,FileManager.Set_As.Set_contact,mCurHolder.mAppID);
    	    	break;
    	

        default:
        	break;
        }
        return true;
    }
    Dialog chooser_cloud = null;
    
    // Builds a custom chooser listing every activity that resolves the intent, in place of the
    // system chooser, so the file can be downloaded before the chosen component is launched.
    private Dialog createMyChooser(Intent intent, int title, final FihFile fihfile) {  
    	final	PackageManager packageManager = mActivity.getPackageManager();
		final	List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
    	                              

    	 final LinearLayout menulinearlayout = new LinearLayout(mActivity);
    	 menulinearlayout.setOrientation(LinearLayout.VERTICAL);
	     // Top padding 24dp and bottom 8dp, converted to pixels for the current screen density.
	     menulinearlayout.setPadding(0, Utils.dip2px(mActivity, 24.0F),
	     0, Utils.dip2px(mActivity, 8.0F));
         final Dialog chooser =  new AlertDialog.Builder(getActivity())  
                                       .setView(menulinearlayout)
                                       .setTitle(title)
                                       .create();
	    // When no app resolves, the dialog is shown with only its title.
	    for(int i=0;i<apps.size();i++)
    	{
    	View view = View.inflate(getActivity(),  
    	R.layout.set_as_dialog, null);
    	view.setBackgroundResource(R.drawable.list_grid_item_selector);
    	ImageView choosericon = (ImageView) view
    	.findViewById(R.id.set_as_icon);        	
    	choosericon.setImageDrawable(apps.get(i).loadIcon(packageManager));
    	CharSequence appname = apps.get(i).loadLabel(packageManager);
    	TextView choosertitle = (TextView) view
    	.findViewById(R.id.set_as_title);
    	choosertitle.setText(appname);
    	menulinearlayout.addView(view);

		// separator line between entries
		if(i!= apps.size()-1)
		{
		final TextView line = new TextView(mActivity);
		line.setHeight(1);
		line.setBackgroundColor(0xFFCCCCCC);
		menulinearlayout.addView(line);
		}

 	     // The loop index is copied into a final local so each listener keeps its own app
 	     // position.
 	     final  int k=i;
    	 view.setOnClickListener(new View.OnClickListener() {

	    	@Override
	        public void onClick(View v) {
	        ComponentName componentName = new ComponentName(apps.get(k).activityInfo.packageName, apps.get(k).activityInfo.name);
	        ((FileManager) getActivity()).setChooserComponent(componentName);
	        ((FileManager)getActivity()).downloadCloudFileForUse(fihfile,FileManager.Set_As.Set_wallpaper, SpinnerList.getCurrentSpinnerItem().appid);
	        chooser.dismiss();
        }
    });

    }
                                              
 return chooser;
}
    public boolean myOnContextItemSelected(android.view.MenuItem item) {
    	// Local and cloud sources use different item sets, so the source type decides which
    	// handler runs.
    	super.onContextItemSelected(item);
    	return (mDataSourceType == StorageType.TYPE_LOCAL)? onMyLocalContextItemSelected(item) : onMyCloudContextItemSelected(item);
    }
    		
    		
    
    public void myCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With no external storage mounted, no option menu is inflated at all.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            // mOptionMenuState is static, so every instance of this fragment shares the same menu
            // mode.
            if(mOptionMenuState == 0) {
                inflater.inflate(R.menu.fragment_option_menu, menu);
            }else if(1 == mOptionMenuState) {
                inflater.inflate(R.menu.fragment_select_option_menu, menu);
            }else if(2 == mOptionMenuState){
                inflater.inflate(R.menu.fragment_search_option_menu, menu);
             }
         }
        
    }
    		
    public boolean myPrepareOptionsMenu(Menu menu) {
        MyLog.d("CustomFragment", "myPrepareOptionsMenu");
      
        MenuItem cloudaccount_menu = menu.findItem(R.id.cloudbtn);

        // A missing cloud button means a menu without these items, so it is left untouched.
        if (cloudaccount_menu == null) {
        	Log.d("test","menu is null");
            return true;
        } else {
            // On SDK 21 and above the cloud account button follows only the source type; on older
            // versions it also requires landscape orientation.
            if(CDAUtils.getAndroidSDKVerdion() >= 21){
            	if(SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_CLOUD)
                    cloudaccount_menu.setVisible(true);
                else
                	cloudaccount_menu.setVisible(false);
            }else{
            	if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                        && (SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_CLOUD)) {
                    cloudaccount_menu.setVisible(true);
                }
                else {
                    cloudaccount_menu.setVisible(false);
                }
            }
            
            if(mOptionMenuState == 0){
                // The icon shows the mode a tap switches to: grid while in list mode (0), list
                // otherwise.
                if(mViewMode == 0){
                    MenuItem item = menu.findItem(R.id.viewmode_switch);
                    if(item != null)
                        item.setIcon(R.drawable.ic_menu_mode_grid);
                }else{
                    MenuItem item = menu.findItem(R.id.viewmode_switch);
                    if(item != null)
                        item.setIcon(R.drawable.ic_menu_mode_list);
                }
                MenuItem menu_signout = menu.findItem(R.id.sign_out);
                if (menu_signout != null) {
                	menu_signout.setVisible(mDataSourceType != StorageType.TYPE_LOCAL);
                }
            }else if(mOptionMenuState == 1){
            	if(CDAUtils.getAndroidSDKVerdion() >= 21){
            		// Select-all and cancel swap visibility, so exactly one of them is visible at
            		// a time.
            		if(isSelectedAll()) {
                        MenuItem menu_selectall = menu.findItem(R.id.select_all);
                        if (menu_selectall != null) {
                            menu_selectall.setVisible(false);
                        }
                        MenuItem menu_cancel = menu.findItem(R.id.cancel);
                        if (menu_cancel != null) {
                            menu_cancel.setVisible(true);
                        }
                    } else {
                        MenuItem menu_selectall = menu.findItem(R.id.select_all);
                        if (menu_selectall != null) {
                            menu_selectall.setVisible(true);
                        }
                        MenuItem menu_cancel = menu.findItem(R.id.cancel);
                        if (menu_cancel != null) {
                            menu_cancel.setVisible(false);
                        }
                    }
            	}
                if(mDataSourceType == StorageType.TYPE_LOCAL){
                    // Upload is only ever switched on here; when no cloud server exists, it keeps
                    // its visibility from the menu resource.
                    if(((FileManagerApp)getActivity().getApplication()).isCloudServerExist()){
                        MenuItem menu_upload = menu.findItem(R.id.upload);
                        if (menu_upload != null) {
                            menu_upload.setVisible(true);
                        }
                    }
                    // Share stays hidden until something is checked.
                    if(mCheckedItems != null && mCheckedItems.size() > 0){
                        ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(
                                getActivity(), mCheckedItems, m_iFragmentType);
                        MenuItem menu_share = menu.findItem(R.id.share);
                        // directories cannot be shared
                        boolean isNeedShowShareMenu = true;
                        // A single directory among the selection hides share for the whole
                        // selection.
                        for(int i=0; i<fileListArray.size(); i++){
                            File f = new File(fileListArray.get(i));
                            if(f.isDirectory()) {
                                isNeedShowShareMenu = false;
                            }
                        }
                        if(!isNeedShowShareMenu){
                            if (menu_share != null) {
                                menu_share.setVisible(false);
                            }
                        }else{
                            if (menu_share != null) {
                                menu_share.setVisible(true);
                            }
                        }
                    }else{
                        MenuItem menu_share = menu.findItem(R.id.share);
                        if (menu_share != null) {
                            menu_share.setVisible(false);
                        }
                    }
                }else{
                	// Cloud sources never offer copy; LAN agents also lose move, and all cloud
                	// sources offer download.
                	MenuItem menu_copy = menu.findItem(R.id.copy);
                	if(menu_copy != null){
                		menu_copy.setVisible(false);
                	}
                    if(mDataSourceType == StorageType.TYPE_CLOUDAGENT_LAN) {
                    	MenuItem menu_cut = menu.findItem(R.id.move);
                    	if(menu_cut != null) {
                    		menu_cut.setVisible(false);
                    	}
                    }
                    MenuItem menu_download = menu.findItem(R.id.download);
                    if (menu_download != null) {
                        menu_download.setVisible(true);
                    }
                }
            }
        }
        return true;
    }
    
    private void showCloudDeleteDlg(ArrayList<Long> IDs) {
    	 DeleteDialog deleteDialog = new DeleteDialog();
         // Both branches make the same call; the Baidu check changes nothing here.
         if (this.mDataSourceType == StorageType.TYPE_CLOUDAGENT_BAIDU) {
        	deleteDialog.addCloudDeleteDialog(SpinnerList.getCurrentSpinnerItem(), mActivity, null, IDs,
                  mUpdateContentHandler, mDataSourceType);
		 }else {
			deleteDialog.addCloudDeleteDialog(SpinnerList.getCurrentSpinnerItem(), mActivity, null, IDs,
                    mUpdateContentHandler, mDataSourceType);
		 }
	}
    
    /**
     * For delete cloud file(s). Call CloudServiceProxy to execute web-api.
     */
    private void doCloudDelete(ArrayList<Long> IDs) {
    	 // A null or empty list does nothing and shows no wait dialog.
    	 if( IDs!=null && !IDs.isEmpty()){
    		 showWaitDialog();
    		 // The list is unboxed into a long[] because reqDeleteFile takes a primitive array.
    		 long[] transformedList = new long[IDs.size()];
    		 for (int i = 0; i < IDs.size(); i++) {
    		     transformedList[i] = IDs.get(i);
    		 }
    		 new Thread(){
    			 public void run(){
    				 try{
    					// The application context is taken here; getActivity() returns null if the
    					// fragment has been detached by the time the thread runs.
    					new CloudServiceProxy(getActivity().getApplicationContext()).reqDeleteFile(SpinnerList.getCurrentSpinnerItem().appid, transformedList);
    				 }catch (RemoteException e) {
    					e.printStackTrace();
    				}
    			 }
    		 }.start();
            
         }

    } 
       
   
}
