/*
 * Builds numbered macro messages for a fleet backend and hands them to the "Comm" runtime
 * component. Most public senders put string tokens, keyed "160" to "240", into an FvDataList. The
 * keep-alive sender instead packs a big-endian byte layout through the addToMsgDataOut overloads.
 * Every path ends in sendGatsMessageToBackendImpl, which wraps the payload with service data, a
 * timestamp, an order id or context list and, when available, the current position. A static
 * counter, shared by all senders that do not pass their own order id, supplies the order ids.
 */
package com.torlerel.android.util;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.torlerel.android.comp.comm.ICommunication;
import com.torlerel.android.comp.location.ILocation;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.fvdata.FvDataFloat;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless helper apart from the order id counter and the test flag, so every member is static
 * and callers never create an instance.
 */
public class GatsMacroSender {
	/**
	 * Log tag used by Trace and Log calls throughout the class.
	 */
	public static final String TAG = "GatsMacroSender";

	/**
	 * Activity codes written as decimal text into token "170" of macro 31; the Leclerc sender and
	 * the generic sendMacro31 branch on them.
	 */
	public static final int MACRO_31_TAETIGKEIT_LEGACY_COUPLE = 16;
	public static final int MACRO_31_TAETIGKEIT_LEGACY_DECOUPLE = 17;
	public static final int MACRO_31_TAETIGKEIT_LECLERC_DEPARTURE_CHECK_TRUCK = 18;
	public static final int MACRO_31_TAETIGKEIT_LECLERC_DEPARTURE_CHECK_TRAILER = 19;
	public static final int MACRO_31_TAETIGKEIT_LECLERC_ARRIVAL_CHECK_TRUCK = 20;
	public static final int MACRO_31_TAETIGKEIT_LECLERC_ARRIVAL_CHECK_TRAILER = 21;
	public static final int MACRO_31_TAETIGKEIT_LECLERC_WASHING_TRUCK = 22;
	public static final int MACRO_31_TAETIGKEIT_LECLERC_WASHING_TRAILER = 23;
	public static final int MACRO_31_TAETIGKEIT_LECLERC_DAMAGE_REPORT = 24;
	public static final int MACRO_31_TAETIGKEIT_LECLERC_GOODS_DAMAGE_REPORT = 25;
	public static final int MACRO_31_TAETIGKEIT_CCG_DEPARTURE_CHECK = 26;
	public static final int MACRO_31_TAETIGKEIT_CCG_ARRIVAL_CHECK = 27;
	public static final int MACRO_31_TAETIGKEIT_LECLERC_DEPARTURE_CHECK_TRUCK_DESC_DAMAGE = 28;
	public static final int MACRO_31_TAETIGKEIT_LECLERC_DEPARTURE_CHECK_TRAILER_DESC_DAMAGE = 29;
	public static final int MACRO_31_TAETIGKEIT_LECLERC_ARRIVAL_CHECK_TRUCK_DESC_DAMAGE = 30;
	public static final int MACRO_31_TAETIGKEIT_LECLERC_ARRIVAL_CHECK_TRAILER_DESC_DAMAGE = 31;
	public static final int MACRO_31_TAETIGKEIT_CCG_STDMSG_REPORT = 33;
	public static final int MACRO_31_TAETIGKEIT_APP_ALARMS = 35;
	public static final int MACRO_31_TAETIGKEIT_APP_EINBAUBERICHT = 36;
	public static final int MACRO_31_TAETIGKEIT_APP_FUEHRERSCHEINKONTROLLE = 37;
	public static final int MACRO_31_TAETIGKEIT_COUPLING_EXTENDED = 38;

	// development/test app
	private static boolean bEnableTestOfDoom = true;

	/**
	 * Next order id handed out by getNextOrderId; it starts at 1 and is shared by every sender
	 * that does not supply its own id.
	 */
	private static long iOrderIdInternal = 1;

