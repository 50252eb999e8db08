package eu.ralvara.common.model.gwprodiagnostics;

import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.gwproconfig.RS232Config;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;

/**
 * Extends RS232Config, whose configuration is read here through getIndex, getType, getProduct and
 * the isActivated field; this subclass adds the category state, the comment and the values decoded
 * from the signal.
 */
public class RS232Diagnostics extends RS232Config
{
    /**
     * Sentinels for the fuel level written by parseCarrierAed15. They are negative so they never
     * overlap a 0..100 percentage: -1 is stored when the fuel byte has bit 7 clear and bit 0
     * clear, -2 when bit 7 is clear and bit 0 is set.
     */
    public static int FUEL_LEVEL_CARRIER_NOK = -2;
    public static int FUEL_LEVEL_CARRIER_OK = -1;
    /**
     * Signals shown for this category, built from signalNamesReader1 or signalNamesReader2 in
     * updateSignalsFromObu; null until the first accepted update and again after clearValues.
     */
    private ArrayList<OBUSignal> signals2Display = null;

    /**
     * Timestamp of the signal set last accepted by updateSignalsFromObu, set in the same step as
     * signals2Display so the two always belong together.
     */
    private Date signalTimestamp = null;

    private GWProDiagnosticsCategories.CategoryState state;

    private String comment;

    private Long totalEngineHours;

    /**
     * Per-zone temperatures in Kelvin. The carrier and AED45 decoders fill three zones and the
     * IBox decoder two; an entry is null when the zone was absent or out of range.
     */
    private Float[] returnAir, setPoint;

    /**
     * A percentage 0..100, one of the two negative carrier sentinels, or null when unknown.
     */
    private Integer fuelLevel;

    /**
     * The measured state is set only by parseAed45 and parseAed45TRS (which only clears it); the
     * requested state is set only from the user interface through applyDiagnosticsUiChange.
     */
    private Boolean bCoolUnitActive, bCoolUnitActiveRequested;

    /**
     * Set only by parseCarrierAed15: false when the version block starts with STANDARD, true
     * otherwise, including when no version block was sent.
     */
    private Boolean carrierAdvancedControllerFlag;

    /**
     * Signal names for the reader with index 1; the last entry is also the raw vector that
     * parseCoolUnitData decodes for that reader.
     */
    public static String[] signalNamesReader1 = { "int_Temp1", "int_Temp2", "int_Temp3", "int_Temp4",
            "int_ValueTemperatureSensor5", "int_ValueTemperatureSensor6", "int_ValueTemperDigin1",
            "int_ValueTemperDigin2", "int_ValueTemperDigin3", "int_ValueTemperDigin4", "int_TemperatureVector_Tx" };
    /**
     * Same list for any reader index other than 1, using the second-reader signal names.
     */
    public static String[] signalNamesReader2 = { "int_Temp1_2", "int_Temp2_2", "int_Temp3_2", "int_Temp4_2",
            "int_ValueTemperatureSens5_2", "int_ValueTemperatureSens6_2", "int_ValueTemperDigin1_2",
            "int_ValueTemperDigin2_2", "int_ValueTemperDigin3_2", "int_ValueTemperDigin4_2",
            "int_TemperatureVector_Tx_2" };

    /**
     * The argument goes to RS232Config; getCopy passes getIndex() here, and updateSignalsFromObu
     * compares getIndex() with 1 to choose a signal name list.
     */
    public RS232Diagnostics(int i)
    {
        super(i);
    }

    public void setSignalTimestamp(Date timestamp)
    {
        this.signalTimestamp = timestamp;
    }

    public Date getSignalTimestamp()
    {
        return signalTimestamp;
    }

    public ArrayList<OBUSignal> getCategorySignals()
    {
        return signals2Display;
    }

    public void setCategorySignals(ArrayList<OBUSignal> signals)
    {
        // Stores the list reference as given; init is the path that runs a list through
        // copySignalsList instead.
        signals2Display = signals;
    }

    /***
     * Set the RS232 diagnostic state
     * 
     * @param state
     *            categoryState
     */
    public void setState(GWProDiagnosticsCategories.CategoryState state)
    {
        this.state = state;
    }

    /***
     * Return the RS232 diagnostics category state
     * 
     * @return the category state
     */
    public GWProDiagnosticsCategories.CategoryState getState()
    {
        return state;
    }

    /***
     * Return the diagnostic comment
     * 
     * @return
     */
    public String getComment()
    {
        return comment;
    }

    /***
     * Set the diagnostics comment
     * 
     * @param comment
     */
    public void setComment(String comment)
    {
        // The text passes through cutString with getMaxLenCommentText, so the stored comment can
        // be shorter than the value the user entered.
        this.comment = cutString(comment, getMaxLenCommentText());
    }

    /***
     * Return the total engine hours
     * 
     * @return the total engine hours
     */
    public Long getTotalEngineHours()
    {
        return totalEngineHours;
    }

    /***
     * Set the Total Engine hours
     * 
     * @param totalEngineHours
     */
    public void setTotalEngineHours(Long totalEngineHours)
    {
        this.totalEngineHours = totalEngineHours;
    }

    /***
     * Return ReturnAir values
     * 
     * @return values in Kelvin
     */
    public Float[] getReturnAirValues()
    {
        return returnAir;
    }

    /***
     * Set ReturnAir values
     * 
     * @param returnAir
     *            values in Kelvin
     */
    public void setReturnAirValues(Float[] returnAir)
    {
        this.returnAir = returnAir;
    }

    /***
     * Return SetPointValues
     * 
     * @return values in Kelvin
     */
    public Float[] getSetPointValues()
    {
        return setPoint;
    }

    /***
     * Set SetPoint values
     * 
     * @param setPoint
     *            values in Kelvin
     */
    public void setSetPointValues(Float[] setPoint)
    {
        this.setPoint = setPoint;
    }

    /***
     * Return the FuelLevel,
     * 
     * @return 0..100 -> fuel level in percentage, FUEL_LEVEL_CARRIER_OK => fuel OK, FUEL_LEVEL_CARRIER_NOK =>
     *         Low Fuel
     */
    public Integer getFuelLevel()
    {
        return fuelLevel;
    }

    /***
     * Set the FuelLevel
     * 
     * @param fuelLevel
     *            0..100 -> fuel level in percentage, FUEL_LEVEL_CARRIER_OK => fuel OK, FUEL_LEVEL_CARRIER_NOK =>
     *            Low Fuel
     */
    public void setFuelLevel(Integer fuelLevel)
    {
        this.fuelLevel = fuelLevel;
    }

    /***
     * Return Cool Unit state (on/off)
     * 
     * @return TRUE is Coolunit is active, FALSE iscoolunit is inactive
     */
    public Boolean isCoolUnitActive()
    {
        return bCoolUnitActive;
    }

    /***
     * Set Cool Unit state (on/off)
     * 
     * @param bActive
     *            TRUE is Coolunit is active, FALSE iscoolunit is inactive
     */
    public void setCoolUnitActive(Boolean bActive)
    {
        bCoolUnitActive = bActive;
    }

    /***
     * Return requested Cool Unit state (on/off)
     * 
     * @return TRUE if Coolunit is requested, FALSE if inactive
     */
    public Boolean isCoolUnitActiveRequested()
    {
        return bCoolUnitActiveRequested;
    }

    /***
     * Set requested Cool Unit state (on/off)
     * 
     * @param bActive
     *            TRUE if Coolunit is requested, FALSE if inactive
     */
    public void setCoolUnitActiveRequested(Boolean bActive)
    {
        bCoolUnitActiveRequested = bActive;
    }

    /***
     * Return carrierAed15ControllerType
     * 
     * @return TRUE if advanced controller, FALSE if standard controller
     */
    public Boolean getCarrierAdvancedControllerFlag()
    {
        return carrierAdvancedControllerFlag;
    }

    /***
     * Set carrierAed15ControllerType
     * 
     * @param advanced
     *            TRUE if advanced controller, FALSE if standard controller
     */
    public void setCarrierAdvancedControllerFlag(Boolean advanced)
    {
        carrierAdvancedControllerFlag = advanced;
    }

    /**
     * Exposes the carrier flag only for a cooling-system reader whose product is DATATRAC and
     * returns null for every other configuration. Even then the result is null until
     * parseCarrierAed15 has stored the flag or init copied one.
     */
    public Boolean isCarrierAdvancedController()
    {
        if (getType() == rs232_type.COOLING_SYSTEM && getProduct() == rs232_product.DATATRAC)
        {
            return carrierAdvancedControllerFlag;
        }
        return null;
    }

