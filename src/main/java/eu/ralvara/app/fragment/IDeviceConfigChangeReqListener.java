/*
 * Callbacks through which a device configuration view requests parameter changes, Obu IMEI
 * confirmation, saving, and info text display.
 */
package eu.ralvara.app.fragment;

import eu.ralvara.common.model.DeviceConfig;

public interface IDeviceConfigChangeReqListener {
    void OnChangeParamReq(DeviceConfig.ConfigurableParams param, String value );
    void OnConfirmObuImeiReq(String imei);
    void OnSaveConfigReq();
    void OnShowInfoText(String text);
}
