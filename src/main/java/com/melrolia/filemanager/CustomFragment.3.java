package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.ScoringMech.ScoringMech;
import com.melrolia.cloudclient.CloudClient;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.nfc.SingleApkActivity;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class CustomFragment extends Fragment{
	
	private Activity mActivity;
	// CustomAdapter
	private CustomAdapter mAdapter;
	private ProgressBar myPrgBar;
	private int m_iFragmentType;
	private Uri m_uriQuery_URI;
	private String m_strQuery_DATA;
	private String m_strQuery_ALBUM_ID;
	private String m_strQuery_ID;
	private String m_strQuery_DISPLAY_NAME;
	private String m_strQuery_MIME_TYPE;
	private String m_strQuery_MODIFY_DATE;
	private String m_strQuery_PATH;
	private String m_strQuery_SIZE; 
	
	public static int QUERY_TOKEN = 34;
	private Cursor mCursor;
	private File mContextFile = new File("");
	private FileOperator mFileOperator;


	private String strOrder = "";

	private String strStorageSrc= "";
	private static String strWhere = "";
	private static int mOptionMenuState = 0;
	private ViewHolder mCurHolder = null;
	private StorageType mDataSourceType = StorageType.TYPE_LOCAL;

	// Default copy state
	private CopyState mCopyState = CopyState.NORMAL;
	private QueryHandler mQueryHandler;
	
	private short fiheventid;
	private String EventID = null;
	
	
	private Toast mNoPermissionToast = null;
	private String strShowHide= "";

	/**
	 * The ViewHolder for ListItem
	 */
	public static class ViewHolder {
		public ImageView image;
		public TextView title;
		public CheckBox check;
		public CheckBox checkBox;
		public LinearLayout linear;
		public ImageView menuKey;
		public String mimeType;
		public int position;
		public String mAppID;
		public Uri uri;
		public String strName;
		public String strPath;
		public String strDate;
		public int size;
		public long fileID;
		public long songID;
		public StorageType type;
	}
	
	/**
     * Lists the cloud items of this fragment's file type from the database
     * and hands them to the adapter on the UI thread.
     */
    private void listCloudDataFromDB() {
        // Cloud listing runs only for non-local sources and while attached to an activity;
        // getActivity() is null after detach.
        if (mDataSourceType != StorageType.TYPE_LOCAL && getActivity() != null) {
        	final int filter_type;
            switch (m_iFragmentType) {
            case 1:
                filter_type = 1;
                break;
            case 2:
                filter_type = 2;
                break;
            case 3:
                filter_type = 3;
                break;
            case 4:
                filter_type = 4;
                break;
            default:
                // Only fragment types 1 to 4 map to a cloud filter; any other type throws.
                throw new InvalidParameterException();
            }
            final String[] projection = new String[] {
                    m_strQuery_ID,
                    m_strQuery_DATA,
                    m_strQuery_DISPLAY_NAME,
                    m_strQuery_MIME_TYPE, 
                    m_strQuery_SIZE, 
                    m_strQuery_MODIFY_DATE
            };
            final Cursor cursor = CloudClient.ListMimeTypeFilterfromDBCursor(getActivity(), m_uriQuery_URI, filter_type, strWhere, strOrder
                    , projection, m_strQuery_MIME_TYPE, m_strQuery_DISPLAY_NAME);

            // The cursor is built on the calling thread, but the adapter may only be touched on
            // the UI thread, so the swap is posted there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // the state may have changed before this runs, so check again
                    if (mDataSourceType != StorageType.TYPE_LOCAL && getActivity() != null) {
                        // changeCursor replaces the adapter's current cursor with this one.
                        mAdapter.changeCursor(cursor);
                        
                        if (myPrgBar != null) {
                        	myPrgBar.setVisibility(View.INVISIBLE);
                        }
                       
                    }
                }
            });
        }
    }

    /**
     * doStartQuery
     */
    private void startQuery() {
        // Only query when the current spinner item matches this data source.
        if (mDataSourceType != SpinnerList.getCurrentSpinnerItemType()) return ;

        // A pending check-item task is cancelled first so it does not run against the cursor the
        // new query will replace.
        if (mCheckItemTask != null) {
            mCheckItemTask.cancel(true);
            mCheckItemTask = null;
        }
        
        // strStorageSrc and strShowHide are refreshed here because they are appended to the
        // selection below.
        setStorageSource();//update strStorageSrc
        doCusShowHideQuery(getActivity());//Show and Hide Function

        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            // Cancelling the previous query under the same token keeps an older, slower result
            // from arriving after this one.
            mQueryHandler.cancelOperation(QUERY_TOKEN);
			// Type 4 selects a path column and not MIME type or data, and its selection leaves out
			// the show/hide clause.
			if (m_iFragmentType == 4) {
				mQueryHandler
						.startQuery(
								QUERY_TOKEN,
								null,
								m_uriQuery_URI,
								new String[] { m_strQuery_ID,
										m_strQuery_DISPLAY_NAME,
										m_strQuery_PATH }, strWhere
										+ strStorageSrc, null, strOrder);
			} else if (m_iFragmentType == 3) {
				mQueryHandler.startQuery(QUERY_TOKEN, null, 
					m_uriQuery_URI,
					new String[] {
							m_strQuery_ID, m_strQuery_ALBUM_ID,
							m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE, m_strQuery_DATA}, 
					strWhere + strStorageSrc + strShowHide, null, strOrder);
			} else {
				mQueryHandler.startQuery(
						QUERY_TOKEN, null, m_uriQuery_URI,
						new String[] {
								m_strQuery_ID,
								m_strQuery_DISPLAY_NAME,
								m_strQuery_MIME_TYPE, m_strQuery_DATA }, 
						strWhere + strStorageSrc + strShowHide,
						null, strOrder);
			}
        } else {
        	// The serial executor keeps cloud loads in request order, so a later load cannot
        	// finish before an earlier one.
        	new LoadCloudDataTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * To get count of the file list item
     * @return the number of rows in the cursor, 0 if none.
     */
    public int getCusCount() {
        // A closed cursor counts as 0 rows, since calling getCount on it would throw.
        return mCursor != null && !mCursor.isClosed() ? mCursor.getCount() : 0;
    }

	private CheckItemTask mCheckItemTask;
	
	private Runnable checkItemRunnable = new Runnable() {
		public void run() {
			doCheckItemTask();
		}
	};

	private void postHandlerCheckItemTask() {
		// Nothing is selected, so there is no check to schedule.
		if (isSelectedListEmpty())
			return;
		// The check runs 200 ms later on mUpdateContentHandler, not at once.
		mUpdateContentHandler.postDelayed(checkItemRunnable, 200);
	}

	private void doCheckItemTask() {
		mCheckItemTask = new CheckItemTask();
		// The task is kept in mCheckItemTask so startQuery can cancel it.
		mCheckItemTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		SpinnerListItem fromSpinnerItem = null;
		SpinnerListItem toSpinnerItem = null;
		List<Long> selectedFileList;
		String appid = null;
		switch (requestCode) {
		case 0: // contact ringtone chosen
				if (data != null) {
					try {
						// A NullPointerException from setting the contact ringtone is swallowed,
						// and the scoring call after it is then skipped.
						FileOperator.setContactRingtone(getActivity(), data,
							true);
						ScoringMech.finishTask(0, 1);	
					} catch (NullPointerException npe) {

					}

				}
				break;
		case 1: // paste folder chosen
			if (resultCode == Activity.RESULT_OK) {
				// An empty app id means the paste stays within the current spinner source.
				appid = data.getStringExtra("FETCH_FOLDER_APPID_KEY");
				fromSpinnerItem = SpinnerList.getCurrentSpinnerItem();
				toSpinnerItem = fromSpinnerItem;
				selectedFileList = getSelectedList();
				
				if (mCopyState == CopyState.COPY || mCopyState == CopyState.MOVE)
					((FileManager) getActivity()).openPasteDirectory(
							fromSpinnerItem, data, mCopyState, appid);

				if (!TextUtils.isEmpty(appid)) {
					List<SpinnerListItem> spinnerListItems = SpinnerList
							.getSpinnerListItems();
					for (int i = 0; i < spinnerListItems.size(); i++) {
						// An entry with a null appid stops the scan with an error toast; items
						// after it are never compared, and no paste happens.
						if (spinnerListItems.get(i).appid == null) {
							ToastUtil.showToast(getActivity(),
									R.string.fih_file_browser_error_illegal_operation);
							return;
						} else if (spinnerListItems.get(i).appid.equals(appid)) {
							toSpinnerItem = spinnerListItems.get(i);
							break;
						}
					}

				} else {
					toSpinnerItem = SpinnerList.getCurrentSpinnerItem();
					// This path pastes and leaves the switch, so the doNewPaste call below runs
					// only for a non-empty app id.
					doNewPaste(data, fromSpinnerItem, toSpinnerItem,
							selectedFileList);
					break;
				}
				
				doNewPaste(data, fromSpinnerItem, toSpinnerItem,
						selectedFileList);

			} else {
				// A cancelled folder picker resets the pending copy or move.
				doCancel();
			}
			break;
		case 8711: // search
			// The extras are passed on with the keywords so the search can read other values from
			// them.
			if (resultCode == Activity.RESULT_OK
					&& Intent.ACTION_SEARCH.equals(data.getAction())) {

				String key = data.getStringExtra("keywords");
				DoSearch(key, data.getExtras());
			}
			break;

            case 8712: {
                if (resultCode == Activity.RESULT_OK) {
                Uri sdUri_copy = data.getData();
                // Accept the tree URI only when its path ends in ':' (the root of a volume) and
                // does not name "primary"; any other pick reopens the SD card URI dialog instead
                // of being stored.
                if (!":".equals(sdUri_copy.getPath().
                            substring(sdUri_copy.getPath().length() - 1)) || sdUri_copy.getPath().contains("primary")) {
                    DeleteDialog dialog = new DeleteDialog();
                    dialog.getSdCardUriDialog(mActivity, this);
                } else {
                    Utils.setSdCardUriPreferences(mActivity, sdUri_copy.toString());
                }
                }
            } break;
            case 8713: {
                if (resultCode == Activity.RESULT_OK) {
                    Uri sdUri_delete = data.getData();
                    // Same root-of-volume check as the copy case; only a stored URI lets the
                    // delete of the current selection go ahead, otherwise the dialog is shown
                    // again with request code 8713 so the answer returns here.
                    if (!":".equals(sdUri_delete.getPath().
                            substring(sdUri_delete.getPath().length() - 1)) || sdUri_delete.getPath().contains("primary")) {
                        DeleteDialog dialog = new DeleteDialog();
                        dialog.getSdCardUriDialog(mActivity, this, 8713);
                    } else {
                        Utils.setSdCardUriPreferences(mActivity, sdUri_delete.toString());
                        // The selection is copied into a new list before doDelete, so doDelete
                        // works on its own list rather than the one getSelectedList returned.
                        ArrayList<Long> iDsInArrayList = new ArrayList<Long>(getSelectedList());
                        doDelete(iDsInArrayList);
                    }
                }
            } break;
            // Both this code and 8725 report task completion whatever the result code is.
            case 8724: {
                ScoringMech.finishTask(0, 1);
                doCancel();
            } break;

            case 8725: {
                ScoringMech.finishTask(0, 1);
            } break;

            default:
            break;
		}
	}

	// Returns the first row's value of the m_strQuery_DATA column for the URI, or "" when the
	// query returns null or no rows.
	protected String getAbsolutePathFromUri(Uri uri) {

		String result = "";
		String[] proj = { m_strQuery_DATA };

		ContentResolver cr = getActivity().getContentResolver();
		Cursor cursor = cr.query(uri, proj, null, null, null);

		if (cursor != null) {

			// Throws if the provider's result lacks the m_strQuery_DATA column.
			int icolumn_index = cursor.getColumnIndexOrThrow(m_strQuery_DATA);

			if (cursor.moveToFirst()) {

				result = cursor.getString(icolumn_index);
			}
			cursor.close();
		}

		return result;

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// When mOptionMenuState is 1 the context menu gets no items from here.
		if (1 != mOptionMenuState) {
			MenuHelper.setupContextMenuForFragment(menu, mDataSourceType, m_iFragmentType);

			// Remove the alarm sound entry when setting alarms isn't supported
			if (!((FileManagerApp) mActivity.getApplication()).IsUseSetAlarm()) {
				// Item 101 is the alarm sound entry inside the submenu of item 6.
				MenuItem menuItem = menu.findItem(6);
				if (menuItem != null) {
					menuItem.getSubMenu().removeItem(101);
				}
			}
		}
	}

    // Returns true only if PackageManager finds an installed package of this name.
    public boolean isPackageExists(String strPkgName) {
        final PackageManager pm = getActivity().getPackageManager();
        boolean bExistPackage = false;

        try {
            pm.getPackageInfo(strPkgName, PackageManager.GET_META_DATA);
            bExistPackage = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return bExistPackage;
    }

	// Reads the package info of an APK file that is not installed; null if the archive cannot be
	// parsed.
	private ApplicationInfo getApplicationInfo(Context context, String apkPath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath,
				PackageManager.GET_ACTIVITIES);

		return (packageInfo != null) ? packageInfo.applicationInfo : null;
	}

	// Each fragment type handles only the menu group equal to its type, other types using group 1;
	// returning false lets another fragment handle the item.
	private boolean onMyLocalContextItemSelected(MenuItem item) {
		switch (m_iFragmentType) {
        case 1:
            if (item.getGroupId() != 1) {
                return false;
            }
            break;
        case 2:
            if (item.getGroupId() != 2) {
                return false;
            }
            break;
        case 3:
            if (item.getGroupId() != 3) {
                return false;
            }
            break;
        case 4:
            if (item.getGroupId() != 4) {
                return false;
            }
            break;
        default:
            if (item.getGroupId() != 1) {
                return false;
            }
        }

		ViewHolder holder = null;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (info != null) {
			// The row's ViewHolder is kept as its tag; it becomes the target for every action
			// below.
			holder = (ViewHolder) info.targetView.getTag();
			mCurHolder = holder;

            // Type 4 rows carry a file path; other rows carry a content URI, so the path is looked
            // up through the provider.
            if (m_iFragmentType == 4) {
                mContextFile = new File(holder.strPath);
            } else {
                mContextFile = new File(getAbsolutePathFromUri(holder.uri));
            }
		}
		switch (item.getItemId()) {
		case 0: // copy
			//Statistics 1027
			EventID = "file_copy_button";
			fiheventid = 1027;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			// The selected list is loaded with the clicked file before the destination picker
			// opens; the paste runs in onActivityResult request code 1.
			add2SelectedList(mCurHolder.fileID);
			mCopyState = CopyState.COPY;
			selectPath(1, 1); 
			break;
		case 1: // move
			//Statistics 1028
			EventID = "file_move_button";
			fiheventid = 1028;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			add2SelectedList(mCurHolder.fileID);
			mCopyState = CopyState.MOVE;
			selectPath(1, 2); 
			break;
		case 9: // upload
			//Statistics 1032
			EventID = "file_upload_button";
			fiheventid = 1032;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			// Without a network the upload stops here, leaving the selection and copy state
			// untouched.
			if ( !Utils.isNetworkConnected(getActivity())){
				ToastUtil.showToast(getActivity(), R.string.no_network_connection);
				return true;
			}
			add2SelectedList(mCurHolder.fileID);
			mCopyState = CopyState.UPLOAD;
			((FileManager) getActivity()).selectDataSourceUpload(mUpdateContentHandler);
			break;
		case 3: // delete
			//Statistics 1029
			EventID = "file_delete_button";
			fiheventid = 1029;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			List<Long> IDsInSource = new ArrayList<Long>();
			IDsInSource.add(mCurHolder.fileID);

			if (StorageType.TYPE_LOCAL == mDataSourceType) {
                // Deleting on a removable card is refused outright with a toast; otherwise, where
                // an SD card URI is needed but not stored, the user is asked to pick one first.
                if (FileOperator.getIsFihPhoneAndCarryKitKat() && SpinnerList.getCurrentSpinnerItem().isRemovable) {
                    if (mNoPermissionToast == null) {
                        mNoPermissionToast = Toast.makeText(getActivity(),
                                R.string.fih_file_browser_error_operation_sdcard,
                                Toast.LENGTH_LONG);
                    }
                    mNoPermissionToast.show();
                } else if (FileOperator
                        .getIsNeedSdCardUri(SpinnerList.getCurrentSpinnerItem())) {
                    Utils.getSdCardUriPreferences(mActivity);
                    // getSdCardUriPreferences loads the stored value into Utils.SDCARD_URI, which
                    // is checked right after.
                    if (TextUtils.isEmpty(Utils.SDCARD_URI)) {
                        DeleteDialog dialog = new DeleteDialog();
                        dialog.getSdCardUriDialog(mActivity, this,
                                8713);
                    } else {
                        doDelete(IDsInSource);
                    }
                } else {
                    doDelete(IDsInSource);
                }

            }
			
			break;
		case 8: // share
			//Statistics 1031
			EventID = "file_share_button";
			fiheventid = 1031;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			
			mFileOperator.sendFile(mContextFile, holder.mimeType, this);
			break;
		case 4: // details
			//Statistics 1034
			EventID = "file_details_button";
			fiheventid = 1034;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);

			mFileOperator.getDetails(mContextFile, holder.mimeType);
			ScoringMech.finishTask(0, 1);
			break;
		case 18: // add to playlist
			//Statistics 1042
			EventID = "file_playlist_button";
			fiheventid = 1042;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			Intent playlist = new Intent();
			playlist.setClass(getActivity(), PlayListChooserActivity.class);
			playlist.putExtra("PLAYLIST_SOURCE_PATH",
					mContextFile.getAbsolutePath());
			startActivity(playlist);
			break;

		case 7: // set as image
			//Statistics 1046
			EventID = "file_set_as_button";
			fiheventid = 1046;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);

             final Intent setImageIntent = new Intent(
                            Intent.ACTION_ATTACH_DATA);
             // The result comes back as 8725 only so the scoring task gets reported.
             setImageIntent.setDataAndType(holder.uri, "image/*");
             setImageIntent.putExtra("mimeType", "image/*");
             startActivityForResult(
                        Intent.createChooser(
                        setImageIntent,
                        getText(R.string.fih_file_browser_set_image_txt)),
                        8725);

			break;

		case 100: // set as phone ringtone
			//Statistics 1046
			EventID = "file_set_as_button";
			fiheventid = 1046;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			//Statistics 1043
			EventID = "file_phone_ringtone_button";
			fiheventid = 1043;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);

			// A NullPointerException while setting the ringtone is shown as "file cannot be used".
			try {
				FileOperator.setRingtone(mActivity,
						mContextFile.getAbsolutePath(),
						100);
			} catch (NullPointerException npe) {

				Toast.makeText(
						getActivity().getApplicationContext(),
						R.string.fih_file_browser_file_cannot_be_used_txt,
						Toast.LENGTH_SHORT).show();
			}

			break;

		case 101: // set as alarm sound
			//Statistics 1046
			EventID = "file_set_as_button";
			fiheventid = 1046;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			//Statistics 1044
			EventID = "file_alarm_ringtone_button";
			fiheventid = 1044;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			try {
				Intent alarm_intent = new Intent();
				alarm_intent.setClass(
						getActivity().getApplicationContext(),
						AlarmClockListActivity.class);
				// The alarm list receives the plain file path as its data URI.
				alarm_intent.setData(Uri.parse(mContextFile.getAbsolutePath()));
				startActivityForResult(
						alarm_intent,
						8725);
			} catch (NullPointerException npe) {

				Toast.makeText(
						getActivity().getApplicationContext(),
						R.string.fih_file_browser_file_cannot_be_used_txt,
						Toast.LENGTH_SHORT).show();
			}
			break;

		case 102: // set as contact ringtone
			//Statistics 1046
			EventID = "file_set_as_button";
			fiheventid = 1046;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			//Statistics 1045
			EventID = "file_contacts_ringtone_button";
			fiheventid = 1045;
			Statistics.eventStatistics(getActivity(), EventID,
					Statistics.fihPageType[m_iFragmentType], fiheventid);
			final Intent ringIntent = new Intent(Intent.ACTION_ATTACH_DATA);
			ringIntent.putExtra("item", mContextFile.getAbsolutePath());
			ringIntent.setType("audio/*");
			try {
				// Request code 0 routes the chosen contact to setContactRingtone in
				// onActivityResult.
				startActivityForResult(ringIntent,
						0);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(
						getActivity().getApplicationContext(),
						R.string.share_not_available_txt,
						Toast.LENGTH_SHORT).show();
			}

			break;
			
			case 103:
							
						//	install package
						Bundle bundle = new Bundle();
	
						// getApplicationInfo may return null, and that null is what goes into the
						// bundle.
						bundle.putParcelable("ApplicationInfo",
							getApplicationInfo(getActivity(), holder.strPath));
	
						Intent intent = new Intent();
						intent.setClass(getActivity(), SingleApkActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);					
	
				break;	
			default:
				break;
		}
		// Every item in this fragment's group counts as handled, including unknown IDs.
		return true;
	}

}
