/*
 * Base fragment for picking files that shows one adapter in either a list or a grid, under a
 * horizontal bar of path tabs. When scrolling stops, visible image, video and package files
 * missing from the memory cache go to a serial background task, which checks the app's bitmap
 * cache, builds and caches missing thumbnails for local files, and sets each bitmap on the row
 * tagged with its path. A shared task id and the last scroll state stop older tasks once a newer
 * one starts or scrolling resumes. Clicking a tab rebuilds the path up to it and reports it
 * through onPathChanged.
 */
package com.melrolia.filemanager.selectfile;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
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
import com.melrolia.filemanager.data.SelectFileSpinnerList;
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

/**
 * Subclasses supply item clicks, path changes and back handling; the view fields are set in
 * onCreateView and are null before it runs.
 */
@SuppressLint("NewApi")
public abstract class ListFragment extends Fragment implements View.OnClickListener {
    protected ListView mListView;
    protected GridView mGridView;

	/**
	 * Stays null when the inflated layout has no navigation bar, and mTabManager then stays null
	 * as well.
	 */
	protected HorizontalScrollView mNavigationBar = null;
    protected TabManager mTabManager = null;

    /**
     * Kept apart from the views so that switching between list and grid can hand the same adapter
     * to whichever view is shown.
     */
    private ListAdapter mListAdapter;

    private static final String TAG = "ListGridSwitchFragment";
    private static final boolean DEBUG = true;

    public enum ListGridEnum {
        LIST, GRID
    }

    private ListGridEnum mListGridMode = ListGridEnum.LIST;

	/**
	 * Last scroll state reported by either view; background thumbnail tasks read it on their own
	 * thread and stop once it is no longer idle.
	 */
	private int m_iMyViewState = OnScrollListener.SCROLL_STATE_IDLE;
	/**
	 * Id of the newest stoppable thumbnail task; such a task keeps working only while this still
	 * equals its own id. Volatile so worker threads see the value written on the main thread.
	 */
	private volatile long mGlobalTaskID = 0;
	
	/**
	 * Returns the view the current mode shows, which is null before onCreateView has run.
	 */
	private AbsListView getMyView() {
		return (mListGridMode == ListGridEnum.LIST) ? this.mListView : this.mGridView;
	}
	
	public int getMyViewState() {
		return m_iMyViewState;
	}
	
