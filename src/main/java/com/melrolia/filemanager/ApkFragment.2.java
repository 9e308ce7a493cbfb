package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.provider.ApksProvider;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.log.MyLog;

import java.io.File;
import java.util.ArrayList;

@SuppressLint({"HandlerLeak", "NewApi"})
public class ApkFragment extends CustomFragment {

	private ProgressBar myPrgBar;
	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(mDataSourceType == StorageType.TYPE_LOCAL)
				startQuery();

		}


	};

	private CustomAdapter mAdapter;
	private QueryHandler mQueryHandler;

	// /////////////////////////////////////////////////////////
	// / custom data for filemanager
	// /////////////////////////////////////////////////////////

	private ViewHolder mCurHolder = null;
	private String mAppID="";
	// /////////////////////////////////////////////////////////
	// / end data for filemanager
	// /////////////////////////////////////////////////////////

	// /////////////////////////////////////////////////////////
	// / customize listener for filemanager
	// /////////////////////////////////////////////////////////

	private void showPasteModeDialog(){
		String title;
		String name;
		String[] items={getString(R.string.copy_this_item),getString(R.string.copy_all_items),
				getString(R.string.replace_this_item),getString(R.string.replace_all_items)};
		Dialog choiceDialog;
		ArrayList<String> list = DeleteDialog.getFilePathArrayFromID(getActivity(), mSelectedFileList,m_iFragmentType);
		File fromfile= new File(list.get(Constants.PausePosition));
		name = fromfile.getName();
		title = getString(R.string.have_same_items)+"\n"+name;
		choiceDialog = new AlertDialog.Builder(mActivity)
		.setTitle(title)
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	Constants.PASTE_MODE=-1;
				Constants.PausePosition = 0;
				mSelectedFileList.clear();
		    }
		})
		.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Constants.PASTE_MODE = which;
				doNewPaste(mPasteIntent,mPasteFromSpinner,mPasteToSpinner,mSelectedFileList);
				dialog.dismiss();
			}
		}).create();
		choiceDialog.show();
	}

	private void regApkScanStateChangedReceiver(){
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("APK_SCANER_BROADCAST_INTENT_START_SCAN");
		mActivity.registerReceiver(myScanBroadcastReceiver, iFilter);

	}

	private void unregApkScanStateChangedReceiver(){
		mActivity.unregisterReceiver(myScanBroadcastReceiver);

	}


	private void registerApkScanerReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.melrolia.filemanager.apkscaner");
		mActivity.registerReceiver(myBroadcastReceiver, filter);

	}
	
	private void unregisterApkScannerReceiver(){

		mActivity.unregisterReceiver(myBroadcastReceiver);

	}
	
	private BroadcastReceiver myScanBroadcastReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {

			startLocalApkScan();
		}
	};
	private BroadcastReceiver mSDcardMonitor = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {

			startQuery();
		}

	};
	
	private void registerSdcardReceiver() {
		IntentFilter sd_filter = new IntentFilter();
		sd_filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		sd_filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		sd_filter.addAction(Intent.ACTION_MEDIA_SHARED);
		sd_filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		sd_filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		sd_filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		sd_filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		sd_filter.addAction(Intent.ACTION_MEDIA_EJECT);
		sd_filter.addDataScheme("file");
		getActivity().registerReceiver(mSDcardMonitor, sd_filter);
	}

	private void unregisterSdcardReceiver() {
		getActivity().unregisterReceiver(mSDcardMonitor);
	}

	protected void clearCursorAdapter() {
		super.clearCursorAdapter();

		if(mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}
	
	AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
				long id) {

			bMultiSelectMode = true;
			mOptionMenuState = 1;
			ViewHolder holder = (ViewHolder) view.getTag();
			
			if(mCheckedItems != null && mCheckedItems.size() ==0)
			{
				mCurHolder = holder;//For rename.
			}
			
			if (bMultiSelectMode) {
				
				if (isContainInSelectedList(holder.fileID)) {
					removeSelectedItem(holder.fileID);	
					
					if(isSelectedListEmpty()){
						mOptionMenuState = 0;
						bMultiSelectMode = false;
					}
				} else {
					add2SelectedList(holder.fileID);	
					
					// check if every item is now selected
					if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size())
					{
						mIsSelectAll = true;
					}
					mOptionMenuState = 1;
					bMultiSelectMode = true;
				}
				
				ViewHolder currectHolder;
				currectHolder = new ViewHolder();
				Uri currentUri = null;
				currectHolder.type = mDataSourceType;
				if (mDataSourceType == StorageType.TYPE_LOCAL) {
					currentUri = Uri.withAppendedPath(ApksProvider.CONTENT_AUTHORITY_SLASH,"apk/" + Long.toString(holder.fileID));
				} else if(mDataSourceType == StorageType.TYPE_CLOUD) {
					currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
				} else if(mDataSourceType == StorageType.TYPE_FAVORITE) {
					currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
				} else if(mDataSourceType == StorageType.TYPE_RECENT) {
					currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
				}
			
				currectHolder = getAPKsHolderFromUri(currentUri,holder,SpinnerList.getCurrentSpinnerItem());
					
				if(isContainInSelectedViewHolderList(currectHolder)){
					removeSelectedViewHolderItem(currectHolder);
				}else{
					add2SelectedViewHolderList(currectHolder);
					if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size())
					{
						mIsSelectAll = true;
					}
				}
				
				mActivity.invalidateOptionsMenu();
				mAdapter.setOptionMenuState(mOptionMenuState);
				onItemSelectedChange();
				changeMenuState();
			}

			return true;
		}
		
	};
	
	// To handle file operations' UI update
	@SuppressLint("HandlerLeak")
	private Handler mSkyDriveCommonHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			case 261: {
				startQuery();
				break;
			}
			case 257: {
				if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_CLOUD) {
				    doRenameAsync(SpinnerList.getCurrentSpinnerItem().appid,mCurHolder.fileID,(String)msg.obj);
				}else if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_FAVORITE) {
				    doRenameAsync(mCurHolder.mAppID,mCurHolder.fID,(String)msg.obj);
				}else if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_RECENT) {
                    doRenameAsync(mCurHolder.mAppID,mCurHolder.fID,(String)msg.obj);
                }
			    
                // remember whether a folder is renamed, for the completion toast
			    isRenameFolder = msg.getData().getBoolean(IS_RENAME_FOLDER_KEY, true);
			    break;
			}
			case 8706:{
			    if (isRenameFolder) {
			    	showToast(R.string.folder_renamed, Toast.LENGTH_SHORT);
			    }
			    else {
			    	showToast(R.string.file_renamed, Toast.LENGTH_SHORT);
			    }
			    doCancel();
			    break;
			}
			default:
				break;
			}

		};
	};  
    
    Runnable QueryViewHolderListRunnable = new Runnable(){
    	public void run(){
    		
    			ArrayList<Long> tmpList = mAdapter.getAllItemId();
    			
    			addList2SelectedList(tmpList);
    			SelectAllViewHolderList(mCheckedItems);
	            
	            Message msg = new Message();  
	            msg.what = 8738;
	            QueryViewHolderListHandler.sendMessage(msg); 
    		}
    	};
    	
    protected Handler QueryViewHolderListHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 8738: {
					Fragment current = (((FileManagerMain) getActivity()).getCurrentFragment());
        	    	if(current != null &&  (current instanceof ApkFragment)){// only while this fragment is still the current one
        	    		if(getSelectedSize()>0)
                			mAdapter.notifyDataSetChanged();
        	    		QueryViewHolderListThread = null;
        	    		doSelectAll();
        	    	}

					break;
				}

				default:
					break;
				}

			};
		};
    
	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {
			int icurPos = SpinnerList.getCurrentSelection();
			initCustValues(icurPos);
		} catch (IllegalStateException e) {
			MyLog.custException("ApkFragment", "", e);
		}
		
		
		if (savedInstanceState != null) { // restoring saved state
			
			strWhere = savedInstanceState.getString("SAVED_QUERY");
			mOptionMenuState = savedInstanceState
					.getInt("SAVED_OPTION_STATE");
			m_iMyItemsCount = savedInstanceState.getInt("SAVED_ITEM_COUNT");
			
			if (mOptionMenuState == 1) {
				String savedRoot = savedInstanceState.getString("SAVED_CUR_ROOT");
				String root = SpinnerList.getCurrentSpinnerItem().root;
				if (!TextUtils.isEmpty(savedRoot) 
						&& savedRoot.equals(root)) {
					bMultiSelectMode = true;
					long[] tempArray = savedInstanceState
							.getLongArray("SAVED_CHECK_LIST");
					ArrayList<Long> tmpList = new ArrayList<Long>();
					for (int i = 0; i < tempArray.length; i++) {
						tmpList.add(tempArray[i]);
					}
					addList2SelectedList(tmpList);
				}else{
					mOptionMenuState= 0;
				}
			}
		}

		// create the adapter
		mQueryHandler = new QueryHandler(mActivity);
		mAdapter = new CustomAdapter(mActivity);
		
		regApkScanStateChangedReceiver();
		
		registerApkScanerReceiver();
		
		registerSdcardReceiver();
        
		regDataSourceChangedReceiver();
		super.onCreate(savedInstanceState);
	}


	
	@Override
	public void onPause(){
		super.onPause();

       MyLog.d("ApkFragment","onPause");
	}

	private void regDataSourceChangedReceiver(){
		
		IntentFilter filter = new IntentFilter();

		filter.addAction("SPINNER_ITEM_SELECTED_CHANGE");

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDataSourceMonitor,filter);


	}
	private void unregDataSourceChangedReceiver(){

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDataSourceMonitor);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MyLog.d("ApkFragment","onCreateView");
		
		View v = inflater.inflate(R.layout.gridview_3x, null, false);

		View empty = v.findViewById(R.id.media_empty_content);
		mGridView = (GridView) v.findViewById(R.id.grid_view);
		mGridView.setEmptyView(empty);
		mListView = (ListView) v.findViewById(R.id.list_view);
		mListView.setEmptyView(empty);

		if (mViewMode == 0) {
			mGridView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mCustView = mListView;
		} else {
			mGridView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mCustView = mGridView;
		}

		myPrgBar = (ProgressBar) v.findViewById(R.id.prgbar);
		ImageView iv = (ImageView) v.findViewById(R.id.media_empty_image);
		TextView tv = (TextView) v.findViewById(R.id.media_empty_text);
		iv.setImageResource(R.drawable.no_apks);
		tv.setText(R.string.no_applications);
		mCustView.setAdapter(mAdapter);
		mCustView.setOnItemClickListener(mOnItemClickListener);
		mCustView.setOnItemLongClickListener(onItemLongClickListener);
		mCustView.setOnScrollListener(onScrollListener);
		
		registerForContextMenu(mCustView);
		mFileOperator = new FileOperator(getActivity());
		
		return v;
	}
}
