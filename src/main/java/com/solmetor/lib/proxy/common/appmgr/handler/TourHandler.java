/*
 * Turns incoming messages and UI client requests into tour and order actions, and returns results
 * to the clients. trigger() dispatches runtime AppEvents by service, element and event name.
 * Received messages become Orders Job Import_REQ or Cancel_REQ events. The ImportSuccess_IND and
 * Canceled_IND events that come back become StatusNotifications and system notes for UI clients.
 * The handle* methods serve single client requests through a Messenger, hand the domain work to
 * TourRenderer and reply through UiController. Alarm validity runs as a loop through DataMgr: a
 * view update writes the signals int_alarm_validity_1..5, their change events come back through
 * trigger(), and each is forwarded by GatsMacroSender. mActualTourId is the one piece of mutable
 * state and is shared by the cancel, archive and alarm validity paths.
 */
package com.solmetor.lib.proxy.common.appmgr.handler;

import android.os.Messenger;
import android.text.TextUtils;

import com.torlerel.android.util.FvDataXmlStreamer;
import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.IAppEventSender;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.transaction.TransactionManager;
import com.torlerel.rt.core.util.StringUtils;
import com.torlerel.rt.core.util.TokenStringParser;
import com.solmetor.lib.proxy.common.R;
import com.solmetor.lib.proxy.common.appmgr.QueryUtilities;
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;
import com.solmetor.lib.proxy.common.appmgr.UiController;

import eu.ralvara.app.Application;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.StatusNotification;
import eu.ralvara.common.model.TaskResult;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.io.StringReader;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.Future;

/**
 * Holds no threading guards; mActualTourId is read and written from trigger() and the handle*
 * methods without synchronization.
 */
public class TourHandler {

	private static final String TAG = "TourHandler";
	private final TourRenderer mTourRenderer;
	private final UiController mUiController;
	private final IAppEventSender mAppEventSender;
	private final boolean isToursEnabled;
	/**
	 * Id of the tour currently tracked, or null. It is cleared when that tour is cancelled or
	 * archived, and it is sent as the Id view parameter by triggerAlarmValidityUpdate() only while
	 * it is non-null.
	 */
	private String mActualTourId = null;


	/**
	 * isToursEnabled is unboxed into a primitive, so passing null throws NullPointerException
	 * here.
	 */
	public TourHandler(TourRenderer tourRenderer, IAppEventSender appEventSender, UiController uiController, Boolean isToursEnabled) {
		this.isToursEnabled = isToursEnabled;
		mTourRenderer = tourRenderer;
		mAppEventSender = appEventSender;
		mUiController = uiController;
	}


	/**
	 * Must be called before events arrive. The alarm validity signals are set up only when the
	 * renderer names an alarm validity view, and onLoad runs on the renderer first, so that name
	 * can be read afterwards.
	 */
	public void onLoad() {
		mTourRenderer.onLoad();

		String alarmValidityViewName = mTourRenderer.getAlarmValidityViewName();
		if (alarmValidityViewName != null) {
			Trace.i(TAG, "Tour renderer renders alarm validity. configure signals: int_alarm_validity_1..5");

			// DataMgr has to be registered as a component before this runs; otherwise loading
			// fails at once instead of silently missing signal updates later.
			IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
			if (dataMgr == null) {
				throw new NullPointerException("TourHandler needs DataMgr loaded. Please adjust order of component registration.");
			}

			// Each of the five signals is made persistent and change-notifying. The change
			// notifications come back to trigger() as DataMgr Signal Changed_IND events.
			dataMgr.enablePersistency("int_alarm_validity_1");
			dataMgr.enablePersistency("int_alarm_validity_2");
			dataMgr.enablePersistency("int_alarm_validity_3");
			dataMgr.enablePersistency("int_alarm_validity_4");
			dataMgr.enablePersistency("int_alarm_validity_5");
			dataMgr.enableChangedNotification("int_alarm_validity_1");
			dataMgr.enableChangedNotification("int_alarm_validity_2");
			dataMgr.enableChangedNotification("int_alarm_validity_3");
			dataMgr.enableChangedNotification("int_alarm_validity_4");
			dataMgr.enableChangedNotification("int_alarm_validity_5");

			// The subscription targets the sender's component id, so it is only made when the
			// sender is a Component; with any other sender no Changed_IND reaches this handler.
			if (mAppEventSender instanceof Component) {
				Messaging.addSubscriber(1, new AppEventSubscriber("DataMgr",
						"Signal", "Changed_IND", ((Component) mAppEventSender).mCompId, 0L));
			}
		}
	}

