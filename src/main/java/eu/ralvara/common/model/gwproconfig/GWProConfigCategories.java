/*
 * Holds one parameter handler per configuration category of an OBU and passes each operation on to
 * the handlers that exist. The constructor calls init, which creates only the handlers the OBU
 * type's capabilities allow. A null field means an unsupported category, and every method skips
 * it. Most methods take a template instance and hand the matching template handler to each
 * category to compare against or take defaults from. clearValues and applyParamChange also keep
 * the TPMS and InOut handlers consistent where both refer to the air-save setting.
 */
package eu.ralvara.common.model.gwproconfig;

import eu.ralvara.common.helper.IOBUCapabilities;
import eu.ralvara.common.helper.OBUHelper;
import eu.ralvara.common.model.GWProParams;
import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;

import java.io.Serializable;

/**
 * Object of this class groups all parameter handler objects for the different parameter categories together.
 */
public class GWProConfigCategories implements Serializable {

    /**
     * The OBU whose type selects which category handlers exist; getCopy carries only its type over
     * to the copy.
     */
    private OBU mObu;

    /**
     * Public handler fields stay null when the OBU type does not support the category. init fills
     * them in, and getCopy assigns them directly.
     */
    public InstallConfig installConfig;
    public EBSConfig ebsConfig;
    public CAN2Config can2Config;
    public TPMSConfig tpmsConfig;
    /**
     * The two RS232 handlers share one class and are told apart only by the port number given to
     * the constructor, 1 or 2.
     */
    public RS232Config rs232_1Config;
    public RS232Config rs232_2Config;
    public InOutConfig inOutConfig;
    public TempRecorderConfig tempRecorderConfig;
    public TruckIdConfig truckIdConfig;

    /**
     * The OBU must be stored before init runs, because init reads its type to look up
     * capabilities.
     */
    public GWProConfigCategories(OBU obu) {
        mObu = obu;

        init();
    }

    public OBU getObu() {
        return mObu;
    }

    /**
     * Creates a handler only where the field is still null and the capability allows it, so
     * calling init again adds missing handlers without replacing existing ones or their values.
     * Each new handler is initialised with a null first argument and this OBU. If getCapabilities
     * returns null, nothing is created and every field keeps its current value.
     */
    public void init() {
        // A null OBU sends a null type to getCapabilities.
        IOBUCapabilities capabilities = OBUHelper.getCapabilities(mObu != null ? mObu.getType() : null);
        // only categories supported by the OBU type and not yet created get a handler
        if (capabilities != null) {
            if (installConfig == null && capabilities.supportsInstallConfig()) {
                installConfig = new InstallConfig();
                installConfig.init(null, mObu);
            }

            if (can2Config == null && capabilities.supportsCan2Config()) {
                can2Config = new CAN2Config();
                can2Config.init(null, mObu);
            }

            if (ebsConfig == null && capabilities.supportsEbsConfig()) {
                ebsConfig = new EBSConfig();
                ebsConfig.init(null, mObu);
            }

            if (inOutConfig == null && capabilities.supportsInOutConfig()) {
                inOutConfig = new InOutConfig();
                inOutConfig.init(null, mObu);
            }

            if (tempRecorderConfig == null && capabilities.supportsTempRecConfig()) {
                tempRecorderConfig = new TempRecorderConfig();
                tempRecorderConfig.init(null, mObu);
            }

            if (rs232_1Config == null && capabilities.supportsRs232_1Config()) {
                rs232_1Config = new RS232Config(1);
                rs232_1Config.init(null, mObu);
            }

            if (rs232_2Config == null && capabilities.supportsRs232_2Config()) {
                rs232_2Config = new RS232Config(2);
                rs232_2Config.init(null, mObu);
            }

            if(tpmsConfig == null && capabilities.supportsTpmsConfig()) {
                tpmsConfig = new TPMSConfig();
                tpmsConfig.init(null, mObu);
            }

            if(truckIdConfig == null && capabilities.supportsTruckIdConfig()) {
                truckIdConfig = new TruckIdConfig();
                truckIdConfig.init(null, mObu);
            }
        }
    }

