/*
 * Checks whether a package is installed and enabled, and opens either a store listing or the
 * system app-details screen for it. isCloudAgentOnline maps PackageManager's enabled setting onto
 * the STATUS_ constants and reports a missing package through the exception the lookup throws.
 * install chooses one of four links from two tests: whether CDAUtils reports the China download
 * mode, and whether the matching store app is on the device. Every method is static, keeps no
 * state, and returns early on a null context or an empty package name.
 */
package com.melrolia.common.cloud;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.melrolia.filemanager.R;
import com.melrolia.filemanager.util.CDAUtils;

public class CloudHelper {
    public static final String CLOUDAGENT_PACKAGE_NAME = "com.melrolia.cloudagent2";

    /**
     * Results of isCloudAgentOnline. STATUS_UNKNOWN also covers a null context, an empty name, or
     * an enabled-setting value the switch does not list.
     */
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_INSTALLED = 1;
    public static final int STATUS_NOT_INSTALLED = 2;
    public static final int STATUS_DISABLED = 3;

    public static int isCloudAgentOnline(Context context, String packageName) {
        int status = STATUS_UNKNOWN;
        if (context == null || TextUtils.isEmpty(packageName)) {
            return status;
        }

        PackageManager pm = context.getPackageManager();
        try {
            // DEFAULT counts as installed because it means the manifest's own enabled state
            // applies, and all three disabled variants collapse to STATUS_DISABLED.
            int enableSetting = pm.getApplicationEnabledSetting(packageName);
            switch (enableSetting) {
            case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                status = STATUS_INSTALLED;
                break;
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
                status = STATUS_DISABLED;
                break;
            }
        } catch (IllegalArgumentException e) {
            // thrown when the package is not installed
            e.printStackTrace();
            status = STATUS_NOT_INSTALLED;
        }

        return status;
    }

    /**
     * packageName only gates the early return, and every link built below names
     * CLOUDAGENT_PACKAGE_NAME instead.
     */
    public static void install(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return;
        }

        CDAUtils.initCDAOneImageChinaMode(context);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri link = null;
        if (CDAUtils.isLocaleChinaModeDownLoad(context)) {
            PackageInfo packinfo=null;
            try {
                // In China mode the store app is looked up by package name. If it is present, the
                // market URI is aimed at its search activity through an explicit component; if it
                // is absent, a web detail page goes to whatever handles the link.
                packinfo = context.getPackageManager().getPackageInfo("com.qihoo.appstore", 0);
            } catch (PackageManager.NameNotFoundException e) {
                packinfo = null;
                e.printStackTrace();
            }
            if(packinfo != null) {
                ComponentName cn = new ComponentName("com.qihoo.appstore","com.qihoo.appstore.activities.SearchDistributionActivity");
                intent.setComponent(cn);
                link = Uri.parse("market://details?id=" + CLOUDAGENT_PACKAGE_NAME);
            }else{
             link = Uri.parse("http://m.app.so.com/detail/index?pname=" + CLOUDAGENT_PACKAGE_NAME + "&id=2147700");
            }
        } else {
            PackageInfo packinfo=null;
            try {
                packinfo = context.getPackageManager().getPackageInfo("com.android.vending", 0);
            } catch (PackageManager.NameNotFoundException e) {
                packinfo = null;
                e.printStackTrace();
            }
            // Outside China mode an installed Play Store lets the market scheme resolve to it;
            // without it, the https listing goes to a browser.
            if(packinfo != null) {
                link = Uri.parse("market://details?id=" + CLOUDAGENT_PACKAGE_NAME);
            } else {
                link = Uri.parse("https://play.google.com/store/apps/details?id=" + CLOUDAGENT_PACKAGE_NAME);
            }
        }
        // If nothing can handle the intent, a short toast reports it instead of the exception
        // reaching the caller.
        try {
            intent.setData(link);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.download_cloudagent_page_open_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the system settings page for packageName through a package: URI. If no settings
     * activity answers, the error is only logged and the user sees nothing.
     */
    public static void detail(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return;
        }

        Uri link = Uri.parse("package:" + packageName);
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(link);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
