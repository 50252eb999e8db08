package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * Each input has a value chosen in the UI and a matching _box value holding what the box reported.
 */
public class DeviceConfigDigIn implements Serializable {
	public enum DigIns{
		NOTHING,
		DAUERBETRIEB,
		ACTIVATED,
		DEACTIVATED
	}

	public DigIns digInValue1;
	public DigIns digInValue1_box;
	public DigIns digInValue2;
	public DigIns digInValue2_box;
	public DigIns digInValue3;
	public DigIns digInValue3_box;
	public DigIns digInValue4;
	public DigIns digInValue4_box;

	/**
	 * Returns true only for DIGIN_1 to DIGIN_4. DigIns.valueOf is not caught here, so a null or
	 * unknown value name throws to the caller.
	 */
	public boolean applyConfigUiChange(String paramName, String selectedValue) {
		boolean retVal=false; // Default: Did not apply a change.
		if(DeviceConfig.ConfigurableParams.DIGIN_1.toString().equals(paramName)) {
			digInValue1 = DigIns.valueOf(selectedValue);
			retVal=true;
		} else if (DeviceConfig.ConfigurableParams.DIGIN_2.toString().equals(paramName)) {
			digInValue2 = DigIns.valueOf(selectedValue);
			retVal=true;
		} else if (DeviceConfig.ConfigurableParams.DIGIN_3.toString().equals(paramName)) {
			digInValue3 = DigIns.valueOf(selectedValue);
			retVal=true;
		} else if (DeviceConfig.ConfigurableParams.DIGIN_4.toString().equals(paramName)) {
			digInValue4 = DigIns.valueOf(selectedValue);
			retVal=true;
		}
		return retVal;
	}

	/**
	 * A UI value of NOTHING counts as no requested change, whatever the box reports. For example,
	 * digInValue1 = NOTHING with digInValue1_box = ACTIVATED still yields READ.
	 */
	public DeviceConfig.State checkForDifferences() {
        // We are happy when all relevant config parameters are identical to the config from the box.
		// Differences in this list require a warning to the operator that they require a reboot.
		if( (digInValue1 == digInValue1_box || digInValue1 == DigIns.NOTHING)
				&& (digInValue2 == digInValue2_box  || digInValue2 == DigIns.NOTHING)
				&& (digInValue3 == digInValue3_box  || digInValue3 == DigIns.NOTHING)
				&& (digInValue4 == digInValue4_box  || digInValue4 == DigIns.NOTHING))
		{
			return DeviceConfig.State.READ;
			// No changes to process. This is the 'normal' success case.
		} else {
			return DeviceConfig.State.CHANGED_REQ_REBOOT;
		}
	}


	/**
	 * The box values are copied too, so the copy can still be compared with checkForDifferences.
	 */
	public DeviceConfigDigIn getCopy() {
		DeviceConfigDigIn retVal=new DeviceConfigDigIn();
		retVal.digInValue1=digInValue1;
		retVal.digInValue2=digInValue2;
		retVal.digInValue3=digInValue3;
		retVal.digInValue4=digInValue4;

		retVal.digInValue1_box=digInValue1_box;
		retVal.digInValue2_box=digInValue2_box;
		retVal.digInValue3_box=digInValue3_box;
		retVal.digInValue4_box=digInValue4_box;
		return retVal;
	}

	/**
	 * Resets only the UI values to NOTHING. The _box values are left as they were.
	 */
	public void init() {
		digInValue1 = DigIns.NOTHING;
		digInValue2 = DigIns.NOTHING;
		digInValue3 = DigIns.NOTHING;
		digInValue4 = DigIns.NOTHING;
	}
}
