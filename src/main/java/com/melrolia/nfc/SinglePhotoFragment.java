package com.melrolia.nfc;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melrolia.filemanager.R;

/**
 * The id arrives through the constructor, which also keeps it in the arguments that the framework
 * hands to a fragment it rebuilds through the empty constructor.
 */
@SuppressLint("ValidFragment")
public class SinglePhotoFragment extends Fragment {
    private long mId;

    public SinglePhotoFragment() {
    }

    public SinglePhotoFragment(long id) {
        mId = id;
        Bundle args = new Bundle();
        args.putLong("id", id);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.single_photo_fragment, container, false);
        // The host must be a SinglePhotoActivity, since the image loader is taken from it by cast.
        ImageView iv = (ImageView) view.findViewById(R.id.single_photo);
        mId = getArguments().getLong("id");
        ((SinglePhotoActivity) getActivity()).getLoader().loadImage(iv, mId);
        return view;
    }
}
