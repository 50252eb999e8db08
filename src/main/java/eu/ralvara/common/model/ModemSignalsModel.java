/*
 * Groups modem, connection and queue status values as public strings that callers assign and read
 * directly; init() has an empty body, so each field stays null until set.
 */
package eu.ralvara.common.model;

public class ModemSignalsModel {
    public String wwan_Operator, wwan_IMSI, wwan_IMEI, wwan_CCID, wwan_CurrIpAdr,
            wwan_Signal, wwan_NetwInfo, wwan_NetwInfoS, wwan_NetwInfoN1,
            wwan_NetwInfoN2, wwan_NetwInfoN3, wwan_NetwInfoN4, wwan_NetwInfoN5,
            wwan_NetwInfoN6, wwan_Type, wwan_CurrPort;
    public String tr_HeartBeat, tr_WwanNetwInfo, wwan_Registration, wwan_Conn;
    public String int_SendState, int_HttpQueueLevel, int_QuNumEntrs, int_QuNumEntrsDataMsg,
            int_VolumeRec, int_Hostname, int_LastDataMsgSend;

    public void init() {

    }
}
