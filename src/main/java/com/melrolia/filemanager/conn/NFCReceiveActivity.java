/*
 * Handles an NDEF-discovered intent whose first record carries a '#'-separated payload. The
 * payload holds the transfer type and the sender's MAC, plus file counts and a sender name for
 * multi transfers. Once the payload is validated, a stored auto-receive flag either starts the
 * matching Bluetooth receiver immediately or leads to a prompt. The prompt lets the user accept,
 * cancel or turn auto-accept on. Accepting opens BtMultiFileReceiver or BtSingleFileReceiver with
 * the MAC under BtSingleFileReceiver.MAC_KEY.
 */
package com.melrolia.filemanager.conn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.filemanager.R;
import com.melrolia.log.MyLog;

import java.nio.charset.Charset;

@SuppressLint("Registered")
public class NFCReceiveActivity extends Activity implements View.OnClickListener{
	private static final String TAG = "NFCReceiveActivity";
	private static final boolean D = true;

	private TextView mIndicator;
	private CheckBox mCheck;
	private Button mAccept;
	private Button mCancel;

	/**
	 * Both stay null when the intent is not an NDEF discovery, so accepting then only logs a type
	 * error.
	 */
	private String mType,mMac;
	/**
	 * Counts for the guide text. They are filled only for multi payloads and otherwise stay at 0.
	 */
	private int mPhotos = 0, mVideos = 0, mSongs = 0, mFiles = 0;
	private String mSender;

	private NfcAdapter mNfcAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

		if (mNfcAdapter == null) {
			MyLog.e(TAG, "No NFC device.");
			Toast.makeText(this, R.string.nfc_not_avaliable, Toast.LENGTH_LONG).show();
			finish();
		} else {
			Intent intent = getIntent();
			if (intent == null) {
				MyLog.e(TAG, "Intent is null.");
				Toast.makeText(this, R.string.nfc_not_avaliable, Toast.LENGTH_LONG).show();
				finish();
			} else {
				String action = intent.getAction();
				if(D) MyLog.d(TAG, "action = " + action);
				// Any other action skips parsing and goes straight to the prompt with no type set.
				if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
					Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
					// Only the first message is read, and below only its first record; any further
					// ones are ignored.
					if (rawMsgs == null || rawMsgs.length == 0 || !(rawMsgs[0] instanceof NdefMessage)) {
						MyLog.e(TAG, "No NDEF message.");
						finish();
						return;
					}
					NdefMessage msg = (NdefMessage) rawMsgs[0];
					NdefRecord[] records = msg.getRecords();
					if (records == null || records.length == 0) {
						MyLog.e(TAG, "No NDEF record.");
						finish();
						return;
					}
					NdefRecord record = records[0];

					// payload: type#mac[#photos#videos#songs#files#sender]
					String payload = new String(record.getPayload(),Charset.forName("US-ASCII"));
					if(D) MyLog.d(TAG, "payload = " + payload);
					// split drops trailing empty fields, so "single#<mac>#" yields 2 elements.
					// args[1] must pass checkBluetoothAddress, which expects colon-separated
					// uppercase hex.
					String[] args = payload.split("#");
					if (args.length < 2 || !BluetoothAdapter.checkBluetoothAddress(args[1])) {
						MyLog.e(TAG, "Invalid payload.");
						finish();
						return;
					}
					mType = args[0];
					mMac = args[1];
					if(D){
						MyLog.d(TAG, "type = " + mType);
						MyLog.d(TAG, "mac = " + mMac);
					}
					if ("multi".equals(mType)){
						// A multi payload needs 7 fields. For example,
						// "multi#<mac>#3#1#0#2#<sender>" gives photos 3, videos 1, songs 0 and
						// files 2, with the sender in args[6].
						if (args.length < 7) {
							MyLog.e(TAG, "Invalid payload.");
							finish();
							return;
						}
						try {
							mPhotos = Integer.parseInt(args[2]);
							mVideos = Integer.parseInt(args[3]);
							mSongs  = Integer.parseInt(args[4]);
							mFiles  = Integer.parseInt(args[5]);
						} catch (NumberFormatException e) {
							MyLog.e(TAG, "Invalid payload.");
							finish();
							return;
						}
						mSender = args[6];
					}

					SharedPreferences sp = getSharedPreferences("default", MODE_PRIVATE);
					// This flag is written only by doAutoAccept, under the same preferences file
					// and key.
					boolean accpet = sp.getBoolean("isAutoReceive", false);
					if(D) MyLog.d(TAG, "accpet = " + accpet);

					// With auto-receive on, the matching receiver starts and this screen closes
					// before any layout is inflated.
					if (accpet){
							doAccept();
							finish();
							return;					
					}else if (!"multi".equals(mType) && !"single".equals(mType)){
						if(D) MyLog.e(TAG, "Type error in payload.");
					}
					
				}

				setContentView(R.layout.nfc_receiver);

				mIndicator = (TextView) findViewById(R.id.guide);
				mCheck = (CheckBox) findViewById(R.id.auto_accept);
				mCheck.setOnClickListener(this);

				mAccept = (Button) findViewById(R.id.accept);
				mAccept.setOnClickListener(this);

				mCancel = (Button) findViewById(R.id.cancel);
				mCancel.setOnClickListener(this);

				// Only a multi payload fills the guide with the four counts and the sender; other
				// types keep the layout's own text.
				if ("multi".equals(mType)){
					String args = String.format(getString(R.string.nfc_guide), mPhotos, mVideos, mSongs, mFiles, mSender);
					mIndicator.setText(args);
				}
			}
		}
	}	

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.cancel:
			doCancel();
			break;
		case R.id.auto_accept:
			doAutoAccept();
			break;
		case R.id.accept:
			doAccept();
			finish();
			break;
		}
	}

	/**
	 * Both branches pass the MAC under BtSingleFileReceiver.MAC_KEY, the key that the receivers
	 * read. A missing receiver activity is only logged, so the user sees nothing.
	 */
	private void doAccept(){
		if(D) MyLog.d(TAG, "mType = " + mType);
		if("multi".equals(mType)){
			Intent i = new Intent(this, BtMultiFileReceiver.class);
			i.putExtra(BtSingleFileReceiver.MAC_KEY, mMac);
			try{
				startActivity(i);
			}catch(ActivityNotFoundException e){
				MyLog.custException(TAG, "", e);
			}
		}else if("single".equals(mType)){
			Intent i = new Intent(this, BtSingleFileReceiver.class);
			i.putExtra(BtSingleFileReceiver.MAC_KEY, mMac);
			try{
				startActivity(i);
			}catch(ActivityNotFoundException e){
				MyLog.custException(TAG, "", e);
			}
		}else{
			if(D) MyLog.e(TAG, "Type error in payload.");
		}
	}

	private void doCancel(){
		finish();
	}

	private void doAutoAccept() {
		boolean checked = mCheck.isChecked();
		if(D) MyLog.d(TAG, "doAutoAccept(), checked = " + checked);
		// Every click writes the box state to the preference, so unchecking turns auto-receive off.
		SharedPreferences sp = getSharedPreferences("default", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("isAutoReceive", checked);
		editor.commit();
	}

}
