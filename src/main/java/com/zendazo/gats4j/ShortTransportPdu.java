package com.zendazo.gats4j;

import java.util.ArrayList;

public class ShortTransportPdu extends TransportPdu
{
	/**
	 * size of pdu's header in bytes
	 */
	private static final int HEADER_SIZE = 7;
	

	/**
	 * The unit starts as eight zeroed values, so the 9-bit length field that starts at bit 47 can
	 * be read or written.
	 */
	public ShortTransportPdu()
	{
		data = new ArrayList<Short>(8);
		for (int i=0; i<8; i++)
			data.add(new Short((short)0));
	}
	@Override
	public int getLengthUserData() 
	{
		//it is assumed that data already contains relevant content - user-data below 4k
		int dataUserLength = 0;
		if (data != null) 
		{
			//len(9 bit) unsigned, values above 256 count in steps of 4
			dataUserLength = (int)new BitValue(data, 47, 9).getValue();
			// Raw values up to 256 are exact. Example: a raw 300 becomes (300-256)*4+256 = 432.
			if(dataUserLength>256)
				{
				dataUserLength=dataUserLength-256;
				dataUserLength=dataUserLength*4;
				dataUserLength=dataUserLength+256;
				}
		}
		return dataUserLength;
	}
	
	@Override
	public void setLengthUserData(int length) 
	{
		//it is assumed that data already contains relevant content
		if (data != null) 
		{
			// The given value is stored as is in the same 9-bit field that getLengthUserData
			// reads.
			new BitValue(data, 47, 9).setValue(length);
		}
	}

	@Override
	public int getHeaderSize() 
	{
		return HEADER_SIZE; 
	}
	
	@Override
	public int getType() 
	{
		return PduType.TPDU_SHORT;
	}
	

}
