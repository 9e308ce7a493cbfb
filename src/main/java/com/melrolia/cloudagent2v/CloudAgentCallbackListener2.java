/*
 * Callbacks for the results of cloud operations, each tagged with the app id the result belongs
 * to, and most carrying a status code. CloudAgentManager2 calls these from its binder callback,
 * one listener after another in registration order. resLogoutCloud, resUploadFileProgress and
 * resCancelOpenFile get no calls from it, so an implementer only learns of uploads through the
 * complete and multi-file callbacks.
 */
package com.melrolia.cloudagent2v;

import com.melrolia.cloudagent2.shared.StorageQuota;

public interface CloudAgentCallbackListener2 {

    void resLogoutCloud(String appid);

    void resQuota(String appid, int iStatus, long account, long used, long remain);

    void resListFile(String appid, int iStatus, long pathId);

    void resUploadFileProgress(String appid, int progress, String sourcePath, long pathId, String taskId);

    /**
     * From CloudAgentManager2, pathId is the target folder id and dstPathId is the id of the newly
     * uploaded file.
     */
    void resUploadFileComplete(String appid, int status, String sourcePath, long pathId, String taskId,
                               long dstPathId);

    void resUploadMultiFiles(String appId, int[] status, String[] sourcePath, long[] pathId,
                             String taskId);

    void resDownloadMultiFiles(String appId, int[] status, long[] sourcePathId, String[] targetPath,
                               String taskId);

    void resOpenFile(String appid, int iStatus, String url, long fileId, String mime, boolean isStream, String taskId);

    void resOpenFileProgress(String appid, int iStatus, int progress, long fileId, String taskId);

    void resCancelOpenFile(String appid, int iStatus, String taskId);

    void resDownloadFileComplete(String appid, int status, long pathId, String targetPath, String taskId);

    void resDownloadFileProgress(String appid, int progress, long pathId, String targetPath, String taskId);

    /**
     * From CloudAgentManager2, pathId is the parent folder id, pathName is the new folder's name
     * and dstPathId is the new folder's id.
     */
    void resCreateFolder(String appid, int status, long pathId, String pathName, long dstPathId);

    void resDeleteFile(String appid, int status, long[] pathId);

    /**
     * Despite its name, dstPathId receives the new file name from CloudAgentManager2.
     */
    void resRenameFile(String appid, int status, long srcPathId, String dstPathId);

    void resCopyFile(String appid, int status, long[] sourcePathId, long targetPathId);

    void resMoveFile(String appid, int status, long[] sourcePathId, long dstPathId);

    void resThumbnail(String appid, int status, long pathId, String targetPath);

    void resQuotaMulti(String appid, int status, StorageQuota[] storages);
}
