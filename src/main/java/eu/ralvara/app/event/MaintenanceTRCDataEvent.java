/*
 * Carries temperature-recorder calibration data together with a flag that marks the feature as not
 * supported.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.GWProTempRecCalibration;

public class MaintenanceTRCDataEvent {
    private GWProTempRecCalibration gwProTempRecCalibration;
    private boolean bNotSupported = false;

    /**
     * Both values are stored as given and not checked against each other, so the calibration
     * object may be null or non-null whatever the flag says.
     */
    public MaintenanceTRCDataEvent( GWProTempRecCalibration gwProTempRecCalibration, boolean notSupported ) {
        this.gwProTempRecCalibration = gwProTempRecCalibration;
        this.bNotSupported = notSupported;
    }

    public GWProTempRecCalibration getGWProTempRecCalibration() {
        return gwProTempRecCalibration;
    }

    /**
     * Returns the flag from the constructor; the field's initial false is always overwritten,
     * because the only constructor sets it.
     */
    public boolean isFeatureNotSupported() {
        return bNotSupported;
    }
}
