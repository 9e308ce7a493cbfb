package com.melrolia.filemanager.conn;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melrolia.log.MyLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothSingleSendService {

    // Debugging
    private static final String TAG = "BluetoothSingleSendService";
    private static final boolean D = true;

    // Name for SDP record when creating server socket
    private static final String NAME_SECURE = "BluetoothSecure";
    private static final String NAME_INSECURE = "BluetoothInsecure";

    // Serial Port Profile UUID
    private static final UUID MY_UUID_INSECURE =
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Member
    private final Context mContext;
    private final String mPath;
    private final String mType;
    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private AcceptThread mInsecureAcceptThread;
    private ConnectedThread mConnectedThread;

    /**
     * Constructor. Prepares a new send service.
     *
     * @param context The UI Activity Context
     * @param handler A Handler to send messages back to the UI Activity
     */
    public BluetoothSingleSendService(Context context, BluetoothAdapter adapter,
            Handler handler, String path, String type) {
        mInsecureAcceptThread = null;
        mConnectedThread = null;

        mContext = context;
        mAdapter = adapter;
        mHandler = handler;
        mPath = path;
        mType = type;
    }

    /**
     * Start the sending service. Specifically start AcceptThread to begin a session in listening
     * (server) mode.
     */
    public synchronized void start() {
        if (D) MyLog.d(TAG, "start()");

        // Cancel any running threads
        if (mConnectedThread != null) {
            mConnectedThread.cancel(); mConnectedThread = null;
        }

        if (mInsecureAcceptThread != null) {
            mInsecureAcceptThread.cancel(); mInsecureAcceptThread = null;
        }

        mInsecureAcceptThread = new AcceptThread(false);
        mInsecureAcceptThread.start();
    }

    /**
     * Stop all threads
     */
    public synchronized void stop() {
        if (D) MyLog.d(TAG, "stop");

        if (mConnectedThread != null) {
            mConnectedThread.cancel(); mConnectedThread = null;
        }

        if (mInsecureAcceptThread != null) {
            mInsecureAcceptThread.cancel(); mInsecureAcceptThread = null;
        }
    }

    /**
     * This thread runs while listening for an incoming connection. It runs until a connection
     * is accepted, the wait times out, or it is cancelled.
     */
    private class AcceptThread extends Thread {
        // The local server socket
        private final BluetoothServerSocket mmServerSocket;

        public AcceptThread(boolean secure) {
            BluetoothServerSocket tmp = null;

            // Create a new listening server socket
            try {
                tmp = mAdapter.listenUsingInsecureRfcommWithServiceRecord(
                        NAME_INSECURE, MY_UUID_INSECURE);
            } catch (IOException e) {
                MyLog.custException(TAG, "", e);
            }
            mmServerSocket = tmp;

        }

        public void run() {
            if (D) MyLog.d(TAG, "AcceptThread:run()");
            setName("AcceptThread");

            BluetoothSocket socket = null;

            if (mmServerSocket == null) {
                sendMessage(0);
                return;
            }

            try {
                // Wait up to 30 seconds for a client
                socket = mmServerSocket.accept(30000);
            } catch (IOException e) {
                MyLog.custException(TAG, "", e);
                MyLog.d(TAG, "accept() timeout");

                // Close the server socket
                cancel();
                // Send a failure message back to the Activity
                sendMessage(0);
                return;
            }

            if (socket != null) {
                connected(socket, socket.getRemoteDevice());
            }
            cancel();

        }

        public void cancel() {
            if (D) MyLog.d(TAG, "AcceptThread:cancel()");

            if (mmServerSocket == null) {
                return;
            }

            try {
                mmServerSocket.close();
            } catch (IOException e) {
                MyLog.custException(TAG, "", e);
            }
        }
    }

    /**
     * This thread runs during a connection with a remote device. It handles all incoming and
     * outgoing transmissions.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final DataInputStream mmDataInStream;
        private final DataOutputStream mmDataOutStream;

        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                MyLog.custException(TAG, "", e);
            }

            mmDataInStream= new DataInputStream(tmpIn);
            mmDataOutStream = new DataOutputStream(tmpOut);
        }

        public void run() {
            if (D) MyLog.d(TAG, "ConnectedThread:run()");

            try {
                if (D)
                    MyLog.d(TAG, "mPath = " + mPath);
                File f = new File(mPath);
                if (f.exists()) {
                    sendFile(f, mType);
                    sendMessage(4);
                }

                String cmd = "DONE:";
                mmDataOutStream.write(cmd.getBytes());
                mmDataOutStream.flush();
            } catch (IOException e) {
                MyLog.custException(TAG, "", e);
                closeDataStream();
                downloadFinished();
                connectionLost();
                return;
            }

            closeDataStream();
            downloadFinished();
            connectionFinish();
        }

        /**
         * Cancel the sending process.
         */
        public void cancel() {
            if (D) MyLog.d(TAG, "ConnectedThread:cancel()");
            try {
                mmSocket.close();
            } catch (IOException e) {
                MyLog.custException(TAG, "", e);
            }
        }

        /**
         * Closes the data stream
         */
        private void closeDataStream() {
            try {
                mmDataInStream.close();
                mmDataOutStream.close();
            } catch (IOException e) {
                MyLog.custException(TAG, "", e);
            }
        }

        /**
         * Send a file to the remote device and wait for its acknowledgment.
         *
         * @param file the file to send
         * @param type the type of the file
         * @throws IOException
         */
        private void sendFile(File file, String type) throws IOException {

            sendMessage(6, (int)file.length());

            String cmd = "TOTA:";
            mmDataOutStream.write(cmd.getBytes());
            mmDataOutStream.writeInt((int)file.length());

            cmd = "FILE:";
            mmDataOutStream.write(cmd.getBytes());

            String name = file.getName();
            if (D)  MyLog.d(TAG, "sendFile name = " + name);
            byte[] nameBytes = name.getBytes();
            mmDataOutStream.writeInt(nameBytes.length);
            if (D)  MyLog.d(TAG, "sendFile name length = " + name.length());
            mmDataOutStream.write(nameBytes);

            cmd = "TYPE:";
            mmDataOutStream.write(cmd.getBytes());
            mmDataOutStream.writeInt(type.length());
            mmDataOutStream.write(type.getBytes());

            cmd = "DATA:";
            mmDataOutStream.write(cmd.getBytes());
            mmDataOutStream.writeLong(file.length());
            mmDataOutStream.flush();

            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int len;
            try {
                while ((len = in.read(buffer)) != -1) {
                    mmDataOutStream.write(buffer, 0, len);
                    mmDataOutStream.flush();
                    sendMessage(7, len);
                }
            } finally {
                in.close();
            }

            cmd = "ENDF:";
            mmDataOutStream.write(cmd.getBytes());
            mmDataOutStream.flush();
            if (D)  MyLog.d(TAG, "write done");

            /**
             * When a file write completed, it needs an acknowledgment from the receiver
             */
            cmd = readCommand();
            if (D)  MyLog.d(TAG, "cmd = " + cmd);
            if (!"OKAY:".equals(cmd)) {
                throw new IOException("Invalid client confirm.");
            }
        }

        private String readCommand() throws IOException {
            int CMD_LEN = "XXXX:".length();
            byte[] buffer = new byte[CMD_LEN];
            mmDataInStream.readFully(buffer, 0, CMD_LEN);
            return new String(buffer);
        }

        /**
         * Called when sending has ended; closes the socket after a delay.
         */
        private void downloadFinished() {
            if (D) MyLog.d(TAG, "ConnectedThread:downloadFinished()");

            // Wait 2 seconds so that all data is sent, then close the socket.
            try {
                sleep(2000);
            } catch (InterruptedException e) {
                MyLog.custException(TAG, "", e);
            }
            try {
                mmSocket.close();
            } catch (IOException e) {
                MyLog.custException(TAG, "", e);
            }

        }
    }

    /**
     * Messages to the UI handler
     */
    private void sendMessage(int type) {
        Message locMsg = mHandler.obtainMessage(type);
        mHandler.sendMessage(locMsg);
    }

    private void sendMessage(int type, int progress) {
        Message locMsg = mHandler.obtainMessage(type);
        locMsg.arg1 = progress;
        mHandler.sendMessage(locMsg);
    }

    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     *
     * @param socket The BluetoothSocket on which the connection was made
     * @param device The BluetoothDevice that has been connected
     */
    private synchronized void connected(BluetoothSocket socket,
            BluetoothDevice device) {

        if (D) MyLog.d(TAG, "connected()");

        if (D == true) {
            MyLog.d(TAG, "BluetoothSocket is connected: " + socket.isConnected());
            MyLog.d(TAG, "BluetoothDevice address: " + device.getAddress());
            MyLog.d(TAG, "BluetoothDevice bondstate: " + device.getBondState());
            MyLog.d(TAG, "BluetoothDevice name: " + device.getName());
        }

        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            mConnectedThread.cancel(); mConnectedThread = null;
        }

        // Cancel the accept thread because we only want to connect to one device
        if (mInsecureAcceptThread != null) {
            mInsecureAcceptThread.cancel(); mInsecureAcceptThread = null;
        }

        // Connected
        sendMessage(3);

        // Start the thread to manage the connection and perform transmissions
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
    }

    /**
     * Indicate that the connection was lost and notify the UI Activity.
     */
    private void connectionLost() {

        if (D) MyLog.d(TAG, "connectionLost()");

        // Send a failure message back to the Activity
        sendMessage(2);
    }

    /**
     * Indicate that sending the file finished.
     */
    private void connectionFinish() {

        if (D) MyLog.d(TAG, "connectionFinish()");

        // Send a finish message back to the Activity
        sendMessage(5);
    }

}
