/*
 * Makes sure external-storage write permission is granted, then forwards to the file manager
 * screen the caller asked for. onCreate requests the permission, either directly or after an
 * explanatory dialog, and each path has its own request code. onResume and a granted result both
 * call reStartActivity, which reads the launching intent's extras, starts the file picker or the
 * main screen, and finishes. A denied result sends the user to the Permissions activity with the
 * storage permission in the m_permission_req_list extra.
 */
package com.melrolia.filemanager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.melrolia.filemanager.selectfile.SelectFileActivity;
import com.melrolia.filemanager.util.CDAUtils;

public class PermissionHome extends Activity implements View.OnClickListener {

	private Context mContext;
	private static FileManagerApp mFileManagerAP = null;
	private final static String TAG = "PermissionHome";
	/**
	 * Request codes that tell a direct request apart from one made through the explanatory dialog;
	 * a grant is handled the same way for both.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORE = 0x6001;
	private static final int PERMISSIONS_REQUEST_GO_SETTING = 0x6002;
	/**
	 * Dialog built by showNoPermissionTip; it is non-cancelable, so its OK button is the only way
	 * out.
	 */
	AlertDialog mNoPermissionTip = null;
	private Activity mActivity;
	
	
	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		mActivity = this;
		//Request permissions
		RequestStoragePermission();
		
