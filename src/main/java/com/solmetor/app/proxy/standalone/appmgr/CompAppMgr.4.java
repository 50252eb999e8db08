package com.solmetor.app.proxy.standalone.appmgr;

import android.os.Messenger;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.proxy.standalone.R;
import com.solmetor.lib.proxy.common.appmgr.CompAppMgrBase;
import com.solmetor.lib.proxy.common.appmgr.QueryUtilities;
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;
import com.solmetor.lib.proxy.common.appmgr.drivertask.DriverTask;
import com.solmetor.lib.proxy.common.couplingctrl.CouplingCtrlHelper;
import com.solmetor.lib.proxy.common.couplingctrl.ICouplingCtrl;
import com.solmetor.lib.proxy.common.drvdata.DrvData;
import com.solmetor.lib.proxy.common.drvdata.IDrvData;
import com.solmetor.lib.proxy.common.tccalarms.ITccAlarmMgr;
import eu.ralvara.app.helper.AlarmHelper;
import eu.ralvara.common.model.CouplingState;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DrivingTimeSL;
import eu.ralvara.common.model.HistoryItem;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Trailer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Future;

public class CompAppMgr extends CompAppMgrBase
{
	/**
	 * Each resource id is resolved in input order. An id with no string resource makes getString
	 * throw.
	 */
	private ArrayList<String> transformResourcesToStrings(ArrayList<Integer> resourceIds)
	{
		ArrayList<String> msgs = new ArrayList<>();

		for (Integer id : resourceIds)
		{
			msgs.add(mContext.getString(id));
		}

		return msgs;
	}

