/*
 * Common base for feature-value objects: a non-null feature name fixed at construction and an
 * attribute map created on first write. Subclasses provide getValue, clone and toStringIntern;
 * toStringIntern appends to a shared StringBuffer whose size the two static limits bound. The base
 * getValue and clone throw.
 */
package com.torlerel.rt.core.fvdata;

import java.util.HashMap;
import java.util.Map;

abstract public class FvDataBase implements IFvData
{
	static	int		TO_STRING_BUFFER_INIT_CAP = 512;
	static	int		MAX_TO_STRING_BUFFER_SIZE = 4096;

	public    FvDataBase(String feature)
	{
		if (feature == null)
			throw new NullPointerException("Feature my not be null");
		mFeature = feature;
	}

	@Override
	public String getFeature() 
	{
		return mFeature;
	}

    @Override
	public  Object		clone()
    {
    	throw new UnsupportedOperationException();
    }
	@Override
    public  String getValue()
    {
    	throw new UnsupportedOperationException();
    }


    @Override
	public  String putAttribute(String name, String value) 
    {
    	// Until the first write the map is null, so getAttributes returns null; the return value
    	// is the name's previous value, or null.
    	if (mAttributes == null)
    		mAttributes = new HashMap<String,String>();
    	return mAttributes.put(name, value);
	}

	@Override
	public String getAttribute(String name)
	{
		if (mAttributes == null)
			return null;
		return mAttributes.get(name);
	}

	@Override
	public void setAttributes(Map<String,String> map)
	{
		// The entries of map are copied in, so later changes to the argument don't reach this
		// object.
		if (mAttributes == null)
			mAttributes = new HashMap<String,String>();
		else
			mAttributes.clear();
		
		mAttributes.putAll(map);
	}

	@Override
	public Map<String,String> getAttributes()
	{
		return mAttributes;
	}

	abstract void toStringIntern(StringBuffer sb);

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof FvDataBase))
			return false;
		
		Map<String,String> otherAttributes = ((FvDataBase)obj).mAttributes;
		// A null map and an empty one count as different, so an object never given attributes does
		// not equal one whose map was set to empty.
		boolean eqAttributes = (mAttributes == null && otherAttributes == null) ? true : (otherAttributes != null && otherAttributes.equals(mAttributes));
		return	((FvDataBase)obj).mFeature.equals(mFeature)
				&& eqAttributes;
	}
	
	protected final String mFeature;						// Binding key of data object
	protected Map<String,String> mAttributes = null;		// Attributes associated with this data object
}
