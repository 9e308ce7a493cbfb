/*
 * Plain holder for one entry in the server list: its StorageType, label string resource id, root
 * path, WAN or LAN kind, description text and appid.
 */
package com.melrolia.cloudagent;

import com.melrolia.filemanager.data.StorageType;

public class CloudServer {
    public StorageType mServerID;
    public int mDescriptionID;
    public String mDescription;
    public String mRoot;
    public CloudServerType mType;
    public String mAppID;

    public CloudServer(StorageType id,int descriptionID,String root,CloudServerType type,String description,String appID)
    {
        mServerID=id;
        mDescriptionID=descriptionID;
        mRoot=root;
        mType=type;
        mDescription=description;
        mAppID=appID;
    }

}
