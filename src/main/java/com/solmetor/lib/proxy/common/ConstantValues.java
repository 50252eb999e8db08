/*
 * Holds shared numeric codes for signal states, work statuses and macro values, plus helpers that
 * turn raw work-status numbers into the app's own status codes. workStatusTruckBoxValueToAppValue
 * accepts plain 0 to 3, while workStatusTruckBoxD88ValueToAppValue accepts the TCO_D8 codes,
 * including their DRV2 variants. Both return one of the APP_WORK_STATUS values and fall back to
 * APP_WORK_STATUS_UNDEFINED for anything unlisted. getMacro122SignalName builds a signal name by
 * appending a token number to a fixed prefix.
 */
package com.solmetor.lib.proxy.common;

public class ConstantValues {
    public static final String INTENT_TAG = "intent_tag";
    public static final String INTENT_VALUE = "eu.ralvara.app.activity.MainActivity";

    /**
     * 0xFF fits in a short, so this constant is 255, not -1; the timeout code is 30.
     */
    public static final short FTBASE_SIG_STATE_NOTAPPLICABLE = (short) 0xFF;
    public static final short FTBASE_SIG_STATE_TIMEOUT = (short) 0x1E;

    /**
     * Data signal states run 0 to 4 and overlap numerically with the work-status codes, so a bare
     * number cannot tell the two apart.
     */
    public static final short FTDATA_SIG_STATE_VALID = (short) 0x0;
    public static final short FTDATA_SIG_STATE_INVALID = (short) 0x1;
    public static final short FTDATA_SIG_STATE_NOTAVAILABLE = (short) 0x2;
    public static final short FTDATA_SIG_STATE_ERROR = (short) 0x3;
    public static final short FTDATA_SIG_STATE_TARGETTIME = (short) 0x4;


    /**
     * Targets of both mapping methods; UNDEFINED (0) is their fallback for unrecognised input.
     */
    public static final short APP_WORK_STATUS_UNDEFINED = (short) 0x0;
    public static final short APP_WORK_STATUS_NOT_WORKING = (short) 0x1;
    public static final short APP_WORK_STATUS_WORKING = (short) 0x2;
    public static final short APP_WORK_STATUS_BREAK = (short) 0x3;
    public static final short APP_WORK_STATUS_DRIVING = (short) 0x4;


    // TCO FMS
    public static final short TCO_FMS_WORK_STATUS_REST = (short) 0x0;
    public static final short TCO_FMS_WORK_STATUS_DRIVER_AVAILABLE = (short) 0x1;
    public static final short TCO_FMS_WORK_STATUS_WORK = (short) 0x2;
    public static final short TCO_FMS_WORK_STATUS_DRIVE = (short) 0x3;
    public static final short TCO_FMS_WORK_STATUS_ERROR = (short) 0x6;
    public static final short TCO_FMS_WORK_STATUS_NOT_AVAILABLE = (short) 0x7;

    // TCO D8
    public static final int TCO_D8_WORK_STATUS_UNKOWN = -1; // just dummy
    /**
     * Only 0, 1, 2, 0x4B (75) and the 8–10 and 16–18 groups are recognised by
     * workStatusTruckBoxD88ValueToAppValue; the -1 constant above falls to its default.
     */
    public static final int TCO_D8_WORK_STATUS_REST = 0;
    public static final int TCO_D8_WORK_STATUS_DRIVER_AVAILABLE = 1;
    public static final int TCO_D8_WORK_STATUS_WORK = 2;
    public static final int TCO_D8_WORK_STATUS_DRIVE = 0x4B;
    /**
     * Each value in 8–10 and 16–18 maps like the value 8 or 16 lower, so 9 and 17 both give
     * NOT_WORKING, just as 1 does.
     */
    public static final int TCO_D8_WORK_STATUS_REST_DRV2_AVAIL = 8;
    public static final int TCO_D8_WORK_STATUS_DRIVER_AVAILABLE_DRV2_AVAIL = 9;
    public static final int TCO_D8_WORK_STATUS_WORK_DRV2_AVAIL = 10;
    public static final int TCO_D8_WORK_STATUS_REST_DRV2_WORK = 16;
    public static final int TCO_D8_WORK_STATUS_DRIVER_AVAILABLE_DRV2_WORK = 17;
    public static final int TCO_D8_WORK_STATUS_WORK_DRV2_WORK = 18;

