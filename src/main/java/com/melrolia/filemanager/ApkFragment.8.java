package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;

import java.io.File;
import java.util.ArrayList;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class ApkFragment extends CustomFragment{

	public void doZip(ArrayList<String> files){
		Context ctx;
		if (CDAUtils.getAndroidSDKVerdion() >= 21) {
			ctx = new ContextThemeWrapper(getActivity(), R.style.InLifeTheme);
		} else {
			ctx = getActivity().getActionBar().getThemedContext();
			ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
		}
		View view = View.inflate(ctx, R.layout.zip_dialog, null);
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
        	Dialog zip_pw = new AlertDialog.Builder(ctx)
                .setTitle(R.string.fih_file_browser_compress_title)
                .setView(view)
                .setPositiveButton(R.string.fih_file_browser_compressbtn_txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                    	InputMethodManager inputMethodManager =(InputMethodManager) mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);    
       	             	inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(),0); 
       	             	String password = null;
       	             	String passwordagain = null;
       	             	if(check_btn.isChecked()){
       	             		password = pw.getText().toString();
       	             		passwordagain = pw_again.getText().toString();
       	             	}
       	             	if(password != null && !(password != null && password.equals(passwordagain))){
       	             		ToastUtil.showToast(mActivity, R.string.compress_pw_errorlog);
       	             		show(dialog);
       	             	}else{
       	             		mFileOperator.zip(zipfiles, password, mUpdateContentHandler);
       	             		dismiss(dialog);
       	             	}
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	dismiss(dialog);
                    }
                })
                .create();

        	zip_pw.setOnKeyListener(new DialogInterface.OnKeyListener() {
        		@Override
	            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	            	boolean res = false;
	                if (keyCode == KeyEvent.KEYCODE_BACK) {
	                	dismiss(dialog);
	                	res = true;
	                } 
	                return res;
	            }
	        });
	zip_pw.setCanceledOnTouchOutside(false);
	zip_pw.show();

	check_btn.setOnCheckedChangeListener((new CompoundButton.OnCheckedChangeListener(){
        @Override  
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				InputMethodManager inputMethodManager =(InputMethodManager) mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);    
       	        if(check_btn.isChecked()){
       	        	MyLog.d("ApkFragment","Password dialog is visible." );
       	        	check_btn.setVisibility(View.GONE);
       	        	pw.setVisibility(View.VISIBLE);
       	            pw.requestFocus();
       	            show_pw.setVisibility(View.VISIBLE);
       	            inputMethodManager.showSoftInput(pw, 0);  
       	            if(pw.getText().length() == 0){
       	            	 ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
       	            }else{
       	            	 ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
       	            }
       	            pw_again.setVisibility(View.VISIBLE);	    
       	        }else{
					pw.setVisibility(View.GONE);
					pw_again.setVisibility(View.GONE);
					MyLog.d("ApkFragment","Password dialog is gone." );
					inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(),0);    
					((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
       	        }   
    	}
	  }
	));  

	pw.addTextChangedListener(new TextWatcher() {  
        @Override  
        public void onTextChanged(CharSequence s, int start, int before, int count) { 

        } 

        @Override  
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {   
        }  

        @Override  
        public void afterTextChanged(Editable s) {
         if(s.length() == 0){
        	((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
         }else if(s.toString().trim().length() == 0){
         	s.delete(0,1);
        	((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
         }else{
			if(pw_again.getText().toString().trim().length() >0){
        			((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        		}else{
        			((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        		}
        		if(s.toString().trim().length() !=s.length()){
        			int position = s.length();
        			s.delete(position-1, position);
        		}
         }
        }  
    }); 

	pw_again.addTextChangedListener(new TextWatcher() {  
        @Override  
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {   
        } 

        @Override  
        public void onTextChanged(CharSequence s, int start, int before, int count) { 
        }  

        @Override  
        public void afterTextChanged(Editable s) {
         if(s.length() == 0){
        	((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
         }else if(s.toString().trim().length() == 0){
         	s.delete(0,1);
        	((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
         }else{
			if(pw.getText().toString().trim().length() >0){
        			((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        		}else{
        			((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        		}
			if(s.toString().trim().length() !=s.length()){
        			int position = s.length();
        			s.delete(position-1, position);
        		}
         }
        }  
    }); 

	show_pw.setOnCheckedChangeListener((new CompoundButton.OnCheckedChangeListener(){
        @Override  
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(show_pw.isChecked()){
	       				pw.setTransformationMethod(null);
	       				pw_again.setTransformationMethod(null);
       	        }else{
       				pw.setTransformationMethod(new PasswordTransformationMethod());
       				pw_again.setTransformationMethod(new PasswordTransformationMethod());
       	        }   
	    	}
    }));  
	}

	public void updateSearchTitle() {
		startQuery(true);
	}

	private void doShowHide() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		boolean showHide = sp.getBoolean("pref_show_hide", false);
		sp.edit().putBoolean("pref_show_hide", !showHide).commit();
		mIsShowHide = !showHide;
		resetLoader();
	}

	private class CustomAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private int mCount;

		public CustomAdapter(Context cxt) {
			mInflater = LayoutInflater.from(cxt);
		}
		public void setOptionMenuState(int OptionMenuState){
			mOptionMenuState = OptionMenuState;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			if (mCursor == null)
			{
				mCount = 0;
				return mCount;
			}
			mCount = mCursor.getCount();
			MyLog.d("ApkFragment", "ImageAdapter cursor count = " + mCount);
			return mCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		public ArrayList<Long> getAllItemId(){
			
			ArrayList<Long> ids = new ArrayList<Long>();
	        if (mCursor == null) {
	            return ids;
	        }
	        int iCurPostion =  mCursor.getPosition();
	        int iColumnIndex = mCursor.getColumnIndex(m_strQuery_ID);

	        if (mCursor.moveToFirst()) {
	            while (!mCursor.isAfterLast()) {
	            	try{
	            		ids.add(mCursor.getLong(iColumnIndex));
	    			}catch (IllegalStateException e) {
	    				Log.w("ApkFragment","Custom Adapter IllegalStateException"+e);
	    			} 
	            	mCursor.moveToNext();
	            }

	            mCursor.moveToPosition(iCurPostion);
	            return ids;
	        } else {
	        	return ids;
	        }
		}

		public void changeCursor(Cursor cursor) {
	        if (cursor == mCursor) {
	            return;
	        }

	        if (mCursor != null) {
	        	mCursor.close();
	        }

	        mCursor = cursor;
	        if (mCursor != null) {
	            notifyDataSetChanged();
	        } else {
	            notifyDataSetInvalidated();
	        }
        }
        		

		private void setDefaultImage(ImageView v) {
			v.setImageResource(mViewMode == 1?R.drawable.ic_type_apk:R.drawable.ic_type_apk_l);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
			boolean selectFileIdChanged = sp.getBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false);
			if(selectFileIdChanged){
				sp.edit().putBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false).commit();
				doCancel();
			}
			View view;
			if(mViewMode == 1){
				view = getGridView(position,convertView,parent);
			}
			else{
				view = getListView(position, convertView, parent);
			}
			ViewHolder holder = (ViewHolder)view.getTag();
			if (holder == null || TextUtils.isEmpty(holder.strPath)){
				return view;
				}
			
			 Bitmap cacheBmp = null;
			if(holder.type == StorageType.TYPE_LOCAL){
				File curFile = new File(holder.strPath);
				cacheBmp = mAP.getBitmapFromMemCache(holder.strPath, curFile.lastModified(), curFile.length());
			}else if(holder.type == StorageType.TYPE_FAVORITE
					||holder.type == StorageType.TYPE_RECENT){
				cacheBmp = mAP.getBitmapFromMemCache(holder.strPath, Long.parseLong(holder.strDate), holder.size);
			}
			
			boolean favoriteGridMode = ( (holder.type == StorageType.TYPE_FAVORITE ||holder.type == StorageType.TYPE_RECENT) && mViewMode == 1  );
			boolean favoriteListMode = ( (holder.type == StorageType.TYPE_FAVORITE ||holder.type == StorageType.TYPE_RECENT) && mViewMode == 0 );
			
			if( holder.type == StorageType.TYPE_LOCAL
			   || holder.type == StorageType.TYPE_CLOUD
			   || favoriteGridMode
			    ){
				if(cacheBmp !=null ){
					holder.image.setImageBitmap(cacheBmp);
				}else if(m_iMyViewState == 0){
					setDefaultImage(holder.image);
		    		if(holder.type == StorageType.TYPE_LOCAL){
		    			 ArrayList<ViewHolder> mList = new ArrayList<ViewHolder>();
		    			 mList.add(0,holder);
						  DecodeBitmapThread task = new DecodeBitmapThread(getActivity(),mList,false);	
					  task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);
		    		}else if(favoriteGridMode){
		    			 ArrayList<ViewHolder> mList = new ArrayList<ViewHolder>();
		    			 mList.add(0,holder);
						 DecodeBitmapThread task = new DecodeBitmapThread(getActivity(),mList,false);	
					  task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);
		    		}
				}else{
					setDefaultImage(holder.image);
				}
			}else if(favoriteListMode){
				if(holder.fIsExists ==1) {
					holder.title.setTextColor(ContextCompat.getColor(getActivity(),R.color.filelist_item_text_color));					
					SpinnerListItem getCurrentItem = Utils.getCurrentItem(holder.fType, holder.fName);
					if(getCurrentItem!=null){
						switch(getCurrentItem.type){
							case TYPE_LOCAL:
								if(getCurrentItem.isRemovable){
									if(getCurrentItem.root !=null){
										if(getCurrentItem.root.toLowerCase().contains("usb")){
											holder.image.setImageResource(R.drawable.ic_volume_type_external_storage_usb);
										}else{
											holder.image.setImageResource(R.drawable.ic_volume_type_external_storage_sd);
										}
									}else{
										holder.image.setImageResource(R.drawable.ic_volume_type_internal_storage);
									}
								}else{
									holder.image.setImageResource(R.drawable.ic_volume_type_internal_storage);
								}
								break;
								
							case TYPE_CLOUD:
								Drawable drawable =  getCurrentItem.getCloudAccountInfo().cloudNodeInfo.getIcon(getActivity()); 
								holder.image.setImageDrawable(drawable);

								break;
							default:
								holder.image.setImageResource(R.drawable.ic_type_no_exist);
								break;
						}
					}
				}else{
					holder.title.setTextColor(ContextCompat.getColor(getActivity(),R.color.fih_favorite_type_no_exist));
					holder.image.setImageResource( R.drawable.ic_type_no_exist);
				}
			}
			
			return view;
		}
		
		
		private View getGridView(int position, View convertView, ViewGroup parent) {
			final Cursor cursor = mCursor;				
			ViewHolder holder = null;
			if (convertView == null) {
			    convertView = mInflater.inflate(R.layout.grid_item_icon_text_3x, null);
				holder = new ViewHolder();
					
					holder.image =(ImageView)convertView.findViewById(R.id.icon);
					holder.check =(CheckBox)convertView.findViewById(R.id.check_icon);
					holder.title =(TextView)convertView.findViewById(R.id.name);
					holder.iconVolumeG = (ImageView)convertView.findViewById(R.id.icon_volume_g);
					convertView.setTag(holder);
			}
			else{
				holder = (ViewHolder)convertView.getTag();
			}
				
			if (cursor != null) {		
				if(mDataSourceType == StorageType.TYPE_LOCAL){
					setLocalViewItem(holder,position,mCursor); 
				}else if(mDataSourceType == StorageType.TYPE_CLOUD){
					setCloudViewItem(holder,position,mCursor); 
				}else if(mDataSourceType == StorageType.TYPE_FAVORITE
				|| mDataSourceType == StorageType.TYPE_RECENT)
				{
					setFavoriteViewItem(holder, position, mCursor);
				}
			}
			return convertView;
		}
		private View getListView(int position, View convertView, ViewGroup parent) {
			final Cursor cursor = mCursor;				
			ViewHolder holder = null;
			if (convertView == null) {
			     convertView = mInflater.inflate(R.layout.list_item_icon_text, parent, false);
			
				holder = new ViewHolder();
				holder.check =(CheckBox)convertView.findViewById(R.id.check_icon);
				holder.image =(ImageView)convertView.findViewById(R.id.icon);
				holder.title =(TextView)convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			}
			else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			
			if (cursor != null) {		
				if(mDataSourceType == StorageType.TYPE_LOCAL){
					setLocalViewItem(holder,position,mCursor); 
				}else if(mDataSourceType == StorageType.TYPE_CLOUD){
					setCloudViewItem(holder,position,mCursor);
				}else if(mDataSourceType == StorageType.TYPE_FAVORITE){
					setFavoriteViewItem(holder, position, mCursor);    
				}else if(mDataSourceType == StorageType.TYPE_RECENT){
					setFavoriteViewItem(holder, position, mCursor);
				}
		    }
			return convertView;
		}  
	}

}
