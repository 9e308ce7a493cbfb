/*
 * Stand-in for the Cloud Agent 1 service interface (com.melrolia.cloudagent.service), an outside
 * AIDL interface no registry serves. Only the members the code calls are here. Nothing in the app
 * ever obtains a v1 service (every holder stays null), so asInterface gives only a Stub living in
 * this process, and no remote proxy exists.
 */
package com.melrolia.cloudagent.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICloudService extends IInterface {

	void setCloudServer(String appid, int serverId) throws RemoteException;

	boolean hasLoginAccount(int serverId) throws RemoteException;

	void registerCallback(String appid, ICloudServiceCallBack callback) throws RemoteException;

	void unregisterCallback(String appid, ICloudServiceCallBack callback) throws RemoteException;

	void doAuth(String appid, int serverId) throws RemoteException;

	void reqFileList(String appid, String path) throws RemoteException;

	abstract static class Stub extends Binder implements ICloudService {
		private static final String DESCRIPTOR = "com.melrolia.cloudagent.service.ICloudService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ICloudService asInterface(IBinder binder) {
			IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof ICloudService ? (ICloudService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
