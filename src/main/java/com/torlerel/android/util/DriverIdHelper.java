package com.torlerel.android.util;

import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.util.StringUtils;

/**
 * Static methods to access driver ID signals from different sources and provide driver ID cleansing.
 */
public class DriverIdHelper {

    /**
     * Gets Driver1Id from DataMgr: defaultDriverId if valid, otherwise derived from int_Driv1Id,
     * d8_Driver1Id and d8_Driver2Id.
     */
    public static String getDriver1IdFromDataMgr() {
        // Without a DataMgr component the result is null.
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        String driver1Id = null;

        if (dataMgr != null) {
            //prio 1 is the new signal
            Signal defaultDriverId = dataMgr.getSignal("defaultDriverId");
            if (defaultDriverId.getStatus() == SignalStatus.VALID) {
                // A valid defaultDriverId wins, and the other signals are then not read.
                return StringUtils.cleanMoreInvalidCharsFromString(defaultDriverId.getValue().getValue());
            }

            //prio 2 is the old signals
            Signal intDriver1IdS = dataMgr.getSignal("int_Driv1Id");
            String intDriver1Id = null;
            if (intDriver1IdS.getStatus() == SignalStatus.VALID) {
                intDriver1Id = intDriver1IdS.getValue().getValue();
            }
            Signal d8Driver1IdS = dataMgr.getSignal("d8_Driver1Id");
            String d8Driver1Id = null;
            if (d8Driver1IdS.getStatus() == SignalStatus.VALID) {
                d8Driver1Id = d8Driver1IdS.getValue().getValue();
            }
            Signal d8Driver2IdS = dataMgr.getSignal("d8_Driver2Id");
            String d8Driver2Id = null;
            if (d8Driver2IdS.getStatus() == SignalStatus.VALID) {
                d8Driver2Id = d8Driver2IdS.getValue().getValue();
            }
            // int_Driv1Id is the only value that can be returned. The d8 ids only decide whether
            // it is truncated.
            driver1Id = getDriver1IdFromStrings(intDriver1Id, d8Driver1Id, d8Driver2Id);
        }
        return driver1Id;
    }

    /**
     * Returns null when prioDriverId is null or empty. The alternative ids are never returned
     * themselves.
     */
    public static String getDriver1IdFromStrings(String prioDriverId, String altDriverId1, String altDriverId2) {

        String driver1Id = null;

        // if candidate is valid String, do deep cleaning
        if (!StringUtils.isEmpty(prioDriverId)) {
            driver1Id = prioDriverId;
            int maxLength = 16;
            // cleaning: truncate to 16 bytes if longer than 16 (take last 16 bytes) and the value equals one of the alternative ids
            if ((driver1Id.length() > maxLength) && (!StringUtils.isEmpty(altDriverId1) && altDriverId1.equals(driver1Id) ||
                    !StringUtils.isEmpty(altDriverId2) && altDriverId2.equals(driver1Id))) {
                // Example: a 20-character id equal to d8_Driver1Id keeps characters 5 to 20 and
                // drops the first 4.
                driver1Id = driver1Id.substring(driver1Id.length() - maxLength);
            }

            driver1Id = StringUtils.cleanMoreInvalidCharsFromString(driver1Id);
        }
        return driver1Id;
    }

}
