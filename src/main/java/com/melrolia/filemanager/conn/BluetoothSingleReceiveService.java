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

public class BluetoothSingleReceiveService {

    // Debugging
    private static final String TAG = "BluetoothSingleReceiveService";
    private static final boolean D = true;

    // Serial Port Profile UUID
    private static final UUID MY_UUID_INSECURE =
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Member
    private final Context mContext;
    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private static final String BT_FOLDER = Environment.getExternalStorageDirectory().getPath() + "/bluetooth/";

    /**
     * Constructor. Prepares a new receive service.
     *
     * @param context The UI Activity Context
     * @param handler A Handler to send messages back to the UI Activity
     */
    public BluetoothSingleReceiveService(Context context,
            BluetoothAdapter adapter,
            Handler handler) {
        mConnectThread = null;
        mConnectedThread = null;

        mContext = context;
        mAdapter = adapter;
        mHandler = handler;
    }

    /**
     * Start the ConnectThread to initiate a connection to a remote device.
     *
     * @param device The BluetoothDevice to connect
     * @param secure Unused; an insecure socket is always created
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        if (D) MyLog.d(TAG, "connect()");

        // Cancel any running threads
        if (mConnectedThread != null) {
            mConnectedThread.cancel(); mConnectedThread = null;
        }

        if (mConnectThread != null) {
            mConnectThread.cancel(); mConnectThread = null;
        }

        // Start the thread to connect with the given device
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
    }

    /**
     * Stop thread.
     */
    public synchronized void stop() {
        if (D) MyLog.d(TAG, "stop()");

        if (mConnectedThread != null) {
            mConnectedThread.cancel(); mConnectedThread = null;
        }

        if (mConnectThread != null) {
            mConnectThread.cancel(); mConnectThread = null;
        }
    }

