/*
 * Maps a JSON event record onto public DataPoint fields, one per JSON key named in
 * @SerializedName, for use with Gson. The @Expose markers only matter if the Gson instance is
 * built to skip fields without them. getState reads only the moving-state field and turns its
 * value into the State enum.
 */
package eu.ralvara.common.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Event {

    public enum State {MOV, NA, STAT}

    @SerializedName("AD_GPS_GEO_CITY")
    @Expose
    public DataPoint city;

    @SerializedName("AD_GPS_GEO_COUNTRY")
    @Expose
    public DataPoint country;

    @SerializedName("AD_GPS_GEO_POSTAL_CODE")
    @Expose
    public DataPoint postalCode;

    @SerializedName("AD_GPS_GEO_STREET")
    @Expose
    public DataPoint street;

    @SerializedName("AD_GPS_GEO_HOUSE_NUMBER")
    @Expose
    public DataPoint houseNumber;

    @SerializedName("AD_MOVING_STATE")
    @Expose
    public DataPoint current_moving;

    @SerializedName("BD_GPS_DIRECTION")
    @Expose
    public DataPoint direction;

    @SerializedName("BD_GPS_LATITUDE")
    @Expose
    public DataPoint latitude;

    @SerializedName("BD_GPS_LONGITUDE")
    @Expose
    public DataPoint longitude;

    @SerializedName("BD_GPS_HEIGHT")
    @Expose
    public DataPoint height;

    @SerializedName("BD_GPS_SPEED")
    @Expose
    public DataPoint speed;


    /**
     * The value "MOV" gives MOV and "STAT" gives STAT; a missing field, a null value or any other
     * value, including a differently cased "mov", gives NA.
     */
    public State getState() {
        if (current_moving != null && current_moving.value != null && current_moving.value.equals("MOV")) return State.MOV;
        else if (current_moving != null && current_moving.value != null && current_moving.value.equals("STAT")) return State.STAT;
        else return State.NA;
    }
}
