/*
 * Drives one serial component-bus link on its own thread as a polling state machine. Callers on
 * other threads only record start, stop, free or quit requests, and run() serves them one at a
 * time, opening or closing the device and publishing "SerialBus"/"Connection" app events. While
 * the link is open, each pass makes one step: an INIT handshake that exchanges start values, then
 * single write or read exchanges, where every packet is answered by an acknowledge datagram.
 * Outgoing messages come from RemoteComponentProxy objects registered with Messaging and wait in a
 * bounded FIFO. Incoming messages are reassembled, given local component ids and triggered into
 * Messaging; allocConnection must come before startConnection.
 */
package com.torlerel.rt.comp.bus.serial;

import com.torlerel.rt.comp.bus.CommDeviceFactory;
import com.torlerel.rt.comp.bus.CompBusDatagram;
import com.torlerel.rt.comp.bus.ICommDevice;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.IMessageReceiver;
import com.torlerel.rt.core.msg.Messaging;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Handles actual communication with the remote component bus
 */
public class SerialCompBusConnectionThread extends Thread {

	/**
	 * Added to an init table index to form the id in the INIT component list, so entry 0 goes out
	 * as "1 <exportedName>" and entry 1 as "2 <exportedName>".
	 */
	private static final int INIT_TABLE_ID_OFFSET = 1;

	/**
	 * Signal states written by the public request methods and consumed by run(); IDLE means no
	 * request is being served.
	 */
	private static final int FWAC_COMP_SERBUS_SIGSTATE_IDLE = 0;
	public static final int FWAC_COMP_SERBUS_SIGSTATE_START = 1;
	public static final int FWAC_COMP_SERBUS_SIGSTATE_STOP = 2;
	public static final int FWAC_COMP_SERBUS_SIGSTATE_FREE = 3;
	public static final int FWAC_COMP_SERBUS_SIGSTATE_QUIT = 254;

	/**
	 * Run states the loop reports back; startConnection and stopConnection use them to tell the
	 * caller whether a real transition will follow.
	 */
	private static final int FWAC_COMP_SERBUS_STATE_STARTED = 1;
	private static final int FWAC_COMP_SERBUS_STATE_STOPPED = 2;

	final private Component mComp;
	final private ArrayList<InitTableEntry> mInitTable;

	private ICommDevice m_pSerialPort;

	public static final String TAG = "SerialCompBusConnectionThread";

	/**
	 * Handshake and packet bookkeeping shared by the connecting, reading and writing handlers; it
	 * is touched only from methods called by run().
	 */
	private SerialCompBusConnectionState m_ConnectionState = new SerialCompBusConnectionState();
	private int m_byteRunState = FWAC_COMP_SERBUS_STATE_STOPPED;
	/**
	 * Selects the closing branch of run(); it starts true, so a new thread stays closed until
	 * startConnection clears it.
	 */
	private boolean m_bCloseConnection = true;
	private boolean m_bIsConnected = false;
	/**
	 * Request the loop is currently serving; a new one is latched from mRequestedSigState only
	 * after this returns to IDLE.
	 */
	private int m_byteSigState = 0;
	/**
	 * Pending request written under the lock; a second request before the loop latches replaces
	 * the first.
	 */
	private int mRequestedSigState = 0;
	/**
	 * Context echoed back as "Ctx" in the Started, Stopped, Free and Quit indications; null is
	 * stored as "".
	 */
	private String m_szCurrCtxSigState = "";

	private static final boolean D = true; // debugging..
	private static final int FIFO_CAPACITY = 10000;

	private static final int FWAC_SERIALCOMPBUS_MSG_BASE_RCV = 1201;

	private static final int SERBUS_MAX_NUM_DATAPORTS = 3;
	/**
	 * Message ids of reassembled incoming messages that are discarded rather than delivered; with
	 * three dataports these are 1206, 1207 and 1208.
	 */
	private static final int[] m_wMsgIdMsgSerCom = new int[SERBUS_MAX_NUM_DATAPORTS];
	static {
		for (int i = 0; i < SERBUS_MAX_NUM_DATAPORTS; i++) {
			m_wMsgIdMsgSerCom[i] = 1206 + i;
		}
	}

	/**
	 * True during a connection attempt, so Connecting_IND is published once per attempt and the
	 * FleetDev proxy check runs on the first read or write step after it.
	 */
	private boolean m_bConnecting = false;

	/**
	 * Remote id given to the FleetDev proxy that is created automatically for versions below 2.
	 */
	private int m_wCompIdFleetDev = 0x33;

	private int m_byteVersion;

	/**
	 * Milliseconds slept before sending an empty data packet after an empty packet was read;
	 * message 0x101 sets it to a value from 5 to 50.
	 */
	private long m_iSwitchWait = 20;

	/**
	 * Outgoing queue; offer fails instead of blocking once 10000 messages are pending.
	 */
	private final ArrayBlockingQueue<ETFMessage> mFifo = new ArrayBlockingQueue<ETFMessage>(FIFO_CAPACITY);

	/**
	 * Proxies keyed by remote component name; kept in step with the 0x100 component list and used
	 * to map remote source ids to local ids.
	 */
	private final Map<String,RemoteComponentProxy> mRemoteComponents = new HashMap<String,RemoteComponentProxy>();

	public SerialCompBusConnectionThread(Component comp, ArrayList<InitTableEntry> initTable, int version) {
		super("SerialCompBusConnection");
		mComp = comp;
		mInitTable = initTable;
		m_byteVersion = version;
	}

	/**
	 * Throws if a device is already allocated, so a free request must have been served (the loop
	 * nulls the port) before allocating again.
	 */
	public synchronized void allocConnection(FvDataList fvConfig) throws Exception {
		if (m_pSerialPort != null) {
			throw new IllegalStateException("Out of resource");
		}
		m_pSerialPort = CommDeviceFactory.newInstance(fvConfig);
	}

	/**
	 * Only records the request; the loop opens the port later and reports Started_IND. Returns
	 * true when the loop is currently stopped, i.e. a transition will follow.
	 */
	public synchronized boolean startConnection(String szCtx) throws Exception {
		if (m_pSerialPort == null) {
			throw new IllegalStateException("Connection not allocated");
		}
		m_szCurrCtxSigState = (szCtx != null) ? szCtx : "";
		m_bCloseConnection = false;
		mRequestedSigState = FWAC_COMP_SERBUS_SIGSTATE_START;
		return (m_byteRunState == FWAC_COMP_SERBUS_STATE_STOPPED);
	}

