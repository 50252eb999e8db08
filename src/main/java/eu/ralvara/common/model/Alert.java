/*
 * Serializable alert record filled through setters; createDummy builds sample alerts whose type
 * and text come from a small fixed table keyed by index.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.UUID;

public class Alert implements Serializable{
    private static final long serialVersionUID = Constants.serialVersionUID;

    private String uniqueId;
    private int type;
    private String message;
    private String pictureUrl;
    /**
     * Defaults to false, and createDummy does not change it.
     */
    private boolean critical;

    //holds the chamber id this alert may belongs to
    private Integer chamber;

    /**
     * creates a dummy alert with a fixed message for the given index
     * @param index
     * @param pictureUrl
     * @return the dummy alert
     */
    public static Alert createDummy(int index, String pictureUrl){
        Alert a = new Alert();
        // Each call draws a new random UUID, so dummies with the same index still have distinct
        // ids.
        a.setUniqueId(UUID.randomUUID().toString());
        a.setType(index);
        a.setPictureUrl(pictureUrl);

        // Only indexes 1 to 7 and 99 get a text, and 3 and 4 share the same message. Any other
        // index leaves message null while type still takes the index.
        switch(index){
            case 1:
                a.setMessage("Glühkerzen oder Einlassluftheizung überprüfen (TK15)");
                break;
            case 2:
                a.setMessage("Bremsdruck zu tief");
                break;
            case 3:
                a.setMessage("Reifentemperatur zu hoch. Bitte überprüfen.");
                break;
            case 4:
                a.setMessage("Reifentemperatur zu hoch. Bitte überprüfen.");
                break;
            case 5:
                a.setMessage("Türe offen!");
                break;
            case 6:
                a.setMessage("Sofort Diesel nachfüllen!");
                break;
            case 7:
                a.setMessage("Restdicke ungenügend");
                break;
            case 99:
                a.setMessage("Dummy Alert");
                break;
        }
        return a;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public boolean isCritical() {
        return critical;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    /**
     * Boxed so that null can mean no chamber; it stays null unless setChamber is called.
     */
    public Integer getChamber() {
        return chamber;
    }

    public void setChamber(Integer chamber) {
        this.chamber = chamber;
    }
}
