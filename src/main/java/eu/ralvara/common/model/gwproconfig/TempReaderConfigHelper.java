/*
 * Reads the temperature-reader settings for up to two readers out of a GWProParams set.
 * parseFvParams looks up each fixed key through getParam. It parses numeric values with
 * Long.parseLong and keeps text values as they are. A missing key leaves its field null, since
 * every default passed is null. Any exception while reading, such as a non-numeric value under a
 * Long key, makes the method return null rather than a partly filled object.
 */
package eu.ralvara.common.model.gwproconfig;

import eu.ralvara.common.model.GWProParams;
import eu.ralvara.common.model.OBUParam;

public class TempReaderConfigHelper {
    Long tempReader1Active;
    Long tempReader2Active;
    String tempReader1Type;
    String tempReader2Type;
    String tempReader1Port;
    String tempReader2Port;
    String tempRTPMenabled;
    Long tempInterval;
    Long tempReader1PollInt;
    Long tempReader2PollInt;
    Long tempReader1SendMakro;
    Long tempReader2SendMakro;
    Long tempReader1SendAed;
    Long tempReader2SendAed;
    Long tempReaderSendExtAed;
    String serialPortELB;

    /**
     * The value must be a plain decimal integer: "30" gives 30L, while "30s" throws
     * NumberFormatException, which reaches the caller. A key that is not found returns defaultVal
     * instead.
     */
    private static Long getLongParam(GWProParams gwProParams, String key, Long defaultVal) {
        OBUParam obuParam = gwProParams.getParam(key, gwProParams.getParams());
        return obuParam != null ? Long.parseLong(obuParam.getValue()) : defaultVal;
    }

    /**
     * The value is returned as is, with no conversion, so its content cannot cause an exception
     * here.
     */
    private static String getStringParam(GWProParams gwProParams, String key, String defaultVal) {
        OBUParam obuParam = gwProParams.getParam(key, gwProParams.getParams());
        return obuParam != null ? obuParam.getValue() : defaultVal;
    }

    public static TempReaderConfigHelper parseFvParams(GWProParams params) {

        TempReaderConfigHelper result = new TempReaderConfigHelper();
        try {

            // Most settings come in pairs, with the second reader's key marked by a "2" or "_2"
            // suffix; the interval, RTMP flag, external AED and ELB port keys have no
            // second-reader form.
            result.tempReader1Active = getLongParam(params, "p_mod_CoolUnitActive", null);
            result.tempReader2Active = getLongParam(params, "p_mod_CoolUnit2Active", null);

            result.tempReader1Type = getStringParam(params, "p_TemperReaderType", null);
            result.tempReader2Type = getStringParam(params, "p_TemperReaderType_2", null);

            result.tempReader1Port = getStringParam(params, "p_TemperReaderPort", null);
            result.tempReader2Port = getStringParam(params, "p_TemperReaderPort_2", null);

            result.tempRTPMenabled = getStringParam(params, "p_RTMP_Enabled", null);
            result.tempInterval = getLongParam(params, "p_TemperSendInterval", null);

            result.tempReader1PollInt = getLongParam(params, "p_TempUnitPollInterval", null);
            result.tempReader2PollInt = getLongParam(params, "p_TempUnitPollInterval_2", null);

            result.tempReader1SendMakro = getLongParam(params, "p_TemperSendMakro", null);
            result.tempReader2SendMakro = getLongParam(params, "p_TemperSendMakro_2", null);

            result.tempReader1SendAed = getLongParam(params, "p_TemperSendAED", null);
            result.tempReader2SendAed = getLongParam(params, "p_TemperSendAED_2", null);
            result.tempReaderSendExtAed = getLongParam(params, "p_TemperSendExtAED", null);

            result.serialPortELB = getStringParam(params, "p_ELB_Serialport", null);
        } catch (Exception ex) {
            // Values already read are dropped, so callers must handle a null result.
            result = null;
        }

        return result;
    }

}
