/*
 * Decides whether the current connection target matches the one approved by configuration.
 * Accepted values come from the constructor or updateAcceptedParams, current values come from the
 * setters, and isAcceptedConnection compares the two sets. getCopy returns a separate instance
 * holding all four values.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class ManagedFleetDevConnInfo implements Serializable
{
    /** both parts have to match for an accepted connection */
    private String currentHostname = null; // has to end with the accepted hostname
    private OBU.OBUType currentObuType = null;

    private String acceptedHostname = null;
    private OBU.OBUType acceptedObuType = null;

    public ManagedFleetDevConnInfo() {}

    public ManagedFleetDevConnInfo(String aHostname, OBU.OBUType obuType)
    {
        acceptedHostname = aHostname;
        acceptedObuType  = obuType;
    }

    public void updateAcceptedParams(ManagedFleetDevConnInfo configFromServer)
    {
        // A null config clears both accepted values, so areParamsReady, and therefore
        // isAcceptedConnection, return false.
        acceptedHostname = configFromServer != null ? configFromServer.getAcceptedHostname() : null;
        acceptedObuType  = configFromServer != null ? configFromServer.getAcceptedObuType()  : null;
    }

    public boolean areParamsReady() {
        // Ready means a type other than null or UNKOWN together with a non-empty hostname;
        // areCurrentValuesReady applies the same test to the current values.
        return null != acceptedObuType && acceptedObuType != OBU.OBUType.UNKOWN &&
               null != acceptedHostname && acceptedHostname.length() > 0;
    }

    public boolean areCurrentValuesReady()
    {
        return null != currentObuType && currentObuType != OBU.OBUType.UNKOWN &&
                null != currentHostname && currentHostname.length() > 0;
    }

    public boolean isAcceptedConnection()
    {
        // The readiness checks run first, so endsWith never sees null. The hostname match is a
        // suffix test: current "unit7.depot" matches accepted "depot".
        return areParamsReady() && areCurrentValuesReady() &&
               currentObuType == acceptedObuType && currentHostname.endsWith(acceptedHostname);
    }

    public ManagedFleetDevConnInfo getCopy() {
        ManagedFleetDevConnInfo copy = new ManagedFleetDevConnInfo(acceptedHostname, acceptedObuType);
        copy.setCurrentHostname(currentHostname);
        copy.setCurrentObuType(currentObuType);
        return copy;
    }

    public String getCurrentHostname() {
        return currentHostname;
    }

    public void setCurrentHostname(String currentHostname) {
        this.currentHostname = currentHostname;
    }

    public OBU.OBUType getCurrentObuType() {
        return currentObuType;
    }

    public void setCurrentObuType(OBU.OBUType currentObuType) {
        this.currentObuType = currentObuType;
    }

    public String getAcceptedHostname() {
        return acceptedHostname;
    }

    public OBU.OBUType getAcceptedObuType() {
        return acceptedObuType;
    }

}
