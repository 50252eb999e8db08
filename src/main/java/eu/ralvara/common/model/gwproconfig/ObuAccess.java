/*
 * Tracks access to an OBU's configuration: host names, the PIN stored on the device, the PIN a
 * user entered and a PIN staged for writing. updateHostInfo loads fresh values and marks the
 * config unread, and setPinFromConfig records the device PIN and marks it read. A PIN is required
 * while a host and device PIN are set and the user PIN differs from it. confirmObuPin clears that
 * requirement by storing a matching user PIN, and setObuPin stages a new PIN only when no
 * confirmation is outstanding.
 */
package eu.ralvara.common.model.gwproconfig;

import eu.ralvara.common.model.OBU;

import java.io.Serializable;

public class ObuAccess implements Serializable {

    /**
     * A null defaultAccess keeps the current field values and replaces only the OBU.
     */
    public void init( ObuAccess defaultAccess, OBU obu ) {

        mObu = obu;

        if( defaultAccess != null ) {

            hostName = defaultAccess.hostName;
            lastHostName = defaultAccess.lastHostName;
            obuPin = defaultAccess.obuPin;
            userPin = defaultAccess.userPin;
            pin2Write = defaultAccess.pin2Write;

            configRead = defaultAccess.configRead;
        }
    }

    public ObuAccess getCopy() {

        ObuAccess copyAccess = new ObuAccess();

        // The copy refers to the same OBU object as this one.
        copyAccess.init( this, mObu );

        return copyAccess;
    }

    public void updateHostInfo( String hostName, String lastHost, String obuPI, String userPin, String pin2Write ) {

        this.obuPin = obuPI;
        this.userPin = userPin;
        this.pin2Write = pin2Write;
        this.hostName = hostName;
        this.lastHostName = lastHost;
        configRead = false;
    }

    public String getHostName() {
        return hostName;
    }

    public String getPin2Write() {
        return pin2Write;
    }

    public boolean isPinCorrect( String pin ) {

        return pin != null && pin.equals( obuPin );
    }

    public boolean isObuPinSet() {
        return obuPin != null && obuPin.length() > 0;
    }

    /**
     * Becomes false once the user PIN equals the device PIN, e.g. after a successful
     * confirmObuPin.
     */
    public boolean isObuPinRequired() {
        return hostName != null && ( hostName).length() > 0 &&
                obuPin != null && ( obuPin).length() > 0 &&
                !obuPin.equals( userPin );
    }

    public void setPinFromConfig( String pin ) {

        obuPin = pin;
        configRead = true;
    }

    public boolean resetPin2Write( String group ) {

        // Null, an empty string or the GROUP_ALL name clears the staged PIN; any other group
        // leaves it in place.
        if(( group == null ) || ( group.length() == 0 ) || GWProConfigCategories.UserInputFields.GROUP_ALL.toString().equals( group )) {
            pin2Write = null;
            return true;
        }

        return false;
    }

    public boolean setObuPin( String hostName, String newPin ) {

        // check if request is OK
        if(( hostName != null ) && ( this.hostName != null ) && this.hostName.length() > 0 && this.hostName.equals( hostName )) {
            // Needs an exact host match and no outstanding confirmation; the device PIN itself
            // stays unchanged.
            if( !isObuPinRequired() && ( newPin != null )) {

                pin2Write = newPin;

                return true;
            }
        }

        return false;
    }

    public boolean confirmObuPin( String hostName, String pin ) {

        if(( hostName != null ) && ( this.hostName != null ) && this.hostName.length() > 0 && this.hostName.equals( hostName )) {
            if( isObuPinRequired()) {

                // obuPin is non-null here because isObuPinRequired has just checked it.
                if( obuPin.equals( pin )) {

                    userPin = pin;
                    return true;
                }
            } else {

                // No PIN is needed, so any pin value is accepted for the matching host.
                return true;
            }
        }

        return false;
    }

    public boolean isConfigRead() {
        return configRead;
    }

    private OBU mObu = null;
    private String hostName = null;
    private String lastHostName = null;
    private String obuPin = null;
    private String userPin = null;
    private String pin2Write = null;
    private boolean configRead = false;
}
