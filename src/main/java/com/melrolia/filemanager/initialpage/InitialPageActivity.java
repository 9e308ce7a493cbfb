/*
 * Introductory screen that connects the feature page adapter to the ViewPager and a circle
 * indicator. When the start button is tapped, the screen closes itself, opens the main file
 * manager activity and stores the app's version code under key_app_last_version.
 */
package com.melrolia.filemanager.initialpage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.melrolia.filemanager.FileManagerMain;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.util.Utils;
import com.viewpagerindicator.CirclePageIndicator;

public class InitialPageActivity extends BaseSampleActivity {
	private Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// requestWindowFeature must run before setContentView, so it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.initial_page_simple_circles);

		mAdapter = new FeatureFragmentAdapter(getSupportFragmentManager());

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);

		// The indicator needs a pager that already has an adapter, so this call follows
		// setAdapter.
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		
		startUseBtn = (Button)findViewById(R.id.initial_start_use);
		// A null transformation shows the label as written instead of the theme's capitalization.
		startUseBtn.setTransformationMethod(null);
		startUseBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InitialPageActivity.this.finish();
				Intent mainFileManagerIntent = new Intent(InitialPageActivity.this, FileManagerMain.class);
				InitialPageActivity.this.startActivity(mainFileManagerIntent);
				// mContext is this activity, so the value is written through the same context even
				// though finish has already been called.
				Utils.setSharedPreferenceValue(mContext, "key_app_last_version",Utils.getAPVersionCode(mContext));
			}
		});
	}
}
