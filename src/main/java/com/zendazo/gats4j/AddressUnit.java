/*
 * Reads or lays out an address field as a chain of BitValue views over a byte list. Each field
 * starts at the bit where the previous one ended, and both methods return the bit offset after the
 * last sign. The header is a 5-bit network id, a 2-bit validity range, a 1-bit flag and an 8-bit
 * length. The flag picks 8-bit or 4-bit signs, and the length gives how many signs follow.
 */
package com.zendazo.gats4j;

import java.util.ArrayList;

public class AddressUnit {

	/**
	 * An 8-bit length field reads at most 255, so every sign count read here fits in the array.
	 */
	public static final int MAX_NUM_SIZE_SIGNS_PER_ADR = 256;
	
	public BitValue networkId;
	public BitValue validityRangeOfAddress;
	public BitValue bcdAsciiFlag;
	public BitValue addressLength;
	public BitValue addressSigns[];

	public AddressUnit() {
		addressSigns = new BitValue[ MAX_NUM_SIZE_SIGNS_PER_ADR ];
	}
	
	public int formatUnitIn( ArrayList< Short > data, int offset ) {
		int numberOfSignsPerByte= 8;
		
		networkId = new BitValue( data, offset, 5 );
		offset = networkId.getLastBit();
		validityRangeOfAddress = new BitValue( data, offset, 2 );
		offset = validityRangeOfAddress.getLastBit();
		bcdAsciiFlag = new BitValue( data, offset, 1 );
		offset = bcdAsciiFlag.getLastBit();
		addressLength = new BitValue( data, offset, 8 );
		offset = addressLength.getLastBit();
		
		// Example: with flag 0 and length 3, three 4-bit signs follow the 16-bit header, so the
		// unit ends 28 bits after offset.
		if ( bcdAsciiFlag.getValue() > 0 )
			numberOfSignsPerByte = 8;
		else
			numberOfSignsPerByte = 4;
		
		for ( int i = 0; i < addressLength.getValue(); i++ ) {
			addressSigns[ i ] = new BitValue( data, offset, numberOfSignsPerByte );
			offset = addressSigns[ i ].getLastBit();
		}
		
		return offset;
	}
	
    public int formatUnitOut(ArrayList<Short> data, int offset,
            int bcdAsciiFlagValue, int addressLengthValue) {
        int numberOfSignsPerByte = 8;

        networkId = new BitValue(data, offset, 5);
        offset = networkId.getLastBit();
        validityRangeOfAddress = new BitValue(data, offset, 2);
        offset = validityRangeOfAddress.getLastBit();
        bcdAsciiFlag = new BitValue(data, offset, 1);
        offset = bcdAsciiFlag.getLastBit();
        // The flag and length are written before the loop, so the sign width and count come from
        // the caller's values and not from bytes already in the list.
        bcdAsciiFlag.setValue(bcdAsciiFlagValue);
        addressLength = new BitValue(data, offset, 8);
        offset = addressLength.getLastBit();
        addressLength.setValue(addressLengthValue);

        if (bcdAsciiFlag.getValue() > 0)
            numberOfSignsPerByte = 8;
        else
            numberOfSignsPerByte = 4;

        for (int i = 0; i < addressLength.getValue(); i++) {
            addressSigns[i] = new BitValue(data, offset, numberOfSignsPerByte);
            offset = addressSigns[i].getLastBit();
        }

        return offset;
    }

}
