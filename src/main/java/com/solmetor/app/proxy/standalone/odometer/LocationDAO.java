/*
 * Reads and writes the odometer's persisted values through data manager signals: the last accepted
 * position as a list of named items and the driven distance as one float. Each call goes straight
 * to the data manager, so the object keeps no state besides that reference.
 */
package com.solmetor.app.proxy.standalone.odometer;

import android.location.Location;
import android.location.LocationManager;

import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataFloat;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;

class LocationDAO {

    private final IDataMgr dataMgr;

    LocationDAO(IDataMgr dataMgr) {
        this.dataMgr = dataMgr;
    }

    Location loadLastLocation() {
        Signal positionSignal = dataMgr.getSignal("odo_last_position");
        // Returns null when the signal is not valid or holds something other than a list; callers
        // take null as having no starting position yet.
        if (positionSignal.getStatus() != SignalStatus.VALID || !(positionSignal.getValue() instanceof FvDataList)) {
            Trace.i(CompOdometer.TAG, "loadLastLocation: no last location found");
            return null;
        } else {
            try {
                Location location = new Location(LocationManager.GPS_PROVIDER);
                FvDataList value = (FvDataList) positionSignal.getValue();
                location.setLatitude(value.getItemOrThrow("lat", FvDataFloat.class).mValue);
                location.setLongitude(value.getItemOrThrow("lon", FvDataFloat.class).mValue);
                location.setTime(value.getItemOrThrow("time", FvDataLong.class).mValue);
                // Latitude, longitude and time are required, and a missing one ends in the
                // FvDataException branch; speed is optional, and without it hasSpeed stays false.
                FvDataFloat speed = value.getItem("speed", FvDataFloat.class);
                if (speed != null) {
                    location.setSpeed(speed.mValue);
                }
                return location;
            } catch (FvDataException e) {
                Trace.e(CompOdometer.TAG, "loadLastLocation", e);
                return null;
            }
        }
    }

    void saveLastLocation(Location currentLocation) {
        // Coordinates are cast from double to float, so the stored position is less precise than
        // the location it came from.
        FvDataList.Builder builder = new FvDataList.Builder("odo_last_position")
                .insertFloat("lat", (float) currentLocation.getLatitude())
                .insertFloat("lon", (float) currentLocation.getLongitude())
                .insertLong("time", currentLocation.getTime());
        if (currentLocation.hasSpeed()) {
            builder.insertFloat("speed", currentLocation.getSpeed());
        }
        dataMgr.setSignal("odo_last_position", builder.toFvList(), "");
    }

    float loadMetresDriven() {
        Signal odometerSignal = dataMgr.getSignal("int_TotalVehDist");
        if (odometerSignal.getStatus() == SignalStatus.VALID) {
            // The signal holds kilometres: 2500 metres are saved as 2.5 and read back here as
            // 2500; a signal that is not valid reads as 0.
            return ((FvDataFloat) odometerSignal.getValue()).mValue * 1000;
        } else {
            return 0;
        }
    }

    void saveMetresDriven(float metresDriven) {
        dataMgr.setSignal("int_TotalVehDist", new FvDataFloat("int_TotalVehDist", metresDriven / 1000), "");
    }
}
