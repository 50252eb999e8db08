/*
 * Models one temperature unit of a device configuration report: a single user state selection plus
 * up to six scanned temperature values. init(unitNr) must run before use. It sets the unit number,
 * the option list and the reader type, and applyReportUiChange compares tempUnitNr with 1 or 2
 * when a matching temperature field arrives. The unit number decides which UI field this instance
 * accepts and what its report name is. calcState is READY for any choice except NO_SELECTION.
 */
package eu.ralvara.common.model.boxconfig.report;

import eu.ralvara.common.model.DeviceConfigTemper;

import java.util.ArrayList;

public class DevCfgTempReportModel {

    public enum StateType {
        NO_SELECTION,
        OK,
        NOK,
        NOT_INSTALLED
    }

    // tempUnitNr : 1; 2;
    public Integer tempUnitNr;

    public ArrayList<StateType> userInputList;
    public StateType stateUserInput;

    public DeviceConfigTemper.ReaderTypes readerType;

    // results from temper scan
    public String tempValue1 = null;
    public String tempValue2 = null;
    public String tempValue3 = null;
    public String tempValue4 = null;
    public String tempValue5 = null;
    public String tempValue6 = null;

    public void clearSignalValues() {
        tempValue1 = null;
        tempValue2 = null;
        tempValue3 = null;
        tempValue4 = null;
        tempValue5 = null;
        tempValue6 = null;
    }

    /**
     * Example: unit 2 gives "temp_2"; without a unit number the name falls back to "temp".
     */
    public String getReportName() {
        if( tempUnitNr!=null ) {
            return "temp_" + tempUnitNr.toString();
        } else {
            return "temp";
        }
    }

    public DevCfgTempReportModel getCopy() {
        // This constructor does not run init, so every field is copied explicitly below; the
        // option list is cloned so the two instances do not share it.
        DevCfgTempReportModel result = new DevCfgTempReportModel();

        result.tempUnitNr = tempUnitNr;
        result.userInputList = userInputList!=null ? (ArrayList<StateType>) userInputList.clone() : null;
        result.stateUserInput = stateUserInput;
        result.readerType = readerType;
        result.tempValue1 = tempValue1;
        result.tempValue2 = tempValue2;
        result.tempValue3 = tempValue3;
        result.tempValue4 = tempValue4;
        result.tempValue5 = tempValue5;
        result.tempValue6 = tempValue6;

        return result;
    }

    public boolean applyReportUiChange(String paramName, String value) {
        boolean result = false;

        // Both the field name and this instance's unit number must match. A call made on both
        // temperature sections therefore changes only the matching one; for example,
        // GROUP_STATE_TEMP2 on unit 1 returns false.
        if( DeviceConfigReport.UserInputFields.GROUP_STATE_TEMP1.toString().equals(paramName) && tempUnitNr==1 ) {
            // An invalid option name makes valueOf throw; the exception is swallowed, the previous
            // selection stays and false is returned.
            try {
                stateUserInput = StateType.valueOf(value);
                result = true;
            } catch (Exception ex) {

            }
        } else if( DeviceConfigReport.UserInputFields.GROUP_STATE_TEMP2.toString().equals(paramName) && tempUnitNr==2 ) {
            try {
                stateUserInput = StateType.valueOf(value);
                result = true;
            } catch (Exception ex) {

            }
        }

        return result;
    }

    public void resetUserInput() {
        stateUserInput = StateType.NO_SELECTION;
    }

    public DeviceConfigReport.State calcState() {
        if( stateUserInput!=StateType.NO_SELECTION ) {
            return DeviceConfigReport.State.READY;
        } else {
            return DeviceConfigReport.State.TODO;
        }
    }

    public void init(Integer unitNr) {
        tempUnitNr = unitNr;
        stateUserInput = StateType.NO_SELECTION;
        userInputList = new ArrayList<>();
        userInputList.add(StateType.NO_SELECTION);
        userInputList.add(StateType.OK );
        userInputList.add(StateType.NOK );
        userInputList.add(StateType.NOT_INSTALLED );
        readerType = DeviceConfigTemper.ReaderTypes.NA;
        clearSignalValues();
    }
}
