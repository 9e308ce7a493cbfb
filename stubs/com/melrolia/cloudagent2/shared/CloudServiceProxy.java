/*
 * Stand-in for the Cloud Agent 2 client SDK (com.melrolia.cloudagent2.shared), which no registry
 * serves. The real proxy talks to the cloud agent app's service; this one is that service, in
 * process, with a single account: the "local cloud" of LocalCloudStore, whose files live in the
 * folder named by the system property "localcloud.dir" (default: "localcloud" in the app's files
 * dir). Every req* call runs on one worker thread shared by all proxies, does the file operation
 * and answers through the callback registered for its appid, with status 0 on success (500
 * failed, 502 cancelled, 504 name exists). Task ids are random UUIDs.
 */
package com.melrolia.cloudagent2.shared;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.melrolia.cloudagent2.shared.feature.ShareLinkInfo;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudServiceProxy {
	private static final String TAG = "CloudServiceProxy";
	/** doCommand: does the cloud type in the bundle have the feature bit in "supportFlag"? */
	private static final int COMMAND_IS_SUPPORT = 101;
	/**
	 * The local cloud's feature bits for COMMAND_IS_SUPPORT: none. Bit 1 asks for a read-only root
	 * that lists disks; the local cloud's root is a plain, writable folder.
	 */
	private static final int SUPPORTED_FEATURES = 0;

	private static final ExecutorService sWorker = Executors.newSingleThreadExecutor();
	private static final Map<String, ICloudServiceCallback> sCallbacks =
			Collections.synchronizedMap(new HashMap<String, ICloudServiceCallback>());
	private static final Map<String, LocalCloudStore.Transfer> sTransfers =
			Collections.synchronizedMap(new HashMap<String, LocalCloudStore.Transfer>());

	private final Context mContext;

	private abstract static class Job {
		/** callback is null when nothing is registered for the appid. */
		abstract void run(ICloudServiceCallback callback) throws RemoteException;
	}

	public CloudServiceProxy(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public CloudAccountInfo[] getCloudAccountInfos() throws RemoteException {
		LocalCloudStore store = LocalCloudStore.get(mContext);
		if (store.signedOut) {
			return new CloudAccountInfo[0];
		}
		return new CloudAccountInfo[] {account(store)};
	}

	public void registerCallback(String appid, ICloudServiceCallback callback) throws RemoteException {
		sCallbacks.put(appid, callback);
	}

	/** option is not used by the local cloud. */
	public void reqListFile(final String appid, final long pathId, boolean option)
			throws RemoteException {
		post(appid, new Job() {
			void run(ICloudServiceCallback callback) throws RemoteException {
				int status = LocalCloudStore.STATUS_OK;
				try {
					store(appid).refresh(pathId);
				} catch (LocalCloudStore.Failure e) {
					status = failed(e);
				}
				if (callback != null) {
					callback.resListFile(appid, status, pathId);
				}
			}
		});
	}

	public void reqQuota(final String appid) throws RemoteException {
		post(appid, new Job() {
			void run(ICloudServiceCallback callback) throws RemoteException {
				int status = LocalCloudStore.STATUS_OK;
				long[] quota = new long[3];
				try {
					quota = store(appid).quota();
				} catch (LocalCloudStore.Failure e) {
					status = failed(e);
				}
				if (callback != null) {
					callback.resQuota(appid, status, quota[0], quota[1], quota[2]);
				}
			}
		});
	}

	/** Drops the account from the list and broadcasts account_change with status 0 (removed). */
	public void reqLogoutCloud(final String appid) throws RemoteException {
		post(appid, new Job() {
			void run(ICloudServiceCallback callback) throws RemoteException {
				try {
					store(appid).signedOut = true;
				} catch (LocalCloudStore.Failure e) {
					failed(e);
					return;
				}
				if (callback != null) {
					callback.resLogoutCloud(appid);
				}
				mContext.sendBroadcast(new Intent("com.melrolia.cloudagent2.account_change")
						.putExtra("status", 0).putExtra("accountId", LocalCloudStore.ACCOUNT_ID));
			}
		});
	}

	/** Copies the file to the cache dir and answers with its path; returns the task id. */
	public String reqOpenFile(final String appid, final long fileId) throws RemoteException {
		final String taskId = UUID.randomUUID().toString();
		final LocalCloudStore.Transfer transfer = new LocalCloudStore.Transfer() {
			void onProgress(int percent) {
				try {
					ICloudServiceCallback callback = sCallbacks.get(appid);
					if (callback != null) {
						callback.resOpenFileProgress(appid, LocalCloudStore.STATUS_OK, percent, fileId, taskId);
					}
				} catch (RemoteException e) {
					Log.w(TAG, "resOpenFileProgress", e);
				}
			}
		};
		sTransfers.put(taskId, transfer);
		post(appid, new Job() {
			void run(ICloudServiceCallback callback) throws RemoteException {
				int status = LocalCloudStore.STATUS_OK;
				String path = null;
				String mimeType = null;
				try {
					LocalCloudStore store = store(appid);
					File folder = mContext.getExternalCacheDir() != null ? mContext.getExternalCacheDir()
							: mContext.getCacheDir();
					path = store.copyOut(fileId, new File(folder, "localcloud_open"), true, transfer).getPath();
					mimeType = store.mimeTypeOf(fileId);
				} catch (LocalCloudStore.Failure e) {
					status = failed(e);
				} finally {
					sTransfers.remove(taskId);
				}
				if (callback != null) {
					callback.resOpenFile(appid, status, path, fileId, mimeType, false, taskId);
				}
			}
		});
		return taskId;
	}

	public void reqCancelOpenFile(final String appid, final String taskId) throws RemoteException {
		final boolean running = cancel(taskId);
		post(appid, new Job() {
			void run(ICloudServiceCallback callback) throws RemoteException {
				if (callback != null) {
					callback.resCancelOpenFile(appid,
							running ? LocalCloudStore.STATUS_OK : LocalCloudStore.STATUS_FAILED, taskId);
				}
			}
		});
	}

	/**
	 * Copies the file into targetFolder (under a free name); progress and the end name the copy's
	 * full path. Returns the task id. option is not used by the local cloud.
	 */
	public String reqDownloadFile(final String appid, final long fileId, final String targetFolder,
			boolean option) throws RemoteException {
		final String taskId = UUID.randomUUID().toString();
		final LocalCloudStore.Transfer transfer = downloadTransfer(appid, fileId, taskId);
		sTransfers.put(taskId, transfer);
		post(appid, new Job() {
			void run(ICloudServiceCallback callback) throws RemoteException {
				int status = LocalCloudStore.STATUS_OK;
				try {
					store(appid).copyOut(fileId, new File(targetFolder), false, transfer);
				} catch (LocalCloudStore.Failure e) {
					status = failed(e);
				} finally {
					sTransfers.remove(taskId);
				}
				if (callback != null) {
					callback.resDownloadFileComplete(appid, status, fileId,
							transfer.target != null ? transfer.target.getPath() : targetFolder, taskId);
				}
			}
		});
		return taskId;
	}

	/** The download ends with resDownloadFileComplete, status 502. */
	public void reqCancelDownloadFile(String appid, String taskId) throws RemoteException {
		cancel(taskId);
	}

	/** Copies each file or folder into targetFolder; option is not used by the local cloud. */
	public void reqDownloadMultiFiles(final String appid, final long[] fileIds,
			final String targetFolder, boolean option) throws RemoteException {
		final String taskId = UUID.randomUUID().toString();
		post(appid, new Job() {
			void run(ICloudServiceCallback callback) throws RemoteException {
				int[] statusList = new int[fileIds.length];
				String[] targetPaths = new String[fileIds.length];
				for (int i = 0; i < fileIds.length; i++) {
					LocalCloudStore.Transfer transfer = downloadTransfer(appid, fileIds[i], taskId);
					try {
						targetPaths[i] = store(appid).copyOut(fileIds[i], new File(targetFolder), false,
								transfer).getPath();
					} catch (LocalCloudStore.Failure e) {
						statusList[i] = failed(e);
					}
				}
				if (callback != null) {
					callback.resDownloadMultiFiles(appid, statusList, fileIds, targetPaths, taskId);
				}
			}
		});
	}

	/** Copies each local file or folder into the cloud folder; option is not used by the local cloud. */
	public void reqUploadMultiFiles(final String appid, final String[] localPaths,
			final long targetFolderId, boolean option) throws RemoteException {
		final String taskId = UUID.randomUUID().toString();
		post(appid, new Job() {
			void run(ICloudServiceCallback callback) throws RemoteException {
				int[] statusList = new int[localPaths.length];
				long[] targetFolderIds = new long[localPaths.length];
				for (int i = 0; i < localPaths.length; i++) {
					final String localPath = localPaths[i];
					targetFolderIds[i] = targetFolderId;
					LocalCloudStore.Transfer transfer = new LocalCloudStore.Transfer() {
						void onProgress(int percent) {
							try {
								ICloudServiceCallback progressCallback = sCallbacks.get(appid);
								if (progressCallback != null) {
									progressCallback.resUploadFileProgress(appid, percent, localPath,
											targetFolderId, taskId);
								}
							} catch (RemoteException e) {
								Log.w(TAG, "resUploadFileProgress", e);
							}
						}
					};
					try {
						store(appid).copyIn(new File(localPath), targetFolderId, transfer);
					} catch (LocalCloudStore.Failure e) {
						statusList[i] = failed(e);
					}
				}
				if (callback != null) {
					callback.resUploadMultiFiles(appid, statusList, localPaths, targetFolderIds, taskId);
				}
			}
		});
	}

	/** The answer carries the last failure's status, or 0 when every file moved. */
	public void reqMoveFile(final String appid, final long[] fileIds, final long targetFolderId)
			throws RemoteException {
		post(appid, new Job() {
			void run(ICloudServiceCallback callback) throws RemoteException {
				int status = LocalCloudStore.STATUS_OK;
				for (long fileId : fileIds) {
					try {
						store(appid).move(fileId, targetFolderId);
					} catch (LocalCloudStore.Failure e) {
						status = failed(e);
					}
				}
				if (callback != null) {
					callback.resMoveFile(appid, status, fileIds, targetFolderId);
				}
			}
		});
	}

	/** The answer carries the last failure's status, or 0 when every file is gone. */
	public void reqDeleteFile(final String appid, final long[] fileIds) throws RemoteException {
		post(appid, new Job() {
			void run(ICloudServiceCallback callback) throws RemoteException {
				int status = LocalCloudStore.STATUS_OK;
				for (long fileId : fileIds) {
					try {
						store(appid).delete(fileId);
					} catch (LocalCloudStore.Failure e) {
						status = failed(e);
					}
				}
				if (callback != null) {
					callback.resDeleteFile(appid, status, fileIds);
				}
			}
		});
	}

	public void reqCreateFolder(final String appid, final long parentId, final String name)
			throws RemoteException {
		post(appid, new Job() {
			void run(ICloudServiceCallback callback) throws RemoteException {
				int status = LocalCloudStore.STATUS_OK;
				long newId = -1;
				try {
					newId = store(appid).createFolder(parentId, name);
				} catch (LocalCloudStore.Failure e) {
					status = failed(e);
				}
				if (callback != null) {
					callback.resCreateFolder(appid, status, parentId, name, newId);
				}
			}
		});
	}

	public void reqRenameFile(final String appid, final long fileId, final String newName)
			throws RemoteException {
		post(appid, new Job() {
			void run(ICloudServiceCallback callback) throws RemoteException {
				int status = LocalCloudStore.STATUS_OK;
				try {
					store(appid).rename(fileId, newName);
				} catch (LocalCloudStore.Failure e) {
					status = failed(e);
				}
				if (callback != null) {
					callback.resRenameFile(appid, status, fileId, newName);
				}
			}
		});
	}

	/** Answers with the path of a PNG scaled to fit width x height, or "" when it failed. */
	public void reqThumbnail(final String appid, final long fileId, final int width, final int height)
			throws RemoteException {
		post(appid, new Job() {
			void run(ICloudServiceCallback callback) throws RemoteException {
				int status = LocalCloudStore.STATUS_OK;
				String path = "";
				try {
					path = store(appid).thumbnail(fileId, width, height).getPath();
				} catch (LocalCloudStore.Failure e) {
					status = failed(e);
				}
				if (callback != null) {
					callback.resThumbnail(appid, status, fileId, path);
				}
			}
		});
	}

	/** 1 when the account can hand out share links (the local cloud can), else 0. */
	public int getShareLinkSupportFlag(long accountId) throws RemoteException {
		boolean signedIn = !LocalCloudStore.get(mContext).signedOut;
		return signedIn && accountId == LocalCloudStore.ACCOUNT_ID ? 1 : 0;
	}

	/** The file's content URI, served by LocalCloudProvider; null for an unknown account or file. */
	public ShareLinkInfo getShareLinkInfo(long accountId, long fileId) throws RemoteException {
		if (getShareLinkSupportFlag(accountId) == 0 || fileId == LocalCloudStore.ROOT_ID
				|| LocalCloudStore.get(mContext).pathOf(fileId) == null) {
			return null;
		}
		return new ShareLinkInfo(ContentUris.withAppendedId(LocalCloudProvider.FILE_URI, fileId).toString());
	}

	/** Knows command 101 only; other commands answer null. */
	public Bundle doCommand(long accountId, int command, Bundle in) throws RemoteException {
		if (command != COMMAND_IS_SUPPORT || in == null) {
			return null;
		}
		Bundle out = new Bundle();
		out.putBoolean("isSupport", LocalCloudStore.CLOUD_NAME.equals(in.getString("cloudType"))
				&& (SUPPORTED_FEATURES & in.getInt("supportFlag")) != 0);
		return out;
	}

	private CloudAccountInfo account(LocalCloudStore store) {
		return new CloudAccountInfo(LocalCloudStore.ACCOUNT_ID, store.mRoot.getName(),
				LocalCloudStore.CLOUD_NAME, new CloudNodeInfo(LocalCloudStore.CLOUD_NAME));
	}

	/** The store, if appid is the local cloud account's and it is signed in. */
	private LocalCloudStore store(String appid) throws LocalCloudStore.Failure {
		LocalCloudStore store = LocalCloudStore.get(mContext);
		if (store.signedOut || !account(store).getAppId(mContext, LocalCloudStore.CLOUD_NAME).equals(appid)) {
			throw new LocalCloudStore.Failure(LocalCloudStore.STATUS_FAILED, "no account " + appid);
		}
		return store;
	}

	private LocalCloudStore.Transfer downloadTransfer(final String appid, final long fileId,
			final String taskId) {
		return new LocalCloudStore.Transfer() {
			void onProgress(int percent) {
				try {
					ICloudServiceCallback callback = sCallbacks.get(appid);
					if (callback != null) {
						callback.resDownloadFileProgress(appid, percent, fileId, target.getPath(), taskId);
					}
				} catch (RemoteException e) {
					Log.w(TAG, "resDownloadFileProgress", e);
				}
			}
		};
	}

	private static boolean cancel(String taskId) {
		LocalCloudStore.Transfer transfer = sTransfers.get(taskId);
		if (transfer != null) {
			transfer.cancelled = true;
		}
		return transfer != null;
	}

	private static int failed(LocalCloudStore.Failure e) {
		Log.w(TAG, e.getMessage());
		return e.status;
	}

	private static void post(final String appid, final Job job) {
		sWorker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					job.run(sCallbacks.get(appid));
				} catch (RemoteException e) {
					Log.w(TAG, "callback for " + appid + " failed", e);
				}
			}
		});
	}
}