    /**
     * Passes the group qualifier to every existing handler, which lets each handler decide what of
     * its own to clear. TPMS additionally receives the template's TPMS handler, or null when no
     * template is given.
     */
    public void clearValues(String groupQualifier, GWProConfigCategories templateConfigCategories) {
        if (installConfig != null) { installConfig.clearValues(groupQualifier); }

        if (can2Config != null) { can2Config.clearValues(groupQualifier); }

        if (ebsConfig != null) { ebsConfig.clearValues(groupQualifier); }

        if (inOutConfig != null) {
            // Clearing the InOut group can remove the air-save input that TPMS is set to use. This
            // block therefore resets the TPMS transmission type before the InOut values are
            // cleared, while DIG_IN_1's function can still be read.
            if (UserInputFields.GROUP_INOUT.toString().equals(groupQualifier)) {
                boolean clearTpmsAirsave = false;

                // Both conditions must hold. If DIG_IN_1 is AIRSAVE but TPMS transmits NONE, or
                // TPMS transmits AIRSAVE but DIG_IN_1 has another function, TPMS is left
                // unchanged.
                if(inOutConfig.getInOutFunction(InOutConfig.InOutId.DIG_IN_1) == InOutConfig.InOutFunction.AIRSAVE && tpmsConfig != null) {
                    if(tpmsConfig.getEbsDataTransmissionType() == TPMSConfig.ebsDataTransType.AIRSAVE) {
                        clearTpmsAirsave = true;
                    }
                }
                if(clearTpmsAirsave) {
                    // The change is applied with a null template, so the TPMS handler gets no
                    // template to work against for this reset.
                    tpmsConfig.applyParamChange(UserInputFields.TPMS_EBSDATATRANS.toString(), TPMSConfig.ebsDataTransType.NONE.toString(), null);
                }
            }
            inOutConfig.clearValues(groupQualifier);
        }

        if (tempRecorderConfig != null) { tempRecorderConfig.clearValues(groupQualifier); }

        if (rs232_1Config != null) { rs232_1Config.clearValues(groupQualifier); }
        if (rs232_2Config != null) { rs232_2Config.clearValues(groupQualifier); }

        if (tpmsConfig != null) { tpmsConfig.clearValues(groupQualifier, templateConfigCategories != null ? templateConfigCategories.tpmsConfig : null); }

        if(truckIdConfig != null) { truckIdConfig.clearValues(groupQualifier); }
    }

    /**
     * Returns false at the first existing handler that reports itself incomplete against the
     * template's matching handler. It returns true when all of them are complete or when none
     * exist. The template's fields are read directly, so the template must be non-null whenever at
     * least one handler exists. A template field may be null if the template lacks that category.
     */
    public boolean isConfigComplete(GWProConfigCategories templateConfigCategories) {
        if(installConfig != null) {
            if (!installConfig.isConfigComplete(templateConfigCategories.installConfig)) { return false; }
        }

        if(can2Config != null) {
            if (!can2Config.isConfigComplete(templateConfigCategories.can2Config)) { return false; }
        }

        if(ebsConfig != null) {
            if (!ebsConfig.isConfigComplete(templateConfigCategories.ebsConfig)) { return false; }
        }

        if(inOutConfig != null) {
            if (!inOutConfig.isConfigComplete(templateConfigCategories.inOutConfig)) { return false; }
        }

        if(tempRecorderConfig != null) {
            if (!tempRecorderConfig.isConfigComplete(templateConfigCategories.tempRecorderConfig)) { return false; }
        }

        if(rs232_1Config != null) {
            if (!rs232_1Config.isConfigComplete(templateConfigCategories.rs232_1Config)) { return false; }
        }

        if(rs232_2Config != null) {
            if (!rs232_2Config.isConfigComplete(templateConfigCategories.rs232_2Config)) { return false; }
        }

        if(tpmsConfig != null) {
            if (!tpmsConfig.isConfigComplete(templateConfigCategories.tpmsConfig)) { return false; }
        }

        if(truckIdConfig != null) {
            if (!truckIdConfig.isConfigComplete(templateConfigCategories.truckIdConfig)) { return false; }
        }

        return true;
    }

    /**
     * Returns true as soon as any existing handler differs from its template counterpart. The
     * remaining handlers are not asked. The template must be non-null whenever at least one
     * handler exists.
     */
    public boolean isChangeDetected(GWProConfigCategories templateConfigCategories) {
        if (installConfig != null && installConfig.isChangeDetected(templateConfigCategories.installConfig)) { return true; }
        if (can2Config != null && can2Config.isChangeDetected(templateConfigCategories.can2Config)) { return true; }
        if (ebsConfig != null && ebsConfig.isChangeDetected(templateConfigCategories.ebsConfig)) { return true; }
        if (inOutConfig != null && inOutConfig.isChangeDetected(templateConfigCategories.inOutConfig)) { return true; }
        if (tempRecorderConfig != null && tempRecorderConfig.isChangeDetected(templateConfigCategories.tempRecorderConfig)) { return true; }
        if (rs232_1Config != null && rs232_1Config.isChangeDetected(templateConfigCategories.rs232_1Config)) { return true; }
        if (rs232_2Config != null && rs232_2Config.isChangeDetected(templateConfigCategories.rs232_2Config)) { return true; }
        if (tpmsConfig != null && tpmsConfig.isChangeDetected(templateConfigCategories.tpmsConfig)) { return true; }
        if (truckIdConfig != null && truckIdConfig.isChangeDetected(templateConfigCategories.truckIdConfig)) { return true; }

        return false;
    }

