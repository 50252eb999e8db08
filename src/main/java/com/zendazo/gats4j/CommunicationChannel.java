/*
 * Names the transport channels a message can be carried over.
 */
package com.zendazo.gats4j;

public enum CommunicationChannel {
	D1,
	D2,
	O2,
	MAIL,
	EPLUS,
	XTNDVSMSC01,
	XTNDVSMSC02,
	IP,
	UDP,
	TETRA,
	SERVICE_SWITCHED,
	HTTP,
	MAIL_IRIDIUM;
}
