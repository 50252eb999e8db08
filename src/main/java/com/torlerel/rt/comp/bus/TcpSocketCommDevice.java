/*
 * Provides the communication device over a TCP socket with connect and read timeouts, built from
 * configuration by the nested Creator. open connects lazily and returns true at once while a
 * connection exists. close drops the socket and both streams. The instance lock guards the socket
 * state, but readData blocks outside the lock, so close and writeData can run during a pending
 * read.
 */
package com.torlerel.rt.comp.bus;

import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpSocketCommDevice implements ICommDevice
{
	public static final String COMM_DEVICE_NAME = "TcpSocket";

	private final String mHost;
	private final int mPort;
	private final boolean mSetTcpNodelay;
	private final int mConnectTimeout;
	private final int mReadTimeout;

	private Socket mSocket;
	private InputStream mIn;
	private OutputStream mOut;

	public TcpSocketCommDevice(String host, int port, boolean setTcpNodelay, int connectTimeout, int readTimeout)
	{
		mHost = host;
		mPort = port;
		mSetTcpNodelay = setTcpNodelay;
		mConnectTimeout = connectTimeout;
		mReadTimeout = readTimeout;
	}

	@Override
	public synchronized boolean open()
	{
		// A socket that exists but never connected counts as closed, so close() discards it before
		// a new one is built. Any failure, including a connect timeout, returns false and leaves
		// the unconnected socket for the next open to discard.
		if (!isOpen()) {
			try {
				close();

				mSocket = new Socket();
				// Both timeouts are in milliseconds; with a read timeout set, a blocked read
				// throws SocketTimeoutException, and 0 waits without limit.
				mSocket.setSoTimeout(mReadTimeout);
				mSocket.setTcpNoDelay(mSetTcpNodelay);
				mSocket.connect(new InetSocketAddress(mHost, mPort), mConnectTimeout);

				mIn = mSocket.getInputStream();
				mOut = mSocket.getOutputStream();
			}
			catch (Exception ex) {
				return false;
			}
		}

		return true;
	}

	@Override
	public synchronized void close()
	{
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException ex) {
			}

			mSocket = null;
			mIn = null;
			mOut = null;
		}
	}

	@Override
	public synchronized boolean isOpen()
	{
		// Socket.isConnected stays true after the peer disconnects, so end of stream is detected
		// in readData, which then closes the device.
		return (mSocket != null) && mSocket.isConnected();
	}

	@Override
	public synchronized void resetContext()
	{
	}

	@Override
	public synchronized void flushSerialPort()
	{
	}

	@Override
	public long readData(byte[] data, int offset, int maxLength) throws IOException
	{
		InputStream in;
		Socket socket;
		// The stream and socket are captured under the lock and then read without it, so a
		// blocking read does not stall close or writeData.
		synchronized (this) {
			if (!isOpen())
				return -1;
			in = mIn;
			socket = mSocket;
		}

		int count = in.read(data, offset, maxLength);
		if (count < 0) {
			// Comparing with the captured socket stops a stale read from closing a socket that a
			// concurrent open has since created.
			synchronized (this) {
				// The peer closed the connection, so the device counts as closed from now on.
				if (mSocket == socket)
					close();
			}
		}
		// Returns -1 both when the device was already closed and at end of stream.
		return count;
	}

	@Override
	public synchronized void writeData(byte[] data, int offset, int length) throws IOException
	{
		// A write to a closed device is dropped without an exception.
		if (isOpen())
			mOut.write(data, offset, length);
	}

	public static class Creator implements ICommDeviceCreator
	{
		@Override
		public ICommDevice newInstance(FvDataList config) throws CommDeviceException
		{
			// Every item is required, and a missing or mistyped item becomes a CommDeviceException
			// with the FvDataException as its cause. Any nonzero SetTcpNoDelay means true, and the
			// long values are narrowed to int.
			try {
				return new TcpSocketCommDevice(
                        config.getItemOrThrow("Host", FvDataString.class).mValue,
                        (int) config.getItemOrThrow("Port", FvDataLong.class).mValue,
                        config.getItemOrThrow("SetTcpNoDelay", FvDataLong.class).mValue != 0,
                        (int) config.getItemOrThrow("ConnectTimeout", FvDataLong.class).mValue,
                        (int) config.getItemOrThrow("ReadTimeout", FvDataLong.class).mValue);
			}
			catch (FvDataException ex) {
				throw new CommDeviceException("Failed to configure TcpSocketCommDevice", ex);
			}
		}
	}
}
