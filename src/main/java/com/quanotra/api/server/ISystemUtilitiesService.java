/*
 * Declares a Binder interface with two remote calls that each return a boolean, plus the Stub and
 * Proxy pair that carries them over Parcels. A caller passes an IBinder to Stub.asInterface, which
 * returns the local implementation when the binder belongs to this process and otherwise wraps it
 * in a Proxy. The Proxy writes the interface token and argument, calls transact with the call's
 * code, rethrows any remote exception and reads an int result in which nonzero means true. On the
 * receiving side, onTransact checks the same token, unpacks the argument, calls the Stub
 * subclass's method and writes back no-exception followed by 1 or 0.
 */
package com.quanotra.api.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISystemUtilitiesService extends IInterface
{
    /**
     * Sent as transaction code 2 with the string as its only argument.
     */
    boolean setDefaultInputMethod(String inputMethod)
            throws RemoteException;

    /**
     * Sent as transaction code 1, with the flag carried as the int 1 or 0.
     */
    boolean setUsbAdbDebug(boolean enabled)
            throws RemoteException;

    public static abstract class Stub extends Binder
            implements ISystemUtilitiesService
    {
        /**
         * Written first in every request and checked by enforceInterface on receipt, so both sides
         * must use exactly this string or the call is rejected.
         */
        private static final String DESCRIPTOR = "com.quanotra.api.server.ISystemUtilitiesService";
        /**
         * These transaction codes are part of the wire contract with the device's service.
         */
        static final int TRANSACTION_setDefaultInputMethod = 2;
        static final int TRANSACTION_setUsbAdbDebug = 1;

        public Stub()
        {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it and same-process callers skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        public static ISystemUtilitiesService asInterface(IBinder binder)
        {
            if (binder == null)
                return null;
            // A non-null result means the binder is a Stub in this process, so calls go straight
            // to it; a remote binder returns null here and gets a Proxy.
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((localInterface != null) && ((localInterface instanceof ISystemUtilitiesService)))
                return (ISystemUtilitiesService)localInterface;
            return new ISystemUtilitiesService.Stub.Proxy(binder);
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            switch (code)
            {
                default:
                    // Codes not listed here go to Binder's own handler.
                    return super.onTransact(code, data, reply, flags);
                case IBinder.INTERFACE_TRANSACTION:
                    // Answers a descriptor query with DESCRIPTOR.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_setUsbAdbDebug:
                    // Throws unless the parcel starts with the token that Proxy wrote through
                    // writeInterfaceToken.
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int counts as true, not only 1.
                    boolean result = setUsbAdbDebug(data.readInt() != 0);
                    // The no-exception marker has to come before the result, because Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                // TRANSACTION_setDefaultInputMethod leaves the switch and is handled by the
                // statements after it.
                case TRANSACTION_setDefaultInputMethod:
            }
            data.enforceInterface(DESCRIPTOR);
            boolean result = setDefaultInputMethod(data.readString());
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
        }

        private static class Proxy
                implements ISystemUtilitiesService
        {
            /**
             * The binder that every call is sent through; asBinder returns it so the proxy can be
             * passed on or wrapped again.
             */
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                this.mRemote = remote;
            }

            public IBinder asBinder()
            {
                return this.mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public boolean setDefaultInputMethod(String inputMethod)
                    throws RemoteException
            {
                boolean ret = true;
                // Both Parcels come from a pool and go back in the finally block, even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(inputMethod);
                    // Flags of 0 make this a two-way call that blocks until the reply is filled.
                    this.mRemote.transact(TRANSACTION_setDefaultInputMethod, data, reply, 0);
                    // Rethrows an exception that the service wrote into the reply instead of
                    // reading it as a result.
                    reply.readException();
                    int result = reply.readInt();
                    // Any nonzero reply keeps ret true; for example, 2 also yields true.
                    if (result == 0)
                        ret = false;
                    return ret;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean setUsbAdbDebug(boolean enabled)
                    throws RemoteException
            {
                int value = 1;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!enabled)
                        value = 0;
                    // Sends 1 for true and 0 for false. The reply reuses value, and a result of 0
                    // turns it into false.
                    data.writeInt(value);
                    this.mRemote.transact(TRANSACTION_setUsbAdbDebug, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    if (result == 0)
                        value = 0;
                    return value != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
