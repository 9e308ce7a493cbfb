/*
 * Abstract FragmentActivity that declares the pager, adapter, indicator and start-button fields
 * that subclasses assign.
 */
package com.melrolia.filemanager.initialpage;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.viewpagerindicator.PageIndicator;

public abstract class BaseSampleActivity extends FragmentActivity {

	FeatureFragmentAdapter mAdapter;

	ViewPager mPager;

	PageIndicator mIndicator;
	
	Button startUseBtn;
}
