/*
 * Adds a long-click hook to ListActivity: each time the content view changes, a listener is
 * attached to the list that forwards long clicks to onListItemLongClick, which subclasses
 * override; the default returns true, so every long click counts as consumed.
 */
package com.melrolia.filemanager.search;

import android.app.ListActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class SearchingBaseActivity extends ListActivity {
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        getListView().setOnItemLongClickListener(mOnItemLongClickListener);
    }


    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            return onListItemLongClick((ListView) parent, view, position, id);
        }
    };

    protected boolean onListItemLongClick(ListView l, View v, int position, long id) {
        return true;
    }
}
