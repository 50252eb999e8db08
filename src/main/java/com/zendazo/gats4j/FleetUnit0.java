/*
 * Defines the leading unit of a fleet PDU as consecutive bit fields: a 7-bit discriminator, a
 * 1-bit bulk flag, an 8-bit message type, a 32-bit order id, a time unit, a 2-bit priority and a
 * 4-bit originator identification type.
 */
package com.zendazo.gats4j;

import java.util.ArrayList;

public class FleetUnit0 {
	public BitValue protocolDiscriminator;
	public BitValue bulkFlag;
	public BitValue messageType;
	public BitValue orderId;
	public TimeUnit timestampUnit;
	public BitValue priority;
	public BitValue originatorIdentificationType;
	
	public FleetUnit0() {
		timestampUnit = new TimeUnit();
	}
	
	public void fill(OutboundMessage message) {
	
	}
	
	/**
	 * The views only fix positions and read nothing; the return value is the bit after the 4-bit
	 * type field.
	 */
	public int formatUnit(ArrayList< Short> data, int offset) {
		protocolDiscriminator = new BitValue(data, offset, 7);
		offset = protocolDiscriminator.getLastBit();
		bulkFlag = new BitValue(data, offset, 1);
		offset = bulkFlag.getLastBit();
		messageType = new BitValue(data, offset, 8);
		offset = messageType.getLastBit();
		orderId = new BitValue(data, offset, 32);
		offset = orderId.getLastBit();
		offset = timestampUnit.formatUnit(data, offset);
		priority = new BitValue(data, offset, 2);
		offset = priority.getLastBit();
		originatorIdentificationType = new BitValue(data, offset, 4);
		return originatorIdentificationType.getLastBit();
	}

}
