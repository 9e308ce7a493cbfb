/*
 * Shows a list of image files and keeps it in step with storage, sort, selection and file
 * operation events. Work arrives through broadcast receivers and handlers that run on the UI
 * thread. They change fields shared with the base fragment, such as the multi-select flag, the
 * selected lists, the option menu state and the query filter, and then call startQuery to reload.
 * Item clicks either toggle selection or open the item. When scrolling stops, thumbnails are
 * decoded in the background for the items now on screen.
 */
package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.melrolia.ScoringMech.ScoringMech;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.util.ArrayList;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class PhotoFragment extends CustomFragment {
	private static final String TAG = "PhotoFragment";
	private static final boolean DEBUG = true;
	
	private static final int REQUEST_CODE_RINGTONE_PICK_CONTACT = 0;
	
	private ProgressBar myPrgBar;
	
	private File mContextFile = new File(""); 
	// The default of 2 is the value the sort handler reports as sorting_date_button.
	private int m_iSortType = 2;
	private String m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";
	private String strOrder = "";
	
	// The item that case 4099 deletes when the selection list is empty; deletion is skipped while
	// this is still null.
	private CustomFragment.ViewHolder mCurHolder=null;
	
	private short fihpageid;
	
	private String mAppID="";
	
    // The time and view of the last accepted or ignored click, used to drop repeated clicks on the
    // same item.
    private long mOldTime=0;
    
    private View mOldView=null;
    
    // Checked when case 0 arrives: only COPY or MOVE go on to open the paste directory.
    private CopyState mCopyState = CopyState.NORMAL;
	
    
    private Toast mNoPermissionToast = null;
    
    private QueryHandler mQueryHandler;
	
	private CustomAdapter mAdapter;
	
	// Rebuilds the fragment for a new data source picked from the spinner. A missing or
	// out-of-range position falls back to the current spinner selection.
	private BroadcastReceiver mDataSourceMonitor = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		if (getActivity()==null)
    		{
    			MyLog.e(TAG,"CustFragment has been destroyed when received DataSource Broadcast!!");
    			return;
    		}
    		int curPos;
    		Bundle extras = intent.getExtras();
    		if (extras !=null)
    		{
    			curPos = extras.getInt("SPINNERLIST_CUR_POSITION");
    			// fall back to the current selection when the position is out of range
    			if (curPos < 0 || curPos>= SpinnerList.getCount())
    			{
    				curPos = SpinnerList.getCurrentSelection();
    			}
    		}
    		else
    		{
    			curPos = SpinnerList.getCurrentSelection();
    		}
    		final int spinnerPos = curPos;
    		// The work is posted to the UI thread. The custom values for the new position are set
    		// before the old options and adapter are cleared and the new query starts.
    		getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					initCustValues(spinnerPos);
					clearOptionStatusStorageChanged();
		    		clearCursorAdapter();
		    		startQuery();
		    		
		    		// The activity is checked again because the runnable may run after the
		    		// fragment has been detached.
		    		if(getActivity()!=null){
		    			((FileManagerMain)getActivity()).dismissLoaderWaitDlg();
		    			getActivity().invalidateOptionsMenu();
		    		}
				}
    		});
    	}
    };
    
	// Refreshes the list only while this fragment is the top view; scan notifications
	// are delayed so that a burst of them causes a single reload.
	private Handler mCustomObserverHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive while this fragment is not the top view are dropped, including
			// a pending 2201.
			FileManagerMain fileManager = (FileManagerMain)getActivity();
			if( fileManager != null && fileManager.isFragmentTopView(PhotoFragment.this))
			{
				super.handleMessage(msg);
				switch (msg.what) {
				case 2201:
					if(getActivity() != null){
						resetLoader();
					}
					break;
				case 8704:
					// Each 8704 cancels any queued 2201 and queues a new one. For example, three
					// 8704 messages at 0, 300 and 600 ms cause one resetLoader at about 1600 ms.
					removeMessages(2201);
					sendEmptyMessageDelayed(2201, 1000);
					break;
				default:
					break;
				}	
			}
		}
	};
	
	// Applies the chosen sort type and reports the matching statistics event.
	private Handler mSortHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// The sort type is applied for every value. Only 0 to 3 set a statistics event; any
			// other value reports the EventID and fiheventid left from an earlier message.
			setSortType(msg.what);
			switch (msg.what)
			{
			case 0:
				EventID = "sorting_title_button";
				fiheventid = 1014;
				break;
			case 1:
				EventID = "sorting_size_button";
				fiheventid = 1015;
				break;
			case 2:
				EventID = "sorting_date_button";
				fiheventid = 1016;
				break;
			case 3:
				EventID = "sorting_type_button";
				fiheventid = 1017;
				break;
			default:
				break;
			}
			// The page type is looked up by m_iFragmentType, so that field must be a valid index
			// into Statistics.fihPageType.
			Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
		}
	};
	
	// Runs the UI follow-up for finished or cancelled file operations. Most cases leave
	// multi-select mode, clear the selection and redraw. They then choose the option menu state:
	// with an empty strWhere it becomes 0 and the list is requeried, otherwise it becomes 2 and
	// the filtered rows stay.
	private Handler mUpdateContentHandler =  new Handler()
	{
    	@Override
    	public void handleMessage(Message msg)
    	{
    		super.handleMessage(msg);
    		
    		switch (msg.what)
    		{
    		case 0:
    		{
    			ScoringMech.finishTask(0, 1);
    			if (msg.obj != null)
    			{
    				// An optional object carries the new file name into the shared
    				// FileListFragment field.
    				FileListFragment.mNewFileName = msg.obj.toString();
    			}
    			// only a finished copy or move opens the paste target directory
    			if (mCopyState != CopyState.COPY && mCopyState != CopyState.MOVE)
    			{
    				break;
    			}
    			String appid = mPasteIntent.getStringExtra("FETCH_FOLDER_APPID_KEY");
    			// When the intent has no spinner position, position 2 is used.
    			int pos = mPasteIntent.getIntExtra("FETCH_FOLDER_SPINNER_POSITION", 2);
    			if (getActivity() != null)
    			{
    				((FileManagerMain)getActivity()).setCurrentSpinner(pos);
    				((FileManagerMain)getActivity()).openPasteDirectory(mPasteFromSpinner, mPasteIntent, mCopyState, appid);
    			}
    			break;
    		}
    		case 1:
    			startQuery();
    			break;
    		case 7:
    			doCancel();
    			break;
    		case 16:
    			bMultiSelectMode = false;
    			clearSelectedList();
    			mAdapter.notifyDataSetChanged();
    			// A null strWhere skips this branch and sets state 2, unlike case 4097, where
    			// TextUtils.isEmpty treats null as empty.
    			if (strWhere != null && TextUtils.isEmpty(strWhere))
    			{
    				mOptionMenuState = 0;
    				if (getActivity() != null)
    				{
    					((FileManagerMain)getActivity()).dismissLoaderWaitDlg();
    					startQuery();
    				}
    				break;
    			}
    			mOptionMenuState = 2;
    			break;
    		case 4097:
    			if (mDataSourceType == StorageType.TYPE_RECENT)
    			{
    				Utils.setSpinnerRecentItem();
    			}
    			bMultiSelectMode = false;
    			clearSelectedList();
    			mAdapter.notifyDataSetChanged();
    			dissmissWaitDialog();
    			if (TextUtils.isEmpty(strWhere))
    			{
    				mOptionMenuState = 0;
    				startQuery();
    			}
    			else
    			{
    				mOptionMenuState = 2;
    			}
    			onItemSelectedChange();
    			doCancel();
    			ScoringMech.finishTask(0, 1);
    			break;
    		case 4098:
    			if (mDataSourceType == StorageType.TYPE_RECENT)
    			{
    				Utils.setSpinnerRecentItem();
    			}
    			doCancel();
    			break;
    		case 4099:
    			// delete the current item when nothing is selected, otherwise the selection
    			if (isSelectedListEmpty() && mCurHolder != null)
    			{
    				// The single current item's ID is wrapped in a one-element list so both
    				// branches call doCloudDelete the same way.
    				ArrayList<Long> IDs = new ArrayList<Long>();
    				IDs.add(Long.valueOf(mCurHolder.fileID));
    				doCloudDelete(IDs);
    			}
    			else
    			{
    				ArrayList<Long> IDList = new ArrayList<Long>();
    				// For the recent source, the IDs come from getRecentIDList instead of the
    				// selected list.
    				if (mDataSourceType == StorageType.TYPE_RECENT)
    				{
    					IDList.addAll(getRecentIDList());
    				}
    				else
    				{
    					IDList.addAll(getSelectedList());
    				}
    				doCloudDelete(IDList);
    			}
    			onItemSelectedChange();
    			break;
    		case 4100:
    			if (mDataSourceType == StorageType.TYPE_RECENT)
    			{
    				Utils.setSpinnerRecentItem();
    			}
    			doCancel();
    			bMultiSelectMode = false;
    			clearSelectedList();
    			mAdapter.notifyDataSetChanged();
    			// Unlike case 16, this case only sets the menu state and does not requery.
    			if (strWhere != null && TextUtils.isEmpty(strWhere))
    			{
    				mOptionMenuState = 0;
    				break;
    			}
    			mOptionMenuState = 2;
    			break;
    		case 4102:
    			if (getActivity() != null)
    			{
    				startQuery();
    			}
    			break;
    		case 4103:
    			bMultiSelectMode = false;
    			clearSelectedList();
    			mAdapter.notifyDataSetChanged();
    			if (strWhere != null && TextUtils.isEmpty(strWhere))
    			{
    				mOptionMenuState = 0;
    				break;
    			}
    			mOptionMenuState = 2;
    			break;
    		case 4104:
    			bMultiSelectMode = false;
    			clearSelectedList();
    			mAdapter.notifyDataSetChanged();
    			if (strWhere != null && TextUtils.isEmpty(strWhere))
    			{
    				mOptionMenuState = 0;
    				if (getActivity() != null)
    				{
    					((FileManagerMain)getActivity()).dismissLoaderWaitDlg();
    					startQuery();
    				}
    			}
    			else
    			{
    				mOptionMenuState = 2;
    			}
    			doCancel();
    			ScoringMech.finishTask(0, 1);
    			break;
    		case 4105:
    			bMultiSelectMode = false;
    			clearSelectedList();
    			mAdapter.notifyDataSetChanged();
    			if (strWhere != null && TextUtils.isEmpty(strWhere))
    			{
    				mOptionMenuState = 0;
    				if (getActivity() != null)
    				{
    					((FileManagerMain)getActivity()).dismissLoaderWaitDlg();
    					startQuery();
    				}
    			}
    			else
    			{
    				mOptionMenuState = 2;
    			}
    			doCancel();
    			ScoringMech.finishTask(0, 1);
    			break;
    		case 8192:
    			doSignOut();
    			break;
    		case 8448:
    		{
    			int storageId = msg.arg1;
    			// Only storage ID 5 leads to a path selection; other IDs are ignored.
    			switch (storageId)
    			{
    			case 5:
    				selectPath(32, 3);
    				break;
    			default:
    				break;
    			}
    			break;
    		}
    		case 8707:
    			Toast.makeText(mActivity, R.string.fih_file_browser_move_fail, Toast.LENGTH_SHORT).show();
    			break;
    		case 8708:
    			Toast.makeText(mActivity, R.string.fih_file_browser_move_success, Toast.LENGTH_SHORT).show();
    			break;
    		case 8709:
    			Toast.makeText(mActivity, R.string.fih_file_browser_copy_upload, Toast.LENGTH_LONG).show();
    			doCancel();
    			break;
    		case 8718:
    			bMultiSelectMode = false;
    			clearSelectedList();
    			mAdapter.notifyDataSetChanged();
    			dissmissWaitDialog();
    			if (TextUtils.isEmpty(strWhere))
    			{
    				mOptionMenuState = 0;
    				if (getActivity() != null)
    				{
    					startQuery();
    				}
    			}
    			else
    			{
    				mOptionMenuState = 2;
    			}
    			onItemSelectedChange();
    			doCancel();
    			ScoringMech.finishTask(0, 1);
    			break;
    		case 8728:
    			// An IllegalStateException from showing the dialog is logged and the message is
    			// dropped.
    			try
    			{
    				showPasteModeDialog();
    			}
    			catch (IllegalStateException e)
    			{
    				Log.e(TAG, "showPasteModeDialog ERRO=" + e.toString());
    			}
    			break;
    		case 8736:
    			showToast(R.string.fih_file_compress_file_exsit_txt, 0);
    			break;
    		default:
    			break;
    		}
    	}
    };
    
    // Requeries on every broadcast it receives, without looking at the intent.
    private BroadcastReceiver mSDcardMonitor=new BroadcastReceiver()
	{
    	@Override
    	public void onReceive(Context context, Intent intent)
	    {
    		startQuery();
	    }
	};
    
    AdapterView.OnItemClickListener mOnItemClickListener=new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long arg3) {
			
			ViewHolder holder=(ViewHolder) view.getTag();
			if(bMultiSelectMode)
			{
				// Tapping a selected item removes it and clears select-all; removing the last one
				// leaves multi-select mode with menu state 0. Tapping an unselected item adds it
				// and sets menu state 1.
				if(isContainInSelectedList(holder.fileID))
				{
					removeSelectedItem(holder.fileID);
					mIsSelectAll=false;
					
					if(isSelectedListEmpty())
					{
						mOptionMenuState=0;
						bMultiSelectMode=false;
					}
				}
				else
				{
					add2SelectedList(holder.fileID);
					if(mCustView.getAdapter().getCount() == mCheckedItems.size())
					{
						mIsSelectAll=true;
					}
					mOptionMenuState=1;
					bMultiSelectMode=true;
				}
				
				// A second holder is built from the row's content URI, the query URI with the file
				// ID appended (for example ID 42 gives .../42). It is toggled in the view-holder
				// list that runs alongside the ID list.
				CustomFragment.ViewHolder currectHolder = new CustomFragment.ViewHolder();
				currectHolder.type = mDataSourceType;					
				Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI,(Long.toString(holder.fileID)));
				currectHolder = getHolderFromUri(currectHolder, currentUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
				
				if( isContainInSelectedViewHolderList(currectHolder))
				{
					removeSelectedViewHolderItem(currectHolder);
				}
				else
				{
					add2SelectedViewHolderList(currectHolder);
					// Select-all is set when every adapter row is in the view-holder list.
					if((mCustView.getAdapter().getCount()) == mCheckItemViewHolderList.size())
					{
						mIsSelectAll=true;
					}
				}
				
				mActivity.invalidateOptionsMenu();
				mAdapter.notifyDataSetChanged();
				onItemSelectedChange();
				changeMenuState();
			}
			else
			{
				long currenttime=System.currentTimeMillis();

				// ignore a second click on the same item within 500 ms
				if((null != mOldView) && view.equals(mOldView) && ((currenttime - mOldTime) < 500))
				{	
					mOldView = view;
					mOldTime = currenttime;
				}
				else
				{
					mOldView = view;
					mOldTime = currenttime;
	
					// Any exception from opening the item shows the application-not-available
					// toast.
					try{
					viewItem(holder);
					}
					catch(Exception e)
					{
						Toast.makeText(getActivity(), R.string.fih_file_browser_application_not_available_txt, Toast.LENGTH_SHORT).show();
					}
				}
			
			}
		}
	};
	
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			m_iMyViewState=scrollState;
			switch(scrollState)
			{
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				{
					// Thumbnails are decoded only for fragment type 1, and for favorite or recent
					// sources only when mViewMode is not 0.
					if(PhotoFragment.this.m_iFragmentType==1
						&&((PhotoFragment.this.mDataSourceType!=StorageType.TYPE_FAVORITE&&PhotoFragment.this.mDataSourceType!=StorageType.TYPE_RECENT)
							||PhotoFragment.this.mViewMode!=0))
					{
						AbsListView myView = getMyView();
						int iFirst=-1,iLast=-1;

						iFirst  = view.getFirstVisiblePosition();
						iLast   = view.getLastVisiblePosition();
		
						// The method returns when a visible position is missing or lies beyond the
						// view's item count.
						if(iFirst < 0 || iLast < 0) return;
						if(iFirst >= myView.getCount() || iLast >= myView.getCount()) return;
						
						int iMin,iMax;
				
						if(iFirst<iLast)
						{
							iMin = iFirst;
						}
						else
						{
							iMin = iLast;
						}
				
						if(iFirst<iLast)
						{
							iMax = iLast;
						}
						else
						{
							iMax = iFirst;
						}
						
						// collect the holders of the visible items so their thumbnails get decoded
						ArrayList<ViewHolder> holderList = new ArrayList<ViewHolder>();
						// Positions run from iMax down to iMin, so iMax - i walks child indexes 0
						// upward. For visible positions 10 to 14 this reads children 0 to 4.
						for(int i = iMax; i >= iMin; i--)
						{
	
							View item = (View) myView.getChildAt(iMax - i);
							
							ViewHolder holder = (ViewHolder)item.getTag();
							if(holder != null)
							{
								holderList.add(holder);
							}
						}
	
				    	if(holderList.size()>0){
				    		// SERIAL_EXECUTOR makes decode tasks from successive scroll stops run
				    		// one at a time, in order.
				    		DecodeBitmapThread decodeThread=new DecodeBitmapThread(getActivity(), holderList, true);
							decodeThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,null); 
				    	}
					}
				}
				
				break;
			default:
				break;
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};
}
