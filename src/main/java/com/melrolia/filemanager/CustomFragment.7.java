package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;

import java.io.File;
import java.util.ArrayList;

@SuppressLint({"HandlerLeak", "NewApi"})
public class CustomFragment extends Fragment {
    private Cursor mCursor;

    private int mViewMode = 1;
    private int m_iFragmentType;
    private int m_iMyViewState = 0;
    private String m_strQuery_PATH, m_strQuery_ID;
    private Activity mActivity;
    private FileManagerApp mAP = null;
    private long mGlobalTaskID = 0;
    private StorageType mDataSourceType = StorageType.TYPE_LOCAL;
    private String mAppID = "";

    // Copies the rows whose file name is not hidden, then closes the source cursor.
    public MatrixCursor matrixCursorFromCursor(Cursor cursor) {
        if (cursor == null)
            return null;

        String[] columnNames = cursor.getColumnNames();
        if (columnNames == null) {
            columnNames = new String[0];
        }
        MatrixCursor newCursor = new MatrixCursor(columnNames);
        int numColumn = cursor.getColumnCount();
        // One row buffer is reused; addRow copies its values, so overwriting it for the next row
        // does not affect earlier rows.
        String[] rowdata = new String[numColumn];
        try {
            // Rewind before iterating so rows are copied from the start even if the caller already
            // moved the cursor.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String strPath = cursor.getString(cursor
                        .getColumnIndex(m_strQuery_PATH));
                String name = getPath2Name(strPath);
                // Dot-prefixed names are dropped, so the copy can hold fewer rows than the source.
                // Any exception stops copying and returns the rows gathered so far.
                if (name.startsWith(".")) {
                    continue;
                } else {
                    for (int i = 0; i < numColumn; i++) {
                        rowdata[i] = cursor.getString(i);
                    }
                    newCursor.addRow(rowdata);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("CustomFragment", "APK cursor exception!");
        } finally {
            // The source cursor is always closed here, so callers must use only the returned copy
            // afterwards.
            if (cursor != null) {
                cursor.close();
            }
        }

        // Never null for a non-null input; an empty source gives an empty cursor with the same
        // columns.
        return newCursor;
    }

    private class DecodeBitmapThread extends AsyncTask<Void, Integer, Void> {

        private ArrayList<ViewHolder> mHolderList;
        private Context mContext;
        private Bitmap mBitmap[];
        private FileManagerApp mAP;
        private int mCurFragmentIndex;
        private boolean mIsNeedStop;
        private long myTaskID;

