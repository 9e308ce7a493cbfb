/*
 * Sends files over Bluetooth, taking their paths from the intent extras keyed PHOTO, VIDEO, MUSIC
 * and FILES. onCreate checks for an adapter and extras, builds the same transfer view as the
 * receiver, and at once starts a BluetoothMultiSendService with a map from each key to its list of
 * paths. The service reports through mHandler: transfer messages advance the progress bar, and
 * finish, lost and timeout messages close the activity. Cancel and onDestroy both stop the service
 * through shutdownConnection.
 */
package com.melrolia.filemanager.conn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.filemanager.R;
import com.melrolia.log.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("Registered")
public class BtMultiFileSender extends Activity implements View.OnClickListener {
	private static final String TAG = "BtMultiFileSender";
	private static final boolean D = true;

	// Bluetooth related member variables
	private BluetoothAdapter mAdapter;

	// Our service
	private BluetoothMultiSendService mSendService;

	// view
	private LinearLayout mIndicator;
	private ProgressBar mProgress;
	private TextView mPercent;
	private Button mCancel;

	private ContentResolver mResolver;
	private FragmentManager mFragmentManager;

	/**
	 * Set by the CONN_TOTAL_LENGTH message and used as the divisor for the percentage in
	 * updateProgressBar.
	 */
	private int mProgressMax = 0;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CONN_FILE:
				mProgress.setProgress(mProgress.getProgress() + 1);
				break;
			case CONN_TRANSFERED:
				updateProgressBar(msg.arg1);
				break;
			case CONN_TOTAL_LENGTH:
				mProgressMax = msg.arg1;
				mProgress.setMax(mProgressMax);
				break;
			case CONN_CONNECTED:
				break;
			case CONN_LOST:
				shutdownConnection();
				Toast.makeText(BtMultiFileSender.this,
						R.string.transfer_error, Toast.LENGTH_LONG).show();
				finish();
				break;
			case CONN_FINISH:
				shutdownConnection();
				Toast.makeText(BtMultiFileSender.this,
						R.string.transfer_finish, Toast.LENGTH_LONG).show();
				finish();
				break;
			// Finishes without calling shutdownConnection here; onDestroy stops the service
			// afterwards.
			case CONN_TIMEOUT:
				MyLog.d(TAG, "CONN_TIMEOUT");
				Toast.makeText(BtMultiFileSender.this, R.string.bluetooth_timeout,
						Toast.LENGTH_LONG).show();
				finish();
				break;
			default:
				MyLog.e(TAG, "Unknown Message");
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupActionbar();

