package com.torlerel.rt.core.fvdata;

import java.util.Map;

/**
 * Interface for FV data objects which are used to store feature/value pairs in FvDataList objects
 *
 */

public interface IFvData extends Cloneable {
    /**
     * Gets the top-level feature of FvData element. It is possible to establish a hierarchy within the features,
     * feature names are separated by a / - Character
     */
    String getFeature();

    /**
     * Returns attributes set
     * @return Attributmap
     */
    Map<String, String> getAttributes();
    
    
    /**
     * Sets attributes
     * @param pAttributes
     */
    void setAttributes(Map<String, String> pAttributes);

    
    /**
     * Returns one attribute in the internal attribute map
     * @param pName Name of attribute
     * @return String value of attribute or null if not found
     */
    String getAttribute(String pName);
    
    
    /**
     * Stores one attribute in the internal attribute map
     * @param pName Name of attribute
     * @param pValue Value of attribute
     * @return previous value of the attribute or null if not present earlier
     */
    String putAttribute(String pName, String pValue);

    /**
     * Liefert Stringinhalt des Elements als String
     */
    String getValue();
    
    // cloneable interface
    /**
     * Returns an independent copy of the FvData element, i.e. the object we get is not referencing
     * to the object it was parsed from.
     * @return Independent copy of FvData
     */
    Object clone();

}
