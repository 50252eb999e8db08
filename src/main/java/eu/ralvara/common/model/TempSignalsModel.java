/*
 * TempSignalsModel groups temperature-related signal values, all held as strings in public fields.
 * These cover eight temperature readings, several temperature messages, four digital-input
 * temperature values, a cool-unit activity value and six input type values.
 */
package eu.ralvara.common.model;

public class TempSignalsModel
{
    /**
     * The fields have no getters or setters, so any code can read or change them directly, and
     * each one starts as null.
     */
    public String int_TRTemp1;
    public String int_TRTemp2;
    public String int_TRTemp3;
    public String int_TRTemp4;
    public String int_TRTemp5;
    public String int_TRTemp6;
    public String int_TRTemp7;

    public String int_TRTemp8;
    public String tr_TemperatureMsg;
    public String tr_TemperatureExtVectorMsg;
    public String tr_TemperatureVectorMsg;

    public String tr_TemperatureFrigoMsg;
    public String int_ValueTemperDigin1;
    public String int_ValueTemperDigin2;
    public String int_ValueTemperDigin3;
    public String int_ValueTemperDigin4;
    public String int_mod_CoolUnitActive;

    public String int_TempInput1Type;
    public String int_TempInput2Type;
    public String int_TempInput3Type;

    public String int_TempInput4Type;
    public String int_TempInput5Type;
    public String int_TempInput6Type;


    public void init()
    {

    }
}
