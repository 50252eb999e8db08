/*
 * Places a 4-bit pool id count followed by pool address units. formatUnitIn reads the count and
 * parses that many units, formatUnitOut places only the count, and formatUnitMO places the count
 * and exactly one unit.
 */
package com.zendazo.gats4j;

import java.util.ArrayList;

public class FleetUnit4 {

	public static final int MAX_NUM_POOL_ADR_UNITS = 16;
	
	public BitValue numberOfPoolIds;
	public PoolAddressUnit poolAddressUnits[];
	
	public FleetUnit4() {
		poolAddressUnits = new PoolAddressUnit[MAX_NUM_POOL_ADR_UNITS];
	}
	

	public int formatUnitIn( ArrayList< Short > data, int offset ) {
		numberOfPoolIds = new BitValue( data, offset, 4 );
		offset = numberOfPoolIds.getLastBit();

		int numberOfAdr = (int) numberOfPoolIds.getValue();
		if ( numberOfAdr > MAX_NUM_POOL_ADR_UNITS )
			numberOfAdr = MAX_NUM_POOL_ADR_UNITS;
		for ( int i = 0; i < numberOfAdr; i++ ){
			// Each unit is created fresh and starts at the offset the previous unit returned.
			poolAddressUnits[ i ] = new PoolAddressUnit();
			offset = poolAddressUnits[ i ].formatUnitIn( data, offset );
		}

		return offset;
	}

	public int formatUnitOut( ArrayList< Short > data, int offset ) {
		numberOfPoolIds = new BitValue( data, offset, 4 );
		offset = numberOfPoolIds.getLastBit();
		return offset;
	}
	

    public int formatUnitMO(ArrayList<Short> data, int offset) {
       
        numberOfPoolIds = new BitValue(data, offset, 4);
        offset = numberOfPoolIds.getLastBit();
        
        poolAddressUnits[ 0 ] = new PoolAddressUnit();
        offset = poolAddressUnits[ 0 ].formatUnitMO(data, offset);
        return offset;
    }
}
