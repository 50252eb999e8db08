package com.solmetor.app.proxy.standalone.appmgr;
import android.content.Intent;
import android.os.Messenger;
import android.widget.RemoteViews;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.IFvData;
import com.solmetor.app.proxy.standalone.R;
import com.solmetor.lib.proxy.common.ConstantValues;
import com.solmetor.lib.proxy.common.appmgr.CompAppMgrBase;
import com.solmetor.lib.proxy.common.appmgr.renderer.DemoTourRenderer;
import eu.ralvara.common.model.CommunicationState;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.IGurt;
import eu.ralvara.common.model.IGurts;
import eu.ralvara.common.model.Partner;
import eu.ralvara.common.model.TemperatureAsset;
import eu.ralvara.common.model.Temperatures;
import java.util.ArrayList;
import java.util.Date;

public class CompAppMgr extends CompAppMgrBase {

    private DemoDrivingLicenceData demoDrivingLicenceData;

    // for demo
    private int mDemoState = 0;
    private DemoMessages demoMessages;
    private DemoAlarms demoAlarms;
    private DemoSysNotes demoSysNotes;
    private boolean mDemoModeIgurtsAlarmsEnabled;

    private IGurts getDemoDataIGurt() {
        IGurts iGurts = new IGurts();
        iGurts.setUpdateInterval(1);
        iGurts.setTimeoutInterval(300000L);

        iGurts.setAlarmsEnabled(mDemoModeIgurtsAlarmsEnabled);
        // The deprecated Date setters work in local time and keep the current date, seconds and
        // milliseconds. So demoZeroTime to demoTime10 are today at 06:00 to 06:10 plus the current
        // seconds.
        Date demoZeroTime = new Date();
        demoZeroTime.setHours(6);
        demoZeroTime.setMinutes(0);

        Date demoTime1 = new Date();
        demoTime1.setHours(6);
        demoTime1.setMinutes(1);

        Date demoTime2 = new Date();
        demoTime2.setHours(6);
        demoTime2.setMinutes(2);

        Date demoTime3 = new Date();
        demoTime3.setHours(6);
        demoTime3.setMinutes(3);

        Date demoTime4 = new Date();
        demoTime4.setHours(6);
        demoTime4.setMinutes(4);

        Date demoTime5 = new Date();
        demoTime5.setHours(6);
        demoTime5.setMinutes(5);

        Date demoTime6 = new Date();
        demoTime6.setHours(6);
        demoTime6.setMinutes(6);

        Date demoTime7 = new Date();
        demoTime7.setHours(6);
        demoTime7.setMinutes(7);

        Date demoTime8 = new Date();
        demoTime8.setHours(6);
        demoTime8.setMinutes(8);

        Date demoTime9 = new Date();
        demoTime9.setHours(6);
        demoTime9.setMinutes(9);

        Date demoTime10 = new Date();
        demoTime10.setHours(6);
        demoTime10.setMinutes(10);

        // Now minus 1000*60*30 = 1,800,000 ms, i.e. 30 minutes ago, used for the first and last
        // entries in every snapshot.
        Date demoTime11 = new Date(new Date().getTime()-(1000*60*30));


        // mDemoState % 4 picks one of four fixed snapshots, so the demo data repeats every four
        // states. The three later snapshots differ only in the first column of numbers on the
        // 12345, 12349 and 12353 rows and in the last flag.
        switch (mDemoState % 4) {
            case 0: {
                ArrayList<IGurt> iGurtList = new ArrayList<>();
                iGurtList.add(new IGurt("65-B7-8A", "12345", 0,    130, 66, 95,  demoTime11, demoZeroTime, false));
                iGurtList.add(new IGurt("33-F8-A2", "12346", 500,  500, 70, 42,  new Date(),  demoTime1,    false));
                iGurtList.add(new IGurt("AC-C5-04", "12347", 182,  200, 57, 78,  new Date(),  demoTime2,    false));
                iGurtList.add(new IGurt("CD-A2-03", "12348", 220,  245, 87, 80,  new Date(),  demoTime3,    false));
                iGurtList.add(new IGurt("D7-66-36", "12349", 62,   100, 90, 30,  new Date(),  demoTime4,    false));
                iGurtList.add(new IGurt("B1-24-E7", "12350", 320,  320, 85, 10,  new Date(),  demoTime5,    false));
                iGurtList.add(new IGurt("FF-D7-F0", "12351", 450,  455, 42, 34,  new Date(),  demoTime6,    false));
                iGurtList.add(new IGurt("E9-E3-D5", "12352", 80,   60,  56, 77,  new Date(),  demoTime7,    false));
                iGurtList.add(new IGurt("1C-C9-73", "12353", 287,  322, 46, 52,  new Date(),  demoTime8,    false));
                iGurtList.add(new IGurt("3B-19-1F", "12354", 140,  160, 58, 40,  new Date(),  demoTime9,    false));
                iGurtList.add(new IGurt("8A-77-B6", "12355", 220,  280, 40, 90,  demoTime11,  demoTime10,   false));
                iGurts.setIGurts(iGurtList);
            }
            break;

            case 1: {
                ArrayList<IGurt> iGurtList = new ArrayList<>();
                iGurtList.add(new IGurt("65-B7-8A", "12345", 100,  130, 66, 95,  demoTime11, demoZeroTime, false));
                iGurtList.add(new IGurt("33-F8-A2", "12346", 176,  180, 70, 42,  new Date(),  demoTime1,   false));
                iGurtList.add(new IGurt("AC-C5-04", "12347", 182,  200, 57, 78,  new Date(),  demoTime2,   false));
                iGurtList.add(new IGurt("CD-A2-03", "12348", 112,  245, 87, 80,  new Date(),  demoTime3,   true));
                iGurtList.add(new IGurt("D7-66-36", "12349", 62,   100, 90, 30,  new Date(),  demoTime4,   false));
                iGurtList.add(new IGurt("B1-24-E7", "12350", 320,  320, 85, 10,  new Date(),  demoTime5,   false));
                iGurtList.add(new IGurt("FF-D7-F0", "12351", 450,  455, 42, 34,  new Date(),  demoTime6,   false));
                iGurtList.add(new IGurt("E9-E3-D5", "12352", 60,   60,  56, 77,  new Date(),  demoTime7,   false));
                iGurtList.add(new IGurt("1C-C9-73", "12353", 75,   322, 46, 52,  new Date(),  demoTime8,   true));
                iGurtList.add(new IGurt("3B-19-1F", "12354", 140,  160, 58, 40,  new Date(),  demoTime9,   false));
                iGurtList.add(new IGurt("8A-77-B6", "12355", 130,  280, 40, 90,  demoTime11,  demoTime10,  true));
                iGurts.setIGurts(iGurtList);
            }
            break;

            case 2: {
                ArrayList<IGurt> iGurtList = new ArrayList<>();
                iGurtList.add(new IGurt("65-B7-8A", "12345", 90,   130, 66, 95,  demoTime11, demoZeroTime, false));
                iGurtList.add(new IGurt("33-F8-A2", "12346", 176,  180, 70, 42,  new Date(),  demoTime1,   false));
                iGurtList.add(new IGurt("AC-C5-04", "12347", 182,  200, 57, 78,  new Date(),  demoTime2,   false));
                iGurtList.add(new IGurt("CD-A2-03", "12348", 112,  245, 87, 80,  new Date(),  demoTime3,   true));
                iGurtList.add(new IGurt("D7-66-36", "12349", 42,   100, 90, 30,  new Date(),  demoTime4,   false));
                iGurtList.add(new IGurt("B1-24-E7", "12350", 320,  320, 85, 10,  new Date(),  demoTime5,   false));
                iGurtList.add(new IGurt("FF-D7-F0", "12351", 450,  455, 42, 34,  new Date(),  demoTime6,   false));
                iGurtList.add(new IGurt("E9-E3-D5", "12352", 60,   60,  56, 77,  new Date(),  demoTime7,   false));
                iGurtList.add(new IGurt("1C-C9-73", "12353", 75,   322, 46, 52,  new Date(),  demoTime8,   true));
                iGurtList.add(new IGurt("3B-19-1F", "12354", 140,  160, 58, 40,  new Date(),  demoTime9,   false));
                iGurtList.add(new IGurt("8A-77-B6", "12355", 130,  280, 40, 90,  demoTime11,  demoTime10,  true));
                iGurts.setIGurts(iGurtList);
            }
            break;

            default: {
                ArrayList<IGurt> iGurtList = new ArrayList<>();
                iGurtList.add(new IGurt("65-B7-8A", "12345", 92,  130, 66, 95,  demoTime11, demoZeroTime, false));
                iGurtList.add(new IGurt("33-F8-A2", "12346", 176,  180, 70, 42,  new Date(),  demoTime1,   false));
                iGurtList.add(new IGurt("AC-C5-04", "12347", 182,  200, 57, 78,  new Date(),  demoTime2,   false));
                iGurtList.add(new IGurt("CD-A2-03", "12348", 112,  245, 87, 80,  new Date(),  demoTime3,   true));
                iGurtList.add(new IGurt("D7-66-36", "12349", 62,   100, 90, 30,  new Date(),  demoTime4,   false));
                iGurtList.add(new IGurt("B1-24-E7", "12350", 320,  320, 85, 10,  new Date(),  demoTime5,   false));
                iGurtList.add(new IGurt("FF-D7-F0", "12351", 450,  455, 42, 34,  new Date(),  demoTime6,   false));
                iGurtList.add(new IGurt("E9-E3-D5", "12352", 60,   60,  56, 77,  new Date(),  demoTime7,   false));
                iGurtList.add(new IGurt("1C-C9-73", "12353", 75,   322, 46, 52,  new Date(),  demoTime8,   true));
                iGurtList.add(new IGurt("3B-19-1F", "12354", 140,  160, 58, 40,  new Date(),  demoTime9,   false));
                iGurtList.add(new IGurt("8A-77-B6", "12355", 130,  280, 40, 90,  demoTime11,  demoTime10,  true));
                iGurts.setIGurts(iGurtList);
            }
            break;

        }

        return iGurts;
    }