	//--------------------------------------------------------------
	// Data Requests
	//--------------------------------------------------------------
	@Override
	protected Driver queryCurrentDriver() throws QueryUtilities.QueryFailedException
	{
		// Demo mode returns a prepared driver without starting any queries.
		if (FlavorConfig.isDemoModeEnabled())
		{
			return getDemoDriver();
		}
		else {
			// Every enabled query is started before any result is extracted, so the transactions
			// run at the same time and each extract call below waits only for its own result.
			Future<FvDataList> tourQuery = null;
			Future<FvDataList> jobsQuery = null;
			if (FlavorConfig.isToursEnabled()) {
				tourQuery = QueryUtilities.startQueryTourView(mTransactionMgr, 1, mTourHandler.getTourRenderer().getTourListViewName());
				// TourId 1 is a dummy value. In this case it is not used.
				jobsQuery = QueryUtilities.startQueryTourView(mTransactionMgr, 1, "JobHistory");
			}

			Future<FvDataList> msgsQuery = null;
			if( FlavorConfig.isMessagingEnabled() )
				msgsQuery = QueryUtilities.startQueryReceivedMessages(mTransactionMgr, mCompId);

			Future<FvDataList> cntNewMsgsQuery = null;
			if( FlavorConfig.isMessagingEnabled() )
				cntNewMsgsQuery = QueryUtilities.startQueryCntNewReceivedMessages(mTransactionMgr, mCompId);

			Future<FvDataList> cntNewAlarmsQuery = null;
			if( FlavorConfig.isAlarmsEnabled() )
				cntNewAlarmsQuery = QueryUtilities.startQueryCntNewReceivedAlarms(mTransactionMgr, mCompId);

			Future<FvDataList> alarmsQuery = null;
			if( FlavorConfig.isAlarmsEnabled() )
				alarmsQuery = QueryUtilities.startQueryReceivedAlarms(mTransactionMgr, mCompId);

			Future<FvDataList> cntNewSysNotesQuery = null;
			if( FlavorConfig.isSysNotificationsEnabled() )
				cntNewSysNotesQuery = QueryUtilities.startQueryCntNewReceivedSysNotes(mTransactionMgr, mCompId);

			Future<FvDataList> sysNotesQuery = null;
			if( FlavorConfig.isSysNotificationsEnabled() )
				sysNotesQuery = QueryUtilities.startQueryReceivedSysNotes(mTransactionMgr, mCompId);

			Future<FvDataList> currentTourQuery = null;
			if (mTourHandler.getActualTourId() != null) {
				// The actual tour id must be a numeric string; otherwise Integer.valueOf throws a
				// NumberFormatException, which is not caught in this method.
				currentTourQuery = QueryUtilities.startQueryTourView(mTransactionMgr, Integer.valueOf(mTourHandler.getActualTourId()), mTourHandler.getTourRenderer().getTourViewName(mTourHandler.getActualTourId()));
			}



			FvDataList tour = null;
			FvDataList jobs = null;
			FvDataList msgs = null;
			FvDataList cntNewMsgs = null;
			FvDataList cntNewAlarms = null;
			FvDataList alarms = null;
			FvDataList cntNewSysNotes = null;
			FvDataList sysNotes = null;
			FvDataList currentTour = null;

			// Tour and jobs are only extracted together; both are started under the same flag, so
			// with tours disabled both stay null and createTourList below receives a null list.
			if (tourQuery != null && jobsQuery != null) {
				tour = QueryUtilities.extractTourView(tourQuery);
				jobs = QueryUtilities.extractTourView(jobsQuery);
			}
			if (FlavorConfig.isMessagingEnabled())
				msgs = QueryUtilities.extractReceivedMessages(msgsQuery);
			if ( FlavorConfig.isMessagingEnabled())
				cntNewMsgs = QueryUtilities.extractCntNewReceivedMessages(cntNewMsgsQuery);
			if ( FlavorConfig.isAlarmsEnabled())
				cntNewAlarms = QueryUtilities.extractCntNewReceivedAlarms(cntNewAlarmsQuery);
			if ( FlavorConfig.isAlarmsEnabled())
				alarms = QueryUtilities.extractReceivedAlarms(alarmsQuery);
			if ( FlavorConfig.isSysNotificationsEnabled())
				cntNewSysNotes = QueryUtilities.extractCntNewReceivedSysNotes(cntNewSysNotesQuery);
			if ( FlavorConfig.isSysNotificationsEnabled())
				sysNotes = QueryUtilities.extractReceivedSysNotes(sysNotesQuery);
			if (currentTourQuery != null) {
				currentTour = QueryUtilities.extractTourView(currentTourQuery);
			}


			String driverId = "";
			IDataMgr dataMgr = (IDataMgr)com.torlerel.rt.core.Runtime.getComponent("DataMgr");
			if( dataMgr != null )
			{
				Signal signalDriver = dataMgr.getSignal("int_Driv1Id");
				if (signalDriver.getStatus() == SignalStatus.VALID) {
					driverId = signalDriver.getValue().getValue();
				}
			}

			IDrvData drvData = (IDrvData)com.torlerel.rt.core.Runtime.getComponent("CompDrvData");
			// When the flavor enables it, a non-null driver id from the truck replaces the id read
			// from the signal. The signal value stays in use if the truck reports null.
			if(FlavorConfig.isDriverIdFromTruckEnabled() && drvData != null)
			{
				String driverIdFromTruck = drvData.getDriverIdFromTruck();
				if(driverIdFromTruck != null)
				{
					driverId = driverIdFromTruck;
				}
			}

			Driver driver = new Driver();
			// Only a single driver is modelled, so the unique id is always "99".
			driver.setUniqueId("99"); // single driver
			driver.setDriverCardNumber(driverId);

			driver.setCustomStatus(mContext.getString(R.string.status_online));
			driver.setCustomStatusColor(FlavorConfig.getCustomStatusColor());

			driver.setMissingPermissions(getMissingPermissions());
			driver.setMissingUpdaterPermissions(getMissingUpdaterPermissions());

			// The driver data is looked up by card number, which is an empty string when no valid
			// driver id was found.
			DrvData currentDrvData = drvData != null ? drvData.getDrvData(driver.getDriverCardNumber()) : null;
			if (currentDrvData != null) {
				driver.setName(currentDrvData.getCurDriverName());
				driver.setTagIdDLCheck(currentDrvData.getCurDrvLicTag());

				Date lastCheckDate = null;
				if (currentDrvData.getLastDrvLicCheck() != null) {
					lastCheckDate = currentDrvData.getLastDrvLicCheck();
				}
				Integer checkIntervalDays = null;
				if (currentDrvData.getDrvLicCheckInt() != null) {
					checkIntervalDays = currentDrvData.getDrvLicCheckInt();
				}
				// The next licence check is the last check plus the interval in days. For example,
				// day 350 of a non-leap year plus 30 days rolls over to day 15 of the following
				// year.
				if (lastCheckDate != null && checkIntervalDays != null) {
					Calendar calc = Calendar.getInstance();
					calc.setTime(lastCheckDate);
					calc.add(Calendar.DAY_OF_YEAR, checkIntervalDays);
					driver.setDateNextDLCheck(calc.getTime());
				} else if (!StringUtils.isEmpty(currentDrvData.getCurDrvLicTag())) {
					driver.setDateNextDLCheck(new Date());
				} else {
					driver.setDateNextDLCheck(null);
				}
			} else {
				driver.setName(null);
				driver.setTagIdDLCheck(null);
				driver.setDateNextDLCheck(null);
			}

			ICouplingCtrl couplingCtrl = (ICouplingCtrl)com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
			if (couplingCtrl != null) {
				CouplingState couplingState = couplingCtrl.getCurrentCouplingState();
				if (couplingState != null) {
					driver.setActualTrailer(getCurrentTrailer(couplingState));
					driver.setActualVehicle(getCurrentVehicle(couplingState));
				}
				driver.setTrailers(CouplingCtrlHelper.getLegacyAssetList(couplingCtrl.getTrailerMruList()));
				driver.setVehicles(CouplingCtrlHelper.getLegacyAssetList(couplingCtrl.getTruckMruList()));
			}

			if (FlavorConfig.isTruckCouplingEnabled()) {
				driver.setTruckCouplingEnabled(true);
			}
			if (FlavorConfig.isTrailerCouplingEnabled()) {
				driver.setTrailerCouplingEnabled(true);
			}

			driver.setTours(mTourHandler.getTourRenderer().createTourList(tour));

			if (currentTour != null) {
				driver.setActualTour(mTourHandler.getTourRenderer().createTour(currentTour, driver.getTours()));
			}

			ArrayList<HistoryItem> history = new ArrayList<HistoryItem>();
			int numNewMsgs = 0;
			if (cntNewMsgs != null) {
				// Only the last row's count is kept. If a row fails to parse, the error is logged
				// and the previous value (initially 0) remains.
				for (IFvData rowData : cntNewMsgs) {
					try {
						FvDataList row = (FvDataList) rowData;
						numNewMsgs = Integer.valueOf(row.getValueAsString("cnt", "0"));
					} catch (Exception e ) {
						Trace.e(CompAppMgrBase.class.getSimpleName(), "Failed to read new message count", e);
					}
				}
			}
				if( msgs != null )
				{
					for (IFvData rowData : msgs) {
					try {
						FvDataList row = (FvDataList) rowData;
						String text = row.getValueAsString("Content", "");

						// A missing CreationTime becomes epoch 0. The summary is cut to at most
						// 100 characters, and only State "1" counts as read; the default "2" means
						// unread.
						HistoryItem item = new HistoryItem(
								new Date(Long.valueOf(row.getValueAsString("CreationTime", "0"))), // DateTime
								1, // Type: message
								text.substring(0, Math.min(100, text.length())), // Summary
								row.getValueAsString("State", "2").equals("1"), // isRead
								null, // ObjectNumber
								null); // ObjectStateID

						// Add the entry
						history.add(item);
					}
					catch (Exception e)
					{
						Trace.e(CompAppMgrBase.class.getSimpleName(), "Failed to insert message in history", e);
					}
				}
			}


			FvDataList jobList = null;
			if (jobs != null)
				jobList = jobs.findItem("ViewBindings/JobList/Model", FvDataList.class);

			TourRenderer tourRenderer;
			int numNewJobs = 0;

			// The renderer is fetched once, inside the condition. If the renderer or the job list
			// is null, no job entries are added and the new-job count stays 0.
			if (jobList != null && (tourRenderer = mTourHandler.getTourRenderer()) != null) {
				for (IFvData rowData : jobList) {
					try {
						FvDataList row = (FvDataList) rowData;
						int jobType;
						// A missing ClassID defaults to "1" and is treated as a tour; any other
						// value is treated as a stop.
						if (row.getValueAsString("ClassID", "1").equals("1"))
							jobType = 3; // tour
						else
							jobType = 2; // stop

						String jobName = "";
						if (jobType == 3) {
							jobName = tourRenderer.createTourName(row, "Doc", "ItemNo");
						} else {
							jobName = tourRenderer.createStopName(row, "Doc", "ItemNo");
						}

						HistoryItem item = new HistoryItem(
								new Date(Long.valueOf(row.getValueAsString("CreationTime", "0"))), // DateTime
								jobType, // Type
								jobName, // Summary, concatenate doc number and item number
								row.getValueAsString("StateID", "0").equals("0"), // isRead
								row.getValueAsString("ItemNo", ""), // ObjectNumber
								row.getValueAsString("StateID", "0")); // ObjectStateID

						// Add the entry
						history.add(item);

						// Count the new jobs
						if (row.getValueAsString("StateID", "0").equals("0")) {
							numNewJobs++;
						}
					}
					catch (Exception e)
					{
						Trace.e(CompAppMgrBase.class.getSimpleName(), "Failed to insert job in history", e);
					}
				}
			}

			int numNewAlarms = 0;
			if (cntNewAlarms != null) {
				for (IFvData rowData : cntNewAlarms) {
					try {
						FvDataList row = (FvDataList) rowData;
						numNewAlarms = Integer.valueOf(row.getValueAsString("cnt", "0"));
					} catch (Exception e) {
						Trace.e(CompAppMgrBase.class.getSimpleName(), "Failed to read new alarm count", e);
					}
				}
			}
				if (FlavorConfig.isAlarmsEnabled() && alarms != null) {
					for (IFvData rowData : alarms) {
						try {
							FvDataList row = (FvDataList) rowData;
							String customMsg = row.getValueAsString("Asset", "");
							String content = row.getValueAsString("Content", "");
							// A non-numeric Type throws here. The catch below then logs the error
							// and skips only this alarm.
							int alarmType = Integer.valueOf(row.getValueAsString("Type", "0"));
							// Alarm types 1, 2 and 8 map to history types 5, 6 and 10. Every other
							// alarm type maps to 4.
							int type = 4;
							if (alarmType == 1) {
								type = 5;
							} else if (alarmType == 2) {
								type = 6;
							} else if (alarmType == 8) {
								type = 10;
							}
							String summary = AlarmHelper.getAlarmSummaryText(getContext(), alarmType, customMsg, content);

							HistoryItem item = new HistoryItem(
									new Date(Long.valueOf(row.getValueAsString("CreationTime", "0"))), // Date
									type, // type
									summary.substring(0, Math.min(100, summary.length())), // Summary
									row.getValueAsString("State", "0").equals("1"), // isRead
									null, // ObjectNumber
									null); // ObjectStateID

							// Add the entry
							history.add(item);
						} catch (Exception e) {
							Trace.e(CompAppMgrBase.class.getSimpleName(), "Failed to insert alarm in history", e);
						}
					}
				}

			int numNewSysNotes = 0;
			if (cntNewSysNotes != null) {
				for (IFvData rowData : cntNewSysNotes) {
					try {
						FvDataList row = (FvDataList) rowData;
						numNewSysNotes = Integer.valueOf(row.getValueAsString("cnt", "0"));
					} catch (Exception e) {
						Trace.e(CompAppMgrBase.class.getSimpleName(), "Failed to read new sysnote count", e);
					}
				}
			}

			int numNewSysNotesCritical = 0;
			String summaryLastCritical = null;
				if (FlavorConfig.isSysNotificationsEnabled() && sysNotes != null) {
					for (IFvData rowData : sysNotes) {
						try {
							FvDataList row = (FvDataList) rowData;
							String content = row.getValueAsString("Content", "");
							String level = row.getValueAsString("Level", "standard");
							// Type "1" maps to history type 8; any other value, including a
							// missing one, maps to 7.
							int type = (row.getValueAsString("Type", "0").equals("1") ?
									8 :
									7);
							boolean isRead = row.getValueAsString("State", "0").equals("1");
							if (isRead && !StringUtils.isEmpty(level) && level.equals("critical")) {
								numNewSysNotesCritical++;
								// The first matching critical note gives a summary with its
								// content. A second or later match replaces it with the generic
								// "multiple" text, so the content of only one note is ever shown.
								if (summaryLastCritical == null) {
									summaryLastCritical = mContext.getResources().getString(R.string.sysnote_critical) + " " + content;
								} else {
									summaryLastCritical = mContext.getResources().getString(R.string.sysnote_critical_multiple);
								}
							}

							HistoryItem item = new HistoryItem(
									new Date(Long.valueOf(row.getValueAsString("CreationTime", "0"))), // Date
									type, // type
									content.substring(0, Math.min(100, content.length())), // Summary
									isRead, // isRead
									null, // ObjectNumber
									null); // ObjectStateID

							// Add the entry
							history.add(item);
						} catch (Exception e) {
							Trace.e(CompAppMgrBase.class.getSimpleName(), "Failed to insert sysnote in history", e);
						}
					}
				}

			// sort lists
			Collections.sort(history, new HistoryItem.DateComparator());

			// set lists
			driver.setEventHistory(history);

			// set counters
			driver.setNumNewMsgs(numNewMsgs);
			driver.setNumNewJobs(numNewJobs);
			driver.setNumNewAlarms(numNewAlarms);
			driver.setNumNewSysNotes(numNewSysNotes, numNewSysNotesCritical, summaryLastCritical);


			ArrayList<Task> taskList = new ArrayList<>();
			// One task is created per driver task, in the same order.
			for ( DriverTask driverTask : mDriverTasks)
			{
				taskList.add(driverTask.createTask());
			}
			driver.setTasks(taskList);

			driver.setConfig(getConfigItems());

			driver.setAppFlavor("standard");

			if (FlavorConfig.getCustomMessages() != null)
				driver.setCustomMessages(transformResourcesToStrings(FlavorConfig.getCustomMessages()));

			ArrayList<ListItem> chatPartners = new ArrayList<>();
			// The chat partner list always holds a single dispatch entry with id "1".
			chatPartners.add(ListItem.createDummy("1", mContext.getString(R.string.dispatch), null));
			driver.setChatPartners(chatPartners);

			// Each driver query also pushes the current connection status.
			sendConnectionStatus();

			return driver;
		}
	}