		//if permission is not granted, just return,and wait for result.
	}

	@Override
	protected void onResume() {
		super.onResume();
		//if the permission is granted by user, directly go to next step.
		if (ContextCompat.checkSelfPermission(mActivity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED) {
				reStartActivity();
			}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	//Request write storage permission
	private void RequestStoragePermission(){
		
		// Nothing happens here when the permission is already granted, since onResume handles that
		// case.
		if (ContextCompat.checkSelfPermission(mActivity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
			boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(
					mActivity,Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// The rationale flag is set only after an earlier denial without the do-not-ask
			// choice, so a first launch takes the direct request branch.
			if (true == shouldShow) {
				//explain first, the request is made from the tip dialog
				showNoPermissionTip(mContext);

			}
			else {
				//request directly
				ActivityCompat.requestPermissions(mActivity,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORE);

			}
		}
	}
	private void showNoPermissionTip(final Context context){
		// Get the themed context, if fail, use the special context
		int androidVerson = CDAUtils.getAndroidSDKVerdion();
		Context newContext = null;
		// API 21 and above get the app theme through a wrapper; older versions take the action
		// bar's themed context, which requires this activity to have an action bar.
		if (androidVerson >= 21) {
			newContext = new ContextThemeWrapper(context, R.style.InLifeTheme);
		} else {
			newContext = mActivity.getActionBar().getThemedContext();
			newContext
					.setTheme(android.R.style.Theme_DeviceDefault_Light);
		}
		View.inflate(context, R.layout.dialog_no_permission_tip,
				null);

		AlertDialog.Builder builder = new AlertDialog.Builder(newContext);

		builder.setTitle(getString(R.string.app_name));

		builder.setMessage(getString(R.string.m_permission_additional_tip1));

		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Uses the settings request code, so the result handler can tell this
						// request from the direct one.
						ActivityCompat.requestPermissions(mActivity,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								PERMISSIONS_REQUEST_GO_SETTING);
					}
				});
		
		mNoPermissionTip = builder.create();
		mNoPermissionTip.setCancelable(false);
		// set dialog parent activity check.
		if (null == context || ((Activity) context).isFinishing()) {
			
			Log.d(TAG,"Activity Exception stop!");
			return;
		}
		
		if ((null != mNoPermissionTip) && (!mNoPermissionTip.isShowing())) {
			mNoPermissionTip.show();
		}
	}

	/**
	 * Builds a one-button dialog that opens the Permissions activity for the storage permission
	 * and finishes this one.
	 */
	private void showGoSettingsDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setMessage(getString(R.string.m_permission_additional_tip1));
		
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent goPermission = new Intent();
						goPermission.setClass(context, Permissions.class);
						goPermission.putExtra("m_permission_req_list",
								Manifest.permission.WRITE_EXTERNAL_STORAGE);
						startActivity(goPermission);
						
						finish();
					}
				});
		builder.show();
	}
	
	private void reStartActivity()
	{
		String selectfile_mimetype = "*/*";
		boolean selectfile_isMulti = false;
		// The extras below come from the intent that launched this activity and are carried on to
		// the next screen.
		Intent intentNext = getIntent();
		Uri shortcut_uri = null;
		String classname = null;
		
		if (null != intentNext)
		{
			classname = intentNext.getStringExtra("m_permission_req_class_from");
			Log.d(TAG,"class is "+classname);
			
			shortcut_uri = intentNext.getData();
			selectfile_isMulti = intentNext.getBooleanExtra("m_permission_req_select_is_multi", false);
			selectfile_mimetype = intentNext.getStringExtra("m_permission_req_select_mimetype");
		}

		String prefix = SelectFileActivity.class.getName().toString();
		// A class name starting with SelectFileActivity's full name selects the picker path: a
		// caller that set m_permission_req_class_from to that name gets a GET_CONTENT picker with
		// its multi-select and MIME type extras.
		if (classname != null && classname.startsWith(prefix))
		{	
			Intent selectfile_content = new Intent(this, SelectFileActivity.class);
			selectfile_content.setAction(Intent.ACTION_GET_CONTENT);
			if (selectfile_isMulti)
				selectfile_content.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			selectfile_content.setDataAndType(null,selectfile_mimetype);
			startActivity(selectfile_content);
		}
		else
		{
			Intent shortcut_content = new Intent(this, FileManagerMain.class);
			// With a data URI the main screen opens as a shortcut view in a fresh task, clearing
			// what the task held; without one it is started plainly.
			if (null != shortcut_uri)
			{
				shortcut_content.setAction("com.melrolia.action.SHORTCUT_VIEW");
				shortcut_content.setData(shortcut_uri);
				shortcut_content.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				shortcut_content.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				shortcut_content.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
			}
			
			startActivity(shortcut_content);
			
		}
		
		// Finishes on both paths so this activity does not stay behind the screen it launched.
		finish();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {

		// If the user has been granted the permission, you can get to next step;
		// otherwise, you can inform
		// the user why you choose to ask the permission.
		switch (requestCode) {
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					Log.e(TAG, "request success: " + Manifest.permission.WRITE_EXTERNAL_STORAGE);
					reStartActivity();
				}
				else
				{
					// Both branches start the same Permissions activity, so the outcome does not
					// depend on the rationale flag.
					if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,Manifest.permission.WRITE_EXTERNAL_STORAGE))
					{
						Intent goPermission = new Intent();
						goPermission.setClass(mContext, com.melrolia.filemanager.Permissions.class);
						goPermission.putExtra("m_permission_req_list",
								Manifest.permission.WRITE_EXTERNAL_STORAGE);
						startActivity(goPermission);
					}
					else
					{
						Intent goPermission = new Intent();
						goPermission.setClass(mContext, com.melrolia.filemanager.Permissions.class);
						goPermission.putExtra("m_permission_req_list",
								Manifest.permission.WRITE_EXTERNAL_STORAGE);
						startActivity(goPermission);
					}
				}
				break;
			}
			case PERMISSIONS_REQUEST_GO_SETTING:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	
					Log.e(TAG, "request success: " + Manifest.permission.READ_PHONE_STATE);

					reStartActivity();
	
				} else {
					// A denial after the explanatory dialog also goes to the Permissions activity,
					// while this activity itself stays open.
					Intent goPermission = new Intent();
					goPermission.setClass(mContext, com.melrolia.filemanager.Permissions.class);
					goPermission.putExtra("m_permission_req_list",
							Manifest.permission.WRITE_EXTERNAL_STORAGE);
					startActivity(goPermission);

				}
				break;
			}
			default:
				break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
