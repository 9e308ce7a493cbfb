/*
 * Lists audio files from whichever storage the spinner currently selects: local media, a cloud
 * account, favorites, recent files, or the fallback cloud provider. initCustValues maps that
 * storage to its column names, content URI, query token and sort order, and must run before any
 * query. DoSearch then adds name, date and size filters to strWhere, and startQuery sends the
 * combined selection either to mQueryHandler or to a LoadCloudDataTask. Both query paths run only
 * while mDataSourceType still matches the spinner's current type.
 */
package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import com.melrolia.cloudclient.CloudStoreInfo;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.myfavorite.FavoriteClient;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.provider.RecentDBUtil;
import com.melrolia.filemanager.recent.RecentClient;

@SuppressLint({"HandlerLeak", "NewApi"})
public class AudioFragment extends CustomFragment {
	private QueryHandler mQueryHandler;
	private CustomAdapter mAdapter;
	// Sort choice 0 to 3 (name, size, modified date, MIME type); initCustValues reloads it from
	// preferences, defaulting to 2.
	private int m_iSortType = 2;
	// Replaced in initCustValues by the audio-specific key before it is first read there.
	private String m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";
	private String strOrder = "";
	private String mAppID = "";
	private String m_strQuery_ALBUM_ID;

	// Filters are added only for a non-empty query; with an empty one, strWhere keeps whatever it
	// held before and the loader is simply rerun.
	public void DoSearch(String strQuery, Bundle filterBundle) {
		String STARTDATE = filterBundle
				.getString("startdate");
		String ENDDATE = filterBundle
				.getString("enddate");
		// A missing size bound reads as -1, which the checks below treat as "no limit", so a real
		// bound of -1 cannot be expressed.
		long SIZESTART = filterBundle.getLong("startsize",
				-1);
		long SIZEEND = filterBundle.getLong("endsize",
				-1);

		if (!TextUtils.isEmpty(strQuery)) {
			String MODIFY_DATE = m_strQuery_MODIFY_DATE;
			String SIZE = m_strQuery_SIZE;

			// Ignore last 3 digits for local storage.
			if (SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_LOCAL) {
				if (!TextUtils.isEmpty(STARTDATE)) {
					STARTDATE = STARTDATE
							.substring(0, STARTDATE.length() - 3);
				}

				if (!TextUtils.isEmpty(ENDDATE)) {
					ENDDATE = ENDDATE.substring(0, ENDDATE.length() - 3);
				}
			}

			// The backslash is declared as the LIKE escape character, so a backslash in the
			// filtered text makes a following % or _ match literally. Example: query "abc" with
			// startsize 1000 on local storage gives "_display_name LIKE '%abc%' escape '\' and
			// _size >= 1000".
			strWhere = m_strQuery_DISPLAY_NAME + " LIKE " + "'" + "%"
					+ strQueryFilter(strQuery) + "%" + "'" + " escape '\\'";

			// Dates and sizes are appended as bare numbers, not quoted, so they are compared
			// numerically against the columns chosen in initCustValues.
			if (!TextUtils.isEmpty(STARTDATE)) {
				strWhere += " and " + MODIFY_DATE + " >= " + STARTDATE;
			}

			if (!TextUtils.isEmpty(ENDDATE)) {
				strWhere += " and " + MODIFY_DATE + " <= " + ENDDATE;
			}

			if (SIZESTART != -1) {
				strWhere += " and " + SIZE + " >= " + SIZESTART;
			}

			if (SIZEEND != -1) {
				strWhere += " and " + SIZE + " <= " + SIZEEND;
			}

		}
		resetLoader(true);

		// Switching to menu state 2 and invalidating the options menu makes the activity rebuild
		// its menu for search results.
		mOptionMenuState = 2;
		getActivity().invalidateOptionsMenu();
		mAdapter.notifyDataSetChanged();
	}

	private void resetLoader() {
		startQuery();
	}

	private void resetLoader(boolean isSearch) {
		startQuery(isSearch);
	}

