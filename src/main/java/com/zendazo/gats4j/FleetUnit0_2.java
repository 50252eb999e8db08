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
	public int formatUnit(ArrayList<Short> data, int addressingTypeValue,
			int offset) {
		if (addressingTypeValue == AddressingType.ADR_CODE_OWNER_OF_POOL) {
			return offset;
		}

		if (addressingTypeValue == AddressingType.ADR_CODE_DEFINED_ADRES

				|| addressingTypeValue == 5 || addressingTypeValue == 7
				|| addressingTypeValue == 9) {
			originatorEquipmentId = new BitValue(data, offset, 32);
			offset = originatorEquipmentId.getLastBit();
		}

		if (addressingTypeValue == 2) {
			originatorFlag = new BitValue(data, offset, 1);
			offset = originatorFlag.getLastBit();
		}

		if (addressingTypeValue == 4 || addressingTypeValue == 5
				|| addressingTypeValue == 8 || addressingTypeValue == 9) {
			offset = addressUnit.formatUnitIn(data, offset);
		}

		if (addressingTypeValue == 6 || addressingTypeValue == 7
				|| addressingTypeValue == 8 || addressingTypeValue == 9) {
			poolId = new BitValue(data, offset, 32);
			offset = poolId.getLastBit();
		}

		return offset;
	}
}