	/**
	 * The payload must be an AppEvent, or the cast throws. Any combination of service, element and
	 * event that is not matched below is ignored.
	 */
	public void trigger(ETFMessage msg) {
		AppEvent evt = (AppEvent) msg.getPayload();

		if (evt.mService.equals("Comm")) {
			if (evt.mElement.equals("GatsMsg")) {
				// Received messages are handled only when tours are enabled and the data is an
				// FvDataList; otherwise they are dropped without a log entry.
				if (evt.mEvent.equals("Received_IND") && isToursEnabled && evt.mData instanceof FvDataList) {
					FvDataList gatsMsg = (FvDataList) evt.mData;

					// Every getItemOrThrow and every parse or render failure lands in the catch
					// below and is only logged. In the macro 109 path, imports sent before the
					// failure stay sent.
					try {
						long msgType = gatsMsg.getItemOrThrow("MessageType", FvDataLong.class).mValue;

						// Only message types 1 and 22 are handled. For type 1 the macro number
						// selects how the binary token payload is turned into jobs.
						if (msgType == 1L) {
							long macro = gatsMsg.getItemOrThrow("Macro", FvDataLong.class).mValue;
							byte[] binary = gatsMsg.getItemOrThrow("Binary", FvDataArray.class).mValue;

							// The Ctx string put into Import_REQ comes back in ImportSuccess_IND
							// and selects the branch there; "AppMgr_new_tour" leads to the tour
							// notifications further down.
							if(macro == 107L) {
								long orderId = gatsMsg.getItemOrThrow("OrderId", FvDataLong.class).mValue;
								FvDataList parsedTokens = TokenStringParser.parse(binary);
								FvDataList jobContainer = mTourRenderer.getJobContainerTourHead(gatsMsg, orderId, parsedTokens);
								mAppEventSender.sendPublicAppEventMessage("Orders", "Job", "Import_REQ",
										new FvDataList.Builder("List").insertString("Ctx", "AppMgr_new_tour").insertList(jobContainer).toFvList());
							} else if (macro == 108L) {
								long orderId = gatsMsg.getItemOrThrow("OrderId", FvDataLong.class).mValue;
								FvDataList parsedTokens = TokenStringParser.parse(binary);
								FvDataList jobContainer = mTourRenderer.getJobContainerTourStop(gatsMsg, orderId, parsedTokens);
								mAppEventSender.sendPublicAppEventMessage("Orders", "Job", "Import_REQ",
										new FvDataList.Builder("List").insertString("Ctx", "AppMgr_new_job").insertList(jobContainer).toFvList());
							} else if (macro == 109L) {
								long orderId = gatsMsg.getItemOrThrow("OrderId", FvDataLong.class).mValue;
								FvDataList parsedTokens = TokenStringParser.parse(binary);
								// Token "164" is read from the whole token list, defaulting to
								// empty, and is shared by every block below.
								String consItemNo = parsedTokens.getValueAsString("164", "");

								Trace.d(TAG, "Macro 109: all tokens: "+parsedTokens.toString());

								// db stays null until the first separator token, so tokens before
								// it are not collected into any block. maxSubTokens numbers the
								// blocks sent. For example, with orderId 500 and the tokens [x,
								// 183, a, b, 240, c]: x is dropped, a and b are sent as "500-1",
								// and c is sent after the loop as "500-2".
								FvDataList db = null;
								Iterator<IFvData> it = parsedTokens.iterator();
								int maxSubTokens = 0;
								// tokens 183 and 240 close the collected shipment block and start a new one
								while(it.hasNext()) {
									IFvData token = it.next();
									if(token.getFeature().equals("183") || token.getFeature().equals("240")) {
										// Only null is checked here, so two adjacent separators
										// send a block with no tokens and use up a sequence
										// number.
										if(db != null) {
											FvDataList jobContainer = mTourRenderer.getJobContainerShipment(gatsMsg, orderId, consItemNo, db, String.valueOf(orderId) + "-" + String.valueOf(++maxSubTokens));
											mAppEventSender.sendPublicAppEventMessage("Orders", "Job", "Import_REQ",
													new FvDataList.Builder("List").insertString("Ctx", "AppMgr_update").insertList(jobContainer).toFvList());
										}
										db = new FvDataList("Tokens");
									} else {
										if (db!=null) {
											db.insertItem(token);
										}
									}
								}
								// a last block that no 183 or 240 closed is closed here
								if(db != null && db.getNumItems() > 0) {
									FvDataList jobContainer = mTourRenderer.getJobContainerShipment(gatsMsg, orderId, consItemNo, db, String.valueOf(orderId) + "-" + String.valueOf(++maxSubTokens));
									mAppEventSender.sendPublicAppEventMessage("Orders", "Job", "Import_REQ",
											new FvDataList.Builder("List").insertString("Ctx", "AppMgr_update").insertList(jobContainer).toFvList());
								}
								
							} else if (macro == 247L){
								FvDataList tm = TokenStringParser.parse(binary);
								Trace.d(TAG, "Macro 247: all tokens: " + tm.toString());
								String numTours = tm.getValueAsString("170",  "");
								String tourIds = tm.getValueAsString("171",  "");
								String tourNumbers = tm.getValueAsString("172",  "");
								
								mAppEventSender.sendPublicAppEventMessage("TourReq", "Received", "M247_IND",
										new FvDataList.Builder("List").insertString("NumTours", numTours).insertString("TourIds", tourIds).insertString("TourLabels", tourNumbers).toFvList());
							}
						} else if (msgType == 22L) {
							long canceledOrderId = gatsMsg.getItemOrThrow("OrderIdOfOrderToCancel", FvDataLong.class).mValue;
							Trace.d(TAG, "Received order cancellation message for order id "+canceledOrderId);

							FvDataList params = new FvDataList.Builder("List")
									.insertLong("OrderIdOfOrderToCancel", canceledOrderId)
									.insertString("AckUri", "fleetdev://")
									.insertList(new FvDataList("DocContext").insertItem(gatsMsg.getItem("OrderId")).insertItem(new FvDataLong("ApplId", 100L)).insertItem(gatsMsg.getItem("GATSCtx")))
									.toFvList();

							mAppEventSender.sendPublicAppEventMessage("Orders", "Job", "Cancel_REQ", params);
						}
					}
					catch(Exception ex) {
						Trace.e(TAG, "GatsMsg format error", ex);
					}
				}
			}
		} else if (evt.mService.equals("Orders")) {
			if (evt.mElement.equals("Job")) {
				if (evt.mEvent.equals("ImportSuccess_IND")) {
					if (evt.mData instanceof FvDataList) {
						FvDataList data = (FvDataList) evt.mData;
						// Ctx is the value this handler put into Import_REQ. The "AppMgr_update"
						// from macro 109 matches neither branch, so shipment imports send no
						// notifications here.
						String ctx = data.getValueAsString("Ctx", "");

						if("AppMgr_new_job".equals(ctx)) {
							String refItemNo = data.getValueAsString("RefItemNo", "");
							StatusNotification notification = new StatusNotification();
							notification.setType(StatusNotification.Type.NEW_STOP_RECEIVED);
							notification.setValue(refItemNo);

							// The new-stop notification carries the key "newjob" and the
							// renderer's guard time, unlike the other notifications sent here.
							mUiController.sendToAllClients(notification, "newjob", mTourRenderer.getNewJobEventGuardTime());

							// A stop imported with an empty RefItemNo also publishes JobWOTour_IND
							// and a tour-received notification that carries the empty value.
							if (StringUtils.isEmpty(refItemNo)) {
								mAppEventSender.sendPublicAppEventMessage("TourReq", "Received", "JobWOTour_IND", null);
								mUiController.sendToAllClients(new StatusNotification(StatusNotification.Type.TOUR_REQUEST_TOUR_RECEIVED, refItemNo));
							}
						}

						if("AppMgr_new_tour".equals(ctx)) {
							// Takes the id from JobsInserted/JobId, or "-1" when the result holds
							// none.
							String tourId = data.findValueAsString("JobsInserted/JobId", "-1");
							StatusNotification notification = new StatusNotification();
							notification.setType(StatusNotification.Type.CHANGED_OR_NEW_TOUR_RECEIVED);
							notification.setValue(tourId);
							mUiController.sendToAllClients(notification);

							mAppEventSender.sendPublicAppEventMessage("TourReq", "Received", "Tour_IND", null);
							mUiController.sendToAllClients(new StatusNotification(StatusNotification.Type.TOUR_REQUEST_TOUR_RECEIVED, tourId));
						}

						// Runs after the branch-specific notifications, so clients get the driver
						// update last.
						if ("AppMgr_new_job".equals(ctx) || "AppMgr_new_tour".equals(ctx)) {
							mUiController.sendDriverUpdateNotification();
						}
					}
				} else if (evt.mEvent.equals("Canceled_IND")) {
					if (evt.mData instanceof FvDataList) {
						FvDataList eventData = (FvDataList) evt.mData;

						if (eventData.getNumItems() > 0) {
							String orderId = eventData.findValueAsString("Job/JobID", "");
							String jobClassId = eventData.findValueAsString("Job/JobClassID", null);
							String jobItemNo = eventData.findValueAsString("Job/JobItemNo", "");
							// A JobAppState of "STARTED" makes the note critical and picks the
							// crit string, and a JobClassID of "1" picks the tour strings. For
							// example, a started tour with item number T7 gives level "critical"
							// and content sysnote_crit_tour + " T7".
							boolean isStarted = "STARTED".equals(eventData.findValueAsString("Job/JobAppState", null));
							boolean isTour = "1".equals(jobClassId);
							mUiController.sendTourJobCancelledNotification(orderId);
							mUiController.sendDriverUpdateNotification();

							String eventLevel = isStarted ? "critical" : "standard";
							String content;
							if (isTour) {
								content = this.mUiController.getContext().getResources().getString(isStarted ? R.string.sysnote_crit_tour : R.string.sysnote_msg_tour_cancelled) + " " + jobItemNo;
							} else {
								content = this.mUiController.getContext().getResources().getString(isStarted ? R.string.sysnote_crit_tourstop : R.string.sysnote_msg_stop_cancelled) + " " + jobItemNo;
							}

							// Cancelling a started job clears the stop id text in DataMgr. The
							// tour id text is cleared only when the job is a tour.
							if (isStarted) {
								if (isTour) getTourRenderer().setTourIdText2DataMgr("");
								getTourRenderer().setStopIdText2DataMgr("");
							}

							// Clearing happens before triggerAlarmValidityUpdate, so the view
							// request that follows no longer carries the cancelled tour's Id.
							if (TextUtils.equals(orderId, getActualTourId())) setActualTourId(null);

							triggerAlarmValidityUpdate();

							// The event time is milliseconds since the epoch as a decimal string,
							// and the message Type is fixed to "1".
							mAppEventSender.sendPublicAppEventMessage("SysNotifications", "Received", "REQ", new FvDataList.Builder("List").insertList(
									new FvDataList.Builder("message").insertString("Type", "1").insertString("Level", eventLevel)
											.insertString("Title", this.mUiController.getContext().getResources().getString(R.string.sysnote_type_orders))
											.insertString("Content", content)
											.insertString("EventTime", Long.toString(new Date().getTime()))
							).toFvList());
						}
					}
				}
			} else if (evt.mElement.equals("View")) {
				if (evt.mEvent.equals("Update_IND")) {
					if (evt.mData instanceof FvDataList) {
						FvDataList data = (FvDataList) evt.mData;
						if (data.getValueAsString("ViewName", "").equals(mTourRenderer.getAlarmValidityViewName())) {
							try {
								// If rendering throws, the error is logged and the signals keep
								// their previous values.
								boolean[] alarmValidity = mTourRenderer.renderAlarmValidity(data);
								updateAlarmValiditySignal(alarmValidity);
							} catch (Exception e) {
								Trace.e(TAG, "failed to render alarm validity", e);
							}
						}
					}
				}
			}
		} else if (evt.mService.equals("TourReq")) {
			if (evt.mElement.equals("Notify")) {
				if (evt.mEvent.equals("Available_IND")) {
					mUiController.sendToAllClients(new StatusNotification(StatusNotification.Type.TOUR_REQUEST_TOURS_AVAILABLE, ""));
				} else if (evt.mEvent.equals("NoTours_IND")) {
					mUiController.sendToAllClients(new StatusNotification(StatusNotification.Type.TOUR_REQUEST_NO_TOURS, ""));
				} else if (evt.mEvent.equals("Timeout_IND")) {
					mUiController.sendToAllClients(new StatusNotification(StatusNotification.Type.TOUR_REQUEST_TIMEOUT, ""));
				}
			}
		} else if (evt.mService.equals("DataMgr")) {
			if (evt.mElement.equals("Signal") && evt.mEvent.equals("Changed_IND") && evt.mData instanceof FvDataList) {
				FvDataList data = ((FvDataList) evt.mData);
				String signalName = data.getValueAsString("Name", "");
				String[] categoryRefIds = mTourRenderer.getAlarmValidityCategoryRefIds();
				if (categoryRefIds != null) {
					if (signalName.equals("int_alarm_validity_1") && categoryRefIds.length > 0) {
						GatsMacroSender.sendAppAlarmValidityMacro31(categoryRefIds[0], "int_alarm_validity_1");
					} else if (signalName.equals("int_alarm_validity_2") && categoryRefIds.length > 1) {
						GatsMacroSender.sendAppAlarmValidityMacro31(categoryRefIds[1], "int_alarm_validity_2");
					} else if (signalName.equals("int_alarm_validity_3") && categoryRefIds.length > 2) {
						GatsMacroSender.sendAppAlarmValidityMacro31(categoryRefIds[2], "int_alarm_validity_3");
					} else if (signalName.equals("int_alarm_validity_4") && categoryRefIds.length > 3) {
						GatsMacroSender.sendAppAlarmValidityMacro31(categoryRefIds[3], "int_alarm_validity_4");
					} else if (signalName.equals("int_alarm_validity_5") && categoryRefIds.length > 4) {
						GatsMacroSender.sendAppAlarmValidityMacro31(categoryRefIds[4], "int_alarm_validity_5");
					}
				}
			}
		}
	}

