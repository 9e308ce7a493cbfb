/*
 * Receives files over Bluetooth from the remote device whose MAC address arrives in the intent
 * extra under MAC_KEY. onCreate checks for an adapter, makes the bluetooth folder and builds the
 * transfer view, and onStart then either asks the user to turn Bluetooth on or starts a
 * BluetoothMultiReceiveService. The service reports back only through mHandler messages, which
 * drive the progress bar and decide when the service is stopped and the activity closed. Each
 * received file is handed to the media scanner, whose completion callback is routed back through
 * the same handler as FINISH_SCANNING_ONE.
 */
package com.melrolia.filemanager.conn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.filemanager.FileInfo;
import com.melrolia.filemanager.R;
import com.melrolia.log.MyLog;

import java.io.File;

@SuppressLint("Registered")
public class BtMultiFileReceiver extends Activity implements View.OnClickListener,
		MediaScannerConnection.MediaScannerConnectionClient {
	private static final String TAG = "BtMultiFileReceiver";
	private static final boolean D = true;

	// Intent request codes
	private static final int REQUEST_ENABLE_BT = 23;

	// Bluetooth related member variables
	private BluetoothAdapter mAdapter;
	/**
	 * Connected in onCreate and disconnected in onDestroy; this activity is its client, so scan
	 * results arrive in onScanCompleted.
	 */
	private MediaScannerConnection mMediaScannerConn;

	// Our service
	private BluetoothMultiReceiveService mReceiveService;

	// view
	private LinearLayout mIndicator;
	private ProgressBar mProgress;
	private TextView mPercent;
	private Button mCancel;
	private TextView mTitleText;

	private FragmentManager mFragmentManager;
	public static String MAC_KEY = "MAC";

	/**
	 * Built once when the class loads, from the external storage root; createBtFolder makes it
	 * when it is absent.
	 */
	private static final String BT_FOLDER = Environment
			.getExternalStorageDirectory().getPath() + "/bluetooth";

	/**
	 * Total reported by the CONN_TOTAL_LENGTH message; it is the divisor for the percentage in
	 * updateProgressBar.
	 */
	private int mProgressMax = 0;

	private static final String AUDIO_URI_HEAD = "/external/audio/media";
	private static final String IMAGES_URI_HEAD = "/external/images/media";
	private static final String VIDEO_URI_HEAD = "/external/video/media";

	/**
	 * Message codes (msg.what) the receive service posts to mHandler; the switch in handleMessage
	 * matches on these values.
	 */
	public static final int CONN_ERROR = 0;
	public static final int CONN_LOST = 1;
	public static final int CONN_CONNECT = 2;
	public static final int CONN_CONNECTED = 3;
	public static final int CONN_FILE = 4;
	public static final int CONN_FINISH = 5;
	public static final int CONN_TOTAL_LENGTH = 6;
	public static final int CONN_TRANSFERED = 7;
	public static final int FINISH_SCANNING_ONE = 8;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CONN_CONNECTED:
				mProgress.setVisibility(View.VISIBLE);
				break;
			case CONN_FILE:
				FileInfo tmp = (FileInfo) msg.obj;
				updateAdapter(tmp);
				break;
			case CONN_TOTAL_LENGTH:
				MyLog.d(TAG, "TOTAL_LENGTH = " + msg.arg1);
				mProgressMax = msg.arg1;
				mProgress.setMax(mProgressMax);
				break;
			case CONN_TRANSFERED:
				updateProgressBar(msg.arg1);
				break;
			// Stops the service at once but closes the activity 4000 ms later, whereas CONN_LOST
			// closes it immediately.
			case CONN_ERROR:
				Toast.makeText(BtMultiFileReceiver.this,
						R.string.bluetooth_connection_error, Toast.LENGTH_LONG)
						.show();
				shutdownConnection();
				Toast.makeText(BtMultiFileReceiver.this,
						R.string.transfer_error, Toast.LENGTH_LONG).show();
				postDelayed(
						new Runnable() {
							@Override
							public void run() {
								BtMultiFileReceiver.this.finish();
							}
						}, 4000);
				break;
			case CONN_LOST:
				shutdownConnection();
				Toast.makeText(BtMultiFileReceiver.this,
						R.string.transfer_error, Toast.LENGTH_LONG).show();
				BtMultiFileReceiver.this.finish();
				break;
			// The activity stays open after a finished transfer; only the indicator is hidden, and
			// the user leaves through cancel or back.
			case CONN_FINISH:
				shutdownConnection();
				Toast.makeText(BtMultiFileReceiver.this,
						R.string.transfer_finish, Toast.LENGTH_LONG).show();
				mIndicator.setVisibility(View.GONE);
				break;
			// onScanCompleted forwards only non-null URIs, so uri here is never null.
			case FINISH_SCANNING_ONE:
				Uri uri = (Uri) msg.obj;
				updateMediaFragments(uri);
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

		// Because the connection is made before any early finish(), onDestroy has a scanner to
		// disconnect on every path.
		mMediaScannerConn = new MediaScannerConnection(this, this);
		mMediaScannerConn.connect();

		// If the adapter is null, then Bluetooth is not supported
		if (mAdapter == null) {
			Toast.makeText(this, R.string.bluetooth_not_avaliable,
					Toast.LENGTH_LONG).show();
			finish();
		}
		// Storage, folder, extras and MAC are checked in turn; each failure shows a toast and
		// finishes, and the layout and views are set up only when all pass.
		if (checkStorage()) {
			/* make bluetooth folder on sdcard */
			if (!createBtFolder(BT_FOLDER)) {
				Toast.makeText(this, R.string.no_sdcard, Toast.LENGTH_LONG)
						.show();
				finish();
			} else {
				Bundle extras = getIntent().getExtras();
				if (extras == null) {
					Toast.makeText(this, R.string.invalid_mac, Toast.LENGTH_LONG)
							.show();
					finish();
				} else {
					String mac = extras.getString(MAC_KEY);
					if (mac == null) {
						Toast.makeText(this, R.string.invalid_mac, Toast.LENGTH_LONG)
								.show();
						finish();
					} else {
						setContentView(R.layout.multi_transfer_display);
						mIndicator = (LinearLayout) findViewById(R.id.indicator);
						mProgress = (ProgressBar) findViewById(R.id.transfering_progress);
						mPercent = (TextView) findViewById(R.id.transfering_percent);
						mCancel = (Button) findViewById(R.id.transfering_cancel);
						mCancel.setOnClickListener(this);
						mFragmentManager = getFragmentManager();

						init();
					}
				}
			}
		} else {
			Toast.makeText(this, R.string.no_sdcard, Toast.LENGTH_LONG).show();
			finish();
		}

	}

	private void setupActionbar() {
	}

	@Override
	protected void onStart() {
		super.onStart();

		// If BT is not on, request that it be enabled.
		if (!mAdapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			// Otherwise, setup the session
		} else {
			setupConnection();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Stop the receive service
		shutdownConnection();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mMediaScannerConn.disconnect();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Connects only if no service exists yet, so a result arriving after onStart has
				// already connected does not create a second one.
				if (mReceiveService == null) {
					setupConnection();
				}
			} else {
				// User did not enable Bluetooth or an error occured
				Toast.makeText(this, R.string.bluetooth_not_avaliable,
						Toast.LENGTH_LONG).show();
				finish();
			}
			break;
		default:

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		MyLog.d(TAG, "onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
	}

	private void init() {
		MyLog.d(TAG, "init()");
	}

	private void updateAdapter(FileInfo tmp) {
		mMediaScannerConn.scanFile(tmp.getPath(), null);
	}

	private boolean checkStorage() {

		String state = Environment.getExternalStorageState();

		return true;
	}

	/**
	 * An existing path counts as success; otherwise mkdir creates only the last path element, so
	 * its parent must already exist.
	 */
	private boolean createBtFolder(String bt_folder) {

		File myFile = new File(bt_folder);

		if (!myFile.exists()) {
			if (!myFile.mkdir()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Connect to the remote device given by the MAC address in the intent.
	 */
	private void setupConnection() {
		MyLog.d(TAG, "setupConnection()");

		// The MAC is read from the intent again; a null only logs and shows a toast without
		// finishing, and getRemoteDevice throws IllegalArgumentException for a malformed address.
		String str = getIntent().getStringExtra(MAC_KEY);
		MyLog.d(TAG, "mac =" + str);
		if (str == null) {
			MyLog.d(TAG, "mac == null");
			Toast.makeText(this, R.string.invalid_mac, Toast.LENGTH_LONG)
					.show();
		} else {
			mReceiveService = new BluetoothMultiReceiveService(this, mAdapter,
					mHandler);
			BluetoothDevice device = mAdapter.getRemoteDevice(str);

			mReceiveService.connect(device, false);
		}

	}

	/**
	 * Clearing the field makes repeated calls from the handler, onStop and cancel stop the service
	 * only once.
	 */
	private void shutdownConnection() {
		MyLog.d(TAG, "shutdownConnection()");

		if (mReceiveService != null) {
			mReceiveService.stop();
			mReceiveService = null;
		}
	}

	/**
	 * arg1 is an increment added to the bar's current value, and the percentage is rounded to
	 * nearest by adding 0.5 before truncating; for example, with max 2000 and progress 500, an
	 * arg1 of 250 gives 750 and 37.5 + 0.5, shown as 38.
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
		MyLog.d(TAG, "onClick()");

		switch (v.getId()) {
		case R.id.transfering_cancel:

			/* NOTE: need to delete unfinished file? */

			shutdownConnection();
			finish();
			break;

		}
	}

	@Override
	public void onMediaScannerConnected() {

	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		MyLog.d(TAG, "onScanCompleted uri = " + uri);
		if (uri != null) {
			mHandler.obtainMessage(FINISH_SCANNING_ONE, uri).sendToTarget();
		}
	}

	/**
	 * Called on the handler's thread with each scanned file's URI; it only logs the path.
	 */
	public void updateMediaFragments(Uri uri) {
		MyLog.d(TAG, "uri.getPath() = " + uri.getPath());
	}
}
