/*
 * Builds and at once shows a two-button AlertDialog on the given activity. The caller learns of OK
 * only through a message on its handler whose what is msgWhat; Cancel sends nothing.
 */
package com.melrolia.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * A confirm dialog with OK and Cancel; OK sends msgWhat to the handler, Cancel only closes.
 */
public class CommonAlertDlg {

    public static void createMyAlertDlg(Activity activity, String title, String message,
            final Handler handler, final int msgWhat) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The message is queued, so the handler acts on it after the click
                        // returns, on the handler's own thread.
                        handler.sendEmptyMessage(msgWhat);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
