package eu.ralvara.common.model.gwproconfig;

import java.io.Serializable;

/**
 * Class for storing diagnostics data for a TPMS sensor. Can also be the latest status of a sensor
 *
 */
public class TPMSTireDiagnostics implements Serializable {

    /**
     * -1 marks an axle or tire index that has not been assigned.
     */
    public int iAxle = -1;
    public int iTire = -1;

    public Float fPressure = null;
    public Float fTemperature = null;
    public Integer iState = null;

    public Boolean bBatteryLow = null;
    public Boolean bCommunicationLost = null;
    public Boolean bSensorDefect = null;
    public Boolean bLeakDetected = null;

    /**
     * 0 means no reading. getRSSIState reports NO_DATA for it, and noDataAvailable counts it as
     * absent.
     */
    public int rssi = 0;

    public TPMSTireDiagnostics() {
    }

    /**
     * Field-by-field copy. Wrapper values are immutable, so sharing them is harmless. A new field
     * must be added here or copies will lose it.
     */
    public TPMSTireDiagnostics getCopy() {
        TPMSTireDiagnostics retVal = new TPMSTireDiagnostics();
        retVal.iAxle = iAxle;
        retVal.iTire = iTire;
        retVal.fPressure = fPressure;
        retVal.fTemperature = fTemperature;
        retVal.iState = iState;
        retVal.bBatteryLow = bBatteryLow;
        retVal.bCommunicationLost = bCommunicationLost;
        retVal.bSensorDefect = bSensorDefect;
        retVal.bLeakDetected = bLeakDetected;
        retVal.rssi = rssi;
        return retVal;
    }

    /**
     * Checks if there is no data (at all) for this tyre
     *
     * @return true if there is no data for this tyre
     */
    public boolean noDataAvailable(TPMSConfig.tpmsType type) {

        // For EBS_PROVIDED only pressure and temperature count; the error flags and rssi are
        // ignored.
        if (type == TPMSConfig.tpmsType.EBS_PROVIDED) {
            return fPressure == null && fTemperature == null;
        } else {
            return fPressure == null &&
                    fTemperature == null &&
                    bBatteryLow == null &&
                    bCommunicationLost == null &&
                    bSensorDefect == null &&
                    bLeakDetected == null &&
                    rssi == 0;
        }
    }

    /**
     * Checks if there is data for errors
     *
     * @return true if error data is not available
     */
    public boolean noErrorDataAvailable() {

        return bBatteryLow == null &&
                bCommunicationLost == null &&
                bSensorDefect == null &&
                bLeakDetected == null;
    }

    /**
     * Checks if there are any issues for the tyre
     *
     * @return true if there are any issues for the tyre. e.g. no data available, battery low, leak, ....
     */
    public boolean hasIssues(TPMSConfig.tpmsType type) {
        // For EBS_PROVIDED a missing iState is an issue, and the error flags are not checked.
        if (type == TPMSConfig.tpmsType.EBS_PROVIDED) {
            return fPressure == null ||
                    fTemperature == null ||
                    iState == null;
        } else {
            // A flag that is null counts as no issue; only a TRUE flag raises one.
            return fPressure == null ||
                    fTemperature == null ||
                    Boolean.TRUE.equals(bBatteryLow) ||
                    Boolean.TRUE.equals(bCommunicationLost) ||
                    Boolean.TRUE.equals(bSensorDefect) ||
                    Boolean.TRUE.equals(bLeakDetected) ||
                    noDataAvailable(type);
        }
    }

    public boolean hasRSSIIssues() {
        return this.getRSSIState() == RSSIState.NO_DATA || this.getRSSIState() == RSSIState.WEAK;
    }

    /**
     * Thresholds in dBm: -75 gives GOOD, -80 and -90 give OK, and -91 gives WEAK. Any positive
     * value also gives GOOD.
     */
    public RSSIState getRSSIState(){
        if (rssi == 0){
            return RSSIState.NO_DATA;
        }
        else if(rssi > -80){
            return RSSIState.GOOD;
        }
        else if (rssi >= -90){
            return RSSIState.OK;
        }
        else{
            return RSSIState.WEAK;
        }
    }

    public enum RSSIState{
        GOOD,
        OK,
        WEAK,
        NO_DATA
    }
}
