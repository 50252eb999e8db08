package com.solmetor.app.proxy.standalone.appmgr;
import android.os.Messenger;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.appmgr.CompAppMgrBase;
import com.zendazo.lib_devmgr.btdevconn.IBtSignalStore;
import com.zendazo.lib_devmgr.btdevconn.IBtTempLogStore;
import com.zendazo.lib_devmgr.btdevconn.IDevBtConnection;
import com.zendazo.lib_devmgr.fleetdevmgr.IFleetDevMgr;
import eu.ralvara.common.model.DevConnData;
import eu.ralvara.common.model.DevMgrData;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.DrivingLicenceCheck;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.SysNotifications;
import eu.ralvara.common.model.SystNotification;
import eu.ralvara.common.model.connect.BleAuth;
import eu.ralvara.common.model.connect.BleData;
import eu.ralvara.common.model.connect.BtSignal;
import eu.ralvara.common.model.connect.TempLogBLE;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CompAppMgr extends CompAppMgrBase {
    /**
     * This is shared demo counter state. DemoDrivingLicenceData reads it modulo 5 and DemoSysNotes
     * reads it modulo 4, so one value drives both samples.
     */
    private int mDemoState = 0;

    protected void handleRequestDevMgrData(Messenger msgFrom, RequestData data, int requestId) {
        try{
            DevMgrData devMgrData = null;
            IFleetDevMgr fleetDevMgr = (IFleetDevMgr) com.torlerel.rt.core.Runtime.getComponent("FleetDevMgr");
            if (fleetDevMgr != null){
                devMgrData = fleetDevMgr.getDevConnData();
            }
            // devMgrData stays null when the FleetDevMgr component is absent, and that null is
            // still sent as a success. Only an exception produces a failure reply.
            sendReplySuccess(msgFrom, devMgrData, requestId);
        }
        catch (Exception e){
            Trace.e("CompAppMgrBase", "handleRequestBtDevConnData: failed to get data", e);
            sendReplyFailure(msgFrom);
        }
    }    

    protected void logObject(String msg, Serializable data){

    }

    protected void handleActionDevConn(Messenger msgFrom, DriverAction data, int requestId){

        if (data != null){
            // Routing is by id prefix: "DEV_" ids go to the FleetDevMgr component and "BLE_DATA_"
            // ids to DevBtConn. getId() is dereferenced here, so the id must be non-null.
            if (data.getId().startsWith("DEV_")){
            IFleetDevMgr mFleetDevMgr = (IFleetDevMgr) com.torlerel.rt.core.Runtime.getComponent("FleetDevMgr");
            if (mFleetDevMgr != null){
                if (DevConnData.Cmd.DEV_CONNECT.toString().equals(data.getId())){
                    mFleetDevMgr.connectDevice(data.getValue1(), data.getValue2(), Boolean.TRUE);
                }
                else if (DevConnData.Cmd.DEV_DISCONNECT.toString().equals(data.getId())){
                    mFleetDevMgr.disconnectDevice(data.getValue1(), data.getValue2(), Boolean.TRUE);
                }
                else if (DevConnData.Cmd.DEV_SEARCH_START.toString().equals(data.getId())){
                    mFleetDevMgr.enableSearch(true);
                }
                else if (DevConnData.Cmd.DEV_SEARCH_STOP.toString().equals(data.getId())){
                    mFleetDevMgr.enableSearch(false);
                }
                    else if (DevConnData.Cmd.DEV_LIST_RESET.toString().equals(data.getId())){
                        mFleetDevMgr.resetFoundDevices();
                        return;
                    }



                // The reply carries the device list as it is after the command ran. If the manager
                // has no data, no reply is sent at all.
                DevMgrData devData = mFleetDevMgr.getDevConnData();
                if (devData != null){
                    sendReplySuccess(msgFrom, devData, requestId);
                }
            }
            }
            else if (data.getId().startsWith("BLE_DATA_")){
                IDevBtConnection btDevConn = (IDevBtConnection) com.torlerel.rt.core.Runtime.getComponent("DevBtConn");
                BleData bleData;

                if (btDevConn != null){
                    // Only BLE_DATA_REQ_TEMPLOG fills this. Every other BLE command replies with a
                    // null temperature log.
                    TempLogBLE tempLogBLE = null;
                    if (BleData.Cmd.BLE_DATA_ENTER_PIN.toString().equals(data.getId())){
                        btDevConn.enterBleDataPin(data.getValue1());
                    }
                    else if (BleData.Cmd.BLE_DATA_AUTH_SET_QR.toString().equals(data.getId())){
                        btDevConn.setAuthQrCode(data.getValue1());
                    }
                    else if (BleData.Cmd.BLE_DATA_AUTH_CHECK_QR.toString().equals(data.getId())){
                        btDevConn.checkAuthQrCode(data.getValue1());
                    }
                    else if (BleData.Cmd.BLE_DATA_AUTH_SERVICES.toString().equals(data.getId())){
                        btDevConn.runAuthServices(data.getValue1());
                    }
                    else if (BleData.Cmd.BLE_DATA_AUTH_PIN.toString().equals(data.getId())){
                        btDevConn.runPinChange(data.getValue1());
                    }
                    else if (BleData.Cmd.BLE_DATA_AUTH_RESET_PINCHANGE.toString().equals(data.getId())){
                        btDevConn.resetPinChange();
                    }
                    else if (BleData.Cmd.BLE_DATA_REQ_TEMPLOG.toString().equals(data.getId())){
                        IBtTempLogStore btTempLogStore = btDevConn.getTempLogStore();
                        if (btTempLogStore != null){
                            try {
                                // A missing bound becomes 0. A non-numeric bound, for example
                                // "abc", makes parseLong throw, and the catch below falls back to
                                // getTempLog() instead of a range query.
                                long startTime = (data.getValue1() != null) ? Long.parseLong(data.getValue1()) : 0;
                                long endTime = (data.getValue2() != null) ? Long.parseLong(data.getValue2()) : 0;
                                tempLogBLE = btTempLogStore.requestTempLog(startTime, endTime);
                            }
                            catch (Exception e){
                                Trace.e("CompAppMgrBase", "handleActionDevConn: failed to parse templog request", e);
                                tempLogBLE = btTempLogStore.getTempLog();
                            }
                        }
                    }

                    // The reply below is built for every "BLE_DATA_" id, known or not, so the UI
                    // always gets the current connection state back.
                    FleetDev mFleetDev = btDevConn.getConnectedDevice();
                    // The device's own error code is only used while it reports itself connected.
                    // A missing or disconnected device always yields NOT_CONNECTED.
                    FleetDev.ble_error_code errorCode = FleetDev.ble_error_code.NOT_CONNECTED;
                    if (mFleetDev != null){
                        if (mFleetDev.isConnected()){
                            errorCode = mFleetDev.getBleErrorCode();
                        }
                    }
                    bleData = new BleData(null, errorCode, tempLogBLE, mFleetDev, btDevConn.getBleAuth());
                    bleData.setUpdateInterval(5);
                    sendReplySuccess(msgFrom, bleData, requestId);
                }
            }
        }
    }

    protected void handleRequestBleData(Messenger msgFrom, RequestData data, int requestId){
        // A null request gets no reply, not even a failure.
        if (data == null){
            return; // nothing to do
        }
        try{
            BleData bleData = null;
            IDevBtConnection btDevConn = (IDevBtConnection) com.torlerel.rt.core.Runtime.getComponent("DevBtConn");
            ArrayList<BtSignal> btSignals = null;
            TempLogBLE tempLogBLE = null;
            FleetDev mFleetDev = null;
            BleAuth mBleAuth = null;
            // The same rule as in handleActionDevConn applies: only a connected device supplies
            // its own error code.
            FleetDev.ble_error_code errorCode = FleetDev.ble_error_code.NOT_CONNECTED;
            if (btDevConn!=null) {
                mFleetDev = btDevConn.getConnectedDevice();
                if (mFleetDev != null){
                    if (mFleetDev.isConnected()){
                        errorCode = mFleetDev.getBleErrorCode();
                    }
                }
                mBleAuth = btDevConn.getBleAuth();
                // The request id selects which extras are attached. GWPRO_DASHBOARD adds the
                // "imei" and "rtc" signals, TEMPLOG adds "imei" plus the stored temperature log,
                // and STATEDATA and unknown ids add none.
                if (BleData.DataReqType.GWPRO_DASHBOARD.toString().equals(data.getId())){
                    IBtSignalStore btSignalStore = btDevConn.getSignalStore();
                    if (btSignalStore != null){
                        // add needed signals to list
                        btSignals = new ArrayList<>();
                        BtSignal signal = btSignalStore.getSignal("imei");
                        if (signal != null){
                            btSignals.add(signal);
                        }
                        signal = btSignalStore.getSignal("rtc");
                        if (signal != null){
                            btSignals.add(signal);
                        }
                    }
                }
                else if (BleData.DataReqType.TEMPLOG.toString().equals(data.getId())){
                    IBtSignalStore btSignalStore = btDevConn.getSignalStore();
                    if (btSignalStore != null){
                        // add needed signals to list
                        btSignals = new ArrayList<>();
                        BtSignal signal = btSignalStore.getSignal("imei");
                        if (signal != null){
                            btSignals.add(signal);
                        }
                    }
                    IBtTempLogStore btTempLogStore = btDevConn.getTempLogStore();
                    if (btTempLogStore != null){
                        tempLogBLE = btTempLogStore.getTempLog();
                    }

                }
                else if (BleData.DataReqType.STATEDATA.toString().equals(data.getId())){
                }
                bleData = new BleData(btSignals, errorCode, tempLogBLE, mFleetDev, mBleAuth);
                // A 5 s refresh interval is used while the BLE component exists, 10 s when it is
                // absent (see below).
                bleData.setUpdateInterval(5);
            }
            else{
                bleData = new BleData(null, FleetDev.ble_error_code.BLE_NOT_AVAILABLE, null, null, null);
                bleData.setUpdateInterval(10);
            }
            sendReplySuccess(msgFrom, bleData, requestId);
        }
        catch (Exception e){
            Trace.e("CompAppMgrBase", "handleRequestBleData: failed to get data", e);
            sendReplyFailure(msgFrom);
        }
    }

    protected void handleActionMaintenance(Messenger msgFrom, DriverAction data, int requestId){

    }

    public String getCurrentDriverUniqueId() {
        return "99";
    }

    protected void handleNewManualVehicle(Messenger msgFrom, DriverAction data, int requestId) {
    }

    protected void handleActionDeviceConfigMgr(Messenger msgFrom, DriverAction data, int requestId) {
    }

    protected void handleActionDeviceConfigReportMgr(Messenger msgFrom, DriverAction data, int requestId) {
    }

    protected void handleRequestChamber(Messenger msgFrom, RequestData data, int requestId) {

    }

    protected void handleRequestDeviceConfigUi(Messenger msgFrom, RequestData data, int requestId) {
    }

    protected void handleRequestDeviceConfigReportUi(Messenger msgFrom, RequestData data, int requestId) {
    }

    @Override
    protected void handleRequestMaintenanceConfigData(Messenger msgFrom, RequestData data, int requestId) {

    }

    @Override
    protected void handleRequestMaintenanceData(Messenger msgFrom, RequestData data, int requestId) {

    }

    @Override
    protected void handleRequestMaintenanceDiagnosticsData(Messenger msgFrom, RequestData data, int requestId) {

    }

    @Override
    protected void handleRequestMaintenanceParamsData(Messenger msgFrom, RequestData data, int requestId) {

    }

    @Override
    protected void handleRequestMaintenanceSignalsData(Messenger msgFrom, RequestData data, int requestId) {

    }

    @Override
    protected void handleRequestMaintenanceTRCalibrationData(Messenger msgFrom, RequestData data, int requestId) {

    }

    @Override
    protected void handleRequestRestMacro(Messenger msgFrom, DriverAction data, int requestId) {

    }

    protected void handleRequestVehicle(Messenger msgFrom, RequestData data, int requestId) {

    }

    /**
     * This is demo data for the licence-check screen. One DrivingLicenceCheck instance is created
     * once and mutated and returned on every call.
     */
    private class DemoDrivingLicenceData{
        private DrivingLicenceCheck.State mCurState;
        private DrivingLicenceCheck drivingLicenceCheck;

        /**
         * The instance starts in REQUEST_TAG, with the last control 20 days before construction.
         */
        DemoDrivingLicenceData(){
            final Calendar c1 = Calendar.getInstance();
            c1.add(Calendar.DAY_OF_YEAR, -20);
            mCurState = DrivingLicenceCheck.State.REQUEST_TAG;
            drivingLicenceCheck =
                    DrivingLicenceCheck.createDrivingLicenceCheck("3100000005474000", "Horst W. Tester", c1.getTime(), "12345", mCurState, 14);

        }

        /**
         * mDemoState % 5 picks the last-control date: 0 gives null, and 1, 2, 3 and 4 give 5, 12,
         * 14 and 20 days ago. For example, mDemoState = 7 gives 7 % 5 = 2, so 12 days ago. A
         * negative counter yields a negative remainder, matches none of 1 to 4 and gives "now".
         */
        DrivingLicenceCheck getDrivingLicenceData(){
            Calendar c1 = Calendar.getInstance();
            if (mDemoState %5 == 1){
                c1.add(Calendar.DAY_OF_YEAR, -5);
            }
            else if (mDemoState %5 == 2){
                c1.add(Calendar.DAY_OF_YEAR, -12);
            }
            else if (mDemoState %5 == 3){
                c1.add(Calendar.DAY_OF_YEAR, -14);
            }
            else if (mDemoState %5 == 4){
                c1.add(Calendar.DAY_OF_YEAR, -20);
            }

            if (mDemoState %5 != 0) {
                drivingLicenceCheck.setLastControl(c1.getTime());
            }
            else{
                drivingLicenceCheck.setLastControl(null);
            }
            drivingLicenceCheck.setControlState(mCurState);
            return drivingLicenceCheck;
        }

        /**
         * The argument is ignored. Each call advances one step through a fixed cycle of five
         * states: REQUEST_TAG → CHECK_DATA → CONTROL_SUCCESSFUL → ERROR_LICENCE_EXPIRED →
         * ERROR_WRONG_TAG → REQUEST_TAG. Any other state is left unchanged.
         */
        public void handleDrivingLicenceDataAction(DriverAction data) {
            if (mCurState == DrivingLicenceCheck.State.REQUEST_TAG){
                mCurState = DrivingLicenceCheck.State.CHECK_DATA;
                return;
            }
            else if (mCurState == DrivingLicenceCheck.State.CHECK_DATA){
                mCurState = DrivingLicenceCheck.State.CONTROL_SUCCESSFUL;
                return;
            }
            else if (mCurState == DrivingLicenceCheck.State.CONTROL_SUCCESSFUL){
                mCurState = DrivingLicenceCheck.State.ERROR_LICENCE_EXPIRED;
                return;
            }
            else if (mCurState == DrivingLicenceCheck.State.ERROR_LICENCE_EXPIRED){
                mCurState = DrivingLicenceCheck.State.ERROR_WRONG_TAG;
                return;
            }
            else if (mCurState == DrivingLicenceCheck.State.ERROR_WRONG_TAG){
                mCurState = DrivingLicenceCheck.State.REQUEST_TAG;
                return;
            }
        }
    }

    private class DemoMessages{
        private int mLastNewId;
        private ArrayList<eu.ralvara.common.model.Message> messages;

        DemoMessages(){
            messages = new ArrayList<>();
            resetMessages();
        }

        /**
         * This restores the three sample messages and restarts new-message ids. The first message
         * created afterwards gets id "1336", the next "1337".
         */
        public void resetMessages(){
            mLastNewId = 1336;
            messages.clear();
            long curTime = new Date().getTime();
            // The offsets are computed in int milliseconds. 1000*60*60*24 = 86,400,000 (one day)
            // stays well below Integer.MAX_VALUE.
            messages.add(
                    eu.ralvara.common.model.Message.createInstance("42", "sender", "you", 1, 4, new Date(curTime -1000 * 60 * 60 * 24), new Date(), new Date(), "Zugmaschine heute Abend vor Werkstatt abstellen.", 55));
            messages.add(
                    eu.ralvara.common.model.Message.createInstance("43", "you", "sender", 1, 4, new Date(curTime -1000 * 60 * 60 * 18), new Date(), new Date(), "Wurde erledigt", 55));
            messages.add(
                    eu.ralvara.common.model.Message.createInstance("44", "sender", "you", 1, 1, new Date(curTime -1000 * 60 * 6), new Date(), new Date(), "Bitte schnellstmöglich in der Zentrale melden!", 55));
       }

        /**
         * This returns the live list, so changes by the caller affect the demo state.
         */
        public ArrayList<eu.ralvara.common.model.Message> getMessages(){
            return messages;
        }

        void handleMessageReq(String req, DriverAction data){
            if (!StringUtils.isEmpty(req)){
                switch (req){
                    case "setState":
                        // Value2 must be an integer string, because parseInt throws otherwise and
                        // nothing here catches it. Only state 4 is applied, and any other value is
                        // ignored.
                        int state = Integer.parseInt(data.getValue2());
                        if (state == 4){
                            eu.ralvara.common.model.Message message = findMessage(data.getId());
                            if (message != null){
                                message.setState(state);
                            }
                        }
                        break;

                    case "delete":
                        // Value1 holds a comma-separated list of message ids. Ids that are not
                        // found are skipped.
                        for (String msg : StringUtils.splitAtChar(data.getValue1(), ',',0)){
                            eu.ralvara.common.model.Message tmp = findMessage(msg);
                            if (tmp != null){
                                messages.remove(tmp);
                            }
                        }
                        break;

                    case "deleteAll":
                        messages.clear();
                        break;

                    case "newmsg":
                        // The current counter value is used as the id and then incremented, so ids
                        // stay unique until resetMessages().
                        messages.add(
                                eu.ralvara.common.model.Message.createInstance(Integer.toString(mLastNewId++), "you", "sender", 1, 4, new Date(), new Date(), new Date(), data.getValue1(),55
                        ));
                        break;

                    default:
                        break;
                }
            }
        }
        /**
         * This returns the first message whose unique id equals the argument, or null.
         */
        private eu.ralvara.common.model.Message findMessage(String value2) {
            if (messages.size() > 0){
                for (eu.ralvara.common.model.Message message : messages){
                    if (message.getUniqueId().equals(value2)){
                        return message;
                    }
                }
            }
            return null;
        }

        int getNumNewMessages() {
            int newMessages = 0;
            if (messages.size() > 0){
                for (eu.ralvara.common.model.Message message : messages){
                    // State 1 counts as new.
                    if (message.getState() == 1){
                        newMessages++;
                    }
                }
            }
            return newMessages;
        }
    }

    private class DemoSysNotes{
        private final SysNotifications sysnotes;

        DemoSysNotes(){
            sysnotes = new SysNotifications();
            resetSysNotes();
        }

        public void resetSysNotes(){
            sysnotes.clearSysNotes();
            // generate some sample data
            long curTime = new Date().getTime();
            // The critical notification with id "1" only appears when mDemoState % 4 == 3, for
            // example 3, 7 or 11.
            if (mDemoState % 4 == 3){
                // add a critical notification
                SystNotification sysNote = SystNotification.createInstance("1", "1", 1, 1,"Auftragsänderung", "Der aktive Auftrag wurde storniert.", new Date(curTime - 1000 * 60 * 10), "critical");
                sysnotes.addSysNote(sysNote);
            }
            SystNotification sysNote = SystNotification.createInstance("2", "2", 1, 1, "Auftragsänderung", "Der Auftrag Nr. 12345 wurde storniert.", new Date(curTime - 1000 * 60 * 60), "standard");
            sysnotes.addSysNote(sysNote);
            sysNote = SystNotification.createInstance("3", "3", 1, 1, "Auftragsänderung", "Die Tour TH01245 wurde storniert.", new Date(curTime - 1000 * 60 * 70), "standard");
            sysnotes.addSysNote(sysNote);

            // 1000*60*60*5 = 18,000,000 ms, which is five hours back. The other notes are 10, 60
            // and 70 minutes back.
            sysNote = SystNotification.createInstance("4", "4", 1, 2, "Auftragsänderung", "Der Auftrag Nr. 54321 wurde storniert.", new Date(curTime - 1000 * 60 * 60 * 5), "standard");
            sysnotes.addSysNote(sysNote);
        }

        SysNotifications getSysNotes(){
            return sysnotes;
        }

        void handleSysNoteReq(DriverAction data) {
            // Value1 carries the request name, and getId() carries the notification's dbId.
            String req = data.getValue1();
            if (!StringUtils.isEmpty(req)){
                switch (req){
                    case "setState":
                        String state = data.getValue2();
                        if (!StringUtils.isEmpty(state)){
                            SystNotification sysNote = findSysNote(data.getId());
                            if (sysNote != null){
                                sysNote.setState(ack2State(state));
                                // Only the single-note state change sends a driver update
                                // notification. setStateAll and the deletes do not.
                                sendDriverUpdateNotification();
                            }
                        }
                        break;

                    case "setStateAll":
                        // set all sysnotes having the state from Value3 to state from Value2
                        state = data.getValue2();
                        String state3 = data.getValue3();
                        // As an example, Value3 "Read" and Value2 "New" turn every note in state 2
                        // back to state 1. ack2State switches on the string, so a null Value2 or
                        // Value3 throws NullPointerException here.
                        int ist = ack2State(state3);
                        int soll = ack2State(state);
                        if (sysnotes.getSysNotes() != null && sysnotes.getSysNotes().size() > 0){
                            for (SystNotification sysNote : sysnotes.getSysNotes()){
                                if (sysNote.getState() == ist){
                                    sysNote.setState(soll);
                                }
                            }
                        }
                        break;

                    case "delete":
                        SystNotification sysNote = findSysNote(data.getId());
                        if (sysNote != null){
                            sysnotes.getSysNotes().remove(sysNote);
                        }
                        break;

                    case "deleteAll":
                        sysnotes.clearSysNotes();
                        break;
                }
            }
        }

        /**
         * "Read" maps to 2. Every other non-null string maps to 1, which getNumNewSysNotes counts
         * as new.
         */
        private int ack2State(String value2) {
            switch (value2){
                case "Read":
                    return 2;

                default:
                    return 1;
            }
        }

        /**
         * Matching is by dbId and the first match wins. The result is null when nothing matches.
         */
        private SystNotification findSysNote(String dbId){
            for (SystNotification sysNotification : sysnotes.getSysNotes()){
                if (sysNotification.getDbId().equals(dbId)){
                    return sysNotification;
                }
            }
            return null;
        }

        int getNumNewSysNotes() {
            int newSysNotes = 0;
            for (SystNotification systNotification : sysnotes.getSysNotes()){
                if (systNotification.getState() == 1){
                    newSysNotes++;
                }
            }
            return newSysNotes;
        }
    }
}
