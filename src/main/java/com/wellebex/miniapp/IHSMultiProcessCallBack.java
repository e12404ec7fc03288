/*
 * Binder interface that carries one callback, a success flag and a string, from one process to
 * another. Stub is the receiving side: onTransact unpacks an incoming call and passes it to
 * notifyCallback. Proxy is the calling side: it packs the same arguments into a Parcel and sends
 * them through the remote IBinder. asInterface picks between the two. Both sides must write and
 * read the same fields in the same order: the interface token, then an int for the flag, then the
 * string.
 */
package com.wellebex.miniapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHSMultiProcessCallBack extends IInterface {
    public void notifyCallback(boolean success, String data) throws RemoteException;

    public static abstract class Stub extends Binder implements IHSMultiProcessCallBack {

        private static final String DESCRIPTOR = "com.wellebex.miniapp.IHSMultiProcessCallBack";
        /**
         * Call code shared by Proxy.transact and Stub.onTransact, so both sides must use this same
         * value.
         */
        static final int TRANSACTION_CALLBACK = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            // Registering the descriptor here is what lets queryLocalInterface in asInterface find
            // this object when caller and callee are in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.wellebex.miniapp.IHSMultiProcessCallBack interface,
         * generating a proxy if needed.
         */
        public static IHSMultiProcessCallBack asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A local match means the Stub lives in this process, so it is returned directly and
            // no Parcel is used.
            IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IHSMultiProcessCallBack))) {
                return ((IHSMultiProcessCallBack) iin);
            }
            // Any other binder, or a null local lookup, gets wrapped in a Proxy that sends calls
            // across processes.
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_CALLBACK: {
                    // Checks for the token written by writeInterfaceToken in Proxy.notifyCallback.
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0;
                    // The flag arrives as an int, and any nonzero value reads as true.
                    _arg0 = (0 != data.readInt());
                    String _arg1;
                    _arg1 = data.readString();
                    this.notifyCallback(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes other than the two handled here go to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IHSMultiProcessCallBack {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void notifyCallback(boolean success, String data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The boolean is sent as 1 or 0 to match the int read in onTransact.
                    _data.writeInt(((success) ? (1) : (0)));
                    _data.writeString(data);
                    // Flags 0 make this a two-way call, so it waits until the remote onTransact
                    // has written its reply.
                    remote.transact(Stub.TRANSACTION_CALLBACK, _data, _reply, 0);
                    // Rethrows an exception recorded in the reply. When the remote side called
                    // writeNoException, this returns normally.
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
