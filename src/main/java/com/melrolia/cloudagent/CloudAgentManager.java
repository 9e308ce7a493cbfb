/*
 * Process-wide singleton that binds to the cloud service found by the ICloudService action,
 * registers one binder callback per installed cloud or LAN plugin, and relays the service's
 * results to listeners inside the app. Construction binds and, if the bind request was accepted,
 * detects installed plugin packages and builds the CloudServer list shown to the user. When the
 * service connects, initCloudValues selects each server on the service by appid and numeric id and
 * registers mCallback; on disconnect the registration flags are cleared and the service is bound
 * again. Results arrive on binder threads and fan out to a copy-on-write listener list. Per-server
 * network-alert flags persist in the default SharedPreferences.
 */
package com.melrolia.cloudagent;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.melrolia.cloudagent.service.ICloudService;
import com.melrolia.cloudagent.service.ICloudServiceCallBack;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.lanclient.LanDeviceUtil;
import com.melrolia.log.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudAgentManager {
    private static final String TAG = "CloudAgentManager";
    /**
     * Created lazily by getCloudAgentManagerInstance and kept for the life of the process.
     */
    private static CloudAgentManager cloudAgentManager = null;

    private Context mContext = null;

    /**
     * Holds the return value of bindService, meaning the bind request was accepted, not that
     * onServiceConnected has run; this can be true while icloudService is still null.
     */
    private boolean mServiceConnected = false;
    /**
     * Service proxy set in onServiceConnected and reset to null on disconnect; each call made
     * through it first checks for null.
     */
    private ICloudService icloudService = null;

    /**
     * Public static default path; initBaiduRootDir replaces it from a string resource when
     * gIsRunningOnMango is true, and initCloudServersList copies whatever value it holds at that
     * moment into the CloudServer entry.
     */
    public static String gBaiduRootPath = "/Baidu/apps/Contacts_App";
    private boolean gIsRunningOnMango = false;

    /**
     * Set only after registerCallback succeeds, so a failed registration is attempted again on the
     * next regBaiduCallback or regSugarSyncCallback call.
     */
    private boolean mRegisterBaidu = false;
    private boolean mRegisterSugerSync = false;
    private boolean mIsSupportLanDevice = false;

    private boolean mIsInitCDA = false;// avoid CDA being initialized multiple times

    /**
     * The only appids for which isCloudServer returns true.
     */
    private static List<String> cloud_servers = Arrays.asList(
            "com.melrolia.filemanager.Baidu",
            "com.melrolia.filemanager.SugarSync");

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public synchronized void onServiceConnected(
                ComponentName componentName, IBinder iBinder) {
            // Wraps the binder in a proxy, then initCloudValues selects the servers and registers
            // mCallback on it.
            icloudService = ICloudService.Stub.asInterface(iBinder);
            initCloudValues();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing mRegisterBaidu and mRegisterSugerSync on disconnect lets a reconnect
            // register those callbacks again with the new service.
            icloudService = null;
            mRegisterBaidu = false;
            mRegisterSugerSync = false;
            // Binds again at once, which also refreshes mServiceConnected from the new bindService
            // result; the next onServiceConnected reruns initCloudValues.
            bindCloudAgentService();
        }
    };

    /**
     * Copy-on-write list read from binder callback threads and changed by regCallbackListener and
     * unregCallbackListener; iteration sees a stable snapshot.
     */
    private List<CloudAgentCallbackListener> mCallbackListeners = new CopyOnWriteArrayList<CloudAgentCallbackListener>();

    /**
     * The single stub handed to registerCallback for every appid, so results from all servers come
     * through here and are told apart by appid. Its methods run on binder threads, so listeners
     * must not assume the main thread. The cancel, upload-progress, user-info, quota, share-link
     * and copy results are only logged or dropped, and are not forwarded.
     */
    private ICloudServiceCallBack mCallback = new ICloudServiceCallBack.Stub() {

        @Override
        public void resDownloadcancel(String appid, int iState,
                int iProgress, String strDownloadFileSource,
                String strDownloadFileTarget) throws RemoteException {
            MyLog.e(TAG, "resDownloadcancel");

        }

        @Override
        public void resUploadcancel(String appid, int iState,
                int iProgress, String strDownloadFileSource,
                String strDownloadFileTarget) throws RemoteException {
            MyLog.e(TAG, "resUploadcancel");

        }

        @Override
        public void resDownloadprogress(String appid, int iState,
                int iProgress, String strDownloadFileSource,
                String strDownloadFileTarget) {
            MyLog.e(TAG, "resDownloadprogress");
            CloudAgentCallbackListener callback;
            // The copy-on-write list gives a snapshot, so a listener that unregisters itself
            // during this call does not break the loop; it is still called this time.
            for (CloudAgentCallbackListener l : mCallbackListeners) {
                callback = l;
                callback.resDownloadprogress(appid, iState, iProgress,
                        strDownloadFileSource, strDownloadFileTarget);
            }
        }

        @Override
        public void resUploadprogress(String appid, int iState,
                int iProgress, String strDownloadFileSource,
                String strDownloadFileTarget) {
            MyLog.e(TAG, "resUploadprogress");
        }

        @Override
        public void resOpenFile(String appid, int iState, String strFileName,
                String strMIMEType) {
            MyLog.e(TAG, "resOpenFile");
            CloudAgentCallbackListener callback;
            for (CloudAgentCallbackListener l : mCallbackListeners) {
                callback = l;
                callback.resOpenFile(appid, iState, strFileName, strMIMEType);
            }
        }

        @Override
        public void resUserInfo(String appid, String strJsonUserInfo)
                throws RemoteException {
            MyLog.e(TAG, "resUserInfo");
        }

        @Override
        public void resListFiles(String appid, int iStatus) {
            MyLog.e(TAG, "resListFiles appid:" + appid);
            CloudAgentCallbackListener callback;
            for (CloudAgentCallbackListener l : mCallbackListeners) {
                callback = l;
                callback.resListFiles(appid, iStatus);
            }
        }

        @Override
        public void resCreateFolder(String appid, int iStatus,
                String strJsonFileList) throws RemoteException {
            MyLog.e(TAG, "resCreateFolder");
            CloudAgentCallbackListener callback;
            for (CloudAgentCallbackListener l : mCallbackListeners) {
                callback = l;
                callback.resCreateFolder(appid, iStatus, strJsonFileList);
            }
        }

        @Override
        public void resRename(String appid, int iStatus,
                String strJsonRenameResult) throws RemoteException {
            MyLog.e(TAG, "resRename");
            CloudAgentCallbackListener callback;
            for (CloudAgentCallbackListener l : mCallbackListeners) {
                callback = l;
                callback.resRename(appid, iStatus, strJsonRenameResult);
            }
        }

        @Override
        public void resThumbnailPath(String appid, int iState,
                String strThumbPath) throws RemoteException {
            MyLog.e(TAG, "resThumbnailPath");
            CloudAgentCallbackListener callback;
            for (CloudAgentCallbackListener l : mCallbackListeners) {
                callback = l;
                callback.resThumbnailPath(appid, iState, strThumbPath);
            }
        }

        @Override
        public void resDelete(String appid, int iStatus)
                throws RemoteException {
            MyLog.e(TAG, "resDelete");
            CloudAgentCallbackListener callback;
            for (CloudAgentCallbackListener l : mCallbackListeners) {
                callback = l;
                callback.resDelete(appid, iStatus);
            }
        }

        @Override
        public void resQuota(String appid, int iStatus, long iUsage,
                long iQuota) throws RemoteException {
            MyLog.e(TAG, "resQuota");
        }

        @Override
        public void resDownloaded(String appid, int iState,
                String strTargetFileName) throws RemoteException {
            MyLog.e(TAG, "resDownloaded");
            CloudAgentCallbackListener callback;
            for (CloudAgentCallbackListener l : mCallbackListeners) {
                callback = l;
                callback.resDownloaded(appid, iState,
                        strTargetFileName);
            }

        }

        @Override
        public void resUploaded(String appid, int iState,
                String strTargetFileName) throws RemoteException {
            MyLog.e(TAG, "uploaded iState=" + iState + " strTargetFileName="
                    + strTargetFileName);
            CloudAgentCallbackListener callback;
            for (CloudAgentCallbackListener l : mCallbackListeners) {
                callback = l;
                callback.resUploaded(appid, iState,
                        strTargetFileName);
            }
        }

        @Override
        public void resMoveFile(String appid, int iStatus,
                String strTargetFileName) throws RemoteException {
            // Forwards nothing; instead it asks the service for a new listing of
            // strTargetFileName, and listeners see the outcome later through resListFiles. iStatus
            // is not checked.
            if (icloudService != null)
                icloudService.reqFileList(appid, strTargetFileName);
        }

        @Override
        public void resCopyFile(String appid, int iStatus,
                String strTargetFileName) throws RemoteException {
        }

        @Override
        public void resShareLink(String appid, int iState,
                String strFullPath) throws RemoteException {
            MyLog.e(TAG, "resShareLink");
        }

        @Override
        public void serverLoginout() throws RemoteException {
            MyLog.e(TAG, "serverLoginout");
            CloudAgentCallbackListener callback;
            for (CloudAgentCallbackListener l : mCallbackListeners) {
                callback = l;
                callback.serverLoginout();
            }

        }

        // Forwards a LAN sign-out for one appid and type to every listener, the same way
        // serverLoginout does without arguments.
        public void serverLoginout_lan(String appid, int type)
                throws RemoteException {
            MyLog.e(TAG, "serverLoginout_lan");
            CloudAgentCallbackListener callback;
            for (CloudAgentCallbackListener l : mCallbackListeners) {
                callback = l;
                callback.serverLoginout_lan(appid, type);
            }
        }
    };



    /**
     * Filled once by initCloudServersList in a fixed order: the entry backed by the .Baidu appid,
     * then the SugarSync entry, then the LAN entry. It stays empty if the bind request failed.
     * getCloudServers hands out this same list.
     */
    private List<CloudServer> mCloudServers = new ArrayList<CloudServer>();
    /**
     * Suffix appended to an appid to form its SharedPreferences key.
     */
    private String ALERT_NETWORK_KEY = "_ALERT_NETWORK_KEY";

    private CloudAgentManager(Context context){
        mContext = context;
        bindCloudAgentService();

        // The order matters: initMangoPhoneFlag sets gIsRunningOnMango, which initBaiduRootDir
        // reads, and initCloudServersList reads both results. If bindService returned false, none
        // of the three runs and the server list stays empty.
        if(mServiceConnected){
            /** initialize is running Mango flag **/
            initMangoPhoneFlag();

            /** initialize Baidu root dir for Mango support **/
            initBaiduRootDir();

            initCloudServersList();
        }
    }

    public static final CloudAgentManager getCloudAgentManagerInstance(
            Context context) {
        // Lazy singleton with no locking. It stores the application context so no caller's
        // Activity is retained. The context passed on later calls is ignored.
        if (cloudAgentManager == null) {
            cloudAgentManager = new CloudAgentManager(
                    context.getApplicationContext());
        }

        return cloudAgentManager;
    }

    /**
     * Use the Mango root path for Baidu when running on a Mango phone
     */
    private void initBaiduRootDir() {
        // Runs after initMangoPhoneFlag; otherwise the flag is still false and the default path is
        // kept.
        if (gIsRunningOnMango) {
            /** support multilanguage **/
            gBaiduRootPath = mContext.getResources().getString(R.string.fih_file_browser_mango_root_path);
        }
    }

    private void initMangoPhoneFlag() {
        // True only when the mangologin plugin package is installed.
        gIsRunningOnMango = checkSupportCloudLogin(StorageType.TYPE_CLOUDAGENT_MANGO);
    }

    private void bindCloudAgentService() {
        final Intent intent = new Intent();
        // Implicit intent whose action is the fully qualified ICloudService name; BIND_AUTO_CREATE
        // starts the matching service if it is not running.
        intent.setAction(ICloudService.class.getName());
        mServiceConnected = mContext.bindService(intent,
                mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Runs from onServiceConnected. For each installed plugin it selects the server by appid and
     * id (2 with the .Baidu appid, 1 with the .SugarSync appid), registers mCallback once, then
     * calls hasLoginAccount, whose result is discarded. On a gIsRunningOnMango device the .Baidu
     * server is selected without checking for the baidulogin package. LAN appids are registered
     * last, through regLansCallback.
     */
    private void initCloudValues() {
        if (mServiceConnected) {
            if (icloudService != null) {
                MyLog.d(TAG, "register callback");
                // One try block covers every step, so a RemoteException skips all the servers that
                // come after the call that failed.
                try {
                    if (gIsRunningOnMango) {
                        icloudService.setCloudServer(
                                "com.melrolia.filemanager.Baidu",
                                2);
                        regBaiduCallback();
                        icloudService.hasLoginAccount(2);
                    }else{
                        /** register Baidu account**/
                        if(checkSupportCloudLogin(StorageType.TYPE_CLOUDAGENT_BAIDU)){
                            icloudService.setCloudServer(
                                    "com.melrolia.filemanager.Baidu",
                                    2);
                            regBaiduCallback();
                            icloudService.hasLoginAccount(2);
                        }
                    }

                    /** register SugarSync account**/
                    if(checkSupportCloudLogin(StorageType.TYPE_CLOUDAGENT_SUGARSYNC)){
                        icloudService.setCloudServer(
                                "com.melrolia.filemanager.SugarSync",
                                1);
                        regSugarSyncCallback();
                        icloudService.hasLoginAccount(1);
                    }

                    if(checkSupportCloudLogin(StorageType.TYPE_CLOUDAGENT_LAN)){
                        regLansCallback();
                    }

                } catch (RemoteException e) {
                    MyLog.custException(TAG, "", e);
                }
            }
        }
    }

    /**
     * Registers mCallback for the .Baidu appid at most once per connection; the flag is cleared in
     * onServiceDisconnected.
     */
    private void regBaiduCallback() {
        if (!mRegisterBaidu) {
            if (icloudService != null) {
                try {
                    icloudService.registerCallback(
                            "com.melrolia.filemanager.Baidu",
                            getCloudServiceCallBack());
                    mRegisterBaidu = true;
                } catch (RemoteException e) {
                    MyLog.custException(TAG, "", e);
                    MyLog.e(TAG, "regBaiduCallBack Exp: [" + e.getMessage() + "]");
                }
            }
        }
    }

    /**
     * Selects the appid on the service with id 4 and registers mCallback under it. Unlike the
     * fixed servers there is no registration flag, and a RemoteException is printed but not
     * rethrown.
     */
    public void regLanDiskServer(String appid) {
        if (icloudService != null) {
            try {
                icloudService.setCloudServer(appid,
                            4);
                icloudService.registerCallback(appid,
                            getCloudServiceCallBack());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void unregLanDiskServer(String appid) {
        if (icloudService != null) {
            try {
                // Removes the same mCallback instance that regLanDiskServer registered for this
                // appid.
                icloudService.unregisterCallback(appid, getCloudServiceCallBack());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private String getAppID(String mac, String name) {
        // Builds package name, mac and name joined by slashes; for mac "AA" and name "Disk" it
        // returns "<package name>/AA/Disk".
        return mContext.getPackageName()+"/"+mac+"/"+name;
    }

    /**
     * Tells whether the plugin package for a storage type is installed. It maps four StorageType
     * values to package names, and getPackageInfo succeeding means true. Any other type logs an
     * error and returns false, and a NameNotFoundException logs a warning and returns false.
     */
    private boolean checkSupportCloudLogin(StorageType cloudserver_Item) {
        PackageManager pm = mContext.getPackageManager();
        boolean loginpluginstate = false;
        String mServername = "";

        switch (cloudserver_Item) {
            case TYPE_CLOUDAGENT_SUGARSYNC:
                mServername = "com.melrolia.cloudagent.sugarsync";
                break;
            case TYPE_CLOUDAGENT_BAIDU:
                mServername = "com.melrolia.cloudagent.baidulogin";
                break;
            case TYPE_CLOUDAGENT_MANGO:
                mServername = "com.melrolia.cloudagent.mangologin";
                break;
            case TYPE_CLOUDAGENT_LAN:
                mServername = "com.melrolia.wirelesshd";
                break;
            default:
                MyLog.e(TAG, "Error Cloud Item");
                return loginpluginstate;
        }

        try {
            pm.getPackageInfo(mServername, PackageManager.GET_ACTIVITIES);
            loginpluginstate = true;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            MyLog.w(TAG, "NameNotFoundException" + nameNotFoundException.toString());
        }

        return loginpluginstate;
    }

    /**
     * Same once-only registration as regBaiduCallback, for the .SugarSync appid and its own flag.
     */
    private void regSugarSyncCallback() {
        if (!mRegisterSugerSync) {
            if (icloudService != null) {
                try {
                    icloudService.registerCallback(
                            "com.melrolia.filemanager.SugarSync",
                            getCloudServiceCallBack());
                    mRegisterSugerSync = true;
                } catch (RemoteException e) {
                    MyLog.custException(TAG, "", e);
                    MyLog.e(TAG, "regSugarSyncCallBack Exp: [" + e.getMessage() + "]");
                }
            }
        }
    }

    /**
     * On a gIsRunningOnMango device the first entry is added without a package check and uses the
     * spinner_mango label. Otherwise it is added only when the baidulogin package is present. The
     * entries share the .Baidu appid and gBaiduRootPath, so initBaiduRootDir must already have
     * run.
     */
    private void initCloudServersList() {
        /** mango cloud server is supported by default **/
        if (gIsRunningOnMango) {
            mCloudServers.add(new CloudServer(
                    StorageType.TYPE_CLOUDAGENT_BAIDU,
                    R.string.spinner_mango,
                    gBaiduRootPath,
                    CloudServerType.CloudServer_TYPE_WAN,
                    "",
                    "com.melrolia.filemanager.Baidu"
                    ));
        }else {
            if(checkSupportCloudLogin(StorageType.TYPE_CLOUDAGENT_BAIDU)){
                mCloudServers.add(new CloudServer(StorageType.TYPE_CLOUDAGENT_BAIDU,
                        R.string.spinner_baidu,
                        gBaiduRootPath,
                        CloudServerType.CloudServer_TYPE_WAN,
                        "",
                        "com.melrolia.filemanager.Baidu"));

                // CDA setup starts only while the stored alert flag for this appid is false. When
                // both servers qualify it still runs once, because initCDAValuesAsync checks
                // mIsInitCDA.
                if(!isAlertNetworkUsage("com.melrolia.filemanager.Baidu")) {
                    initCDAValuesAsync();
                }
            }
        }

        if (checkSupportCloudLogin(StorageType.TYPE_CLOUDAGENT_SUGARSYNC)) {
            mCloudServers.add(new CloudServer(
                    StorageType.TYPE_CLOUDAGENT_SUGARSYNC,
                    R.string.spinner_sugarsync,
                    "/SugarSync/magicBriefcase",
                    CloudServerType.CloudServer_TYPE_WAN,
                    "",
                    "com.melrolia.filemanager.SugarSync"));

            if(!isAlertNetworkUsage("com.melrolia.filemanager.SugarSync")) {
                initCDAValuesAsync();
            }
        }

        if (checkSupportCloudLogin(StorageType.TYPE_CLOUDAGENT_LAN)){
            // Read later through isSupportLanDevice; it stays false when the LAN plugin package is
            // missing.
            mIsSupportLanDevice = true;

            // A single virtual entry stands for all LAN devices: type TYPE_CLOUDAGENT_LAN_VIRTUAL,
            // root File.separator ("/" on Android), LAN kind, and an empty description and appid.
            mCloudServers.add(new CloudServer(
                    StorageType.TYPE_CLOUDAGENT_LAN_VIRTUAL,
                    R.string.spinner_lan,
                    File.separator,
                    CloudServerType.CloudServer_TYPE_LAN,
                    "",
                    ""));

            LanDeviceUtil.refreshLanDevice(mContext);
        }
    }

    public void refreshLanDevices() {
    }

    public ICloudServiceCallBack getCloudServiceCallBack()
    {
        return mCallback;
    }

    /**
     * A null listener throws NullPointerException. A listener already present (by equals) throws
     * IllegalStateException, so a caller must unregister before registering the same object again.
     */
    public void regCallbackListener(CloudAgentCallbackListener listener)
    {
        if(listener == null){
            throw new NullPointerException();
        }

        if (!mCallbackListeners.contains(listener))
        {
            mCallbackListeners.add(listener);
        }
        else
        {
            throw new IllegalStateException();
        }
    }

    /**
     * A null listener throws NullPointerException; removing a listener that is not registered does
     * nothing.
     */
    public void unregCallbackListener(CloudAgentCallbackListener listener)
    {
        if(listener == null){
            throw new NullPointerException();
        }

        if (mCallbackListeners.contains(listener))
        {
            mCallbackListeners.remove(listener);
        }
    }

    public boolean isCloudAgentServiceConnected(){
        return mServiceConnected;
    }

    public ICloudService getCloudService(){
        return icloudService;
    }

    public List<CloudServer> getCloudServers(){
        return mCloudServers;
    }

    public boolean isCloudServerEmpty(){
        return mCloudServers.isEmpty();
    }

    public boolean isRunningOnMango() {
        return gIsRunningOnMango;
    }

    /**
     * Asks the service live on each call; returns false when the service is not connected or the
     * call throws RemoteException.
     */
    public boolean isLogin(int serverID) {
        if (icloudService != null) {
            try {
                return icloudService.hasLoginAccount(serverID);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The id picks the appid. With 2 or 1 the fixed .Baidu or .SugarSync appid is used and the
     * appid argument is ignored; with 4 the given appid is passed through. Any other id, or no
     * connected service, does nothing.
     */
    public void doAuth(String appid,int serverID) {
        if (icloudService != null) {
            switch (serverID) {
                case 2:
                    try {
                        icloudService.doAuth("com.melrolia.filemanager.Baidu",
                                serverID);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        icloudService.doAuth("com.melrolia.filemanager.SugarSync",
                                serverID);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    try {
                        icloudService.doAuth(appid,
                                serverID);

                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    public boolean isSupportLanDevice() {
        return mIsSupportLanDevice;
    }

    /** Cache whether to alert network via share references **/
    public boolean isAlertNetworkUsage(String string) {
        // The key is the appid plus "_ALERT_NETWORK_KEY"; for "com.melrolia.filemanager.Baidu" it
        // reads "com.melrolia.filemanager.Baidu_ALERT_NETWORK_KEY". A key never written, or an
        // empty or null argument, gives false.
        boolean isAlert = false;
        if(!TextUtils.isEmpty(string)) {
            SharedPreferences defPrefs = PreferenceManager
                    .getDefaultSharedPreferences(mContext.getApplicationContext());
            if (defPrefs != null) {
                isAlert = defPrefs.getBoolean(string + ALERT_NETWORK_KEY, false);
            }
        }
        return isAlert;
    }

    /** Cache whether to alert network via share references **/
    public void setAlertNetworkUsage(String cloudServer, boolean alert) {
        // An empty or null server name is ignored. commit writes synchronously and blocks the
        // caller until the value is stored, so isAlertNetworkUsage sees it at once.
        if(!TextUtils.isEmpty(cloudServer)) {
            SharedPreferences defPrefs = PreferenceManager
                    .getDefaultSharedPreferences(mContext.getApplicationContext());
            if (defPrefs != null) {
                SharedPreferences.Editor editor = defPrefs.edit();
                editor.putBoolean(cloudServer + ALERT_NETWORK_KEY, alert);
                editor.commit();
            }

        }
    }

    /**
     * The flag is set before posting, so any later call does nothing even if the posted task has
     * not run yet. new Handler() binds to the calling thread's Looper, so that thread must have
     * one; the CDA initialization then runs there after the current message finishes.
     */
    private void initCDAValuesAsync() {
        if(!mIsInitCDA){
            mIsInitCDA = true;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    CDAUtils.initCDAOneImageChinaMode(mContext);
                }
            });
        }
    }

    public static boolean isCloudServer(String appid) {
        // Null or empty appids return false before the list lookup.
        return !TextUtils.isEmpty(appid) && cloud_servers.contains(appid);
    }

    private void regLansCallback(){
        // Refreshes the device list first so getAllAppId returns the current devices; each appid
        // is then selected and registered with id 4 through regLanDiskServer.
        LanDeviceUtil.refreshLanDevice(mContext);
        List<String> appids = LanDeviceUtil.getAllAppId(mContext);
        for (String appid : appids) {
            regLanDiskServer(appid);
        }
    }

}