        public DecodeBitmapThread(Activity act,
                ArrayList<ViewHolder> holderList, boolean blNeedStop) {
            mContext = act.getApplicationContext();
            mHolderList = holderList;
            mAP = (FileManagerApp) act.getApplication();
            mBitmap = new Bitmap[mHolderList.size()];
            mCurFragmentIndex = FileManager.getCurPageIndex();
            mIsNeedStop = blNeedStop;
            if (mIsNeedStop) {
                // Only stoppable tasks claim the fragment-wide task ID; per-row tasks from getView
                // pass false and are never cancelled by a newer task.
                myTaskID = System.currentTimeMillis();
                mGlobalTaskID = myTaskID;
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            for (int i = 0; i < mHolderList.size(); i++) {
                String currentpath = mHolderList.get(i).strPath;
                // Stop decoding once the user has switched page, the view state is no longer 0, or
                // (for a stoppable task) a newer stoppable task has replaced the global task ID;
                // later rows are then left on their default icon.
                if (FileManager.getCurPageIndex() != mCurFragmentIndex
                        || m_iMyViewState != 0
                        || (mIsNeedStop && mGlobalTaskID != myTaskID))
                    break;

                ViewHolder holder = mHolderList.get(i);

                if (holder.strPath != null) {
                    Bitmap bitmap = null;

                    if (holder.type == StorageType.TYPE_LOCAL) {
                        File tmpFile = new File(holder.strPath);
                        if (!tmpFile.exists()) {
                            continue;
                        }
                        // Cache entries are keyed by path plus modification time and length, so a
                        // changed file misses the cache and is decoded again.
                        bitmap = mAP.getBitmapFromCache(holder.strPath,
                                tmpFile.lastModified(), tmpFile.length());
                        if (bitmap == null) {
                            // Fragment type selects the thumbnail source: 1 image, 2 video, 4 APK
                            // icon, 3 music art by song ID. Any other type leaves the bitmap null.
                            if (m_iFragmentType == 1) {
                                bitmap = Utils.myCreateImageThumbnal(holder.strPath);
                                if (bitmap != null) {
                                    mAP.AddBitmap2Cache(holder.strPath, bitmap,
                                            tmpFile.lastModified(), tmpFile.length());
                                }
                            } else if (m_iFragmentType == 2) {
                                bitmap = Utils.myCreateVideoThumbnial(holder.strPath);
                                if (bitmap != null) {
                                    mAP.AddBitmap2Cache(holder.strPath, bitmap,
                                            tmpFile.lastModified(), tmpFile.length());
                                }
                            } else if (m_iFragmentType == 4) {
                                bitmap = Utils.getApkBitmap(mContext, holder.strPath);
                                if (bitmap != null) {
                                    mAP.AddBitmap2Cache(holder.strPath, bitmap,
                                            tmpFile.lastModified(), tmpFile.length());
                                }
                            } else if (m_iFragmentType == 3) {
                                bitmap = Utils.getMusicMiniThumbnail(
                                        mContext.getContentResolver(), holder.songID);
                                if (bitmap != null) {
                                    mAP.AddBitmap2Cache(holder.strPath, bitmap,
                                            tmpFile.lastModified(), tmpFile.length());
                                }
                            }
                        }
                    } else {
                        // Non-local entries are keyed by the parsed strDate and size instead of
                        // file metadata; strDate must hold a decimal number or parseLong throws.
                        bitmap = mAP.getBitmapFromCache(holder.strPath,
                                Long.parseLong(holder.strDate), holder.size);
                        if (bitmap == null) {
                            // On a cache miss a cloud thumbnail is requested from the activity
                            // rather than decoded here; getActivity() is null once the fragment is
                            // detached.
                            FileManager activity = (FileManager) getActivity();
                            if (activity != null) {
                                activity.reqThumbnailFromCloud(holder.mAppID, holder.fileID,
                                        holder.strPath);
                            }
                        }
                    }

                    // The holder may have been rebound to another row while decoding; publish only
                    // if its path still matches the path read at the start of this iteration.
                    if (bitmap != null && currentpath.equals(holder.strPath)) {
                        mBitmap[i] = bitmap;
                        this.publishProgress(i);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (mBitmap[values[0]] != null) {
                // A recycled view no longer carries this holder as its tag, so the bitmap is set
                // only when the holder is still attached to a visible view.
                View view = getMyView().findViewWithTag(mHolderList.get(values[0]));
                if (view != null) {
                    mHolderList.get(values[0]).image
                            .setImageBitmap(mBitmap[values[0]]);
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Drop references so the finished task does not keep bitmaps and views alive.
            mBitmap = null;
            mHolderList = null;
        }

    }

    public static class ViewHolder {
        public CheckBox checkBox;
        public TextView title;
        public ImageView image;
        public StorageType type;
        public String strPath;
        public String strName;
        public String strDate;
        public int size;
        public long songID;
        public long fileID;
        public String mimeType;
        public String mAppID;
        public ImageView menuKey;
        public CheckBox check;
        public LinearLayout linear;
        public Uri uri;
        public int position;
    }

    private class CustomAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;
        private int mCount;

        public CustomAdapter(Context cxt) {
            mContext = cxt;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            if (mCursor == null) {
                mCount = 0;
            } else {
                mCount = mCursor.getCount();
                MyLog.d("CustomFragment", "ImageAdapter cursor count = " + mCount);
            }

            return mCount;
        }

        @Override
        public Object getItem(int index) {
            return index;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        /**
         * Collects the ID column of every row and then puts the cursor back at its original
         * position, so an adapter pass in progress is not disturbed. Rows that fail to read are
         * logged and skipped.
         */
        public ArrayList<Long> getAllItemId() {
            Cursor adapterCursor = mCursor;
            ArrayList<Long> allItemId = new ArrayList<Long>();

            if (adapterCursor != null) {
                int origPosition = adapterCursor.getPosition();
                int index = adapterCursor.getColumnIndex(m_strQuery_ID);
                if (adapterCursor.moveToFirst()) {
                    while (!adapterCursor.isAfterLast()) {
                        try {
                            allItemId.add(adapterCursor.getLong(index));
                        } catch (IllegalStateException e) {
                            Log.w("CustomFragment", "Custom Adapter IllegalStateException"
                                    + e);
                        }
                        adapterCursor.moveToNext();
                    }
                    // Restored only when the cursor had rows; on an empty cursor the position is
                    // left as it was.
                    adapterCursor.moveToPosition(origPosition);
                }
            }

            return allItemId;
        }

        /**
         * Closes the previous cursor, so the caller must not use it after swapping. Passing the
         * current cursor again does nothing.
         */
        public void changeCursor(Cursor cursor) {
            if (cursor != mCursor) {
                if (mCursor != null) {
                    mCursor.close();
                }
                mCursor = cursor;
                if (mCursor != null) {
                    notifyDataSetChanged();
                } else {
                    // A null cursor invalidates the list instead of just refreshing it, since
                    // there is no data left.
                    notifyDataSetInvalidated();
                }
            }
        }

        /**
         * Grid mode (view mode 1) uses the small icons and list mode the "_l" variants; unknown
         * fragment types keep the grid background.
         */
        private void setDefaultImage(ImageView v) {
            int resId = R.drawable.grid_background;
            switch (m_iFragmentType) {
                case 1:
                    resId = mViewMode == 1 ? R.drawable.ic_type_image
                            : R.drawable.ic_type_image_l;
                    break;
                case 4:
                    resId = mViewMode == 1 ? R.drawable.ic_type_apk
                            : R.drawable.ic_type_apk_l;
                    break;
                case 2:
                    resId = mViewMode == 1 ? R.drawable.ic_type_video
                            : R.drawable.ic_type_video_l;
                    break;
                case 3:
                    resId = mViewMode == 1 ? R.drawable.ic_type_music
                            : R.drawable.ic_type_music_l;
                    break;
                default:
                    break;
            }
            v.setImageResource(resId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;

            SharedPreferences sprefs = PreferenceManager
                    .getDefaultSharedPreferences(mActivity);
            boolean db_change = sprefs.getBoolean(
                    "FILEMANAGER_PREFS_DB_CHANGE_KEY", false);

            // The flag is cleared before cancelling so a database change triggers doCancel only
            // once, not on every row drawn.
            if (db_change) {
                sprefs.edit().putBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false).commit();
                doCancel();
            }

            if (mViewMode == 1) {
                view = getGridView(position, convertView, parent);
            } else {
                view = getListView(position, convertView, parent);
            }

            holder = (ViewHolder) view.getTag();
            if (holder != null) {
                // Rows without a path have no thumbnail to look up and are returned as bound.
                if (TextUtils.isEmpty(holder.strPath)) {
                    return view;
                }

                Bitmap bitmap = null;
                if (holder.type == StorageType.TYPE_LOCAL) {
                    File curFile = new File(holder.strPath);
                    // Only the in-memory cache is checked on the UI thread; slower lookups and
                    // decoding happen in DecodeBitmapThread.
                    bitmap = mAP.getBitmapFromMemCache(holder.strPath,
                            curFile.lastModified(), curFile.length());
                } else {
                    if (m_iFragmentType == 1
                            || m_iFragmentType == 2) {
                        bitmap = mAP.getBitmapFromMemCache(
                                holder.strPath, Long.parseLong(holder.strDate),
                                holder.size);
                    }
                }
                if (bitmap != null) {
                    holder.image.setImageBitmap(bitmap);
                } else if (m_iMyViewState == 0) {
                    setDefaultImage(holder.image);
                    if (holder.type == StorageType.TYPE_LOCAL) {
                        ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
                        list.add(holder);
                        // Each row gets its own task on the serial executor, so thumbnails are
                        // decoded one at a time in the order rows were drawn.
                        new DecodeBitmapThread(getActivity(), list, false)
                                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                    } else if (holder.type == StorageType.TYPE_CLOUD
                            && (m_iFragmentType == 1 || m_iFragmentType == 2)) {

                        ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
                        list.add(holder);
                        new DecodeBitmapThread(getActivity(), list, false)
                                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                    }
                    else if (holder.type == StorageType.TYPE_CLOUDAGENT_BAIDU && (m_iFragmentType == 1)) {
                        ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
                        list.add(holder);
                        new DecodeBitmapThread(getActivity(), list, false)
                                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                    }
                    else if (holder.type == StorageType.TYPE_CLOUDAGENT_SUGARSYNC && 
                             (m_iFragmentType == 1) && !TextUtils.isEmpty(holder.mimeType)
                             && (holder.mimeType.equals("image/jpeg"))) {
                        ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
                        list.add(holder);
                        new DecodeBitmapThread(getActivity(), list, false)
                                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                    }
                    else if (holder.type == StorageType.TYPE_CLOUDAGENT_LAN &&
                            (m_iFragmentType == 1 || m_iFragmentType == 2)) {

                        ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
                        list.add(holder);
                        new DecodeBitmapThread(getActivity(), list, false)
                                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                    }
                } else {
                    setDefaultImage(holder.image);
                }
            }
            return view;
        }

        private View getGridView(int position, View convertView, ViewGroup parent){
            View view;
            ViewHolder holder;
            view = convertView;
            Cursor cursor = mCursor;

            if (view == null) {
                // Inflated without a parent, so the item's root layout parameters come from the
                // grid, not the layout file.
                view = mInflater.inflate(R.layout.grid_item_icon_text, null);

                holder = new ViewHolder();
                holder.image = (ImageView) view.findViewById(R.id.icon);
                holder.check = (CheckBox) view.findViewById(R.id.check_icon);
                holder.menuKey = (ImageView) view.findViewById(R.id.menu_key);
                holder.title = (TextView) view.findViewById(R.id.name);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            if (cursor != null) {
                // The adapter-wide data source type, not the holder's type, decides how the row is
                // bound from the cursor.
                if (mDataSourceType == StorageType.TYPE_LOCAL)
                    setLocalViewItem(holder, position, mCursor);
                else
                    setCloudViewItem(holder, position, mCursor);
            }
            return view;
        }

        private View getListView(int position, View convertView, ViewGroup parent){
            View view;
            ViewHolder holder;
            view = convertView;
            Cursor cursor = mCursor;

            if (view == null) {
                view = mInflater.inflate(R.layout.list_item_icon_text, parent, false);
                holder = new ViewHolder();
                switch (m_iFragmentType) {
                    case 1:
                        ImageView photoicon = (ImageView) view.findViewById(R.id.icon);
                        ViewGroup.LayoutParams photoiconlp = photoicon.getLayoutParams();
                        // Image and video rows force a 48 dp square icon; music rows start with a
                        // CD overlay until their art is loaded.
                        photoiconlp.width = Utils.dip2px(getActivity(), 48.0f);
                        photoiconlp.height = Utils.dip2px(getActivity(), 48.0f);
                        photoicon.setLayoutParams(photoiconlp);
                        holder.check = (CheckBox) view.findViewById(R.id.check_icon);
                        holder.image = (ImageView) view.findViewById(R.id.icon);
                        holder.title = (TextView) view.findViewById(R.id.name);
                        holder.menuKey = (ImageView) view.findViewById(R.id.menu_key);
                        break;
                    case 2:
                        ImageView videoicon = (ImageView) view.findViewById(R.id.icon);
                        ViewGroup.LayoutParams videoiconlp = videoicon.getLayoutParams();
                        videoiconlp.width = Utils.dip2px(getActivity(), 48.0f);
                        videoiconlp.height = Utils.dip2px(getActivity(), 48.0f);
                        videoicon.setLayoutParams(videoiconlp);
                        holder.check = (CheckBox) view.findViewById(R.id.check_icon);
                        holder.image = (ImageView) view.findViewById(R.id.icon);
                        holder.title = (TextView) view.findViewById(R.id.name);
                        holder.menuKey = (ImageView) view.findViewById(R.id.menu_key);
                        break;
                    case 3:
                        holder.check = (CheckBox) view.findViewById(R.id.check_icon);
                        holder.image = (ImageView) view.findViewById(R.id.icon);
                        ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.overlay_cd);
                        holder.title = (TextView) view.findViewById(R.id.name);
                        holder.menuKey = (ImageView) view.findViewById(R.id.menu_key);
                        break;
                    case 4:
                        holder.check = (CheckBox) view.findViewById(R.id.check_icon);
                        holder.image = (ImageView) view.findViewById(R.id.icon);
                        holder.title = (TextView) view.findViewById(R.id.name);
                        holder.menuKey = (ImageView) view.findViewById(R.id.menu_key);
                        break;
                    default:
                        holder.check = (CheckBox) view.findViewById(R.id.check_icon);
                        holder.image = (ImageView) view.findViewById(R.id.icon);
                        holder.title = (TextView) view.findViewById(R.id.name);
                        holder.menuKey = (ImageView) view.findViewById(R.id.menu_key);
                        break;
                }
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            //获取指定显示字体的尺寸，均为float值，单位pixel
            Paint.FontMetrics fm = holder.title.getPaint().getFontMetrics();
            //计算指定显示字体的整数行高
            int h = ((int) Math.ceil(fm.descent-fm.top))+ 2;
            // The row height is set to two text lines of the current font, so enlarged text is not
            // clipped on those releases.
            if (getActivity() != null && Utils.getFontScale(getActivity()) > 1.0f && CDAUtils.getAndroidSDKVerdion() < 21) {//5.0以下系统放大字体时特殊处理
                holder.linear = (LinearLayout) view.findViewById(R.id.linear);
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h * 2);
                holder.linear.setLayoutParams(layoutParams);
            }

            if (cursor != null) {
                if (mDataSourceType == StorageType.TYPE_LOCAL)
                    setLocalViewItem(holder, position, mCursor);
                else
                    setCloudViewItem(holder, position, mCursor);
            }
            return view;
        }
    }
}
