/*
 * Connects three sides: UI clients that talk through Messengers, external navigation apps that use
 * permission-guarded broadcasts, and other runtime components that are looked up by name. Driver
 * actions, data requests and navi broadcasts are unpacked on the calling thread and then run on
 * one single-thread worker, so their handlers run one at a time in arrival order. Handlers answer
 * through sendReplySuccess or sendReplyFailure. Runtime events arrive in trigger, pass through the
 * transaction manager and the handlers, and can reach every registered client through
 * sendToAllClients, optionally throttled per key. Subclasses supply the data-specific handlers,
 * and injectHandlers must run before onLoad, which starts the navigation services, registers the
 * receiver and subscribes to events.
 */
package com.solmetor.lib.proxy.common.appmgr;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.IAppEventSender;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.transaction.TransactionManager;
import com.torlerel.rt.core.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solmetor.app.android.core.test.ISystemTests;
import com.solmetor.app.android.core.test.SystemTestResult;
import com.solmetor.app.android.core.test.SystemTestsData;
import com.solmetor.lib.proxy.common.ICompUpdaterCom;
import com.solmetor.lib.proxy.common.R;
import com.solmetor.lib.proxy.common.UiEventHandler;
import com.solmetor.lib.proxy.common.appmgr.drivertask.DriverTask;
import com.solmetor.lib.proxy.common.appmgr.handler.BbvHandler;
import com.solmetor.lib.proxy.common.appmgr.handler.EbsHandler;
import com.solmetor.lib.proxy.common.appmgr.handler.MessagesHandler;
import com.solmetor.lib.proxy.common.appmgr.handler.TemperaturesChartHandler;
import com.solmetor.lib.proxy.common.appmgr.handler.TemperaturesHandler;
import com.solmetor.lib.proxy.common.appmgr.handler.TourHandler;
import com.solmetor.lib.proxy.common.appmgr.handler.TpmsHandler;
import com.solmetor.lib.proxy.common.drvdata.IDrvData;
import com.solmetor.lib.proxy.common.navimgr.INaviMgr;
import com.solmetor.lib.proxy.common.svrnavireq.ISvrNaviReq;
import com.solmetor.lib.proxy.common.tccalarms.ITccAlarmMgr;
import com.solmetor.lib.proxy.common.templog.ITempLogMgr;
import com.idemtelemetics.lib_telemetry.telemetry.ITelemetry;
import com.zendazo.navi.common.IntentType;

import eu.ralvara.app.Application;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.android.helper.PermissionHelper;
import eu.ralvara.common.helper.TelemetryHelper;
import eu.ralvara.common.model.Alarm;
import eu.ralvara.common.model.Alarms;
import eu.ralvara.common.model.ConfigItem;
import eu.ralvara.common.model.DevConnData;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.DrivingTimeSL;
import eu.ralvara.common.model.GWProConfig;
import eu.ralvara.common.model.IGurt;
import eu.ralvara.common.model.IGurts;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Response;
import eu.ralvara.common.model.StatusNotification;
import eu.ralvara.common.model.SysNotifications;
import eu.ralvara.common.model.SystNotification;
import eu.ralvara.common.model.TemperatureAsset;
import eu.ralvara.common.model.TemperatureRange;
import eu.ralvara.common.model.TemperatureSensor;
import eu.ralvara.common.model.templog.TempLog;

