/*
 * Lays out a location field group bit by bit in a shared message list for outgoing messages: a
 * two-bit location type, a four-bit area type, then coordinates and shape parameters chosen by the
 * area type. Each field is created at the current bit offset, and the offset then moves to that
 * field's last bit, so the returned offset is where the next unit starts. Values are set on the
 * fields after they are created. The arrays are sized for the largest polygon and corridor the
 * layout accepts, and the inbound method leaves the offset unchanged.
 */
package com.zendazo.gats4j;

import java.util.ArrayList;

public class LocationUnit {

    public static final int FLAG_LOW_RESOLUTION = 0x01;
    public static final int FLAG_HIGH_RESOLUTION = 0x02;
    public static final int MAX_NUM_POINTS_IN_POLYGON = 255;
    /**
     * Only majorAxis is sized by this, so a corridor of more than nine points fails when its tenth
     * major axis is stored.
     */
    public static final int MAX_NUM_POINTS_IN_CORRIDOR = 9;

    public BitValue locationType, areaType;

    /**
     * The point arrays hold this many entries, so a polygon or extended polygon with more points
     * throws ArrayIndexOutOfBoundsException.
     */
    public BitValue[] longitude = new BitValue[MAX_NUM_POINTS_IN_POLYGON];
    public BitValue[] latitude = new BitValue[MAX_NUM_POINTS_IN_POLYGON];

    /**
     * One shorter than the point arrays because only the points after the first in an extended
     * polygon carry a precision flag.
     */
    public BitValue[] positionsPrecisionLongitude = new BitValue[MAX_NUM_POINTS_IN_POLYGON-1];
    public BitValue[] positionsPrecisionLatitude = new BitValue[MAX_NUM_POINTS_IN_POLYGON-1];
    // Sub point in corridor area,
    public BitValue[] majorAxis = new BitValue[MAX_NUM_POINTS_IN_CORRIDOR];
    /**
     * Placeholders so that these fields are never null when the chosen area type does not lay them
     * out.
     */
    public BitValue minorAxis = new BitValue(null, 0, 0);
    public BitValue phi = new BitValue(null, 0, 0);

    public BitValue numberOfPoints = new BitValue(null, 0, 0);
    public BitValue openClosedFlag = new BitValue(null, 0, 0);
    public BitValue alpha = new BitValue(null, 0, 0);

    // This function does nothing.
    public int formatUnitIn(ArrayList<Short> message, int start){
        return start;
    }

