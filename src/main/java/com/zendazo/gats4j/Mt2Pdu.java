package com.zendazo.gats4j;

import java.io.UnsupportedEncodingException;

/**
 * Mobile-terminated PDU of type 0x10 carrying units 0, 0.1, 1, 2, 3 and 4, built from an
 * OutboundMessage.
 */
public class Mt2Pdu extends FleetApplicationPdu {

	public FleetUnit0_1 unit01 = new FleetUnit0_1();
	public FleetUnit1 unit1 = new FleetUnit1();
	public FleetUnit2 unit2 = new FleetUnit2();
	public FleetUnit3 unit3 = new FleetUnit3();
	public FleetUnit4 unit4 = new FleetUnit4();

	/**
	 * This constructor should only be used if the user manually wants to fill and format a new OutboundMessage.
	 * Otherwise, the one with the OutboundMessage parameter should be used.
	 */
	public Mt2Pdu() {
		super();
	}

	/**
	 * This constructor is used to pass a OutboundMessage object that will be formatted into an Mt2Pdu byte stream.
	 * 
	 * @param outboundMessage The OutboundMessage object that will be formatted into a byte stream.
	 */
	public Mt2Pdu(OutboundMessage outboundMessage) {
		// MAC and application header values are set before any unit is laid out. Each fill method
		// starts at the bit position the previous one returned.
		super();

		// MAC header
		initMacPdu(outboundMessage);
		// Pdu message header
		initApplicationPdu(outboundMessage);

		int start = 0;
		//There is a fixed order in which units must be added
		//This is NOT the same as for the PDU structure

		// Unit 0
		start = fillUnit0(outboundMessage, 2);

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

		// start is now the bit after unit 4.
		finalizeApplicationPdu(start, outboundMessage);
	}

	/**
	 * This should only be used if the user manually wants to format the pdu.
	 * Otherwise, the one with the outboundMessage parameter should be used.
	 * Sets the values needed for the MacPdu portion of the Mt2Pdu.
	 * Typically called from the second constructor.
	 * 
	 * @param outboundMessage The OutboundMessage object that will be formatted into a byte stream.
	 */
	protected void initMacPdu(OutboundMessage outboundMessage) {
		// Reply settings pick the application id. No replies gives 97, one reply whose first type
		// is false gives 98, and two replies with both types false gives 99; anything else stays
		// 100. Reply types must hold as many entries as these checks read.
		applicationId = 100; // One or more replies assumed
		if (outboundMessage.getNumberOfRequiredReplies() == 0)
			applicationId = 97;
		if (outboundMessage.getNumberOfRequiredReplies() == 2
				&& outboundMessage.getReplyTypes()[0] == false
				&& outboundMessage.getReplyTypes()[1] == false)
			applicationId = 99;
		if (outboundMessage.getNumberOfRequiredReplies() == 1
				&& outboundMessage.getReplyTypes()[0] == false)
			applicationId = 98;
		// Every PDU built here has the initiative flag set and the mailbox flag cleared.
		initiativeFlag = true;
		mailboxFlag = false;
	}

	/**
	 * This should only be used if the user manually wants to format the pdu.
	 * Otherwise, the one with the outboundMessage parameter should be used.
	 * Formats the portion Mt2Pdu's FleetUnit0_1.
	 * Typically called from the second constructor.
	 * 
	 * @param start The starting position of where the FleetUnit0_1 portion should be formatted.
	 * @param outboundMessage The OutboundMessage object that will be formatted into a byte stream.
	 * @return The ending position of the byte stream after the FleetUnit0_1 portion.
	 */
	protected int fillUnit01(int start, OutboundMessage outboundMessage) {
		// Unit 0.1
		start = unit01.formatUnit(data, OriginatorIdentificationType.ORIG_IDENT_BY_POOL_ID, start);
		// Values are set only after formatUnit has laid out the unit, as in every fill method
		// here. The originator equipment id is always 0.
		unit01.originatorEquipmentId.setValue(0);
		unit01.poolId.setValue(outboundMessage.getPoolId());

		return start;
	}

