/*
 * Describes one storage entry in the lists: its type, root path, description, whether it is
 * removable, and an app id. The cloud account and root id are not set by the constructor and stay
 * null until their setters run.
 */
package com.melrolia.filemanager.data;

import com.melrolia.cloudagent2.shared.CloudAccountInfo;

import java.io.File;

public class SpinnerListItem {
	/**
	 * Uses File.separator, so the default cloud root is the platform's path separator.
	 */
	public static final String DEFAULT_CLOUD_ROOT = File.separator;
	public static final String DEFAULT_CLOUD_ROOT_ID_FORMAT = "0";
	public static final String DEFAULT_CLOUD_ROOT_ID = "/0";
	
	public StorageType type;
	public String root;
	public String description;
	public boolean isRemovable;
	public String appid;
	public CloudAccountInfo cloudAccountInfo = null;
	public String rootId;

	public SpinnerListItem(StorageType type, String root, String description
			, boolean isRemovable, String appid) {
		this.type = type;
		this.root = root;
		this.description = description;
		this.isRemovable = isRemovable;
		this.appid = appid;
	}

	public void setCloudAccountInfo(CloudAccountInfo accountInfo){
		cloudAccountInfo = accountInfo;
	}
	
	public CloudAccountInfo getCloudAccountInfo(){
		return cloudAccountInfo;
	}
	
	public void setRootId(String root_id){
		rootId = root_id;
	}
	
	public String getRootId(){
		return rootId;
	}
}
