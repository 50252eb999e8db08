/*
 * Places acknowledge fields: a 4-bit count followed by 16 one-bit acknowledge-type flags.
 */
package com.zendazo.gats4j;

import java.util.ArrayList;

public class FleetUnit2 {

	public static final int MAX_NUM_ACKNOWLEDGES = 16;
	
    public BitValue numberOfAcknowledges;
    public BitValue acknowledgeTypes[];

    public FleetUnit2() {
        acknowledgeTypes = new BitValue[ MAX_NUM_ACKNOWLEDGES ];
    }

    public int formatUnit(ArrayList<Short> data, int offset) {
        numberOfAcknowledges = new BitValue( data, offset, 4 );
        offset = numberOfAcknowledges.getLastBit();

        // All 16 flags are placed whatever the count holds, so this unit is always 20 bits wide.
        for (int i = 0; i < MAX_NUM_ACKNOWLEDGES; i++) {
            acknowledgeTypes[i] = new BitValue( data, offset, 1 );
            offset = acknowledgeTypes[i].getLastBit();
        }

        return offset;
    }
}
