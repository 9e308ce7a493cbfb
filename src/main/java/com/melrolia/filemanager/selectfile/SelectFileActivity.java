/*
 * Answers an ACTION_GET_CONTENT request by letting the user pick files from mounted storage
 * volumes. onCreate first turns the intent into a fetch type, MIME type, extension, crop flag and
 * multi-select flag. It then rebuilds the static SelectFileSpinnerList from the mounted volumes
 * and finishes at once if that list is empty. Otherwise it sets up an action bar volume spinner
 * and a ViewPager with one SelectFileFragment that gets the fetch settings as arguments. A volume
 * change, from the spinner or from a media mount broadcast, updates the shared selection and goes
 * out as a local broadcast, while attached fragments are tracked by page index so that back
 * presses and cloud-agent list responses reach the visible page.
 */
package com.melrolia.filemanager.selectfile;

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
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.melrolia.cloudagent.CloudAgentCallbackListener;
import com.melrolia.cloudagent.CloudAgentManager;
import com.melrolia.cloudagent.CloudAgentResponseType;
import com.melrolia.cloudagent.OAUTH_STATE;
import com.melrolia.filemanager.FragmentListener;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.TabSpinnerAdapter;
import com.melrolia.filemanager.VolumeSpinnerAdapter;
import com.melrolia.filemanager.data.SelectFileSpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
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

