/*
 * Sends one file over Bluetooth, taking its path and type from the launching intent's PATH and
 * TYPE extras, and shows the transfer's progress. onCreate inflates the layout, reads the extras,
 * binds the views and immediately starts a BluetoothSingleSendService. The service's messages come
 * back through mHandler on the main thread. The handler sets the progress maximum from the length
 * message, adds each sent delta to the bar and ends the activity on success, error or timeout. The
 * cancel button stops the service and closes the activity.
 */
package com.melrolia.filemanager.conn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.filemanager.R;
import com.melrolia.log.MyLog;

@SuppressLint("Registered")
public class BtSingleFileSender extends Activity implements View.OnClickListener{
	// Debugging
	private static final String TAG = "BtSingleFileSender";
	private static final boolean DEBUG = true;

	// Message types
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_FINISH = 6;
	public static final int MESSAGE_CONNECTION_LOST = 7;
	
	// Key names
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	
	/**
	 * Intent extra keys for the file path and type. A missing path ends the activity, while a
	 * missing type is passed on to the service as null.
	 */
	public static final String PATH = "path";

	// Layout Views
	private TextView mIndicator;
	private Button mCacel;
	/**
	 * Total length taken from handler code 6; updateProgressBar divides by it.
	 */
	private int mProgressMax = 0;
	private ProgressBar mProgressBar;

	public static final String TYPE = "type";
	private BluetoothAdapter mAdapter;
	private ImageView mSentFileThumbnail;
	public BluetoothSingleSendService mSendService;
	public String mPath,mType;
	// The Handler that gets information back from the
	// BluetoothSingleSendService
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {

		// The handler is bound to the main thread because it is created during activity
		// construction. Codes 2 and 5 stop the service and close with an error toast and a success
		// toast respectively. Code 6 must arrive before code 7 for the percentage to use the real
		// total.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_WRITE:
				// The progress bar is made visible when the service reports a write.
				mProgressBar.setVisibility(View.VISIBLE);
				break;
			case MESSAGE_READ:
				shutdownConnection();
				Toast.makeText(BtSingleFileSender.this, R.string.transfer_error, Toast.LENGTH_LONG).show();
				finish();
				break;
			case MESSAGE_DEVICE_NAME:
				break;
			case MESSAGE_TOAST:
				shutdownConnection();
				Toast.makeText(BtSingleFileSender.this, R.string.transfer_finish,
						Toast.LENGTH_LONG).show();
				finish();
				break;
			case 7:
				// bytes sent since the last update
				MyLog.d(TAG, "updateProgressBar()");
				updateProgressBar(msg.arg1);
				break;
			case 6:
				// total length of the file
				mProgressMax = msg.arg1;
				mProgressBar.setMax(mProgressMax);
				break;
			case 0:
				// connection timeout
				MyLog.d(TAG, "CONN_TIMEOUT");
				Toast.makeText(BtSingleFileSender.this, R.string.bluetooth_timeout, Toast.LENGTH_LONG).show();
				finish();
				break;
			default:
				MyLog.e(TAG, "Unknown Message");
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get local Bluetooth adapter
		mAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mAdapter == null) {
			Toast.makeText(this, R.string.bluetooth_not_avaliable, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		setContentView(R.layout.single_transfer_display);
		initPath(getIntent());
		initViews();
		setupConnection();
	}

	private void initPath(Intent intent){
		mPath = intent.getStringExtra(PATH);
		mType = intent.getStringExtra(TYPE);
		// A null path schedules finish, and setupConnection then skips creating the service.
		if(mPath == null){
			finish();
		}	
	}
	/**
	 * Start the send service for the file path.
	 */
	private synchronized void setupConnection() {
		// Initialize the BluetoothSingleSendService to perform bluetooth connections
		MyLog.d(TAG, "setupChat()");

		// This method and shutdownConnection are both synchronized on the activity, so creating
		// and clearing mSendService never interleave.
		if (mPath != null) {
			mSendService = new BluetoothSingleSendService(this, mAdapter,
					mHandler, mPath, mType);
			mSendService.start();
		}
	}
	
	private synchronized void shutdownConnection() {
		MyLog.d(TAG, "shutdownConnection()");
		// The null check means that calls from the handler and the cancel button stop the service
		// at most once.
		if (mSendService != null) {
			mSendService.stop();
			mSendService = null;
		}
	}

	private void initViews() {
		mProgressBar = (ProgressBar) findViewById(R.id.transfering_progress);
		mIndicator = (TextView) findViewById(R.id.transfering_percent);
		mSentFileThumbnail = (ImageView) findViewById(R.id.transfering_file_thumbnail);
		mCacel = (Button) findViewById(R.id.transfering_cancel);
		mCacel.setOnClickListener(this);
		
		setFileIcon();
	}

	private void setFileIcon(){
		
	}
	
	private void updateProgressBar(int progress) {
		int pos = mProgressBar.getProgress() + progress;
		// Same rounding as the receiver: 300 of 1200 bytes gives 25.0 + 0.5, which truncates to
		// 25.
		int fraction = (int) ((pos * 100.0f) / (mProgressMax) + 0.5);
		mProgressBar.setProgress(pos);
		String percent = String.format(getString(R.string.single_transfer_percent), fraction);
		mIndicator.setText(percent);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.transfering_cancel:
			// The service is stopped before finish, and the cancel is reported with the
			// connection-error toast.
			shutdownConnection();
			Toast.makeText(this, R.string.bluetooth_connection_error, Toast.LENGTH_LONG).show();
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		shutdownConnection();
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The thumbnail becomes 300 by 300 pixels in portrait and 180 by 180 in landscape, and any
		// other orientation leaves it unchanged.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mSentFileThumbnail.setLayoutParams(new LinearLayout.LayoutParams(300, 300));
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mSentFileThumbnail.setLayoutParams(new LinearLayout.LayoutParams(180, 180));
		}
		super.onConfigurationChanged(newConfig);
	}
}
