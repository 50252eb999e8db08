/*
 * Maps an OBU type, and optionally a configuration part, to a new capability object for that unit.
 */
package eu.ralvara.common.helper;

import eu.ralvara.common.model.OBU;

public class OBUHelper {
    /**
     * Any type other than GW_PRO and GW_BASIC, including null, falls back to the base
     * capabilities, so this form never returns null.
     */
    public static IOBUCapabilities getCapabilities(OBU.OBUType mType){
        IOBUCapabilities ret = null;
        if(mType == OBU.OBUType.GW_PRO){
            ret = new OBUCapabilitiesGwPro();
        } else if (mType == OBU.OBUType.GW_BASIC){
            ret = new OBUCapabilitiesGwBasic();
        } else {
            ret = new OBUCapabilitiesBase();
        }
        return ret;
    }

    /**
     * Unlike the one-argument form, an unmatched type returns null here. configPart only matters
     * for GW_BASIC, where any value other than the two part constants gives the plain GW_BASIC
     * profile.
     */
    public static IOBUCapabilities getCapabilities(OBU.OBUType mType, int configPart){
        IOBUCapabilities ret = null;
        if(mType == OBU.OBUType.GW_PRO){
            ret = new OBUCapabilitiesGwPro();
        } else if (mType == OBU.OBUType.GW_BASIC){
            if(configPart == IOBUCapabilities.CAPABILITIES_MOD_BASIC_CONFIG_PART1){
                ret = new OBUCapabilitiesGwBasicConfigPart1();
            }else if(configPart == IOBUCapabilities.CAPABILITIES_MOD_BASIC_CONFIG_PART2){
                ret = new OBUCapabilitiesGwBasicConfigPart2();
            }else {
                ret = new OBUCapabilitiesGwBasic();
            }

        }
        return ret;
    }
}