    /**
     * Shared by both views; only the idle state does work, collecting the visible items that still
     * need a thumbnail and handing them all to one new stoppable task.
     */
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            MyLog.d(TAG, "onScrollStateChanged: [" + scrollState + "]");
			m_iMyViewState = scrollState;
            switch (scrollState) {
                case OnScrollListener.SCROLL_STATE_IDLE:
                    int iFirst = 0;
                    int iLast = 0;
                    int iMax = 0;
                    int iMin = 0;
					ArrayList<FihFile> array = new ArrayList<FihFile>();
					// Positions come from the view that reported the scroll, but the item count
					// and items are read from the view the current mode shows.
					AbsListView myView = getMyView();
                    iFirst = view.getFirstVisiblePosition();
                    iLast = view.getLastVisiblePosition();
                    // A negative position, such as AdapterView.INVALID_POSITION (-1), means
                    // nothing is laid out, so the scan ends without starting a task.
                    if (iFirst < 0 || iLast < 0) {
                        return;
                    }
                    MyLog.d(TAG, "OnScrollListener.SCROLL_STATE_IDLE FIRST:[" + iFirst + "] Last: ["
                            + iLast + "]");
                    // Positions at or past the item count skip the scan, leaving the array empty
                    // so no task is started.
                    if (iFirst >= myView.getCount() || iLast >= myView.getCount()) {
                    } else {
                        // First and last are ordered before looping; e.g. first 4 and last 9 visit
                        // items 4 through 9, six items in all.
                        iMin = (iFirst < iLast) ? iFirst : iLast;
                        iMax = (iFirst < iLast) ? iLast : iFirst;
                        for (int i = iMin; i <= iMax; i++) {

                            // The adapter must hold FihFile items, or this cast throws.
                            FihFile file = (FihFile)myView.getAdapter().getItem(i);
                            if (file.mIsFolder == true) {

                            } else {

                                // Cloud files qualify only when their MIME type starts with
                                // image/; lower-casing with Locale.US keeps locale rules such as
                                // the Turkish dotless i from changing the match.
                                if (file.mIsCloudFile == true) {
                                    if (file.mCustFileColumns.mMIMEType.toLowerCase(Locale.US)
                                            .startsWith("image/") == true) {
                                        FileManagerApp ap = (FileManagerApp)getActivity()
                                                .getApplication();
                                        // The cache key is the path together with modified time
                                        // and size, and only files that miss the memory cache are
                                        // queued.
                                        Bitmap bitmap = ap.getBitmapFromMemCache(
                                                file.mCustFileColumns.mPath, file.mModified,
                                                file.mSize);
                                        if (bitmap != null) {

                                        } else {
                                            array.add(file);
                                        }
                                    }

                                } else {
                                    // Local files qualify as images or videos by media-store type
                                    // or MIME prefix, or as package archives by their exact MIME
                                    // type; doInBackground picks its thumbnail builder with the
                                    // same tests.
                                    if (file.mCustFileColumns.mMediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                                            || file.mCustFileColumns.mMediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                                            || file.mCustFileColumns.mMIMEType.toLowerCase(
                                                    Locale.US).startsWith("image/")
                                            || file.mCustFileColumns.mMIMEType.toLowerCase(
                                                    Locale.US).startsWith("video/")
                                            || file.mCustFileColumns.mMIMEType
                                                    .equals("application/vnd.android.package-archive")) {

                                        FileManagerApp ap = (FileManagerApp)getActivity()
                                                .getApplication();

                                        Bitmap bitmap = ap.getBitmapFromMemCache(
                                                file.mCustFileColumns.mPath, file.mModified,
                                                file.mSize);
                                        if (bitmap != null) {
                                        } else {
                                            array.add(file);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // All misses from one idle state go to a single task; SERIAL_EXECUTOR runs
                    // tasks one at a time in order, and taking a new id makes any earlier
                    // stoppable task quit at its next item.
                    if (array.size() > 0) {
                        SetImageBitmapThread worker = new SetImageBitmapThread(getActivity(), array, true);
                        worker.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);
                    }

                    break;
            }
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {

        }

    };

    /**
     * Loads thumbnails for a fixed list of files off the main thread and shows each one as soon as
     * it is ready; bitmaps are stored by index, and publishProgress hands only that index to the
     * main thread.
     */
    public class SetImageBitmapThread extends AsyncTask<Void, Integer, Void> {
        private ArrayList<FihFile> mFileArray;
        /**
         * Parallel to mFileArray: slot i holds the bitmap for file i, or stays null when none was
         * found or the file was skipped.
         */
        private Bitmap mBitmapArray[];
        private Context mContext;
        private boolean mIsNeedStop;
        private long myTaskID;
        FileManagerApp mAP;

        /**
         * With needStop true, the new task id replaces the global one, so any earlier stoppable
         * task ends its loop at the next item.
         */
        public SetImageBitmapThread(Context context, ArrayList<FihFile> array, boolean needStop) {
            mContext = context;
            mFileArray = array;
            mBitmapArray = new Bitmap[mFileArray.size()];
            // getActivity() is used here, so the task must be built while the fragment is
            // attached.
            mAP = (FileManagerApp)getActivity().getApplication();
            mIsNeedStop = needStop;
            if (mIsNeedStop == true) {
                // E.g. with the global id at 3 this task takes 4, and a running task holding 3
                // fails its loop check before its next item.
                myTaskID = mGlobalTaskID + 1;
                mGlobalTaskID = myTaskID;
            } else {
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The loop ends at the end of the list, as soon as the recorded scroll state stops
            // being idle, or, for a stoppable task, once a newer task has taken the global id;
            // items already finished stay cached and shown.
            for (int i = 0; i < mFileArray.size()
            		&& m_iMyViewState == OnScrollListener.SCROLL_STATE_IDLE
            		&& (mIsNeedStop == false || mGlobalTaskID == myTaskID); i++) {

                FihFile file = mFileArray.get(i);
                // Local files removed since the scan are skipped without publishing progress, so
                // no row is touched for them.
                if (file.mIsCloudFile == false) {
                    if (new File(file.mPath).exists() == false) {
                        continue;
                    }
                }

                // Cloud files are only looked up here; a thumbnail is built on a miss only for
                // local files.
                Bitmap bitmap = mAP.getBitmapFromCache(file.mCustFileColumns.mPath,
                        file.mModified, file.mSize);
                if (bitmap != null) {
                    mBitmapArray[i] = bitmap;
                } else {
                    Bitmap tmpBitmap;
                    tmpBitmap = null;
                    if (file.mIsCloudFile == false) {
                        if (file.mCustFileColumns.mMediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                                || file.mCustFileColumns.mMIMEType.startsWith("image/")) {
                            tmpBitmap = Utils.myCreateImageThumbnal(file.mPath);
                            if (tmpBitmap != null) {
                                mBitmapArray[i] = tmpBitmap;
                            }

                        } else if (file.mCustFileColumns.mMediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                                || file.mCustFileColumns.mMIMEType.startsWith("video/")) {
                            tmpBitmap = Utils.myCreateVideoThumbnial(file.mPath);
                            if (tmpBitmap != null) {
                                mBitmapArray[i] = tmpBitmap;
                            }
                        } else if (file.mCustFileColumns.mMIMEType
                                .equals("application/vnd.android.package-archive")) {
                            tmpBitmap = Utils.getApkBitmap(mContext, file.mPath);
                            if (tmpBitmap != null) {
                                mBitmapArray[i] = tmpBitmap;
                            }
                        }
                        // Only a newly built thumbnail is added, under the same path, modified
                        // time and size key used for the lookup.
                        if (tmpBitmap != null) {
                            mAP.AddBitmap2Cache(file.mCustFileColumns.mPath, tmpBitmap,
                                    file.mModified, file.mSize);
                        }
                    }
                }

                // Sends index i, not the bitmap; onProgressUpdate reads the slot from mBitmapArray
                // on the main thread.
                publishProgress(i);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Rows are found by their tag, which must equal the file's mCustFileColumns.mPath; if
            // the row scrolled away or was reused for another file, nothing matches and nothing is
            // set.
            if (mBitmapArray[values[0]] != null) {
                AbsListView myView = getMyView();
                View v = myView.findViewWithTag(mFileArray.get(values[0]).mCustFileColumns.mPath);
                if (v != null) {
                    ImageView imageView = (ImageView)v.findViewById(R.id.selectfile_icon);
                    imageView.setImageDrawable(new BitmapDrawable(mBitmapArray[values[0]]));
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Drops the task's references to the files and bitmaps once its work is over.
            mBitmapArray = null;
            mFileArray = null;
        }

    }

    /**
     * Both views share one empty view and one scroll listener and report item clicks to
     * onListItemClick; only the view for the current mode is shown and holds the adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.selectfile_list, container, false);
		mNavigationBar = (HorizontalScrollView) v.findViewById(R.id.selectfile_navigation_bar);
		if (mNavigationBar != null) {
			mNavigationBar.setVerticalScrollBarEnabled(false);
			mNavigationBar.setHorizontalScrollBarEnabled(false);
            mTabManager = new TabManager(mNavigationBar);
		}
        mListView = (ListView)v.findViewById(R.id.selectfile_list_view);
        mListView.setEmptyView(v.findViewById(R.id.selectfile_progress));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(view, position, id);
            }
        });
        mGridView = (GridView)v.findViewById(R.id.selectfile_grid_view);
        mGridView.setEmptyView(v.findViewById(R.id.selectfile_progress));
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(view, position, id);
            }
        });

        // Default show list
        setListGridMode(ListGridEnum.LIST);

        mListView.setOnScrollListener(onScrollListener);
        mGridView.setOnScrollListener(onScrollListener);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both views are registered, so context-menu callbacks arrive whichever one is shown.
        registerForContextMenu(mListView);
        registerForContextMenu(mGridView);
    }

    /**
     * Usable as a back button's click listener; the result of onBackPressed is ignored.
     */
    public View.OnClickListener mBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Joins the current storage root with a relative path and passes it to onPathChanged. The root
     * gets a trailing separator if it lacks one and one leading separator is stripped from item;
     * e.g. root /storage/sd with item /DCIM/Camera gives /storage/sd/DCIM/Camera, and an empty
     * item gives the root itself.
     */
    public void showDirectoryContent(String item) {
        SpinnerListItem spinnerItem = SelectFileSpinnerList.getCurrentSpinnerItem();
        String root = spinnerItem.root;


        if (root.endsWith(File.separator) == false) {
            root +=File.separator;
        }

        String path;
        if(item.startsWith(File.separator)){
            path = item.substring( 1);
        }
        else {
            path = item;
        }

        String fullPath = root + path;
        onPathChanged(fullPath);
    }

    public abstract void onListItemClick(View view, int position, long id);

    public abstract void onPathChanged(String path);

    public abstract boolean onBackPressed();

    /**
     * Milliseconds that the scroll posted by addTab waits before moving the bar to its right end.
     */
    private static final long NAV_BAR_AUTO_SCROLL_DELAY = 100;

    private static final int TAB_TEXT_LENGTH = 11;

    /**
     * Keeps one tab per path segment in mTabsHolder; each tab's view id is its index in
     * mTabNameList, which onClick uses to tell which segment was clicked.
     */
    protected class TabManager {

        private final List<String> mTabNameList = new ArrayList<String>();

        protected LinearLayout mTabsHolder = null;
        private String mCurFilePath = null;

        public TabManager(ViewGroup parent) {
            Context mContext = getActivity();
            mTabsHolder = (LinearLayout) parent.findViewById(R.id.selectfile_tabs_holder);
        }

        /**
         * Rebuilds every tab from a display path, clearing all tabs when it is null. Each segment
         * from the split becomes a tab; e.g. Internal/DCIM gives Internal and DCIM with ids 0 and
         * 1, a leading separator adds an empty first tab, and a trailing one adds nothing because
         * split drops trailing empty strings.
         */
        public void refreshTab(String initFileInfo) {
            int count = mTabsHolder.getChildCount();
            mTabsHolder.removeViews(0, count);
            mTabNameList.clear();
            mCurFilePath = initFileInfo;
            if (mCurFilePath != null) {
                String path = mCurFilePath;
                String[] result = path.split(File.separator);
                for (String string : result) {
                    addTab(string);
                }
            }

        }

        protected void addTab(String text) {
            TextView pathtext = new TextView(getActivity());
            pathtext.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tab));
            int textSize = (int) getResources().getDimension(R.dimen.addressbar_text_size);
            pathtext.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // A null method removes any transformation such as all caps, so the segment shows as
            // written.
            pathtext.setTransformationMethod(null);// smallcap show
            pathtext.setText(text);
            pathtext.setGravity(Gravity.CENTER);
            // Tabs are spaced only by right padding, 10 dp converted to pixels.
            pathtext.setPadding(0,0, Utils.dip2px(getActivity(), 10), 0);
            pathtext.setTextColor(getResources().getColor(R.color.fih_select_path_btn_color));
            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
                    new LinearLayout.MarginLayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT));
            pathtext.setLayoutParams(mlp);
            pathtext.setOnClickListener(ListFragment.this);
            // The id equals the index this tab takes in mTabNameList, read back by onClick; e.g.
            // the third tab gets id 2.
            pathtext.setId(mTabNameList.size());
            mTabsHolder.addView(pathtext);
            mTabNameList.add(text);
            // Runs after each added tab so the newest, deepest segment stays in view.
            mNavigationBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mNavigationBar.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                }
            }, NAV_BAR_AUTO_SCROLL_DELAY);
        }

        /**
         * Clicking the last tab, the current folder, does nothing. Otherwise segments 1 through id
         * are joined, each after a separator, leaving out segment 0, which stands for the root;
         * e.g. Internal/DCIM/Camera with id 1 gives /DCIM, which showDirectoryContent appends to
         * the root, while id 0 gives an empty path that opens the root itself.
         */
        protected void updateNavigationBar(int id) {
            if (id < mTabNameList.size() - 1) {
                String[] result = mCurFilePath.split(File.separator);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i <= id; i++) {
					if (i != 0) {
						sb.append(File.separator);
						sb.append(result[i]);
					}
				}
                mCurFilePath = sb.toString();
                showDirectoryContent(mCurFilePath);

            }
        }

    }
    /**
     * Treats the clicked view's id as a tab index, as set in addTab, and needs mTabManager, which
     * exists only when the layout has the navigation bar.
     */
    @Override
    public void onClick(View v) {
        MyLog.e(TAG, "onClick" );
        int id = v.getId();
        mTabManager.updateNavigationBar(id);
    }
    