	// Unregistering first keeps the observer from being registered twice and moves it onto the
	// current m_uriQuery_URI. The true flag also reports changes under descendant URIs.
	private void initCustContentObserver() {
		if (mCustomContentObserver != null && mActivity != null) {
			mActivity.getContentResolver().unregisterContentObserver(
					mCustomContentObserver);
			mActivity.getContentResolver().registerContentObserver(
					m_uriQuery_URI, true, mCustomContentObserver);
		}
	}

	// Must run whenever the spinner selection changes: every later query reads the column names,
	// URI, tokens and strOrder set here. The cloud branch sets no QUERY_TOKEN, and the final
	// branch takes appid from the current spinner item rather than the item at iCurSpinnerPos.
	private void initCustValues(int iCurSpinnerPos) {
		SpinnerListItem mSpinnerList = SpinnerList
				.getSpinnerListItem(iCurSpinnerPos);
		mDataSourceType = mSpinnerList.type;
		mCurSpinnerListItem = mSpinnerList;
		if (mSpinnerList.type == StorageType.TYPE_LOCAL) {
			m_uriQuery_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

			m_strQuery_ID = MediaStore.Audio.Media._ID;
			m_strQuery_DISPLAY_NAME = MediaStore.Audio.Media.DISPLAY_NAME;
			m_strQuery_MIME_TYPE = MediaStore.Audio.Media.MIME_TYPE;
			m_strQuery_ALBUM_ID = MediaStore.Audio.Media.ALBUM_ID;
			m_strQuery_DATA = MediaStore.Audio.Media.DATA;
			m_strQuery_SIZE = MediaStore.Audio.Media.SIZE;
			m_strQuery_MODIFY_DATE = MediaStore.Audio.Media.DATE_MODIFIED;
			QUERY_TOKEN = 35;
		} else if (mSpinnerList.type == StorageType.TYPE_CLOUD) {
			m_strQuery_ID = "_id";
			m_strQuery_DATA = "_data";
			m_strQuery_DISPLAY_NAME = "_display_name";
			m_strQuery_MIME_TYPE = MediaStore.Audio.Media.MIME_TYPE;
			m_strQuery_SIZE = "_size";
			m_strQuery_MODIFY_DATE = "date_modified";
			m_uriQuery_URI = mSpinnerList.cloudAccountInfo.getFileUri();
			mAppID = mSpinnerList.appid;
		} else if (mSpinnerList.type == StorageType.TYPE_FAVORITE) {
			m_strQuery_ID = "_id";
			m_strQuery_DATA = "_data";
			m_strQuery_DISPLAY_NAME = "_display_name";
			m_strQuery_MIME_TYPE = "mime_type";
			m_strQuery_SIZE = "_size";
			m_strQuery_MODIFY_DATE = "date_modified";
			m_uriQuery_URI = FavoriteDBUtil.MyFavorite.CONTENT_URI;
			mAppID = mSpinnerList.appid;
			QUERY_TOKEN_FAVORITE = 40;
			m_Custom_Storage_Name = FavoriteDBUtil.MyFavorite.FAVORITE_NAME;
			m_Custom_Storage_Type = FavoriteDBUtil.MyFavorite.FAVORITE_TYPE;
			m_Custom_Storage_ID = "file_id";
			m_Custom_Storage_Format = "format";
			m_Custom_Storage_Title = "title";
			m_Custom_Storage_IsExists = "is_exists";

			// Favorite and recent queries use this wider projection. Local queries instead build a
			// four-column projection in startQuery.
			mQueryColumns = new String[] { m_strQuery_ID, m_strQuery_DISPLAY_NAME,
					m_strQuery_MIME_TYPE,m_strQuery_DATA,m_strQuery_SIZE,m_strQuery_MODIFY_DATE,
					m_Custom_Storage_Name, m_Custom_Storage_Type,
					m_Custom_Storage_ID, m_Custom_Storage_Format,
					m_Custom_Storage_IsExists };
		} else if (mSpinnerList.type == StorageType.TYPE_RECENT) {
			m_strQuery_ID = "_id";
			m_strQuery_DATA = "_data";
			m_strQuery_DISPLAY_NAME = "_display_name";
			m_strQuery_MIME_TYPE = "mime_type";
			m_strQuery_SIZE = "_size";
			m_strQuery_MODIFY_DATE = "date_modified";
			m_uriQuery_URI = RecentDBUtil.Recent.CONTENT_URI;
			mAppID = mSpinnerList.appid;
			QUERY_TOKEN_RECENT = 45;
			m_Custom_Storage_Name = RecentDBUtil.Recent.RECENT_NAME;
			m_Custom_Storage_Type = RecentDBUtil.Recent.RECENT_TYPE;
			m_Custom_Storage_ID = "file_id";
			m_Custom_Storage_Format = "format";
			m_Custom_Storage_Title = "title";
			m_Custom_Storage_IsExists = "is_exists";
			mQueryColumns = new String[] { m_strQuery_ID, m_strQuery_DISPLAY_NAME,
					m_strQuery_MIME_TYPE,m_strQuery_DATA,m_strQuery_SIZE,m_strQuery_MODIFY_DATE,
					m_Custom_Storage_Name, m_Custom_Storage_Type,
					m_Custom_Storage_ID, m_Custom_Storage_Format,
					m_Custom_Storage_IsExists };
		} else {
			m_strQuery_ID = "_id";
			m_strQuery_DATA = "fullPath";
			m_strQuery_DISPLAY_NAME = "DisplayName";
			m_strQuery_MIME_TYPE = "MediaType";
			m_strQuery_SIZE = "Size";
			m_strQuery_MODIFY_DATE = "LastModified";
			m_uriQuery_URI = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI;
			SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
			mAppID = item.appid;
		}
		m_strSortPrefsKey = "FRAGMENT_AUDIO_SORT_PREFS_KEY";
		m_strViewModeKey = "FRAGMENT_AUDIO_VIEWMODE_KEY";
		m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey, 2);
		mViewMode = mSharedPFS.getInt(m_strViewModeKey,
				1);
		// Example: with no saved preference, m_iSortType is 2, so a favorites list sorts by
		// "date_modified DESC". Any unknown value falls back to the same order.
		switch (m_iSortType) {
		case 0:
			strOrder = m_strQuery_DISPLAY_NAME + " ASC";
			break;
		case 1:
			strOrder = m_strQuery_SIZE + " ASC";
			break;
		case 2:
			strOrder = m_strQuery_MODIFY_DATE + " DESC";
			break;
		case 3:
			strOrder = m_strQuery_MIME_TYPE + " ASC";
			break;
		default:
			strOrder = m_strQuery_MODIFY_DATE + " DESC";
			break;
		}
		initCustContentObserver();
	}

	private void startQuery() {
		// Skips the query when the fields were set up for a different storage type than the
		// spinner now shows, so stale column names are never sent to the wrong URI.
		if (mDataSourceType == SpinnerList.getCurrentSpinnerItemType()) {
			// Any pending item-check task is cancelled before results are replaced.
			if (mCheckItemTask != null) {
				mCheckItemTask.cancel(true);
				mCheckItemTask = null;
			}
			setStorageSource();
			if (mDataSourceType == StorageType.TYPE_LOCAL) {
				doCusShowHideQuery(getActivity());
				// Cancelling under the same token before starting keeps a slower, earlier query
				// from being handled after this one.
				mQueryHandler.cancelOperation(QUERY_TOKEN);
				mQueryHandler.startQuery(QUERY_TOKEN, null, m_uriQuery_URI,
						new String[] { m_strQuery_ID, m_strQuery_DISPLAY_NAME,
								m_strQuery_MIME_TYPE, m_strQuery_DATA },
						strWhere + strStorageSrc + strShowHide, null, strOrder);

			} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
				new LoadCloudDataTask().executeOnExecutor(
						AsyncTask.SERIAL_EXECUTOR, new String[] {});
			} else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
				doFavoriteShowHideQuery(getActivity());
				mQueryHandler.cancelOperation(QUERY_TOKEN_FAVORITE);
				// The selection is strWhere followed by the favorites clause built for type 3,
				// then the show/hide clause.
				String strfavorite = FavoriteClient.favoriteWhere(
						3, strWhere);
				mQueryHandler.startQuery(QUERY_TOKEN_FAVORITE, null,
						m_uriQuery_URI, mQueryColumns, strWhere + strfavorite
								+ strShowHide, null, strOrder);
			} else if (mDataSourceType == StorageType.TYPE_RECENT) {
				// The recent view always orders by open time. This assignment stays in strOrder
				// for later queries, including search queries, until initCustValues runs again.
				strOrder = "open_time DESC";
				doRecentShowHideQuery(getActivity());
				mQueryHandler.cancelOperation(QUERY_TOKEN_RECENT);
				String strRecent = RecentClient.RecentWhere(
						3, strWhere);
				mQueryHandler.startQuery(QUERY_TOKEN_RECENT, null,
						m_uriQuery_URI, mQueryColumns, strWhere + strRecent
								+ strShowHide, null, strOrder);
			}
		}
	}

	// Same dispatch as startQuery(), except that isSearch is passed to the query handler or cloud
	// task, and the recent branch keeps the current strOrder.
	private void startQuery(boolean isSearch) {
		if (mDataSourceType == SpinnerList.getCurrentSpinnerItemType()) {
			if (mCheckItemTask != null) {
				mCheckItemTask.cancel(true);
				mCheckItemTask = null;
			}
			setStorageSource();
			if (mDataSourceType == StorageType.TYPE_LOCAL) {
				doCusShowHideQuery(getActivity());
				mQueryHandler.cancelOperation(QUERY_TOKEN);
				mQueryHandler.setSearch(isSearch);
				mQueryHandler.startQuery(QUERY_TOKEN, null, m_uriQuery_URI,
						new String[] { m_strQuery_ID, m_strQuery_DISPLAY_NAME,
								m_strQuery_MIME_TYPE, m_strQuery_DATA },
						strWhere + strStorageSrc + strShowHide, null, strOrder);
			} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
				LoadCloudDataTask loadCloudDataTask = new LoadCloudDataTask();
				loadCloudDataTask.setSearch(isSearch);
				loadCloudDataTask.executeOnExecutor(
						AsyncTask.SERIAL_EXECUTOR, new String[] {});
			} else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
				doFavoriteShowHideQuery(getActivity());
				mQueryHandler.cancelOperation(QUERY_TOKEN_FAVORITE);
				mQueryHandler.setSearch(isSearch);
				String strfavorite = FavoriteClient.favoriteWhere(
						3, strWhere);
				mQueryHandler.startQuery(QUERY_TOKEN_FAVORITE, null,
						m_uriQuery_URI, mQueryColumns, strWhere + strfavorite
								+ strShowHide, null, strOrder);
			} else if (mDataSourceType == StorageType.TYPE_RECENT) {
				doRecentShowHideQuery(getActivity());
				mQueryHandler.cancelOperation(QUERY_TOKEN_RECENT);
				mQueryHandler.setSearch(isSearch);
				String strRecent = RecentClient.RecentWhere(
						3, strWhere);
				mQueryHandler.startQuery(QUERY_TOKEN_RECENT, null,
						m_uriQuery_URI, mQueryColumns, strWhere + strRecent
								+ strShowHide, null, strOrder);
			}
		}
	}

	// Posts checkItemRunnable after 200 ms, but only while some items are selected. With an empty
	// selection nothing is scheduled.
	private void postHandlerCheckItemTask() {
		if (!isSelectedListEmpty()) {
			mUpdateContentHandler.postDelayed(checkItemRunnable, 200);
		}
	}

}
