/*
 * Lists audio files from the current storage source (local, cloud, favorite or recent) and acts on
 * user choices made in that list. The chosen sort order is saved in shared preferences and turned
 * into an SQL order clause, and the local storage root becomes a LIKE filter on _data; resetLoader
 * reloads the list with both. Back presses move through option-menu states: state 1 goes to 2 when
 * a where clause is set and to 0 otherwise, and state 2 clears the search and goes to 0. Cloud
 * agent replies and the background paste thread report back by posting message codes to the
 * inherited handlers.
 */
package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import com.melrolia.cloudagent.CloudAgentResponseType;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2v.CloudAgentUtils;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.provider.RecentDBUtil;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class AudioFragment extends CustomFragment{	
	
	// handleCloudAgentResponese switches on the entry this table gives for the response's ordinal,
	// so its case numbers are table values and not raw enum ordinals.
	private static int[] $SWITCH_TABLE$com$melrolia$cloudagent$CloudAgentResponseType;
	// Starts at 2, the same value setSortType uses as its stored default and as its fallback
	// (modify date, descending).
	private int m_iSortType = 2;   
    private String m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";
	private CustomAdapter mAdapter;
	private String strQuery;
	// Stays empty until setSortType builds an order clause.
	private String strOrder = "";

	@SuppressWarnings("rawtypes")
	private void setSortType(int iSortType) {

		// The stored value is read again before comparing, so the check uses the saved choice
		// rather than whatever the field holds; 2 is used when nothing is stored yet.
		m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey, 2);
		
		// If the stored value is 2 and 2 is asked for, the method returns here without a commit,
		// without rebuilding strOrder and without a reload.
		if (m_iSortType == iSortType) {
			// nothing changed, no need to sort again
			return;
		}
	    
        m_iSortType = iSortType;
        
        // commit writes at once, so the next read at the top of this method sees the new value.
        SharedPreferences.Editor editor = mSharedPFS.edit();
        editor.putInt(m_strSortPrefsKey, m_iSortType);
        editor.commit();
        
        // 0 sorts by name ascending, 1 by size ascending, 2 by modify date descending and 3 by
        // MIME type ascending; any other value sorts by date descending, although that raw value
        // has already been saved.
        switch (m_iSortType) {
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
        // Restarting the loader is what makes the new order reach the list.
        resetLoader();
	}

	@Override
	protected void switchViewMode(MenuItem item) {
		super.switchViewMode(item);
		// After the base class changes the view mode, the adapter and both listeners are attached
		// to mCustView again, so the list shows the same data and still reacts to taps and
		// scrolls.
		mCustView.setAdapter(mAdapter);
		mCustView.setOnItemClickListener(mOnItemClickListener);
		mCustView.setOnScrollListener(onScrollListener);
		mAdapter.notifyDataSetChanged();
	}

	public boolean onBackPressed() {
		// Returns false when it handled the press by leaving state 1 or 2, and true for any other
		// state.
		if (mOptionMenuState == 1) {				
	         // An empty where clause means no search results are showing, so the list goes back to
	         // state 0; otherwise it goes back to the search state 2 and select-all is cleared.
	         if(TextUtils.isEmpty(strWhere)){
	        	 mOptionMenuState = 0;
	         }else{
	        	 mOptionMenuState = 2;
	        	 ((FileManagerMain)getActivity()).mIsSelectAll = false;
	         }
	         if(getActivity()!= null){
					// In state 2 the title shows the result count for strQuery; in state 0 the
					// normal title comes back.
					if(mOptionMenuState == 2){
						((FileManagerMain) mActivity).formatSearchTitle(mAdapter.getCount(),strQuery);
					}else{
						((FileManagerMain) mActivity).initSearchTitle();
					}
				}
	       
	         // The selection is cancelled before the adapter gets the new state, so the list
	         // redraws without check marks.
	         doCancel();	
	         ((CustomAdapter)mCustView.getAdapter()).setOptionMenuState(mOptionMenuState);
	         // Ends the statistics for the selection page (id 138) and starts them for the audio
	         // list page (id 136).
	         Statistics.pageEnd(getActivity(), "file_select_view", 138);
	         String curPageID = "file_list_audio_view";
	         short fihcurpageid = 136;
	         if (curPageID != null) {
	        	 Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
	         }
	         return false;
	      } else if(mOptionMenuState == 2){
			((FileManagerMain)getActivity()).mIsSelectAll = false;	    	
	    	// Leaving the search state drops the where clause and reloads the whole list before
	    	// the top bar views are shown again.
	    	mOptionMenuState = 0;
	    	strWhere = "";
			changeMenuState();			
			resetLoader();
			getActivity().invalidateOptionsMenu();
			mAdapter.notifyDataSetChanged();		
			// Hides the selection text bar and shows the normal title, back button and title
			// layout again.
			getActivity().findViewById(R.id.select_text_layout).setVisibility(View.GONE);
			View s = getActivity().findViewById(R.id.select_text);
			s.setVisibility(View.VISIBLE);
			View ss = getActivity().findViewById(R.id.topbar_back_button);
			ss.setVisibility(View.VISIBLE);
			View w = getActivity().findViewById(R.id.topbar_title_layout);
			w.setVisibility(View.VISIBLE);
			return false;
		}else{
			return true;
		}
	}
	
	private void doDelete(List<Long> IDs){		
		// Confirmation and deletion are left to DeleteDialog, which reports back through
		// mUpdateContentHandler.
		DeleteDialog deleteDialog = new DeleteDialog();
		deleteDialog.addCustomDeleteDialog(mActivity, this, IDs, mFileOperator,mUpdateContentHandler , m_iFragmentType);
	}
	
	// Does nothing once the permission is granted. When a rationale should be shown, a dialog that
	// cannot be cancelled asks with reqcode2 on OK; otherwise the request is made at once with
	// reqcode1.
	private static void RequestSinglePermission(final Activity context, final String permission, int reqcode1, final int reqcode2) {
		boolean shouldShowRequest = false;
		
		if (ContextCompat.checkSelfPermission(context, permission)
				!= PackageManager.PERMISSION_GRANTED) {
			shouldShowRequest = ActivityCompat.
						shouldShowRequestPermissionRationale(context, permission);
			if (shouldShowRequest) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.app_name);
				builder.setMessage(context.getString(R.string.m_permission_additional_tip1))
				       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(context,
										new String[]{permission}, reqcode2);
							}
				       		
				       });
				builder.setCancelable(false);
				builder.show();				
			} else {
				ActivityCompat.requestPermissions(context,
						new String[]{permission}, reqcode1);
			}
		}
	}
	
	@Override
	public void onCustomPageSelected() {
		super.onCustomPageSelected();
		// Selecting this page always starts a new query.
		startQuery();
	}
	
	// Sets strStorageSrc only for local storage; other source types keep whatever value it already
	// has.
	private void setStorageSource() {
		
		mCurSpinnerListItem = SpinnerList.getCurrentSpinnerItem();
		if (mDataSourceType == StorageType.TYPE_LOCAL) {
			String strRootPath;
			if (mCurSpinnerListItem != null && mCurSpinnerListItem.root != null) {
				strRootPath = mCurSpinnerListItem.root;
			}else{
				strRootPath = SpinnerList.getCurrentSpinnerItem().root;
			}
			// When a where clause exists the filter starts with " AND " so it can be appended. For
			// example, root /storage/emulated/0 gives "_data LIKE '/storage/emulated/0/%'".
			if (strWhere != null && !strWhere.isEmpty()) {
				strStorageSrc = " AND _data LIKE " + "'"
						+ strRootPath + File.separator + "%'";
			} else {
				strStorageSrc = "_data LIKE " + "'" + strRootPath + File.separator
						+ "%'";
			}
		}
	}
	
	@SuppressWarnings("rawtypes")
	private void viewItem(CustomFragment.ViewHolder holder) {		
		
		// A list with one element is built because the recent-file helpers take a list of holders.
		ArrayList<CustomFragment.ViewHolder> mViewHolderList = new  ArrayList<CustomFragment.ViewHolder>();
		mViewHolderList.add(holder);
		if(mDataSourceType == StorageType.TYPE_LOCAL){
			ArrayList<FihFile> fihfilelist= RecentDBUtil.getFihfileCus(getActivity(), SpinnerList.getCurrentSpinnerItem(), mViewHolderList);
			RecentDBUtil.Recent.addToRecentMenu(getActivity(), SpinnerList.getCurrentSpinnerItem(), fihfilelist);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The MIME type is lowercased because intent filters match MIME types
			// case-sensitively.
			intent.setDataAndType(holder.uri, holder.mimeType.toLowerCase());
			startActivity(intent);
		
		}
		else if(mDataSourceType == StorageType.TYPE_CLOUD){
			ArrayList<FihFile> fihfilelist= RecentDBUtil.getFihfileCus(getActivity(), SpinnerList.getCurrentSpinnerItem(), mViewHolderList);
			RecentDBUtil.Recent.addToRecentMenu(getActivity(), SpinnerList.getCurrentSpinnerItem(), fihfilelist);			
			FihFile fihFile = new FihFile();
			// Cloud items are opened by fileID, while the favorite and recent branches use fID.
			fihFile.mID = holder.fileID;
			fihFile.mPath = holder.strPath;
			fihFile.mSize = holder.size;
			fihFile.mAppID = holder.mAppID;
			((FileManagerMain)getActivity()).openCloudFile2(fihFile);

		}
		else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
            // fIsExists of 1 means the entry can still be opened. Otherwise favorites offer a
            // removal dialog and recent entries only show a toast.
            if (holder.fIsExists == 1) {
                SpinnerListItem getCurrentItem = Utils.getCurrentItem(holder.fType, holder.fName);
                if (getCurrentItem == null) {
                	// Throws instead of opening an entry whose storage item cannot be resolved.
                	throw new IllegalArgumentException("Favorite: get item is null!");
                }
                ArrayList<FihFile> fihfilelist = RecentDBUtil.getFihfileCus(getActivity(),	getCurrentItem, mViewHolderList);
                RecentDBUtil.Recent.addToRecentMenu(getActivity(), getCurrentItem, fihfilelist);
                if (getCurrentItem.type == StorageType.TYPE_LOCAL){
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(holder.uri, holder.mimeType.toLowerCase());
                    startActivity(intent);
                }
                else if(getCurrentItem.type == StorageType.TYPE_CLOUD){
        			FihFile fihFile = new FihFile();
        			fihFile.mID = holder.fID;
        			fihFile.mPath = holder.strPath;
        			fihFile.mSize = holder.size;
        			fihFile.mAppID = holder.mAppID;
        			((FileManagerMain)getActivity()).openCloudFile2(fihFile);
                }
            } else {
            	showRemoveFavoriteDialog(mUpdateContentHandler, holder);
            }  
        }
		else if (mDataSourceType == StorageType.TYPE_RECENT) {
            if (holder.fIsExists == 1) {
                SpinnerListItem getCurrentItem = Utils.getCurrentItem(holder.fType, holder.fName);
                if (getCurrentItem == null) {
                	throw new IllegalArgumentException("recent: get item is null!");
                }
                ArrayList<FihFile> fihfilelist = RecentDBUtil.getFihfileCus(getActivity(),	getCurrentItem, mViewHolderList);
                RecentDBUtil.Recent.addToRecentMenu(getActivity(), getCurrentItem, fihfilelist);
                if (getCurrentItem.type == StorageType.TYPE_LOCAL){
                	// Recent local files are opened through mFileOperator, not through a VIEW
                	// intent as in the other branches.
                	mFileOperator.openFile(new File(holder.strPath),0,holder.mimeType);
                }
                else if(getCurrentItem.type == StorageType.TYPE_CLOUD){
        			FihFile fihFile = new FihFile();
        			fihFile.mID = holder.fID;
        			fihFile.mPath = holder.strPath;
        			fihFile.mSize = holder.size;
        			fihFile.mAppID = holder.mAppID;
        			((FileManagerMain)getActivity()).openCloudFile2(fihFile);
                }
            } else {
            	Toast.makeText(getActivity(), R.string.fih_file_browser_error_file_not_exists_txt, Toast.LENGTH_SHORT).show();
            }       
        }
	}
	
	@SuppressWarnings("rawtypes")
	private void clearOptionStatus() {
		// Leaves multi-select and empties the selection. The state becomes 0 only when strWhere is
		// non-null and empty; a null strWhere leads to state 2.
		bMultiSelectMode = false;  
		clearSelectedList();

		if (null != strWhere && TextUtils.isEmpty(strWhere)) {
			mOptionMenuState = 0;   
			Statistics.pageEnd(getActivity(), "file_select_view", 138);
			String curPageID = "file_list_audio_view";
			short fihcurpageid = 136;
			if (curPageID != null) {
				Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
			}
		} else {
			mOptionMenuState = 2;	
		}
	}
	
    private void showSignoutAlertDlg(){
        // The result of the sign-out confirmation is reported to mUpdateContentHandler with code
        // 8192.
        CommonAlertDlg.createMyAlertDlg(getActivity(),
        		getString(R.string.sign_out),
        		getString(R.string.cloudengine_confirm_sign_out_txt),
        		mUpdateContentHandler, 8192);
    }	
	
	public void updateCloudThumbnail( String fPath, Bitmap bmp){		
	}
	
	@Override
	public void doCancel(){		
		super.doCancel();
		// Only refreshes the adapter; the query and any search filter stay as they are.
		mAdapter.notifyDataSetChanged();	    
	}
	
	public void doCancel2(){
		// Unlike doCancel, this also drops the search filter and reloads the unfiltered list.
		strWhere = "";
		super.doCancel();
		resetLoader();
		mAdapter.notifyDataSetChanged();	    
	}
	
	public void handleCloudAgentResponese(CloudAgentResponseType resType, int iStatus){
		Log.d("florence", "CustomFragment handleCloudAgentResponese iStatus=" + iStatus);
		switch ($SWITCH_TABLE$com$melrolia$cloudagent$CloudAgentResponseType()[resType.ordinal()]) {
		case 2:
			// Cases 2 and 18 ask for a refresh only when the source is not local storage.
			if(mDataSourceType != StorageType.TYPE_LOCAL){
				mUpdateContentHandler.sendEmptyMessage(4102);
			}
			break;
		case 7:{
			// Case 7 posts two messages to the cloud handler. For a cloud source it then registers
			// the callback and asks for the listing of the root path again on executeCloudOP.
			mSkyDriveCommonHandler.sendEmptyMessage(261);		
			mSkyDriveCommonHandler.sendEmptyMessage(8706);	
			// The folder id is taken from the path "/0/"; parseInt throws if that id is not
			// numeric.
			final int idRefreshPath = Integer.parseInt(CloudAgentUtils.getIdFromPath("/0".concat(File.separator)));
	    	final FileManagerMain fileManager = (FileManagerMain)getActivity();
	    	if (mDataSourceType == StorageType.TYPE_CLOUD) {
	    		Runnable listFileRunnable = new Runnable(){
					@Override
					public void run() {
						try {
							new CloudServiceProxy(fileManager
									.getApplicationContext())
									.registerCallback(SpinnerList
											.getCurrentSpinnerItem().appid,
											((FileManagerApp) fileManager
													.getApplication())
													.getCloudAgent2().mCloudCallback);
							// A new proxy is made for each call; both calls run inside the same
							// runnable, so the callback is registered before the listing request.
							new CloudServiceProxy(fileManager.getApplicationContext())
								.reqListFile(SpinnerList.getCurrentSpinnerItem().appid, idRefreshPath, false);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}	    			
	    		};
		    	fileManager.executeCloudOP(listFileRunnable);
	    	}
			break;
		}
		case 8:{
			mUpdateContentHandler.sendEmptyMessage(4097);
			break;
		}
		case 17:{
			((FileManagerMain)getActivity()).dismissLoaderWaitDlg();
			// Case 17 always closes the wait dialog; status 0 posts two success messages, and any
			// other status posts 8707.
			if(iStatus == 0){
				mUpdateContentHandler.sendEmptyMessage(8708);
				mUpdateContentHandler.sendEmptyMessage(4102);
			}else{
				mUpdateContentHandler.sendEmptyMessage(8707);
			}
			break;
		}
		case 18:
			if(((FileManagerApp) mActivity.getApplicationContext()).DEBUG) {
				 Log.d("gengqiang", "handleCloudAgentResponese NEW_RES_TYPE_LISTFILES");
			}		
			if (mDataSourceType != StorageType.TYPE_LOCAL) {
				mUpdateContentHandler.sendEmptyMessage(4102);
			}	
			break;
		default:
			break;
		}

		
	}
	
	@SuppressWarnings("rawtypes")
	private void doCloudPaste(final String appid, final List<Long> selectedfilelist, final String toPath) {
		new Thread() {
			@Override
			public void run() {
				try {
					ArrayList<String> fileListArray =
							DeleteDialog.getFilePathArrayFromID(getActivity(),
							selectedfilelist,
							m_iFragmentType);
					// The list is copied into an array because the upload request takes a String
					// array.
					String []fileLists = new String [fileListArray.size()];
					for (int i = 0; i<fileListArray.size(); i++) {
						fileLists[i] = fileListArray.get(i);
					}
					new CloudServiceProxy(getActivity().getApplicationContext())
							.reqUploadMultiFiles(appid, fileLists, Long.parseLong(toPath), true);
					mUpdateContentHandler.sendEmptyMessage(8709);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// 7 is posted after every attempt that ends normally or through one of the two
				// caught exceptions.
				mUpdateContentHandler.sendEmptyMessage(7);
			}
		}.start();
	}	

}
