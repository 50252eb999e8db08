package eu.ralvara.common.model.boxconfig.report;

public class DevCfgInstallerReportModel {

    public final static String FileRefIdPrefix = "ReportSignature";

    public String company;
    public String nameInstaller;
    public String comment;

    public String signatureRefId;

    public void init() {
        comment = null;
        company = null;
        nameInstaller = null;
        signatureRefId = null;
    }
    /**
     * This section holds only user input, so there is nothing to clear;
     * DeviceConfigReport.clearSignalValues still calls it on this section just as on every other
     * one.
     */
    public void clearSignalValues() {
    }
    public void resetUserInput() {
        company = null;
        nameInstaller = null;
        comment = null;
        signatureRefId = null;
    }
    public String getReportName() {
        return "install";
    }

    public DevCfgInstallerReportModel getCopy() {
        DevCfgInstallerReportModel result = new DevCfgInstallerReportModel();

        result.comment = comment;
        result.company = company;
        result.nameInstaller = nameInstaller;
        result.signatureRefId = signatureRefId;

        return result;
    }

    /**
     * Returns true only when paramName is one of the four installer fields; otherwise it returns
     * false and changes nothing. The value is stored exactly as given, including null or empty.
     */
    public boolean applyReportUiChange(String paramName, String value) {
        if( DeviceConfigReport.UserInputFields.INSTALL_COMPANY.toString().equals(paramName) ) {
            company = value;
        } else if( DeviceConfigReport.UserInputFields.INSTALL_NAME.toString().equals(paramName) ) {
            nameInstaller = value;
        } else if( DeviceConfigReport.UserInputFields.INSTALL_NOTES.toString().equals(paramName) ) {
            comment = value;
        } else if( DeviceConfigReport.UserInputFields.INSTALL_SIGNATURE.toString().equals(paramName) ) {
            signatureRefId = value;
        } else {
            return false;
        }
        return true;
    }

    public DeviceConfigReport.State calcState() {
        if( company==null || company.length()==0 ) return DeviceConfigReport.State.TODO;
        if( nameInstaller==null || nameInstaller.length()==0 ) return DeviceConfigReport.State.TODO;
        if( signatureRefId==null || signatureRefId.length()==0 ) return DeviceConfigReport.State.TODO;
        return DeviceConfigReport.State.READY;
    }
}
