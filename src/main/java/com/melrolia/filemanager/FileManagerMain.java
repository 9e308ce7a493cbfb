/*
 * Runs the file manager's main screen. It holds a view pager of six tabs (all files, photo, video,
 * audio, document, apk) and a slide-out drag list of storage sources kept in the static
 * SpinnerList: favorite, recent, mounted local volumes, a cloud-agent entry and any cloud
 * accounts. Tab fragments register themselves in mFragmentMap by page index, and nearly every
 * button, menu, back press and cloud result is passed to the fragment at the pager's current item
 * through instanceof chains. Cloud requests go through CloudServiceProxy on worker threads or the
 * serial mBackgroundHandler. The agent answers through the CloudAgentCallbackListener2 res*
 * methods, which post codes to mCommonMsgHandler on the UI thread, or to mCloudDecodeHandler for
 * thumbnail decoding. Mount events, account-change broadcasts and drawer clicks rebuild or
 * reselect the source list, and each selection ends in a local SPINNER_ITEM_SELECTED_CHANGE
 * broadcast.
 */
package com.melrolia.filemanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.os.storage.DiskInfo;
import android.os.storage.StorageEventListener;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.melrolia.ScoringMech.ScoringMech;
import com.melrolia.cloudagent.CloudAgentResponseType;
import com.melrolia.cloudagent.OAUTH_STATE;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2.shared.StorageQuota;
import com.melrolia.cloudagent2v.CloudAgentCallbackListener2;
import com.melrolia.cloudagent2v.CloudAgentManager2;
import com.melrolia.cloudagent2v.CloudAgentUtils;
import com.melrolia.cloudagent2v.CloudStorageColumnInfo;
import com.melrolia.cloudclient.CloudStoreInfo;
import com.melrolia.cloudclient.FolderInfo;
import com.melrolia.common.cloud.CloudHelper;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.contentobserver.MediaContentObserver;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.filescanner.FileDataBase;
import com.melrolia.filemanager.filescanner.UpdateItem;
import com.melrolia.filemanager.mimetype.MimeTypeMap;
import com.melrolia.filemanager.myfavorite.FavoriteItem;
import com.melrolia.filemanager.myfavorite.FavoriteService;
import com.melrolia.filemanager.provider.ApksScaner;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.provider.RecentDBUtil;
import com.melrolia.filemanager.recent.RecentItem;
import com.melrolia.filemanager.recent.RecentService;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.StorageManagerHelper;
import com.melrolia.filemanager.util.StorageVolumeHelper;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.filemanager.util.StrFormatUtils;
import com.melrolia.filemanager.util.FileUtils;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.filemanager.widget.FloatingActionButton;
import com.melrolia.lanclient.LanDeviceUtil;
import com.melrolia.log.MyLog;
import com.melrolia.statistics.Statistics;
import com.nineoldandroids.view.ViewHelper;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Main activity of the file manager: the top bar, the menu buttons and their
 * long-press hints, the permission prompts, the search title, the drag list
 * and the tab adapter.
 */
