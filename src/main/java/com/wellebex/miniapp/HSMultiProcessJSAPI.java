/*
 * A Binder interface in the AIDL pattern. Stub is subclassed in the serving process and unpacks
 * incoming transactions into the five methods. Proxy is what asInterface returns when the binder
 * lives in another process, and it packs each call into a transaction. Both sides must agree on
 * DESCRIPTOR, the transaction codes and the order of the string arguments. Every Proxy call uses
 * flags 0, so it blocks until the reply arrives.
 */
package com.wellebex.miniapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The mini-app service's binder (action "com.wellebex.miniapp.multi"): mini-app pages and
 * containers register with it and tell it when they pause or close.
 */
public interface HSMultiProcessJSAPI extends IInterface {
    void addPage(String key, String page) throws RemoteException;

    void removePage(String key, String page) throws RemoteException;

    void onPagePause() throws RemoteException;

    void notifyClose() throws RemoteException;

    void registerActivity(String key, String activity) throws RemoteException;

    abstract class Stub extends Binder implements HSMultiProcessJSAPI {
        private static final String DESCRIPTOR = "com.wellebex.miniapp.HSMultiProcessJSAPI";
        /**
         * The codes are consecutive from FIRST_CALL_TRANSACTION, and onTransact's range check
         * relies on REGISTER_ACTIVITY being the highest, so a new method needs a code inside a
         * widened range.
         */
        static final int TRANSACTION_ADD_PAGE = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_REMOVE_PAGE = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_PAGE_PAUSE = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_NOTIFY_CLOSE = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_REGISTER_ACTIVITY = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            // Registering the local interface lets asInterface in the same process return this
            // object directly instead of wrapping it in a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static HSMultiProcessJSAPI asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface finds this Stub only when the binder is local; a remote binder
            // yields null and is wrapped in a new Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof HSMultiProcessJSAPI) {
                return (HSMultiProcessJSAPI) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query is answered before enforceInterface, because this transaction
            // carries no interface token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside this interface's range go to Binder's own handling instead of the
            // switch.
            if (code < TRANSACTION_ADD_PAGE || code > TRANSACTION_REGISTER_ACTIVITY) {
                return super.onTransact(code, data, reply, flags);
            }
            // Checks the caller's interface token against DESCRIPTOR and throws SecurityException
            // when they differ.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_ADD_PAGE:
                    // The strings are read in the order Proxy writes them: the key first, then the
                    // page.
                    addPage(data.readString(), data.readString());
                    break;
                case TRANSACTION_REMOVE_PAGE:
                    removePage(data.readString(), data.readString());
                    break;
                case TRANSACTION_PAGE_PAUSE:
                    onPagePause();
                    break;
                case TRANSACTION_NOTIFY_CLOSE:
                    notifyClose();
                    break;
                // The default branch only ever sees TRANSACTION_REGISTER_ACTIVITY, since the range
                // check above has already excluded every other code.
                default:
                    registerActivity(data.readString(), data.readString());
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements HSMultiProcessJSAPI {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Writes the interface token, then each string in order; for example, addPage("k",
             * "p") writes DESCRIPTOR, "k", "p".
             */
            private void call(int code, String... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    for (String arg : args) {
                        data.writeString(arg);
                    }
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception the server wrote into the reply; Stub always writes
                    // writeNoException, so a completed call returns normally.
                    reply.readException();
                } finally {
                    // Both parcels come from a pool and are recycled in finally, even when
                    // transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void addPage(String key, String page) throws RemoteException {
                call(TRANSACTION_ADD_PAGE, key, page);
            }

            public void removePage(String key, String page) throws RemoteException {
                call(TRANSACTION_REMOVE_PAGE, key, page);
            }

            public void onPagePause() throws RemoteException {
                call(TRANSACTION_PAGE_PAUSE);
            }

            public void notifyClose() throws RemoteException {
                call(TRANSACTION_NOTIFY_CLOSE);
            }

            public void registerActivity(String key, String activity) throws RemoteException {
                call(TRANSACTION_REGISTER_ACTIVITY, key, activity);
            }
        }
    }
}