    private CommunicationState getDemoCommunicationState() {
        CommunicationState cs = new CommunicationState();
        cs.setUniqueId("1");
        cs.setAllOk(true);
        // Connected only on even demo states, so the demo connection alternates from one state to
        // the next.
        cs.setConnectedToServer((mDemoState % 2) == 0);
        return cs;
    }

    @Override
    public boolean isDemoModeEnabled() {
        return FlavorConfig.isDemoModeEnabled();
    }

    private DemoAlarms getDemoAlarms()
    {
        // Created on first use and kept afterwards, so demo alarm state carries over between
        // requests.
        if (demoAlarms==null)
        {
            demoAlarms = new DemoAlarms();
        }
        return demoAlarms;
    }

    private DemoSysNotes getDemoSysNotes()
    {
        // Created on first use and kept afterwards, so demo notes carry over between requests.
        if (demoSysNotes==null)
        {
            demoSysNotes = new DemoSysNotes();
        }
        return demoSysNotes;
    }

    @Override
    protected void handleArchiveFinishedTourOrJob(Messenger replyTo, DriverAction action, int requestId) {

        if ( FlavorConfig.isDemoModeEnabled() )
        {
            // Only a "Tour" archive is answered from the demo renderer. Jobs, and all requests
            // outside demo mode, go to the base class. The constant comes first in equals, so a
            // null value1 is simply not matched.
            if ("Tour".equals(action.getValue1()) )
            {
                sendReplySuccess(replyTo, DemoTourRenderer.deleteTour(), requestId);
                return;
            }
        }
        super.handleArchiveFinishedTourOrJob(replyTo, action, requestId);
    }

