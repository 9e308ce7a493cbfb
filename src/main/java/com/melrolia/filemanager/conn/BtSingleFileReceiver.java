/*
 * Receives a single file over Bluetooth from the device whose MAC address arrives in the launching
 * intent's extras, and shows progress, a thumbnail and the outcome. onCreate checks the adapter
 * and the MAC and builds the views. onStart checks external storage, makes the receive folder, and
 * then either asks for Bluetooth to be enabled or calls setupConnection. onStop tears the
 * connection down, so each start creates a fresh BluetoothSingleReceiveService. That service
 * reports back through mHandler, which drives the progress bar, records the incoming FileInfo and
 * ends the session, while a MediaScannerConnection lives from onCreate to onDestroy and posts scan
 * results onto the same handler.
 */
package com.melrolia.filemanager.conn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.filemanager.FileInfo;
import com.melrolia.filemanager.R;
import com.melrolia.log.MyLog;

import java.io.File;

@SuppressLint("Registered")
public class BtSingleFileReceiver extends Activity implements View.OnClickListener,
		MediaScannerConnection.MediaScannerConnectionClient {
	
	public static final boolean D = true;
	// Debugging
	public static final String TAG = "BtSingleFileReceiver";
	public static final boolean DEBUG = true;

	// Message types
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_UNABLE_TO_CONNECT = 5;
	public static final int MESSAGE_FINISH = 6;
	public static final int MESSAGE_INTERRUPT = 7;
	public static final int MESSAGE_NO_SPACE = 8;

	public static final int FINISH_SCANNING = 10;

	// Key names
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	/**
	 * Extra key under which callers such as NFCReceiveActivity put the sender's MAC. It is read in
	 * onCreate, onStart and setupConnection.
	 */
	public static String MAC_KEY = "MAC";

	public static String filePath;
	public static String fileType;

	/**
	 * Resolved once when the class loads, so it reflects the external storage path at that moment.
	 * onStart creates this folder before connecting.
	 */
	public static String DIR_PATH = Environment.getExternalStorageDirectory().getPath() + "/bluetooth/";

	public BluetoothAdapter mBluetoothAdapter;
	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	public static final int REQUEST_ENABLE_BT = 87;
	private Button mCancel;
	private TextView mPercent;
	private ProgressBar mProgressBar;
	/**
	 * Total file length taken from handler code 6. updateProgressBar divides by it, so percentages
	 * are meaningful only after that message has arrived.
	 */
	private int mProgressMax = 0;
	public BluetoothSingleReceiveService mReceiveService;
	
	private ImageView mReceivedFileThumbnail;
	private MediaScannerConnection mMediaScannerConn;
	/**
	 * Set from the MESSAGE_DEVICE_NAME message and read when the transfer finishes and when
	 * thumbnails are built. It is null until that message arrives.
	 */
	private FileInfo mFileInfo;

	// The Handler that gets information back from the
	// BluetoothSingleReceiveService
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {

		// The handler is created without a Looper argument while the activity is being
		// constructed, so it binds to the main thread and every case below may touch views
		// directly. Codes 0, 1 and 5 all call shutdownConnection, which does nothing once
		// mReceiveService is null, so more than one ending message stops the service only once.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// connection failed
				Toast.makeText(BtSingleFileReceiver.this, R.string.bluetooth_connection_error,
						Toast.LENGTH_LONG).show();
				// The connection is stopped right away, but finish is deferred by 4000 ms, so both
				// error toasts appear over the screen before it closes.
				shutdownConnection();
				Toast.makeText(BtSingleFileReceiver.this, R.string.transfer_error, Toast.LENGTH_LONG).show();
				postDelayed(new Runnable(){

					@Override
					public void run() {
						finish();
					}
					
				}, 4000);
				break;
			case 1:
				// transfer error
				shutdownConnection();
				Toast.makeText(BtSingleFileReceiver.this, R.string.transfer_error, Toast.LENGTH_LONG).show();
				finish();
				break;
			case MESSAGE_WRITE:
				break;
			case MESSAGE_DEVICE_NAME:
				// save the received file's info
				mFileInfo = (FileInfo) msg.obj;
				MyLog.d(TAG, "fileInfo getType = " + mFileInfo.getType());
				MyLog.d(TAG, "fileInfo getPath = " + mFileInfo.getPath());
				break;
			case 5:
				// transfer finished
				updateView(mFileInfo);
				// Hiding the cancel button leaves the finished screen in place. Unlike the error
				// cases, this case does not call finish.
				mCancel.setVisibility(View.GONE);
				shutdownConnection();
				Toast.makeText(BtSingleFileReceiver.this, R.string.transfer_finish,
						Toast.LENGTH_LONG).show();
				break;
			case 6:
				// total length of the file
				MyLog.d(TAG, "TOTAL_LENGTH = " + msg.arg1);
				// The total is stored before setMax so that later progress updates compute their
				// percentage against it.
				mProgressMax = msg.arg1;
				mProgressBar.setMax(mProgressMax);
				break;
			case 7:
				// bytes received since the last update
				updateProgressBar(msg.arg1);
				break;
			case FINISH_SCANNING:
				// This message is posted by onScanCompleted, which runs off the main thread, so
				// the thumbnail work happens here on the main thread.
				Uri newUri = (Uri) msg.obj;
				getMediaThumbnailAndShow(newUri);
				break;
			default:
				MyLog.e(TAG, "Unknown Message");
				break;
			}
		}

	};

	private void updateView(FileInfo info) {
		if (info == null) {
			return;
		}
		mMediaScannerConn.scanFile(info.getPath(), null);
	}

	private void showFileThumbnail() {
		mFileInfo.getPath();
		int resId = 0;
		mReceivedFileThumbnail.setImageResource(resId);
	}
	
	private void getApkThumbnailAndShow() {
		final String PATH = mFileInfo.getPath();
		PackageManager pm = getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(PATH, 1);
		// getPackageArchiveInfo returns null when the file cannot be parsed as a package, and in
		// that case the thumbnail is left unchanged.
		if (info != null) {
			ApplicationInfo appInfo = info.applicationInfo;
			// Pointing sourceDir and publicSourceDir at the archive path lets loadIcon read the
			// icon from the uninstalled APK file.
			if (Build.VERSION.SDK_INT >= 8) {
				appInfo.sourceDir = PATH;
				appInfo.publicSourceDir = PATH;
			}
			appInfo.loadIcon(pm);
			mReceivedFileThumbnail.setImageDrawable(appInfo.loadIcon(pm));
		}
	}

	private void getMediaThumbnailAndShow(Uri newUri) {
		mFileInfo.getType();
		// The scanned Uri's last path segment is parsed as a numeric id. A non-numeric segment
		// throws NumberFormatException on the main thread.
		if (newUri == null) {
			return;
		}
		Long.valueOf(Long.parseLong(newUri.getLastPathSegment()));
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// The scanner is connected here and disconnected in onDestroy, so the client spans the
		// whole activity lifetime. onScanCompleted is its callback.
		mMediaScannerConn = new MediaScannerConnection(this, this);
		mMediaScannerConn.connect();
		
		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.bluetooth_not_avaliable, Toast.LENGTH_LONG).show();
			// finish only schedules closing, so execution continues into the extras check below.
			finish();
		}

		/*
		 * Try to get MAC address from intent's extras; if no MAC address is
		 * stored in extras, show a toast and close
		 */
		Intent callIntent = getIntent();
		final Bundle extras = callIntent.getExtras();

		// When the extras bundle or the MAC is missing, the layout is never inflated and the view
		// fields stay null.
		if (extras == null) {
			Toast.makeText(this, R.string.invalid_mac, Toast.LENGTH_LONG).show();
			finish();
		} else {
			String mac = extras.getString(MAC_KEY);
			if (mac == null) {
				Toast.makeText(this, R.string.invalid_mac, Toast.LENGTH_LONG).show();
				finish();
			} else {
				setContentView(R.layout.single_transfer_display);
				initViews();
			}
		}

	}

	/**
	 * mkdir creates only the last path component, and its result is ignored. The method returns
	 * true in every case.
	 */
	private boolean checkFolder(String path) {
		File file = new File(path);
		if (!file.exists()) {
			file.mkdir();
		}
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Passing true demands writable storage, so a read-only mount also ends the activity.
		if (hasStorage(true)) {
			checkFolder(DIR_PATH);

			final Bundle extras = getIntent().getExtras();
			extras.getString(MAC_KEY);
			// If Bluetooth is not on, request that it be enabled.
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);

				// Otherwise, setup the session
			} else {
				setupConnection();
			}
		} else {
			Toast.makeText(this, R.string.sdcard_not_avaliable, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Paired with onStart, this keeps the connection alive only while the activity is started;
		// coming back to the activity builds a new service.
		shutdownConnection();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode != Activity.RESULT_OK) {
				// User did not enable Bluetooth or an error occurred
				Toast.makeText(this, R.string.bluetooth_not_avaliable, Toast.LENGTH_LONG).show();
				finish();
			} else if (mReceiveService == null) {
				setupConnection();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns true for a fully mounted volume. A read-only mount counts only when
	 * requireWriteAccess is false, and every other state returns false.
	 */
	private boolean hasStorage(boolean requireWriteAccess) {
		final String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else if (!requireWriteAccess
				&& Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Connect the receive service to the device given by the MAC address.
	 */
	private void setupConnection() {
		// Initialize the BluetoothSingleReceiveService to perform bluetooth connections
		MyLog.d(TAG, "setupConnection()");

		// The MAC is read again from the intent rather than cached, so this method depends only on
		// the launching extras.
		String mac = getIntent().getStringExtra(MAC_KEY);
		MyLog.d(TAG, "mac =" + mac);

		if (mac == null) {
			MyLog.d(TAG, "mac == null");
			Toast.makeText(this, R.string.invalid_mac, Toast.LENGTH_LONG).show();
		} else {
			mReceiveService = new BluetoothSingleReceiveService(this,
					mBluetoothAdapter, mHandler);
			// getRemoteDevice throws IllegalArgumentException for a malformed address.
			// NFCReceiveActivity checks the format before launching this activity.
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
				mReceiveService.connect(device, false);
		}
	}

	private void shutdownConnection() {
		MyLog.d(TAG, "shutdownConnection()");
		// The null check means that calls from the handler, onStop and the cancel button stop the
		// service at most once per setup.
		if (mReceiveService != null) {
			mReceiveService.stop();
			mReceiveService = null;
		}
	}

	private void initViews() {
		mProgressBar = (ProgressBar) findViewById(R.id.transfering_progress);
		mCancel = (Button) findViewById(R.id.transfering_cancel);
		mCancel.setOnClickListener(this);
		mPercent = (TextView) findViewById(R.id.transfering_percent);
		mReceivedFileThumbnail = (ImageView) findViewById(R.id.transfering_file_thumbnail);
	}

	private void updateProgressBar(int progress) {
		int pos = mProgressBar.getProgress() + progress;
		// Adding 0.5 before truncating rounds to the nearest percent. For example, with
		// mProgressMax 2000, a current value of 400 and a delta of 100, pos is 500 and fraction is
		// (int)(25.0 + 0.5) = 25.
		int fraction = (int) ((pos * 100.0f) / (mProgressMax) + 0.5);
		mProgressBar.setProgress(pos);
		String percent = String.format(
				getString(R.string.single_transfer_percent), fraction);
		mPercent.setText(percent);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.transfering_cancel:
			// Cancelling stops the service first, then reports the stop with the connection-error
			// toast and closes the activity.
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
		super.onDestroy();
		// Releases the scanner connection opened in onCreate.
		mMediaScannerConn.disconnect();
	}
	
	@Override
	public void onMediaScannerConnected() {
	}

	@Override
	public void onScanCompleted(String path, Uri newUri) {
		MyLog.d(TAG, "onScanCompleted path = " + path);
		MyLog.d(TAG, "onScanCompleted uri = " + newUri);
		// This runs on the scanner's thread; handing the Uri to mHandler moves the follow-up work
		// onto the main thread.
		mHandler.obtainMessage(FINISH_SCANNING, newUri).sendToTarget();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Resizes the thumbnail to 300 by 300 pixels in portrait and 180 by 180 in landscape, and
		// other orientations keep the current size. It is called only when the activity handles
		// orientation changes itself instead of being recreated.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mReceivedFileThumbnail.setLayoutParams(new LinearLayout.LayoutParams(300, 300));
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mReceivedFileThumbnail.setLayoutParams(new LinearLayout.LayoutParams(180, 180));
		}
		super.onConfigurationChanged(newConfig);
	}
}
