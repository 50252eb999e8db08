package eu.ralvara.common.model.gwprodiagnostics;

import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.gwproconfig.EBSConfig;

import java.util.ArrayList;
import java.util.Date;

/**
 * Diagnostics for EBS: VIN, total vehicle distance, axle load and EBPMS status
 */
public class EBSDiagnostics extends EBSConfig {

    /**
     * Lists the eight signals read in updateSignalsFromObu; the same list filters the signal
     * snapshot stored for display.
     */
    public static String[] signalNames = {
            "arr_TcanEbsTrailerVin",
            "int_EbsTraMasDat1",
            "grp_EbsBpwHaldex_minimal",
            "grp_EbsWabco_minimal",
            "grp_EbsKnorr_minimal",
            "grp_Ebs11992-2",
            "a_VehLoad",
            "a_EbpRes"
    };

    /**
     * Brake lining states decoded from bits 2-3 of a grp_Ebs11992-2 byte: field value 0 maps to
     * NOT_SUFFICIENT, 1 to SUFFICIENT, 2 to ERROR and 3 to NA, so the enum order differs from the
     * bit values.
     */
    public enum sw_sensor_states {
        BRAKE_LINING_SUFFICIENT,
        BRAKE_LINING_NOT_SUFFICIENT,
        BRAKE_LINING_ERROR,
        BRAKE_LINING_NA
    }
    /**
     * Declared in the same order as the 2-bit field values 0 to 3 decoded by parseLiftAxleState.
     */
    public enum lift_axle_states {
        LIFT_AXLE_LOWERED,
        LIFT_AXLE_RAISED,
        LIFT_AXLE_ERROR,
        LIFT_AXLE_NA
    }


    // diagnostics specific fields
    private GWProDiagnosticsCategories.CategoryState state;
    private String comment;
    /**
     * Replaced on each accepted signal update, rebuilt through copySignalsList in init and nulled
     * by clearValues.
     */
    private ArrayList<OBUSignal> signals2Display = null;
    private Date signalTimestamp = null;
    private String vin;
    /**
     * Raw 16-bit load value times two, or null when grp_Ebs11992-2 is missing, not VALID, out of
     * range or flagged.
     */
    private Integer axle_load_sum;
    /**
     * Raw value from the type's group signal times 5, or times 10 for BPW_HALDEX_EBP; null when it
     * cannot be decoded.
     */
    private Long total_vehicle_distance;
    /**
     * Recomputed by showHaldexHint on every accepted signal update.
     */
    private boolean mIsHaldexErrorDetected;
    private sw_sensor_states sw_sensor_state;
    /**
     * Has MAX_LIFT_AXLES entries when set; null unless the OBU is GW_BASIC and a_VehLoad decodes.
     */
    private lift_axle_states[] m_lift_axle_states = null;
    /**
     * Filled only for GW_BASIC OBUs with a VALID a_EbpRes signal.
     */
    private EbpmsLightStatus ebpmsLightStatus;

    public EBSDiagnostics() {
        super();
    }

    public void setSignalTimestamp(Date signalTimestamp) {
        this.signalTimestamp = signalTimestamp;
    }
    public Date getSignalTimestamp() {
        return signalTimestamp;
    }


    public ArrayList<OBUSignal> getCategorySignals() {
        return signals2Display;
    }

    public void setCategorySignals(ArrayList<OBUSignal> signals2Display) {
        this.signals2Display = signals2Display;
    }
    public void setState(GWProDiagnosticsCategories.CategoryState state) { this.state = state; }
    public GWProDiagnosticsCategories.CategoryState getState() { return state; }
    public String getComment() {
        return comment;
    }
    public void setComment(String comment) {
        // init copies the comment field directly and does not pass through this setter.
        this.comment = cutString(comment, getMaxLenCommentText());
    }
    public void setVin(String vin) { this.vin = vin; }
    public String getVin() { return vin; }
    public Integer getAxleLoadSum() { return axle_load_sum; }
    public void setAxleLoadSum(Integer axe_load_sum) { this.axle_load_sum = axe_load_sum; }
    public Long getTotalVehicleDistance() { return total_vehicle_distance; }
    public void setTotalVehicleDistance(Long total_vehicle_distance) { this.total_vehicle_distance = total_vehicle_distance; }
    public boolean ismIsHaldexErrorDetected() {
        return mIsHaldexErrorDetected;
    }
    public sw_sensor_states getSwSensorState() {
        return sw_sensor_state;
    }
    public lift_axle_states[] getLiftAxleStates() {
        return m_lift_axle_states;
    }
    public EbpmsLightStatus getEbpmsLightStatus() { return ebpmsLightStatus; }



