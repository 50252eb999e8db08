/*
 * Wraps a DeviceConfig in an event; the field's initial null is replaced by the constructor
 * argument, and getmDeviceConfig returns it.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.DeviceConfig;

public class DeviceConfigEvent {

    private DeviceConfig mDeviceConfig = null;

    public DeviceConfigEvent( DeviceConfig deviceConfig ) {
        mDeviceConfig = deviceConfig;
    }

    public DeviceConfig getmDeviceConfig() {
        return mDeviceConfig;
    }
}
