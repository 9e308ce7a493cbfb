/*
 * Checks three runtime permissions (phone state, fine location, accounts) and, for any not yet
 * granted, asks the user for them before finishing itself. onCreate gathers the missing ones. If
 * some missing permission can still show a rationale, the request goes through an explanatory
 * dialog with request code 1; otherwise it is requested straight away with code 2. The result for
 * code 1 is only logged. Code 2 leads to a second check that offers the app's system settings page
 * when the missing permissions can no longer be requested. Every path ends in finish(), either
 * directly or from a dialog button or cancel.
 */
package com.melrolia.DataCollect.Permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.melrolia.DataCollect.Common.Logger;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends Activity {

    public static final String TAG = PermissionActivity.class.getSimpleName();

    /**
     * Request codes: 1 marks a request made after the explanatory dialog and 2 a request made
     * directly; onRequestPermissionsResult branches on them.
     */
    private static final int PERMISSION_ONE_FISRT_CHECK = 1;
    private static final int PERMISSION_ALL_NEVER_CHECK = 2;

    /**
     * The permissions checked and requested, in this order; all three static helpers walk this
     * array.
     */
    private static final String[] m_lstReq = new String[] {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.GET_ACCOUNTS
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkAllPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_ONE_FISRT_CHECK:
                // An interrupted request returns an empty result array, and then nothing is logged
                // per permission.
                if (grantResults == null || grantResults.length == 0) {
                    Logger.i(TAG, "PERMISSION_ONE_FISRT_CHECK No Permissions!!!");
                } else {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            Logger.d(TAG, "PERMISSION_ONE_FISRT_CHECK ok with " + permissions[i]);
                        } else {
                            Logger.d(TAG, "PERMISSION_ONE_FISRT_CHECK not with " + permissions[i]);
                        }
                    }
                }
                // Whatever the user chose, the activity ends here; checkAllPermissions reads the
                // grant state afresh on the next onCreate.
                finish();
                break;
            case PERMISSION_ALL_NEVER_CHECK:
                // The dialog decision rechecks the live grant state, so grantResults is not read
                // for this code.
                showAllNeverDialog();
                break;
        }
    }

    /**
     * True only when every entry of m_lstReq is granted, stopping at the first one that is not;
     * being static, it needs only a Context, not this activity.
     */
    public static boolean isGetAllPermissions(Context context) {
        for (int i = 0; i < m_lstReq.length; i++) {
            if (!checkSinglePermission(context, m_lstReq[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false as soon as a missing permission has its rationale flag set, meaning the system
     * will still show a request for it; granted permissions are skipped. It returns true when
     * every missing permission has the flag cleared, which the platform does both before the first
     * request and after the user chose not to be asked again, and also when nothing is missing.
     */
    public static boolean isAllChecked(Activity activity) {
        for (int i = 0; i < m_lstReq.length; i++) {
            if (!checkSinglePermission(activity, m_lstReq[i])) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, m_lstReq[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean checkSinglePermission(Context context, String szPermission) {
        int iRet = ContextCompat.checkSelfPermission(context, szPermission);
        return PackageManager.PERMISSION_GRANTED == iRet;
    }

    private void checkAllPermissions() {
        List<String> lstNeed = new ArrayList<String>();
        for (int i = 0; i < m_lstReq.length; i++) {
            if (!checkSinglePermission(this, m_lstReq[i])) {
                lstNeed.add(m_lstReq[i]);
            }
        }

        if (lstNeed.size() > 0) {
            // Only the missing permissions are requested; for example, with location already
            // granted the array holds phone state and accounts.
            String[] lstReq = lstNeed.toArray(new String[0]);
            // Example: on the very first launch no rationale flag is set, so isAllChecked is true
            // and the request goes out directly with code 2. After a plain denial the flag is set,
            // so the next launch shows the explanatory dialog first and uses code 1.
            if (!isAllChecked(this)) {
                showOneFirstDialog(lstReq);
            } else {
                /* goto setting and show all never */
                ActivityCompat.requestPermissions(this, lstReq, PERMISSION_ALL_NEVER_CHECK);
            }
        } else {
            Logger.d(TAG, "checkAllPermissions() nothing is needed...");
            finish();
        }
    }

    private void showOneFirstDialog(final String[] lstReq) {
        Resources res = getResources();
        ApplicationInfo info = getApplicationInfo();

        // getIdentifier returns 0 when the string is not in the package, and getString(0) then
        // throws NotFoundException, which selects the built-in text below.
        int iResMsg = res.getIdentifier("datacollect_might_show_content", "string", getPackageName());
        int iResPBtn = res.getIdentifier("datacollect_might_show_confirm_button", "string", getPackageName());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The title stays "App" if the label resource cannot be read, since the catch block leaves
        // it untouched.
        String szTitle = "App";
        try {
            if (info != null) {
                szTitle = res.getString(info.labelRes);
            } else {
                /* I think it will never come to here... who can do this..?*/
                szTitle = "App";
            }
        } catch (Resources.NotFoundException e) {
            ;
        }
        String szPBtn = "OK";
        String szMsg;
        // If the message resolves but the button label does not, the catch still replaces the
        // message with the fallback, while the button keeps "OK".
        try {
            szMsg = res.getString(iResMsg);
            szPBtn = res.getString(iResPBtn);
        } catch (Resources.NotFoundException e) {
            /* fall back to built-in text */
            szMsg = "To work properly, this app requires additional permission. Please allow permission when asked.";
        }

        builder.setTitle(szTitle)
                .setMessage(szMsg)
                .setPositiveButton(szPBtn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The request is made only from this button; cancelling the dialog
                        // finishes the activity without requesting anything.
                        ActivityCompat.requestPermissions(PermissionActivity.this, lstReq, PERMISSION_ONE_FISRT_CHECK);
                    }
                });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        builder.show();
    }

    private void showAllNeverDialog() {
        // Offers the settings page only when something is still missing and no missing permission
        // can show a rationale, e.g. after the user chose not to be asked again; a plain denial
        // sets the flag and falls to the else branch.
        if ((!isGetAllPermissions(this)) && isAllChecked(this)) {
            Resources res = getResources();
            ApplicationInfo info = getApplicationInfo();

            int iResMsg = res.getIdentifier("datacollect_never_show_content", "string", getPackageName());
            int iResPBtn = res.getIdentifier("datacollect_never_show_settings_button", "string", getPackageName());
            int iResNBtn = res.getIdentifier("datacollect_never_show_cancel_button", "string", getPackageName());

            String szTitle = "App";
            try {
                if (info != null) {
                    szTitle = res.getString(info.labelRes);
                } else {
                /* I think it will never come to here... who can do this..?*/
                    szTitle = "App";
                }
            } catch (Resources.NotFoundException e) {
                ;
            }

            String szMsg;
            String szPBtn;
            String szNBtn;
            try {
                // The app label is the format argument of the message; if any one of the three
                // lookups throws, the catch replaces all three texts together.
                szMsg = res.getString(iResMsg, szTitle);
                szPBtn = res.getString(iResPBtn);
                szNBtn = res.getString(iResNBtn);
            } catch (Resources.NotFoundException e) {
            /* fall back to built-in text */
                szMsg = "To work properly, this app requires additional permissions. Please manage " + szTitle + "’s permission in Setting.";
                szPBtn = "Settings";
                szNBtn = "Cancel";
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(szTitle)
                    .setMessage(szMsg)
                    .setPositiveButton(szPBtn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A package URI naming this app makes the details screen open on its
                            // own entry.
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                            // The activity finishes right after launching settings instead of
                            // waiting for that screen to return.
                            finish();
                        }
                    })
                    .setNegativeButton(szNBtn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });

            builder.show();
        } else {
            /* all granted, or a request can still be shown */
            Logger.i(TAG, "PERMISSION_ONE_FISRT_CHECK No Permissions!!!");
            finish();
        }
    }
}
