/*
 * Lists audio files and fills the list rows from a cursor. The cursor comes from a
 * content-resolver query through AsyncQueryHandler for local storage, or from the cloud client's
 * database in a background task for other sources. Each row binder copies cursor columns into a
 * ViewHolder and attaches a checkbox listener. That listener toggles the item in both the id
 * selection list and the view-holder selection list, moves the fragment between multi-select and
 * normal menu states, and switches the statistics page. A separate background task looks up or
 * requests thumbnails for a batch of holders and pushes each bitmap onto the row that still shows
 * that holder, with mGlobalTaskID letting a newer task stop an older one.
 */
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
import com.melrolia.filemanager.recent.RecentUtils;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.util.ArrayList;

@SuppressLint({"HandlerLeak", "NewApi"})
public class AudioFragment extends CustomFragment {

    // Hidden whenever a local query or cloud load finishes.
    private ProgressBar myPrgBar;
    private CustomAdapter mAdapter;


    // Sort order handed to the cloud listing; the empty default passes no explicit order.
    private String strOrder = "";
    // Search text echoed into the activity's search title when a search result arrives.
    private String strQuery;
    // Copied into every cloud row holder so thumbnail requests can name their source.
    private String mAppID = "";

    private class CustomAdapter extends BaseAdapter {

