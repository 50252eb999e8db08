/*
 * Holds one feature name with a string value that cannot be null. Text output uses the form
 * "S:feature:value", inserting the attributes after "S" when present, and stops growing once a
 * shared size cap is reached. Equality requires the base comparison, the same type and equal value
 * text.
 */
package com.torlerel.rt.core.fvdata;

/**
 * FV data for a String value 
 *
 */
public class FvDataString extends FvDataBase {

    public String mValue = "";
    
    /** 
     * Constructor
     */
    public FvDataString(final String aFeature, final String aValue) {
        super(aFeature);
        
        // Rejecting null here lets getValue, equals and clone use mValue without null checks.
        if (aValue == null)
            throw new NullPointerException("Value my not be null");
        
        mValue = aValue;
    }

    /**
     * Return the stored value
     */
    @Override
    public String getValue() {
    	return mValue;
    }
 
    @Override
    public String toString() {
        StringBuffer s = new StringBuffer(TO_STRING_BUFFER_INIT_CAP);

        toStringIntern(s);
        
        return s.toString();
    }
    

    @Override
    void toStringIntern(final StringBuffer s) {
		// Past the cap minus 50, at most one '.' is appended per element, and only while the text
		// is still under the cap, so a large list cannot grow the output without bound.
		if (s.length() < MAX_TO_STRING_BUFFER_SIZE - 50) {
			s.append("S");

			if (mAttributes != null) {
				// perhaps attributes shall be recursively also printed
				s.append(mAttributes.toString());
			}
			s.append(":" + mFeature + ":" + mValue);

		} else if (s.length() < MAX_TO_STRING_BUFFER_SIZE)
			s.append('.');
	}  
    
    
    
    /*
     * (non-Javadoc)
     * @see IFvData#clone()
     */
    @Override
    public Object clone() {
        FvDataString copy = new FvDataString(mFeature, mValue);
        if (mAttributes != null)
            copy.setAttributes(mAttributes);
        return copy;
    }
    

	/**
	 * Overload of equal operation, needed for searches
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
    @Override
    public boolean equals(Object pObj) {
        boolean rc = super.equals(pObj);
        
        // Values are compared by content with equals, not by reference.
        if (rc 
                && pObj instanceof FvDataString
                && ((FvDataString)pObj).mValue.equals(this.mValue)
                ) {
            return true;
        }
        
        return false;
    }

}
