/*
 * Sends one transport PDU to a remote host over TCP, then keeps the connection open to receive
 * framed messages and acknowledge each one. run drives the whole life: writeMessage opens the
 * socket and streams, sends the encoded message and waits for a four-byte acknowledgement, and its
 * result completes the caller's promise. Only after a positive acknowledgement does run enter the
 * receive loop, which reads frames through readData and readPayload, publishes each payload as an
 * application event and writes the order id back. close may be called from another thread to end a
 * blocking read.
 */
package com.solmetor.app.proxy.standalone.connection;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.util.SettableFuture;
import com.solmetor.lib.proxy.common.connection.GatsPduHelper;
import com.zendazo.gats4j.ShortTransportPdu;
import com.zendazo.gats4j.TransportPdu;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class TCPClientRunnable implements Runnable {

	private static final String TAG = "TCPClient";

	/**
	 * Shared across threads: SENDING at start, IDLE and RECEIVING while receiving, CLOSING from
	 * close and CLOSED once run finishes.
	 */
	public final AtomicReference<ClientState> clientState = new AtomicReference<ClientState>(ClientState.SENDING);

	String assetId;
	String targetHostName;
	int portNumber;
	TransportPdu tPdu;
	List<Short> transparentData;
	DataOutputStream os;
	DataInputStream is;
	Socket myClient;

	SettableFuture<SendResult> sendResultPromise;

	TCPClientRunnable(String assetId, String targetHostName, int portNumber, TransportPdu tPdu,
			List<Short> transparentData, SettableFuture<SendResult> promise) {
		this.assetId = assetId;
		this.targetHostName = targetHostName;
		this.portNumber = portNumber;
		this.tPdu = tPdu;
		this.transparentData = transparentData;
		this.sendResultPromise = promise;
	}

	/**
	 * Decodes a little-endian 32 bit value from the first four bytes, or returns
	 * the default value if no data is given.
	 */
	public long getLongFromMsgDataIn(long defaultValue, byte[] data) {

		// Each byte is masked to 0..255 before shifting, so the result is an unsigned value from 0
		// to 4294967295; for example 0x01, 0x02, 0x00, 0x00 gives 0x0201 = 513.
		return null != data
				? (data[0] & 0xff) + (((long) (data[1] & 0xff)) << 8) + (((long) (data[2] & 0xff)) << 16)
						+ (((long) (data[3] & 0xff)) << 24)
				: defaultValue;
	}

	/**
	 * Encodes the lower 32 bits of the value little-endian into the first four
	 * bytes.
	 */
	public void setLongFromToMsgDataOut(byte[] data, long val) {
		if (null != data) {
			data[0] = (byte) (val & 0x00ff);
			data[1] = (byte) ((val >>> 8) & 0x00ff);
			data[2] = (byte) ((val >>> 16) & 0x00ff);
			data[3] = (byte) ((val >>> 24) & 0x00ff);
		}
	}

	public int readData(byte[] data, int len) throws SocketClosedException {

		int ret;
		int recv;
		// Never reads past the array, so a len larger than data.length is capped; without an input
		// stream the method returns -1 and reads nothing.
		int toRead = Math.min(len, data.length);

		try {
			ret = -1;
			if (is != null) {
				ret = 0;

				// A single read may return fewer bytes than asked, so it loops until exactly
				// toRead bytes have arrived; end of stream becomes SocketClosedException.
				while (ret != toRead) {
					recv = is.read(data, ret, toRead - ret);
					if (recv == -1)
						throw new SocketClosedException();
					ret += recv;
				}
			}
		} catch (UnknownHostException e) {
			Trace.e(TAG, "MSG IN: unknown host", e);
			throw new SocketClosedException();
		} catch (IOException e) {
			Trace.e(TAG, "MSG IN: connection closed", e);
			throw new SocketClosedException();
		}
		return ret;
	}

	private byte[] readPayload(int len) throws SocketClosedException {
		// Reads in chunks of at most 4096 bytes, so a large announced length does not allocate the
		// whole receive buffer up front; the output buffer grows as data arrives.
		int chunkSize = Math.min(len, 4096);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = len;
		while (remaining > 0) {
			int n = readData(chunk, Math.min(remaining, chunk.length));
			if (n <= 0)
				throw new SocketClosedException();
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}

	public void run() {
		SendResult msgSendResult;

		Trace.d(TAG, "TCPIP conn thread: " + Thread.currentThread().getName() + ": " + this.assetId + "@"
				+ this.targetHostName + ":" + this.portNumber);

		try {
			try {
				msgSendResult = writeMessage();
				sendResultPromise.set(msgSendResult);
			} catch (Exception e) {
				Trace.e(TAG, "Unexpected Exception while sending message", e);
				msgSendResult = SendResult.SEND_FAILED;
			}

			sendResultPromise.set(msgSendResult);

			/*
			 * go on with receiving loop - if message was send successfully
			 *******************/
			if (msgSendResult == SendResult.SEND_SUCCESS) {

				// Only a positively acknowledged send keeps the connection for receiving; IDLE
				// marks waiting for the start byte of the next frame.
				clientState.set(ClientState.IDLE);
				/*
				 * receive messages and acknowledge each of them until the socket is closed
				 *******************/
				try {
					do {

						/** protocol (startbyte Offset:0) */
						byte[] bStartDataIn = new byte[1];
						readData(bStartDataIn, 1 /* 1 byte */);
						clientState.set(ClientState.RECEIVING);
						// A frame starts with 0xff or 0xfd, followed by a little-endian order id
						// and payload length of four bytes each; any other start byte ends the
						// loop.
						if ((bStartDataIn[0] != (byte) 0xff && bStartDataIn[0] != (byte) 0xfd)) {
							throw new GatsFormatException();
						}

						/** order id (Offset:1) */
						byte[] bOrderIdDataIn = new byte[4];
						readData(bOrderIdDataIn, 4 /* 4byte */);
						long lOrderIdDataIn = getLongFromMsgDataIn(0, bOrderIdDataIn);
						Trace.i(TAG, "MSG IN: OrderId " + lOrderIdDataIn);

						/** data-len (length :Offset:5) */
						byte[] bDataLengthDataIn = new byte[4];
						readData(bDataLengthDataIn, 4 /* 4byte */);
						long lDataLengthDataIn = getLongFromMsgDataIn(0, bDataLengthDataIn);
						Trace.i(TAG, "MSG IN: bytes " + lDataLengthDataIn);

						// The decoded length is never negative but can exceed the int range; such
						// values are rejected before the casts below.
						if (lDataLengthDataIn < 0 || lDataLengthDataIn > Integer.MAX_VALUE) {
							throw new GatsFormatException();
						}

						/** data (data :Offset 9) */
						byte[] bDataDataIn = readPayload((int) lDataLengthDataIn /* bytes */);

						Short[] usersData = new Short[(int) lDataLengthDataIn];

						for (int i = 0; i < (int) lDataLengthDataIn; i++) {
							// The cast sign-extends, so a byte 0xff becomes the short -1.
							usersData[i] = (short) bDataDataIn[i];
						}

						ArrayList<Short> resultList = new ArrayList<>(Arrays.asList(usersData));

						ShortTransportPdu tPdu = new ShortTransportPdu();
						tPdu.setData(resultList);

						Trace.d(TAG, "TPDU: application id: " + tPdu.getApplicationId() + ", contextNumber: "
								+ tPdu.getContextNumber());
						sendPublicAppEventMessage("Comm", "GatsMsg", "Received_IND",
								GatsPduHelper.decodeApplicationPdu("", tPdu.getApplicationId(), tPdu.getContextNumber(),
										new ArrayList<>(tPdu.getUserData()),
										tPdu.getLengthUserData()));

						// The acknowledgement is just the order id echoed back as four
						// little-endian bytes, with no start byte or length.
						byte[] returnOrderId = new byte[4];
						setLongFromToMsgDataOut(returnOrderId, lOrderIdDataIn);
						os.write(returnOrderId);

					} while (true);

				} catch (IOException e) {
					Trace.e(TAG, "MSG IN: connection closed", e);
				} catch (GatsFormatException gex) {
					Trace.e(TAG, "MSG IN: GatsFormat error", gex);
				} catch (SocketClosedException exCloseE) {
					Trace.e(TAG, "MSG IN: socket closed external", exCloseE);
				}

			}

		} finally {
			Trace.d(TAG, "TCPIP conn thread end");
			clientState.set(ClientState.CLOSED);

			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
			}
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
			try {
				if (myClient != null) {
					myClient.close();
				}
			} catch (Exception e) {
			}
		}

	}

	private void sendPublicAppEventMessage(String application, String element, String eventName, FvDataList fvData) {

		AppEvent appEvent = new AppEvent(application, element, eventName, fvData);

		Messaging.trigger(ETFMessage.subscribedMessage(0, 0, appEvent));
	}

	public void close() {
		// Closing the socket makes a read blocked in run fail with an IOException, which readData
		// turns into SocketClosedException, ending the receive loop.
		clientState.set(ClientState.CLOSING);
		try {
			if (myClient != null) {
				myClient.close();
			}
		} catch (Exception e) {
		}
	}

	private SendResult writeMessage() {
		// Stays SEND_FAILED for a missing asset id, a failed connection or a negative
		// acknowledgement; other runtime exceptions reach run, which also maps them to
		// SEND_FAILED.
		SendResult ret = SendResult.SEND_FAILED;
		/** as soon as a message appears I try to connect with it */
		if (assetId != null) {
			try {
				myClient = new Socket(targetHostName, portNumber);
				os = new DataOutputStream(myClient.getOutputStream());
				is = new DataInputStream(myClient.getInputStream());

				try {
					myClient.setTcpNoDelay(true);
				} catch (Exception e) {
					Trace.e(TAG, "caught exception while setting NO_WAIT socket feature", e);
				}
				byte[] message = GatsPduHelper.createGatsTransportData(assetId, tPdu.getData(), transparentData);

				os.write(message);
				byte[] recvMessage = new byte[4];
				Trace.d(TAG, "reading ack...: ");
				this.readData(recvMessage, 4 /* 4 byte */);
				// Only the first of the four acknowledgement bytes is checked; 0x01 means success.
				if (recvMessage[0] == 0x01) {
					Trace.d(TAG, "pos. ack...: ");
					ret = SendResult.SEND_SUCCESS;
				}
			} catch (UnknownHostException e) {
				Trace.e(TAG, "Don't know about host: hostname", e);
			} catch (IOException e) {
				Trace.e(TAG, "Failed to connect", e);
			} catch (SocketClosedException e) {
				Trace.e(TAG, "socket closed external", e);
			}
		} else {
			Trace.e(TAG, "hostname not set");
		}

		return ret;
	}

}
