/*
 * Shows photos from local, cloud, favorite or recent storage and acts on them: it builds the popup
 * menu, starts copy, download, delete, move, upload and compress, and toggles hidden files. The
 * popup menu is chosen from two pieces of shared state, mOptionMenuState (0 normal, 1 selection, 2
 * empty) and mDataSourceType. Cloud transfers show FileManagerMain's wait dialog on the calling
 * thread, then run CloudServiceProxy on a worker thread. When the worker finishes, it posts a
 * message code to mUpdateContentHandler. Copy and download only record mCopyState and then hand
 * over to selectPath. Compress opens a dialog with an optional password that feeds
 * mFileOperator.zip.
 */
package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.log.MyLog;
import com.melrolia.statistics.Statistics;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({"HandlerLeak", "NewApi"})
public class PhotoFragment extends CustomFragment {

    // Page id that cloudAccountMenuOnClick passes to Statistics; this class only reads it, so it
    // holds Java's default of 0 there.
    private short fihpageid;
    // Adapter whose row count comes from the inherited mCursor; switchViewModeForMenu binds it to
    // mCustView again.
    private CustomAdapter mAdapter;
    // Set to COPY or DOWNLOAD just before selectPath is called; starts as NORMAL.
    private CopyState mCopyState = CopyState.NORMAL;
    // Created on first need in deleteFile and then reused, so repeated denied deletes show the
    // same Toast again instead of making a new one each time.
    private Toast mNoPermissionToast = null;

