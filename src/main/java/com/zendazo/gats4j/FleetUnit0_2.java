package com.zendazo.gats4j;

import java.util.ArrayList;

public class FleetUnit0_2 {
	public BitValue originatorEquipmentId;
	public BitValue originatorFlag;
	public BitValue poolId;
	public AddressUnit addressUnit;

	public FleetUnit0_2() {
		originatorEquipmentId = new BitValue(null, 0, 0);
		originatorFlag = new BitValue(null, 0, 0);
		poolId = new BitValue(null, 0, 0);
		addressUnit = new AddressUnit();
	}

	/**
	 * The check order is the field order in the stream. Type 2 adds a 1-bit originator flag, and
	 * 4, 5, 8 and 9 add an address unit before the pool id. E.g. type 9 takes equipment id, then
	 * address unit, then pool id.
	 */
	public int formatUnit(ArrayList<Short> data, int originatorIdentificationType,
			int offset) {
		if (originatorIdentificationType == AddressingType.ADR_CODE_OWNER_OF_POOL) {
			return offset;
		}

		if (originatorIdentificationType == AddressingType.ADR_CODE_DEFINED_ADRES

				|| originatorIdentificationType == 5 || originatorIdentificationType == 7
				|| originatorIdentificationType == 9) {
			originatorEquipmentId = new BitValue(data, offset, 32);
			offset = originatorEquipmentId.getLastBit();
		}

		if (originatorIdentificationType == 2) {
			originatorFlag = new BitValue(data, offset, 1);
			offset = originatorFlag.getLastBit();
		}

		if (originatorIdentificationType == 4 || originatorIdentificationType == 5
				|| originatorIdentificationType == 8 || originatorIdentificationType == 9) {
			offset = addressUnit.formatUnitIn(data, offset);
		}

		if (originatorIdentificationType == 6 || originatorIdentificationType == 7
				|| originatorIdentificationType == 8 || originatorIdentificationType == 9) {
			poolId = new BitValue(data, offset, 32);
			offset = poolId.getLastBit();
		}

		return offset;
	}
}
