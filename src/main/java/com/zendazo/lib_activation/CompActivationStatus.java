/*
 * Publishes the app's activation status as a runtime component. When the runtime signals
 * ComponentsLoaded, it sets the status from the local preference and device check. After that,
 * ticks of timer 1 periodically start CheckActivationRunnable on a new thread, and its server
 * check overwrites that status.
 */
package com.zendazo.lib_activation;

import android.content.Context;
import android.preference.PreferenceManager;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.msg.ETFMessage;

/**
 * Component with main function: call CheckActivationRunnable at regular intervals
 * <p>
 */
public class CompActivationStatus extends Component {

    private static final int CHECK_INTERVAL_SECONDS = 10 * 60;

    private final Context context;
    private final Runnable checkActivationRunnable;

    /**
     * Starts at -1, so the first tick makes it 0 and triggers a check at once.
     */
    private int timerCounter = -1;

    private CompActivationStatus(final String name, final Context context, CheckActivationRunnable checkActivationRunnable) {
        super(name);
        this.context = context;
        this.checkActivationRunnable = checkActivationRunnable;
    }

    public static CompActivationStatus create(final String name, final Context context) {
        return new CompActivationStatus(name, context, new CheckActivationRunnable(context, ActivationApiFactory.createActivationApi()));
    }

    @Override
    public void trigger(final ETFMessage message) {
        final AppEvent event = (AppEvent) message.getPayload();
        // The payload is cast without a check, so a payload that is not an AppEvent throws
        // ClassCastException.
        if (event.mService.equals("Runtime") && event.mElement.equals("Indication")) {
            if (event.mEvent.equals("ComponentsLoaded")) {
                PreferenceManager.getDefaultSharedPreferences(context);

                final boolean result = ActivationDeviceCheckHelper.hasHostAndDeviceCheckIsOk(context);

                CheckActivationRunnable.setActivationStatusInDataMgr(result);

            }
        }
    }

    @Override
    public void onTimer(int tid) {
        // timer 1 ticks once per second
        if (tid == 1) {
            timerCounter = timerCounter + 1;
            // The counter reaches 0, 600 and 1200 on the 1st, 601st and 1201st tick, so at one
            // tick per second a check starts every 600 seconds.
            if (timerCounter % CHECK_INTERVAL_SECONDS == 0) {
                // Starts a new thread for each check because the runnable blocks on the network; a
                // slow check can overlap the next one.
                Thread checkActivationThread = new Thread(checkActivationRunnable, "checkActivation");
                checkActivationThread.start();
            }
        }
    }
}
