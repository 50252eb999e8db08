/*
 * Serializable alarm record whose type and state are plain int codes from the constants below.
 * Instances start empty and are filled through setters, either directly or by the two static
 * factories.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.Date;

public class Alarm implements Serializable {

    /**
     * Type codes are not contiguous: no constant is defined for 3 to 6, and setType accepts any
     * int without checking.
     */
    public static final int ALARM_TYPE_UNKOWN = 0;
    public static final int ALARM_TYPE_COOLUNIT = 1;
    public static final int ALARM_TYPE_TEMPERATURE_APP = 2;
    public static final int ALARM_TYPE_IGURT = 7;
    public static final int ALARM_TYPE_TCC_TEXT = 8;
    /**
     * A new Alarm has state 0, which equals ALARM_STATE_UNKOWN, until setState is called.
     */
    public static final int ALARM_STATE_UNKOWN = 0;
    public static final int ALARM_STATE_RECEIVED = 1;
    public static final int ALARM_STATE_READ = 2;
    public static final int ALARM_STATE_ACK_SENT = 3;

    private static final long serialVersionUID = Constants.serialVersionUID;

    private String dbId;
    private String uniqueId;
    private int type;
    private int state;
    private String asset;
    private String message;
    private Date timestamp;

    /**
     * Leaves every field null or 0, so type and state read as the UNKOWN codes until they are set.
     */
    public Alarm(){

    }

    /**
     * Passes each argument to its setter with no validation; null strings and dates are stored as
     * given.
     */
    public static Alarm createInstance(String dbId,String uniqueId, int type, int state, String asset, String message, Date timestamp){
        Alarm n = new Alarm();
        n.setDbId(dbId);
        n.setUniqueId(uniqueId);
        n.setType(type);
        n.setState(state);
        n.setAsset(asset);
        n.setMessage(message);
        n.setTimestamp(timestamp);
        return n;
    }

    /**
     * Builds a cool-unit alarm with an empty dbId, a fixed asset, a message ending with the given
     * uniqueId and the current time, so two calls with the same id can still differ in timestamp.
     */
    public static Alarm createDummy(String uniqueId, int state){
        Alarm a = new Alarm();
        a.setDbId("");//TODO: do sth more sensable
        a.setUniqueId(uniqueId);
        a.setType(ALARM_TYPE_COOLUNIT);
        a.setState(state);
        a.setAsset("SomeAsset");
        a.setMessage("Something involving something happend somewhere. " + uniqueId);
        a.setTimestamp(new Date());
        return a;
    }

    public String getDbId(){
        return dbId;
    }

    public void setDbId(String dbId){
        this.dbId = dbId;
    }

    public String getUniqueId(){
        return uniqueId;
    }

    public void setUniqueId(String uniqueId){
        this.uniqueId = uniqueId;
    }

    public int getType(){
        return type;
    }

    public void setType(int type){
        this.type = type;
    }

    public int getState(){
        return state;
    }

    public void setState(int state){
        this.state = state;
    }

    public String getAsset(){
        return asset;
    }

    public void setAsset(String asset){
        this.asset = asset;
    }

    public String getMessage(){
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getTimestamp(){
        return timestamp;
    }

    public void setTimestamp(Date timestamp){
        this.timestamp = timestamp;
    }


}
