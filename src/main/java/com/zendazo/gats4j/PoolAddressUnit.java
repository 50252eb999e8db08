/*
 * Reads or writes a pool address field in a bit-packed Short list. The field is a 32-bit pool id
 * and a 3-bit addressing code; for the defined-addressees code, an 8-bit count follows, then that
 * many AddressUnit entries. Each format method takes a bit position and returns the position after
 * the bits it handled, so callers can chain units one after another.
 */
package com.zendazo.gats4j;

import java.util.ArrayList;

public class PoolAddressUnit
{
	public static final int MAX_NUM_ADDRESSEES_FOR_POOL = 4;	
	public BitValue poolId;
	public BitValue addressingCode;
	public BitValue numberOfAddressees = new BitValue(null,0,0);
	public AddressUnit[] addressUnits = new AddressUnit[MAX_NUM_ADDRESSEES_FOR_POOL];

	public int formatUnitIn(ArrayList<Short> data, int pos)
	{
		poolId = new BitValue(data, pos, 32);
		pos = poolId.getLastBit();
		addressingCode = new BitValue(data, pos, 3);
		pos = addressingCode.getLastBit();
		if (addressingCode.getValue() == AddressingType.ADR_CODE_DEFINED_ADRES)
		{
			pos = formatUnitNumOfAddressees(data,pos);
			ensureAddressUnitCapacity();
			for (int cont=0; cont<numberOfAddressees.getValue(); cont++)
			{
				addressUnits[cont] = new AddressUnit();
				pos = addressUnits[cont].formatUnitIn(data, pos);
			}
		}
		return pos;
	}

	/**
	 * Reads only the pool id and the addressing code, never any addressees.
	 */
	public int formatUnitMO(ArrayList<Short> data, int pos)
	{
		poolId = new BitValue(data, pos, 32);
		pos = poolId.getLastBit();
		addressingCode = new BitValue(data, pos, 3);
		pos = addressingCode.getLastBit();
		return pos;
	}

	/**
	 * Lays out the same fields as formatUnitIn and then sets each value; posLen and posOffset need
	 * at least numAddressee entries, one for each AddressUnit.
	 */
	public int formatUnitOut(ArrayList<Short> data, int pos, int pId, int addCode, int numAddressee, int[] posLen, int[] posOffset)
	{
		poolId = new BitValue(data, pos, 32);
		pos = poolId.getLastBit();
		poolId.setValue(pId);
		addressingCode = new BitValue(data, pos, 3);
		pos = addressingCode.getLastBit();
		addressingCode.setValue(addCode);
		if (addressingCode.getValue() == AddressingType.ADR_CODE_DEFINED_ADRES)
		{
			pos = formatUnitNumOfAddressees(data,pos);
			numberOfAddressees.setValue(numAddressee);
			ensureAddressUnitCapacity();
			for (int cont=0; cont<numberOfAddressees.getValue(); cont++)
			{
				addressUnits[cont] = new AddressUnit();
				pos = addressUnits[cont].formatUnitOut(data, pos, posLen[cont], posOffset[cont]);
			}
		}
		return pos;
	}
	/**
	 * Grows the array past the default four slots when the count is larger, up to 255 for an 8-bit
	 * count; a smaller count leaves the array as it is.
	 */
	private void ensureAddressUnitCapacity()
	{
		long count = numberOfAddressees.getValue();
		if (count > addressUnits.length)
			addressUnits = new AddressUnit[(int)count];
	}

	private int formatUnitNumOfAddressees(ArrayList<Short> data, int pos)
	{
		if (addressingCode.getValue() != AddressingType.ADR_CODE_OWNER_OF_POOL && addressingCode.getValue() != AddressingType.ADR_CODE_ALL_MEM_OF_POOL)
		{
			numberOfAddressees = new BitValue(data, pos, 8);
			pos = numberOfAddressees.getLastBit();
		}
		return pos;
	}

}
