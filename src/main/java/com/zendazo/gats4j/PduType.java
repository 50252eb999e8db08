/*
 * Integer type codes for PDUs as returned by Pdu.getType: 0 internal, 1 raw bytes, 11 and 12 for
 * short and long transport PDUs, and non-contiguous codes 15 to 28 for application PDUs.
 */
package com.zendazo.gats4j;

public final class PduType
{
	public static final int INTERNAL = 0;	
	public static final int BYTES_PDU = 1;
	public static final int TPDU_SHORT = 11;
	public static final int TPDU_LONG = 12;
	public static final int APDU_FLEET_MT1 = 15;
	public static final int APDU_FLEET_MT2 = 16;
	public static final int APDU_FLEET_MT3 = 17;
	public static final int APDU_FLEET_MT7 = 19;
	public static final int APDU_FLEET_MT10 = 20;
	public static final int APDU_FLEET_MT11 = 21;
	public static final int APDU_FLEET_MT12 = 22;
	public static final int APDU_FLEET_MT22 = 25;
	public static final int APDU_FLEET_MT23 = 26;
	public static final int APDU_GENERAL_MT1 = 28;

}
