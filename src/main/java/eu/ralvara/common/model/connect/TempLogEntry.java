/*
 * Holds one decoded logger record: an event (type 0) with code, state and 4 data bytes, or a
 * temperature record (type 1) with a config id and index-aligned arrays of 2-bit sensor states and
 * 14-bit raw values. Constructors copy the given arrays, equals compares every field, and toString
 * renders either kind with its timestamp read as seconds.
 */
package eu.ralvara.common.model.connect;

import java.io.Serializable;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class TempLogEntry implements Serializable
{

    public static enum TempLogEntryType { UNKNOWN, EVENT, TEMPREC }
    
    /**
     * US symbols keep a dot as decimal separator whatever the default locale; the pattern always
     * prints a sign, one decimal and the unit.
     */
    private final static DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
    private final static DecimalFormat decf = new DecimalFormat("+0.0 °C;-0.0 °C",symbols);
    static { decf.setRoundingMode(RoundingMode.HALF_UP); }  
    /**
     * Formats in the JVM default time zone.
     */
    private final static SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    
    private long                timestamp = 0;              // 4 bajty
    private byte                type = 0;                   // 1 bajt
    private byte                eventCode = 0;              // 1 bajt, typ == 0
    private byte                eventState = 0;             // 1 bajt, typ == 0
    private byte[]              eventData = null;           // 4 bajty, typ == 0
    private int                 configId = 0;
    private byte[]              states = null;              // 2 bity na test. cidlo, typ == 1
    /**
     * Raw readings, one per entry in states.
     */
    private int[]               values = null;
    
    /**
     * Event form: configId stays 0 and states and values stay null.
     */
    public TempLogEntry(long t, byte tt, byte ce, byte es, byte[] d)
    {
        timestamp = t;
        type = tt;
        eventCode = ce;
        eventState = es;
        eventData = (d != null) ? Arrays.copyOf(d,d.length) : null;
    }
    
    /**
     * Temperature form: event code and state stay 0 and eventData stays null.
     */
    public TempLogEntry(long t, byte tt, int cid, byte[] st, int[] vl)
    {
        timestamp = t;
        type = tt;
        configId = cid;
        states = (st != null) ? Arrays.copyOf(st,st.length) : null;
        values = (vl != null) ? Arrays.copyOf(vl,vl.length) : null;
    }
    
    /**
     * Sets every field, which lets TempLogData copy entries of either type.
     */
    public TempLogEntry(long t, byte tt, int cid, byte[] st, int[] vl, byte ce, byte es, byte[] d)
    {
        timestamp = t;
        type = tt;
        configId = cid;
        states = (st != null) ? Arrays.copyOf(st,st.length) : null;
        values = (vl != null) ? Arrays.copyOf(vl,vl.length) : null;
        eventCode = ce;
        eventState = es;
        eventData = (d != null) ? Arrays.copyOf(d,d.length) : null;
    }

    /**
     * Overloads rather than overrides Object.equals, so it is picked only where the argument is
     * statically a TempLogEntry, as in TempLogData.addMoreData; the argument must not be null.
     */
    public boolean equals(TempLogEntry tle)
    {
        return ((timestamp == tle.getTimestamp())&&(type == tle.getType())&&(configId == tle.getConfigId())
                &&Arrays.equals(states,tle.getStates())&&Arrays.equals(values,tle.getValues())
                &&(eventCode == tle.getEventCode())&&(eventState == tle.getEventState())
                &&Arrays.equals(eventData,tle.getEventData()));
    }
    
    public long getTimestamp() { return timestamp; }
    
    public byte getType() { return type; }
    
    public TempLogEntryType getEntryType()
    {
        if (type == 0) return TempLogEntryType.EVENT;
        else if (type == 1) return TempLogEntryType.TEMPREC;
        return TempLogEntryType.UNKNOWN;
    }
    
    public byte getEventCode() { return eventCode; }
    
    public byte getEventState() { return eventState; }
    
    public byte[] getEventData() { return eventData; }
    
    public int getConfigId() { return configId; }
    
    public byte[] getStates() { return states; }
    
    public int[] getValues() { return values; }
    
    @Override
    public String toString()
    {
        // Needs eventData of at least 4 bytes, which both event paths in TempLogData supply; the
        // seconds timestamp is scaled to milliseconds for Date.
        if (type == 0)
        {
            return "ED c:"+eventCode+" s:"+eventState+" d:["+String.format("%02X %02X %02X %02X",eventData[0],eventData[1],eventData[2],eventData[3])
                    +"] ts:"+sdf.format(new Date(timestamp*1000));
        }
        else if (type == 1)
        {
            String ret = "RD c:"+configId;
            // Readings are listed only when both arrays exist, have equal length and hold 1 to 8
            // items.
            if ((states != null)&&(values != null)&&(states.length > 0)&&(states.length <= 8)&&(values.length == states.length))
            {
                for (int ii=0; ii<states.length; ii++)
                {
                    String tmp = "-";
                    // Only states 1 and 2 show a temperature, computed as value/10-60; e.g. 812
                    // gives +21.2 °C and 500 gives -10.0 °C, while other states, including the
                    // -9000 placeholder's state 0, print a dash.
                    if ((states[ii] == 1)||(states[ii] == 2))
                    {
                        tmp = decf.format((values[ii] / 10.0) - 60.0);
                    }
                    ret += " s"+ii+":"+states[ii]+" v"+ii+":"+tmp;
                }
            }
            ret += " ts:"+sdf.format(new Date(timestamp*1000));
            return ret;
        }
        // Any type other than 0 or 1 renders as Error.
        return "Error";
    }
    
}
