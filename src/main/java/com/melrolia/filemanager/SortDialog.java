/*
 * Shows a single-choice list of sort options in a dialog and reports the user's choice to a
 * caller-supplied Handler as the message's what value, which is the option's position. The
 * SortDialog object itself is used only as a holder: addSortDialog builds and shows a separate
 * AlertDialog on the themed context chosen in the constructor. A tap on the row or on its radio
 * button sends the position and dismisses that dialog. The adapter marks the row whose position
 * equals curSelected, which its constructor sets from the caller's current item.
 */
package com.melrolia.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melrolia.filemanager.util.CDAUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class SortDialog extends AlertDialog {
    private String TAG = "SortDialog";

    private Handler mHandler;

    /**
     * The position of the currently chosen sort type; it is written by the sortAdapter constructor
     * and read in getView to decide which radio button is checked.
     */
    private int curSelected = 0;

    private Context mContext;

    private Dialog mDialog;

    private Context ctx;
    
    protected SortDialog(Activity activity) {
        super(activity);
        // When CDAUtils.getAndroidSDKVerdion() returns 21 or more, the app's SortInlifeTheme is
        // used; otherwise the action bar's themed context is switched to the light device-default
        // theme.
        if (CDAUtils.getAndroidSDKVerdion() >= 21) {
            ctx =new ContextThemeWrapper(activity, R.style.SortInlifeTheme);
        } else {
            ctx = activity.getActionBar().getThemedContext();
            ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
        }
    }

    public void addSortDialog(String strTitle, String[] items,
            int iCurItem, Handler handler) {
        // The handler must be stored before the dialog is shown, because both click paths send
        // their message to it.
        mHandler = handler;

        View view = View.inflate(ctx,
                R.layout.file_sort_dialog, null);
        ListView listview = (ListView)view.findViewById(R.id.list_view_sort);
        listview.setAdapter(new sortAdapter(ctx,
                new ArrayList<String>(Arrays.asList(items)), iCurItem));
        listview.setOnItemClickListener(onSortItemClickListener);

        // scroll to the currently selected item
        listview.setSelection(iCurItem);

        mDialog = new AlertDialog.Builder(ctx)
                .setTitle(strTitle)
                .setView(view)
                .create(); 
        mDialog.show();
    }

    private AdapterView.OnItemClickListener onSortItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            // Sends the tapped row's position, for example 2 for the third option, as an empty
            // message.
            mHandler.sendEmptyMessage(position);
            mDialog.dismiss();
            Log.d(TAG, "sort type is selected: " + position);
        }
    };

    private class sortAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private ArrayList<String> mTypeList = null;

        public sortAdapter(Context context, ArrayList<String> mEventList, int iCurItem) {
            this.mContext = context;
            mInflater = LayoutInflater.from(this.mContext);
            mTypeList = mEventList;
            curSelected = iCurItem;
        }

        @Override
        public int getCount() {
            return mTypeList.size();
        }

        @Override
        public Object getItem(int position) {
            return mTypeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.file_sort_list, null);
            }

            // The id is fixed when the row is bound, and the listener is replaced on every bind,
            // so a recycled view always reports its current position.
            final int id = (int)getItemId(position);
            LinearLayout layout = (LinearLayout)convertView.findViewById(R.id.sort_layout);
            final RadioButton radioButton = (RadioButton)convertView.findViewById(R.id.sort_type);
            radioButton.setOnClickListener(new View.OnClickListener() {
                // a checked radio button selects this sort type and closes the dialog
                @Override
                public void onClick(View v) {
                    // A RadioButton stays checked when clicked again, so after a click this branch
                    // is the one taken.
                    if (radioButton.isChecked()) {
                        radioButton.setChecked(true);
                        mHandler.sendEmptyMessage(id);
                        mDialog.dismiss();
                    } else {
                        radioButton.setChecked(false);
                    }
                }
            });
            // Rows are recycled, so the checked state is set on every bind rather than only when
            // the view is inflated.
            radioButton.setChecked(curSelected == position);

            TextView sortText = (TextView)convertView.findViewById(R.id.sort_text);
            sortText.setText(mTypeList.get(position));

            return convertView;
        }
    }

}