    private DemoMessages getDemoMessages()
    {
        // Returns null when messaging is off, so every caller has to check for null.
        if (FlavorConfig.isMessagingEnabled()) {
            if (demoMessages == null) {
                demoMessages = new DemoMessages();
            }
            return demoMessages;
        }

        return null;
    }

    private Partner getDemoPartner()
    {
        Partner partner = new Partner();
        partner.setName(mContext.getString(R.string.dispatch));
        partner.setUniqueId("1");
        DemoMessages msgs = getDemoMessages();
        if (msgs != null)
            partner.setMessages((ArrayList)msgs.getMessages().clone());
        return partner;
    }

    /**
     * get the current work status -> app values
     */
    private int getWorkStatus(FvDataList fvd3ds)
    {
        // interessante feature
        final int UNKNOWN = -999;
        // feature read just before: 0 = work state, 1 = clamp 15, -1 = none
        int lastFeature = -1;
        // UNKNOWN means the entry never appeared. 255 marks a feature whose following entry was
        // not a numeric "st".
        int st_workStatus = UNKNOWN;
        int st_clamp15 = UNKNOWN;
        int truckboxWorkStatus = UNKNOWN;
        boolean clamp15On = false;


        // ermittle die relevanten Daten
        for (IFvData fvD3 : fvd3ds)
        {
            if (fvD3.getFeature().equals("int_Driv1WorkState") && fvD3 instanceof FvDataLong)
            {
                FvDataLong fvd = (FvDataLong)fvD3;
                truckboxWorkStatus = (int)fvd.mValue;
                lastFeature = 0;
                continue;
            }

            if (fvD3.getFeature().equals("hw_clamp15") && fvD3 instanceof FvDataLong)
            {
                FvDataLong fvd = (FvDataLong)fvD3;
                clamp15On = fvd.mValue != 0;
                lastFeature = 1;
                continue;
            }

            // the "st" entry following a feature holds its state
            if (lastFeature == 0)
            {
                // Only the entry directly after the work state feature is read as its state. Any
                // other entry there gives 255, which counts as invalid below.
                if (fvD3.getFeature().equals("st") && fvD3 instanceof FvDataLong)
                    st_workStatus = (int)((FvDataLong)fvD3).mValue;
                else
                    st_workStatus = 255;
            }
            else if (lastFeature == 1)
            {
                if (fvD3.getFeature().equals("st") && fvD3 instanceof FvDataLong)
                    st_clamp15 = (int)((FvDataLong)fvD3).mValue;
                else
                    st_clamp15 = 255;
            }
            else if (st_workStatus != UNKNOWN && st_clamp15 != UNKNOWN)
            {
                // ggf. nun abbrechen
                break;
            }
            // Cleared after every entry, so a later "st" is not linked to an earlier feature. The
            // early break is reached only on an entry that is neither a feature nor directly after
            // one, and only once both states are known.
            lastFeature = -1;

        } // for

        // check if feature valid
        if (st_workStatus == 0 || st_workStatus == UNKNOWN || (st_workStatus == 30 && !clamp15On && (st_clamp15 == 0 || st_clamp15 == UNKNOWN)))
        {
            // The work state is used when its state is 0 or missing. State 30 also counts, but
            // only with clamp 15 off and clamp 15 state 0 or missing. A work state entry at the
            // very end of the list leaves its state UNKNOWN and is used.
            return ConstantValues.workStatusTruckBoxValueToAppValue(truckboxWorkStatus);
        }

        // 0 is returned for any rejected state, even when a work status value was read.
        return 0;
    }