	/**
	 * Only QueryFailedException produces a failure reply. Other exceptions, such as a non-numeric
	 * id failing in Integer.valueOf, propagate to the caller without any reply.
	 */
	public void handleRequestData(Messenger messenger, RequestData requestData, int requestId) {
		try {
			Tour tour = queryTour(requestData);
			mUiController.sendReplySuccess(messenger, tour, requestId);
		} catch (QueryUtilities.QueryFailedException ex) {
			Trace.e(TAG, "Error Query Tour View", ex);
			mUiController.sendReplyFailure(messenger);
		}
	}

	/**
	 * Demo mode skips the query and the driver lookup and lets the renderer build a tour from
	 * nulls.
	 */
	private Tour queryTour(RequestData requestData) throws QueryUtilities.QueryFailedException {
		Tour tour = null;

		if (mUiController.isDemoModeEnabled()) {
			return mTourRenderer.createTour(null, null);
		}

		Driver driver = Application.getInstance().getDriver();

		// The request id must be numeric, because it is parsed as the view's Integer id and also
		// used to choose the view name.
		FvDataList fvList = QueryUtilities.queryTourView(mUiController.getTransactionManager(), Integer.valueOf(requestData.getId()), mTourRenderer.getTourViewName(requestData.getId()));

		tour = mTourRenderer.createTour(fvList, driver != null ? driver.getTours() : null);

		// When the renderer yields no tour, the client still gets a Tour with the requested id and
		// status 999 instead of nothing.
		if (tour == null) {
			tour = new Tour();
			tour.setUniqueId(requestData.getId());
			tour.setStatus(999);
		}

		return tour;
	}