	/**
	 * Returns the current counter and then advances it, so the first call yields 1. Once the value
	 * 0xFFFFFFFF has been returned, the counter restarts at 1, which keeps ids within an unsigned
	 * 32-bit range that never includes 0.
	 */
	private static long getNextOrderId() {
		long iNextOrderId = iOrderIdInternal;
		if (iOrderIdInternal < 0x00000000FFFFFFFFL) {
			iOrderIdInternal++;
		} else {
			iOrderIdInternal = 1;
		}
		return iNextOrderId;
	}
	/**
	 * Appends only the low 32 bits of val, most significant byte first; for example, 0x0102030405
	 * becomes 0x02, 0x03, 0x04, 0x05. The keep-alive message uses it for the 4-byte timestamp.
	 */
	public static void addToMsgDataOut(ArrayList<Short> data, long val) {
		if (data != null) {
			data.add((short)((val >>>  24) & 0xFF));
			data.add((short)((val >>>  16) & 0xFF));
			data.add((short)((val >>>   8) & 0xFF));
			data.add((short)((val >>>   0) & 0xFF));
		}
	}
	/**
	 * Appends only the low 16 bits, high byte first; for example, 0x1234 becomes 0x12, 0x34, and
	 * higher bits of the int are dropped.
	 */
	public static void addToMsgDataOut(ArrayList<Short> data, int val) {
		if (data != null) {
			data.add((short)((val >>>  8) & 0xFF));
			data.add((short)((val >>>  0) & 0xFF));
		}
	}
	/**
	 * Writes the IEEE 754 bit pattern of the float in big-endian order, the default byte order of
	 * ByteBuffer. Negative bytes are sign-extended into the short, so readers must mask with 0xFF,
	 * as the keep-alive packer does.
	 */
	public static void addToMsgDataOut(ArrayList<Short> data, float fVal) {
		byte[] bytes = ByteBuffer.allocate(4).putFloat(fVal).array();
		if (data != null) {
			data.add((short)bytes[0]);
			data.add((short)bytes[1]);
			data.add((short)bytes[2]);
			data.add((short)bytes[3]);
		}
	}
	/**
	 * Converts a float to a fixed-point integer as (value + offset) * factor, truncated toward
	 * zero, then appends 1, 2 or 4 big-endian bytes; any byte count other than 1 or 2 gives 4. For
	 * example, 50.04 km/h with factor 256 over 2 bytes gives 12810 = 0x320A.
	 */
	public static void addToMsgDataOut(ArrayList<Short> data, float fValIn, double dFac, int iByteCount, double dOffs) {
		// The offset is added before scaling, so an offset of 360 with factor 180 maps a course of
		// -90 degrees to 270 * 180 = 48600.
		long lVal = (long)((fValIn + dOffs)*dFac);
		switch (iByteCount) {
			case 1:
				data.add((short)((lVal >>>   0) & 0xFF));
				break;
			case 2:
				data.add((short)((lVal >>>   8) & 0xFF));
				data.add((short)((lVal >>>   0) & 0xFF));
				break;
			default:
				data.add((short)((lVal >>>  24) & 0xFF));
				data.add((short)((lVal >>>  16) & 0xFF));
				data.add((short)((lVal >>>   8) & 0xFF));
				data.add((short)((lVal >>>   0) & 0xFF));
				break;
		}
	}
	/**
	 * Encodes the string in ISO-8859-15 and appends at most maxLen bytes; maxLen of 0 or less
	 * means no limit. Unless bNoTerm is set, a single length byte precedes the characters. For
	 * example, "AB12" with maxLen 12 becomes 4, 'A', 'B', '1', '2'.
	 */
	public static void addToMsgDataOut(ArrayList<Short> data, String strVal, int maxLen, boolean bNoTerm) {
		byte[] srcVal;
		try {
			// If the charset is unavailable, the error is logged and nothing is appended, not even
			// the length byte, so later fields shift.
			srcVal = strVal.getBytes("ISO8859-15");
		} catch (UnsupportedEncodingException e) {
			Trace.e(TAG, "addToMsgDataOut:" + strVal, e);
			return;
		}
		int iAvailLen = srcVal.length;
		if (maxLen > 0) {
			iAvailLen = Math.min(iAvailLen, maxLen);
		}
		if (!bNoTerm) {
			data.add((short)iAvailLen);
		}
		for (int i = 0; i < iAvailLen; i++) {
			data.add((short)srcVal[i]);
		}
	}
	/**
	 * Appends the value unchanged as one list entry, which the keep-alive packer later masks down
	 * to its low byte.
	 */
	public static void addToMsgDataOut(ArrayList<Short> data, short val) {
		if (data != null) {
			data.add(val);
		}
	}

	/**
	 * Tour request as macro 246 with message type 7, context "1", priority 0 and a fixed order id
	 * of 1 rather than one from the shared counter. The send delay becomes the TTL. Token "171" is
	 * sent only when the mobile agent string is non-empty.
	 */
	public static void sendTourRequestMacro246(String sMobileAgent /* Q0 */, String sDispatch /* K0 */, String sPartner /* K1 */, long sendDelay, String sTrailer /* K2 */) {
		FvDataList tokenList = new FvDataList("Tokens");
		tokenList.insertItem(new FvDataString("160", sDispatch));
		tokenList.insertItem(new FvDataString("165", sPartner));
		tokenList.insertItem(new FvDataString("170", sTrailer));
		if (!StringUtils.isEmpty(sMobileAgent)) {
			tokenList.insertItem(new FvDataString("171", sMobileAgent));
		}
		// An empty token "240" closes the token list here and in most other macro builders of this
		// class.
		tokenList.insertItem(new FvDataString("240", ""));

		sendGatsMessageToBackendImpl(246, 7, "1", sendDelay, 0/*prio*/, 1, null, null, null, null, tokenList);
	}

	/**
	 * Macro 40 variant of the tour request; unlike macro 246, it puts the mobile agent into token
	 * "170" and always sends the literal "1" in token "171".
	 */
	public static void sendTourRequestMacro40(String sMobileAgent /* Q0 */, String sDispatch /* K0 */, String sPartner /* K1 */, long sendDelay) {
		FvDataList tokenList = new FvDataList("Tokens");
		tokenList.insertItem(new FvDataString("160", sDispatch));
		tokenList.insertItem(new FvDataString("165", sPartner));
		tokenList.insertItem(new FvDataString("170", sMobileAgent));
		tokenList.insertItem(new FvDataString("171", "1"));
		tokenList.insertItem(new FvDataString("240", ""));

		sendGatsMessageToBackendImpl(40, 7, "1", sendDelay, 0/*prio*/, 1, null, null, null, null, tokenList);
	}
	/**
	 * Macro 247 tour request with the dispatch value in token "160" and nothing else besides the
	 * closing "240".
	 */
	public static void sendTourRequestMacro247(String sDispatch /* K0 */, long sendDelay) {
		FvDataList tokenList = new FvDataList("Tokens");
		tokenList.insertItem(new FvDataString("160", sDispatch));
		tokenList.insertItem(new FvDataString("240", ""));

		sendGatsMessageToBackendImpl(247, 7, "1", sendDelay, 0/*prio*/, 1, null, null, null, null, tokenList);
	}

    /**
     * Convenience overload that leaves the event time unset, so token "179" falls back to "2".
     */
    public static void sendRefuelingDataAsMacro22(String sDriverId, String sDispatchId, String sVintraId,
                                                  String sLicensePlate, int iMileage, String sFuelQty) {
        sendRefuelingDataAsMacro22(sDriverId, sDispatchId, sVintraId, sLicensePlate, iMileage, sFuelQty, null);
    }

