// Stand-in for the in-vehicle device's ISerialManagerService (a system service of the device, not served by
// any registry): the AIDL-style interface with Stub.asInterface, minimal: in-process only, a
// binder whose Stub is local is handed back as is; a binder without one gives null.
package com.quanotra.api.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISerialManagerService extends IInterface
{
    boolean openSerialPort(String name, int baudRate) throws RemoteException;

    String[] getSerialPorts() throws RemoteException;

    boolean write(byte[] data, int timeOut) throws RemoteException;

    int read(byte[] data) throws RemoteException;

    boolean close() throws RemoteException;

    boolean sendBreak() throws RemoteException;

    public static abstract class Stub extends Binder
            implements ISerialManagerService
    {
        private static final String DESCRIPTOR = "com.quanotra.api.server.ISerialManagerService";

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISerialManagerService asInterface(IBinder binder)
        {
            if (binder == null)
                return null;
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof ISerialManagerService)
                return (ISerialManagerService)localInterface;
            return null;
        }

        public IBinder asBinder()
        {
            return this;
        }
    }
}
