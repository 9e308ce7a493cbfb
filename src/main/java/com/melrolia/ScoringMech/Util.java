/*
 * Static device checks: whether the Google Play Store package is present, and whether the SIM or
 * locale country is China.
 */
package com.melrolia.ScoringMech;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class Util {

    public static boolean isGooglePlayInstalled(Context context) {

        PackageManager pm = context.getPackageManager();
        boolean bRet = false;
        try {
            // A missing package raises NameNotFoundException and gives false; a package labelled
            // "Market" also counts as not installed.
            PackageInfo info = pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
            String label = (String) info.applicationInfo.loadLabel(pm);
            bRet = ((label != null) && !label.equals("Market"));
        } catch (PackageManager.NameNotFoundException e) {
            bRet = false;
        }
        return bRet;
    }

    public static boolean isChinaVer(Context context) {
        TelephonyManager tmManager = (TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE);
        String szCountry = null;
        // The SIM country is read only when the SIM is ready. Otherwise, or when it is null, the
        // default locale's three-letter code is used, and the match accepts two-letter,
        // three-letter and numeric forms, ignoring case.
        if(tmManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            szCountry = tmManager.getSimCountryIso();
        }
        if(szCountry == null) {
            szCountry = Locale.getDefault().getISO3Country();
        }
        return (szCountry.equalsIgnoreCase("CN") 
                    || szCountry.equalsIgnoreCase("CHN")
                    || szCountry.equalsIgnoreCase("156"));
    }
}
