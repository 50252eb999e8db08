package com.torlerel.rt.comp.bus.serial;

import com.torlerel.rt.comp.bus.CompBusDatagram;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.event.AppEventFrwkStreamer;
import com.torlerel.rt.core.msg.ETFMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Handshake and packet state of one serial connection. Runs DISCONNECTED, then CONNECTING, then
 * MODEREAD or MODEWRITE.
 */
public class SerialCompBusConnectionState {
    public static final String TAG = "SerialCompBusConnectionState";

    /**
     * The same encoding is used to stream and unstream AppEvents, so both peers must agree on it.
     */
    public static final String ENCODING = "Cp1252";
    public static final int IGNOREINIT_LIMIT = 1;
    public static final int CONNECTING = 1;
    public static final int MODEREAD = 2;
    public static final int MODEWRITE = 3;
    public static final int DISCONNECTED = 0;
    /**
     * Stored as a byte; the state constants 0..3 fit.
     */
    byte m_byteConnectionState = DISCONNECTED;   //* 1 -> connecting; 2 -> reading; 3 -> writing
    boolean m_bStartValAcknowledgedWrite = false;
    boolean m_bStartValAcknowledgedRead = false;
    long m_dwStartValWrite = 0;
    long m_dwStartValRead = 0;
    int m_iCounterConnecting = 0;
    int m_iIgnoreINITCounter = 0;
    int m_iCurrentPaketIndexMsgMem = 0;        // current Paketindex
    int m_iTotalNumPaketsMsgMem = 0;           // Anzahl an Paketen für Nachricht im Messagespeicher
    int m_pCursorMsgMem = -1;            // Byte pointer to current position to read!
    int m_iBytesToSendMsgMem = 0;              // Number of bytes in message to send
    int m_iBytesReceivedMsgMem = 0;
    boolean m_bLastPaketReceivedEmpty = false;

    int m_s32CounterPortFlush = 0;              // Wird mitgezählt, wird eine bestimmte Anzahl falsch empfangener Nachrichten erreicht
    // wird DK komplett auf Initial gesetzt

    // Now the complete message
    ETFMessage m_pCompMsg;  // current message
    byte[] m_pMsgMem;  // Holds the serialized ETFMessage which is ready for sending!

