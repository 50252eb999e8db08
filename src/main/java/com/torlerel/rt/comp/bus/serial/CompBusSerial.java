package com.torlerel.rt.comp.bus.serial;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.Messaging;

import java.util.ArrayList;

/**
 * Component to handle connections via the serial bus.
 *
 * Connections can be allocated, started/stopped or freed.
 *
 * @see com.torlerel.rt.core.Component
 */
public class CompBusSerial extends Component {

    public static final String TAG = "CompBusSerial";

    /**
     * Initial capacity only; the list still grows past 20 entries.
     */
    private static final int SIZE_INIT_TABLE = 20;

    /** Component Thread */
    private SerialCompBusConnectionThread mConnThread;

    private ArrayList<SerialCompBusConnectionThread.InitTableEntry> mInitTable =
            new ArrayList<>(SIZE_INIT_TABLE);


    /**
     * Create this component.
     *
     * @param id The id of this component
     */
    public CompBusSerial(String id) {
        super(id);
    }

    /**
     * Entries only take effect before onLoad, which hands the list to the connection thread.
     * Entries are kept in call order and duplicates are not merged. Afterwards the call only logs
     * an error.
     */
    public void setInitTableEntry(String key, String value) {
        if(mInitTable != null) {
            mInitTable.add(new SerialCompBusConnectionThread.InitTableEntry(key, value));
        } else {
            Trace.e(TAG, "Tried to set init table entry after start of connection thread.");
        }
    }

    /**
     * Order matters: the thread is built from the table before mInitTable is nulled, so later
     * setInitTableEntry calls get rejected.
     */
    @Override
    public void onLoad() {

        // Erzeuge Connection Thread Object
        mConnThread = new SerialCompBusConnectionThread(this, mInitTable, 1);

        // Jetzt starte Connection Thread
        mConnThread.start();

        // Die Init-Tabelle gehoert jetzt dem Connection Thread
        mInitTable = null;

        // Now add subscriptions
        Messaging.addSubscriber(1, new AppEventSubscriber("SerialBus", mCompId, 0L));
    }

    /**
     * Requires a prior onLoad. Afterwards mConnThread is null, so trigger must not run after
     * shutdown.
     */
    @Override
    public void onShutdown() {
        // Beende den Connection Thread
        mConnThread.quitConnectionThread("shutdown");

        mConnThread = null;
    }

    @Override
    public void onTimer(int timerHandle) {
    }

    @Override
    public void trigger(com.torlerel.rt.core.msg.ETFMessage msg) {

        int msgId = msg.mMsgId;

        // AppEvent message ids
        if ((msgId != 1) && (msgId != 3)
                && (msgId != 256) && (msgId != 257)) {
            // Message is not an APPEVENT
            return;
        }
        // For these ids the payload is assumed to be an AppEvent. Any other payload throws
        // ClassCastException here.
        AppEvent msgAppEvent = (AppEvent) msg.getPayload();

        if (!msgAppEvent.mService.equals("SerialBus")) {
            // Message is not for SerialBus
            return;
        }
        if (!msgAppEvent.mElement.equals("Connection")) {
            // Message is not for Connection
            return;
        }

        FvDataList msgFvData;

        // Behandle das Event
        if (msgAppEvent.mEvent.equals("Alloc_REQ")) {
            // First Check if data in AppEvent is an FVList
            if(msgAppEvent.mData instanceof FvDataList) {
                msgFvData = (FvDataList) msgAppEvent.mData;

                // *** Allocate connection
                String psContext = msgFvData.getValueAsString("Ctx", "");

                try {
                    // Any exception from allocConnection is reported as OutOfResource_IND. A
                    // missing Ctx is echoed back as "".
                    mConnThread.allocConnection(msgFvData);
                    // Context allocated
                    sendPublicAppEventMessage("SerialBus", "Connection", "Allocated_IND", new FvDataList.Builder("MainList")
                            .insertString("Ctx", psContext)
                            .toFvList());
                } catch (Exception e) {
                    // Konnte Verbindung nicht erstellen, wg out of resources
                    sendPublicAppEventMessage("SerialBus", "Connection", "OutOfResource_IND", new FvDataList.Builder("MainList")
                            .insertString("Ctx", psContext)
                            .toFvList());
                }

            }
            // An Alloc_REQ whose data is not an FvDataList is dropped without any indication.
            return;
        }

        if (msgAppEvent.mEvent.equals("Reset_CALL")) {
            try {
                // Stops with an empty context. No indication is sent, and exceptions are
                // swallowed.
                mConnThread.stopConnection("");
                return;
            } catch (Exception e) {
                // ignored
            }
            return;
        }

        if (msgAppEvent.mEvent.equals("Free_REQ")) {
            // First check if data in AppEvent is an FVList
            if(msgAppEvent.mData instanceof FvDataList) {
                msgFvData = (FvDataList) msgAppEvent.mData;

                // *** Releasing connection ***
                String psContext = msgFvData.getValueAsString("Ctx", "");

                // true answers Freeing_IND, false answers Free_IND.
                boolean conFreed = mConnThread.freeConnection(psContext);
                // Kontext Freigabe
                sendPublicAppEventMessage("SerialBus", "Connection", conFreed ? "Freeing_IND" : "Free_IND", new FvDataList.Builder("MainList")
                        .insertString("Ctx", psContext)
                        .toFvList());
            }
        } else if (msgAppEvent.mEvent.equals("Start_REQ")) {
            // First check if data in AppEvent is an FVList
            if(msgAppEvent.mData instanceof FvDataList) {
                msgFvData = (FvDataList) msgAppEvent.mData;

                // *** Start the connection
                String psContext = msgFvData.getValueAsString("Ctx", "");

                try {
                    // On exception nothing is sent at all, unlike Alloc_REQ.
                    boolean conStarting = mConnThread.startConnection(psContext);
                    // Kontext ist gestarted
                    sendPublicAppEventMessage("SerialBus", "Connection", conStarting ? "Starting_IND" : "Started_IND", new FvDataList.Builder("MainList")
                            .insertString("Ctx", psContext)
                            .toFvList());
                } catch (Exception e) {
                    // ignored
                }
            }
        } else if (msgAppEvent.mEvent.equals("Stop_REQ")) {
            // First check if data in AppEvent is an FVList
            if(msgAppEvent.mData instanceof FvDataList) {
                msgFvData = (FvDataList) msgAppEvent.mData;

                // *** Stopping connection
                String psContext = msgFvData.getValueAsString("Ctx", "");

                // There is no try here, so an exception from stopConnection leaves trigger.
                boolean conStopped = mConnThread.stopConnection(psContext);
                sendPublicAppEventMessage("SerialBus", "Connection", conStopped ? "Stopping_IND" : "Stopped_IND", new FvDataList.Builder("MainList")
                        .insertString("Ctx", psContext)
                        .toFvList());
            }
        }

    }

}
