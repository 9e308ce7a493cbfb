/*
 * Implements Android's service-connection callbacks with empty bodies, so connecting or
 * disconnecting a bound service triggers nothing here.
 */
package com.melrolia.filemanager.clouddata;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class CloudAgent implements ServiceConnection  {

	@Override
	public void onServiceConnected(ComponentName arg0, IBinder arg1) {
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

}
