/*
 * Tracks the tachograph section of a device configuration report: two user selections (tacho state
 * and resistance check) plus values scanned from the vehicle unit. The constructor runs init,
 * which fills the option list for each selection and clears the scanned values.
 * applyReportUiChange parses the chosen option by its enum name and keeps the two selections
 * consistent around NOT_CONNECTED. calcState is READY only once both are chosen. getCopy clones
 * the option lists but shares the tachoState and resistance lists with the original.
 */
package eu.ralvara.common.model.boxconfig.report;

import eu.ralvara.common.model.VehicleModel;

import java.util.ArrayList;

public class DevCfgTachoReportModel {


    public enum StateType {
        NO_SELECTION,
        OK,
        NOK,
        NOT_CONNECTED
    }

    public enum Resistance {
        NO_SELECTION,
        OK,
        NOK,
        NOT_CONNECTED
    }

    public VehicleModel.VehicleD8Values tachoType;

    public StateType stateUserInput;
    public Resistance resistanceUserInput;
    /**
     * Options offered for the state selection; init rebuilds it with every StateType value in enum
     * order, and userInputResistanceList is built the same way.
     */
    public ArrayList<StateType> userInputStateList;
    public ArrayList<Resistance> userInputResistanceList;

    // results from tacho scan
    private ArrayList<StateType> tachoState;
    private ArrayList<Resistance> resistance;
    public Boolean vuConnected;
    public String mileage;
    public String driverCardID;
    public Integer driverStateD8;

    public DevCfgTachoReportModel() {
        init();
    }

    public void init() {
        tachoType = VehicleModel.VehicleD8Values.NA;

        stateUserInput = StateType.NO_SELECTION;
        resistanceUserInput = Resistance.NO_SELECTION;
        userInputStateList = new ArrayList<>();
        userInputStateList.add(StateType.NO_SELECTION);
        userInputStateList.add(StateType.OK);
        userInputStateList.add(StateType.NOK);
        userInputStateList.add(StateType.NOT_CONNECTED);
        userInputResistanceList = new ArrayList<Resistance>();
        userInputResistanceList.add(Resistance.NO_SELECTION);
        userInputResistanceList.add(Resistance.OK);
        userInputResistanceList.add(Resistance.NOK);
        userInputResistanceList.add(Resistance.NOT_CONNECTED);

        // Signal values are cleared last, so init also discards results from any earlier scan.
        clearSignalValues();
    }

    public void clearSignalValues() {
        vuConnected = null;
        mileage = null;
        driverCardID = null;
        driverStateD8 = null;
    }

    /**
     * Only the two selections go back to NO_SELECTION; the scanned values and the option lists
     * stay as they are.
     */
    public void resetUserInput() {
        stateUserInput = StateType.NO_SELECTION;
        resistanceUserInput = Resistance.NO_SELECTION;
    }

    public String getReportName() {
        return "tacho";
    }

    public DevCfgTachoReportModel getCopy() {
        // The new instance has already run init in its constructor, so each assignment below
        // overwrites a default.
        DevCfgTachoReportModel result = new DevCfgTachoReportModel();

        result.userInputStateList = userInputStateList!=null ? (ArrayList<StateType>) userInputStateList.clone() : null;
        result.userInputResistanceList = userInputResistanceList!=null ? (ArrayList<Resistance>) userInputResistanceList.clone() : null;
        result.stateUserInput = stateUserInput;
        result.resistanceUserInput = resistanceUserInput;
        result.tachoType = tachoType;
        result.tachoState = tachoState;
        result.resistance = resistance;
        result.vuConnected = vuConnected;
        result.mileage = mileage;
        result.driverCardID = driverCardID;
        result.driverStateD8 = driverStateD8;

        return result;
    }

    /**
     * Returns true only when paramName is one of the two tacho fields and value is the exact name
     * of an enum constant. An unknown name makes valueOf throw; the exception is swallowed, the
     * previous selection stays and false is returned.
     */
    public boolean applyReportUiChange(String paramName, String value) {
        boolean result = false;

        if( DeviceConfigReport.UserInputFields.GROUP_STATE_TCO.toString().equals(paramName) ) {
            try {
                stateUserInput = StateType.valueOf(value);
                result = true;

                // a tacho that is not connected can't have its resistance checked either
                if( stateUserInput==StateType.NOT_CONNECTED) {
                    resistanceUserInput = Resistance.NOT_CONNECTED;
                } else if( resistanceUserInput==Resistance.NOT_CONNECTED && stateUserInput!=StateType.NO_SELECTION) {
                    resistanceUserInput = Resistance.NO_SELECTION;
                }
            } catch (Exception ex) {

            }
        } else if( DeviceConfigReport.UserInputFields.TCO_RESIST_CHECKED.toString().equals(paramName) ) {
            try {
                resistanceUserInput = Resistance.valueOf(value);
                result = true;

                // a not connected resistance resets any state other than not_connected
                if( resistanceUserInput==Resistance.NOT_CONNECTED && stateUserInput!=StateType.NOT_CONNECTED) {
                    stateUserInput = StateType.NO_SELECTION;
                }
            } catch (Exception ex) {

            }
        }

        return result;
    }

    public DeviceConfigReport.State calcState() {
        // Only NO_SELECTION counts as missing. Example: choosing state NOT_CONNECTED also sets the
        // resistance to NOT_CONNECTED, so that single choice already gives READY.
        if (stateUserInput == StateType.NO_SELECTION || resistanceUserInput == Resistance.NO_SELECTION) {
            return DeviceConfigReport.State.TODO;
        } else {
            return DeviceConfigReport.State.READY;
        }
    }
}
