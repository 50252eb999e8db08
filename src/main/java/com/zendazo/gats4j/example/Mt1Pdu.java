/*
 * Assembles an outbound fleet MT1 application PDU from an OutboundMessage. The constructor picks
 * the application id from the reply settings, writes units 0, 0_2, 1, 2 and 3_1 in that order into
 * a zeroed buffer, each starting at the bit index the previous formatter returned, then trims the
 * buffer to whole bytes. Content longer than SWITCH_TO_LBS_THRESHOLD switches to LBS mode, where
 * unit 1 carries the text "mime/text" and the content goes to transparentData behind a 4-byte
 * length. formatUnits parses the units in the same order, and the test builds a small message and
 * a short transport PDU.
 */
package com.zendazo.gats4j.example;

import com.zendazo.gats4j.FleetApplicationPdu;
import com.zendazo.gats4j.FleetUnit0_2;
import com.zendazo.gats4j.FleetUnit1;
import com.zendazo.gats4j.FleetUnit2;
import com.zendazo.gats4j.FleetUnit3_1;
import com.zendazo.gats4j.OriginatorIdentificationType;
import com.zendazo.gats4j.OutboundMessage;
import com.zendazo.gats4j.PduType;
import com.zendazo.gats4j.ShortTransportPdu;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.junit.Test;

public class Mt1Pdu extends FleetApplicationPdu {
	
  public FleetUnit0_2 unit02 = new FleetUnit0_2(); // configuration for sending
  public FleetUnit1 unit1 = new FleetUnit1(); // data
  public FleetUnit2 unit2 = new FleetUnit2(); // data
  public FleetUnit3_1 unit31 = new FleetUnit3_1(); // data

  /**
   * Content byte count above which the message is sent in LBS mode; fillUnit1 also caps inline
   * text at it.
   */
  private static final int SWITCH_TO_LBS_THRESHOLD = 1000;
  
	@Override
	public int getType() {
		return PduType.APDU_FLEET_MT1;
	}

	public Mt1Pdu(OutboundMessage pendingMessage) {
	  if (pendingMessage.getMessageContent().length > SWITCH_TO_LBS_THRESHOLD)
      lbs = true;

    // Defaults to 100; zero replies give 97, one reply whose first type is false gives 98, two
    // replies both false give 99, and the reply counts keep these cases exclusive.
    applicationId = 100;
    if (pendingMessage.getNumberOfRequiredReplies() == 0)
      applicationId = 97;
    if (pendingMessage.getNumberOfRequiredReplies() == 2 &&
        pendingMessage.getReplyTypes()[0] == false &&
        pendingMessage.getReplyTypes()[1] == false)
      applicationId = 99;
    if (pendingMessage.getNumberOfRequiredReplies() == 1 &&
        pendingMessage.getReplyTypes()[0] == false)
      applicationId = 98;
    initiativeFlag = true;
    
    mailboxFlag = false;
    
    // Content size plus 200 zeroed entries give the unit formatters room to write; the excess is
    // removed after the last unit.
    data = new ArrayList<Short>(pendingMessage.getContentSize() + 200);
    for (int i = 0; i < pendingMessage.getContentSize() + 200; i++)
      data.add(new Short((short)0));
    
    int startIndex = unit0.formatUnit(data, 0);
    unit0.protocolDiscriminator.setValue(7);
    unit0.bulkFlag.setValue(0);
    unit0.messageType.setValue(1);
    unit0.orderId.setValue(pendingMessage.getOrderId());
    unit0.timestampUnit.setUTCTime(System.currentTimeMillis());
    unit0.priority.setValue(1);
    unit0.originatorIdentificationType.setValue(OriginatorIdentificationType.ORIG_IDENT_BY_POOL_ID);
    
    // This must match the originatorIdentificationType set on unit0 above.
    startIndex = unit02.formatUnit(data, OriginatorIdentificationType.ORIG_IDENT_BY_POOL_ID, startIndex);
    unit02.originatorEquipmentId.setValue(0);
    unit02.originatorFlag.setValue(1);
    // toDo how is ... devicePool supposed to work?
    unit02.poolId.setValue(pendingMessage.getPoolId());
    
    if (!lbs) {
      startIndex = unit1.formatUnitOut(data, startIndex, pendingMessage.getMessageContent(), pendingMessage.getContentType());
      fillUnit1(pendingMessage);
    }
    else
      try {
        // The text unit holds the 9-byte "mime/text" marker instead of the content; if either call
        // throws, the trace is printed and building continues.
        startIndex = unit1.formatUnitOut(data, startIndex, "mime/text".getBytes("US-ASCII"), pendingMessage.getContentType());
        fillLbsUnit1(pendingMessage);
      } catch (Exception e) {
        e.printStackTrace();
      }

    startIndex = unit2.formatUnit(data, startIndex);
    fillUnit2(pendingMessage);
    startIndex = unit31.formatUnit(data, startIndex);
    fillUnit31(pendingMessage);
    
    // startIndex is a bit count rounded up to bytes, e.g. 1203 bits need 151 bytes and 1200 need
    // 150.
    int newSize = (startIndex / 8) + ((startIndex % 8 <= 0) ? 0 : 1);
    while (data.size() > newSize)
      data.remove(newSize); // toDo(?) : not the most efficient way, maybe blocks?
    
    if (isLbs()) {
      byte[] newData = pendingMessage.getMessageContent(); // toDo(?) functiontext needs implementation
      // The content follows a 4-byte length prefix, e.g. 1500 bytes give 220, 5, 0, 0.
      transparentData = new ArrayList<Short>();
      transparentData.add((short)(newData.length & 0xFF)); // little endian
      transparentData.add((short)((newData.length >>> 8) & 0xFF));
      transparentData.add((short)((newData.length >>> 16) & 0xFF));
      transparentData.add((short)((newData.length >>> 24) & 0xFF));
      for (int i = 0; i < newData.length; i++) {
        transparentData.add((short)(newData[i] & 0xFF));
      }
    }
	}

