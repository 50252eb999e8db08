/*
 * Places originator identity fields in the order equipment id, originator flag, address unit, pool
 * id, each only for the types that include it. Unlike FleetUnit0_1, this class also handles
 * address-bearing types and the flag type. The address unit is parsed with formatUnitIn, so its
 * sign count comes from the data itself.
 */
package com.zendazo.gats4j;

import java.util.ArrayList;

public class FleetUnit0_2 {
	public BitValue originatorEquipmentId;
	public BitValue originatorFlag;
	public BitValue poolId;
	public AddressUnit addressUnit;

	public FleetUnit0_2() {
		// Zero-width placeholders keep absent fields readable as 0.
		originatorEquipmentId = new BitValue(null, 0, 0);
		originatorFlag = new BitValue(null, 0, 0);
		poolId = new BitValue(null, 0, 0);
		addressUnit = new AddressUnit();
	}

	public int formatUnit(ArrayList<Short> data, int originatorIdentificationType,
			int offset) {
		// With no identity, nothing is placed.
		if (originatorIdentificationType == OriginatorIdentificationType.NO_ORIG_IDENT) {
			return offset;
		}

		if (originatorIdentificationType == OriginatorIdentificationType.ORIG_IDENT_BY_EQUIP_ID

				|| originatorIdentificationType == OriginatorIdentificationType.ORIG_IDENT_BY_EQUIP_ID_AND_ORIG_ADR || originatorIdentificationType == OriginatorIdentificationType.ORIG_IDENT_BY_POOL_ID_AND_EQUIP_ID
				|| originatorIdentificationType == OriginatorIdentificationType.ORIG_IDENT_BY_POOL_ID_EQUIP_ID_ORIG_ADR) {
			originatorEquipmentId = new BitValue(data, offset, 32);
			offset = originatorEquipmentId.getLastBit();
		}

		if (originatorIdentificationType == OriginatorIdentificationType.ORIG_IDENT_BY_ORIG_FLAG) {
			originatorFlag = new BitValue(data, offset, 1);
			offset = originatorFlag.getLastBit();
		}

		if (originatorIdentificationType == OriginatorIdentificationType.ORIG_IDENT_BY_ORIG_ADR || originatorIdentificationType == OriginatorIdentificationType.ORIG_IDENT_BY_EQUIP_ID_AND_ORIG_ADR
				|| originatorIdentificationType == OriginatorIdentificationType.ORIG_IDENT_BY_POOL_ID_AND_ORIG_ADR || originatorIdentificationType == OriginatorIdentificationType.ORIG_IDENT_BY_POOL_ID_EQUIP_ID_ORIG_ADR) {
			// The address unit's width depends on its own flag and length bits, so the offset
			// after it is known only by reading them. data must already hold those bytes.
			offset = addressUnit.formatUnitIn(data, offset);
		}

		if (originatorIdentificationType == OriginatorIdentificationType.ORIG_IDENT_BY_POOL_ID || originatorIdentificationType == OriginatorIdentificationType.ORIG_IDENT_BY_POOL_ID_AND_EQUIP_ID
				|| originatorIdentificationType == OriginatorIdentificationType.ORIG_IDENT_BY_POOL_ID_AND_ORIG_ADR || originatorIdentificationType == OriginatorIdentificationType.ORIG_IDENT_BY_POOL_ID_EQUIP_ID_ORIG_ADR) {
			poolId = new BitValue(data, offset, 32);
			offset = poolId.getLastBit();
		}

		return offset;
	}
}
