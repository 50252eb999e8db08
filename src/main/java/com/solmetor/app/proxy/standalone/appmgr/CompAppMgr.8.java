package com.solmetor.app.proxy.standalone.appmgr;

import android.os.Messenger;
import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.solmetor.lib.proxy.common.appmgr.CompAppMgrBase;
import com.solmetor.lib.proxy.common.temperatureranges.ITemperatureRanges;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.StatusNotification;
import eu.ralvara.common.model.TemperatureAsset;
import eu.ralvara.common.model.TemperatureRange;
import eu.ralvara.common.model.TemperatureSensor;
import eu.ralvara.common.model.Temperatures;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Application manager that answers temperature, alarm, system-note and iGurt requests from
 * generated demo data when the flavor has demo mode enabled. With demo mode off, each handler
 * defers to the base class unchanged.
 */
public class CompAppMgr extends CompAppMgrBase {

    private DemoMessages demoMessages;
    /**
     * Starts at 0, which is the single-trailer scenario. Only a demo toggle that is not an alarm
     * request increments it, and the value is used modulo 4.
     */
    private int mDemoState = 0;

    /**
     * Written only by handleToggleIGurtAlarms while demo mode is on.
     */
    private boolean mDemoModeIgurtsAlarmsEnabled = false;

    // builds one of four demo temperature scenarios, chosen by the current demo state
    private Temperatures getDemoDataTemperature() {
        Temperatures temperatures = new Temperatures();

        Boolean bTrue = Boolean.TRUE;
        Boolean bFalse = Boolean.FALSE;
        Integer zero = 0;
        Integer one = 1;
        Integer two = 2;
        TemperatureAsset[] assets;

        temperatures.setDataFailure(bFalse);
        temperatures.setSignalState(zero);
        temperatures.setUpdateInterval(one);

        // The component is looked up on every request and may be absent. In that case no ranges
        // are attached, either to the result or to any sensor.
        ITemperatureRanges tempRanges = (ITemperatureRanges)com.torlerel.rt.core.Runtime.getComponent("TempRanges");
        if (tempRanges != null) {
            List<TemperatureRange> ranges = tempRanges.getRanges();
            // The array is sized exactly to the list, so toArray fills it in place.
            temperatures.setTemperatureRanges(ranges.toArray(new TemperatureRange[ranges.size()]));
        }

        // Scenario 0 is one trailer with sensors 1 to 4 and no sensors 5 and 6. Its cool unit is
        // active and on diesel, with two set points.
        if (mDemoState % 4 == 0) {
            assets = new TemperatureAsset[1];
            assets[0] = new TemperatureAsset();
            assets[0].setDoorStatusOpen(new Boolean[] {bTrue, bFalse, bTrue});
            assets[0].setTemperatureIndex(1);
            assets[0].setAssetType("Trailer");
            assets[0].setAssetName("GM-BA 2016");
            assets[0].setAssetId("12345");
            assets[0].setAssetReaderIdx(0);
            assets[0].setTimestamp(new Date());
            assets[0].setTimestampCoolUnit(new Date());
            assets[0].setIsTemperatureLocalData(bTrue);
            TemperatureSensor[] temperagureSensors = new TemperatureSensor[6];
            temperagureSensors[0] = new TemperatureSensor(1);
            temperagureSensors[0].setTemperature(-12.4);
            temperagureSensors[1] = new TemperatureSensor(2);
            temperagureSensors[1].setTemperature(-2.5);
            temperagureSensors[2] = new TemperatureSensor(3);
            temperagureSensors[2].setTemperature(-2.1);
            temperagureSensors[3] = new TemperatureSensor(4);
            temperagureSensors[3].setTemperature(8.7);
            temperagureSensors[4] = null;
            temperagureSensors[5] = null;
            assets[0].setTemperatureSensors(temperagureSensors);
            assets[0].setFuelLevel(62.0);
            assets[0].setAmbientTemperature(12.2);
            assets[0].setSetPoints(new Double[]{20.0, 10.0});
            assets[0].setSupplyAirTemperatures(new Double[]{21.0, 21.0, 21.0, 21.0});
            assets[0].setReturnAirTemperatures(new Double[]{22.0, 23.0, -5.0, -11.0});
            assets[0].setEvaporatorTemperatures(new Double[]{22.0, 22.0, -5.0, -10.0});
            assets[0].setCoolUnitActive(bTrue);
            assets[0].setPowerElectric(bFalse);
            assets[0].setRunContinuous(bTrue);
            assets[0].setOperatingModes(new Integer[]{zero, one, two});
            assets[0].setDurations(42, 9001, 11);
            ArrayList<String> suspectErrorMsgs1 = new ArrayList<>();
            suspectErrorMsgs1.add("c16");
            ArrayList<String> suspectErrorMsgs2 = new ArrayList<>();
            suspectErrorMsgs2.add("c11");
            suspectErrorMsgs2.add("c12");
            ArrayList<String> suspectErrorMsgs3 = new ArrayList<>();
            suspectErrorMsgs3.add("c3");
            assets[0].setErrorMsgs(suspectErrorMsgs1, suspectErrorMsgs2, suspectErrorMsgs3);
        } else if (mDemoState % 4 == 1) {
            assets = new TemperatureAsset[1];
            assets[0] = new TemperatureAsset();
            assets[0].setTemperatureIndex(1);
            assets[0].setAssetType("Trailer");
            assets[0].setAssetName("GM-BA 2016");
            assets[0].setAssetId("12345");
            assets[0].setAssetReaderIdx(0);
            assets[0].setTimestamp(new Date());
            assets[0].setTimestampCoolUnit(new Date());
            TemperatureSensor[] temperagureSensors = new TemperatureSensor[6];
            temperagureSensors[0] = new TemperatureSensor(1);
            temperagureSensors[0].setTemperature(-12.4);
            temperagureSensors[1] = new TemperatureSensor(2);
            temperagureSensors[1].setTemperature(-2.5);
            temperagureSensors[2] = new TemperatureSensor(3);
            temperagureSensors[2].setTemperature(-2.1);
            temperagureSensors[3] = new TemperatureSensor(4);
            temperagureSensors[3].setTemperature(8.7);
            temperagureSensors[4] = new TemperatureSensor(5);
            temperagureSensors[4].setTemperature(4.6);
            temperagureSensors[5] = new TemperatureSensor(6);
            temperagureSensors[5].setTemperature(2.9);
            assets[0].setTemperatureSensors(temperagureSensors);
            // A low fuel value, as opposed to the 62.0 and 100.0 used in the other scenarios.
            assets[0].setFuelLevel(8.0);
            assets[0].setAmbientTemperature(12.2);
            assets[0].setSetPoints(new Double[]{20.0, 10.0, -5.0, -10.0});
            // Null entries stand for channels with no reading. The arrays here are also shorter
            // than in the other scenarios.
            assets[0].setSupplyAirTemperatures(new Double[]{21.0, 21.0, null});
            assets[0].setReturnAirTemperatures(new Double[]{null, 23.0, null});
            assets[0].setEvaporatorTemperatures(new Double[]{22.0, 22.0, null});
            assets[0].setCoolUnitActive(bFalse);
            assets[0].setPowerElectric(bTrue);
            assets[0].setRunContinuous(bFalse);
            assets[0].setOperatingModes(new Integer[]{null, one, null});
            assets[0].setDurations(42, 9001, 11);
            ArrayList<String> suspectErrorMsgs1 = new ArrayList<>();
            suspectErrorMsgs1.add("c16");
            ArrayList<String> suspectErrorMsgs2 = new ArrayList<>();
            suspectErrorMsgs2.add("c11");
            suspectErrorMsgs2.add("c12");
            ArrayList<String> suspectErrorMsgs3 = new ArrayList<>();
            suspectErrorMsgs3.add("c3");
            assets[0].setErrorMsgs(suspectErrorMsgs1, suspectErrorMsgs2, suspectErrorMsgs3);
        } else if (mDemoState % 4 != 2) {
            assets = new TemperatureAsset[2];
            assets[0] = new TemperatureAsset();
            assets[0].setTemperatureIndex(1);
            assets[0].setAssetType("Truck");
            assets[0].setAssetName("UL-ET 1008");
            assets[0].setAssetId("123456");
            assets[0].setAssetReaderIdx(0);
            assets[0].setTimestamp(new Date());
            assets[0].setTimestampCoolUnit(new Date());
            TemperatureSensor[] temperagureSensors = new TemperatureSensor[6];
            temperagureSensors[0] = new TemperatureSensor(1);
            temperagureSensors[0].setTemperature(-12.4);
            temperagureSensors[1] = new TemperatureSensor(2);
            temperagureSensors[1].setTemperature(-2.5);
            temperagureSensors[2] = new TemperatureSensor(3);
            temperagureSensors[2].setTemperature(-2.1);
            temperagureSensors[3] = new TemperatureSensor(4);
            temperagureSensors[3].setTemperature(8.7);
            temperagureSensors[4] = null;
            temperagureSensors[5] = null;
            assets[0].setTemperatureSensors(temperagureSensors);
            assets[0].setFuelLevel(100.0);
            assets[0].setAmbientTemperature(12.2);
            assets[0].setSetPoints(new Double[]{20.0, 10.0, -5.0, -10.0});
            assets[0].setSupplyAirTemperatures(new Double[]{21.0, 21.0, 21.0, 21.0});
            assets[0].setReturnAirTemperatures(new Double[]{22.0, 23.0, -5.0, -11.0});
            assets[0].setEvaporatorTemperatures(new Double[]{22.0, 22.0, -5.0, -10.0});
            assets[0].setCoolUnitActive(bFalse);
            assets[0].setPowerElectric(bFalse);
            assets[0].setRunContinuous(bFalse);
            assets[0].setOperatingModes(new Integer[]{zero, one, two});
            assets[0].setDurations(42, 9001, 11);
            ArrayList<String> suspectErrorMsgs1 = new ArrayList<>();
            suspectErrorMsgs1.add("c16");
            ArrayList<String> suspectErrorMsgs2 = new ArrayList<>();
            suspectErrorMsgs2.add("c11");
            suspectErrorMsgs2.add("c12");
            ArrayList<String> suspectErrorMsgs3 = new ArrayList<>();
            suspectErrorMsgs3.add("c3");
            assets[0].setErrorMsgs(suspectErrorMsgs1, suspectErrorMsgs2, suspectErrorMsgs3);

            // The second asset sets only sensors and an absolute fuel value. Its other fields are
            // left at whatever TemperatureAsset defaults to.
            assets[1] = new TemperatureAsset();
            assets[1].setTemperatureIndex(2);
            assets[1].setAssetType("Trailer");
            assets[1].setAssetName("GM-BA 2016");
            assets[1].setAssetId("12345");
            assets[1].setAssetReaderIdx(1);
            assets[1].setTimestamp(new Date());
            assets[1].setTimestampCoolUnit(new Date());
            TemperatureSensor[] temperagureSensors2 = new TemperatureSensor[6];
            temperagureSensors2[0] = new TemperatureSensor(1);
            temperagureSensors2[0].setTemperature(-12.4);
            temperagureSensors2[1] = new TemperatureSensor(2);
            temperagureSensors2[1].setTemperature(-2.5);
            temperagureSensors2[2] = new TemperatureSensor(3);
            temperagureSensors2[2].setTemperature(-2.1);
            temperagureSensors2[3] = new TemperatureSensor(4);
            temperagureSensors2[3].setTemperature(8.7);
            temperagureSensors2[4] = new TemperatureSensor(5);
            temperagureSensors2[4].setTemperature(4.6);
            temperagureSensors2[5] = new TemperatureSensor(6);
            temperagureSensors2[5].setTemperature(2.9);
            assets[1].setTemperatureSensors(temperagureSensors2);
            assets[1].setFuelAbsolute(142.0);
        } else {
            assets = new TemperatureAsset[2];
            assets[0] = new TemperatureAsset();
            assets[0].setTemperatureIndex(1);
            assets[0].setAssetType("Truck");
            assets[0].setAssetName("UL-ET 1008");
            assets[0].setAssetId("123456");
            assets[0].setAssetReaderIdx(0);
            assets[0].setTimestamp(new Date());
            assets[0].setTimestampCoolUnit(new Date());
            TemperatureSensor[] temperagureSensors = new TemperatureSensor[6];
            temperagureSensors[0] = new TemperatureSensor(1);
            temperagureSensors[0].setTemperature(-12.4);
            temperagureSensors[1] = new TemperatureSensor(2);
            temperagureSensors[1].setTemperature(-2.5);
            temperagureSensors[2] = new TemperatureSensor(3);
            temperagureSensors[2].setTemperature(-2.1);
            temperagureSensors[3] = new TemperatureSensor(4);
            temperagureSensors[3].setTemperature(8.7);
            temperagureSensors[4] = new TemperatureSensor(5);
            temperagureSensors[4].setTemperature(4.6);
            temperagureSensors[5] = new TemperatureSensor(6);
            temperagureSensors[5].setTemperature(2.9);
            assets[0].setTemperatureSensors(temperagureSensors);
            assets[0].setFuelLevel(null);
            assets[0].setAmbientTemperature(12.2);
            assets[0].setSetPoints(new Double[]{20.0, 10.0, -5.0, -10.0});
            assets[0].setSupplyAirTemperatures(new Double[]{21.0, 21.0, 21.0, 21.0});
            assets[0].setReturnAirTemperatures(new Double[]{22.0, 23.0, -5.0, -11.0});
            assets[0].setEvaporatorTemperatures(new Double[]{22.0, 22.0, -5.0, -10.0});
            assets[0].setCoolUnitActive(bFalse);
            assets[0].setPowerElectric(bFalse);
            assets[0].setRunContinuous(bFalse);
            assets[0].setOperatingModes(new Integer[]{zero, one, two});
            assets[0].setDurations(42, 9001, 11);
            ArrayList<String> suspectErrorMsgs1 = new ArrayList<>();
            suspectErrorMsgs1.add("c16");
            ArrayList<String> suspectErrorMsgs2 = new ArrayList<>();
            suspectErrorMsgs2.add("c11");
            suspectErrorMsgs2.add("c12");
            ArrayList<String> suspectErrorMsgs3 = new ArrayList<>();
            suspectErrorMsgs3.add("c3");
            assets[0].setErrorMsgs(suspectErrorMsgs1, suspectErrorMsgs2, suspectErrorMsgs3);

            assets[1] = new TemperatureAsset();
            assets[1].setTemperatureIndex(2);
            assets[1].setAssetType("Trailer");
            assets[1].setAssetName("GM-BA 2016");
            assets[1].setAssetId("12345");
            assets[1].setAssetReaderIdx(0);
            assets[1].setTimestamp(new Date());
            assets[1].setTimestampCoolUnit(new Date());
            TemperatureSensor[] temperagureSensors2 = new TemperatureSensor[6];
            temperagureSensors2[0] = new TemperatureSensor(1);
            temperagureSensors2[0].setTemperature(-12.4);
            temperagureSensors2[1] = new TemperatureSensor(2);
            temperagureSensors2[1].setTemperature(-2.5);
            temperagureSensors2[2] = new TemperatureSensor(3);
            temperagureSensors2[2].setTemperature(-2.1);
            temperagureSensors2[3] = new TemperatureSensor(4);
            temperagureSensors2[3].setTemperature(8.7);
            temperagureSensors2[4] = null;
            temperagureSensors2[5] = null;
            assets[1].setTemperatureSensors(temperagureSensors2);
            assets[1].setFuelAbsolute(42.0);
            assets[1].setCoolUnitActive(bTrue);
        }

        if (assets.length > 0) {

            for (int i = 0, n = assets.length; i < n; i++) {
                TemperatureAsset asset = assets[i];

                TemperatureSensor[] sensors = asset.getTemperatureSensors();
                // Sensor numbers run from 1 to 6 and index the array at j-1, so every sensor array
                // must have at least six slots. A shorter array throws
                // ArrayIndexOutOfBoundsException. Null slots mean no sensor is fitted and are
                // skipped.
                for (int j = 1; j <= 6; j++) {
                    if (sensors[j-1] != null) {

                        eu.ralvara.common.model.TemperatureRange range=null;
                        if (tempRanges != null) {
                            // Each reader owns six range slots, so the lookup key is 6 * reader
                            // index + sensor number. For example, reader 1 and sensor 3 give 9,
                            // and reader 0 and sensor 6 give 6. In scenario 3 the trailer sits on
                            // reader 1 and uses keys 7 to 12. In scenario 2 both assets are on
                            // reader 0 and share keys 1 to 6, told apart only by asset name.
                            range = tempRanges.getTemperatureRange(asset.getAssetName(), 6*asset.getAssetReaderIdx() + j);
                        }

                        // When the TempRanges component is absent, range stays null. Each fitted
                        // sensor is then set explicitly to have no range.
                        sensors[j - 1].setTemperatureRange(range);
                    }
                }
            }
        }

        temperatures.setAssets(assets);

        return temperatures;
    }

