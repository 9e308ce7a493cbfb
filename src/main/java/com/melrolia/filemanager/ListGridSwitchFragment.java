/*
 * A fragment base that shows one adapter in either a ListView or a GridView from the same layout,
 * with only one of them visible and attached at a time; the starting mode comes from the default
 * shared preferences. Item clicks from both views go to the abstract onListItemClick, and
 * subclasses also supply path changes, back handling and visible-index updates. When scrolling
 * stops, visible files that need a thumbnail and are not in the memory cache go to
 * SetImageBitmapThread, which builds or requests thumbnails in the background and puts them into
 * rows found by their path tag. TabManager turns a display path into clickable breadcrumb tabs,
 * and clicking an earlier tab rebuilds a shorter path that showDirectoryContent hands to
 * onPathChanged. The scroll state and a task ID counter are shared so that a newer or interrupted
 * load stops an older one.
 */
package com.melrolia.filemanager;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Files.FileColumns;
import android.util.Log;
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

import com.melrolia.filemanager.data.SpinnerList;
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

public abstract class ListGridSwitchFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "ListGridSwitchFragment";
	private static final boolean DEBUG = true;
	/**
	 * Delay in milliseconds before the breadcrumb bar scrolls fully right, so the scroll runs
	 * after the new tab has been added.
	 */
	private static final long NAV_BAR_AUTO_SCROLL_DELAY = 100;
	protected GridView mGridView;
	protected ListView mListView;
	protected HorizontalScrollView mNavigationBar = null;
	protected TabManager mTabManager = null;
	private ListAdapter mListAdapter;
	/**
	 * Last scroll state reported by either view; background loading and updateThumbnail only touch
	 * rows while it is SCROLL_STATE_IDLE.
	 */
	private int m_iMyViewState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	/**
	 * Volatile because the UI thread writes it when a task is built and background threads read it
	 * in their loop condition.
	 */
	private volatile long mGlobalTaskID = 0;
	/**
	 * Starts as LIST, and setListGridMode ignores a mode equal to the current one, so loading LIST
	 * from preferences leaves both views with the visibility the layout gives them.
	 */
	private ListGridEnum mListGridMode = ListGridEnum.LIST;
	private SharedPreferences mSharedPFS = null;
	private static final int TAB_TEXT_LENGTH = 11;

	/**
	 * Forwards to the subclass's onBackPressed and drops its boolean result.
	 */
	public View.OnClickListener mBackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	/**
	 * Scroll handling, selection and thumbnail lookups all go through this, so they act on
	 * whichever view the current mode shows.
	 */
	private AbsListView getMyView() {
		return (mListGridMode == ListGridEnum.LIST) ? mListView : mGridView;
	}
	
	public int getMyViewState()
	{
		return m_iMyViewState;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list_grid, container, false);

		mNavigationBar = (HorizontalScrollView) view
				.findViewById(R.id.navigation_bar);
		if (mNavigationBar != null) {
			mNavigationBar.setVerticalScrollBarEnabled(false);
			mNavigationBar.setHorizontalScrollBarEnabled(false);

			mTabManager = new TabManager(mNavigationBar);

		}

		mListView = (ListView) view.findViewById(R.id.list_view);
		// Both views share one progress view as their empty view, so it shows while the adapter
		// has no items.
		mListView.setEmptyView(view.findViewById(R.id.progress));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onListItemClick(view, position, id);
			}
		});

		mGridView = (GridView) view.findViewById(R.id.grid_view);
		mGridView.setEmptyView(view.findViewById(R.id.progress));
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onListItemClick(view, position, id);

			}
		});

		// get ListView mode from SharedPreferences.
		int newMode = 0;
		// The mode is stored as an enum ordinal with LIST as default; any stored value other than
		// GRID's ordinal falls back to LIST.
		mSharedPFS = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		if (mSharedPFS != null) {
			newMode = mSharedPFS.getInt("FRAGMENT_FILE_VIEWMODE_KEY",
					ListGridEnum.LIST.ordinal());
		}
		if (newMode == ListGridEnum.GRID.ordinal()) {
			setListGridMode(ListGridEnum.GRID);
		} else {
			setListGridMode(ListGridEnum.LIST);
		}

		// One listener serves both views, so thumbnails load when scrolling stops in whichever
		// view is shown.
		mListView.setOnScrollListener(onScrollListener);
		mGridView.setOnScrollListener(onScrollListener);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both views are registered so the context menu still works after a mode switch.
		registerForContextMenu(mListView);
		registerForContextMenu(mGridView);
	}

	/**
	 * Joins the current storage root and path with exactly one separator, e.g. root "/sdcard" with
	 * "/DCIM" and root "/sdcard/" with "DCIM" both give "/sdcard/DCIM"; only one leading separator
	 * is removed from path.
	 */
	public void showDirectoryContent(String path) {
		String _path;
		SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
		if (item.root.endsWith(File.separator)) {
			_path = item.root;
		} else {
			_path = item.root + File.separator;
		}
		if(path.startsWith(File.separator))
		{
			_path += path.substring(1);
		}else
		{
			_path += path;
		}
		onPathChanged(_path);

	}

	@Override
	public void onClick(View v) {
		MyLog.e(TAG, "onClick");
		int id = v.getId();
		// Tab view ids equal their index in the tab list (see addTab), so the clicked view's id is
		// the tab index.
		mTabManager.updateNavigationBar(id);
	}
	
	public abstract void onPathChanged(String path);

	public abstract void onListItemClick(View view, int position, long id);

	public abstract boolean onBackPressed();

	public abstract void indexChanged(int index);

	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(DEBUG)
				MyLog.d(TAG, "onScrollStateChanged: [" + scrollState + "]");
			// Stored first, so a running thumbnail task sees a non-idle state on its next loop
			// check and stops once scrolling resumes.
			m_iMyViewState = scrollState;
			switch (scrollState) {
			/* When is idle,start to obtain thumbnail */
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
				ArrayList<FihFile> array = new ArrayList<FihFile>();
				AbsListView myView = getMyView();
				// Positions come from the view that raised the event but items are read through
				// getMyView(); both bounds must be non-negative and below that view's count before
				// any item is read.
				int iFirst = view.getFirstVisiblePosition();
				int iLast = view.getLastVisiblePosition();
				if (iFirst >= 0 && iLast >= 0) {
					if(DEBUG)
						MyLog.d(TAG, "OnScrollListener.SCROLL_STATE_IDLE FIRST:[" + iFirst + "] Last: [" + iLast + "]");
					if (iFirst < myView.getCount() && iLast < myView.getCount()) {
						int iMin = (iFirst < iLast ? iFirst : iLast);
						int iMax = (iFirst < iLast ? iLast : iFirst);

						// Reports the first visible position on every stop, even when nothing
						// needs a thumbnail.
						indexChanged(iMin);
							
						for (int i = iMin; i <= iMax; ++i) {
							FihFile file = (FihFile)myView.getAdapter().getItem(i);
							
							if(file.mIsFolder == false) //Just get thumbnail for file
							{
								// cloud file
								if (file.mIsCloudFile)
								{
									// A cloud file with no MIME type is skipped with continue, so
									// later visible files in this pass still get a thumbnail
									// request.
									if(file.mCustFileColumns.mMIMEType == null)
										continue;
									
									if (file.mCustFileColumns.mMIMEType.toLowerCase(Locale.US).startsWith("image/"))
									{
										FileManagerApp ap = (FileManagerApp) getActivity().getApplication();
										Bitmap bimap = ap.getBitmapFromMemCache(file.mCustFileColumns.mPath,file.mModified,file.mSize);
										if (bimap == null) {
											array.add(file); // need to obtain thumbnail
										}
									} 
									else if (file.mCustFileColumns.mMIMEType.toLowerCase(Locale.US).startsWith("video/")) 
									{
										// video thumbnails are not fetched from these two clouds
										if(!file.mAppID.equals("com.melrolia.filemanager.SugarSync") && !file.mAppID.equals("com.melrolia.filemanager.Baidu"))
										{
											FileManagerApp ap = (FileManagerApp) getActivity().getApplication();
											Bitmap bimap = ap.getBitmapFromMemCache(file.mCustFileColumns.mPath,file.mModified,file.mSize);
											if (bimap == null) {
												array.add(file); // need to obtain thumbnail
											}
										}
									}	
								}else  // local file
								{
									// Local images, videos (by media type or MIME type) and APK
									// files qualify; any already in the memory cache are left out
									// of the batch.
									if (file.mCustFileColumns.mMediaType == FileColumns.MEDIA_TYPE_IMAGE
											|| file.mCustFileColumns.mMediaType == FileColumns.MEDIA_TYPE_VIDEO
											|| file.mCustFileColumns.mMIMEType.toLowerCase(Locale.US).startsWith("image/")
											|| file.mCustFileColumns.mMIMEType.toLowerCase(Locale.US).startsWith("video/") 
											|| file.mCustFileColumns.mMIMEType.equals("application/vnd.android.package-archive")) {
										FileManagerApp ap = (FileManagerApp) getActivity().getApplication();
										Bitmap bimap = ap.getBitmapFromMemCache(file.mCustFileColumns.mPath,file.mModified,file.mSize);
										if (bimap == null) {
											array.add(file); // need to obtain thumbnail
										}
									}
								}
							}
						}

					}
				}

				// Tasks built with isNeedStop true take a new ID, and on the serial executor they
				// run one after another; the older task sees the changed ID and leaves its loop,
				// so the newest batch is not held up for long.
				if (array.size() > 0) {
					/* Start to obtain thumbnail */
					new SetImageBitmapThread(getActivity(), array, true)
							.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
									(Void[]) null);
				}
			}
				break;

			default:
				// default code for when scrollState cannot be handled.
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// do-nothing.
		}
	};

	/**
	 * Loads thumbnails for a fixed list of files off the UI thread; mBitmapArray[i] holds the
	 * result for mFileArray.get(i), so one published index finds both.
	 */
	public class SetImageBitmapThread extends AsyncTask<Void, Integer, Void> {
		private ArrayList<FihFile> mFileArray;
		private Bitmap[] mBitmapArray;
		private boolean mIsNeedStop;
		private Context mContext;
		FileManagerApp mAP;
		private long myTaskID;

		public SetImageBitmapThread(Context context, ArrayList<FihFile> array,
				boolean isNeedStop) {
			mContext = context;
			mFileArray = array;
			mBitmapArray = new Bitmap[mFileArray.size()];
			// Calls getActivity(), so the task must be built while the fragment is attached.
			mAP = (FileManagerApp) getActivity().getApplication();

			mIsNeedStop = isNeedStop;
			if (mIsNeedStop) {
				myTaskID = mGlobalTaskID + 1;
				// Only the newest stoppable task owns mGlobalTaskID. Starting another one changes
				// the ID, and the older task's loop condition then fails on its next pass. The
				// value comes from a running counter, so every new task gets a different ID.
				mGlobalTaskID = myTaskID;
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Stops at the end of the list, when scrolling leaves idle, or, for stoppable tasks,
			// once a newer task has taken the ID; e.g. task 3 runs, task 4 is built and sets
			// mGlobalTaskID to 4, and task 3 exits at its next check.
			for (int i = 0; i < mFileArray.size() 
					&& m_iMyViewState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& (!mIsNeedStop || mGlobalTaskID == myTaskID);
					i++) {

				FihFile file = mFileArray.get(i);
				// Local files that no longer exist are skipped without a progress update.
				if (file.mIsCloudFile || new File(file.mPath).exists()) { 
					Bitmap bitmap = mAP.getBitmapFromCache(
							file.mCustFileColumns.mPath,file.mModified,file.mSize);
					// A cache hit is used as is and not added to the cache again.
					if (bitmap != null) { // get the bitmap from cache
						mBitmapArray[i] = bitmap;
					} else {
						Bitmap tmpBitmap = null;
						// Cloud thumbnails are only requested from the activity; continue skips
						// publishProgress because no bitmap is held at this index, and the request
						// is dropped when getActivity() returns null.
						if (file.mIsCloudFile) {
							if (file.mCustFileColumns.mMIMEType.startsWith("image/")) {
								FileManagerMain ap = (FileManagerMain) getActivity();
								if (ap != null)
									ap.reqThumbnailFromCloud(file.mAppID, file.mID, file.mPath);
							}  else if (file.mCustFileColumns.mMIMEType.startsWith("video/")) {
								FileManagerMain ap = (FileManagerMain) getActivity();
								if (ap != null)
									ap.reqThumbnailFromCloud(file.mAppID, file.mID,
											file.mPath);
							}
							continue;
						} else {
							if (file.mCustFileColumns.mMediaType == FileColumns.MEDIA_TYPE_IMAGE ||
									file.mCustFileColumns.mMIMEType.startsWith("image/")) {
								tmpBitmap = Utils.myCreateImageThumbnal(file.mPath);
								if (tmpBitmap != null) {
									mBitmapArray[i] = tmpBitmap;
								}
							} else if (file.mCustFileColumns.mMediaType == FileColumns.MEDIA_TYPE_VIDEO || 
									file.mCustFileColumns.mMIMEType.startsWith("video/")) {
								tmpBitmap = Utils.myCreateVideoThumbnial(file.mPath);
								if (tmpBitmap != null) {
									mBitmapArray[i] = tmpBitmap;
								}
							} else if (file.mCustFileColumns.mMIMEType.equals("application/vnd.android.package-archive")) {
								tmpBitmap = Utils.getApkBitmap(mContext,file.mPath);
								if (tmpBitmap != null) {
									mBitmapArray[i] = tmpBitmap;
								}
							}
						}
						// Only newly built thumbnails are cached, keyed by path, modified time and
						// size, so a file whose time or size changed misses the cache.
						if (tmpBitmap != null)
						{
							mAP.AddBitmap2Cache(file.mCustFileColumns.mPath,tmpBitmap,file.mModified,file.mSize);
						}
					}

					// Runs onProgressUpdate on the UI thread with this index.
					publishProgress(i);
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			// The row is found by a tag equal to the file's path; if it has scrolled away or now
			// shows another path nothing is found and the bitmap is not shown.
			if (mBitmapArray[values[0]] != null) {
				View thumbnailview = getMyView().findViewWithTag(mFileArray.get(values[0]).mCustFileColumns.mPath);
				if (thumbnailview != null) { 
					ImageView thumbnail = (ImageView) thumbnailview.findViewById(R.id.icon);
					thumbnail.setImageDrawable(new BitmapDrawable(mBitmapArray[values[0]]));
				}

			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Releases the file and bitmap arrays once the task finishes.
			mBitmapArray = null;
			mFileArray = null;
		}
	}



	/**
	 * 
	 * Class TabManager
	 * 
	 */
    protected class TabManager {
		/**
		 * Tab texts in display order; a tab's view id is its index in this list.
		 */
		private final List<String> mTabNameList = new ArrayList<String>();
		protected LinearLayout mTabsHolder = null; // container
		/**
		 * Display path the tabs were built from; updateNavigationBar replaces it with the
		 * shortened path it loads.
		 */
		private String mCurFilePath = null;

		public TabManager(ViewGroup parent) {
			mTabsHolder = (LinearLayout) parent.findViewById(R.id.tabs_holder);
		}

		/**
		 * Removes all tabs, then adds one per segment of the path split on the separator, e.g.
		 * "Phone/DCIM/Camera" gives three tabs; a leading separator gives an empty first tab, and
		 * null leaves the bar empty.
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

		private void showPrevNavigationView(String newPath) {
			refreshTab(newPath);
			showDirectoryContent(newPath);

		}

		protected void addTab(String text) {

			TextView pathtext = new TextView(getActivity());
			pathtext.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tab));
			float textsize = getResources().getDimension(R.dimen.addressbar_text_size);
			pathtext.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)textsize);
			pathtext.setTransformationMethod(null);
			pathtext.setText(text);
			pathtext.setGravity(Gravity.CENTER);
			pathtext.setPadding(0, 0, Utils.dip2px(getActivity(), 10.0f), 0);
			pathtext.setTextColor(getResources().getColor(R.color.fih_select_path_btn_color));
			LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(new ViewGroup.MarginLayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			pathtext.setLayoutParams(mlp);
			pathtext.setOnClickListener(ListGridSwitchFragment.this);
			// The id is taken before the text is added to the list, so it equals this tab's index.
			pathtext.setId(mTabNameList.size());

			mTabsHolder.addView(pathtext);
			mTabNameList.add(text);

			
			mNavigationBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                	// make sure TabName textView is visible
                	mNavigationBar.fullScroll(View.FOCUS_RIGHT);
                }
            }, NAV_BAR_AUTO_SCROLL_DELAY);
		}

		/**
		 * Clicking the last tab does nothing; for an earlier tab, segments 1 through id are
		 * joined, each preceded by a separator, and segment 0 is dropped, e.g. "Phone/DCIM/Camera"
		 * with id 1 gives "/DCIM", which showDirectoryContent then puts under the storage root.
		 */
		protected void updateNavigationBar(int id) {

			if (id < (mTabNameList.size() - 1)) { 
				String[] result = mCurFilePath.split(File.separator);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i <= id; i++) {
					if (i == 0)
						;
					else {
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
	 * Attaches the adapter only to the shown view; the hidden view gets it from getAdapter() when
	 * setListGridMode switches.
	 */
	public void setAdapter(ListAdapter adapter) {
		
		mListAdapter = adapter;
		switch (mListGridMode) {
			case LIST:
				mListView.setAdapter(adapter);
				break;
			case GRID:
				mGridView.setAdapter(adapter);
			default:
				break;
		}			
	}

	
	public ListAdapter getAdapter()
	{
		return mListAdapter;
	}
	/**
	 * Scrolls the shown view so position is selected.
	 */
	public void setPosition(int position) {
		if(getMyView() != null)
		{
			getMyView().setSelection(position);
		}
		return;
	}

	/**
	 * Turns a real path into the display path used for tabs: for local storage the root prefix is
	 * replaced by the description, e.g. root "/storage/emulated/0", description "Phone" and path
	 * "/storage/emulated/0/DCIM" give "Phone/DCIM"; cloud paths get the description prepended.
	 */
	public void setPath(String path) {
		if (((FileManagerApp) getActivity().getApplication()).DEBUG)
			Log.e(TAG, "tabmanager setPath >>>" + path);
		
		if (SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_LOCAL) {
			SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
			// replaceFirst reads the root as a regular expression, so special characters in it
			// change the match.
			mTabManager.refreshTab(path.replaceFirst(item.root, item.description));
		} else if (SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_CLOUD) {
			SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
			mTabManager.refreshTab(item.description.concat(path));
		}else {
			SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
			// A null root is only logged and the tabs stay unchanged; the LAN disk root gets the
			// description prepended instead of replaced.
			if (item.root != null) {
				if (item.root.equals(LanDeviceUtil.LAN_DISK_ROOT_PATH)) {
					mTabManager.refreshTab(item.description + path);
				} else {
					mTabManager.refreshTab(path.replaceFirst(item.root, item.description));
				}
			}else {
				Log.e(TAG, "Setpath item.root is null");
			}
		}
		
	}
	
	/**
	 * Toggle the list or grid mode.
	 * 
	 * @param mode
	 *            list or grid [ListGridEnum]
	 */
	public void setListGridMode(ListGridEnum mode) {
		// Detaches the adapter from the view being hidden and attaches it to the one being shown;
		// asking for the current mode does nothing.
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

	/**
	 * Get current viewer mode. LIST/GRID
	 * 
	 * @return list or grid [ListGridEnum]
	 */
	public ListGridEnum getListGridMode() {
		return mListGridMode;
	}

	/**
	 * Set the view mode. (List or Grid)
	 * 
	 * @param mode
	 *            List or grid [ListGridEnum]
	 */
	public void setViewMode(ListGridEnum mode) {
		// Only changes the field: visibility and adapters stay as they are, while getMyView() then
		// picks the view for the new mode.
		mListGridMode = mode;
	}

	public enum ListGridEnum {
		LIST, GRID;
	}
	
    /**
     * Shows a bitmap in the row tagged with path; nothing happens for null input, while scrolling,
     * or when no such row is on screen; the do/while(false) runs once and each check returns
     * directly.
     */
    public void updateThumbnail(String path, Bitmap bimap)
    {
    	do
    	{
    		if(path == null)
    			return;
        	if(bimap == null)
        		return;
        	
    		AbsListView view = getMyView();
        	if(view == null)
        		return;

        	if(getMyViewState() != AbsListView.OnScrollListener.SCROLL_STATE_IDLE ) 
        		return;
        	
        	View thumbnailview =  view.findViewWithTag(path);
        	if(thumbnailview == null) 
        		return;
        		
        	ImageView thumbnail = (ImageView) thumbnailview.findViewById(R.id.icon);
        	thumbnail.setImageDrawable(new BitmapDrawable(bimap));
    	}while(false);
    }

}
