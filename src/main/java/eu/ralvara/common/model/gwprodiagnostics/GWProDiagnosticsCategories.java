/*
 * Holds the diagnostics state of one OBU as one helper object per category, and forwards each
 * category-based request to the matching helper through a switch. The constructor runs init, which
 * creates only the helpers whose diagnostics the capabilities for the OBU's type support, plus the
 * report-data helper, which is always created. Helpers that are not created stay null, and every
 * dispatcher turns a null helper into false, null or no action instead of failing. Live signals
 * enter through updateSignalsFromObu, OBU parameters through updateConfigFromObu, configuration
 * categories through setConfigFromObuConfig and UI edits through applyDiagnosticsUiChange; that
 * last method also flags the report helper as changed. The static helpers build the signal and
 * image lists that the category helpers hold.
 */
package eu.ralvara.common.model.gwprodiagnostics;

import eu.ralvara.common.helper.IOBUCapabilities;
import eu.ralvara.common.helper.OBUHelper;
import eu.ralvara.common.model.GWProParams;
import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.gwproconfig.GWProConfigCategories;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Helper class for almost every step in the diagnostics process: select category, enter values, save values,...
 * The instance of this class holds all values for one OBU and for all possible categories
 *
 */
public class GWProDiagnosticsCategories implements Serializable {
    /**
     * The category helper fields are public and may be null: init leaves a field null when the
     * capabilities do not support that category, or when no capabilities are found for the OBU
     * type. Callers reading these fields directly must check for null, as the dispatch methods
     * below do.
     */
    public InOutDiagnostics inOutDiagnostics;
    public TempRecorderDiagnostics tempRecorderDiagnostics;
    public CAN2Diagnostics can2Diagnostics;
    public RS232Diagnostics rs232_1Diagnostics;
    public RS232Diagnostics rs232_2Diagnostics;
    public TPMSDiagnostics tpmsDiagnostics;
    public EBSDiagnostics ebsDiagnostics;
    public VehicleObuDataDiagnostics vehicleObuDataDiagnostics;
    public TruckIdDiagnostics truckIdDiagnostics;
    public ReportDataDiagnostics reportDataDiagnostics;
    /**
     * Container-level timestamp of the last accepted signal set. getSignalTimestamp returns it for
     * GROUP_ALL; the other categories return the timestamp kept by their own helper.
     */
    private Date signalTimestamp = null;
    /**
     * Both init and setConfigFromObuConfig use the type of this OBU to look up capabilities, and
     * each helper receives it in its init or config call. A null OBU makes the capability lookup
     * run with a null type.
     */
    private OBU mObu = null;


    /*
    Begin state statics
     */
    public enum CategoryState {NONE, TODO, OK, NOK, NICHT_VERBAUT}


    /*
    Beginn dignostics categories
     */
    public enum DiagnosticsCategories {GROUP_ALL, GROUP_VEHICLE_OBU, GROUP_EBS, GROUP_TPMS, GROUP_RS232, GROUP_RS232_1, GROUP_RS232_2, GROUP_CAN2, GROUP_TEMP_REC, GROUP_INOUT, GROUP_TRUCKID, GROUP_COMPLETE_DIAGNOSTICS }

    /**
     * The OBU is stored before init runs, because init reads getObu() to choose which helpers to
     * create.
     */
    public GWProDiagnosticsCategories(OBU obu) {
        this.mObu = obu;
        this.init();
    }

    public OBU getObu() {
        return this.mObu;
    }