	//--------------------------------------------------------------
	// Driving Times
	//--------------------------------------------------------------
	@Override
	protected void handleRequestDrivingTimes(Messenger _replyTo, RequestData _requestData, int _requestId)
	{
		Trace.d(CompAppMgrBase.class.getSimpleName(), "APP: -> RequestData: DrivingTimes");
		try
		{
			if (FlavorConfig.isDemoModeEnabled())
				sendReplySuccess(_replyTo, getDemoDrivingData(), _requestId);
			else
			{
				IDrvData drvData = (IDrvData)com.torlerel.rt.core.Runtime.getComponent("CompDrvData");
				sendReplySuccess(_replyTo,
						drvData != null
						? drvData.getDrivingTime(null, DrivingTimeSL.DataRequests.INIT.toString().equals(_requestData.getId()))
						: null, _requestId);
			}
		}
		catch (Exception e)
		{
			Trace.e(CompAppMgrBase.class.getSimpleName(), "Error Request DrivingTimes", e);
			sendReplyFailure(_replyTo);
		}
	}//handleRequestDrivingTimes()


	//--------------------------------------------------------------
	// Trailer
	//--------------------------------------------------------------
	@Override
	protected void handleRequestTrailer(Messenger _replyTo, RequestData _requestData, int _requestId)
	{
		Trace.d(CompAppMgrBase.class.getSimpleName(), "APP: -> RequestData: Trailer");
		// TODO implement usage of assetId from data
		replyWithTrailer(_replyTo, _requestData.getId(), _requestId);
	}

