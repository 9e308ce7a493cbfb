/*
 * Callback contract through which cloud-agent results reach the client. It reports share links,
 * renames, folder creation, deletes, quota, upload and download progress, completion and
 * cancellation, opened files, listings, thumbnails, logout and user info. Most callbacks carry an
 * int server argument, while resUserInfo receives the server as a String.
 */
package com.melrolia.cloudagent;

public interface CloudAgentCallbackListener {
    public abstract void resShareLink(String sharedFileIds,int server,String sharelink);

    public abstract void resRename(String fileID,int server,String folderid);

    public abstract void resCreateFolder(String fileID,int server,String folderid);

    public abstract void resDelete(String fileIDs,int server);

    public abstract void resQuota(String account,int server,long totalSize,long availableSize);

    public abstract void resUploadprogress(String localUriPath,int server,int perentage,String serverFilePath, String localFilePath);

    public abstract void resDownloadprogress(String fileID,int server,int perentage,String serverFilePath, String localFilePath);

    public abstract void resDownloaded(String fileID,int server, String localFilePath);

    public abstract void resUploaded(String fileID,int server,String serverFilePath);

    public abstract void resOpenFile(String fileID,int server,String serverFilePath, String localFilePath);

    public abstract void resListFiles(String dirid,int server);

    public abstract void resThumbnailPath(String localUriPath,int server,String thumbnailPath);

    /**
     * Two logout notifications: the LAN variant also passes the manager's IP address and port.
     */
    public abstract void serverLoginout();
    public abstract void serverLoginout_lan(String managerip,int managerport);

    /**
     * Cancellation callbacks pass both the server-side and the local path of the transfer, plus a
     * cancel type.
     */
    public abstract void resUploadcancel(String fileID,int server,int canceltype, String serverFilePath, String localFilePath);

    public abstract void resDownloadcancel(String fileID,int server,int canceltype, String serverFilePath, String localFilePath);

    public abstract void resUserInfo(String server, String useraccount);
}
