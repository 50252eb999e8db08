/*
 * Binds a feature name to a float on top of FvDataBase, adding its text form, copy and equality.
 */
package com.torlerel.rt.core.fvdata;

public    class FvDataFloat extends FvDataBase
{
	public    FvDataFloat(String feature, float value) 
	{
		super(feature);
		mValue = value;
	}

	@Override
	public String getValue() 
	{
		return Float.toString(mValue);
	}

	@Override
	public String toString() 
	{
		StringBuffer sb = new StringBuffer(TO_STRING_BUFFER_INIT_CAP);
		toStringIntern(sb);
		return sb.toString();
	}

	@Override
	void toStringIntern(StringBuffer sb) 
	{
		int st = sb.length();
		// Same bound as the other types: "F{attrs}:feature:value" goes in only while 50 chars
		// remain below the cap, a '.' when closer, nothing beyond.
		if (st < MAX_TO_STRING_BUFFER_SIZE - 50)
		{
			sb.append("F");
			if (mAttributes != null)
				sb.append(mAttributes.toString());
			sb.append(":" + mFeature + ":" + Float.toString(mValue));
		} 
		else if (st < MAX_TO_STRING_BUFFER_SIZE)
		{
			sb.append('.');
		}
	}

	@Override
	public Object clone() 
	{
		FvDataFloat copy = new FvDataFloat(mFeature, mValue);
		if (mAttributes != null)
			copy.setAttributes(mAttributes);
		return copy;
	}

	@Override
	public boolean equals(Object obj) 
	{
		if (super.equals(obj))
		{
			if (obj instanceof FvDataFloat)
			{
				FvDataFloat f = (FvDataFloat)obj;
				// NaN equals NaN here, which == alone would reject; 0.0f and -0.0f compare equal
				// through ==.
				if (Float.isNaN(f.mValue) && Float.isNaN(mValue))
				{
					return true;
				}
				else if (f.mValue == mValue)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	public float mValue;
}
