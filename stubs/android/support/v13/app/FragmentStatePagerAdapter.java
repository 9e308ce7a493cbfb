/*
 * Stand-in for android.support.v13.app.FragmentStatePagerAdapter (support-v13), which no registry
 * reached here serves: a support-v4 PagerAdapter whose pages are android.app.Fragments. A page
 * that leaves the pager is removed from the FragmentManager and only its saved state is kept; when
 * it comes back, getItem makes a new fragment that starts from that state. Written from what the
 * subclasses need, not from Google's source.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {
	private static final String KEY_STATES = "states";
	private static final String KEY_FRAGMENT = "f";

	private final FragmentManager mFragmentManager;
	private FragmentTransaction mTransaction;
	private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	private final ArrayList<Fragment.SavedState> mStates = new ArrayList<Fragment.SavedState>();
	private Fragment mPrimary;

	public FragmentStatePagerAdapter(FragmentManager fragmentManager) {
		mFragmentManager = fragmentManager;
	}

	/** A new fragment for the page at position. */
	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = position < mFragments.size() ? mFragments.get(position) : null;
		if (fragment != null) {
			return fragment;
		}
		fragment = getItem(position);
		Fragment.SavedState state = position < mStates.size() ? mStates.get(position) : null;
		if (state != null) {
			fragment.setInitialSavedState(state);
		}
		fragment.setMenuVisibility(false);
		fragment.setUserVisibleHint(false);
		set(mFragments, position, fragment);
		transaction().add(container.getId(), fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		set(mStates, position, fragment.isAdded() ? mFragmentManager.saveFragmentInstanceState(fragment) : null);
		set(mFragments, position, null);
		transaction().remove(fragment);
		if (fragment == mPrimary) {
			mPrimary = null;
		}
	}

	/** Only the page in front shows its menu items and counts as visible to the user. */
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment == mPrimary) {
			return;
		}
		if (mPrimary != null) {
			mPrimary.setMenuVisibility(false);
			mPrimary.setUserVisibleHint(false);
		}
		if (fragment != null) {
			fragment.setMenuVisibility(true);
			fragment.setUserVisibleHint(true);
		}
		mPrimary = fragment;
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (mTransaction != null) {
			mTransaction.commitAllowingStateLoss();
			mTransaction = null;
			mFragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	@Override
	public Parcelable saveState() {
		// This always returns a Bundle, even with no pages and no saved states, whereas the
		// support library's adapter returns null in that case.
		Bundle state = new Bundle();
		state.putParcelableArray(KEY_STATES, mStates.toArray(new Fragment.SavedState[mStates.size()]));
		for (int i = 0; i < mFragments.size(); i++) {
			Fragment fragment = mFragments.get(i);
			if (fragment != null && fragment.isAdded()) {
				mFragmentManager.putFragment(state, KEY_FRAGMENT + i, fragment);
			}
		}
		return state;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (!(state instanceof Bundle)) {
			return;
		}
		Bundle bundle = (Bundle) state;
		bundle.setClassLoader(loader);
		mStates.clear();
		mFragments.clear();
		Parcelable[] states = bundle.getParcelableArray(KEY_STATES);
		if (states != null) {
			for (Parcelable saved : states) {
				mStates.add((Fragment.SavedState) saved);
			}
		}
		for (String key : bundle.keySet()) {
			if (key.startsWith(KEY_FRAGMENT)) {
				Fragment fragment = mFragmentManager.getFragment(bundle, key);
				if (fragment != null) {
					fragment.setMenuVisibility(false);
					set(mFragments, Integer.parseInt(key.substring(KEY_FRAGMENT.length())), fragment);
				}
			}
		}
	}

	private FragmentTransaction transaction() {
		if (mTransaction == null) {
			mTransaction = mFragmentManager.beginTransaction();
		}
		return mTransaction;
	}

	private static <T> void set(ArrayList<T> list, int position, T value) {
		while (list.size() <= position) {
			list.add(null);
		}
		list.set(position, value);
	}
}
