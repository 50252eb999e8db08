package com.zendazo.gats4j;

import java.util.ArrayList;
import java.util.List;

/** Baseclass for application layer protocol data units.
 * 
 */
public abstract class ApplicationPdu extends MacPdu{
	/**
	 * Content longer than this many bytes switches the PDU to lbs, where the content is sent as
	 * transparent data after the header.
	 */
	private static final int SWITCH_TO_LBS_THRESHOLD = 1000;

	protected ArrayList<Short> data;
	protected boolean lbs = false;

	// in case of using lbs transfer the transparent part of the pdu has to be send as well
	protected ArrayList<Short> transparentData = null;

	private int lengthHeader;
	private int lengthUserData;

	/** Get the header pdu bytes.
	 * 
	 * @return is a ArrayList of shorts (covering the byte range 0...255, e.g. 128, 177 or 221).
	 */
	@Override
	public ArrayList<Short> getHeader(){
		// In lbs mode transparentData is appended to a copy of data, so the returned list is the
		// header followed by that part.
		if (isLbs()){
			ArrayList<Short> header = new ArrayList<Short>(data);
			header.addAll(transparentData);
			return header;
		}
		return data;
	}
	
	@Override
	public List<Short> getUserData(){
		return data.subList(lengthHeader, data.size());
	}
	
	@Override
	public void setData(ArrayList<Short> data){
		this.data = data;
	}
	
	/**
	 * Copies the list and rounds the header bit count up to whole bytes, e.g. 45 bits gives a
	 * 6-byte header.
	 */
	public void setData(ArrayList<Short> data, int headerDataSizeBits){
		this.data = new ArrayList<Short>(data);
		lengthHeader = headerDataSizeBits / 8;
		if (headerDataSizeBits % 8 > 0) lengthHeader++;
	}
	
	@Override
	public int getHeaderSize(){
		return lengthHeader;
	}
	
	@Override
	public int getLengthUserData(){
		lengthUserData = data.size() - lengthHeader;
		return lengthUserData;
	}
	
	public List<Short> getTransparentData(){
		return transparentData;
	}
	
	public boolean isLbs() {
		return lbs;
	}

	/**
	 * Pre-fills content size plus 200 zero bytes so BitValue can use set() anywhere in the buffer.
	 * finalizeApplicationPdu trims the surplus.
	 */
	protected void initApplicationPdu(OutboundMessage msg){
		if (msg.getMessageContent().length > SWITCH_TO_LBS_THRESHOLD){
			lbs = true;
		}
		this.data = new ArrayList<Short>(msg.getContentSize()+200);
		for (int i = 0; i < msg.getContentSize()+200; i++)
			data.add((short)0x00);
	}
	
	/**
	 * Trims data to nbBits rounded up to bytes. In lbs mode transparentData is the content length
	 * in 4 little-endian bytes, then the content; e.g. length 1500 gives 0xDC, 0x05, 0x00, 0x00.
	 */
	protected void finalizeApplicationPdu(int nbBits, OutboundMessage msg){
		int nByte = nbBits / 8;
		if (nbBits % 8 > 0) nByte++;
		
		while (data.size() > nByte){
			data.remove(nByte);
		}
			
		if (isLbs()){
			byte []tcontent = msg.getMessageContent();
			
			transparentData = new ArrayList<Short>();
			transparentData.add((short)(tcontent.length & 0x000000FF));
			transparentData.add((short)((tcontent.length & 0x0000FF00) >>> 8));
			transparentData.add((short)((tcontent.length & 0x00FF0000) >>> 16));
			transparentData.add((short)((tcontent.length & 0xFF000000) >>> 24));
			
			for(byte b : tcontent){
				transparentData.add((short)(b & 0x000000FF));
			}
		}
	}
}
