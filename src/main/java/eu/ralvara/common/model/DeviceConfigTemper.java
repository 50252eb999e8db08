/*
 * Holds the temperature-logger settings for two reader slots. Each slot has a requested reader
 * type, the type read from the box (the Box fields) and a list of selectable types. UI changes
 * enter through applyConfigUiChange, which sets a request and rebuilds both option lists.
 * checkForDifferences compares the requests with the box values to choose READ or
 * CHANGED_REQ_REBOOT. getCopy duplicates the state, and init resets the requests.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceConfigTemper implements Serializable {
	public enum ReaderTypes {
        NA,
        NONE,
        RTMP,
        EUROSCAN_X2,
        EUROSCAN_X3,
        TRANSCAN,
        TCONTROL,
        DC500,
        DC600,
        TOUCHPRINT,
        IBOX,
        MBTDJS_EL,
        MBTDJS,
        MB_TU85_100,
        TRANSCAN_ADV,
		ERROR,
        FOR_JAVA_UNIT_TEST_ONLY
	}
	public ReaderTypes reader1 ;
	public ReaderTypes reader1Box;
	public ArrayList<ReaderTypes> reader1TypesList;
	public ReaderTypes reader2 ;
	public ReaderTypes reader2Box;
	public ArrayList<ReaderTypes> reader2TypesList;

	public Boolean virtDigInsEnabled = null;
	public Boolean virtDigInsEnabledBox;
	/**
	 * getCopy copies this value, but init and checkForDifferences ignore it.
	 */
	public int sendIntervalSeconds;

	/**
	 * Maps a reader type to its configuration string. NA, NONE, RTMP, ERROR,
	 * FOR_JAVA_UNIT_TEST_ONLY and null fall through to "".
	 */
	public static String getConfigType(ReaderTypes type){
		if(type == ReaderTypes.EUROSCAN_X2) return "Euroscan";
		if(type == ReaderTypes.EUROSCAN_X3) return "Euroscan X3";
		if(type == ReaderTypes.TRANSCAN) return  "Transcan";
		if(type == ReaderTypes.TCONTROL) return  "TControl";
		if(type == ReaderTypes.DC500) return  "DataCOLD500";
		if(type == ReaderTypes.DC600) return  "DC600";
		if(type == ReaderTypes.TOUCHPRINT) return  "Touchprint";
		if(type == ReaderTypes.IBOX) return  "IBox";
        if(type == ReaderTypes.MBTDJS_EL) return  "TDJS2017";
		if(type == ReaderTypes.MBTDJS) return  "TDJS";
		if(type == ReaderTypes.MB_TU85_100) return  "Mitsubishi";
		if(type == ReaderTypes.TRANSCAN_ADV) return  "TranscanAdvance";

		return "";
	}

	public DeviceConfigTemper getCopy() {
		DeviceConfigTemper retval = new DeviceConfigTemper();
		 // clone gives a new list holding the same enum constants, so adding to one list later
		 // does not change the other.
		 retval.reader1TypesList = (reader1TypesList != null)?(ArrayList<ReaderTypes>) reader1TypesList.clone() : null;
		 retval.reader2TypesList = (reader2TypesList != null)?(ArrayList<ReaderTypes>) reader2TypesList.clone() : null;
		retval.reader1= reader1;
		retval.reader2= reader2;
		// Boolean is immutable, so sharing the reference is enough, and null stays null.
		retval.virtDigInsEnabled = (((virtDigInsEnabled != null))?virtDigInsEnabled : null);
		retval.reader1Box = reader1Box;
		retval.reader2Box = reader2Box;
		retval.virtDigInsEnabledBox = (((virtDigInsEnabledBox != null))? virtDigInsEnabledBox : null);
		retval.sendIntervalSeconds = sendIntervalSeconds;
		return retval;
	}

    // Adds the type unless the given logger already uses it.
    private void onlyAddTypeOnce(ArrayList<ReaderTypes> ar, ReaderTypes type, int loggerNr){
	    // When the logger's request is NA, a box value equal to the type also keeps it out. For
	    // example, reader2=NA with reader2Box=DC500 hides DC500, while reader2=NONE with the same
	    // box value offers it. A loggerNr other than 1 or 2 adds nothing.
	    if(loggerNr == 1)
        {
            if(reader1 != type){
                if(reader1Box != type || reader1 != ReaderTypes.NA)
                {
                    ar.add(type);
                }
            }
        }
        else if(loggerNr == 2){
            if(reader2 != type){
                if(reader2Box != type || reader2 != ReaderTypes.NA)
                {
                    ar.add(type);
                }
            }
        }
    }
    /**
     * Rebuilds both lists from scratch in fixed order and assigns each only once it is complete.
     * Logger 1 always offers NA, NONE, RTMP, both Euroscans, Transcan and TranscanAdvance, plus
     * the eight types that logger 2 is not using. Logger 2 never offers RTMP and offers TCONTROL
     * only if logger 1 is not using it. ERROR and FOR_JAVA_UNIT_TEST_ONLY are never offered.
     */
    public void updateDevConfigTemperOptions(){
        ArrayList<ReaderTypes> reader1TypesListTemp = new ArrayList<ReaderTypes>();
        reader1TypesListTemp.add(ReaderTypes.NA);
        reader1TypesListTemp.add(ReaderTypes.NONE);
        reader1TypesListTemp.add(ReaderTypes.RTMP);
        reader1TypesListTemp.add(ReaderTypes.EUROSCAN_X2);
        reader1TypesListTemp.add(ReaderTypes.EUROSCAN_X3);
        reader1TypesListTemp.add(ReaderTypes.TRANSCAN);
        onlyAddTypeOnce(reader1TypesListTemp, ReaderTypes.TCONTROL,2);
        onlyAddTypeOnce(reader1TypesListTemp, ReaderTypes.DC500,2);
        onlyAddTypeOnce(reader1TypesListTemp, ReaderTypes.DC600,2);
        onlyAddTypeOnce(reader1TypesListTemp, ReaderTypes.TOUCHPRINT,2);
        onlyAddTypeOnce(reader1TypesListTemp, ReaderTypes.IBOX,2);
        onlyAddTypeOnce(reader1TypesListTemp, ReaderTypes.MBTDJS_EL,2);
		onlyAddTypeOnce(reader1TypesListTemp, ReaderTypes.MBTDJS,2);
		onlyAddTypeOnce(reader1TypesListTemp, ReaderTypes.MB_TU85_100,2);
		reader1TypesListTemp.add(ReaderTypes.TRANSCAN_ADV);
        reader1TypesList = reader1TypesListTemp;

        ArrayList<ReaderTypes> reader2TypesListTemp = new ArrayList<ReaderTypes>();
        reader2TypesListTemp.add(ReaderTypes.NA);
        reader2TypesListTemp.add(ReaderTypes.NONE);
        reader2TypesListTemp.add(ReaderTypes.EUROSCAN_X2);
        reader2TypesListTemp.add(ReaderTypes.EUROSCAN_X3);
        reader2TypesListTemp.add(ReaderTypes.TRANSCAN);
        onlyAddTypeOnce(reader2TypesListTemp, ReaderTypes.TCONTROL,1);
        reader2TypesListTemp.add(ReaderTypes.TRANSCAN_ADV);
        reader2TypesList = reader2TypesListTemp;
    }

	/**
	 * Returns true for any of the three temperature parameter names, even when the value was
	 * rejected and nothing changed. Any other name returns false and changes nothing.
	 */
	public boolean applyConfigUiChange(String paramName, String selectedValue) {
        boolean retVal=false; // Default: Did not apply a change.
    if(DeviceConfig.ConfigurableParams.TEMP_USE_DIGINS.toString().equals(paramName)) {
        // Only the exact string "true" gives true. Null, "TRUE" or anything else gives false, so
        // the flag is never left null here.
        virtDigInsEnabled = ("true".equals(selectedValue));
        retVal=true;
    }
    else if(DeviceConfig.ConfigurableParams.TEMP_LOGGER_1.toString().equals(paramName)) {
        try {
            // valueOf throws for null or unknown names before the assignment, so reader1 and both
            // lists stay as they were.
            reader1 = ReaderTypes.valueOf(selectedValue);
            // The lists are rebuilt because each slot's options depend on the other slot's
            // request.
            updateDevConfigTemperOptions();
        } catch (Exception e) {
            // unknown reader type names are ignored
        }
        retVal=true;
    }
    else if(DeviceConfig.ConfigurableParams.TEMP_LOGGER_2.toString().equals(paramName)) {
        try {
            reader2 = ReaderTypes.valueOf(selectedValue);
            updateDevConfigTemperOptions();
        } catch (Exception e) {
            // unknown reader type names are ignored
        }
        retVal=true;
    }
    return retVal;
}

	public DeviceConfig.State checkForDifferences(){
		// NA and a null virtDigInsEnabled mean nothing was requested. A box value not yet read
		// (null) counts as a difference.
		if(   (reader1 ==  reader1Box || reader1 == ReaderTypes.NA)
				&& (reader2 == reader2Box || reader2 == ReaderTypes.NA)
				&& (virtDigInsEnabled == null || virtDigInsEnabled.equals(virtDigInsEnabledBox)) )
		{
			// Example: reader1=EUROSCAN_X2 with the same box value, reader2=NA and
			// virtDigInsEnabled null gives READ. Setting virtDigInsEnabled true while the box
			// holds false gives CHANGED_REQ_REBOOT.
			return DeviceConfig.State.READ;
		} else {
			return DeviceConfig.State.CHANGED_REQ_REBOOT;
		}
	}

	/**
	 * The box values, option lists and send interval are left as they are, and init does not build
	 * the option lists.
	 */
	public void init() {
		reader1 = ReaderTypes.NA;
		reader2 = ReaderTypes.NA;
		virtDigInsEnabled = null;
	}
}
