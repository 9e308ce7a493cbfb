/*
 * Stand-in for the Cloud Agent 2 client SDK (com.melrolia.cloudagent2.shared), which no registry
 * serves: the AIDL-shaped callback interface through which the cloud agent answers each req* call
 * of CloudServiceProxy. Here CloudServiceProxy calls it in-process from its worker thread; the
 * methods are the 19 that CloudAgentManager2's Stub implements.
 */
package com.melrolia.cloudagent2.shared;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICloudServiceCallback extends IInterface {

	void resLogoutCloud(String appid) throws RemoteException;

	/** used, available and total are byte counts, in that order. */
	void resQuota(String appid, int status, long used, long available, long total)
			throws RemoteException;

	void resListFile(String appid, int status, long pathId) throws RemoteException;

	void resOpenFile(String appid, int status, String url, long fileId, String mime,
			boolean isStream, String taskId) throws RemoteException;

	void resOpenFileProgress(String appid, int status, int progress, long fileId, String taskId)
			throws RemoteException;

	void resCancelOpenFile(String appid, int status, String taskId) throws RemoteException;

	void resDownloadFileComplete(String appid, int status, long sourceFileId,
			String targetFilePath, String taskId) throws RemoteException;

	void resDownloadFileProgress(String appid, int progress, long sourceFileId,
			String targetFilePath, String taskId) throws RemoteException;

	void resUploadFileProgress(String appid, int progress, String sourceFilePath,
			long targetFolderId, String taskId) throws RemoteException;

	void resCreateFolder(String appid, int status, long parentFolderId, String newFolderName,
			long newFolderId) throws RemoteException;

	void resDeleteFile(String appid, int status, long[] fileIds) throws RemoteException;

	void resRenameFile(String appid, int status, long fileId, String newFileName)
			throws RemoteException;

	void resCopyFile(String appid, int status, long[] fileIds, long targetFolderId)
			throws RemoteException;

	void resMoveFile(String appid, int status, long[] fileIds, long targetFolderId)
			throws RemoteException;

	void resThumbnail(String appid, int status, long fileId, String savePath)
			throws RemoteException;

	void resUploadFileComplete(String appid, int status, String sourceFilePath,
			long targetFolderId, String taskId, long newFileId) throws RemoteException;

	void resDownloadMultiFiles(String appid, int[] statusList, long[] sourceFileIds,
			String[] targetFilePaths, String taskId) throws RemoteException;

	void resUploadMultiFiles(String appid, int[] statusList, String[] sourceFilePaths,
			long[] targetFolderIds, String taskId) throws RemoteException;

	void resQuotaMulti(String appid, int status, StorageQuota[] storages) throws RemoteException;

	/**
	 * Unlike an AIDL-generated Stub, this one has no onTransact and no asInterface, so a
	 * transaction sent to it through the Binder reaches none of the res* methods; they run only
	 * when they are called directly on the object in the same process.
	 */
	abstract static class Stub extends Binder implements ICloudServiceCallback {
		private static final String DESCRIPTOR = "com.melrolia.cloudagent2.shared.ICloudServiceCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