	// toDo test method
  // how to define, when to call?
  // how to define streams?
  // what is a lookupElement and simiplar classes?
  @Override
  public int formatUnits(ArrayList<Short> data) {
    // unit0 must be parsed first, since its originator identification type selects unit0_2's
    // layout; the bit index after unit 3_1 is returned.
    int startIndex = unit0.formatUnit(data, 0);
    startIndex = unit02.formatUnit(data, (int)unit0.originatorIdentificationType.getValue(), startIndex);
    startIndex = unit1.formatUnitIn(data, startIndex);
    startIndex = unit2.formatUnit(data, startIndex);
    return unit31.formatUnit(data, startIndex);
  }

  private int fillUnit1(OutboundMessage message) {
    // toDo inbound
    // toDo read unit lengths (lookupElements)
    unit1.updateFlag.setValue(message.getUpdate() ? 1 : 0);
    unit1.status.setValue(message.getStatus());
    unit1.macro.setValue(message.getMacro());
    
    // Caps the copied text at 1000 bytes; the loop indexes getMessageContent(), so that array must
    // hold at least dataLen bytes.
    int dataLen = message.getContentSize();
    if (dataLen > SWITCH_TO_LBS_THRESHOLD)
      dataLen = SWITCH_TO_LBS_THRESHOLD;
    unit1.textUnit.length.setValue(dataLen);
    unit1.textUnit.textRepresentation.setValue(message.getContentType());
    for(int i = 0; i < dataLen; i++) {
      unit1.textUnit.text.get(i).setValue(message.getMessageContent()[i]);
    }
    return 0;
  }

  private int fillLbsUnit1(OutboundMessage message) throws UnsupportedEncodingException {
    // toDo inbound
    // toDo read unit lengths (lookupElements)
    unit1.updateFlag.setValue(message.getUpdate() ? 1 : 0);
    unit1.status.setValue(message.getStatus());
    unit1.macro.setValue(message.getMacro());
    
    // 9 is the byte length of "mime/text" in US-ASCII, matching the bytes passed to formatUnitOut.
    unit1.textUnit.length.setValue(9);
    unit1.textUnit.textRepresentation.setValue(message.getContentType()); // toDo on some ID?
    byte[] mimeTextBytes = new String("mime/text").getBytes("US-ASCII");
    for(int i = 0; i < 9; i++) {
      unit1.textUnit.text.get(i).setValue(mimeTextBytes[i]);
    }
    return 0;
  }

  private int fillUnit2(OutboundMessage message) {
    // toDo inbound
    unit2.numberOfAcknowledges.setValue(message.getNumberOfRequiredReplies());
    // Always sets 15 acknowledge types, so getReplyTypes() must hold at least 15 entries whatever
    // the required reply count.
    for (int i = 0; i < 15; i++) {
      unit2.acknowledgeTypes[i].setValue(message.getReplyTypes()[i] ? 1 : 0);
    }
    return 0;
  }

  private int fillUnit31(OutboundMessage message) {
    // toDo inbound
    unit31.firstAcknowledgeExpirationTime.setUTCTime(message.getTimestampFirstReplyExpires());
    unit31.lastAcknowledgeExpirationTime.setUTCTime(message.getTimestampLastReplyExpires()); 
    return 0;
  }

  @Test
  public void testGatsMessageAssemblation() throws Exception {
    // Nine bytes of content stay below the threshold, so the message is built without LBS.
    String stringdata = new String("some data");
    byte[] data = stringdata.getBytes("US-ASCII");
    
    Long orderId = (long)4711;
    
    OutboundMessage m = new OutboundMessage("theHostId", 1, 0, 120, data);
    
    m.setDeviceId("theHostId");
    m.setOrderId(new Integer((int) (orderId & 0xFFFFFFFF)));
    m.setSessionId(0);
    m.setMacro(120);
    m.setPoolId(5);
    m.setTimestampFirstReplyExpires(System.currentTimeMillis() + 1000L * 60 * 10); // 10 Minuten spaeter
    m.setTimestampLastReplyExpires(System.currentTimeMillis() + 1000L * 60 * 10); // 10 Minuten spaeter
    m.setMessageContent(data);
    
    Mt1Pdu gatsMessage = new Mt1Pdu(m);
    
    // A separate short transport PDU copies the LBS flag and sets discriminator and version; the
    // getBytes result is discarded and nothing is asserted.
    ShortTransportPdu gatsShortPdu = new ShortTransportPdu();
    gatsShortPdu.setLbs(gatsMessage.isLbs());
    gatsShortPdu.setDiscriminator((short)0);
    gatsShortPdu.setAdpVersion((short)1);
    
    gatsShortPdu.getBytes();
    
  }
  
}
