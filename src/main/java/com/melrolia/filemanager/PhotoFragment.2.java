/*
 * Shows photos from the currently selected storage source as a list or a grid, and layers
 * multi-selection, rename and paste-conflict handling on state inherited from CustomFragment. A
 * long press toggles an item in two parallel selections: file IDs, and view holders rebuilt from
 * the query URI. It then refreshes the adapter and the options menu. Mount and scanner broadcasts
 * re-run the query, while spinner changes arrive at mDataSourceMonitor; both receivers live from
 * onCreate to onDestroy. Select-all collects IDs in a Runnable and passes control back by a
 * handler message before doSelectAll runs.
 */
package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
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
import com.melrolia.filemanager.contentobserver.MediaContentObserver;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;

import java.io.File;
import java.util.ArrayList;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class PhotoFragment extends CustomFragment {

	// Created in onCreate, which runs before onCreateView attaches it to whichever of the list or
	// grid is visible.
	private CustomAdapter mAdapter;

	private QueryHandler mQueryHandler;

	private ProgressBar myPrgBar;

	// Holder of the item long-pressed while the selection was empty; the rename handler reads its
	// fileID, fID and mAppID, so it is null until such a press.
	private ViewHolder mCurHolder = null;

	private String mAppID = "";
	
	// Every action in the filter built by registerSdcardReceiver leads to the same full re-query;
	// the action itself is never inspected.
	private BroadcastReceiver mSDcardMonitor = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {	
			startQuery();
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
				// back to menu state 0 and leaves multi-select mode.
				if (isContainInSelectedList(holder.fileID)) {
					removeSelectedItem(holder.fileID);
					if(isSelectedListEmpty()) {
						mOptionMenuState = 0;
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
			case 257:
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
			ArrayList<Long> tmpList = mAdapter.getAllItemId();
			addList2SelectedList(tmpList);
			SelectAllViewHolderList(mCheckedItems);
			Message msg = new Message();
			msg.what = 8738;
			QueryViewHolderListHandler.sendMessage(msg);
		}
	};

	// continues "select all" once the view holder list has been collected
	protected Handler QueryViewHolderListHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 8738: {
				// Continues only while the activity's current fragment is a PhotoFragment;
				// otherwise the message does nothing.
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
}
