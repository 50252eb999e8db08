/*
 * Models one input or output channel: its type decides which functions it may be given, and a
 * chosen function is kept only if it is in that list. The constructor and any later init call
 * rebuild the list from the type and clear the current function and raw parameter value, so a
 * retyped channel starts unassigned. setFunction is the only way to assign a function; it accepts
 * null, the ERROR and UNKNOWN markers, or a listed function. An unlisted function that comes with
 * a raw value turns into ERROR, with the raw value kept.
 */
package eu.ralvara.common.model.gwproconfig;

public class InOut {

    /**
     * Package-private, so instances are created only inside this package; the id is set here,
     * while the type is stored inside init together with its list.
     */
    InOut( InOutConfig.InOutId id, InOutConfig.InOutType type ) {

        this.id = id;

        init( type );
    }

    /**
     * type must be non-null, because a switch on a null enum throws NullPointerException. Every
     * list starts with NONE, so each known type can be set explicitly to no function.
     */
    public void init( InOutConfig.InOutType type ) {

        // set available functions for this InOutType
        switch( type ) {

            // Shared digital list (NONE, refrigeration unit, three door states, coupling, lamp,
            // defrost, panic button, BVALVE, DCOVER, fuel reserve and ignition, each also in an
            // inverted variant) plus AIRSAVE, which no other type here offers; 26 entries.
            case DIG_IN_1:
            {
                inOutAvailFunctions = new InOutConfig.InOutFunction[] {
                        InOutConfig.InOutFunction.NONE,
                        InOutConfig.InOutFunction.REFRIG_UNIT,
                        InOutConfig.InOutFunction.REFRIG_UNIT_INV,
                        InOutConfig.InOutFunction.DOOR_STATE,
                        InOutConfig.InOutFunction.DOOR_STATE_INV,
                        InOutConfig.InOutFunction.DOOR_STATE_2,
                        InOutConfig.InOutFunction.DOOR_STATE_2_INV,
                        InOutConfig.InOutFunction.DOOR_STATE_3,
                        InOutConfig.InOutFunction.DOOR_STATE_3_INV,
                        InOutConfig.InOutFunction.COUPLING,
                        InOutConfig.InOutFunction.COUPLING_INV,
                        InOutConfig.InOutFunction.LAMP,
                        InOutConfig.InOutFunction.LAMP_INV,
                        InOutConfig.InOutFunction.DEFROST,
                        InOutConfig.InOutFunction.DEFROST_INV,
                        InOutConfig.InOutFunction.PANIC_BUTTON,
                        InOutConfig.InOutFunction.PANIC_BUTTON_INV,
                        InOutConfig.InOutFunction.BVALVE,
                        InOutConfig.InOutFunction.BVALVE_INV,
                        InOutConfig.InOutFunction.DCOVER,
                        InOutConfig.InOutFunction.DCOVER_INV,
                        InOutConfig.InOutFunction.FUEL_RESERVE,
                        InOutConfig.InOutFunction.FUEL_RESERVE_INV,
                        InOutConfig.InOutFunction.IGNITION,
                        InOutConfig.InOutFunction.IGNITION_INV,
                        InOutConfig.InOutFunction.AIRSAVE,
                };
            }
            // Each case ends in break, because falling through would overwrite the list just
            // built.
            break;

            // The shared digital list alone, 25 entries, so for example AIRSAVE is rejected by
            // setFunction on this type.
            case DIG_IN_2:
            {
                inOutAvailFunctions = new InOutConfig.InOutFunction[] {
                        InOutConfig.InOutFunction.NONE,
                        InOutConfig.InOutFunction.REFRIG_UNIT,
                        InOutConfig.InOutFunction.REFRIG_UNIT_INV,
                        InOutConfig.InOutFunction.DOOR_STATE,
                        InOutConfig.InOutFunction.DOOR_STATE_INV,
                        InOutConfig.InOutFunction.DOOR_STATE_2,
                        InOutConfig.InOutFunction.DOOR_STATE_2_INV,
                        InOutConfig.InOutFunction.DOOR_STATE_3,
                        InOutConfig.InOutFunction.DOOR_STATE_3_INV,
                        InOutConfig.InOutFunction.COUPLING,
                        InOutConfig.InOutFunction.COUPLING_INV,
                        InOutConfig.InOutFunction.LAMP,
                        InOutConfig.InOutFunction.LAMP_INV,
                        InOutConfig.InOutFunction.DEFROST,
                        InOutConfig.InOutFunction.DEFROST_INV,
                        InOutConfig.InOutFunction.PANIC_BUTTON,
                        InOutConfig.InOutFunction.PANIC_BUTTON_INV,
                        InOutConfig.InOutFunction.BVALVE,
                        InOutConfig.InOutFunction.BVALVE_INV,
                        InOutConfig.InOutFunction.DCOVER,
                        InOutConfig.InOutFunction.DCOVER_INV,
                        InOutConfig.InOutFunction.FUEL_RESERVE,
                        InOutConfig.InOutFunction.FUEL_RESERVE_INV,
                        InOutConfig.InOutFunction.IGNITION,
                        InOutConfig.InOutFunction.IGNITION_INV,
                };
            }
            break;

            // The shared digital list plus DOOR_LOCK and DIG_OUT, which no other type here offers;
            // 27 entries.
            case DIG_IN_OUT:
            {
                inOutAvailFunctions = new InOutConfig.InOutFunction[] {
                        InOutConfig.InOutFunction.NONE,
                        InOutConfig.InOutFunction.REFRIG_UNIT,
                        InOutConfig.InOutFunction.REFRIG_UNIT_INV,
                        InOutConfig.InOutFunction.DOOR_STATE,
                        InOutConfig.InOutFunction.DOOR_STATE_INV,
                        InOutConfig.InOutFunction.DOOR_STATE_2,
                        InOutConfig.InOutFunction.DOOR_STATE_2_INV,
                        InOutConfig.InOutFunction.DOOR_STATE_3,
                        InOutConfig.InOutFunction.DOOR_STATE_3_INV,
                        InOutConfig.InOutFunction.COUPLING,
                        InOutConfig.InOutFunction.COUPLING_INV,
                        InOutConfig.InOutFunction.LAMP,
                        InOutConfig.InOutFunction.LAMP_INV,
                        InOutConfig.InOutFunction.DEFROST,
                        InOutConfig.InOutFunction.DEFROST_INV,
                        InOutConfig.InOutFunction.PANIC_BUTTON,
                        InOutConfig.InOutFunction.PANIC_BUTTON_INV,
                        InOutConfig.InOutFunction.BVALVE,
                        InOutConfig.InOutFunction.BVALVE_INV,
                        InOutConfig.InOutFunction.DCOVER,
                        InOutConfig.InOutFunction.DCOVER_INV,
                        InOutConfig.InOutFunction.FUEL_RESERVE,
                        InOutConfig.InOutFunction.FUEL_RESERVE_INV,
                        InOutConfig.InOutFunction.IGNITION,
                        InOutConfig.InOutFunction.IGNITION_INV,
                        InOutConfig.InOutFunction.DOOR_LOCK,
                        InOutConfig.InOutFunction.DIG_OUT,
                };
            }
            break;

            // POWER_SUPPLY is inserted right after NONE, followed by the shared digital list; 26
            // entries. setFunction scans the whole array, so the order does not affect which
            // functions are accepted.
            case DIG_IN_4:
            {
                inOutAvailFunctions = new InOutConfig.InOutFunction[] {
                        InOutConfig.InOutFunction.NONE,
                        InOutConfig.InOutFunction.POWER_SUPPLY,
                        InOutConfig.InOutFunction.REFRIG_UNIT,
                        InOutConfig.InOutFunction.REFRIG_UNIT_INV,
                        InOutConfig.InOutFunction.DOOR_STATE,
                        InOutConfig.InOutFunction.DOOR_STATE_INV,
                        InOutConfig.InOutFunction.DOOR_STATE_2,
                        InOutConfig.InOutFunction.DOOR_STATE_2_INV,
                        InOutConfig.InOutFunction.DOOR_STATE_3,
                        InOutConfig.InOutFunction.DOOR_STATE_3_INV,
                        InOutConfig.InOutFunction.COUPLING,
                        InOutConfig.InOutFunction.COUPLING_INV,
                        InOutConfig.InOutFunction.LAMP,
                        InOutConfig.InOutFunction.LAMP_INV,
                        InOutConfig.InOutFunction.DEFROST,
                        InOutConfig.InOutFunction.DEFROST_INV,
                        InOutConfig.InOutFunction.PANIC_BUTTON,
                        InOutConfig.InOutFunction.PANIC_BUTTON_INV,
                        InOutConfig.InOutFunction.BVALVE,
                        InOutConfig.InOutFunction.BVALVE_INV,
                        InOutConfig.InOutFunction.DCOVER,
                        InOutConfig.InOutFunction.DCOVER_INV,
                        InOutConfig.InOutFunction.FUEL_RESERVE,
                        InOutConfig.InOutFunction.FUEL_RESERVE_INV,
                        InOutConfig.InOutFunction.IGNITION,
                        InOutConfig.InOutFunction.IGNITION_INV,
                };
            }
            break;

            // Same 25 entries as DIG_IN_2; this case has no block braces, which makes no
            // difference to the result.
            case BT_IN:

                inOutAvailFunctions = new InOutConfig.InOutFunction[] {
                        InOutConfig.InOutFunction.NONE,
                        InOutConfig.InOutFunction.REFRIG_UNIT,
                        InOutConfig.InOutFunction.REFRIG_UNIT_INV,
                        InOutConfig.InOutFunction.DOOR_STATE,
                        InOutConfig.InOutFunction.DOOR_STATE_INV,
                        InOutConfig.InOutFunction.DOOR_STATE_2,
                        InOutConfig.InOutFunction.DOOR_STATE_2_INV,
                        InOutConfig.InOutFunction.DOOR_STATE_3,
                        InOutConfig.InOutFunction.DOOR_STATE_3_INV,
                        InOutConfig.InOutFunction.COUPLING,
                        InOutConfig.InOutFunction.COUPLING_INV,
                        InOutConfig.InOutFunction.LAMP,
                        InOutConfig.InOutFunction.LAMP_INV,
                        InOutConfig.InOutFunction.DEFROST,
                        InOutConfig.InOutFunction.DEFROST_INV,
                        InOutConfig.InOutFunction.PANIC_BUTTON,
                        InOutConfig.InOutFunction.PANIC_BUTTON_INV,
                        InOutConfig.InOutFunction.BVALVE,
                        InOutConfig.InOutFunction.BVALVE_INV,
                        InOutConfig.InOutFunction.DCOVER,
                        InOutConfig.InOutFunction.DCOVER_INV,
                        InOutConfig.InOutFunction.FUEL_RESERVE,
                        InOutConfig.InOutFunction.FUEL_RESERVE_INV,
                        InOutConfig.InOutFunction.IGNITION,
                        InOutConfig.InOutFunction.IGNITION_INV,
                };
                break;

            case ANA_IN:

                // Analog channels get NONE plus 13 fuel sensor kinds and none of the digital
                // functions, so for example DOOR_STATE is rejected here.
                inOutAvailFunctions = new InOutConfig.InOutFunction[] {
                        InOutConfig.InOutFunction.NONE,
                        InOutConfig.InOutFunction.FUEL_STD,
                        InOutConfig.InOutFunction.FUEL_RESIST,
                        InOutConfig.InOutFunction.FUEL_SCB,
                        InOutConfig.InOutFunction.FUEL_SCB_NEW,
                        InOutConfig.InOutFunction.FUEL_SCB_TVX,
                        InOutConfig.InOutFunction.FUEL_KRO_CAR,
                        InOutConfig.InOutFunction.FUEL_KRO_NEW,
                        InOutConfig.InOutFunction.FUEL_THERMOK,
                        InOutConfig.InOutFunction.FUEL_LAMBE,
                        InOutConfig.InOutFunction.FUEL_JTF1,
                        InOutConfig.InOutFunction.FUEL_TVX_CAR245,
                        InOutConfig.InOutFunction.FUEL_TVX_ULTRA,
                        InOutConfig.InOutFunction.FUEL_CARRIER190 };
                break;

            default:
                // Any other type gets no list, so setFunction then accepts only null, ERROR and
                // UNKNOWN.
                inOutAvailFunctions = null;
        }

        // The earlier selection is cleared because it may not appear in the new list.
        inOutFunction = null;
        actualParamValue = null;

        // Stored after the list is built, so once init returns, getType and the list describe the
        // same type.
        this.type = type;
    }

