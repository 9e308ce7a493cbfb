/*
 * Runs a file picker for the favorites feature. initSelectMode turns the launching intent into a
 * fetch mode: a MIME filter, an extension, crop and multi-select flags, and a starting volume
 * index. getVolumeItems then fills the shared FavoriteSelectList with local and cloud storage
 * entries, and initViewPager hosts one FavoriteSelectFragment that receives the mode as arguments.
 * Fragments report themselves through onFragmentAttach into mFragmentMap, keyed by page. Back, OK
 * and cloud list responses are forwarded to the fragment on the current page, and selection counts
 * come back through mCommonHandler to update the title. A media mount receiver rebuilds the volume
 * list and announces the new position with a local broadcast.
 */
package com.melrolia.filemanager.myfavorite;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.cloudagent.CloudAgentCallbackListener;
import com.melrolia.cloudagent.CloudAgentManager;
import com.melrolia.cloudagent.CloudAgentResponseType;
import com.melrolia.cloudagent.OAUTH_STATE;
import com.melrolia.filemanager.FragmentListener;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.TabSpinnerAdapter;
import com.melrolia.filemanager.VolumeSpinnerAdapter;
import com.melrolia.filemanager.data.FavoriteSelectList;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.StorageManagerHelper;
import com.melrolia.filemanager.util.StorageVolumeHelper;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.lanclient.LanDeviceUtil;
import com.melrolia.log.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the fragment host, the cloud agent callback target, the click listener for the home-back
 * view, and the selection listener for FavoriteSelectFragment.
 */
