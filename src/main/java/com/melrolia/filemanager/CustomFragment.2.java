package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrolia.ScoringMech.ScoringMech;
import com.melrolia.cloudclient.CloudStoreInfo;
import com.melrolia.filemanager.contentobserver.MediaContentObserver;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.provider.ApksProvider;
import com.melrolia.filemanager.provider.ApksScaner;
import com.melrolia.log.MyLog;
import com.google.analytics.tracking.android.EasyTracker;
import java.util.ArrayList;

@SuppressLint({"HandlerLeak", "NewApi"})
public class CustomFragment extends Fragment		
{
	public static int  QUERY_TOKEN 					= 34;
	private static int mOptionMenuState 			= 0;
	private static String strWhere 					= "";
	
	private Cursor mCursor;
	private GridView mGridView;
	private ListView mListView;
	private AbsListView mCustView;
	private Activity mActivity;
	private boolean bMultiSelectMode;
	private FragmentListener countListener;
	private CustomAdapter mAdapter;
	private CheckItemTask mCheckItemTask;
	private QueryHandler mQueryHandler;
	private FileOperator  mFileOperator;
	private ProgressBar myPrgBar;
	CustomFragment sActivity;
	private int mViewMode = 1;
	private int m_iSortType = 2;
	/** 1 - Image, 2 - Video, 3 - Audio, 4 - APK; anything else is treated as Image */
	private int m_iFragmentType;
	private MediaContentObserver mCustomContentObserver;
	private String m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";
	private String m_strViewModeKey = "FRAGMENT_IMAGE_VIEWMODE_KEY";
	private Uri    m_uriQuery_URI;
	private String m_strQuery_ID;
	private String m_strQuery_DATA;
	private String m_strQuery_SIZE;
	private String m_strQuery_DISPLAY_NAME;
	private String m_strQuery_MIME_TYPE;
	private String m_strQuery_MODIFY_DATE;
	private String m_strQuery_PATH;
	private String m_strQuery_ALBUM_ID;
	private String strOrder = "";
    private SharedPreferences mSharedPFS = null;
	private FileManagerApp mAP = null;
	private int m_iMyItemsCount = 0;
	private StorageType mDataSourceType = StorageType.TYPE_LOCAL;
	private int mFragmentIndex = 0;
	private SpinnerListItem mCurSpinnerListItem = null;
	private String mAppID = "";
	private EasyTracker easyTracker = null;

	private void registerSdcardReceiver(){
		IntentFilter updateFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		updateFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		updateFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		updateFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		updateFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		updateFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		updateFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		updateFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media mount and scanner broadcasts carry a file: data URI, so without this scheme the
		// filter would match none of them.
		updateFilter.addDataScheme("file");
		getActivity().registerReceiver(mSDcardMonitor, updateFilter);
	}
	
	private void unregisterSdcardReceiver(){
		getActivity().unregisterReceiver(mSDcardMonitor);
	}
	
	private void clearCursorAdapter(){
		if(mCursor != null){
			mCursor.close();
			mCursor = null;
		}
		if(mAdapter != null) 
			mAdapter.notifyDataSetChanged();
	}
	
