package com.melrolia.filemanager.initialpage;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pages of the introduction screen, one FeatureFragment for each page id it draws.
 */
public class FeatureFragmentAdapter extends FragmentPagerAdapter {
	private static final int PAGE_COUNT = 4;

	public FeatureFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return FeatureFragment.newInstance(position);
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}
}
