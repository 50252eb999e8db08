/*
 * Aggregates the sections of a device configuration report (vehicle header, tacho, FMS, GPS,
 * server connection, digital input, ignition, two temperature units and installer) together with
 * the requested data type and an overall state. init creates any missing section and reinitialises
 * every one. clearSignalValues clears the scanned values in each section. getCopy builds a copy
 * through each section's own getCopy. UserInputFields names the UI fields that the sections'
 * applyReportUiChange methods match by enum name.
 */
package eu.ralvara.common.model.boxconfig.report;

import java.io.Serializable;

public class DeviceConfigReport implements Serializable {

    public enum Type {
        UNDEFINED,
        TCTRUCK,
        TCTRUCK_SIGNALS
    }

    public enum Cmd {
        UNDEFINED,
        CONFIRM_IMEI,
        CHANGE,
        DOITNOW,
        PAUSE_UPDATES,
        RESET
    }

    public enum State {
        UNKNOWN,
        ERROR,
        TODO,
        READY,
        DONE
    }


    // we implicitly handle groups states here as well
    public enum UserInputFields {
        UNDEFINED,
        LICENSE_PLATE,
        TRUCK_MANUFACTURER,

        GROUP_STATE_TCO,
        GROUP_STATE_FMS,
        GROUP_STATE_GPS,
        GROUP_STATE_SRVCONN,
        GROUP_STATE_DIGIN,
        GROUP_STATE_IGN,
        /**
         * Each temperature section accepts only the field that matches its unit number: TEMP1 for
         * unit 1 and TEMP2 for unit 2.
         */
        GROUP_STATE_TEMP1,
        GROUP_STATE_TEMP2,

        TCO_RESIST_CHECKED, // value is DevCfgTachoReportModel.Resistance.toString()

        INSTALL_COMPANY,
        INSTALL_NAME,
        INSTALL_NOTES,

        /**
         * The installer section stores the value of this field as its signatureRefId.
         */
        INSTALL_SIGNATURE,

        DELETE_INSTALL_SIGNATURE,
    }

    public Type dataRequestedType;

    public State state;

    public DevCfgVehicleReportModel devConfigVehicleReport;
    public DevCfgTachoReportModel devConfigTachoReport;
    public DevCfgFMSReportModel devConfigFMSReport;
    public DevCfgGPSReportModel devConfigGPSReport;
    public DevCfgConnectionReportModel devConfigConnectionReport;
    public DevCfgDiginReportModel devConfigDiginReport;
    public DevCfgIgnitionReportModel devConfigIgnitionReport;
    public DevCfgTempReportModel devConfigTemp1Report;
    public DevCfgTempReportModel devConfigTemp2Report;
    public DevCfgInstallerReportModel devConfigInstallerReport;


    /**
     * Existing sections are reused and reset rather than replaced. dataRequestedType is defaulted
     * to TCTRUCK only when it is null, and state is left as it is. Because vehicle init keeps
     * last_boxImei, a box change can still be detected after this runs.
     */
    public void init() {
        if( dataRequestedType==null ) {
            dataRequestedType = Type.TCTRUCK;
        }
        if( devConfigVehicleReport==null ) {
            // The vehicle section takes the report type string both when it is built and when it
            // is reinitialised.
            devConfigVehicleReport = new DevCfgVehicleReportModel("TControl Truck");
        } else {
            devConfigVehicleReport.init("TControl Truck");
        }
        if( devConfigTachoReport==null ) {
            devConfigTachoReport = new DevCfgTachoReportModel();
        }
        // This check comes after the creation above, so it always passes and every section is
        // reinitialised, even one that was just constructed; for tacho this means init runs twice.
        if( devConfigTachoReport!=null ) {
            devConfigTachoReport.init();
        }
        if( devConfigFMSReport==null ) {
            devConfigFMSReport = new DevCfgFMSReportModel();
        }
        if( devConfigFMSReport!=null ) {
            devConfigFMSReport.init();
        }
        if( devConfigGPSReport==null ) {
            devConfigGPSReport = new DevCfgGPSReportModel();
        }
        if( devConfigGPSReport!=null ) {
            devConfigGPSReport.init();
        }
        if( devConfigConnectionReport==null ) {
            devConfigConnectionReport = new DevCfgConnectionReportModel();
        }
        if( devConfigConnectionReport!=null ) {
            devConfigConnectionReport.init();
        }
        if( devConfigDiginReport==null ) {
            devConfigDiginReport = new DevCfgDiginReportModel();
        }
        if( devConfigDiginReport!=null ) {
            devConfigDiginReport.init();
        }
        if( devConfigIgnitionReport==null ) {
            devConfigIgnitionReport = new DevCfgIgnitionReportModel();
        }
        if( devConfigIgnitionReport!=null ) {
            devConfigIgnitionReport.init();
        }
        if( devConfigTemp1Report==null ) {
            devConfigTemp1Report = new DevCfgTempReportModel();
        }
        if( devConfigTemp1Report!=null ) {
            // Unit numbers 1 and 2 bind the two temperature sections to GROUP_STATE_TEMP1 and
            // GROUP_STATE_TEMP2, and give them the report names temp_1 and temp_2.
            devConfigTemp1Report.init(1);
        }
        if( devConfigTemp2Report==null ) {
            devConfigTemp2Report = new DevCfgTempReportModel();
        }
        if( devConfigTemp2Report!=null ) {
            devConfigTemp2Report.init(2);
        }
        if( devConfigInstallerReport==null ) {
            devConfigInstallerReport = new DevCfgInstallerReportModel();
        }
        if( devConfigInstallerReport!=null ) {
            devConfigInstallerReport.init();
        }
    }

