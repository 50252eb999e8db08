/*
 * Callbacks that deliver characteristic change notifications and the results of read, write and
 * notification-enable requests, each keyed by characteristic UUID.
 */
package com.zendazo.lib_devmgr.btdevconn;

import java.util.UUID;

public interface BtClient {

    void onCharacteristicChanged(UUID characteristic, byte[] data);
    void OnReadResult(UUID characteristic, boolean result, byte[] value);
    void OnWriteResult(UUID characteristic, boolean result, byte[] value);
    void OnNotificationEnabledResult(UUID characteristic, boolean result);

}