    // Übersetzt die ETFMessage in serialisierte bytes
    void setMessage(ETFMessage Message, int iProtocolVersion) {
        // Cleared first, so an IOException or a non-AppEvent payload leaves m_pMsgMem null. A
        // header without payload is never stored.
        m_pMsgMem = null;

        m_pCompMsg = Message;

        if (m_pCompMsg != null) {
            try {
                byte[] pFrameworkMsg = null;
                if (m_pCompMsg.getPayload() instanceof AppEvent) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    AppEventFrwkStreamer.stream((AppEvent) m_pCompMsg.getPayload(), baos, ENCODING);
                    pFrameworkMsg = baos.toByteArray();
                }

                int iRawDataSize = 0;
                byte[] pRawData;

                if (pFrameworkMsg != null) {
                    iRawDataSize += pFrameworkMsg.length;
                }

                int iCursor;
                // The newer header is 12 bytes: four words plus a reserved zero double word.
                // Example: a 40-byte streamed AppEvent gives a 52-byte buffer with the payload at
                // offset 12.
                if (iProtocolVersion > 1) {
                    iRawDataSize += 12;

                    pRawData = new byte[iRawDataSize];

                    // Header this version
                    iCursor = CompBusDatagram.wordToData(m_pCompMsg.mMsgId | 0x8000, pRawData, 0);
                    iCursor = CompBusDatagram.wordToData(m_pCompMsg.mCtxNr, pRawData, iCursor);
                    iCursor = CompBusDatagram.wordToData(m_pCompMsg.mDestCompId, pRawData, iCursor);
                    iCursor = CompBusDatagram.wordToData(m_pCompMsg.mSrcCompId, pRawData, iCursor);

                    iCursor = CompBusDatagram.dWordToData(0, pRawData, iCursor); // reserviert
                } else {
                    // The old header is 6 bytes: a double-word id and the context word, with no
                    // component ids. Example: 40 payload bytes give 46. Ids 1 and 3 are replaced
                    // by their legacy codes.
                    iRawDataSize += 6;

                    pRawData = new byte[iRawDataSize];

                    // Header old version
                    int uiTempMsgId = m_pCompMsg.mMsgId;
                    if (m_pCompMsg.mMsgId == 1) {
                        uiTempMsgId = 1252;
                    } else if (m_pCompMsg.mMsgId == 3) {
                        uiTempMsgId = 1256;
                    }

                    iCursor = CompBusDatagram.dWordToData(uiTempMsgId, pRawData, 0);
                    iCursor = CompBusDatagram.wordToData(m_pCompMsg.mCtxNr, pRawData, iCursor);
                }

                if (pFrameworkMsg != null) {
                    // copy payload
                    System.arraycopy(pFrameworkMsg, 0, pRawData, iCursor, pFrameworkMsg.length);
                    m_pMsgMem = pRawData;
                }
            } catch (IOException ex) {
                Trace.e(TAG, "setMessage", ex);
            }
        }
    }

    ETFMessage getMessageFromData(byte[] pMsg, int iBytes, int iProtocolVersion) {
        int word0 = CompBusDatagram.dataToWord(pMsg, 0);

        int mMsgId = word0;
        int mCtxNr;
        int mDestCompId;
        int mSrcCompId;
        boolean bOldHeader;

        // Legacy codes become message id 1 with fixed source and destination ids. Code 1211 keeps
        // its raw id. All old headers carry the context at offset 4.
        if ((word0 == 1251) || (word0 == 1252) || (word0 == 1253) || (word0 == 1254) || (word0 == 1256) || (word0 == 1257) || (word0 == 1258) || (word0 == 1259)) {
            bOldHeader = true;

            mMsgId = 1;

            mCtxNr = CompBusDatagram.dataToWord(pMsg, 4);

            mSrcCompId = (word0 == 1251) ? 2 : 49;

            mDestCompId = 51;
        } else if (word0 == 1211) {
            bOldHeader = true;

            mCtxNr = CompBusDatagram.dataToWord(pMsg, 4);

            mSrcCompId = 49;
            mDestCompId = 51;
        } else if ((word0 == 1255) || (word0 == 1260)) {
            bOldHeader = true;

            mMsgId = 1;

            mCtxNr = CompBusDatagram.dataToWord(pMsg, 4);

            mSrcCompId = 41;
            mDestCompId = 51;
        } else {
            bOldHeader = false;

            mCtxNr = CompBusDatagram.dataToWord(pMsg, 2);

            mDestCompId = CompBusDatagram.dataToWord(pMsg, 4);
            mSrcCompId = CompBusDatagram.dataToWord(pMsg, 6);
        }

        // Flag 0x8000 marks the header of the newer protocol version
        boolean bHeaderV2 = false;
        // Keeps the low 12 bits. Example: 0x8001 becomes 1, with the 12-byte header.
        if ((mMsgId & 0x8000) != 0) {
            mMsgId &= 0xfff;
            bHeaderV2 = true;
        }

        int iHeaderLen;
        if (bOldHeader) {
            iHeaderLen = 6;
        } else {
            // Header length is 6 for old headers, 12 for flagged new headers and 8 for unflagged
            // ones.
            iHeaderLen = bHeaderV2 ? 12 : 8;
        }

        // Create Message
        Object pPayload = null;
        int len = iBytes - iHeaderLen;

        // If there are no bytes past the header, the payload stays null. Only id 1 is decoded as
        // an AppEvent; other ids get a raw copy.
        if (len > 0) {
            if (mMsgId == 1) {
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(pMsg, iHeaderLen, len);
                    pPayload = AppEventFrwkStreamer.unstream(bais, ENCODING);
                } catch (Exception ex) {
                    // A failed unstream is logged with a hex dump, and the message is still
                    // returned with a null payload.
                    Trace.e(TAG, "getMessageFromData: unable to unstream AppEvent", ex);
                    Trace.d(TAG, dumpbytes(pMsg, iBytes));
                    // eat exception
                }
            } else {
                // application message received
                pPayload = new byte[len];
                System.arraycopy(pMsg, iHeaderLen, pPayload, 0, len);
            }
        }

        return new ETFMessage(mMsgId, mCtxNr, mDestCompId, mSrcCompId, 0, 0, pPayload);
    }

    /**
     * Two uppercase hex digits per byte, e.g. {0x0A, (byte)0xFF} gives "0AFF". iBytes must not
     * exceed pMsg.length.
     */
    private String dumpbytes(byte[] pMsg, int iBytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < iBytes; i++) {
            sb.append(String.format("%02X",pMsg[i]));
        }
        return sb.toString();
    }

    /**
     * Calls 1 to 9 return false. The 10th call resets the state to DISCONNECTED and clears the
     * counter, but m_dwStartValWrite is kept. The counter is also zeroed by resetStateConnecting
     * and modifyStateConnecting.
     */
    boolean invalidDataRead() {
        // returns TRUE if portflush should be performed
        m_s32CounterPortFlush++;
        if (m_s32CounterPortFlush >= 10)
        // Wenn auf dem Port längere Zeit nur Müll empfangen wird oder keine Daten, soll evtl eine Neuverbindung begonnen werden.
        {
            m_byteConnectionState = DISCONNECTED;
            m_dwStartValRead = 0;
            m_bStartValAcknowledgedWrite = false;
            m_bStartValAcknowledgedRead = false;
            m_s32CounterPortFlush = 0;
            m_iCounterConnecting = 0;
            return true;
        }
        return false;
    }

    void resetStateConnecting() {
        resetStateConnecting(11);
    }

    /**
     * Entering CONNECTING is not counted; each repeat while CONNECTING is. Once the counter
     * reaches the limit, the next call disconnects. With the default 11, the 13th consecutive call
     * gives DISCONNECTED.
     */
    void resetStateConnecting(int iControllerCount) {
        // Diese Methode soll bei wiederholtem Auftreten den Verbindungsaufbau
        // komplett neu starten, so daß nur ein Schreiben und Lesen folgen kann.
        if (m_iCounterConnecting >= iControllerCount) {
            m_iCounterConnecting = 0;
            m_byteConnectionState = DISCONNECTED;
        } else {
            if (m_byteConnectionState == CONNECTING) {
                m_iCounterConnecting++;
            } else {
                m_byteConnectionState = CONNECTING;
            }
        }
        m_dwStartValRead = 0;
        m_bStartValAcknowledgedWrite = false;
        m_bStartValAcknowledgedRead = false;
        m_s32CounterPortFlush = 0;
    }

    /**
     * Does nothing until both start values are acknowledged. The side with the higher read value
     * reads and the lower one writes. A tie restarts via resetStateConnecting, which counts toward
     * disconnecting.
     */
    void modifyStateConnecting() {
        // diese Methode stellt fest, daß nun nur entweder im Lesen oder im Schreiben darauf reagiert werden muß.

        if (m_bStartValAcknowledgedWrite && m_bStartValAcknowledgedRead)
        {
            m_iIgnoreINITCounter = 0;
            m_iCounterConnecting = 0;
            m_s32CounterPortFlush = 0;

            if (m_dwStartValRead > m_dwStartValWrite) {
                m_byteConnectionState = MODEREAD;
            } else if (m_dwStartValRead < m_dwStartValWrite) {
                m_byteConnectionState = MODEWRITE;
            } else {
                // da m_dwStartValRead und m_dwStartValWrite jetzt gleich sind, wird nochmal neu konnected.
                resetStateConnecting();
            }
        }
    }

    void modifyStateRead(boolean fHandshake) {
        // fHandshake == TRUE -> daß an einen Pfad ein Response mit einem Handshake erfolgen soll,
        // daher kommt dann als nächstes ein Write-Modus, ansonsten bleibt es im lesenden Modus.
        if (fHandshake) {
            // initStateWrite is called so the response starts from an empty message buffer.
            m_byteConnectionState = MODEWRITE;
            initStateWrite();
        } else {
            m_byteConnectionState = MODEREAD;
        }
    }


    /**
     * Resets only message and packet bookkeeping. The connection state and counters are left
     * untouched.
     */
    void initStateWrite() {
        // Safely RESET Messagemembers
        m_pMsgMem = null;
        m_pCompMsg = null;

        m_iCurrentPaketIndexMsgMem = 0;

        m_iTotalNumPaketsMsgMem = 0;
        m_pCursorMsgMem = -1;

        m_iBytesToSendMsgMem = 0;
        m_iBytesReceivedMsgMem = 0;
    }

    void initStateRead() {
        // Safely RESET Messagemembers
        m_pMsgMem = null;
        m_pCompMsg = null;

        m_iCurrentPaketIndexMsgMem = 0;

        m_iTotalNumPaketsMsgMem = 0;
        m_pCursorMsgMem = -1;

        m_iBytesToSendMsgMem = 0;
        m_iBytesReceivedMsgMem = 0;
    }

    void modifyStateWrite(boolean fResetConnection) {
        // in dieser Methode wird entschieden, ob man wieder den Lesemodus annehmen will.

        // Safely RESET Messagemembers
        m_pMsgMem = null;
        m_pCompMsg = null;

        // The message is dropped in both branches. Only a reset also clears the packet counters
        // before switching to MODEREAD.
        if (fResetConnection)
        // es soll nun als nächstes gelesen werden
        {
            initStateWrite();
            m_byteConnectionState = MODEREAD;
        } else {
            m_byteConnectionState = MODEWRITE;
        }
    }

}
