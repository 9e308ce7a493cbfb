package com.melrolia.netstorage;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.melrolia.filemanager.FragmentListener;

/**
 * The net storage screen: shows DropboxFragment, the Dropbox account's files. Back goes up a
 * Dropbox folder while the fragment still can, and leaves the screen at its root.
 */
public class NetStorageActivity extends Activity implements FragmentListener {
	private static Fragment sCurFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(android.R.id.content, new DropboxFragment()).commit();
		}
	}

	/** The fragment shown now, or null when none is attached. */
	public static Fragment getCurFragment() {
		return sCurFragment;
	}

	@Override
	public void onFragmentAttach(Fragment fragment, int iPosition) {
		sCurFragment = fragment;
	}

	@Override
	public void onFragmentDetach(Fragment fragment, int iPosition) {
		if (sCurFragment == fragment) {
			sCurFragment = null;
		}
	}

	@Override
	public void onBackPressed() {
		if (!(sCurFragment instanceof DropboxFragment)
				|| !((DropboxFragment) sCurFragment).onBackPressed()) {
			super.onBackPressed();
		}
	}
}
