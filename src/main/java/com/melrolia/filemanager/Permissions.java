/*
 * Asks the user to grant a missing runtime permission through the system app settings screen, then
 * closes itself once storage access is granted. Callers pass the permission name in the
 * M_PERMISSION_REQ_LIST extra; onResume turns it into the tip text each time the screen becomes
 * visible, so the tip is rebuilt after the user returns from settings. The settings button opens
 * the app's details page for a result. For a storage request, Back needs a double press within two
 * seconds to leave the app through PermissionExit.
 */
package com.melrolia.filemanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melrolia.common.ui.ToastUtil;

public class Permissions extends Activity implements View.OnClickListener {

    private Context mContext;
    private final static String TAG = "MarshMallowPermission";
    /**
     * Intent extra key holding one permission name, such as WRITE_EXTERNAL_STORAGE or
     * READ_PHONE_STATE, which picks the tip text and the Back behaviour.
     */
    public static final String M_PERMISSION_REQ_LIST = "m_permission_req_list";

    private final static int REQ_PERMISSION_STORGAE = 0;
    private final static int REQ_PERMISSION_STORGAE_AGAIN = 1;
    
    private TextView permissionTip;
    private Button goSetting;
    private static FileManagerApp mFileManagerAP = null;

    /**
     * Time in milliseconds of the last Back press that showed the exit toast. Starting at 0 makes
     * the first press always show the toast.
     */
    private long exitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.m_permission);

        mContext = this;

        permissionTip = (TextView) findViewById(R.id.permission_content);

        goSetting = (Button) findViewById(R.id.permission_gosettings);
        goSetting.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // Only the storage and phone permissions map to a label. The label is inserted with a "- "
        // prefix into the additional tip format string.
        String permission = intent.getStringExtra(M_PERMISSION_REQ_LIST);
        String permissiontext = null;
        if (intent != null) {

            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                permissiontext = getString(R.string.m_permission_granting_storage);
            } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                permissiontext = getString(R.string.m_permission_granting_phone);
            }

            permissionTip.setText(getString(
                    R.string.m_permission_additional_tip3,
                    "- " + permissiontext));

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.permission_gosettings:
            // The package: URI makes the system open this app's own details page, where
            // permissions can be switched on.
            Uri packageURI = Uri.parse("package:" + mContext.getPackageName());
            Intent intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
            startActivityForResult(intent, REQ_PERMISSION_STORGAE);
            break;
        default:
            break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQ_PERMISSION_STORGAE:
            // Settings returns no useful result code, so the permission is checked directly. The
            // activity closes only when storage is now granted; otherwise it stays so the user can
            // try again.
            if (ContextCompat
                    .checkSelfPermission(mContext,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                finish(); 
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("NewApi")
    private void OVERLAY_PERMISSION() {
        Intent intent = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, 10);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Every Back down event is consumed, so Back never closes this screen by default. Only
            // a storage request gets the double-press exit; for other permissions Back does
            // nothing.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {

                Intent intent = getIntent();
                String permission = intent.getStringExtra(M_PERMISSION_REQ_LIST);
                if (intent != null) {
                    if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {

                        appExitTip();
                    }
                }

                return true;
            }
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void appExitTip() {
        // Double-press rule: a press more than 2000 ms after the last toast shows the toast again
        // and restarts the window. Example: toast at t, next press at t+1500 exits, but a press at
        // t+2500 shows the toast again.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            ToastUtil.showToast(mContext, R.string.m_permission_app_exit_ask);
            exitTime = System.currentTimeMillis();
        } else {
            Intent intent = new Intent();
            // CLEAR_TASK with NEW_TASK removes every activity in the task and leaves
            // PermissionExit alone in a fresh one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(this, PermissionExit.class);
            startActivity(intent);

            Permissions.this.finish();

        }
    }

}
