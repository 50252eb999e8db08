/*
 * Holds a gateway unit's input/output setup: the function assigned to each wired or Bluetooth
 * input slot, the list of Bluetooth sensors and which slot each one occupies, and related device
 * values such as the extra digital-input list, digital output 1 state, wake inputs and diagnostic
 * signals. init builds the slot array from the unit type, with nine slots for GW_PRO and two
 * Bluetooth slots for GW_BASIC. Every lookup walks that array by id, so before init the setters do
 * nothing and the getters fall back to ERROR, null or false. setConfigFromOBU fills the state from
 * device params and signals, applyParamChange applies user edits, and the SubItems overrides
 * compare this config against a host config of the same type.
 */
package eu.ralvara.common.model.gwproconfig;

import eu.ralvara.common.helper.BleSignalsHelper;
import eu.ralvara.common.model.GWProParams;
import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUParam;
import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.gwprodiagnostics.GWProDiagnosticsCategories;
import eu.ralvara.common.model.gwprodiagnostics.InOutDiagnostics;

import java.util.ArrayList;

public class InOutConfig extends GWProConfigCategoryBase {
    /**
     * Slot table walked by id in every lookup; null until init runs with a GW_PRO or GW_BASIC
     * unit.
     */
    private InOut[] in_out_array;
    /**
     * Bluetooth sensors known to this config; each one carries the slot id it occupies, or NONE or
     * null when it is unassigned.
     */
    private ArrayList<InOutSensor> bt_sensors= new ArrayList<InOutSensor>();
    /**
     * Raw text of the p_MOMsgAddDIs param, a comma-separated list that checkAirSaveParams searches
     * when DIG_IN_1 reports AIRSAVE.
     */
    private String  mAddDIs;
    /**
     * State of digital output 1 as read from p_DigOut1; null until read, and null again after
     * clearValues.
     */
    private DigOutValue digOut1_value;
    /**
     * Diagnostic signals rebuilt only from signal sets that report no data failure.
     */
    private ArrayList<OBUSignal> mConfigSignals=null;
    /**
     * Parsed p_OperWakeIns value; it is read only when DIG_IN_1 is supported, and a missing or
     * non-LONG param keeps the previous value.
     */
    private Long mOperWakeIns=null;

    /**
     * NONE is the id given to a sensor to release it from its slot.
     */
    public enum InOutId {NONE, DIG_IN_1, DIG_IN_2, DIG_IN_OUT_3, DIG_IN_4, ANA_IN_1, BT_IN_1, BT_IN_2, BT_IN_3, BT_IN_4}
    public enum InOutType {DIG_IN_1, DIG_IN_2, DIG_IN_OUT, DIG_IN_4, ANA_IN, BT_IN}
    public enum DigOutValue {UNKNOWN,SET,RESET};

    /**
     * ERROR marks a slot that was not found or whose function contradicts the digital output
     * setting. UNKNOWN marks a device string with no mapping. Twelve functions come in normal/_INV
     * pairs.
     */
    public enum InOutFunction
    {ERROR, UNKNOWN, NONE, REFRIG_UNIT, REFRIG_UNIT_INV, IGNITION, IGNITION_INV, DOOR_STATE, DOOR_STATE_INV, DOOR_STATE_2, DOOR_STATE_2_INV, DOOR_STATE_3, DOOR_STATE_3_INV, FUEL_RESERVE, FUEL_RESERVE_INV,
        COUPLING, COUPLING_INV, LAMP,LAMP_INV, DEFROST, DEFROST_INV, BVALVE, BVALVE_INV, DCOVER, DCOVER_INV, PANIC_BUTTON, PANIC_BUTTON_INV, DOOR_LOCK, DIG_OUT, AIRSAVE, POWER_SUPPLY,
        FUEL_STD, FUEL_RESIST, FUEL_SCB, FUEL_SCB_NEW, FUEL_SCB_TVX, FUEL_KRO_CAR, FUEL_KRO_NEW, FUEL_THERMOK, FUEL_LAMBE, FUEL_JTF1, FUEL_TVX_CAR245, FUEL_TVX_ULTRA, FUEL_WIESEN, FUEL_CARRIER190};


    /**
     * True only for the two markers of an unreadable or unmatched slot function.
     */
    public static boolean isErrorOrUnknownFunction(InOutFunction function)
    {
        return function==InOutFunction.ERROR || function==InOutFunction.UNKNOWN;
    }

    /**
     * True for all 24 members of the twelve normal/_INV pairs. Fuel sensor types, DIG_OUT,
     * DOOR_LOCK, AIRSAVE, POWER_SUPPLY and NONE have no inverted form.
     */
    public static boolean isFunctionInvertible(InOutFunction function)
    {
        return function==InOutFunction.REFRIG_UNIT || function==InOutFunction.IGNITION || function==InOutFunction.DOOR_STATE || function==InOutFunction.DOOR_STATE_2 || function==InOutFunction.DOOR_STATE_3
                || function==InOutFunction.FUEL_RESERVE || function==InOutFunction.COUPLING || function==InOutFunction.LAMP
                || function==InOutFunction.DEFROST || function==InOutFunction.BVALVE || function==InOutFunction.DCOVER || function==InOutFunction.PANIC_BUTTON

                || function==InOutFunction.REFRIG_UNIT_INV || function==InOutFunction.IGNITION_INV || function==InOutFunction.DOOR_STATE_INV || function==InOutFunction.DOOR_STATE_2_INV || function==InOutFunction.DOOR_STATE_3_INV
                || function==InOutFunction.FUEL_RESERVE_INV || function==InOutFunction.COUPLING_INV || function==InOutFunction.LAMP_INV
                || function==InOutFunction.DEFROST_INV || function==InOutFunction.BVALVE_INV || function==InOutFunction.DCOVER_INV || function==InOutFunction.PANIC_BUTTON_INV
                ;
    }

