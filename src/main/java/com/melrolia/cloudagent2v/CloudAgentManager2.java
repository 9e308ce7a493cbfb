/*
 * Passes cloud-service results from a binder callback on to in-process listeners, and stores a
 * per-app network-alert preference. Results arrive on mCloudCallback. Most of its methods log when
 * the application's DEBUG flag is set, then call the method of the same name on every registered
 * CloudAgentCallbackListener2, in registration order. Listeners are added and removed with
 * regCallbackListener and unregCallbackListener; the list they live in is shared between those
 * calls and the binder callbacks. One instance is created lazily through
 * getCloudAgentManagerInstance, and it holds the application context used for both the debug check
 * and SharedPreferences.
 */
package com.melrolia.cloudagent2v;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.melrolia.cloudagent2.shared.ICloudServiceCallback;
import com.melrolia.cloudagent2.shared.StorageQuota;
import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.util.CDAUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudAgentManager2 {
    private static final String TAG = "CloudAgentLog";

    /**
     * Lazily created single instance; getCloudAgentManagerInstance sets it once and nothing clears
     * it, so it lives as long as the process.
     */
    private static CloudAgentManager2 cloudAgentManager2 = null;
    /**
     * Application context from getCloudAgentManagerInstance. Each debug check casts its
     * application context to FileManagerApp, so the application class must be FileManagerApp or
     * those callbacks throw ClassCastException.
     */
    private Context mContext = null;

    /**
     * Set to true on the first run of initCDAValuesAsync, so the CDA initialisation is posted only
     * once per instance.
     */
    private boolean mIsInitCDA = false;

    /**
     * For a call from another process, these methods run on a binder pool thread, not the main
     * thread, so listeners that touch views must post to the main thread themselves.
     */
    public ICloudServiceCallback mCloudCallback = new ICloudServiceCallback.Stub() {

        // Only logs; no listener receives the logout result.
        public void resLogoutCloud(String appid) throws RemoteException {
            if (((FileManagerApp) (mContext.getApplicationContext())).DEBUG)
                Log.e(TAG, "Callback.resLogoutCloud");

        }

        public void resQuota(String appid, int iStatus, long account, long used,
                             long remain) throws RemoteException {
            if (((FileManagerApp) (mContext.getApplicationContext())).DEBUG)
                Log.e(TAG, "Callback.resQuota");

            // Iterating the copy-on-write list walks a snapshot. A listener may therefore register
            // or unregister listeners during dispatch without a ConcurrentModificationException,
            // and the change takes effect from the next callback.
            for (CloudAgentCallbackListener2 listener : mCallbackListeners) {
                listener.resQuota(appid, iStatus, account, used, remain);
            }

        }

        public void resListFile(String appid, int iStatus, long pathId) {
            if (((FileManagerApp) (mContext.getApplicationContext())).DEBUG)
                Log.e(TAG, "Callback->resListFile in CloudAgentManager2.java"
                        + appid);

            for (CloudAgentCallbackListener2 listener : mCallbackListeners) {
                listener.resListFile(appid, iStatus, pathId);
            }
        }

        public void resOpenFile(String appid, int iStatus, String url,
                                long fileId, String mime, boolean isStream, String taskId)
                throws RemoteException {
            if (((FileManagerApp) (mContext.getApplicationContext())).DEBUG)
                Log.e(TAG, "Callback.resOpenFile");

            for (CloudAgentCallbackListener2 listener : mCallbackListeners) {
                listener.resOpenFile(appid, iStatus, url, fileId, mime, isStream,
                        taskId);
            }
        }

        public void resOpenFileProgress(String appid, int iStatus, int progress,
                                        long fileId, String taskId) throws RemoteException {
            if (((FileManagerApp) (mContext.getApplicationContext())).DEBUG)
                Log.e(TAG, "Callback.resOpenFileProgress");

            for (CloudAgentCallbackListener2 listener : mCallbackListeners) {
                listener.resOpenFileProgress(appid, iStatus, progress, fileId,
                        taskId);
            }
        }

        // Only logs the status; the cancel result is not passed to listeners.
        public void resCancelOpenFile(String appid, int iStatus, String taskId)
                throws RemoteException {
            if (((FileManagerApp) (mContext.getApplicationContext())).DEBUG)
                Log.e(TAG, "Callback.resCancelOpenFile iStatus=" + iStatus);

        }

        public void resDownloadFileComplete(String appid, int iStatus,
                                            long sourceFileId, String targetFolderPath, String taskId)
                throws RemoteException {
            if (((FileManagerApp) (mContext.getApplicationContext())).DEBUG)
                Log.e(TAG, "Callback.resDownloadFileComplete status= " + iStatus);

            for (CloudAgentCallbackListener2 listener : mCallbackListeners) {
                listener.resDownloadFileComplete(appid, iStatus, sourceFileId,
                        targetFolderPath, taskId);
            }
        }

        public void resDownloadFileProgress(String appid, int progress,
                                            long sourceFileId, String targetFolderPath, String taskId)
                throws RemoteException {
            if (((FileManagerApp) (mContext.getApplicationContext())).DEBUG)
                Log.e(TAG, "Callback.resDownloadFileProgress progress" + progress);

            for (CloudAgentCallbackListener2 listener : mCallbackListeners) {
                listener.resDownloadFileProgress(appid, progress, sourceFileId,
                        targetFolderPath, taskId);
            }
        }

        // Upload progress is logged but not passed to listeners.
        public void resUploadFileProgress(String appid, int progress,
                                          String sourceFilePath, long targetFolderId, String taskId)
                throws RemoteException {
            if (((FileManagerApp) (mContext.getApplicationContext())).DEBUG)
                Log.e(TAG, "Callback.resUploadFileProgress");
        }

        // Arguments are forwarded by position: parentFolderId becomes the listener's pathId and
        // newFolderId its dstPathId.
        public void resCreateFolder(String appid, int status, long parentFolderId,
                                    String newFolderName, long newFolderId) throws RemoteException {
            if (((FileManagerApp) (mContext.getApplicationContext())).DEBUG)
                Log.e(TAG, "Callback.resCreateFolder");

            for (CloudAgentCallbackListener2 listener : mCallbackListeners) {
                listener.resCreateFolder(appid, status, parentFolderId, newFolderName,
                        newFolderId);
            }
        }

        public void resDeleteFile(String appid, int iStatus, long[] fileId)
                throws RemoteException {
            if (((FileManagerApp) (mContext.getApplicationContext())).DEBUG)
                Log.e(TAG, "Callback.resDeleteFile");

            for (CloudAgentCallbackListener2 listener : mCallbackListeners) {
                listener.resDeleteFile(appid, iStatus, fileId);
            }
        }

        // The new file name is passed into the listener's String parameter named dstPathId.
        public void resRenameFile(String appid, int iStatus, long fileId,
                                  String newFileName) throws RemoteException {
            if (((FileManagerApp) (mContext.getApplicationContext())).DEBUG)
                Log.e(TAG, "Callback.resRenameFile in CloudAgentManager2; new name= "
                        + newFileName);

            for (CloudAgentCallbackListener2 listener : mCallbackListeners) {
                listener.resRenameFile(appid, iStatus, fileId, newFileName);
            }

        }

        public void resCopyFile(String appid, int iStatus,
                                long[] fileIdList, long targetFolderId)
                throws RemoteException {
            if (((FileManagerApp) (mContext.getApplicationContext())).DEBUG)
                Log.e(TAG, "Callback.resCopyFile");

            for (CloudAgentCallbackListener2 listener : mCallbackListeners) {
                listener.resCopyFile(appid, iStatus, fileIdList, targetFolderId);
            }
        }

        public void resMoveFile(String appid, int iStatus,
                                long[] fileIdList, long targetFolderId)
                throws RemoteException {
            if (((FileManagerApp) (mContext.getApplicationContext())).DEBUG)
                Log.e(TAG, "Callback.resMoveFile");

            for (CloudAgentCallbackListener2 listener : mCallbackListeners) {
                listener.resMoveFile(appid, iStatus, fileIdList, targetFolderId);
            }
        }

        @Override
        public void resThumbnail(String appid, int iStatus, long fileId,
                                 String savePath) throws RemoteException {
            if (((FileManagerApp) (mContext.getApplicationContext())).DEBUG)
                Log.e(TAG,
                        "Callback.resThumbnail->iStatus= " + iStatus
                                + " ->fileId= " + fileId);

            for (CloudAgentCallbackListener2 listener : mCallbackListeners) {
                listener.resThumbnail(appid, iStatus, fileId, savePath);
            }
        }

        // targetFodlerId is forwarded as the listener's pathId and newFileId as its dstPathId.
        @Override
        public void resUploadFileComplete(String appid, int status,
                                          String sourceFilePath, long targetFodlerId, String taskId,
                                          long newFileId) throws RemoteException {
            if (((FileManagerApp) (mContext.getApplicationContext())).DEBUG)
                Log.e(TAG, "Callback.resUploadFileComplete");

            for (CloudAgentCallbackListener2 listener : mCallbackListeners) {
                listener.resUploadFileComplete(appid, status, sourceFilePath,
                        targetFodlerId, taskId, newFileId);
            }
        }

        @Override
        public void resDownloadMultiFiles(String appid, int[] statusList,
                                          long[] sourceFileIdList, String[] targetFolderPathSaveList, String taskId)
                throws RemoteException {
            // Unlike most callbacks here, this log is written whether or not DEBUG is set; the
            // same holds for resUploadMultiFiles.
            Log.e(TAG, "Callback.resDownloadMultiFiles");

            for (CloudAgentCallbackListener2 listener : mCallbackListeners) {
                listener.resDownloadMultiFiles(appid, statusList, sourceFileIdList,
                        targetFolderPathSaveList, taskId);
            }
        }

        @Override
        public void resUploadMultiFiles(String appid, int[] statusList,
                                        String[] sourceFilePathList, long[] targetFolderIdList, String taskId)
                throws RemoteException {
            Log.e(TAG, "Callback.resUploadMultiFiles");

            for (CloudAgentCallbackListener2 listener : mCallbackListeners) {
                listener.resUploadMultiFiles(appid, statusList, sourceFilePathList,
                        targetFolderIdList, taskId);
            }
        }

        // Forwards without any logging.
        @Override
        public void resQuotaMulti(String appid, int status, StorageQuota[] storages)
                throws RemoteException {
            for (CloudAgentCallbackListener2 listener : mCallbackListeners) {
                listener.resQuotaMulti(appid, status, storages);
            }
        }
    };

    /**
     * CopyOnWriteArrayList lets registration on app threads interleave with dispatch on binder
     * threads without locking. Each add or remove copies the array, which suits a short list that
     * rarely changes.
     */
    private List<CloudAgentCallbackListener2> mCallbackListeners = new CopyOnWriteArrayList<CloudAgentCallbackListener2>();

    private CloudAgentManager2(Context context) {
        this.mContext = context;
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards. The
     * context argument matters only on the first call, and only its application context is stored,
     * so a passed-in Activity is not held.
     */
    public static final CloudAgentManager2 getCloudAgentManagerInstance(
            Context context) {
        if (cloudAgentManager2 == null) {
            Context appContext = context.getApplicationContext();
            cloudAgentManager2 = new CloudAgentManager2(appContext);
        }

        return cloudAgentManager2;
    }


    /**
     * Rejects null with NullPointerException and an already registered listener (compared by
     * equals) with IllegalStateException. Each listener therefore appears at most once and gets
     * one call per event.
     */
    public void regCallbackListener(CloudAgentCallbackListener2 listener) {
        if (listener == null) {
            throw new NullPointerException();
        } else if (mCallbackListeners.contains(listener)) {
            throw new IllegalStateException();
        } else {
            mCallbackListeners.add(listener);
        }
    }

    /**
     * Removing a listener that is not registered does nothing; only null throws.
     */
    public void unregCallbackListener(CloudAgentCallbackListener2 listener) {
        if (listener == null) {
            throw new NullPointerException();
        } else {
            if (mCallbackListeners.contains(listener)) {
                mCallbackListeners.remove(listener);
            }
        }
    }

    /**
     * Suffix appended to the app id to form the preference key. For example, appid "drive" gives
     * the key "drive_ALERT_NETWORK_KEY", so each app id keeps its own flag.
     */
    private String ALERT_NETWORK_KEY = "_ALERT_NETWORK_KEY";


    /**
     * Reads the per-app flag from the default SharedPreferences; a null or empty appid, or a key
     * never written, yields false.
     */
    public boolean isAlertNetworkUsage(String appid) {
        boolean res = false;
        if (!TextUtils.isEmpty(appid)) {
            SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            if (defPrefs != null) {
                res = defPrefs.getBoolean(appid + ALERT_NETWORK_KEY, false);
            }
        }
        return res;
    }


    /**
     * A null or empty appid is ignored. commit writes to disk synchronously on the calling thread
     * before returning.
     */
    public void setAlertNetworkUsage(String appid, boolean isAlert) {
        if (!TextUtils.isEmpty(appid)) {
            SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            if (defPrefs != null) {
                SharedPreferences.Editor editor = defPrefs.edit();
                editor.putBoolean(appid + ALERT_NETWORK_KEY, isAlert);
                editor.commit();
            }
        }
    }

    /**
     * Posts CDAUtils.initCDAOneImageChinaMode to run later rather than inline. The flag is set
     * before posting, so a second call does nothing even if the first run has not happened yet.
     * new Handler() binds to the calling thread's Looper, so a call from a thread without one
     * throws RuntimeException.
     */
    private void initCDAValuesAsync() {
        if (!mIsInitCDA) {
            mIsInitCDA = true;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    CDAUtils.initCDAOneImageChinaMode(mContext);
                }
            });
        }
    }

}
