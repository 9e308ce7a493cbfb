/*
 * Stand-in for the Cloud Agent 2 client SDK (com.melrolia.cloudagent2.shared.feature), which no
 * registry serves: the share link CloudServiceProxy.getShareLinkInfo hands out. For the local
 * cloud the link is the file's content URI served by LocalCloudProvider.
 */
package com.melrolia.cloudagent2.shared.feature;

public class ShareLinkInfo {
	private final String mShareLink;

	public ShareLinkInfo(String shareLink) {
		mShareLink = shareLink;
	}

	public String getShareLink() {
		return mShareLink;
	}
}
