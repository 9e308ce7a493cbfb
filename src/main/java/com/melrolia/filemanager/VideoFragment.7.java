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

@SuppressLint({ "HandlerLeak", "NewApi" })
public class VideoFragment extends CustomFragment {
	private short fihpageid;
	
	private CustomAdapter mAdapter;

	private CopyState mCopyState = CopyState.NORMAL;
	
    private Toast mNoPermissionToast = null;
	
	private void doDownloadAsync(final String toPath,final SpinnerListItem fromSpinnerItem,final List<Long> selectedFileList) {
		((FileManagerMain)getActivity()).showLoaderWaitDlg();
		
		new Thread(){
			public void run()
			{
				long[] transformedList=new long[selectedFileList.size()];
				for(int index=0;index<selectedFileList.size();index++){
					transformedList[index]=selectedFileList.get(index);
				}
				try {
					Log.e("devuser", "doDownloadAsync appid="+fromSpinnerItem.appid );
					new CloudServiceProxy(getActivity().getApplicationContext()).reqDownloadMultiFiles(
							fromSpinnerItem.appid,
							transformedList,
							toPath, true);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// download request finished
				mUpdateContentHandler.sendEmptyMessage(4104);
			}
		}.start();
	}

	private void doUploadAsync(final String appid, final String toPath, final List<Long> selectedFileList) {
		((FileManagerMain)getActivity()).showLoaderWaitDlg();
		
		new Thread(){
			public void run()
			{
				try {
					ArrayList<String> fileListArray=DeleteDialog.getFilePathArrayFromID(getActivity(), selectedFileList, m_iFragmentType);
					String[] fileLists = new String[fileListArray.size()];
					for(int i=0; i < fileListArray.size(); i++){
						fileLists[i] = fileListArray.get(i);
					}					
					new CloudServiceProxy(getActivity().getApplicationContext()).reqUploadMultiFiles(
							appid,
							fileLists, Long.parseLong(toPath), true);
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				// upload request finished
				mUpdateContentHandler.sendEmptyMessage(4105);
			}
		}.start();
	}

	private void doMoveAsync2(final String toPath,final SpinnerListItem fromSpinnerItem,final List<Long> selectedFileList) {
		((FileManagerMain)getActivity()).showLoaderWaitDlg();
		new Thread(){
			public void run()
			{
				boolean isNeedDismiss=false;
				long[] fileListsId = new long[selectedFileList.size()];
				for(int i=0; i < selectedFileList.size(); i++){
					fileListsId[i] = selectedFileList.get(i);
				}					
				try {
					new CloudServiceProxy(getActivity().getApplicationContext()).reqMoveFile(
							fromSpinnerItem.appid,
							fileListsId,
							Long.parseLong(toPath));
				} catch (RemoteException e) {
					isNeedDismiss=true;
				}
				// cloud move finished
				mUpdateContentHandler.sendEmptyMessage(8718);
				if(isNeedDismiss)((FileManagerMain)getActivity()).dismissLoaderWaitDlg();
			}
		}.start();
	}

	private void selectAll(){	
		showWaitDialog();
		if (QueryViewHolderListThread == null) {
			QueryViewHolderListThread = new Thread(QueryViewHolderListRunnable);
			QueryViewHolderListThread.start();				
        }
	}
	
	protected void SelectAllViewHolderList(List<Long> mCheckedItems){	
    	if (null != mCheckedItems && mCheckedItems.size() > 0) {
    		mCheckItemViewHolderList.clear();
    		
    		for(int i = 0; i < mCheckedItems.size(); i++){
    			ViewHolder holder = new ViewHolder();
        		holder.type = mDataSourceType;
        		holder.mAppID = SpinnerList.getCurrentSpinnerItem().appid;
        		holder.fileID = mCheckedItems.get(i);  		
        		Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(mCheckedItems.get(i)));  		        		
        		holder = getHolderFromUri(holder, currentUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
    			mCheckItemViewHolderList.add(holder);
    		}    	
		}
	}
   
	@Override
	public void doSelectAll()
	{	
		super.doSelectAll();
		
	}

	public void initPopupMenu(android.widget.PopupMenu popup){
		popup.getMenu().clear();
		Menu menu = popup.getMenu();
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			
			if (mOptionMenuState == 0){				
				popup.getMenuInflater().inflate(R.menu.fragment_option_menu, menu);
			} else if (1 == mOptionMenuState){		
				if (null != mCheckedItems) {
					if (mCheckedItems.size() == 0) {						
						popup.getMenuInflater().inflate(R.menu.select_mode_nothing, menu);
					}else if(mCheckedItems.size()==0&&mIsSelectAll){						
						popup.getMenuInflater().inflate(R.menu.select_mode_nothing, menu);
					}else{						
						popup.getMenuInflater().inflate(R.menu.selection_option_menu, menu);					
					}
				}
			} else if (2 == mOptionMenuState){		
				popup.getMenu().clear();
			}
		}
   	    MyLog.d("VideoFragment", "myPrepareOptionsMenu");
		if (mOptionMenuState == 0) {
			if (mDataSourceType == StorageType.TYPE_LOCAL) {
				MenuHelper.NoSelectMode_Local_Others(getActivity(), menu);
			} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
				MenuHelper.NoSelectMode_Cloud_Others(getActivity(), menu);
			} else if (mDataSourceType == StorageType.TYPE_FAVORITE){
				MenuHelper.NoSelectMode_MyFavorite_All(getActivity(), menu);
			} else if (mDataSourceType == StorageType.TYPE_RECENT){
				MenuHelper.NoSelectMode_Recent(getActivity(), menu);
			}
		} else if (mOptionMenuState == 1) {
			if (mDataSourceType == StorageType.TYPE_LOCAL) {
				MenuHelper.SelectMode_Local_Video(getActivity(), menu, mIsSelectAll, mCheckedItems, mCheckItemViewHolderList);
			} else if (mDataSourceType == StorageType.TYPE_CLOUD) {
				MenuHelper.SelectMode_Cloud_Video(getActivity(), menu, mIsSelectAll, mCheckedItems, mCheckItemViewHolderList);
			} else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
				MenuHelper.SelectMode_MyFavorite_Video(getActivity(), menu, mIsSelectAll, mCheckedItems, mCheckItemViewHolderList);
			} else if (mDataSourceType == StorageType.TYPE_RECENT) {
				MenuHelper.SelectMode_Recent_Video(getActivity(), menu, mIsSelectAll, mCheckedItems, mCheckItemViewHolderList);
			}
		}
	}
	
	@Override
	public void switchViewModeForMenu(ImageView v) {
		super.switchViewModeForMenu(v);
		mCustView.setAdapter(mAdapter);
		mCustView.setOnItemClickListener(mOnItemClickListener);
		mCustView.setOnItemLongClickListener(onItemLongClickListener);
		mCustView.setOnScrollListener(onScrollListener);
		mAdapter.notifyDataSetChanged();
	}
	
	public void copyFile() {
		if (mOptionMenuState == 1) {
			EventID = "multi_files_copy_button";
			fiheventid = 1035;
			Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
		}
		if (mDataSourceType == StorageType.TYPE_FAVORITE) {
			setCusSpinnerCurFileItem();
		}else if(mDataSourceType == StorageType.TYPE_RECENT){
			setCusSpinnerCurRecentFileItem();
		}
		mCopyState = CopyState.COPY;

		selectPath(1, 1);
	}	

	public void deleteFile() {
		if (mOptionMenuState == 1) {
			EventID = "multi_files_delete_button";
			fiheventid = 1037;
			Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
		}
		
		ArrayList<Long> IDList=new ArrayList<Long>();
		if(mDataSourceType == StorageType.TYPE_RECENT){
			setCusSpinnerCurRecentFileItem();
			IDList.addAll(getRecentIDList());
		} else {
			IDList.addAll(getSelectedList());
		}
		
		if(StorageType.TYPE_LOCAL == SpinnerList
				.getCurrentSpinnerItemType()){
			if(null!=getActivity()){
				if(FileOperator.getSdCardPermission(
						getActivity(),SpinnerList.getCurrentSpinnerItem().root)){
					doDelete(IDList);
				}else{
                    if(FileOperator.getIsFihPhoneAndCarryKitKat() 
                            && SpinnerList.getCurrentSpinnerItem().isRemovable){
                        if (mNoPermissionToast == null) {
                            mNoPermissionToast = Toast.makeText(getActivity(), R.string.fih_file_browser_error_operation_sdcard, Toast.LENGTH_LONG);
                        }
                        mNoPermissionToast.show();
                    
                    }else{
    					DeleteDialog deleteDialog = new DeleteDialog();    			
    					deleteDialog.getSdCardUriDialog(mActivity, this, 8713);
                    }
				}
			}
		}else{
			showCloudDeleteDlg(IDList);
		}
		onItemSelectedChange();
	}
 
	public void cloudAccountMenuOnClick() {
		EventID = "cloud_storage_account_button";
		fiheventid = 1011;
		Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
		Intent intent = new Intent("com.melrolia.cloudagent2.ACCOUNT_LIST");
		startActivity(intent);
	}
	
	public void searchBack(){		
		mOptionMenuState = 0;
		strWhere="";
		resetLoader();
		changeMenuState();		
		getActivity().invalidateOptionsMenu();
		mAdapter.notifyDataSetChanged();
	}
	
	public void downloadFile() {
		if (mOptionMenuState == 1) {
			EventID = "multi_files_download_button";
			fiheventid = 1041;
			Statistics.eventStatistics(getActivity(), EventID, Statistics.fihPageType[m_iFragmentType], fiheventid);
		}
		if (mDataSourceType == StorageType.TYPE_FAVORITE) {
			setCusSpinnerCurFileItem();
		}else if(mDataSourceType == StorageType.TYPE_RECENT){
			setCusSpinnerCurRecentFileItem();
		}
		mCopyState = CopyState.DOWNLOAD;		
		selectPath(1, 4);
	}
	
	public void doZip(final ArrayList<String> files) {
		Context mContextS=null;
		if(CDAUtils.getAndroidSDKVerdion() >= 21){
			mContextS=new ContextThemeWrapper(getActivity(),R.style.InLifeTheme);			
		}else{
			mContextS=(Context)getActivity().getActionBar().getThemedContext();
			mContextS.setTheme(android.R.style.Theme_DeviceDefault_Light);
		}
		View view = View.inflate(mContextS, R.layout.zip_dialog, null);
		final CheckBox check_btn = (CheckBox)view.findViewById(R.id.compass_btn);
		final EditText pw = (EditText)view.findViewById(R.id.compass_pw);
		final EditText pw_again = (EditText)view.findViewById(R.id.compass_pw_again);
		final CheckBox show_pw = (CheckBox)view.findViewById(R.id.compass_show_pw);
        final ArrayList<String> zipfiles = files;
        pw.setVisibility(View.GONE);
        pw_again.setVisibility(View.GONE);
        
        pw.setTypeface(Typeface.DEFAULT);
		pw.setTransformationMethod(new PasswordTransformationMethod());
        
        pw_again.setTypeface(Typeface.DEFAULT);
        pw_again.setTransformationMethod(new PasswordTransformationMethod());
        
        final Dialog zip_pw = new AlertDialog.Builder(mContextS)
        .setTitle(R.string.fih_file_browser_compress_title)
        .setView(view).setPositiveButton(R.string.fih_file_browser_compressbtn_txt, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager)
                        mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(pw.getWindowToken(),0);
        		String password = null;
				String passwordagain = null;
                
                if (check_btn.isChecked()) {
                   password = pw.getText().toString();
                   passwordagain = pw_again.getText().toString();
                }
                
                if ((password == null) || ((password != null) && (password.equals(passwordagain)))) {
                	mFileOperator.zip(zipfiles, password, mUpdateContentHandler);
                    dismiss(dialog);
                } else {
                    ToastUtil.showToast(mActivity,R.string.compress_pw_errorlog);
                    show(dialog);
                }
		}}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {        	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss(dialog);
			}
		}).create();
        
		zip_pw.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismiss(dialog);
					return true;
				}
				return false;
			}
			
		});
		
		zip_pw.setCanceledOnTouchOutside(false);
		zip_pw.show();		
		
		check_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				InputMethodManager imm = (InputMethodManager)
                        mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (check_btn.isChecked()) {
					MyLog.d("VideoFragment", "Password dialog is visible.");
					check_btn.setVisibility(View.GONE);
                    pw.setVisibility(View.VISIBLE);
                    pw.requestFocus();
                    show_pw.setVisibility(View.VISIBLE);
                    imm.showSoftInput(pw, 0);
                    if (pw.getText().length() == 0) {
                        ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                    pw_again.setVisibility(View.VISIBLE);
				}else{
					pw.setVisibility(View.GONE);
                    pw_again.setVisibility(View.GONE);
                    MyLog.d("VideoFragment", "Password dialog is gone.");
                    imm.hideSoftInputFromWindow(pw.getWindowToken(),0);
                    ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				}
			}
		});
		
		pw.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
	                ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	            } else if (s.toString().trim().length() == 0) {
	            	s.delete(0, 1);
	            	((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	            } else {
	            	if (pw_again.getText().toString().trim().length() > 0) {
	            		((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
	            	} else {
	            		((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	            	}
	            	if (s.toString().trim().length() != s.length()) {
	            		int pos = s.length() - 1;
	            		s.delete(pos, pos + 1);
	            	}
	            }
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
        });
		
		pw_again.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
	                ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	            } else if (s.toString().trim().length() == 0) {
	            	s.delete(0, 1);
	            	((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	            } else {
	            	if (pw.getText().toString().trim().length() > 0) {
	            		((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
	            	} else {
	            		((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	            	}
	            	if (s.toString().trim().length() != s.length()) {
	            		int pos = s.length() - 1;
	            		s.delete(pos, pos + 1);
	            	}
	            }
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {		
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {			
			}
			
		});
		
		
		show_pw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (show_pw.isChecked()){
					pw.setTransformationMethod(null);
					pw_again.setTransformationMethod(null);
				}else{
					pw.setTransformationMethod(new PasswordTransformationMethod());
		    	    pw_again.setTransformationMethod(new PasswordTransformationMethod());
				}
			}
		});
	}	
	public void updateSearchTitle(){		
			startQuery(true);
	}
	private void doShowHide(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean showHide = sp.getBoolean("pref_show_hide", false);
		sp.edit().putBoolean("pref_show_hide", !showHide).commit();
		mIsShowHide = !showHide;
		resetLoader();
	}
	
	private class CustomAdapter extends BaseAdapter {
        private Context mContext;
  	    private LayoutInflater mInflater;
  	    private int mCount;

        public CustomAdapter(Context cxt) {
            mContext = cxt;
            mInflater = LayoutInflater.from(cxt);
        }
        
        public void setOptionMenuState(int OptionMenuState){
        	mOptionMenuState = OptionMenuState;
        	notifyDataSetChanged();
        }

        @Override
  	    public int getCount() {
  	    	if (null == mCursor) {
  	    		mCount = 0;
  	    	} else {
				mCount = mCursor.getCount();
				MyLog.d("VideoFragment","ImageAdapter cursor count = "+mCount);
  	    	}
  	    	return mCount; 	        
  	    }

        @Override
  	    public Object getItem(int pos) { return pos; }

        @Override
  	    public long getItemId(int pos) { return pos; }
       	  
    }

}