    /**
     * Maps a normal function to its _INV partner and returns everything else unchanged. For
     * example, IGNITION gives IGNITION_INV, IGNITION_INV stays IGNITION_INV, and FUEL_STD stays
     * FUEL_STD.
     */
    public static InOutFunction getInvertedFunction(InOutFunction function)
    {
        // The guard is required because a switch on a null enum throws NullPointerException.
        if(function==null)
        {
            return null;
        }
        switch(function)
        {
            case REFRIG_UNIT: return InOutFunction.REFRIG_UNIT_INV;
            case IGNITION: return InOutFunction.IGNITION_INV;
            case DOOR_STATE: return InOutFunction.DOOR_STATE_INV;
            case DOOR_STATE_2: return InOutFunction.DOOR_STATE_2_INV;
            case DOOR_STATE_3: return InOutFunction.DOOR_STATE_3_INV;
            case FUEL_RESERVE: return InOutFunction.FUEL_RESERVE_INV;
            case COUPLING: return InOutFunction.COUPLING_INV;
            case LAMP: return InOutFunction.LAMP_INV;
            case DEFROST: return InOutFunction.DEFROST_INV;
            case BVALVE: return InOutFunction.BVALVE_INV;
            case DCOVER: return InOutFunction.DCOVER_INV;
            case PANIC_BUTTON: return InOutFunction.PANIC_BUTTON_INV;

            default: return function;
        }
    }

    /**
     * Reverse of getInvertedFunction: removes the _INV form and passes normal and non-invertible
     * functions through unchanged.
     */
    public static InOutFunction getNormalFunction(InOutFunction function)
    {
        if(function==null)
        {
            return null;
        }
        switch(function)
        {
            case REFRIG_UNIT_INV: return InOutFunction.REFRIG_UNIT;
            case IGNITION_INV:  return InOutFunction.IGNITION;
            case DOOR_STATE_INV:  return InOutFunction.DOOR_STATE;
            case DOOR_STATE_2_INV:  return InOutFunction.DOOR_STATE_2;
            case DOOR_STATE_3_INV:  return InOutFunction.DOOR_STATE_3;
            case FUEL_RESERVE_INV:  return InOutFunction.FUEL_RESERVE;
            case COUPLING_INV:  return InOutFunction.COUPLING;
            case LAMP_INV:  return InOutFunction.LAMP;
            case DEFROST_INV:  return InOutFunction.DEFROST;
            case BVALVE_INV:  return InOutFunction.BVALVE;
            case DCOVER_INV:  return InOutFunction.DCOVER;
            case PANIC_BUTTON_INV:  return InOutFunction.PANIC_BUTTON;

            default: return function;
        }
    }

    /**
     * True only for the twelve _INV members, so the result is a subset of isFunctionInvertible.
     */
    public static boolean isInvertedFunction(InOutFunction function)
    {
        return function==InOutFunction.REFRIG_UNIT_INV || function==InOutFunction.IGNITION_INV || function==InOutFunction.DOOR_STATE_INV || function==InOutFunction.DOOR_STATE_2_INV || function==InOutFunction.DOOR_STATE_3_INV
                || function==InOutFunction.FUEL_RESERVE_INV || function==InOutFunction.COUPLING_INV || function==InOutFunction.LAMP_INV
                || function==InOutFunction.DEFROST_INV || function==InOutFunction.BVALVE_INV || function==InOutFunction.DCOVER_INV || function==InOutFunction.PANIC_BUTTON_INV
                ;
    }

    /**
     * Copies obj into this config for the given unit. A null obj resets the copied values instead.
     * The slot layout always comes from obu and is never taken from obj.
     */
    public void init(InOutConfig obj, OBU obu)
    {
        super.init(obj, obu);
        // For other unit types the array is left as it was, which is null on a fresh instance, so
        // every slot lookup then falls back.
        if(obu!=null && obu.getType()==OBU.OBUType.GW_PRO)
        {
            in_out_array= new InOut[]{
                    new InOut(InOutId.DIG_IN_1, InOutType.DIG_IN_1),
                    new InOut(InOutId.DIG_IN_2, InOutType.DIG_IN_2),
                    new InOut(InOutId.DIG_IN_OUT_3, InOutType.DIG_IN_OUT),
                    new InOut(InOutId.DIG_IN_4, InOutType.DIG_IN_4),
                    new InOut(InOutId.ANA_IN_1, InOutType.ANA_IN),
                    new InOut(InOutId.BT_IN_1, InOutType.BT_IN),
                    new InOut(InOutId.BT_IN_2, InOutType.BT_IN),
                    new InOut(InOutId.BT_IN_3, InOutType.BT_IN),
                    new InOut(InOutId.BT_IN_4, InOutType.BT_IN)
            }   ;
        }
        else if(obu!=null && obu.getType()==OBU.OBUType.GW_BASIC)
        {
            in_out_array= new InOut[]{
                    new InOut(InOutId.BT_IN_1, InOutType.BT_IN),
                    new InOut(InOutId.BT_IN_2, InOutType.BT_IN)
            }   ;
        }
        if(obj!=null)
        {
            mAddDIs=obj.getAddDIs();
            if(in_out_array!=null)
            {
                for(InOut inout : in_out_array)
                {
                    // Copies each slot by id rather than by position. A slot id that obj lacks
                    // receives ERROR and a null raw value.
                    setInOutFunction(inout.getId(), obj.getInOutFunction(inout.getId()), obj.getActualParamValue(inout.getId()));
                }
            }
            // Builds a new list from each sensor's getCopy, so list edits on either config do not
            // affect the other.
            bt_sensors= getBtSensorsCopy(obj.getBtSensors());

            digOut1_value= obj.getDigOut1Value();
            mOperWakeIns= obj.getOperWakeIns();
            mConfigSignals= GWProDiagnosticsCategories.copySignalsList(obj.getConfigSignals());
        }
        else {
            mAddDIs=null;
            // Only the values listed here are reset; mOperWakeIns keeps whatever it held.
            bt_sensors=new ArrayList<InOutSensor>();

            digOut1_value=null;
            mConfigSignals=null;
        }
    }