    /**
     * Helper method to check whether this category is aktive (depends on OBU capabilities)
     * @param category the category
     * @return true if active and initialized
     */
	public boolean isCategoryActive(DiagnosticsCategories category) {
        // GROUP_ALL, GROUP_VEHICLE_OBU and GROUP_COMPLETE_DIAGNOSTICS are active whether or not
        // their helper exists. The hardware categories are active only when their helper exists
        // and its isActivated is true. GROUP_RS232 has no case, so it reaches default and counts
        // as inactive.
        boolean ret = true;

        switch (category) {
            case GROUP_ALL:
                return true;
            case GROUP_VEHICLE_OBU:

                ret = true;
                break;
            case GROUP_EBS:

                // A null isActivated counts as inactive, just like a missing helper. Any Boolean
                // holding true passes this comparison.
                ret = (ebsDiagnostics != null
                        && Boolean.TRUE.equals(ebsDiagnostics.isActivated));
                break;
            case GROUP_TPMS:

                ret = (tpmsDiagnostics != null
                        && Boolean.TRUE.equals(tpmsDiagnostics.isActivated));
                break;
            case GROUP_RS232_1:
                ret = (rs232_1Diagnostics != null
                        && Boolean.TRUE.equals(rs232_1Diagnostics.isActivated));
                break;
            case GROUP_RS232_2:
                ret = (rs232_2Diagnostics != null
                        && Boolean.TRUE.equals(rs232_2Diagnostics.isActivated));
                break;
            case GROUP_CAN2:
                ret = (can2Diagnostics != null
                        && Boolean.TRUE.equals(can2Diagnostics.isActivated));
                break;
            case GROUP_TEMP_REC:
                ret = (tempRecorderDiagnostics != null
                        && Boolean.TRUE.equals(tempRecorderDiagnostics.isActivated));
                break;
            case GROUP_INOUT:
                ret = (inOutDiagnostics != null
                        && Boolean.TRUE.equals(inOutDiagnostics.isActivated));
                break;
            case GROUP_TRUCKID:
                ret = (truckIdDiagnostics != null
                        && Boolean.TRUE.equals(truckIdDiagnostics.isActivated));
                break;
            case GROUP_COMPLETE_DIAGNOSTICS:
                ret = true;
                break;
            default:
                ret = false;
                break;
        }

        return ret;
    }

    /**
     * state of a category --> OK | NOK | TODO (to do)
     * @param category the category
     * @return the state
     */
    public CategoryState getCategoryState(DiagnosticsCategories category) {
        // Returns null when the helper is absent and for categories without a case, which are
        // GROUP_ALL and GROUP_RS232. Callers must therefore handle a null state as well as the
        // enum values. GROUP_COMPLETE_DIAGNOSTICS reads its state from the report-data helper.
        CategoryState ret = null;

        switch (category) {
            case GROUP_VEHICLE_OBU:
                ret = (vehicleObuDataDiagnostics != null)? vehicleObuDataDiagnostics.getState() : null;
                break;
            case GROUP_EBS:
                ret = (ebsDiagnostics != null)? ebsDiagnostics.getState() : null ;
                break;
            case GROUP_TPMS:
                ret = (tpmsDiagnostics != null)? tpmsDiagnostics.getState() : null ;
                break;
            case GROUP_RS232_1:
                ret = (rs232_1Diagnostics != null)? rs232_1Diagnostics.getState() : null ;
                break;
            case GROUP_RS232_2:
                ret = (rs232_2Diagnostics != null)? rs232_2Diagnostics.getState() : null ;
                break;
            case GROUP_CAN2:
                ret = (can2Diagnostics != null)? can2Diagnostics.getState() : null ;
                break;
            case GROUP_TEMP_REC:
                ret = (tempRecorderDiagnostics != null)? tempRecorderDiagnostics.getState() : null;
                break;
            case GROUP_INOUT:
                ret = (inOutDiagnostics != null)? inOutDiagnostics.getState() : null ;
                break;
            case GROUP_TRUCKID:
                ret = (truckIdDiagnostics != null)? truckIdDiagnostics.getState() : null ;
                break;
            case GROUP_COMPLETE_DIAGNOSTICS:
                ret = (reportDataDiagnostics != null)? reportDataDiagnostics.getState() : null ;
                break;
            default:
                ret = null;
                break;
        }

        return ret;
    }