	//--------------------------------------------------------------
	// Trailer Handling
	//--------------------------------------------------------------
	private void coupleTrailer(String trailerId)
	{
		ICouplingCtrl couplingCtrl = (ICouplingCtrl)com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
		if (couplingCtrl != null) {
			// An empty trailer id means decouple. Coupling is done without a user profile, and the
			// cached data of the new trailer is invalidated.
			if (!StringUtils.isEmpty(trailerId)) {
				// couple without a user profile
				couplingCtrl.couple(null, null, trailerId, null);

				// explicitly invalidate the trailer data
				invalidateTrailerData(trailerId);
			} else {
				decoupleTrailer();
			}
		}

		// The trailer id signal and the alarm list are updated even if the coupling component is
		// missing.
		updateTrailerIdSignal(trailerId);

		ITccAlarmMgr alarmMgr = (ITccAlarmMgr)com.torlerel.rt.core.Runtime.getComponent("CompTccAlarmMgr");
		if (alarmMgr != null) {
			alarmMgr.updateAlarmList("");
		}
	}//coupleTrailer()

	private void decoupleTrailer()
	{
		ICouplingCtrl couplingCtrl = (ICouplingCtrl)com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
		CouplingState couplingState = couplingCtrl != null ? couplingCtrl.getCurrentCouplingState() : null;
		if (couplingState != null) {
			String currentTrailerName = CouplingCtrlHelper.getCurrentTrailerNameFromCouplingState(couplingState);
			String requestedTrailerName = CouplingCtrlHelper.getRequestedTrailerNameFromCouplingState(couplingState);
			// The currently coupled trailer is preferred. The requested trailer is decoupled only
			// if no current trailer name is set.
			if (!StringUtils.isEmpty(currentTrailerName)) {
				couplingCtrl.decoupleTrailer(currentTrailerName);

				// explicitly invalidate the trailer data
				invalidateTrailerData(currentTrailerName);
			} else if (!StringUtils.isEmpty(requestedTrailerName)) {
				couplingCtrl.decoupleTrailer(requestedTrailerName);

				// explicitly invalidate the trailer data
				invalidateTrailerData(requestedTrailerName);
			}
		}

		// The trailer id signal is cleared even when there was nothing to decouple.
		updateTrailerIdSignal("");

		ITccAlarmMgr alarmMgr = (ITccAlarmMgr)com.torlerel.rt.core.Runtime.getComponent("CompTccAlarmMgr");
		if (alarmMgr != null) {
			alarmMgr.updateAlarmList("");
		}
	}//decoupleTrailer()

