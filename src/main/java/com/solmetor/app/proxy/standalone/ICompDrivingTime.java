package com.solmetor.app.proxy.standalone;

import eu.ralvara.common.model.DrivingTime;

/**
 * A component, loaded as "DRVTime", that supplies the current driving times.
 */
public interface ICompDrivingTime {

    /**
     * @return the current driving times, or null when none are known
     */
    DrivingTime getCurrentDrivingTimeData();
}
