/*
 * Drives periodic archiving of orders by sending public app events to the Orders service. Nothing
 * happens until trigger sees the runtime's ComponentsLoaded indication. At that point it requests
 * Archive and Cleanup once, optionally requests ArchiveAll, and arms mCounter so that the next
 * onTimer tick calls deleteOrders, which asks for ArchiveOld when enabled. After that, onTimer
 * counts mCounter down to zero, fires again and reloads it from mArchiveInterval.
 */
package com.torlerel.android.comp.orderscleanup;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.msg.ETFMessage;

public class CompOrdersCleanUp
        extends Component implements ICompOrdersCleanUp
{
    private static final String TAG = "CompDeleteOldTours";
    private Boolean mArchiveOldOrders = false;
    private Boolean mArchiveAllOrdersOnStart = false;
    /**
     * A value of -1 disarms the timer until ComponentsLoaded, and 0 means fire on the next tick.
     * With mArchiveInterval 2 the ticks run: fire, 2 to 1, 1 to 0, fire, giving one request every
     * three ticks.
     */
    private long mCounter;
    private final long mArchiveInterval;
    private static final long DEFAULT_REQUEST_NOW = 0;

    public CompOrdersCleanUp(String shortName, Boolean requestArchiveAllOrderNow, Boolean archiveOldOrders, long archiveInterval) {
        super(shortName);
        mArchiveOldOrders = archiveOldOrders;
        mArchiveAllOrdersOnStart = requestArchiveAllOrderNow;
        mArchiveInterval = archiveInterval;
        mCounter = -1;
    }

    @Override
    public void onLoad() {
        // nothing
    }

    @Override
    public void trigger(ETFMessage msg) {
        // The payload is cast without a type check, so every message routed here must carry an
        // AppEvent.
        AppEvent appEvent = (AppEvent) msg.getPayload();
        if(appEvent.mService.equals("Runtime") && appEvent.mElement.equals("Indication") && appEvent.mEvent.equals("ComponentsLoaded"))
        {
            sendPublicAppEventMessage("Orders", "Archive", "REQ", null);
            sendPublicAppEventMessage("Orders", "Cleanup", "REQ", null);
            mCounter = DEFAULT_REQUEST_NOW;

            if (mArchiveAllOrdersOnStart) {
                sendPublicAppEventMessage("Orders", "ArchiveAll", "REQ", null);
            }
        }
    }

    @Override
    public void onTimer(int id) {
        try {
            if(mCounter > 0){
                mCounter--;
            } else if(mCounter == 0) {
                deleteOrders();
                mCounter = mArchiveInterval;
            }
        } catch (Exception ex) {
            Trace.e(TAG, "Unexpected exception in onTimer", ex);
        }
    }

    @Override
    public void deleteOrders() {

        // request to CompOrders without body
        if(mArchiveOldOrders)
            sendPublicAppEventMessage("Orders", "ArchiveOld", "REQ", null);

    }

}
