/*
 * Gives the odometer access to the runtime's data manager component, looking it up by name on each
 * call.
 */
package com.solmetor.app.proxy.standalone.odometer;

import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.core.Trace;

public class LocationRepository {

    void configure() {
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if (dataMgr == null) {
            // configure must run after the data manager is registered and fails hard here, whereas
            // accessData only logs and returns null.
            throw new NullPointerException("CompOdometer needs DataMgr loaded. Please adjust order of component registration.");
        }
        dataMgr.enablePersistency("odo_last_position");
        dataMgr.enablePersistency("int_TotalVehDist");
    }

    LocationDAO accessData() {
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if (dataMgr == null) {
            Trace.e(CompOdometer.TAG, "LocationRepository: no datamgr found");
            return null;
        } else {
            return new LocationDAO(dataMgr);
        }
    }
}