    /**
     * Offsets are in bits. highResolution picks 26-bit coordinates and 14-bit precision deltas,
     * otherwise 20 and 10 bits; lengthOfPolygon is only read for the polygon, corridor and
     * extended polygon layouts.
     */
    public int formatUnitOut(ArrayList<Short> message, int start, boolean highResolution, int areaType, int lengthOfPolygon){
        //location type
        locationType = new BitValue(message, start, 2);
        start= locationType.getLastBit();

        //area type
        this.areaType = new BitValue(message, start, 4);
        start= this.areaType.getLastBit();

        locationType.setValue(highResolution ? FLAG_HIGH_RESOLUTION : FLAG_LOW_RESOLUTION);

        // Both sizes are read back from the location type field just set, so the two header fields
        // must be laid out and set before any coordinate.
        int lon_lat_size = locationType.getValue() == FLAG_HIGH_RESOLUTION ? 26 : 20;
        int precision_size = locationType.getValue() == FLAG_HIGH_RESOLUTION ? 14 : 10;

        this.areaType.setValue(areaType);

        switch (areaType){
            case AreaType.AREA_TYPE_POINT:
                longitude[0] = new BitValue(message, start, lon_lat_size);
                start= longitude[0].getLastBit();
                latitude[0] = new BitValue(message, start, lon_lat_size);
                start= latitude[0].getLastBit();
                break;
            case AreaType.AREA_TYPE_POLYGON:
                openClosedFlag = new BitValue(message, start, 1);
                start = openClosedFlag.getLastBit();

                numberOfPoints = new BitValue(message, start, 4);
                start = numberOfPoints.getLastBit();
                numberOfPoints.setValue(lengthOfPolygon);

                // The loop bound is read back from the count field, so the number of coordinate
                // pairs follows the stored value.
                for(int i = 0; i < numberOfPoints.getValue(); i++){
                    longitude[i] = new BitValue(message, start, lon_lat_size);
                    start = longitude[i].getLastBit();
                    latitude[i] = new BitValue(message, start, lon_lat_size);
                    start = latitude[i].getLastBit();
                }
                break;
            case AreaType.AREA_TYPE_CORRIDOR:
                // The stored number of points is two less than the real one; each point has its own major axis
                numberOfPoints = new BitValue(message, start, 3);
                start = numberOfPoints.getLastBit();
                numberOfPoints.setValue(lengthOfPolygon - 2);

                // Adds the two back: with lengthOfPolygon 5 the field stores 3 and five points
                // follow, each 20 + 20 + 7 = 47 bits at low resolution, 235 bits in all.
                for(int i = 0; i < numberOfPoints.getValue() + 2; i++){
                    longitude[i] = new BitValue(message, start, lon_lat_size);
                    start = longitude[i].getLastBit();
                    latitude[i] = new BitValue(message, start, lon_lat_size);
                    start = latitude[i].getLastBit();
                    majorAxis[i] = new BitValue(message, start, 7);
                    start = majorAxis[i].getLastBit();
                }
                break;
            case AreaType.AREA_TYPE_POLYGON_EXT:
                openClosedFlag = new BitValue(message, start, 1);
                start = openClosedFlag.getLastBit();
                // Set to 1 here, unlike the plain polygon, where the flag keeps the value it was
                // created with.
                openClosedFlag.setValue(1);

                numberOfPoints = new BitValue(message, start, 16);
                start = numberOfPoints.getLastBit();
                numberOfPoints.setValue(lengthOfPolygon);


                // Only the first point is full size; each later point is a delta of precision_size
                // bits, and each delta is preceded by a one-bit flag that is 1 at low resolution
                // and 0 at high.
                this.longitude[0] = new BitValue(message, start, lon_lat_size);
                start = this.longitude[0].getLastBit();
                this.latitude[0] = new BitValue(message, start, lon_lat_size);
                start = this.latitude[0].getLastBit();

                // For high resolution and three points: 1 + 16 + 26 + 26 bits, then two deltas of
                // 1 + 14 + 1 + 14 bits, giving 129 bits after the header.
                for(int i = 0; i < lengthOfPolygon - 1; i++) {
                    this.positionsPrecisionLongitude[i] = new BitValue(message, start, 1);
                    start = this.positionsPrecisionLongitude[i].getLastBit();
                    this.positionsPrecisionLongitude[i].setValue(precision_size == 10 ? 1 : 0);
                    this.longitude[i+1] = new BitValue(message, start, precision_size);
                    start = this.longitude[i+1].getLastBit();
                    this.positionsPrecisionLatitude[i] = new BitValue(message, start, 1);
                    start = this.positionsPrecisionLatitude[i].getLastBit();
                    this.positionsPrecisionLatitude[i].setValue(precision_size == 10 ? 1 : 0);
                    this.latitude[i+1] = new BitValue(message, start, precision_size);
                    start = this.latitude[i+1].getLastBit();
                }
                break;
            // Any other area type gets one point and a seven-bit major axis; ellipse and rectangle
            // add a minor axis and phi, sector adds phi and alpha, and unmatched types stop after
            // the major axis.
            default:
                longitude[0] = new BitValue(message, start, lon_lat_size);
                start= longitude[0].getLastBit();
                latitude[0] = new BitValue(message, start, lon_lat_size);
                start= latitude[0].getLastBit();

                majorAxis[0] = new BitValue(message, start, 7);
                start= majorAxis[0].getLastBit();

                // Switches on the stored area type, which was set from the areaType argument
                // before the outer switch.
                switch ((int)this.areaType.getValue()){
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

}
