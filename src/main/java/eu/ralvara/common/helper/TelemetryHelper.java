/*
 * Holds only a nested enum naming kinds of telemetry action.
 */
package eu.ralvara.common.helper;

public class TelemetryHelper {
    public enum telemetryActions{
        EVENT,
        LOG_TRIGGER
    }
}
