/*
 * Describes a gateway device by type, with the manufacturer fixed by a field initializer.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class OBU implements Serializable
{
    public static String SSID_PREFIX_GWBASIC = "GWBASIC";
    public static String SSID_PREFIX_GWPRO   = "GWPRO";

    public enum OBUType { UNKOWN, GW_PRO, GW_BASIC };

    private OBUType type = OBUType.UNKOWN;
    private String manufacturer = "Sample Devices Inc";

    public OBU(OBUType type) {
        this.type = type;
    }

    public OBUType getType() {
        return type;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    /**
     * GW_PRO and GW_BASIC map to their SSID prefix constants; UNKOWN or a null type gives null.
     */
    public String getObuPrefix() {
        return type==OBUType.GW_PRO ? SSID_PREFIX_GWPRO : ( type==OBUType.GW_BASIC ? SSID_PREFIX_GWBASIC : null );
    }

}
