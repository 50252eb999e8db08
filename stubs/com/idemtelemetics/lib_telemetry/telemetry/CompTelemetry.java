// Stand-in for the telemetry library's runtime component (not served by Maven Central): it writes
// the events the driver allowed to record to the trace log, each under the current log trigger;
// nothing is sent anywhere.
package com.idemtelemetics.lib_telemetry.telemetry;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.msg.ETFMessage;

public class CompTelemetry extends Component implements ITelemetry {

    private static final String TAG = "Telemetry";

    private String mLogTrigger = null;

    public CompTelemetry(String name) {
        super(name);
    }

    @Override
    public synchronized void addEvent(String eventName) {
        Trace.i(TAG, "event " + eventName + " (trigger " + mLogTrigger + ")");
    }

    @Override
    public synchronized void updateLogTrigger(String triggerName) {
        mLogTrigger = triggerName;
        Trace.i(TAG, "log trigger " + triggerName);
    }

    @Override
    public void trigger(ETFMessage msg) {
    }

    @Override
    public void onTimer(int timerId) {
    }
}