	/**
	 * Refuelling report as macro 22 with the shared order id counter and priority 1. Every string
	 * argument except the event time is replaced by "" when null, and only the driver id is passed
	 * through StringUtils character cleaning. Mileage is sent as decimal text, for example 152340
	 * becomes "152340".
	 */
	public static void sendRefuelingDataAsMacro22(String sDriverId, String sDispatchId, String sVintraId,
							  String sLicensePlate, int iMileage, String sFuelQty, String sEventTime /*optional*/) {

		// replace null arguments with empty strings
		if (sDriverId == null) {
			sDriverId = "";
		} else {
			sDriverId = StringUtils.cleanMoreInvalidCharsFromString(sDriverId);
		}
		if (sDispatchId == null) {
			sDispatchId = "";
		}
		if (sVintraId == null) {
			sVintraId = "";
		}
		if (sLicensePlate == null) {
			sLicensePlate = "";
		}
		if (sFuelQty == null) {
			sFuelQty = "";
		}

		FvDataList tokenList = new FvDataList("Tokens");
		tokenList.insertItem(new FvDataString("160", sDriverId));
		tokenList.insertItem(new FvDataString("165", sDispatchId));
		tokenList.insertItem(new FvDataString("170", sVintraId));
		tokenList.insertItem(new FvDataString("171", sLicensePlate));
		tokenList.insertItem(new FvDataString("172", Integer.toString(iMileage)));
		tokenList.insertItem(new FvDataString("175", sFuelQty));
		// When no event time is given, the literal "2" is sent in its place.
		tokenList.insertItem(new FvDataString("179", sEventTime == null ? "2" : sEventTime));
		tokenList.insertItem(new FvDataString("240", ""));

		sendGatsMessageToBackend(22, 7, "1", tokenList);
	}

	/**
	 * Overload without the optional token "177" value.
	 */
	public static void sendLeclercMacro31(String sArg160_driverId, String sArg165_dispatchId,
										  int iArg170_macro, String sArg171_val1, String sArg172_val2,
										  String sArg174_val3_trailerId, String sArg175_val4) {
		sendLeclercMacro31(sArg160_driverId, sArg165_dispatchId, iArg170_macro, sArg171_val1,
							sArg172_val2, sArg174_val3_trailerId, sArg175_val4, null);
	}

	/**
	 * Macro 31 for the Leclerc activity codes. For the two washing codes, token "160" is forced
	 * empty and sArg175_val4 goes into "175". For every other code, the driver id goes into "160"
	 * and sArg175_val4 is not sent.
	 */
	public static void sendLeclercMacro31(String sArg160_driverId, String sArg165_dispatchId,
	                                      int iArg170_macro, String sArg171_val1, String sArg172_val2,
	                                      String sArg174_val3_trailerId, String sArg175_val4, String sArg177_val5) {
		FvDataList tokenList = new FvDataList("Tokens");

		switch (iArg170_macro) {
		case MACRO_31_TAETIGKEIT_LECLERC_WASHING_TRUCK:
		case MACRO_31_TAETIGKEIT_LECLERC_WASHING_TRAILER:
			tokenList.insertItem(new FvDataString("160", ""));
			tokenList.insertItem(new FvDataString("175", nullToEmptyStr(sArg175_val4)));
			break;

		default:
			tokenList.insertItem(new FvDataString("160", nullToEmptyStr(sArg160_driverId)));
			break;
		}

		tokenList.insertItem(new FvDataString("165", nullToEmptyStr(sArg165_dispatchId)));
		tokenList.insertItem(new FvDataString("170", Integer.toString(iArg170_macro)));
		tokenList.insertItem(new FvDataString("171", nullToEmptyStr(sArg171_val1)));
		tokenList.insertItem(new FvDataString("172", sArg172_val2));

		// The trailer id reaches token "174" only for the five trailer-related codes, 19, 21, 23,
		// 29 and 31.
		if ((iArg170_macro == MACRO_31_TAETIGKEIT_LECLERC_DEPARTURE_CHECK_TRAILER) ||
				(iArg170_macro == MACRO_31_TAETIGKEIT_LECLERC_ARRIVAL_CHECK_TRAILER) ||
				(iArg170_macro == MACRO_31_TAETIGKEIT_LECLERC_WASHING_TRAILER) ||
				(iArg170_macro == MACRO_31_TAETIGKEIT_LECLERC_DEPARTURE_CHECK_TRAILER_DESC_DAMAGE) ||
				(iArg170_macro == MACRO_31_TAETIGKEIT_LECLERC_ARRIVAL_CHECK_TRAILER_DESC_DAMAGE)) {
			tokenList.insertItem(new FvDataString("174", nullToEmptyStr(sArg174_val3_trailerId)));
		} // argument is ignored for other activity types

		// optional argument
		if (sArg177_val5 != null) {
			tokenList.insertItem(new FvDataString("177", sArg177_val5));
		}

		tokenList.insertItem(new FvDataString("240", ""));

		sendGatsMessageToBackend(31, 7, "1", tokenList);
	}

	/**
	 * Development test sender that reads driver and odometer like the alarm senders and sends
	 * APP_ALARMS macros whose token "171" follows bEnableTestOfDoom. The flag is inverted at the
	 * end, so successive calls alternate between "1" and "0".
	 */
	public static void sendDevTestAppMacro31() {
		// An empty or missing driver id is replaced by "unknown" so token "160" is never blank.
		String sDriverId = DriverIdHelper.getDriver1IdFromDataMgr();
		if (StringUtils.isEmpty(sDriverId))
			sDriverId = "unknown";

		// The odometer text stays "0" unless the data manager exists, int_TotalVehDist is VALID
		// and holds a float. The float is floored, so 12345.9 becomes "12345".
		IDataMgr pDataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
		String sOdometer = "0";
		if (pDataMgr != null) {
			Signal signal = pDataMgr.getSignal("int_TotalVehDist");
			if (signal.getStatus() == SignalStatus.VALID) {
				IFvData val = signal.getValue();
				if (val instanceof FvDataFloat) {
					long lOmVal = (long) Math.floor(((FvDataFloat)val).mValue);
					sOdometer = String.valueOf(lOmVal);
				}
			}
		}

		// send macro 31 with app activity
		sendMacro31(sDriverId, sOdometer, MACRO_31_TAETIGKEIT_APP_ALARMS, bEnableTestOfDoom?"1":"0", "1", null, null,null, null,null);
		sendMacro31(sDriverId, sOdometer, MACRO_31_TAETIGKEIT_APP_ALARMS, bEnableTestOfDoom?"1":"0", "1", null, null,null, null,null);
		sendMacro31(sDriverId, sOdometer, MACRO_31_TAETIGKEIT_APP_ALARMS, bEnableTestOfDoom?"1":"0", "1", null, null,null, null,null);

		bEnableTestOfDoom = !bEnableTestOfDoom;
	}

