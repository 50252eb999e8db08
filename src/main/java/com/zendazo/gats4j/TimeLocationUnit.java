/*
 * Decodes or encodes a time unit followed by a location unit from a bit position, returning the
 * position after both; the output path also passes resolution, area and polygon settings.
 */
package com.zendazo.gats4j;

import java.util.ArrayList;

public class TimeLocationUnit
{
	public TimeUnit timeUnit = new TimeUnit();
	public LocationUnit positionUnit = new LocationUnit();

	public int formatUnitIn(ArrayList<Short> data, int pos)
	{
		pos = timeUnit.formatUnit(data, pos);
		pos = positionUnit.formatUnitIn(data, pos);
		return pos;
	}

	public int formatUnitOut(ArrayList<Short> data, int pos, boolean highResolution, int areaType, int lengthOfPolygon)
	{
		pos = timeUnit.formatUnit(data, pos);
		pos = positionUnit.formatUnitOut(data, pos, highResolution, areaType, lengthOfPolygon);
		return pos;
	}
}
