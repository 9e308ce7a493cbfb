package com.melrolia.filemanager;

import android.app.Fragment;

/**
 * Implemented by the activities that host the file fragments. The fragments register and
 * unregister themselves by pager index and report their selection count. The tabs report the
 * two-argument form, the main screen implements the three-argument one, so the two-argument form
 * hands the count on with select-all meaning every listed item is checked.
 */
public interface FragmentListener {

	void onFragmentAttach(Fragment fragment, int iPosition);

	void onFragmentDetach(Fragment fragment, int iPosition);

	default void onItemSelectedChange(int checkCount, int fileCount) {
		onItemSelectedChange(checkCount, fileCount, fileCount > 0 && checkCount == fileCount);
	}

	default void onItemSelectedChange(int checkCount, int fileCount, boolean isSelectAll) {
	}

	default void onOpenTargetPath(int pos, String path) {
	}
}
