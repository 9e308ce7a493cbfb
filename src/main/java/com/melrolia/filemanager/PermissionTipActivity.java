/*
 * Shows a one-time network and privacy notice as a themed dialog as soon as the activity is
 * created, and routes the user onward when they agree. The dialog text is chosen from the cloud
 * agent status reported by CloudHelper and from whether CDAUtils reports an FIH phone. On other
 * phones, a clickable privacy statement link is added. Agreeing stores the checkbox state as a
 * shared preference, then opens either the initial page or the main file browser. Exit, or
 * cancelling the dialog, just closes the activity.
 */
package com.melrolia.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melrolia.common.cloud.CloudHelper;
import com.melrolia.filemanager.initialpage.InitialPageActivity;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.Utils;

public class PermissionTipActivity extends Activity {

    private Context mContext;
    /**
     * Holds the status read from CloudHelper; the starting value of 2 is always overwritten in
     * showPermissionAlertDlg before the switch reads it.
     */
    public int mCloudAgentStatus = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Once "don't show again" was ticked with Agree, the notice is skipped.
        if (Utils.getSharedPreferenceValue(mContext, "FILEMANAGER_PREFS_NOT_SHOW_NETWORK_INDICATOR", false)) {
            startNextScreen();
            return;
        }
        showPermissionAlertDlg();
    }

    /**
     * Opens the initial pages on a first run of this version, else the main file browser. The
     * activity finishes before the next screen starts, so Back from there does not return here.
     */
    private void startNextScreen() {
        finish();
        if (Utils.isInitialPageShow(mContext)) {
            startActivity(new Intent(PermissionTipActivity.this, InitialPageActivity.class));
        } else {
            startActivity(new Intent(PermissionTipActivity.this, FileManagerMain.class));
        }
    }

    /**
     * show permission info dialog
     */
    private void showPermissionAlertDlg() {
        // On Lollipop or later the dialog uses the app's InLifeTheme, and on older releases the
        // device default light theme; the same wrapped context inflates the view and builds the
        // dialog, so both share one look.
        Context ctx = null;
        if (CDAUtils.getAndroidSDKVerdion() >= Build.VERSION_CODES.LOLLIPOP) {
            ctx = new ContextThemeWrapper(this, R.style.InLifeTheme);
        } else {
            ctx = new ContextThemeWrapper(this,
                    android.R.style.Theme_DeviceDefault_Light);
        }
        View view = View.inflate(ctx, R.layout.tip_checkbox, null);
        TextView message = (TextView) view.findViewById(R.id.message);
        TextView privacy_link = (TextView) view.findViewById(R.id.privacy_link);
        final CheckBox checkBox = (CheckBox) view
                .findViewById(R.id.tip_checkbox);
        mCloudAgentStatus = CloudHelper.isCloudAgentOnline(mContext,
                "com.melrolia.cloudagent2");

        // Status 1 and statuses 2 or 3 differ only on other phones: after status 1 the checkbox is
        // hidden and forced to checked, while after 2 or 3 the user can still change it. Any other
        // status leaves the layout's default text untouched.
        switch (mCloudAgentStatus) {
        case 1:
            if (CDAUtils.isFihPhone()) {
                message.setText(R.string.fih_file_browser_network_indicator_txt1);
                privacy_link.setVisibility(View.GONE);
            } else {
                checkBox.setVisibility(View.GONE);
                // Because the box is hidden but checked, pressing Agree here always stores true
                // for the preference.
                checkBox.setChecked(true);
                message.setText(R.string.fih_not_fih_phone_tips);
                SpannableStringBuilder style = new SpannableStringBuilder(
                        getString(R.string.fih_about_privacy_statement));
                // The span covers the whole statement string, from 0 to its length, so tapping
                // anywhere on the text opens the privacy page; LinkMovementMethod below is what
                // makes the span receive taps.
                style.setSpan(
                        new URLSpanNoUnderline(
                                getString(R.string.fih_about_privacy_statement)),
                        0,
                        getString(R.string.fih_about_privacy_statement)
                                .length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                privacy_link.setText(style);
                privacy_link.setMovementMethod(LinkMovementMethod.getInstance());
            }
            break;
        case 2:
        case 3:
            if (CDAUtils.isFihPhone()) {
                message.setText(R.string.fih_file_browser_network_indicator_txt2);
                privacy_link.setVisibility(View.GONE);
            } else {
                message.setText(R.string.fih_not_fih_phone_tips);
                SpannableStringBuilder style = new SpannableStringBuilder(
                        getString(R.string.fih_about_privacy_statement));
                style.setSpan(
                        new URLSpanNoUnderline(
                                getString(R.string.fih_about_privacy_statement)),
                        0,
                        getString(R.string.fih_about_privacy_statement)
                                .length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                privacy_link.setText(style);
                privacy_link.setMovementMethod(LinkMovementMethod.getInstance());
            }
            break;
        default:
            break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.fih_file_browser_network_indicator_title_txt);
        builder.setView(view);
        builder.setPositiveButton(R.string.fih_file_browser_network_indicator_Agree,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Stores whatever the checkbox shows at the moment Agree is pressed, so
                        // the stored value follows the user's last choice.
                        Utils.setSharedPreferenceValue(mContext,
                                "FILEMANAGER_PREFS_NOT_SHOW_NETWORK_INDICATOR",
                                checkBox.isChecked());
                        startNextScreen();
                    }
                });
        builder.setNegativeButton(R.string.fih_file_browser_network_indicator_Exit, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // Cancelling, for example with Back, closes the activity like Exit; otherwise a
        // transparent host could stay with no dialog.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Clickable span that ignores the stored text on click and always starts PrivacyPageActivity
     * from this activity.
     */
    public class URLSpanNoUnderline extends ClickableSpan {
        public String mURL;
        
        public URLSpanNoUnderline(String url) {
            mURL = url;
        }

        public String getURL() {
            return mURL;
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(PermissionTipActivity.this, PrivacyPageActivity.class);
            startActivity(intent);
        }
    }
}
