package eu.ralvara.common.model.gwprodiagnostics;

import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.gwproconfig.CAN2Config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class CAN2Diagnostics extends CAN2Config {

    /**
     * Decoded values from a frigoblock signal; each temperature field is null when its raw value
     * is 0xFAFF or more.
     */
    public class FrigoBlockSignalData implements Serializable {
        public Float fAnsaugluft1;
        public Float fAnsaugluft2;
        public Float fSetPoint1;
        public Integer flagStatusChamber1;
        public Float fSetPoint2;
        public Integer flagStatusChamber2;
    }

    /**
     * Values from the tail lift signals; the three identity fields hold decimal strings or
     * BADFORMAT, and position holds a single byte value.
     */
    public class BaerCargoliftSignalData implements Serializable {
        public String hardwareVersion;
        public String softwareVersion;
        public String serialNumber;
        public Integer position;
    }

    private ArrayList<OBUSignal> signals2Display = null;
    private Date signalTimestamp = null;
    private String comment;
    GWProDiagnosticsCategories.CategoryState state;
    /**
     * Names passed to buidlCategorySignalsList to pick which OBU signals go into the snapshot; the
     * decoders look up several of them by these same names.
     */
    public static String[] signalNames = {
            "tr_TemperatureFrigoMsg",
            "arr_FrigoblockFk13Id30",
            "arr_FrigoblockFk25i35iId30",
            "arr_FrigoblockFk13Id32",
            "arr_FrigoblockFk25i35iId32",
            "arr_TailLiftIdentity",
            "arr_TailLiftState"
    };

    public void setSignalTimestamp(Date signalTimestamp) {
        this.signalTimestamp = signalTimestamp;
    }

    public Date getSignalTimestamp() { return signalTimestamp; }

    public ArrayList<OBUSignal> getCategorySignals() {
        return signals2Display;
    }

    public void setCategorySignals(ArrayList<OBUSignal> signals) {
        this.signals2Display = signals;
    }

    public void setComment( String _text )  {
        comment = cutString( _text, getMaxLenCommentText() );
    }
    public String getComment() { return comment; }

    public void setState( GWProDiagnosticsCategories.CategoryState _value ) { state = _value; }
    public GWProDiagnosticsCategories.CategoryState getState() { return state; }

    public CAN2Diagnostics getCopy() {
        CAN2Diagnostics copy = new CAN2Diagnostics();
        copy.init( this, mObu );
        return copy;
    }

    public void setConfigFromObuConfig( CAN2Config _aktOBUConfig, OBU _obu ) {
        if( _aktOBUConfig == null ) return;
        if( this.hasCategoryActiveValueChanged(_aktOBUConfig) || state == null || state == GWProDiagnosticsCategories.CategoryState.TODO ) {
            // After an activation change, getInitState receives null instead of the old state.
            if( this.hasCategoryActiveValueChanged(_aktOBUConfig) ) state = null;
            super.init(_aktOBUConfig, _obu);
            state = GWProDiagnosticsCategories.getInitState(state, isActivated);
        }
    }

    public void init( CAN2Diagnostics _other , OBU _obu) {
        // The base copy runs first; the diagnostics fields are then copied or, for a null source,
        // cleared.
        super.init( _other , _obu);
        if( _other != null ) {
            state = _other.getState();
            comment = _other.getComment();
            // The list goes through copySignalsList instead of being shared directly.
            signals2Display = GWProDiagnosticsCategories.copySignalsList( _other.getCategorySignals() );
            signalTimestamp = _other.getSignalTimestamp();
        } else {
            state = null;
            comment = null;
            signals2Display = null;
            signalTimestamp = null;
        }
    }

    public void clearValues(String _groupKey) {
        // Only a null or empty key or GROUP_CAN2 clears; keys of other groups leave this category
        // untouched.
        if( _groupKey == null || _groupKey.length() == 0 || GWProDiagnosticsCategories.DiagnosticsCategories.GROUP_CAN2.toString().equals(_groupKey) ) {
            super.clearValues(_groupKey);
            state = null;
            comment = null;
            signals2Display = null;
            signalTimestamp = null;
        }
    }

    /**
     * Returns true only when the field was applied; keys other than COMMENT and STATUS return
     * false.
     */
    public boolean applyDiagnosticsUiChange(GWProDiagnosticsCategories.UserInputFields _fieldKey, String _value) {
        boolean bSuccess = false;
        if( _fieldKey != null ) {
            switch ( _fieldKey ) {
                case COMMENT:
                    setComment( _value );
                    bSuccess = true;
                    break;
                case STATUS: {
                    try {
                        // valueOf throws for null or unknown names; the exception is swallowed,
                        // the state stays as it was, and false is returned.
                        setState( GWProDiagnosticsCategories.CategoryState.valueOf(_value) );
                        bSuccess = true;
                    } catch( Exception e) {
                    }
                } break;
            }
        }
        return bSuccess;
    }

    /**
     * Returns null when the type has no frigoblock signal, the signal is absent or has a null
     * value, or decoding fails on a short or non-hex string.
     */
    public FrigoBlockSignalData getCurrentFrigoblockSignalData() {
        FrigoBlockSignalData frigoBlockSignalData = null;
        try {
            // find the relevant signal
            String signalName = null;
            // A null type throws here and ends in the catch, which gives null.
            switch( this.getType() ) {
                case FB_FK13: signalName = "arr_FrigoblockFk13Id30"; break;
                case FB_FK25_FK35I: signalName = "arr_FrigoblockFk25i35iId30"; break;
                case FB_FK13_W_TRAILER: signalName = "arr_FrigoblockFk13Id32"; break;
                case FB_FK25_FK35I_W_TRAILER: signalName = "arr_FrigoblockFk25i35iId32"; break;
            }

            OBUSignal relevantSignal = null;
            // Only the first signal with the matching name is used.
            if( signals2Display != null && signals2Display.size() > 0 && signalName != null && signalName.length() > 0 ) {
                for( OBUSignal signal : signals2Display ) {
                    if( signalName.equals( signal.getName() ) ) {
                        relevantSignal =  signal;
                        break;
                    }
                }
            }
            if( relevantSignal != null && relevantSignal.getValue() != null ) {
                frigoBlockSignalData = new FrigoBlockSignalData();
                String hexString = relevantSignal.getValue();

                // Two bytes are read with the later one as the high byte: with three characters
                // per byte after a two-character prefix, chars 20-21 are byte 6 and chars 23-24
                // are byte 7. Example: raw 0x2260 is 8800, and 8800 * 0.03125 - 273 gives 2.0; raw
                // 0xFAFF or above becomes null. The other values use bytes 14-15, 48-49 and 52-53
                // the same way.
                int ansaugluft1 = ( Integer.parseInt(hexString.substring(23,25) + hexString.substring(20,22),16) & 0xFFFF);
                frigoBlockSignalData.fAnsaugluft1 = ansaugluft1 < 0xFAFF ? (float)(ansaugluft1 * 0.03125 - 273.0) : null;
                int ansaugluft2 = ( Integer.parseInt(hexString.substring(47,49) + hexString.substring(44,46),16) & 0xFFFF);
                frigoBlockSignalData.fAnsaugluft2 = ansaugluft2 < 0xFAFF ? (float)(ansaugluft2 * 0.03125 - 273.0) : null;
                int setPoint1 = ( Integer.parseInt(hexString.substring(149,151) + hexString.substring(146,148),16) & 0xFFFF);
                frigoBlockSignalData.fSetPoint1 = setPoint1 < 0xFAFF ? (float)(setPoint1 * 0.03125 - 273.0) : null;
                // Byte 50 (chars 152-153), of which only the two low bits are kept, so the flag
                // ranges from 0 to 3; chamber 2 uses byte 54 in the same way.
                frigoBlockSignalData.flagStatusChamber1 = ( Integer.parseInt(hexString.substring(152,154),16) & 0xFF) & 0x03;
                int setPoint2 = ( Integer.parseInt(hexString.substring(161,163) + hexString.substring(158,160),16) & 0xFFFF);
                frigoBlockSignalData.fSetPoint2 = setPoint2 < 0xFAFF ? (float)(setPoint2 * 0.03125 - 273.0) : null;
                frigoBlockSignalData.flagStatusChamber2 = ( Integer.parseInt(hexString.substring(164,166),16) & 0xFF) & 0x03;
            }
        } catch( Exception e ) {
            frigoBlockSignalData = null;
        }
        return frigoBlockSignalData;
    }

    /**
     * Reads seven or eight bytes starting at _startByteIndex and returns them as an unsigned
     * decimal string, or BADFORMAT if the text is too short or a byte is not hex.
     */
    private String getULongStringFromValue(String _stringValue, int _startByteIndex, boolean _bIgnoreLowNibble ) {
        String retVal = "BADFORMAT";
        // Example: start byte 8 with _bIgnoreLowNibble needs at least 2 + 15 * 3 = 47 characters.
        if( _stringValue != null && _stringValue.length() >= 2+(_startByteIndex+(_bIgnoreLowNibble ? 7 : 8))*3 ) {
            // each byte takes 3 chars after a 2 char prefix
            String hexString = _bIgnoreLowNibble ? "00" + (_stringValue.substring( 2+_startByteIndex*3 , 2+(_startByteIndex+7)*3 )).replace(" ","") : (_stringValue.substring( 2+_startByteIndex*3 , 2+(_startByteIndex+8)*3 )).replace(" ","");
            try {
                retVal = Long.toUnsignedString(UnsignedLongParser.parse( hexString, 16));
            } catch( Exception ex ) {
                retVal = "BADFORMAT";
            }
        }
        return retVal;
    }

    /**
     * Returns an object unless an unexpected exception occurs; its fields stay null when their
     * signal is missing, has a null value or is not VALID.
     */
    public BaerCargoliftSignalData getCurrentBaerCargoliftData() {
        BaerCargoliftSignalData baerCargoliftSignalData = new BaerCargoliftSignalData();

        try {
            // find the relevant signal
            OBUSignal identSignal = null;
            OBUSignal stateSignal = null;
            if( signals2Display != null && signals2Display.size() > 0 ) {
                for( OBUSignal signal : signals2Display ) {
                    if( "arr_TailLiftIdentity".equals( signal.getName() ) ) {
                        identSignal =  signal;
                    }
                    if( "arr_TailLiftState".equals( signal.getName() ) ) {
                        stateSignal =  signal;
                        break;
                    }
                }
            }
            // get the ident data
            if( identSignal != null && identSignal.getValue() != null && identSignal.getState() == OBUSignal.signalState.VALID ) {
                String hexStringIdent = identSignal.getValue();

                try {
                    // Identity data is read as three seven-byte values starting at bytes 8, 16 and
                    // 24.
                    baerCargoliftSignalData.hardwareVersion = getULongStringFromValue( hexStringIdent, 8, true);
                    baerCargoliftSignalData.softwareVersion = getULongStringFromValue( hexStringIdent, 16, true);
                    baerCargoliftSignalData.serialNumber = getULongStringFromValue( hexStringIdent, 24, true );
                } catch( Exception ex ) {
                    baerCargoliftSignalData.hardwareVersion = null;
                    baerCargoliftSignalData.softwareVersion = null;
                    baerCargoliftSignalData.serialNumber = null;
                }
            }
            // get state data
            if( stateSignal != null && stateSignal.getValue() != null && stateSignal.getState() == OBUSignal.signalState.VALID ) {
                String hexStringState = stateSignal.getValue();
                try {
                    // Chars 5-6 are byte 1 of the state value, read as 0 to 255.
                    baerCargoliftSignalData.position = Integer.parseInt( hexStringState.substring( 5, 7), 16 ) & 0xFF;
                } catch( Exception ex ) {
                    baerCargoliftSignalData.position = null;
                }
            }
        } catch( Exception ex ) {
            baerCargoliftSignalData = null;
        }
        return baerCargoliftSignalData;
    }


    public void updateSignalsFromObu(GWProSignals _signals) {
        if( _signals == null || _signals.getDataFailure() != Boolean.FALSE || this.state != GWProDiagnosticsCategories.CategoryState.TODO ) return;
        signalTimestamp = _signals.getTimestamp();
        setCategorySignals( GWProDiagnosticsCategories.buidlCategorySignalsList( signalNames, _signals ) );
    }

    /**
     * Turns each pair of hex digits into one char, so "4142" gives "AB"; a trailing odd digit is
     * dropped, and a non-hex digit makes Character.digit return -1, which gives a char computed
     * from -1 instead of an exception. A null argument throws NullPointerException.
     */
    public static String hexToString(String hex){
        StringBuilder sb = new StringBuilder();
        //Converting string to character array
        char ch[] = hex.toCharArray();
        for( int i = 0; i < ch.length - 1; i += 2){
            //Converting the hex value to decimal and then ASCII value
            sb.append( (char) (Character.digit( ch[i], 16 ) * 16 + Character.digit( ch[i+1], 16 )) );
        }
        return sb.toString();
    }
}
