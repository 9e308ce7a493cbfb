/*
 * Shows image files in a list for either a local or a cloud data source, with multi-select
 * checkboxes. Local rows arrive through QueryHandler and cloud rows through LoadCloudDataTask;
 * both hand their cursor to the shared adapter and then hide the progress bar. CustomAdapter binds
 * each row to a ViewHolder and updates two selection lists, by file ID and by holder, when a
 * checkbox is clicked. DecodeBitmapThread then fills in thumbnails in the background, and it stops
 * early when the page, the view state or the global task ID changes.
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

@SuppressLint({ "HandlerLeak", "NewApi" })
public class PhotoFragment extends CustomFragment{
	// Both load paths swap their cursor into this adapter, so it always reflects the latest
	// completed query.
	private CustomAdapter mAdapter;
	// Passed as the sort order to the cloud query; it is empty unless set elsewhere.
	private String strOrder = "";
	// Hidden when either load path completes, and null-checked because it may not exist yet.
	private ProgressBar myPrgBar;
	private String mAppID = "";

	private class CustomAdapter extends BaseAdapter {
		/**
		 * Reads the row at position; if moveToPosition fails, the holder is left as it was. The
		 * checked state and the 0.4 alpha dimming come from the selected list by file ID, so a
		 * recycled view always shows the selection of the row it now holds.
		 */
		private void setLocalViewItem(ViewHolder holder,int position,Cursor cur){
			if (cur.moveToPosition(position)) {
				int idIdx = cur.getColumnIndex(m_strQuery_ID);
				int displayIdx = cur.getColumnIndex(m_strQuery_DISPLAY_NAME);
				holder.type = StorageType.TYPE_LOCAL;
				holder.title.setText(cur.getString(displayIdx));
				holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.filelist_item_text_color));				
				// The row ID is appended to the base URI, so ID 42 gives the base URI followed by
				// "/42".
				holder.uri = Uri.withAppendedPath(m_uriQuery_URI,
						Long.toString(cur.getLong(idIdx)));	
				holder.position = position;
				holder.fileID = cur.getLong(cur.getColumnIndex(m_strQuery_ID));
				holder.mimeType = cur.getString(cur.getColumnIndex(m_strQuery_MIME_TYPE));
				holder.strPath  = cur.getString(cur.getColumnIndex(m_strQuery_DATA));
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
				// menu state 1 is the multi-select state
				if (mOptionMenuState == 1){
					holder.check.setVisibility(View.VISIBLE);
				}else{
					holder.check.setVisibility(View.INVISIBLE);
				}
				// The tag carries the file ID that the click listener reads back to decide which
				// row to toggle.
				holder.check.setTag(holder.fileID);
				holder.check.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						CheckBox check = (CheckBox)v;
						assert check != null && check.getTag() != null;
						final long fileId = (long) check.getTag();						
						ViewHolder currectHolder;
						// Unchecking the last selected item leaves multi-select. The menu state
						// falls back to 0 when no filter is set, or to 2 when strWhere is set, and
						// the statistics page switches back to the photo view.
						if (isContainInSelectedList(fileId)) {
							removeSelectedItem(fileId);
							if(isSelectedListEmpty()){
								if(TextUtils.isEmpty(strWhere)) {
									mOptionMenuState = 0;
								}else {
									mOptionMenuState = 2;
								}
								bMultiSelectMode = false;
								Statistics.pageEnd(getActivity(), "file_select_view", 138);
								String curPageID = "file_list_photo_view";
								int fihcurpageid = 132;
								if (curPageID != null) {
									Statistics.pageStatistics(getActivity(),curPageID, fihcurpageid);
								}
							}
						} else {
							add2SelectedList(fileId);
							// Select-all is flagged when the checked count reaches the adapter
							// count; for example, the 12th check in a 12-row list sets it.
							if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size() ){
								mIsSelectAll = true;
							}
							// The page statistics switch only when entering multi-select from
							// another menu state, so further checks do not record it again.
							if(mOptionMenuState!=1){
								String curPageID = "file_list_photo_view";
								int fihcurpageid = 132;
								if (curPageID != null) {
									Statistics.pageEnd(getActivity(), curPageID, fihcurpageid);
								}
								Statistics.pageStatistics(getActivity(),"file_select_view", 138);
							}
							mOptionMenuState = 1;
							bMultiSelectMode = true;
						}
						// A second, holder-based selection list is kept alongside the ID list. A
						// fresh holder is filled from the row's content URI and toggled by its own
						// membership test.
						currectHolder = new ViewHolder();
						currectHolder.type = mDataSourceType;
						Uri currentUri= Uri.withAppendedPath(m_uriQuery_URI,Long.toString(holder.fileID));
						currectHolder = getHolderFromUri(currectHolder,currentUri,m_iFragmentType,SpinnerList.getCurrentSpinnerItem());
						if (isContainInSelectedViewHolderList(currectHolder)) {
							removeSelectedViewHolderItem(currectHolder);
						} else {
							add2SelectedViewHolderList(currectHolder);	
							if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()){
								mIsSelectAll = true;
							}
						}
						// The menu is rebuilt and the adapter is redrawn so every checkbox and
						// alpha reflects the new selection before the change callbacks run.
						mActivity.invalidateOptionsMenu();
						mAdapter.notifyDataSetChanged();
						onItemSelectedChange();
						changeMenuState();
					}
				});
				if (holder.iconVolumeG != null) {
					holder.iconVolumeG.setVisibility(View.GONE);
				}
				holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.filelist_item_text_color));											
			}
		}
	}

	
	private final class QueryHandler extends AsyncQueryHandler {
		private boolean isSearch = false;

		public QueryHandler(Context context) {
			super(context.getContentResolver());
		}
		public void setSearch(boolean isSearch) {
			this.isSearch = isSearch;
		}
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			if (getActivity() != null) {
				int iCurCount = 0;

				if (myPrgBar != null)
					myPrgBar.setVisibility(View.INVISIBLE);
				if (cursor != null) {
					iCurCount = cursor.getCount();
					MyLog.d("PhotoFragment", "onQueryComplete count = "
							+ iCurCount);
				}
				if (isAdded()) {
					mAdapter.changeCursor(cursor);
					// For a search, the title shows the result count and the flag is reset so the
					// next query is not treated as a search. Otherwise an active select-all from
					// the activity is applied again to the new rows.
					if (isSearch) {
						((FileManagerMain) mActivity).formatSearchTitle(
								mAdapter.getCount(), strQuery);
						isSearch = false;
					} else {
						boolean IsSelectAll = ((FileManagerMain) getActivity()).mIsSelectAll;
						if (IsSelectAll) {
							selectAll();
						}
					}					
				} else {
					if (cursor != null)
						cursor.close();
				}
				// Posts the check-item task only when the row count changes, for example from 0 to
				// 25.
				if (m_iMyItemsCount != iCurCount) {
					m_iMyItemsCount = iCurCount;
					postHandlerCheckItemTask();
				}
			}
		}
	}

	// Decodes thumbnails for a list of holders off the UI thread and publishes each one by its
	// index.
	private class DecodeBitmapThread extends
			AsyncTask<Void, Integer, Void> {
		private ArrayList<ViewHolder> mHolderList;
		private Bitmap mBitmap[];
		private boolean mIsNeedStop;
		private long myTaskID;
		private FileManagerApp mAP;
		private Context mContext;
		private int mCurFragmentIndex;

		public DecodeBitmapThread(
				Activity activity,
				ArrayList<ViewHolder> holder, boolean isNeedStop) {
			mContext = activity.getApplicationContext();
			mHolderList = holder;
			mAP = ((FileManagerApp) activity.getApplication());
			// Slot i holds the bitmap for mHolderList entry i, so a progress index finds both.
			mBitmap = new Bitmap[mHolderList.size()];
			mCurFragmentIndex = FileManagerMain.getCurPageIndex();
			mIsNeedStop = isNeedStop;
			// A stoppable task stamps itself with the current time into mGlobalTaskID. A newer
			// stoppable task overwrites that value, and any older task then breaks out of its
			// loop.
			if (mIsNeedStop) {
				myTaskID = System.currentTimeMillis();
				mGlobalTaskID = myTaskID;
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			int i;
			Bitmap bitmap;
			for (i = 0; i < mHolderList.size(); i++) {
				String currentpath = mHolderList.get(i).strPath;
				
				// stop when the page changed or the view is no longer in normal load state
				if (FileManagerMain.getCurPageIndex() != mCurFragmentIndex
						|| m_iMyViewState != 0) {
					break;
				}
				if (mIsNeedStop) {
					if (mGlobalTaskID != myTaskID)
						break;
				}
				ViewHolder holder = mHolderList.get(i);
				bitmap = null;
				if (holder.strPath != null) {
					// Local files that no longer exist are skipped. The cache key includes the
					// modification time and length, so a changed file misses the cache, is decoded
					// again and is stored.
					if ((holder.type == StorageType.TYPE_LOCAL)
							|| FavoriteUtils.isLocalInFavorite(holder)
							|| RecentUtils.isLocalInRecent(holder)) {
						File tmpFile = new File(holder.strPath);
						if (!tmpFile.exists())
							continue;
						bitmap = mAP.getBitmapFromCache(holder.strPath,
								tmpFile.lastModified(), tmpFile.length());
						if (bitmap == null) {
							bitmap = Utils.myCreateImageThumbnal(holder.strPath);
							if(bitmap!=null){
								mAP.AddBitmap2Cache(holder.strPath, bitmap, tmpFile.lastModified(), tmpFile.length());
							}
						}
					} else if ((holder.type == StorageType.TYPE_CLOUD)
							|| FavoriteUtils.isCloudInFavorite(holder)
							|| RecentUtils.isCloudInRecent(holder)) {
						// For cloud items, a cache miss sends a thumbnail request to the activity
						// and nothing is shown in this pass. Favorite and recent items send fID,
						// and other items send fileID.
						bitmap = mAP.getBitmapFromCache(holder.strPath,
								Long.parseLong(holder.strDate), holder.size);
						if (bitmap == null) {
							FileManagerMain activity = (FileManagerMain) getActivity();
							if (activity != null) {
								if (holder.type == StorageType.TYPE_FAVORITE) {
									activity.reqThumbnailFromCloud(
											holder.mAppID, holder.fID, holder.strPath);
								}else if (holder.type == StorageType.TYPE_RECENT){
									activity.reqThumbnailFromCloud(
											holder.mAppID, holder.fID, holder.strPath);
								} else {
									activity.reqThumbnailFromCloud(
											holder.mAppID, holder.fileID, holder.strPath);
								}
							}
						}
					}
					// The bitmap is published only if the holder's path still matches the path
					// captured at the start of this iteration, so a holder rebound during decoding
					// does not get the wrong image.
					if (bitmap != null&&(currentpath.equals(holder.strPath))) {
						mBitmap[i] = bitmap;
						publishProgress(i);
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			View view;
			// Runs on the UI thread and sets the image only while a view tagged with that holder
			// is still in the fragment's view.
			if (mBitmap[values[0]] != null) {
				view = getMyView().findViewWithTag(mHolderList.get(values[0]));
				if (view != null) {
					mHolderList.get(values[0]).image.setImageBitmap(mBitmap[values[0]]);
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The arrays are dropped after the run so the holders and bitmaps are not kept alive
			// by the task.
			mBitmap = null;
			mHolderList = null;
		}
	}

	// Queries the cloud database for image rows off the UI thread and applies the cursor on
	// completion.
	class LoadCloudDataTask extends AsyncTask<String, Void, Cursor>{
		private static final String TAG = "LoadCloudDataTask";
		private boolean isSearch = false;

		public LoadCloudDataTask() {

		}

		public void setSearch(boolean isSearch) {
			this.isSearch = isSearch;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Cursor doInBackground(String... params) {
			Log.w("jdoe","LoadCloudDataTask->doInBackground");
			   Cursor c = null;
			   // A local source, or a detached fragment, yields a null cursor.
			   if(mDataSourceType != StorageType.TYPE_LOCAL){
				   
			        if(getActivity() == null){
			        	return c;
			        }
		
					int filter_type = 1;
					// The column projection is passed with the current where clause and sort
					// order, together with the MIME type and display name columns the cloud filter
					// uses.
					String[] Query_Property = new String[] { 
							m_strQuery_ID,
							m_strQuery_DATA,
							m_strQuery_DISPLAY_NAME,
							m_strQuery_MIME_TYPE,
							m_strQuery_SIZE,
							m_strQuery_MODIFY_DATE };
					c = CloudClient.ListMimeTypeFilterfromDBCursor(
							getActivity(), m_uriQuery_URI, filter_type,
							strWhere, strOrder,
							Query_Property, m_strQuery_MIME_TYPE,
							m_strQuery_DISPLAY_NAME);
			   }

				return c;
		}


		@Override
		protected void onPostExecute(Cursor result) {
			Log.w("jdoe","LoadCloudDataTask->onPostExecute");
			// Applies the result only for a non-local source. Unlike QueryHandler, it does not
			// apply select-all again after the swap.
			if(mDataSourceType != StorageType.TYPE_LOCAL){
				if(getActivity() == null)
					return ;
		
				CustomAdapter adapter = mAdapter;
				adapter.changeCursor(result);
				if (isSearch) {
					((FileManagerMain)mActivity).formatSearchTitle(mAdapter.getCount(),strQuery); 
					isSearch = false;
				} 	
				if (myPrgBar != null)
					myPrgBar.setVisibility(View.INVISIBLE);
		
			}
		}

	}

	
}
