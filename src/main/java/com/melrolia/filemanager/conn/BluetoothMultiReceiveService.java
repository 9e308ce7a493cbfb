/*
 * Receives files over a Bluetooth RFCOMM link and reports progress to the caller's Handler.
 * connect() starts a ConnectThread that opens an insecure socket and allows up to three failed
 * attempts. On success, connected() hands the socket to a ConnectedThread, which reads five-byte
 * commands and writes each incoming file under the bluetooth folder of external storage. The
 * service keeps a reference to at most one thread of each kind, and connect(), stop() and
 * connected() replace them under the object's lock. Handler codes are 0 failed, 1 lost, 3
 * connected, 4 file received, 5 finished, 6 total length and 7 bytes written.
 */
package com.melrolia.filemanager.conn;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.melrolia.filemanager.FileInfo;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothMultiReceiveService {
	private static final String TAG = "BluetoothMultiReceiveService";
	private static final boolean D = true;

	// THE matched UUID on client device.
	private static final UUID MY_UUID_INSECURE = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Target folder for received files. readFile resolves each name against it and refuses any
	 * file whose canonical path falls outside it.
	 */
	private static final String BT_FOLDER = Environment
			.getExternalStorageDirectory().getPath() + "/bluetooth/";

	private final Context mContext;
	private final BluetoothAdapter mAdapter;
	private ConnectThread mConnectThread = null;
	private ConnectedThread mConnectedThread = null;

	/**
	 * Messages are posted to it from the worker threads, not from the thread that called
	 * connect().
	 */
	private final Handler mHandler;

	public BluetoothMultiReceiveService(Context context,
			BluetoothAdapter adapter, Handler handler) {
		mContext = context;
		mAdapter = adapter;
		mHandler = handler;
	}

	/**
	 * Tears down any existing connected and connecting threads before starting a new
	 * ConnectThread, so calling it again restarts the connection instead of running two at once.
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		MyLog.d(TAG, "connect()");

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		// Cancel any thread currently running a connection
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		// Start the thread to connect with the given device
		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();

	}

	/**
	 * Closes both sockets through cancel(). A ConnectedThread blocked in a read then gets an
	 * IOException and reports code 1 through connectionLost().
	 */
	public synchronized void stop() {
		MyLog.d(TAG, "stop()");
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		// Cancel any thread currently running a connection
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		public ConnectThread(BluetoothDevice device, boolean secure) {
			mmDevice = device;
			BluetoothSocket tmp = null;

			// Get a BluetoothSocket for a connection with the
			// given BluetoothDevice; an insecure socket is always used
			try {
				tmp = device
						.createInsecureRfcommSocketToServiceRecord(MY_UUID_INSECURE);
			} catch (IOException e) {
				MyLog.custException(TAG, "", e);
			}
			mmSocket = tmp;

		}

		public void run() {
			MyLog.d(TAG, "ConnectThread::run()");
			setName("ConnectThread");

			// Always cancel discovery because it will slow down a connection
			mAdapter.cancelDiscovery();

			// Each IOException from connect() counts as one failure. After three failures, or at
			// once when no socket could be created, the loop ends with success false. Every pass
			// sleeps two seconds, including the successful one, so connected() runs at least two
			// seconds after the link opens.
			int times = 0;
			boolean success = false;
			do {
				// Make a connection to the BluetoothSocket
				try {
					// This is a blocking call and will only return on a
					// successful connection or an exception
					if (mmSocket != null) {
						MyLog.d(TAG, "mmSocket.connect()");
						mmSocket.connect();
						if (mmSocket.isConnected()) {
							success = true;
						}
					}
				} catch (IOException e3) {
					MyLog.custException(TAG, "", e3);
					times++;
				}

				MyLog.d(TAG, "success = " + success);
				MyLog.d(TAG, "times = " + times);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					MyLog.custException(TAG, "", e);
				}
			} while (false == success && times < 3 && mmSocket != null);

			// On failure the socket is closed and code 0 is posted. Only on success does control
			// pass to connected() with the same socket.
			if (false == success) { // fail
				// Close the socket
				cancel();
				connectionFailed();
				return;
			}

			// Start the connected thread
			connected(mmSocket, mmDevice);
		}

		/**
		 * Closing the socket makes a pending connect() in run() throw, which counts as one failed
		 * attempt.
		 */
		public void cancel() {
			MyLog.d(TAG, "ConnectThread::cancel()");
			try {
				if (mmSocket != null) mmSocket.close();
			} catch (IOException e2) {
				MyLog.custException(TAG, "", e2);
			}
		}
	}

	/**
	 * Reads the sender's command stream until DONE: or ERRO: arrives or a read fails. It posts the
	 * total length, per-chunk progress and finished files to the handler.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final DataInputStream mmDataInStream;
		private final DataOutputStream mmDataOutStream;

		public ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				MyLog.custException(TAG, "", e);
			}

			mmDataInStream = new DataInputStream(tmpIn);
			mmDataOutStream = new DataOutputStream(tmpOut);
		}

		/**
		 * Each pass reads one five-byte command. TOTA: carries an int, posted as code 6. FILE:
		 * starts a record read by readFile, posted as code 4 with its FileInfo. Any other command
		 * is logged and the loop reads the next one.
		 */
		public void run() {
			MyLog.d(TAG, "ConnectedThread::run()");
			String command;
			while (true) {
				try {
					command = readCommand();
					if (D)
						MyLog.d(TAG, "command = " + command);

					if ("DONE:".equals(command)
							|| "ERRO:".equals(command)) {
						break;
					} else if ("TOTA:".equals(command)) {
						int total_length;
						total_length = readLength();
						sendMessage(6, total_length);
					} else if ("FILE:".equals(command)) {
						FileInfo info = readFile();
						sendMessage(4, info);
					} else {
						if (D)
							MyLog.e(TAG, "Unknown command.");
					}
				} catch (IOException e) {
					MyLog.custException(TAG, "", e);
					closeDataStream();
					cancel();
					connectionLost();
					return;
				}
			}

			// ERRO: from the sender ends like a lost connection (code 1), and DONE: ends with code
			// 5. In both cases the streams and socket are closed first.
			if ("ERRO:".equals(command)) {
				closeDataStream();
				cancel();
				connectionLost();
				return;
			} else {
				closeDataStream();
				cancel();
				connectionFinish();
			}
		}

		public void cancel() {
			if (D)
				MyLog.d(TAG, "ConnectedThread::cancel()");
			try {
				mmSocket.close();
			} catch (IOException e) {
				MyLog.custException(TAG, "", e);
			}
		}

		private void closeDataStream() {
			try {
				mmDataInStream.close();
				mmDataOutStream.close();
			} catch (IOException e) {
				MyLog.custException(TAG, "", e);
			}
		}

		/**
		 * Acknowledges a completed file by writing the five bytes OKAY: back to the sender.
		 */
		private void okay() throws IOException {
			StringBuffer sb = new StringBuffer();
			sb.append("OKAY:");
			mmDataOutStream.write(sb.toString().getBytes());
			mmDataOutStream.flush();
		}

		/**
		 * Reads one record after FILE: in this order: an int name length and the name bytes; TYPE:
		 * with an int length and the type bytes; DATA: with a long byte count and that many raw
		 * bytes; then ENDF:. Any other command in those places throws IOException, which ends the
		 * connection as lost.
		 */
		private FileInfo readFile() throws IOException {
			String cmd, name, type;
			int len;

			len = readLength();
			name = readName(len);
			if (D)
				MyLog.d(TAG, "name = " + name);

			// The check below rejects a path that resolves outside BT_FOLDER, such as one reached
			// through .. segments in the name, before the output file is created.
			File f = Utils.getFileToSaveAs(name, BT_FOLDER);
			if (!isInsideFolder(f, BT_FOLDER)) {
				throw new IOException("Invalid file name: " + name);
			}

			FileOutputStream fo = new FileOutputStream(f);
			try {

			cmd = readCommand();
			if (D)
				MyLog.d(TAG, "cmd = " + cmd);
			if ("TYPE:".equals(cmd)) {
				len = readLength();
				type = readType(len);
				if (D)
					MyLog.d(TAG, "type = " + type);
			} else {
				fo.close();
				throw new IOException("Unexpected command, should be TYPE:");
			}
			cmd = readCommand();
			if (D)
				MyLog.d(TAG, "cmd = " + cmd);
			if ("DATA:".equals(cmd)) {
				long size = mmDataInStream.readLong();
				if (D)
					MyLog.d(TAG, "file length = " + size);

				byte[] buffer = new byte[1024];
				long bytes = 0;
				// Copies in 1024-byte chunks, using readFully so each chunk is complete, and
				// shortens the last chunk to what remains. For a size of 2500 the chunks are 1024,
				// 1024 and 452, each posted as code 7 with its byte count. A size of 0 leaves an
				// empty file.
				while (bytes < size) {
					if (bytes + 1024 > size) {
						mmDataInStream.readFully(buffer, 0, (int) (size - bytes));
						fo.write(buffer, 0, (int) (size - bytes));
						sendMessage(7, (int) (size - bytes));
						bytes += (size - bytes);
					} else {
						mmDataInStream.readFully(buffer, 0, 1024);
						fo.write(buffer, 0, 1024);
						bytes += 1024;
						sendMessage(7, 1024);
					}
				}
			} else {
				fo.close();
				throw new IOException("Unexpected command, should be DATA:");
			}

			cmd = readCommand();
			if (D)
				MyLog.d(TAG, "cmd = " + cmd);
			// Only a closing ENDF: yields a result. The file is closed before OKAY: is sent, and
			// the FileInfo gets the saved path and the type the sender gave.
			if ("ENDF:".equals(cmd)) {
				fo.close();
				okay();
				return new FileInfo(f.getPath(), type);
			}
			fo.close();
			throw new IOException("Unexpected command, should be ENDF:");
			} catch (IOException e) {
				fo.close();
				throw e;
			}
		}

		/**
		 * Compares canonical paths, which resolve .. and symbolic links. Appending the separator
		 * stops a sibling folder such as bluetooth2 from matching the prefix. The folder itself
		 * does not count as inside.
		 */
		private boolean isInsideFolder(File f, String folder) throws IOException {
			String base = new File(folder).getCanonicalPath();
			String path = f.getCanonicalPath();
			return path.startsWith(base + File.separator);
		}

		private String readName(int len) throws IOException {
			byte[] buffer = new byte[len];

			mmDataInStream.readFully(buffer, 0, len);
			return new String(buffer);
		}

		private String readType(int len) throws IOException {
			byte[] buffer = new byte[len];

			mmDataInStream.readFully(buffer, 0, len);
			return new String(buffer);
		}

		/**
		 * Every command is exactly five bytes: four letters and a colon. readFully blocks until
		 * all five arrive and throws EOFException if the stream ends first.
		 */
		private String readCommand() throws IOException {
			int CMD_LEN = "XXXX:".length();

			byte[] buffer = new byte[CMD_LEN];
			mmDataInStream.readFully(buffer, 0, CMD_LEN);
			return new String(buffer);
		}

		/**
		 * Lengths and the total are big-endian 4-byte ints, as DataInputStream.readInt reads them.
		 */
		private int readLength() throws IOException {
			return mmDataInStream.readInt();
		}
	}

	/**
	 * Posts the code with the FileInfo in obj; this form is used for code 4.
	 */
	private void sendMessage(int what, FileInfo info) {
		Message msg = mHandler.obtainMessage(what);
		msg.obj = info;
		mHandler.sendMessage(msg);
	}

	private void sendMessage(int what) {
		Message msg = mHandler.obtainMessage(what);
		mHandler.sendMessage(msg);
	}

	/**
	 * Posts the code with a count in arg1; this form is used for the total (6) and for chunk sizes
	 * (7).
	 */
	private void sendMessage(int what, int arg1) {
		Message msg = mHandler.obtainMessage(what);
		msg.arg1 = arg1;
		mHandler.sendMessage(msg);
	}

	/**
	 * Runs on the ConnectThread's thread once the socket is open. It replaces any earlier
	 * ConnectedThread and posts code 3 before the new thread starts reading, so the handler sees
	 * the connection before any transfer message.
	 */
	private synchronized void connected(BluetoothSocket socket,
			BluetoothDevice device) {
		MyLog.d(TAG, "connected()");
		MyLog.d(TAG, "BluetoothSocket is connected: " + socket.isConnected());
		MyLog.d(TAG, "BluetoothDevice address: " + device.getAddress());
		MyLog.d(TAG, "BluetoothDevice bondstate: " + device.getBondState());
		MyLog.d(TAG, "BluetoothDevice name: " + device.getName());

		// Cancel any thread currently running a connection
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		sendMessage(3);

		// Start the thread to manage the connection and perform transmissions
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
	}

	/**
	 * connectionFailed, connectionLost and connectionFinish each post a bare code: 0, 1 and 5.
	 */
	private void connectionFailed() {
		if (D)
			MyLog.d(TAG, "connectionFailed()");
		sendMessage(0);
	}

	private void connectionLost() {
		if (D)
			MyLog.d(TAG, "connectionLost()");
		sendMessage(1);
	}

	private void connectionFinish() {
		if (D)
			MyLog.d(TAG, "connectionFinish()");
		sendMessage(5);
	}

}
