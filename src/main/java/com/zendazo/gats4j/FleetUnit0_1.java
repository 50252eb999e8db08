/*
 * Places the originator identity fields that the identification type calls for. Equipment-id types
 * get a 32-bit equipment id, and pool-id types get a 32-bit pool id. When both appear, the
 * equipment id comes first.
 */
package com.zendazo.gats4j;

import java.util.ArrayList;

public class FleetUnit0_1 {
	public BitValue originatorEquipmentId;
	public BitValue poolId;

	public FleetUnit0_1() {
		// Zero-width placeholders make absent fields read as 0 rather than being null.
		originatorEquipmentId = new BitValue(null, 0, 0);
		poolId = new BitValue(null, 0, 0);
	}

	public int formatUnit(ArrayList<Short> data, int originatorIdentificationType,
			int offset) {
		// The no-identity and address-only types add no fields here, so the offset is returned
		// unchanged.
		if (originatorIdentificationType == OriginatorIdentificationType.NO_ORIG_IDENT
				|| originatorIdentificationType == OriginatorIdentificationType.ORIG_IDENT_BY_ORIG_ADR){
			return offset;
		}

		if (originatorIdentificationType == OriginatorIdentificationType.ORIG_IDENT_BY_EQUIP_ID
				|| originatorIdentificationType == OriginatorIdentificationType.ORIG_IDENT_BY_EQUIP_ID_AND_ORIG_ADR || originatorIdentificationType == OriginatorIdentificationType.ORIG_IDENT_BY_POOL_ID_EQUIP_ID_ORIG_ADR
				|| originatorIdentificationType == OriginatorIdentificationType.ORIG_IDENT_BY_POOL_ID_AND_EQUIP_ID) {
			originatorEquipmentId = new BitValue(data, offset, 32);
			offset = originatorEquipmentId.getLastBit();
		}

		if (originatorIdentificationType == OriginatorIdentificationType.ORIG_IDENT_BY_POOL_ID || originatorIdentificationType == OriginatorIdentificationType.ORIG_IDENT_BY_POOL_ID_AND_EQUIP_ID) {
			poolId = new BitValue(data, offset, 32);
			offset = poolId.getLastBit();
		}

		return offset;
	}

}
