/*
 * Abstract fragment that shows one directory's entries in either a list view or a grid view, which
 * share one adapter, plus a horizontal bar of path tabs above them. Subclasses load a directory
 * through onPathChanged and handle item clicks. setPath turns a storage path into tabs by putting
 * the storage item's description in place of its root. Clicking a tab rebuilds a shorter path and
 * hands it to onPathChanged through showDirectoryContent. SetImageBitmapThread fills row icons in
 * the background from a bitmap cache or new thumbnails, and a shared task counter ends older
 * stoppable tasks when a newer one starts. onCreateView must run first, since the other methods
 * use the views it finds.
 */
package com.melrolia.filemanager.selectpath;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore.Files.FileColumns;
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
import com.melrolia.filemanager.data.SelectPathSpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.lanclient.LanDeviceUtil;
import com.melrolia.log.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class ListFragment extends Fragment implements View.OnClickListener{
	private static final boolean DEBUG = true;
	private static final String TAG = "ListGridSwitchFragment";
	
	/** Delay to wait until navigation bar is auto-scrolled to the end to show
	 * other tabs that are out of current screen */
	private static final long NAV_BAR_AUTO_SCROLL_DELAY = 100;
	
	protected ListView mListView;
    protected GridView mGridView;
    protected HorizontalScrollView mNavigationBar = null;
    protected TabManager mTabManager = null;
    private ListAdapter mListAdapter;
    /**
     * ID of the newest stoppable thumbnail task. It is volatile because the background loop reads
     * it while a constructor on another thread may raise it.
     */
    private volatile long mGlobalTaskID = 0;
    private static final int TAB_TEXT_LENGTH = 11;
    /**
     * The thumbnail loop runs only while this is 0.
     */
    private int m_iMyViewState = 0;
    public int getMyViewState() {
    	return m_iMyViewState;
    }
    
    /**
     * Enumerates list formats
     */
    public enum ListGridEnum {
    	LIST,
    	GRID
    }
    
    /**
     * Returns whichever view matches the current mode, so callers act on the one that holds the
     * adapter.
     */
    public AbsListView getMyView() {
    	if (mListGridMode == ListGridEnum.LIST)
    		return mListView;
    	else
    		return mGridView;
    }
    
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View vLayout = null;
		vLayout =  inflater.inflate(R.layout.selectfile_list,container,false);
		//set navigation view
		mNavigationBar = (HorizontalScrollView) vLayout.findViewById(com.melrolia.filemanager.R.id.selectfile_navigation_bar);
		if (mNavigationBar != null) {
			mNavigationBar.setVerticalScrollBarEnabled(false);
			mNavigationBar.setHorizontalScrollBarEnabled(false);
			mTabManager = new TabManager(mNavigationBar);
		}
		
		// Prepare list view
        mListView = (ListView) vLayout.findViewById(R.id.selectfile_list_view);
        // Both views use the same progress view as their empty view, so it shows until an adapter
        // with items is attached.
        mListView.setEmptyView(vLayout.findViewById(R.id.selectfile_progress));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                onListItemClick(v, position, id);
            }
        });
        // Prepare grid view
        mGridView = (GridView) vLayout.findViewById(R.id.selectfile_grid_view);
        mGridView.setEmptyView(vLayout.findViewById(R.id.selectfile_progress));
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView< ? > l, View v, int position,
        			long id) {
        		onListItemClick(v, position, id);
        	}
        });
        // mListGridMode already starts as LIST, so this call sees no change and does nothing.
        // Visibility stays as the layout sets it.
        setListGridMode(ListGridEnum.LIST); //default list mode
        
        TextView emptyText = (TextView) vLayout.findViewById(com.melrolia.filemanager.R.id.selectfile_no_sdcard);
        emptyText.setText(com.melrolia.filemanager.R.string.fih_file_browser_no_folders_txt);
        
		return vLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Register the list and grid views for the context menu
		registerForContextMenu(mListView);
		registerForContextMenu(mGridView);
	}
	
	// Called from mBackListener's onClick
	public abstract boolean onBackPressed();
	
	public abstract void onPathChanged(String szDir);
	
	public abstract void onListItemClick(View v, int position, long id);
	
	/**
	 * Shows dynamically contents of the directory at specified path
	 * 
	 * @param path The path to be shown
	 */
	public void showDirectoryContent(String path) {
		// Joins the storage root and the path with exactly one separator. For example, root
		// "/sdcard" with path "/DCIM", or root "/sdcard/" with path "DCIM", both give
		// "/sdcard/DCIM". Only one leading separator is stripped from the path.
		SpinnerListItem item = SelectPathSpinnerList.getCurrentSpinnerItem();
		String root = item.root;
		String root1;
		if(root.endsWith(File.separator)){
			root1 = root;
		}else{
			root1 = root+File.separator;
		}
		String path1;
		if(path.startsWith(File.separator)){
			path1 = path.substring(1);
		}else{
			path1 = path;
		}
		onPathChanged(root1 + path1);
	}
    
	public void onClick(View view) {
		if(DEBUG) MyLog.e(TAG, "onClick");
		int id = view.getId();
		// A tab's view ID is its index among the non-head tabs, so it selects how many path
		// segments to keep.
		mTabManager.updateNavigationBar(id);
	}
	
	/**
	 * The adapter goes only to the view for the current mode. setListGridMode attaches the stored
	 * adapter to the other view when the mode switches.
	 */
	public void setAdapter(ListAdapter adapter) {
		mListAdapter = adapter;
		switch (mListGridMode) {
		case LIST:
			mListView.setAdapter(adapter);
			break;
		case GRID:
			mGridView.setAdapter(adapter);
			break;
		}
	}
	
	public ListAdapter getAdapter() {
		return mListAdapter;
	}
	
	public void setPosition(int position) {
		if (getMyView() != null)
			getMyView().setSelection(position);
		
	}
	
	public void setPath(String path, int prefixID) {
		if(DEBUG) MyLog.e(TAG, "tabmanager setPath >>>" + path);
	    if (SelectPathSpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_LOCAL) {
	    	SpinnerListItem item = SelectPathSpinnerList.getCurrentSpinnerItem();
	    	// replaceFirst treats the root as a regular expression and swaps its first match for
	    	// the description. For example, "/storage/x/Music" with root "/storage/x" and
	    	// description "Phone" becomes "Phone/Music".
	    	mTabManager.refreshTab(path.replaceFirst(item.root, item.description),prefixID);
	    } else {
	        // non-local storage
	    	SpinnerListItem item = SelectPathSpinnerList.getCurrentSpinnerItem();
	    	// For the LAN disk root the description is prepended rather than substituted. Path
	    	// "/share" with description "NAS" gives "NAS/share".
	    	if (item.root.equals(LanDeviceUtil.LAN_DISK_ROOT_PATH)) {
	    		mTabManager.refreshTab(item.description + path,prefixID);
	    	} else {
	    		mTabManager.refreshTab(path.replaceFirst(item.root, item.description),prefixID);
	    	}
	    }
	}
	
	// private member declaration and access methods
	private ListGridEnum mListGridMode = ListGridEnum.LIST;

	/**
	 * A real switch hides the old view and detaches its adapter, then shows the other view with
	 * the stored adapter. Passing the current mode does nothing.
	 */
	public void setListGridMode(ListGridEnum mode) {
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
				if(DEBUG) MyLog.e(TAG, "Invald mode.");
			}
		}
	}
	
	public ListGridEnum getListGridMode() {
		return mListGridMode;
	}
	
	/**
	 * Records the mode without swapping visibility or adapters. A later setListGridMode with this
	 * same mode then makes no change.
	 */
	public void setViewMode(ListGridEnum mode) {
		mListGridMode = mode;
	}

	public class SetImageBitmapThread extends AsyncTask< Void, Integer, Void > {
		private Context mContext = null;
		private ArrayList< FihFile > mFileArray;
		private long myTaskID;
		private Bitmap[] mBitmapArray;
		FileManagerApp mAP;
		private boolean mIsNeedStop;

		public SetImageBitmapThread(Context context,ArrayList< FihFile > fileArray, boolean isNeedStop) {

			mContext = context;
			mFileArray = fileArray;
			// The bitmap array is indexed like the file list, so onProgressUpdate can match a
			// published index to its file.
			mBitmapArray = new Bitmap[mFileArray.size()];
			// The fragment must be attached here, or getActivity returns null.
			mAP = ( (FileManagerApp) getActivity().getApplication());
			mIsNeedStop = isNeedStop;
			if(mIsNeedStop){
				// The next value of a running counter serves as the task ID, and storing it globally
				// marks every older stoppable task as stale so its loop exits on the next check.
				myTaskID = mGlobalTaskID + 1;
				mGlobalTaskID = myTaskID;
			}
			
		
		}
		@Override
		protected Void doInBackground(Void... params) {
			// The loop ends when the files run out, when the view state leaves 0, or when a
			// stoppable task has been superseded by a newer task ID.
			for (int i = 0; i < mFileArray.size()
					&& m_iMyViewState == 0 
					&& (mIsNeedStop == false || mGlobalTaskID == myTaskID); i++) {
				FihFile file = mFileArray.get(i);

				// skip local files that no longer exist
				if( !file.mIsCloudFile && !new File(file.mPath).exists()){
					continue;
				}

				// Cache lookups key on path, modification time and size, so a file that has
				// changed since it was cached misses.
				Bitmap bitmap = mAP.getBitmapFromCache(file.mCustFileColumns.mPath,
						file.mModified, file.mSize);
				
				if (bitmap != null) {
					mBitmapArray[i] = bitmap;
				} else {
					Bitmap tmpBitmap = null;
					if (file.mIsCloudFile) {
						if( file.mCustFileColumns.mMIMEType.startsWith("image/")) {
							SelectPathActivity ap = (SelectPathActivity)ListFragment.this.getActivity();
							if (ap != null)
								ap.reqThumbnailFromCloud(file.mAppID, file.mID, file.mPath);
							
						} else if (file.mCustFileColumns.mMIMEType.startsWith("video/")) {
							SelectPathActivity ap = (SelectPathActivity)ListFragment.this.getActivity();
							if (ap != null)
								ap.reqThumbnailFromCloud(file.mAppID, file.mID, file.mPath);
						
						}
						
						// Cloud files get no local bitmap here, so the loop skips publishProgress
						// for them.
						continue;
						
					} else { // file is not cloud file
					
						if (file.mCustFileColumns.mMediaType == FileColumns.MEDIA_TYPE_IMAGE 
								|| file.mCustFileColumns.mMIMEType.startsWith("image/")) {
							tmpBitmap = Utils.myCreateImageThumbnal(file.mPath);
							if (tmpBitmap != null) {
								mBitmapArray[i] = tmpBitmap;
							}
						} else if(file.mCustFileColumns.mMediaType == FileColumns.MEDIA_TYPE_VIDEO
								|| file.mCustFileColumns.mMIMEType.startsWith("video/") ) {
							tmpBitmap = Utils.myCreateVideoThumbnial(file.mPath);
							if (tmpBitmap != null) {
								mBitmapArray[i] = tmpBitmap;
							}
						} else if (file.mCustFileColumns.mMIMEType.equals("application/vnd.android.package-archive")) {
							tmpBitmap = Utils.getApkBitmap(mContext, file.mPath);
							if (tmpBitmap != null) {
								mBitmapArray[i] = tmpBitmap;
							}
						}
						
						// Only newly built thumbnails are added to the cache; bitmaps that came
						// from the cache are not added again.
						if (tmpBitmap != null) {
							mAP.AddBitmap2Cache(file.mCustFileColumns.mPath,tmpBitmap,
									file.mModified, file.mSize);
						}
						
					}

				}
				
				// The index is published even when no bitmap was made, so onProgressUpdate checks
				// for null.
				publishProgress(i);
				
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate (Integer... values) {
			super.onProgressUpdate(values);
			if ( mBitmapArray[values[0]] != null) {
				// The row is found by a tag equal to the file path. If the row is off screen or
				// now tagged with another file, no icon is set.
				View v = getMyView().findViewWithTag(mFileArray.get(values[0]).mCustFileColumns.mPath);
				if (v != null) {
					( (ImageView) v.findViewById(R.id.selectfile_icon)).setImageDrawable(new BitmapDrawable(mBitmapArray[values[0]]));
				}
				
			}
			
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Drops both arrays once the task finishes so the bitmaps and file list can be
			// released.
			mBitmapArray = null;
			mFileArray = null;
		}
		
	}
	protected class TabManager{
		/**
		 * Text of the non-head tabs in order. Its size at the moment a tab is added becomes that
		 * tab's ID.
		 */
		private final List< String > mTabNameList = new ArrayList< String >();
		protected LinearLayout mTabsHolder = null;

		public TabManager(ViewGroup parent) {

			getActivity();
			mTabsHolder = (LinearLayout) parent.findViewById(com.melrolia.filemanager.R.id.selectfile_tabs_holder);

		}
		private String mCurFilePath = null;
		
		public void refreshTab(String initFileInfo, int prefixID) {
			
			// Every earlier tab is removed first. A null path therefore leaves the bar empty.
			int count = mTabsHolder.getChildCount();
			mTabsHolder.removeViews(0, count);
			mTabNameList.clear();
			
			mCurFilePath = initFileInfo;
			if(mCurFilePath== null)
				return;
			
			String path = mCurFilePath;
			boolean isHead = false;
			// prefixID: 1 copy, 2 move, 3 upload, 4 download
			switch (prefixID) {
			// A prefix adds a label as the first segment, marked as head. For example, prefixID 1
			// with "Phone/Music" gives tabs for the copy label, "Phone" and "Music", and the label
			// tab is bold and disabled.
			case 1:
				path = getString(R.string.fih_file_browser_copy_to_txt)+"/"+path;
				isHead = true;
				break;
			case 2:
				path = getString(R.string.fih_file_browser_move_to_txt)+"/"+path;
				isHead = true;
				break;
			case 3:
				path = getString(R.string.fih_file_browser_upload_to_txt)+"/"+path;
				isHead = true;
				break;
			case 4:
				path = getString(R.string.fih_file_browser_download_to_txt)+"/"+path;
				isHead = true;
				break;
			default:
				break;
			}
		
			// A leading separator produces an empty first segment, which still gets its own tab.
			// Splitting "/a/b" gives "", "a" and "b".
			String[] result = path.split(File.separator); //refresh new tab
			 for(String string : result){
				 addTab(string, isHead);
				 isHead = false;
			 }
			
		}
		
		/**
		 * A head tab is not added to mTabNameList, so it and the first path tab both get ID 0. Tab
		 * IDs therefore stay aligned with the segments of mCurFilePath, which holds no prefix.
		 */
		protected void addTab(String text, boolean isHead) {
			TextView pathtext = new TextView(getActivity());
			if (isHead) {
				pathtext.setBackgroundDrawable(getResources().getDrawable(com.melrolia.filemanager.R.drawable.fm_blank_tab));
			} else {
				pathtext.setBackgroundDrawable(getResources().getDrawable(com.melrolia.filemanager.R.drawable.custom_tab));
			}
			int textSize = (int)getResources().getDimension(com.melrolia.filemanager.R.dimen.addressbar_text_size);
			if(isHead) {
				pathtext.setTypeface(null, Typeface.BOLD);
				pathtext.setEnabled(false);
			}
			pathtext.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			
			
			pathtext.setTransformationMethod(null);
			pathtext.setText(text);
			pathtext.setGravity(Gravity.CENTER);
			pathtext.setPadding(0, 0, Utils.dip2px(getActivity(), 10), 0);
			pathtext.setTextColor(getResources().getColor(com.melrolia.filemanager.R.color.fih_select_path_btn_color));
			LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams( new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT));
			pathtext.setLayoutParams(mlp);
			pathtext.setOnClickListener(ListFragment.this);
			pathtext.setId(mTabNameList.size());
			mTabsHolder.addView(pathtext);
			if(!isHead)
				mTabNameList.add(text);
		    // Each added tab posts a delayed scroll to the right end, so the deepest tab is
		    // visible once the bar is laid out.
		    mNavigationBar.postDelayed(new Runnable(){
				@Override
				public void run() {
					mNavigationBar.fullScroll(View.FOCUS_RIGHT);
				}
		    	
		    }, NAV_BAR_AUTO_SCROLL_DELAY);
			
			
		}
		
		/**
		 * Clicking the last tab does nothing. Otherwise segments 1 through id are joined, each
		 * after a separator, and segment 0 (the description) is dropped because
		 * showDirectoryContent prepends the root. For example, "Phone/Music/Rock" with id 1 gives
		 * "/Music", and id 0 gives "", which resolves to the root itself. mCurFilePath keeps this
		 * shorter value, so later clicks split it.
		 */
		protected void updateNavigationBar(int id) {
			if(id < mTabNameList.size() - 1) {
				String[] result = mCurFilePath.split(File.separator);
				StringBuilder sb = new StringBuilder();
				
				for (int i = 0; i <= id; i++) {
					if(i != 0){
						sb.append(File.separator).append(result[i]);
					}
			
				}
				
				mCurFilePath = sb.toString();
				showDirectoryContent(mCurFilePath);
			}
		}
		
	}
	/**
	 * Forwards back-button clicks to the subclass and ignores its boolean result.
	 */
	public View.OnClickListener mBackListener = new View.OnClickListener() {

		public void onClick(View v) {
			onBackPressed();
		}
	};
}
