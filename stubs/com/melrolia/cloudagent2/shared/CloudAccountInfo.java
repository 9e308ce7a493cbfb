/*
 * Stand-in for the Cloud Agent 2 client SDK (com.melrolia.cloudagent2.shared), which no registry
 * serves: one signed-in cloud account as CloudServiceProxy.getCloudAccountInfos lists it. The only
 * account of this stand-in is the "local cloud" (see LocalCloudStore for where its files live).
 */
package com.melrolia.cloudagent2.shared;

import android.content.Context;
import android.net.Uri;

public class CloudAccountInfo {
	public long id;
	public String displayName;
	public String cloudType;
	public CloudNodeInfo cloudNodeInfo;

	CloudAccountInfo(long id, String displayName, String cloudType, CloudNodeInfo cloudNodeInfo) {
		this.id = id;
		this.displayName = displayName;
		this.cloudType = cloudType;
		this.cloudNodeInfo = cloudNodeInfo;
	}

	/**
	 * The provider table of this account's files, with the columns of
	 * CloudStorageColumnInfo.CloudFile_Projection; a file's own URI is this one with its _id
	 * appended.
	 */
	public Uri getFileUri() {
		return LocalCloudProvider.FILE_URI;
	}

	/**
	 * The id the app registers its callback under and passes to every req* call:
	 * "package/cloudName/accountId", for example "com.melrolia.filemanager/LocalCloud/1".
	 */
	public String getAppId(Context context, String cloudName) {
		return context.getPackageName() + "/" + cloudName + "/" + id;
	}
}
