/*
 * Shows a list of image files and keeps it in step with storage, sort, selection and file
 * operation events. Work arrives through broadcast receivers and handlers that run on the UI
 * thread. They change fields shared with the base fragment, such as the multi-select flag, the
 * selected lists, the option menu state and the query filter, and then call startQuery to reload.
 * Item clicks either toggle selection or open the item. When scrolling stops, thumbnails are
 * decoded in the background for the items now on screen.
 */
/*
 * Shows photos from the currently selected storage source as a list or a grid, and layers
 * multi-selection, rename and paste-conflict handling on state inherited from CustomFragment. A
 * long press toggles an item in two parallel selections: file IDs, and view holders rebuilt from
 * the query URI. It then refreshes the adapter and the options menu. Mount and scanner broadcasts
 * re-run the query, while spinner changes arrive at mDataSourceMonitor; both receivers live from
 * onCreate to onDestroy. Select-all collects IDs in a Runnable and passes control back by a
 * handler message before doSelectAll runs.
 */
/*
 * Binds photo rows from a cursor into list view holders, tracks multi-select state through
 * checkbox clicks, and handles results returned from other activities: paste destinations, search,
 * SD card tree grants and task completion. setFavoriteViewItem copies cursor columns into a
 * ViewHolder, resolves the row's storage through Utils.getCurrentItem to build its Uri and volume
 * icon, then attaches a checkbox listener. The listener and the binding share bMultiSelectMode,
 * mOptionMenuState and the selected lists, so the listener updates them and then redraws the list.
 * onActivityResult dispatches on the request code, and paste results are stored in shared paste
 * fields before doNewPaste runs.
 */
/*
 * Handles the options-menu actions of a photo list screen built on CustomFragment.
 * myOptionsItemSelected first refreshes the single-selection state (mCurHolder and mContextFile)
 * when exactly one item is checked. It then dispatches on the menu item id to a statistics event
 * and an action: cancel, about, refresh, sort, search, copy, move, upload, download, delete,
 * share, favorites, wallpaper, shortcut, share link, compress, rename or details. Most actions
 * branch on mDataSourceType. Local items act on files directly, and cloud items go through
 * choosers or dialogs. Favorite and recent items are first resolved to their backing spinner item
 * with Utils.getCurrentItem and then take the local or cloud path. Transfer actions record their
 * kind in mCopyState before a destination is picked.
 */
/*
 * Shows a list of files from local, cloud, favorite or recent sources, and handles back
 * navigation, sorting, opening items, cloud thumbnails, cloud agent responses and pasting after a
 * folder is picked. mOptionMenuState drives the UI: 0 is the plain list, 1 is multi-select, and 2
 * is a list narrowed by strWhere. Changes to sorting or filtering go through resetLoader, and
 * adapter refreshes go through notifyDataSetChanged. Cloud work runs off the UI thread and reports
 * back by sending numeric message codes to mUpdateContentHandler or mSkyDriveCommonHandler.
 * doNewPaste reads a picker result and chooses copy, move, upload or download from mCopyState and
 * the storage types of the source and target items.
 */
/*
 * Shows photos from local, cloud, favorite or recent storage and acts on them: it builds the popup
 * menu, starts copy, download, delete, move, upload and compress, and toggles hidden files. The
 * popup menu is chosen from two pieces of shared state, mOptionMenuState (0 normal, 1 selection, 2
 * empty) and mDataSourceType. Cloud transfers show FileManagerMain's wait dialog on the calling
 * thread, then run CloudServiceProxy on a worker thread. When the worker finishes, it posts a
 * message code to mUpdateContentHandler. Copy and download only record mCopyState and then hand
 * over to selectPath. Compress opens a dialog with an optional password that feeds
 * mFileOperator.zip.
 */
/*
 * Shows a cursor of photo items as a grid (view mode 1) or a list (other modes), with rows from
 * local, cloud, favorite or recent sources. The inner adapter fills a ViewHolder from each cursor
 * row through a per-source setter. getView then looks up a cached bitmap for the holder's path. If
 * none is cached and the view state is 0, it shows a default icon and queues a one-row decode task
 * on the serial executor. Favorite and recent rows in list mode get a volume, cloud or
 * missing-file icon instead. Checkbox taps on cloud rows update two selection lists, the option
 * menu state and the page statistics.
 */
/*
 * Shows image files in a list for either a local or a cloud data source, with multi-select
 * checkboxes. Local rows arrive through QueryHandler and cloud rows through LoadCloudDataTask;
 * both hand their cursor to the shared adapter and then hide the progress bar. CustomAdapter binds
 * each row to a ViewHolder and updates two selection lists, by file ID and by holder, when a
 * checkbox is clicked. DecodeBitmapThread then fills in thumbnails in the background, and it stops
 * early when the page, the view state or the global task ID changes.
 */
package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.melrolia.ScoringMech.ScoringMech;
import com.melrolia.cloudagent.CloudAgentResponseType;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2v.CloudAgentUtils;
import com.melrolia.cloudclient.CloudClient;
import com.melrolia.cloudclient.CloudStoreInfo;
import com.melrolia.cloudclient.FolderInfo;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.contentobserver.MediaContentObserver;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.myfavorite.FavoriteClient;
import com.melrolia.filemanager.myfavorite.FavoriteUtils;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.provider.RecentDBUtil;
import com.melrolia.filemanager.recent.RecentClient;
import com.melrolia.filemanager.recent.RecentUtils;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;
import com.melrolia.netstorage.CommonMsg;
import com.melrolia.netstorage.CreateFolderDialog;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists image files from the storage source picked in the spinner: local media store, a cloud
 * account, favorites or recent files. initCustValues maps that source to a URI, column names,
 * query tokens and a sort order. startQuery and DoSearch then build a selection from those fields
 * and run it, either through mQueryHandler or through a background cloud task.
 */
/**
 * Suppresses lint warnings about handler leaks and newer API use for the whole class, so the
 * members below keep per-selection state between menu calls.
 */
@SuppressLint({ "HandlerLeak", "NewApi" })
@SuppressWarnings("deprecation")
public class PhotoFragment extends CustomFragment {
	private static final String TAG = "PhotoFragment";
	private static final boolean DEBUG = true;
	
	private static final int REQUEST_CODE_RINGTONE_PICK_CONTACT = 0;
	
	// Hidden when either load path completes, and null-checked because it may not exist yet.
	private ProgressBar myPrgBar;
	
	// File of the single checked item, rebuilt on each menu call when exactly one item is checked;
	// otherwise it keeps the value from the last single selection, or the empty path before any.
	private File mContextFile = new File("");
	// The default of 2 is the value the sort handler reports as sorting_date_button.
    // Sort codes: 0 name ascending, 1 size ascending, 2 modified date descending, 3 MIME type
    // ascending. The default of 2 matches the fallback used when reading preferences.
	// Index of the current sort entry, passed to SortDialog as the preselected choice; the start
	// value 2 selects the third entry, the last-modified label, in both item arrays.
	// Starts at 2, which is also the stored default and the fallback order in setSortType (modify
	// date, descending).
	private int m_iSortType = 2;
	private String m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";
    // ORDER BY clause for the queries. It is rebuilt from m_iSortType in initCustValues.
	// ORDER BY text. It is rebuilt only when setSortType sees a change, so it stays empty until
	// the first change.
	// Passed as the sort order to the cloud query; it is empty unless set elsewhere.
    private String strOrder = "";
	
	// The item that case 4099 deletes when the selection list is empty; deletion is skipped while
	// this is still null.
	// Holder of the item long-pressed while the selection was empty; the rename handler reads its
	// fileID, fID and mAppID, so it is null until such a press.
	// Holder filled by getHolderFromUri for the single checked item; share, wallpaper, shortcut,
	// share link, rename and detail read their path, mime type, ids and favorite or recent keys
	// from it.
	private CustomFragment.ViewHolder mCurHolder=null;
	
	// Page id sent with some statistics events, while other events send
	// Statistics.fihPageType[m_iFragmentType] instead.
    // Page id that cloudAccountMenuOnClick passes to Statistics; this class only reads it, so it
    // holds Java's default of 0 there.
	private short fihpageid;
	
	// Copied into each cloud row's holder as it is bound.
	private String mAppID = "";
	
    // The time and view of the last accepted or ignored click, used to drop repeated clicks on the
    // same item.
    private long mOldTime=0;
    
    private View mOldView=null;
    
    // Checked when case 0 arrives: only COPY or MOVE go on to open the paste directory.
	// Starts as NORMAL and is read in onActivityResult; while it stays NORMAL, neither the spinner
	// switch nor the paste-directory branch runs.
	// Which transfer the next destination pick serves (COPY, MOVE, UPLOAD or DOWNLOAD); it is set
	// before selectPath or the upload picker runs, so the result side can tell the operations
	// apart.
	// Chooses the branch taken in doNewPaste. It starts as NORMAL.
    // Set to COPY or DOWNLOAD just before selectPath is called; starts as NORMAL.
    private CopyState mCopyState = CopyState.NORMAL;
	
    
	// Created lazily on the first refused delete or rename and reused afterwards, so repeated
	// refusals show the same toast object.
    // Created on first need in deleteFile and then reused, so repeated denied deletes show the
    // same Toast again instead of making a new one each time.
	private Toast mNoPermissionToast  = null;

	// The search string, shown with the result count in the search title.
	private String strQuery = null;
    
    // Runs the provider queries. Every start is preceded by cancelOperation on the same token, so
    // a newer query replaces a pending one instead of racing it.
    private QueryHandler mQueryHandler;
	