    /**
     * Updates the config part and, when needed, resets the diagnosis status from the given EBS
     * config; a null config changes nothing.
     */
    public void setConfigFromObuConfig(EBSConfig ebsConfig, OBU obu) {
        if(ebsConfig != null) {
            if ( !hasCategoryActiveValueChanged(ebsConfig) && (state != null && state != GWProDiagnosticsCategories.CategoryState.TODO)) {
                // only copy ahead if config has changed or we just started
                return;
            }
            // Nulling the state makes getInitState treat the category as new, so a change of the
            // active flag restarts the diagnosis.
            if(hasCategoryActiveValueChanged(ebsConfig)) {
                // set status to null - we need a fresh start if diag status changed in config
                state = null;
            }
            // put config values
            super.init(ebsConfig, obu);
            // init diagnosis state
            state = GWProDiagnosticsCategories.getInitState(state, isActivated);
        }
    }

    /**
     * Builds the copy through init, so it gets new lift axle and EBPMS objects and a signal list
     * from copySignalsList; state, comment, VIN and the timestamp Date are shared references.
     */
    @Override
    public EBSDiagnostics getCopy() {
        EBSDiagnostics tmp = new EBSDiagnostics();
        tmp.init(this, mObu);
        return tmp;
    }

    /**
     * for offline caching
     */
    public void init(EBSDiagnostics ebsDiag, OBU obu) {
        // The config part is copied first; the diagnosis fields below either mirror the source or
        // are reset when it is null.
        super.init(ebsDiag, obu);
        if(ebsDiag != null) {
            this.state = ebsDiag.getState();
            this.comment = ebsDiag.getComment();
            this.signals2Display = GWProDiagnosticsCategories.copySignalsList(ebsDiag.getCategorySignals());
            this.signalTimestamp = ebsDiag.getSignalTimestamp();
            this.vin = ebsDiag.getVin();
            this.axle_load_sum = ebsDiag.getAxleLoadSum();
            this.total_vehicle_distance = ebsDiag.getTotalVehicleDistance();
            this.mIsHaldexErrorDetected = ebsDiag.ismIsHaldexErrorDetected();
            this.sw_sensor_state = ebsDiag.getSwSensorState();
            // Copies exactly MAX_LIFT_AXLES entries, so the source array must have at least that
            // many; arrays built in updateSignalsFromObu have exactly that size.
            if(ebsDiag.getLiftAxleStates() != null) {
                this.m_lift_axle_states = new lift_axle_states[MAX_LIFT_AXLES];
                for (int i=0;i<MAX_LIFT_AXLES;i++) {
                    this.m_lift_axle_states[i] = ebsDiag.getLiftAxleStates()[i];
                }
            }
            else {
                this.m_lift_axle_states = null;
            }
                this.ebpmsLightStatus = (ebsDiag.getEbpmsLightStatus() != null) ? ebsDiag.getEbpmsLightStatus().getCopy() : null;
        } else {
            // A null source clears every diagnosis field and sets the Haldex flag to false.
            this.state = null;
            this.comment = null;
            this.signals2Display = null;
            this.signalTimestamp = null;
            this.vin = null;
            this.axle_load_sum = null;
            this.total_vehicle_distance = null;
            this.mIsHaldexErrorDetected = false;
            this.sw_sensor_state = null;
            this.m_lift_axle_states = null;
            this.ebpmsLightStatus = null;
        }
    }


    @Override
    public void clearValues(String group) {
        // Acts only for a null or empty group or GROUP_EBS; other groups leave the object
        // unchanged. VIN, distance, axle load, brake lining, lift axle and Haldex values are not
        // reset here.
        if(group == null || group.length() == 0 || GWProDiagnosticsCategories.DiagnosticsCategories.GROUP_EBS.toString().equals(group)) {
            super.clearValues(group);
            this.state = null;
            this.comment = null;
            this.signals2Display = null;
            this.signalTimestamp = null;
            this.ebpmsLightStatus = null;
         }
    }

