/*
 * Lets the user pick a destination folder for a copy, cut or download request, with one
 * SelectPathFragment in a ViewPager below an action-bar spinner of storage locations. onCreate
 * turns the launching intent into a fetch-type bit mask and builds the location list into the
 * static SelectPathSpinnerList; if the list is empty, it finishes. Media mount and unmount
 * broadcasts rebuild the list and reset the selection to the first entry. Choosing a spinner entry
 * records the previous position and asks the cloud service, on a worker thread, whether the entry
 * is supported; the main-thread handler stores the answer as the read-only flag and broadcasts the
 * position locally. Cloud thumbnail results are decoded on a shared background HandlerThread and
 * passed back to the main thread for the fragment on the current page.
 */
package com.melrolia.filemanager.selectpath;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.melrolia.cloudagent.CloudAgentManager;
import com.melrolia.cloudagent.CloudAgentResponseType;
import com.melrolia.cloudagent.OAUTH_STATE;
import com.melrolia.cloudagent.service.ICloudService;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2.shared.StorageQuota;
import com.melrolia.cloudagent2v.CloudAgentCallbackListener2;
import com.melrolia.cloudagent2v.CloudAgentManager2;
import com.melrolia.cloudagent2v.CloudStorageColumnInfo;
import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.FragmentListener;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.VolumeSpinnerAdapter;
import com.melrolia.filemanager.data.SelectPathSpinnerList;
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
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragments report attach and detach by pager position through FragmentListener, and cloud agent
 * results arrive through CloudAgentCallbackListener2. Of the result callbacks, only the thumbnail
 * and create-folder results do any work here.
 */