	// Created in onCreate, which runs before onCreateView attaches it to whichever of the list or
	// grid is visible.
	// Only used to notify a data change after the search results are left.
    // Adapter whose row count comes from the inherited mCursor; switchViewModeForMenu binds it to
    // mCustView again.
	// Redrawn by the checkbox listener after every selection change.
	// Both load paths swap their cursor into this adapter, so it always reflects the latest
	// completed query.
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
	// Every action in the filter built by registerSdcardReceiver leads to the same full re-query;
	// the action itself is never inspected.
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
				// leaves multi-select mode with menu state 0, or 2 while a search is active.
				// Tapping an unselected item adds it and sets menu state 1.
				if(isContainInSelectedList(holder.fileID))
				{
					removeSelectedItem(holder.fileID);
					mIsSelectAll=false;
					
					if(isSelectedListEmpty())
					{
						if (TextUtils.isEmpty(strWhere))
							mOptionMenuState=0;
						else
							mOptionMenuState=2;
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
	
							View item = myView.getChildAt(iMax - i);
							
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

	// Toggles the pressed item in both selection lists and moves the menu between its normal and
	// multi-select states.
	AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
		
			
			// Both flags are set before the check below, so the bMultiSelectMode branch always
			// runs on a long press.
			bMultiSelectMode= true;
			mOptionMenuState = 1;

			ViewHolder holder = (ViewHolder) view.getTag();
			
			// the first long-pressed item becomes the rename target
			if(mCheckedItems != null && mCheckedItems.size() ==0){
				mCurHolder = holder;
			}

			if (bMultiSelectMode) {
				// Pressing an already selected item deselects it, and emptying the selection drops
				// back to menu state 0 (2 while a search is active) and leaves multi-select mode.
				if (isContainInSelectedList(holder.fileID)) {
					removeSelectedItem(holder.fileID);
					if(isSelectedListEmpty()) {
						if (TextUtils.isEmpty(strWhere))
							mOptionMenuState = 0;
						else
							mOptionMenuState = 2;
						bMultiSelectMode = false;
					}
				} else {
					add2SelectedList(holder.fileID);
					// Select-all is flagged once every adapter item is checked, e.g. 5 items in
					// the adapter and this add bringing mCheckedItems to 5.
					if(mCustView.getAdapter().getCount() == mCheckedItems.size()){
						mIsSelectAll = true;
					}
					
					mOptionMenuState = 1;
					bMultiSelectMode = true;
				}
				
				
				// The holder list is kept in step by rebuilding a holder from m_uriQuery_URI plus
				// the ID (ID 42 appends "42") and toggling it on its own containment test.
				ViewHolder currectHolder = new ViewHolder();
					currectHolder.type = mDataSourceType;
					Uri currentUri =  Uri.withAppendedPath(m_uriQuery_URI,
						    Long.toString(holder.fileID));
					
					currectHolder = getHolderFromUri(currectHolder, currentUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
					if (isContainInSelectedViewHolderList(currectHolder)) {
						removeSelectedViewHolderItem(currectHolder);
					} else {
						add2SelectedViewHolderList(currectHolder);
					
						if(mCustView.getAdapter().getCount() == mCheckedItems.size()){
							mIsSelectAll = true;
						}
					}
			
				
				// Runs only after both lists are updated, so the menu, adapter and listeners all
				// see the same selection.
				mActivity.invalidateOptionsMenu();
				mAdapter.setOptionMenuState(mOptionMenuState);
				onItemSelectedChange();
				changeMenuState();
				
			}

			// Returning true consumes the long press, so no ordinary item click follows it.
			return true;
		}
	};

	private Handler mSkyDriveCommonHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// rename requested
			case CommonMsg.MSG_COMMON_RENAME_FOLDER:
				// Cloud items rename by the spinner item's appid and the holder's fileID, while
				// favorite and recent items use the holder's own mAppID and fID. Any other type
				// sends no rename. All three paths need mCurHolder set by an earlier long press.
				if(SpinnerList.getCurrentSpinnerItem().type==StorageType.TYPE_CLOUD)
			    	doRenameAsync(SpinnerList.getCurrentSpinnerItem().appid, mCurHolder.fileID,
					(String) msg.obj);
			    else if(SpinnerList.getCurrentSpinnerItem().type==StorageType.TYPE_FAVORITE)						
				{
			    	doRenameAsync(mCurHolder.mAppID, mCurHolder.fID,
					(String) msg.obj);
				}
			    else if(SpinnerList.getCurrentSpinnerItem().type==StorageType.TYPE_RECENT)
			    {
			    	doRenameAsync(mCurHolder.mAppID, mCurHolder.fID,
					(String) msg.obj);
			    }
				
				
				// Stored for the later rename-finished message, which uses it to pick the toast; a
				// missing key counts as a folder.
				isRenameFolder = msg.getData().getBoolean(IS_RENAME_FOLDER_KEY,
						true);
				break;

			// rename finished
			case 8706:

				if (isRenameFolder) {
					showToast(R.string.folder_renamed, Toast.LENGTH_SHORT);
				} else {
					showToast(R.string.file_renamed, Toast.LENGTH_SHORT);
				}
				// Leaves the current operation only after the toast is shown.
				doCancel();
				break;
				
			// refresh request
			case 261:
				
				startQuery();
				break;

			default:
				break;
			}
		}
	};

	// Adds every adapter item ID to the selection, builds the matching holder list from
	// mCheckedItems, then hands off to QueryViewHolderListHandler with message 8738.
	Runnable QueryViewHolderListRunnable = new Runnable() {

		@Override
		public void run() {
			QueryViewHolderListHandler.post(new Runnable() {
				@Override
				public void run() {
					ArrayList<Long> tmpList = mAdapter.getAllItemId();
					addList2SelectedList(tmpList);
					SelectAllViewHolderList(mCheckedItems);
					Message msg = new Message();
					msg.what = 8738;
					QueryViewHolderListHandler.sendMessage(msg);
				}
			});
		}
	};

	// continues "select all" once the view holder list has been collected
	protected Handler QueryViewHolderListHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 8738: {
				QueryViewHolderListThread = null;
				// Continues only while the activity's current fragment is a PhotoFragment;
				// otherwise the message does nothing more.
				Fragment fragment = ((FileManagerMain) getActivity()).getCurrentFragment();
				if (fragment != null && fragment instanceof PhotoFragment) {
					if(getSelectedSize()>0){
						mAdapter.notifyDataSetChanged();
					}
					QueryViewHolderListThread = null;
					doSelectAll();
				}
			} break;
			default:
				break;
			}
		}
	};

	// asks how to handle a name clash while pasting
	private void showPasteModeDialog() {
		// The array order sets PASTE_MODE to the tapped index: 0 copy this, 1 copy all, 2 replace
		// this, 3 replace all.
		String[] items = { getString(R.string.copy_this_item), getString(R.string.copy_all_items),
				getString(R.string.replace_this_item), getString(R.string.replace_all_items) };
		ArrayList<String> list = DeleteDialog.getFilePathArrayFromID(getActivity(), mSelectedFileList, m_iFragmentType);
		// Constants.PausePosition picks which selected file's name appears under the clash title.
		File fromfile = new File(list.get(Constants.PausePosition));
		String name = fromfile.getName();
		Dialog choiceDialog = new AlertDialog.Builder(mActivity)
				.setTitle(getString(R.string.have_same_items) + "\n" + name)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling resets the shared paste state (-1 mode, position 0) and
						// empties the selection, so no paste continues.
						Constants.PASTE_MODE = -1;
						Constants.PausePosition = 0;
						mSelectedFileList.clear();
					}
				}).setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A tap starts doNewPaste at once; the preselected index 0 alone never
						// triggers it.
						Constants.PASTE_MODE = which;
						doNewPaste(mPasteIntent, mPasteFromSpinner, mPasteToSpinner, mSelectedFileList);
						dialog.dismiss();
					}
				}).create();
		choiceDialog.show();
	}

	private void registerSdcardReceiver() {
		IntentFilter intentFilter = new IntentFilter("android.intent.action.MEDIA_MOUNTED");
		intentFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
		intentFilter.addAction("android.intent.action.MEDIA_SHARED");
		intentFilter.addAction("android.intent.action.MEDIA_REMOVED");
		intentFilter.addAction("android.intent.action.MEDIA_BAD_REMOVAL");
		intentFilter.addAction("android.intent.action.MEDIA_SCANNER_STARTED");
		intentFilter.addAction("android.intent.action.MEDIA_SCANNER_FINISHED");
		intentFilter.addAction("android.intent.action.MEDIA_EJECT");
		// Media broadcasts carry a file URI, so the filter matches them only once the file scheme
		// is added.
		intentFilter.addDataScheme("file");
		getActivity().registerReceiver(mSDcardMonitor, intentFilter);
	}

	private void unregisterSdcardReceiver() {
		// Pairs with the registration in onCreate and needs the fragment still attached, because
		// getActivity is used.
		getActivity().unregisterReceiver(mSDcardMonitor);
	}

	@Override
	protected void clearCursorAdapter() {
		super.clearCursorAdapter();
		
		// The null check covers calls made before onCreate assigns mAdapter.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	
	
	private void regDataSourceChangedReceiver() {
		// Registered through LocalBroadcastManager, so only broadcasts sent inside this app reach
		// mDataSourceMonitor.
		IntentFilter intentFilter = new IntentFilter("SPINNER_ITEM_SELECTED_CHANGE");		
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDataSourceMonitor, intentFilter);
	}
	

	private void unregDataSourceChangedReceiver() {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDataSourceMonitor);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MyLog.d("PhotoFragment", "onCreateView");
		View rootView = inflater.inflate(R.layout.gridview, null, false);
		View emptyView = rootView.findViewById(R.id.media_empty_content);

		mGridView = (GridView) rootView.findViewById(R.id.grid_view);
		// Both views share one empty view, so the no-photos image and text show in either mode.
		mGridView.setEmptyView(emptyView);

		mListView = (ListView) rootView.findViewById(R.id.list_view);
		mListView.setEmptyView(emptyView);

		// view mode 0 is the list view, otherwise the grid view
		if (mViewMode == 0) {
			mGridView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mCustView = mListView;
		} else {
			// In portrait each grid column is half the screen width plus 2 px, e.g. 1080 px gives
			// 542; landscape keeps the layout's width.
			int orientation = getResources().getConfiguration().orientation;
			if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
				mGridView.setColumnWidth(Utils.getScreenPxWidth(getActivity()) / 2 + 2);
			}
			mGridView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mCustView = mGridView;
		}

		myPrgBar = (ProgressBar) rootView.findViewById(R.id.prgbar);

		ImageView emptyImage = (ImageView) rootView.findViewById(R.id.media_empty_image);
		TextView emptyText = (TextView) rootView.findViewById(R.id.media_empty_text);
	
		emptyImage.setImageResource(R.drawable.no_photos);
		emptyText.setText(R.string.no_photos);

		// Listeners go on mCustView only, so the hidden view gets no adapter or click handling.
		mCustView.setAdapter(mAdapter);
		mCustView.setOnItemClickListener(mOnItemClickListener);
		mCustView.setOnItemLongClickListener(onItemLongClickListener);
		mCustView.setOnScrollListener(onScrollListener);
		registerForContextMenu(mCustView);
		

		mFileOperator = new FileOperator(getActivity());
		
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MyLog.d("PhotoFragment", "onCreate");

		// A failure to read the spinner state is logged and creation goes on.
		try {
			int icurPos = SpinnerList.getCurrentSelection();
			initCustValues(icurPos);
			
		}catch(IllegalStateException e){
			MyLog.custException("PhotoFragment", "", e);
		}
		

		// Restores the query, menu state and item count saved earlier.
		if (savedInstanceState != null) {
			strWhere = savedInstanceState.getString("SAVED_QUERY");
			mOptionMenuState = savedInstanceState.getInt("SAVED_OPTION_STATE");
			m_iMyItemsCount = savedInstanceState.getInt("SAVED_ITEM_COUNT");

			// restore the selection only if the storage root is unchanged
			if (mOptionMenuState == 1) {
				String savedRoot = savedInstanceState.getString("SAVED_CUR_ROOT");
				String root = SpinnerList.getCurrentSpinnerItem().root;
				
				if (!TextUtils.isEmpty(savedRoot) && savedRoot.equals(root)) {
					bMultiSelectMode = true;
					
					// Checked IDs are saved as a long array and converted back to a list for the
					// selection helpers.
					long[] tempArray = savedInstanceState.getLongArray("SAVED_CHECK_LIST");
					ArrayList<Long> tmpList = new ArrayList<Long>();
					for (int i = 0; i < tempArray.length; i++) {
						tmpList.add(tempArray[i]);
					}
					addList2SelectedList(tmpList);
				}else{
					// The saved selection is dropped when the root differs, and the fragment
					// returns to menu state 0.
					mOptionMenuState = 0;
				}
			}

		}
		

		// The handler and adapter exist before super.onCreate and before onCreateView needs the
		// adapter; receivers registered here stay until onDestroy.
		mQueryHandler=new QueryHandler(mActivity);
		mAdapter = new CustomAdapter(mActivity);
		registerSdcardReceiver();
		regDataSourceChangedReceiver();
		
		super.onCreate(savedInstanceState);		
		
	}

	@Override
	public void onPause() {
		
		super.onPause();
		MyLog.d("PhotoFragment","onPause");
	}

	@Override
	public void onStart() {
		MyLog.d("PhotoFragment", "onStart");
		super.onStart();
	}

	@Override
	public void onStop() {
		MyLog.d("PhotoFragment", "onStop");
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		MyLog.d("PhotoFragment","onResume");
	}

	@Override
	public void onDestroy() {

		
		// Unregisters both receivers from onCreate before the base class tears down.
		unregisterSdcardReceiver();
		unregDataSourceChangedReceiver();
			
		super.onDestroy();
		

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Saved here so onCreate and the handlers can use mActivity before a view exists.
		mActivity = activity;
		mAP = (FileManagerApp) activity.getApplication();
		Bundle bundle = getArguments();
		// Without arguments the index and type keep their existing values.
		if (bundle != null) {
			mFragmentIndex = bundle.getInt("FRAGMENT_INDEX_KEY");
			m_iFragmentType = bundle.getInt("FRAGMENT_TYPE_KEY");
		}
		MyLog.d("PhotoFragment", "FragmentType: [" + m_iFragmentType + "]");
		// Media change notifications go to mCustomObserverHandler through this observer.
		mCustomContentObserver = new MediaContentObserver(mCustomObserverHandler);
		mSharedPFS = PreferenceManager.getDefaultSharedPreferences(mActivity);
		((FragmentListener) activity).onFragmentAttach(this, mFragmentIndex);
		
		// The activity must implement FragmentListener, or these casts throw ClassCastException.
		countListener =(FragmentListener) activity;
		
		
		MyLog.d("PhotoFragment", "onAttach");
	}

	@Override
	public void onDetach() {
		MyLog.d("PhotoFragment", "onDetach");
		// Drops any pending checkItemRunnable so it cannot run after the fragment leaves its
		// activity.
		mUpdateContentHandler.removeCallbacks(checkItemRunnable);
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		MyLog.d("PhotoFragment", "onDestroyView");

	}

    private void resetLoader() {
        startQuery();
    }

    private void resetLoader(boolean isSearch) {
        startQuery(isSearch);
    }

    // Unregisters and then re-registers the observer so it watches only the current m_uriQuery_URI
    // and is never registered twice. The true flag also reports changes under descendant URIs.
    // Nothing happens if the observer or the activity is null.
    private void initCustContentObserver() {
        if (mCustomContentObserver != null && mActivity != null) {
            mActivity.getContentResolver().unregisterContentObserver(mCustomContentObserver);
            mActivity.getContentResolver().registerContentObserver(m_uriQuery_URI, true,
                    mCustomContentObserver);
        }
    }

    // Builds strWhere from the keyword and the optional date and size bounds, then runs a search
    // query and switches the menu to state 2. With an empty keyword strWhere is left untouched, so
    // the query re-runs with whatever filter it already held. extras must not be null.
    public void DoSearch(String keyword, Bundle extras) {
        String MODIFY_DATE = m_strQuery_MODIFY_DATE;
        String SIZE = m_strQuery_SIZE;

        String startdate = extras.getString("startdate");
        String enddate = extras.getString("enddate");
        // -1 marks an absent bound, so a size limit of -1 itself cannot be requested.
        long startsize = extras.getLong("startsize", -1);
        long endsize = extras.getLong("endsize", -1);

        if (!TextUtils.isEmpty(keyword)) {
            String dateS = startdate;
            String dateE = enddate;
            // the local media store keeps dates without the last three digits
            if(SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_LOCAL){
                if(!TextUtils.isEmpty(dateS)){
                    // For example, "12345678" becomes "12345".
                    dateS = dateS.substring(0,dateS.length()-3);
                }
                
                if(!TextUtils.isEmpty(dateE)){
                    dateE = dateE.substring(0,dateE.length()-3);
                }
            }
            // Only values that parse as a long reach the SQL text; anything else becomes null, and
            // that bound is dropped.
            dateS = toNumericLiteral(dateS);
            dateE = toNumericLiteral(dateE);
            // The % on both sides matches the keyword anywhere in the name. Backslash is declared
            // as the LIKE escape character, so a backslash-prefixed % or _ in the filtered keyword
            // matches literally.
            strWhere = m_strQuery_DISPLAY_NAME + " LIKE " + "'" +  "%"+ strQueryFilter(keyword) + "%" + "'" +" escape '\\'";
            if (!TextUtils.isEmpty(dateS)) {
                // Both date bounds are inclusive, and each appended condition brings its own " and
                // " connector.
                strWhere = strWhere + " and " + MODIFY_DATE + " >= " + dateS;
            }

            if (!TextUtils.isEmpty(dateE)) {
                strWhere = strWhere + " and " + MODIFY_DATE + " <= " + dateE;
            }

            if (startsize != -1) {
                strWhere = strWhere + " and " + SIZE + " >= " + startsize;
            }
            

            if (endsize != -1) {
                strWhere = strWhere + " and " + SIZE + " <= " + endsize;
            }
            
        }
        // The search query is started before the menu state changes and the menu is redrawn.
        resetLoader(true);
        mOptionMenuState = 2;
        getActivity().invalidateOptionsMenu();

        mAdapter.notifyDataSetChanged();
    }

    // Returns the trimmed value re-rendered as a long, or null when it is empty or not numeric.
    // For example, " 42 " gives "42" and "4x" gives null.
    private static String toNumericLiteral(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return String.valueOf(Long.parseLong(value.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // Must run before startQuery, which reads every field set here. It picks the column names and
    // URI for the item's storage type, loads the image sort and view-mode preferences, derives
    // strOrder and re-points the content observer.
    protected void initCustValues(int iCurSpinnerPos) {
        SpinnerListItem tItem = SpinnerList.getSpinnerListItem(iCurSpinnerPos);
        mDataSourceType = tItem.type;
        mCurSpinnerListItem = tItem;
        if (tItem.type == StorageType.TYPE_LOCAL) {
            m_uriQuery_URI = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            m_strQuery_ID = android.provider.MediaStore.Images.Media._ID;
            m_strQuery_DISPLAY_NAME = android.provider.MediaStore.Images.Media.DISPLAY_NAME;
            m_strQuery_MIME_TYPE = android.provider.MediaStore.Images.Media.MIME_TYPE;
            m_strQuery_DATA = android.provider.MediaStore.Images.Media.DATA;
            m_strQuery_SIZE = android.provider.MediaStore.Images.Media.SIZE;
            m_strQuery_MODIFY_DATE = android.provider.MediaStore.Images.Media.DATE_MODIFIED;
            QUERY_TOKEN = 34;
        } else if (tItem.type == StorageType.TYPE_CLOUD) {
            m_strQuery_ID = "_id";
            m_strQuery_DATA = "_data";
            m_strQuery_DISPLAY_NAME = "_display_name";
            m_strQuery_MIME_TYPE = "mime_type";
            m_strQuery_SIZE = "_size";
            m_strQuery_MODIFY_DATE = "date_modified";
            // The cloud branch takes its URI from the account info of the selected item.
            m_uriQuery_URI = tItem.cloudAccountInfo.getFileUri();
            mAppID = tItem.appid;
        } else if (tItem.type == StorageType.TYPE_FAVORITE) {// myfavorite
            m_strQuery_ID = "_id";
            m_strQuery_DATA = "_data";
            m_strQuery_DISPLAY_NAME = "_display_name";
            m_strQuery_MIME_TYPE = "mime_type";
            m_strQuery_SIZE = "_size";
            m_strQuery_MODIFY_DATE = "date_modified";
            m_uriQuery_URI = FavoriteDBUtil.MyFavorite.CONTENT_URI;
            mAppID = tItem.appid;
            QUERY_TOKEN_FAVORITE = 39;
            m_Custom_Storage_Name = FavoriteDBUtil.MyFavorite.FAVORITE_NAME;
            m_Custom_Storage_Type = FavoriteDBUtil.MyFavorite.FAVORITE_TYPE;
            m_Custom_Storage_ID = "file_id";
            m_Custom_Storage_Format = "format";
            m_Custom_Storage_Title = "title";
            m_Custom_Storage_IsExists = "is_exists";
            // The projection for favorites adds the custom storage columns to the six standard
            // ones.
            mQueryColumns = new String[] { m_strQuery_ID, m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE,
                    m_strQuery_DATA, m_strQuery_SIZE, m_strQuery_MODIFY_DATE, m_Custom_Storage_Name,
                    m_Custom_Storage_Type, m_Custom_Storage_ID, m_Custom_Storage_Format, m_Custom_Storage_IsExists };
        } else if (tItem.type == StorageType.TYPE_RECENT) {// recent
            m_strQuery_ID = "_id";
            m_strQuery_DATA = "_data";
            m_strQuery_DISPLAY_NAME = "_display_name";
            m_strQuery_MIME_TYPE = "mime_type";
            m_strQuery_SIZE = "_size";
            m_strQuery_MODIFY_DATE = "date_modified";
            m_uriQuery_URI = RecentDBUtil.Recent.CONTENT_URI;
            mAppID = tItem.appid;
            QUERY_TOKEN_FAVORITE = 44;
            m_Custom_Storage_Name = RecentDBUtil.Recent.RECENT_NAME;
            m_Custom_Storage_Type = RecentDBUtil.Recent.RECENT_TYPE;
            m_Custom_Storage_ID = "file_id";
            m_Custom_Storage_Format = "format";
            m_Custom_Storage_Title = "title";
            m_Custom_Storage_IsExists = "is_exists";
            mQueryColumns = new String[] { m_strQuery_ID, m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE,
                    m_strQuery_DATA, m_strQuery_SIZE, m_strQuery_MODIFY_DATE, m_Custom_Storage_Name,
                    m_Custom_Storage_Type, m_Custom_Storage_ID, m_Custom_Storage_Format, m_Custom_Storage_IsExists };
        } else {// cloud
            m_strQuery_ID = "_id";
            m_strQuery_DATA = "fullPath";
            m_strQuery_DISPLAY_NAME = "DisplayName";
            m_strQuery_MIME_TYPE = "MediaType";
            m_strQuery_SIZE = "Size";
            m_strQuery_MODIFY_DATE = "LastModified";
            m_uriQuery_URI = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI;
            mAppID = SpinnerList.getCurrentSpinnerItem().appid;
        }
        // Both keys are fixed, so the image sort and view mode are shared across all storage
        // types.
        m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";
        m_strViewModeKey = "FRAGMENT_IMAGE_VIEWMODE_KEY";
        // Missing preferences fall back to sort 2 (modified date descending) and view mode 1.
        m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey, 2);
        mViewMode = mSharedPFS.getInt(m_strViewModeKey, 1);

        // The clause uses the column names just assigned. For example, sort 1 in the final else
        // branch yields "Size ASC".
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
        // Re-registers the observer on the URI chosen above.
        initCustContentObserver();
    }

    // Returns without querying when the spinner has since moved to a different storage type, so a
    // fragment set up for an old source does not query it. A running check-item task is cancelled
    // first, so it does not work against results about to be replaced.
    protected void startQuery() {
        if (mDataSourceType != SpinnerList.getCurrentSpinnerItemType()) {
            return;
        }
        if (mCheckItemTask != null) {
            mCheckItemTask.cancel(true);
            mCheckItemTask = null;
        }
        setStorageSource();
        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            doCusShowHideQuery(getActivity());
            mQueryHandler.cancelOperation(QUERY_TOKEN);
            // Local results project only id, name, MIME type and data. The three selection parts
            // are joined by plain concatenation, so any separator between them must come from the
            // clause strings themselves.
            mQueryHandler.startQuery(QUERY_TOKEN, null,
                    m_uriQuery_URI,
                    new String[] { m_strQuery_ID, m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE, m_strQuery_DATA },
                    strWhere + strStorageSrc + strShowHide, null, strOrder);
        } else if (mDataSourceType == StorageType.TYPE_CLOUD) {
            // Cloud data loads on the serial executor, so overlapping requests run one after
            // another.
            new LoadCloudDataTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else if (mDataSourceType == StorageType.TYPE_FAVORITE) {// favorite
            doFavoriteShowHideQuery(getActivity());
            mQueryHandler.cancelOperation(QUERY_TOKEN_FAVORITE);
            // The favorites clause is built from strWhere and appended after it.
            String strfavorite = FavoriteClient.favoriteWhere(1, strWhere);
            mQueryHandler
                    .startQuery(QUERY_TOKEN_FAVORITE, null, m_uriQuery_URI, mQueryColumns, strWhere + strfavorite
                            + strShowHide, null, strOrder);
        } else if (mDataSourceType == StorageType.TYPE_RECENT) {// recent
            // Recent files always sort by open time. This also leaves strOrder at this value until
            // initCustValues rebuilds it.
            strOrder = "open_time DESC";
            doRecentShowHideQuery(getActivity());
            mQueryHandler.cancelOperation(QUERY_TOKEN_RECENT);
            String strRecent = RecentClient.RecentWhere(1, strWhere);
            mQueryHandler
                    .startQuery(QUERY_TOKEN_RECENT, null, m_uriQuery_URI, mQueryColumns, strWhere + strRecent
                            + strShowHide, null, strOrder);
        }
    }

    // Same flow as startQuery(), but it passes isSearch to the handler or the cloud task before
    // starting. The recent branch keeps the current strOrder.
    private void startQuery(boolean isSearch) {
        if (mDataSourceType != SpinnerList.getCurrentSpinnerItemType()) {
            return;
        }
        if (mCheckItemTask != null) {
            mCheckItemTask.cancel(true);
            mCheckItemTask = null;
        }
        setStorageSource();
        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            doCusShowHideQuery(getActivity());
            mQueryHandler.cancelOperation(QUERY_TOKEN);
            mQueryHandler.setSearch(isSearch);
            mQueryHandler.startQuery(QUERY_TOKEN, null,
                    m_uriQuery_URI,
                    new String[] { m_strQuery_ID, m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE, m_strQuery_DATA },
                    strWhere + strStorageSrc + strShowHide, null, strOrder);
        } else if (mDataSourceType == StorageType.TYPE_CLOUD) {
            LoadCloudDataTask loadCloudDataTask = new LoadCloudDataTask();
            loadCloudDataTask.setSearch(isSearch);
            loadCloudDataTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else if (mDataSourceType == StorageType.TYPE_FAVORITE) {// favorite
            doFavoriteShowHideQuery(getActivity());
            mQueryHandler.cancelOperation(QUERY_TOKEN_FAVORITE);
            mQueryHandler.setSearch(isSearch);
            String strfavorite = FavoriteClient.favoriteWhere(1, strWhere);
            mQueryHandler
                    .startQuery(QUERY_TOKEN_FAVORITE, null, m_uriQuery_URI, mQueryColumns, strWhere + strfavorite + strShowHide,
                            null, strOrder);
        } else if (mDataSourceType == StorageType.TYPE_RECENT) {// recent
            doRecentShowHideQuery(getActivity());
            mQueryHandler.cancelOperation(QUERY_TOKEN_RECENT);
            mQueryHandler.setSearch(isSearch);
            String strRecent = RecentClient.RecentWhere(1, strWhere);
            mQueryHandler.startQuery(QUERY_TOKEN_RECENT, null, m_uriQuery_URI, mQueryColumns, strWhere + strRecent
                    + strShowHide, null, strOrder);
        }
    }

    // Only when something is selected, posts checkItemRunnable to run after 200 ms on the update
    // handler.
    private void postHandlerCheckItemTask() {
        if (!isSelectedListEmpty()) {
            mUpdateContentHandler.postDelayed(checkItemRunnable, 200);
        }
    }

	// True when assertions are disabled for this class, so the tag check in the checkbox listener
	// runs only when assertions are enabled.
	private static final boolean $assertionsOff = !PhotoFragment.class
			.desiredAssertionStatus();

	// Does nothing when moveToPosition fails, for example when position is past the last row, so
	// the holder keeps whatever it held before.
	private void setFavoriteViewItem(final ViewHolder holder, int position,
			Cursor cursor) {
		if (cursor.moveToPosition(position)) {
			int m_iID = cursor.getColumnIndex(m_strQuery_ID);
			int mDisplayNameColumnIndex = cursor
					.getColumnIndex(m_strQuery_DISPLAY_NAME);

			holder.type = mDataSourceType;

			holder.title.setText(cursor.getString(mDisplayNameColumnIndex));

			holder.position = position;

			holder.fileID = cursor.getLong(cursor
					.getColumnIndex(m_strQuery_ID));
			holder.mimeType = cursor.getString(cursor
					.getColumnIndex(m_strQuery_MIME_TYPE));
			holder.strPath = cursor.getString(cursor
					.getColumnIndex(m_strQuery_DATA));
			holder.strName = cursor.getString(cursor
					.getColumnIndex(m_strQuery_DISPLAY_NAME));
			holder.size = cursor.getLong(cursor
					.getColumnIndex(m_strQuery_SIZE));
			holder.strDate = cursor.getString(cursor
					.getColumnIndex(m_strQuery_MODIFY_DATE));
			holder.fID = cursor.getLong(cursor
					.getColumnIndex(m_Custom_Storage_ID));
			holder.fType = cursor.getString(cursor
					.getColumnIndex(m_Custom_Storage_Type));
			holder.fName = cursor.getString(cursor
					.getColumnIndex(m_Custom_Storage_Name));
			holder.fFormat = cursor.getInt(cursor
					.getColumnIndex(m_Custom_Storage_Format));
			holder.fIsExists = cursor.getInt(cursor
					.getColumnIndex(m_Custom_Storage_IsExists));

			// The spinner item is looked up from the row's storage type and name; when none
			// matches, holder.mAppID and holder.uri are left unchanged.
			SpinnerListItem currentSpinnerItem = Utils.getCurrentItem(
					holder.fType, holder.fName);
			if (currentSpinnerItem != null) {
				holder.mAppID = currentSpinnerItem.appid;
				// Local rows use the MediaStore images Uri with the storage-ID column appended
				// (fID 42 gives .../images/media/42), not fileID.
				if (currentSpinnerItem.type == StorageType.TYPE_LOCAL) {
					holder.uri = Uri.withAppendedPath(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							Long.toString(holder.fID));
				} else if (currentSpinnerItem.type == StorageType.TYPE_CLOUD) {
					holder.uri = Uri.withAppendedPath(
							currentSpinnerItem.cloudAccountInfo.getFileUri(),
							Long.toString(holder.fID));

				}
			}
			if (holder.iconVolumeG != null) {
				holder.iconVolumeG.setVisibility(View.VISIBLE);
			}

			// Both branches set the same text colour; only the icon differs, and missing files
			// always get the no-exist icon.
			if (holder.fIsExists == 1) {
				holder.title.setTextColor(ContextCompat.getColor(getActivity(),
						R.color.filelist_item_text_color));
				if (currentSpinnerItem != null && holder.iconVolumeG != null) {
					switch (currentSpinnerItem.type) {
					case TYPE_CLOUD:
						Drawable icon = currentSpinnerItem.getCloudAccountInfo().cloudNodeInfo
								.getIcon(getActivity());
						holder.iconVolumeG.setImageDrawable(icon);
						break;
					case TYPE_LOCAL:
						// A removable volume whose root contains "usb" in any case, such as
						// "/storage/USBdisk1", gets the USB icon, and other removable roots get
						// the SD icon; a null root or a non-removable volume gets the internal
						// icon.
						if (currentSpinnerItem.isRemovable) {
							if (currentSpinnerItem.root != null) {
								if (currentSpinnerItem.root.toLowerCase()
										.contains("usb")) {
									holder.iconVolumeG
											.setImageResource(R.drawable.ic_volume_type_external_storage_usb);
								} else {
									holder.iconVolumeG
											.setImageResource(R.drawable.ic_volume_type_external_storage_sd);
								}
							} else {
								holder.iconVolumeG
										.setImageResource(R.drawable.ic_volume_type_internal_storage);
							}
						} else {
							holder.iconVolumeG
									.setImageResource(R.drawable.ic_volume_type_internal_storage);
						}
						break;

					// Any storage type other than cloud or local falls back to the no-exist icon.
					default:
						holder.iconVolumeG
								.setImageResource(R.drawable.ic_type_no_exist);
						break;
					}
				}
			} else {
				holder.title.setTextColor(ContextCompat.getColor(getActivity(),
						R.color.filelist_item_text_color));
				if (holder.iconVolumeG != null) {
					holder.iconVolumeG.setImageResource(R.drawable.ic_type_no_exist);
				}
			}

			// Selected rows are dimmed to 0.4 alpha; outside select mode every row is reset, so a
			// row bound earlier while selected is shown normally again.
			if (bMultiSelectMode == true) {
				if (isContainInSelectedList(holder.fileID)) {
					holder.check.setChecked(true);
					holder.image.setAlpha(0.4f);
				} else {
					holder.check.setChecked(false);
					holder.image.setAlpha(1.0f);
				}
			} else {
				holder.check.setChecked(false);
				holder.image.setAlpha(1.0f);
			}

			// The checkbox is shown only in menu state 1, the state the listener sets when
			// something is selected.
			if (mOptionMenuState == 1) {
				holder.check.setVisibility(View.VISIBLE);
			} else {
				holder.check.setVisibility(View.INVISIBLE);
			}

			// The tag carries the file ID that the listener reads to decide which entry to toggle.
			holder.check.setTag(Long.valueOf(holder.fileID));
			holder.check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					CheckBox vCheckBox = (CheckBox) arg0;
					if (!$assertionsOff
							&& (vCheckBox == null || vCheckBox.getTag() == null)) {
						throw new AssertionError();
					}
					long lFileID = ((Long) vCheckBox.getTag()).longValue();
					String curPageID;
					short fihcurpageid;
					// Removing the last selection leaves select mode: the menu state becomes 0
					// with no where clause or 2 while a filter is active, and the statistics page
					// switches from the select view back to the photo view.
					if (isContainInSelectedList(lFileID)) {
						removeSelectedItem(lFileID);

						if (isSelectedListEmpty()) {
							if (TextUtils.isEmpty(strWhere)) {
								mOptionMenuState = 0;
							} else {
								mOptionMenuState = 2;
							}
							bMultiSelectMode = false;
							Statistics.pageEnd(getActivity(),
									"file_select_view", 138);
							curPageID = "file_list_photo_view";
							fihcurpageid = 132;
							if (curPageID != null) {
								Statistics.pageStatistics(getActivity(),
										curPageID, fihcurpageid);
							}
						}
					} else {
						// Select-all is set once the adapter's row count equals the size of the
						// checked holder list; the statistics page switches only when entering
						// menu state 1 from another state.
						add2SelectedList(lFileID);
						if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList
								.size()) {
							mIsSelectAll = true;
						}
						if (mOptionMenuState != 1) {
							curPageID = "file_list_photo_view";
							fihcurpageid = 132;
							if (curPageID != null) {
								Statistics.pageEnd(getActivity(),
										curPageID, fihcurpageid);
							}
							Statistics.pageStatistics(getActivity(),
									"file_select_view", 138);
						}
						mOptionMenuState = 1;
						bMultiSelectMode = true;
					}
					// A second holder is rebuilt from m_uriQuery_URI plus the file ID and toggled
					// in the view-holder list, so it stays in step with the ID list changed above.
					ViewHolder currectHolder = new ViewHolder();
					currectHolder.type = mDataSourceType;
					Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI,
							Long.toString(holder.fileID));
					currectHolder = getHolderFromUri(currectHolder,
							currentUri, m_iFragmentType,
							SpinnerList.getCurrentSpinnerItem());
					if (isContainInSelectedViewHolderList(currectHolder)) {
						removeSelectedViewHolderItem(currectHolder);
					} else {
						add2SelectedViewHolderList(currectHolder);
						if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList
								.size()) {
							mIsSelectAll = true;
						}
					}
					// The menu and list are refreshed only after both selection lists have been
					// updated, so the redraw sees the new state.
					mActivity.invalidateOptionsMenu();
					mAdapter.notifyDataSetChanged();
					onItemSelectedChange();
					changeMenuState();
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("florence", "onActivityResult requestCode=" + requestCode);
		switch (requestCode) {
		case 1:
			if (resultCode == -1) {
				// A non-empty app ID names the destination storage; an empty one means the
				// destination is the current spinner item.
				String appid = data.getStringExtra("FETCH_FOLDER_APPID_KEY");
				SpinnerListItem fromSpinnerItem = SpinnerList
						.getCurrentSpinnerItem();
				SpinnerListItem toSpinnerItem = fromSpinnerItem;
				List<Long> selectedFileList = new ArrayList<Long>();
				// Favorite and recent views take their own ID lists; other views use the checked
				// selection.
				if (mDataSourceType == StorageType.TYPE_FAVORITE)
					selectedFileList.addAll(getFavoriteIDList());
				else if (mDataSourceType == StorageType.TYPE_RECENT)
					selectedFileList.addAll(getRecentIDList());
				else
					selectedFileList.addAll(getSelectedList());
				// The paste parameters are kept in fields, and mSelectedFileList is replaced
				// rather than appended to, before any branch runs.
				mPasteIntent = data;
				mPasteFromSpinner = fromSpinnerItem;
				mPasteToSpinner = toSpinnerItem;
				mSelectedFileList.clear();
				mSelectedFileList.addAll(selectedFileList);
				FileManagerMain filemanager = (FileManagerMain) getActivity();
				// The spinner may be switched to the returned position (default 2) for copy or
				// move, so toSpinnerItem is read again afterwards to reflect that switch.
				if (TextUtils.isEmpty(appid)) {
					if (mCopyState == CopyState.COPY
							|| mCopyState == CopyState.MOVE) {
						int pos = data.getIntExtra(
								"FETCH_FOLDER_SPINNER_POSITION", 2);
						filemanager.setCurrentSpinner(pos);
					}
					toSpinnerItem = SpinnerList.getCurrentSpinnerItem();
					doNewPaste(data, fromSpinnerItem, toSpinnerItem,
							selectedFileList);
				} else {
					// Copy and move both open the paste directory for the chosen app ID; only move
					// also shows the wait dialog.
					if (mCopyState == CopyState.COPY) {
						filemanager.openPasteDirectory(fromSpinnerItem, data,
								mCopyState, appid);
					} else if (mCopyState == CopyState.MOVE) {
						filemanager.openPasteDirectory(fromSpinnerItem, data,
								mCopyState, appid);

						showWaitDialog();
					}
					List<SpinnerListItem> spinnerListItems = SpinnerList
							.getSpinnerListItems();
					// The scan stops with an illegal-operation toast at the first item whose appid
					// is null, even before a match is found; if nothing matches, toSpinnerItem
					// stays the source item.
					for (int i = 0; i < spinnerListItems.size(); i++) {
						if (spinnerListItems.get(i).appid == null) {
							ToastUtil.showToast(getActivity(),
									R.string.fih_file_browser_error_illegal_operation);
							return;
						}
						if (spinnerListItems.get(i).appid.equals(appid)) {
							toSpinnerItem = spinnerListItems.get(i);
							break;
						}
					}
					doNewPaste(data, fromSpinnerItem, toSpinnerItem,
							selectedFileList);
				}
			} else {
				// Any result other than RESULT_OK cancels the operation and restores the favorite
				// or recent spinner selection.
				doCancel();
				if (mDataSourceType == StorageType.TYPE_FAVORITE) {
					Utils.setSpinnerFavoriteItem();
				} else if(mDataSourceType == StorageType.TYPE_RECENT) {
					Utils.setSpinnerRecentItem();
				}
			}
			break;
		case 8711:
			if (resultCode == -1) {
				// Only ACTION_SEARCH results are handled; the keywords extra becomes strQuery, and
				// the search bar, select text and back button are shown while the title layout is
				// hidden.
				if (!Intent.ACTION_SEARCH.equals(data.getAction()))
					return;
				strQuery = data
						.getStringExtra("keywords");
				DoSearch(strQuery, data.getExtras());
				View v = getActivity().findViewById(
						R.id.select_text_layout);
				v.setVisibility(View.VISIBLE);
				TextView s = (TextView) getActivity().findViewById(
						R.id.select_text);
				s.setTextSize(18);
				s.setVisibility(View.VISIBLE);
				View ss = getActivity().findViewById(
						R.id.topbar_back_button);
				ss.setVisibility(View.VISIBLE);
				getActivity().findViewById(
						R.id.topbar_title_layout).setVisibility(
						View.GONE);
				changeMenuState();
			}
			break;
		case 8725:
			// Both of these request codes finish the same ScoringMech task; 8724 also cancels the
			// pending operation.
			ScoringMech.finishTask(0, 1);
			break;
		case 8724:
			ScoringMech.finishTask(0, 1);
			doCancel();
			break;
		case 8712:
			if (resultCode == -1) {
				Uri treeUri = data.getData();
				// The grant is kept only when the tree path ends in ':' and does not contain
				// "primary". For example, "/tree/ABCD-1234:" is stored, while "/tree/primary:"
				// brings the dialog back.
				String sdCardName = treeUri.getPath().substring(
						treeUri.getPath().length() - 1);
				if (":".equals(sdCardName)
						&& !treeUri.getPath().contains("primary")) {
					Utils.setSdCardUriPreferences(mActivity,
							treeUri.toString());
				} else {
					DeleteDialog delete = new DeleteDialog();
					delete.getSdCardUriDialog(mActivity, this);
				}
			}
			break;
		case 8713:
			if (resultCode == -1) {
				Uri treeUri = data.getData();
				String sdCardName = treeUri.getPath().substring(
						treeUri.getPath().length() - 1);
				if (":".equals(sdCardName)
						&& !treeUri.getPath().contains("primary")) {
					Utils.setSdCardUriPreferences(mActivity,
							treeUri.toString());
					// After a valid grant, the currently selected IDs are deleted straight away;
					// on rejection, 8713 is passed to the dialog so the retry returns to this
					// case.
					ArrayList<Long> IDList = new ArrayList<Long>(getSelectedList());
					doDelete(IDList);
				} else {
					DeleteDialog delete = new DeleteDialog();
					delete.getSdCardUriDialog(mActivity, this,8713);
				}
			}
			break;
		}
	}
	
	private void showCloudDeleteDlg(ArrayList<Long> IDs) {
		DeleteDialog deleteDialog = new DeleteDialog();
		SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
		deleteDialog.addCloudDeleteDialog(item, mActivity, null, IDs,
				mUpdateContentHandler, item.type);
	}

	// Always returns false, even for handled items; every handled branch ends in break rather than
	// returning early.
	public boolean myOptionsItemSelected(MenuItem item) {
		Log.d("florence", "myOptionsItemSelected item.getItemId()=" + item.getItemId());

		// Seeds the holder with storage type, app id and file id, so getHolderFromUri can fill in
		// the rest from the item's content Uri.
		CustomFragment.ViewHolder holder = new CustomFragment.ViewHolder();
		holder.type = mDataSourceType;
		holder.mAppID = SpinnerList.getCurrentSpinnerItem().appid;
		// Only a selection of exactly one item refreshes mCurHolder and mContextFile; with zero or
		// several items checked, the later branches see the values from an earlier call.
		if (mCheckedItems != null && mCheckedItems.size() == 1) {
			holder.fileID = mCheckedItems.get(0);
			// Appends the id as a path segment to the query Uri, e.g. id 42 gives the base Uri
			// followed by "/42", which addresses that single row.
			Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI,
					Long.toString(mCheckedItems.get(0)));
			mCurHolder = getHolderFromUri(holder, currentUri,
					m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
			mContextFile = new File(getAbsolutePathFromUri(currentUri));
		}
		switch (item.getItemId()) {
		// Home and cancel share one branch: the selection is left, the end of the selection page
		// is recorded, and the page for the current fragment type is recorded again.
		case android.R.id.home:
		case R.id.menu_cancel:
			doCancel();
			Statistics.pageEnd(getActivity(),
					"file_select_view", 138);
			Statistics.pageStatistics(getActivity(),
					CustomType[m_iFragmentType],
					Statistics.fihPageType[m_iFragmentType]);
			break;

		case R.id.about:
			EventID = "about_button";
			fiheventid = 1010;
			Statistics.eventStatistics(getActivity(),
					EventID, fihpageid, fiheventid);

			Intent about = new Intent();
			if (CDAUtils.isFihPhone()) {
				about.setClass(getActivity(), About.class);
				startActivity(about);
			} else {
				about.setClass(getActivity(),
						AboutForNonFocusPhone.class);
				startActivity(about);
			}
			break;
		case R.id.refresh:
			EventID = "refresh_button";
			fiheventid = 106;
			Statistics.eventStatistics(getActivity(),
					EventID, fihpageid, fiheventid);
			resetLoader();
			break;
		case R.id.sign_out:
			// Skips the sign-out dialog when the platform reports that the UI is being driven by
			// the monkey test tool.
			if (!ActivityManager.isUserAMonkey()) {
				showSignoutAlertDlg();
			}
			break;
		case R.id.cloudbtn:
			EventID = "cloud_storage_account_button";
			fiheventid = 1011;
			Statistics.eventStatistics(getActivity(),
					EventID, Statistics.fihPageType[m_iFragmentType],
					fiheventid);
			// Opens the account list through an implicit intent action rather than a class
			// reference.
			startActivity(new Intent("com.melrolia.cloudagent2.ACCOUNT_LIST"));

			break;
			
		case R.id.viewmode_switch:
			EventID = "view_switch_button";
			fiheventid = 103;
			Statistics.eventStatistics(getActivity(),
					EventID, Statistics.fihPageType[m_iFragmentType],
					fiheventid);
			switchViewMode(item);
			break;
			
		case R.id.select_item:
			// Enters multi-select mode; state 1 is pushed to the adapter so item views change, and
			// the menu is rebuilt afterwards by changeMenuState.
			bMultiSelectMode = true;
			// 1: multi-select menu state
			mOptionMenuState = 1;
			((CustomAdapter) mCustView.getAdapter())
					.setOptionMenuState(mOptionMenuState);

			// The activity can be null when the fragment is detached, so the selection count text
			// is only updated when it is present.
			if (getActivity() != null) {
				((FileManagerMain) getActivity())
						.updateSelectionText(mCheckedItems.size());
			}
			
			changeMenuState();
			

			break;

		case R.id.sort_img:
			EventID = "sorting_switch_button";
			fiheventid = 105;
			Statistics.eventStatistics(getActivity(),
					EventID, Statistics.fihPageType[m_iFragmentType],
					fiheventid);
			// Returns the menu to the normal state 0 before the sort dialog opens.
			mOptionMenuState = 0;

			String items[];
			// Fragment type 5 offers only name, size and last-modified sorting, so the valid
			// indexes are 0 to 2; other types add type sorting at index 3. mSortHandler receives
			// the user's choice.
			if (m_iFragmentType == 5) {
				items = new String[3];
				items[0] = getString(R.string.fih_file_browser_sort_name_menu_txt);
				items[1] = getString(R.string.fih_file_browser_sort_size_menu_txt);
				items[2] = getString(R.string.sort_lastmodify);
			} else {
				items = new String[4];
				items[0] = getString(R.string.fih_file_browser_sort_name_menu_txt);
				items[1] = getString(R.string.fih_file_browser_sort_size_menu_txt);
				items[2] = getString(R.string.sort_lastmodify);
				items[3] = getString(R.string.fih_file_browser_sort_type_menu_txt);
			}
			SortDialog sortDialog = new SortDialog(mActivity);
			sortDialog.addSortDialog(getString(R.string.sort_label),
					items, m_iSortType, mSortHandler);
			break;

		case R.id.search:
			EventID = "search_button";
			fiheventid = 107;
			Statistics.eventStatistics(getActivity(),
					EventID, Statistics.fihPageType[m_iFragmentType],
					fiheventid);
			Intent searchFilter = new Intent(
					getActivity().getApplicationContext(),
					FileSearchFilter.class);
			// Tells the search filter whether the current storage is cloud, so it can adapt its
			// options.
			searchFilter.putExtra("SPINNER_CURRENT_ITEM_ISCLOUD", 
					SpinnerList.getCurrentSpinnerItemType() 
					== StorageType.TYPE_CLOUD);
			searchFilter.putExtra("IS_FROM_CUSTOMFRAGMENT", true);			
			// The result comes back to onActivityResult under request code 8711.
			startActivityForResult(searchFilter, 8711);
			Log.d("florence", "myOptionsItemSelected search");
			break;
		case R.id.show_hide:
			EventID = "show_hidden_files_button";
			fiheventid = 108;
			Statistics.eventStatistics(getActivity(),
					EventID, fihpageid, fiheventid);
			doShowHide();

			break;
		case R.id.btn_search_back:
			// Leaving search mode clears the strWhere filter and reloads, then drops the
			// selection, rebuilds the options menu and refreshes the adapter.
			mOptionMenuState = 0;
			strWhere = "";
			resetLoader();
			doCancel();
			getActivity().invalidateOptionsMenu();
			mAdapter.notifyDataSetChanged();
			break;
		case R.id.copy:
			// Statistics are logged only in multi-select state 1; a single-item copy is not
			// counted.
			if (mOptionMenuState == 1) {
				EventID = "multi_files_copy_button";
				fiheventid = 1035;
				Statistics.eventStatistics(getActivity(),
						EventID, Statistics.fihPageType[m_iFragmentType],
						fiheventid);
			}
			mCopyState = CopyState.COPY;
			selectPath(1, 1);	
			break;
		case R.id.move:
			if (mOptionMenuState == 1) {
				EventID = "multi_files_move_button";
				fiheventid = 1036;
				Statistics.eventStatistics(getActivity(),
						EventID, Statistics.fihPageType[m_iFragmentType],
						fiheventid);
			}
			// Favorite and recent items first call their own setCusSpinner variant before the
			// destination is chosen.
			if (mDataSourceType == StorageType.TYPE_FAVORITE) {
				setCusSpinnerCurFileItem();
			} else if (mDataSourceType == StorageType.TYPE_RECENT) {
				setCusSpinnerCurRecentFileItem();
			}
			mCopyState = CopyState.MOVE;
			// The first selectPath argument is 1 for local storage and 32 for cloud; for other
			// spinner types no picker opens, although mCopyState is already MOVE.
			switch(SpinnerList.getCurrentSpinnerItemType()){
			case TYPE_LOCAL:{
				selectPath(1, 2);
				break;
				}
			case TYPE_CLOUD:{
				selectPath(32, 2);
				break;
				}
			}
					
			break;

		case R.id.share:
			EventID = "multi_files_share_button";
			fiheventid = 1039;
			Statistics.eventStatistics(getActivity(),
					EventID, fihpageid, fiheventid);
			// Sharing several items resolves their ids to paths through
			// DeleteDialog.getFilePathArrayFromID; a single item is sent as one file. Favorite and
			// recent lists use getFavoriteIDList or getRecentIDList instead of mCheckedItems, and
			// cloud items send nothing here.
			if (mCheckedItems != null) {
				if(mDataSourceType == StorageType.TYPE_LOCAL){
					if (mCheckedItems.size() > 1) {
					ArrayList<String> fileListArray = 
							DeleteDialog.getFilePathArrayFromID(getActivity(),
							mCheckedItems, m_iFragmentType);
					mFileOperator.sendFile(fileListArray, this);
					} else {
						mFileOperator.sendFile(mContextFile,
								mCurHolder.mimeType, this);
					}
				}else if(mDataSourceType == StorageType.TYPE_FAVORITE){
					if (mCheckedItems.size() > 1) {
						ArrayList<String> fileListArray = DeleteDialog
								.getFilePathArrayFromID(getActivity(),
										getFavoriteIDList(),
										m_iFragmentType);
						mFileOperator.sendFile(fileListArray, this);
					}else {
						File file = new File(mCurHolder.strPath);
						mFileOperator
								.sendFile(file, mCurHolder.mimeType,
										this);
					}
				}else if(mDataSourceType == StorageType.TYPE_RECENT){
					if (mCheckedItems.size() > 1) {
						ArrayList<String> fileListArray = DeleteDialog
								.getFilePathArrayFromID(getActivity(),
										getRecentIDList(),
										m_iFragmentType);
						mFileOperator.sendFile(fileListArray, this);
					}else {
						File file = new File(mCurHolder.strPath);
						mFileOperator
								.sendFile(file, mCurHolder.mimeType,
										this);
					}
				}				
			}
			break;

		case R.id.upload:
			if (mOptionMenuState == 1) {
				EventID = "multi_files_upload_button";
				fiheventid = 1040;
				Statistics.eventStatistics(getActivity(),
						EventID, Statistics.fihPageType[m_iFragmentType],
						fiheventid);
			}
			// Upload needs a network connection; without one only a toast appears, and mCopyState
			// keeps its earlier value.
			if (!Utils.isNetworkConnected(getActivity())) {
				ToastUtil.showToast(getActivity(), R.string.no_network_connection);
			}else{
				// FileManagerMain picks the upload target and reports back through
				// mUpdateContentHandler.
				mCopyState = CopyState.UPLOAD;
				((FileManagerMain) getActivity())
					.selectDataSourceUpload(mUpdateContentHandler);
			}
			break;

		case R.id.download:
			if (mOptionMenuState == 1) {
				EventID = "multi_files_download_button";
				fiheventid = 1041;
				Statistics.eventStatistics(getActivity(),
						EventID, Statistics.fihPageType[m_iFragmentType],
						fiheventid);
			}
			mCopyState = CopyState.DOWNLOAD;
			selectPath(1, 4);
			break;

		case R.id.delete:
			// Copies the selected ids, so the list handed to the delete path is not affected by
			// the selection update made afterwards in onItemSelectedChange.
			final ArrayList<Long> IDList = new ArrayList<Long>(getSelectedList());
			if (mOptionMenuState == 1) {
				EventID = "multi_files_delete_button";
				fiheventid = 1037;
				Statistics.eventStatistics(getActivity(),
						EventID, Statistics.fihPageType[m_iFragmentType],
						fiheventid);
			}

			// Local deletes check SD card access. With permission, the items are deleted. On the
			// removable-card case from getIsFihPhoneAndCarryKitKat, the user only sees a toast.
			// Otherwise the user is asked to grant card access, with request code 8713. Every
			// non-local type goes to the cloud delete dialog.
			if (StorageType.TYPE_LOCAL == mDataSourceType) {

				if (getActivity() != null) {
					if (FileOperator.getSdCardPermission(getActivity(), SpinnerList.getCurrentSpinnerItem().root)) {
						doDelete(IDList);
					}
					else if (FileOperator.getIsFihPhoneAndCarryKitKat() && SpinnerList.getCurrentSpinnerItem().isRemovable) {
						if (mNoPermissionToast == null) {
							mNoPermissionToast  = Toast.makeText(getActivity(), R.string.fih_file_browser_error_operation_sdcard,
									Toast.LENGTH_LONG);
						}
						
						mNoPermissionToast.show();
					}
					else {
						final DeleteDialog deleteDialog = new DeleteDialog();
						deleteDialog.getSdCardUriDialog(mActivity, this,
								8713);
					}
				}

			} else
				showCloudDeleteDlg(IDList);

			// Refreshes the selection-dependent UI after the delete has started or been refused.
			onItemSelectedChange();				
			
			break;

		case R.id.select_all:
			selectAll();
			break;

		case R.id.add_to_my_favorite:
			SpinnerListItem getCurrentItem;
			// For recent lists the storage is resolved from the first checked holder only, so
			// every checked item is added under that one storage item.
			if (mDataSourceType == StorageType.TYPE_RECENT) {
				CustomFragment.ViewHolder viewHolder = mCheckItemViewHolderList.get(0);
				getCurrentItem = Utils.getCurrentItem(viewHolder.fType,
						viewHolder.fName);
			} else {
				getCurrentItem = SpinnerList.getCurrentSpinnerItem();
			}

			if (getCurrentItem != null) {
				// The checked holders are snapshotted for the background thread, so later changes
				// to mCheckItemViewHolderList do not reach it.
				final ArrayList<CustomFragment.ViewHolder> holderlist = new ArrayList<CustomFragment.ViewHolder>(mCheckItemViewHolderList);
				if (mFileOperator != null) {
					mFileOperator.FavoriteOpeCusAddThread(holderlist,
							getCurrentItem, getActivity(),
							mUpdateContentHandler);
				}
			}
			doCancel();
			break;

		case R.id.remove_from_my_favorite:
			SpinnerListItem curitem = SpinnerList.getCurrentSpinnerItem();
			final ArrayList<CustomFragment.ViewHolder> holderlist = new ArrayList<CustomFragment.ViewHolder>(mCheckItemViewHolderList);
			if (mFileOperator != null) {
				mFileOperator.FavoriteOpeCusRemoveThread(holderlist,
						curitem, getActivity(),
						mUpdateContentHandler);
			}
			doCancel();
			break;
		case R.id.set_wallpaper:

			// Cancels the selection first; the branches below rely on mCurHolder, which was
			// already captured at the top of the method.
			doCancel();
			if (mDataSourceType == StorageType.TYPE_LOCAL) {
				EventID = "file_set_as_button";
				fiheventid = 1046;
				Statistics.eventStatistics(getActivity(),
						EventID, Statistics.fihPageType[m_iFragmentType],
						fiheventid);
				Intent i = new Intent(Intent.ACTION_ATTACH_DATA);

				i.setDataAndType(mCurHolder.uri, "image/*");
				i.putExtra("mimeType", "image/*");
				startActivityForResult(
						Intent.createChooser(i,
								getText(R.string.fih_file_browser_set_image_txt)),
						8725);
			} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
				EventID = "file_set_as_button";
				fiheventid = 1046;
				Statistics.eventStatistics(getActivity(),
						EventID, Statistics.fihPageType[m_iFragmentType],
						fiheventid);
				if (Utils.isNetworkConnected(getActivity())) {
					// Cloud images are described by a FihFile with id, path, size and app id, and
					// createMyChooser builds a dialog around it; this needs a network connection,
					// otherwise a short toast is shown.
					FihFile setwallpaperf = new FihFile();
					setwallpaperf.mID = mCurHolder.fileID;
					setwallpaperf.mPath = mCurHolder.strPath;
					setwallpaperf.mSize = mCurHolder.size;
					setwallpaperf.mAppID = mCurHolder.mAppID;

					Intent mainIntent = new Intent();
					mainIntent.setType(mCurHolder.mimeType);
					mainIntent.setAction(Intent.ACTION_ATTACH_DATA);
					mainIntent.putExtra("mimeType", "image/*");
					chooser_cloud = createMyChooser(SpinnerList.getCurrentSpinnerItem(),
							mainIntent, R.string.fih_file_browser_set_image_txt,
							setwallpaperf);
					chooser_cloud.show();

				} else {
					Toast.makeText(
							getActivity().getApplicationContext(),
							R.string.no_network_connection,
							Toast.LENGTH_SHORT).show();
				}
			} else if (mDataSourceType == StorageType.TYPE_FAVORITE || mDataSourceType == StorageType.TYPE_RECENT) {
				SpinnerListItem spitem;
				// Favorite and recent entries are resolved to their backing storage; the cloud
				// path then uses fID rather than fileID as the file id.
				spitem = Utils.getCurrentItem(mCurHolder.fType,
						mCurHolder.fName);
				if (spitem.type == StorageType.TYPE_LOCAL) {
					Intent i = new Intent(Intent.ACTION_ATTACH_DATA);

					i.setDataAndType(mCurHolder.uri, "image/*");
					i.putExtra("mimeType", "image/*");
					startActivityForResult(
							Intent.createChooser(i,
									getText(R.string.fih_file_browser_set_image_txt)),
							8725);
				} else if (spitem.type == StorageType.TYPE_CLOUD) {
					if (Utils.isNetworkConnected(getActivity())) {
						FihFile setwallpaperf = new FihFile();
						setwallpaperf.mID = mCurHolder.fID;
						setwallpaperf.mPath = mCurHolder.strPath;
						setwallpaperf.mSize = mCurHolder.size;
						setwallpaperf.mAppID = mCurHolder.mAppID;
						Intent mainIntent = new Intent();
						mainIntent.setType(mCurHolder.mimeType);
						mainIntent.setAction(Intent.ACTION_ATTACH_DATA);
						mainIntent.putExtra("mimeType", "image/*");
						chooser_cloud = createMyChooser(spitem, mainIntent,
								R.string.fih_file_browser_set_image_txt,
								setwallpaperf);
						chooser_cloud.show();

					} else {
						Toast.makeText(
								getActivity().getApplicationContext(),
								R.string.no_network_connection,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
		case R.id.shortcut:
			EventID = "file_shortcut_button";
			fiheventid = 1026;
			Statistics.eventStatistics(getActivity(), EventID,
					fihpageid, fiheventid);
			SpinnerListItem getItem;
			// The success toast is shown before the lookups, so it also appears when the backing
			// item cannot be resolved and no shortcut is added.
			ToastUtil.showToast(mActivity, R.string.fih_file_Add_shortcut_success);
			if (mDataSourceType == StorageType.TYPE_FAVORITE) {
				getItem = Utils.getCurrentItem(mCurHolder.fType,
						mCurHolder.fName);
				if (getItem != null) {
					addShortcut(getItem, mContextFile, mCurHolder);
				} else
					Log.d("myfavorite", "myfavorite state exception!");
			} else if (mDataSourceType == StorageType.TYPE_RECENT) {
				getItem = Utils.getCurrentItem(mCurHolder.fType,
						mCurHolder.fName);
				if (getItem != null) {
					addShortcut(getItem, mContextFile, mCurHolder);
				} else
					Log.d("recent", "recent state exception!");
			} else
				addShortcut(SpinnerList.getCurrentSpinnerItem(), mContextFile,
						mCurHolder);
			ScoringMech.finishTask(0, 0x01);
			break;

		case R.id.sharelink:
			// The wait dialog opens for every case, but a link is only requested for cloud items
			// or for favorite and recent entries backed by cloud storage.
			showWaitDialog();
			if (mDataSourceType == StorageType.TYPE_CLOUD)
				doCusShareLink(SpinnerList.getCurrentSpinnerItem(),
						mCurHolder.fileID);
			else if (mDataSourceType == StorageType.TYPE_FAVORITE || mDataSourceType == StorageType.TYPE_RECENT) {
				SpinnerListItem getitem;
				getitem = Utils.getCurrentItem(mCurHolder.fType,
						mCurHolder.fName);
				if (getitem != null && getitem.type == StorageType.TYPE_CLOUD) {
					doCusShareLink(getitem, mCurHolder.fID);
				}
			}
			doCancel();
			break;
		case R.id.compress:
			if (mOptionMenuState == 1) {
				EventID = "multi_files_compress_button";
				fiheventid = 1038;
				Statistics.eventStatistics(getActivity(),
						EventID, fihpageid, fiheventid);
			}
			{
				// Gathers the path of every checked holder; with nothing checked, doZip receives
				// an empty list.
				ArrayList<String> selectedFileList = new ArrayList<String>();
				if (mCheckItemViewHolderList != null
						&& mCheckItemViewHolderList.size() > 0) {
					for (int i = 0; i < mCheckItemViewHolderList.size(); i++) {
						selectedFileList
								.add(mCheckItemViewHolderList.get(i).strPath);
					}
				}
				doZip(selectedFileList);
			}
			break;
		case R.id.rename:
			EventID = "file_rename_button";
			fiheventid = 1030;
			Statistics.eventStatistics(getActivity(), EventID,
					fihpageid, fiheventid);

			// Local renames use the same three-way card-permission rule as delete, with request
			// code 8715. Cloud renames open CreateFolderDialog in rename mode, with the current
			// name and a directory flag.
			SpinnerListItem spitem = SpinnerList.getCurrentSpinnerItem();
			if (spitem.type == StorageType.TYPE_LOCAL) {
				if (getActivity() != null) {
					if (FileOperator.getSdCardPermission(getActivity(), SpinnerList.getCurrentSpinnerItem().root)) {
						doRename(getActivity(), mCurHolder,
								mSkyDriveCommonHandler, spitem);
					}
					else if (FileOperator.getIsFihPhoneAndCarryKitKat() && SpinnerList.getCurrentSpinnerItem().isRemovable) {
						if (mNoPermissionToast == null) {
							mNoPermissionToast  = Toast.makeText(getActivity(), R.string.fih_file_browser_error_operation_sdcard,
									Toast.LENGTH_LONG);
						}
						
						mNoPermissionToast.show();
					}
					else {
						final DeleteDialog deleteDialog = new DeleteDialog();
						deleteDialog.getSdCardUriDialog(mActivity, this,
								8715);
					}
				}
			} else if (spitem.type == StorageType.TYPE_CLOUD) {
				new CreateFolderDialog(
						mActivity, mSkyDriveCommonHandler,
						com.melrolia.netstorage.Constants.NEWFOLDER_RENAME,
						mContextFile.getName(), mContextFile.isDirectory());
			} else if (spitem.type == StorageType.TYPE_FAVORITE || spitem.type == StorageType.TYPE_RECENT) {
				// For favorite and recent lists spitem is replaced by the backing storage item,
				// and the same local or cloud rules then apply to it; a null lookup does nothing.
				spitem = Utils.getCurrentItem(mCurHolder.fType,
						mCurHolder.fName);
				if (spitem != null) {
					if (spitem.type == StorageType.TYPE_LOCAL) {
						if (getActivity() != null) {
							if (FileOperator.getSdCardPermission(getActivity(), spitem.root)) {
								doRename(getActivity(), mCurHolder,
										mSkyDriveCommonHandler, spitem);
							}
							else if (FileOperator.getIsFihPhoneAndCarryKitKat() && spitem.isRemovable) {
								if (mNoPermissionToast == null) {
									mNoPermissionToast  = Toast.makeText(getActivity(), R.string.fih_file_browser_error_operation_sdcard,
											Toast.LENGTH_LONG);
								}
								
								mNoPermissionToast.show();
							}
							else {
								final DeleteDialog deleteDialog = new DeleteDialog();
								deleteDialog.getSdCardUriDialog(mActivity,
										this, 8715);
							}
						}
					} else if (spitem.type == StorageType.TYPE_CLOUD) {
						new CreateFolderDialog(
								mActivity, mSkyDriveCommonHandler,
								com.melrolia.netstorage.Constants.NEWFOLDER_RENAME,
								mContextFile.getName(),
								mContextFile.isDirectory());
					}
				}
			}

			break;
		case R.id.detail:
			EventID = "file_details_button";
			fiheventid = 1034;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			ScoringMech.finishTask(0, 0x01);

			// Local details read the file directly. Cloud details are built from the holder's
			// stored fields as a FolderInfo of File_Type, then wrapped in a FihFile.
			if (mDataSourceType == StorageType.TYPE_LOCAL) {

				mFileOperator.getDetails(mContextFile, mCurHolder.mimeType);

			} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
				FolderInfo itemInfo = new FolderInfo();

				itemInfo.size = mCurHolder.size;
				itemInfo.strLastModifyTime = mCurHolder.strDate;
				itemInfo.strFullPathName = mCurHolder.strPath;
				itemInfo.type = FolderInfo.CloudFileType.File_Type;
				itemInfo.name = mCurHolder.strName;
				itemInfo.mimetype = mCurHolder.mimeType;
				FihFile fihFile = new FihFile(itemInfo);

				mFileOperator.getCloudFileDetail(fihFile);

			} else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
				// When fIsExists is 1 the backing storage decides between the local and cloud
				// detail paths. Otherwise the details come only from the stored holder fields
				// through getFavoriteNoExistsDetail. The favorite keys go into mFavoriteType and
				// mFavoriteName.
				if (mCurHolder.fIsExists == 1) {
					SpinnerListItem favoriteItem = Utils
							.getCurrentItem(mCurHolder.fType,
									mCurHolder.fName);
					if (favoriteItem != null) {
						if (favoriteItem.type == StorageType.TYPE_LOCAL) {
							File file = new File(mCurHolder.strPath);
							mFileOperator.getDetails(file,
									mCurHolder.mimeType);
						} else if (favoriteItem.type == StorageType.TYPE_CLOUD) {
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
				} else {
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
			} else if (mDataSourceType == StorageType.TYPE_RECENT) {
				// Mirrors the favorite branch, but stores the keys in mRecentType and mRecentName
				// and uses getRecentNoExistsDetail for entries whose file no longer exists.
				if (mCurHolder.fIsExists == 1) {
					SpinnerListItem favoriteItem = Utils
							.getCurrentItem(mCurHolder.fType,
									mCurHolder.fName);
					if (favoriteItem != null) {
						if (favoriteItem.type == StorageType.TYPE_LOCAL) {
							File file = new File(mCurHolder.strPath);
							mFileOperator.getDetails(file,
									mCurHolder.mimeType);
						} else if (favoriteItem.type == StorageType.TYPE_CLOUD) {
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
				} else {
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
			// The selection is cleared only after the detail request, because that request reads
			// mCurHolder and mContextFile.
			doCancel();
			break;
		default:
			
			break;
		}	
		return false;
	}

	// The switches below index these arrays by an enum's ordinal, so their case labels are the
	// array entries, not the ordinals.
	private static int[] $SWITCH_TABLE$com$melrolia$cloudagent$CloudAgentResponseType;
	private static int[] $SWITCH_TABLE$com$melrolia$filemanager$data$CopyState;
	// Indexed by a StorageType ordinal through the accessor of the same name in getView, giving
	// the case number that the icon switch tests.
	private static int[] $SWITCH_TABLE$com$melrolia$filemanager$data$StorageType;
	
	// Returns false when the back press is used to leave multi-select or filtered mode, and true
	// when the caller should handle it.
	public boolean onBackPressed() {
		if (getActivity() != null) {
			((FileManagerMain) getActivity()).getPopup().dismiss();
		}
		if (mOptionMenuState == 1) {
			// Leaving multi-select goes back to the filtered state 2 while a filter is active, and
			// to the plain state 0 otherwise.
			if (TextUtils.isEmpty(strWhere)) {
				mOptionMenuState = 0;
			} else {
				mOptionMenuState = 2;
				((FileManagerMain) getActivity()).mIsSelectAll = false;
			}
			
			doCancel();
			((CustomAdapter) mCustView.getAdapter())
					.setOptionMenuState(mOptionMenuState);
			
			// Ends statistics for the selection page and starts them for the list page again.
			Statistics.pageEnd(getActivity(), "file_select_view", 138);
			Statistics.pageStatistics(getActivity(), "file_list_photo_view", (short) 132);
			return false;
		} else if (mOptionMenuState == 2) {
			((FileManagerMain) getActivity()).mIsSelectAll = false;
			mOptionMenuState = 0;
			// The filter is cleared before resetLoader so the reload runs without it.
			strWhere = "";
			changeMenuState();
			resetLoader();
			getActivity().invalidateOptionsMenu();
			mAdapter.notifyDataSetChanged();
			// Restores the normal top bar: the select-text layout is hidden and the back button
			// and title are shown.
			getActivity().findViewById(R.id.select_text_layout).setVisibility(View.GONE);
			getActivity().findViewById(R.id.select_text).setVisibility(View.VISIBLE);
			getActivity().findViewById(R.id.topbar_back_button).setVisibility(View.VISIBLE);
			getActivity().findViewById(R.id.topbar_title_layout).setVisibility(View.VISIBLE);
			return false;
		}
		return true;
	}
	
	// Compares the request with the stored value, not the field. Nothing happens when they are
	// equal. Example: stored 2, request 0 saves 0, sets strOrder to the display-name column plus "
	// ASC" and reloads.
	private void setSortType(int iSortType)
	{
		m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey, 2);
		
		if( m_iSortType != iSortType )
		{
			m_iSortType  = iSortType;
			SharedPreferences.Editor editor = mSharedPFS.edit();
			editor.putInt(m_strSortPrefsKey, m_iSortType);
			// commit writes synchronously, so the new value is stored before the reload starts.
			editor.commit();
			
			switch(m_iSortType)
			{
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
			// Unknown sort types fall back to modify date, descending, the same as case 2.
			default:
				strOrder = m_strQuery_MODIFY_DATE + " DESC";
				break;
			}
			resetLoader();
		}
	}
	@Override
	protected void switchViewMode(MenuItem item) {
		// The superclass switches the view mode. Then the same adapter and listeners are set again
		// on mCustView and the list is redrawn.
		super.switchViewMode(item);
		mCustView.setAdapter(mAdapter);
		mCustView.setOnItemClickListener(mOnItemClickListener);
		mCustView.setOnItemLongClickListener(onItemLongClickListener);
		mCustView.setOnScrollListener(onScrollListener);
		mAdapter.notifyDataSetChanged();
	}

	// Passes the selected IDs, the operator, the update handler and this fragment's type to a new
	// DeleteDialog.
	private void doDelete(List<Long> IDs) {
		DeleteDialog deleteDialog = new DeleteDialog();
		deleteDialog.addCustomDeleteDialog(mActivity, this, IDs,
				mFileOperator, mUpdateContentHandler, m_iFragmentType);
	}

	@Override
	public void onCustomPageSelected() {
		super.onCustomPageSelected();
		// Every time this page is selected, the query runs again.
		startQuery();
	}

	// Only for local storage, builds a clause that limits _data to paths under the current spinner
	// item's root. Example: root "/storage/x" gives "_data LIKE '/storage/x/%'". When strWhere is
	// non-empty, the clause gets an " AND " prefix so it can be appended to it.
	private void setStorageSource() {
		mCurSpinnerListItem = SpinnerList.getCurrentSpinnerItem();
		if (mDataSourceType == StorageType.TYPE_LOCAL) {
			String strRootPath = null;
			if (mCurSpinnerListItem == null
					|| mCurSpinnerListItem.root == null) {
				strRootPath = SpinnerList
						.getCurrentSpinnerItem().root;
			} else {
				strRootPath = mCurSpinnerListItem.root;
			}

			if (strWhere != null && !strWhere.isEmpty()) {
				strStorageSrc = " AND "
						+ "_data"
						+ " LIKE '"
						+ strRootPath + File.separator + "%" + "'";
			} else {
				strStorageSrc = "_data"
						+ " LIKE '"
						+ strRootPath + File.separator + "%" + "'";
			}
		}
	}
	// The holder is wrapped in a one-element list because RecentDBUtil works on lists. Each branch
	// adds the file to the recent list before opening it.
	private void viewItem(final ViewHolder holder) {
        ArrayList<ViewHolder> mViewHolderList=new ArrayList<ViewHolder>();
        mViewHolderList.add(holder);
		if (mDataSourceType == StorageType.TYPE_LOCAL) {
			ArrayList<FihFile> fihfilelist = RecentDBUtil.getFihfileCus(getActivity(), SpinnerList.getCurrentSpinnerItem(),mViewHolderList);
			RecentDBUtil.Recent.addToRecentMenu(getActivity(), SpinnerList.getCurrentSpinnerItem(), fihfilelist);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Local items open through an ACTION_VIEW intent with the lower-cased MIME type.
			intent.setDataAndType(holder.uri, holder.mimeType.toLowerCase());
			startActivity(intent);
		} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
			ArrayList<FihFile> fihfilelist = RecentDBUtil.getFihfileCus(getActivity(), SpinnerList.getCurrentSpinnerItem(),mViewHolderList);
			RecentDBUtil.Recent.addToRecentMenu(getActivity(), SpinnerList.getCurrentSpinnerItem(), fihfilelist);
			FihFile fihFile = new FihFile();

			// Cloud items use holder.fileID, while the favorite and recent branches below use
			// holder.fID.
			fihFile.mID = holder.fileID;
			fihFile.mPath = holder.strPath;
			fihFile.mSize = holder.size;
			fihFile.mAppID = holder.mAppID;
			((FileManagerMain) getActivity()).openCloudFile2(fihFile);
		}
		else if ((mDataSourceType == StorageType.TYPE_FAVORITE)) {
			// When fIsExists is not 1, a favorite is offered for removal instead of being opened.
			// The owning storage item is found from fType and fName, and a null result throws.
			if (holder.fIsExists == 1) {
				SpinnerListItem getCurrentItem = Utils.getCurrentItem(holder.fType,	holder.fName);
				if (getCurrentItem != null) {
					ArrayList<FihFile> fihfilelist = RecentDBUtil.getFihfileCus(getActivity(), getCurrentItem,mViewHolderList);
					RecentDBUtil.Recent.addToRecentMenu(getActivity(), getCurrentItem, fihfilelist);
					if (getCurrentItem.type == StorageType.TYPE_LOCAL) {
						File file = new File(holder.strPath);
						// Only logs whether the file exists. It does not stop the open.
						android.util.Log.d("ming", "file:" + file.exists());
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(holder.uri,holder.mimeType.toLowerCase());
						startActivity(intent);
					} else if (getCurrentItem.type == StorageType.TYPE_CLOUD) {
						FihFile fihFile = new FihFile();

						fihFile.mID = holder.fID;
						fihFile.mPath = holder.strPath;
						fihFile.mSize = holder.size;
						fihFile.mAppID = holder.mAppID;
						((FileManagerMain) getActivity()).openCloudFile2(fihFile);
					}
				} else {
					throw new IllegalArgumentException("Favorite: get item is null!");
				}
			} else {
				showRemoveFavoriteDialog(mUpdateContentHandler, holder);
			}
		}
		else if(mDataSourceType == StorageType.TYPE_RECENT){
			// A missing recent item shows a "not exists" toast, and a storage item that cannot be
			// resolved throws.
			if (holder.fIsExists == 1) {
			SpinnerListItem getCurrentItem = Utils.getCurrentItem(holder.fType,	holder.fName);
			if (getCurrentItem != null) {
					ArrayList<FihFile> fihfilelist = RecentDBUtil.getFihfileCus(getActivity(), getCurrentItem,mViewHolderList);
					RecentDBUtil.Recent.addToRecentMenu(getActivity(), getCurrentItem, fihfilelist);
					if (getCurrentItem.type == StorageType.TYPE_LOCAL) { 
						// Recent local files open through mFileOperator.openFile, not a direct
						// intent.
						mFileOperator.openFile(new File(holder.strPath),0, holder.mimeType);
					} else if (getCurrentItem.type == StorageType.TYPE_CLOUD) {
						FihFile fihFile = new FihFile();
						fihFile.mID = holder.fID;
						fihFile.mPath = holder.strPath;
						fihFile.mSize = holder.size;
						fihFile.mAppID = holder.mAppID;
						((FileManagerMain) getActivity()).openCloudFile2(fihFile);
					}
				} else {
					throw new IllegalArgumentException("recent: get item is null!");
				}
			} else {
				Toast.makeText(getActivity(), R.string.fih_file_browser_error_file_not_exists_txt, Toast.LENGTH_SHORT).show();
			}
		}

	}

	// Leaves multi-select and clears the selection. A null strWhere fails the null check and goes
	// to state 2, and only an empty string returns to state 0.
	private void clearOptionStatus() {
		bMultiSelectMode = false;
		clearSelectedList();
		if ((strWhere != null && TextUtils.isEmpty(strWhere))) {
			mOptionMenuState = 0;
			Statistics.pageEnd(getActivity(), "file_select_view", 138);
			Statistics.pageStatistics(getActivity(), "file_list_photo_view", (short) 132);
		} else {
			mOptionMenuState = 2;
		}
	}

	private void showSignoutAlertDlg() {
		// The dialog is given mUpdateContentHandler and the code 8192.
		CommonAlertDlg.createMyAlertDlg(
				getActivity(),
				getString(R.string.sign_out),
				getString(R.string.cloudengine_confirm_sign_out_txt),
				mUpdateContentHandler, 8192);
	}

	// Puts bmp on the visible row whose holder path equals path. It does nothing when an argument
	// is null, when there is no view, when m_iMyViewState is not 0, or when the visible range
	// falls outside the item count.
	public void updateCloudThumbnail(String path, Bitmap bmp) {
		if (path == null || bmp == null) {
			return;
		}
		AbsListView absCustView = getMyView();
		if (absCustView == null) {
			return;
		}
		if (m_iMyViewState != 0) {
			return;
		}
		int iFirst = absCustView.getFirstVisiblePosition();
		int iLast = absCustView.getLastVisiblePosition();
		if (iFirst < 0 || iLast < 0 || iFirst >= absCustView.getCount()
				|| iLast >= absCustView.getCount()) {
			return;
		}

		int iMin = iFirst < iLast ? iFirst : iLast;
		int iMax = iFirst < iLast ? iLast : iFirst;
		
		View child = null;
		// i runs from iMax down to iMin, so child index iMax - i runs from 0 upward. Example:
		// first 10 and last 14 check children 0 to 4 in order. The loop stops at the first match.
		for (int i = iMax; i >= iMin; i--) {
			child = absCustView.getChildAt(iMax-i);
			ViewHolder holder = (ViewHolder) child.getTag();
			// Rows without a tag or path are skipped.
			if (holder == null || holder.strPath == null) {
				continue;
			}
			if (holder.strPath.equals(path)) {
				holder.image.setImageBitmap(bmp);
				break;
			}
		}
	}
	
	@Override
	public void doCancel() {
		super.doCancel();
		// Redraws so the rows drop their selection state after the superclass cancel.
		mAdapter.notifyDataSetChanged();
	}
	// Like doCancel, but also clears the filter and reloads before redrawing.
	public void doCancel2() {
		strWhere = "";
		super.doCancel();
		resetLoader();
		mAdapter.notifyDataSetChanged();
	}

	public void handleCloudAgentResponese(CloudAgentResponseType resType,
			int iStatus) {
		Log.d("florence", "CustomFragment handleCloudAgentResponese iStatus="
				+ iStatus);
		// Turns each response type into one or more handler message codes. Local sources skip the
		// list-refresh messages.
		switch ($SWITCH_TABLE$com$melrolia$cloudagent$CloudAgentResponseType()[resType.ordinal()]) {
		case 2:
			if (mDataSourceType != StorageType.TYPE_LOCAL) {
				mUpdateContentHandler
						.sendEmptyMessage(4102);
			}
			break;

		case 7: {
			mSkyDriveCommonHandler
					.sendEmptyMessage(261);
			mSkyDriveCommonHandler
					.sendEmptyMessage(8706);
			// Integer.parseInt throws NumberFormatException if the id found for "/0/" is not
			// numeric, and nothing here catches it.
			final int idRefreshPath = Integer.parseInt(CloudAgentUtils
					.getIdFromPath("/" + "0" + File.separator));
			// The activity is captured before the Runnable, so the background code does not call
			// getActivity later.
			final FileManagerMain fileManager = (FileManagerMain) getActivity();
			if (mDataSourceType == StorageType.TYPE_CLOUD) {
				// register the callback and refresh the cloud file list off the UI thread
				Runnable listFileRunnable = new Runnable() {
					@Override
					public void run() {
						try {
							// Registers the callback, then asks for a listing of idRefreshPath for
							// the current appid. Each call uses a new proxy, and a RemoteException
							// is only printed.
							new CloudServiceProxy(fileManager.getApplicationContext()).registerCallback(SpinnerList.getCurrentSpinnerItem().appid, ((FileManagerApp) fileManager.getApplication()).getCloudAgent2().mCloudCallback);
							new CloudServiceProxy(fileManager.getApplicationContext()).reqListFile(SpinnerList.getCurrentSpinnerItem().appid, idRefreshPath, false);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				};
				fileManager.executeCloudOP(listFileRunnable);
			}
			break;
		}

		case 8:
			mUpdateContentHandler.sendEmptyMessage(4097);
			break;

		case 17:
			((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
			// A status of 0 sends two messages, 8708 then 4102. Any other status sends only 8707.
			if (iStatus == 0) {
				mUpdateContentHandler
						.sendEmptyMessage(8708);
				mUpdateContentHandler
						.sendEmptyMessage(4102);
			} else {
				mUpdateContentHandler
						.sendEmptyMessage(8707);
			}
			break;

		case 18:
			if (((FileManagerApp) mActivity.getApplicationContext()).DEBUG) {
				Log.d("gengqiang", "handleCloudAgentResponese NEW_RES_TYPE_LISTFILES");
			}
			if (mDataSourceType != StorageType.TYPE_LOCAL) {
				mUpdateContentHandler
						.sendEmptyMessage(4102);
			}
			break;

		default:
			break;
		}
	}

	
	// On a new thread, turns the selected IDs into paths and asks for an upload into the numeric
	// folder toPath. 8709 is sent only after the request succeeds, while 7 is sent at the end
	// either way. A toPath that is not a number skips the upload but still sends 7.
	private void doCloudPaste(final String appid, final List<Long> selectedfilelist, final String toPath){
		new Thread() {
			@Override
			public void run() {
				try {
					ArrayList<String> fileListArray = DeleteDialog
							.getFilePathArrayFromID(getActivity(),
									selectedfilelist, m_iFragmentType);
					// Copies the list into the String[] that reqUploadMultiFiles needs.
					String[] fileLists = new String[fileListArray.size()];
					for (int i = 0; i < fileListArray.size(); i++) {
						fileLists[i] = fileListArray.get(i);
					}
					new CloudServiceProxy(getActivity().getApplicationContext()).reqUploadMultiFiles(appid, fileLists, Long.parseLong(toPath), true);
					mUpdateContentHandler.sendEmptyMessage(8709);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				mUpdateContentHandler.sendEmptyMessage(7);
			}
		}.start();
	}
	
	private void doNewPaste(Intent result, SpinnerListItem fromSpinnerItem, SpinnerListItem toSpinnerItem, List<Long> selectedFileList) {
		String toPath;
		// Case 2 copies, case 3 moves, case 4 uploads and case 5 downloads. Any other state shows
		// an illegal-operation toast.
		switch ($SWITCH_TABLE$com$melrolia$filemanager$data$CopyState()[mCopyState.ordinal()]) {
			case 2:
				// Other combinations of source and target types do nothing here.
				if (fromSpinnerItem.type == StorageType.TYPE_LOCAL && toSpinnerItem.type == StorageType.TYPE_LOCAL) {
					Uri uri = result.getParcelableExtra("DOWNLOAD_PATH");
					// With DOCUMENTFILE permission, the target is a DocumentFile tree built from
					// the URI. With FILE permission, it is the URI's plain path.
					if (Constants.mSdCardPermission == Constants.SdCardPermissionType.DOCUMENTFILE) {
						DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
						toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
						doLocalPaste(toPath, pickedDir, false, false, selectedFileList, mUpdateContentHandler);
					} else if (Constants.mSdCardPermission == Constants.SdCardPermissionType.FILE) {
						toPath = uri.getPath();
						doLocalPaste(toPath, false, selectedFileList, mUpdateContentHandler);
					}
				} else if (fromSpinnerItem.type == StorageType.TYPE_LOCAL && toSpinnerItem.type == StorageType.TYPE_CLOUD) {
					// The cloud target is a folder id read as a long. When the extra is missing,
					// it is 0.
					toPath = String.valueOf(result.getLongExtra("FETCH_FOLDER_FETCH_PATH_KEY2", 0L));
					doCloudPaste(toSpinnerItem.appid, selectedFileList, toPath);
				}
				break;
			case 3:
				// Every inner branch returns, so control never falls through into case 4, and the
				// final doCancel is skipped.
				switch ($SWITCH_TABLE$com$melrolia$filemanager$data$StorageType()[fromSpinnerItem.type.ordinal()]) {
					case 1: {
						Uri uri = result.getParcelableExtra("DOWNLOAD_PATH");
						if (uri != null) {
							if(Constants.mSdCardPermission == Constants.SdCardPermissionType.DOCUMENTFILE)
							{
								if(getActivity() != null)
								{
									toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
									DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(),uri);
									boolean isNeedDelSdCardFile = FileOperator.getIsNeedSdCardUri(fromSpinnerItem);
									// When moving, the flag from getIsNeedSdCardUri says whether
									// source files on the SD card also need deleting.
									doLocalPaste(toPath, pickedDir, isNeedDelSdCardFile, true, selectedFileList, mUpdateContentHandler);
								}
							}
							else if (Constants.mSdCardPermission == Constants.SdCardPermissionType.FILE) {
								toPath = uri.getPath();
								doLocalPaste(toPath, true, selectedFileList, mUpdateContentHandler);
							}
						} else {
							Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
						}
						clearOptionStatus();
						doCancel();
						return;
					}
					case 2:
						// String.valueOf of a long is never empty, so the move always runs, with
						// id 0 if the extra is missing.
						toPath = String.valueOf(result.getLongExtra("FETCH_FOLDER_FETCH_PATH_KEY2", 0L));
						Log.d("florence", "CustomFragment move toPath="+toPath);
						if(!TextUtils.isEmpty(toPath)){
							doMoveAsync2(toPath, fromSpinnerItem, selectedFileList);
							doCancel();
							return;
						}
						doCancel();
						doCancel();
						return;
					default:
						doCancel();
						doCancel();
						return;
				}
			case 4: {
				Uri uri = result.getParcelableExtra("DOWNLOAD_PATH");
				if(uri == null )
				{
					Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
					break;
				}
				// Removes a known content-URI prefix plus one separator character to get the
				// folder part. Example: "<prefix>/123" becomes "123". When no prefix matches, the
				// picked path extra is used, and an empty one cancels.
				String todir = uri.toString();
				String appid = result.getStringExtra("FETCH_FOLDER_APPID_KEY");
				if(!TextUtils.isEmpty(todir))
				{
					String tempUri = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI.toString();
					if (todir.startsWith(tempUri)) {
						todir = todir.substring(tempUri.length()+1);
					} else {
						tempUri = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI.toString();
						if (todir.startsWith(tempUri)) {
							todir = todir.substring(tempUri.length()+1);
						} else {
							tempUri = CloudStoreInfo.AccountContextInfoColumns.CLOUD_CONTENT_URI.toString();
							if(todir.startsWith(tempUri))
							{
								todir = todir.substring(tempUri.length()+1);
							}
							else
							{
								todir = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
								if(TextUtils.isEmpty(todir))
								{
									doCancel();						
									break;
								}
							}
						}
					}
					doUploadAsync(appid, todir, selectedFileList);
				}else
				{
					doCancel();				
				}
				break;
			}
			// Downloads to the picked URI's path. For favorite or recent sources, the matching
			// spinner item is then set again.
			case 5: {
				Uri uri = result.getParcelableExtra("DOWNLOAD_PATH");
				toPath = uri.getPath();
				doDownloadAsync(toPath, fromSpinnerItem, selectedFileList);
				
				if (mDataSourceType == StorageType.TYPE_FAVORITE) {
					Utils.setSpinnerFavoriteItem();
				} else if (mDataSourceType == StorageType.TYPE_RECENT) {
					Utils.setSpinnerRecentItem();
				}
				doCancel();
				break;
			}
			default:
				ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
				doCancel();
				break;
		}
		// Runs after every break, so most paths call doCancel more than once, each time also
		// redrawing the list.
		doCancel();
	}

    // Unboxes the ids into a long[] because reqDownloadMultiFiles takes a primitive array, then
    // asks for the download from the current spinner item's appid into toPath. Message 4104 is
    // posted whether or not a RemoteException was caught, so the handler runs on both outcomes.
    // Needs getActivity() to still be a FileManagerMain when the worker thread runs. An empty list
    // still sends a zero-length array.
    private void doDownloadAsync(String toPath,final SpinnerListItem fromSpinnerItem, final List<Long> selectedFileList) {
		((FileManagerMain) getActivity()).showLoaderWaitDlg();
		new Thread() {
			public void run() {
				// convert List<Long> to long[]
				long[] transformedList = new long[selectedFileList.size()];
				for (int i = 0; i < selectedFileList.size(); i++) {
					transformedList[i] = selectedFileList.get(i);
				}

				try {
					Log.e("devtrace", "doDownloadAsync appid=" + fromSpinnerItem.appid);
					(new CloudServiceProxy(getActivity()
							.getApplicationContext())).reqDownloadMultiFiles(fromSpinnerItem.appid, transformedList, toPath, true);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// Posted after the try block, so it also follows a caught RemoteException.
				mUpdateContentHandler.sendEmptyMessage(4104);
			}

		}.start();
	}

	// Turns the ids into file paths with DeleteDialog.getFilePathArrayFromID for m_iFragmentType,
	// then uploads them into the cloud folder whose id is toPath parsed as a long, e.g. "12345"
	// becomes 12345L. A non-numeric toPath throws NumberFormatException before the request; it is
	// caught, so nothing is uploaded, but 4105 is still posted.
	private void doUploadAsync(String appid, String toPath, final List<Long> selectedFileList) {
		((FileManagerMain) getActivity()).showLoaderWaitDlg();
		new Thread() {
			@Override
			public void run() {
				try {
					// Get FilePathArray from selectedFileList
				    ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(
				            getActivity(),
				            selectedFileList,m_iFragmentType);
				    
					// reqUploadMultiFiles takes a String[], so the list is copied into an array.
					String[] fileLists = new String[fileListArray.size()];
					for (int i = 0; i < fileListArray.size(); i++) {
						fileLists[i] = fileListArray.get(i);
					}
					(new CloudServiceProxy(getActivity()
							.getApplicationContext())).reqUploadMultiFiles(appid, fileLists, Long.parseLong(toPath), true);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				mUpdateContentHandler.sendEmptyMessage(4105);
			}
		}.start();
	}

	// Moves the cloud files, under the current spinner item's appid, into the folder whose id is
	// toPath parsed as a long. Only RemoteException is caught; in that case this thread dismisses
	// the wait dialog itself after posting 8718. On success, dismissing is left to whoever handles
	// the message.
	private void doMoveAsync2(String toPath, final SpinnerListItem fromSpinnerItem, final List<Long> selectedFileList) {
		((FileManagerMain) getActivity()).showLoaderWaitDlg();
		new Thread() {
			@Override
			public void run() {
				boolean isNeedDismiss = false;
				long[] fileListsId = new long[selectedFileList.size()];
				for (int i = 0; i < selectedFileList.size(); i++) {
					fileListsId[i] = selectedFileList.get(i);
				}

				try {
					(new CloudServiceProxy(getActivity().getApplicationContext()))
							.reqMoveFile(fromSpinnerItem.appid, fileListsId, Long.parseLong(toPath));
				} catch (RemoteException e) {
					isNeedDismiss = true;
				}
				mUpdateContentHandler.sendEmptyMessage(8718);
				if (isNeedDismiss) {
					((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
				}

			}
		}.start();
	}

	// Starts QueryViewHolderListRunnable only when no thread is stored in
	// QueryViewHolderListThread, so calling again while the field is set opens the wait dialog but
	// starts no second query. This method never clears the field.
	private void selectAll() {
		showWaitDialog();
		if (QueryViewHolderListThread == null) {
			QueryViewHolderListThread = new Thread(QueryViewHolderListRunnable);
			QueryViewHolderListThread.start();
		}
	}

    /**
     ** Query ViewHolder list from db.
     **/
    protected void SelectAllViewHolderList(List<Long> mCheckedItems)
    {
        if(mCheckedItems != null && mCheckedItems.size()>0){
        	mCheckItemViewHolderList.clear();
	        for(int i = 0;i < mCheckedItems.size();i++)
	        {
	            CustomFragment.ViewHolder holder = new CustomFragment.ViewHolder();
	            holder.type = mDataSourceType;
	            holder.mAppID = SpinnerList.getCurrentSpinnerItem().appid;
	            holder.fileID = mCheckedItems.get(i);
	            
	            Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(mCheckedItems.get(i)));
	            
	            // getHolderFromUri returns the holder that is stored, replacing the local one.
	            holder = getHolderFromUri(holder, currentUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
	            
	            mCheckItemViewHolderList.add(holder);
	        }
        }
    }
  
    @Override
	public void doSelectAll(){
        super.doSelectAll();
    }
	
	// Builds the menu in two passes. The first pass inflates a resource chosen by
	// mOptionMenuState, and only while external storage is mounted. The second pass lets
	// MenuHelper adjust items for mDataSourceType. In state 1, no checked items gives
	// select_mode_nothing and any checked item gives selection_option_menu. If mCheckedItems is
	// null, nothing is inflated, but MenuHelper still runs.
	public void initPopupMenu(android.widget.PopupMenu popup)
	{
		popup.getMenu().clear();
		Menu menu = popup.getMenu();

		// When storage is not mounted, the menu stays empty from the clear above, and the
		// MenuHelper pass below still runs on it.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			if (mOptionMenuState == 0)
				popup.getMenuInflater().inflate(R.menu.fragment_option_menu, menu);
			else if (1 == mOptionMenuState) {				
				if (mCheckedItems != null) {
					if (0 == mCheckedItems.size()) {
						popup.getMenuInflater().inflate(R.menu.select_mode_nothing, menu);
					} else if (0 == mCheckedItems.size() && true == mIsSelectAll) {
						popup.getMenuInflater().inflate(R.menu.select_mode_nothing, menu);
					} else {
						popup.getMenuInflater().inflate(R.menu.selection_option_menu, menu);
					}
				}

			} else if (2 == mOptionMenuState) {
				popup.getMenu().clear();	
			}
		}
		
		MyLog.d("PhotoFragment", "myPrepareOptionsMenu");
		
		// Second pass: MenuHelper sets the items for each source type, with separate
		// photo-specific helpers in selection mode.
		if (mOptionMenuState == 0) {
			if (mDataSourceType == StorageType.TYPE_LOCAL) {
				MenuHelper.NoSelectMode_Local_Others(getActivity(), menu);
			} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
				MenuHelper.NoSelectMode_Cloud_Others(getActivity(), menu);
			} else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
				MenuHelper.NoSelectMode_MyFavorite_All(getActivity(), menu);
			} else if (mDataSourceType == StorageType.TYPE_RECENT) {
				MenuHelper.NoSelectMode_Recent(getActivity(), menu);
			}
		} else if (mOptionMenuState == 1) {
			// Select mode
			if (mDataSourceType == StorageType.TYPE_LOCAL) {
				MenuHelper.SelectMode_Local_Photo(getActivity(), menu, mIsSelectAll, mCheckedItems,
						mCheckItemViewHolderList);
			} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
				MenuHelper.SelectMode_Cloud_Photo(getActivity(), menu, mIsSelectAll, mCheckedItems,
						mCheckItemViewHolderList);
			} else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
				MenuHelper.SelectMode_MyFavorite_Photo(getActivity(), menu, mIsSelectAll, mCheckedItems,
						mCheckItemViewHolderList);
			} else if (mDataSourceType == StorageType.TYPE_RECENT) {
				MenuHelper.SelectMode_Recent_Photo(getActivity(), menu, mIsSelectAll, mCheckedItems,
						mCheckItemViewHolderList);
			}
		}
	}

    // The adapter, click, long-click and scroll listeners are attached again after the super call,
    // so whatever mCustView refers to at that point is fully bound and refreshed.
    @Override
	public void switchViewModeForMenu(ImageView viewmodeimage) {
		super.switchViewModeForMenu(viewmodeimage);
		mCustView.setAdapter(mAdapter);
		mCustView.setOnItemClickListener(mOnItemClickListener);
		mCustView.setOnItemLongClickListener(onItemLongClickListener);
		mCustView.setOnScrollListener(onScrollListener);
		mAdapter.notifyDataSetChanged();
		}
	
    // A statistics event is logged only in selection mode. Favorite and recent lists first call
    // their spinner-setting helper. The COPY state is then recorded, and the target folder is
    // picked through selectPath(1, 1).
    public void copyFile(){
		if (mOptionMenuState == 1) {
			EventID = "multi_files_copy_button";
			fiheventid = 1035;
			Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
		}
		if (mDataSourceType == StorageType.TYPE_FAVORITE) {
			setCusSpinnerCurFileItem();
		} else if (mDataSourceType == StorageType.TYPE_RECENT) {
			setCusSpinnerCurRecentFileItem();
		}

		mCopyState = CopyState.COPY;
		selectPath(1, 1); 
    }
    
    // Recent lists take their ids from getRecentIDList after setting the spinner item; other
    // sources use getSelectedList. Local storage deletes at once when FileOperator grants
    // permission for the root. On a FIH KitKat phone with removable storage it shows a Toast
    // instead. Otherwise it opens the SD card access dialog with code 8713. Cloud sources go to
    // showCloudDeleteDlg.
    public void deleteFile(){
    	if (mOptionMenuState == 1) {
			EventID = "multi_files_delete_button";
			fiheventid = 1037;
			Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
		}
		ArrayList<Long> IDList = new ArrayList<Long>();
		if (mDataSourceType == StorageType.TYPE_RECENT) {
			setCusSpinnerCurRecentFileItem();
			IDList.addAll(getRecentIDList());
		} else {
			IDList.addAll(getSelectedList());
		}
		
		if (StorageType.TYPE_LOCAL == SpinnerList.getCurrentSpinnerItemType()) {
			// With no activity, nothing is deleted, but onItemSelectedChange below still runs.
			if (getActivity() != null) {
				if (FileOperator.getSdCardPermission(getActivity(),SpinnerList.getCurrentSpinnerItem().root)) {
					doDelete(IDList);
				} else if (FileOperator.getIsFihPhoneAndCarryKitKat() && SpinnerList.getCurrentSpinnerItem().isRemovable) {
					if (null == mNoPermissionToast) {
                        mNoPermissionToast = Toast.makeText(getActivity(), R.string.fih_file_browser_error_operation_sdcard, Toast.LENGTH_LONG);
                        }
                    mNoPermissionToast.show();
				} else {
					DeleteDialog deleteDialog = new DeleteDialog();
					deleteDialog.getSdCardUriDialog(mActivity, this, 8713);
				}
			}
		} else {
			showCloudDeleteDlg(IDList);
		}
		onItemSelectedChange();
    }
    
    // Logs the event, then opens the cloud account list through an implicit action intent.
    public void cloudAccountMenuOnClick(){
        EventID = "cloud_storage_account_button";
        fiheventid = 1011;
        Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
        Intent accountlist = new Intent("com.melrolia.cloudagent2.ACCOUNT_LIST");
        startActivity(accountlist);
    }
        
    // The state is reset to 0 and the filter cleared before changeMenuState and
    // invalidateOptionsMenu, so the menu rebuilt afterwards is the normal one over the unfiltered
    // query.
    public void searchBack(){
    	mOptionMenuState = 0;
    	strWhere = "";
    	resetLoader();
    	changeMenuState();
    	getActivity().invalidateOptionsMenu();
    	mAdapter.notifyDataSetChanged();
    }
    
    // Same flow as copyFile, but records DOWNLOAD and calls selectPath(1, 4).
    public void downloadFile(){
		if (mOptionMenuState == 1) {
			EventID = "multi_files_download_button";
			fiheventid = 1041;
			Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
		}
		if (mDataSourceType == StorageType.TYPE_FAVORITE) {
			setCusSpinnerCurFileItem();
		} else if (mDataSourceType == StorageType.TYPE_RECENT) {
			setCusSpinnerCurRecentFileItem();
		}
		mCopyState = CopyState.DOWNLOAD;
		selectPath(1, 4);
	}

    // Opens a compress dialog where a password is optional. On API 21 and above it uses a
    // ContextThemeWrapper with InLifeTheme; older versions use the action bar's themed context.
    public void doZip(ArrayList<String> files) {
		View view;
		Context ctx;
		final ArrayList<String> zipfiles = files;
		if (CDAUtils.getAndroidSDKVerdion() >= 21) {
			ctx = new ContextThemeWrapper(getActivity(), R.style.InLifeTheme);
		} else {
			ctx = getActivity().getActionBar().getThemedContext();
			ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
		}

		view = android.view.View.inflate(ctx, R.layout.zip_dialog, null);

		final CheckBox check_btn = (CheckBox) view.findViewById(R.id.compass_btn);
		final EditText pw = (EditText) view.findViewById(R.id.compass_pw);
		final EditText pw_again = (EditText) view.findViewById(R.id.compass_pw_again);
		final CheckBox show_pw = (CheckBox) view.findViewById(R.id.compass_show_pw);

		// Both password fields stay hidden until the encrypt checkbox is ticked.
		pw.setVisibility(View.GONE);
		pw_again.setVisibility(View.GONE);

		pw.setTypeface(Typeface.DEFAULT);
		pw.setTransformationMethod(new PasswordTransformationMethod());
		pw_again.setTypeface(Typeface.DEFAULT);
		pw_again.setTransformationMethod(new PasswordTransformationMethod());

		final Dialog zip_pw = new AlertDialog.Builder(ctx).setTitle(R.string.fih_file_browser_compress_title)
				.setView(view)
				.setPositiveButton(R.string.fih_file_browser_compressbtn_txt,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								InputMethodManager inputMethodManager = (InputMethodManager) mActivity
										.getApplicationContext().getSystemService(
												Context.INPUT_METHOD_SERVICE);
								inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(), 0);

								// Both values stay null when the checkbox is unticked, and that
								// null password is what zip receives.
								String password = null, passwordagain = null;

								if (check_btn.isChecked()) {
									password = pw.getText().toString();
									passwordagain = pw_again.getText().toString();
								}

								// When the two entries differ, a Toast is shown and show(dialog)
								// is called instead of dismiss, so the user can correct them.
								if (password != null) {
									if (password == null || !password.equals(passwordagain)) {
										ToastUtil.showToast(mActivity,
												R.string.compress_pw_errorlog);
										show(dialog);
									} else {
										mFileOperator.zip(zipfiles, password, mUpdateContentHandler);
										dismiss(dialog);
									}
								} else {
									mFileOperator.zip(zipfiles, password, mUpdateContentHandler);
									dismiss(dialog);
								}
							}
						}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismiss(dialog);
					}
				}).create();

		// Back is sent to the dismiss helper and reported as handled, so the default cancel does
		// not run.
		zip_pw.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismiss(dialog);
					return true;
				} else {
					return false;
				}
			}
		});
		zip_pw.setCanceledOnTouchOutside(false);
		zip_pw.show();

		// Ticking hides the checkbox and reveals both fields, the show-password box and the
		// keyboard. The positive button stays disabled while the first field is empty.
		check_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				InputMethodManager inputMethodManager = (InputMethodManager) mActivity
						.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (check_btn.isChecked()) {
					MyLog.d("PhotoFragment", "Password dialog is visible.");
					check_btn.setVisibility(View.GONE);
					pw.setVisibility(View.VISIBLE);
					pw.requestFocus();
					show_pw.setVisibility(View.VISIBLE);
					inputMethodManager.showSoftInput(pw, 0);
					if (pw.getText().length() == 0) {
						((AlertDialog) zip_pw).getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
					} else {
						((AlertDialog) zip_pw).getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
					}
					pw_again.setVisibility(View.VISIBLE);
				} else {
					pw.setVisibility(View.GONE);
					pw_again.setVisibility(View.GONE);
					MyLog.d("PhotoFragment", "Password dialog is gone.");
					inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(), 0);
					((AlertDialog) zip_pw).getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
				}
			}
		});

		// Keeps the positive button enabled only when both fields are non-blank. Text made only of
		// spaces loses its first character, e.g. " " becomes "", which fires this watcher again
		// and disables the button. A trailing space is stripped, e.g. "abc " becomes "abc". Each
		// delete edits s inside afterTextChanged, which runs the watcher again on the shorter
		// text.
		pw.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					((AlertDialog) zip_pw).getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
				} else if (s.toString().trim().length() == 0) {
					s.delete(0, 1);
					((AlertDialog) zip_pw).getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
				} else {
					if (pw_again.getText().toString().trim().length() > 0) {
						((AlertDialog) zip_pw).getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
					} else {
						((AlertDialog) zip_pw).getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
					}
					// Trimmed length differs when any edge is whitespace, but only the last
					// character is removed, e.g. " ab" becomes " a".
					if (s.toString().trim().length() != s.length()) {
						int pos = s.length() - 1;
						s.delete(pos, pos + 1);
					}
				}
			}
		});

		// Mirrors the first field's watcher, checking that the first field is non-blank before
		// enabling.
		pw_again.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					((AlertDialog) zip_pw).getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
				} else if (s.toString().trim().length() == 0) {
					s.delete(0, 1);
					((AlertDialog) zip_pw).getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
				} else {
					if (pw.getText().toString().trim().length() > 0) {
						((AlertDialog) zip_pw).getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
					} else {
						((AlertDialog) zip_pw).getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
					}
					if (s.toString().trim().length() != s.length()) {
						int pos = s.length() - 1;
						s.delete(pos, pos + 1);
					}
				}
			}
		});

		// A null transformation shows both fields as plain text; unticking restores masking on
		// both.
		show_pw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (show_pw.isChecked()) {
					pw.setTransformationMethod(null);
					pw_again.setTransformationMethod(null);
				} else {
					pw.setTransformationMethod(new PasswordTransformationMethod());
					pw_again.setTransformationMethod(new PasswordTransformationMethod());
				}
			}
		});
	}
	
	// Just runs startQuery(true).
	public void updateSearchTitle(){
		
		startQuery(true);
	}
  	
	// Flips the stored "pref_show_hide" flag, e.g. false to true, saves it with the synchronous
	// commit, mirrors it into mIsShowHide, then reloads through resetLoader.
	private void doShowHide(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean showHide = sp.getBoolean("pref_show_hide", false);
		sp.edit().putBoolean("pref_show_hide", !showHide).commit();
		mIsShowHide = !showHide;
		resetLoader();
	}
    
	
    // Adapter whose size follows the fragment's mCursor.
    private class CustomAdapter extends BaseAdapter {
		/**
		 * Used by getGridView and getListView to inflate new rows when no recycled view is given.
		 */
		private LayoutInflater mInflater;
        private Context mContext;
        private int mCount;

        public CustomAdapter(Context cxt) {
            mContext = cxt;
            mInflater = LayoutInflater.from(cxt);
        }

        /**
         * Writes the enclosing fragment's mOptionMenuState, then refreshes the view.
         */
        public void setOptionMenuState(int op)
        {
            mOptionMenuState = op;
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount() {

            // A null cursor, for example before the first load, counts as 0 rows.
            if (mCursor == null)
                mCount = 0;
            else {
                mCount = mCursor.getCount();
                MyLog.d("PhotoFragment", "ImageAdapter cursor count = " + mCount);
            }
            return mCount;
        }

        @Override
        public Object getItem(int position) {
            return mCursor;
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the row id.
            return position;
        }


		/**
		 * Walks the whole cursor and collects the id column, then returns the cursor to its
		 * earlier position so later row binding is not disturbed. A row whose read throws
		 * IllegalStateException is logged and skipped, so the rest are still collected. A null or
		 * empty cursor yields an empty list.
		 */
		public ArrayList<Long> getAllItemId() {
			ArrayList<Long> Ids = new ArrayList<Long>();
			long iId;
			int iColumnIndex;
			if (mCursor != null) {

				int iCurPostion = mCursor.getPosition();

				iColumnIndex = mCursor.getColumnIndex(m_strQuery_ID);
				if (mCursor.moveToFirst()) {
					while (!mCursor.isAfterLast()) {
						try {
							iId = mCursor.getLong(iColumnIndex);
							Ids.add(iId);
						} catch (IllegalStateException e) {
							Log.w("PhotoFragment", "Custom Adapter IllegalStateException" + e);
						}
						mCursor.moveToNext();
					}
					mCursor.moveToPosition(iCurPostion);
				}
			}
			return Ids;
		}
		/**
		 * Passing the current cursor again does nothing, so a cursor in use is never closed. A
		 * replaced cursor is closed here because the adapter holds the only reference. Null
		 * invalidates the data set instead of reporting a change.
		 */
		public void changeCursor(Cursor cursor) {
			if (cursor != mCursor) {
				if (mCursor != null) {
					mCursor.close();
				}
				mCursor = cursor;
				if (cursor != null) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		}
		private void setDefaultImage(ImageView v) {
			// Grid mode uses the small image icon and every other mode uses the _l variant.
			v.setImageResource(mViewMode == 1 ? R.drawable.ic_type_image : R.drawable.ic_type_image_l);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
    		// This preference flag is checked on every row bind. It is cleared with commit before
    		// doCancel runs, so one raise of the flag cancels once.
    		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
    		boolean selectFileIdChanged = sp.getBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false);
    		if(selectFileIdChanged){
    			sp.edit().putBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false).commit();
    			doCancel();
    		}
			View v = null;
			if (mViewMode == 1) {
				v = getGridView(position, convertView, parent);
			} else {
				v = getListView(position, convertView, parent);
			}
			// The tag is set by the row builders and holds the data bound for this position.
			ViewHolder vh = (ViewHolder) v.getTag();
			if (vh != null && !TextUtils.isEmpty(vh.strPath)) {
				Bitmap bm = null;
				if (vh.type == StorageType.TYPE_LOCAL) {
					File curFile = new File(vh.strPath);
					// Local cache keys add the file's modification time and length, so an edited
					// file misses the cache and is decoded again.
					bm = mAP.getBitmapFromMemCache(vh.strPath,
							curFile.lastModified(), curFile.length());
				} else if (vh.type == StorageType.TYPE_CLOUD) {
					// Cloud, favorite and recent rows are looked up only when m_iFragmentType is
					// 1. strDate must hold a decimal number, or Long.parseLong throws
					// NumberFormatException.
					if (m_iFragmentType == 1) {
						bm = mAP.getBitmapFromMemCache(vh.strPath,
								Long.parseLong(vh.strDate), vh.size);
					}
				} else if ((vh.type == StorageType.TYPE_FAVORITE)
						|| (vh.type == StorageType.TYPE_RECENT)) {
					if (m_iFragmentType == 1) {
						bm = mAP.getBitmapFromMemCache(vh.strPath,
								Long.parseLong(vh.strDate), vh.size);
					}
				}
        		// Favorite and recent rows take the thumbnail path in grid mode and the icon path
        		// in mode 0, and neither path in any other mode.
        		boolean thumNailFavorite = (vh.type == StorageType.TYPE_FAVORITE || vh.type == StorageType.TYPE_RECENT ) && mViewMode == 1;        		
        		boolean fileListFavorite = (vh.type == StorageType.TYPE_FAVORITE || vh.type == StorageType.TYPE_RECENT ) && mViewMode == 0;
				if ((vh.type == StorageType.TYPE_LOCAL ||  vh.type == StorageType.TYPE_CLOUD) || thumNailFavorite) {	
					if (bm != null) {
						vh.image.setImageBitmap(bm);
					} else {
						// A decode is queued only when m_iMyViewState is 0. Any other state leaves
						// the default icon in place.
						if (0 == m_iMyViewState) {
							setDefaultImage(vh.image);
							if(vh.type == StorageType.TYPE_LOCAL){
								ArrayList<ViewHolder> arrayList = new ArrayList<CustomFragment.ViewHolder>();
								arrayList.add(vh);
								// Each one-holder task runs on the serial executor, so decodes run
								// one at a time in the order rows were bound.
								DecodeBitmapThread bmThread = new DecodeBitmapThread(
										getActivity(), arrayList, false);
								bmThread.executeOnExecutor(
										AsyncTask.SERIAL_EXECUTOR, (Void) null);
							} else if (vh.type == StorageType.TYPE_CLOUD) {
								ArrayList<ViewHolder> arrayList = new ArrayList<CustomFragment.ViewHolder>();
								arrayList.add(vh);
								DecodeBitmapThread bmThread = new DecodeBitmapThread(
										getActivity(), arrayList, false);
								bmThread.executeOnExecutor(
										AsyncTask.SERIAL_EXECUTOR, (Void) null);
							} else if (thumNailFavorite) {
								ArrayList<ViewHolder> arrayList = new ArrayList<CustomFragment.ViewHolder>();
								arrayList.add(vh);
								DecodeBitmapThread bmThread = new DecodeBitmapThread(
										getActivity(), arrayList, false);
								bmThread.executeOnExecutor(
										AsyncTask.SERIAL_EXECUTOR, (Void) null);
							}
						} else {
							setDefaultImage(vh.image);
						}
					}
					vh.title
							.setTextColor(ContextCompat.getColor(
									getActivity(), R.color.filelist_item_text_color));
				} else if (fileListFavorite) {
					//check whether the file is exist
					if (vh.fIsExists == 1) {
						vh.title.setTextColor(ContextCompat.getColor(
								getActivity(), R.color.filelist_item_text_color));
						// The item is looked up by the row's type and name. A null result leaves
						// whatever image the row already has.
						SpinnerListItem currentItems = Utils
								.getCurrentItem(vh.fType, vh.fName);
						if (currentItems != null) {
							// In case 1, a removable item whose root contains "usb" in any letter
							// case, such as "/mnt/USB1", gets the USB icon. Any other removable
							// root gets the SD icon. A null root or a non-removable item gets the
							// internal storage icon.
							switch ($SWITCH_TABLE$com$melrolia$filemanager$data$StorageType()[currentItems.type.ordinal()]) {
							case 1:
								if (currentItems.isRemovable) {
									if (currentItems.root != null) {
										if (currentItems.root.toLowerCase()
												.contains("usb")) {
											vh.image
													.setImageResource(R.drawable.ic_volume_type_external_storage_usb);
										} else {
											vh.image
													.setImageResource(R.drawable.ic_volume_type_external_storage_sd);
										}
									} else {
										vh.image
												.setImageResource(R.drawable.ic_volume_type_internal_storage);
									}
								} else {
									vh.image
											.setImageResource(R.drawable.ic_volume_type_internal_storage);
								}
								break;
							case 2: {
								// Case 2 shows the icon supplied by the item's cloud account node.
								Drawable drawable = currentItems.getCloudAccountInfo().cloudNodeInfo.getIcon(getActivity());
								vh.image.setImageDrawable(drawable);
							}
								break;
							default:
								vh.image
										.setImageResource(R.drawable.ic_type_no_exist);
								break;
							}
						}
					} else {
						vh.title.setTextColor(ContextCompat.getColor(
								getActivity(), R.color.filelist_item_text_color));
						// Rows whose fIsExists is not 1 always get the missing-file icon.
						vh.image.setImageResource(R.drawable.ic_type_no_exist);
					}
				}
			}
			return v;
		}
		
		/**
		 * Reuses the recycled view's holder or inflates the grid layout. Only grid rows look up
		 * iconVolumeG.
		 */
		private View getGridView(int position, View convertView, ViewGroup parent) {
			Cursor cursor = mCursor;
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.grid_item_icon_text, null);
				holder.image = (ImageView) convertView.findViewById(R.id.icon);
				holder.check = (CheckBox) convertView.findViewById(R.id.check_icon);
				holder.title = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
				holder.iconVolumeG = (ImageView) convertView.findViewById(R.id.icon_volume_g);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Paint.FontMetrics fm = holder.title.getPaint().getFontMetrics();
			// Height of one text line plus 2 px; top is negative, so top -20 and descent 5 give
			// ceil(25)+2 = 27.
			int h = (int)Math.ceil(fm.descent - fm.top) + 2;
			// Above the default font scale, the cell is resized to the Utils.dip2px value for 186
			// plus two text lines (2*h), so enlarged names are not clipped.
			if (getActivity()!= null && Utils.getFontScale(getActivity()) > 1.0f) {
				holder.linear = (LinearLayout) convertView.findViewById(R.id.grid_linear);
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, Utils.dip2px(getActivity(), 186) + h*2);
				holder.linear.setLayoutParams(layoutParams);
			}
			// With a null cursor, a recycled view keeps the content of its previous row.
			if (cursor != null) {
				if (mDataSourceType == StorageType.TYPE_LOCAL) {
					setLocalViewItem(holder, position, mCursor);
				} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
					setCloudViewItem(holder, position, mCursor);
				} else if (mDataSourceType == StorageType.TYPE_FAVORITE
						|| mDataSourceType == StorageType.TYPE_RECENT) {
					setFavoriteViewItem(holder, position, mCursor);
				}
			}
			
			return convertView;
		}

		private View getListView(int position, View convertView, ViewGroup parent) {
			Cursor cursor = mCursor;
			ViewHolder holder = null;
			if (convertView == null) {
				// Inflating against the parent without attaching gives the row layout parameters
				// that match the list.
				convertView = mInflater.inflate(R.layout.list_item_icon_text, parent, false);
				holder = new ViewHolder();
				holder.check = (CheckBox) convertView.findViewById(R.id.check_icon);
				holder.image = (ImageView) convertView.findViewById(R.id.icon);
				holder.title = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (cursor != null) {
				if (mDataSourceType == StorageType.TYPE_LOCAL) {
					setLocalViewItem(holder, position, mCursor);
				} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
					setCloudViewItem(holder, position, mCursor);
				} else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
					setFavoriteViewItem(holder, position, mCursor);
				} else if (mDataSourceType == StorageType.TYPE_RECENT) {
					setFavoriteViewItem(holder, position, mCursor);
				}
			}
			return convertView;
		}
		/**
		 * Binds the cloud row at position into holder. If moveToPosition fails, the holder is left
		 * unchanged. Empty query column names fall back to fixed defaults such as "DisplayName"
		 * and "_id".
		 */
		private void setCloudViewItem(ViewHolder holder, int position,
				Cursor cursor) {
			if (cursor.moveToPosition(position)) {
				final int displaynameid = cursor.getColumnIndex(TextUtils
						.isEmpty(m_strQuery_DISPLAY_NAME) ? "DisplayName"
						: m_strQuery_DISPLAY_NAME);
				final int sizeid = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_SIZE) ? "Size"
						: m_strQuery_SIZE);
				final int mimetypeid = cursor.getColumnIndex(TextUtils
						.isEmpty(m_strQuery_MIME_TYPE) ? "MediaType"
						: m_strQuery_MIME_TYPE);
				final int pathid = cursor.getColumnIndex(TextUtils
						.isEmpty(m_strQuery_DATA) ? "fullPath"
						: m_strQuery_DATA);
				final int dateId = cursor.getColumnIndex(TextUtils
						.isEmpty(m_strQuery_MODIFY_DATE) ? "LastModified"
						: m_strQuery_MODIFY_DATE);
				int Rid = cursor.getColumnIndex(TextUtils
						.isEmpty(m_strQuery_ID) ? "_id" : m_strQuery_ID);
				holder.type = mDataSourceType;
				holder.fileID = cursor.getLong(Rid);
				holder.title.setText(cursor.getString(displaynameid));
				holder.title
						.setTextColor(ContextCompat.getColor(
								getActivity(), R.color.filelist_item_text_color));
				// The row's uri is the query uri with the row id appended, e.g. id 42 adds "/42".
				holder.uri = Uri.withAppendedPath(m_uriQuery_URI,
						Long.toString(holder.fileID));
				holder.position = position;
				holder.mimeType = cursor.getString(mimetypeid);
				holder.strPath = cursor.getString(pathid);
				// Size is read as a long.
				holder.size = cursor.getLong(sizeid);
				holder.strDate = cursor.getString(dateId);
				holder.strName = cursor.getString(displaynameid);
				holder.mAppID = mAppID;
				// The checkbox is shown only in option menu state 1. INVISIBLE keeps its layout
				// space so rows do not shift.
				if (mOptionMenuState == 1)
					holder.check.setVisibility(View.VISIBLE);
				else
					holder.check.setVisibility(View.INVISIBLE);
				// Selected rows are checked and their image is dimmed to 40% opacity. Rows outside
				// multi-select mode are always unchecked at full opacity.
				if (bMultiSelectMode) {
					if (isContainInSelectedList(holder.fileID)) {
						holder.check.setChecked(true);
						holder.image.setAlpha(0.4f);
					} else {
						holder.check.setChecked(false);
						holder.image.setAlpha(1f);
					}
				} else{
					holder.check.setChecked(false);
					holder.image.setAlpha(1f);
				}
				// The tag carries the row id, so the listener reads the id from the tapped
				// checkbox and not from a holder that may have been reused.
				holder.check.setTag(holder.fileID);
				holder.check.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
							CheckBox check = (CheckBox) arg0;
							assert check != null && check.getTag() != null;
							long fileId = ((Long)check.getTag()).longValue();
							// Unselecting the last item leaves multi-select mode. The menu state
							// becomes 0 without a where filter or 2 with one, and the page
							// statistics switch back to the photo view.
							if (isContainInSelectedList(fileId)) {
								removeSelectedItem(fileId);
								if (isSelectedListEmpty()) {
									if (TextUtils.isEmpty(strWhere))
										mOptionMenuState = 0;
									else
										mOptionMenuState = 2;
									bMultiSelectMode = false;
									Statistics.pageEnd(getActivity(), "file_select_view", (short) 138);
									String curPageID = "file_list_photo_view";
									short fihcurpageid = 132;
									if (curPageID != null)
									Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
								} 
							} else {
								// Select-all is set once every adapter row is in the id list.
								add2SelectedList(fileId);
								if (mCustView.getAdapter().getCount() == mCheckedItems.size())
									mIsSelectAll = true;
								// The page statistics switch to the select view only on entering
								// selection, not on each further tap.
								if (mOptionMenuState != 1){
									String curPageID = "file_list_photo_view";
									short fihcurpageid = 132;
									if(curPageID != null)
										Statistics.pageEnd(getActivity(), curPageID, fihcurpageid);
									Statistics.pageStatistics(getActivity(), "file_select_view", (short) 138);								
								}
								mOptionMenuState = 1;
								bMultiSelectMode = true;
							}
							
							// The holder-based list is kept in step with the id list. It uses a
							// holder rebuilt from the row uri by getHolderFromUri for the current
							// spinner item.
							ViewHolder currectHolder = new ViewHolder();
							currectHolder.type = mDataSourceType;
							Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI,
									Long.toString(holder.fileID));
							currectHolder =  getHolderFromUri(currectHolder, currentUri,
									m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
							if (isContainInSelectedViewHolderList(currectHolder)) {
								// for multi select
								removeSelectedViewHolderItem(currectHolder);
							} else {
								// for multi select
								add2SelectedViewHolderList(currectHolder);
								if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size())
									mIsSelectAll = true;
							}
							// The menu, the row check states and any listeners are refreshed only
							// after both lists are updated.
							mActivity.invalidateOptionsMenu();
							mAdapter.notifyDataSetChanged();
							onItemSelectedChange();
							changeMenuState();
					}
				});
				// List rows never look up iconVolumeG, so it is null for them and the null check
				// skips them.
				if (holder.iconVolumeG != null) {
					holder.iconVolumeG.setVisibility(View.GONE); // cloud items do not need icon_volume_g
				}
				holder.title
						.setTextColor(ContextCompat.getColor(
								getActivity(), R.color.filelist_item_text_color));
			}
		}

		/**
		 * Reads the row at position; if moveToPosition fails, the holder is left as it was. The
		 * checked state and the 0.4 alpha dimming come from the selected list by file ID, so a
		 * recycled view always shows the selection of the row it now holds.
		 */
		private void setLocalViewItem(ViewHolder holder,int position,Cursor cur){
			if (cur.moveToPosition(position)) {
				int idIdx = cur.getColumnIndex(m_strQuery_ID);
				int displayIdx = cur.getColumnIndex(m_strQuery_DISPLAY_NAME);
				holder.type = StorageType.TYPE_LOCAL;
				holder.title.setText(cur.getString(displayIdx));
				holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.filelist_item_text_color));				
				// The row ID is appended to the base URI, so ID 42 gives the base URI followed by
				// "/42".
				holder.uri = Uri.withAppendedPath(m_uriQuery_URI,
						Long.toString(cur.getLong(idIdx)));	
				holder.position = position;
				holder.fileID = cur.getLong(cur.getColumnIndex(m_strQuery_ID));
				holder.mimeType = cur.getString(cur.getColumnIndex(m_strQuery_MIME_TYPE));
				holder.strPath  = cur.getString(cur.getColumnIndex(m_strQuery_DATA));
				if (bMultiSelectMode) {
					if (isContainInSelectedList(holder.fileID)) {
						holder.check.setChecked(true);
						holder.image.setAlpha(0.4f);
					} else {
						holder.check.setChecked(false);
						holder.image.setAlpha(1.0f);
					}
				} else {
					holder.check.setChecked(false);
					holder.image.setAlpha(1.0f);
				}
				// menu state 1 is the multi-select state
				if (mOptionMenuState == 1){
					holder.check.setVisibility(View.VISIBLE);
				}else{
					holder.check.setVisibility(View.INVISIBLE);
				}
				// The tag carries the file ID that the click listener reads back to decide which
				// row to toggle.
				holder.check.setTag(holder.fileID);
				holder.check.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						CheckBox check = (CheckBox)v;
						assert check != null && check.getTag() != null;
						final long fileId = (long) check.getTag();						
						ViewHolder currectHolder;
						// Unchecking the last selected item leaves multi-select. The menu state
						// falls back to 0 when no filter is set, or to 2 when strWhere is set, and
						// the statistics page switches back to the photo view.
						if (isContainInSelectedList(fileId)) {
							removeSelectedItem(fileId);
							if(isSelectedListEmpty()){
								if(TextUtils.isEmpty(strWhere)) {
									mOptionMenuState = 0;
								}else {
									mOptionMenuState = 2;
								}
								bMultiSelectMode = false;
								Statistics.pageEnd(getActivity(), "file_select_view", 138);
								String curPageID = "file_list_photo_view";
								int fihcurpageid = 132;
								if (curPageID != null) {
									Statistics.pageStatistics(getActivity(),curPageID, fihcurpageid);
								}
							}
						} else {
							add2SelectedList(fileId);
							// Select-all is flagged when the checked count reaches the adapter
							// count; for example, the 12th check in a 12-row list sets it.
							if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size() ){
								mIsSelectAll = true;
							}
							// The page statistics switch only when entering multi-select from
							// another menu state, so further checks do not record it again.
							if(mOptionMenuState!=1){
								String curPageID = "file_list_photo_view";
								int fihcurpageid = 132;
								if (curPageID != null) {
									Statistics.pageEnd(getActivity(), curPageID, fihcurpageid);
								}
								Statistics.pageStatistics(getActivity(),"file_select_view", 138);
							}
							mOptionMenuState = 1;
							bMultiSelectMode = true;
						}
						// A second, holder-based selection list is kept alongside the ID list. A
						// fresh holder is filled from the row's content URI and toggled by its own
						// membership test.
						currectHolder = new ViewHolder();
						currectHolder.type = mDataSourceType;
						Uri currentUri= Uri.withAppendedPath(m_uriQuery_URI,Long.toString(holder.fileID));
						currectHolder = getHolderFromUri(currectHolder,currentUri,m_iFragmentType,SpinnerList.getCurrentSpinnerItem());
						if (isContainInSelectedViewHolderList(currectHolder)) {
							removeSelectedViewHolderItem(currectHolder);
						} else {
							add2SelectedViewHolderList(currectHolder);	
							if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()){
								mIsSelectAll = true;
							}
						}
						// The menu is rebuilt and the adapter is redrawn so every checkbox and
						// alpha reflects the new selection before the change callbacks run.
						mActivity.invalidateOptionsMenu();
						mAdapter.notifyDataSetChanged();
						onItemSelectedChange();
						changeMenuState();
					}
				});
				if (holder.iconVolumeG != null) {
					holder.iconVolumeG.setVisibility(View.GONE);
				}
				holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.filelist_item_text_color));											
			}
		}
    }

	
	private final class QueryHandler extends AsyncQueryHandler {
		private boolean isSearch = false;

		public QueryHandler(Context context) {
			super(context.getContentResolver());
		}
		public void setSearch(boolean isSearch) {
			this.isSearch = isSearch;
		}
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			if (getActivity() != null) {
				int iCurCount = 0;

				if (myPrgBar != null)
					myPrgBar.setVisibility(View.INVISIBLE);
				if (cursor != null) {
					iCurCount = cursor.getCount();
					MyLog.d("PhotoFragment", "onQueryComplete count = "
							+ iCurCount);
				}
				if (isAdded()) {
					mAdapter.changeCursor(cursor);
					// For a search, the title shows the result count and the flag is reset so the
					// next query is not treated as a search. Otherwise an active select-all from
					// the activity is applied again to the new rows.
					if (isSearch) {
						((FileManagerMain) mActivity).formatSearchTitle(
								mAdapter.getCount(), strQuery);
						isSearch = false;
					} else {
						boolean IsSelectAll = ((FileManagerMain) getActivity()).mIsSelectAll;
						if (IsSelectAll) {
							selectAll();
						}
					}					
				} else {
					if (cursor != null)
						cursor.close();
				}
				// Posts the check-item task only when the row count changes, for example from 0 to
				// 25.
				if (m_iMyItemsCount != iCurCount) {
					m_iMyItemsCount = iCurCount;
					postHandlerCheckItemTask();
				}
			} else if (cursor != null) {
				cursor.close();
			}
		}
	}

	// Decodes thumbnails for a list of holders off the UI thread and publishes each one by its
	// index.
	private class DecodeBitmapThread extends
			AsyncTask<Void, Integer, Void> {
		private ArrayList<ViewHolder> mHolderList;
		private Bitmap mBitmap[];
		private boolean mIsNeedStop;
		private long myTaskID;
		private FileManagerApp mAP;
		private Context mContext;
		private int mCurFragmentIndex;

		public DecodeBitmapThread(
				Activity activity,
				ArrayList<ViewHolder> holder, boolean isNeedStop) {
			mContext = activity.getApplicationContext();
			mHolderList = holder;
			mAP = ((FileManagerApp) activity.getApplication());
			// Slot i holds the bitmap for mHolderList entry i, so a progress index finds both.
			mBitmap = new Bitmap[mHolderList.size()];
			mCurFragmentIndex = FileManagerMain.getCurPageIndex();
			mIsNeedStop = isNeedStop;
			// A stoppable task stamps itself with the next counter value into mGlobalTaskID. A newer
			// stoppable task overwrites that value, and any older task then breaks out of its
			// loop.
			if (mIsNeedStop) {
				myTaskID = mGlobalTaskID + 1;
				mGlobalTaskID = myTaskID;
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			int i;
			Bitmap bitmap;
			for (i = 0; i < mHolderList.size(); i++) {
				String currentpath = mHolderList.get(i).strPath;
				
				// stop when the page changed or the view is no longer in normal load state
				if (FileManagerMain.getCurPageIndex() != mCurFragmentIndex
						|| m_iMyViewState != 0) {
					break;
				}
				if (mIsNeedStop) {
					if (mGlobalTaskID != myTaskID)
						break;
				}
				ViewHolder holder = mHolderList.get(i);
				bitmap = null;
				if (holder.strPath != null) {
					// Local files that no longer exist are skipped. The cache key includes the
					// modification time and length, so a changed file misses the cache, is decoded
					// again and is stored.
					if ((holder.type == StorageType.TYPE_LOCAL)
							|| FavoriteUtils.isLocalInFavorite(holder)
							|| RecentUtils.isLocalInRecent(holder)) {
						File tmpFile = new File(holder.strPath);
						if (!tmpFile.exists())
							continue;
						bitmap = mAP.getBitmapFromCache(holder.strPath,
								tmpFile.lastModified(), tmpFile.length());
						if (bitmap == null) {
							bitmap = Utils.myCreateImageThumbnal(holder.strPath);
							if(bitmap!=null){
								mAP.AddBitmap2Cache(holder.strPath, bitmap, tmpFile.lastModified(), tmpFile.length());
							}
						}
					} else if ((holder.type == StorageType.TYPE_CLOUD)
							|| FavoriteUtils.isCloudInFavorite(holder)
							|| RecentUtils.isCloudInRecent(holder)) {
						// For cloud items, a cache miss sends a thumbnail request to the activity
						// and nothing is shown in this pass. Favorite and recent items send fID,
						// and other items send fileID.
						bitmap = mAP.getBitmapFromCache(holder.strPath,
								Long.parseLong(holder.strDate), holder.size);
						if (bitmap == null) {
							FileManagerMain activity = (FileManagerMain) getActivity();
							if (activity != null) {
								if (holder.type == StorageType.TYPE_FAVORITE) {
									activity.reqThumbnailFromCloud(
											holder.mAppID, holder.fID, holder.strPath);
								}else if (holder.type == StorageType.TYPE_RECENT){
									activity.reqThumbnailFromCloud(
											holder.mAppID, holder.fID, holder.strPath);
								} else {
									activity.reqThumbnailFromCloud(
											holder.mAppID, holder.fileID, holder.strPath);
								}
							}
						}
					}
					// The bitmap is published only if the holder's path still matches the path
					// captured at the start of this iteration, so a holder rebound during decoding
					// does not get the wrong image.
					if (bitmap != null&&(currentpath.equals(holder.strPath))) {
						mBitmap[i] = bitmap;
						publishProgress(i);
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			View view;
			// Runs on the UI thread and sets the image only while a view tagged with that holder
			// is still in the fragment's view.
			if (mBitmap[values[0]] != null) {
				view = getMyView().findViewWithTag(mHolderList.get(values[0]));
				if (view != null) {
					mHolderList.get(values[0]).image.setImageBitmap(mBitmap[values[0]]);
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The arrays are dropped after the run so the holders and bitmaps are not kept alive
			// by the task.
			mBitmap = null;
			mHolderList = null;
		}
	}

	// Queries the cloud database for image rows off the UI thread and applies the cursor on
	// completion.
	class LoadCloudDataTask extends AsyncTask<String, Void, Cursor>{
		private static final String TAG = "LoadCloudDataTask";
		private boolean isSearch = false;

		public LoadCloudDataTask() {

		}

		public void setSearch(boolean isSearch) {
			this.isSearch = isSearch;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Cursor doInBackground(String... params) {
			Log.w("jdoe","LoadCloudDataTask->doInBackground");
			   Cursor c = null;
			   // A local source, or a detached fragment, yields a null cursor.
			   if(mDataSourceType != StorageType.TYPE_LOCAL){
				   
			        if(getActivity() == null){
			        	return c;
			        }
		
					int filter_type = 1;
					// The column projection is passed with the current where clause and sort
					// order, together with the MIME type and display name columns the cloud filter
					// uses.
					String[] Query_Property = new String[] { 
							m_strQuery_ID,
							m_strQuery_DATA,
							m_strQuery_DISPLAY_NAME,
							m_strQuery_MIME_TYPE,
							m_strQuery_SIZE,
							m_strQuery_MODIFY_DATE };
					c = CloudClient.ListMimeTypeFilterfromDBCursor(
							getActivity(), m_uriQuery_URI, filter_type,
							strWhere, strOrder,
							Query_Property, m_strQuery_MIME_TYPE,
							m_strQuery_DISPLAY_NAME);
			   }

				return c;
		}


		@Override
		protected void onPostExecute(Cursor result) {
			Log.w("jdoe","LoadCloudDataTask->onPostExecute");
			// Applies the result only for a non-local source. Unlike QueryHandler, it does not
			// apply select-all again after the swap.
			if(mDataSourceType != StorageType.TYPE_LOCAL){
				if(getActivity() == null) {
					if (result != null)
						result.close();
					return ;
				}
		
				CustomAdapter adapter = mAdapter;
				adapter.changeCursor(result);
				if (isSearch) {
					((FileManagerMain)mActivity).formatSearchTitle(mAdapter.getCount(),strQuery); 
					isSearch = false;
				} 	
				if (myPrgBar != null)
					myPrgBar.setVisibility(View.INVISIBLE);
		
			} else if (result != null) {
				result.close();
			}
		}

	}
}
