/*
 * Wraps a DeviceConfigReport in an event; the field's initial null is always replaced by the
 * constructor argument, and getDeviceReport returns that reference.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.boxconfig.report.DeviceConfigReport;

public class DeviceConfigReportEvent {

    private DeviceConfigReport mDeviceConfigReport = null;

    public DeviceConfigReportEvent( DeviceConfigReport deviceConfigReport ) {
        mDeviceConfigReport = deviceConfigReport;
    }

    public DeviceConfigReport getDeviceReport() {
        return mDeviceConfigReport;
    }
}
