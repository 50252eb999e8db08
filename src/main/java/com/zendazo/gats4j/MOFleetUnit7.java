/*
 * Wraps one timed position behind an eight-bit report count and hands the rest of the layout to
 * MOTimeLocationUnit; each call of either method replaces any earlier position object.
 */
package com.zendazo.gats4j;

import java.util.ArrayList;

public class MOFleetUnit7 {

    /**
     * The positions array has one slot, and both methods fill only index 0.
     */
    public static final int MAX_NUM_POS_PER_POSREPORT = 1;

    // Unit 7
    public BitValue numberOfPositionReports;
    public MOTimeLocationUnit [] positions = new MOTimeLocationUnit [MAX_NUM_POS_PER_POSREPORT];


    public int formatUnitIn(ArrayList<Short> message, int start) {
        // Number of positions
        this.numberOfPositionReports = new BitValue(message, start, 8);
        start= numberOfPositionReports.getLastBit();

        this.positions[0] = new MOTimeLocationUnit();

        start= this.positions[0].formatUnitIn(message, start);

        return start;
    }
    
    public int formatUnitOut(ArrayList<Short> message, int start, boolean highResolution, int areaType) {
    	// Number of positions
        this.numberOfPositionReports = new BitValue(message, start, 8);
        start = numberOfPositionReports.getLastBit();

        this.positions[0] = new MOTimeLocationUnit();

        start= this.positions[0].formatUnitOut(message, start, highResolution, areaType);

        return start;
    }
}
