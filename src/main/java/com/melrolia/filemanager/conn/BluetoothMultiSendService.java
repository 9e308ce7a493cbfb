/*
 * Acts as the Bluetooth server side of a multi-file send. start() opens an RFCOMM listener in
 * AcceptThread; a peer that connects within 30 seconds is passed through connected() into
 * ConnectedThread, which streams every existing file in the shared path map and then closes the
 * link. The file map, adapter and Handler are fixed at construction and shared by both inner
 * threads, and results reach the UI only as Handler codes: 0 listen failure, 3 connected, 6 total
 * size, 7 bytes written, 4 file sent, 2 lost, 5 finished. start(), stop() and connected() are
 * synchronized on the service, so thread replacement does not interleave.
 */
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * This class does all the work for setting up and managing Bluetooth
 * connections with other devices. It has a thread that listens for
 * incoming connections and a thread for performing data transmissions
 * when connected.
 */
public class BluetoothMultiSendService 
{
    // Debugging
    private static final String TAG = "BluetoothMultiSendService";
    private static final boolean D = true;

    // Name for the SDP record when creating server socket
    private static final String NAME_SECURE = "BluetoothSecure";
    private static final String NAME_INSECURE = "BluetoothInsecure";

    // Unique UUID for this application
    private static final UUID MY_UUID_INSECURE =
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Member fields
    private final Context mContext;
    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    /**
     * Maps a category key to file paths. Only the keys photo, video, music, apks, files and others
     * are ever read, so any other key is ignored, and a missing key just skips that category.
     */
    private final HashMap<String, ArrayList<String>> mFiles;
    /**
     * Each of these two threads is replaced only inside synchronized methods, which cancel the old
     * thread before dropping the reference.
     */
    private AcceptThread mInsecureAcceptThread = null;
    private ConnectedThread mConnectedThread = null;

    /**
     * Constructor. Prepares a new send session.
     * @param context  The UI Activity Context
     * @param handler  A Handler to send messages back to the UI Activity
     */
    public BluetoothMultiSendService(Context context, BluetoothAdapter adapter, Handler handler, HashMap<String, ArrayList<String>> files) {
        mContext = context;
        mAdapter = adapter;
        mHandler = handler;
        mFiles = files;
    }

    /**
     * Start the service. Specifically start AcceptThread to begin a
     * session in listening (server) mode. */
    public synchronized void start() {
        
    	MyLog.d(TAG, "start()");

        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}

        // Cancel any thread listening for a connection
        if (mInsecureAcceptThread != null) {mInsecureAcceptThread.cancel(); mInsecureAcceptThread = null;}

