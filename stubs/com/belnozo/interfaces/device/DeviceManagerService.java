/*
 * Stand-in for the device platform's "device" service, which no registry serves: answers the
 * device ID and the supported keyboard codes it was constructed with.
 */
package com.belnozo.interfaces.device;

import java.util.ArrayList;
import java.util.List;

public class DeviceManagerService extends IDeviceManager.Stub {
    private final int deviceId;
    private final List<Integer> keyboards;

    public DeviceManagerService(int deviceId, List<Integer> keyboards) {
        this.deviceId = deviceId;
        this.keyboards = keyboards;
    }

    @Override
    public int getDeviceID() {
        return deviceId;
    }

    @Override
    public List<Integer> getSupportedKeyboards() {
        return new ArrayList<Integer>(keyboards);
    }
}
