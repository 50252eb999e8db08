/*
 * Contract for a protocol data unit held as Short values: its type code, header, user data and
 * their sizes.
 */
package com.zendazo.gats4j;

import java.util.ArrayList;
import java.util.List;

public interface Pdu
{
	public int getType();
	public int getHeaderSize();
	public int getLengthUserData();
	public List<Short> getUserData();
	public void setData(ArrayList<Short> data);
	public ArrayList<Short> getHeader();
}
