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
 * Thumbnail page for one video, looked up by id.
 */
@SuppressLint("ValidFragment")
public class SingleVideoFragment extends Fragment {
	private int mId;

	public SingleVideoFragment() {
		super();// used by the framework when re-instantiating the fragment
	}

	/**
	 * The id is held only in a field and is not saved, so a fragment re-created by the framework
	 * keeps id 0.
	 */
	public SingleVideoFragment(int id) {
		super();
		mId = id;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.single_video_fragment, container, false);
		ImageView iv = (ImageView) view.findViewById(R.id.single_photo);
		((SingleVideoActivity)getActivity()).getLoader().loadImage(iv, mId);
		return view;
	}

}
