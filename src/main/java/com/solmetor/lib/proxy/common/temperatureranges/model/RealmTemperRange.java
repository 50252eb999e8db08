/*
 * Describes a temperature range with an id, display names given either as plain text or as Android
 * string-resource names, and optional minimum and maximum bounds. The getInternationalized methods
 * look up a resource name through ResourceUtils and fall back to the plain text. compareRange
 * decides whether two ranges match on id, name resource and bounds.
 */
package com.solmetor.lib.proxy.common.temperatureranges.model;

import android.content.Context;

import com.torlerel.android.util.ResourceUtils;
import com.torlerel.rt.core.util.StringUtils;

public class RealmTemperRange {

    public static final String DEFAULT_RANGE_ID = "none";
    public static final String ID = "id";

    public int id_database;
    public String id;

    private String name;
    private String nameResource;
    private String altName4List;
    private String altName4ListResource;

    public String getName() {
        return name;
    }

    public String getNameResource() {
        return nameResource;
    }

    public String getAltName4List() {
        return altName4List;
    }

    public String getAltName4ListResource() {
        return altName4ListResource;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameResource(String nameResource) {
        this.nameResource = nameResource;
    }

    public void setAltName4List(String altName4List) {
        this.altName4List = altName4List;
    }

    public void setAltName4ListResource(String altName4ListResource) {
        this.altName4ListResource = altName4ListResource;
    }

    /**
     * Optional bounds; null means no bound is set, and compareRange treats two nulls as equal.
     */
    public Double minTemp;
    public Double maxTemp;

    /**
     * Looks up nameResource by name through ResourceUtils, where -1 means not found, and returns
     * the translated text. Otherwise it returns name, or "n/a" when name is also null. Example: an
     * unknown resource with name "Frozen" gives "Frozen".
     */
    public String getInternationalizedName(Context context) {
        String result = null;
        if (nameResource != null) {
            int id = ResourceUtils.findStringResId(context, nameResource, -1);
            if (id != -1)
                result = context.getString(id);
        }
        if (result != null)
            return result;

        // use also name if no translated result
        return name != null ? name : "n/a";
    }

    /**
     * Same lookup for the list name, but with no "n/a" default: with no resource match and no
     * altName4List it returns null.
     */
    public String getInternationalizedAltName4List(Context context) {
        String result = null;
        if (altName4ListResource != null) {
            int id = ResourceUtils.findStringResId(context, altName4ListResource, -1);
            if (id != -1)
                result = context.getString(id);
        }
        if (result != null)
            return result;

        // use also name if no translated result
        return altName4List;
    }


    /**
     * Two ranges match only if both have the same non-empty id and the same non-empty
     * nameResource, and each bound is either equal or null on both sides. name and the alternative
     * list names are not compared.
     */
    public boolean compareRange(RealmTemperRange realmTempRange) {

        // An empty id on either side means no match, even when every other field agrees.
        if( StringUtils.isEmpty(this.id) || StringUtils.isEmpty(realmTempRange.id) ) {
            return false;
        }
        if(!this.id.equals(realmTempRange.id))
            return false;

        if( StringUtils.isEmpty(this.nameResource) || StringUtils.isEmpty(realmTempRange.nameResource) ) {
            return false;
        }
        if(!this.nameResource.equals(realmTempRange.nameResource))
            return false;

        // A bound takes part only if at least one side sets it. Example: 2.0 and 2.0 match, null
        // and null match, null and 2.0 do not.
        if(this.minTemp != null || realmTempRange.minTemp != null) {
            if (this.minTemp == null || realmTempRange.minTemp == null)
                return false;

            if (!this.minTemp.equals(realmTempRange.minTemp))
                return false;
        }

        if(this.maxTemp != null || realmTempRange.maxTemp != null) {
            if (this.maxTemp == null || realmTempRange.maxTemp == null)
                return false;

            if (!this.maxTemp.equals(realmTempRange.maxTemp))
                return false;
        }

        return true;
    }
}
