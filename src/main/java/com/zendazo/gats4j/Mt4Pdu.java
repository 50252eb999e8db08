/*
 * Builds an outgoing PDU in one constructor pass. It sets the MAC header values from the arguments
 * and writes the application header, unit 0, and unit 0.1 with the pool id. Next come an eight-bit
 * acknowledge status derived from the macro, an eight-bit field fixed at 0, the text unit and one
 * high-resolution timed point. Each field is laid out at the running bit offset before its value
 * is set, and the final offset goes to finalizeApplicationPdu.
 */
package com.zendazo.gats4j;

import java.io.UnsupportedEncodingException;

public class Mt4Pdu extends FleetApplicationPdu {
	public FleetUnit0_1 unit01 = new FleetUnit0_1();
	public FleetUnit1 unit1 = new FleetUnit1();

	public MOFleetUnit7 unit7 = new MOFleetUnit7();

	public Mt4Pdu(OutboundMessage msg, short applicationId, short contextNumber) {
		super();
		// MAC header
		this.applicationId = applicationId;
		this.contextNumber = contextNumber;
		initiativeFlag = true;
		mailboxFlag = false;
		// Pdu message header
		initApplicationPdu(msg);

		// 04L is an octal literal equal to 4.
		int endPos = fillUnit0(msg, 04L);
		endPos = unit01.formatUnit(data, OriginatorIdentificationType.ORIG_IDENT_BY_POOL_ID, endPos);
		// Change bitvalues in the unit0.1 to match the values we want to send.
		unit01.originatorEquipmentId.setValue(0);
		unit01.poolId.setValue(msg.getPoolId());

		BitValue acknowledgeStatus = new BitValue(data, endPos, 8);
		endPos = acknowledgeStatus.getLastBit();

		acknowledgeStatus.setValue(getAcknowledgeStatus(msg));

		BitValue fullSizeMessage = new BitValue(data, endPos, 8);
		endPos = fullSizeMessage.getLastBit();
		fullSizeMessage.setValue(0);

		// lbs is inherited; in the LBS case the text unit carries the nine ASCII bytes of
		// "mime/text" instead of the message content.
		if (!lbs) {
			endPos = unit1.formatUnitOut(data, endPos, msg.getMessageContent(), msg.getContentType());
			// Change bitvalues in the unit1 to match the bitvalues we want to send.
			fillUnit1(msg);
		}
		else {
			try {
				endPos = unit1.formatUnitOut(data, endPos, "mime/text".getBytes("US-ASCII"), msg.getContentType());
				fillLbsUnit1(msg);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

		}

		// Always a single point at high resolution, so setCoordinate scales both coordinates by
		// the high-resolution step.
		MOTimeLocationUnit unit = new MOTimeLocationUnit();
		endPos = unit.formatUnitOut(data, endPos, true, AreaType.AREA_TYPE_POINT);
		unit.timeUnit.setUTCTime(msg.getPositionTimestamp());
		unit.positionUnit.setCoordinate(unit.positionUnit.longitude[0], msg.getPositionLon());
		unit.positionUnit.setCoordinate(unit.positionUnit.latitude[0], msg.getPositionLat());

		finalizeApplicationPdu(endPos, msg);
	}

	/**
	 * Maps the macro to the acknowledge status.
	 * 1 -> 1
	 * 2 -> 2
	 * 3 and F -> 3
	 * 4 and 10 -> 4
	 * anything else -> 0
	 * @param msg
	 * @return status to be sent
	 */
	private long getAcknowledgeStatus(OutboundMessage msg) {
		// The labels 0x0f and 0x10 are hexadecimal, so macro 15 maps to 3 and macro 16 to 4, while
		// a macro of decimal 10 falls to the default 0.
		switch (msg.getMacro()) {
		case 1:
			return 1;
		case 2:
			return 2;
		case 0x03:
			return 3;
		case 0x0f:
			return 3;
		case 0x04:
			return 4;
		case 0x10:
			return 4;
		default:
			return 0;
		}
	}

	/**
	 * Runs after unit1.formatUnitOut has laid out the unit with the same content, then sets each
	 * field's value.
	 */
	private int fillUnit1(OutboundMessage outboundMessage) {
		// Unit 1
		unit1.updateFlag.setValue(outboundMessage.getUpdate() == true ? 1 : 0);
		unit1.status.setValue(outboundMessage.getStatus());
		unit1.macro.setValue(outboundMessage.getMacro());
		int textSize = outboundMessage.getContentSize();
		// A 1200-byte content sets the length field to 1000 and copies only its first 1000 bytes.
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

	private int fillLbsUnit1(OutboundMessage outboundMessage) throws UnsupportedEncodingException{
		unit1.updateFlag.setValue(outboundMessage.getUpdate() == true ? 1 : 0);
		unit1.status.setValue(outboundMessage.getStatus());
		unit1.macro.setValue(outboundMessage.getMacro());
		// Fixed at 9, the number of bytes in "mime/text" passed to formatUnitOut in the
		// constructor, so the length and the copy loop match the laid-out text.
		unit1.textUnit.length.setValue(9);

		unit1.textUnit.textRepresentation.setValue(outboundMessage.getContentType());
		String text = new String("mime/text");
		byte[] b_array = text.getBytes("US-ASCII");
		for (int i = 0; i < 9; i++){
			unit1.textUnit.text.get(i).setValue(b_array[i]);
		}
		return 0;
	}

	@Override
	public int getType() {
		return 17;
	}
}
