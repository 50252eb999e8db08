/*
 * Pairs a DrivingTime and a DrivingTimeSL in one event so both reach a receiver together.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.DrivingTime;
import eu.ralvara.common.model.DrivingTimeSL;

public class DrivingTimesEvent {

    private DrivingTime mDrivingTimes = null;
    private DrivingTimeSL mDrivingTimesSl = null;

    /**
     * Both arguments are stored as given with no check, so either getter returns null when the
     * caller passed null for that part.
     */
    public DrivingTimesEvent( DrivingTime drivingTimes, DrivingTimeSL drivingTimesSl ) {
        mDrivingTimes = drivingTimes;
        mDrivingTimesSl = drivingTimesSl;
    }

    public DrivingTime getDrivingTimes() {
        return mDrivingTimes;
    }
    public DrivingTimeSL getDrivingTimesSl() {
        return mDrivingTimesSl;
    }
}