public class FavoriteSelectActivity extends Activity implements FragmentListener,CloudAgentCallbackListener,
		View.OnClickListener, FavoriteSelectFragment.OnSelectListener{

	private final String TAG = "FileSelectActivity";
	private ViewPager mViewPager;
    
    //mFragmentMap, ensured the correct of view managered by ViewPager adapter.
    @SuppressLint("UseSparseArrays") 
    private Map<Integer, Fragment> mFragmentMap = new HashMap<Integer, Fragment>();

	private TabSpinnerAdapter mTabSpinnerAdapter;
	private VolumeSpinnerAdapter mVolumeSpinnerAdapter;
	private Spinner mVolumeSpinner = null;
	private TextView mTitleText = null;
	private ImageView mHomeBack = null;
	private boolean mRegisterFileManagerReceiver = false;
	private boolean mRgisterCloudAgentCallbackListenr = false;
	/**
	 * Action of the local broadcast sent by sendStorageChangedBroadCast; the extra
	 * SPINNERLIST_CUR_POSITION carries the newly selected volume index.
	 */
	public	static final String FILE_SELECT_SPINNER_ITEM_SELECTED_CHANGE = "FILE_SELECT_SPINNER_ITEM_SELECTED_CHANGE" ;
	/**
	 * The ordinal of the chosen constant is written into the fragment arguments as
	 * FETCH_FILE_TYPE, so reordering these constants changes what the receiving side decodes.
	 */
	public static enum FETCH_TYPE{
		FETCH_TYPE_ALL,
		FETCH_TYPE_IMAGE,
		FETCH_TYPE_VIDEO,
		FETCH_TYPE_AUDIO,
		FETCH_TYPE_SPECIAL,
		FETCH_TYPE_EXTNAME,
		FETCH_TYPE_SUBTITLE,
		FETCH_TYPE_FOLDER
	};
	
	private static final String FETCH_IMAGE  = "image/*";
	private static final String FETCH_VIDEO	  = "video/*";
	private static final String FETCH_AUDIO	  = "audio/*";
	private static final String FETCH_ALL = "*/*";
	private static final String FETCH_BITTORRENT = "application/x-bittorrent";
	private static final String FETCH_SUBTITLE	= "application/smil";
	/**
	 * Extras key for crop mode; any non-empty string stored under it turns on mIsCropImage for
	 * image requests.
	 */
	private static final String FETCHMODE_CROP_EXTRAS = "crop";
	private FETCH_TYPE mFetchType = FETCH_TYPE.FETCH_TYPE_ALL;
	/**
	 * Left empty for FETCH_TYPE_EXTNAME and FETCH_TYPE_SUBTITLE, and when the intent carries no
	 * type, because those paths filter without a MIME pattern.
	 */
	private String mFetchMimeType = "";
	private String mFetchExtName = "";
	//image crop mode.
	private boolean mIsCropImage = false;
	private boolean mIsMultiMode = false;
	private LinearLayout mSelectfileBtn;
	private Button mBtnCancel;
	private Button mBtnOK;
	/**
	 * Index into FavoriteSelectList used as the initial current selection; set from the
	 * favorite-select action extra, otherwise 0.
	 */
	private int mVolumeID = 0;
	private static int	m_gCurPageIndex = 0;
	/**
	 * Static, so it is shared across instances; it holds the selection that was current before the
	 * last spinner change and is the fallback code in sendStorageSwitchMsg for negative input.
	 */
	private static int  m_iPrePos = 0;
	private CloudAgentManager mCloudAgentManager = null;
	private List<String>	mRegLanCallbacks = new ArrayList<String>();
	private OAUTH_STATE		mOauthState = OAUTH_STATE.NONE;
	
	/**
	 * -1 means not yet set; initViewPager records the pager's first item only once.
	 */
	private int mCurrentPostion = -1;
	private ProgressDialog mFileLoaderPrgDialog = null;
	/**
	 * True once onCreate has completed. While it is true, getVolumeItems returns false without
	 * rebuilding anything, and the storage receiver clears it before each rebuild.
	 */
	private boolean mFirstLoad = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Must run before getVolumeItems and initViewPager, because it sets mFetchType, mVolumeID
		// and the flags those steps read.
		initSelectMode();
		
		// With no usable volume the activity closes at once, after telling the user that the
		// storage is gone.
		if (!getVolumeItems()) {
			// super.onCreate is still called on this early exit, because the framework requires it
			// before onCreate returns, even when the activity is finishing.
			super.onCreate(savedInstanceState);
			showToast(R.string.fih_file_browser_sdcard_removed_txt);
			finish();
			return;
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enhance_selectfile);

		initActionbar();
		initViewPager();
		initPanelButton();
		setupActionbarStyle();
		
		//set local callback
		StorageVolumeUtil.resetMountPoint(getApplication());
		regFileManagerReceiver();
		
		initLoaderWaitDlg();
		
		if (null != mCloudAgentManager && mCloudAgentManager.isCloudAgentServiceConnected()) {
			mRgisterCloudAgentCallbackListenr = true;
		}
		
		mFirstLoad = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// On return to the foreground, resynchronizes the spinner with the shared selection, which
		// may have changed while paused.
		isNeedRefreshVolumeList();
		isNeedReciveCloudFileList();
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	
	@Override
	protected void onDestroy() { 
		// Safe to call after the early finish in onCreate, because unregFileManagerReceiver checks
		// the registration flag.
		unregFileManagerReceiver();
		if (mRgisterCloudAgentCallbackListenr) {
			mRgisterCloudAgentCallbackListenr = false;
		}
		super.onDestroy();
	}
	
    /**
     * Picks the title by storage type: a removable local volume shows its description, internal
     * storage shows the "my phone" string, and a cloud entry shows its cloud name. Other types
     * leave the title as it was.
     */
    public void initTopbarTitle(SpinnerListItem item){
		if (item.type == StorageType.TYPE_LOCAL) {
    		if (item.isRemovable) {
    			mTitleText.setText(item.description);
    		} else {
    			mTitleText.setText(getResources().getString(R.string.drag_type_my_phone));
    		}
    	} else if (item.type == StorageType.TYPE_CLOUD) {
    		mTitleText.setText(item.cloudAccountInfo.cloudNodeInfo.cloudName);
    	}
	}

	/**
	 * Keeps at most one fragment per page position, with the newest attach winning. The map is the
	 * only way the activity finds the fragment for the current page.
	 */
	@Override
	public void onFragmentAttach(Fragment fragment, int iPosition) {
		   if (mFragmentMap.containsKey(iPosition)) {
	            mFragmentMap.remove(iPosition);
		   }

             mFragmentMap.put(iPosition, fragment);	
	}

	@Override
	public void onFragmentDetach(Fragment fragment, int iPosition) {
		 if (mFragmentMap.containsKey(iPosition)) {
            mFragmentMap.remove(iPosition);		
		 }
          
	}

	/**
	 * The fragment returns true when it is already at its root folder; only then does the activity
	 * close. If no fragment is registered for the page, get returns null, the instanceof test
	 * fails and the default back runs.
	 */
	@Override
	public void onBackPressed() {
		int index = mViewPager.getCurrentItem(); 
		Fragment fragment = mFragmentMap.get(index);  
        if (fragment instanceof FavoriteSelectFragment) {
            boolean root = ((FavoriteSelectFragment) fragment).onBackPressed();
            if (root)
                super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
    
    @SuppressLint({ "DefaultLocale", "InlinedApi" })
	private void initSelectMode(){
    	Intent i = getIntent();
		if( null != i ){
			String action = i.getAction();
			if (Intent.ACTION_GET_CONTENT.equals(action)){
				// The result is preset to cancelled, so leaving without picking reports
				// RESULT_CANCELED to the caller.
				setResult(RESULT_CANCELED);
				String fetchType = i.getType();
				// EXTRA_ALLOW_MULTIPLE exists only from API 18 (JELLY_BEAN_MR2), so multi-select
				// is forced off below that level.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
					mIsMultiMode = i.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
				} else {
					mIsMultiMode = false;
				}
			
				if( !TextUtils.isEmpty(fetchType) ){
					//image fetch mode.
					if( fetchType.toLowerCase().startsWith("image/")){

						Bundle extras = i.getExtras();
						if( null != extras ){
							String isCrop = extras.getString(FETCHMODE_CROP_EXTRAS);
							if( !TextUtils.isEmpty(isCrop)){
								mIsCropImage = true;
							}
						}else if (Build.VERSION.SDK_INT <19){
							Utils.sendScanBroadCastMounted(this);
						}

						mFetchType = FETCH_TYPE.FETCH_TYPE_IMAGE;
						mFetchMimeType = FETCH_IMAGE;
					//video fetch mode.
					}else if( fetchType.toLowerCase().startsWith(("video/"))){
						mFetchType = FETCH_TYPE.FETCH_TYPE_VIDEO;
						mFetchMimeType = FETCH_VIDEO;
						if (Build.VERSION.SDK_INT <19){
							Utils.sendScanBroadCastMounted(this);
						}
					//audio fetch mode.
					}else if( fetchType.toLowerCase().startsWith(("audio/"))){
						mFetchType = FETCH_TYPE.FETCH_TYPE_AUDIO;
						mFetchMimeType = FETCH_AUDIO;
						if (Build.VERSION.SDK_INT <19){
							Utils.sendScanBroadCastMounted(this);
						}
						
					//all fetch mode
					}else if( fetchType.toLowerCase().equals(FETCH_ALL) ){
						mFetchType = FETCH_TYPE.FETCH_TYPE_ALL;
						mFetchMimeType = FETCH_ALL;
					//BT special fetch mode.
					} else if(fetchType.toLowerCase().equals(FETCH_BITTORRENT)){
						String extName = i.getStringExtra("FETCH_FILE_EXT_NAME");
						if( !TextUtils.isEmpty(extName) && extName.equals("torrent")){
							mFetchType = FETCH_TYPE.FETCH_TYPE_EXTNAME;
							mFetchExtName = extName;
						} else {
							mFetchType = FETCH_TYPE.FETCH_TYPE_SPECIAL;
							mFetchMimeType = fetchType.toLowerCase();
						}	
					}else if( fetchType.toLowerCase().equals(FETCH_SUBTITLE)){
						String extName = i.getStringExtra("FETCH_FILE_EXT_NAME");

						if( !TextUtils.isEmpty(extName) && extName.equals("subtitle")){
							mFetchType = FETCH_TYPE.FETCH_TYPE_SUBTITLE;
						} else {
							mFetchType = FETCH_TYPE.FETCH_TYPE_SPECIAL;
							mFetchMimeType = fetchType.toLowerCase();
						}	
					} else {
						mFetchType = FETCH_TYPE.FETCH_TYPE_SPECIAL;
						mFetchMimeType = fetchType.toLowerCase();
					}
				}
			} else if("com.melrolia.action.MYFAVORITE_SELECT".equals(action)){
				mFetchType = FETCH_TYPE.FETCH_TYPE_ALL;
				mFetchMimeType = FETCH_ALL;
				mIsMultiMode = true;
				
				int longVolumeID = i.getIntExtra("com.melrolia.extra.MYFAVORITE_VOLUME_ID", 0);
				mVolumeID = longVolumeID;
			
			} else {
				// finish only schedules the close, so onCreate still goes on to build the list and
				// the UI for this intent.
				showToast(R.string.fih_filebrowser_operation_not_supported);
				finish();
			}
		}
    }
    
    /**
     * The toast is shown only while the activity is attached to its application.
     */
    private void showToast(final int stringID){
    	if( null != getApplication() ){
    		Toast.makeText(FavoriteSelectActivity.this, stringID, Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * Returns only volumes whose state is "mounted" or "mounted_ro". The array size equals the
     * number of matching volumes and can be zero.
     */
    private StorageVolumeHelper []getStorageVolumes(Context context, boolean mounted) {
    	
    	StorageManagerHelper manager = StorageManagerHelper.getInstance(context);
        StorageVolumeHelper[] volumes = manager.getVolumeList();
        ArrayList<StorageVolumeHelper> list = new ArrayList<StorageVolumeHelper>(volumes.length);
        for (StorageVolumeHelper volume : volumes) {
            String state = manager.getVolumeState(volume.getPath());
            if ("mounted".equals(state) ||
                "mounted_ro".equals(state)) {
            	 list.add(volume);
            }
        }
        
        StorageVolumeHelper[] retVolumes = list.toArray(new StorageVolumeHelper[0]);
        return retVolumes;
    }
    
    /**
     * Rebuilds FavoriteSelectList from the global SpinnerList, keeping only local and cloud
     * entries, and selects mVolumeID. It returns true when at least one entry remains. For
     * example, an internal volume, an SD card and one entry of another type give a count of 2 and
     * true.
     */
    private boolean getVolumeItems() {
    	
    	if(mFirstLoad) {
    		return false;
    	}
    	
    	List<SpinnerListItem> info = new ArrayList<SpinnerListItem>();
			List<SpinnerListItem> spinneritems = SpinnerList.getSpinnerListItems();
			for (SpinnerListItem item : spinneritems)
			{
				if (item.type == StorageType.TYPE_LOCAL || item.type == StorageType.TYPE_CLOUD)
				{
					info.add(item);
				}
			}
			
    	Intent intent = getIntent();
		if (intent != null) {
			intent.getIntExtra("com.melrolia.wirelesshd.extra.accountId", -1);
		}
    	
    		// The LAN device refresh runs only for extension or subtitle picks, and only when a
    		// connected cloud agent supports LAN devices.
    		if( 
    			(mFetchType == FETCH_TYPE.FETCH_TYPE_EXTNAME ||
    			 mFetchType == FETCH_TYPE.FETCH_TYPE_SUBTITLE) &&
    				null != mCloudAgentManager && 
    				mCloudAgentManager.isCloudAgentServiceConnected() && 
    				mCloudAgentManager.isSupportLanDevice()
    		) {
    		//refresh lan device.
    		LanDeviceUtil.refreshLanDevice(getApplicationContext());
    	}
    	
    	// The list is cleared first so that repeated rebuilds from the storage receiver do not
    	// duplicate entries.
    	FavoriteSelectList.clearSpinnerListItems();
    			
		FavoriteSelectList.addVolumeInfo(info);
			int selection = mVolumeID;
			FavoriteSelectList.setCurrentSelection(selection);
			return FavoriteSelectList.getCount() > 0 ? true:false;
	}
	
	/**
	 * The spinner stays hidden either way. With more than one volume the title is hidden; with one
	 * or none it is shown with the "my phone" string.
	 */
	private void refreshActionBar() {
		ActionBar actionbar = this.getActionBar();
		if (FavoriteSelectList.getCount() > 1) {
			actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			if (mVolumeSpinner != null) {
				mVolumeSpinner.setVisibility(View.GONE);
			}
			if (mTitleText != null) {
				mTitleText.setVisibility(View.GONE);
			}
		} else {
			actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			if (mVolumeSpinner != null) {
				mVolumeSpinner.setVisibility(View.GONE);
			}
			if (mTitleText != null) {
				mTitleText.setVisibility(View.VISIBLE);
				mTitleText.setText(getResources().getString(R.string.drag_type_my_phone));
			}
		}
	}
	
	/**
	 * Both branches inflate the same custom layout and wire home-back to onClick. The title and
	 * spinner read FavoriteSelectList, so getVolumeItems must have filled it first.
	 */
	private void initActionbar(){
		if (FavoriteSelectList.getCount() > 1) {
			ActionBar actionbar = this.getActionBar();
			actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM );
			actionbar.setIcon(null);
			actionbar.setCustomView(R.layout.actionbar_spinner_selectfile);
			mHomeBack = (ImageView) findViewById(R.id.homeback);
			mHomeBack.setOnClickListener(this);
			createTitleText();
			createVolumeSpinner();
		} else {
			ActionBar actionbar = this.getActionBar();
			actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionbar.setCustomView(R.layout.actionbar_spinner_selectfile);
			actionbar.setIcon(null);
			mHomeBack = (ImageView) findViewById(R.id.homeback);
			mHomeBack.setOnClickListener(this);
			createTitleText();
			createVolumeSpinner();
		}
	}
	
	/**
	 * The adapter wraps the current FavoriteSelectList items, and mVolumeListener keeps the shared
	 * selection in step with the spinner. The spinner itself is kept hidden.
	 */
	private void createVolumeSpinner(){
		mVolumeSpinner = (Spinner)findViewById(R.id.volume_spinner);
		mVolumeSpinner.setVisibility(View.GONE);
    	if (mVolumeSpinner != null) {
            mVolumeSpinnerAdapter = new VolumeSpinnerAdapter(this,
            		FavoriteSelectList.getSpinnerListItems());
    		mVolumeSpinner.setAdapter(mVolumeSpinnerAdapter);
    		mVolumeSpinner.setOnItemSelectedListener(mVolumeListener);
    		mVolumeSpinner.setSelection(0);//default selection volume 0
    		
            if (FavoriteSelectList.getCount() > 1 ) {
            	mVolumeSpinner.setVisibility(View.GONE);
            } else {
            	mVolumeSpinner.setVisibility(View.GONE);
            	
            }
        }
	}
	
	/**
	 * The title is seeded from the current shared item, which must be non-null when at least one
	 * volume exists.
	 */
	private void createTitleText(){
		mTitleText = (TextView)findViewById(R.id.selectfile_title);
    	if (mTitleText != null) {
    		mTitleText.setVisibility(View.VISIBLE);
    		initTopbarTitle(FavoriteSelectList.getCurrentSpinnerItem());
    	}
	}
	
	/**
	 * The pager holds one tab built by initFragmentTabs. FragmentStatePagerAdapter creates the
	 * fragment lazily, and the fragment then registers itself through onFragmentAttach.
	 */
	private void initViewPager(){
		mViewPager = (ViewPager) findViewById(R.id.viewpager_select_file);
        final ViewPagerAdapter adapter  = new ViewPagerAdapter(this);
        List<TabInfo> tabs = new ArrayList<TabInfo>();
        this.initFragmentTabs(tabs);
        adapter.addTabs(tabs);
        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(mPageChangeListener);
        if (mCurrentPostion == -1) {
        	mCurrentPostion = mViewPager.getCurrentItem();
        }
	}
	
	/**
	 * These argument keys carry the fetch mode to FavoriteSelectFragment. Index 0 is used because
	 * this is the only tab.
	 */
	private void initFragmentTabs(List<TabInfo> tabs){
		if(null != tabs ) {
			int iIndex = 0;
			Bundle b = new Bundle();
			b.putInt("FRAGMENT_INDEX_KEY", iIndex);
			b.putInt("FETCH_FILE_TYPE",mFetchType.ordinal());
			b.putString("FETCH_FILE_SPECIAL_MIMETYPE", mFetchMimeType);
			b.putString("FETCH_FILE_EXT_NAME", mFetchExtName);
			b.putBoolean("FETCH_FILE_EXTRAS_CROP", mIsCropImage);
			b.putBoolean("FETCH_FILE_MULTI_MODE",mIsMultiMode);
			tabs.add(new TabInfo(FavoriteSelectFragment.class, b));
		}
	}
	
	private void initPanelButton(){
		mSelectfileBtn = (LinearLayout) findViewById(R.id.selectfile_btn_layout);
		mBtnCancel = (Button) findViewById(R.id.selectfile_cancel);
		mBtnOK = (Button) findViewById(R.id.selectfile_ok);

		// The OK label starts with a count of 0 and the button stays disabled until the fragment
		// reports a selection.
		mBtnOK.setText(getString(R.string.fih_file_browser_selectmode_count, 0));
		mBtnOK.setEnabled(false);

		// Material ripple backgrounds are used from Lollipop on, and the older selector drawable
		// below it.
		if (CDAUtils.getAndroidSDKVerdion() >= Build.VERSION_CODES.LOLLIPOP) {
			mBtnCancel.setBackgroundResource(R.drawable.item_background_material);
			mBtnOK.setBackgroundResource(R.drawable.item_background_material);
		} else {
			mBtnCancel.setBackgroundResource(R.drawable.btn_background_selector);
			mBtnOK.setBackgroundResource(R.drawable.btn_background_selector);
		}

		mBtnCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		
		mBtnOK.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// OK delegates to the fragment on the current page, which performs the actual
				// selection and result handling.
				Fragment fragment=mFragmentMap.get(mViewPager.getCurrentItem());
				if( fragment instanceof FavoriteSelectFragment ){
					((FavoriteSelectFragment)fragment).selectFiles();
				}
			}
		});
        
		if( mIsMultiMode == true ){
			mSelectfileBtn.setVisibility(View.VISIBLE);
		} else {
			mSelectfileBtn.setVisibility(View.GONE);
		}
		
		mSelectfileBtn.setVisibility(View.GONE);
	}
	
	private int getOrientation(){
		return this.getResources().getConfiguration().orientation;
	}
	
	/**
	 * Landscape uses standard navigation; portrait clears any views left in the tab spinner
	 * holder.
	 */
	private void setupActionbarStyle(){
		if( Configuration.ORIENTATION_LANDSCAPE == getOrientation() ){
			this.initSpinnerHost();
		}else {
			this.initTabHost();
		}
	}
	
	private void initSpinnerHost(){
	    getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }
	
	private void initTabHost(){
		this.removeTabSpinner();
	}
	
	private void removeTabSpinner(){
	    LinearLayout holder = (LinearLayout) findViewById(R.id.tab_spinner_holder);
	    if( null != holder ){
    	    if( 0 != holder.getChildCount() ){
    	    	holder.removeAllViews(); 
    	    }
	    }
	}
	
	/**
	 * The flag records that registration happened, because unregisterReceiver throws
	 * IllegalArgumentException for a receiver that was never registered.
	 */
	private void regFileManagerReceiver() {
		this.regSDcardStateReceiver();
		mRegisterFileManagerReceiver = true;
	}
	
	/**
	 * After storage changes, the selection resets to the first volume, the spinner adapter is
	 * refreshed, and position 0 is broadcast. The broadcast goes out only if 0 differs from the
	 * last sent position.
	 */
	private void sendStorageChanged(){
		refreshActionBar();
		 if (FavoriteSelectList.getCount() > 0) {
			 FavoriteSelectList.setCurrentSelection(0);
			 if( null != mVolumeSpinnerAdapter ){
				 mVolumeSpinnerAdapter.refresh(this,FavoriteSelectList.getSpinnerListItems());

			 }
			 
			 if( null != mVolumeSpinner ){
				 mVolumeSpinner.setSelection(0);
			 }
			
			 sendStorageChangedBroadCast(0);
		 }
	}
	
	private void unregFileManagerReceiver() {
		if( mRegisterFileManagerReceiver ){
			this.unregSDcardStateReceiver();
		}
	}
	
	/**
	 * Media intents carry a file: URI, and a filter without a data scheme would not match intents
	 * that have data, so the "file" scheme is required for delivery.
	 */
	private void regSDcardStateReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addDataScheme("file");
		registerReceiver(mSDcardMonitor, filter);
	}
	
	private void unregSDcardStateReceiver(){
		unregisterReceiver(mSDcardMonitor);
	}
	
	private BroadcastReceiver mSDcardMonitor = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A mount broadcast whose MOUNTED_FROM_WHERE extra names this package was sent by this
			// app itself and is ignored, so no rebuild is triggered.
			if ( Intent.ACTION_MEDIA_MOUNTED.equalsIgnoreCase(action) ){
				String selfPackage = context.getPackageName();
				String fromWhere = intent.getStringExtra("MOUNTED_FROM_WHERE");
				if( selfPackage.equalsIgnoreCase(fromWhere)){
					MyLog.i(TAG, "MOUNTED sent by self."); 
					return;
				}
			}
			MyLog.d(TAG, "Received Storage changed: [" + action + "]");
			// Clearing mFirstLoad lets getVolumeItems actually rebuild; the activity closes if no
			// volume is left.
			mFirstLoad = false;
			
			if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)){
				StorageVolumeUtil.resetMountPoint(getApplication());
				if( !getVolumeItems() ){
					finish();
				} else {
					sendStorageChanged();
				}
			} else {
				StorageVolumeUtil.resetMountPoint(getApplication());
				if( !getVolumeItems() ){
					finish();
				} else {
					sendStorageChanged();
				}
			}
		}
	};


	/**
	 * The wait dialog cannot be dismissed by the user; it closes only through
	 * dismissLoaderWaitDlg, which resListFiles calls.
	 */
	private void initLoaderWaitDlg(){
		mFileLoaderPrgDialog = new ProgressDialog(this);
		mFileLoaderPrgDialog.setMessage(getString(R.string.fih_file_browser_waiting_txt));
    	mFileLoaderPrgDialog.setCancelable(false);
    	mFileLoaderPrgDialog.setCanceledOnTouchOutside(false);
	}
	
	private void showLoaderWaitDlg() {
        if( null != mFileLoaderPrgDialog ){
        	mFileLoaderPrgDialog.show();
        }
	}
	
	public void dismissLoaderWaitDlg() {
		Utils.DismissMyDialog(mFileLoaderPrgDialog);
	}
	
	/**
	 * Saves the old selection in m_iPrePos before switching, then announces the new position.
	 * Selecting the same position again sends no broadcast, because of the m_iOldPos check.
	 */
	private AdapterView.OnItemSelectedListener mVolumeListener = new AdapterView.OnItemSelectedListener(){

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int pos, long id) {
			m_iPrePos = FavoriteSelectList.getCurrentSelection();
			FavoriteSelectList.setCurrentSelection(pos);
			FavoriteSelectList.getCurrentSpinnerItem();
			
			sendStorageChangedBroadCast(pos);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	};
	
	/**
	 * When the spinner and the shared selection differ, the spinner moves to the stored index if
	 * that index is in range. Otherwise everything resets to 0. For example, a stored index of 2
	 * with only two entries takes the reset path.
	 */
	private void isNeedRefreshVolumeList() {
		if( (null != mVolumeSpinner) && 
				mVolumeSpinner.getSelectedItemPosition() != FavoriteSelectList.getCurrentSelection() ) {
			if ( mVolumeSpinner.getCount() > FavoriteSelectList.getCurrentSelection() ) {
				mVolumeSpinner.setSelection(FavoriteSelectList.getCurrentSelection());
			} else {
				sendStorageChanged();
			}
		}
	}
	
	@Override
	public void resUserInfo(String appid, String data) {
	}

	/**
	 * Only responses for the currently selected storage's appid are handled: the wait dialog is
	 * closed and the status is passed to the visible fragment.
	 */
	@Override
	public void resListFiles(String appid, int iStatus) {
		if( isNeedHandlerResponese(appid) ){
			dismissLoaderWaitDlg();
			dispatchResponse2Fragment(CloudAgentResponseType.RES_TYPE_LISTFILES, iStatus);
		}
	}

	@Override
	public void resOpenFile(String appid, int iState, String strFileName,
			String strMIMEType) {
		
	}

	@Override
	public void resDownloaded(String appid, int iState, String strTargetFileName) {
		
	}

	@Override
	public void resUploaded(String appid, int iState, String strTargetFileName) {
		
	}

	@Override
	public void resCreateFolder(String appid, int iStatus,
			String strTargetFileName) {
		
	}

	@Override
	public void resRename(String appid, int iStatus, String strTargetFileName) {
		
	}

	@Override
	public void resDelete(String appid, int iStatus) {
		
	}

	@Override
	public void resThumbnailPath(String appid, int iStatus, String strFileName) {
		
	}

	@Override
	public void resDownloadprogress(String appid, int iState, int progress,
			String SourceFile, String TargetFile) {
		
	}

	@Override
	public void resUploadprogress(String appid, int iState, int progress,
			String SourceFile, String TargetFile) {
		
	}

	@Override
	public void resDownloadcancel(String appid, int iState, int progress,
			String SourceFile, String TargetFile) {
		
	}

	@Override
	public void resUploadcancel(String appid, int iState, int progress,
			String SourceFile, String TargetFile) {
		
	}

	@Override
	public void resShareLink(String appid, int iState, String strFullPath) {
		
	}

	@Override
	public void resQuota(String appid, int iState, long usage, long limit) {
		
	}

	@Override
	public void serverLoginout() {
		
	}

	@Override
	public void serverLoginout_lan(String appid, int iStatus) {
	}

	/**
	 * Each non-empty appid is registered with the cloud agent at most once; the list records what
	 * unregLanCallbacks must undo.
	 */
	private void regLanCallback(String appid) {
		if (!TextUtils.isEmpty(appid)) {
			if (!mRegLanCallbacks.contains(appid)) {
				mRegLanCallbacks.add(appid);
				if (null != mCloudAgentManager) {
					mCloudAgentManager.regLanDiskServer(appid);
				}
			}
		}
	}
	
	/**
	 * Unregisters every recorded appid. The list itself is not cleared.
	 */
	private void unregLanCallbacks() {
		if (null != mCloudAgentManager) {
			for( String appid:mRegLanCallbacks ){
				mCloudAgentManager.unregLanDiskServer(appid);
			}
		}
	}
	
	private void refreshCloudAgent() {
		
	}
	
	/**
	 * Posts a message whose code is the given value, or m_iPrePos when the value is negative.
	 */
	private void sendStorageSwitchMsg(int what) {
		if (what >= 0) {
			mCommonHandler.sendEmptyMessage(what);
		} else {
			mCommonHandler.sendEmptyMessage(m_iPrePos);
		}
	}
	
	private void isNeedReciveCloudFileList() {
		if (mOauthState != OAUTH_STATE.NONE || false) {
			if (!false) {
				MyLog.e(TAG, "ICloudService is null.");
				sendStorageSwitchMsg(0);
			} else if (mOauthState == OAUTH_STATE.LAN) {
				mOauthState = OAUTH_STATE.NONE;
				sendStorageChanged();
			}
		}
	}
	
	/**
	 * True only when appid is non-empty and equals the current item's appid. For example, "a1"
	 * against a current item with appid "a1" is handled, while any other value, or a null appid on
	 * the item, is ignored.
	 */
	private boolean isNeedHandlerResponese(String appid) {
		boolean bRet = false;
		if (!TextUtils.isEmpty(appid)) {
    		SpinnerListItem item = FavoriteSelectList.getCurrentSpinnerItem();
    		String curAppID = item.appid;
    		if (!TextUtils.isEmpty(appid) && appid.equals(curAppID)) {
    			bRet = true;
    		}

		}
		
		return bRet;
	}
	
	/**
	 * Cloud responses go only to the fragment on the visible page; when none is registered there,
	 * the response is dropped.
	 */
	private void dispatchResponse2Fragment(CloudAgentResponseType type, int iStatus) {
		if( null != mViewPager && null != mFragmentMap ){
			int position = mViewPager.getCurrentItem();
			Fragment fragment = mFragmentMap.get(position);
			if (fragment instanceof FavoriteSelectFragment) {
				((FavoriteSelectFragment) fragment).handleCloudAgentResponese(type, iStatus);
			}
		}
	}
	
	/**
	 * Last position that was broadcast. It starts at -1 so that the first broadcast, even for
	 * position 0, always goes out.
	 */
	private int m_iOldPos = -1;
	
	private void sendStorageChangedBroadCast(int pos){
		 if( m_iOldPos != pos ){
			 m_iOldPos = pos;
			Intent  itemChanged = new Intent();
			itemChanged.setAction(FILE_SELECT_SPINNER_ITEM_SELECTED_CHANGE);
			itemChanged.putExtra("SPINNERLIST_CUR_POSITION", pos);

			LocalBroadcastManager.getInstance(this).sendBroadcast(itemChanged);
		 }
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mCommonHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case FAVORITE_MSG_VOLUME_SPINNER_CHANGE:
			{
				if( null != mVolumeSpinner ){
					mVolumeSpinner.setSelection(msg.what);
					FavoriteSelectList.setCurrentSelection(msg.what);
				}
			}
			break;
			// A count of 0 re-posts FAVORITE_MSG_FILE_ITEM_NORMAL to restore the volume title. Any
			// other count, for example 3, shows the formatted "selected count" string with 3.
			case FAVORITE_MSG_FILE_ITEM_SELECTION:{
				int selected = msg.arg1;
				if (selected == 0) {

					sendEmptyMessage(FavoriteSelectActivity.FAVORITE_MSG_FILE_ITEM_NORMAL);
				} else {
					if( null != mTitleText ){
						mTitleText.setText(
								getString(
										R.string.fih_file_browser_selectmode_count, 
										msg.arg1));
					}
				}
			};
			break;
			// Restores the storage-based title through initTopbarTitle.
			case FAVORITE_MSG_FILE_ITEM_NORMAL:{
				initTopbarTitle(FavoriteSelectList.getCurrentSpinnerItem());
			};
			break;
			}
			super.handleMessage(msg);
		}
		
	};
	/**
	 * Message codes handled by mCommonHandler; the fragment-facing callbacks below post them.
	 */
	public static final int FAVORITE_MSG_VOLUME_SPINNER_CHANGE = 1;
	public static final int FAVORITE_MSG_FILE_ITEM_SELECTION = 2;
	public static final int FAVORITE_MSG_FILE_ITEM_NORMAL = 3;
	
    ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener(){

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int position) {
			// When swiping between different app sections, select the corresponding tab.
			m_gCurPageIndex = position;
			if( Configuration.ORIENTATION_LANDSCAPE != getOrientation() ) {
				ActionBar actionbar = getActionBar();
				actionbar.setSelectedNavigationItem(position);
			}
			invalidateOptionsMenu();
		}
    	
    }; 

	/**
	 * The count is posted to the handler instead of being applied directly, so the title change
	 * runs on the UI thread after the current callback returns.
	 */
	@Override
	public void onItemSelectedChange(int checkCount, int fileCount,
			boolean isSelectAll) {
		//sync the UI opt.
		 Message msg = new Message();
		 msg.what = FavoriteSelectActivity.FAVORITE_MSG_FILE_ITEM_SELECTION;
		 msg.arg1 = checkCount;
		 mCommonHandler.sendMessageDelayed(msg, 0);

	}
	@Override
	public void onOpenTargetPath(int pos, String path) {
	}

	/**
	 * Creates each page's fragment on demand with Fragment.instantiate, using the stored class and
	 * arguments. It keeps the application context to avoid holding the activity.
	 */
	static class ViewPagerAdapter  extends FragmentStatePagerAdapter {

		final Context mContext;
		final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

		public ViewPagerAdapter(Activity activity ) {
			super(activity.getFragmentManager());
			mContext = activity.getApplicationContext();
		}

		/**
		 * Copies each TabInfo into this adapter's own list and notifies the pager. A null list
		 * throws NullPointerException.
		 */
		public void addTabs(List<TabInfo> tabs){
			if (null == tabs){
				throw new NullPointerException("TabInfo");
			}

			for (TabInfo tab : tabs) {
				TabInfo info = new TabInfo(tab.clss, tab.args);
				mTabs.add(info);
			}
			this.notifyDataSetChanged();
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			return Fragment.instantiate(mContext, info.clss.getName(), info.args);
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

	}
	
	/**
	 * Pairs a fragment class with the argument bundle used to create it.
	 */
	static class TabInfo {
		private final Class<?> clss;
		private final Bundle args;

		TabInfo(Class<?> _class, Bundle _args) {
			clss = _class;
			args = _args;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// The home-back view applies the same root check as onBackPressed: the activity closes
		// only when the fragment is at its root or no fragment is registered for the page.
		case R.id.homeback:
			int index = mViewPager.getCurrentItem(); 
			Fragment fragment = mFragmentMap.get(index);  
			if (fragment instanceof FavoriteSelectFragment) {
				boolean root = ((FavoriteSelectFragment) fragment).onBackPressed();
				if (root) {
					super.onBackPressed();
				}
			} else {
				super.onBackPressed();
			}

			break;
		default:
			break;
		}
	}
	
	/**
	 * After the fragment cancels a selection, the storage title is restored through the handler.
	 */
	@Override
	public void notifyCancelAction(){
		mCommonHandler.sendEmptyMessage(FavoriteSelectActivity.FAVORITE_MSG_FILE_ITEM_NORMAL);
	}
}