@SuppressLint({ "UseSparseArrays", "HandlerLeak", "NewApi" })
public class FileManagerMain extends Activity 
        implements FragmentListener, CloudAgentCallbackListener2, View.OnClickListener {
	// Only resOpenFile reads this flag; the other debug logging checks the DEBUG field of
	// FileManagerApp instead.
	private static final boolean DEBUG = true;
	private static final String TAG = FileManagerMain.class.getSimpleName();

	// Same preference key that isShowPermissionAlertDlg reads as a literal string, so the two must
	// stay equal.
	private static final String NEVER_SHOW_AGAIN  = "FILEMANAGER_PREFS_NOT_SHOW_NETWORK_INDICATOR";

	private static final String HTTP = "http://";
	private static final String HTTPS = "https://";
    private static final int HTTP_REQUEST_ERROR_CODE_NO_THUMBNAIL = 404;
	private static final String MARSHMALLOW = "MarshMallow";
	// Value 1 matches the case in onActivityResult that logs whether WRITE_SETTINGS is now
	// granted.
	private static final int PERMISSIONS_WRITE_SETTINGS_REQCODE = 0x01;

    // Equals the selection index 2 that getVolumeItems and sendStorageChanged set after rebuilding
    // the list, which is the first entry after favorite and recent.
    private static final int FILEMANAGER_FIRST_LOAD_VOLUME = 2;

    // Codes handled by mCommonMsgHandler. Many senders post the bare number rather than the
    // constant (resUploadFileComplete sends 1 and 47, doLogin sends 33 and 45), so changing a
    // value here also means changing every literal send that uses it.
    private static final int MSG_COMMON_UPLOAD_SUCCESS = 1;
    private static final int MSG_COMMON_DOWNLOAD_SUCCESS = 2;
    private static final int MSG_COMMON_DELETE_SUCCESS = 3;
    private static final int MSG_COMMON_OPERATION_FAILED = 4;
    private static final int MSG_COMMON_DOWNLOAD_PROGRESS = 5;
    private static final int MSG_COMMON_OPEN_SUCCESS = 6;
    private static final int MSG_COMMON_OPEN_FAILED = 7;

    private static final int MSG_COMMON_OPEN_FAIELD_CANNOT_OPEN = 14;

    private static final int MSG_CLOUDAGENT_LOGIN_SUCCESS = 32;
    private static final int MSG_CLOUDAGENT_LOGIN_FAILED = 33;
    private static final int MSG_CLOUDAGENT_LAN_LOGIN_SUCCESS = 36;
    private static final int MSG_CLOUDAGENT_LAN_LOGIN_FAILED = 37;
    private static final int MSG_CLOUDAGENT_LAN_LOGOUT_SUCCESS = 38;
    private static final int MSG_CLOUDAGENT_LOGIN_SUCCESS_2 = 45;

    private static final int MSG_COMMON_DOWNLOAD_FAIL = 46;
    private static final int MSG_COMMON_UPLOAD_FAIL = 47;

    private static final int MSG_COMMON_LOGIN_FINISH = 44;
    private static final int MSG_COMMON_DISMISS_DIALOG = 13;

    private static final int MSG_COMMON_BAIDU_THUMBNAIL_SUCCESS = 11;
    private static final int MSG_COMMON_LAN_THUMBNAIL_SUCCESS = 12;

    private static final int MSG_COMMON_SUGARSYNC_THUMBNAIL_SUCCESS = 10;

	// Chosen use for a cloud file that is being downloaded. While mSetAsType is not Set_none,
	// resDownloadFileComplete sends the finished file down the set-as path (codes 40 and 41)
	// instead of the normal download path.
	public enum Set_As {
		//0:none 1:wallpaper 2:alarm 3:ringtone 4:contact
		Set_none, Set_wallpaper, Set_alarm, Set_ringtone, Set_contact
	}

    // Set on a worker thread by downloadCloudFileForUse once the download request is issued. It is
    // reset to Set_none by useCloudFile, by both cancel paths, and by the handler for code 41.
    Set_As mSetAsType = Set_As.Set_none; //0:none 1:wallpaper 2:alarm 3:ringtone 4:contact

	// Request code 0 is used both by the Set_contact branch of useCloudFile and by the case in
	// onActivityResult that applies the picked contact's ringtone.
	private static final int REQUEST_CODE_RINGTONE_PICK_CONTACT = 0;

    public static final int FRAGMENT_TAB_COUNT = 5;
    private static final int MENU_ITEM_SELECT_ALL = Menu.FIRST;
    private static final int MENU_ITEM_DESELECT_ALL =  Menu.FIRST + 1;


    // 0x41 is 65, the code getCloudReadOnlyThread posts with a Boolean read-only flag in obj; its
    // handler closes the drawer and broadcasts the new selection.
    private static final int MSG_CLOUDAGENT_DISK_UI = 0x41;	
    private static final int MSG_CLOUDAGENT_LOGIN_CANCELED = 0x23;	
    private static final int MSG_CLOUDAGENT_SERVICE_LOGOUT = 0x27;				
	
	// 0x45 is 69, which showAccountRunnable sends when an account comes back without
	// cloudNodeInfo.
	private static final int MSG_CLOUDAGENT_ADD_ACCOUNT_FAILED =0x45;
	
	// 40 and 41 are sent as literals by resDownloadFileComplete when a set-as download ends, and
	// 41 is also its failure code for a playlist download.
	private static final int MSG_COMMON_DOWNLOAD_FOR_USE_SUCCESS = 40;
    private static final int MSG_COMMON_DOWNLOAD_FOR_USE_FAILED = 41;
    // 42 is posted by the single-path scanCloudFile2DB once the media scanner finishes, carrying a
    // FileEntry.
    private static final int MSG_COMMON_SET_CLOUD_FILE = 42;
	// 71 is posted by the array form of scanCloudFile2DB once every path has been scanned,
	// carrying the list of scanned paths.
	private static final int MSG_COMMON_SET_CLOUD_ADDTOPLAYLIST = 71;
	private static final int MSG_COMMON_LAN_THUMBNAIL_FAILED = 43;
	// 15 is the only code mCloudDecodeHandler handles; resThumbnail sends it with a CloudThumbObj.
	private static final int MSG_COMMON_CLOUD_THUMBNAIL_SUCCESS = 15;
    // 49 and 50 come from resQuota and resQuotaMulti: 49 carries the formatted quota string, 50
    // reports a failed request.
    private static final int MSG_CLOUDAGENT_MEMORY_STATUS = 49;
    private static final int MSG_CLOUDAGENT_MEMORY_STATUS_REQ_FAILED = 50;
    // 48 is sent when resCreateFolder or resRenameFile gets status 504.
    private static final int MSG_COMMON_FILE_FOLDER_ALREADY_EXISTS = 48;
	private static final int MSG_COMMON_NO_LOGININ = 66;

    // 67 and 68 are chosen by onItemSelectedChange: 67 shows the selection count in the top bar,
    // 68 restores the normal title.
    private static final int MSG_OPTIONMENU_STATE_SELECTION = 67;
	private static final int MSG_OPTIONMENU_STATE_NORMAL = 68;

    private static final int MSG_COMMON_CREATEFOLDER_SUCCESS = 8;
    private static final int MSG_COMMON_CREATEFOLDER_FAILED = 9;
	// 70 carries a String[] of downloaded paths to be scanned and then added to a playlist.
	private static final int MSG_COMMON_DOWNLOAD_CLOUD_AUDIO_SUCCESS = 70;

	// Set in onCreate and exposed through the static getFileManagerAP; it is null until the first
	// onCreate runs.
	private static FileManagerApp mFileManagerAP = null;

	// Same action string that sendStorageChangedBroadCast sends as a literal.
	public static final String SPINNER_ITEM_SELECTED_CHANGE = "SPINNER_ITEM_SELECTED_CHANGE";
	
    // china mcc
    public static final String CHINA_MCC = "460";
    
	private LinearLayout left_linearlayout;
	private MainContentLayout mMainContent;

	// Set true by onSearchRequested and false by the SearchManager dismiss listener set in
	// onCreate.
	private boolean m_bSearch = false;

	public Object formatSearchTitle;

	// The pager's current item index is the key used for every lookup in mFragmentMap.
	public MyViewPager mViewPager;
    // Filled by onFragmentAttach and emptied by onFragmentDetach, so a page with no attached
    // fragment maps to null and every instanceof chain then does nothing.
    @SuppressLint("UseSparseArrays") //保存了当前每个page对应的Fragment, map<page-index, Fragment>
    public Map<Integer, Fragment> mFragmentMap = new HashMap<Integer, Fragment>();

	private TabPageIndicator mIndicator;
	// Created on first use by isShowPermissionAlertDlg and shared across instances because it is
	// static.
	private static SharedPreferences sharedPreferences;
	// One wait dialog shared by every cloud step, created in initLoaderWaitDlg. resQuota and
	// resQuotaMulti only report while it is null or showing.
	private ProgressDialog mFileLoaderPrgDialog = null;
	private LinearLayout select_text_layout;
	private ImageView shadow;
	private ImageView topbar_back_button;
	private LinearLayout topbar_title_layout;
	// Set when a local or cloud shortcut has been applied in setCurSpinnerSelection; static, so it
	// outlives this activity instance.
	public static boolean isCloudShortCutDone = false;
	// Cleared on each onResume and set by updateAccountList once cloud accounts are loaded, so the
	// invalid-cloud-shortcut toast appears only after the account list is known.
	public static boolean isCloudShortCutSecondIn = false;/*Mark to record the second time opening.*/

    // Static thread used by mCloudDecodeHandler. The static block below starts it before any
    // instance is built, because getLooper returns null for a thread that is not yet alive.
    private static final HandlerThread cloudDecodeThread = new HandlerThread("cloudDecodeThread");
    // Single-thread handler from createBackgroundHandler. executeCloudOP posts here, so account
    // loading and logout run one after another in post order; its looper is quit in onDestroy.
    Handler mBackgroundHandler;
    // Set through setChooserComponent and used as the explicit target of the wallpaper ATTACH_DATA
    // intent in useCloudFile.
    private ComponentName mChooserComponent;
    android.widget.PopupMenu popup;

	private boolean mRegisterFileManagerReceiver = false;
	private boolean mRegisterLoginReceiver = false;
	// While true, showLoaderWaitDlg does nothing.
	protected boolean isPermissionDialogShowing = false;

	private StorageManagerHelper mStorageManager;
    @SuppressWarnings("unused")
    private String mOpenFileTaskId;
    // Task id returned by reqDownloadFile on a worker thread; cancelDownloadCloudFile passes it
    // back to the agent.
    private String mDownloadFileTaskId;
    // Cloud DB login status
    /*
     *  record if cur cloud fragment is already hold some oauth state or not, 
     */
    private OAUTH_STATE mOauthState = OAUTH_STATE.NONE;

    // Account id from an account-added broadcast, or -1 when none is pending.
    // sendStorageChanged2Cloud consumes it and sets it back to -1; setCurSpinnerSelection also
    // uses it to select the new account.
    private long mLoginCloudAccountID = -1L;
	// Updated from the Boolean carried by the MSG_CLOUDAGENT_DISK_UI message after each source
	// selection.
	private boolean cloudReadOnly = false;

    // 2 means no cloud agent is available
    public int mCloudAgentStatus = 2;

	// Tab whose statistics page is currently open; pageEnd is reported for it before the next page
	// starts.
	private int mBeforePageIndex = 0;
	// -1 until initViewPager or onConfigurationChanged records the current tab; saved under
	// "tabindex".
	private int mCurrentPostion = -1;

	// tab
	private static String[] TAB;
	
	// Source position before the most recent change; sendStorageSwitchMsg with a negative argument
	// switches back to it.
	static private int m_iPrePos = 0; // for monitor the postion pre changed
	// Last position sent by sendStorageChangedBroadCast. A request for the same position is not
	// broadcast again and only dismisses the wait dialog.
	private int m_iOldPos = -1;
    // Static mirror of the current tab, updated by the page listener and initViewPager and read by
    // getCurPageIndex and isFragmentTopView.
    static private int m_gCurPageIndex = 0;

	// Path of the most recently removed or unmounted medium, taken from the broadcast data. It is
	// cleared again on a mount or a USB disk scan.
	private static String mHotRemovedPath = "";
	
	/** drag view **/
	private TextView mSelectionText;
    private DragLayout mDragLayout;  //左右拖拽式菜单栏
	private SelectDragListViewAdapter mDragListViewAdapter;
	private ListView mDragListView;
	private View mFooterView;
	private TextView mTopbar_type_textview;
	private TextView mTopbar_name_textview;
	private ImageView mTopbarLeftImage;
    // menu buttons in top bar
    private ImageView mMenu_copy_file;
    private ImageView mMenu_download_file;
    private ImageView mMenu_delete_file;
    private ImageView mMenu_back_for_search;
    private ImageView mMenu_more_imageview;
    private ImageView mMenu_viewmode_switch;
    private ImageView mMenu_cloud_account;
	private Activity mMyActivty = null;

	public boolean isConnectBaidu = true;
	
	private CloudAgentManager2 mCloudAgentManager2 = null;

	// Starts true and becomes false in onResume. The account-added broadcast only starts a login
	// while it is false; otherwise onResume's doLogin does it.
	private boolean mIsPause = true;
	// Cleared whenever the OAuth state is set to LAN.
	private String mStrReceivedAppID = "";

	// Set to this activity in onCreate; startLocalApkScan only logs while it is null.
	private Context contextApkScan;
	private boolean mRgisterCloudAgentCallbackListenr2 = false;

	// For GA platform
	public EasyTracker easyTracker = null;
	public Tracker tTracker = null;
	String EventID = null;

	boolean mIsAgree = false;
	public boolean mIsSelectAll = false;
	// Created in onResume only after READ_PHONE_STATE is granted, and at most once.
	private Statistics mStatistics = null;

	// Pairs a scanned file path with the media-store Uri returned by the scanner. The Uri may be
	// null, in which case useCloudFile falls back to a file Uri.
	private class FileEntry {
		String filePath;
		Uri uri;
		FileEntry(String Path, Uri tUri)
		{
			filePath = Path;
			uri = tUri;
		}
	}

	// Carries a thumbnail decode request into mCloudDecodeHandler (thumbnail file path, appid,
	// file id) and the result back out (the row's _data path and the decoded bitmap). When the
	// returned object has a null path or bitmap, there is nothing to show.
	@SuppressLint("HandlerLeak")
	class  CloudThumbObj {
		String filePath;
		Bitmap bitmap;
		long fileid;
		@SuppressWarnings("unused")
    	String appid;
	}

	// Public Downloads directory with a trailing separator. trimTempOpenningPath drops the
	// separator, for example ".../Download/" becomes ".../Download", and that form is both the
	// download target and the prefix resDownloadFileProgress checks.
	public static final String TEMP_OPENING_PATH = new StringBuilder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath())
	        .append(File.separator).toString();
	// Cleared before each open or set-as download, then set to the first target folder reported by
	// resDownloadFileProgress under the temp path.
	public String mOpeningTmpPath = "";

	@SuppressLint("HandlerLeak")
	private Handler mStorageChangedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mDragListView != null) {
				// the message code is the newly selected storage position
				int position = msg.what;
				// The list view has a footer, so its adapter is a HeaderViewListAdapter;
				// getDragAdapter unwraps it before setDragListItemTo uses mDragListViewAdapter.
				getDragAdapter();
				setDragListItemTo(position);
				SpinnerList.setCurrentSelection(position);
				Log.d("devtrace", "setCurrentSelection 1" + position);
			}
		}
	};

	@SuppressLint("UseValues")
    public final Handler mCloudDecodeHandler = new Handler(FileManagerMain.cloudDecodeThread.getLooper())
	{
		@SuppressLint("InlinedApi")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_COMMON_CLOUD_THUMBNAIL_SUCCESS: {
				// The thumbnail is decoded and cached even when the response belongs to another
				// source; only the UI update is skipped in that case.
				CloudThumbObj objTmp = saveCloudThumbnal2(StorageType.TYPE_CLOUD, (CloudThumbObj)msg.obj, 0);
				// isNeedHandlerResponese drops responses for an account that is no longer
				// selected, except on the favorite and recent sources, which mix items from
				// several accounts.
				if (isNeedHandlerResponese(((CloudThumbObj)msg.obj).appid) && objTmp != null) {
					if (!TextUtils.isEmpty(objTmp.filePath) && objTmp.bitmap != null) {
						Message thumbMsg = new Message();
						thumbMsg.obj = objTmp;
						thumbMsg.what = MSG_CLOUD_UPDATE_THUMBNAIL;
						mCommonMsgHandler.sendMessage(thumbMsg);
					}
				}
			}
			break;
			}
		}
	};

	/** cloudAgent 2.0 **/
	private static final int MSG_CLOUD_UPDATE_THUMBNAIL = 34;
	// Main-thread dispatcher for the codes above. Worker threads, scanner callbacks and agent
	// callbacks post here so that toasts, dialogs and fragment updates run on the UI thread.
	private Handler mCommonMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_COMMON_UPLOAD_SUCCESS: {
					// refreshCloudAgent2 re-lists the current folder and returns at once if the
					// current source is not a cloud account.
					refreshCloudAgent2();
					break;
				}
				case MSG_CLOUDAGENT_SERVICE_LOGOUT: {
					// Position 0 is the favorite entry, because getVolumeItems always adds it
					// first.
					sendStorageSwitchMsg(0);					
					break;
				}
				case MSG_COMMON_DOWNLOAD_SUCCESS: {
					// obj holds a path only when resDownloadFileComplete sends this code;
					// resDownloadMultiFiles sends it empty, so the isEmpty check skips the
					// database update.
					String strFilePath = (String)msg.obj;
					if (!TextUtils.isEmpty(strFilePath)) {
						File fileTemp = new File(strFilePath);
						boolean isDirectory = fileTemp.isDirectory();
						
						// The item is queued first and then startFileScan is called to process the
						// queue.
						FileDataBase.addItem2Queue(strFilePath, UpdateItem.DbOpType.INSERT, isDirectory);
	                    FileDataBase.startFileScan();
					}
					break;
				}
				case MSG_COMMON_DELETE_SUCCESS: {
					showToast(R.string.fih_file_browser_file_delete_txt);
					break;
				}
				case MSG_COMMON_DOWNLOAD_PROGRESS: {
					// arg1 is a percentage scaled to the dialog's maximum, for example 37% of a
					// 2000 maximum gives (37 * 2000) / 100 = 740; 100% is set to the maximum
					// itself.
					final long maxValue = CommonDlgFragment.getMaxValue();
					if (msg.arg1 == 100) {
						CommonDlgFragment.setProgress(maxValue);
					} else {
						long position = (msg.arg1 * maxValue) / 100;
						CommonDlgFragment.setProgress(position);
					}

					break;
				}
				case MSG_COMMON_OPEN_SUCCESS: {
					CommonDlgFragment.dismissDlgFragment();
					break;
				}
				case MSG_COMMON_OPEN_FAIELD_CANNOT_OPEN: {
					showToast(R.string.fih_file_browser_application_not_available_txt);
					break;
				}
				case MSG_COMMON_OPEN_FAILED: {
					showToast(R.string.fih_file_browser_error_gen_operation);
					CommonDlgFragment.dismissDlgFragment();
					refreshCloudAgent2();
					break;
				}
				case MSG_COMMON_OPERATION_FAILED: {
					showToast(R.string.fih_file_browser_error_gen_operation);
					refreshCloudAgent2();
					break;
				}
				case MSG_COMMON_CREATEFOLDER_FAILED: {
					showToast(R.string.fih_file_browser_error_create_folder_txt);
					break;
				}
				case MSG_COMMON_DISMISS_DIALOG: {
					dismissLoaderWaitDlg();
					break;
				}
				// obj is the Boolean from getCloudReadOnlyThread. This is the last step of every
				// drawer selection: it closes the drawer, then reloads or broadcasts the newly
				// selected source.
				case MSG_CLOUDAGENT_DISK_UI: {
                    dismissLoaderWaitDlg();
                    setCloudReadOnly((boolean)msg.obj);

					//close the DragLayout
					if(mDragLayout.getStatus() == DragLayout.Status.Open){
						mDragLayout.close();
					}
					refreshDataAndSendBroadCast(SpinnerList.getCurrentSpinnerItem());
					break;
				}
				case MSG_CLOUDAGENT_LOGIN_FAILED: {
					setOAuthState(OAUTH_STATE.NONE);
                    dismissLoaderWaitDlg();
					cloudLoginFailed();
					break;
				}
				// Posted 500 ms after doLogin sees CLOUD_LOGIN_SUCCESS. It selects the newly
				// logged-in account, shows the wait dialog, and lists that account's folder.
				case MSG_CLOUDAGENT_LOGIN_SUCCESS_2: {
					setOAuthState(OAUTH_STATE.NONE);
					sendStorageChanged2Cloud();
					showLoaderWaitDlg();
					refreshCloudAgent2();
					break;
				}
				case MSG_CLOUDAGENT_ADD_ACCOUNT_FAILED: {
					showToast(R.string.fih_cloudagent_add_account_failed);
					break;
				}
				case MSG_CLOUDAGENT_LOGIN_CANCELED: {
					// Only two OAuth states are undone here; a cancel arriving in any other state
					// is ignored.
					if (mOauthState == OAUTH_STATE.CLOUD_BAIDU || mOauthState == OAUTH_STATE.LAN) {
						setOAuthState(OAUTH_STATE.NONE);
						dismissLoaderWaitDlg();
						cloudLoginFailed();
					}
					break;
				}

				case MSG_CLOUDAGENT_MEMORY_STATUS: {
					dismissLoaderWaitDlg();
                    // obj is the "description/available/usage/limit" string built by resQuota or
                    // resQuotaMulti.
                    MemoryStatusDialog.showMemoryStatus(mMyActivty,
                            (String) msg.obj);
					break;
				}

				case MSG_CLOUDAGENT_MEMORY_STATUS_REQ_FAILED: {
					showToast(R.string.fih_cloudagent_cloud_memorystatus_req_fail);
					break;
				}
				case MSG_COMMON_NO_LOGININ:
				{
					showToast(R.string.fih_cloudagent_no_login);
					break;
				}
				// Reached after a set-as download has been scanned into the media store, so
				// useCloudFile can use the media Uri.
				case MSG_COMMON_SET_CLOUD_FILE: {
					dismissLoaderWaitDlg();
					FileEntry file = (FileEntry) msg.obj;					
					useCloudFile(file);
					break;
				}
				case MSG_COMMON_SET_CLOUD_ADDTOPLAYLIST: {
					dismissLoaderWaitDlg();
				    ArrayList<String> path = (ArrayList<String>) msg.obj;
					cloudAudioAddToPlaylist(path);
					break;
				}
				case MSG_COMMON_FILE_FOLDER_ALREADY_EXISTS: {
					showToast(R.string.fih_file_browser_file_folder_exsit);
					break;
				}
				case MSG_OPTIONMENU_STATE_NORMAL: {
                    // The checks on mDragListView and select_text_layout keep this a no-op until
                    // initDragLayout has looked up the views.
                    if (mDragListView != null && select_text_layout != null) {
                        topbar_title_layout.setVisibility(View.VISIBLE);
                        select_text_layout.setVisibility(View.GONE);
                    }
				}
					break;
				case MSG_OPTIONMENU_STATE_SELECTION: {
                    if (mDragListView != null && select_text_layout != null) {
                        if (topbar_title_layout.getVisibility() != View.GONE) {
                            topbar_title_layout.setVisibility(View.GONE);
                        }
                        if (select_text_layout.getVisibility() != View.VISIBLE) {
                            select_text_layout.setVisibility(View.VISIBLE);
                        }
						// arg1 is the checked count passed in by onItemSelectedChange.
						mSelectionText.setText(getString(R.string.fih_file_browser_selectmode_count, msg.arg1));
					}
				}
					break;
				case MSG_COMMON_DOWNLOAD_FOR_USE_SUCCESS: {
					CommonDlgFragment.dismissDlgFragment();
					showLoaderWaitDlg();
					String strFilePath = (String)msg.obj;
					// The file is scanned first so it has a media-store Uri; the scan callback
					// then posts code 42 to apply it.
					scanCloudFile2DB(strFilePath);
					break;
				}
				case MSG_COMMON_DOWNLOAD_CLOUD_AUDIO_SUCCESS: {
					CommonDlgFragment.dismissDlgFragment();
					showLoaderWaitDlg();
					String[] strFilePath = (String[]) msg.obj;
					scanCloudFile2DB(strFilePath);
					
					break;
				}
				// Resetting mSetAsType here keeps the next ordinary download from being treated as
				// a set-as download.
				case MSG_COMMON_DOWNLOAD_FOR_USE_FAILED: {
					CommonDlgFragment.dismissDlgFragment();
					mSetAsType = Set_As.Set_none;
					Toast.makeText(getApplicationContext(), R.string.fih_file_browser_download_fail, Toast.LENGTH_SHORT).show();
					break;
				}
				case MSG_COMMON_DOWNLOAD_FAIL: {
					showToast(R.string.fih_file_browser_download_fail);
					break;
				}
				case MSG_COMMON_UPLOAD_FAIL: {
					showToast(R.string.fih_file_browser_error_gen_operation);
					refreshCloudAgent2();
					break;
				}
				case MSG_CLOUD_UPDATE_THUMBNAIL: {
					if (msg.obj!=null) {
						CloudThumbObj objTmp = (CloudThumbObj)msg.obj;
						// File id and path are both passed because the file list matches
						// thumbnails by id and the media tabs match them by path.
						updateFragmentThumbnail(objTmp.bitmap, objTmp.filePath, objTmp.fileid);
					}
					break;
				}
				case MSG_COMMON_LOGIN_FINISH: {
					// Code 44 is posted by the account-added broadcast while the activity is
					// resumed.
					doLogin();
					break;
				}
				case 8704: {
					// restart the one-second delay for message 2201
					removeMessages(2201);
					sendEmptyMessageDelayed(2201, 1000L);
					break;
				}

			}
		}

    };

	// Handed to CommonDlgFragment.showCustPrgDlg so dialog events come back here. The cancel
	// choice below depends on mSetAsType, which only downloadCloudFileForUse sets.
	private Handler mCommDlgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 4352: {
					// dialog cancelled: stop the pending cloud open or download
					if (mSetAsType == Set_As.Set_none) {
						cancelOpenCloudFile();
					} else {
						cancelDownloadCloudFile();
					}
					break;
				}
			}
		}
	};

	// Registered in onCreate for "APK_SCANER_BROADCAST_INTENT_START_SCAN" and unregistered in
	// onDestroy; every receipt restarts the apk scan service.
	private BroadcastReceiver myScanBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			startLocalApkScan();
		}
	};

    // Installed on both the pager and the tab indicator; it keeps page statistics, the static page
    // index and the new fragment's state in step with the visible tab.
    ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        public void onPageScrollStateChanged(int arg0) {
		}

        public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

        public void onPageSelected(int position) {
            // Recording the current source as m_iOldPos means a later sendStorageChangedBroadCast
            // for the same position is treated as no change.
            m_iOldPos = SpinnerList.getCurrentSelection();
			// The page being left is closed in statistics before the new one is opened.
			FileManagerMain.PageIndex beforePageIndex  = pageStatistics(mBeforePageIndex);
            Statistics.pageEnd(mMyActivty, beforePageIndex.curpageID, beforePageIndex.fihcurpageid);
			PageIndex pageIndex  = pageStatistics(position);
            Statistics.pageStatistics(mMyActivty, pageIndex.curpageID, pageIndex.fihcurpageid);

			FileManagerMain.m_gCurPageIndex = position;
			mBeforePageIndex = position;
			
			// Page 5 is the ApkFragment tab added last by initFragmentTabs, so the apk list is
			// rescanned each time it is shown.
			if (position == 5) {
				startLocalApkScan();
			}

            // Invalidate OptionMenu in UI Thread
			invalidateOptionsMenu();

            // A page whose fragment has not attached yet maps to null; every instanceof test then
            // fails and nothing is called.
            final Fragment fragment = mFragmentMap.get(position);

            if (fragment instanceof FileListFragment)
            {
                ((FileListFragment)fragment).onFilesPageSelected();
                ((FileListFragment) fragment).doCancel();
            } else if (fragment instanceof PhotoFragment) {
                ((PhotoFragment) fragment).onCustomPageSelected();
                ((PhotoFragment) fragment).doCancel();
            } else if (fragment instanceof AudioFragment) {
                ((AudioFragment) fragment).onCustomPageSelected();
                ((AudioFragment) fragment).doCancel();
            } else if (fragment instanceof VideoFragment) {
                ((VideoFragment) fragment).onCustomPageSelected();
                ((VideoFragment) fragment).doCancel();
            } else if (fragment instanceof DocumentFragment) {
                ((DocumentFragment) fragment).onCustomPageSelected();
                ((DocumentFragment) fragment).doCancel();
            } else if (fragment instanceof ApkFragment) {
                ((ApkFragment) fragment).onCustomPageSelected();
                ((ApkFragment) fragment).doCancel();
            }
            
		}
	};

	// indicate page
	class PageIndex {
		/**
		 * Statistics identifiers for one tab as returned by pageStatistics: a string id and a
		 * short numeric id.
		 */
		public PageIndex(String curpageID,short fihcurpageid){
			this.curpageID=curpageID;
			this.fihcurpageid=fihcurpageid;
		}
		String curpageID;
		short fihcurpageid;	
	}

	// Removes the trailing separator from TEMP_OPENING_PATH; this trimmed form is sent with
	// download requests and compared with reported target folders.
	public static String trimTempOpenningPath() {
		return TEMP_OPENING_PATH.substring(0, TEMP_OPENING_PATH.length() - 1);
	}

	public enum Set_Add_to_playlist {
		Set_none, Set_Add_to_playlist
	}

	static {
		// Must run before any instance exists, because the mCloudDecodeHandler field initializer
		// asks this thread for its looper.
		cloudDecodeThread.start();
	}

	public android.widget.PopupMenu getPopup() {
		return popup;
	}

	// Written on the mBackgroundHandler thread by showAccountRunnable.
	CloudAccountInfo[] cloudAccountList = null;

	// Posted by getVolumeItems to mBackgroundHandler. It drops existing cloud entries, fetches the
	// accounts from the agent, builds one cloud entry per account with node info, registers the
	// agent callback for each appid, appends the entries, and then runs updateAccountList on the
	// UI thread.
	Runnable showAccountRunnable = new Runnable() {

		@Override
		public void run() {

			try {
                // Cloud entries are cleared first so repeated rebuilds do not add the same account
                // twice.
                SpinnerList.clearCloudItems();
				if (((FileManagerApp) getApplicationContext()).DEBUG) {
					Log.d("jdoe", "getCount" + SpinnerList.getCount());
				}

				List<SpinnerListItem> info = new ArrayList<SpinnerListItem>();

				cloudAccountList =
                        new CloudServiceProxy(mMyActivty.getApplicationContext())
                                .getCloudAccountInfos();

				if (((FileManagerApp) getApplicationContext()).DEBUG) {
					Log.d("asmith", "cloudAccountList count="
							+ cloudAccountList.length);
				}

				for (int i = 0; i < cloudAccountList.length; i++) {
					CloudAccountInfo accountInfo = cloudAccountList[i];
					if (((FileManagerApp) getApplicationContext()).DEBUG) {
						Log.d("jdoe", "cloud accountInfo "
								+ accountInfo.displayName);
					}

					// An account without cloudNodeInfo gets no entry and triggers code 69, the
					// add-account-failed toast.
					if (accountInfo.cloudNodeInfo == null) {
						Log.e("asmith", "add account failed");
						Message failMsg = new Message();
						failMsg.what = 69;
						mCommonMsgHandler.sendMessage(failMsg);
						continue;
					}
					SpinnerListItem item =
                            new SpinnerListItem(StorageType.TYPE_CLOUD,
                                    SpinnerListItem.DEFAULT_CLOUD_ROOT,
                                    accountInfo.displayName, false, accountInfo
                                    .getAppId(mMyActivty,
                                            accountInfo.cloudNodeInfo.cloudName));
					item.setCloudAccountInfo(accountInfo);
					item.setRootId("/0");
					if (accountInfo.cloudNodeInfo != null) {
						info.add(item);
					} else {
						Log.e("asmith", "add account failed");
						Message msg = new Message();
						msg.what = 69;
						mCommonMsgHandler.sendMessage(msg);
					}
					// The agent callback is registered per appid so that results for this account
					// reach mCloudAgentManager2.mCloudCallback.
					new CloudServiceProxy(mMyActivty
							.getApplicationContext()).registerCallback(item.appid,
                            mCloudAgentManager2.mCloudCallback);
				}
				if (cloudAccountList.length > 0) {
					SpinnerList.addCloudVolumeInfo(info);
				}
				// The drag list and top bar must be updated on the UI thread, so that step is
				// posted there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateAccountList();
					}
				});
			} catch (RemoteException e) {
				// A RemoteException skips updateAccountList for this pass, so the drag list keeps
				// what it showed before.
				e.printStackTrace();
			}

		}
	};

	// Registered on API 23 and higher by regSDcardStateReceiver. Only disks whose label contains
	// "USB" cause a rebuild, and a disk with an empty label is ignored.
	private final StorageEventListener mListener =
            new StorageEventListener() {

		@Override
		public void onDiskScanned(DiskInfo diskinfo, int volumeCount) {
			Log.d(TAG, "onDiskScanned lable=" + diskinfo.label);
			String lable = diskinfo.label;

			if (TextUtils.isEmpty(lable))
				return;
			if (lable.contains("USB")) {
				Log.d(TAG, "plug in USB update volumne");
				// A newly scanned USB disk clears the hot-removed path, as a mount broadcast does.
				mHotRemovedPath = "";

				StorageVolumeUtil.resetMountPoint(getApplication());
				getVolumeItems();
				sendStorageChanged();

			}

		}

		@Override
		public void onDiskDestroyed(DiskInfo diskinfo) {
			Log.d(TAG, "onDiskDestroyed lable=" + diskinfo.label);
			String lable = diskinfo.label;
			if (TextUtils.isEmpty(lable))
				return;
			if (lable.contains("USB")) {
				Log.d(TAG, "plug out USB update volumne");
				StorageVolumeUtil.resetMountPoint(getApplication());
				getVolumeItems();
				sendStorageChanged();
			}
		}
	};

    // The filter requires the "file" data scheme, so each delivered intent carries a data Uri and
    // getData().getPath() below has a value.
    private BroadcastReceiver mSDcardMonitor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "Received Storage changed: [" + action + "]");

            if (Intent.ACTION_MEDIA_MOUNTED.equalsIgnoreCase(action)) {
                String packageName = context.getPackageName();
                String fromWhere =
                        intent.getStringExtra("MOUNTED_FROM_WHERE");
                MyLog.e(TAG, "packageName: " + packageName);
                MyLog.e(TAG, "fromWhere: " + fromWhere);
                // A mount broadcast whose MOUNTED_FROM_WHERE extra equals this package is ignored.
                if (packageName.equalsIgnoreCase(fromWhere)) {

                    MyLog.i(TAG, "MOUNTED sent by self.");
                    return;
                }
            }
            if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
                mHotRemovedPath = "";
                StorageVolumeUtil.resetMountPoint(getApplication());
                getVolumeItems();
                sendStorageChanged();
            } else {

                // Any other action here (unmounted, shared, removed, bad removal, eject) records
                // the affected path before the list is rebuilt.
                mHotRemovedPath = intent.getData().getPath();
                StorageVolumeUtil.resetMountPoint(getApplication());
                getVolumeItems();
                sendStorageChanged();
            }
        }
    };

	// Handles the agent's account-change broadcast. The current media tab's cursor adapter is
	// cleared first, then status 1 is treated as an account added and any other status as an
	// account removed.
	private BroadcastReceiver mCloudAgentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Fragment fragmentTmp = mFragmentMap.get(mViewPager.getCurrentItem());
			if (fragmentTmp instanceof PhotoFragment) {
				PhotoFragment photoFragment = (PhotoFragment) fragmentTmp;
				photoFragment.clearCursorAdapter();
			} else if (fragmentTmp instanceof AudioFragment) {
				AudioFragment audioFragment = (AudioFragment) fragmentTmp;
				audioFragment.clearCursorAdapter();
			} else if (fragmentTmp instanceof VideoFragment) {
				VideoFragment videoFragment = (VideoFragment) fragmentTmp;
				videoFragment.clearCursorAdapter();
			} else if (fragmentTmp instanceof DocumentFragment) {
				DocumentFragment documentFragment = (DocumentFragment) fragmentTmp;
				documentFragment.clearCursorAdapter();
			} else if (fragmentTmp instanceof ApkFragment) {
				ApkFragment apkFragment = (ApkFragment) fragmentTmp;
				apkFragment.clearCursorAdapter();
			}
			if (intent.getAction().equals(
					"com.melrolia.cloudagent2.account_change")) {
				// For an added account the id is kept in mLoginCloudAccountID and the OAuth state
				// becomes CLOUD_LOGIN_SUCCESS; doLogin later turns that into selecting the
				// account.
				if (intent.getIntExtra("status", -1) == 1) {
					if (((FileManagerApp) getApplicationContext()).DEBUG) {
						Log.e("asmith", "account added");
					}
					Long accountid =
                            intent.getLongExtra(
                                    "accountId", -1l);
					if (((FileManagerApp) getApplicationContext()).DEBUG) {
						Log.e("asmith", "account is " + accountid);
					}
					if (accountid != -1l) {
						mLoginCloudAccountID = accountid;
						setOAuthState(OAUTH_STATE.CLOUD_LOGIN_SUCCESS);
					}

					getVolumeItems();
					// While paused the login step is left to doLogin in the next onResume.
					if (!mIsPause) {
                        mCommonMsgHandler
                                .sendEmptyMessage(44);
					}
				} else {
					if (((FileManagerApp) getApplicationContext()).DEBUG) {
						Log.e(TAG, "account removed");
					}

					// For a removed account the list is rebuilt, the selection goes back to index
					// 2, and the current media tab's static search status is cleared.
					dismissLoaderWaitDlg();
					getVolumeItems();
                    sendStorageChanged();
					if (fragmentTmp != null) {
						if (fragmentTmp instanceof PhotoFragment) {
							PhotoFragment.clearSearchStatus();
						} else if (fragmentTmp instanceof AudioFragment) {
							AudioFragment.clearSearchStatus();
						} else if (fragmentTmp instanceof VideoFragment) {
							VideoFragment.clearSearchStatus();
						} else if (fragmentTmp instanceof DocumentFragment) {
							DocumentFragment.clearSearchStatus();
						} else if (fragmentTmp instanceof ApkFragment) {
							ApkFragment.clearSearchStatus();
						}
                    }

				}
				if (((FileManagerApp) getApplicationContext()).DEBUG) {
					Log.d("asmith", "reveive");
				}

			}
		}
	};
	private ArrayList<String> mReqThumbList = new ArrayList<String>();

	// Runs on mBackgroundHandler through doCloudLogout and asks the agent to log out the current
	// source, but only when that source has account info.
	Runnable LogoutRunnable = new Runnable() {

		@Override
		public void run() {
			CloudAccountInfo activeAccount =
                    SpinnerList.getCurrentSpinnerItem().getCloudAccountInfo();
			if (activeAccount != null) {
				try {
					Log.d(TAG, "reqlogout="
							+ SpinnerList.getCurrentSpinnerItem().appid);
					new CloudServiceProxy(mMyActivty.getApplicationContext())
							.reqLogoutCloud(SpinnerList
									.getCurrentSpinnerItem().appid);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	};
	Set_Add_to_playlist mSet_Add_to_playlist = Set_Add_to_playlist.Set_none;

	// Created with a null handler, so onChange may run on a background thread. It only raises the
	// app's rescan flags for apks, favorites and recent items, ignoring changes this process
	// reports itself.
	private ContentObserver mContentObserver = new ContentObserver(null) {
		@Override
		public void onChange(boolean selfChange) {
			if (!selfChange) {
                if (!((FileManagerApp) getApplication()).isNeedScanApk()){
                    Log.d("asmith", "setScanApkFlg(true) 1");
                    ((FileManagerApp) getApplication()).setScanApkFlg(true);
                }

				Log.d("favorite", "FileManagerMain Media Changed");
                if (!((FileManagerApp) getApplication()).isNeedScanFavorite()) {
                    ((FileManagerApp) getApplication()).setScanFavoriteFlg(true);
                }
                if (!((FileManagerApp) getApplication()).IsNeedScanRecent()){
                    ((FileManagerApp) getApplication()).setScanRecentFlg(true);
                }
			}
		};
	};

	// Given mCommonMsgHandler and registered on LanDeviceUtil.User_URI by regLanAccountObserver.
	private MediaContentObserver mLanUserObserver =
			new MediaContentObserver(mCommonMsgHandler);


    // Each setMenu* method sets all seven top-bar buttons, so whichever ran last fully defines the
    // bar. Local browsing shows only view-mode switch and more.
    public void setMenuForLocalNormal() {
		mMenu_copy_file.setVisibility(View.GONE);
		mMenu_delete_file.setVisibility(View.GONE);
		mMenu_cloud_account.setVisibility(View.GONE);
		mMenu_viewmode_switch.setVisibility(View.VISIBLE);
		mMenu_back_for_search.setVisibility(View.GONE);
		mMenu_more_imageview.setVisibility(View.VISIBLE);
		mMenu_download_file.setVisibility(View.GONE);
	}

	// Local selection adds copy and delete to the more button.
	public void setMenuForLocalSelection() {
		mMenu_copy_file.setVisibility(View.VISIBLE);
		mMenu_delete_file.setVisibility(View.VISIBLE);

		mMenu_cloud_account.setVisibility(View.GONE);
		mMenu_viewmode_switch.setVisibility(View.GONE);
		mMenu_back_for_search.setVisibility(View.GONE);
		mMenu_more_imageview.setVisibility(View.VISIBLE);
		mMenu_download_file.setVisibility(View.GONE);
	}

	// Cloud selection offers delete and download but not copy.
	public void setMenuForCloudSelection() {
		mMenu_copy_file.setVisibility(View.GONE);
		mMenu_delete_file.setVisibility(View.VISIBLE);

		mMenu_cloud_account.setVisibility(View.GONE);
		mMenu_viewmode_switch.setVisibility(View.GONE);
		mMenu_back_for_search.setVisibility(View.GONE);
		mMenu_more_imageview.setVisibility(View.VISIBLE);
		mMenu_download_file.setVisibility(View.VISIBLE);
	}
	// Same buttons as local browsing: view-mode switch and more.
	public void setMenuForCloudNormal() {
		mMenu_copy_file.setVisibility(View.GONE);
		mMenu_delete_file.setVisibility(View.GONE);
		mMenu_cloud_account.setVisibility(View.GONE);
		mMenu_viewmode_switch.setVisibility(View.VISIBLE);
		mMenu_back_for_search.setVisibility(View.GONE);
		mMenu_more_imageview.setVisibility(View.VISIBLE);
		mMenu_download_file.setVisibility(View.GONE);
	}

	// Media tabs in normal mode: view-mode switch and more.
	public void setMenuForOtherTabNormal() {
		mMenu_copy_file.setVisibility(View.GONE);
		mMenu_delete_file.setVisibility(View.GONE);
		mMenu_cloud_account.setVisibility(View.GONE);
		mMenu_viewmode_switch.setVisibility(View.VISIBLE);
		mMenu_back_for_search.setVisibility(View.GONE);
		mMenu_more_imageview.setVisibility(View.VISIBLE);
		mMenu_download_file.setVisibility(View.GONE);
    }

    // Media tabs in selection mode show the cloud account button next to more.
    public void setMenuForOtherTabSelection() {
        mMenu_copy_file.setVisibility(View.GONE);
        mMenu_delete_file.setVisibility(View.GONE);
        mMenu_cloud_account.setVisibility(View.VISIBLE);
        mMenu_viewmode_switch.setVisibility(View.GONE);
        mMenu_back_for_search.setVisibility(View.GONE);
        mMenu_more_imageview.setVisibility(View.VISIBLE);
        mMenu_download_file.setVisibility(View.GONE);
    }

    // During a search on a media tab every button is hidden, more included.
    public void setMenuForOtherTabSearch() {
        mMenu_copy_file.setVisibility(View.GONE);
        mMenu_delete_file.setVisibility(View.GONE);
        mMenu_cloud_account.setVisibility(View.GONE);
        mMenu_viewmode_switch.setVisibility(View.GONE);
        mMenu_back_for_search.setVisibility(View.GONE);
        mMenu_more_imageview.setVisibility(View.GONE);
        mMenu_download_file.setVisibility(View.GONE);
    }

    // Hides every button except more.
    public void setMenuAllGone() {
        mMenu_copy_file.setVisibility(View.GONE);
        mMenu_delete_file.setVisibility(View.GONE);
        mMenu_cloud_account.setVisibility(View.GONE);
        mMenu_viewmode_switch.setVisibility(View.GONE);
        mMenu_back_for_search.setVisibility(View.GONE);
        mMenu_more_imageview.setVisibility(View.VISIBLE);
        mMenu_download_file.setVisibility(View.GONE);
    }

    // A favorite selection mixing local and cloud items leaves only more.
    public void setMenuForFavoriteMultipleIncludeLocalAndCloud() {
        mMenu_copy_file.setVisibility(View.GONE);
        mMenu_delete_file.setVisibility(View.GONE);
        mMenu_cloud_account.setVisibility(View.GONE);
        mMenu_viewmode_switch.setVisibility(View.GONE);
        mMenu_back_for_search.setVisibility(View.GONE);
        mMenu_more_imageview.setVisibility(View.VISIBLE);
        mMenu_download_file.setVisibility(View.GONE);
    }

    // A local-only favorite selection can be copied.
    public void setMenuForFavoriteLocalSelection() {
        mMenu_copy_file.setVisibility(View.VISIBLE);
        mMenu_delete_file.setVisibility(View.GONE);
        mMenu_cloud_account.setVisibility(View.GONE);
        mMenu_viewmode_switch.setVisibility(View.GONE);
        mMenu_back_for_search.setVisibility(View.GONE);
        mMenu_more_imageview.setVisibility(View.VISIBLE);
        mMenu_download_file.setVisibility(View.GONE);
    }

    // A cloud-only favorite selection can be downloaded.
    public void setMenuForFavoriteCloudSelection() {
        mMenu_copy_file.setVisibility(View.GONE);
        mMenu_delete_file.setVisibility(View.GONE);
        mMenu_cloud_account.setVisibility(View.GONE);
        mMenu_viewmode_switch.setVisibility(View.GONE);
        mMenu_back_for_search.setVisibility(View.GONE);
        mMenu_more_imageview.setVisibility(View.VISIBLE);
        mMenu_download_file.setVisibility(View.VISIBLE);
    }

    public boolean getCloudReadOnly() {
        return cloudReadOnly;
    }

    public void setCloudReadOnly(boolean cloudReadOnly) {
        this.cloudReadOnly = cloudReadOnly;
    }

    // Request 0 returns from the contact picker started by the Set_contact branch of useCloudFile;
    // a NullPointerException while applying the ringtone is ignored. Request 1 only logs whether
    // WRITE_SETTINGS is now granted.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (data != null) {
                    try {
                        FileOperator.setContactRingtone(FileManagerMain.this, data, true);
                    } catch (NullPointerException t) {
                    }
                }
                break;
            case 1:
                if (Settings.System.canWrite(mMyActivty)) {
                    Log.e("MarshMallow", "request success: android.permission.WRITE_SETTINGS");
                } else {
                    Log.e("MarshMallow", "request failed: android.permission.WRITE_SETTINGS");
                }
                break;
            default:
                break;
        }
    }

    // A negative argument switches back to m_iPrePos, the source selected before the last change;
    // cloudLoginFailed uses -1 to undo a failed switch.
    public void sendStorageSwitchMsg(int what) {
        if(what >= 0) {
            mStorageChangedHandler.sendEmptyMessage(what);
        } else {
            mStorageChangedHandler.sendEmptyMessage(m_iPrePos);
        }
    }

    // Starts the ApksScaner service; it is skipped until onCreate has set contextApkScan.
    private void startLocalApkScan() {
        if (contextApkScan != null) {
            Intent apkScanIntent = new Intent(contextApkScan, ApksScaner.class);
            startService(apkScanIntent);
        } else {
            Log.e(TAG,
                    "startLocalApkScan stop because contextApkScan is null");
        }
    }

    private void regApkScanStateChangedReceiver() {
        IntentFilter intentFilter = new IntentFilter("APK_SCANER_BROADCAST_INTENT_START_SCAN");
        registerReceiver(myScanBroadcastReceiver, intentFilter);
    }

    private void unregApkScanStateChangedReceiver() {
        unregisterReceiver(myScanBroadcastReceiver);
    }

    // Builds the source list before any view. If getVolumeItems reports an empty list,
    // super.onCreate is still called, because an activity that finishes without it fails, and then
    // the activity ends. Otherwise the pager is built before the drag layout, because the tab
    // indicator binds to mViewPager.
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mMyActivty = this;
        mFileManagerAP = (FileManagerApp) getApplication();
        // The returned status is also read by doLogin, the open and cancel paths and the floating
        // button: 1 lets requests proceed and 2 means no agent is available.
        mCloudAgentStatus = CloudHelper.isCloudAgentOnline(this,"com.melrolia.cloudagent2");
        mCloudAgentManager2 = ((FileManagerApp) getApplication()).getCloudAgent2();
        mBackgroundHandler = createBackgroundHandler("TeaExample");
        if (!getVolumeItems()) {
            super.onCreate(savedInstanceState);
            showToast(R.string.fih_file_browser_sdcard_removed_txt);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enhance);
        getActionBar().hide();
        initViewPager();
        initDragLayout();
        // The saved OAuth ordinal is bounds-checked so a value outside the current enum is
        // ignored.
        if (null != savedInstanceState) {
            int iSavedOauthState = savedInstanceState.getInt("OAUTH_STATE", OAUTH_STATE.NONE.ordinal());
            if (iSavedOauthState < OAUTH_STATE.values().length) {
                setOAuthState(OAUTH_STATE.values()[iSavedOauthState]);
            }
        }

        SearchManager sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        sm.setOnDismissListener(new SearchManager.OnDismissListener() {
            @Override
            public void onDismiss() {
                m_bSearch = false;
                mMyActivty.invalidateOptionsMenu();
            }
        });
        StorageVolumeUtil.resetMountPoint(getApplication());
        regFileManagerReceiver();
        initLoaderWaitDlg();
        if (mCloudAgentManager2 != null) {
            mCloudAgentManager2.regCallbackListener(this);
            mRgisterCloudAgentCallbackListenr2 = true;
        }
        regCloudAgentReceiver();
        regLanAccountObserver();
        contextApkScan = FileManagerMain.this;
        regApkScanStateChangedReceiver();
        // Without storage permission onCreate stops here; onResume then redirects to
        // PermissionHome. On M and later, a missing WRITE_SETTINGS or READ_PHONE_STATE grant posts
        // the permission notification instead.
        if (PackageManager.PERMISSION_GRANTED != ContextCompat
                .checkSelfPermission(mMyActivty, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.System.canWrite(mMyActivty)) {
                    showPermissionNotification();
                    return;
                }
                if (PackageManager.PERMISSION_GRANTED != ContextCompat
                        .checkSelfPermission(mMyActivty, Manifest.permission.READ_PHONE_STATE)) {
                    showPermissionNotification();
                    return;
                }
            }
        }
    }

    // Redirects to PermissionHome, passing any shortcut Uri, while storage permission is missing.
    // Otherwise it applies a shortcut or new-login selection, resyncs the drag list, resumes any
    // pending login and starts page statistics.
    @Override
    protected void onResume() {
        super.onResume();
        initTopbarTitle(SpinnerList.getCurrentSpinnerItem());

        // check permission
        if (PackageManager.PERMISSION_GRANTED != ContextCompat
                .checkSelfPermission(mMyActivty, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Uri uri = addforShortCut();
            Intent receivedIntent = new Intent();
            receivedIntent.setClass(mMyActivty, PermissionHome.class);
            receivedIntent.putExtra("m_permission_req_class_from", FileManagerMain.class.getName().toString());
            receivedIntent.setData(uri);
            startActivity(receivedIntent);
            finish();
            return ;
        }

        mIsPause = false;
        // Clearing this flag means the invalid-cloud-shortcut toast in setCurSpinnerSelection
        // waits until updateAccountList has reloaded the accounts.
        isCloudShortCutSecondIn = false;
        setCurSpinnerSelection();
        isNeedRefreshVolumeList();

        doLogin();

        if (mStatistics == null) {
            if (null != mMyActivty) {
                if (PackageManager.PERMISSION_GRANTED == ContextCompat.
                        checkSelfPermission(mMyActivty, Manifest.permission.READ_PHONE_STATE)) {
                    mStatistics = new Statistics(mMyActivty);
                }
            }
        }
        PageIndex objIndex = pageStatistics(mBeforePageIndex);
        Statistics.pageStatistics(mMyActivty,
                objIndex.curpageID, objIndex.fihcurpageid);
        ScoringMech.onResume();
    }

    // Ends the statistics page opened in onResume and marks the activity paused for the
    // account-change receiver.
    @Override
    protected void onPause() {
        super.onPause();
        mIsPause = true;
        PageIndex objIndex = pageStatistics(mBeforePageIndex);
        Statistics.pageEnd(FileManagerMain.this, objIndex.curpageID,
                objIndex.fihcurpageid);
    }

    // Returns the data Uri only for the local SHORTCUT_VIEW action; any other launch gives null.
    private Uri addforShortCut() {
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            // add for shortcut.
            if (!TextUtils.isEmpty(action)
                    && action.equals("com.melrolia.action.SHORTCUT_VIEW")) {
                if (intent.getData() != null) {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        return uri;
                    }
                }
            }
        }
        return null;
    }

    // Cancelling the wait dialog while a login is pending resets the OAuth state and falls back
    // through cloudLoginFailed.
    private void initLoaderWaitDlg() {
        mFileLoaderPrgDialog = new ProgressDialog(this);
        mFileLoaderPrgDialog.setMessage(getString(R.string.fih_file_browser_waiting_txt));
        mFileLoaderPrgDialog.setCanceledOnTouchOutside(false);
        mFileLoaderPrgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mOauthState != OAUTH_STATE.NONE) {
                    setOAuthState(OAUTH_STATE.NONE);
                    cloudLoginFailed();
                }
            }
        });
    }
    // Skips showing while a permission dialog is up. The BadTokenException catch covers a call
    // made after the activity's window is gone.
    public void showLoaderWaitDlg() {
        try {
            if (mFileLoaderPrgDialog != null && !mFileLoaderPrgDialog.isShowing()
                    && !isPermissionDialogShowing) {
                mFileLoaderPrgDialog.show();
            }
        } catch (WindowManager.BadTokenException bte) {
            bte.printStackTrace();
        }
    }

    public void dismissLoaderWaitDlg() {
        Utils.DismissMyDialog(mFileLoaderPrgDialog);
    }

    // Does nothing while the OAuth state is NONE. Without a usable agent (status other than 1) it
    // falls back to source 0. A success state posts code 45 after 500 ms, and any other state
    // posts 33, login failed.
    private void doLogin() {
        if (mOauthState != OAUTH_STATE.NONE) {
            if (mCloudAgentStatus != 1) {
                MyLog.e(TAG, "ICloudService is null.");
                sendStorageSwitchMsg(0);
            } else {
                switch (mOauthState) {
                    case FAILED: {
                        mCommonMsgHandler.sendEmptyMessage(33);
                        break;
                    }
                    case CLOUD_LOGIN_SUCCESS: {
                        if (((FileManagerApp) getApplicationContext()).DEBUG) {
                            Log.d("florence", "doLogin CLOUD_LOGIN_SUCCESS");
                        }
                        mCommonMsgHandler.sendEmptyMessageDelayed(45, 500);
                        break;
                    }
                    default: {
                        mCommonMsgHandler.sendEmptyMessage(33);
                    }
                }
            }
        }
    }

    // Releases in reverse of onCreate: receivers, the background looper, the agent callback (only
    // if it was registered), the LAN and content observers.
    @Override
    protected void onDestroy() {
        unregApkScanStateChangedReceiver();
        unregFileManagerReceiver();
        unregCloudAgentReceiver();
        mFileManagerAP.flushDiskCache();
        if (mBackgroundHandler != null) {
            mBackgroundHandler.getLooper().quit();
        }
        if (mRgisterCloudAgentCallbackListenr2) {
            mRgisterCloudAgentCallbackListenr2 = false;
            mCloudAgentManager2.unregCallbackListener(this);
        }
        unregLanAccountObserver();
        unregContentChangeObserver();
        super.onDestroy();
    }

    // The current tab is recorded before the layout changes, and the drawer is closed.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        mCurrentPostion = mViewPager.getCurrentItem();
        MyLog.e(TAG, "mCurrentPostion = " + mCurrentPostion);
        ScoringMech.onConfigurationChanged();
        mDragLayout.close();
        invalidateOptionsMenu();
        super.onConfigurationChanged(newConfig);
    }

    // Replacing the intent lets the next onResume apply a new shortcut action through
    // setCurSpinnerSelection.
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
    }

    // Fragment class and arguments for one pager tab; ViewPagerAdapter copies these and
    // instantiates a fragment from them.
    static class TabInfo {
        final Class<?> clss;
        final Bundle args;

        TabInfo(Class<?> _class, Bundle _args) {
            clss = _class;
            args = _args;
        }
    }

    // Installs the six tabs from initFragmentTabs and the page listener; mCurrentPostion is only
    // set here if onConfigurationChanged has not set it already.
    private void initViewPager() {
        mViewPager = (MyViewPager) findViewById(R.id.viewpager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(this);

        List<TabInfo> tabs = new ArrayList<TabInfo>();
        initFragmentTabs(tabs);
        adapter.addTabs(tabs);

        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(mPageChangeListener);
        // the static page index may still hold a page of an earlier main screen of the process
        m_gCurPageIndex = mViewPager.getCurrentItem();

        if (mCurrentPostion == -1) {
            mCurrentPostion = mViewPager.getCurrentItem();
            MyLog.e(TAG, "initViewPager: " + mCurrentPostion);
        }
    }

    // Shows the source title only when there is more than one source, and always hides the
    // selection text. Any selection mode in the current tab is cancelled.
    private void refreshActionBar() {
        if (SpinnerList.getCount() > 1) {
            if (select_text_layout != null) select_text_layout.setVisibility(View.GONE);
            if (topbar_title_layout != null) topbar_title_layout.setVisibility(View.VISIBLE);
        } else {
            if (select_text_layout != null) select_text_layout.setVisibility(View.GONE);
            if (topbar_title_layout != null) topbar_title_layout.setVisibility(View.GONE);
        }
        Fragment fragment = mFragmentMap.get(mViewPager.getCurrentItem());
        if (fragment != null) {
            if (fragment instanceof FileListFragment) {
                ((FileListFragment) fragment).doCancel();
            } else if (fragment instanceof PhotoFragment) {
                ((PhotoFragment) fragment).doCancel();
            } else if (fragment instanceof VideoFragment) {
                ((VideoFragment) fragment).doCancel();
            } else if (fragment instanceof AudioFragment) {
                ((AudioFragment) fragment).doCancel();
            } else if (fragment instanceof DocumentFragment) {
                ((DocumentFragment) fragment).doCancel();
            } else if (fragment instanceof ApkFragment) {
                ((ApkFragment) fragment).doCancel();
            }
        }
    }

    // Runs on the UI thread after showAccountRunnable. It reapplies shortcut or login selection,
    // refreshes the drag list when it has items, re-registers the content observer for the current
    // sources, and starts the favorite and recent scan services when their flags are not yet set.
    private void updateAccountList() {
        refreshActionBar();
        isCloudShortCutSecondIn = true;
        setCurSpinnerSelection();
        int size = SpinnerList.getCount();
        if (size > 0 && mDragListViewAdapter != null){
            mDragListViewAdapter.refresh(this, SpinnerList.getSpinnerListItems());
            setDragListItemTo(SpinnerList.getCurrentSelection());
        }
        regContentChangeObserver();
        if (!((FileManagerApp) getApplication()).isNeedScanFavorite()) {
            ((FileManagerApp) getApplication()).setScanFavoriteFlg(true);
            Intent favoriteScanIntent = new Intent(contextApkScan, FavoriteService.class);
            startService(favoriteScanIntent);
        }

        if (!((FileManagerApp) getApplication()).IsNeedScanRecent()) {
            ((FileManagerApp) getApplication()).setScanRecentFlg(true);
            Intent intent = new Intent(contextApkScan, RecentService.class);
            startService(intent);
        }
    }

    // Each call starts a new HandlerThread; onDestroy quits only the looper of mBackgroundHandler.
    public Handler createBackgroundHandler(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();

        return new Handler(thread.getLooper());
    }

    // Posts to the single mBackgroundHandler thread, so cloud operations run one at a time in the
    // order posted.
    public void executeCloudOP(Runnable runnable) {
        mBackgroundHandler.post(runnable);
    }

    /*
     * get Volume Items list
     */
    private boolean getVolumeItems() {
        // Rebuilds the source list in a fixed order: 0 favorite, 1 recent, then every mounted
        // volume, then the cloud-agent entry. Cloud accounts are appended later by
        // showAccountRunnable. With an internal volume and an SD card the list is favorite,
        // recent, internal, SD card, cloud agent, and selection 2 is the internal volume.
        if (((FileManagerApp) getApplicationContext()).DEBUG)
            Log.d("gengqiang", "call getVolumeItems()");

        List<SpinnerListItem> info = new ArrayList<SpinnerListItem>();
        /* Shortcuts */
        info.add(new SpinnerListItem(StorageType.TYPE_FAVORITE,
                "#",
                mMyActivty.getString(R.string.drag_type_my_favorite), false, "filemanager/favorite"));
        info.add(new SpinnerListItem(StorageType.TYPE_RECENT,
                "#",
                mMyActivty.getString(R.string.drag_type_recent), false, "filemanager/recent"));
        /* Mounted volumes */
        StorageVolumeHelper[] mVolumes = getStorageVolumes(this,true);
        for (StorageVolumeHelper volume : mVolumes) {
            SpinnerListItem vi = new SpinnerListItem(StorageType.TYPE_LOCAL, volume.getPath(),
                    volume.getDescription(this),
                    !volume.isEmulated(),
                    ""
                    );
            info.add(vi);
        }


        info.add(new SpinnerListItem(StorageType.TYPE_CLOUDAGENT_VIRTUAL, null, null, false, null));

        SpinnerList.clearSpinnerListItems();                        // Clear the original spinner list
        SpinnerList.addVolumeInfo(info);
        /* cloud account list */
        executeCloudOP(showAccountRunnable);

        // With no mounted volume, index 2 is the cloud-agent entry.
        int selection = 2; // 1.my_favorite, 2.recent, 3.cloudvirtual or local volume
        SpinnerList.setCurrentSelection(selection);
        return SpinnerList.getCount() > 0;
    }

    private StorageVolumeHelper[] getStorageVolumes(Context context) {
        StorageManagerHelper sm = StorageManagerHelper.getInstance(context);
        return sm.getVolumeList();
    }

    // Keeps only volumes whose state is mounted or mounted read-only; others, such as unmounted or
    // shared ones, are left out of the source list.
    private StorageVolumeHelper[] getStorageVolumes(Context context,
                                                    boolean allMounted) {
        StorageManagerHelper sm = StorageManagerHelper.getInstance(context);
        StorageVolumeHelper[] all = sm.getVolumeList();
        List<StorageVolumeHelper> list = new ArrayList<StorageVolumeHelper>(
                all.length);
        for (StorageVolumeHelper volume : all) {
            String status = sm.getVolumeState(volume.getPath());
            if (Environment.MEDIA_MOUNTED.equals(status)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
                list.add(volume);
            }
        }
        return list.toArray(new StorageVolumeHelper[0]);
    }

    // Saves the selected source, the tab and the OAuth ordinal; only the OAuth ordinal is read
    // back in onCreate.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mDragListView != null) {
            outState.putInt("volumespinner", SpinnerList.getCurrentSelection());
        }
        outState.putInt("tabindex", mCurrentPostion);    // save viewpager current postion
        outState.putInt("OAUTH_STATE", mOauthState.ordinal());
    }

    // Lets the current tab's fragment handle the item, then still returns the result of super.
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        MyLog.d(TAG, "onOptionsItemSelected");
        int position = mViewPager.getCurrentItem();
        MyLog.d(TAG, "position = " + position);
        Fragment fragment = mFragmentMap.get(position);
        if (fragment instanceof FileListFragment) {
            ((FileListFragment)fragment).myOptionsItemSelected(item);
        } else if (fragment instanceof PhotoFragment) {
            ((PhotoFragment) fragment).myOptionsItemSelected(item);
        } else if (fragment instanceof AudioFragment) {
            ((AudioFragment) fragment).myOptionsItemSelected(item);
        } else if (fragment instanceof VideoFragment) {
            ((VideoFragment) fragment).myOptionsItemSelected(item);
        } else if (fragment instanceof DocumentFragment) {
            ((DocumentFragment) fragment).myOptionsItemSelected(item);
        } else if (fragment instanceof ApkFragment) {
            ((ApkFragment) fragment).myOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    // The first matching type handles the item and its result is returned: the file list, then any
    // CustomFragment, then DocumentFragment.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Fragment fragment = mFragmentMap.get(mViewPager.getCurrentItem());
        if (fragment instanceof FileListFragment) {
            return ((FileListFragment) fragment).myOnContextItemSelected(item);
        } else if (fragment instanceof CustomFragment) {
            return ((CustomFragment) fragment).myOnContextItemSelected(item);
        } else if (fragment instanceof DocumentFragment) {
            return ((DocumentFragment) fragment).myOnContextItemSelected(item);
        }
        return super.onContextItemSelected(item);
    }

    // Marks search as active and rebuilds the options menu before the system search UI opens.
    @Override
    public boolean onSearchRequested() {
        m_bSearch = true;
        invalidateOptionsMenu();
        return super.onSearchRequested();
    }
    
    // An open popup is dismissed first. An open drawer is closed and consumes the press. Otherwise
    // the current fragment decides, and true from it lets the activity handle the press as usual.
    @Override
    public void onBackPressed() {
    	int index = mViewPager.getCurrentItem();
        Fragment fragment = mFragmentMap.get(index);
        if (popup != null)
        	popup.dismiss();
        if (mDragLayout.getStatus() == DragLayout.Status.Open)
        mDragLayout.close();
        else if (fragment instanceof FileListFragment) {
            boolean bRet = ((FileListFragment)fragment).onBackPressed();
            if (bRet){
	            super.onBackPressed();
            }
        } else if (fragment instanceof PhotoFragment) {
            boolean bRet = ((PhotoFragment)fragment).onBackPressed();
            if (bRet){
	            super.onBackPressed();
            }
        } else if (fragment instanceof AudioFragment) {
	        boolean bRet = ((AudioFragment)fragment).onBackPressed();
	        if (bRet){
	           super.onBackPressed();
	        }
        } else if (fragment instanceof VideoFragment) {
	    	boolean bRet = ((VideoFragment) fragment).onBackPressed();
	    	if (bRet){
	            super.onBackPressed();
	        }
	    } else if (fragment instanceof DocumentFragment) {
        	boolean bRet = ((DocumentFragment) fragment).onBackPressed();
        	if (bRet){
	            super.onBackPressed();
	        }
	    } else if (fragment instanceof ApkFragment) {
        	boolean bRet = ((ApkFragment) fragment).onBackPressed();
	    	if (bRet){
	            super.onBackPressed();
	        }
	    }else{
        	super.onBackPressed();
        }
    }

    //register the custom fragment
    @Override
    public void onFragmentAttach(Fragment fragment, int iPosition) {
        if(mFragmentMap.containsKey(iPosition)) {
            mFragmentMap.remove(iPosition);
        }
        mFragmentMap.put(iPosition, fragment);
    }

    //unregister the custom fragment
    @Override
    public void onFragmentDetach(Fragment fragment, int iPosition) {
        if(mFragmentMap.containsKey(iPosition)) {
            mFragmentMap.remove(iPosition);
        }
    }

    public static FileManagerApp getFileManagerAP() {
        return mFileManagerAP;
    }

    public static int getCurPageIndex() {
        return m_gCurPageIndex;
    }

    //判断当前的Fragment是否位于顶层
    public boolean isFragmentTopView(Fragment myFragment) {
    	// Compares against the static m_gCurPageIndex, while isCurrentVisible below asks the pager
    	// directly.
    	Fragment fragment = mFragmentMap.get(m_gCurPageIndex);
        if((fragment == null) || (!fragment.equals(myFragment)))
        	return false;
        return true;
    }

    public boolean isCurrentVisible(Fragment myFragment) {
    	int position = mViewPager.getCurrentItem();
        Fragment fragment = mFragmentMap.get(position);
        if((fragment == null) || (!fragment.equals(myFragment)))
        	return false;
        return true;
    }
    
    // Lists the root folders stored for one fixed cloud server: rows whose Folder_File_Type is 1
    // and whose Parents_id is 0. Type 1 maps to Foler_Type and anything else to File_Type.
    public List<FolderInfo> ListRootFolderfromDB(){
        List<FolderInfo> InfoList = new ArrayList<FolderInfo>();
        Uri uri = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI;

    	Cursor cr = getContentResolver().query(uri, CloudStoreInfo.Account_Context_Projection,
                "(Folder_File_Type =?) AND (Parents_id =?) AND (CloudServer =?)",
                new String[]{Long.toString(1L),
                Long.toString(0L), "SugarSync"
                }, null);

        if(cr.getCount() > 0){
    		int dindex = cr.getColumnIndex("DisplayName");
    		int sindex = cr.getColumnIndex("Size");
    		int pindex = cr.getColumnIndex("Folder_File_Type");
    		int mindex = cr.getColumnIndex("MediaType");
    		int Rindex = cr.getColumnIndex("_id");
	    	MyLog.d(TAG, " ListRootFolderfromDB cursor.getCount()=" + cr.getCount() + " Rid=" + Rindex);
    		for (cr.moveToFirst(); !cr.isAfterLast(); cr.moveToNext()) {
    			FolderInfo info = new FolderInfo();
    			info.recordid = cr.getInt(Rindex);
    			info.name = cr.getString(dindex);
    			info.size = cr.getLong(sindex);
				info.type = (cr.getInt(pindex) == 1)?FolderInfo.CloudFileType.Foler_Type:FolderInfo.CloudFileType.File_Type;
				info.mimetype = cr.getString(mindex);
				InfoList.add(info);
				MyLog.d(TAG, " ListRootFolderfromDB cursor.getCount()=" + cr.getCount() + " info=" + info);
    		}		
    	}

        cr.close();
    	return InfoList;
    }
    
    // Reads every row with Folder_File_Type 2 and keeps those matching the requested kind under
    // the given root, comparing in lower case. For example type 3 with root "/Music" keeps a row
    // "/music/a.mp3" of MIME "audio/mpeg". Types 1, 2 and 3 test the MIME prefix, type 4 tests an
    // ".apk" name, and any other type returns an empty list.
    public List<FolderInfo> ListMimeTypeFilterfromDB(Uri uri, int type, String strCloudRootPath){
        List<FolderInfo> InfoList = new ArrayList<FolderInfo>();

        Cursor cr = getContentResolver().query(uri, CloudStoreInfo.Account_Context_Projection,
                "(Folder_File_Type =?)",
                new String[]{Long.toString(2L)}, null);
        MyLog.d(TAG, " 22 cursor.getCount()=" + cr.getCount());
        if(cr.getCount() > 0){
    		int dindex = cr.getColumnIndex("DisplayName");
    		int sindex = cr.getColumnIndex("Size");
    		int pindex = cr.getColumnIndex("Folder_File_Type");
    		int mindex = cr.getColumnIndex("MediaType");
    		int findex = cr.getColumnIndex("fullPath");
    		int lindex = cr.getColumnIndex("LastModified");
    		int Rindex = cr.getColumnIndex("_id");
    		for (cr.moveToFirst(); !cr.isAfterLast(); cr.moveToNext()) {
    			FolderInfo info = new FolderInfo();
    			info.recordid = cr.getInt(Rindex);
    			info.name = cr.getString(dindex);
    			info.size = cr.getLong(sindex);
				info.type = (cr.getInt(pindex) == 1)?FolderInfo.CloudFileType.Foler_Type:FolderInfo.CloudFileType.File_Type;
				info.mimetype = cr.getString(mindex);
				info.strFullPathName = cr.getString(findex);
				info.strLastModifyTime = cr.getString(lindex);
				String mime = (info.mimetype != null) ? info.mimetype.toLowerCase(Locale.US) : "";
				String disName = info.name.toLowerCase(Locale.US);
				String fullpath = info.strFullPathName.toLowerCase(Locale.US);
				// 1: photo, 2: video, 3: audio, 4: apk
				switch (type){
					case 1:
						if(mime.startsWith("image/") && fullpath.startsWith(strCloudRootPath.toLowerCase(Locale.US))){
							MyLog.d(TAG, " ListFolderfromDB cursor.getCount()=" + cr.getCount() + " info=" + info);
							InfoList.add(info);
						}
						break;						
					case 2:
						if(mime.startsWith("video/") && fullpath.startsWith(strCloudRootPath.toLowerCase(Locale.US))){
							MyLog.d(TAG, " ListFolderfromDB cursor.getCount()=" + cr.getCount() + " info=" + info);
							InfoList.add(info);
						}
						break;						
					case 3:
						if(mime.startsWith("audio/") && fullpath.startsWith(strCloudRootPath.toLowerCase(Locale.US))){
							MyLog.d(TAG, " ListFolderfromDB cursor.getCount()=" + cr.getCount() + " info=" + info);
							InfoList.add(info);
						}
						break;						
					case 4:
						if(disName.endsWith(".apk") && fullpath.startsWith(strCloudRootPath.toLowerCase(Locale.US))){
							MyLog.d(TAG, " ListFolderfromDB cursor.getCount()=" + cr.getCount() + " info=" + info);
							InfoList.add(info);
						}
						break;						
					default:
						break;
				}
				
    		}		
    	}

        cr.close();
    	return InfoList;
    }
    
    // Shows nothing once getApplication returns null.
    private void showToast(int stringID) {
        if(getApplication() != null) {
            ToastUtil.showToast(this, stringID);
        }
    }  

    public static synchronized String getHotRemovedPath(){
        return mHotRemovedPath;
    }
    // Returns the stored flag and false when it was never saved.
    public boolean isShowPermissionAlertDlg() {
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        return sharedPreferences.getBoolean("FILEMANAGER_PREFS_NOT_SHOW_NETWORK_INDICATOR",false);
    }

    // Agree starts CloudHelper.install for the cloud agent package; cancel just closes the dialog.
    private void showInstallAlertDlg(){
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setTitle(R.string.fih_file_browser_install_indicator_title_txt);
        mBuilder.setMessage(R.string.fih_file_browser_install_indicator_txt);
        mBuilder.setPositiveButton(R.string.fih_file_browser_install_indicator_Agree, new DialogInterface.OnClickListener() {

             @Override
             public void onClick(DialogInterface dialog, int which) {
                 CloudHelper.install(FileManagerMain.this, "com.melrolia.cloudagent2");
             }
        });
        mBuilder.setNegativeButton(R.string.fih_file_browser_install_indicator_cancel, new DialogInterface.OnClickListener() {

             @Override
             public void onClick(DialogInterface dialog, int which) {

             }
        });
        mBuilder.show();
    }

    // The positive button opens the system settings screen so the user can turn on a network.
    private void showNoNetworkConnectionDlg(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.fih_file_browser_network_indicator_title_txt);
        builder.setMessage(R.string.no_network_connection);
        builder.setPositiveButton(R.string.str_netstorage_set_wifi,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent =new Intent("android.settings.SETTINGS");
                startActivity(intent);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create();
        builder.show();
    }
    
    // Media broadcasts carry a file: Uri, so without the "file" scheme the filter would match none
    // of them. On API 23 and higher, USB disks are also followed through StorageManager.
    private void regSDcardStateReceiver() {
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
    	intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    	intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
    	intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
    	intentFilter.addDataScheme("file");
    	registerReceiver(mSDcardMonitor, intentFilter);
    	if (CDAUtils.getAndroidSDKVerdion() >= 23) {
    	    StorageManager s = (StorageManager) getSystemService(STORAGE_SERVICE);
    	    s.registerListener(mListener);
    	}
    }
    
    private void unregSDcardStateReceiver() {
    	unregisterReceiver(mSDcardMonitor);
    	if (CDAUtils.getAndroidSDKVerdion() >= 23) {
    	    StorageManager s = (StorageManager) getSystemService(STORAGE_SERVICE);
    	    s.unregisterListener(mListener);
    	}
    }
    
    // Registered unconditionally in onCreate; the flag lets unregCloudAgentReceiver unregister
    // only once.
    private void regCloudAgentReceiver() {
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction("com.melrolia.cloudagent2.account_change");
    	registerReceiver(mCloudAgentReceiver, intentFilter);
    	mRegisterLoginReceiver = true;
    }
    
    private void unregCloudAgentReceiver() {
    	if (mRegisterLoginReceiver) {
    		unregisterReceiver(mCloudAgentReceiver);    
    		mRegisterLoginReceiver = false;
    	}
    }
    
    private void regFileManagerReceiver(){    	
		regSDcardStateReceiver();
		mRegisterFileManagerReceiver = true;
    }
    
    private void unregFileManagerReceiver(){
    	if(mRegisterFileManagerReceiver) {
            unregSDcardStateReceiver();
        }
    }
    
	// Asks the agent to list the current cloud folder on mBackgroundHandler, using the numeric id
	// taken from the item's root path. The answer arrives in resListFile. Nothing is sent when the
	// current source is not a cloud account.
	private void refreshCloudAgent2() {
		SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
		CloudAccountInfo cloudAccountInfo = item.cloudAccountInfo;
		if (item.type != StorageType.TYPE_CLOUD) { 
			Log.e("jdoe", "not in TYPE_CLOUD");
			return;
		}
		
		String strRefreshPath = SpinnerList.getCurrentSpinnerItem().root; 
		final int idRefreshPath = Integer.parseInt(CloudAgentUtils.getIdFromPath(strRefreshPath));

		if( ((FileManagerApp) getApplicationContext()).DEBUG ) Log.d("jdoe", "refreshCloudAgent2()->idRefreshPath= " + idRefreshPath  + " ->appid= " + item.appid);
		Runnable runnable = new Runnable() {	
			public void run() {
		   		 try {
		   			 CloudServiceProxy cloudService = new CloudServiceProxy(mMyActivty.getApplicationContext()); 
		   			 cloudService.reqListFile(item.appid, idRefreshPath, false);
		   			 
		   		 }catch (RemoteException e) {
		   			 e.printStackTrace();
		   			 
		   		 }

			}
		};
		executeCloudOP(runnable);
	}
	
    // The file size becomes the dialog's maximum, which progress percentages are later scaled
    // against.
    private void showCloudOpeningDlg(long size){
        CommonDlgFragment.showCustPrgDlg(this, R.string.str_netstorage_text_wait_open, size, mCommDlgHandler);
    }
    // Decides whether some app can view the file. A real MIME type other than
    // application/octet-stream is checked directly; otherwise the type comes from the extension of
    // the last path segment. For example "/docs/report.pdf" gives "pdf". A name with no separator
    // or no dot stays not viewable. When isHDC is set, apk types are refused. An agent status of 2
    // only logs.
    public void openCloudFile2(final FihFile fihFile){
        if (fihFile == null || fihFile.mPath == null) return;

        boolean isCanView = false;
        if (fihFile.mCustFileColumns != null && !TextUtils.isEmpty(fihFile.mCustFileColumns.mMIMEType)
                && !fihFile.mCustFileColumns.mMIMEType.equals("application/octet-stream")) {
            isCanView = com.melrolia.netstorage.Utils.canViewFile(this, fihFile.mCustFileColumns.mMIMEType);

        } else {
            int iLastIndex = fihFile.mPath.lastIndexOf(File.separator);
            if (iLastIndex >= 0) {
                String filename = fihFile.mPath.substring(iLastIndex + 1);
                int iExtLastIndex = filename.lastIndexOf('.');
                if (iExtLastIndex >= 0) {
                    String extension = filename.substring(iExtLastIndex + 1);
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if(mFileManagerAP.isHDC()) {
                        if(!TextUtils.isEmpty(mimeType) && mimeType.equals("application/vnd.android.package-archive")) {
                            isCanView = false;
                        } else {
                            if (com.melrolia.netstorage.Utils.canViewFile(this, mimeType)) {
                                isCanView = true;
                            }
                        }
                    } else if (com.melrolia.netstorage.Utils.canViewFile(this, mimeType)) {
                        isCanView = true;
                    }
                }
            }
        }

        if (!isCanView){
            Toast.makeText(this, R.string.fih_file_browser_application_not_available_txt, Toast.LENGTH_SHORT).show();
            return;
        }

        if(mCloudAgentStatus == 2){
            MyLog.e(TAG, "ICloudService is null." );
        } else {     	
        	doOpenFileAsync(fihFile);
            
        }
    }
    // Same check as openCloudFile2 but with the appid passed in. When isHDC is set, a stored apk
    // MIME type is refused before any extension lookup.
    public void openCloudFileF(final FihFile fihFile, final String appid){
        if (fihFile == null || fihFile.mPath == null) return;

        boolean isCanView = false;
        if (fihFile.mCustFileColumns != null && !TextUtils.isEmpty(fihFile.mCustFileColumns.mMIMEType)) {
            if(mFileManagerAP.isHDC()) {
                if(fihFile.mCustFileColumns.mMIMEType.equals("application/vnd.android.package-archive")) {
                    isCanView = false;
                } else if (!fihFile.mCustFileColumns.mMIMEType.equals("application/octet-stream")) {
                     isCanView = com.melrolia.netstorage.Utils.canViewFile(this, fihFile.mCustFileColumns.mMIMEType);
                } else {
                    int iLastIndex = fihFile.mPath.lastIndexOf(File.separator);
                    if (iLastIndex >= 0) {
                        String filename = fihFile.mPath.substring(iLastIndex + 1);
                        int iExtLastIndex = filename.lastIndexOf('.');
                        if (iExtLastIndex >= 0) {
                            String extension = filename.substring(iExtLastIndex + 1);
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            if(mFileManagerAP.isHDC()) {
                                if(!TextUtils.isEmpty(mimeType) && mimeType.equals("application/vnd.android.package-archive")) {
                                    isCanView = false;
                                } else {
                                    if (com.melrolia.netstorage.Utils.canViewFile(this, mimeType)) {
                                        isCanView = true;
                                    }
                                }
                            } else if (com.melrolia.netstorage.Utils.canViewFile(this, mimeType)) {
                                isCanView = true;
                            }
                        }
                    }

                }
            } else {
                if (!fihFile.mCustFileColumns.mMIMEType.equals("application/octet-stream")) {
                    isCanView = com.melrolia.netstorage.Utils.canViewFile(this, fihFile.mCustFileColumns.mMIMEType);
                } else {
                    int iLastIndex = fihFile.mPath.lastIndexOf(File.separator);
                    if (iLastIndex >= 0) {
                        String filename = fihFile.mPath.substring(iLastIndex + 1);
                        int iExtLastIndex = filename.lastIndexOf('.');
                        if (iExtLastIndex >= 0) {
                            String extension = filename.substring(iExtLastIndex + 1);
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            if(mFileManagerAP.isHDC()) {
                                if(!TextUtils.isEmpty(mimeType) && mimeType.equals("application/vnd.android.package-archive")) {
                                    isCanView = false;
                                } else {
                                    if (com.melrolia.netstorage.Utils.canViewFile(this, mimeType)) {
                                        isCanView = true;
                                    }
                                }
                            } else if (com.melrolia.netstorage.Utils.canViewFile(this, mimeType)) {
                                isCanView = true;
                            }
                        }
                    }

                }
            }
        } else {
            int iLastIndex = fihFile.mPath.lastIndexOf(File.separator);
            if (iLastIndex >= 0) {
                String filename = fihFile.mPath.substring(iLastIndex + 1);
                int iExtLastIndex = filename.lastIndexOf('.');
                if (iExtLastIndex >= 0) {
                    String extension = filename.substring(iExtLastIndex + 1);
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if(mFileManagerAP.isHDC()) {
                        if(!TextUtils.isEmpty(mimeType) && mimeType.equals("application/vnd.android.package-archive")) {
                            isCanView = false;
                        } else {
                            if (com.melrolia.netstorage.Utils.canViewFile(this, mimeType)) {
                                isCanView = true;
                            }
                        }
                    } else if (com.melrolia.netstorage.Utils.canViewFile(this, mimeType)) {
                        isCanView = true;
                    }
                }
            }
        }

        if (!isCanView){
            Toast.makeText(this, R.string.fih_file_browser_application_not_available_txt, Toast.LENGTH_SHORT).show();
            return;
        }

        if(mCloudAgentStatus == 2){
            MyLog.e(TAG, "ICloudService is null." );
        } else {
        	doOpenFileAsyncF(fihFile, appid);
        }
    }

    // The dialog is shown on the calling thread before the request thread starts; the task id kept
    // from reqOpenFile is what cancelOpenCloudFile sends back. The file id is narrowed to int for
    // reqOpenFile.
    private void doOpenFileAsync(final FihFile fihFile){
        showCloudOpeningDlg(fihFile.mSize);
        mOpeningTmpPath = "";
        final int fileId =(int) fihFile.mID;
        new Thread(){
            public void run() {
                try {
                    CloudServiceProxy cloudService = new CloudServiceProxy(mMyActivty.getApplicationContext());
                    mOpenFileTaskId = cloudService.reqOpenFile(fihFile.mAppID, fileId);
                } catch (RemoteException e) {
                    CommonDlgFragment.dismissDlgFragment();
                }

            }
        }.start();
    }
    // Same as doOpenFileAsync, but the request goes to the given appid instead of the file's own.
    private void doOpenFileAsyncF(final FihFile fihFile, final String appid){
        showCloudOpeningDlg(fihFile.mSize);
        mOpeningTmpPath = "";
        final int fileId =(int) fihFile.mID;
        new Thread(){
            public void run() {
                try {
                    CloudServiceProxy cloudService = new CloudServiceProxy(mMyActivty.getApplicationContext());
                    mOpenFileTaskId = cloudService.reqOpenFile(appid, fileId);
                } catch (RemoteException e) {
                    CommonDlgFragment.dismissDlgFragment();
                }

            }
        }.start();
    }
    // Cancels only when the agent is available and the current source is a cloud account, but the
    // set-as choice is cleared in every case.
    private void cancelDownloadCloudFile() {
        if(mCloudAgentStatus == 2){
            MyLog.e(TAG, "ICloudService is null." );
        } else {
            if(SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_CLOUD) {
                Log.d("mtaylor","before doReqCancelOpenFileAsync");
                doReqCancelDownloadFileAsync(SpinnerList.getCurrentSpinnerItem().appid, mDownloadFileTaskId);
            }
        }
        if (mSetAsType != Set_As.Set_none) {
            mSetAsType = Set_As.Set_none;
        }
    }

    public static int getBaiduCloudIconID(){
    	return R.drawable.ic_baiducloud;
    }
    
    // Does nothing without a bitmap and path. The file list matches by file id, the photo, video,
    // document and apk tabs match by path, and the audio tab is skipped.
    private void updateFragmentThumbnail(Bitmap bmp, String filePath, long fileId) {
        if(bmp == null || TextUtils.isEmpty(filePath)){
            return;
        }
        
        int position = mViewPager.getCurrentItem();

        final Fragment frag = mFragmentMap.get(position);

        if(frag instanceof FileListFragment) {
            ((FileListFragment)frag).updateCloudThumbnail(String.valueOf(fileId), bmp);
        }else if(frag instanceof PhotoFragment){
            ((PhotoFragment)frag).updateCloudThumbnail(filePath,bmp);
        } else if(frag instanceof VideoFragment){
            ((VideoFragment)frag).updateCloudThumbnail(filePath,bmp);
        } else if(frag instanceof AudioFragment){
            // audio tab shows no thumbnails
        } else if(frag instanceof DocumentFragment){
            ((DocumentFragment)frag).updateCloudThumbnail(filePath,bmp);
        } else if(frag instanceof ApkFragment){
            ((ApkFragment)frag).updateCloudThumbnail(filePath,bmp);
        }
    }

    // Looks up the file row by id in the account's content Uri, decodes the downloaded thumbnail,
    // and caches it under the row's _data path with its modification time and size. The returned
    // object has path, id and bitmap set only when all of this succeeds; a missing date_modified
    // or _data ends early with an empty object.
    private CloudThumbObj saveCloudThumbnal2(StorageType cloudType, CloudThumbObj inObj, int iStatus){
        CloudThumbObj obj = new CloudThumbObj();
        String resThumbPath = inObj.filePath;
        String resAppid     = inObj.appid;
        long   resFileid    = inObj.fileid;
        
        if(resThumbPath == null)
            return obj;

        Uri uri = com.melrolia.filemanager.util.Utils.getCloudUriFromAppid(resAppid);
        if (uri != null) {
            Cursor cursor = mMyActivty.getContentResolver().query(uri, CloudStorageColumnInfo.CloudFile_Projection, "_id = ?", new String[]{Long.toString(resFileid)}, null);
            if(cursor != null && cursor.moveToFirst()){
                long fileSize = cursor.getLong(cursor.getColumnIndex("_size"));
                String fileModify_str = cursor.getString(cursor.getColumnIndex("date_modified"));
                if(fileModify_str == null) {
                    Log.e(TAG, "saveCloudThumbnal2->fileModify is null; no date_modified time");
                    cursor.close();
                    return obj;
                }
                long fileModify = Long.parseLong(fileModify_str);
                String filePath = cursor.getString(cursor.getColumnIndex("_data"));
                if(filePath == null) {
                    Log.e(TAG, "saveCloudThumbnal2->filePath is null");
                    cursor.close();
                    return obj;
                }
                Bitmap tmpBitmap = com.melrolia.filemanager.util.Utils.myCreateImageThumbnal(resThumbPath);
                if(tmpBitmap != null){
                    FileManagerApp app = (FileManagerApp)getApplication();
                    if(app != null){
                        app.AddBitmap2Cache(filePath, tmpBitmap, fileModify, fileSize);
                    
                        obj.filePath = filePath;
                        obj.fileid   = resFileid;
                        obj.bitmap   = tmpBitmap;
                    } else
                        tmpBitmap.recycle();
                } else
                    if (((FileManagerApp)getApplicationContext()).DEBUG)
                        Log.w("gengqiang", "!!!!!!!!!!!tmpBitmap is null!!!!!!!!!!!!!!!!!");
            }
            if(cursor != null)
                cursor.close();
        }

        return obj;
    }
    
    private synchronized void removeReqFileFromList(String path){
        mReqThumbList.remove(path);
    }

    // Sends nothing when the agent is unavailable, there is no network, or appid or path is empty;
    // the answer arrives in resThumbnail.
    public void reqThumbnailFromCloud(String appid, long fileid, String path) {
    	if(mCloudAgentStatus == 2)
    		return;
        if(com.melrolia.netstorage.Utils.isHaveNetworkConnected(this) == false){
            return;
        }
        if(TextUtils.isEmpty(appid) || TextUtils.isEmpty(path)) {
        	
            return;
        }

        doReqThumbnailAsync(appid, fileid, path, com.melrolia.filemanager.util.Utils.mNeedWidthPX, com.melrolia.filemanager.util.Utils.mNeedHeightPX);
    }
    
    // A RemoteException is swallowed, so that request simply yields no thumbnail.
    private void doReqThumbnailAsync(final String appid, final long fileid, final String path, final int widthpx, final int heightpx){
        new Thread() {
            public void run() {
                if (((FileManagerApp)getApplicationContext()).DEBUG)
                    Log.d("florence", "doReqThumbnailAsync");
                try {
                    new CloudServiceProxy(mMyActivty.getApplicationContext()).reqThumbnail(appid, fileid, widthpx, heightpx);
                } catch (RemoteException e) {
                }
            }
        }.start();
     }
    
    // Adds the six tabs in page order 0 to 5: all files, photo, video, audio, document, apk. Each
    // gets its index and, for the media tabs, a type number from 1 to 5.
    private void initFragmentTabs(List<TabInfo> tabs) {
        if(tabs != null) {
            int tabIndex = 0;
            
            Bundle b = new Bundle();
            b.putInt("FRAGMENT_INDEX_KEY", tabIndex++);
            tabs.add( new TabInfo(FileListFragment.class, b) );
    
            b = new Bundle();
            b.putInt("FRAGMENT_INDEX_KEY", tabIndex++);
            b.putInt("FRAGMENT_TYPE_KEY", 1);
            tabs.add( new TabInfo(PhotoFragment.class, b) );
            
            b = new Bundle();
            b.putInt("FRAGMENT_INDEX_KEY", tabIndex++);
            b.putInt("FRAGMENT_TYPE_KEY", 2);
            tabs.add( new TabInfo(VideoFragment.class, b) );

            b = new Bundle();
            b.putInt("FRAGMENT_INDEX_KEY", tabIndex++);
            b.putInt("FRAGMENT_TYPE_KEY", 3);
            tabs.add( new TabInfo(AudioFragment.class, b) );

            b = new Bundle();
            b.putInt("FRAGMENT_INDEX_KEY", tabIndex++);
            b.putInt("FRAGMENT_TYPE_KEY", 4);
            tabs.add( new TabInfo(DocumentFragment.class, b) );

            b = new Bundle();
            b.putInt("FRAGMENT_INDEX_KEY", tabIndex++);
            b.putInt("FRAGMENT_TYPE_KEY", 5);
            tabs.add( new TabInfo(ApkFragment.class, b) );
        }
        
    }

    // With exactly three sources the activity finishes; otherwise the previous source is selected
    // again.
    private void cloudLoginFailed(){
    	if(SpinnerList.getCount() == 3){
    		FileManagerMain.this.finish();
    	} else
    		sendStorageSwitchMsg(-1);
    }

    // When there are more than two sources, selection returns to index 2 and the drag list is
    // refreshed and moved to it.
    private void sendStorageChanged(){
        refreshActionBar();
        if(SpinnerList.getCount() > 2){
              SpinnerList.setCurrentSelection(2);
              if(mDragListViewAdapter != null){
                  mDragListViewAdapter.refresh(this,SpinnerList.getSpinnerListItems());
              }
              if(mDragListView != null){
                  getDragAdapter();
                  setDragListItemTo(SpinnerList.getCurrentSelection());
              }
        }
    }
    
    // The wait dialog shown here stays up until another step dismisses it.
    public void doCloudLogout(){
    	showLoaderWaitDlg();
    	executeCloudOP(LogoutRunnable);
    }

    // Resyncs the drag list with SpinnerList. If the selection is still a row of the list it is
    // reselected; otherwise the selection resets through sendStorageChanged. getCount includes the
    // footer row.
    private void isNeedRefreshVolumeList(){
        getDragAdapter();
        if(mDragListView != null && mDragListViewAdapter.getCurrentPosition() != SpinnerList.getCurrentSelection()){
            if(mDragListView.getCount() > SpinnerList.getCurrentSelection()){
                setDragListItemTo(SpinnerList.getCurrentSelection());
            }else{
                sendStorageChanged();
            }
        }
    }
    
    public Handler getCommonHandler () {
        return mCommonMsgHandler;
    }

    // Forwards an agent result to the fragment on the current page; a page with no attached
    // fragment gets nothing.
    private void dispatchResponse2Fragment(CloudAgentResponseType type, int iStatus){
        if(mViewPager == null)
            return;
        if (mFragmentMap == null)
            return;

        int position = mViewPager.getCurrentItem();
        final Fragment frag = mFragmentMap.get(position);
        
        if(frag instanceof FileListFragment) {
            if (((FileManagerApp)getApplicationContext()).DEBUG)
                Log.d("gengqiang", "call FileListFragment");
            ((FileListFragment)frag).handleCloudAgentResponese(type, iStatus);
        }else if(frag instanceof PhotoFragment){
            if (((FileManagerApp)getApplicationContext()).DEBUG)
                Log.d("gengqiang", "call CustomFragment");
            ((PhotoFragment)frag).handleCloudAgentResponese(type, iStatus);
        } else if(frag instanceof AudioFragment){
            if (((FileManagerApp)getApplicationContext()).DEBUG)
                Log.d("gengqiang", "call CustomFragment");
            ((AudioFragment)frag).handleCloudAgentResponese(type, iStatus);
        } else if(frag instanceof VideoFragment){
            if (((FileManagerApp)getApplicationContext()).DEBUG)
                Log.d("gengqiang", "call CustomFragment");
            ((VideoFragment)frag).handleCloudAgentResponese(type, iStatus);
        } else if(frag instanceof DocumentFragment){
            if (((FileManagerApp)getApplicationContext()).DEBUG)
                Log.d("gengqiang", "call CustomFragment");
            ((DocumentFragment)frag).handleCloudAgentResponese(type, iStatus);
        } else if(frag instanceof ApkFragment){
            if (((FileManagerApp)getApplicationContext()).DEBUG)
                Log.d("gengqiang", "call CustomFragment");
            ((ApkFragment)frag).handleCloudAgentResponese(type, iStatus);
        }
    }

    // Favorite and recent accept every response, since they mix items from several accounts.
    // Otherwise the appid must equal the current source's appid; for example a result for account
    // A while account B is shown is dropped.
    private boolean isNeedHandlerResponese(String appid){
        boolean bNeedHandlerResponese = false;
        if(SpinnerList.getCurrentSpinnerItemType().equals(StorageType.TYPE_FAVORITE)
                ||SpinnerList.getCurrentSpinnerItemType().equals(StorageType.TYPE_RECENT)){
            bNeedHandlerResponese = true;
        } else{
            if(!TextUtils.isEmpty(appid)){
                SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
                String curAppID = item.appid;
                if (!TextUtils.isEmpty(appid) && appid.equals(curAppID)) {
                    bNeedHandlerResponese = true;
                }
            }
        }
        return bNeedHandlerResponese;
    }

    // Selects the source whose account id equals mLoginCloudAccountID and broadcasts it. If no
    // entry matches, pos stays 0 and the favorite entry is selected. The pending id is cleared at
    // the end in every case except the early return for -1.
    private void sendStorageChanged2Cloud(){
    	if(mLoginCloudAccountID == -1)
    		return;
        refreshActionBar();
        if(SpinnerList.getCount() == 0)
        	return;
        List<SpinnerListItem> spinneritems = SpinnerList.getSpinnerListItems();
        
        int loop = 0;
        int pos = 0;
        
        for(SpinnerListItem item : spinneritems){
            if (item.getCloudAccountInfo() != null) {
                if(item.getCloudAccountInfo().id == mLoginCloudAccountID){
                    pos = loop;
                    break;
                }
            }
            loop++;
        }
        if(SpinnerList.getCount() > pos){
        	SpinnerList.setCurrentSelection(pos);
        	Log.d("florence", "setCurrentSelection 5" +pos);
        	if(mDragListViewAdapter != null){
        		mDragListViewAdapter.refresh(this,SpinnerList.getSpinnerListItems());
        	}
        	getDragAdapter();
        	if(mDragListView != null){
        		setDragListItemTo(pos);
        	}
        	sendStorageChangedBroadCast(pos);
        }
        mLoginCloudAccountID = -1;
    }
    // Sends a local broadcast with the position only when it differs from m_iOldPos. A repeat
    // means no reload follows, so the wait dialog is dismissed instead.
    private void sendStorageChangedBroadCast(int pos){
	
    	if(m_iOldPos != pos){
    		m_iOldPos = pos;
            Intent itemChanged = new Intent();
            itemChanged.setAction("SPINNER_ITEM_SELECTED_CHANGE");
            itemChanged.putExtra("SPINNERLIST_CUR_POSITION", pos);
            
            LocalBroadcastManager.getInstance(FileManagerMain.this).sendBroadcast(itemChanged );
    	}else{
    		dismissLoaderWaitDlg();
    	}

    }

    // Returns true for every account, so refreshDataAndSendBroadCast always switches to a selected
    // cloud source.
    private boolean IsAlertNetworkUsage2(CloudAccountInfo accountInfo, int pos){
    	return true;
    }

    // Starts a listing of the account's folder and then broadcasts the new position.
    private void switch2Cloud2(CloudAccountInfo accountInfo, int pos){
        refreshCloudAgent2();
        sendStorageChangedBroadCast(pos);
    }



    private void regMediaContentChangedObserver(){
        getContentResolver().registerContentObserver(Uri.parse("content://media/"), true,
                mContentObserver);	


	}

	private  void unregMediaContentChangedObserver(){
        getContentResolver().unregisterContentObserver(mContentObserver);
	}

    // Unregisters first so re-registration does not stack. It then watches the media provider once
    // per local source and each cloud account's file Uri.
    private void regContentChangeObserver(){
    	getContentResolver().unregisterContentObserver(mContentObserver);
    	List<SpinnerListItem> spinneritems = SpinnerList.getSpinnerListItems();
    	for(SpinnerListItem item : spinneritems){
    		if( item.type == StorageType.TYPE_LOCAL){
    	        getContentResolver().registerContentObserver(Uri.parse("content://media/"), true,
    	        		mContentObserver);
    		}
    		if( item.type == StorageType.TYPE_CLOUD){
    			Uri clouduri = item.cloudAccountInfo.getFileUri();
    	        getContentResolver().registerContentObserver(clouduri, true,
    	        		mContentObserver);
    		}
    	}
    }

    private void unregContentChangeObserver(){
        getContentResolver().unregisterContentObserver(mContentObserver);
    }
    
    // Posts code 8448 with arg1 5 to the caller's handler and returns true only when the cloud
    // agent manager exists.
    public boolean selectDataSourceUpload(Handler handler){
    	boolean bResult = false;
    	if(mCloudAgentManager2 != null){
            if (handler != null) {
                Message msg = new Message();
                msg.what = 8448;
                msg.arg1 = 5;
                handler.sendMessage(msg);
            }

    		bResult = true;
    	}
    	
    	return bResult;
    }
    public void setChooserComponent(ComponentName component){
    	mChooserComponent = component;
    }

    // Runs the cancel request on its own thread and only logs a RemoteException.
    private void doReqCancelDownloadFileAsync(final String appid, final String taskid){
        new Thread() {
            public void run() {
                if (((FileManagerApp)getApplicationContext()).DEBUG)
                    Log.d("florence", "doCancelDownloadFileAsync");
                try {
                    new CloudServiceProxy(mMyActivty.getApplicationContext()).reqCancelDownloadFile(appid, taskid);
                } catch (RemoteException e) {
                    Log.e("florence", "reqCancelDownloadFile RemoteException");
                }
            }
        }.start();
     }

    // Cancels only when the agent is available and the current source is a cloud account; the
    // set-as choice is cleared either way.
    private void cancelOpenCloudFile(){
        if (mCloudAgentStatus == 2) {
            MyLog.e(TAG, "ICloudService is null.");
        } else {
            if(SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_CLOUD){
                Log.d("florence", "before doReqCancelOpenFileAsync");
                doReqCancelOpenFileAsync(SpinnerList.getCurrentSpinnerItem().appid, mOpenFileTaskId);
            }
        }
        if(mSetAsType != Set_As.Set_none)
            mSetAsType = Set_As.Set_none;
    }

    private void doReqCancelOpenFileAsync(final String appid, final String taskid){
        new Thread() {
            public void run() {
                if (((FileManagerApp)getApplicationContext()).DEBUG)
                    Log.d("florence", "doCancelOpenFileAsync");
                try {
                    new CloudServiceProxy(mMyActivty.getApplicationContext()).reqCancelOpenFile(appid, taskid);
                } catch (RemoteException e) {
                    Log.e("florence", "reqCancelOpenFile RemoteException");
                }
            }
        }.start();
     }

    // Downloads into the temp Downloads folder on a worker thread. mSetAsType is set only after
    // the request returns, and resDownloadFileComplete uses it to route the finished file. A
    // RemoteException closes the dialog.
    public void downloadCloudFileForUse(final FihFile fihFile, final Set_As setType, final String appid){
        showCloudOpeningDlg(fihFile.mSize);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mOpeningTmpPath = "";
                    mDownloadFileTaskId = new CloudServiceProxy(mMyActivty.getApplicationContext()).reqDownloadFile(appid, fihFile.mID, trimTempOpenningPath(), false);
                    mSetAsType = setType;
                    ScoringMech.finishTask(0,1);
                } catch (RemoteException e) {
                    e.printStackTrace();
                	CommonDlgFragment.dismissDlgFragment();
                }
            }
        }).start();
    }

    // Downloads several files into the temp folder without a dialog. The playlist flag makes
    // resDownloadMultiFiles reply with code 70 instead of 2.
    public void downloadCloudFileForAddToPlaylist(final long size, final long[] list, final Set_Add_to_playlist setType, final String appid){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
					new CloudServiceProxy(mMyActivty.getApplicationContext()).
						reqDownloadMultiFiles(appid, list, trimTempOpenningPath(), true);
					mSet_Add_to_playlist = setType;
                    ScoringMech.finishTask(0,1);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    CommonDlgFragment.dismissDlgFragment();
                }
            }
        }).start();

    }

    // The scanner's callback posts code 42 with the path and the media Uri it assigned.
    private void scanCloudFile2DB(final String filePath){
        MediaScannerConnection.scanFile(this, new String[] { filePath },null,
        new MediaScannerConnection.OnScanCompletedListener() {
        public void onScanCompleted(String path, Uri uri) {
            Message msg = new Message();
            msg.what = 42;
            msg.obj = new FileEntry(path, uri);
            mCommonMsgHandler.sendMessage(msg);
            }
        });
    }
    
    // Collects scanned paths and posts code 71 only when the count reaches the number of inputs;
    // with three paths, the third callback sends the whole list.
    private void scanCloudFile2DB(final String[] filePaths) {
      final ArrayList<String> lists = new ArrayList<String>();
      MediaScannerConnection.scanFile(this, filePaths, null,
          new MediaScannerConnection.OnScanCompletedListener() {
          
      public void onScanCompleted(String path, Uri uri) {
         Message msg = new Message();
         lists.add(path);
         msg.what = 71;
         if (lists.size() == filePaths.length) {
             msg.obj = lists;
             mCommonMsgHandler.sendMessage(msg);
         }
          }
        });
     }

    
    // Applies the set-as choice to a file that is now local. Wallpaper prefers the media Uri,
    // alarm and ringtone use the path, and contact picks a contact for result request 0. The
    // choice is always reset afterwards.
    private void useCloudFile(FileEntry file) {
         String filePath = file.filePath;
         switch (mSetAsType) {
         case Set_wallpaper: {
             Intent intent = new Intent("android.intent.action.ATTACH_DATA");
             if(file.uri != null)
                 intent.setData(file.uri);
             else
                 intent.setData(Uri.fromFile(new File(filePath)));
             intent.setComponent(mChooserComponent);
             intent.putExtra("mimeType", MimeTypeMap.getSingleton().getMimeTypeFromPath(filePath));
             startActivity(intent);
             break;
         }
      
         case Set_alarm: {
             try{
                 Intent alarm_intent = new Intent();
                 alarm_intent.setClass(getApplicationContext(), AlarmClockListActivity.class);
                 alarm_intent.setData(Uri.parse(filePath));
                 startActivity(alarm_intent);
             } catch (NullPointerException e){
                 Toast.makeText(getApplicationContext(), R.string.fih_file_browser_file_cannot_be_used_txt, Toast.LENGTH_SHORT).show();
             }
             break;
         }
         
         case Set_ringtone: {
             try{
                 FileOperator.setRingtone(this, filePath, 100);
             } catch (NullPointerException e){
                 Toast.makeText(this, R.string.fih_file_browser_file_cannot_be_used_txt, Toast.LENGTH_SHORT).show();
             }
             break;
         }
         
         case Set_contact: {
             Intent intent = new Intent("android.intent.action.ATTACH_DATA");
             intent.putExtra("item", filePath);
             intent.setType("audio/*");
             try {
                 startActivityForResult(intent, 0);
             } catch (ActivityNotFoundException ex) {
                 Toast.makeText(this, R.string.share_not_available_txt, Toast.LENGTH_SHORT).show();
             }
         }
             break;
 
         case Set_none:
         default:
             break;
         }
 
         // Reset this.
         mSetAsType = Set_As.Set_none;
     }
 
     // Only the file list and audio tabs take the list; the flag is reset whatever the current tab
     // is.
     private void cloudAudioAddToPlaylist(ArrayList<String> list) {
         switch (mSet_Add_to_playlist) {
         case Set_Add_to_playlist: {
             Fragment fragment = mFragmentMap.get(mViewPager.getCurrentItem());
             if (fragment instanceof FileListFragment)
                 ((FileListFragment) fragment).addToPlayList(list);
             else if (fragment instanceof AudioFragment)
                 ((AudioFragment) fragment).addToPlayList(list);
             break;
         }
 
         case Set_none:
         default:
             break;
         }
 
         // Reset this.
         mSet_Add_to_playlist = Set_Add_to_playlist.Set_none;
     }
   
     /*
     * When open file manager via shortcuts,we need set the option to selected
     * part.
     */
    private void setCurSpinnerSelection() {
        // For a shortcut or search-result launch, the intent's path chooses the source. Downloader
        // launches are left alone. Otherwise a just-added cloud account is selected. A negative
        // selection leaves the current source unchanged.
        List<SpinnerListItem> info = SpinnerList.getSpinnerListItems();
        int selection = -1;
        Intent shortcut_intent = getIntent();
        if (shortcut_intent != null) {
            String action = shortcut_intent.getAction();
            if (!TextUtils.isEmpty(action)
                    && (action
                            .equals("com.melrolia.action.SHORTCUT_VIEW") || action
                            .equals("com.melrolia.action.SHORTCUT_CLOUD_VIEW") || action
                            .equals("com.melrolia.action.SEARCH_RESULT_VIEW"))) {
                if (shortcut_intent.getData() == null || shortcut_intent.getData().getPath() == null)
                    return;
                String fromwhere = shortcut_intent.getStringExtra("FETCH_FOLDER_FROM");
                if (!TextUtils.isEmpty(fromwhere) && fromwhere.equals("com.fih.downloader.client")) {
                    /*From downloader,do nothing*/
                    return;
                } 
                
                if (action.equals("com.melrolia.action.SHORTCUT_VIEW")) {
                    String shortcut_url = shortcut_intent.getData().getPath();
                    // On M and later, a path under "/storage/sdcard1" is rewritten to the real SD
                    // card root, and the intent is updated so later readers see the new path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    		shortcut_url.startsWith("/storage/sdcard1")) {
						String rootPath = Utils.getSdCardRootPath(mMyActivty);
						if (rootPath != null && !rootPath.contains("/storage/sdcard1")) {
							shortcut_url = shortcut_url.replaceFirst(
									"/storage/sdcard1", rootPath);
							if (mMyActivty != null) {
								mMyActivty.getIntent().setData(
										Uri.fromFile(new File(shortcut_url)));
							}
                    	}
                    }
                    // The loop does not stop at the first match, so the last local source whose
                    // root prefixes the path wins.
                    for (SpinnerListItem item : info) {
                        if (item.type == StorageType.TYPE_LOCAL) {
                            if (shortcut_url.startsWith(item.root)) {
                                selection = info.indexOf(item);
                            }
                        }
                    }
                    isCloudShortCutDone = true;
                } else if (action.equals("com.melrolia.action.SHORTCUT_CLOUD_VIEW")) {
                    String shortcut_url = shortcut_intent.getData().getPath();
                    for (SpinnerListItem item : info) {
                        if (item.type == StorageType.TYPE_CLOUD) {
                            // A cloud shortcut stores the account's appid as its path.
                            if (shortcut_url.equals(item.appid)) {
                                selection = info.indexOf(item);
                            }
                        }
                    }
                    
                    // The toast waits until updateAccountList has loaded the accounts, so a
                    // shortcut is not reported invalid before the accounts exist.
                    if(isCloudShortCutSecondIn && selection < 0){
						ToastUtil.showToast(
								this,
								getResources()
										.getString(
												R.string.fih_file_browser_addshortcut_cloud_invalid));
                    }
                }          
            } else if (mLoginCloudAccountID != -1) {
                for (SpinnerListItem item : info) {
                    if (item.type == StorageType.TYPE_CLOUD) {
                        if (mLoginCloudAccountID == item.getCloudAccountInfo().id) {
                            selection = info.indexOf(item);
                            break;
                        }
                    }
                }
            }
            if (selection >= 0) {
                SpinnerList.setCurrentSelection(selection);
                MyLog.e(TAG, "Set Cur selection:" + selection);
                // For a cloud shortcut the file list opens the account's path right away.
                if (!TextUtils.isEmpty(action) && action.equals("com.melrolia.action.SHORTCUT_CLOUD_VIEW")) {
                    Fragment fragment = mFragmentMap.get(mViewPager.getCurrentItem());
                    isCloudShortCutDone = true;
                    if (fragment instanceof FileListFragment) {
                        ((FileListFragment) fragment).initAndOpenCurrentPath(SpinnerList.getCurrentSpinnerItem());
                    }
                }
            }
        }
    }
    
	// Paired with unregLanAccountObserver in onDestroy.
	private void regLanAccountObserver(){
		getContentResolver().registerContentObserver(LanDeviceUtil.User_URI, true, mLanUserObserver);
	}

	private void unregLanAccountObserver(){
		getContentResolver().unregisterContentObserver(mLanUserObserver);
	}

	// Switching to LAN also clears the stored appid.
	private void setOAuthState(OAUTH_STATE state) {
		mOauthState = state;
		if (state == OAUTH_STATE.LAN) {
			mStrReceivedAppID = "";
		}
	}	

    // Switches to tab 0 and passes the paste to that page's fragment, which is cast to
    // FileListFragment.
    public void openPasteDirectory(SpinnerListItem fromspinneritem, Intent data, CopyState state,String appid) {
        if (mViewPager.getCurrentItem() != 0){
            mViewPager.setCurrentItem(0);
        }
        
        Fragment fragment = mFragmentMap.get(0);
        ((FileListFragment) fragment).openPasteDirectory(fromspinneritem, data, state,appid);
    }

    @Override
    public void resLogoutCloud(String appid) {

    }

    // Reports only while the wait dialog is showing or missing. On success it builds
    // "description/available/usage/limit" with the file separator, for example "Drive/100/50/150",
    // and posts 49; on failure it posts 50. For the appid prefix tested below, a path other than
    // the root returns without posting.
    @Override
    public void resQuota(String appid, int iStatus, long usage, long available,
            long limit) {
        if(mFileLoaderPrgDialog == null || mFileLoaderPrgDialog.isShowing()) {
            SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
            Message message = new Message();
            
            if (iStatus == 0) {
                String data = "";
                
                /* Elastos: only report the quota while the current path is the storage root */
                if(appid.startsWith("com.melrolia.filemanager/Elastos"))
                {
                    String strCurPath = FileListFragment.getCurrentPath();
                    if(strCurPath.equals(item.root))
                    {
                        data = item.description + File.separator
                                + available + File.separator + usage
                                + File.separator + limit;                        
                    }
                    else
                    {
                        return;
                    }
                    
                }
                else
                {
                    data = item.description + File.separator
                            + available + File.separator + usage
                            + File.separator + limit;
                }

                message.what = 49;
                message.obj = data;
                mCommonMsgHandler.sendMessage(message);
            } else {
                message.what = 50;
                mCommonMsgHandler.sendMessage(message);
            }
        }
        
    }

    // Successful results are reported only for the appid prefix tested below: the first storage
    // whose name appears in the current path is posted as 49 in the same four-part format. A
    // failed request posts 50.
    @Override
    public void resQuotaMulti(String appid, int status, StorageQuota[] storages) {
        if(mFileLoaderPrgDialog == null || mFileLoaderPrgDialog.isShowing())
        {
            SpinnerList.getCurrentSpinnerItem();
            Message message = new Message();
            if(status == 0)
            {
                if(appid.startsWith("com.melrolia.filemanager/Elastos"))
                {
                    String strCurPath = FileListFragment.getCurrentPath();
                    for (StorageQuota itemmulti : storages){
                        String diskname = itemmulti.storageName;
                        if(strCurPath != null && strCurPath.contains(diskname))
                        {
                            String data = itemmulti.storageName + File.separator
                                    + itemmulti.freeSize + File.separator +  itemmulti.usedSize 
                                    + File.separator + itemmulti.totalSize;
                            message.what = 49;
                            message.obj = data;
                            mCommonMsgHandler.sendMessage(message);
                            break;
                        }
                    }
                }
            }
            else
            {
                message.what = 50;
                mCommonMsgHandler.sendMessage(message);
            }
        }
    }

    // Closes the wait dialog and passes the listing result to the current fragment when it belongs
    // to the shown source.
    @Override
    public void resListFile(String appid, int iStatus, long fileId) {
        Log.d("gengqiang", "callback->resListFile in FileManager.java iStatus= "+iStatus+" fileId= "+fileId);
        if(isNeedHandlerResponese(appid)) {
            dismissLoaderWaitDlg();
            dispatchResponse2Fragment(CloudAgentResponseType.NEW_RES_TYPE_LISTFILES, iStatus);
        }
    }

    // Successful thumbnails go to the decode thread; failures are dropped.
    @Override
    public void resThumbnail(String appid, int iStatus, long fileId,
            String thumbnailPath) {
        
        if(((FileManagerApp) getApplicationContext()).DEBUG)
            Log.d("florence","resThumbnail appid="+appid+" iStatus="+iStatus+" fileId="+fileId+" thumbnailPath="+thumbnailPath);
        if(iStatus == 0){
            Message msg = new Message();
            CloudThumbObj obj = new CloudThumbObj();            
            obj.filePath = thumbnailPath;
            obj.appid = appid;
            obj.fileid = fileId;
            msg.obj = obj;
            msg.what = 15;
            mCloudDecodeHandler.sendMessage(msg);
        }
    }

    // When the result belongs to the shown source, it opens the file with ACTION_VIEW. An http
    // result is viewed by URL with the LANDEVICE extra, anything else as a file Uri. An empty or
    // octet-stream type is guessed from the name. Apks are refused when isHDC is set. A start
    // failure posts 14, and a failed open posts 7 unless the status is 502.
    @Override
    public void resOpenFile(String appid, int iStatus, String strFileName,long fileId,String mimeType,boolean isHttpUrl,String taskId) {
    	if(DEBUG)
    	    Log.d("florence","resOpenFile iStatus ="+iStatus+" strFileName="+strFileName+" isHttpUrl="+isHttpUrl+" mimeType="+mimeType);
        if(isNeedHandlerResponese(appid)) {
            CommonDlgFragment.dismissDlgFragment();
            if(iStatus == 0) {
                mCommonMsgHandler.sendEmptyMessage(6);
             
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                String fileName = strFileName;
                Uri uri;
                if(isHttpUrl)
                {                   
                    uri = Uri.parse(strFileName);
                    intent.putExtra("LANDEVICE", true);                    
                }
                else
                {
                    File f = new File(strFileName);
                    uri = Uri.fromFile(f);
                }
                if(TextUtils.isEmpty(mimeType) || mimeType.equals("application/octet-stream"))
                    mimeType = MimeTypeMap.getSingleton()
                            .getMimeTypeFromPath(fileName);

				if (FileManagerApp.getApp().isHDC() && !TextUtils.isEmpty(mimeType)
						&& mimeType.equals("application/vnd.android.package-archive")) {
					mCommonMsgHandler.sendEmptyMessage(14);
				}else{
					// FILEMANAGER_TO_ZIP_FLAG tells the viewer whether the file came from a cloud
					// source.
					intent.putExtra("FILEMANAGER_TO_ZIP_FLAG", SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_CLOUD);
	                intent.setDataAndType(uri, mimeType);
	                try{
	                    startActivity(intent);
	                }catch(Exception e){
	                    MyLog.custException(TAG, "", e);
	                    mCommonMsgHandler.sendEmptyMessage(14);
	                }
				}                
            } else {
				if (iStatus != 502) {
					mCommonMsgHandler.sendEmptyMessage(7);
				}
            }
        }
    }

    // Scales the percentage to the dialog maximum, for example 25% of 4000 is 1000. If
    // CommonDlgFragment cannot be loaded or initialised, the open is cancelled on a worker thread.
    @Override
    public void resOpenFileProgress(final String appid, int iStatus, int progress,
            long fileId,final String taskId) {
    	if(((FileManagerApp) getApplicationContext()).DEBUG)
    	    Log.d("florence","resOpenFileProgress "+progress);
        long newprg = 0;
        try{
            long max = CommonDlgFragment.getMaxValue();
            newprg =(progress * max)/100;
            CommonDlgFragment.setProgress(newprg);
        }catch(ExceptionInInitializerError e){
            new Thread(){
                @Override
                public void run(){
                    try {
                        new CloudServiceProxy(mMyActivty.getApplicationContext())
                                .reqCancelOpenFile(appid, taskId);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }.start(); 
        }catch(NoClassDefFoundError e){
            new Thread(){
                @Override
                public void run(){
                    try {
                        new CloudServiceProxy(mMyActivty.getApplicationContext())
                                .reqCancelOpenFile(appid, taskId);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }.start(); 
        }
        
    }    

    @Override
    public void resCancelOpenFile(String appid, int iStatus,String taskId) {
    
    }
    
    // For the shown source, closes the current fragment's wait dialog and stops at the first
    // non-zero status with code 46. Otherwise it posts 2, or 70 with the target paths when the
    // playlist flag is set.
    @Override
    public void resDownloadMultiFiles(String appid, int[] iStatus,long[] sourceFileIdList, 
            String[] targetFolderPath,String taskId) {
        if(isNeedHandlerResponese(appid)){
            Fragment fragment = mFragmentMap.get(mViewPager.getCurrentItem());
            if(fragment != null) {
                if(fragment instanceof FileListFragment) {
                    ((FileListFragment)fragment).dismissLoaderProgressDialog();
                }else if(fragment instanceof AudioFragment) {
                    ((AudioFragment)fragment).dissmissWaitDialog();
                }
            }
            for(int i = 0;i < iStatus.length;i++) {
                if(iStatus[i] != 0) {
                    mCommonMsgHandler.sendEmptyMessage(46);
                    return;
                }
            }
            
            if(mSet_Add_to_playlist != Set_Add_to_playlist.Set_Add_to_playlist) {
                mCommonMsgHandler.sendEmptyMessage(2);
            } else {
                Message m = new Message();
                m.what = 70;
                m.obj = targetFolderPath;
                mCommonMsgHandler.sendMessage(m);
            }
        }
    }


    // Not filtered by appid. One failed status is enough: statuses [0, 0, 3] post 47, while all
    // zeros post 1 and re-list the folder.
    @Override
    public void resUploadMultiFiles(String appid, int[] iStatus,String[] sourcePathList,long[] targetFolderId, String taskId) {
        boolean bResult = true;
        for(int i = 0;i < iStatus.length;i++) {        
            if(iStatus[i] != 0) {
            Log.d("florence","multi upload fail"+sourcePathList[i]+" satus="+iStatus[i]);
                bResult = false;
                break;
            }
        }
        
        if(bResult){
            mCommonMsgHandler.sendEmptyMessage(1);
        }else{
            mCommonMsgHandler.sendEmptyMessage(47);
        }
    }


    // Ignored unless it belongs to the shown source and has a path. A set-as download posts 40 or
    // 41, a playlist download posts 70 or 41, and an ordinary download posts 2 on success and
    // always informs the fragment.
    @Override
    public void resDownloadFileComplete(String appid, int iStatus, long fileId, 
            String fullfilepath,String taskId) {
        if(isNeedHandlerResponese(appid)) {
            if(!TextUtils.isEmpty(fullfilepath)) {
                Fragment fragment = mFragmentMap.get(mViewPager.getCurrentItem());
                if(fragment != null) {
                    if(fragment instanceof FileListFragment) {
                        ((FileListFragment)fragment).dismissLoaderProgressDialog();
                    } else if(fragment instanceof AudioFragment) {
                        ((AudioFragment)fragment).dissmissWaitDialog();
                    }
                }
                if (mSetAsType != Set_As.Set_none) {
                    if (iStatus == 0) {
                        Message msg = new Message();
                        msg.obj = fullfilepath;
                        msg.what = 40;
                        mCommonMsgHandler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 41;
                        mCommonMsgHandler.sendMessage(msg);
                    }
                } else if (mSet_Add_to_playlist != Set_Add_to_playlist.Set_none) {
                    if (iStatus == 0) {
                        Message msg = new Message();
                        msg.what = 70;
                        String[] array = new String[1];
                        array[0] = fullfilepath;
                        msg.obj = array;
                        mCommonMsgHandler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 41;
                        mCommonMsgHandler.sendMessage(msg);
                    }
                } else {
                    if(iStatus == 0) {
                        Message msg = new Message();
                        msg.obj = fullfilepath;
                        msg.what = 2;
                        mCommonMsgHandler.sendMessage(msg);
                    }
                    dispatchResponse2Fragment(CloudAgentResponseType.RES_TYPE_DOWNLOADED, iStatus);
                }
            }
        }

    }

    // Only downloads into the temp folder, meaning open or set-as, move the dialog. The first such
    // target folder is kept in mOpeningTmpPath.
    @Override
    public void resDownloadFileProgress(String appid, int progress,long sourceFileIdList, 
            String targetFolderPath,String taskId) {
        if(isNeedHandlerResponese(appid)) {
            if(null != targetFolderPath && targetFolderPath.startsWith(trimTempOpenningPath())) {
                if(mOpeningTmpPath.isEmpty()) {
                    mOpeningTmpPath = targetFolderPath;
                }
                Message msg = new Message();
               msg.what = 5;
               msg.arg1 = progress;
               mCommonMsgHandler.sendMessage(msg);
           }
        }
    }

    // Not filtered by appid: success re-lists the current cloud folder and failure shows the
    // generic error.
    @Override
    public void resUploadFileComplete(String appid, int iStatus,String sourceFilePath, long targetFolderId, String taskId,long newId) {
    	Log.d("florence", "resUploadFileComplete iStatus="+iStatus);
        if(iStatus == 0) {
            mCommonMsgHandler.sendEmptyMessage(1);
        } else {
            mCommonMsgHandler.sendEmptyMessage(47);
        }
    }


    @Override
    public void resUploadFileProgress(String appid, int progress,String sourceFileIdList, long targetFolderId,String taskId) {
    }

	// Status 504 shows the already-exists toast and other failures the create-folder error; the
	// fragment is informed in every case for the shown source.
	@Override
	public void resCreateFolder(String appid, int iStatus, long parentFolderId,
			String newFolderName, long newFolderId) {
	    Log.w("FmDebug","FileManager->resCreateFolder");
	    if (isNeedHandlerResponese(appid) == true) {
	        if (iStatus != 0){
            	if(iStatus == 504)
            	{
            		Log.d("FmTrace","--resCreateFolder()--if--504");
                	mCommonMsgHandler.sendEmptyMessage(48);
            	}else{
            		Log.d("FmTrace","--resCreateFolder()--else--");
            		mCommonMsgHandler.sendEmptyMessage(9);
            	}
            }
                
	        dispatchResponse2Fragment(CloudAgentResponseType.NEW_RES_TYPE_CREATEFOLDER, iStatus);            	        
        }
	}
	
	// After the toast, the status also goes to the search screen's broadcast and to the current
	// fragment.
	@Override
	public void resDeleteFile(String appid, int iStatus, long[] fileIdList) {
	    if (isNeedHandlerResponese(appid) == true) {
	        if ( iStatus == 0 ) {
	            mCommonMsgHandler.sendEmptyMessage(3);
	        }
	        else {
	            mCommonMsgHandler.sendEmptyMessage(4);
	        }
	        
	        //Send iStatus Response to SearchFile BroadCast
	        sendiStatusResToSearchBroadCast(iStatus);
	      
	        dispatchResponse2Fragment(CloudAgentResponseType.RES_TYPE_DELETE, iStatus);
        }
	}

	// Sent as a global broadcast, not through LocalBroadcastManager.
	private void sendiStatusResToSearchBroadCast(int iStatus) {
		Intent searchIntent = new Intent();
        searchIntent.setAction("CloudAgent_Response_To_SearchActivity");
        searchIntent.putExtra("status", iStatus);
        sendBroadcast(searchIntent);
	}
	
	// On success, if favorite or recent is shown, the matching database row is renamed as well,
	// using the cloud item's stored path. Status 504 shows already-exists and other failures the
	// generic error.
	@Override
	public void resRenameFile(String appid, int iStatus, long fileId, String newFileName) {
	    if (isNeedHandlerResponese(appid) == true) {
	        if (iStatus == 0) {
		    	dispatchResponse2Fragment(CloudAgentResponseType.RES_TYPE_RENAME, iStatus);
		         	
		        if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_FAVORITE) {		 
		        	SpinnerListItem item = Utils.getCloudItem(appid);
		        	
		        	FavoriteItem favoriteItem = Utils.getCloudInfo(mMyActivty, item, fileId);
		        	
		     		long FavoriteID = FavoriteDBUtil.MyFavorite.getFavoriteColumnID(mMyActivty, fileId);
		     		
		     		String cloudPath = favoriteItem.mFID;
		     		
		     		FavoriteDBUtil.MyFavorite.renameFavoriteInfo(mMyActivty, FavoriteID, cloudPath, FileUtils.getNameFromFilepath(cloudPath));	
		      	}
		        else if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_RECENT) {			        	
		        	SpinnerListItem item = Utils.getCloudItem(appid);
		    	    
		        	RecentItem recentItem = Utils.getRecentCloudInfo(mMyActivty, item, fileId);
		        	
		     		long recentID = RecentDBUtil.Recent.getRecentColumnID(mMyActivty, fileId);
		     		
		     		String cloudPath = recentItem.mID;
		     		
		     		RecentDBUtil.Recent.renameRecentInfo(mMyActivty, recentID, cloudPath, FileUtils.getNameFromFilepath(cloudPath));	
		        }	                  
	        } else if(iStatus == 504){
	        	mCommonMsgHandler.sendEmptyMessage(48);
	        }else{
	        	mCommonMsgHandler.sendEmptyMessage(4);
	        }
        }
	}

	@Override
	public void resCopyFile(String appid, int iStatus, long[] fileIdList,
			long targetFolderId) {
	}

	// Passed to the fragment whatever the appid.
	@Override
	public void resMoveFile(String appid, int iStatus, long[] fileIdList,
			long targetFolderId) {
		dispatchResponse2Fragment(CloudAgentResponseType.RES_TYPE_MOVEFILE, iStatus);	
	}

	// Every selection passes through here. obj starts as false and is replaced by the agent's
	// isSupport answer for cloud items. Non-cloud items and RemoteException still post code 65, so
	// the drawer always closes and the selection is always broadcast.
	private void getCloudReadOnlyThread(final SpinnerListItem item){
		new Thread(){
			public void run(){
				try{
					Bundle bundle = new Bundle();
					Message m = new Message();
					m.what = 65;
					m.obj = false;
					if(item.getCloudAccountInfo() != null){
						bundle.putString("cloudType", item.getCloudAccountInfo().cloudType);
					    bundle.putInt("supportFlag", 1);
					    
				  	    Bundle ret = new CloudServiceProxy(mMyActivty.getApplicationContext()).doCommand(-1, 101, bundle); 	
				  	    if(ret != null)
				  	    	m.obj = ret.getBoolean("isSupport");			  	    				  	    				
					}
					mCommonMsgHandler.sendMessage(m);
				}catch(RemoteException e){
					e.printStackTrace();
					mCommonMsgHandler.obtainMessage(MSG_CLOUDAGENT_DISK_UI, false).sendToTarget();
				}
			}
		}.start();
	}
   
    // Cloud sources start a listing before the broadcast; other sources are only broadcast.
    private void refreshDataAndSendBroadCast(SpinnerListItem item){
    	switch(item.type){
    	case TYPE_CLOUD:
    	{      
    		if (((FileManagerApp)getApplicationContext()).DEBUG) Log.i("FmDebug","onItemSelected-> case: TYPE_CLOUD");
            
    		final boolean isAlertCloudItem = IsAlertNetworkUsage2(item.cloudAccountInfo, SpinnerList.getCurrentSelection());
            if(isAlertCloudItem)
            {
	            switch2Cloud2(item.cloudAccountInfo, SpinnerList.getCurrentSelection());
            }
    	}
    		break;
    	default:
    		sendStorageChangedBroadCast(SpinnerList.getCurrentSelection());
    		break;	    		
    	}	
    }

	// Posts 68 to restore the normal title when nothing is checked and select-all is off;
	// otherwise it posts 67 with the count. For example 0 checked with select-all on still shows
	// the selection bar.
	@Override
	public void onItemSelectedChange(int checkCount, int fileCount, boolean isSelectAll) {
		
		if (mIsSelectAll != isSelectAll)
		    mIsSelectAll = isSelectAll;
		Message msg = new Message();
		msg.arg1 = checkCount;
		msg.arg2 = fileCount;
		if (checkCount == 0 && !mIsSelectAll) {
			
			msg.what = 68;
		} else {
			
			msg.what = 67;
		}
		mCommonMsgHandler.sendMessage(msg);
        invalidateOptionsMenu();
	}

	// Maps a tab index to its statistics identifiers; any index outside 0 to 5 gets the all-files
	// values.
	private PageIndex pageStatistics(int pageIndex) {
		String curpageID = "file_list_all_view";
		short fihcurpageid = 131;
		switch (pageIndex) {
		case 0:
			curpageID = "file_list_all_view";
			fihcurpageid = 131;
			break;
		case 1:
			curpageID = "file_list_photo_view";
			fihcurpageid = 132;
			break;
		case 2:
			curpageID = "file_list_video_view";
			fihcurpageid = 135;
			break;
		case 3:
			curpageID = "file_list_audio_view";
			fihcurpageid = 136;
			break;
		case 4:
			curpageID = "file_list_doc_view";
			fihcurpageid = 1312;
			break;
		case 5:
			curpageID = "file_list_apk_view";
			fihcurpageid = 137;
			break;
		}
		PageIndex index = new PageIndex(curpageID, fihcurpageid);
		return index;
	}
	
	private void onTabSelectChange(ActionBar actionbar, int position) {
		boolean isNewAPI = CDAUtils.getAndroidSDKVerdion() >= 21 ? true : false;
		
        if (isNewAPI){
	    	int tabColorHighLight = getResources().getColor(R.color.ab_tab_text_color);
	    	int tabColorNormal = getResources().getColor(R.color.actionbar_tab_title_normal);
	    	for (int i = 0 ; i < actionbar.getTabCount(); i++) 
	    	{
	    		ActionBar.Tab tab = actionbar.getTabAt(i);
	    		SpannableStringBuilder result;
	    		String title = tab.getText().toString();
	    		if (i == position) {
	    			result = new StrFormatUtils(title, 0, title.length(), tabColorHighLight).strFormatStyle().getResult();
	    		} else {
	    			result = new StrFormatUtils(title, 0, title.length(), tabColorNormal).strFormatStyle().getResult();
	    		}
	    		tab.setText(result);
	        }         
        }	
		
	}

    
	// Wires the drawer, the top bar and the tab indicator. The footer is added before setAdapter,
	// which is why the adapter is wrapped and getDragAdapter must unwrap it. TAB is loaded before
	// the indicator binds to the pager, since page titles come from it.
	private void initDragLayout() {
	   
		//head textview
		topbar_title_layout = (LinearLayout) findViewById(R.id.topbar_title_layout);
		
        //DragListView
		mDragListView = (ListView) findViewById(R.id.lv);
		mFooterView=View.inflate(this, R.layout.listview_footer, null);
		mDragListView.addFooterView(mFooterView, null, false);
		mTopbarLeftImage = (ImageView) findViewById(R.id.topbar_left_button);
		mTopbarLeftImage.setOnClickListener(this);
		mDragLayout = (DragLayout) findViewById(R.id.dl);
		mMainContent = (MainContentLayout) findViewById(R.id.mainContent);
		mMainContent.setDragLayout(mDragLayout);
		mDragListViewAdapter = new SelectDragListViewAdapter((SpinnerList.getSpinnerListItems()),
		                    this);
		mDragListView.setAdapter(mDragListViewAdapter);
		mTopbar_type_textview = (TextView) findViewById(R.id.topbar_type_textview);
		mTopbar_name_textview = (TextView) findViewById(R.id.topbar_name_textview);
		//init the topbar,dragging position
		getDragAdapter();
		mTopbar_type_textview.setVisibility(View.VISIBLE);
		mTopbar_name_textview.setVisibility(View.GONE);
		mTopbar_type_textview.setText(getResources().getString(R.string.drag_type_my_phone));
		left_linearlayout = (LinearLayout) findViewById(R.id.left_linearlayout);
		shadow = (ImageView) findViewById(R.id.shadow);
		mDragListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {		
				if ((((FileManagerApp) getApplicationContext()).DEBUG))
					Log.d("FmDebug","mVolumeListener: onItemSelected "
						+ position);
				// A drawer click records the previous source, switches SpinnerList, refreshes the
				// tab menu and title, and then queries read-only status, which ends in the
				// selection broadcast.
				mDragListViewAdapter.setCurrentPosition(position);
				// selected data changed, then make sure the drop down always show the correct view
				
			    m_iPrePos = SpinnerList.getCurrentSelection();
		        SpinnerList.setCurrentSelection(position);
                
			    refreshCurrentTabMenu();

                SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
             
	            //update the  spinner title and status
	            initTopbarTitle(item);
	        
	            // query whether the selected cloud is read-only
	            getCloudReadOnlyThread(item);  
			}
			
		});
		// The drag fraction drives transparency, for example 0.5 gives a half-visible shadow and
		// list and a 0.75 alpha left button; closing hides both.
		mDragLayout.setDragListener(new DragLayout.DragListener() {
			@Override
			public void onOpen() {
				shadow.setVisibility(View.VISIBLE);
				ViewHelper.setAlpha(shadow, 1f);
				ViewHelper.setAlpha(mDragListView, 1f);
			}

			@Override
			public void onClose() {
				shadow.setVisibility(View.GONE);
				ViewHelper.setAlpha(shadow, 0f);
				mDragListView.setVisibility(View.GONE);
				ViewHelper.setAlpha(mDragListView, 0f);
			}

			@Override
			public void onDrag(float percent) {
				shadow.setVisibility(View.VISIBLE);
				ViewHelper.setAlpha(shadow, percent);
				mDragListView.setVisibility(View.VISIBLE);
				ViewHelper.setAlpha(mDragListView, percent);
				ViewHelper.setAlpha(mTopbarLeftImage, 1-(percent/2));
			}
		});		
		
		TAB = getResources().getStringArray(R.array.filemanager_action_bar_title);
		
		
		mIndicator = (TabPageIndicator) findViewById(R.id.tab_indicator);  
        mIndicator.setViewPager(mViewPager);
        mIndicator.setVisibility(View.VISIBLE);
        mIndicator.setOnPageChangeListener(mPageChangeListener);
        
        mMenu_more_imageview = (ImageView) findViewById(R.id.menu_more_imageview);
        mMenu_copy_file = (ImageView) findViewById(R.id.menu_copy_file);
        mMenu_delete_file = (ImageView) findViewById(R.id.menu_delete_file);
        mMenu_cloud_account = (ImageView) findViewById(R.id.menu_cloud_account);
        mMenu_viewmode_switch = (ImageView) findViewById(R.id.menu_viewmode_switch);
        mMenu_back_for_search = (ImageView) findViewById(R.id.menu_back_for_search);
        mMenu_download_file = (ImageView) findViewById(R.id.menu_download_file);
        
        topbar_back_button = (ImageView) findViewById(R.id.topbar_back_button);
        
        select_text_layout = (LinearLayout) findViewById(R.id.select_text_layout);
        mSelectionText = (TextView) findViewById(R.id.select_text);
        
        topbar_back_button.setOnClickListener(this);
        mMenu_more_imageview.setOnClickListener(this);
        mMenu_copy_file.setOnClickListener(this);
        mMenu_delete_file.setOnClickListener(this);
        mMenu_cloud_account.setOnClickListener(this);
        mMenu_viewmode_switch.setOnClickListener(this);
        mMenu_back_for_search.setOnClickListener(this);
        mMenu_download_file.setOnClickListener(this);
        
        //popup to create options menu
        popup = new android.widget.PopupMenu(this, mMenu_more_imageview);
        // Dismisses the popup and passes the chosen item to the current tab's fragment.
        popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Fragment fragment = mFragmentMap.get(mViewPager.getCurrentItem());
				popup.dismiss();
    			if (fragment instanceof FileListFragment) { //Local tab
    				((FileListFragment)fragment).myOptionsItemSelected(item);
				} else if (fragment instanceof PhotoFragment) { 
					((PhotoFragment)fragment).myOptionsItemSelected(item);
				} else if (fragment instanceof VideoFragment) { 
					((VideoFragment)fragment).myOptionsItemSelected(item);
				} else if (fragment instanceof AudioFragment) { 
					((AudioFragment)fragment).myOptionsItemSelected(item);
				} else if (fragment instanceof ApkFragment) { 
					((ApkFragment)fragment).myOptionsItemSelected(item);
				} else if (fragment instanceof DocumentFragment) { 
					((DocumentFragment)fragment).myOptionsItemSelected(item);
				}					
				return true;
			}
		});
        
        addToastTipforMenu();
        
        FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
        // Without a network, shows the no-network dialog. Otherwise it reads the agent status
        // again: 1 opens the agent's account list, 2 offers to install it, 3 opens its detail page
        // through CloudHelper.detail.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!com.melrolia.netstorage.Utils.isHaveNetworkConnected(mMyActivty)) {
            		showNoNetworkConnectionDlg();
            	} else {
            		dismissLoaderWaitDlg();
            		
            		mCloudAgentStatus = CloudHelper.isCloudAgentOnline(FileManagerMain.this, "com.melrolia.cloudagent2");
            		switch (mCloudAgentStatus)
            		{
            		    case 1:
            		        startActivity(new Intent("com.melrolia.cloudagent2.CLOUD_LIST"));
            		        break;
            		    case 2:
            		        showInstallAlertDlg();
            		        break;
            		    case 3:
            		        CloudHelper.detail(FileManagerMain.this, "com.melrolia.cloudagent2");
            		        break;
            		    default:
            		        break;
            		}
            	}
            }
        });
	}

	public void setViewmodeMenuResource(int resId)
	{
		mMenu_viewmode_switch.setImageResource(resId);
	}
	
    // Replaces the source title with the selection count in a 20-unit text size.
    public void updateSelectionText(int checksize) {
		if ((topbar_title_layout.getVisibility()) != View.GONE) {
			topbar_title_layout.setVisibility(View.GONE);
		}

		if ((select_text_layout.getVisibility()) != View.VISIBLE) {
			select_text_layout.setVisibility(View.VISIBLE);
		}

    	mSelectionText.setText(getString(R.string.fih_file_browser_selectmode_count, checksize));
        mSelectionText.setTextSize(20);
	}
    // Uses the singular format when count is 1 and the plural one otherwise, filled with the count
    // and keyword.
    public void formatSearchTitle(int count,String keyword) {
		if ((topbar_title_layout.getVisibility()) != View.GONE) {
			topbar_title_layout.setVisibility(View.GONE);
		}

		if ((select_text_layout.getVisibility()) != View.VISIBLE) {
			select_text_layout.setVisibility(View.VISIBLE);
		}

	    String formatString;
      if (count == 1) {
          formatString = getString(R.string.search_result_text_format);
      } else {
          formatString = getString(R.string.search_results_text_format);
      }
      String title = String.format(formatString, count, keyword);
      if (mSelectionText != null) {
    	  mSelectionText.setText(title);
      }
    	mSelectionText.setTextSize(20);
   }
	// Switches the top bar back from search or selection text to the source title.
	public void initSearchTitle()
	{
		if ((topbar_title_layout.getVisibility()) != View.VISIBLE) {
			topbar_title_layout.setVisibility(View.VISIBLE);
		}
		if ((select_text_layout.getVisibility()) != View.GONE) {
			select_text_layout.setVisibility(View.GONE);
		}
	}
	// Removable local volumes show their description, internal storage a fixed "my phone" label,
	// cloud accounts the cloud name, and favorite and recent their labels. The cloud-agent entry
	// leaves the title as it was.
	public void initTopbarTitle(SpinnerListItem item) {
		if (item.type == StorageType.TYPE_LOCAL) {
			if (item.isRemovable) {
				mTopbar_name_textview.setVisibility(View.GONE);
				mTopbar_type_textview.setVisibility(View.VISIBLE);
				mTopbar_type_textview.setText(item.description);
			} else {
				mTopbar_name_textview.setVisibility(View.GONE);
				mTopbar_type_textview.setVisibility(View.VISIBLE);
				mTopbar_type_textview.setText(getResources().getString(R.string.drag_type_my_phone));
			}
		} else if (item.type == StorageType.TYPE_CLOUD) {
			mTopbar_type_textview.setVisibility(View.VISIBLE);
			mTopbar_type_textview.setText(item.cloudAccountInfo.cloudNodeInfo.cloudName);
			mTopbar_name_textview.setVisibility(View.GONE);
		}else if(item.type == StorageType.TYPE_FAVORITE){
			mTopbar_name_textview.setVisibility(View.GONE);
			mTopbar_type_textview.setVisibility(View.VISIBLE);
			mTopbar_type_textview.setText(R.string.drag_type_my_favorite);
		}else if(item.type == StorageType.TYPE_RECENT){
			mTopbar_name_textview.setVisibility(View.GONE);
			mTopbar_type_textview.setVisibility(View.VISIBLE);
			mTopbar_type_textview.setText(R.string.drag_type_recent);
		}
	}

    // Uses FragmentStatePagerAdapter, so getItem builds a new fragment from the stored class and
    // arguments each time the pager asks for a page.
    static class ViewPagerAdapter extends FragmentStatePagerAdapter {
        final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

        final Context mContext;

        public ViewPagerAdapter(Activity activity) {
            super(activity.getFragmentManager());
            mContext = activity.getApplicationContext();
        }

        public void addTabs(List<TabInfo> tabs) {
            if (tabs == null) { throw new NullPointerException("TabInfo"); }

            for (TabInfo tab : tabs) {
                TabInfo info = new TabInfo(tab.clss, tab.args);
                mTabs.add(info);
            }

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

        @Override
        public CharSequence getPageTitle(int position) {
            // The index wraps over TAB, so a title array shorter than the tab list repeats from
            // the start.
            return TAB[position % TAB.length];
        }
    }
	
    // A click opens PrivacyPageActivity whatever URL the span holds.
    public class URLSpanNoUnderline extends ClickableSpan {
        public String mURL;
        public URLSpanNoUnderline(String url){
            mURL = url;
        }
        public String getURL(){
            return mURL;
        }
        @Override
        public void onClick(View widget){
            Intent intent = new Intent(FileManagerMain.this, PrivacyPageActivity.class);
            startActivity(intent);
        }
    }

    // Dispatches top-bar buttons to the current tab's fragment. Back cancels with doCancel on the
    // file list and doCancel2 elsewhere, search-back skips the file list, and more fills the popup
    // before showing it.
    @Override
	public void onClick(View v) {
    	Fragment fragment = mFragmentMap.get(mViewPager.getCurrentItem());
		switch (v.getId()) {
		case R.id.topbar_left_button:
			mDragLayout.open();
			break;
		case R.id.topbar_back_button:
			if (fragment instanceof FileListFragment) {
				((FileListFragment) fragment).doCancel();
			
			} else if (fragment instanceof PhotoFragment) {
				((PhotoFragment) fragment).doCancel2();
			} else if (fragment instanceof VideoFragment) {
				((VideoFragment) fragment).doCancel2();
			} else if (fragment instanceof AudioFragment) {
				((AudioFragment) fragment).doCancel2();
			} else if (fragment instanceof ApkFragment) {
				((ApkFragment) fragment).doCancel2();
			} else if (fragment instanceof DocumentFragment) {
				((DocumentFragment) fragment).doCancel2();
			}
			break;
		case R.id.menu_copy_file:
			if (fragment instanceof FileListFragment) {
				((FileListFragment) fragment).copyFile();
			} else if (fragment instanceof PhotoFragment) {
				((PhotoFragment) fragment).copyFile();
			} else if (fragment instanceof VideoFragment) {
				((VideoFragment) fragment).copyFile();
			} else if (fragment instanceof AudioFragment) {
				((AudioFragment) fragment).copyFile();
			} else if (fragment instanceof ApkFragment) {
				((ApkFragment) fragment).copyFile();
			} else if (fragment instanceof DocumentFragment) {
				((DocumentFragment) fragment).copyFile();
			}
			break;
		case R.id.menu_download_file:
			if (fragment instanceof FileListFragment) {
				((FileListFragment) fragment).downloadFile();
			} else if (fragment instanceof PhotoFragment) {
				((PhotoFragment) fragment).downloadFile();
			} else if (fragment instanceof VideoFragment) {
				((VideoFragment) fragment).downloadFile();
			} else if (fragment instanceof AudioFragment) {
				((AudioFragment) fragment).downloadFile();
			} else if (fragment instanceof ApkFragment) {
				((ApkFragment) fragment).downloadFile();
			} else if (fragment instanceof DocumentFragment) {
				((DocumentFragment) fragment).downloadFile();
			}
			break;
		case R.id.menu_delete_file:
			if (fragment instanceof FileListFragment) {
				((FileListFragment) fragment).deleteFile();
			} else if (fragment instanceof PhotoFragment) {
				((PhotoFragment) fragment).deleteFile();
			} else if (fragment instanceof VideoFragment) {
				((VideoFragment) fragment).deleteFile();
			} else if (fragment instanceof AudioFragment) {
				((AudioFragment) fragment).deleteFile();
			} else if (fragment instanceof ApkFragment) {
				((ApkFragment) fragment).deleteFile();
			} else if (fragment instanceof DocumentFragment) {
				((DocumentFragment) fragment).deleteFile();
			}
			break;
		case R.id.menu_cloud_account:
			if (fragment instanceof FileListFragment) {
				((FileListFragment) fragment).cloudAccountMenuOnClick();
			} else if (fragment instanceof PhotoFragment) {
				((PhotoFragment) fragment).cloudAccountMenuOnClick();
			} else if (fragment instanceof VideoFragment) {
				((VideoFragment) fragment).cloudAccountMenuOnClick();
			} else if (fragment instanceof AudioFragment) {
				((AudioFragment) fragment).cloudAccountMenuOnClick();
			} else if (fragment instanceof ApkFragment) {
				((ApkFragment) fragment).cloudAccountMenuOnClick();
			} else if (fragment instanceof DocumentFragment) {
				((DocumentFragment) fragment).cloudAccountMenuOnClick();
			}
			break;
		case R.id.menu_viewmode_switch:
			if (fragment instanceof FileListFragment) {
				((FileListFragment) fragment).switchViewModeForMenu(mMenu_viewmode_switch);
			} else if (fragment instanceof PhotoFragment) {
				((PhotoFragment) fragment).switchViewModeForMenu(mMenu_viewmode_switch);
			} else if (fragment instanceof VideoFragment) {
				((VideoFragment) fragment).switchViewModeForMenu(mMenu_viewmode_switch);
			} else if (fragment instanceof AudioFragment) {
				((AudioFragment) fragment).switchViewModeForMenu(mMenu_viewmode_switch);
			} else if (fragment instanceof ApkFragment) {
				((ApkFragment) fragment).switchViewModeForMenu(mMenu_viewmode_switch);
			} else if (fragment instanceof DocumentFragment) {
				((DocumentFragment) fragment).switchViewModeForMenu(mMenu_viewmode_switch);
			}
			break;
        case R.id.menu_back_for_search:
            if (fragment instanceof PhotoFragment) {
                ((PhotoFragment) fragment).searchBack();
            } else if (fragment instanceof VideoFragment) {
                ((VideoFragment) fragment).searchBack();
            } else if (fragment instanceof AudioFragment) {
                ((AudioFragment) fragment).searchBack();
            } else if (fragment instanceof ApkFragment) {
                ((ApkFragment) fragment).searchBack();
            } else if (fragment instanceof DocumentFragment) {
                ((DocumentFragment) fragment).searchBack();
            }
            break;
		case R.id.menu_more_imageview:
            if (fragment instanceof FileListFragment) {
                ((FileListFragment) fragment).initPopupMenu(popup, null);
        		
            } else if (fragment instanceof PhotoFragment) {
                ((PhotoFragment) fragment).initPopupMenu(popup);
            } else if (fragment instanceof VideoFragment) {
                ((VideoFragment) fragment).initPopupMenu(popup);
            } else if (fragment instanceof AudioFragment) {
                ((AudioFragment) fragment).initPopupMenu(popup);
            } else if (fragment instanceof ApkFragment) {
                ((ApkFragment) fragment).initPopupMenu(popup);
            } else if (fragment instanceof DocumentFragment) {
                ((DocumentFragment) fragment).initPopupMenu(popup);
            }
	        popup.show();
			break;
		default:
			break;
		}
	}

	// Long presses show a toast naming each button's action.
	private void addToastTipforMenu(){
        mMenu_copy_file.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
        		ToastUtil.showToast(mMyActivty, R.string.fih_file_browser_copy_menu_txt);
                return true;
            }
        });
        mMenu_delete_file.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
        		ToastUtil.showToast(mMyActivty, R.string.fih_file_browser_delete_menu_txt);
                return true;
            }
        });
        mMenu_cloud_account.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
        		ToastUtil.showToast(mMyActivty, R.string.cloud_account_manager);
                return true;
            }
        });
        mMenu_download_file.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
        		ToastUtil.showToast(mMyActivty, R.string.skydrive_download);
                return true;
            }
        });
        mMenu_viewmode_switch.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
        		ToastUtil.showToast(mMyActivty, R.string.list_grid_menu);

                return true;
            }
        });
	}

	// For request 25345, a denied grant where the system no longer shows a rationale leads to a
	// settings dialog, since the app can no longer ask again itself.
	@Override
	@SuppressLint("NewApi")
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
        case 25345: // account permission request
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                break;
            }
            boolean rst = ActivityCompat.shouldShowRequestPermissionRationale(mMyActivty, Manifest.permission.GET_ACCOUNTS);
            if (!rst) {
                showGoSettingsDialog(mMyActivty, Manifest.permission.GET_ACCOUNTS);
            }
            break;
		default:
			break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	

    // Returns the readable name for storage, phone or accounts, and null for any other permission.
    private String getPermissionName(String permission) {
        String permissiontext = null;
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            permissiontext = getString(R.string.m_permission_granting_storage);
        } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
            permissiontext = getString(R.string.m_permission_granting_phone);
        } else if (Manifest.permission.GET_ACCOUNTS.equals(permission)) {
            permissiontext = getString(R.string.m_permission_granting_contacts);
        }
        return permissiontext;
    }

	public Fragment getCurrentFragment(){
		return mFragmentMap.get(mViewPager.getCurrentItem());
	}

	// Passes the current source to the current tab and resets its menu. Media tabs also clear
	// their static search status, and the document tab cancels its selection mode.
	public void refreshCurrentTabMenu(){
        Fragment fragment = mFragmentMap.get(mViewPager.getCurrentItem());
        if(fragment != null){
            if(fragment instanceof FileListFragment){
                ((FileListFragment) fragment).setDataSourceType(SpinnerList.getCurrentSpinnerItem());
                ((FileListFragment) fragment).changeMenuState();
            }else if (fragment instanceof PhotoFragment){
                PhotoFragment.clearSearchStatus();
                ((PhotoFragment) fragment).setDataSourceType(SpinnerList.getCurrentSpinnerItem());
                ((CustomFragment)fragment).initOptionMenuState();
                ((PhotoFragment) fragment).changeMenuState();
            }else if (fragment instanceof AudioFragment){
                AudioFragment.clearSearchStatus();
                ((AudioFragment) fragment).setDataSourceType(SpinnerList.getCurrentSpinnerItem());
                ((CustomFragment)fragment).initOptionMenuState();
                ((AudioFragment) fragment).changeMenuState();
            }else if (fragment instanceof VideoFragment){
                VideoFragment.clearSearchStatus();
                ((VideoFragment) fragment).setDataSourceType(SpinnerList.getCurrentSpinnerItem());
                ((CustomFragment)fragment).initOptionMenuState();
                ((VideoFragment) fragment).changeMenuState();
            }else if (fragment instanceof ApkFragment){
                ApkFragment.clearSearchStatus();
                ((ApkFragment) fragment).setDataSourceType(SpinnerList.getCurrentSpinnerItem());
                ((CustomFragment)fragment).initOptionMenuState();
                ((ApkFragment) fragment).changeMenuState();
            }else if (fragment instanceof DocumentFragment){
                DocumentFragment.clearSearchStatus();
                ((DocumentFragment) fragment).setDataSourceType(SpinnerList.getCurrentSpinnerItem());
                ((DocumentFragment) fragment).doCancel();
                ((DocumentFragment) fragment).changeMenuState();
            }
		}

	}
	
	public void setCurrentSpinner(int cur) {

		SpinnerList.setCurrentSelection(cur);
	}

	// Same steps as a drawer click: previous source recorded, selection moved, menu and title
	// refreshed, and the read-only query that ends in the selection broadcast.
	public void setDragListItemTo(int cur) {
		mDragListViewAdapter.setCurrentPosition(cur);
		m_iPrePos = SpinnerList.getCurrentSelection();
		SpinnerList.setCurrentSelection(cur);

		refreshCurrentTabMenu();
		SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
		initTopbarTitle(item);
		getCloudReadOnlyThread(item);
	}

	@Override
	public void onOpenTargetPath(int pos, String path) {
        if(mDragListView!=null){
			setDragListItemTo(pos);
		}
    }

	// the drag list may be wrapped in a HeaderViewListAdapter when it has headers
	private void getDragAdapter() {
		// Keeps mDragListViewAdapter pointing at the adapter the list view really shows.
		if (mDragListView.getAdapter() instanceof HeaderViewListAdapter) {
			HeaderViewListAdapter listAdapter = (HeaderViewListAdapter) mDragListView.getAdapter();
			mDragListViewAdapter = (SelectDragListViewAdapter) listAdapter.getWrappedAdapter();
		} else {
			mDragListViewAdapter = (SelectDragListViewAdapter) mDragListView.getAdapter();
		}
	}
	
	// Uses the fixed id 8737, so calling this again replaces the notification instead of adding
	// one; tapping it opens PermissionNotification.
	private  void showPermissionNotification() {
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,new Intent(this, PermissionNotification.class), 0);
		String title = getString(R.string.app_name) + " "+ getString(R.string.require_permission_notification);
		android.app.Notification notify =
		new android.app.Notification.Builder(this)
		        .setSmallIcon(R.drawable.ic_notification_remind)
				.setWhen(System.currentTimeMillis())
		        .setContentTitle(title)
				.setContentText(getText(R.string.tap_to_allow_notification))
		        .setContentIntent(contentIntent)
				.build(); // 获取构建好的Notification
		NotificationManager notificationManager =(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(8737, notify);
   }

	// Not cancelable; the positive button opens this app's details page in system settings, named
	// in the message through getPermissionName.
	private void showGoSettingsDialog( final Context context, String permission) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.app_name)
				.setMessage(getString(R.string.m_permission_additional_tip2, getPermissionName(permission)))
				.setCancelable(false)
                .setPositiveButton(R.string.m_permission_granting_dialog_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri packageURI = Uri.parse("package:" + context.getPackageName());
                        Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                        startActivity(settingsIntent);
                    }
                })
                .setNegativeButton(R.string.m_permission_granting_dialog_cancel, null);
		builder.show();
	}
}