    /**
     * comment to category
     * @param category the category
     * @return the comment
     */
    public String getCategoryComment(DiagnosticsCategories category) {
        // Uses the same category-to-helper mapping as getCategoryState. The result is null for an
        // absent helper, for GROUP_ALL and for GROUP_RS232.
        String ret = null;

        switch (category) {
            case GROUP_VEHICLE_OBU:
                ret = (vehicleObuDataDiagnostics != null)? vehicleObuDataDiagnostics.getComment() : null;
                break;
            case GROUP_EBS:
                ret = (ebsDiagnostics != null)? ebsDiagnostics.getComment() : null ;
                break;
            case GROUP_TPMS:
                ret = (tpmsDiagnostics != null)? tpmsDiagnostics.getComment() : null ;
                break;
            case GROUP_RS232_1:
                ret = (rs232_1Diagnostics != null)? rs232_1Diagnostics.getComment() : null ;
                break;
            case GROUP_RS232_2:
                ret = (rs232_2Diagnostics != null)? rs232_2Diagnostics.getComment() : null ;
                break;
            case GROUP_CAN2:
                ret = (can2Diagnostics != null)? can2Diagnostics.getComment() : null ;
                break;
            case GROUP_TEMP_REC:
                ret = (tempRecorderDiagnostics != null)? tempRecorderDiagnostics.getComment() : null;
                break;
            case GROUP_INOUT:
                ret = (inOutDiagnostics != null)? inOutDiagnostics.getComment() : null ;
                break;
            case GROUP_TRUCKID:
                ret = (truckIdDiagnostics != null)? truckIdDiagnostics.getComment() : null ;
                break;
            case GROUP_COMPLETE_DIAGNOSTICS:
                ret = (reportDataDiagnostics != null)? reportDataDiagnostics.getComment() : null ;
                break;
            default:
                ret = null;
                break;
        }

        return ret;
    }

    /**
     * method to be called if one field of a category has changed in the UI (like status or comment)
     * @param category the category
     * @param mode the input field
     * @param newValue the new value
     * @return true if values have been changed
     */
    public boolean applyDiagnosticsUiChange(DiagnosticsCategories category, UserInputFields mode, String  newValue) {
        // The change is passed to the helper for the category, and the helper decides whether
        // anything changed. For a hardware or vehicle category that reports a change, the report
        // helper is then flagged as changed, so the summary knows that category data moved.
        boolean ret = false;
        switch (category) {
            case GROUP_VEHICLE_OBU:
                ret = (vehicleObuDataDiagnostics != null)? vehicleObuDataDiagnostics.applyDiagnosticsUiChange( mode, newValue)
                        : false;
                break;
            case GROUP_EBS:
                ret = (ebsDiagnostics != null)? ebsDiagnostics.applyDiagnosticsUiChange( mode, newValue)
                        : false;
                break;
            case GROUP_TPMS:
                ret = (tpmsDiagnostics != null)? tpmsDiagnostics.applyDiagnosticsUiChange( mode, newValue)
                        : false;
                break;
            case GROUP_RS232_1:
                ret = (rs232_1Diagnostics != null)? rs232_1Diagnostics.applyDiagnosticsUiChange( mode, newValue)
                        : false;
                break;
            case GROUP_RS232_2:
                ret = (rs232_2Diagnostics != null)? rs232_2Diagnostics.applyDiagnosticsUiChange( mode, newValue)
                        : false;
                break;
            case GROUP_CAN2:
                ret = (can2Diagnostics != null)? can2Diagnostics.applyDiagnosticsUiChange( mode, newValue)
                        : false;
                break;
            case GROUP_TEMP_REC:
                ret = (tempRecorderDiagnostics != null)? tempRecorderDiagnostics.applyDiagnosticsUiChange( mode, newValue)
                        : false;
                break;
            case GROUP_INOUT:
                ret = (inOutDiagnostics != null)? inOutDiagnostics.applyDiagnosticsUiChange( mode, newValue)
                        : false;
                break;
            case GROUP_TRUCKID:
                ret = (truckIdDiagnostics != null)? truckIdDiagnostics.applyDiagnosticsUiChange( mode, newValue)
                        : false;
                break;
            case GROUP_COMPLETE_DIAGNOSTICS:
                // Returns at once instead of breaking out of the switch, so an edit to the report
                // data does not set the report's own values-changed flag.
                ret = (reportDataDiagnostics != null)? reportDataDiagnostics.applyDiagnosticsUiChange( mode, newValue)
                        : false;
                return ret;
            default:
                // GROUP_ALL and GROUP_RS232 cannot be edited, so they return false without
                // touching any helper.
                return false;
        }

        // Reached only from the cases that break out of the switch. For example, a STATUS edit on
        // GROUP_EBS that the EBS helper accepts returns true and sets setValuesChanged(true) on
        // the report helper.
        if (ret) {
            if (reportDataDiagnostics != null) {
                reportDataDiagnostics.setValuesChanged(true);
            }
        }

        return ret;
    }


