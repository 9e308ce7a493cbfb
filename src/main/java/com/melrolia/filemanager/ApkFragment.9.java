package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import com.melrolia.cloudclient.CloudClient;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.myfavorite.FavoriteUtils;
import com.melrolia.filemanager.provider.ApksProvider;
import com.melrolia.filemanager.recent.RecentUtils;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.util.ArrayList;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class ApkFragment extends CustomFragment {
    private CustomAdapter mAdapter;

    // the param of query.
    private String strQuery; // for store the search string.
    private String strOrder = "";
    private String m_strQuery_PATH; // column name of the file path.

    private String mAppID = "";

    private ProgressBar myPrgBar;

    private class CustomAdapter extends BaseAdapter {

        private void setLocalViewItem(ViewHolder holder, int position, Cursor cursor) {
            if (cursor.moveToPosition(position)) {
                int idIdx = cursor.getColumnIndex(m_strQuery_ID);
                int displayIdx = cursor.getColumnIndex(m_strQuery_DISPLAY_NAME);

                holder.type = StorageType.TYPE_LOCAL;
                holder.title.setText(cursor.getString(displayIdx));
                holder.uri = Uri.withAppendedPath(ApksProvider.CONTENT_AUTHORITY_SLASH, "apk/"
                        + Long.toString(cursor.getLong(idIdx)));
                holder.position = position;
                holder.fileID = cursor.getLong(cursor.getColumnIndex(m_strQuery_ID));
                holder.mimeType = "application/vnd.android.package-archive";
                holder.strPath = cursor.getString(cursor.getColumnIndex(m_strQuery_PATH));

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

                if (mOptionMenuState == 1) {
                    holder.check.setVisibility(View.VISIBLE);
                } else {
                    holder.check.setVisibility(View.INVISIBLE);
                }
                holder.check.setTag(holder.fileID);
                holder.check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox check = (CheckBox) v;
                        assert (check != null && check.getTag() != null);

                        long fileId = (Long) check.getTag();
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
                                String curPageID = "file_list_apk_view";
                                short fihcurpageid = 137;
                                if (curPageID != null) {
                                    Statistics.pageStatistics(getActivity(), curPageID,
                                            fihcurpageid);
                                }
                            }
                        } else {
                            add2SelectedList(fileId);
                            if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size())
                                mIsSelectAll = true;
                            if (mOptionMenuState != 1) {
                                String curPageID = "file_list_apk_view";
                                short fihcurpageid = 137;
                                if (curPageID != null) {
                                    Statistics.pageEnd(getActivity(), curPageID, fihcurpageid);
                                }
                                Statistics.pageStatistics(getActivity(), "file_select_view", 138);
                            }
                            mOptionMenuState = 1;
                            bMultiSelectMode = true;
                        }

                        ViewHolder currectHolder = new ViewHolder();
                        currectHolder.type = mDataSourceType;
                        Uri currentUri = Uri.withAppendedPath(
                                ApksProvider.CONTENT_AUTHORITY_SLASH, "apk/"
                                        + Long.toString(holder.fileID));
                        currectHolder = getAPKsHolderFromUri(currentUri, holder,
                                SpinnerList.getCurrentSpinnerItem());

                        if (isContainInSelectedViewHolderList(currectHolder)) {
                            removeSelectedViewHolderItem(currectHolder);
                        } else {
                            add2SelectedViewHolderList(currectHolder);
                            if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList
                                    .size())
                                mIsSelectAll = true;
                        }

                        mActivity.invalidateOptionsMenu();
                        mAdapter.notifyDataSetChanged();
                        onItemSelectedChange();
                        changeMenuState();
                    }
                });

                if (holder.iconVolumeG != null) {
                    holder.iconVolumeG.setVisibility(View.GONE);
                }
                holder.title.setTextColor(ContextCompat.getColor(getActivity(),
                        R.color.filelist_item_text_color));
            }
        }

        private void setCloudViewItem(ViewHolder holder, int position, Cursor cursor) {
            if (cursor.moveToPosition(position)) {
                int mDisplayName = cursor
                        .getColumnIndex(TextUtils.isEmpty(m_strQuery_DISPLAY_NAME) ? "DisplayName"
                                : m_strQuery_DISPLAY_NAME);
                int mSize = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_SIZE) ? "Size"
                        : m_strQuery_SIZE);
                int mimeType = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_MIME_TYPE) ? "MediaType"
                        : m_strQuery_MIME_TYPE);
                int mPath = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_DATA) ? "fullPath"
                        : m_strQuery_DATA);
                int mDate = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_MODIFY_DATE) ? "LastModified"
                        : m_strQuery_MODIFY_DATE);
                int Id = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_ID) ? "_id"
                        : m_strQuery_ID);
                holder.type = mDataSourceType;
                holder.fileID = cursor.getLong(Id);
                holder.title.setText(cursor.getString(mDisplayName));
                holder.uri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
                holder.position = position;
                holder.mimeType = cursor.getString(mimeType);
                holder.strPath = cursor.getString(mPath);

                holder.size = cursor.getInt(mSize);
                holder.strDate = cursor.getString(mDate);
                holder.strName = cursor.getString(mDisplayName);
                holder.mAppID = mAppID;

                if (mOptionMenuState == 1) {
                    holder.check.setVisibility(View.VISIBLE);
                } else {
                    holder.check.setVisibility(View.INVISIBLE);
                }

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

                holder.check.setTag(holder.fileID);
                holder.check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox check = (CheckBox) v;
                        assert (check != null && check.getTag() != null);

                        long fileId = (Long) check.getTag();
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
                                String curPageID = "file_list_apk_view";
                                short fihcurpageid = 137;
                                if (curPageID != null) {
                                    Statistics.pageStatistics(getActivity(), curPageID,
                                            fihcurpageid);
                                }
                            }
                        } else {
                            add2SelectedList(fileId);
                            if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size())
                                mIsSelectAll = true;
                            if (mOptionMenuState != 1) {
                                String curPageID = "file_list_apk_view";
                                short fihcurpageid = 137;
                                if (curPageID != null) {
                                    Statistics.pageEnd(getActivity(), curPageID, fihcurpageid);
                                }
                                Statistics.pageStatistics(getActivity(), "file_select_view", 138);
                            }
                            mOptionMenuState = 1;
                            bMultiSelectMode = true;
                        }

                        ViewHolder currectHolder = new ViewHolder();
                        currectHolder.type = mDataSourceType;
                        Uri currentUri = Uri.withAppendedPath(
                                ApksProvider.CONTENT_AUTHORITY_SLASH, "apk/"
                                        + Long.toString(holder.fileID));
                        currectHolder = getAPKsHolderFromUri(currentUri, holder,
                                SpinnerList.getCurrentSpinnerItem());

                        if (isContainInSelectedViewHolderList(currectHolder)) {
                            removeSelectedViewHolderItem(currectHolder);
                        } else {
                            add2SelectedViewHolderList(currectHolder);
                            if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList
                                    .size())
                                mIsSelectAll = true;
                        }

                        mActivity.invalidateOptionsMenu();
                        mAdapter.notifyDataSetChanged();
                        onItemSelectedChange();
                        changeMenuState();
                    }
                });

                if (holder.iconVolumeG != null) {
                    holder.iconVolumeG.setVisibility(View.GONE);
                }
                holder.title.setTextColor(ContextCompat.getColor(getActivity(),
                        R.color.filelist_item_text_color));

            }
        }
    }

    private class DecodeBitmapThread extends AsyncTask<Void, Integer, Void> {
        private int mCurFragmentIndex;
        private FileManagerApp mAP;
        private ArrayList<ViewHolder> mHolderList;
        private Bitmap[] mBitmap;
        private Context mContext;
        private boolean mIsNeedStop;
        private long myTaskID;

        public DecodeBitmapThread(Activity activity, ArrayList<ViewHolder> holders,
                boolean isNeedStop) {
            mContext = activity.getApplicationContext();
            this.mHolderList = holders;
            this.mAP = (FileManagerApp) activity.getApplication();
            this.mBitmap = new Bitmap[this.mHolderList.size()];
            mCurFragmentIndex = FileManagerMain.getCurPageIndex();
            this.mIsNeedStop = isNeedStop;
            if (this.mIsNeedStop == true) {
                myTaskID = System.currentTimeMillis();
                mGlobalTaskID = myTaskID;
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            for (int i = 0; i < mHolderList.size(); i++) {
                String currentpath = mHolderList.get(i).strPath;
                if (FileManagerMain.getCurPageIndex() != mCurFragmentIndex
                        || m_iMyViewState != 0) {
                    break;
                }

                if (mIsNeedStop && (mGlobalTaskID != myTaskID)) {
                    break;
                }
                ViewHolder holder = mHolderList.get(i);
                Bitmap bitmap = null;
                long fileDate;
                long fileSize;
                if (holder.strPath != null) {

                    if ((holder.type == StorageType.TYPE_LOCAL)
                            || (FavoriteUtils.isLocalInFavorite(holder))
                            || (RecentUtils.isLocalInRecent(holder))) {
                        File tmpFile = new File(holder.strPath);
                        if (!tmpFile.exists())
                            continue;

                        fileDate = tmpFile.lastModified();
                        fileSize = tmpFile.length();

                        bitmap = mAP.getBitmapFromCache(holder.strPath, fileDate, fileSize);

                        if (bitmap == null) {
                            bitmap = Utils.getApkBitmap(mContext, holder.strPath);

                            if (bitmap != null) {
                                mAP.AddBitmap2Cache(holder.strPath, bitmap, fileDate, fileSize);
                            }
                        }
                    } else {
                        if ((holder.type == StorageType.TYPE_CLOUD)
                                || (FavoriteUtils.isCloudInFavorite(holder))
                                || (RecentUtils.isCloudInRecent(holder))) {
                            bitmap = mAP.getBitmapFromCache(holder.strPath,
                                    Long.parseLong(holder.strDate), holder.size);

                            if (bitmap == null) {
                                FileManagerMain activity = (FileManagerMain) getActivity();
                                if (activity != null) {
                                    if (holder.type == StorageType.TYPE_FAVORITE) {
                                        activity.reqThumbnailFromCloud(holder.mAppID, holder.fID,
                                                holder.strPath);
                                    } else if (holder.type == StorageType.TYPE_RECENT) {
                                        activity.reqThumbnailFromCloud(holder.mAppID, holder.fID,
                                                holder.strPath);
                                    } else {
                                        activity.reqThumbnailFromCloud(holder.mAppID,
                                                holder.fileID, holder.strPath);
                                    }
                                }
                            }
                        }
                    }

                    if (bitmap != null) {
                        if (currentpath.equals(holder.strPath))
                            mBitmap[i] = bitmap;
                        else
                            continue;
                    } else {
                        continue;
                    }
                    publishProgress(i);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (mBitmap[values[0]] != null) {
                View view = getMyView().findViewWithTag(mHolderList.get(values[0]));
                if (view != null) {
                    mHolderList.get(values[0]).image.setImageBitmap(mBitmap[values[0]]);
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mBitmap = null;
            mHolderList = null;
        }

    }

    private final class QueryHandler extends AsyncQueryHandler {

        private boolean isSearch = false;

        public void setSearch(boolean search) {
            isSearch = search;
        }

        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (ApkFragment.this.getActivity() != null) {
                int iCurCount = 0;

                if (mAP != null) {
                    if ((!mAP.isNeedScanApk()) && (myPrgBar != null)) {
                        myPrgBar.setVisibility(View.INVISIBLE);
                    }
                }
                if (cursor != null) {
                    iCurCount = cursor.getCount();
                    MyLog.d("ApkFragment", "onQueryComplete count = " + iCurCount);
                }

                if (isAdded()) {
                    mAdapter.changeCursor(!mIsShowHide ? matrixCursorFromCursor(cursor) : cursor);
                    if (isSearch) {
                        ((FileManagerMain) mActivity).formatSearchTitle(mAdapter.getCount(),
                                strQuery);
                        isSearch = false;
                    } else {
                        if (((FileManagerMain) getActivity()).mIsSelectAll) {
                            selectAll();
                        }
                    }
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                if (m_iMyItemsCount != iCurCount) {
                    m_iMyItemsCount = iCurCount;
                    postHandlerCheckItemTask();
                }
            }
        }
    }

    class LoadCloudDataTask extends AsyncTask<String, Void, Cursor> {
        private static final String TAG = "LoadCloudDataTask";
        private boolean isSearch = false;

        public LoadCloudDataTask() {
        }

        public void setSearch(boolean search) {
            this.isSearch = search;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Cursor doInBackground(String... params) {
            Cursor cursor = null;
            Log.w("gengqiang", "LoadCloudDataTask->doInBackground");
            if ((mDataSourceType == StorageType.TYPE_LOCAL) || getActivity() == null)
                return cursor;
            int filter_type = 4;
            String projection[] = {
                    m_strQuery_ID,
                    m_strQuery_DATA,
                    m_strQuery_DISPLAY_NAME,
                    m_strQuery_MIME_TYPE,
                    m_strQuery_SIZE,
                    m_strQuery_MODIFY_DATE
            };

            if (m_uriQuery_URI != null) {
                cursor = CloudClient.ListMimeTypeFilterfromDBCursor(getActivity(), m_uriQuery_URI,
                        filter_type, strWhere, strOrder, projection, m_strQuery_MIME_TYPE,
                        m_strQuery_DISPLAY_NAME);
            } else {
                Log.e(TAG, "m_uriQuery_URI is null");
            }

            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {

            Log.w("gengqiang", "LoadCloudDataTask->onPostExecute");

            if (mDataSourceType == StorageType.TYPE_LOCAL || getActivity() == null)
                return;

            mAdapter.changeCursor(cursor);
            if (isSearch) {
                ((FileManagerMain) mActivity).formatSearchTitle(mAdapter.getCount(), strQuery);
                isSearch = false;
            }

            if (null != myPrgBar) {
                myPrgBar.setVisibility(View.INVISIBLE);
            }
        }
    }
}
