package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.melrolia.cloudagent.OAUTH_STATE;
import com.melrolia.cloudagent2v.CloudAgentCallbackListener2;
import com.melrolia.cloudagent2v.CloudAgentManager2;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.filescanner.FileDataBase;
import com.melrolia.filemanager.filescanner.UpdateItem;
import com.melrolia.filemanager.util.StorageManagerHelper;
import com.melrolia.statistics.Statistics;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class FileManagerMain extends Activity 
        implements FragmentListener, CloudAgentCallbackListener2, View.OnClickListener {
	private static final boolean DEBUG = true;
	private static final String TAG = FileManagerMain.class.getSimpleName();

	private static final String NEVER_SHOW_AGAIN  = "FILEMANAGER_PREFS_NOT_SHOW_NETWORK_INDICATOR";

	private static final String HTTP = "http://";
	private static final String HTTPS = "https://";
    private static final int HTTP_REQUEST_ERROR_CODE_NO_THUMBNAIL = 404;
	private static final String MARSHMALLOW = "MarshMallow";
	private static final int PERMISSIONS_WRITE_SETTINGS_REQCODE = 0x01;

    private static final int FILEMANAGER_FIRST_LOAD_VOLUME = 2;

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

	public enum Set_As {
		Set_none, Set_wallpaper, Set_alarm, Set_ringtone, Set_contact
	}

    Set_As mSetAsType = Set_As.Set_none;

	private static final int REQUEST_CODE_RINGTONE_PICK_CONTACT = 0;

    public static final int FRAGMENT_TAB_COUNT = 5;
    private static final int MENU_ITEM_SELECT_ALL = Menu.FIRST;
    private static final int MENU_ITEM_DESELECT_ALL =  Menu.FIRST + 1;


    private static final int MSG_CLOUDAGENT_DISK_UI = 0x41;	
    private static final int MSG_CLOUDAGENT_LOGIN_CANCELED = 0x23;	
    private static final int MSG_CLOUDAGENT_SERVICE_LOGOUT = 0x27;				
	
	private static final int MSG_CLOUDAGENT_ADD_ACCOUNT_FAILED =0x45;
	
	private static final int MSG_COMMON_DOWNLOAD_FOR_USE_SUCCESS = 40;
    private static final int MSG_COMMON_DOWNLOAD_FOR_USE_FAILED = 41;
    private static final int MSG_COMMON_SET_CLOUD_FILE = 42;
	private static final int MSG_COMMON_SET_CLOUD_ADDTOPLAYLIST = 71;
	private static final int MSG_COMMON_LAN_THUMBNAIL_FAILED = 43;
	private static final int MSG_COMMON_CLOUD_THUMBNAIL_SUCCESS = 15;
    private static final int MSG_CLOUDAGENT_MEMORY_STATUS = 49;
    private static final int MSG_CLOUDAGENT_MEMORY_STATUS_REQ_FAILED = 50;
    private static final int MSG_COMMON_FILE_FOLDER_ALREADY_EXISTS = 48;
	private static final int MSG_COMMON_NO_LOGININ = 66;

    private static final int MSG_OPTIONMENU_STATE_SELECTION = 67;
	private static final int MSG_OPTIONMENU_STATE_NORMAL = 68;

    private static final int MSG_COMMON_CREATEFOLDER_SUCCESS = 8;
    private static final int MSG_COMMON_CREATEFOLDER_FAILED = 9;
	private static final int MSG_COMMON_DOWNLOAD_CLOUD_AUDIO_SUCCESS = 70;

	private static FileManagerApp mFileManagerAP = null;

	public static final String SPINNER_ITEM_SELECTED_CHANGE = "SPINNER_ITEM_SELECTED_CHANGE";
	
    // china mcc
    public static final String CHINA_MCC = "460";
    
	private LinearLayout left_linearlayout;
	private MainContentLayout mMainContent;

	private boolean m_bSearch = false;

	public Object formatSearchTitle;

	public MyViewPager mViewPager;
	public Map<Integer, Fragment> mFragmentMap  = new HashMap<Integer, Fragment>(); 

	private TabPageIndicator mIndicator;
	private static SharedPreferences sharedPreferences;
	private ProgressDialog mFileLoaderPrgDialog;
	private LinearLayout select_text_layout;
	private ImageView shadow;
	private ImageView topbar_back_button;
	private LinearLayout topbar_title_layout;
	public static boolean isCloudShortCutDone = false;
	public static boolean isCloudShortCutSecondIn = false;

    private static final HandlerThread cloudDecodeThread = new HandlerThread("cloudDecodeThread");
    Handler mBackgroundHandler;
    private ComponentName mChooserComponent;
    android.widget.PopupMenu popup;

	private boolean mRegisterFileManagerReceiver = false;
	private boolean mRegisterLoginReceiver = false;
	protected boolean isPermissionDialogShowing = false;

	private StorageManagerHelper mStorageManager;
    @SuppressWarnings("unused")
    private String mOpenFileTaskId;
    private String mDownloadFileTaskId;
	private OAUTH_STATE mOauthState = OAUTH_STATE.NONE;

    private long mLoginCloudAccountID = -1L;
	private boolean cloudReadOnly = false;

    @SuppressLint("UseValues")
    public int mCloudAgentStatus = 2; 

	private int mBeforePageIndex = 0;
	private int mCurrentPostion = -1;

	// tab
	private static String[] TAB;
	
	private static int m_iPrePos;
	private int m_iOldPos = -1;
    private static int m_gCurPageIndex;

	private static String mHotRemovedPath;
	
	/** drag view **/
	private TextView mSelectionText;
	private DragLayout mDragLayout;
	private SelectDragListViewAdapter mDragListViewAdapter;
	private ListView mDragListView;
	private View mFooterView;
	private TextView mTopbar_type_textview;
	private TextView mTopbar_name_textview;
	private ImageView mTopbarLeftImage;
	private ImageView mMenu_copy_file;
    private ImageView mMenu_download_file;
    private ImageView mMenu_delete_file;
    private ImageView mMenu_back_for_search;
    private ImageView mMenu_more_imageview;
    private ImageView mMenu_viewmode_switch;
    private ImageView mMenu_cloud_account;
	private Activity mMyActivty;

	public boolean isConnectBaidu = true;
	
	private CloudAgentManager2 mCloudAgentManager2 = null;

	private boolean mIsPause = true;
	private String mStrReceivedAppID = "";

	private Context contextApkScan;
	private boolean mRgisterCloudAgentCallbackListenr2 = false;

	// For GA platform
	public EasyTracker easyTracker = null;
	public Tracker tTracker = null;
	String EventID = null;

	boolean mIsAgree = false;
	public boolean mIsSelectAll = false;
	private Statistics mStatistics = null;

	private class FileEntry {
		String filePath;
		Uri uri;
		FileEntry(String Path, Uri tUri)
		{
			filePath = Path;
			uri = tUri;
		}
	}

	class  CloudThumbObj {
		String filePath;
		Bitmap bitmap;
		long fileid;
		String appid;
	}

	public static final String TEMP_OPENING_PATH = new StringBuilder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath())
	        .append(File.separator).toString();
	public String mOpeningTmpPath = "";

	@SuppressLint("HandlerLeak")
	private Handler mStorageChangedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mDragListView != null) {
				// the message code is the newly selected storage position
				int position = msg.what;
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
				CloudThumbObj objTmp = saveCloudThumbnal2(StorageType.TYPE_CLOUD, (CloudThumbObj)msg.obj, 0);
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
	private Handler mCommonMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_COMMON_UPLOAD_SUCCESS: {
					refreshCloudAgent2();
					break;
				}
				case MSG_CLOUDAGENT_SERVICE_LOGOUT: {
					sendStorageSwitchMsg(0);					
					break;
				}
				case MSG_COMMON_DOWNLOAD_SUCCESS: {
					String strFilePath = (String)msg.obj;
					if (!TextUtils.isEmpty(strFilePath)) {
						File fileTemp = new File(strFilePath);
						boolean isDirectory = fileTemp.isDirectory();
						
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
					if (mOauthState == OAUTH_STATE.CLOUD_BAIDU || mOauthState == OAUTH_STATE.LAN) {
						setOAuthState(OAUTH_STATE.NONE);
						dismissLoaderWaitDlg();
						cloudLoginFailed();
					}
					break;
				}

				case MSG_CLOUDAGENT_MEMORY_STATUS: {
					dismissLoaderWaitDlg();
                    MemoryStatusDialog.showMemoryStatus(mMyActivty,
                            (String) msg.obj,
                            getResources().getString(R.string.fih_file_browser_menu_cloud_status_txt));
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
						mSelectionText.setText(getString(R.string.fih_file_browser_selectmode_count, msg.arg1));
					}
				}
					break;
				case MSG_COMMON_DOWNLOAD_FOR_USE_SUCCESS: {
					CommonDlgFragment.dismissDlgFragment();
					showLoaderWaitDlg();
					String strFilePath = (String)msg.obj;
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
				case MSG_COMMON_DOWNLOAD_FOR_USE_FAILED: {
					CommonDlgFragment.dismissDlgFragment();
					Toast.makeText(getApplicationContext(), R.string.fih_file_browser_download_fail, Toast.LENGTH_SHORT).show();
					break;
				}
				case MSG_CLOUD_UPDATE_THUMBNAIL: {
					if (msg.obj!=null) {
						CloudThumbObj objTmp = (CloudThumbObj)msg.obj;
						updateFragmentThumbnail(objTmp.bitmap, objTmp.filePath, objTmp.fileid);
					}
					break;
				}
				case MSG_COMMON_LOGIN_FINISH: {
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

	private BroadcastReceiver myScanBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			startLocalApkScan();
		}
	};

    ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        public void onPageScrollStateChanged(int arg0) {
		}

        public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

        public void onPageSelected(int position) {
            m_iOldPos = SpinnerList.getCurrentSelection();
			FileManagerMain.PageIndex beforePageIndex  = pageStatistics(mBeforePageIndex);
            Statistics.pageEnd(mMyActivty, beforePageIndex.curpageID, beforePageIndex.fihcurpageid);
			PageIndex pageIndex  = pageStatistics(position);
            Statistics.pageStatistics(mMyActivty, pageIndex.curpageID, pageIndex.fihcurpageid);

			FileManagerMain.m_gCurPageIndex = position;
			mBeforePageIndex = position;
			
			if (position == 5) {
				startLocalApkScan();
			}

            // Invalidate OptionMenu in UI Thread
			invalidateOptionsMenu();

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
		public PageIndex(String curpageID,short fihcurpageid){
			this.curpageID=curpageID;
			this.fihcurpageid=fihcurpageid;
		}
		String curpageID;
		short fihcurpageid;	
	}
}