    /**
     * This thread runs while receiving file.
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
            if (D) MyLog.d(TAG, "ConnectedThread::run()");

            try {
                String command;
                while (true) {
                    command = readCommand();
                    if (D)  MyLog.d(TAG, "command = " + command);

                    // Each command is a 5 character token such as "DONE:" or "ERRO:"
                    if ("DONE:".equals(command) || "ERRO:".equals(command)) {
                        break;
                    } else if ("TOTA:".equals(command)) {
                        int total_length = readLength();
                        sendMessage(6, total_length);
                    }  else if ("FILE:".equals(command)) {
                        FileInfo info = readFile();
                        sendMessage(4, info);
                    } else {
                        MyLog.e(TAG, "Unknown command.");
                    }
                }

                if ("ERRO:".equals(command)) {
                    closeDataStream();
                    cancel();
                    connectionLost();
                    return;
                } else {
                    closeDataStream();
                    cancel();
                    connectionFinish();
                    return;
                }

            } catch (IOException e) {
                MyLog.custException(TAG, "", e);
                closeDataStream();
                cancel();
                connectionLost();
                return;
            }

        }

        /**
         * Cancel the receiving process.
         */
        public void cancel() {
            if (D) MyLog.d(TAG, "ConnectedThread::cancel()");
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
         * When a file was received, write the ACK command back to the sender.
         *
         * @throws IOException
         */
        private void okay() throws IOException {
            StringBuffer sb = new StringBuffer();
            sb.append("OKAY:");
            mmDataOutStream.write(sb.toString().getBytes());
            mmDataOutStream.flush();
        }

        private FileInfo readFile() throws IOException {

            FileOutputStream fo;
            int len = readLength();
            if (D)  MyLog.d(TAG, "name length = " + len);

            String name = new File(readName(len)).getName();
            if (D)  MyLog.d(TAG, "name = " + name);
            if (name.length() == 0 || ".".equals(name) || "..".equals(name)) {
                throw new IOException("Invalid file name");
            }

            File f = Utils.getFileToSaveAs(name, BT_FOLDER);
            fo = new FileOutputStream(f);
            try {

            String cmd = readCommand();
            if (D)  MyLog.d(TAG, "cmd = " + cmd);
            if (!"TYPE:".equals(cmd)) {
                fo.close();
                throw new IOException("Unexpected command, should be TYPE:");
            }

            len = readLength();
            String type = readType(len);
            if (D)  MyLog.d(TAG, "type = " + type);

            cmd = readCommand();
            if (D)  MyLog.d(TAG, "cmd = " + cmd);
            if (!"DATA:".equals(cmd)) {
                fo.close();
                throw new IOException("Unexpected command, should be DATA:");
            }

            long size = mmDataInStream.readLong();
            if (D)  MyLog.d(TAG, "file length = " + size);

            byte[] buffer = new byte[1024];
            long bytes = 0;
            while (bytes < size) {
                if ((bytes + 1024) > size) {
                    int remaining = (int) (size - bytes);
                    mmDataInStream.readFully(buffer, 0, remaining);
                    fo.write(buffer, 0, remaining);
                    bytes += remaining;
                    sendMessage(7, remaining);
                } else {
                    mmDataInStream.readFully(buffer, 0, 1024);
                    fo.write(buffer, 0, 1024);
                    bytes += 1024;
                    sendMessage(7, 1024);
                }
            }

            cmd = readCommand();
            if (D)  MyLog.d(TAG, "cmd = " + cmd);
            if (!"ENDF:".equals(cmd)) {
                fo.close();
                throw new IOException("Unexpected command, should be ENDF:");
            }

            fo.close();
            okay();

            return new FileInfo(f.getPath(), type);
            } catch (IOException e) {
                fo.close();
                throw e;
            }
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

        private String readCommand() throws IOException {
            int CMD_LEN = "XXXX:".length();
            byte[] buffer = new byte[CMD_LEN];
            mmDataInStream.readFully(buffer, 0, CMD_LEN);
            return new String(buffer);
        }

        private int readLength() throws IOException {
            return mmDataInStream.readInt();
        }
    }


    /**
     * This thread runs while attempting to make an outgoing connection with a device. It retries
     * up to three failed attempts.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        public ConnectThread(BluetoothDevice device, boolean secure) {
            mmDevice = device;
            BluetoothSocket tmp = null;

            // Get a BluetoothSocket for a connection with the
            // given BluetoothDevice
            try {
                tmp = device.createInsecureRfcommSocketToServiceRecord(MY_UUID_INSECURE);
            } catch (IOException e) {
                MyLog.custException(TAG, "", e);
            }
            mmSocket = tmp;
        }

        public void run() {
            if (D) MyLog.d(TAG, "ConnectThread::run()");
            setName("ConnectThread");

            // Cancel discovery because it will slow down a connection
            mAdapter.cancelDiscovery();

            boolean success = false;
            int times = 0;
            do {
                try {
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    if (mmSocket != null) {
                        if (D) MyLog.d(TAG, "mmSocket.connect()");
                        mmSocket.connect();

                        if (mmSocket.isConnected())
                            success = true;
                    }
                } catch (IOException e) {
                    MyLog.custException(TAG, "", e);
                    times++;
                }
                if (D) MyLog.d(TAG, "success = " + success);
                if (D) MyLog.d(TAG, "times = " + times);
                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    MyLog.custException(TAG, "", e);
                }
            } while (!success && times < 3 && mmSocket != null);

            if (!success) {
                // Close the socket
                cancel();
                connectionFailed();
            } else {
                connected(mmSocket, mmDevice);
            }
        }

        public void cancel() {
            if (D) MyLog.d(TAG, "ConnectThread::cancel()");

            try {
                if (mmSocket != null) mmSocket.close();
            } catch (IOException e) {
                MyLog.custException(TAG, "", e);
            }
        }
    }

    /**
     * Messages to the UI handler
     */
    private void sendMessage(int type, FileInfo info) {
        Message locMsg = mHandler.obtainMessage(type);
        locMsg.obj = info;
        mHandler.sendMessage(locMsg);
    }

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

        // Connected
        sendMessage(3);

        // Start the thread to manage the connection and perform transmissions
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
    }

    /**
     * Indicate that the connection attempt failed.
     */
    private void connectionFailed() {

        if (D) MyLog.d(TAG, "connectionFailed()");

        // Send a failure message back to the Activity
        sendMessage(0);
    }

    /**
     * Indicate that the connection was lost and notify the UI Activity.
     */
    private void connectionLost() {

        if (D) MyLog.d(TAG, "connectionLost()");

        // Send a failure message back to the Activity
        sendMessage(1);
    }

    /**
     * Indicate that receiving the file finished.
     */
    private void connectionFinish() {

        if (D) MyLog.d(TAG, "connectionFinish()");

        // Send a finish message back to the Activity
        sendMessage(5);
    }

}
