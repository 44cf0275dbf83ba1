/*
 * Stand-in for the device platform's "device" service interface, which no registry serves: its
 * AIDL interface written out in Java, with the Stub that a local service extends.
 */
package com.belnozo.interfaces.device;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IDeviceManager extends IInterface {

    int getDeviceID() throws RemoteException;

    List<Integer> getSupportedKeyboards() throws RemoteException;

    abstract class Stub extends Binder implements IDeviceManager {
        public static final String DESCRIPTOR = "com.belnozo.interfaces.device.IDeviceManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static IDeviceManager asInterface(IBinder obj) {
            if (obj == null) return null;
            return (IDeviceManager) obj.queryLocalInterface(DESCRIPTOR);
        }
    }
}
