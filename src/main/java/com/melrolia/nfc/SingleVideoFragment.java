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
	 * The id is also kept in the arguments, which the framework hands to a fragment it re-creates.
	 */
	public SingleVideoFragment(int id) {
		super();
		mId = id;
		Bundle args = new Bundle();
		args.putInt("id", id);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.single_video_fragment, container, false);
		ImageView iv = (ImageView) view.findViewById(R.id.single_photo);
		mId = getArguments().getInt("id");
		((SingleVideoActivity)getActivity()).getLoader().loadImage(iv, mId);
		return view;
	}

}