	// Any media mount or scanner change simply re-runs the query.
	private BroadcastReceiver mSDcardMonitor = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			startQuery();
		}
		
	};

	private Runnable checkItemRunnable = new Runnable() {
		@Override
		public void run() {
			doCheckItemTask();
		}
	};
	
	private void regDataSourceChangedReceiver() {
		IntentFilter filter = new IntentFilter("SPINNER_ITEM_SELECTED_CHANGE");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDataSourceMonitor,filter);
	}

	private void unregDataSourceChangedReceiver() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDataSourceMonitor);
	}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	MyLog.d("CustomFragment", "onCreateView");
    	// Inflated without a parent; the fragment framework attaches the view to its container.
    	View view = inflater.inflate(R.layout.gridview, null, false);
    	View empty = view.findViewById(R.id.media_empty_content);

		mGridView = (GridView) view.findViewById(R.id.grid_view);
		mGridView.setEmptyView(empty);
		
		mListView = (ListView)view.findViewById(R.id.list_view);
		mListView.setEmptyView(empty);
		// onCreate has already read mViewMode from preferences, so the visible list or grid
		// matches the stored view mode. The adapter and listeners are set on whichever view is
		// shown.
		if( mViewMode == 0){
			mGridView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mCustView = mListView;
		}else{
			mGridView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mCustView = mGridView;
		}
		
		myPrgBar = (ProgressBar) view.findViewById(R.id.prgbar);
		ImageView emptyImage = (ImageView) view.findViewById(R.id.media_empty_image);
		TextView emptyText = (TextView) view.findViewById(R.id.media_empty_text);
		switch(m_iFragmentType){
		case 1:
			emptyImage.setImageResource(R.drawable.no_photos);
			emptyText.setText(R.string.no_photos);
			break;
		case 2:
			emptyImage.setImageResource(R.drawable.no_videos);
			emptyText.setText(R.string.no_videos);
			break;
		case 3:
			emptyImage.setImageResource(R.drawable.no_songs);
			emptyText.setText(R.string.no_audios);
			break;
		case 4:
			emptyImage.setImageResource(R.drawable.no_apks);
            emptyText.setText(R.string.no_applications);
			break;
		default:
			emptyImage.setImageResource(R.drawable.no_photos);
			emptyText.setText(R.string.no_photos);
		}
			
	    mCustView.setAdapter(mAdapter);
	    mCustView.setOnItemClickListener(mOnItemClickListener);
	    mCustView.setOnScrollListener(onScrollListener);
		registerForContextMenu(mCustView);
		mFileOperator = new FileOperator(getActivity());
    	
	
		return view;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLog.d("CustomFragment", "onCreate");
		// initCustValues reads mSharedPFS and the fragment type, so it depends on onAttach having
		// run first. An IllegalStateException from the spinner list is logged, and the default
		// query settings are left in place.
		try {
			int icurPos = SpinnerList.getCurrentSelection();
	      	initCustValues(icurPos);
		}
		catch (IllegalStateException e) {
      		MyLog.custException("CustomFragment", "", e);
		}
		
		if(savedInstanceState != null){
			strWhere = savedInstanceState.getString("SAVED_QUERY");
    		mOptionMenuState = savedInstanceState.getInt("SAVED_OPTION_STATE");
    		m_iMyItemsCount = savedInstanceState.getInt("SAVED_ITEM_COUNT");

    		// Multi-select is restored only when the saved storage root still matches the current
    		// spinner root. If it differs, the saved selection belongs to another source, so it is
    		// dropped and the menu state goes back to 0.
    		if(mOptionMenuState == 1){
    			String savedRoot = savedInstanceState.getString("SAVED_CUR_ROOT");
    			String root = SpinnerList.getCurrentSpinnerItem().root;
				if (!TextUtils.isEmpty(savedRoot)
						&& savedRoot.equals(root)) {
    				bMultiSelectMode = true;
    				// This array is always written by onSaveInstanceState, even when it is empty,
    				// so it is present whenever state 1 was saved.
    				long[] tempArray = savedInstanceState.getLongArray("SAVED_CHECK_LIST");
    				ArrayList<Long> tmpList = new ArrayList<Long>();
    			    for(int i=0;i<tempArray.length;i++){
    			    	tmpList.add(tempArray[i]);
    			    	}
    			    addList2SelectedList(tmpList);
    			} else {
    				mOptionMenuState = 0;
    			}
    		}
		}
		
		sActivity = this;
		
		// These objects and receivers are created in onCreate, not onCreateView, so they outlive
		// view recreation. onDestroy releases all of them.
		mQueryHandler = new QueryHandler(mActivity);
		mAdapter = new CustomAdapter(mActivity);
		regApkScanStateChangedReceiver();
		registerApkScanerReceiver();
		registerSdcardReceiver();
		regDataSourceChangedReceiver();
		initWaitDialog();
		regNetWorkChangeBroadcastReceiver();
		easyTracker = EasyTracker.getInstance(mActivity);
		String strAction = getActivity().getIntent().getAction();
		if ("com.melrolia.action.SEARCH_RESULT_VIEW".equals(strAction)) {
			ScoringMech.finishTask(0, 1);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("SAVED_QUERY", strWhere);
		outState.putString("SAVED_CUR_ROOT", SpinnerList.getCurrentSpinnerItem().root);
		outState.putInt("SAVED_OPTION_STATE", mOptionMenuState);
		outState.putInt("SAVED_ITEM_COUNT", m_iMyItemsCount);
		// The selected ids are flattened into a long array so they can go into the Bundle.
		// onCreate rebuilds the list from it.
		long[] tempArray = new long[getSelectedSize()];
		for(int i=0;i<getSelectedSize();i++){
			tempArray[i] = getSelectedItem(i);
		}
		outState.putLongArray("SAVED_CHECK_LIST", tempArray);
	}

    @Override
	public void onPause() {
    	super.onPause();
    	MyLog.d("CustomFragment", "onPause");
	}

    @Override
	public void onStart() {
		MyLog.d("CustomFragment", "onStart");
        super.onStart();
		// On each start, the APK scan service is started only for local APK fragments, and only
		// when the application reports that a scan is needed.
		if (mDataSourceType == StorageType.TYPE_LOCAL && m_iFragmentType == 4) {
			startLocalApkScan();
		}
	}

	private void startLocalApkScan() {
		if (mAP != null && mAP.isNeedScanApk()) {
			getActivity().startService(new Intent(getActivity(), ApksScaner.class));
		}
	}

	@Override
	public void onStop() {
		MyLog.d("CustomFragment", "onStop");
        super.onStop();
	}

	@Override
	public void onResume() {
        super.onResume();
		MyLog.d("CustomFragment", "onResume");
	}

	@Override
	public void onDestroy() {
		unregNetWorkChangeBroadcastReceiver();
		unregApkScanStateChangedReceiver();
		unregisterSdcardReceiver();
		unregDataSourceChangedReceiver();
    	sActivity = null;
    	unregisterApkScannerReceiver();
    	// The content observer is unregistered here, on every destroy, whether or not
    	// initCustContentObserver ever registered it.
    	mActivity.getContentResolver().unregisterContentObserver(mCustomContentObserver);
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
		mAP = (FileManagerApp) activity.getApplication();
        Bundle bundle = this.getArguments();
        if(bundle != null){
        	mFragmentIndex = bundle.getInt("FRAGMENT_INDEX_KEY");
        	m_iFragmentType = bundle.getInt("FRAGMENT_TYPE_KEY");
        }
        MyLog.d("CustomFragment", "FragmentType: [" + m_iFragmentType + "]");
        mCustomContentObserver = new MediaContentObserver(mCustomObserverHandler);
		mSharedPFS = PreferenceManager.getDefaultSharedPreferences(mActivity);
		
		// The activity must implement FragmentListener, or the cast throws ClassCastException.
		switch(m_iFragmentType){
		case 1:
			 ((FragmentListener) activity).onFragmentAttach(this, mFragmentIndex);
			 break;		 
		case 2:
			 ((FragmentListener) activity).onFragmentAttach(this, mFragmentIndex);
			 break;
		case 3:
			((FragmentListener) activity).onFragmentAttach(this, mFragmentIndex);
			break;
		case 4:
			((FragmentListener) activity).onFragmentAttach(this, mFragmentIndex);
			break;
		default:
			 ((FragmentListener) activity).onFragmentAttach(this, mFragmentIndex);
			 break;
		}
		countListener = (FragmentListener)activity;
		MyLog.d("CustomFragment", "onAttach");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		MyLog.d("CustomFragment", "onDetach");
		mUpdateContentHandler.removeCallbacks(checkItemRunnable);
		if(mCheckItemTask != null){
			mCheckItemTask.cancel(true);
			mCheckItemTask = null; 
		}
		mAP = null;
		// The cursor is closed on detach so it is not held after the activity is gone.
		if(mCursor != null){
			mCursor.close();
			mCursor = null;
		}
		// Every branch makes the same call; the switch only mirrors the type values.
		switch(m_iFragmentType){
		case 1:
			((FragmentListener) getActivity()).onFragmentDetach(this, mFragmentIndex);
			break;		
		case 2:
			((FragmentListener) getActivity()).onFragmentDetach(this, mFragmentIndex);
			break;
		case 3:
			((FragmentListener) getActivity()).onFragmentDetach(this, mFragmentIndex);
			break;
		case 4:
			((FragmentListener) getActivity()).onFragmentDetach(this, mFragmentIndex);
			break;
		default:
			((FragmentListener) getActivity()).onFragmentDetach(this, mFragmentIndex);
			break;
		}
		countListener = null;
	}
	
	@Override 
	public void onDestroyView(){
		super.onDestroyView();
		MyLog.d("CustomFragment", "onDestroyView");
	}

	// Escapes a raw search term so it can be placed inside a LIKE '%...%' pattern. Every other
	// character is copied unchanged, and an empty input gives an empty result.
	public String strQueryFilter(String strQuery){
		StringBuilder convertQuery = new StringBuilder();
		char filter;
		
		for (int i = 0; i < strQuery.length(); i++){
			filter = strQuery.charAt(i);
			// Characters that are wildcards in SQL LIKE are prefixed with a backslash, which the
			// caller declares as the escape character; a single quote is doubled so the term
			// cannot close the string literal. Example: "50%_it's" becomes "50\%\_it''s".
			if(filter == '%' || filter == '_' || filter == '!'){
				convertQuery = convertQuery.append("\\" + filter);
			}
			else if(filter == '\''){
				convertQuery = convertQuery.append("'" + filter);
			}
			else{
				convertQuery = convertQuery.append(filter);
			}
		}
		
		return convertQuery.toString();
	}
	
	private String startdate = "";
	private String enddate = "";
	private long startsize;
	private long endsize;
	public void DoSearch(String strQuery, Bundle bundle) {
		startdate = bundle.getString("startdate");
		enddate = bundle.getString("enddate");
		startsize = bundle.getLong("startsize", -1);
		endsize = bundle.getLong("endsize", -1);
		// An empty search term keeps the previous strWhere, because it is static and is also
		// restored from saved state. The query is still re-run and the menu still changes to the
		// search state.
		if (!TextUtils.isEmpty(strQuery)) {
			String MODIFY_DATE = m_strQuery_MODIFY_DATE;
			String SIZE = m_strQuery_SIZE;
			if ((m_iFragmentType == 1
					|| m_iFragmentType == 3
					|| m_iFragmentType == 2)
					&& SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_LOCAL) {
				if (!TextUtils.isEmpty(startdate)) {
					// For local image, video and audio sources the last three characters of each
					// date bound are cut off. This matches millisecond text to a column held in
					// seconds, for example "1700000000123" becomes "1700000000". The trim happens
					// before the values are parsed, so a bound shorter than three characters would
					// throw here.
					startdate = startdate.substring(0, startdate.length() - 3);
				}
				if (!TextUtils.isEmpty(enddate)) {
					enddate = enddate.substring(0, enddate.length() - 3);
				}
			}
			StringBuilder countQuery = new StringBuilder();
			countQuery.append(m_strQuery_DISPLAY_NAME).append(" LIKE '%")
					.append(strQueryFilter(strQuery)).append("%' escape '\\'");
			// A date bound is only appended when it parses as a whole number. Text that does not
			// parse is logged and left out, so the other conditions still apply.
			if (!TextUtils.isEmpty(startdate)) {
				appendDateBound(countQuery, MODIFY_DATE, " >= ", startdate);
			}
			if (!TextUtils.isEmpty(enddate)) {
				appendDateBound(countQuery, MODIFY_DATE, " <= ", enddate);
			}
			// A size of -1 is the "not given" marker that getLong returns when the key is missing,
			// so -1 can never be used as a real bound.
			if (startsize != -1) {
				countQuery.append(" and ").append(SIZE).append(" >= ")
						.append(startsize);
			}
			if (endsize != -1) {
				countQuery.append(" and ").append(SIZE).append(" <= ")
						.append(endsize);
			}
			strWhere = countQuery.toString();
		}
		resetLoader();
		// Menu state 2 marks search results; onCreate only restores multi-select for state 1.
		mOptionMenuState = 2;
		getActivity().invalidateOptionsMenu();
		mAdapter.notifyDataSetChanged();
	}

	// Adds "and <column><op><number>" to the query. Only the parsed long is written into the SQL,
	// never the raw text.
	private static void appendDateBound(StringBuilder query, String column, String op, String value) {
		try {
			long date = Long.parseLong(value.trim());
			query.append(" and ").append(column).append(op).append(date);
		} catch (NumberFormatException e) {
			MyLog.d("CustomFragment", "Invalid date bound: " + value);
		}
	}

	private void resetLoader(){
		startQuery();
	}

	private void initCustContentObserver() {
		if (mCustomContentObserver != null && mActivity != null) {

			// The observer is first removed so that a change of data source never leaves it
			// registered on two URIs.
			mActivity.getContentResolver().unregisterContentObserver(
					mCustomContentObserver);
			// Local APK lists watch the APK provider. Other local types, and the two cloud-agent
			// types, watch the query URI. Plain cloud sources register no observer.
			if (mDataSourceType == StorageType.TYPE_LOCAL) {
				if (m_iFragmentType == 4) {
					Uri monitorUri = ApksProvider.getContentUri();
					mActivity.getContentResolver().registerContentObserver(monitorUri, true, mCustomContentObserver);
				} else {
					mActivity.getContentResolver().registerContentObserver(
							m_uriQuery_URI, true, mCustomContentObserver);
				}
			} else {
				if (mDataSourceType == StorageType.TYPE_CLOUDAGENT_BAIDU) {
					mActivity.getContentResolver().registerContentObserver(
							m_uriQuery_URI, true, mCustomContentObserver);
				} else if (mDataSourceType == StorageType.TYPE_CLOUDAGENT_SUGARSYNC) {
					mActivity.getContentResolver().registerContentObserver(
							m_uriQuery_URI, true, mCustomContentObserver);
				}
			}
		}
	}

	private void initCustValues(int iCurSpinnerPos) {
		final SpinnerListItem item = SpinnerList.getSpinnerListItem(iCurSpinnerPos);
		mDataSourceType = item.type;
		mCurSpinnerListItem = item;
		if (item.type == StorageType.TYPE_LOCAL) {
			switch (m_iFragmentType) {
			case 1:
				m_uriQuery_URI = Images.Media.EXTERNAL_CONTENT_URI;
				m_strQuery_ID = BaseColumns._ID;
				m_strQuery_DISPLAY_NAME = Images.Media.DISPLAY_NAME;
				m_strQuery_MIME_TYPE = FileColumns.MIME_TYPE;
				m_strQuery_DATA = Images.Media.DATA;
				m_strQuery_SIZE = Images.Media.SIZE;
				m_strQuery_MODIFY_DATE = Images.Media.DATE_MODIFIED;
				// QUERY_TOKEN is static, so the most recently initialised fragment sets it for
				// every instance.
				QUERY_TOKEN = 34;
				break;
			case 2:
				m_uriQuery_URI = Video.Media.EXTERNAL_CONTENT_URI;
				m_strQuery_ID = BaseColumns._ID;
				m_strQuery_DISPLAY_NAME = Video.Media.DISPLAY_NAME;
				m_strQuery_MIME_TYPE = FileColumns.MIME_TYPE;
				m_strQuery_DATA = Video.Media.DATA;
				m_strQuery_SIZE = Video.Media.SIZE;
				m_strQuery_MODIFY_DATE = Video.Media.DATE_MODIFIED;
				QUERY_TOKEN = 36;
				break;
			case 3:
				m_uriQuery_URI = Audio.Media.EXTERNAL_CONTENT_URI;
				m_strQuery_ID = BaseColumns._ID;
				m_strQuery_DISPLAY_NAME = Audio.Media.DISPLAY_NAME;
				m_strQuery_MIME_TYPE = FileColumns.MIME_TYPE;
				m_strQuery_ALBUM_ID = Audio.Media.ALBUM_ID;
				m_strQuery_DATA = Audio.Media.DATA;
				m_strQuery_SIZE = Audio.Media.SIZE;
				m_strQuery_MODIFY_DATE = Audio.Media.DATE_MODIFIED;
				QUERY_TOKEN = 35;
				break;
			case 4:
				m_uriQuery_URI = ApksProvider.getContentUri();
				// The APK provider uses its own column names and has no MIME type column, so sort
				// type 3 orders by "null ASC".
				m_strQuery_ID = "_id";
				m_strQuery_DISPLAY_NAME = "name";
				m_strQuery_PATH = "path";
				m_strQuery_SIZE = "size";
				m_strQuery_MODIFY_DATE = "modify";
				QUERY_TOKEN = 37;
				break;
			default:
				m_uriQuery_URI = Images.Media.EXTERNAL_CONTENT_URI;
				m_strQuery_ID = BaseColumns._ID;
				m_strQuery_DISPLAY_NAME = Images.Media.DISPLAY_NAME;
				m_strQuery_MIME_TYPE = FileColumns.MIME_TYPE;
				m_strQuery_DATA = Images.Media.DATA;
				m_strQuery_SIZE = Images.Media.SIZE;
				m_strQuery_MODIFY_DATE = Images.Media.DATE_MODIFIED;
				QUERY_TOKEN = 34;
				break;
			}
		} else if (item.type == StorageType.TYPE_CLOUD) {
			m_strQuery_ID = BaseColumns._ID;
			
			m_strQuery_DATA = "_data";
			
			m_strQuery_DISPLAY_NAME = "_display_name";
			
			m_strQuery_MIME_TYPE = "mime_type";
			
			m_strQuery_SIZE = "_size";
			
			m_strQuery_MODIFY_DATE = "date_modified";
			
			m_uriQuery_URI = item.cloudAccountInfo.getFileUri();
			
			mAppID = item.appid;
		} else {
			m_strQuery_ID = BaseColumns._ID;

			m_strQuery_DATA = "fullPath";

			m_strQuery_DISPLAY_NAME = "DisplayName";

			m_strQuery_MIME_TYPE = "MediaType";
			
			m_strQuery_SIZE = "Size";
			
			m_strQuery_MODIFY_DATE = "LastModified";
			
			if (item.type == StorageType.TYPE_CLOUDAGENT_BAIDU) {
				m_uriQuery_URI = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI;
			} else {
				m_uriQuery_URI = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI;
			}
			// The app id is taken from the current spinner item, not from the item at
			// iCurSpinnerPos.
			mAppID = SpinnerList.getCurrentSpinnerItem().appid;
		}

		switch (m_iFragmentType) {
		case 1:
			m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";
			m_strViewModeKey = "FRAGMENT_IMAGE_VIEWMODE_KEY";
			break;
		case 2:
			m_strSortPrefsKey = "FRAGMENT_VIDEO_SORT_PREFS_KEY";
			m_strViewModeKey = "FRAGMENT_VIDEO_VIEWMODE_KEY";
			break;
		case 3:
			m_strSortPrefsKey = "FRAGMENT_AUDIO_SORT_PREFS_KEY";
			m_strViewModeKey = "FRAGMENT_AUDIO_VIEWMODE_KEY";
			break;
		case 4:
			m_strSortPrefsKey = "FRAGMENT_APK_SORT_PREFS_KEY";
			m_strViewModeKey = "FRAGMENT_APK_VIEWMODE_KEY";
			break;
		default:
			m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";
			m_strViewModeKey = "FRAGMENT_IMAGE_VIEWMODE_KEY";
			break;
		}

		// Get Sort Type
		m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey,
				2);
		mViewMode = mSharedPFS.getInt(m_strViewModeKey,
				1);

		// 0 - name, 1 - size, 2 - date, 3 - type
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
		initCustContentObserver();
	}
}