    /**
     * Initializes all category helper classes to default values
     */
	public void init() {
        // A null OBU passes a null type to the capability lookup. If that lookup returns null,
        // none of the hardware helpers are created and only the report helper exists.
        IOBUCapabilities capabilities = OBUHelper.getCapabilities(getObu() != null ? getObu().getType() : null);

        if (capabilities != null) {
            // Each helper is created only while its field is still null. Calling init again
            // therefore keeps existing helpers and their entered values, and only adds helpers
            // that are missing.
            if (vehicleObuDataDiagnostics == null && capabilities.supportsObuDiag()) {
                vehicleObuDataDiagnostics = new VehicleObuDataDiagnostics();
                vehicleObuDataDiagnostics.init(null, this.mObu);
            }

            if (ebsDiagnostics == null && capabilities.supportsEbsDiag()) {
                ebsDiagnostics = new EBSDiagnostics();
                ebsDiagnostics.init(null, this.mObu);
            }

            if (tpmsDiagnostics == null && capabilities.supportsTpmsDiag()) {
                tpmsDiagnostics = new TPMSDiagnostics();
                tpmsDiagnostics.init(null, this.mObu);
            }

            if (rs232_1Diagnostics == null && capabilities.supportsRs232_1Diag()) {
                // The two serial-port helpers share one class and differ only by the port number
                // given to the constructor, 1 or 2.
                rs232_1Diagnostics = new RS232Diagnostics(1);
                rs232_1Diagnostics.init(null, this.mObu);
            }

            if (rs232_2Diagnostics == null && capabilities.supportsRs232_2Diag()) {
                rs232_2Diagnostics = new RS232Diagnostics(2);
                rs232_2Diagnostics.init(null, this.mObu);
            }

            if (can2Diagnostics == null && capabilities.supportsCan2Diag()) {
                can2Diagnostics = new CAN2Diagnostics();
                can2Diagnostics.init(null, this.mObu);
            }

            if (tempRecorderDiagnostics == null && capabilities.supportsTempRecDiag()) {
                tempRecorderDiagnostics = new TempRecorderDiagnostics();
                tempRecorderDiagnostics.init(null, this.mObu);
            }

            if (inOutDiagnostics == null && capabilities.supportsInOutDiag()) {
                inOutDiagnostics = new InOutDiagnostics();
                inOutDiagnostics.init(null, this.mObu);
            }

            if (truckIdDiagnostics == null && capabilities.supportsTruckIdDiag()) {
                truckIdDiagnostics = new TruckIdDiagnostics();
                truckIdDiagnostics.init(null, this.mObu);
            }
        }

        // Sits outside the capabilities check, so the report-data helper exists after every init,
        // even when no capabilities are found.
        if (reportDataDiagnostics == null) {
            reportDataDiagnostics = new ReportDataDiagnostics();
            reportDataDiagnostics.init(null, this.mObu);
        }

    }

    /**
     * Sets all category helper classes to default values
     */
    public void clearValues(String comment) {
        // Resets each hardware and vehicle helper that exists, passing null to each. The
        // report-data helper is not reset here.
        if (vehicleObuDataDiagnostics != null) {
            vehicleObuDataDiagnostics.clearValues(null);
        }

        if (ebsDiagnostics != null) {
            ebsDiagnostics.clearValues(null);
        }

        if (tpmsDiagnostics != null) {
            tpmsDiagnostics.clearValues(null);
        }

        if (rs232_1Diagnostics != null) {
            rs232_1Diagnostics.clearValues(null);
        }

        if (rs232_2Diagnostics != null) {
            rs232_2Diagnostics.clearValues(null);
        }

        if (can2Diagnostics != null) {
            can2Diagnostics.clearValues(null);
        }
        if (tempRecorderDiagnostics != null) {
            tempRecorderDiagnostics.clearValues(null);
        }

        if (inOutDiagnostics != null) {
            inOutDiagnostics.clearValues(null);
        }

        if (truckIdDiagnostics != null) {
            truckIdDiagnostics.clearValues(null);
        }
    }

