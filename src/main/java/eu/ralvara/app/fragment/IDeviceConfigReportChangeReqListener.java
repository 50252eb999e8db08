/*
 * Callbacks through which a configuration report view requests field changes, Obu IMEI
 * confirmation, and sending the report.
 */
package eu.ralvara.app.fragment;

import eu.ralvara.common.model.boxconfig.report.DeviceConfigReport;

public interface IDeviceConfigReportChangeReqListener {
    void OnChangeReportValueReq(DeviceConfigReport.UserInputFields param, String value );
    void OnConfirmObuImeiReq(String imei);
    void OnSendConfigReportReq();
}
