/*
 * Keeps a transport PDU as a list of byte values and reads or writes header fields at fixed byte
 * and bit positions, leaving header size and length storage to subclasses. Either setData overload
 * refreshes the inherited header fields and the overall length from the list. setUsrAdr appends an
 * address and works out its encoded length and padding, which getBytes emits after inserting a
 * zero byte behind the header.
 */
package com.zendazo.gats4j;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public abstract class TransportPdu extends MacPdu {
  
  /**
   * Bytes held as Shorts; setData(ByteBuffer) stores them sign-extended, so 0xF0 becomes -16,
   * which is why the getters mask with 0xFF.
   */
  protected ArrayList<Short> data;
  protected int lengthUserdataOverAll;
  protected int fillingBytes;
  
  protected boolean lbs = false;

  public boolean isLbs() {
    return lbs;
  }
  public void setLbs(boolean lbs) {
    this.lbs = lbs;
  }

  public TransportPdu() {
  }
  
  public abstract int getHeaderSize ();
  public abstract int getLengthUserData();
  public abstract void setLengthUserData(int lengthUserData);

  @Override
  public ArrayList<Short> getHeader() {
    return data;
  }
  
  public void setData(ByteBuffer userData, int length) {
    // If fewer than length bytes remain, nothing is read and the previous data stays in place.
    if (userData.remaining() >= length) {
      ArrayList<Short> newData = new ArrayList<Short>(length);
      for (int i = 0; i < length; i++) {
       newData.add(new Short((short)(userData.get()))); 
      }
      
      setData(newData);
    }
  }
  
  @Override
  public void setData(ArrayList<Short> userData) {
    data = userData;
    // Runs only after data is assigned, because the header getters it triggers read from the new
    // list.
    setData(getLengthUserData());
  }

  public void setUsrAdr(ArrayList<Short> newUsrAdr, int offset) {
    if (newUsrAdr != null) {
      // The length counts one byte beyond the address; from 256 on it is padded to a multiple of 4
      // and compressed, e.g. 300 address bytes give 301, padded by 3 to 304, encoded as
      // (304-256)/4+256 = 268.
      int usrAdrLng = newUsrAdr.size() + 1;
      data.addAll(newUsrAdr);
      
      fillingBytes = 0;
      int len256OverAll = usrAdrLng;
      if (len256OverAll >= 256) {
        int rest = usrAdrLng % 4;
        if (rest != 0) {
          fillingBytes = 4-rest;
          usrAdrLng = (usrAdrLng / 4 + 1) * 4;
        }
        len256OverAll = (usrAdrLng - 256) / 4 + 256;
      }
      setLengthUserData(len256OverAll);
    }
    else {
      setLengthUserData(0);
    }
  }

  public void setData(int len) { //code for interpreted data
    applicationId = getApplicationId();
    initiativeFlag = getInitiativeFlag();
    contextNumber = getContextNumber();
    mailboxFlag = getMailboxFlag();
    lengthUserdataOverAll = len;
  }
  public ArrayList<Short> getData() {
    return data;
  }
  @Override
  public List<Short> getUserData() {
    return data.subList(getHeaderSize() + 1, data.size());
  }

  public int getLengthUserDataOverAll() {
    return lengthUserdataOverAll;
  }
  
  
  public short getDiscriminator() {
    return (short)(data.get(0) & 0xFF);
  }
  public void setDiscriminator(short value) {
    data.set(0, value);
  }
  public short getApplicationId() {
    return (short)(data.get(1) & 0xFF);
  }
  public void setApplicationId(short value) {
    data.set(1, (short)(value & 0xFF));
  }
  public short getAdpVersion() {
    // Bit fields given as offset and width: 16/7 ends where the initiative bit at 23 starts, and
    // packet count, packet index, mailbox flag and debit info fill bits 32 to 46.
    return (short)new BitValue(data, 16, 7).getValue();
  }
  public void setAdpVersion(short value) {
    new BitValue(data, 16, 7).setValue(value);
  }
  public boolean getInitiativeFlag() {
    return new BitValue(data, 23, 1).getValue() > 0;
  }
  public void setInitiativeFlag(boolean value) {
    new BitValue(data, 23, 1).setValue(value ? 1 : 0);
  }
  public short getContextNumber() {
    return (short)(data.get(3) & 0xFF);
  }
  public void setContextNumber(short value) {
    data.set(3, (short)(value & 0xFF));
  }
  public short getTotalNumberOfPackets() {
    return (short)new BitValue(data, 32, 5).getValue();
  }
  public void setTotalNumberOfPackets(short value) {
    new BitValue(data, 32, 5).setValue(value);
  }
  public short getIndexActualPacket() {
    return (short)new BitValue(data, 37, 5).getValue();
  }
  public void setIndexActualPacket(short value) {
    new BitValue(data, 37, 5).setValue(value);
  }
  public boolean getMailboxFlag() {
    return new BitValue(data, 42, 1).getValue() > 0;
  }
  public void setMailboxFlag(boolean value) {
    new BitValue(data, 42, 1).setValue(value ? 1 : 0);
  }
  public short getDebitInfo() {
    return (short)new BitValue(data, 43, 4).getValue();
  }
  public void setDebitInfo(short value) {
    new BitValue(data, 43, 4).setValue(value);
  }

  public byte[] getBytes() {
    // Data plus one inserted zero byte plus padding, e.g. 20 bytes with 3 filling bytes give 24.
    byte[] byteData = new byte[data.size() + 1 + fillingBytes];
    
    for (int i = 0; i < getHeaderSize(); i++) {
      byteData[i] = (byte)(data.get(i) & 0xFF);
    }
    byteData[getHeaderSize()] = 0;

    for (int i = getHeaderSize(); i < data.size(); i++) {
      byteData[i+1] = (byte)(data.get(i) & 0xFF);
    }
    for (int i = data.size() + 1; i <= data.size() + fillingBytes; i++) {
      byteData[i] =  0x00;
    }

    return byteData;
  }
}