    public GWProDiagnosticsCategories getCopy() {

        // The copy gets a new OBU that carries only the source's type. Its constructor runs init
        // and creates fresh helpers for that type; the assignments below then replace those
        // helpers with copies of this instance's helpers.
        GWProDiagnosticsCategories ret = new GWProDiagnosticsCategories(new OBU(getObu()!= null ? getObu().getType() : null));

        // A category that is null here is also set to null in the copy, even when init created a
        // helper for it in the copy.
        ret.vehicleObuDataDiagnostics = (vehicleObuDataDiagnostics != null) ? vehicleObuDataDiagnostics.getCopy() : null;
        ret.ebsDiagnostics = (ebsDiagnostics != null) ? ebsDiagnostics.getCopy() : null;
        ret.tpmsDiagnostics = (tpmsDiagnostics != null) ? tpmsDiagnostics.getCopy() : null;
        ret.rs232_1Diagnostics = (rs232_1Diagnostics != null) ? rs232_1Diagnostics.getCopy() : null;
        ret.rs232_2Diagnostics = (rs232_2Diagnostics != null) ? rs232_2Diagnostics.getCopy() : null;
        ret.can2Diagnostics = (can2Diagnostics != null) ? can2Diagnostics.getCopy() : null;
        ret.tempRecorderDiagnostics = (tempRecorderDiagnostics != null) ? tempRecorderDiagnostics.getCopy() : null;
        ret.inOutDiagnostics = (inOutDiagnostics != null) ? inOutDiagnostics.getCopy() : null;
        ret.truckIdDiagnostics = (truckIdDiagnostics != null) ? truckIdDiagnostics.getCopy() : null;
        ret.reportDataDiagnostics = (reportDataDiagnostics != null) ? reportDataDiagnostics.getCopy() : null;
        // The container timestamp is copied as well, so getSignalTimestamp(GROUP_ALL) gives the
        // same result on the copy.
        ret.setSignalTimestamp(this.signalTimestamp);

        return ret;

    }

    /**
     * Adapts the diagnostics categories according to the set install config of a obu configuration
     * @param configCategories categories from configuration
     */
    public void setConfigFromObuConfig(GWProConfigCategories configCategories) {
        // For each category the capabilities support, the helper takes the matching section of
        // configCategories when both exist. Otherwise the helper is initialised again with a null
        // argument.
        IOBUCapabilities capabilities = OBUHelper.getCapabilities(getObu() != null ? getObu().getType() : null);

        if (capabilities != null) {
            if (capabilities.supportsObuDiag()) {
                // The vehicle/OBU helper and the report helper (further down) both read
                // installConfig; every other category reads its own section of the config.
                if (vehicleObuDataDiagnostics != null && configCategories != null && configCategories.installConfig != null) vehicleObuDataDiagnostics.setConfigFromObuConfig(configCategories.installConfig, this.mObu);
                else vehicleObuDataDiagnostics.init(null, this.mObu);
            }

            if (capabilities.supportsEbsDiag()) {
                if (ebsDiagnostics != null && configCategories != null && configCategories.ebsConfig != null) ebsDiagnostics.setConfigFromObuConfig(configCategories.ebsConfig, this.mObu);
                else ebsDiagnostics.init(null, this.mObu);
            }

            if (capabilities.supportsTpmsDiag()) {
                if (tpmsDiagnostics != null && configCategories != null && configCategories.tpmsConfig != null) tpmsDiagnostics.setConfigFromObuConfig(configCategories.tpmsConfig, this.mObu);
                else tpmsDiagnostics.init(null, this.mObu);
            }

            if (capabilities.supportsRs232_1Diag()) {
                if (rs232_1Diagnostics != null && configCategories != null && configCategories.rs232_1Config != null) rs232_1Diagnostics.setConfigFromObuConfig(configCategories.rs232_1Config, this.mObu);
                else rs232_1Diagnostics.init(null, this.mObu);
            }

            if (capabilities.supportsRs232_2Diag()) {
                if (rs232_2Diagnostics != null && configCategories != null && configCategories.rs232_2Config != null) rs232_2Diagnostics.setConfigFromObuConfig(configCategories.rs232_2Config, this.mObu);
                else rs232_2Diagnostics.init(null, this.mObu);
            }

            if (capabilities.supportsCan2Diag()) {
                if (can2Diagnostics != null && configCategories != null && configCategories.can2Config != null) can2Diagnostics.setConfigFromObuConfig(configCategories.can2Config, this.mObu);
                else can2Diagnostics.init(null, this.mObu);
            }

            if (capabilities.supportsTempRecDiag()) {
                if (tempRecorderDiagnostics != null && configCategories != null && configCategories.tempRecorderConfig != null) tempRecorderDiagnostics.setConfigFromObuConfig(configCategories.tempRecorderConfig, this.mObu);
                else tempRecorderDiagnostics.init(null, this.mObu);
            }

            if (capabilities.supportsInOutDiag()) {
                if (inOutDiagnostics != null && configCategories != null && configCategories.inOutConfig != null) inOutDiagnostics.setConfigFromObuConfig(configCategories.inOutConfig, this.mObu);
                else inOutDiagnostics.init(null, this.mObu);
            }

            if (capabilities.supportsTruckIdDiag()) {
                if (truckIdDiagnostics != null && configCategories != null && configCategories.truckIdConfig != null) truckIdDiagnostics.setConfigFromObuConfig(configCategories.truckIdConfig, this.mObu);
                else truckIdDiagnostics.init(null, this.mObu);
            }
        }

        // The report-data helper is handled outside the capabilities check, so it is updated or
        // initialised again even when no capabilities are found.
        if (reportDataDiagnostics != null && configCategories != null && configCategories.installConfig != null) reportDataDiagnostics.setConfigFromObuConfig(configCategories.installConfig, this.mObu);
        else reportDataDiagnostics.init(null, this.mObu);
    }

