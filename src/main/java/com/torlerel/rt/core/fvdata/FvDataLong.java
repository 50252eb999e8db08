package com.torlerel.rt.core.fvdata;

/**
 * FV data for a Long value 
 *
 */
public class FvDataLong extends FvDataBase {

    public long mValue;
 
    /** 
     * Constructor
     */
    public FvDataLong(final String pFeature, long pValue) {
        super(pFeature);
        
        mValue = pValue;
    }

    /**
     * Return the stored value as string
     */
    @Override
    public String getValue() {
    	return Long.toString(mValue);
    }
 
    @Override
    public String toString() {
        StringBuffer s = new StringBuffer(TO_STRING_BUFFER_INIT_CAP);

        toStringIntern(s);
        
        return s.toString();
    }
    

    
    @Override
    void toStringIntern(final StringBuffer s) {
		if (s.length() < MAX_TO_STRING_BUFFER_SIZE - 50) {
			s.append("I");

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
        FvDataLong copy = new FvDataLong(mFeature, mValue);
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
        
        if (rc 
                && pObj instanceof FvDataLong
                && ((FvDataLong)pObj).mValue == this.mValue
                ) {
            return true;
        }
        
        return false;
    }

}
