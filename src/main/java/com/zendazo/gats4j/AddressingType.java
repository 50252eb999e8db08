/*
 * Integer codes for addressing types: the pool owner, all members of a pool, or a defined address.
 */
package com.zendazo.gats4j;

/**
 * Addressing type codes.
 */
public final class AddressingType {
	public static final int ADR_CODE_OWNER_OF_POOL	= 1;
	public static final int ADR_CODE_ALL_MEM_OF_POOL= 2;
	public static final int ADR_CODE_DEFINED_ADRES 	= 3;
}