    /**
     * Only scanned values are cleared; user selections and option lists stay, and the calls on the
     * vehicle and installer sections do nothing.
     */
    public void clearSignalValues() {
        if( devConfigVehicleReport!=null ) {
            devConfigVehicleReport.clearSignalValues();
        }
        if( devConfigTachoReport!=null ) {
            devConfigTachoReport.clearSignalValues();
        }
        if( devConfigFMSReport!=null ) {
            devConfigFMSReport.clearSignalValues();
        }
        if( devConfigGPSReport!=null ) {
            devConfigGPSReport.clearSignalValues();
        }
        if( devConfigConnectionReport!=null ) {
            devConfigConnectionReport.clearSignalValues();
        }
        if( devConfigDiginReport!=null ) {
            devConfigDiginReport.clearSignalValues();
        }
        if( devConfigIgnitionReport!=null ) {
            devConfigIgnitionReport.clearSignalValues();
        }
        if( devConfigTemp1Report!=null ) {
            devConfigTemp1Report.clearSignalValues();
        }
        if( devConfigTemp2Report!=null ) {
            devConfigTemp2Report.clearSignalValues();
        }
        if( devConfigInstallerReport!=null ) {
            devConfigInstallerReport.clearSignalValues();
        }
    }

    public DeviceConfigReport getCopy() {
        // Each present section is copied through its own getCopy, and a null section stays null in
        // the copy. The copy's sections therefore do not change this report's, apart from what a
        // section's getCopy shares, such as the tacho scan lists.
        DeviceConfigReport result = new DeviceConfigReport();

        result.state = state;
        result.dataRequestedType = dataRequestedType;

        result.devConfigVehicleReport = devConfigVehicleReport!=null ? devConfigVehicleReport.getCopy() : null;
        result.devConfigTachoReport = devConfigTachoReport!=null ? devConfigTachoReport.getCopy() : null;
        result.devConfigFMSReport = devConfigFMSReport!=null ? devConfigFMSReport.getCopy() : null;
        result.devConfigGPSReport = devConfigGPSReport!=null ? devConfigGPSReport.getCopy() : null;
        result.devConfigConnectionReport = devConfigConnectionReport!=null ? devConfigConnectionReport.getCopy() : null;
        result.devConfigDiginReport = devConfigDiginReport!=null ? devConfigDiginReport.getCopy() : null;
        result.devConfigIgnitionReport = devConfigIgnitionReport!=null ? devConfigIgnitionReport.getCopy() : null;
        result.devConfigTemp1Report = devConfigTemp1Report!=null ? devConfigTemp1Report.getCopy() : null;
        result.devConfigTemp2Report = devConfigTemp2Report!=null ? devConfigTemp2Report.getCopy() : null;
        result.devConfigInstallerReport = devConfigInstallerReport!=null ? devConfigInstallerReport.getCopy() : null;

        return result;
    }
}