    @Override
    protected void handleRequestTemperatures(Messenger msgFrom, RequestData requestData, int levelId) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: Temperatures");

        // In demo mode the reply is built from generated data, and the base handler is not called.
        if (FlavorConfig.isDemoModeEnabled()) { // for demo
            Temperatures temperatures = getDemoDataTemperature();
            sendReplySuccess(msgFrom, temperatures, levelId);
        } else {
            super.handleRequestTemperatures(msgFrom, requestData, levelId);
        }
    }

    // reads the timestamp stored under int_RTMP_DataT1/179
    private Date getTemperatureTimestamp(FvDataList fvDataList) {
        try {
            FvDataString dataString = fvDataList.findItemOrThrow("int_RTMP_DataT1/179", FvDataString.class);
            return DateTimeUtils.parseMachineReadableDateTime(dataString.mValue);
        } catch (FvDataException | ParseException e) {
            Trace.e("CompAppMgrBase", "Could not extract temperature timestamp from: " + fvDataList, e);
        }
        return null;
    }

    @Override
    protected void handleRequestDemoToggle(Messenger msgFrom, DriverAction driverAction, int levelId) {
        if (FlavorConfig.isDemoModeEnabled()) {
            Trace.d("CompAppMgrBase", "APP: -> handleRequestDemoToggle");
            // Only this exact value adds an alarm. Any other value, including null, falls through
            // and advances the demo scenario.
            if ("request_alarm_notification".equals(driverAction.getValue1())) {
                // a new alarm just arrived within the system
                getDemoAlarms().addAlarm();
                // send notification to show to the user
                mThrottledRunner.runThrottled(new Runnable() {
                    @Override
                    public void run() {
                        sendToAllClients(new StatusNotification(StatusNotification.Type.NEW_ALARM_RECEIVED, "99"));
                    }
                }, "ALARM");
            } else {
                // Moving to the next state selects the next of the four temperature scenarios on
                // the next request. Alarms, system notes and messages are reset so that the new
                // scenario starts without earlier demo entries. Clients are notified only after
                // the resets.
                mDemoState++;
                getDemoAlarms().resetAlarms(false);
                getDemoSysNotes().resetSysNotes();
                // This local variable hides the field of the same name. getDemoMessages() can
                // return null here, so the reset is guarded.
                DemoMessages demoMessages = getDemoMessages();
                if (demoMessages != null) {
                    demoMessages.resetMessages();
                }
                sendDriverUpdateNotification();
            }
        }
    }

    @Override
    protected void handleRequestAlarms(Messenger msgFrom, RequestData requestData, int levelId) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: Alarms");
        if (FlavorConfig.isDemoModeEnabled()) {
            sendReplySuccess(msgFrom, getDemoAlarms().getAlarms(), levelId);
        } else {
            super.handleRequestAlarms(msgFrom, requestData, levelId);
        }
    }

    @Override
    protected void handleRequestSysNotifications(Messenger msgFrom, RequestData requestData, int levelId) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: SysNotifications");
        if (FlavorConfig.isDemoModeEnabled()) {
            sendReplySuccess(msgFrom, getDemoSysNotes().getSysNotes(), levelId);
        } else {
            super.handleRequestSysNotifications(msgFrom, requestData, levelId);
        }
    }

    @Override
    protected void handleToggleIGurtAlarms(Messenger msgFrom, DriverAction driverAction, int levelId) {
        Trace.d("CompAppMgrBase", "APP: -> handleToggleIGurtAlarms");
        if (FlavorConfig.isDemoModeEnabled()) {
            // Any value other than "request_alarms_on", including null, switches the demo iGurt
            // alarms off.
            mDemoModeIgurtsAlarmsEnabled = "request_alarms_on".equals(driverAction.getValue1());
        } else {
            super.handleToggleIGurtAlarms(msgFrom, driverAction, levelId);
        }
    }

    @Override
    protected void handleRequestIGurts(Messenger msgFrom, RequestData requestData, int levelId) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: iGurts");
        if (FlavorConfig.isDemoModeEnabled()) {
            sendReplySuccess(msgFrom, getDemoDataIGurt(), levelId);
        } else {
            super.handleRequestIGurts(msgFrom, requestData, levelId);
        }
    }

}
