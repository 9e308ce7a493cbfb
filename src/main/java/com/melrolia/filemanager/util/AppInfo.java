package com.melrolia.filemanager.util;

import android.graphics.drawable.Drawable;

/**
 * One row of the share-link app list: the app's icon and label, and the package and activity
 * class that receive the link.
 */
public class AppInfo {
	private Drawable mAppIcon;
	private String mAppName;
	private String mAppPkgName;
	private String mAppLauncherClassName;

	public Drawable getAppIcon() {
		return mAppIcon;
	}

	public void setAppIcon(Drawable appIcon) {
		mAppIcon = appIcon;
	}

	public String getAppName() {
		return mAppName;
	}

	public void setAppName(String appName) {
		mAppName = appName;
	}

	public String getAppPkgName() {
		return mAppPkgName;
	}

	public void setAppPkgName(String appPkgName) {
		mAppPkgName = appPkgName;
	}

	public String getAppLauncherClassName() {
		return mAppLauncherClassName;
	}

	public void setAppLauncherClassName(String appLauncherClassName) {
		mAppLauncherClassName = appLauncherClassName;
	}
}