    // Unboxes the ids into a long[] because reqDownloadMultiFiles takes a primitive array, then
    // asks for the download from the current spinner item's appid into toPath. Message 4104 is
    // posted whether or not a RemoteException was caught, so the handler runs on both outcomes.
    // Needs getActivity() to still be a FileManagerMain when the worker thread runs. An empty list
    // still sends a zero-length array.
    private void doDownloadAsync(String toPath,final SpinnerListItem fromSpinnerItem, final List<Long> selectedFileList) {
		((FileManagerMain) getActivity()).showLoaderWaitDlg();
		new Thread() {
			public void run() {
				// convert List<Long> to long[]
				long[] transformedList = new long[selectedFileList.size()];
				for (int i = 0; i < selectedFileList.size(); i++) {
					transformedList[i] = selectedFileList.get(i);
				}

				try {
					Log.e("devtrace", "doDownloadAsync appid=" + fromSpinnerItem.appid);
					(new CloudServiceProxy(getActivity()
							.getApplicationContext())).reqDownloadMultiFiles(fromSpinnerItem.appid, transformedList, toPath, true);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// Posted after the try block, so it also follows a caught RemoteException.
				mUpdateContentHandler.sendEmptyMessage(4104);
			}

		}.start();
	}

	// Turns the ids into file paths with DeleteDialog.getFilePathArrayFromID for m_iFragmentType,
	// then uploads them into the cloud folder whose id is toPath parsed as a long, e.g. "12345"
	// becomes 12345L. A non-numeric toPath throws NumberFormatException before the request; it is
	// caught, so nothing is uploaded, but 4105 is still posted.
	private void doUploadAsync(String appid, String toPath, final List<Long> selectedFileList) {
		((FileManagerMain) getActivity()).showLoaderWaitDlg();
		new Thread() {
			@Override
			public void run() {
				try {
					// Get FilePathArray from selectedFileList
				    ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(
				            getActivity(),
				            selectedFileList,m_iFragmentType);
				    
					// reqUploadMultiFiles takes a String[], so the list is copied into an array.
					String[] fileLists = new String[fileListArray.size()];
					for (int i = 0; i < fileListArray.size(); i++) {
						fileLists[i] = fileListArray.get(i);
					}
					(new CloudServiceProxy(getActivity()
							.getApplicationContext())).reqUploadMultiFiles(appid, fileLists, Long.parseLong(toPath), true);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				mUpdateContentHandler.sendEmptyMessage(4105);
			}
		}.start();
	}

	// Moves the cloud files, under the current spinner item's appid, into the folder whose id is
	// toPath parsed as a long. Only RemoteException is caught; in that case this thread dismisses
	// the wait dialog itself after posting 8718. On success, dismissing is left to whoever handles
	// the message.
	private void doMoveAsync2(String toPath, final SpinnerListItem fromSpinnerItem, final List<Long> selectedFileList) {
		((FileManagerMain) getActivity()).showLoaderWaitDlg();
		new Thread() {
			@Override
			public void run() {
				boolean isNeedDismiss = false;
				long[] fileListsId = new long[selectedFileList.size()];
				for (int i = 0; i < selectedFileList.size(); i++) {
					fileListsId[i] = selectedFileList.get(i);
				}

				try {
					(new CloudServiceProxy(getActivity().getApplicationContext()))
							.reqMoveFile(fromSpinnerItem.appid, fileListsId, Long.parseLong(toPath));
				} catch (RemoteException e) {
					isNeedDismiss = true;
				}
				mUpdateContentHandler.sendEmptyMessage(8718);
				if (isNeedDismiss) {
					((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
				}

			}
		}.start();
	}

	// Starts QueryViewHolderListRunnable only when no thread is stored in
	// QueryViewHolderListThread, so calling again while the field is set opens the wait dialog but
	// starts no second query. This method never clears the field.
	private void selectAll() {
		showWaitDialog();
		if (QueryViewHolderListThread == null) {
			QueryViewHolderListThread = new Thread(QueryViewHolderListRunnable);
			QueryViewHolderListThread.start();
		}
	}

    /**
     ** Query ViewHolder list from db.
     **/
    protected void SelectAllViewHolderList(List<Long> mCheckedItems)
    {
        if(mCheckedItems != null && mCheckedItems.size()>0){
        	mCheckItemViewHolderList.clear();
	        for(int i = 0;i < mCheckedItems.size();i++)
	        {
	            CustomFragment.ViewHolder holder = new CustomFragment.ViewHolder();
	            holder.type = mDataSourceType;
	            holder.mAppID = SpinnerList.getCurrentSpinnerItem().appid;
	            holder.fileID = mCheckedItems.get(i);
	            
	            Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(mCheckedItems.get(i)));
	            
	            // getHolderFromUri returns the holder that is stored, replacing the local one.
	            holder = getHolderFromUri(holder, currentUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
	            
	            mCheckItemViewHolderList.add(holder);
	        }
        }
    }
  
    @Override
	public void doSelectAll(){
        super.doSelectAll();
    }
	
	// Builds the menu in two passes. The first pass inflates a resource chosen by
	// mOptionMenuState, and only while external storage is mounted. The second pass lets
	// MenuHelper adjust items for mDataSourceType. In state 1, no checked items gives
	// select_mode_nothing and any checked item gives selection_option_menu. If mCheckedItems is
	// null, nothing is inflated, but MenuHelper still runs.
	public void initPopupMenu(android.widget.PopupMenu popup)
	{
		popup.getMenu().clear();
		Menu menu = popup.getMenu();

		// When storage is not mounted, the menu stays empty from the clear above, and the
		// MenuHelper pass below still runs on it.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			if (mOptionMenuState == 0)
				popup.getMenuInflater().inflate(R.menu.fragment_option_menu, menu);
			else if (1 == mOptionMenuState) {				
				if (mCheckedItems != null) {
					if (0 == mCheckedItems.size()) {
						popup.getMenuInflater().inflate(R.menu.select_mode_nothing, menu);
					} else if (0 == mCheckedItems.size() && true == mIsSelectAll) {
						popup.getMenuInflater().inflate(R.menu.select_mode_nothing, menu);
					} else {
						popup.getMenuInflater().inflate(R.menu.selection_option_menu, menu);
					}
				}

			} else if (2 == mOptionMenuState) {
				popup.getMenu().clear();	
			}
		}
		
		MyLog.d("PhotoFragment", "myPrepareOptionsMenu");
		
		// Second pass: MenuHelper sets the items for each source type, with separate
		// photo-specific helpers in selection mode.
		if (mOptionMenuState == 0) {
			if (mDataSourceType == StorageType.TYPE_LOCAL) {
				MenuHelper.NoSelectMode_Local_Others(getActivity(), menu);
			} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
				MenuHelper.NoSelectMode_Cloud_Others(getActivity(), menu);
			} else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
				MenuHelper.NoSelectMode_MyFavorite_All(getActivity(), menu);
			} else if (mDataSourceType == StorageType.TYPE_RECENT) {
				MenuHelper.NoSelectMode_Recent(getActivity(), menu);
			}
		} else if (mOptionMenuState == 1) {
			// Select mode
			if (mDataSourceType == StorageType.TYPE_LOCAL) {
				MenuHelper.SelectMode_Local_Photo(getActivity(), menu, mIsSelectAll, mCheckedItems,
						mCheckItemViewHolderList);
			} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
				MenuHelper.SelectMode_Cloud_Photo(getActivity(), menu, mIsSelectAll, mCheckedItems,
						mCheckItemViewHolderList);
			} else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
				MenuHelper.SelectMode_MyFavorite_Photo(getActivity(), menu, mIsSelectAll, mCheckedItems,
						mCheckItemViewHolderList);
			} else if (mDataSourceType == StorageType.TYPE_RECENT) {
				MenuHelper.SelectMode_Recent_Photo(getActivity(), menu, mIsSelectAll, mCheckedItems,
						mCheckItemViewHolderList);
			}
		}
	}

    // The adapter, click, long-click and scroll listeners are attached again after the super call,
    // so whatever mCustView refers to at that point is fully bound and refreshed.
    @Override
	public void switchViewModeForMenu(ImageView viewmodeimage) {
		super.switchViewModeForMenu(viewmodeimage);
		mCustView.setAdapter(mAdapter);
		mCustView.setOnItemClickListener(mOnItemClickListener);
		mCustView.setOnItemLongClickListener(onItemLongClickListener);
		mCustView.setOnScrollListener(onScrollListener);
		mAdapter.notifyDataSetChanged();
		}
	
    // A statistics event is logged only in selection mode. Favorite and recent lists first call
    // their spinner-setting helper. The COPY state is then recorded, and the target folder is
    // picked through selectPath(1, 1).
    public void copyFile(){
		if (mOptionMenuState == 1) {
			EventID = "multi_files_copy_button";
			fiheventid = 1035;
			Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
		}
		if (mDataSourceType == StorageType.TYPE_FAVORITE) {
			setCusSpinnerCurFileItem();
		} else if (mDataSourceType == StorageType.TYPE_RECENT) {
			setCusSpinnerCurRecentFileItem();
		}

		mCopyState = CopyState.COPY;
		selectPath(1, 1); 
    }
    
    // Recent lists take their ids from getRecentIDList after setting the spinner item; other
    // sources use getSelectedList. Local storage deletes at once when FileOperator grants
    // permission for the root. On a FIH KitKat phone with removable storage it shows a Toast
    // instead. Otherwise it opens the SD card access dialog with code 8713. Cloud sources go to
    // showCloudDeleteDlg.
    public void deleteFile(){
    	if (mOptionMenuState == 1) {
			EventID = "multi_files_delete_button";
			fiheventid = 1037;
			Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
		}
		ArrayList<Long> IDList = new ArrayList<Long>();
		if (mDataSourceType == StorageType.TYPE_RECENT) {
			setCusSpinnerCurRecentFileItem();
			IDList.addAll(getRecentIDList());
		} else {
			IDList.addAll(getSelectedList());
		}
		
		if (StorageType.TYPE_LOCAL == SpinnerList.getCurrentSpinnerItemType()) {
			// With no activity, nothing is deleted, but onItemSelectedChange below still runs.
			if (getActivity() != null) {
				if (FileOperator.getSdCardPermission(getActivity(),SpinnerList.getCurrentSpinnerItem().root)) {
					doDelete(IDList);
				} else if (FileOperator.getIsFihPhoneAndCarryKitKat() && SpinnerList.getCurrentSpinnerItem().isRemovable) {
					if (null == mNoPermissionToast) {
                        mNoPermissionToast = Toast.makeText(getActivity(), R.string.fih_file_browser_error_operation_sdcard, Toast.LENGTH_LONG);
                        }
                    mNoPermissionToast.show();
				} else {
					DeleteDialog deleteDialog = new DeleteDialog();
					deleteDialog.getSdCardUriDialog(mActivity, this, 8713);
				}
			}
		} else {
			showCloudDeleteDlg(IDList);
		}
		onItemSelectedChange();
    }
    
    // Logs the event, then opens the cloud account list through an implicit action intent.
    public void cloudAccountMenuOnClick(){
        EventID = "cloud_storage_account_button";
        fiheventid = 1011;
        Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
        Intent accountlist = new Intent("com.melrolia.cloudagent2.ACCOUNT_LIST");
        startActivity(accountlist);
    }
        
    // The state is reset to 0 and the filter cleared before changeMenuState and
    // invalidateOptionsMenu, so the menu rebuilt afterwards is the normal one over the unfiltered
    // query.
    public void searchBack(){
    	mOptionMenuState = 0;
    	strWhere = "";
    	resetLoader();
    	changeMenuState();
    	getActivity().invalidateOptionsMenu();
    	mAdapter.notifyDataSetChanged();
    }
    
    // Same flow as copyFile, but records DOWNLOAD and calls selectPath(1, 4).
    public void downloadFile(){
		if (mOptionMenuState == 1) {
			EventID = "multi_files_download_button";
			fiheventid = 1041;
			Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
		}
		if (mDataSourceType == StorageType.TYPE_FAVORITE) {
			setCusSpinnerCurFileItem();
		} else if (mDataSourceType == StorageType.TYPE_RECENT) {
			setCusSpinnerCurRecentFileItem();
		}
		mCopyState = CopyState.DOWNLOAD;
		selectPath(1, 4);
	}

    // Opens a compress dialog where a password is optional. On API 21 and above it uses a
    // ContextThemeWrapper with InLifeTheme; older versions use the action bar's themed context.
    public void doZip(ArrayList<String> files) {
		View view;
		Context ctx;
		final ArrayList<String> zipfiles = files;
		if (CDAUtils.getAndroidSDKVerdion() >= 21) {
			ctx = new ContextThemeWrapper(getActivity(), R.style.InLifeTheme);
		} else {
			ctx = getActivity().getActionBar().getThemedContext();
			ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
		}

		view = android.view.View.inflate(ctx, R.layout.zip_dialog, null);

		final CheckBox check_btn = (CheckBox) view.findViewById(R.id.compass_btn);
		final EditText pw = (EditText) view.findViewById(R.id.compass_pw);
		final EditText pw_again = (EditText) view.findViewById(R.id.compass_pw_again);
		final CheckBox show_pw = (CheckBox) view.findViewById(R.id.compass_show_pw);

		// Both password fields stay hidden until the encrypt checkbox is ticked.
		pw.setVisibility(View.GONE);
		pw_again.setVisibility(View.GONE);

		pw.setTypeface(Typeface.DEFAULT);
		pw.setTransformationMethod(new PasswordTransformationMethod());
		pw_again.setTypeface(Typeface.DEFAULT);
		pw_again.setTransformationMethod(new PasswordTransformationMethod());

		final Dialog zip_pw = new AlertDialog.Builder(ctx).setTitle(R.string.fih_file_browser_compress_title)
				.setView(view)
				.setPositiveButton(R.string.fih_file_browser_compressbtn_txt,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								InputMethodManager inputMethodManager = (InputMethodManager) mActivity
										.getApplicationContext().getSystemService(
												Context.INPUT_METHOD_SERVICE);
								inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(), 0);

								// Both values stay null when the checkbox is unticked, and that
								// null password is what zip receives.
								String password = null, passwordagain = null;

								if (check_btn.isChecked()) {
									password = pw.getText().toString();
									passwordagain = pw_again.getText().toString();
								}

								// When the two entries differ, a Toast is shown and show(dialog)
								// is called instead of dismiss, so the user can correct them.
								if (password != null) {
									if (password == null || !password.equals(passwordagain)) {
										ToastUtil.showToast(mActivity,
												R.string.compress_pw_errorlog);
										show(dialog);
									} else {
										mFileOperator.zip(zipfiles, password, mUpdateContentHandler);
										dismiss(dialog);
									}
								} else {
									mFileOperator.zip(zipfiles, password, mUpdateContentHandler);
									dismiss(dialog);
								}
							}
						}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismiss(dialog);
					}
				}).create();

		// Back is sent to the dismiss helper and reported as handled, so the default cancel does
		// not run.
		zip_pw.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismiss(dialog);
					return true;
				} else {
					return false;
				}
			}
		});
		zip_pw.setCanceledOnTouchOutside(false);
		zip_pw.show();

		// Ticking hides the checkbox and reveals both fields, the show-password box and the
		// keyboard. The positive button stays disabled while the first field is empty.
		check_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				InputMethodManager inputMethodManager = (InputMethodManager) mActivity
						.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (check_btn.isChecked()) {
					MyLog.d("PhotoFragment", "Password dialog is visible.");
					check_btn.setVisibility(View.GONE);
					pw.setVisibility(View.VISIBLE);
					pw.requestFocus();
					show_pw.setVisibility(View.VISIBLE);
					inputMethodManager.showSoftInput(pw, 0);
					if (pw.getText().length() == 0) {
						((AlertDialog) zip_pw).getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
					} else {
						((AlertDialog) zip_pw).getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
					}
					pw_again.setVisibility(View.VISIBLE);
				} else {
					pw.setVisibility(View.GONE);
					pw_again.setVisibility(View.GONE);
					MyLog.d("PhotoFragment", "Password dialog is gone.");
					inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(), 0);
					((AlertDialog) zip_pw).getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
				}
			}
		});

		// Keeps the positive button enabled only when both fields are non-blank. Text made only of
		// spaces loses its first character, e.g. " " becomes "", which fires this watcher again
		// and disables the button. A trailing space is stripped, e.g. "abc " becomes "abc". Each
		// delete edits s inside afterTextChanged, which runs the watcher again on the shorter
		// text.
		pw.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					((AlertDialog) zip_pw).getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
				} else if (s.toString().trim().length() == 0) {
					s.delete(0, 1);
					((AlertDialog) zip_pw).getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
				} else {
					if (pw_again.getText().toString().trim().length() > 0) {
						((AlertDialog) zip_pw).getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
					} else {
						((AlertDialog) zip_pw).getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
					}
					// Trimmed length differs when any edge is whitespace, but only the last
					// character is removed, e.g. " ab" becomes " a".
					if (s.toString().trim().length() != s.length()) {
						int pos = s.length() - 1;
						s.delete(pos, pos + 1);
					}
				}
			}
		});

		// Mirrors the first field's watcher, checking that the first field is non-blank before
		// enabling.
		pw_again.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					((AlertDialog) zip_pw).getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
				} else if (s.toString().trim().length() == 0) {
					s.delete(0, 1);
					((AlertDialog) zip_pw).getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
				} else {
					if (pw.getText().toString().trim().length() > 0) {
						((AlertDialog) zip_pw).getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
					} else {
						((AlertDialog) zip_pw).getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
					}
					if (s.toString().trim().length() != s.length()) {
						int pos = s.length() - 1;
						s.delete(pos, pos + 1);
					}
				}
			}
		});

		// A null transformation shows both fields as plain text; unticking restores masking on
		// both.
		show_pw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (show_pw.isChecked()) {
					pw.setTransformationMethod(null);
					pw_again.setTransformationMethod(null);
				} else {
					pw.setTransformationMethod(new PasswordTransformationMethod());
					pw_again.setTransformationMethod(new PasswordTransformationMethod());
				}
			}
		});
	}
	
	// Just runs startQuery(true).
	public void updateSearchTitle(){
		
		startQuery(true);
	}
  	
	// Flips the stored "pref_show_hide" flag, e.g. false to true, saves it with the synchronous
	// commit, mirrors it into mIsShowHide, then reloads through resetLoader.
	private void doShowHide(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean showHide = sp.getBoolean("pref_show_hide", false);
		sp.edit().putBoolean("pref_show_hide", !showHide).commit();
		mIsShowHide = !showHide;
		resetLoader();
	}
    
	
    // Adapter whose size follows the fragment's mCursor.
    private class CustomAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context mContext;
        private int mCount;

        public CustomAdapter(Context cxt) {
            mContext = cxt;
            mInflater = LayoutInflater.from(cxt);
        }

        /**
         * Writes the enclosing fragment's mOptionMenuState, then refreshes the view.
         */
        public void setOptionMenuState(int op)
        {
            mOptionMenuState = op;
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount() {

            // A null cursor, for example before the first load, counts as 0 rows.
            if (mCursor == null)
                mCount = 0;
            else {
                mCount = mCursor.getCount();
                MyLog.d("PhotoFragment", "ImageAdapter cursor count = " + mCount);
            }
            return mCount;
        }

        @Override
        public Object getItem(int position) {
            return mCursor;
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the row id.
            return position;
        }

    }
}
