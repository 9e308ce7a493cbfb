/*
 * Fragment that shows one page of the introductory pager: an image chosen by page number, with the
 * page number itself as text. newInstance sets the page id directly on the instance.
 * onSaveInstanceState stores the page id in the bundle, and onCreate restores it, so a recreated
 * fragment shows the same page.
 */
package com.melrolia.filemanager.initialpage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.filemanager.R;

public final class FeatureFragment extends Fragment {
	private static final String KEY_CONTENT = "FeatureFragment:Content" ;
	private final String SAVED_PAGE_ID_KEY = "SAVED_PAGE_ID_KEY";
	private String mContent = "???";
	private int mPageID = 0;

	public static FeatureFragment newInstance(int pageID) {
		FeatureFragment fragment = new FeatureFragment();
		// The page id is set on the instance rather than through fragment arguments, so after
		// recreation it comes back only through the saved-state bundle.
		fragment.mPageID = pageID;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ((savedInstanceState != null)) {
			mPageID = savedInstanceState.getInt(SAVED_PAGE_ID_KEY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.initial_page_content, null, false);
		ImageView initialPhoto = (ImageView) v.findViewById(R.id.initial_photo);
		TextView initialContent = (TextView) v
				.findViewById(R.id.initial_content);
		
		// Page 0 shows the internal storage icon, pages 1 and 2 show the same cloud icon, and any
		// other id, including a negative one, shows the fallback icon.
		if (mPageID == 0) {
			initialPhoto.setImageResource(R.drawable.ic_volume_type_internal_storage);
		}else if(mPageID == 1){
			initialPhoto.setImageResource(R.drawable.ic_baiducloud);
		}else if(mPageID == 2){
			initialPhoto.setImageResource(R.drawable.ic_baiducloud);
		}else{
			initialPhoto.setImageResource(R.drawable.ic_sugarsync);
		}
		
		// The text is just the decimal page id, e.g. "2".
		initialContent.setText(new StringBuilder().append(mPageID).toString());
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SAVED_PAGE_ID_KEY, mPageID);
	}
}
