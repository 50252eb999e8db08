/*
 * Places timing fields: a start time unit followed by three 14-bit times for expiration, first
 * acknowledge and last acknowledge. Returns the bit after the last of them.
 */
package com.zendazo.gats4j;

import java.util.ArrayList;

public class FleetUnit3 {
	public TimeUnit startTimeUnit;
	public BitValue expirationTime;
	public BitValue firstAcknowledgeTime;
	public BitValue lastAcknowledgeTime;

	public FleetUnit3() {
		startTimeUnit = new TimeUnit();
	}

	public int formatUnit(ArrayList<Short> data, int offset) {
		offset = startTimeUnit.formatUnit(data, offset);
		expirationTime = new BitValue(data, offset, 14);
		offset = expirationTime.getLastBit();

		firstAcknowledgeTime = new BitValue(data, offset, 14);
		offset = firstAcknowledgeTime.getLastBit();

		lastAcknowledgeTime = new BitValue(data, offset, 14);
		return lastAcknowledgeTime.getLastBit();
	}
}
