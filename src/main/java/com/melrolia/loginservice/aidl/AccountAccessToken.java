/*
 * Binder interface for asking another process for an account access token, in the usual AIDL stub
 * and proxy form. A client wraps a service's IBinder with Stub.asInterface, which returns the
 * local object in-process and a Proxy otherwise. Proxy.getAccessToken writes the descriptor,
 * caller name and auth flag into a parcel and sends transaction 1. On the service side,
 * Stub.onTransact reads those values back in the same order, calls the service's getAccessToken,
 * and replies with a no-exception marker followed by the token.
 */
package com.melrolia.loginservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AccountAccessToken extends IInterface {
	public static abstract class Stub extends Binder implements AccountAccessToken {
		private static final String DESCRIPTOR = "com.melrolia.loginservice.aidl.AccountAccessToken";
		/**
		 * Both sides must agree on this code: Proxy sends it and onTransact dispatches on it.
		 */
		static final int TRANSACTION_getAccessToken = 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static AccountAccessToken asInterface(IBinder objBinder) {
			if (objBinder == null) {
				return null;
			}
			IInterface iInterface = objBinder.queryLocalInterface(DESCRIPTOR);
			// Any other object found under this descriptor is treated as remote and wrapped in a
			// Proxy.
			if (iInterface == null || !(iInterface instanceof AccountAccessToken)) {
				return new Proxy(objBinder);
			}
			return (AccountAccessToken) iInterface;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_getAccessToken:
				// Throws SecurityException when the parcel's interface token differs from
				// DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				String callingApplication = data.readString();
				// The flag travels as an int, and any nonzero value reads as true.
				boolean isNeedAuth = (0 != data.readInt());
				String accessToken = getAccessToken(callingApplication, isNeedAuth);
				reply.writeNoException();
				reply.writeString(accessToken);
				return true;
			}
			// Other codes fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements AccountAccessToken {
			private IBinder mRemote;

			Proxy(IBinder binder) {
				mRemote = binder;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public String getAccessToken(String callingApplication, boolean isNeedAuth) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String accessToken = null;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(callingApplication);
					_data.writeInt(isNeedAuth ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_getAccessToken, _data, _reply, 0);
					// Rethrows an exception the service wrote into the reply before the token is
					// read.
					_reply.readException();
					accessToken = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return accessToken;
			}
		}
	}

	public String getAccessToken(String callingApplication, boolean isNeedAuth) throws RemoteException;
}
