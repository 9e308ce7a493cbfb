/*
 * Builds and shows a name-entry dialog for creating or renaming an item, and the constructor does
 * all the work. In rename mode it fills in the old name and preselects it. When the user confirms
 * a name that is not blank, it posts a message to the caller's Handler: MSG_COMMON_CREATE_FOLDER
 * or MSG_COMMON_RENAME_FOLDER, with the trimmed name in obj. A rename message also carries a
 * Bundle flag saying whether the item is a folder. A text watcher keeps the save button disabled
 * while the field is blank, and it corrects names that fail the shared character and length
 * checks.
 */
package com.melrolia.netstorage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.melrolia.filemanager.R;

public class CreateFolderDialog {
	
	private Handler mHandler;
	private Constants mType;
	private Activity mActivity;
	/**
	 * Bundle key under which a rename message carries mIsFolder; the receiving handler must read
	 * the same literal.
	 */
	private String IS_RENAME_FOLDER_KEY = "IS_RENAME_FOLDER_KEY";
	/**
	 * Goes into the rename Bundle and, inverted, into both name-correction calls in the text
	 * watcher.
	 */
	private boolean mIsFolder;
	
    public CreateFolderDialog(Activity activity, Handler handler, Constants type, String oldName,boolean isFolder) {
    	mHandler = handler;
    	mType = type;
    	mActivity = activity;
    	mIsFolder = isFolder;
		// The action bar's themed context is switched to the light device-default theme, and both
		// the layout and the AlertDialog are built from it, so the activity must have an action
		// bar.
		Context ctx = mActivity.getActionBar().getThemedContext();
		ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
		View view = View.inflate(ctx, R.layout.skydrive_create_folder, null);
		final EditText name = (EditText) view.findViewById(R.id.nameEditText);
        String title = activity.getString(R.string.skydrive_menu_create_folder);
        // For a rename, the base name is selected up to the last dot, so typing replaces the base
        // name and keeps the extension: for "report.pdf", iDot is 6 and the selection is 0 to 6.
        // For ".hidden", iDot is 0, which is not above 0, so the whole name is selected.
        if (mType == Constants.NEWFOLDER_RENAME) {
			title = activity.getString(R.string.skydrive_rename);
			if (oldName != null) {
				name.setText(oldName);
				int iDot = oldName.lastIndexOf('.');
				if (iDot>0) {
					name.setSelection(0, iDot);
				} else {
					name.setSelection(0, oldName.length());
				}
			}
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// Only the positive button is handled; a cancel falls through the switch and sends
            	// nothing.
            	switch(which) {
	                case DialogInterface.BUTTON_POSITIVE:{
	                	// Hides the keyboard that the dialog window forced open with
	                	// SOFT_INPUT_STATE_VISIBLE.
	                	if (mActivity != null) {
							InputMethodManager imm = (InputMethodManager) mActivity
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
						}
	                	String strNewName = name.getText().toString().trim();
						// The watcher normally disables save while the text is blank, but the
						// trimmed text is checked again here, and a blank name shows a toast
						// instead of sending a message.
						if (strNewName.equals("")) {
							Toast.makeText(mActivity,
									R.string.fih_file_browser_error_empty_folder_txt,
									Toast.LENGTH_SHORT).show();
						} else {
		                	Message msg = mHandler.obtainMessage();
		                	if (mType == Constants.NEWFOLDER_CREATE) {
		                		msg.what = CommonMsg.MSG_COMMON_CREATE_FOLDER;
		                	} else {
		                		msg.what = CommonMsg.MSG_COMMON_RENAME_FOLDER;
		                		Bundle b = new Bundle();
		                		b.putBoolean(IS_RENAME_FOLDER_KEY, mIsFolder);
		                		msg.setData(b);
		                	}
		                	// The trimmed name is sent, so leading and trailing spaces never reach
		                	// the handler.
		                	msg.obj = strNewName;
							mHandler.sendMessage(msg);
						}
	                    break;
	                }
                }
            }
        };

		final Dialog new_folder = new AlertDialog.Builder(ctx)
		.setTitle(title)
		.setView(view)
		.setNegativeButton(android.R.string.cancel, listener)
		.setPositiveButton(R.string.str_netstorage_text_save, listener)
		.create();
		// ADJUST_NOTHING stops the layout from resizing around the keyboard, and STATE_VISIBLE
		// opens the keyboard as soon as the dialog appears.
		new_folder.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		new_folder.show();
		// AlertDialog buttons only exist after show(), so the initial disable must come after it;
		// this applies to create mode and to a rename with no old name.
		if (name.getText().length() == 0) {
			((AlertDialog) new_folder).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		}
		
		name.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// The first pass sets the button from the raw Editable: it is disabled for null,
				// empty or whitespace-only text.
				if (s == null) {
					((AlertDialog) new_folder).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				} else if (s.toString().length() == 0 || s.toString().trim().length() == 0) {
					((AlertDialog) new_folder).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				} else {
					((AlertDialog) new_folder).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				}

				// The second pass rechecks the trimmed text. correctFileName edits s in place, and
				// changes made inside afterTextChanged trigger this callback again, so each
				// correction is re-validated on that nested call.
				if (name.getText().toString().trim().length() == 0) {
					((AlertDialog) new_folder).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				} else {
					// On an invalid name, the text is corrected, a toast lists the disallowed
					// characters and the device vibrates for 50 ms.
					if (!com.melrolia.filemanager.util.Utils.checkCloudNameValid(name.getText().toString().trim())) {
						com.melrolia.filemanager.util.Utils.correctFileName(s, (!mIsFolder));
						Toast.makeText(
								mActivity,
								mActivity.getString(
										R.string.fih_file_browser_cannot_contain_characters,
										com.melrolia.filemanager.util.Utils.getCloudIllegalString()),
								Toast.LENGTH_LONG).show();
						((Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
					}

					// A positive iMax triggers a correction. The flag expression yields false for
					// a folder and true otherwise, the same value as !mIsFolder.
					int iMax = com.melrolia.filemanager.util.Utils.isMaxFileName(name.getText().toString().trim());
					boolean bCorrect = false;
					if (iMax > 0) {
						com.melrolia.filemanager.util.Utils.correctFileName(s, (mIsFolder? !mIsFolder : true));
						bCorrect = true;
					}

					// The name is re-measured after any correction. The toast shows when iMax is 0
					// with no correction made, or when iMax is negative after a correction.
					iMax = com.melrolia.filemanager.util.Utils.isMaxFileName(name.getText().toString().trim());
					if ((iMax == 0 && !bCorrect) || (iMax < 0 && bCorrect)) {
						Toast.makeText(mActivity, R.string.toast_reach_max_characters,Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

	}
}