    /**
     * Stores the adapter and gives it only to the view for the current mode; setListGridMode later
     * moves the stored adapter to the other view.
     */
    public void setAdapter(ListAdapter adapter) {
        mListAdapter = adapter;
        switch (mListGridMode) {
            case LIST: {
                mListView.setAdapter(adapter);
                break;
            }
            case GRID: {
                mGridView.setAdapter(adapter);
                break;
            }
            default:
                break;
        }
    }

    public ListAdapter getAdapter() {
        return mListAdapter;
    }

    public void setPosition(int position) {
    	if (getMyView()!= null) {
    		getMyView().setSelection(position);
    	}
    }
    
    /**
     * Turns a real path into the display path for the tabs by swapping the storage root for its
     * description; e.g. root /storage/emulated/0 with description Internal turns
     * /storage/emulated/0/DCIM into Internal/DCIM. For the LAN disk root the description is put in
     * front of the path instead.
     */
    public void setPath(String path) {
		if (DEBUG) {
			MyLog.e(TAG, "tabmanager setPath >>>" + path);
		}
		if (SelectFileSpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_LOCAL) {
			SpinnerListItem spinner = SelectFileSpinnerList.getCurrentSpinnerItem();
			mTabManager.refreshTab(path.replaceFirst(spinner.root, spinner.description));
		} else {
			SpinnerListItem spinner = SelectFileSpinnerList.getCurrentSpinnerItem();
			if(spinner.root.equals(LanDeviceUtil.LAN_DISK_ROOT_PATH))
			{
                mTabManager.refreshTab(spinner.description +  path);
			}
			else{
                mTabManager.refreshTab(path.replaceFirst(spinner.root, spinner.description));
			}
		}
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it hides the old view and detaches its
     * adapter, then shows the new view with the stored adapter, so the adapter sits on one view at
     * a time.
     */
    public void setListGridMode(ListGridEnum mode) {
        if (mode == mListGridMode) {
            return;
        }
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

    public ListGridEnum getListGridMode() {
        return mListGridMode;
    }

    /**
     * Sets the mode without moving the adapter or changing visibility, so a later setListGridMode
     * with the same mode returns without switching views.
     */
    public void setViewMode(ListGridEnum mode) {
        mListGridMode = mode;
    }

    /**
     * Sets the bitmap on the row tagged with path only while the shown view is idle; a call made
     * during a scroll is dropped, and null input does nothing.
     */
    public void updateThumbnail( String path, Bitmap bmp) {

        if (path == null || bmp == null) {
            return;
        }
        AbsListView myView = getMyView();
		if (myView != null && getMyViewState()== OnScrollListener.SCROLL_STATE_IDLE) {
            View view = myView.findViewWithTag(path);
            if (view != null) {
                ImageView imageView = (ImageView)view.findViewById(R.id.selectfile_icon);
                imageView.setImageDrawable(new BitmapDrawable(bmp));
            }
        }
    }

}
