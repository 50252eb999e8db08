/*
 * Holds one history entry: a timestamp, an integer type code taken from the constants below, text
 * content, a highlight flag, a reference id and a state string. The constructor sets every field
 * and the class offers only getters, so an entry does not change after it is created.
 * DateComparator sorts entries newest first.
 */
package eu.ralvara.common.model;

import java.util.Comparator;
import java.util.Date;

public class HistoryItem
{
    /**
     * These are plain int codes, not an enum, so the constructor stores any int it receives as typ
     * unchanged.
     */
    public static final int UNKNOWN        =  0;
    public static final int MESSAGE        =  1;
    public static final int JOB            =  2;
    public static final int TOUR           =  3;
    public static final int ALARM_UNKNOWN  =  4;
    public static final int ALARM_COOLUNIT =  5;
    public static final int ALARM_TEMPERATURE_APP =  6;
    public static final int SYSNOTE_UNKNOWN = 7;
    public static final int SYSNOTE_ORDERS  = 8;
    public static final int ALARM_IGURT = 9;
    public static final int ALARM_TCC_TEXT = 10;
    public static final int SYSNOTE_DLC = 11;
    public static final int SYSNOTE_TEMPALARM = 12;


    private Date   mDateTime;
    private int    mType    = UNKNOWN;
    private String mContent;
    private boolean mHighlight;
    private String  mRefId;
    private String mState;

    public HistoryItem(Date dateTime, int typ, String content, boolean highlight, String refid, String state)
    {
        mDateTime  = dateTime;
        mType      = typ;
        mContent   = content;
        mHighlight = highlight;
        mRefId     = refid;
        mState     = state;
    }

    public Date getDateTime()
    {
        return mDateTime;
    }

    public int getType()
    {
        return mType;
    }

    public String getContent()
    {
        return mContent;
    }

    public String getRefId(){
        return mRefId;
    }

    public String getState(){return mState;}

    /**
     * Keeps the total length at maxLen by taking maxLen-1 characters and adding one ellipsis
     * character. For example, content of 10 characters with maxLen 6 gives the first 5 characters
     * followed by the ellipsis.
     */
    public String getEllipsizedContent(int maxLen){
        if (mContent.length()<=maxLen) return mContent;
        return mContent.substring(0,maxLen-1)+"…";
    }

    public boolean isHighlight() {
        return mHighlight;
    }

    public static class DateComparator implements Comparator<HistoryItem>
    {
        @Override
        public int compare(HistoryItem item1, HistoryItem item2)
        {
            // The arguments are swapped relative to natural Date order, so later dates compare as
            // smaller and come first after sorting.
            return item2.getDateTime().compareTo(item1.getDateTime());
        }
    }




}
