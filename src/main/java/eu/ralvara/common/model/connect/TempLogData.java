/*
 * Decodes a little-endian binary logger reply into a list of logger configurations and a list of
 * log entries, and merges follow-up reply chunks into the same object. The byte-array constructor
 * walks a length-prefixed config block, then a length-prefixed entry block, and reads a trailing
 * more-data flag; it uses the configs just parsed to size each temperature entry. addMoreData
 * parses each further chunk with that constructor, adds configs with new ids and appends only the
 * entries that do not repeat the held tail.
 */
package eu.ralvara.common.model.connect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class TempLogData implements Serializable
{

    /**
     * Both lists are null after an error or empty reply, and after copying an object whose lists
     * were empty; the getters hand them out directly.
     */
    private ArrayList<TempLogConfig>    configs   = null;
    private ArrayList<TempLogEntry>     entries   = null;
    /**
     * Stays -1 when copied from null; otherwise read from byte 5, and any non-zero value stops the
     * constructor from parsing.
     */
    private byte                        errorCode = -1;
    private boolean                     bMoreDataFlag = false;

    /**
     * The copy gets new config and entry objects; an empty source list leaves the copy's list
     * null, and a null source leaves every field at its default.
     */
    public TempLogData(TempLogData td)
    {
        if (td != null)
        {
            if ((td.getConfigs() != null)&&(td.getConfigs().size() > 0))
            {
                configs = new ArrayList<TempLogConfig>();
                for (TempLogConfig tlc : td.getConfigs())
                    configs.add(new TempLogConfig(tlc.getId(),tlc.getLicPlate(),tlc.getSensorConfigs()));
            }
            if ((td.getEntries() != null)&&(td.getEntries().size() > 0))
            {
                entries = new ArrayList<TempLogEntry>();
                for (TempLogEntry tle : td.getEntries())
                    entries.add(new TempLogEntry(tle.getTimestamp(),tle.getType(),tle.getConfigId(),tle.getStates(),tle.getValues(),
                            tle.getEventCode(),tle.getEventState(),tle.getEventData()));
            }
            errorCode = td.getErrorCode();
            bMoreDataFlag = td.getMoreDataFlag(); 
        }

    }
    
    public TempLogData(byte[] rawdata)
    {
        configs = new ArrayList<TempLogConfig>();
        entries = new ArrayList<TempLogEntry>();
        
        // Byte 0 is never read; bytes 1-4 hold the base length and byte 5 the error code.
        long fixedFieldsLength = read4ByteLongFromRawData(rawdata,1);           // zakladni delka dat (error code++)
        errorCode = readErrorCodeFromRawData(rawdata,5);                        // kod chyby
        // A base length of at most 6 leaves no room for data sections, so both lists become null
        // rather than empty.
        if ((errorCode != 0)||(fixedFieldsLength <= 6))
        {
            configs = null;
            entries = null;
            bMoreDataFlag = false;
            return;
        }
        
        // The config block length counts its own 4-byte field, hence the budget starts at
        // configDataLength-4 and records start at offset 10.
        long configDataLength = read4ByteLongFromRawData(rawdata,6);            // delka dat konfigurace
        int offset = 10;
        for (long loc = configDataLength-4; loc > 0; )
        {
            int ldlength = read2ByteIntFromRawData(rawdata,offset);             // delka logger configu
            if (ldlength <= 0) break;                                           // prekrocen rozsah
            // A record shorter than 5 bytes cannot hold length, id and plate length, so it is
            // skipped whole.
            if (ldlength >= 5)
            {
                int id = read2ByteIntFromRawData(rawdata,offset+2);             // id konfigu
                String lplate = null;                                           // reg.znacka auta
                int pllength = read1ByteIntFromRawData(rawdata,offset+4);
                if (pllength > 0)
                    lplate = readStringFromRawData(rawdata,offset+5,pllength);
                String[] scs = new String[8];                                   // konfig senzoru
                // Eight sensor strings follow only when the record is longer than header plus
                // plate, each a 2-byte length and that many bytes, with length 0 giving null.
                // Offset moves by the bytes actually read, so it reaches the next record only when
                // these eight fields fill ldlength exactly.
                if (ldlength > (5+pllength))
                {
                    offset += 5+pllength;
                    for (int ii=0; ii<8; ii++)
                    {
                        int lsc = read2ByteIntFromRawData(rawdata,offset);
                        if (lsc > 0) scs[ii] = readStringFromRawData(rawdata,offset+2,lsc);
                        else scs[ii] = null;
                        offset += lsc+2;
                    }
                }
                else offset += ldlength;
                configs.add(new TempLogConfig(id,lplate,scs));                  // pridat logger config
            }
            else offset += ldlength;
            loc -= ldlength;                                                    
        }

        // The config block's length field sits at byte 6, so the entry block length follows at
        // 6+configDataLength; e.g. configDataLength 4 (no configs) puts it at 10 and the first
        // entry at 14.
        int entryDataOffset = (int)configDataLength+6;
        long entryDataLength = read4ByteLongFromRawData(rawdata,entryDataOffset); // delka dat zaznamu
        offset = entryDataOffset+4;
        for (long loc = entryDataLength-4; loc > 0; )
        {
            int leeh = read2ByteIntFromRawData(rawdata,offset);                 // delka zaznamu
            if (leeh <= 0) break;                                               // prekrocen rozsah
            if (leeh > 7)
            {
                long ts = read4ByteLongFromRawData(rawdata,offset+2);           // timestamp
                byte et = readByteFromRawData(rawdata,offset+6);                // typ zaznamu
                if (et == 0)                                                    // 0 = event, 1 = temperature
                {
                    // Only a 13-byte event (length, timestamp, type, code, state, 4 data bytes) is
                    // decoded; other event lengths become an event with zeroed code, state and
                    // data.
                    if (leeh == 13)
                    {
                        byte ecode = readByteFromRawData(rawdata,offset+7);
                        byte estat = readByteFromRawData(rawdata,offset+8);
                        byte[] edata = readByteArrayFromRawData(rawdata,offset+9,4);
                        entries.add(new TempLogEntry(ts,et,ecode,estat,edata));
                    }
                    else
                    {
                        entries.add(new TempLogEntry(ts,et,(byte)0,(byte)0,new byte[]{0,0,0,0})); 
                    }
                }
                else if (et == 1)
                {
                    int configId = read2ByteIntFromRawData(rawdata,offset+7);  // id konfigu
                    // The record does not store its reading count; it comes from the highest used
                    // sensor of the config with this id among configs parsed from this same raw
                    // data, clamped to 0-7, so an unknown id gives one reading.
                    int maxSens = getMaxSensorIndexFromConfig(configId);        // max. index senzoru
                    if (maxSens < 0) maxSens = 0; 
                    if (maxSens > 7) maxSens = 7;
                    byte[] states = new byte[maxSens+1];
                    int[] values = new int[maxSens+1];
                    for (int ii=0; ii<=maxSens; ii++)
                    {
                        // A reading past the record end gets state 0 and value -9000; with leeh 11
                        // only sensor 0 fits, since 0*2+9+2 equals 11.
                        if (((ii*2)+9+2) > leeh) {  states[ii] = 0; values[ii] = -9000; continue; }
                        byte bval = readByteFromRawData(rawdata,offset+9+(ii*2)); 
                        byte bval2 = readByteFromRawData(rawdata,offset+9+(ii*2)+1);
                        // The top 2 bits of the second byte are the state and the remaining 14
                        // bits form the value; e.g. bytes 0x2C 0x83 give state 2 and value 0x32C =
                        // 812.
                        states[ii] = (byte)((bval2 & 0xC0) >> 6);
                        int ival = bval & 0xff;
                        ival |= (bval2 & 0x3F) << 8;
                        values[ii] = ival;
                    }
                    entries.add(new TempLogEntry(ts,et,configId,states,values)); 
                }
            }
            offset += leeh;
            loc -= leeh;
        }
        // A missing byte reads as 0, so the flag is false when the data ends right after the entry
        // block.
        bMoreDataFlag = (readByteFromRawData(rawdata,entryDataOffset+(int)entryDataLength) == 1);
    }

    /**
     * The chunk is parsed on its own, so configs already held here are unseen while decoding it; a
     * chunk without its own config block yields at most one reading per temperature entry.
     */
    public void addMoreData(byte[] rawdata)
    {
        TempLogData td = new TempLogData(rawdata);
        
        // merge configs
        if (configs == null) configs = new ArrayList<TempLogConfig>();
        if ((td.getConfigs() != null)&&(td.getConfigs().size() > 0))
        {
            // Configs match by id only, and a held config wins over a newer one with the same id.
            for (TempLogConfig nc : td.getConfigs())            // vsechny nove configy
            {
                boolean findit = false;
                for (TempLogConfig oc : configs)                // vsechny staro configy
                    if (nc.getId() == oc.getId()) findit = true;    // nasel jsem novy-v-starych
                if (!findit) configs.add(nc);                   // novy se v stare nevyskytuje - pridat
            }
        }
        
        // merge entries
        if (entries == null) entries = new ArrayList<TempLogEntry>();
        if ((td.getEntries() != null)&&(td.getEntries().size() > 0))
        {
            // Leading new entries equal to a held entry from the start of the last-timestamp run
            // onward are skipped, stopping at the first mismatch. E.g. held timestamps 90,100,100
            // and new 100,100,110 with matching 100 entries give entriesFrom 2, so only the 110
            // entry is appended.
            int entriesFrom = 0;
            
            // priprava na merge temperatur
            Long last = getLastEventTimestamp();                    // posledni reading
            int fLast = getFirstIndexLastEventTimestamp();
            if ((last != null)&&(entries != null)&&(entries.size() > 0))
            {
                for (TempLogEntry tle2 : td.getEntries())
                {
                    boolean findit = false;
                    for (int ii=fLast; ii<entries.size(); ii++)
                    {
                        if (entries.get(ii).equals(tle2)) { findit = true; break; }
                    }
                    if (findit) entriesFrom++;
                    else break;
                }
            }
            
            // merge
            for (int idx=entriesFrom; idx<td.getEntries().size(); idx++)
                entries.add(td.getEntries().get(idx));
        }

        // Error code and flag always come from the latest chunk, even when its error left nothing
        // to merge.
        errorCode = td.getErrorCode();
        bMoreDataFlag = td.getMoreDataFlag();
    }
    
    public Long getLastEventTimestamp()
    {
        TempLogEntry tle = null;        
        if ((entries != null)&&(entries.size() > 0))
            tle = entries.get(entries.size()-1);
        return (tle != null) ? Long.valueOf(tle.getTimestamp()) : null;
    }
    
    /**
     * Walks backward to where the run of entries sharing the last timestamp starts, stepping over
     * nulls; e.g. timestamps 90,100,100 give 1, and 0 comes back when all share it or the list is
     * empty.
     */
    private int getFirstIndexLastEventTimestamp()
    {
        TempLogEntry tle = null;        
        if ((entries != null)&&(entries.size() > 0))
            tle = entries.get(entries.size()-1);
        if (tle == null) return 0;
        long last = tle.getTimestamp();
        if (entries.size() > 1)
        {
            for (int ii=entries.size()-2; ii >= 0; ii--)
            {
                TempLogEntry tleI = entries.get(ii);
                if ((tleI == null)||(tleI.getTimestamp() == last)) continue;
                return ii+1;
            }
        }
        return 0;
    }
    
    /**
     * Returns the highest index for which the matching config's isSensorUsed is true, else 0; a
     * match without sensor configs lets the search go on to later configs with the same id.
     */
    private int getMaxSensorIndexFromConfig(int configId)
    {
        if ((configs == null)||(configs.size() <= 0)) return 0;
        for (TempLogConfig tlc : configs)
            if (tlc.getId() == configId)                            // nalezen config
            {
                if ((tlc.getSensorConfigs() == null)||(tlc.getSensorConfigs().length <= 0)) continue;
                int max = 0;
                for (int ii=0; ii<tlc.getSensorConfigs().length; ii++)
                    if (tlc.isSensorUsed(ii)) max = ii;
                return max;
            }
        return 0;
    }
    
    /**
     * An index among the first 8 is true when any config reports that sensor used.
     */
    public boolean[] getUsedSensors()
    {
        boolean[] ret = new boolean[] { false, false, false, false, false, false, false, false };
        if ((configs == null)||(configs.size() <= 0)) return ret;
        for (TempLogConfig tlc : configs)
            if ((tlc.getSensorConfigs() != null)&&(tlc.getSensorConfigs().length > 0))
                for (int ii=0; (ii<tlc.getSensorConfigs().length)&&(ii < 8); ii++)
                    if (tlc.isSensorUsed(ii)) ret[ii] = true;
        return ret;
    }
    
    public TempLogData getCopy() { return new TempLogData(this); }
    
    public ArrayList<TempLogConfig> getConfigs() { return configs; }
    
    public ArrayList<TempLogEntry> getEntries() { return entries; }
    
    public byte getErrorCode() { return errorCode; }
    
    public boolean getMoreDataFlag() { return bMoreDataFlag; }
    
    /**
     * These helpers decode little-endian numbers and signal bytes beyond the array with -1, or 0
     * for readByteFromRawData and null for arrays and strings; the parse loops stop on the -1
     * lengths.
     */
    private long read4ByteLongFromRawData(byte[] rawdata, int offset)
    {
        if (rawdata.length < (offset+4)) return -1;
        long val0 = ((long)(rawdata[offset] & 0xff));
        long val1 = ((long)(rawdata[offset+1] & 0xff)) << 8;
        long val2 = ((long)(rawdata[offset+2] & 0xff)) << 16;
        long val3 = ((long)(rawdata[offset+3] & 0xff)) << 24;
        return val0 | val1 | val2 | val3;
    }
    
    private int read2ByteIntFromRawData(byte[] rawdata, int offset)
    {
        if (rawdata.length < (offset+2)) return -1;
        int val0 = rawdata[offset] & 0xff;
        int val1 = (rawdata[offset+1] & 0xff) << 8;
        return val0 | val1;
    }
    
    private int read1ByteIntFromRawData(byte[] rawdata, int offset)
    {
        if (rawdata.length < (offset+1)) return -1;
        return rawdata[offset] & 0xff;
    }
    
    private byte readByteFromRawData(byte[] rawdata, int offset)
    {
        if (rawdata.length < (offset+1)) return 0;
        return rawdata[offset];
    }
    
    private byte[] readByteArrayFromRawData(byte[] rawdata, int offset, int size)
    {
        if (rawdata.length >= (offset+size))
        {
            return Arrays.copyOfRange(rawdata,offset,offset+size);
        }
        return null;
    }
    
    private String readStringFromRawData(byte[] rawdata, int offset, int size)
    {
        if (rawdata.length >= (offset+size))
        {
            try { return new String(rawdata,offset,size,"ISO-8859-1"); } catch (Exception ex) { return null; }
        }
        return null;
    }
    
    /**
     * The -1 returned past the array end is non-zero, so a truncated reply counts as an error.
     */
    private byte readErrorCodeFromRawData(byte[] rawdata, int offset)
    {
        if (rawdata.length < (offset+1)) return -1;
        return rawdata[offset];
    }

}
