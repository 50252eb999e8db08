/*
 * Treats exactly BLE_CONNECTING, BLE_USER_INT and BLE_REQUESTED as active BLE states. null and
 * every other state are inactive, so CompTempLogMgr stops polling once a request reaches
 * BLE_SUCCESS or BLE_TIMEOUT.
 */
package com.solmetor.lib.proxy.common.templog;

import eu.ralvara.common.model.templog.TempLogInterval;

public class
TempLogBleHelper

{
    // --------------------------------------
    // ---  predicates ---

    public static boolean isActiveBleState(TempLogInterval.TempLogReqState reqState) {
        if(reqState == null)
            return false;

        switch( reqState ) {
            case BLE_CONNECTING:
            case BLE_USER_INT:
            case BLE_REQUESTED: {
                return true;
            }

            default: {
                // nothing todo
                break;
            }
        }
        return false;
    }
}