    /**
     * get the time of the current work status in ms
     */
    private Long getWorkStatusTime(FvDataList fvd3ds)
    {
        // The entry time is in seconds and becomes ms here, e.g. 90 gives 90000. A time entry that
        // is not FvDataLong is skipped, and the search goes on.
        Long timeValue = null;

        // interessante feature
        final int UNKNOWN = -999;
        int st = UNKNOWN;

        // ermittle die relevanten Daten
        for (IFvData fvD3 : fvd3ds)
        {
            if (timeValue == null)
            {
                if (fvD3.getFeature().equals("int_Driv1WorkStateTime"))
                {
                    if ( fvD3 instanceof FvDataLong)
                    {
                        FvDataLong fvd = (FvDataLong)fvD3;
                        timeValue = fvd.mValue*1000;
                    }
                }
                continue;
            }

            if (fvD3.getFeature().equals("st"))
            {
                if ( fvD3 instanceof FvDataLong)
                {
                    FvDataLong fvd = (FvDataLong)fvD3;
                    st = (int)fvd.mValue;
                }
            }

            // Only the one entry right after the time entry is checked for "st". The loop stops
            // after it either way.
            break;
        } // for

        // check if feature valid
        if (timeValue!=null && (st == 0 || st==UNKNOWN))
        {
            // The time is returned only when that following state is 0 or missing. Otherwise null
            // is returned.
            return timeValue;
        }

        return null;
    }

    private int[] mNaviWidgetTypes;
    private int mNaviWidgetsMaxIndexAllowed = -1;
    private int mNumTemperatureAssets;