	/**
	 * Sends an APP_ALARMS macro 31 whose token "171" is "1" when the signal named by sRefIdSignal
	 * holds the string "valid" and "0" for any other string, with sRefId in token "172". The
	 * floored odometer goes into token "165".
	 */
	public static void sendAppAlarmValidityMacro31(String sRefId, String sRefIdSignal) {
		String sDriverId = DriverIdHelper.getDriver1IdFromDataMgr();
		if (StringUtils.isEmpty(sDriverId))
			sDriverId = "unknown";

		IDataMgr pDataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
		String sOdometer = "0";
		String sSignalValidity = null;
		// Without a data manager or a signal name, no validity string is read, so the check below
		// ends the call without sending.
		if (pDataMgr == null || sRefIdSignal == null) {
			sOdometer = "0";
		} else {
			Signal signal = pDataMgr.getSignal("int_TotalVehDist");
			if (signal.getStatus() == SignalStatus.VALID) {
				IFvData val = signal.getValue();
				if (val instanceof FvDataFloat) {
					long lOmVal = (long) Math.floor(((FvDataFloat)val).mValue);
					sOdometer = String.valueOf(lOmVal);
				}
			}

			// The referenced signal counts only when it is VALID and holds a string; a value of
			// any other type leaves the validity null and suppresses the send.
			Signal pSignal = pDataMgr.getSignal(sRefIdSignal);
			if (pSignal.getStatus() == SignalStatus.VALID) {
				IFvData pVal = pSignal.getValue();
				if (pVal instanceof FvDataString) {
					sSignalValidity = pSignal.getValue().getValue();
				}
			}
		}

		// Nothing is sent when either the reference id is empty or no validity string was found;
		// only an error is logged.
		if (TextUtils.isEmpty(sRefId) || sSignalValidity == null) {
			Trace.e(TAG, "sendAppAlarmValidityMacro31: validity refid not found");
			return;
		}

		// send macro 31 with app activity
		String sVal171 = "0";
		// The comparison is exact and case-sensitive, so "Valid" yields "0".
		if (sSignalValidity.equals("valid")) {
			sVal171 = "1";
		}
		sendMacro31(sDriverId, sOdometer, MACRO_31_TAETIGKEIT_APP_ALARMS, sVal171, sRefId, null, null,null, null,null);
		Trace.d(TAG, "sendAppAlarmValidityMacro31: validity2send:" + sVal171 + " refid:" + sRefId);
	}

	/**
	 * APP_ALARMS macro 31 with token "171" set to "3", token "172" set to "1" and the JSON text in
	 * token "177". It returns early, with only a log entry, when the JSON text is null or empty.
	 */
	public static void sendAdvancedAppAlarmValidityMacro31(String strJsonContent) {
		if (TextUtils.isEmpty(strJsonContent)) {
			Trace.e(TAG, "sendAdvancedAppAlarmValidityMacro31: strJsonContent is emtpy");
			return;
		}
		String sDriverId = DriverIdHelper.getDriver1IdFromDataMgr();
		if (StringUtils.isEmpty(sDriverId))
			sDriverId = "unknown";

		IDataMgr pDataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
		String sOdometer = "0";
		if (pDataMgr != null) {
			Signal signal = pDataMgr.getSignal("int_TotalVehDist");
			if (signal.getStatus() == SignalStatus.VALID) {
				IFvData val = signal.getValue();
				if (val instanceof FvDataFloat) {
					long lOmVal = (long) Math.floor(((FvDataFloat)val).mValue);
					sOdometer = String.valueOf(lOmVal);
				}
			}
		}

		// send macro 31 with app activity

		sendMacro31(sDriverId, sOdometer, MACRO_31_TAETIGKEIT_APP_ALARMS, "3", "1", strJsonContent, null, null, null, null);
	}

	/**
	 * Same message shape as the advanced validity report but with "2" in token "171". This method
	 * does not check the JSON text, so a null JSON simply omits token "177" in sendMacro31.
	 */
	public static void sendAppAlarmTriggerMacro31(String strJsonContent) {
		String sDriverId = DriverIdHelper.getDriver1IdFromDataMgr();
		if (StringUtils.isEmpty(sDriverId))
			sDriverId = "unknown";

		IDataMgr pDataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
		String sOdometer = "0";
		if (pDataMgr != null) {
			Signal signal = pDataMgr.getSignal("int_TotalVehDist");
			if (signal.getStatus() == SignalStatus.VALID) {
				IFvData val = signal.getValue();
				if (val instanceof FvDataFloat) {
					long lOmVal = (long) Math.floor(((FvDataFloat)val).mValue);
					sOdometer = String.valueOf(lOmVal);
				}
			}
		}

		// send macro 31 with app activity

		sendMacro31(sDriverId, sOdometer, MACRO_31_TAETIGKEIT_APP_ALARMS, "2", "1", strJsonContent, null, null, null, null);
	}
	/**
	 * Sends the JSON text in token "171" under activity 36. The driver id and odometer are
	 * resolved the same way as for the alarm senders, and the remaining optional tokens are left
	 * out.
	 */
	public static void sendDeviceConfigReportMacro31(String strJsonContent) {
		String sDriverId = DriverIdHelper.getDriver1IdFromDataMgr();
		if (StringUtils.isEmpty(sDriverId))
			sDriverId = "unknown";

		IDataMgr pDataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
		String sOdometer = "0";
		if (pDataMgr != null) {
			Signal signal = pDataMgr.getSignal("int_TotalVehDist");
			if (signal.getStatus() == SignalStatus.VALID) {
				IFvData val = signal.getValue();
				if (val instanceof FvDataFloat) {
					long lOmVal = (long) Math.floor(((FvDataFloat)val).mValue);
					sOdometer = String.valueOf(lOmVal);
				}
			}
		}

		// send macro 31 with app activity
		sendMacro31(sDriverId, sOdometer, MACRO_31_TAETIGKEIT_APP_EINBAUBERICHT, strJsonContent, null, null, null,null, null,null);
	}