    /**
     * Same short-circuit scheme as isChangeDetected, but InOut, temperature recorder and TPMS are
     * asked first. A true from one of them means the later handlers are never consulted.
     */
    public boolean requiresSignalUpdates(GWProConfigCategories templateConfigCategories) {
        if (inOutConfig != null && inOutConfig.requiresSignalUpdates(templateConfigCategories.inOutConfig)) { return true; }
        if (tempRecorderConfig != null && tempRecorderConfig.requiresSignalUpdates(templateConfigCategories.tempRecorderConfig)) { return true; }
        if (tpmsConfig != null && tpmsConfig.requiresSignalUpdates(templateConfigCategories.tpmsConfig)) { return true; }
        if (installConfig != null && installConfig.requiresSignalUpdates(templateConfigCategories.installConfig)) { return true; }
        if (can2Config != null && can2Config.requiresSignalUpdates(templateConfigCategories.can2Config)) { return true; }
        if (ebsConfig != null && ebsConfig.requiresSignalUpdates(templateConfigCategories.ebsConfig)) { return true; }
        if (rs232_1Config != null && rs232_1Config.requiresSignalUpdates(templateConfigCategories.rs232_1Config)) { return true; }
        if (rs232_2Config != null && rs232_2Config.requiresSignalUpdates(templateConfigCategories.rs232_2Config)) { return true; }
        if (truckIdConfig != null && truckIdConfig.requiresSignalUpdates(templateConfigCategories.truckIdConfig)) { return true; }

        return false;
    }

    /**
     * The new instance's constructor runs init for a fresh OBU of the same type and may create
     * handlers. Each of them is then overwritten by a copy of this instance's handler, or by null
     * where this instance has none. The copy therefore mirrors this instance's set of handlers
     * rather than the type's capabilities. It keeps no OBU data beyond the type.
     */
    public GWProConfigCategories getCopy() {
        GWProConfigCategories copy = new GWProConfigCategories(new OBU(getObu() != null ? getObu().getType() : null));

        copy.installConfig = installConfig != null ? installConfig.getCopy() : null;
        copy.ebsConfig = ebsConfig != null ? ebsConfig.getCopy() : null;
        copy.can2Config = can2Config != null ? can2Config.getCopy() : null;
        copy.tpmsConfig = tpmsConfig != null ? tpmsConfig.getCopy() : null;
        copy.rs232_1Config = rs232_1Config != null ? rs232_1Config.getCopy() : null;
        copy.rs232_2Config = rs232_2Config != null ? rs232_2Config.getCopy() : null;
        copy.inOutConfig = inOutConfig != null ? inOutConfig.getCopy() : null;
        copy.tempRecorderConfig = tempRecorderConfig != null ? tempRecorderConfig.getCopy() : null;
        copy.truckIdConfig = truckIdConfig != null ? truckIdConfig.getCopy() : null;

        return copy;
    }

    /**
     * Offers the parameter to the handlers in the order EBS, TPMS, CAN2, InOut, temperature
     * recorder, RS232 port 1, RS232 port 2, install, truck ID. The first handler returning true
     * claims it, and later handlers never see it, so when two handlers accept the same name only
     * the earlier one is updated. Returns false only if no handler claims the name and it is not
     * TPMS_STANDALONE.
     */
    public boolean applyParamChange(String paramName, String value, GWProConfigCategories templateConfigCategories) {
        if (ebsConfig != null) {
            if (ebsConfig.applyParamChange(paramName, value)) { return true; }
        }

        if (tpmsConfig != null) {
            if (tpmsConfig.applyParamChange(paramName, value, templateConfigCategories != null ? templateConfigCategories.tpmsConfig : null)) { return true; }
        }

        if (can2Config != null) {
            if (can2Config.applyParamChange(paramName, value)) { return true; }
        }
        if (inOutConfig != null) {
            if (inOutConfig.applyParamChange(paramName, value)) {
                // handle param link update from InOutConfig here
                if (UserInputFields.TPMS_AIRSAVE.toString().equals(paramName) && tpmsConfig != null) {
                    tpmsConfig.updateOnAirSaveChanged(inOutConfig, templateConfigCategories != null ? templateConfigCategories.inOutConfig : null, templateConfigCategories != null ? templateConfigCategories.tpmsConfig : null);
                }

                return true;
            }
        }

        if (tempRecorderConfig != null) {
            if(tempRecorderConfig.applyParamChange(paramName, value, templateConfigCategories != null ? templateConfigCategories.tempRecorderConfig : null)) { return true; }
        }

        if (rs232_1Config != null) {
            if (rs232_1Config.applyParamChange(paramName, value)) { return true; }
        }
        if (rs232_2Config != null) {
            if (rs232_2Config.applyParamChange(paramName, value)) { return true; }
        }

        if (installConfig != null) {
            if (installConfig.applyParamChange(paramName, value)) { return true; }
        }

        if(truckIdConfig != null) {
            if(truckIdConfig.applyParamChange(paramName, value)) { return true; }
        }

        // params handled by multiple Configs...
        return paramHandledByMultipleCategories(paramName);
    }