        // Start the thread to listen on a BluetoothServerSocket
        if (mInsecureAcceptThread == null) {
            // The null test above always passes after the cancel, so every call to start() opens a
            // fresh server socket. Calling it during a transfer closes that transfer's socket
            // first.
            mInsecureAcceptThread = new AcceptThread(false);
            mInsecureAcceptThread.start();
        }
    }
    
    /**
     * Closes both sockets through cancel(). A running ConnectedThread then fails its next socket
     * read or write and reports code 2 through connectionLost().
     */
    public synchronized void stop() {
    	
        MyLog.d(TAG, "stop");

        if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}
        if (mInsecureAcceptThread != null) {mInsecureAcceptThread.cancel(); mInsecureAcceptThread = null;}
    }
    
    /**
     * Posts only the what code, with arg1 left at 0. It may be called from either worker thread,
     * because the Handler delivers on its own looper.
     */
    private void sendMessage(int type) {
        
        Message msg = mHandler.obtainMessage(type);
        mHandler.sendMessage(msg);
    }
    
    /**
     * Carries a number in arg1: the total size for code 6 and each chunk length for code 7.
     */
    private void sendMessage(int type, int arg) {
        
        Message msg = mHandler.obtainMessage(type);
        msg.arg1 = arg;
        mHandler.sendMessage(msg);
    }
    
    /**
     * Sums the on-disk sizes of every existing path in the six categories, re-reading the lengths
     * on each call. Missing paths add nothing, so the total covers the same files that send()
     * transmits. Example: photos of 1000 and 2500 bytes plus one missing music path give 3500.
     */
    private long getTotalLength() {
        
        ArrayList<String> temp;
        long length = 0;
        
        temp = mFiles.get("photo");
        if (temp != null) {
            for(String path : temp) {
                File file = new File(path);
                if(file.exists()) {
                    length += file.length();
                }
            }
        }
        
        temp = mFiles.get("video");
        if (temp != null) {
            for(String path : temp) {
                File file = new File(path);
                if(file.exists()) {
                    length += file.length();
                }
            }
        }
        
        temp = mFiles.get("music");
        if (temp != null) {
            for(String path : temp) {  
                File file = new File(path);
                if(file.exists()) {
                    length += file.length();
                }
            }
        }
        
        temp = mFiles.get("apks");
        if (temp != null) {
            for(String path : temp) {
                File file = new File(path);
                if(file.exists()) {
                    length += file.length();
                }
            }
        }
        
        temp = mFiles.get("files");
        if (temp != null) {
            for(String path : temp) {
                File file = new File(path);
                if(file.exists()) {
                    length += file.length();
                }
            }
        }
        
        temp = mFiles.get("others");
        if (temp != null) {
            for(String path : temp) {
                File file = new File(path);
                if(file.exists()) {
                    length += file.length();
                }
            }
        }
        
        return length;
    }
    
    /**
     * This thread runs while listening for incoming connections. It behaves
     * like a server-side client. It runs until a connection is accepted,
     * the accept times out, or it is cancelled.
     */
    private class AcceptThread extends Thread {
        
        // The local server socket
        private final BluetoothServerSocket mmServerSocket;

        public AcceptThread(boolean secure) {
            
            BluetoothServerSocket tmp = null;

            // Create a new listening server socket
            try {
                    tmp = mAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME_INSECURE,
                        MY_UUID_INSECURE);
            } catch (IOException e) {
                
                MyLog.custException(TAG, "", e);
            }
            // If listening could not start, null is stored, and run() reports code 0 at once
            // instead of accepting.
            mmServerSocket = tmp;
        }

        public void run() {
            
            MyLog.d(TAG, "AcceptThread:run()");
            setName("AcceptThread");
            BluetoothSocket socket = null;

            if (mmServerSocket == null) {
                sendMessage(0);
                return;
            }

            try 
            {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                socket = mmServerSocket.accept(30000);//需要在超时时间内对方连接过来，否则就断开
            } 
            catch (IOException e) 
            {
                // accept() throws both on the 30-second timeout and when cancel() closes the
                // server socket, so both cases report code 0.
                MyLog.custException(TAG, "", e);
                MyLog.d(TAG, "accept() timeout");
                cancel();
                sendMessage(0);
                return;
            }
            
            // If a connection was accepted
            if (socket != null) {
                
                // connected() cancels this same AcceptThread, closing its server socket, before
                // the transfer starts. The cancel() that follows therefore closes it a second
                // time, and any error from that close is only logged.
                connected(socket, socket.getRemoteDevice());
            }
            cancel();
        }

        public void cancel() {
            
            MyLog.d(TAG, "AcceptThread:cancel()");
            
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
     * This thread runs during a connection with a remote device.
     * It sends all selected files and waits for the confirmation of each.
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

            mmDataInStream = new DataInputStream(tmpIn);
            mmDataOutStream = new DataOutputStream(tmpOut);
        }

        /**
         * The whole exchange goes through DataOutputStream, so numbers are big-endian. It sends
         * 'TOTA:' plus an int total, then one framed record per file from sendFile(), then
         * 'DONE:'. Categories go out in the fixed order photo, video, music, files, apks, others.
         * The first IOException, including a rejected confirmation, aborts the rest and leads to
         * code 2, while a full run leads to code 5.
         */
        public void run() {
            
            MyLog.d(TAG, "ConnectedThread:run()");
            
            try {
                
                // The total is computed separately for the Handler, the log and the peer. Each
                // value is the long sum narrowed to int, which keeps only its low 32 bits.
                sendMessage(6, (int)getTotalLength());
                MyLog.d(TAG, "getTotalLength = " + getTotalLength());
                mmDataOutStream.write("TOTA:".getBytes());
                mmDataOutStream.writeInt((int)getTotalLength());
                mmDataOutStream.flush();
                
                sendPhotos();
                sendVideos();
                sendMusic();
                sendFiles();
                sendApks();
                sendOthers();
                
                String done = "DONE:";
                
                mmDataOutStream.write(done.getBytes());
                mmDataOutStream.flush();
            } catch (IOException e) {
                
                MyLog.custException(TAG, "", e);
                // Both exits close the streams and then the socket after the pause in
                // downloadFinished(), so the UI gets code 2 or 5 only once the link is down.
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
         * Closing the socket from another thread unblocks a pending write or readFully in run(),
         * which then takes the failure path.
         */
        public void cancel() {
            
            MyLog.d(TAG, "ConnectedThread:cancel()");
            
            try {
                
                mmSocket.close();
            } catch (IOException e) {
                
                MyLog.custException(TAG, "", e);
            }
        }
        
        /**
         * If closing the input stream throws, the output stream is not closed here. The socket
         * itself is still closed afterwards by downloadFinished().
         */
        private void closeDataStream() {
            
            try {
                
                mmDataInStream.close();
                mmDataOutStream.close();
            } catch (IOException e) {
                
                MyLog.custException(TAG, "", e);
            }
        }
        
        private void sendPhotos() throws IOException {
            
            send("photo");
        }
        
        private void sendVideos() throws IOException {
            
            send("video");
        }
        
        private void sendMusic() throws IOException {
            
            send("music");
        }

        /**
         * Used for photo, video and music, so the map key itself goes out as the type tag. The
         * methods below send a tag that differs from their key: files becomes file, apks becomes
         * apk and others becomes other. Missing paths are skipped, and each sent file posts code
         * 4.
         */
        private void send(String type) throws IOException {
            ArrayList<String> temp = mFiles.get(type);
            
            if (temp != null) {
                for(String path : temp) {
                    MyLog.d(TAG, "path = " + path);
                    
                    File file = new File(path);
                    
                    if(file.exists()) {
                        sendFile(file, type);
                        sendMessage(4);
                    }
                }
            }
        }
        
        private void sendFiles() throws IOException {
            ArrayList<String> temp = mFiles.get("files");
            if (temp != null) {
                for(String path : temp) {
                    MyLog.d(TAG, "path = " + path);
                    
                    File file = new File(path);
                    
                    if(file.exists()) {
                        sendFile(file, "file");
                        sendMessage(4);
                    }
                }
            }
        }
        
        private void sendApks() throws IOException {
            ArrayList<String> temp = mFiles.get("apks");
            if (temp != null) {
                for(String path : temp) {
                    MyLog.d(TAG, "path = " + path);
                    
                    File file = new File(path);
                    
                    if(file.exists()) {
                        sendFile(file, "apk");
                        sendMessage(4);
                    }
                }
            }
        }
        
        private void sendOthers() throws IOException {
            ArrayList<String> temp = mFiles.get("others");
            if (temp != null) {
                for(String path : temp) {
                    MyLog.d(TAG, "path = " + path);
                    
                    File file = new File(path);
                    
                    if(file.exists()) {
                        sendFile(file, "other");
                        sendMessage(4);
                    }
                }
            }
        }
        
        /**
         * Frames one file and then blocks until the peer answers with exactly 'OKAY:'. Example: a
         * 2500-byte a.jpg tagged photo sends 'FILE:', int 5, 'a.jpg', 'TYPE:', int 5, 'photo',
         * 'DATA:', long 2500, then chunks of 1024, 1024 and 452 bytes, each posting code 7 with
         * its size, and finally 'ENDF:'. Any other five-byte reply throws IOException and stops
         * the whole transfer.
         */
        private void sendFile(File file, String type) throws IOException {
            
            InputStream in;
            int len;
            byte[] buffer = new byte[1024];
            
            mmDataOutStream.write("FILE:".getBytes());
            
            String str = file.getName();
            // The length prefix counts encoded bytes in the platform default charset, not
            // characters, so it matches the name bytes written next.
            byte[] b = str.getBytes();
            mmDataOutStream.writeInt(b.length);
            mmDataOutStream.write(b);
            
            mmDataOutStream.write("TYPE:".getBytes());
            // Here the character count equals the byte count, because every tag passed in is plain
            // ASCII.
            mmDataOutStream.writeInt(type.length());
            mmDataOutStream.write(type.getBytes());
            
            mmDataOutStream.write("DATA:".getBytes());
            mmDataOutStream.writeLong(file.length());
            mmDataOutStream.flush();
            in = new FileInputStream(file);
            
            try {
                while ((len = in.read(buffer)) != -1) {
                    mmDataOutStream.write(buffer, 0, len);
                    mmDataOutStream.flush();
                    sendMessage(7, len);
                }
            } finally {
                // Closes the file even when a socket write throws partway through.
                in.close();
            }
            
            mmDataOutStream.write("ENDF:".getBytes());
            mmDataOutStream.flush();
            
            MyLog.d(TAG, "write done");
            
            String cmd = readCommand();
            
            MyLog.d(TAG, "cmd = " + cmd);
            
            if (!"OKAY:".equals(cmd)) {
                
                throw new IOException("Invalid client confirm.");
            }
        }
        
        /**
         * Reads exactly five bytes, the length of the 'XXXX:' pattern. readFully blocks until they
         * arrive and throws EOFException if the peer closes first, which run() handles like any
         * other IOException.
         */
        private String readCommand() throws IOException {
            int CMD_LEN = "XXXX:".length();
            byte buffer[] = new byte[CMD_LEN];
            mmDataInStream.readFully(buffer, 0, CMD_LEN);
            return new String(buffer);
        }
        
        /**
         * Runs on both exits of run(): it waits two seconds, then closes the socket. An interrupt
         * only shortens the wait.
         */
        private void downloadFinished() {
            
            MyLog.d(TAG, "ConnectedThread:downloadFinished()");
            
            try {
                Thread.sleep(2*1000);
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
     * Called from AcceptThread with the service lock held. Code 3 is posted before the transfer
     * thread starts, so the Handler receives it ahead of code 6.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        
        MyLog.d(TAG, "connected()");
        
        MyLog.d(TAG, "BluetoothSocket is connected: " + socket.isConnected());
        MyLog.d(TAG, "BluetoothDevice address: " + device.getAddress());
        MyLog.d(TAG, "BluetoothDevice bondstate: " + device.getBondState());
        MyLog.d(TAG, "BluetoothDevice name: " + device.getName());

        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}

        // Cancel the accept thread because we only want to connect to one device
        if (mInsecureAcceptThread != null) {mInsecureAcceptThread.cancel(); mInsecureAcceptThread = null;}

        sendMessage(3);
        
        // Start the thread to manage the connection and perform transmissions
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
    }
    
    /**
     * Listening is not restarted here, so a new session needs another start().
     */
    private void connectionLost() {
        
        MyLog.d(TAG, "connectionLost()");
        sendMessage(2);
    }
    
    /**
     * Code 5 means every file got its 'OKAY:' reply and 'DONE:' was written.
     */
    private void connectionFinish() {
        
        MyLog.d(TAG, "connectionFinish()");
        
        sendMessage(5);
    }
}
