/*
 * Builds the About preference screen from R.xml.about_preference under a custom action-bar title.
 * The version row shows the installed versionName. The rate and feedback rows are either removed
 * or wired to send an intent, depending on flags read from FileManagerApp, and page statistics run
 * from onResume to onPause.
 */
package com.melrolia.filemanager;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.melrolia.statistics.Statistics;

public class About extends PreferenceActivity {

		   @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        ActionBar actionBar = getActionBar();
	        // Only the custom view and home are shown, so about_page_title takes the place of the
	        // default title text.
	        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
	        actionBar.setIcon(null);
	        actionBar.setCustomView(R.layout.about_page_title);
	        actionBar.setDisplayHomeAsUpEnabled(true);

	        addPreferencesFromResource(R.xml.about_preference);

	        Preference pVersion = findPreference(getString(R.string.fih_file_browser_about_version_key));
	        if(pVersion != null) {
	            try {
	                // If the package lookup throws, the summary keeps whatever the XML gave it.
	                pVersion.setSummary(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
	            } catch (PackageManager.NameNotFoundException e) {
	                e.printStackTrace();
	            }
	        }

	        Preference pRate = findPreference(getString(R.string.fih_file_browser_about_rate_key));
	        if(pRate != null) {
	            // When isUseFIHRate is false the row is removed from the screen, so it never needs
	            // a listener.
	            if(!((FileManagerApp)getApplication()).isUseFIHRate()) {
	                getPreferenceScreen().removePreference(pRate);
	            } else {
	                pRate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

	                    @Override
	                    public boolean onPreferenceClick(Preference preference) {
	                        sendRate();
	                        // Returning false leaves the click unconsumed, so Preference's own
	                        // click handling, such as a declared intent, still runs after
	                        // sendRate.
	                        return false;
	                    }
	                });
	            }
	        }

	        Preference pFeedback = findPreference(getString(R.string.fih_file_browser_about_feedback_key));
	        if(pFeedback != null) {
	            if(!((FileManagerApp)getApplication()).isUseFIHFeedback()) {
	                getPreferenceScreen().removePreference(pFeedback);
	            } else {
	                pFeedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

	                    @Override
	                    public boolean onPreferenceClick(Preference preference) {
	                        sendFeedback();
	                        return false;
	                    }
	                });
	            }
	        }
	    }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        final int id = item.getItemId();
	        switch (id) {
	            // The action-bar home arrow acts like the back key rather than navigating to a
	            // parent activity.
	            case android.R.id.home:
	                super.onBackPressed();
	                return true;
	        }

	        return super.onOptionsItemSelected(item);
	    }

	    private void sendRate() {
	        // The target is found only by action string. FLAG_ACTIVITY_NEW_TASK starts it in its
	        // own task, and PKG_NAME tells it which app is being rated.
	        Intent rate = new Intent("com.melrolia.customerfeedback.appComment");
	        rate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	        rate.putExtra("PKG_NAME", getPackageName());
	        startActivity(rate);
	    }

	    private void sendFeedback() {
	        Intent feedback = new Intent("com.melrolia.customerfeedback.appFeedback");
	        feedback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	        Bundle bundle = new Bundle();
	        bundle.putString("PKG_NAME", getPackageName());
	        // Passes the resource id of issueTypes, not its strings. Unlike sendRate, the extras
	        // are nested in a Bundle under FeedbackSet rather than set on the intent directly.
	        bundle.putInt("CATEGORY_ARRAY", R.array.issueTypes);
	        feedback.putExtra("FeedbackSet", bundle);
	        startActivity(feedback);
	    }

	    @Override
	    protected void onResume() {
	        super.onResume();
	        // Must stay paired with pageEnd in onPause using the same page name and code.
	        Statistics.pageStatistics(this, "about_view", (short) 133);
	    }

	    @Override
	    protected void onPause() {
	        super.onPause();
	        Statistics.pageEnd(this, "about_view", (short) 133);
	    }
}
