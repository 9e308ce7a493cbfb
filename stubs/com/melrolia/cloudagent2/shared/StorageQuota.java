/*
 * Stand-in for the Cloud Agent 2 client SDK (com.melrolia.cloudagent2.shared), which no registry
 * serves: the per-storage quota that resQuotaMulti carries (byte counts). The local cloud has a
 * single storage and answers quota requests with resQuota, so nothing here fills it in.
 */
package com.melrolia.cloudagent2.shared;

public class StorageQuota {
	public String storageName;
	public long freeSize;
	public long usedSize;
	public long totalSize;
}
