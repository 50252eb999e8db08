/*
 * Model of the device's wifi status; the handler reads it with getObuWifiState and passes null for
 * whichever half, configured or detected, it did not read.
 */
package com.zendazo.lib_devmgr.btdevconn;

public interface IBtObuWifiConfig
{
    public BtObuWifiState getObuWifiState();

    public void updateWifiState(BtObuWifiState.wifiState configuredState, long configuredTimeoutUnixSec, BtObuWifiState.wifiState detectedState, long detectedTimeoutUnixSec);

    public void enableWifi(boolean activeAllTheTime);
    public void disableWifi();
}
