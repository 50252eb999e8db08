/*
 * Chooses the work-state helper for the current driver. It reads the driver from the application
 * singleton, takes a numeric work status from the driving time data, converts it to a WORK_STATE
 * and returns a new helper of the matching subclass. Any state the switch does not list gets the
 * undefined helper.
 */
package eu.ralvara.app.helper;

import android.content.Context;

import eu.ralvara.app.Application;
import eu.ralvara.common.model.Driver;

public class WorkStateHelperFactory {

    /**
     * isDrivingAvailable picks the source: true reads the OBU status and false the TCO status.
     * Missing driving time data, or a null status, becomes code 0 before the conversion.
     */
    public static WorkStateHelper createWorkStateHelper(Context context, boolean isDrivingAvailable){
        Driver d = Application.getInstance().getDriver();

        // determine workState by checking either the OBU or TCO data
        Integer workCode;
        if(d.getDrivingTimeData() != null) {
            if(isDrivingAvailable)
                workCode = d.getDrivingTimeData().getOBUWorkStatus();
            else
                workCode = d.getDrivingTimeData().getTCOWorkStatus();
        }else{
            workCode = null;
        }

        // convert code to enum
        WorkStateHelper.WORK_STATE workState = WorkStateHelper.WORK_STATE.getWorkState((workCode == null)? 0 : workCode);

        switch(workState){
            case PAUSING:
                return new WorkStateHelperPausing(context, d);
            case DRIVING:
                return new WorkStateHelperDriving(context, d);
            case WORKING:
                return new WorkStateHelperWorking(context, d);
            case NOT_WORKING:
                return new WorkStateHelperNotWorking(context, d);
            default:
                return new WorkStateHelperUndefined(context, d);

        }
    }

}