    public InOutConfig.InOutType getType() {
        return type;
    }

    /**
     * Returns the held array that setFunction also checks against, so callers must treat it as
     * read-only; null for types without a list.
     */
    public InOutConfig.InOutFunction[] getInOutAvailFunctions() {
        return inOutAvailFunctions;
    }

    public InOutConfig.InOutFunction getFunction() {
        return inOutFunction;
    }

    /**
     * Non-null only after ERROR or UNKNOWN was stored, because storing a listed function clears
     * it.
     */
    public String getActualParamValue() {
        return actualParamValue;
    }

    /**
     * Returns true when the new state was accepted. Example on an ANA_IN channel: FUEL_STD with
     * any raw value stores FUEL_STD and drops the raw value; DOOR_STATE with "x" stores ERROR with
     * "x" and returns false; DOOR_STATE with null returns false and leaves the previous function
     * untouched.
     */
    public boolean setFunction( InOutConfig.InOutFunction inOutFunction, String actualParamValue ) {

        // no new function to set?
        if(( inOutFunction == null ) ) {

            this.inOutFunction = null;
            this.actualParamValue = null;

            // no new function
            return true;
        }

        // ERROR and UNKNOWN bypass the list, so even a type whose list is null can hold them, and
        // the raw value is kept exactly as given.
        if(( inOutFunction == InOutConfig.InOutFunction.ERROR ) || ( inOutFunction == InOutConfig.InOutFunction.UNKNOWN )) {

            this.inOutFunction = inOutFunction;
            this.actualParamValue = actualParamValue;

            return true;
        }

        // check if the function is available for this type
        if( inOutAvailFunctions != null ) {
            for( InOutConfig.InOutFunction availFunction : inOutAvailFunctions ) {

                // valid function?
                if( availFunction == inOutFunction ) {

                    // store function
                    this.inOutFunction = inOutFunction;
                    // A valid function needs no raw value, so anything left over from an earlier
                    // ERROR state is discarded.
                    this.actualParamValue = null;

                    return true;
                }
            }
        }

        // function not found, mark as error if a raw parameter value is given
        if( actualParamValue != null ) {

            // Reached only for unlisted functions; when the raw value is null this is skipped and
            // the earlier function and value stay as they were.
            this.inOutFunction = InOutConfig.InOutFunction.ERROR;
            this.actualParamValue = actualParamValue;
        }

        // function is not valid
        return false;
    }

    public InOutConfig.InOutId getId() {
        return id;
    }

    /**
     * Only the id changes here; the type, the list and the chosen function stay as they are.
     */
    public void setId( InOutConfig.InOutId id ) {
        this.id = id;
    }

    /**
     * Given by the constructor and replaceable through setId, independently of the type.
     */
    private InOutConfig.InOutId id;
    private InOutConfig.InOutType type;
    /**
     * Null when the type has no case in init.
     */
    private InOutConfig.InOutFunction[] inOutAvailFunctions;
    /**
     * Null means unassigned; otherwise it holds a listed function, ERROR or UNKNOWN.
     */
    private InOutConfig.InOutFunction inOutFunction;
    private String actualParamValue;
}
