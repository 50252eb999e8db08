package com.solmetor.app.proxy.standalone.appmgr;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.proxy.standalone.ICompDrivingTime;
import com.solmetor.app.proxy.standalone.R;
import com.solmetor.lib.proxy.common.appmgr.CompAppMgrBase;
import com.solmetor.lib.proxy.common.appmgr.drivertask.DriverTask;
import com.solmetor.lib.proxy.common.appmgr.renderer.DemoTourRenderer;
import eu.ralvara.app.helper.AlarmHelper;
import eu.ralvara.common.model.Alarm;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.DrivingTime;
import eu.ralvara.common.model.Ebs;
import eu.ralvara.common.model.HistoryItem;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.SystNotification;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.Vehicle;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CompAppMgr extends CompAppMgrBase {


    private DemoMessages demoMessages;
    private int mDemoState = 0;

    /**
     * Work status and its hour and minute offsets used when building a demo driver.
     */
    private static class DemoDriverParameters {
        final int workStatus;
        final int workStatusHourOffset;
        final int workStatusMinuteOffset;

        private DemoDriverParameters(int workStatus, int workStatusHourOffset, int workStatusMinuteOffset) {
            this.workStatus = workStatus;
            this.workStatusHourOffset = workStatusHourOffset;
            this.workStatusMinuteOffset = workStatusMinuteOffset;
        }
    }



    /**
     * Builds a complete demo driver with a fixed trailer and vehicle, demo driving times, a merged
     * event history, counters, tasks, config, custom messages, a chat partner and tours.
     */
    private Driver getSpecificDemoDriver(DemoDriverParameters params) {
        Driver drv = new Driver();
        drv.setUniqueId("99");
        drv.setMissingPermissions(this.getMissingPermissions());
        drv.setAppFlavor("standard");
        // The stored user name becomes the driver name, or "n/a" if none is cached.
        String operator = PreferenceManager.getDefaultSharedPreferences(mContext).getString("cache.username", "n/a");
        DrivingTime drvTime = new DrivingTime();
        drv.setName(operator);
        drv.setDriverCardNumber(null);
        drv.setCustomStatus(this.mContext.getString(R.string.status_online));
        Calendar cur = Calendar.getInstance();
        drv.setDrivingTimeData(getDemoDrivingData());
        // Demo trailer
        updateTrailerIdSignal("GM-BA 2016");
        Trailer trailer = new Trailer();
        trailer.setUniqueId("GM-BA 2016");
        trailer.setName("GM-BA 2016");
        trailer.setTabs(new ArrayList<>());
        drv.setActualTrailer(trailer);
        // Trailer list
        ArrayList<ListItem> trailers = new ArrayList<>();
        trailers.add(ListItem.createDummy("automatic", mContext.getString(R.string.automatic), null));
        drv.setTrailers(trailers);
        // Demo vehicle
        Vehicle vehicle = new Vehicle();
        vehicle.setUniqueId("UL-ET 1008");
        vehicle.setName("UL-ET 1008");
        drv.setActualVehicle(vehicle);
        ArrayList<HistoryItem> hlist = new ArrayList<>();
        Tour activeTour = mTourHandler.getTourRenderer().createTour(null, null);
        // The tour's read flag is true when its status is 12 or lower.
        HistoryItem infoItem = new HistoryItem(new Date(), 3, activeTour.getName(), activeTour.getStatus() <= 12, null, null);
        hlist.add(infoItem);
        DemoAlarms alarms = getDemoAlarms();
        // A null or empty alarm list adds no history entries.
        if (alarms.getAlarms().getAlarms() != null && alarms.getAlarms().getAlarms().size() > 0) {
            for (Alarm a : alarms.getAlarms().getAlarms()) {
                // Alarm types without their own mapping fall back to history entry type 4.
                int alarmEntryType = 4;
                if (a.getType() == 1) {
                    alarmEntryType = 5;
                } else if (a.getType() == 2) {
                    alarmEntryType = 6;
                } else if (a.getType() == 7) {
                    alarmEntryType = 9;
                } else if (a.getType() == 8) {
                    alarmEntryType = 10;
                }
                String summaryText = AlarmHelper.getAlarmSummaryText(this.getContext(), a.getType(), a.getAsset(), a.getMessage());
                boolean readState = a.getState() == 1;
                // Summaries are capped at 100 characters. Shorter texts, including empty ones, are
                // kept whole.
                String shorterSummary =  summaryText.substring(0, Math.min(100, summaryText.length()) );
                HistoryItem histAlarmItem = new HistoryItem(a.getTimestamp(), alarmEntryType, shorterSummary, readState, null, null);
                hlist.add(histAlarmItem);
            }
        }
        DemoSysNotes sysNotes = this.getDemoSysNotes();
        if (sysNotes.getSysNotes().getSysNotes() != null && sysNotes.getSysNotes().getSysNotes().size() > 0) {
            for (SystNotification s : sysNotes.getSysNotes().getSysNotes()) {
                // System notes of type 1 become entry type 8, and all others become type 7.
                int sysNotesEntryType = s.getType() == 1 ? 8 : 7;
                boolean sysReadState = s.getState() == 1;
                String summaryText = s.getMessage();
                String shorterSummary =  summaryText.substring(0, Math.min(100, summaryText.length()) );
                HistoryItem histSysNoteItem = new HistoryItem(s.getTimestamp(), sysNotesEntryType, shorterSummary, sysReadState, null, null);
                hlist.add(histSysNoteItem);
            }
        }
        DemoMessages msgs = this.getDemoMessages();
        // Messages may be absent entirely. In that case the new-message count below falls back to
        // 0.
        if (msgs != null && msgs.getMessages() != null && msgs.getMessages().size() > 0) {
            for (eu.ralvara.common.model.Message m : msgs.getMessages()) {
                int msgEntryType = 1;
                boolean msgReadState = m.getState() == 1;
                String summaryText = m.getContent();
                String shorterSummary =  summaryText.substring(0, Math.min(100, summaryText.length()) );
                HistoryItem histMsgItem = new HistoryItem(m.getCreateTime(), msgEntryType, shorterSummary, msgReadState, null, null);
                hlist.add(histMsgItem);
            }
        }
        // Sorting happens after alarms, system notes and messages are merged. This keeps the
        // history ordered by date whatever order the sources were added in.
        Collections.sort(hlist, new HistoryItem.DateComparator());
        drv.setEventHistory(hlist);
        // Set new items summary
        drv.setNumNewJobs(DemoTourRenderer.getNumNewTours());
        drv.setNumNewAlarms(this.getDemoAlarms().getNumNewAlarms());
        drv.setNumNewMsgs(msgs != null ? msgs.getNumNewMessages() : 0);
        // Work status 4 adds the cancellation note with flag 1. All other states pass no note.
        if (params.workStatus == 4) {
            drv.setNumNewSysNotes(this.getDemoSysNotes().getNumNewSysNotes(), 1, "Der aktive Auftrag wurde storniert!");
        } else {
            drv.setNumNewSysNotes(this.getDemoSysNotes().getNumNewSysNotes(), 0, null);
        }
        // Demo tasks
        ArrayList<Task> loc = new ArrayList<>();
        // One task is created per registered driver task, in list order.
        for (DriverTask st : mDriverTasks) {
            loc.add(st.createTask());
        }
        drv.setTasks(loc);
        // Demo config
        drv.setConfig(getConfigItems());
        // Demo custom messages
        ArrayList<String> customMsg = new ArrayList<>();
        customMsg.add(this.mContext.getString(R.string.police_check));
        customMsg.add(this.mContext.getString(R.string.break_start));
        customMsg.add(this.mContext.getString(R.string.break_end));
        customMsg.add(this.mContext.getString(R.string.accident));
        customMsg.add(this.mContext.getString(R.string.customs));
        drv.setCustomMessages(customMsg);
        // Demo chat partners
        ArrayList<ListItem> cp = new ArrayList<>();
        cp.add(ListItem.createDummy("1", this.mContext.getString(R.string.dispatch), null));
        drv.setChatPartners(cp);

        // These tour objects are created fresh here and are separate from the tour used for the
        // history entry above.
        drv.setTours(mTourHandler.getTourRenderer().createTourList(null));
        drv.setActualTour(mTourHandler.getTourRenderer().createTour(null, null));

        // Every demo driver build also sends the connection status as a side effect.
        sendConnectionStatus();
        return drv;
    }

    private DrivingTime getDrivingTimeData() {
        // The component is looked up by name. If it is absent or has no data, an empty DrivingTime
        // flagged as failed is returned, so callers always receive an object.
        ICompDrivingTime comp = (ICompDrivingTime) com.torlerel.rt.core.Runtime.getComponent("DRVTime");
        DrivingTime dt = comp != null ? comp.getCurrentDrivingTimeData() : null;
        if (dt != null) {
            dt.setUpdateInterval(10);
        } else {
            // Create empty dt with "data failed" flag
            dt = new DrivingTime();
            dt.setDataFailure(true);
            dt.setUpdateInterval(10);
        }
        return dt;
    }

    private DrivingTime getDemoDrivingData() {
        DrivingTime data = new DrivingTime();
        // Demo data uses an update interval of 1, while live data uses 10.
        data.setUpdateInterval(1);
        data.setDataFailure(false);
        // The even and odd demo states alternate between two fixed sample sets.
        if ((mDemoState % 2) == 0) {
            // Sample values for demo driving time
            data.setBlockDrivingTimeLeft(160);
            data.setDrivingTimeTodayLeft(402);
            data.setAddDrivingTimeLeft(1);
            data.setBlockBreakTimeLeft(45);
            data.setRestTimeDay(660);
            data.setRestTimeReductionLeft(1);
            data.setSumWorkTimeToday(98);
            data.setSumWorkTimeAndDriveToday(428);
            data.setDrivingTimeWeekLeft(612);
            data.setDrivingTime2WeeksLeft(1423);
            data.setWorkTimeWeek(234);
            data.setBlockWorkDriveUsed(133);
            data.setBlockWorkTimeLeft(160);
            // Current working status (for app)
            int state = mDemoState % 5;
            data.setOBUWorkStatus(state);
            data.setOBUWorkStatusTimestamp(new Date().getTime());
            data.setTCOWorkStatus(state);
            data.setTcoStateSince(new Date().getTime());
            data.setDayWorkDrvLeft(320);
            data.setBlockWorkDriveLeft(120);
            data.setBlockWorkUsed(89);
            Calendar curScheduleStart = Calendar.getInstance();
            curScheduleStart.add(Calendar.HOUR_OF_DAY, -6);
            Calendar curScheduleEnd = Calendar.getInstance();
            curScheduleEnd.add(Calendar.HOUR_OF_DAY, 3);
            // The shift runs from six hours ago to three hours ahead, stored in epoch seconds.
            data.setShiftStart(curScheduleStart.getTimeInMillis() / 1000);
            data.setShiftEnd(curScheduleEnd.getTimeInMillis() / 1000);
        } else if ((mDemoState % 2) == 1) {
            data.setBlockDrivingTimeLeft(87);
            data.setDrivingTimeTodayLeft(123);
            data.setAddDrivingTimeLeft(0);
            data.setBlockBreakTimeLeft(13);
            data.setRestTimeDay(786);
            data.setRestTimeReductionLeft(2);
            data.setSumWorkTimeToday(156);
            data.setSumWorkTimeAndDriveToday(574);
            data.setDrivingTimeWeekLeft(454);
            data.setDrivingTime2WeeksLeft(876);
            data.setWorkTimeWeek(143);
            data.setBlockWorkDriveUsed(183);
            data.setBlockWorkTimeLeft(53);
            data.setDayWorkDrvLeft(123);
            data.setBlockWorkDriveLeft(53);
            data.setBlockWorkUsed(0);
            // Current working status (for app)
            int state = mDemoState % 5;
            data.setOBUWorkStatus(state);
            data.setOBUWorkStatusTimestamp(new Date().getTime());
            data.setTCOWorkStatus(state);
            data.setTcoStateSince(new Date().getTime());
            Calendar curScheduleStart = Calendar.getInstance();
            curScheduleStart.add(Calendar.HOUR_OF_DAY, -6);
            Calendar curScheduleEnd = Calendar.getInstance();
            curScheduleEnd.add(Calendar.HOUR_OF_DAY, 3);
            data.setShiftStart(curScheduleStart.getTimeInMillis() / 1000);
            data.setShiftEnd(curScheduleEnd.getTimeInMillis() / 1000);
        }
        return data;
    }

    /**
     * Copies the server-calculated remaining driving times into the driver's DrivingTime. Every
     * failed check logs and returns early, so the existing values stay unchanged unless all checks
     * pass.
     */
    private void setDriveTimes(Driver driver, FvDataList data) {
        String methodName = "setDriveTimes";
        FvDataList fvRemainingDriveTimeData = data.getItem("int_RemainingDriveTimeData", FvDataList.class);
        if (fvRemainingDriveTimeData == null) {
            Trace.e("CompAppMgrBase", methodName + ": fvRemainingDriveTimeData == null");
            return;
        }
        String drvCardNbr = fvRemainingDriveTimeData.getValueAsString("DriverId", null);
        if (drvCardNbr == null) {
            Trace.e("CompAppMgrBase", methodName + ": driverId == null");
            return;
        } else {
            // The card number is cleaned before comparing. Only data for the card the driver
            // currently holds is applied.
            drvCardNbr = StringUtils.cleanMoreInvalidCharsFromString(drvCardNbr);
            String currentDriverNbr = driver.getDriverCardNumber();
            if (!drvCardNbr.equals(currentDriverNbr)) {
                Trace.e("CompAppMgrBase", methodName + ": driver id mismatch");
                return;
            }
        }
        // When the field is missing, the default is the literal text "null". It fails to parse
        // below, so the method returns.
        String srvCalcTimeStr = fvRemainingDriveTimeData.getValueAsString("SrvCalcTime", "null");
        long srvTime = 0;
        if (srvCalcTimeStr != null) {
            // A single "-" marks a value the server could not provide. The whole update is
            // skipped.
            if (srvCalcTimeStr.equals("-")) {
                Trace.e("CompAppMgrBase", methodName + ": SrvCalcTime invalid");
                return;
            }
            // The server time is read as UTC with minute precision. It is then turned into epoch
            // seconds so it can be compared with now, which is also in seconds.
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date srvCalcTimeDate = format.parse(srvCalcTimeStr);
                srvTime = srvCalcTimeDate.getTime() / 1000;
            } catch (Exception e) {
                Trace.e("CompAppMgrBase", "Could not parse SrvCalcTime: " + srvCalcTimeStr, e);
                return;
            }
        }
        long now = System.currentTimeMillis() / 1000;
        // Data calculated more than 24 hours ago is discarded. Example: with now = 1,000,000 s and
        // srvTime = 900,000 s, 1,000,000 - 86,400 = 913,600 > 900,000, so the data counts as
        // outdated.
        if (now - 24 * 3600 > srvTime) {
            Trace.e("CompAppMgrBase", methodName + ": SrvCalcTime outdated: " + srvTime);
            return;
        }
        // A missing value again yields "null", and Long.valueOf rejects it, so the update stops.
        String remainingDrvTimeStr = fvRemainingDriveTimeData.getValueAsString("RemainingDRVTime", "null");
        long remainingDrvTime = 0;
        if (remainingDrvTimeStr != null) {
            if (remainingDrvTimeStr.equals("-")) {
                Trace.e("CompAppMgrBase", methodName + ": RemainingDRVTime invalid");
                return;
            }
            try {
                remainingDrvTime = Long.valueOf(remainingDrvTimeStr);
            } catch (Exception e) {
                Trace.e("CompAppMgrBase", "Could not convert RemainingDRVTime=" + remainingDrvTimeStr + " to Long", e);
                return;
            }
        }
        String remainingDrvTimeUntilBreakStr = fvRemainingDriveTimeData.getValueAsString("RemainingDRVTimeUntilBreak", "null");
        long remainingDrvTimeUntilBreak = 0;
        if (remainingDrvTimeUntilBreakStr != null) {
            if (remainingDrvTimeUntilBreakStr.equals("-")) {
                Trace.e("CompAppMgrBase", methodName + ": RemainingDRVTimeUntilBreak invalid");
                return;
            }
            try {
                remainingDrvTimeUntilBreak = Long.valueOf(remainingDrvTimeUntilBreakStr);
            } catch (Exception e) {
                Trace.e("CompAppMgrBase", "Could not convert RemainingDRVTimeUntilBreak=" + remainingDrvTimeUntilBreakStr + " to Long", e);
                return;
            }
        }
        // Values are written only when the driver already carries a DrivingTime object. Otherwise
        // the parsed data is dropped.
        DrivingTime drivingTimeData = driver.getDrivingTimeData();
        if (drivingTimeData != null) {
            drivingTimeData.setDrivingTimeTodayLeft((int) remainingDrvTime * 60);
            drivingTimeData.setBlockDrivingTimeLeft((int) remainingDrvTimeUntilBreak);
        }
    }

    private Ebs getDemoDataEBS() {
        Ebs ebs = new Ebs();
        ebs.setDataFailure(false);
        ebs.setSignalState(0);
        ebs.setUpdateInterval(1);

        ebs.setAssetName("GM-BA 2016");
        // The % operator keeps the sign, so the default branch is reached only for a negative
        // mDemoState.
        switch (mDemoState % 2) {
            case 0: {
                ebs.setTimestamp(new Date());
                ebs.setType("WABCO EBS E");
                ebs.setMileage(234711);
                ebs.setControlLampRed(true);
                ebs.setControlLampYellow(false);
                ebs.setAxleLoadSum(9050);
                ebs.setVoltageOut(23.7);
                ebs.setLoadStatus("30%");
                ebs.setChassisNumber("12345678901234567");
                ebs.setSpeed(0);
                break;
            }
            case 1: {
                ebs.setTimestamp(new Date());
                ebs.setType("WABCO EBS E");
                ebs.setMileage(234711);
                ebs.setControlLampRed(false);
                ebs.setControlLampYellow(true);
                ebs.setAxleLoadSum(9050);
                ebs.setVoltageOut(23.7);
                ebs.setLoadStatus("30%");
                ebs.setChassisNumber("12345678901234567");
                ebs.setSpeed(42);
                break;
            }
            default: {
                Date d = new Date();
                // The default case backdates the timestamp by one hour (3,600,000 ms).
                d.setTime(new Date().getTime() - 3600000);
                ebs.setTimestamp(d);
                ebs.setType("Eh bee es");
                ebs.setMileage(234711);
                ebs.setControlLampRed(false);
                ebs.setControlLampYellow(true);
                ebs.setAxleLoadSum(9050);
                ebs.setVoltageOut(9000.123);
                ebs.setLoadStatus("10%");
                ebs.setChassisNumber("K.I.T.T.");
                ebs.setSpeed(42);
                break;
            }
        }
        return ebs;
    }


    @Override
    protected void handleRequestPartner(Messenger replyTo, RequestData tsRequestData, int clientMsgSeq) {
        if (FlavorConfig.isDemoModeEnabled()) {
            sendReplySuccess(replyTo, getDemoPartner(), clientMsgSeq);
        } else {
            super.handleRequestPartner(replyTo, tsRequestData, clientMsgSeq);
        }
    }

    @Override
    protected void handleChangeStatusChatMessage(Messenger replyTo, DriverAction drvAction, int clientMsgSeq) {
        // In demo mode the change applies only to the local demo messages, and no reply is sent
        // from here.
        if (FlavorConfig.isDemoModeEnabled()) {
            DemoMessages msgs = this.getDemoMessages();
            if (msgs != null) {
                msgs.handleMessageReq("setState", drvAction);
            }
        } else {
            super.handleChangeStatusChatMessage(replyTo, drvAction, clientMsgSeq);
        }
    }

    @Override
    protected void handleDeleteMessage(Messenger replyTo, DriverAction drvAction, int clientMsgSeq) {
        if (FlavorConfig.isDemoModeEnabled()) {
            DemoMessages msgs = this.getDemoMessages();
            if (msgs != null) {
                msgs.handleMessageReq("delete", drvAction);
            }
        } else {
            super.handleDeleteMessage(replyTo, drvAction, clientMsgSeq);
        }
    }

    @Override
    protected void handleDeleteAllMessages(Messenger replyTo, DriverAction drvAction, int clientMsgSeq) {
        if (FlavorConfig.isDemoModeEnabled()) {
            DemoMessages msgs = this.getDemoMessages();
            if (msgs != null) {
                msgs.handleMessageReq("deleteAll", drvAction);
            }
        } else {
            // Outside demo mode, delete-all goes straight to the messages handler instead of the
            // base class.
            mMessagesHandler.handleDeleteAllMessages();
        }
    }


    @Override
    protected void handleRequestEbs(Messenger replyTo, RequestData tsRequestData, int clientMsgSeq) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: EBS");
        if (FlavorConfig.isDemoModeEnabled()) {
            Ebs ebs = this.getDemoDataEBS();
            sendReplySuccess(replyTo, ebs, clientMsgSeq);
        } else {
            super.handleRequestEbs(replyTo, tsRequestData, clientMsgSeq);
        }
    }

    @Override
    protected void handleRequestTPMS(Messenger replyTo, RequestData tsRequestData, int clientMsgSeq) {
        if (FlavorConfig.isDemoModeEnabled()) {
            sendReplySuccess(replyTo, this.getDemoDataTPMS(), clientMsgSeq);
        } else {
            super.handleRequestTPMS(replyTo, tsRequestData, clientMsgSeq);
        }
    }
}
