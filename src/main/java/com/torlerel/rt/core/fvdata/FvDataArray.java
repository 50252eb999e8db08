/*
 * Binds a feature name to a byte array on top of FvDataBase, which holds the feature and the
 * optional attribute map, and adds the array's own text form, copy and byte-wise equality.
 */
package com.torlerel.rt.core.fvdata;

import java.util.Arrays;

public    class FvDataArray extends FvDataBase
{
	public    FvDataArray( String feature, byte[] value ) 
	{
		super(feature);
		// The array is kept as passed, not copied, so later writes by the caller show through
		// mValue.
		if (value == null)
			throw new NullPointerException();
		mValue = value;
	}

	@Override
	public String getValue() 
	{
		// Bytes come out as signed decimals, e.g. {1, -2} gives "[1, -2]".
		return Arrays.toString(mValue);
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
		// Output is bounded by the shared buffer: the full "A{attrs}:feature:<binary>" goes in
		// only while at least 50 chars remain below the cap, a single '.' is added when closer,
		// and nothing once the cap is reached.
		if (st < MAX_TO_STRING_BUFFER_SIZE - 50)
		{
			sb.append("A");
			if (mAttributes != null)
				sb.append(mAttributes.toString());
			
			sb.append(":" + mFeature + ":<binary>");
		} 
		else if (st < MAX_TO_STRING_BUFFER_SIZE)
		{
			sb.append('.');
		}
	}

	@Override
	public Object clone() 
	{
		// Copies the bytes and the attributes so the clone shares no array or map.
		byte[] value = new byte[mValue.length];
		System.arraycopy(mValue, 0, value, 0, mValue.length);
		FvDataArray copy = new FvDataArray(mFeature, value);
		if (mAttributes != null)
			copy.setAttributes(mAttributes);
		return copy;
	}

	@Override
	public boolean equals(Object obj) 
	{
		return super.equals(obj)
			&& (obj instanceof FvDataArray)
			&& valuesEqual(((FvDataArray)obj).mValue, mValue);			
	}

	boolean valuesEqual(byte[] a, byte[] b) 
	{
		// Lengths are compared first, then each byte; e.g. {1,2} against {1,3} fails at index 1.
		if (a.length != b.length)
			return false;
		for (int l = 0; l < a.length; l++)
			if (a[l] != b[l])
				return false;
		return true;
	}

	public byte[] mValue;
}
