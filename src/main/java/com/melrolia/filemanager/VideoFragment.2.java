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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.melrolia.filemanager.contentobserver.MediaContentObserver;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;

import java.io.File;
import java.util.ArrayList;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class VideoFragment extends CustomFragment {

	private ViewHolder mCurHolder = null;
	private CustomAdapter mAdapter;
	private QueryHandler mQueryHandler;
	
	private ProgressBar myPrgBar;
	private String mAppID = "";

	// Handles rename requests, refreshes and rename completion.
	@SuppressLint("HandlerLeak")
	private Handler mSkyDriveCommonHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 257:
				if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_CLOUD) {
					doRenameAsync(SpinnerList.getCurrentSpinnerItem().appid,
							mCurHolder.fileID, (String) msg.obj);
				} else if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_FAVORITE) {
					doRenameAsync(mCurHolder.mAppID, mCurHolder.fID,
							(String) msg.obj);
				} else if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_RECENT) {
					doRenameAsync(mCurHolder.mAppID, mCurHolder.fID,
							(String) msg.obj);
				}
				isRenameFolder = msg.getData().getBoolean(
						IS_RENAME_FOLDER_KEY, true);
				break;
			case 261:
				startQuery();
				break;
			case 8706:
				if (isRenameFolder) {
					showToast(R.string.folder_renamed, 0);
				} else {
					showToast(R.string.file_renamed, 0);
				}
				doCancel();
				break;
			default:
				break;
			}
		}
	};
	
	Runnable QueryViewHolderListRunnable = new Runnable() {
		public void run() {
			ArrayList<Long> tmpList = mAdapter.getAllItemId();
			addList2SelectedList(tmpList);
			SelectAllViewHolderList(mCheckedItems);
			Message msg = new Message();
			msg.what = 8738;
			QueryViewHolderListHandler.sendMessage(msg);
		}
	};
	protected Handler QueryViewHolderListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 8738:
				Fragment fragment = ((FileManagerMain) getActivity())
						.getCurrentFragment();
				if (fragment != null && fragment instanceof VideoFragment) {
					if (getSelectedSize() > 0) {
						mAdapter.notifyDataSetChanged();
					}
					QueryViewHolderListThread = null;
					doSelectAll();
				}
				break;
			}
		}
	};

	private void showPasteModeDialog() {
		String[] modes = new String[] { getString(R.string.copy_this_item),
				getString(R.string.copy_all_items),
				getString(R.string.replace_this_item),
				getString(R.string.replace_all_items) };
		ArrayList<String> filePath = DeleteDialog.getFilePathArrayFromID(
				getActivity(), mSelectedFileList, m_iFragmentType);
		File fromfile = new File(filePath.get(Constants.PausePosition));
		String validFileName = fromfile.getName();
		Dialog modeDialog = new AlertDialog.Builder(mActivity)
				.setTitle(
						getString(R.string.have_same_items) + "\n"
								+ validFileName)
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Constants.PASTE_MODE = -1;
								Constants.PausePosition = 0;
								mSelectedFileList.clear();
							}
						})
				.setSingleChoiceItems(modes, 0,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Constants.PASTE_MODE = whichButton;
								doNewPaste(mPasteIntent, mPasteFromSpinner,
										mPasteToSpinner, mSelectedFileList);
								dialog.dismiss();
								return;
							}
						}).create();
		modeDialog.show();
	}

	private void registerSdcardReceiver() {
		IntentFilter sdcardFilter = new IntentFilter(
				Intent.ACTION_MEDIA_MOUNTED);
		sdcardFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		sdcardFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		sdcardFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		sdcardFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		sdcardFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		sdcardFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		sdcardFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		sdcardFilter.addDataScheme("file");
		getActivity().registerReceiver(mSDcardMonitor, sdcardFilter);
	}

	private void unregisterSdcardReceiver() {
		getActivity().unregisterReceiver(mSDcardMonitor);
	}

	@Override
	protected void clearCursorAdapter() {
		super.clearCursorAdapter();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private BroadcastReceiver mSDcardMonitor = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			startQuery();
		}
	};

	private void regDataSourceChangedReceiver() {
		IntentFilter dsCngFilter = new IntentFilter(
				"SPINNER_ITEM_SELECTED_CHANGE");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mDataSourceMonitor, dsCngFilter);
	}

	private void unregDataSourceChangedReceiver() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mDataSourceMonitor);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MyLog.d("VideoFragment", "onCreateView");
		View viewFolder = inflater.inflate(R.layout.gridview, null, false);

		View empty = viewFolder.findViewById(R.id.media_empty_content);
		mGridView = (GridView) viewFolder.findViewById(R.id.grid_view);
		mGridView.setEmptyView(empty);

		mListView = (ListView) viewFolder.findViewById(R.id.list_view);
		mListView.setEmptyView(empty);

		if (mViewMode == 0) {
			mGridView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mCustView = mListView;
		} else {
			Configuration configuration = getResources().getConfiguration();
			if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
				mGridView.setColumnWidth(Utils.getScreenPxWidth(getActivity())
						/ 2 + 2);
			}
			mGridView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mCustView = mGridView;
		}

		myPrgBar = (ProgressBar) viewFolder.findViewById(R.id.prgbar);

		ImageView imageView = (ImageView) viewFolder
				.findViewById(R.id.media_empty_image);
		TextView textView = (TextView) viewFolder
				.findViewById(R.id.media_empty_text);
		imageView.setImageResource(R.drawable.no_videos);
		textView.setText(R.string.no_videos);

		mCustView.setAdapter(mAdapter);
		mCustView.setOnItemClickListener(mOnItemClickListener);
		mCustView.setOnItemLongClickListener(onItemLongClickListener);
		mCustView.setOnScrollListener(onScrollListener);
		
		registerForContextMenu(mCustView);

		mFileOperator = new FileOperator(getActivity());

		return viewFolder;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MyLog.d("VideoFragment", "onCreate");
		try {
			int icurPos = SpinnerList.getCurrentSelection();
			initCustValues(icurPos);
		} catch (IllegalStateException e) {
			MyLog.custException("VideoFragment", "", e);
		}
		if (savedInstanceState != null) {
			strWhere = savedInstanceState.getString("SAVED_QUERY");
			mOptionMenuState = savedInstanceState.getInt("SAVED_OPTION_STATE");
			m_iMyItemsCount = savedInstanceState.getInt("SAVED_ITEM_COUNT");
			if (mOptionMenuState == 1) {
				String savedRoot = savedInstanceState.getString("SAVED_CUR_ROOT");
				String root = SpinnerList.getCurrentSpinnerItem().root;
				if (!TextUtils.isEmpty(savedRoot) && savedRoot.equals(root)) {
					bMultiSelectMode = true;
					long[] tempArray = savedInstanceState
							.getLongArray("SAVED_CHECK_LIST");
					ArrayList<Long> tmpList = new ArrayList<Long>();
					for (int i = 0; i < tempArray.length; i++) {
						tmpList.add(tempArray[i]);
					}
					addList2SelectedList(tmpList);
				} else {
					// If different, get normal menu.
					mOptionMenuState = 0;
				}
			}
		}
		mQueryHandler = new QueryHandler(mActivity);
		mAdapter = new CustomAdapter(mActivity);
		registerSdcardReceiver();
		regDataSourceChangedReceiver();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		MyLog.d("VideoFragment", "onPause");
	}

	@Override
	public void onStart() {
		MyLog.d("VideoFragment", "onStart");
		super.onStart();
	}

	@Override
	public void onStop() {
		MyLog.d("VideoFragment", "onStop");
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		MyLog.d("VideoFragment", "onResume");
	}

	@Override
	public void onDestroy() {
		unregisterSdcardReceiver();
		unregDataSourceChangedReceiver();
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mActivity = activity;
		mAP = (FileManagerApp) activity.getApplication();
		Bundle bundle = getArguments();
		if (bundle != null) {
			mFragmentIndex = bundle.getInt("FRAGMENT_INDEX_KEY");
			m_iFragmentType = bundle.getInt("FRAGMENT_TYPE_KEY");
		}
		MyLog.d("VideoFragment", "FragmentType: [" + m_iFragmentType + "]");
		mCustomContentObserver = new MediaContentObserver(mCustomObserverHandler);
		mSharedPFS = PreferenceManager.getDefaultSharedPreferences(mActivity);
		((FragmentListener) activity).onFragmentAttach(this, mFragmentIndex);
		countListener = (FragmentListener) activity;
		MyLog.d("VideoFragment", "onAttach");
	}

	@Override
	public void onDetach() {
		MyLog.d("VideoFragment", "onDetach");
		mUpdateContentHandler.removeCallbacks(checkItemRunnable);
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		MyLog.d("VideoFragment", "onDestroyView");
	}

	public void DoSearch(String strQuery, Bundle bundle) {
		String startdate = bundle.getString("startdate");
		String enddate = bundle.getString("enddate");
		long startsize = bundle.getLong("startsize", -1);
		long endsize = bundle.getLong("endsize", -1);
		if (!TextUtils.isEmpty(strQuery)) {
			String MODIFY_DATE = m_strQuery_MODIFY_DATE;
			String SIZE = m_strQuery_SIZE;
			if (SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_LOCAL) {
				if (!TextUtils.isEmpty(startdate)) {
					startdate = startdate.substring(0, startdate.length() - 3);
				}
				if (!TextUtils.isEmpty(enddate)) {
					enddate = enddate.substring(0, enddate.length() - 3);
				}
			}
			strWhere = m_strQuery_DISPLAY_NAME + " LIKE " + "'" + "%"
					+ strQueryFilter(strQuery) + "%" + "'" + " escape '\\'";

			if (!TextUtils.isEmpty(startdate)) {
				strWhere = strWhere + " and " + MODIFY_DATE + " >= "
						+ startdate;
			}
			if (!TextUtils.isEmpty(enddate)) {
				strWhere = strWhere + " and " + MODIFY_DATE + " <= " + enddate;
			}
			if (startsize != -1) {
				strWhere = strWhere + " and " + SIZE + " >= " + startsize;
			}
			if (endsize != -1) {
				strWhere = strWhere + " and " + SIZE + " <= " + endsize;
			}
		}
		resetLoader(true);
		mOptionMenuState = 2;
		getActivity().invalidateOptionsMenu();
		mAdapter.notifyDataSetChanged();
	}
	
	private void resetLoader() {
		startQuery();
	}
	
	private void resetLoader(boolean isSearch) {
		startQuery(isSearch);
	}


	private void initCustContentObserver() {
		if (mCustomContentObserver != null && mActivity != null) {
			mActivity.getContentResolver().unregisterContentObserver(
					mCustomContentObserver);
			mActivity.getContentResolver().registerContentObserver(
					m_uriQuery_URI, true, mCustomContentObserver);
		}
	}

	
}
