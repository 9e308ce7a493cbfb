/*
 * Shows a directory's entries in either a ListView or a GridView that share one adapter, with a
 * horizontal bar of path-segment tabs above them. When either view stops scrolling, the scroll
 * listener collects the visible non-folder entries whose thumbnails are not in the application's
 * memory cache and passes them to SetImageBitmapThread. That task builds or loads the bitmaps off
 * the UI thread and sets each one on the row tagged with the file's path. TabManager splits the
 * displayed path into clickable tabs; clicking one rebuilds a relative path, and
 * showDirectoryContent joins it to the current storage root and hands it to the subclass through
 * onPathChanged. onCreateView must run before setAdapter, setListGridMode or setPath, because
 * those use the views and tab manager it creates.
 */
package com.melrolia.filemanager.myfavorite;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.data.FavoriteSelectList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.lanclient.LanDeviceUtil;
import com.melrolia.log.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class ListFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "ListGridSwitchFragment";
    private static final boolean DEBUG = true;

    protected HorizontalScrollView mNavigationBar = null;
    protected TabManager mTabManager = null;

    /**
     * Last scroll state reported by the listener. Background loading stops as soon as it is not
     * idle, and updateThumbnail ignores bitmaps while it is not idle. The initial 0 equals
     * SCROLL_STATE_IDLE.
     */
    private int m_iMyViewState = 0;
    /**
     * Kept so that whichever view becomes visible on a mode switch can be given the same adapter.
     */
    private ListAdapter mListAdapter;

    public int getMyViewState() {
        return m_iMyViewState;
    }

    /**
     * Each stoppable loader task takes the next value of this counter. A running task quits once
     * the counter no longer matches its own value, so only the newest stoppable task keeps
     * loading. It is volatile so the background thread sees increments made on the UI thread.
     */
    private volatile long mGlobalTaskID = 0L;

    protected ListView mListView;
    protected GridView mGridView;

    /**
     * Milliseconds to wait before scrolling the tab bar to its right end, so the scroll runs after
     * the new tab has been added to the layout.
     */
    private static final long NAV_BAR_AUTO_SCROLL_DELAY = 100;

    // 触摸滚动时不加载缩略图，只在空闲状态加载
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        // Only the idle state does any work. Positions come from the view that fired the event,
        // but items are read from getMyView(), which is the view for the current mode.
        @SuppressWarnings("unchecked")
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            MyLog.d(TAG, "onScrollStateChanged: [" + scrollState + "]");
            m_iMyViewState = scrollState;
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
                    ArrayList<FihFile> _FileArray = new ArrayList<FihFile>();
                    AbsListView _MyView = getMyView();
                    // Either position can be negative when nothing is shown; the guard below then
                    // skips the scan.
                    int iFrist = view.getFirstVisiblePosition();
                    int iLast = view.getLastVisiblePosition();
                    if (iFrist >= 0 && iLast >= 0) {
                        MyLog.d(TAG, "OnScrollListener.SCROLL_STATE_IDLE FIRST:[" + iFrist
                                + "] Last: [" + iLast + "]");
                        // Both positions must be below the item count so every getItem call in the
                        // loop stays in range.
                        if (iFrist < _MyView.getCount() && iLast < _MyView.getCount()) {

                            // Orders the two positions so the loop runs from the lower to the
                            // higher index even if they arrive reversed.
                            int iMin = iFrist < iLast ? iFrist : iLast;
                            int iMax = iFrist < iLast ? iLast : iFrist;
                            for (int ii = iMin; ii <= iMax; ++ii) {
                                FihFile _FihFile = (FihFile)_MyView.getAdapter().getItem(ii);
                                // Folders never get a thumbnail, so they are not queued.
                                if (_FihFile.mIsFolder)
                                    continue;
                                // Cloud files are queued only for image MIME types, and only when
                                // the memory cache has no bitmap for their path, modified time and
                                // size.
                                if (_FihFile.mIsCloudFile) {
                                    if (_FihFile.mCustFileColumns.mMIMEType.toLowerCase(Locale.US)
                                            .startsWith("image/")) {
                                        FileManagerApp ap = (FileManagerApp)getActivity()
                                                .getApplication();
                                        Bitmap tmpbitmap = ap.getBitmapFromMemCache(
                                                _FihFile.mCustFileColumns.mPath,
                                                _FihFile.mModified, _FihFile.mSize);
                                        if (tmpbitmap == null)
                                            _FileArray.add(_FihFile);
                                    }
                                } else {
                                    // Local files qualify on media type 1 or 3, an image or video
                                    // MIME type, or the APK MIME type. The cache key includes the
                                    // modified time and size, so a changed file misses the cache
                                    // and is queued again.
                                    if (_FihFile.mCustFileColumns.mMediaType == 1
                                            || _FihFile.mCustFileColumns.mMediaType == 3
                                            || _FihFile.mCustFileColumns.mMIMEType.toLowerCase(
                                                    Locale.US).startsWith("image/")
                                            || _FihFile.mCustFileColumns.mMIMEType.toLowerCase(
                                                    Locale.US).startsWith("video/")
                                            || _FihFile.mCustFileColumns.mMIMEType
                                                    .equals("application/vnd.android.package-archive")) {
                                        FileManagerApp ap = (FileManagerApp)getActivity()
                                                .getApplication();
                                        Bitmap tmpbitmap = ap.getBitmapFromMemCache(
                                                _FihFile.mCustFileColumns.mPath,
                                                _FihFile.mModified, _FihFile.mSize);
                                        if (tmpbitmap == null)
                                            _FileArray.add(_FihFile);
                                    }
                                }
                            }
                        }
                        // The serial executor runs tasks one at a time, and passing true makes the
                        // task stoppable. For example, two idle events in a row create tasks with
                        // ids 1 and 2; when the first task next checks the counter it finds 2 and
                        // returns.
                        if (_FileArray.size() > 0)
                            new SetImageBitmapThread(getActivity(), _FileArray, true)
                                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void)null);
                    }
                }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {

        }

    };

    /**
     * Fills one bitmap slot per file in the background and publishes each file's index. On the UI
     * thread, the matching row, if still shown, then gets the bitmap set on its icon.
     */
    public class SetImageBitmapThread extends AsyncTask<Void, Integer, Void> {
        private ArrayList<FihFile> mFileArray;
        private Bitmap[] mBitmapArray;
        private Context mContext;
        FileManagerApp mAP;
        private boolean mIsNeedStop;
        private long myTaskID;

        public SetImageBitmapThread(Context context, ArrayList<FihFile> fileArray,
                boolean isNeedStop) {
            mContext = context;
            mFileArray = fileArray;
            // Slots are indexed like the file list; a slot left null means no bitmap was produced
            // for that file.
            mBitmapArray = new Bitmap[mFileArray.size()];
            mAP = (FileManagerApp)getActivity().getApplication();
            mIsNeedStop = isNeedStop;
            // Only stoppable tasks advance the shared counter. A non-stoppable task keeps myTaskID
            // at 0 and never checks it.
            if (mIsNeedStop) {
                myTaskID = mGlobalTaskID + 1;
                mGlobalTaskID = myTaskID;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The loop ends as soon as scrolling starts. Files not yet reached wait for the next
            // idle event to be queued again.
            for (int i = 0; i < mFileArray.size() && (m_iMyViewState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE); ++i) {
                if (mIsNeedStop) {
                    if (mGlobalTaskID != myTaskID)
                        return null;
                }
                FihFile fihFile = mFileArray.get(i);
                // Local files that no longer exist on disk are skipped and publish nothing.
                if (fihFile.mIsCloudFile || new File(fihFile.mPath).exists()) {
                    // This lookup uses getBitmapFromCache, which is a different call from the
                    // memory-cache check made before queueing.
                    Bitmap cacheBitmap = mAP.getBitmapFromCache(
                            fihFile.mCustFileColumns.mPath, fihFile.mModified,
                            fihFile.mSize);
                    if (cacheBitmap != null) {
                        mBitmapArray[i] = cacheBitmap;
                    } else {
                        Bitmap tmpbitmap = null;
                        // A cloud file that misses this cache gets no bitmap here, so its slot
                        // stays null.
                        if (!fihFile.mIsCloudFile) {
                            if (fihFile.mCustFileColumns.mMediaType == 1
                                    || fihFile.mCustFileColumns.mMIMEType
                                            .startsWith("image/")) {
                                tmpbitmap = Utils.myCreateImageThumbnal(fihFile.mPath);
                                if (tmpbitmap != null)
                                    mBitmapArray[i] = tmpbitmap;
                            } else if (fihFile.mCustFileColumns.mMediaType == 3
                                    || fihFile.mCustFileColumns.mMIMEType
                                            .startsWith("video/")) {
                                tmpbitmap = Utils.myCreateVideoThumbnial(fihFile.mPath);
                                if (tmpbitmap != null)
                                    mBitmapArray[i] = tmpbitmap;
                            } else if (fihFile.mCustFileColumns.mMIMEType
                                    .equals("application/vnd.android.package-archive")) {
                                tmpbitmap = Utils.getApkBitmap(mContext, fihFile.mPath);
                                if (tmpbitmap != null)
                                    mBitmapArray[i] = tmpbitmap;
                            }

                            // A newly built thumbnail is stored under path, modified time and
                            // size, so later scrolls find it in the cache.
                            if (tmpbitmap != null)
                                mAP.AddBitmap2Cache(fihFile.mCustFileColumns.mPath,
                                        tmpbitmap, fihFile.mModified, fihFile.mSize);
                        }
                    }
                    // Published for every existing file, even when no bitmap was produced;
                    // onProgressUpdate checks the slot for null.
                    publishProgress(i);
                }

            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (mBitmapArray[values[0]] != null) {
                AbsListView _MyView = getMyView();
                // The row is found by a tag equal to the file's path. If that row has scrolled
                // away or been rebound to another file, nothing is found and the update is
                // skipped.
                View convertView = _MyView.findViewWithTag(mFileArray.get(values[0])
                        .mCustFileColumns.mPath);
                if (convertView != null) {
                    ImageView iconIV = (ImageView)convertView
                            .findViewById(R.id.selectfile_icon);
                    iconIV.setImageDrawable(new BitmapDrawable(mBitmapArray[values[0]]));
                }
            }

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // onPostExecute runs after every progress update has been handled, so the arrays can
            // be released here.
            mBitmapArray = null;
            mFileArray = null;
        }

    }

    /**
     * Returns the list view in LIST mode and the grid view in any other mode.
     */
    private AbsListView getMyView() {
        if (mListGridMode == ListGridEnum.LIST)
            return mListView;
        else
            return mGridView;
    }

    /**
     * The boolean returned by onBackPressed is ignored here.
     */
    public View.OnClickListener mBackListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private ListGridEnum mListGridMode = ListGridEnum.LIST;

    public static enum ListGridEnum {
        LIST,
        GRID
    }

    public abstract boolean onBackPressed();

    /**
     * Both the list view and the grid view forward their item clicks here with unchanged
     * arguments.
     */
    public abstract void onListItemClick(View v, int position, long id);

    /**
     * * 路径被更改的时候调用的回调方法
     * * @param path : 更改之后的路径
     */
    public abstract void onPathChanged(String path);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.selectfile_list, container, false);

        mNavigationBar = (HorizontalScrollView)rootView.findViewById(R.id.selectfile_navigation_bar);
        if (mNavigationBar != null) {
            mNavigationBar.setVerticalScrollBarEnabled(false);
            mNavigationBar.setHorizontalScrollBarEnabled(false);
            // 创建标签管理器
            mTabManager = new TabManager(mNavigationBar);
        }

        mListView = (ListView)rootView.findViewById(R.id.selectfile_list_view);
        // Both views use the same progress view as their empty view, so it shows while the adapter
        // has no items.
        mListView.setEmptyView(rootView.findViewById(R.id.selectfile_progress));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, android.view.View v,
                    int position, long id) {
                onListItemClick(v, position, id);
            }
        });

        mGridView = (GridView)rootView.findViewById(R.id.selectfile_grid_view);
        mGridView.setEmptyView(rootView.findViewById(R.id.selectfile_progress));
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, android.view.View v,
                    int position, long id) {
                onListItemClick(v, position, id);
            }
        });

        // The mode field already starts as LIST, so this call returns at its same-mode check and
        // changes nothing. Which view is visible at first comes from the layout.
        setListGridMode(ListGridEnum.LIST);
        mListView.setOnScrollListener(onScrollListener);
        mGridView.setOnScrollListener(onScrollListener);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both views are registered for context menus, so a long press works in either mode.
        registerForContextMenu(mListView);
        registerForContextMenu(mGridView);
    }

    /**
     * For example, root "/storage/sd" and path "/DCIM/Camera" become "/storage/sd/" and
     * "DCIM/Camera", which gives "/storage/sd/DCIM/Camera". Only one leading separator is removed.
     */
    public void showDirectoryContent(String path) {

        // item为当前所处的存储设备的类型
        final SpinnerListItem item = FavoriteSelectList.getCurrentSpinnerItem();

        // mRoot的固定结尾符修正
        String mRoot = item.root;
        if (!mRoot.endsWith(File.separator)) {
            mRoot += File.separator;
        }

        // 去除path开头的分隔符，避免拼接时出现重复的分隔符
        if (path.startsWith(File.separator)) {
            path = path.substring(1);
        }

        // 新路径 = 存储设备根目录 + 要进入的相对路径
        String result = mRoot + path;

        // 传递修改后的路径
        onPathChanged(result);
    }

    /**
     * Tabs use this fragment as their click listener, and each tab's view id is its depth in the
     * path.
     */
    @Override
    public void onClick(View v) {
        MyLog.e(TAG, "onClick");
        final int id = v.getId();
        mTabManager.updateNavigationBar(id);
    }

    protected class TabManager {
        /** 存放标签名称 */
        private final List<String> mTabNameList = new ArrayList<String>();
        protected LinearLayout mTabsHolder = null;

        /** 当前显示在导航栏中的路径 */
        private String mCurFilePath = null;

        public TabManager(ViewGroup parent) {
            mTabsHolder = (LinearLayout)parent.findViewById(R.id.selectfile_tabs_holder);
        }

        /**
         * Rebuilds every tab from scratch. A null path leaves the bar empty. For example,
         * "Phone/DCIM" gives the tabs "Phone" and "DCIM", with ids 0 and 1.
         */
        public void refreshTab(String initFileInfo) {
            // 清除标签
            final int count = mTabsHolder.getChildCount();
            mTabsHolder.removeViews(0, count);
            mTabNameList.clear();

            mCurFilePath = initFileInfo;

            if (null == mCurFilePath) {
                return;
            }

            // 按路径分隔符逐级添加标签
            String path = mCurFilePath;
            String[] result = path.split(File.separator);
            for (String string : result) {
                addTab(string);
            }
        }

        protected void addTab(String text) {
            TextView pathtext = new TextView(getActivity());
            // getDimension returns pixels, which is why the size is applied with the PX unit.
            int textSize = (int)getResources().getDimension(R.dimen.addressbar_text_size);
            pathtext.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            pathtext.setTransformationMethod(null);
            pathtext.setText(text + "  /");
            pathtext.setGravity(Gravity.CENTER);
            pathtext.setPadding(0, 0, Utils.dip2px(getActivity(), 10), 0);
            pathtext.setTextColor(getResources()
                    .getColor(R.color.fih_select_path_btn_color));
            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
                    new ViewGroup.MarginLayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));
            pathtext.setLayoutParams(mlp);
            pathtext.setOnClickListener(ListFragment.this);
            // 标签的id即其在路径中的层级
            pathtext.setId(mTabNameList.size());

            mTabsHolder.addView(pathtext);
            mTabNameList.add(text);

            // Scrolls to the end so the deepest tab, the current directory, stays visible.
            mNavigationBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mNavigationBar.fullScroll(View.FOCUS_RIGHT);
                }
            }, NAV_BAR_AUTO_SCROLL_DELAY);

        }

        protected void updateNavigationBar(int id) {
            // Clicking the last tab, which is the current directory, or any larger id does
            // nothing.
            if (id >= mTabNameList.size() - 1) // 最后一个不操作
                return;

            // For example, with "Phone/DCIM/Camera" and id 1, index 0 ("Phone") is skipped and
            // "/DCIM" is built. mCurFilePath then holds that relative path, while the tabs stay as
            // they are until refreshTab is called.
            String[] result = mCurFilePath.split(File.separator);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i <= id; i++) {
                // 第一级为存储设备名称，不计入相对路径
                if (i == 0) {
                    continue;
                }

                sb.append(File.separator);
                sb.append(result[i]);
            }
            mCurFilePath = sb.toString();

            showDirectoryContent(mCurFilePath);
        }
    }

    /**
     * Only the view for the current mode gets the adapter. The other view receives the stored
     * adapter when setListGridMode switches to it.
     */
    public void setAdapter(ListAdapter listAdapter) {
        mListAdapter = listAdapter;
        switch (mListGridMode) {
            case LIST:
                mListView.setAdapter(listAdapter);
                break;
            case GRID:
                mGridView.setAdapter(listAdapter);
                break;
        }
    }

    public ListAdapter getAdapter() {
        return mListAdapter;
    }

    public void setPosition(int pos) {
        if (getMyView() != null)
            getMyView().setSelection(pos);
    }

    /**
     * replaceFirst treats item.root as a regular expression and swaps its first match for the
     * storage description. For the LAN disk root, the description is put in front of the path
     * instead.
     */
    public void setPath(String fileInfo) {
        MyLog.e(TAG, "tabmanager setPath >>>" + fileInfo);
        if (FavoriteSelectList.getCurrentSpinnerItemType() == StorageType.TYPE_LOCAL) {
            SpinnerListItem item = FavoriteSelectList.getCurrentSpinnerItem();
            String ret = fileInfo.replaceFirst(item.root, item.description);
            mTabManager.refreshTab(ret);
        } else {
            SpinnerListItem item = FavoriteSelectList.getCurrentSpinnerItem();
            if (item.root.equals(LanDeviceUtil.LAN_DISK_ROOT_PATH)) {
                mTabManager.refreshTab(item.description + fileInfo);
            } else {
                mTabManager.refreshTab(fileInfo.replaceFirst(item.root, item.description));
            }
        }
    }

    /**
     * When the mode changes, the hidden view is detached from the adapter and the stored adapter
     * is attached to the view being shown.
     */
    public void setListGridMode(ListGridEnum mode) {

        // 前后模式相同不刷新
        if (mode != mListGridMode) {
            mListGridMode = mode;
            if (mListGridMode == ListGridEnum.LIST) {
                mGridView.setVisibility(View.GONE);
                mGridView.setAdapter(null);
                mListView.setVisibility(View.VISIBLE);
                mListView.setAdapter(getAdapter());
            } else if (mListGridMode == ListGridEnum.GRID) {
                mListView.setVisibility(View.GONE);
                mListView.setAdapter(null);
                mGridView.setVisibility(View.VISIBLE);
                mGridView.setAdapter(getAdapter());
            } else {
                MyLog.e(TAG, "Invald mode.");
            }
        }
    }

    public ListGridEnum getListGridMode() {
        return mListGridMode;
    }

    /**
     * Changes only the field, without touching visibility or adapters. A later setListGridMode
     * call with the same mode then does nothing.
     */
    public void setViewMode(ListGridEnum mode) {
        mListGridMode = mode;
    }

    /**
     * Lets callers deliver a thumbnail for a tag. It is dropped while the view is scrolling or
     * when no row carries that tag.
     */
    public void updateThumbnail(String mTag, Bitmap bitmap) {
        if (mTag == null || bitmap == null)
            return;
        AbsListView absListView = getMyView();
        if (absListView == null || getMyViewState() != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
            return;
        View pView = absListView.findViewWithTag(mTag);
        if (pView != null) {
            ImageView iconIV = (ImageView)pView.findViewById(R.id.selectfile_icon);
            iconIV.setImageDrawable(new BitmapDrawable(bitmap));
        }
    }

}