    /**
     * The copy keeps this config's unit, so its slot layout matches this one.
     */
    public InOutConfig getCopy()
    {
        InOutConfig copy=new InOutConfig();
        copy.init(this, mObu);
        return copy;
    }

    /**
     * Acts only for a null or empty group, the INOUT group or the ALL group; any other group name
     * leaves everything untouched.
     */
    public void clearValues(String group){
        if(group==null || group.length()==0
                || GWProConfigCategories.UserInputFields.GROUP_INOUT.toString().equals(group)
                || GWProConfigCategories.UserInputFields.GROUP_ALL.toString().equals(group)) {
            super.clearValues();
            if (in_out_array != null)
            {
                for(InOut inout : in_out_array)
                {
                    // Sets the function to null rather than NONE, and null counts as inactive in
                    // isAnyFunctionActive.
                    inout.setFunction(null, null);
                }
            }
            if (bt_sensors != null)
            {
                for(InOutSensor sensor : bt_sensors)
                {
                    // Sensors stay in the list and only lose their slot assignment.
                    sensor.setId(null);
                }
            }
            digOut1_value = null;
            mAddDIs = null;
        }
    }

    public String getAddDIs(){
        return mAddDIs;
    }

    /**
     * Returns the live list, so changes made by callers change this config.
     */
    public ArrayList<InOutSensor> getBtSensors()
    {
        return bt_sensors;
    }

    /**
     * Never returns null: a null source gives an empty list.
     */
    private ArrayList<InOutSensor> getBtSensorsCopy(ArrayList<InOutSensor> sourceList)
    {
        ArrayList<InOutSensor> copy;
        if(sourceList!=null)
        {
            copy=new ArrayList<InOutSensor>(sourceList.size());
            for(InOutSensor sensor : sourceList) copy.add(sensor.getCopy());
        }
        else
        {
            copy=new ArrayList<InOutSensor>();
        }
        return copy;
    }

