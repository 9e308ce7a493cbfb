/*
 * Activity that only displays the privacy_page layout.
 */
package com.melrolia.filemanager;

import android.app.Activity;
import android.os.Bundle;

public class PrivacyPageActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.privacy_page);
	}

}
