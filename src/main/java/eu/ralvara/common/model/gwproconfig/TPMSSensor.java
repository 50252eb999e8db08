/*
 * Represents one tire pressure sensor by its hex id and a used flag, and classifies and validates
 * those ids. translateSensorId2Long turns the eight-character hex string into a number, and
 * getSensorInstallationTypeInternal sorts that number into internal, external or RND ranges.
 * isValidSensorId accepts an id only when it lies in one of those ranges and its lowest nibble
 * matches a weighted checksum of the upper seven.
 */
package eu.ralvara.common.model.gwproconfig;

import java.io.Serializable;

/**
 * Tire Pressure Monitoring System sensor configuration
 */
public class TPMSSensor implements Serializable {

	public String sensorID;	// 8 chars hex string
	public Boolean sensorUsed;
	
	public String getSensorID() {
		return sensorID;
	}
	public void setSensorID(String SensorID) {
		this.sensorID = SensorID;
	}
	
	public Boolean getSensorUsed() {
		return sensorUsed;
	}
	public void setSensorUsed(Boolean sensorUsed) {
		this.sensorUsed = sensorUsed;
	}
	
	public enum TPMSSensorType {
		INTERNAL,
		EXTERNAL,
		RND,
		UNKNOWN
	};

	/**
	 * An id that is null, not eight characters long, not hex or outside the listed ranges gives
	 * UNKNOWN.
	 */
	public TPMSSensorType getSensorInstallationType() {
		return getSensorInstallationTypeInternal(translateSensorId2Long(this.sensorID));
	}
	
	/**
	 * The bounds are inclusive. For example, 0xA1234567 lies in the first range and gives
	 * INTERNAL, while 0xB0000000 matches none and stays UNKNOWN.
	 */
	private static TPMSSensorType getSensorInstallationTypeInternal(Long llSensorID) {
		TPMSSensorType retVal = TPMSSensorType.UNKNOWN;
		
		if (llSensorID != null) {
			if (llSensorID.longValue() >= 0xA0000001L && llSensorID.longValue() <= 0xAEFFFFFFL)							// Internal sensors
				retVal = TPMSSensorType.INTERNAL;
			else if (llSensorID.longValue() >= 0xC0000001L && llSensorID.longValue() <= 0xCEFFFFFFL)							// External sensors
				retVal = TPMSSensorType.EXTERNAL;
			else if ((llSensorID.longValue() >= 0xAF000001L && llSensorID.longValue() <= 0xAFFFFFFFL) ||
					(llSensorID.longValue() >= 0xCF000000L && llSensorID.longValue() <= 0xCFFFFFFFL))
				retVal = TPMSSensorType.RND;
		}
		return retVal;
	}
	
	/**
	 * Parses the id as four two-character hex bytes and assembles them high byte first, so
	 * "A0000002" gives 0xA0000002. The value is held in a long, so ids with the top bit set stay
	 * positive. Any other length or a parse failure returns null.
	 */
	public static Long translateSensorId2Long(String strHexSensorID) {
		Long llRetVal = null;
		try {		
			if (strHexSensorID != null && strHexSensorID.length() == 8) {
				llRetVal = 0L;
				llRetVal |= (Long.parseLong(strHexSensorID.substring(0, 2), 16) & 0xFF) << 24;
				llRetVal |= (Long.parseLong(strHexSensorID.substring(2, 4), 16) & 0xFF) << 16;
				llRetVal |= (Long.parseLong(strHexSensorID.substring(4, 6), 16) & 0xFF) << 8;
				llRetVal |= (Long.parseLong(strHexSensorID.substring(6, 8), 16) & 0xFF);
			}
		} catch (Exception e) {
			llRetVal = null;
		}
		return llRetVal;
	}
	
	public static boolean isValidSensorId(String strHexSensorID) {
		boolean retVal = false;
		Long tmpVal = translateSensorId2Long(strHexSensorID);

		if (tmpVal != null) {
			// let's now do the check byte for validation
			TPMSSensorType senType = getSensorInstallationTypeInternal(tmpVal);
			// The checksum is only tried for ids in a known range; any other id is invalid without
			// it.
			if (senType == TPMSSensorType.INTERNAL || senType == TPMSSensorType.EXTERNAL || senType == TPMSSensorType.RND) {

				/*
				 weighted sum (alternating weights 3 and 1) over the upper seven nibbles of the sensor id;
				 the lowest nibble must be the difference between that sum and the next multiple of 16
				 */
				Long llCheckSum = 0x0L;
				llCheckSum += 3 * ((tmpVal.longValue() & 0x000000F0L) >> 4);
				llCheckSum += 1 * ((tmpVal.longValue() & 0x00000F00L) >> 8);
				llCheckSum += 3 * ((tmpVal.longValue() & 0x0000F000L) >> 12);
				llCheckSum += 1 * ((tmpVal.longValue() & 0x000F0000L) >> 16);
				llCheckSum += 3 * ((tmpVal.longValue() & 0x00F00000L) >> 20);
				llCheckSum += 1 * ((tmpVal.longValue() & 0x0F000000L) >> 24);
				llCheckSum += 3 * ((tmpVal.longValue() & 0xF0000000L) >> 28);
				// Rounds the sum up to the next multiple of 16, or keeps it if it already is one,
				// and the id is valid when the sum plus the lowest nibble equals that value. For
				// A0000002, only the top nibble 10 counts, so the sum is 30 and rounds to 32; the
				// lowest nibble must be 2, so A0000001 fails.
				Long llFloor = ((llCheckSum + 0x0FL) & 0xFFFFFFF0L);

				if (llFloor == (llCheckSum + (tmpVal.longValue() & 0x0FL)))
					retVal = true;
			}
		}

		return retVal;
	}

}
