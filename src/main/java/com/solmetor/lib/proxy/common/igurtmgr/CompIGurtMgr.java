/*
 * Listens for Bluetooth LE advertisements from devices named "iGurt", decodes tension, target,
 * battery and signal values from each record, and keeps the newest reading per device address in a
 * map. A periodic timer drives the work. Timer 1 sends a pending alarm sweep, starts or stops the
 * scan every 10th tick, and reports devices that have gone silent every 30th tick. The scan
 * callback merges each new reading with the previous entry, raises an alarm notification and
 * publishes a view update. Incoming events answer full-list requests and switch alarms on or off,
 * with the switch kept in shared preferences. Map access is serialized by synchronizing on the
 * component instance.
 */
package com.solmetor.lib.proxy.common.igurtmgr;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Component registered under the "IGurtMgr" messaging service; the thresholds and timeouts it uses
 * come from IIGurtMgr.
 */
public class CompIGurtMgr extends Component implements IIGurtMgr {
    private static final String TAG = "CompIGurtMgr";
    // Member Fields
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothLeScanner mBluetoothLeScanner = null;
    private boolean mScanning = false;
    /**
     * Keyed by the BLE device address, with one entry per device. Each advertisement replaces the
     * entry with a fresh proxy. The map is created in onLoad, and every read or write holds the
     * lock on this instance.
     */
    private Map<String, IGurtProxy> mapIGurts;

    //context for resources
    private Context mContext = null;

    //alarm handling
    private boolean alarmAlreadyTriggered = false;
    /**
     * Mirrors the "IGurtAlarmsEnabled" preference. When false, neither the scan callback nor the
     * timer sweep sends alarm notifications.
     */
    private boolean alarmsEnabled = true;
    //setting from preferences
    private SharedPreferences mSharedPreferences;

    /**
     * One-shot request for a sweep over all stored devices. It is set at start-up or when alarms
     * are switched back on, and cleared by checkAndSendAllAlarms on the next timer-1 tick.
     */
    private boolean bRunAlarmsCheck = false;
    /**
     * Counts timer-1 ticks from 0, so the first tick already runs both the scan check and the
     * timeout check.
     */
    private int timerCounter;
    /**
     * Created once by setupBleCallback and reused, because stopScan must receive the same callback
     * instance that was passed to startScan.
     */
    private ScanCallback mLeScanCallback = null;

    public CompIGurtMgr(String compId, Context context) {
        super(compId);
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The flag is stored as a string. A missing key falls back to "true", and any stored value
        // other than "true" disables alarms.
        String prefVal = mSharedPreferences.getString("IGurtAlarmsEnabled", "true");
        alarmsEnabled = (prefVal.equals("true") == true);
        // If alarms start enabled, the first timer-1 tick sends any alarms that are already
        // active.
        bRunAlarmsCheck = alarmsEnabled;
    }


    /**
     * subscribe to IGurtMgr events and create the iGurt map
     */
    @Override
    public void onLoad() {
        // Subscribes to the "IGurtMgr" service so that trigger receives its events.
        AppEventSubscriber appEventSub = new AppEventSubscriber("IGurtMgr", mCompId, 0L);
        Messaging.addSubscriber(1, appEventSub);
        // The map is created only here. Scan results and timer checks rely on it, so onLoad has to
        // run before scanning starts.
        mapIGurts = new HashMap<String, IGurtProxy>();
        Log.i(TAG, "loaded.");
    }

    @Override
    public void onShutdown() {
        // If setupBTLE never succeeded, the scanner is still null; the exception that stopScan
        // then raises is caught and logged inside scanLeDevice.
        scanLeDevice(false); //stop BTLE scan
    }
    @Override
    public void trigger(ETFMessage msg) {
        // Dispatches on the service, element and event strings. Only "View/All_REQ" and
        // "AlarmToggle/AlarmToggle" lead to an action.
        AppEvent appEvent = (AppEvent) msg.getPayload();

        if (appEvent.mService.equals("IGurtMgr")) {
            if (appEvent.mElement.equals("View")) {
                if (appEvent.mEvent.equals("All_REQ")) {
                    this.onIGurtViewAllReq(msg, appEvent);
                }
            } else if (appEvent.mElement.equals("Localize")) {
                if (appEvent.mEvent.equals("REQ")) {
                    //not handled
                }
            } else if (appEvent.mElement.equals("Remove")) {
                if (appEvent.mEvent.equals("REQ")) {
                    //not handled
                }
            } else if (appEvent.mElement.equals("AlarmToggle")) {
                if (appEvent.mEvent.equals("AlarmToggle")) {
                    this.onIGurtToggleReceived(msg, appEvent);
                }
            }
        }
    }

