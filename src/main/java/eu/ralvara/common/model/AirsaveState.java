/*
 * Pairs a time with an air-save state and provides a numeric-to-state mapping and a display string
 * for the date.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AirsaveState implements Serializable {


    private Date date;
    private State state;

    public enum State {
        OK,
        PUMPING,
        LEAKAGE_DETECED,
        UNKNOWN
    }

    /**
     * Codes 0, 1 and 2 map to OK, PUMPING and LEAKAGE_DETECED; any other value, for example 3 or
     * -1, stays UNKNOWN.
     */
    public static State translateAirSaveStateFromInt(int value){
        State ret = State.UNKNOWN;
        switch (value){
            case 0:
                ret = State.OK;
                break;
            case 1:
                ret = State.PUMPING;
                break;
            case 2:
                ret = State.LEAKAGE_DETECED;
                break;
            default:
                /* Nothing to do */
        }
        return ret;
    }

    public AirsaveState(Date date, State state){
        this.date = date;
        this.state = state;
    }

    public Date getDate(){
        return this.date;
    }

    /**
     * Builds a new formatter on each call, using the default zone and locale; a null date gives
     * "n/a" instead of failing.
     */
    public String getDateFormatted(){
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss"); //TODO: localise this
        String ret = "n/a";
        if(date != null){
            ret = df.format(date);
        }
        return ret;
    }

    public State getState(){
        return this.state;
    }
}
