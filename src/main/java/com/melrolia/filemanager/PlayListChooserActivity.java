/*
 * Lists the device's MediaStore audio playlists and adds the songs it was handed to the playlist
 * the user taps, with an action-bar entry that opens a dialog for creating a new playlist. The
 * song paths arrive as intent extras in onCreate and are stored in fields; the playlist list is
 * queried again on each onResume through listPlaylist. Tapping a row reads the playlist id stored
 * in that row's tag, looks up matching audio ids with getSongsId, adds them through
 * Utils.addToPlaylist, shows a toast and closes the activity.
 */
package com.melrolia.filemanager;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.filemanager.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class PlayListChooserActivity extends Activity {
	private ListView mListView;
	private PlaylistAdapter mPlaylistAdapter;
	/**
	 * A single file or folder path taken from the extras; it is used only when mFilePaths is null
	 * or empty, and a missing extra leaves it null, which getSongsId treats the same as empty.
	 */
	private String mFilePath= "";
	/** The songs checked on the music tab, which hands them over as a list. */
	private ArrayList<String> mFilePaths;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.playlist_view);
		mListView = (ListView) findViewById(R.id.list_view);
		// The adapter starts with no cursor; onResume supplies the first one through listPlaylist.
		mPlaylistAdapter=new PlaylistAdapter(this, null);
		mListView.setAdapter(mPlaylistAdapter);
		mListView.setOnItemClickListener(mListener);
		
		ActionBar actionbar = this.getActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setTitle(R.string.add_playlist);
        
        Intent i = getIntent();
        if(i != null){
        	Bundle b = i.getExtras();
        	if(b != null){
        		// Both keys are read, and getSongsId gives the list precedence over the single
        		// path.
        		mFilePath = b.getString("PLAYLIST_SOURCE_PATH");
        		mFilePaths = b.getStringArrayList("PLAYLISTS_SOURCE_PATH");
        	}
        }
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.playlist_option_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            // The action-bar home arrow behaves like the back key.
            super.onBackPressed();
            break;
        case R.id.new_playlist:
        	showAddNewPlaylist();
        	break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        // Re-querying on every resume makes playlists added while the activity was in the
        // background show up.
        listPlaylist();
    }

    @Override
    protected void onDestroy() {
        // changeCursor(null) also closes the adapter's current cursor, so the last playlist query
        // is released with the activity.
        mPlaylistAdapter.changeCursor(null);
        super.onDestroy();
    }
	
	private class PlaylistAdapter extends CursorAdapter {
		
		public PlaylistAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView tvName = (TextView)view.findViewById(R.id.tvPlaylistName);
			// The query uses a null projection, so every playlist column is present, including
			// "name" and "_id".
			String name =cursor.getString(cursor.getColumnIndex("name"));
			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			tvName.setText(name);
			// The playlist id is stored as a Long tag so that mListener can read it back when the
			// row is tapped.
			view.setTag(id);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(R.layout.playlist_item, parent, false);
		}
		
	} 
	
	private void listPlaylist() {
		Cursor newCursor = null;
		ContentResolver resolver = getContentResolver();
		if (null != resolver) {
			try{
				// If the query throws, newCursor stays null and the list is shown empty rather
				// than failing.
				newCursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, null);

			}catch(Exception e ){
				e.printStackTrace();
			}
		}
		
		// swapCursor hands back the previous cursor without closing it, so it is closed here.
		Cursor oldCursor = mPlaylistAdapter.swapCursor(newCursor);
		if (null != oldCursor) {
			oldCursor.close();
		}
		mPlaylistAdapter.notifyDataSetChanged();
		// Asks the framework to rebuild the options menu after the list changes.
		invalidateOptionsMenu();
	}
	
	private boolean isPlaylistExist( String name) {
		
		// An empty or null name counts as not existing, which also ends the loop in
		// getNewPlaylistName.
		if (TextUtils.isEmpty(name)) {
			return false;
		}
		boolean isFind = false;
		String where = MediaStore.Audio.Playlists.NAME + " = ?";
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(
					MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null,
					where, new String[] { name }, null);
			if (cursor != null && cursor.moveToFirst()) {
				int count = cursor.getCount();
				if (count > 0) {
					isFind = true;
				}
			}
		} catch (Exception e) {
			// Any query failure is reported as "not found".
			isFind = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isFind;
	}
	
	/**
	 * Returns the first unused name, trying the plain name and then the name with 1, 2, 3 and so
	 * on appended; for example, if "New playlist" and "New playlist1" both exist, the result is
	 * "New playlist2". The counter is always appended to oldName, so suffixes never pile up.
	 */
	private String getNewPlaylistName(String oldName) {
		int iCount = 1;
		String name = oldName;
		while(isPlaylistExist(name)){
			name = oldName + (iCount ++);
		}
		return name;
	}
	
	private void addNewPlaylist(String name) {
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(this, R.string.fih_file_browser_error_empty_playlist_txt, Toast.LENGTH_LONG).show();
			return;
		}
		else {
			//check if name is already exist
			if (isPlaylistExist(name)) {
				Toast.makeText(this, R.string.playlist_already_exists, Toast.LENGTH_LONG).show();
			} else {
				//add new playlist
				ContentValues values = new ContentValues(1);
				values.put(MediaStore.Audio.Playlists.NAME, name);
				// Only the empty playlist is created here; songs are added later, when the user
				// taps its row in the refreshed list.
				getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
				
				listPlaylist();
			}
	    }
	}
	
	private void showAddNewPlaylist() {
		// The dialog is built on the action bar's themed context, forced to the light
		// device-default theme.
		Context ctx = getActionBar().getThemedContext();

        ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);

        View editTextView = View.inflate(ctx, R.layout.newplaylistview, null);

        final TextView error = (TextView) editTextView
                .findViewById(R.id.error_remind);

        final EditText checkBox = (EditText) editTextView
                .findViewById(R.id.playlist_name);
        // Pre-fills a free default name and selects all of it, so typing replaces it outright.
        checkBox.setText(getNewPlaylistName(getString(R.string.fih_file_browser_new_playlist)));
        checkBox.setSelection(0, checkBox.getText().length());

        final Dialog new_playlist = new AlertDialog.Builder(ctx)
                .setTitle(R.string.fih_file_browser_new_playlist)
                .setView(editTextView)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                String name = checkBox.getText().toString();
                                addNewPlaylist(name);
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						
					}
				}).create();
        
        final Handler handler=new Handler(); ;
        Runnable runnable = new Runnable() {
                 public void run() {
                	 InputMethodManager inputmanager =(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
                	 inputmanager.showSoftInput(checkBox, 0);
                 }
         };
        // The keyboard request is delayed by 300 ms so that it runs after the dialog and its
        // EditText are on screen.
        handler.postDelayed(runnable, 300);
 
        new_playlist.show();

        // The watcher is added after show(), so getButton can find the OK button, and after the
        // default text is set, so OK starts out enabled.
        checkBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A name made only of spaces also disables OK, so addNewPlaylist receives blank
                // input only if the button is still enabled.
                if (checkBox.getText().toString().trim().length() == 0) {
                	
                    Button b = ((AlertDialog) new_playlist).getButton(DialogInterface.BUTTON_POSITIVE);
					if (b != null) {
						b.setEnabled(false);
					}
                    error.setText(R.string.fih_file_browser_error_empty_playlist_txt);
                } else {
                    error.setText(null);
                    
                    Button b = ((AlertDialog) new_playlist).getButton(DialogInterface.BUTTON_POSITIVE);
					if (b != null) {
						b.setEnabled(true);
					}
                }
            }
        });

	}

    private void save2Playlist(long playlistID) {
        long[] audioIds = getSongsId();
        // A null or empty id array means nothing matched, and the failure toast is shown instead.
        if (audioIds != null && audioIds.length > 0) {
            Utils.addToPlaylist(this, audioIds, playlistID);
            Toast.makeText(PlayListChooserActivity.this, R.string.add_playlist_sucess, Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(PlayListChooserActivity.this, R.string.add_playlist_fail, Toast.LENGTH_SHORT).show();
        }
        // The activity closes whether or not the songs were added.
        finish();
    }
    
    private long[] getSongsId() {
		long[] audioIds = null;
		String where=null;
		String[] whereArgs = null;
		// For a list of three paths the clause becomes "_data IN (?,?,?)", with the paths bound as
		// arguments in list order.
		if (mFilePaths != null && !mFilePaths.isEmpty()) {
			where = "_data IN (" + TextUtils.join(",", Collections.nCopies(mFilePaths.size(), "?")) + ")";
			whereArgs = mFilePaths.toArray(new String[mFilePaths.size()]);
		} else if (TextUtils.isEmpty(mFilePath)) {
			return audioIds;
		} else if(new File(mFilePath).isDirectory()){
			where= "_data"+Utils.getDBStringWithLike(mFilePath);
		}else{
			where= "_data"+" = "+Utils.getDBString(mFilePath);
		}
		
		final Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		final String[] cols = new String[] {
				MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA
				 };
		final ContentResolver resolver = getContentResolver();
		Cursor cursor = null;
		try {
			 cursor = resolver.query(uri, cols, where,
					whereArgs, null);

					// If the query returns nothing, audioIds stays null and the method returns
					// null.
					if ((cursor != null) && (cursor.getCount() > 0)) {    		
						int len = cursor.getCount(); 
						audioIds = new long[len];
						if (cursor.moveToFirst()) {
							while (!cursor.isAfterLast()) {
								int colidx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
					    		// The for loop fills one slot per row and stops once moveToNext
					    		// fails; that leaves the cursor past the last row, which also ends
					    		// the outer while loop.
					    		for (int i = 0; i < len; i++) {
					    			audioIds[i] = cursor.getLong(colidx);
					    			if (!cursor.moveToNext()) {
					    				break;
					    			}
					    		}
					    	}
						} else {
							// The finally block still closes the cursor on this early return.
							return null;
						}
					}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		return audioIds;
	}
    
    private AdapterView.OnItemClickListener mListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The tag is the Long that bindView stored for this row.
			long playlistID = (Long) view.getTag();
			save2Playlist(playlistID);
		}
	};
}
