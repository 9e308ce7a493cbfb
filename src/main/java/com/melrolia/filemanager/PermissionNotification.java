/*
 * On API 23 and later, walks the user through two grants in order: the right to modify system
 * settings, then the phone-state runtime permission, and starts a Statistics collector once phone
 * state is granted. onCreate first cancels the notification with id 8737, then opens the
 * write-settings step if it is needed; its result in onActivityResult moves on to the phone-state
 * request. Phone-state results come back under 24833 for a direct request and 25090 for one made
 * after the explanatory dialog. A denial that can no longer be asked leads to the app details
 * settings page. onResume finishes the activity once both grants are present.
 */
package com.melrolia.filemanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.statistics.Statistics;

public class PermissionNotification extends Activity {

	/**
	 * Activity result codes: 0x0a returns from the write-settings screen, 0x0b from the app
	 * details screen.
	 */
	private static final int PERMISSIONS_WRITE_SETTINGS_REQCODE = 0x0a;
    private static final int PERMISSIONS_MODIFY_REQCODE = 0x0b;
    /**
     * Created at most once per activity instance, on the first granted phone-state result.
     */
    private Statistics mStatistics = null;
    
    private Activity mMyActivty;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMyActivty = this;
		
		NotificationManager notify = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notify.cancel(8737);
		
