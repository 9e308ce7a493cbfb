/*
 * Stand-in for the Cloud Agent 2 client SDK (com.melrolia.cloudagent2.shared), which no registry
 * serves: the description of the cloud service an account belongs to (its name and icon). The only
 * cloud of this stand-in is the "local cloud" of LocalCloudStore.
 */
package com.melrolia.cloudagent2.shared;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class CloudNodeInfo {
	public String cloudName;

	CloudNodeInfo(String cloudName) {
		this.cloudName = cloudName;
	}

	public Drawable getIcon(Context context) {
		return context.getResources().getDrawable(android.R.drawable.ic_menu_upload, null);
	}
}
