// Stand-in for the telemetry library (not served by Maven Central): the interface of its runtime
// component "Telemetry", with the members the app manager calls.
package com.idemtelemetics.lib_telemetry.telemetry;

public interface ITelemetry {
    /**
     * Records one use of an app feature, e.g. "help/faq".
     */
    void addEvent(String eventName);

    /**
     * Names what the app is doing now; later events are logged under it.
     */
    void updateLogTrigger(String triggerName);
}
