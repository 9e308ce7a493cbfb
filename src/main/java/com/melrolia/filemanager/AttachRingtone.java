/*
 * Lets the user pick a contact and returns its URI to whatever started this activity. On first
 * creation it launches the contacts app's picker through an explicit component. After recreation
 * it restores the picked URI from saved state instead of launching the picker again.
 * onActivityResult finishes in every non-OK case and answers RESULT_OK only when the picked URI
 * belongs to the contacts provider's authority.
 */
package com.melrolia.filemanager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.Toast;

public class AttachRingtone extends Activity{
	private static final String CONTACT_URI_KEY = "contact_uri";
	
	private static final int REQUEST_CROP_PHOTO = 2;
	private static final int REQUEST_PICK_CONTACT = 1;
	
	/**
	 * Set from the picker result and carried across recreation under CONTACT_URI_KEY.
	 */
	Uri mContactUri;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		if (icicle != null) {
			mContactUri = (Uri) icicle.getParcelable(CONTACT_URI_KEY);
		} else {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setComponent(new ComponentName("com.android.contacts", "com.android.contacts.activities.ContactSelectionActivity"));
			intent.setType("vnd.android.cursor.item/contact");
			try {
				startActivityForResult(intent, REQUEST_PICK_CONTACT);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getApplicationContext(), R.string.fih_file_browser_error_gen_operation, Toast.LENGTH_SHORT).show();
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved before a pick, so a restored activity can still have a null URI.
        if (mContactUri != null) {
            outState.putParcelable(CONTACT_URI_KEY, mContactUri);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // If the contact pick did not succeed, just finish the current Activity.
        if(resultCode != RESULT_OK) {
    		finish();
    	}else{
		    if (requestCode == REQUEST_PICK_CONTACT) {
		        // Find out which URI they picked.
		        mContactUri = data.getData();
	
		        // As long as the URI authority is for the contacts provider, we're good.
		        final String strAuthority = mContactUri.getAuthority();
				// The authority is compared with that of ContactsContract.Contacts.CONTENT_URI,
				// and a null authority or any other provider cancels.
				if (strAuthority != null &&
		                strAuthority.equals(ContactsContract.Contacts.CONTENT_URI.getAuthority())) {
		            // Hand the picked contact back to the caller.
					Intent myIntent = getIntent();
		            // setData returns the same launching intent, so the caller gets back its own
		            // extras with the contact URI as data.
		            setResult(RESULT_OK, myIntent.setData(mContactUri));
		            finish();
				} else {
					setResult(RESULT_CANCELED);
					finish();
				}
		    }
    	}
	}	
}
