package com.melrolia.filemanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melrolia.ScoringMech.ScoringMech;
import com.melrolia.cloudagent.OAUTH_STATE;
import com.melrolia.cloudagent2v.CloudAgentCallbackListener2;
import com.melrolia.cloudagent2v.CloudAgentManager2;
import com.melrolia.common.cloud.CloudHelper;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.myfavorite.FavoriteService;
import com.melrolia.filemanager.provider.ApksScaner;
import com.melrolia.filemanager.recent.RecentService;
import com.melrolia.filemanager.util.StorageManagerHelper;
import com.melrolia.filemanager.util.StorageVolumeHelper;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;
import com.melrolia.statistics.Statistics;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class FileManagerMain extends Activity implements FragmentListener, CloudAgentCallbackListener2, View.OnClickListener {
    private static final String TAG = FileManagerMain.class.getSimpleName();

    public MyViewPager mViewPager;
    private SelectDragListViewAdapter mDragListViewAdapter;
    private ListView mDragListView;
    private DragLayout mDragLayout;
    private LinearLayout select_text_layout;
    private LinearLayout topbar_title_layout;
    @SuppressLint("UseSparseArrays")
    public Map<Integer, Fragment> mFragmentMap = new HashMap<Integer, Fragment>();

    private static FileManagerApp mFileManagerAP = null;

    private ProgressDialog mFileLoaderPrgDialog = null;
    Handler mBackgroundHandler;

    // Cloud DB login status
    private OAUTH_STATE mOauthState = OAUTH_STATE.NONE;
    private CloudAgentManager2 mCloudAgentManager2 = null;
    private boolean mIsPause = true;
    public int mCloudAgentStatus = 2;

    private boolean cloudReadOnly = false;
    private Context contextApkScan;
    private int mBeforePageIndex = 0;

    private Statistics mStatistics = null;

    private ImageView mMenu_viewmode_switch;
    private ImageView mMenu_cloud_account;
    private ImageView mMenu_copy_file;
    private ImageView mMenu_delete_file;
    private ImageView mMenu_download_file;
    private ImageView mMenu_more_imageview;
    private ImageView mMenu_back_for_search;

    private boolean m_bSearch = false;
    private Activity mMyActivty;

    public void setMenuAllGone() {
        mMenu_copy_file.setVisibility(View.GONE);
        mMenu_delete_file.setVisibility(View.GONE);
        mMenu_cloud_account.setVisibility(View.GONE);
        mMenu_viewmode_switch.setVisibility(View.GONE);
        mMenu_back_for_search.setVisibility(View.GONE);
        mMenu_more_imageview.setVisibility(View.VISIBLE);
        mMenu_download_file.setVisibility(View.GONE);
    }

    public void setMenuForFavoriteMultipleIncludeLocalAndCloud() {
        mMenu_copy_file.setVisibility(View.GONE);
        mMenu_delete_file.setVisibility(View.GONE);
        mMenu_cloud_account.setVisibility(View.GONE);
        mMenu_viewmode_switch.setVisibility(View.GONE);
        mMenu_back_for_search.setVisibility(View.GONE);
        mMenu_more_imageview.setVisibility(View.VISIBLE);
        mMenu_download_file.setVisibility(View.GONE);
    }

    public void setMenuForFavoriteLocalSelection() {
        mMenu_copy_file.setVisibility(View.VISIBLE);
        mMenu_delete_file.setVisibility(View.GONE);
        mMenu_cloud_account.setVisibility(View.GONE);
        mMenu_viewmode_switch.setVisibility(View.GONE);
        mMenu_back_for_search.setVisibility(View.GONE);
        mMenu_more_imageview.setVisibility(View.VISIBLE);
        mMenu_download_file.setVisibility(View.GONE);
    }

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

    public static boolean isCloudShortCutSecondIn = false;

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

    public void sendStorageSwitchMsg(int what) {
        if(what >= 0) {
            mStorageChangedHandler.sendEmptyMessage(what);
        } else {
            mStorageChangedHandler.sendEmptyMessage(m_iPrePos);
        }
    }

    private static int m_iPrePos;

    private void startLocalApkScan() {
        if (contextApkScan != null) {
            Intent apkScanIntent = new Intent(contextApkScan, ApksScaner.class);
            startService(apkScanIntent);
        } else {
            Log.e(TAG,
                    "startLocalApkScan stop because contextApkScan is null");
        }
    }

    private BroadcastReceiver myScanBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startLocalApkScan();
        }
    };

    private void regApkScanStateChangedReceiver() {
        IntentFilter intentFilter = new IntentFilter("APK_SCANER_BROADCAST_INTENT_START_SCAN");
        registerReceiver(myScanBroadcastReceiver, intentFilter);
    }

    private void unregApkScanStateChangedReceiver() {
        unregisterReceiver(myScanBroadcastReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mMyActivty = this;
        mFileManagerAP = (FileManagerApp) getApplication();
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

    class PageIndex {
        String curpageID;
        short fihcurpageid;

        public PageIndex(String curpageID, short fihcurpageid) {
            this.curpageID = curpageID;
            this.fihcurpageid = fihcurpageid;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsPause = true;
        PageIndex objIndex = pageStatistics(mBeforePageIndex);
        Statistics.pageEnd(FileManagerMain.this, objIndex.curpageID,
                objIndex.fihcurpageid);
    }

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

    protected boolean isPermissionDialogShowing = false;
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

    private void doLogin() {
        if (mOauthState != OAUTH_STATE.NONE) {
            if (mCloudAgentStatus != 1) {
                MyLog.e(TAG, "ICloudService is null.");
                sendStorageSwitchMsg(0);
            } else {
                switch (mOauthState) {
                    case CLOUD_TOKEN_INVALID:
                    case CLOUD_LOGIN_FAIL: {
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
                    case CLOUD_NO_NETWORK: {
                        mCommonMsgHandler.sendEmptyMessage(36);
                        break;
                    }
                    case CLOUD_NO_ACCOUNT: {
                        mCommonMsgHandler.sendEmptyMessage(32);
                        break;
                    }
                    default: {
                        mCommonMsgHandler.sendEmptyMessage(33);
                    }
                }
            }
        }
    }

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

    private int mCurrentPostion = -1;
    private boolean mRgisterCloudAgentCallbackListenr2 = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        mCurrentPostion = mViewPager.getCurrentItem();
        MyLog.e(TAG, "mCurrentPostion = " + mCurrentPostion);
        ScoringMech.onConfigurationChanged();
        mDragLayout.close();
        invalidateOptionsMenu();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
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
        mViewPager = (MyViewPager) findViewById(R.id.viewpager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(this);

        List<TabInfo> tabs = new ArrayList<TabInfo>();
        initFragmentTabs(tabs);
        adapter.addTabs(tabs);

        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(mPageChangeListener);

        if (mCurrentPostion == -1) {
            mCurrentPostion = mViewPager.getCurrentItem();
            MyLog.e(TAG, "initViewPager: " + mCurrentPostion);
        }
    }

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

    public Handler createBackgroundHandler(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();

        return new Handler(thread.getLooper());
    }

    public void executeCloudOP(Runnable runnable) {
        mBackgroundHandler.post(runnable);
    }

    /*
     * get Volume Items list
     */
    private boolean getVolumeItems() {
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

        int selection = 2; // 1.my_favorite, 2.recent, 3.cloudvirtual or local volume
        SpinnerList.setCurrentSelection(selection);
        return SpinnerList.getCount() > 0;
    }

    private StorageVolumeHelper[] getStorageVolumes(Context context) {
        StorageManagerHelper sm = StorageManagerHelper.getInstance(context);
        return sm.getVolumeList();
    }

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

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mDragListView != null) {
            outState.putInt("volumespinner", SpinnerList.getCurrentSelection());
        }
        outState.putInt("tabindex", mCurrentPostion);    // save viewpager current postion
        outState.putInt("OAUTH_STATE", mOauthState.ordinal());
    }

}