    public RS232Diagnostics getCopy()
    {
        // Builds a new instance with the same index and fills it through init, which hands this
        // instance and mObu to the superclass init and then copies the diagnostic fields, cloning
        // the temperature arrays.
        RS232Diagnostics cpy = new RS232Diagnostics(this.getIndex());
        cpy.init(this, mObu);
        return cpy;
    }

    /***
     * Set the config for the diagnostics
     * 
     * @param obuCfg
     * @param mobu
     */
    public void setConfigFromObuConfig(RS232Config obuCfg, OBU mobu)
    {
        if (obuCfg != null)
        {
            // only set new config if it has another active state or current state is todo/null
            if ((!hasCategoryActiveValueChanged(obuCfg))
                    && (state != null && state != GWProDiagnosticsCategories.CategoryState.TODO))
            {
                return;
            }

            // set state null, if active flag of category changes
            if (hasCategoryActiveValueChanged(obuCfg))
            {
                // A change of the active flag discards the old state, so getInitState below starts
                // from null rather than from a state chosen under the previous setting.
                state = null;
            }

            // set config
            super.init(obuCfg, mobu);

            // set status
            state = GWProDiagnosticsCategories.getInitState(state, isActivated);
        }
    }

    /***
     * Init diagnostic data from inititialDiagnostics
     * 
     * @param initialDiagnostics
     * @param obu
     */
    public void init(RS232Diagnostics initialDiagnostics, OBU obu)
    {
        // The superclass init runs first and also receives a null source; the fields below are
        // then copied from the source, or all reset when it is null.
        super.init(initialDiagnostics, obu);

        if (initialDiagnostics != null)
        {
            state = initialDiagnostics.getState();
            comment = initialDiagnostics.getComment();
            signals2Display = GWProDiagnosticsCategories.copySignalsList(initialDiagnostics.getCategorySignals());
            signalTimestamp = initialDiagnostics.getSignalTimestamp();

            totalEngineHours = initialDiagnostics.getTotalEngineHours();
            fuelLevel = initialDiagnostics.getFuelLevel();
            bCoolUnitActive = initialDiagnostics.isCoolUnitActive();
            bCoolUnitActiveRequested = initialDiagnostics.isCoolUnitActiveRequested();
            // The temperature arrays are cloned, so writing an element in one instance does not
            // change the other; Float elements are immutable, so this shallow clone is enough. A
            // null array in the source leaves null here.
            returnAir = null;
            
            Float[] p = initialDiagnostics.getReturnAirValues();
            if (p != null)
            {
                returnAir = p.clone();
            }
            
            setPoint = null;
            
            p = initialDiagnostics.getSetPointValues();
            if (p != null)
            {
                setPoint = p.clone();
            }
            
            carrierAdvancedControllerFlag = initialDiagnostics.getCarrierAdvancedControllerFlag();
        }
        else
        {
            // With no source every diagnostic field returns to null, including the decoded values
            // that clearValues leaves untouched.
            state = null;
            comment = null;
            signals2Display = null;
            signalTimestamp = null;

            totalEngineHours = null;
            fuelLevel = null;
            bCoolUnitActive = null;
            bCoolUnitActiveRequested = null;
            returnAir = null;
            setPoint = null;
            carrierAdvancedControllerFlag = null;
        }
    }

    /***
     * Clear internal values of diagnostics
     * 
     * @param itemId
     *            if NULL, "" or GROUP_RS232 => the values will be deleted, otherwise nothing is cleared
     */
    public void clearValues(String itemId)
    {
        // Clearing happens for null, empty or the GROUP_RS232 name; any other id is ignored.
        // Besides the superclass values, only state, comment, signal list and timestamp are reset;
        // decoded values such as fuel level and engine hours stay until the next decode or init.
        if (itemId == null || itemId.length() == 0
                || GWProDiagnosticsCategories.DiagnosticsCategories.GROUP_RS232.toString().equals(itemId))
        {
            super.clearValues(itemId);

            state = null;
            comment = null;
            signals2Display = null;
            signalTimestamp = null;
        }
    }

    /***
     * Apply the diagnostics changes from user interface to internal diagnostics
     * 
     * @param uiField
     *            UserInputFields
     * @param value
     *            value
     * @return TRUE if valid UI field
     */
    public boolean applyDiagnosticsUiChange(GWProDiagnosticsCategories.UserInputFields uiField, String value)
    {
        // Returns false for a null field, a field this category does not handle, or a STATUS value
        // that is not a CategoryState constant name.
        if (uiField != null)
        {
            switch (uiField)
            {
            case STATUS:
                try
                {
                    this.setState(GWProDiagnosticsCategories.CategoryState.valueOf(value));
                    return true;
                }
                catch (Exception ex)
                {
                }
                break;
            
            case COMMENT:
                this.setComment(value);
                return true;
                
            // Only the exact strings enable and disable change the requested flag; any other value
            // leaves it unchanged but still returns true, since the field itself was recognised.
            case TOGGLE_COOLUNIT:
                
                // apply active flags
                if ("enable".equals(value))
                {
                    this.setCoolUnitActiveRequested(true);
                }
                else if ("disable".equals(value))
                {
                    this.setCoolUnitActiveRequested(false);
                }
                
                return true;
                
            default:
                break;
            }
        }
        return false;
    }

    /***
     * Update the signal values from OBU. If the values are not valid, then do not update the values
     * 
     * @param fetchedSignals
     */
    public void updateSignalsFromObu(GWProSignals fetchedSignals)
    {
        // Signals are taken only when getDataFailure returns the Boolean.FALSE object; null or
        // TRUE skips the whole update and leaves the previous values in place.
        if (fetchedSignals != null && fetchedSignals.getDataFailure() == Boolean.FALSE)
        {
            if (this.state == GWProDiagnosticsCategories.CategoryState.TODO)
            {
                this.signalTimestamp = fetchedSignals.getTimestamp();

                // Index 1 selects the first reader's names and vector signal; every other index
                // uses the second reader's. The door-lock signal name is the same for both.
                // parseCoolUnitData and parseDoorLockData each check the reader type, so at most
                // one of them decodes anything.
                if (this.getIndex() == 1)
                {
                    this.setCategorySignals(GWProDiagnosticsCategories.buidlCategorySignalsList(signalNamesReader1,
                            fetchedSignals));
                    
                    parseCoolUnitData(fetchedSignals.getSignal("int_TemperatureVector_Tx", null));
                    parseDoorLockData(fetchedSignals.getSignal("arr_ELB_ICMState", null));
                }
                else
                {
                    this.setCategorySignals(GWProDiagnosticsCategories.buidlCategorySignalsList(signalNamesReader2,
                            fetchedSignals));
                    
                    parseCoolUnitData(fetchedSignals.getSignal("int_TemperatureVector_Tx_2", null));
                    parseDoorLockData(fetchedSignals.getSignal("arr_ELB_ICMState", null));
                }
            }
        }
    }