    /**
     * Compose entries into the inOutDiagnostics which have reference to the current OBU config
     * @param params
     */
    public void updateConfigFromObu(GWProParams params) {
        // Only the in/out helper takes the OBU parameters. The update runs only when params are
        // present, getDataFailure returns Boolean.FALSE and the in/out helper exists; otherwise
        // nothing happens.
        if (params != null && params.getDataFailure() == Boolean.FALSE && inOutDiagnostics != null) inOutDiagnostics.setConfigFromOBU(params, null, false, false);
    }


    /**
     * Usually set by updateSignalsFromObu. getCopy also calls it to carry the timestamp over to
     * the copy.
     */
    public void setSignalTimestamp(Date signalTimeStamp) {
        this.signalTimestamp = signalTimeStamp;
    }

    public Date getSignalTimestamp(DiagnosticsCategories categories) {
        // GROUP_ALL returns the container timestamp; the other categories return their helper's
        // own timestamp. The result is null for an absent helper and for GROUP_RS232.
        Date ret = null;

        switch (categories) {
            case GROUP_ALL:
                return signalTimestamp;
            case GROUP_VEHICLE_OBU:
                ret = (vehicleObuDataDiagnostics != null)? vehicleObuDataDiagnostics.getSignalTimestamp() : null;
                break;
            case GROUP_EBS:
                ret = (ebsDiagnostics != null)? ebsDiagnostics.getSignalTimestamp() : null ;
                break;
            case GROUP_TPMS:
                ret = (tpmsDiagnostics != null)? tpmsDiagnostics.getSignalTimestamp() : null ;
                break;
            case GROUP_RS232_1:
                ret = (rs232_1Diagnostics != null)? rs232_1Diagnostics.getSignalTimestamp() : null ;
                break;
            case GROUP_RS232_2:
                ret = (rs232_2Diagnostics != null)? rs232_2Diagnostics.getSignalTimestamp() : null ;
                break;
            case GROUP_CAN2:
                ret = (can2Diagnostics != null)? can2Diagnostics.getSignalTimestamp() : null ;
                break;
            case GROUP_TEMP_REC:
                ret = (tempRecorderDiagnostics != null)? tempRecorderDiagnostics.getSignalTimestamp() : null;
                break;
            case GROUP_INOUT:
                ret = (inOutDiagnostics != null)? inOutDiagnostics.getSignalTimestamp() : null ;
                break;
            case GROUP_TRUCKID:
                ret = (truckIdDiagnostics != null)? truckIdDiagnostics.getSignalTimestamp() : null ;
                break;
            case GROUP_COMPLETE_DIAGNOSTICS:
                ret = (reportDataDiagnostics != null)? reportDataDiagnostics.getSignalTimestamp() : null ;
                break;
            default:
                ret = null;
                break;
        }

        return ret;
    }

