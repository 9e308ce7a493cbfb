package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.os.storage.DiskInfo;
import android.os.storage.StorageEventListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import com.melrolia.cloudagent.OAUTH_STATE;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2v.CloudAgentCallbackListener2;
import com.melrolia.cloudagent2v.CloudAgentManager2;
import com.melrolia.filemanager.contentobserver.MediaContentObserver;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.log.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class FileManagerMain extends Activity implements FragmentListener,
		CloudAgentCallbackListener2, View.OnClickListener {
	private static final boolean DEBUG = true;
	private static final String TAG = FileManagerMain.class.getSimpleName();

	public static final String TEMP_OPENING_PATH = Environment
			.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
			.getAbsolutePath() + File.separator;

	public static String trimTempOpenningPath() {
		return TEMP_OPENING_PATH.substring(0, TEMP_OPENING_PATH.length() - 1);
	}

	public enum Set_As {
		Set_none, Set_wallpaper, Set_alarm, Set_ringtone, Set_contact
	}

	public enum Set_Add_to_playlist {
		Set_none, Set_Add_to_playlist
	}

    private ImageView mMenu_download_file;
	private ImageView mMenu_more_imageview;

	private ImageView mMenu_viewmode_switch;
	private ImageView mMenu_back_for_search;

	private ImageView mMenu_cloud_account;
	private ImageView mMenu_delete_file;
	private ImageView mMenu_copy_file;

	private static final HandlerThread cloudDecodeThread = new HandlerThread(
			"cloudDecodeThread");

	static {
		cloudDecodeThread.start();
	}

	android.widget.PopupMenu popup;

	public android.widget.PopupMenu getPopup() {
		return popup;
	}

	public MyViewPager mViewPager;
	private Activity mMyActivty;
	@SuppressLint("UseSparseArrays")
	public Map<Integer, Fragment> mFragmentMap =
            new HashMap<Integer, Fragment>();

	private CloudAgentManager2 mCloudAgentManager2 = null;
	private boolean mIsPause = true;

	private long mLoginCloudAccountID = -1l;

	private static String mHotRemovedPath = "";

	CloudAccountInfo[] cloudAccountList = null;

	Runnable showAccountRunnable = new Runnable() {

		@Override
		public void run() {

			try {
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
					new CloudServiceProxy(mMyActivty
							.getApplicationContext()).registerCallback(item.appid,
                            mCloudAgentManager2.mCloudCallback);
				}
				if (cloudAccountList.length > 0) {
					SpinnerList.addCloudVolumeInfo(info);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateAccountList();
					}
				});
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}
	};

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

                mHotRemovedPath = intent.getData().getPath();
                StorageVolumeUtil.resetMountPoint(getApplication());
                getVolumeItems();
                sendStorageChanged();
            }
        }
    };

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
					if (!mIsPause) {
                        mCommonMsgHandler
                                .sendEmptyMessage(44);
					}
				} else {
					if (((FileManagerApp) getApplicationContext()).DEBUG) {
						Log.e(TAG, "account removed");
					}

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

	Set_As mSetAsType = Set_As.Set_none;
	Set_Add_to_playlist mSet_Add_to_playlist = Set_Add_to_playlist.Set_none;

	private int m_iOldPos = -1;
	static private int m_iPrePos = 0;
	static private int m_gCurPageIndex = 0;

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

	private MediaContentObserver mLanUserObserver =
			new MediaContentObserver(mCommonMsgHandler);


    public void setMenuForLocalNormal() {
		mMenu_copy_file.setVisibility(View.GONE);
		mMenu_delete_file.setVisibility(View.GONE);
		mMenu_cloud_account.setVisibility(View.GONE);
		mMenu_viewmode_switch.setVisibility(View.VISIBLE);
		mMenu_back_for_search.setVisibility(View.GONE);
		mMenu_more_imageview.setVisibility(View.VISIBLE);
		mMenu_download_file.setVisibility(View.GONE);
	}

	public void setMenuForLocalSelection() {
		mMenu_copy_file.setVisibility(View.VISIBLE);
		mMenu_delete_file.setVisibility(View.VISIBLE);

		mMenu_cloud_account.setVisibility(View.GONE);
		mMenu_viewmode_switch.setVisibility(View.GONE);
		mMenu_back_for_search.setVisibility(View.GONE);
		mMenu_more_imageview.setVisibility(View.VISIBLE);
		mMenu_download_file.setVisibility(View.GONE);
	}

	public void setMenuForCloudSelection() {
		mMenu_copy_file.setVisibility(View.GONE);
		mMenu_delete_file.setVisibility(View.VISIBLE);

		mMenu_cloud_account.setVisibility(View.GONE);
		mMenu_viewmode_switch.setVisibility(View.GONE);
		mMenu_back_for_search.setVisibility(View.GONE);
		mMenu_more_imageview.setVisibility(View.VISIBLE);
		mMenu_download_file.setVisibility(View.VISIBLE);
	}
	public void setMenuForCloudNormal() {
		mMenu_copy_file.setVisibility(View.GONE);
		mMenu_delete_file.setVisibility(View.GONE);
		mMenu_cloud_account.setVisibility(View.GONE);
		mMenu_viewmode_switch.setVisibility(View.VISIBLE);
		mMenu_back_for_search.setVisibility(View.GONE);
		mMenu_more_imageview.setVisibility(View.VISIBLE);
		mMenu_download_file.setVisibility(View.GONE);
	}

	public void setMenuForOtherTabNormal() {
		mMenu_copy_file.setVisibility(View.GONE);
		mMenu_delete_file.setVisibility(View.GONE);
		mMenu_cloud_account.setVisibility(View.GONE);
		mMenu_viewmode_switch.setVisibility(View.VISIBLE);
		mMenu_back_for_search.setVisibility(View.GONE);
		mMenu_more_imageview.setVisibility(View.VISIBLE);
		mMenu_download_file.setVisibility(View.GONE);
    }

    public void setMenuForOtherTabSelection() {
        mMenu_copy_file.setVisibility(View.GONE);
        mMenu_delete_file.setVisibility(View.GONE);
        mMenu_cloud_account.setVisibility(View.VISIBLE);
        mMenu_viewmode_switch.setVisibility(View.GONE);
        mMenu_back_for_search.setVisibility(View.GONE);
        mMenu_more_imageview.setVisibility(View.VISIBLE);
        mMenu_download_file.setVisibility(View.GONE);
    }

    public void setMenuForOtherTabSearch() {
        mMenu_copy_file.setVisibility(View.GONE);
        mMenu_delete_file.setVisibility(View.GONE);
        mMenu_cloud_account.setVisibility(View.GONE);
        mMenu_viewmode_switch.setVisibility(View.GONE);
        mMenu_back_for_search.setVisibility(View.GONE);
        mMenu_more_imageview.setVisibility(View.GONE);
        mMenu_download_file.setVisibility(View.GONE);
    }
}