    @Override
    public void onTimer(int p_iTimer) {
        // Any exception is logged here, so one failing tick does not stop later ticks.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {  //min SDK for BT LE
                // Only timer id 1 does any work; other timer ids are ignored.
                if (p_iTimer == 1) {

                    //CHECK FOR AND SEND ALL CURRENT ALARMS
                    if (bRunAlarmsCheck) {
                        checkAndSendAllAlarms();
                    }

                    // Runs on ticks 0, 10, 20 and so on. While scanning, it stops the scan if the
                    // adapter has been switched off. Otherwise it tries to set up BLE and start
                    // scanning, so a scan stopped by the adapter or by onScanFailed is retried
                    // within 10 ticks.
                    if ((timerCounter % 10) == 0) {
                        Trace.i(TAG, "mScanning:" + mScanning);
                        if (mScanning) {
                            if (!mBluetoothAdapter.isEnabled()) {
                                Trace.i(TAG, "BT Adapter is disabled => stop scanning");
                                scanLeDevice(false);
                            }
                        } else {
                            if (setupBTLE()) {
                                Trace.i(TAG, "BT Adapter is enabled => start scanning");
                                scanLeDevice(true);
                            }
                        }
                    }

                    //PERIODICALLY RUN "NO DATA" CHECK
                    if ((timerCounter % 30) == 0) {
                        runTimoutCheck();
                    }

                    // The counter is incremented after the checks, which is why tick 0 fires both
                    // periodic checks.
                    timerCounter++;
                }
            } //bluetooth le and api21 and up

        } catch (Exception ex) {
            Trace.e(TAG, "Unexpected exception in onTimer", ex);
        }
    }



    /**
     * Synchronized so that the flag changes cannot interleave with the alarm checks, which hold
     * the same lock.
     */
    private synchronized void onIGurtToggleReceived(ETFMessage msg, AppEvent appEvent) {
        if (appEvent.mData instanceof FvDataList) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();

            FvDataList data = (FvDataList) appEvent.mData;
            // Expects an "AlarmToggle" entry. Any value other than the two requests changes
            // nothing, although the editor is still applied with no edits.
            String strMode = data.getValueAsString("AlarmToggle", "n/a");
            if (strMode.equals("request_alarms_off")) {
                alarmsEnabled = false;
                editor.putString("IGurtAlarmsEnabled", "false");
            } else if (strMode.equals("request_alarms_on")) {
                //if alarms are currently on, there is no reason to trigger a run of checking for alarms
                if (!alarmsEnabled) {
                    // Switching from off to on schedules a sweep, so alarms that became active
                    // while disabled are sent on the next tick. Devices whose alarm was already
                    // sent are skipped.
                    bRunAlarmsCheck = true;
                }
                alarmsEnabled = true;
                editor.putString("IGurtAlarmsEnabled", "true");
            }
            // The preference is written asynchronously; the constructor reads it back on the next
            // start.
            editor.apply();

        }
    }

    /**
     * send list with actual iGurts
     */
    private void onIGurtViewAllReq(ETFMessage msg, AppEvent appEvent) {
        // Requests whose data is not an FvDataList get no reply. The reply echoes the request's
        // "Ctx" value so that the requester can match it.
        if (appEvent.mData instanceof FvDataList) {
            FvDataList data = (FvDataList) appEvent.mData;
            FvDataList fvData = new FvDataList("List");
            fvData.insertItem(new FvDataString("Ctx", data.getValueAsString("Ctx", "n/a")));
            fvData.insertItem(getCurrentList());
            fvData.insertItem(new FvDataString("alarmsEnabled", alarmsEnabled ? "true" : "false"));
            this.sendReplyMessage(msg, "IGurtMgr", "View", "All_IND", fvData);
        }
    }

    /**
     * create fv-list with actual iGurt's
     */
    private synchronized FvDataList getCurrentList() {

        // Builds one child list per stored device, each named by the device address. An empty or
        // missing map gives an empty "iGurts" list.
        FvDataList fvList = new FvDataList("iGurts");
        FvDataList fvItem = null;
        if (this.mapIGurts != null && this.mapIGurts.size() > 0) {
            Collection<IGurtProxy> colIGurts = this.mapIGurts.values();
            for (IGurtProxy igurt : colIGurts) {
                fvItem = createIGurtFv(igurt);
                if (fvItem != null) {
                    fvList.insertItem(fvItem);
                }
            }
        }
        return fvList;
    }

    /**
     * create fv-item with actual iGurt's data
     */
    private synchronized FvDataList createIGurtFv(IGurtProxy igurt) {
        // The method returns null only if the first list cannot be built. A later exception, such
        // as a null timestamp at the "timestamp" entry, returns the partly filled list.
        FvDataList iGurtFv = null;

        try {
            iGurtFv = new FvDataList(igurt.getAdr());
            iGurtFv.insertItem(new FvDataString("id", igurt.getId()));
            // Optional values are left out when null, so receivers must allow for missing "value",
            // "target", "signal", "battery" and "timeTargetValue" entries.
            if (igurt.getActualTension() != null) {
                iGurtFv.insertItem(new FvDataString("value", igurt.getActualTension().toString()));
            }
            if (igurt.getTargetTension() != null) {
                iGurtFv.insertItem(new FvDataString("target", igurt.getTargetTension().toString()));
            }
            if (igurt.getSignalStrength() != null) {
                iGurtFv.insertItem(new FvDataString("signal", igurt.getSignalStrength().toString()));
            }
            if (igurt.getBattery() != null) {
                iGurtFv.insertItem(new FvDataString("battery", igurt.getBattery().toString()));
            }

            iGurtFv.insertItem(new FvDataString("alarm", igurt.isAlarmActive() ? "true" : "false"));
            // Timestamps are sent as milliseconds since the epoch, as decimal strings.
            iGurtFv.insertItem(new FvDataString("timestamp", Long.toString(igurt.getTimestamp().getTime())));
            if (igurt.getTimestampTarget() != null) {
                iGurtFv.insertItem(new FvDataString("timeTargetValue", Long.toString(igurt.getTimestampTarget().getTime())));
            }
        } catch (Exception ex) {
            Trace.e(TAG, "exception in createIGurtFv", ex);
        }
        return iGurtFv;
    }

    /**
     * check if there are iGurts with no data since a few minutes
     */
    private synchronized void runTimoutCheck() {
        //========TIMEOUT CHECK
        IGurtProxy igurt = null;
        // With IGURT_DATA_TIMEOUT at 300000 ms and a current time of 1000000 ms, the cutoff is
        // 700000 ms. A device last seen at 650000 ms is reported, but one seen at 720000 ms is
        // not.
        long cutoffTime = new java.util.Date().getTime() - IGURT_DATA_TIMEOUT;

        FvDataList fvData = null;

        if (this.mapIGurts != null && this.mapIGurts.size() > 0) {
            Collection<IGurtProxy> colIGurts = this.mapIGurts.values();
            Iterator<IGurtProxy> itIGurts = colIGurts.iterator();
            while (itIGurts.hasNext()) { //sending a message per iGurt
                igurt = itIGurts.next();
                // The flag limits reporting to one update per silent period. A new advertisement
                // stores a fresh proxy whose flag is false again, because updateIGurt does not
                // copy it.
                if (igurt.isTimeoutTriggered() != true && igurt.getTimestamp().getTime() < cutoffTime) {
                    igurt.setTimeoutTriggered(true);
                    fvData = new FvDataList("List");
                    FvDataList fvItem = createIGurtFv(igurt);
                    if (fvItem != null) {
                        fvData.insertItem(fvItem);
                    }
                    // Sends one "Update_IND" per silent device, carrying that device's last known
                    // values.
                    sendPublicAppEventMessage("IGurtMgr", "View", "Update_IND", fvData);
                }
            } //while
        } //have iGurts

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean setupBTLE() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {  //min SDK for BT LE
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                if (mBluetoothLeScanner == null) {
                    mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                }
                if (mBluetoothLeScanner != null) {
                    if (mLeScanCallback == null) { //setup again, but only once
                        setupBleCallback();
                    } //setup BLE callback
                    return true;
                } //bluetoothLE not null
            } //mBluetoothAdapter not null or enabled
        } //bluetooth le and api21 and up
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void scanLeDevice(final boolean enable) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {  //min SDK for BT LE
            try {
                if (enable == true) {

                    // Uses the low-power scan mode. The empty filter list lets every advertisement
                    // reach the callback, where matching by name happens.
                    ScanSettings scanMode = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
                    ArrayList<ScanFilter> scanFilters = new ArrayList<ScanFilter>();

                    // mScanning records only that a start was requested; onTimer reads it to
                    // choose between checking the adapter and starting a new scan.
                    mScanning = true;
                    Log.i(TAG, "Scanning-start");
                    mBluetoothLeScanner.startScan(scanFilters, scanMode, mLeScanCallback);
                } else {
                    Log.i(TAG, "Scanning-stop");
                    mScanning = false;
                    mBluetoothLeScanner.stopScan(mLeScanCallback);
                }
            } catch (Exception ex) {
                // Failures such as a null scanner or a disabled adapter are logged rather than
                // thrown to the timer.
                Log.i(TAG, "exception in scanLeDevice: ", ex);
            }

        } //bluetooth le and api21 and up
    }

    private void setupBleCallback() {
        if (mLeScanCallback == null) {
            // The callback runs on a thread chosen by the Bluetooth stack, which is why the map
            // update below takes the lock on this instance.
            mLeScanCallback =
                    new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            // Process the scan result here.
                            result.getScanRecord().getBytes();
                            String scanDeviceName = result.getScanRecord().getDeviceName();

                            // Only advertisements whose flags field equals 0x06 are looked at; all
                            // others are dropped without logging.
                            if (result.getScanRecord().getAdvertiseFlags() == 0x06) {

                                byte[] bytes = result.getScanRecord().getBytes();
                                String strBytes = "";

                                // Advertisements from devices not named exactly "iGurt" are only
                                // logged as raw byte lists.
                                if (StringUtils.isEmpty(scanDeviceName) || !"iGurt".equals(scanDeviceName)) {
                                    for (int i = 0; i < bytes.length; i++) {
                                        strBytes = strBytes + " " + Byte.toString(bytes[i]);
                                    }
                                    Log.i(TAG, " -other- bytes: " + strBytes + " len: " + bytes.length);
                                } else {
                                    for (int i = 0; i < bytes.length; i++) {
                                        strBytes = strBytes + " " + Byte.toString(bytes[i]);
                                    }
                                    Log.i(TAG, " -IGURT- bytes: " + strBytes + " len: " + bytes.length);

                                    // The highest index read is 30, so at least 31 bytes are
                                    // needed.
                                    if (bytes.length < 31) {
                                        Log.i(TAG, " -IGURT- record too short, len: " + bytes.length);
                                        return;
                                    }

                                    IGurtProxy igurt = null;
                                    IGurtProxy oldIGurt = null;
                                    String iGurtAdr = result.getDevice().getAddress();

                                    //record layout: id bytes 17-19, actual tension 20-21, target tension 22-23,
                                    //battery 24, ADC 25-27, counter 28-30 (big endian)
                                    int value = 0; //iGurt value
                                    int targetTension = 0; //iGurt target value
                                    int battery = 0; //iGurt battery
                                    int iADC = 0;
                                    int iCnt = 0;

                                    igurt = new IGurtProxy();
                                    igurt.setAdr(iGurtAdr);
                                    // Each byte is masked with 0xff to turn Java's signed byte
                                    // into 0..255. For example, bytes 0x1A, 0x02 and 0xFF give the
                                    // id "1A-02-FF".
                                    igurt.setId(String.format("%02X-%02X-%02X", (0xff & bytes[17]), (0xff & bytes[18]), (0xff & bytes[19]))); //iGurt id

                                    // Big-endian 16-bit value in the range 0..65535. For example,
                                    // bytes 0x01 and 0x2C give 256 + 44 = 300.
                                    value = ((0xff & bytes[20]) << 8) | (0xff & bytes[21]); //iGurt value
                                    igurt.setActualTension(value);
                                    targetTension = ((0xff & bytes[22]) << 8) | (0xff & bytes[23]);
                                    igurt.setTargetTension(targetTension);

                                    Log.i("iGurtVal", " -iGurt ID: " + igurt.getId() + " isValue=" + value + " setValue=" + targetTension);
                                    // Scales the raw byte 0..255 to a percentage with integer
                                    // division. A raw value of 200 gives 20000 / 255 = 78.
                                    battery = (100 * (0xff & bytes[24]) / 255);
                                    igurt.setBattery(battery);
                                    // Both 24-bit values are only logged and not stored in the
                                    // proxy.
                                    iADC = ((0xff & bytes[25]) << 16) | ((0xff & bytes[26]) << 8) | (0xff & bytes[27]);
                                    iCnt = ((0xff & bytes[28]) << 16) | ((0xff & bytes[29]) << 8) | (0xff & bytes[30]);
                                    Log.i("iGurt", " -iGurt ID: " + igurt.getId() + " iGurtAdr=" + iGurtAdr + " iADC=" + iADC + " iCnt=" + iCnt + " Battery=" + battery);

                                    // Shifts the RSSI by 127. For example, -60 dBm is stored as
                                    // 67.
                                    int iGurtRssiValue = 127 + result.getRssi();
                                    igurt.setSignalStrength(iGurtRssiValue);

                                    // The reception time on this device is used; the record itself
                                    // carries no time.
                                    java.util.Date iGurtDate = new java.util.Date();
                                    igurt.setTimestamp(iGurtDate);

                                    // Locks on the outer instance, so the replacement and alarm
                                    // check cannot interleave with the synchronized timer, list
                                    // and toggle methods.
                                    synchronized (CompIGurtMgr.this) {
                                        if (mapIGurts.containsKey(iGurtAdr)) {
                                            oldIGurt = mapIGurts.get(iGurtAdr);
                                            mapIGurts.remove(iGurtAdr);
                                        }
                                        // Carries the sent-alarm flag and the target timestamp
                                        // over from the previous entry before the new entry is
                                        // stored.
                                        igurt.updateIGurt(oldIGurt);
                                        mapIGurts.put(iGurtAdr, igurt);
                                        //check alarms
                                        if (alarmsEnabled) {
                                            checkAndSendAlarm(igurt);
                                        }
                                    }
                                    // The comparison runs outside the lock and uses the previous
                                    // entry held locally, so the update does not depend on the
                                    // map.
                                    checkAndSendUiUpdate(igurt, oldIGurt);
                                } //iGurt

                            } //fullmatch
                        } /* end of onScanResult */

                        @Override
                        public void onScanFailed(int errorCode) {
                            super.onScanFailed(errorCode);
                            Log.i(TAG, "BLE-error: " + errorCode);
                            // Stopping the scan clears mScanning, so a later tick that is a
                            // multiple of 10 sets BLE up again and restarts scanning.
                            scanLeDevice(false);
                        }
                    };
        } //if mLeScanCallback == null
    }

    /**
     * Publishes an update on the first sighting of a device or when something relevant changed.
     * Relevant changes are the sent-alarm flag, a tension change of at least 5, a target that
     * appears, disappears or changes, or a gap of at least 30000 ms since the previous
     * advertisement.
     */
    private void checkAndSendUiUpdate(IGurtProxy igurtNew, IGurtProxy igurtOld) {
        if (igurtNew != null) {
            boolean sendUpdateMsg = false;
            if (igurtOld == null) {
                sendUpdateMsg = true;
            } else {
                // This flag differs when an alarm was just sent for the new reading or was reset
                // by a target change in updateIGurt.
                if (igurtOld.isAlarmTriggered() != igurtNew.isAlarmTriggered())
                    sendUpdateMsg = true;
                else if (Math.abs(igurtOld.getActualTension() - igurtNew.getActualTension()) >= IGURT_TENSION_CHANGE_THRESHOLD)
                    sendUpdateMsg = true;
                else if (igurtOld.getTargetTension() == null && igurtNew.getTargetTension() != null)
                    sendUpdateMsg = true;
                else if (igurtOld.getTargetTension() != null && igurtNew.getTargetTension() == null)
                    sendUpdateMsg = true;
                else if (igurtOld.getTargetTension() != null && igurtNew.getTargetTension() != null
                                && (igurtOld.getTargetTension().intValue() != igurtNew.getTargetTension().intValue()))
                    sendUpdateMsg = true;
                else if (igurtOld.getTimestamp().getTime() + IGURT_TIMESTAMP_CHANGE_THRESHOLD <= igurtNew.getTimestamp().getTime())
                    sendUpdateMsg = true;
            }

            // For example, an old tension of 300 and a new one of 304, with an equal target,
            // sent-alarm flag and a 2 s gap, sends nothing, while a new tension of 305 would send
            // an update.
            if (sendUpdateMsg == true) {
                FvDataList fvData = new FvDataList("List");
                FvDataList fvItem = createIGurtFv(igurtNew);
                if (fvItem != null) {
                    fvData.insertItem(fvItem);
                }
                sendPublicAppEventMessage("IGurtMgr", "View", "Update_IND", fvData);
            }
        }
    }

    /**
     * Synchronized because it walks the map values while scan results may replace entries. The
     * one-shot flag is cleared even when alarms are disabled.
     */
    private synchronized void checkAndSendAllAlarms() {
        bRunAlarmsCheck = false; //reset run for all alarms
        if (alarmsEnabled) {
            if (this.mapIGurts != null && this.mapIGurts.size() > 0) {

                Collection<IGurtProxy> colIGurts = this.mapIGurts.values();

                Iterator<IGurtProxy> itIGurts = colIGurts.iterator();
                while (itIGurts.hasNext()) {
                    IGurtProxy igurt = itIGurts.next();
                    checkAndSendAlarm(igurt);
                }
            }
        }
    }

    private void checkAndSendAlarm(IGurtProxy igurt) {
        // Sends at most one notification per alarm episode. The flag is carried over between
        // readings and is cleared only when the target is first set or changes, so recovering and
        // falling again under the same target sends nothing new.
        if (igurt.isAlarmTriggered() != true && igurt.isAlarmActive()) {
            igurt.setAlarmTriggered(true);
            sendIGurtAlarmNotification(igurt);
        }
    }

    private void sendIGurtAlarmNotification(IGurtProxy igurt) {
        String iGurtAlarmNotification = "";
        try {
            // If building the JSON fails, the content stays an empty string and the message is
            // still sent.
            JSONObject alarmData = new JSONObject();
            alarmData.put("igurtID", igurt.getId());
            alarmData.put("msg", mContext.getResources().getString(R.string.igurt_alarm_msg));
            alarmData.put("igurtAdr", igurt.getAdr());
            alarmData.put("curTension", igurt.getActualTension());
            alarmData.put("tarTension", igurt.getTargetTension());
            alarmData.put("timestamp", igurt.getTimestamp());
            iGurtAlarmNotification = alarmData.toString();

        } catch (Exception ex) {
            Trace.e(TAG, "sendNotification: Exception trying to create alarm data " + ex);
        }

        // Builds a "List" containing a "message" list with "Type", "Content" and the event time.
        // The same epoch-millisecond time is also nested under "DocContext".
        FvDataList.Builder fvb = new FvDataList.Builder("List")
                .insertList(new FvDataList.Builder("message")
                        .insertString("Type", "7")
                        .insertList(new FvDataList.Builder("DocContext")
                                .insertString("EventTime", Long.toString(igurt.getTimestamp().getTime())))
                        .insertString("Content", iGurtAlarmNotification)
                        .insertString("EventTime", Long.toString(igurt.getTimestamp().getTime())));

        // The notification is published to the "AlarmMgr" service, not replied to a requester.
        sendPublicAppEventMessage("AlarmMgr", "Received", "REQ", fvb.toFvList());
    }

    /**
     * Snapshot of one device reading. It is an inner class, so it reads the thresholds that this
     * component inherits from IIGurtMgr.
     */
    public class IGurtProxy {
        private String Adr;
        private String id;
        private Integer actualTension;
        private Integer targetTension;
        private Date    timestamp;
        private Date    timestampTarget;
        private Integer signalStrength;
        private Integer battery;

        private boolean alarmTriggered = false;
        /**
         * Set once a silence report has been sent for this reading; a newer reading starts with
         * the flag false.
         */
        private boolean timeoutTriggered = false;

        public boolean isAlarmActive() {
            boolean alarmStatus = false;
            // A null or zero target never raises an alarm, which also avoids dividing by zero.
            if (this.actualTension != null && this.targetTension != null && this.targetTension != 0) {
                // For example, actual 150 and target 300 give 0.5, which is at or below
                // IGURT_ALARM_THRESHOLD and so raises an alarm; actual 151 does not.
                double tensionRate = (double) this.actualTension / this.targetTension;
                if (tensionRate <= IGURT_ALARM_THRESHOLD) {
                    alarmStatus = true;
                }
            }
            return alarmStatus;
        }

        public boolean isAlarmTriggered() {
            return this.alarmTriggered;
        }

        public void setAlarmTriggered(boolean alarmTriggered) {
            this.alarmTriggered = alarmTriggered;
        }

        public boolean isTimeoutTriggered() {
            return timeoutTriggered;
        }

        public void setTimeoutTriggered(boolean timeoutTriggered) {
            this.timeoutTriggered = timeoutTriggered;
        }

        public String getAdr() {
            return Adr;
        }

        public void setAdr(String adr) {
            Adr = adr;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public Integer getActualTension() {
            return actualTension;
        }

        public void setActualTension(Integer actualTension) {
            this.actualTension = actualTension;
        }

        public Integer getTargetTension() {
            return targetTension;
        }

        public void setTargetTension(Integer targetTension) {
            this.targetTension = targetTension;
        }

        public Integer getSignalStrength() {
            return signalStrength;
        }

        public void setSignalStrength(Integer signalStrength) {
            this.signalStrength = signalStrength;
        }

        public Integer getBattery() {
            return battery;
        }

        public void setBattery(Integer battery) {
            this.battery = battery;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(Date timestamp) {
            this.timestamp = timestamp;
        }

        public Date getTimestampTarget() {
            return timestampTarget;
        }

        /**
         * Must be called after the timestamp and target are set and before the proxy is stored,
         * since it compares this reading's target with the old one.
         */
        public void updateIGurt(IGurtProxy oldIGurt) {
            Date targetTS = null;

            if (oldIGurt != null) {
                this.alarmTriggered = oldIGurt.alarmTriggered;

                if (oldIGurt.getTimestampTarget() != null && oldIGurt.getTargetTension() != null) {
                    // The old target time is kept while the target is unchanged. For example, a
                    // target of 300 first seen at 1000 ms keeps timestampTarget at 1000 ms until a
                    // different target arrives.
                    if (this.targetTension != null && (this.targetTension.intValue() == oldIGurt.getTargetTension().intValue())) {
                        //old value was set, old value == new value. take the old timestamp
                        targetTS = oldIGurt.getTimestampTarget();
                    } else {
                        //old value was set, new value different.  take new timestamp
                        targetTS = this.timestamp;
                        // Falls back to the current time when no reception time was set.
                        if (targetTS == null) {
                            targetTS = new Date();
                        }
                        //new target set - reset alarm
                        this.alarmTriggered = false;
                    }
                }
            }

            // Covers the first reading of a device and an old entry without a target time. When
            // the new target is null, timestampTarget stays null.
            if (targetTS == null && this.targetTension != null)  //either first value or previous value was not set
            {
                targetTS = this.timestamp;
                if (targetTS == null) {
                    targetTS = new Date();
                }
                //new target set - reset alarm
                this.alarmTriggered = false;
            }
            this.timestampTarget = targetTS;
        }
    }

}
