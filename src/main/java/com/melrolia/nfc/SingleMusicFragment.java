/*
 * Shows the album art for one music key as a page of the SingleMusicActivity pager. onCreateView
 * inflates the page layout and asks the host activity's loader to load the image for that key into
 * its ImageView.
 */
package com.melrolia.nfc;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melrolia.filemanager.R;
import com.melrolia.log.MyLog;

/**
 * The id arrives through the constructor, which also keeps it in the arguments that the framework
 * hands to a fragment it rebuilds through the empty constructor.
 */
@SuppressLint("ValidFragment")
public class SingleMusicFragment extends Fragment {

    /**
     * Key of the last loaded image; it is refreshed from the arguments in onCreateView.
     */
    private long mId;
    public SingleMusicFragment() {
    }
    public SingleMusicFragment(long id) {
        mId = id;
        Bundle args = new Bundle();
        args.putLong("id", id);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.single_music_fragment, container, false);
        ImageView iv = (ImageView) view.findViewById(R.id.single_music);
        // The key is read from the arguments, not the field, because a fragment rebuilt through
        // the empty constructor has the field at 0; the host must be a SingleMusicActivity or the
        // cast fails.
        mId = getArguments().getLong("id");
        ((SingleMusicActivity)getActivity()).getLoader().loadImage(iv, mId);
        return view;
    }

    /**
     * Only logs the change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MyLog.d("devtrace", "SingleMusicFragment::onConfigurationChanged");
    }  
    
}