    /***
     * Parse Cool Unit data dependent to product
     * 
     * @param signal
     *            Tvector_Tx signal data
     */
    private void parseCoolUnitData(OBUSignal signal)
    {
        // Dispatches on product to a decoder. For parseAed45 the number passed is the device id
        // that byte 1 of the message must match: TE30 7, MB_TEJ100 4, TFV150 6, MB_TU85_100 1,
        // MBTDJS 2, MBTDJS_EL 3. Products without a case, a null signal or value, or a non-cooling
        // reader leave all decoded values as they were; exceptions from a decoder are swallowed.
        try
        {
            if (getType() == rs232_type.COOLING_SYSTEM) // only parse these data if reader with coolunit thermometer
            {
                if (signal != null && signal.getValue() != null)
                {
                    switch (getProduct())
                    {
                        case TE30:
                            parseAed45(7, signal.getValue());
                            break;
                        case IBOX:
                            parseIboxAed11(signal.getValue());
                            break;
                        case MB_TEJ100:
                            parseAed45(4, signal.getValue());
                            break;
                        case TFV150:
                            parseAed45(6, signal.getValue());
                            break;
                        case MB_TU85_100:
                            parseAed45(1, signal.getValue());
                            break;
                        case MBTDJS:
                            parseAed45(2, signal.getValue());
                            break;
                        case MBTDJS_EL:
                            parseAed45(3, signal.getValue());
                            break;
                        case TRS:
                            parseAed45TRS(signal.getValue());
                            break;
                        case DATATRAC:
                            parseCarrierAed15(signal.getValue());
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    /***
     * Parse Door lock data dependent to product
     * 
     * @param signal
     */
    private void parseDoorLockData(OBUSignal signal)
    {
        try
        {
            // Only a lock-system reader with product TRANSP_ELB_LOCK reaches parseAed19; every
            // other case leaves the decoded values untouched.
            if (getType() == rs232_type.LOCK_SYSTEM) // only parse these data if reader with door lock
            {
                if (signal != null && signal.getValue() != null)
                {
                    switch (getProduct())
                    {
                        case TRANSP_ELB_LOCK:
                            parseAed19(signal.getValue());
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    // helper method for getting a byte array from hex string, shortened to the bytes read before a parse error
    private byte[] getByteArray(String s, int startIndex, int count)
    {
        byte[] retVal = null;
        try
        {
            // Returns null for a null string, a count of zero or less, or when the very first byte
            // fails to parse. Example with count 11: if bytes 0..8 parse and byte 9 does not, the
            // result is a 9-byte copy of what was read.
            if (s != null && count > 0)
            {
                byte[] value = new byte[count];
                for (int i = 0; i < count; i++)
                {
                    // Byte n of the string starts at character 3n+2: two leading characters, then
                    // two hex digits and one separator per byte. The same formula is used by every
                    // reader helper below.
                    int idx = ((startIndex + i) * 3) + 2;
                    try
                    {
                        // Masking with 0xFF and casting keeps the hex value in a signed Java byte,
                        // so FF becomes -1 while the bit pattern is unchanged.
                        value[i] = (byte) (0xFF & Integer.parseInt(s.substring(idx, idx + 2), 16));
                    }
                    catch (Exception ex)
                    {
                        if (i > 0)
                        {
                            retVal = new byte[i];
                            for (i = 0; i < retVal.length; i++)
                            {
                                retVal[i] = value[i];
                            }
                        }
                        break;
                    }
                    // retVal follows each good byte, so a failure at i > 0 replaces it with the
                    // truncated copy, while a full run returns the whole array.
                    retVal = value;
                }
            }
        }
        catch (Exception ex)
        {
        }
        return retVal;
    }

    // helper method for getting Integer 1byte values from hex string
    private Integer getU8Value(String s, int index)
    {
        // Returns 0..255 from the two hex digits of the given byte index, or null when the string
        // is null, too short or not hex there.
        Integer retVal = null;
        if (s != null)
        {
            try
            {
                int idx = (index * 3) + 2;
                retVal = Integer.parseInt(s.substring(idx, idx + 2), 16);
            }
            catch (Exception ex)
            {
            }
        }
        return retVal;
    }

    // helper method for getting signed Integer 1byte values from hex string
    private Integer getS8Value(String s, int index)
    {
        Integer retVal = null;
        if (s != null)
        {
            try
            {
                int idx = (index * 3) + 2;
                retVal = Integer.parseInt(s.substring(idx, idx + 2), 16);
                // Sign-extends from bit 7: 0xFF read as 255 becomes 0xFFFFFF00 | 255 = -1, while
                // 0x7F stays 127.
                if ((retVal & 0x80) == 0x80)
                {
                    retVal = 0xFFFFFF00 | retVal;
                }
            }
            catch (Exception ex)
            {
            }
        }
        return retVal;
    }

    // helper method for getting Integer 2byte values from hex string
    private Integer getU16Value(String s, int index, boolean isLittleEndian)
    {
        Integer retVal = null;
        if (s != null)
        {
            try
            {
                int idx = (index * 3) + 2;
                // Takes five characters, two bytes and the separator between them, and drops the
                // space. Example: "34 12" gives "3412"; little endian swaps the halves to "1234",
                // which is 4660.
                String s2 = s.substring(idx, idx + 5).replace(" ", "");

                if (isLittleEndian)
                {
                    s2 = s2.substring(2, 4) + s2.substring(0, 2);
                }

                retVal = Integer.parseInt(s2, 16);
            }
            catch (Exception ex)
            {
            }
        }
        return retVal;
    }

    // helper method for getting signed Integer 2byte values from hex string
    private Integer getS16Value(String s, int index, boolean isLittleEndian)
    {
        Integer retVal = null;
        if (s != null)
        {
            try
            {
                int idx = (index * 3) + 2;
                String s2 = s.substring(idx, idx + 5).replace(" ", "");

                if (isLittleEndian)
                {
                    s2 = s2.substring(2, 4) + s2.substring(0, 2);
                }

                retVal = Integer.parseInt(s2, 16);
                // Sign-extends from bit 15: 0xFFF6 (65526) becomes -10 and 0x8000 becomes -32768;
                // values up to 0x7FFF stay positive.
                if ((retVal & 0x00008000) == 0x00008000)
                {
                    retVal = 0xFFFF0000 | retVal;
                }
            }
            catch (Exception ex)
            {
            }
        }
        return retVal;
    }

    // helper method for getting Long 4byte values from hex string
    private Long getU32Value(String s, int index, boolean isLittleEndian)
    {
        Long retVal = null;
        if (s != null)
        {
            try
            {
                int idx = (index * 3) + 2;
                // Eleven characters cover four bytes with three separators. After the spaces are
                // removed, little endian reverses the byte pairs, so "78 56 34 12" yields
                // 0x12345678; a Long keeps values above Integer.MAX_VALUE positive.
                String s2 = s.substring(idx, idx + 11).replace(" ", "");

                if (isLittleEndian)
                {
                    s2 = s2.substring(6, 8) + s2.substring(4, 6) + s2.substring(2, 4) + s2.substring(0, 2);
                }

                retVal = Long.parseLong(s2, 16);
            }
            catch (Exception ex)
            {
            }
        }
        return retVal;
    }

    // helper method to convert IBox1 value from 1/10 Fahrenheit to Kelvin
    private Float temperatureIBox(Integer value)
    {
        Float retVal = null;
        if (value != null)
        {
            // The raw value is tenths of a degree Fahrenheit. Example: 400 → 40.0 °F → 499.67 °R →
            // 277.59 K. Results outside the range give null, as does a null input.
            double valDouble = value;
            valDouble = valDouble * 0.1; // downscale
            valDouble = valDouble + 459.67; // to Rankine
            valDouble = (valDouble * 5) / 9;

            // only accept values between -40 and 70 degrees Celsius
            if (!(valDouble < 233.14999999999998) && !(valDouble > 343.15))
            {
                retVal = (float) valDouble;
            }
        }
        return retVal;
    }

    // parse categories for reader with AED 11 devices,IBox1
    private void parseIboxAed11(String s)
    {
        try
        {
            // All four values are cleared first, so a message with another device type leaves them
            // null instead of holding readings from an earlier message; a value not reached before
            // an exception also stays null.
            this.setSetPointValues(null);
            this.setReturnAirValues(null);
            this.setFuelLevel(null);
            this.setTotalEngineHours(null);

            Integer deviceType = getU8Value(s, 0);
            // Byte 0 must be 0x0B or 0x4B. An unreadable byte 0 makes the unboxed comparison
            // throw, and the catch ends the method with everything still cleared.
            if (deviceType == 0x0B || deviceType == 0x4B)
            {
                Integer fuelLevel = getU8Value(s, 1);
                // The fuel byte counts half percent and is truncated: 150 → 75, 201 → 100. Zero
                // and results above 100 give null.
                fuelLevel = (int) (fuelLevel * 0.5f);
                if (fuelLevel > 0 && fuelLevel <= 100)
                {
                    this.setFuelLevel(fuelLevel);
                }
                else
                {
                    this.setFuelLevel(null);
                }

                // Engine hours are a little-endian 32-bit value at bytes 4..7, scaled by 0.05 and
                // truncated, e.g. raw 20000 → 1000 h. Raw 0, raw of 2,000,000 or more, and raw
                // values whose scaled result rounds to 0x7FFF are stored as null.
                Long value32BitForTotalEngineHours = getU32Value(s, 4, true);
                if (value32BitForTotalEngineHours != 0)
                {
                    double valDouble = value32BitForTotalEngineHours;
                    valDouble = valDouble * 0.05;
                    if (Math.round(valDouble) != 0x7FFF && value32BitForTotalEngineHours < 2000000)
                    {
                        valDouble = value32BitForTotalEngineHours;
                        valDouble = valDouble * 0.05;
                        this.setTotalEngineHours((long) valDouble);
                    }
                    else
                    {
                        this.setTotalEngineHours(null);
                    }
                }
                else
                {
                    this.setTotalEngineHours(null);
                }

                // Bytes 12 and 13 are per-zone flag bytes: bit 0x80 gates the return-air word of
                // zone 1 or 2, bit 0x20 gates its set point. A zone whose bit is clear is stored
                // as null whatever word is present.
                Integer rxCpt = getU8Value(s, 12);
                Integer rxCpu = getU8Value(s, 13);
                if (rxCpt != null && rxCpu != null)
                {
                    Integer value[] = new Integer[2];

                    // Zone words are little-endian at bytes 14 and 18 for return air and at 36 and
                    // 38 for set points; each is read unsigned and converted by temperatureIBox.
                    Integer zone1 = getU16Value(s, 14, true);
                    Integer zone2 = getU16Value(s, 18, true);
                    value[0] = ((rxCpt & 0x80) == 0) ? null : zone1;
                    value[1] = ((rxCpu & 0x80) == 0) ? null : zone2;

                    // convert to Kelvin
                    Float returnAirF[] = new Float[2];
                    returnAirF[0] = temperatureIBox(value[0]);
                    returnAirF[1] = temperatureIBox(value[1]);
                    this.setReturnAirValues(returnAirF);

                    zone1 = getU16Value(s, 36, true);
                    zone2 = getU16Value(s, 38, true);
                    value[0] = ((rxCpt & 0x20) == 0) ? null : zone1;
                    value[1] = ((rxCpu & 0x20) == 0) ? null : zone2;

                    // convert to Kelvin
                    Float SetPointF[] = new Float[2];
                    SetPointF[0] = temperatureIBox(value[0]);
                    SetPointF[1] = temperatureIBox(value[1]);
                    this.setSetPointValues(SetPointF);
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    private static float roundFloat(float f, int places)
    {
        // BigDecimal.valueOf works on the double form of the float, then HALF_UP rounds to the
        // given places; e.g. 3.125 with 2 places gives 3.13. Converting back yields the nearest
        // float, not an exact decimal.
        BigDecimal bigDecimal = BigDecimal.valueOf(f).setScale(places, RoundingMode.HALF_UP);

        return bigDecimal.floatValue();
    }

    // parse categories for reader with AED 15 carrier devices
    private void parseCarrierAed15(String s)
    {
        try
        {
            // The controller flag is not cleared with the other values, so an early return keeps
            // the flag from the previous message.
            this.setSetPointValues(null);
            this.setReturnAirValues(null);
            this.setFuelLevel(null);
            this.setTotalEngineHours(null);

            Integer deviceType = getU8Value(s, 0);
            // Byte 0 must be 0x0F or 0x4F. Byte 1 is skipped; the validity word at bytes 2..3 says
            // which blocks follow, and offset advances past every present block in bit order, so a
            // wrong size for one block shifts every later read.
            if (deviceType == 0x0F || deviceType == 0x4F)
            {
                int offset = 2;

                // parse data
                Integer validity = getU16Value(s, offset, true);
                // An unreadable validity word counts as no blocks: the controller flag is still
                // stored as true, and set points, fuel level and engine hours end up null.
                if (validity == null)
                {
                    validity = 0;
                }
                offset += 2;

                // cpuStatus stays -1 and the operating modes stay null when mask 1 is absent;
                // since the set-point check needs a non-null mode, no set point is accepted then.
                Integer cpuStatus = -1;
                Integer[] cpuOperatingModes =
                { null, null, null };
                Integer iLength;
                if ((validity & 1) == 1)
                {
                    cpuStatus = getU8Value(s, offset);
                    // Status 0x06 ends decoding at once, leaving every value cleared and the
                    // controller flag from the previous message.
                    if (cpuStatus == 0x06)
                    {
                        return; // wait for cpu status, if switched on
                    }
                    offset += 1;

                    cpuOperatingModes[0] = getU8Value(s, offset);
                    offset += 1;

                    cpuOperatingModes[1] = getU8Value(s, offset);
                    offset += 1;

                    cpuOperatingModes[2] = getU8Value(s, offset);
                    offset += 1;

                    // Two more bytes of this block are skipped unread, making the block six bytes
                    // long.
                    offset += 2;
                }

                if ((validity & 2) == 2)
                {
                    // Masks 2 and 4 each mark a block whose first byte is its length; the block is
                    // skipped as one length byte plus that many bytes. An unreadable length skips
                    // only the length byte.
                    iLength = getU8Value(s, offset);
                    offset += 1;
                    if (iLength != null)
                    {
                        offset += iLength;
                    }
                }

                if ((validity & 4) == 4)
                {
                    iLength = getU8Value(s, offset);
                    offset += 1;
                    if (iLength != null)
                    {
                        offset += iLength;
                    }
                }

                if ((validity & 8) == 8)
                {
                    offset += 11;
                }

                // Defaults to true and is stored even when the version block (mask 16) is absent;
                // only an 11-byte block whose first eight bytes read as ASCII STANDARD sets false.
                // A block that stops parsing before eight bytes keeps true.
                boolean carrierAdvancedControllerFlag = true;
                if ((validity & 16) == 16)
                {
                    byte[] cCommonVersion = getByteArray(s, offset, 11);
                    if (cCommonVersion != null && cCommonVersion.length >= 8)
                    {
                        String sCommonVersion = "";
                        try
                        {
                            // only the first 8 characters identify the controller type
                            sCommonVersion = new String(cCommonVersion, 0, 8, "US-ASCII");
                        }
                        catch (Exception ex)
                        {
                        }

                        if ("STANDARD".equals(sCommonVersion))
                        {
                            carrierAdvancedControllerFlag = false;
                        }
                    }
                    offset += 11;
                }

                this.setCarrierAdvancedControllerFlag(carrierAdvancedControllerFlag);
                
                if ((validity & 32) == 32) // battery and mains voltage
                {
                    offset += 3;
                }

                Integer ret;
                Integer[] valueTsp = new Integer[3];
                Float[] _setPoint = null;
                // Three little-endian signed set points follow, one per zone, in 1/32 degree
                // units. A zone is accepted when its operating mode is 1 to 4, or 0 while
                // cpuStatus is 1 or 3. Example: raw -640 → -20.00 °C → 253.15 K. Without this mask
                // the stored array is null rather than three nulls.
                if ((validity & 64) == 64) // TSPs
                {
                    _setPoint = new Float[]
                    {
                    null, null, null };
                    for (int i = 0; i < 3; i++)
                    {
                        ret = getS16Value(s, offset + i * 2, true);
                        valueTsp[i] = ret;
                        if (ret != null && ((ret & 0xFFFF) != 0x00007FFF)) // Value '0x7fff' = not available
                        {
                            if (cpuOperatingModes[i] != null && ((cpuOperatingModes[i] == 1) ||
                                    (cpuOperatingModes[i] == 2) || (cpuOperatingModes[i] == 3)
                                    || (cpuOperatingModes[i] == 4)
                                    || (((cpuOperatingModes[i] == 0) && ((cpuStatus == 1) || (cpuStatus == 3))))))
                            {
                                _setPoint[i] = roundFloat((float) (valueTsp[i] / 32.0 + 273.15), 2);
                            }
                        }
                    }

                    offset += 6;
                }
                this.setSetPointValues(_setPoint);

                // return air
                Boolean bReturnAir = ((validity & 128) == 128); // ReturnAir
                if (bReturnAir)
                {
                    // Seven signed words follow; only entries 1, 3 and 5 are used, as return air
                    // of zones 1 to 3. Each is divided by 32, rounded to two places and kept only
                    // within -50..50 °C before adding 273.15. Example: raw 160 → 5.00 °C → 278.15
                    // K; raw 1920 → 60 °C → null.
                    Integer valueReturnAirMix[] = new Integer[7];

                    for (int i = 0; i < 7; i++)
                    {
                        ret = getS16Value(s, offset + i * 2, true);
                        valueReturnAirMix[i] = ret;
                    }
                    offset += 14;

                    Float[] _returnAir =
                    {
                    null, null, null };
                    Integer[] returnAir3 =
                    { valueReturnAirMix[1], valueReturnAirMix[3], valueReturnAirMix[5] };

                    try
                    {
                        for (int i = 0; i < 3; i++)
                        {
                            if (returnAir3[i] == null)
                            {
                                _returnAir[i] = null;
                            }
                            else
                            {
                                float valTemp = returnAir3[i];
                                valTemp = valTemp / 32;
                                valTemp = roundFloat(valTemp, 2);

                                if (valTemp < -50.0f || valTemp > 50.0f)
                                {
                                    _returnAir[i] = null;
                                }
                                else
                                {
                                    valTemp = valTemp + 273.15f;
                                    _returnAir[i] = valTemp;
                                }
                            }
                        }
                        this.setReturnAirValues(_returnAir);
                    }
                    catch (Exception ex)
                    {
                    }
                }

                if ((validity & 256) == 256) // Thermometer Zone3
                {
                    offset += 6;
                }

                if ((validity & 512) == 512) // FuelLevel
                {
                    // The fuel block is six bytes, but only its third byte (offset + 2) is read.
                    // 0xFF or unreadable → null; bit 7 set → low seven bits as a percentage, e.g.
                    // 0xB2 → 50; bit 7 clear → bit 0 chooses FUEL_LEVEL_CARRIER_NOK when set and
                    // FUEL_LEVEL_CARRIER_OK when clear.
                    Integer ltValue = getU8Value(s, offset + 2);
                    offset += 6;
                    if ((ltValue == null) || (ltValue == 0x000000FF))
                    {
                        this.setFuelLevel(null);
                    }
                    else
                    {
                        if ((ltValue & 0x00000080) != 0) // fuel value is coded in percentage
                        {
                            this.setFuelLevel(ltValue & 0x7F); // Should be Percentage of fuel level
                        }
                        else
                        {
                            if ((ltValue & 1) == 0)
                            {
                                this.setFuelLevel(FUEL_LEVEL_CARRIER_OK);
                            }
                            else
                            {
                                this.setFuelLevel(FUEL_LEVEL_CARRIER_NOK);
                            }
                        }
                    }
                }
                else
                {
                    this.setFuelLevel(null);
                }

                // total engine hours
                if ((validity & 1024) == 1024)
                {
                    // Total engine hours are stored as the raw little-endian 32-bit value with no
                    // scaling, unlike the 0.05 factor of the IBox decoder; an unreadable value
                    // stores null.
                    Long lTetValue = getU32Value(s, offset, true);
                    offset += 4;
                    this.setTotalEngineHours(lTetValue);
                }
                else
                {
                    this.setTotalEngineHours(null);
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    /***
     * Compare setpoint with values defined for each system type
     * 
     * @param tspValue
     *            setpoint value in °C
     * @param systemType
     *            cool system type
     * @return true if value matches boundary of that type and mode
     */
    public boolean isSetpointValid(float tspValue, int systemType)
    {
        // Delegates with operating mode 0, so for type 8 the limits fall through to the -30..30
        // range shared by types 3, 4, 6 and 7.
        return isSetpointValid(tspValue, systemType, 0);
    }

    // parse categories for reader with AED 19 transport ELB devices
    private void parseAed19(String s)
    {
        try
        {
            // The message string is not read; the four values are only cleared, so a lock reader
            // always ends with them null.
            this.setSetPointValues(null);
            this.setReturnAirValues(null);
            this.setFuelLevel(null);
            this.setTotalEngineHours(null);
        }
        catch (Exception ex)
        {
        }
    }

    // parse categories for reader with AED 45 devices
    private void parseAed45(int systemType, String s)
    {
        try
        {
            // All outputs are cleared, including the measured cool-unit state. Arrays, fuel level
            // and cool-unit flag are stored only at the end, so an exception partway leaves them
            // null, while engine hours are stored as soon as their block is read.
            this.setSetPointValues(null);
            this.setReturnAirValues(null);
            this.setFuelLevel(null);
            this.setTotalEngineHours(null);
            this.setCoolUnitActive(null);

            Integer msgId = getU8Value(s, 0);
            Integer devId = getU8Value(s, 1);
            // Byte 0 must be 45 and byte 1 must equal the systemType passed by parseCoolUnitData;
            // a message from another device id is ignored with every value cleared.
            if (msgId == 45 && devId == systemType) // AED45:0x2D
            {
                Float[] ReturnAirAed45 = new Float[3];
                Float[] SetPointAed45 = new Float[3];

                // Byte 2 is the zone 1 header and its data start at byte 3. In each zone header,
                // mask 2 marks a signed set point in half degrees, mask 4 a signed return air in
                // tenths, mask 8 a skipped two-byte field, and mask 16 a one-byte unit status; the
                // data appear in that order.
                Integer Entete1 = getU8Value(s, 2);
                if (Entete1 == null)
                {
                    Entete1 = 0;
                }

                Integer tspZone1 = null, tspZone2 = null, tspZone3 = null;
                Integer returnAirZone1 = null, returnAirZone2 = null, returnAirZone3 = null;
                Integer fuelLevelPercent = null;

                float valTemp;
                Boolean activeCoolUnit = null;

                int byteOffset;
                byteOffset = 3;
                if ((Entete1 & 2) == 2)
                {
                    tspZone1 = getS16Value(s, byteOffset, true);
                    byteOffset += 2;
                }
                if ((Entete1 & 4) == 4)
                {
                    returnAirZone1 = getS16Value(s, byteOffset, true);
                    byteOffset += 2;
                }
                if ((Entete1 & 8) == 8)
                {
                    byteOffset += 2;
                }
                if ((Entete1 & 16) == 16)
                {
                    Integer bTemp = getU8Value(s, byteOffset);
                    // The unit counts as active when the status byte exceeds 2 and is not 7. Only
                    // the first zone that sends a status decides; later zones still step over
                    // their status byte. An unreadable byte makes the unboxing throw and the catch
                    // ends decoding.
                    activeCoolUnit = bTemp > 2 && bTemp != 0x07;
                    byteOffset++;
                }

                SetPointAed45[0] = null;
                // Example: raw -36 → -18.0 °C, checked in Celsius against the system type's
                // limits, stored as 255.15 K. For type 1 the range is -35..30, so raw 80 (40 °C)
                // becomes null.
                SetPointAed45[0] = (tspZone1 == null) ? null : (tspZone1 * 0.5f);
                if (SetPointAed45[0] != null)
                {
                    valTemp = SetPointAed45[0];
                    SetPointAed45[0] = valTemp + 273.15f;
                    if (!isSetpointValid(valTemp, systemType))
                    {
                        SetPointAed45[0] = null;
                    }
                }

                ReturnAirAed45[0] = null;
                if (returnAirZone1 != null)
                {
                    // Return air in tenths: raw 45 → 4.5 °C → 277.65 K; values outside -60..80 °C
                    // stay null. This range is fixed and does not depend on the system type.
                    valTemp = returnAirZone1 * 0.1f;
                    if (valTemp >= -60.0f && valTemp <= 80.0f)
                    {
                        ReturnAirAed45[0] = valTemp + 273.15f;
                    }
                }

                // The zone 2 header follows directly after the zone 1 data, so its position
                // depends on which zone 1 fields were present; an unreadable header counts as
                // empty.
                Entete1 = getU8Value(s, byteOffset);
                if (Entete1 == null)
                {
                    Entete1 = 0;
                }
                byteOffset += 1;

                if ((Entete1 & 2) == 2)
                {
                    tspZone2 = getS16Value(s, byteOffset, true);
                    byteOffset += 2;
                }

                if ((Entete1 & 4) == 4)
                {
                    returnAirZone2 = getS16Value(s, byteOffset, true);
                    byteOffset += 2;
                }
                if ((Entete1 & 8) == 8)
                {
                    byteOffset += 2;
                }
                if ((Entete1 & 16) == 16)
                {
                    if (activeCoolUnit == null)
                    {
                        Integer bTemp = getU8Value(s, byteOffset);
                        activeCoolUnit = bTemp > 2 && bTemp != 0x07;
                    }
                    byteOffset += 1;
                }

                SetPointAed45[1] = null;
                SetPointAed45[1] = (tspZone2 == null) ? null : (tspZone2 * 0.5f);
                if (SetPointAed45[1] != null)
                {
                    valTemp = SetPointAed45[1];
                    SetPointAed45[1] = valTemp + 273.15f;
                    if (!isSetpointValid(valTemp, systemType))
                    {
                        SetPointAed45[1] = null;
                    }
                }

                ReturnAirAed45[1] = null;
                if (returnAirZone2 != null)
                {
                    valTemp = returnAirZone2 * 0.1f;
                    if (valTemp >= -60.0f && valTemp <= 80.0f)
                    {
                        ReturnAirAed45[1] = valTemp + 273.15f;
                    }
                }

                // Zone 3 is decoded like zone 2; its header stays in Entete1 for the extra masks
                // checked after the zone data.
                Entete1 = getU8Value(s, byteOffset);
                if (Entete1 == null)
                {
                    Entete1 = 0;
                }
                byteOffset += 1;

                if ((Entete1 & 2) == 2)
                {
                    tspZone3 = getS16Value(s, byteOffset, true);
                    byteOffset += 2;
                }

                if ((Entete1 & 4) == 4)
                {
                    returnAirZone3 = getS16Value(s, byteOffset, true);
                    byteOffset += 2;
                }
                if ((Entete1 & 8) == 8)
                {
                    byteOffset += 2;
                }
                if ((Entete1 & 16) == 16)
                {
                    if (activeCoolUnit == null)
                    {
                        Integer bTemp = getU8Value(s, byteOffset);
                        activeCoolUnit = bTemp > 2 && bTemp != 0x07;
                    }
                    byteOffset += 1;
                }

                SetPointAed45[2] = null;
                SetPointAed45[2] = (tspZone3 == null) ? null : (tspZone3 * 0.5f);
                if (SetPointAed45[2] != null)
                {
                    valTemp = SetPointAed45[2];
                    SetPointAed45[2] = valTemp + 273.15f;
                    if (!isSetpointValid(valTemp, systemType))
                    {
                        SetPointAed45[2] = null;
                    }
                }

                ReturnAirAed45[2] = null;
                if (returnAirZone3 != null)
                {
                    valTemp = returnAirZone3 * 0.1f;
                    if (valTemp >= -60.0f && valTemp <= 80.0f)
                    {
                        ReturnAirAed45[2] = valTemp + 273.15f;
                    }
                }

                // After zone 3, masks 32 and 64 of the zone 3 header mark two- and four-byte
                // fields that are skipped, and mask 128 a block of 15 bytes for system types 6 and
                // 7 and 10 bytes for the others.
                if ((Entete1 & 32) == 32)
                {
                    byteOffset += 2;
                }
                if ((Entete1 & 64) == 64)
                {
                    byteOffset += 4;
                }

                if ((systemType == 6) || (systemType == 7))
                {
                    if ((Entete1 & 128) == 128)
                    {
                        byteOffset += 15;
                    }
                }
                else
                {
                    if ((Entete1 & 128) == 128)
                    {
                        byteOffset += 10;
                    }
                }

                // Entete2 is a little-endian 16-bit word listing further blocks; only mask 1 is
                // decoded, and all others are skipped by fixed sizes so the offset stays aligned
                // for the type 6 and 7 block. An unreadable word counts as empty.
                Integer Entete2 = getU16Value(s, byteOffset, true);
                if (Entete2 == null)
                {
                    Entete2 = 0;
                }
                byteOffset += 2;

                if ((Entete2 & 1) == 1) // Compteur moteur
                {
                    // Thirty 32-bit counters are read and only the first is used, stored unscaled
                    // as total engine hours; four more bytes are then skipped. Without mask 1 the
                    // hours become null.
                    Long hourCptValueAll[] = new Long[30];
                    
                    for (int i = 0; i < hourCptValueAll.length; i++)
                    {
                        hourCptValueAll[i] = getU32Value(s, byteOffset, true);
                        byteOffset += 4;
                    }

                    Long hourCptValue = hourCptValueAll[0];
                    
                    byteOffset += 4;
                    this.setTotalEngineHours(hourCptValue);
                }
                else
                {
                    this.setTotalEngineHours(null);
                }
                if ((Entete2 & 2) == 2)
                {
                    byteOffset += 88;
                    byteOffset += 4;
                }
                if ((Entete2 & 4) == 4)
                {
                    byteOffset += 2;
                }
                if ((Entete2 & 8) == 8)
                {
                    byteOffset += 2;
                }
                if ((Entete2 & 16) == 16)
                {
                    byteOffset += 1;
                }
                if ((Entete2 & 32) == 32)
                {
                    byteOffset += 2;
                }
                if ((Entete2 & 64) == 64)
                {
                    byteOffset += 2;
                }
                if ((Entete2 & 0x80) == 0x80)
                {
                    byteOffset += 2;
                }
                if ((Entete2 & 0x100) == 0x100)
                {
                    byteOffset += 2;
                }
                if ((Entete2 & 0x200) == 0x200)
                {
                    byteOffset += 2;
                }
                if ((Entete2 & 0x400) == 0x400)
                {
                    byteOffset += 2;
                }
                if ((Entete2 & 0x800) == 0x800)
                {
                    byteOffset += 2;
                }
                if ((Entete2 & 0x1000) == 0x1000)
                {
                    byteOffset += 2;
                }
                if ((Entete2 & 0x2000) == 0x2000)
                {
                    byteOffset += 1;
                }
                if ((Entete2 & 0x4000) == 0x4000)
                {
                    byteOffset += 8;
                }
                if ((Entete2 & 0x8000) == 0x8000)
                {
                    byteOffset += 5;
                    byteOffset += 5;
                }

                // additional block only sent by system types 6 and 7
                if ((systemType == 6) || (systemType == 7))
                {
                    // TempValues is a 32-bit little-endian flag word. Most of its blocks are
                    // skipped two bytes at a time; masks 2 and 16384 give fallback return air for
                    // zones 1 and 2, and masks 4096 and 0x1000000 give fuel level.
                    Long TempValues = getU32Value(s, byteOffset, true);
                    byteOffset += 4;
                    if ((TempValues & 1) == 1)
                    {
                        byteOffset += 4;
                    }

                    if ((TempValues & 2) == 2) // ReturnAir zone 1
                    {
                        // A return air already taken from the zone 1 block wins; this one is read
                        // only to fill a gap, but its two bytes are skipped either way so later
                        // offsets stay right.
                        if (ReturnAirAed45[0] == null)
                        {
                            Integer returnAirValue = getS16Value(s, byteOffset, true);
                            if (returnAirValue != null)
                            {
                                valTemp = returnAirValue * 0.1f;
                                if (valTemp >= -60.0f && valTemp <= 80.0f)
                                {
                                    ReturnAirAed45[0] = valTemp + 273.15f;
                                }
                            }
                        }

                        byteOffset += 2;
                    }

                    if ((TempValues & 4) == 4)
                    {
                        byteOffset += 2;
                    }
                    if ((TempValues & 8) == 8)
                    {
                        byteOffset += 2;
                    }
                    if ((TempValues & 16) == 16)
                    {
                        byteOffset += 2;
                    }
                    if ((TempValues & 32) == 32)
                    {
                        byteOffset += 2;
                    }
                    if ((TempValues & 64) == 64)
                    {
                        byteOffset += 2;
                    }
                    if ((TempValues & 128) == 128)
                    {
                        byteOffset += 2;
                    }
                    if ((TempValues & 256) == 256)
                    {
                        byteOffset += 2;
                    }
                    if ((TempValues & 512) == 512)
                    {
                        byteOffset += 2;
                    }
                    if ((TempValues & 1024) == 1024)
                    {
                        byteOffset += 2;
                    }
                    if ((TempValues & 2048) == 2048)
                    {
                        byteOffset += 2;
                    }
                    if ((TempValues & 4096) == 4096) // fuel level in 1/10 percent
                    {
                        // Fuel in tenths of a percent: raw 755 → 75 (truncated). Values above 1000
                        // are ignored, leaving the one-byte percentage further on as the fallback.
                        Integer bTempValue = getU16Value(s, byteOffset, true);
                        byteOffset += 2;
                        if (bTempValue >= 0 && bTempValue <= 1000)
                        {
                            fuelLevelPercent = (int) (bTempValue / 10.0);
                        }
                    }
                    if ((TempValues & 8192) == 8192)
                    {
                        byteOffset += 2;
                    }
                    if ((TempValues & 16384) == 16384) // ReturnAir zone 2
                    {
                        if (ReturnAirAed45[1] == null)
                        {
                            Integer returnAirValue = getS16Value(s, byteOffset, true);
                            if (returnAirValue != null)
                            {
                                valTemp = returnAirValue * 0.1f;
                                if (valTemp >= -60.0f && valTemp <= 80.0f)
                                {
                                    ReturnAirAed45[1] = valTemp + 273.15f;
                                }
                            }
                        }

                        byteOffset += 2;
                    }
                    if ((TempValues & 32768) == 32768)
                    {
                        byteOffset += 2;
                    }
                    if ((TempValues & 65536) == 65536)
                    {
                        byteOffset += 2;
                    }
                    if ((TempValues & 131072) == 131072)
                    {
                        byteOffset += 2;
                    }
                    if ((TempValues & 262144) == 262144)
                    {
                        byteOffset += 2;
                    }
                    if ((TempValues & 524288) == 524288)
                    {
                        byteOffset += 2;
                    }
                    if ((TempValues & 1048576) == 1048576)
                    {
                        byteOffset += 2;
                    }
                    if ((TempValues & 2097152) == 2097152)
                    {
                        byteOffset += 2;
                    }
                    if ((TempValues & 4194304) == 4194304)
                    {
                        byteOffset += 2;
                    }
                    if ((TempValues & 8388608) == 8388608)
                    {
                        byteOffset += 1;
                    }

                    if ((TempValues & 0x1000000) == 0x1000000) // FuelLevel
                    {
                        if (fuelLevelPercent == null) // take fuel level in percentage if in range [0..100]
                        {
                            // This signed byte is read at the current offset and used only when no
                            // tenths value was accepted and only within 0..100; a negative or
                            // larger value leaves the fuel level null.
                            Integer fuelLvl = getS8Value(s, byteOffset);

                            if (fuelLvl >= 0 && fuelLvl <= 100) // fuel value is coded in percentage
                            {
                                fuelLevelPercent = fuelLvl;
                            }
                        }
                    }
                }

                // All per-zone results are stored together here; the arrays may hold nulls for
                // zones that were missing or out of range.
                this.setSetPointValues(SetPointAed45);
                this.setReturnAirValues(ReturnAirAed45);
                this.setFuelLevel(fuelLevelPercent);
                this.setCoolUnitActive(activeCoolUnit);
            }
        }

        catch (Exception ex)
        {
        }
    }

    // parse categories for reader with AED 45 TRS devices
    private void parseAed45TRS(String s)
    {
        try
        {
            this.setSetPointValues(null);
            this.setReturnAirValues(null);
            this.setFuelLevel(null);
            this.setTotalEngineHours(null);
            this.setCoolUnitActive(null);

            Integer msgId = getU8Value(s, 0);
            Integer devId = getU8Value(s, 1);
            // Accepts message id 45 with device id 5 or 8. The device id, and for id 8 the
            // operating mode, decide both the byte layout and the limits later passed to
            // isSetpointValid.
            if (msgId == 45 && (devId == 5 || devId == 8)) // AED45:0x2D and TRS
            {
                int byteOffset = 3;
                Float[] ReturnAirAed45 = new Float[3];
                Float[] SetPointAed45 = new Float[3];
                Float ret = null;

                Integer tspZone1 = null, tspZone2 = null, tspZone3 = null;
                Integer returnAirZone1 = null, returnAirZone2 = null, returnAirZone3 = null;
                Long totalHours;
                Boolean bZone1Unit = false, bZone2Unit = false, bZone3Unit = false;
                Integer operatingMode = 0;

                // Device 5: validity byte at 2, data from 3. Each zone has an optional one-byte
                // unit flag, true only when the byte equals 1, then an optional signed set point
                // that is read only when the flag is true but always stepped over. Mask 4 marks
                // one byte between zones 1 and 2 that is skipped.
                if (devId == 5)
                {
                    // validity byte
                    Integer vtVal2 = getU8Value(s, 2);
                    if (vtVal2 == null)
                    {
                        vtVal2 = 0;
                    }

                    // tsp zone1
                    if ((vtVal2 & 1) == 1)
                    {
                        bZone1Unit = Integer.valueOf(0x01).equals(getU8Value(s, byteOffset));
                        byteOffset++;
                    }

                    if ((vtVal2 & 2) == 2)
                    {
                        if (bZone1Unit)
                        {
                            tspZone1 = getS16Value(s, byteOffset, true);
                        }

                        byteOffset += 2;
                    }

                    // tsp zone2
                    if ((vtVal2 & 4) == 4)
                    {
                        byteOffset++;
                    }

                    if ((vtVal2 & 8) == 8)
                    {
                        bZone2Unit = Integer.valueOf(0x01).equals(getU8Value(s, byteOffset));
                        byteOffset++;
                    }

                    if ((vtVal2 & 16) == 16)
                    {
                        if (bZone2Unit)
                        {
                            tspZone2 = getS16Value(s, byteOffset, true);
                        }
                        byteOffset += 2;
                    }

                    // tsp Zone 3
                    if ((vtVal2 & 32) == 32)
                    {
                        bZone3Unit = Integer.valueOf(0x01).equals(getU8Value(s, byteOffset));
                        byteOffset++;
                    }

                    if ((vtVal2 & 64) == 64)
                    {
                        if (bZone3Unit)
                        {
                            tspZone3 = getS16Value(s, byteOffset, true);
                        }
                        byteOffset += 2;
                    }
                }
                else if (devId == 8)
                {
                    // Device 8: byte 2 is the operating mode. Mode 1 repeats the device 5 layout
                    // one byte later; mode 2 uses a 16-bit validity word at bytes 3..4 with all
                    // unit flags before all set points. Any other mode reads no set points and
                    // leaves byteOffset at 3.
                    operatingMode = getU8Value(s, 2);

                    if (operatingMode == 0x01) // YOUAD operating mode
                    {
                        // validity byte
                        Integer vtVal2 = getU8Value(s, 3);
                        if (vtVal2 == null)
                        {
                            vtVal2 = 0;
                        }
                        byteOffset = 4;

                        // tsp zone1
                        if ((vtVal2 & 1) == 1)
                        {
                            bZone1Unit = Integer.valueOf(0x01).equals(getU8Value(s, byteOffset));
                            byteOffset++;
                        }

                        if ((vtVal2 & 2) == 2)
                        {
                            if (bZone1Unit)
                            {
                                tspZone1 = getS16Value(s, byteOffset, true);
                            }
                            byteOffset += 2;
                        }

                        // tsp zone2
                        if ((vtVal2 & 4) == 4)
                        {
                            byteOffset++;
                        }

                        if ((vtVal2 & 8) == 8)
                        {
                            bZone2Unit = Integer.valueOf(0x01).equals(getU8Value(s, byteOffset));
                            byteOffset++;
                        }

                        if ((vtVal2 & 16) == 16)
                        {
                            if (bZone2Unit)
                            {
                                tspZone2 = getS16Value(s, byteOffset, true);
                            }
                            byteOffset += 2;
                        }

                        // tsp Zone 3
                        if ((vtVal2 & 32) == 32)
                        {
                            bZone3Unit = Integer.valueOf(0x01).equals(getU8Value(s, byteOffset));
                            byteOffset++;
                        }

                        if ((vtVal2 & 64) == 64)
                        {
                            if (bZone3Unit)
                            {
                                tspZone3 = getS16Value(s, byteOffset, true);
                            }
                            byteOffset += 2;
                        }
                    }
                    else if (operatingMode == 0x02) // Supra operating mode
                    {
                        // validity word
                        Integer vtVal4 = getU16Value(s, 3, true);
                        if (vtVal4 == null)
                        {
                            vtVal4 = 0;
                        }
                        byteOffset = 5;

                        // zone units
                        if ((vtVal4 & 1) == 1)
                        {
                            bZone1Unit = Integer.valueOf(0x01).equals(getU8Value(s, byteOffset));
                            byteOffset++;
                        }
                        if ((vtVal4 & 2) == 2)
                        {
                            bZone2Unit = Integer.valueOf(0x01).equals(getU8Value(s, byteOffset));
                            byteOffset++;
                        }
                        if ((vtVal4 & 4) == 4)
                        {
                            bZone3Unit = Integer.valueOf(0x01).equals(getU8Value(s, byteOffset));
                            byteOffset++;
                        }
                        if ((vtVal4 & 8) == 8)
                        {
                            if (bZone1Unit)
                            {
                                tspZone1 = getS16Value(s, byteOffset, true);
                            }
                            byteOffset += 2;
                        }
                        if ((vtVal4 & 16) == 16)
                        {
                            if (bZone2Unit)
                            {
                                tspZone2 = getS16Value(s, byteOffset, true);
                            }
                            byteOffset += 2;
                        }
                        if ((vtVal4 & 32) == 32)
                        {
                            if (bZone3Unit)
                            {
                                tspZone3 = getS16Value(s, byteOffset, true);
                            }
                            byteOffset += 2;
                        }

                        // Masks 64, 128 and 256 mark single bytes that are skipped so the next
                        // validity word is read at the right place.
                        if ((vtVal4 & 64) == 64)
                        {
                            byteOffset++;
                        }
                        if ((vtVal4 & 128) == 128)
                        {
                            byteOffset++;
                        }
                        if ((vtVal4 & 256) == 256)
                        {
                            byteOffset++;
                        }
                    }
                }

                // check first temperature and add to temp array
                SetPointAed45[0] = null;
                // Set points are in tenths: raw -200 → -20.0 °C → 253.15 K. Limits from
                // isSetpointValid: device 5 and device 8 mode 1 accept -50..100, mode 2 accepts
                // -30..80, other device 8 modes -30..30.
                if (tspZone1 != null)
                {
                    ret = tspZone1 * 0.1f;
                    SetPointAed45[0] = isSetpointValid(ret, devId, operatingMode) ? ret + 273.15f : null;
                }

                SetPointAed45[1] = null;
                if (tspZone2 != null)
                {
                    ret = tspZone2 * 0.1f;
                    SetPointAed45[1] = isSetpointValid(ret, devId, operatingMode) ? ret + 273.15f : null;
                }

                SetPointAed45[2] = null;
                if (tspZone3 != null)
                {
                    ret = tspZone3 * 0.1f;
                    SetPointAed45[2] = isSetpointValid(ret, devId, operatingMode) ? ret + 273.15f : null;
                }

                // Set points are stored before the second block is read, so a failure there still
                // keeps them.
                this.setSetPointValues(SetPointAed45);

                // validity word of the following block
                Integer vtVal = getU16Value(s, byteOffset, true);
                byteOffset += 2;

                // Device 8 in mode 2 takes zone return air from masks 1, 2 and 4, each read only
                // when that zone's unit flag is true; device 8 in any mode other than 1 or 2
                // decodes nothing from this block.
                if (devId != 5 && !(devId == 8 && operatingMode == 0x01))
                {
                    if (devId == 8 && operatingMode == 0x02)
                    {
                        if ((vtVal & 0x01) == 0x01)
                        {
                            if (bZone1Unit)
                            {
                                returnAirZone1 = getS16Value(s, byteOffset, true);
                            }
                            byteOffset += 2;
                        }

                        if ((vtVal & 0x02) == 0x02)
                        {
                            if (bZone2Unit)
                            {
                                returnAirZone2 = getS16Value(s, byteOffset, true);
                            }
                            byteOffset += 2;
                        }

                        if ((vtVal & 0x04) == 0x04)
                        {
                            if (bZone3Unit)
                            {
                                returnAirZone3 = getS16Value(s, byteOffset, true);
                            }
                            byteOffset += 2;
                        }

                        if ((vtVal & 0x08) == 0x08)
                        {
                            byteOffset += 2;
                        }
                        if ((vtVal & 0x10) == 0x10)
                        {
                            byteOffset += 2;
                        }
                        if ((vtVal & 0x20) == 0x20)
                        {
                            byteOffset += 2;
                        }
                        if ((vtVal & 0x40) == 0x40)
                        {
                            byteOffset += 2;
                        }
                        if ((vtVal & 0x80) == 0x80)
                        {
                            byteOffset += 2;
                        }
                        if ((vtVal & 0x100) == 0x100)
                        {
                            byteOffset += 2;
                        }
                        if ((vtVal & 0x200) == 0x200)
                        {
                            byteOffset += 2;
                        }
                    }
                }
                else // TRS type 5 or Youad operating mode
                {
                    // Device 5 and device 8 mode 1: masks 0x10, 0x100 and 0x800 carry return air
                    // for zones 1 to 3 under the same unit-flag rule, and mask 2 a 16-bit
                    // engine-hour count. The remaining masks are skipped as one- or two-byte
                    // fields.
                    if ((vtVal & 0x01) == 0x01)
                    {
                        byteOffset++;
                    }

                    if ((vtVal & 0x02) == 0x02) // total engine hours
                    {
                        Integer hours = getU16Value(s, byteOffset, true);
                        // Hours are stored unscaled and only when mask 2 is present; otherwise
                        // they stay null from the clearing at the top.
                        totalHours = hours != null ? (long) hours : null;
                        this.setTotalEngineHours(totalHours);
                        byteOffset += 2;
                    }

                    if ((vtVal & 0x04) == 0x04)
                    {
                        byteOffset++;
                    }
                    if ((vtVal & 0x08) == 0x08)
                    {
                        byteOffset++;
                    }
                    if ((vtVal & 0x10) == 0x10)
                    {
                        if (bZone1Unit)
                        {
                            returnAirZone1 = getS16Value(s, byteOffset, true);
                        }
                        byteOffset += 2;
                    }

                    if ((vtVal & 0x20) == 0x20)
                    {
                        byteOffset++;
                    }
                    if ((vtVal & 0x40) == 0x40)
                    {
                        byteOffset += 2;
                    }
                    if ((vtVal & 0x80) == 0x80)
                    {
                        byteOffset += 2;
                    }
                    if ((vtVal & 0x100) == 0x100)
                    {
                        if (bZone2Unit)
                        {
                            returnAirZone2 = getS16Value(s, byteOffset, true);
                        }
                        byteOffset += 2;
                    }

                    if ((vtVal & 0x200) == 0x200)
                    {
                        byteOffset += 2;
                    }
                    if ((vtVal & 0x400) == 0x400)
                    {
                        byteOffset += 2;
                    }
                    if ((vtVal & 0x800) == 0x800)
                    {
                        if (bZone3Unit)
                        {
                            returnAirZone3 = getS16Value(s, byteOffset, true);
                        }
                        byteOffset += 2;
                    }

                    if ((vtVal & 0x1000) == 0x1000)
                    {
                        byteOffset++;
                    }
                    if ((vtVal & 0x2000) == 0x2000)
                    {
                        byteOffset++;
                    }
                }

                // check first temperature and add to temp array
                ReturnAirAed45[0] = null;
                // Return air uses the same tenths scale and the same isSetpointValid limits as the
                // set points, e.g. raw 45 → 4.5 °C → 277.65 K.
                if (returnAirZone1 != null)
                {
                    ret = returnAirZone1 * 0.1f;
                    ReturnAirAed45[0] = isSetpointValid(ret, devId, operatingMode) ? ret + 273.15f : null;
                }

                ReturnAirAed45[1] = null;
                if (returnAirZone2 != null)
                {
                    ret = returnAirZone2 * 0.1f;
                    ReturnAirAed45[1] = isSetpointValid(ret, devId, operatingMode) ? ret + 273.15f : null;
                }

                ReturnAirAed45[2] = null;
                if (returnAirZone3 != null)
                {
                    ret = returnAirZone3 * 0.1f;
                    ReturnAirAed45[2] = isSetpointValid(ret, devId, operatingMode) ? ret + 273.15f : null;
                }

                this.setReturnAirValues(ReturnAirAed45);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /***
     * Compare setpoint with values defined for each system type
     * 
     * @param tspValue
     *            setpoint value in °C
     * @param systemType
     *            cool system type
     * @param sopMode
     *            Operating Mode of system (1: Youad / 2: Supra)
     * @return true if value matches boundary of that type and mode
     */
    public boolean isSetpointValid(float tspValue, int systemType, int sopMode)
    {
        boolean result;
        // The defaults -50..100 °C apply to type 5 and to type 8 in mode 1; both bounds are
        // inclusive.
        float minVal = -50, maxVal = 100;
        switch (systemType)
        {
        // Limits by type: 1 → -35..30, 2 → -30..60, 8 in mode 2 → -30..80, types 3, 4, 6, 7 and 8
        // in other modes → -30..30. An unknown type returns false, so every value from it is
        // rejected.
        case 1:
            minVal = -35;
            maxVal = 30;
            break;
        case 2:
            minVal = -30;
            maxVal = 60;
            break;
        case 8:
            if (sopMode == 1) // Youad
            {
                break;
            }
            if (sopMode == 2) // Supra
            {
                minVal = -30;
                maxVal = 80;
                break;
            }
            // other operating modes use the limits of types 3, 4, 6 and 7
        case 3:
        case 4:
        case 6:
        case 7:
            minVal = -30;
            maxVal = 30;
            break;
        case 5:
            break;
        default:
            return false;
        }

        // Example: type 2 with 45.0 → true; type 1 with -40.0 → false; type 5 with 90.0 → true.
        if (tspValue >= minVal && tspValue <= maxVal)
        {
            result = true;
        }
        else
        {
            result = false;
        }
        return result;
    }
}
