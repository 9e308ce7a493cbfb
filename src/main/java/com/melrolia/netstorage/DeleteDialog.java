package com.melrolia.netstorage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.melrolia.filemanager.R;

/**
 * Asks whether to delete the chosen net storage item; OK posts MSG_COMMON_DELETE_CONFIRM to the
 * handler.
 */
public class DeleteDialog {

	public DeleteDialog(Activity activity, final Handler handler) {
		new AlertDialog.Builder(activity)
		.setTitle(R.string.skydrive_menu_delete)
		.setNegativeButton(android.R.string.cancel, null)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				handler.sendEmptyMessage(CommonMsg.MSG_COMMON_DELETE_CONFIRM);
			}
		})
		.show();
	}
}
