/*
 * Supplies an action-bar view whose image, when tapped, opens a popup with one entry leading to
 * the other of two screens: the local file manager or network storage. The id passed to the
 * constructor picks which entry is offered, and the item id of the tapped entry picks the activity
 * launched.
 */
package com.melrolia.actionprovider;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.melrolia.filemanager.FileManagerMain;
import com.melrolia.filemanager.R;
import com.melrolia.netstorage.NetStorageActivity;

public class MyActionProvider extends ActionProvider {
	private ContextWrapper mContextWrapper;
	private Activity mActivity;
	/**
	 * Popup item ids, kept apart from the FILEMANAGER_ID and NETSTORAGE_ID screen ids although the
	 * numbers match.
	 */
	private final int MENUID_FILEMANAGER = 0;
	private final int MENUID_NETSTORAGE = 1;
	private int mId;
	public static final int FILEMANAGER_ID = 0;
	public static final int NETSTORAGE_ID = 1;
	PopupMenu mPopupMenu;

	public MyActionProvider(Context context,int id,Activity acticity) {
		super(context);
		// The context must be a ContextWrapper, or this cast throws ClassCastException.
		mContextWrapper = (ContextWrapper) context;
		mId = id;
		mActivity = acticity;
	}

	@Override
	public View onCreateActionView() {
		View convertView = LayoutInflater.from(mContextWrapper).inflate(
				R.layout.my_action_provider, null);
		ImageView popupView = (ImageView) convertView
				.findViewById(R.id.popup_view);
		popupView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopup(v);
			}

		});
		return convertView;
	}

	private void showPopup(View v) {
		mPopupMenu = new PopupMenu(mContextWrapper, v);
		mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent = new Intent();
				switch (item.getItemId()) {
				case MENUID_FILEMANAGER:
					intent.setClass(mContextWrapper, FileManagerMain.class);
					// Switching to the file manager also finishes the calling activity; opening
					// network storage leaves it running.
					mActivity.finish();
					break;
				case MENUID_NETSTORAGE:
					intent.setClass(mContextWrapper,NetStorageActivity.class);
					break;
				default:
					break;
				}
				mContextWrapper.startActivity(intent);
				return false;
			}
		});
		MenuInflater inflater = mPopupMenu.getMenuInflater();
		inflater.inflate(R.menu.actionprovider_menu, mPopupMenu.getMenu());
		Menu menu = mPopupMenu.getMenu();
		// Clearing discards whatever the menu resource defined, so only the single entry added
		// below is shown. An unknown mId leaves the popup empty.
		menu.clear();
		switch (mId) {
		case FILEMANAGER_ID:
			menu.add(0, MENUID_NETSTORAGE, 0,
					mActivity.getString(R.string.str_title_netstorage));
			break;
		case NETSTORAGE_ID:
			menu.add(0, MENUID_FILEMANAGER, 0,
					mActivity.getString(R.string.str_title_local));
			break;
		default:
			break;
		}
		mPopupMenu.show();
	}

}
