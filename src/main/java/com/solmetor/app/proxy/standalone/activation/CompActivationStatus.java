package com.solmetor.app.proxy.standalone.activation;

import android.content.Context;
import android.preference.PreferenceManager;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.msg.ETFMessage;

/**
 * Component which puts the activation status internally in the {@code IDataMgr}.
 * The activation status is fetched during startup from the {@code SharedPreferences}
 * and checked periodically against the activation server.
 */
public class CompActivationStatus extends Component {

    /**
     * This is counted in ticks of timer 1, not measured by a clock here.
     */
    private static final int CHECK_INTERVAL_SECONDS = 600;

    /**
     * Starting at -1 makes the first tick yield 0, so a check runs at once, then at ticks 600,
     * 1200, and so on.
     */
    private int timerCounter = -1;
    private final Context context;
    private final Runnable checkActivationRunnable;

    private CompActivationStatus(String shortName, Context context, CheckActivationRunnable checkActivationRunnable) {
        super(shortName);
        this.context = context;
        this.checkActivationRunnable = checkActivationRunnable;
    }

    /**
     * Every instance shares the cached ActivationApi from the factory.
     */
    public static CompActivationStatus create(String shortName, Context context) {
        return new CompActivationStatus(shortName, context, new CheckActivationRunnable(context, ActivationApiFactory.createActivationApi()));
    }

    @Override
    public void trigger(ETFMessage msg) {
        // This assumes every message carries an AppEvent; any other payload throws
        // ClassCastException.
        final AppEvent event = (AppEvent) msg.getPayload();

        // Listen to the "RuntimeIndication ComponentsLoaded" event.
        if (event.mService.equals("Runtime")
                && event.mElement.equals("Indication")
                && event.mEvent.equals("ComponentsLoaded")) {
            // as soon as all components are loaded the activation status can be set in the DataMgr
            boolean isAppActivated = PreferenceManager.getDefaultSharedPreferences(this.context).contains("activation.hostid");
            // Only the presence of the key counts here, so any stored value, even an empty one,
            // marks the app activated.
            CheckActivationRunnable.setActivationStatusInDataMgr(isAppActivated);
        }
    }

    @Override
    public void onTimer(int id) {
        if (id == 1) {
            if (++timerCounter % CHECK_INTERVAL_SECONDS == 0) {
                // Each check gets a fresh thread because the network call blocks.
                new Thread(checkActivationRunnable, "checkActivation").start();
            }
        }
    }
}