    /**
     * Returns true when a status or comment was stored. STATUS needs an exact CategoryState
     * constant name; valueOf throws on unknown names or null, which leaves the state as it was and
     * returns false. Other field ids return false.
     */
    public boolean applyDiagnosticsUiChange( GWProDiagnosticsCategories.UserInputFields fieldId, String value) {
        if(fieldId != null) {
            switch (fieldId) {
                case STATUS:
                    try {
                        this.setState(GWProDiagnosticsCategories.CategoryState.valueOf(value));
                        return true;
                    }
                    catch(Exception e) {
                        return false;
                    }
                case COMMENT:
                    this.setComment(value);
                    return true;
            }
        }
        return false;
    }

    public void updateSignalsFromObu(GWProSignals signals) {
        if(signals != null && signals.getDataFailure() == Boolean.FALSE && state == GWProDiagnosticsCategories.CategoryState.TODO) {
            setSignalTimestamp(signals.getTimestamp());
            // create a filtered sublist with defined diag signals
            setCategorySignals(GWProDiagnosticsCategories.buidlCategorySignalsList(signalNames, signals));

            OBUSignal sig = null;
            String vin_hex = null;
            // check which signal shall be used
            int datastart = -1;
            // Prefers arr_TcanEbsTrailerVin, read up to the end of its value. If that signal is
            // absent or not VALID, int_EbsTraMasDat1 is used instead, limited to 20 byte slots
            // through datastart.
            sig = signals.getSignal("arr_TcanEbsTrailerVin", null);
            if(sig == null || sig.getState() != OBUSignal.signalState.VALID) {
                sig = signals.getSignal("int_EbsTraMasDat1", null);
                datastart = 20;
            }
            if(sig != null && sig.getValue() != null && sig.getState() == OBUSignal.signalState.VALID) {
                vin_hex = sig.getValue();
                try {
                    // Each byte takes three characters (two hex digits and a separator), so 20
                    // slots span 60 characters: substring(2, 62).
                    if(datastart != -1) {
                        // hex string of up to 20 chars VIN-Number
                        vin_hex = vin_hex.substring(2, datastart * 3 + 2); //e.g. 34 32 31 31 31 31 31 31 31 31 31
                    }
                    else {
                        // reaching the end of signal value string
                        vin_hex = vin_hex.substring(2, vin_hex.length() - 1);
                    }
                    StringBuilder stb_tmp = new StringBuilder();
                    // Reads two hex digits every three characters and turns each into one
                    // character; a 00 byte ends the VIN early. Example: slots 34 32 31 give "421".
                    for(int i=0;i<vin_hex.length();i+=3) {
                        // convert hex to 8 bit Integer
                        String str_char_hex = vin_hex.substring(i, i+2);
                        if(Integer.parseInt(str_char_hex,16) == 0)
                            break;
                        stb_tmp.append((char)Integer.parseInt(str_char_hex,16));
                    }
                    setVin(stb_tmp.toString());
                } catch(Exception e) {
                    // A short string or bad hex digits throw, and the VIN is cleared rather than
                    // left partly built.
                    setVin(null);
                }
            }
            else {
                setVin(null); // reset
            }

            // get the type configured, if it is set to auto detection, use the detected type
            EBSConfig.ebsType typeConfigured;
            // Both auto detection modes use the detected type; any explicit type is used as
            // configured.
            if(getTypeConfigured() == EBSConfig.ebsType.AUTO_ONCE || getTypeConfigured() == EBSConfig.ebsType.AUTO_ALWAYS) {
                typeConfigured = getTypeDetected();
            }
            else {
                typeConfigured = getTypeConfigured();
            }
            // now set the signal to use
            OBUSignal signalKmToService = null;
            String signalName = null;
            boolean kmToServiceLittleEndian = true;
            // The defaults apply to WABCO_TEBS_E and KNORR_TEBS_G2: the value is little-endian and
            // multiplied by 5. BPW_HALDEX_EBP switches to big-endian and multiplies by 10.
            int total_vehicle_distance_unit_mult = 5;
            switch (typeConfigured) {
                case BPW_HALDEX_EBP:
                    signalName = "grp_EbsBpwHaldex_minimal";
                    total_vehicle_distance_unit_mult = 10;
                    kmToServiceLittleEndian = false;
                    break;
                case WABCO_TEBS_E:
                    signalName = "grp_EbsWabco_minimal";
                    break;
                case KNORR_TEBS_G2:
                    signalName = "grp_EbsKnorr_minimal";
                    break;
            }
            signalKmToService = signals.getSignal(signalName, null);
            boolean showHaldex = false;
            if(signalKmToService != null && signalKmToService.getValue() != null && signalKmToService.getState() == OBUSignal.signalState.VALID) {
                // showHaldex becomes true only when the type is BPW_HALDEX_EBP and its group
                // signal is VALID.
                showHaldex = typeConfigured == ebsType.BPW_HALDEX_EBP;
                try {
                    String strTotalKm = signalKmToService.getValue();
                    // Characters 20 to 31 hold four byte slots; removing the blanks leaves eight
                    // hex digits.
                    String kmTmp = strTotalKm.substring(20, 32).replace(" ", ""); //e.g E7 18 53 09 00 00
                    long kmToService = 0;
                    // Little-endian example: E8 03 00 00 reverses to 0x000003E8 = 1000, stored as
                    // 5000. For BPW the same digits are read as 0xE8030000 and multiplied by 10.
                    if (kmToServiceLittleEndian)
                        kmToService = Long.parseLong(kmTmp.substring(6, 8) + kmTmp.substring(4, 6) + kmTmp.substring(2, 4) + kmTmp.substring(0, 2), 16);
                    else
                        kmToService = Long.parseLong(kmTmp, 16);
                    // The byte slot right after the value (characters 32-33) must be 00; any other
                    // value leaves the distance null.
                    if ("00".equals(strTotalKm.substring(32, 34)))
                        setTotalVehicleDistance(kmToService * total_vehicle_distance_unit_mult);
                    else
                        setTotalVehicleDistance(null);
                } catch (Exception x) {
                    setTotalVehicleDistance(null);
                }
            }
            else {
                setTotalVehicleDistance(null); // reset
            }

            // The variable is reused for grp_Ebs11992-2, which carries the axle load and the brake
            // lining byte.
            signalKmToService = signals.getSignal("grp_Ebs11992-2", null);
            // Stays true only when grp_Ebs11992-2 is missing or not VALID; showHaldexHint uses it.
            boolean signalNotAvail = true;
            if(signalKmToService != null && signalKmToService.getValue() != null && signalKmToService.getState() == OBUSignal.signalState.VALID) {
                String strTotalLoad = signalKmToService.getValue();
                signalNotAvail = false;
                try {
                    String loadTmp = strTotalLoad.substring(11, 17).replace(" ", ""); //e.g E0 03 00
                    // The two byte slots are read low byte first: E0 03 becomes 0x03E0 = 992.
                    int a_vehicle_load = Integer.parseInt(loadTmp.substring(2, 4) + loadTmp.substring(0, 2), 16);
                    // Accepted only when the next slot is 00 and the value is at most 0xFAFF, so
                    // 992 is stored as 1984.
                    if ( "00".equals(strTotalLoad.substring(17, 19)) && a_vehicle_load <= 0xFAFF)
                        setAxleLoadSum(a_vehicle_load * 2);
                    else
                      setAxleLoadSum(null);
                } catch (Exception x) {
                    setAxleLoadSum(null);
                }

                // Brake lining is decoded only for GW_BASIC OBUs; other OBU types keep it null.
                if (getObuType() == OBU.OBUType.GW_BASIC) {
                    try {
                        String brake_byte = strTotalLoad.substring(26, 28).replace(" ", ""); //e.g 13
                        int brake_sigs = Integer.parseInt(brake_byte.substring(0, 2), 16);
                        // The status slot at characters 29-30 must be 00. Example byte 13: 0x13 =
                        // 0b00010011, and (0x13 >> 2) & 3 = 0, giving BRAKE_LINING_NOT_SUFFICIENT.
                        if ("00".equals(strTotalLoad.substring(29, 31))) {
                            /*Status_Brake_Lining: bits 2-3*/
                            switch ((brake_sigs >> 2) & 0x03) {
                                case 0:
                                    sw_sensor_state = EBSDiagnostics.sw_sensor_states.BRAKE_LINING_NOT_SUFFICIENT;
                                    break;
                                case 1:
                                    sw_sensor_state = EBSDiagnostics.sw_sensor_states.BRAKE_LINING_SUFFICIENT;
                                    break;
                                case 2:
                                    sw_sensor_state = EBSDiagnostics.sw_sensor_states.BRAKE_LINING_ERROR;
                                    break;
                                default:
                                    sw_sensor_state = EBSDiagnostics.sw_sensor_states.BRAKE_LINING_NA;
                                    break;
                            }
                        } else
                            sw_sensor_state = null;
                    } catch (Exception x) {
                        sw_sensor_state = null;
                    }
                } else
                    sw_sensor_state = null;
            }
            else {
                setAxleLoadSum(null); // reset
                sw_sensor_state = null ;
            }

            // True when the type is BPW_HALDEX_EBP and its group signal is VALID while
            // grp_Ebs11992-2 is not.
            mIsHaldexErrorDetected = showHaldexHint(signalNotAvail, showHaldex, typeConfigured);

            // evaluation of a_VehLoad for gw 'basic' only!
            if(getObuType() == OBU.OBUType.GW_BASIC) {
                sig = signals.getSignal("a_VehLoad", null);
                if(sig != null && sig.getValue() != null && sig.getState() == OBUSignal.signalState.VALID) {
                    String strVehLoad = sig.getValue();
                    try {
                        // Characters 41-42 hold one byte: bits 0-1 for lift axle 0 and bits 2-3
                        // for axle 1. Example 0x06 gives ERROR for axle 0 and RAISED for axle 1.
                        // Only the first two entries are filled; any further entries stay null.
                        String sSignals = strVehLoad.substring(41, 43).replace(" ", "");
                        int liftSignals = Integer.parseInt(sSignals.substring(0, 2), 16);
                        m_lift_axle_states = new lift_axle_states[MAX_LIFT_AXLES];
                        m_lift_axle_states[0] = parseLiftAxleState(liftSignals, 0);
                        m_lift_axle_states[1] = parseLiftAxleState(liftSignals, 1);
                    } catch (Exception x) {
                        m_lift_axle_states = null;
                    }
                } else
                    m_lift_axle_states = null;


                // evaluation of a_EbpRes for gw 'basic' only!
                sig = signals.getSignal("a_EbpRes", null);
                if(sig != null && sig.getValue() != null && sig.getState() == OBUSignal.signalState.VALID) {
                    String strEbpRes = sig.getValue();
                    // A malformed a_EbpRes value still yields an object, with all its fields null,
                    // rather than a null status.
                    this.ebpmsLightStatus = new EbpmsLightStatus(strEbpRes);
                } else
                    this.ebpmsLightStatus = null;
            } else {
                // OBU types other than GW_BASIC never get lift axle or EBPMS data.
                m_lift_axle_states = null;
                this.ebpmsLightStatus = null;
            }
        }
    }

