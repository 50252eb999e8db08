/*
 * Names the message formats; the constants carry no data or behaviour.
 */
package com.zendazo.gats4j;

public enum MessageFormat {
	GATS,
	FREE,
	NUSYS,
	LBS,
	GATSLBS,
	FREELBS,
	BENEFON,
	GCD,GPSVISION,TELTONIKA,LESSWIRE
}