		// Below API 23, onCreate neither asks for anything nor finishes.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(!Settings.System.canWrite(this)) {
				CheckSettingsPermission(this);
				// Returns so that the phone-state step waits until the write-settings screen
				// reports back.
				return;
			} 
			if (ContextCompat.checkSelfPermission(mMyActivty, Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED) {
				// 24833 is used for a direct request and 25090 for one made from the rationale
				// dialog.
				RequestSinglePermission(Manifest.permission.READ_PHONE_STATE, 24833, 25090);
				return;
			}
			finish();
		}
	}



	@Override
    protected void onResume() {
        super.onResume();
        // Covers a return from either settings page with both grants in place, including grants
        // the user made outside the dialogs.
        if(Settings.System.canWrite(this) && ContextCompat.checkSelfPermission(
                mMyActivty, Manifest.permission.READ_PHONE_STATE)== PackageManager.PERMISSION_GRANTED) {
            finish();
        }
	}

	private void CheckSettingsPermission(final Context context){
		// Repeats the caller's test so the dialog is not built when writing is already allowed.
		if (!Settings.System.canWrite(context)) {
			// Get the themed context, if fail, use the special context
			
			int androidVerson = CDAUtils.getAndroidSDKVerdion();
			Context newContext = null;
			if (androidVerson >= 21) {
				newContext = new ContextThemeWrapper(mMyActivty, R.style.InLifeTheme);
			} else {
				newContext = mMyActivty.getActionBar().getThemedContext();
				newContext.setTheme(android.R.style.Theme_DeviceDefault_Light);
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(newContext);
			
			builder.setMessage(this.getString(R.string.m_permission_additional_tip1)).setTitle(R.string.app_name)
           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   Uri packageURI = Uri.parse("package:" + context.getPackageName());
                   Intent intent = new Intent( android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, packageURI);
                   // Started for result, so onActivityResult moves on to the phone-state request
                   // whether or not the user turned the setting on.
                   startActivityForResult(intent, PERMISSIONS_WRITE_SETTINGS_REQCODE);
               }
			});
			// Non-cancelable with a single button, so the only way out of the dialog leads to the
			// settings screen.
			builder.setCancelable(false);
			builder.show();
		}

	}
	
	/**
	 * Does nothing when the permission is already granted. Otherwise the rationale flag chooses
	 * the path: set means an earlier plain denial, so a non-cancelable dialog explains first and
	 * requests with reqcode2 from its button; cleared means a first request or a do-not-ask-again
	 * choice, so it requests straight away with reqcode1.
	 */
	private void RequestSinglePermission(final String permission, final int reqcode1, final int reqcode2){
		
		if (ContextCompat.checkSelfPermission(mMyActivty,permission)!= PackageManager.PERMISSION_GRANTED) {
			boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(
					mMyActivty,permission);
			if (true == shouldShow) {
				//explain first, the request is made from the dialog
				// Get the themed context, if fail, use the special context
				int androidVerson = CDAUtils.getAndroidSDKVerdion();
				Context newContext = null;
				if (androidVerson >= 21) {
					newContext = new ContextThemeWrapper(mMyActivty, R.style.InLifeTheme);
				} else {
					newContext = mMyActivty.getActionBar().getThemedContext();
					newContext
							.setTheme(android.R.style.Theme_DeviceDefault_Light);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(newContext);
				builder.setTitle(R.string.app_name);
				builder.setMessage(this.getString(R.string.m_permission_additional_tip1))
				.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(mMyActivty,new String[] {permission},reqcode2);
						}
					});
				builder.setCancelable(false);
				builder.show();
			}
			else {
				//request directly
				ActivityCompat.requestPermissions(mMyActivty,new String[] {permission},reqcode1);
			}
		}
	}
	
	/**
	 * Returns the label used in the settings message; any permission other than storage or phone
	 * state yields null.
	 */
	private String getPermissionName(String permission) {
		String permissiontext = null;
		if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
			permissiontext = this.getString(R.string.m_permission_granting_storage);
		} else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
			permissiontext = this.getString(R.string.m_permission_granting_phone);
		}
		return permissiontext;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			switch (requestCode) {
				//get phone state
				case 24833: {
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						// The null check keeps a second granted result from creating another
						// Statistics.
						if ((mStatistics==null) && (mMyActivty != null)) {
							Log.d("Data collection","Data collection start...");
							mStatistics = new Statistics(mMyActivty);
						}
						finish();

					} else {
						// After a direct request, a set rationale flag means a plain denial, so
						// the activity just ends; a cleared flag means the system will not ask
						// again, so only the settings page can grant it.
						if (ActivityCompat.shouldShowRequestPermissionRationale(mMyActivty,Manifest.permission.READ_PHONE_STATE))
						{
							finish();
						}
						else //Go setting for check.
						{
							showGoSettingsDialog(mMyActivty, Manifest.permission.READ_PHONE_STATE);
						}
					}
					break;
				}
				//get phone state
				case 25090: {
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						if ((mStatistics==null) && (mMyActivty != null)) {
							Log.d("Data collection","Data collection start 2...");
							mStatistics = new Statistics(mMyActivty);
						}
						
					}
					// After the dialog path the activity ends whatever the answer, without
					// offering the settings page.
					finish();
					break;
				}
				default:
					break;
			}
	}
	
	
	private void showGoSettingsDialog(final Context context, final String permission) {
		Context newContext = null;
		int androidVerson = CDAUtils.getAndroidSDKVerdion();
		if (androidVerson >= 21) {
			newContext = new ContextThemeWrapper(mMyActivty, R.style.InLifeTheme);
		} else {
			newContext = mMyActivty.getActionBar().getThemedContext();
			newContext.setTheme(android.R.style.Theme_DeviceDefault_Light);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(newContext);
		builder.setTitle(R.string.app_name)
			.setMessage(this.getString(R.string.m_permission_additional_tip2,getPermissionName(permission)))
			.setCancelable(false)
			.setPositiveButton(R.string.m_permission_granting_dialog_setting, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Uri packageURI = Uri.parse("package:" + context.getPackageName());
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
					startActivityForResult(intent, PERMISSIONS_MODIFY_REQCODE);
				}
				})
			.setNegativeButton(R.string.m_permission_granting_dialog_cancel, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
	        		finish();
		        }
		    });
		builder.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
				case PERMISSIONS_WRITE_SETTINGS_REQCODE:
					// Runs whether or not write settings was granted on that screen; if phone
					// state is already held, the activity finishes here.
					if (ContextCompat.checkSelfPermission(
							mMyActivty, Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED) {
							RequestSinglePermission(Manifest.permission.READ_PHONE_STATE, 24833, 25090);
							break;
				}
				finish();
				break;
				case PERMISSIONS_MODIFY_REQCODE:// back from settings page
					// Returning from app details ends the activity without rechecking the grant.
					finish();
					break;
				default:
					break;
		}
	}
}
