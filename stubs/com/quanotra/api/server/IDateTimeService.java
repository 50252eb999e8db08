// Stand-in for the in-vehicle device's IDateTimeService (a system service of the device, not served by
// any registry): the AIDL-style interface with Stub.asInterface, minimal: in-process only, a
// binder whose Stub is local is handed back as is; a binder without one gives null.
package com.quanotra.api.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDateTimeService extends IInterface
{
    boolean setDate(int year, int month, int day) throws RemoteException;

    boolean setTime(int hourOfDay, int minute) throws RemoteException;

    boolean setAutoTime(boolean enable) throws RemoteException;

    boolean setAutoTimeZone(boolean enable) throws RemoteException;

    boolean set24Hour(boolean enable) throws RemoteException;

    public static abstract class Stub extends Binder
            implements IDateTimeService
    {
        private static final String DESCRIPTOR = "com.quanotra.api.server.IDateTimeService";

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDateTimeService asInterface(IBinder binder)
        {
            if (binder == null)
                return null;
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof IDateTimeService)
                return (IDateTimeService)localInterface;
            return null;
        }

        public IBinder asBinder()
        {
            return this;
        }
    }
}
