/*
 * An application PDU for fleet messages that keeps a device name and a hash string and fills the
 * common leading unit. getType and formatUnits return -1 here.
 */
package com.zendazo.gats4j;

import java.util.ArrayList;

public class FleetApplicationPdu  extends ApplicationPdu {
	public FleetUnit0 unit0 = new FleetUnit0();
	
	private String deviceName = new String("<unknown device>");

	private String pduHash = new String("<hash_not_calculated>");

	public FleetApplicationPdu() {
		super();
	}
	
	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getPduHash() {
		return pduHash;
	}

	public void setPduHash( String pduHash ) {
		this.pduHash = pduHash;
	}

	@Override
	public int getType() {
		return -1;
	}
	
	/**
	 * Lays FleetUnit0 at bit 0 of the inherited data list and writes discriminator 7, no bulk, the
	 * given type, the message's order id and timestamp, priority 1 and pool-id origin. data must
	 * already hold enough bytes.
	 */
	protected int fillUnit0( OutboundMessage message, long messageType ) {
		int offset = unit0.formatUnit( data, 0 );
		
		unit0.protocolDiscriminator.setValue( 0x07 );
		unit0.bulkFlag.setValue( 0 );
		unit0.messageType.setValue( messageType );
		unit0.orderId.setValue( message.getOrderId().intValue() );
		unit0.timestampUnit.setUTCTime( message.getTimestamp() );
		unit0.priority.setValue( 1 );
		unit0.originatorIdentificationType.setValue( OriginatorIdentificationType.ORIG_IDENT_BY_POOL_ID );

		return offset;
	}

	public int formatUnits(ArrayList<Short> data) {
		return -1;
	}
}
