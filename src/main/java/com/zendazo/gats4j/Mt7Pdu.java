package com.zendazo.gats4j;

public class Mt7Pdu extends Mt2Pdu {

	public MOFleetUnit7 unit7 = new MOFleetUnit7();

	/**
	 * The implicit super() runs the empty Mt2Pdu constructor, so the units are filled only once,
	 * here; unit 7 follows unit 4.
	 */
	public Mt7Pdu(OutboundMessage outboundMessage) {
		// MAC header
		initMacPdu(outboundMessage);
		// Pdu message header
		initApplicationPdu(outboundMessage);

		int start = 0;
		//There is a fixed order in which units must be added
		//This is NOT the same as for the PDU structure

		// Unit 0
		start = fillUnit0(outboundMessage, 7L);

		// Unit 0.1
		start = fillUnit01(start, outboundMessage);

		// Unit 1
		start = fillUnit1(start, outboundMessage, isLbs());

		// Unit 2
		start = fillUnit2(start, outboundMessage);

		// Unit 3
		start = fillUnit3(start, outboundMessage);

		// Unit 4
		start = fillUnit4(start, outboundMessage);

		// Unit 7
		start = fillUnit7(start, outboundMessage);

		finalizeApplicationPdu(start, outboundMessage);
	}

	/**
	 * The count is 0 when the position timestamp is not positive, yet the high-resolution position
	 * bits are still written.
	 */
	protected int fillUnit7(int start, OutboundMessage outboundMessage) {
		// Unit 7
		start = unit7.formatUnitOut(data, start, true, AreaType.AREA_TYPE_POINT);
		// Change bitvalues in the unit7 to match the bitvalues we want to send.
		unit7.numberOfPositionReports.setValue(outboundMessage.getPositionTimestamp() > 0 ? 1 : 0);
		unit7.positions[0].timeUnit.setUTCTime(outboundMessage.getPositionTimestamp());
		unit7.positions[0].positionUnit.setCoordinate(unit7.positions[0].positionUnit.longitude[0], outboundMessage.getPositionLon());
		unit7.positions[0].positionUnit.setCoordinate(unit7.positions[0].positionUnit.latitude[0], outboundMessage.getPositionLat());

		return start;
	}

	/**
	 * Returns the type of this PDU to explain what variable this really is. (A primitive way to do casting in Java)
	 * @return The application type of this PDU.
	 * @see Pdu#getType()
	 */
	@Override
	public int getType() {
		return PduType.APDU_FLEET_MT7;
	}

}