    /**
     * Builds the demo temperature widgets of the navi sidebar and broadcasts them to the navi interface.
     * @param intent from caller:
     *               "context"          "init" on the first request
     *               "daynightmode"
     *               "index"            requested widget index
     * @return always null
     */
    private Intent getDemoWidgets(Intent intent)
    {
        String		context	= intent.getStringExtra ("context");
        int	dayNightmode	= intent.getIntExtra("daynightmode", 0);

        boolean isInit = (context != null) && (context.equals("init"));
        int naviSidebarRefreshInt = FlavorConfig.getNaviSidebarRefreshInt();
        int naviSidebarSwitchInt = FlavorConfig.getNaviSidebarSwitchInt();

        Temperatures temps			= getDemoDataTemperature();
        int nNumTemperatureAssets 	= 0;
        // The cap of six matches widget types 2 to 7 in the switch below (2 + asset index 0..5).
        nNumTemperatureAssets = ((FlavorConfig.getNaviSidebarTemperature())?(temps.getAssets().length):0);
        if (nNumTemperatureAssets > 6)
            nNumTemperatureAssets = 6; // at most six temperature widgets

        // "Register" aufbereiten, wenn init (d.h. erster durchlauf, mit Bilddaten)
        if ( (mNumTemperatureAssets == -1) || (mNumTemperatureAssets != nNumTemperatureAssets) )
        {
            // A change in the asset count forces the widget table to be rebuilt below.
            mNumTemperatureAssets 		= nNumTemperatureAssets;
            mNaviWidgetsMaxIndexAllowed = -1;
        }

        // After a reset the max index is -1, so adding n assets gives n-1. For example, 3 assets
        // give max index 2 and a table of 3 slots holding types 2, 3, 4.
        if ( (mNaviWidgetsMaxIndexAllowed == -1) || isInit )
        {
            // Zahl der Temperatur-assets hinzuzählen
            mNaviWidgetsMaxIndexAllowed += ((FlavorConfig.getNaviSidebarTemperature())?(mNumTemperatureAssets):0);

            if (mNaviWidgetsMaxIndexAllowed >= 0)
            {
                mNaviWidgetTypes = new int[mNaviWidgetsMaxIndexAllowed+1];

                int j = 0;
                if (FlavorConfig.getNaviSidebarTemperature())
                    for (int i=0; i < nNumTemperatureAssets; i++)
                        mNaviWidgetTypes[j++] = 2 + i; // temperature widget types start at 2
            }

        }

        int lastRequestedIndex = -1;
        // A requested index past the last widget starts over at 0.
        int index = intent.getIntExtra("index", 0);

        // boundary check
        if (index > mNaviWidgetsMaxIndexAllowed)
            index = 0;

        boolean loop = true;

        // On init every widget from the start index to the last one is sent. Otherwise the loop
        // sends the first widget that has data, moving through the ring of widgets. It stops after
        // one send or after one full round with nothing sent.
        while (loop) {
            RemoteViews widget = null;

            switch (mNaviWidgetTypes[index])
            {
                case 1:
                {
                    // truck widget: nothing is sent
                    loop = false;
                }
                break;

                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                {
                    // Widget type minus 2 gives the asset index, e.g. type 4 is asset 2, shown as
                    // number 3 of num_widgets.
                    int nTemperatureAssetIndex = mNaviWidgetTypes[index] - 2;

                    TemperatureAsset tempData	= null;
                    try
                    {
                        // A data failure, missing assets or an error in the lookup leave tempData
                        // null. Outside init, no widget is then built for this index.
                        if ((temps.getDataFailure() != true) && (temps.getAssets() != null))
                        {
                            tempData = temps.getAssets()[nTemperatureAssetIndex];
                        }
                    }
                    catch (Exception e)
                    {
                        Trace.e("CompAppMgrBase", "handleNaviRequestWidget: error getting temperature widget data ", e);
                    }

                    // "Blind-Senden"
                    if ((tempData != null) || (isInit == true))
                    {
                        // On init a widget is built even without data, so the interface receives
                        // every slot once.
                        widget = getTemperatureRemoteViews(
                                tempData,
                                nTemperatureAssetIndex+1,
                                mNaviWidgetsMaxIndexAllowed+1,
                                index,
                                dayNightmode);
                    } // if
                }
                break;

                default:
                {
                    Trace.e("CompAppMgrBase", "handleNaviRequestWidget: unknown NaviWidgetTypes requested: " + mNaviWidgetTypes[index] + " index: " + index);
                    loop = false;
                }
            } // switch

            // Denotifizierte Widgets werden nicht ans Interface geschickt
            if (widget != null)
            {
                // Only the receivers holding the navi interface permission get this broadcast.
                Intent reply = new Intent ("com.zendazo.action.proxy.REPLY");
                reply.putExtra("type", 			1);
                reply.putExtra("index", 			index);
                reply.putExtra("num_widgets", 	mNaviWidgetsMaxIndexAllowed+1);
                reply.putExtra("display_time",	naviSidebarSwitchInt); // Zeit bis zum nächsten Widget
                reply.putExtra("widget", 			widget);
                reply.putExtra("refresh", 	naviSidebarRefreshInt); // aktualisieren

                if (context != null)
                    reply.putExtra("context", context);
                mContext.sendBroadcast(reply, "com.zendazo.permission.NAVI_INTERFACE");

                // Reset des Indikators, wenn Erfolg
                if (lastRequestedIndex != -1)
                    lastRequestedIndex = -1;
            }
            else
            {
                // Wenn wir nichts an Broadcast schicken (d.h. init=false und keine Daten),
                // "weitermachen" - ans nächste noch nicht versendete Bild - nur wenn das nächste
                // Widget noch nicht auf den Interface-Schirm geschickt wurde.
                if (isInit == false)
                {
                    // lastRequestedIndex keeps the index where the search began. Coming back to it
                    // means a full round gave nothing, and the loop ends there.
                    if (index != lastRequestedIndex)
                    {
                        if (lastRequestedIndex == -1)
                            lastRequestedIndex = index;	// initial

                        // Wraps after the last widget, e.g. with max index 2 the order is 2, 0, 1.
                        index = (index < mNaviWidgetsMaxIndexAllowed)?(index+1):(0);
                    }
                    else
                    {
                        index 			  = lastRequestedIndex;
                        lastRequestedIndex  = -1;
                        loop 				= false;
                    }
                }
            }

            // Init moves on to the next index whatever was sent. When a case has cleared loop,
            // continue still ends the loop.
            if ( (isInit == true) && (index < mNaviWidgetsMaxIndexAllowed) )
            {
                ++index;
                continue;
            }

            // After a send, or with no search going on, the loop ends.
            if (lastRequestedIndex == -1)
                loop = false; // Ende, wenn kein Handling
        } // while

        return null;
    }