	/**
	 * Setting m_bCloseConnection here makes the loop close on its next pass even before it latches
	 * the request; returns true when the loop is currently running.
	 */
	public synchronized boolean stopConnection(String szCtx) {
		m_szCurrCtxSigState = (szCtx != null) ? szCtx : "";
		m_bCloseConnection = true;
		mRequestedSigState = FWAC_COMP_SERBUS_SIGSTATE_STOP;
		return (m_byteRunState == FWAC_COMP_SERBUS_STATE_STARTED);
	}

	/**
	 * Returns whether a device is still allocated; the loop itself drops the device and clears the
	 * FIFO when it serves this request.
	 */
	public synchronized boolean freeConnection(String szCtx) {
		m_szCurrCtxSigState = (szCtx != null) ? szCtx : "";
		m_bCloseConnection = true;
		mRequestedSigState = FWAC_COMP_SERBUS_SIGSTATE_FREE;
		return (m_pSerialPort != null);
	}

	/**
	 * When served, the loop publishes Quit_IND and run() returns, ending the thread.
	 */
	public synchronized void quitConnectionThread(String szCtx) {
		m_szCurrCtxSigState = (szCtx != null) ? szCtx : "";
		m_bCloseConnection = true;
		mRequestedSigState = FWAC_COMP_SERBUS_SIGSTATE_QUIT;
	}

	/**
	 * Synchronized with the request methods so the handoff is atomic; resetting the pending
	 * request to IDLE makes each request get served only once.
	 */
	private synchronized void latchSigState() {
		m_byteSigState = mRequestedSigState;
		mRequestedSigState = FWAC_COMP_SERBUS_SIGSTATE_IDLE;
	}