public class SelectPathActivity extends Activity implements FragmentListener,
CloudAgentCallbackListener2 {

	/**
	 * Local broadcast action sent by sendStorageChangedBroadCast; its SPINNERLIST_CUR_POSITION
	 * extra holds the spinner index that is now selected.
	 */
	public static final String PATH_SELECT_SPINNER_ITEM_SELECTED_CHANGE = "PATH_SELECT_SPINNER_ITEM_SELECTED_CHANGE";
	private final String TAG = "SelectPathActivity";
	/**
	 * Operation codes. This class itself compares FRAGMENT_FILE_OPERATION_TYPE_KEY against the
	 * literals 1 (copy) and 2 (cut).
	 */
	public static final int FETCH_FOLDER_UNKNOW = 0;
	public static final int FETCH_FOLDER_COPY = 1;
	public static final int FETCH_FOLDER_MOVE = 2;
	public static final int FETCH_FOLDER_UPLOAD = 3;
	public static final int FETCH_FOLDER_DOWNLOAD = 4;
	/**
	 * Bit flags combined into mFetchType. Each one is tested with (mFetchType & FLAG) == FLAG, so
	 * several sources can be offered at once.
	 */
	public static final int FETCH_TYPE_LOCAL = 0x01;
	public static final int FETCH_TYPE_CLOUD_BAIDU = 0x02;
	public static final int FETCH_TYPE_CLOUD_SUGARSYNC = 0x04;
	public static final int FETCH_TYPE_CLOUD = 0x08;
	public static final int FETCH_TYPE_LAN = 0x0010;
	public static final int FETCH_TYPE_CLOUD2 = 0x0020;
	/**
	 * FETCH_TYPE_CLOUD2 is not part of this mask: 0x01|0x02|0x04|0x08|0x10 = 0x1F, and 0x1F & 0x20
	 * = 0. A request from this package without an explicit FETCH_FOLDER_TYPE therefore lists no
	 * cloud2 entries.
	 */
	public static final int FETCH_TYPE_ALL = FETCH_TYPE_LOCAL
			| FETCH_TYPE_CLOUD_BAIDU | FETCH_TYPE_CLOUD_SUGARSYNC
			| FETCH_TYPE_CLOUD | FETCH_TYPE_LAN;

	/**
	 * Spinner position before the latest selection, restored by sendStorageSwitchMsg(-1). Because
	 * it is static, it is shared by every instance of this activity.
	 */
	private static int m_iPrePos = 0;
	Context mContext;
	@SuppressLint("UseSparseArrays")
	private Map<Integer, Fragment> mFragmentMap = new HashMap<Integer, Fragment>();
	/**
	 * Guards unregisterReceiver in onDestroy. When onCreate finishes early it never registers the
	 * receiver, and unregistering a receiver that was never registered throws
	 * IllegalArgumentException.
	 */
	private boolean mRegisterFileManagerReceiver = false;
	/**
	 * Set only when onCreate registers this activity with mCloudAgentManager2, so onDestroy
	 * unregisters only a listener that was really added.
	 */
	private boolean mRgisterCloudAgentCallbackListenr2 = false;
	private final String FETCH_FROM_BROWSER = "com.melrolia.browser";
	private final String FETCH_FROM_GALLERY = "com.melrolia.gallery";
	private final String FIH_BT_DOWNLOAD_AUTH_TXT = "admin";

	// inner variables
	private int mFetchType = FETCH_TYPE_LOCAL;
	/**
	 * Set once by initViewPager to the pager's first current item while it still holds the -1
	 * sentinel.
	 */
	private int mCurrentPostion = -1;
	private ProgressDialog mFileLoaderPrgDialog = null;
	/**
	 * NONE means no login is pending. mCloudAgentLoginReceiver ignores broadcasts while the state
	 * is NONE, and doLogin turns any other state into a handler message.
	 */
	private OAUTH_STATE mOauthState = OAUTH_STATE.NONE;
	private CloudAgentManager mCloudAgentManager = null;
	private CloudAgentManager2 mCloudAgentManager2 = null;
	/**
	 * App ids already passed to regLanDiskServer, so each LAN app id is registered at most once
	 * per activity.
	 */
	private List<String> mRegLanCallbacks = new ArrayList<String>();
	private String mLanAuthAppId = null;
	private int mFileOptionType = 0;
	/**
	 * Filled from the INFO extra of a successful LAN login; setOAuthState clears it whenever the
	 * state becomes LAN.
	 */
	private String mStrReceivedAppID = "";
	/**
	 * Starts true and becomes false in onResume. A login result that arrives while paused is not
	 * posted at once; the doLogin call in the next onResume handles it instead.
	 */
	private boolean mIsPause = true;
	private boolean cloudReadOnly = false;
	public int mCloudAgentStatus = 2;

	// inner definitions
	private static final int MSG_CLOUDAGENT_LOGIN_SUCCESS = 0x01;
	private static final int MSG_CLOUDAGENT_LOGIN_FAILED = 0x02;
	private static final int MSG_CLOUDAGENT_LOGIN_CANCELED = 0x03;
	private static final int MSG_CLOUDAGENT_LAN_LOGIN_SUCCESS = 0x05;
	private static final int MSG_COMMON_CLOUD_THUMBNAIL_SUCCESS = 0x0F;
	private static final int HTTP_REQUEST_ERROR_CODE_NO_THUMBNAIL = 404;
	private static final int MSG_COMMON_LOGIN_FINISH = 0x07;

	private static final int MSG_COMMON_CREATEFOLDER_FAILED = 0x04;
	private static final int MSG_CLOUDAGENT_LAN_LOGIN_FAILED = 0x06;
	private static final int MSG_CLOUDAGENT_DISK_UI = 0x08;
	private static final int MSG_CLOUD_UPDATE_THUMBNAIL = 0x22;

	/**
	 * Started once when the class loads and shared by every instance of this activity.
	 * mCloudDecodeHandler uses its looper, so thumbnail decoding and the provider query run off
	 * the main thread.
	 */
	private static final HandlerThread cloudDecodeThread = new HandlerThread("cloudDecodeThread");

	static {
		cloudDecodeThread.start();
	}
	
	public boolean getCloudReadOnly() {	
		return cloudReadOnly;
	}

	public void setCloudReadOnly(boolean cloudReadOnly) {
		this.cloudReadOnly = cloudReadOnly;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// initSelectMode must run before getVolumeItems, because the list it builds depends on
		// mFetchType. It may already call finish(); super.onCreate is still called on every
		// branch, as Android requires.
		mContext = this;
		initSelectMode();
		// Initial value only. Each later spinner selection replaces it with the answer from
		// getCloudReadOnlyThread.
		setCloudReadOnly(getIntent().getBooleanExtra("MSG_CLOUD_DISK_COPY", false));
		mCloudAgentManager2 = ((FileManagerApp) getApplication())
				.getCloudAgent2();
		// With no location to offer, the activity shows a toast and closes. It has set no layout
		// and registered no receivers or listeners, which the flags checked in onDestroy account
		// for.
		if (getVolumeItems() == false) {
			super.onCreate(savedInstanceState);
			showToast(R.string.no_network_connection);
			finish();
		} else {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.enhance);
			initActionbar();
			initViewPager();
			setupActionbarStyle();// setupActionbarStyle called should be behind
			// initViewPager called.
			StorageVolumeUtil.resetMountPoint(getApplication());
			regFileManagerReceiver();
			initLoaderWaitDlg();
			// Registration with the cloud agent is recorded in the flag so that onDestroy
			// unregisters only when this branch ran.
			if (null != mCloudAgentManager2) {
				mCloudAgentManager2.regCallbackListener(this);
				mRgisterCloudAgentCallbackListenr2 = true;
			}
			// These public fields default to false and an empty root when the extras are absent;
			// root is lower-cased, so any later comparison against it must use lower case too.
			isRemovable = getIntent().getBooleanExtra("SPINNER_CURRENT_ITEM_ISREMOVABLE", false);
			isFromFileManager = getIntent().getBooleanExtra("IS_FROM_FILEMANAGER", false);
			if (getIntent().hasExtra("SPINNERITEM_ROOT")) {
				root = getIntent().getStringExtra("SPINNERITEM_ROOT").toLowerCase();
			} else {
				root = "";
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume(); 
		mIsPause = false;
		// Resynchronizes the spinner with the static selection, which may have changed while the
		// activity was paused. It then handles any login result that arrived during the pause.
		isNeedRefreshVolumeList();		
		doLogin();

		Intent i = getIntent();
		// Page statistics are recorded only for operation type 1 (copy) and 2 (cut); other types
		// record nothing. These calls must stay paired with the pageEnd calls in onPause.
		if (i.getIntExtra("FRAGMENT_FILE_OPERATION_TYPE_KEY", 0) == 1) {
			Statistics.pageStatistics(this, "copy_path_view",
					(short) 139);
		} else if (i.getIntExtra("FRAGMENT_FILE_OPERATION_TYPE_KEY", 0) == 2) {
			{
				Statistics.pageStatistics(this, "cut_path_view",
						(short) 1310);
			}
		}
	}

	@Override
	protected void onPause() {
		mIsPause = true;
		super.onPause();
		Intent i = getIntent();
		if (i.getIntExtra("FRAGMENT_FILE_OPERATION_TYPE_KEY", 0) == 1) {
			Statistics.pageEnd(this, "copy_path_view",
					(short) 139);
		} else if (i.getIntExtra("FRAGMENT_FILE_OPERATION_TYPE_KEY", 0) == 2) {
			{
				Statistics.pageEnd(this, "cut_path_view",
						(short) 1310);
			}
		}
	}

	@Override
	protected void onDestroy() {
		unregFileManagerReceiver();
		if (mRgisterCloudAgentCallbackListenr2) {
			mRgisterCloudAgentCallbackListenr2 = false;
			mCloudAgentManager2.unregCallbackListener(this);
		}
		super.onDestroy();
	}

	@Override
	public void onFragmentAttach(Fragment fragment, int iPosition) {
		// Keeps one fragment per position; a fragment reattached at the same position replaces the
		// earlier entry.
		if (mFragmentMap.containsKey(iPosition)) {
			mFragmentMap.remove(iPosition);
		}
		mFragmentMap.put(iPosition, fragment);
	}

	@Override
	public void onFragmentDetach(Fragment fragment, int iPosition) {
		// Removes the entry for the position whatever fragment instance is passed.
		if (mFragmentMap.containsKey(iPosition)) {
			mFragmentMap.remove(iPosition);
		}
	}

	@Override
	public void onBackPressed() {
		// The fragment on the current page handles back first. Only when it returns true does the
		// activity close; false keeps the activity open. Any other fragment type, or none, closes
		// the activity at once.
		int index = mViewPager.getCurrentItem();
		Fragment fragment = mFragmentMap.get(index);
		if (fragment instanceof SelectPathFragment) {
			boolean root = ((SelectPathFragment) fragment).onBackPressed();
			if (root) {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	@SuppressLint({ "DefaultLocale", "InlinedApi" })
	private void initSelectMode() {
		Intent i = getIntent();
		if (null != i) {
			String action = i.getAction();
			if (!TextUtils.isEmpty(action)
					&& action.equals("com.melrolia.filemanager.DOWNLOAD_LOCATION")) {
				// -1 marks an absent extra, so a caller can still pass 0 explicitly.
				int fetchType = i.getIntExtra("FETCH_FOLDER_TYPE", -1);
				mFileOptionType = i.getIntExtra(
						"FRAGMENT_FILE_OPERATION_TYPE_KEY", 0);
				if (fetchType != -1) {
					mFetchType = fetchType;
				} else {
					String fromwhere = i.getStringExtra("FETCH_FOLDER_FROM");
					if (!TextUtils.isEmpty(fromwhere)) {
						if (fromwhere.equals("com.fih.downloader.client")) {
							mFetchType = FETCH_TYPE_LAN;
						} else if (fromwhere.equals(FETCH_FROM_BROWSER)) {
							mFetchType = FETCH_TYPE_LAN
									| FETCH_TYPE_LOCAL;
							// Only the browser branch sets a LAN auth app id; every other path
							// leaves it null.
							mLanAuthAppId = FIH_BT_DOWNLOAD_AUTH_TXT;
						} else if (fromwhere.equals(FETCH_FROM_GALLERY)) {
							mFetchType = FETCH_TYPE_LAN;
						} else if (fromwhere.equals(getPackageName())) {
							mFetchType = FETCH_TYPE_ALL;
						} else {// unknown third party application.
							mFetchType = FETCH_TYPE_LOCAL;
						}
					} else {
						mFetchType = FETCH_TYPE_LOCAL;
					}
				}
			} else {
				// not supported.
				showToast(R.string.fih_filebrowser_operation_not_supported);
				finish();
			}

		}
	}

	private void showToast(int stringID) {
		if (getApplication() != null) {
			Toast.makeText(this, stringID, Toast.LENGTH_SHORT).show();
		}
	}

	/*
	 * get availiable volumes.
	 */
	private StorageVolumeHelper[] getStorageVolumes(Context context,
			boolean mounted) {
		StorageManagerHelper manager = StorageManagerHelper
				.getInstance(context);
		StorageVolumeHelper[] volumes = manager
				.getVolumeList();
		List<StorageVolumeHelper> list = new ArrayList<StorageVolumeHelper>(
				volumes.length);
		for (StorageVolumeHelper volume : volumes) {
			String state = manager.getVolumeState(volume.getPath());
			if (Environment.MEDIA_MOUNTED.equals(state)
					|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				list.add(volume);
			}
		}
		return list.toArray(new StorageVolumeHelper[0]);
	}

	/**
	 * Rebuilds SelectPathSpinnerList from scratch and picks its initial selection. It returns true
	 * when at least one entry exists. onCreate calls it, and so does each media broadcast.
	 */
	private boolean getVolumeItems() {
		List<SpinnerListItem> info = new ArrayList<SpinnerListItem>();
		Intent intent = getIntent();
		if ((mFetchType & FETCH_TYPE_LOCAL) == FETCH_TYPE_LOCAL) {
			// For a copy, the main file manager's spinner items are reused, minus the virtual
			// cloud agent entry and the favorite and recent shortcuts, which are no folders; for
			// any other operation, mounted volumes are listed from scratch.
			if (intent.getIntExtra("FRAGMENT_FILE_OPERATION_TYPE_KEY", 0) == 1) {
				List<SpinnerListItem> spinneritems = SpinnerList.getSpinnerListItems();
				for (SpinnerListItem item : spinneritems) {
					// Cloud entries are skipped here when FETCH_TYPE_CLOUD2 is set, because the
					// block below adds them. With both LOCAL and CLOUD2 set, each cloud entry
					// would otherwise appear twice.
					if (item.type != StorageType.TYPE_CLOUDAGENT_VIRTUAL && item.type != StorageType.TYPE_FAVORITE
							&& item.type != StorageType.TYPE_RECENT
							&& !(item.type == StorageType.TYPE_CLOUD
									&& (mFetchType & FETCH_TYPE_CLOUD2) == FETCH_TYPE_CLOUD2)) {
						info.add(item);
					}
				}
			} else {
				// Each mounted volume becomes a TYPE_LOCAL entry with an empty appid. It is marked
				// removable when the volume is not emulated.
				StorageVolumeHelper[] volumes = getStorageVolumes(this, true);
				for (StorageVolumeHelper volume : volumes) {
					SpinnerListItem vi = new SpinnerListItem(
							StorageType.TYPE_LOCAL, volume.getPath(),
							volume.getDescription(this), !volume.isEmulated(),
							"");
					info.add(vi);
				}
			}
		}

		if ((mFetchType & FETCH_TYPE_CLOUD2) == FETCH_TYPE_CLOUD2) {
			List<SpinnerListItem> items = SpinnerList.getSpinnerListItems();
			SpinnerListItem curItem = SpinnerList.getCurrentSpinnerItem();
			for (SpinnerListItem item : items) {
				if (item.type == StorageType.TYPE_CLOUD) {
					if (intent.getIntExtra("FRAGMENT_FILE_OPERATION_TYPE_KEY", 0) == 2) {
						if (item.equals(curItem)) {// a cut only offers the
							// current cloud item
							info.add(item);
						}
					} else {
						info.add(item);
					}
				}
			}
		}
		// The list is cleared before the new entries are added, so entries from an earlier build,
		// for example a volume since unmounted, do not remain.
		SelectPathSpinnerList.clearSpinnerListItems();
		SelectPathSpinnerList.addVolumeInfo(info);

		int selection = 0;
		if (intent != null) {
			// When the caller names a LAN account, the first LAN entry whose appid maps to that
			// user id is preselected and its callback registered. For example, if the extra is 7
			// and the third entry is a LAN entry for user 7, the selection becomes 2. Without a
			// match, the selection stays 0.
			int lan_ID = intent.getIntExtra("com.melrolia.wirelesshd.extra.accountId", -1);
			if (lan_ID != -1) {
				SpinnerListItem key = null;
				for (SpinnerListItem item : info) {
					key = item;
					if ((item.type == StorageType.TYPE_CLOUDAGENT_LAN)&&
							(lan_ID== LanDeviceUtil.getUserIDFromAppID(item.appid))) {
						selection = info.indexOf(key);
						regLanCallback(item.appid);
						break;
					}
				}
			}
		}		
		SelectPathSpinnerList.setCurrentSelection(selection);

		return SelectPathSpinnerList.getCount() > 0;
	}

	/**
	 * ActionBar requires a listener on each tab before it is added; every callback here is empty.
	 */
	ActionBar.TabListener mActionTabListener = new ActionBar.TabListener() {

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

		}

	};

	/**
	 * Adds a single tab with fixed English text.
	 */
	void createTabs() {
		final ActionBar actionbar = getActionBar();
		ActionBar.Tab tab = actionbar.newTab().setText("Select Path to Paste");
		tab.setTabListener(mActionTabListener);
		actionbar.addTab(tab);
	}

	/**
	 * Switches between two layouts after the list changes. With more than one location, the
	 * spinner is shown and the title and the home view's parent are hidden. With one or zero
	 * locations, the title and home are shown and the spinner is hidden.
	 */
	private void refreshActionBar() {
		final ActionBar actionbar = getActionBar();
		View home = findViewById(android.R.id.home);
		if (SelectPathSpinnerList.getCount() > 1) {
			actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
					| ActionBar.DISPLAY_SHOW_HOME);

			if (null != home) {
				((View) home.getParent()).setVisibility(View.GONE);
			}
			if (mVolumeSpinner != null) {
				mVolumeSpinner.setVisibility(View.VISIBLE);
			}
		} else {
			actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
					| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
			if (null != home) {
				((View) home.getParent()).setVisibility(View.VISIBLE);
			}
			if (mVolumeSpinner != null) {
				mVolumeSpinner.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Mirrors refreshActionBar at creation time, but both branches install the spinner layout and
	 * create the spinner. That way a later mount that adds a location can simply make the spinner
	 * visible.
	 */
	private void initActionbar() {
		if (SelectPathSpinnerList.getCount() > 1) {
			final ActionBar actionbar = getActionBar();
			// The masked call clears only the title bit; the next call then sets the full display
			// mask.
			actionbar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
			actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
					| ActionBar.DISPLAY_SHOW_HOME);
			actionbar.setIcon(null);

			View home = findViewById(android.R.id.home);
			if (null != home) {
				((View) home.getParent()).setVisibility(View.GONE);
			}

			// create the spinner for selecting volumes.
			actionbar.setCustomView(R.layout.actionbar_spinner);

			createVolumeSpinner();
		} else {
			final ActionBar actionbar = getActionBar();

			View home = findViewById(android.R.id.home);
			Resources res = getResources();
			String title = res.getString(R.string.app_name);
			// The single-location title is the app name, tinted white through an HTML font tag.
			actionbar.setTitle(Html.fromHtml("<font color=\"#FFFFFF\">"
					+ title + "</font>"));
			if (null != home) {
				((View) home.getParent()).setVisibility(View.VISIBLE);
			}

			actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
					| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
			// create the spinner for selecting volumes.
			actionbar.setCustomView(R.layout.actionbar_spinner);
			actionbar.setIcon(null);
			createVolumeSpinner();
		}
	}

	private Spinner mVolumeSpinner;
	private ViewPager mViewPager;
	private VolumeSpinnerAdapter mVolumeSpinnerAdapter;

	/**
	 * The spinner lives in the custom action-bar view, so findViewById returns null when that
	 * layout lacks it, and nothing is set up. The adapter is built on the static list, and the
	 * spinner starts at the first entry.
	 */
	private void createVolumeSpinner() {
		mVolumeSpinner = (Spinner) findViewById(R.id.volume_spinner);
		if (null != mVolumeSpinner) {
			mVolumeSpinnerAdapter = new VolumeSpinnerAdapter(this,
					SelectPathSpinnerList.getSpinnerListItems());
			mVolumeSpinner.setAdapter(mVolumeSpinnerAdapter);
			mVolumeSpinner.setOnItemSelectedListener(mVolumeListener);

			mVolumeSpinner.setSelection(0);

			if (SelectPathSpinnerList.getCount() > 1) {
				mVolumeSpinner.setVisibility(View.VISIBLE);
			} else {
				mVolumeSpinner.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Requests a thumbnail only with a network connection and non-empty appid and path; path only
	 * gates the request and is not sent. The size comes from Utils.mNeedWidthPX and mNeedHeightPX,
	 * and the result returns later through resThumbnail.
	 */
	public void reqThumbnailFromCloud(final String appid, final long fileid,
			String path) {
		if (com.melrolia.netstorage.Utils
				.isHaveNetworkConnected(this)) {
			if (!TextUtils.isEmpty(appid)&& !TextUtils.isEmpty(path)) {
				doReqThumbnailAsync(appid, fileid, path,
						Utils.mNeedWidthPX, Utils.mNeedHeightPX);
			}
		}
	}

	/**
	 * Runs the cloud service call on a new thread, one per request, so the binder call stays off
	 * the caller's thread. A RemoteException is swallowed, so no resThumbnail arrives for that
	 * request.
	 */
	private void doReqThumbnailAsync(final String appid, final long fileid,
			final String path, final int widthpx, final int heightpx) {
		Thread t = new Thread() {
			@Override
			public void run() {
				if (((FileManagerApp) getApplicationContext()).DEBUG) {
					Log.d("florence", "doReqThumbnailAsync");
				}
				try {
					new CloudServiceProxy(getApplicationContext())
					.reqThumbnail(appid, fileid, widthpx, heightpx);
				} catch (RemoteException e) {
				}
			}
		};
		t.start();
	}

	/*
	 * load the cloud thumbnails into caches.
	 */
	private CloudThumbObj saveCloudThumbnal2(StorageType cloudType,
			CloudThumbObj inObj, int iStatus) {

		CloudThumbObj obj = new CloudThumbObj();

		String resThumbPath = inObj.filePath;
		String resAppid = inObj.appid;
		long resFileid = inObj.fileid;

		if (resThumbPath != null) {
			final Uri uri = Utils.getCloudUriFromAppid(resAppid);
			if (null != uri) {
				// The file id is bound as a string argument to the _id selection; at most the
				// first row is read.
				Cursor cursor = getContentResolver().query(uri,
						CloudStorageColumnInfo.CloudFile_Projection, "_id = ?",
						new String[] { Long.toString(resFileid) }, null);
				if (null != cursor) {
					if (cursor.moveToFirst()) {
						final long fileSize = cursor.getLong(cursor
								.getColumnIndex("_size"));
						final String fileModify_str = cursor.getString(cursor
								.getColumnIndex("date_modified"));
						// Returns early, closing the cursor itself, because Long.parseLong(null)
						// would throw NumberFormatException.
						if (null == fileModify_str) {
							Log.e("SelectPathActivity",
									"saveCloudThumbnal2->fileModify is null; no date_modified time");
							cursor.close();
							return obj;
						}
						final long fileModify = Long
								.parseLong(fileModify_str);
						final String filePath = cursor.getString(cursor
								.getColumnIndex("_data"));
						if (null != filePath) {
							final Bitmap tmpBitmap = Utils.myCreateImageThumbnal(resThumbPath);
							if (null != tmpBitmap) {

								final FileManagerApp app = (FileManagerApp) getApplication();
								if (null != app) {

									// The cache key is the cloud file's own _data path, not the
									// path of the thumbnail file that was decoded.
									app.AddBitmap2Cache(filePath,
											tmpBitmap, fileModify,
											fileSize);

									obj.filePath = filePath;

									obj.fileid = resFileid;
									obj.bitmap = tmpBitmap;
								}else{
									// With no application object to hand the bitmap to, it is
									// recycled so its pixel memory is released here.
									tmpBitmap.recycle();
								}
							} else {
								if (((FileManagerApp) getApplicationContext()).DEBUG) {
									Log.w("devlog",
											"!!!!!!!!!!!tmpBitmap is null!!!!!!!!!!!!!!!!!");
								}
							}

						} else {
							Log.e("SelectPathActivity",
									"saveCloudThumbnal2->filePath is null");

						}

					}
				}
				// Closes the cursor on every path that reaches here, whether or not a row was
				// found.
				if (null != cursor) {
					cursor.close();
				}
			}

		}
		return obj;
	}

	private synchronized void removeReqFileFromList(String path) {
		mReqThumbList.remove(path);
	}

	/**
	 * Ignored when the bitmap is null, the path is empty, or the current page holds no
	 * SelectPathFragment. The fragment receives the file id as a string key.
	 */
	private void updateFragmentThumbnail(Bitmap bmp, String filePath, long fileId) {
		if ((bmp == null) || (TextUtils.isEmpty(filePath))) {
			return;
		}

		int position = mViewPager.getCurrentItem();
		Fragment fragment = mFragmentMap.get(position);
		if (fragment instanceof SelectPathFragment) {
			((SelectPathFragment) fragment).updateCloudThumbnail(String.valueOf(fileId), bmp);
		}
	}

	private ArrayList<String> mReqThumbList = new ArrayList<String>();
	/**
	 * Runs on cloudDecodeThread. The thumbnail is always cached by saveCloudThumbnal2, but it is
	 * forwarded to the main thread only when its appid still matches the current spinner item. A
	 * thumbnail for a location the user has left is cached but not shown.
	 */
	public final Handler mCloudDecodeHandler = new Handler(
			cloudDecodeThread.getLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_COMMON_CLOUD_THUMBNAIL_SUCCESS:
				
				CloudThumbObj thumbObj = saveCloudThumbnal2(
						StorageType.TYPE_CLOUD, (CloudThumbObj) msg.obj, 0);

				if (isNeedHandlerResponese(((CloudThumbObj) msg.obj).appid)) {
					if (null != thumbObj) {
						if (!TextUtils.isEmpty(thumbObj.filePath)) {
							if (null != thumbObj.bitmap) {
								// A new message is needed here, because msg belongs to this
								// handler and is recycled after handleMessage returns.
								Message cloudThumbMsg = new Message();
								cloudThumbMsg.obj = thumbObj;
								cloudThumbMsg.what = MSG_CLOUD_UPDATE_THUMBNAIL;
								mCommonMsgHandler.sendMessage(cloudThumbMsg);
							}
						}
					}
				}
				break;
			}
		}

	};

	@SuppressLint("HandlerLeak")
	private final Handler mCommonMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// A successful login clears the pending state and shows the wait dialog before
			// refreshing the cloud listing.
			case MSG_CLOUDAGENT_LOGIN_SUCCESS:
				setOAuthState(OAUTH_STATE.NONE);
				showLoaderWaitDlg();
				refreshCloudAgent();
				break;
			case MSG_CLOUDAGENT_LOGIN_FAILED:
				setOAuthState(OAUTH_STATE.NONE);
				dismissLoaderWaitDlg();
				cloudLoginFailed();
				break;
			// A cancel counts as a failure only while one of these two states is pending; in any
			// other state the message is ignored.
			case MSG_CLOUDAGENT_LOGIN_CANCELED:
				if (mOauthState == OAUTH_STATE.CLOUD_BAIDU
						|| mOauthState == OAUTH_STATE.LAN) {
					setOAuthState(OAUTH_STATE.NONE);
					dismissLoaderWaitDlg();
					cloudLoginFailed();
				}
				break;
			case MSG_COMMON_CREATEFOLDER_FAILED:
				showToast(R.string.fih_file_browser_error_create_folder_txt);
				break;
			// Posted by mCloudAgentLoginReceiver; doLogin maps the state the receiver stored to a
			// success or failure message.
			case MSG_COMMON_LOGIN_FINISH:
				doLogin();
				break;
			case MSG_CLOUDAGENT_DISK_UI:
				// msg.obj carries a Boolean from getCloudReadOnlyThread. The broadcast that
				// follows is dropped if the position equals the last one broadcast, so reselecting
				// the same entry updates the flag without notifying anyone.
				setCloudReadOnly((Boolean) (msg.obj));
				sendStorageChangedBroadCast(mVolumeSpinner.getSelectedItemPosition());
				break;
			case MSG_CLOUD_UPDATE_THUMBNAIL:
				final CloudThumbObj cloudObj = (CloudThumbObj) msg.obj;
				if (null != cloudObj) {
					updateFragmentThumbnail(cloudObj.bitmap, cloudObj.filePath, cloudObj.fileid);
				}
				break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	class CloudThumbObj {
		String filePath;
		String appid;
		long fileid;
		Bitmap bitmap;
	}

	@SuppressLint("HandlerLeak")
	private Handler mStorageChangedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (null != mVolumeSpinner) {
				mVolumeSpinner.setSelection(msg.what);
				SelectPathSpinnerList.setCurrentSelection(msg.what);
			}
		}
	};

	/**
	 * Registers the receiver monitoring the SD card status.
	 */
	private void regFileManagerReceiver() {
		regSDcardStateReceiver();
		mRegisterFileManagerReceiver = true;
	}

	/**
	 * Ignores MEDIA_MOUNTED broadcasts whose MOUNTED_FROM_WHERE extra names this package. Every
	 * other matching broadcast rebuilds the list and resets the selection through
	 * sendStorageChanged; both branches below do the same work.
	 */
	private BroadcastReceiver mSDcardMonitor = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_MEDIA_MOUNTED.equalsIgnoreCase(action)) {
				String packageName = context.getPackageName();
				final String fromWhere = intent
						.getStringExtra("MOUNTED_FROM_WHERE");
				if (packageName.equalsIgnoreCase(fromWhere)) {
					MyLog.i(TAG, "MOUNTED sent by self.");
					return;
				}
			}
			MyLog.d(TAG, "Received Storage changed: [" + action + "]");
			if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
				StorageVolumeUtil.resetMountPoint(getApplication());
				getVolumeItems();
				sendStorageChanged();
			} else {
				StorageVolumeUtil.resetMountPoint(getApplication());
				getVolumeItems();
				sendStorageChanged();
			}
		}
	};

	/**
	 * Updates the action bar for the new count. When at least one entry exists, it moves the list,
	 * adapter and spinner to position 0 and broadcasts 0. With an empty list, only the action bar
	 * changes.
	 */
	private void sendStorageChanged() {
		refreshActionBar();
		if (SelectPathSpinnerList.getCount() > 0) {
			// set to first volume when mount/unmount
			SelectPathSpinnerList.setCurrentSelection(0);

			if (null != mVolumeSpinnerAdapter) {
				mVolumeSpinnerAdapter.refresh(this,
						SelectPathSpinnerList.getSpinnerListItems());
			}
			if (mVolumeSpinner != null) {
				mVolumeSpinner.setSelection(0);
			}
			sendStorageChangedBroadCast(0);
		}
	}

	private void unregFileManagerReceiver() {
		if (true == mRegisterFileManagerReceiver) {
			unregSDcardStateReceiver();
		}
	}

	public boolean isRemovable;
	public String root;
	public boolean isFromFileManager;

	/**
	 * The media actions carry a file URI, so the filter needs the file data scheme; without it,
	 * these broadcasts would not match.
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

	private void unregSDcardStateReceiver() {
		unregisterReceiver(mSDcardMonitor);
	}

	/**
	 * Ignored while no login is pending. For the RegisterStatus action, STATUS 0 means success; a
	 * pending LAN login also needs a non-empty INFO extra, or it becomes LAN_FAILED. Missing
	 * extras or a non-zero status give FAILED. The result is handled at once only while resumed;
	 * otherwise onResume handles it.
	 */
	private BroadcastReceiver mCloudAgentLoginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mOauthState != OAUTH_STATE.NONE) {
				if (null != intent) {
					String action = intent.getAction();
					if (!TextUtils.isEmpty(action)) {
						if (action
								.equals("com.melrolia.cloudagent.RegisterStatus")) {
							Bundle bundle = intent.getExtras();
							if (null != bundle) {
								int iResult = bundle
										.getInt("STATUS");
								if (iResult == 0) {
									if (mOauthState == OAUTH_STATE.LAN) {
										String info = bundle
												.getString("INFO");
										if (!TextUtils.isEmpty(info)) {
											setOAuthState(OAUTH_STATE.LAN_SUCCESS);
											mStrReceivedAppID = info;
										} else {
											setOAuthState(OAUTH_STATE.LAN_FAILED);
										}
									} else {
										setOAuthState(OAUTH_STATE.SUCCESS);
									}
								} else {
									setOAuthState(OAUTH_STATE.FAILED);
								}
							} else {
								setOAuthState(OAUTH_STATE.FAILED);
							}
						}
					}
				}
				if (!mIsPause) {
					mCommonMsgHandler
							.sendEmptyMessage(MSG_COMMON_LOGIN_FINISH);
				}
			}
		}
	};

	/**
	 * The dialog cannot be cancelled by back or an outside touch, so it stays until
	 * dismissLoaderWaitDlg closes it.
	 */
	private void initLoaderWaitDlg() {
		mFileLoaderPrgDialog = new ProgressDialog(this);
		mFileLoaderPrgDialog
				.setMessage(getString(R.string.fih_file_browser_waiting_txt));
		mFileLoaderPrgDialog.setCancelable(false);
		mFileLoaderPrgDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Brings the spinner back in line with the static selection. If the spinner still has that
	 * index, it moves there; otherwise the list is treated as changed and reset. For example, a
	 * stored selection of 3 with only 2 spinner entries triggers sendStorageChanged, which selects
	 * 0.
	 */
	private void isNeedRefreshVolumeList() {
		if (mVolumeSpinner != null) {
			if (mVolumeSpinner.getSelectedItemPosition() != SelectPathSpinnerList
					.getCurrentSelection()) {
				if (mVolumeSpinner.getCount() > SelectPathSpinnerList
						.getCurrentSelection()) {
					mVolumeSpinner.setSelection(SelectPathSpinnerList
							.getCurrentSelection());
				} else {
					sendStorageChanged();
				}
			}
		}
	}

	private void showLoaderWaitDlg() {
		if (null != mFileLoaderPrgDialog) {
			mFileLoaderPrgDialog.show();
		}
	}

	public void dismissLoaderWaitDlg() {
		Utils.DismissMyDialog(mFileLoaderPrgDialog);
	}

	/**
	 * With a single location there is nothing to fall back to, so the activity closes. Otherwise
	 * the spinner reverts to the position held before the failed choice.
	 */
	private void cloudLoginFailed() {
		if (SelectPathSpinnerList.getCount() == 1) {
			finish();
		} else {
			sendStorageSwitchMsg(-1);
		}
	}

	/**
	 * A negative argument means revert to m_iPrePos. The switch is posted, so it happens after the
	 * current event finishes.
	 */
	public void sendStorageSwitchMsg(int what) {
		if (what >= 0) {
			mStorageChangedHandler.sendEmptyMessage(what);
		} else {
			mStorageChangedHandler.sendEmptyMessage(m_iPrePos);
		}

	}

	/**
	 * State of the "do not remind again" checkbox, reset each time the dialog is built.
	 */
	private boolean mIsChecked = false;

	/*
	 * returns true when the network usage for the cloud is already accepted,
	 * otherwise asks the user first.
	 */
	private boolean IsAlertNetworkUsage(int cloudID, int pos) {
		boolean isAlert = false;
		if (null != mCloudAgentManager) {
			switch (cloudID) {
			case 1:
				if (mCloudAgentManager.isAlertNetworkUsage("com.melrolia.filemanager.SugarSync")) {
					isAlert = true;
				} else if (!CDAUtils.isNeedCheckNetwork()) {
					mCloudAgentManager.setAlertNetworkUsage(
							"com.melrolia.filemanager.SugarSync", true);
					isAlert = true;
				} else {
					sendStorageSwitchMsg(-1);
					showNetworkUsageAlertDlg(cloudID, pos);
				}
				break;
			case 2:
				if (mCloudAgentManager.isAlertNetworkUsage("com.melrolia.filemanager.Baidu")) {
					isAlert = true;
				} else if (!CDAUtils.isNeedCheckNetwork()) {
					mCloudAgentManager.setAlertNetworkUsage(
							"com.melrolia.filemanager.Baidu", true);
					isAlert = true;
				} else {
					sendStorageSwitchMsg(-1);
					showNetworkUsageAlertDlg(cloudID, pos);
				}
				break;
			default:
				break;
			}
		}
		return isAlert;
	}

	/**
	 * Agree switches to the cloud and stores the acceptance only when the checkbox was ticked.
	 * Exit or cancel closes the activity while the first entry is selected; otherwise it reverts
	 * the spinner.
	 */
	private void showNetworkUsageAlertDlg(final int cloudID, final int pos) {
		mIsChecked = false;
		View checkBoxView = View.inflate(this, R.layout.checkbox, null);
		CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mIsChecked = isChecked;
			}
		});
		checkBox.setText(R.string.fih_file_browser_network_not_remind_again);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIconAttribute(android.R.attr.alertDialogIcon);
		builder.setTitle(R.string.fih_file_browser_network_indicator_title_txt);
		builder.setView(checkBoxView);
		builder.setMessage(R.string.fih_file_browser_network_indicator_txt2);
		builder.setNeutralButton(
				R.string.fih_file_browser_network_indicator_Agree,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch2Cloud(cloudID, pos);
						if (mIsChecked && null != mCloudAgentManager) {
							switch (cloudID) {
							case 1:
								mCloudAgentManager.setAlertNetworkUsage(
										"com.melrolia.filemanager.SugarSync", true);
								break;
							case 2:
								mCloudAgentManager.setAlertNetworkUsage(
										"com.melrolia.filemanager.Baidu", true);
								break;
							default:
								break;
							}
						}
					}
				});
		builder.setNegativeButton(
				R.string.fih_file_browser_network_indicator_Exit,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (SelectPathSpinnerList.getCurrentSelection() == 0) {
							finish();
						} else {
							sendStorageSwitchMsg(-1);
						}
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (SelectPathSpinnerList.getCurrentSelection() == 0) {
					finish();
				} else {
					sendStorageSwitchMsg(-1);
				}
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * If the cloud is already logged in, it refreshes the listing. Otherwise it starts
	 * authorization and records a pending OAuth state, so that the login broadcast is accepted
	 * later. For cloud ID 2, the pending state depends on the manager's runtime check. Either way,
	 * the position is broadcast.
	 */
	private void switch2Cloud(int cloudID, int pos) {
		if (null != mCloudAgentManager) {
			switch (cloudID) {
			case 1:
				if (mCloudAgentManager.isLogin(1)) {
					refreshCloudAgent();
				} else {
					mCloudAgentManager.doAuth("com.melrolia.filemanager.SugarSync", 1);
					setOAuthState(OAUTH_STATE.CLOUD_SUGARSYNC);
				}
				sendStorageChangedBroadCast(pos);
				break;
			case 2:
				if (mCloudAgentManager.isLogin(2)) {
					refreshCloudAgent();
				} else {
					mCloudAgentManager.doAuth("com.melrolia.filemanager.Baidu", 2);
					if (mCloudAgentManager.isRunningOnMango()) {
						setOAuthState(OAUTH_STATE.CLOUD_MANGO);
					} else {
						setOAuthState(OAUTH_STATE.CLOUD_BAIDU);
					}
				}
				sendStorageChangedBroadCast(pos);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Turns a pending OAuth state into a handler message. Without mCloudAgentManager2, it switches
	 * to the first entry instead. Every state except SUCCESS and LAN_SUCCESS, including
	 * in-progress states, is reported as a login failure.
	 */
	private void doLogin() {
		if (mOauthState != OAUTH_STATE.NONE) {
			if (null == mCloudAgentManager2) {
				Log.e("SelectPathActivity", "mCloudAgentManager2 is null.");
				sendStorageSwitchMsg(0);
			} else {
				switch (mOauthState) {
				case SUCCESS:
					mCommonMsgHandler.sendEmptyMessage(MSG_CLOUDAGENT_LOGIN_SUCCESS);
					break;
				case LAN_SUCCESS:
					mCommonMsgHandler.sendEmptyMessage(MSG_CLOUDAGENT_LAN_LOGIN_SUCCESS);
					break;
				case LAN_FAILED:
				case FAILED:
					mCommonMsgHandler.sendEmptyMessage(MSG_CLOUDAGENT_LOGIN_FAILED);
					break;
				default:
					mCommonMsgHandler.sendEmptyMessage(MSG_CLOUDAGENT_LOGIN_FAILED);
					break;
				}
			}
		}
	}

	private void refreshCloudAgent() {
		ICloudService icloudService = null;
		String strRefreshPath = SelectPathSpinnerList.getCurrentSpinnerItem().root;
		if (null == icloudService) {
			MyLog.e("SelectPathActivity", "ICloudService is null.");
		} else {
			try {
				// The app id sent with the request follows the item type. LAN items use their own
				// appid, and the other cloud types use a fixed id per cloud.
				switch (SelectPathSpinnerList.getCurrentSpinnerItemType()) {
				case TYPE_CLOUDAGENT_BAIDU:
				case TYPE_CLOUDAGENT_MANGO:
					icloudService.reqFileList(
							"com.melrolia.filemanager.Baidu", strRefreshPath);
					break;
				case TYPE_CLOUDAGENT_SUGARSYNC:
					icloudService.reqFileList(
							"com.melrolia.filemanager.SugarSync",
							strRefreshPath);
					break;
				case TYPE_CLOUDAGENT_LAN:
					icloudService
							.reqFileList(SelectPathSpinnerList
									.getCurrentSpinnerItem().appid,
									strRefreshPath);
					break;
				default:
					break;
				}
			} catch (RemoteException e) {
				MyLog.custException(TAG, "", e);
			}
		}
	}

	/**
	 * Empty app ids are ignored. Each app id is recorded once, and it is registered with the
	 * manager only when a manager is present.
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
	 * Sends the response to the fragment on the current page only; it does nothing when that page
	 * holds no SelectPathFragment.
	 */
	private void dispatchResponse2Fragment(CloudAgentResponseType type,
			int iStatus) {

		if (null != mViewPager && null != mFragmentMap) {
			int position = mViewPager.getCurrentItem();
			Fragment fragment = mFragmentMap.get(position);
			if (fragment instanceof SelectPathFragment) {
				((SelectPathFragment) fragment)
						.handleCloudAgentResponese(type, iStatus);
			}
		}
	}

	/**
	 * True only for a non-empty appid equal to the current spinner item's appid, so results for a
	 * location the user has left are not acted on.
	 */
	private boolean isNeedHandlerResponese(String appid) {
		boolean iRet = false;
		if (!TextUtils.isEmpty(appid)) {
			String curAppID = SelectPathSpinnerList.getCurrentSpinnerItem().appid;
			if (!TextUtils.isEmpty(appid) && appid.equals(curAppID)) {
				iRet = true;
			}
		}
		return iRet;
	}

	/**
	 * Last position broadcast. It starts at -1 so the first broadcast, even for position 0, is
	 * always sent.
	 */
	private int m_iOldPos = -1;

	/**
	 * Broadcasts only when the position changes. For example, selecting 0 twice sends one
	 * broadcast; selecting 0, 1 and then 0 sends three.
	 */
	private void sendStorageChangedBroadCast(int pos) {
		if (m_iOldPos != pos) {
			m_iOldPos = pos;
			Intent itemChanged = new Intent();
			itemChanged
			.setAction(PATH_SELECT_SPINNER_ITEM_SELECTED_CHANGE);
			itemChanged.putExtra(
					"SPINNERLIST_CUR_POSITION",
					pos);
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					itemChanged);
		}
	}

	@Override
	public void resLogoutCloud(String appid) {
	}

	@Override
	public void resQuota(String appid, int iStatus, long usage,
			long available, long limit) {
	}

	@Override
	public void resListFile(String appid, int iStatus, long fileId) {

	}

	@Override
	public void resThumbnail(String appid, int iStatus, long fileId,
			String thumbnailPath) {
		File file = new File(thumbnailPath);
		if (file.exists()) {
			if (((FileManagerApp) getApplicationContext()).DEBUG) {
			}
		} else {
			if (((FileManagerApp) getApplicationContext()).DEBUG) {
			}
		}
		
		if (((FileManagerApp) getApplicationContext()).DEBUG) {
			Log.d("florence","resThumbnail appid=" + appid + " iStatus="+ iStatus + " fileId=" + fileId + " thumbnailPath="+ thumbnailPath);
		}
		// Only status 0 is processed. The result is queued to the decode thread so this callback
		// returns without decoding or querying the provider.
		if (iStatus == 0) {
			Message msg = new Message();
			CloudThumbObj obj = new CloudThumbObj();
			obj.filePath = thumbnailPath;
			obj.appid = appid;
			obj.fileid = fileId;
			msg.obj = obj;
			msg.what = MSG_COMMON_CLOUD_THUMBNAIL_SUCCESS;
			mCloudDecodeHandler.sendMessage(msg);
		}
	}

	@Override
	public void resOpenFile(String appid, int iStatus, String openFile,
			long fileId, String mimeType, boolean isHttpUrl, String taskId) {
	}

	@Override
	public void resOpenFileProgress(String appid, int iStatus, int progress,
			long fileId, String taskId) {
	}

	@Override
	public void resCancelOpenFile(String appid, int iStatus, String taskId) {
	}

	@Override
	public void resDownloadMultiFiles(String appid, int[] iStatus,
			long[] sourceFileIdList, String[] targetFolderPath, String taskId) {
	}

	@Override
	public void resUploadMultiFiles(String appid, int[] iStatus,
			String[] sourcePathList, long[] targetFolderId, String taskId) {
	}

	@Override
	public void resDownloadFileComplete(String appid, int iStatus,
			long sourceFileId, String targetFolderPath, String taskId) {
	}

	@Override
	public void resDownloadFileProgress(String appid, int progress,
			long sourceFileId, String targetFolderPath, String taskId) {
	}

	@Override
	public void resUploadFileComplete(String appid, int iStatus,
			String sourceFilePath, long targetFolderId, String taskId,
			long newFileId) {
	}

	@Override
	public void resUploadFileProgress(String appid, int progress,
			String sourceFilePath, long targetFolderId, String taskId) {
	}

	@Override
	public void resCreateFolder(String appid, int iStatus, long parentFolderId,
			String newFolderName, long newFolderId) {
		Log.w("devlog", "SelectPathActivity->resCreateFolder");
		// Results for another location are ignored. A non-zero status shows a toast on the main
		// thread, and the fragment receives the status in both cases.
		if (isNeedHandlerResponese(appid)) {
			if (iStatus != 0) {
				mCommonMsgHandler
						.sendEmptyMessage(MSG_COMMON_CREATEFOLDER_FAILED);
			}
			dispatchResponse2Fragment(
					CloudAgentResponseType.NEW_RES_TYPE_CREATEFOLDER, iStatus);
		}
	}

	@Override
	public void resDeleteFile(String appid, int iStatus, long[] fileIdList) {
	}

	@Override
	public void resRenameFile(String appid, int iStatus, long fileId,
			String newFileName) {
	}

	@Override
	public void resCopyFile(String appid, int iStatus, long[] fileIdList,
			long targetFolderId) {
	}

	@Override
	public void resMoveFile(String appid, int iStatus, long[] fileIdList,
			long targetFolderId) {
	}

	/**
	 * Entering LAN clears any app id from an earlier LAN login, so a new result cannot reuse it.
	 */
	private void setOAuthState(OAUTH_STATE state) {
		mOauthState = state;
		if (mOauthState == OAUTH_STATE.LAN) {
			mStrReceivedAppID = "";
		}
	}

	@Override
	public void resQuotaMulti(String appid, int status, StorageQuota[] storages) {
	}

	private AdapterView.OnItemSelectedListener mVolumeListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// The old selection must be saved before it is overwritten; sendStorageSwitchMsg(-1)
			// depends on it to revert a failed or refused choice.
			m_iPrePos = SelectPathSpinnerList.getCurrentSelection();
			SelectPathSpinnerList.setCurrentSelection(pos);
			SpinnerListItem item = SelectPathSpinnerList.getCurrentSpinnerItem();
			getCloudReadOnlyThread(item);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * Asks the cloud service on a worker thread whether the item's cloud type is supported, using
	 * doCommand with the cloudType and a supportFlag of 1. Items without cloud account info, a
	 * null reply and a RemoteException all give false. The answer always reaches mCommonMsgHandler
	 * as MSG_CLOUDAGENT_DISK_UI.
	 */
	private void getCloudReadOnlyThread(final SpinnerListItem item){
		new Thread() {
			@Override
			public void run() {
				try {
					Bundle bundle;
					Message m = new Message();
					m.what = MSG_CLOUDAGENT_DISK_UI;
					boolean isSupport = false;
					m.obj = isSupport;
					if (item.getCloudAccountInfo() != null) {
						bundle = new Bundle();
						bundle.putString("cloudType", item.getCloudAccountInfo().cloudType);
						bundle.putInt("supportFlag", 1);
						CloudServiceProxy cloudServiceProxy = new CloudServiceProxy(SelectPathActivity.this);
						Bundle ret = cloudServiceProxy.doCommand(-1L,
								101, bundle);
						if (ret != null) {
							isSupport = ret.getBoolean("isSupport");
							m.obj = isSupport;
						}			
					}
					// On a RemoteException the flag is sent as false from the catch block instead.
					mCommonMsgHandler.sendMessage(m);
				} catch (RemoteException e) {
					e.printStackTrace();
					mCommonMsgHandler.obtainMessage(MSG_CLOUDAGENT_DISK_UI, false).sendToTarget();
				}
			}
		}.start();
	}
	
	@Override
	public void onItemSelectedChange(int checkCount, int fileCount) {
	}

	/**
	 * Creates each page's fragment from its TabInfo class name and arguments through
	 * Fragment.instantiate. It holds the application context so that it keeps no reference to the
	 * activity.
	 */
	static class ViewPagerAdapter extends
			FragmentStatePagerAdapter {
		final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
		final Context mContext;

		public ViewPagerAdapter(Activity activity) {
			super(activity.getFragmentManager());
			mContext = activity.getApplicationContext();
		}

		/*
		 * add fragment tabs at runtime.
		 */
		public void addTabs(List<TabInfo> tabs) {
			// A null list is rejected with a NullPointerException whose message is TabInfo.
			if (null == tabs) {
				throw new NullPointerException("TabInfo");
			}

			for (TabInfo tab : tabs) {
				// Each TabInfo is copied, but its Bundle is shared with the caller's object.
				TabInfo info = new TabInfo(tab.clss, tab.args);
				mTabs.add(info);
			}
			// Needed after the tab count changes, or the pager keeps using the old count.
			notifyDataSetChanged();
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

	static class TabInfo {
		final Class<?> clss;
		final Bundle args;

		TabInfo(Class<?> _class, Bundle _args) {
			clss = _class;
			args = _args;
		}
	}

	private void initViewPager() {
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		final ViewPagerAdapter adapter = new ViewPagerAdapter(this);
		final List<TabInfo> tabs = new ArrayList<TabInfo>();
		initFragmentTabs(tabs);
		adapter.addTabs(tabs);

		mViewPager.setAdapter(adapter);

		mViewPager.setOnPageChangeListener(mPageChangeListener);
		if (mCurrentPostion == -1) {
			mCurrentPostion = mViewPager.getCurrentItem();
		}
	}

	/**
	 * The single page receives its index 0, the operation type and the fetch-type mask as fragment
	 * arguments.
	 */
	private void initFragmentTabs(List<TabInfo> tabs) {
		if (null != tabs) {
			final Bundle b = new Bundle();
			b.putInt("FRAGMENT_INDEX_KEY", 0);
			b.putInt("FRAGMENT_FILE_OPERATION_TYPE_KEY",
					mFileOptionType);
			b.putInt("FETCH_FILE_TYPE", mFetchType);
			tabs.add(new TabInfo(SelectPathFragment.class, b));
		}
	}

	private int getOrientation() {
		return getResources().getConfiguration().orientation;
	}

	/**
	 * In landscape, it sets the standard navigation mode; otherwise it empties tab_spinner_holder
	 * when that view exists and has children.
	 */
	private void setupActionbarStyle() {
		if (Configuration.ORIENTATION_LANDSCAPE == getOrientation()) {
			initSpinnerHost();
		} else {
			initTabHost();
		}
	}

	private void initSpinnerHost() {
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	private void initTabHost() {
		removeTabSpinner();
	}

	private void removeTabSpinner() {
		LinearLayout holder = (LinearLayout) findViewById(R.id.tab_spinner_holder);
		if (null != holder) {
			if (0 != holder.getChildCount()) {
				holder.removeAllViews();
			}
		}
	}

	/**
	 * Outside landscape, it keeps the action bar's selected navigation item in step with the page.
	 * It rebuilds the options menu on every page change.
	 */
	ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			if (Configuration.ORIENTATION_LANDSCAPE != getOrientation()) {
				ActionBar actionbar = getActionBar();
				actionbar.setSelectedNavigationItem(position);
			}

			SelectPathActivity.this.invalidateOptionsMenu();
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

	};

}
