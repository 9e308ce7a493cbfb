package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.melrolia.cloudclient.CloudClient;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.provider.ApksProvider;
import com.melrolia.log.MyLog;
import com.melrolia.statistics.Statistics;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({"HandlerLeak", "NewApi"})
public class CustomFragment extends Fragment {
    private static String strWhere = "";
    private String strOrder = "";

    private static int mOptionMenuState = 0;

    private String m_strQuery_DATA;
    private String m_strQuery_ALBUM_ID;
    private String m_strQuery_DISPLAY_NAME;
    private String m_strQuery_MIME_TYPE;
    private String m_strQuery_SIZE;
    private String m_strQuery_MODIFY_DATE;
    private String m_strQuery_PATH;

    private String m_strQuery_ID;
    private Uri m_uriQuery_URI;

    private int m_iMyItemsCount = 0;
    private int m_iFragmentType;

    private boolean bMultiSelectMode;
    private Activity mActivity;
    private CustomAdapter mAdapter;
    private ProgressBar myPrgBar;
    private FileManagerApp mAP = null;
    private StorageType mDataSourceType = StorageType.TYPE_LOCAL;

    private String mAppID = "";
    private boolean mIsShowHide = false;
    public static class ViewHolder {
        public TextView title;
        public ImageView image;
        public CheckBox check;
        public ImageView menuKey;
        public LinearLayout linear;
        public StorageType type;
        public Uri uri;
        public int position;
        public String mimeType;
        public String strPath;
        public long songID;
        public long fileID;
        public String mAppID;
        public int size;
        public String strDate;
        public String strName;
        public CheckBox checkBox;
    }

    private class CustomAdapter extends BaseAdapter {

