/*
 * Binds photo rows from a cursor into list view holders, tracks multi-select state through
 * checkbox clicks, and handles results returned from other activities: paste destinations, search,
 * SD card tree grants and task completion. setFavoriteViewItem copies cursor columns into a
 * ViewHolder, resolves the row's storage through Utils.getCurrentItem to build its Uri and volume
 * icon, then attaches a checkbox listener. The listener and the binding share bMultiSelectMode,
 * mOptionMenuState and the selected lists, so the listener updates them and then redraws the list.
 * onActivityResult dispatches on the request code, and paste results are stored in shared paste
 * fields before doNewPaste runs.
 */
package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melrolia.ScoringMech.ScoringMech;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.statistics.Statistics;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class PhotoFragment extends CustomFragment {

	// True when assertions are disabled for this class, so the tag check in the checkbox listener
	// runs only when assertions are enabled.
	private static final boolean $assertionsOff = !PhotoFragment.class
			.desiredAssertionStatus();

	private CustomAdapter mAdapter;

	// Starts as NORMAL and is read in onActivityResult; while it stays NORMAL, neither the spinner
	// switch nor the paste-directory branch runs.
	private CopyState mCopyState = CopyState.NORMAL;

	private String mAppID = "";

	// Does nothing when moveToPosition fails, for example when position is past the last row, so
	// the holder keeps whatever it held before.
	private void setFavoriteViewItem(final ViewHolder holder, int position,
			Cursor cursor) {
		if (cursor.moveToPosition(position)) {
			int m_iID = cursor.getColumnIndex(m_strQuery_ID);
			int mDisplayNameColumnIndex = cursor
					.getColumnIndex(m_strQuery_DISPLAY_NAME);

			holder.type = mDataSourceType;

			holder.title.setText(cursor.getString(mDisplayNameColumnIndex));

			holder.position = position;

			holder.fileID = cursor.getLong(cursor
					.getColumnIndex(m_strQuery_ID));
			holder.mimeType = cursor.getString(cursor
					.getColumnIndex(m_strQuery_MIME_TYPE));
			holder.strPath = cursor.getString(cursor
					.getColumnIndex(m_strQuery_DATA));
			holder.strName = cursor.getString(cursor
					.getColumnIndex(m_strQuery_DISPLAY_NAME));
			holder.size = cursor.getInt(cursor
					.getColumnIndex(m_strQuery_SIZE));
			holder.strDate = cursor.getString(cursor
					.getColumnIndex(m_strQuery_MODIFY_DATE));
			holder.fID = cursor.getLong(cursor
					.getColumnIndex(m_Custom_Storage_ID));
			holder.fType = cursor.getString(cursor
					.getColumnIndex(m_Custom_Storage_Type));
			holder.fName = cursor.getString(cursor
					.getColumnIndex(m_Custom_Storage_Name));
			holder.fFormat = cursor.getInt(cursor
					.getColumnIndex(m_Custom_Storage_Format));
			holder.fIsExists = cursor.getInt(cursor
					.getColumnIndex(m_Custom_Storage_IsExists));

			// The spinner item is looked up from the row's storage type and name; when none
			// matches, holder.mAppID and holder.uri are left unchanged.
			SpinnerListItem currentSpinnerItem = Utils.getCurrentItem(
					holder.fType, holder.fName);
			if (currentSpinnerItem != null) {
				holder.mAppID = currentSpinnerItem.appid;
				// Local rows use the MediaStore images Uri with the storage-ID column appended
				// (fID 42 gives .../images/media/42), not fileID.
				if (currentSpinnerItem.type == StorageType.TYPE_LOCAL) {
					holder.uri = Uri.withAppendedPath(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							Long.toString(holder.fID));
				} else if (currentSpinnerItem.type == StorageType.TYPE_CLOUD) {
					holder.uri = Uri.withAppendedPath(
							currentSpinnerItem.cloudAccountInfo.getFileUri(),
							Long.toString(holder.fID));

				}
			}
			if (holder.iconVolumeG != null) {
				holder.iconVolumeG.setVisibility(View.VISIBLE);
			}

			// Both branches set the same text colour; only the icon differs, and missing files
			// always get the no-exist icon.
			if (holder.fIsExists == 1) {
				holder.title.setTextColor(ContextCompat.getColor(getActivity(),
						R.color.filelist_item_text_color));
				if (currentSpinnerItem != null && holder.iconVolumeG != null) {
					switch (currentSpinnerItem.type) {
					case TYPE_CLOUD:
						Drawable icon = currentSpinnerItem.getCloudAccountInfo().cloudNodeInfo
								.getIcon(getActivity());
						holder.iconVolumeG.setImageDrawable(icon);
						break;
					case TYPE_LOCAL:
						// A removable volume whose root contains "usb" in any case, such as
						// "/storage/USBdisk1", gets the USB icon, and other removable roots get
						// the SD icon; a null root or a non-removable volume gets the internal
						// icon.
						if (currentSpinnerItem.isRemovable) {
							if (currentSpinnerItem.root != null) {
								if (currentSpinnerItem.root.toLowerCase()
										.contains("usb")) {
									holder.iconVolumeG
											.setImageResource(R.drawable.ic_volume_type_external_storage_usb);
								} else {
									holder.iconVolumeG
											.setImageResource(R.drawable.ic_volume_type_external_storage_sd);
								}
							} else {
								holder.iconVolumeG
										.setImageResource(R.drawable.ic_volume_type_internal_storage);
							}
						} else {
							holder.iconVolumeG
									.setImageResource(R.drawable.ic_volume_type_internal_storage);
						}
						break;

					// Any storage type other than cloud or local falls back to the no-exist icon.
					default:
						holder.iconVolumeG
								.setImageResource(R.drawable.ic_type_no_exist);
						break;
					}
				}
			} else {
				holder.title.setTextColor(ContextCompat.getColor(getActivity(),
						R.color.filelist_item_text_color));
				if (holder.iconVolumeG != null) {
					holder.iconVolumeG.setImageResource(R.drawable.ic_type_no_exist);
				}
			}

			// Selected rows are dimmed to 0.4 alpha; outside select mode every row is reset, so a
			// row bound earlier while selected is shown normally again.
			if (bMultiSelectMode == true) {
				if (isContainInSelectedList(holder.fileID)) {
					holder.check.setChecked(true);
					holder.image.setAlpha(0.4f);
				} else {
					holder.check.setChecked(false);
					holder.image.setAlpha(1.0f);
				}
			} else {
				holder.check.setChecked(false);
				holder.image.setAlpha(1.0f);
			}

			// The checkbox is shown only in menu state 1, the state the listener sets when
			// something is selected.
			if (mOptionMenuState == 1) {
				holder.check.setVisibility(View.VISIBLE);
			} else {
				holder.check.setVisibility(View.INVISIBLE);
			}

			// The tag carries the file ID that the listener reads to decide which entry to toggle.
			holder.check.setTag(Long.valueOf(holder.fileID));
			holder.check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					CheckBox vCheckBox = (CheckBox) arg0;
					if (!$assertionsOff
							&& (vCheckBox == null || vCheckBox.getTag() == null)) {
						throw new AssertionError();
					}
					long lFileID = ((Long) vCheckBox.getTag()).longValue();
					String curPageID;
					short fihcurpageid;
					// Removing the last selection leaves select mode: the menu state becomes 0
					// with no where clause or 2 while a filter is active, and the statistics page
					// switches from the select view back to the photo view.
					if (isContainInSelectedList(lFileID)) {
						removeSelectedItem(lFileID);

						if (isSelectedListEmpty()) {
							if (TextUtils.isEmpty(strWhere)) {
								mOptionMenuState = 0;
							} else {
								mOptionMenuState = 2;
							}
							bMultiSelectMode = false;
							Statistics.pageEnd(getActivity(),
									"file_select_view", 138);
							curPageID = "file_list_photo_view";
							fihcurpageid = 132;
							if (curPageID != null) {
								Statistics.pageStatistics(getActivity(),
										curPageID, fihcurpageid);
							}
						}
					} else {
						// Select-all is set once the adapter's row count equals the size of the
						// checked holder list; the statistics page switches only when entering
						// menu state 1 from another state.
						add2SelectedList(lFileID);
						if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList
								.size()) {
							mIsSelectAll = true;
						}
						if (mOptionMenuState != 1) {
							curPageID = "file_list_photo_view";
							fihcurpageid = 132;
							if (curPageID != null) {
								Statistics.pageEnd(getActivity(),
										curPageID, fihcurpageid);
							}
							Statistics.pageStatistics(getActivity(),
									"file_select_view", 138);
						}
						mOptionMenuState = 1;
						bMultiSelectMode = true;
					}
					// A second holder is rebuilt from m_uriQuery_URI plus the file ID and toggled
					// in the view-holder list, so it stays in step with the ID list changed above.
					ViewHolder currectHolder = new ViewHolder();
					currectHolder.type = mDataSourceType;
					Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI,
							Long.toString(holder.fileID));
					currectHolder = getHolderFromUri(currectHolder,
							currentUri, m_iFragmentType,
							SpinnerList.getCurrentSpinnerItem());
					if (isContainInSelectedViewHolderList(currectHolder)) {
						removeSelectedViewHolderItem(currectHolder);
					} else {
						add2SelectedViewHolderList(currectHolder);
						if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList
								.size()) {
							mIsSelectAll = true;
						}
					}
					// The menu and list are refreshed only after both selection lists have been
					// updated, so the redraw sees the new state.
					mActivity.invalidateOptionsMenu();
					mAdapter.notifyDataSetChanged();
					onItemSelectedChange();
					changeMenuState();
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("florence", "onActivityResult requestCode=" + requestCode);
		switch (requestCode) {
		case 1:
			if (resultCode == -1) {
				// A non-empty app ID names the destination storage; an empty one means the
				// destination is the current spinner item.
				String appid = data.getStringExtra("FETCH_FOLDER_APPID_KEY");
				SpinnerListItem fromSpinnerItem = SpinnerList
						.getCurrentSpinnerItem();
				SpinnerListItem toSpinnerItem = fromSpinnerItem;
				List<Long> selectedFileList = new ArrayList<Long>();
				// Favorite and recent views take their own ID lists; other views use the checked
				// selection.
				if (mDataSourceType == StorageType.TYPE_FAVORITE)
					selectedFileList.addAll(getFavoriteIDList());
				else if (mDataSourceType == StorageType.TYPE_RECENT)
					selectedFileList.addAll(getRecentIDList());
				else
					selectedFileList.addAll(getSelectedList());
				// The paste parameters are kept in fields, and mSelectedFileList is replaced
				// rather than appended to, before any branch runs.
				mPasteIntent = data;
				mPasteFromSpinner = fromSpinnerItem;
				mPasteToSpinner = toSpinnerItem;
				mSelectedFileList.clear();
				mSelectedFileList.addAll(selectedFileList);
				FileManagerMain filemanager = (FileManagerMain) getActivity();
				// The spinner may be switched to the returned position (default 2) for copy or
				// move, so toSpinnerItem is read again afterwards to reflect that switch.
				if (TextUtils.isEmpty(appid)) {
					if (mCopyState == CopyState.COPY
							|| mCopyState == CopyState.MOVE) {
						int pos = data.getIntExtra(
								"FETCH_FOLDER_SPINNER_POSITION", 2);
						filemanager.setCurrentSpinner(pos);
					}
					toSpinnerItem = SpinnerList.getCurrentSpinnerItem();
					doNewPaste(data, fromSpinnerItem, toSpinnerItem,
							selectedFileList);
				} else {
					// Copy and move both open the paste directory for the chosen app ID; only move
					// also shows the wait dialog.
					if (mCopyState == CopyState.COPY) {
						filemanager.openPasteDirectory(fromSpinnerItem, data,
								mCopyState, appid);
					} else if (mCopyState == CopyState.MOVE) {
						filemanager.openPasteDirectory(fromSpinnerItem, data,
								mCopyState, appid);

						showWaitDialog();
					}
					List<SpinnerListItem> spinnerListItems = SpinnerList
							.getSpinnerListItems();
					// The scan stops with an illegal-operation toast at the first item whose appid
					// is null, even before a match is found; if nothing matches, toSpinnerItem
					// stays the source item.
					for (int i = 0; i < spinnerListItems.size(); i++) {
						if (spinnerListItems.get(i).appid == null) {
							ToastUtil.showToast(getActivity(),
									R.string.fih_file_browser_error_illegal_operation);
							return;
						}
						if (spinnerListItems.get(i).appid.equals(appid)) {
							toSpinnerItem = spinnerListItems.get(i);
							break;
						}
					}
					doNewPaste(data, fromSpinnerItem, toSpinnerItem,
							selectedFileList);
				}
			} else {
				// Any result other than RESULT_OK cancels the operation and restores the favorite
				// or recent spinner selection.
				doCancel();
				if (mDataSourceType == StorageType.TYPE_FAVORITE) {
					Utils.setSpinnerFavoriteItem();
				} else if(mDataSourceType == StorageType.TYPE_RECENT) {
					Utils.setSpinnerRecentItem();
				}
			}
			break;
		case 8711:
			if (resultCode == -1) {
				// Only ACTION_SEARCH results are handled; the keywords extra becomes strQuery, and
				// the search bar, select text and back button are shown while the title layout is
				// hidden.
				if (!Intent.ACTION_SEARCH.equals(data.getAction()))
					return;
				strQuery = data
						.getStringExtra("keywords");
				DoSearch(strQuery, data.getExtras());
				View v = getActivity().findViewById(
						R.id.select_text_layout);
				v.setVisibility(View.VISIBLE);
				TextView s = (TextView) getActivity().findViewById(
						R.id.select_text);
				s.setTextSize(18);
				s.setVisibility(View.VISIBLE);
				View ss = getActivity().findViewById(
						R.id.topbar_back_button);
				ss.setVisibility(View.VISIBLE);
				getActivity().findViewById(
						R.id.topbar_title_layout).setVisibility(
						View.GONE);
				changeMenuState();
			}
			break;
		case 8725:
			// Both of these request codes finish the same ScoringMech task; 8724 also cancels the
			// pending operation.
			ScoringMech.finishTask(0, 1);
			break;
		case 8724:
			ScoringMech.finishTask(0, 1);
			doCancel();
			break;
		case 8712:
			if (resultCode == -1) {
				Uri treeUri = data.getData();
				// The grant is kept only when the tree path ends in ':' and does not contain
				// "primary". For example, "/tree/ABCD-1234:" is stored, while "/tree/primary:"
				// brings the dialog back.
				String sdCardName = treeUri.getPath().substring(
						treeUri.getPath().length() - 1);
				if (":".equals(sdCardName)
						&& !treeUri.getPath().contains("primary")) {
					Utils.setSdCardUriPreferences(mActivity,
							treeUri.toString());
				} else {
					DeleteDialog delete = new DeleteDialog();
					delete.getSdCardUriDialog(mActivity, this);
				}
			}
			break;
		case 8713:
			if (resultCode == -1) {
				Uri treeUri = data.getData();
				String sdCardName = treeUri.getPath().substring(
						treeUri.getPath().length() - 1);
				if (":".equals(sdCardName)
						&& !treeUri.getPath().contains("primary")) {
					Utils.setSdCardUriPreferences(mActivity,
							treeUri.toString());
					// After a valid grant, the currently selected IDs are deleted straight away;
					// on rejection, 8713 is passed to the dialog so the retry returns to this
					// case.
					ArrayList<Long> IDList = new ArrayList<Long>(getSelectedList());
					doDelete(IDList);
				} else {
					DeleteDialog delete = new DeleteDialog();
					delete.getSdCardUriDialog(mActivity, this,8713);
				}
			}
			break;
		}
	}
	
	private void showCloudDeleteDlg(ArrayList<Long> IDs) {
		DeleteDialog deleteDialog = new DeleteDialog();
		SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
		deleteDialog.addCloudDeleteDialog(item, mActivity, null, IDs,
				mUpdateContentHandler, item.type);
	}
}