    /**
     * TPMS_STANDALONE counts as handled even when no single handler claimed it. Every other
     * unclaimed name yields false.
     */
    private boolean paramHandledByMultipleCategories(String paramName) {
        if(UserInputFields.TPMS_STANDALONE.toString().equals(paramName)) {
            return true;
        }

        return false;
    }

    /**
     * Variant for changes tied to a referredTo key. TPMS, temperature recorder and InOut are tried
     * in that order, and the first to return true ends the call. The install handler is then
     * always called if present, and its result is ignored. The method returns true in every case,
     * so callers cannot tell whether any handler applied the change.
     */
    public boolean applyParamChange(String referredTo, String paramName, String value, GWProConfigCategories templateConfigCategories) {
        if (tpmsConfig != null) {
            if (tpmsConfig.applyParamChange(referredTo, paramName, value, templateConfigCategories != null ? templateConfigCategories.tpmsConfig : null)) { return true; }
        }

        if (tempRecorderConfig != null) {
            if (tempRecorderConfig.applyParamChange(referredTo, paramName, value, templateConfigCategories != null ? templateConfigCategories.tempRecorderConfig : null)) { return true; }
        }

        if (inOutConfig != null) {
            if(inOutConfig.applyParamChange(referredTo, paramName, value)) { return true; }
        }

        if (installConfig != null) {
            installConfig.applyParamChange(referredTo, paramName, value);
        }

        // unhandled changes are ignored
        return true;
    }

    /**
     * Uses no signals and the template, without overwriting current values, so inputs already set
     * are kept.
     */
    public void setConfigFromTemplate(GWProParams params, GWProConfigCategories templateConfigCategories) {
        setConfigFromSource(params, null, true, templateConfigCategories);
    }

    // in contrast to setConfigFromTemplate, this always overwrites all inputs with suggested values
    public void setFullConfigFromTemplate(GWProParams params, GWProConfigCategories templateConfigCategories) {
        setConfigFromSource(params, null, true, true, templateConfigCategories);
    }

    /**
     * Reads from the OBU's parameters and signals with no template. Existing values are not forced
     * over.
     */
    public void setConfigFromOBU(GWProParams params, GWProSignals signals) {
        setConfigFromSource(params, signals, false, null);
    }

    /**
     * Shorthand that never overwrites current values.
     */
    public void setConfigFromSource(GWProParams params, GWProSignals signals, boolean useTemplate, GWProConfigCategories templateConfigCategories) {
        setConfigFromSource(params, signals, useTemplate, false, templateConfigCategories);
    }

    /**
     * Forwards the same sources and flags to every existing handler. Only install, EBS and TPMS
     * also receive the template's matching handler, or null when no template is given. The other
     * categories get just the flags.
     */
    public void setConfigFromSource(GWProParams params, GWProSignals signals, boolean useTemplate, boolean overwriteCurrentValues, GWProConfigCategories templateConfigCategories) {
        if (installConfig != null) { installConfig.setConfigFromOBU(params, signals, useTemplate, templateConfigCategories != null ? templateConfigCategories.installConfig : null, overwriteCurrentValues); }

        if (can2Config != null) {
            can2Config.setConfigFromOBU(params, signals, useTemplate, overwriteCurrentValues);
        }

        if (ebsConfig != null) { ebsConfig.setConfigFromOBU(params, signals, useTemplate, templateConfigCategories != null ? templateConfigCategories.ebsConfig : null, overwriteCurrentValues); }

        if (inOutConfig != null) {
            inOutConfig.setConfigFromOBU(params, signals, useTemplate, overwriteCurrentValues);
        }

        if (tempRecorderConfig != null) {
            tempRecorderConfig.setConfigFromOBU(params, signals, useTemplate, overwriteCurrentValues);
        }

        if (rs232_1Config != null) {
            rs232_1Config.setConfigFromOBU(params, signals, useTemplate, overwriteCurrentValues);
        }

        if (rs232_2Config != null) {
            rs232_2Config.setConfigFromOBU(params, signals, useTemplate, overwriteCurrentValues);
        }

        if (tpmsConfig != null) {
            tpmsConfig.setConfigFromOBU(params, signals, useTemplate, templateConfigCategories != null ? templateConfigCategories.tpmsConfig : null, overwriteCurrentValues);
        }

        if (truckIdConfig != null) {
            truckIdConfig.setConfigFromOBU(params, signals, useTemplate, overwriteCurrentValues);
        }
    }