        private void setCloudViewItem(ViewHolder holder, int position, Cursor cursor) {
            if (cursor.moveToPosition(position)) {
                // Resolve column indexes, falling back to the cloud column names.
                int displaynameid = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_DISPLAY_NAME) ? "DisplayName"
                        : m_strQuery_DISPLAY_NAME);
                int sizeid = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_SIZE) ? "Size" : m_strQuery_SIZE);
                int mimetypeid = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_MIME_TYPE) ? "MediaType"
                        : m_strQuery_MIME_TYPE);

                int pathid = cursor
                        .getColumnIndex(TextUtils.isEmpty(m_strQuery_DATA) ? "fullPath" : m_strQuery_DATA);

                int dateId = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_MODIFY_DATE) ? "LastModified"
                        : m_strQuery_MODIFY_DATE);

                // Each column falls back to its cloud column name when the query field is empty; a
                // name that is not in the cursor gives index -1.
                int Rid = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_ID) ? "_id" : m_strQuery_ID);

                holder.type = mDataSourceType;
                holder.fileID = cursor.getLong(Rid);
                holder.title.setText(cursor.getString(displaynameid));
                String id = Long.toString(holder.fileID);
                // The item URI is the query URI with the row id appended, e.g. id 12 gives
                // ".../12".
                holder.uri = Uri.withAppendedPath(m_uriQuery_URI, id);
                holder.position = position;
                holder.mimeType = cursor.getString(mimetypeid);
                holder.strPath = cursor.getString(pathid);
                holder.size = cursor.getInt(sizeid);
                holder.strDate = cursor.getString(dateId);
                holder.strName = cursor.getString(displaynameid);
                holder.mAppID = mAppID;

                if (bMultiSelectMode) {
                    if (isContainInSelectedList(holder.fileID)) {
                        holder.check.setChecked(true);
                    } else {
                        holder.check.setChecked(false);
                    }
                } else {
                    holder.check.setChecked(false);
                }

                // The id is stored on the checkbox because the listener reads it back from the
                // view, not from the holder, which is reused for other rows.
                holder.check.setTag(Long.valueOf(holder.fileID));
                holder.check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        CheckBox check = (CheckBox) arg0;
                        assert (check != null && check.getTag() != null);
                        long fileId = (Long) check.getTag();

                        String curPageID = null;
                        short fihcurpageid = 132;
                        if (isContainInSelectedList(fileId)) {
                            removeSelectedItem(fileId);
                            if (isSelectedListEmpty()) {
                                // The last checked item was cleared, so the menu falls back to
                                // state 0 without a filter or state 2 with one, and multi-select
                                // ends.
                                if (TextUtils.isEmpty(strWhere)) {
                                    mOptionMenuState = 0;
                                } else {
                                    mOptionMenuState = 2;
                                }

                                bMultiSelectMode = false;
                                // Leaving multi-select closes the selection page for statistics
                                // and reopens the list page that matches the fragment type.
                                Statistics.pageEnd(getActivity(), "file_select_view", (short) 138);
                                switch (m_iFragmentType) {
                                case 1: {
                                    curPageID = "file_list_photo_view";
                                    fihcurpageid = 132;
                                    break;
                                }
                                case 2:
                                    curPageID = "file_list_video_view";
                                    fihcurpageid = 135;
                                    break;
                                case 3:
                                    curPageID = "file_list_audio_view";
                                    fihcurpageid = 136;
                                    break;
                                case 4:
                                    curPageID = "file_list_apk_view";
                                    fihcurpageid = 137;
                                    break;
                                default:
                                    break;
                                }
                                if (curPageID != null)
                                    Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
                            }
                        } else {
                            add2SelectedList(fileId);
                            // Only the first item that starts multi-select moves statistics from
                            // the list page to the selection page; later items leave the pages
                            // alone because the state is already 1.
                            if (mOptionMenuState != 1) {

                                switch (m_iFragmentType) {
                                case 1: {
                                    curPageID = "file_list_photo_view";
                                    fihcurpageid = 132;
                                    break;
                                }
                                case 2:
                                    curPageID = "file_list_video_view";
                                    fihcurpageid = 135;
                                    break;
                                case 3:
                                    curPageID = "file_list_audio_view";
                                    fihcurpageid = 136;
                                    break;
                                case 4:
                                    curPageID = "file_list_apk_view";
                                    fihcurpageid = 137;
                                    break;
                                default:
                                    break;
                                }
                                if (curPageID != null)
                                    Statistics.pageEnd(getActivity(), curPageID, fihcurpageid);
                                Statistics.pageStatistics(getActivity(), "file_select_view", (short) 138);
                            }
                            mOptionMenuState = 1;
                            bMultiSelectMode = true;
                        }
                        // The menu, every row's checkbox and the menu-key visibility depend on the
                        // selection, so all of them are refreshed after each change.
                        mActivity.invalidateOptionsMenu();
                        mAdapter.notifyDataSetChanged();
                        onItemSelectedChange();
                    }
                });

                holder.menuKey.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewParent parent = v.getParent();
                        // The context menu is raised through the parent list so it is built for
                        // this row.
                        parent.showContextMenuForChild(v);
                    }
                });
                // The per-row menu key is hidden while any item is selected, so the context menu
                // is only offered outside multi-select.
                if (!(isSelectedListEmpty())) {
                    holder.menuKey.setVisibility(View.GONE);
                } else {
                    holder.menuKey.setVisibility(View.VISIBLE);
                }
            }
        }

        private void setLocalViewItem(ViewHolder holder, int position, Cursor cursor) {
            if (cursor.moveToPosition(position)) {
                // Local queries use the configured column names with no fallback, so they must be
                // set before a cursor is bound.
                int idIdx = cursor.getColumnIndex(m_strQuery_ID);
                int displayIdx = cursor.getColumnIndex(m_strQuery_DISPLAY_NAME);
                holder.type = StorageType.TYPE_LOCAL;
                holder.title.setText(cursor.getString(displayIdx));
                
                // APK rows are addressed through the APK provider under an "apk/" prefix, e.g. id
                // 5 becomes "apk/5", not under the query URI.
                if (m_iFragmentType == 4) {
                    String id = "apk/" + Long.toString(cursor.getLong(idIdx));
                    holder.uri = Uri.withAppendedPath(ApksProvider.CONTENT_AUTHORITY_SLASH, id);
                } else {
                    String id = Long.toString(cursor.getLong(idIdx));
                    holder.uri = Uri.withAppendedPath(m_uriQuery_URI, id);
                }
                
                holder.position = position;
                holder.fileID = cursor.getLong(cursor.getColumnIndex(m_strQuery_ID));

                switch (m_iFragmentType) {
                case 1:
                case 2:
                    holder.mimeType = cursor.getString(cursor.getColumnIndex(m_strQuery_MIME_TYPE));
                    holder.strPath = cursor.getString(cursor.getColumnIndex(m_strQuery_DATA));
                    break;

                case 3:

                    holder.mimeType = cursor.getString(cursor.getColumnIndex(m_strQuery_MIME_TYPE));
                    Long albumId = cursor.getLong(cursor.getColumnIndex(m_strQuery_ALBUM_ID));
                    Long songId = cursor.getLong(idIdx);
                    // Packs album and song ids into one key for the artwork lookup, e.g. album 7
                    // and song 42 give 700042; two songs of one album give different keys only
                    // while the song id stays under 100000.
                    long imageId = 100000 * albumId + songId;
                    holder.strPath = cursor.getString(cursor.getColumnIndex(m_strQuery_DATA));
                    holder.songID = imageId;
                    // Map non-standard audio types to proper MIME types.
                    if (!TextUtils.isEmpty(holder.mimeType)) {
                        // "mp3" and "aac" are matched case-sensitively, while the iMelody type is
                        // matched ignoring case.
                        if (holder.mimeType.equals("mp3"))
                            holder.mimeType = "audio/mpeg";
                        else if (holder.mimeType.equalsIgnoreCase("text/x-imelody"))
                            holder.mimeType = "audio/imelody";
                        else if (holder.mimeType.equals("aac"))
                            holder.mimeType = "audio/aac";
                    }
                    break;

                case 4:

                    // APK rows have a fixed MIME type and take their path from the path column,
                    // not from the data column.
                    holder.mimeType = "application/vnd.android.package-archive";
                    holder.strPath = cursor.getString(cursor.getColumnIndex(m_strQuery_PATH));
                    break;

                default:

                    holder.mimeType = cursor.getString(cursor.getColumnIndex(m_strQuery_MIME_TYPE));
                    holder.strPath = cursor.getString(cursor.getColumnIndex(m_strQuery_DATA));
                    break;
                }

                // Rows are rebound as the list scrolls, so the check state is always set from the
                // selection list and cleared outside multi-select.
                if (bMultiSelectMode) {
                    if (isContainInSelectedList(holder.fileID)) {
                        holder.check.setChecked(true);
                    } else {
                        holder.check.setChecked(false);
                    }
                } else {
                    holder.check.setChecked(false);
                }

                holder.check.setTag(Long.valueOf(holder.fileID));
                holder.check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        CheckBox check = (CheckBox) arg0;
                        assert (check != null && check.getTag() != null);
                        long fileId = (Long) check.getTag();

                        String curPageID = null;
                        short fihcurpageid = 132;
                        if (isContainInSelectedList(fileId)) {
                            removeSelectedItem(fileId);
                            if (isSelectedListEmpty()) {
                                if (TextUtils.isEmpty(strWhere)) {
                                    mOptionMenuState = 0;
                                } else {
                                    mOptionMenuState = 2;
                                }

                                bMultiSelectMode = false;
                                Statistics.pageEnd(getActivity(), "file_select_view", (short) 138);
                                switch (m_iFragmentType) {
                                case 1: {
                                    curPageID = "file_list_photo_view";
                                    fihcurpageid = 132;
                                    break;
                                }
                                case 2:
                                    curPageID = "file_list_video_view";
                                    fihcurpageid = 135;
                                    break;
                                case 3:
                                    curPageID = "file_list_audio_view";
                                    fihcurpageid = 136;
                                    break;
                                case 4:
                                    curPageID = "file_list_apk_view";
                                    fihcurpageid = 137;
                                    break;
                                default:
                                    break;
                                }
                                if (curPageID != null)
                                    Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
                            }
                        } else {
                            add2SelectedList(fileId);
                            if (mOptionMenuState != 1) {

                                switch (m_iFragmentType) {
                                case 1: {
                                    curPageID = "file_list_photo_view";
                                    fihcurpageid = 132;
                                    break;
                                }
                                case 2:
                                    curPageID = "file_list_video_view";
                                    fihcurpageid = 135;
                                    break;
                                case 3:
                                    curPageID = "file_list_audio_view";
                                    fihcurpageid = 136;
                                    break;
                                case 4:
                                    curPageID = "file_list_apk_view";
                                    fihcurpageid = 137;
                                    break;
                                default:
                                    break;
                                }
                                if (curPageID != null)
                                    Statistics.pageEnd(getActivity(), curPageID, fihcurpageid);
                                Statistics.pageStatistics(getActivity(), "file_select_view", (short) 138);
                            }
                            mOptionMenuState = 1;
                            bMultiSelectMode = true;
                        }
                        mActivity.invalidateOptionsMenu();
                        mAdapter.notifyDataSetChanged();
                        onItemSelectedChange();
                    }
                });

                holder.menuKey.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewParent parent = v.getParent();
                        parent.showContextMenuForChild(v);
                    }
                });
                if (!(isSelectedListEmpty())) {
                    holder.menuKey.setVisibility(View.GONE);
                } else {
                    holder.menuKey.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Query handler for async query service to avoid blocking the UI.
     */
    private final class QueryHandler extends AsyncQueryHandler {
        /**
         * Basic constructor.
         *
         * @param context The context used to get the ContentResolver.
         */
        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        /**
         * Hands the finished local query to the adapter and refreshes the selection if the item count changed.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            int iCurCount;
            // Only local data is bound here; cloud data arrives through LoadCloudDataTask, so a
            // late local result must not replace it.
            if (mDataSourceType != StorageType.TYPE_LOCAL) {
                return;
            }

            // A result that arrives after the fragment has detached from its activity is dropped.
            if (getActivity() == null) {
                return;
            }
            boolean isApkQuery = false;
            if (m_iFragmentType == 4) {
                isApkQuery = true;
            }
            // For APKs the progress bar stays visible while a scan is still needed, because more
            // rows are still on the way.
            if (isApkQuery) {
                // Keep the progress bar while APKs are still being scanned.
                if (mAP != null && !mAP.isNeedScanApk()) {
                    if (myPrgBar != null)
                        myPrgBar.setVisibility(View.INVISIBLE);
                }
            } else {
                if (myPrgBar != null)
                    myPrgBar.setVisibility(View.INVISIBLE);
            }
            iCurCount = 0;
            if (cursor != null) {
                iCurCount = cursor.getCount();
                MyLog.d("CustomFragment", "onQueryComplete count = " + iCurCount);
            }

            if (isAdded()) {
                // The adapter takes over the cursor; hidden APKs are filtered into a separate
                // cursor unless hidden items are shown.
                mAdapter.changeCursor((isApkQuery && !mIsShowHide) ? matrixCursorFromCursor(cursor) : cursor);
                // A pending select-all is reapplied to the new rows.
                if (((FileManager) getActivity()).mIsSelectAll) {
                    doSelectAll();
                }
            } else {
                // When the fragment is not added no adapter takes the cursor, so it is closed here
                // to avoid a leak.
                if (cursor != null) {
                    cursor.close();
                }
            }

            // The selection check runs only when the row count changes, since only then can
            // selected ids have vanished.
            if (m_iMyItemsCount != iCurCount) {
                m_iMyItemsCount = iCurCount;
                postHandlerCheckItemTask();
            }
        }
    }

    private class CheckItemTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {

            // A task cancelled before it starts does nothing and reports no menu change.
            if (isCancelled()) {
                return false;
            }

            Cursor cursor = null;
            Boolean bResultInvalidate = false;
            List<Long> mSelectedListSnapshot = null;

            // The state is read once so the end of the task can tell whether it changed and the
            // options menu needs a rebuild; state 2 skips the check entirely.
            int orgState = mOptionMenuState;
            if (orgState == 2) {
                return false;
            }

            if (isSelectedListEmpty()) {
                return false;
            }

            String[] sel = new String[] { m_strQuery_ID };
            mSelectedListSnapshot = new ArrayList<Long>(getSelectedList());
            if (mSelectedListSnapshot.isEmpty()) {
                return false;
            }
            String strArrayList = mSelectedListSnapshot.toString();
            // List.toString gives "[3, 8, 15]", so cutting the brackets leaves "3, 8, 15" for the
            // IN clause; the empty check above keeps the clause from ever being "In ()".
            final String query = strArrayList.substring(1, strArrayList.length() - 1);

            String where = m_strQuery_ID + " In (" + query + ")";

            try {
                cursor = mActivity.getContentResolver().query(m_uriQuery_URI, sel, where, null, null);
                // No row matched any selected id, so every selected file is gone from the provider
                // and the whole selection is dropped; a partial match keeps the selection
                // unchanged.
                if (cursor != null && cursor.getCount() == 0)
                    clearSelectedList();
            } catch (Exception e) {
                // A failed query is logged and the selection is kept as it was.
                MyLog.custException("CustomFragment", "", e);
            } finally {
                // The cursor is only used for its count, so it is always closed here.
                if (cursor != null) {
                    cursor.close();
                }
            }

            if (isSelectedListEmpty()) {
                bMultiSelectMode = false;
                // State 0 means no selection and no filter, state 2 means a filter is active; this
                // mirrors the rule used when the last checkbox is cleared.
                if (strWhere != null && TextUtils.isEmpty(strWhere)) {
                    mOptionMenuState = 0;
                } else {
                    mOptionMenuState = 2;
                }
                if (orgState != mOptionMenuState) {
                    bResultInvalidate = true;
                }
            }

            return bResultInvalidate;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Only a change of menu state causes the options menu to be rebuilt.
            if (result) {
                if (mActivity != null) {

                    mActivity.invalidateOptionsMenu();

                }
            }
        }
    }

    class LoadCloudDataTask extends AsyncTask<String, Void, Cursor> {

        private static final String TAG = "LoadCloudDataTask";

        public LoadCloudDataTask() {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Cursor doInBackground(String... arg0) {
            Cursor cursor = null;
            Log.w("DebugTrace", "LoadCloudDataTask->doInBackground");
            // Local data comes through QueryHandler, so this task returns no cursor for it.
            if (mDataSourceType == StorageType.TYPE_LOCAL) {
                return cursor;
            }

            if (getActivity() == null) {
                return cursor;
            }

            int filter_type;
            // Only the four fragment types have a cloud filter; any other type loads nothing.
            switch (m_iFragmentType) {
            case 1:
                filter_type = 1;
                break;
            case 2:
                filter_type = 2;
                break;
            case 3:
                filter_type = 3;
                break;
            case 4:
                filter_type = 4;
                break;
            default:
                return cursor;
            }

            String[] projection;
            projection = new String[] { m_strQuery_ID, m_strQuery_DATA, m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE,
                    m_strQuery_SIZE, m_strQuery_MODIFY_DATE };
            cursor = CloudClient.ListMimeTypeFilterfromDBCursor(getActivity(), m_uriQuery_URI, filter_type, strWhere,
                    strOrder, projection, m_strQuery_MIME_TYPE, m_strQuery_DISPLAY_NAME);
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            Log.w("DebugTrace", "LoadCloudDataTask->onPostExecute");
            // The source may have switched to local while the task ran, and then the cloud cursor
            // is not shown.
            if (mDataSourceType == StorageType.TYPE_LOCAL) {
                return;
            }
            if (getActivity() == null) {
                return;
            }

            mAdapter.changeCursor(cursor);
            if (myPrgBar != null)
                myPrgBar.setVisibility(View.INVISIBLE);

        }

    }

}
