/*
 * Lays out or reads a single-point location field group: two-bit location type, four-bit area
 * type, one coordinate pair, and for non-point area types a seven-bit major axis plus shape
 * fields. Unlike LocationUnit it has an inbound method that takes the coordinate size from the
 * received header, and it holds room for one point only. setCoordinate turns a coordinate into the
 * stored integer and reads the location type, so it may only run after one of the format methods
 * has created that field.
 */
package com.zendazo.gats4j;

import java.util.ArrayList;

public class MOLocationUnit {

    public static final int FLAG_LOW_RESOLUTION = 0x01;
    public static final int FLAG_HIGH_RESOLUTION = 0x02;
    
    /**
     * Coordinates are divided by this step; the high-resolution step is smaller, so high
     * resolution stores finer steps in 26 bits and low resolution coarser steps in 20 bits.
     */
    private static final double COORD_HIGH_RES_DIVIDER = 0.0000076293945312500;
    private static final double COORD_LOW_RES_DIVIDER = 0.00048828125;
    // We only handle one position per PDU.
    public static final int MAX_NUM_POINTS_IN_POLYGON = 1;
    public static final int MAX_NUM_POINTS_IN_CORRIDOR = 9;

    public BitValue locationType, areaType;

    public BitValue[] longitude = new BitValue[MAX_NUM_POINTS_IN_POLYGON];
    public BitValue[] latitude = new BitValue[MAX_NUM_POINTS_IN_POLYGON];

    // We don't handle polygon/corridor in MO messages so we can leave these out
    public BitValue[] positionsPrecisionLongitude = new BitValue[MAX_NUM_POINTS_IN_POLYGON-1];
    public BitValue[] positionsPrecisionLatitude = new BitValue[MAX_NUM_POINTS_IN_POLYGON-1];
    // Sub point in corridor area,
    public BitValue[] majorAxis = new BitValue[MAX_NUM_POINTS_IN_CORRIDOR];
    public BitValue minorAxis = new BitValue(null, 0, 0);
    public BitValue phi = new BitValue(null, 0, 0);

    /**
     * Placeholders so that these fields are never null when the area type read or written does not
     * include them.
     */
    public BitValue numberOfPoints = new BitValue(null, 0, 0);
    public BitValue openClosedFlag = new BitValue(null, 0, 0);
    public BitValue alpha = new BitValue(null, 0, 0);

    public int formatUnitIn(ArrayList<Short> message, int start){
        //location type
        locationType = new BitValue(message, start, 2);
        start= locationType.getLastBit();

        //area type
        areaType = new BitValue(message, start, 4);
        start= areaType.getLastBit();

        // The size comes from the two-bit value just read from the message; any value other than
        // FLAG_HIGH_RESOLUTION, including 0 and 3, gives 20-bit coordinates.
        int lon_lat_size = locationType.getValue() == FLAG_HIGH_RESOLUTION ? 26 : 20;

        switch ((int)areaType.getValue()){
            case AreaType.AREA_TYPE_POINT:
                longitude[0] = new BitValue(message, start, lon_lat_size);
                start= longitude[0].getLastBit();
                latitude[0] = new BitValue(message, start, lon_lat_size);
                start= latitude[0].getLastBit();
                break;
            // A non-point area type reads one point and a major axis; ellipse and rectangle then
            // add a seven-bit minor axis and a nine-bit phi, sector adds nine-bit phi and alpha,
            // and other types stop after the major axis.
            default:
                longitude[0] = new BitValue(message, start, lon_lat_size);
                start= longitude[0].getLastBit();
                latitude[0] = new BitValue(message, start, lon_lat_size);
                start= latitude[0].getLastBit();

                majorAxis[0] = new BitValue(message, start, 7);
                start= majorAxis[0].getLastBit();

                switch ((int)areaType.getValue()){
                    case AreaType.AREA_TYPE_ELLIPSE:
                    case AreaType.AREA_TYPE_RECTANGLE:
                        minorAxis = new BitValue(message, start, 7);
                        start= minorAxis.getLastBit();
                        phi = new BitValue(message, start, 9);
                        start= phi.getLastBit();
                        break;
                    case AreaType.AREA_TYPE_SECTOR:
                        phi = new BitValue(message, start, 9);
                        start= phi.getLastBit();
                        alpha = new BitValue(message, start, 9);
                        start= alpha.getLastBit();
                        break;
                }
        }

        return start;
    }
    
    /**
     * @param message
     * @param start
     * @param highResolution true for high resolution coordinates, false for low resolution
     * @param areaTypeCode 0 for single point, see specification
     * @return
     */
    public int formatUnitOut (final ArrayList<Short> message, final int start, final boolean highResolution, final int areaTypeCode) {
        // areaTypeCode 0 ==  0000
        int index = start;
    	//location type 2
    	this.locationType = new BitValue(message, index, 2);
        // Builds the same layout as formatUnitIn from arguments instead of the message: the
        // location type is set from highResolution before the coordinate size is read back, and
        // the area type is set before the switch reads it. Because start is final, the local index
        // carries the running offset.
        index = locationType.getLastBit();

        //area type 4
        this.areaType = new BitValue(message, index, 4);
        index = areaType.getLastBit();

        this.locationType.setValue(highResolution ? FLAG_HIGH_RESOLUTION : FLAG_LOW_RESOLUTION);
        
        final int lon_lat_size = locationType.getValue() == FLAG_HIGH_RESOLUTION ? 26 : 20;
        
        this.areaType.setValue(areaTypeCode);

        switch ((int)this.areaType.getValue()){
            case AreaType.AREA_TYPE_POINT:
                longitude[0] = new BitValue(message, index, lon_lat_size);
                index = longitude[0].getLastBit();
                latitude[0] = new BitValue(message, index, lon_lat_size);
                index = latitude[0].getLastBit();
                break;
            default:
                longitude[0] = new BitValue(message, index, lon_lat_size);
                index = longitude[0].getLastBit();
                latitude[0] = new BitValue(message, index, lon_lat_size);
                index = latitude[0].getLastBit();

                majorAxis[0] = new BitValue(message, index, 7);
                index = majorAxis[0].getLastBit();

                switch ((int)areaType.getValue()){
                    case AreaType.AREA_TYPE_ELLIPSE:
                    case AreaType.AREA_TYPE_RECTANGLE:
                        minorAxis = new BitValue(message, index, 7);
                        index = minorAxis.getLastBit();
                        phi = new BitValue(message, index, 9);
                        index = phi.getLastBit();
                        break;
                    case AreaType.AREA_TYPE_SECTOR:
                        phi = new BitValue(message, index, 9);
                        index = phi.getLastBit();
                        alpha = new BitValue(message, index, 9);
                        index = alpha.getLastBit();
                        break;
                }
        }

        return index;
	}
    
    /**
     * Sets the BinaryValue @bv value to @coord value in the correct resolution.
     * @param bv
     * @param coord
     */
    void setCoordinate(final BitValue bv, final double coord) {
    	// Divides by the step for the current resolution, truncates toward zero (values beyond the
    	// int range saturate), then masks to 32 bits as a long: at low resolution 1.0 becomes
    	// 2048, and -1.0 becomes -2048, which is passed as 4294965248.
    	bv.setValue((int) (coord / (this.locationType.getValue() == FLAG_HIGH_RESOLUTION ? COORD_HIGH_RES_DIVIDER : COORD_LOW_RES_DIVIDER)) & 0x0ffffffffL);
    }
}
