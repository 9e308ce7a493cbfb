/*
 * Handles the menu and selection-bar commands of an audio file list. It first resolves the single
 * checked row into mCurHolder and mContextFile, then dispatches on the menu item ID. Most branches
 * record a statistics event, then split on mDataSourceType into local, cloud, favorite and recent
 * cases; favorite and recent rows are mapped back to their owning storage with
 * Utils.getCurrentItem(fType, fName) and then handled like local or cloud files. Transfer commands
 * set mCopyState before opening a destination picker, and many single-file commands end with
 * doCancel to leave selection mode. State shared with the base fragment includes mCheckedItems,
 * mCheckItemViewHolderList and mOptionMenuState.
 */
package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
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
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.netstorage.CreateFolderDialog;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.util.ArrayList;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class AudioFragment extends CustomFragment {

	// Page ID passed to the event statistics of some branches (about, show/hide, share, shortcut,
	// compress, rename), while the other branches pass Statistics.fihPageType[m_iFragmentType]
	// instead.
	private short fihpageid;
    // Adapter that the search-back branch notifies after the search filter is cleared and the
    // loader is reset.
    private CustomAdapter mAdapter;
    // File of the single checked row. It is replaced only when exactly one item is checked, so
    // with zero or several checked items it keeps the file from the last single-item call.
    private File mContextFile = new File("");
    // Passed to SortDialog as the choice to show as selected; no code in this class changes it.
    private int m_iSortType = 2;
    // Holder of the single checked row, filled by getHolderFromUri. Like mContextFile, it is only
    // refreshed when exactly one item is checked, and the single-file branches read its path,
    // size, IDs and MIME type.
    private ViewHolder mCurHolder = null;
    private String mAppID = "";
    // Records which transfer the latest command started (COPY, MOVE, UPLOAD or DOWNLOAD). Each
    // transfer branch sets it before the picker or upload source selection is opened.
    private CopyState mCopyState = CopyState.NORMAL;
    
    // Created lazily on the first permission failure and then reused, so repeated delete or rename
    // attempts show the same Toast instance instead of building a new one each time.
    private Toast mNoPermissionToast = null;
    
    // Resolves the current selection, then runs the command for the chosen menu item. It always
    // returns false, whichever branch ran, including the default branch for unknown IDs.
    public boolean myOptionsItemSelected(MenuItem item) {
    	// Template holder carrying the current data source type. getHolderFromUri uses it together
    	// with the fragment type and the current spinner item.
    	ViewHolder holder = new ViewHolder();
    	holder.type = mDataSourceType;
    	// Only an exact single selection refreshes mCurHolder and mContextFile. A null list, an
    	// empty selection or a multi-selection leaves both fields as they were, and the multi-file
    	// branches below then work from the ID or holder lists instead.
    	if(mCheckedItems!= null && mCheckedItems.size() == 1){
    		// The row URI is the query URI with the checked row's numeric ID appended as a path
    		// segment; for example, ID 42 gives the query URI followed by "/42".
    		Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI,
                    Long.toString(mCheckedItems.get(0)));
    		mCurHolder = getHolderFromUri(holder, currentUri, m_iFragmentType,SpinnerList.getCurrentSpinnerItem());
    		// Converts the row URI back to a file-system path, so single-file commands such as
    		// ringtone, alarm, details and rename can work on a File.
    		mContextFile = new File(getAbsolutePathFromUri(currentUri));

    	}
    	
        switch (item.getItemId()) {
    	// The home button falls through to the cancel branch, so both leave selection mode the
    	// same way.
    	case (android.R.id.home):
    		// fall through
        case (R.id.menu_cancel): 
        	doCancel();
        	// Closes the selection-view page statistics and restarts page statistics for this
        	// fragment type. It uses CustomType and Statistics.fihPageType, both indexed by
        	// m_iFragmentType.
        	Statistics.pageEnd(getActivity(), "file_select_view", 138);
        	Statistics.pageStatistics(getActivity(), CustomType[m_iFragmentType], Statistics.fihPageType[m_iFragmentType]);	 
            break;
    	
        case R.id.about:
        	EventID="about_button";
        	fiheventid=1010;
        	Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
        	Intent about = new Intent();
        	// CDAUtils.isFihPhone() chooses which About activity is launched; both branches start
        	// it with an explicit class.
        	if (CDAUtils.isFihPhone()) {
        		about.setClass(getActivity(), About.class);
        		startActivity(about);
        	} else {
        		about.setClass(getActivity(), AboutForNonFocusPhone.class);
        		startActivity(about);
        	}
        	break;
        case R.id.refresh:
        	EventID="refresh_button";
        	fiheventid=106;
        	Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
        	// Refresh re-runs the data loader with the current query state, after the refresh
        	// event is logged.
        	resetLoader();
        	break;
        case (R.id.sign_out):
        	// ActivityManager.isUserAMonkey() is true under the platform's UI stress-test tool.
        	// The sign-out dialog is skipped in that case, so random input cannot sign the account
        	// out.
        	if (!ActivityManager.isUserAMonkey() ){
        		showSignoutAlertDlg();
        		
        	}
            break;
        case (R.id.cloudbtn):
        	EventID="cloud_storage_account_button";
        	fiheventid=1011;
        	Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
        	// Opens the cloud account list through an implicit action string, so whichever
        	// activity declares that action handles it.
        	Intent intent_cloud = new Intent(
			"com.melrolia.cloudagent2.ACCOUNT_LIST");
			startActivity(intent_cloud);
			break;
        case (R.id.viewmode_switch):
        	EventID="view_switch_button";
        	fiheventid=103;
        	Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
        	// switchViewMode gets the menu item itself, so it can update that item along with the
        	// view mode.
        	switchViewMode(item);
            break;
        case (R.id.select_item):
        	// Entering multi-select mode sets mOptionMenuState to 1. The copy, move, upload,
        	// download, delete and compress branches check this value to decide whether to log
        	// their multi-file statistics events.
        	bMultiSelectMode = true;
            mOptionMenuState = 1;
            ((CustomAdapter) mCustView.getAdapter())
                    .setOptionMenuState(mOptionMenuState);
        	
            // The activity can be null while the fragment is detached; the cast to FileManagerMain
            // also assumes this fragment is hosted by that activity.
            if (getActivity() != null) {
                ((FileManagerMain) getActivity())
                        .updateSelectionText(mCheckedItems
                                .size());
            }
            // Rebuilds the menu so the selection-mode actions replace the browse actions.
            changeMenuState();
            break;
        case (R.id.sort_img):
        	EventID="sorting_switch_button";
        	fiheventid=105;
        	Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
        	// Sorting resets mOptionMenuState to 0, which leaves selection mode as far as this
        	// state is concerned.
        	mOptionMenuState = 0;
            String[] items ;
            // Fragment type 5 offers three sort keys (name, size, last modified). Every other type
            // also offers a fourth key, file type, so the index passed as m_iSortType must stay
            // within the length of the array built here.
            if (m_iFragmentType == 5){
				items = new String[3];
				items[0] = getString(R.string.fih_file_browser_sort_name_menu_txt);
				items[1] = getString(R.string.fih_file_browser_sort_size_menu_txt);
				items[2] = getString(R.string.sort_lastmodify);
			}else{
				items = new String[4];
				items[0] = getString(R.string.fih_file_browser_sort_name_menu_txt);
				items[1] = getString(R.string.fih_file_browser_sort_size_menu_txt);
				items[2] = getString(R.string.sort_lastmodify);
				items[3] = getString(R.string.fih_file_browser_sort_type_menu_txt);
				
			} 
            // The dialog reports the chosen index to mSortHandler, which applies the new sort
            // outside this method.
            SortDialog sortDialog = new SortDialog(mActivity);
            sortDialog.addSortDialog(getString(R.string.sort_label), items,
                    m_iSortType, mSortHandler);
		
            break;
        case (R.id.search):
        	EventID="search_button";
        	fiheventid=107;
        	Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
        	// Opens the search filter with two flags: whether the current spinner item is cloud
        	// storage, and that the request comes from this fragment. Request code 8711 lets the
        	// result callback recognize the search result.
        	Intent searchFilter = new Intent(getActivity().getApplicationContext(), FileSearchFilter.class);
        	searchFilter.putExtra("SPINNER_CURRENT_ITEM_ISCLOUD", 
        			(SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_CLOUD));
        	searchFilter.putExtra("IS_FROM_CUSTOMFRAGMENT", true);
        	startActivityForResult(searchFilter, 8711);
            break;
        case (R.id.show_hide):
        	EventID="show_hidden_files_button";
        	fiheventid=108;
        	Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
        	doShowHide();
        	break;

        case (R.id.btn_search_back):
            mOptionMenuState = 0;
            // Clearing strWhere removes the search condition from the query before the loader is
            // reset. invalidateOptionsMenu then redraws the menu for the normal state.
            this.strWhere = "";
            this.resetLoader();
            getActivity().invalidateOptionsMenu();
            mAdapter.notifyDataSetChanged();
            break;
        case (R.id.copy):
        	
        	// The multi-file copy event is logged only in selection mode; copying from a
        	// single-item context menu logs nothing here.
        	if (mOptionMenuState == 1) {
                EventID = "multi_files_copy_button";
                fiheventid = 1035;
                Statistics.eventStatistics(
                        getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
            }

            // mCopyState must be set before selectPath, because the picker result is matched
            // against the operation that started it.
            mCopyState = CopyState.COPY;
            selectPath(1, 1);
            
            break;
        case (R.id.move):
        	
        	if (mOptionMenuState == 1) {
                EventID = "multi_files_move_button";
                fiheventid = 1036;
                Statistics.eventStatistics(
                        getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
            }
        	
        	// For favorite and recent lists a spinner helper runs first, because the switch below
        	// decides the picker mode from SpinnerList.getCurrentSpinnerItemType().
        	if (mDataSourceType == StorageType.TYPE_FAVORITE) {
        		setCusSpinnerCurFileItem();
        	}else if(mDataSourceType == StorageType.TYPE_RECENT){
        		setCusSpinnerCurRecentFileItem();
        	}
			mCopyState = CopyState.MOVE;
			// Local storage opens the picker with first argument 1 and cloud storage with 32. Any
			// other spinner type opens no picker, but mCopyState stays MOVE.
			switch(SpinnerList.getCurrentSpinnerItemType()) {
				case TYPE_LOCAL:
					selectPath(1, 2);
					break;
				case TYPE_CLOUD:
					selectPath(32, 2);
					break;
				default:
					break;
			}
            
            break;
        case (R.id.share):
        	EventID="multi_files_share_button";
        	fiheventid=1039;
        	Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                    
        	// Sharing differs by source. Several local items are shared as the path list looked up
        	// from mCheckedItems. Favorite and recent items use getFavoriteIDList or
        	// getRecentIDList instead. A single item is sent as one File with the holder's MIME
        	// type. Cloud sources send nothing in this branch.
        	if (mCheckedItems != null) {
        		if (mDataSourceType == StorageType.TYPE_LOCAL) {
        			if(mCheckedItems.size() > 1){
        				 ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(getActivity(), mCheckedItems, m_iFragmentType);
        				 mFileOperator.sendFile(fileListArray,this);
        			}else{
        				
        				// A single local item uses mContextFile, which was resolved from the row
        				// URI at the start of the method.
        				mFileOperator.sendFile(mContextFile, mCurHolder.mimeType, this);
        			}
        		}else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
        			if(mCheckedItems.size() > 1){
       				 	ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(getActivity(), getFavoriteIDList(),m_iFragmentType);
       				 	mFileOperator.sendFile(fileListArray,this);
       				 
        			}else{
        				// Favorite rows take the path stored in the holder's strPath rather than
        				// mContextFile, because their path comes from the favorites record.
        				File file = new File (mCurHolder.strPath);
        				mFileOperator.sendFile(file, mCurHolder.mimeType, this);
        			}
        		}else if (mDataSourceType == StorageType.TYPE_RECENT) {
        			if(mCheckedItems.size() > 1){
       				 	ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(getActivity(), getRecentIDList(),m_iFragmentType);
       				 	mFileOperator.sendFile(fileListArray,this);
       				 
        			}else{
        				File file = new File (mCurHolder.strPath);
        				mFileOperator.sendFile(file, mCurHolder.mimeType, this);
        			}
        		}
   	
        	}

            break;
        case (R.id.upload):
        	

        	if (mOptionMenuState == 1) {
                EventID = "multi_files_upload_button";
                fiheventid = 1040;
                Statistics.eventStatistics(
                        getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
            }
        	
        	// Without a network connection only a toast is shown, and mCopyState keeps its
        	// previous value.
        	if(!Utils.isNetworkConnected(getActivity())){
        		 ToastUtil.showToast(getActivity(), R.string.no_network_connection);
        	}
        	else{
        	// The activity asks the user for the upload source and reports back through
        	// mUpdateContentHandler, so the list can be refreshed when the upload finishes.
        	mCopyState = CopyState.UPLOAD;
            ((FileManagerMain) getActivity()).selectDataSourceUpload(mUpdateContentHandler);   	
        	}
            break;
        case (R.id.download):
        	
        	if (mOptionMenuState == 1) {
                EventID = "multi_files_download_button";
                fiheventid = 1041;
                Statistics.eventStatistics(
                        getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
            }
        	mCopyState = CopyState.DOWNLOAD;
            // Download opens the picker with the same first argument as a local copy or move; only
            // mCopyState and the second argument show that this is a download.
            selectPath(1, 4);
            break;
        case (R.id.delete):
        	
        	// The selection is copied into a new list, so the delete and the cloud delete dialog
        	// each receive their own list rather than the one getSelectedList returned.
        	ArrayList<Long> IDList= new ArrayList<Long>(getSelectedList());
        	
        	if (mOptionMenuState == 1) {
                EventID = "multi_files_delete_button";
                fiheventid = 1037;
                Statistics.eventStatistics(
                        getActivity(), EventID,
                        Statistics.fihPageType[m_iFragmentType], fiheventid);
            }
            //if local files, delete them or ask for SD card access
        	if(StorageType.TYPE_LOCAL == mDataSourceType){

                if(getActivity()!=null)
                {
                    // Local deletes run at once only when FileOperator grants access to the
                    // current storage root. Otherwise, on a device where
                    // getIsFihPhoneAndCarryKitKat() is true and the root is removable, an error
                    // toast is shown. In all other cases a dialog asks for storage access with
                    // request code 8713, and the delete is handled in the result callback.
                    if(FileOperator.getSdCardPermission(getActivity(),SpinnerList.getCurrentSpinnerItem().root))
                    {
                        doDelete(IDList);
                    }
                    else 
                    {
                        if(FileOperator.getIsFihPhoneAndCarryKitKat() && SpinnerList.getCurrentSpinnerItem().isRemovable)
                        {
                        	if(mNoPermissionToast == null){
                        		mNoPermissionToast = Toast.makeText(getActivity(), 
                            			R.string.fih_file_browser_error_operation_sdcard,
                            			Toast.LENGTH_LONG);
                        	}
                        	
                        	mNoPermissionToast.show();
                        }
                        else
                        {
                            DeleteDialog deleteDialog = new DeleteDialog();
                            deleteDialog.getSdCardUriDialog(mActivity, this, 8713);
						}                                        
                    }
                }
            } else {
                //else is cloud case, call the cloud delete dialog
            	
            	showCloudDeleteDlg(IDList);
            }
        	// Runs after every delete path, including when the delete was only deferred to a
        	// permission dialog, so the selection state is refreshed in all cases.
        	onItemSelectedChange();
            break;
        case (R.id.select_all):
        	selectAll();
            break;
        case (R.id.add_to_my_favorite):
           	SpinnerListItem getCurrentItem;
        	// For recent items the target favorites list is found from the first checked holder's
        	// own storage type and name, because the recent list mixes several storages. In every
        	// other case the current spinner item is used.
        	if(mDataSourceType == StorageType.TYPE_RECENT) {
        		ViewHolder viewHolder = mCheckItemViewHolderList.get(0);
        		getCurrentItem = Utils.getCurrentItem(
        				viewHolder.fType, viewHolder.fName);
        	}else{
        		getCurrentItem = SpinnerList.getCurrentSpinnerItem();
        	}
				
            // If no storage item is found, nothing is added, but doCancel below still ends the
            // selection.
            if(getCurrentItem != null){              
            	// The worker receives its own copy of the checked holders, taken before doCancel
            	// ends the selection.
            	ArrayList<ViewHolder> holderlist = new ArrayList<ViewHolder>(mCheckItemViewHolderList);
            
            	if(mFileOperator != null){
            		mFileOperator.FavoriteOpeCusAddThread(holderlist, getCurrentItem, getActivity(),mUpdateContentHandler);
            	}            	
            }
            doCancel();
            break;           
        case (R.id.remove_from_my_favorite):
        	SpinnerListItem curitem = SpinnerList.getCurrentSpinnerItem();         
        	ArrayList<ViewHolder> holderlist = new ArrayList<ViewHolder>(mCheckItemViewHolderList);
        
        	if(mFileOperator != null){
        		// Removal always uses the current spinner item. It does not resolve each holder's
        		// own storage, unlike the add branch does for recent items.
        		mFileOperator.FavoriteOpeCusRemoveThread(holderlist, curitem, getActivity(),mUpdateContentHandler);
        	}
            doCancel();
            break;
        case (R.id.add_playlist):
        	EventID="file_playlist_button";
        	fiheventid = 1042;
            Statistics.eventStatistics(
                    getActivity(), EventID,
                    Statistics.fihPageType[m_iFragmentType], fiheventid);
        	// Local files are added to the playlist by absolute path, one path for each checked
        	// holder.
        	if (mDataSourceType == StorageType.TYPE_LOCAL) {
        		ArrayList<String> listPath = new ArrayList<String>(); 
	        	for(int i=0 ;i< mCheckItemViewHolderList.size();i++){
	        		ViewHolder v = mCheckItemViewHolderList.get(i);
	        		String path = getAbsolutePathFromUri(v.uri);
	   			 	listPath.add(new File(path).getAbsolutePath());
	        	}
	        	addToPlayList(listPath);
        	}else if(mDataSourceType == StorageType.TYPE_CLOUD){
                // A break inside this if leaves the whole menu switch, so an offline cloud request
                // stops after the toast.
                if(!Utils.isNetworkConnected(getActivity())) {
                    Toast.makeText(getActivity().getApplicationContext(),
                            R.string.no_network_connection, Toast.LENGTH_SHORT).show();
                    break;
                }
        		
        		// Cloud files must be downloaded before they can be added. The IDs go into an
        		// array and the holder sizes are summed into an int; for example, two files of
        		// 1000 and 2500 bytes give size 3500 and an array of two IDs. A wait dialog covers
        		// the download that the activity then starts.
        		long[] transformedList = new long[mCheckItemViewHolderList.size()];
        		int size = 0;
        		for(int i=0 ;i< mCheckItemViewHolderList.size();i++){
                         
	   			 transformedList[i] = mCheckItemViewHolderList.get(i).fileID;
	   			 size = size + mCheckItemViewHolderList.get(i).size;
	   				
	   		    }
        		showWaitDialog();
        		((FileManagerMain)getActivity()).downloadCloudFileForAddToPlaylist(size, transformedList,
                		FileManagerMain.Set_Add_to_playlist.Set_Add_to_playlist, SpinnerList.getCurrentSpinnerItem().appid);
        	}else if(mDataSourceType == StorageType.TYPE_FAVORITE||mDataSourceType == StorageType.TYPE_RECENT) {
        		// The storage is resolved from mCurHolder, the single checked row, and that one
        		// storage type then decides how all checked holders are processed.
        		SpinnerListItem getCurrentItem1 = Utils.getCurrentItem(
        				mCurHolder.fType, mCurHolder.fName);
        			if(getCurrentItem1.type == StorageType.TYPE_LOCAL){
			        		ArrayList<String> listPath = new ArrayList<String>(); 
				        	for(int i=0 ;i< mCheckItemViewHolderList.size();i++){
				        		ViewHolder v = mCheckItemViewHolderList.get(i);
				        		String path = getAbsolutePathFromUri(v.uri);
				   			 	listPath.add(new File(path).getAbsolutePath());
				        	}
				        	addToPlayList(listPath);
        			}else if (getCurrentItem1.type == StorageType.TYPE_CLOUD) {

                        if(!Utils.isNetworkConnected(getActivity())) {
                            Toast.makeText(getActivity().getApplicationContext(),
                                    R.string.no_network_connection, Toast.LENGTH_SHORT).show();
                            break;
                        }
                    	
					
						long[] transformedList = new long[mCheckItemViewHolderList.size()];
						int size = 0;
						for (int i = 0; i < mCheckItemViewHolderList.size(); i++) {
							transformedList[i] = mCheckItemViewHolderList
									.get(i).fileID;
							size = size
									+ mCheckItemViewHolderList.get(i).size;

						}
					
						showWaitDialog();
						((FileManagerMain) getActivity())
								.downloadCloudFileForAddToPlaylist(size,
										transformedList,
										FileManagerMain.Set_Add_to_playlist.Set_Add_to_playlist,
										getCurrentItem1.appid);
					}
        	}
        	
            break;
        case (R.id.set_ringtone):
        	EventID="file_set_as_button";
			fiheventid = 1046;
			// Two events are logged for each "set as" command: a generic set-as event and one for
			// the specific target.
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			
        	EventID="file_phone_ringtone_button";
        	fiheventid=1043;
        	Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
			// Local ringtones are set directly from mContextFile's absolute path.
			if(mDataSourceType == StorageType.TYPE_LOCAL){
                   try {
                    FileOperator.setRingtone(mActivity
                                ,mContextFile.getAbsolutePath(),
                                100);
            } catch (NullPointerException e) { 
            	Toast.makeText(
           	   			getActivity().getApplicationContext(),
                		R.string.fih_file_browser_file_cannot_be_used_txt,
                			Toast.LENGTH_SHORT).show();		 
            }
			}else if(mDataSourceType == StorageType.TYPE_CLOUD){
				// Cloud files are described by a FihFile holding path, size, app ID and fileID.
				// The activity downloads the file and then applies it as a ringtone.
				FihFile ringtonef = new FihFile();
		   		ringtonef.mPath = mCurHolder.strPath;
		   		ringtonef.mSize = mCurHolder.size;
		   		ringtonef.mAppID =  mCurHolder.mAppID;
		   		ringtonef.mID = mCurHolder.fileID;
	           if(!Utils.isNetworkConnected(getActivity())) {
	               Toast.makeText(getActivity().getApplicationContext(),
	                       R.string.no_network_connection, Toast.LENGTH_SHORT).show();
	           }
	           else {
		   		((FileManagerMain)getActivity()).downloadCloudFileForUse(ringtonef, 
		                FileManagerMain.Set_As.Set_ringtone,mCurHolder.mAppID);
	           			}
			}else if(mDataSourceType == StorageType.TYPE_FAVORITE||mDataSourceType == StorageType.TYPE_RECENT) {
				SpinnerListItem getCurrentItem1 = Utils.getCurrentItem(
        				mCurHolder.fType, mCurHolder.fName);
				if(getCurrentItem1.type == StorageType.TYPE_LOCAL){
                   try {
                    FileOperator.setRingtone(mActivity
                                ,mContextFile.getAbsolutePath(),
                                100);
            } catch ( NullPointerException e ) { 
                    		Toast.makeText(
                   	    			getActivity().getApplicationContext(),
                        			R.string.fih_file_browser_file_cannot_be_used_txt,
                        			Toast.LENGTH_SHORT).show();
            	    		 }
				}else if (getCurrentItem1.type == StorageType.TYPE_CLOUD) {
					FihFile ringtonef = new FihFile();
					ringtonef.mPath = mCurHolder.strPath;
			   		ringtonef.mSize = mCurHolder.size;
			   		ringtonef.mAppID =  mCurHolder.mAppID;
			   		// Favorite and recent rows on cloud storage take the file ID from fID, not
			   		// from fileID as in the plain cloud branch.
			   		ringtonef.mID = mCurHolder.fID;
			        if(!Utils.isNetworkConnected(getActivity())) {
			            Toast.makeText(getActivity().getApplicationContext(),
			                    R.string.no_network_connection, Toast.LENGTH_SHORT).show();
			        }
			        else {
				   		((FileManagerMain)getActivity()).downloadCloudFileForUse(ringtonef, 
				                FileManagerMain.Set_As.Set_ringtone,mCurHolder.mAppID);
			        		 }
				  }
        		 }
			// Selection mode ends after every ringtone path, including the offline toast and the
			// exception toast.
			doCancel();
        	break;
        case (R.id.set_alarm):
        	EventID="file_set_as_button";
			fiheventid = 1046;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			
        	EventID="file_alarm_ringtone_button";
        	fiheventid=1044;
        	Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
        	
        	// For local alarms the alarm list activity receives the file path as Intent data,
        	// parsed with Uri.parse, and request code 8725 marks the result.
        	if(mDataSourceType == StorageType.TYPE_LOCAL){
        		 try {
	        		 Intent alarm_intent = new Intent();
	     			 alarm_intent.setClass(getActivity().getApplicationContext(),AlarmClockListActivity.class);
	     		     alarm_intent.setData(Uri.parse(mContextFile.getAbsolutePath()));
	     		     startActivityForResult(alarm_intent, 8725);
            } catch (NullPointerException e) { 
            	Toast.makeText(
           	   			getActivity().getApplicationContext(),
                		R.string.fih_file_browser_file_cannot_be_used_txt,
                			Toast.LENGTH_SHORT).show();		 
            }
        	}else if(mDataSourceType == StorageType.TYPE_CLOUD){
        		// Same cloud flow as the ringtone branch, but with Set_alarm as the purpose passed
        		// to the activity.
        		FihFile setalarmf = new FihFile();
        		setalarmf.mPath = mCurHolder.strPath;
        		setalarmf.mSize = mCurHolder.size;
        		setalarmf.mAppID = mCurHolder.mAppID;
        		setalarmf.mID = mCurHolder.fileID;
       if(!Utils.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.no_network_connection, Toast.LENGTH_SHORT).show();
       }
       else {
        		((FileManagerMain)getActivity()).downloadCloudFileForUse(setalarmf, 
        				FileManagerMain.Set_As.Set_alarm,mCurHolder.mAppID);
       		  }
        	}else if(mDataSourceType == StorageType.TYPE_FAVORITE||mDataSourceType == StorageType.TYPE_RECENT) {
        		 SpinnerListItem getCurrentItem1 = Utils.getCurrentItem(
         				mCurHolder.fType, mCurHolder.fName);
        		 // Favorite or recent files on local storage use the same alarm intent as plain
        		 // local files.
        		 if(getCurrentItem1.type == StorageType.TYPE_LOCAL){
            		try {
            			Intent alarm_intent = new Intent();
            			alarm_intent.setClass(getActivity().getApplicationContext(),AlarmClockListActivity.class);
            			alarm_intent.setData(Uri.parse(mContextFile.getAbsolutePath()));
            			startActivityForResult(alarm_intent, 8725);
                } catch (NullPointerException e) { 
                		Toast.makeText(
               	    			getActivity().getApplicationContext(),
                    			R.string.fih_file_browser_file_cannot_be_used_txt,
                    			Toast.LENGTH_SHORT).show();
        	    		 }
        		 }else if(getCurrentItem1.type == StorageType.TYPE_CLOUD){
        			 // Cloud favorites and recent items again use fID as the file ID.
        			 FihFile setalarmf = new FihFile();
             		 setalarmf.mPath = mCurHolder.strPath;
            		 setalarmf.mSize = mCurHolder.size;
            		 setalarmf.mAppID = mCurHolder.mAppID;
            		 setalarmf.mID = mCurHolder.fID;
               		 if(!Utils.isNetworkConnected(getActivity())) {
                  Toast.makeText(getActivity().getApplicationContext(),
                          R.string.no_network_connection, Toast.LENGTH_SHORT).show();
               		 }
               			else {
               				((FileManagerMain)getActivity()).downloadCloudFileForUse(setalarmf, 
                    				FileManagerMain.Set_As.Set_alarm,mCurHolder.mAppID);
        	            		  }
        		 }
        	}
			
			// Selection mode ends after every alarm path.
			doCancel();
        	break;
        case (R.id.set_contact):
        	// ask for the accounts permission first on Android M and later
        	if(CDAUtils.getAndroidSDKVerdion() >= 23
        			&& ContextCompat.checkSelfPermission(getActivity(), "android.permission.GET_ACCOUNTS") != 0){
        		// From API level 23 the accounts permission must be granted at runtime, and
        		// checkSelfPermission returns 0 when it is granted. Without it the permission is
        		// requested and the branch stops, so no statistics are logged and the user must
        		// pick the command again after granting.
        		RequestSinglePermission(getActivity(), "android.permission.GET_ACCOUNTS", 25345, 25346);
        		break;
        	}

			EventID="file_set_as_button";
			fiheventid = 1046;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			
			EventID="file_contacts_ringtone_button";
			fiheventid = 1045;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);				
        	if(mDataSourceType == StorageType.TYPE_LOCAL){
            	// The contact ringtone is handed to any app that accepts ATTACH_DATA for audio.
            	// The path travels in the "item" extra, and a missing handler only shows a toast.
            	Intent ringIntent = new Intent("android.intent.action.ATTACH_DATA");
            	ringIntent.putExtra("item", mContextFile
						.getAbsolutePath());
            	ringIntent.setType("audio/*");
            	try {
            		startActivityForResult(ringIntent, 0);
            	} catch (ActivityNotFoundException e) {
            		Toast.makeText(
            		getActivity().getApplicationContext(),
            		R.string.share_not_available_txt,
            		Toast.LENGTH_SHORT).show();
            	}
			}else if(mDataSourceType == StorageType.TYPE_CLOUD){
				// Cloud contact ringtones follow the download-then-apply flow, with Set_contact as
				// the purpose.
				FihFile setcontactf = new FihFile();
        		setcontactf.mPath = mCurHolder.strPath;
        		setcontactf.mSize = mCurHolder.size;
        		setcontactf.mAppID = mCurHolder.mAppID;
        		setcontactf.mID = mCurHolder.fileID;
       if(!Utils.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.no_network_connection, Toast.LENGTH_SHORT).show();
       }
       else {
        		((FileManagerMain)getActivity()).downloadCloudFileForUse(setcontactf, 
        				FileManagerMain.Set_As.Set_contact,mCurHolder.mAppID);
       			}
			}else if(mDataSourceType == StorageType.TYPE_FAVORITE||mDataSourceType == StorageType.TYPE_RECENT) {
				SpinnerListItem getCurrentItem1 = Utils.getCurrentItem(
        				mCurHolder.fType, mCurHolder.fName);
				// Local favorite or recent files use the same ATTACH_DATA intent as plain local
				// files.
				if(getCurrentItem1.type == StorageType.TYPE_LOCAL){
					Intent ringIntent = new Intent("android.intent.action.ATTACH_DATA");
					ringIntent.putExtra("item", mContextFile
							.getAbsolutePath());
					ringIntent.setType("audio/*");
					try {
					   startActivityForResult(ringIntent, 0);
					} catch (ActivityNotFoundException e) {
					  Toast.makeText(
					  getActivity().getApplicationContext(),
					  R.string.share_not_available_txt,
					  Toast.LENGTH_SHORT).show();
					 }
				}else if (getCurrentItem1.type == StorageType.TYPE_CLOUD) {
					// Cloud favorite and recent items again use fID as the file ID.
					FihFile setcontactf = new FihFile();
	        		setcontactf.mPath = mCurHolder.strPath;
	        		setcontactf.mSize = mCurHolder.size;
	        		setcontactf.mAppID = mCurHolder.mAppID;
	        		setcontactf.mID = mCurHolder.fID;
	       if(!Utils.isNetworkConnected(getActivity())) {
	            Toast.makeText(getActivity().getApplicationContext(),
	                    R.string.no_network_connection, Toast.LENGTH_SHORT).show();
	       }
	       else {
        		((FileManagerMain)getActivity()).downloadCloudFileForUse(setcontactf, 
        				FileManagerMain.Set_As.Set_contact,mCurHolder.mAppID);
	       			}
				}
        	}
			// Selection mode ends after every contact path, including when the permission request
			// stopped the branch earlier.
			doCancel();
        	break;
        case (R.id.set_wallpaper): {
        
        	//Images/Wallpaper
        	if(mDataSourceType == StorageType.TYPE_LOCAL){
				EventID="file_set_as_button";
				fiheventid = 1046;
				Statistics.eventStatistics(getActivity(), EventID,
						Statistics.fihPageType[m_iFragmentType], fiheventid);
				
        		// The row URI is sent as image data inside a system chooser, so the user picks
        		// which app sets the image; 8725 is the request code.
        		Intent i=new Intent("android.intent.action.ATTACH_DATA");
        		i.setDataAndType(mCurHolder.uri,"image/*");
        		i.putExtra("mimeType","image/*");
                startActivityForResult(Intent
                		.createChooser(i, getText(R.string.fih_file_browser_set_image_txt)), 8725);
        	}
        	else {
        		EventID="file_set_as_button";
        		fiheventid = 1046;
          Statistics.eventStatistics(getActivity(), EventID,
	  Statistics.fihPageType[m_iFragmentType], fiheventid);
        		// Offline, only a toast is shown and no chooser opens.
        		if(!Utils.isNetworkConnected(getActivity())) {
        		    Toast.makeText(getActivity().getApplicationContext(),
             R.string.no_network_connection, Toast.LENGTH_SHORT).show();
        		     }
        		else {
        			FihFile setwallpaperf = new FihFile();
            		setwallpaperf.mID = mCurHolder.fileID;
            		setwallpaperf.mPath = mCurHolder.strPath;
            		setwallpaperf.mSize = mCurHolder.size;
            		setwallpaperf.mAppID = mCurHolder.mAppID;

                	Intent mainIntent = new Intent();
                	mainIntent.setType(mCurHolder.mimeType);
                	mainIntent.setAction("android.intent.action.ATTACH_DATA");
                	mainIntent.putExtra("mimeType", "image/*");

            		// createMyChooser gets the current spinner item, the base intent and the
            		// FihFile built from the holder (with fileID), and the returned dialog is kept
            		// in chooser_cloud before it is shown.
            		chooser_cloud = createMyChooser(
            				SpinnerList.getCurrentSpinnerItem(), mainIntent,
            				R.string.fih_file_browser_set_image_txt, setwallpaperf);
            		chooser_cloud.show();
        	         }
        	}
           
            break;
        }
        case (R.id.shortcut):
        	EventID="file_shortcut_button";
        	fiheventid = 1026;
            Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
        	// The success toast is shown before the shortcut is added, so it appears even when the
        	// storage lookup below fails.
        	ToastUtil.showToast(mActivity, R.string.fih_file_Add_shortcut_success);
        	// Favorite and recent rows add the shortcut with their own resolved storage item; a
        	// failed lookup is only logged. Other sources use the current spinner item.
        	if(mDataSourceType == StorageType.TYPE_FAVORITE) {
        		SpinnerListItem getCurrentItem1 = Utils.getCurrentItem(
        				mCurHolder.fType, mCurHolder.fName);
        		if(getCurrentItem1!=null){  		
        			addShortcut(getCurrentItem1,mContextFile,mCurHolder );
            	}else {
            		Log.d("myfavorite", "myfavorite state exception!");
            	}
        	}else if(mDataSourceType == StorageType.TYPE_RECENT){
        		SpinnerListItem getCurrentItem1 = Utils.getCurrentItem(
        				mCurHolder.fType, mCurHolder.fName);
        		if(getCurrentItem1!=null){  		
        			addShortcut(getCurrentItem1,mContextFile,mCurHolder );
            	}else {
            		Log.d("recent", "recent state exception!");
            	}
        	}else {
        		addShortcut(SpinnerList.getCurrentSpinnerItem(),mContextFile,mCurHolder );
        	}
        	
            // The scoring task is reported for every shortcut attempt, whichever path ran.
            ScoringMech.finishTask(0, 1);
        	break;
        case (R.id.sharelink):
        	// The wait dialog is shown before the source is checked. Only cloud items reach
        	// doCusShareLink, with fileID for plain cloud rows and fID for cloud favorite or
        	// recent rows.
        	showWaitDialog();
        	if(mDataSourceType == StorageType.TYPE_CLOUD) {
        		doCusShareLink(SpinnerList.getCurrentSpinnerItem(), mCurHolder.fileID);  
        	}else if(mDataSourceType == StorageType.TYPE_FAVORITE||mDataSourceType == StorageType.TYPE_RECENT) {
        		SpinnerListItem getCurrentItem1 = Utils.getCurrentItem(
        				mCurHolder.fType, mCurHolder.fName);
        	if(getCurrentItem1 != null ){
        		if(getCurrentItem1.type == StorageType.TYPE_CLOUD) {
            		doCusShareLink(getCurrentItem1, mCurHolder.fID);  
                 }
           }
        	}
            // Selection mode ends whether or not a link was requested.
            doCancel();
            break;
            
        case (R.id.compress):
        	
        	if (mOptionMenuState == 1) {
                EventID = "multi_files_compress_button";
                fiheventid = 1038;
                Statistics.eventStatistics(getActivity(), EventID,
                        fihpageid, fiheventid);
            }
        	ArrayList<String> selectedFileList = new ArrayList<String>();
        	// The zip list holds the strPath of each checked holder; when nothing is checked,
        	// doZip receives an empty list.
        	if(mCheckItemViewHolderList != null && mCheckItemViewHolderList.size() > 0) {
        		for(int i =0;i<mCheckItemViewHolderList.size();i++) {
        			selectedFileList.add(mCheckItemViewHolderList.get(i).strPath);
        		}
        	}
            doZip(selectedFileList);
            break;
        case (R.id.rename):
        	EventID="file_rename_button";
        	fiheventid = 1030;
        	Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
        	SpinnerListItem spitem=SpinnerList.getCurrentSpinnerItem();
            // Rename branches on the current spinner item's type, not on mDataSourceType. Local
            // storage uses the same permission steps as delete, but with request code 8715.
            if(spitem.type==StorageType.TYPE_LOCAL){
                if(getActivity()!=null)
                {
                    if(FileOperator.getSdCardPermission(getActivity(),SpinnerList.getCurrentSpinnerItem().root))
                    {
                        doRename(getActivity(),this.mCurHolder,this.mSkyDriveCommonHandler, spitem);
                    }
                    else 
                    {                        
                        if(FileOperator.getIsFihPhoneAndCarryKitKat() && SpinnerList.getCurrentSpinnerItem().isRemovable)
                        {                        	
                        	if(mNoPermissionToast == null){
                        		mNoPermissionToast = Toast.makeText(getActivity(), 
                            			R.string.fih_file_browser_error_operation_sdcard,
                            			Toast.LENGTH_LONG);
                        	}
                        	mNoPermissionToast.show();
                            
                        }
                        else
                        {
                            DeleteDialog deleteDialog = new DeleteDialog();
                            deleteDialog.getSdCardUriDialog(mActivity, this, 8715);
						}                    
                    }
                    
                }
            }else if( spitem.type==StorageType.TYPE_CLOUD){
            	// Cloud rename opens the folder dialog in rename mode, passing the current name
            	// and whether the item is a directory; the result arrives on
            	// mSkyDriveCommonHandler.
            	new CreateFolderDialog(mActivity, mSkyDriveCommonHandler, 
            			com.melrolia.netstorage.Constants.NEWFOLDER_RENAME , mContextFile.getName(), mContextFile.isDirectory());
    		}else if(spitem.type == StorageType.TYPE_FAVORITE||spitem.type == StorageType.TYPE_RECENT) {
        		// For favorite or recent lists the row's own storage decides: local rows get the
        		// permission steps checked against that storage's root, and cloud rows get the
        		// rename dialog.
        		SpinnerListItem getCurrentItem1 = Utils.getCurrentItem(
        				mCurHolder.fType, mCurHolder.fName);
        		if(getCurrentItem1!=null){
        			if(getCurrentItem1.type==StorageType.TYPE_LOCAL){
                        if(getActivity()!=null)
                        {
                            if(FileOperator.getSdCardPermission(getActivity(),getCurrentItem1.root))
                            {
                                doRename(getActivity(),this.mCurHolder,this.mSkyDriveCommonHandler,getCurrentItem1);
                            }
                            else 
                            {
                                if(FileOperator.getIsFihPhoneAndCarryKitKat() && getCurrentItem1.isRemovable)
                                {
                                	if(mNoPermissionToast == null){
                                		mNoPermissionToast = Toast.makeText(getActivity(), 
                                    			R.string.fih_file_browser_error_operation_sdcard,
                                    			Toast.LENGTH_LONG);
                                	}
                                	mNoPermissionToast.show();
                                }
                                else
                                {
                                    DeleteDialog deleteDialog = new DeleteDialog();
                                    deleteDialog.getSdCardUriDialog(mActivity, this, 8715);
								}                    
                            }
                            
                        }
                     }else if(getCurrentItem1.type==StorageType.TYPE_CLOUD){
                    	new CreateFolderDialog(mActivity, mSkyDriveCommonHandler, 
                      			com.melrolia.netstorage.Constants.NEWFOLDER_RENAME , mContextFile.getName(), mContextFile.isDirectory());
                     }}
            }


            break;
        case (R.id.detail):
        	EventID="file_details_button";
        	fiheventid = 1034;
        	Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
        	// Local details come from the file and its MIME type. Cloud details come from a
        	// FolderInfo built from the holder's size, date, path, name and MIME type, always
        	// typed as a file.
        	if (mDataSourceType == StorageType.TYPE_LOCAL) {
        		mFileOperator.getDetails(mContextFile, mCurHolder.mimeType);
        	} else if(mDataSourceType == StorageType.TYPE_CLOUD) {
        		FolderInfo itemInfo = new FolderInfo();
        		itemInfo.size = mCurHolder.size;
        		itemInfo.strLastModifyTime = mCurHolder.strDate;
        		itemInfo.strFullPathName = mCurHolder.strPath;
        		itemInfo.type = FolderInfo.CloudFileType.File_Type;
        		itemInfo.name = mCurHolder.strName;
        		itemInfo.mimetype = mCurHolder.mimeType; 
        		FihFile fihFile = new FihFile(itemInfo);
        		mFileOperator.getCloudFileDetail(fihFile); 
        	}else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
        	
        		// A favorite whose fIsExists is 1 gets details from its resolved storage. Any
        		// other value shows the details kept in the favorite record through
        		// getFavoriteNoExistsDetail.
        		if(mCurHolder.fIsExists == 1 ){
        			SpinnerListItem getCurrentItem1 = Utils.getCurrentItem(
            				mCurHolder.fType, mCurHolder.fName);
        			if(getCurrentItem1!=null) {
        				if(getCurrentItem1.type == StorageType.TYPE_LOCAL) {
        					File file = new File (mCurHolder.strPath);
        					mFileOperator.getDetails(file, mCurHolder.mimeType);
        				}else  if(getCurrentItem1.type == StorageType.TYPE_CLOUD) {
        					FolderInfo itemInfo = new FolderInfo();
            				itemInfo.size = mCurHolder.size;
            				itemInfo.strLastModifyTime = mCurHolder.strDate;
            				itemInfo.strFullPathName = mCurHolder.strPath;
            				itemInfo.type = FolderInfo.CloudFileType.File_Type;
            				itemInfo.name = mCurHolder.strName;
            				itemInfo.mimetype = mCurHolder.mimeType;
            				FihFile fihFile = new FihFile(itemInfo);
            				// The favorite type and name travel with the FihFile, so the detail
            				// view can link the entry back to its favorites record.
            				fihFile.mCustFileColumns.mFavoriteType = mCurHolder.fType;
            				fihFile.mCustFileColumns.mFavoriteName = mCurHolder.fName;
            				mFileOperator.getCloudFileDetail(fihFile); 
        				}
        		  }
        		}else {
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
        	}else if (mDataSourceType == StorageType.TYPE_RECENT) {
        		// Recent rows follow the same pattern as favorites, but fill the recent type and
        		// name columns and call getRecentNoExistsDetail when fIsExists is not 1.
        		if(mCurHolder.fIsExists == 1 ){
        			SpinnerListItem getCurrentItem1 = Utils.getCurrentItem(
            				mCurHolder.fType, mCurHolder.fName);
        			if(getCurrentItem1!=null) {
        				if(getCurrentItem1.type == StorageType.TYPE_LOCAL) {
        					File file = new File (mCurHolder.strPath);
        					mFileOperator.getDetails(file, mCurHolder.mimeType);
        				}else  if(getCurrentItem1.type == StorageType.TYPE_CLOUD) {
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
        		}else {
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
        	// The scoring task is reported and selection mode ends after every details request.
        	ScoringMech.finishTask(0, 1);
        	doCancel();
            break;
            
        default:
            break;
    	}
        // Returns false whichever command ran.
        return false;

    }
}