    // Check if haldex plausibility error hint must be shown
    private boolean showHaldexHint(boolean signalNotAvail, boolean showHaldex, EBSConfig.ebsType ebsType) {
        // Repeats the type check that showHaldex already contains, so the result is true only if
        // the Haldex group decoded and grp_Ebs11992-2 did not.
        if(EBSConfig.ebsType.BPW_HALDEX_EBP == ebsType && signalNotAvail && showHaldex)
            return true;
        return false;
    }

    private lift_axle_states parseLiftAxleState(int signal, int iAxComp)
    { /*00=down 01=up 10=error 11=n.a.*/
        // Shifts two bits per axle index and masks two bits. Example: signal 0x06 with iAxComp 1
        // gives (6 >> 2) & 3 = 1, which is LIFT_AXLE_RAISED.
        switch( (signal >> iAxComp*2) & 0x03)
        { /* 00=down  01=up  10=error  11= N/A */
            case 0: return lift_axle_states.LIFT_AXLE_LOWERED;
            case 1: return lift_axle_states.LIFT_AXLE_RAISED;
            case 2: return lift_axle_states.LIFT_AXLE_ERROR;
            default: return lift_axle_states.LIFT_AXLE_NA;
        }
    }

    /**
     * True only when both axle counts are set and the lift axle count is at least the total, e.g.
     * 3 lift axles of 3; any missing value gives false.
     */
    public boolean hasEbpmsNumAxlesProblem() {
        return (
                this.getNumLiftAxlesEbpms() != null &&
                        this.getNumLiftAxlesEbpms().getValue() != null &&
                        this.getNumAxlesEbpms() != null &&
                        this.getNumAxlesEbpms().getValue() != null &&
                        (this.getNumLiftAxlesEbpms().getValue() >= this.getNumAxlesEbpms().getValue() )
        );
    }

    /**
     * True only when both weight limits are set and the minimum is not below the maximum, e.g. 20
     * and 20; any missing value gives false.
     */
    public boolean hasEbpmsWeightProblem() {
        return (
                this.getMinWeightEbpms() != null &&
                        this.getMinWeightEbpms().getValue() != null &&
                        this.getMaxWeightEbpms() != null &&
                        this.getMaxWeightEbpms().getValue() != null &&
                        (this.getMinWeightEbpms().getValue() >= this.getMaxWeightEbpms().getValue() )
        );
    }
}
