package com.solmetor.lib.proxy.common.connection;

import com.torlerel.android.comp.comm.InvalidMessageFormatException;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.util.TokenStringParser;
import com.zendazo.gats4j.BitValue;
import com.zendazo.gats4j.FleetApplicationPdu;
import com.zendazo.gats4j.FleetUnit0;
import com.zendazo.gats4j.FleetUnit0_2;
import com.zendazo.gats4j.FleetUnit1;
import com.zendazo.gats4j.FleetUnit2;
import com.zendazo.gats4j.FleetUnit3_1;
import com.zendazo.gats4j.Mt2Pdu;
import com.zendazo.gats4j.Mt4Pdu;
import com.zendazo.gats4j.Mt7Pdu;
import com.zendazo.gats4j.OutboundMessage;
import com.zendazo.gats4j.ShortTransportPdu;
import com.zendazo.gats4j.TransportPdu;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class GatsPduHelper {

    private static final String TAG = "GatsPduHelper";

    /**
     * The next gats context is determined. Depending on the message type, a
     * new one is created or the existing one from the incoming message is used.
     *
     * @return the GatsCtx for the OutboundMessage
     * @throws FvDataException if the MessageType field does not exist
     * @throws InvalidMessageFormatException if the incoming message is in a wrong format
     */
    public static long getGatsCtx(FvDataList payl) throws FvDataException, InvalidMessageFormatException {
        int mt = (int) payl.getItemOrThrow("MessageType", FvDataLong.class).mValue;

        switch (mt) {
            case 2:
                // allocate ctx
                return createGatsCtx();
            case 4:
                // reuse ctx from incoming
                return payl.findItemOrThrow("Context/GATSCtx", FvDataLong.class).mValue;
            case 7:
                // allocate ctx
                return createGatsCtx();
            default:
                throw new InvalidMessageFormatException("Unknown message type: " + mt);
        }
    }

    /**
     * Creates an outbound application PDU of type 2, 4 or 7.
     * @param payl the outgoing FvDataList
     * @param gatsCtx the Gats context to use
     * @return the PDU
     * @throws FvDataException A mandatory item is missing.
     * @throws InvalidMessageFormatException The message format is wrong.
     */
    public static FleetApplicationPdu createApplicationPdu(FvDataList payl, long gatsCtx) throws FvDataException, InvalidMessageFormatException {
        FleetApplicationPdu pdu;

        int mt = (int) payl.getItemOrThrow("MessageType", FvDataLong.class).mValue;

        boolean binary = false;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            // binary content is used as is, otherwise the content is followed by a token string
            FvDataArray msgContentItem;
            // Binary takes precedence: when present, Content and Tokens are ignored and the
            // content is sent unchanged.
            msgContentItem = payl.getItem("Binary", FvDataArray.class);
            if (msgContentItem != null) {
                buf.write(msgContentItem.mValue);
                binary = true;
            }
            else {
                msgContentItem = payl.getItem("Content", FvDataArray.class);
                FvDataList tokensItem = payl.getItem("Tokens", FvDataList.class);
                if (msgContentItem != null) {
                    buf.write(msgContentItem.mValue);
                }
                // Tokens are appended after " * " even without Content, so the buffer can then
                // start with the separator.
                if (tokensItem != null) {
                    buf.write(" * ".getBytes("ISO-8859-1"));
                    buf.write(TokenStringParser.generate(tokensItem));
                }

            }
        }
        catch (Exception e) {
            // A write failure is only logged. The PDU is then built from whatever reached the
            // buffer.
            Trace.e(TAG, "Unable to create messageContent", e);
        }


        FvDataLong macroItem = payl.getItem("Macro", FvDataLong.class);
        FvDataLong statusItem = payl.getItem("Status", FvDataLong.class);
        FvDataLong eventTimeItem = payl.getItem("EventTime", FvDataLong.class);
        FvDataLong posTimeItem = payl.getItem("PosTime", FvDataLong.class);
        FvDataString posLatItem = payl.getItem("PosLat", FvDataString.class);
        FvDataString posLonItem = payl.getItem("PosLon", FvDataString.class);

        OutboundMessage outboundMessage = new OutboundMessage();
        // OrderId is mandatory: a missing item throws FvDataException before any PDU is built.
        outboundMessage.setOrderId((int) payl.findItemOrThrow("Context/OrderId", FvDataLong.class).mValue);
        if (macroItem != null) {
            outboundMessage.setMacro((int) macroItem.mValue);
        }
        if (statusItem != null) {
            outboundMessage.setStatus((int) statusItem.mValue);
        }
        if (eventTimeItem != null) {
            outboundMessage.setTimestamp(eventTimeItem.mValue);
        }
        if (posTimeItem != null) {
            outboundMessage.setPositionTimestamp(posTimeItem.mValue);
        }
        if (posLatItem != null) {
            // Text that does not parse as a number leaves the position coordinate unset.
            try {
                outboundMessage.setPositionLat(Double.valueOf(posLatItem.mValue));
            }
            catch (Exception e) {
            }
        }
        if (posLonItem != null) {
            try {
                outboundMessage.setPositionLon(Double.valueOf(posLonItem.mValue));
            }
            catch (Exception e) {
            }
        }
        outboundMessage.setMessageContent(buf.toByteArray());
        if (binary) {
            outboundMessage.setContentType(0x03);
        }

        switch (mt) {
            case 2:
                pdu = new Mt2Pdu(outboundMessage);
                break;
            case 4:
                // ApplId and gatsCtx are narrowed to short. Contexts from createGatsCtx stay
                // within 128..255.
                short applicationId = (short) payl.findItemOrThrow("Context/ApplId", FvDataLong.class).mValue;
                pdu = new Mt4Pdu(outboundMessage, applicationId, (short) gatsCtx);
                break;
            case 7:
                pdu = new Mt7Pdu(outboundMessage);
                break;
            default:
                throw new InvalidMessageFormatException("Unknown message type: " + mt);
        }

        return pdu;
    }

    /**
     * Creates a Transport PDU based on an existing Application PDU, possibly with a modified GatsCtx
     *
     * @param pdu the application PDU that was originally used to create the transport PDU
     * @param gatsCtx the GatsCtx that replaces the original GatsCtx
     *
     * @return the PDU
     */
    public static TransportPdu createTransportPdu(FleetApplicationPdu pdu, long gatsCtx) {

        // Always a short transport PDU with ADP version 1 and the initiative flag set. The user
        // data is copied into a new list.
        TransportPdu transportPdu = new ShortTransportPdu();

        transportPdu.setApplicationId(pdu.getApplicationId());
        transportPdu.setAdpVersion((short) 1);
        transportPdu.setInitiativeFlag(true);
        transportPdu.setContextNumber((short) gatsCtx);

        transportPdu.setLbs(pdu.isLbs());
        transportPdu.setUsrAdr(new ArrayList<Short>(pdu.getUserData()), 0);

        return transportPdu;
    }

    /**
     * Decodes a received GATS application PDU and turns it into a FvDataList.
     *
     * @param ctx The ctx for the payload
     * @param applId The application id for the payload.
     * @param gatsCtx GATS internal context. Put in payload("GATSCtx").
     * @param msgData The data received from GATS.
     * @param nextMessageStartPos Position of the next message. If positive, the text is taken from 4 bytes after it.
     * @return The decoded GATS PDU as FvDataList.
     */
    public static FvDataList decodeApplicationPdu(String ctx, long applId, long gatsCtx, ArrayList<Short> msgData, int nextMessageStartPos) {

        // Ctx, ApplId, GATSCtx and the unit 0 fields are always set. Only types 1 and 22 add
        // further items.
        FvDataList payl = new FvDataList("GatsMsg");

        payl.insertItem(new FvDataString("Ctx", ctx));
        payl.insertItem(new FvDataLong("ApplId", applId));

        payl.insertItem(new FvDataLong("GATSCtx", gatsCtx));

        FleetUnit0 unit0 = new FleetUnit0();
        int bytesConsumed = unit0.formatUnit(msgData, 0);

        long messageType = unit0.messageType.getValue();

        payl.insertItem(new FvDataLong("Unit0Time", unit0.timestampUnit.getUtcMillis()));
        payl.insertItem(new FvDataLong("OrderId", unit0.orderId.getValue()));
        payl.insertItem(new FvDataLong("MessageType", messageType));

        if (messageType == 1) {

            FleetUnit0_2 unit0_2 = new FleetUnit0_2();
            FleetUnit1 unit1 = new FleetUnit1();
            FleetUnit2 unit2 = new FleetUnit2();
            FleetUnit3_1 unit3_1 = new FleetUnit3_1();

            int offset;
            // Each unit parses from the offset where the previous one ended, so this order is
            // required. The originator identification type from unit 0 selects how unit 0_2 is
            // read.
            offset = unit0_2.formatUnit(msgData, (int) unit0.originatorIdentificationType.getValue(), bytesConsumed);
            offset = unit1.formatUnitIn(msgData, offset);
            offset = unit2.formatUnit(msgData, offset);
            offset = unit3_1.formatUnit(msgData, offset);

            payl.insertItem(new FvDataLong("Macro", unit1.macro.getValue()));

            List<Short> textList;
            // The text comes from 4 bytes past nextMessageStartPos only when that position lies
            // inside msgData. For example, size 100 and position 40 give bytes 44..99, which is 56
            // bytes.
            if (nextMessageStartPos > 0 && msgData.size() > (nextMessageStartPos + 4)) {
                textList = msgData.subList(nextMessageStartPos + 4, msgData.size());
            } else {
                textList = unit1.textUnit.getData();
            }

            int textLen = textList.size();
            byte[] tempData = new byte[textLen];
            int i = 0;
            for (i = 0; i < textLen; i++) {
                short val = textList.get(i);
                // Only the low 8 bits are kept, so 0x1FF becomes 0xFF.
                tempData[i] = (byte) (val & 0xFF);
            }
            payl.insertItem(new FvDataArray("Binary", tempData));
        } else if (messageType == 22) {
            FleetUnit0_2 unit0_2 = new FleetUnit0_2();
            int offset;
            offset = unit0_2.formatUnit(msgData, (int) unit0.originatorIdentificationType.getValue(), bytesConsumed);
            // The 32 bits right after unit 0_2 hold the order id to cancel.
            BitValue butOC = new BitValue(msgData, offset, 32);
            payl.insertItem(new FvDataLong("OrderIdOfOrderToCancel", butOC.getValue()));
        }

        return payl;

    }


    // helper for creating unique gats ctx numbers
    private static int mGatsCtx = 128;

    /**
     * Pre-increment with wrap: the first call returns 129, and after 255 comes 128. Values repeat
     * after 128 allocations, and synchronized keeps concurrent callers from receiving the same
     * value.
     */
    private static synchronized long createGatsCtx()
    {
        if (++mGatsCtx > 255) {
            mGatsCtx = 128;
        }
        return mGatsCtx;
    }

    /**
     * Creates a transport data stream based on application data and transport data
     * @param idLabel the label of the client
     * @param msgData the application data
     * @param transpData the transparent data, or null if there is none
     * @return the transport data stream
     */
    public static byte[] createGatsTransportData(String idLabel, List<Short> msgData, List<Short> transpData) {

        // Layout: 4-byte zero, 4-byte label length, label bytes, 1-byte sequence type, 4-byte
        // count 1, 4-byte length, message data, transparent data. For example, label "AB" with 10
        // message bytes and no transparent data gives 4+4+2+1+4+4+10 = 29 bytes.
        List<Short> msgDataOut = new ArrayList<Short>();

        addToMsgDataOut(msgDataOut, (long) 0);
        // The int length widens to the long overload and is written as four bytes.
        addToMsgDataOut(msgDataOut, idLabel.length());
        addToMsgDataOut(msgDataOut, idLabel);
        Trace.d(TAG, "myClient.connect " + idLabel);

        long lenOfTranspData = 0;
        int sequenceDataType;
        if (transpData != null) {
            sequenceDataType = 253;
            // An empty non-null transpData still selects type 253 but appends nothing.
            lenOfTranspData = transpData.size();
        } else {
            sequenceDataType = 255;
        }
        // The cast to short picks the one-byte overload.
        addToMsgDataOut(msgDataOut, (short) sequenceDataType);
        Trace.d(TAG, "myClient.connect SeqData " + sequenceDataType);
        addToMsgDataOut(msgDataOut, (long) 1); // nr of sequence data
        addToMsgDataOut(msgDataOut, (long) (msgData.size() + lenOfTranspData)); // length of sequence data
        addToMsgDataOut(msgDataOut, msgData);

        if (lenOfTranspData > 0) {
            addToMsgDataOut(msgDataOut, transpData);
            Trace.d(TAG, "myClient.connect transparent data " + lenOfTranspData);
        }


        byte[] tempData = new byte[msgDataOut.size()];
        for (int i = 0; i < msgDataOut.size(); i++) {
            short val = msgDataOut.get(i);
            // Masking restores the original byte of sign-extended values; for example, -23 from
            // byte 0xE9 becomes 0xE9.
            tempData[i] = (byte) (val & 0xFF);
        }
        return tempData;
    }

    /**
     * Add a long value to the msgDataOut vector (dword in little endian format)
     */
    private static void addToMsgDataOut(List<Short> msgDataOut, long value) {
        if (msgDataOut != null) {
            // Only the low 32 bits are written, least significant first: 0x12345678 becomes 78 56
            // 34 12.
            msgDataOut.add((short) (value & 0x000000FF));
            msgDataOut.add((short) ((value >>> 8) & 0x000000FF));
            msgDataOut.add((short) ((value >>> 16) & 0x000000FF));
            msgDataOut.add((short) ((value >>> 24) & 0x000000FF));
        }
    }

    /**
     * Add a short value to the msgDataOut vector
     */
    private static void addToMsgDataOut(List<Short> msgDataOut, short value) {
        if (msgDataOut != null) {
            msgDataOut.add(value);
        }
    }

    /**
     * Add a string to the msgDataOut vector
     */
    private static void addToMsgDataOut(List<Short> msgDataOut, String str) {
        if (msgDataOut != null) {
            try {
                byte[] tempArray = str.getBytes("ISO-8859-15");
                for (int i = 0; i < tempArray.length; i++) {
                    // Bytes of 0x80 and above become negative shorts here and are masked back in
                    // createGatsTransportData.
                    msgDataOut.add((short) tempArray[i]);
                }
            } catch (UnsupportedEncodingException ex) {
            }
        }
    }

    /**
     * Add a short array to the msgDataOut vector
     */
    private static void addToMsgDataOut(List<Short> msgDataOut, List<Short> vectorIn) {
        // vectorIn must be non-null.
        msgDataOut.addAll(vectorIn);
    }
}
