/*
 * Stand-in for the Cloud Agent 1 callback interface (com.melrolia.cloudagent.service), an outside
 * AIDL interface no registry serves: the 19 methods CloudAgentManager's Stub implements. Nothing
 * in the app obtains a v1 service, so nothing ever calls them.
 */
package com.melrolia.cloudagent.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callbacks a Cloud Agent 1 service would make with results, progress and sign-out, each keyed by
 * appid.
 */
public interface ICloudServiceCallBack extends IInterface {

	void resDownloadcancel(String appid, int state, int progress, String source, String target)
			throws RemoteException;

	void resUploadcancel(String appid, int state, int progress, String source, String target)
			throws RemoteException;

	void resDownloadprogress(String appid, int state, int progress, String source, String target)
			throws RemoteException;

	void resUploadprogress(String appid, int state, int progress, String source, String target)
			throws RemoteException;

	void resOpenFile(String appid, int state, String fileName, String mimeType)
			throws RemoteException;

	void resUserInfo(String appid, String jsonUserInfo) throws RemoteException;

	void resListFiles(String appid, int status) throws RemoteException;

	void resCreateFolder(String appid, int status, String jsonFileList) throws RemoteException;

	void resRename(String appid, int status, String jsonRenameResult) throws RemoteException;

	void resThumbnailPath(String appid, int state, String thumbPath) throws RemoteException;

	void resDelete(String appid, int status) throws RemoteException;

	void resQuota(String appid, int status, long usage, long quota) throws RemoteException;

	void resDownloaded(String appid, int state, String targetFileName) throws RemoteException;

	void resUploaded(String appid, int state, String targetFileName) throws RemoteException;

	void resMoveFile(String appid, int status, String targetFileName) throws RemoteException;

	void resCopyFile(String appid, int status, String targetFileName) throws RemoteException;

	void resShareLink(String appid, int state, String fullPath) throws RemoteException;

	void serverLoginout() throws RemoteException;

	void serverLoginout_lan(String appid, int type) throws RemoteException;

	/**
	 * Unlike an AIDL-generated Stub, this one has no onTransact, so calls from another process
	 * never reach these methods.
	 */
	abstract static class Stub extends Binder implements ICloudServiceCallBack {
		private static final String DESCRIPTOR = "com.melrolia.cloudagent.service.ICloudServiceCallBack";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
