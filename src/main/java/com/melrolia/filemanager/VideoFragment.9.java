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
public class VideoFragment extends CustomFragment {

	private CustomAdapter mAdapter;
	private String strOrder = "";
	private ProgressBar myPrgBar;
	private String mAppID = "";
	private String strQuery;

	private class DecodeBitmapThread extends AsyncTask<Void, Integer, Void> {
		private Context mContext;
		private ArrayList<ViewHolder> mHolderList;
		private Bitmap[] mBitmap;
		private FileManagerApp mAP;
		private int mCurFragmentIndex;
		private boolean mIsNeedStop;
		private long myTaskID;

		public DecodeBitmapThread(Activity activity,
				ArrayList<ViewHolder> holders, boolean isNeedStop) {
			mContext = activity.getApplicationContext();
			mHolderList = holders;
			mAP = (FileManagerApp) activity.getApplication();
			mBitmap = new Bitmap[mHolderList.size()];
			mCurFragmentIndex = FileManagerMain.getCurPageIndex();
			mIsNeedStop = isNeedStop;
			if (mIsNeedStop) {
				myTaskID = System.currentTimeMillis();
				mGlobalTaskID = myTaskID;
			}
		}

		@Override
		protected Void doInBackground(Void... src) {
			for (int i = 0; i < mHolderList.size(); i++) {

				String currentpath = (mHolderList.get(i)).strPath;

				// Stop when the page changed, the view state changed or a newer task took over
				if (FileManagerMain.getCurPageIndex() != mCurFragmentIndex
						|| m_iMyViewState != 0 || (mIsNeedStop && mGlobalTaskID != myTaskID))
					break;

				ViewHolder holder = (ViewHolder) mHolderList.get(i);
				Bitmap bitmap = null;
				File tmpFile = null;
				if (holder.strPath != null) {
					if (holder.type == StorageType.TYPE_LOCAL
							|| FavoriteUtils.isLocalInFavorite(holder)
							|| RecentUtils.isLocalInRecent(holder)) {
						tmpFile = new File(holder.strPath);
						if (tmpFile.exists() == false)
							continue;
						bitmap = mAP.getBitmapFromCache(holder.strPath,
								tmpFile.lastModified(), tmpFile.length());
						if (bitmap == null) {
							bitmap = Utils.myCreateVideoThumbnial(holder.strPath);
							if (bitmap != null) {
								mAP.AddBitmap2Cache(holder.strPath, bitmap,
										tmpFile.lastModified(),
										tmpFile.length());
							}
						}
					} else if ((holder.type == StorageType.TYPE_CLOUD)
							|| FavoriteUtils.isCloudInFavorite(holder)
							|| RecentUtils.isCloudInRecent(holder)) {
						bitmap = mAP.getBitmapFromCache(holder.strPath,
								Long.parseLong(holder.strDate), holder.size);
						if (bitmap == null) {
							FileManagerMain activity = ((FileManagerMain) getActivity());
							if (activity != null) {
								if (holder.type == StorageType.TYPE_FAVORITE) {
									activity.reqThumbnailFromCloud(
											holder.mAppID,
											holder.fID,
											holder.strPath);
								} else if (holder.type == StorageType.TYPE_RECENT) {
									activity.reqThumbnailFromCloud(
											holder.mAppID,
											holder.fID,
											holder.strPath);
								} else {
									activity.reqThumbnailFromCloud(
											holder.mAppID,
											holder.fileID,
											holder.strPath);
								}
							}
						}
					}

					if (null != bitmap) {
						// rebind view
						if (currentpath.equals(holder.strPath)) {
							mBitmap[i] = bitmap;
							publishProgress(i);

						}
					}
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			// rebind view
			if (mBitmap[values[0]] != null) {
				View view = getMyView().findViewWithTag(mHolderList.get(values[0]));
				if(view != null)mHolderList.get(values[0]).image.setImageBitmap(mBitmap[values[0]]);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mBitmap = null;
			mHolderList = null;
		}
	}

	class LoadCloudDataTask extends AsyncTask<String, Void, Cursor> {
		private final static String TAG = "LoadCloudDataTask";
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
			Log.w("filetrace", "LoadCloudDataTask->doInBackground");

			Cursor cursor = null;

			if (mDataSourceType != StorageType.TYPE_LOCAL && getActivity() != null) {

				String[] projection = new String[] { m_strQuery_ID, m_strQuery_DATA,
						m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE, m_strQuery_SIZE,
						m_strQuery_MODIFY_DATE };

				// video filter
				int filter_type = 2;

				cursor = CloudClient.ListMimeTypeFilterfromDBCursor(getActivity(),
						m_uriQuery_URI, filter_type, strWhere, strOrder,
						projection, m_strQuery_MIME_TYPE, m_strQuery_DISPLAY_NAME);
			}

			return cursor;
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			Log.w("filetrace", "LoadCloudDataTask->onPostExecute");
			if (mDataSourceType != StorageType.TYPE_LOCAL && getActivity() != null) {
				CustomAdapter adapter = mAdapter;
				adapter.changeCursor(cursor);
				if (isSearch) {
					((FileManagerMain)mActivity).formatSearchTitle(mAdapter.getCount(),strQuery);
					isSearch = false;
				}
				if (myPrgBar != null) {
					myPrgBar.setVisibility(View.INVISIBLE);
				}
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
			if (getActivity() == null)
				return;
			int iCurCount = 0;
			if (myPrgBar != null) {
				myPrgBar.setVisibility(View.INVISIBLE);
			}

			if (null != cursor) {
				iCurCount = cursor.getCount();
				MyLog.d("VideoFragment", "onQueryComplete count = " + iCurCount);
			}
			if (isAdded()) {
				CustomAdapter adapter = mAdapter;
				adapter.changeCursor(cursor);

				if (isSearch) {
					((FileManagerMain)mActivity).formatSearchTitle(mAdapter.getCount(),strQuery);
					isSearch = false;
				}else if  (((FileManagerMain) getActivity()).mIsSelectAll) {

					selectAll();
				}

			} else if (cursor != null) {
				cursor.close();
			}
			if (m_iMyItemsCount != iCurCount) {
				m_iMyItemsCount = iCurCount;
				postHandlerCheckItemTask();
			}
		}
	}
	
	private class CustomAdapter extends BaseAdapter {

		private void setLocalViewItem(final ViewHolder holder, int position,
				Cursor cursor) {
			if (cursor.moveToPosition(position)) {
				int idIdx = cursor.getColumnIndex(m_strQuery_ID);
				int displayIdx = cursor.getColumnIndex(m_strQuery_DISPLAY_NAME);
				final String displayname = cursor.getString(displayIdx);
				holder.type = StorageType.TYPE_LOCAL;
				holder.title.setText(displayname);
				holder.uri = Uri.withAppendedPath(m_uriQuery_URI,
						Long.toString(cursor.getLong(idIdx)));

				holder.position = position;
				holder.fileID = cursor.getLong(cursor
						.getColumnIndex(m_strQuery_ID));
				holder.mimeType = cursor.getString(cursor
						.getColumnIndex(m_strQuery_MIME_TYPE));
				holder.strPath = cursor.getString(cursor
						.getColumnIndex(m_strQuery_DATA));

				if (bMultiSelectMode) {
					if (isContainInSelectedList(holder.fileID)) {
						holder.check.setChecked(true);
						holder.image.setAlpha(0.4f);
					} else {
						holder.check.setChecked(false);
						holder.image.setAlpha(1f);
					}
				} else {
					holder.check.setChecked(false);
					holder.image.setAlpha(1f);
				}
				// 1 = multi-select option menu state
				if (mOptionMenuState == 1) {
					holder.check.setVisibility(View.VISIBLE);
				} else {
					holder.check.setVisibility(View.INVISIBLE);
				}

				holder.check.setTag(holder.fileID);
				holder.check.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						CheckBox check = (CheckBox) v;
						assert (null != check && null != check.getTag());
						long fileId = ((Long) check.getTag()).longValue();
						String curPageID;
						short fihcurpageid;

						if (isContainInSelectedList(fileId)) {
							removeSelectedItem(fileId);
							if (isSelectedListEmpty()) {
								if (TextUtils.isEmpty(strWhere)) {
									mOptionMenuState = 0;
								} else {
									mOptionMenuState = 2;
								}
								bMultiSelectMode = false;

								Statistics.pageEnd(getActivity(),
										"file_select_view",
										(short) 138);
								curPageID = "file_list_video_view";
								fihcurpageid = 135;
								if (curPageID != null) {
									Statistics.pageStatistics(getActivity(),
											curPageID, fihcurpageid);
								}
							}
						} else {
							add2SelectedList(fileId);
							if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
								mIsSelectAll = true;
							}
							if(mOptionMenuState != 1) {
								curPageID = "file_list_video_view";
								fihcurpageid = 135;
								if (curPageID != null) {
									Statistics.pageEnd(getActivity(),
											curPageID,
											fihcurpageid);
								}
								Statistics.pageStatistics(getActivity(),
										"file_select_view",
										(short) 138);
							}
							mOptionMenuState = 1;
							bMultiSelectMode = true;
						}
						ViewHolder currectHolder = new ViewHolder();
						currectHolder.type = mDataSourceType;
						Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI,
								Long.toString(holder.fileID));

						currectHolder = getHolderFromUri(currectHolder,
								currentUri, m_iFragmentType, SpinnerList
										.getCurrentSpinnerItem());

						if (isContainInSelectedViewHolderList(currectHolder)) {
							removeSelectedViewHolderItem(currectHolder);
						} else {
							add2SelectedViewHolderList(currectHolder);
							if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
								mIsSelectAll = true;
							}
						}
						
						mActivity.invalidateOptionsMenu();
						mAdapter.notifyDataSetChanged();
						onItemSelectedChange();
						changeMenuState();
					}
				});
				if (holder.iconVolumeG != null){
					holder.iconVolumeG.setVisibility(View.GONE);
				}
				holder.title.setTextColor(ContextCompat.getColor(getActivity(),
						R.color.filelist_item_text_color));

			}

		}
		
	}
}