	/**
	 * This should only be used if the user manually wants to format the pdu.
	 * Otherwise, the one with the outboundMessage parameter should be used.
	 * Formats the portion Mt2Pdu's FleetUnit1.
	 * Typically called from the second constructor.
	 * 
	 * @param start The starting position of where the FleetUnit1 portion should be formatted.
	 * @param outboundMessage The OutboundMessage object that will be formatted into a byte stream.
	 * @param isLbs This is a flag that is set if we are appending location based service data onto the message.
	 * @return The ending position of the byte stream after the FleetUnit1 portion.
	 */
	protected int fillUnit1(int start, OutboundMessage outboundMessage, boolean isLbs) {
		// Unit 1
		if (!isLbs) {
			start = unit1.formatUnitOut(data, start, outboundMessage.getMessageContent(), outboundMessage.getContentType());
			// Change bitvalues in the unit1 to match the bitvalues we want to send.
			fillNonLbsUnit1(outboundMessage);
		}
		else {
			try {
				// The LBS form lays out text space for the 9 ASCII bytes of "mime/text" instead of
				// the message content. US-ASCII is a charset every Java runtime provides. If
				// formatUnitOut throws, start is returned unchanged.
				start = unit1.formatUnitOut(data, start, "mime/text".getBytes("US-ASCII"), outboundMessage.getContentType());
				// Change bitvalues in the unit1 to match the bitvalues we want to send.
				fillLbsUnit1(outboundMessage);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

		}

		return start;
	}

	/**
	 * Provides the values for the backend for the non lbs unit1 format
	 * @param outboundMessage
	 * @return 0
	 */
	private int fillNonLbsUnit1(OutboundMessage outboundMessage){
		unit1.updateFlag.setValue(outboundMessage.getUpdate() == true ? 1 : 0);
		unit1.status.setValue(outboundMessage.getStatus());
		unit1.macro.setValue(outboundMessage.getMacro());
		// Text is capped at 1000 bytes for both the length field and the copy; e.g. 1200 bytes of
		// content send 1000. The content must hold at least textSize bytes.
		int textSize = outboundMessage.getContentSize();
		if (textSize > 1000){
			textSize = 1000;
		}
		unit1.textUnit.length.setValue(textSize);

		unit1.textUnit.textRepresentation.setValue(outboundMessage.getContentType());
		for(int i = 0; i < textSize; i++) {
			unit1.textUnit.text.get(i).setValue(outboundMessage.getMessageContent()[i]);
		}
		return 0;
	}

	/**
	 * Provides the values for the backend for the lbs unit1 format
	 * @param outboundMessage
	 * @return 0
	 */
	private int fillLbsUnit1(OutboundMessage outboundMessage) throws UnsupportedEncodingException{
		unit1.updateFlag.setValue(outboundMessage.getUpdate() == true ? 1 : 0);
		unit1.status.setValue(outboundMessage.getStatus());
		unit1.macro.setValue(outboundMessage.getMacro());
		// 9 is the byte length of "mime/text".
		unit1.textUnit.length.setValue(9);

		unit1.textUnit.textRepresentation.setValue(outboundMessage.getContentType());
		String text = new String("mime/text");
		byte[] b_array = text.getBytes("US-ASCII");
		for (int i = 0; i < 9; i++){
			unit1.textUnit.text.get(i).setValue(b_array[i]);
		}
		return 0;
	}

	/**
	 * This should only be used if the user manually wants to format the pdu.
	 * Otherwise, the one with the outboundMessage parameter should be used.
	 * Formats the portion Mt2Pdu's FleetUnit2.
	 * Typically called from the second constructor.
	 * 
	 * @param start The starting position of where the FleetUnit2 portion should be formatted.
	 * @param outboundMessage The OutboundMessage object that will be formatted into a byte stream.
	 * @return The ending position of the byte stream after the FleetUnit2 portion.
	 */
	protected int fillUnit2(int start, OutboundMessage outboundMessage) {
		// Unit 2
		start = unit2.formatUnit(data, start);
		// Change bitvalues in the unit2 to match the bitvalues we want to send.
		unit2.numberOfAcknowledges.setValue(outboundMessage.getNumberOfRequiredReplies());
		// Always writes 15 acknowledge type flags whatever the reply count, so the reply types
		// must have at least 15 entries.
		for (int i = 0; i < 15; i++) {
			unit2.acknowledgeTypes[i].setValue(outboundMessage.getReplyTypes()[i] ? 1 : 0);
		}

		return start;
	}

	/**
	 * This should only be used if the user manually wants to format the pdu.
	 * Otherwise, the one with the outboundMessage parameter should be used.
	 * Formats the portion Mt2Pdu's FleetUnit3.
	 * Typically called from the second constructor.
	 * 
	 * @param start The starting position of where the FleetUnit3 portion should be formatted.
	 * @param outboundMessage The OutboundMessage object that will be formatted into a byte stream.
	 * @return The Ending position of the byte stream after the FleetUnit3 portion.
	 */
	protected int fillUnit3(int start, OutboundMessage outboundMessage) {
		// Unit 3
		start = unit3.formatUnit(data, start);
		// Change bitvalues in the unit3 to match the values we want to send.
		unit3.startTimeUnit.setUTCTime(outboundMessage.getTimestampStart());
		unit3.expirationTime.setValue(outboundMessage.getTimestampExpiration());
		unit3.firstAcknowledgeTime.setValue(outboundMessage.getTimestampFirstReplyExpires());
		unit3.lastAcknowledgeTime.setValue(outboundMessage.getTimestampLastReplyExpires());

		return start;
	}

	/**
	 * This should only be used if the user manually wants to format the pdu.
	 * Otherwise, the one with the outboundMessage parameter should be used.
	 * Formats the portion Mt2Pdu's FleetUnit4.
	 * Typically called from the second constructor.
	 * 
	 * @param start The starting position of where the FleetUnit4 portion should be formatted.
	 * @param outboundMessage The OutboundMessage object that will be formatted into a byte stream.
	 * @return The ending position of the byte stream after the FleetUnit4 portion.
	 */
	protected int fillUnit4(int start, OutboundMessage outboundMessage) {
		// Unit 4
		start = unit4.formatUnitMO(data, start);

		// Exactly one pool address, with addressing code 1 and the same pool id as unit 0.1.
		unit4.numberOfPoolIds.setValue(1);
		unit4.poolAddressUnits[0].addressingCode.setValue(AddressingType.ADR_CODE_OWNER_OF_POOL);
		unit4.poolAddressUnits[0].poolId.setValue(outboundMessage.getPoolId());

		return start;
	}


	/**
	 * Returns the type of this PDU to explain what variable this really is. (A primitive way to do casting in Java)
	 * @return The application type of this PDU.
	 * @see Pdu#getType()
	 */
	@Override
	public int getType() {
		return PduType.APDU_FLEET_MT2;
	}
}
