/*
 * Integer codes for area shapes, numbered 0 to 8: point, circle, ellipse, square, rectangle,
 * polygon, corridor, sector and extended polygon.
 */
package com.zendazo.gats4j;

public final class AreaType {
	public static final int AREA_TYPE_POINT = 0;
	public static final int AREA_TYPE_CIRCLE = 1;
	public static final int AREA_TYPE_ELLIPSE = 2;
	public static final int AREA_TYPE_SQUARE = 3;
	public static final int AREA_TYPE_RECTANGLE = 4;
	public static final int AREA_TYPE_POLYGON = 5;
	public static final int AREA_TYPE_CORRIDOR = 6;
	public static final int AREA_TYPE_SECTOR = 7;
	public static final int AREA_TYPE_POLYGON_EXT = 8;
}
