package com.zendazo.lib_devmgr.btdevconn;

import java.util.UUID;

/**
 * A BLE service the connected device must offer, with the characteristics it must hold.
 */
public class BleRequirement {

    private final UUID mService;
    private final UUID[] mCharacteristics;

    public BleRequirement(UUID service, UUID[] characteristics) {
        mService = service;
        mCharacteristics = characteristics;
    }

    public boolean isValidReq() {
        return mService != null && mCharacteristics != null;
    }

    public UUID getService() {
        return mService;
    }

    public UUID[] getCharacteristics() {
        return mCharacteristics;
    }
}
