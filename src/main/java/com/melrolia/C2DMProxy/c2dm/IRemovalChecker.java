/*
 * A Binder IPC interface with one boolean query, CanRemoveAccount, laid out like AIDL-generated
 * code. Stub is the service side: a subclass implements the query, and onTransact unpacks incoming
 * calls, checks the interface token, runs the query and writes the answer back as 1 or 0.
 * asInterface gives callers the local object when the binder lives in their own process; otherwise
 * it wraps the binder in Proxy, which packs the call into a parcel and sends it across. Both sides
 * must use the same DESCRIPTOR and transaction code, or calls are rejected or fall through to
 * Binder's default handling.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemovalChecker extends IInterface {
	public boolean CanRemoveAccount() throws RemoteException;
	
    public static abstract class Stub extends Binder implements IRemovalChecker {
        
    	/**
    	 * com.melrolia.C2DMProxy.c2dm.IRemovalChecker
    	 */
    	private static final java.lang.String DESCRIPTOR = "com.melrolia.C2DMProxy.c2dm.IRemovalChecker";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface return this object, so
            // in-process callers of asInterface skip the proxy.
            this.attachInterface(this, DESCRIPTOR);
        }
        
        /**
         * Cast an IBinder object into an IRemovalChecker interface,
         * generating a proxy if needed.
         */
        public static IRemovalChecker asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // The query returns non-null only when the binder object lives in this process. The
            // instanceof check guards against a different local interface registered under the
            // same descriptor.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRemovalChecker))) {
                return ((IRemovalChecker) iin);
            }
            return new IRemovalChecker.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            
            switch(code)
            {
            	// Answers a caller asking which interface this binder implements.
            	case INTERFACE_TRANSACTION:
            	{
            		reply.writeString(DESCRIPTOR);
            		return true;
            	}
            	case TRANSACTION_CanRemoveAccount:
            	{
            		// Throws SecurityException if the leading token, written by Proxy with
            		// writeInterfaceToken, does not match DESCRIPTOR.
            		data.enforceInterface(DESCRIPTOR);
            		boolean result = this.CanRemoveAccount();
            		// Must come before the result, because the proxy calls readException before
            		// readInt.
            		reply.writeNoException();
            		reply.writeInt((result) ? 1 : 0);
            		return true;
            	}
            }            
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRemovalChecker {
            private IBinder mRemote;
            Proxy(IBinder remote) {
                mRemote = remote;
            }
            public IBinder asBinder() {
                return mRemote;
            }
            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
            
            @Override
			public boolean CanRemoveAccount() throws RemoteException {
				Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call synchronous, so it blocks until the reply parcel is
                    // filled.
                    mRemote.transact(Stub.TRANSACTION_CanRemoveAccount, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int counts as true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
		    	return _result;
			}
            
        }
        /**
         * The first user-defined code. Stub and Proxy must both use it for this method.
         */
        static final int TRANSACTION_CanRemoveAccount = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }
	
}
