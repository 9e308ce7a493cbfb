/*
 * Declares connection state codes, command codes and an abstract start/stop pair for Bluetooth
 * services to implement.
 */
package com.melrolia.filemanager.conn;

public abstract class BluetoothService {
	
	/**
	 * State codes 0 to 3 hold the same values as BluetoothSendService's STATE_ constants.
	 */
	public static final int BT_CONN_STAT_NONE = 0;
	public static final int BT_CONN_STAT_LISTEN = 1;
	public static final int BT_CONN_STAT_CONNECTING = 2;
	public static final int BT_CONN_STAT_CONNECTED = 3;
	public static final int BT_CONN_STAT_ERROR = 4;
	public static final int BT_CONN_STAT_TIMEOUT = 5;
	public static final int BT_CONN_STAT_CLOSE = 6;
	
	/**
	 * All five command codes hold 1, so they compare equal to each other.
	 */
	public static final int BT_CONN_CMD_FILE = 1;
    public static final int BT_CONN_CMD_SEND = 1;
    public static final int BT_CONN_CMD_RECV = 1;
    public static final int BT_CONN_CMD_LOADING = 1;
    public static final int BT_CONN_CMD_ERROR = 1;
    
    public abstract boolean start();
    public abstract void stop();
}
