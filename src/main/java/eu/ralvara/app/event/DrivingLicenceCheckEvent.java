/*
 * Wraps a DrivingLicenceCheck in an event; the field's initial null is replaced by the constructor
 * argument, and getDrivingLicenceData returns that reference.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.DrivingLicenceCheck;

public class DrivingLicenceCheckEvent {
    private DrivingLicenceCheck mDrivingLicenceData = null;

    public DrivingLicenceCheckEvent( DrivingLicenceCheck drivingLicenceData ) {
        mDrivingLicenceData = drivingLicenceData;
    }

    public DrivingLicenceCheck getDrivingLicenceData() {
        return mDrivingLicenceData;
    }
}