    /**
     * Copies each category's state from the source's matching handler into this instance's
     * existing handlers. The source must be non-null. Categories missing here ignore the source's
     * handler, and the source's field may be null when the source lacks that category.
     */
    public void initConfigFromConfig(GWProConfigCategories source) {
        if(installConfig != null) {
            installConfig.initConfigFromConfig(source.installConfig);
        }

        if(can2Config != null) {
            can2Config.initConfigFromConfig(source.can2Config);
        }

        if(ebsConfig != null) {
            ebsConfig.initConfigFromConfig(source.ebsConfig);
        }

        if (inOutConfig != null) {
            inOutConfig.initConfigFromConfig(source.inOutConfig);
        }

        if (tempRecorderConfig != null) {
            tempRecorderConfig.initConfigFromConfig(source.tempRecorderConfig);
        }

        if (rs232_1Config != null) {
            rs232_1Config.initConfigFromConfig(source.rs232_1Config);
        }

        if (rs232_2Config != null) {
            rs232_2Config.initConfigFromConfig(source.rs232_2Config);
        }

        if (tpmsConfig != null) {
            tpmsConfig.initConfigFromConfig(source.tpmsConfig);
        }

        if (truckIdConfig != null) {
            truckIdConfig.initConfigFromConfig(source.truckIdConfig);
        }
    }

    /**
     * Identifiers for parameters and groups. The code matches them by comparing toString() results
     * with the incoming paramName or groupQualifier strings, so renaming a constant changes the
     * string callers must send. GROUP_ constants name groups for clearValues. The others name
     * single parameters.
     */
    public enum UserInputFields {

        GROUP_ALL,


// Install group
        GROUP_INSTALL,
        INSTALL_VALUE,
        INSTALL_CLEAR_DATA,
        INSTALL_STATIONARY,
        INSTALL_OBU_EXCHANGE,


// EBS group
        GROUP_EBS,
        EBS_TYPE,
        EBS_EBPMS_MAINTENANCE_DATE,
        EBS_EBPMSTRANS,
        EBS_EBPMSLIGHT,
        EBS_EBPMS_CNT_AXLES,
        EBS_EBPMS_CNT_LIFT_AXLES,
        EBS_EBPMS_MIN_WEIGHT,
        EBS_EBPMS_MAX_WEIGHT,


// CAN2 group
        GROUP_CAN2,
        CAN2_TYPE,


// TPMS group
        GROUP_TPMS,
        TPMS_TYPE,
        TPMS_CNT_AXLES,
        TPMS_TWIN_TIRES,
        TPMS_SENSOR_ID,
        TPMS_SENSOR_EMPTY,
        TPMS_NOM_PRESSURE,
        /**
         * Used by clearValues to reset the TPMS transmission type to NONE when the InOut group is
         * cleared.
         */
        TPMS_EBSDATATRANS,
        /**
         * Handled by InOut first. Accepting it triggers a TPMS update in applyParamChange.
         */
        TPMS_AIRSAVE,
        /**
         * Reported as handled by applyParamChange even when no single handler claims it.
         */
        TPMS_STANDALONE,


// RS232 group
        GROUP_RS232,
        GROUP_RS232_1,
        GROUP_RS232_2,
        RS232_1_TYPE,
        RS232_1_PRODUCT,
        RS232_2_TYPE,
        RS232_2_PRODUCT,


// InOutConfig group
        GROUP_INOUT,
        INOUT_FUNCTION,
        INOUT_SENSOR,


// wireless group
        GROUP_TRUCKID,
        /**
         * Belongs to the group headed by GROUP_TRUCKID.
         */
        WIRELESS_LIST,


// TempRecorder group
        GROUP_TEMP_REC,
        TEMP_REC_SENSOR_ID,
        TEMP_REC_SENSOR_POS,


// final full config group
        GROUP_FINAL,
    }
}