    /**
     * Mirrors the slot layouts built in init, so a slot is supported exactly when the array holds
     * it.
     */
    public boolean isInOutSupported(InOutId inOutId)
    {
        if(mObu!=null && mObu.getType()==OBU.OBUType.GW_PRO)
        {
            if(inOutId==InOutConfig.InOutId.DIG_IN_1 || inOutId==InOutConfig.InOutId.DIG_IN_2 || inOutId==InOutConfig.InOutId.DIG_IN_OUT_3 || inOutId==InOutConfig.InOutId.DIG_IN_4 || inOutId==InOutConfig.InOutId.ANA_IN_1
                    || inOutId== InOutConfig.InOutId.BT_IN_1 || inOutId== InOutConfig.InOutId.BT_IN_2 || inOutId== InOutConfig.InOutId.BT_IN_3 || inOutId== InOutConfig.InOutId.BT_IN_4)
            {
                return true;
            }
        }
        else if(mObu!=null && mObu.getType()==OBU.OBUType.GW_BASIC)
        {
            if(inOutId== InOutConfig.InOutId.BT_IN_1 || inOutId== InOutConfig.InOutId.BT_IN_2)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts only the four Bluetooth ids; when several sensors hold the same id, the first in
     * list order wins.
     */
    public InOutSensor getBtSensorById(InOutId inOutId)
    {
        if(isBtSensorId(inOutId) && bt_sensors!=null && bt_sensors.size()>0)
        {
            for(InOutSensor sensor: bt_sensors) if(sensor.getId()==inOutId) return sensor;
        }
        return null;
    }

    public InOutSensor getBtSensorBySignal(String signal)
    {
        if(signal!=null && bt_sensors!=null && bt_sensors.size()>0)
        {
            for(InOutSensor sensor: bt_sensors) if(sensor.getSignalName().equals(signal)) return sensor;
        }
        return null;
    }

    public InOutSensor getBtSensorByName(String sensor_name)
    {
        return getBtSensorByNameInternal(sensor_name, bt_sensors);
    }

    /**
     * Shared by getBtSensorByName and initConfigFromConfig so that a list other than the current
     * one can be searched.
     */
    private InOutSensor getBtSensorByNameInternal(String sensor_name, ArrayList<InOutSensor> sensorList)
    {
        if(sensor_name!=null && sensorList!=null && sensorList.size()>0)
        {
            for(InOutSensor sensor: sensorList) if(sensor.getSensorName().equals(sensor_name)) return sensor;
        }
        return null;
    }

    /**
     * Frees the slot from whichever sensor holds it, then moves the named sensor in. For example,
     * with A on BT_IN_1, calling (BT_IN_1, "B") sets A to NONE and B to BT_IN_1. If "B" is not in
     * the list, the slot ends up empty. With NONE, the call only releases the named sensor.
     */
    public boolean setInOutSensorName(InOutId inOutId, String sensor_name)
    {
        if(inOutId==null || sensor_name==null) return false;
        InOutSensor currAssignedSensorForNewId =null;
        // NONE is not a slot, so there is nothing to free.
        if(inOutId!=InOutId.NONE)
        {
            currAssignedSensorForNewId =getBtSensorById(inOutId);
            if(currAssignedSensorForNewId !=null)
            {
                currAssignedSensorForNewId.setId(InOutId.NONE);
            }
        }
        InOutSensor sensor =getBtSensorByName(sensor_name);
        if(sensor!=null)
        {
            sensor.setId(inOutId);
        }
        // True whenever both arguments are non-null, whether or not the named sensor exists.
        return true;
    }

    public static boolean isBtSensorId(InOutId inOutId)
    {
        return inOutId==InOutId.BT_IN_1 || inOutId==InOutId.BT_IN_2 || inOutId==InOutId.BT_IN_3 || inOutId==InOutId.BT_IN_4;
    }

    // array holds: signal name, sensor name, function param value
    private boolean setInOutFunctionAndSensor(InOutId inOutId, String[] array)
    {
        // error starts true and is cleared only when a new sensor is appended, so the result is
        // true only if something changed or a sensor was added.
        boolean error= true;
        boolean changeDetected= false;
        String actualParamValue=null;
        // Fewer than three fields means the slot has no usable setting, so it is reset to NONE and
        // the method returns false.
        if(inOutId==null || array==null || array.length<=2)
        {
            setInOutFunction(inOutId, InOutFunction.NONE, actualParamValue);
            return changeDetected || !error;
        }
        try {
            if(array!=null && array.length>2) actualParamValue=array[2];
            InOutFunction function=getFunctionFromParamValue(actualParamValue);

            String signal=(array!=null && array.length>0)? array[0] : "NONE";
            String name=(array!=null && array.length>1)? array[1] : signal;
            // A known sensor with this signal is moved onto the slot. Otherwise a non-empty signal
            // other than "NONE" becomes a new sensor, named from the param and assigned to the
            // slot.
            InOutSensor sensor= getBtSensorBySignal(signal);
            if(sensor!=null)
            {
                sensor.setId(inOutId);
                changeDetected=true;
            }
            else if(!"NONE".equals(signal) && signal!=null && signal.length()>0)
            {
                bt_sensors.add(new InOutSensor(name, signal, inOutId, null, false));
                changeDetected=true;
                error= false;
            }
            // The function comes from the third field and is translated with the device string
            // table, not from enum names.
            if (setInOutFunction(inOutId, function, actualParamValue)) changeDetected=true;
        } catch(Exception e){error= true;}
        return changeDetected || !error;
    }

    /**
     * Returns InOut.setFunction's result for the matching slot, or false when the array is missing
     * or no slot has this id.
     */
    public boolean setInOutFunction(InOutId inOutId, InOutFunction inOutFunction, String actualParamValue)
    {
        if(in_out_array!=null && inOutId!=null)
        {
            for(InOut inout : in_out_array)
            {
                if(inout.getId()==inOutId)
                {
                    return inout.setFunction(inOutFunction, actualParamValue);
                }
            }
        }
        return false;
    }

    /**
     * Returns ERROR rather than null for an unknown slot; null comes back only when the slot's
     * function itself is null.
     */
    public InOutFunction getInOutFunction(InOutId inOutId)
    {
        if(in_out_array!=null && inOutId!=null)
        {
            for(InOut inout : in_out_array)
            {
                if(inout.getId()==inOutId)
                {
                    return inout.getFunction();
                }
            }
        }
        return InOutFunction.ERROR;
    }

    public String getActualParamValue(InOutId inOutId)
    {
        if(in_out_array!=null && inOutId!=null)
        {
            for(InOut inout : in_out_array)
            {
                if(inout.getId()==inOutId)
                {
                    return inout.getActualParamValue();
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the slot is missing; otherwise returns the slot's own list.
     */
    public InOutFunction[] getInOutAvailFunctions(InOutId inOutId)
    {
        if(in_out_array!=null && inOutId!=null)
        {
            for(InOut inout : in_out_array)
            {
                if(inout.getId()==inOutId)
                {
                    return inout.getInOutAvailFunctions();
                }
            }
        }
        return null;
    }


    /**
     * null and NONE both count as inactive.
     */
    private boolean isAnyFunctionActive()
    {
        if(in_out_array!=null)
        {
            for(InOut inout : in_out_array)
            {
                if(inout.getFunction()!=null && inout.getFunction()!=InOutFunction.NONE) return true;
            }
        }
        return false;
    }

    /**
     * Resets only slots holding a real function and drops their raw param value; slots with null
     * stay null.
     */
    private void disableAllInOutFunctions()
    {
        if(in_out_array!=null)
        {
            for(InOut inout : in_out_array)
            {
                if(inout.getFunction()!=null && inout.getFunction()!=InOutFunction.NONE)
                {
                    inout.setFunction(InOutFunction.NONE, null);
                }
            }
        }
    }

    @Override
    public boolean isChangeDetectedSubItems(GWProConfigCategoryBase compareWith)
    {
        // Compares only when compareWith is activated, or when compareWith's flag is null and this
        // config is activated. In every other case no change is reported.
        if(compareWith.isActivated!=Boolean.TRUE && (compareWith.isActivated==Boolean.FALSE ||  isActivated!=Boolean.TRUE)) {
            return false;
        }
        InOutFunction otherFunction;
        // compareWith must be an InOutConfig; any other category throws ClassCastException here.
        InOutConfig otherInOutConfig=(InOutConfig)compareWith;
        if(in_out_array!=null)
        {
            for(InOut inout : in_out_array)
            {
                otherFunction=otherInOutConfig.getInOutFunction(inout.getId());
                // A slot the other config lacks comes back as ERROR and counts as a change. A null
                // function on the other side is skipped.
                if(otherFunction!=null && inout.getFunction()!=otherFunction) return true;
            }
        }
        if(bt_sensors!=null)
        {
            // Despite the names, otherSensor walks this config's sensors and mySensor is the
            // same-named sensor in compareWith. A difference counts only when compareWith's sensor
            // has a non-null id.
            for(InOutSensor otherSensor : bt_sensors)
            {
                InOutSensor mySensor=otherInOutConfig.getBtSensorByName(otherSensor.getSensorName());
                if(mySensor!=null && mySensor.getId()!=null && mySensor.getId()!=otherSensor.getId()) return true;
            }
        }

        return false;
    }

    @Override
    public boolean requiresSignalUpdates()
    {
        return true;
    }

    /**
     * Reports false when the slot needs a sensor but neither config supplies a usable one. A null
     * host, a null id or an unsupported slot counts as complete.
     */
    private boolean isConfigComplete4BtSensor(InOutId inOutId, InOutConfig hostObj)
    {
        boolean complete=true;
        InOutFunction mainConfigBtFunction;
        InOutFunction myBtFunction;
        if(hostObj==null || inOutId==null || !isInOutSupported(inOutId)) return complete;

        mainConfigBtFunction=hostObj.getInOutFunction(inOutId);
        myBtFunction=this.getInOutFunction(inOutId);

        // A sensor is needed when the host has a real function on the slot, or when the host has
        // none and this config's function is not NONE; a null function here also passes.
        if((mainConfigBtFunction!=null && mainConfigBtFunction!=InOutFunction.NONE) || (mainConfigBtFunction==null && myBtFunction!=InOutFunction.NONE))
        {
            InOutSensor mainBtSensor=hostObj.getBtSensorById(inOutId);
            InOutSensor myBtSensor=this.getBtSensorById(inOutId);
            // If the host has no sensor on the slot but this config names one, the result is
            // incomplete only when the host has that same sensor assigned to a different slot. For
            // example, with the host's "X" on BT_IN_3 while this config has "X" on BT_IN_2,
            // BT_IN_2 is incomplete.
            if(mainBtSensor==null && myBtSensor==null) complete=false;
            else if(mainBtSensor==null && myBtSensor!=null && myBtSensor.getSensorName()!=null && myBtSensor.getSensorName().length()>0)
            {
                InOutSensor mainBtSensor2=hostObj.getBtSensorByName(myBtSensor.getSensorName());
                if(mainBtSensor2!=null && mainBtSensor2.getId()!=null && mainBtSensor2.getId()!=inOutId)
                {
                    complete=false;
                }
            }
            else if(mainBtSensor==null || mainBtSensor.getSignalName()==null || mainBtSensor.getSignalName().length()<=0) complete=false;
        }
        return complete;
    }

    @Override
    public boolean isConfigCompleteSubItmes(GWProConfigCategoryBase hostObj)
    {
        // Treated as complete unless the host is activated, or the host's flag is null and this
        // config is activated.
        if (hostObj.isActivated != Boolean.TRUE && (hostObj.isActivated != null || isActivated != Boolean.TRUE))
        {
            return true;
        }
        boolean rc=true;
        InOutFunction mainConfigFunction;
        InOutFunction myFunction;

        // Checks all four Bluetooth slots. On GW_BASIC, BT_IN_3 and BT_IN_4 pass because they are
        // unsupported.
        if(!isConfigComplete4BtSensor(InOutId.BT_IN_1, (InOutConfig) hostObj)) rc=false;
        if(!isConfigComplete4BtSensor(InOutId.BT_IN_2, (InOutConfig) hostObj)) rc=false;
        if(!isConfigComplete4BtSensor(InOutId.BT_IN_3, (InOutConfig) hostObj)) rc=false;
        if(!isConfigComplete4BtSensor(InOutId.BT_IN_4, (InOutConfig) hostObj)) rc=false;

        if(rc==false) return false;

        // Pairs slots by index, so both configs need the same slot layout; the host array must be
        // at least as long as this one.
        for(int i=0; i < this.in_out_array.length; i++)
        {
            mainConfigFunction=((InOutConfig)hostObj).in_out_array[i].getFunction();
            myFunction=this.in_out_array[i].getFunction();

            // The config counts as complete once any slot carries a real function. If no slot has
            // one, it is incomplete.
            if((mainConfigFunction!=null && mainConfigFunction!=InOutFunction.NONE) || (mainConfigFunction==null && myFunction!=null && myFunction!=InOutFunction.NONE)) return true;
        }
        return false;
    }

    @Override
    public boolean applyParamChange(String key, String value)
    {
        if(GWProConfigCategories.UserInputFields.GROUP_INOUT.toString().equals(key))
        {
            // Any value other than "true" deactivates. When the group was active, every assigned
            // function is reset to NONE first.
            if("true".equals(value)) isActivated=true;
            else
            {
                if(isActivated==Boolean.TRUE) disableAllInOutFunctions();
                isActivated=false;
            }
            return true;
        }
        else if(GWProConfigCategories.UserInputFields.TPMS_STANDALONE.toString().equals(key))
        {
            // Standalone mode only switches the group off; functions are kept and false is
            // returned.
            if("true".equals(value)) isActivated=false;
            return false;
        }
        else if(GWProConfigCategories.UserInputFields.TPMS_AIRSAVE.toString().equals(key))
        {

            try
            {
                InOutFunction function=null;
                // Parsed by enum constant name, not by the device strings, so "REFRIG_UNIT" works
                // but "REEFER" throws. The empty catch then leaves DIG_IN_1 unchanged. An empty
                // value clears the slot to null.
                if(value!=null && value.length()>0) function=InOutFunction.valueOf(value);
                setInOutFunction(InOutId.DIG_IN_1,function, null);
            }
            catch (Exception e){}
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean applyParamChange(String key, String value, String id)
    {
        if(GWProConfigCategories.UserInputFields.INOUT_FUNCTION.toString().equals(key))
        {
            try
            {
                // Both id and value must be exact enum names; a null or unknown name throws inside
                // the try and the edit is dropped.
                setInOutFunction(InOutId.valueOf(id), InOutFunction.valueOf(value), null);
            }
            catch (Exception e){}
            return true;
        }
        else if(GWProConfigCategories.UserInputFields.INOUT_SENSOR.toString().equals(key))
        {
            try
            {
                // value has the form "new,old". For example, "B,A" releases A, then puts B on the
                // slot. ",A" only releases A, and "B," only assigns B. A value with no comma, such
                // as "B", gives sep -1 and is taken as an old name, so B is only released.
                int sep=value.indexOf(",");
                String sensor_name=null;
                String sensor_name_old=null;
                if(sep>0)
                {
                    sensor_name = value.substring(0, sep);
                }
                if(sep+1<value.length()) sensor_name_old=value.substring(sep+1);

                // Releasing the old sensor first matters when old and new are the same: "A,A"
                // still ends with A on the slot.
                if(sensor_name_old!=null)
                {
                    setInOutSensorName(InOutId.NONE, sensor_name_old);
                }
                if(sensor_name!=null)
                {
                    setInOutSensorName(InOutId.valueOf(id), sensor_name);
                }
            }
            catch (Exception e){}
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Either argument may be null. Signals refresh the sensor list and diagnostics, and params set
     * the slot functions. The activation flag is always recomputed at the end.
     */
    public void setConfigFromOBU(GWProParams params, GWProSignals signals, boolean didFailOccur, boolean AirSaveFake)
    {
        if(signals!=null)
        {
            if(bt_sensors!=null)
            {
                // With params present, the list is rebuilt from scratch and the slot assignments
                // come back from the Bluetooth params below. With signals only, known sensors stay
                // and their signal state is cleared before the scan updates them.
                if(params!=null) bt_sensors.clear();
                else for(InOutSensor bt_sensor : bt_sensors) bt_sensor.updateSignal(null,false);
            }
            OBUSignal targetSig=signals.getSignal("ble_Scan", "ble_Scan");

            // Each entry is read as: field 0 is the sensor name, 2 the signal, 3 the type and 4
            // the value. An entry that is too short throws and is skipped by the per-entry catch.
            ArrayList<String[]> sensors = BleSignalsHelper.getBleSensorsFieldsFromBleScan(targetSig);

            if(sensors!=null && sensors.size()>0)
            {
                for(String[] proc_sensor : sensors)
                {
                    try {
                        if (isAcceptedBtSensorType(proc_sensor[3])) {
                            InOutSensor bt_sensor = getBtSensorBySignal(proc_sensor[2]);
                            if (bt_sensor != null) {
                                bt_sensor.updateSignal(proc_sensor[4], true);
                            } else {
                                // Newly seen sensors join with a null id, so they are not assigned
                                // to any slot.
                                bt_sensors.add(new InOutSensor(proc_sensor[0], proc_sensor[2], null, proc_sensor[4], true));
                            }
                        }
                    }catch (Exception e) {}
                }
            }

            // A null failure flag also skips the rebuild; only an explicit FALSE allows it. Unit
            // types other than the two known ones pass a null name list.
            if(signals!=null && signals.getDataFailure()==Boolean.FALSE)
            {
                OBU.OBUType obuType=null;
                if(mObu!=null) obuType= mObu.getType();
                mConfigSignals=GWProDiagnosticsCategories.buidlCategorySignalsList(obuType== OBU.OBUType.GW_PRO ? InOutDiagnostics.signalNamesPro
                        : obuType== OBU.OBUType.GW_BASIC ? InOutDiagnostics.signalNamesBasic : null, signals);
            }
        }
        if(params!=null)
        {
            InOutFunction function;
            try
            {
                OBUParam p = params.getParam("p_MOMsgAddDIs", params.getParams());
                // The list is kept only when no failure occurred, or when AirSaveFake forces it,
                // and only if the param has string type.
                if(!didFailOccur || AirSaveFake)
                {
                    if(p != null && p.getOrgType() == OBUParam.fv_type.STRING)
                    {
                        mAddDIs = p.getValue();
                    }
                    else mAddDIs=null;
                }
                else mAddDIs=null;

                if(isInOutSupported(InOutId.DIG_IN_1)) {
                    String actualParamValue = getActualParamValue(params, "p_HwDigital_1");
                    function = getFunctionFromParamValue(actualParamValue);
                    // AIRSAVE stands only if checkAirSaveParams confirms it, which can turn it
                    // into NONE or ERROR. After a failure, AIRSAVE is taken as reported.
                    if (function == InOutFunction.AIRSAVE && !didFailOccur) {
                        function = checkAirSaveParams(mAddDIs, InOutId.DIG_IN_1);
                    }
                    setInOutFunction(InOutId.DIG_IN_1, function, actualParamValue);
                    p=params.getParam("p_OperWakeIns", params.getParams());
                    // All wired slots share one try block, so an exception here skips the
                    // remaining wired slots. The Bluetooth slots below still run.
                    if (p != null && p.getOrgType()== OBUParam.fv_type.LONG && p.getValue().length()>0)
                    {
                        try {
                            mOperWakeIns = Long.parseLong(p.getValue());
                        } catch (Exception e) {mOperWakeIns = null;}
                    }
                }

                if(isInOutSupported(InOutId.DIG_IN_2)) {
                    String actualParamValue = getActualParamValue(params, "p_HwDigital_2");
                    function = getFunctionFromParamValue(actualParamValue);
                    setInOutFunction(InOutId.DIG_IN_2, function, actualParamValue);
                }

                if(isInOutSupported(InOutId.DIG_IN_OUT_3)) {
                    String actualParamValue = getActualParamValue(params, "p_HwDigital_3");
                    function = getFunctionFromParamValue(actualParamValue);

                    int digOut1Active;
                    p=params.getParam("p_DigOut1Active", params.getParams());
                    if (p != null && p.getValue() != null && p.getValue().equals("1")) digOut1Active = 1;
                    else digOut1Active = 0;
                    // DIG_IN_OUT_3 must agree with p_DigOut1Active. "1" requires DIG_OUT or
                    // DOOR_LOCK, and any other value forbids them. For example, an active output
                    // with "DOOR" gives ERROR.
                    if((digOut1Active == 1 && !isDigOutFunction(function)) || (digOut1Active == 0 && isDigOutFunction(function)))
                    {
                        function = InOutFunction.ERROR;
                    }
                    setInOutFunction(InOutId.DIG_IN_OUT_3, function, actualParamValue);

                    p=params.getParam("p_DigOut1", params.getParams());
                    if(p != null && p.getValue() != null)
                    {
                        // "1" gives SET, any other present value gives RESET, and a missing param
                        // or value gives UNKNOWN.
                        if(p.getValue().equals("1")) digOut1_value= DigOutValue.SET;
                        else digOut1_value= DigOutValue.RESET;
                    }
                    else digOut1_value= DigOutValue.UNKNOWN;
                }

                if(isInOutSupported(InOutId.DIG_IN_4)) {
                    String actualParamValue = getActualParamValue(params, "p_HwDigital_4");
                    function = getFunctionFromParamValue(actualParamValue);
                    setInOutFunction(InOutId.DIG_IN_4, function, actualParamValue);
                }

                if(isInOutSupported(InOutId.ANA_IN_1)) {
                    String actualParamValue = getActualParamValue(params, "p_HwAnalog_1");
                    function = getFunctionFromParamValue(actualParamValue);
                    setInOutFunction(InOutId.ANA_IN_1, function, actualParamValue);
                }
            }catch (Exception e){}

            String[] array;
            // A missing Bluetooth param yields a null array, which setInOutFunctionAndSensor turns
            // into NONE for that slot.
            if(isInOutSupported(InOutId.BT_IN_1)) {
                array = getBtParamValuesFromParam(params.getParam("p_bleDigital_1", params.getParams()));
                setInOutFunctionAndSensor(InOutId.BT_IN_1, array);
            }
            if(isInOutSupported(InOutId.BT_IN_2)) {
                array = getBtParamValuesFromParam(params.getParam("p_bleDigital_2", params.getParams()));
                setInOutFunctionAndSensor(InOutId.BT_IN_2, array);
            }
            if(isInOutSupported(InOutId.BT_IN_3)) {
                array = getBtParamValuesFromParam(params.getParam("p_bleDigital_3", params.getParams()));
                setInOutFunctionAndSensor(InOutId.BT_IN_3, array);
            }
            if(isInOutSupported(InOutId.BT_IN_4)) {
                array = getBtParamValuesFromParam(params.getParam("p_bleDigital_4", params.getParams()));
                setInOutFunctionAndSensor(InOutId.BT_IN_4, array);
            }
        }
        // Activation follows the slots after every call, overriding any earlier flag, even when
        // both arguments were null.
        isActivated =isAnyFunctionActive();
        return;
    }

    /**
     * Returns AIRSAVE only on GW_PRO for DIG_IN_1 when the list holds both required tokens.
     * Otherwise it returns NONE, or ERROR for another slot.
     */
    private InOutFunction checkAirSaveParams(String addDIs, InOutId inOutId)
    {

        String[] airSaveValue=null;
        InOutFunction rc=InOutFunction.NONE;
        OBU.OBUType obuType=null;
        if(mObu!=null) obuType= mObu.getType();

        if(obuType!= OBU.OBUType.GW_PRO || addDIs==null || addDIs.length()<=0) return rc;
        if(inOutId!=InOutId.DIG_IN_1) return InOutFunction.ERROR;
        String strToFind1="hw_In1Freq";
        String strToFind2="hw_In1FreqWarning";
        // Splits on commas and trims the spaces around them. "hw_In1Freq, hw_In1FreqWarning, x"
        // gives AIRSAVE. "hw_In1Freq" alone has one token and gives NONE, as does a list that is
        // missing either token.
        if(addDIs!=null) airSaveValue=addDIs.split("\\s*,\\s*");
        if(airSaveValue!=null && airSaveValue.length>=2)
        {
            for(String toFind : new String[] {strToFind1, strToFind2})
            {
                boolean found=false;
                for(String tmp : airSaveValue)
                {
                    if(toFind.equals(tmp))
                    {
                        found=true;
                        break;
                    }
                }
                if(found==false) return rc;
            }
        }
        else return rc;
        return InOutFunction.AIRSAVE;
    }

    /**
     * Takes config's sensor list but keeps this config's slot assignments, matched by sensor name.
     * Sensors that are new here get a null id, and sensors found only in the old list are dropped.
     */
    public void initConfigFromConfig(InOutConfig config)
    {
        // A null config or a null list leaves the current sensors untouched.
        if(config!=null && config.getBtSensors()!=null)
        {

            InOutSensor mySensor;
            ArrayList<InOutSensor> tmpBtSensors= bt_sensors;
            ArrayList<InOutSensor> newBtSensors= config.getBtSensors();
            bt_sensors= getBtSensorsCopy(newBtSensors);
            if (bt_sensors != null)
            {
                for (InOutSensor config_sensor : bt_sensors)
                {
                    mySensor= (tmpBtSensors!=null)? getBtSensorByNameInternal(config_sensor.getSensorName(), tmpBtSensors): null;
                    if(mySensor!=null) config_sensor.setId(mySensor.getId());
                    else config_sensor.setId(null);
                }
            }
        }
    }

    /**
     * Only "MAG" and "DI" scan entries become sensors; the match is case-sensitive.
     */
    public static boolean isAcceptedBtSensorType(String sensor_type)
    {
        if(sensor_type!=null && ("MAG".equals(sensor_type) || "DI".equals(sensor_type))) return true;
        return false;
    }

    /**
     * These two functions are the only ones allowed on DIG_IN_OUT_3 when digital output 1 is
     * active.
     */
    public static boolean isDigOutFunction(InOutFunction function)
    {
        return (function != null && (function == InOutFunction.DIG_OUT || function== InOutFunction.DOOR_LOCK));
    }

    private String[] getBtParamValuesFromParam(OBUParam param)
    {
        String[] rc=null;
        try
        {
            if (param!=null && param.getValue()!=null)
            {
                // Splits on commas and trims the whitespace around them. "sig1 , Door , DOOR"
                // gives three fields: signal, name and function string.
                rc= param.getValue().split("\\s*,\\s*");
            }
        }catch(Exception e){rc=null;}
        return rc;
    }

    /**
     * Returns null when params or the named param is absent, which getFunctionFromParamValue maps
     * to NONE.
     */
    private String getActualParamValue(GWProParams params, String p_Name)
    {
        String res=null;
        if(params!=null)
        {
            OBUParam p = params.getParam(p_Name, params.getParams());
            if (p != null) res=p.getValue();
        }
        return res;
    }

    /**
     * Translates device strings, which differ from enum names in several places: "REEFER" gives
     * REFRIG_UNIT, "DOOR2" gives DOOR_STATE_2, "FUEL" gives FUEL_RESERVE and "STROMVERSORGUNG"
     * gives POWER_SUPPLY. A null, empty or "NONE" value gives NONE, and any unmatched string gives
     * UNKNOWN. Matching is case-sensitive.
     */
    private InOutFunction getFunctionFromParamValue(String paramValue)
    {
        InOutFunction result;
        if(paramValue == null) result=InOutFunction.NONE;
        else if(paramValue.length() == 0) result = InOutFunction.NONE;
        else if(paramValue.equals("NONE")) result = InOutFunction.NONE;
        else if(paramValue.equals("REEFER")) result = InOutFunction.REFRIG_UNIT;
        else if(paramValue.equals("REEFER_INV")) result = InOutFunction.REFRIG_UNIT_INV;
        else if(paramValue.equals("IGNITION")) result = InOutFunction.IGNITION;
        else if(paramValue.equals("IGNITION_INV")) result=InOutFunction.IGNITION_INV;
        else if(paramValue.equals("DOOR")) result = InOutFunction.DOOR_STATE;
        else if(paramValue.equals("DOOR_INV")) result=InOutFunction.DOOR_STATE_INV;
        else if(paramValue.equals("DOOR2")) result = InOutFunction.DOOR_STATE_2;
        else if(paramValue.equals("DOOR2_INV")) result=InOutFunction.DOOR_STATE_2_INV;
        else if(paramValue.equals("DOOR3")) result = InOutFunction.DOOR_STATE_3;
        else if(paramValue.equals("DOOR3_INV")) result=InOutFunction.DOOR_STATE_3_INV;
        else if(paramValue.equals("FUEL")) result = InOutFunction.FUEL_RESERVE;
        else if(paramValue.equals("FUEL_INV")) result=InOutFunction.FUEL_RESERVE_INV;
        else if(paramValue.equals("DOOR_LOCK")) result=InOutFunction.DOOR_LOCK;
        else if(paramValue.equals("DIG_OUT")) result=InOutFunction.DIG_OUT;
        else if(paramValue.equals("COUPLING")) result = InOutFunction.COUPLING;
        else if(paramValue.equals("COUPLING_INV")) result=InOutFunction.COUPLING_INV;
        else if(paramValue.equals("LAMP")) result = InOutFunction.LAMP;
        else if(paramValue.equals("LAMP_INV")) result=InOutFunction.LAMP_INV;
        else if(paramValue.equals("DEFROST")) result = InOutFunction.DEFROST;
        else if(paramValue.equals("DEFROST_INV")) result=InOutFunction.DEFROST_INV;
        else if(paramValue.equals("BVALVE")) result = InOutFunction.BVALVE;
        else if(paramValue.equals("BVALVE_INV")) result=InOutFunction.BVALVE_INV;
        else if(paramValue.equals("DCOVER")) result = InOutFunction.DCOVER;
        else if(paramValue.equals("DCOVER_INV")) result=InOutFunction.DCOVER_INV;
        else if(paramValue.equals("PANIC_BUTTON")) result = InOutFunction.PANIC_BUTTON;
        else if(paramValue.equals("PANIC_BUTTON_INV")) result=InOutFunction.PANIC_BUTTON_INV;
        else if(paramValue.equals("STROMVERSORGUNG")) result=InOutFunction.POWER_SUPPLY;
        else if(paramValue.equals("AIRSAVE")) result=InOutFunction.AIRSAVE;
        else if(paramValue.equals("FUEL_STD")) result=InOutFunction.FUEL_STD;
        else if(paramValue.equals("FUEL_RESIST")) result=InOutFunction.FUEL_RESIST;
        else if(paramValue.equals("FUEL_SCB")) result=InOutFunction.FUEL_SCB;
        else if(paramValue.equals("FUEL_SCB_NEW")) result=InOutFunction.FUEL_SCB_NEW;
        else if(paramValue.equals("FUEL_SCB_TVX")) result=InOutFunction.FUEL_SCB_TVX;
        else if(paramValue.equals("FUEL_KRO_CAR")) result=InOutFunction.FUEL_KRO_CAR;
        else if(paramValue.equals("FUEL_KRO_NEW")) result=InOutFunction.FUEL_KRO_NEW;
        else if(paramValue.equals("FUEL_THERMOK")) result=InOutFunction.FUEL_THERMOK;
        else if(paramValue.equals("FUEL_LAMBE")) result=InOutFunction.FUEL_LAMBE;
        else if(paramValue.equals("FUEL_JTF1")) result=InOutFunction.FUEL_JTF1;
        else if(paramValue.equals("FUEL_TVX_CAR245")) result=InOutFunction.FUEL_TVX_CAR245;
        else if(paramValue.equals("FUEL_TVX_ULTRA")) result=InOutFunction.FUEL_TVX_ULTRA;
        else if(paramValue.equals("FUEL_CARRIER190")) result=InOutFunction.FUEL_CARRIER190;
        else result=InOutFunction.UNKNOWN;

        return result;
    }

    /**
     * UNKNOWN means the param was missing; null means the value was never read or was cleared.
     */
    public DigOutValue getDigOut1Value()
    {
        return digOut1_value;
    }

    /**
     * Returns the stored list itself; null until built from fault-free signals or copied from
     * another config.
     */
    public ArrayList<OBUSignal> getConfigSignals()
    {
        return mConfigSignals;
    }

    /**
     * Null until a LONG-typed, non-empty p_OperWakeIns param has been parsed.
     */
    public Long getOperWakeIns()
    {
        return mOperWakeIns;
    }


}
