/*
 * Shows search results in a list activity: onCreate sets the layout and a result adapter, then
 * starts a background search task with a parameter holder, and onDestroy cancels that task while
 * it is still pending or running. Clicks and long clicks go straight to the base class.
 */
package com.melrolia.filemanager.search;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melrolia.filemanager.R;

import java.io.File;

public class SearchingActivity extends SearchingBaseActivity {
    private final static String TAG = SearchingActivity.class.getSimpleName();

    private static final boolean DEBUG = false;
    private static final boolean DBGV = true;

    static final class SearchingParams {
        String mFilter; // Search Filter
        String mPath; // Search Path
    }

    static final class SearchingResult {
        File mFile;
    }

    private SearchingTask mSearchingTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SearchingAdapter adapter = new SearchingAdapter(this);
        // setContentView triggers the base class's onContentChanged, which attaches the long-click
        // listener; the layout needs a ListView with the id android.R.id.list, as ListActivity
        // requires.
        setContentView(R.layout.search);
        setListAdapter(adapter);

        getIntent();
        SearchingParams mParams = new SearchingParams();


            mSearchingTask = new SearchingTask();
            mSearchingTask.execute(mParams);

    }

    @Override
    protected void onDestroy() {
        // The task was created in onCreate, so it exists here; cancel(true) interrupts a running
        // worker and ends the task through onCancelled instead of onPostExecute.
        if (mSearchingTask.getStatus() == AsyncTask.Status.RUNNING ||
                mSearchingTask.getStatus() == AsyncTask.Status.PENDING) {
            mSearchingTask.cancel(true);
        }

        super.onDestroy();
    }

    private class SearchingAdapter extends ArrayAdapter<SearchingResult> {
        private final LayoutInflater mInflater;

        public SearchingAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A recycled row is reused when the list offers one; passing parent with false gives a
            // new row its parent's layout params without attaching it.
            if (row == null) {
                row = mInflater.inflate(R.layout.search_list_item, parent, false);
            }

            SearchingResult result = getItem(position);

            return row;
        }

    }

    class SearchingTask extends AsyncTask<SearchingParams, Void, SearchingResult> {
        protected void onPreExecute() {
        }

        @Override
        protected SearchingResult doInBackground(SearchingParams... params) {
            return null;
        }

        protected void onPostExecute(SearchingResult result) {
        }

        protected void onCancelled(SearchingResult result) {
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    @Override
    protected boolean onListItemLongClick(ListView l, View v, int position, long id) {
        return super.onListItemLongClick(l, v, position, id);
    }
}
