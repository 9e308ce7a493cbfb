/*
 * Fills list rows for audio entries in the favorite view and handles the results of activities
 * this fragment starts. setFavoriteViewItem copies a cursor row, including the custom-storage
 * columns, into a ViewHolder. It then picks a storage icon and title colour and wires a checkbox
 * that changes the selection lists, mOptionMenuState and bMultiSelectMode shared with
 * CustomFragment. onActivityResult branches on the request code: contact ringtone, paste
 * destination, search, SD card tree URI, and cancel or scoring follow-ups. The paste branch stores
 * the intent, spinner items and IDs in inherited fields before doNewPaste or openPasteDirectory
 * runs.
 */
package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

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
public class AudioFragment extends CustomFragment {

    // Refreshed after every checkbox toggle so that all rows redraw with their new check state and
    // image alpha.
    private CustomAdapter mAdapter;

    // Holds the keywords from the last successful search result, which are passed straight to
    // DoSearch.
    private String strQuery;

    private String mAppID = "";

    // Starts as NORMAL; in the paste branch only COPY or MOVE switch the spinner or open the paste
    // directory, so NORMAL with an empty appid goes straight to doNewPaste.
    private CopyState mCopyState = CopyState.NORMAL;

    /****************************************************
     * 1. setFavoriteViewItem Functionality: Set the viewItem for favorite page.
     * Parameter: 1. holder - ViewHolder to set viewItem; 2. position - file
     * position in the cursor; 3. c - Cursor for favorite.
     ***************************************************/
    private void setFavoriteViewItem(ViewHolder holder, int position, Cursor c) {
        // If the position is outside the cursor, moveToPosition returns false and the holder keeps
        // its old values and listener.
        if (c.moveToPosition(position)) {
            // get file ID
            int file_id_idx = c.getColumnIndex(CustomFragment.m_strQuery_ID);
            // get file name
            int ColName_Display_Name = c.getColumnIndex(m_strQuery_DISPLAY_NAME);
            // The holder records the fragment's current data source, and the listener below copies
            // it into the holder it builds.
            holder.type = mDataSourceType;
            // set the holder title with the file's name
            holder.title.setText(c.getString(ColName_Display_Name));
            // set the file's position in the cursor
            holder.position = position;
            // set the file id
            holder.fileID = c.getLong(file_id_idx);
            // set the file type
            holder.mimeType = c.getString(c.getColumnIndex(m_strQuery_MIME_TYPE));
            // set the file complete path
            holder.strPath = c.getString(c.getColumnIndex(m_strQuery_DATA));
            // set the file name
            holder.strName = c.getString(c.getColumnIndex(m_strQuery_DISPLAY_NAME));
            // set the file size
            holder.size = c.getInt(c.getColumnIndex(m_strQuery_SIZE));
            // set the file last modify date
            holder.strDate = c.getString(c.getColumnIndex(m_strQuery_MODIFY_DATE));
            // save orignal file ID from storage database
            holder.fID = c.getLong(c.getColumnIndex(CustomFragment.m_Custom_Storage_ID));
            // save file type from custom storage table
            holder.fType = c.getString(c.getColumnIndex(CustomFragment.m_Custom_Storage_Type));
            // save file name from custom storage table
            holder.fName = c.getString(c.getColumnIndex(CustomFragment.m_Custom_Storage_Name));
            // save format from custom storage table
            holder.fFormat = c.getInt(c.getColumnIndex(CustomFragment.m_Custom_Storage_Format));
            // save isExists flag from custom storage table
            holder.fIsExists = c.getInt(c.getColumnIndex(CustomFragment.m_Custom_Storage_IsExists));
            // songID takes fID, the row's ID in its original storage, not fileID, which is the ID
            // in the queried table.
            holder.songID = holder.fID;
            // find representation view of file's original storage
            SpinnerListItem tmpItem = Utils.getCurrentItem(holder.fType, holder.fName);
            // When no spinner item matches fType and fName, holder.mAppID and holder.uri keep
            // their previous values.
            if (tmpItem != null) {
                holder.mAppID = tmpItem.appid;
                if (tmpItem.type == StorageType.TYPE_LOCAL) {
                    // A local file gets a MediaStore external-audio URI and a cloud file a URI
                    // under the account's file URI, both built from the original ID; any other
                    // storage type leaves uri unchanged.
                    holder.uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.toString(holder.fID));
                } else if (tmpItem.type == StorageType.TYPE_CLOUD) {
                    holder.uri = Uri.withAppendedPath(tmpItem.cloudAccountInfo.getFileUri(), Long.toString(holder.fID));
                }
            }

            if (holder.iconVolumeG != null) {
                holder.iconVolumeG.setVisibility(View.VISIBLE);
            }
            // Only an fIsExists value of 1 gets the normal text colour and the storage icon; every
            // other value gets the no-exist colour and icon.
            if (holder.fIsExists == 1) {
                holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.filelist_item_text_color));
                SpinnerListItem tSpinner = Utils.getCurrentItem(holder.fType, holder.fName);
                if (tSpinner != null) {
                    if (holder.iconVolumeG != null) {
                        switch (tSpinner.type) {
                            case TYPE_LOCAL:
                                if (tSpinner.isRemovable) {
                                    if (tSpinner.root != null) {
                                        // The match ignores case, so a removable root such as
                                        // /storage/USBdisk gets the USB icon; other removable
                                        // roots get the SD icon, and a null root or a
                                        // non-removable volume gets the internal icon.
                                        if (tSpinner.root.toLowerCase().contains("usb")) {
                                            holder.iconVolumeG.setImageResource(R.drawable.ic_volume_type_external_storage_usb);
                                        } else {
                                            holder.iconVolumeG.setImageResource(R.drawable.ic_volume_type_external_storage_sd);
                                        }
                                    } else {
                                        holder.iconVolumeG.setImageResource(R.drawable.ic_volume_type_internal_storage);
                                    }
                                } else {
                                    holder.iconVolumeG.setImageResource(R.drawable.ic_volume_type_internal_storage);
                                }
                                break;
                            case TYPE_CLOUD:
                                // A cloud row shows the icon that its account's node info supplies
                                // for this activity.
                                Drawable iconDrawable = tSpinner.getCloudAccountInfo().cloudNodeInfo.getIcon(getActivity());
                                holder.iconVolumeG.setImageDrawable(iconDrawable);
                                break;
                            // A row whose original storage resolves to the favorite or recent
                            // spinner type has no real volume, so it shows the no-exist icon.
                            case TYPE_FAVORITE:
                            case TYPE_RECENT:
                            default:
                                holder.iconVolumeG.setImageResource(R.drawable.ic_type_no_exist);
                                break;
                        }
                    }
                }
            } else {
                holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.fih_favorite_type_no_exist));
                if (holder.iconVolumeG != null) {
                    holder.iconVolumeG.setImageResource(R.drawable.ic_type_no_exist);
                }
            }
            // Holders are recycled, so every branch resets both check state and alpha: selected
            // rows are checked and dimmed to 0.4, and all others, including every row outside
            // multi-select mode, are unchecked at full alpha.
            if (bMultiSelectMode) {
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

            // The checkbox shows only in menu state 1; INVISIBLE keeps its layout space so row
            // widths do not shift.
            if (mOptionMenuState == 1) {
                holder.check.setVisibility(View.VISIBLE);
            } else {
                holder.check.setVisibility(View.INVISIBLE);
            }

            // The tag carries the row's fileID, so the listener reads the ID from the clicked view
            // and not from a holder that may have been reused.
            holder.check.setTag(holder.fileID);

            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    CheckBox check = (CheckBox) arg0;
                    assert check != null && check.getTag() != null;
                    long fileId = (Long) check.getTag();
                    // Unchecking the last selected ID leaves multi-select mode: menu state becomes
                    // 0 with no strWhere filter or 2 with one, and statistics move from the select
                    // page back to the audio list page.
                    if (isContainInSelectedList(fileId)) {
                        removeSelectedItem(fileId);
                        if (isSelectedListEmpty()) {
                            if (TextUtils.isEmpty(strWhere)) {
                                mOptionMenuState = 0;
                            } else {
                                mOptionMenuState = 2;
                            }
                            bMultiSelectMode = false;
                            Statistics.pageEnd(getActivity(), "file_select_view", 138);
                            String curPageID = "file_list_audio_view";
                            short fihcurpageid = 136;
                            if (curPageID != null) {
                                Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
                            }
                        }
                    } else {
                        // Statistics switch pages only when selection starts from a state other
                        // than 1; after that the state is forced to 1 and multi-select mode is
                        // turned on.
                        add2SelectedList(fileId);
                        if (mOptionMenuState != 1) {
                            String curPageID = "file_list_audio_view";
                            short fihcurpageid = 136;
                            if (curPageID != null) {
                                Statistics.pageEnd(getActivity(), curPageID, fihcurpageid);
                            }
                            Statistics.pageStatistics(getActivity(), "file_select_view", 138);
                        }
                        mOptionMenuState = 1;
                        bMultiSelectMode = true;
                    }
                    // A separate holder is built from this row's content URI via getHolderFromUri,
                    // so the view-holder selection list gets its own holder instead of the row's
                    // recycled one.
                    ViewHolder currectHolder = new ViewHolder();
                    currectHolder.type = mDataSourceType;
                    Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
                    currectHolder = getHolderFromUri(currectHolder, currentUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
                    if (isContainInSelectedViewHolderList(holder)) {
                        removeSelectedViewHolderItem(currectHolder);
                    } else {
                        add2SelectedViewHolderList(currectHolder);
                        // Select-all is set when the selected-holder count reaches the adapter
                        // count; with 5 rows, checking the fifth sets it. This method never clears
                        // it.
                        if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
                            mIsSelectAll = true;
                        }
                    }
                    // The menu, adapter, selection callback and menu state are refreshed only
                    // after both selection lists are updated, so each sees the final selection.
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
        // The superclass handles the result first, and then this fragment acts on the same request
        // code.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                // For request 0, a NullPointerException from setContactRingtone is swallowed,
                // which also skips the scoring report.
                if (data != null) {
                    try {
                        FileOperator.setContactRingtone(getActivity(), data, true);
                        // Used for the Smart Scoring System to report play
                        ScoringMech.finishTask(0, 1);
                    } catch (NullPointerException ex) {
                        // ignored
                    }
                }
                break;
            case 1:
                // Request 1 returns the chosen paste destination; any result other than RESULT_OK
                // cancels instead.
                if (resultCode == Activity.RESULT_OK) {
                    String appid = data.getStringExtra("FETCH_FOLDER_APPID_KEY");

                    SpinnerListItem fromSpinnerItem = SpinnerList.getCurrentSpinnerItem();
                    SpinnerListItem toSpinnerItem = fromSpinnerItem;

                    List<Long> selectedFileList = new ArrayList<Long>();
                    // The IDs to paste come from the favorite list, the recent list or the current
                    // selection, depending on the data source.
                    if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                        selectedFileList.addAll(getFavoriteIDList());
                    } else if (mDataSourceType == StorageType.TYPE_RECENT) {
                        selectedFileList.addAll(getRecentIDList());
                    } else {
                        selectedFileList.addAll(getSelectedList());
                    }
                    // The paste inputs are stored in inherited fields before either branch runs,
                    // so later steps such as the opened paste directory can use them.
                    mPasteIntent = data;
                    mPasteFromSpinner = fromSpinnerItem;
                    mPasteToSpinner = toSpinnerItem;
                    mSelectedFileList.clear();
                    mSelectedFileList.addAll(selectedFileList);
                    FileManagerMain filemanager = (FileManagerMain) getActivity();
                    // With no appid, COPY or MOVE first switch the spinner to the returned
                    // position (default 2), and the current spinner is read again so the
                    // destination reflects that switch.
                    if (TextUtils.isEmpty(appid)) {
                        if (mCopyState == CopyState.COPY || mCopyState == CopyState.MOVE) {
                            int pos = data.getIntExtra("FETCH_FOLDER_SPINNER_POSITION", 2);
                            filemanager.setCurrentSpinner(pos);
                        }
                        toSpinnerItem = SpinnerList.getCurrentSpinnerItem();
                        doNewPaste(data, fromSpinnerItem, toSpinnerItem, selectedFileList);
                    } else {
                        // With an appid, the paste directory is opened for COPY and MOVE, and MOVE
                        // also shows a wait dialog. The spinner list is then searched for the
                        // matching appid; if none matches, the destination stays the source item.
                        if (mCopyState == CopyState.COPY) {
                            filemanager.openPasteDirectory(fromSpinnerItem, data, mCopyState, appid);
                        } else if (mCopyState == CopyState.MOVE) {
                            filemanager.openPasteDirectory(fromSpinnerItem, data, mCopyState, appid);
                            showWaitDialog();
                        }
                        List<SpinnerListItem> spinnerListItems = SpinnerList.getSpinnerListItems();
                        for (int i = 0; i < spinnerListItems.size(); i++) {
                            // If an entry before the match has a null appid, an illegal-operation
                            // toast is shown and the method returns without pasting.
                            if (spinnerListItems.get(i).appid == null) {
                                ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
                                return;
                            } else if (spinnerListItems.get(i).appid.equals(appid)) {
                                toSpinnerItem = spinnerListItems.get(i);
                                break;
                            }
                        }
                        doNewPaste(data, fromSpinnerItem, toSpinnerItem, selectedFileList);
                    }
                } else {
                    // After cancelling, the favorite or recent spinner item is restored so the
                    // view returns to the list it started from.
                    doCancel();
                    if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                        Utils.setSpinnerFavoriteItem();
                    } else if (mDataSourceType == StorageType.TYPE_RECENT) {
                        Utils.setSpinnerRecentItem();
                    }
                }
                break;
            case 8711:
                // The search result needs both RESULT_OK and ACTION_SEARCH; the search top bar and
                // back button are then shown and the normal title layout is hidden.
                if (resultCode == Activity.RESULT_OK && Intent.ACTION_SEARCH.equals(data.getAction())) {
                    strQuery = data.getStringExtra("keywords");
                    DoSearch(strQuery, data.getExtras());
                    View mTopBarLayout = getActivity().findViewById(R.id.select_text_layout);
                    mTopBarLayout.setVisibility(View.VISIBLE);
                    View textTitle = getActivity().findViewById(R.id.select_text);
                    textTitle.setVisibility(View.VISIBLE);
                    View topbar_back_button = getActivity().findViewById(R.id.topbar_back_button);
                    topbar_back_button.setVisibility(View.VISIBLE);
                    getActivity().findViewById(R.id.topbar_title_layout).setVisibility(View.GONE);
                    // changeMenuState() refreshes the menu after the top bar changes
                    changeMenuState();
                }
                break;
            case 8712:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                // A tree URI is stored only if its path ends with ':' and lacks "primary", so
                // "/tree/1A2B-3C4D:" is kept while "/tree/primary:" or a subfolder path reopens
                // the SD card URI dialog.
                Uri treeUri = data.getData();
                // Persist access permissions.
                if (":".equals(treeUri.getPath().substring(treeUri.getPath().length() - 1))
                        && !treeUri.getPath().contains("primary")) {
                    Utils.setSdCardUriPreferences(mActivity, treeUri.toString());
                } else {
                    DeleteDialog delete = new DeleteDialog();
                    delete.getSdCardUriDialog(mActivity, this);
                }
                break;
            case 8713:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                // The same path check applies here; on success the pending delete runs on a copy
                // of the current selection, and otherwise the dialog is reopened with request code
                // 8713 so its result returns to this branch.
                Uri Uri = data.getData();
                // Persist access permissions.
                if (":".equals(Uri.getPath().substring(Uri.getPath().length() - 1))
                        && !Uri.getPath().contains("primary")) {
                    Utils.setSdCardUriPreferences(mActivity, Uri.toString());
                    ArrayList<Long> IDList = new ArrayList<Long>(getSelectedList());
                    doDelete(IDList);
                } else {
                    DeleteDialog delete = new DeleteDialog();
                    delete.getSdCardUriDialog(mActivity, this, 8713);
                }
                break;
            case 8724:
                // Request 8724 reports the scoring task and then cancels; 8725 only reports.
                ScoringMech.finishTask(0, 1);
                doCancel();
                break;
            case 8725:
                ScoringMech.finishTask(0, 1);
                break;
            case 8729:
                // Request 8729 cancels, then refreshes the menu to match the cleared state.
                doCancel();
                changeMenuState();
                break;
            default:
                break;
        }
    }

    // The current spinner item and its type go to the cloud delete dialog together with
    // mUpdateContentHandler, the handler through which the dialog reports content updates back to
    // this fragment.
    private void showCloudDeleteDlg(ArrayList<Long> IDs) {
        DeleteDialog deleteDialog = new DeleteDialog();
        SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
        deleteDialog.addCloudDeleteDialog(item, mActivity, null, IDs, mUpdateContentHandler, item.type);
    }

}