    // --------- message handling

    /**
     * In demo mode the message is handed to the demo messages and the demo partner is sent as reply.
     */
    @Override
    protected void handleChatMessage(Messenger replyTo, DriverAction driverAction, int requestId) {

        if ( FlavorConfig.isDemoModeEnabled() )
        {
            DemoMessages dm = getDemoMessages();
            if (dm!=null)
                dm.handleMessageReq("newmsg", driverAction);
            // The demo partner is sent as reply even with messaging off, then without messages.
            sendReplySuccess(replyTo, getDemoPartner(), requestId);
            return;
        }

        super.handleChatMessage(replyTo, driverAction, requestId);
    }

    @Override
    protected void handleAlarmReq(Messenger replyTo, DriverAction driverAction, int requestId)
    {
        Trace.d("CompAppMgrBase","APP: -> DriverAction: AlarmRequest");

        if ( FlavorConfig.isDemoModeEnabled() )
        {
            // The request is applied before the reply, so the returned alarms already include it.
            getDemoAlarms().handleAlarmReq(driverAction);
            sendReplySuccess(replyTo, getDemoAlarms().getAlarms(), requestId);
            return;
        }
        super.handleAlarmReq(replyTo, driverAction, requestId);
    }

    @Override
    protected void handleSysNotificationReq( Messenger replyTo, DriverAction driverAction, int requestId)
    {
        Trace.d("CompAppMgrBase","APP: -> DriverAction: SysNoteRequest");

        if ( FlavorConfig.isDemoModeEnabled() )
        {
            // Applied before the reply, so the returned notes already include this request.
            getDemoSysNotes().handleSysNoteReq(driverAction);
            sendReplySuccess(replyTo, getDemoSysNotes().getSysNotes(), requestId);
            return;
        }
        super.handleSysNotificationReq(replyTo, driverAction, requestId);
    }


    private DemoDrivingLicenceData getDemoDrivingLicenceData()
    {
        if (demoDrivingLicenceData == null)
        {
            demoDrivingLicenceData = new DemoDrivingLicenceData();
        }
        return demoDrivingLicenceData;
    }

}