	/**
	 * Generic macro 31 builder in which tokens "160", "165" and "170" are always present and each
	 * later token appears only when its argument is non-null. Token order follows the parameter
	 * order, ending with the closing "240".
	 */
	public static void sendMacro31(String sArg160_driverId, String sArg165_dispatchId,
										  int iArg170_macro, String sArg171_val1, String sArg172_val2,
									  	  String sArg174_val3_trailerId, String sArg175_val4, String sArg177_val5, String sArg178_val6, String sArg179_val7) {
		FvDataList tokenList = new FvDataList("Tokens");
		tokenList.insertItem(new FvDataString("160", nullToEmptyStr(sArg160_driverId)));
		tokenList.insertItem(new FvDataString("165", nullToEmptyStr(sArg165_dispatchId)));
		tokenList.insertItem(new FvDataString("170", Integer.toString(iArg170_macro)));
		if (sArg171_val1 != null) // optional
			tokenList.insertItem(new FvDataString("171", nullToEmptyStr(sArg171_val1)));
		if (sArg172_val2 != null) // optional
			tokenList.insertItem(new FvDataString("172", nullToEmptyStr(sArg172_val2)));
		if (sArg174_val3_trailerId != null) // optional
			tokenList.insertItem(new FvDataString("174", nullToEmptyStr(sArg174_val3_trailerId)));
		if (sArg175_val4 != null) // optional
			tokenList.insertItem(new FvDataString("175", nullToEmptyStr(sArg175_val4)));
		if (sArg177_val5 != null) // optional
			tokenList.insertItem(new FvDataString("177", nullToEmptyStr(sArg177_val5)));
		if (sArg178_val6 != null) // optional
			tokenList.insertItem(new FvDataString("178", nullToEmptyStr(sArg178_val6)));
		if (sArg179_val7 != null) // optional
			tokenList.insertItem(new FvDataString("179", nullToEmptyStr(sArg179_val7)));

		tokenList.insertItem(new FvDataString("240", ""));
		sendGatsMessageToBackend(31, 7, "1", tokenList);
	}

	/**
	 * Legacy couple and decouple report that writes activity 16 for a couple and 17 for a
	 * decouple. It returns without sending anything when the trailer id is null or empty.
	 */
	public static void sendCoupleDecoupleTrailerMacro31(String sDriverId, String sDispatchId, boolean bCouple, String sTrailerId) {
		if (sTrailerId == null || sTrailerId.isEmpty()) {
			return;
		}
		
		FvDataList tokenList = new FvDataList("Tokens");
		tokenList.insertItem(new FvDataString("160", nullToEmptyStr(sDriverId)));
		tokenList.insertItem(new FvDataString("165", nullToEmptyStr(sDispatchId)));
		if (bCouple) {
			tokenList.insertItem(new FvDataString("170", Integer.toString(MACRO_31_TAETIGKEIT_LEGACY_COUPLE)));
		} else {
			tokenList.insertItem(new FvDataString("170", Integer.toString(MACRO_31_TAETIGKEIT_LEGACY_DECOUPLE)));
		}
		tokenList.insertItem(new FvDataString("171", sTrailerId));

		sendGatsMessageToBackend(31, 7, "1", tokenList);
	}

	/**
	 * Extended coupling report under activity 38. The trailer id and direction always go into
	 * "171" and "175", and the event time, event id, trailer type and reason are added only when
	 * non-empty. The token list is logged before sending.
	 */
	public static void sendCoupleDecoupleTrailerMacro31Extended(String sDriverId, String sDispatchId,
																String sTrailerId, String sEventTime,
																String sEventGtsId, String sCplDirection, String sTrailerHDType, String sEventReason) {
		FvDataList tokenList = new FvDataList("Tokens");
		tokenList.insertItem(new FvDataString("160", nullToEmptyStr(sDriverId)));
		tokenList.insertItem(new FvDataString("165", nullToEmptyStr(sDispatchId)));
		tokenList.insertItem(new FvDataString("170", Integer.toString(MACRO_31_TAETIGKEIT_COUPLING_EXTENDED)));
		tokenList.insertItem(new FvDataString("171", sTrailerId));

		if (!StringUtils.isEmpty(sEventTime)) {
			tokenList.insertItem(new FvDataString("172", sEventTime));
		}
		if (!StringUtils.isEmpty(sEventGtsId)) {
			tokenList.insertItem(new FvDataString("174", sEventGtsId));
		}
		tokenList.insertItem(new FvDataString("175", sCplDirection));
		if (!StringUtils.isEmpty(sTrailerHDType)) {
			tokenList.insertItem(new FvDataString("177", sTrailerHDType));
		}
		if (!StringUtils.isEmpty(sEventReason)) {
			tokenList.insertItem(new FvDataString("179", sEventReason));
		}

		Trace.d(TAG, "sendCoupleDecoupleTrailerMacro31Extended: " + tokenList.toString());

		sendGatsMessageToBackend(31, 7, "1", tokenList);
	}