	private Trailer getCurrentTrailer(CouplingState couplingState)
	{
		Trailer trailer = new Trailer();
		// Callers may pass null to have the current state fetched here. If it is still null, the
		// returned trailer carries only the tabs.
		if (couplingState == null) {
			ICouplingCtrl couplingCtrl = (ICouplingCtrl)com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
			couplingState = couplingCtrl != null ? couplingCtrl.getCurrentCouplingState() : null;
		}
		if (couplingState != null) {
			String currentTrailerName = CouplingCtrlHelper.getCurrentTrailerNameFromCouplingState(couplingState);

			trailer.setRequestedName(CouplingCtrlHelper.getRequestedTrailerNameFromCouplingState(couplingState));
			trailer.setRequestedState(CouplingCtrlHelper.getRequestedTrailerStateFromCouplingState(couplingState));
			trailer.setUseCouplingCtrl(true);

			// Without a current trailer name, the id and name are cleared explicitly, while the
			// requested name and state are still reported.
			if (currentTrailerName != null) {
				trailer.setUniqueId(currentTrailerName);
				trailer.setName(currentTrailerName);
			} else {
				trailer.setUniqueId(null);
				trailer.setName(null);
			}
		}

		// The tab list follows the order of these checks, and each id is added only when its
		// flavor flag is set.
		ArrayList<Integer> tabs = new ArrayList<>();
		if (FlavorConfig.showTrailerTemperature()) {
			tabs.add(Integer.valueOf(8));
		}
		if (FlavorConfig.showTrailerEBS()) {
			tabs.add(Integer.valueOf(1));
		}
		if (FlavorConfig.showTrailerTPMS()) {
			tabs.add(Integer.valueOf(4));
		}
		if (FlavorConfig.showTrailerBBV()) {
			tabs.add(Integer.valueOf(5));
		}
		trailer.setTabs(tabs);

		return trailer;
	}//getCurrentTrailer()

	private void replyWithTrailer(Messenger replyTo, String asset, int requestId)
	{
		// The current trailer is sent as the reply, and the asset argument does not affect it.
		sendReplySuccess(replyTo, getCurrentTrailer(null), requestId);
	}//replyWithTrailer()
}//class CompAppMgr