public class SelectFileActivity extends Activity implements FragmentListener,
		CloudAgentCallbackListener {
	
	private final String TAG = "FileSelectActivity";

	/**
	 * Action of the local broadcast sent by sendStorageChangedBroadCast, which carries the new
	 * spinner position in the "SPINNERLIST_CUR_POSITION" extra.
	 */
	public static final String FILE_SELECT_SPINNER_ITEM_SELECTED_CHANGE = "FILE_SELECT_SPINNER_ITEM_SELECTED_CHANGE";
	/**
	 * Fragments now attached, keyed by pager index, kept up to date by onFragmentAttach and
	 * onFragmentDetach and read by onBackPressed and dispatchResponse2Fragment.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, Fragment> mFragmentMap = new HashMap<Integer, Fragment>();
	private ViewPager mViewPager;
	/**
	 * Set only after the media receiver is registered, so onDestroy unregisters only a receiver
	 * that was really registered.
	 */
	private boolean mRegisterFileManagerReceiver = false;
	private boolean mRgisterCloudAgentCallbackListenr = false;
	/**
	 * Stays FETCH_TYPE_ALL when the intent is null or has no type.
	 */
	private FETCH_TYPE mFetchType = FETCH_TYPE.FETCH_TYPE_ALL;
	/**
	 * Spinner selection saved just before a switch; sendStorageSwitchMsg falls back to it for a
	 * negative position. Being static, it is shared by every instance of this activity.
	 */
	private static int m_iPrePos = 0;
	private static int m_gCurPageIndex = 0;
	private String mFetchMimeType = "";
	private String mFetchExtName = "";
	private boolean mIsCropImage = false;
	private boolean mIsMultiMode = false;

	/**
	 * Every use in this class checks it for null first.
	 */
	private CloudAgentManager mCloudAgentManager = null;
	/**
	 * App ids already passed to regLanDiskServer, so selecting the same LAN entry again does not
	 * register it twice.
	 */
	private List<String> mRegLanCallbacks = new ArrayList<String>();
	private Spinner mVolumeSpinner;
	private VolumeSpinnerAdapter mVolumeSpinnerAdapter;
	private TabSpinnerAdapter mTabSpinnerAdapter;
	/**
	 * Records an auth started from the spinner's virtual LAN entry; isNeedReciveCloudFileList acts
	 * on it in onResume.
	 */
	private OAUTH_STATE mOauthState = OAUTH_STATE.NONE;
	/**
	 * Takes the pager's current item only on the first initViewPager call, while it still holds
	 * -1.
	 */
	private int mCurrentPostion = -1;
	private static final String FETCH_ALL = "*/*";
	private static final String FETCH_IMAGE = "image/*";
	private static final String FETCH_VIDEO = "video/*";
	private static final String FETCH_AUDIO = "audio/*";
	private static final String FETCH_BITTORRENT = "application/x-bittorrent";
	private static final String FETCH_SUBTITLE = "application/smil";
	/**
	 * Extras key whose string value, if non-empty, turns on crop mode for image picks.
	 */
	private static final String FETCHMODE_CROP_EXTRAS = "crop";

	/**
	 * The fragment receives the ordinal of this enum under "FETCH_FILE_TYPE", so reordering the
	 * constants changes what the fragment reads.
	 */
	public static enum FETCH_TYPE {
		FETCH_TYPE_ALL, FETCH_TYPE_IMAGE, FETCH_TYPE_VIDEO, FETCH_TYPE_AUDIO, FETCH_TYPE_SPECIAL, FETCH_TYPE_EXTNAME, FETCH_TYPE_SUBTITLE, FETCH_TYPE_FOLDER, 
	}

	/**
	 * Pager adapter that builds each page fragment lazily from a TabInfo by class name and
	 * argument bundle; FragmentStatePagerAdapter handles saving and restoring page state.
	 */
	static class ViewPagerAdapter extends FragmentStatePagerAdapter {
		final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
		final Context mContext;

		public ViewPagerAdapter(Activity activity) {
			super(activity.getFragmentManager());
			mContext = activity.getApplicationContext();			
		}
		
		/**
		 * Copies each TabInfo into mTabs and then calls notifyDataSetChanged so the pager sees the
		 * new count; a null list throws NullPointerException with the message "TabInfo".
		 */
		public void addTabs(List<TabInfo> tabList) {
			if (null == tabList)
				throw new NullPointerException("TabInfo");
			for (TabInfo tab : tabList) {
				TabInfo info = new TabInfo(tab.clss, tab.args);
				mTabs.add(info);
			}

			notifyDataSetChanged();
		}
		
		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			// Each call makes a new fragment instance whose arguments are the tab's bundle; the
			// shown code puts the same bundle on every instance.
			return Fragment.instantiate(mContext, info.clss.getName(), info.args);
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}
	}

	/**
	 * Pairs a fragment class with the arguments it is created with.
	 */
	static class TabInfo {
		final Class <?> clss;
		final Bundle args;

		TabInfo(Class <?> _class, Bundle _args) {
			clss = _class;
			args = _args;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Must run before getVolumeItems, which reads mFetchType. If initSelectMode calls
		// finish(), that only schedules the close, and the rest of onCreate still runs.
		initSelectMode();
		
		if(FETCH_TYPE.FETCH_TYPE_EXTNAME == mFetchType) {
		} else if(FETCH_TYPE.FETCH_TYPE_SUBTITLE == mFetchType) {
		}
		
		// Both branches call super.onCreate, which Activity requires. When no mounted volume is
		// found, the activity shows a toast and closes before any layout is set.
		if (!getVolumeItems())
		{
			super.onCreate(savedInstanceState);
			showToast(R.string.fih_file_browser_sdcard_removed_txt);	
			finish();
			return;
		}
		else {
			super.onCreate(savedInstanceState);
		}
		
		// The layout has to be in place before initActionbar and initViewPager look up the views
		// it defines.
		setContentView(R.layout.enhance);		

		initActionbar();
		initViewPager();
		setupActionbarStyle();
		StorageVolumeUtil.resetMountPoint(getApplication());
		
		regFileManagerReceiver();
		initLoaderWaitDlg();
		
		if (mCloudAgentManager != null && mCloudAgentManager.isCloudAgentServiceConnected()) {
			mRgisterCloudAgentCallbackListenr = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Brings the spinner back in line with the shared selection and handles any LAN auth that
		// was started before the pause.
		isNeedRefreshVolumeList();
		isNeedReciveCloudFileList();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregisters the media receiver before super.onDestroy so it is not leaked from this
		// context.
		unregFileManagerReceiver();
		if (mRgisterCloudAgentCallbackListenr) {
			mRgisterCloudAgentCallbackListenr = false;
		}
		
		super.onDestroy();
	}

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
	 * Hands back navigation to the visible SelectFileFragment first. The activity's default back
	 * action runs only when that fragment reports it is at its root, or when no SelectFileFragment
	 * is on that page.
	 */
	public void onBackPressed() {
		boolean isRoot = false;
		int index = mViewPager.getCurrentItem();
		Fragment fragment = mFragmentMap.get(index);
		if (fragment instanceof SelectFileFragment) {
			isRoot = ((SelectFileFragment) fragment).onBackPressed();

			if (isRoot) {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	@SuppressLint({ "DefaultLocale", "InlinedApi" })
	private void initSelectMode() {
		Intent intent = getIntent();
		if (null != intent) {
			String action = intent.getAction();

			if (Intent.ACTION_GET_CONTENT.equals(action)) {
				setResult(RESULT_CANCELED);
				String fetchType = intent.getType();
				// EXTRA_ALLOW_MULTIPLE exists only from API 18, so older devices always pick a
				// single file.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					mIsMultiMode = intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
				} else {
					mIsMultiMode = false;
				}
 
				if (!TextUtils.isEmpty(fetchType)) {
					// Lowercasing the type lets "IMAGE/PNG" match the same way as "image/png".
					if (fetchType.toLowerCase().startsWith("image/")) {
						Bundle extras = intent.getExtras();
						if (null != extras) {
							// Any non-empty value, such as "true", turns on crop mode.
							String isCropImage = extras.getString(FETCHMODE_CROP_EXTRAS); 
							if (!TextUtils.isEmpty(isCropImage)) {
								mIsCropImage = true;
							}	
						}
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
							Utils.sendScanBroadCastMounted(this);
						}						
							
						mFetchType = FETCH_TYPE.FETCH_TYPE_IMAGE;
						mFetchMimeType = FETCH_IMAGE;
					} else if (fetchType.toLowerCase().startsWith("video/")) {
						mFetchType = FETCH_TYPE.FETCH_TYPE_VIDEO;
						mFetchMimeType = FETCH_VIDEO;
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
							Utils.sendScanBroadCastMounted(this);

					} else if (fetchType.toLowerCase().startsWith("audio/")) {
						mFetchType = FETCH_TYPE.FETCH_TYPE_AUDIO;
						mFetchMimeType = FETCH_AUDIO;
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
							Utils.sendScanBroadCastMounted(this);

						
					} else if (fetchType.toLowerCase().equals(FETCH_ALL)) {
						mFetchType = FETCH_TYPE.FETCH_TYPE_ALL;
						mFetchMimeType = FETCH_ALL;
					} else if (fetchType.toLowerCase().equals(FETCH_BITTORRENT)) {
						String fetchExtName = intent.getStringExtra("FETCH_FILE_EXT_NAME");
						if(!TextUtils.isEmpty(fetchExtName) && fetchExtName.equals("torrent")) {
							mFetchType = FETCH_TYPE.FETCH_TYPE_EXTNAME;
							mFetchExtName = fetchExtName;
						} else {
							mFetchType = FETCH_TYPE.FETCH_TYPE_SPECIAL;
							mFetchMimeType = fetchType.toLowerCase();
						}
						
					} else if (fetchType.toLowerCase().equals(FETCH_SUBTITLE)) {				
						String fetchExtName = intent.getStringExtra("FETCH_FILE_EXT_NAME");
						if(!TextUtils.isEmpty(fetchExtName) && fetchExtName.equals("subtitle")) {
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
			} else 
			{
				showToast(R.string.fih_filebrowser_operation_not_supported);
				finish();
			}
		}
	}
	
	private void showToast(int stringID) {
		// The toast is shown only while getApplication() returns non-null.
		if (null != getApplication()) {
			Toast.makeText(this, stringID, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Keeps only volumes whose state is MEDIA_MOUNTED or MEDIA_MOUNTED_READ_ONLY and keeps their
	 * order.
	 */
	private StorageVolumeHelper[] getStorageVolumes(Context context, boolean onlyMounted) {
		StorageManagerHelper sm = StorageManagerHelper.getInstance(context);
		StorageVolumeHelper[] volumes = sm.getVolumeList();
		
		List<StorageVolumeHelper> mountedVolumes = new ArrayList<StorageVolumeHelper>(volumes.length);
		for (StorageVolumeHelper volume : volumes) {
			String state = sm.getVolumeState(volume.getPath());
			if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				mountedVolumes.add(volume);
			}
		}
		return mountedVolumes.toArray(new StorageVolumeHelper[0]);
	}
	
	/**
	 * Rebuilds the shared spinner list from scratch with one TYPE_LOCAL item per mounted volume,
	 * marked removable when the volume is not emulated, and resets the selection to 0. With an
	 * emulated internal volume and an SD card it holds 2 items and returns true; with no mounted
	 * volume it returns false.
	 */
	private boolean getVolumeItems() {
		List<SpinnerListItem> info = new ArrayList<SpinnerListItem>();
		StorageVolumeHelper[] volumes = getStorageVolumes(this, true);

		for (StorageVolumeHelper volume : volumes) {
			SpinnerListItem volumeItem = new SpinnerListItem(
					StorageType.TYPE_LOCAL, volume.getPath(),
					volume.getDescription(this), !volume.isEmulated(), "");
			info.add(volumeItem);
		}

		Intent intent = getIntent();
		if (intent != null) {
			intent.getIntExtra("com.melrolia.wirelesshd.extra.accountId", -1);
		}
		
		// The LAN device refresh happens only for extension or subtitle picks, and only while the
		// cloud agent service is connected.
		if((mFetchType == FETCH_TYPE.FETCH_TYPE_EXTNAME || mFetchType == FETCH_TYPE.FETCH_TYPE_SUBTITLE) && mCloudAgentManager != null && mCloudAgentManager.isCloudAgentServiceConnected()) {
			if (mCloudAgentManager.isSupportLanDevice())
			{
				LanDeviceUtil.refreshLanDevice(getApplicationContext());	
			}
		}
			
		// Clearing first stops repeated calls from the media receiver from adding the same volumes
		// again.
		SelectFileSpinnerList.clearSpinnerListItems();
		SelectFileSpinnerList.addVolumeInfo(info);
		int iCurPos = 0;
		SelectFileSpinnerList.setCurrentSelection(iCurPos);

		return SelectFileSpinnerList.getCount() > 0 ? true : false;
	}
	
	/**
	 * With more than one volume the spinner replaces the home area and title; with exactly one
	 * volume the title and home area show and the spinner is hidden.
	 */
	private void refreshActionBar() {
		ActionBar actionbar = this.getActionBar();
		View home = this.findViewById(android.R.id.home);
		if (SelectFileSpinnerList.getCount() > 1) {
			actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_SHOW_CUSTOM);
			if (home != null) {
				((View) home.getParent()).setVisibility(View.GONE);
			}			
			if (mVolumeSpinner != null) {
				mVolumeSpinner.setVisibility(View.VISIBLE);
			}
		} else {
			actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_SHOW_TITLE
					| ActionBar.DISPLAY_SHOW_CUSTOM);
			if (home != null) {
				((View) home.getParent()).setVisibility(View.VISIBLE);
			}
			if (mVolumeSpinner != null) {
				mVolumeSpinner.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Both branches install the actionbar_spinner custom view and create the spinner, so
	 * mVolumeSpinner exists even with one volume and can be shown later when another volume
	 * mounts.
	 */
	private void initActionbar() {
		if (SelectFileSpinnerList.getCount() > 1) {
			ActionBar actionbar = this.getActionBar();			
			// The two-argument form clears only the title bit and leaves the other display options
			// as they are.
			actionbar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
			actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_SHOW_CUSTOM);
			actionbar.setIcon(null);
			View home = this.findViewById(android.R.id.home);
			if (home != null) {
				((View) home.getParent()).setVisibility(View.GONE);
			}
			actionbar.setCustomView(R.layout.actionbar_spinner);
			createVolumeSpinner();
		} else {
			ActionBar actionbar = this.getActionBar();
			View home = this.findViewById(android.R.id.home);
			if (home != null) {
				((View) home.getParent()).setVisibility(View.VISIBLE);
			}						
			actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_SHOW_TITLE
					| ActionBar.DISPLAY_SHOW_CUSTOM);
			actionbar.setCustomView(R.layout.actionbar_spinner);
			actionbar.setIcon(null);
			createVolumeSpinner();
		}
	}

	/**
	 * The spinner is found only after setCustomView has inflated actionbar_spinner. Its adapter is
	 * built from the shared list, and the listener is attached before setSelection(0).
	 */
	private void createVolumeSpinner() {
		mVolumeSpinner = (Spinner) findViewById(R.id.volume_spinner);
		if (null != mVolumeSpinner) {
			mVolumeSpinnerAdapter = new VolumeSpinnerAdapter(this, SelectFileSpinnerList.getSpinnerListItems());
			mVolumeSpinner.setAdapter(mVolumeSpinnerAdapter);
			mVolumeSpinner.setOnItemSelectedListener(mVolumeListener);
			mVolumeSpinner.setSelection(0);
			if (SelectFileSpinnerList.getCount() > 1)
				mVolumeSpinner.setVisibility(View.VISIBLE);
			else {
				mVolumeSpinner.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Choosing the virtual LAN entry starts auth and records OAUTH_STATE.LAN, without changing the
	 * shared selection. Any other entry saves the previous selection, makes pos current, registers
	 * LAN items with the cloud agent and then announces the position.
	 */
	private AdapterView.OnItemSelectedListener mVolumeListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// If the manager is null, even the virtual LAN entry takes the else branch and is
			// selected as an ordinary item.
			if((StorageType.TYPE_CLOUDAGENT_LAN_VIRTUAL == SelectFileSpinnerList.getSpinnerListItem(pos).type) && mCloudAgentManager!=null) {
				mCloudAgentManager.doAuth(null, 4);
				mOauthState = OAUTH_STATE.LAN;						
			} else {
				m_iPrePos = SelectFileSpinnerList.getCurrentSelection();
				SelectFileSpinnerList.setCurrentSelection(pos);	
				SpinnerListItem item = SelectFileSpinnerList.getCurrentSpinnerItem();
				switch(item.type) {
					case TYPE_CLOUDAGENT_LAN:
						regLanCallback(item.appid);
						refreshCloudAgent();
						break;
					default:
						break;
				}
				
				// Broadcasts nothing when pos equals the last position announced.
				sendStorageChangedBroadCast(pos);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * The pager gets a single tab, so index 0 is the only key that onFragmentAttach is expected to
	 * fill.
	 */
	private void initViewPager() {
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		ViewPagerAdapter adapter = new ViewPagerAdapter(this);
		List<TabInfo> fragmentTabs = new ArrayList<TabInfo>();
		initFragmentTabs(fragmentTabs);
		adapter.addTabs(fragmentTabs);
		mViewPager.setAdapter(adapter);
		mViewPager.setOnPageChangeListener(mPageChangeListener);
		if (this.mCurrentPostion == -1)
		{
			this.mCurrentPostion = mViewPager.getCurrentItem();
		}
	}
	
	ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			m_gCurPageIndex = position;			
			if(Configuration.ORIENTATION_LANDSCAPE != getOrientation()) {
				ActionBar actionbar = SelectFileActivity.this.getActionBar();
				actionbar.setSelectedNavigationItem(position);
			}

			invalidateOptionsMenu();	
		}
	};

	/**
	 * These bundle keys are what the fragment reads to set up its filtering; the fetch type is
	 * sent as an ordinal.
	 */
	private void initFragmentTabs(List<TabInfo> af) {
		if (af != null) {

			Bundle bundle = new Bundle();
			bundle.putInt("FRAGMENT_INDEX_KEY", 0);
			bundle.putInt("FETCH_FILE_TYPE", mFetchType.ordinal());
			bundle.putString("FETCH_FILE_SPECIAL_MIMETYPE", mFetchMimeType);
			bundle.putString("FETCH_FILE_EXT_NAME", mFetchExtName);
			bundle.putBoolean("FETCH_FILE_EXTRAS_CROP", mIsCropImage);
			bundle.putBoolean("FETCH_FILE_MULTI_MODE", mIsMultiMode);
			af.add(new TabInfo(SelectFileFragment.class, bundle));
		}
	}

	private int getOrientation() {
		Configuration config = getResources().getConfiguration();
		return config.orientation;
	}

	/**
	 * Landscape uses standard action bar navigation; any other orientation clears the tab spinner
	 * holder.
	 */
	private void setupActionbarStyle() {
		if (Configuration.ORIENTATION_LANDSCAPE == getOrientation())
			initSpinnerHost();
		else {
			initTabHost();
		}
	}

	private void initSpinnerHost() {
		ActionBar actionbar = this.getActionBar();
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	private void initTabHost() {
		removeTabSpinner();
	}

	/**
	 * Does nothing when the layout has no tab_spinner_holder or the holder is already empty.
	 */
	private void removeTabSpinner() {
		LinearLayout tabSpinnerHolder = (LinearLayout) findViewById(R.id.tab_spinner_holder);
		if (null != tabSpinnerHolder) {
			if (0 != tabSpinnerHolder.getChildCount()) {
				tabSpinnerHolder.removeAllViews();
			}			
		}
	}

	private void regFileManagerReceiver() {
		regSDcardStateReceiver();
		mRegisterFileManagerReceiver = true;
	}

	/**
	 * msg.what carries a spinner position. The handler is made with the creating thread's looper,
	 * so the update runs later on that thread and only when the spinner exists.
	 */
	private Handler mStorageChangedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mVolumeSpinner != null) {
				mVolumeSpinner.setSelection(msg.what);
				SelectFileSpinnerList.setCurrentSelection(msg.what);
			}
		}
	};

	/**
	 * Called after the list is rebuilt. It refreshes the action bar and, if any volume remains,
	 * returns to the first one and announces position 0. That broadcast is skipped if 0 was
	 * already the last position sent.
	 */
	private void sendStorageChanged() {
		refreshActionBar(); 
		if (SelectFileSpinnerList.getCount() > 0) {
			SelectFileSpinnerList.setCurrentSelection(0);
			if (null != mVolumeSpinnerAdapter) {
				mVolumeSpinnerAdapter.refresh(this,SelectFileSpinnerList.getSpinnerListItems());
			}
			if (null != mVolumeSpinner) {
				mVolumeSpinner.setSelection(0);
			}
			sendStorageChangedBroadCast(0);
			
		}
	}

	private void unregFileManagerReceiver() {
		if (mRegisterFileManagerReceiver) {
			unregSDcardStateReceiver();
		}
	}

	/**
	 * Media intents carry file: URIs, and a filter with a data scheme matches only intents whose
	 * data uses that scheme, so without addDataScheme none of these actions would arrive.
	 */
	private void regSDcardStateReceiver() {
		IntentFilter intent = new IntentFilter();
		intent.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intent.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intent.addAction(Intent.ACTION_MEDIA_REMOVED);
		intent.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		intent.addAction(Intent.ACTION_MEDIA_EJECT);

		intent.addDataScheme("file");
		registerReceiver(mSDcardMonitor, intent);
	}

	private void unregSDcardStateReceiver() {
		unregisterReceiver(mSDcardMonitor);
	}

	/**
	 * A MOUNTED broadcast whose "MOUNTED_FROM_WHERE" extra names this package is ignored. Every
	 * other action rebuilds the volume list and resets the selection, and both branches below do
	 * the same work.
	 */
	private BroadcastReceiver mSDcardMonitor = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if( Intent.ACTION_MEDIA_MOUNTED.equalsIgnoreCase(action) ) {
				String pkg = context.getPackageName();
				String mounted_by = intent.getStringExtra("MOUNTED_FROM_WHERE");
				// Send by self, ignore it.
				if ( pkg.equalsIgnoreCase(mounted_by) )	{
					MyLog.i(TAG, "MOUNTED sent by self.");
					return;
				}
			}

			MyLog.d(TAG, "Received Storage changed: [" + action + "]");

			if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
				StorageVolumeUtil.resetMountPoint(getApplication());
				getVolumeItems();
				sendStorageChanged();
			} else{
				StorageVolumeUtil.resetMountPoint(getApplication());
				getVolumeItems();
				sendStorageChanged();
			}

		}
	};

	/**
	 * The dialog cannot be cancelled by back or by an outside touch, so only dismissLoaderWaitDlg
	 * closes it.
	 */
	private void initLoaderWaitDlg() {
		mFileLoaderPrgDialog = new ProgressDialog(this);
		mFileLoaderPrgDialog
				.setMessage(this
						.getString(R.string.fih_file_browser_waiting_txt));
		mFileLoaderPrgDialog.setCancelable(false);
		mFileLoaderPrgDialog.setCanceledOnTouchOutside(false);
	}

	private ProgressDialog mFileLoaderPrgDialog = null;

	private void showLoaderWaitDlg() {
		if (null != mFileLoaderPrgDialog) {
			mFileLoaderPrgDialog.show();
		}
	}

	/**
	 * Also called when a matching list-files response arrives, before that response is passed to
	 * the fragment.
	 */
	public void dismissLoaderWaitDlg() {
		Utils.DismissMyDialog(mFileLoaderPrgDialog);
	}

	/**
	 * If the shared selection and the spinner disagree, the spinner is moved when the index still
	 * fits. For example, a shared selection of 1 with a 3-item spinner selects item 1, but a
	 * shared selection of 3 with 2 items resets to the first volume.
	 */
	private void isNeedRefreshVolumeList() {
		if (mVolumeSpinner != null && mVolumeSpinner.getSelectedItemPosition() != SelectFileSpinnerList.getCurrentSelection()) {
			if (mVolumeSpinner.getCount() > SelectFileSpinnerList.getCurrentSelection()) {
				mVolumeSpinner.setSelection(SelectFileSpinnerList.getCurrentSelection());
			} else {
				sendStorageChanged();
			}
		}
	}

	@Override
	public void resUserInfo(String appid, String accountInfo) {
	}

	@Override
	public void resListFiles(String strPath, int iStatus) {
		if(isNeedHandlerResponese(strPath)) {
			dismissLoaderWaitDlg();
			dispatchResponse2Fragment(CloudAgentResponseType.RES_TYPE_LISTFILES, iStatus);
		}
	}

	@Override
	public void resCreateFolder(String appid, int iStatus, String strTarget) {
	}

	@Override
	public void resOpenFile(String appid, int iState, String strFullPath,
			String strPath) {
	}

	@Override
	public void resDownloaded(String appid, int iState, String strTargetFullPath) {
	}

	@Override
	public void resUploaded(String appid, int iState, String strTargetFullPath) {
	}

	@Override
	public void resRename(String appid, int iStatus, String strNewName) {
	}

	@Override
	public void resDelete(String appid, int iStatus) {
	}

	@Override
	public void resThumbnailPath(String appid, int iStatus, String strThumbPath) {
	}

	@Override
	public void resDownloadprogress(String appid, int iStatus, int iProgress,
			String strTargetFileName, String strOrgFileName) {
	}

	@Override
	public void resUploadprogress(String appid, int iStatus, int iProgress,
			String strTargetFileName, String strOrgFileName) {
	}

	@Override
	public void resDownloadcancel(String appid, int iStatus, int statue,
			String strTargetFileName, String strOrgFileName) {
	}

	@Override
	public void resUploadcancel(String appid, int iStatus, int statue,
			String strTargetFileName, String strOrgFileName) {
	}

	@Override
	public void resShareLink(String appid, int statue,
			String strShareLink) {		
	}

	@Override
	public void resQuota(String appid, int statue, long size_used,
			long size_total) {
	}

	@Override
	public void serverLoginout() {
	}

	@Override
	public void serverLoginout_lan(String strId, int iId) {
	}
	
	/**
	 * Does nothing for an empty or already recorded id. A new id is recorded even when the manager
	 * is null.
	 */
	private void regLanCallback(String appid) {
		if (!TextUtils.isEmpty(appid) && !mRegLanCallbacks.contains(appid)) {
			mRegLanCallbacks.add(appid);
			if (mCloudAgentManager != null) {
				mCloudAgentManager.regLanDiskServer(appid);
			}
		}
	}
	
	private void unregLanCallbacks() {
		if (mCloudAgentManager != null) {
			for (String appid : mRegLanCallbacks) {
				mCloudAgentManager.unregLanDiskServer(appid);
			}
		}
	}
	
	private void refreshCloudAgent() {
	}
	
	/**
	 * A negative position restores the selection that was saved before the last switch. The change
	 * takes effect when the handler runs its message.
	 */
	private void sendStorageSwitchMsg(int pos) {
		if (pos >= 0)
			mStorageChangedHandler.sendEmptyMessage(pos);
		else {
			mStorageChangedHandler.sendEmptyMessage(m_iPrePos);
		}
	}
	
	/**
	 * Does nothing while no auth is pending. With no manager it switches back to position 0 and
	 * leaves the state as it is. A pending LAN auth is cleared and the selection is reset to the
	 * first volume.
	 */
	private void isNeedReciveCloudFileList() {	
		
		if (mOauthState != OAUTH_STATE.NONE) {
			if (null == mCloudAgentManager)
			{
				MyLog.e(TAG, "ICloudService is null.");
								
				sendStorageSwitchMsg(0);
			} else {
				if (mOauthState == OAUTH_STATE.LAN) {
					mOauthState = OAUTH_STATE.NONE;
					sendStorageChanged();
				}
			}
			return;
		}
	}
	
	/**
	 * True only for a non-empty path equal to the current spinner item's app id.
	 */
	private boolean isNeedHandlerResponese(String strPath) {
		boolean result = false;
		if(!TextUtils.isEmpty(strPath)) {
			SpinnerListItem info = SelectFileSpinnerList.getCurrentSpinnerItem();
			String cur = info.appid;
			if(!TextUtils.isEmpty(strPath) && strPath.equals(cur)) {
				result = true;
			}				
		}
		return result;
	}
	
	/**
	 * The response goes only to the fragment on the current pager page, and only if that fragment
	 * is a SelectFileFragment.
	 */
	private void dispatchResponse2Fragment(CloudAgentResponseType responseType, int iStatus) {
		if(null != mViewPager && null != mFragmentMap) {
			int index = mViewPager.getCurrentItem();
			Fragment fragment = mFragmentMap.get(index);
			if(fragment instanceof SelectFileFragment) {
				((SelectFileFragment)fragment).handleCloudAgentResponese(responseType, iStatus);
			}
		}
	}

	@Override
	public void onItemSelectedChange(int checkCount, int selectedCount) {

	}
	
	/**
	 * Last position broadcast; starting at -1 makes the first call always send. Selecting 1 twice
	 * in a row sends only one broadcast.
	 */
	private int m_iOldPos = -1;
	private void sendStorageChangedBroadCast(int spinnerposition) {
		
		if (m_iOldPos == spinnerposition) {
			return;
		}
		m_iOldPos = spinnerposition;
		
		Intent intent = new Intent(); 
		intent.setAction(FILE_SELECT_SPINNER_ITEM_SELECTED_CHANGE);
		intent.putExtra("SPINNERLIST_CUR_POSITION", spinnerposition);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
