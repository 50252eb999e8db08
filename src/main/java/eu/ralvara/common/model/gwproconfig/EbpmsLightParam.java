/*
 * Holds one light parameter as a 16-bit value with a source and a write-protect level, either
 * decoded from a packed decimal string or set directly. The package-private string constructor
 * unpacks the number, and setValue switches the object between a configured value and a pending
 * reset. isDefault, equals and isConfiguredValue classify or compare that state, and getCopy
 * duplicates all four fields.
 */
package eu.ralvara.common.model.gwproconfig;

public class EbpmsLightParam
{
    public enum ebpmsParamSource
    {
        CONFIGURED,
        EBS,
        DETECTED,
        DEFAULT
    };
    
    public enum ebpmsParamProtected
    {
        CONFIGURED,
        EBS,
        DETECTED,
        DEFAULT,
        ALL_ALLOWED
    };
    
    /**
     * Null means the code was unknown, unset or unparsable.
     */
    private ebpmsParamSource             source = null;
    private ebpmsParamProtected          writeProtect = null;
    private Integer                      value = null;
    /**
     * Set only by setValue(null) and cleared by a non-null setValue; getCopy keeps it but equals
     * ignores it.
     */
    private boolean                      resetRequested = false;
    //------------------------------------------------------------------------
    public EbpmsLightParam()
    {
        source = null;
        writeProtect = null;
        value = null;
        resetRequested = false;
    }
    //------------------------------------------------------------------------
    EbpmsLightParam(String strParam)
    {
        try
        {
            if( strParam != null
            &&  strParam.length() > 0 )
            {
                // Packed layout: bits 0-15 are the value, bits 24-27 the source code and bits
                // 28-31 the protect code, while bits 16-23 are dropped. For example "1073741829"
                // is 0x40000005, giving value 5, source CONFIGURED (0) and protect DEFAULT (4).
                long lParam = Long.parseLong( strParam );
                value = (int) (lParam & 0x0000FFFF);
                int nSource = (int) ((lParam >> 24) & 0x0000000F);
                int nProtected = (int) ((lParam >> 28) & 0x0000000F);
                // Source codes 3 and 5-15 leave source null.
                switch( nSource )
                {
                    case 0x00:
                         source = ebpmsParamSource.CONFIGURED;
                         break;
                    case 0x01:
                         source = ebpmsParamSource.EBS;
                         break;
                    case 0x02:
                         source = ebpmsParamSource.DETECTED;
                         break;
                    case 0x04:
                         source = ebpmsParamSource.DEFAULT;
                         break;
                    default:
                         source = null;
                }
                // Protect code 7 maps to ALL_ALLOWED, while 3, 5, 6 and 8-15 leave writeProtect
                // null.
                switch( nProtected )
                {
                    case 0x00:
                         writeProtect = ebpmsParamProtected.CONFIGURED;
                         break;
                    case 0x01:
                         writeProtect = ebpmsParamProtected.EBS;
                         break;
                    case 0x02:
                         writeProtect = ebpmsParamProtected.DETECTED;
                         break;
                    case 0x04:
                         writeProtect = ebpmsParamProtected.DEFAULT;
                         break;
                    case 0x07:
                         writeProtect = ebpmsParamProtected.ALL_ALLOWED;
                         break;
                    default:
                         writeProtect = null;
                }
                // Only the exact number 1946157056 (0x74000000, source DEFAULT and protect
                // ALL_ALLOWED) clears the value, so the same codes with non-zero low bits keep
                // that value.
                if( lParam == 0x74000000 )  // default source, all allowed, no value given
                {
                    value = null;
                }
                return;
            }
        }
        catch( Exception e )
        {
        }
        // Reached for null, empty or non-numeric input, whose NumberFormatException is swallowed
        // above; all three fields end null and resetRequested stays false.
        source = null;
        writeProtect = null;
        value = null;
    }
    //------------------------------------------------------------------------
    public void setValue( Integer value )
    {
        this.value = value;
        // A value marks the parameter as user-configured and locked to CONFIGURED, while null
        // becomes a reset request back to the default source.
        if( value != null )
        {
            resetRequested = false;
            writeProtect = ebpmsParamProtected.CONFIGURED;
            source = ebpmsParamSource.CONFIGURED;
        }
        else
        {
            resetRequested = true;
            writeProtect = ebpmsParamProtected.ALL_ALLOWED;
            source = ebpmsParamSource.DEFAULT;
        }
    }
    //------------------------------------------------------------------------
    public boolean isDefault()
    {
        // A fresh object or a decoded 0x74000000 counts as default, but after setValue(null)
        // resetRequested makes this false until a value is set again.
        boolean isDefault = source == null                     || source == ebpmsParamSource.DEFAULT;
        isDefault = isDefault && (writeProtect == null         || writeProtect == ebpmsParamProtected.ALL_ALLOWED);
        isDefault = isDefault && (value == null || value == 0) && !resetRequested;
        return isDefault;
    }
    //------------------------------------------------------------------------
    public boolean equals( EbpmsLightParam parameter )
    {
        // The parameter type is EbpmsLightParam, not Object, so this overloads Object.equals;
        // enums compare by identity and values by their int.
        if(  parameter != null
        &&   parameter.getSource() == source
        &&   parameter.getWriteProtect() == writeProtect
        && ((value == null && parameter.getValue() == null)
        ||  (value != null && parameter.getValue() != null && value.intValue() == parameter.getValue().intValue())) )
        {
            return true;
        }
        return false;
    }
    //------------------------------------------------------------------------
    public ebpmsParamSource getSource()
    {
        return source;
    }
    //------------------------------------------------------------------------
    public ebpmsParamProtected getWriteProtect()
    {
        return writeProtect;
    }
    //------------------------------------------------------------------------
    public Integer getValue()
    {
        return value;
    }
    //------------------------------------------------------------------------
    public boolean isConfiguredValue()
    {
        // True after a non-null setValue, or for a decoded string whose source and protect codes
        // are both 0, such as "5".
        return value != null && writeProtect == ebpmsParamProtected.CONFIGURED && source == ebpmsParamSource.CONFIGURED;
    }
    //------------------------------------------------------------------------
    public boolean isResetRequested()
    {
        return resetRequested;
    }
    //------------------------------------------------------------------------
    public EbpmsLightParam getCopy()
    {
        // Integer and the enums are immutable, so sharing their references leaves the copy
        // independent of this object.
        EbpmsLightParam copy = new EbpmsLightParam();
        copy.source = source;
        copy.writeProtect = writeProtect;
        copy.value = value;
        copy.resetRequested = resetRequested;
        return copy;
    }
    //------------------------------------------------------------------------
}
