/*
 * Tells the user that a favorite entry no longer exists and, on OK, removes it from favorites. The
 * constructor picks a themed context based on the SDK level. showRemoveDialog builds and shows a
 * separate AlertDialog from that context instead of showing this instance.
 */
package com.melrolia.filemanager.myfavorite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.melrolia.filemanager.R;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.FihFile;

import java.util.ArrayList;

public class ShowRemoveFavoriteDialog extends  AlertDialog{

	private Activity mActivity;

	private Context ctx;

	public ShowRemoveFavoriteDialog(Activity activity) {
		super(activity);

		// On SDK 21 and above, the activity is wrapped with the app theme. Below that, the action
		// bar's themed context is used, with the device-default light theme set on it.
		if (CDAUtils.getAndroidSDKVerdion() >= 21) {
			ctx = new ContextThemeWrapper(activity, R.style.SortInlifeTheme);
		} else {
			ctx = activity.getActionBar().getThemedContext();
			ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
		}
		this.mActivity = activity;

	}
	public void showRemoveDialog(final Handler handler,final FihFile fihfile){
		if (ctx != null) {
				View view = View.inflate(ctx, R.layout.favorite_remove_item_no_exists, null);
				
				TextView tv = (TextView)view.findViewById(R.id.favorite_remove_item_text);
				// The message is the file name followed directly by the string resource text.
				tv.setText(fihfile.mName+mActivity.getResources().getString(R.string.fih_favorite_remove_tip_no_exists));
				Dialog dialog = new AlertDialog.Builder(ctx)
					.setTitle(R.string.fih_file_browser_popmenu_remove_from_myfavorite)
					.setView(view)
					.setPositiveButton(android.R.string.ok,
					
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
									ArrayList<FihFile> fileList = new ArrayList<FihFile>();
								fileList.add(fihfile);
								// The single file is wrapped in a list for the removal call, which
								// uses the current spinner item. The same handler then gets an
								// empty message right after it.
								FavoriteDBUtil.MyFavorite.RemoveFromFavorite(mActivity, handler,SpinnerList.getCurrentSpinnerItem(),fileList);
								handler.sendEmptyMessage(10);
							}
						})
					.setNegativeButton(android.R.string.cancel,

					new DialogInterface.OnClickListener() {
						// Cancel only closes the dialog; no favorite is removed.
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create();
				dialog.show();
			
		}

	}
}