    /**
     * Sends activity 37 with the licence value in token "171" and the floored odometer in token
     * "165". The call does nothing unless both driver and licence are non-empty.
     */
    public static void sendDrivingLicenceCheckMacro31(String sDriver, String sLicense) {
        if (sDriver != null && !sDriver.isEmpty() && sLicense != null && !sLicense.isEmpty()) {
            String sDriverId = sDriver;

            IDataMgr pDataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
            String sOdometer = "0";
            if (pDataMgr != null) {
                Signal signal = pDataMgr.getSignal("int_TotalVehDist");
                if (signal.getStatus() == SignalStatus.VALID) {
                    IFvData val = signal.getValue();
                    if (val instanceof FvDataFloat) {
                        long lOmVal = (long) Math.floor(((FvDataFloat)val).mValue);
                        sOdometer = String.valueOf(lOmVal);
                    }
                }
            }

            Trace.d(TAG, "sendDrivingLicenceCheckMacro31: " + sLicense);

            // send macro 31 with app activity
            sendMacro31(sDriverId, sOdometer, MACRO_31_TAETIGKEIT_APP_FUEHRERSCHEINKONTROLLE, sLicense, null, null, null, null, null, null);
        }
    }

    /**
     * Navigation request as macro 49, sent only when a dispatch id is given. Each other argument
     * becomes its token only when non-null, and sendDelay is passed on as the TTL of the service
     * data.
     */
    public static void sendServerNaviRequestMacro49(long sendDelay,
                                                    String sArg170_dispatchId,
                                                    String sArg179_gts_id,
                                                    String sArg177_platform_id,
                                                    String sArg171_start_country_code,
                                                    String sArg174_start_postal_code,
                                                    String sArg178_dest_country_code,
                                                    String sArg172_dest_postal_code) {
        if (sArg170_dispatchId != null) {
            FvDataList tokenList = new FvDataList("Tokens");
            tokenList.insertItem(new FvDataString("170", sArg170_dispatchId));
            if (sArg171_start_country_code != null) {
                tokenList.insertItem(new FvDataString("171", sArg171_start_country_code));
            }
            if (sArg172_dest_postal_code != null) {
                tokenList.insertItem(new FvDataString("172", sArg172_dest_postal_code));
            }
            if (sArg178_dest_country_code != null) {
                tokenList.insertItem(new FvDataString("178", sArg178_dest_country_code));
            }
            if (sArg174_start_postal_code != null) {
                tokenList.insertItem(new FvDataString("174", sArg174_start_postal_code));
            }
            if (sArg179_gts_id != null) {
                tokenList.insertItem(new FvDataString("179", sArg179_gts_id));
            }
            if (sArg177_platform_id != null) {
                tokenList.insertItem(new FvDataString("177", sArg177_platform_id));
            }

            tokenList.insertItem(new FvDataString("240", ""));
            sendGatsMessageToBackend(49, 7, "1", tokenList, sendDelay);
        }
    }

	// iNewVersion is true: use macro 112, else use 113
	public static void sendDriverLoginLogoutMacro112or113(String sDriverId, String sDispatchId, boolean bLogin, String sVehId, boolean iNewVersion) {
		// Token "170" is "0" for a login and "1" for a logout, and the vehicle id goes into token
		// "177" even when null.
		FvDataList tokenList = new FvDataList("Tokens");
		tokenList.insertItem(new FvDataString("160", nullToEmptyStr(sDriverId)));
		tokenList.insertItem(new FvDataString("165", nullToEmptyStr(sDispatchId)));
		String sArg170 = bLogin?"0":"1";
		tokenList.insertItem(new FvDataString("170", sArg170));
		tokenList.insertItem(new FvDataString("177", sVehId));

		tokenList.insertItem(new FvDataString("240", ""));

		int iMacroId = 113;
		if (iNewVersion) {
			iMacroId = 112;
		}
		sendGatsMessageToBackend(iMacroId, 7, "1", tokenList);
	}

	/**
	 * Sends free text as the raw ISO-8859-1 bytes of a "Content" array with message type 2 and
	 * priority 1, using delaySecs as the TTL. If the text is null or cannot be encoded, the
	 * payload passed on stays null.
	 */
	public static void sendTextMacroMsg(int iMacroId, String strMsg, long delaySecs) {
		FvDataArray pFvData = null;
		if (strMsg != null) {
			try {
				pFvData = new FvDataArray("Content", strMsg.getBytes("ISO-8859-1"));
			} catch (Exception e) {
				Trace.e(TAG, "sendTextMacroMsg:" + strMsg, e);
			}
		}

		sendGatsMessageToBackendImpl(iMacroId, 2, "1", delaySecs, 1/*prio*/, getNextOrderId(), null, null, null, null, pFvData);
	}
	/**
	 * Packs the REST requests into one JSON object: "Ctx", "ReqId" when non-empty, "Compress":
	 * false only when gzip is off, "TTL" when positive, and the requests in array "R". The result
	 * is sent as UTF-8 bytes in macro 125 with message type 2 and priority 0.
	 */
	public static void sendRestRequestAsMacro125(String strContext, String strReqId, boolean bJsongzip, long requestTtlSecs, Collection<RestRequest> colRequests, long sendDelaySecs) {
		try {
			JSONObject rObj = new JSONObject();
			rObj.put("Ctx", strContext);
			if ((strReqId != null) && !strReqId.isEmpty()) {
				rObj.put("ReqId", strReqId);
			}
			// Only the false case is written, so the absence of "Compress" stands for compression
			// on.
			if (!bJsongzip) {
				rObj.put("Compress", bJsongzip);
			}
			// This TTL is part of the JSON body; the separate sendDelaySecs becomes the TTL of the
			// service data.
			if (requestTtlSecs > 0) {
				rObj.put("TTL", requestTtlSecs);
			}

			JSONArray subRequests = new JSONArray();
			for (RestRequest item : colRequests) {
				subRequests.put(item.getJson());
			}
			rObj.put("R", subRequests);
			String strContent = rObj.toString();
			Trace.d(TAG, "sendRestRequestAsMacro125: " + strContent);

			FvDataArray pFvData = new FvDataArray("Content", strContent.getBytes(StandardCharsets.UTF_8));
			sendGatsMessageToBackendImpl(125, 2, "1", sendDelaySecs, 0/* lowest prio */, getNextOrderId(), null, null, null, null, pFvData);
		} catch (Exception e) {
			Trace.e(TAG, "sendRestRequestAsMacro125", e);
		}
	}