	/**
	 * The id returned by the renderer is queried and sent back as the reply tour. A result of -1
	 * for a "Stop" change also triggers a driver update. Any exception returns false, even if a
	 * reply was already sent.
	 */
	public boolean handleChangeStatus(Messenger messenger, DriverAction data, int requestId) {
		try {
			final String type = data.getValue1();
			int abortingTourStopId = mTourRenderer.onStatusChange(type, data.getId(), data.getValue2(), mUiController.getTransactionManager(), mAppEventSender);
			handleRequestData(messenger, new RequestData(RequestData.Type.TOUR, String.valueOf(abortingTourStopId)), requestId);
			if (abortingTourStopId == -1 && "Stop".equals(type)) {
				mUiController.sendDriverUpdateNotification();
			}
			triggerAlarmValidityUpdate();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Value3 and the time stamp carry optional XML that is parsed into lists; if a string is
	 * empty, the renderer gets null. A reply is sent only when the renderer returns a shipment. A
	 * null result or any exception returns false without a reply.
	 */
	public boolean handleChangeShipmentData(TransactionManager transactionManager, int transactionId, Messenger messenger, DriverAction data, int requestId) {
		try {
			final String id = data.getId();
			final String type = data.getValue1();
			final String value2 = data.getValue2();
			final String valueAsXml = data.getValue3();
			final String distanceInfoAsXml = data.getTimeStamp();

			FvDataList distanceInfo = null;
			FvDataList changeData = null;

			if (! StringUtils.isEmpty(valueAsXml)) {
				changeData = (FvDataList) FvDataXmlStreamer.unstreamLight(new StringReader(valueAsXml));
			}

			if (! StringUtils.isEmpty(distanceInfoAsXml)) {
				distanceInfo = (FvDataList) FvDataXmlStreamer.unstreamLight(new StringReader(distanceInfoAsXml));
			}

			Shipment returnsShipment = mTourRenderer.onChangeShipmentData(transactionManager, transactionId, id, type, value2, changeData, distanceInfo);
			if (returnsShipment != null) {
				mUiController.sendReplySuccess(messenger, returnsShipment, requestId);
				return true;
			}
		}
		catch (Exception ex) {
		}

		return false;
	}

	/**
	 * Value2 must hold the XML of the new shipment. If it is empty, changeData stays null, the
	 * first read throws, and the outer catch returns false. Value3 optionally holds the ack XML.
	 */
	public boolean handleCreateAddShipment(TransactionManager transactionManager, int transactionId, Messenger messenger, DriverAction data, int requestId) {
		try {
			data.getId();
			final String type = data.getValue1();
			final String valueAsXml = data.getValue2();

			FvDataList changeData = null;

			if (! StringUtils.isEmpty(valueAsXml)) {
				changeData = (FvDataList) FvDataXmlStreamer.unstreamLight(new StringReader(valueAsXml));
			}

			String uniqueId = changeData.getValueAsString("uniqueId", "");
			String consOrderId = changeData.getValueAsString("consOrderId", "");
			String constItemNo = changeData.getValueAsString("constItemNo", "");
			String refItemNo = changeData.getValueAsString("refItemNo", "");
			changeData.getValueAsString( "stopUniqueId", "");
			changeData.getValueAsString( "newAufPosNr", "");
			String uniqueIdUnload = changeData.getValueAsString("uniqueIdUnload", "");
			String consOrderIdUnload = changeData.getValueAsString("consOrderIdUnload", "");
			String constItemNoUnload = changeData.getValueAsString("constItemNoUnload", "");
			changeData.getValueAsString("connStopUniqueId", "");
			changeData.getValueAsString("connNewAufPosNr", "");
			FvDataList tokens = (FvDataList) changeData.getItem("tokens");
			FvDataList connTokens = (FvDataList) changeData.getItem("connTokens");
			String ack2Send = changeData.getValueAsString( "ack2Send", "");
            String valueAs3Xml = data.getValue3();
			String tourUniqueId = changeData.getValueAsString("tourUniqueId", "");


			// Both order ids default to 1 if parsing fails. A failing unload parse leaves orderId
			// as already parsed: consOrderId "42" with consOrderIdUnload "x" gives orderId 42 and
			// orderIdUnload 1.
			long orderId = 1;
			long orderIdUnload = 1;

			try {
				orderId = Long.parseLong(consOrderId);
				if(!StringUtils.isEmpty(consOrderIdUnload)) {
					orderIdUnload = Long.parseLong(consOrderIdUnload);
				}
			} catch (Exception e) {}

			// Builds a message list with OrderId, ApplId 1 and GATSCtx 1. It is passed to
			// getJobContainerShipment where the macro 109 path passes the received message.
			FvDataList gatsMsg = new FvDataList.Builder("eventData")
					.insertLong("OrderId", orderId)
					.insertLong("ApplId", 1)
					.insertLong("GATSCtx", 1)
					.toFvList();

			// constItemNo is preferred; refItemNo is used only when constItemNo is empty.
			String consItemNo = !StringUtils.isEmpty(constItemNo) ? constItemNo : refItemNo;
			
			// uniqueId serves as the block id here, where the macro 109 path passes orderId-n.
			FvDataList customerItem = mTourRenderer.getJobContainerShipment(gatsMsg, orderId, consItemNo, tokens, uniqueId);
			if (customerItem != null) {

				// Sets StateID from type on the JobItem whose UniqueID matches. This edits the
				// list held inside customerItem, so the add query below includes it. A non-numeric
				// type is logged and the add goes on without a StateID.
				try {
					FvDataList items = (FvDataList)(customerItem.getItem("Items"));
					if (items != null) {
						for(int i=0; i<items.getNumItems(); i++) {
							FvDataList item = (FvDataList)(items.getItemAt(i));
							if (item.getFeature().equals("JobItem") && uniqueId.equals(item.getValueAsString("UniqueID", ""))) {
								item.insertItem(new FvDataLong("StateID", Long.parseLong(type)));
							}
						}
					}
				}
				catch (Exception ex) {
					Trace.e(TAG, "exception trying to update addshipment stateid", ex);
				}

				// The add is awaited before the ack, because the ack needs the new JobId. The ack
				// is sent only when the JobId, ack2Send and value3 are all present.
				Future<FvDataList> addFuture = QueryUtilities.queryAddShipment(transactionManager, transactionId, customerItem);

				FvDataList addResult = QueryUtilities.extractAddShipment(addFuture);

				if (addResult != null) {
					String jobId = addResult.findValueAsString("JobsInserted/JobId", "");

					if (!StringUtils.isEmpty(jobId) && !StringUtils.isEmpty(ack2Send) && !StringUtils.isEmpty(valueAs3Xml)) {
                        FvDataList ackData = (FvDataList) FvDataXmlStreamer.unstreamLight(new StringReader(valueAs3Xml));
                        mTourRenderer.onSendShipmentAck(transactionManager, transactionId, jobId, ack2Send, ackData);
					}
				}
			}

			// A second shipment is added only when uniqueIdUnload is set. It uses connTokens, the
			// unload order id and constItemNoUnload, with no fallback to refItemNo.
			if (!StringUtils.isEmpty(uniqueIdUnload)) {
				FvDataList gatsMsg2 = new FvDataList.Builder("eventData")
						.insertLong("OrderId", orderIdUnload)
						.insertLong("ApplId", 1)
						.insertLong("GATSCtx", 1)
						.toFvList();
				FvDataList customerItem2 = mTourRenderer.getJobContainerShipment(gatsMsg2, orderIdUnload, constItemNoUnload, connTokens, uniqueIdUnload);
				Future<FvDataList> addFuture2 = QueryUtilities.queryAddShipment(transactionManager, transactionId, customerItem2);
				QueryUtilities.extractAddShipment(addFuture2);

			}

            // The refreshed tour is sent only when tourUniqueId is given; without it the method
            // returns true and sends no reply. A missing tour gets the same status-999 placeholder
            // as in queryTour.
            if (!StringUtils.isEmpty(tourUniqueId)) {
                Driver driver = Application.getInstance().getDriver();

                FvDataList fvList = QueryUtilities.queryTourView(mUiController.getTransactionManager(), Integer.valueOf(tourUniqueId), mTourRenderer.getTourViewName(tourUniqueId));

                Tour tour = mTourRenderer.createTour(fvList, driver != null ? driver.getTours() : null);

                if (tour == null) {
                    tour = new Tour();
                    tour.setUniqueId(tourUniqueId);
                    tour.setStatus(999);
                }

                mUiController.sendReplySuccess(messenger, tour, requestId);
            }
			return true;
		} catch (Exception ex) {
			Trace.e(TAG, "Error creating added shipment", ex);
		}

		return false;
	}

	/**
	 * The data carries the job id in id, the ack package id in value1, the ack XML in value2 and
	 * an optional tour id in value3. The ack is sent before the tour is re-queried, so the reply
	 * reflects it.
	 */
	public boolean handleSendShipmentAck(TransactionManager transactionManager, int transactionId, Messenger messenger, DriverAction data, int requestId) {
		try {
			final String jobId = data.getId();
			final String ackPackageId = data.getValue1();
			final String valueAsXml = data.getValue2();
			final String tourId = data.getValue3();

			FvDataList changeData = null;

			if (! StringUtils.isEmpty(valueAsXml)) {
				changeData = (FvDataList) FvDataXmlStreamer.unstreamLight(new StringReader(valueAsXml));
			}

			mTourRenderer.onSendShipmentAck(transactionManager, transactionId, jobId, ackPackageId, changeData);

			if (!StringUtils.isEmpty(tourId)) {
				Driver driver = Application.getInstance().getDriver();

				FvDataList fvList = QueryUtilities.queryTourView(mUiController.getTransactionManager(), Integer.valueOf(tourId), mTourRenderer.getTourViewName(tourId));

				Tour tour = mTourRenderer.createTour(fvList, driver != null ? driver.getTours() : null);

				if (tour == null) {
					tour = new Tour();
					tour.setUniqueId(tourId);
					tour.setStatus(999);
				}

				mUiController.sendReplySuccess(messenger, tour, requestId);
			}
			return true;
		} catch (Exception ex) {
			Trace.e(TAG, "Error sending shipment ack", ex);
		}

		return false;
	}

	/**
	 * The archive query runs before the reply, and its JobID, which becomes null when missing or
	 * empty, is the id sent back. Tours are answered with status 999 and anything else with a
	 * TourStop in state DELETED. Any exception returns false without a reply.
	 */
	public boolean handleArchiveFinishedTourOrJob(Messenger messenger, DriverAction driverAction, int requestId, TransactionManager transactionManager, int transactionId) {
		try {

			boolean isTour = "Tour".equals(driverAction.getValue1());
			Future<FvDataList> ackQueryData = QueryUtilities.queryArchFinTour(transactionManager, transactionId, driverAction.getId());
			FvDataList result = QueryUtilities.extractArchFinTour(ackQueryData);
			String jobId = result.getValueAsString("JobID", null);

			if (isTour) {

				Tour tour = new Tour();
				tour.setUniqueId(StringUtils.isEmpty(jobId) ? null : jobId);
				tour.setStatus(999);
				mUiController.sendReplySuccess(messenger, tour, requestId);

				// Only a tour archive can reset the tracked tour; archiving a stop leaves it as it
				// is.
				if (TextUtils.equals(getActualTourId(), jobId)) setActualTourId(null);
			} else {
				TourStop tourStop = new TourStop();
				tourStop.setUniqueId(StringUtils.isEmpty(jobId) ? null : jobId);
				tourStop.setState(TourStop.State.DELETED);
				mUiController.sendReplySuccess(messenger, tourStop, requestId);
			}

			return true;

		} catch (Exception ex) {
		}

		return false;
	}

	/**
	 * A null renderer result returns false. Otherwise the method returns true, and replies only
	 * when the UI must be updated and a task exists.
	 */
	public boolean handleChecklistItem(Messenger messenger, DriverAction driverAction, int requestId) {

		TaskResult taskResult = mTourRenderer.handleChecklistItemWithResult(driverAction);

		if (taskResult != null) {
			if (taskResult.getResult() == TaskResult.ResultState.UPDATE_UI_REQUIRED && taskResult.getTask() != null) {
				mUiController.sendReplySuccess(messenger, taskResult.getTask(), requestId);
			}
			return true;
		}

		return false;
	}

	public TourRenderer getTourRenderer() {
		return this.mTourRenderer;
	}

	/**
	 * No event is sent on change; the new value takes effect at the next alarm validity request.
	 */
	public void setActualTourId(String newActualTourId) {
		this.mActualTourId = newActualTourId;
	}

	public String getActualTourId() {
		return this.mActualTourId;
	}

	/**
	 * Sends Update_REQ for the alarm validity view. Its Update_IND comes back through trigger()
	 * and is passed to updateAlarmValiditySignal, which closes the loop started in onLoad.
	 */
	private void triggerAlarmValidityUpdate() {
		String alarmValidityViewName = mTourRenderer.getAlarmValidityViewName();
		if (alarmValidityViewName != null) {
			FvDataList.Builder params =
					new FvDataList.Builder("ViewParameters")
							.insertString("Name", mTourRenderer.getAlarmValidityViewName());
			if (getActualTourId() != null) {
				params.insertString("Id", getActualTourId());
			}
			mAppEventSender.sendPublicAppEventMessage("Orders", "View", "Update_REQ", params.toFvList());
		}
	}

	/**
	 * A null array sets all five signals to "invalid". Otherwise only indexes that exist are
	 * written: [true, false] sets signal 1 to "valid" and signal 2 to "invalid" and leaves signals
	 * 3 to 5 unchanged. Each write can cause a Changed_IND that trigger() forwards as a macro.
	 */
	private void updateAlarmValiditySignal(boolean[] alarmValidity) {
		String alarmValidityViewName = mTourRenderer.getAlarmValidityViewName();
		if (alarmValidityViewName != null) {
			IDataMgr pm = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
			if (pm != null) {
				if (alarmValidity == null) {
					pm.setSignal("int_alarm_validity_1", new FvDataString("int_alarm_validity_1", "invalid"), mTourRenderer.getAlarmValidityViewName());
					pm.setSignal("int_alarm_validity_2", new FvDataString("int_alarm_validity_2", "invalid"), mTourRenderer.getAlarmValidityViewName());
					pm.setSignal("int_alarm_validity_3", new FvDataString("int_alarm_validity_3", "invalid"), mTourRenderer.getAlarmValidityViewName());
					pm.setSignal("int_alarm_validity_4", new FvDataString("int_alarm_validity_4", "invalid"), mTourRenderer.getAlarmValidityViewName());
					pm.setSignal("int_alarm_validity_5", new FvDataString("int_alarm_validity_5", "invalid"), mTourRenderer.getAlarmValidityViewName());
				} else {
					if (alarmValidity.length > 0) pm.setSignal("int_alarm_validity_1", new FvDataString("int_alarm_validity_1", alarmValidity[0] ? "valid" : "invalid"), mTourRenderer.getAlarmValidityViewName());
					if (alarmValidity.length > 1) pm.setSignal("int_alarm_validity_2", new FvDataString("int_alarm_validity_2", alarmValidity[1] ? "valid" : "invalid"), mTourRenderer.getAlarmValidityViewName());
					if (alarmValidity.length > 2) pm.setSignal("int_alarm_validity_3", new FvDataString("int_alarm_validity_3", alarmValidity[2] ? "valid" : "invalid"), mTourRenderer.getAlarmValidityViewName());
					if (alarmValidity.length > 3) pm.setSignal("int_alarm_validity_4", new FvDataString("int_alarm_validity_4", alarmValidity[3] ? "valid" : "invalid"), mTourRenderer.getAlarmValidityViewName());
					if (alarmValidity.length > 4) pm.setSignal("int_alarm_validity_5", new FvDataString("int_alarm_validity_5", alarmValidity[4] ? "valid" : "invalid"), mTourRenderer.getAlarmValidityViewName());
				}
			} else {
				Trace.e(TAG, "updateAlarmValiditySignal: no data mgr found");
			}
		}
	}
}
