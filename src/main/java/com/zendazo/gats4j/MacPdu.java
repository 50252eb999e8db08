/*
 * Holds the MAC header values of a PDU and two SMS fields, with plain accessors that store values
 * as given and do no checks. The fields are protected, so subclasses can assign them directly
 * while building a PDU.
 */
package com.zendazo.gats4j;

public abstract class MacPdu implements Pdu {

	protected boolean initiativeFlag;

	protected short applicationId;
	protected short contextNumber;
	
	
	// SMS fields
	protected boolean mailboxFlag;
	protected short smsMsgNum;
	
	
	public short getApplicationId() {
		return applicationId;
	}
	public void setApplicationId(short applicationId) {
		this.applicationId = applicationId;
	}
	public boolean isInitiativeFlag() {
		return initiativeFlag;
	}
	public void setInitiativeFlag(boolean initiativeFlag) {
		this.initiativeFlag = initiativeFlag;
	}
	public short getContextNumber() {
		return contextNumber;
	}
	public void setContextNumber(short contextNumber) {
		this.contextNumber = contextNumber;
	}

	public boolean isMailboxFlag() {
		return mailboxFlag;
	}
	public void setMailboxFlag(boolean mailboxFlag) {
		this.mailboxFlag = mailboxFlag;
	}
	public short getSmsMsgNum() {
		return smsMsgNum;
	}
	public void setSmsMsgNum(short smsMsgNum) {
		this.smsMsgNum = smsMsgNum;
	}
	
	
	
	
}
