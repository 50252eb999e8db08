/*
 * Holds the header section of a device configuration report: the box IMEI reported by the device,
 * the IMEI seen before it, and the registration number and manufacturer entered by the user.
 * updateImei keeps last_boxImei one step behind boxImei, and isObuChangeDetected compares the two.
 * calcState is READY only when the IMEI, registration number and manufacturer are all non-empty.
 */
package eu.ralvara.common.model.boxconfig.report;

public class DevCfgVehicleReportModel {

    public String type_report;

    public String boxImei;
    public String last_boxImei = null;
    public String registration_number;
    public String manufacturer;

    DevCfgVehicleReportModel(String reportType) {
        init(reportType);
    }

    /**
     * last_boxImei is not cleared here, so the previous IMEI survives a re-init and a later
     * updateImei can still detect a change.
     */
    public void init(String reportType) {
        type_report = reportType;
        boxImei = null;
        registration_number = null;
        manufacturer = null;
    }

    public void clearSignalValues() {
    }

    /**
     * boxImei is left alone because it is set only through updateImei, not through UI input.
     */
    public void resetUserInput() {
        registration_number = null;
        manufacturer = null;
    }

    public String getReportName() {
        return "header";
    }

    public DeviceConfigReport.State calcState() {
        if( boxImei ==null || boxImei.length()==0 ) return DeviceConfigReport.State.TODO;
        if( registration_number ==null || registration_number.length()==0 ) return DeviceConfigReport.State.TODO;
        if( manufacturer ==null || manufacturer.length()==0 ) return DeviceConfigReport.State.TODO;
        return DeviceConfigReport.State.READY;
    }

    public boolean applyReportUiChange(String paramName, String value) {
        if( DeviceConfigReport.UserInputFields.LICENSE_PLATE.toString().equals(paramName) ) {
            registration_number = value;
        } else if( DeviceConfigReport.UserInputFields.TRUCK_MANUFACTURER.toString().equals(paramName) ) {
            manufacturer = value;
        } else {
            return false;
        }
        return true;
    }

    /**
     * A null or empty imei is ignored. Example: with boxImei "A", updateImei("B") moves "A" into
     * last_boxImei and sets boxImei to "B", so a change is detected; a second updateImei("B")
     * keeps last_boxImei at "A". On the first call ever, both end up equal to the new IMEI.
     */
    public void updateImei(String imei) {
        if(imei!=null && imei.length()>0) {
            if(!imei.equals(boxImei)) {
                last_boxImei = boxImei;
            }
            boxImei = imei;

            // if we can't recover last imei, assume that there was no prior connection
            if(last_boxImei==null || last_boxImei.length()==0 ) {
                last_boxImei = imei;
            }
        }
    }

    /**
     * Returns false while no IMEI is known, because boxImei is still null.
     */
    public boolean isObuChangeDetected() {
        if(boxImei!=null && !boxImei.equals(last_boxImei))
            return true;
        return false;
    }


    public DevCfgVehicleReportModel getCopy() {
        // The constructor runs init with the same report type; the fields it cleared are then
        // copied over.
        DevCfgVehicleReportModel result = new DevCfgVehicleReportModel(type_report);

        result.boxImei = boxImei;
        result.last_boxImei = last_boxImei;
        result.registration_number = registration_number;
        result.manufacturer = manufacturer;

        return result;
    }
}
