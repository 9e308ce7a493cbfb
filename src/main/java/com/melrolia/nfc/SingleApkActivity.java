package com.melrolia.nfc;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.filemanager.R;

/**
 * Shows an APK file, its icon and label, and sends it over NFC and Bluetooth like the other
 * single-file screens. Started with the archive's ApplicationInfo under "ApplicationInfo"; the
 * archive path is its sourceDir.
 */
public class SingleApkActivity extends NfcSendSupportActivity {
    public static final String APPLICATION_INFO = "ApplicationInfo";

    private String mPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationInfo info = getIntent().getParcelableExtra(APPLICATION_INFO);
        if (info == null || info.sourceDir == null) {
            Toast.makeText(this, R.string.fih_file_browser_file_cannot_be_used_txt,
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mPath = info.sourceDir;
        // icon and label of an archive are read through its public source path
        if (info.publicSourceDir == null) {
            info.publicSourceDir = mPath;
        }
        setContentView(R.layout.single_apk);
        PackageManager pm = getPackageManager();
        ((ImageView) findViewById(R.id.single_apk_icon)).setImageDrawable(info.loadIcon(pm));
        ((TextView) findViewById(R.id.single_apk_label)).setText(info.loadLabel(pm));
    }

    @Override
    protected String getPath() {
        return mPath;
    }

    @Override
    protected String getType() {
        return "apk";
    }
}
