/*
 * Sends a single file over Bluetooth as the listening side. start() sets STATE_LISTEN and runs
 * AcceptThread, which loops on accept() until connected() takes a socket, sets STATE_CONNECTED and
 * starts ConnectedThread to stream the file at PATH. mState changes under the object lock, and
 * each change is posted to the Handler as code 1 with the new state in arg1. When a transfer ends
 * or fails, connectionLost() posts code 7 and calls start() again, which closes that socket and
 * listens for the next peer.
 */
package com.melrolia.filemanager.conn;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.melrolia.log.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothSendService {
    //调试TAG
    private static final String TAG = "BluetoothSendService";

    //SDP记录名
    private static final String NAME_INSECURE = "BluetoothInsecure";

    //App唯一标识ID
    private static final UUID MY_UUID_INSECURE =
        UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");

    //当前传输的文件对象
    public String PATH = "mnt/sdcard/sss.png";
    /**
     * Both are public and set by the constructor. ConnectedThread reads them when it runs, using
     * the last path segment as the file name sent to the peer.
     */
    public String TYPE = "image";
    //蓝牙适配器
    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    public Context context;
    private AcceptThread mAcceptThread;

    private ConnectedThread mConnectedThread;
    /**
     * Holds one of the STATE_ values below, and is set only through setState().
     */
    private int mState;

    //空闲状态
    public static final int STATE_NONE = 0;
    //聆听模式
    public static final int STATE_LISTEN = 1;
    //正在连接
    public static final int STATE_CONNECTING = 2;
    //已经连接
    public static final int STATE_CONNECTED = 3;

    public BluetoothSendService(Context context, Handler handler, String path,
        String type) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
        mHandler = handler;
        this.context = context;
        PATH = path;
        TYPE = type;
    }

    //设置连接状态
    private synchronized void setState(int state) {
        MyLog.d(TAG, "setState() " + mState + " -> " + state);
        mState = state;

        // Give the new state to the Handler so the UI Activity can update
        mHandler.obtainMessage(1, state, -1).sendToTarget();
    }

    //获取当前连接状态
    public synchronized int getState() {
        return mState;
    }

    /**
     * Unlike stop(), this keeps an existing AcceptThread, so repeated calls while listening do not
     * open a second server socket.
     */
    public synchronized void start() {
        MyLog.d(TAG, "start");

        //Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        setState(STATE_LISTEN);

        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread(false);
            mAcceptThread.start();
        }
    }

    //建立连接后启动传输线程
    public synchronized void connected(BluetoothSocket socket,
        BluetoothDevice device, final String socketType) {
        // Runs under the lock, including when entered from AcceptThread's synchronized block. It
        // posts code 4 with the peer name under device_name before code 1 for STATE_CONNECTED.
        MyLog.d(TAG, "connected, Socket Type:" + socketType);

        //Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        //Cancel the accept thread because we only want to connect to one device
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }

        //发送连接名给handler
        Message msg = mHandler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        setState(STATE_CONNECTED);

        mConnectedThread = new ConnectedThread(socket, socketType);
        mConnectedThread.start();
    }

    public synchronized void stop() {
        MyLog.d(TAG, "stop");

        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }

        setState(STATE_NONE);
    }

    /**
     * Copies the thread reference under the lock and writes outside it, so a slow socket write
     * does not hold up start(), stop() or connected(). Calls made in any state other than
     * STATE_CONNECTED are dropped.
     */
    public void write(byte[] out) {
        ConnectedThread r;

        synchronized(this) {
            if (mState != STATE_CONNECTED) {
                return;
            }

            r = mConnectedThread;
        }

        r.write(out);
    }
    
    /**
     * Also called on normal completion. After posting code 7, start() cancels the current
     * ConnectedThread, closing its socket, and opens a new listener.
     */
    private void connectionLost() {
        
        //发送一个连接失败信息给handler
        Message msg = mHandler.obtainMessage(7);
        mHandler.sendMessage(msg);

        BluetoothSendService.this.start();
    }

    //服务端聆听连接的线程类
    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;
        private String mSocketType;
        
        public AcceptThread(boolean secure) {
            BluetoothServerSocket tmp = null;
            // The label feeds only log text, the thread name and the socketType passed on to
            // connected().
            mSocketType = secure ? "Secure" : "Insecure";

            //Create a new listening server socket
            try {
                tmp = mAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME_INSECURE,
                        MY_UUID_INSECURE);
            } catch (IOException e) {
                MyLog.e("Socket Type: " + mSocketType + "listen() failed", e.toString());
            }

            mmServerSocket = tmp;
        }
        
        public void run() {
            MyLog.d(TAG, "Socket Type: " + mSocketType +
                    "BEGIN mAcceptThread" + this);
            setName("AcceptThread" + mSocketType);

            if (mmServerSocket == null) {
                MyLog.d(TAG, "END mAcceptThread, no server socket, socket Type: " + mSocketType);
                return;
            }

            BluetoothSocket socket = null;

            //Listen to the server socket if we're not connected
            while (mState != STATE_CONNECTED) {
                // Loops because a socket accepted in state NONE or CONNECTED is closed and
                // accepting resumes. An accept() failure, including the one caused by cancel()
                // closing the server socket, ends the thread.
                try {
                    //This is a blocking call and will only return on a successful connection
                    //or an exception
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    MyLog.e("Socket Type: " + mSocketType + "accept() failed", e.toString());
                    break;
                }

                //If a connection was accepted
                if (socket != null) {
                    synchronized(BluetoothSendService.this) {
                        // Checked under the service lock, so stop() or connected() on another
                        // thread cannot change mState between the check and the call.
                        switch (mState) {
                            case STATE_LISTEN:
                            case STATE_CONNECTING:
                                //Situation normal. Start the connected thread
                                connected(socket, socket.getRemoteDevice(), mSocketType);
                                break;
                            case STATE_NONE:
                            case STATE_CONNECTED:
                                //Either not ready or already connected. Terminate new socket
                                try {
                                    socket.close();
                                } catch (IOException e) {
                                    MyLog.e("Could not close unwanted socket", e.toString());
                                }
                                break;
                        }
                    }
                }
            }
            MyLog.d(TAG, "END mAcceptThread, socket Type: " + mSocketType);
        }

        public void cancel() {
            MyLog.d(TAG, "Socket Type" + mSocketType + "cancel " + this);

            if (mmServerSocket == null) {
                return;
            }

            try {
                mmServerSocket.close();
            } catch (IOException e) {
                MyLog.e("Socket Type" + mSocketType + "close() of server failed", e.toString());
            }
        }
    }

    //发送文件的线程类
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        public ConnectedThread(BluetoothSocket socket, String socketType) {
            MyLog.d(TAG, "create ConnectedThread: " + socketType);
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            //Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                MyLog.e("temp sockets not created", e.toString());
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }
        
        public void run() {
            // Writes one text header 'name/size/type' in a single write; for example
            // /mnt/sdcard/a.png of 3000 bytes with type image sends 'a.png/3000/image'. One read
            // of up to 1024 bytes from the peer must return before any data is sent, and its
            // content is not inspected. The file then goes out in 10240-byte chunks, followed by
            // one more read whose text length is posted with code 6.
            MyLog.d(TAG, "BEGIN mConnectedThread");
            byte[] buffer = new byte[1024];
            FileInputStream fileIn = null;
            
            try {
                File f = new File(PATH);
                
                fileIn = new FileInputStream(f);
                int total = 0;
                int bytes;
                byte[] buf = new byte[10240];
                String[] fileName = PATH.split("/");
                MyLog.d("WRITE FILE TOTAL SIZE", f.length() + "/" + fileName[fileName.length-1] + "/" + TYPE);
                String message = fileName[fileName.length-1] + "/" + f.length() + "/" + TYPE;
                byte[] send = message.getBytes();
                mmOutStream.write(send);
                mmOutStream.flush();
                bytes = mmInStream.read(buffer);
                int curProgress = 0;
                do {
                    bytes = fileIn.read(buf);
                    if (bytes == -1) {
                        break;
                    }
                    total += bytes;
                    // Progress is whole percent of the file length: a 20480-byte file gives
                    // 10240/20480 = 50 after the first chunk and 100 after the second. It is
                    // posted as code 3 with the percent as decimal text bytes in obj.
                    curProgress = (int) ((total / (double) f.length()) * 100);
                    MyLog.d("WRITE FILE PROGRESS", curProgress + "");
                    mmOutStream.write(buf, 0, bytes);
                    
                    mHandler.obtainMessage(3, -1, -1, String.valueOf(curProgress).getBytes()).sendToTarget();
                } while (total < f.length());
                bytes = mmInStream.read(buffer);
                String msg = new String(buffer, 0, bytes);
                // The socket is closed and listening restarted before code 6 is posted. On success
                // the UI gets code 7 and the state change before 6; on an IOException it gets only
                // 7 and the state change.
                mmSocket.close();
                connectionLost();
                mHandler.obtainMessage(6, msg.length(), -1, "FINISH".getBytes()).sendToTarget();
            } catch (IOException e) {
                connectionLost();
            } finally {
                // Runs on every exit, so the file is closed whether or not the socket work failed.
                if (fileIn != null) {
                    try {
                        fileIn.close();
                    } catch (IOException e) {
                        MyLog.e("close() of file input failed", e.toString());
                    }
                }
            }
        }
        
        /**
         * Posts the written bytes themselves as code 3, unlike run(), which posts percent text. A
         * failed write is only logged.
         */
        public void write(byte[] buffer) {
            
            try {
                mmOutStream.write(buffer);

                mHandler.obtainMessage(3, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                MyLog.e("Exception during write", e.toString());
            }
        }

        public void cancel() {
            
            try {
                mmSocket.close();
            } catch (IOException e) {
                MyLog.e("close() of connect socket failed", e.toString());
            }
        }
    }
}