    // Macro 122 signal name values
    public static final String MACRO122_SIGNAL_NAME_PREFIX = "int_RemoteData_";

    /**
     * Example: token 171 gives "int_RemoteData_171"; a negative token keeps its minus sign, as in
     * "int_RemoteData_-5".
     */
    public static String getMacro122SignalName(long token)
    {
        return MACRO122_SIGNAL_NAME_PREFIX  + Long.toString(token);
    }

    // Macro 122 token171 id values
    public static final long MACRO122_TOKEN171_ID_EBS = 1;
    /**
     * Together with the value above, these ids are 1, 2 and 4, each a distinct power of two.
     */
    public static final long MACRO122_TOKEN171_ID_TPMS = 2;
    public static final long MACRO122_TOKEN171_ID_BBV = 4;

    // Macro 71 values

    public static final short MACRO71_ARBEITSZEIT_STATUS_BEREITSCHAFT = (short) 0x0;
    /**
     * These codes run 0 to 5 and are separate from the APP_WORK_STATUS codes even where numbers
     * coincide: 3 here is ARBEIT, but 3 there is BREAK.
     */
    public static final short MACRO71_ARBEITSZEIT_STATUS_LENKZEIT = (short) 0x1;
    public static final short MACRO71_ARBEITSZEIT_STATUS_RUHEZEIT = (short) 0x2;
    public static final short MACRO71_ARBEITSZEIT_STATUS_ARBEIT = (short) 0x3;
    public static final short MACRO71_ARBEITSZEIT_STATUS_UNTERBRECHUNG = (short) 0x4;
    public static final short MACRO71_ARBEITSZEIT_STATUS_UNBEKANNT = (short) 0x5;
    /**
     * Input order differs from the app codes: 0 gives BREAK (3), 1 NOT_WORKING (1), 2 WORKING (2),
     * 3 DRIVING (4). Any other input, including negatives, gives UNDEFINED (0). The short
     * constants widen to the int result.
     */
    public static int workStatusTruckBoxValueToAppValue(int truckBoxStatus){
        switch (truckBoxStatus) {
            case  0:
                return APP_WORK_STATUS_BREAK;
            case  1:
                return APP_WORK_STATUS_NOT_WORKING;
            case  2:
                return APP_WORK_STATUS_WORKING;
            case  3:
                return APP_WORK_STATUS_DRIVING;
            default:
                return APP_WORK_STATUS_UNDEFINED;
        }
    }

    /**
     * Example: 0x4B (75) gives DRIVING (4), 18 gives WORKING (2), and the -1 "unknown" code gives
     * UNDEFINED (0) through the default branch.
     */
    public static int workStatusTruckBoxD88ValueToAppValue(int truckBoxStatus){
        switch (truckBoxStatus) {
            case  TCO_D8_WORK_STATUS_REST:
                return APP_WORK_STATUS_BREAK;
            case  TCO_D8_WORK_STATUS_DRIVER_AVAILABLE:
                return APP_WORK_STATUS_NOT_WORKING;
            case  TCO_D8_WORK_STATUS_WORK:
                return APP_WORK_STATUS_WORKING;
            case  TCO_D8_WORK_STATUS_DRIVE:
                return APP_WORK_STATUS_DRIVING;
            case TCO_D8_WORK_STATUS_REST_DRV2_AVAIL:
                return APP_WORK_STATUS_BREAK;
            case TCO_D8_WORK_STATUS_DRIVER_AVAILABLE_DRV2_AVAIL:
                return APP_WORK_STATUS_NOT_WORKING;
            case TCO_D8_WORK_STATUS_WORK_DRV2_AVAIL:
                return APP_WORK_STATUS_WORKING;
            case TCO_D8_WORK_STATUS_REST_DRV2_WORK:
                return APP_WORK_STATUS_BREAK;
            case TCO_D8_WORK_STATUS_DRIVER_AVAILABLE_DRV2_WORK:
                return APP_WORK_STATUS_NOT_WORKING;
            case TCO_D8_WORK_STATUS_WORK_DRV2_WORK:
                return APP_WORK_STATUS_WORKING;
            default:
                return APP_WORK_STATUS_UNDEFINED;
        }
    }
}
