/*
 * Byte-stream device contract: open/close lifecycle, context and port reset hooks, and raw reads
 * and writes.
 */
package com.torlerel.rt.comp.bus;

import java.io.IOException;

public interface ICommDevice
{
	boolean open();
	void close();
	boolean isOpen();
	void resetContext();
	void flushSerialPort();
	long readData(byte[] data, int offset, int maxLength) throws IOException;
	void writeData(byte[] data, int offset, int length) throws IOException;
}