	/**
	 * Keep-alive as macro 58 whose payload is a packed byte array rather than tokens. Motion
	 * values come from the best location and the distance from int_TotalVehDist, and all of them
	 * stay 0 when unavailable. A lon of 181 or more marks the vehicle record as having no
	 * coordinates.
	 */
	public static void sendKeepAliveAsMacro58(String strTrailerId, int iTemperedStatus, String sVehicleId, float lon, float lat, long timestamp, String sDriver1Id, String sDriver2Id) {
		float velocity = 0.0f;
		float altitude = 0.0f;
		float course = 0.0f;
		int satellites = 0;

		ILocation pLocProvider = (ILocation) Runtime.getComponent("Location");

		// Without a location component the flag stays true, but the null check below still skips
		// the location read.
		boolean bLocationsEnabled = true;
		if (pLocProvider != null) {
			bLocationsEnabled = pLocProvider.areLocationsEnabled();
		}

		if (bLocationsEnabled && pLocProvider != null) {
			Location location = pLocProvider.getCurrentBestLocation();

			if (location != null) {
				if (location.hasBearing()) {
					course = location.getBearing();
					Trace.d(TAG, "Course: " + course);
				}
				if (location.hasSpeed()) {
					// Android reports speed in metres per second; multiplying by 3.6 gives km/h,
					// so 13.9 m/s becomes 50.04.
					velocity = location.getSpeed() * 3.6f;
					Trace.d(TAG, "Speed: " + velocity);
				}
				if (location.hasAltitude()) {
					altitude = (float)location.getAltitude();
					Trace.d(TAG, "Altitude: " + altitude);
				}

				Bundle extras = location.getExtras();
				if (extras != null) {
					// A location with extras but no "satellites" entry yields 255, while a missing
					// location or missing extras leaves 0.
					satellites = extras.getInt("satellites", 255);
				}
			}
		}

		float dist = 0f;
		IDataMgr pDataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
		if (pDataMgr != null) {
			Signal signal = pDataMgr.getSignal("int_TotalVehDist");
			if (signal.getStatus() == SignalStatus.VALID) {
				IFvData val = signal.getValue();
				if (val instanceof FvDataFloat) {
					dist = ((FvDataFloat)val).mValue;
				}
			}
		}

		ArrayList<Short> msgData = new ArrayList<Short>();
		// Two fixed header bytes, 14 (octal 016) and 3, open the payload.
		msgData.add((short)'\016');
		msgData.add((short)3);

		// Speed is fixed point with 1/256 km/h resolution in 2 bytes, so values of 256 km/h or
		// more wrap.
		addToMsgDataOut(msgData, velocity, 256.0, 2, 0.0);

		// negative course is shifted into the positive range
		if (course < -0.00001f) {
			addToMsgDataOut(msgData, course, 180.0, 2, 360.0);
		} else {
			addToMsgDataOut(msgData, course, 180.0, 2, 0.0);
		}

		// Distance is sent in units of 1/200 of the signal value over 4 bytes; for example,
		// 12345.6 becomes 2469120.
		addToMsgDataOut(msgData, dist, 200.0, 4, 0.0);

		// Each driver id is length-prefixed and cut to 12 bytes, while the trailer id has no
		// limit. The empty string contributes a single 0 length byte.
		addToMsgDataOut(msgData, sDriver1Id, 12, false);
		addToMsgDataOut(msgData, sDriver2Id, 12, false);
		addToMsgDataOut(msgData, strTrailerId, -1, false);
		addToMsgDataOut(msgData, "", -1, false);

		// A 0 byte marks "no vehicle record"; otherwise a 1 is followed by a length byte, optional
		// coordinates, the raw id, a 4-byte timestamp and a 0 byte.
		if (sVehicleId.isEmpty()) {
			msgData.add((short)0);
		} else {
			msgData.add((short)1);

			// vehicle id
			if (lon < 181.0f) {
				// GPS coordinates
				msgData.add((short)(sVehicleId.length() | 0x80)); // 0x80 means GPS coordinates
				addToMsgDataOut(msgData, lon, 10000.0, 4, 0.0);
				addToMsgDataOut(msgData, lat, 10000.0, 4, 0.0);
			} else {
				// format without coordinates, only vehicle id
				msgData.add((short)sVehicleId.length());
			}
			// The id bytes follow without their own length prefix because the length was already
			// written above.
			addToMsgDataOut(msgData, sVehicleId, -1, true);
			// Only the low 32 bits of the timestamp are sent.
			addToMsgDataOut(msgData, timestamp);

			msgData.add((short)0); // unknown: 1 byte
		}

		msgData.add((short)0); // skip, unknown: 1 byte
		msgData.add((short)0); // unknown: 1 byte
		msgData.add((short)0); // unknown: 1 byte
		msgData.add((short)0); // unknown: 1 byte

		addToMsgDataOut(msgData, (short)0); // unknown: 1 byte
		// The tampered status occupies 2 bytes, so only its low 16 bits survive.
		addToMsgDataOut(msgData, iTemperedStatus);
		msgData.add((short) satellites);
		// altitude
		addToMsgDataOut(msgData, altitude, 1.0, 2, 0.0);

		byte msgBytes[] = new byte[msgData.size()];
		for (int i = 0; i < msgData.size(); i++) {
			// Masking with 0xFF turns each entry, including sign-extended float bytes and the
			// length byte, into one unsigned byte.
			msgBytes[i] = (byte)(msgData.get(i) & 0xFF);
		}

		FvDataArray pFvData = new FvDataArray("Binary", msgBytes);
		sendGatsMessageToBackend(58, 7, "1", pFvData);
	}