    public void updateSignalsFromObu(GWProSignals signals) {
        // A signal set that is null, or whose getDataFailure is not Boolean.FALSE, is ignored
        // entirely, so neither the container timestamp nor any helper changes.
        if (signals != null && signals.getDataFailure() == Boolean.FALSE) {
            // The container timestamp is stored before the same signals are passed on to each
            // existing helper, the report helper included.
            signalTimestamp = signals.getTimestamp();
            if (vehicleObuDataDiagnostics != null) {
                vehicleObuDataDiagnostics.updateSignalsFromObu(signals);
            }
            if (ebsDiagnostics != null) {
                ebsDiagnostics.updateSignalsFromObu(signals);
            }
            if (tpmsDiagnostics != null) {
                tpmsDiagnostics.updateSignalsFromObu(signals);
            }
            if (rs232_1Diagnostics != null) {
                rs232_1Diagnostics.updateSignalsFromObu(signals);
            }
            if (rs232_2Diagnostics != null) {
                rs232_2Diagnostics.updateSignalsFromObu(signals);
            }
            if (can2Diagnostics != null) {
                can2Diagnostics.updateSignalsFromObu(signals);
            }
            if (tempRecorderDiagnostics != null) {
                tempRecorderDiagnostics.updateSignalsFromObu(signals);
            }
            if (inOutDiagnostics != null) {
                inOutDiagnostics.updateSignalsFromObu(signals);
            }
            if (truckIdDiagnostics != null) {
                truckIdDiagnostics.updateSignalsFromObu(signals);
            }

            if (reportDataDiagnostics != null) {
                reportDataDiagnostics.updateSignalsFromObu(signals);
            }
        }
    }

    /**
     * helper method to convert installed setting accordingly
     * @param state
     * @param installed
     * @return
     */
    public static CategoryState getInitState(CategoryState state, Boolean installed) {
        CategoryState ret = state;

        if (ret == null) {
            if (installed == Boolean.FALSE) {
                ret = CategoryState.NICHT_VERBAUT;
            } else {
                ret = CategoryState.TODO;
            }
        }

        return ret;
    }

    /**
     * Helper method to get a deep copy of a list
     * @param source the source list
     * @return a deep copy
     */
    public static ArrayList<OBUSignal> copySignalsList(ArrayList<OBUSignal> source) {
        // Null and empty sources both give a new empty list, so callers never receive null.
        // Otherwise each element is copied with getCopy, in the source order, into a list sized to
        // the source.
        if (source != null && source.size() > 0) {
            ArrayList<OBUSignal> ret = new ArrayList<OBUSignal>(source.size());

            for (OBUSignal signal : source) {
                ret.add(signal.getCopy());
            }

            return ret;
        }

        return new ArrayList<OBUSignal>();
    }

    /**
     * Copies the list but not the strings, which are immutable. A null or empty source gives a new
     * empty list.
     */
    public static ArrayList<String> copyImageList(ArrayList<String> source) {
        if (source != null && source.size() > 0) {
            ArrayList<String> ret = new ArrayList<String>(source.size());

            for (String image : source) {
                ret.add(image);
            }

            return ret;
        }

        return new ArrayList<String>();
    }

    /**
     * method to get signals related to a category
     * @param signalsToAdd the related signals
     * @param gwProSignals the signals container
     * @return an arraylist of these signals
     */
    public static ArrayList<OBUSignal> buidlCategorySignalsList(String[] signalsToAdd, GWProSignals gwProSignals) {
        // Names are looked up in the order given. A name the container cannot resolve is skipped,
        // and a name given twice is added twice. A null or empty name array, or a null container,
        // gives an empty list, never null.
        ArrayList<OBUSignal> arSignals = new ArrayList<OBUSignal>();

        if (gwProSignals != null && signalsToAdd != null && signalsToAdd.length > 0) {
            for (String signalName : signalsToAdd) {
                // The object returned by getSignal is added as it is, without a getCopy call.
                OBUSignal signal = gwProSignals.getSignal(signalName, null);
                if (signal != null) {
                    arSignals.add(signal);
                }
            }
        }

        return arSignals;
    }

     /*
    Begin dialogue statics
     */

    public enum UserInputFields {STATUS, COMMENT,
        USER, COMPANY, MANUFACTURER, FILENAME_SIGNATURE,
        PARAM_DIGOUT1, TOGGLE_COOLUNIT, EIPL_IMAGE, EIPL_ENABLED, RESET_EIPL_IMAGE,
        ADD_ADDITIONAL_EIPL_IMAGE, ADDITIONAL_POSITION_IMAGE,
        RESET_POSITION_IMAGE, EMAIL};

}
