/*
 * Turns the latest trailer EBS data, which a periodic REST request brings into the
 * "int_trailerdata_ebs" data-manager signal, into an Ebs model object. The constructor sets up the
 * data request and, when asked, a second request for DTC translation options. onTimer drives the
 * data request. queryEbs reads the signal back, returns a data-failure Ebs when the signal is
 * missing or not VALID, and otherwise parses it with createEbsFromSignal. Option requests are sent
 * from queryEbs and throttled per language. Parsing turns each string feature into a typed,
 * range-checked value or null.
 */
package com.solmetor.lib.proxy.common.appmgr.handler;

import android.content.Context;
import android.text.TextUtils;

import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.android.util.RestRequest;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.R;
import com.solmetor.lib.proxy.common.remoterequest.JsonParserOptions;
import com.solmetor.lib.proxy.common.remoterequest.JsonToSignalParserEBS;
import com.solmetor.lib.proxy.common.remoterequest.RemoteRequestMacroRest;

import eu.ralvara.common.model.Ebs;
import eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics;
import eu.ralvara.common.model.gwprodiagnostics.EbpmsLightStatus;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EbsHandler
{
	private static final String TAG = "EbsHandler";

	private static final int EBS_MAX_SPEED = Integer.MAX_VALUE;
	private static final int EBS_MAX_MILAGE = Integer.MAX_VALUE;
	/**
	 * optIntegerFromFv returns null for weights above 0xfdff (65023) and for axle counts above
	 * 0xfd (253).
	 */
	private static final int EBS_MAX_WEIGHT_KG = 0xfdff;
	private static final int EBS_MAX_NUM_LOADED_AXLES = 0xfd;
	/**
	 * 15 * 60 * 1000 = 900000 ms; an options retry in an unchanged language waits longer than
	 * this.
	 */
	private static final long MINIMUM_DELAY_LAST_OPTIONS_RETRY = 15 * 60 * 1000; // in ms
	private static final int DEFAULT_REMOTE_REQ_INTERVAL = 300; // in seconds

	/**
	 * Thrown by createEbsFromSignal when it gets null data, and by queryEbs, which wraps every
	 * exception in it.
	 */
	public static class QueryFailedException extends Exception
	{
		QueryFailedException(String message)
		{
			super(message);
		}

		QueryFailedException(String message, Throwable cause)
		{
			super(message, cause);
		}
	}

	private final RemoteRequestMacroRest mRemoteReqEbs;
	private final RemoteRequestMacroRest mRemoteReqOptions;
	/**
	 * Passed to the EBS request on every queryEbs call; a null constructor argument keeps 300.
	 */
	private int mRequestInterval = DEFAULT_REMOTE_REQ_INTERVAL;
	/**
	 * Language of the last options request; null lets the next check send a new request.
	 */
	private String mLastOptionsLanguage = null;
	/**
	 * Wall-clock time in ms of the last options request, compared against
	 * MINIMUM_DELAY_LAST_OPTIONS_RETRY.
	 */
	private long mLastOptionsRequest = 0;


	/**
	 * Both arguments may be null; only withOptions equal to Boolean.TRUE creates
	 * mRemoteReqOptions, and leaving it null turns off option fetching and DTC translation.
	 */
	public EbsHandler(Integer requestInterval, Boolean withOptions)
	{
		if (requestInterval != null) {
			mRequestInterval = requestInterval;
		}

		// build rest request for EBS data
		JsonToSignalParserEBS parser = new JsonToSignalParserEBS();
		// The whitelist comes from the same parser instance that is registered as reply parser
		// below.
		String attrList = TextUtils.join(",", parser.getWhitelistEntries(false));
		String args = "?fmt=DP&whitelist=" + attrList;
		mRemoteReqEbs =
			new RemoteRequestMacroRest(
				"EBS",
				new RestRequest("ReqEbs", "/REST/v1/assets/latestData/" + args));
		mRemoteReqEbs.addReplyParser(parser);

		// build rest request for EBS options
		if (withOptions == Boolean.TRUE) {
			JsonParserOptions parserOpt = new JsonParserOptions();
			// No request is set here; updateOptionsCheck builds one that carries the current
			// language and sends it via requestAtServer.
			mRemoteReqOptions = new RemoteRequestMacroRest("OPT", (RestRequest) null);
			mRemoteReqOptions.addReplyParser(parserOpt);
		}
		else {
			mRemoteReqOptions = null;
		}
	}


	/**
	 * Drives only the EBS data request; options requests are sent from queryEbs.
	 */
	public void onTimer()
	{
		mRemoteReqEbs.onTimer();
	}

	public void invalidateTrailerData(String cause)
	{
		// Nothing happens when no DataMgr component is registered.
		IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
		if (dataMgr != null) {
			// mark the EBS signal as invalid
			dataMgr.setSignalStatusInvalid("int_trailerdata_ebs", "invalidateTrailerData");
		}
	}

	public Ebs queryEbs(Context ctx) throws QueryFailedException
	{
		Ebs result;

		try {
			// The interval is set again on every call, before update, so the request always uses
			// mRequestInterval.
			mRemoteReqEbs.setRequestInterval(mRequestInterval);
			mRemoteReqEbs.update(null);

			IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
			if (dataMgr == null) {
				result = createDataFailureEbs();
			}
			else {
				Signal intsignal = dataMgr.getSignal("int_trailerdata_ebs");
				// if either not available or with bad status, return data failure
				if(intsignal == null || intsignal.getStatus() != SignalStatus.VALID) {
					result = createDataFailureEbs();
				} else {
					// Options are read before parsing so the latest VALID translations are used;
					// this call may also send a new options request.
					FvDataList options = updateOptionsCheck(dataMgr);
					boolean withOptions = mRemoteReqOptions != null;
					result = createEbsFromSignal((FvDataList) intsignal.getValue(), options, withOptions, ctx);
				}
			}
		}
		catch (Exception e) {
			// Every failure, including a QueryFailedException from createEbsFromSignal, is
			// wrapped, and the original exception becomes the cause.
			throw new QueryFailedException("Unexpected exception", e);
		}

		return result;
	}


	/**
	 * Returns the current VALID options list, or null, and sends a new options request when that
	 * list is missing or empty or the language has changed. Example: options are empty, the last
	 * request was at 0 ms and the language is unchanged; at 600000 ms nothing is sent, while at
	 * 960000 ms (more than 900000) a request is sent. A language switch sends a request at once.
	 */
	private FvDataList updateOptionsCheck(IDataMgr dataMgr)
	{
		FvDataList options = null;
		
		// is option request enabled?
		if (mRemoteReqOptions != null && dataMgr != null) {
			// fetch latest options data
			Signal intsignal = dataMgr.getSignal("int_latestdata_options");
			if(intsignal != null && intsignal.getStatus() == SignalStatus.VALID) {
				options = (FvDataList) intsignal.getValue();
			}

			// if the language changed or the options returned no data, ...
			if (options == null || options.getNumItems() < 1 ||
				mLastOptionsLanguage == null || !mLastOptionsLanguage.equals(Locale.getDefault().getLanguage()))
			{
				final long now = new Date().getTime();
				// options were already requested before?
				if (mLastOptionsLanguage != null) {
					// if language is still the previous one and enough time has passed ...
					if (mLastOptionsLanguage.equals(Locale.getDefault().getLanguage())) {
						if (now - mLastOptionsRequest > MINIMUM_DELAY_LAST_OPTIONS_RETRY) {
							mLastOptionsLanguage = null;
						}
					}
					else {
						// language has been switched recently
						mLastOptionsLanguage = null;
					}
				}

				// if last options language is no longer set, try new server request
				if (mLastOptionsLanguage == null) {
					// The language and time are stored before sending, so a request that brings no
					// data is retried in the same language only after the delay.
					mLastOptionsLanguage = Locale.getDefault().getLanguage();
					mLastOptionsRequest = now;
					String attrList = TextUtils.join(",", JsonParserOptions.getWhitelistEntriesStatic(false));
					String str = "?lang=" + mLastOptionsLanguage + "&whitelist=" + attrList;
					RestRequest request = new RestRequest("ReqOpt", "/REST/v1/assets/latestData/" + str, "OPTIONS", null);
					mRemoteReqOptions.requestAtServer(request);
				}
			}
		}

		return options;
	}


	/**
	 * Used when there is no DataMgr or no VALID signal; only the update interval and data failure
	 * are set, and every other field keeps the Ebs constructor's value.
	 */
	private Ebs createDataFailureEbs()
	{
		Ebs ebs = new Ebs();
		ebs.setUpdateInterval(10);
		ebs.setDataFailure(true);
		return ebs;
	}


	/**
	 * parse EBS data without translations
	 */
	public static Ebs createEbsFromSignal(FvDataList ebsData) throws EbsHandler.QueryFailedException
	{
		return createEbsFromSignal(ebsData, null, false, null);
	}


	/**
	 * parse EBS data and translations (optionally)
	 * @param withOptions set true to translate the DTC ids; ids without translation are marked as unknown
	 * @param ctx is needed for string resources (may be null)
	 */
	public static Ebs createEbsFromSignal(FvDataList ebsData, FvDataList optionsData, boolean withOptions,
										  Context ctx) throws EbsHandler.QueryFailedException
	{
		Ebs result = new Ebs();

		if (ebsData == null) {
			throw new QueryFailedException("intTrailerdataEbs is null");
		}

		// general settings
		result.setUpdateInterval(10);

		// check signal state (not ok by default)
		result.setDataFailure(true);
		try {
			// A missing signal_state counts as 1 (not ok). A non-numeric one throws, which ends in
			// the catch below with signal state 2.
			Integer signalState = 1;
			String signalStateStr = ebsData.getValueAsString("signal_state", null);
			if (signalStateStr != null) {
				signalState = Integer.valueOf(signalStateStr);
			}
			result.setSignalState(signalState);

			// if signal state is not ok, quit at this step!
			if (signalState != 0) {
				// A non-zero state is reported through signalState and not as a data failure; all
				// data fields stay unset.
				result.setDataFailure(false);
				return result;
			}

			// data general info
			String asset = ebsData.getValueAsString("asset_name", "");
			// Null when absent or unparseable; the parse error is only logged.
			Date timestamp = optDateFromFv("timestamp", ebsData);
			result.setAssetName(asset);
			result.setTimestamp(timestamp);

			// data part EBS_STATIC: add all available data (null if not available or not within expected range)
			{
				String type = ebsData.getValueAsString("ebs_type", null);
				String chassisNumber = ebsData.getValueAsString("ch_nr", null);
				Integer veh_dist = optIntegerFromFv("veh_dist", ebsData, null);
				// Divided by 1000 with integer division, so 123456 becomes 123.
				if (veh_dist!=null) veh_dist = veh_dist / 1000;
				Integer mileage = (veh_dist == null || veh_dist > EBS_MAX_MILAGE ? null : veh_dist);
				Integer speed = optIntegerFromFv("veh_speed", ebsData, EBS_MAX_SPEED);
				Double voltageOut = optDoubleFromFv("voltage", ebsData);
				Boolean controlLampRed = optBooleanFromFv("red", ebsData);
				Boolean controlLampYellow = optBooleanFromFv("amber", ebsData);
				result.setType(type);
				result.setChassisNumber(chassisNumber);
				result.setMileage(mileage);
				result.setSpeed(speed);
				result.setVoltageOut(voltageOut);
				result.setControlLampRed(controlLampRed);
				result.setControlLampYellow(controlLampYellow);
			}

			// data part EBS_WEIGHT: add all available data (null if not available or not within expected range)
			{
				// Each weight is null when absent, unparseable or above 0xfdff; for example
				// "70000" gives null and "1200.7" gives 1200.
				Integer minLoadingWeight = optIntegerFromFv("min_load_weight", ebsData, EBS_MAX_WEIGHT_KG);
				Integer loadingWeight = optIntegerFromFv("loading_weight", ebsData, EBS_MAX_WEIGHT_KG);
				Boolean overloadState = optBooleanFromFv("overload_state", ebsData);
				Boolean overloadAxleState = optBooleanFromFv("overload_axle_state", ebsData);
				Integer overloadSum = optIntegerFromFv("overload_sum", ebsData, EBS_MAX_WEIGHT_KG);
				Integer overloadAxles = optIntegerFromFv("overload_axles", ebsData, EBS_MAX_WEIGHT_KG);
				Integer axleLoadSum = optIntegerFromFv("load_sum", ebsData, EBS_MAX_WEIGHT_KG);
				Integer loadAxle = optIntegerFromFv("load_axle", ebsData, EBS_MAX_WEIGHT_KG);
				Integer numLoadedAxles = optIntegerFromFv("num_loaded_axles", ebsData, EBS_MAX_NUM_LOADED_AXLES);
				eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics.lift_axle_states liftAxle1State = optLiftAxleStateFromFv("lift_axle1", ebsData);
				eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics.lift_axle_states liftAxle2State = optLiftAxleStateFromFv("lift_axle2", ebsData);
				eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics.sw_sensor_states swState = optSwStateFromFv(ebsData);
				result.setMinLoadingWeight(minLoadingWeight);
				result.setLoadingWeight(loadingWeight);
				result.setOverloadState(overloadState);
				result.setOverloadAxleState(overloadAxleState);
				result.setOverloadSum(overloadSum);
				result.setOverloadAxles(overloadAxles);
				result.setAxleLoadSum(axleLoadSum);
				result.setLoadAxle(loadAxle);
				result.setNumLoadedAxles(numLoadedAxles);
				result.setLiftAxle1State(liftAxle1State);
				result.setLiftAxle2State(liftAxle2State);
				result.setSwState(swState);
			}

			// data part EBS_ERRORS: add all available data (null if not available)
			{
				Boolean majorError = optBooleanFromFv("major_error", ebsData);
				Boolean criticalError = optBooleanFromFv("critical_error", ebsData);
				Boolean trivialError = optBooleanFromFv("trivial_error", ebsData);
				String errorListMajor = ebsData.getValueAsString("error_list_major", null);
				String errorListCritical = ebsData.getValueAsString("error_list_critical", null);
				String errorListTrivial = ebsData.getValueAsString("error_list_trivial", null);

				// parse error dtc data
				FvDataList optionsDtcInfo = (optionsData != null && withOptions) ? (FvDataList) optionsData.getItem("EBS") : null;
				errorListMajor = translateDtcErrorList2String(errorListMajor, optionsDtcInfo, "transl_major", withOptions, ctx);
				errorListCritical = translateDtcErrorList2String(errorListCritical, optionsDtcInfo, "transl_critical", withOptions, ctx);
				errorListTrivial = translateDtcErrorList2String(errorListTrivial, optionsDtcInfo, "transl_trivial", withOptions, ctx);

				// set the data
				result.setMajorError(majorError);
				result.setCriticalError(criticalError);
				result.setTrivialError(trivialError);
				result.setDtcErrorListMajor(errorListMajor);
				result.setDtcErrorListCritical(errorListCritical);
				result.setDtcErrorListTrivial(errorListTrivial);
			}

			// data part EBS_EBPMS_LIGHT: add all available data (null if not available)
			{
				EbpmsLightStatus.ebpmsPerformance perfValue = optEbpmsPerformanceFromFv(ebsData);
				EbpmsLightStatus.ebpmsPerformanceTrend trendValue = optEbpmsPerformanceTrendFromFv(ebsData);

				result.setEbpmsPerformance(perfValue);
				result.setEbpmsPerformanceTrend(trendValue);
			}

			// data part EBS_EBPMS_LIGHT: add all available data (null if not available)
			{
				Boolean maintenance = optBooleanFromFv("brake_maint_req", ebsData);
				result.setEbpmsMaintenanceRequired(maintenance);
			}

			// success!
			result.setDataFailure(false);
		}
		catch (Exception e) {
			Trace.e(TAG, "handleRequestTPMS: exception trying to parse data", e);
			// Fields set before the exception stay, data failure stays true and signal state
			// becomes 2.
			result.setSignalState(2);
		}

		return result;
	}


	/**
	 * Rebuilds a comma-separated id list. When wantsOptions is set, each numeric id is replaced by
	 * its translation, and ids without one, or not numbers, become "unknown (id)", using the
	 * localized string when ctx is given. Without wantsOptions the ids pass through unchanged.
	 * Example: "12,abc" with {12: "Valve"} gives "Valve,unknown (abc)". Null input returns null.
	 */
	private static String translateDtcErrorList2String(String dtcErrIds, FvDataList optionsDtcInfo,
													   String translationsKey, boolean wantsOptions, Context ctx)
	{
		String dtcData = null;
		if (dtcErrIds != null) {
			// Parse error list into strings
			Map<Integer, String> errTransl =
				optionsDtcInfo != null ? buildTranslationMapFromFvList((FvDataList) optionsDtcInfo.getItem(translationsKey)) : null;
			String[] items = dtcErrIds.split(",");
			if (items != null && items.length > 0) {
				boolean first = true;
				for (String errStr : items) {
					String transl = null;
					try {
						// Whitespace around an id makes parseInt fail, so " 12" gets no
						// translation.
						transl = errTransl != null ? errTransl.get(Integer.parseInt(errStr)) : null;
					} catch (Exception e) {
						// id is not a number: no translation
					}
					if (wantsOptions) {
						if (StringUtils.isEmpty(transl)) {
							transl = (ctx != null ? ctx.getResources().getString(R.string.unknown) : "unknown") + " (" + errStr + ")";
						}
						errStr = transl;
					}

					// add item to resulting string
					if (first) {
						dtcData = errStr;
						first = false;
					}
					else {
						dtcData += "," + errStr;
					}
				}
			}
		}
		return dtcData;
	}

	/**
	 * Maps each item's feature, parsed as an integer, to its value; a later duplicate key
	 * overwrites an earlier one. A null or empty list gives null. A non-numeric feature throws
	 * NumberFormatException, which reaches the catch in createEbsFromSignal.
	 */
	private static Map<Integer, String> buildTranslationMapFromFvList(FvDataList fv)
	{
		Map<Integer, String> result = null;
		if (fv != null && fv.getNumItems() > 0) {
			result = new HashMap<>();
			for (int i = 0; i < fv.getNumItems(); ++i) {
				FvDataString item = (FvDataString) fv.getItemAt(i);
				result.put(Integer.parseInt(item.getFeature()), item.getValue());
			}
		}
		return result;
	}


// EBS data conversion

	private static EBSDiagnostics.lift_axle_states optLiftAxleStateFromFv(String liftAxleField, FvDataList fvlist)
	{
		// An absent field gives null. "0" to "3" map to their states, and any other value gives
		// LIFT_AXLE_NA, the same as "3".
		eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics.lift_axle_states state = null;

		String value = fvlist.getValueAsString(liftAxleField, null);
		if (value != null) {
			switch (value) {
				case "0": state = eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics.lift_axle_states.LIFT_AXLE_LOWERED; break;
				case "1": state = eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics.lift_axle_states.LIFT_AXLE_RAISED; break;
				case "2": state = eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics.lift_axle_states.LIFT_AXLE_ERROR; break;
				case "3": state = eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics.lift_axle_states.LIFT_AXLE_NA; break;
				default: state = eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics.lift_axle_states.LIFT_AXLE_NA; break;
			}
		}
		return state;
	}


	private static eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics.sw_sensor_states optSwStateFromFv(FvDataList fvlist)
	{
		eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics.sw_sensor_states state = null;

		// Only the exact strings "true" and "false" map to a state; any other value gives null, as
		// absence does.
		String value = fvlist.getValueAsString("sw_state", null);
		if (value != null) {
			switch (value) {
				case "false": state = eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics.sw_sensor_states.BRAKE_LINING_NOT_SUFFICIENT; break;
				case "true": state = eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics.sw_sensor_states.BRAKE_LINING_SUFFICIENT; break;
				default: break;
			}
		}
		return state;
	}


	private static EbpmsLightStatus.ebpmsPerformance optEbpmsPerformanceFromFv(FvDataList fvlist)
	{
		EbpmsLightStatus.ebpmsPerformance perfValue = null;

		// An absent field gives null, "0" to "3" map to ratings, and any other value gives
		// UNKNOWN.
		String value = fvlist.getValueAsString("brake_perf", null);
		if (value != null) {
			switch (value) {
				case "0": perfValue = EbpmsLightStatus.ebpmsPerformance.NOT_RATED; break;
				case "1": perfValue = EbpmsLightStatus.ebpmsPerformance.OK; break;
				case "2": perfValue = EbpmsLightStatus.ebpmsPerformance.BAD; break;
				case "3": perfValue = EbpmsLightStatus.ebpmsPerformance.AGGRESSIVE; break;
				default: perfValue = EbpmsLightStatus.ebpmsPerformance.UNKNOWN; break;
			}
		}
		return perfValue;
	}


	private static EbpmsLightStatus.ebpmsPerformanceTrend optEbpmsPerformanceTrendFromFv(FvDataList fvlist)
	{
		EbpmsLightStatus.ebpmsPerformanceTrend perfTrendValue = null;

		// An absent field gives null, "0" to "5" map to trends, and any other value gives UNKNOWN.
		String value = fvlist.getValueAsString("brake_trend", null);
		if (value != null) {
			switch (value) {
				case "0": perfTrendValue = EbpmsLightStatus.ebpmsPerformanceTrend.NOT_RATED; break;
				case "1": perfTrendValue = EbpmsLightStatus.ebpmsPerformanceTrend.FALLING; break;
				case "2": perfTrendValue = EbpmsLightStatus.ebpmsPerformanceTrend.CRASHING; break;
				case "3": perfTrendValue = EbpmsLightStatus.ebpmsPerformanceTrend.CONSISTENT; break;
				case "4": perfTrendValue = EbpmsLightStatus.ebpmsPerformanceTrend.RISING; break;
				case "5": perfTrendValue = EbpmsLightStatus.ebpmsPerformanceTrend.STRONGLY_RISING; break;
				default: perfTrendValue = EbpmsLightStatus.ebpmsPerformanceTrend.UNKNOWN; break;
			}
		}
		return perfTrendValue;
	}


// Basic type conversion

	private static Boolean optBooleanFromFv(String field, FvDataList fvSignal)
	{
		Boolean value = null;
		String valStr = fvSignal.getValueAsString(field, null);
		if (valStr != null) {
			// Only the exact lowercase "true" is true; "TRUE", "1" or any other text gives false.
			value = valStr.equals("true");
		}
		return value;
	}

	private static Date optDateFromFv(String field, FvDataList fvSignal)
	{
		Date timestamp = null;
		String date = fvSignal.getValueAsString(field, null);
		if (date != null) {
			try {
				timestamp = DateTimeUtils.parseMachineReadableDateTime(date);
			}
			catch (ParseException e)
			{
				Trace.e(TAG, "timestamp not found in feature " + field + " in data: " + fvSignal, e);
			}
		}
		return timestamp;
	}

	/**
	 * intValue truncates toward zero, so "-3.8" becomes -3. NaN, infinity and unparseable text
	 * give null. With an upperLimit, values above it also become null.
	 */
	private static Integer optIntegerFromFv(String field, FvDataList fvSignal, Integer upperLimit)
	{
		Double dbl = optDoubleFromFv(field, fvSignal);
		Integer integer = null;
		if (dbl != null && !dbl.isInfinite() && !dbl.isNaN()) {
			integer = dbl.intValue();
		}
		if (upperLimit != null && (integer == null || integer > upperLimit)) {
			integer = null;
		}
		return integer;
	}

	private static Double optDoubleFromFv(String field, FvDataList fvSignal)
	{
		Double value = null;
		// Parse failures are logged and give null. Text such as "NaN" parses; optIntegerFromFv
		// filters it out, but direct callers such as voltage receive it as is.
		String dblStr = fvSignal.getValueAsString(field, null);
		if (dblStr != null) {
			try {
				value = Double.parseDouble(dblStr);
			}
			catch (Exception e)
			{
				Trace.e(TAG, "could not parse double from feature " + field + " in data: " + fvSignal, e);
			}
		}
		return value;
	}
}
