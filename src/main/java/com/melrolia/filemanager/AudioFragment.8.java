/*
 * Lists audio files for the fragment and offers a compress dialog for the selected paths.
 * CustomAdapter reads rows from the inherited mCursor and picks a grid or list row layout by
 * mViewMode. It fills each row through setLocalViewItem, setCloudViewItem or setFavoriteViewItem
 * according to mDataSourceType, then sets the icon from the memory cache or queues a
 * DecodeBitmapThread. doZip builds a dialog whose checkbox reveals two password fields, and hands
 * the paths and the optional password to mFileOperator.zip along with mUpdateContentHandler.
 * doShowHide flips the stored show-hidden setting and reloads the cursor.
 */
package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;

import java.io.File;
import java.util.ArrayList;

/**
 * Lint checks for handler leaks and for newer API use are silenced for the whole class.
 */
@SuppressLint({"HandlerLeak", "NewApi"})
public class AudioFragment extends CustomFragment {

    // Nothing is compressed here; zip only starts from the positive button, after any password
    // rules pass. The view and every listener share the final locals captured below, so each
    // listener sees the same fields and the same dialog.
    public void doZip(final ArrayList<String> files) {
        Context mContext;
        // On API 21 and above the view is inflated in a ContextThemeWrapper using
        // R.style.InLifeTheme. Below that it uses the action bar's themed context with the device
        // default light theme, so the dialog's widgets are styled either way.
        if(CDAUtils.getAndroidSDKVerdion() >= 21) {
            mContext = new ContextThemeWrapper(getActivity(), R.style.InLifeTheme);
        }else {
            mContext = getActivity().getActionBar().getThemedContext();
            mContext.setTheme(android.R.style.Theme_DeviceDefault_Light);
        }
        final View view = View.inflate(mContext, R.layout.zip_dialog, null);
        final CheckBox check_btn = (CheckBox) view.findViewById(R.id.compass_btn);
        final EditText pw = (EditText) view.findViewById(R.id.compass_pw);
        final EditText pw_again = (EditText) view.findViewById(R.id.compass_pw_again);
        final CheckBox show_pw = (CheckBox) view.findViewById(R.id.compass_show_pw);
        // Both password fields start hidden and masked. Each gets the default typeface and a
        // PasswordTransformationMethod, so typed text stays hidden until show_pw is checked.
        pw.setVisibility(View.GONE);
        pw_again.setVisibility(View.GONE);
        pw.setTypeface(Typeface.DEFAULT); 
        pw.setTransformationMethod(new PasswordTransformationMethod());
        pw_again.setTypeface(Typeface.DEFAULT); 
        pw_again.setTransformationMethod(new PasswordTransformationMethod());
        final Dialog zip_pw;
        zip_pw = new AlertDialog.Builder(mContext)
        .setTitle(R.string.fih_file_browser_compress_title)
        .setView(view)
        .setPositiveButton(R.string.fih_file_browser_compressbtn_txt,
        new DialogInterface.OnClickListener() {
            // When check_btn is unchecked, password stays null and the zip runs with no password.
            // When it is checked, both fields must hold the same text. For example "abc" against
            // "abd" shows the error toast instead of zipping.
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager inputMethodManager = (InputMethodManager)mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The soft keyboard is hidden first, using pw's window token, so it does not stay
                // open after the dialog goes away.
                inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(), 0);
                String password = null;
                String passwordagain = null;
                if (check_btn.isChecked()) {
                    password = pw.getText().toString();
                    passwordagain = pw_again.getText().toString();  
                } 

                // A null password means no password was asked for, so it always proceeds.
                // Otherwise the two entries must be equal; equals also fails if passwordagain were
                // null.
                if (password == null || (password != null && password.equals(passwordagain))) {
                    mFileOperator.zip(files, password, mUpdateContentHandler);
                    dismiss(dialog);
                } else {
                    // On a mismatch, show(dialog) is called so the dialog stays up and the user
                    // can correct the entries.
                    ToastUtil.showToast(mActivity, R.string.compress_pw_errorlog);
                    show(dialog);
                }
            }
        })
        .setNegativeButton(android.R.string.cancel, 
        new DialogInterface.OnClickListener() {
            public void onClick(
            DialogInterface dialog,int whichButton) {   
                dismiss(dialog);
        } })
        .create();
        
        // Back is consumed (true) and closes the dialog through the same dismiss helper as Cancel.
        // Any other key returns false, so normal key handling goes on.
        zip_pw.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                    boolean return_val = false;
    
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return_val = true;
                        dismiss(dialog);
                    }
    
                    return return_val;
            }
        });
        
        // Touching outside the dialog does not close it, so it ends only through its buttons or
        // the back key.
        zip_pw.setCanceledOnTouchOutside(false);
        zip_pw.show();

        // Checking the box hides the checkbox itself and shows pw, show_pw and pw_again. Once a
        // password is asked for, the fields stay for the rest of this dialog. The unchecked branch
        // hides them again and re-enables the positive button.
        check_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    InputMethodManager inputMethodManager = (InputMethodManager)mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (check_btn.isChecked()) {
                        MyLog.d("AudioFragment", "Password dialog is visible.");
                        check_btn.setVisibility(View.GONE);
                        pw.setVisibility(View.VISIBLE);
                    	pw.requestFocus();
                        show_pw.setVisibility(View.VISIBLE);
                        inputMethodManager.showSoftInput(pw, 0);
                        
                        // The positive button starts disabled when pw is empty, because the
                        // watchers below only enable it once both fields hold non-blank text.
                        if(pw.getText().length() == 0){  
                                ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        }else{  
                                ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }  
                        
                        pw_again.setVisibility(View.VISIBLE);
                    }else {
                        pw.setVisibility(View.GONE);
                        pw_again.setVisibility(View.GONE);
                        MyLog.d("AudioFragment", "Password dialog is gone.");
                        inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(), 0);
                        ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
            } });

        // Keeps the positive button in step with pw and strips whitespace that the user types.
        // Editing s inside afterTextChanged runs this watcher again on the shortened text.
        pw.addTextChangedListener(new TextWatcher(){ 

            @Override 
            public void beforeTextChanged(CharSequence s, int start, 
            					int count, int after) {
            } 

            @Override 
            public void onTextChanged(CharSequence s, int start, 
            					int before, int count) {
            } 

            
            @Override 
            public void afterTextChanged(Editable s) {  
                // There are three cases. Empty text disables the button. Text made only of spaces
                // has its first character removed and disables the button. Any other text enables
                // the button only if pw_again also holds non-blank text.
                if (s.length()==0) {  
                    ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);  
                } else if (s.toString().trim().length() == 0) {// prohibit space input
                    // A lone space typed into an empty field is deleted here, and the repeated
                    // call then sees length 0.
                    s.delete(0, 1);
                    ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);  
                } else {
                    if (pw_again.getText().toString().trim().length() > 0 ){
                        ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); 
                    } else {
                        ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);  
                    }
		            // prohibit space input
                    if(s.toString().trim().length() != s.length()){
                        // If trimming changes the length, the last character is dropped. For
                        // example "ab " has a trimmed length of 2 against 3, so index 2 goes and
                        // "ab" remains.
                        int editStart = s.length()-1;
                        int  editEnd= editStart +1;
                        s.delete(editStart,  editEnd);
                    }
                }  
            } 
        }); 
        
        // Mirrors pw's watcher for the confirmation field. It checks pw's text instead, so the
        // button is enabled only when both fields hold non-blank text.
        pw_again.addTextChangedListener(new TextWatcher(){

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
            					int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
            					int count, int after) {
            }

            
			@Override
            public void afterTextChanged(Editable s) {  
                if (s.length()==0) {  
                    ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);  
                } else if (s.toString().trim().length() == 0) {// prohibit space input
                    s.delete(0, 1); 
                    ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);  
		        } else {
                    if (pw.getText().toString().trim().length() > 0 ) {
                        ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    } else {
                        ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
		            // prohibit space input
                    if(s.toString().trim().length() != s.length()){
                        int editStart = s.length()-1;
                        int editEnd = editStart+1;
                        s.delete(editStart, editEnd);
                    }
                }  
            }});

        // Checking show_pw removes the mask from both fields, showing plain text. Unchecking sets
        // a new PasswordTransformationMethod on each to mask them again.
        show_pw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (show_pw.isChecked()) {
                        pw.setTransformationMethod(null);
                        pw_again.setTransformationMethod(null);
                    }else {
                        pw.setTransformationMethod(new PasswordTransformationMethod());
                        pw_again.setTransformationMethod(new PasswordTransformationMethod());
                    }
            } });
    }
    
    // Re-runs the fragment's query through startQuery(true).
    public void updateSearchTitle(){
        startQuery(true);
    }
    
    // Reads "pref_show_hide" (false when absent), writes its inverse and mirrors it in
    // mIsShowHide. resetLoader then reloads the cursor with the new setting.
    private void doShowHide() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean showHide = sp.getBoolean("pref_show_hide", false);
        
        // commit() writes synchronously, so the new value is stored before the loader is reset.
        sp.edit().putBoolean("pref_show_hide", !showHide).commit();
        mIsShowHide = !showHide;
        //update cursor
        resetLoader();
    }

    // Adapter over the fragment's shared mCursor. It closes any cursor it replaces, and it reads
    // mViewMode and mDataSourceType on every getView, so those fields choose the layout and the
    // data binding.
    private class CustomAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        /**
         * Holds the last value returned by getCount; it is recomputed on each call and never read
         * elsewhere.
         */
        private int mCount;

        public CustomAdapter(Context cxt) {
            mContext = cxt;
            mInflater = LayoutInflater.from(mContext);
        }

        /**
         * Stores the state in the fragment's mOptionMenuState and redraws all rows so they reflect
         * it.
         */
        public void setOptionMenuState(int optionMenuState) {
            mOptionMenuState = optionMenuState;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null cursor yields zero rows, so the list shows empty instead of failing.
            if (mCursor == null) {
                mCount = 0;
            } else {
                mCount = mCursor.getCount();
                MyLog.d("AudioFragment", "ImageAdapter cursor count = " + mCount);
            }
            return mCount;
        }

        /**
         * getItem and getItemId both return the position itself; callers map positions to rows
         * through the cursor.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Collects the m_strQuery_ID value of every row as a long, in cursor order. For example,
         * rows with ids 5, 9 and 12 give [5, 9, 12]. A row that throws IllegalStateException is
         * logged and skipped. An empty or null cursor gives an empty list.
         */
        public ArrayList<Long> getAllItemId(){
            int iColumnIndex;
            int iCurPostion ;
            ArrayList<Long> Items = new ArrayList<Long>();
            Items.clear();
            if(mCursor != null){
                iCurPostion = mCursor.getPosition();
                iColumnIndex = mCursor.getColumnIndex(m_strQuery_ID);
                // The cursor's row is saved and restored afterward, so code that reads the current
                // row is not moved by this walk.
                if(mCursor.moveToFirst()){
                    while(!mCursor.isAfterLast()){
                        try {
                            Items.add(mCursor.getLong(iColumnIndex));
                        } catch (IllegalStateException e) {
                            Log.w("AudioFragment", "Custom Adapter IllegalStateException"+e);
                        }
                        mCursor.moveToNext();
                    }
                    mCursor.moveToPosition(iCurPostion);}
            }
            return Items;
        }

        /**
         * Passing the current cursor does nothing. Otherwise the old cursor is closed before the
         * swap, so no one may use it afterward. A null cursor invalidates the data set, and
         * getCount then returns 0.
         */
        public void changeCursor(Cursor cursor) {
            if (cursor != mCursor) {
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
        }

        /**
         * Placeholder music icon, shown while a thumbnail is not cached or is still decoding.
         */
        private void setDefaultImage(ImageView v) {
            // view mode 1 is the grid mode
            v.setImageResource(mViewMode == 1 ? R.drawable.ic_type_music
                    : R.drawable.ic_type_music_l);
        }

        
        /**
         * Builds the row in grid or list form, then chooses its icon. Rows with an empty path keep
         * whatever the set*ViewItem helpers gave them.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            // cancel the current selection once the file database has changed
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
            // The stored change flag is cleared before doCancel runs, so the current selection is
            // cancelled once per change and not on every row.
            boolean selectFileIdChanged = sp.getBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false);
            if (selectFileIdChanged) {
                sp.edit().putBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false).commit();
                doCancel();
            }

            if (mViewMode == 1) {
                view = getGridView(position, convertView, parent);
            } else {
                view = getListView(position, convertView, parent);
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder != null && !TextUtils.isEmpty(holder.strPath)) {
                Bitmap cacheBmp = null;
                // The cache lookup passes the path with a modification time and a size. For local
                // files these are read from disk now. For favorite and recent rows they come from
                // the holder, and strDate is parsed with Long.parseLong, so it must hold a numeric
                // string. Other types leave cacheBmp null.
                if (holder.type == StorageType.TYPE_LOCAL) {
                    File curFile = new File(holder.strPath);
                    cacheBmp = mAP.getBitmapFromMemCache(holder.strPath, curFile.lastModified(), curFile.length());
                }else if(holder.type == StorageType.TYPE_FAVORITE || holder.type == StorageType.TYPE_RECENT){
                    cacheBmp = mAP.getBitmapFromMemCache(holder.strPath, Long.parseLong(holder.strDate), holder.size);
                }
                
                // Favorite and recent rows show a thumbnail in grid mode (1) but a volume icon in
                // list mode (0).
                final boolean favoriteGridMode = (holder.type==StorageType.TYPE_FAVORITE || holder.type==StorageType.TYPE_RECENT) && mViewMode == 1;
                final boolean favoriteListMode = (holder.type==StorageType.TYPE_FAVORITE || holder.type==StorageType.TYPE_RECENT) && mViewMode == 0;
                if (holder.type == StorageType.TYPE_LOCAL
                        || holder.type == StorageType.TYPE_CLOUD || favoriteGridMode) {
                    if (cacheBmp != null) {
                        holder.image.setImageBitmap(cacheBmp);
                    } else {
                        // With no cached bitmap, a decode is queued only when m_iMyViewState is 0
                        // and the row is local or a favorite in grid mode. Cloud rows and other
                        // view states keep the placeholder.
                        if (m_iMyViewState == 0) {
                            setDefaultImage(holder.image);
                            if (holder.type == StorageType.TYPE_LOCAL) {
                                ArrayList<ViewHolder> viewList = new ArrayList<ViewHolder>();
                                viewList.add(holder);
                                // Each task gets a one-item holder list and runs on
                                // SERIAL_EXECUTOR, so decodes run one at a time in the order the
                                // rows are drawn.
                                new DecodeBitmapThread(getActivity(), viewList, false)
                                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                            }else if(favoriteGridMode){
                                ArrayList<ViewHolder> viewList = new ArrayList<ViewHolder>();
                                viewList.add(holder);
                                new DecodeBitmapThread(getActivity(), viewList, false)
                                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                            }
                        }else {
                            setDefaultImage(holder.image);
                        }
                    }
                } else if(favoriteListMode) {
                    // fIsExists equal to 1 marks an entry whose target exists. It gets the normal
                    // text colour and an icon for its volume. Any other value gets the no-exist
                    // colour and icon.
                    if(holder.fIsExists == 1){
                        holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.filelist_item_text_color));
                        SpinnerListItem getCurrentItem = Utils.getCurrentItem(holder.fType, holder.fName);
                        if(getCurrentItem != null) {
                            switch (getCurrentItem.type) {
                            case TYPE_LOCAL:
                                // A removable local volume whose root contains "usb" in any case
                                // gets the USB icon; other removable roots get the SD icon. A null
                                // root or a non-removable volume gets the internal storage icon.
                                // If getCurrentItem returns null, the icon is left unchanged.
                                if(getCurrentItem.isRemovable){
                                    if(getCurrentItem.root != null) {
                                        if(getCurrentItem.root.toLowerCase().contains("usb")){  //query usb/sdcard icon
                                            holder.image.setImageResource(R.drawable.ic_volume_type_external_storage_usb);
                                        }else{
                                            holder.image.setImageResource(R.drawable.ic_volume_type_external_storage_sd);
                                        }
                                    }else {
                                        holder.image.setImageResource(R.drawable.ic_volume_type_internal_storage);
                                    }
                                }else {
                                    holder.image.setImageResource(R.drawable.ic_volume_type_internal_storage);
                                }
                                break;
                            case TYPE_CLOUD:
                                // Cloud entries show the icon supplied by their account's
                                // cloudNodeInfo.
                                Drawable drawable = getCurrentItem.getCloudAccountInfo().cloudNodeInfo.getIcon(getActivity());
                                holder.image.setImageDrawable(drawable);
                                break;
                            default:
                                holder.image.setImageResource(R.drawable.ic_type_no_exist);
                                break;
                            }
                        }
                    }else{
                        holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.fih_favorite_type_no_exist));
                        holder.image.setImageResource(R.drawable.ic_type_no_exist);
                    }
                }
            }
            return view;
        }

        /**
         * Reuses convertView's holder when it is given; only new views are inflated and tagged.
         * Favorite and recent sources both bind through setFavoriteViewItem.
         */
        private View getGridView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            final Cursor cursor = mCursor;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.grid_item_icon_text, null);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.icon);
                holder.check = (CheckBox) convertView.findViewById(R.id.check_icon);
                holder.title = (TextView) convertView.findViewById(R.id.name);
                holder.iconVolumeG = (ImageView)convertView.findViewById(R.id.icon_volume_g);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            // h is one text line's height plus 2px. For example, top -20.5 and descent 5.2 give
            // ceil(25.7) + 2 = 28. When the font scale is above 1.0 the cell becomes 186dp plus
            // two such lines, so two lines of a larger name still fit.
            Paint.FontMetrics fm = holder.title.getPaint().getFontMetrics();                  
            int h = (int)Math.ceil(fm.descent - fm.top) + 2;
            if (getActivity() != null) {
                if(Utils.getFontScale(getActivity()) > 1.0f) {
                    // holder.linear is looked up only in this branch, so it stays unset when the
                    // font scale is 1.0 or less.
                    holder.linear = (LinearLayout) convertView.findViewById(R.id.grid_linear);
                    
                    FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            Utils.dip2px(getActivity(), 186.0f) + h * 2);
                    holder.linear.setLayoutParams(layoutParams);
                }
                
            }

            if(cursor != null) {
                if (mDataSourceType == StorageType.TYPE_LOCAL) {
                    setLocalViewItem(holder, position, mCursor);
                } else if (mDataSourceType == StorageType.TYPE_CLOUD) {
                    setCloudViewItem(holder, position, mCursor);
                } else if (mDataSourceType == StorageType.TYPE_FAVORITE || mDataSourceType == StorageType.TYPE_RECENT) {
                    setFavoriteViewItem(holder, position, mCursor);
                }
            }
            return convertView;
        }

        /**
         * The list form of the row, without the grid's volume icon or its font-scale resizing.
         */
        private View getListView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final Cursor cursor = mCursor;
            if (convertView == null) {
                // The layout is inflated with parent but not attached, so the parent's layout
                // params apply while the ListView still adds the row itself.
                convertView = mInflater.inflate(R.layout.list_item_icon_text, parent, false);
                holder = new ViewHolder();
                holder.check = (CheckBox) convertView.findViewById(R.id.check_icon);
                // New rows start with the overlay_cd image until getView sets the real icon.
                holder.image = (ImageView) convertView.findViewById(R.id.icon);
                ((ImageView)convertView.findViewById(R.id.icon)).setImageResource(R.drawable.overlay_cd);
                holder.title = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if(cursor != null) {
                if (mDataSourceType == StorageType.TYPE_LOCAL) {
                    setLocalViewItem(holder, position, mCursor);
                } else if (mDataSourceType == StorageType.TYPE_CLOUD) {
                    setCloudViewItem(holder, position, mCursor);
                } else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                    setFavoriteViewItem(holder, position, mCursor);
                } else if (mDataSourceType == StorageType.TYPE_RECENT) {
                    setFavoriteViewItem(holder, position, mCursor);
                }
            }
            return convertView;
        }
    }
}