		// Get local Bluetooth adapter
		mAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mAdapter == null) {
			Toast.makeText(this, R.string.bluetooth_not_avaliable,
					Toast.LENGTH_LONG).show();
			finish();
			// Returning here keeps the rest of onCreate from running, including setContentView and
			// the start of a connection.
			return;
		}

		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			Toast.makeText(this, R.string.no_files_to_sent, Toast.LENGTH_LONG)
					.show();
			finish();
			return;
		}

		setContentView(R.layout.multi_transfer_display);
		mIndicator = (LinearLayout) findViewById(R.id.indicator);
		mProgress = (ProgressBar) findViewById(R.id.transfering_progress);
		mPercent = (TextView) findViewById(R.id.transfering_percent);
		mCancel = (Button) findViewById(R.id.transfering_cancel);
		mCancel.setOnClickListener(this);
		mFragmentManager = getFragmentManager();
		mResolver = getContentResolver();

		init();
		// The connection starts directly in onCreate; Bluetooth is not checked or enabled first,
		// unlike in the receiver's onStart.
		setupConnection();
	}

	private void setupActionbar() {
	}

	private void init() {
		MyLog.d(TAG, "init()");

		Bundle extras = getIntent().getExtras();

		int total_files = 0;

		if (total_files > 0) {
			mProgress.setVisibility(View.VISIBLE);
			mProgress.setMax(total_files);
		}

	}

	/**
	 * Start a fresh send service, stopping any running one.
	 */
	private synchronized void setupConnection() {
		// synchronized with shutdownConnection, so starting and stopping mSendService cannot
		// interleave; any running service is stopped before a new one is made.
		MyLog.d(TAG, "setupConnection()");

		if (mSendService != null) {
			mSendService.stop();
			mSendService = null;
		}

		// The paths to send come from the intent, by kind, under the keys the service reads.
		HashMap<String, ArrayList<String>> fileLists = new HashMap<String, ArrayList<String>>();
		// Photos, videos and music go into fresh lists, so a missing extra gives an empty list;
		// the FILES entry is stored as returned and is null when that extra is absent.
		ArrayList<String> photos = new ArrayList<String>();
		getImagePathsList(photos);
		fileLists.put(PHOTO, photos);
		ArrayList<String> videos = new ArrayList<String>();
		getVideoPathsList(videos);
		fileLists.put(VIDEO, videos);
		ArrayList<String> music = new ArrayList<String>();
		getMusicPathsList(music);
		fileLists.put(MUSIC, music);
		fileLists.put(FILES, getIntent().getStringArrayListExtra(FILES));

		mSendService = new BluetoothMultiSendService(this, mAdapter, mHandler,
				fileLists);
		mSendService.start();
	}

	/**
	 * Appends to the caller's list and leaves it unchanged when the extra is missing; the video
	 * and music helpers below follow the same pattern.
	 */
	private void getImagePathsList(List<String> imgList) {
		ArrayList<String> paths = getIntent().getStringArrayListExtra(PHOTO);
		if (paths != null) {
			imgList.addAll(paths);
		}
	}

	private void getVideoPathsList(List<String> videoList) {
		ArrayList<String> paths = getIntent().getStringArrayListExtra(VIDEO);
		if (paths != null) {
			videoList.addAll(paths);
		}
	}

	private void getMusicPathsList(List<String> musicList) {
		ArrayList<String> paths = getIntent().getStringArrayListExtra(MUSIC);
		if (paths != null) {
			musicList.addAll(paths);
		}
	}

	private synchronized void shutdownConnection() {
		MyLog.d(TAG, "shutdownConnection()");

		if (mSendService != null) {
			mSendService.stop();
			mSendService = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		MyLog.d(TAG, "onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The service is stopped before super.onDestroy(), which also covers finishes that skip
	 * shutdownConnection, such as a timeout.
	 */
	@Override
	protected void onDestroy() {
		shutdownConnection();
		super.onDestroy();
	}

	/**
	 * arg1 is added to the bar's current value, and the percentage is rounded to nearest; for
	 * example, with max 1000 and progress 300, an arg1 of 125 gives 425 and 42.5 + 0.5, shown as
	 * 43.
	 */
	private void updateProgressBar(int arg1) {
		int progress = mProgress.getProgress() + arg1;
		int value = (int) (progress * 100.0F / mProgressMax + 0.5);
		mProgress.setProgress(progress);

		String text = String.format(
				getString(R.string.single_transfer_percent), value);
		mPercent.setText(text);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.transfering_cancel:

			/* NOTE: need to delete unfinished file? */

			shutdownConnection();
			finish();
		}
	}

	/**
	 * Intent extras: ArrayList<String> of the paths to send, by kind.
	 */
	public static final String PHOTO = "photo";
	public static final String VIDEO = "video";
	public static final String MUSIC = "music";
	public static final String FILES = "files";

	/**
	 * These are the codes mHandler switches on. CONN_ERROR, CONN_LOST, CONN_CONNECTED and
	 * CONN_TIMEOUT have different numbers from the receiver's codes of the same names, so each
	 * service must post its own activity's values.
	 */
	public static final int CONN_FILE = 4;
	public static final int CONN_TOTAL_LENGTH = 6;
	public static final int CONN_TRANSFERED = 7;
	public static final int CONN_ERROR = 1;
	public static final int CONN_LOST = 2;
	public static final int CONN_CONNECTED = 3;
	public static final int CONN_FINISH = 5;
	public static final int CONN_TIMEOUT = 0;
}
