/*
 * Holds a position-report count and up to 255 time-location entries. Each format method returns
 * the offset it was given without placing any field.
 */
package com.zendazo.gats4j;

import java.util.ArrayList;

public class FleetUnit7 {
	public static final int MAX_NUM_POS_PER_POSREPORT = 255;
	
    public BitValue numberOfPositionReports;
    public TimeLocationUnit positions[];

    public FleetUnit7() {
        positions = new TimeLocationUnit[ MAX_NUM_POS_PER_POSREPORT ];
    }

    public int formatUnit(ArrayList<Short> data, int offset) {
        return offset;
    }

    public int formatUnitIn(ArrayList<Short> data, int offset) {
        return offset;
    }

    public int formatPosReports(ArrayList<Short> data, int offset) {
        return offset;
    }
}
