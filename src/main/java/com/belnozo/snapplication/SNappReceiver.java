/*
 * Runs at every boot and decides whether to launch MainActivity so that missing factory numbers
 * can be entered. It reads the device ID from the "device" system service and the serial and
 * product numbers from FactoryDataManager, and exits early if both numbers are set. It then
 * applies a per-device rule: ID 13 needs only the serial number, and only after the final test is
 * marked done, while IDs 14 and 15 need both numbers.
 */
package com.belnozo.snapplication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.belnozo.interfaces.device.IDeviceManager;

/**
 * An application receiver class that looks for BOOT_COMPLETED actions broadcasted by Android.
 */
public class SNappReceiver extends BroadcastReceiver {

    public SNappReceiver() {
    }
    
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        // Intents without an action are ignored.
        if (action == null) return;
        
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Occurs every time the system is boot
            IBinder b = ServiceManager.getService("device");
            IDeviceManager mDeviceManager = IDeviceManager.Stub.asInterface(b);
            
            int deviceId = 0;
            // If the remote call fails the ID stays 0, which matches none of the branches below,
            // so nothing is launched.
            try {
                deviceId = mDeviceManager.getDeviceID();
            } catch (RemoteException e) {
                // Do nothing
            }

            // Nothing to do when both serial and product numbers are already set
            String serialNumber = FactoryDataManager.getSerialNumber();
            String productNumber = FactoryDataManager.getProductNumber();
            if (productNumber != null && !productNumber.equals("") && serialNumber != null && !serialNumber.equals("")) {
                return;
            }
            
            // Any other device ID falls through without launching the activity.
            if (deviceId == 13) {
                // Only the serial number is required, once the final test is done
                if ((serialNumber == null || serialNumber.equals("")) &&
                        FactoryDataManager.getFinalTestDone() == 1) {
                    startActivity(ctx);
                }
            } else if (deviceId == 14 || deviceId == 15) {
                // Both serial and product numbers are required
                if (serialNumber == null || serialNumber.equals("")
                        || productNumber == null || productNumber.equals("")) {
                    startActivity(ctx);
                }
            }
        }
    }
    
    private void startActivity(Context ctx) {
        Intent i = new Intent();
        // The explicit package and class names target MainActivity directly.
        i.setClassName("com.belnozo.snapplication", "com.belnozo.snapplication.MainActivity");
        // A receiver's context has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }
}