	/**
	 * Delayed variant that uses priority 1 and the next counter order id.
	 */
	private static boolean sendGatsMessageToBackend(long macro, long messageType, String ctx, IFvData pOptParams, long delaySecs) {
		return sendGatsMessageToBackendImpl(macro, messageType, ctx, delaySecs, 1, getNextOrderId(), null, null, null, null, pOptParams);
	}
	/**
	 * Default variant with no delay, priority 1 and the next counter order id.
	 */
	private static boolean sendGatsMessageToBackend(long macro, long messageType, String ctx, IFvData pOptParams) {
		return sendGatsMessageToBackendImpl(macro, messageType, ctx, 0, 1, getNextOrderId(), null, null, null, null, pOptParams);
	}
	/**
	 * Lets the caller choose both priority and order id, for example to repeat a known order id.
	 */
	public static boolean sendGatsMessageToBackend(long macro, long messageType, String ctx, int iPrio, long orderId, IFvData pOptParams) {
		return sendGatsMessageToBackendImpl(macro, messageType, ctx, 0, iPrio, orderId, null, null, null, null, pOptParams);
	}
	public static boolean sendGatsMessageToBackend(long macro, long messageType, String ctx, int iPrio, IFvData pOptParams) {
		return sendGatsMessageToBackendImpl(macro, messageType, ctx, 0, iPrio, getNextOrderId(), null, null, null, null, pOptParams);
	}
	/**
	 * Sends a caller-built context list in place of an order id; the -1 order id is used only if
	 * that list is null.
	 */
	public static boolean sendGatsMessageToBackend(long macro, long messageType, String ctx, FvDataList pOptContextParams, IFvData pOptParams) {
		return sendGatsMessageToBackendImpl(macro, messageType, ctx, 0, 1, -1, pOptContextParams, null, null, null, pOptParams);
	}

	/**
	 * Assembles the "MainList" event from "ServiceData" (name, context, URI, TTL from delaySecs
	 * and priority) and "MessageData" (macro, type, current time, context, position and payload).
	 * It returns true only when the Comm component exists and accepts the message.
	 */
	private static boolean sendGatsMessageToBackendImpl(long macro, long messageType, String ctx, long delaySecs, long prio, long orderIdIn, FvDataList pOptContextParams, String strPosLat, String strPosLon, String strPosTime, IFvData pOptParams) {
		FvDataList sendEvent = new FvDataList("MainList");

		FvDataList svcData = new FvDataList("ServiceData");
		svcData.insertItem(new FvDataString("Name", "CommSrvFleetDev"));
		svcData.insertItem(new FvDataString("Ctx", ctx));
		svcData.insertItem(new FvDataString("Uri", "fleetdev://"));
		svcData.insertItem(new FvDataLong("TTL", delaySecs));
		svcData.insertItem(new FvDataLong("Prio", prio));
		sendEvent.insertItem(svcData);

		FvDataList msgData = new FvDataList("MessageData");
		msgData.insertItem(new FvDataLong("Macro", macro));
		msgData.insertItem(new FvDataLong("MessageType", messageType));
		msgData.insertItem(new FvDataLong("EventTime", System.currentTimeMillis()));

		FvDataList ctxData = new FvDataList("Context");
		// A given context list replaces the "OrderId" entry entirely, so orderIdIn is ignored in
		// that case.
		if (pOptContextParams != null) {
			ctxData.insertAll(pOptContextParams);
		} else {
			ctxData.insertItem(new FvDataLong("OrderId", orderIdIn));
		}
		msgData.insertItem(ctxData);

		// Attach location info to command, only when locations are enabled
		ILocation pLocProvider = (ILocation) Runtime.getComponent("Location");
		// Without a location component the flag stays true, so position attachment is attempted
		// and the missing component is logged below.
		boolean bLocationsEnabled = true;
		if (pLocProvider != null) {
			bLocationsEnabled = pLocProvider.areLocationsEnabled();
		}
		if (bLocationsEnabled) {
			// An explicit position is used only when time, latitude and longitude are all given;
			// if the time cannot be parsed, that failure is logged and no position is attached.
			if (strPosTime != null && strPosLat != null && strPosLon != null) {
				try {
					Date dto = DateTimeUtils.parseMachineReadableDateTime(strPosTime);
					msgData.insertItem(new FvDataLong("PosTime", dto.getTime()));
					msgData.insertItem(new FvDataString("PosLat", strPosLat));
					msgData.insertItem(new FvDataString("PosLon", strPosLon));
				} catch (Exception e) {
					Log.e(TAG, "Failed to set location time", e);
				}
			} else {
				Location location = null;
				if (pLocProvider != null) {
					location = pLocProvider.getCurrentBestLocation();
					if (location != null) {
						// Position time is the fix time of the location, not the send time, and
						// the coordinates are sent as decimal strings.
						msgData.insertItem(new FvDataLong("PosTime", location.getTime()));
						msgData.insertItem(new FvDataString("PosLat", String.valueOf(location.getLatitude())));
						msgData.insertItem(new FvDataString("PosLon", String.valueOf(location.getLongitude())));
					} else {
						Log.w(TAG, "Could not getCurrentBestLocation()");
					}
				} else {
					Log.e(TAG,"Location component not found");
				}
			}
		}

		// The payload is inserted last, after the optional position entries.
		msgData.insertItem(pOptParams);
		sendEvent.insertItem(msgData);

		ICommunication comm = (ICommunication) Runtime.getComponent("Comm");
		if (comm != null) {
			if (!comm.sendMessage(sendEvent)) {
				Log.e(TAG, "sendMessageToBackend: comm.sendMessage() failed.");
			} else {
				return true;
			}
		} else {
			Log.e(TAG, "sendMessageToBackend: unable to get reference to communication component");
		}

		return false;
	}

	/**
	 * Maps null to "" so string tokens always carry text.
	 */
	private static String nullToEmptyStr(String in) {
		return in == null ? "" : in;
	}
}
