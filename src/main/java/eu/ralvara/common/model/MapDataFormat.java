/*
 * Bundles the position, address, navigation and status values for a map view into one serializable
 * object, with mostly public fields. equals and hashCode define value equality over the same set
 * of fields. gpsHeight is the only private value, and getGpsHeight reads it back rounded.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.Date;

/**
 * This is the format for all data necessary for the map view.
 * When adding values you have to update the equals method.
 *
 */
public class MapDataFormat implements Serializable {
    /**
     * The version id comes from a shared constant rather than being computed from the class
     * layout, so changing the fields does not by itself change it.
     */
    private static final long serialVersionUID = Constants.serialVersionUID;

    /**
     * String fields start as empty strings rather than null, though equals and hashCode still
     * handle null if a caller assigns it.
     */
    public String assetName = "";
    public String navigationDestinationName = "";
    private double gpsHeight;
    public double longitude;
    public double latitude;
    public boolean positionAvailable;
    public double direction;
    public double speedInKmH;
    public String geoStreet = "";
    public String geoHouseNumber = "";
    public String geoPostalCode = "";
    public String geoCity = "";
    public String geoCountry = "";
    public Date   timestamp;
    public boolean dataFailure;
    public int updateInterval;

    // eta of navigation
    public String navigationEta = "";

    public Event.State status;

    public int getGpsHeight() {
        // Math.round rounds half up, so 12.5 gives 13 and -12.5 gives -12; the long result is then
        // narrowed to int.
        return Long.valueOf(Math.round(gpsHeight)).intValue();
    }

    public void setGpsHeight(double alt) {
        gpsHeight = alt;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MapDataFormat that = (MapDataFormat) o;

        // Every field except gpsHeight and speedInKmH takes part in the comparison; hashCode uses
        // the same set.
        if (dataFailure != that.dataFailure) return false;
        if (updateInterval != that.updateInterval) return false;
        // Double.compare treats NaN as equal to NaN and treats 0.0 as different from -0.0, which
        // matches the doubleToLongBits values used in hashCode.
        if (Double.compare(that.longitude, longitude) != 0) return false;
        if (Double.compare(that.latitude, latitude) != 0) return false;
        if (positionAvailable != that.positionAvailable) return false;
        if (Double.compare(that.direction, direction) != 0) return false;
        if (assetName != null ? !assetName.equals(that.assetName) : that.assetName != null)
            return false;
        if (navigationDestinationName != null ? !navigationDestinationName.equals(that.navigationDestinationName) : that.navigationDestinationName != null)
            return false;
        if (geoStreet != null ? !geoStreet.equals(that.geoStreet) : that.geoStreet != null)
            return false;
        if (geoHouseNumber != null ? !geoHouseNumber.equals(that.geoHouseNumber) : that.geoHouseNumber != null)
            return false;
        if (geoPostalCode != null ? !geoPostalCode.equals(that.geoPostalCode) : that.geoPostalCode != null)
            return false;
        if (geoCity != null ? !geoCity.equals(that.geoCity) : that.geoCity != null) return false;
        if (geoCountry != null ? !geoCountry.equals(that.geoCountry) : that.geoCountry != null)
            return false;
        if (navigationEta != null ? !navigationEta.equals(that.navigationEta) : that.navigationEta != null)
            return false;
        if (timestamp != null ? !timestamp.equals(that.timestamp) : that.timestamp != null)
            return false;
        // status is compared by reference.
        return status == that.status;

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Combines the fields that equals compares using a multiplier of 31, so equal instances
        // get equal hashes.
        result = (dataFailure ? 1 : 0);
        result = 31 * result + updateInterval;
        temp = Double.doubleToLongBits(longitude);
        // Folds the 64 bits of the double into an int by XOR-ing its high and low halves.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(latitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (positionAvailable ? 1 : 0);
        result = 31 * result + (assetName != null ? assetName.hashCode() : 0);
        result = 31 * result + (navigationDestinationName != null ? navigationDestinationName.hashCode() : 0);
        result = 31 * result + (geoStreet != null ? geoStreet.hashCode() : 0);
        result = 31 * result + (geoHouseNumber != null ? geoHouseNumber.hashCode() : 0);
        result = 31 * result + (geoPostalCode != null ? geoPostalCode.hashCode() : 0);
        result = 31 * result + (geoCity != null ? geoCity.hashCode() : 0);
        result = 31 * result + (geoCountry != null ? geoCountry.hashCode() : 0);
        result = 31 * result + (navigationEta != null ? navigationEta.hashCode() : 0);
        result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        temp = Double.doubleToLongBits(direction);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