		/**
		 * Binds one cloud row. Each column name falls back to a fixed cloud name (DisplayName,
		 * Size, MediaType, fullPath, LastModified, _id) when the matching query field is empty, so
		 * one binder reads either naming scheme. If the position is past the cursor end, the
		 * holder is left untouched.
		 */
		private void setCloudViewItem(final ViewHolder holder, final int position, final Cursor cursor){
			if(cursor.moveToPosition(position)==false)
			{
				return;
			}
			else
			{
		        int displaynameid= cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_DISPLAY_NAME)?"DisplayName":m_strQuery_DISPLAY_NAME);
		        int sizeid = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_SIZE)?"Size":m_strQuery_SIZE);
		        int mimetypeid = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_MIME_TYPE)?"MediaType":m_strQuery_MIME_TYPE);
		        int pathid = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_DATA)?"fullPath":m_strQuery_DATA);
                int dateId = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_MODIFY_DATE)?"LastModified":m_strQuery_MODIFY_DATE);
                int Rid = cursor.getColumnIndex(TextUtils.isEmpty(m_strQuery_ID)?"_id":m_strQuery_ID);
				// Unlike the local binder, the type follows the fragment's current data source
				// instead of being fixed to local.
				holder.type = mDataSourceType;
				holder.fileID = cursor.getLong(Rid);
                holder.title.setText(cursor.getString(displaynameid));
                holder.uri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
                holder.position = position;
                holder.mimeType = cursor.getString(mimetypeid);
                holder.strPath = cursor.getString(pathid);
                holder.size = cursor.getInt(sizeid);
                // Kept as text; the thumbnail task later parses it as a long to form part of the
                // cache key.
                holder.strDate = cursor.getString(dateId);
                holder.strName = cursor.getString(displaynameid);
                holder.mAppID = mAppID;
                
                
                // Checkboxes show only in menu state 1 (multi-select); INVISIBLE rather than GONE
                // keeps their space, so rows don't shift when selection starts.
                if (mOptionMenuState == 1)
                {
                	holder.check.setVisibility(View.VISIBLE);
                }
                else
                {
                	holder.check.setVisibility(View.INVISIBLE);
                }

                // Rows are recycled, so the check mark and alpha are set on every bind; otherwise
                // a reused view would keep the previous item's state. Selected rows are dimmed to
                // 0.4 alpha.
                if(bMultiSelectMode){                	
                	if(isContainInSelectedList(holder.fileID)){
                        holder.check.setChecked(true);
                		holder.image.setAlpha(0.4f);
                	}else{
                        holder.check.setChecked(false);
                		holder.image.setAlpha(1.0f);
                	}
                }else{
                    holder.check.setChecked(false);
            		holder.image.setAlpha(1.0f);
                }                
                

                // The tag carries this row's file id, so the listener reads the id of whatever
                // item the checkbox is bound to when clicked.
                holder.check.setTag(Long.valueOf(holder.fileID));
                holder.check.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View arg0) {
						String curPageID;
						CheckBox check = (CheckBox) arg0;
						assert(check!=null && check.getTag()!=null);
						long fileId = ((Long)check.getTag()).longValue();
						short fihcurpageid = 0;
						// A click on a selected item removes it. If the list becomes empty,
						// multi-select ends: state 0 with no where clause, or state 2 while a
						// filter is active, and statistics switch from the select page back to the
						// audio list page.
						if (isContainInSelectedList(fileId)) {
	                		removeSelectedItem(fileId);
	                		if(isSelectedListEmpty())
	                		{
								if(TextUtils.isEmpty(strWhere))
								{
									mOptionMenuState = 0;
								}
								else
								{
									mOptionMenuState = 2;
								}
								bMultiSelectMode = false;
								Statistics.pageEnd(getActivity(), "file_select_view", 138);
		                        curPageID = "file_list_audio_view";
		                		fihcurpageid= 136;
								if (curPageID != null) {
									Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
								}
	                		}
	                	}else{
	                		// Otherwise the item is added, and select-all is set once the count
	                		// matches the adapter's. The page switch to the select view is logged
	                		// only when coming from a state other than 1, so later additions don't
	                		// log it again.
	                		add2SelectedList(fileId);
	                		if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size())
	                		{
	                			mIsSelectAll = true;
	                		}
	                		if(mOptionMenuState!=1)
							{
	                            curPageID = "file_list_audio_view";
	                    		fihcurpageid= 136;
								if (curPageID != null) {
									Statistics.pageEnd(getActivity(), curPageID, fihcurpageid);
								}
								Statistics.pageStatistics(getActivity(), "file_select_view", 138);
							}
	                		mOptionMenuState = 1;
	                		bMultiSelectMode = true;
	                	}

                        // A separate holder is built from the item URI instead of reusing the row
                        // holder. It is toggled in the view-holder list independently of the id
                        // list: removed if present, otherwise added.
                        ViewHolder currectHolder = new ViewHolder();
                        currectHolder.type = mDataSourceType;
						Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
						currectHolder = getHolderFromUri(currectHolder,currentUri,m_iFragmentType,SpinnerList.getCurrentSpinnerItem());
                        if (isContainInSelectedViewHolderList(currectHolder))
                        {
                        	removeSelectedViewHolderItem(currectHolder);
                        }else
                        {
                            add2SelectedViewHolderList(currectHolder);
                    		if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size())
                    		{
                    			mIsSelectAll = true;
                    		}
                        }
	                	//Check action bar
	                	mActivity.invalidateOptionsMenu();

	                	// Redraws every row so check marks and alpha reflect the new selection,
	                	// then notifies listeners and updates the menu state.
	                	mAdapter.notifyDataSetChanged();
	                	onItemSelectedChange();
	                	changeMenuState();
					} 
                });

                // Not every row layout has this icon, hence the null check.
                if (holder.iconVolumeG != null) {
                	holder.iconVolumeG.setVisibility(View.GONE);                	
                }
                
				holder.title.setTextColor(
						ContextCompat.getColor(getActivity(),R.color.filelist_item_text_color
								));
			}
		}
		
		/**
		 * Binds one local row. Columns are read by the query field names with no fallback, and the
		 * type is always local. The song id is kept so the thumbnail task can look up album art.
		 */
		private void setLocalViewItem(final ViewHolder holder, final int position, final Cursor cursor){
			if(cursor.moveToPosition(position)==false)
			{
				return;
			}
			else
			{
				int idIdx = cursor.getColumnIndex(m_strQuery_ID);
                int displayIdx = cursor.getColumnIndex(m_strQuery_DISPLAY_NAME);
				holder.type = StorageType.TYPE_LOCAL;
                holder.title.setText(cursor.getString(displayIdx));
                holder.uri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(cursor.getLong(idIdx)));
                holder.position = position;
                holder.fileID = cursor.getLong(cursor.getColumnIndex(m_strQuery_ID));
                holder.mimeType = cursor.getString(cursor.getColumnIndex(m_strQuery_MIME_TYPE));
                Long songId = cursor.getLong(idIdx);
                holder.strPath = cursor.getString(cursor.getColumnIndex(m_strQuery_DATA));
                holder.songID = songId;
                // Maps short or nonstandard values to standard audio types: "mp3" becomes
                // "audio/mpeg", "aac" becomes "audio/aac", and "text/x-imelody" in any case
                // becomes "audio/imelody". Other values are kept, so "MP3" stays as is because
                // equals is case-sensitive.
                if(TextUtils.isEmpty(holder.mimeType)==false)
                {
                    if (holder.mimeType.equals("mp3"))
                    	holder.mimeType = "audio/mpeg";
                    else if (holder.mimeType.equalsIgnoreCase("text/x-imelody"))
                    	holder.mimeType = "audio/imelody";
                    else if (holder.mimeType.equals("aac"))
                    	holder.mimeType = "audio/aac";
                }

                if (bMultiSelectMode){
                	if(isContainInSelectedList(holder.fileID)){
                        holder.check.setChecked(true);
                		holder.image.setAlpha(0.4f);
                	}else{
                        holder.check.setChecked(false);
                		holder.image.setAlpha(1.0f);
                	}                	
                }else{
					holder.check.setChecked(false);
					holder.image.setAlpha(1.0f);
				}
               
                if (mOptionMenuState == 1)
                {
                	holder.check.setVisibility(View.VISIBLE);
                }
                else
                {
                	holder.check.setVisibility(View.INVISIBLE);
                }

                holder.check.setTag(Long.valueOf(holder.fileID));
                // Same selection toggle as the cloud binder, including menu-state and statistics
                // changes.
                holder.check.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View arg0) {
						String curPageID;
						CheckBox check = (CheckBox) arg0;
						assert(check!=null && check.getTag()!=null);
						long fileId = ((Long)check.getTag()).longValue();
						short fihcurpageid = 0;
						if (isContainInSelectedList(fileId)) {
	                		removeSelectedItem(fileId);
	                		if(isSelectedListEmpty())
	                		{
								if(TextUtils.isEmpty(strWhere))
								{
									mOptionMenuState = 0;
								}
								else
								{
									mOptionMenuState = 2;
								}                						
								bMultiSelectMode = false;
								Statistics.pageEnd(getActivity(), "file_select_view", 138);
		                        curPageID = "file_list_audio_view";
		                		fihcurpageid= 136;
								if (curPageID != null) {
									Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
								}
	                		}
	                	}else{
	                		add2SelectedList(fileId);
	                		if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size())
	                		{
	                			mIsSelectAll = true;
	                		}
	                		if(mOptionMenuState!=1)
							{
	                            curPageID = "file_list_audio_view";
	                    		fihcurpageid= 136;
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
						Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
						currectHolder = getHolderFromUri(currectHolder,currentUri,m_iFragmentType,SpinnerList.getCurrentSpinnerItem());
                        if (isContainInSelectedViewHolderList(currectHolder))
                        {
                        	removeSelectedViewHolderItem(currectHolder);
                        }else
                        {
                            add2SelectedViewHolderList(currectHolder);
                    		if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size())
                    		{
                    			mIsSelectAll = true;
                    		}
                        }
	                	//Check action bar
	                	mActivity.invalidateOptionsMenu();
	                	mAdapter.notifyDataSetChanged();
	                	onItemSelectedChange();
	                	changeMenuState();
											
					}  
               });

                if (holder.iconVolumeG != null) {
                	holder.iconVolumeG.setVisibility(View.GONE);                	
                }
                

				holder.title.setTextColor(
						ContextCompat.getColor(getActivity(),R.color.filelist_item_text_color
								));
			}
		}
    
    }
    
	// Runs content-resolver queries off the UI thread and receives the finished cursor in
	// onQueryComplete.
	private final class QueryHandler extends AsyncQueryHandler {
		/**
		 * Set before a search query starts, so its result updates the search title once; cleared
		 * after use.
		 */
		private boolean isSearch = false;
		public QueryHandler(Context context) {
			super(context.getContentResolver());
		}
		public void setSearch(boolean value){
			isSearch = value;
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// Results arriving after the fragment has left its activity are ignored.
			if(getActivity()!=null){
				int iCurCount = 0;
				if (myPrgBar != null){
					myPrgBar.setVisibility(View.INVISIBLE);
				}			 
				if (cursor != null) {
					 iCurCount = cursor.getCount();
					 MyLog.d("AudioFragment", "onQueryComplete count = "+iCurCount);  
				 }

				// When the fragment is attached, changeCursor takes over the cursor. When it is
				// not, the cursor is closed here, since nothing else holds it.
				if(AudioFragment.this.isAdded() ){

					mAdapter.changeCursor(cursor);

					// A search result updates the title with the row count. Otherwise, if the
					// activity's select-all flag is set, the new rows are selected again.
					if(isSearch){
						((FileManagerMain)mActivity).formatSearchTitle(mAdapter.getCount(),strQuery);
						isSearch = false;
					}else if(((FileManagerMain)getActivity()).mIsSelectAll){
						selectAll();
					}
				}else if (cursor!=null) {
					cursor.close();
				}
				// A null cursor counts as 0 items. Any change in the count reschedules the
				// check-item task.
				if (m_iMyItemsCount!=iCurCount)
				{
				   m_iMyItemsCount = iCurCount;
					postHandlerCheckItemTask();
				}
			}
		}
	}

	// Builds the cursor for non-local sources on a background thread and installs it on the UI
	// thread.
	class LoadCloudDataTask extends AsyncTask<String, Void, Cursor> {
		private static final String TAG = "LoadCloudDataTask";
		private boolean isSearch = false;
		public void setSearch(boolean value){
			isSearch = value;
		}

		public LoadCloudDataTask() { }
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Cursor doInBackground(String ... params2) {
			Log.w("gengqiang", "LoadCloudDataTask->doInBackground");
			Cursor c = null;
			// The source is checked here and again in onPostExecute; if it is local, null is
			// returned.
			if((mDataSourceType != StorageType.TYPE_LOCAL) && (getActivity()!=null))
			{
				final int filter_type = 3;
				// The binder finds columns with getColumnIndex, so the order of this projection
				// doesn't matter.
				String project[] = new String[]{m_strQuery_ID, m_strQuery_DATA, m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE, m_strQuery_SIZE, m_strQuery_MODIFY_DATE};
				c = CloudClient.ListMimeTypeFilterfromDBCursor(getActivity(),m_uriQuery_URI,filter_type, strWhere, strOrder, project,m_strQuery_MIME_TYPE,m_strQuery_DISPLAY_NAME);
	         }
		return c;
		}

	   @Override
	   protected void onPostExecute(Cursor result) {
			Log.w("gengqiang", "LoadCloudDataTask->onPostExecute");
		   // The source may have switched to local while the task ran, so the result is only
		   // installed if it is still non-local.
		   if((mDataSourceType != StorageType.TYPE_LOCAL)  && (getActivity()!=null))
		   {
		     mAdapter.changeCursor(result);
				if(isSearch){
					((FileManagerMain)mActivity).formatSearchTitle(mAdapter.getCount(),strQuery);
					isSearch = false;
				}
		   	 
		     if (myPrgBar != null)
		     {
		    	    myPrgBar.setVisibility(View.INVISIBLE);
		     }
		   }
	   }
	   
	}

	// Gets a thumbnail for each holder in the list, in order, on a background thread, and
	// publishes each one by index to the UI thread.
	private class DecodeBitmapThread extends
			AsyncTask<Void, Integer, Void> {
		private ArrayList<ViewHolder> mHolderList;
		private Bitmap[] mBitmap;
		private Context mContext;
		private FileManagerApp mAP;
		private int mCurFragmentIndex;
		private boolean mIsNeedStop = false;
		/**
		 * When isNeedStop is set, the constructor stamps the current time into both myTaskID and
		 * the shared mGlobalTaskID. Any older stoppable task then sees a mismatch and stops. Tasks
		 * built without isNeedStop keep id 0 and ignore this check.
		 */
		private long myTaskID = 0;
	
		public DecodeBitmapThread(Activity activity, ArrayList<ViewHolder> holders,boolean isNeedStop) {
			mContext = activity.getApplicationContext();
			mHolderList = holders;
			mAP = (FileManagerApp) activity.getApplication();
			// One slot per holder. It is filled in the background and read by index in
			// onProgressUpdate.
			mBitmap = new Bitmap[mHolderList.size()];
			// The page index is recorded at construction, so the loop can stop once the user moves
			// to another page.
			mCurFragmentIndex = FileManagerMain.getCurPageIndex();
			mIsNeedStop = isNeedStop;
			if (mIsNeedStop)
			{
				myTaskID = System.currentTimeMillis();
				mGlobalTaskID = myTaskID;
			}

		}
	
		@Override
		protected Void doInBackground(Void... arg0) {
		
			for (int i = 0; i < mHolderList.size(); i ++) {
				// The path is captured before the lookup. A bitmap is published only if the holder
				// still has this path afterward, because the holder may be rebound to another item
				// meanwhile.
				String currentpath = mHolderList.get(i).strPath;
				// The task stops when the page changes, the view state is no longer 0, or a newer
				// stoppable task has started.
				if((FileManagerMain.getCurPageIndex() != mCurFragmentIndex) || (m_iMyViewState != 0) || (mIsNeedStop && mGlobalTaskID!=myTaskID))
				{
					break;
				}
				ViewHolder holder = mHolderList.get(i);
				Bitmap bitmap = null;
				if (holder.strPath!=null)
				{
					// Local items, and local entries in favorites or recent, must still exist on
					// disk. The cache is keyed by path, modified time and length, so an edited
					// file misses the cache. On a miss, the mini thumbnail is fetched by songID
					// and cached.
					if (holder.type == StorageType.TYPE_LOCAL||FavoriteUtils.isLocalInFavorite(holder)||RecentUtils.isLocalInRecent(holder)) {

							File tmpFile = new File(holder.strPath);
							if(tmpFile.exists() == false)
							{
								continue;
							}
							bitmap = mAP.getBitmapFromCache(holder.strPath,tmpFile.lastModified(),tmpFile.length());
							if (bitmap == null) {
								bitmap = Utils.getMusicMiniThumbnail(
										mContext.getContentResolver(),
										holder.songID);
								if (bitmap != null) {
									mAP.AddBitmap2Cache(
											holder.strPath, bitmap,tmpFile.lastModified(),tmpFile.length());
								}
							}
						
						
					}
					// Get bitmap from cloud client, also for cloud items listed in
					// favorite and recent
					else if(holder.type == StorageType.TYPE_LOCAL||FavoriteUtils.isCloudInFavorite(holder)||RecentUtils.isCloudInRecent(holder))
					{
						// Cloud items use path, parsed strDate and size as the cache key. On a
						// miss, the activity is asked for a cloud thumbnail, using fID for
						// favorite and recent entries and fileID otherwise. This task publishes
						// nothing for that row.
						bitmap = mAP.getBitmapFromCache(holder.strPath,Long.parseLong(holder.strDate),holder.size);
						if (bitmap == null) {
							FileManagerMain activity = (FileManagerMain)getActivity();
							if(activity!=null)
							{
								if (holder.type == StorageType.TYPE_FAVORITE)
									activity.reqThumbnailFromCloud(holder.mAppID, holder.fID,
											holder.strPath);
								else if (holder.type == StorageType.TYPE_RECENT)
									activity.reqThumbnailFromCloud(holder.mAppID, holder.fID,
											holder.strPath);
								else
									activity.reqThumbnailFromCloud(
											holder.mAppID, holder.fileID, holder.strPath);
							}
						} 
					}	
				}							
				if (bitmap != null && currentpath.equals(holder.strPath)) {
					mBitmap[i] = bitmap; 
					publishProgress(new Integer[]{i});
				}
			}
			return null;
		}
	
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// The row is found by its holder tag. If it no longer shows that holder, for example
			// after scrolling, the bitmap isn't applied.
			if (mBitmap[values[0]] != null) {

				View view = getMyView().findViewWithTag(mHolderList.get(values[0]));
				if (view != null) {
					mHolderList.get(values[0]).image.setImageBitmap(mBitmap[values[0]]);
				}
			}
		}
	
		@Override
	    protected void onPostExecute(Void result) {
	            // The holder list and bitmap array are released once the run ends.
	            super.onPostExecute(result);
	            
	            //recycle
	    		mBitmap = null;
	    		mHolderList = null;
	    }
	}
}
