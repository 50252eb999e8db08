/*
 * Holds the parameters read from an OBU in four lists (main, alternative, provider connection and
 * provider permanent), along with a data-failure flag, an update interval, logging info, an access
 * descriptor and a PIN. The constructor calls init, which clears the lists and the PIN and sets
 * dataFailure to true until a caller stores data. getParam finds an entry by name in any list that
 * is passed in, getCopy makes a snapshot, and toString writes the four lists as a fragment that
 * starts with a comma, for appending after other members.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.model.gwproconfig.ObuAccess;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class GWProParams implements Serializable {

    /**
     * The four lists start out null; toString treats a null list as empty, and getParam returns
     * null for it.
     */
    private ArrayList<OBUParam> mParams;
    private ArrayList<OBUParam> mParamsAlt;
    private ArrayList<OBUParam> mProvConn;
    private ArrayList<OBUParam> mProvPerm;
    private Boolean dataFailure;
    private Integer updateInterval;
    private boolean m_bLoggingIsEnabled;
    private String nameLogfile;

    private ObuAccess mObuAccess = null;

    private String obuPin;


    public GWProParams() {init();}

    /**
     * updateInterval, the logging info and mObuAccess are left as they are; dataFailure goes to
     * true, so a reset object reports a failure until new data is set.
     */
    public void init() {
        mParams = null;
        mParamsAlt = null;
        mProvConn = null;
        mProvPerm = null;
        dataFailure = true;
        obuPin = null;
    }

    public ObuAccess getObuAccess() {
        return mObuAccess;
    }

    public void syncObuAccess (ObuAccess obuAccess) {
        mObuAccess = obuAccess;
    }

    /**
     * Linear scan that returns the first entry whose name equals paramName, so with duplicate
     * names the earliest wins. It returns null for a null or empty list, a null or empty name, or
     * no match.
     */
    public OBUParam getParam(String paramName, ArrayList<OBUParam> parameter) {
        if (parameter == null || parameter.size() <= 0 || paramName == null || paramName.length() <= 0) return null;

        Iterator<OBUParam> iter = parameter.iterator();
        while(iter.hasNext()) {
            OBUParam param = iter.next();
            if (paramName.equals(param.getName())) return param;
        }
        return null;
    }
    public ArrayList<OBUParam> getParams() {
        return mParams;
    }

    public void setParams(ArrayList<OBUParam> params) {
        mParams = params;
    }

    public ArrayList<OBUParam> getParamsAlt() {
        return mParamsAlt;
    }
    public void setParamsAlt(ArrayList<OBUParam> params) {
        mParamsAlt = params;
    }

    public ArrayList<OBUParam> getProvConn() {
        return mProvConn;
    }

    public void setProvConn(ArrayList<OBUParam> provConn) {
        mProvConn = provConn;
    }

    public ArrayList<OBUParam> getProvPerm() {
        return mProvPerm;
    }

    public void setProvPerm(ArrayList<OBUParam> provPerm) {
        mProvPerm = provPerm;
    }

    // copy of the structure showing the last read state
    public GWProParams getCopy() {
        // Each list is cloned shallowly: a new list that holds the same OBUParam objects. Besides
        // the lists, the copy takes the access descriptor, the data-failure flag and the update
        // interval.
        GWProParams pCopy = new GWProParams();
        pCopy.mObuAccess = (mObuAccess != null) ? mObuAccess.getCopy() : null;
        pCopy.setParams((ArrayList<OBUParam>)mParams.clone());
        pCopy.setParamsAlt((ArrayList<OBUParam>)mParamsAlt.clone());
        pCopy.setProvConn((ArrayList<OBUParam>)mProvConn.clone());
        pCopy.setProvPerm((ArrayList<OBUParam>)mProvPerm.clone());
        pCopy.setDataFailure(dataFailure);
        pCopy.setUpdateInterval(updateInterval);
        return pCopy;
    }


    public Boolean getDataFailure() {
        return dataFailure;
    }

    public void setDataFailure(Boolean dataFailure) {
        this.dataFailure = dataFailure;
    }

    public Integer getUpdateInterval() {return updateInterval; }
    public void setUpdateInterval(Integer interval) {updateInterval = interval; }

    public void setLoggingInfo(boolean loggingIsEnabled, String logfileName ) {
        m_bLoggingIsEnabled = loggingIsEnabled;
        nameLogfile = logfileName;
    }

    public boolean getLoggingEnabled() {
        return m_bLoggingIsEnabled;
    }

    public String getLogfileName() {
        return nameLogfile;
    }


    /**
     * Builds a fragment that starts with a comma, for appending after other members. The four
     * groups become objects keyed CPARAMS, CPARAMS_ALT, CPROVCONN and CPROVPERM, each holding the
     * members' own strings. A list that is not set gives an empty object.
     */
    public String toString() { // serialization
        StringBuilder tableTop = new StringBuilder();
        // bFirst puts a comma before every member except the first in each group, and is reset at
        // the start of each group. Example: members A and B give "CPARAMS":{A,B}.
        boolean bFirst = true;
        tableTop.append(",{");
        // parameter
        tableTop.append("\"CPARAMS\":{");
        Iterator<OBUParam> iter = (mParams != null ? mParams.iterator() : Collections.<OBUParam>emptyIterator());
        while(iter.hasNext()) {
            OBUParam param = iter.next();
            if(bFirst) bFirst = false;
            else tableTop.append(",");
            tableTop.append(param.toString());
        }
        tableTop.append("},");

        // alternative parameter
        tableTop.append("\"CPARAMS_ALT\":{");
        bFirst = true;
        iter = (mParamsAlt != null ? mParamsAlt.iterator() : Collections.<OBUParam>emptyIterator());
        while(iter.hasNext()) {
            OBUParam param = iter.next();
            if(bFirst) bFirst = false;
            else tableTop.append(",");
            tableTop.append(param.toString());
        }
        tableTop.append("},");

        // connection parameter to provider system
        tableTop.append("\"CPROVCONN\":{");
        bFirst = true;
        iter = (mProvConn != null ? mProvConn.iterator() : Collections.<OBUParam>emptyIterator());
        while(iter.hasNext()) {
            OBUParam param = iter.next();
            if(bFirst) bFirst = false;
            else tableTop.append(",");
            tableTop.append(param.toString());
        }
        tableTop.append("},");

        // permanent parameter for provider system
        tableTop.append("\"CPROVPERM\":{");
        bFirst = true;
        iter = (mProvPerm != null ? mProvPerm.iterator() : Collections.<OBUParam>emptyIterator());
        while(iter.hasNext()) {
            OBUParam param = iter.next();
            if(bFirst) bFirst = false;
            else tableTop.append(",");
            tableTop.append(param.toString());
        }
        // Closes the last group and the outer object that ",{" opened. With all lists unset the
        // result is ,{"CPARAMS":{},"CPARAMS_ALT":{},"CPROVCONN":{},"CPROVPERM":{}}.
        tableTop.append("}}");


        return tableTop.toString();
    }

    public void setObuPin(String obuPin) {
        this.obuPin = obuPin;
    }
    public String getObuPin() {
        return obuPin;
    }
}
