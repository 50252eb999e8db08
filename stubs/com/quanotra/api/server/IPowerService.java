// Stand-in for the in-vehicle device's IPowerService (a system service of the device, not served by
// any registry): the AIDL-style interface with Stub.asInterface, minimal: in-process only, a
// binder whose Stub is local is handed back as is; a binder without one gives null.
package com.quanotra.api.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPowerService extends IInterface
{
    boolean setEnableCradle5vPower(boolean enable) throws RemoteException;

    boolean shutdown(boolean force) throws RemoteException;

    boolean reboot(boolean force) throws RemoteException;

    boolean goToSleep() throws RemoteException;

    boolean isCradleInputPower5V() throws RemoteException;

    boolean isCradleInputPower12V() throws RemoteException;

    String getCradleInputPowerStatus() throws RemoteException;

    public static abstract class Stub extends Binder
            implements IPowerService
    {
        private static final String DESCRIPTOR = "com.quanotra.api.server.IPowerService";

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPowerService asInterface(IBinder binder)
        {
            if (binder == null)
                return null;
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof IPowerService)
                return (IPowerService)localInterface;
            return null;
        }

        public IBinder asBinder()
        {
            return this;
        }
    }
}