	@Override
	public void run() {
		try {
			// Random start value limited to 32 bits (0..0xFFFFFFFF) by the mask; it is offered in
			// the INIT handshake and increased by one on each reopen.
			m_ConnectionState.m_dwStartValWrite = SecureRandom.getInstance("SHA1PRNG").nextLong() & 0xffffffffL;
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("SecureRandom with SHA1PRNG not supported", e);
		}

		while (true) {
			// Latches a new request only when none is in progress, so a request is not replaced
			// halfway through.
			if (m_byteSigState == FWAC_COMP_SERBUS_SIGSTATE_IDLE) {
				latchSigState();
			}

			// Closing branch; while closed it repeats once per second, so free and quit requests
			// are still picked up.
			if (m_bCloseConnection) {
				if (isPortOpen(m_pSerialPort)) {
					m_pSerialPort.close();
					m_pSerialPort.resetContext();
				}
				if (m_bIsConnected) {
					m_bIsConnected = false;
					mComp.sendPublicAppEventMessage("SerialBus", "Connection", "Disconnected_IND", null);
				}
				m_ConnectionState.resetStateConnecting(0);
				m_byteRunState = FWAC_COMP_SERBUS_STATE_STOPPED;
				if (m_byteSigState == FWAC_COMP_SERBUS_SIGSTATE_STOP) {
					m_byteSigState = FWAC_COMP_SERBUS_SIGSTATE_IDLE;
					mComp.sendPublicAppEventMessage("SerialBus", "Connection", "Stopped_IND",
							new FvDataList.Builder("MainList")
							.insertString("Ctx", m_szCurrCtxSigState)
							.toFvList());
				} else if (m_byteSigState == FWAC_COMP_SERBUS_SIGSTATE_FREE) {
					m_byteSigState = FWAC_COMP_SERBUS_SIGSTATE_IDLE;
					// Dropping the device lets allocConnection succeed again; clearing the FIFO
					// keeps messages queued for the old device from going out on a new one.
					m_pSerialPort = null;
					mFifo.clear();
					mComp.sendPublicAppEventMessage("SerialBus", "Connection", "Free_IND",
							new FvDataList.Builder("MainList")
							.insertString("Ctx", m_szCurrCtxSigState)
							.toFvList());
				} else if (m_byteSigState == FWAC_COMP_SERBUS_SIGSTATE_QUIT) {
					m_byteSigState = FWAC_COMP_SERBUS_SIGSTATE_IDLE;
					m_pSerialPort = null;
					mFifo.clear();
					mComp.sendPublicAppEventMessage("SerialBus", "Connection", "Quit_IND",
							new FvDataList.Builder("MainList")
							.insertString("Ctx", m_szCurrCtxSigState)
							.toFvList());
					// Leaving the loop returns from run() and ends the thread.
					break;
				}
				try {
					// Paces the closed-state polling; an interrupt only ends the sleep early.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			} else {
				m_byteRunState = FWAC_COMP_SERBUS_STATE_STARTED;
				if (m_byteSigState == FWAC_COMP_SERBUS_SIGSTATE_START) {
					m_byteSigState = FWAC_COMP_SERBUS_SIGSTATE_IDLE;
					mComp.sendPublicAppEventMessage("SerialBus", "Connection", "Started_IND",
							new FvDataList.Builder("MainList")
							.insertString("Ctx", m_szCurrCtxSigState)
							.toFvList());
				}

				// Each pass runs one step for the current connection state; the step handlers
				// change the state for the next pass.
				switch (m_ConnectionState.m_byteConnectionState) {
				case SerialCompBusConnectionState.DISCONNECTED: // idle: (re)open the port
					// Reaching DISCONNECTED again after a dropped link closes the old port first
					// and reports Disconnected_IND once.
					if (isPortOpen(m_pSerialPort)) {
						m_pSerialPort.close();
					}
					if (m_bIsConnected) {
						m_bIsConnected = false;
						mComp.sendPublicAppEventMessage("SerialBus", "Connection",
								"Disconnected_IND", null);
					}
					if (!m_bConnecting) {
						m_bConnecting = true;
						mComp.sendPublicAppEventMessage("SerialBus", "Connection", "Connecting_IND", null);
					}
					// While open fails, NotOpened_IND is sent about once a second and the state
					// stays DISCONNECTED, so the next pass retries.
					if (!m_pSerialPort.open()) {
						mComp.sendPublicAppEventMessage("SerialBus", "Connection", "NotOpened_IND", null);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						break;
					}
					// Stale bytes are flushed before the handshake, and the start value is
					// incremented so this session offers a new value, e.g. 0x1A2B becomes 0x1A2C.
					m_pSerialPort.flushSerialPort();
					m_ConnectionState.m_byteConnectionState = SerialCompBusConnectionState.CONNECTING;
					m_ConnectionState.m_dwStartValWrite++;
					break;

				case SerialCompBusConnectionState.MODEREAD: // reading
					if (m_bConnecting) {
						// Below version 2 the FleetDev proxy is added automatically; later
						// versions learn their components from the 0x100 list.
						if ((m_byteVersion < 2)
								&& !mRemoteComponents.containsKey("FleetDev")) {
							// if version is 1 then add fleetdev automagically
							RemoteComponentProxy comp = new RemoteComponentProxy("FleetDev", m_wCompIdFleetDev);
							mRemoteComponents.put("FleetDev", comp);
							comp.registerSelf();
						}
						// Ends the attempt, so a later drop to DISCONNECTED publishes
						// Connecting_IND again.
						m_bConnecting = false;
					}
					if (!m_bIsConnected) {
						m_bIsConnected = true;
						mComp.sendPublicAppEventMessage(
								"SerialBus", "Connection", "Connected_IND", null);
					}
					onStateReading();
					break;

				case SerialCompBusConnectionState.MODEWRITE: // writing
					// Same setup as MODEREAD, because the handshake may hand over to either
					// direction first.
					if (m_bConnecting) {
						if ((m_byteVersion < 2)
								&& !mRemoteComponents.containsKey("FleetDev")) {
							// if version is 1 then add fleetdev automagically
							RemoteComponentProxy comp = new RemoteComponentProxy("FleetDev", m_wCompIdFleetDev);
							mRemoteComponents.put("FleetDev", comp);
							comp.registerSelf();
						}
						m_bConnecting = false;
					}
					if (!m_bIsConnected) {
						m_bIsConnected = true;
						mComp.sendPublicAppEventMessage(
								"SerialBus", "Connection", "Connected_IND", null);
					}
					onStateWriting();
					break;

				case SerialCompBusConnectionState.CONNECTING: // connecting
					if (!m_bConnecting) {
						m_bConnecting = true;
					}
					// On success onStateConnecting moves the state to MODEREAD or MODEWRITE; on
					// failure it resets and this case runs again next pass.
					onStateConnecting();
					// After a successful handshake, builds message 0x100 listing the init table as
					// "<i+1> <exportedName>" strings, e.g. two entries give "1 A" and "2 B".
					// getNextMsgFromFIFO hands it out before any queued message.
					if ((m_ConnectionState.m_byteConnectionState == SerialCompBusConnectionState.MODEREAD)
							|| (m_ConnectionState.m_byteConnectionState == SerialCompBusConnectionState.MODEWRITE)) {
						FvDataList fvRemoteComponents = new FvDataList("LIST");
						for (int i = 0; i < mInitTable.size(); ++i) {
							InitTableEntry initTableEntry = mInitTable.get(i);
							fvRemoteComponents.insertItem(new FvDataString(
									"Comp", String.format("%d %s", i + INIT_TABLE_ID_OFFSET, initTableEntry.mExportedName)));
						}
						m_pMsgRemoteInit = new ETFMessage(
								0x100,
								0,
								mComp.getCompId(),
								mComp.getCompId(),
								0,
								0,
								new AppEvent("COMP", "COMPBUS", "INIT",
										fvRemoteComponents));
					}
					break;
				}
			}
		}
	}

	/**
	 * Two halves, each skipped once done: send our INIT datagram carrying our start value and the
	 * last value read from the peer, then scan for and read the peer's INIT. Each failure resets
	 * through resetStateConnecting and returns, and run() calls this again on the next pass.
	 */
	private void onStateConnecting() {
		if (!m_ConnectionState.m_bStartValAcknowledgedWrite) {
			// Payload is two 32-bit values, write value first then read value; pos moves by the
			// count dWordToData returns.
			byte[] data = new byte[8];
			int pos = 0;
			Trace.d(TAG, String.format("CONNECTING->InitialDatagram->values write=%X read=%X", m_ConnectionState.m_dwStartValWrite,
					m_ConnectionState.m_dwStartValRead));
			pos += CompBusDatagram.dWordToData(m_ConnectionState.m_dwStartValWrite, data, pos);
			pos += CompBusDatagram.dWordToData(m_ConnectionState.m_dwStartValRead, data, pos);

			Trace.d(TAG, "---> databytes: < " + dumpBytes(data, 0, data.length) + ">");

			// initial datagram
			mDatagram.streamData(CompBusDatagram.DATAGRAM_TYPE_INIT,
					1, 0xFFFF,
					data, 0, data.length, 0);
			Trace.d(TAG, "---> streambytes: < " + dumpBytes(mDatagram.mByteData, 0, mDatagram.mSizeData) + ">");
			long lNumWrite = 0;
			try {
				lNumWrite = writeToPort(mDatagram.mByteData, mDatagram.mSizeData);
			} catch (Exception e) {
				Trace.e(TAG, "CONNECTING->write InitialDatagramm->failed", e);
				lNumWrite = 0;
			}

			// writeToPort returns the full length unless it throws, so a mismatch means the write
			// failed.
			if (lNumWrite != mDatagram.mSizeData) {
				Trace.e(TAG, "CONNECTING->write InitialDatagramm->writeSizeError");
				m_ConnectionState.resetStateConnecting();
				return;
			}

			// Our write half counts as done only once the datagram just sent carried a nonzero
			// peer value, i.e. after a peer INIT was read in an earlier pass.
			m_ConnectionState.m_bStartValAcknowledgedWrite
				= (m_ConnectionState.m_dwStartValRead != 0);

			Trace.d(TAG, "CONNECTING->m_bStartValAcknowledgedWrite: "
					+ (m_ConnectionState.m_bStartValAcknowledgedWrite ? "true" : "false"));
		}

		if (!m_ConnectionState.m_bStartValAcknowledgedRead) {
			long lNumRead = -1;

			boolean noHeader = false, bCriticalTimeout = false;
			int i = 0;
			// Reads one byte per turn into a 7-byte sliding window until it holds a matching INIT
			// header or a read times out.
			while (true) {
				lNumRead = -1;
				try {
					lNumRead = readFromPort(mDatagram.mByteData, i, 1);
				} catch (Exception e) {
					// ignore
				}

				// A read that returns nothing or throws is a timeout; the handshake resets and the
				// method returns.
				if (lNumRead < 1) {
					bCriticalTimeout = true;
					m_ConnectionState.resetStateConnecting();
					noHeader = true;
					break;
				}

				// collect the first 7 header bytes before looking at the header
				if (i < 6) {
					// The window is filled at indices 0..6 before the header is decoded.
					i++;
					continue;
				}

				mDatagram.unstreamHeader(mHeader);
				Trace.d(TAG, "CONNECTING->Header:\n" + mHeader.dump());
				// Accepts only the shape we send ourselves: total size 16, type INIT, packet 1 of
				// 0xFFFF.
				if ((mHeader.sizeTotal == 16)
						&& (mHeader.type == CompBusDatagram.DATAGRAM_TYPE_INIT)
						&& (mHeader.packetNum == 1)
						&& (mHeader.totalPackets == 0xFFFF)) {
					break;
				}

				// no initial datagram header: drop the first byte and read the next one
				System.arraycopy(mDatagram.mByteData, 1, mDatagram.mByteData, 0, 6);
				mDatagram.mByteData[7] = 0;
			}

			// A timeout during the scan has already reset the state.
			if (noHeader && bCriticalTimeout) {
				Trace.d(TAG, "CONNECTING->bCriticalTimeout");
				return;
			} else if (!noHeader) {
				lNumRead = -1;
				try {
					// Reads the rest of the INIT after the 7 header bytes, which fills the buffer
					// up to getSizeOfPacket() + 2 bytes.
					lNumRead = readFromPort(mDatagram.mByteData, 7,
							mDatagram.getSizeOfPacket() - 5);
				} catch (Exception e) {
					// ignore
				}

				if (lNumRead < (mDatagram.getSizeOfPacket() - 5)) {
					// read not ok
					Trace.d(TAG, "CONNECTING->timeout read");
					m_ConnectionState.resetStateConnecting();
					return;
				}

				Trace.d(TAG, "CONNECTING->read initialDatagram: < " + dumpBytes(
						mDatagram.mByteData, 0, mDatagram.getSizeOfPacket() + 2)
						+ ">");

				if (!mDatagram.isChecksumOk()) {
					// checksum error
					Trace.d(TAG, "CONNECTING->checksum error");
					m_ConnectionState.resetStateConnecting();
					return;
				}

				mDatagram.unstreamData(mData);
				Trace.d(TAG, "CONNECTING->unstreamed initial datagram:\n" + mData.dump());

				// The peer's own start value becomes our read value and is echoed in our next
				// INIT.
				m_ConnectionState.m_dwStartValRead = CompBusDatagram.dataToDWord(mData.data, 0);

				long dwStartValAcknowledged = CompBusDatagram.dataToDWord(mData.data, 4);

				Trace.d(TAG, String.format("CONNECTING->m_dwStartValRead=%X dwStartValAcknowledged=%X",
						m_ConnectionState.m_dwStartValRead,
						dwStartValAcknowledged
						));

				// If the peer echoes our current write value, the read half is done. A different
				// nonzero echo (for example, the value from before the last increment) resets the
				// handshake. A zero echo means the peer has not seen our value yet, and
				// invalidDataRead decides whether to stop here.
				if ((dwStartValAcknowledged != 0)
						&& (dwStartValAcknowledged == m_ConnectionState.m_dwStartValWrite)) {
					Trace.d(TAG, "CONNECTING->dwStartValAcknowledged->ok");
					m_ConnectionState.m_bStartValAcknowledgedRead = true;
				} else if (dwStartValAcknowledged != 0) {
					Trace.d(TAG, "CONNECTING->dwStartValAcknowledged->error");
					m_ConnectionState.resetStateConnecting();
					return;
				} else if (m_ConnectionState.invalidDataRead()) {
					return;
				}
			}
		}
		// at this point the initial datagram was both sent and received
		m_ConnectionState.modifyStateConnecting();
		Trace.d(TAG, "CONNECTING->end.\r\n");
	}

	/**
	 * Buffers reused by every handler; mByteData holds both outgoing and incoming bytes, so each
	 * send overwrites the datagram read before it.
	 */
	private final CompBusDatagram mDatagram = new CompBusDatagram();
	private final CompBusDatagram.UnstreamedHeader mHeader = new CompBusDatagram.UnstreamedHeader();
	private final CompBusDatagram.UnstreamedData mData = new CompBusDatagram.UnstreamedData();

	/**
	 * One write exchange: pick the pending message (the session INIT message first, then the FIFO
	 * head) or none, stream its next packet or an empty one, write it, then read a 10-byte reply
	 * and act on its type. A FIFO message is removed only after its last packet is acknowledged.
	 */
	private void onStateWriting() {
		long lNumWrite = -1;
		long lNumRead = -1;

		if (m_ConnectionState.m_pMsgMem == null) {
			ETFMessage pMsg = getNextMsgFromFIFO();
			if (pMsg != null) {
				m_ConnectionState.setMessage(pMsg, m_byteVersion);
				Trace.d(TAG, "WRITE->" + pMsg.toString());
			} else {
				m_ConnectionState.setMessage(null, 2);
			}
		}

		if (m_ConnectionState.m_pMsgMem == null) // whether sending nooppacket
																							// or not.
		{
			// When both sides have nothing to send, sleeping m_iSwitchWait ms slows down the
			// exchange of empty packets.
			if (m_ConnectionState.m_bLastPaketReceivedEmpty) {
				try {
					Thread.sleep(m_iSwitchWait);
				} catch (InterruptedException e) {
				}
			}

			// An empty exchange is sent as packet 1 of 1 with no payload.
			m_ConnectionState.m_iCurrentPaketIndexMsgMem = 1;
			m_ConnectionState.m_iTotalNumPaketsMsgMem = 1;
			// data packet without payload
			mDatagram.streamData(CompBusDatagram.DATAGRAM_TYPE_DATA,
					1, 1,
					null, 0, 0, 0);
		} else {
			// Runs for the first packet of a message: the packet count is length divided by the
			// maximum payload per packet, rounded up, e.g. 2*max+1 bytes gives 3 packets.
			if (m_ConnectionState.m_iTotalNumPaketsMsgMem == 0) {
				m_ConnectionState.m_iBytesToSendMsgMem = m_ConnectionState.m_pMsgMem.length;
				m_ConnectionState.m_iTotalNumPaketsMsgMem = m_ConnectionState.m_iBytesToSendMsgMem
						/ CompBusDatagram.DATAGRAM_MAX_SIZE_PACKETDATA_COMPATIBLE;
				if ((m_ConnectionState.m_iBytesToSendMsgMem
						% CompBusDatagram.DATAGRAM_MAX_SIZE_PACKETDATA_COMPATIBLE != 0)
						&& (m_ConnectionState.m_iBytesToSendMsgMem
								% CompBusDatagram.DATAGRAM_MAX_SIZE_PACKETDATA_COMPATIBLE != CompBusDatagram.DATAGRAM_MAX_SIZE_PACKETDATA_COMPATIBLE))
				{
					m_ConnectionState.m_iTotalNumPaketsMsgMem += 1;
				}

				m_ConnectionState.m_pCursorMsgMem = 0;

				m_ConnectionState.m_iCurrentPaketIndexMsgMem = 1;
			}
			// Full-size packets until the remainder fits, which goes in the last packet.
			int iBytesToSend =
				(m_ConnectionState.m_iBytesToSendMsgMem > CompBusDatagram.DATAGRAM_MAX_SIZE_PACKETDATA_COMPATIBLE)
				? CompBusDatagram.DATAGRAM_MAX_SIZE_PACKETDATA_COMPATIBLE
						: m_ConnectionState.m_iBytesToSendMsgMem;

			mDatagram.streamData(CompBusDatagram.DATAGRAM_TYPE_DATA,
					m_ConnectionState.m_iCurrentPaketIndexMsgMem,
					m_ConnectionState.m_iTotalNumPaketsMsgMem,
					m_ConnectionState.m_pMsgMem, m_ConnectionState.m_pCursorMsgMem,
					iBytesToSend, 0);
		}

		try {
			// A failed write drops the message buffer and reconnects; the FIFO entry stays,
			// because only an acknowledge removes it.
			lNumWrite = writeToPort(mDatagram.mByteData, mDatagram.mSizeData);
		} catch (Exception e) {
			Trace.i(TAG, "WRITE->Failed to write datagram -> CONNECTING", e);
			m_ConnectionState.m_pMsgMem = null;
			m_ConnectionState.initStateWrite();
			m_ConnectionState.resetStateConnecting();
			return;
		}

		try {
			// A datagram is sizeTotal + 2 bytes long, so 10 bytes cover an 8-byte acknowledge
			// header with its checksum.
			lNumRead = readFromPort(mDatagram.mByteData, 0, 10);
		} catch (Exception e) {
			Trace.i(TAG, "WRITE->Failed to read ack", e);
			lNumRead = -1;
		}

		if (lNumRead < 10) {
			Trace.i(TAG, "WRITE->CONNECTING");
			m_ConnectionState.initStateWrite();
			m_ConnectionState.resetStateConnecting();
			return;
		}

		// unstream header
		mDatagram.unstreamHeader(mHeader);
		// An ACK sets the counter to 1, so from then on an INIT is no longer tolerated and leads
		// to a reconnect.
		if ((mHeader.sizeTotal == 8)
				&& (mHeader.type == CompBusDatagram.DATAGRAM_TYPE_ACK)
				&& (mHeader.packetNum == 1) && (mHeader.totalPackets == 1)) {
			// acknowledge
			m_ConnectionState.m_iIgnoreINITCounter = 1;
			if (m_ConnectionState.m_pCompMsg == null) {
				m_ConnectionState.modifyStateWrite(true);
			} else {
				// removeMsgFromFIFO removes only when the message is still the FIFO head by
				// identity, so the session INIT message, which was never queued, leaves the FIFO
				// as it is.
				if (m_ConnectionState.m_iCurrentPaketIndexMsgMem == m_ConnectionState.m_iTotalNumPaketsMsgMem) {
					Trace.d(TAG, "WRITE->All packets sent");
					removeMsgFromFIFO(m_ConnectionState.m_pCompMsg);
					m_ConnectionState.m_pCompMsg = null;
					m_ConnectionState.modifyStateWrite(true);
				} else {
					Trace.d(TAG, "WRITE->packets sent: "
							+ m_ConnectionState.m_iCurrentPaketIndexMsgMem + "/"
							+ m_ConnectionState.m_iTotalNumPaketsMsgMem);
					// Moves on by one full packet's payload; the next write step streams the
					// following slice.
					m_ConnectionState.m_iCurrentPaketIndexMsgMem++;
					m_ConnectionState.m_pCursorMsgMem += CompBusDatagram.DATAGRAM_MAX_SIZE_PACKETDATA_COMPATIBLE;
					m_ConnectionState.m_iBytesToSendMsgMem -= CompBusDatagram.DATAGRAM_MAX_SIZE_PACKETDATA_COMPATIBLE;
				}
			}
		} else if ((mHeader.sizeTotal == 8)
				&& (mHeader.type == CompBusDatagram.DATAGRAM_TYPE_NACK)
				&& (mHeader.packetNum == 1) && (mHeader.totalPackets == 1)) {
			// Nothing advances on a NACK, so the next write step sends the same packet again.
			Trace.w(TAG, "WRITE->got Nack");
			m_ConnectionState.m_iIgnoreINITCounter = 1;
		} else if ((mHeader.sizeTotal == 8)
				&& (mHeader.type == CompBusDatagram.DATAGRAM_TYPE_NOMEMACK)
				&& (mHeader.packetNum == 1) && (mHeader.totalPackets == 1)) {
			Trace.w(TAG, "WRITE->got Nomemack");
			// The peer had no memory for the message; its buffer is dropped and the write step
			// ends as after a completed message.
			m_ConnectionState.m_iIgnoreINITCounter = 1;
			m_ConnectionState.m_pMsgMem = null;
			m_ConnectionState.modifyStateWrite(true);
		} else if ((mHeader.type == CompBusDatagram.DATAGRAM_TYPE_INIT)
				&& (m_ConnectionState.m_iIgnoreINITCounter < 1)) {
			Trace.d(TAG, "WRITE->ACKN_ERR->ignore initmsg "
					+ m_ConnectionState.m_iIgnoreINITCounter);
			m_ConnectionState.m_iIgnoreINITCounter++;
			// The datagram is sizeTotal + 2 bytes long; drain what follows the 10 bytes read.
			if ((mHeader.sizeTotal < 8)
					|| (mHeader.sizeTotal - 8 > mDatagram.mByteData.length - 10)) {
				m_ConnectionState.initStateWrite();
				m_ConnectionState.resetStateConnecting();
				return;
			}
			try {
				readFromPort(mDatagram.mByteData, 10, mHeader.sizeTotal - 8);
			} catch (Exception e) {
				Trace.i(TAG, "WRITE->Failed to read initmsg", e);
			}
		} else {
			// Any other reply drops the message buffer and reconnects; the FIFO head stays for the
			// next session.
			Trace.w(TAG, "WRITE->ERR->unexpected ackn data:\n" + mHeader.dump());

			m_ConnectionState.m_iIgnoreINITCounter = 1;
			m_ConnectionState.m_pMsgMem = null;
			m_ConnectionState.initStateWrite();
			m_ConnectionState.resetStateConnecting();
		}
	}

	/**
	 * One read exchange: read a packet header, skipping one early INIT; copy a data payload into
	 * the reassembly buffer; deliver a finished message; answer with ACK or NOMEMACK. While
	 * reassembling, the read state is kept so the next pass reads the following packet.
	 */
	private void onStateReading() {
		boolean bContinueReading = false;
		m_ConnectionState.m_bLastPaketReceivedEmpty = false;
		while (true) {
			long lNumRead = 0;
			try {
				// Each datagram starts with an 8-byte read; the rest is sizeTotal - 6 bytes, since
				// a datagram is sizeTotal + 2 bytes in total.
				lNumRead = readFromPort(mDatagram.mByteData, 0,
						8);
			} catch (Exception e) {
				Trace.i(TAG, "READ->Failed to read", e);
				lNumRead = -1;
			}
			if (lNumRead < 8) {
				Trace.i(TAG, "READ->CONNECTING");
				m_ConnectionState.initStateRead();
				m_ConnectionState.resetStateConnecting();
				return;
			}
			mDatagram.unstreamHeader(mHeader);
			if (mHeader.type == CompBusDatagram.DATAGRAM_TYPE_INIT) {
				if (m_ConnectionState.m_iIgnoreINITCounter < 1) {
					Trace.d(TAG, "READ->ignore initmsg "
							+ m_ConnectionState.m_iIgnoreINITCounter);
					m_ConnectionState.m_iIgnoreINITCounter++;
					// Bounds check before draining, e.g. sizeTotal 16 needs 10 more bytes starting
					// at index 8.
					if ((mHeader.sizeTotal < 6)
							|| (mHeader.sizeTotal - 6 > mDatagram.mByteData.length - 8)) {
						Trace.w(TAG, "READ->invalid packet size:\n" + mHeader.dump());
						Trace.i(TAG, "READ->CONNECTING");
						m_ConnectionState.initStateRead();
						m_ConnectionState.resetStateConnecting();
						return;
					}
					// After draining a tolerated INIT, the loop reads the next header.
					try {
						lNumRead = readFromPort(mDatagram.mByteData,
								8, mHeader.sizeTotal - 6);
					} catch (Exception e) {
						lNumRead = -1;
					}
				} else
					break;
			} else {
				break;
			}
		}

		// Only data packets get past here; a second INIT also ends up here and forces a reconnect.
		if (mHeader.type != CompBusDatagram.DATAGRAM_TYPE_DATA) {
			Trace.w(TAG, "READ->unexpected packet:\n" + mHeader.dump());
			Trace.i(TAG, "READ->CONNECTING");
			m_ConnectionState.initStateRead();
			m_ConnectionState.resetStateConnecting();
			return;
		}

		// The first data packet of a session stops further INITs from being tolerated.
		m_ConnectionState.m_iIgnoreINITCounter = 1;
		long lNumRead = 0;
		// true when the ack does not depend on an allocated message buffer
		boolean bNoMemoryNeeded = false;
		boolean bReassembling = false;

		// sizeTotal above 8 means a payload follows; exactly 8 is an empty packet with only its 2
		// checksum bytes left.
		if (mHeader.sizeTotal > 8) {
			if (mHeader.sizeTotal - 6 > mDatagram.mByteData.length - 8) {
				Trace.w(TAG, "READ->invalid packet size:\n" + mHeader.dump());
				Trace.i(TAG, "READ->CONNECTING");
				m_ConnectionState.initStateRead();
				m_ConnectionState.resetStateConnecting();
				return;
			}
			try {
				lNumRead = readFromPort(mDatagram.mByteData, 8,
						mHeader.sizeTotal - 6);
			} catch (Exception e) {
				lNumRead = -1;
			}

			if (lNumRead < mHeader.sizeTotal - 6) {
				Trace.i(TAG, "READ->CONNECTING");
				m_ConnectionState.initStateRead();
				m_ConnectionState.resetStateConnecting();
				return;
			}

			if (!mDatagram.isChecksumOk()) {
				// wrong checksum
				Trace.w(TAG, "READ-checksum error");
				Trace.i(TAG, "READ->CONNECTING");
				m_ConnectionState.initStateRead();
				m_ConnectionState.resetStateConnecting();
				return;
			}

			mDatagram.unstreamData(mData);

			// Packet 1 with nothing collected yet allocates room for totalPackets full payloads,
			// e.g. 3 packets give 3*max bytes.
			if ((mData.header.packetNum == 1)
					&& (m_ConnectionState.m_iCurrentPaketIndexMsgMem == 0)) {
				m_ConnectionState.m_pMsgMem = new byte[mData.header.totalPackets
				                                   * CompBusDatagram.DATAGRAM_MAX_SIZE_PACKETDATA_COMPATIBLE];
			}
			// Only the next expected packet is taken; packet k lands at (k-1)*max, and its payload
			// is sizeTotal - 8 bytes, e.g. 24 bytes for sizeTotal 32.
			if (mData.header.packetNum == m_ConnectionState.m_iCurrentPaketIndexMsgMem + 1) {
				int iSizeTocopy = mData.header.sizeTotal - 8;
				// Without a buffer (packet 1 never arrived) packets are still counted but not
				// stored, which leads to a NOMEMACK below.
				if (m_ConnectionState.m_pMsgMem != null) {
					int iOffset = m_ConnectionState.m_iCurrentPaketIndexMsgMem * CompBusDatagram.DATAGRAM_MAX_SIZE_PACKETDATA_COMPATIBLE;
					if ((iSizeTocopy < 0)
							|| (iSizeTocopy > mData.data.length)
							|| (iOffset < 0)
							|| (iOffset > m_ConnectionState.m_pMsgMem.length - iSizeTocopy)) {
						Trace.w(TAG, "READ->packet exceeds message buffer: packetNum="
								+ mData.header.packetNum + " totalPackets="
								+ mData.header.totalPackets + " size=" + iSizeTocopy);
						Trace.i(TAG, "READ->CONNECTING");
						m_ConnectionState.m_pMsgMem = null;
						m_ConnectionState.initStateRead();
						m_ConnectionState.resetStateConnecting();
						return;
					}
					System.arraycopy(mData.data, 0, m_ConnectionState.m_pMsgMem,
							iOffset,
							iSizeTocopy);
				}
				m_ConnectionState.m_iCurrentPaketIndexMsgMem++;
				m_ConnectionState.m_iBytesReceivedMsgMem += iSizeTocopy;
			} else {
				// An out-of-order packet changes no counters but is still answered below.
				Trace.e(TAG, "READ->packet jump: packetNum="
						+ mData.header.packetNum + " currentPacket="
						+ m_ConnectionState.m_iCurrentPaketIndexMsgMem);
			}

			// The message is complete when the count of collected packets reaches totalPackets.
			if (mData.header.totalPackets == m_ConnectionState.m_iCurrentPaketIndexMsgMem) {
				boolean bBCastMessage = false;
				if (m_ConnectionState.m_pMsgMem != null) {
					// The first word of the reassembled data is the message id; dataport ids drop
					// the buffer yet are still answered with ACK through bNoMemoryNeeded.
					int iMessageId = CompBusDatagram.dataToWord(
							m_ConnectionState.m_pMsgMem, 0);
					for (int i = 0; i < SERBUS_MAX_NUM_DATAPORTS; i++) {
						if (iMessageId == m_wMsgIdMsgSerCom[i]) {
							bBCastMessage = true;
							m_ConnectionState.m_pMsgMem = null;
							break;
						}
					}
				}
				bNoMemoryNeeded = bBCastMessage;
				// Message completely received
				if (!bBCastMessage && m_ConnectionState.m_pMsgMem != null) {
					ETFMessage pMsg = m_ConnectionState.getMessageFromData(m_ConnectionState.m_pMsgMem,
							m_ConnectionState.m_iBytesReceivedMsgMem,
							mComp.mCompId);
					if (pMsg != null && !isInternalMsg(pMsg)) {
						// The sender's remote id is mapped to its proxy's local id; an unknown
						// sender gets this component's own id.
						int iSrcCompId = mComp.mCompId;
						for (RemoteComponentProxy remoteComp : mRemoteComponents.values()) {
							if (remoteComp.mRemoteCompId == pMsg.mSrcCompId) {
								iSrcCompId = remoteComp.mLocalCompId;
								break;
							}
						}
						pMsg.mSrcCompId = iSrcCompId;
						// Only message id 1 carrying an AppEvent is passed on, as a subscription
						// broadcast.
						if (pMsg.mMsgId == 1
								&& pMsg.getPayload() instanceof AppEvent) {
							pMsg.mDestCompId = Messaging.ETF_MSGING_ID_ETF_SUBSCRIBE;
							Messaging.trigger(pMsg);
						}
					}
				}
			} else {
				Trace.d(TAG, "READ->reassemblation");
				bReassembling = true;
			}
		} else {
			try {
				// An empty packet has only its checksum left to read.
				lNumRead = readFromPort(mDatagram.mByteData, 8, 2);
			} catch (Exception e) {
				lNumRead = -1;
				Trace.i(TAG, "READ->Failed to read checksum", e);
			}

			if ((lNumRead < mHeader.sizeTotal - 6) ||
					(!mDatagram.isChecksumOk())) {
				Trace.i(TAG, "READ->CONNECTING");
				m_ConnectionState.resetStateConnecting();
				return;
			}

			// Marks the read as empty, so the following write step sleeps before sending its own
			// empty packet.
			m_ConnectionState.m_bLastPaketReceivedEmpty = true;
			bNoMemoryNeeded = true;

			mDatagram.unstreamData(mData);
		}

		// send back an acknowledge
		if (!bNoMemoryNeeded && m_ConnectionState.m_pMsgMem == null) {
			// no memory acknowledge
			mDatagram.streamData(CompBusDatagram.DATAGRAM_TYPE_NOMEMACK,
					1, 1,
					null, 0, 0, 0);
		} else {
			mDatagram.streamData(CompBusDatagram.DATAGRAM_TYPE_ACK,
					1, 1,
					null, 0, 0, 0);
			bContinueReading = bReassembling;
		}
		long lNumWrite = 0;

		try {
			lNumWrite = writeToPort(mDatagram.mByteData, mDatagram.mSizeData);
		} catch (Exception e) {
			// ignore
		}

		// A failed acknowledge write resets only the read bookkeeping; a finished message or an
		// empty packet ends the read step, while reassembly keeps it for the next pass.
		if (lNumWrite != mDatagram.mSizeData) {
			m_ConnectionState.initStateRead();
		} else if (!bContinueReading) {
			m_ConnectionState.initStateRead();
			m_ConnectionState.modifyStateRead(true);
		}
	}

	/**
	 * A null device counts as closed, so the closing branch still works after free or quit has
	 * nulled the port.
	 */
	private static boolean isPortOpen(ICommDevice serialPort) {
		return serialPort != null ? serialPort.isOpen() : false;
	}

	/**
	 * Session INIT message built by the CONNECTING case and handed out ahead of the FIFO.
	 */
	private ETFMessage m_pMsgRemoteInit;

	/**
	 * Returns true for messages 0x100 and 0x101, which are handled here and not delivered. For
	 * 0x100 the payload lists "<id> <name>" strings: missing proxies are created and registered,
	 * absent ones unregistered and removed, then the local names are broadcast. A parse or cast
	 * failure returns false.
	 */
	private boolean isInternalMsg(ETFMessage pMsg) {
		if (pMsg.mMsgId == 0x100) {
			try {
				FvDataList remoteComponents = (FvDataList)((AppEvent)pMsg.getPayload()).mData;
				if (remoteComponents != null) {
					Map<String, Integer> remoteComponentNames = new HashMap<String, Integer>();
					for (IFvData fv : remoteComponents) {
						FvDataString fvTxt = (FvDataString)fv;
						// Splits at the first space, e.g. "2 Foo" gives id 2 and name "Foo".
						int pos = fvTxt.mValue.indexOf(' ');
						String id = fvTxt.mValue.substring(0, pos);
						String name = fvTxt.mValue.substring(pos + 1);
						remoteComponentNames.put(name, Integer.valueOf(id));
					}
					for (Map.Entry<String, Integer> remComp : remoteComponentNames.entrySet()) {
						if (!mRemoteComponents.containsKey(remComp.getKey())) {
							RemoteComponentProxy comp = new RemoteComponentProxy(remComp.getKey(), remComp.getValue());
							mRemoteComponents.put(remComp.getKey(), comp);
							comp.registerSelf();
						}
					}
					// Removing through the iterator avoids ConcurrentModificationException; this
					// also removes an automatically added FleetDev proxy that is missing from the
					// list.
					Iterator<Map.Entry<String,RemoteComponentProxy>> it = mRemoteComponents.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String,RemoteComponentProxy> remComp = it.next();
						if (!remoteComponentNames.containsKey(remComp.getKey())) {
							remComp.getValue().unregisterSelf();
							it.remove();
						}
					}
					remoteComponents = new FvDataList("RemoteComponents");
					for (RemoteComponentProxy comp : mRemoteComponents.values()) {
						remoteComponents.insertItem(new FvDataString("Comp", comp.mLocalCompName));
					}
				}
				mComp.sendBroadcastAppEventMessage("ETF", "RemoteComponents", "Connected", remoteComponents);
				return true;
			} catch (Exception e) {
				Trace.e(TAG, "Invalid internal Msg: 0x100", e);
				return false;
			}
		} else if (pMsg.mMsgId == 0x101) {
			Object payload = pMsg.getPayload();
			FvDataList perf = (payload instanceof AppEvent && ((AppEvent)payload).mData instanceof FvDataList)
					? (FvDataList)((AppEvent)payload).mData : null;
			// Unknown levels or a payload that is not a list leave the wait unchanged; 0x101 still
			// counts as internal.
			if (perf instanceof FvDataList) {
				String perflvl = perf.getValueAsString("Performance", "");
				if (perflvl.equals("Highest")) {
					m_iSwitchWait = 5;
				} else if (perflvl.equals("Higher")) {
					m_iSwitchWait = 10;
				} else if (perflvl.equals("Standard")) {
					m_iSwitchWait = 20;
				} else if (perflvl.equals("Lower")) {
					m_iSwitchWait = 35;
				} else if (perflvl.equals("Lowest")) {
					m_iSwitchWait = 50;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the device's count; callers treat fewer bytes than requested, or an exception, as a
	 * timeout.
	 */
	private long readFromPort(byte[] buf, int offset, int length) throws Exception {
		return m_pSerialPort.readData(buf, offset, length);
	}

	/**
	 * Reports the requested length because writeData's result is not used, so a failure shows only
	 * as an exception.
	 */
	private long writeToPort(byte[] buf, int length) throws Exception {
		m_pSerialPort.writeData(buf, 0, length);
		return length;
	}

	public static class InitTableEntry {
		final String mLocalName;
		/**
		 * Name published in the INIT component list.
		 */
		final String mExportedName;

		InitTableEntry(String localName, String exportedName) {
			mLocalName = localName;
			mExportedName = exportedName;
		}
	}

	/**
	 * Local endpoint for one remote component: registered with Messaging under its own id, it
	 * copies each message addressed to it (or each subscription broadcast) with the destination
	 * set to the remote id and queues it for sending.
	 */
	private class RemoteComponentProxy implements IMessageReceiver {
		/**
		 * Taken from Runtime when the proxy is created, so every proxy has its own local id.
		 */
		final int mLocalCompId = com.torlerel.rt.core.Runtime.getUnusedCompId();
		final String mRemoteCompName;
		final int mRemoteCompId;
		String mLocalCompName;

		RemoteComponentProxy(String remoteName, int remoteId) {
			mRemoteCompName = remoteName;
			mRemoteCompId = remoteId;
		}

		/**
		 * Appends a counter until the name is free, e.g. "Foo" taken gives "Foo1", then "Foo2".
		 */
		void registerSelf() {
			String name = mRemoteCompName;
			int i = 0;
			// append a number until the name is not taken
			while (Messaging.getCompIdByName(name) >= 0) {
				i++;
				name = mRemoteCompName + String.valueOf(i);
			}
			mLocalCompName = name;
			Messaging.register(this);
		}

		void unregisterSelf() {
			Messaging.unregister(this);
		}

		@Override
		public int getCompId() {
			return mLocalCompId;
		}

		@Override
		public String getName() {
			return mLocalCompName;
		}

		@Override
		public void onTimer(int timerId) {
		}

		@Override
		public void trigger(ETFMessage msg) {
			if (msg.mDestCompId == mLocalCompId
					|| msg.mDestCompId == Messaging.ETF_MSGING_ID_ETF_SUBSCRIBE) {
				// Copying leaves the caller's message unchanged; if the FIFO is full, offer
				// returns false and the copy is dropped.
				ETFMessage remotedMsg = new ETFMessage(msg);
				remotedMsg.mDestCompId = mRemoteCompId;
				addMsgToFIFO(remotedMsg);
			}
		}
	}

	/**
	 * adding a message to the fifo.
	 *
	 * @param pMsg -
	 *          the message to add.
	 * @return false if the fifo is full.
	 */
	public synchronized boolean addMsgToFIFO(ETFMessage pMsg) {
		return mFifo.offer(pMsg);
	}

	/**
	 * getting the next not processed message out of the fifo.
	 *
	 * @return pointer to the next message.
	 */
	private synchronized ETFMessage getNextMsgFromFIFO() {
		// The FIFO head is only peeked; it stays queued until removeMsgFromFIFO runs after its
		// final acknowledge.
		ETFMessage pMsg = m_pMsgRemoteInit;
		if (pMsg != null) {
			m_pMsgRemoteInit = null;
		} else {
			pMsg = mFifo.peek();
		}
		return pMsg;
	}

	/**
	 * setting the next message to "processed".
	 *
	 * @param pMsg -
	 *          pointer to the message to set as processed.
	 */
	private synchronized boolean removeMsgFromFIFO(ETFMessage pMsg) {
		boolean bIsRemoved = false;
		// Identity check, so only the exact message that was sent is removed.
		if ((pMsg != null) && (pMsg == mFifo.peek())) {
			mFifo.poll();
			bIsRemoved = true;
		}
		return bIsRemoved;
	}

	/**
	 * end is an exclusive index, not a length, e.g. offset 0 and end 3 over 0A 1B 2C give "0A 1B
	 * 2C ".
	 */
	private String dumpBytes(byte[] data, int offset, int end) {
		StringBuilder sb = new StringBuilder();
		int pos = offset;
		while (pos < end) {
			sb.append(String.format("%02X ", data[pos]));
			++pos;
		}
		return sb.toString();
	}
}