import java.io.Serializable;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public abstract class CompAppMgrBase extends Component implements UiEventHandler, UiController {
	public static final String TAG = "CompAppMgrBase";
    public static final String SHORT_NAME = "AppMgr";
	/**
	 * Preference key holding the most-recently-used trailer ids as a JSON array of strings.
	 * getTrailerList reads it and updateMostRecentlyUsedTrailers rewrites it. A missing key is
	 * read as an empty array.
	 */
	private static final String PREF_TRAILERS_MRU = "p_trailers_mru";
	/**
	 * Upper bound on the stored trailer list. The automatic entry is never stored, so the selector
	 * list built by getTrailerList holds at most six entries including automatic.
	 */
	private static final int MAX_SIZE_TRAILERS_MRU = 5;
	/**
	 * Stays null until getGson creates it on first use, so always read it through that accessor.
	 */
	private Gson mGson;

	protected final Context mContext;

	/**
	 * Runs throttled broadcasts for sendToAllClients when a throttle key is given. onTimer id 1
	 * drives it by calling onTimer(1).
	 */
	protected final ThrottledRunnerMgr mThrottledRunner = new ThrottledRunnerMgr(5);
	/**
	 * Tracks queries started through QueryUtilities. trigger offers it every incoming AppEvent,
	 * onTimer advances it, and the tour handler gets it to run its own queries.
	 */
	protected final TransactionManager mTransactionMgr = new TransactionManager();
	/**
	 * One worker thread serves navi broadcasts, driver actions and data requests. Their handlers
	 * therefore never overlap and run in submission order, and a handler that blocks delays every
	 * request queued behind it.
	 */
	protected final ExecutorService mWorker = Executors.newSingleThreadExecutor();
	/**
	 * Subclass hook that builds the reply after a driver field change. A QueryFailedException
	 * makes the caller send a failure reply.
	 */
	protected abstract Driver queryCurrentDriver() throws QueryUtilities.QueryFailedException;
	/**
	 * Called after a trailer change so that fresh values are requested for the new coupling.
	 */
	protected abstract void requestAllLatestData();

	/**
	 * Driver tasks get checklist items and status changes before the tour handler does, and task
	 * requests search them by unique id. Nothing in this class adds entries.
	 */
	protected final List<DriverTask> mDriverTasks = new ArrayList<>();
	
	/**
	 * Created in onLoad and unregistered in onShutdown. The null check there covers a shutdown
	 * that happens before load.
	 */
	protected BroadcastReceiver mNaviReceiver;

	/**
	 * Messengers of the connected clients. The register callbacks add and remove them, and every
	 * unthrottled broadcast iterates over them.
	 */
	ClientTable mClients = new ClientTable();
	
	/**
	 * The component itself, seen through its event-sender interface. It publishes app events to
	 * other services such as Messages, SysNotifications and IGurtMgr.
	 */
	private final IAppEventSender mAppEventSender = this;
	
	/**
	 * Cached result of the last permission scan. Null means no scan has produced a result yet.
	 */
	private String[] m_missingPermissions = null;
	/**
	 * Time of the last scan in ms, where 0 means never. handleActionPermissionCheckReq sets it to
	 * 1 so that the next call sees a very old scan and rescans.
	 */
	private long m_lastPermissionsUpdate = 0;

	/**
	 * Set through injectHandlers. onLoad requires five of these handlers. The BBV and chart
	 * handlers are checked for null in onTimer and invalidateTrailerData.
	 */
	protected BbvHandler mBbvHandler;
	protected EbsHandler mEbsHandler;
	protected TourHandler mTourHandler;
	protected MessagesHandler mMessagesHandler;
	protected TpmsHandler mTpmsHandler;
	protected TemperaturesHandler mTemperaturesHandler;
	protected TemperaturesChartHandler mTemperaturesChartHandler;

	/**
	 * Passes the name to the runtime Component base. The context is kept for resources,
	 * preferences, broadcasts, the receiver and service starts.
	 */
	public CompAppMgrBase(String name, Context context) {
		super(name);
		mContext = context;
	}

	/**
	 * Runs on the worker thread. The type extra picks the subclass builder. A missing extra reads
	 * as -1, which, like any unknown type, falls to the default branch, and then no reply is
	 * broadcast.
	 */
	private void handleNaviRequest(Intent intent) {
		Intent res = null;
		int rqType = intent.getIntExtra("type", -1);
		Trace.d(TAG, "Received Navi Request: " + rqType);
		switch(rqType) {
			case IntentType.DRIVER:
				Log.d(TAG, "handleNaviRequest with intenttype Driver");
				res = handleNaviRequestDriver();
				break;
			case IntentType.WIDGET:
				res = handleNaviRequestWidget(intent);
				break;
			case IntentType.COMMUNICATION_STATE:
				res = handleNaviRequestCommunicationState();
				break;
			case IntentType.NAVI_LICENSE:
				res = handleNaviRequestLicenseInfo();
				break;
			case IntentType.TEMP_DATA:
				Log.d(TAG, "handleNaviRequest with intenttype Tempdata");
				res = handleNaviRequestTempAndEco();
				break;
			default:
				Trace.w(TAG, "Unknown Navi Request Data Type: " + rqType);
		}
		// A builder that returns null also means no reply. The requester's context extra is copied
		// back unchanged so the requesting app can match this reply to its request.
		if(res != null) {
			if(intent.hasExtra("context")) {
				res.putExtra("context", intent.getStringExtra("context"));
			}
			// Sending with this permission delivers the reply only to receivers that hold it. The
			// receiver registered in onLoad requires the same permission from its senders.
			mContext.sendBroadcast(res, "com.zendazo.permission.NAVI_INTERFACE");
		}
	}
	
	protected abstract Intent handleNaviRequestDriver();

	protected abstract Intent handleNaviRequestCommunicationState();

	protected abstract Intent handleNaviRequestWidget(Intent intent);

	protected abstract Intent handleNaviRequestLicenseInfo();

	protected abstract Intent handleNaviRequestTempAndEco();

	/**
	 * Hands the intent to the NaviMgr component if it is registered. Otherwise the notification is
	 * dropped without any log.
	 */
	protected void handleNaviNotification(Intent intent) {
		INaviMgr naviMgr = (INaviMgr) Runtime.getComponent("NaviMgr");
		if(null != naviMgr)
			naviMgr.handleNaviNotification(intent);
	}

	/**
	 * Uses the proxy NOTIFICATION action, not the navi NOTIFICATION action that the receiver in
	 * onLoad listens for, so these broadcasts do not come back into this component.
	 */
	protected void sendNaviNotification(int type) {
		Intent intent = new Intent("com.zendazo.action.proxy.NOTIFICATION");
        intent.putExtra("type", type);
		mContext.sendBroadcast(intent, "com.zendazo.permission.NAVI_INTERFACE");
	}
	
	/**
	 * Bit 32 of dayNightMode selects the dark colour set, for example dayNightMode 33 gives dark
	 * and 1 gives light.
	 */
	protected RemoteViews getNoDataAvailableRemoteView(int dayNightMode) {
		boolean isDarkMode = (dayNightMode & 32) == 32;
		RemoteViews widget = new RemoteViews(this.mContext.getPackageName(), R.layout.widget_nodata);
		widget.setInt(R.id.nodataerror, "setTextColor", this.mContext.getResources().getColor(isDarkMode ? R.color.text_grey : R.color.text_dark_2));
		widget.setInt(R.id.nodataerror, "setBackgroundColor", this.mContext.getResources().getColor(isDarkMode ? R.color.backgrnd : R.color.backgrnd_white));
		return widget;
	}
	
	/**
	 * Builds one page of the temperature widget for a single asset. It adds nrWidgets
	 * page-indicator dots and colours the dot at index wid as enabled. For example, nrWidgets 3
	 * and wid 1 give three dots with the middle one highlighted, and a wid outside 0..nrWidgets-1
	 * highlights none. Dark mode uses the same 32 mask test as getNoDataAvailableRemoteView. A
	 * null asset takes the no-data branch at the end, and the title keeps its layout default.
	 */
	protected RemoteViews getTemperatureRemoteViews(TemperatureAsset asset, int rtmpid, int nrWidgets, int wid, int dayNightMode) {
		boolean isDarkMode = (dayNightMode & 32) == 32;
		RemoteViews widget = new RemoteViews(this.mContext.getPackageName(), R.layout.widget_temperatures);
		if (asset != null) {
			widget.setTextViewText(R.id.widget_title, asset.getDisplayName());
		}
		widget.setInt(R.id.widget_title_wrapper, "setBackgroundColor", this.mContext.getResources().getColor(isDarkMode ? R.color.backgrnd_dark_2 : R.color.backgrnd_light_grey));
		widget.setInt(R.id.widget_title, "setBackgroundColor", this.mContext.getResources().getColor(isDarkMode ? R.color.backgrnd_dark_2 : R.color.backgrnd_light_grey));
		widget.setInt(R.id.widget_title, "setTextColor", this.mContext.getResources().getColor(isDarkMode ? R.color.primary_light_nightmode : R.color.primary_light_daymode));

		for(int i = 0; i < nrWidgets; ++i) {
			RemoteViews selector = new RemoteViews(this.mContext.getPackageName(), R.layout.widget_selector);
			if (wid == i) {
				selector.setInt(R.id.selector, "setColorFilter", this.mContext.getResources().getColor(isDarkMode ? R.color.sidebar_selector_enabled_night : R.color.sidebar_selector_enabled_day));
			}
			else {
				selector.setInt(R.id.selector, "setColorFilter", this.mContext.getResources().getColor(isDarkMode ? R.color.sidebar_selector_disabled_night : R.color.sidebar_selector_disabled_day));
			}
			widget.addView(R.id.widget_pageinfo, selector);
		}

		// Set when the data is stale and temperature surveillance is active. Later it turns sensor
		// values that would show in range to the warning colour.
		boolean showTempWarning = false;

		if (asset != null) {
			widget.setViewVisibility(R.id.valueError, View.GONE);
			widget.setViewVisibility(R.id.data, View.VISIBLE);

			if (asset.getTimestamp() != null) {
				widget.setImageViewResource(R.id.iconTimestamp, R.drawable.ic_measure_time);
				widget.setInt(R.id.iconTimestamp, "setColorFilter", this.mContext.getResources().getColor(isDarkMode ? R.color.text_grey : R.color.text_dark_2));
				widget.setInt(R.id.timestamp_wrapper, "setBackgroundColor", this.mContext.getResources().getColor(isDarkMode ? R.color.label_background : R.color.backgrnd_white));
				widget.setInt(R.id.valueTimestamp, "setBackgroundColor", this.mContext.getResources().getColor(isDarkMode ? R.color.label_background : R.color.backgrnd_white));
				widget.setViewVisibility(R.id.timestamp_wrapper, View.VISIBLE);
				// Age of the reading in ms. It is compared with a fixed 30-minute window (30 * 60
				// * 1000 = 1,800,000 ms) and with the asset's own timeout, which is given in
				// seconds.
				long dif = new Date().getTime() - asset.getTimestamp().getTime();
				// A reading less than 30 minutes old shows its HH:mm time. An older one shows the
				// outdated text in the warning colour and sets the warning flag only if
				// surveillance is active.
				if (dif < ((long) 30 * 60 * 1000)) {
					SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.GERMANY);
					widget.setTextViewText(R.id.valueTimestamp, f.format(asset.getTimestamp()));
					widget.setInt(R.id.valueTimestamp, "setTextColor", this.mContext.getResources().getColor(isDarkMode ? R.color.text_grey : R.color.text_dark_2));
					Integer temperaturesTimeout = asset.getTemperaturesTimeout();
					// Example: a reading 10 minutes old (600,000 ms) with a timeout of 300 s
					// (300,000 ms) exceeds the timeout. With surveillance active, the time turns
					// to the warning colour and the flag is set. A null timeout never warns here.
					if(asset.isTemperatureSurveillanceActive() && temperaturesTimeout != null && dif > temperaturesTimeout * 1000) {
						showTempWarning = true;
						widget.setInt(R.id.valueTimestamp, "setTextColor", this.mContext.getResources().getColor(R.color.temperature_warning));
					}
				} else {
					widget.setTextViewText(R.id.valueTimestamp, mContext.getString(R.string.rtmp_outdated));
					showTempWarning = asset.isTemperatureSurveillanceActive();
					widget.setInt(R.id.valueTimestamp, "setTextColor", this.mContext.getResources().getColor(R.color.temperature_warning));
				}
			} else {
				// Without a timestamp the time row is hidden and the error line shows the
				// no-timestamp text. Sensor and fuel values below are still filled in.
				widget.setViewVisibility(R.id.timestamp_wrapper, View.GONE);
				widget.setViewVisibility(R.id.valueError, View.VISIBLE);
				widget.setTextViewText(R.id.valueError, mContext.getString(R.string.rtmp_notimestamp));
				widget.setInt(R.id.valueError, "setTextColor", this.mContext.getResources().getColor(isDarkMode ? R.color.text_grey : R.color.text_dark_2));
				widget.setInt(R.id.valueError, "setBackgroundColor", this.mContext.getResources().getColor(isDarkMode ? R.color.backgrnd : R.color.backgrnd_white));
			}

			widget.setInt(R.id.data, "setBackgroundColor", mContext.getResources().getColor(isDarkMode ? R.color.backgrnd : R.color.backgrnd_white));

			// The two-part pattern gives both positive and negative values an explicit sign and
			// one decimal. With HALF_UP, 4.25 renders as +4.3 °C and -3.04 as -3.0 °C.
			DecimalFormat df0 = new DecimalFormat("+0.0 \u00B0C;-0.0 \u00B0C");
			df0.setRoundingMode(RoundingMode.HALF_UP);

			TemperatureSensor[] sensorData = asset.getTemperatureSensors();
			int nrSensorData = 0;
			if(sensorData != null) {
				nrSensorData = sensorData.length;
			}

			// Always walks six fixed slots whose view ids are looked up by resource name (titleT1
			// to titleT6, valueT1 and so on). Sensors beyond the sixth are not shown.
			for(int i = 0; i < 6; ++i) {
				@SuppressLint("DefaultLocale") String titleID = String.format("titleT%d", i + 1);
				int titleId = this.mContext.getResources().getIdentifier(titleID, "id", this.mContext.getPackageName());
				@SuppressLint("DefaultLocale") String valueID = String.format("valueT%d", i + 1);
				int valueId = this.mContext.getResources().getIdentifier(valueID, "id", this.mContext.getPackageName());
				@SuppressLint("DefaultLocale") String wrapperID = String.format("wrapper_T%d", i + 1);
				int wrapperId = this.mContext.getResources().getIdentifier(wrapperID, "id", this.mContext.getPackageName());

				// The length test comes first, so a null or short sensor array never indexes out
				// of bounds. Slots without a sensor, or with a null entry, are hidden.
				if(i < nrSensorData && sensorData[i] != null) {
					widget.setTextViewText(titleId, this.mContext.getString(R.string.label_temperature, i + 1));
					widget.setInt(titleId, "setTextColor", this.mContext.getResources().getColor(isDarkMode ? R.color.text_grey : R.color.text_dark_2));

					Double rtmpData = sensorData[i].getTemperature();
					// A sensor without a reading shows a dash and takes the neutral colour from
					// the else branch below.
					widget.setTextViewText(valueId, rtmpData !=null ? df0.format(rtmpData) : "-");

					TemperatureRange tr = sensorData[i].getTemperatureRange();
					// A value is out of range when it is above a non-null max or below a non-null
					// min, and then it gets the warning colour. A range with both bounds null
					// counts as no range and gets the neutral colour. Example: with min 2.0 and
					// max 8.0, a reading of 9.5 warns, while 5.0 shows as in range unless the
					// stale-data flag is set.
					if (tr != null && rtmpData != null) {
						if ((tr.getMaxTemperature() != null && tr.getMaxTemperature() < rtmpData) || (tr.getMinTemperature() != null && tr.getMinTemperature() > rtmpData)) {
							widget.setInt(valueId, "setTextColor", this.mContext.getResources().getColor(R.color.temperature_warning));
						} else {
							if (tr.getMaxTemperature() == null && tr.getMinTemperature() == null) {
								widget.setInt(valueId, "setTextColor", this.mContext.getResources().getColor(isDarkMode ? R.color.text_white : R.color.text_dark_1));
							} else {
								widget.setInt(valueId, "setTextColor", this.mContext.getResources().getColor(R.color.temperature_inrange));
								// Stale data overrides an in-range value, so a reading within
								// bounds but out of date still shows the warning colour.
								if (showTempWarning) {
									widget.setInt(valueId, "setTextColor", this.mContext.getResources().getColor(R.color.temperature_warning));
								} else {
									widget.setInt(valueId, "setTextColor", this.mContext.getResources().getColor(R.color.temperature_inrange));
								}
							}
						}
					} else {
						widget.setInt(valueId, "setTextColor", this.mContext.getResources().getColor(isDarkMode ? R.color.text_white : R.color.text_dark_1));
					}
					widget.setViewVisibility(wrapperId, View.VISIBLE);
				} else {
					widget.setViewVisibility(wrapperId, View.GONE);
				}
			}

			// The percentage level takes priority over the absolute litres value. When both are
			// null, the fuel error view is shown and the title, value and both bars are hidden.
			Double rtmpFuel = asset.getFuelLevel();
			Double rtmpFuelAbsolute = asset.getFuelAbsolute();
			widget.setInt(R.id.FuelWrapper, "setBackgroundColor", this.mContext.getResources().getColor(isDarkMode ? R.color.backgrnd_dark_2 : R.color.backgrnd_tertiary_daymode));

			if (rtmpFuel != null) {
				DecimalFormat dfFuel = new DecimalFormat("0");
				dfFuel.setRoundingMode(RoundingMode.HALF_UP);

				widget.setTextViewText(R.id.titleFuel, mContext.getString(R.string.rtmp_fuellevel) + ":");
				widget.setInt(R.id.titleFuel, "setTextColor", this.mContext.getResources().getColor(isDarkMode ? R.color.primary_light_nightmode : R.color.primary_light_daymode));
				widget.setTextViewText(R.id.valueFuel, dfFuel.format(rtmpFuel) + " %");
				widget.setInt(R.id.valueFuel, "setTextColor", this.mContext.getResources().getColor(isDarkMode ? R.color.text_grey : R.color.text_dark_2));
				// A level of 20 or less uses the low-level bar. The text is rounded HALF_UP but
				// the bar value is truncated by intValue. So 20.4 shows "20 %" with the normal
				// bar, and 57.8 shows "58 %" with the bar at 57.
				if (rtmpFuel <= 20) {
					widget.setViewVisibility(R.id.fuellevel_progressbar_low, View.VISIBLE);
					widget.setViewVisibility(R.id.fuellevel_progressbar, View.GONE);
					widget.setProgressBar(R.id.fuellevel_progressbar_low, 100, rtmpFuel.intValue(), false);
				} else {
					widget.setViewVisibility(R.id.fuellevel_progressbar_low, View.GONE);
					widget.setViewVisibility(R.id.fuellevel_progressbar, View.VISIBLE);
					widget.setProgressBar(R.id.fuellevel_progressbar, 100, rtmpFuel.intValue(), false);
				}
				widget.setViewVisibility(R.id.titleFuel, View.VISIBLE);
				widget.setViewVisibility(R.id.valueFuel, View.VISIBLE);
				widget.setViewVisibility(R.id.fuellevel_error, View.GONE);
			} else if (rtmpFuelAbsolute != null) {
				DecimalFormat dfFuel = new DecimalFormat("0");
				dfFuel.setRoundingMode(RoundingMode.HALF_UP);

				widget.setTextViewText(R.id.titleFuel, mContext.getString(R.string.rtmp_fuellevel) + ":");
				widget.setInt(R.id.titleFuel, "setTextColor", this.mContext.getResources().getColor(isDarkMode ? R.color.primary_light_nightmode : R.color.primary_light_daymode));
				widget.setTextViewText(R.id.valueFuel, dfFuel.format(rtmpFuelAbsolute) + " l");
				widget.setInt(R.id.valueFuel, "setTextColor", this.mContext.getResources().getColor(isDarkMode ? R.color.text_grey : R.color.text_dark_2));
				widget.setViewVisibility(R.id.fuellevel_progressbar_low, View.GONE);
				widget.setViewVisibility(R.id.fuellevel_progressbar, View.GONE);
				widget.setViewVisibility(R.id.titleFuel, View.VISIBLE);
				widget.setViewVisibility(R.id.valueFuel, View.VISIBLE);
				widget.setViewVisibility(R.id.fuellevel_error, View.GONE);
			} else {
				widget.setViewVisibility(R.id.fuellevel_error, View.VISIBLE);
				widget.setInt(R.id.fuellevel_error, "setTextColor", this.mContext.getResources().getColor(isDarkMode ? R.color.text_grey : R.color.text_dark_2));
				widget.setViewVisibility(R.id.fuellevel_progressbar_low, View.GONE);
				widget.setViewVisibility(R.id.fuellevel_progressbar, View.GONE);
				widget.setViewVisibility(R.id.titleFuel, View.GONE);
				widget.setViewVisibility(R.id.valueFuel, View.GONE);
			}


		} else {
			// With a null asset only the no-data text stays visible. The data block, the time
			// views and every fuel view are hidden.
			widget.setTextViewText(R.id.valueError, this.mContext.getString(R.string.rtmp_nodata));
			widget.setInt(R.id.valueError, "setTextColor", this.mContext.getResources().getColor(isDarkMode ? R.color.text_grey : R.color.text_dark_2));
			widget.setInt(R.id.valueError, "setBackgroundColor", this.mContext.getResources().getColor(isDarkMode ? R.color.backgrnd : R.color.backgrnd_white));
			widget.setViewVisibility(R.id.valueError, View.VISIBLE);
			widget.setViewVisibility(R.id.iconTimestamp, View.GONE);
			widget.setViewVisibility(R.id.valueTimestamp, View.GONE);
			widget.setViewVisibility(R.id.titleFuel, View.GONE);
			widget.setViewVisibility(R.id.valueFuel, View.GONE);
			widget.setViewVisibility(R.id.fuellevel_progressbar_low, View.GONE);
			widget.setViewVisibility(R.id.fuellevel_progressbar, View.GONE);
			widget.setViewVisibility(R.id.fuellevel_error, View.GONE);
			widget.setViewVisibility(R.id.data, View.GONE);
		}
		return widget;
	}

	/**
	 * Must be called before onLoad, which throws if the tour, messages, TPMS, EBS or temperatures
	 * handler is still null. A later call replaces the handlers for all dispatches that follow.
	 */
	public void injectHandlers(
			TourHandler tourHandler,
			MessagesHandler messagesHandler,
			BbvHandler bbvHandler,
			TpmsHandler tpmsHandler,
			EbsHandler ebsHandler,
			TemperaturesHandler temperaturesHandler,
			TemperaturesChartHandler temperaturesChartHandler)
	{
		mTourHandler = tourHandler;
		mMessagesHandler = messagesHandler;
		mBbvHandler = bbvHandler;
		mTpmsHandler = tpmsHandler;
		mEbsHandler = ebsHandler;
		mTemperaturesHandler = temperaturesHandler;
		mTemperaturesChartHandler = temperaturesChartHandler;
	}

	/**
	 * Builds the trailer selector list: an automatic entry first, then the stored trailers in
	 * stored order, each created from its id alone. New ids are stored at the front, so the newest
	 * appears first. With nothing stored, the list holds only the automatic entry.
	 */
	protected ArrayList<ListItem> getTrailerList() {
		ArrayList<ListItem> res = new ArrayList<>();
		res.add(ListItem.createDummy("automatic", mContext.getString(R.string.automatic), null));
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		List<String> availableTrailers = getGson().fromJson(sp.getString(PREF_TRAILERS_MRU, "[]"), new TypeToken<List<String>>(){}.getType());
		for(String t : availableTrailers) {
			res.add(ListItem.createDummy(t, t, null));
		}
		return res;
	}
	
	/**
	 * Checks the required handlers, loads the tour handler, starts the navigation control
	 * services, registers the navi receiver and subscribes to app events. Every step relies on
	 * injectHandlers having run first.
	 */
	@Override
	public void onLoad() {
		if (mTourHandler == null) throw new NullPointerException("no tour handler injected");
		if (mMessagesHandler == null) throw new NullPointerException("no messages handler injected");
		if (mTpmsHandler == null) throw new NullPointerException("no TPMS handler injected");
		if (mEbsHandler == null) throw new NullPointerException("no EBS handler injected");
		if (mTemperaturesHandler == null) throw new NullPointerException("no Temperatures handler injected");

		mTourHandler.onLoad();
		// The first navigation control service starts only while isAutoStartAlkEnabled returns
		// true. On Android O and later, an app starting a service from the background must use
		// startForegroundService, and the started service then has to call startForeground within
		// the platform's time limit.
		if (isAutoStartAlkEnabled()) {
			Intent alkIntent = new Intent();
			alkIntent.setClassName("com.zendazo.navictrl_alk", "com.zendazo.navictrl_alk.NaviCtrlSrv_ALK");
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				mContext.startForegroundService(alkIntent);
			else
				mContext.startService(alkIntent);
		}

		// The second navigation control service is told which package to report to and receives
		// the view flags below. showNavigation is always false at this start.
		Intent intent = new Intent();
		intent.setClassName("com.zendazo.app_navictrl_tomtom", "com.zendazo.app_navictrl_tomtom.NaviControlService");
		intent.putExtra("package", Application.getInstance().getPackageName());
		intent.putExtra("showNavigation", false);

		boolean viewTours = false;
		boolean viewAlarms = false;
		boolean viewSysnotes = false;
		boolean viewTemperatures = false;
		boolean tempByGroups = false;
		boolean viewEcoAssist = false;

		// Config keys map to flags as follows: 15 view_tours, 41 view_alarms, 45 view_sysnotes, 42
		// view_temperatures, 44 temp_ranges_enabled and 28 view_eco_assist. A flag without a
		// matching item, or a null list, stays false. When a key repeats, the last item wins.
		// Example: items {15:true, 41:false, 15:false} send view_tours false.
		ArrayList<ConfigItem> cfgItems = getConfigItems();
		if(cfgItems != null) {
			for (ConfigItem item : cfgItems) {
				if (item.getKey() == 15) {
					viewTours = item.isValue();
				} else if (item.getKey() == 41) {
					viewAlarms = item.isValue();
				} else if (item.getKey() == 45) {
					viewSysnotes = item.isValue();
				} else if (item.getKey() == 42) {
					viewTemperatures = item.isValue();
				} else if (item.getKey() == 44) {
					tempByGroups = item.isValue();
				} else if (item.getKey() == 28) {
					viewEcoAssist = item.isValue();
				}
			}
		}
		intent.putExtra("view_tours", viewTours);
		intent.putExtra("view_alarms", viewAlarms);
		intent.putExtra("view_sysnotes", viewSysnotes);
		intent.putExtra("view_temperatures", viewTemperatures);
		intent.putExtra("temp_ranges_enabled", tempByGroups);
		intent.putExtra("view_eco_assist", viewEcoAssist);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			mContext.startForegroundService(intent);
		else
			mContext.startService(intent);
		
	    // Broadcasts are delivered on the main thread, so onReceive only queues the work on
	    // mWorker. Navi requests are therefore serialized with driver actions and data requests.
	    mNaviReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(final Context context, final Intent intent) {
				mWorker.execute(new Runnable() {
					
					@Override
					public void run() {
						try {
							Trace.d(TAG, "Received Navi Broadcast: " + intent);
							String action = intent.getAction();
							// Switching on a null action throws. The catch below logs that like
							// any other failure, so the exception stays inside this task.
							switch (action) {
								case "com.zendazo.action.navi.NOTIFICATION":
									handleNaviNotification(intent);
									break;
								case "com.zendazo.action.navi.REQUEST":
									Log.d("BCR", "IntentAction Navi_Request");
									handleNaviRequest(intent);
									break;
							}
						}
						catch(Exception ex) {
							Trace.e(TAG, "Failed to handle navi request", ex);
						}
					}
				});
			}
		};

	    IntentFilter filter = new IntentFilter();
        filter.addAction("com.zendazo.action.navi.REQUEST");
        filter.addAction("com.zendazo.action.navi.NOTIFICATION");
        // Only broadcasts from senders that hold the navi interface permission reach this
        // receiver. The null handler argument means delivery on the main thread.
        mContext.registerReceiver(mNaviReceiver, filter, 
        		"com.zendazo.permission.NAVI_INTERFACE", null);
        
        // Subscribes this component to AppMgr and TempLogMgr app events, which then arrive in
        // trigger.
        Messaging.addSubscriber(1, new AppEventSubscriber("AppMgr", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("TempLogMgr", mCompId, 0L));

	}

	/**
	 * May return null, in which case every view flag sent in onLoad stays false.
	 */
	protected abstract ArrayList<ConfigItem> getConfigItems();

	/**
	 * Unregisters the receiver first so no new navi work gets queued. shutdownNow then interrupts
	 * the running task, discards queued ones, and the call waits up to 10 s for the worker to end.
	 * An interrupt during that wait is ignored and shutdown continues.
	 */
	@Override
	public void onShutdown() {
		if(null != mNaviReceiver)
			mContext.unregisterReceiver(mNaviReceiver);
		
		Log.i(TAG, "Shutting down...");
		mWorker.shutdownNow();
		try {
			mWorker.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) { } // ignore
		Log.i(TAG, "shutdown completed.");
	}

	/**
	 * Every subscribed event is offered first to the transaction manager, then to the messages and
	 * tour handlers, and only after that checked for the two specific cases below.
	 */
	@Override
	public void trigger(ETFMessage m) {

		AppEvent event = (AppEvent) m.getPayload();
		mTransactionMgr.onResult(event);
		mMessagesHandler.trigger(m);
		mTourHandler.trigger(m);

		if(event.mService.equals("AppMgr")) {
			if(event.mElement.equals("Navi")) {
				// A cancel-route call from the navigation side becomes a notification to all
				// clients. The client's confirmation comes back as NAVI_CANCEL_ROUTE_CONFIRMED and
				// ends in handleNaviCancelRouteConfirmed.
				if(event.mEvent.equals("CancelRoute_CALL")) {
					sendToAllClients(new StatusNotification(StatusNotification.Type.NAVI_CANCEL_ROUTE_REQUEST, null));
				}
			}
		}
		else if(event.mService.equals("TempLogMgr")) {
			if(event.mElement.equals("Update")) {
				if(event.mEvent.equals("IND")) {
					// A temp-log update indication is broadcast at once, without throttling, to
					// every registered client.
					sendTempLogUpdateStatusNotification();
				}
			}
		}
	}
	
	private void sendTempLogUpdateStatusNotification()
	{
		sendToAllClients(new StatusNotification(StatusNotification.Type.TEMPERATURE_LOG_UPDATE, null));
	}

	/**
	 * Only timer id 1 is handled, and other ids are ignored. It advances the transaction manager
	 * with 1000 and the throttled runner with 1, then ticks each injected handler and skips those
	 * that are null.
	 */
	@Override
	public void onTimer(int id) {
		if(id == 1) {
			if(mTransactionMgr != null)
				mTransactionMgr.onTimer(1000);
			
			if(mThrottledRunner != null)
				mThrottledRunner.onTimer(1);

			if(mMessagesHandler != null) {
				mMessagesHandler.onTimer();
			}

			if(mBbvHandler != null) {
				mBbvHandler.onTimer();
			}

			if(mTpmsHandler != null) {
				mTpmsHandler.onTimer();
			}

			if(mEbsHandler != null) {
				mEbsHandler.onTimer();
			}

			if(mTemperaturesHandler != null) {
				mTemperaturesHandler.onTimer();
			}

			if(mTemperaturesChartHandler != null) {
				mTemperaturesChartHandler.onTimer();
			}
		}
	}

	/**
	 * A client must register to receive broadcasts. Replies to requests go to each message's
	 * replyTo and do not need registration.
	 */
	@Override
	public void onClientRegistered(Messenger replyTo) {
		mClients.addClient(replyTo);
	}

	@Override
	public void onClientUnregistered(Messenger replyTo) {
		mClients.removeClient(replyTo);
	}

	/**
	 * The bundle's data entry must hold a DriverAction, and a null one is dropped with no reply.
	 * The type, the reply Messenger and the arg1 message id are copied out now because the Message
	 * can be recycled once this call returns. The matching handler then runs on mWorker. Each
	 * handler decides whether to reply, and unknown types are only logged.
	 */
	@Override
	public void handleDriverAction(final Message msg) {
		Bundle b = (Bundle)msg.obj;
		final DriverAction da = (DriverAction)b.getSerializable("data");
		if(da == null)
			return;
		
		final DriverAction.Type type = da.getType();
		final Messenger replyTo = msg.replyTo;
		final int messageId = msg.arg1;
		
		mWorker.execute(new Runnable() {
			
			@Override
			public void run() {
				Trace.d(TAG, "APP: -> DriverAction: type:"+type+" id:"+da.getId()+" value1:"+da.getValue1()+" value2:"+da.getValue2());
				switch(type) {
				case LOGIN:
					handleLogin(replyTo, da, messageId);
					break;
				case LOGOUT:
					handleLogout(replyTo, da, messageId);
					break;
				case SELECTED_DRIVER_ITEM_CHANGED:
					handleUpdateDriverField(replyTo, da, messageId);
					break;
				case CHECKLIST_ITEM:
					handleChecklistItem(replyTo, da, messageId);
					break;
				case CHAT_MESSAGE:
					handleChatMessage(replyTo, da, messageId);
					break;
				case EXT_CHAT_MESSAGE:
					handleExtChatMessage(replyTo, da, messageId);
					break;
				case TRAILER_DECOUPLED:
					// This handler receives null instead of the action, so an implementation must
					// not read da.
					handleTrailerDecoupled(replyTo, null, messageId);
					break;
				case COUPLING_REQ:
					handleCouplingRequest(replyTo, da, messageId);
					break;
				case NEW_MANUAL_VEHICLE_OR_TRAILER:
					// value1 is matched ignoring case. Any other value1 is ignored and no reply is
					// sent.
					if ("vehicle".equalsIgnoreCase(da.getValue1()))
						handleNewManualVehicle(replyTo, da, messageId);
					else if ("trailer".equalsIgnoreCase(da.getValue1()))
						handleNewManualTrailer(replyTo, da, messageId);
					break;
				case ALARM_REQ:
					handleAlarmReq(replyTo, da, messageId);
					break;
				case SYSNOTE_REQ:
					handleSysNotificationReq(replyTo, da, messageId);
					break;
				case SET_TEMPERATURE_RANGE:
					handleRequestSetTemperatureRange(replyTo, da, messageId);
					break;
				case SET_TEMP_RANGE_FAVS:
					handleRequestTemperatureRangeFavs(replyTo, da, messageId);
					break;
				case ARCHIVE_FINISHED_TOUR:
					handleArchiveFinishedTourOrJob(replyTo, da, messageId);
					break;
				case REQUEST_TOURS_FROM_SERVER:
					handleRequestToursFromServer(replyTo, da, messageId);
					break;
				case CHANGE_OF_STATUS:
					handleChangeStatus(replyTo, da, messageId);
					break;
				case CHANGE_SHIPMENT_DATA:
					handleChangeShipmentData(replyTo, da, messageId);
					break;
				case DEBUG_REQUEST_REST_MACRO:
					handleRequestRestMacro(replyTo, da, messageId);
					break;
				case DEBUG_REQUEST_DEMO_TOGGLE:
					handleRequestDemoToggle(replyTo, da, messageId);
					break;
				case REQUEST_TEMP_LOG:
					handleTempLogAction(replyTo, da, messageId);
					break;
				case REQUEST_TEMP_CHART:
					// Goes straight to the chart handler. onLoad does not check this handler, so
					// it has to be injected before such an action arrives.
					mTemperaturesChartHandler.handleDriverAction(replyTo, da, messageId);
					break;
				case DELETE_MESSAGE_REQUEST:
					handleDeleteMessage(replyTo, da, messageId);
					break;
				case DELETE_ALL_MESSAGE_REQUEST:
					handleDeleteAllMessages(replyTo, da, messageId);
					break;
				case TOGGLE_IGURT_ALARMS:
					handleToggleIGurtAlarms(replyTo, da, messageId);
					break;
				case LIFT_DATA_LOCK_UNLOCK:
					handleActionLiftData(replyTo, da, messageId);
					break;
				case DEVCFGMGR:
					handleActionDeviceConfigMgr(replyTo, da, messageId);
					break;
				case DEVRPTMGR:
					handleActionDeviceConfigReportMgr(replyTo, da, messageId);
					break;
				case NAVI_CANCEL_ROUTE_CONFIRMED:
					handleNaviCancelRouteConfirmed(replyTo, da, messageId);
					break;
				case DRIVING_LICENCE_CHECK_TAG:
					handleActionDrivingLicenceData(replyTo, da, messageId);
					break;
				case PERMISSION_CHECK_REQ:
					handleActionPermissionCheckReq(replyTo, da, messageId);
					break;
				case MAINTENANCE_ACTION:
					handleActionMaintenance(replyTo, da, messageId);
					break;
				case DEVCONN_ACTION:
					handleActionDevConn(replyTo, da, messageId);
					break;
				case SYSTEM_TESTS:
					handleActionSystemTests(replyTo, da, messageId);
					break;
				case SEND_SHIPMENT_ACK:
					handleSendShipmentAck(replyTo, da, messageId);
					break;
				case SVR_NAVI_REQ:
					handleSendSvrNaviReq(replyTo, da, messageId);
					break;
				case ADD_SHIPMENT_AND_SEND_ACK:
					handleCreateAddShipment(replyTo, da, messageId);
					break;
				case DRIVING_TIME_DETAILS:
					handleActionDrivingTimeDetails(replyTo, da, messageId);
					break;
				case TELEMETRY_ACTION:
					handleActionTelemetry(replyTo, da, messageId);
					break;
				case ASSET_NAME_CHANGED:
					handleActionAssetNameChanged(replyTo, da, messageId);
					break;
				default:
					Trace.d(TAG, "APP: -> DriverAction: unknown type: " + type);
					break;
				}
			}
		});
	}

	/**
	 * Driver tasks get the first chance. Only when no task handled the item does the tour handler
	 * get it, and it then owns the reply. When a task handled the item but reports no changed
	 * task, no reply is sent at all.
	 */
	protected void handleChecklistItem(Messenger replyTo, DriverAction da, int messageId) {
		Trace.d(TAG, "APP: -> DriverAction: Checklist item");
		DriverTask.HandleCiResult fromDriverTasks = driverTaskHandlesChecklistItem(da);
		if (!fromDriverTasks.mHandledAction) {
			mTourHandler.handleChecklistItem(replyTo, da, messageId);
		}
		else {
			if (fromDriverTasks.mChangedTask != null) {
				sendReplySuccess(replyTo, fromDriverTasks.mChangedTask, messageId);
			}
		}
	}
	
	
	protected abstract void handleTrailerDecoupled(Messenger replyTo, DriverAction da, int messageId);
	
	/**
	 * Performs the change, then sends the driver update notification. The notification is sent
	 * even for an empty id, when nothing changed.
	 */
	public void requestTrailerChange(String trailerId)
	{
		handleTrailerChangeRequestInternal(trailerId);
		sendDriverUpdateNotification();
	}
	
	/**
	 * Ignores null or empty ids. The old coupling is read before updateTrailerIdSignal overwrites
	 * it, because it decides whether a decouple macro is needed. Example: going from on-demand T1
	 * to automatic decouples T1. Going from automatic to T2 couples T2 and refreshes its alarm
	 * list. Going from T1 to T2 sends only the couple macro for T2.
	 */
	protected void handleTrailerChangeRequestInternal(String trailerId)
	{
		if (!TextUtils.isEmpty(trailerId))
		{
			String oldTrailerId = getTrailerUniqueId();
			
			updateTrailerIdSignal(trailerId);
			updateMostRecentlyUsedTrailers(trailerId);
			
			if (trailerId.equals("automatic")) 
			{
				// No decouple is sent when the old state was already automatic or unset.
				if(!TextUtils.isEmpty(oldTrailerId) && !trailerId.equals(oldTrailerId)) {
					sendCoupleDecoupleMacro(false, oldTrailerId);
				}
			}
			else
			{
				sendCoupleDecoupleMacro(true, trailerId);

				ITccAlarmMgr tccAlarmMgr = (ITccAlarmMgr) Runtime.getComponent("CompTccAlarmMgr");
				if(null != tccAlarmMgr)
				{
					tccAlarmMgr.updateAlarmList(trailerId);
				}
			}
			
			// Cached trailer data is cleared with the automatic key, whichever trailer was chosen,
			// and then requestAllLatestData asks for fresh values.
			invalidateTrailerData("automatic");
			requestAllLatestData();
		}
	}
	
	

	/**
	 * "vehicle" broadcasts the navi REQUEST action with type NAVI_LICENSE, the same action and type that
	 * handleNaviRequest maps to handleNaviRequestLicenseInfo. "trailer" switches the trailer and
	 * "tour" sets the actual tour. Whatever value1 is, including an unknown one, the reply is the
	 * current driver.
	 */
	protected void handleUpdateDriverField(Messenger replyTo, DriverAction da, int messageId) {
		Trace.d(TAG, "APP: -> DriverAction: Update Driver Field");
		
		if("vehicle".equals(da.getValue1())) {
			Trace.d(TAG, "DriverAction: Update Vehicle");
			Intent i = new Intent("com.zendazo.action.navi.REQUEST");
	        i.putExtra("type", IntentType.NAVI_LICENSE);
	        mContext.sendBroadcast(i, "com.zendazo.permission.NAVI_INTERFACE");
		} else if ("trailer".equals(da.getValue1())) {
			handleTrailerChangeRequestInternal(da.getValue2());
		} else if ("tour".equals(da.getValue1())) {
			mTourHandler.setActualTourId(da.getValue2());
		}
		
		// The reply is built from queryCurrentDriver after the field change above has run on this
		// same thread. A failed query gives a failure reply instead.
		try {
			sendReplySuccess(replyTo, queryCurrentDriver(), messageId);
		} catch (QueryUtilities.QueryFailedException e) {
			Trace.e(TAG, "handleUpdateDriverField: Failed to query current driver", e);
			sendReplyFailure(replyTo);
		}
	}

	/**
	 * Null when the updater component is not registered; otherwise whatever that component
	 * reports.
	 */
	protected String [] getMissingUpdaterPermissions() {
		ICompUpdaterCom compAppUpdaterCom = (ICompUpdaterCom) Runtime.getComponent("CompUpdaterCom");
		if(null != compAppUpdaterCom)
			return  compAppUpdaterCom.getMissingUpdaterPermissions();
		else
			return null;
	}

	/**
	 * Keeps a cached scan of the required permissions. A scan runs when nothing is cached, or when
	 * a scan time is set and is more than 30,000 ms old. With no required permissions nothing is
	 * scanned and the cache stays as it was. When nothing is missing, the result is null rather
	 * than an empty array.
	 */
	protected String [] getMissingPermissions()
	{
		// Example: after a scan at 100,000 ms, a call at 125,000 reuses the cache and a call at
		// 131,000 rescans. A scan time of 1 always counts as old.
		if(m_missingPermissions == null || ((m_lastPermissionsUpdate > 0) && (new Date().getTime() - m_lastPermissionsUpdate > 30 * 1000))){
			String [] requiredPermissions = getRequiredPermissions();
			if(requiredPermissions != null && requiredPermissions.length > 0){
				m_missingPermissions = PermissionHelper.getMissingPermissions(mContext, requiredPermissions);
				m_lastPermissionsUpdate = new Date().getTime();
			}
		}
		if(m_missingPermissions != null && m_missingPermissions.length > 0)
			return m_missingPermissions;
		return null;
	}

	/**
	 * Requires nothing by default, so this class reports no missing permissions until a subclass
	 * overrides this method.
	 */
	protected String[] getRequiredPermissions() {
		return null;
	}
	
	/**
	 * Forces a fresh scan by making the last scan look very old, then sends the driver update
	 * notification. replyTo gets no direct reply for this action.
	 */
	private void handleActionPermissionCheckReq(Messenger replyTo, DriverAction da, int messageId) {
		m_lastPermissionsUpdate = 1;
		getMissingPermissions();
		sendDriverUpdateNotification();
	}
	
	/**
	 * Writes the coupling choice into the int_coupled_assets_app signal, wrapped in a setsignals
	 * list, through DataMgr. automatic gives couplingType automatic, any other id gives onDemand
	 * plus onDemandTarget, and null gives none. Nothing is written when DataMgr is not registered.
	 */
	protected void updateTrailerIdSignal(String trailerId) {
		IDataMgr dataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
		if(null != dataMgr) {
	        FvDataList appCoupledAssets = new FvDataList("int_coupled_assets_app");
	        if(trailerId != null) {
		        if(trailerId.equals("automatic")) {
	                appCoupledAssets.insertItem(new FvDataString("couplingType", "automatic"));
		        }
		        else {
		        	appCoupledAssets.insertItem(new FvDataString("couplingType", "onDemand"));
		        	appCoupledAssets.insertItem(new FvDataString("onDemandTarget", trailerId));
		        }
	        }
	        else {
	        	appCoupledAssets.insertItem(new FvDataString("couplingType", "none"));
	        }
	        
	        FvDataList fvList = new FvDataList("setsignals");
	        fvList.insertItem(appCoupledAssets);
	        
	        dataMgr.setSignals(fvList, "set from appmgr");
		}
	}

	/**
	 * Reverses updateTrailerIdSignal and returns automatic or the on-demand target id. It returns
	 * null when DataMgr is missing, when the signal is not valid or not a list, or when no target
	 * is stored, as with couplingType none.
	 */
	protected String getTrailerUniqueId() {
		IDataMgr dataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
		if(null != dataMgr) {
	        Signal coupledAssetsSignal = dataMgr.getSignal("int_coupled_assets_app");
	        if (coupledAssetsSignal.getStatus() == SignalStatus.VALID && coupledAssetsSignal.getValue() instanceof FvDataList) {
	        	FvDataList coupledAssets = (FvDataList)coupledAssetsSignal.getValue();
	        	if(coupledAssets.getValueAsString("couplingType", "").equals("automatic")) {
	        		return "automatic";
	        	}
	        	FvDataString trailerId = coupledAssets.getItem("onDemandTarget", FvDataString.class);
	        	if(trailerId != null) {
	        		return trailerId.mValue;
	        	}
	        }
		}
		return null;
	}

	protected void handleChatMessage(Messenger replyTo, DriverAction da, int messageId) {
		Trace.d(TAG, "APP: -> DriverAction: Chat message");
		mMessagesHandler.handleChatMessage(replyTo, da, messageId);
	}

	protected void handleExtChatMessage(Messenger replyTo, DriverAction da, int messageId) {
		Trace.d(TAG, "APP: -> DriverAction: Chat message");
		mMessagesHandler.handleExtChatMessage(replyTo, da, messageId);
	}

	/**
	 * Applies the optional change named in value1 (delete, deleteAll, setState or
	 * setStateAndDelete) to the alarm with id da.getId(). It then always replies with the full
	 * received-alarm list, so the client sees the effect of its action in the same reply. An empty
	 * or unknown action just returns the list, and both set-state actions need a non-empty state
	 * in value2.
	 */
	protected void handleAlarmReq(Messenger replyTo, DriverAction da, int messageId)
	{
		Trace.d(TAG, "APP: -> DriverAction: AlarmRequest");
		String action = da.getValue1();
		if(!StringUtils.isEmpty(action)) {
			if(action.equals("delete")) {
				QueryUtilities.queryDeleteAlarm(mTransactionMgr,  mCompId, da.getId());
			}
			else if(action.equals("deleteAll")) {
				QueryUtilities.queryDeleteAllAlarms(mTransactionMgr, mCompId);
			}
			else if(action.equals("setState")) {
				String state = da.getValue2();
				if(!StringUtils.isEmpty(state)) {
					QueryUtilities.querySetAlarmState(mTransactionMgr, mCompId, da.getId(), state);
				}
			}
			else if(action.equals("setStateAndDelete")) {
				String state = da.getValue2();
				if(!StringUtils.isEmpty(state)) {
					QueryUtilities.querySetAlarmState(mTransactionMgr, mCompId, da.getId(), state);
					QueryUtilities.queryDeleteAlarm(mTransactionMgr,  mCompId, da.getId());
				}
			}
		}

		Alarms alarms = new Alarms();
		Future<FvDataList> reqResult = QueryUtilities.startQueryReceivedAlarms(mTransactionMgr, mCompId);
		try {
			FvDataList fvAlarmList = QueryUtilities.extractReceivedAlarms(reqResult);
			for(IFvData alarm : fvAlarmList) {
				FvDataList fvDataList = (FvDataList)alarm;
				// Fields arrive as strings. Type and State are parsed as integers with default 0,
				// and EventTime as epoch ms with default 0, the epoch itself. A non-numeric value
				// throws and turns the whole reply into a failure. In this method the alarm id is
				// read from Ctx.
				String alarmDBID = fvDataList.getValueAsString("DBID", "");
				String id = fvDataList.getValueAsString("Ctx", "");
				String assetId = fvDataList.getValueAsString("Asset", "");
				String content = fvDataList.getValueAsString("Content", "");
				Integer type = Integer.valueOf(fvDataList.getValueAsString("Type","0"));
				Integer state = Integer.valueOf(fvDataList.getValueAsString("State", "0"));
				Date eventTime = new Date(Long.valueOf(fvDataList.getValueAsString("EventTime", "0")));
				alarms.addAlarm(Alarm.createInstance(alarmDBID, id, type, state, assetId, content, eventTime));
			}

			sendReplySuccess(replyTo, alarms, messageId);
		}
		catch(Exception e) {
			Trace.e(TAG, "handleRequestAlarms: failed", e);
			sendReplyFailure(replyTo);
		}
	}

	/**
	 * Follows the same pattern as handleAlarmReq for system notifications. value1 names the
	 * action, da.getId() the note and value2 the state, and setStateAll passes value3 as the type
	 * argument. newDLCSysNote instead publishes a new note event with value2 as level and value3
	 * as content, stamped with the current time. The reply is always the current note list.
	 */
	protected void handleSysNotificationReq(Messenger replyTo, DriverAction da, int messageId)
	{
		Trace.d(TAG, "APP: -> DriverAction: SysNoteRequest");
		String action = da.getValue1();
		if(!StringUtils.isEmpty(action)) {
			if(action.equals("delete")) {
				QueryUtilities.queryDeleteSysNote(mTransactionMgr, mCompId, da.getId());
			}
			else if(action.equals("deleteAll")) {
				QueryUtilities.queryDeleteAllSysNotes(mTransactionMgr, mCompId);
			}
			else if(action.equals("setState")) {
				String state = da.getValue2();
				if(!StringUtils.isEmpty(state)) {
					QueryUtilities.querySetSysNoteState(mTransactionMgr, mCompId, da.getId(), state);
				}
			}
			else if(action.equals("setStateAll")) {
				String state = da.getValue2();
				String type = da.getValue3();
				if(!StringUtils.isEmpty(state)) {
					QueryUtilities.querySetSysNoteStateAll(mTransactionMgr, mCompId, type, state);
				}
			}
			else if(action.equals("newDLCSysNote")) {
					mAppEventSender.sendPublicAppEventMessage("SysNotifications", "Received", "REQ",
							new FvDataList.Builder("List")
									.insertList(new FvDataList.Builder("message")
											.insertString("Type", "4")
											.insertString("Level", da.getValue2())
											.insertString("Title", mContext.getString(R.string.title_driving_licence_check))
											.insertString("Content", da.getValue3())
											.insertString("EventTime", Long.toString(new Date().getTime()))
									).toFvList()
					);
			}
		}

		SysNotifications sysNotes = new SysNotifications();
		Future<FvDataList> reqResult = QueryUtilities.startQueryReceivedSysNotes(mTransactionMgr, mCompId);
		try {
			FvDataList fvSysNoteList = QueryUtilities.extractReceivedSysNotes(reqResult);
			for(IFvData sysNote : fvSysNoteList) {
				FvDataList fvDataList = (FvDataList)sysNote;
				String dbid = fvDataList.getValueAsString("DBID", "");
				String id = fvDataList.getValueAsString("Ctx", "");
				String title = fvDataList.getValueAsString("Title", "");
				String content = fvDataList.getValueAsString("Content", "");
				// Level defaults to standard when absent. A non-numeric Type, State or EventTime
				// fails the whole reply.
				String level = fvDataList.getValueAsString("Level", "standard");
				Integer type = Integer.valueOf(fvDataList.getValueAsString("Type","0"));
				Integer state = Integer.valueOf(fvDataList.getValueAsString("State", "0"));
				Date eventTime = new Date(Long.valueOf(fvDataList.getValueAsString("EventTime", "0")));
				sysNotes.addSysNote(SystNotification.createInstance(dbid, id, type, state, title, content, eventTime, level));
			}

			sendReplySuccess(replyTo, sysNotes, messageId);
		}
		catch(Exception e) {
			Trace.e(TAG, "handleRequestSysNotes: failed", e);
			sendReplyFailure(replyTo);
		}
	}

	/**
	 * After the handler applies the range, the reply is a freshly queried temperature list rather
	 * than a plain acknowledgement.
	 */
	protected void handleRequestSetTemperatureRange(Messenger replyTo, DriverAction da, int messageId) {
		Trace.d(TAG, "APP: -> DriverAction: handleRequestSetTemperatureRange");
		mTemperaturesHandler.handleSetTemperatureRange(da);
		handleRequestTemperatures(replyTo, null, messageId);
	}

	/**
	 * Like handleRequestSetTemperatureRange, this replies with the full temperature list after the
	 * change.
	 */
	protected void handleRequestTemperatureRangeFavs(Messenger replyTo, DriverAction da, int messageId) {
		Trace.d(TAG, "APP: -> DriverAction: handleRequestTemperatureRangeFavs");
		mTemperaturesHandler.handleRequestTemperatureRangeFavs(da);
		handleRequestTemperatures(replyTo, null, messageId);
	}

	/**
	 * Only a status of 4 in value2 publishes a SetRead request for message da.getId(). Other
	 * values do nothing, and replyTo gets no reply in either case. value2 has to be a numeric
	 * string.
	 */
	protected void handleChangeStatusChatMessage(Messenger replyTo, DriverAction da, int messageId) {
		if(Integer.parseInt(da.getValue2()) == 4) {
			mAppEventSender.sendPublicAppEventMessage("Messages", "SetRead",
					"REQ",
					new FvDataList("List").insertItem(
							new FvDataString("MessageId", da.getId())
					));
		}
	}

	/**
	 * Routes in this order: driver tasks first, which reply with their updated task; then
	 * chat-message status when value1 is ChatMessage; otherwise the tour handler.
	 */
	protected void handleChangeStatus(Messenger replyTo, DriverAction da, int messageId) {
		Trace.d(TAG, "APP: -> DriverAction: Change status");
		if (!driverTaskHandlesStatusChange(replyTo, da, messageId)) {
			if ("ChatMessage".equals(da.getValue1())) {
				handleChangeStatusChatMessage(replyTo, da, messageId);
			} else {
				mTourHandler.handleChangeStatus(replyTo, da, messageId);
			}
		}
	}
	
	/**
	 * da.getId() names a TempLog command, and the BLE and cloud requests pass value3, value1,
	 * value2 in that order. Any other id leaves res null, and a success reply with a null value is
	 * still sent. Without the TempLogMgr component nothing is sent.
	 */
	protected void handleTempLogAction(Messenger replyTo, DriverAction da, int messageId) {
		if(da != null) {
			ITempLogMgr tempLog = (ITempLogMgr) Runtime.getComponent("TempLogMgr");
			if(tempLog != null) {
				TempLog res = null;
				if(TempLog.Cmd.TEMPLOG_BLE_REQ.toString().equals(da.getId())) {
					res = tempLog.requestTempLogBle(da.getValue3(), da.getValue1(), da.getValue2());
				}
				else if(TempLog.Cmd.TEMPLOG_CLOUD_REQ.toString().equals(da.getId())) {
					res = tempLog.requestTempLogCloud(da.getValue3(), da.getValue1(), da.getValue2());
				}
				else if(TempLog.Cmd.TEMPLOG_ABORT_REQ.toString().equals(da.getId())) {
					res = tempLog.abortActiveRequest();
				}
				else if(TempLog.Cmd.TEMPLOG_RESET_REQ.toString().equals(da.getId())) {
					res = tempLog.resetData();
				}
				sendReplySuccess(replyTo, res, messageId);
			}
		}
	}

	/**
	 * No reply is sent when TempLogMgr is not registered.
	 */
	protected void handleRequestTempLogData(Messenger replyTo, RequestData rd, int messageId) {
		ITempLogMgr tempLog = (ITempLogMgr) Runtime.getComponent("TempLogMgr");
		if(tempLog != null) {
			sendReplySuccess(replyTo, tempLog.getTempLog(), messageId);
		}
	}

	/**
	 * The tour handler gets the transaction manager and component id, so it starts its own queries
	 * and sends its own reply. The shipment handlers below follow the same arrangement.
	 */
	protected void handleArchiveFinishedTourOrJob(Messenger replyTo, DriverAction da, int messageId) {
		Trace.d(TAG, "APP: -> DriverAction: Archive finished tour/job ");
		mTourHandler.handleArchiveFinishedTourOrJob(replyTo, da, messageId, mTransactionMgr, mCompId);
		
	}

	protected void handleChangeShipmentData(Messenger replyTo, DriverAction da, int messageId) {
		Trace.d(TAG, "APP: -> handleChangeShipmentData");
		if (mTourHandler != null) {
			mTourHandler.handleChangeShipmentData(mTransactionMgr, mCompId, replyTo, da, messageId);
		}
	}

	protected void handleSendShipmentAck(Messenger replyTo, DriverAction da, int messageId) {
		Trace.d(TAG, "APP: -> handleSendShipmentAck");
		if (mTourHandler != null) {
			mTourHandler.handleSendShipmentAck(mTransactionMgr, mCompId, replyTo, da, messageId);
		}
	}

	protected void handleCreateAddShipment(Messenger replyTo, DriverAction da, int messageId) {
		Trace.d(TAG, "APP: -> handleCreateAddShipment");
		if (mTourHandler != null) {
			mTourHandler.handleCreateAddShipment(mTransactionMgr, mCompId, replyTo, da, messageId);
		}
	}

	protected void handleCouplingRequest(Messenger replyTo, DriverAction da, int messageId)
	{
		// implemented by derived class
	}

	/**
	 * geo_req passes value1 and value2 as the first two arguments and nulls for the rest. adr_req
	 * passes nulls for those two and value1, value2, the timestamp and value3 for the last four.
	 * Other ids are ignored, exceptions are only logged, and replyTo never gets a reply.
	 */
	protected void handleSendSvrNaviReq(Messenger replyTo, DriverAction da, int messageId) {
		Trace.d(TAG, "APP: -> handleSendSvrNaviReq");
		try {
			ISvrNaviReq svrNaviReq = (ISvrNaviReq)Runtime.getComponent("SvrNaviReq");
			if(svrNaviReq != null) {
				String reqId = da.getId();
				if(reqId != null) {
					if ("geo_req".equals(reqId)) {
						svrNaviReq.requestNaviDest(da.getValue1(), da.getValue2(), null, null, null, null);
					} else if ("adr_req".equals(reqId)) {
						svrNaviReq.requestNaviDest(null, null, da.getValue1(), da.getValue2(), da.getTimeStamp(), da.getValue3());
					}
				}
			}
		}
		catch(Exception e) {
			Trace.e(TAG, "APP: -> handleSendSvrNaviReq failed: ", e);
		}
	}

	/**
	 * No reply is sent, and value1 is the only field passed on.
	 */
	protected void handleDeleteMessage(Messenger replyTo, DriverAction da, int messageId) {
		mMessagesHandler.handleDeleteMessage(da.getValue1());
	}

	protected void handleDeleteAllMessages(Messenger replyTo, DriverAction da, int messageId) {
		mMessagesHandler.handleDeleteAllMessages();
	}
	
	/**
	 * Unpacks the message the same way as handleDriverAction. A missing RequestData becomes type
	 * UNDEFINED, which falls to the default branch and is only logged, so every handler below is
	 * called with a non-null rd.
	 */
	@Override
	public void handleRequestData(final Message msg) {
		Bundle b = (Bundle)msg.obj;
		final RequestData rd = (RequestData)b.getSerializable("data");
		final RequestData.Type type = rd != null ? rd.getType() : RequestData.Type.UNDEFINED;
		final Messenger replyTo = msg.replyTo;
		final int messageId = msg.arg1;
		
		mWorker.execute(new Runnable() {
			
			@Override
			public void run() {
				Trace.d(TAG, "APP: -> RequestData: type:"+type+" id:"+(rd != null ? rd.getId() : "n/a")+" language:"+(rd != null ? rd.getLanguage() : "n/a"));
				switch(type) {
				case DRIVER:
					handleRequestDriver(replyTo, rd, messageId);
					break;
				case VEHICLE:
					handleRequestVehicle(replyTo, rd, messageId);
					break;
				case TRAILER:
					handleRequestTrailer(replyTo, rd, messageId);
					break;
				case TOUR:
					handleRequestTour(replyTo, rd, messageId);
					break;
				case PARTNER:
					handleRequestPartner(replyTo, rd, messageId);
					break;
				case TASK:
					handleRequestTask(replyTo, rd, messageId);
					break;
				case TEMP_LOG:
					handleRequestTempLogData(replyTo, rd, messageId);
					break;
				case TEMPERATURE_LOG:
					// isDemoModeEnabled is false in this class, so only a subclass override
					// selects the demo path.
					if (isDemoModeEnabled())
						mTemperaturesChartHandler.handleDataRequestDemoMode(replyTo, rd, messageId);
					else
						mTemperaturesChartHandler.handleDataRequest(replyTo, rd, messageId);
					break;
				case INIT:
					handleRequestInit(replyTo, rd, messageId);
					break;
				case DIAGNOSTICS:
					handleRequestDiagnostics(replyTo, rd, messageId);
					break;
				case ECO_RESPONSE:
					handleRequestEcoresponse(replyTo, rd, messageId);
					break;
				case EBS:
					handleRequestEbs(replyTo, rd, messageId);
					break;
				case CHAMBER:
					handleRequestChamber(replyTo, rd, messageId);
					break;
				case TIRES_TPMS:
					handleRequestTPMS(replyTo, rd, messageId);
					break;
				case BBV_BRAKE_PAD_WEAR:
					handleRequestBBV(replyTo, rd, messageId);
					break;
				case COMMUNICATION_STATE:
					handleRequestCommunicationState(replyTo, rd, messageId);
					break;
				case TEMPERATURES:
					handleRequestTemperatures(replyTo, rd, messageId);
					break;
				case ALARMS:
					handleRequestAlarms(replyTo, rd, messageId);
					break;
				case SYSNOTIFICATIONS:
					handleRequestSysNotifications(replyTo, rd, messageId);
					break;
				case IGURTS:
					handleRequestIGurts(replyTo, rd, messageId);
					break;
				case LIFT_DATA:
					handleRequestLiftData(replyTo, rd, messageId);
					break;
				case LOGIN_STATE:
					handleRequestLoginState(replyTo, rd, messageId);
					break;
				case DEVCFGUI:
					handleRequestDeviceConfigUi(replyTo, rd, messageId);
					break;
				case DEVRPTUI:
					handleRequestDeviceConfigReportUi(replyTo, rd, messageId);
					break;
				case DRIVINGTIMES:
					handleRequestDrivingTimes(replyTo, rd, messageId);
					break;
				case DRIVING_LICENCE_DATA:
					handleRequestDrivingLicenceData(replyTo, rd, messageId);
					break;
				case MAINTENANCE_DATA:
					handleRequestMaintenanceData(replyTo, rd, messageId);
					break;
				case DEVCONN_DATA:
					handleRequestDevConnData(replyTo, rd, messageId);
					break;
				case SYSTEM_TESTS:
					handleRequestSystemTestsData(replyTo, rd, messageId);
					break;
				case BLE_DATA_REQ:
					handleRequestBleData(replyTo, rd, messageId);
					break;
				default:
					Trace.d(TAG, "APP: -> RequestData: unknown type: " + type);
					break;
				}
			}
		});
	}

	protected void handleRequestTour(Messenger replyTo, RequestData rd, int messageId) {
		Trace.d(TAG, "APP: -> RequestData: Tour");
		mTourHandler.handleRequestData(replyTo, rd, messageId);
	}

	protected void handleRequestPartner(Messenger replyTo, RequestData rd, int messageId) {
		Trace.d(TAG, "APP: -> RequestData: Partner");
		mMessagesHandler.handleRequestData(replyTo, rd, messageId);
	}

	/**
	 * Searches driver tasks by id and replies with a fresh object from createTask for the first
	 * match. An empty id, or no match, sends no reply at all.
	 */
	protected void handleRequestTask(Messenger replyTo, RequestData rd, int messageId) {
		Trace.d(TAG, "APP: -> RequestData: Task");
		String requestedID = rd.getId();
		
		if(!StringUtils.isEmpty(requestedID)) {
			for(DriverTask task : mDriverTasks) {
				if(requestedID.equals(task.getUniqueId())){
					sendReplySuccess(replyTo, task.createTask(), messageId);
					return;
				}
			}
		}
	}

	/**
	 * This and the next query handlers turn any exception from their handler, including a handler
	 * that was never injected, into a failure reply.
	 */
	protected void handleRequestEbs(Messenger replyTo, RequestData rd, int messageId) {
		Trace.d(TAG, "APP: -> RequestData: EBS");
		try {
			sendReplySuccess(replyTo, mEbsHandler.queryEbs(mContext), messageId);
		}
		catch(Exception e) {
			Trace.e(TAG, "handleRequestEbs: queryEbs failed", e);
			sendReplyFailure(replyTo);
		}
	}

	protected void handleRequestTPMS(Messenger replyTo, RequestData rd, int messageId) {
		Trace.d(TAG, "APP: -> RequestData: TPMS");
		try {
			sendReplySuccess(replyTo, mTpmsHandler.queryTpms(), messageId);
		}
		catch(Exception e) {
			Trace.e(TAG, "handleRequestTPMS: queryTpms failed", e);
			sendReplyFailure(replyTo);
		}
	}

	protected void handleRequestBBV(Messenger replyTo, RequestData rd, int messageId) {
		Trace.d(TAG, "APP: -> RequestData: BBV");
		try {
			sendReplySuccess(replyTo, mBbvHandler.queryBrakes(), messageId);
		}
		catch(Exception e) {
			Trace.e(TAG, "handleRequestBBV: queryBrakes failed", e);
			sendReplyFailure(replyTo);
		}
	}

	/**
	 * Ignores rd and always queries every temperature by passing null. The range handlers above
	 * reuse it as their reply.
	 */
	protected void handleRequestTemperatures(Messenger replyTo, RequestData rd, int messageId) {
		Trace.d(TAG, "APP: -> RequestData: Temperatures");
		try {
			sendReplySuccess(replyTo, mTemperaturesHandler.queryTemperatures(null), messageId);
		}
		catch(Exception e) {
			Trace.e(TAG, "handleRequestTemperatures: queryTemperatures failed", e);
			sendReplyFailure(replyTo);
		}
	}

	/**
	 * A plain read of the received alarms. Unlike handleAlarmReq, the alarm id here comes from the
	 * UID field.
	 */
	protected void handleRequestAlarms(Messenger replyTo, RequestData rd, int messageId) {
		Trace.d(TAG, "APP: -> RequestData: Alarms");
		Alarms alarms = new Alarms();
		Future<FvDataList> reqResult = QueryUtilities.startQueryReceivedAlarms(mTransactionMgr, mCompId);
		try {
			FvDataList fvAlarmList = QueryUtilities.extractReceivedAlarms(reqResult);
			for(IFvData alarm : fvAlarmList) {
				FvDataList fvDataList = (FvDataList)alarm;
				String alarmDBID = fvDataList.getValueAsString("DBID", "");
				String id = fvDataList.getValueAsString("UID", "");
				String assetId = fvDataList.getValueAsString("Asset", "");
				String content = fvDataList.getValueAsString("Content", "");
				Integer type = Integer.valueOf(fvDataList.getValueAsString("Type","0"));
				Integer state = Integer.valueOf(fvDataList.getValueAsString("State", "0"));
				Date eventTime = new Date(Long.valueOf(fvDataList.getValueAsString("EventTime", "0")));
				alarms.addAlarm(Alarm.createInstance(alarmDBID, id, type, state, assetId, content, eventTime));
			}

			sendReplySuccess(replyTo, alarms, messageId);
		}
		catch(Exception e) {
			Trace.e(TAG, "handleRequestAlarms: failed", e);
			sendReplyFailure(replyTo);
		}
	}

	/**
	 * A plain read of the received notes, with the id taken from UID as in handleRequestAlarms.
	 */
	protected void handleRequestSysNotifications(Messenger replyTo, RequestData rd, int messageId) {
		Trace.d(TAG, "APP: -> RequestData: SysNotifications");
		SysNotifications sysNotes = new SysNotifications();
		Future<FvDataList> reqResult = QueryUtilities.startQueryReceivedSysNotes(mTransactionMgr, mCompId);
		try {
			FvDataList fvSysNoteList = QueryUtilities.extractReceivedSysNotes(reqResult);
			for(IFvData sysNote : fvSysNoteList) {
				FvDataList fvDataList = (FvDataList)sysNote;
				String dbid = fvDataList.getValueAsString("DBID", "");
				String id = fvDataList.getValueAsString("UID", "");
				String title = fvDataList.getValueAsString("Title", "");
				String content = fvDataList.getValueAsString("Content", "");
				String level = fvDataList.getValueAsString("Level", "standard");
				Integer type = Integer.valueOf(fvDataList.getValueAsString("Type", "0"));
				Integer state = Integer.valueOf(fvDataList.getValueAsString("State", "0"));
				Date eventTime = new Date(Long.valueOf(fvDataList.getValueAsString("EventTime", "0")));
				sysNotes.addSysNote(SystNotification.createInstance(dbid, id, type, state, title, content, eventTime, level));
			}

			sendReplySuccess(replyTo, sysNotes, messageId);
		}
		catch(Exception e) {
			Trace.e(TAG, "handleRequestSysNotifications: failed", e);
			sendReplyFailure(replyTo);
		}
	}

	protected void handleRequestBleData(Messenger replyTo, RequestData rd, int messageId) {
		// implemented by derived class
	}

	/**
	 * Final step of the cancel-route flow that starts in trigger: the client confirmed, so the
	 * navigation app is notified. No reply is sent.
	 */
	protected void handleNaviCancelRouteConfirmed(Messenger replyTo, DriverAction da, int messageId) {
		Trace.i(TAG, "sending request to cancel current route to navi");
		sendNaviNotification(IntentType.CANCEL_ROUTE);
	}

	/**
	 * da.getId() can first ask for a refresh or a data clear. The reply is then the current
	 * driving time, or a failure when none is available or anything throws.
	 */
	protected void handleActionDrivingTimeDetails(Messenger replyTo, DriverAction da, int messageId) {
		Trace.d(TAG, "APP: -> DriverAction: handleActionDrivingTimeDetails");
		try {
			IDrvData compDrvData = (IDrvData) Runtime.getComponent("CompDrvData");

			if (DrivingTimeSL.DriverActions.REFRESH_REQUEST.toString().equals(da.getId())) {
				compDrvData.refreshRequest();
			} else if (DrivingTimeSL.DriverActions.CLEAR_DATA.toString().equals(da.getId())) {
				compDrvData.clearDriverData();
			}
			DrivingTimeSL drivingTime = compDrvData.getDrivingTime(null, false);
			if(drivingTime != null) {
				sendReplySuccess(replyTo, drivingTime, messageId);
			}
			else {
				sendReplyFailure(replyTo);
			}
		}
		catch(Exception e) {
			Trace.e(TAG, "handleActionDrivingLicenceData: failed", e);
			sendReplyFailure(replyTo);
		}

	}

	/**
	 * Needs the CompDrvData component and a non-empty value1. It sends a new licence check request
	 * for id da.getId() and then replies at once with the current check record for that id. Later
	 * changes reach all clients through handleDrvLicCheckUpdateInd.
	 */
	protected void handleActionDrivingLicenceData(Messenger replyTo, DriverAction da, int messageId) {
		try {
			IDrvData compDrvData = (IDrvData) Runtime.getComponent("CompDrvData");

			if (compDrvData != null && !StringUtils.isEmpty(da.getValue1())) {
				compDrvData.sendNewDrvLicCheckRequest(da.getId(), da.getValue1());
				sendReplySuccess(replyTo, compDrvData.getDrvLicCheck(da.getId()), messageId);
			}
			else {
				sendReplyFailure(replyTo);
			}
		}
		catch(Exception e) {
			Trace.e(TAG, "handleActionDrivingLicenceData: failed", e);
			sendReplyFailure(replyTo);
		}
	}

	protected void handleRequestDrivingLicenceData(Messenger replyTo, RequestData rd, int messageId) {
		Trace.d(TAG, "APP: -> RequestData: DrivingLicenceCheck");
		try {
			IDrvData compDrvData = (IDrvData) Runtime.getComponent("CompDrvData");

			if (compDrvData != null) {
				sendReplySuccess(replyTo, compDrvData.getDrvLicCheck(rd.getId()), messageId);
			}
			else {
				sendReplyFailure(replyTo);
			}
		}
		catch(Exception e) {
			Trace.e(TAG, "handleRequestDrivingLicenceData: failed", e);
			sendReplyFailure(replyTo);
		}
	}

	/**
	 * Reacts only to an FvDataString whose feature is driver, and its value is the id passed to
	 * getDrvLicCheck. The result goes to all clients under the DrvLicCheck throttle key, so it
	 * passes through the throttled runner instead of going out at once.
	 */
	protected void handleDrvLicCheckUpdateInd(IFvData value) {
		Trace.d(TAG, "APP: -> handleDrvLicUpdateInd");

		try {
			IDrvData compDrvData = (IDrvData) Runtime.getComponent("CompDrvData");

			if (compDrvData != null && value != null && value instanceof FvDataString) {
				if("driver".equals(((FvDataString)value).getFeature())) {
					sendToAllClients(new Response(true, compDrvData.getDrvLicCheck(value.getValue())), "DrvLicCheck");
				}
			}
		}
		catch(Exception e) {
			Trace.e(TAG, "handleDrvLicUpdateInd: failed", e);
		}
	}

	/**
	 * The reply carries fixed intervals: 30 for updates and 5 * 60 * 1000 = 300,000 ms for the
	 * timeout. A result without an iGurts list throws and gives a failure reply. alarmsEnabled is
	 * true unless the result holds some other value for it.
	 */
	protected void handleRequestIGurts(Messenger replyTo, RequestData rd, int messageId) {
		Trace.d(TAG, "APP: -> RequestData: iGurts");

		IGurts iGurts = new IGurts();
		iGurts.setUpdateInterval(30);
		iGurts.setTimeoutInterval(5 * 60 * 1000L); // 5 min
		Future<FvDataList> reqResult = QueryUtilities.startQueryIGurts(mTransactionMgr, mCompId);
		try {
			List<IGurt> iGurtsList = new ArrayList<>();

			FvDataList results = QueryUtilities.extractIGurts(reqResult);

			FvDataList children = (FvDataList)results.findItemOrThrow("iGurts");
			String alarmEnabled = results.getValueAsString("alarmsEnabled", "true");

			for(IFvData iGurt : children) {
				FvDataList child = (FvDataList)iGurt;
				iGurtsList.add(parseIGurtFv(child));
			}

			iGurts.setIGurts(iGurtsList);
			iGurts.setAlarmsEnabled("true".equals(alarmEnabled));
			sendReplySuccess(replyTo, iGurts, messageId);
		}
		catch(Exception e) {
			Trace.e(TAG, "handleRequestIGurts: failed", e);
			sendReplyFailure(replyTo);
		}
	}

	/**
	 * Parses only the first item of the incoming list and sends it to all clients under the
	 * IGurtUpdate throttle key. Input that is not a list is ignored, and parse errors are only
	 * logged.
	 */
	protected void handleIGurtUpdateInd(IFvData value) {
			Trace.d(TAG, "APP: -> handleIGurtUpdateInd");

			try {
				if(value instanceof FvDataList) {

					FvDataList igurtFv = (FvDataList)((FvDataList)value).getItemAt(0);
					IGurt iGurt = parseIGurtFv(igurtFv);
					sendToAllClients(new Response(true, iGurt), "IGurtUpdate");
				}
			}
			catch(Exception e) {
				Trace.e(TAG, "handleIGurtUpdateInd: failed", e);
			}
	}


	/**
	 * Maps one list to an IGurt. The list's feature becomes the type, numeric fields stay null
	 * when absent, timestamps are epoch-ms strings, and the alarm flag is true only for the exact
	 * string true. A present but non-numeric value throws NumberFormatException, which both
	 * callers catch.
	 */
	private IGurt parseIGurtFv(FvDataList fdl) {
		String id = fdl.getValueAsString("id", "");
		String typeStr = fdl.getFeature();
		String valueStr = fdl.getValueAsString("value", null);
		Integer value = valueStr != null ? Integer.valueOf(valueStr) : null;
		String targetStr = fdl.getValueAsString("target", null);
		Integer target = targetStr != null ? Integer.valueOf(targetStr) : null;
		String signalStr = fdl.getValueAsString("signal", null);
		Integer signal = signalStr != null ? Integer.valueOf(signalStr) : null;
		String chargeStateStr = fdl.getValueAsString("battery", null);
		Integer chargeState = chargeStateStr != null ? Integer.valueOf(chargeStateStr) : null;
		String timestampStr = fdl.getValueAsString("timestamp", null);
		Date timestamp = timestampStr != null ? new Date(Long.valueOf(timestampStr)) : null;
		String active = fdl.getValueAsString("alarm", "false");
		boolean isActive = "true".equals(active);
		String timeTargetStr = fdl.getValueAsString("timeTargetValue", null);
		Date timeTargetValue = timeTargetStr != null ? new Date(Long.valueOf(timeTargetStr)) : null;

		return new IGurt(id, typeStr, value, target, signal, chargeState, timestamp, timeTargetValue, isActive);
	}

	/**
	 * Forwards value1 as the toggle value to IGurtMgr. replyTo gets no reply.
	 */
	protected void handleToggleIGurtAlarms(Messenger replyTo, DriverAction da, int messageId) {
		mAppEventSender.sendPublicAppEventMessage("IGurtMgr", "AlarmToggle",
				"AlarmToggle",
				new FvDataList("List").insertItem(
						new FvDataString("AlarmToggle", da.getValue1())
				));
	}

	protected abstract void handleRequestToursFromServer(Messenger replyTo, DriverAction da, int messageId);

	protected abstract void handleLogin(Messenger replyTo, DriverAction da, int messageId);

	protected abstract void handleLogout(Messenger replyTo, DriverAction da, int messageId);

	protected abstract void handleNewManualVehicle(Messenger replyTo, DriverAction da, int messageId);

	protected abstract void handleNewManualTrailer(Messenger replyTo, DriverAction da, int messageId);

	protected abstract void handleRequestDriver(Messenger replyTo, RequestData rd, int messageId);
	
	protected abstract void handleRequestVehicle(Messenger replyTo, RequestData rd, int messageId);
	
	protected abstract void handleRequestTrailer(Messenger replyTo, RequestData rd, int messageId);

	protected abstract void handleRequestDeviceConfigUi(Messenger replyTo, RequestData rd, int messageId);

	protected abstract void handleRequestDeviceConfigReportUi(Messenger replyTo, RequestData rd, int messageId);

	protected abstract void handleActionDeviceConfigMgr(Messenger replyTo, DriverAction da, int messageId);

	protected abstract void handleActionDeviceConfigReportMgr(Messenger replyTo, DriverAction da, int messageId);

	protected abstract void handleActionMaintenance(Messenger replyTo, DriverAction da, int messageId);

	protected abstract void handleActionLiftData(Messenger replyTo, DriverAction da, int messageId);

	protected abstract void handleRequestLoginState(Messenger replyTo, RequestData rd, int messageId);
	
	protected abstract void handleRequestLiftData(Messenger replyTo, RequestData rd, int messageId);

	protected abstract void handleRequestChamber(Messenger replyTo, RequestData rd, int messageId);

	protected abstract void handleRequestEcoresponse(Messenger replyTo, RequestData rd, int messageId);

	protected abstract void handleRequestDiagnostics(Messenger replyTo, RequestData rd, int messageId);

	protected abstract void handleRequestInit(Messenger replyTo, RequestData rd, int messageId);
	
	protected abstract void handleRequestCommunicationState(Messenger replyTo, RequestData rd, int messageId);

	protected abstract void handleRequestDrivingTimes(Messenger replyTo, RequestData rd, int messageId);

	protected abstract void handleRequestRestMacro(Messenger replyTo, DriverAction da, int messageId);

	protected abstract void handleRequestDemoToggle(Messenger replyTo, DriverAction da, int messageId);
	
	/**
	 * Defaults to false. It picks the chart data path in handleRequestData.
	 */
	@Override
	public boolean isDemoModeEnabled() {
		return false;
	}
	
	@Override
	public TransactionManager getTransactionManager()
	{
		return mTransactionMgr;
	}
	
	@Override
	public void sendToAllClients(Serializable finalvalue)
	{
		sendToAllClients(finalvalue, null, null);
	}
	
	@Override
	public void sendToAllClients(Serializable finalvalue, String throttleKey)
	{
		sendToAllClients(finalvalue, throttleKey, null);
	}
	
	/**
	 * With a throttle key, the send goes to the throttled runner as a runnable that calls back
	 * here with a null key, so the value is broadcast directly when the runner fires; a given
	 * timeout is passed on to the runner. Without a key, the value is logged and sent to every
	 * registered client, and a client whose send fails is logged while the rest are still served.
	 */
	@Override
	public void sendToAllClients(final Serializable finalvalue, String throttleKey, Integer timeout)
	{
		if(throttleKey != null && mThrottledRunner != null)
		{
			if(timeout != null)
			{
				mThrottledRunner.runThrottled(new Runnable() {
					
					@Override
					public void run() {
						sendToAllClients(finalvalue, null);
					}
				}, throttleKey, timeout);
			}
			else
			{
				mThrottledRunner.runThrottled(new Runnable() {
					
					@Override
					public void run() {
						sendToAllClients(finalvalue, null);
					}
				}, throttleKey);
			}
		}
		else
		{
			logObject("BROADCAST", finalvalue);
			
			for(Messenger client : mClients.clientSet()) {
				try {
					client.send(MessageHelper.createMessage(finalvalue));
				} catch (Exception e) {
					Trace.e(TAG, "Error sending message", e);
				}
			}
		}
	}
	
	protected abstract void logObject(String msg, Serializable data);
	
	/**
	 * Wraps the value in a successful Response and puts the request's message id in arg2, so the
	 * client can pair the reply with its request. Driver values are not logged. Send errors, such
	 * as a client process that has gone away, are logged and dropped.
	 */
	@Override
	public void sendReplySuccess(final Messenger replyTo, final Serializable value, int messageId)
	{
		if(!(value instanceof Driver))
			logObject("APP: <-", value);

		Response res = new Response();
		res.setSuccess(true);
		res.setValue(value);
		try {
			Message msg = MessageHelper.createMessage(res);
			msg.arg2 = messageId;
			replyTo.send(msg);
		} catch (Exception e) {
			Trace.e(TAG, "Error sending message", e);
		}
	}
	
	/**
	 * Sends a Response with success false and no value. This method sets no message id on the
	 * message.
	 */
	@Override
	public void sendReplyFailure(Messenger replyTo)
	{
		Response res = new Response();
		res.setSuccess(false);
		Message msg = MessageHelper.createMessage(res);
		try {
			replyTo.send(msg);
		} catch (Exception e) {
			Trace.e(TAG, "Error sending message", e);
		}
	}

	protected void sendCoupleDecoupleMacro(boolean couple, String trailerId) {
		GatsMacroSender.sendCoupleDecoupleTrailerMacro31(null, null, couple, trailerId);
	}

	/**
	 * Asks each task in list order and stops at the first that handled the item. With no tasks it
	 * returns a new not-handled result. When no task handled the item, it returns the last task's
	 * result.
	 */
	private DriverTask.HandleCiResult driverTaskHandlesChecklistItem(DriverAction da) {
		DriverTask.HandleCiResult ret = null;
		for(DriverTask task : mDriverTasks) {
			ret = task.handleChecklistItem(da);
			if(ret.mHandledAction)
				break;
		}
		if (ret == null) {
			return new DriverTask.HandleCiResult(false, null);
		}
		else {
			return ret;
		}

	}
	
	/**
	 * The first task that accepts the status change has its updated task sent as the reply. False
	 * tells the caller to fall back to its own routing.
	 */
	private boolean driverTaskHandlesStatusChange(Messenger replyTo, DriverAction da, int messageId) {
		for(DriverTask task : mDriverTasks) {
			if(task.handleStatusChange(da)) {
				sendReplySuccess(replyTo, task.createTask(), messageId);
				return true;
			}
		}
		return false;
	}

	/**
	 * Passes the id to each handler that is not null. The temperatures handler also gets false as
	 * its second argument.
	 */
	protected void invalidateTrailerData(String trailerId) {
		if(mBbvHandler != null) {
			mBbvHandler.invalidateTrailerData(trailerId);
		}
		if(mTpmsHandler != null) {
			mTpmsHandler.invalidateTrailerData(trailerId);
		}
		if(mEbsHandler != null) {
			mEbsHandler.invalidateTrailerData(trailerId);
		}
		if(mTemperaturesHandler != null) {
			mTemperaturesHandler.invalidateTrailerData(trailerId, false);
		}
	}

	/**
	 * Adds a new id at the front of the stored list and drops the tail once the list exceeds five.
	 * Example: [A,B,C,D,E] plus F becomes [F,A,B,C,D]. An id already present keeps its position,
	 * so choosing C again does not move it forward, though the list is still written back.
	 * automatic is never stored.
	 */
	protected void updateMostRecentlyUsedTrailers(String newTrailer){
		if(!"automatic".equals(newTrailer)){

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
			List<String> availableTrailers = getGson().fromJson(sp.getString(PREF_TRAILERS_MRU, "[]"), new TypeToken<List<String>>(){}.getType());

			boolean found = false;
			for(String t : availableTrailers){
				if(t.equals(newTrailer)) {
					found = true;
					break;
				}
			}

			if(!found) {
				availableTrailers.add(0, newTrailer);
				if (availableTrailers.size() > MAX_SIZE_TRAILERS_MRU) {
					availableTrailers.remove(availableTrailers.size() - 1);  // remove oldest trailer in the tail
				}
			}

			sp.edit().putString(PREF_TRAILERS_MRU, getGson().toJson(availableTrailers)).apply();
		}
	}

	/**
	 * Built on first use with pretty printing, and with NaN and infinite values written out
	 * instead of causing an exception. The same instance reads and writes the trailer list.
	 */
	protected Gson getGson() {
		if(mGson == null) {
			GsonBuilder builder = new GsonBuilder();
			mGson = builder.setPrettyPrinting().serializeSpecialFloatingPointValues().create();
		}
		return mGson;
	}

	protected void handleActionDevConn(Messenger replyTo, DriverAction da, int messageId) {
		// implemented by derived class
	}

	/**
	 * rd.getId() names the data group. The calibration id and the calibration check-resume id both
	 * go to the same handler. A null rd or an unknown id sends no reply.
	 */
	protected void handleRequestMaintenanceData(Messenger replyTo, RequestData rd, int messageId) {
		if(rd != null) {
			if(GWProConfig.DataReqType.GWPRO_SIGNALS.toString().equals(rd.getId())) {
				handleRequestMaintenanceSignalsData(replyTo, rd, messageId);
			}
			else if(GWProConfig.DataReqType.GWPRO_PARAMS.toString().equals(rd.getId())) {
				handleRequestMaintenanceParamsData(replyTo, rd, messageId);
			} else if(GWProConfig.DataReqType.GWPRO_CONFIG.toString().equals(rd.getId())) {
				handleRequestMaintenanceConfigData(replyTo, rd, messageId);
			} else if(GWProConfig.DataReqType.GWPRO_DIAGNOSTICS.toString().equals(rd.getId())) {
				handleRequestMaintenanceDiagnosticsData(replyTo, rd, messageId);
			} else if(GWProConfig.DataReqType.GWPRO_TRCALIBRATION.toString().equals(rd.getId())) {
				handleRequestMaintenanceTRCalibrationData(replyTo, rd, messageId);
			} else if(GWProConfig.DataReqType.GWPRO_TRCALIBRATION_CHECKRESUME.toString().equals(rd.getId())) {
				handleRequestMaintenanceTRCalibrationData(replyTo, rd, messageId);
			}
		}
	}

	/**
	 * Lists all tests without running any. No reply is sent when CompSystemTests is not
	 * registered.
	 */
	protected void handleRequestSystemTestsData(Messenger replyTo, RequestData rd, int messageId) {
		ISystemTests sysTests = (ISystemTests) Runtime.getComponent("CompSystemTests");
		if(sysTests != null) {
			SystemTestsData td = new SystemTestsData();
			td.setTests(sysTests.getAllTests());
			sendReplySuccess(replyTo, td, messageId);
		}
	}

	/**
	 * da.getId() selects the operation. FINE_ILLDOITMYSELF records a user result for test index
	 * value1, with state name value2 and message value3. ITS_AN_OLDER_CODE adds callback message
	 * value2 to test value1. BRING_ME_EVERYONE runs all tests. Any other id is parsed as the index
	 * of one test to run, so id 3 runs test 3 and marks index 3 as the single result.
	 */
	private void handleActionSystemTests(Messenger replyTo, DriverAction da, int messageId) {
		if(da != null) {
			ISystemTests sysTests = (ISystemTests) Runtime.getComponent("CompSystemTests");
			if (sysTests != null) {
				SystemTestsData td = new SystemTestsData();
				if("FINE_ILLDOITMYSELF".equals(da.getId())) {
					try {
						int index = Integer.parseInt(da.getValue1());
						SystemTestResult tr = new SystemTestResult(SystemTestResult.resultstate.valueOf(da.getValue2()));
						tr.setMessage(da.getValue3());
						ArrayList<SystemTestResult> tests = new ArrayList<>();
						tests.add(sysTests.setUserResult(index, tr));
						td.setResults(tests);
						td.setOneResultIndex(index);
					}
					catch(Exception e) {
						// do nothing
					}
				}
				else if("ITS_AN_OLDER_CODE".equals(da.getId())) {
					try {
						int index = Integer.parseInt(da.getValue1());
						ArrayList<SystemTestResult> tests = new ArrayList<>();
						tests.add(sysTests.addCallBackMsg(index, da.getValue2()));
						td.setResults(tests);
						td.setOneResultIndex(index);
					}
					catch(Exception e) {
						// do nothing
					}
				}
				else if ("BRING_ME_EVERYONE".equals(da.getId())) {
					td.setResults(sysTests.runAllTests());
				}
				else {
					try {
						int index = Integer.parseInt(da.getId());
						ArrayList<SystemTestResult> tests = new ArrayList<>();
						tests.add(sysTests.runTest(index));
						td.setResults(tests);
						td.setOneResultIndex(index);
					}
					catch(Exception e) {
						// do nothing
					}
				}
				// Sent in every branch, even when a parse error or bad state name left td without
				// results.
				sendReplySuccess(replyTo, td, messageId);
			}
		}
	}

	/**
	 * Defaults to true, which makes onLoad start the first navigation control service. A subclass
	 * returns false to skip it.
	 */
	protected boolean isAutoStartAlkEnabled()
	{
		return true;
	}

	/**
	 * rd.getId() picks the device data group. A null rd or any other id gets no reply, and the
	 * three targets do nothing in this class until a subclass overrides them.
	 */
	protected void handleRequestDevConnData(Messenger replyTo, RequestData rd, int messageId) {
		if (rd != null) {
			if (DevConnData.DataReqType.DEVICES.toString().equals(rd.getId())) {
				handleRequestDevMgrData(replyTo, rd, messageId);
			}
			else if (DevConnData.DataReqType.BLE_DEVICES.toString().equals(rd.getId())) {
				handleRequestBtDevConnData(replyTo, rd, messageId);
			}
			else if (DevConnData.DataReqType.BTDEVCONN_DIAG.toString().equals(rd.getId())) {
				handleRequestBtDevConnDiagData(replyTo, rd, messageId);
			}
		}
	}

	protected void handleRequestDevMgrData(Messenger replyTo, RequestData rd, int messageId) {
		// implemented by derived class
	}

	protected void handleRequestBtDevConnData(Messenger replyTo, RequestData rd, int messageId) {
		// implemented by derived class
	}

	protected void handleRequestBtDevConnDiagData(Messenger replyTo, RequestData rd, int messageId) {
		// implemented by derived class
	}

	protected abstract void handleRequestMaintenanceSignalsData(Messenger replyTo, RequestData rd, int messageId);

	protected abstract void handleRequestMaintenanceParamsData(Messenger replyTo, RequestData rd, int messageId);

	protected abstract void handleRequestMaintenanceConfigData(Messenger replyTo, RequestData rd, int messageId);

	protected abstract void handleRequestMaintenanceDiagnosticsData(Messenger replyTo, RequestData rd, int messageId);

	protected abstract void handleRequestMaintenanceTRCalibrationData(Messenger replyTo, RequestData rd, int messageId);

	/**
	 * Does nothing unless the telemetry preference is true (it defaults to false) and the
	 * Telemetry component exists. An id equal to the EVENT action adds value1 as an event, and
	 * every other id passes value1 to updateLogTrigger. No reply is sent.
	 */
	protected void handleActionTelemetry(Messenger replyTo, DriverAction da, int messageId) {
		SharedPreferences defSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		boolean telemetryEnabled = defSharedPrefs.getBoolean("telemetry", false);
		if (da != null && telemetryEnabled) {
			ITelemetry telemetry = (ITelemetry) Runtime.getComponent("Telemetry");
			if (telemetry != null) {
				if(da.getId().equals(TelemetryHelper.telemetryActions.EVENT.toString())) {
					telemetry.addEvent(da.getValue1());
				}
				else {
					telemetry.updateLogTrigger(da.getValue1());
				}
			}
		}
	}

	protected void handleActionAssetNameChanged(Messenger replyTo, DriverAction da, int messageId) {
		// implemented by derived class
	}

}
